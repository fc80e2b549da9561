/*
 * Failure categories; from() never assigns RESPONSE, which is AccessException's default.
 */
package com.pelvorix.vpn.access

enum class AccessFailureKind { TIMEOUT, DNS, UNREACHABLE, CERTIFICATE, TLS, NETWORK, RESPONSE }
