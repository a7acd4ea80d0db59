/*
 * Carries a server's configuration, version, build number and two kit dates as a mutable value
 * object. Values come in through the constructors or the setters, and none are checked. Any field
 * may be null. equals and hashCode cover all five fields, so instances compare by content.
 */
package com.dorviza.server.serveradminreact.server;

import java.util.Date;

public class ServerInfo {

    /**
     * Compared in equals with != (reference identity), unlike the other four fields, which use
     * equals; in hashCode a null configuration contributes 0.
     */
    private ServerTasks.Configuration iConfiguration;
    private String iVersion;
    private String iBuildNumber;
    /**
     * The Date objects given to the setters are held as they are, not copied, so changing one
     * afterwards also changes this object's equals and hashCode results.
     */
    private Date iKitDate;
    private Date iKitInstalledDate;

    /**
     * Leaves every field null until the setters fill them.
     */
    public ServerInfo() {

    }

    /**
     * Leaves both kit dates null; setKitDate and setKitInstalledDate supply them later.
     */
    public ServerInfo(ServerTasks.Configuration iConfiguration, String iVersion, String iBuildNumber) {
        this.iConfiguration = iConfiguration;
        this.iVersion = iVersion;
        this.iBuildNumber = iBuildNumber;
    }

    public ServerTasks.Configuration getConfiguration() {
        return iConfiguration;
    }

    public void setConfiguration(ServerTasks.Configuration iConfiguration) {
        this.iConfiguration = iConfiguration;
    }

    public String getVersion() {
        return iVersion;
    }

    public void setVersion(String iVersion) {
        this.iVersion = iVersion;
    }

    public String getBuildNumber() {
        return iBuildNumber;
    }

    public void setBuildNumber(String iBuildNumber) {
        this.iBuildNumber = iBuildNumber;
    }

    public Date getKitDate() {
        return iKitDate;
    }

    public void setKitDate(Date iKitDate) {
        this.iKitDate = iKitDate;
    }

    public Date getKitInstalledDate() {
        return iKitInstalledDate;
    }

    public void setKitInstalledDate(Date iKitInstalledDate) {
        this.iKitInstalledDate = iKitInstalledDate;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ServerInfo [");
        builder.append("iConfiguration=").append(iConfiguration).append(", ");
        builder.append("iVersion=").append(iVersion).append(", ");
        builder.append("iBuildNumber=").append(iBuildNumber).append(", ");
        builder.append("iKitDate=").append(iKitDate).append(", ");
        builder.append("iKitInstalledDate=").append(iKitInstalledDate);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Mixes the same five fields that equals checks with the 31-multiplier scheme, a null field
     * counting as 0, so equal instances always give equal hashes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((iBuildNumber == null) ? 0 : iBuildNumber.hashCode());
        result = prime * result + ((iConfiguration == null) ? 0 : iConfiguration.hashCode());
        result = prime * result + ((iVersion == null) ? 0 : iVersion.hashCode());
        result = prime * result + ((iKitDate == null) ? 0 : iKitDate.hashCode());
        result = prime * result + ((iKitInstalledDate == null) ? 0 : iKitInstalledDate.hashCode());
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
        // Requires the exact same class, so an instance of a subclass never equals a plain
        // ServerInfo.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ServerInfo other = (ServerInfo) obj;
        if (iBuildNumber == null) {
            if (other.iBuildNumber != null) {
                return false;
            }
        } else if (!iBuildNumber.equals(other.iBuildNumber)) {
            return false;
        }
        if (iConfiguration != other.iConfiguration) {
            return false;
        }
        if (iVersion == null) {
            if (other.iVersion != null) {
                return false;
            }
        } else if (!iVersion.equals(other.iVersion)) {
            return false;
        }
        if (iKitDate == null) {
            if (other.iKitDate != null) {
                return false;
            }
        } else if (!iKitDate.equals(other.iKitDate)) {
            return false;
        }
        if (iKitInstalledDate == null) {
            if (other.iKitInstalledDate != null) {
                return false;
            }
        } else if (!iKitInstalledDate.equals(other.iKitInstalledDate)) {
            return false;
        }
        return true;
    }

}
