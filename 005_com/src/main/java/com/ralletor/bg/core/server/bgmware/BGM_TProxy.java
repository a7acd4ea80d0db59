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

/**
 * Proxy for the services of a BGM_TClient.
 */
public class BGM_TProxy {
	//@group Public inner classes
	public static class BGM_EException extends BG_EException {
		/**
		 * The header, the superclass fields and the trailer are written in this order; BG_UnPack
		 * must read them back in exactly the same order.
		 */
		public void BG_Pack(BG_IOutputStream s) throws IOException {
			s.InsertClassHeader(BG_EException.class.getSimpleName());
			super.BG_Pack(s);
			s.InsertClassTrailer(BG_EException.class.getSimpleName());
		}
	
		/**
		 * Mirrors BG_Pack step for step; changing one side without the other breaks reading the
		 * stream.
		 */
		public void BG_UnPack(BG_IInputStream s) throws IOException {
			s.ExtractClassHeader(BG_EException.class.getSimpleName());
			super.BG_UnPack(s);
			s.ExtractClassTrailer(BG_EException.class.getSimpleName());
		}
	};
	/**
	 * Every subclass below frames its data under the BGM_EException name around the superclass
	 * data, and its BG_UnPack mirrors that order.
	 */
	public static class BGM_ECannotChangeService extends BGM_EException {
		public void BG_Pack(BG_IOutputStream s) throws IOException {
			s.InsertClassHeader(BGM_EException.class.getSimpleName());
			super.BG_Pack(s);
			s.InsertClassTrailer(BGM_EException.class.getSimpleName());
		}
	
		public void BG_UnPack(BG_IInputStream s) throws IOException {
			s.ExtractClassHeader(BGM_EException.class.getSimpleName());
			super.BG_UnPack(s);
			s.ExtractClassTrailer(BGM_EException.class.getSimpleName());
		}
	};
	public static class BGM_EServiceDoesNotExist extends BGM_EException {
		public void BG_Pack(BG_IOutputStream s) throws IOException {
			s.InsertClassHeader(BGM_EException.class.getSimpleName());
			super.BG_Pack(s);
			s.InsertClassTrailer(BGM_EException.class.getSimpleName());
		}
	
		public void BG_UnPack(BG_IInputStream s) throws IOException {
			s.ExtractClassHeader(BGM_EException.class.getSimpleName());
			super.BG_UnPack(s);
			s.ExtractClassTrailer(BGM_EException.class.getSimpleName());
		}
	};
	public static class BGM_ECannotChangePassword extends BGM_EException {
		public void BG_Pack(BG_IOutputStream s) throws IOException {
			s.InsertClassHeader(BGM_EException.class.getSimpleName());
			super.BG_Pack(s);
			s.InsertClassTrailer(BGM_EException.class.getSimpleName());
		}
	
		public void BG_UnPack(BG_IInputStream s) throws IOException {
			s.ExtractClassHeader(BGM_EException.class.getSimpleName());
			super.BG_UnPack(s);
			s.ExtractClassTrailer(BGM_EException.class.getSimpleName());
		}
	};
	public static class BGM_ECannotQueryService extends BGM_EException {
		public void BG_Pack(BG_IOutputStream s) throws IOException {
			s.InsertClassHeader(BGM_EException.class.getSimpleName());
			super.BG_Pack(s);
			s.InsertClassTrailer(BGM_EException.class.getSimpleName());
		}
	
		public void BG_UnPack(BG_IInputStream s) throws IOException {
			s.ExtractClassHeader(BGM_EException.class.getSimpleName());
			super.BG_UnPack(s);
			s.ExtractClassTrailer(BGM_EException.class.getSimpleName());
		}
	};
	public static class BGM_EServerNotFound extends BGM_EException {
		public void BG_Pack(BG_IOutputStream s) throws IOException {
			s.InsertClassHeader(BGM_EException.class.getSimpleName());
			super.BG_Pack(s);
			s.InsertClassTrailer(BGM_EException.class.getSimpleName());
		}
	
		public void BG_UnPack(BG_IInputStream s) throws IOException {
			s.ExtractClassHeader(BGM_EException.class.getSimpleName());
			super.BG_UnPack(s);
			s.ExtractClassTrailer(BGM_EException.class.getSimpleName());
		}
	};
	public static class BGM_EServerCouldNotStart extends BGM_EException {
		public void BG_Pack(BG_IOutputStream s) throws IOException {
			s.InsertClassHeader(BGM_EException.class.getSimpleName());
			super.BG_Pack(s);
			s.InsertClassTrailer(BGM_EException.class.getSimpleName());
		}
	
