/*
 * Collects conflicts found during check-only install runs as an ordered list of hashtables. A
 * conflict is built by createConflict from a command name and a target. It is then added together
 * with a CBI flag and, optionally, a message hashtable made by createMessage. The sCmd to
 * sMessageArgs strings serve as hashtable keys, and the sCmdAdd and sCmdCopyFile strings as
 * command names.
 */
package com.dorviza.server.install;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class AE_TConflictCollector
{
	/**
	 * Insertion order is kept and duplicates are not filtered, so the same target can appear more
	 * than once.
	 */
	private Vector<Hashtable<String, Object>>	iConflicts;
	
	public static String sCmd = "CMD";
	public static String sTgt = "TGT";
	public static String sCanBeIgnored = "CBI";
	public static String sMessage = "MSG";
	public static String sMessageArgs = "Args";

	public static String	sCmdAddSn = "AddSn";
	public static String	sCmdAddTilingTemplate = "AddTilingTemplate";
	public static String	sCmdAddPrc = "AddPrc";
	public static String	sCmdAddDFSCutWF = "AddDFSCuttingWorkflow";
	public static String	sCmdAddCadFile = "AddCadFile";
	public static String	sCmdAddGVFile = "AddGVFile";
	public static String	sCmdAddAAL = "AddAAL";
	public static String	sCmdAddPAL = "AddPAL";
	public static String	sCmdAddMark = "AddMark";
	public static String	sCmdAddDynamicMark = "AddDynamicMark";
	public static String	sCmdAddTicket = "AddTicket";
	
	public static String sCmdCopyFile = "CopyFile";
	
	
	public AE_TConflictCollector()
	{
		iConflicts= new Vector<Hashtable<String, Object>>(50);
	}
	
	void addConflict(Hashtable<String, Object> aConflittObj)
	{
		//assume that most of the conflicts can be ignored
		addConflict(aConflittObj, true);
	}
	
	void addConflict(Hashtable<String, Object> aConflittObj, boolean  aCanBeIgnored)
	{
		// The caller's hashtable itself is changed: the flag is boxed to a Boolean under CBI, and
		// the same object is appended.
		aConflittObj.put(sCanBeIgnored, aCanBeIgnored );
		iConflicts.add(aConflittObj);
	}
	
	/**
	 * A non-null message marks the conflict as not ignorable and is stored under MSG. The message
	 * itself holds its text under MSG and its arguments under Args.
	 */
	void addConflict(Hashtable<String, Object> aConflittObj, Hashtable<String, Object> aMsgObj)
	{
		// conflicts without message entry are assumed to be ignorable  
		addConflict(aConflittObj, aMsgObj == null);
		
		// attach the optional message to the conflict
		// message may give additional hints if particular commands can be ignored, provide additional info, ...
		if(aMsgObj != null)
		{
			aConflittObj.put(sMessage, aMsgObj);
		}
	}
	
	/**
	 * The live vector is returned, so callers see later additions and can change the list.
	 */
	public Vector<Hashtable<String, Object>> getConflicts()
	{
		return iConflicts;
	}
	
	/**
	 * Hashtable rejects null values, so a null message or a null argument list makes put throw
	 * NullPointerException.
	 */
	static Hashtable<String, Object> createMessage(String aMessage, List<String> aMsgArgs)
	{
		Hashtable<String, Object> lMsg = new Hashtable<String, Object>(3);
		lMsg.put(sMessage, aMessage);
		lMsg.put(sMessageArgs, aMsgArgs);
		return lMsg;
	}
	
	static Hashtable<String, Object> createConflict(String aCmd, String aTgt)
	{
		Hashtable<String, Object> lConflict = new Hashtable<String, Object>(4);
		lConflict.put(sCmd, aCmd);
		lConflict.put(sTgt, aTgt);
		return lConflict;
	}
}
