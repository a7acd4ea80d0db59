package com.dorviza.server.buc.clt;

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
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/**
* A tuple / row in the Applications Authorizations table.
* These are the tuples in the "appauths" table.
*/
public final class BUC_TAppAuth implements Cloneable, BG_IPackable, BG_IHumanReadable
{
    // ---------------------------------------------------- CONSTANTS --------------------------------------------------

    //
    // Microsoft Azure
    static final String
    sMSAuthEndpoint     = "https://login.microsoftonline.com/{tenantID}/oauth2/v2.0/authorize";

    //
    // IMAP en SMTP rechten
    public static final String
    sMSMailScope        = "offline_access https://outlook.office.com/IMAP.AccessAsUser.All https://outlook.office.com/SMTP.Send";

    public static final String
    sO4BScope           = "offline_access https://graph.microsoft.com/Files.ReadWrite.All";

    //
    // Google
    static final String
    sGoogleAuthEndpoint = "https://accounts.google.com/o/oauth2/auth";

    static final String
    sGoogleMailScope    = "https://mail.google.com";
    //
    // Volledige Drive rechten
    static final String
    sGDrivev3Scope      = "https://www.googleapis.com/auth/drive";


    //
    // Default redirect URI.
    public final static String
    sDefaultRedirectUri1 = "urn:ietf:wg:oauth:2.0:oob";

    // ------------------------------------------------- STATIC VARIABLES ----------------------------------------------

    private static final Short
    sVersion1 = (short)1;               // Initial version

    /**
     * BG_Pack always writes this version. BG_UnPack reads Att1 only from streams that carry it.
     */
    private static final Short
    sVersion2 = (short)2;               // Added Att1 member.



    /**
     * One entry per sAppAuthsCols column, indexed by the BUC_IIF.sAppAuthsCol* constants. A
     * negative entry means no limit. The array is static, so every instance shares the same
     * limits.
     */
    private static int[]
    sLengths = new int[BUC_IIF.sAppAuthsCols.length];            // The maximum length for each field.

    // -------------------------------------------------- FIELDS FLAGS -------------------------------------------------
    static
    {
        // Every limit stays -1 until SetLengths is called.
        for (int i = 0; i < sLengths.length; i++)
        {
            sLengths[i] = -1;                               // No maximum.
        }   // End for loop.
    }   // End <clinit>



    /**
     * One bit per field whose setter tracks changes. Id, Protocol and CreationDate have no bit.
     */
    static final int
    sFName      = 0x00000001;
    static final int
    sFDescription   = 0x00000002;
    static final int
    sFUser      = 0x00000004;
    static final int
    sFClientId  = 0x00000008;
    static final int
    sFClientSecret  = 0x00000010;
    static final int
    sFRefreshToken  = 0x00000020;
    static final int
    sFTenant    = 0x00000040;

    static final int
    sFAtt1      = 0x00000080;


    // --------------------------------------------------- STATIC METHODS ------------------------------------------------

    /**
    * Change the maximum field lengths of the fields in the AppAuth database.
    * @param iNewLengths The new maximum field lengths for the fields in the AppAuth database.
    *                   Indexing this array runs on the public static final fields in the
    *                   BUC_IIF.sAppAuth...
    */
    public static void SetLengths(final int [] iNewLengths)
    {
        // Stores the caller's array itself, not a copy, so later writes to it change the limits.
        // An array shorter than 11 makes setAtt1 throw ArrayIndexOutOfBoundsException.
        sLengths = iNewLengths;
    }   // End SetLengths.






    // ------------------------------------------------------ FIELDS ------------------------------------------------------
    private String
    iId;            // The AppAuth id.


    private String
    iName;          // The name of the AppAuth in the store.


    private String
    iProtocol;      // The Protocol that uses the AppAuth like Google Drive or MS OneDrive

    private String
    iAtt1;

    private String
    iDescription;


    private Date
    iCreationDate;


    private String
    iTenant;        // Microsoft tenant.

    private String
    iUser;

    private String
    iClientId;

    private String
    iClientSecret;

    private String
    iRefreshToken;

