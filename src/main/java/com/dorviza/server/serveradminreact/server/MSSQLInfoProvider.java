/*
 * Discovers SQL Server instances over UDP. It sends one-byte SSRP requests to the browser port,
 * iMSSQLBrowserPort (1434 by default), and parses the text replies into MSSQLInfo records. Each
 * query method opens its own DatagramSocket, sends one request, waits up to iReadTimeout
 * milliseconds per receive, and closes the socket in a finally block. Every reply goes through
 * parseResponse, which checks the three-byte header and splits the body on semicolons. It then
 * calls handleProperty, which maps each key onto a setter of the current record. The port and
 * timeout are instance fields read on each call, so their setters affect only later queries.
 */
package com.dorviza.server.serveradminreact.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Class to detect MSSQL servicers with the SSRP UDP 1434 protocol.
 */
public class MSSQLInfoProvider
{

	private final static Logger sLogger = Logger.getLogger(MSSQLInfoProvider.class);
	/**
	 * Request opcodes are written as the first byte of each outgoing datagram: broadcast for all
	 * instances, unicast for all instances of one host, and unicast for one named instance.
	 */
	private static byte sCLNT_BCAST_EX = 0x02;
	private static byte sCLNT_UCAST_EX = 0x03;
	private static byte sCLNT_UCAST_INST = 0x04;

	/**
	 * Receive buffer sizes are the three-byte header plus the largest body: 0xffff = 65535 bytes
	 * for the listing replies and 0x400 = 1024 bytes for a single-instance reply.
	 */
	private static int sMaxResponseSize_EX = 0xffff + 3;
	private static int sMaxResponseSize_INST = 0x400 + 3;

	/**
	 * handleProperty matches these property keys case-insensitively; it logs and ignores any other
	 * key.
	 */
	private static String sServerName = "ServerName";
	private static String sInstanceName = "InstanceName";
	private static String sVersionString = "Version";
	private static String sIsClustered = "IsClustered";
	private static String sTCP = "tcp";
	private static String sNP = "np";
	private static String sYes = "Yes";
	private static String sDefaultInstanceName = "MSSQLSERVER";
	private int iMSSQLBrowserPort = 1434;
	private int iReadTimeout = 500;

	/**
	 * Holds one instance parsed from a reply. It does not override equals or hashCode, so result
	 * sets keep every record even when two replies describe the same instance.
	 */
	public static class MSSQLInfo
	{
		private String iServerName;
		private String iInstanceName;
		private boolean iIsClustered = false;
		private String iVersionString;
		private String iNamedPipeName;
		/**
		 * Stays -1 when the reply carried no tcp property.
		 */
		private int iTCPPort=-1;

		MSSQLInfo()
		{

		}

		public String getServerName()
		{
			return iServerName;
		}

		public String getInstanceName()
		{
			return iInstanceName;
		}

		public boolean isIsClustered()
		{
			return iIsClustered;
		}

		public String getVersionString()
		{
			return iVersionString;
		}

		public String getNamedPipeName()
		{
			return iNamedPipeName;
		}

		public int getTCPPort()
		{
			return iTCPPort;
		}

		/**
		 * @return the service name of this instance
		 */
		public String getServiceName()
		{
			String lServiceName;
			// The default instance maps to a fixed service name and any other name gets the
			// prefix. For example, "SQLEXPRESS" gives "MSSQL$SQLEXPRESS", and a null name gives
			// "MSSQL$null".
			if (sDefaultInstanceName.equalsIgnoreCase(iInstanceName))
			{
				lServiceName = "MSSQLServer";
			}
			else
			{
				lServiceName = "MSSQL$" + iInstanceName;
			}
			return lServiceName;
		}

		void setServerName(String aServerName)
		{
			iServerName = aServerName;
		}

		void setInstanceName(String aInstanceName)
		{
			iInstanceName = aInstanceName;
		}

		void setIsClustered(boolean aIsClustered)
		{
			iIsClustered = aIsClustered;
		}

		void setVersionString(String aVersionString)
		{
			iVersionString = aVersionString;
		}

		void setNamedPipeName(String aNamedPipeName)
		{
			iNamedPipeName = aNamedPipeName;
		}

		void setTCPPort(int aTCPPort)
		{
			iTCPPort = aTCPPort;
		}

		@Override
		public String toString()
		{
			return "MSSQLInfo [iServerName=" + iServerName + ", iInstanceName=" + iInstanceName + ", iIsClustered="
					+ iIsClustered + ", iVersionString=" + iVersionString + ", iNamedPipeName=" + iNamedPipeName
					+ ", iTCPPort=" + iTCPPort + "]";
		}

	}

