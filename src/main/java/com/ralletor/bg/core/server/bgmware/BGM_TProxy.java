package com.ralletor.bg.core.server.bgmware;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;

import java.io.IOException;
import java.util.Date;

/**
 * Each method forwards to one named RPC on iSrv and casts the reply to the type it returns. A
 * reply of another type throws ClassCastException. A null reply to a method returning boolean or
 * int throws NullPointerException when it is unboxed.
 */
public class BGM_TProxy
{
	/**
	 * This is set only by a constructor and never checked for null. A proxy built from a null
	 * client fails on its first call with NullPointerException.
	 */
	private BGM_TClient iSrv;

	/**
	 * generic exception
	 * 
	 */
	public static class BGM_EException extends BG_EException
	{
		public BGM_EException()
		{
			// Java runs the parent constructor first. In every subclass below, this call therefore
			// comes before the subclass's own call, and the subclass name is the one set last.
			SetSubClassName(BGM_EException.class.getSimpleName());
		}

		/**
		 * generated code
		 */
		public void BG_Pack(BG_IOutputStream iOs) throws IOException 
		{
			// The header and trailer name the parent class and wrap everything super writes, so
			// the stream holds one header pair per class level. BG_UnPack mirrors this exactly, so
			// changing the name or the order on one side only puts the two sides out of step.
			iOs.InsertClassHeader (BG_EException.class.getSimpleName());
			super.BG_Pack (iOs);
			iOs.InsertClassTrailer (BG_EException.class.getSimpleName());
		}
		
		/**
		 * generated code
		 */
		public void BG_UnPack(BG_IInputStream iIs) throws IOException 
		{
			// This mirrors BG_Pack: the same name, with the header before the parent's data and
			// the trailer after it.
			iIs.ExtractClassHeader (BG_EException.class.getSimpleName());
			super.BG_UnPack (iIs);
			iIs.ExtractClassTrailer (BG_EException.class.getSimpleName());
		}
	}
	
	/**
	 * cannot change the startup-account
	 * 
	 */
	public static class BGM_ECannotChangeService extends BGM_EException
	{
		public BGM_ECannotChangeService()
		{
			// This runs after the BGM_EException constructor has made its own call, so this name
			// is set last.
			SetSubClassName(BGM_ECannotChangeService.class.getSimpleName());
		}
		
		/**
		 * generated code
		 */
		public void BG_Pack(BG_IOutputStream iOs) throws IOException 
		{
			// This is the same pattern one level up. For this class the stream holds a
			// BGM_EException pair around the BG_EException pair that super writes.
			iOs.InsertClassHeader (BGM_EException.class.getSimpleName());
			super.BG_Pack (iOs);
			iOs.InsertClassTrailer (BGM_EException.class.getSimpleName());
		}
		
		/**
		 * generated code
		 */
		public void BG_UnPack(BG_IInputStream iIs) throws IOException 
		{
			iIs.ExtractClassHeader (BGM_EException.class.getSimpleName());
			super.BG_UnPack (iIs);
			iIs.ExtractClassTrailer (BGM_EException.class.getSimpleName());
		}
	}
	
	/**
	 * the specified service does not exist
	 * 
	 */
	public static class BGM_EServiceDoesNotExist extends BGM_EException
	{
		public BGM_EServiceDoesNotExist()
		{
			SetSubClassName(BGM_EServiceDoesNotExist.class.getSimpleName());
		}
		
		/**
		 * generated code
		 */
		public void BG_Pack(BG_IOutputStream iOs) throws IOException 
		{
			iOs.InsertClassHeader (BGM_EException.class.getSimpleName());
			super.BG_Pack (iOs);
			iOs.InsertClassTrailer (BGM_EException.class.getSimpleName());
		}
		
		/**
		 * generated code
		 */
		public void BG_UnPack(BG_IInputStream iIs) throws IOException 
		{
			iIs.ExtractClassHeader (BGM_EException.class.getSimpleName());
			super.BG_UnPack (iIs);
			iIs.ExtractClassTrailer (BGM_EException.class.getSimpleName());
		}
	}
	
