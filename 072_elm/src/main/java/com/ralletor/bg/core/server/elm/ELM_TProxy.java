package com.ralletor.bg.core.server.elm;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Client-side proxy for ElemServer. Each call packs a method name and arguments with MakeRPC,
 * sends them through iSrv and casts the reply to the expected type. A reply of another type throws
 * ClassCastException. A null reply throws NullPointerException in methods that unbox it.
 */
public class ELM_TProxy
{
  // Guards the shared serialization buffer
  private static Byte sStrLock = new Byte((byte) 1);

  /**
   * sBuf and sBGOut form a pair: sBGOut writes into sBuf. They are created, reset and dropped
   * together, always under sStrLock in the shown code.
   */
  private static ByteArrayOutputStream sBuf;

  private static BG_THumanReadableOutputStream sBGOut;

  protected BGM_TClient iSrv;

  public ELM_TProxy(String aHost) throws Exception
  {
    iSrv = new BGM_TClient(aHost, ELM_IIF.sServerName);
  }


  /**
   * Leaves iSrv null. A subclass must assign it before any call, or every method throws
   * NullPointerException.
   */
  protected ELM_TProxy()
  {
  }

  /**
   * Unblocks all pending connections made with the server.
   *
   * @see com.ralletor.bg.core.server.bgmware.BGM_TClient#CancelConnection
   */
  public void CancelConnection()
  {
    iSrv.CancelConnection();
  }

  public BGM_TClient GetBGMClient()
  {
    return iSrv;
  }
  
  
  public boolean MarkHotForViewing(Object aTDBKey, boolean aHot) throws Exception
  {
    // A key that is not a BG_TURL fails here with ClassCastException before anything is sent.
    BG_TURL url=(BG_TURL)aTDBKey;

    Hashtable param = MakeRPC("pyr", "MarkHFV", aTDBKey, aHot ? Boolean.TRUE: Boolean.FALSE, null);

    return ((Boolean) iSrv.RPC(50000, param)).booleanValue();
  }

  public boolean RequestViewFilesDeletion(BG_TURL urls[], boolean aDoIt, Object aRef) throws Exception
  {
    // A null or empty array returns false without contacting the server.
    if (urls == null)
      return false;

    if (urls.length <= 0)
      return false;

    Vector tmp = new Vector(urls.length);

    synchronized (tmp)
    {
      for (int i = 0; i < urls.length; i++)
        tmp.addElement(urls[i]);
    }

    Hashtable param = MakeRPC("pyr", "CleanHFV", tmp, aDoIt ? Boolean.TRUE: Boolean.FALSE, aRef);

    return ((Boolean) iSrv.RPC(20000, param)).booleanValue();
  }
  

  public int DeleteViewData(BG_TURL urls[]) throws Exception
  {
    // A null or empty array returns 0 without contacting the server.
    if (urls == null)
      return 0;

    if (urls.length <= 0)
      return 0;

    Vector tmp = new Vector(urls.length);

    synchronized (tmp)
    {
      for (int i = 0; i < urls.length; i++)
        tmp.addElement(urls[i]);
    }

    Hashtable param = MakeRPC("pyr", "DVD", tmp, null, null);

    return ((Integer) iSrv.RPC(20000, param)).intValue();
  }


  /**
   * Check the deleted status of a view asset.
   *
   * @param aTDBKey key specification
   * @return the deleted status
   * @throws Exception general error
   */

  public byte VerifyViewFiles(BG_TURL aTDBKey) throws Exception
  {
    Hashtable param = MakeRPC("pyr", "VFV", aTDBKey, null, null);

    return ((Byte) iSrv.RPC(20000, param)).byteValue();
  }


