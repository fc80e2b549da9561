/*
 * Stand-in for the AmneziaWG tunnel library's [Peer] section (the library is on no registry):
 * public key, optional preshared key, endpoint, allowed addresses and keepalive, each checked;
 * the endpoint and allowed addresses are kept.
 */
package org.amnezia.awg.config;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import org.amnezia.awg.crypto.Key;
import org.amnezia.awg.crypto.KeyFormatException;

public final class Peer {
    private final Optional<InetEndpoint> endpoint;
    private final Set<InetNetwork> allowedIps;

    private Peer(final Optional<InetEndpoint> endpoint, final Set<InetNetwork> allowedIps) {
        this.endpoint = endpoint;
        this.allowedIps = Collections.unmodifiableSet(allowedIps);
    }

    static Peer parse(final Map<String, String> section) throws BadConfigException {
        boolean publicKey = false;
        Optional<InetEndpoint> endpoint = Optional.empty();
        final Set<InetNetwork> allowedIps = new LinkedHashSet<>();
        for (final Map.Entry<String, String> entry : section.entrySet()) {
            final String value = entry.getValue();
            switch (entry.getKey()) {
                case "publickey": key(value); publicKey = true; break;
                case "presharedkey": key(value); break;
                case "endpoint": endpoint = Optional.of(InetEndpoint.parse(value)); break;
                case "allowedips":
                    for (final String item : Config.list(value))
                        allowedIps.add(InetNetwork.parse(item));
                    break;
                case "persistentkeepalive": Config.parseNumber(value, 0, 65535); break;
                default: throw new BadConfigException("Unknown [Peer] key " + entry.getKey());
            }
        }
        if (!publicKey)
            throw new BadConfigException("[Peer] has no PublicKey");
        // The library's Peer also keeps the public key, preshared key and persistent keepalive;
        // this stub checks them but drops them.
        return new Peer(endpoint, allowedIps);
    }

    static Key key(final String text) throws BadConfigException {
        try {
            return Key.fromBase64(text);
        } catch (final KeyFormatException e) {
            throw new BadConfigException(e.getMessage(), e);
        }
    }

    public Optional<InetEndpoint> getEndpoint() {
        return endpoint;
    }

    public Set<InetNetwork> getAllowedIps() {
        return allowedIps;
    }
}
