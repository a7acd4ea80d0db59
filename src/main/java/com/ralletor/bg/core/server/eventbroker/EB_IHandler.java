/*
 * Declares the callback that receives each event as a Hashtable, plus string constants whose
 * values are FILEEVENT, Files and Folders, NEW, DELETED and UPDATED, and a /truetype= prefix.
 */
package com.ralletor.bg.core.server.eventbroker;

import java.util.Hashtable;

public interface EB_IHandler {
	
	public final static String  sFILEEVENT =  "FILEEVENT";
	
	public final static String  sFEFiles = "Files";
	public final static String  sFEFolders = "Folders";
	
	public final static String  sFEOpNew = "NEW";
	public final static String  sFEOpDeleted = "DELETED";
	public final static String  sFEOpUpdated = "UPDATED";
	
	public final static String  sFETrueType = "/truetype=";
	
	public void HandleEvent(Hashtable<?, ?> aEventTable);
	
}
