/*
 * Holds one row of string, int, date and URL values and exposes it three ways: as table cells
 * picked by column index, as a packed binary form, and as indented readable text. A static map
 * built once at class load turns a column index into a TabOneUpCol, and a switch then picks the
 * matching field. BG_Pack and BG_UnPack must keep the same field order, because BG_UnPack reads
 * values purely by position.
 */
package com.dorviza.server.dev.tab;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ICacheData;
import com.dorviza.server.dev.clt.DEV_IIF;
import com.dorviza.server.dev.clt.DEV_IIF.TabOneUpCol;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class TAB_TOneUpWrapper implements Cloneable, BG_IPackable, BG_IHumanReadable, BG_ICacheData {
    
    /**
     * Written first in both the packed and the readable form; BG_UnPack reads it and discards it,
     * so the value has no effect on how the remaining fields are read.
     */
    private static final Short sVersion1 = 1;
    
    private String iID;
    private BG_TURL iFolderURL;
    private String iFileName;
    private int iAmount = 0;
    private String iOrderID; 
    private Date iCreated; 
    private int iWaitingPhase = 0;
    private String iSnDQueue;
    private String iJID;
    
    /**
     * @return the iID
     */
    public String getID() {
        return iID;
    }
    /**
     * @param pID the iID to set
     */
    public void setID(String pID) {
        iID = pID;
    }
    /**
     * @return the iJID
     */
    public String getJID() {
        return iJID;
    }
    /**
     * @param pJID the iJID to set
     */
    public void setJID(String pJID) {
        iJID = pJID;
    }
    /**
     * @return the iFolderURL
     */
    public BG_TURL getFolderURL() {
        return iFolderURL;
    }
    /**
     * @return the folder URL as string, or null if not set
     */
    public String getFolder() {
        // Yields null when no folder is set instead of throwing, so callers must check the result.
        return iFolderURL == null ? null : iFolderURL.toString2();
    }
    /**
     * @param pFolderURL the iFolderURL to set
     */
    public void setFolderURL(BG_TURL pFolderURL) {
        iFolderURL = pFolderURL;
    }
    /**
     * @return the iFileName
     */
    public String getFileName() {
        return iFileName;
    }
    /**
     * @param pFileName the iFileName to set
     */
    public void setFileName(String pFileName) {
        iFileName = pFileName;
    }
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
     * @return the iSnDQueue
     */
    public String getSnDQueue() {
        return iSnDQueue;
    }
    /**
     * @param pSnDQueue the iSnDQueue to set
     */
    public void setSnDQueue(String pSnDQueue) {
        iSnDQueue = pSnDQueue;
    }
    
    /**
     * super.clone copies every field by reference. The Date and the BG_TURL are then cloned so
     * that changing the copy's date or folder in place leaves this object unchanged. Strings can
     * be shared because they are immutable. The class implements Cloneable, so the exception
     * cannot occur and the initial null is never returned.
     */
    public Object clone() {        
        TAB_TOneUpWrapper lWrapper = null;
        try {
            lWrapper = (TAB_TOneUpWrapper) super.clone();
            if( iCreated != null ) {
                lWrapper.iCreated = (Date) iCreated.clone();
            }
            if( iFolderURL != null ) {
                lWrapper.iFolderURL = (BG_TURL) iFolderURL.clone();
            }
        } catch( CloneNotSupportedException lEx ) {;}
        return lWrapper;
    }

    public String toString() {
        return "TAB_TOneUpWrapper [iID=" + iID + ", iFolderURL=" + iFolderURL + ", iFileName=" + iFileName + ", iAmount="
                        + iAmount + ", iOrderID=" + iOrderID + ", iCreated=" + iCreated + ", iWaitingPhase="
                        + iWaitingPhase + ", iSnDQueue=" + iSnDQueue + ", iJID=" + iJID + "]";
    }

    /**
     * Maps each position in TabOneUpCol.values() to its constant, e.g. key 0 to the first declared
     * constant and key 2 to the third; it is filled once in the static block and only read
     * afterwards.
     */
    private static Map<Integer, DEV_IIF.TabOneUpCol> sCache; 
    static {
        TabOneUpCol[] lCols = DEV_IIF.TabOneUpCol.values();
        Map<Integer, DEV_IIF.TabOneUpCol> lMap = new HashMap<Integer, DEV_IIF.TabOneUpCol>(lCols.length);
        for(int i = 0; i < lCols.length; i++ ) {
            lMap.put(i, lCols[i]);
        }
        sCache = Collections.synchronizedMap(lMap);
    }
    
    /**
     * An index outside 0 to values().length - 1, such as -1, finds no entry and yields null rather
     * than an exception.
     */
    public Object GetDataInColumn(int i) {
        TabOneUpCol lCol = sCache.get(i);
        if( lCol == null ) {
            return null;
        } else {
            return GetDataInColumn(lCol);
        }
    }
    
    /**
     * Int fields come back boxed as Integer. A constant without a case here leaves the result
     * null, and a null pCol makes the switch throw NullPointerException.
     */
    public Object GetDataInColumn(TabOneUpCol pCol) {
        Object lResult = null;
        
        switch (pCol) {
       
            case ID:
                lResult = iID;
                break;
            case JID:
                lResult = iJID;
                break;
            case Amount:
                lResult = iAmount;
                break;
            case Created:
                lResult = iCreated;
                break;
            case FileName:
                lResult = iFileName;
                break;
            case Folder:
                // Returns the BG_TURL object itself, not the string that getFolder gives.
                lResult = iFolderURL;
                break;
            case OrderID:
                lResult = iOrderID;
                break;
            case WaitingPhase:
                lResult = iWaitingPhase;
                break;
            case SnDQueue:
                lResult = iSnDQueue;
                break;
        }
        
        return lResult;

    }

    /**
     * Two wrappers with the same iID return equal identifiers.
     */
    public Object GetUniqueID() {
        return iID;
    }

    /**
     * Writes a leading line break, then one indented " [ Name ] = value" entry per field; its
     * order does not have to match BG_Pack.
     */
    public void BG_WriteTo(PrintWriter pOut) throws IOException {
        BG_THumanReadableOutputStream lOut = new BG_THumanReadableOutputStream(pOut);
        String lSpaceS = lOut.IndentString();

        lOut.WriteRawln("");
        lOut.WriteRaw(lSpaceS);
        lOut.WriteRaw(" [ Version ] = ");
        lOut.WriteObject(sVersion1);

        lOut.WriteRaw(lSpaceS);
        lOut.WriteRaw(" [ ID ] = ");
        lOut.WriteObject(iID);

        lOut.WriteRaw(lSpaceS);
        lOut.WriteRaw(" [ JID ] = ");
        lOut.WriteObject(iJID);
        
        lOut.WriteRaw(lSpaceS);
        lOut.WriteRaw(" [ Folder ] = ");
        lOut.WriteObject(iFolderURL);

        lOut.WriteRaw(lSpaceS);
        lOut.WriteRaw(" [ FileName ] = ");
        lOut.WriteObject(iFileName);

        lOut.WriteRaw(lSpaceS);
        lOut.WriteRaw(" [ Amount ] = ");
        lOut.WriteObject(iAmount);
        
        lOut.WriteRaw(lSpaceS);
        lOut.WriteRaw(" [ OrderID ] = ");
        lOut.WriteObject(iOrderID);

        lOut.WriteRaw(lSpaceS);
        lOut.WriteRaw(" [ Created ] = ");
        lOut.WriteObject(iCreated);

        lOut.WriteRaw(lSpaceS);
        lOut.WriteRaw(" [ WaitingPhase ] = ");
        lOut.WriteObject(iWaitingPhase);
    }

    public void BG_ReadFrom(StreamTokenizer pIn) throws IOException, BG_EHRSyntaxError {
    }

    /**
     * Object fields go through WriteObject and ints through PushBG_TInt32, so BG_UnPack must use
     * ReadObject and PullBG_TInt32 at the same positions. Adding or moving a field here without
     * the same change there shifts every later value and typically fails at a cast.
     */
    public void BG_Pack(BG_IOutputStream pOut) throws IOException {
        pOut.WriteObject(sVersion1);          // Short
        
        pOut.WriteObject(iID);    // String
        pOut.WriteObject(iJID);    // String
        pOut.WriteObject(iFolderURL); // BG_TURL
        pOut.WriteObject(iFileName);  // String
        pOut.WriteObject(iSnDQueue);  // String
        pOut.PushBG_TInt32(iAmount);  // int
        pOut.WriteObject(iOrderID);   // String
        pOut.WriteObject(iCreated);   // Date
        pOut.PushBG_TInt32(iWaitingPhase); // int

    }

    /**
     * Overwrites every packed field in BG_Pack's order; a stream with a different layout puts
     * values into the wrong fields or throws ClassCastException at a cast.
     */
    public void BG_UnPack(BG_IInputStream pIn) throws IOException {
        pIn.ReadObject(); // Version
        
        iID = (String) pIn.ReadObject();
        iJID = (String) pIn.ReadObject();
        iFolderURL = (BG_TURL) pIn.ReadObject();
        iFileName = (String) pIn.ReadObject();
        iSnDQueue = (String) pIn.ReadObject();
        iAmount = pIn.PullBG_TInt32();
        iOrderID = (String) pIn.ReadObject();
        iCreated = (Date) pIn.ReadObject();
        iWaitingPhase = pIn.PullBG_TInt32();
    }
}
