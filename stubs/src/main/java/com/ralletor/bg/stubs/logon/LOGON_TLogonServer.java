// Stand-in for the logon server "LogonServer" (not in the Java code), as Logon_TProxy calls it:
// users and permissions from stubs/logon/logon.properties; every licence question (FlexInfo,
// FlexInfos, FlexAlloc, AllocPilot, ...) is answered "not licensed", always.
package com.ralletor.bg.stubs.logon;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Stands in for the logon server "LogonServer": who is logged on, what he may do, and the licences
 * of the system.
 * <p>
 * Licences: this stand-in has none. FlexInfo answers false, FlexInfos false for every feature,
 * FlexAlloc, FlexFree, AllocPilot and AllocShuttle false, GetLicenseServer an empty name; there is
 * no setting, property or key that changes this.
 * </p>
 * Users and rights (from the settings of LOGON_TSettings):
 * <ul>
 * <li>Logon / Authenticate (name, password, ...): the user of the settings when the password
 * matches (the answer is his BG_TUserInfo; with the session form, [session id, user info]); else
 * refused with BG_EThreadIllegalUserOrPassword. Logoff closes the session.</li>
 * <li>A call names its user by its session id; a call without a session is taken as coming from
 * the user who signed in last (here or at the AAServer stand-in) from the caller's host.</li>
 * <li>CurrentID, IsAdministrator, HasAccessRight (true for an administrator or a permission of
 * the user), GetUsers, GetBGUsers, GetBGAdmins, GetActiveUsers, GetUserFor, GetConnections.</li>
 * <li>Roles: the permissions of the settings are the access rights; there are no roles
 * (GetRoles and the like answer empty lists), and changing roles or rights, or making Windows
 * users, is refused.</li>
 * <li>CanLogon / AllowLogon / RefuseLogon, SetApplicationName, GetSessionID, GetVersionInfo
 * ("major/build" of this build), GetVersionInfoForClient.</li>
 * </ul>
 * Start: see LOGON_TServers.
 */
public class LOGON_TLogonServer extends BGM_TServer implements BGM_IHandler
{
	public static final String sServerName = "LogonServer";

	private final LOGON_TSettings iSettings;

	private volatile boolean iLogonAllowed = true;

	public LOGON_TLogonServer(LOGON_TSettings settings)
	{
		super();
		iSettings = settings;
		SetHandler(this);
	}

	private static BG_EException Refusal(String subClass, String message)
	{
		BG_EException e = new BG_EException();
		e.SetMessage(message);
		e.OverruleSubClassName(subClass);
		return e;
	}

	static BG_TUserInfo ToUserInfo(LOGON_TSettings.TUser u)
	{
		return new BG_TUserInfo(u.iName, "", u.iFullName, "");
	}

	private static String CallerHost(BGM_TServer server, Hashtable request)
	{
		String[] info = server.getCallerInfo(request);
		return info != null ? info[1] : null;
	}

	/** The user of the call: by session id, else the last sign-in from the caller's host. */
	private LOGON_TSettings.TUser Caller(BGM_TServer server, Hashtable request, Object sessionId)
	{
		LOGON_TSettings.TSession s = sessionId instanceof String ? iSettings.Session((String)sessionId) : null;
		if (s == null)
		{
			s = iSettings.LastSessionFrom(CallerHost(server, request));
		}
		return s == null ? null : s.iUser;
	}

	private static BG_TList<BG_TUserInfo> UserList(List<LOGON_TSettings.TUser> users)
	{
		BG_TList<BG_TUserInfo> rv = new BG_TList<>();
		for (LOGON_TSettings.TUser u : users)
		{
			rv.addElement(ToUserInfo(u));
		}
		return rv;
	}

	private Object Logon(BGM_TServer server, Hashtable request) throws Exception
	{
		String name = (String)request.get("P1");
		Object pw = request.get("P2");
		char[] password = pw instanceof char[] ? (char[])pw : pw == null ? null : pw.toString().toCharArray();
		if (!iLogonAllowed)
		{
			throw Refusal("BG_ELogonRefused", "logons are refused");
		}
		LOGON_TSettings.TUser u = iSettings.Check(name, password);
		if (u == null)
		{
			LOGON_TServers.Print(sServerName + ": logon refused for " + name);
			throw Refusal("BG_EThreadIllegalUserOrPassword", "illegal user or password");
		}
		LOGON_TSettings.TSession s = iSettings.Open(u, CallerHost(server, request));
		LOGON_TServers.Print(sServerName + ": " + u.iName + " logged on from " + s.iHost);
		if (Boolean.TRUE.equals(request.get("P8")))
		{
			Vector<Object> rv = new Vector<>();
			rv.add(s.iId);
			rv.add(ToUserInfo(u));
			return rv;
		}
		return ToUserInfo(u);
	}