    // ----------------------------------- OVERRIDE Object IMPLEMENTATION ----------------------------------------------

    @Override
    public boolean equals(Object iOther)
    {
        boolean result = false;
        // Identity is the id alone. With a null id the tuple equals nothing, not even itself.
        if (iId != null && iOther != null && iOther instanceof BUC_TAppAuth)
        {
            BUC_TAppAuth tmp = (BUC_TAppAuth)iOther;
            result = iId.equals(tmp.getId());
        }   // End if.

        return result;
    }   // End equals.



    @Override
    public BUC_TAppAuth clone()
    {
        BUC_TAppAuth ret = null;
        try
        {
            // This is a shallow copy: the clone shares the same Date object and carries the same
            // dirty flags.
            ret = (BUC_TAppAuth)super.clone();
        }   // End try.
        catch (final CloneNotSupportedException exc)
        {
            // Unreachable, because this class implements Cloneable.
            throw new InternalError();
        }   // End catch.
        return ret;
    }   // End clone.
    // ------------------------------------------ ACCESSORS --------------------------------------------------------------

    public String getId()
    {
        return  iId;
    }   // End getId.

    public String getName()
    {
        return iName;
    }   // End getName.

    public String getProtocol()
    {
        return iProtocol;
    }   // End getProtocol.

    public String getAtt1()
    {
        return iAtt1;
    }
    
    public String getDescription()
    {
        return iDescription;
    }   // End getDescription.

    public String getTenant()
    {
        return iTenant;
    }   // End getTenant.


    public String getUser()
    {
        return iUser;
    }   // End getUser.

    public Date getCreationDate()
    {
        return iCreationDate;
    }   // End getCreationDate.

    public String getClientId()
    {
        return iClientId;
    }   // End getClientId.

    public String getClientSecret()
    {
        return iClientSecret;
    }   // End getClientSecret.

    public String getRefreshToken()
    {
        return iRefreshToken;
    }   // End getRefreshToken





    // ------------------------------------  MUTATORS -----------------------------------------------------------
    public void setId(final String iValue)
    {
        // Id, protocol and creation date are stored directly, with no length check and no dirty
        // bit, so GetColsToUpd never includes them.
        iId = iValue;
    }   // End setId.

    public void setProtocol(final String iValue)
    {
        iProtocol = iValue;
    }   // End setProtocol.

    public void setCreationDate(Date iValue)
    {
        iCreationDate = iValue;
    }   // End setCreationDate.

    public void setName(final String iValue)
    {
        // Null passes through. A value at or over the limit throws before any field changes.
        final String s = CheckLength(iValue, sLengths[BUC_IIF.sAppAuthsColName]);

        // b means "unchanged": the strings are equal, or both are null. Only a real change sets
        // the dirty bit, so assigning the same value again causes no update.
        boolean b = false;
        if (s != null)
        {
            b = s.equals(iName);
        }   // End if.
        else if (iName == null)
        {
            b = true;
        }   // End else if.

        if (b == false)
        {
            // Changed.
            iName = s;
            iDirtyFlags |= sFName;
        }   // End if.
    }   // End setName.



    public void setAtt1(final String iValue)
    {
        final String s = CheckLength(iValue, sLengths[BUC_IIF.sAppAuthsColAtt1]);

        boolean b = false;
        if (s != null)
        {
            b = s.equals(iAtt1);
        }   // End if.
        else if (iAtt1 == null)
        {
            b = true;
        }   // End else if.

        if (b == false)
        {
            // Changed.
            iAtt1 = s;
            iDirtyFlags |= sFAtt1;
        }   // End if.
    }   // End setAtt1.    
    


    
    
    public void setDescription(final String iValue)
    {
        final String s = CheckLength(iValue, sLengths[BUC_IIF.sAppAuthsColDescription]);

        boolean b = false;
        if (s != null)
        {
            b = s.equals(iDescription);
        }   // End if.
        else if (iDescription == null)
        {
            b = true;
        }   // End else if.

        if (b == false)
        {
            // Changed.
            iDescription = s;
            iDirtyFlags |= sFDescription;
        }   // End if.
    }   // End setDescription.


