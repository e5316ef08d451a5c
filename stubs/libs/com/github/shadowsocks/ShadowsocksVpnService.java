/*
 * Stand-in for the OS VPN service + native SSR proxy (a device-level part). It implements the bound
 * service interface the app binds through ServiceBoundContext, reports tunnel states through the
 * registered callbacks, and while connected relays SOCKS5 (no auth, CONNECT, IPv4/domain) on
 * 127.0.0.1:<profile localPort, 1080> straight to the requested host:port.
 */
package com.github.shadowsocks;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.github.shadowsocks.aidl.IShadowsocksService;
import com.github.shadowsocks.aidl.IShadowsocksServiceCallback;
import com.github.shadowsocks.database.DatabaseManager;
import com.github.shadowsocks.database.Profile;
import com.github.shadowsocks.utils.VpnPreference;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ShadowsocksVpnService extends Service {

    public static final String ACTION_START = "com.github.shadowsocks.START";
    public static final String ACTION_STOP = "com.github.shadowsocks.STOP";

    // States as the app reads them (VpnConnectedManager, ConnectHelper).
    static final int CONNECTING = 1;
    static final int CONNECTED = 2;
    static final int STOPPING = 3;
    static final int STOPPED = 4;

    private final RemoteCallbackList<IShadowsocksServiceCallback> callbacks = new RemoteCallbackList<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private volatile int state = STOPPED;
    private int serverId = -1;
    private ServerSocket proxy;

    private final IShadowsocksService.Stub binder = new IShadowsocksService.Stub() {
        @Override
        public int getState() {
            return state;
        }

        @Override
        public void registerCallback(IShadowsocksServiceCallback cb) {
            callbacks.register(cb);
        }

        @Override
        public void unregisterCallback(IShadowsocksServiceCallback cb) {
            callbacks.unregister(cb);
        }

        @Override
        public void use(int serverId) {
            ShadowsocksVpnService.this.use(serverId);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** START connects the server id the app saved for connecting (VpnPreference); STOP stops. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_START.equals(intent.getAction())) {
            use(VpnPreference.INSTANCE.getConnectedServerId());
        } else if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            use(-1);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        closeProxy();
        state = STOPPED;
        callbacks.kill();
        super.onDestroy();
    }

    /** The app passes the node's server id (VpnPreference.getConnectedServerId); -1 stops. */
    private synchronized void use(int id) {
        if (id < 0) {
            if (state != STOPPED) {
                report(STOPPING, null);
                closeProxy();
                report(STOPPED, null);
            }
            return;
        }
        if (state == CONNECTED && id == serverId) {
            return;
        }
        Profile profile = DatabaseManager.INSTANCE.getProfileManager().getProfileByServerId(id);
        closeProxy();
        if (profile == null) {
            report(STOPPED, null, "No node with server id " + id);
            return;
        }
        serverId = id;
        report(CONNECTING, profile.name);
        try {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", profile.localPort));
            proxy = server;
            Thread accept = new Thread(() -> acceptLoop(server), "socks-accept");
            accept.setDaemon(true);
            accept.start();
            report(CONNECTED, profile.name);
        } catch (IOException e) {
            report(STOPPED, null, e.getMessage());
        }
    }

    private void report(int newState, String profileName) {
        report(newState, profileName, null);
    }

    private void report(int newState, String profileName, String msg) {
        state = newState;
        int n = callbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                callbacks.getBroadcastItem(i).stateChanged(newState, profileName, msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        callbacks.finishBroadcast();
    }

    private void closeProxy() {
        if (proxy != null) {
            closeQuietly(proxy);
            proxy = null;
        }
        for (Socket s : sockets) {
            closeQuietly(s);
        }
        sockets.clear();
    }

    private void acceptLoop(ServerSocket server) {
        try {
            while (!server.isClosed()) {
                Socket client = server.accept();
                sockets.add(client);
                Thread t = new Thread(() -> serve(client), "socks-client");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException ignored) {
            // closed by closeProxy
        }
    }

    /** One SOCKS5 session: greeting, CONNECT request, then bytes both ways until either side ends. */
    private void serve(Socket client) {
        Socket remote = null;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (in.readUnsignedByte() != 5) {
                return;
            }
            in.readFully(new byte[in.readUnsignedByte()]);
            out.write(new byte[]{5, 0});
            byte[] req = new byte[4];
            in.readFully(req);
            String host;
            if (req[3] == 1) {
                byte[] addr = new byte[4];
                in.readFully(addr);
                host = InetAddress.getByAddress(addr).getHostAddress();
            } else if (req[3] == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, StandardCharsets.US_ASCII);
            } else {
                reply(out, 8);
                return;
            }
            int port = in.readUnsignedShort();
            if (req[1] != 1) {
                reply(out, 7);
                return;
            }
            remote = new Socket();
            sockets.add(remote);
            try {
                remote.connect(new InetSocketAddress(host, port), 10000);
            } catch (IOException e) {
                reply(out, 5);
                return;
            }
            reply(out, 0);
            Socket upstream = remote;
            Thread up = new Thread(() -> pipe(client, upstream), "socks-up");
            up.setDaemon(true);
            up.start();
            pipe(upstream, client);
        } catch (IOException ignored) {
            // session ended
        } finally {
            closeQuietly(client);
            sockets.remove(client);
            if (remote != null) {
                closeQuietly(remote);
                sockets.remove(remote);
            }
        }
    }

    private static void reply(OutputStream out, int rep) throws IOException {
        out.write(new byte[]{5, (byte) rep, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    /** Copies from one socket to the other; at the end the other socket's output is shut. */
    private static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
            // one side closed
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
