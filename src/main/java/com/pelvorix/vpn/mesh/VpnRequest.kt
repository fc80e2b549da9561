/*
 * Lists the four request kinds that VpnModeRequest.direct turns into a direct-or-not decision.
 */
package com.pelvorix.vpn.mesh

enum class VpnRequest {
    USER,

    RESTORE,

    DIRECT,

    PAIR
}
