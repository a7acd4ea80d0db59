/*
 * Holds a token's place and payload: its node, its state (ready until set), trigger, hidden flag
 * and a string-keyed data table. getFiles keeps its list in that table under "files", so every
 * caller shares one Vector. setDataChars replaces the whole table, so lists fetched before it are
 * no longer the token's.
 */
package com.dorviza.wf.eng;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A token: where a workflow's data stands (its node) and what it carries: the files ("files", a
 * Vector of URLs) and the workflow's parameters ("params").
 */
public class WF_TToken
{
	public static final String sStateReady = "ready";
	public static final String sStateWaiting = "waiting";
	public static final String sStatePaused = "paused";

	private String iId;
	private String iWFId;
	private String iNode;
	private String iState = sStateReady;
	private String iTrigger;
	private boolean iHidden;
	private Hashtable<String, Object> iData = new Hashtable<String, Object>();

	public WF_TToken(String aId, String aWFId, String aNode)
	{
		iId = aId;
		iWFId = aWFId;
		iNode = aNode;
	}

	public String getId() { return iId; }
	public String getWFId() { return iWFId; }
	public String getNode() { return iNode; }
	public void setNode(String aNode) { iNode = aNode; }
	public String getState() { return iState; }
	public void setState(String aState) { iState = aState; }
	public String getTrigger() { return iTrigger; }
	public void setTrigger(String aTrigger) { iTrigger = aTrigger; }
	public boolean isHidden() { return iHidden; }
	public void setHidden(boolean aHidden) { iHidden = aHidden; }
	/**
	 * Returns the live table, not a copy, so changes made through it change the token.
	 */
	public Hashtable<String, Object> getData() { return iData; }

	@SuppressWarnings("unchecked")
	public Vector<String> getFiles()
	{
		// The cast is unchecked, so a value under "files" that is not a Vector throws
		// ClassCastException here.
		Vector<String> files = (Vector<String>) iData.get("files");
		if (files == null)
		{
			files = new Vector<String>();
			iData.put("files", files);
		}
		return files;
	}

	/**
	 * @return the data in the project's human-readable form
	 */
	public String getDataChars() throws Exception
	{
		return BG_THumanReadableOutputStream.AsString(iData);
	}

	@SuppressWarnings("unchecked")
	public void setDataChars(String aChars) throws Exception
	{
		// Null or empty text reads no object; that, or anything read that is not a Hashtable,
		// leaves an empty table, so iData never becomes null.
		Object o = aChars == null || aChars.length() == 0 ? null : new BG_THumanReadableInputStream(new StringReader(aChars)).ReadObject();
		iData = o instanceof Hashtable ? (Hashtable<String, Object>) o : new Hashtable<String, Object>();
	}
}