	/**
	 * cannot change the password
	 * 
	 */
	public static class BGM_ECannotChangePassword extends BGM_EException
	{
		public BGM_ECannotChangePassword()
		{
			SetSubClassName(BGM_ECannotChangePassword.class.getSimpleName());
		}
		
		/**
		 * generated code
		 */
		public void BG_Pack(BG_IOutputStream iOs) throws IOException 
		{
			iOs.InsertClassHeader (BGM_EException.class.getSimpleName());
			super.BG_Pack (iOs);
			iOs.InsertClassTrailer (BGM_EException.class.getSimpleName());
		}
		
		/**
		 * generated code
		 */
		public void BG_UnPack(BG_IInputStream iIs) throws IOException 
		{
			iIs.ExtractClassHeader (BGM_EException.class.getSimpleName());
			super.BG_UnPack (iIs);
			iIs.ExtractClassTrailer (BGM_EException.class.getSimpleName());
		}
	}
	
	/**
	 * cannot query the startup-account
	 * 
	 */
	public static class BGM_ECannotQueryService extends BGM_EException
	{
		public BGM_ECannotQueryService()
		{
			SetSubClassName(BGM_ECannotQueryService.class.getSimpleName());
		}
		
		/**
		 * generated code
		 */
		public void BG_Pack(BG_IOutputStream iOs) throws IOException 
		{
			iOs.InsertClassHeader (BGM_EException.class.getSimpleName());
			super.BG_Pack (iOs);
			iOs.InsertClassTrailer (BGM_EException.class.getSimpleName());
		}
		
		/**
		 * generated code
		 */
		public void BG_UnPack(BG_IInputStream iIs) throws IOException 
		{
			iIs.ExtractClassHeader (BGM_EException.class.getSimpleName());
			super.BG_UnPack (iIs);
			iIs.ExtractClassTrailer (BGM_EException.class.getSimpleName());
		}
	}
	
	/**
	 * This packs like the other BGM_EException subclasses, wrapped in a BGM_EException header
	 * pair.
	 */
	public static class BGM_EServerNotFound extends BGM_EException
	{
		public BGM_EServerNotFound()
		{
			SetSubClassName(BGM_EServerNotFound.class.getSimpleName());
		}
		
		/**
		 * generated code
		 */
		public void BG_Pack(BG_IOutputStream iOs) throws IOException 
		{
			iOs.InsertClassHeader (BGM_EException.class.getSimpleName());
			super.BG_Pack (iOs);
			iOs.InsertClassTrailer (BGM_EException.class.getSimpleName());
		}
		
		/**
		 * generated code
		 */
		public void BG_UnPack(BG_IInputStream iIs) throws IOException 
		{
			iIs.ExtractClassHeader (BGM_EException.class.getSimpleName());
			super.BG_UnPack (iIs);
			iIs.ExtractClassTrailer (BGM_EException.class.getSimpleName());
		}
	}
	
	/**
	 * This packs like the other BGM_EException subclasses, wrapped in a BGM_EException header
	 * pair.
	 */
	public static class BGM_EServerCouldNotStart extends BGM_EException
	{
		public BGM_EServerCouldNotStart()
		{
			SetSubClassName(BGM_EServerCouldNotStart.class.getSimpleName());
		}
		
		/**
		 * generated code
		 */
		public void BG_Pack (BG_IOutputStream iOs) throws IOException 
		{
			iOs.InsertClassHeader (BGM_EException.class.getSimpleName());
			super.BG_Pack (iOs);
			iOs.InsertClassTrailer (BGM_EException.class.getSimpleName());
		}
		
		/**
		 * generated code
		 */
		public void BG_UnPack (BG_IInputStream iIs) throws IOException 
		{
			iIs.ExtractClassHeader (BGM_EException.class.getSimpleName());
			super.BG_UnPack (iIs);
			iIs.ExtractClassTrailer (BGM_EException.class.getSimpleName());
		}
	}

	/**
	 * This packs like the other BGM_EException subclasses, wrapped in a BGM_EException header
	 * pair.
	 */
	public static class BGM_EShutdownInProgress extends BGM_EException
	{
		public BGM_EShutdownInProgress()
		{
			SetSubClassName(BGM_EShutdownInProgress.class.getSimpleName());
		}
		
