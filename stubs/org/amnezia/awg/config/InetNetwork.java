/*
 * Stand-in for the AmneziaWG tunnel library's address with prefix length (the library is on no
 * registry): "a.b.c.d/n" or "IPv6/n"; a missing prefix means the single address. Only literal
 * addresses are accepted, so parsing never looks a name up.
 */
package org.amnezia.awg.config;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class InetNetwork {
    private final InetAddress address;
    private final int mask;

    private InetNetwork(final InetAddress address, final int mask) {
        this.address = address;
        this.mask = mask;
    }

    static InetNetwork parse(final String text) throws BadConfigException {
        final int slash = text.indexOf('/');
        final InetAddress address = parseAddress(slash < 0 ? text : text.substring(0, slash));
        final int maximum = address instanceof Inet4Address ? 32 : 128;
        final int mask = slash < 0 ? maximum : Config.parseNumber(text.substring(slash + 1), 0, maximum);
        return new InetNetwork(address, mask);
    }

    static InetAddress parseAddress(final String text) throws BadConfigException {
        final String octet = "(25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])";
        if (!text.matches("(" + octet + "\\.){3}" + octet) && !text.matches("[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*"))
            throw new BadConfigException("Not an IP address: " + text);
        try {
            return InetAddress.getByName(text);
        } catch (final UnknownHostException e) {
            throw new BadConfigException("Not an IP address: " + text, e);
        }
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getMask() {
        return mask;
    }
}
