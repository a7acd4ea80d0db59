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

public class ELM_TProxy {
    private static Byte sStrLock = new Byte((byte)1);
    private static ByteArrayOutputStream sBuf;
    private static BG_THumanReadableOutputStream sBGOut;

    protected BGM_TClient iSrv;

    /**
     * Connects at once, because the two-argument client constructor is given the address directly.
     */
    public ELM_TProxy(String aServerAddress) throws Exception
    {
        iSrv = new BGM_TClient(aServerAddress, "ElemServer");
    }

    /**
     * With aLazyConnection true, only the address is stored and the connection is left to the
     * client. With false, Reconnect is called here and any failure surfaces from the constructor.
     */
    public ELM_TProxy(String aServerAddress, boolean aLazyConnection) throws Exception
    {
        iSrv = new BGM_TClient();
        iSrv.SetConnectionAddress(aServerAddress, "ElemServer");
        if(!aLazyConnection)
            iSrv.Reconnect();
    }

    public ELM_TProxy(BGM_TClient aBGMClient)
    {
        iSrv = aBGMClient;
    }

    /**
     * Leaves iSrv null. A subclass must assign it before any request method is called.
     */
    protected ELM_TProxy()
    {
    }

    /**
     * Closes the client's connection. When the protected no-argument constructor was used, iSrv
     * must have been set first, or this throws NullPointerException.
     */
    public void CancelConnection()
    {
        iSrv.CancelConnection();
    }

    public BGM_TClient GetBGMClient()
    {
        return(iSrv);
    }

    public boolean MarkHotForViewing(Object aFileRefs,boolean setHot)throws Exception
    {
        BG_TURL turl = (BG_TURL)aFileRefs;
        Hashtable aReq = MakeRPC("pyr","MarkHFV",aFileRefs, setHot?Boolean.TRUE:Boolean.FALSE, null);
        Object rval = iSrv.RPC(50000, aReq);
        return((Boolean)rval).booleanValue();
    }

    /** Tell Server to remove View Files of the given Files.
     *	@param aFileRefs Stream References
     *	@param immediate deletion flag passed on to the server
     *	@param contents optional extra parameter passed on to the server
     *	@return the flag returned by the server; false if no references were given
     */
    public boolean RequestViewFilesDeletion(BG_TURL[] aFileRefs,boolean immediate,Object contents)throws Exception
    {
        // A null or empty array returns false without contacting the server.
        if(aFileRefs==null)return(false);
        if(aFileRefs.length<=0)return(false);

        // The references are sent as a Vector, in the same order as the array.
        Vector v= new Vector(aFileRefs.length);
        synchronized(v)
        {
            for(int i=0;i<aFileRefs.length;i++)
                v.addElement(aFileRefs[i]);
        }

        Hashtable aReq = MakeRPC("pyr","CleanHFV",v,immediate?Boolean.TRUE:Boolean.FALSE, contents);
        Object rval = iSrv.RPC(20000, aReq);
        return((Boolean)rval).booleanValue();
    }

    /** Tell Server to remove View Data from a data item.
     *	This signal must be sent by a client to indicate that it will no longer use the
     *	data in View files.
     *
     *  @param aFileRefs Array of references to View Streams.
     *	@return the number returned by the server; 0 if no references were given
     */
    public int DeleteViewData(BG_TURL[] aFileRefs)throws Exception
    {
        // A null or empty array returns 0 without a request being made.
        if(aFileRefs==null)return(0);
        if(aFileRefs.length<=0)return(0);

        Vector v= new Vector(aFileRefs.length);
        synchronized(v)
        {
            for(int i=0;i<aFileRefs.length;i++)
                v.addElement(aFileRefs[i]);
        }

        Hashtable aReq = MakeRPC("pyr","DVD",v, null, null);
        Object rval = iSrv.RPC(20000, aReq);
        return(((Integer)rval).intValue());
    }

    /** Ask the Server to verify the View Files of a File.
     *	@param aFileRef Stream Reference of the File
     *	@return the status flag returned by the server
     */
    public byte VerifyViewFiles(BG_TURL aFileRef)throws Exception
    {
        Hashtable aReq = MakeRPC("pyr","VFV",aFileRef, null, null);
        Object rval = iSrv.RPC(20000, aReq);
        return(((Byte)rval).byteValue());
    }

