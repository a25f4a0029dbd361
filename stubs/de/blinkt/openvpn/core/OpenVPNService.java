// Stand-in for the OpenVPN library's service. The OpenVPN engine and its tunnel are not rebuilt:
// started for a known profile it reports LEVEL_START, then LEVEL_CONNECTED; stopVPN reports
// LEVEL_NOTCONNECTED and stops it.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;

import de.blinkt.openvpn.LaunchVPN;

public class OpenVPNService extends VpnService {

    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? binder : super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ProfileManager.get(this, intent.getStringExtra(LaunchVPN.EXTRA_KEY)) != null) {
            VpnStatus.updateStateString("START", "", 0, ConnectionStatus.LEVEL_START);
            VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        }
        return START_NOT_STICKY;
    }
}