		public void BG_UnPack(BG_IInputStream s) throws IOException {
			s.ExtractClassHeader(BGM_EException.class.getSimpleName());
			super.BG_UnPack(s);
			s.ExtractClassTrailer(BGM_EException.class.getSimpleName());
		}
	};
	public static class BGM_EShutdownInProgress extends BGM_EException {
		public void BG_Pack(BG_IOutputStream s) throws IOException {
			s.InsertClassHeader(BGM_EException.class.getSimpleName());
			super.BG_Pack(s);
			s.InsertClassTrailer(BGM_EException.class.getSimpleName());
		}
	
		public void BG_UnPack(BG_IInputStream s) throws IOException {
			s.ExtractClassHeader(BGM_EException.class.getSimpleName());
			super.BG_UnPack(s);
			s.ExtractClassTrailer(BGM_EException.class.getSimpleName());
		}
	};
	//@endgroup

	/**
	 *Construct service proxy
	 *@param host Hostname of service
	 */
	public BGM_TProxy(String host) throws Exception {
		// Connects to the daemon's fixed port, not to a server port handed out by the daemon.
		this.iSrv = new BGM_TClient(host,BGM_TSupport.DAEMON_PORT);
	}

	/**
	 * Shares an existing client, so CancelConnection here also affects other users of that client.
	 */
	public BGM_TProxy(BGM_TClient client) {this.iSrv = client;}

	private BGM_TClient iSrv;

	/**Cancel a currently running service call
	 */
	public void CancelConnection() {
		iSrv.CancelConnection();
	}

	/**Query Daemon for a list of available servers
	 */
	public BG_TList Servers() throws Exception {
		// The reply is cast, so a reply of another type fails with ClassCastException.
		return (BG_TList) iSrv.RPC("Servers");
	}

	/**Check if Server is running
	 *@param name Service name
	 *@return <code>true</code> if Server is running
	 */
	public boolean IsRunning(String name) {
		// Port 0 makes Locate address the daemon itself.
		return IsRunning(name, 0);
	}

	/**Locate remote Server by name
	 *@param name Service name
	 *@param port Port number assigned by Daemon: 0 = locate the Daemon
	 *@return <code>true</code> if name found
	 */
	public boolean IsRunning(String name, int port) {
		// Any failure, whether the name is not found, the host cannot be reached or the reply is
		// malformed, is reported as false rather than thrown.
		boolean result = false;
		try {
			Locate(name, port, 2);
			result=true;
		} catch (Throwable e) {}
		return result;
	}

	/**Locate remote Server by name
	 *@param name Service name
	 *@param port Port number assigned by Daemon: 0 = locate the Daemon
	 *@param doWhat What to do if found
	 *@return Remote server port number(0 if Daemon)
	 *@exception BGM_EServerNotFound Name not found on port
	 *@exception BGM_EServerCouldNotStart Name not found and could not start
	 */
	public BG_TUInt16 Locate(String name, int port, int doWhat) throws Exception {
		// Both numbers are wrapped in fixed-width wire types, so port must fit in 16 bits and
		// doWhat in 8 bits on the remote side.
		return (BG_TUInt16) iSrv.RPC("Locate", new Object[]{name,new BG_TUInt16(port),new BG_TUInt8(doWhat)});
	}

	/**Sets debug level in Server
	 *@param level Level of debug, see <code>BG_TLog</code>
	 */
	public void SetSrvDebugLevel(Integer level) throws Exception {
		// Handled by the client object itself rather than sent as a named remote call like
		// PutDebugLevel.
		iSrv.SetSrvDebugLevel(level);
	}

	/**Change debug level of remote Server
	 *@param name Name of the Server, e.g. bgide
	 *@param port Port number assigned by Daemon
	 *@param level Numeric level or log mask to assign to Server(0=NOP)
	 *@return <code>true</code> if success
	 */
	public boolean PutDebugLevel(String name, BG_TUInt16 port, Integer level) throws Exception {
		// The reply is unboxed into a primitive, so a null reply throws NullPointerException here.
		return (Boolean) iSrv.RPC(4000,"PutDebugLevel", new Object[]{name, port, level});
	}

	/**Ask remote Server to dump its threads
	 *@param name Name of the Server, e.g. bgide
	 *@param port Port number assigned by Daemon
	 *@return <code>true</code> if success
	 */
	public boolean PutDumpThreads(String name, BG_TUInt16 port) throws Exception {
		return (Boolean) iSrv.RPC(4000,"PutDumpThreads", new Object[]{name, port});
	}