		/**
		 * generated code
		 */
		public void BG_Pack (BG_IOutputStream iOs) throws IOException 
		{
			iOs.InsertClassHeader (BGM_EException.class.getSimpleName());
			super.BG_Pack (iOs);
			iOs.InsertClassTrailer (BGM_EException.class.getSimpleName());
		}
		
		/**
		 * generated code
		 */
		public void BG_UnPack (BG_IInputStream iIs) throws IOException 
		{
			iIs.ExtractClassHeader (BGM_EException.class.getSimpleName());
			super.BG_UnPack (iIs);
			iIs.ExtractClassTrailer (BGM_EException.class.getSimpleName());
		}
	}

	/**
	 * Choose BGM host name
	 * Connects to the given host on port 8088.
	 * 
	 * @param host		host name
	 * 
	 * @throws Exception
	 */
	public BGM_TProxy(String host) throws Exception
	{
		// The port is fixed here. Use the client constructor to reach any other port.
		iSrv = new BGM_TClient(host, 8088);
	}

	/**
	 * Create a BGM proxy using an existing client object
	 * 
	 * @param aSrv		existing BGM_TClient object
	 */
	public BGM_TProxy(BGM_TClient aSrv)
	{
		// The client is stored as given, not copied. Proxies built from one client all hold the
		// same object, so CancelConnection through any of them acts on it for all.
		iSrv = aSrv;
	}
	
	/**
	 * Cancel a BGM connection
	 */
	public void CancelConnection()
	{
		iSrv.CancelConnection();
	}

	/**
	 * Shutdown all BGMware servers
	 * 
	 * All Servers will be shutdown but the Backgate Master Server will remain remotely accessible to allow reboot or
	 * restart of all servers further operated by the Backgate Master Server.
	 * 
	 * @throws Exception
	 */
	public void Shutdown() throws Exception 
	{
		// Shutdown, StopServers and StartServers pass 55000 and return nothing. Success shows only
		// as the call returning without an exception.
		iSrv.RPC(55000, "Shutdown");
	}
	
	/**
	 * Stop all BGMware servers
	 * 
	 * Stop all servers but leaves the Backgate Master Server running and remotely accessible for restarting the servers.
	 * 
	 * @throws Exception
	 */
	public void StopServers() throws Exception 
	{
		iSrv.RPC(55000, "StopServers");
	}
	
	/**
	 * Start all BGMware servers
	 * 
	 * Start all servers that have been configured with --autorun.
	 * 
	 * @throws Exception
	 */
	public void StartServers() throws Exception 
	{
		iSrv.RPC(55000, "StartServers");
	}
	
	/**
	 * Get all installed servers
	 * 
	 * @return list of server names as configured in "bg_dbmaster.spv"
	 * 
	 * @throws Exception
	 */
	public BG_TList Servers() throws Exception 
	{
		return (BG_TList)iSrv.RPC("Servers");
	}

	/**
	 * Check if a server is running
	 * 
	 * @param aServerName	the name of the server as configured in "bg_dbmaster.spv"
	 * 
	 * @return <b>true</b> if the server is running else <b>false</b>
	 */
	public boolean IsRunning(String aServerName)
	{
		// Host 0 is passed when no host is given.
		return IsRunning(aServerName, 0);
	}
	
	/**
	 * Check if a server is running
	 * Locates the server with aIfNotPresent set to 2; any failure counts as not running.
	 * 
	 * @param aServerName	the name of the server as configured in "bg_dbmaster.spv"
	 * @param aHostName		the name of the required host
	 * 
	 * @return <b>true</b> if the server is running else <b>false</b>
	 */
	public boolean IsRunning(String aServerName, int aHostName)
	{
		// This stays false unless Locate returns without throwing.
		boolean result = false;
		try
		{
			// With 2, a server that is not found is reported by an exception, so reaching the next
			// line means Locate returned normally. The returned port is not examined. Because
			// Throwable is caught, every failure counts as not running, connection errors
			// included.
			Locate(aServerName, aHostName, 2);
			result = true;
		}
		catch (Throwable t)
		{
		}
		return result;
	}
	