    /** Ask the Server to verify the View Files of a File for a list of paths.
     *	@param aFileRef Stream Reference of the File
     *  @param aPathList the paths to verify
     *	@return one status flag per entry returned by the server
     */
    public byte[] VerifyViewFiles(BG_TURL aFileRef,Vector<String> aPathList)throws Exception
    {
        Hashtable aReq = MakeRPC("pyr","VFVL",aFileRef, aPathList, null);
        Vector rval = (Vector)iSrv.RPC(20000, aReq);
        // The array is sized from the server's reply, not from aPathList. Any element that is not
        // a Byte throws ClassCastException.
        byte[] flagar = new byte[rval.size()];
        int i=0;
        for(Iterator it = rval.iterator();it.hasNext();)
            flagar[i++]=((Byte)(it.next())).byteValue();
        return(flagar);
    }

    /** Instruct the server to reconfigure the view file generator.
     */
    public void ReconfigureVFG()throws Exception
    {
        Hashtable aReq = MakeRPC("pyr","CFSVFG",null, null, null);
        iSrv.RPC(20000, aReq);
    }

    public boolean UseElem(String anElemType,String anElemID,String aClient)throws ELM_ENoPermException,Exception {
        Hashtable aReq = MakeRPC("elm","use", anElemType,anElemID, aClient);
        Object rval = iSrv.RPC(180000, aReq);
        return(((Boolean)rval).booleanValue());
    }

    public void UnUseElem(String anElemType,String anElemID,String aClient)throws Exception {
        Hashtable aReq = MakeRPC("elm","unuse", anElemType,anElemID, aClient);
        iSrv.RPC(180000, aReq);
    }

    public String[] WhoUsesElem(String anElemType,String anElemID)throws Exception {
        Hashtable aReq = MakeRPC("elm","whouses", anElemType,anElemID, null);
        Vector v = (Vector)iSrv.RPC(180000, aReq);
        // Every element of the reply must be a String, or copyInto throws ArrayStoreException.
        String[] rval = new String[v.size()];
        v.copyInto(rval);
        return(rval);
    }

    public String[] UsedElem(String anElemType,String aClient,int aPos)throws Exception {
        Hashtable aReq = MakeRPC("elm","used", anElemType,aClient, new Integer(aPos));
        Vector v = (Vector)iSrv.RPC(180000, aReq);
        String[] rval = new String[v.size()];
        v.copyInto(rval);
        return(rval);
    }

    public String[] GetTicRecentlyUsed(String aClient,int aCount) throws Exception {
        return GetTicRecentlyUsed(aClient, null, aCount);
    }

    public String[] GetTicRecentlyUsed(String aClient,String aUniqueFlag,int aCount) throws Exception {
        // When aUniqueFlag is null, P3 is left out of the request. The two-argument overload
        // relies on this.
        Hashtable aReq = MakeRPC("elm","TLRU",aClient,new Integer(aCount),aUniqueFlag);
        Vector v = (Vector)iSrv.RPC(180000, aReq);
        String[] rval = new String[v.size()];
        v.copyInto(rval);
        return(rval);
    }

    public void MarkTicUsed(String aClient,String aTicket) throws Exception {
        Hashtable aReq = MakeRPC("elm","TU",aClient,aTicket,null);
        iSrv.RPC(180000, aReq);
    }

    public void AddTicFav(String aClient,Vector aTicketVector) throws Exception {
        Hashtable aReq = MakeRPC("elm","ATF",aClient,aTicketVector,null);
        iSrv.RPC(180000, aReq);
    }

    public void RemTicFav(String aClient,Vector aTicketVector) throws Exception {
        Hashtable aReq = MakeRPC("elm","RTF",aClient,aTicketVector,null);
        iSrv.RPC(180000, aReq);
    }

    public void ReplTicFav(String aClient, String oldTicket, String newTicket) throws Exception {
        Hashtable aReq = MakeRPC("elm","MTF",aClient,oldTicket, newTicket);
        iSrv.RPC(180000, aReq);
    }

    public void SwapTicFav(String aClient, String index1, String index2) throws Exception {
        Hashtable aReq = MakeRPC("elm","STF",aClient,index1, index2);
        iSrv.RPC(180000, aReq);
    }

    public String[] GetTicFavorites(String aClient,int aCount) throws Exception {
        Hashtable aReq = MakeRPC("elm","TF",aClient,new Integer(aCount),null);
        Vector v = (Vector)iSrv.RPC(180000, aReq);
        String[] rval = new String[v.size()];
        v.copyInto(rval);
        return(rval);
    }

