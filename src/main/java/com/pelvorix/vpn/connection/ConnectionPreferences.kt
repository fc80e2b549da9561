/*
 * Keeps connection state in a private SharedPreferences file: the wish to connect, the chosen pair
 * and direct ids, the reserve count, and successful and candidate keys per mode and network. The
 * connection flag is stamped with the device boot count, and connectionRequested lets
 * BootSessionPolicy decide how a flag from an earlier boot carries over. The last successful id is
 * mirrored in a StateFlow, so observers see rememberSuccess at once.
 */
package com.pelvorix.vpn.connection

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Persists connection requests, the hot reserve count and the last successful candidates. */
@Singleton
class ConnectionPreferences @Inject constructor(
    @ApplicationContext context: Context,
) {
    val adaptivePlan = AdaptivePlan()
    private val storage = context.getSharedPreferences("connection_preferences", Context.MODE_PRIVATE)
    /**
     * Null when the boot count setting is missing, since the -1 default becomes null; with null,
     * no boot stamp is written here.
     */
    private val currentBoot = Settings.Global.getInt(
        context.contentResolver,
        Settings.Global.BOOT_COUNT,
        -1,
    ).takeIf { it >= 0 }
    private val last = MutableStateFlow(storage.getString(KEY_LAST_SUCCESSFUL, null))
    val lastSuccessfulId: StateFlow<String?> = last.asStateFlow()

    /**
     * An unset value reads as 1, and stored values outside 0..2 are clamped, so a stored 5 reads
     * as 2; the setter throws IllegalArgumentException for such values instead.
     */
    fun reserveCount(): Int =
        storage.getInt(KEY_RESERVE_COUNT, 1).coerceIn(0, 2)

    fun rememberReserveCount(count: Int) {
        require(count in 0..2)
        storage.edit().putInt(KEY_RESERVE_COUNT, count).commit()
    }

    fun connectionRequested(): Boolean {
        val storedRequested = storage.getBoolean(KEY_CONNECTION_REQUESTED, false)
        val storedBoot = storage.getInt(KEY_CONNECTION_BOOT, -1).takeIf { it >= 0 }
        val requested = BootSessionPolicy.requested(storedRequested, storedBoot, currentBoot)
        // Rewrites only on a new, known boot: the decided flag is saved with the current boot, so
        // later calls in this boot find matching stamps and skip the write.
        if (storedBoot != currentBoot && currentBoot != null) {
            storage.edit()
                .putInt(KEY_CONNECTION_BOOT, currentBoot)
                .putBoolean(KEY_CONNECTION_REQUESTED, requested)
                .commit()
        }
        return requested
    }

    fun requestedPair(): String? = storage.getString(KEY_REQUESTED_PAIR, null)

    fun rememberPair(id: String?) {
        storage.edit().putString(KEY_REQUESTED_PAIR, id).commit()
    }

    fun requestedDirect(): String? = storage.getString(KEY_REQUESTED_DIRECT, null)

    fun rememberDirect(id: String?) {
        storage.edit().putString(KEY_REQUESTED_DIRECT, id).commit()
    }

    fun directRequested(): Boolean = storage.getBoolean(KEY_DIRECT_REQUESTED, false)

    fun rememberDirectRequested(direct: Boolean) {
        storage.edit().putBoolean(KEY_DIRECT_REQUESTED, direct).commit()
    }

    /**
     * The inner apply is Kotlin's scope function, not the editor's write; it adds the boot stamp
     * only when the boot count is known, and commit then writes both synchronously.
     */
    fun rememberConnectionRequested(requested: Boolean) {
        storage.edit()
            .putBoolean(KEY_CONNECTION_REQUESTED, requested)
            .apply { currentBoot?.let { putInt(KEY_CONNECTION_BOOT, it) } }
            .commit()
    }

    /**
     * Falls back to the mode-independent last success when this mode has none recorded.
     */
    fun lastSuccessfulForMode(mode: String): String? =
        storage.getString("last_successful_$mode", last.value)

    fun rememberSuccess(id: String, mode: String? = null) {
        storage.edit().putString(KEY_LAST_SUCCESSFUL, id).apply {
            mode?.let { putString("last_successful_$it", id) }
        }.apply()
        last.value = id
    }

    fun lastCandidateForNetwork(network: String, mode: String): String? =
        storage.getString("candidate_${mode}_$network", null)

    /**
     * Tries the most specific key first: this mode on this network, then this mode's latest
     * anywhere, then this network in any mode, then the global latest.
     */
    fun lastCandidate(network: String, mode: String): String? =
        storage.getString("candidate_${mode}_$network",
            storage.getString("last_candidate_$mode",
                storage.getString("candidate_$network",
                    storage.getString(KEY_LAST_CANDIDATE, null))))

    fun rememberCandidate(network: String, key: String, mode: String) {
        // Keeps only the last seven remembered candidates of other networks.
        val expired = storage.all.keys
            .filter { it.startsWith("candidate_") && it != "candidate_$network" }
            .dropLast(7)
        // Writes all four keys that lastCandidate falls back through, in the same edit that drops
        // the expired ones.
        storage.edit().apply {
            expired.forEach(::remove)
            putString("candidate_$network", key)
            putString(KEY_LAST_CANDIDATE, key)
            putString("candidate_${mode}_$network", key)
            putString("last_candidate_$mode", key)
        }.apply()
    }

    private companion object {
        const val KEY_LAST_SUCCESSFUL = "last_successful_id"
        const val KEY_LAST_CANDIDATE = "last_candidate"
        const val KEY_REQUESTED_DIRECT = "requested_direct_id"
        const val KEY_DIRECT_REQUESTED = "direct_requested"
        const val KEY_REQUESTED_PAIR = "requested_pair_id"
        const val KEY_CONNECTION_REQUESTED = "connection_requested"
        const val KEY_CONNECTION_BOOT = "connection_boot"
        const val KEY_RESERVE_COUNT = "hot_reserve_count"
    }
}