	/**
	 * Find the TCP/IP port of a running server
	 * 
	 * @param aServerName	the name of the server as configured in "bg_dbmaster.spv"
	 * @param aHostName		the required host you want to run the server on
	 * @param aIfNotPresent	specify the behavior if the server is not found and no host specified
	 * we found the server started on another host\n
	 * 		0 -> return not found\n
	 * 		1 -> then install a new copy\n
	 * 	  	2 -> and throw an exception\n
	 * 
	 * @return the TCP/IP port or 0 if the server is not running
	 * 
	 * @throws Exception
	 */
	public BG_TUInt16 Locate(String aServerName, int aHostName, int aIfNotPresent) throws Exception 
	{
		// aHostName goes out wrapped as BG_TUInt16 and aIfNotPresent as BG_TUInt8, not as plain
		// ints. The server reads the arguments by position, so their order must stay name, host,
		// mode.
		return (BG_TUInt16)iSrv.RPC("Locate", new Object[] 
			{ aServerName, new BG_TUInt16(aHostName), new BG_TUInt8(aIfNotPresent) }
		);
	}
	
	/**
	 * Set the debug level of the master server
	 * 
	 * @param aLevel	the new debug level
	 * 
	 * @throws Exception
	 */
	public void SetSrvDebugLevel(final Integer aLevel) throws Exception
	{
		iSrv.SetSrvDebugLevel(aLevel);
	}
	
	/**
	 * Set the debug level of a running server
	 * 
	 * @param aServerName	the name of the server as configured in "bg_dbmaster.spv"
	 * @param aPort		the TCP/IP port of the server
	 * @param aLevel	the new debug level
	 * 
	 * @return <b>true</b> always
	 * 
	 * @throws Exception
	 */
	public boolean PutDebugLevel(String aServerName, BG_TUInt16 aPort, Integer aLevel) throws Exception 
	{
		// The reply is returned as the server sends it. A false reply comes back as false,
		// whatever the description above says.
		return ((Boolean)iSrv.RPC(4000, "PutDebugLevel", new Object[] { aServerName, aPort, aLevel })).booleanValue();
	}

	/**
	 * Dump the threads of a running server
	 * 
	 * @param aServerName	the name of the server as configured in "bg_dbmaster.spv"
	 * @param aPort		the TCP/IP port of the server
	 * 
	 * @return <b>true</b> always
	 * 
	 * @throws Exception
	 */
	public boolean PutDumpThreads(String aServerName, BG_TUInt16 aPort) throws Exception 
	{
		return ((Boolean)iSrv.RPC(4000, "PutDumpThreads", new Object[] { aServerName, aPort })).booleanValue();
	}
	
	/**
	 * Send a user defined command to a running server
	 * 
	 * See the comments of "bg_dbmaster.spv" for the users commands
	 * 
	 * @param aServerName	the name of the server as configured in "bg_dbmaster.spv"
	 * @param aPort		the TCP/IP port of the server
	 * @param aCommand	name of the command to send
	 * 
	 * @return <b>true</b> always
	 * 
	 * @throws Exception
	 */
	public boolean PutCommand(String aServerName, BG_TUInt16 aPort, String aCommand) throws Exception 
	{
		return ((Boolean)iSrv.RPC(4000, "PutCommand", new Object[] { aServerName, aPort, aCommand })).booleanValue();
	}
	
	/**
	 * Get the build number of the BGMware
	 * 
	 * @return string with the build number of the BGMware
	 * 
	 * @throws Exception
	 */
	public String GetBuildNumber() throws Exception 
	{
		// The String queries from here on only cast the reply. A null reply is returned as null
		// rather than throwing.
		return (String)iSrv.RPC(4000, "GetBuildNumber");
	}
	
	/**
	 * Get the Backgate master server version
	 * 
	 * Result of the GetHostInfo(4) function.
	 * 
	 * @return string with the Backgate Master Server Version
	 * 
	 * @throws Exception
	 */
	public String GetServerVersion() throws Exception 
	{
		return (String)iSrv.RPC(4000, "GetServerVersion");
	}
	
