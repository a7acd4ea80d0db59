/*
 * Holds one group record with id, name, creation date and admin marker, and tracks which fields
 * changed through a bit mask of dirty flags. Setters mark their bit, getColsToUpd turns the name
 * and admin bits into a column-to-value table keyed by names from A_IIF.sAEGroupsCols, and
 * ClearDirtyFlags empties the mask. BG_Pack and BG_UnPack carry all fields, mask included, through
 * a BG stream in one fixed order, and BG_WriteTo prints them as labelled lines.
 */
package com.dorviza.server.auth.clt;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Date;
import java.util.Hashtable;

/**
 * Group in table AE_Groups.
 */

@SuppressWarnings({"unchecked", "rawtypes", "unused"})
public final class A_TGroup implements Cloneable, BG_IPackable, BG_IHumanReadable {

    private static final Short sVersion1 = 1;

    // Maximum length per column, indexed like A_IIF.sAEGroupsCols; every entry starts at -1, which
    // means no length is checked until SetLengths supplies real limits.
    private static int[] sLengths = new int[A_IIF.sAEGroupsCols.length];

    static { for (int i=0; i<sLengths.length; i++) sLengths[i] = -1; }

    public static void SetLengths(int[] inPwLengths)
    {
        // The given array replaces the table itself and is not copied; setName reads entry 1, so
        // the array needs at least two entries.
        sLengths = inPwLengths;
    }



    // One bit per field in iDirtyFlags; bits combine, so a changed name plus a changed admin
    // marker gives 2 | 8 = 10.
    private static final int sFId = 1 << 0;
    private static final int sFName = 1 << 1;
    private static final int sFCreated = 1 << 2;
    private static final int sFAdmin = 1 << 3;

    private int iDirtyFlags = 0;

    private String iId;

    private String iName;

    private Date iCreated;

    private String iAdmin;



    @Override
    public boolean equals(Object inObject)
    {
        boolean lResult = false;
        // Identity rests on the id alone, so two groups with the same id but different names are
        // equal, and a group with a null id equals nothing, not even itself.
        if (iId!=null && inObject!=null && inObject instanceof A_TGroup)
            lResult = iId.equals(((A_TGroup)inObject).getId());
        return lResult;
    }

    @Override
    public int hashCode()
    {
        // Kept in line with equals: a null id hashes to 0 and equal ids give equal hashes.
        return iId==null ? 0 : iId.hashCode();
    }



    /**
     * BG note :
     * The signature of the clone method is copied from java.lang.Object and adapted with covariant return type.
     * This should be the most convenient to the API.
     */
    @Override
    public A_TGroup clone()
    {
        // Object.clone copies fields one by one, so the clone shares the same Date instance and
        // starts with the same dirty mask.
        try { return (A_TGroup) super.clone(); }
        catch (CloneNotSupportedException e) {throw new RuntimeException("A_TGroup should be cloneable", e);}
    }

    public String getId()
    {
        return iId;
    }

    public Date getCreated()
    {
        return iCreated;
    }

    public String getName()
    {
        return iName;
    }

    public boolean isAdmin()
    {
        // Only the exact string "Y" counts; null, "N" or any other value reads as false.
        return "Y".equals(iAdmin);
    }

    public void setId(String inNewValue)
    {
        iId = inNewValue;
        // The bit is set even when the new id equals the old one.
        iDirtyFlags |= sFId;
    }

    public void setCreated(Date inNewValue)
    {
        // A change is flagged only when the date really differs: null replaced by null, or a Date
        // by an equal Date, leaves both iCreated and the mask untouched.
        boolean lChanged;
        if (inNewValue!=null)
            lChanged = !inNewValue.equals(iCreated);
        else
            lChanged = (iCreated==null?false:true);
        if (lChanged) {
            iCreated = inNewValue;
            iDirtyFlags |= sFCreated;
        }
    }

    public void setName(String inNewValue)
    {
        // The limit is enforced only when entry 1 is positive; with a limit of 20 a 25-character
        // name throws "Name too long: 25", while with -1 or 0 any length passes.
        if (inNewValue!=null && inNewValue.length()>sLengths[1] && 0<sLengths[1]) {
            throw new IllegalArgumentException("Name too long: " + inNewValue.length());
        }
        iName = inNewValue;
        iDirtyFlags |= sFName;
    }

