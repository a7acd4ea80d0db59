// Settings shared by the stand-ins for the logon server "LogonServer" and the authentication server
// "AAServer" (not in the Java code): the users they accept, with password, administrator flag and
// permissions, read from stubs/logon/logon.properties; and the sign-ins they accepted.
package com.ralletor.bg.stubs.logon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * The settings of the logon stand-ins (LOGON_TLogonServer, LOGON_TAAServer) and the sessions they
 * share (both run in one process, LOGON_TServers).
 * <p>
 * The settings file (system property logon.settings, else stubs/logon/logon.properties found from
 * the working folder) lists the users:
 * </p>
 * <pre>
 * logon.users=operator,boss
 * logon.user.operator.password=...
 * logon.user.operator.admin=0                 (1: administrator, who has every permission)
 * logon.user.operator.permissions=pilot.launch,...
 * logon.user.operator.name=Full name          (optional)
 * logon.user.operator.email=...               (optional)
 * </pre>
 * User names are matched without regard to case; a "user@domain" or "domain\\user" sign-in name is
 * taken as "user". Licences are not in the settings: the stand-ins answer every licence question
 * "not licensed".
 */
public final class LOGON_TSettings
{
	/** One user of the settings. */
	public static final class TUser
	{
		public final String iName;
		final String iPassword;
		public final boolean iAdmin;
		public final List<String> iPermissions;
		public final String iFullName;
		public final String iEMail;

		TUser(String name, String password, boolean admin, List<String> permissions, String fullName, String email)
		{
			iName = name;
			iPassword = password;
			iAdmin = admin;
			iPermissions = permissions;
			iFullName = fullName;
			iEMail = email;
		}

		/** @return true for an administrator, or when the permission is listed */
		public boolean HasPermission(String permission)
		{
			if (iAdmin)
			{
				return true;
			}
			for (String p : iPermissions)
			{
				if (p.equalsIgnoreCase(permission))
				{
					return true;
				}
			}
			return false;
		}
	}

	/** A session: who signed in, from which host, when. */
	public static final class TSession
	{
		public final String iId;
		public final TUser iUser;
		public final String iHost;
		public final Date iStarted = new Date();
		public final Map<String, String> iAttributes = Collections.synchronizedMap(new HashMap<>());

		TSession(TUser user, String host)
		{
			iId = UUID.randomUUID().toString();
			iUser = user;
			iHost = host;
		}
	}

	private final File iFile;
	private final Map<String, TUser> iUsers = new LinkedHashMap<>();
	private final Map<String, TSession> iSessions = new LinkedHashMap<>();

	private LOGON_TSettings(File file, Properties p)
	{
		iFile = file;
		for (String name : List(p.getProperty("logon.users", "")))
		{
			String key = "logon.user." + name + ".";
			TUser u = new TUser(name, p.getProperty(key + "password", ""),
					"1".equals(p.getProperty(key + "admin", "0").trim())
							|| "true".equalsIgnoreCase(p.getProperty(key + "admin", "0").trim()),
					List(p.getProperty(key + "permissions", "")), p.getProperty(key + "name", name),
					p.getProperty(key + "email"));
			iUsers.put(name.toLowerCase(), u);
		}
	}

	private static List<String> List(String s)
	{
		List<String> rv = new ArrayList<>();
		for (String x : s.split(","))
		{
			if (!x.trim().isEmpty())
			{
				rv.add(x.trim());
			}
		}
		return rv;
	}

	/** Reads the settings file (logon.settings, else stubs/logon/logon.properties). */
	public static LOGON_TSettings Load() throws IOException
	{
		String path = System.getProperty("logon.settings");
		File f = path != null ? new File(path) : new File(new File(StubsDir(), "logon"), "logon.properties");
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f))
		{
			p.load(in);
		}
		return new LOGON_TSettings(f.getAbsoluteFile(), p);
	}

	/** The folder stubs/, found from the working folder upwards. */
	static File StubsDir()
	{
		File here = new File(System.getProperty("user.dir")).getAbsoluteFile();
		for (File d = here; d != null; d = d.getParentFile())
		{
			File s = new File(d, "stubs");
			if (new File(s, "logon").isDirectory())
			{
				return s;
			}
		}
		return new File(here, "stubs");
	}

	public File GetFile()
	{
		return iFile;
	}

	/** The user of a sign-in name ("user", "user@domain", "domain\\user"); null if unknown. */
	public synchronized TUser User(String signInName)
	{
		if (signInName == null)
		{
			return null;
		}
		String n = signInName.trim();
		int at = n.indexOf('@');
		if (at >= 0)
		{
			n = n.substring(0, at);
		}
		int bs = n.lastIndexOf('\\');
		if (bs >= 0)
		{
			n = n.substring(bs + 1);
		}
		return iUsers.get(n.toLowerCase());
	}

	public synchronized List<TUser> Users()
	{
		return new ArrayList<>(iUsers.values());
	}

	/** The user when the name and password match the settings; null otherwise. */
	public synchronized TUser Check(String name, char[] password)
	{
		TUser u = User(name);
		if (u == null || password == null)
		{
			return null;
		}
		return u.iPassword.equals(new String(password)) ? u : null;
	}

	/** Opens a session for a user signing in from a host. */
	public synchronized TSession Open(TUser user, String host)
	{
		TSession s = new TSession(user, host);
		iSessions.put(s.iId, s);
		return s;
	}

	public synchronized TSession Session(String id)
	{
		return id == null ? null : iSessions.get(id);
	}

	public synchronized boolean Close(String id)
	{
		return id != null && iSessions.remove(id) != null;
	}

	/** The session opened last from the host (a call without a session comes from its user). */
	public synchronized TSession LastSessionFrom(String host)
	{
		TSession rv = null;
		for (TSession s : iSessions.values())
		{
			if (host != null && host.equals(s.iHost))
			{
				rv = s;
			}
		}
		return rv;
	}

	public synchronized List<TSession> Sessions()
	{
		return new ArrayList<>(iSessions.values());
	}
}