	public int getMSSQLBrowserPort()
	{
		return iMSSQLBrowserPort;
	}

	public void setMSSQLBrowserPort(int aMSSQLBrowserPort)
	{
		iMSSQLBrowserPort = aMSSQLBrowserPort;
	}

	public int getReadTimeout()
	{
		return iReadTimeout;
	}

	public void setReadTimeout(int aReadTimeout)
	{
		iReadTimeout = aReadTimeout;
	}

	/**
	 * Broadcast to all MSSQL servers on the subnet ie. CLNT_BCAST_EX
	 * 
	 * @return the instances found, or {@code null} if the query failed
	 */
	public Set<MSSQLInfo> queryMSSQLInfos()
	{
		// Returns null only when an IOException escapes broadcast; an empty set means no server
		// answered before the timeout.
		try
		{
			Set<MSSQLInfo> lResult = broadcast();

			return lResult;
		}
		catch (IOException e)
		{
			sLogger.error("Querying MSSQLInfos failed", e);
			return null;
		}

	}

	/**
	 * Send to a specific host all MSSQL instances CLNT_UCAST_EX
	 * 
	 * @param aHost
	 * @throws IOException
	 */
	public Set<MSSQLInfo> queryMSSQLInfos(String aHost) throws IOException
	{
		// A missing reply surfaces here as a SocketTimeoutException, not as an empty set.
		Set<MSSQLInfo> lResult = unicast(aHost);

		return lResult;
	}

	/**
	 * 
	 * @param aHost
	 * @param aInstanceName
	 * @return Result for instance, CLNT_UCAST_INST
	 * @throws IOException
	 */
	public MSSQLInfo queryMSSQLInfo(String aHost, String aInstanceName) throws IOException
	{
		return unicast(aHost, aInstanceName);
	}

	private MSSQLInfo unicast(String aHost, String aInstanceName) throws IOException
	{
		DatagramSocket lSocket = null;
		try
		{
			lSocket = new DatagramSocket();
			lSocket.setSendBufferSize(64);

			// The name is encoded with the platform default charset, and the 32-byte limit applies
			// to the encoded bytes, so names with multi-byte characters reach it sooner.
			byte[] lBytes = aInstanceName.getBytes();
			if (lBytes.length > 32)
				throw new IllegalArgumentException("instancename must not exceed 32 bytes");

			// The request is the opcode byte followed by the name bytes with no terminator; for
			// example, "MSSQLSERVER" gives a 12-byte datagram.
			byte[] lMessage = new byte[1 + lBytes.length];

			lMessage[0] = sCLNT_UCAST_INST;

			System.arraycopy(lBytes, 0, lMessage, 1, lBytes.length);

			InetAddress lReceiver = InetAddress.getByName(aHost);

			DatagramPacket lPacket = new DatagramPacket(lMessage, lMessage.length, lReceiver, iMSSQLBrowserPort);
			sLogger.debug("Sending CLNT_UCAST_INST (instancename=" + aInstanceName + ") to " + lReceiver + " port "
					+ iMSSQLBrowserPort);
			lSocket.send(lPacket);

			byte[] lResponseBuffer = new byte[sMaxResponseSize_INST];
			DatagramPacket lResponse = new DatagramPacket(lResponseBuffer, lResponseBuffer.length);
			sLogger.debug("Start waiting for response");
			// If no reply arrives within iReadTimeout milliseconds, receive throws
			// SocketTimeoutException, which reaches the caller after the finally block closes the
			// socket.
			lSocket.setSoTimeout(iReadTimeout);
			lSocket.receive(lResponse);

			if (sLogger.isDebugEnabled())
			{
				sLogger.debug("Answer received from " + lResponse.getAddress() + " on port " + lResponse.getPort());
				sLogger.debug(new String(lResponse.getData(), lResponse.getOffset(), lResponse.getLength()));
			}

			Set<MSSQLInfo> lResult = parseResponse(lResponse);
			// Only the first parsed record is returned, or null when the reply held no complete
			// record.
			return lResult.isEmpty() ? null : lResult.iterator().next();
		}
		finally
		{
			if (lSocket != null)
			{
				lSocket.close();
			}
		}

	}

