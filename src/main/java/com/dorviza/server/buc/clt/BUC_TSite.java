/*
 * Holds one upload/download site record, with its connection details, credentials and key
 * material, and tracks which fields changed since the dirty flags were last cleared. String
 * setters cut values to per-column limits held in a static array shared by every instance. They
 * set a field's dirty bit only when the stored value actually changes. GetColsToUpd turns the
 * dirty bits into a column-name-to-value table. BG_Pack, BG_UnPack and BG_WriteTo carry a version,
 * the dirty mask and all thirteen fields in one fixed order.
 */
package com.dorviza.server.buc.clt;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Date;
import java.util.Hashtable;

// -----------------------------------------------------------------------------
// CLASS    : BUC_TSite
//
//		This files contains the definition of an upload/download site.
// -----------------------------------------------------------------------------
public final class BUC_TSite implements Cloneable, BG_IPackable, BG_IHumanReadable {

    // -=-=-=-=-=-=-
    // CONSTANTS
    // =-=-=-=-=-=-=

    // -=-=-=-=-=-=-
    // Versions

    private static final Short sVersion1 = (short) (1);

    // maximum column lengths, -1 means no limit
    private static int[] sLengths = new int[BUC_IIF.sUplSiteCols.length];

    static {
        // Every column starts with no length limit (-1) until SetLengths replaces the array.
        for (int i = 0; i < sLengths.length; i++) {
            sLengths[i] = -1;
        }
    }

    /**
     * Replaces the shared array reference, so the new limits apply to every instance, but only on
     * later setter calls; values already stored are not cut again. Setters read indices 1, 2, 3,
     * 5, 6, 7, 9, 11 and 12, so a shorter array makes setKeyDesc throw
     * ArrayIndexOutOfBoundsException.
     */
    public static void SetLengths(int[] pLengths) {
        sLengths = pLengths;
    }

    /**
     * One bit per field, OR-ed together in iDirtyFlags; for example, dirty host and user give
     * 0x0020 | 0x0040 = 0x0060.
     */
    public static final int sFId = 0x0001;
    public static final int sFProtocol = 0x0002;
    public static final int sFName = 0x0004;
    public static final int sFDescription = 0x0008;
    public static final int sFCreationDate = 0x0010;
    public static final int sFHost = 0x0020;
    public static final int sFUser = 0x0040;
    public static final int sFPassword = 0x0080;
    public static final int sFPrivKey = 0x0100;
    public static final int sFPassPhrase = 0x0200;
    public static final int sFPubKey = 0x0400;
    public static final int sFKnownHosts = 0x0800;
    public static final int sFKeyDesc = 0x1000;

    /**
     * These take column names by position from BUC_IIF.sUplSiteCols, so the positions must stay
     * aligned with that array.
     */
    public static final String sPassword = BUC_IIF.sUplSiteCols[7];
    public static final String sPrivKey = BUC_IIF.sUplSiteCols[8];
    public static final String sPassPhrase = BUC_IIF.sUplSiteCols[9];
    public static final String sPubKey = BUC_IIF.sUplSiteCols[10];
    public static final String sKnownHosts = BUC_IIF.sUplSiteCols[11];
    public static final String sPrivKeyCLOB = BUC_IIF.sUplSiteCols[13];
    public static final String sPubKeyCLOB = BUC_IIF.sUplSiteCols[14];

    // -=-=-=-=-=-=-
    // FIELDS
    // -=-=-=-=-=-=-

    private int iDirtyFlags = 0;

    // the site ID
    private String iId;
    // the protocol
    private String iProtocol;
    // the name of the site
    private String iName;
    // the optional description of the site
    private String iDescription;
    // the creation date
    private Date iCreationDate;
    // the host server
    private String iHost;
    // the user on the server
    private String iUser;
    // the password on the server
    private String iPassword;
    // private key
    private byte[] iPrivKey;
    // passphrase for private key
    private String iPassPhrase;
    // public key
    private byte[] iPubKey;
    // known hosts
    private String iKnownHosts;
    // key desc
    private String iKeyDesc;

    /**
     * Two sites are equal when their names are equal; a site whose name is null is equal to
     * nothing, not even itself.
     */
    public boolean equals(Object pThat) {
        boolean res = false;
        if (iName != null && pThat != null && (pThat instanceof BUC_TSite)) {
            res = iName.equals(((BUC_TSite) pThat).getName());
        }
        return res;
    }