    public void setTenant(final String iValue )
    {
        final String s = CheckLength(iValue, sLengths[BUC_IIF.sAppAuthsColTenant]);

        boolean b = false;
        if (s != null)
        {
            b = s.equals(iTenant);
        }   // End if.
        else if (iTenant == null)
        {
            b = true;
        }   // End else if.

        if (b == false)
        {
            // Changed.
            iTenant = s;
            iDirtyFlags |= sFTenant;
        }   // End if.
    }   // End setTenant.


    public void setUser(final String iValue)
    {
        final String s = CheckLength(iValue, sLengths[BUC_IIF.sAppAuthsColUser]);

        boolean b = false;
        if (s != null)
        {
            b = s.equals(iUser);
        }   // End if.
        else if (iUser == null)
        {
            b = true;
        }   // End else if.

        if (b == false)
        {
            // Changed.
            iUser = s;
            iDirtyFlags |= sFUser;
        }   // End if.
    }   // End setUser.

    public void setClientId(final String iValue)
    {
        final String s = CheckLength(iValue, sLengths[BUC_IIF.sAppAuthsColClientId]);

        boolean b = false;
        if (s != null)
        {
            b = s.equals(iClientId);
        }   // End if.
        else if (iClientId == null)
        {
            b = true;
        }   // End else if.

        if (b == false)
        {
            // Changed.
            iClientId = s;
            iDirtyFlags |= sFClientId;
        }   // End if.
    }   // End setClientId.

    public void setClientSecret(final String iValue)
    {
        final String s = CheckLength(iValue, sLengths[BUC_IIF.sAppAuthsColClientSecret]);

        boolean b = false;
        if (s != null)
        {
            b = s.equals(iClientSecret);
        }   // End if.
        else if (iClientSecret == null)
        {
            b = true;
        }   // End else if.

        if (b == false)
        {
            // Changed.
            iClientSecret = s;
            iDirtyFlags |= sFClientSecret;
        }   // End if.
    }   // End setClientSecret.

    public void setRefreshToken(final String iValue)
    {
        final String s = CheckLength(iValue, sLengths[BUC_IIF.sAppAuthsColRefreshToken]);

        boolean b = false;
        if (s != null)
        {
            b = s.equals(iRefreshToken);
        }   // End if.
        else if (iRefreshToken == null)
        {
            b = true;
        }   // End else if.

        if (b == false)
        {
            // Changed.
            iRefreshToken = s;
            iDirtyFlags |= sFRefreshToken;
        }   // End if.
    }   // End setRefreshToken




    // ----------------------------------------------------- DIRTY ------------------------------------------------------------------
    private int
    iDirtyFlags = 0x00000000;


    private boolean IsDirty(final int iFlag)
    {
        boolean b = false;



        // True if any bit of iFlag is set, so a combined mask asks whether any of those fields is
        // dirty.
        if ((iDirtyFlags & iFlag) != 0x000000000)
        {
            b = true;
        }   // End if.

        return b;
    }   // End IsDirty.


    public void ClearDirtyFlags()
    {
        iDirtyFlags = 0x00000000;
    }   // End ClearDirtyFlags.



    /**
    * Clear the dirty state of one or more fields in this tuple. 
    */
    public void ClearDirtyFlag(final int iValue)
    {
        // iValue may combine several sF flags with OR. Bits outside it keep their state.
        iDirtyFlags &= ~iValue;
    }   // End ClearDirtyFlag.



