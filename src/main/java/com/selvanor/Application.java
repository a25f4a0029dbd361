/*
 * Holds only two static flags, shared by every class in the process.
 */
package com.selvanor;

public class Application extends android.app.Application {

    // Which tunnel the selected server uses, and whether it is connected; set by the server list.
    public static boolean isOpenConnect;
    public static boolean isConnected;
}
