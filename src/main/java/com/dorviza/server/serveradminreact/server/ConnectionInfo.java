/*
 * Describes one client connection by host, session id, user, application name and a reference
 * string. It is built from explicit values or from a listener Hashtable; in both cases the session
 * id is WA_TUtils.safeIdEncode applied to host//pid//app. equals and hashCode compare all five
 * fields.
 */
package com.dorviza.server.serveradminreact.server;

import com.dorviza.server.aewebapps.WA_TUtils;

import java.util.Hashtable;

public class ConnectionInfo 

{
	private String iHost; //remote-ip
	private String iSessionID;
	private String iUserID; //name
	private String iApplicationName;//app-name
	private String iRef;
	
	/**
	 * Listener created from given parameters
	 * @param host String
	 * @param pid String
	 * @param username String
	 * @param app String
	 * @param appName String
	 */
	public ConnectionInfo(String host, String pid, String username, String app, String appName)
	{
		iHost = host; //probably remote-ip value; 
		iUserID = username;
		iApplicationName = appName;
		iRef = "";
		
		iSessionID = WA_TUtils.safeIdEncode(iHost+"//"+pid+"//"+app);
	}
	
	/**
	 * Ids with at most one hyphen are mapped by their first part: Pilot-7 gives Automation Engine
	 * Pilot, while Pilot-7-x is returned unchanged, as is an empty id.
	 */
	private String getAppNameFromID(String app)
	{
		String[] tokens;
		tokens = app.split("-");
		if (tokens.length <=2)
		{
			switch (tokens[0]) {
				case "Pilot": return "Automation Engine Pilot";
				case "ElemServer" : return "Automation Engine Browser Client";
				default: return app;
			}			
		}
		return app;
	}
	
	//Listener data is coming as serialized Hashtable
	public ConnectionInfo(Hashtable<?,?>h)
	{
		String pid;
		String app;
		
		iHost = (String)h.get("remote-ip"); //do not use the remote-host, we need the exact ip address
		pid = (String)h.get("id");
		app = (String)h.get("app");
		if (app == null)
		{
			// An absent app becomes empty, so the name lookup and the session id do not see null.
			app = "";
		}
		iApplicationName = (String)h.get("app-name");
		if (iApplicationName == null)
		{
			iApplicationName = getAppNameFromID(app);
		}
		iUserID = (String)h.get("name");
		if (iUserID == null)
		{
			// Without a name, the connection's id serves as the user.
			iUserID = pid;
		}	
		iRef = (String)h.get("ref");
		if (iRef==null)
		{
			iRef="";
		}
		iSessionID = WA_TUtils.safeIdEncode(iHost+"//"+pid+"//"+app);			
		
	}

	public String getHost()
	{
		return iHost;
	}

	public void setHost(String host)
	{
		this.iHost = host;
	}

	public String getSessionID()
	{
		return iSessionID;
	}

	public void setSessionID(String sessionID)
	{
		this.iSessionID = sessionID;
	}

	public String getUserID()
	{
		return iUserID;
	}

	public void setUserID(String userID)
	{
		this.iUserID = userID;
	}

	public String getApplicationName()
	{
		return iApplicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.iApplicationName = applicationName;
	}
	
	public String getRef()
	{
		return iRef;
	}

	@Override
	public int hashCode()
	{
		// All five fields must be non-null here and in equals.
		int result = iHost.hashCode();
		result = result * 17 + iSessionID.hashCode();
		result = result * 17 + iUserID.hashCode();
		result = result * 17 + iApplicationName.hashCode();
		result = result * 17 + iRef.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof ConnectionInfo)
		{
			ConnectionInfo a = (ConnectionInfo)o;
			return getHost().equals(a.getHost())
					&& getSessionID().equals(a.getSessionID())
					&& getUserID().equals(a.getUserID())
					&& getApplicationName().equals(a.getApplicationName())
					&& getRef().equals(a.getRef());
		}
		return false;
	}

	@Override
	public String toString()
	{
		return iHost+" - "+ iSessionID+" - "+iUserID+" - "+iApplicationName +" - "+iRef;
	}
	
	
}
