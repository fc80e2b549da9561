/*
 * Stand-in for the AmneziaWG tunnel library's Curve25519 key (the library is on no registry):
 * 32 raw bytes, written as standard base64 (44 characters).
 */
package org.amnezia.awg.crypto;

import java.util.Base64;

/**
 * This stub keeps Object's equals, so keys with equal bytes differ, unlike the library's Key,
 * which compares bytes.
 */
public final class Key {
    public static final int LENGTH = 32;
    private final byte[] bytes;

    private Key(final byte[] bytes) {
        this.bytes = bytes.clone();
    }

    static Key fromBytes(final byte[] bytes) {
        return new Key(bytes);
    }

    public static Key fromBase64(final String text) throws KeyFormatException {
        if (text == null || text.length() != 44 || !text.endsWith("=") || text.endsWith("=="))
            throw new KeyFormatException("Key is not 44 base64 characters");
        final byte[] decoded;
        try {
            decoded = Base64.getDecoder().decode(text);
        } catch (final IllegalArgumentException e) {
            throw new KeyFormatException("Key is not base64");
        }
        if (decoded.length != LENGTH)
            throw new KeyFormatException("Key is not 32 bytes");
        return new Key(decoded);
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public String toBase64() {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
