package com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.Context.IContext;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TFocusGrabber;

import java.awt.Frame;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.SwingUtilities;

/**
 * Static-only holder of the logged-on user and the logon proxy. Once sUserInfo is set, whoAmI
 * keeps returning it, and nothing here clears it.
 */
public class UserInfo 
{
	private static String sKey_BGTUSERINFO = "BG_TUSERINFO";
	
	/**
	 * Index 0 is the host, 1 the user id and 2 the password. Null entries are filled in at logon
	 * time in whoAmI_Application.
	 */
	private static String[] sAutoLogon = null;
	
	private static BG_TUserInfo sUserInfo = null;
	private static Logon_TProxy sLogonProxy = null;
	
	public static int sDebugLevel = 0;
	
	private static String sMajorVersion 	= "2.0";
	private static String sBuildNumber 		= null;
	private static String sMaintenancePack 	= "*";
	
	/**
	 * Build info replaces the "2.0" default of sMajorVersion. Both values are sent to the logon
	 * server with every logon.
	 */
	static
	{
		sDebugLevel = BGUtilities.GetInteger("userinfo.debug", 0);
		sBuildNumber = BG_TBuildInfo.GetBuildNumber();
		sMajorVersion = BG_TBuildInfo.GetMajorVersion();
	}
	
	/**
	 * Don't let anybody instantiate this class.
	 */
	private UserInfo()
	{};

	/**
	* Debugging routine to write info to stdout.
	*
	* @param pLevel the level of the debug message
	* @param pMessage the text to write
	*/
	private static void debug(int pLevel, String pMessage)
	{
		// Every call in this class uses level 1, so with the default level of 0 nothing is
		// printed.
		if (pLevel <= sDebugLevel)
		{
			System.out.println("UserInfo - " + pLevel + " - " + pMessage);
		}
	}
	
	public static void SetAutoLogon(String pHost, String pUserId, String pPassword) 
	{
		sAutoLogon = new String[3];
		sAutoLogon[0] = pHost;
		sAutoLogon[1] = pUserId;
		sAutoLogon[2] = pPassword;
	}
	
