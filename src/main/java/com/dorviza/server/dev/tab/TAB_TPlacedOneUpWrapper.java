/*
 * Holds a row of three string identifiers and an amount, and offers it as table cells picked by
 * column index, as a packed binary form and as indented readable text. A static map built at class
 * load turns a column index into a TabPlacedOneUpCol, and a switch returns the matching field.
 * BG_Pack and BG_UnPack must keep the same positional order.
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
import com.dorviza.server.dev.clt.DEV_IIF.TabPlacedOneUpCol;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class TAB_TPlacedOneUpWrapper implements Cloneable, BG_IPackable, BG_IHumanReadable, BG_ICacheData {
    
    /**
     * Sent first in both output forms; BG_UnPack reads and discards it.
     */
    private static final Short sVersion1 = 1;
    
    private String iID;
    private String iOneUpID; 
    private String iSheetID;
    private int iAmount = 0;
    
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
     * @return the iOneUpID
     */
    public String getOneUpID() {
        return iOneUpID;
    }
    /**
     * @param pOneUpID the iOneUpID to set
     */
    public void setOneUpID(String pOneUpID) {
        iOneUpID = pOneUpID;
    }
    /**
     * @return the iSheetID
     */
    public String getSheetID() {
        return iSheetID;
    }
    /**
     * @param pSheetID the iSheetID to set
     */
    public void setSheetID(String pSheetID) {
        iSheetID = pSheetID;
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
     * A plain super.clone is enough here, because every field is a String or an int and neither
     * can be changed in place. The catch cannot run, since the class implements Cloneable.
     */
    public Object clone() {        
        TAB_TPlacedOneUpWrapper lWrapper = null;
        try {
            lWrapper = (TAB_TPlacedOneUpWrapper) super.clone();
            
        } catch( CloneNotSupportedException lEx ) {;}
        return lWrapper;
    }
    
    public String toString() {
        return "TAB_TPlacedOneUpWrapper [iID=" + iID + ", iOneUpID=" + iOneUpID + ", iSheetID=" + iSheetID
                        + ", iAmount=" + iAmount + "]";
    }

    /**
     * Maps each position in TabPlacedOneUpCol.values() to its constant, e.g. key 0 to the first
     * declared constant; it is filled once in the static block.
     */
    private static Map<Integer, DEV_IIF.TabPlacedOneUpCol> sCache; 
    static {
        TabPlacedOneUpCol[] lCols = DEV_IIF.TabPlacedOneUpCol.values();
        Map<Integer, DEV_IIF.TabPlacedOneUpCol> lMap = new HashMap<Integer, DEV_IIF.TabPlacedOneUpCol>(lCols.length);
        for(int i = 0; i < lCols.length; i++ ) {
            lMap.put(i, lCols[i]);
        }
        sCache = Collections.synchronizedMap(lMap);
    }
    
    /**
     * Indexes outside the enum's range find no entry and give null rather than an exception.
     */
    public Object GetDataInColumn(int i) {
        TabPlacedOneUpCol lCol = sCache.get(i);
        if( lCol == null ) {
            return null;
        } else {
            return GetDataInColumn(lCol);
        }
    }
    
    /**
     * The amount is returned boxed as Integer. A constant without a case gives null, and a null
     * pCol throws NullPointerException from the switch.
     */
    public Object GetDataInColumn(TabPlacedOneUpCol pCol) {
        Object lResult = null;
        
        switch (pCol) {
       
            case ID:
                lResult = iID;
                break;
            case Amount:
                lResult = iAmount;
                break;
            case OneUpID:
                lResult = iOneUpID;
                break;
            case SheetID:
                lResult = iSheetID;
                break;
        }
        
        return lResult;

    }

    /**
     * Rows are identified by iID, not by iOneUpID or iSheetID.
     */
    public Object GetUniqueID() {
        return iID;
    }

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
        lOut.WriteRaw(" [ OneUpID ] = ");
        lOut.WriteObject(iOneUpID);
        
        lOut.WriteRaw(lSpaceS);
        lOut.WriteRaw(" [ SheetID ] = ");
        lOut.WriteObject(iSheetID);

        lOut.WriteRaw(lSpaceS);
        lOut.WriteRaw(" [ Amount ] = ");
        lOut.WriteObject(iAmount);
    }

    public void BG_ReadFrom(StreamTokenizer pIn) throws IOException, BG_EHRSyntaxError {
    }

    /**
     * Order after the version: ID, one-up ID, sheet ID, then the amount as a 32-bit int; BG_UnPack
     * must read the same order with the same call kinds.
     */
    public void BG_Pack(BG_IOutputStream pOut) throws IOException {
        pOut.WriteObject(sVersion1);          // Short
        
        pOut.WriteObject(iID);    // String
        pOut.WriteObject(iOneUpID);    // String
        pOut.WriteObject(iSheetID); // String
        pOut.PushBG_TInt32(iAmount);  // int
    }

    /**
     * Reads the version and discards it, then fills the fields in BG_Pack's order. A stream laid
     * out differently would assign strings to the wrong fields or fail at a cast.
     */
    public void BG_UnPack(BG_IInputStream pIn) throws IOException {
        pIn.ReadObject(); // Version
        
        iID = (String) pIn.ReadObject();
        iOneUpID = (String) pIn.ReadObject();
        iSheetID = (String) pIn.ReadObject();
        iAmount = pIn.PullBG_TInt32();
    }

}
