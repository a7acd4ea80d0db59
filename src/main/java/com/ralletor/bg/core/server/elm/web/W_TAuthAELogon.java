/*
 * Jetty LoginService that checks a user name and password with the remote logon proxy and keeps a
 * local UserStore of users who have logged in successfully. login asks the proxy to authenticate;
 * on success it returns the identity from the store and adds the user, with the given password,
 * the first time. The store also supplies the identity service. Stopping the life cycle cancels
 * the proxy connection and stops the store.
 */
package com.ralletor.bg.core.server.elm.web;

import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;

import javax.servlet.ServletRequest;

import org.apache.log4j.Logger;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.security.Credential;

/**
 * Authentication Service for D2AppDesk_PDF: For authentication the Logon_TProxy is used.
 * Which is implemented as RPC
 *
 */
class W_TAuthAELogon extends AbstractLifeCycle implements LoginService
{
  private Logon_TProxy    iLogonProxy;
  private UserStore       iUserStore;

  private static Logger   sLogger = Logger.getLogger(W_TAuthAELogon.class);

  W_TAuthAELogon(Logon_TProxy aLogonProxy)
  {
    iLogonProxy = aLogonProxy;
    iUserStore = new UserStore();
  }

  @Override
  protected void doStop() throws Exception
  {
    super.doStop();
    iLogonProxy.CancelConnection(); // Free up
    iUserStore.stop();
  }

  public String getName()
  {
    return "AE-LOGON";
  }

  @Override
  public IdentityService getIdentityService()
  {
    return iUserStore.getIdentityService();
  }

  public void setIdentityService(IdentityService aService)
  {
    // Not used.
  }

  public boolean validate(UserIdentity aIdentity)
  {
    return true;
  }

  public void logout(UserIdentity aIdentity)
  {
  }

  public UserIdentity login(String aUserName, Object aCredentials, ServletRequest aReq)
  {
    UserIdentity lRC = null;
    BG_TUserInfo lUserInfo = null;
    // aCredentials must be non-null; its string form is used as the password.
    String       lPw = aCredentials.toString();
    try
    {
      lUserInfo = iLogonProxy.authenticate(aUserName, lPw);
    } catch (Throwable e)
    {
      // Any failure from the proxy is logged and handled like a rejected login, so the method
      // returns null instead of throwing.
      sLogger.warn("Login attempt failed for " + aUserName + " (" + e.getLocalizedMessage() + ")");
    }

    if (lUserInfo != null)
    {
      // Check if user registered - if not, register
      lRC = iUserStore.getUserIdentity(aUserName);
      if (lRC == null)
      {
        iUserStore.addUser(aUserName, Credential.getCredential(lPw), null);
        lRC = iUserStore.getUserIdentity(aUserName);
      }
    }

    return lRC;
  }

}