	/**
	 * Get the version label
	 * 
	 * @return version label
	 * 
	 * @throws Exception
	 */
	public String GetVersionLabel() throws Exception 
	{
		return (String)iSrv.RPC(4000, "GetVersionLabel");
	}
	
	/**
	 * Get the host name of the configuration manager
	 * 
	 * Result of the GetHostInfo(3) function.
	 * 
	 * @return string with the Configuration Manager
	 * 
	 * @throws Exception
	 */
	public String GetServerConfiguration() throws Exception 
	{
		return (String)iSrv.RPC(4000, "GetServerConfiguration");
	}
	
	/**
	 * Set the server to use as configuration manager
	 * 
	 * Set the name of the server to use as Configuration Manager for this Backgate Master Server.
	 * If the Backgate Master Server is a Slave Server, then this call is propagate to the Master Server.
	 * Slave Servers can have a NULL Configuration Manager to use the Configuration Manager of
	 * the Master Server as default.
	 * 
	 * If a Backgate Master Server is acting as Master for other host, ALL other hosts must have 
	 * the SAME Configuration Manager.
	 * 
	 * Setting the new configuration manager cause the shutdown of this BGMWARE installation.
	 * 
	 * @param aConfiguration	server name to use as Configuration Manager, empty string for local
	 * 
	 * @return <b>true</b> if the update was successful else <b>false</b>
	 * 
	 * @throws Exception
	 */
	public boolean SetServerConfiguration(String aConfiguration) throws Exception 
	{
		// 300000 is the largest value passed to RPC in this class. Per the description above, this
		// call shuts down the installation.
		return ((Boolean)iSrv.RPC(300000, "SetServerConfiguration", new Object[] { aConfiguration })).booleanValue();
	}
	
	/**
	 * Set the name of the server to use as Configuration Manager for other servers
	 * 
	 * @param aConfiguration	server name to use as Configuration Manager for other servers, empty string for local
	 * @param aDummy			must be empty string
	 * 
	 * @return <b>true</b> if the update was successful else <b>false</b>
	 * 
	 * @see SetServerConfiguration(String) 
	 * 
	 * @throws Exception
	 */
	@Deprecated
	public boolean SetServerConfiguration(String aConfiguration, String aDummy) throws Exception 
	{
		// This sends aDummy as a second argument, while the one-argument form sends only the
		// configuration name.
		return ((Boolean)iSrv.RPC(300000, "SetServerConfiguration", new Object[] { aConfiguration, aDummy })).booleanValue();
	}
	
	public String GetReleaseStage() throws Exception 
	{
		return (String)iSrv.RPC(4000, "GetReleaseStage");
	}

	public String GetBuildDate() throws Exception 
	{
		return (String)iSrv.RPC(4000, "GetBuildDate");
	}

	public String GetBuildTime() throws Exception 
	{
		return (String)iSrv.RPC(4000, "GetBuildTime");
	}

	/**
	 * @return the master server name
	 * 
	 * @throws Exception
	 */
	public String MasterServerName() throws Exception 
	{
		// MasterServerName and ServerName pass 15000, while the other single-value queries pass
		// 4000.
		return (String)iSrv.RPC(15000, "MasterServerName");
	}
	
	/**
	 * Get the current server name
	 * @return The name of the current logged on server
	 * 
	 * @throws Exception
	 */
	public String ServerName() throws Exception 
	{
		return (String)iSrv.RPC(15000, "ServerName");
	}

	/**
	 * Gets the currently known hosts.
	 * 
	 * if the aHostName is not a Master Server for one or more hosts, then the list contain only the local host.
	 * if the aHostName is a Master Server then the list contain all slave hosts that are in use.
	 * 
	 * @param aHostName		the host name to check
	 * 
	 * @return the list of host name
	 * 
	 * @throws Exception
	 */
	public BG_TList GetHosts(String aHostName) throws Exception 
	{
		return (BG_TList)iSrv.RPC("GetHosts", new Object[] { aHostName });
	}

