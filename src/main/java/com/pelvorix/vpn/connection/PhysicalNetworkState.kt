package com.pelvorix.vpn.connection

class PhysicalNetworkState {
    /**
     * Snapshot returned by current(); key joins the chosen path's identity with the generation
     * number, so it changes whenever the choice changes.
     */
    data class Selected(val handle: Long, val key: String)

    data class Seed(val handle: Long, val validated: Boolean, val wifi: Boolean, val identity: String)

    /**
     * Per-handle state assembled from separate callbacks; a null internet, blocked or identity
     * means that callback has not arrived yet, and update() leaves the path out until all three
     * are known.
     */
    private data class Path(
        var internet: Boolean? = null,
        var validated: Boolean = false,
        var wifi: Boolean = false,
        var identity: String? = null,
        var blocked: Boolean? = null,
    )

    private val paths = linkedMapOf<Long, Path>()
    private var generation = 0L
    /**
     * Raised by every callback method, so a ticket from seedTicket() stops matching once any
     * callback has arrived.
     */
    private var callbackRevision = 0L
    private var routed: Long? = null
    private var selected: Selected? = null
    private var previous: Pair<Long, String>? = null
    private var seeded = false

    @Synchronized
    fun seedTicket(): Long = callbackRevision

    @Synchronized
    fun seed(ticket: Long, values: List<Seed>, routedHandle: Long?): Boolean {
        // Seeding succeeds once only, and only while no callback has been counted: ticket and
        // revision must both still be 0, otherwise it returns false and leaves the state
        // untouched.
        if (seeded || ticket != 0L || ticket != callbackRevision) return false
        seeded = true
        paths.clear()
        values.forEach { s ->
            paths[s.handle] = Path(
                internet = true,
                validated = s.validated,
                wifi = s.wifi,
                identity = s.identity,
                blocked = false,
            )
        }
        routed = routedHandle
        update()
        return true
    }

    @Synchronized
    fun available(handle: Long) {
        callbackRevision += 1
        // getOrPut keeps existing state on a repeated available(); a new empty path cannot be
        // selected until its capabilities, blocked status and identity arrive.
        paths.getOrPut(handle) { Path() }
        update()
    }

    @Synchronized
    fun lost(handle: Long) {
        callbackRevision += 1
        paths.remove(handle)
        update()
    }

    @Synchronized
    fun capabilities(handle: Long, internet: Boolean, validated: Boolean, wifi: Boolean) {
        callbackRevision += 1
        // Updates for a handle never added by available() or seed() are dropped, though the
        // revision still advances.
        paths[handle]?.apply {
            this.internet = internet
            this.validated = validated
            this.wifi = wifi
        }
        update()
    }

    @Synchronized
    fun properties(handle: Long, identity: String) {
        callbackRevision += 1
        paths[handle]?.identity = identity
        update()
    }

    @Synchronized
    fun blocked(handle: Long, blocked: Boolean) {
        callbackRevision += 1
        paths[handle]?.blocked = blocked
        update()
    }

    @Synchronized
    fun defaultAvailable(handle: Long) {
        callbackRevision += 1
        routed = handle
        update()
    }

    @Synchronized
    fun defaultLost(handle: Long) {
        callbackRevision += 1
        // A loss for a handle other than the routed one leaves routing unchanged.
        if (routed == handle) routed = null
        update()
    }

    @Synchronized
    fun current(): Selected? = selected

    private fun update() {
        val usable = paths.filterValues { it.internet == true && it.blocked == false && it.identity != null }
        val candidates = usable.map { (handle, path) -> UnderlyingPath(handle, path.validated, path.wifi) }
        val chosen = UnderlyingNetworkSelection.choose(candidates, routed)
        val choice = chosen?.let { it to requireNotNull(usable[it]?.identity) }
        // A new generation starts whenever the chosen handle or its identity changes.
        if (choice != previous) {
            // Example: handle 7 with identity "a" gives "a/path-1"; if it is lost and later
            // reselected, the choice passes through null, so the key becomes "a/path-3".
            generation += 1
            previous = choice
        }
        selected = choice?.let { (handle, identity) -> Selected(handle, "$identity/path-$generation") }
    }
}
