package com.pelvorix.vpn.core

import com.google.gson.Gson

object WarmReserveRecoveryControl {
    const val BUDGET_MILLIS = 25_000L
    const val PROOF_MILLIS = 8_000L
    const val MAX_CHARACTERS = 4_096
    // A network key ends in "/path-N", a count of path changes kept by each process on its own;
    // the main process and the proxy process compare the network without it.
    fun network(key: String?): String? = key?.substringBeforeLast("/path-")
    fun encode(expectedCandidate: String, network: String, deadlineElapsed: Long): String =
        Gson().toJson(WarmReserveRecoveryRequest(expectedCandidate, this.network(network)!!, deadlineElapsed))
            .also { require(it.length <= MAX_CHARACTERS) }
    fun decode(json: String, nowElapsed: Long, network: String?): WarmReserveRecoveryRequest {
        // Bounding length before parsing keeps oversized input from being parsed.
        require(json.length <= MAX_CHARACTERS)
        val request = Gson().fromJson(json, WarmReserveRecoveryRequest::class.java)
        require(request.expectedCandidate.length in 1..1024)
        require(request.network.length in 1..1024)
        require(request.network == network)
        // With nowElapsed 1000, only deadlines 1001 through 26000 pass.
        require(request.deadlineElapsed > nowElapsed && request.deadlineElapsed - nowElapsed <= BUDGET_MILLIS)
        return request
    }
}