    /**
     * Maps column name to value for dirty fields only. Returns null, not an empty map, when
     * nothing is dirty. Dirty flags are left set.
     */
    public Map<String,Object> GetColsToUpd()
    {
        Map<String,Object> tmp = new Hashtable<String,Object>(5);

        boolean b = IsDirty(sFName);
        if (b == true)
        {
            tmp.put(BUC_TProxy.AppAuthsColumnName(BUC_IIF.sAppAuthsColName), (iName != null ? iName : BG_TAnyNull.sInstance));
        }   // End if.


        b = IsDirty(sFAtt1);
        if (b == true)
        {
            // Hashtable rejects null values, so a field cleared to null is sent as
            // BG_TAnyNull.sInstance.
            tmp.put(BUC_TProxy.AppAuthsColumnName(BUC_IIF.sAppAuthsColAtt1), iAtt1 != null ? iAtt1 : BG_TAnyNull.sInstance);
        }   // End if.


        b = IsDirty(sFDescription);
        if (b == true)
        {
            tmp.put(BUC_TProxy.AppAuthsColumnName(BUC_IIF.sAppAuthsColDescription), (iDescription != null ? iDescription : BG_TAnyNull.sInstance));
        }   // End if.

        b = IsDirty(sFTenant);
        if (b == true)
        {
            tmp.put(BUC_TProxy.AppAuthsColumnName(BUC_IIF.sAppAuthsColTenant), (iTenant != null ? iTenant : BG_TAnyNull.sInstance));
        }   // End if.

        b = IsDirty(sFUser);
        if (b == true)
        {
            tmp.put(BUC_TProxy.AppAuthsColumnName(BUC_IIF.sAppAuthsColUser), (iUser != null ? iUser : BG_TAnyNull.sInstance));
        }   // End if.

        b = IsDirty(sFClientId);
        if (b == true)
        {
            tmp.put(BUC_TProxy.AppAuthsColumnName(BUC_IIF.sAppAuthsColClientId), (iClientId != null ? iClientId : BG_TAnyNull.sInstance));
        }   // End if.

        b = IsDirty(sFClientSecret);
        if (b == true)
        {
            tmp.put(BUC_TProxy.AppAuthsColumnName(BUC_IIF.sAppAuthsColClientSecret), (iClientSecret != null ? iClientSecret : BG_TAnyNull.sInstance));
        }   // End if.

        b = IsDirty(sFRefreshToken);
        if (b == true)
        {
            tmp.put(BUC_TProxy.AppAuthsColumnName(BUC_IIF.sAppAuthsColRefreshToken), (iRefreshToken != null ? iRefreshToken : BG_TAnyNull.sInstance));
        }   // End if.




        if (tmp.size() <= 0)
        {
            tmp = null;
        }   // End if.
        return tmp;
    }   // End GetColsToUpd.





    // --------------------------------------------------- BG_TPackable IMPLEMENTATION ---------------------------------
    public final void BG_Pack(BG_IOutputStream iStream)
    throws  IOException
    {
        // Write order: version, dirty flags, then the fields. BG_UnPack must read in the same
        // order. Att1 goes last so the fields before it keep the version-1 layout.
        iStream.WriteObject(BUC_TAppAuth.sVersion2);
        iStream.PushBG_TInt32(iDirtyFlags);
        iStream.WriteObject(iId);
        iStream.WriteObject(iName);
        iStream.WriteObject(iProtocol);
        iStream.WriteObject(iDescription);
        iStream.WriteObject(iCreationDate);
        iStream.WriteObject(iTenant);
        iStream.WriteObject(iUser);
        iStream.WriteObject(iClientId);
        iStream.WriteObject(iClientSecret);
        iStream.WriteObject(iRefreshToken);
        iStream.WriteObject(iAtt1);
    }   // End BG_Pack.



    public final void BG_UnPack(BG_IInputStream iStream)
    throws  IOException
    {
        final Short v = (Short)iStream.ReadObject();
        // Dirty flags travel with the tuple, so changes made before packing are still pending
        // after unpacking.
        iDirtyFlags = iStream.PullBG_TInt32();
        iId = (String)iStream.ReadObject();
        iName = (String)iStream.ReadObject();
        iProtocol = (String)iStream.ReadObject();
        iDescription = (String)iStream.ReadObject();
        iCreationDate = (Date)iStream.ReadObject();
        iTenant = (String)iStream.ReadObject();
        iUser = (String)iStream.ReadObject();
        iClientId = (String)iStream.ReadObject();
        iClientSecret = (String)iStream.ReadObject();
        iRefreshToken = (String)iStream.ReadObject();
        // A version-1 stream has no Att1, so iAtt1 keeps whatever value it already had.
        if (BUC_TAppAuth.sVersion2.equals(v))
        {
            iAtt1 = (String)iStream.ReadObject();
        }   // End if.
    }   // End BG_UnPack.



