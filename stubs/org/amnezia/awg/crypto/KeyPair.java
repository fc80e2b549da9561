/*
 * Stand-in for the AmneziaWG tunnel library's Curve25519 key pair (the library is on no
 * registry). The public key is derived from the private one with the JDK's X25519 (its own
 * provider, whatever else a host installs): the private scalar times the base point u = 9.
 */
package org.amnezia.awg.crypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import javax.crypto.KeyAgreement;

public final class KeyPair {
    private final Key privateKey;
    private final Key publicKey;

    /** A new random private key, clamped as Curve25519 private keys are. */
    public KeyPair() {
        this(generatePrivateKey());
    }

    public KeyPair(final Key privateKey) {
        this.privateKey = privateKey;
        this.publicKey = derivePublicKey(privateKey);
    }

    public Key getPrivateKey() {
        return privateKey;
    }

    public Key getPublicKey() {
        return publicKey;
    }

    private static Key generatePrivateKey() {
        final byte[] scalar = new byte[Key.LENGTH];
        new SecureRandom().nextBytes(scalar);
        scalar[0] &= (byte) 248;
        scalar[31] &= (byte) 127;
        scalar[31] |= (byte) 64;
        return Key.fromBytes(scalar);
    }

    private static Key derivePublicKey(final Key privateKey) {
        try {
            final KeyFactory factory = KeyFactory.getInstance("X25519", "SunEC");
            final PrivateKey scalar = factory.generatePrivate(
                    new XECPrivateKeySpec(NamedParameterSpec.X25519, privateKey.getBytes()));
            final PublicKey basePoint = factory.generatePublic(
                    new XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9)));
            final KeyAgreement agreement = KeyAgreement.getInstance("X25519", "SunEC");
            agreement.init(scalar);
            agreement.doPhase(basePoint, true);
            return Key.fromBytes(agreement.generateSecret());
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException("X25519 is not available", e);
        }
    }
}
