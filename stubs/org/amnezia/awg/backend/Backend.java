/*
 * Stand-in for the AmneziaWG tunnel library's engine interface (the library is on no registry).
 */
package org.amnezia.awg.backend;

import androidx.annotation.Nullable;
import org.amnezia.awg.config.Config;

public interface Backend {
    /** Brings the tunnel up with the config, or down; returns the state it is in afterwards. */
    Tunnel.State setState(Tunnel tunnel, Tunnel.State state, @Nullable Config config) throws Exception;

    Statistics getStatistics(Tunnel tunnel) throws Exception;
}