    /**
     * Uses only the name, matching equals; because setName changes the hash, a site used as a hash
     * key should be removed before it is renamed.
     */
    public int hashCode() {
        return iName != null ? iName.hashCode() : 0;
    }

    /**
     * Object.clone gives a shallow copy: the dirty flags are copied, while the key arrays and the
     * Date are shared with the original. InternalError marks a case that cannot occur, since the
     * class implements Cloneable.
     */
    public Object clone() {
        Object res = null;
        try {
            res = super.clone();
        } catch (CloneNotSupportedException e) {
            throw
                    new InternalError();
        }
        return res;
    }

    // ---------------------------------------------------------------------------------

    public String getId() {
        return iId;
    }

    public String getProtocol() {
        return iProtocol;
    }

    /**
     * Get the name of the upload site.
     *
     * @return the name of the upload site.
     */

    public String getName() {
        return iName;
    }

    public String getDescription() {
        return iDescription;
    }

    public Date getCreationDate() {
        return iCreationDate;
    }

    public String getHost() {
        return iHost;
    }

    public String getUser() {
        return iUser;
    }

    public String getPassword() {
        return iPassword;
    }

    /**
     * Returns the stored array itself; changing its bytes changes this site without setting
     * sFPrivKey, and getPubKey behaves the same way.
     */
    public byte[] getPrivKey() {
        return iPrivKey;
    }

    public String getPassPhrase() {
        return iPassPhrase;
    }

    public byte[] getPubKey() {
        return iPubKey;
    }

    public String getKnownHosts() {
        return iKnownHosts;
    }

    public String getKeyDesc() {
        return iKeyDesc;
    }

    // -=-=-=-=-=-=-
    // SETTORS
    // -=-=-=-=-=-=-

    public void setId(String pId) {
        // Unlike the other setters, this neither truncates nor sets a dirty bit, so the id never
        // appears in GetColsToUpd.
        iId = pId;
    }

    public void setProtocol(String pProtocol) {

        // The value is cut first and then compared, so with a limit of 3, setting "ftps" while
        // "ftp" is stored gives "ftp", which counts as no change and leaves sFProtocol clear.
        String newProtocol = Truncate(pProtocol, sLengths[1]);

        // True when the cut value equals the stored one, including both being null; only a real
        // change stores the value and sets the bit.
        boolean onlyCase = false;
        if (newProtocol != null) {
            onlyCase = newProtocol.equals(iProtocol);
        } else if (iProtocol == null) {
            onlyCase = true;
        }

        if (!onlyCase) {
            iProtocol = newProtocol;
            iDirtyFlags |= sFProtocol;
        }
    }

    public void setName(String pName) {

        // Same cut-compare-flag pattern as setProtocol, using column limit 2; the host, user,
        // password, pass phrase, known hosts and key description setters repeat it with their own
        // indices.
        String newName = Truncate(pName, sLengths[2]);

        boolean onlyCase = false;
        if (newName != null) {
            onlyCase = newName.equals(iName);
        } else if (iName == null) onlyCase = true;

        if (!onlyCase) {
            iName = newName;
            iDirtyFlags |= sFName;
        }
    }

    public void setDescription(String pDesc) {

        String newDesc = Truncate(pDesc, sLengths[3]);

        boolean onlyCase = false;
        if (newDesc != null) {
            onlyCase = newDesc.equals(iDescription);
        } else if (iDescription == null) onlyCase = true;

        if (!onlyCase) {
            iDescription = newDesc;
            iDirtyFlags |= sFDescription;
        }
    }

    public void setHost(String pHost) {

        String newHost = Truncate(pHost, sLengths[5]);

        boolean onlyCase = false;
        if (newHost != null) {
            onlyCase = newHost.equals(iHost);
        } else if (iHost == null) {
            onlyCase = true;
        }

        if (!onlyCase) {
            iHost = newHost;
            iDirtyFlags |= sFHost;
        }
    }

    public void setUser(String pUser) {

        String newUser = Truncate(pUser, sLengths[6]);

        boolean onlyCase = false;
        if (newUser != null) {
            onlyCase = newUser.equals(iUser);
        } else if (iUser == null) {
            onlyCase = true;
        }

        if (!onlyCase) {
            iUser = newUser;
            iDirtyFlags |= sFUser;
        }
    }

