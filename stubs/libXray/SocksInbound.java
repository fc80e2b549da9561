/*
 * Part of the Xray core stand-in (see LibXray): a running core's socks inbound. It listens where
 * the config says, takes SOCKS5 with username and password (RFC 1928, RFC 1929) from the accounts
 * given, and carries each CONNECT straight to its target, in place of Xray's configured outbound,
 * which is not rebuilt. Other commands are refused.
 */
package libXray;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.Closeable;
import java.io.DataInputStream;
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

final class SocksInbound implements Closeable {
    private final ServerSocket server;
    private final Map<String, String> accounts = new HashMap<>();

    SocksInbound(final JsonObject inbound) throws IOException {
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
        out.write(new byte[] {5, 2});
        if (in.readUnsignedByte() != 1) return;
        final String user = text(in);
        final String pass = text(in);
        final boolean accepted = pass.equals(accounts.get(user));
        out.write(new byte[] {1, (byte) (accepted ? 0 : 1)});
        if (!accepted) return;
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
        if (version != 5 || command != 1) {
            out.write(new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
            return;
        }
        try (Socket upstream = new Socket()) {
            try {
                upstream.connect(new InetSocketAddress(host, port), 5_000);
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

    @Override
    public void close() throws IOException {
        server.close();
    }
}