    public int CopyTicFavorites(String aClientFrom,String aClientTo) throws Exception {
        Hashtable aReq = MakeRPC("elm","CTFUsr",aClientFrom,aClientTo,null);
        Integer I = (Integer)iSrv.RPC(180000, aReq);
        return(I.intValue());
    }

    /**
     *	Provides a list of the keys in the miscsettings with the given Index Prefix.
     *  @param aPrefix the start substring of the sought Index
     *  @return complete list of keys
     */
    public String[] ListMiscSetting(String aPrefix)throws Exception
    {
        if((aPrefix==null)||(aPrefix.length()<=0))throw new Exception("Prefix must be specified.");
        Hashtable aReq = MakeRPC("elm","misclist",aPrefix, null, null);
        Vector v = (Vector)iSrv.RPC(180000, aReq);
        String [] rval=new String[v.size()];
        // Every element must be a String, or toArray throws ArrayStoreException.
        v.toArray(rval);
        return(rval);
    }

    /**
     *	for easier access to miscsettings
     *  @return the contents of this config index if present in the config table,
     *          else null.
     */
    public byte[] RetrieveMiscSetting(String aPrefix,String aPartialIndex)throws Exception
    {
        if((aPrefix==null)||(aPrefix.length()<=0))throw new Exception("Prefix must be specified.");
        if((aPartialIndex==null)||(aPartialIndex.length()<=0))throw new Exception("Key must be specified.");

        byte[] rval=null;
        Hashtable aReq = MakeRPC("elm","miscretr",aPrefix, aPartialIndex, null);
        Object temp=iSrv.RPC(180000, aReq);
        // A reply that is not a data block yields null. A zero-length block also yields null, so
        // callers cannot tell an empty entry from a missing one.
        if(temp instanceof BG_TDataBlock) {
            rval=((BG_TDataBlock)temp).GetData();
            if(rval.length<=0) rval=null;
        }
        return(rval);
    }

    /**
     *	for easier access to miscsettings
     *  @return the contents of each config index, null for empty entries.
     */
    public ArrayList<byte[]> RetrieveMiscSetting(String aPrefix,Vector<String> aPartialIndices)throws Exception
    {
        if((aPrefix==null)||(aPrefix.length()<=0))throw new Exception("Prefix must be specified.");
        if((aPartialIndices==null)||(aPartialIndices.size()<=0))throw new Exception("Keys must be specified.");

        // individual data blocks may be empty
        Hashtable aReq = MakeRPC("elm","miscretr",aPrefix, aPartialIndices, null);
        // Every element of the reply must be a BG_TDataBlock. Empty blocks become null
        // placeholders, so the list keeps the server's order and element count.
        Vector temp=(Vector)iSrv.RPC(180000, aReq);
        ArrayList rval=new ArrayList(temp.size()+1);
        byte[] curPart;
        for (Iterator iterator = temp.iterator(); iterator.hasNext();) {
            curPart = ((BG_TDataBlock) iterator.next()).GetData();
            if(curPart.length>0) rval.add(curPart);
            else rval.add(null);
        }
        return(rval);
    }

    /**
     *	for easier access to miscsettings
     *  @return whether the storage was successful
     */
    public boolean StoreMiscSetting(String aPrefix,String aPartialIndex, byte[] aData)throws Exception
    {
        if((aPrefix==null)||(aPrefix.length()<=0))throw new Exception("Prefix must be specified.");
        if((aPartialIndex==null)||(aPartialIndex.length()<=0))throw new Exception("Key must be specified.");

        Hashtable aReq = MakeRPC("elm","miscstore",aPrefix, aPartialIndex, new BG_TDataBlock(aData));
        Boolean rval=(Boolean)iSrv.RPC(180000, aReq);
        return(rval.booleanValue());
    }

    /**
     *	Remove a MiscSetting from the Config table
     *	@return the number of entries removed
     */
    public int RemoveMiscSetting(String aPrefix,String aPartialIndex)throws Exception
    {
        if((aPrefix==null)||(aPrefix.length()<=0))throw new Exception("Prefix must be specified.");
        // aPartialIndex is not checked here. When it is null, P2 is left out of the request.
        Hashtable aReq = MakeRPC("elm","miscrem",aPrefix, aPartialIndex, null);
        Integer rval=(Integer)iSrv.RPC(180000, aReq);
        return(rval.intValue());
    }

