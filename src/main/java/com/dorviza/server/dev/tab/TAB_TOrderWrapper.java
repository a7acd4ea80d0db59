/*
 * Holds one row made of an amount, order and customer strings, three dates and five int counters,
 * and exposes it as table cells picked by column index, as a packed binary form and as indented
 * readable text. A static map built at class load turns a column index into a TabOrderCol, and a
 * switch returns the matching field. The row's identity is iOrderID. BG_Pack and BG_UnPack read
 * and write by position, so their field orders must stay identical.
 */
package com.dorviza.server.dev.tab;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ICacheData;
import com.dorviza.server.dev.clt.DEV_IIF;
import com.dorviza.server.dev.clt.DEV_IIF.TabOrderCol;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class TAB_TOrderWrapper implements Cloneable, BG_IPackable, BG_IHumanReadable, BG_ICacheData {
    
    /**
     * Packed and printed first; BG_UnPack reads it and throws the value away, so it does not
     * change how the later fields are read.
     */
    private static final Short sVersion1 = 1;
    
    private int iAmount = 0;
    private String iOrderID; 
    private String iCustomer; 
    private Date iCreated; 
    private Date iFinished;
    private Date iDueDate;
    private int iWaitingPhase = 0;
    private int iNestingPhase = 0;
    private int iCuttingPhase = 0;
    private int iDone = 0;
    /**
     * Has no initializer, but as an int field it still starts at 0, like the counters above it.
     */
    private int iState;
    /**
     * @return the iAmount
     */
    public int getAmount() {
        return iAmount;
    }
    /**
     * @param pAmount the iAmount to set
     */
    public void setAmount(int pAmount) {
        iAmount = pAmount;
    }
    /**
     * @return the iOrderID
     */
    public String getOrderID() {
        return iOrderID;
    }
    /**
     * @param pOrderID the iOrderID to set
     */
    public void setOrderID(String pOrderID) {
        iOrderID = pOrderID;
    }
    /**
     * @return the iCustomer
     */
    public String getCustomer() {
        return iCustomer;
    }
    /**
     * @param pCustomer the iCustomer to set
     */
    public void setCustomer(String pCustomer) {
        iCustomer = pCustomer;
    }
    /**
     * @return the iCreated
     */
    public Date getCreated() {
        return iCreated;
    }
    /**
     * @param pCreated the iCreated to set
     */
    public void setCreated(Date pCreated) {
        iCreated = pCreated;
    }
    /**
     * @return the iFinished
     */
    public Date getFinished() {
        return iFinished;
    }
    /**
     * @param pFinished the iFinished to set
     */
    public void setFinished(Date pFinished) {
        iFinished = pFinished;
    }
    /**
     * @return the iDueDate
     */
    public Date getDueDate() {
        return iDueDate;
    }
    /**
     * @param pDueDate the iDueDate to set
     */
    public void setDueDate(Date pDueDate) {
        iDueDate = pDueDate;
    }
    /**
     * @return the iNestingPhase
     */
    public int getNestingPhase() {
        return iNestingPhase;
    }
    /**
     * @param pNestingPhase the iNestingPhase to set
     */
    public void setNestingPhase(int pNestingPhase) {
        iNestingPhase = pNestingPhase;
    }
    /**
     * @return the iDone
     */
    public int getDone() {
        return iDone;
    }
    /**
     * @param pDone the iDone to set
     */
    public void setDone(int pDone) {
        iDone = pDone;
    }
    /**
     * @return the iCuttingPhase
     */
    public int getCuttingPhase() {
        return iCuttingPhase;
    }
    /**
     * @param pCuttingPhase the iCuttingPhase to set
     */
    public void setCuttingPhase(int pCuttingPhase) {
        iCuttingPhase = pCuttingPhase;
    }
    /**
     * @return the iWaitingPhase
     */
    public int getWaitingPhase() {
        return iWaitingPhase;
    }
    /**
     * @param pWaitingPhase the iWaitingPhase to set
     */
    public void setWaitingPhase(int pWaitingPhase) {
        iWaitingPhase = pWaitingPhase;
    }
    /**
     * @return the iState
     */
    public int getState() {
        return iState;
    }
    /**
     * @param pState the iState to set
     */
    public void setState(int pState) {
        iState = pState;
    }
    
    /**
     * super.clone shares every field. Each non-null Date is cloned, so calling setTime on the
     * copy's created, finished or due date leaves the original unchanged. Strings and ints need no
     * copying. Because the class implements Cloneable, the catch never runs and null is never
     * returned.
     */
    public Object clone() {        
        TAB_TOrderWrapper lWrapper = null;
        try {
            lWrapper = (TAB_TOrderWrapper) super.clone();
            if( iCreated != null ) {
                lWrapper.iCreated = (Date) iCreated.clone();
            }
            if( iFinished != null ) {
                lWrapper.iFinished = (Date) iFinished.clone();
            }
            if( iDueDate != null ) {
                lWrapper.iDueDate = (Date) iDueDate.clone();
            }
        } catch( CloneNotSupportedException lEx ) {;}
        return lWrapper;
    }
    
    public String toString() {
        return "TAB_TOrderWrapper [iAmount=" + iAmount + ", iOrderID=" + iOrderID + ", iCustomer=" + iCustomer
                        + ", iCreated=" + iCreated + ", iFinished=" + iFinished + ", iDueDate=" + iDueDate
                        + ", iWaitingPhase=" + iWaitingPhase + ", iNestingPhase=" + iNestingPhase + ", iCuttingPhase="
                        + iCuttingPhase + ", iDone=" + iDone + ", iState=" + iState + "]";
    }

    /**
     * Maps each position in TabOrderCol.values() to its constant; with n constants the keys run
     * from 0 to n - 1, e.g. key 1 gives the second declared constant. It is built once at class
     * load and only read afterwards.
     */
    private static Map<Integer, DEV_IIF.TabOrderCol> sCache; 
    static {
        TabOrderCol[] lCols = DEV_IIF.TabOrderCol.values();
        Map<Integer, DEV_IIF.TabOrderCol> lMap = new HashMap<Integer, DEV_IIF.TabOrderCol>(lCols.length);
        for(int i = 0; i < lCols.length; i++ ) {
            lMap.put(i, lCols[i]);
        }
        sCache = Collections.synchronizedMap(lMap);
    }
    
    /**
     * An index with no entry, such as n or -1, returns null instead of throwing, so a table asking
     * past the last column gets an empty cell.
     */
    public Object GetDataInColumn(int i) {
        TabOrderCol lCol = sCache.get(i);
        if( lCol == null ) {
            return null;
        } else {
            return GetDataInColumn(lCol);
        }
    }
    
    /**
     * Int counters are returned boxed as Integer and dates as the stored Date object itself. Any
     * constant without a case yields null. A null pCol makes the switch throw
     * NullPointerException.
     */
    public Object GetDataInColumn(TabOrderCol pCol) {
        Object lResult = null;
        
        switch (pCol) {
       
            case Amount:
                lResult = iAmount;
                break;
            case Created:
                lResult = iCreated;
                break;
            case Finished:
                lResult = iFinished;
                break;
            case Done:
                lResult = iDone;
                break;
            case DueDate:
                lResult = iDueDate;
                break;
            case OrderID:
                lResult = iOrderID;
                break;
            case WaitingPhase:
                lResult = iWaitingPhase;
                break;
            case NestingPhase:
                lResult = iNestingPhase;
                break;
            case CuttingPhase:
                lResult = iCuttingPhase;
                break;
            case State:
                lResult = iState;
                break;
            case Customer:
                lResult = iCustomer;
                break;
        }
        
        return lResult;

    }

    /**
     * Keyed on the order ID, not on any separate row ID, so two wrappers for the same order report
     * the same identity, and a row with no order ID reports null.
     */
    public Object GetUniqueID() {
        return iOrderID;
    }

    /**
     * Writes a leading line break, then each of the eleven fields as an indented "[ Name ] =
     * value" entry. Null dates and strings are handed to WriteObject as they are.
     */
    public void BG_WriteTo(PrintWriter pOut) throws IOException {
        BG_THumanReadableOutputStream lOut = new BG_THumanReadableOutputStream(pOut);
        String lSpaceS = lOut.IndentString();

        lOut.WriteRawln("");
        lOut.WriteRaw(lSpaceS);
        lOut.WriteRaw("[ Version ] = ");
        lOut.WriteObject(sVersion1);

        lOut.WriteRaw(lSpaceS);
        lOut.WriteRaw("[ Amount ] = ");
        lOut.WriteObject(iAmount);

        lOut.WriteRaw(lSpaceS);
        lOut.WriteRaw("[ OrderID ] = ");
        lOut.WriteObject(iOrderID);

        lOut.WriteRaw(lSpaceS);
        lOut.WriteRaw("[ Customer ] = ");
        lOut.WriteObject(iCustomer);

        lOut.WriteRaw(lSpaceS);
        lOut.WriteRaw("[ Created ] = ");
        lOut.WriteObject(iCreated);

        lOut.WriteRaw(lSpaceS);
        lOut.WriteRaw("[ Finished ] = ");
        lOut.WriteObject(iFinished);

        lOut.WriteRaw(lSpaceS);
        lOut.WriteRaw("[ DueDate ] = ");
        lOut.WriteObject(iDueDate);

        lOut.WriteRaw(lSpaceS);
        lOut.WriteRaw("[ WaitingPhase ] = ");
        lOut.WriteObject(iWaitingPhase);

        lOut.WriteRaw(lSpaceS);
        lOut.WriteRaw("[ NestingPhase ] = ");
        lOut.WriteObject(iNestingPhase);

        lOut.WriteRaw(lSpaceS);
        lOut.WriteRaw("[ CuttingPhase ] = ");
        lOut.WriteObject(iCuttingPhase);

        lOut.WriteRaw(lSpaceS);
        lOut.WriteRaw("[ Done ] = ");
        lOut.WriteObject(iDone);

        lOut.WriteRaw(lSpaceS);
        lOut.WriteRaw("[ State ] = ");
        lOut.WriteObject(iState);

    }

    public void BG_ReadFrom(StreamTokenizer pIn) throws IOException, BG_EHRSyntaxError {
    }

    /**
     * Order after the version: amount, order ID, customer, created, finished, due date, then five
     * ints (waiting, nesting, cutting, done, state). Ints use PushBG_TInt32 and objects use
     * WriteObject, so each position also fixes which read call BG_UnPack must use there.
     */
    public void BG_Pack(BG_IOutputStream pOut) throws IOException {
        pOut.WriteObject(sVersion1);  // Short
        
        pOut.PushBG_TInt32(iAmount);  // int
        pOut.WriteObject(iOrderID);   // String
        pOut.WriteObject(iCustomer);  // String
        pOut.WriteObject(iCreated);   // Date
        pOut.WriteObject(iFinished);  // Date
        pOut.WriteObject(iDueDate);   // Date
        pOut.PushBG_TInt32(iWaitingPhase); // int
        pOut.PushBG_TInt32(iNestingPhase); // int
        pOut.PushBG_TInt32(iCuttingPhase); // int
        pOut.PushBG_TInt32(iDone);         // int
        pOut.PushBG_TInt32(iState);        // int

    }

    public void BG_UnPack(BG_IInputStream pIn) throws IOException {
        pIn.ReadObject(); // Version
        
        // The amount comes straight after the version, before any string; reading a string first
        // here would misalign every later value.
        iAmount = pIn.PullBG_TInt32();
        
        iOrderID = (String) pIn.ReadObject();
        iCustomer = (String) pIn.ReadObject();
        iCreated = (Date) pIn.ReadObject();
        iFinished = (Date) pIn.ReadObject();
        iDueDate = (Date) pIn.ReadObject();
        // The five counters are read back in the same order BG_Pack pushed them. Swapping two
        // lines would silently exchange their values, because both are plain ints and no cast
        // catches it.
        iWaitingPhase = pIn.PullBG_TInt32();
        iNestingPhase = pIn.PullBG_TInt32();
        iCuttingPhase = pIn.PullBG_TInt32();
        iDone = pIn.PullBG_TInt32();
        iState = pIn.PullBG_TInt32();
    }
    
    
}
