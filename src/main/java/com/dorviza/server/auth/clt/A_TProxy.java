/*
 * Wraps a BGM_TClient addressed at "AAServer" and turns each account, session, membership,
 * permission and stored-data operation into one RPC with a fixed method name, an argument array
 * and a timeout written as seconds times 1000. A few calls go through static A_TSSO methods
 * instead: version info, listing sign-in methods, tunneled login, IdP logon, reset mail and
 * session unregistering. Most of these are picked when the client has tunneling enabled. The proxy
 * keeps one session id: login paths set it, logout and CancelConnection clear it, and most
 * operations send it as their first argument and refuse to run while it is null. In stateless mode
 * the caller supplies the id, and RPC login replies are handed back without being stored. Paged
 * listings clear the caller's list, fill it with the reply's "hits" and return its "total".
 */
package com.dorviza.server.auth.clt;

import com.ralletor.bg.core.server.bgmware.BGM_TAuthenticator;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TRequest;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.mail.M_IMailSender;
import com.ralletor.bg.core.server.gen.mail.M_TMsg;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Implements M_IMailSender by sending mail through the server under the current session, and its
 * close logs out and drops the connection. A proxy built on a passed-in client shares that client,
 * so closing the proxy cancels that shared client as well.
 */
public final class A_TProxy implements M_IMailSender
{

  /**
   * Connection to the server; every RPC and every host or identification lookup goes through it.
   * Only the constructors assign it.
   */
  private BGM_TClient iClt;
  /**
   * When true, handleLoginResp leaves iSessionId untouched and the EXC-ALREADYLOGGEDIN guards are
   * skipped, so one proxy can log in repeatedly. It also permits setSessionId and logout(String),
   * and lets getLogoutUrl run with a null session.
   */
  private boolean iStateless = false;
  /**
   * Session id sent with session-bound calls. It is set by loginTunnel and waitUntilLoggedIn in
   * either mode, by the RPC logins only when not stateless, and by setSessionId; logout and
   * CancelConnection clear it.
   */
  private String iSessionId;


  /**
   * Stateful proxy; the tunneling flag is not set here, so the tunnel routes depend on what the
   * new client reports.
   */
  public A_TProxy(String pClientConfig) {
    iClt = new BGM_TClient();
    // pClientConfig plus the service name "AAServer" give the address the client's later RPCs go
    // to.
    iClt.SetConnectionAddress(pClientConfig, "AAServer");
    iStateless = false;
  }

  /**
   * Stateful proxy with an explicit tunneling choice; delegates to the three-argument constructor
   * with stateless false.
   */
  public A_TProxy(String pClientConfig, boolean pTunnelingEnabled) {
    this(pClientConfig, pTunnelingEnabled, false);
  }

  public A_TProxy(String pClientConfig, boolean pTunnelingEnabled, boolean pStateless) {
    iClt = new BGM_TClient();
    iClt.SetConnectionAddress(pClientConfig, "AAServer");
    // Several calls read this flag to choose between A_TSSO routes and plain RPC:
    // getServerVersionInfo, listAuthenticationMethods, resetPasswordReq1, login(String,char[]) and
    // logout().
    iClt.setTunnelingEnabled(pTunnelingEnabled);
    iStateless = pStateless;
  }

  /**
   * Reuses an existing client instead of creating one and forces stateless mode. The session id
   * must then come from setSessionId, or from a login reply table the caller keeps.
   */
  public A_TProxy(BGM_TClient pClt) {
    iClt = pClt;
    iStateless = true;
  }


  public String getHost() {
    return iClt.GetHost();
  }

  public BGM_TAuthenticator getAuthenticator() {
    return iClt.getAuthenticator();
  }

  /**
   * Passes through the peer certificates of the client's TLS connection;
   * SSLPeerUnverifiedException propagates when the peer was not verified.
   */
  public Certificate[] getPeerCertificates()
    throws SSLPeerUnverifiedException
  {
    return iClt.getPeerCertificates();
  }

  public boolean isTunnelingEnabled() {
    return iClt.isTunnelingEnabled();
  }

  private boolean isCallerLocal() {
    if (iClt==null) return false;
    return "localhost".equals(iClt.GetHost());
  }

  public void CancelConnection() {
    if (iClt == null) return;
    // Any Throwable from logout is swallowed, so the client is cancelled even when the server
    // cannot be reached or the logout fails.
    if (iSessionId != null) try { logout(); } catch (Throwable t) {}
    iSessionId = null;
    iClt.CancelConnection();
  }

  /**
   * @return the id of the session this proxy logged on (or was given), null when none
   */
  public String getSessionId() {
    return iSessionId;
  }

  public void setSessionId(String pSessionId)
    throws Exception
  {
    // Only a stateless proxy may be handed an id from outside. A stateful one throws
    // EXC-NOTSTATELESS, so its id comes only from its own login calls or from waitUntilLoggedIn.
    if (!iStateless) throw new Exception("EXC-NOTSTATELESS");
    iSessionId = pSessionId;
  }


  /**
   * Wraps whatever exception an A_TSSO tunnel call throws, so the private tunnel helpers surface
   * one checked type. The package-private constructor keeps its creation inside this package.
   */
  public static class ENoTunnel
    extends Exception
  {
    ENoTunnel(Exception pSrc) {
      super(pSrc);
    }
  }

  /**
   * Asks A_TSSO for version info over the tunnel and copies the JSON object into a Hashtable with
   * ObjectNode2Hashtable. A null reply yields null rather than an empty map.
   */
  private Map<String,String> getServerVersionInfoTunnel()
    throws ENoTunnel
  {
    Hashtable<String,String> v = null;
    ObjectNode r = null;
    try {
      // The user agent is the bgmware.useragent system property when it is set and non-empty;
      // otherwise it is the client's identification.
      r = A_TSSO.getVersionInfo(calcUserAgent(iClt.GetIdentification()), iClt.GetHost());
    } catch (Exception e) {
      throw new ENoTunnel(e);
    }
    if (r != null) {
      v = new Hashtable<String,String>(3);
      ObjectNode2Hashtable(r, v);
    }
    return v;
  }

  public Map<String,String> getServerVersionInfo()
    throws Exception
  {
    // With tunneling the A_TSSO route is taken. Otherwise GetServerVersionEx is called with a
    // 20*1000 timeout, and its reply is cast to a map. That cast checks only the raw Map type at
    // run time.
    if (iClt.isTunnelingEnabled()) {
      return getServerVersionInfoTunnel();
    } else {
      return (Map<String,String>) iClt.RPC(20*1000,
                                           "GetServerVersionEx");
    }
  }


  /**
   * Tunnel variant: ArrayNode2List turns the JSON array from A_TSSO into a List of Hashtables,
   * nested lists, strings and numbers. A null array gives null.
   */
  private Object listAuthenticationMethodsTunnel()
    throws ENoTunnel
  {
    ArrayNode v = null;
    try {
      v = A_TSSO.ListAuthenticationMethods(calcUserAgent(iClt.GetIdentification()),
                                           iClt.GetHost());
    } catch (Exception e) {
      throw new ENoTunnel(e);
    }
    return ArrayNode2List(v);
  }

  public List<Map<String,Object>> listAuthenticationMethods()
    throws Exception
  {
    // Both routes end in the same unchecked cast to a list of maps, so element types are checked
    // only when an element is read.
    if (iClt.isTunnelingEnabled()) {
      return (List<Map<String,Object>>) listAuthenticationMethodsTunnel();
    } else {
      return (List<Map<String,Object>>) iClt.RPC(30*1000,
                                                 "aa.listAuthMeths");
    }
  }

  public String reconfigureIDP()
    throws Exception
  {
    // The reconfigure calls take no session id and return the reply's toString(); a null reply
    // throws NullPointerException. Each uses a 30*1000 timeout.
    return iClt.RPC(30*1000,
                    "aa.reconfigureIDP").toString();
  }

  public String reconfigureAD()
    throws Exception
  {
    return iClt.RPC(30*1000,
                    "aa.reconfigureAD").toString();
  }

  public String reconfigureWin()
    throws Exception
  {
    return iClt.RPC(30*1000,
                    "aa.reconfigureWin").toString();
  }