    public void BG_WriteTo(PrintWriter iWriter)
    throws  IOException
    {
        // Writes each field on its own indented line as "[ Name ] = value". This order is
        // independent of BG_Pack.
        final BG_THumanReadableOutputStream os = new BG_THumanReadableOutputStream(iWriter);
        final String i = os.IndentString();

        os.WriteRawln("");
        os.WriteRaw(i);
        os.WriteRaw("[ Version ] = ");
        os.WriteObject(BUC_TAppAuth.sVersion1);

        os.WriteRaw(i);
        os.WriteRaw("[ DirtyFlags ] = ");
        os.WriteObject(Integer.valueOf(iDirtyFlags), true);

        os.WriteRaw(i);
        os.WriteRaw("[ Id ] = ");
        os.WriteObject(iId);

        os.WriteRaw(i);
        os.WriteRaw("[ Name ] = ");
        os.WriteObject(iName);

        os.WriteRaw(i);
        os.WriteRaw("[ Protocol ] = ");
        os.WriteObject(iProtocol);

        os.WriteRaw(i);
        os.WriteRaw("[ Att1 ] = ");
        os.WriteObject(iAtt1);
        
        os.WriteRaw(i);
        os.WriteRaw("[ Description ] = ");
        os.WriteObject(iDescription);


        os.WriteRaw(i);
        os.WriteRaw("[ CreationDate ] = ");
        os.WriteObject(iCreationDate);


        os.WriteRaw(i);
        os.WriteRaw("[ Tenant ] = ");
        os.WriteObject(iTenant);

             
        os.WriteRaw(i);
        os.WriteRaw("[ User ] = ");
        os.WriteObject(iUser);
        

        os.WriteRaw(i);
        os.WriteRaw("[ ClientId ] = ");
        os.WriteObject(iClientId);


        os.WriteRaw(i);
        os.WriteRaw("[ ClientSecret ] = ");
        os.WriteObject(iClientSecret);


        os.WriteRaw(i);
        os.WriteRaw("[ RefreshToken ] = ");
        os.WriteObject(iRefreshToken);
    }   // End BG_WriteTo.



    public void BG_ReadFrom(StreamTokenizer iTokenizer)
    throws  IOException, BG_EHRSyntaxError
    {
        new BG_THumanReadableInputStream(iTokenizer);

    }   // End BG_ReadFrom.


    /**
    * Help routine to check a value against the maximum column length.
    * Throws an IllegalArgumentException when the value is too long.
    * @param  iToCheck      The string to check against the maximum database column length.
    * @param  iMaxLength    The maximum length, negative for no maximum.
    */
    private static final String CheckLength(final String iToCheck, final int iMaxLength)
    {
        // It returns the input unchanged or throws. A value is accepted only if its length is below iMaxLength; with a limit of 10,
        // a 10-character string throws.
        String s = iToCheck;

        if (s != null)
        {
            if (iMaxLength >= 0)
            {
                if (s.length() >= iMaxLength)
                {
                    throw new IllegalArgumentException();
                }   // End if.
            }   // End if.
        }   // End if.

        return s;
    }   // End CheckLength.