	private Set<MSSQLInfo> unicast(String aHost) throws IOException
	{
		DatagramSocket lSocket = null;

		Set<MSSQLInfo> lResult = new HashSet<MSSQLInfo>();
		try
		{
			lSocket = new DatagramSocket();
			lSocket.setSendBufferSize(1);

			byte[] lMessage = new byte[] { sCLNT_UCAST_EX };
			InetAddress lReceiver = InetAddress.getByName(aHost);

			DatagramPacket lPacket = new DatagramPacket(lMessage, lMessage.length, lReceiver, iMSSQLBrowserPort);
			sLogger.debug("Sending CLNT_UCAST_EX to " + lReceiver + " port " + iMSSQLBrowserPort);
			lSocket.send(lPacket);

			byte[] lResponseBuffer = new byte[sMaxResponseSize_EX];
			DatagramPacket lResponse = new DatagramPacket(lResponseBuffer, lResponseBuffer.length);
			sLogger.debug("Start waiting for response");
			lSocket.setSoTimeout(iReadTimeout);
			lSocket.receive(lResponse);

			if (sLogger.isDebugEnabled())
			{
				sLogger.debug("Answer received from " + lResponse.getAddress() + " on port " + lResponse.getPort());
				sLogger.debug(new String(lResponse.getData(), lResponse.getOffset(), lResponse.getLength()));
			}

			// Unlike in broadcast, a malformed reply here propagates to the caller as an
			// IOException or NumberFormatException.
			Set<MSSQLInfo> lAdd = parseResponse(lResponse);
			lResult.addAll(lAdd);
		}
		finally
		{
			if (lSocket != null)
			{
				lSocket.close();
			}
		}
		return lResult;
	}

	private Set<MSSQLInfo> broadcast() throws IOException
	{
		Set<MSSQLInfo> lResult = new HashSet<MSSQLInfo>();
		DatagramSocket lSocket = null;
		try
		{
			lSocket = new DatagramSocket();
			lSocket.setBroadcast(true);
			lSocket.setSendBufferSize(1);

			byte[] lMessage = new byte[] { sCLNT_BCAST_EX };

			// 255.255.255.255
			InetAddress lBroadCast = null;
			byte[] lIP = { (byte) 255, (byte) 255, (byte) 255, (byte) 255 };
			try
			{
				lBroadCast = InetAddress.getByAddress(lIP);
			}
			catch (UnknownHostException e)
			{
				// this does not happen for IP addresses
			}

			DatagramPacket lPacket = new DatagramPacket(lMessage, lMessage.length, lBroadCast, iMSSQLBrowserPort);
			sLogger.debug("Broadcasting CLNT_BCAST_EX");
			lSocket.send(lPacket);

			byte[] lResponseBuffer = new byte[sMaxResponseSize_EX];
			DatagramPacket lResponse = new DatagramPacket(lResponseBuffer, lResponseBuffer.length);
			sLogger.debug("Start waiting for responses");
			// The timeout applies to each receive separately. The loop keeps collecting as long as
			// each reply arrives within iReadTimeout of the previous one, and it ends at the first
			// longer gap.
			lSocket.setSoTimeout(iReadTimeout);

			boolean lExit = false;
			while (!lExit)
			{
				try
				{
					lSocket.receive(lResponse);

				}
				catch (SocketTimeoutException s)
				{
					lExit = true;
					continue;
				}
				if (sLogger.isDebugEnabled())
				{
					sLogger.debug("Answer received from " + lResponse.getAddress() + " on port " + lResponse.getPort());
					sLogger.debug(new String(lResponse.getData(), lResponse.getOffset(), lResponse.getLength()));
				}

				// A bad reply from one responder is logged and skipped, so replies from the other
				// responders are still collected.
				try
				{
					Set<MSSQLInfo> lAdd = parseResponse(lResponse);
					lResult.addAll(lAdd);
				}

				catch (Throwable t)
				{
					sLogger.debug("Invalid SSRP response from " + lResponse.getAddress(), t);
				}

			}
		}
		finally
		{
			if (lSocket != null)
			{
				lSocket.close();
			}
		}
		return lResult;
	}

