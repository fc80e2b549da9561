/*
 * Part of the Xray core stand-in (see LibXray): a running core's socks inbound. It listens where
 * the config says, takes SOCKS5 with username and password (RFC 1928, RFC 1929) from the accounts
 * given, and carries each CONNECT along the core's outbound: a vless outbound without a stream
 * transport (the app's own local gateway) is spoken as VLESS over TCP, and a socks outbound's
 * traffic goes on through that SOCKS server; the provider's transports are not rebuilt: a vless
 * (xhttp) or hysteria outbound's traffic leaves from its server's address (on the tests' loopback,
 * so the exit lookups see where the route leaves), and a blackhole's goes nowhere. Other commands
 * are refused. An inbound without accounts asks for no login: the core's tun inbound, which takes
 * the VPN interface's connections.
 */
package libXray;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class SocksInbound implements Closeable {
    private final ServerSocket server;
    private final Map<String, String> accounts = new HashMap<>();
    private final JsonObject outbound;

    SocksInbound(final JsonObject inbound, final JsonObject outbound) throws IOException {
        this.outbound = outbound;
        final JsonObject settings = inbound.getAsJsonObject("settings");
        for (final JsonElement account : settings.getAsJsonArray("accounts")) {
            accounts.put(account.getAsJsonObject().get("user").getAsString(),
                    account.getAsJsonObject().get("pass").getAsString());
        }
        server = new ServerSocket(inbound.get("port").getAsInt(), 32,
                InetAddress.getByName(inbound.get("listen").getAsString()));
        start(() -> {
            while (!server.isClosed()) {
                final Socket client = server.accept();
                start(() -> {
                    try (client) {
                        serve(client);
                    }
                });
            }
        });
    }

    private interface Work {
        void run() throws IOException;
    }

    private static void start(final Work work) {
        final Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (final IOException | RuntimeException ignored) {
                // A closed listener or a broken connection ends only that thread.
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(final Socket client) throws IOException {
        final DataInputStream in = new DataInputStream(client.getInputStream());
        final OutputStream out = client.getOutputStream();
        if (in.readUnsignedByte() != 5) return;
        final byte[] methods = new byte[in.readUnsignedByte()];
        in.readFully(methods);
        out.write(new byte[] {5, (byte) (accounts.isEmpty() ? 0 : 2)});
        if (!accounts.isEmpty()) {
            if (in.readUnsignedByte() != 1) return;
            final String user = text(in);
            final String pass = text(in);
            final boolean accepted = pass.equals(accounts.get(user));
            out.write(new byte[] {1, (byte) (accepted ? 0 : 1)});
            if (!accepted) return;
        }
        final int version = in.readUnsignedByte();
        final int command = in.readUnsignedByte();
        in.readUnsignedByte();
        final int type = in.readUnsignedByte();
        final String host;
        if (type == 1) {
            final byte[] address = new byte[4];
            in.readFully(address);
            host = InetAddress.getByAddress(address).getHostAddress();
        } else if (type == 3) {
            host = text(in);
        } else {
            final byte[] address = new byte[16];
            in.readFully(address);
            host = InetAddress.getByAddress(address).getHostAddress();
        }
        final int port = in.readUnsignedShort();
        // Only CONNECT (command 1) is carried; a UDP ASSOCIATE, which Xray's socks inbound serves
        // when its udp setting is on, gets reply code 7 here.
        if (version != 5 || command != 1) {
            out.write(new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
            return;
        }
        try (Socket upstream = new Socket()) {
            try {
                connect(upstream, host, port);
            } catch (final IOException e) {
                out.write(new byte[] {5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            start(() -> {
                try {
                    copy(in, upstream.getOutputStream());
                } finally {
                    upstream.shutdownOutput();
                }
            });
            copy(upstream.getInputStream(), out);
        }
    }

    /** Opens [upstream] to host:port as the core's outbound carries it. */
    private void connect(final Socket upstream, final String host, final int port) throws IOException {
        final String protocol = outbound.get("protocol").getAsString();
        final JsonObject settings = outbound.getAsJsonObject("settings");
        if (protocol.equals("vless") && !outbound.has("streamSettings")) {
            // Only the first vnext server and its first user are used, where Xray can choose among
            // several listed.
            final JsonObject server = settings.getAsJsonArray("vnext").get(0).getAsJsonObject();
            final UUID id = UUID.fromString(server.getAsJsonArray("users").get(0).getAsJsonObject().get("id").getAsString());
            upstream.connect(new InetSocketAddress(server.get("address").getAsString(), server.get("port").getAsInt()), 5_000);
            final DataOutputStream out = new DataOutputStream(upstream.getOutputStream());
            out.write(0);
            out.writeLong(id.getMostSignificantBits());
            out.writeLong(id.getLeastSignificantBits());
            out.write(new byte[] {0, 1});
            out.writeShort(port);
            // Only dotted IPv4 text goes as address type 1; any other host, IPv6 text included,
            // goes as a domain name (type 2), whereas VLESS has its own type 3 for IPv6.
            if (host.matches("[0-9.]+")) {
                out.write(1);
                out.write(InetAddress.getByName(host).getAddress());
            } else {
                out.write(2);
                write(out, host);
            }
            final DataInputStream in = new DataInputStream(upstream.getInputStream());
            in.readUnsignedByte();
            in.skipNBytes(in.readUnsignedByte());
        } else if (protocol.equals("vless") || protocol.equals("hysteria")) {
            final JsonObject server = protocol.equals("vless") ? settings.getAsJsonArray("vnext").get(0).getAsJsonObject() : settings;
            upstream.bind(new InetSocketAddress(server.get("address").getAsString(), 0));
            upstream.connect(new InetSocketAddress(host, port), 5_000);
        } else if (protocol.equals("socks")) {
            final JsonObject server = settings.getAsJsonArray("servers").get(0).getAsJsonObject();
            final JsonObject user = server.getAsJsonArray("users").get(0).getAsJsonObject();
            upstream.connect(new InetSocketAddress(server.get("address").getAsString(), server.get("port").getAsInt()), 5_000);
            final DataInputStream in = new DataInputStream(upstream.getInputStream());
            final OutputStream out = upstream.getOutputStream();
            out.write(new byte[] {5, 1, 2});
            if (in.readUnsignedByte() != 5 || in.readUnsignedByte() != 2) throw new IOException("SOCKS method refused");
            out.write(1);
            write(out, user.get("user").getAsString());
            write(out, user.get("pass").getAsString());
            if (in.readUnsignedByte() != 1 || in.readUnsignedByte() != 0) throw new IOException("SOCKS login refused");
            // The target always goes as a domain name (address type 3), even an IP literal, where
            // Xray's socks client sends an IP destination in its IPv4 or IPv6 form.
            out.write(new byte[] {5, 1, 0, 3});
            write(out, host);
            out.write(new byte[] {(byte) (port >> 8), (byte) port});
            final byte[] reply = new byte[10];
            in.readFully(reply);
            if (reply[1] != 0) throw new IOException("SOCKS CONNECT refused");
        } else {
            throw new IOException("No route through a " + protocol + " outbound");
        }
    }

    private static void write(final OutputStream out, final String value) throws IOException {
        final byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes.length);
        out.write(bytes);
    }

    private static String text(final DataInputStream in) throws IOException {
        final byte[] value = new byte[in.readUnsignedByte()];
        in.readFully(value);
        return new String(value, StandardCharsets.US_ASCII);
    }

    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) >= 0; ) {
            out.write(buffer, 0, count);
            out.flush();
        }
    }

    InetSocketAddress address() {
        return (InetSocketAddress) server.getLocalSocketAddress();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