	/**
	 * Remove a host.
	 * 
	 * If the Backgate Master Server is a Master Server and the specified host name match a slave host 
	 * then it cause the call function on that slave to remove the host himself. 
	 * If removing the slave failed, then the host is not removed from the master configuration.
	 * 
	 * if the specified host name match the current slave name, then this host is removed.
	 * 
	 * if the specified host name doesn't match the returned name from GetHostInfo(4), but match the 
	 * Master Server name and there is a Slave use by the Backgate Master Server called that hosts, 
	 * then the call is forwarded trough the Backgate Slave Server using the AutoForward facility.
	 * 
	 * @param aHostName		the host name to remove
	 * 
	 * @return whether the specified host was removed from the list
	 * 
	 * @throws Exception
	 */
	public boolean RemoveHost(String aHostName) throws Exception 
	{
		return ((Boolean)iSrv.RPC(4000, "RemoveHost", new Object[] { aHostName })).booleanValue();
	}

	/**
	 * Add a host.
	 * 
	 * @param aHostName				the host name to add
	 * @param aConfigurationManager	the server to use as Configuration Manager for this Backgate Slave Server only
	 * @param aForce				if true, ignore the Configuration Manager difference
	 * 
	 * @return whether the specified host was added to the list
	 * 
	 * @throws Exception
	 */
	public boolean AddHost(String aHostName, String aConfigurationManager, Boolean aForce) throws Exception 
	{
		// aForce is passed as the Boolean object itself; no default replaces a null.
		return ((Boolean)iSrv.RPC(4000, "AddHost", new Object[] { aHostName, aConfigurationManager, aForce })).booleanValue();
	}
	
	/**
	 * Gets the server used as Clients Manager.
	 * 
	 * Here we ask to the Master Server for the Clients Manager server name.
	 * 
	 * Since a Slave Server can act as a Master Server to other Slave Servers,
	 * the Clients Manager Server must be the same on all Servers.
	 * 
	 * Therefore, on a Slave Server the name of the Clients Manager is propagate
	 * to the current Server Master Server.
	 * 
	 * if this Server is a Master Server then the name of the Clients Manager is 
	 * returned but if it's empty then it is set to the name of the current Server.
	 * 
	 * @return The name of the Server that act as Clients Manager
	 * 
	 * @deprecated
	 * @throws Exception
	 */
	@Deprecated
	public String GetServerForClients() throws Exception 
	{
		return (String)iSrv.RPC(4000, "GetServerForClients");
	}
	
	/**
	 * Sets the server to use as Clients Manager.
	 * 
	 * Set the name of the server to use as Clients Manager for this Backgate Master Server. 
	 * If the Backgate Master Server is a Slave Server, then this call is propagate to the Master Server. 
	 * Slave Servers can have a NULL Clients Manager to use the Clients Manager of the Master Server as default.
	 * 
	 * If a Backgate Master Server is acting as Master for other host, ALL other hosts must have the SAME 
	 * Clients Manager. 
	 * 
	 * @param aClientsServer	server name to use as Clients Manager
	 * 
	 * @return true if succeed else false
	 * 
	 * @deprecated
	 * @throws Exception
	 */
	@Deprecated
	public boolean SetServerForClients(String aClientsServer) throws Exception 
	{
		return ((Boolean)iSrv.RPC(4000, "SetServerForClients", new Object[] { aClientsServer })).booleanValue();
	}

	/**
	 * Checks if the server has Clients Manager.
	 * 
	 * Check if the clients Manager is already defined on the server. 
	 * If the server is a Slave Server, then this call is propagate to the Master Server. 
	 * Slave Servers can have a NULL Clients Manager to use the Clients Manager of the Master Server as default.
	 * 
	 * @param aClientsServer	server name that was set to use as Clients Manager
	 * 
	 * @return true if specified server has clients manager else false
	 * 
	 * @deprecated
	 * @throws Exception
	 */
	@Deprecated
	public boolean HasServerForClients(String aClientsServer) throws Exception 
	{
		return ((Boolean)iSrv.RPC(4000, "HasServerForClients", new Object[] { aClientsServer })).booleanValue();
	}

