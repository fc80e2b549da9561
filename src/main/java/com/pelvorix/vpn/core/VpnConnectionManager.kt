/*
 * Holds the VPN connection state that observers read, and drives each connection through a
 * ProxyEngineClient taken from its provider. connect records the requested candidate, installs
 * pool and protection-loss callbacks on that proxy and publishes CONNECTING. Once the proxy has
 * started, applyConnectedStatus publishes the connected state; disconnect tears down the proxy and
 * any tunnel. Callbacks from a proxy that is no longer activeProxy are ignored.
 * healthProofRevision together with activeCandidateKey makes confirmInternet drop proofs taken for
 * an earlier route. The fields are volatile for visibility, but no lock ties their updates
 * together.
 */
package com.pelvorix.vpn.core

import com.pelvorix.vpn.connection.ConnectionCandidate
import com.pelvorix.vpn.connection.VpnRecoveryPolicy
import com.pelvorix.vpn.connection.WarmRecoveryResult
import com.pelvorix.vpn.data.model.ProtocolType
import java.io.BufferedReader
import java.io.StringReader
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.amnezia.awg.backend.Backend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

/**
 * Publishes the connection status and runs each connection through the proxy VPN service.
 */
@Singleton
class VpnConnectionManager @Inject constructor(
    private val backendProvider: Provider<Backend>,
    private val proxyProvider: Provider<ProxyEngineClient>,
) {
    /**
     * Internal, so package functions that are handed this manager, such as applyConnectedStatus,
     * can write it; others read status.
     */
    internal val mutableStatus = MutableStateFlow(VpnStatus())
    val status: StateFlow<VpnStatus> = mutableStatus.asStateFlow()
    private val mutableTestProtocol = MutableStateFlow<ProtocolType?>(null)
    val testProtocol: StateFlow<ProtocolType?> = mutableTestProtocol.asStateFlow()

    /**
     * Invoked from protectionLost when VpnRecoveryPolicy says to stop after revocation. When it is
     * null, nothing happens.
     */
    @Volatile var onSystemRevoked: (() -> Unit)? = null
    @Volatile internal var activeProxy: ProxyEngineClient? = null
    /**
     * Null while no route is confirmed. It is cleared by waiting, connect, protectionLost and
     * disconnect, and confirmInternet compares a proof's candidate against it.
     */
    @Volatile internal var activeCandidateKey: String? = null
    @Volatile internal var currentTunnel: MelissaTunnel? = null
    @Volatile internal var awgGuardActive = false
    /**
     * Wall-clock milliseconds of the last successful connect, 0 before the first one.
     */
    @Volatile internal var connectedAt = 0L

    /** Bumped whenever the route or transport changes, so older proofs no longer count. */
    @Volatile var healthProofRevision = 0L
        private set
    /**
     * The candidate given to the last connect, used as a fallback when the proxy's selected
     * candidate does not match the active key.
     */
    @Volatile private var requested: ConnectionCandidate? = null
    @Volatile private var lastStartupFailure: StartupFailure? = null

    fun setTestProtocol(protocol: ProtocolType?) {
        mutableTestProtocol.value = protocol
    }

    fun fail(message: String) {
        // Replaces the whole status, so traffic counts and readiness reset; only the guard flag is
        // carried over.
        mutableStatus.value = VpnStatus(state = VpnState.ERROR, error = message, guardActive = guardEnabled())
    }

    /** The route in use: the proxy's selected reserve when it took over, else the started one. */
    fun currentCandidate(): ConnectionCandidate? = activeCandidateKey?.let { key ->
        activeProxy?.selectedCandidate?.takeIf { it.key == key } ?: requested?.takeIf { it.key == key }
    }

    fun checkingConnection(): Boolean = activeProxy?.checkingConnection == true

    /** Applies only while the proof's candidate and revision are still the current ones. */
    fun confirmInternet(ready: Boolean, candidate: String? = null, proofRevision: Long? = null) {
        // Example: a proof for candidate "a" at revision 3 is dropped once a reserve "b" is
        // promoted and the revision becomes 4. A null argument skips its own check.
        if (candidate != null && candidate != activeCandidateKey) return
        if (proofRevision != null && proofRevision != healthProofRevision) return
        // Only a CONNECTED status takes the result, so a late proof cannot mark a connecting or
        // failed state as ready.
        mutableStatus.update { if (it.state == VpnState.CONNECTED) it.copy(internetReady = ready) else it }
    }

    internal fun startupFailure(): StartupFailure? = lastStartupFailure

    fun refreshStatistics() {
        val tunnel = currentTunnel ?: return
        // The backend reports running totals, which replace the counters rather than add to them.
        val statistics = backendProvider.get().getStatistics(tunnel)
        mutableStatus.update { it.copy(received = statistics.totalRx(), sent = statistics.totalTx()) }
    }

    suspend fun waiting() {
        // Clearing the key makes confirmInternet ignore any pending proof for the previous route.
        activeCandidateKey = null
        mutableStatus.value = VpnStatus(state = VpnState.CONNECTING, guardActive = guardEnabled())
    }

    /**
     * The guard counts as on when either the AmneziaWG path or the active proxy requested it.
     */
    fun guardEnabled(): Boolean = awgGuardActive || activeProxy?.guardRequested == true

    suspend fun connect(
        candidate: ConnectionCandidate,
        candidates: List<ConnectionCandidate>,
        reserveCount: Int,
        latestReserves: suspend () -> List<ConnectionCandidate>,
    ) {
        val proxy = proxyProvider.get()
        // Set before the proxy starts, so that callbacks checking proxy identity accept this
        // proxy.
        activeProxy = proxy
        requested = candidate
        // There is no key while starting, so confirmInternet ignores proofs until the connected
        // status is applied.
        activeCandidateKey = null
        lastStartupFailure = null
        mutableStatus.value = VpnStatus(state = VpnState.CONNECTING, guardActive = guardEnabled())
        // Each callback captures this proxy, so once a later connect replaces activeProxy, these
        // callbacks do nothing.
        proxy.onPoolChanged = { poolChanged(proxy, reserveCount) }
        proxy.onProtectionLost = { protectionLost(proxy) }
        try {
            proxy.connect(candidate, candidates, reserveCount, latestReserves)
        } catch (failure: StartupFailureException) {
            // Stored for startupFailure() before rethrowing; the status is left at CONNECTING.
            lastStartupFailure = failure.failure
            throw failure
        }
        connectedAt = System.currentTimeMillis()
        // A new connection invalidates every proof taken before it.
        healthProofRevision++
        applyConnectedStatus(proxy, candidate, this, reserveCount)
    }

    private fun poolChanged(proxy: ProxyEngineClient, reserveCount: Int) {
        // Ignores stale or stopped proxies, and any pool change that arrives before CONNECTED is
        // published.
        if (activeProxy !== proxy || !proxy.running || mutableStatus.value.state != VpnState.CONNECTED) return
        val selected = proxy.selectedCandidate
        if (selected != null && selected.key != activeCandidateKey) {
            // A promoted reserve is a new route: its internet has to be proven again.
            healthProofRevision++
            applyConnectedStatus(proxy, requested ?: selected, this, reserveCount)
        } else {
            // The route is unchanged here, so only the reserve and checking fields refresh and the
            // proof revision stays the same.
            mutableStatus.update {
                it.copy(
                    readyReserves = proxy.readyReserves,
                    readyReserveRoutes = proxy.readyReserveRoutes,
                    checkingConnection = proxy.checkingConnection,
                )
            }
        }
    }

    private fun protectionLost(proxy: ProxyEngineClient) {
        if (activeProxy !== proxy) return
        // A stop after revocation is handed to onSystemRevoked, and the status is left unchanged.
        if (VpnRecoveryPolicy.stopAfterRevocation(proxy.lastProtectionLoss)) {
            onSystemRevoked?.invoke()
            return
        }
        // A loss during a requested disconnect must not overwrite the DISCONNECTING state.
        if (mutableStatus.value.state == VpnState.DISCONNECTING) return
        activeCandidateKey = null
        healthProofRevision++
        mutableStatus.value = VpnStatus(guardActive = guardEnabled(), disconnectRequired = proxy.guardRequested)
    }

    /** DISCONNECTING, then DISCONNECTED; without [clearPreference] the proxy keeps its guard. */
    suspend fun disconnect(clearPreference: Boolean = true) {
        // Keeps the other fields while it shows DISCONNECTING.
        mutableStatus.value = mutableStatus.value.copy(state = VpnState.DISCONNECTING)
        try {
            // With clearPreference, the proxy from proxyProvider is told to disconnect; otherwise
            // disconnectActiveProxy handles it.
            if (clearPreference) proxyProvider.get().disconnect() else disconnectActiveProxy(this)
            // The field is cleared before setState, so the tunnel is no longer referenced even if
            // the backend call throws.
            currentTunnel?.let { tunnel ->
                currentTunnel = null
                backendProvider.get().setState(tunnel, Tunnel.State.DOWN, null)
            }
        } finally {
            activeCandidateKey = null
            awgGuardActive = false
            // Runs in finally, so the state resets even when teardown throws.
            mutableStatus.value = VpnStatus()
            // If the active proxy is still blocking traffic after the reset, applyGuardLost is
            // applied to it.
            activeProxy?.takeIf { it.blocking }?.let { applyGuardLost(it, this) }
        }
    }

    /**
     * Without an active proxy, recovery reports NOT_AVAILABLE.
     */
    suspend fun recoverWithReserve(
        expectedCandidate: String,
        network: String,
        deadlineElapsed: Long,
    ): WarmRecoveryResult =
        activeProxy?.recoverWithReserve(expectedCandidate, network, deadlineElapsed)
            ?: WarmRecoveryResult.NOT_AVAILABLE

    fun protectionLossReason(): String? = activeProxy?.lastProtectionLoss

    fun controlFailure(): String? = activeProxy?.lastControlFailure

    /** After the system revoked the VPN, the stop is shown as the lost permission. */
    fun confirmSystemRevocation() {
        // Goes through fail, so the status becomes ERROR with this message and the current guard
        // flag.
        fail("Разрешение ВЧС отозвано. Откройте Мелисса ВЧС и подключитесь снова.")
    }

    companion object {
        /** Parses an AmneziaWG profile; a malformed one throws. */
        fun parseProfile(text: String): Config = Config.parse(BufferedReader(StringReader(text)))
    }
}
