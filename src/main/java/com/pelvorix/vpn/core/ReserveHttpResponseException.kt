/*
 * Signals any rejected probe HTTP response, and as an IOException it reaches I/O handlers.
 */
package com.pelvorix.vpn.core

import java.io.IOException

class ReserveHttpResponseException : IOException("Invalid probe HTTP response")
