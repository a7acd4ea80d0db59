/*
 * Links the IDs of the selected products to a job chosen from a submenu of recently used jobs or
 * from a job selection dialog. Each menu entry carries its job ID, or the FindJob marker, as its
 * action command; the action then runs on its own thread, gathers the IDs through the Observer
 * callback, links each one and repaints the parent panel on the event thread.
 */
package com.ralletor.bg.core.server.products.bs.ui.operations;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_IIF;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.products.api.IProduct;
import com.ralletor.bg.core.server.products.base.ProductLog;
import com.ralletor.bg.core.server.products.bs.base.BSProducts;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.session.ProductException;
import com.ralletor.bg.core.server.products.bs.session.ProductManager;
import com.ralletor.bg.core.server.products.bs.ui.BSOperationManager;
import com.ralletor.bg.core.server.products.ui.dialogs.PD_ExceptionHandler;
import com.ralletor.bg.core.server.products.ui.operations.ProductOperation;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.preferences.PL_IPreferenceListener;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TSelectionDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Links the selected products to a job.
 */
public class LinkToJob extends BaseOperation implements Observer {
	/**
	 * Action command of the entry that opens the job selection dialog instead of naming a job.
	 */
	private static final String FIND_JOB = "FindJob";
	/**
	 * Product IDs collected by update(Observable, Object) while the selection is processed.
	 * Cleared when a link run starts, so IDs left by a cancelled run are not linked.
	 */
	private Vector<String> iSelection = new Vector<String>();
	/**
	 * Largest number of recently used jobs asked for; 10 unless the Pilot_LRUCount preference
	 * holds an Integer.
	 */
	private int iNrLRUJobs = 10;
	private String iOldJobId;
	/**
	 * Thread of the latest link run; update keeps the action disabled while it is alive.
	 */
	private Thread iLinkThread;
	private PreferenceHandler iPreferenceListener = new PreferenceHandler();

	public LinkToJob(BSOperationManager parent) {
		super(parent);
		setName(Loc.translate("BSProducts.Operation.Link"));
		setActionCommand("LinkProduct");
		initializeRecentlyUsedJobsCount();

		PL_TPreferenceModel prefModel = PL_TPreferenceModel.getInstance();
		prefModel.addPreferenceListener(iPreferenceListener);
	}

	public ProductOperation.EMenuType getMenuType() {
		return ProductOperation.EMenuType.PRODUCT;
	}

	public int getMenuPosition() {
		return 9;
	}

	public JMenuItem getMenuItem() {
		return createPopupMenu();
	}

	/**
	 * Update the menu/toolbar/..
	 */
	public void update() {
		if ((iOldJobId != null && !iOldJobId.equals(getJobId())) || iOldJobId == null && getJobId() != null) {
			iOldJobId = getJobId();
		}

		// Enabled only with a selection, no current job ID, at least one product without a parent
		// and no link run alive; three selected products where two have a parent still enable it.
		Vector products = getSelectedProducts();
		boolean en = products != null;
		en &= getJobId() == null;

		if (en) {
			en = false;
			Iterator pIt = products.iterator();
			while (pIt.hasNext()) {
				Product p = (Product) pIt.next();
				en |= p.getParent() == null;
			}
		}

		setEnabled(en & (iLinkThread == null || !iLinkThread.isAlive()));
	}

