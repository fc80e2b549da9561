/*
 * Carries a StartupFailure kind so that a catcher can read its category.
 */
package com.pelvorix.vpn.core

internal class StartupFailureException(val failure: StartupFailure) :
    IllegalStateException("ВЧС-служба не завершила запуск")
