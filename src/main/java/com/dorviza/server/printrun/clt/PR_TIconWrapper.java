/*
 * Carries one print run's icon to and from the handler's getPrintRunIcon and setPrintRunIcon
 * calls: the run's ID, a type string and the raw icon bytes, exposed through plain get and set
 * pairs without checks.
 */
package com.dorviza.server.printrun.clt;

public class PR_TIconWrapper {
    private String iPrintRunID;
    private String iIconType;
    private byte[] iIconData;

    public PR_TIconWrapper() {
    }

    public PR_TIconWrapper(String pPrintRunID) {
        iPrintRunID = pPrintRunID;
        iIconType = null;
        iIconData = null;
    }

    public String getPrintRunID() {
        return iPrintRunID;
    }

    public void setPrintRunID(String pPrintRunID) {
        iPrintRunID = pPrintRunID;
    }

    public String getIconType() {
        return iIconType;
    }

    public void setIconType(String pIconType) {
        iIconType = pIconType;
    }

    public byte[] getIconData() {
        return iIconData;
    }

    /**
     * Keeps the caller's array reference as given, so later changes to that array show through
     * getIconData.
     */
    public void setIconData(byte[] pIconData) {
        iIconData = pIconData;
    }
}
