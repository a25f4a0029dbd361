// Stand-in for the OpenVPN library's profile store: profiles are files, the list is in preferences.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import de.blinkt.openvpn.VpnProfile;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ProfileManager {

    private static ProfileManager instance;
    private static VpnProfile connectedProfile;
    private final Map<String, VpnProfile> profiles = new HashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            for (String uuid : prefs(context).getStringSet("vpnlist", new HashSet<>())) {
                try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(uuid + ".vp"))) {
                    instance.profiles.put(uuid, (VpnProfile) in.readObject());
                } catch (IOException | ClassNotFoundException e) {
                    VpnStatus.logException(e);
                }
            }
        }
        return instance;
    }

    public static VpnProfile get(Context context, String uuid) {
        return getInstance(context).profiles.get(uuid);
    }

    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (name.equals(profile.mName)) {
                return profile;
            }
        }
        return null;
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUID().toString(), profile);
    }

    public void removeProfile(Context context, VpnProfile profile) {
        // Unlike the library, a removed profile stays in connectedProfile if it was the connected
        // one.
        profiles.remove(profile.getUUID().toString());
        context.deleteFile(profile.getUUID() + ".vp");
        saveProfileList(context);
    }

    public void saveProfile(Context context, VpnProfile profile) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(profile.getUUID() + ".vp", Context.MODE_PRIVATE))) {
            out.writeObject(profile);
        }
    }

    public void saveProfileList(Context context) {
        prefs(context).edit().putStringSet("vpnlist", new HashSet<>(profiles.keySet())).apply();
    }

    public static void setConnectedVpnProfile(VpnProfile profile) {
        connectedProfile = profile;
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        // Only the field is cleared; the library also clears the last-connected profile saved in
        // the default preferences.
        connectedProfile = null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("VPNList", Context.MODE_PRIVATE);
    }
}
