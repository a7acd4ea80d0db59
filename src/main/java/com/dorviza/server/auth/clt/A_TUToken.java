/*
 * Holds one user token record with id, granting party, tags text and creation date, and tracks
 * edited fields in a bit mask of dirty flags. The id, grantor and tags setters set their bit,
 * getColsToUpd turns a dirty tags field into a one-entry column table, and ClearDirtyFlags empties
 * the mask. BG_Pack and BG_UnPack move every field, mask included, in the same fixed order, and
 * BG_WriteTo writes them as labelled, indented lines.
 */
package com.dorviza.server.auth.clt;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Date;
import java.util.Hashtable;

/**
 * User token.
 */

@SuppressWarnings({"unchecked", "rawtypes", "unused"})
public final class A_TUToken implements Cloneable, BG_IPackable, BG_IHumanReadable {

    private static final Short sVersion1 = 1;

    // Maximum length per column, indexed like A_IIF.sAEUTokensCols; all entries start at -1, so no
    // limit applies until SetLengths supplies one.
    private static int[] sLengths = new int[A_IIF.sAEUTokensCols.length];

    static { for (int i=0; i<sLengths.length; i++) sLengths[i] = -1; }

    public static void SetLengths(int[] inPwLengths)
    {
        // The array replaces the table without a copy; setTags reads entry 4, so the array needs
        // at least five entries.
        sLengths = inPwLengths;
    }



    private static final int sFId = 1 << 0;
    private static final int sFGrantedBy = 1 << 1;
    private static final int sFCreated = 1 << 2;
    private static final int sFTags = 1 << 3;

    private int iDirtyFlags = 0;

    private String iId;

    private String iGrantedBy;

    private String iTags;

    private Date iCreated;



    @Override
    public boolean equals(Object inObject)
    {
        boolean lResult = false;
        // Only the id decides equality; a token with a null id equals no object, itself included.
        if (iId!=null && inObject!=null && inObject instanceof A_TUToken)
            lResult = iId.equals(((A_TUToken)inObject).getId());
        return lResult;
    }

    @Override
    public int hashCode()
    {
        // Consistent with equals: a null id gives 0, equal ids give equal hashes.
        return iId==null ? 0 : iId.hashCode();
    }



    /**
     * BG note :
     * The signature of the clone method is copied from java.lang.Object and adapted with covariant return type.
     * This should be the most convenient to the API.
     */
    @Override
    public A_TUToken clone()
    {
        // The clone is shallow, sharing the Date instance and carrying the same dirty mask.
        try { return (A_TUToken) super.clone(); }
        catch (CloneNotSupportedException e) {throw new RuntimeException("A_TUToken should be cloneable", e);}
    }

    public String getId()
    {
        return iId;
    }

    public Date getCreated()
    {
        return iCreated;
    }

    public String getGrantedBy()
    {
        return iGrantedBy;
    }

    public String getTags()
    {
        return iTags;
    }

    public void setId(String inNewValue)
    {
        iId = inNewValue;
        // The bit is set on every call, whatever the previous id.
        iDirtyFlags |= sFId;
    }

    public void setGrantedBy(String inNewValue)
    {
        iGrantedBy = inNewValue;
        // Marked dirty on every call, but getColsToUpd never turns the grantor into a column.
        iDirtyFlags |= sFGrantedBy;
    }

    public void setCreated(Date inNewValue)
    {
        // Stores the date without touching iDirtyFlags, so a creation date never shows up among
        // the dirty fields.
        iCreated = inNewValue;
    }

    public void setTags(String inNewValue)
    {
        // The limit at index 4 applies only when positive; with a limit of 100, tags of 120
        // characters throw "Tags too long: 120", and with -1 any length is accepted.
        if (inNewValue!=null && inNewValue.length()>sLengths[4] && 0<sLengths[4]) {
            throw new IllegalArgumentException("Tags too long: " + inNewValue.length());
        }
        iTags = inNewValue;
        iDirtyFlags |= sFTags;
    }



    private final boolean IsDirty(int inFlag)
    {
        // True when the bit is set; with mask 10 (grantor 2 plus tags 8), sFTags gives true and
        // sFId gives false.
        return (iDirtyFlags & inFlag) != 0;
    }

    public void ClearDirtyFlags()
    {
        // After this reset getColsToUpd returns null until setTags marks the tags again.
        iDirtyFlags = 0;
    }

    // Tags is the only updatable column; id, grantor and creation date never produce entries.
    // Tags cleared to null goes as BG_TAnyNull, which the column update writes as SQL NULL.
    // Returns null when Tags is not dirty.
    public Hashtable<String,Object> getColsToUpd()
    {
        Hashtable lColsToUpd = new Hashtable(5);
        if (IsDirty(sFTags)) {
            lColsToUpd.put(A_IIF.sAEUTokensCols[4], iTags!=null ? iTags : BG_TAnyNull.sInstance);
        }
        if (lColsToUpd.size()<=0) lColsToUpd = null;
        return lColsToUpd;
    }



    public final void BG_Pack(BG_IOutputStream inBG_OS) throws IOException
    {
        // Written as version, id, mask, grantor, tags, date; BG_UnPack must read the same order.
        inBG_OS.WriteObject(sVersion1);

        inBG_OS.WriteObject(iId);
        inBG_OS.PushBG_TInt32(iDirtyFlags);
        inBG_OS.WriteObject(iGrantedBy);
        inBG_OS.WriteObject(iTags);
        inBG_OS.WriteObject(iCreated);
    }

    public final void BG_UnPack(BG_IInputStream inBG_IS) throws IOException
    {
        // The version entry is read only to move the stream on to the fields.
        short lVersionNb = ((Number)inBG_IS.ReadObject()).shortValue();

        iId = (String)inBG_IS.ReadObject();
        // The mask is restored too, so a tags change made before packing still reaches
        // getColsToUpd after unpacking.
        iDirtyFlags = inBG_IS.PullBG_TInt32();
        iGrantedBy = (String)inBG_IS.ReadObject();
        iTags = (String)inBG_IS.ReadObject();
        iCreated = (Date)inBG_IS.ReadObject();
    }



    public void BG_WriteTo(PrintWriter inPW) throws IOException
    {
        BG_THumanReadableOutputStream lBG_OS = new BG_THumanReadableOutputStream(inPW);

        String lInd = lBG_OS.IndentString();
        // An empty line first, then each field on its own line prefixed with the stream's
        // indentation.
        lBG_OS.WriteRawln("");

        lBG_OS.WriteRaw(lInd); lBG_OS.WriteRaw("[ Version ] = "); lBG_OS.WriteObject(sVersion1);

        lBG_OS.WriteRaw(lInd); lBG_OS.WriteRaw("[ Id ] = "); lBG_OS.WriteObject(iId);
        lBG_OS.WriteRaw(lInd); lBG_OS.WriteRaw("[ DirtyFlags ] = "); lBG_OS.WriteObject(iDirtyFlags);
        lBG_OS.WriteRaw(lInd); lBG_OS.WriteRaw("[ GrantedBy ] = "); lBG_OS.WriteObject(iGrantedBy);
        lBG_OS.WriteRaw(lInd); lBG_OS.WriteRaw("[ Tags ] = "); lBG_OS.WriteObject(iTags);
        lBG_OS.WriteRaw(lInd); lBG_OS.WriteRaw("[ Created ] = "); lBG_OS.WriteObject(iCreated);
    }

    public void BG_ReadFrom(StreamTokenizer inTokenizer) throws IOException, BG_EHRSyntaxError
    {
        new BG_THumanReadableInputStream(inTokenizer);
    }

}
