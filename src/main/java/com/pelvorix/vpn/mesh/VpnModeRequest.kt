/*
 * Decides whether a request runs direct: DIRECT and PAIR are fixed, RESTORE reuses the saved
 * choice, and USER follows the selected mode.
 */
package com.pelvorix.vpn.mesh

object VpnModeRequest {
    fun direct(request: VpnRequest, savedDirect: Boolean, selectedMode: String?): Boolean {
        return when (request) {
            VpnRequest.DIRECT -> true
            VpnRequest.PAIR -> false
            VpnRequest.RESTORE -> savedDirect
            // A null or any other mode gives false.
            VpnRequest.USER -> selectedMode == "STANDARD"
        }
    }
}
