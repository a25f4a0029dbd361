/*
 * Plain record for one server-list entry; every field is public and stays null, 0 or false unless
 * set.
 */
package com.selvanor.model;

public class Server {

    public String ip;
    public String bundleName;
    public String ipName;
    public String note;
    public String typeTxt;
    public String priority;
    public String config;
    public int type;
    public boolean isConnected;

    public Server() {
    }

    public Server(String ipName, String ip) {
        this.ipName = ipName;
        this.ip = ip;
    }
}
