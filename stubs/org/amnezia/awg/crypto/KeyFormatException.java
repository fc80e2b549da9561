/*
 * Stand-in for the AmneziaWG tunnel library's key format error (the library is on no registry).
 * Thrown when text is not the base64 form of a 32-byte Curve25519 key.
 */
package org.amnezia.awg.crypto;

public final class KeyFormatException extends Exception {
    public KeyFormatException(final String message) {
        super(message);
    }
}
