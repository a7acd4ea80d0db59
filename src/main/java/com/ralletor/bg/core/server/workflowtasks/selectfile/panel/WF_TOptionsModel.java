/*
 * Turns a list of selected input files into launch tickets and keeps the options for the
 * file-selection panel. TicketsToLaunch sorts the inputs into job folders and plain files. It
 * sends each job folder to GroupedLaunching on its own and the plain files as one group, then
 * joins the two ticket arrays. The option helpers read and change the inherited option map, and
 * setOption also fires a property change.
 */
package com.ralletor.bg.core.server.workflowtasks.selectfile.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.util.ArrayList;
import java.util.Iterator;

class WF_TOptionsModel extends TGF_TDefaultOptionsModel {

	
	public boolean IsOutputSectionDisabled() {
		return true;
	}
	
	/**
	 * Returns null unless at least two inputs are given. For example, inputs [job folder A, file
	 * x] give A passed as [A, A] and x passed as [x, x], each ticket cut back to one input, so the
	 * result is two tickets with A's first.
	 */
	public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[]                 iInpFiles,
								 							AT_TTicket                     iTicket,
								 							TGFS_ITaskLaunchOptionsModel   iWorkspaceModel) 
	{

		AT_TTicket[] lTickets = null;
		
		if((iInpFiles != null) && (iInpFiles.length >= 2)) {
			ArrayList iJobFolders = new ArrayList(iInpFiles.length + 1);
			ArrayList iPlainFiles = new ArrayList(iInpFiles.length + 1);
			
			for (int iInp = 0; iInp < iInpFiles.length; iInp++) {
				if("jobfolder".equalsIgnoreCase(iInpFiles[iInp].GetFileType())) {
					iJobFolders.add(iInpFiles[iInp]);
				} else {
					iPlainFiles.add(iInpFiles[iInp]);
				}
			}
			
			AT_TTicket[] lJobFolderTickets = null;
			
			// With no job folders, the whole input array, unchanged, goes to one GroupedLaunching
			// call.
			if(iJobFolders.size() <= 0) {
				lTickets = GroupedLaunching(iInpFiles, iTicket, iWorkspaceModel);
				
			} else {
				// one ticket per job folder, each with a single input
				lJobFolderTickets = new AT_TTicket[iJobFolders.size()];
				
				int lIdx = 0;
				for (Iterator iter = iJobFolders.iterator(); iter.hasNext();) {
					// The job folder fills both slots of a two-element array, the same doubling
					// used for a single plain file below.
					BG_TFileInfo[] lSJFI = new BG_TFileInfo[2];
					lSJFI[0] = (BG_TFileInfo) iter.next();
					lSJFI[1] = lSJFI[0];
					
					AT_TTicket[] lSJFTickets = GroupedLaunching(lSJFI, iTicket, iWorkspaceModel);
					
					if(lSJFTickets != null && lSJFTickets.length > 0) {
						// Only the first returned ticket is kept, and lIdx moves on only when a
						// ticket came back.
						lJobFolderTickets[lIdx++] = lSJFTickets[0];
						lSJFTickets[0].Inputs().setSize(1);
					}
				}
				
				if(iPlainFiles.size() <= 0) {
					lTickets = lJobFolderTickets;
				} else {
					BG_TFileInfo[] lPFI = new BG_TFileInfo[iPlainFiles.size()];
					
					iPlainFiles.toArray(lPFI);
					
					if(lPFI.length == 1) {
						// A single plain file is passed twice and its ticket's inputs are cut back to one.
						lPFI = new BG_TFileInfo[] { lPFI[0], lPFI[0] };
					}
					
					AT_TTicket[] lPFTickets = GroupedLaunching(lPFI, iTicket, iWorkspaceModel);
					
					// The input count is cut back only when one plain file was doubled; two or
					// more plain files keep their inputs.
					if(iPlainFiles.size() == 1 && lPFTickets != null && lPFTickets.length > 0) {
						lPFTickets[0].Inputs().setSize(1);
					}

					// Job-folder tickets come first in the result, followed by the plain-file
					// tickets in the order returned.
					lTickets = new AT_TTicket[lJobFolderTickets.length + lPFTickets.length];
					
					int lTIdx = 0;
					for (int i = 0; i < lJobFolderTickets.length; i++) {
						lTickets[lTIdx++] = lJobFolderTickets[i];
					}
					
					for (int i = 0; i < lPFTickets.length; i++) {
						lTickets[lTIdx++] = lPFTickets[i];
					}
				}
			}
		}
		
		return lTickets;
	}

	/**
	 * Removes the given option.
	 * @param iOptionName
	 */
	protected void removeOption(String iOptionName) {		
		getOptions().remove(iOptionName);
	}
	
	 /**
	  * Checks whether the given option is set.
	  */
	 protected boolean containsOption(String optionName) { 
		 return getOptions().containsKey(optionName); 
	 }

	 
	 /**
	  * Sets the option and fires a property change with the previous value.
	  */
		public Object setOption(String iName, Object iValue) {	
			
			Object lValue = super.setOption(iName, iValue);
			firePropertyChange(iName, lValue, iValue);
			return lValue;
		
		}
		
	/**
	 * 
	 * @param iOptionName
	 * @return <code>true</code> if option is <code>on</code>
	 */
	boolean IsOptOn(String iOptionName) {
		// A missing option counts as off, and the cast expects a Boolean value.
		Boolean lOption = (Boolean) getOption(iOptionName);
		boolean lAutoOn = lOption != null ? lOption.booleanValue() : false;
		
		return lAutoOn;
	}
}
