/*
 * Client-side proxy for a remote logon service: each public method makes one remote procedure call
 * on a BGM_TClient addressed to the "LogonServer" service and casts the reply to the type it
 * expects. The user name and password given to authenticate or any logon variant are kept, so
 * getCurrentID, getCurrentIDEx, IsAdministrator, HasAccessRight and SaveGrantedUsers can run
 * ReLogon and retry once when the server reports a lost session. Several calls pass the sTimeOut
 * value, and some of those turn a timeout into a false result. Nested exception classes pack and
 * unpack themselves with one class header and trailer per level of inheritance.
 */
package com.ralletor.bg.core.server.logonsrv;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Logon_TProxy 
{

  /**
   * Subclass names compared with BG_EException.GetSubClassName() to decide whether a failed call
   * is worth a ReLogon and a second try.
   */
  private static final String sNotLoggedOn = "BG_ENotLoggedOn";
  private static final String sNoSuchUser = "BG_ENoSuchUser";
  /**
   * Passed as the first argument to the RPC overloads that take a timeout; calls that leave it out
   * use the overload without one.
   */
  private static final int sTimeOut = 15000;

  /**
   * The one connection that every method sends its call on; constructors only configure it and may
   * connect it.
   */
  private BGM_TClient iSrv = new BGM_TClient ();
  private String iAppName;
  /**
   * Set by authenticate, logon, logonEx and logonEx2 and read only by ReLogon; while either is
   * still null, ReLogon returns false.
   */
  private String iUserName;
  private String iPassWord;
  
  // BG_ELogonServerException is the base exception for Logon-related exceptions
  // e.g. when a UAR for described user can't be stored, you want to throw a subclass for this 
  // you can allow the catcher to check BG_ELogonServerException.
  public static class BG_ELogonServerException extends BG_EException
  {
    private static final long serialVersionUID = 8967048423473456281L;

    /**
     * The header and trailer carry BG_EException's simple name, not this class's, and BG_UnPack
     * extracts the same name in the same order, so the two methods must change together.
     */
    public void BG_Pack(BG_IOutputStream bgos) throws IOException
    {
      bgos.InsertClassHeader(BG_EException.class.getSimpleName());
      super.BG_Pack(bgos);
      bgos.InsertClassTrailer(BG_EException.class.getSimpleName());
    }

    public void BG_UnPack(BG_IInputStream bgis) throws IOException
    {
      bgis.ExtractClassHeader(BG_EException.class.getSimpleName());
      super.BG_UnPack(bgis);
      bgis.ExtractClassTrailer(BG_EException.class.getSimpleName());
    }
  }

  // Can be thrown from CreateWindowsUser
  public static class BG_ECouldNotCreateUser extends BG_ELogonServerException
  {
    /**
     * Records the concrete name so that a catcher or the receiving side can tell this case apart
     * through GetSubClassName.
     */
    public BG_ECouldNotCreateUser()
    {
      SetSubClassName(BG_ECouldNotCreateUser.class.getSimpleName()); 
    }

    /**
     * Each level wraps its parent's packing in its parent's name, so the stream holds the
     * BG_ELogonServerException header, then the BG_EException header, then the base data, then the
     * two trailers in reverse order.
     */
    public void BG_Pack(BG_IOutputStream bgos) throws IOException
    {
      bgos.InsertClassHeader(BG_ELogonServerException.class.getSimpleName());
      super.BG_Pack(bgos);
      bgos.InsertClassTrailer(BG_ELogonServerException.class.getSimpleName());
    }

    public void BG_UnPack(BG_IInputStream bgis) throws IOException
    {
      bgis.ExtractClassHeader(BG_ELogonServerException.class.getSimpleName());
      super.BG_UnPack(bgis);
      bgis.ExtractClassTrailer(BG_ELogonServerException.class.getSimpleName());
    }
  }

  // Can be thrown from DeleteWindowsUser
  public static class BG_ECouldNotDeleteUser extends BG_ELogonServerException
  {
    /**
     * Same pattern as BG_ECouldNotCreateUser, with this class's own name recorded.
     */
    public BG_ECouldNotDeleteUser()
    {
      SetSubClassName(BG_ECouldNotDeleteUser.class.getSimpleName());
    }

    public void BG_Pack(BG_IOutputStream bgos) throws IOException
    {
      bgos.InsertClassHeader(BG_ELogonServerException.class.getSimpleName());
      super.BG_Pack(bgos);
      bgos.InsertClassTrailer(BG_ELogonServerException.class.getSimpleName());
    }

    public void BG_UnPack(BG_IInputStream bgis) throws IOException
    {
      bgis.ExtractClassHeader(BG_ELogonServerException.class.getSimpleName());
      super.BG_UnPack(bgis);
      bgis.ExtractClassTrailer(BG_ELogonServerException.class.getSimpleName());
    }
  }

  /**
   * One connect attempt and a timeout of 0; the connection is opened before the constructor
   * returns.
   */
  public Logon_TProxy (String host) throws Exception
  {
    this (host, 1, 0);
  }
  
  /**
   * Attempts and address must be set before Reconnect so the first connection uses them; any
   * failure to connect propagates out of the constructor.
   */
  public Logon_TProxy (String host, int connectattempts, int timeout) throws Exception
  {
    iSrv.SetConnectAttempts (connectattempts);
    iSrv.SetConnectionAddress (host, "LogonServer", 0, timeout);
    iSrv.Reconnect ();
  }
  
  /**
   * Uses the address overload without port or timeout and sets no attempt count; when connectNow
   * is false the client is only configured here.
   */
  public Logon_TProxy (String host, boolean connectNow) throws Exception
  {
    iSrv.SetConnectionAddress (host, "LogonServer");
    if (connectNow) {
    	iSrv.Reconnect ();
    }
  }
  
  public void CancelConnection ()
  {
    iSrv.CancelConnection ();
  }
  
  public String GetHost ()
  {
    return iSrv.GetHost ();
  }
  
  /**
   * Loop of at most two passes; success sets vI to 100 to leave it. Not-logged-on and no-such-user
   * errors trigger ReLogon and another pass, other errors are rethrown. If both passes fail with
   * those errors and each ReLogon succeeds, the loop ends and null is returned.
   */
  public BG_TUserInfo getCurrentID () throws Exception
  {
    BG_TUserInfo vResult = null;
    for (int vI = 0; vI < 2; vI++)
    {
      try {
        // Uses the RPC overload without sTimeOut.
        vResult = (BG_TUserInfo)iSrv.RPC ("CurrentID");
        vI = 100;
      } catch (BG_EException e) {
        if (sNotLoggedOn.equals (e.GetSubClassName ())) {
          if (!ReLogon ()) {
            throw e;
          }
        } else if (sNoSuchUser.equals (e.GetSubClassName ())) {
          if (!ReLogon ()) {
            throw e;
          }
        } else {
          throw e;
        }
      }
    }
    return vResult;
  }
  
  /**
   * Same retry rules as getCurrentID, sending the three host strings as arguments.
   */
  public BG_TUserInfo getCurrentIDEx (String localhost, String remotehostname, String remotehostaddress) throws Exception
  {
    BG_TUserInfo vResult = null;
    for (int vI = 0; vI < 2; vI++)
    {
      try {
        vResult = (BG_TUserInfo)iSrv.RPC ("CurrentID", new Object[] {localhost, remotehostname, remotehostaddress});
        vI = 100;
      } catch (BG_EException e) {
        if (sNotLoggedOn.equals (e.GetSubClassName ())) {
          if (!ReLogon ()) {
            throw e;
          }
        } else if (sNoSuchUser.equals (e.GetSubClassName ())) {
          if (!ReLogon ()) {
            throw e;
          }
        } else {
          throw e;
        }
      }
    }
    return vResult;
  }
  
  /**
   * Credentials are stored before the call, so they stay available to ReLogon even if this RPC
   * throws.
   */
  public BG_TUserInfo authenticate (String user, String password) throws Exception
  {
    iUserName = user;
    iPassWord = password;
    return (BG_TUserInfo)iSrv.RPC (sTimeOut, "Authenticate", new Object[] {user, password});
  }
  
  /**
   * Calls the remote "Logon" method, not "Authenticate"; ReLogon repeats exactly this two-argument
   * form.
   */
  public BG_TUserInfo logon (String user, String password) throws Exception
  {
    iUserName = user;
    iPassWord = password;
    return (BG_TUserInfo)iSrv.RPC (sTimeOut, "Logon", new Object[] {user, password});
  }
  
  public BG_TUserInfo logonEx (String user, String password, String localhost, String remotehostname, String remotehostaddress) throws Exception
  {
    iUserName = user;
    iPassWord = password;
    return (BG_TUserInfo)iSrv.RPC (sTimeOut, "Logon", new Object[] {user, password, localhost, remotehostname, remotehostaddress});
  }
  
  /**
   * Builds a named table instead of an Object array: "M" holds the remote method and "P1" to "P7"
   * the arguments in order. Hashtable rejects null values, so any null argument throws
   * NullPointerException before anything is sent.
   */
  public BG_TUserInfo logonEx2 (String user, String password, String localhost, String remotehostname, String remotehostaddress, String acdid, String caid) throws Exception
  {
    iUserName = user;
    iPassWord = password;
    Hashtable vParameters = new Hashtable (8);
    vParameters.put ("M", "Logon");
    vParameters.put ("P1", user);
    vParameters.put ("P2", password);
    vParameters.put ("P3", localhost);
    vParameters.put ("P4", remotehostname);
    vParameters.put ("P5", remotehostaddress);
    vParameters.put ("P6", acdid);
    vParameters.put ("P7", caid);
    return (BG_TUserInfo)iSrv.RPC (sTimeOut, vParameters);
  }
  
  // Repeats the last logon with the stored credentials
  private boolean ReLogon ()
  {
    boolean vResult = false;
    if (iUserName != null && iPassWord != null) {
      try {
        iSrv.RPC (sTimeOut, "Logon", new Object[] {iUserName, iPassWord});
        vResult = true;
      } catch (Throwable e) {
        System.out.println ("Logon failed for " + iUserName + " : " + e.getMessage ());
      }
    }
    return vResult;
  }
  
  public Hashtable GetConnections () throws Exception
  {
    return GetConnections (false);
  }
  
  /**
   * The flag travels as a single Boolean argument; connections and connectionsAsIP send the same
   * call with the flag fixed.
   */
  public Hashtable GetConnections (boolean forIP) throws Exception
  {
    return (Hashtable)iSrv.RPC (sTimeOut, "GetConnections", new Object[] {(forIP?Boolean.TRUE:Boolean.FALSE)});
  }
  
  public BG_TList<BG_TUserInfo> users () throws Exception
  {
    // The cast is unchecked because of generic erasure, so a wrong element type shows up only when
    // items are read.
    return (BG_TList<BG_TUserInfo>)iSrv.RPC (sTimeOut, "GetUsers");
  }
  
  public BG_TList activeUsers () throws Exception
  {
    return (BG_TList)iSrv.RPC (sTimeOut, "GetActiveUsers");
  }
  
  public BG_TList<BG_TUserInfo> GetBGUsers () throws Exception
  {
    return (BG_TList<BG_TUserInfo>)iSrv.RPC (sTimeOut, "GetBGUsers");
  }

  public BG_TList<BG_TUserInfo> GetBGAdmins () throws Exception
  {
    return (BG_TList<BG_TUserInfo>)iSrv.RPC (sTimeOut, "GetBGAdmins");
  }
  
  public BG_TUserInfo GetUserFor (String fullname) throws Exception
  {
    return (BG_TUserInfo)iSrv.RPC (sTimeOut, "GetUserFor", new Object[] {fullname});
  }
  
  public BG_TUserInfo GetUserFor (String domain, String name) throws Exception
  {
    return (BG_TUserInfo)iSrv.RPC (sTimeOut, "GetUserFor", new Object[] {domain, name});
  }
  
  /**
   * Unlike getCurrentID, only the not-logged-on case is retried. A timeout, seen as
   * InterruptedIOException, is printed and ends the loop with false.
   */
  public boolean IsAdministrator () throws Exception
  {
    boolean vResult = false;
    for (int vI = 0; vI < 2; vI++)
    {
      try{
        vResult = ((Boolean)iSrv.RPC (sTimeOut, "IsAdministrator")).booleanValue ();
        vI = 100;
      } catch (BG_EException e) {
        if (sNotLoggedOn.equals (e.GetSubClassName ())) {
          if (!ReLogon ()) {
            throw e;
          }
        } else {
          throw e;
        }
      } catch (InterruptedIOException e) {
        System.out.println ("Logon_TProxy:IsAdministrator timed out: assuming false");
        vI = 100;
      }
    }
    return vResult;
  }
  
  /**
   * Same retry and timeout rules as IsAdministrator, with the access right name as the only
   * argument.
   */
  public boolean HasAccessRight (String accessright) throws Exception
  {
    boolean vResult = false;
    for (int vI = 0; vI < 2; vI++)
    {
      try{
        vResult = ((Boolean)iSrv.RPC (sTimeOut, "HasAccessRight", new Object[] {accessright})).booleanValue ();
        vI = 100;
      } catch (BG_EException e) {
        if (sNotLoggedOn.equals (e.GetSubClassName ())) {
          if (!ReLogon ()) {
            throw e;
          }
        } else {
          throw e;
        }
      } catch (InterruptedIOException e) {
        System.out.println ("Logon_TProxy:HasAccessRight for " + accessright + " timed out: assuming false");
        vI = 100;
      }
    }
    return vResult;
  }
  
  /**
   * These grant queries use the RPC overload without sTimeOut and have no retry.
   */
  public BG_TList GetGrantedRoles (String accessright) throws Exception
  {
    return (BG_TList)iSrv.RPC ("GetGrantedRoles", new Object[] {accessright});
  }

  public BG_TList GetGrantedUsers (String accessright) throws Exception
  {
    return (BG_TList)iSrv.RPC ("GetGrantedUsers", new Object[] {accessright});
  }

  public BG_TList GetGrantedUARs (BG_TUserInfo user) throws Exception
  {
    return (BG_TList)iSrv.RPC ("GetGrantedUARs", user);
  }

  /**
   * Returns true whenever no exception escapes, including when both passes hit a lost session and
   * each ReLogon succeeded.
   */
  public boolean SaveGrantedUsers (String role, BG_TList users) throws Exception
  {
    for (int vI = 0; vI < 2; vI++)
    {
      try{
        iSrv.RPC ("SaveGrantedUsers", new Object[] {role, users});
        vI = 100;
      } catch (BG_EException e) {
        if (sNotLoggedOn.equals (e.GetSubClassName ())) {
          if (!ReLogon ()) {
            throw e;
          }
        } else {
          throw e;
        }
      }
    }
    return true;
  }
  
  /**
   * Only a timeout becomes false here; other failures propagate and there is no ReLogon retry.
   */
  public boolean FlexInfo (String licenseid) throws Exception
  {
    boolean vResult = false;
    try {
      vResult = ((Boolean)iSrv.RPC (sTimeOut, "FlexInfo", new Object[] {licenseid})).booleanValue ();
    } catch (InterruptedIOException e) {
      System.out.println ("Logon_TProxy:FlexInfo for " + licenseid + " timed out: assuming false");
    }
    return vResult;
  }
  
  /**
   * The reply must match the request in length so callers can pair each Boolean with its license
   * id by index; a mismatch throws RuntimeException.
   */
  public Vector <Boolean> FlexInfos (Vector <String> licenseids) throws Exception
  {
    @SuppressWarnings ("unchecked")
    Vector vResults = 
      (Vector <Boolean>)iSrv.RPC (sTimeOut, "FlexInfos", new Object[] {licenseids});
    if (vResults.size () != licenseids.size ()) {
      throw new RuntimeException 
        ("FlexInfos returning " + vResults.size () + " licenses when " 
            + licenseids.size () + " were requested");
    }
    return vResults;
  }
  
  public String GetApplicationName ()
  {
    return iAppName;
  }
  
  /**
   * The name is stored locally before the call, so GetApplicationName returns it even if the
   * remote call throws or returns false.
   */
  public boolean SetApplicationName (String appname) throws Exception
  {
    iAppName = appname;
    return ((Boolean)iSrv.RPC ("SetApplicationName", new Object[] {iAppName})).booleanValue ();
  }
  
  public Hashtable connections () throws Exception
  {
    return (Hashtable)iSrv.RPC (sTimeOut, "GetConnections", new Object[] {Boolean.FALSE});
  }
  
  public Hashtable connectionsAsIP () throws Exception
  {
    return (Hashtable)iSrv.RPC (sTimeOut, "GetConnections", new Object[] {Boolean.TRUE});
  }
  
  /**
   * RefuseLogon, AllowLogon and CanLogon use the RPC overload without sTimeOut and have no timeout
   * handling.
   */
  public boolean RefuseLogon () throws Exception
  {
    return ((Boolean)iSrv.RPC ("RefuseLogon")).booleanValue ();
  }
  
  public boolean AllowLogon () throws Exception
  {
    return ((Boolean)iSrv.RPC ("AllowLogon")).booleanValue ();
  }
  
  public boolean CanLogon () throws Exception
  {
    return ((Boolean)iSrv.RPC ("CanLogon")).booleanValue ();
  }
  
  /**
   * As in AllocShuttle, FlexAlloc and FlexFree, a timeout is printed and reported as false; other
   * exceptions propagate.
   */
  public boolean AllocPilot () throws Exception
  {
    boolean vResult = false;
    try {
      vResult = ((Boolean)iSrv.RPC (sTimeOut, "AllocPilot")).booleanValue ();
    } catch (InterruptedIOException e) {
      System.out.println ("Logon_TProxy:AllocPilot timed out: assuming false");
    }
    return vResult;
  }
  
  public boolean AllocShuttle () throws Exception
  {
    boolean vResult = false;
    try {
      vResult = ((Boolean)iSrv.RPC (sTimeOut, "AllocShuttle")).booleanValue ();
    } catch (InterruptedIOException e) {
      System.out.println ("Logon_TProxy:AllocShuttle timed out: assuming false");
    }
    return vResult;
  }
  
  public boolean FlexAlloc (String licenseid) throws Exception
  {
    boolean vResult = false;
    try {
      vResult = ((Boolean)iSrv.RPC (sTimeOut, "FlexAlloc", new Object[] {licenseid})).booleanValue ();
    } catch (InterruptedIOException e) {
      System.out.println ("Logon_TProxy:FlexAlloc for " + licenseid + " timed out: assuming false");
    }
    return vResult;
  }
  
  public boolean FlexFree (String licenseid) throws Exception
  {
    boolean vResult = false;
    try {
      vResult = ((Boolean)iSrv.RPC (sTimeOut, "FlexFree", new Object[] {licenseid})).booleanValue ();
    } catch (InterruptedIOException e) {
      System.out.println ("Logon_TProxy:FlexFree for " + licenseid + " timed out: assuming false");
    }
    return vResult;
  }
  
  public boolean AddRole (String rolename) throws Exception
  {
    return ((Boolean)iSrv.RPC ("AddRole", new Object[] {rolename})).booleanValue ();
  }
  
  public boolean AddRole (String rolename, Hashtable accessrights) throws Exception
  {
    return ((Boolean)iSrv.RPC ("AddRole", new Object[] {rolename, accessrights})).booleanValue ();
  }
  
  public boolean DeleteRole (String rolename) throws Exception
  {
    return ((Boolean)iSrv.RPC ("DeleteRole", new Object[] {rolename})).booleanValue ();
  }
  
  /**
   * Catches every Exception, so a failed call, a null reply or a non-String element gives an empty
   * array instead of an error.
   */
  public String [] GetRoles ()
  {
    String [] vTemp = null;
    try {
      BG_TList vList = (BG_TList)iSrv.RPC ("GetRoles");
      // The array is sized from the list and filled in enumeration order.
      vTemp = new String [vList.size ()];
      int vI = 0;
      Enumeration en = vList.elements ();
      while (en.hasMoreElements ()) {
        vTemp [vI++] = (String)en.nextElement ();
      }
    } catch (Exception e) {
      vTemp = new String [0];
    }
    return vTemp;
  }
  
  /**
   * No catch here: a failed call propagates, and a reply that is not a BG_TList fails with
   * ClassCastException.
   */
  public String [] GetAccessRightsForRole (String rolename) throws Exception
  {
    BG_TList vList = (BG_TList)iSrv.RPC ("GetAccessRightsForRole", new Object[] {rolename});
    String [] vTemp = new String [vList.size ()];
    int vI = 0;
    Enumeration en = vList.elements ();
    while (en.hasMoreElements ()) {
      vTemp [vI++] = (String)en.nextElement ();
    }
    return vTemp;
  }
  
  public BG_TUserInfo [] GetUsersForRole (String rolename) throws Exception
  {
    BG_TList vList = (BG_TList)iSrv.RPC ("GetUsersForRole", new Object[] {rolename});
    BG_TUserInfo [] vTemp = new BG_TUserInfo [vList.size ()];
    int vI = 0;
    Enumeration en = vList.elements ();
    while (en.hasMoreElements ()) {
      vTemp [vI++] = (BG_TUserInfo)en.nextElement ();
    }
    return vTemp;
  }
  
  /**
   * Any reply that is not a Hashtable, null included, comes back as null instead of throwing.
   */
  public Hashtable GetRole (String rolename) throws Exception
  {
    Object vResult = iSrv.RPC ("GetRole", new Object[] {rolename});
    return (vResult != null && vResult instanceof Hashtable?(Hashtable)vResult:null);
  }
  
  /**
   * The remote method names are "DumpUAR" and "DumpRoles", not the names of these methods.
   */
  public Hashtable GetAllUARInfo () throws Exception
  {
    return (Hashtable)iSrv.RPC ("DumpUAR");
  }

  public Hashtable GetAllRoleInfo () throws Exception
  {
    return (Hashtable)iSrv.RPC ("DumpRoles");
  }

  public String [] GetRolesForUser (BG_TUserInfo user) throws Exception
  {
    BG_TList vList = (BG_TList)iSrv.RPC ("GetRolesForUser", user);
    String [] vTemp = new String [vList.size ()];
    int vI = 0;
    Enumeration en = vList.elements ();
    while (en.hasMoreElements ()) {
      vTemp [vI++] = (String)en.nextElement ();
    }
    return vTemp;
  }
  
  public boolean AddAccessRightToRole (String rolename, String accessrightname) throws Exception
  {
    return ((Boolean)iSrv.RPC ("AddAccessRightToRole", new Object[] {rolename, accessrightname})).booleanValue ();
  }
  
  public boolean RemoveAccessRightFromRole (String rolename, String accessrightname) throws Exception
  {
    return ((Boolean)iSrv.RPC ("RemoveAccessRightFromRole", new Object[] {rolename, accessrightname})).booleanValue ();
  }
  
  public boolean AddUserToRole (String rolename, BG_TUserInfo user) throws Exception
  {
    return ((Boolean)iSrv.RPC ("AddUserToRole", new Object[] {rolename, user})).booleanValue ();
  }
  
  public boolean RemoveUserFromRole (String rolename, BG_TUserInfo user) throws Exception
  {
    return ((Boolean)iSrv.RPC ("RemoveUserFromRole", new Object[] {rolename, user})).booleanValue ();
  }
  
  /**
   * Sends the same five-argument "CreateWindowsUser" call as CreateWindowsUserEx; name fills the
   * first, fourth and fifth slots and password the second.
   */
  public BG_TUserInfo CreateWindowsUser (String name, String password, boolean copyasis) throws BG_ECouldNotCreateUser, Exception
  {
    return (BG_TUserInfo)iSrv.RPC ("CreateWindowsUser", new Object[] {name, password, Boolean.valueOf (copyasis), name, name});
  }
  
  public BG_TUserInfo CreateWindowsUserEx (String domain, String ivName, boolean copyAsIs, String fullName, String email) throws BG_ECouldNotCreateUser, Exception 
  {
    return (BG_TUserInfo)iSrv.RPC ("CreateWindowsUser", new Object[] {domain, ivName, Boolean.valueOf (copyAsIs), fullName, email});
  }
  
  public boolean DeleteWindowsUser (String fullname) throws Exception
  {
    return ((Boolean)iSrv.RPC ("DeleteWindowsUser", new Object[] {fullname})).booleanValue ();
  }
  
  /**
   * Sends the user object itself as the argument, where the other overload sends the name in an
   * array.
   */
  public boolean DeleteWindowsUser (BG_TUserInfo delete) throws BG_ECouldNotDeleteUser, Exception
  {
    return ((Boolean)iSrv.RPC ("DeleteWindowsUser", delete)).booleanValue ();
  }
  
  public String GetSessionID () throws Exception
  {
    return (String)iSrv.RPC ("GetSessionID");
  }
  
  public String GetVersionInfo () throws Exception
  {
    return (String)iSrv.RPC ("GetVersionInfo");
  }
  
  public String GetVersionInfoForClient () throws Exception
  {
    return (String)iSrv.RPC ("GetVersionInfoForClient");
  }
  
  /**
   * Both getters call "GetLicenseServer"; the Boolean argument is false here and true in
   * GetLicenseServerAddress.
   */
  public String GetLicenseServerName () throws Exception
  {
    return (String)iSrv.RPC ("GetLicenseServer", Boolean.valueOf (false));
  }
  
  public String GetLicenseServerAddress () throws Exception
  {
    return (String) iSrv.RPC ("GetLicenseServer", Boolean.valueOf (true));
  }
  
}
