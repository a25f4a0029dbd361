// Stand-in for the OpenConnect library's profile: its host name and a UUID fixed when it is made.
package app.openconnect;

import java.util.UUID;

public class VpnProfile {

    public final String hostname;
    private final UUID uuid = UUID.randomUUID();

    public VpnProfile(String hostname) {
        this.hostname = hostname;
    }

    public UUID getUUID() {
        return uuid;
    }
}
