/*
 * Provides small shared helpers for hashing three Long values, rendering values as a record-style
 * string, and closing resources. AutoCloseable values are closed directly, while executors are
 * shut down and then awaited until they stop.
 */
package com.pelvorix.vpn.core

import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

/**
 * Always throws, and the Nothing return type lets it stand as the final branch of a when.
 */
private fun throwIllegalArgument(value: Any?): Nothing {
    throw IllegalArgumentException()
}

/**
 * Combines the three hashes in order with multiplier 31, so swapping arguments usually changes the
 * result, and Int overflow wraps silently.
 */
internal fun combineHash(first: Long, second: Long, third: Long): Int =
    (first.hashCode() * 31 + second.hashCode()) * 31 + third.hashCode()

// Builds "Type[key=value, ...]" from ';'-separated keys and their matching values.
internal fun formatRecord(values: Array<Any?>, type: Class<*>, keys: String): String {
    // Empty keys yield "Type[]", and a trailing ';' adds no empty key; values must hold at least
    // as many entries as there are keys, e.g. "a;b" with [1, 2] gives "Type[a=1, b=2]".
    val tokens = if (keys.isEmpty()) emptyArray() else keys.split(";").dropLastWhile { it.isEmpty() }.toTypedArray()
    val text = StringBuilder().append(type.simpleName).append("[")
    repeat(tokens.size) { index ->
        text.append(tokens[index]).append("=").append(values[index])
        if (index != tokens.size - 1) {
            text.append(", ")
        }
    }
    return text.append("]").toString()
}

internal fun closeResource(value: Any?) {
    when (value) {
        is AutoCloseable -> value.close()
        is ExecutorService -> {
            // The shared common pool and already terminated executors are left untouched.
            if (value === ForkJoinPool.commonPool() || value.isTerminated) return
            value.shutdown()
            var terminated = false
            var interrupted = false
            // Waits in one-day steps until the executor terminates; the first interrupt escalates
            // to shutdownNow, later ones are swallowed, and the interrupt flag is restored once
            // the wait ends.
            while (!terminated) {
                try {
                    terminated = value.awaitTermination(1L, TimeUnit.DAYS)
                } catch (_: InterruptedException) {
                    if (!interrupted) {
                        interrupted = true
                        value.shutdownNow()
                    }
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt()
            }
        }
        else -> throwIllegalArgument(value)
    }
}
