package com.dorviza.utl.ftp;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.log4j.Logger;

/**
 * A client session to one FTP site over commons-net's FTPClient (FTPSClient, explicit TLS, for a
 * secure site). The host may carry a port ("host:port"). Subclasses reach the commons-net client
 * through iApacheFTPClient for what is not wrapped here. As in the Ftp task, the server
 * certificate of a secure site is not checked when the property host.&lt;host&gt;.trust is 1.
 */
public class ApacheFtpClient
{
	public final FTPClient iApacheFTPClient;
	protected final Logger iLogger;

	private final String iHost;
	private final int iPort;
	private final String iUserName;
	private final String iPassword;
	private String iRootDir;

	/**
	 * @param aTimeout connection timeout in milliseconds; 0 or less for the default
	 */
	public ApacheFtpClient(boolean aSecure, String aHost, String aUserName, String aPassword, long aTimeout,
			Logger aLogger) throws Exception
	{
		if (aHost == null || aHost.isEmpty())
			throw new Exception("No FTP host");
		iLogger = aLogger != null ? aLogger : Logger.getLogger(ApacheFtpClient.class);
		int colon = aHost.lastIndexOf(':');
		if (colon < 0) {
			iHost = aHost;
			iPort = -1;
		}
		else {
			iHost = aHost.substring(0, colon);
			iPort = Integer.parseInt(aHost.substring(colon + 1));
		}
		iUserName = aUserName;
		iPassword = aPassword;
		if (aSecure) {
			FTPSClient client = new FTPSClient(false);
			if ("1".equals(System.getProperty("host." + iHost + ".trust", "0"))) {
				iLogger.info("Skipping server certificate validation for " + iHost);
				client.setTrustManager(new TrustAllManager());
			}
			iApacheFTPClient = client;
		}
		else {
			iApacheFTPClient = new FTPClient();
		}
		if (aTimeout > 0)
			iApacheFTPClient.setDefaultTimeout((int) Math.min(aTimeout, Integer.MAX_VALUE));
	}

	/**
	 * @return the host name (without port)
	 */
	public String GetHost()
	{
		return iHost;
	}

	/**
	 * @return the working directory right after log-in; null when it is not known
	 */
	public String GetRootDir()
	{
		return iRootDir;
	}

	/**
	 * @return "user@host", a name for this session (e.g. of a folder for files fetched from it)
	 */
	public String AsStrRef()
	{
		return (iUserName == null ? "" : iUserName) + "@" + iHost;
	}

	/**
	 * Connects and logs in; disconnects again when that fails.
	 * 
	 * @return true when logged in
	 */
	public boolean connectAndLogin() throws IOException
	{
		boolean loggedIn = false;
		if (iPort <= 0)
			iApacheFTPClient.connect(iHost);
		else
			iApacheFTPClient.connect(iHost, iPort);
		if (FTPReply.isPositiveCompletion(iApacheFTPClient.getReplyCode()))
			loggedIn = iApacheFTPClient.login(iUserName, iPassword);
		if (loggedIn) {
			if (iApacheFTPClient instanceof FTPSClient) {
				((FTPSClient) iApacheFTPClient).execPBSZ(0);
				((FTPSClient) iApacheFTPClient).execPROT("P");
			}
			iRootDir = iApacheFTPClient.printWorkingDirectory();
			iLogger.debug("FTP logged in on " + iHost + ", directory " + iRootDir);
		}
		else {
			iLogger.warn("FTP log-in on " + iHost + " failed: " + iApacheFTPClient.getReplyString());
			iApacheFTPClient.disconnect();
		}
		return loggedIn;
	}

	public void setPassiveMode(boolean aPassive)
	{
		if (aPassive)
			iApacheFTPClient.enterLocalPassiveMode();
		else
			iApacheFTPClient.enterLocalActiveMode();
	}

	public boolean ascii() throws IOException
	{
		return iApacheFTPClient.setFileType(FTP.ASCII_FILE_TYPE);
	}

	public boolean binary() throws IOException
	{
		return iApacheFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
	}

	/**
	 * @return true when the working directory is now aPath
	 */
	public boolean changeWD(String aPath) throws IOException
	{
		return iApacheFTPClient.changeWorkingDirectory(aPath);
	}

	/**
	 * Fetches the remote file aRemotePath into aTarget (its folder is made when missing). A
	 * partial file is removed when the transfer fails.
	 * 
	 * @return true when the whole file came
	 */
	public boolean downloadFile(String aRemotePath, File aTarget) throws IOException
	{
		File parent = aTarget.getParentFile();
		if (parent != null)
			parent.mkdirs();
		boolean done = false;
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(aTarget))) {
			done = iApacheFTPClient.retrieveFile(aRemotePath, out);
		}
		finally {
			if (!done) {
				iLogger.warn("FTP download of " + aRemotePath + " from " + iHost + " failed: "
						+ iApacheFTPClient.getReplyString());
				aTarget.delete();
			}
		}
		return done;
	}
}