  public String reconfigureSettings()
    throws Exception
  {
    return iClt.RPC(30*1000,
                    "aa.reconfigureSettings").toString();
  }

  public String reconfigureRPUri(String pRedirectUri)
    throws Exception
  {
    // The redirect URI is sent with the fixed letter "A" as the second argument of
    // aa.reconfigureRPUri.
    return iClt.RPC(30*1000,
                    "aa.reconfigureRPUri",
                    new Object[]{pRedirectUri, "A"}).toString();// pProtocolToUse
  }

  public boolean sendResetPasswordMail(String pFqu)
    throws Exception
  {
    // The mail language is the JVM default locale's language code, e.g. "de" when the default is
    // Locale.GERMANY; no session is needed.
    String locale = Locale.getDefault().getLanguage();
    int r = resetPasswordReq1(null, pFqu, locale);
    // A result of zero or more from resetPasswordReq1 settles the answer: 1 or above means sent, 0
    // means not sent.
    if (r>=0) return (r>0);
    r = 0;
    if (!iClt.isTunnelingEnabled()) r = resetPasswordReq1Tunnel(pFqu, locale);
    return (r>0);
  }



  public boolean sendWelcomeMail(String pUserId, String pLocale)
    throws Exception
  {
    // Needs a logged-in session; doSendWelcomeMail does the RPC with the stored id.
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doSendWelcomeMail(iSessionId, pUserId, pLocale);
  }

  private boolean doSendWelcomeMail(String pSessionId, String pUserId, String pLocale)
    throws Exception
  {
    // Success only when the reply is Boolean.TRUE; null or any other reply gives false.
    return Boolean.TRUE.equals(iClt.RPC(30*1000,
                                        "aa.sendWelcomeMail",
                                        new Object[]{pSessionId, pUserId, pLocale}));
  }


  /**
   * Maps the boolean answer from A_TSSO onto the int convention of resetPasswordReq1: 1 for sent,
   * 0 for not sent.
   */
  private int resetPasswordReq1Tunnel(String pFqu,
                                      String pLocale)
    throws Exception
  {
    return A_TSSO.sendResetPasswordMail(calcUserAgent(iClt.GetIdentification()),
                                        iClt.GetHost(),
                                        pFqu,
                                        pLocale) ? 1 : 0;
  }

  public int resetPasswordReq1(String pSessionIdOfUser, String pFqu, String pLocale)
    throws Exception
  {
    // pSessionIdOfUser is dropped on the tunnel route. Only the aa.resetPwReq1 RPC forwards it,
    // and its numeric reply is narrowed with intValue. No proxy session is required on either
    // route.
    if (iClt.isTunnelingEnabled()) {
      return resetPasswordReq1Tunnel(pFqu, pLocale);
    } else {
      return ((Number) iClt.RPC(40*1000,
                                "aa.resetPwReq1",
                                new Object[]{pSessionIdOfUser, pFqu, pLocale})).intValue();
    }
  }

  public boolean resetPasswordReq2(String pResetPwKey, char[] pPwd)
    throws A_EPasswordException, Exception
  {
    Object r = iClt.RPC(40*1000,
                        "aa.resetPwReq2",
                        new Object[]{pResetPwKey, pPwd});
    // A Boolean reply is the result. Any other reply is cast to a list of strings and thrown as
    // A_EPasswordException. A null reply reaches that exception as a null list, and a reply of
    // another type throws ClassCastException.
    if (r instanceof Boolean) return ((Boolean)r).booleanValue();
    throw new A_EPasswordException((List<String>) r);
  }


  public Object fetchADUserInfo(String pSearchid)
    throws Exception
  {
    // Needs a session; the 60*1000 RPC reply is returned untyped to the caller.
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doFetchADUserInfo(iSessionId, pSearchid);
  }

  private Object doFetchADUserInfo(String pSessionId, String pSearchid)
    throws Exception
  {
    return iClt.RPC(60*1000,
                    "aa.fetchADUserInfo",
                    new Object[]{pSessionId, pSearchid});
  }