    /**
     * Builds the OAuth 2 authorization URL for M365, O4B, GMAIL and GDv3; any other protocol
     * throws UnsupportedOperationException. clientId and state are appended without encoding, so
     * they must already be URL-safe.
     */
    public static String getAuthorizationUrl(String protocol, String tenant, String clientId, String redirectUri, String state) throws UnsupportedEncodingException
    {
        if (clientId == null)
        {
            throw new IllegalArgumentException("clientId");
        }   // End if.
        String response_mode    = "query";
        String endpoint         = null;
        String scope            = null;
        if (BUC_IIF.sProtMail365.equals(protocol) || BUC_IIF.sProtOneDrive4B.equals(protocol))
        {
            if (tenant == null)
            {
                throw new IllegalArgumentException("tenant");
            }   // End if.
            // The braces are escaped because replaceAll treats its first argument as a regular
            // expression.
            endpoint = BUC_TAppAuth.sMSAuthEndpoint.replaceAll("\\{tenantID\\}", tenant);
            if (BUC_IIF.sProtMail365.equals(protocol))
            {
                scope = BUC_TAppAuth.sMSMailScope;
            }   // End if.
            else if (BUC_IIF.sProtOneDrive4B.equals(protocol))
            {
                scope = BUC_TAppAuth.sO4BScope;
            }   // End else if.
        }   // End if.
        else if ( BUC_IIF.sProtGMail.equals(protocol) || BUC_IIF.sProtGDrivev3.equals(protocol) )
        {
            endpoint  = BUC_TAppAuth.sGoogleAuthEndpoint;
            if (BUC_IIF.sProtGMail.equals(protocol))
            {
                scope   = BUC_TAppAuth.sGoogleMailScope;
            }   // End if.
            else if  (BUC_IIF.sProtGDrivev3.equals(protocol) ) 
            {
                scope   = BUC_TAppAuth.sGDrivev3Scope;
            }
            //
            if ( redirectUri == null )
                redirectUri = sDefaultRedirectUri1;
        }   // End else if.
        else
        {
            throw new UnsupportedOperationException(protocol);
        }   // End else.
        // Only the Google protocols get a default redirect URI. M365 and O4B must pass one, or
        // this throws.
        if (redirectUri == null)
        {
            throw new IllegalArgumentException("redirectUri");
        }   // End if.
        //
        final StringBuilder b = new StringBuilder(250);
        b.append(endpoint);
        b.append("?client_id=");
        b.append(clientId);
        b.append("&scope=");
        // URLEncoder form-encodes the scope: spaces between scopes become '+', and ':' and '/'
        // become %3A and %2F.
        b.append(URLEncoder.encode(scope,"UTF-8"));
        b.append("&response_type=code");
        if( BUC_IIF.sProtMail365.equals(protocol) || BUC_IIF.sProtOneDrive4B.equals(protocol) )
        {   
            // select_account makes the user choose an account even when already signed in. A
            // Microsoft refresh token depends on offline_access in the scope.
            b.append("&response_mode="); 
            b.append(response_mode);
            b.append("&prompt=select_account");
        }
        //oauth code request for gmail - gdrive
        if (  BUC_IIF.sProtGMail.equals(protocol) || BUC_IIF.sProtGDrivev3.equals(protocol) )
        {
            // access_type=offline asks Google for a refresh token. prompt=consent shows the
            // consent screen again, so a refresh token comes back on each grant, not just the
            // first.
            b.append("&access_type=offline");
            b.append("&prompt=consent");
        }   // End if.
        //
        b.append("&redirect_uri=");
        b.append(URLEncoder.encode(redirectUri,"UTF-8"));
        if (state != null)
        {
            b.append("&state=");
            b.append(state);
        }   // End if.
        // Example for GMAIL with clientId "abc" and null redirectUri and state:
        // sGoogleAuthEndpoint + "?client_id=abc&scope=<encoded
        // scope>&response_type=code&access_type=offline&prompt=consent&redirect_uri=urn%3Aietf%3Awg%3Aoauth%3A2.0%3Aoob".
        return b.toString();
    }   // End getAuthorizationUrl.
    // ------------------------------------------- INNER CLASS -----------------------------------------------------------


     /**
    * Inner class for a Google/Microsoft App access token.
    */
    public static class TAccessToken
    {
        public String
        iValue;
        /**
         * Both fields are public and mutable. The constructor takes the expiry first and the token
         * value second.
         */
        public long
        iValidUntil;

        /**
        * Construct a new AccessToken with the provided expiration time and the token value.
        * @param iExpires   The time until which this access token is valid.
        * @param iValue     The access token.
        */
        public TAccessToken(long iExpires, String iValue)
        {
            iValidUntil = iExpires;
            this.iValue = iValue;
        }   // End Constructor.
    }   // End class TAccessToken.

}   // End final class BUC_TAppAuth.
