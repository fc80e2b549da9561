/*
 * Stand-in for the AmneziaWG tunnel library's peer endpoint (the library is on no registry):
 * "host:port" or "[IPv6]:port", the host kept as written (a name is not resolved here).
 */
package org.amnezia.awg.config;

public final class InetEndpoint {
    private final String host;
    private final int port;

    private InetEndpoint(final String host, final int port) {
        this.host = host;
        this.port = port;
    }

    static InetEndpoint parse(final String text) throws BadConfigException {
        final int colon = text.lastIndexOf(':');
        if (colon <= 0)
            throw new BadConfigException("Endpoint has no port: " + text);
        String host = text.substring(0, colon);
        if (host.startsWith("[") && host.endsWith("]"))
            host = host.substring(1, host.length() - 1);
        else if (host.contains(":") || host.contains("[") || host.contains("]"))
            throw new BadConfigException("IPv6 endpoint needs brackets: " + text);
        if (host.isEmpty() || host.chars().anyMatch(c -> c <= ' ' || c == '/'))
            throw new BadConfigException("Bad endpoint host: " + text);
        return new InetEndpoint(host, Config.parseNumber(text.substring(colon + 1), 1, 65535));
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
