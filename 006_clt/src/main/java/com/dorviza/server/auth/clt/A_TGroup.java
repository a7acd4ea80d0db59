/*
 * Holds one group record in memory and records which fields have changed, so that only those can
 * be written back. Each setter ORs a bit into iDirtyFlags. getColsToUpd turns the name and admin
 * bits into a map from column name (taken from sAEGroupsCols) to value, and ClearDirtyFlags resets
 * every bit. BG_Pack and BG_UnPack move the fields through a stream in one fixed order, with the
 * version first. The name length limit comes from a static array shared by all instances and set
 * through SetLengths.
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

public final class A_TGroup implements Cloneable, BG_IPackable, BG_IHumanReadable
{
/**
 * BG_Pack writes this value first and BG_UnPack reads it first.
 */
private static final Short sVersion1 = new Short((short) 1);
/**
 * There is one slot per entry of sAEGroupsCols, and every slot starts at -1, meaning no limit. The
 * array is static, so one limit set applies to all instances.
 */
private static int sLengths[] = new int[A_IIF.sAEGroupsCols.length];
/**
 * The flags are powers of two so they can be combined in iDirtyFlags. Setting the name and then
 * admin gives 2 | 8 = 10.
 */
private static final int sFId = 1;
private static final int sFName = 2;
private static final int sFCreated = 4;
private static final int sFAdmin = 8;

private int iDirtyFlags;
private String iId;
private String iName;
private Date iCreated;
private String iAdmin;

static
{
    for (int i = 0; i < sLengths.length; i++)
    {
        sLengths[i] = -1;
    }
}

public A_TGroup()
{
    iDirtyFlags = 0;
}

/**
 * Sets the maximum lengths of property fields checked in the setter methods. Specify -1 for no limit.
 * @param pLens the lengths of the fields. <b>The order has to be exactly the same as the one of sAEGroupsCols from the A_IIF interface!</b>
 */
public static void SetLengths(int[] pLens)
{
    // The caller's array itself is kept, not a copy, so later changes to it alter the checks. An
    // array shorter than two entries makes setName throw.
    sLengths = pLens;
}

/**
 * Equality if object is an A_TGroup + has the same id
 * By nature two A_TGroup with the same id but different internal state are still seen as equal
 * @param pObj the object to be compared with this one
 */
public boolean equals(Object pObj)
{
    boolean result = false;
    if ((this.iId != null) && (pObj != null) && (pObj instanceof A_TGroup))
    {
        // Only the id is compared. A group whose id is null equals nothing, not even itself.
        result = this.iId.equals(((A_TGroup) pObj).getId());
    }
    return (result);
}

public int hashCode()
{
    // Like equals, this depends on the id only.
    return ((this.iId == null) ? 0 : this.iId.hashCode());
}

public A_TGroup clone()
{
    try
    {
        // Object.clone copies fields shallowly, so the copy shares iCreated's Date and keeps the
        // same dirty bits.
        return ((A_TGroup) super.clone());
    }
    catch (CloneNotSupportedException exc)
    {
        throw(new RuntimeException("A_TGroup should be cloneable", exc));
    }
}

public String getId()
{
    return (this.iId);
}

public void setId(String pId)
{
    this.iId = pId;
    // The bit is set even when the id is unchanged, yet getColsToUpd never emits the id.
    this.iDirtyFlags |= sFId;
}

public Date getCreated()
{
    return (this.iCreated);
}

public void setCreated(Date pVal)
{
    // same becomes true when both values are null or are equal, so only a real change marks
    // sFCreated.
    boolean same = false;
    if (pVal != null)
    {
        same = pVal.equals(this.iCreated);
    }
    else if (this.iCreated == null)
    {
        same = true;
    }
    if (!same)
    {
        this.iCreated = pVal;
        this.iDirtyFlags |= sFCreated;
    }
}

public String getName()
{
    return (this.iName);
}

