/*
 * Client-side proxy for a remote "ElemServer" service reached through a BGM_TClient. Most public
 * methods pack an element group ("pyr" or "elm"), a short method code and up to three parameters
 * into a Hashtable with MakeRPC. They send it with iSrv.RPC and a timeout, then cast the reply to
 * the expected type, copying Vectors into arrays where needed. Object2Bytes and Bytes2Object
 * convert between objects and the human-readable stream format, and serialization reuses one
 * static buffer guarded by sStrLock.
 */
package com.ralletor.bg.core.server.elm;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public
class ELM_TProxy
{
    /**
     * Boxed Byte used only as the monitor for sBuf and sBGOut; new Byte always creates a distinct
     * instance, so this lock is not shared with cached Byte values.
     */
    private static Byte sStrLock = new Byte((byte) 1);

    /**
     * Shared serialization buffer, created lazily by InstallStreaming and reset on each
     * Object2Bytes call; it is set back to null after any result larger than 16384 bytes.
     */
    private static ByteArrayOutputStream sBuf;
    /**
     * Writer over sBuf; it is always created and discarded together with sBuf, so the two never
     * refer to different buffers.
     */
    private static BG_THumanReadableOutputStream sBGOut;

    /**
     * Client used by every RPC call; it stays null after the protected constructor until a
     * subclass assigns it.
     */
    protected BGM_TClient iSrv;

    /**
     * Builds the client for the ElemServer service at aServer; any exception from that constructor
     * reaches the caller.
     */
    public
    ELM_TProxy(String aServer) throws Exception
    {
        iSrv = new BGM_TClient(aServer, "ElemServer");
    }

    /**
     * Sets the address first, then calls Reconnect only when aDisconnected is false; passing true
     * leaves an addressed client that has not been asked to connect.
     */
    public
    ELM_TProxy(String aServer, boolean aDisconnected) throws Exception
    {
        iSrv = new BGM_TClient();
        iSrv.SetConnectionAddress(aServer, "ElemServer");
        if (!aDisconnected) iSrv.Reconnect();
    }

    /**
     * Stores the given client reference itself, so CancelConnection on this proxy acts on the same
     * client that other holders use.
     */
    public
    ELM_TProxy(final BGM_TClient aSrv)
    {
        iSrv = aSrv;
    }

    protected
    ELM_TProxy()
    {
    }

    public
    void CancelConnection()
    {
        iSrv.CancelConnection();
    }

    public
    BGM_TClient GetBGMClient()
    {
        return (iSrv);
    }

    public
    boolean MarkHotForViewing(Object o, boolean aHot) throws Exception
    {
        // The cast makes a non-URL argument fail with ClassCastException before any request is
        // built; the original o is what gets sent as P1.
        BG_TURL theURL = (BG_TURL) o;
        Hashtable theHT = MakeRPC("pyr", "MarkHFV", o, aHot ? Boolean.TRUE : Boolean.FALSE, null);
        // This call uses a timeout of 50000, shorter than the 20000-and-up values elsewhere would
        // suggest by order; the Boolean reply is unboxed directly.
        return ((Boolean) iSrv.RPC(50000, theHT)).booleanValue();
    }

    public
    boolean RequestViewFilesDeletion(BG_TURL[] aURLs, boolean aReason, Object aDeviceBlackList) throws Exception
    {
        // A null or empty array returns false without contacting the server.
        if (aURLs == null) return (false);
        if (aURLs.length <= 0) return (false);
        Vector theURLs = new Vector(aURLs.length);
        // The lock is on a fresh local Vector, so no other thread can contend for it.
        synchronized (theURLs)
        {
            for (int ix = 0; ix < aURLs.length; ++ix)
            {
                theURLs.addElement(aURLs[ix]);
            }
        }

        // aDeviceBlackList goes as P3 and is left out of the request when null.
        Hashtable theHT = MakeRPC("pyr", "CleanHFV", theURLs, aReason ? Boolean.TRUE : Boolean.FALSE, aDeviceBlackList);
        return ((Boolean) iSrv.RPC(20000, theHT)).booleanValue();
    }

    public
    int DeleteViewData(BG_TURL[] aURLs) throws Exception
    {
        // A null or empty array returns 0 and sends nothing.
        if (aURLs == null) return (0);
        if (aURLs.length <= 0) return (0);
        Vector theURLs = new Vector(aURLs.length);
        synchronized (theURLs)
        {
            for (int ix = 0; ix < aURLs.length; ++ix)
            {
                theURLs.addElement(aURLs[ix]);
            }
        }

        Hashtable theHT = MakeRPC("pyr", "DVD", theURLs, null, null);
        return ((Integer) iSrv.RPC(20000, theHT)).intValue();
    }

