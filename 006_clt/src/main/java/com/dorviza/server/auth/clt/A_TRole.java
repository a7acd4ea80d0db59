/*
 * Holds one role record in memory and records which fields have changed. Each setter ORs a bit
 * into iDirtyFlags, and getColsToUpd reports only the name, keyed by its entry in sAERolesCols.
 * BG_Pack and BG_UnPack move the fields through a stream in one fixed order, with the version
 * first. A static array shared by all instances, set with SetLengths, limits the name length.
 */
package com.dorviza.server.auth.clt;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Date;
import java.util.Hashtable;

public final class A_TRole implements Cloneable, BG_IPackable, BG_IHumanReadable
{
private static final Short sVersion1 = new Short((short) 1);
/**
 * Each of the four slots starts at -1, meaning no limit, and the array is shared by every
 * instance.
 */
private static int sLengths[] = new int[A_IIF.sAERolesCols.length];
/**
 * The flags are powers of two, so setting the name and created date gives 2 | 4 = 6.
 */
private static final int sFId = 1;
private static final int sFName = 2;
private static final int sFCreated = 4;

private int iDirtyFlags;
private String iId;
private String iName;
private Date iCreated;

static
{
    for (int i = 0; i < sLengths.length; i++)
    {
        sLengths[i] = -1;
    }
}

public A_TRole()
{
    iDirtyFlags = 0;
}

/**
 * Sets the maximum lengths of property fields checked in the setter methods. Specify -1 for no limit.
 * @param pLens the lengths of the fields. <b>The order has to be exactly the same as the one of sAERolesCols from the A_IIF interface!</b>
 */
public static void SetLengths(int[] pLens)
{
    // This stores the caller's own array, with no copy. It needs at least two entries, because
    // setName reads index 1.
    sLengths = pLens;
}

/**
 * Equality if object is an A_TRole + has the same id
 * By nature two A_TRole with the same id but different internal state are still seen as equal
 * @param pObj the object to be compared with this one
 */
public boolean equals(Object pObj)
{
    boolean result = false;
    if ((this.iId != null) && (pObj != null) && (pObj instanceof A_TRole))
    {
        // Only the id is compared, and a role whose id is null is equal to nothing.
        result = this.iId.equals(((A_TRole) pObj).getId());
    }
    return (result);
}

public int hashCode()
{
    // The hash comes from the id alone, consistent with equals.
    return ((this.iId != null) ? this.iId.hashCode() : 0);
}

public A_TRole clone()
{
    try
    {
        // The clone is shallow, so the Date in iCreated is shared with the original.
        return ((A_TRole) super.clone());
    }
    catch (CloneNotSupportedException exc)
    {
        throw(new RuntimeException("A_TRole should be cloneable", exc));
    }
}

public String getId()
{
    return (this.iId);
}

public void setId(String pId)
{
    this.iId = pId;
    // The bit is set even for an unchanged id, although getColsToUpd never emits the id.
    this.iDirtyFlags |= sFId;
}

public Date getCreated()
{
    return (this.iCreated);
}

public void setCreated(Date pVal)
{
    boolean same = false;
    if (pVal != null)
    {
        // Only a real change of the date sets sFCreated; two nulls or two equal dates count as the
        // same.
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
    // A positive limit is enforced and -1 or 0 skips the check. With a limit of 32, a 40-character
    // name throws.
    if (pName != null && pName.length() > sLengths[A_IIF.sAERolesColName] && 0 < sLengths[A_IIF.sAERolesColName])
    {
        throw(new IllegalArgumentException("Name too long: " + pName.length()));
    }
    this.iName = pName;
    this.iDirtyFlags |= sFName;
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
    Hashtable<String, Object> ht = new Hashtable<>(2 + 3);
    if (IsDirty(sFName))
    {
        // Unlike A_TGroup, the name goes in as it is, with no null placeholder.
        ht.put(A_IIF.sAERolesCols[A_IIF.sAERolesColName], this.iName);
    }
    if (ht.size() <= 0)
    {
        // With nothing dirty, callers get null rather than an empty map.
        ht = null;
    }
    return (ht);
}

public final void BG_Pack(BG_IOutputStream pStream) throws IOException
{
    pStream.WriteObject(sVersion1);
    pStream.WriteObject(iId);
    // The dirty bits are packed too, so a receiver can still tell what changed.
    pStream.PushBG_TInt32(iDirtyFlags);
    pStream.WriteObject(iName);
    pStream.WriteObject(iCreated);
}

public final void BG_UnPack(BG_IInputStream pStream) throws IOException
{
    // The read order mirrors BG_Pack exactly.
    Number n = (Number) pStream.ReadObject();
    short version = n.shortValue();
    iId = (String) pStream.ReadObject();
    iDirtyFlags = pStream.PullBG_TInt32();
    iName = (String) pStream.ReadObject();
    iCreated = (Date) pStream.ReadObject();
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
}

public void BG_ReadFrom(StreamTokenizer pStreamTokenizer) throws IOException, BG_EHRSyntaxError
{
    BG_THumanReadableInputStream s = new BG_THumanReadableInputStream(pStreamTokenizer);
}

/**
 * Returns null for both null and empty input. It leaves the value unchanged when pLength is
 * negative or the text is shorter, and otherwise cuts it to pLength characters, so "abcdef" with 4
 * gives "abcd".
 */
private static final String Truncate(String pVal, final int pLength)
{
    if (pVal == null)
    {
        return (pVal);
    }
    if (pVal.length() <= 0)
    {
        pVal = null;
    }
    else if (pLength < 0)
    {
        // no truncation
    }
    else if (pVal.length() < pLength)
    {
        // no truncation
    }
    else
    {
        pVal = pVal.substring(0, pLength);
    }
    return (pVal);
}
}
