/*
 * A start command for a known profile reads "host:port" from UserDefaults, opens a TCP connection
 * on a new thread and steps connectionState through its codes, calling onUpdate on every
 * registered connector after each step. Connectors join through addConnector, normally after
 * binding for the LocalBinder, and stopVPN closes the socket and reports 6.
 */
package com.selvanor.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;
import app.utils.UserDefaults;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's OpenConnect VPN service. It reaches the gateway saved in UserDefaults over TCP and
 * reports its state to the bound connectors. The tunnel itself (the TUN device and the VPN
 * protocol spoken with the gateway) is a device and a server that are not rebuilt here.
 */
public class OpenVpnService extends VpnService {

    private final List<VPNConnector> connectors = new CopyOnWriteArrayList<>();
    // 0 before any start, 1 connecting, 4 the gateway answered, 5 connected, 6 disconnected.
    private volatile int connectionState;
    private Socket socket;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only a bind with action SERVICE_INTERFACE, which Android's VPN system sends, gets the
        // VpnService binder; any other bind gets the in-process LocalBinder.
        return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID")) == null) {
            return START_NOT_STICKY;
        }
        // Example: "host:8443" gives port 8443, while text without a colon gets port 443.
        String[] address = new UserDefaults(this).getAnyConnectServer().split(":");
        String host = address[0];
        int port = address.length > 1 ? Integer.parseInt(address[1]) : 443;
        final Socket socket = new Socket();
        // Kept in the field so that stopVPN can close it from another thread, which also aborts a
        // pending connect with an IOException and ends in state 6.
        this.socket = socket;
        // Set and announced on the calling thread before the worker starts, so connectors always
        // see 1 before any result.
        setConnectionState(1);
        new Thread(() -> {
            try {
                protect(socket);
                // Waits at most 10000 ms; a timeout, a refusal or a host that cannot be resolved
                // all land in the catch and report 6.
                socket.connect(new InetSocketAddress(host, port), 10000);
                setConnectionState(4);
                // Each connector is called at 4 and then at 5, on this worker thread and not the
                // main thread.
                setConnectionState(5);
            } catch (IOException e) {
                setConnectionState(6);
            }
        }).start();
        return START_NOT_STICKY;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void stopVPN() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        // Reports 6 even if no start ever happened; if a connect was still pending, its thread
        // reports 6 a second time.
        setConnectionState(6);
    }

    public void addConnector(VPNConnector connector) {
        connectors.add(connector);
    }

    public void removeConnector(VPNConnector connector) {
        connectors.remove(connector);
    }

    /**
     * The copy-on-write list lets connectors be added or removed during a round without disturbing
     * the loop.
     */
    private void setConnectionState(int state) {
        connectionState = state;
        for (VPNConnector connector : connectors) {
            connector.onUpdate(this);
        }
    }
}
