/*
 * Stores one pending folder-watch task as named entries in a Hashtable: input file name, profile,
 * task ID, ticket, cancel flag and destination URL. The package-private constructor fills the
 * table, the getters read it, and the cancel flag is read and written under the object's lock.
 * BG_Pack writes a version Short followed by the whole table, and BG_UnPack replaces the table
 * only when that version matches.
 */
package com.ralletor.bg.core.server.workflowtasks.folderwatcher;

import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_TBGTypes;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.IOException;
import java.util.Hashtable;

public class WF_TTaskInfo implements BG_IPackable 
{
/**
 * Written ahead of the table so BG_UnPack can check the layout.
 */
private static final Short sVersion1;

/**
 * Keeping all state in one table lets packing write a single object.
 */
private Hashtable ht = new Hashtable(7);

static
{
	BG_TBGTypes.RegisterBGType("WF_TTaskInfo", "com.ralletor.bg.core.server.workflowtasks.folderwatcher.");
    sVersion1 = new Short((short)1);
}

/**
 * Leaves the table empty until BG_UnPack replaces it.
 */
public WF_TTaskInfo() { }

WF_TTaskInfo(String inputFile, String profile, String taskID, AT_TTicket ticket, BG_TURL destinationFile) 
{
	ht.put("iInputFile", inputFile);
    ht.put("iProfile", profile);
    ht.put("iTaskID",taskID);
    ht.put("iTicket",ticket);
    ht.put("iCanceled", Boolean.FALSE);
    ht.put("iDestinationFile", destinationFile);
    
}

public String getFile() { return (String)ht.get("iInputFile"); }
public String getTaskID() { return (String)ht.get("iTaskID"); } 
public AT_TTicket getTicket() { return (AT_TTicket)ht.get("iTicket");}
public String getProfile() { return (String) ht.get("iProfile");}

public boolean isCanceled() 
{
	boolean canceled = false;
	
	// Locks the same object as setCanceled so the flag is read consistently.
	synchronized(this) { canceled = ((Boolean)ht.get("iCanceled")).booleanValue(); }
	return canceled;
}


public BG_TURL getDestinationFile() {
	return (BG_TURL)(ht.get("iDestinationFile"));
}

public void setCanceled() 
{
    synchronized(this) {    ht.put("iCanceled", Boolean.TRUE); }
}
	
public final void BG_Pack(BG_IOutputStream out) throws IOException {
       out.WriteObject(sVersion1);
       out.WriteObject(ht);
}
  

/**
 * If the version differs or the second object is not a Hashtable, the current table is kept
 * unchanged.
 */
public final void BG_UnPack(BG_IInputStream in) throws IOException {
		Short version = sVersion1;
    	version = (Short)in.ReadObject();
    	if(version.equals(sVersion1))
    	{
    		Object obj =  in.ReadObject();
    		if(obj instanceof Hashtable)   ht = (Hashtable)obj; 
    	}
}
  
}
