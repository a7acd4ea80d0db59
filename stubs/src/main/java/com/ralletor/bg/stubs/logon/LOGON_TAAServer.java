// Stand-in for the authentication and authorization server "AAServer" (not in the Java code), as
// A_TProxy calls it: sign-in with the users of stubs/logon/logon.properties, sessions, permissions
// from those settings; user administration, single sign-on and mail are not served.
package com.ralletor.bg.stubs.logon;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.dorviza.server.auth.clt.A_TUser;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Stands in for the server "AAServer" that signs users in for the clients (A_TProxy, used by
 * UserInfo and the log-on window).
 * <p>
 * Calls served:
 * <ul>
 * <li>aa.listAuthMeths: user name and password ("usr-pw") only.</li>
 * <li>aa.login (name, password[, groups]): accepted when name and password are those of a user of
 * the settings; the answer is {session.id, user (A_TUser, type I)}. Otherwise refused with the
 * error EXC-LOGINFAILED, which the client turns into its "illegal user or password" message.</li>
 * <li>aa.logout, aa.touch, aa.setSessionAttr, aa.getuser, aa.getuserbyfqun, aa.validateCred,
 * aa.verifyUserNames.</li>
 * <li>aa.hasPermission (session, permissions): for each permission, true when the user is an
 * administrator of the settings or has it in his permissions. aa.hasPermissionViaGorR, aa.isAdm
 * likewise.</li>
 * <li>aa.listUsers, aa.listAdmins, aa.listActiveUsers, aa.countActiveUsers,
 * aa.countActiveConnections: from the settings and the open sessions; groups, roles and
 * credentials are empty lists.</li>
 * </ul>
 * A call with an unknown session is refused with EXC-NOSESSION. Everything else (adding users,
 * groups, roles, directory and single sign-on log-ons, mail) is refused with EXC-NOTSUPPORTED.
 * GetServerVersionEx is answered by BGM_TServer with this build's version.
 * </p>
 * Start: see LOGON_TServers, which runs it with the LogonServer stand-in.
 */
public class LOGON_TAAServer extends BGM_TServer implements BGM_IHandler
{
	public static final String sServerName = "AAServer";

	private final LOGON_TSettings iSettings;

	public LOGON_TAAServer(LOGON_TSettings settings)
	{
		super();
		iSettings = settings;
		SetHandler(this);
	}

	/** A password as it comes over the wire: a string (BG_TOutputStream writes a char[] as one). */
	static char[] Chars(Object password)
	{
		return password instanceof char[] ? (char[])password : password == null ? null : password.toString().toCharArray();
	}

	static BG_EException Error(String code, String message)
	{
		BG_EException e = new BG_EException();
		e.SetMessage(code + (message != null ? ": " + message : ""));
		e.SetData(code);
		return e;
	}

	static A_TUser ToAUser(LOGON_TSettings.TUser u)
	{
		A_TUser a = new A_TUser();
		a.setId(u.iName);
		a.setType("I");
		a.setName(u.iName);
		a.setDisplayName(u.iFullName);
		if (u.iEMail != null)
		{
			a.setEMail(u.iEMail);
		}
		a.setAdmin(u.iAdmin);
		a.setLanguage("en");
		a.setCreated(new Date(0));
		return a;
	}

	private LOGON_TSettings.TSession SessionOrFail(Object id) throws BG_EException
	{
		LOGON_TSettings.TSession s = iSettings.Session((String)id);
		if (s == null)
		{
			throw Error("EXC-NOSESSION", String.valueOf(id));
		}
		return s;
	}

	private static String CallerHost(BGM_TServer server, Hashtable request)
	{
		String[] info = server.getCallerInfo(request);
		return info != null ? info[1] : null;
	}

	private static Vector<Boolean> Permissions(LOGON_TSettings.TUser u, Object list)
	{
		Vector<Boolean> rv = new Vector<>();
		if (list instanceof List)
		{
			for (Object p : (List<?>)list)
			{
				rv.add(Boolean.valueOf(u != null && u.HasPermission(String.valueOf(p))));
			}
		}
		return rv;
	}

