/*
 * A modal selection dialog that lists cloud ticket entries in a paged table, filtered through a
 * scope bar, and imports the one selected entry through a cloud proxy. Scope bar predicate changes
 * pass through a debouncer before they reach the table. Import starts with a preflight call on a
 * background worker. If the result reports conflicts, the user decides in a conflicts dialog: a
 * second worker then finishes the import, or a third asks the server to clean up. Static maps
 * keyed by owner window hold the open dialog and its saved table preferences, so layout carries
 * over between dialogs of the same owner.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSwingWorkerProgressDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.borders.BG_TTableBorder;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollPageListener;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollPageEvent;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTableModel;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.tgf.ticketexchange.TE_TImportConflictsDialog;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.server.cloud.map.clt.CM_TProxy;
import com.dorviza.server.cloud.map.clt.CM_TTicketEntry;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TGFS_TCloudTicketImportDialog extends BG_TSelectionDialog
{
	static
	{
		// Runs once when the class loads, so the "tgf" database is added before any of the
		// translate calls below.
		Loc.addDatabase("tgf");
	}
	
	///////////////////
	//   PROPERTIES  //
	///////////////////

	public static Hashtable<String,Object> getPreferences(Window owner)
	{
		// A live dialog's current table state is preferred, because the stored copy is only
		// refreshed when a dialog is disposed.
		TGFS_TCloudTicketImportDialog d = getImportDialog(owner);
		if (d != null)
			return d.getPreferences();
		else
			return sPreferences.get(owner);
	}

	public static void setPreferences(Window owner,Hashtable<String,Object> preferences)
	{
		// Null removes the entry instead of storing it, since Hashtable throws
		// NullPointerException on a null value.
		if (preferences==null)
			sPreferences.remove(owner);
		else
			sPreferences.put(owner,preferences);
	}

	////////////
	//  METHODS
	////////////
	
	public static List<String> importTicket(Window parent)
	{
		TGFS_TCloudTicketImportDialog d = new TGFS_TCloudTicketImportDialog(parent);
		d.pack();
		d.setLocationRelativeTo(null);
		// The dialog is modal, so this call blocks until yes or cancel hides it; only then is the
		// result read.
		d.setVisible(true);
		
		// Null after cancel or any failed import; otherwise the imported strings reported by the
		// server.
		return d.getImportedTickets();
	}

	///////////////
	//  VIRTUALS
	///////////////
	@Override
	public Dimension getPreferredSize()
	{
		Dimension size = super.getPreferredSize();
		// Only the width is raised, to at least 750 pixels; for example a preferred 600x400
		// becomes 750x400, while 900x400 stays as it is.
		size.width = Math.max(size.width,750);
		return size;
	}
	
	@Override
	public void yes()
	{
		// Cleared first, so every early return below leaves the caller with null.
		mImportedTickets = null;
		
		int[] selectedRows = mTable.getSelectedRows();
		
		// The table is single-selection; any count other than one returns without closing the
		// dialog.
		if (selectedRows.length != 1)
			return;
		
		int selectedRow = selectedRows[0];
		BG_TScrollTableModel model = (BG_TScrollTableModel)mTable.getModel();
		CM_TTicketEntry selectedEntry = (CM_TTicketEntry)model.getCachedElementAt(selectedRow);
		
		// A null entry also ends the method quietly and keeps the dialog open.
		if (selectedEntry == null)
			return;
		
		final String nodeId = selectedEntry.getNodeId();
		
		PreflightWorker preflightWorker = new PreflightWorker(nodeId);
		
        BG_TSwingWorkerProgressDialog progress = new BG_TSwingWorkerProgressDialog(this);
        
        progress.setMessage(Loc.translate("tgf.message.importingticketsfromeskocloud"));
        progress.setStage(Loc.translate("tgf.stage.importingticketfromeskocloud",selectedEntry.getName()));
        progress.setCancelSwingWorkerAllowed(false);
		progress.getProgressBar().setIndeterminate(true);
        progress.setSwingWorker(preflightWorker);
        
        progress.pack();
        progress.setLocationRelativeTo(null);

        // The worker starts before the progress dialog is shown. The get call below then blocks
        // the event thread until the worker finishes, if it has not already.
        preflightWorker.execute();
        progress.setVisible(true);
        try
        {
        	// The result map carries "ERROR-MSG" and "ERROR-EXC" on failure, a "Conflicts" vector
        	// when the server found conflicts, and otherwise an "ImportedTickets" vector.
        	Hashtable<String, Object> result = preflightWorker.get();
        	
        	String errMsg = (String)result.get("ERROR-MSG");
        	// The error is shown and super.yes is skipped, so the dialog stays open for another
        	// try and the result stays null.
        	if (errMsg != null)
        	{
        		Throwable t = (Throwable)result.get("ERROR-EXC");
        		Msg.error(this, errMsg, t);
        		return;
        	}
        	
    		@SuppressWarnings("unchecked")
			Vector<Hashtable<String,Object>> conflicts = (Vector<Hashtable<String,Object>>)result.get("Conflicts");
    		// A non-null conflict list means the preflight stopped short of importing; null means
    		// the preflight already completed the import.
    		if (conflicts!=null)
    		{
        		// conflicts found
    			
    			TE_TImportConflictsDialog conflictsDialog = new TE_TImportConflictsDialog(this, null, conflicts);
    			conflictsDialog.setVisible(true);
    			
    			// Any option other than YES, including closing the conflicts dialog, counts as
    			// refusal.
    			if (conflictsDialog.getOption()!=BG_TOptionPane.Option.YES)
    			{
        			// user said no, cleanup created data on cloud server
    				
    				CleanWorker cleanWorker = new CleanWorker(nodeId);
    				// Runs without a progress dialog and its result is never read; the selection
    				// dialog stays open.
    				cleanWorker.execute();
    				return;
    			}
    			
    			// user said ok ==> continue import
    			
    			ImportWorker importWorker = new ImportWorker(nodeId);
    			
    	        BG_TSwingWorkerProgressDialog progressDialog = new BG_TSwingWorkerProgressDialog(this);
    	        
    	        progressDialog.setMessage(Loc.translate("tgf.message.importingticketsfromeskocloud"));
    	        progressDialog.setStage(Loc.translate("tgf.stage.importingticketfromeskocloud",selectedEntry.getName()));
				progressDialog.getProgressBar().setIndeterminate(true);
    	        progressDialog.setCancelSwingWorkerAllowed(false);
    	        progressDialog.setSwingWorker(importWorker);
    	        
    	        progressDialog.pack();
    	        progressDialog.setLocationRelativeTo(null);

    	        importWorker.execute();
    	        progressDialog.setVisible(true);
    			
    	        ////  obtain the import result
    	        
            	result = importWorker.get();
            	
            	errMsg = (String)result.get("ERROR-MSG");
            	if (errMsg != null)
            	{
            		Throwable t = (Throwable)result.get("ERROR-EXC");
            		Msg.error(this, errMsg, t);
            		return;
            	}
            	
        		@SuppressWarnings("unchecked")
    			Vector<String> imported = (Vector<String>)result.get("ImportedTickets");
        		// If the map has no "ImportedTickets" entry, the dialog still closes through
        		// super.yes, but the result stays null.
        		if (imported != null)
        			mImportedTickets = new ArrayList<String>(imported);
    		}
    		else
    		{
        		// no conflicts found, import is already done
        		
        		@SuppressWarnings("unchecked")
				Vector<String> imported = (Vector<String>)result.get("ImportedTickets");
        		if (imported != null)
        			mImportedTickets = new ArrayList<String>(imported);
    		}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Also reached by ClassCastException from the result casts and by
			// InterruptedException; the dialog stays open.
			Msg.exerr(this, Loc.translate("tgf.error.FAILED_TO_IMPORT_TICKET_FROM_ESKO_CLOUD", selectedEntry.getTicketName()), e.getLocalizedMessage(), e);
			return;
		}
		
		// Reached only on the success paths, so only a completed import closes the dialog through
		// yes.
		super.yes();
	}

	@Override
	public void cancel()
	{
		mImportedTickets = null;
		
		super.cancel();
	}

	@Override
	public void dispose()
	{
		try
		{
			// Saves the table state under the owner before the window goes away. A failure is only
			// printed, so dispose always goes on.
			setPreferences(getOwner(),getPreferences());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		super.dispose();
	}
	
	///////////////////
	//  CONSTRUCTOR  //
	///////////////////
	
	private TGFS_TCloudTicketImportDialog(Window parent)
	{
		super(parent);
		
		setTitle(Loc.translate("tgf.title.IMPORT_CLOUD_TICKET"));
		// Modal, which is what makes importTicket block until a choice is made.
		setModal(true);

		mPredicateDebouncer = new BG_TPredicateDebouncer();
		// Debounced predicates arrive at FilterChangeHandler, which applies them to the table.
		mPredicateDebouncer.addPropertyChangeListener("predicate", new FilterChangeHandler());
		
		mTable = new TGFS_TCloudTicketTable();
		mTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mTable.addMouseListener(new DoubleClickHandler());
		((BG_TScrollTableModel)mTable.getModel()).addScrollPageListener(new ScrollPageHandler());
		mTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
	
		mTable.setModelSuspended(false);
		// The model is unsuspended before the first refresh so that the initial page load can
		// proceed.
		mTable.refresh();
		
		BG_TScrollPane scrollPane = new BG_TScrollPane(mTable);
		
		PL_TScopeBar scopeBar = createScopeBar();
		
		// Publishes the debouncer's current predicate, which reaches the table through
		// FilterChangeHandler.
		mPredicateDebouncer.updatePredicate();
		
		setMessage(Loc.translate("tgf.message.SELECT_CLOUD_TICKET"));
	
		JPanel content = new JPanel(new BorderLayout());
		{
			content.add(scopeBar,BorderLayout.NORTH);
			content.add(scrollPane,BorderLayout.CENTER);
			
			// On Mac OS X the scope bar gets its own top, left and right border. Elsewhere the
			// scroll pane's border moves to the outer panel, so one frame encloses both the bar
			// and the table.
			if (BG_TSystem.MAC_OS_X)
				scopeBar.setBorder(BorderFactory.createMatteBorder(1,1,0,1,BG_TTableBorder.COLOR));
			else
			{
				content.setBorder(scrollPane.getBorder());
				scrollPane.setBorder(new EmptyBorder(0,0,0,0));
			}
		}
		
		JPanel panel = new JPanel(new BorderLayout(0,13));
		panel.add(content,BorderLayout.CENTER);
		setSelectionComponent(panel);
		
		getYesButton().setText(Loc.translate("tgf.button.IMPORT"));
		// Stays disabled until ListSelectionHandler sees a selected row.
		getYesButton().setEnabled(false);
		getYesButton().setVisible(true);	
		getCancelButton().setVisible(true);
		getSearchField().setVisible(true);
		
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(BG_TSwingUtilities.getRefreshKeyStroke(), "refresh");
		// The alternate key stroke may be null, so it is bound only when present; both bindings
		// map to RefreshAction.
		if (BG_TSwingUtilities.getAlternateRefreshKeyStroke() != null)
			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(BG_TSwingUtilities.getAlternateRefreshKeyStroke(), "refresh");
		getRootPane().getActionMap().put("refresh", new RefreshAction());
		// Lets the scope bar's find action run under the "findAction" key from this window.
		getRootPane().getActionMap().put("findAction",scopeBar.getFindAction());
		
		// One dialog per owner is registered here; WindowClosedHandler removes it when the window
		// closes.
		sDialogs.put(parent,this);
		addWindowListener(new WindowClosedHandler());
		
		// Restores preferences saved by an earlier dialog of the same owner.
		Hashtable<String,Object> preferences = sPreferences.get(parent);
		if (preferences != null)
			setPreferences(preferences);
		
		pack();
		// The packed size becomes the floor, so the user cannot shrink the dialog below its
		// initial layout.
		setMinimumSize(getSize());
	}

	///////////////////
	//  MEMBERS
	///////////////////
	
	private static Hashtable<Window,TGFS_TCloudTicketImportDialog> sDialogs = new Hashtable<Window,TGFS_TCloudTicketImportDialog>();
	/**
	 * Outlives the dialogs themselves; an entry is replaced on each dispose and removed only when
	 * null is passed to setPreferences.
	 */
	private static Hashtable<Window,Hashtable<String,Object>> sPreferences = new Hashtable<Window,Hashtable<String,Object>>();
	
	private TGFS_TCloudTicketTable mTable;
	private BG_TPredicateDebouncer mPredicateDebouncer;
	/**
	 * Set only in yes, after a successful import that returned a list.
	 */
	private List<String> mImportedTickets;
	
	///////////////////////
	//  PRIVATE METHODS  
	///////////////////////

	private Hashtable<String,Object> getPreferences()
	{
		Hashtable<String,Object> prefs = new Hashtable<String,Object>();
		// "table" is the only key written, and the only one setPreferences reads back.
		prefs.put("table",mTable.getPreferences());
		return prefs;
	}
	
	private void setPreferences(Hashtable<String,Object> prefs)
	{
		if (prefs==null)
			return;
		
		Object tablePrefs = prefs.get("table");
		if (tablePrefs!=null)
			mTable.setPreferences(tablePrefs);
	}
	
	private PL_TScopeBar createScopeBar()
	{
		List<BG_TTemplate> traits = TGFS_TCloudTicketFilter.getTemplates();
		// Copied into an array because the predicate editor takes templates in that form.
		BG_TTemplate[] template = new BG_TTemplate[traits.size()];
		traits.toArray(template);

		// Scope
		BG_TScopeEditor scopeEditor = new BG_TScopeEditor(
			new String[] {
				"ec_s@AETicket-Name",
				"ec_t@AETicket-UsrDesc",
				"ec_s@AETicket-UserName",
				"ec_s@AETicket-Tags",
				"ec_t@AETicket-ChangeLog",
			},
			new String[] {
				Loc.translate("tgf.column.TicketGallery"),
				Loc.translate("tgf.column.Description"),
				Loc.translate("tgf.column.User"),
				Loc.translate("tgf.column.Tags"),
				Loc.translate("tgf.column.Changelog"),
			});
		// The scope editor and the scope bar share the dialog's search field, so typed text drives
		// both.
		scopeEditor.setSearchField(getSearchField());

		// Query editor
		BG_TPredicateEditor predicateEditor = new BG_TPredicateEditor();
		predicateEditor.setTemplates(template);
		predicateEditor.setRelationships(TGFS_TCloudTicketFilter.getRelationships());

		PL_TScopeBar scopeBar = new PL_TScopeBar();
		scopeBar.setScopeEditor(scopeEditor);
		scopeBar.setPredicateEditor(predicateEditor);
		scopeBar.setSearchField(getSearchField());
		scopeBar.getCancelButton().setVisible(false);
		// The chain runs from the scope bar to PredicateChangeHandler, then to the debouncer, then
		// to FilterChangeHandler and finally to the table.
		scopeBar.addPropertyChangeListener("predicate",new PredicateChangeHandler());
		
		return scopeBar;
	}
	
	private List<String> getImportedTickets()
	{
		return mImportedTickets;
	}
	
	private static TGFS_TCloudTicketImportDialog getImportDialog(Window owner)
	{
		return sDialogs.get(owner);
	}
	
	private CM_TProxy getCloudProxy() throws Exception
	{
		return BG_TResourceContainer.getInstance().getResource(CM_TProxy.class);
	}
	
	///////////////////
	//  LISTENERS 
	///////////////////
	
	private class DoubleClickHandler extends MouseAdapter
	{
		@Override
		public void mouseClicked(MouseEvent e)
		{
			// Acts only on a left double-click while Import is enabled, that is, while a row is
			// selected.
			if (e.getButton()==MouseEvent.BUTTON1 && e.getClickCount()==2 && getYesButton().isEnabled())
				yes();
		}
	}
	
	private class FilterChangeHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent e)
		{
			BG_IPredicate predicate = (BG_IPredicate)e.getNewValue();
			mTable.setPredicate(predicate);
			// Setting the predicate alone does not reload rows; the refresh is needed to fetch
			// pages that match the new filter.
			mTable.refresh();
		}
	}
	
	private class PredicateChangeHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent e)
		{
			 // Passing the value to the debouncer rather than to the table collapses rapid edits
			 // into fewer reloads.
			 mPredicateDebouncer.setPredicate((BG_IPredicate)e.getNewValue());
		}
	}

	private static class WindowClosedHandler extends WindowAdapter
	{
		@Override
		public void windowClosed(WindowEvent e)
		{
			Object source = e.getSource();
			if (source instanceof TGFS_TCloudTicketImportDialog)
			{
				Window parent = ((TGFS_TCloudTicketImportDialog)source).getOwner();
				// Static, so the owner is taken from the event source. Removal by owner keeps
				// getPreferences from returning a closed dialog's state.
				sDialogs.remove(parent);
			}
		}
	}

	private class ScrollPageHandler implements BG_IScrollPageListener<CM_TTicketEntry>
	{
		public void scrollPageFetching(BG_TScrollPageEvent<CM_TTicketEntry> e)
		{
            // The throbber stays visible from the start of a page fetch until the fetched event.
            getThrobber().setVisible(true);
		}

		public void scrollPageFetched(BG_TScrollPageEvent<CM_TTicketEntry> e)
		{
            getThrobber().setVisible(false);
		}
	}

	private class ListSelectionHandler implements ListSelectionListener
	{
		@Override
		public void valueChanged(ListSelectionEvent e)
		{
			int count = mTable.getSelectedRowCount();
			// With single selection the count is 0 or 1, so Import is enabled exactly when one row
			// is selected.
			getYesButton().setEnabled(count > 0);
		}
	}
	
	private class RefreshAction extends AbstractAction
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			mTable.refresh();
		}
	}
	
	private class PreflightWorker extends SwingWorker<Hashtable<String,Object>, Void>
	{
		public PreflightWorker(String nodeId)
		{
			mNodeId = nodeId;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Hashtable<String,Object> doInBackground() throws Exception
		{
			// Sends the node id, the "PF" mode string and the current user's string; the unchecked
			// cast relies on the proxy returning a Hashtable.
			return (Hashtable<String,Object>)getCloudProxy().ImportTicketFromCloud(mNodeId,"PF",UserInfo.Who().toString2());
		}

		private String mNodeId;
	}
	
	private class ImportWorker extends SwingWorker<Hashtable<String,Object>, Void>
	{
		public ImportWorker(String nodeId)
		{
			mNodeId = nodeId;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Hashtable<String,Object> doInBackground() throws Exception
		{
			// The same call as the preflight with mode "IMP", made only after the user accepts the
			// conflicts.
			return (Hashtable<String,Object>)getCloudProxy().ImportTicketFromCloud(mNodeId,"IMP",UserInfo.Who().toString2());
		}

		private String mNodeId;
	}

	private class CleanWorker extends SwingWorker<Boolean, Void>
	{
		public CleanWorker(String nodeId)
		{
			mNodeId = nodeId;
		}

		@Override
		protected Boolean doInBackground() throws Exception
		{
			try
			{
				// With mode "CL" the proxy's result is cast to Boolean. The exception is printed
				// here, because yes never reads this worker's outcome.
				return (Boolean)getCloudProxy().ImportTicketFromCloud(mNodeId,"CL",UserInfo.Who().toString2());
			}
			catch(Exception e)
			{
				e.printStackTrace();
				throw e;
			}
		}

		private String mNodeId;
	}

}
