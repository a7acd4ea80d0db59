/*
 * Holds what a server may do with tasks. This covers whether it can run them, a global run limit,
 * and per-queue run limits. For view servers and nesting servers it records whether each is
 * enabled, its maximum count and whether it is licensed. Values are set and read one by one
 * through plain setters and getters, with no checks. equals and hashCode cover all nine fields.
 */
package com.dorviza.server.serveradminreact.server;

import java.util.Hashtable;

public class TaskCapabilities {

    /**
     * There is no constructor, so the booleans start false and the counts 0 until set.
     */
    private boolean iCanRunTasks;
    private int iGlobalVisionRunLimit;
    /**
     * Starts as an empty table, so a fresh instance has no queue limits. Each string key maps to
     * another string-keyed table whose Object values are not interpreted here.
     */
    private Hashtable<String, Hashtable<String, Object>> iQueueRunLimits = new Hashtable<String, Hashtable<String, Object>>();
    private boolean iViewServerEnabled;
    private int iMaxViewServers;
    private boolean iViewServerLicense;
    private boolean iNestingServerEnabled;
    private int iMaxNestingServers;
    private boolean iNestingServerLicense;

    public void setCanRunTasks(boolean iCanRunTasks) {
        this.iCanRunTasks = iCanRunTasks;
    }

    public void setGlobalVisionRunLimit(int iGlobalVisionRunLimit) {
        this.iGlobalVisionRunLimit = iGlobalVisionRunLimit;
    }

    /**
     * Replaces the whole table rather than merging into it. The same table object is held, so
     * later changes to it show through this instance. hashCode and equals dereference it, so it
     * must not be null.
     */
    public void setQueueRunLimits(Hashtable<String, Hashtable<String, Object>> iQueueRunLimits) {
        this.iQueueRunLimits = iQueueRunLimits;
    }

    public void setViewServerEnabled(boolean iViewServerEnabled) {
        this.iViewServerEnabled = iViewServerEnabled;
    }

    public void setMaxViewServers(int iMaxViewServers) {
        this.iMaxViewServers = iMaxViewServers;
    }

    public void setViewServerLicense(boolean iViewServerLicense) {
        this.iViewServerLicense = iViewServerLicense;
    }

    public void setNestingServerEnabled(boolean iNestingServerEnabled) {
        this.iNestingServerEnabled = iNestingServerEnabled;
    }

    public void setMaxNestingServers(int iMaxNestingServers) {
        this.iMaxNestingServers = iMaxNestingServers;
    }

    public void setNestingServerLicense(boolean iNestingServerLicense) {
        this.iNestingServerLicense = iNestingServerLicense;
    }

    public boolean isCanRunTasks() {
        return iCanRunTasks;
    }

    public int getGlobalVisionRunLimit() {
        return iGlobalVisionRunLimit;
    }

    public Hashtable<String, Hashtable<String, Object>> getQueueRunLimits() {
        return iQueueRunLimits;
    }

    public boolean isViewServerEnabled() {
        return iViewServerEnabled;
    }

    public int getMaxViewServers() {
        return iMaxViewServers;
    }

    public boolean hasViewServerLicense() {
        return iViewServerLicense;
    }

    public boolean isNestingServerEnabled() {
        return iNestingServerEnabled;
    }

    public int getMaxNestingServers() {
        return iMaxNestingServers;
    }

    public boolean hasNestingServerLicense() {
        return iNestingServerLicense;
    }

    /**
     * Lists every field except the queue run limits table.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TaskCapabilities [");
        builder.append("CanRunTasks=").append(iCanRunTasks);
        builder.append(", GlobalVisionRunLimit=").append(iGlobalVisionRunLimit);
        builder.append(", ViewServerEnabled=").append(iViewServerEnabled);
        builder.append(", MaxViewServers=").append(iMaxViewServers);
        builder.append(", ViewServerLicense=").append(iViewServerLicense);
        builder.append(", NestingServerEnabled=").append(iNestingServerEnabled);
        builder.append(", MaxNestingServers=").append(iMaxNestingServers);
        builder.append(", NestingServerLicense= ").append(iNestingServerLicense);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Uses 1231 for true and 1237 for false, as Boolean.hashCode does, plus the table's
     * content-based hash, so equal instances hash equally.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (iCanRunTasks ? 1231 : 1237);
        result = prime * result + iGlobalVisionRunLimit;
        result = prime * result + iQueueRunLimits.hashCode();
        result = prime * result + iMaxViewServers;
        result = prime * result + (iViewServerEnabled ? 1231 : 1237);
        result = prime * result + (iViewServerLicense ? 1231 : 1237);
        result = prime * result + iMaxNestingServers;
        result = prime * result + (iNestingServerEnabled ? 1231 : 1237);
        result = prime * result + (iNestingServerLicense ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so a subclass instance never equals a TaskCapabilities.
        if (getClass() != obj.getClass()) {
            return false;
        }
        TaskCapabilities other = (TaskCapabilities) obj;
        if (iCanRunTasks != other.iCanRunTasks) {
            return false;
        }
        if (iGlobalVisionRunLimit != other.iGlobalVisionRunLimit) {
            return false;
        }
        // Hashtable.equals compares entries by content, nested tables included, so two separately
        // built but identical limit tables match.
        if (!iQueueRunLimits.equals(other.iQueueRunLimits)) {
            return false;
        }
        if (iMaxViewServers != other.iMaxViewServers) {
            return false;
        }
        if (iViewServerEnabled != other.iViewServerEnabled) {
            return false;
        }
        if (iViewServerLicense != other.iViewServerLicense) {
            return false;
        }
        if (iMaxNestingServers != other.iMaxNestingServers) {
            return false;
        }
        if (iNestingServerEnabled != other.iNestingServerEnabled) {
            return false;
        }
        if (iNestingServerLicense != other.iNestingServerLicense) {
            return false;
        }
        return true;
    }

}
