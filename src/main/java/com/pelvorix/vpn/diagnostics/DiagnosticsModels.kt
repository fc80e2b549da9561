/*
 * Holds shared version numbers and the protocol types that DiagnosticsRoute.from accepts; any
 * other protocol yields no route.
 */
package com.pelvorix.vpn.diagnostics

import com.pelvorix.vpn.data.model.ProtocolType

const val DIAGNOSTICS_SCHEMA_VERSION = 1
const val DIAGNOSTICS_CONSENT_VERSION = 1

val diagnosticsProtocols = setOf(
    ProtocolType.VLESS_XHTTP,
    ProtocolType.ANYTLS,
    ProtocolType.MIERU,
    ProtocolType.HYSTERIA2,
    ProtocolType.AMNEZIAWG_3_1
)