public void setName(String pName)
{
    // The check applies only when the limit is positive, so -1 or 0 disables it. With a limit of
    // 64, a 65-character name throws; null always passes.
    if (pName != null && pName.length() > sLengths[A_IIF.sAEGroupsColName] && 0 < sLengths[A_IIF.sAEGroupsColName])
    {
        throw(new IllegalArgumentException("Name too long: " + pName.length()));
    }
    this.iName = pName;
    this.iDirtyFlags |= sFName;
}

public boolean isAdmin()
{
    // Any other stored value, including null, reads as false.
    return ("Y".equals(this.iAdmin));
}

public void setAdmin(boolean pAdmin)
{
    // Leaving here when nothing changes keeps sFAdmin unset.
    if (pAdmin == this.isAdmin())
    {
        return;
    }
    this.iAdmin = pAdmin ? "Y" : "N";
    this.iDirtyFlags |= sFAdmin;
}

private boolean IsDirty(int pF)
{
    return ((iDirtyFlags & pF) != 0);
}

public void ClearDirtyFlags()
{
    this.iDirtyFlags = 0;
}

public Hashtable<String, Object> getColsToUpd()
{
    Hashtable ht = new Hashtable(2 + 3);
    if (IsDirty(sFName))
    {
        // A null name is stored as BG_TAnyNull.sInstance, because Hashtable rejects null values.
        ht.put(A_IIF.sAEGroupsCols[A_IIF.sAEGroupsColName], (this.iName != null) ? (Object) this.iName : BG_TAnyNull.sInstance);
    }
    if (IsDirty(sFAdmin))
    {
        ht.put(A_IIF.sAEGroupsCols[A_IIF.sAEGroupsColAdmin], isAdmin() ? "Y" : "N");
    }
    if (ht.size() <= 0)
    {
        // The method returns null rather than an empty map when no listed column is dirty, so
        // callers must check for null.
        ht = null;
    }
    return (ht);
}

public final void BG_Pack(BG_IOutputStream pStream) throws IOException
{
    pStream.WriteObject(sVersion1);
    pStream.WriteObject(iId);
    // The dirty bits travel with the object, so an unpacked copy still knows its pending changes.
    pStream.PushBG_TInt32(iDirtyFlags);
    pStream.WriteObject(iName);
    pStream.WriteObject(iCreated);
    pStream.WriteObject(iAdmin);
}

public final void BG_UnPack(BG_IInputStream pStream) throws IOException
{
    // Fields are read in exactly the order BG_Pack writes them; any change must be made in both
    // methods.
    Number n = (Number) pStream.ReadObject();
    short version = n.shortValue();
    iId = (String) pStream.ReadObject();
    iDirtyFlags = pStream.PullBG_TInt32();
    iName = (String) pStream.ReadObject();
    iCreated = (Date) pStream.ReadObject();
    iAdmin = (String) pStream.ReadObject();
}

public void BG_WriteTo(PrintWriter pWriter) throws IOException
{
    BG_THumanReadableOutputStream s = new BG_THumanReadableOutputStream(pWriter);
    String indent = s.IndentString();
    s.WriteRawln("");
    //Header
    s.WriteRaw(indent);
    s.WriteRaw("[ Version ] = ");
    s.WriteObject(sVersion1);
    //Body
    s.WriteRaw(indent);
    s.WriteRaw("[ Id ] = ");
    s.WriteObject(iId);
    //Fields
    s.WriteRaw(indent);
    s.WriteRaw("[ DirtyFlags ] = ");
    s.WriteObject(new Integer(iDirtyFlags));
    s.WriteRaw(indent);
    s.WriteRaw("[ Name ] = ");
    s.WriteObject(iName);
    s.WriteRaw(indent);
    s.WriteRaw("[ Created ] = ");
    s.WriteObject(iCreated);
    s.WriteRaw(indent);
    s.WriteRaw("[ Admin ] = ");
    s.WriteObject(iAdmin);
}

public void BG_ReadFrom(StreamTokenizer pStreamTokenizer) throws IOException, BG_EHRSyntaxError
{
    BG_THumanReadableInputStream s = new BG_THumanReadableInputStream(pStreamTokenizer);
}
}