    public void setAdmin(boolean inNewValue)
    {
        // The comparison goes through isAdmin, so setAdmin(false) on a group whose marker is still
        // null returns here without storing "N" or marking the field dirty.
        if (inNewValue==this.isAdmin()) return;

        iAdmin = inNewValue?"Y":"N";
        iDirtyFlags |= sFAdmin;
    }



    private final boolean IsDirty(int inFlag)
    {
        return (iDirtyFlags & inFlag) != 0;
    }

    public void ClearDirtyFlags()
    {
        iDirtyFlags = 0;
    }

    public Hashtable<String,Object> getColsToUpd()
    {
        // Only the name and admin bits produce entries; the id and creation-date bits stay in the
        // mask but never become columns.
        Hashtable lColsToUpd = new Hashtable(5);
        if (IsDirty(sFName)) {
            // A null name is stored as BG_TAnyNull.sInstance, because a Hashtable rejects null
            // values.
            lColsToUpd.put(A_IIF.sAEGroupsCols[1], iName!=null ? iName : BG_TAnyNull.sInstance);
        }
        if (IsDirty(sFAdmin)) {
            lColsToUpd.put(A_IIF.sAEGroupsCols[3], isAdmin()?"Y":"N");
        }
        // The caller gets null rather than an empty table when nothing it can update is dirty.
        if (lColsToUpd.size()<=0) lColsToUpd = null;
        return lColsToUpd;
    }



    public final void BG_Pack(BG_IOutputStream inBG_OS) throws IOException
    {
        // Written as version, id, dirty mask, name, date, admin; BG_UnPack reads the same
        // sequence, so the two methods must change together.
        inBG_OS.WriteObject(sVersion1);

        inBG_OS.WriteObject(iId);
        inBG_OS.PushBG_TInt32(iDirtyFlags);
        inBG_OS.WriteObject(iName);
        inBG_OS.WriteObject(iCreated);
        inBG_OS.WriteObject(iAdmin);
    }

    public final void BG_UnPack(BG_IInputStream inBG_IS) throws IOException
    {
        // The version entry is read first to move the stream past it before the fields.
        short lVersionNb = ((Number)inBG_IS.ReadObject()).shortValue();

        iId = (String)inBG_IS.ReadObject();
        // The dirty mask is restored with the fields, so changes made before packing still show up
        // in getColsToUpd after unpacking.
        iDirtyFlags = inBG_IS.PullBG_TInt32();
        iName = (String)inBG_IS.ReadObject();
        iCreated = (Date)inBG_IS.ReadObject();
        iAdmin = (String)inBG_IS.ReadObject();
    }



    public void BG_WriteTo(PrintWriter inPW) throws IOException
    {
        BG_THumanReadableOutputStream lBG_OS = new BG_THumanReadableOutputStream(inPW);

        // Each field line starts with the stream's current indentation, after an empty line that
        // separates the dump from what came before.
        String lInd = lBG_OS.IndentString();
        lBG_OS.WriteRawln("");

        lBG_OS.WriteRaw(lInd); lBG_OS.WriteRaw("[ Version ] = "); lBG_OS.WriteObject(sVersion1);

        lBG_OS.WriteRaw(lInd); lBG_OS.WriteRaw("[ Id ] = "); lBG_OS.WriteObject(iId);
        lBG_OS.WriteRaw(lInd); lBG_OS.WriteRaw("[ DirtyFlags ] = "); lBG_OS.WriteObject(iDirtyFlags);
        lBG_OS.WriteRaw(lInd); lBG_OS.WriteRaw("[ Name ] = "); lBG_OS.WriteObject(iName);
        lBG_OS.WriteRaw(lInd); lBG_OS.WriteRaw("[ Created ] = "); lBG_OS.WriteObject(iCreated);
        lBG_OS.WriteRaw(lInd); lBG_OS.WriteRaw("[ Admin ] = "); lBG_OS.WriteObject(iAdmin);
    }

    public void BG_ReadFrom(StreamTokenizer inTokenizer) throws IOException, BG_EHRSyntaxError
    {
    }

}