    public
    byte VerifyViewFiles(BG_TURL aURL) throws Exception
    {
        // The reply is a single status Byte, unboxed as it stands.
        Hashtable theHT = MakeRPC("pyr", "VFV", aURL, null, null);
        return (((Byte) iSrv.RPC(20000, theHT)).byteValue());
    }

    public
    byte[] VerifyViewFiles(BG_TURL aURL, Vector<String> aExtensions) throws Exception
    {
        Hashtable theHT = MakeRPC("pyr", "VFVL", aURL, aExtensions, null);
        // The reply is expected to be a Vector of Byte, one per position; for example a reply of
        // [1, 0] becomes the array {1, 0}.
        Vector theLen = (Vector) iSrv.RPC(20000, theHT);
        byte[] theRet = new byte[theLen.size()];
        int ix = 0;
        // A non-Byte element throws ClassCastException, and a null element throws
        // NullPointerException.
        for (Iterator theIter = theLen.iterator(); theIter.hasNext(); ) theRet[ix++] = ((Byte) theIter.next()).byteValue();
        return (theRet);
    }

    public
    void ReconfigureVFG() throws Exception
    {
        Hashtable theHT = MakeRPC("pyr", "CFSVFG", null, null, null);
        // The reply is discarded, so only an exception signals failure.
        iSrv.RPC(20000, theHT);
    }

    public
    boolean UseElem(String aElemType, String aElemName, String aInstanceID) throws ELM_ENoPermException, Exception
    {
        Hashtable theHT = MakeRPC("elm", "use", aElemType, aElemName, aInstanceID);
        // The "elm" calls use a timeout of 180000, except misctrf, which uses a longer one.
        return ((Boolean) iSrv.RPC(180000, theHT)).booleanValue();
    }

    public
    void UnUseElem(String aElemType, String aElemName, String aInstanceID) throws Exception
    {
        Hashtable theHT = MakeRPC("elm", "unuse", aElemType, aElemName, aInstanceID);
        iSrv.RPC(180000, theHT);
    }

    public
    String[] WhoUsesElem(String aElemType, String aElemName) throws Exception
    {
        // P3 is null here, so the request carries only P1 and P2.
        Hashtable theHT = MakeRPC("elm", "whouses", aElemType, aElemName, null);
        Vector theInst = (Vector) iSrv.RPC(180000, theHT);
        String[] theRet = new String[theInst.size()];
        // copyInto throws ArrayStoreException if the reply holds anything other than Strings.
        theInst.copyInto(theRet);
        return (theRet);
    }

    public
    String[] UsedElem(String aElemType, String aInstanceID, int aElemClass) throws Exception
    {
        // The class code is boxed, so P3 is always present in this request.
        Hashtable theHT = MakeRPC("elm", "used", aElemType, aInstanceID, new Integer(aElemClass));
        Vector theInst = (Vector) iSrv.RPC(180000, theHT);
        String[] theRet = new String[theInst.size()];
        theInst.copyInto(theRet);
        return (theRet);
    }

    public
    String[] GetTicRecentlyUsed(String aTIChainType, int aElemCount) throws Exception
    {
        // Passes a null type, which MakeRPC drops, so the request has no P3.
        return (GetTicRecentlyUsed(aTIChainType, null, aElemCount));
    }

    public
    String[] GetTicRecentlyUsed(String aTIChainType, String aTIType, int aElemCount) throws Exception
    {
        // The count goes as P2 and aTIType as P3, which is not the order of this method's
        // arguments.
        Hashtable theHT = MakeRPC("elm", "TLRU", aTIChainType, new Integer(aElemCount), aTIType);
        Vector theInst = (Vector) iSrv.RPC(180000, theHT);
        String[] theList = new String[theInst.size()];
        theInst.copyInto(theList);
        return (theList);
    }

    public
    void MarkTicUsed(String aTIChainType, String aTIID) throws Exception
    {
        Hashtable theHT = MakeRPC("elm", "TU", aTIChainType, aTIID, null);
        iSrv.RPC(180000, theHT);
    }

    public
    void AddTicFav(String aTIChainType, Vector aTIIDs) throws Exception
    {
        Hashtable theHT = MakeRPC("elm", "ATF", aTIChainType, aTIIDs, null);
        iSrv.RPC(180000, theHT);
    }

    public
    void RemTicFav(String aTIChainType, Vector aTIIDs) throws Exception
    {
        Hashtable theHT = MakeRPC("elm", "RTF", aTIChainType, aTIIDs, null);
        iSrv.RPC(180000, theHT);
    }

