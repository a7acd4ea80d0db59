package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.task;

import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingUtils;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.task.ProofToSimpleDevicePostRIPTask;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.File;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

/**
 * Post-RIP step for proofing to a device: it places the verification strip and reference files,
 * then registers them for cleanup with the parent task.
 */
public class ProofToDevicePostRIPTask extends ProofToSimpleDevicePostRIPTask {
	private static final long serialVersionUID = 1L;

    public ProofToDevicePostRIPTask() {

    }
    
    public ProofToDevicePostRIPTask(AT_TTicket iTicket) {
		this.iTicket = iTicket;
	}

    /**
     * Move the verification strip and reference files to the share folder if one is set,
     * and register them as temporary files of the parent task.
     * 
     */
	@Override
	protected void updateFilesFromParameters(TM_TProxy iTasks) throws Exception {

		Hashtable p = iTicket.Parameters();

		String stripTiffName = (String) p.get("stripTiffName");
		if (!StringUtils.isEmpty(stripTiffName)) {
			File theFile = new File(stripTiffName);

			if (iShareFolder != null) { // if a share folder is specified, move the file to the share folder
				BG_TURL aBGTURL = BG_TURL.FromURI(theFile.toURI());
				aBGTURL = ImagingUtils.moveFile(aBGTURL, iShareFolder, true);
				theFile = new File(aBGTURL.ToURI());
				// The ticket is rewritten to the moved path, so later readers of stripTiffName
				// find the file in the share folder.
				p.put("stripTiffName", theFile.toString());
			}
			// Registers the file at its final place, moved or not, so it is cleaned up with the
			// parent task.
			iTasks.RegisterTempFile(iParentTaskID, BG_TURL.FromURI(theFile.toURI()), true);
		}

		String stripRefName = (String) p.get("stripRefName");
		if (!StringUtils.isEmpty(stripRefName)) {
			File theFile = new File(stripRefName);

			if (iShareFolder != null) { // if a share folder is specified, move the file to the share folder
				BG_TURL aBGTURL = BG_TURL.FromURI(theFile.toURI());
				aBGTURL = ImagingUtils.moveFile(aBGTURL, iShareFolder, true);
				theFile = new File(aBGTURL.ToURI());
				p.put("stripRefName", theFile.toString());
				// Both reference keys get the moved path. stripRefName2 is only written when a
				// share folder is set.
				p.put("stripRefName2", theFile.toString());
			}
			iTasks.RegisterTempFile(iParentTaskID, BG_TURL.FromURI(theFile.toURI()), true);
		}
	}

}
