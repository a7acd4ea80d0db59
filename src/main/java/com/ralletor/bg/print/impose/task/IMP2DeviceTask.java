/*
 * Sends each imposed file to a device as its own output task. GRS2DeviceLoop prepares the GRS2
 * output ticket, then for each file builds a ticket through prepareAGRS2OutputTicket, gives it
 * that single file as input and creates it as a separate task without waiting. GRS2OutputLoop runs
 * this and then sets the stage to waiting for media. Load levels come from the constants here: the
 * imp2grs step is heavy, and the per-file tasks are light unless the pre-rip step is set to do
 * work.
 */
package com.ralletor.bg.print.impose.task;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskCanceled;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Base class responsible for creating the tickets for GRS2Device and imp2grs.
 */
public abstract class IMP2DeviceTask extends IMP2OutputTask
{
	// Heavy load for print commands
	protected static final  int sHeavyLoad=60;
	// Little load for rip commands
	protected static final  int sLittleLoad=-60;
	protected static final  String sWaitForMedia = "Waiting for output of media";

    private static final String sPreRipTask = "batchbrix.prerip";


/**
 * Find a prerip task in the grs2output ticket.
 */
    private AT_TTicket findPreRipTicket()
    {
    	// Scans from the last sequence ticket backwards, so the last ticket named batchbrix.prerip
    	// wins; the result is null when none matches.
    	Vector grsTickets = getGRS2OutputTicket().SequenceTickets();
        AT_TTicket aGRSTicket=null,res =null;
        for(int i=grsTickets.size()-1; i>=0; i--){
        	aGRSTicket=(AT_TTicket)grsTickets.elementAt(i);
            if(sPreRipTask.equals(aGRSTicket.TaskName())){
                res=aGRSTicket;
                break;
            }
            else res=null;

        }
        return res;
    }


    /**
     * True only when a pre-rip ticket exists and ResolveTransparency or ConvertStrokes is
     * Boolean.TRUE; absent or non-Boolean values count as false.
     */
    private boolean needsPreRipping()
    {
        AT_TTicket  t = findPreRipTicket();
        if(t == null) return false;

        boolean needs = false;
    	Hashtable options=t.Parameters();
    	Object resolveTransparency = options.get("ResolveTransparency");
        if(Boolean.TRUE.equals(resolveTransparency)) needs = true;
        Object isRip = options.get("ConvertStrokes");
        if(Boolean.TRUE.equals(isRip)) needs = true;


        return needs;

    }
    /**
     * Prepare the IMP2GRS ticket.
     * 
     * Set the task load of IMP2GRS.
     */
    protected AT_TTicket prepareIMP2GRSTicket() throws Exception{
    	AT_TTicket res = super.prepareIMP2GRSTicket();
    	res.SetLoadLevel(sHeavyLoad);
        return res;
    }
    protected String deviceName(){
    	return getSequenceTicket().DeviceName();
    }
    protected int GRS2OutputLoop(Vector iFiles) throws  Exception{
    	int res = GRS2DeviceLoop(iFiles); 
    	SetStage(sWaitForMedia);   
    	return res;
	}



    protected int GRS2DeviceLoop(Vector iFiles) throws  Exception{
        AT_TTicket grsTicket = getGRS2OutputTicket();
    	// The fetched ticket is replaced at once by the prepared one, and the device name, output
    	// dir "." and MainJobName are set on it. MainJobName needs at least one input on the
    	// sequence ticket.
    	grsTicket = prepareGRS2OutputTicket();
        grsTicket.SetDeviceName(deviceName());
        grsTicket.SetOutputDir(".");
        Hashtable parms = grsTicket.Parameters();
        parms.put("MainJobName",iSequenceTicket.Inputs().elementAt(0).FileName());

        // single file in vector
        Vector inputs = new Vector(1);
		// The first task submitted gets 127, and every later one gets 50.
		int priority = 127;
		StringBuffer logMsg = new StringBuffer(120);

        boolean needPreRip = needsPreRipping();

        int i;
        for(i=0;i<iFiles.size(); i++)
        {
            Object o=iFiles.elementAt(i);
            BG_TURL file;
            if(o instanceof BG_TURL) file=(BG_TURL)o;
            else if(o instanceof String) file= new BG_TURL((String)o);
            else{
                String errMsg = getTaskName()+":Specs of the day are:"+o.getClass().getName();
				AddMessage("ERROR",errMsg);
				throw new Exception(errMsg);
            }
			logMsg.setLength(0);
			logMsg.append(file.FileName()).append(" to ").append(deviceName());
			AddMessage("INFO", logMsg.toString());
            // Cancellation is checked before each submission, and this method does not undo tasks
            // already created.
            if(Canceled()) throw new TW_ETaskCanceled(getTaskName());
        	AT_TTicket aGRSTicket=prepareAGRS2OutputTicket(i);
            // One inputs Vector serves every iteration, emptied and refilled with just the current
            // file.
            inputs.removeAllElements();
			inputs.addElement(file);

            aGRSTicket.SetInputs(inputs);
            SetStage(aGRSTicket.TaskName());

            aGRSTicket.SetPriority(priority);
            // Per-file load is 0 when pre-ripping is needed, otherwise sLittleLoad (-60).
            aGRSTicket.SetLoadLevel(needPreRip ? 0 : sLittleLoad);

            String newGRSTask = CreateTask(aGRSTicket, false);
            // only the first task in the sequence gets the high priority
            priority = 50;
			// log this
			logMsg.setLength(0);
			logMsg.append("Submitted task ").append(newGRSTask).append(":").append(aGRSTicket.TaskName());
			Log2(0, true, logMsg.toString());
			Log2(2, true, "Setting progress to " + (50+50*i*100/iFiles.size()));
        	// Progress runs from 40 to 100: with 4 files it steps through 55, 70, 85 and 100.
        	SetProgress(40 + 60*(i+1)/iFiles.size());
        }
        // Returns 0 whenever the loop completes, because the created tasks are not awaited.
        return 0;   // very optimistic
    }
}
