/*
 * Holds the process-wide logon state in static fields and drives both the first logon and
 * re-authentication after a session expires. logon returns the cached user or opens a login window
 * and afterwards expects the shared user info to be filled in. validatePassword and validateSso
 * check the client version against the server on a fresh authentication proxy and log in through
 * it. On success they publish the user, that proxy, its authenticator and a logon proxy for the
 * same host. handleAuthenticationError turns a failure into an alert or an update prompt, and
 * authenticate cancels both connections and shows a modal dialog that re-runs one validation for
 * the current user in a SwingWorker.
 */
package com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TAuthenticator;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.Context.IContext;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_THyperlinkButton;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPasswordField;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.EG_TApplication;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.dorviza.server.auth.clt.A_IIF;
import com.dorviza.server.auth.clt.A_TProxy;
import com.dorviza.server.auth.clt.A_TUser;

import java.awt.Frame;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * Static-only holder; the private constructor keeps it from being instantiated, so all state lives
 * in the static fields below.
 */
public class UserInfo {
   /**
    * Set only by a successful validatePassword or validateSso; logon returns it at once when
    * non-null, so it also serves as the already-logged-on flag.
    */
   private static BG_TUserInfo sUserInfo;
   /**
    * Created lazily from the context's server host, or replaced by a proxy for the host a login
    * succeeded on; logon reads its host to decide which logon data to save.
    */
   private static Logon_TProxy sLogonProxy;
   /**
    * Proxy on which the last login succeeded, null before that; logoff prefers it over the logon
    * proxy.
    */
   private static A_TProxy sAuthenticateProxy;
   private static int sDebugLevel;
   /**
    * User returned by the last successful login; its type decides whether the re-authentication
    * dialog asks for a password or offers single sign-on.
    */
   private static A_TUser sCurrentUser;
   /**
    * Single sign-on name stored by a successful validateSso and reused when the re-authentication
    * dialog signs in again.
    */
   private static String sCurrentSsoName;
   private static String sMajorVersion;
   private static String sBuildNumber;
   /**
    * Three states: null means not yet determined, otherwise the cached answer of UseAELook;
    * ResetAELook puts it back to null.
    */
   private static Boolean sAELook;

   static {
      sDebugLevel = 0;
      sMajorVersion = "2.0";
      // With the default of 0 only level-0 messages print; the level-1 logon failure messages need
      // userinfo.debug set to 1 or higher.
      sDebugLevel = BGUtilities.GetInteger("userinfo.debug", 0);
      // Client version and build are kept here to build the wrong-version message parameters in
      // validatePassword.
      sBuildNumber = BG_TBuildInfo.GetBuildNumber();
      sMajorVersion = BG_TBuildInfo.GetMajorVersion();
      sAELook = null;
   }

   private UserInfo() {
   }

   /**
    * Prints to standard output when iLevel is at or below the configured level, e.g. debug(1, ...)
    * prints with a level of 1 or 2 but not with the default 0.
    */
   private static void debug(int iLevel, String iMsg) {
      if (iLevel <= sDebugLevel) {
         System.out.println("UserInfo - " + iLevel + " - " + iMsg);
      }

   }

   public static synchronized A_TProxy getAuthenticateServer() {
      return sAuthenticateProxy;
   }

