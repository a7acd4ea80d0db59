/*
 * A modal dialog that lets the user pick one job from a job table and delete jobs through a
 * context menu. The table's contents come from two sources that refresh() combines: a saved filter
 * chosen in the combo box, and a search predicate from the scope bar that is first routed through
 * a debouncer. The ID of the chosen filter is written to the system property "pilot.jobfilter",
 * and showDialog reads it back, so the choice carries over to later dialogs in the same JVM. Table
 * preferences live in a static map that dispose saves and the constructor restores. Job create and
 * delete events from the event broker keep the rows current while the dialog is open.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.borders.BG_TTableBorder;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilter;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilterComboBox;
import com.ralletor.bg.core.server.ui.pilot2.jobs.filters.PL_TJobOverviewFilter;
import com.ralletor.bg.core.server.ui.pilot2.plugins.joboverview.PL_TJobOverviewFilterProvider;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PL_TSelectionDialog extends BG_TOptionDialog
{
	/**
	 * Shared by every instance; the Window argument of the static accessors is ignored, so all
	 * owners see the same map.
	 */
	private static Map<String, Object> sUserSettings;
	
	private PL_TJobTable mTable;
	private Action mDeleteAction;
	private JPopupMenu mPopupMenu;
	/**
	 * Set by yes() and cleared by cancel(), so it is the caller's result once the modal setVisible
	 * returns.
	 */
	private PL_TJobElement mSelectedJob;
	private EventBrokerHandler mEventBrokerHandler;
	private ListSelectionHandler mListSelectionHandler;
	private FilterChangeHandler mFilterChangeHandler;
	private PL_TJobOverviewFilterProvider mFilterProvider;
	
	private BG_TSearchField mSearchField;
	private PL_TFilterComboBox mFilterComboBox;
	private PL_TJobScopeBar mScopeBar;
	private SQL_TQueryBuilder mQueryBuilder;
	private BG_TPredicateDebouncer mPredicateDebouncer;
	
	public static void setUserSettings(Window owner, Map<String, Object> userSettings)
	{
		sUserSettings = userSettings;
	}
	
	public static Map<String, Object> getUserSettings(Window owner)
	{
		return sUserSettings;
	}
	
	public PL_TSelectionDialog(Window owner)
	{
		this(owner, Loc.translate("pilot2.title.select"));
	}
	
	/**
	 * The order matters: the filter handler must exist before build() registers it with the
	 * debouncer, and settings can only be restored after build() has created the table.
	 */
	public PL_TSelectionDialog(Window owner, String title)
	{
		super(owner);
		
		mFilterChangeHandler = new FilterChangeHandler();
		
		setTitle(title);
		setModal(true);
		build();
		
		if(sUserSettings != null) setUserSettings(sUserSettings);
		
		startListening();
		setLocationRelativeTo(null);
	}
	
	/**
	 * The minimum size is taken from the packed size, so the dialog can grow but not shrink below
	 * its initial layout. A restore failure is only printed, so the dialog is still shown.
	 */
	public void showDialog()
	{
		setMinimumSize(getSize());
		
		// Restore the filter selection
		try
		{
			String lastFilterName = System.getProperty("pilot.jobfilter");
			// JobFilterHandler stores the literal string "null" when no filter is selected; it is
			// turned back into a real null here.
			if("null".equals(lastFilterName)) lastFilterName = null;
			mFilterComboBox.setSelectedFilterID(lastFilterName);
		}
		catch(Exception e) { e.printStackTrace(); }
		
		// The dialog is modal, so this blocks until the dialog closes. GetSelectedJob is
		// meaningful only after that.
		setVisible(true);
	}
	
	public PL_TJobElement GetSelectedJob()
	{
		return mSelectedJob;
	}
	
	public void SetActionButtonText(String text)
	{
		this.getYesButton().setText(text);
	}
	
	/**
	 * Enforces a width of at least 600 pixels: a packed width of 480 becomes 600, while 720 stays
	 * 720.
	 */
	@Override
	public Dimension getPreferredSize()
	{
		Dimension preferred = super.getPreferredSize();
		preferred.width = Math.max(600, preferred.width);
		return preferred;
	}
	
	@Override
	public void yes()
	{
		// The job is read before super.yes() because closing can reach dispose(), which releases
		// and nulls the table.
		mSelectedJob = mTable.getSelectedJob();
		super.yes();
	}
	
	@Override
	public void cancel()
	{
		mSelectedJob = null;
		super.cancel();
	}
	
	/**
	 * Settings are captured before the table is freed, because getUserSettings reads the live
	 * table. Every listener is detached before its field is nulled, so late broker events or
	 * property changes no longer reach a released table.
	 */
	@Override
	public void dispose()
	{
		BG_TFree.BGFree(this.getContentPane());
		if(mTable != null) 
		{
			Hashtable<String, Object> settings = getUserSettings();
			setUserSettings(getOwner(), settings);
		}
		
		if(mPredicateDebouncer != null)
			mPredicateDebouncer.removePropertyChangeListener("predicate", mFilterChangeHandler);
		
		if(mTable != null) 
		{
			mTable.getSelectionModel().removeListSelectionListener(mListSelectionHandler);
			mTable.BGFree();
			mTable = null;
		}
		mDeleteAction = null;
		
		if(mPopupMenu != null) 
		{
			mPopupMenu.removeAll();
			mPopupMenu = null;
		}
		
		if(mEventBrokerHandler != null)
		{
			stopListening();
			mEventBrokerHandler = null;
		}
		super.dispose();
	}
	
	/**
	 * If any step in the try block throws, the fields created so far keep their values and an
	 * error label replaces the table. The button setup after the block runs in both cases.
	 */
	private void build()
	{
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		JPanel contentPane = new JPanel();
		try
		{
			// create the filter
			mFilterProvider = new PL_TJobOverviewFilterProvider();
			mFilterComboBox = new PL_TFilterComboBox(mFilterProvider);
			mFilterComboBox.setEmptyValueText(Loc.translate("pilot2.nofilter"));
			
			// create the search field
			mSearchField = new BG_TSearchField();
			
			// create the search and filter bar
			mScopeBar = new PL_TJobScopeBar(null);
			mScopeBar.setSearchField(mSearchField);
	        mScopeBar.setFilterProvider(mFilterProvider);
			
			mQueryBuilder = PL_TJobOverviewFilter.getQueryBuilder();
			
			// set up a predicate debouncer which will delay updates
			mPredicateDebouncer = new BG_TPredicateDebouncer();
			// mFilterChangeHandler was created in the constructor before build() ran, so a
			// non-null listener is registered here.
			mPredicateDebouncer.addPropertyChangeListener("predicate", mFilterChangeHandler);
			
			mTable = new PL_TJobTable();
			mTable.setVisibleRowCount(18);
			
			// use jTable only for selecting, esp. for the return key
			KeyStroke returnKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
			// Removing Enter from the parent input map stops the table from consuming it. Enter
			// then reaches the dialog's default button, which is yes.
			mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).getParent().remove(returnKey);
			
			JScrollPane scrollPane = new BG_TScrollPane(mTable);

			// Create the delete action
			mDeleteAction = new JobAction(Loc.translate("p.m.JREMOVE"), null, null, "Delete");
			// Stays disabled until ListSelectionHandler sees at least one selected row.
			mDeleteAction.setEnabled(false);
			
			// Create the popup menu
			mPopupMenu = new JPopupMenu();
			mPopupMenu.add(mDeleteAction);
			
			JPanel topPanel = new JPanel();
			topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.LINE_AXIS));
			topPanel.add(mFilterComboBox);
			topPanel.add(Box.createHorizontalGlue());
			topPanel.add(mSearchField);
			
			JPanel centerPanel = new JPanel();
			centerPanel.setLayout(new BorderLayout());
			centerPanel.add(mScopeBar, BorderLayout.NORTH);
			centerPanel.add(scrollPane, BorderLayout.CENTER);
			
			contentPane.setLayout(new BorderLayout(0, 7));
			contentPane.add(topPanel, BorderLayout.NORTH);
			contentPane.add(centerPanel, BorderLayout.CENTER);
			
			if(BG_TSystem.MAC_OS_X)
			{
				Insets ci = this.getContentInsets();
				centerPanel.setBorder(new MatteBorder(1, 0, 1, 0, BG_TTableBorder.TOP_COLOR));
				scrollPane.setBorder(BorderFactory.createEmptyBorder());
				topPanel.setBorder(new EmptyBorder(0, 5, 0, 5));
				// On macOS the horizontal content insets are dropped and a top inset of 7 is set,
				// so the table runs edge to edge between the matte lines.
				this.setContentInsets(new Insets(7, 0, ci.bottom, 0));
			}
			else
			{
			    // The scroll pane's border moves to the center panel, so one border surrounds both
			    // the scope bar and the table.
			    centerPanel.setBorder(scrollPane.getBorder());
			    scrollPane.setBorder(new EmptyBorder(0,0,0,0));
			}
			
			// Add listeners
			mListSelectionHandler = new ListSelectionHandler();
			// Filter combo changes refresh the table at once, while scope bar predicates go
			// through the debouncer first.
			mFilterComboBox.addPropertyChangeListener("selectedFilterID", new JobFilterHandler());
			mScopeBar.addPropertyChangeListener("predicate", new PredicateChangeHandler());
			mTable.addMouseListener(new DoubleClickHandler());
			mTable.addMouseListener(new ContextualMenuClickHandler());
			mTable.getSelectionModel().addListSelectionListener(mListSelectionHandler);
			
			// register search and filter keystrokes
			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "find");
	        getRootPane().getActionMap().put("find", mScopeBar.getFindAction());
	        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + InputEvent.ALT_DOWN_MASK), "search");
	        getRootPane().getActionMap().put("search", mScopeBar.getSearchAction());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			GridBagConstraints constraints = new GridBagConstraints();
			contentPane.add(new JLabel("Could not create the jobtable due to the following exception: \n" + e.toString()), constraints);
			getContentPane().add(contentPane);
		}
		
		setContent(contentPane);
		// The action button is labelled with the dialog title. It starts disabled and is enabled
		// only when exactly one row is selected.
		this.getYesButton().setText(this.getTitle());
		this.getYesButton().setEnabled(false);
		this.getYesButton().setVisible(true);
		this.getCancelButton().setVisible(true);
		this.setDefaultButton(getYesButton());
		this.setDefaultCancelButton(getCancelButton());
		pack();

		// Both stay null when the filter setup above failed; the error label is shown instead.
		if (mSearchField != null)
			mSearchField.requestFocusInWindow();
		if (mScopeBar != null)
			mScopeBar.setVisible(false);
	}
	
	/**
	 * Only the table preferences are saved, under the key "TablePreferences"; setUserSettings
	 * reads the same key.
	 */
	private Hashtable<String, Object> getUserSettings()
	{
		Hashtable<String, Object> settings = new Hashtable<String, Object>();
		settings.put("TablePreferences", mTable.getPreferences());

		return settings;
	}
	
	/**
	 * A null map is ignored. A map without the key passes null on to the table's setPreferences.
	 */
	private void setUserSettings(Map<String, Object> settings)
	{
		if(settings == null) return;
		
		Object preferences = settings.get("TablePreferences");
		mTable.setPreferences(preferences);
	}
	
	/**
	 * The broker filter asks only for "ElemServer" events, and EventBrokerHandler checks the type
	 * again. A registration failure is only printed, so the dialog then works without live
	 * updates.
	 */
	private void startListening()
	{
		mEventBrokerHandler = new EventBrokerHandler();
		Hashtable<String, String> filter = new Hashtable<String, String>(2);
		filter.put("Type", "ElemServer");
		
		BG_TEBListener listener = Finder.getEBListener();
		try
		{
			listener.AddFilter(filter);
			listener.AddEBListener(mEventBrokerHandler);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void stopListening()
	{
		Finder.getEBListener().RemoveEBListener(mEventBrokerHandler);
	}
	
	/**
	 * Asks for confirmation first, naming the job when exactly one is selected. Rows are not
	 * removed here; they disappear only when the matching JobDeleted broker event arrives. The
	 * first failed deletion stops the loop, so jobs earlier in the list stay deleted and later
	 * ones are not tried.
	 */
	private void deleteSelectedJobs()
	{
		List<PL_TJobElement> selectedJobs = mTable.getSelectedJobs();
		if(selectedJobs == null || selectedJobs.isEmpty()) return;
		
		boolean deleteJob = false;
		if(selectedJobs.size() == 1)
		{
			if(Msg.yesno(this, Loc.translate("pilot2.info.areyousuredelete", selectedJobs.get(0).getName())) == Msg.YES)
				deleteJob = true;
		}
		else
		{
			if(Msg.yesno(this, Loc.translate("pilot2.info.areyousuredeletes")) == Msg.YES)
				deleteJob = true;
		}
		
		if(deleteJob)
		{
			// A null job server ends the operation after the user has already confirmed, and
			// nothing is deleted.
			J_TProxy jobServer = Finder.getJobServer();
			if(jobServer == null)
			{
				Msg.error(this, Loc.translate("pilot.error.couldnotconnecttojobserver"));
				return;
			}
			
			for(PL_TJobElement job : selectedJobs)
			{
				if(job == null) continue;
				
				String jid = job.GetWrapper().getJID();
				try
				{
					boolean[] options = new boolean[] { false, true };
					jobServer.DeleteJob(jid, options);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					Msg.error(this, Loc.translate("pilot2.error.jobcouldnotbedeleted", job.getName(), e.toString()), e);
					break;
				}
			}
		}
	}
	
	private void addjob(String id)
	{
		mTable.AddJob(id);
	}
	
	private void removejob(String id)
	{
		mTable.RemoveJob(id);
	}
	
	/**
	 * The search predicate's filter set comes first, then the saved filter's set is added to it.
	 * If only the saved filter applies, a new set holds just that one entry, and AddAnd is added
	 * only when Size() reports more than one. With neither source, filterSet stays null when it is
	 * passed to the table.
	 */
	private void refresh()
	{
		// create a filter set using the query builder
		DB_TFilterSet filterSet = null;
		
		// first use the predicate from the search bar
		BG_IPredicate predicate = mScopeBar.getPredicate();
		if(predicate != null)
			filterSet = mQueryBuilder.createFilterSet(predicate);
		
		// next add the selected filter
		String filterID = mFilterComboBox.getSelectedFilterID();
		if(filterID != null)
		{
			PL_TFilter filter = mFilterProvider.getFilters().get(filterID);
			if(filter != null)
			{
				// The cast requires every provider filter's predicate to be a
				// BG_TCompoundPredicate.
				BG_TCompoundPredicate predicate2 = (BG_TCompoundPredicate)filter.getPredicate();
				DB_TFilterSet filterSet2 = mQueryBuilder.createFilterSet(predicate2);
				if(filterSet2 != null)
				{
					if(filterSet == null) filterSet = new DB_TFilterSet();
					filterSet.Add(filterSet2);
					if(filterSet.Size() > 1)
						filterSet.AddAnd();
				}
			}
		}
		
		mTable.initialize(filterSet);
	}
	
	//------------------------------------------------------------
	// Private classes
	//------------------------------------------------------------
	
	private class PredicateChangeHandler implements PropertyChangeListener
	{
		/**
		 * Scope bar predicates reach the debouncer rather than refresh() directly. The debouncer
		 * later fires its own "predicate" change, which FilterChangeHandler receives.
		 */
		public void propertyChange(PropertyChangeEvent e)
		{
			mPredicateDebouncer.setPredicate((BG_IPredicate) e.getNewValue());
		}
	}
	
	private class FilterChangeHandler implements PropertyChangeListener
	{
        public void propertyChange(PropertyChangeEvent e)
        {
            refresh();
        }
	}
	
	/**
	 * Refreshes right away without debouncing, then stores the choice for showDialog. A cleared
	 * filter is written as the string "null".
	 */
	private class JobFilterHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent e)
		{
		    String filterId = (String) e.getNewValue();

		    refresh();
			if(filterId != null)
				System.setProperty("pilot.jobfilter", filterId);
			else
   			    System.setProperty("pilot.jobfilter", "null");
		}
	}
	
	/**
	 * Events that are still adjusting are skipped. With zero rows, delete and yes are both
	 * disabled. With one row, both are enabled. With two or more rows, only delete is enabled,
	 * because yes returns a single job.
	 */
	private class ListSelectionHandler implements ListSelectionListener 
	{
		public void valueChanged(ListSelectionEvent e)
		{
			if (!e.getValueIsAdjusting())
			{
				int[] selectedRows = mTable.getSelectedRows();
				
				if(selectedRows.length == 0)
				{
					mDeleteAction.setEnabled(false);
					getYesButton().setEnabled(false);
				}
				else if(selectedRows.length == 1)
				{
					mDeleteAction.setEnabled(true);
					getYesButton().setEnabled(true);
				}
				else
				{
					mDeleteAction.setEnabled(true);
					getYesButton().setEnabled(false);
				}
			}
		}
    }
	
	/**
	 * Events may arrive off the Swing thread, so table changes are posted with invokeLater.
	 * Operations other than JobDeleted and JobCreated are ignored.
	 */
	private class EventBrokerHandler implements EB_IHandler
	{
		public void HandleEvent(Hashtable<?, ?> event)
		{
			if("ElemServer".equals(event.get("Type")) == false)
				return;

			// get the operation for this event
			String operation = (String)event.get("Operation");
			if(operation.equals("JobDeleted"))
			{
				// A job was deleted
				final String id = (String)event.get("ID");

				// Perform removal in the UI thread
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						removejob(id);
					}
				});
			}
			else
			{
				if(operation.equals("JobCreated"))
				{
					// A job was added
					final String jobID = (String)event.get("ID");
					
					// Perform adding of job in the UI thread
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							addjob(jobID);
						}
					});
				}
			}
		}
	}
	
	private class DoubleClickHandler extends MouseAdapter
	{
		public void mouseClicked(MouseEvent e)
		{
			// A left double-click calls yes() directly, so it takes whatever job the table reports
			// as selected.
			if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
				yes();
		}
    }
	
	/**
	 * The popup trigger is checked on both press and release, because platforms report it on
	 * different events.
	 */
	private class ContextualMenuClickHandler extends MouseAdapter
	{
		public void mouseReleased(MouseEvent e)
		{
			if (e.isPopupTrigger())
				showPopup(e);
		}
		
		public void mousePressed(MouseEvent e)
		{
			if (e.isPopupTrigger())
				showPopup(e);
		}
		
		/**
		 * If the clicked row is not already in the selection, the selection is replaced with that
		 * row, so delete acts on what was clicked. A multi-row selection is kept when one of its
		 * rows is clicked.
		 */
		private void showPopup(MouseEvent e)
		{
			// Find the row which was clicked
			int row = mTable.rowAtPoint(new Point(e.getX(), e.getY()));
			
			// Check if the clicked row is already selected
			int[] selection = mTable.getSelectedRows();
			boolean isSelected = false;
			for(int i = 0; i < selection.length; i++)
			{
				if(selection[i] == row)
				{
					isSelected = true;
					break;
				}
			}
			
			// Make sure the clicked row is selected before showing the context menu
			if(isSelected == false)
			{
				try
				{
					mTable.setRowSelectionInterval(row, row);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			
			// Show the popup menu
			mPopupMenu.show((Component)e.getSource(), e.getX(), e.getY());
		}
	}
	
	/**
	 * A generic action that stores its command string. actionPerformed handles only "Delete",
	 * which requires the "jobs.manage" permission; without it, an access message is shown and
	 * nothing is deleted.
	 */
	private class JobAction extends AbstractAction
	{
		public JobAction(String name, Icon icon, String shortDescription, String actionCommand)
		{
			super(name);
			this.putValue(AbstractAction.ACTION_COMMAND_KEY, actionCommand);
			if (icon != null)
				this.putValue(AbstractAction.SMALL_ICON, icon);
			if (shortDescription != null)
				this.putValue(AbstractAction.SHORT_DESCRIPTION, shortDescription);
		}

		public void actionPerformed(ActionEvent e)
		{
			if (e.getActionCommand().equals("Delete"))
			{
				if(BG_TPerm.UAR("jobs.manage") == false)
				{
					BG_EUARException.Msg(PL_TSelectionDialog.this, new BG_EUARException("jobs.manage"));
					return;
				}
								
				deleteSelectedJobs();
			}
		}
	}
	
}