	public Object Process(BGM_TServer server, Hashtable request) throws Exception
	{
		String m = (String)request.get("M");
		Object p1 = request.get("P1");
		Object p2 = request.get("P2");

		switch (m)
		{
		// ---- licences: never
		case "FlexInfo":
			LOGON_TServers.Print(sServerName + ": licence " + p1 + ": not licensed");
			return Boolean.FALSE;
		case "FlexInfos":
		{
			Vector<Boolean> rv = new Vector<>();
			if (p1 instanceof List)
			{
				for (Object f : (List<?>)p1)
				{
					rv.add(Boolean.FALSE);
				}
			}
			LOGON_TServers.Print(sServerName + ": licences " + p1 + ": not licensed");
			return rv;
		}
		case "FlexAlloc":
		case "FlexFree":
		case "AllocPilot":
		case "AllocShuttle":
			LOGON_TServers.Print(sServerName + ": " + m + " " + (p1 == null ? "" : p1) + ": not licensed");
			return Boolean.FALSE;
		case "GetLicenseServer":
			return "";

		// ---- logon
		case "Logon":
		case "Authenticate":
			return Logon(server, request);
		case "Logoff":
			iSettings.Close((String)p1);
			return Boolean.TRUE;
		case "CurrentID":
		{
			LOGON_TSettings.TUser u = Caller(server, request, request.get("P6"));
			if (u == null)
			{
				throw Refusal("BG_ENotLoggedOn", "not logged on");
			}
			return ToUserInfo(u);
		}
		case "IsAdministrator":
		{
			LOGON_TSettings.TUser u = Caller(server, request, p1);
			return Boolean.valueOf(u != null && u.iAdmin);
		}
		case "HasAccessRight":
		{
			LOGON_TSettings.TUser u = Caller(server, request, p2);
			return Boolean.valueOf(u != null && u.HasPermission(String.valueOf(p1)));
		}
		case "GetGrantedUARs":
		{
			BG_TList<String> rv = new BG_TList<>();
			LOGON_TSettings.TUser u = p1 instanceof BG_TUserInfo ? iSettings.User(((BG_TUserInfo)p1).GetUserId()) : null;
			if (u != null)
			{
				for (String p : u.iPermissions)
				{
					rv.addElement(p);
				}
			}
			return rv;
		}
		case "GetUsers":
		case "GetBGUsers":
			return UserList(iSettings.Users());
		case "GetBGAdmins":
		{
			List<LOGON_TSettings.TUser> admins = new Vector<>();
			for (LOGON_TSettings.TUser u : iSettings.Users())
			{
				if (u.iAdmin)
				{
					admins.add(u);
				}
			}
			return UserList(admins);
		}
		case "GetActiveUsers":
		{
			List<LOGON_TSettings.TUser> active = new Vector<>();
			for (LOGON_TSettings.TSession s : iSettings.Sessions())
			{
				if (!active.contains(s.iUser))
				{
					active.add(s.iUser);
				}
			}
			return UserList(active);
		}
		case "GetUserFor":
		{
			LOGON_TSettings.TUser u = iSettings.User((String)p1);
			if (u == null)
			{
				throw Refusal("BG_ENoSuchUser", "no such user: " + p1);
			}
			return ToUserInfo(u);
		}
		case "GetConnections":
		{
			Hashtable<String, Object> rv = new Hashtable<>();
			for (LOGON_TSettings.TSession s : iSettings.Sessions())
			{
				String host = s.iHost == null ? "" : s.iHost;
				@SuppressWarnings("unchecked")
				Hashtable<String, Object> users = (Hashtable<String, Object>)rv.computeIfAbsent(host, h -> new Hashtable<String, Object>());
				Hashtable<String, Object> info = new Hashtable<>();
				info.put("since", s.iStarted);
				info.putAll(s.iAttributes);
				users.put(s.iUser.iName, info);
			}
			return rv;
		}
		case "SetApplicationName":
		{
			LOGON_TSettings.TSession s = p2 instanceof String ? iSettings.Session((String)p2) : null;
			if (s != null && p1 != null)
			{
				s.iAttributes.put("app-name", p1.toString());
			}
			return Boolean.TRUE;
		}
		case "CanLogon":
			return Boolean.valueOf(iLogonAllowed);
		case "AllowLogon":
			iLogonAllowed = true;
			return Boolean.TRUE;
		case "RefuseLogon":
			iLogonAllowed = false;
			return Boolean.TRUE;
		case "GetSessionID":
		{
			LOGON_TSettings.TSession s = iSettings.LastSessionFrom(CallerHost(server, request));
			return s == null ? "" : s.iId;
		}
		case "GetVersionInfo":
			return BG_TBuildInfo.GetMajorVersion() + "/" + BG_TBuildInfo.GetBuildNumber();
		case "GetVersionInfoForClient":
			return BG_TBuildInfo.GetVersionLabel() + BG_TBuildInfo.GetReleaseStage() + " - Build "
					+ BG_TBuildInfo.GetBuildNumber();

		// ---- roles: none
		case "GetRoles":
		case "GetGrantedRoles":
		case "GetAccessRightsForRole":
		case "GetRolesForUser":
			return new BG_TList<String>();
		case "GetUsersForRole":
		case "GetGrantedUsers":
			return new BG_TList<BG_TUserInfo>();
		case "GetRole":
			return null;
		case "DumpUAR":
		case "DumpRoles":
			return new Hashtable<String, Object>();
		default:
			throw Refusal("BG_EException", m + " is not served by the LogonServer stand-in");
		}
	}
}
