package com.ralletor.bg.core.server.ui.pilot2.tasks;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.pilot2.PL_IJobSelection;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobSelection;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketFilterModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketSelectionModel;

import java.util.Vector;

import javax.swing.Action;

/**
 * This class returns the ticket actions for a job selection.
 */
public abstract class PL_TTaskLink {
	public static final String sArcTaskName = "Archive";
	public static final String sReprintTaskName = "Reprint";

	
	/**
	 * Returns the ticket actions for a single job.
	 * 
	 * @param jobWrapper the job to operate on.
	 * @param filterName the action filter to apply.
	 * @param proxyProvider a proxy provider for passing to the tickets.
	 * 
	 * @return the actions required for the operation, or null if no job is given.
	 */
	public static Action[] GetTickets(PL_TJobElement jobWrapper, String filterName, PL_TProxyProvider proxyProvider) {
		// A null job gives a null result. The proxy provider must be non-null, because the
		// file-server proxy is taken from it before delegating.
		if (jobWrapper != null) {
			PL_TJobSelection jobs = new PL_TJobSelection(jobWrapper);
			jobs.SetFSProxy(proxyProvider.GetFileServerProxy());
			return GetTickets(jobs, filterName, proxyProvider);
		}
		
		return null;
	}
	

	
	/**
	 * Returns the ticket actions for a job selection.
	 * 
	 * @param jobs the job selection to operate on.
	 * @param filterName the action filter to apply.
	 * @param proxyProvider a proxy provider for passing to the tickets.
	 * 
	 * @return the actions required for the operation.
	 */
	public static Action[] GetTickets(PL_IJobSelection jobs, String filterName, PL_TProxyProvider proxyProvider) {
		// Stays null if anything throws before the array is made. A failure inside the loop leaves
		// null entries for the rows not reached. Throwables are only printed.
		Action[] acts = null;
		TGFS_TTicketSelectionModel model = null;
		StringBuffer buf = new StringBuffer(100);
		try {
			
			model = new TGFS_TTicketSelectionModel(TGFS_TTicketFilterModel.GetInstance().IsIncludeJobT(),
								TGFS_TTicketFilterModel.GetInstance().IsIncludeGlobalT());
			
			BG_TJFRef jf = null;
			PL_TJobElement jobElem = null;
			if (jobs != null) {
				jobElem = jobs.getSelectedJob();
			}
			if (jobElem != null) {
				// Reference built from the selected job's name, URL, JF type and JID, with the
				// last slot null. Without a selected job an empty reference is used.
				jf = new BG_TJFRef(new Object[] {jobElem.GetWrapper().getName(), jobElem.GetWrapper().getUrl(), 
								BG_TJFRef.sTypeJF, jobElem.GetWrapper().getJID(), null});
			} else {
				jf = new BG_TJFRef();
			}
			model.SetJobFolder(jf, false);
			
			Vector filters = new Vector(1);
			filters.addElement(filterName);
			model.AvailableActionsChanged(filters);
			// One action per row left after applying the single filter.
			acts = new Action[model.getRowCount()];
			for (int i=0; i <model.getRowCount(); i++) {
				buf.setLength(0);
				buf.append(model.getDisplayNameAt(i));
				buf.append(" - ");
				buf.append(model.getTicketNameAt(i));
				String tickName = model.getFullTicketNameAt(i);
				acts[i] = new PL_TTaskAction(model.getTicketNameAt(i), (BG_TImageIcon) model.getValueAt(i, 0), 
												tickName, jf, jobs, proxyProvider);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		} finally {
			if (model != null) {
				// Freed on every path. The actions keep only values read from the model, not the
				// model itself.
				model.BGFree();
			}
		}
		
		return acts;
	}

}; // End of public class PL_TTaskLink.
