/*
 * Fixed values for the support screen: an IP total and a budget message.
 */
package com.pelvorix.vpn.ui.screens

const val SUPPORT_TOTAL_IPS: Int = 53

const val SUPPORT_BUDGET_MESSAGE: String =
    "Средний бюджет на сервер — около 1 300 ₽ в месяц."