	/**
	 * Gets the BGMware main service startup-account
	 * 
	 * @return BG_TUserInfo with the account information
	 * 
	 * @throws BGM_ECannotQueryService
	 * @throws Exception
	 */
	public BG_TUserInfo GetServiceAccount() throws BGM_ECannotQueryService, Exception 
	{
		return (BG_TUserInfo)iSrv.RPC("GetServiceAccount");
	}
	
    /**
     * Sets the BGMware main service startup-account. 
     * This function set both the account and the password. old password is the same as the new password
     * 
     * @param aNewServiceAccount	new startup-account
     * @param aNewServicePassword	new user password
     * 
     * @throws BGM_ECannotChangePassword
     * @throws BGM_ECannotChangeService
     * @throws Exception
     */
    public void SetServiceAccount(BG_TUserInfo aNewServiceAccount, String aNewServicePassword) throws BGM_ECannotChangePassword, BGM_ECannotChangeService, Exception
    {
    	// The same password is passed as both new and current. A null therefore takes the
    	// account-only branch of the three-argument form, and any other value takes the branch
    	// that sends the account and both passwords. The middle branch is never reached from here.
    	SetServiceAccount(aNewServiceAccount, aNewServicePassword, aNewServicePassword);
    }
	
	/**
	 * Sets the BGMware main service startup-account. 
	 * 
	 * If both passwords are null, only the account is sent. 
	 * If only aCurrentServicePassword is null, the account is sent with aNewServicePassword as both new and
	 * current password. 
	 * Otherwise the account and both passwords are sent. 
	 * 
	 * @param aNewServiceAccount	new startup-account
	 * @param aNewServicePassword	new user password
	 * @param aCurrentServicePassword	old user password
	 * 
	 * @throws BGM_ECannotChangePassword
	 * @throws BGM_ECannotChangeService
	 * @throws Exception
	 */
	public void SetServiceAccount(BG_TUserInfo aNewServiceAccount, String aNewServicePassword, String aCurrentServicePassword) throws BGM_ECannotChangePassword, BGM_ECannotChangeService, Exception 
	{
		// This test comes first so that the next one, which checks aCurrentServicePassword alone,
		// only ever sees a non-null aNewServicePassword.
		if (aNewServicePassword == null && aCurrentServicePassword == null)
		{
			iSrv.RPC("SetServiceAccount", aNewServiceAccount);
		}
		else if (aCurrentServicePassword == null)
		{
			// The new password fills both password slots.
			iSrv.RPC("SetServiceAccount", aNewServiceAccount, aNewServicePassword, aNewServicePassword);
		}
		else
		{
			// The arguments go out in the order account, new password, current password.
			iSrv.RPC("SetServiceAccount", aNewServiceAccount, aNewServicePassword, aCurrentServicePassword);
		}
	}
	
	/**
	 * Adopt a service.
	 * 
	 * This method cause the BGMS to query the Service Manager for the specified Service, and 
	 * if query succeed then the BGMS use it's own user information to configure the Service Manager.
	 * 
	 * @param aServiceName	name of the service
	 * 
	 * @throws BGM_ECannotQueryService
	 * @throws BGM_ECannotChangeService
	 * @throws BGM_EServiceDoesNotExist
	 * @throws Exception
	 */
	public void AdoptService(String aServiceName) throws BGM_ECannotQueryService, BGM_ECannotChangeService, BGM_EServiceDoesNotExist, Exception 
	{
		iSrv.RPC("AdoptService", new Object[] {aServiceName});
	}

	/**
	 * Adopt a service.
	 * 
	 * This method cause the BGMS to query the Service Manager for the specified Service, and
	 * if query succeed then the BGMS use the specified account to configure the Service Manager.
	 * 
	 * @param aAccount		the account name
	 * @param aServiceName	name of the service
	 * 
	 * @throws BGM_ECannotQueryService
	 * @throws BGM_ECannotChangeService
	 * @throws BGM_EServiceDoesNotExist
	 * @throws Exception
	 */
	public void AdoptService(String aServiceName, String aAccount) throws BGM_ECannotQueryService, BGM_ECannotChangeService, BGM_EServiceDoesNotExist, Exception 
	{
		// The account goes first and the service name second, the reverse of this method's
		// parameter order. The one-argument form sends the service name alone.
		iSrv.RPC("AdoptService", new Object[] {aAccount, aServiceName});
	}

