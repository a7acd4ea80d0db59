/*
 * Contract of the printing-conditions store: listing, reading, adding, changing and removing
 * printing conditions, name checks, locking, per-key metadata and value lists, export and
 * shutdown. Records travel as Hashtables from property name to value, lists travel as Vectors of
 * them, and each record is named by a String id.
 */
package com.ralletor.bg.core.lotus.Servers.PrintingConditionsServer.srv;

import java.util.Hashtable;
import java.util.Vector;

public interface PC_IData {
    public void export(String aFilePath, boolean aCsvFormat);
    
    public Vector<Hashtable<String , Object>> getPrintingConditions(Vector<String> aSelectIds);

    public Vector<Hashtable<String , Object>> getPrintingConditions(Vector<String> aSelectIds, int aOffset, int aCount, String aOrderBy);

    public Hashtable<String , Object> getPrintingCondition(String aId, Vector<String> aSelectIds);

    public boolean isValidPrintingConditionName(String aId);

    /**
     * Returns the new record's id; PC_TDataDB gives null when the insert fails.
     */
    public String addPrintingCondition(Hashtable<String , Object> aProperties);

    public boolean isLockedPrintingCondition(String aId);

    public void lockPrintingCondition(String aId);

    public void unlockPrintingCondition(String aId);

    public void modifyPrintingCondition(String aId, Hashtable<String , Object> aProperties);

    public void removePrintingCondition(String aId);

    public Hashtable<String , Object> getKeyProperties(String aKeyName);

    public Vector<String> getKeyValues(String aKeyName);

    public void shutDown();
}