    public
    void ReplTicFav(String aTIChainType, String aOldTIID, String aNewTIID) throws Exception
    {
        // The old ID is sent as P2 and the new ID as P3.
        Hashtable theHT = MakeRPC("elm", "MTF", aTIChainType, aOldTIID, aNewTIID);
        iSrv.RPC(180000, theHT);
    }

    public
    void SwapTicFav(String aTIChainType, String aTI1ID, String aTI2ID) throws Exception
    {
        Hashtable theHT = MakeRPC("elm", "STF", aTIChainType, aTI1ID, aTI2ID);
        iSrv.RPC(180000, theHT);
    }

    public
    String[] GetTicFavorites(String aTIChainType, int aElemCount) throws Exception
    {
        Hashtable theHT = MakeRPC("elm", "TF", aTIChainType, new Integer(aElemCount), null);
        Vector theInst = (Vector) iSrv.RPC(180000, theHT);
        String[] theList = new String[theInst.size()];
        theInst.copyInto(theList);
        return (theList);
    }

    public
    int CopyTicFavorites(String aFromTIChainType, String aToTIChainType) throws Exception
    {
        Hashtable theHT = MakeRPC("elm", "CTFUsr", aFromTIChainType, aToTIChainType, null);
        // Returns the server's Integer reply unboxed.
        return (((Integer) iSrv.RPC(180000, theHT)).intValue());
    }

    public
    String[] ListMiscSetting(String aPrefix) throws Exception
    {
        // Every misc-setting call checks the prefix except TransferMiscSetting, which sends
        // whatever it is given.
        if (aPrefix == null || aPrefix.length() <= 0) throw new Exception("Prefix must be specified.");
        Hashtable theHT = MakeRPC("elm", "misclist", aPrefix, null, null);
        Vector theInst = (Vector) iSrv.RPC(180000, theHT);
        String[] theList = new String[theInst.size()];
        theInst.toArray(theList);
        return (theList);
    }

    public
    byte[] RetrieveMiscSetting(String aPrefix, String aKey) throws Exception
    {
        if (aPrefix == null || aPrefix.length() <= 0) throw new Exception("Prefix must be specified.");
        if (aKey == null || aKey.length() <= 0) throw new Exception("Key must be specified.");
        byte[] theRet = null;

        Hashtable theHT = MakeRPC("elm", "miscretr", aPrefix, aKey, null);
        Object theData = iSrv.RPC(180000, theHT);
        // A reply that is not a BG_TDataBlock, including null, yields null; an empty block also
        // yields null, so callers see no difference between the two.
        if (theData instanceof BG_TDataBlock)
        {
            theRet = ((BG_TDataBlock) theData).GetData();
            if (theRet.length <= 0) theRet = null;
        }
        return (theRet);
    }

    public
    ArrayList<byte[]> RetrieveMiscSetting(String aPrefix, Vector<String> aKeyList) throws Exception
    {
        if (aPrefix == null || aPrefix.length() <= 0) throw new Exception("Prefix must be specified.");
        if (aKeyList == null || aKeyList.size() <= 0) throw new Exception("Keys must be specified.");

        // Uses the same method code as the single-key form, but P2 is the key Vector and the reply
        // is cast to a Vector of blocks.
        Hashtable theHT = MakeRPC("elm", "miscretr", aPrefix, aKeyList, null);
        Vector theData = (Vector) iSrv.RPC(180000, theHT);

        ArrayList<byte[]> alRet = new ArrayList<>(theData.size() + 1);

        // Each block maps to one list entry in reply order, and empty data becomes null, so the
        // list has as many entries as the reply.
        for (BG_TDataBlock obj : (Vector<BG_TDataBlock>) theData)
        {
            byte[] aData = obj.GetData();
            if (aData.length > 0)
                alRet.add(aData);
            else
                alRet.add(null);
        }
        return (alRet);
    }

    public
    boolean StoreMiscSetting(String aPrefix, String aKey, byte[] aData) throws Exception
    {
        if (aPrefix == null || aPrefix.length() <= 0) throw new Exception("Prefix must be specified.");
        if (aKey == null || aKey.length() <= 0) throw new Exception("Key must be specified.");
        // The raw bytes are wrapped in a BG_TDataBlock before being sent as P3.
        Hashtable theHT = MakeRPC("elm", "miscstore", aPrefix, aKey, new BG_TDataBlock(aData));
        return ((Boolean) iSrv.RPC(180000, theHT)).booleanValue();
    }

