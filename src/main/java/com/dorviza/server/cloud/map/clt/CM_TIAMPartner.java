/*
 * Holds one partner record read from a cloud repository entry and copies it into a local customer
 * wrapper. The parser fills the fields through the setters, some of which are package-private.
 * getAddress joins the address parts into one display line. ToCustomer first derives a local id by
 * stripping an MIS-prefixed path, then copies name, description, node id, address, five info
 * slots, three contacts and three e-mails, and stamps the caller's MIS user and the current time.
 */
package com.dorviza.server.cloud.map.clt;

import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;

import java.util.Date;

public final class CM_TIAMPartner extends CM_TRepoEntry {
    public static final String sTypeCustomers = "Customers";

    private String iType;
    private String iId;
    private String iDescription;
    private String iGroupFolder;
    private String iAddrStreet1;
    private String iAddrStreet2;
    private String iAddrZip;
    private String iAddrCity;
    private String iAddrCountry;
    /**
     * There are five fixed slots, and getInfo and setInfo index into them directly, so an index
     * outside 0..4 throws ArrayIndexOutOfBoundsException.
     */
    private String[] iInfos = new String[5];
    /**
     * Contacts and e-mails use the same three indices, and the parser writes a contact's name and
     * e-mail into the same slot.
     */
    private String[] iContacts = new String[3];
    private String[] iEMails = new String[3];

    /**
     * Being transient, this field is skipped by Java serialization. A null value means no score,
     * which getScore reports as 0.0.
     */
    private transient Double iScore;

    // Virtual properties
    public String getId() {
        return iId;
    }
    public double getScore() {
        return (iScore != null) ? iScore.doubleValue() : 0.0;
    }
    public boolean isCustomer() {
        // Calling equals on the constant means a null type returns false instead of throwing.
        return sTypeCustomers.equals(iType);
    }

    public String getDescription() {
        return iDescription;
    }
    public String getGroupFolder() {
        return iGroupFolder;
    }
    public String getAddrStreet1() {
        return iAddrStreet1;
    }
    public String getAddrStreet2() {
        return iAddrStreet2;
    }
    public String getAddrZip() {
        return iAddrZip;
    }
    public String getAddrCity() {
        return iAddrCity;
    }
    public String getAddrCountry() {
        return iAddrCountry;
    }
    /**
     * Null or empty parts are skipped, and an all-empty address gives "". For example, street1
     * "Main 1", zip "1000", city "Town" and country "BE" give "Main 1, 1000 Town, BE". Without the
     * zip the result is "Main 1, Town, BE".
     */
    public String getAddress() {
        StringBuilder sb = new StringBuilder();
        if (iAddrStreet1 != null && !iAddrStreet1.isEmpty()) sb.append(iAddrStreet1);
        if (iAddrStreet2 != null && !iAddrStreet2.isEmpty()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(iAddrStreet2);
        }
        if (iAddrZip != null && !iAddrZip.isEmpty()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(iAddrZip);
        }
        if (iAddrCity != null && !iAddrCity.isEmpty()) {
            // The city follows a zip with a space rather than a comma, so the two read as one
            // unit.
            if (iAddrZip != null && !iAddrZip.isEmpty()) {
                sb.append(" ");
            }
            else if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(iAddrCity);
        }
        if (iAddrCountry != null && !iAddrCountry.isEmpty()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(iAddrCountry);
        }
        return sb.toString();
    }

    public String getInfo(int pIndex) {
        return iInfos[pIndex];
    }
    public String getContact(int pIndex) {
        return iContacts[pIndex];
    }
    public String getEMail(int pIndex) {
        return iEMails[pIndex];
    }

    // Virtual property mutators
    public void setType(String pType) {
        iType = pType;
    }
    public void setId(String pId) {
        iId = pId;
    }
    void setScore(Double pScore) {
        iScore = pScore;
    }

    public void setDescription(String pDescription) {
        iDescription = pDescription;
    }
    void setGroupFolder(String pGroupFolder) {
        iGroupFolder = pGroupFolder;
    }
    public void setAddrStreet1(String pAddrStreet1) {
        iAddrStreet1 = pAddrStreet1;
    }
    public void setAddrStreet2(String pAddrStreet2) {
        iAddrStreet2 = pAddrStreet2;
    }
    public void setAddrZip(String pAddrZip) {
        iAddrZip = pAddrZip;
    }
    public void setAddrCity(String pAddrCity) {
        iAddrCity = pAddrCity;
    }
    public void setAddrCountry(String pAddrCountry) {
        iAddrCountry = pAddrCountry;
    }

    public void setInfo(int pIndex, String pValue) {
        iInfos[pIndex] = pValue;
    }
    public void setContact(int pIndex, String pValue) {
        iContacts[pIndex] = pValue;
    }
    public void setEMail(int pIndex, String pValue) {
        iEMails[pIndex] = pValue;
    }

    
    /**
     * A null or empty prefix throws IllegalArgumentException. With prefix "ABC", the id "ABC/C/42"
     * becomes "42", because the extra 3 skips "/C/". Ids without that prefix are kept whole. A
     * null id throws NullPointerException at startsWith.
     */
    public J_TCustomerWrapper ToCustomer(String pMISUser, String pMISPrefix) {
        if ((pMISPrefix == null) || pMISPrefix.isEmpty()) {
            throw new IllegalArgumentException(
                    "Importing/Downloading Partners from the Esko Cloud into a local customer cannot be done until the MIS prefix is set.");
        }
        J_TCustomerWrapper vResult = new J_TCustomerWrapper();
        String vPartnerId = getId();
        if (vPartnerId.startsWith(pMISPrefix + "/C/")) {
            vPartnerId = vPartnerId.substring(pMISPrefix.length() + 3);
        }
        vResult.setId(vPartnerId);

        ToCustomer(vResult, pMISUser);

        return vResult;
    }
    
    /**
     * Every listed field of pDest is overwritten, and CloudAt gets the time of this call. The loop
     * bounds 5 and 3 match the array sizes, so they must change together.
     */
    public void ToCustomer(J_TCustomerWrapper pDest, String pMISUser) {
        pDest.setName(getName());
        pDest.setDescription(getDescription());
        pDest.setCloudId(getNodeId());
        pDest.setCloudBy(pMISUser);
        pDest.setCloudAt(new Date());
        
        pDest.setStreet1(getAddrStreet1());
        pDest.setStreet2(getAddrStreet2());
        pDest.setZip(getAddrZip());
        pDest.setCity(getAddrCity());
        pDest.setCountry(getAddrCountry());

        for (int i = 0; i < 5; i++) {
            pDest.setInfo(i, getInfo(i));
        }

        for (int i = 0; i < 3; i++) {
            pDest.setContact(i, getContact(i));
        }
        for (int i = 0; i < 3; i++) {
            pDest.setEMail(i, getEMail(i));
        }
    }
}