    /**
     *	Transfer the misc settings from one attribute to another.
     *  @return The number of moved settings.
     */
    public int TransferMiscSetting(String aSrcAttr,String aDestAttr)throws Exception
    {
        Hashtable aReq = MakeRPC("elm","misctrf",aSrcAttr, aDestAttr, null);
        // This has the longest wait of any request in this class.
        Integer rval=(Integer)iSrv.RPC(650000, aReq);
        return rval.intValue();
    }

    /** Has the server evaluate a script.
     *  @param aMethod the method passed to the server
     *  @param aScript the script to be executed
     *	@return the result returned by the server
     */
    public Object EvaluateScript(String aMethod,String aScript)throws Exception
    {
        Hashtable aReq = MakeRPC("elm","sceval",aMethod,aScript,null);
        Object rval = iSrv.RPC(180000, aReq );
        return(rval);
    }

    /**
     * Reverses Object2Bytes. Each call uses its own stream, so it needs no shared lock.
     */
    public Object Bytes2Object(byte[] aBuf)throws Exception
    {
        BG_THumanReadableInputStream str = new BG_THumanReadableInputStream(new ByteArrayInputStream(aBuf));
        return(str.ReadObject());
    }

    /**
     * Serializes through one shared static stream, so the whole write-and-copy runs under
     * sStrLock. InstallStreaming locks the same monitor again, which is allowed because Java
     * monitors are reentrant.
     */
    public byte[] Object2Bytes(Object aObj)throws Exception
    {
        byte[] rval;
        {
            synchronized(sStrLock) // Lock on the STREAMING INFORMATION ONLY !!!
            {
                InstallStreaming();
                // Without the reset, the previous object's bytes would be prepended to this
                // result.
                sBuf.reset();
                sBGOut.WriteObject(aObj);
                rval=sBuf.toByteArray();
                // A result over 16384 bytes means sBuf has grown at least that large. Dropping
                // both fields makes the next call start again from a 4096-byte buffer instead of
                // keeping the large one alive.
                if(rval.length>16384) // prevent caching of single large Objects
                {
                    sBuf=null;
                    sBGOut=null;
                }
            }
        }
        return(rval);
    }

    /**
     * Creates the shared buffer and stream on first use or after a large object dropped them. The
     * inner check stops a second thread from replacing a pair that was just created.
     */
    private static void InstallStreaming()
    {
        if(sBuf==null)
        {
            synchronized(sStrLock)
            {
                if(sBuf==null)
                {
                    sBuf = new ByteArrayOutputStream(4096);
                    sBGOut = new BG_THumanReadableOutputStream(sBuf);
                }
            }
        }
    }

    /** helper method that converts an array of short into a vector of Short.
     *	@param aShortArray the input array, that may actually be null
     *  @return a vector of object Short
     */
    protected static Vector Arr2ShortVec(short[] aShortArray)
    {
        if(aShortArray==null) return(new Vector(1));
        Vector rval=new Vector(aShortArray.length+1);
        synchronized(rval)
        {
            for(int i=0;i<aShortArray.length;i++)
                    rval.addElement(new Short(aShortArray[i]));
        }
        return(rval);
    }

    /**
     * Builds the request map the dispatcher reads. ElemType and M are always present, and P1 to P3
     * are added only when non-null. Hashtable rejects null values, so a null parameter means the
     * key is missing from the request.
     */
    protected static Hashtable MakeRPC(String aElemType, String aMethod, Object aP1, Object aP2, Object aP3)
    {
        Hashtable rval = new Hashtable(5);
        synchronized(rval)
        {
            rval.put("ElemType",aElemType);
            rval.put("M",aMethod);
            if(aP1!=null)rval.put("P1",aP1); // P1, P2 AND P3 are the ID under which the params are to be found in the dispatcher from here on!
            if(aP2!=null)rval.put("P2",aP2);
            if(aP3!=null)rval.put("P3",aP3);
        }
        return(rval);
    }

    /**
     * Same layout as the five-argument form, with a fourth optional parameter under P4.
     */
    protected static Hashtable MakeRPC(String aElemType, String aMethod, Object aP1, Object aP2, Object aP3, Object aP4)
    {
        Hashtable rval = new Hashtable(6);
        synchronized(rval)
        {
            rval.put("ElemType",aElemType);
            rval.put("M",aMethod);
            if(aP1!=null)rval.put("P1",aP1); // P1 to P4 are the ID under which the params are to be found in the dispatcher from here on!
            if(aP2!=null)rval.put("P2",aP2);
            if(aP3!=null)rval.put("P3",aP3);
            if(aP4!=null)rval.put("P4",aP4);
        }
        return(rval);
    }
}
