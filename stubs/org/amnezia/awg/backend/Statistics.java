/*
 * Stand-in for the AmneziaWG tunnel library's transfer counters (the library is on no registry):
 * bytes received and sent and the time of the latest handshake, per peer public key.
 */
package org.amnezia.awg.backend;

import androidx.annotation.Nullable;
import java.util.LinkedHashMap;
import java.util.Map;
import org.amnezia.awg.crypto.Key;

public final class Statistics {
    public record PeerStats(long rxBytes, long txBytes, long latestHandshakeEpochMillis) { }

    private final Map<String, PeerStats> peers = new LinkedHashMap<>();
    private final Map<String, Key> keys = new LinkedHashMap<>();

    void add(final Key key, final PeerStats stats) {
        peers.put(key.toBase64(), stats);
        keys.put(key.toBase64(), key);
    }

    public Key[] peers() {
        return keys.values().toArray(new Key[0]);
    }

    @Nullable
    public PeerStats peer(final Key key) {
        return peers.get(key.toBase64());
    }

    public long totalRx() {
        return peers.values().stream().mapToLong(PeerStats::rxBytes).sum();
    }

    public long totalTx() {
        return peers.values().stream().mapToLong(PeerStats::txBytes).sum();
    }
}
