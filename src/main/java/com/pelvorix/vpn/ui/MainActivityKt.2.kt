@file:JvmName("MainActivityKt")

package com.pelvorix.vpn.ui

/**
 * Renaming this string orphans any value already stored under the old key.
 */
val connectionPromptKey: String = "store_vpn_disclosure_accepted"
