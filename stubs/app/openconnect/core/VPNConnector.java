// Stand-in for the OpenConnect library's client of the VPN service: binds it and passes on its updates.
package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.selvanor.service.OpenVpnService;

public abstract class VPNConnector {

    public OpenVpnService service;
    private final Context context;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof OpenVpnService.LocalBinder) {
                service = ((OpenVpnService.LocalBinder) binder).getService();
                service.addConnector(VPNConnector.this);
                onUpdate(service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public VPNConnector(Context context, boolean isActivity) {
        this.context = context;
        context.bindService(new Intent(context, OpenVpnService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    public void unbind() {
        if (service != null) {
            service.removeConnector(this);
        }
        context.unbindService(connection);
    }

    public void stopActiveDialog() {
        // Nothing in this program has the connector show a dialog, so there is none to dismiss.
    }
}