	public void actionPerformedImpl(final ActionEvent inEvent) {
		// Linking runs on a separate thread; only the final repaint is posted back to the event
		// thread.
		iLinkThread = new Thread(new Runnable() {
			public void run() {
				// Clearing first drops IDs left from an earlier run, since the collected IDs drive
				// the link loop below.
				iSelection.clear();
				getSelectionSource().processSelection(LinkToJob.this); 	// make new selection

				if (iSelection == null) {
					ProductLog.trace(String.valueOf(getSelection())); // can help in finding reasons for the error below
					throw new RuntimeException("Unsupported operation for this selection!");
				}

				// The command is the job ID of a recently used entry, or FindJob for the dialog
				// entry.
				String jobId = inEvent.getActionCommand();
				if (FIND_JOB.equals(jobId)) {
					PL_TSelectionDialog dialog = new PL_TSelectionDialog(getFrame(),
							Loc.translate("BSProducts.Dialog.Link"));

					dialog.showDialog();
					PL_TJobElement jobEl = dialog.GetSelectedJob();
					// Closing the dialog without a job leaves jobId null, which ends the run below
					// without linking.
					jobId = (jobEl != null) ? jobEl.GetWrapper().getJID() : null;
				}

				if (jobId == null) {
					return;
				}

				BSProducts session = (BSProducts) getProducts();
				ProductManager pm = null;
				try {
					pm = session.getProductManager();
				} catch (Exception e) {
					ProductLog.error(e);
					return;
				}

				// Each ID is linked on its own; a failure on one is handled and the loop goes on
				// with the rest.
				Iterator pIDs = iSelection.iterator();
				while (pIDs.hasNext()) {
					try {
						pm.linkProduct((String) pIDs.next(), jobId);
					} catch (ProductException pe) {
						handleProductsExceptions(pe);
					} catch (Exception e) {
						PD_ExceptionHandler.handleException(getFrame(), e);
					}
				}

				iSelection.clear();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						getManager().getParentPanel().repaint();
					}
				});
			}
		});

		iLinkThread.start();
	}

    @Override
    public void BGFree() {
        PL_TPreferenceModel prefModel = PL_TPreferenceModel.getInstance();
        prefModel.removePreferenceListener(iPreferenceListener);
        iPreferenceListener = null;
	    super.BGFree();
    }

    private void initializeRecentlyUsedJobsCount() {
		PL_TPreferenceModel prefModel = PL_TPreferenceModel.getInstance();
		try {
			// A missing or non-Integer preference throws here, and the count falls back to 10.
			Object nrLRUJobs = prefModel.GetPreference(UserInfo.Who(), "Pilot_LRUCount");
			iNrLRUJobs = ((Integer) nrLRUJobs).intValue();
		} catch (Exception e) {
			iNrLRUJobs = 10;
		}
	}

	/**
	 * Recent jobs come first, labelled by name from one job query, then a separator and the dialog
	 * entry; if either server call fails, only the dialog entry remains.
	 */
	private JMenu createPopupMenu() {
		JMenu popupMenu = new JMenu(this);
		String[] lruJobs = null;
		try {
			lruJobs = Finder.getJobServer().UsedElem("job",
					UserInfo.Who().toString2(), iNrLRUJobs);
		} catch (Exception e) {
			ProductLog.error(e);
		}

		if (lruJobs != null && lruJobs.length > 0) {

            ProductLog.debug("Recently used job IDs: " + Arrays.toString(lruJobs));
			// One filter matches the first job column against all recently used IDs, so a single
			// query fetches their names.
			DB_TFilter jobIDsFilter = new DB_TFilter(J_IIF.sJobCols[0], " in ", lruJobs);
			DB_TFilterSet jobFilter = new DB_TFilterSet();
			jobFilter.Add(jobIDsFilter);

			J_TJobWrapper[] jobWrappers = null;
			try {
				jobWrappers =
						Finder.getJobServer().QueryJobsAll(jobFilter, null);

			} catch (Exception e) {
				ProductLog.error(e);
			}

			if (jobWrappers != null) {

				for (String lruJob : lruJobs) {
					JMenuItem lruJobMenuItem = getMenuItem(lruJob, jobWrappers);
					lruJobMenuItem.addActionListener(this);
					popupMenu.add(lruJobMenuItem);
				}
			}
		}

		if (popupMenu.getMenuComponentCount() > 0) {
			popupMenu.addSeparator();
		}

		JMenuItem linkProductMenuItem = getMenuItem(null, null);
		linkProductMenuItem.addActionListener(this);
		popupMenu.add(linkProductMenuItem);

		return popupMenu;
	}

	private JMenuItem getMenuItem(String inJobId, J_TJobWrapper[] inJobWrappers) {

		String jobID = inJobId;
		String label = inJobId;

		if (inJobId != null) {
			for (J_TJobWrapper wrapper : inJobWrappers) {
				// An ID with no matching wrapper keeps the ID itself as its label.
				if (wrapper.getJID().equals(inJobId)) {
					label = wrapper.getName();
				}
			}

		} else {
			// The null-ID entry becomes the dialog entry, with the FindJob command and a
			// translated label followed by an ellipsis.
			jobID = FIND_JOB;
			label = Loc.translate("BSProducts.Dialog.Link") + "...";

		}

		JobAction jacAction = new JobAction(jobID, label);
		return new JMenuItem(jacAction);
	}

	public void update(Observable o, Object arg) {
		// Each call adds the ID of the IProduct passed as argument; a product reported twice is
		// added twice.
		iSelection.add(((IProduct) arg).getId());
	}

/* ****************************************** inner classes ************************************************** */

	private class PreferenceHandler implements PL_IPreferenceListener {
		public void preferenceChanged(String name, Object oldValue, Object newValue) {
			// Only the recently-used count is handled; the new count applies to menus built after
			// the change.
			if (name.equals("Pilot_LRUCount"))
				initializeRecentlyUsedJobsCount();
		}
	}

	private static class JobAction extends AbstractAction {
		private ActionListener iListener;

		public JobAction(String inJid, String inLabel) {
			// The job ID becomes the action command of any button built from this action, which is
			// how actionPerformedImpl learns the chosen job.
			putValue(ACTION_COMMAND_KEY, inJid);
			putValue(LONG_DESCRIPTION, inLabel);
			putValue(SHORT_DESCRIPTION, inLabel);
			putValue(NAME, inLabel);
		}

		public void actionPerformed(ActionEvent e) {
			if (iListener != null) {
				iListener.actionPerformed(e);
			}
		}
	}
}
