/*
 * Shared string keys for the view-server manager protocol: a method key, five positional parameter
 * keys, request codes for registering, unregistering and listing implementors, and the names of
 * load and lifecycle entries.
 */
package com.dorviza.server.viewer.vsm;

public interface Constants {
    public static final String sElemType = "vsm";
    public static final String sMeth = "M";

    public static final String sP1 = "P1";
    public static final String sP2 = "P2";
    public static final String sP3 = "P3";
    public static final String sP4 = "P4";
    public static final String sP5 = "P5";

    public static final String sServerName = "ViewServerManager";
    public static final String sRegisterViewServerImplementor = "rvsi";
    public static final String sUnregisterViewServerImplementor = "uvsi";
    public static final String sGetViewServerImplementors = "gvsi";
    public static final String sSystemLoad = "SystemLoad";
    public static final String sType = "Type";
    public static final String sHost = "Host";
    public static final String sLoad = "Load";
    /**
     * 60 * 1000 milliseconds is one minute, and the L suffix makes the product a long.
     */
    public static final long sLoadDelta = 60 * 1000L;
    public static final String sSystemStartup = "SystemStartup";
    public static final String sSystemStopped = "SystemStopped";

}
