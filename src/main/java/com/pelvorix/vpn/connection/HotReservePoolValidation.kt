package com.pelvorix.vpn.connection

/** Asks the pool's confirm callback whether the endpoint prepared for this entry is valid. */
internal suspend fun <C : Any, E : Any> HotReservePool<C, E>.validEndpoint(
    entry: HotReservePool.Entry<C, E>,
    endpoint: E
): Boolean = confirm(entry.candidate, endpoint)
