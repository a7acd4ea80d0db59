/*
 * Exposure task that runs the base task first and then, for roll-fed devices, replaces a zero
 * DeviceVSize in the last sequence ticket with its nonzero MaxVSize. Roll feeding is read from the
 * device's MergeParameters/RollFed entry in the config server, and any failure there counts as not
 * roll-fed.
 */
package com.ralletor.bg.core.expose.task;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.util.Hashtable;
import java.util.Vector;

public class EXP_TGRST4Task extends EXP_TGRSTask
{
	public static void main(String[] argv)
	{
		String server;

		argv = PropertyCatcher.CatchProperties(argv);
		server = System.getProperty("bgm.servername");
		TW_TTask.SetMaxWorkerThreads(Integer.getInteger("task.maxthreads", 5).intValue());
		TW_TTask.Init(argv, EXP_TGRST4Task.class.getName(), server, true, 60 * 1000);
	}
	public int Execute(AT_TTicket inTicket) throws Exception
	{
		// The base result is returned unchanged; the size adjustment only edits parameters
		// afterwards.
		int	retval = super.Execute(inTicket);
		{
			Vector		v		= inTicket.SequenceTickets();
			AT_TTicket	ticket	= (AT_TTicket) v.elementAt(v.size() - 1);
			Hashtable	ht		= ticket.Parameters();

			BG_TUInt32 dvs = (BG_TUInt32) ht.get("DeviceVSize");
			Integer mvs = (Integer) ht.get("MaxVSize");

			// Roll Merging
			boolean rFed = false;
			try {
				rFed = getRollMerging(GetCFSProxy(), inTicket.DeviceName());
			} catch (Exception exs) { /* just ignore */ }
			// DeviceVSize 0 with MaxVSize 5000 becomes a BG_TUInt32 of 5000; a nonzero DeviceVSize
			// or a missing key is left alone.
			if (rFed && (dvs != null) && (dvs.intValue() == 0) && (mvs != null) && (mvs.intValue() != 0))
				ht.put("DeviceVSize", new BG_TUInt32(mvs.intValue()));
		}
		return retval;
	}

	protected boolean getRollMerging(CFS_TProxy cfsProxy, String deviceName) throws Exception
	{
		// get the RollFed value of the MergeParameters.
	  	Object	val;
		Log("entered Rolling" + "\n" );
		try {
			val=cfsProxy.Get("Devices/Instances/" +deviceName + "/MergeParameters/RollFed");
			String strRollFed = val.toString();
			if (strRollFed == null) {
				return false;
			};
			// Only the exact text "1" enables roll merging; "true" or "0" return false, and a
			// missing value fails in toString and is logged, giving false.
			if (! strRollFed.toLowerCase().equals("1")) {
				return false;
			};
		} catch (Exception e) {
			Log(e);
			return false;
		};	  		
		return true;
	}
}