    public void setPassword(String pPassword) {

        String newPassword = Truncate(pPassword, sLengths[7]);

        boolean onlyCase = false;
        if (newPassword != null) {
            onlyCase = newPassword.equals(iPassword);
        } else if (iPassword == null) onlyCase = true;

        if (!onlyCase) {
            iPassword = newPassword;
            iDirtyFlags |= sFPassword;
        }
    }

    public void setPrivKey(byte[] pPrivKey) {

        // Byte keys are neither cut nor compared: the reference is stored and sFPrivKey is set on
        // every call, even for the same array or for null.
        iPrivKey = pPrivKey;
        iDirtyFlags |= sFPrivKey;
    }

    public void setPassPhrase(String pPassPhrase) {

        String newPassPhrase = Truncate(pPassPhrase, sLengths[9]);

        boolean onlyCase = false;
        if (newPassPhrase != null) {
            onlyCase = newPassPhrase.equals(iPassPhrase);
        } else if (iPassPhrase == null) onlyCase = true;

        if (!onlyCase) {
            iPassPhrase = newPassPhrase;
            iDirtyFlags |= sFPassPhrase;
        }
    }

    public void setPubKey(byte[] pPubKey) {

        iPubKey = pPubKey;
        iDirtyFlags |= sFPubKey;
    }

    public void setKnownHosts(String pKnownHosts) {

        String newKnownHosts = Truncate(pKnownHosts, sLengths[11]);

        boolean onlyCase = false;
        if (newKnownHosts != null) {
            onlyCase = newKnownHosts.equals(iKnownHosts);
        } else if (iKnownHosts == null) onlyCase = true;

        if (!onlyCase) {
            iKnownHosts = newKnownHosts;
            iDirtyFlags |= sFKnownHosts;
        }
    }

    public void setKeyDesc(String pKeyDesc) {

        // Column limit index 12 is the highest one any setter reads.
        String newKeyDesc = Truncate(pKeyDesc, sLengths[12]);

        boolean onlyCase = false;
        if (newKeyDesc != null) {
            onlyCase = newKeyDesc.equals(iKeyDesc);
        } else if (iKeyDesc == null) onlyCase = true;

        if (!onlyCase) {
            iKeyDesc = newKeyDesc;
            iDirtyFlags |= sFKeyDesc;
        }
    }

    public void setCreationDate(Date pCreationDate) {

        boolean onlyCase = false;
        // Date.equals compares millisecond instants, so setting an equal Date object leaves
        // sFCreationDate clear.
        if (pCreationDate != null) {
            onlyCase = pCreationDate.equals(iCreationDate);
        } else if (iCreationDate == null) onlyCase = true;

        if (!onlyCase) {
            iCreationDate = pCreationDate;
            iDirtyFlags |= sFCreationDate;
        }
    }

    // -=-=-=-=-=-=-
    // FLAGS OPERATIONS
    // -=-=-=-=-=-=-

    /**
     * Tells if any of the flags in the mask is dirty
     *
     * @return 'true' if a dirty field is found
     */

    private boolean IsDirty(int pMask) {

        // For example, with flags 0x0060, IsDirty(sFHost) is true and IsDirty(sFName) is false.
        return (iDirtyFlags & pMask) != 0;
    }

    public void ClearDirtyFlags() {

        // GetColsToUpd does not reset the flags, so this or ClearDirtyFlag is what makes a later
        // call return only newer changes.
        iDirtyFlags = 0;
    }

    /**
     * Clear a particular dirty flag
     *
     * @param pMask mask of the flag to clear
     */

    public void ClearDirtyFlag(int pMask) {

        // For example, flags 0x0060 with ClearDirtyFlag(sFHost) leave 0x0040, so only the user
        // stays dirty.
        iDirtyFlags &= ~pMask;
    }

    // -=-=-=-=-=-=-
    // PACKING AND UNPACKING OPERATIONS
    // -=-=-=-=-=-=-

