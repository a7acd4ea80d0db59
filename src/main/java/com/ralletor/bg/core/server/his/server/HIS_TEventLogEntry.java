/*
 * Holds one event log record (id, creation time, user, category, subcategory, operation and event
 * text) and moves it through a BG stream as a version tag followed by the seven fields in a fixed
 * order. Identity rests on the id alone, since equality and hashing read only that field. Clone
 * gives a shallow copy, so the Date is shared. Setters are package-private, so entries are filled
 * inside this package and read elsewhere through getters.
 */
package com.ralletor.bg.core.server.his.server;

import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;

import java.io.IOException;
import java.util.Date;

public final class HIS_TEventLogEntry
        implements Cloneable,
        BG_IPackable {

    /**
     * Written first by BG_Pack so every packed entry starts with a format version.
     */
    private static final Short sVersion1 = 1;

    private String iId;
    private Date iCreated;
    private String iUsr;
    private String iCategory;
    private String iSubCategory;
    private String iOperation;
    private String iEv;

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        // With a null id the result stays false for any argument; otherwise only the ids are
        // compared, and other fields may differ.
        if (iId != null && (obj != null && obj instanceof HIS_TEventLogEntry)) {
            result = iId.equals(((HIS_TEventLogEntry) obj).getId());
        }

        return result;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which keeps this consistent with equals comparing ids only.
        return iId != null ? iId.hashCode() : 0;
    }

    @Override
    public HIS_TEventLogEntry clone() {
        try {
            return (HIS_TEventLogEntry) super.clone();
        } catch (CloneNotSupportedException ex) {
            // The class implements Cloneable, so Object.clone does not throw here.
            throw new RuntimeException("HIS_TEventLogEntry should be cloneable", ex);
        }
    }

    public String getId() {
        return iId;
    }

    public Date getCreated() {
        return iCreated;
    }

    public String getUsr() {
        return iUsr;
    }

    public String getCategory() {
        return iCategory;
    }

    public String getSubCategory() {
        return iSubCategory;
    }

    public String getOperation() {
        return iOperation;
    }

    public String getEv() {
        return iEv;
    }

    void setId(String aId) {
        iId = aId;
    }

    void setCreated(Date aCreated) {
        iCreated = aCreated;
    }

    void setUsr(String aUsr) {
        iUsr = aUsr;
    }

    void setCategory(String aCategory) {
        iCategory = aCategory;
    }

    void setSubCategory(String aSubCategory) {
        iSubCategory = aSubCategory;
    }

    void setOperation(String aOperation) {
        iOperation = aOperation;
    }

    void setEv(String aEv) {
        iEv = aEv;
    }

    @Override
    public final void BG_Pack(BG_IOutputStream out) throws IOException {

        out.WriteObject(sVersion1);

        // BG_UnPack reads fields by position, so this order must match its reads exactly.
        out.WriteObject(iId);
        out.WriteObject(iCreated);
        out.WriteObject(iUsr);
        out.WriteObject(iCategory);
        out.WriteObject(iSubCategory);
        out.WriteObject(iOperation);
        out.WriteObject(iEv);
    }

    @Override
    public final void BG_UnPack(BG_IInputStream in) throws IOException {
        // Read through Number so any boxed numeric version is accepted; the value is kept only in
        // this local.
        short version = ((Number)in.ReadObject()).shortValue();
        iId = (String)in.ReadObject();
        iCreated = (Date)in.ReadObject();
        iUsr = (String)in.ReadObject();
        iCategory = (String)in.ReadObject();
        iSubCategory = (String)in.ReadObject();
        iOperation = (String)in.ReadObject();
        iEv = (String)in.ReadObject();
    }
}