	public synchronized static Logon_TProxy GetLogonServer()
	{
		// Lazily connects to the context's server host. If that fails, the trace is printed and
		// null is returned, so callers must handle a null proxy.
		if (sLogonProxy == null)
		{
			try
			{
				// if a previous logon was completed the new Logon_TProxy has been initialized
				
				IContext ctx = Context.getContext();
				String hostName = ctx.getServerHost();
				SetLogonProxy(new Logon_TProxy(hostName));
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
		}
		return sLogonProxy;
	}

	/**
	 * Sets the logon proxy. Synchronized together with GetLogonServer so that
	 * sLogonProxy stays consistent.
	 * 
	 * @param pProxy
	 */
	synchronized static void SetLogonProxy(Logon_TProxy pProxy)
	{
		sLogonProxy = pProxy;
	}

	public static BG_TUserInfo Who()
	{
		return sUserInfo;
	}
	
	/**
	 * Ask user identity by displaying the logon window
	 * 
	 * @param pFrame
	 * @return
	 * @throws UserInfoException
	 */
	public static BG_TUserInfo whoAmI(Frame pFrame) throws UserInfoException
	{
		return whoAmI(pFrame, null);
	}
	
	/**
	 * Ask user identity by displaying the logon window
	 * 
	 * @param pFrame
	 * @param pUpdateHandler
	 * @return
	 * @throws UserInfoException
	 */
	public static BG_TUserInfo whoAmI(Frame pFrame, UpdateHandler pUpdateHandler) throws UserInfoException
	{
		return whoAmI(pFrame, pUpdateHandler, null);
	}
	
	/**
	 * Ask user identity by displaying the logon window
	 * 
	 * @param pFrame
	 * @param pUpdateHandler
	 * @param pDiagnosticsHandler
	 * @return
	 * @throws UserInfoException
	 */
	public static BG_TUserInfo whoAmI(Frame pFrame, UpdateHandler pUpdateHandler, DiagnosticsHandler pDiagnosticsHandler) throws UserInfoException
	{
		// A cached user skips the logon window. This path always passes false, so
		// ReuseLoggedOnUser is not tried from here.
		if (sUserInfo != null)
		{
			return sUserInfo;
		}
		return whoAmI_Application(pFrame, false, pUpdateHandler, pDiagnosticsHandler);
	}
	
	/**
	 * Resolves the end-user identity, using pFrame as the parent frame
	 * for display.
	 *
	 * The end-user is presented with the previously selected host and userid.
	 *
	 * In case of an accepted logon, Logon_TProxy.logonEx() returns an object
	 * BG_TUserInfo. If this object is not null, it contains the proven
	 * identity and more detailed information of the end-user.
	 *
	 * @param pFrame
	 *
	 * @return
	 * @throws UserInfoException 
	 */
	static private BG_TUserInfo whoAmI_Application(Frame pFrame, boolean pAllowCurrentUserLogin, UpdateHandler pUpdateHandler, DiagnosticsHandler pDiagnosticsHandler) 
	throws UserInfoException
	{
		if (pAllowCurrentUserLogin)
		{
			sUserInfo = ReuseLoggedOnUser();
		}
		
		if (sUserInfo != null)
		{
			// if user already appeared from a call to whoAmI
			// we can reuse this user again without a need for any action
			return sUserInfo;
		}
		
		IContext ctx = Context.getContext();

		Object[] bagLogonData = BGUtilities.GetPreviousLogonData();
		DefaultComboBoxModel hostNames = (DefaultComboBoxModel) bagLogonData[0];

		// available data for logon window
		String hostName = (String) hostNames.getSelectedItem();
		String fullUserId = (String) bagLogonData[1];

		// From here on, try an automatic logon if requested.
		// If successful, sUserInfo is accepted and returned from this method.
		// Otherwise we fall back to the logon window and wait for
		// another user action.
		
		String userId = fullUserId; 
		// Auto logon fills gaps before trying. A missing host takes the host previously selected
		// in the window, and a missing password takes the user id.
		if (sAutoLogon != null)
		{
			if (sAutoLogon[0] == null) // HostName
			{
				sAutoLogon[0] = hostName;
			}
			if (sAutoLogon[2] == null) // Password
			{
				// if no Password is present we will use the userid as well
				sAutoLogon[2] = sAutoLogon[1];
			}
			if (sAutoLogon[1] != null) // UserId
			{
				userId = sAutoLogon[1];
			}
			if (sAutoLogon[0] != null)
			{
				// The auto-logon host is added to the list and selected, so the window shows it if
				// the automatic attempt fails.
				if (hostNames.getIndexOf(sAutoLogon[0]) < 0)
				{
					hostNames.addElement(sAutoLogon[0]);
				}
				if(!sAutoLogon[0].equals(hostNames.getSelectedItem()))
				{
					hostNames.setSelectedItem(sAutoLogon[0]);
				}
				// A bare user id is qualified with the host, e.g. "jdoe" on host "srv1" becomes
				// "jdoe@srv1". Ids that already contain '@' are left as they are.
				if ((userId != null) && (userId.indexOf('@') < 0))
				{
					userId += '@' + sAutoLogon[0]; 
				}
				// On success ValidatePassword sets sUserInfo and sLogonProxy. Any failure is
				// swallowed here so that the logon window is shown instead.
				try
				{
					ValidatePassword(sAutoLogon[0], userId, sAutoLogon[2], sBuildNumber);
				}
				catch(Throwable t)
				{
					// just ignore and let the standard logon dialog do its job
					// if sUserInfo == null - following code will try to display the logon dialog
				}
			}
		}

		if (sUserInfo == null)
		{
			LoginWindow vLoginWindow = new LoginWindow(pFrame, hostNames, userId);
			vLoginWindow.setLocationRelativeTo(null);
			vLoginWindow.setUpdateHandler(pUpdateHandler);
			vLoginWindow.setDiagnosticsHandler(pDiagnosticsHandler);
			// init focus
			SwingUtilities.invokeLater(new BG_TFocusGrabber(vLoginWindow.GetComp1()));
			vLoginWindow.setVisible(true);
			if (vLoginWindow.getInstallUpdateNow() && (pUpdateHandler != null))
			{
				throw new UserInfoException(UserInfoException.sWRONG_VERSION2);
			}
			vLoginWindow.dispose();
		}
		// The window closed without a successful logon.
		if (sUserInfo == null)
		{
			throw new UserInfoException(UserInfoException.sACCESS_DENIED);
		}
		// Check domain name for completeness
		// If we are logged on to a domain the following will be true:
		//    sLogonProxy.GetHost() != sUserInfo.GetDomain()
		// In that case on should show the user the full userid : uid@domain
		String newUserId = sUserInfo.GetUserId();
		// This relies on sLogonProxy having been set together with sUserInfo. The domain is
		// appended only when it differs from the host, ignoring case, e.g. "jdoe" in domain "CORP"
		// on host "srv1" becomes "jdoe@CORP".
		if (!sLogonProxy.GetHost().equalsIgnoreCase(sUserInfo.GetDomain()))
		{
			newUserId += "@" + sUserInfo.GetDomain();
		}

		// Save this result for future logon windows if the host or user
		// differs from the previous logon data.
		
		if (!(sLogonProxy.GetHost().equals(hostName) && newUserId.equals(fullUserId)))
		{
			ctx.setServerHost(sLogonProxy.GetHost());
			BGUtilities.SetCurrLogonData(hostNames, hostName, sLogonProxy.GetHost(), fullUserId, newUserId);
		}

		return sUserInfo;
	}
	
	/**
	 * Get the userInfo structure of the user currently logged on at the
	 * server host of the current context, using a new connection to the
	 * logon server.
	 * 
	 * @return the UserInfo object if one could be retrieved, otherwise null.
	 */
	private static BG_TUserInfo ReuseLoggedOnUser()
	{
		// The temporary proxy is adopted whenever getCurrentIDEx returns normally, even with a
		// null result. On an exception it is cancelled and null is returned.
		BG_TUserInfo uiResult = null;
		Logon_TProxy tempProxy = null;
		
		IContext ctx = Context.getContext();
		try
		{
			String hostName = ctx.getServerHost();
			if (hostName != null)
			{
				tempProxy = new Logon_TProxy(hostName);
				uiResult = tempProxy.getCurrentIDEx(sMajorVersion, sBuildNumber, sMaintenancePack);
				debug(1, "Returning UserInfo returned from LogonServer.getCurrentID");
				SetLogonProxy(tempProxy);
				return uiResult;
			}
		}
		catch(Exception be)
		{
			// there doesn't have to be an existing session for this string
			if (sDebugLevel >= 10) { be.printStackTrace(); }
		}
		// Something went wrong so we can stop the connection
		if (tempProxy != null)
		{				
			tempProxy.CancelConnection();
		}
		return uiResult;
	}
	
	/**
	 * Start a logon request for user + password on host.
	 *
	 * In case of an accepted logon, Logon_TProxy.logonEx() returns an object
	 * BG_TUserInfo. If this object is not null, it contains the proven
	 * identity and more detailed information of the end-user.
	 *
	 * @param pHost
	 * @param pUserId
	 * @param pPassword
	 * @param pBuildNumber
	 * @return
	 * @throws UserInfoException 
	 */
	static boolean ValidatePassword(String pHost, String pUserId,String pPassword, String pBuildNumber) 
	throws UserInfoException
	{
		debug(1,"Validating password");
		
		try
		{
			Logon_TProxy proxy = new Logon_TProxy(pHost);
			// A null password is sent as an empty string.
			if (pPassword == null)
			{
				pPassword = "";
			}
			// sUserInfo is overwritten even with a null result, and the proxy is adopted either
			// way. The return value reports whether a user was obtained.
			sUserInfo = proxy.logonEx(pUserId, pPassword, sMajorVersion, pBuildNumber, sMaintenancePack);
			SetLogonProxy(proxy);
		}
		catch (UnknownHostException e)
		{
			// message is put in set context by caller. if necessary.
			throw new UserInfoException(
					UserInfoException.sBIND_FAILED,
					e.getMessage());
		}
		catch(BG_EException e)
		{
			// Maps the server exception subclass name to a message key. Three different causes
			// share ILLEGAL_USER_OR_PASSWORD, so the user cannot tell them apart.
			String eeName = e.GetSubClassName();
			if ("BG_EThreadPasswordRequired".equals(eeName) || 
					"BG_EThreadIllegalUserOrPassword".equals(eeName) || 
					"BG_ENoSuchUser".equals(eeName))
			{
				debug(1,"Logon failed:" + e.GetMessage());
				throw new UserInfoException(UserInfoException.sILLEGAL_USER_OR_PASSWORD);
			}
			else if ("BG_EThreadAccountDisabled".equals(eeName))
			{
				debug(1,"Logon failed:" + e.GetMessage());
				throw new UserInfoException(UserInfoException.sACCOUNT_DISABLED);
			}
			else if ("BG_EThreadAccountLockedOut".equals(eeName))
			{
				debug(1,"Logon failed:" + e.GetMessage());
				throw new UserInfoException(UserInfoException.sACCOUNT_LOCKED_OUT);
			}
			else if ("BG_EThreadAccountExpired".equals(eeName))
			{
				debug(1,"Logon failed:" + e.GetMessage());
				throw new UserInfoException(UserInfoException.sACCOUNT_EXPIRED);
			}
			else if ("BG_EThreadPasswordMustChange".equals(eeName))
			{
				debug(1,"Logon failed:" + e.GetMessage());
				throw new UserInfoException(UserInfoException.sPASSWORD_MUST_CHANGE);
			}
			else if ("BG_EThreadLogonTypeNotGranted".equals(eeName))
			{
				debug(1,"Logon failed:" + e.GetMessage());
				throw new UserInfoException(UserInfoException.sLOGON_TYPE_NOT_GRANTED);
			}
			else if ("BG_ELogonRefused".equals(eeName))
			{
				debug(1,"Logon refused:" + e.GetMessage());
				throw new UserInfoException(UserInfoException.sLOGON_REFUSED);
			}
			else if ("BGM_EWrongConfiguration".equals(eeName))
			{
				debug(1,"Logon failed:" + e.GetMessage());
				String user = (String) e.GetData();
				// Only a data value of "RunAsNoLicense" gives the license message. Any other
				// configuration error is fatal.
				if ("RunAsNoLicense".equals(user))
				{
					throw new UserInfoException(UserInfoException.sNO_SERVER_LICENSE);
				}
				throw new UserInfoException(UserInfoException.sFATAL_ERROR);
			}
			else if ("BG_EWrongVersion".equals(eeName))
			{
				// message may contain a message key starting with "appl."
				// or a space separated list of versions
				String msg = e.GetMessage();
				if (msg.startsWith("appl."))
				{
					throw new UserInfoException(UserInfoException.sWRONG_VERSION, msg);
				}
				else
				{
					Object[] param = null;
					try
					{
						// Parameters are built as %0 = client major version, %1 = build number,
						// then the server versions. For example, "3.1 450" gives [major, build,
						// "3.1", "450"]. A message of only spaces splits into nothing, so "?"
						// fills %2.
						String[] vers = msg.split(" ");

						ArrayList<Object> versions = new ArrayList<Object>(8);
						versions.add(sMajorVersion);     // %0
						versions.add(pBuildNumber);      // %1
						for (int i = 0; i < vers.length; i++)
						{
							versions.add(vers[i]);
						}
						// if not enough versions items we will add some to put the focus
						// on the real problem if displayed in a dialog
						while (versions.size() < 3)
						{
							versions.add("?");
						}

						param = new Object[versions.size()];
						versions.toArray(param);
					}
					catch(Throwable t)
					{
						// If building the parameters fails for any reason, the generic
						// wrong-version key is used.
						throw new UserInfoException(UserInfoException.sWRONG_VERSION, "appl.logon.exception.wrongversion");
					}
					throw new UserInfoException(UserInfoException.sWRONG_VERSION2, param);
				}
			}
			else
			{
				e.printStackTrace();
				throw new UserInfoException(UserInfoException.sFATAL_ERROR);
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			throw new UserInfoException(UserInfoException.sFATAL_ERROR);
		}
		// ok, we have a nice result...
		return sUserInfo != null;
	}
	
	/**
	 * 
	 * @param pInput - the output from the isa_user utility
	 * @return - the substring after BG_TUSERINFO
	 * @throws UserInfoException if the output did not have the desired contents
	 */
	protected static String getUserInfoData(String pInput) throws UserInfoException
	{
		// Scans CRLF-terminated lines and returns everything after the first '=' of the first line
		// keyed BG_TUSERINFO. For example, "A=1\r\nBG_TUSERINFO=x=y\r\n" gives "x=y". A final line
		// without CRLF is never examined.
		int index = -1;
		int index2 = -1;
		
		String line = null;
		String work = pInput;
		
		while (-1 != (index = work.indexOf("\r\n")))
		{
			line = work.substring(0, index);
			work = work.substring(index + 2, work.length());
			
			if (-1 != (index2 = line.indexOf('=')))
			{
				if (line.substring(0, index2).equals(sKey_BGTUSERINFO))
				{
					return line.substring(index2 + 1);
				}
			}
		}
		throw new UserInfoException("error parsing ISA output data: " + pInput);
	}
}
