// Stand-in for the OpenVPN library's config parser: reads options and makes a profile from the remote.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public class ConfigParser {

    private final Map<String, String[]> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException {
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            String[] args = line.split("\\s+");
            // Keeps only an option's first line, split on whitespace; the library keeps every
            // occurrence, such as several remotes, and honours quotes.
            options.putIfAbsent(args[0], args);
        }
    }

    public VpnProfile convertProfile() throws IOException {
        String[] remote = options.get("remote");
        if (remote == null || remote.length < 2) {
            throw new IOException("The config names no remote");
        }
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remote[1];
        profile.mServerPort = remote.length > 2 ? remote[2] : "1194";
        return profile;
    }
}