   /**
    * Creates the logon proxy on first use from the context's server host; a null or empty host
    * leaves it null and a failed creation is only printed, so callers can get null back.
    */
   public static synchronized Logon_TProxy GetLogonServer() {
      if (sLogonProxy == null) {
         try {
            String hostName = Context.getContext().getServerHost();
            if (hostName != null && !hostName.isEmpty()) {
               setLogonServer(new Logon_TProxy(hostName));
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return sLogonProxy;
   }

   /**
    * Like GetLogonServer, but a proxy is created only when BGUtilities.isSiteLocalHost accepts the
    * host; otherwise null is returned until a login sets the proxy.
    */
   private static synchronized Logon_TProxy GetLogonServerBeforeLogin() {
      if (sLogonProxy == null) {
         try {
            String hostName = Context.getContext().getServerHost();
            if (hostName != null && !hostName.isEmpty() && BGUtilities.isSiteLocalHost(hostName)) {
               setLogonServer(new Logon_TProxy(hostName));
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return sLogonProxy;
   }

   /**
    * Works the look out once and caches it: the result is false only when the server reports
    * ffelook and not aelook (true and false gives !true || false = false). With no proxy or a
    * failing query nothing is cached, true is returned and the next call tries again.
    */
   public static boolean UseAELook(boolean iLoggedOn) {
      if (sAELook == null) {
         try {
            // iLoggedOn picks which lookup may create the proxy; before logon only a site-local
            // host gets one.
            if (sLogonProxy == null) {
               if (iLoggedOn) {
                  GetLogonServer();
               } else {
                  GetLogonServerBeforeLogin();
               }
            }

            if (sLogonProxy != null) {
               sAELook = !sLogonProxy.FlexInfo("ffelook") || sLogonProxy.FlexInfo("aelook");
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return sAELook == null ? true : sAELook;
   }

   public static void ResetAELook() {
      sAELook = null;
   }

   /**
    * Reads the users matching the filter in pages of 100 rows. The filter set holds a null test
    * and a not-equal test on the same user column, followed by AddOr.
    */
   public static List<A_TUser> getAllUsers() throws Exception {
      A_TProxy lProxy = getAuthenticateServer();
      List<A_TUser> users = new ArrayList();
      DB_TFilterSet filterSet = new DB_TFilterSet();
      filterSet.Add(new DB_TFilter(A_IIF.sAEUsersCols[18], " IS NULL ", (String)null));
      filterSet.Add(new DB_TFilter(A_IIF.sAEUsersCols[18], " != ", "A"));
      filterSet.AddOr();
      short[] cols = new short[]{7};
      int from = 1;
      int step = 100;
      int to = from + step - 1;
      // The first call fills rows 1 to 100 and returns the total count that bounds the loop.
      int max = lProxy.listUsers(users, filterSet, cols, from, to);

      // fetch the remaining users page by page
      while (to < max) {
         // Example with max 250: after rows 1 to 100 the loop asks for 101 to 200 and 201 to 300,
         // then stops because 300 is not below 250.
         from += step;
         to += step;
         List<A_TUser> page = new ArrayList();
         lProxy.listUsers(page, filterSet, cols, from, to);
         users.addAll(page);
      }

      return users;
   }

   public static A_TUser getCurrentUser() {
      return sCurrentUser;
   }

   /**
    * Returns the cached user info without prompting; null before a successful login.
    */
   public static BG_TUserInfo Who() {
      return sUserInfo;
   }

   /**
    * The logged-on user. Before logon it shows the log-on window (see logon), with pFrame as
    * parent.
    */
   public static BG_TUserInfo whoAmI(Frame pFrame) throws UserInfoException {
      return logon(pFrame, null, null);
   }

   /**
    * Returns the cached user at once. Otherwise it loads the previous logon data, picks window
    * icons by look and shows the login window. When setVisible returns it reads the chosen
    * connection type and look. A still-null user info means access is refused; on success host,
    * user, connection type and look are saved when any of them changed.
    */
   public static BG_TUserInfo logon(Frame iParent, UpdateHandler iUpdateHandler, DiagnosticsHandler iDiagnosticsHandler) throws UserInfoException {
      if (sUserInfo != null) {
         return sUserInfo;
      } else {
         // Array layout used here: [0] host combo model, [1] user, [2] connection type, [3] look.
         Object[] arr = BGUtilities.GetPreviousLogonData();
         DefaultComboBoxModel prevCbModel = (DefaultComboBoxModel)arr[0];
         String prevCbSelectedItem = (String)prevCbModel.getSelectedItem();
         String prevUser = (String)arr[1];
         String prevConnectionType = (String)arr[2];
         String prevLook = (String)arr[3];
         String user = prevUser;
         String connectionType = prevConnectionType;
         String look = prevLook;
         // A known logon proxy overrides the remembered look with the server's answer; without one
         // the previous look is kept.
         if (sLogonProxy != null) {
            if (UseAELook(false)) {
               look = "AE";
            } else {
               look = "FFE";
            }
         }

         // Icons for windows without a parent follow the look: only "FFE" picks the alternate set,
         // while null or any other value picks the default set.
         if (look != null && look.equals("FFE")) {
            BGUtilities.SetIconsForOrphanWindows(Arrays.asList(new Image[]{BG_TImageIcon.LoadImageFor("f_pilotffe_16").getImage(), BG_TImageIcon.LoadImageFor("f_pilotffe_32").getImage(), BG_TImageIcon.LoadImageFor("f_pilotffe_48").getImage()}));
         } else {
            BGUtilities.SetIconsForOrphanWindows(Arrays.asList(new Image[]{BG_TImageIcon.LoadImageFor("f_pilot_16").getImage(), BG_TImageIcon.LoadImageFor("f_pilot_32").getImage(), BG_TImageIcon.LoadImageFor("f_pilot_48").getImage()}));
         }

         if (sUserInfo == null) {
            LoginWindow logonWnd = new LoginWindow(iParent, prevCbModel, user, connectionType, look);
            logonWnd.setLocationRelativeTo(null);
            logonWnd.setUpdateHandler(iUpdateHandler);
            logonWnd.setDiagnosticsHandler(iDiagnosticsHandler);
            logonWnd.setVisible(true);
            connectionType = logonWnd.getConnectionType();
            look = logonWnd.getLook();
            // When the user chose to install an update now and an update handler exists, logon
            // aborts with the wrong-version key instead of returning a user.
            if (logonWnd.getInstallUpdateNow() && iUpdateHandler != null) {
               throw new UserInfoException("appl.logon.msg.WRONG_VERS2");
            }

            logonWnd.dispose();
         }

         if (sUserInfo == null) {
            throw new UserInfoException("Access forbidden");
         } else {
            user = sUserInfo.GetUserId();
            // The domain is appended only when it is non-empty and differs, ignoring case, from
            // the logon host; e.g. user "jdoe" with domain "corp" on host "srv1" is saved as
            // "jdoe@corp".
            if (!sLogonProxy.GetHost().equalsIgnoreCase(sUserInfo.GetDomain()) && sUserInfo.GetDomain() != null && !sUserInfo.GetDomain().isEmpty()) {
               user = user + "@" + sUserInfo.GetDomain();
            }

            // For single sign-on users the previously saved user string is kept, so the computed
            // name does not replace it.
            if (getCurrentUser() != null && getCurrentUser().isIDPUser()) {
               user = prevUser;
            }

            // The context host and logon data are written only when host, user, connection type or
            // look differ from what was loaded; Objects.equals lets null previous values compare
            // without failing.
            if (!sLogonProxy.GetHost().equals(prevCbSelectedItem) || !user.equals(prevUser) || !Objects.equals(prevConnectionType, connectionType) || !Objects.equals(prevLook, look)) {
               Context.getContext().setServerHost(sLogonProxy.GetHost());
               BGUtilities.SetCurrLogonData(prevCbSelectedItem, sLogonProxy.GetHost(), prevUser, user, prevConnectionType, connectionType, prevLook, look);
            }

            return sUserInfo;
         }
      }
   }

   /**
    * Logs out through the authentication proxy when a login set one, otherwise ends the session on
    * the logon proxy.
    */
   public static void logoff() throws Exception {
      if (sAuthenticateProxy != null) {
         sAuthenticateProxy.logout();
      } else {
         sLogonProxy.logoffSession();
      }

   }

   /**
    * Drops both existing connections, then shows the modal re-authentication dialog over the
    * focused window. Each failure is only printed, so the second cancel is still tried. Cancel in
    * the dialog ends the process; otherwise the call returns once the dialog closes.
    */
   public static void authenticate() {
      try {
         if (getAuthenticateServer() != null) {
            getAuthenticateServer().CancelConnection();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      try {
         if (GetLogonServer() != null) {
            GetLogonServer().CancelConnection();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // The active window can be null, in which case the dialog has no parent and on Windows takes
      // the orphan-window icons.
      Window activeWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
      AuthenticateDialog authDialog = new AuthenticateDialog(activeWindow);
      authDialog.setVisible(true);
   }

   /**
    * Runs on a worker thread. A fresh authentication proxy is version-checked, with its connection
    * cancelled if that fails, then logged in through the named identity provider. An "err" entry
    * throws; an interrupt or a different user name returns false. Only the success path writes the
    * user, the proxies and the authenticator into shared state.
    */
   static boolean validateSso(String iServerHost, String iUserName, boolean iIgnoreUpdates, String iSsoName) throws UserInfoException, TimeoutException {
      try {
         A_TProxy authServer = new A_TProxy(iServerHost);

         try {
            checkVersion(authServer, iIgnoreUpdates);
         } catch (Exception e) {
            authServer.CancelConnection();
            throw e;
         }

         // The result map carries either an "err" entry or the logged-in user under "user".
         Hashtable<String, Object> loginResult = authServer.loginViaIDP(iSsoName);
         if (loginResult.containsKey("err")) {
            System.out.println("loginViaIDP Failed: " + loginResult);
            throw createUserInfoExceptionFromErr(loginResult.get("err"));
         }

         // Cancelling the worker interrupts this thread; the new session is logged out and closed
         // so the shared state keeps the previous login.
         if (Thread.currentThread().isInterrupted()) {
            authServer.logout();
            authServer.CancelConnection();
            return false;
         }

         A_TUser lUser = (A_TUser)loginResult.get("user");
         // a re-authentication must be done by the same user
         if (iUserName != null && !iUserName.equalsIgnoreCase(lUser.getName())) {
            authServer.logout();
            authServer.CancelConnection();
            return false;
         }

         // From here the new login replaces the user, proxies and authenticator that the rest of
         // the application reads.
         sCurrentUser = lUser;
         sCurrentSsoName = iSsoName;
         sUserInfo = BG_TUserInfo.FromString(lUser.getName());
         setAuthenticateServer(authServer);
         BGM_TAuthenticator.setInstance(authServer.getAuthenticator());
         setLogonServer(new Logon_TProxy(iServerHost));
      } catch (UserInfoException e) {
         throw e;
      } catch (TimeoutException e) {
         throw e;
      } catch (UnknownHostException e) {
         throw new UserInfoException("applications.logon.message.BIND_FAILED", e.getMessage());
      } catch (BG_EException e) {
         e.printStackTrace();
         throw createUserInfoExceptionFromErr(e.GetData());
      } catch (Exception e) {
         e.printStackTrace();
         throw createUserInfoExceptionFromErr(e.getMessage());
      }

      return sUserInfo != null;
   }

   /**
    * Same flow as validateSso with a user name and password, except the interrupt is checked only
    * after login and a failed login arrives as BG_EException. That exception's subclass name is
    * then turned into a localization key. After an interrupt the new session is closed and the
    * method reports whatever user was already cached.
    */
   static boolean validatePassword(String iServerHost, String iUserName, char[] password, boolean iIgnoreUpdates) throws UserInfoException {
      try {
         A_TProxy authServer = new A_TProxy(iServerHost);

         try {
            checkVersion(authServer, iIgnoreUpdates);
         } catch (Exception e) {
            authServer.CancelConnection();
            throw e;
         }

         Hashtable<String, Object> loginResult = authServer.login(iUserName, password);
         if (!Thread.currentThread().isInterrupted()) {
            A_TUser lUser = (A_TUser)loginResult.get("user");
            sCurrentUser = lUser;
            sUserInfo = BG_TUserInfo.FromString(lUser.getName());
            setAuthenticateServer(authServer);
            BGM_TAuthenticator.setInstance(authServer.getAuthenticator());
            setLogonServer(new Logon_TProxy(iServerHost));
         } else {
            authServer.logout();
            authServer.CancelConnection();
         }
      } catch (UnknownHostException e) {
         throw new UserInfoException("applications.logon.message.BIND_FAILED", e.getMessage());
      } catch (BG_EException e) {
         String subClassName = e.GetSubClassName();
         // A missing password, bad credentials and an unknown user all give the same
         // illegal-user-or-password message.
         if (!"BG_EThreadPasswordRequired".equals(subClassName) && !"BG_EThreadIllegalUserOrPassword".equals(subClassName) && !"BG_ENoSuchUser".equals(subClassName)) {
            if ("BG_EThreadAccountDisabled".equals(subClassName)) {
               debug(1, "Logon failed:" + e.GetMessage());
               throw new UserInfoException("applications.logon.message.ACCOUNT_DISABLED");
            } else if ("BG_EThreadAccountLockedOut".equals(subClassName)) {
               debug(1, "Logon failed:" + e.GetMessage());
               throw new UserInfoException("applications.logon.message.ACCOUNT_LOCKED_OUT");
            } else if ("BG_EThreadAccountExpired".equals(subClassName)) {
               debug(1, "Logon failed:" + e.GetMessage());
               throw new UserInfoException("applications.logon.message.ACCOUNT_EXPIRED");
            } else if ("BG_EThreadPasswordMustChange".equals(subClassName)) {
               debug(1, "Logon failed:" + e.GetMessage());
               throw new UserInfoException("applications.logon.message.PASSWORD_MUST_CHANGE");
            } else if ("BG_EThreadLogonTypeNotGranted".equals(subClassName)) {
               debug(1, "Logon failed:" + e.GetMessage());
               throw new UserInfoException("applications.logon.message.LOGON_TYPE_NOT_GRANTED");
            } else if ("BG_ELogonRefused".equals(subClassName)) {
               debug(1, "Logon refused:" + e.GetMessage());
               throw new UserInfoException("appl.logon.msg.LOGON_REFUSED");
            } else if ("BGM_EWrongConfiguration".equals(subClassName)) {
               debug(1, "Logon failed:" + e.GetMessage());
               // For a wrong configuration the exception data picks between the no-license key and
               // the generic fatal-error key.
               if ("RunAsNoLicense".equals((String)e.GetData())) {
                  throw new UserInfoException("applications.logon.message.NO_SERVER_LICENSE");
               } else {
                  throw new UserInfoException("applications.logon.message.FATAL_ERROR");
               }
            } else if ("BG_EWrongVersion".equals(subClassName)) {
               String m = e.GetMessage();
               // A message that is already a localization key becomes the parameter of the generic
               // wrong-version key.
               if (m.startsWith("appl.")) {
                  throw new UserInfoException("appl.logon.msg.LOGON_WRONG_VERSION", m);
               } else {
                  Object[] params = null;

                  try {
                     // client version and build, followed by the server's
                     String[] a = m.split(" ");
                     ArrayList<String> al = new ArrayList(8);
                     al.add(sMajorVersion);
                     al.add(sBuildNumber);

                     for(int i = 0; i < a.length; ++i) {
                        al.add(a[i]);
                     }

                     while(al.size() < 3) {
                        al.add("?");
                     }

                     params = new Object[al.size()];
                     al.toArray(params);
                  } catch (Exception e1) {
                     throw new UserInfoException("appl.logon.msg.LOGON_WRONG_VERSION", "appl.logon.exception.wrongversion");
                  }

                  throw new UserInfoException("appl.logon.msg.WRONG_VERS2", params);
               }
            } else {
               // Any other subclass falls back to the text mapping of the exception's data.
               e.printStackTrace();
               throw createUserInfoExceptionFromErr(e.GetData());
            }
         } else {
            debug(1, "Logon failed:" + e.GetMessage());
            throw new UserInfoException("applications.logon.message.ILLEGAL_USER_OR_PASSWORD");
         }
      } catch (UserInfoException e) {
         throw e;
      } catch (Exception e) {
         e.printStackTrace();
         throw createUserInfoExceptionFromErr(e.getMessage());
      }

      return sUserInfo != null;
   }

   /**
    * Shows a failure to the user and returns true only when an update was required, the handler's
    * dialog accepted it and startUpdate succeeded. Exceptions without parameters get a plain
    * alert. Parameterised ones are either checked for a needed update or shown with translated
    * parameters. Other Throwables are only printed, and failures while building dialogs are
    * caught, so the method does not throw.
    */
   static boolean handleAuthenticationError(Window iParent, String iServerHost, DiagnosticsHandler iDiagnosticsHandler, UpdateHandler iUpdateHandler, boolean iUseTunnel, boolean iIgnoreUpdates, String iUserName, Throwable aError) {
      // The update handler is told the host and tunnel setting before any update prompt or
      // downloads link uses it.
      if (iUpdateHandler != null) {
         iUpdateHandler.setServerHost(iServerHost);
         iUpdateHandler.setTunnelingEnabled(iUseTunnel);
      }

      boolean installUpdateNow = false;

      try {
         // Rethrowing hands the expected case to the UserInfoException catch below; any other
         // Throwable is printed and no dialog is shown.
         if (aError instanceof UserInfoException) {
            throw (UserInfoException)aError;
         }

         aError.printStackTrace();
      } catch (UserInfoException e) {
         Object[] messageArgList = e.getParameters();
         if (messageArgList == null) {
            BG_TAlertDialog alertDlg = new BG_TAlertDialog(iParent);
            alertDlg.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
            if (iUserName != null && !iUserName.isEmpty()) {
               alertDlg.setMessage(Loc.translate("applications.logon.error.LOGIN_FAILED", iUserName));
            } else {
               alertDlg.setMessage(Loc.translate("applications.logon.error.LOGIN_FAILED_UNKNOWN_USER"));
            }

            alertDlg.setInfo(Loc.translate(e.getMessage()));
            alertDlg.getYesButton().setVisible(true);
            // Only this branch filters the diagnostics button by message; the parameterised branch
            // below adds it whenever a handler exists.
            if (iDiagnosticsHandler != null && isDiagnosticsButtonRelevant(e)) {
               alertDlg.addActionButton(new BG_TButton(new DiagnosticsAction(alertDlg, iServerHost, iDiagnosticsHandler)));
            }

            alertDlg.pack();
            alertDlg.setLocationRelativeTo(null);
            alertDlg.setVisible(true);
         } else {
            boolean isWrongVersion = false;
            boolean showDownloadLink = false;
            // The four parameters are read as client major, client build, server major, server
            // build, the order checkVersion and validatePassword build them in.
            if ("appl.logon.msg.WRONG_VERS2".equals(e.getMessage())) {
               String clientMajor = (String)messageArgList[0];
               String clientBuild = (String)messageArgList[1];
               String serverMajor = (String)messageArgList[2];
               String serverBuild = (String)messageArgList[3];
               isWrongVersion = isUpdateRequired(clientMajor, clientBuild, serverMajor, serverBuild);
               if (isWrongVersion) {
                  System.out.println("The version of the client (" + clientMajor + " build " + clientBuild + ") does not match the version of the server " + iServerHost + " (" + serverMajor + " build " + serverBuild + "). An update of the client is required.");
               }
            } else if ("appl.logon.msg.LOGON_WRONG_VERSION".equals(e.getMessage())) {
               // For a major-version mismatch only a downloads link is offered, never the update
               // dialog.
               showDownloadLink = true;
            }

            // Without an update handler a required update falls through to the alert with the
            // version numbers as parameters.
            if (isWrongVersion && iUpdateHandler != null) {
               installUpdateNow = iUpdateHandler.showUpdateRequiredDialog(iParent);
               if (installUpdateNow) {
                  try {
                     // startUpdate returning false or throwing reverts the decision, so the caller
                     // sees false.
                     if (!iUpdateHandler.startUpdate()) {
                        installUpdateNow = false;
                     }
                  } catch (Exception e2) {
                     e2.printStackTrace();
                     installUpdateNow = false;
                  }
               }
            } else {
               // parameters that are strings are localization keys themselves
               Object[] args = new Object[messageArgList.length];

               for(int i = 0; i < messageArgList.length; ++i) {
                  if (messageArgList[i] instanceof String) {
                     args[i] = Loc.translate((String)messageArgList[i]);
                  } else {
                     args[i] = messageArgList[i];
                  }
               }

               BG_TAlertDialog alertDlg = new BG_TAlertDialog(iParent);
               alertDlg.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
               if (iUserName != null && !iUserName.isEmpty()) {
                  alertDlg.setMessage(Loc.translate("applications.logon.error.LOGIN_FAILED", iUserName));
               } else {
                  alertDlg.setMessage(Loc.translate("applications.logon.error.LOGIN_FAILED_UNKNOWN_USER"));
               }

               alertDlg.setInfo(Loc.translate(e.getMessage(), args));
               if (showDownloadLink && iUpdateHandler != null) {
                  String downloadsPageUrl = iUpdateHandler.getDownloadsPageUrl();
                  // The link row is added only when the handler knows a downloads URL.
                  if (downloadsPageUrl != null) {
                     BG_THyperlinkButton linkButton = new BG_THyperlinkButton(new DownloadsPageAction(downloadsPageUrl));
                     BG_TPageBox cbDownloadPage = new BG_TPageBox();
                     cbDownloadPage.setBorder(new EmptyBorder(0, 0, BG_TSwingUtilities.toPixels(14), 0));
                     BG_TParameterContainer container = new BG_TParameterContainer((BG_TParameterGroup)null, linkButton);
                     container.setBorder(BG_TParameterContainer.NO_BORDER);
                     cbDownloadPage.add(container, "Horizontal");
                     alertDlg.setOptionalContent(cbDownloadPage);
                  }
               }

               alertDlg.getYesButton().setVisible(true);
               if (iDiagnosticsHandler != null) {
                  alertDlg.addActionButton(new BG_TButton(new DiagnosticsAction(alertDlg, iServerHost, iDiagnosticsHandler)));
               }

               alertDlg.pack();
               alertDlg.setLocationRelativeTo(null);
               alertDlg.setVisible(true);
            }
         }
      } catch (Throwable t) {
         t.printStackTrace();
      }

      return installUpdateNow;
   }

   /**
    * Maps a server error text to a localization key by looking for marker substrings in a fixed
    * order, first match wins; e.g. text containing "EXC-MAXSESSIONSREACHED" gives the
    * maximum-sessions key. Text containing " 401" counts as bad credentials; any other text and
    * any non-string value, null included, give the fatal-error key.
    */
   private static UserInfoException createUserInfoExceptionFromErr(Object iErr) {
      if (iErr instanceof String) {
         String errMsg = (String)iErr;
         if (errMsg.contains("EXC-LOGINFAILED")) {
            return new UserInfoException("applications.logon.message.ILLEGAL_USER_OR_PASSWORD");
         } else if (errMsg.contains("EXC-WRONGSIGNIN")) {
            return new UserInfoException("applications.logon.message.WRONG_SIGN_IN");
         } else if (errMsg.contains("EXC-MAXSESSIONSREACHED")) {
            return new UserInfoException("applications.logon.message.MAXIMUM_SESSIONS_REACHED");
         } else if (errMsg.contains("EXC-LOGINNOTALLOWED")) {
            return new UserInfoException("appl.logon.msg.LOGON_REFUSED");
         } else if (errMsg.contains("EXC-NEEDTOBEMEMBEROF")) {
            return new UserInfoException("applications.logon.message.NOT_REQUIRED_MEMBERSHIP");
         } else {
            return errMsg.contains(" 401") ? new UserInfoException("applications.logon.message.ILLEGAL_USER_OR_PASSWORD") : new UserInfoException("applications.logon.message.FATAL_ERROR");
         }
      } else {
         return new UserInfoException("applications.logon.message.FATAL_ERROR");
      }
   }

   /**
    * Compares major versions first; a mismatch always throws. Unless iIgnoreUpdates is set it then
    * compares build numbers, e.g. client 2.0 build 300 against server 2.0 build 301 throws
    * WRONG_VERS2 with [2.0, 300, 2.0, 301]. A missing entry in the map counts as a mismatch, and a
    * null map means the server could not be reached.
    */
   private static void checkVersion(A_TProxy iAuthServer, boolean iIgnoreUpdates) throws Exception {
      Map<String, String> serverVersionInfo = iAuthServer.getServerVersionInfo();
      if (serverVersionInfo == null) {
         throw new RuntimeException("BGMD is unreachable");
      } else {
         String serverMajorVersion = serverVersionInfo.get("MajorVersion");
         String clientMajorVersion = BG_TBuildInfo.GetMajorVersion();
         if (!clientMajorVersion.equals(serverMajorVersion)) {
            throw new UserInfoException("appl.logon.msg.LOGON_WRONG_VERSION", "appl.logon.exception.wrongversion");
         } else {
            if (!iIgnoreUpdates) {
               String serverBuildNumber = serverVersionInfo.get("BuildNumber");
               String clientBuildNumber = BG_TBuildInfo.GetBuildNumber();
               if (!clientBuildNumber.equals(serverBuildNumber)) {
                  String[] versions = new String[]{clientMajorVersion, clientBuildNumber, serverMajorVersion, serverBuildNumber};
                  throw new UserInfoException("appl.logon.msg.WRONG_VERS2", versions);
               }
            }

         }
      }
   }

   /**
    * Synchronized like the getters, so workers and the event thread read and write the proxies
    * under the same class lock.
    */
   private static synchronized void setLogonServer(Logon_TProxy iLogonServer) {
      sLogonProxy = iLogonServer;
   }

   public static synchronized void setAuthenticateServer(A_TProxy iASA) {
      sAuthenticateProxy = iASA;
   }

   /**
    * Compares the dotted major versions: different first two parts return false, which leaves
    * handleAuthenticationError with the plain alert. Otherwise a different third part, or else
    * different builds, returns true; e.g. 2.0.1 against 2.0.2 is true, 2.0 against 2.1 is false,
    * and 2.0 against 2.0 with builds 300 and 301 is true.
    */
   private static boolean isUpdateRequired(String iClientMajor, String iClientBuild, String iServerMajor, String iServerBuild) {
      String[] clientParts = iClientMajor.split("\\.");
      String[] serverParts = iServerMajor.split("\\.");
      String clientMajorMinor = clientParts[0] + "." + clientParts[1];
      String serverMajorMinor = serverParts[0] + "." + serverParts[1];
      if (!clientMajorMinor.equals(serverMajorMinor)) {
         return false;
      } else {
         String clientRevision = clientParts.length > 2 ? clientParts[2] : "";
         String serverRevision = serverParts.length > 2 ? serverParts[2] : "";
         if (!clientRevision.equals(serverRevision)) {
            return true;
         } else {
            return !iClientBuild.equals(iServerBuild);
         }
      }
   }

   /**
    * The diagnostics button is hidden for the illegal-user-or-password and required-membership
    * keys and shown for any other message.
    */
   private static boolean isDiagnosticsButtonRelevant(UserInfoException aException) {
      String msg = aException.getMessage();
      return !"applications.logon.message.ILLEGAL_USER_OR_PASSWORD".equals(msg) && !"applications.logon.message.NOT_REQUIRED_MEMBERSHIP".equals(msg);
   }

   /**
    * Button action that opens the given URL; a failure to open it is only printed.
    */
   private static class DownloadsPageAction extends AbstractAction {
      private String mLink;

      public DownloadsPageAction(String iLink) {
         this.mLink = iLink;
         this.putValue("Name", Loc.translate("applications.link.downloadspage"));
      }

      public void actionPerformed(ActionEvent e) {
         try {
            BGUtilities.OpenURL(this.mLink);
         } catch (IOException ex) {
            ex.printStackTrace();
         }

      }
   }

   /**
    * Opens the handler's diagnostics dialog for the failed host, owned by the alert that shows the
    * button.
    */
   private static class DiagnosticsAction extends AbstractAction {
      private Window iOwner;
      private String iHost;
      private DiagnosticsHandler iDiagnosticsHandler;

      public DiagnosticsAction(Window iOwner, String iHost, DiagnosticsHandler iDiagnosticsHandler) {
         this.iOwner = iOwner;
         this.iHost = iHost;
         this.iDiagnosticsHandler = iDiagnosticsHandler;
         this.putValue("Name", Loc.translate("applications.button.diagnostics"));
      }

      public void actionPerformed(ActionEvent e) {
         if (this.iDiagnosticsHandler != null) {
            this.iDiagnosticsHandler.showDialog(this.iOwner, this.iHost);
         }

      }
   }

   /**
    * Modal re-authentication dialog for the user already logged on: password users type a
    * password, single sign-on users get a link. Each attempt runs in a SwingWorker, success calls
    * no(), and Cancel exits the application.
    */
   private static class AuthenticateDialog extends BG_TAlertDialog {
      private BG_TPasswordField mPassword;
      private BG_THyperlinkButton mSignInWithSso;
      private UserInfo.AuthenticateDialog.ValidatePasswordWorker mValidatePasswordWorker;
      private UserInfo.AuthenticateDialog.SignInWithSsoWorker mSignInWithSsoWorker;

      public AuthenticateDialog(Window iParent) {
         super(iParent);
         this.setModal(true);
         this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
         this.setTitle(Loc.translate("applications.logon.title.signin"));
         // Without a parent on Windows the dialog takes the orphan-window icon set chosen during
         // logon.
         if (iParent == null && BG_TSystem.WINDOWS) {
            this.setIconImages(BGUtilities.GetIconsForOrphanWindows());
         }

         if (!BG_TSystem.MAC_OS_X) {
            // prefer an icon between 32 and 64 pixels wide
            ImageIcon icon = null;
            List iconImages = BGUtilities.GetIconsForOrphanWindows();
            if (iconImages != null) {
               Iterator it = iconImages.iterator();

               while(it.hasNext()) {
                  Image image = (Image)it.next();
                  int width = image.getWidth(null);
                  // Strict bounds: a 48-pixel image qualifies while 32 and 64 do not; the first
                  // match is used, else the named logon icon.
                  if (width > 32 && width < 64) {
                     icon = new ImageIcon(image);
                     break;
                  }
               }
            }

            if (icon == null) {
               icon = new BG_TImageIcon("logon");
            }

            this.setIcon(icon);
         }

         if (!BG_TSystem.MAC_OS_X) {
            this.setMessageColumns(36);
         }

         this.setMessage(Loc.translate("applications.logon.message.sessionexpired"));
         BG_TPageBox pageBox = null;
         BG_THyperlinkButton forgotPasswordButton = null;
         // The current user's type picks the form: three type codes lead to single sign-on, every
         // other type to a password field. getCurrentUser must already be set, so this dialog only
         // follows a successful login.
         String tyUser = getCurrentUser().getType();
         if (!"O".equals(tyUser) && !"Z".equals(tyUser) && !"S".equals(tyUser)) {
            this.setInfo(Loc.translate("applications.logon.info.enterpasswordforuseronserver", getCurrentUser().getName(), GetLogonServer().GetHost()));
            this.mPassword = new BG_TPasswordField();
            forgotPasswordButton = new BG_THyperlinkButton(Loc.translate("applications.button.FORGOT_PASSWORD"));
            if (BG_TSystem.MAC_OS_X) {
               // On macOS the forgot-password link is scaled to 11/13 of its font size, e.g. 13 pt
               // becomes 11 pt.
               float fontSize = forgotPasswordButton.getFont().getSize2D() * 11.0F / 13.0F;
               forgotPasswordButton.setFont(forgotPasswordButton.getFont().deriveFont(fontSize));
            }

            BG_TLineBox lineBox = new BG_TLineBox();
            lineBox.add(Box.createHorizontalGlue());
            lineBox.add(forgotPasswordButton);
            if (!BG_TSystem.MAC_OS_X) {
               lineBox.setBorder(new EmptyBorder(3, 0, 0, 0));
            }

            BG_TParameterGroup group = new BG_TParameterGroup(true);
            pageBox = new BG_TPageBox();
            pageBox.add(new BG_TParameterContainer(group, this.mPassword, new JLabel(Loc.translate("applications.logon.password")), 1));
            pageBox.add(lineBox);
            pageBox.add(Box.createVerticalStrut(13));
            this.setOptionalContent(pageBox);
            this.getYesButton().setVisible(true);
            forgotPasswordButton.addActionListener(new UserInfo.AuthenticateDialog.ForgotPasswordAction());
         } else {
            // Display label for the provider type, used in both the info text and the link text.
            String type = "SSO";
            if ("O".equals(tyUser)) {
               type = "Okta";
            } else if ("Z".equals(tyUser)) {
               type = "Azure AD";
            } else if ("S".equals(tyUser)) {
               type = "S2";
            }

            this.setInfo(Loc.translate("applications.logon.info.signinwithssoforuser", type, getCurrentUser().getName()));
            this.mSignInWithSso = new BG_THyperlinkButton(Loc.translate("applications.logon.button.signinwithsso", type));
            BG_TParameterGroup group = new BG_TParameterGroup(true);
            pageBox = new BG_TPageBox();
            pageBox.add(new BG_TParameterContainer(group, this.mSignInWithSso));
            pageBox.add(Box.createVerticalStrut(13));
            this.setOptionalContent(pageBox);
            this.mSignInWithSso.addActionListener(new UserInfo.AuthenticateDialog.SignInWithSso());
         }

         this.getCancelButton().setText(Loc.translate("applications.caption.QUIT"));
         this.getCancelButton().setVisible(true);
         this.pack();
         this.setLocationRelativeTo(null);
      }

      /**
       * Cancels a still-running attempt, which interrupts it, before starting a new one, so only
       * the latest worker's done() acts. ignoreUpdates true skips the build-number check in
       * checkVersion, while a major-version mismatch still fails. The throbber is hidden again
       * only on failure.
       */
      public void yes() {
         if (this.mValidatePasswordWorker != null) {
            this.mValidatePasswordWorker.cancel(true);
            this.mValidatePasswordWorker = null;
         }

         String lHost = GetLogonServer().GetHost();
         String lUser = getCurrentUser().getName();
         char[] lPassword = this.mPassword.getPassword();
         boolean ignoreUpdates = true;
         this.getThrobber().setVisible(true);
         this.mValidatePasswordWorker = new UserInfo.AuthenticateDialog.ValidatePasswordWorker(lHost, lUser, lPassword, ignoreUpdates);
         this.mValidatePasswordWorker.execute();
      }

      /**
       * Quitting the dialog ends the whole process.
       */
      public void cancel() {
         super.cancel();
         System.exit(0);
      }

      private class SignInWithSso implements ActionListener {
         private SignInWithSso() {
         }

         /**
          * Host, user and single sign-on name come from the earlier login; passing the user name
          * makes validateSso reject a different account.
          */
         public void actionPerformed(ActionEvent e) {
            if (AuthenticateDialog.this.mSignInWithSsoWorker != null) {
               AuthenticateDialog.this.mSignInWithSsoWorker.cancel(true);
               AuthenticateDialog.this.mSignInWithSsoWorker = null;
            }

            String lHost = GetLogonServer().GetHost();
            String lUser = getCurrentUser().getName();
            String lSso = UserInfo.sCurrentSsoName;
            AuthenticateDialog.this.mSignInWithSsoWorker = AuthenticateDialog.this.new SignInWithSsoWorker(lHost, lUser, true, lSso);
            AuthenticateDialog.this.mSignInWithSsoWorker.execute();
         }
      }

      private class ForgotPasswordAction implements ActionListener {
         private ForgotPasswordAction() {
         }

         /**
          * Opens the password reset flow against the logon host with this dialog as parent.
          */
         public void actionPerformed(ActionEvent e) {
            String lHost = GetLogonServer().GetHost();
            ForgotPasswordDialog.resetPassword(AuthenticateDialog.this, lHost);
         }
      }

      /**
       * Runs validatePassword off the event thread; SwingWorker calls done() on the event thread.
       */
      private class ValidatePasswordWorker extends SwingWorker<Boolean, Void> {
         private String iHost;
         private String iUser;
         private char[] iPassword;
         private boolean iIgnoreUpdates;

         public ValidatePasswordWorker(String iHost, String iUser, char[] iPassword, boolean iIgnoreUpdates) {
            this.iHost = iHost;
            this.iUser = iUser;
            this.iPassword = iPassword;
            this.iIgnoreUpdates = iIgnoreUpdates;
         }

         protected Boolean doInBackground() throws Exception {
            return UserInfo.validatePassword(this.iHost, this.iUser, this.iPassword, this.iIgnoreUpdates);
         }

         protected void done() {
            // A cancelled worker is ignored, so a superseded attempt shows nothing.
            if (!this.isCancelled()) {
               try {
                  Boolean result = this.get();
                  // A false result leaves the dialog open without a message.
                  if (result) {
                     AuthenticateDialog.this.no();
                  }
               } catch (InterruptedException e) {
               } catch (ExecutionException e) {
                  e.printStackTrace();
                  AuthenticateDialog.this.getThrobber().setVisible(false);
                  Throwable t = e.getCause();
                  // The error is shown with no diagnostics or update handler, so no update can
                  // start; the tunnel flag is true only when the bgm.usetunnel system property is
                  // "1".
                  boolean useTunnel = "1".equals(System.getProperty("bgm.usetunnel"));
                  UserInfo.handleAuthenticationError(AuthenticateDialog.this, this.iHost, (DiagnosticsHandler)null, (UpdateHandler)null, useTunnel, false, this.iUser, t);
               }

            }
         }
      }

      private class SignInWithSsoWorker extends SwingWorker<Boolean, Void> {
         private String iHost;
         private String iUser;
         private boolean iIgnoreUpdates;
         private String iSsoName;

         public SignInWithSsoWorker(String iHost, String iUser, boolean iIgnoreUpdates, String iSsoName) {
            this.iHost = iHost;
            this.iUser = iUser;
            this.iIgnoreUpdates = iIgnoreUpdates;
            this.iSsoName = iSsoName;
         }

         protected Boolean doInBackground() throws Exception {
            return UserInfo.validateSso(this.iHost, this.iUser, this.iIgnoreUpdates, this.iSsoName);
         }

         protected void done() {
            if (!this.isCancelled()) {
               try {
                  Boolean result = this.get();
                  if (result) {
                     // On success an EG_TApplication context is asked to come to the foreground
                     // before the dialog is closed.
                     IContext context = Context.getContext();
                     if (context instanceof EG_TApplication) {
                        ((EG_TApplication)context).requestForeground(true);
                     }
                  }

                  if (result) {
                     AuthenticateDialog.this.no();
                  }
               } catch (InterruptedException e) {
               } catch (ExecutionException e) {
                  e.printStackTrace();
                  // Logon errors that are UserInfoExceptions go through the shared alert; any
                  // other cause gets a generic sign-in-failed message.
                  if (e.getCause() instanceof UserInfoException) {
                     boolean useTunnel = "1".equals(System.getProperty("bgm.usetunnel"));
                     UserInfo.handleAuthenticationError(AuthenticateDialog.this, this.iHost, (DiagnosticsHandler)null, (UpdateHandler)null, useTunnel, true, this.iUser, e.getCause());
                  } else {
                     Msg.err(AuthenticateDialog.this, Loc.translate("applications.logon.message.signinwithssofailed"), Loc.translate("applications.logon.info.signinwithssofailed"));
                  }
               }

            }
         }
      }
   }
}