	/**
	 * Converts the raw key and value bytes with the platform default charset; lIndex is used only
	 * in the error message.
	 */
	private void handleProperty(MSSQLInfo aInfo, byte[] aKey, byte[] aValue, int lIndex) throws IOException
	{
		if (aKey == null || aKey.length == 0)
		{
			throw new IOException("Invalid SSRP: Empty key at index:" + lIndex);
		}
		String lKey = new String(aKey);

		if (sServerName.equalsIgnoreCase(lKey))
		{
			aInfo.setServerName(new String(aValue));
		}
		else if (sInstanceName.equalsIgnoreCase(lKey))
		{
			aInfo.setInstanceName(new String(aValue));
		}
		else if (sTCP.equalsIgnoreCase(lKey))
		{
			// A non-numeric port throws NumberFormatException out of the parser.
			aInfo.setTCPPort(Integer.parseInt(new String(aValue)));
		}
		else if (sVersionString.equalsIgnoreCase(lKey))
		{
			aInfo.setVersionString(new String(aValue));
		}
		else if (sNP.equalsIgnoreCase(lKey))
		{
			aInfo.setNamedPipeName(new String(aValue));
		}
		else if (sIsClustered.equalsIgnoreCase(lKey))
		{
			// Any value other than Yes, in any letter case, leaves the instance marked as not
			// clustered.
			aInfo.setIsClustered(sYes.equalsIgnoreCase(new String(aValue)));
		}
		else
		{
			sLogger.debug("Ignoring property " + lKey + " with value=" + new String(aValue));
		}
	}

	/**
	 * Splits the body after the header into semicolon-separated fields that alternate key and
	 * value. A new record starts after each value that is followed by a double semicolon.
	 */
	private Set<MSSQLInfo> parseResponse(DatagramPacket aData) throws IOException
	{
		byte[] lBuffer = aData.getData();
		int lLength = aData.getLength();
		if (lLength < 1)
			throw new IOException("Invalid SSRP response length:" + lLength);
		if (lBuffer[0] != 0x05)
			throw new IOException("Invalid SSRP byte 0:" + lBuffer[0]);
		if (lLength < 3)
			throw new IOException("Invalid SSRP response length:" + lLength);
		// Byte 0 must be 0x05, and bytes 1 and 2 hold the body length little-endian, which must
		// equal the received length minus 3. For example, bytes 0x10 and 0x01 give 0x0110 = 272,
		// so the datagram must be 275 bytes long.
		int lDataLength = (lBuffer[1] & 0xff) + ((lBuffer[2] & 0xff) << 8);
		if (lLength != lDataLength + 3)
			throw new IOException("Invalid SSRP byte 1-2:" + lDataLength + "<>" + lLength);

		Set<MSSQLInfo> lResult = new HashSet<MSSQLInfo>();

		MSSQLInfo lCurrent = new MSSQLInfo();
		byte[] lCurrentKey = null;
		int lFieldCount = 0;
		byte[] lValue;
		int lStart = 3;
		// Trace for "tcp;1433;;": the first ';' stores key "tcp". The ';' after 1433 sees a second
		// ';', so it applies the value, adds the record and skips the second ';' so the next
		// record starts clean. Fields after the last ";;" never reach lResult.
		for (int i = 3; i < lLength; i++)
		{
			if (lBuffer[i] == ';')
			{

				if (lBuffer[i + 1] != ';')
				{
					byte[] lField = Arrays.copyOfRange(lBuffer, lStart, i);
					lStart = i + 1;
					if (lFieldCount % 2 == 0)
					{
						lCurrentKey = lField;
					}
					else
					{
						lValue = lField;
						handleProperty(lCurrent, lCurrentKey, lValue, i);
					}
					++lFieldCount;
				}
				else
				{
					byte[] lField = Arrays.copyOfRange(lBuffer, lStart, i);
					// A key followed directly by ";;" is applied with an empty value and does not
					// close the record.
					if (lFieldCount % 2 == 0)
					{
						lCurrentKey = lField;
						lValue = new byte[0];
					}
					else
					{
						lValue = lField;
					}

					handleProperty(lCurrent, lCurrentKey, lValue, i);

					// An empty value does not end the record: the count advances and lStart moves
					// past the first semicolon, so the second semicolon is then read as the end of
					// another field.
					if (lValue.length > 0)
					{
						lResult.add(lCurrent);
						lCurrent = new MSSQLInfo();
						lStart = i + 2;
						++i;
						lFieldCount = 0;
					}
					else
					{
						++lFieldCount;
						lStart = i + 1;
					}
				}
			}

		}
		return lResult;
	}

	/**
	 * Runs a broadcast and then both unicast queries against localhost, printing each result; if
	 * either unicast query fails, the remaining output is skipped.
	 */
	public static void main(String[] args)
	{
		MSSQLInfoProvider lProv = new MSSQLInfoProvider();
		Set<MSSQLInfo> lResult = lProv.queryMSSQLInfos();
		System.out.println(lResult);
		MSSQLInfo lInfo = null;
		try
		{

			lResult = lProv.queryMSSQLInfos("localhost");
			System.out.println();
			System.out.println(lResult);

			lInfo = lProv.queryMSSQLInfo("localhost", "MSSQLSERVER");
			System.out.println();
			System.out.println(lInfo);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

}
