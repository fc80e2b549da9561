/*
 * Stand-in for the AmneziaWG tunnel library's transfer counters (the library is on no registry):
 * bytes received and sent through the tunnel, and the time of its latest handshake (0 for none).
 */
package org.amnezia.awg.backend;

public final class Statistics {
    private final long rx;
    private final long tx;
    private final long latestHandshake;

    Statistics(final long rx, final long tx, final long latestHandshake) {
        this.rx = rx;
        this.tx = tx;
        this.latestHandshake = latestHandshake;
    }

    public long totalRx() {
        return rx;
    }

    public long totalTx() {
        return tx;
    }

    public long latestHandshakeEpochMillis() {
        return latestHandshake;
    }
}