  /**
   * Check the deleted status of a View assets.
   *
   * @param aTDBKeys key specification
   * @param aLUIds list of identifiers to check
   * @return array with deleted status
   * @throws Exception general error
   */
  public byte[] VerifyViewFiles(BG_TURL aTDBKeys, Vector<String> aLUIds) throws Exception
  {
    Hashtable param = MakeRPC("pyr", "VFVL", aTDBKeys, aLUIds, null);

    Vector vec = (Vector) iSrv.RPC(20000, param);

    byte obj[] = new byte[vec.size()];
    int i = 0;

    // Every reply element must be a Byte. obj[i] takes the reply's i-th element, so a reply of [2,
    // 0] gives {2, 0}.
    for (Iterator it = vec.iterator(); it.hasNext(); obj[i++] = ((Byte) it.next()).byteValue())
      ;

    return obj;
  }


  /**
   * Forces the reconfiguration of the viewfiles glue.
   *
   * @throws Exception general error
   */
  public void ReconfigureVFG() throws Exception
  {
    Hashtable param = MakeRPC("pyr", "CFSVFG", null, null, null);

    iSrv.RPC(20000, param);
  }

  
  /**
   * Notifies ElemServer that a client specific item is currently in use.
   *
   * @param aCat the category of the notification (for example 'job')
   * @param aName the element identifier (for example 'job 1223')
   * @param aUsr the user requesting the element
   * @return true in case permission is gained
   * @throws Exception in case permission is denied or an error occurs while communicating.
   * @throws ELM_ENoPermException no permission exception
   */
  public boolean UseElem(String aCat, String aName, String aUsr) throws ELM_ENoPermException, Exception
  {
    Hashtable param = MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sEUse, aCat, aName, aUsr);
    return ((Boolean) iSrv.RPC(180000, param)).booleanValue();
  }


  /**
   * Notifies ElemServer that a client specific item is no longer in use.
   *
   * @param aCat the category of the notification (for example 'job')
   * @param aName the element identifier (for example 'job 1223')
   * @param aUsr the user that used the element
   * @throws Exception in case an error occurs while communicating.
   */
  public void UnUseElem(String aCat, String aName, String aUsr) throws Exception
  {
    Hashtable param = MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sEUnUse, aCat, aName, aUsr);
    iSrv.RPC(180000, param);
  }


  /**
   * Returns all clients currently using the specified element.
   *
   * @param aCat the category of the notification (for example 'job')
   * @param aName the element identifier (for example 'job 1223')
   * @return the list of the users that use the asked element
   * @throws Exception in case an error occurs while communicating.
   */
  public String[] WhoUsesElem(String aCat, String aName) throws Exception
  {
    Hashtable param = MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sEWhoUses, aCat, aName, null);
    Vector vec = (Vector) iSrv.RPC(180000, param);
    // copyInto throws ArrayStoreException if any reply element is not a String. An empty reply
    // gives an empty array, never null.
    String str[] = new String[vec.size()];
    vec.copyInto(str);
    return str;
  }


  /**
   * Returns the entities/elements of the specified category used by a user.
   *
   * @param aCat the category of the element (for example 'job')
   * @param aUsr the user
   * @param aMinUsCnt minimum usage count
   * @return the list of elements of the specified category
   * @throws Exception general error
   */
  public String[] UsedElem(String aCat, String aUsr, int aMinUsCnt) throws Exception
  {
    Hashtable param = MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sEUsed, aCat, aUsr, new Integer(aMinUsCnt));
    Vector vec = (Vector) iSrv.RPC(180000, param);
    String str[] = new String[vec.size()];
    vec.copyInto(str);
    return str;
  }

  
  /**
   * Returns a list of tickets, last recently used by the client (aUser). Objects contained in
   * the returned vector are Strings.
   *
   * @param aUser Usr to get the tickets for
   * @param aCnt Max amount of tickets to return
   * @return a list of tickets
   * @throws Exception throws exception in case of error
   */
  public String[] GetTicRecentlyUsed(String aUser, int aCnt) throws Exception
  {
    return(GetTicRecentlyUsed(aUser, null, aCnt));
  }
  

  public String[] GetTicRecentlyUsed(String aUser, String aAdditionalCriteria, int aCnt) throws Exception
  {
    // A null aAdditionalCriteria sends no P3 key, which is exactly what the two-argument overload
    // sends.
    Hashtable param = MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sETicLRU, aUser, new Integer(aCnt), aAdditionalCriteria);
    Vector vec = (Vector) iSrv.RPC(180000, param);
    String str[] = new String[vec.size()];
    vec.copyInto(str);
    return str;
  }


  /**
   * Adds or updates a ticket searched by a client i.e (aUser) to the list of visited tickets.
   *
   * @param aUser Usr that performed search
   * @param aTicket the ticket to add to the list
   * @throws Exception throws exception in case of error
   */
  public void MarkTicUsed(String aUser, String aTicket) throws Exception
  {
    Hashtable param = MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sETicUsed, aUser, aTicket, null);
    iSrv.RPC(180000, param);
  }


  /**
   * Appends a set of tickets to the list of favorite tickets for an (aUser). The aTicketSet
   * vector will contain String objects that represent the ticket number.
   *
   * @param aUser the Usr to add the ticket for
   * @param aTicketSet a set of tickets (java.lang.String) to append to the favorites list
   * @throws Exception throws exception in case of error
   */
  public void AddTicFav(String aUser, Vector aTicketSet) throws Exception
  {
    Hashtable param = MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sEAddTicFav, aUser, aTicketSet, null);
    iSrv.RPC(180000, param);
  }


  /**
   * Removes a set of tickets from the list of favorite tickets for an (aUser). The aTicketSet
   * vector will contain String objects that represent the ticket number.
   *
   * @param aUser the Usr to remove the ticket for
   * @param aTicketSet a set of tickets (java.lang.String) to remove from the favorites list
   * @throws Exception throws exception in case of error
   */
  public void RemTicFav(String aUser, Vector aTicketSet) throws Exception
  {
    Hashtable param = MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sERemTicFav, aUser, aTicketSet, null);
    iSrv.RPC(180000, param);
  }


  /**
   * Mark a favorite ticket as replaced with another one.
   *
   * @param aUser the Usr to get the favorites for
   * @param aFetched the ticket to mark as replaced
   * @param aReplaceBy the ticket to replace with
   * @throws Exception throws exception in case of error
   */
  public void ReplTicFav(String aUser, String aFetched, String aReplaceBy) throws Exception
  {
    Hashtable param = MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sEReplTicFav, aUser, aFetched, aReplaceBy);
    iSrv.RPC(180000, param);
  }


  /**
   * Swap two favorite tickets.
   *
   * @param aUser the Usr to get the favorites for
   * @param aTicket1 the first ticket
   * @param aTicket2 the second ticket
   * @throws Exception throws exception in case of error
   */
  public void SwapTicFav(String aUser, String aTicket1, String aTicket2) throws Exception
  {
    Hashtable param = MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sESwapTicFav, aUser, aTicket1, aTicket2);
    iSrv.RPC(180000, param);
  }


  /**
   * Gets the favorites for an Usr (aUser) bounded by aMaxElms.
   *
   * @param aUser the Usr to get the favorites for
   * @param aMaxElms amount bounds on the favorites to select
   * @return list of tickets (java.lang.String)
   * @throws Exception throws exception in case of error
   */
  public String[] GetTicFavorites(String aUser, int aMaxElms) throws Exception
  {
    Hashtable param = MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sETicFav, aUser, new Integer(aMaxElms), null);
    Vector vec = (Vector) iSrv.RPC(180000, param);
    String str[] = new String[vec.size()];
    vec.copyInto(str);
    return str;
  }


  /**
   * Copy the favorites for an Usr to another.
   *
   * @param aSrcUsr Usr to copy the favorites from
   * @param aDestUsr Usr to copy the favorites to
   * @return the amount of favorites copied
   * @throws Exception throws exception in case of error
   */
  public int CopyTicFavorites(String aSrcUsr, String aDestUsr) throws Exception
  {
    Hashtable param = MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sECopTicFavUsr, aSrcUsr, aDestUsr, null);
    return ((Integer) iSrv.RPC(180000, param)).intValue();
  }


  /**
   * Lists the miscellaneous settings stored within a prefix.
   *
   * @param aPrefix prefix to group miscellaneous setting within
   * @return the list of settings
   * @throws Exception on a read error
   */
  public String[] ListMiscSetting(String aPrefix) throws Exception
  {
    // A prefix is mandatory. Null or empty throws before any RPC.
    if ((aPrefix == null) || (aPrefix.length() <= 0))
      throw new Exception("Prefix must be specified.");

    Hashtable param = MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sMSList, aPrefix, null, null);
    Vector vec = (Vector) iSrv.RPC(180000, param);
    String str[] = new String[vec.size()];
    vec.toArray(str);
    return str;
  }


  /**
   * Stores a miscellaneous setting to elemserver.
   *
   * <p>Settings are grouped within a prefix. The key to the setting represents the setting name.
   * All values are stored as byte arrays. It is up to the client application to
   * convert it back to the proper type.</p>
   *
   * @param aPrefix prefix to group miscellaneous setting within
   * @param aKey key (name) of the setting
   * @param aData the element to store
   * @return true if setting was written, false otherwise
   * @throws Exception on a write error
   */
  public boolean StoreMiscSetting(String aPrefix, String aKey, byte aData[]) throws Exception
  {
    if ((aPrefix == null) || (aPrefix.length() <= 0))
      throw new Exception("Prefix must be specified.");

    if ((aKey == null) || (aKey.length() <= 0))
      throw new Exception("Key must be specified.");

    // The bytes travel wrapped in BG_TDataBlock. RetrieveMiscSetting unwraps the same type.
    Hashtable param = MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sMSStore, aPrefix, aKey, new BG_TDataBlock(aData));

    return ((Boolean) iSrv.RPC(180000, param)).booleanValue();
  }


  /**
   * Retrieve a miscellaneous setting from elemserver.
   *
   * @param aPrefix prefix to group miscellaneous setting within
   * @param aKey key (name) of the setting
   * @return the retrieved setting, null in case there is none
   * @throws Exception on a read error
   */
  public byte[] RetrieveMiscSetting(String aPrefix, String aKey) throws Exception
  {
    if ((aPrefix == null) || (aPrefix.length() <= 0))
      throw new Exception("Prefix must be specified.");

    if ((aKey == null) || (aKey.length() <= 0))
      throw new Exception("Key must be specified.");

    Object setting = null;
    Hashtable param = MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sMSRetrieve, aPrefix, aKey, null);

    setting = iSrv.RPC(180000, param);

    // Any other reply, including null, yields null, so a missing setting and an unexpected reply
    // look the same.
    if (setting instanceof BG_TDataBlock)
      return ((BG_TDataBlock) setting).GetData();

    return null;
  }


  /**
   * Removes a miscellaneous setting from elemserver.
   *
   * @param aPrefix prefix to group miscellaneous setting within
   * @param aKey key (name) of the setting
   * @return the amount of removed settings
   * @throws Exception on a remove error
   */
  public int RemoveMiscSetting(String aPrefix, String aKey) throws Exception
  {
    if ((aPrefix == null) || (aPrefix.length() <= 0))
      throw new Exception("Prefix must be specified.");

    // aKey is not checked here. A null key sends the request without P2.
    Hashtable param = MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sMSRemove, aPrefix, aKey, null);

    return ((Integer) iSrv.RPC(180000, param)).intValue();
  }


  /**
   * Transfers miscellaneous settings from one prefix to another.
   *
   * @param aDeTicket the prefix to transfer the settings from
   * @param aAdTicket the prefix to transfer the settings to
   * @return the amount of transferred settings
   * @throws Exception on a transfer error
   */
  public int TransferMiscSetting(String aDeTicket, String aAdTicket) throws Exception
  {
    // Neither prefix is checked. A null prefix is simply left out of the request.
    Hashtable param = MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sMSTransfer, aDeTicket, aAdTicket, null);

    return ((Integer) iSrv.RPC(650000, param)).intValue();
  }


  /**
   * Evaluates a script on the passed element.
   *
   * @param aScript the script to evaluate
   * @param aElm the element to evaluate the script on
   * @return the result of the execution
   * @throws Exception in case of an error
   */
  public Object EvaluateScript(String aScript, String aElm) throws Exception
  {
    Hashtable param = MakeRPC(ELM_IIF.sElemTyp, ELM_IIF.sScriptEval, aScript, aElm, null);

    return (iSrv.RPC(180000, param));
  }
  

  /**
   * Converts a bytearray to a java object.
   *
   * @param v the byte data that represents the encoded object
   * @return Object instance
   * @throws Exception error if there is a parsing problem
   */
  public Object Bytes2Object(byte v[]) throws Exception
  {
    // Inverse of Object2Bytes. It uses its own stream per call, so it needs no lock.
    return ((new BG_THumanReadableInputStream(new ByteArrayInputStream(v))).ReadObject());
  }


  /**
   * Converts a java object to a byte array.
   *
   * @param aObj object to convert
   * @return encoded object as byte array
   * @throws Exception in case of a write error
   */
  public byte[] Object2Bytes(Object aObj) throws Exception
  {
    // One static buffer serves all instances. Holding sStrLock keeps concurrent writes from
    // interleaving, and reset discards the bytes from the previous call. toByteArray returns a
    // copy, so later reuse of sBuf does not change the returned array.
    synchronized (sStrLock)
    {
      InstallStreaming();
      sBuf.reset();

      sBGOut.WriteObject(aObj);

      byte tmp[] = sBuf.toByteArray();

      // Exclude large objects for pooling
      if (tmp.length > (4096 * 4))
      {
        sBuf = null;
        // Results over 16384 bytes (4096 * 4) drop the pooled buffer so its grown capacity is not
        // kept. The next call creates a fresh 4096-byte buffer in InstallStreaming.
        sBGOut = null;
      }

      return tmp;
    }
  }


  private static void InstallStreaming()
  {
    // Both fields are created together, so sBGOut always writes into the current sBuf.
    if (sBuf == null)
      synchronized (sStrLock)
      {
        if (sBuf == null)
        {
          sBuf = new ByteArrayOutputStream(4096);
          sBGOut = new BG_THumanReadableOutputStream(sBuf);
        }
      }
  }


  protected static Vector Arr2ShortVec(short aArr[])
  {
    // A null array gives an empty Vector rather than null, so the result can always be sent as a
    // parameter.
    if (aArr == null)
      return (new Vector(1));
    else
    {
      Vector ret = new Vector(aArr.length + 1);

      synchronized (ret)
      {
        for (int i = 0; i < aArr.length; i++)
          ret.addElement(new Short(aArr[i]));
      }

      return ret;
    }
  }


  protected static Hashtable MakeRPC(String aType, String aMeth, Object aP1, Object aP2, Object aP3)
  {
    // Hashtable rejects null values, so null arguments are left out instead of stored. Capacity 5
    // covers type, method and three parameters.
    Hashtable ret = new Hashtable(5);

    synchronized (ret)
    {
      ret.put(ELM_IIF.sElemTypKey, aType);
      ret.put(ELM_IIF.sMeth, aMeth);

      if (aP1 != null)
        ret.put(ELM_IIF.sP1, aP1);

      if (aP2 != null)
        ret.put(ELM_IIF.sP2, aP2);

      if (aP3 != null)
        ret.put(ELM_IIF.sP3, aP3);
    }

    return (ret);
  }


  /**
   * Same as the five-argument form, plus an optional P4.
   */
  protected static Hashtable MakeRPC(String aType, String aMeth, Object aP1, Object aP2, Object aP3, Object aP4)
  {
    // Capacity 6 covers type, method and four parameters.
    Hashtable ret = new Hashtable(6);

    synchronized (ret)
    {
      ret.put(ELM_IIF.sElemTypKey, aType);
      ret.put(ELM_IIF.sMeth, aMeth);

      if (aP1 != null)
        ret.put(ELM_IIF.sP1, aP1);

      if (aP2 != null)
        ret.put(ELM_IIF.sP2, aP2);

      if (aP3 != null)
        ret.put(ELM_IIF.sP3, aP3);

      if (aP4 != null)
        ret.put(ELM_IIF.sP4, aP4);
    }

    return (ret);
  }
}