    public Hashtable GetColsToUpd() {

        // Builds one entry per dirty field, keyed by the column name that
        // BUC_TProxy.UplSiteColumnName gives for that field's position, 1 to 12.
        Hashtable res = new Hashtable(5);

        // A Hashtable rejects null values, so a field cleared to null is stored as
        // BG_TAnyNull.sInstance. For example, setHost("h") plus setUser(null) over "u" gives host
        // mapped to "h" and user mapped to that marker.
        if (IsDirty(sFProtocol)) res.put(BUC_TProxy.UplSiteColumnName((short) 1), iProtocol != null ? iProtocol : BG_TAnyNull.sInstance);
        if (IsDirty(sFName)) res.put(BUC_TProxy.UplSiteColumnName((short) 2), iName);
        if (IsDirty(sFDescription)) res.put(BUC_TProxy.UplSiteColumnName((short) 3), iDescription);
        if (IsDirty(sFCreationDate)) res.put(BUC_TProxy.UplSiteColumnName((short) 4), iCreationDate);
        if (IsDirty(sFHost)) res.put(BUC_TProxy.UplSiteColumnName((short) 5), iHost != null ? iHost : BG_TAnyNull.sInstance);
        if (IsDirty(sFUser)) res.put(BUC_TProxy.UplSiteColumnName((short) 6), iUser != null ? iUser : BG_TAnyNull.sInstance);
        if (IsDirty(sFPassword)) res.put(BUC_TProxy.UplSiteColumnName((short) 7), iPassword != null ? iPassword : BG_TAnyNull.sInstance);
        // Key bytes go in wrapped in BG_TDataBlock rather than as a raw array.
        if (IsDirty(sFPrivKey)) res.put(BUC_TProxy.UplSiteColumnName((short) 8), iPrivKey != null ? new BG_TDataBlock(iPrivKey) : BG_TAnyNull.sInstance);
        if (IsDirty(sFPassPhrase)) res.put(BUC_TProxy.UplSiteColumnName((short) 9), iPassPhrase != null ? iPassPhrase : BG_TAnyNull.sInstance);
        if (IsDirty(sFPubKey)) res.put(BUC_TProxy.UplSiteColumnName((short) 10), iPubKey != null ? new BG_TDataBlock(iPubKey) : BG_TAnyNull.sInstance);
        if (IsDirty(sFKnownHosts)) res.put(BUC_TProxy.UplSiteColumnName((short) 11), iKnownHosts != null ? iKnownHosts : BG_TAnyNull.sInstance);
        if (IsDirty(sFKeyDesc)) res.put(BUC_TProxy.UplSiteColumnName((short) 12), iKeyDesc != null ? iKeyDesc : BG_TAnyNull.sInstance);

        // With no dirty field the caller receives null, not an empty table.
        if (res.size() <= 0) {
            res = null;
        }

        return res;
    }

    // -=-=-=-=-=-=-=-=-=-=-=-=-=-=
    // IPackable
    // =-=-=-=-=-=-=-=-=-=-=-=-=-=-=

    public final void BG_Pack(BG_IOutputStream pStream) throws IOException {

        // write the version
        pStream.WriteObject(sVersion1);
        // The mask travels with the data, so an unpacked copy keeps the same changed fields; the
        // order of writes here must match the reads in BG_UnPack one for one.
        pStream.PushBG_TInt32(iDirtyFlags);
        pStream.WriteObject(iId);
        pStream.WriteObject(iProtocol);
        pStream.WriteObject(iName);
        pStream.WriteObject(iDescription);
        pStream.WriteObject(iCreationDate);
        pStream.WriteObject(iHost);
        pStream.WriteObject(iUser);
        pStream.WriteObject(iPassword);

        // A null key is written as BG_TAnyNull.sInstance, and BG_UnPack turns any non-block value
        // back into null.
        if (iPrivKey != null) pStream.WriteObject(new BG_TDataBlock(iPrivKey));
        else pStream.WriteObject(BG_TAnyNull.sInstance);

        pStream.WriteObject(iPassPhrase);

        if (iPubKey != null) pStream.WriteObject(new BG_TDataBlock(iPubKey));
        else pStream.WriteObject(BG_TAnyNull.sInstance);

        pStream.WriteObject(iKnownHosts);
        pStream.WriteObject(iKeyDesc);
    }

    // ---------------------------------------------------------------------------------