	/**Send Command to Server
	 *@param name Name of the Server, e.g. bgide
	 *@param port Port number assigned by Daemon
	 *@param command Command to send to Server, e.g. " State"(don't forget leading space)
	 *@return <code>true</code> if success
	 */
	public boolean PutCommand(String name, BG_TUInt16 port, String command) throws Exception {
		return (Boolean) iSrv.RPC(4000,"PutCommand", new Object[]{name, port, command});
	}

	/**Get Build Number where Server was compiled
	 */
	public String GetBuildNumber() throws Exception {
		return (String) iSrv.RPC(4000,"GetBuildNumber");
	}

	/**Get Version of Server
	 */
	public String GetServerVersion() throws Exception {
		return (String) iSrv.RPC(4000,"GetServerVersion");
	}

	/**Get Version Label of Server
	 */
	public String GetVersionLabel() throws Exception {
		return (String) iSrv.RPC(4000,"GetVersionLabel");
	}

	/**Get Server Configuration File contents
	 * @return Server Configuration File
	 */
	public String GetServerConfiguration() throws Exception {
		return (String) iSrv.RPC(4000,"GetServerConfiguration");
	}
	/**Set Server Configuration File
	 * @param server Server Configuration File
	 * @return True upon success
	 */
	public boolean SetServerConfiguration(String server) throws Exception {
		// Passes 300000 as the first argument, far above the 4000 used by the simple queries.
		return (Boolean) iSrv.RPC(300000,"SetServerConfiguration", new Object[]{server});
	}
	/**Set a property in the Server Configuration File
	 * @param name name of property
	 * @param value value of property (if boolean or number then send as string)
	 * @return True upon success
	 * @deprecated
	 */
	@Deprecated
	public boolean SetServerConfiguration(String name,String value) throws Exception {
		// Uses the same remote name as the one-argument form; only the argument count tells them
		// apart.
		return (Boolean) iSrv.RPC(300000,"SetServerConfiguration", new Object[]{name,value});
	}

	/**Get Release Stage where Server was compiled
	 */
	public String GetReleaseStage() throws Exception {
		return (String) iSrv.RPC(4000,"GetReleaseStage");
	}

	/**Get Build Date where Server was compiled
	 */
	public String GetBuildDate() throws Exception {
		return (String) iSrv.RPC(4000,"GetBuildDate");
	}

	/**Get Build Time where Server was compiled
	 */
	public String GetBuildTime() throws Exception {
		return (String) iSrv.RPC(4000,"GetBuildTime");
	}

	/**Get Name for the Master Server
	 */
	public String MasterServerName() throws Exception {
		return (String) iSrv.RPC(15000,"MasterServerName");
	}

	/**Get Name for the Server being connected to
	 */
	public String ServerName() throws Exception {
		return (String) iSrv.RPC(15000,"ServerName");
	}

	/**Get List of all hosts mapped to a group name
	 *@param group The group name(may contain '*')
	 *@return List with host entries that match the group name
	 */
	public BG_TList GetHosts(String group) throws Exception {
		return (BG_TList) iSrv.RPC("GetHosts", new Object[]{group});
	}

	/**Remove a host from all mappings
	 *@param host The host name(may contain '*')
	 *@return <code>true</code> if host removed
	 */
	public boolean RemoveHost(String host) throws Exception {
		return (Boolean) iSrv.RPC(4000,"RemoveHost", new Object[]{host});
	}

	/**Add a host to mappings
	 *@param group Group mapping(may contain '*')
	 *@param host The host name(may contain '*')
	 *@param recurse Recurse into sub-mappings
	 *@return <code>true</code> if host added
	 */
	public boolean AddHost(String group, String host, Boolean recurse) throws Exception {
		return (Boolean) iSrv.RPC(4000,"AddHost", new Object[]{group, host, recurse});
	}

	/**Get Appliction Listener IP
	 * @return Listener IP
	 */
	@Deprecated
	public String GetServerForClients() throws Exception {
		return (String) iSrv.RPC(4000,"GetServerForClients");
	}

	/**Dynamically change listener IP
	 * @param server IP of channel
	 * @return True if success
	 */
	@Deprecated
	public boolean SetServerForClients(String server) throws Exception {
		return (Boolean) iSrv.RPC(4000,"SetServerForClients", new Object[]{server});
	}

	/**Does IP exist
	 * @param server Search for IP
	 * @return True if found
	 */
	@Deprecated
	public boolean HasServerForClients(String server) throws Exception {
		return (Boolean) iSrv.RPC(4000,"HasServerForClients", new Object[]{server});
	}