	public Object Process(BGM_TServer server, Hashtable request) throws Exception
	{
		String m = (String)request.get("M");
		Object p1 = request.get("P1");
		Object p2 = request.get("P2");
		Object p3 = request.get("P3");

		switch (m)
		{
		case "aa.listAuthMeths":
		{
			Vector<Hashtable<String, Object>> rv = new Vector<>();
			Hashtable<String, Object> pw = new Hashtable<>();
			pw.put("type", "usr-pw");
			pw.put("name", "password");
			rv.add(pw);
			return rv;
		}
		case "aa.login":
		{
			LOGON_TSettings.TUser u = iSettings.Check((String)p1, Chars(p2));
			if (u == null)
			{
				LOGON_TServers.Print(sServerName + ": sign-in refused for " + p1);
				throw Error("EXC-LOGINFAILED", "illegal user or password");
			}
			LOGON_TSettings.TSession s = iSettings.Open(u, CallerHost(server, request));
			LOGON_TServers.Print(sServerName + ": " + u.iName + " signed in from " + s.iHost);
			Hashtable<String, Object> rv = new Hashtable<>();
			rv.put("session.id", s.iId);
			rv.put("user", ToAUser(u));
			return rv;
		}
		case "aa.logout":
		{
			LOGON_TSettings.TSession s = iSettings.Session((String)p1);
			if (s != null)
			{
				LOGON_TServers.Print(sServerName + ": " + s.iUser.iName + " signed out");
			}
			iSettings.Close((String)p1);
			return new Hashtable<String, String>();
		}
		case "aa.touch":
			SessionOrFail(p1);
			return Boolean.TRUE;
		case "aa.setSessionAttr":
			SessionOrFail(p1).iAttributes.put(String.valueOf(p2), String.valueOf(p3));
			return Boolean.TRUE;
		case "aa.getuser":
		{
			LOGON_TSettings.TSession s = iSettings.Session((String)p1);
			return s == null ? null : ToAUser(s.iUser);
		}
		case "aa.getuserbyfqun":
		case "aa.lookupuser":
		{
			LOGON_TSettings.TUser u = iSettings.User(String.valueOf(p2));
			return u == null ? null : ToAUser(u);
		}
		case "aa.validateCred":
		{
			LOGON_TSettings.TUser u = iSettings.Check((String)p1, Chars(p2));
			if (u == null)
			{
				throw Error("EXC-LOGINFAILED", "illegal user or password");
			}
			return u.iName;
		}
		case "aa.verifyUserNames":
		{
			Vector<Boolean> rv = new Vector<>();
			if (p2 instanceof List)
			{
				for (Object n : (List<?>)p2)
				{
					rv.add(Boolean.valueOf(iSettings.User(String.valueOf(n)) != null));
				}
			}
			return rv;
		}
		case "aa.hasPermission":
			return Permissions(SessionOrFail(p1).iUser, p2);
		case "aa.hasPermissionViaGorR":
			SessionOrFail(p1);
			return Permissions(iSettings.User(String.valueOf(p2)), p3);
		case "aa.isAdm":
		{
			LOGON_TSettings.TUser u = iSettings.User(String.valueOf(p2));
			return Boolean.valueOf(u != null && u.iAdmin);
		}
		case "aa.countActiveUsers":
		{
			java.util.Set<String> users = new java.util.HashSet<>();
			for (LOGON_TSettings.TSession s : iSettings.Sessions())
			{
				users.add(s.iUser.iName);
			}
			return Integer.valueOf(users.size());
		}
		case "aa.countActiveConnections":
			return Integer.valueOf(iSettings.Sessions().size());
		case "aa.listActiveUsers":
		{
			Vector<Object> rv = new Vector<>();
			for (LOGON_TSettings.TSession s : iSettings.Sessions())
			{
				if (p3 != null && !s.iUser.iName.equalsIgnoreCase(String.valueOf(p3)))
				{
					continue;
				}
				if ("E".equals(p2))
				{
					Hashtable<String, Object> e = new Hashtable<>();
					e.put("user", s.iUser.iName);
					e.put("host", s.iHost == null ? "" : s.iHost);
					e.put("since", s.iStarted);
					e.putAll(s.iAttributes);
					rv.add(e);
				}
				else if ("N".equals(p2))
				{
					rv.add(s.iUser.iFullName);
				}
				else
				{
					rv.add(s.iUser.iName);
				}
			}
			return rv;
		}
		case "aa.listUsers":
		case "aa.listAdmins":
		{
			Vector<A_TUser> hits = new Vector<>();
			for (LOGON_TSettings.TUser u : iSettings.Users())
			{
				if (!"aa.listAdmins".equals(m) || u.iAdmin)
				{
					hits.add(ToAUser(u));
				}
			}
			if ("aa.listAdmins".equals(m))
			{
				return hits;
			}
			Hashtable<String, Object> rv = new Hashtable<>();
			rv.put("total", Integer.valueOf(hits.size()));
			rv.put("hits", hits);
			return rv;
		}
		case "aa.listGroups":
		case "aa.listRoles":
		case "aa.listCredentials":
		{
			Hashtable<String, Object> rv = new Hashtable<>();
			rv.put("total", Integer.valueOf(0));
			rv.put("hits", new Vector<Object>());
			return rv;
		}
		case "aa.listGroupsOfUser":
		case "aa.listGroupsOfUserEx":
		case "aa.listRolesOfUser":
		case "aa.listRolesOfUserEx":
		case "aa.listUsersOfGroup":
		case "aa.listUsersOfGroupEx":
		case "aa.listRolesOfGroup":
		case "aa.listRolesOfGroupEx":
		case "aa.listPermissionsOfRole":
		case "aa.listGroupTags":
			return new Vector<Object>();
		case "aa.resetPwReq1":
			return Integer.valueOf(0);
		case "aa.sendWelcomeMail":
		case "aa.allowsignin":
			return Boolean.FALSE;
		case "aa.getlogouturl":
			return null;
		default:
			throw Error("EXC-NOTSUPPORTED", m + " is not served by the AAServer stand-in");
		}
	}
}
