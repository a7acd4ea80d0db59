package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.task;

import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingException;
import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingUtils;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.ImagingPostRIPTask;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.IOException;
import java.util.Vector;

/**
 * Task that must be run after the Imaging task.
 * <p>
 * It serves as the post-task for proofing devices: for each output of the imaging task it
 * creates a task from the stored ticket.
 * */
public class ProofToSimpleDevicePostRIPTask extends ImagingPostRIPTask {
	private static final long serialVersionUID = 1L;
	
	protected AT_TTicket iTicket;
	protected String     iShareFolder = null;

	public ProofToSimpleDevicePostRIPTask() {}

	public ProofToSimpleDevicePostRIPTask(AT_TTicket in_ticket) {
		iTicket = in_ticket;
	}

	public void setProofServerShare(String folder) {
		iShareFolder = folder;
	}

	/**
	 * Creates a submitproof task for each BG_TURL that is attached to the iOutputs list.
	 * If a proof server share is set, each output is first moved to that share.
	 * */
	@Override
	public boolean Execute(TM_TProxy in_TMProxy) throws ImagingException {
		TW_TTask task = null;
		boolean result = true;

		try {
			task = new TW_TTask(iParentTaskID);
			BG_TList list = new BG_TList();
			// The list passed to CreateTask holds only the parent task ID, so every subtask is
			// created under the imaging task.
			list.addElement(iParentTaskID);
			// in all cases, update all given files with any changes from the ticket
			updateFilesFromParameters(in_TMProxy);

			// create subtasks for each of the RIP outputs.
			for (BG_TURL turl : iOutputs) {
				// Without a share folder the subtask takes the RIP output where it lies; with one,
				// the moved location is used both as the ticket input and for the temp-file
				// registration.
				BG_TURL workingurl = turl;
				if (iShareFolder != null){
					workingurl = ImagingUtils.moveFile(turl, iShareFolder, true);
				}
				Vector<BG_TURL> ticketInputs = new Vector<BG_TURL>();
				
				ticketInputs.add(workingurl);
				// The same ticket is reused for every output, and its inputs are replaced before
				// each CreateTask, so each subtask gets exactly one file.
				iTicket.SetInputs(ticketInputs);
				// register the input of the new subtask with the parent task
				in_TMProxy.RegisterTempFile(iParentTaskID,workingurl,true);
				in_TMProxy.CreateTask(iTicket,list,false);
			}
		}
		catch (Exception e) {
			result = false;
			task.Log(e.getMessage());
		}

		return result;
	}
	
	/**
	 * Hook for subclasses to update the output files from the job parameters.
	 * Does nothing by default.
	 */
	protected void updateFilesFromParameters(TM_TProxy proxy) throws Exception  {
	}
	
	@Override
	public Vector<BG_TURL> getModifiedOutputsList() {
		return null;
	}
	//-------------------------------------------------------------------------------------
	/* BG_Object interface */
	//-------------------------------------------------------------------------------------
	// BG_IPackable interface
	@Override
	public void BG_Pack( BG_IOutputStream out_OutputStream ) throws IOException {    
		// Only the ticket is written; iShareFolder is not packed and does not survive a pack and
		// unpack.
		out_OutputStream.WriteObject(iTicket);
	}
	
	@Override
	public void BG_UnPack( BG_IInputStream inout_InputStream ) throws IOException {
		iTicket = (AT_TTicket) inout_InputStream.ReadObject();
	}
}
