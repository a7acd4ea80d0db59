/*
 * Holds the connection settings for one database: DBMS, host, database, instance, port, user and
 * password. All are fixed by the constructor and exposed only through getters, with no setters.
 */
package com.dorviza.server.diagnostics.servertests;

public class DI_TDatabaseInfo {
    private String mDbms;
    private String mHost;
    private String mDatabase;
    private String mInstance;
    private int mPort;
    private String mUser;
    private String mPassword;

    /**
     * Values are stored as given, with no checks, so any of the strings may be null.
     */
    public DI_TDatabaseInfo(String mDbms, String mHost, String mDatabase, String mInstance, int mPort, String mUser, String mPassword) {
        this.mDbms = mDbms;
        this.mHost = mHost;
        this.mDatabase = mDatabase;
        this.mInstance = mInstance;
        this.mPort = mPort;
        this.mUser = mUser;
        this.mPassword = mPassword;
    }

    public String getDbms() {
        return mDbms;
    }

    public String getHost() {
        return mHost;
    }

    public String getDatabase() {
        return mDatabase;
    }

    public String getInstance() {
        return mInstance;
    }

    public int getPort() {
        return mPort;
    }

    public String getUser() {
        return mUser;
    }

    public String getPassword() {
        return mPassword;
    }
}
