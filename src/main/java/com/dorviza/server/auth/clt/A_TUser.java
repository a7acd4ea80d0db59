/*
 * Holds one user account row as a mutable value object. Its setters check lengths against a
 * shared, externally settable column-length table and record changed fields in a bitmask of dirty
 * flags. getColsToUpd turns those flags into a column-name-to-value map, using the column names in
 * A_IIF.sAEUsersCols at the same indexes as sLengths; the flags accumulate until ClearDirtyFlags.
 * BG_Pack and BG_UnPack serialize the fields in one fixed order, flags included, and BG_WriteTo
 * prints them in labelled form. Identity for equals and hashCode is the id alone.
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
import java.util.Objects;

public final class A_TUser
    implements Cloneable,BG_IPackable,BG_IHumanReadable
{
    /**
     * Version tag written first by BG_Pack; BG_UnPack compares the tag it reads with version 2 to
     * decide whether the SysAdm field follows.
     */
    private static final Short sVersion1 = new Short((short)1);
    private static final Short sVersion2 = new Short((short)2);

    
    // hack to allow setting the column lengths from outside
    // entries left at -1 (set in static block below) disable the column length check
    private static int[] sLengths = new int[A_IIF.sAEUsersCols.length];
    static
    {
        for (int i = 0; i < sLengths.length; i++)
        {
            sLengths[i] = -1;
        }
    }
    
    /**
     * Replaces the table for every instance at once; the array reference is stored, not copied,
     * and it needs at least 16 entries because the setters index up to 15. A positive entry is a
     * maximum length, e.g. sLengths[2] = 30 lets setName accept 30 characters and throw for 31;
     * zero or negative disables the check.
     */
    public static void SetLengths(int aLengths[])
    {
        sLengths = aLengths;
    }



    // field identifiers (dirty flags)
    private static final int sFId = 1;
    /**
     * Each flag is a distinct power of two, so flags combine with | in iDirtyFlags; e.g. setting
     * type and name gives 2 | 4 = 6.
     */
    private static final int sFTyp = 2;
    private static final int sFName = 4;
    private static final int sFEMail = 8;
    private static final int sFDisplayName = 16;
    private static final int sFDescription = 32;
    private static final int sFLanguage = 64;

    private static final int sFSysAdm = 128;

    // dirty flags
    private int iDirtyFlags = 0;

    // class members
    private String iId;
    /**
     * Account type code: "D", "I" and "W" are tested by the is...User predicates; any other value,
     * null included, counts as an IDP user.
     */
    private String iTyp;
    private String iName;
    private String iDisplayName;
    private Date iCreated;
    private Date iLastLogon;
    private String iEMail;
    private String iDescription;
    /**
     * Holds "Y" or "N" once setAdmin has run, null before; isAdmin is true only for "Y".
     */
    private String iAdmin;
    private String iLanguage;
    private String iSysAdm;
    // the "typ2" column of the users table (A_IIF): "A" marks an agent account
    private String iTyp2;

    /**
     * Equal only when this user has a non-null id and the other object is an A_TUser with the same
     * id; a user with a null id equals nothing, not even itself, and all other fields are ignored.
     */
    public boolean equals(Object aObject)
    {
        boolean rResult = false;
        if (iId != null && aObject != null)
        {
            if (aObject instanceof A_TUser)
            {
                String id = ((A_TUser)aObject).getId();
                rResult = iId.equals(id);
            }
        }
        return rResult;
    }

    public int hashCode()
    {
        // Consistent with equals: the id's hash, or 0 when the id is null.
        return iId != null ? iId.hashCode() : 0;
    }

    public A_TUser clone()
    {
        try
        {
            // Object.clone makes a shallow copy, so the Date fields are shared with the original
            // and the dirty flags are copied along.
            return (A_TUser)super.clone();
        }
        catch (CloneNotSupportedException cnse) // should be impossible
        {
            throw new RuntimeException("A_TUser should be cloneable",cnse);
        }
    }


    public String getId() { return iId; }
    public Date getCreated() { return iCreated; }
    public Date getLastLogon() { return iLastLogon; }
    public String getType() { return iTyp; }
    public String getDisplayName() { return iDisplayName; }
    public String getEMail() { return iEMail; }
    public String getName() { return iName; }
    public String getDescription() { return iDescription; }
    /**
     * The "en" fallback applies only when reading; the field itself stays null, so getColsToUpd
     * leaves the language column out.
     */
    public String getLanguage() { return iLanguage != null ? iLanguage : "en"; }
    public boolean isAdmin() { return "Y".equals(iAdmin); }
    public boolean isSysAdm() { return "Y".equals(iSysAdm); }
    public String getType2() { return iTyp2; }
    public boolean isADUser() { return "D".equals(iTyp); }
    public boolean isAEUser() { return "I".equals(iTyp); }
    public boolean isWinUser() { return "W".equals(iTyp); }
    public boolean isIDPUser() // catch all for other users that authenticate with IDP system
    {
        return !"I".equals(iTyp) && !"W".equals(iTyp) && !"D".equals(iTyp);
    }

    public void setId(String aId)
    {
        iId = aId;
        iDirtyFlags |= sFId;
    }

    public void setCreated(Date aCreated)
    {
        iCreated = aCreated;
    }

    public void setLastLogon(Date aLastLogon)
    {
        iLastLogon = aLastLogon;
    }

    public void setType(String aType)
    {
        // The check runs only when the configured length at index 1 is positive; null is always
        // accepted.
        if (aType != null && aType.length() > sLengths[1] && 0 < sLengths[1])
        {
            throw new IllegalArgumentException("Type too long: " + aType.length());
        }
        iTyp = aType;
        // Type, name and id are marked dirty on every call, even when the value is unchanged.
        iDirtyFlags |= sFTyp;
    }

    public void setName(String aName)
    {
        if (aName != null && aName.length() > sLengths[2] && 0 < sLengths[2])
        {
            throw new IllegalArgumentException("Name too long: " + aName.length());
        }
        iName = aName;
        iDirtyFlags |= sFName;
    }

    public void setDisplayName(String aDisplayName)
    {
        if (aDisplayName != null && aDisplayName.length() > sLengths[9] && 0 < sLengths[9])
        {
            throw new IllegalArgumentException("DisplayName too long: " + aDisplayName.length());
        }
        // Marked dirty only on an actual change, so setting the same value again does not add the
        // column to getColsToUpd.
        if (!Objects.equals(iDisplayName,aDisplayName))
        {
            iDisplayName = aDisplayName;
            iDirtyFlags |= sFDisplayName;
        }
    }

    public void setEMail(String aEMail)
    {
        if (aEMail != null && aEMail.length() > sLengths[5] && 0 < sLengths[5])
        {
            throw new IllegalArgumentException("EMail too long: " + aEMail.length());
        }
        if (!Objects.equals(iEMail,aEMail))
        {
            iEMail = aEMail;
            iDirtyFlags |= sFEMail;
        }
    }

    public void setDescription(String aDescription)
    {
        if (aDescription != null && aDescription.length() > sLengths[14] && 0 < sLengths[14])
        {
            throw new IllegalArgumentException("Description too long: " + aDescription.length());
        }
        if (!Objects.equals(iDescription,aDescription))
        {
            iDescription = aDescription;
            iDirtyFlags |= sFDescription;
        }
    }

    public void setLanguage(String aLanguage)
    {
        if (aLanguage != null && aLanguage.length() > sLengths[15] && 0 < sLengths[15])
        {
            throw new IllegalArgumentException("Language-code too long: " + aLanguage.length());
        }
        if (!Objects.equals(iLanguage,aLanguage))
        {
            iLanguage = aLanguage;
            iDirtyFlags |= sFLanguage;
        }
    }

    public void setAdmin(boolean aAdmin)
    {
        iAdmin = aAdmin ? "Y" : "N";
    }

    public void setSysAdm(boolean aSysAdm)
    {
        // isSysAdm treats null as false, so setSysAdm(false) on a null field changes nothing and
        // sets no flag, while setSysAdm(true) stores "Y" and marks it.
        if (isSysAdm() != aSysAdm)
        {
            iSysAdm = aSysAdm ? "Y" : "N";
            iDirtyFlags |= sFSysAdm;
        }
    }

    private boolean IsDirty(int aFlag) { return (iDirtyFlags & aFlag) != 0; }
    public void ClearDirtyFlags() { iDirtyFlags = 0; }
    
    /**
     * On a fresh user, setName("x") followed by setSysAdm(true) yields the name column (index 2)
     * and the SysAdm column (index 17). When nothing qualifies, the method returns null rather
     * than an empty map.
     */
    public Hashtable<String,Object> getColsToUpd()
    {
        // optimise, in most cases only a few fields will be changed
        Hashtable<String,Object> m = new Hashtable<String,Object>(5);
        if (IsDirty(sFTyp)) { m.put(A_IIF.sAEUsersCols[1],iTyp); }
        if (IsDirty(sFName)) { m.put(A_IIF.sAEUsersCols[2],iName); }
        if (IsDirty(sFDisplayName)) { m.put(A_IIF.sAEUsersCols[9],iDisplayName); }
        // Hashtable rejects null values, so email, description and language are left out when
        // dirty but null.
        if (IsDirty(sFEMail) && iEMail != null) { m.put(A_IIF.sAEUsersCols[5],iEMail); }
        if (IsDirty(sFDescription) && iDescription != null) { m.put(A_IIF.sAEUsersCols[14],iDescription); }
        if (IsDirty(sFLanguage) && iLanguage != null) { m.put(A_IIF.sAEUsersCols[15],iLanguage); }
        if (IsDirty(sFSysAdm)) { m.put(A_IIF.sAEUsersCols[17],iSysAdm); }
        if (m.size() <= 0) { m = null; }
        return m;
    }

    public final void BG_Pack(BG_IOutputStream aOos) throws IOException
    {
        // The write order must match BG_UnPack read for read; the leading version tag lets the
        // reader tell whether trailing fields are present.
        aOos.WriteObject(sVersion2);
        aOos.WriteObject(iId);
        aOos.PushBG_TInt32(iDirtyFlags);
        aOos.WriteObject(iTyp);
        aOos.WriteObject(iName);
        aOos.WriteObject(iCreated);
        aOos.WriteObject(iEMail);
        aOos.WriteObject(iAdmin);
        aOos.WriteObject(iDisplayName);
        aOos.WriteObject(iLastLogon);
        aOos.WriteObject(iDescription);
        aOos.WriteObject(iLanguage);
        aOos.WriteObject(iSysAdm);
    }
    
    public final void BG_UnPack(BG_IInputStream aIis) throws IOException
    {
        // Read through Number so any numeric tag converts to a short; a version-1 stream leaves
        // iSysAdm as it was before the call.
        short version = ((Number)aIis.ReadObject()).shortValue();
        iId = (String)aIis.ReadObject();
        iDirtyFlags = aIis.PullBG_TInt32();
        iTyp = (String)aIis.ReadObject();
        iName = (String)aIis.ReadObject();
        iCreated = (Date) aIis.ReadObject();
        iEMail = (String)aIis.ReadObject();
        iAdmin = (String)aIis.ReadObject();
        iDisplayName = (String) aIis.ReadObject();
        iLastLogon = (Date) aIis.ReadObject();
        iDescription = (String)aIis.ReadObject();
        iLanguage = (String)aIis.ReadObject();
        // the SysAdm field is only present from version 2 on
        if (sVersion2.shortValue() == version)
            iSysAdm = (String)aIis.ReadObject();
    }

    public void BG_WriteTo(PrintWriter aOutputStream) throws IOException
    {
        // Each field goes out as the indent string, a bracketed label and the value, in the same
        // order as BG_Pack.
        BG_THumanReadableOutputStream os = new BG_THumanReadableOutputStream(aOutputStream);
        String indent = os.IndentString();

        os.WriteRawln("");
        os.WriteRaw(indent);
        os.WriteRaw("[ Version ] = ");
        os.WriteObject(sVersion1);
        os.WriteRaw(indent);
        os.WriteRaw("[ Id ] = ");
        os.WriteObject(iId);
        os.WriteRaw(indent);
        os.WriteRaw("[ DirtyFlags ] = ");
        os.WriteObject(new Integer(iDirtyFlags));
        os.WriteRaw(indent);
        os.WriteRaw("[ Type ] = ");
        os.WriteObject(iTyp);
        os.WriteRaw(indent);
        os.WriteRaw("[ Name ] = ");
        os.WriteObject(iName);
        os.WriteRaw(indent);
        os.WriteRaw("[ Created ] = ");
        os.WriteObject(iCreated);
        os.WriteRaw(indent);
        os.WriteRaw("[ EMail ] = ");
        os.WriteObject(iEMail);
        os.WriteRaw(indent);
        os.WriteRaw("[ Admin ] = ");
        os.WriteObject(iAdmin);
        os.WriteRaw(indent);
        os.WriteRaw("[ DisplayName ] = ");
        os.WriteObject(iDisplayName);
        os.WriteRaw(indent);
        os.WriteRaw("[ LastLogon ] = ");
        os.WriteObject(iLastLogon);
        os.WriteRaw(indent);
        os.WriteRaw("[ Description ] = ");
        os.WriteObject(iDescription);
        os.WriteRaw(indent);
        os.WriteRaw("[ Language ] = ");
        os.WriteObject(iLanguage);
        os.WriteRaw(indent);
        os.WriteRaw("[ SysAdm ] = ");
        os.WriteObject(iSysAdm);
    }

    public void BG_ReadFrom(StreamTokenizer aInputStream) throws IOException, BG_EHRSyntaxError
    {
        BG_THumanReadableInputStream is = new BG_THumanReadableInputStream(aInputStream);
    }
    
    public String FQUN() 
    {
        return FQUN(iTyp,iName);
    }
    
    /**
     * Type "W" gives the bare name; anything else gives type + "::" + name, e.g. ("I", "bob")
     * becomes "I::bob", and a null type yields "null::bob" through string concatenation.
     */
    public static String FQUN(String aUserType,String aUserName) 
    {
        if ("W".equals(aUserType)/*USERT_WINDOWS*/) {
            return aUserName; 
        }
        return aUserType+"::"+aUserName;
    }
    
}
