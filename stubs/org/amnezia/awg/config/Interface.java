/*
 * Stand-in for the AmneziaWG tunnel library's [Interface] section (the library is on no
 * registry): the private key, addresses, DNS servers, MTU and listen port, plus the protocol's
 * extra keys (junk packets, header values, timers), each checked for its form. The engine
 * stand-in reads the addresses, DNS servers and MTU.
 */
package org.amnezia.awg.config;

import java.net.InetAddress;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class Interface {
    private static final Set<String> COUNTS = Set.of("jc", "jmin", "jmax", "s1", "s2", "s3", "s4",
            "rekeyaftertime", "rekeytimeout", "rejectaftertime", "keepalivetimeout", "maxhandshakeattempts");
    private static final Set<String> HEADERS = Set.of("h1", "h2", "h3", "h4", "contentpaddingaddition");
    private static final Set<String> TEXTS = Set.of("i1", "i2", "i3", "i4", "i5", "randomtrailers", "disablecookies");

    private final Set<InetNetwork> addresses;
    private final Set<InetAddress> dnsServers;
    private final Optional<Integer> mtu;

    private Interface(final Set<InetNetwork> addresses, final Set<InetAddress> dnsServers, final Optional<Integer> mtu) {
        this.addresses = Collections.unmodifiableSet(addresses);
        this.dnsServers = Collections.unmodifiableSet(dnsServers);
        this.mtu = mtu;
    }

    static Interface parse(final Map<String, String> section) throws BadConfigException {
        boolean privateKey = false;
        final Set<InetNetwork> addresses = new LinkedHashSet<>();
        final Set<InetAddress> dnsServers = new LinkedHashSet<>();
        Optional<Integer> mtu = Optional.empty();
        for (final Map.Entry<String, String> entry : section.entrySet()) {
            final String key = entry.getKey();
            final String value = entry.getValue();
            if (key.equals("privatekey")) {
                Peer.key(value);
                privateKey = true;
            } else if (key.equals("address")) {
                for (final String item : Config.list(value))
                    addresses.add(InetNetwork.parse(item));
            } else if (key.equals("dns")) {
                for (final String item : Config.list(value))
                    dnsServers.add(InetNetwork.parseAddress(item));
            } else if (key.equals("mtu")) {
                mtu = Optional.of(Config.parseNumber(value, 576, 65535));
            } else if (key.equals("listenport")) {
                Config.parseNumber(value, 0, 65535);
            } else if (COUNTS.contains(key)) {
                Config.parseNumber(value, 0, Integer.MAX_VALUE);
            } else if (HEADERS.contains(key)) {
                final String[] range = value.split("-", -1);
                final long low = Config.parseLong(range[0]);
                final long high = Config.parseLong(range[range.length - 1]);
                if (range.length > 2 || high < low || high > 0xFFFFFFFFL)
                    throw new BadConfigException("Bad value or range for " + key + ": " + value);
            } else if (key.equals("headerprotectionkey")) {
                Peer.key(value);
            } else if (!TEXTS.contains(key)) {
                throw new BadConfigException("Unknown [Interface] key " + key);
            }
        }
        if (!privateKey)
            throw new BadConfigException("[Interface] has no PrivateKey");
        // The library's Interface also keeps the key pair and listen port; this stub checks those
        // values, and the extra protocol values, then drops them.
        return new Interface(addresses, dnsServers, mtu);
    }

    public Set<InetNetwork> getAddresses() {
        return addresses;
    }

    public Set<InetAddress> getDnsServers() {
        return dnsServers;
    }

    public Optional<Integer> getMtu() {
        return mtu;
    }
}
