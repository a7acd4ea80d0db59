/*
 * Holds one role record with id, name and creation date, and records changed fields in a bit mask
 * of dirty flags. Setters mark their bit, getColsToUpd maps a changed name to the column name at
 * index 1 of A_IIF.sAERolesCols, and ClearDirtyFlags empties the mask. BG_Pack and BG_UnPack move
 * all fields, mask included, in one fixed order, and BG_WriteTo prints them as labelled lines.
 */
package com.dorviza.server.auth.clt;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Date;
import java.util.Hashtable;

/**
 * Role.
 */

@SuppressWarnings({"unchecked", "rawtypes", "unused"})
public final class A_TRole implements Cloneable, BG_IPackable, BG_IHumanReadable {

    private static final Short sVersion1 = 1;

    // Maximum length per column, indexed like A_IIF.sAERolesCols; entries start at -1, meaning no
    // limit is checked until SetLengths is called.
    private static int[] sLengths = new int[A_IIF.sAERolesCols.length];

    static { for (int i=0; i<sLengths.length; i++) sLengths[i] = -1; }

    public static void SetLengths(int[] inPwLengths)
    {
        // The array replaces the table as is, without a copy; setName reads entry 1, so it needs
        // at least two entries.
        sLengths = inPwLengths;
    }



    private static final int sFId = 1 << 0;
    private static final int sFName = 1 << 1;
    private static final int sFCreated = 1 << 2;

    private int iDirtyFlags = 0;

    private String iId;

    private String iName;

    private Date iCreated;



    @Override
    public boolean equals(Object inObject)
    {
        boolean lResult = false;
        // Equality depends only on the id; a role with a null id is never equal to anything,
        // itself included.
        if (iId!=null && inObject!=null && inObject instanceof A_TRole)
            lResult = iId.equals(((A_TRole)inObject).getId());
        return lResult;
    }

    @Override
    public int hashCode()
    {
        // A null id hashes to 0, and equal ids give equal hashes, in step with equals.
        return iId==null ? 0 : iId.hashCode();
    }



    /**
     * BG note :
     * The signature of the clone method is copied from java.lang.Object and adapted with covariant return type.
     * This should be the most convenient to the API.
     */
    @Override
    public A_TRole clone()
    {
        // Object.clone is shallow: the clone shares the Date instance and keeps the same dirty
        // mask.
        try { return (A_TRole) super.clone(); }
        catch (CloneNotSupportedException e) {throw new RuntimeException("A_TRole should be cloneable", e);}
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

    public void setId(String inNewValue)
    {
        iId = inNewValue;
        // Marks the id as changed on every call, even with an unchanged value.
        iDirtyFlags |= sFId;
    }

    public void setCreated(Date inNewValue)
    {
        boolean lChanged;
        // The date bit is set only on a real change; null to null, or a Date to an equal Date,
        // changes nothing.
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
        // Checked only when the limit at index 1 is positive; with a limit of 30, a 31-character
        // name throws "Name too long: 31".
        if (inNewValue!=null && inNewValue.length()>sLengths[1] && 0<sLengths[1]) {
            throw new IllegalArgumentException("Name too long: " + inNewValue.length());
        }
        iName = inNewValue;
        iDirtyFlags |= sFName;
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
        // Only the name bit yields an entry; the id and creation-date bits stay in the mask
        // without becoming columns.
        Hashtable lColsToUpd = new Hashtable(5);
        if (IsDirty(sFName)) {
            lColsToUpd.put(A_IIF.sAERolesCols[1], iName);
        }
        // Null rather than an empty table when the name is not dirty.
        if (lColsToUpd.size()<=0) lColsToUpd = null;
        return lColsToUpd;
    }



    public final void BG_Pack(BG_IOutputStream inBG_OS) throws IOException
    {
        // Order is version, id, mask, name, date, and BG_UnPack reads exactly this order back.
        inBG_OS.WriteObject(sVersion1);

        inBG_OS.WriteObject(iId);
        inBG_OS.PushBG_TInt32(iDirtyFlags);
        inBG_OS.WriteObject(iName);
        inBG_OS.WriteObject(iCreated);
    }

    public final void BG_UnPack(BG_IInputStream inBG_IS) throws IOException
    {
        // The version is read first to advance the stream to the fields.
        short lVersionNb = ((Number)inBG_IS.ReadObject()).shortValue();

        iId = (String)inBG_IS.ReadObject();
        // The mask travels with the fields, so changes recorded before packing remain visible to
        // getColsToUpd after unpacking.
        iDirtyFlags = inBG_IS.PullBG_TInt32();
        iName = (String)inBG_IS.ReadObject();
        iCreated = (Date)inBG_IS.ReadObject();
    }



    public void BG_WriteTo(PrintWriter inPW) throws IOException
    {
        BG_THumanReadableOutputStream lBG_OS = new BG_THumanReadableOutputStream(inPW);

        String lInd = lBG_OS.IndentString();
        lBG_OS.WriteRawln("");

        lBG_OS.WriteRaw(lInd); lBG_OS.WriteRaw("[ Version ] = "); lBG_OS.WriteObject(sVersion1);

        lBG_OS.WriteRaw(lInd); lBG_OS.WriteRaw("[ Id ] = "); lBG_OS.WriteObject(iId);
        lBG_OS.WriteRaw(lInd); lBG_OS.WriteRaw("[ DirtyFlags ] = "); lBG_OS.WriteObject(iDirtyFlags);
        lBG_OS.WriteRaw(lInd); lBG_OS.WriteRaw("[ Name ] = "); lBG_OS.WriteObject(iName);
        lBG_OS.WriteRaw(lInd); lBG_OS.WriteRaw("[ Created ] = "); lBG_OS.WriteObject(iCreated);
    }

    public void BG_ReadFrom(StreamTokenizer inTokenizer) throws IOException, BG_EHRSyntaxError
    {
    }

}