    public final void BG_UnPack(BG_IInputStream pStream) throws IOException {

        // get the version
        Short v = (Short) pStream.ReadObject();

        // Reads in exactly the order BG_Pack writes, after the version Short; a value of another
        // type fails its cast with ClassCastException.
        iDirtyFlags = pStream.PullBG_TInt32();
        iId = (String) pStream.ReadObject();
        iProtocol = (String) pStream.ReadObject();
        iName = (String) pStream.ReadObject();
        iDescription = (String) pStream.ReadObject();
        iCreationDate = (Date) pStream.ReadObject();
        iHost = (String) pStream.ReadObject();
        iUser = (String) pStream.ReadObject();
        iPassword = (String) pStream.ReadObject();

        Object any = pStream.ReadObject();
        // Only a BG_TDataBlock yields bytes; the null marker or anything else leaves the key null.
        iPrivKey = any instanceof BG_TDataBlock ? ((BG_TDataBlock) any).GetData() : null;
        iPassPhrase = (String) pStream.ReadObject();

        any = pStream.ReadObject();
        iPubKey = any instanceof BG_TDataBlock ? ((BG_TDataBlock) any).GetData() : null;
        iKnownHosts = (String) pStream.ReadObject();
        iKeyDesc = (String) pStream.ReadObject();
    }

    // -=-=-=-=-=-=-=-=-=-=-=-=-=-=
    // IHumanReadable
    // =-=-=-=-=-=-=-=-=-=-=-=-=-=-=

    public void BG_WriteTo(PrintWriter pWriter) throws IOException {

        // Writes a blank line, then each value after the stream's indentation string, in the same
        // order as BG_Pack, starting with the version and the dirty mask.
        BG_THumanReadableOutputStream humStream = new BG_THumanReadableOutputStream(pWriter);
        String indentation = humStream.IndentString();

        // writing the version
        humStream.WriteRawln("");
        humStream.WriteRaw(indentation);
        humStream.WriteObject(sVersion1);

        // writing fields
        humStream.WriteRaw(indentation);
        humStream.WriteObject(Integer.valueOf(iDirtyFlags));
        humStream.WriteRaw(indentation);
        humStream.WriteObject(iId);
        humStream.WriteRaw(indentation);
        humStream.WriteObject(iProtocol);
        humStream.WriteRaw(indentation);
        humStream.WriteObject(iName);
        humStream.WriteRaw(indentation);
        humStream.WriteObject(iDescription);
        humStream.WriteRaw(indentation);
        humStream.WriteObject(iCreationDate);
        humStream.WriteRaw(indentation);
        humStream.WriteObject(iHost);
        humStream.WriteRaw(indentation);
        humStream.WriteObject(iUser);
        humStream.WriteRaw(indentation);
        humStream.WriteObject(iPassword);
        // Here an absent key is written as plain null instead of the BG_TAnyNull marker that
        // BG_Pack uses.
        if (iPrivKey != null) {
            humStream.WriteRaw(indentation);
            humStream.WriteObject(new BG_TDataBlock(iPrivKey));
        } else {
            humStream.WriteRaw(indentation);
            humStream.WriteObject(null);
        }
        humStream.WriteRaw(indentation);
        humStream.WriteObject(iPassPhrase);
        if (iPubKey != null) {
            humStream.WriteRaw(indentation);
            humStream.WriteObject(new BG_TDataBlock(iPubKey));
        } else {
            humStream.WriteRaw(indentation);
            humStream.WriteObject(null);
        }
        humStream.WriteRaw(indentation);
        humStream.WriteObject(iKnownHosts);
        humStream.WriteRaw(indentation);
        humStream.WriteObject(iKeyDesc);
    }

    // ---------------------------------------------------------------------------------

    public void BG_ReadFrom(StreamTokenizer pTokenizer) throws IOException,
            BG_EHRSyntaxError {
        new BG_THumanReadableInputStream(pTokenizer);
    }

    // //////////////////////////////////////////////////////////////////////
    // Private
    // //////////////////////////////////////////////////////////////////////

    private static final String Truncate(String pToTruncate, int pMaxSize) {

        // A null value or a negative limit passes the string through unchanged.
        if (pToTruncate == null) {
            return pToTruncate;
        }
        if (pMaxSize < 0) {
            return pToTruncate;
        }
        // A string shorter than the limit is kept; otherwise the first pMaxSize characters are
        // kept, so "sftp-server" with limit 4 becomes "sftp".
        if (pToTruncate.length() < pMaxSize) {
            return pToTruncate;
        }
        return pToTruncate.substring(0, pMaxSize);
    }
}
