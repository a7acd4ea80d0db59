package com.ralletor.bg.core.server.bgmware;

import java.util.Map;

/**
 * Connection event of a BGM_TServer.
 * <p>
 * Type 1: a connection was added, type 2: a connection was dropped.
 * The data is the connection's info dictionary: "id" (the same id as
 * BGM_IClientConnection.GetID), "ip", "host", "rip", "rhost".
 * </p>
 */
public class BGM_TEvent
{
	private BGM_TServer			iSource;
	private byte				iType;
	private Object				iData;

	public BGM_TEvent(BGM_TServer pSource, byte pType, Object pData)
	{
		iSource = pSource;
		iType = pType;
		iData = pData;
	}

	/**
	 * @return
	 * 		the server whose connection was added or dropped
	 */
	public BGM_TServer GetSource()
	{
		return iSource;
	}

	/**
	 * @return
	 * 		1 (connection added) or 2 (connection dropped)
	 */
	public byte GetType()
	{
		return iType;
	}

	/**
	 * @return
	 * 		the connection's info dictionary
	 */
	public Object GetData()
	{
		return iData;
	}

	/**
	 * @return
	 * 		the "id" of the connection: the value its BGM_IClientConnection
	 * 		answers to GetID; null when the data holds none
	 */
	public String GetClientConnectionID()
	{
		String rv = null;
		if (iData instanceof Map)
		{
			Object id = ((Map)iData).get("id");
			if (id != null)
			{
				rv = id.toString();
			}
		}
		return rv;
	}

	public String toString()
	{
		return "BGM_TEvent(" + iType + ") " + iData;
	}
}