	/**Get the Server's service account
	 * @return Account information
	 */
	public BG_TUserInfo GetServiceAccount() throws BGM_ECannotQueryService, Exception {
		return (BG_TUserInfo) iSrv.RPC("GetServiceAccount");
	}

	/**Change Server service account information
	 * @param account Account information
	 * @param password Password in plain text, used as both current and new password
	 */
	public void SetServiceAccount(BG_TUserInfo account, String password) throws BGM_ECannotChangePassword, BGM_ECannotChangeService, Exception {
		SetServiceAccount(account, password, password);
	}

	/**Change Server service account information
	 * @param account Account information
	 * @param currentPassword Current password in plain text
	 * @param newPassword New password in plain text
	 */
	public void SetServiceAccount(BG_TUserInfo account, String currentPassword, String newPassword) throws BGM_ECannotChangePassword, BGM_ECannotChangeService, Exception {
		// When both passwords are null, only the account is sent and no password change is
		// requested.
		if (currentPassword == null && newPassword==null)
			iSrv.RPC("SetServiceAccount", account);
		else
			if (newPassword == null)
				iSrv.RPC("SetServiceAccount", account, currentPassword, currentPassword);
			else
				iSrv.RPC("SetServiceAccount", account, currentPassword, newPassword);
	}

	/**Adopt a service account
	 * @param fromName Name of account to copy from
	 */
	public void AdoptService(String fromName) throws BGM_ECannotQueryService, BGM_ECannotChangeService, BGM_EServiceDoesNotExist, Exception {
		iSrv.RPC("AdoptService", new Object[]{fromName});
	}

	/**Copy a service account from one to another
	 * @param fromName Name of account to copy from
	 * @param toName Name of account to copy to
	 */
	public void AdoptService(String fromName, String toName) throws BGM_ECannotQueryService, BGM_ECannotChangeService, BGM_EServiceDoesNotExist, Exception {
		// the server expects the second argument first
		iSrv.RPC("AdoptService", new Object[]{toName, fromName});
	}

	/**
	 * Is BGMD ready to be used
	 * @return <code>true</code> if BGMD is ready to be used
	 */
	public boolean IsBGMDReady() throws Exception {
		// A null reply throws NullPointerException on unboxing instead of returning false.
		return (Boolean) iSrv.RPC(4000, "IsBGMDReady");
	}
	/**
	 * Determine the "mp" service level of the Server.
	 * @return Level of service privilege
	 */
	public int GetMPLevel() throws Exception {
		// The three level getters call one remote method and differ only in the selector string.
		return (Integer) iSrv.RPC(4000, "GetServiceLevel", new Object[]{"mp"});
	}
	/**
	 * Determine the "sp" service level of the Server.
	 * @return Level of service privilege
	 */
	public int GetSPLevel() throws Exception {
		return (Integer) iSrv.RPC(4000, "GetServiceLevel", new Object[]{"sp"});
	}
	/**
	 * Determine the "ep" service level of the Server.
	 * @return Level of service privilege
	 */
	public int GetEPLevel() throws Exception {
		return (Integer) iSrv.RPC(4000, "GetServiceLevel", new Object[]{"ep"});
	}
	/**
	 * Determine the "mp" service level with respect to the given application
	 * @return Level of service privilege
	 */
	public int GetApplicationMPLevel(String sessionName,String applicationName) throws Exception {
		// Same selectors as GetMPLevel and friends, scoped by session and application names.
		return (Integer) iSrv.RPC(4000, "GetServiceLevelApp", new Object[]{"mp",sessionName,applicationName});
	}
	/**
	 * Determine the "sp" service level with respect to the given application
	 * @return Level of service privilege
	 */
	public int GetApplicationSPLevel(String sessionName,String applicationName) throws Exception {
		return (Integer) iSrv.RPC(4000, "GetServiceLevelApp", new Object[]{"sp",sessionName,applicationName});
	}
	/**
	 * Determine the "ep" service level with respect to the given application
	 * @return Level of service privilege
	 */
	public int GetApplicationEPLevel(String sessionName,String applicationName) throws Exception {
		return (Integer) iSrv.RPC(4000, "GetServiceLevelApp", new Object[]{"ep",sessionName,applicationName});
	}

	/**Retrieve location of Server log file
	 * @return Location of log file on filesystem
	 */
	public BG_TURL GetLogFile() throws Exception {
		return (BG_TURL) iSrv.RPC(4000, "GetLogFile");
	}
}
