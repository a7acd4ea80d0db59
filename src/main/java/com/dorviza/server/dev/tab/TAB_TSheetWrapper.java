/*
 * Holds one record (ID, task ID, file name, folder URL, amount, nesting phase) and exposes it
 * three ways: getters and setters, column lookup for a scroll-table cache, and two serial forms.
 * GetDataInColumn(int) turns a numeric column into a DEV_IIF.TabSheetCol through a static index
 * built once at class load, then switches on the enum to pick the field. BG_Pack and BG_UnPack
 * write and read the fields in one fixed order behind a version short, and BG_WriteTo prints the
 * same fields as labelled text.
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

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class TAB_TSheetWrapper
implements Cloneable, BG_IPackable, BG_IHumanReadable, BG_ICacheData
{
    /**
     * Boxed as a Short so WriteObject writes it as an object; it leads both the packed and the
     * printed form, and BG_UnPack reads it but ignores its value.
     */
    private static final Short sVersion1 = 1;

    private static Map<Integer, DEV_IIF.TabSheetCol> sCache;

    // Maps a column index to its column enum
    static
    {
        // Key i maps to the i-th constant of TabSheetCol.values(), so an int column equals the
        // enum's declaration position; reordering or inserting constants shifts every column
        // index.
        DEV_IIF.TabSheetCol cols[] = DEV_IIF.TabSheetCol.values();
        HashMap<Integer, DEV_IIF.TabSheetCol>  idx = new HashMap<Integer, DEV_IIF.TabSheetCol>(cols.length);
        for (int i = 0; i < cols.length; i++)
            idx.put(i, cols[i]);
        // The map is fully filled before wrapping and is not changed afterwards; lookups go
        // through the synchronized wrapper.
        sCache = Collections.synchronizedMap(idx);
    }
    
    /*
     * Class Data
     */
    private String iID;
    private String iTaskID;
    private String iFileName;
    /**
     * Amount and nesting phase start at 0 and are packed as 32-bit ints, so unlike the other
     * fields they are never null.
     */
    private int iAmount = 0;
    private int iNestingPhase = 0;
    private BG_TURL iFolderURL;

    /*
     * Interface
     */
    public String getID()
    {
        return iID;
    }
    public void setID(String anID)
    {
        this.iID = anID;
    }
    
    public int getAmount()
    {
        return iAmount;
    }
    public void setAmount(int anAmount)
    {
        this.iAmount = anAmount;
    }
    
    public BG_TURL getFolderURL()
    {
        return iFolderURL;
    }
    
    /**
     * @return String representation of the folder url, or null if none is set
     */
    public String getFolder()
    {
        return (iFolderURL == null)? null: iFolderURL.toString2();
    }
    
    public void setFolderURL(BG_TURL anURL)
    {
        this.iFolderURL = anURL;
    }
    
    public String getFileName()
    {
        return iFileName;
    }
    public void setFileName(String aName)
    {
        this.iFileName = aName;
    }
    
    public String getTaskID()
    {
        return iTaskID;
    }
    public void setTaskID(String anID)
    {
        this.iTaskID = anID;
    }
    
    public int getNestingPhase()
    {
        return iNestingPhase;
    }

    public void setNestingPhase(int num)
    {
        iNestingPhase = num;
    }

    /*
     * Standard Methods
     */
    public Object clone()
    {
        TAB_TSheetWrapper result = null;
        try
        {
            // super.clone() copies every field shallowly; the strings are immutable and can be
            // shared, but the folder URL is replaced with the result of its own clone().
            result = (TAB_TSheetWrapper)super.clone();
            if (iFolderURL != null)
                result.iFolderURL = (BG_TURL)iFolderURL.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            // should not happen
        }
        // The class implements Cloneable, so Object.clone() does not throw here and result holds
        // the copy.
        return result;
    }
    
    public String toString()
    {
        return "TAB_TSheetWrapper [iID=" + iID + ", iFolderURL=" + iFolderURL
                + ", iFileName=" + iFileName + ", iAmount=" + iAmount
                + ", iTaskID=" + iTaskID + ", iNestingPhase=" + iNestingPhase + "]";
    }

    public Object GetDataInColumn(int column)
    {
        // An index with no entry, such as -1 or values().length, gives null instead of an
        // exception.
        DEV_IIF.TabSheetCol col = sCache.get(column);
        if (col == null)
        {
            return null;
        }
        return GetDataInColumn(col);
    }
    
    public Object GetDataInColumn(DEV_IIF.TabSheetCol enumColumn)
    {
        Object result = null;
        // Switching on a null enum throws NullPointerException, and a constant not listed below
        // leaves result null; Amount and NestingPhase come back boxed as Integer, and Folder
        // returns the BG_TURL itself, not the string from getFolder().
        switch (enumColumn)
        {
            case ID:
                result = iID;
                break;
                
            case Folder:
                result = iFolderURL;
                break;
                
            case FileName:
                result = iFileName;
                break;
                
            case Amount:
                result = iAmount;
                break;
                
            case TaskID:
                result = iTaskID;
                break;
            case NestingPhase:
                result = iNestingPhase;
                break;
        }
        return result;
    }

    @Override
    public Object GetUniqueID()
    {
        // The record's ID is what BG_ICacheData sees as its unique identifier.
        return iID;
    }
    
    /*
     * Interface BG_IHumanReadable
     */
    public void BG_WriteTo(PrintWriter aWriter)
    throws IOException
    {
        BG_THumanReadableOutputStream aStream;
        aStream = new BG_THumanReadableOutputStream(aWriter);
    
        // Taken once and written before each labelled field, so every entry sits at the stream's
        // current indentation.
        String anIndentStr = aStream.IndentString();
        
        aStream.WriteRawln("");
        
        aStream.WriteRaw(anIndentStr);
        aStream.WriteRaw(" [ Version ] = ");
        aStream.WriteObject(sVersion1);
    
        aStream.WriteRaw(anIndentStr);
        aStream.WriteRaw(" [ ID ] = ");
        aStream.WriteObject(iID);
        aStream.WriteRaw(anIndentStr);
        aStream.WriteRaw(" [ Folder ] = ");
        aStream.WriteObject(iFolderURL);
        
        aStream.WriteRaw(anIndentStr);
        aStream.WriteRaw(" [ FileName ] = ");
        aStream.WriteObject(iFileName);
        
        aStream.WriteRaw(anIndentStr);
        aStream.WriteRaw(" [ Amount ] = ");
        // iAmount is autoboxed to Integer for WriteObject here, unlike the packed form, which uses
        // PushBG_TInt32.
        aStream.WriteObject(iAmount);
        
        aStream.WriteRaw(anIndentStr);
        aStream.WriteRaw(" [ TaskID ] = ");
        aStream.WriteObject(iTaskID);
        
        aStream.WriteRaw(anIndentStr);
        aStream.WriteRaw(" [ NestingPhase ] = ");
        aStream.WriteObject(iNestingPhase);
    }
    
    public void BG_ReadFrom(StreamTokenizer aTokenizer)
    throws IOException, BG_EHRSyntaxError
    {
    }
    
    /*
     * Interface BG_IPackable
     */
    public void BG_Pack(BG_IOutputStream anOutputStream)
    throws IOException
    {
        // Field order here is the packed format: BG_UnPack reads version, ID, folder, file name,
        // amount, task ID and nesting phase in this exact sequence, so a change must be made in
        // both methods.
        anOutputStream.WriteObject(sVersion1);
        anOutputStream.WriteObject(iID);
        anOutputStream.WriteObject(iFolderURL);
        anOutputStream.WriteObject(iFileName);
        anOutputStream.PushBG_TInt32(iAmount);
        anOutputStream.WriteObject(iTaskID);
        anOutputStream.PushBG_TInt32(iNestingPhase);
    }
    
    public void BG_UnPack(BG_IInputStream anInputStream)
    throws IOException
    {
        // version, not used
        anInputStream.ReadObject();
        // The casts assume the stream holds objects of these types in this order; a mismatch
        // raises ClassCastException.
        iID = (String)anInputStream.ReadObject();
        iFolderURL = (BG_TURL)anInputStream.ReadObject();
        iFileName = (String)anInputStream.ReadObject();
        iAmount = anInputStream.PullBG_TInt32();
        iTaskID = (String)anInputStream.ReadObject();
        iNestingPhase = anInputStream.PullBG_TInt32();
    }
}
