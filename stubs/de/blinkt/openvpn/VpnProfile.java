// Stand-in for the OpenVPN library's profile: name, credentials and the remote from the config.
package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.UUID;

public class VpnProfile implements Serializable {

    public String mName;
    public String mUsername;
    public String mPassword;
    public String mServerName;
    public String mServerPort;
    private final UUID mUuid = UUID.randomUUID();

    public UUID getUUID() {
        return mUuid;
    }
}
