/*
 * Package-internal database view that adds writes: cloning, updating and deleting entries, pools,
 * devices and task housekeeping records by name or id, and a Commit that takes an indexed flag.
 * Updates and deletes report their outcome as booleans.
 */
package com.ralletor.bg.core.server.merger;

import com.ralletor.bg.core.server.ticket.AT_TTicket;

interface MRG_IMergeDBS extends MRG_IMergeDBExt
{
	void Commit(boolean pIndexed);
	MRG_TEntry CloneEntry(MRG_TEntry pEntry); 
	boolean DeleteEntry(String pName);
	boolean UpdateEntry(MRG_TEntry pEntry);
	boolean DeletePool(String pRef);
	boolean UpdatePool(MRG_TPool pPool);
	boolean DeleteDevice(String pRef);
	boolean UpdateDevice(MRG_TDevice pDevice);

   MRG_ITaskHkp CreateTaskHkp(String pId, String pDeviceName,
                              AT_TTicket pTicket);
   MRG_ITaskHkp GetTaskHkp(String pId);
   boolean DeleteTaskHkp(String pId);
   boolean UpdateTaskHkp(MRG_ITaskHkp pTaskHkp);

}
