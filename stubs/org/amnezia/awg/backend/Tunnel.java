/*
 * Stand-in for the AmneziaWG tunnel library's tunnel handle (the library is on no registry): the
 * app names its tunnel and hears of its state changes.
 */
package org.amnezia.awg.backend;

public interface Tunnel {
    enum State { DOWN, UP }

    String getName();

    void onStateChange(State newState);
}