    public
    int RemoveMiscSetting(String aPrefix, String aKey) throws Exception
    {
        if (aPrefix == null || aPrefix.length() <= 0) throw new Exception("Prefix must be specified.");
        // aKey is not checked here; a null key drops P2 from the request, and the server's Integer
        // reply is returned.
        Hashtable theHT = MakeRPC("elm", "miscrem", aPrefix, aKey, null);
        return (((Integer) iSrv.RPC(180000, theHT)).intValue());
    }

    public
    int TransferMiscSetting(String aSrcPrefix, String aDstPrefix) throws Exception
    {
        Hashtable theHT = MakeRPC("elm", "misctrf", aSrcPrefix, aDstPrefix, null);
        // Uses the longest timeout in this class, 650000.
        return (((Integer) iSrv.RPC(650000, theHT)).intValue());
    }

    public
    Object EvaluateScript(String aScript, String aDataParam) throws Exception
    {
        Hashtable theHT = MakeRPC("elm", "sceval", aScript, aDataParam, null);
        // The raw reply is returned without any cast or conversion.
        return (iSrv.RPC(180000, theHT));
    }

    public
    Object Bytes2Object(byte[] aBytes) throws Exception
    {
        // Reads one object from the byte array as the inverse of Object2Bytes.
        return (new BG_THumanReadableInputStream(new ByteArrayInputStream(aBytes)).ReadObject());
    }

    public
    byte[] Object2Bytes(Object aObj) throws Exception
    {
        byte[] theRet;
        // The whole reset, write and copy sequence runs under the lock because the buffer and
        // writer are static and shared by every instance and thread.
        synchronized (sStrLock)
        {
            // Recreates the buffer and writer if an earlier large result had dropped them.
            InstallStreaming();
            // Clears the bytes left from the previous call so the output holds only aObj.
            sBuf.reset();
            sBGOut.WriteObject(aObj);
            // toByteArray returns a new array, so the result stays intact when the buffer is
            // reused.
            theRet = sBuf.toByteArray();
            // Drop an oversized shared buffer so it is recreated small next time.
            if (theRet.length > (4096*4))
            {
                // For example, a 20000-byte result exceeds 4096*4 = 16384, so the next call starts
                // over with a 4096-byte buffer.
                sBuf = null;
                sBGOut = null;
            }
        }
        return (theRet);
    }

    /**
     * Checks sBuf once outside the lock and again inside it, so only one thread creates the pair;
     * Object2Bytes already holds the same lock, which Java monitors allow to be re-entered.
     */
    private static
    void InstallStreaming()
    {
        if (sBuf == null)
        {
            synchronized (sStrLock)
            {
                if (sBuf == null)
                {
                    sBuf = new ByteArrayOutputStream(4096);
                    sBGOut = new BG_THumanReadableOutputStream(sBuf);
                }
            }
        }
    }

    protected static
    Vector Arr2ShortVec(short[] aShorts)
    {
        // A null array yields an empty Vector rather than null.
        if (aShorts == null) return (new Vector(1));
        Vector theRet = new Vector(aShorts.length + 1);
        synchronized (theRet)
        {
            // Each short is boxed in order; for example {3, 7} becomes a Vector holding 3 and 7.
            for (int ix = 0; ix < aShorts.length; ++ix) theRet.addElement(new Short(aShorts[ix]));
        }
        return (theRet);
    }

    protected static
    Hashtable<String, Object> MakeRPC(String aElemType, String aMethod, Object aParam1, Object aParam2, Object aParam3)
    {
        // The keys are ElemType, M and P1 to P3; for example MakeRPC("elm", "unuse", "T", "N",
        // null) yields four entries, with no P3.
        Hashtable<String, Object> theHT = new Hashtable<>(5);
        synchronized (theHT)
        {
            theHT.put("ElemType", aElemType);
            theHT.put("M", aMethod);
            // Null parameters are skipped because Hashtable.put throws NullPointerException on a
            // null value.
            if (aParam1 != null) theHT.put("P1", aParam1);
            if (aParam2 != null) theHT.put("P2", aParam2);
            if (aParam3 != null) theHT.put("P3", aParam3);
        }
        return (theHT);
    }

    protected static
    Hashtable MakeRPC(String aElemType, String aMethod, Object aParam1, Object aParam2, Object aParam3, Object aParam4)
    {
        // Same layout as the three-parameter form, plus P4, with the same rule of leaving out null
        // values.
        Hashtable theHT = new Hashtable(6);
        synchronized (theHT)
        {
            theHT.put("ElemType", aElemType);
            theHT.put("M", aMethod);
            if (aParam1 != null) theHT.put("P1", aParam1);
            if (aParam2 != null) theHT.put("P2", aParam2);
            if (aParam3 != null) theHT.put("P3", aParam3);
            if (aParam4 != null) theHT.put("P4", aParam4);
        }
        return (theHT);
    }

}