  public List<Hashtable> listADEntries(String pBaseDN,
                                       String pFilter,
                                       List<String> pAttrsToReturn,
                                       int pMaxEntries)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doListADEntries(iSessionId, pBaseDN, pFilter, pAttrsToReturn, pMaxEntries);
  }

  private List<Hashtable> doListADEntries(String pSessionId,
                                          String pBaseDN,
                                          String pFilter,
                                          List<String> pAttrsToReturn,
                                          int pMaxEntries)
    throws Exception
  {
    // pMaxEntries is boxed into an Integer for the argument array. The reply is cast to a list of
    // raw Hashtables without element checks.
    return (List<Hashtable>) iClt.RPC(60*1000,
                                      "aa.listADEntries",
                                      new Object[]{pSessionId, pBaseDN, pFilter, pAttrsToReturn, Integer.valueOf(pMaxEntries)});
  }

  public String validateCredentials(String pUserName, char[] pPassword)
    throws Exception
  {
    // No session is needed. Both overloads call aa.validateCred and cast the reply to String; this
    // one sends two arguments and the other sends three.
    return (String) iClt.RPC(40*1000,
                             "aa.validateCred",
                             new Object[]{pUserName, pPassword});
  }

  public String validateCredentials(String pUserName, char[] pPassword,
                                     List<String> pGrpsAndRlsToValidate)
    throws Exception
  {
    return (String) iClt.RPC(40*1000,
                             "aa.validateCred",
                             new Object[]{pUserName, pPassword, pGrpsAndRlsToValidate});
  }

  public boolean setApplicationName(String pAppName)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    // Stored as the session attribute "app-name" through the shared doSetSessionAttr.
    return doSetSessionAttr(iSessionId, "app-name", pAppName);
  }

  public boolean addTagToSession(String pTag)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    // Checked before any RPC: a 129-character tag throws IllegalArgumentException, while 128
    // passes. A null tag throws NullPointerException from length().
    if (pTag.length()>128) throw new IllegalArgumentException("too long");
    return doSetSessionAttr(iSessionId, "app-tag1", pTag);
  }

  private boolean doSetSessionAttr(String pSessionId, String pAttr, String pValue)
    throws Exception
  {
    // Success only when the server answers Boolean.TRUE.
    return Boolean.TRUE.equals(iClt.RPC(30*1000,
                                        "aa.setSessionAttr",
                                        new Object[]{pSessionId, pAttr, pValue}));
  }

  private static String calcUserAgent(String pFallback)
  {
    String r = System.getProperty("bgmware.useragent");
    // An unset property and an empty one both fall back; e.g. property "" with fallback "cli"
    // gives "cli".
    if (r==null || r.length()<1) r = pFallback;
    return r;
  }


  private Hashtable<String,Object> loginTunnel(String pUserName, char[] pPassword)
    throws Exception
  {
    // A stateful proxy that already holds a session refuses a second login; a stateless one skips
    // the check.
    if (!iStateless && (iSessionId != null)) throw new Exception("EXC-ALREADYLOGGEDIN");
    // doLoginAA takes the password as a String, so the char array is copied into one.
    String pwd = new String(pPassword);
    // Unlike the other tunnel calls, the user agent here falls back to the user name, not to the
    // client's identification.
    Hashtable<String,Object> r = A_TSSO.doLoginAA(calcUserAgent(pUserName),
                                                  iClt.GetHost(),
                                                  pUserName,
                                                  pwd);
    // A reply with an "err" key is a failure. Its "errExc" entry, when present, becomes the
    // exception message; otherwise the message is EXC-LOGINFAILED.
    if (r.containsKey("err")) {
      Object exc = r.get("errExc");
      throw new Exception(exc!=null ? exc.toString() : "EXC-LOGINFAILED");
    }
    // Stored even on a stateless proxy, unlike the RPC logins handled by handleLoginResp.
    iSessionId = (String) r.get("session.id");
    // The authenticator from the reply is installed on the client before the aa.getuser RPC that
    // follows.
    iClt.setAuthenticator((BGM_TAuthenticator) r.get("authenticator"));
    A_TUser u = getUserOfSession(iSessionId);
    // The reply table is reused: it is cleared and then left with only the session id and the
    // A_TUser, so the authenticator object is not returned to the caller.
    r.clear();
    r.put("session.id", iSessionId);
    r.put("user", u);
    return r;
  }

  public Hashtable<String,Object> login(String pUserName, char[] pPassword)
    throws Exception
  {
    // Only this two-argument overload looks at tunneling; the three-argument login always uses
    // RPC.
    if (iClt.isTunnelingEnabled()) {
      return loginTunnel(pUserName, pPassword);
    } else {
      return login(pUserName, pPassword, null);
    }
  }

  public Hashtable<String,Object> login(String pUserName, char[] pPassword,
                                         List<String> pGrpsAndRlsToValidate)
    throws Exception
  {
    if (!iStateless && (iSessionId != null)) throw new Exception("EXC-ALREADYLOGGEDIN");
    // The group and role list is sent as the third argument of aa.login even when it is null.
    Object r = iClt.RPC(60*1000,
                        "aa.login",
                        new Object[]{pUserName, pPassword, pGrpsAndRlsToValidate});
    return handleLoginResp(r);
  }

  public String validateCredentialsWin(String pUserName, char[] pPassword)
    throws Exception
  {
    // Windows counterpart of validateCredentials, with the same 40*1000 timeout and String reply.
    return (String) iClt.RPC(40*1000,
                             "aa.validateCredWin",
                             new Object[]{pUserName, pPassword});
  }

  public Hashtable<String,Object> loginWin(String pUserName, char[] pPassword)
    throws Exception
  {
    // Same guard and reply handling as login, but through aa.loginwin and with no group list.
    if (!iStateless && (iSessionId != null)) throw new Exception("EXC-ALREADYLOGGEDIN");
    Object r = iClt.RPC(60*1000,
                        "aa.loginwin",
                        new Object[]{pUserName, pPassword});
    return handleLoginResp(r);
  }


  public String validateCredentialsAD(String pUserName, char[] pPassword)
    throws Exception
  {
    // The AD variants get longer timeouts: 70*1000 to validate and 90*1000 to log in.
    return (String) iClt.RPC(70*1000,
                             "aa.validateCredAD",
                             new Object[]{pUserName, pPassword});
  }

  public Hashtable<String,Object> loginAD(String pUserName, char[] pPassword)
    throws Exception
  {
    if (!iStateless && (iSessionId != null)) throw new Exception("EXC-ALREADYLOGGEDIN");
    Object r = iClt.RPC(90*1000,
                        "aa.loginad",
                        new Object[]{pUserName, pPassword});
    return handleLoginResp(r);
  }

  private Hashtable<String,Object> handleLoginResp(Object pResp)
    throws Exception
  {
    Hashtable<String,Object> r = null;
    // Accepts only a Hashtable reply; null or any other type throws EXC-LOGINFAILED. The table
    // goes back to the caller as is, including its "session.id" entry, which only a stateful proxy
    // copies into iSessionId.
    if (pResp!=null && (pResp instanceof Hashtable)) {
      r = (Hashtable<String,Object>) pResp;
      if (!iStateless)
      {
        iSessionId = (String) r.get("session.id");
      }
    } else {
      throw new Exception("EXC-LOGINFAILED");
    }
    return r;
  }

  public Hashtable<String,Object> loginIdp(String pIdPConfigName,
                                           String pNameIdPolicy,
                                           String pSubject)
      throws Exception
  {
    if (!iStateless && (iSessionId != null)) throw new Exception("EXC-ALREADYLOGGEDIN");
    // The server argument order differs from the parameters: name-id policy, subject,
    // BG_TAnyNull.sInstance, then the IdP config name. The config name is itself sent as
    // BG_TAnyNull.sInstance when it is null. At 120*1000, this is the longest login timeout here.
    Object r = iClt.RPC(120*1000,
                        "aa.loginidp",
                        new Object[]{pNameIdPolicy, pSubject, BG_TAnyNull.sInstance,
                                     pIdPConfigName!=null?pIdPConfigName:
                                                          BG_TAnyNull.sInstance});
    return handleLoginResp(r);
  }


  public Hashtable<String,Object> loginViaIDP(String pIdPConfigName)
    throws Exception
  {
    // Two steps: triggerIDPLogon returns a trigger string, and waitUntilLoggedIn then passes it to
    // A_TSSO together with the same config name.
    String trigger = triggerIDPLogon(pIdPConfigName);
    return waitUntilLoggedIn(trigger, pIdPConfigName);
  }

  public String triggerIDPLogon(String pIdPConfigName)
    throws Exception
  {
    // Goes straight to A_TSSO with only the host and config name; no user agent is sent.
    return A_TSSO.triggerIDPLogon(iClt.GetHost(), pIdPConfigName);
  }

  public Hashtable<String,Object> waitUntilLoggedIn(String pTrigger, String pIdPConfigName)
    throws Exception
  {
    Hashtable<String,Object> r = A_TSSO.waitUntilLoggedIn(calcUserAgent(iClt.GetIdentification()),
                                                          iClt.GetHost(),
                                                          pIdPConfigName,
                                                          pTrigger);
    // A null result, or one carrying "err", is returned untouched and leaves iSessionId as it was.
    // Callers must check for both before reading "session.id".
    if (r==null || r.containsKey("err")) return r;
    // There is no EXC-ALREADYLOGGEDIN check here: in either mode, a successful wait replaces any
    // session id the proxy held.
    iSessionId = (String) r.get("session.id");
    // Same finish as loginTunnel: install the authenticator, fetch the user, and shrink the table
    // to "session.id" and "user".
    iClt.setAuthenticator((BGM_TAuthenticator) r.get("authenticator"));
    A_TUser u = getUserOfSession(iSessionId);
    r.clear();
    r.put("session.id", iSessionId);
    r.put("user", u);
    return r;
  }


  public String getLogoutUrl() throws Exception {
    // A stateless proxy may reach the RPC with a null session id, which is then sent as is.
    if (!iStateless && (iSessionId == null)) throw new Exception("EXC-NOTLOGGEDIN");
    Object r = iClt.RPC(20*1000,
                        "aa.getlogouturl",
                        new Object[]{iSessionId});
    // Any reply that is not a String, including null, gives null.
    return (r!=null && (r instanceof String)) ? ((String)r) : null;
  }


  public boolean logout()
    throws Exception
  {
    // Without a session this returns false and does not contact the server.
    if (iSessionId == null) return false;
    int expected = 0;
    boolean ok = false;
    try {
      // Single logout is requested on every path here; both logout methods pass true.
      final boolean preferSLO = true;
      doLogout(iSessionId,preferSLO);
      ok = iSessionId!=null;
      // Tunneled sessions are also unregistered with A_TSSO, but only after doLogout returned; if
      // it throws, this step does not run.
      if (iClt.isTunnelingEnabled()) {
        A_TSSO.unregisterSession(calcUserAgent(iClt.GetIdentification()),
                                 iClt.GetHost(),
                                 iSessionId);
      }
    } finally {
      // Cleared even when the RPC or the unregistering throws. A failed logout therefore still
      // leaves the proxy without a session while the exception propagates.
      iSessionId = null;
    }
    return ok;
  }

  public boolean logout(String pSessionId)
    throws Exception
  {
    // Only a stateless proxy may log out an arbitrary session, and iSessionId is left untouched. A
    // null id skips the RPC in doLogout and returns false.
    if (!iStateless) throw new Exception("EXC-NOTSTATELESS");
    final boolean preferSLO = true;
    doLogout(pSessionId,preferSLO);
    return pSessionId!=null;
  }

  private Hashtable<String,String> doLogout(String pSessionId,boolean pPreferSLO)
    throws Exception
  {
    Hashtable<String,String> r = null;
    // A null id returns null before any RPC. The reply table is returned, but neither logout
    // method uses it.
    if (pSessionId==null) return r;
    r = (Hashtable<String,String>) iClt.RPC(30*1000,
                                            "aa.logout",
                                            new Object[]{pSessionId,
                                                         Boolean.valueOf(pPreferSLO)});
    return r;
  }



  public A_TUser getUserOfSession(String pSessionId) throws Exception
  {
    // A null id returns null without an RPC. A reply that is not an A_TUser also gives null.
    Object u = pSessionId!=null ? iClt.RPC(30*1000,
                                           "aa.getuser",
                                           new Object[]{pSessionId}) :
                                  null;
    return (u!=null && (u instanceof A_TUser)) ? ((A_TUser)u) : null;
  }

  public A_TUser getUser(String pFqun) throws Exception
  {
    // There is no session guard: iSessionId is sent as is, null included, and lookupUser below
    // behaves the same way.
    Object u = iClt.RPC(30*1000,
                        "aa.getuserbyfqun",
                        new Object[]{iSessionId, pFqun});
    return (u!=null && (u instanceof A_TUser)) ? ((A_TUser)u) : null;
  }

  /**
   * The user of the user database that matches what is known of a user (user id or full name),
   * or null when none matches.
   */
  public BG_TUserInfo lookupUser(BG_TUserInfo pUserInfo) throws Exception
  {
    Object u = iClt.RPC(30*1000,
                        "aa.lookupuser",
                        new Object[]{iSessionId, pUserInfo});
    return (u!=null && (u instanceof BG_TUserInfo)) ? ((BG_TUserInfo)u) : null;
  }

  public boolean touch() throws Exception
  {
    // Needs a session; the result is true only when the server answers Boolean.TRUE.
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doTouch(iSessionId);
  }

  private boolean doTouch(String pSessionId) throws Exception
  {
    return Boolean.TRUE.equals(iClt.RPC(30*1000,
                                        "aa.touch",
                                        new Object[]{pSessionId}));
  }


  public boolean allowSignin(boolean pAllow) throws Exception
  {
    // There is no session guard; the flag is sent with iSessionId even when it is null.
    return doAllowSignin(iSessionId, pAllow);
  }

  private boolean doAllowSignin(String pSessionId, boolean pAllow) throws Exception
  {
    return Boolean.TRUE.equals(iClt.RPC(30*1000,
                                        "aa.allowsignin",
                                        new Object[]{pSessionId, Boolean.valueOf(pAllow)}));
  }


  /**
   * The reply is cast to Number and narrowed with intValue, so a null reply throws
   * NullPointerException.
   */
  public int countActiveUsers() throws Exception
  {
    // no session required
    return ((Number) iClt.RPC(20*1000,
                              "aa.countActiveUsers")).intValue();
  }

  public int countActiveConnections() throws Exception
  {
    // no session required
    return ((Number) iClt.RPC(20*1000,
                              "aa.countActiveConnections")).intValue();
  }


  public List<String> listActiveUsers()
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    // Mode "I"; listActiveUsersByName sends "N" instead, and both cast the reply to a list of
    // strings.
    return (List<String>) doListActiveUsers(iSessionId,"I",null);
  }

  public List<String> listActiveUsersByName()
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return (List<String>) doListActiveUsers(iSessionId,"N",null);
  }

  public List<Map<String,Object>> listActiveUsersEx()
    throws Exception
  {
    // Like isAdmin, a caller on "localhost" may run this without a session; null is then sent as
    // the session id.
    if (iSessionId == null && !isCallerLocal()) throw new Exception("EXC-NOTLOGGEDIN");
    return (List<Map<String,Object>>) doListActiveUsers(iSessionId,"E",null);
  }

  public List<Map<String,Object>> listConnectionsOf(String pUserId)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    // Same "E" mode as listActiveUsersEx, but with a user id, which the other listers send as
    // null.
    return (List<Map<String,Object>>) doListActiveUsers(iSessionId,"E",pUserId);
  }

  private Object doListActiveUsers(String pSessionId, String pListMode, String pUserId)
    throws Exception
  {
    // The builder form is used where a request must be marked zipped(); the paged listings and the
    // group member lists use it too.
    BGM_TRequest req = BGM_TRequest.builder().timeout(30*1000).
                         method("aa.listActiveUsers",
                                new Object[]{pSessionId, pListMode, pUserId}).
                         zipped().build();
    return iClt.RPC(req);
  }




  public String addUser(A_TUser pUserInfo, char[] pPwd)
    throws A_EPasswordException, Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    // Only users whose isAEUser() is true can be added; others throw EXC-UNSUPPORTEDUSERTYPE
    // before any RPC.
    if (!pUserInfo.isAEUser()) throw new Exception("EXC-UNSUPPORTEDUSERTYPE");
    // Either a password or an e-mail address must be present; with both null the call throws
    // EXC-MISSINGUSERINFO.
    if (pPwd==null && pUserInfo.getEMail()==null) throw new Exception("EXC-MISSINGUSERINFO");
    return doAddUser(iSessionId, pUserInfo, pPwd);
  }

  public String addUser(A_TUser pUserInfo)
    throws A_EPasswordException, Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    if (!pUserInfo.isAEUser()) throw new Exception("EXC-UNSUPPORTEDUSERTYPE");
    // Without a password the e-mail is required, and null is sent in the password slot.
    if (pUserInfo.getEMail()==null) throw new Exception("EXC-MISSINGUSERINFO");
    return doAddUser(iSessionId, pUserInfo, null);
  }

  private String doAddUser(String pSessionId, A_TUser pUserInfo, char[] pPwd)
    throws A_EPasswordException, Exception
  {
    Object r = iClt.RPC(30*1000,
                        "aa.addUser",
                        new Object[]{pSessionId, pUserInfo, pPwd});
    // A String reply is returned. Any other reply is cast to a list of strings and thrown as
    // A_EPasswordException.
    if (r instanceof String) return r.toString();
    throw new A_EPasswordException((List<String>) r);
  }


  public int changePassword(String pFqu, char[] pPwd)
    throws A_EPasswordException, Exception
  {
    // Builds a one-entry update table keyed by element 4 of A_IIF.sAEUsersCols and sends it
    // through updateUser, with pFqu as the id. A null password throws NullPointerException,
    // because Hashtable rejects null values.
    Hashtable<String,Object> upd = new Hashtable<String,Object>(3);
    upd.put(A_IIF.sAEUsersCols[4], pPwd);
    return updateUser(pFqu, upd);
  }

  public int updateUser(A_TUser pUserInfoWithUpdTbl)
    throws A_EPasswordException, Exception
  {
    Hashtable<String,Object> upd = pUserInfoWithUpdTbl.getColsToUpd();
    // A null update table returns 0 without an RPC and without the session check.
    if (upd==null) return 0;
    return updateUser(pUserInfoWithUpdTbl.getId(), upd);
  }

  public int updateUser(String pUserIdToChange, Hashtable<String,Object> pUpd)
    throws A_EPasswordException, Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doUpdateUser(iSessionId, pUserIdToChange, pUpd);
  }

  private int doUpdateUser(String pSessionId, String pUserIdToChange, Hashtable<String,Object> pUpd)
    throws A_EPasswordException, Exception
  {
    Object r = iClt.RPC(30*1000,
                        "aa.updateUser",
                        new Object[]{pSessionId, pUserIdToChange, pUpd});
    // A Number reply is returned as an int. Any other reply becomes an A_EPasswordException that
    // carries it as a list of strings.
    if (r instanceof Number) return ((Number)r).intValue();
    throw new A_EPasswordException((List<String>) r);
  }


  public int removeUsers(List<String> pUserIds)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doRemoveUsers(iSessionId, pUserIds);
  }

  private int doRemoveUsers(String pSessionId, List<String> pUserIds)
    throws Exception
  {
    Object r = iClt.RPC(30*1000,
                        "aa.removeUser",
                        new Object[]{pSessionId, pUserIds});
    // The reply is cast to Number, the same pattern as the other count-returning calls.
    return ((Number) r).intValue();
  }


  public boolean isAdmin(String pUserId)
    throws Exception
  {
    // A caller whose client host is "localhost" passes without a session and sends null as the
    // session id. The answer is true only for Boolean.TRUE.
    if (iSessionId == null && !isCallerLocal()) throw new Exception("EXC-NOTLOGGEDIN");
    return Boolean.TRUE.equals(iClt.RPC(30*1000,
                                        "aa.isAdm",
                                        new Object[]{iSessionId, pUserId}));
  }


  public List<A_TUser> listAdmins()
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doListAdmins(iSessionId);
  }

  private List<A_TUser> doListAdmins(String pSessionId)
    throws Exception
  {
    return (List<A_TUser>) iClt.RPC(30*1000,
                                    "aa.listAdmins",
                                    new Object[]{pSessionId});
  }


  public int findUser(DB_TFilterSet pFilter, short[] pColIxToSortOn, String pSpecials)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doFindUser(iSessionId, pFilter, pColIxToSortOn, pSpecials);
  }

  private int doFindUser(String pSessionId, DB_TFilterSet pFilter, short[] pColIxToSortOn, String pSpecials)
    throws Exception
  {
    // A null filter is sent as BG_TAnyNull.sInstance, and the sort columns go as a Vector of
    // Short, which is empty when pColIxToSortOn is null. pSpecials is sent as is.
    Object r = iClt.RPC(30*1000,
                        "aa.findUser",
                        new Object[]{pSessionId,
                                     pFilter!=null ? pFilter : BG_TAnyNull.sInstance,
                                     Arr2ShortVec(pColIxToSortOn),
                                     pSpecials});
    return ((Number) r).intValue();
  }


  public int listUsers(List<A_TUser> pListToAppend, DB_TFilterSet pFilter,
                       short[] pColIxToSortOn, int pStartIx, int pSize)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doListUsers(iSessionId, pListToAppend, pFilter, pColIxToSortOn, pStartIx, pSize);
  }

  private int doListUsers(String pSessionId, List<A_TUser> pListToAppend, DB_TFilterSet pFilter,
                          short[] pColIxToSortOn, int pStartIx, int pSize)
    throws Exception
  {
    BGM_TRequest req = BGM_TRequest.builder().timeout(30*1000).
                         method("aa.listUsers",
                                new Object[]{pSessionId,
                                             pFilter!=null ? pFilter : BG_TAnyNull.sInstance,
                                             Arr2ShortVec(pColIxToSortOn),
                                             Integer.valueOf(pStartIx),
                                             Integer.valueOf(pSize)}).
                         zipped().build();
    Hashtable r = (Hashtable) iClt.RPC(req);
    // A reply without "total" throws NullPointerException here, before the caller's list is
    // touched.
    int total = ((Number) r.get("total")).intValue();
    List<A_TUser> hits = (List<A_TUser>) r.get("hits");
    // Despite the parameter name, the caller's list is cleared first and then filled with the
    // page's "hits", if any. The int returned is the reply's "total", not the list size; e.g.
    // start 20, size 10 and a total of 57 leave the page's hits in the list and return 57.
    pListToAppend.clear();
    if (hits!=null) pListToAppend.addAll(hits);
    return total;
  }

  /**
   * Same paging as listUsers, on the credentials kept by the AAServer (types: the credential types
   * to list, e.g. {6}).
   */
  public int listCredentials(List<A_TCredential> pListToAppend, DB_TFilterSet pFilter,
                             short[] pTypes, int pStartIx, int pSize)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    // pTypes travels in the slot where the other listings send sort columns, and Arr2ShortVec
    // converts it the same way.
    BGM_TRequest req = BGM_TRequest.builder().timeout(30*1000).
                         method("aa.listCredentials",
                                new Object[]{iSessionId,
                                             pFilter!=null ? pFilter : BG_TAnyNull.sInstance,
                                             Arr2ShortVec(pTypes),
                                             Integer.valueOf(pStartIx),
                                             Integer.valueOf(pSize)}).
                         zipped().build();
    Hashtable r = (Hashtable) iClt.RPC(req);
    int total = ((Number) r.get("total")).intValue();
    List<A_TCredential> hits = (List<A_TCredential>) r.get("hits");
    // Same clear-then-fill rule as listUsers.
    pListToAppend.clear();
    if (hits!=null) pListToAppend.addAll(hits);
    return total;
  }

  /**
   * Adds values to a tag of a group (e.g. tag "Locations").
   */
  public int addGroupTags(String pGroupId, String pTag, List<String> pValues)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    // The reply count is narrowed with intValue; removeGroupTags mirrors this with
    // aa.remGroupTags.
    return ((Number) iClt.RPC(30*1000,
                              "aa.addGroupTags",
                              new Object[]{iSessionId, pGroupId, pTag, pValues})).intValue();
  }

  public int removeGroupTags(String pGroupId, String pTag, List<String> pValues)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return ((Number) iClt.RPC(30*1000,
                              "aa.remGroupTags",
                              new Object[]{iSessionId, pGroupId, pTag, pValues})).intValue();
  }

  /**
   * @return the values of the tag over the given groups
   */
  public List<String> listGroupTags(String[] pGroupIds, String pTag)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    // The id array is copied into a List for the argument array; a null array throws
    // NullPointerException at length.
    List<String> ids = new ArrayList<String>(pGroupIds.length);
    for (String id : pGroupIds) ids.add(id);
    return (List<String>) iClt.RPC(30*1000,
                                   "aa.listGroupTags",
                                   new Object[]{iSessionId, ids, pTag});
  }

  public List<Boolean> verifyUserNames(List<String> pUserFqnsToCheck)
    throws Exception
  {
    // There is no session guard, so iSessionId is sent as is. The reply is cast to a list of
    // Booleans without element checks.
    return (List<Boolean>) iClt.RPC(30*1000,
                                    "aa.verifyUserNames",
                                    new Object[]{iSessionId, pUserFqnsToCheck});
  }




  public int updateGroup(A_TGroup pGroupInfoWithUpdTbl)
    throws Exception
  {
    Hashtable<String,Object> upd = pGroupInfoWithUpdTbl.getColsToUpd();
    // As with users and roles, a null update table returns 0 with no RPC and no session check.
    if (upd==null) return 0;
    return updateGroup(pGroupInfoWithUpdTbl.getId(), upd);
  }


  public int updateGroup(String pGroupToChange, Hashtable<String,Object> pUpd)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doUpdateGroup(iSessionId, pGroupToChange, pUpd);
  }

  private int doUpdateGroup(String pSessionId, String pGroupToChange, Hashtable<String,Object> pUpd)
    throws Exception
  {
    return ((Number) iClt.RPC(30*1000,
                              "aa.updGroup",
                              new Object[]{pSessionId, pGroupToChange, pUpd})).intValue();
  }


  public String addGroup(A_TGroup pGroupInfo)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doAddGroup(iSessionId, pGroupInfo);
  }

  private String doAddGroup(String pSessionId, A_TGroup pGroupInfo)
    throws Exception
  {
    // The reply is cast to String.
    return (String) iClt.RPC(30*1000,
                             "aa.addGroup",
                             new Object[]{pSessionId, pGroupInfo});
  }

  public int removeGroups(List<String> pGroupIds)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doRemoveGroups(iSessionId, pGroupIds);
  }

  private int doRemoveGroups(String pSessionId, List<String> pGroupIds)
    throws Exception
  {
    Object r = iClt.RPC(30*1000,
                        "aa.removeGroup",
                        new Object[]{pSessionId, pGroupIds});
    return ((Number) r).intValue();
  }



  public int listGroups(List<A_TGroup> pListToAppend, DB_TFilterSet pFilter,
                        short[] pColIxToSortOn, int pStartIx, int pSize)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doListGroups(iSessionId, pListToAppend, pFilter, pColIxToSortOn, pStartIx, pSize);
  }

  private int doListGroups(String pSessionId, List<A_TGroup> pListToAppend, DB_TFilterSet pFilter,
                           short[] pColIxToSortOn, int pStartIx, int pSize)
    throws Exception
  {
    BGM_TRequest req = BGM_TRequest.builder().timeout(30*1000).
                         method("aa.listGroups",
                                new Object[]{pSessionId,
                                             pFilter!=null ? pFilter : BG_TAnyNull.sInstance,
                                             Arr2ShortVec(pColIxToSortOn),
                                             Integer.valueOf(pStartIx),
                                             Integer.valueOf(pSize)}).
                         zipped().build();
    Hashtable r = (Hashtable) iClt.RPC(req);
    int total = ((Number) r.get("total")).intValue();
    List<A_TGroup> hits = (List<A_TGroup>) r.get("hits");
    // Same paging contract as listUsers: clear the list, fill it with "hits", and return "total".
    pListToAppend.clear();
    if (hits!=null) pListToAppend.addAll(hits);
    return total;
  }




  public int addUser2Groups(String pUserAdd, List<String> pGroupIds)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doAddUser2Groups(iSessionId, pUserAdd, pGroupIds);
  }

  private int doAddUser2Groups(String pSessionId, String pUserAdd, List<String> pGroupIds)
    throws Exception
  {
    // One user and many groups, sent user first. addUsers2Group sends a list of users first and a
    // single group second.
    return ((Number) iClt.RPC(30*1000,
                              "aa.addg2u",
                              new Object[]{pSessionId, pUserAdd, pGroupIds})).intValue();
  }


  public int removeUserFromGroups(String pUserRemove, List<String> pGroupIds)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doRemoveUserFromGroups(iSessionId, pUserRemove, pGroupIds);
  }

  private int doRemoveUserFromGroups(String pSessionId, String pUserRemove, List<String> pGroupIds)
    throws Exception
  {
    // Mirror of doAddUser2Groups for removal: the user first, then the group list.
    return ((Number) iClt.RPC(30*1000,
                              "aa.remgfu",
                              new Object[]{pSessionId, pUserRemove, pGroupIds})).intValue();
  }

  public int addUsers2Group(List<String> pUserAdd, String pGroupId)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doAddUsers2Group(iSessionId, pUserAdd, pGroupId);
  }

  private int doAddUsers2Group(String pSessionId, List<String> pUserAdd, String pGroupId)
    throws Exception
  {
    // Many users and one group: the user list is sent before the group id.
    return ((Number) iClt.RPC(30*1000,
                              "aa.addu2g",
                              new Object[]{pSessionId, pUserAdd, pGroupId})).intValue();
  }

  public int removeUsersFromGroup(List<String> pUserRemove, String pGroupId)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doRemoveUsersFromGroup(iSessionId, pUserRemove, pGroupId);
  }

  private int doRemoveUsersFromGroup(String pSessionId, List<String> pUserRemove, String pGroupId)
    throws Exception
  {
    return ((Number) iClt.RPC(30*1000,
                              "aa.remufg",
                              new Object[]{pSessionId, pUserRemove, pGroupId})).intValue();
  }


  public List<String> listUsersOfGroup(String pGroupId)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doListUsersOfGroup(iSessionId, pGroupId);
  }

  private List<String> doListUsersOfGroup(String pSessionId, String pGroupId)
    throws Exception
  {
    BGM_TRequest req = BGM_TRequest.builder().timeout(30*1000).
                         method("aa.listUsersOfGroup",
                                new Object[]{pSessionId, pGroupId}).
                         zipped().build();
    // The member list request is zipped; the Ex variant below returns A_TUser objects instead of
    // strings.
    return (List<String>) iClt.RPC(req);
  }

  public List<A_TUser> listUsersOfGroupEx(String pGroupId)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doListUsersOfGroupEx(iSessionId, pGroupId);
  }

  private List<A_TUser> doListUsersOfGroupEx(String pSessionId, String pGroupId)
    throws Exception
  {
    BGM_TRequest req = BGM_TRequest.builder().timeout(30*1000).
                         method("aa.listUsersOfGroupEx",
                                new Object[]{pSessionId, pGroupId}).
                         zipped().build();
    return (List<A_TUser>) iClt.RPC(req);
  }


  public List<String> listGroupsOfUser(String pUserId)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doListGroupsOfUser(iSessionId, pUserId);
  }

  private List<String> doListGroupsOfUser(String pSessionId, String pUserId)
    throws Exception
  {
    // A plain RPC without zipping; the Ex variant returns A_TGroup objects.
    return (List<String>) iClt.RPC(30*1000,
                                   "aa.listGroupsOfUser",
                                   new Object[]{pSessionId, pUserId});
  }


  public List<A_TGroup> listGroupsOfUserEx(String pUserId)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doListGroupsOfUserEx(iSessionId, pUserId);
  }

  private List<A_TGroup> doListGroupsOfUserEx(String pSessionId, String pUserId)
    throws Exception
  {
    return (List<A_TGroup>) iClt.RPC(30*1000,
                                     "aa.listGroupsOfUserEx",
                                     new Object[]{pSessionId, pUserId});
  }

  public String addRole(A_TRole pRoleInfo)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doAddRole(iSessionId, pRoleInfo);
  }

  private String doAddRole(String pSessionId, A_TRole pRoleInfo)
    throws Exception
  {
    // The reply is cast to String.
    return (String) iClt.RPC(30*1000,
                             "aa.addRole",
                             new Object[]{pSessionId, pRoleInfo});
  }

  public int removeRoles(List<String> pRoleIds)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doRemoveRoles(iSessionId, pRoleIds);
  }

  private int doRemoveRoles(String pSessionId, List<String> pRoleIds)
    throws Exception
  {
    Object r = iClt.RPC(30*1000,
                        "aa.removeRole",
                        new Object[]{pSessionId, pRoleIds});
    return ((Number) r).intValue();
  }


  public int updateRole(A_TRole pRoleInfoWithUpdTbl)
    throws Exception
  {
    Hashtable<String,Object> upd = pRoleInfoWithUpdTbl.getColsToUpd();
    // A null update table returns 0 with no RPC.
    if (upd==null) return 0;
    return updateRole(pRoleInfoWithUpdTbl.getId(), upd);
  }


  public int updateRole(String pRoleToChange, Hashtable<String,Object> pUpd)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doUpdateRole(iSessionId, pRoleToChange, pUpd);
  }

  private int doUpdateRole(String pSessionId, String pRoleToChange, Hashtable<String,Object> pUpd)
    throws Exception
  {
    return ((Number) iClt.RPC(30*1000,
                              "aa.updateRole",
                              new Object[]{pSessionId, pRoleToChange, pUpd})).intValue();
  }


  public int listRoles(List<A_TRole> pListToAppend, DB_TFilterSet pFilter,
                        short[] pColIxToSortOn, int pStartIx, int pSize)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doListRoles(iSessionId, pListToAppend, pFilter, pColIxToSortOn, pStartIx, pSize);
  }

  private int doListRoles(String pSessionId, List<A_TRole> pListToAppend, DB_TFilterSet pFilter,
                           short[] pColIxToSortOn, int pStartIx, int pSize)
    throws Exception
  {
    BGM_TRequest req = BGM_TRequest.builder().timeout(30*1000).
                         method("aa.listRoles",
                                new Object[]{pSessionId,
                                             pFilter!=null ? pFilter : BG_TAnyNull.sInstance,
                                             Arr2ShortVec(pColIxToSortOn),
                                             Integer.valueOf(pStartIx),
                                             Integer.valueOf(pSize)}).
                         zipped().build();
    Hashtable r = (Hashtable) iClt.RPC(req);
    int total = ((Number) r.get("total")).intValue();
    List<A_TRole> hits = (List<A_TRole>) r.get("hits");
    // Same clear-then-fill paging rule as listUsers.
    pListToAppend.clear();
    if (hits!=null) pListToAppend.addAll(hits);
    return total;
  }


  public int addRoles2User(List<String> pRolesToAdd, String pUserId)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doAddRoles2User(iSessionId, pRolesToAdd, pUserId);
  }

  private int doAddRoles2User(String pSessionId, List<String> pRolesToAdd, String pUserId)
    throws Exception
  {
    // The role list goes before the single user id; addRole2Users sends one role before a list of
    // users.
    return ((Number) iClt.RPC(30*1000,
                              "aa.addr2u",
                              new Object[]{pSessionId, pRolesToAdd, pUserId})).intValue();
  }


  public int addRole2Users(String pRoleToAdd, List<String> pUserIds)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doAddRole2Users(iSessionId, pRoleToAdd, pUserIds);
  }

  private int doAddRole2Users(String pSessionId, String pRoleToAdd, List<String> pUserIds)
    throws Exception
  {
    return ((Number) iClt.RPC(30*1000,
                              "aa.addu2r",
                              new Object[]{pSessionId, pRoleToAdd, pUserIds})).intValue();
  }

  public int removeRolesFromUser(List<String> pRolesToRemove, String pUserId)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doRemoveRolesFromUser(iSessionId, pRolesToRemove, pUserId);
  }

  private int doRemoveRolesFromUser(String pSessionId, List<String> pRolesToRemove, String pUserId)
    throws Exception
  {
    // Removal counterpart of doAddRoles2User, with the same argument order.
    return ((Number) iClt.RPC(30*1000,
                              "aa.remrfu",
                              new Object[]{pSessionId, pRolesToRemove, pUserId})).intValue();
  }

  public int removeRoleFromUsers(String pRoleToRemove, List<String> pUserIds)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doRemoveRoleFromUsers(iSessionId, pRoleToRemove, pUserIds);
  }

  private int doRemoveRoleFromUsers(String pSessionId, String pRoleToRemove, List<String> pUserIds)
    throws Exception
  {
    return ((Number) iClt.RPC(30*1000,
                              "aa.remufr",
                              new Object[]{pSessionId, pRoleToRemove, pUserIds})).intValue();
  }

  public int addRoles2Group(List<String> pRolesToAdd, String pGroupId)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doAddRoles2Group(iSessionId, pRolesToAdd, pGroupId);
  }

  private int doAddRoles2Group(String pSessionId, List<String> pRolesToAdd, String pGroupId)
    throws Exception
  {
    // The role list goes before the single group id; removal through aa.remrfg uses the same
    // order.
    return ((Number) iClt.RPC(30*1000,
                              "aa.addr2g",
                              new Object[]{pSessionId, pRolesToAdd, pGroupId})).intValue();
  }

  public int removeRolesFromGroup(List<String> pRolesToRemove, String pGroupId)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doRemoveRolesFromGroup(iSessionId, pRolesToRemove, pGroupId);
  }

  private int doRemoveRolesFromGroup(String pSessionId, List<String> pRolesToRemove, String pGroupId)
    throws Exception
  {
    return ((Number) iClt.RPC(30*1000,
                              "aa.remrfg",
                              new Object[]{pSessionId, pRolesToRemove, pGroupId})).intValue();
  }


  public List<String> listRolesOfUser(String pUserId)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doListRolesOfUser(iSessionId, pUserId);
  }

  private List<String> doListRolesOfUser(String pSessionId, String pUserId)
    throws Exception
  {
    return (List<String>) iClt.RPC(30*1000,
                                   "aa.listRolesOfUser",
                                   new Object[]{pSessionId, pUserId});
  }

  public List<A_TRole> listRolesOfUserEx(String pUserId)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doListRolesOfUserEx(iSessionId, pUserId);
  }

  private List<A_TRole> doListRolesOfUserEx(String pSessionId, String pUserId)
    throws Exception
  {
    return (List<A_TRole>) iClt.RPC(30*1000,
                                    "aa.listRolesOfUserEx",
                                    new Object[]{pSessionId, pUserId});
  }

  public List<String> listRolesOfGroup(String pGroupId)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doListRolesOfGroup(iSessionId, pGroupId);
  }

  private List<String> doListRolesOfGroup(String pSessionId, String pGroupId)
    throws Exception
  {
    return (List<String>) iClt.RPC(30*1000,
                                   "aa.listRolesOfGroup",
                                   new Object[]{pSessionId, pGroupId});
  }

  public List<A_TRole> listRolesOfGroupEx(String pGroupId)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doListRolesOfGroupEx(iSessionId, pGroupId);
  }

  private List<A_TRole> doListRolesOfGroupEx(String pSessionId, String pGroupId)
    throws Exception
  {
    return (List<A_TRole>) iClt.RPC(30*1000,
                                    "aa.listRolesOfGroupEx",
                                    new Object[]{pSessionId, pGroupId});
  }




  public int addPermission(List<String> pTargetsToAdd, String pPermissionId)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doAddPermission(iSessionId, pTargetsToAdd, pPermissionId);
  }

  private int doAddPermission(String pSessionId, List<String> pTargetsToAdd, String pPermissionId)
    throws Exception
  {
    // The target list goes before the permission id, and the count reply is returned.
    return ((Number) iClt.RPC(30*1000,
                              "aa.addPermission",
                              new Object[]{pSessionId, pTargetsToAdd, pPermissionId})).intValue();
  }


  public int removePermission(List<String> pTargetsToRemove, String pPermissionId)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doRemovePermission(iSessionId, pTargetsToRemove, pPermissionId);
  }

  private int doRemovePermission(String pSessionId, List<String> pTargetsToRemove, String pPermissionId)
    throws Exception
  {
    return ((Number) iClt.RPC(30*1000,
                              "aa.remPermission",
                              new Object[]{pSessionId, pTargetsToRemove, pPermissionId})).intValue();
  }


  public List<Boolean> hasPermission(List<String> pPermissionsToCheckFor)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doHasPermission(iSessionId, pPermissionsToCheckFor);
  }

  private List<Boolean> doHasPermission(String pSessionId, List<String> pPermissionsToCheckFor)
    throws Exception
  {
    // Checks permissions of the current session only, with a 60*1000 timeout; the reply is cast to
    // a list of Booleans.
    return (List<Boolean>) iClt.RPC(60*1000,
                                    "aa.hasPermission",
                                    new Object[]{pSessionId, pPermissionsToCheckFor});
  }


  public List<Boolean> hasPermissionViaGroupOrRole(String pUserId, List<String> pPermissionsToCheckFor)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doHasPermissionViaGroupOrRole(iSessionId, pUserId, pPermissionsToCheckFor);
  }

  private List<Boolean> doHasPermissionViaGroupOrRole(String pSessionId, String pUserId, List<String> pPermissionsToCheckFor)
    throws Exception
  {
    // Server argument order: permissions before the user id, the reverse of this method's
    // parameters.
    return (List<Boolean>) iClt.RPC(60*1000,
                                    "aa.hasPermissionViaGorR",
                                    new Object[]{pSessionId, pPermissionsToCheckFor, pUserId});
  }



  public List<String> listPermissionsOfRole(String pRoleId)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doListPermissionsOfRole(iSessionId, pRoleId);
  }

  private List<String> doListPermissionsOfRole(String pSessionId, String pRoleId)
    throws Exception
  {
    return (List<String>) iClt.RPC(30*1000,
                                   "aa.listPermissionsOfRole",
                                   new Object[]{pSessionId, pRoleId});
  }


  public void migrateWinUsers(List<String> pWinUserFqunsToMigrate,
                              String pTargetAEGroupId,
                              List<String> pAEPermissionsToSet,
                              String pDomainHintToUse)
    throws Exception
  {
    throw new Exception();
  }

  public String migrateWinUser(String pWinUserFqunToMigrate,
                               String pTargetAEGroupId,
                               List<String> pAEPermissionsToSet,
                               String pDomainHintToUse)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doMigrateWinUser(iSessionId,
                            pWinUserFqunToMigrate,
                            pTargetAEGroupId,
                            pAEPermissionsToSet,
                            pDomainHintToUse);
  }

  private String doMigrateWinUser(String pSessionId,
                                   String pWinUserFqunToMigrate,
                                   String pTargetAEGroupId,
                                   List<String> pAEPermissionsToSet,
                                   String pDomainHintToUse)
    throws Exception
  {
    // Uses 120*1000, the same timeout as loginIdp. A reply that is not a String, null included,
    // gives null.
    Object r = iClt.RPC(120*1000,
                        "aa.migratewinuser",
                        new Object[]{pSessionId,
                                     pWinUserFqunToMigrate,
                                     pTargetAEGroupId,
                                     pAEPermissionsToSet,
                                     pDomainHintToUse});
    return (r instanceof String) ? (String) r : null;
  }


  private byte[] getUserData(String pName, String pFormat)
    throws Exception
  {
    // Delegates with a null user id, which is passed through to the server.
    return getUserData(null, pName, pFormat);
  }

  private byte[] getUserData(String pAEUserId, String pName, String pFormat)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doGetMiscDataId(iSessionId, pAEUserId, pName, pFormat);
  }

  private boolean setUserData(String pName, String pFormat, byte[] pData)
    throws Exception
  {
    return setUserData(null, pName, pFormat, pData);
  }

  private boolean setUserData(String pAEUserId, String pName, String pFormat, byte[] pData)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    // User data is written with principal type "U"; the group and role variants send "G" and "R".
    // The getters send no type letter.
    return Boolean.TRUE.equals(doSetMiscDataId(iSessionId, pAEUserId, "U", pName, pFormat, pData));
  }

  private int removeUserData(String pName, String pFormat)
    throws Exception
  {
    return removeUserData(null, pName, pFormat);
  }

  private int removeUserData(String pAEUserId, String pName, String pFormat)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    // Removal is a write with null data, and its reply is read as a count rather than a Boolean.
    return ((Number) doSetMiscDataId(iSessionId, pAEUserId, "U", pName, pFormat, null)).intValue();
  }


  private byte[] getGroupData(String pAEGroupId, String pName, String pFormat)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doGetMiscDataId(iSessionId, pAEGroupId, pName, pFormat);
  }

  private boolean setGroupData(String pAEGroupId, String pName, String pFormat, byte[] pData)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return Boolean.TRUE.equals(doSetMiscDataId(iSessionId, pAEGroupId, "G", pName, pFormat, pData));
  }

  private int removeGroupData(String pAEGroupId, String pName, String pFormat)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return ((Number) doSetMiscDataId(iSessionId, pAEGroupId, "G", pName, pFormat, null)).intValue();
  }


  private byte[] getRoleData(String pAERoleId, String pName, String pFormat)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doGetMiscDataId(iSessionId, pAERoleId, pName, pFormat);
  }

  private boolean setRoleData(String pAERoleId, String pName, String pFormat, byte[] pData)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return Boolean.TRUE.equals(doSetMiscDataId(iSessionId, pAERoleId, "R", pName, pFormat, pData));
  }

  private int removeRoleData(String pAERoleId, String pName, String pFormat)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return ((Number) doSetMiscDataId(iSessionId, pAERoleId, "R", pName, pFormat, null)).intValue();
  }



  private Object doSetMiscDataId(String pSessionId, String pAEPrincipalId, String pAEPrincipalType,
                                 String pName, String pFormat, byte[] pData)
    throws Exception
  {
    // Non-null bytes are wrapped in a BG_TDataBlock, and null is sent as plain null, which the
    // remove methods use to delete.
    return iClt.RPC(30*1000,
                    "aa.setmdid",
                    new Object[]{pSessionId, pAEPrincipalId, pAEPrincipalType,
                                 pName, pFormat,
                                 pData!=null ? new BG_TDataBlock(pData) : null});
  }

  private byte[] doGetMiscDataId(String pSessionId, String pAEPrincipalId,
                                 String pName, String pFormat)
    throws Exception
  {
    Object r = iClt.RPC(30*1000,
                        "aa.getmdid",
                        new Object[]{pSessionId, pAEPrincipalId, pName, pFormat});
    // Only a BG_TDataBlock reply yields bytes, via GetData(); anything else gives null.
    return (r!=null && (r instanceof BG_TDataBlock)) ? ((BG_TDataBlock)r).GetData() : null;
  }



  private int listStoredDataPerId(List<List> pListToAppend, DB_TFilterSet pFilter,
                                  short[] pColIxToSortOn, int pStartIx, int pSize)
    throws Exception
  {
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    return doListStoredDataPerId(iSessionId, pListToAppend, pFilter, pColIxToSortOn, pStartIx, pSize);
  }

  private int doListStoredDataPerId(String pSessionId, List<List> pListToAppend, DB_TFilterSet pFilter,
                                    short[] pColIxToSortOn, int pStartIx, int pSize)
    throws Exception
  {
    BGM_TRequest req = BGM_TRequest.builder().timeout(30*1000).
                         method("aa.listmdid",
                                new Object[]{pSessionId,
                                             pFilter!=null ? pFilter : BG_TAnyNull.sInstance,
                                             Arr2ShortVec(pColIxToSortOn),
                                             Integer.valueOf(pStartIx),
                                             Integer.valueOf(pSize)}).
                         zipped().build();
    Hashtable r = (Hashtable) iClt.RPC(req);
    int total = ((Number) r.get("total")).intValue();
    // Each hit is a raw List row; the same clear-then-fill rule as listUsers applies.
    List<List> hits = (List<List>) r.get("hits");
    pListToAppend.clear();
    if (hits!=null) pListToAppend.addAll(hits);
    return total;
  }


  // utils........................................................................

  private static List<Number> Arr2ShortVec(short[] pArr)
  {
    // A null array becomes an empty Vector, so the sort slot is never null. Each short is boxed as
    // a Short in order; e.g. {3, 1} becomes [3, 1].
    if (pArr==null) return new Vector<Number>(1);
    Vector<Number> r = new Vector<Number>(pArr.length+1);
    synchronized (r) {
      for (int i=0; i<pArr.length; i++) { r.addElement(new Short(pArr[i])); }
    }
    return r;
  }


  private static Object ArrayNode2List(ArrayNode pArrNd)
  {
    // Converts a JSON array into plain Java values: objects become Hashtables, arrays nested
    // Lists, strings String and numbers Number. JSON nulls are skipped, and booleans or other node
    // kinds match no branch and are left out, so the list can be shorter than the array; e.g. [1,
    // null, "a", true] gives [1, "a"].
    if (pArrNd==null) return null;
    List r = new ArrayList(1 + pArrNd.size());
    for (Iterator i = pArrNd.iterator(); i.hasNext(); )
    {
      JsonNode e = (JsonNode) i.next();
      if (e.isNull()) continue;
      if (e.isObject()) {
        Hashtable h = new Hashtable();
        r.add(h);
        ObjectNode2Hashtable((ObjectNode)e, h);
      } else if (e.isArray()) {
        r.add(ArrayNode2List((ArrayNode)e));
      } else if (e.isTextual()) {
        r.add(e.textValue());
      } else if (e.isNumber()) {
        r.add(e.numberValue());
      }
    }
    return r;
  }

  private static void ObjectNode2Hashtable(ObjectNode pObjNd, Hashtable pJsonTypesToPop)
  {
    // Fills the given table in place with one entry per field, converted as in ArrayNode2List, and
    // overwrites any existing key of the same name. Null fields are skipped, which keeps Hashtable
    // from throwing on null values. Example: {"a":"x","b":null,"c":[1,{"d":2}]} yields {a="x",
    // c=[1, {d=2}]}.
    if (pObjNd==null) return;
    for (Iterator i = pObjNd.fieldNames(); i.hasNext(); )
    {
      String fn = (String) i.next();
      JsonNode ee = pObjNd.get(fn);
      if (ee.isNull()) continue;
      if (ee.isObject()) {
        Hashtable h = new Hashtable();
        // The nested table is put before it is filled; it is the same object, so the entry ends up
        // complete.
        pJsonTypesToPop.put(fn, h);
        ObjectNode2Hashtable((ObjectNode)ee, h);
      } else if (ee.isArray()) {
        pJsonTypesToPop.put(fn, ArrayNode2List((ArrayNode)ee));
      } else if (ee.isTextual()) {
        pJsonTypesToPop.put(fn, ee.textValue());
      } else if (ee.isNumber()) {
        pJsonTypesToPop.put(fn, ee.numberValue());
      }
    }
  }


  // M_IMailSender impl........................................................


  @Override
  public void SendMail(M_TMsg pMail)  throws Exception
  {
    // Needs a session. The RPC reply is ignored, so failure shows only as an exception.
    if (iSessionId == null) throw new Exception("EXC-NOTLOGGEDIN");
    iClt.RPC(30*1000,
             "aa.sendMail",
             new Object[]{iSessionId, pMail});
  }


  /**
   * Ends the use of this proxy: logs its session out and drops the connection.
   */
  @Override
  public void close() {
    // Delegates to CancelConnection, so logout errors are swallowed and the connection is
    // cancelled.
    CancelConnection();
  }


  // dummy impl...........................................................................


  public void SetDebug(int v) {
  }

  public void SetAuthentication(String pKey, String pPwd) {
  }


}
