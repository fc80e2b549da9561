/*
 * Stand-in for the Xray core library (gomobile-bound, on no registry; a whole proxy core is not
 * rebuilt). invoke takes {apiVersion: 3, method, payload} as JSON and answers {success, error?}.
 * "runXray" checks payload.xrayJson (inbounds and outbounds, each with a protocol; a tun inbound
 * needs env "xray.tun.fd", a listening inbound a port) and runs it; "stopXray" stops it. Its socks
 * inbounds carry CONNECTs along its outbound (SocksInbound); nothing else is proxied. Under
 * Robolectric the app's processes share one JVM, so each runXray adds its core and stopXray stops
 * them all. A tun inbound takes the VPN interface's connections as a SOCKS entry without login on
 * loopback (tun()), where the device (the test host) sends the sockets of the app's VPN network.
 */
package libXray;

import androidx.annotation.Nullable;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public final class LibXray {
    @Nullable private static DialerController controller;
    @Nullable private static JsonObject running;
    private static final List<SocksInbound> inbounds = new ArrayList<>();
    @Nullable private static SocksInbound tun;

    private LibXray() {
    }

    /** Loads the native library; the stand-in has nothing to load. */
    public static void touch() {
    }

    public static synchronized void registerDialerController(final DialerController dialer) {
        controller = dialer;
    }

    public static synchronized String invoke(final String request) {
        final JsonObject answer = new JsonObject();
        try {
            final JsonObject call = JsonParser.parseString(request).getAsJsonObject();
            if (call.get("apiVersion").getAsInt() != 3)
                throw new IllegalArgumentException("Unsupported apiVersion");
            final String method = call.get("method").getAsString();
            if (method.equals("runXray")) {
                running = check(JsonParser.parseString(
                        call.getAsJsonObject("payload").get("xrayJson").getAsString()).getAsJsonObject());
                final JsonObject outbound = running.getAsJsonArray("outbounds").get(0).getAsJsonObject();
                for (final JsonElement inbound : running.getAsJsonArray("inbounds")) {
                    final String protocol = inbound.getAsJsonObject().get("protocol").getAsString();
                    if (protocol.equals("socks"))
                        inbounds.add(new SocksInbound(inbound.getAsJsonObject(), outbound));
                    if (protocol.equals("tun")) {
                        tun = new SocksInbound(JsonParser.parseString(
                                "{listen: '127.0.0.1', port: 0, settings: {accounts: []}}").getAsJsonObject(), outbound);
                        inbounds.add(tun);
                    }
                }
            } else if (method.equals("stopXray")) {
                running = null;
                tun = null;
                for (final SocksInbound inbound : inbounds) inbound.close();
                inbounds.clear();
            } else {
                throw new IllegalArgumentException("Unknown method " + method);
            }
            answer.addProperty("success", true);
        } catch (final RuntimeException | IOException e) {
            answer.addProperty("success", false);
            answer.addProperty("error", String.valueOf(e.getMessage()));
        }
        return answer.toString();
    }

    /** Where the running core's tun inbound takes connections, null without one. */
    @Nullable
    public static synchronized InetSocketAddress tun() {
        return tun == null ? null : tun.address();
    }

    private static JsonObject check(final JsonObject config) {
        if (controller == null)
            throw new IllegalStateException("No dialer controller registered");
        for (final String list : new String[] {"inbounds", "outbounds"}) {
            if (config.getAsJsonArray(list).isEmpty())
                throw new IllegalArgumentException("No " + list);
            for (final JsonElement element : config.getAsJsonArray(list)) {
                final JsonObject bound = element.getAsJsonObject();
                final String protocol = bound.get("protocol").getAsString();
                if (protocol.equals("tun")) {
                    if (Integer.parseInt(config.getAsJsonObject("env").get("xray.tun.fd").getAsString()) < 0)
                        throw new IllegalArgumentException("Bad tun descriptor");
                } else if (list.equals("inbounds")) {
                    final int port = bound.get("port").getAsInt();
                    if (port < 1 || port > 65535)
                        throw new IllegalArgumentException("Bad inbound port");
                }
            }
        }
        return config;
    }
}
