/*
 * Lists the seven protocol kinds that a ProtocolConfig can take as its type.
 */
package com.pelvorix.vpn.data.model

enum class ProtocolType {
    WIREGUARD,
    OPENVPN,
    AMNEZIAWG_3_1,
    HYSTERIA2,
    VLESS_XHTTP,
    ANYTLS,
    MIERU
}