	/**
	 * @return true if the BGM is Ready
	 * 
	 * @throws Exception
	 */
	public boolean IsBGMDReady() throws Exception 
	{
		return ((Boolean)iSrv.RPC(4000, "IsBGMDReady")).booleanValue();
	}

	/**
	 * Queries the server's "GetServiceLevel" for "mp"
	 * 
	 * @return the "mp" service level
	 * 
	 * @throws Exception
	 */
	public int GetMPLevel() throws Exception
	{
		// The three level queries differ only in the first argument, "mp", "sp" or "ep". A reply
		// that is not an Integer throws ClassCastException.
		return ((Integer)iSrv.RPC(4000, "GetServiceLevel", new Object[] {"mp"})).intValue();
	}
	
	/**
	 * Queries the server's "GetServiceLevel" for "sp"
	 * 
	 * @return the "sp" service level
	 * 
	 * @throws Exception
	 */
	public int GetSPLevel() throws Exception
	{
		return ((Integer)iSrv.RPC(4000, "GetServiceLevel", new Object[] {"sp"})).intValue();
	}
	
	/**
	 * Queries the server's "GetServiceLevel" for "ep"
	 * 
	 * @return the "ep" service level
	 * 
	 * @throws Exception
	 */
	public int GetEPLevel() throws Exception
	{
		return ((Integer)iSrv.RPC(4000, "GetServiceLevel", new Object[] {"ep"})).intValue();
	}
	
	/**
	 * Queries the server's "GetServiceLevelApp" for "mp" of an application
	 * 
	 * @param aApplication	the name of the application
	 * @param aVersion	the version of the application
	 * 
	 * @return the "mp" service level of the application
	 * 
	 * @throws Exception
	 */
	public int GetApplicationMPLevel(String aApplication, String aVersion) throws Exception
	{
		// The level key goes before the application and version; GetServiceLevelApp reads its
		// arguments by position.
		return ((Integer)iSrv.RPC(4000, "GetServiceLevelApp", new Object[] {"mp", aApplication, aVersion})).intValue();
	}

	/**
	 * Queries the server's "GetServiceLevelApp" for "sp" of an application
	 * 
	 * @param aApplication	the name of the application
	 * @param aVersion	the version of the application
	 * 
	 * @return the "sp" service level of the application
	 * 
	 * @throws Exception
	 */
	public int GetApplicationSPLevel(String aApplication, String aVersion) throws Exception
	{
		return ((Integer)iSrv.RPC(4000, "GetServiceLevelApp", new Object[] {"sp", aApplication, aVersion})).intValue();
	}

	/**
	 * Queries the server's "GetServiceLevelApp" for "ep" of an application
	 * 
	 * @param aApplication	the name of the application
	 * @param aVersion	the version of the application
	 * 
	 * @return the "ep" service level of the application
	 * 
	 * @throws Exception
	 */
	public int GetApplicationEPLevel(String aApplication, String aVersion) throws Exception
	{
		return ((Integer)iSrv.RPC(4000, "GetServiceLevelApp", new Object[] {"ep", aApplication, aVersion})).intValue();
	}
	
	/**
	 * Query the file name the master log to
	 * 
	 * @return file name of the master server log
	 * 
	 * @throws Exception
	 */
	public BG_TURL GetLogFile() throws Exception
	{
		return (BG_TURL)iSrv.RPC(4000, "GetLogFile");
	}
	
	/**
	 * Query the time the master server was started
	 * 
	 * @return time of server startup
	 * 
	 * @throws Exception
	 */
	public Date GetStartTime() throws Exception
	{
		// The reply must already be a java.util.Date. No conversion is done here.
		return (Date)iSrv.RPC(4000, "GetStartTime");
	}

	/**
	 * GetProductTreeName - Retrieve the product tree name this master server is connected to
	 *  
	 * @return productree name
	 * 
	 * @throws Exception
	 */
	public String GetProductTreeName() throws Exception
	{
		return (String)iSrv.RPC(4000, "GetProductTreeName");
	}
}
