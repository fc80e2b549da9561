/*
 * Stand-in for the AmneziaWG tunnel library's native engine (the library is on no registry; a
 * whole tunnel engine is not rebuilt). It keeps one tunnel: bringing it up starts this library's
 * VpnService, builds the VPN interface from the config (addresses, DNS, the peers' allowed
 * addresses as routes, MTU) and hands the builder to the app's routing callback before
 * establishing it. It carries no traffic: in place of the protocol's handshake it sends each peer
 * a stand-in datagram (type 1 and the peer's public key) and counts a handshake when the peer
 * echoes it back (type 2); the counters are those datagrams' bytes. The service's death brings
 * the tunnel down, and a start by the system (always-on VPN) calls the always-on callback.
 */
package org.amnezia.awg.backend;

import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import androidx.annotation.Nullable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.amnezia.awg.config.Config;
import org.amnezia.awg.config.InetEndpoint;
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
    private final List<PeerLink> links = new ArrayList<>();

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
            for (final Peer peer : config.getPeers())
                links.add(new PeerLink(peer));
            if (changed)
                tunnel.onStateChange(Tunnel.State.UP);
        } else if (current == tunnel) {
            down(true);
        }
        return current == tunnel ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    @Override
    public synchronized Statistics getStatistics(final Tunnel tunnel) {
        final Statistics statistics = new Statistics();
        if (current == tunnel)
            for (final PeerLink link : links)
                statistics.add(link.peer.getPublicKey(), new Statistics.PeerStats(link.rx, link.tx, link.handshake));
        return statistics;
    }

    private void down(final boolean notify) {
        for (final PeerLink link : links)
            link.close();
        links.clear();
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

    /** One peer's stand-in handshakes, repeated every two minutes, retried every five seconds. */
    private static final class PeerLink implements Runnable {
        final Peer peer;
        final DatagramSocket socket;
        final Thread thread;
        volatile long rx;
        volatile long tx;
        volatile long handshake;

        PeerLink(final Peer peer) throws IOException {
            this.peer = peer;
            this.socket = new DatagramSocket();
            this.thread = new Thread(this, "awg-peer");
            thread.setDaemon(true);
            thread.start();
        }

        void close() {
            socket.close();
            thread.interrupt();
        }

        @Override
        public void run() {
            final byte[] key = peer.getPublicKey().getBytes();
            final byte[] initiation = new byte[33];
            initiation[0] = 1;
            System.arraycopy(key, 0, initiation, 1, 32);
            while (!socket.isClosed()) {
                boolean answered = false;
                try {
                    final InetEndpoint endpoint = peer.getEndpoint().orElseThrow();
                    socket.setSoTimeout(5000);
                    socket.send(new DatagramPacket(initiation, initiation.length,
                            new InetSocketAddress(InetAddress.getByName(endpoint.getHost()), endpoint.getPort())));
                    tx += initiation.length;
                    final DatagramPacket reply = new DatagramPacket(new byte[64], 64);
                    socket.receive(reply);
                    rx += reply.getLength();
                    answered = reply.getLength() == 33 && reply.getData()[0] == 2
                            && Arrays.equals(reply.getData(), 1, 33, key, 0, 32);
                    if (answered)
                        handshake = System.currentTimeMillis();
                } catch (final Exception e) {
                    // No endpoint, no answer or a closed socket: try again later.
                }
                try {
                    Thread.sleep(answered ? 120_000 : 5_000);
                } catch (final InterruptedException e) {
                    return;
                }
            }
        }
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
