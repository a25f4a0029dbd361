/*
 * Wraps the private preferences file named by PREFS_NAME: each getter reads one key with a fixed
 * default, and each setter only stages its change on one shared editor until save() writes it.
 * Until save() runs, getters still return the earlier stored values, so the order is set, then
 * save, then read.
 */
package app.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings. The remaining days, server list, user name and password are written
 * by the sign-in of the larger app; this code reads them.
 */
public class UserDefaults {

    public static final String PREFS_NAME = "user_defaults";

    private final SharedPreferences preferences;
    /**
     * Created once per instance, so changes from several setters collect here and all go out
     * together on one save().
     */
    private final SharedPreferences.Editor editor;

    public UserDefaults(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public int getRemainingDays() {
        return preferences.getInt("remainingDays", 0);
    }

    public String getServerList() {
        return preferences.getString("serverList", "[]");
    }

    public String getUserName() {
        return preferences.getString("userName", "");
    }

    public String getPassword() {
        return preferences.getString("password", "");
    }

    public int getSelectedServerPosition() {
        return preferences.getInt("selectedServerPosition", 0);
    }

    public void setSelectedServerPosition(int position) {
        editor.putInt("selectedServerPosition", position);
    }

    public void setOpenvpnServer(String server) {
        editor.putString("openvpnServer", server);
    }

    public String getAnyConnectServer() {
        return preferences.getString("anyConnectServer", "");
    }

    public void setAnyConnectServer(String server) {
        editor.putString("anyConnectServer", server);
    }

    public void save() {
        // apply() updates the in-memory values at once and writes the file in the background, so
        // no write error reaches the caller.
        editor.apply();
    }
}
