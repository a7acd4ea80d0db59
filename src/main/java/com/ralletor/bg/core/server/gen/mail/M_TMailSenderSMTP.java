/*
 * Sends mail over SMTP or SMTPS with jakarta.mail, configured either from explicit host and port
 * arguments or from a BG_TTree of parameters. Each SendMail call builds a fresh Session from the
 * stored host, port, auth method code and extra properties, turns every M_TMsg into a multipart
 * MimeMessage and pushes all messages through one Transport that is closed at the end. The code in
 * iAuthMeth picks the path: "n" connects without login, "b" logs in with user and password through
 * an Authenticator, and "o", "g" and "e" use XOAUTH2. For those three, prepareForSending fetches
 * credentials from an M_IMailSenderSupport1 and rewrites iMailFrom before any From header is
 * built. Instance state is shared across calls; getSession, setProperties and SetAuthentication
 * are synchronized, but SendMail is not.
 */
package com.ralletor.bg.core.server.gen.mail;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.dorviza.utl.crypto.secdc;

import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;
import jakarta.mail.Address;
import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.SendFailedException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.event.ConnectionEvent;
import jakarta.mail.event.ConnectionListener;
import jakarta.mail.event.MailEvent;
import jakarta.mail.event.TransportEvent;
import jakarta.mail.event.TransportListener;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class M_TMailSenderSMTP implements M_IMailSender
{
  private static Logger sLogger = LoggerFactory.getLogger(M_TMailSenderSMTP.class);

  private static final String sTrEncodingKey = "Content-Transfer-Encoding";
  private static final String sTrEncodingVal = "base64";
  /**
   * Set once at class load from a JVM system property; when true, convertPartFileName leaves
   * attachment names untouched so the mail library's own file name encoding is not applied a
   * second time.
   */
  private static       boolean sAutoEncoding = false;
  
  private String iHost;
  private String iProtocol;
  private int iPort;
  private String iMailFrom;
  private String iMailUser;
  /**
   * One-letter method code: "n", "b", "o", "g" or "e"; getSession treats null as "n", and any
   * other code yields no session.
   */
  private String iAuthMeth;
  private String iAuthUser;
  private String iAuthPw;
  /**
   * Identifier passed to getOAuthCredentials; getSession refuses methods "g", "o" and "e" without
   * it.
   */
  private String iAuthId;

  private M_IMailSenderSupport1 iSupport1;

  /**
   * Extra session properties from the parameter tree; getSession adds them after its own defaults,
   * so they override those defaults but not the auth-specific keys set later.
   */
  private Properties iProperties;

  static {
    String mav = System.getProperty("mail.mime.encodefilename");
    sAutoEncoding = "true".equals(mav);
  }

  /**
   * A sender for one mail server without authentication; SetAuthentication turns basic
   * authentication on. A null protocol is "smtp", a null port is 25.
   */
  public M_TMailSenderSMTP(String pHost, String pProtocol, Integer pPort, String pMailFrom, String pMailUser) {
    // By default a message's own From is used as is and no Sender header is added.
    iAddSender = false;
    iAllowMsgFrom = true;
    iHost = pHost;
    iProtocol = (pProtocol == null) ? "smtp" : pProtocol;
    iPort = (pPort == null) ? 25 : pPort.intValue();
    iMailFrom = pMailFrom;
    iMailUser = pMailUser;
    iAuthMeth = "n";
  }

  /**
   * Reads the configuration from named children of pParams; methods "g" and "e" fix host, port and
   * protocol and take AuthId, while every other method reads Host, Port and Secure.
   */
  public M_TMailSenderSMTP(BG_TTree pParams) {
    final int access = 47;
    
    iAddSender = false;
    iAllowMsgFrom = true;
    
    iMailFrom = (String)pParams.GetDataOfChild("SystemAddress",access);
    iMailUser = (String)pParams.GetDataOfChild("SystemUser",access);
    iAuthMeth = (String)pParams.GetDataOfChild("AuthenticationMethod",access);
    Object as = pParams.GetDataOfChild("AddSender",access);
    iAddSender = (Boolean.TRUE.equals(as));
    if ("g".equals(iAuthMeth)) {
      iHost = "smtp.gmail.com";
      iPort = 465;
      iProtocol = "smtps";
      // Forces Msg2MimeMessage to use the system address as From, unless a Properties entry
      // allowMsgFrom switches it back at the end of this constructor.
      iAllowMsgFrom = false;
      iAuthId = (String)pParams.GetDataOfChild("AuthId",access);
    } else if ("e".equals(iAuthMeth)) {
      iHost = "smtp.office365.com";
      iPort = 587;
      iProtocol = "smtp";
      iAllowMsgFrom = false;
      iAuthId = (String)pParams.GetDataOfChild("AuthId",access);
    } else {
      iHost = (String)pParams.GetDataOfChild("Host",access);
      Number no = (Number)pParams.GetDataOfChild("Port",access);
      if (no != null) {
        iPort = no.intValue();
      }
      Object sec = pParams.GetDataOfChild("Secure",access);
      boolean isSecure = (Boolean.TRUE.equals(sec));
      iProtocol = isSecure ? "smtps" : "smtp";
      // A null or "b" method becomes "b" only when AuthEnabled is Boolean TRUE and "n" otherwise;
      // "o" and unknown codes pass through unchanged.
      if ((iAuthMeth == null) || ("b".equals(iAuthMeth))) {
        Object augd = pParams.GetDataOfChild("AuthEnabled",access);
        if (Boolean.TRUE.equals(augd)) {
          iAuthMeth = "b";
        }
        else {
          iAuthMeth = "n";
        }
      }
      if ("b".equals(iAuthMeth)) {
        Object apw = pParams.GetDataOfChild("AuthPw",access);
        byte[] ardata;
        String pw = null;
        // The password may be stored as a plain String or as a BG_TDataBlock decrypted by secdc;
        // any other type leaves pw null.
        if ((apw != null) && ((apw instanceof String))) {
          pw = apw.toString();
        } else
        if ((apw != null) && ((apw instanceof BG_TDataBlock))) {
          // stored password is encrypted
          ardata = ((BG_TDataBlock)apw).GetData();
          pw = secdc.decrypt(ardata,98345L);
        }
        setAuthentication((String)pParams.GetDataOfChild("AuthUser",access),pw);
      } else if ("o".equals(iAuthMeth)) {
        // No password is kept for "o"; user and secret come from prepareForSending at send time.
        iAuthUser = (String)pParams.GetDataOfChild("AuthUser",access);
        iAuthId = (String)pParams.GetDataOfChild("AuthId",access);
      } else if ("n".equals(iAuthMeth)) {}
    }
    // Runs last and for every method, so an allowMsgFrom entry here overrides the setting chosen
    // above.
    BG_TTree tprop = pParams.GetChild("Properties");
    if (tprop != null) {
      setProperties(Tree2Props(tprop));
    }
  }

  public void close() throws IOException {
  }

  public void setSupport1(M_IMailSenderSupport1 pSupport1) {
    iSupport1 = pSupport1;
  }

  /**
   * Works on a copy and removes allowMsgFrom so it never reaches the Session; any value other than
   * "false" enables the message's own From.
   */
  private synchronized void setProperties(Properties pProp) {
    iProperties = new Properties();
    iProperties.putAll(pProp);
    String x = (String)iProperties.remove("allowMsgFrom");
    if (x != null) {
      iAllowMsgFrom = (!"false".equals(x));
    }
  }

  /**
   * Only a protocol ending in "s" sets the key, e.g. "smtps" adds mail.smtp.starttls.enable=true
   * and "smtp" adds nothing; a JVM system property with that key suppresses it entirely.
   */
  private void propStarttls(Properties pProp) {
    String k = "mail.smtp.starttls.enable";
    String v = System.getProperty(k);
    if (v == null) {
      if (iProtocol.endsWith("s")) {
        pProp.put(k,"true");
      }
    }
  }
  
  /**
   * Defaults in milliseconds, 60000 to connect and 30000 for reads, keyed by protocol, e.g.
   * mail.smtps.timeout; putIfAbsent keeps earlier values, and iProperties added later still
   * override them.
   */
  private void propTimeouts(Properties pProp) {
    String k;
    k = "mail." + iProtocol + ".connectiontimeout";
    pProp.putIfAbsent(k,"60000");
    k = "mail." + iProtocol + ".timeout";
    pProp.putIfAbsent(k,"30000");
  }
  
  /**
   * Stores credentials only; the method changes only from null to "b", and only when both user and
   * password are present.
   */
  private void setAuthentication(String pUser, String pPw) {
    iAuthUser = pUser;
    iAuthPw = pPw;
    if ((iAuthMeth == null) && (iAuthUser != null) && (iAuthPw != null)) {
      iAuthMeth = "b";
    }
  }

  public String GetHost() {
    return iHost;
  }
  
  public Integer GetPort() {
    return Integer.valueOf(iPort);
  }
  
  
  public String getAuthenticationMethod() {
    return iAuthMeth;
  }
  
  public String getAuthenticationUser() {
    return iAuthUser;
  }

  /**
   * Sets the user and password of basic authentication; a null user turns authentication off.
   * A sender that authenticates with OAuth (methods o, g and e) keeps its own credentials and
   * ignores the call.
   */
  @Override
  public synchronized void SetAuthentication(String pUser, String pPw) {
    if ((iAuthMeth == null) || "n".equals(iAuthMeth) || "b".equals(iAuthMeth)) {
      iAuthUser = pUser;
      iAuthPw = pPw;
      iAuthMeth = (pUser != null) ? "b" : "n";
    }
  }

  /**
   * Returns the system address the mails are sent from (not the system user).
   */
  public String GetUser() {
    return iMailFrom;
  }
  
  /**
   * Has the side effect of fetching OAuth credentials for "g", "e" and "o", so the returned
   * address is the one derived from them.
   */
  public String getFromAddr() throws Exception {
    prepareForSending();
    return iMailFrom;
  }

  private Marker iCurrMarker;
  private ML1    iML1;
  
  public void SetDebug(int pDebug) {
    // Any nonzero value enables the "ALWAYS" marker; getSession then turns on mail debugging and
    // the listeners pass the marker to their log calls.
    iCurrMarker = (pDebug == 0) ? null : MarkerFactory.getMarker("ALWAYS");
  }
  
  /**
   * Builds the properties in a fixed order: base keys, STARTTLS, timeouts, iProperties, then the
   * auth-specific keys, which therefore win over iProperties. An unknown method code leaves the
   * session null, which SendMail reports as an error.
   */
  private synchronized Session getSession()
  throws Exception {
    if (iHost == null) {
      throw new Exception("MailServer not specified");
    }
    if (iAuthMeth == null) {
      iAuthMeth = "n";
    }
    Session session = null;
    Properties p = new Properties();
    p.put("mail.host",iHost);
    p.put("mail." + iProtocol + ".port",Integer.toString(iPort));
    if ((iMailFrom != null) && (iMailFrom.length() > 0)) {
      p.put("mail.from",iMailFrom);
    }
    if ((iMailUser != null) && (iMailUser.length() > 0)) {
      p.put("mail.user",iMailUser);
    }
    if (sLogger.isDebugEnabled() || (iCurrMarker != null)) {
      p.put("mail.debug","true");
      p.put("mail.debug.auth","true");
    }
    propStarttls(p);
    propTimeouts(p);
    if (iProperties != null) {
      p.putAll(iProperties);
    }
    if ("n".equals(iAuthMeth)) {
      session = getSession(p);
    }
    else if ("b".equals(iAuthMeth)) {
      // "b" without a user falls back to a session without authentication.
      if (iAuthUser != null) {
        p.put("mail." + iProtocol + ".auth","true");
        sLogger.info("Properties for Mail-Session:");
        p.list(System.out);
        session = Session.getInstance(p,new TSimpleAuthenticator(iAuthUser,iAuthPw));
      } else {
        session = getSession(p);
      }
    }
    else if ("g".equals(iAuthMeth) || "o".equals(iAuthMeth)) {
      if (iAuthId == null) {
        throw new Exception("No App-Auth id specified.");
      }
      // No Authenticator is attached here; SendMail passes the fetched user and secret straight to
      // connect.
      p.put("mail." + iProtocol + ".auth.mechanisms","XOAUTH2");
      p.put("mail." + iProtocol + ".starttls.required", "true");
      session = getSession(p);
    }
    else if ("e".equals(iAuthMeth)) {
      if (iAuthId == null) {
        throw new Exception("No App-Auth id specified.");
      }
      p.put("mail." + iProtocol + ".auth.mechanisms","XOAUTH2");
      p.put("mail." + iProtocol + ".starttls.enable","true");
      session = getSession(p);
    }
    return session;
  }

  /**
   * Logs and prints the properties before creating a session that has no Authenticator.
   */
  private static Session getSession(Properties pProp) {
    sLogger.info("Properties for Mail-Session:");
    pProp.list(System.out);
    return Session.getInstance(pProp);
  }

  private boolean iAddSender;
  private boolean iAllowMsgFrom;

  /**
   * Wraps the single message in a list so both entry points share one connection path.
   */
  public void SendMail(M_TMsg pMsg)
  throws M_EException {
    List<M_TMsg> lst = new ArrayList(2);
    lst.add(pMsg);
    SendMail(lst);
  }

  /**
   * The session is built before prepareForSending, but iMailFrom is rewritten before the first
   * Msg2MimeMessage, so From already carries the OAuth address. The transport opens lazily on the
   * first message, so an empty list never connects. A failure stops the loop; messages sent
   * earlier stay sent.
   */
  public void SendMail(List<M_TMsg> pMsgLst)
  throws M_EException {
    Transport lTransport = null;
    try {
      Session session = getSession();
      if (session == null) {
        throw new M_EException("Problem obtaining mail-session to mailserver on " + iHost);
      }
      List<String> creds = prepareForSending();
      for (M_TMsg msg : pMsgLst) {
        MimeMessage mimemessage = Msg2MimeMessage(session,msg);
        if (lTransport == null) {
          lTransport = session.getTransport(iProtocol);
          if (iML1 != null) {
            lTransport.addConnectionListener(iML1);
          }
          if (iML1 != null) {
            lTransport.addTransportListener(iML1);
          }
          if (creds != null) {
            // Index 0 is the user and index 1 the password or secret; prepareForSending guarantees
            // at least two entries.
            lTransport.connect(creds.get(0),creds.get(1));
          } else {
            lTransport.connect();
          }
        }
        // Recipients are the union of TO, CC and BCC set in Msg2MimeMessage.
        Address[] lArry = mimemessage.getAllRecipients();
        lTransport.sendMessage(mimemessage,lArry);
      }
    }
    catch (MessagingException lT) {
      // Subclasses are tested before the general fallback so callers get the specific M_E type
      // with its address details.
      if (lT instanceof AuthenticationFailedException) {
        AuthenticationFailedException lE = (AuthenticationFailedException)lT;
        throw new M_EAuthenticationFailedException(lE.getMessage(),lE);
      }
      if (lT instanceof AddressException) {
        AddressException lE = (AddressException)lT;
        throw new M_EAddressException(lE.getMessage(),lE.getRef(),lE);
      }
      if (lT instanceof SendFailedException) {
        SendFailedException lE = (SendFailedException)lT;
        throw new M_ESendFailedException(lE.getMessage(),
                                         convertAddresses(lE.getInvalidAddresses()),
                                         convertAddresses(lE.getValidSentAddresses()),
                                         convertAddresses(lE.getValidUnsentAddresses()),
                                         lE);
      }
      throw new M_EException(lT.getMessage(),lT);
    }
    catch (Exception lT) {
      throw new M_EException("Failed to send mail",lT);
    }
    finally {
      // Listeners are detached and close errors swallowed so the exception from the try block is
      // the one that propagates.
      if (lTransport != null) {
        if (iML1 != null) {
          lTransport.removeConnectionListener(iML1);
        }
        if (iML1 != null) {
          lTransport.removeTransportListener(iML1);
        }
        try {
          lTransport.close();
        } catch (Exception x) {}
      }
    }
  }

  /**
   * Returns null for "n" and "b", so SendMail calls plain connect. For OAuth methods, a missing
   * support object is replaced by a default one built with "localhost", and fewer than two entries
   * fail.
   */
  private List<String> prepareForSending()
  throws Exception {
    List<String> lRetval = null;
    if ("g".equals(iAuthMeth) || "e".equals(iAuthMeth) || "o".equals(iAuthMeth)) {
      M_IMailSenderSupport1 support = iSupport1;
      if (support == null) {
        support = new M_TDefaultMailSenderSupport1("localhost");
      }
      lRetval = support.getOAuthCredentials(iAuthId);
      if ((lRetval == null) || (lRetval.size() < 2)) {
        throw new Exception("No OAuth2-credentials obtained.");
      }
      // Keeps the configured display name: with iMailFrom "Sales <a@x>" and credential user "b@y"
      // without a name, iMailFrom becomes the address of b@y with personal Sales; a user that
      // carries its own name is used as given.
      String x = M_TAddress.extractPersonal(iMailFrom);
      if ((x != null) && !x.isEmpty()) {
        String pp = M_TAddress.extractPersonal(lRetval.get(0));
        if (pp == null) {
          iMailFrom = new InternetAddress(lRetval.get(0),x).toString();
        } else {
          iMailFrom = new InternetAddress(lRetval.get(0)).toString();
        }
      } else {
        iMailFrom = lRetval.get(0);
      }
    }
    return lRetval;
  }
   
  /**
   * The system address gets iMailUser as its UTF-8 display name when that is set.
   */
  private MimeMessage Msg2MimeMessage(Session pSession,
                                      M_TMsg pMsg)
  throws UnsupportedEncodingException,MessagingException,AddressException {
    MimeMessage mimemessage = new MimeMessage(pSession);
    InternetAddress ifrom = null;
    if ((iMailFrom != null) && !iMailFrom.isEmpty()) {
      if ((iMailUser != null) && !iMailUser.isEmpty()) {
        ifrom = new InternetAddress(iMailFrom,iMailUser,"UTF-8");
      } else {
        ifrom = new InternetAddress(iMailFrom);
      }
    }
    String from = (String)pMsg.GetFrom();
    // The message's own From wins only when non-empty and allowed; with iAddSender the system
    // address is then added as Sender if it differs.
    if ((from != null) && !from.isEmpty() && iAllowMsgFrom) {
     InternetAddress fromi = new InternetAddress(from);
     mimemessage.setFrom(fromi);
     if ((ifrom != null) && iAddSender && !fromi.equals(ifrom)) {
       mimemessage.setSender(ifrom);
     }
    }
    else {
      // Otherwise the system address is used with the message's display name, if any; without a
      // system address no From is set here.
      String wau = pMsg.getPersonal();
      if (ifrom != null) {
        if (wau != null) {
          ifrom.setPersonal(wau);
        }
        mimemessage.setFrom(ifrom);
      }
    }
    // MakeAddr returns null for an empty list, and setReplyTo(null) removes the Reply-To header.
    mimemessage.setReplyTo(MakeAddr(pMsg.GetReplyTos()));
    InternetAddress[] lArray;
    if ((lArray = MakeAddr(pMsg.GetTos())) != null) {
      mimemessage.setRecipients(Message.RecipientType.TO,lArray);
    }
    if ((lArray = MakeAddr(pMsg.GetCcs())) != null) {
      mimemessage.setRecipients(Message.RecipientType.CC,lArray);
    }
    if ((lArray = MakeAddr(pMsg.GetBccs())) != null) {
      mimemessage.setRecipients(Message.RecipientType.BCC,lArray);
    }
    String chset;
    if ((chset = pMsg.GetSubjectChSet()) != null) {
      mimemessage.setSubject(pMsg.GetSubject(),chset);
    }
    else {
      mimemessage.setSubject(pMsg.GetSubject());      
    }
    mimemessage.setSentDate(new java.util.Date());
    // The body is always the first part, taken from a DataHandler or from content plus the
    // message's body type.
    MimeBodyPart mimebodypart = new MimeBodyPart();
    Object rawBody = pMsg.GetBody_();
    if (rawBody instanceof DataHandler) {
      mimebodypart.setDataHandler((DataHandler)rawBody);
    } else {
      mimebodypart.setContent(rawBody,pMsg.GetBodyType());
    }
    Multipart multipart = new MimeMultipart();
    multipart.addBodyPart(mimebodypart);
    // Accepted attachment types are File, String[], M_TBytesDataSource, BG_TURL and MimeBodyPart;
    // other objects are ignored. Each attachment has its own try, so a failing one is logged and
    // skipped while the mail is still sent.
    Vector v = pMsg.GetAttachments();
    for (int ii = 0; ii < v.size(); ii++) {
      Object attachment = v.elementAt(ii);
      try {
        if (attachment instanceof File) {
          File attachmentfile = (File)attachment;
          // A missing file or a directory is skipped without a log entry, unlike the BG_TURL
          // branch below.
          if ((!attachmentfile.exists()) || (attachmentfile.isDirectory())) {
            continue;
          }
          mimebodypart = new MimeBodyPart();
          mimebodypart.setDataHandler(new DataHandler(new FileDataSource(attachmentfile)));
          mimebodypart.setFileName(convertPartFileName(pMsg,attachmentfile.getName()));
          mimebodypart.setHeader(sTrEncodingKey,sTrEncodingVal);
          multipart.addBodyPart(mimebodypart);
        } 
        else if ((attachment instanceof String[])) {
          // Element 0 is the file name and element 1 the text content.
          String sArr[] = (String[])attachment;
          mimebodypart = new MimeBodyPart();
          mimebodypart.setFileName(convertPartFileName(pMsg,sArr[0]));
          mimebodypart.setText(sArr[1]);
          multipart.addBodyPart(mimebodypart);
        }
        else if ((attachment instanceof M_TBytesDataSource)) {
          M_TBytesDataSource wau = (M_TBytesDataSource)attachment;
          mimebodypart = wau.CreateMimeBodyPart();
          multipart.addBodyPart(mimebodypart);
        }
        else if ((attachment instanceof BG_TURL)) {
          BG_TURL URLAtt = (BG_TURL)attachment;
          File attachmentfile = BG_TUtils.URL2File(URLAtt);
          if ((attachmentfile.exists()) && (!attachmentfile.isDirectory())) {
            mimebodypart = new MimeBodyPart();
            mimebodypart.setDataHandler(new DataHandler(new FileDataSource(attachmentfile)));
            mimebodypart.setFileName(convertPartFileName(pMsg,attachmentfile.getName()));
            mimebodypart.setHeader(sTrEncodingKey,sTrEncodingVal);
            multipart.addBodyPart(mimebodypart);
          }
          else {
            sLogger.error("Problem adding attachment {} {}",URLAtt,attachmentfile);
          }
        } 
        else if ((attachment instanceof MimeBodyPart)) {
          MimeBodyPart mimeBodyPart_attachment = (MimeBodyPart)attachment;
          multipart.addBodyPart(mimeBodyPart_attachment);
        }
      } catch (Exception lE) {
        sLogger.error("Problem adding attachment to mail: {}",attachment,lE);
      }
    }

    mimemessage.setContent(multipart);
    // Updates the derived headers before the message is handed to the transport.
    mimemessage.saveChanges();
    return mimemessage;
  }

  /**
   * With a charset such as UTF-8 and no automatic encoding, a name like report.pdf becomes a
   * B-encoded word of the form =?UTF-8?B?...?=; otherwise the name is returned unchanged.
   */
  private String convertPartFileName(M_TMsg pMsg,
                                     String pFn)
  throws UnsupportedEncodingException {
    String lChSet = pMsg.GetAttachmentsChSet();
    if (lChSet != null) {
      if (sAutoEncoding == false) {
        pFn = MimeUtility.encodeText(pFn,lChSet,"B");
      }
    }
    return pFn;
  }
  
  /**
   * A null array stays null so the exception can tell absent lists from empty ones.
   */
  private String[] convertAddresses(Address[] pAddr) {
    if (pAddr == null) {
      return null;
    }
    List<String> lst = new ArrayList(pAddr.length);
    for (Address ad : pAddr) {
      lst.add(ad.toString());
    }
    return lst.toArray(new String[0]);
  }

  /**
   * Returns null for a null or empty list so callers skip the header. The loop holds the Vector's
   * lock, and each element is cast to String; one malformed address throws AddressException and
   * aborts the whole message.
   */
  private static InternetAddress[] MakeAddr(Vector pEmailsLst)
  throws AddressException {
    InternetAddress[] x;
    if ((pEmailsLst != null) && (pEmailsLst.size() > 0)) {
      x = new InternetAddress[pEmailsLst.size()];
      synchronized (pEmailsLst) {
        for (int ii = 0; ii < pEmailsLst.size(); ii++) {
          x[ii] = new InternetAddress((String)pEmailsLst.elementAt(ii));
        }
      }
      return x;
    }
    return null;
  }

  /**
   * Maps every child name to the toString of its data, using the same access value as the
   * constructor.
   */
  private static Properties Tree2Props(BG_TTree pChild)
  {
    Properties lRetval = new Properties();
    String[] ch = pChild.GetChildrenList();
    for (int ii = 0; ii < ch.length; ii++) {
      lRetval.put(ch[ii],
                  pChild.GetDataOfChild(ch[ii],47).toString());
    }
    return lRetval;
  }

  /**
   * Hands the session the same stored user and password on every request and logs the request
   * details with the debug marker.
   */
  private class TSimpleAuthenticator extends Authenticator
  {
    private String iUsr;
    private String iPw;

    TSimpleAuthenticator(String pUser,
                         String pPw)
    {
      this.iUsr = pUser;
      this.iPw = pPw;
    }

    protected PasswordAuthentication getPasswordAuthentication()
    {
      sLogger.debug(iCurrMarker,"getPasswordAuthentication:");
      sLogger.debug(iCurrMarker," DefaultUserName   : {}",getDefaultUserName());
      sLogger.debug(iCurrMarker," RequestingPort    : {}",getRequestingPort());
      sLogger.debug(iCurrMarker," RequestingPrompt  : {}",getRequestingPrompt());
      sLogger.debug(iCurrMarker," RequestingProtocol: {}",getRequestingProtocol());
      sLogger.debug(iCurrMarker," RequestingSite    : {}",getRequestingSite());

      return new PasswordAuthentication(iUsr,iPw);
    }
  }

  /**
   * Logs connection and transport events at debug level under the current marker; SendMail
   * attaches it to the transport only while iML1 is set.
   */
  private class ML1 implements ConnectionListener,TransportListener 
  {
    private void tip(MailEvent pEv) {
      sLogger.debug(iCurrMarker,"{} : {}",getClass().getName(),pEv.getClass().getName());
      sLogger.debug(iCurrMarker,"Source : {}",pEv.getSource());
    }
    
    private void tip2(ConnectionEvent pCEv) {
      sLogger.debug(iCurrMarker,"-------------------");
      String x = "?";
      // An unrecognized event type is logged as "?".
      switch(pCEv.getType()) {
        case ConnectionEvent.OPENED:
          x = "opened";
          break;
        case ConnectionEvent.DISCONNECTED:
          x = "disconnected";
          break;
        case ConnectionEvent.CLOSED:
          x = "closed";
          break;
      }
      tip(pCEv);
      sLogger.debug(iCurrMarker,"Type: {}",x);
      sLogger.debug(iCurrMarker,"-------------------");
    }
    
    private void tip3(TransportEvent pTEv) {
      sLogger.debug(iCurrMarker,"-------------------");
      String x = "?";
      tip(pTEv);
      Message msg = pTEv.getMessage();
      try {
        String subject = msg.getSubject();
        Address[] aa = msg.getRecipients(Message.RecipientType.TO);
        // Errors while reading subject or recipients are swallowed so logging never disturbs
        // delivery.
        String addr = (aa.length > 0) ? aa[0].toString() : "?";
        sLogger.debug(iCurrMarker,"Mail with subject <{}> sent to {}",subject,addr);
      } catch (Exception wau) {}
      
      switch(pTEv.getType()) {
        case TransportEvent.MESSAGE_DELIVERED:
          x = "delivered";
          break;
        case TransportEvent.MESSAGE_NOT_DELIVERED:
          x = "not delivered";
          break;
        case TransportEvent.MESSAGE_PARTIALLY_DELIVERED:
          x = "partially delivered";
          break;
      }
      sLogger.debug(iCurrMarker,"Status: {}",x);
      Address[] ai;
      ai = pTEv.getInvalidAddresses();
      Address[] as = pTEv.getValidSentAddresses();
      Address[] au = pTEv.getValidUnsentAddresses();
      tip5(" Invalid addresses:",ai);
      tip5(" Valid unsent addresses:",au);
      tip5(" Valid sent addresses:",as);
      sLogger.debug(iCurrMarker,"-------------------");
    }
    
    /**
     * A null array logs nothing, and the heading appears only when there is at least one address.
     */
    private void tip5(String pW, Address[] pArr) {
      if (pArr == null) {
        return;
      }
      if (pArr.length > 0) {
        sLogger.debug(iCurrMarker,"{}",pW);
      }
      for (int ii = 0; ii < pArr.length; ii++) {
        sLogger.debug(iCurrMarker,"   {}",pArr[ii]);
      }
    }    
    
    @Override
    public void opened(ConnectionEvent pE) {
      tip2(pE);
    }
    
    @Override
    public void closed(ConnectionEvent pE) {
      tip2(pE);
    }
    
    @Override
    public void disconnected(ConnectionEvent pE) {
      tip2(pE);
    }
    
    @Override
    public void messageDelivered(TransportEvent pTEv) {
      tip3(pTEv);
    }
    
    @Override
    public void messageNotDelivered(TransportEvent pTEv) {
      tip3(pTEv);
    }

    @Override
    public void messagePartiallyDelivered(TransportEvent pTEv) {
      tip3(pTEv);
    }    
  }
}
