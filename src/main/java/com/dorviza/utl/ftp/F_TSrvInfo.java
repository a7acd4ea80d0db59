package com.dorviza.utl.ftp;

import com.ralletor.bg.core.server.Localization.Loc;

import java.util.Hashtable;
import java.util.Map;

/**
 * Settings of an FTP session to a site, kept in a Hashtable under the keys the FTP session
 * dialogs and the Ftp task use: HOST, USERNAME, PASSWORD, TIMEOUT (Long, milliseconds), TYPE ("A"
 * ascii, "I" binary), MODE ("ACTIVE" or "PASSIVE"), SECURE (Boolean); CLIENTCONFIG holds extra
 * client options (key to value). The table travels as it is to the notification server
 * (NTF_TProxy.ConnectFtp), which reads it back with F_TSrvInfo(Hashtable).
 * <p>
 * The getters with a boolean argument answer "" instead of null when it is true (for text
 * fields).
 * </p>
 */
public class F_TSrvInfo
{
	static {
		Loc.addDatabase("ftp");
	}

	public static final String sKeyHost = "HOST";
	public static final String sKeyUser = "USERNAME";
	public static final String sKeyPassWord = "PASSWORD";
	public static final String sKeyTimeout = "TIMEOUT";
	public static final String sKeyType = "TYPE";
	public static final String sKeyMode = "MODE";
	public static final String sKeySecure = "SECURE";
	public static final String sKeyClientConfig = "CLIENTCONFIG";

	/** Default timeout of a session, as the FTP session dialog has it. */
	public static final long sDefaultTimeout = 30000L;

	/** File transfer modes (value of TYPE), parallel to sFileTrfModeLoc. */
	public static final String[] sFileTrfModeVal = {
		"A",	//ascii
		"I",	//binary
	};
	/** Captions of the file transfer modes, parallel to sFileTrfModeVal. */
	public static final String[] sFileTrfModeLoc = {
		Loc.translate("ftp.caption.ascii"),
		Loc.translate("ftp.caption.binary"),
	};

	protected Hashtable<String, Object> iFtpSession;

	public F_TSrvInfo()
	{
		this(null);
	}

	/**
	 * @param aFtpSession settings to start from (copied); null for none
	 */
	public F_TSrvInfo(Hashtable<String, Object> aFtpSession)
	{
		iFtpSession = new Hashtable<String, Object>();
		if (aFtpSession != null)
			iFtpSession.putAll(aFtpSession);
	}

	/**
	 * @return the index of aValue in aValues, -1 when it is not there
	 */
	public static int FindStr(String[] aValues, String aValue)
	{
		for (int i = 0; i < aValues.length; i++) {
			if (aValues[i].equals(aValue))
				return i;
		}
		return -1;
	}

	/**
	 * @return the settings table itself
	 */
	public Hashtable<String, Object> getAllData()
	{
		return iFtpSession;
	}

	public String getHost(boolean aNotNull)
	{
		return getStr(sKeyHost, aNotNull);
	}
	public void setHost(String aHost)
	{
		putStr(sKeyHost, aHost);
	}

	public String getUser(boolean aNotNull)
	{
		return getStr(sKeyUser, aNotNull);
	}
	public void setUser(String aUser)
	{
		putStr(sKeyUser, aUser);
	}

	public String getPassWord(boolean aNotNull)
	{
		return getStr(sKeyPassWord, aNotNull);
	}
	public void setPassWord(String aPassWord)
	{
		putStr(sKeyPassWord, aPassWord);
	}

	public long getTimeout()
	{
		Object timeout = iFtpSession.get(sKeyTimeout);
		return timeout instanceof Number ? ((Number) timeout).longValue() : sDefaultTimeout;
	}
	public void setTimeout(long aTimeout)
	{
		iFtpSession.put(sKeyTimeout, Long.valueOf(aTimeout));
	}

	/**
	 * @return the index in sFileTrfModeVal of the transfer mode; binary when none is set
	 */
	public int getFileTrfModeIndex()
	{
		int index = FindStr(sFileTrfModeVal, getStr(sKeyType, true));
		return index < 0 ? FindStr(sFileTrfModeVal, "I") : index;
	}
	public void setFileTrfMode(int aIndex)
	{
		iFtpSession.put(sKeyType, sFileTrfModeVal[aIndex]);
	}
	public boolean isAscii()
	{
		return "A".equals(iFtpSession.get(sKeyType));
	}

	public boolean isPassive()
	{
		return "PASSIVE".equals(iFtpSession.get(sKeyMode));
	}
	public void setPassive(boolean aPassive)
	{
		iFtpSession.put(sKeyMode, aPassive ? "PASSIVE" : "ACTIVE");
	}

	public boolean isSecure()
	{
		return Boolean.TRUE.equals(iFtpSession.get(sKeySecure));
	}
	public void setSecure(boolean aSecure)
	{
		iFtpSession.put(sKeySecure, Boolean.valueOf(aSecure));
	}

	/**
	 * @return the extra client options, null when there are none
	 */
	public Map getClientConfig()
	{
		return (Map) iFtpSession.get(sKeyClientConfig);
	}
	/**
	 * @param aConfig extra client options; null or empty removes them
	 */
	public void setClientConfig(Map aConfig)
	{
		if (aConfig == null || aConfig.isEmpty())
			iFtpSession.remove(sKeyClientConfig);
		else
			iFtpSession.put(sKeyClientConfig, new Hashtable(aConfig));
	}

	public String toString()
	{
		return getHost(true);
	}

	private String getStr(String aKey, boolean aNotNull)
	{
		Object value = iFtpSession.get(aKey);
		if (value == null)
			return aNotNull ? "" : null;
		return value.toString();
	}

	private void putStr(String aKey, String aValue)
	{
		if (aValue == null)
			iFtpSession.remove(aKey);
		else
			iFtpSession.put(aKey, aValue);
	}
}
