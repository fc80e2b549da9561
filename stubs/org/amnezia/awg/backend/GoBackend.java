/*
 * Stand-in for the AmneziaWG tunnel library's native engine (the library is on no registry; a
 * whole tunnel engine is not rebuilt). It keeps one tunnel: bringing it up starts this library's
 * VpnService, builds the VPN interface from the config (addresses, DNS, the peers' allowed
 * addresses as routes, MTU) and hands the builder to the app's routing callback before
 * establishing it. It carries no traffic and sends nothing to the peers: the handshake counts as
 * made when the interface is established, and the byte counters stay at zero. The service's
 * death brings the tunnel down, and a start by the system (always-on VPN) calls the always-on
 * callback.
 */
package org.amnezia.awg.backend;

import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import androidx.annotation.Nullable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.amnezia.awg.config.Config;
import org.amnezia.awg.config.InetNetwork;
import org.amnezia.awg.config.Peer;

public final class GoBackend implements Backend {
    public interface AlwaysOnCallback {
        void alwaysOnTriggered();
    }

    public interface VpnRouting {
        void apply(android.net.VpnService.Builder builder);
    }

    private static CompletableFuture<VpnService> vpnService = new CompletableFuture<>();
    @Nullable private static AlwaysOnCallback alwaysOnCallback;
    @Nullable private static GoBackend owner;

    private final Context context;
    @Nullable private VpnRouting routing;
    @Nullable private Tunnel current;
    @Nullable private ParcelFileDescriptor tun;
    private long handshake;

    public GoBackend(final Context context) {
        this.context = context;
    }

    public static synchronized void setAlwaysOnCallback(final AlwaysOnCallback callback) {
        alwaysOnCallback = callback;
    }

    @Nullable
    public static synchronized VpnService getRunningVpnService() {
        return vpnService.getNow(null);
    }

    public void setVpnRouting(final VpnRouting routing) {
        this.routing = routing;
    }

    @Override
    public synchronized Tunnel.State setState(final Tunnel tunnel, final Tunnel.State state,
                                              @Nullable final Config config) throws Exception {
        if (state == Tunnel.State.UP) {
            if (config == null)
                throw new IllegalArgumentException("A tunnel comes up only with a config");
            if (current != null && current != tunnel)
                down(true);
            final CompletableFuture<VpnService> pending;
            synchronized (GoBackend.class) {
                pending = vpnService;
            }
            if (!pending.isDone())
                context.startService(new Intent(context, VpnService.class));
            final VpnService service = pending.get(5, TimeUnit.SECONDS);
            final android.net.VpnService.Builder builder = service.new Builder();
            builder.setSession(tunnel.getName());
            for (final InetNetwork address : config.getInterface().getAddresses())
                builder.addAddress(address.getAddress(), address.getMask());
            for (final InetAddress dns : config.getInterface().getDnsServers())
                builder.addDnsServer(dns);
            for (final Peer peer : config.getPeers())
                for (final InetNetwork route : peer.getAllowedIps())
                    builder.addRoute(route.getAddress(), route.getMask());
            builder.setMtu(config.getInterface().getMtu().orElse(1280));
            if (routing != null)
                routing.apply(builder);
            final ParcelFileDescriptor established = builder.establish();
            if (established == null)
                throw new IllegalStateException("The VPN is not prepared for this app");
            final boolean changed = current != tunnel;
            down(false);
            tun = established;
            current = tunnel;
            synchronized (GoBackend.class) {
                owner = this;
            }
            handshake = System.currentTimeMillis();
            if (changed)
                tunnel.onStateChange(Tunnel.State.UP);
        } else if (current == tunnel) {
            down(true);
        }
        return current == tunnel ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    @Override
    public synchronized Statistics getStatistics(final Tunnel tunnel) {
        return new Statistics(0, 0, current == tunnel ? handshake : 0);
    }

    private void down(final boolean notify) {
        if (tun != null) {
            try {
                tun.close();
            } catch (final IOException ignored) {
                // Already closed.
            }
            tun = null;
        }
        final Tunnel previous = current;
        current = null;
        if (notify && previous != null)
            previous.onStateChange(Tunnel.State.DOWN);
    }

    public static class VpnService extends android.net.VpnService {
        @Override
        public void onCreate() {
            super.onCreate();
            synchronized (GoBackend.class) {
                vpnService.complete(this);
            }
        }

        @Override
        public int onStartCommand(@Nullable final Intent intent, final int flags, final int startId) {
            final AlwaysOnCallback callback;
            synchronized (GoBackend.class) {
                callback = alwaysOnCallback;
            }
            // The system starts the service itself, with its action or after a restart, for
            // always-on VPN; the backend starts it with a plain intent.
            if (callback != null && (intent == null || SERVICE_INTERFACE.equals(intent.getAction())))
                callback.alwaysOnTriggered();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public void onDestroy() {
            final GoBackend backend;
            synchronized (GoBackend.class) {
                backend = owner;
                owner = null;
                vpnService = new CompletableFuture<>();
            }
            if (backend != null)
                synchronized (backend) {
                    backend.down(true);
                }
            super.onDestroy();
        }
    }
}
