package com.ralletor.bg.core.server.ui.pilot2.plugins.cloudjobs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.borders.BG_TTableBorder;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTableModel;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.server.cloud.map.clt.CM_TS2Job;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PL_TActiveCloudJobSelectionDialog extends BG_TOptionDialog
{
	/**
	 * One map shared by every dialog instance, whatever the owner. It stays null until the first
	 * dialog is disposed or setUserSettings is called.
	 */
	private static Map<String, Object> sUserSettings;
	private PL_TActiveCloudJobsTable mTable;
	private CM_TS2Job mSelectedJob;
	private ListSelectionHandler mListSelectionHandler;
	private FilterChangeHandler mFilterChangeHandler = new FilterChangeHandler();
	private BG_TSearchField mSearchField;
	private BG_TPredicateDebouncer mPredicateDebouncer;
	private boolean mShowTemplates = false;

	/**
	 * Store the user settings that are applied to newly created dialogs
	 *
	 * @param owner
	 *            the owner window
	 * @param settings
	 *            the loaded user settings
	 */
	public static void setUserSettings(Window owner, Map<String, Object> settings)
	{
		sUserSettings = settings;
	}

	/**
	 * Provide the stored user settings
	 *
	 * @param owner
	 *            the owner window
	 * @return the user settings
	 */
	public static Map<String, Object> getUserSettings(Window owner)
	{
		return sUserSettings;
	}

	/**
	 * Constructor
	 * 
	 * @param owner
	 * @param showTemplates
	 */
	public PL_TActiveCloudJobSelectionDialog(Window owner, boolean showTemplates)
	{
		this(owner, Loc.translate("pilot2.title.select"), showTemplates);
	}

	/**
	 * Constructor
	 * 
	 * @param owner
	 * @param title
	 * @param showTemplates
	 */
	public PL_TActiveCloudJobSelectionDialog(Window owner, String title, boolean showTemplates)
	{
		super(owner);

		setTitle(title);
		setModal(true);
		
		mShowTemplates = showTemplates;

		build();

		// Applied only after build(), because setUserSettings(Map) writes into mTable, which
		// build() creates.
		if (sUserSettings != null)
		{
			setUserSettings(sUserSettings);
		}
		// Center the dialog
		setLocationRelativeTo(null);
	}
	
	/**
	 * Convenience method: shows the dialog and returns the selected job
	 * @param owner
	 * @param showTemplates
	 * @return the selected job, or null
	 */
	public static CM_TS2Job chooseJob(Window owner, boolean showTemplates)
	{
		// The data is loaded before showing, because nothing else triggers the first query until
		// the filter or sort changes.
		PL_TActiveCloudJobSelectionDialog dlg = new PL_TActiveCloudJobSelectionDialog(owner, showTemplates);
		dlg.refresh();
		// The dialog is modal, so this blocks until it closes. The result is null after Cancel or
		// a close, or unless exactly one row was selected at that point.
		dlg.show();
		return dlg.getSelectedJob();		
	}	
	

	public void showDialog()
	{
		// The packed size becomes the floor, so the user cannot shrink the dialog below its
		// layout.
		setMinimumSize(getSize());
		this.setVisible(true);
	}

	/**
	 * Set the action button text
	 * 
	 * @param aActionText
	 *            the text of the action button
	 */
	public void SetActionButtonText(String aActionText)
	{
		getYesButton().setText(aActionText);
	}


	public CM_TS2Job getSelectedJob()
	{
		return mSelectedJob;
	}

	
	@Override
	public Dimension getPreferredSize()
	{
		Dimension preferredSize = super.getPreferredSize();
		// Enforces a minimum width of 600, e.g. a packed width of 480 becomes 600 and 750 stays
		// 750.
		preferredSize.width = Math.max(600, preferredSize.width);
		return preferredSize;
	}

	@Override
	public void yes()
	{
		super.yes();
	}
	
	@Override
	public void cancel()
	{
		// A cancelled or closed dialog returns no job, whatever row was selected.
		mSelectedJob = null;
		super.cancel();
	}

	@Override
	public void dispose()
	{
		BG_TFree.BGFree(getContentPane());

		if (mTable != null)
		{
			// The table preferences are saved before mTable is cleared below, and become the
			// defaults for the next dialog.
			Hashtable<String, Object> settings = getUserSettings();
			setUserSettings(this.getOwner(), settings);
		}

		if (mPredicateDebouncer != null)
		{
			// Detached so a late debounced predicate cannot call refresh() after mTable is set to
			// null.
			mPredicateDebouncer.removePropertyChangeListener("predicate", mFilterChangeHandler);
		}

		if (mTable != null)
		{
			mTable.getSelectionModel().removeListSelectionListener(mListSelectionHandler);
			mTable = null;
		}

		super.dispose();
	}

	private void build()
	{
		// Closing the window therefore runs dispose(), which saves the table settings.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		JPanel contentPane = new JPanel();
		try
		{
			mSearchField = new BG_TSearchField();

			// Setup the search criteria editor
			//
			BG_TScopeEditor scopeEditor = new BG_TScopeEditor(new String[] {"ec_s@jobId.norm",
																	  "ec_s@descriptiveName"},
			                                                  new String[] {Loc.translate("p.col.ordernr"),
																Loc.translate("p.col.jobname")});
			scopeEditor.setSearchField(mSearchField);
			// Chain: scope editor predicate, then debouncer, then FilterChangeHandler, then
			// refresh(). Each edit of the search field reaches the server only after debouncing.
			scopeEditor.addPropertyChangeListener("predicate", new PredicateChangeHandler());

			// debounce the predicate
			//
			mPredicateDebouncer = new BG_TPredicateDebouncer();
			mPredicateDebouncer.addPropertyChangeListener("predicate", mFilterChangeHandler);

			// Setup the table
			//
			mTable = new PL_TActiveCloudJobsTable(mShowTemplates);
			mTable.setVisibleRowCount(18);

			// Disable enter key in table
			//
			final KeyStroke enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
			InputMap inputMap = mTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

			// Enter is removed from the parent input map, so the table does not consume it and the
			// default Yes button receives it.
			inputMap.getParent().remove(enterKey);
			
			// Add the table in the jscrollpane
			//						
			JScrollPane scrollPane = new BG_TScrollPane(mTable);
			
			// Construct the top part : search field on the right
			//			
			JPanel topSouthPanel = new JPanel();
			topSouthPanel.setLayout(new BoxLayout(topSouthPanel, BoxLayout.LINE_AXIS));

			topSouthPanel.add(Box.createHorizontalGlue());
			topSouthPanel.add(mSearchField);			
			
			JPanel tableWrapper = new JPanel();
			tableWrapper.setLayout(new BorderLayout());
			tableWrapper.add(scrollPane, BorderLayout.CENTER);
			
			// layout the contentPane
			//
			contentPane.setLayout(new BorderLayout(0, 7));
			contentPane.add(topSouthPanel, BorderLayout.NORTH);	// north = search field
			contentPane.add(tableWrapper, BorderLayout.CENTER); // center = jobtable
						

			// Set our own border
			//
			if (BG_TSystem.MAC_OS_X)
			{
				// mac has its special design
				Insets insets = getContentInsets();

				tableWrapper.setBorder(	new MatteBorder(1, 0, 1, 0, BG_TTableBorder.TOP_COLOR));
				scrollPane.setBorder(BorderFactory.createEmptyBorder());
				topSouthPanel.setBorder(new EmptyBorder(0, 5, 0, 5));
				// Keeps the bottom inset but drops the side insets, so the matte lines span the
				// full width.
				setContentInsets(new Insets(7, 0, insets.bottom, 0));
			}
			else
			{
				// For any other OS
				// set the 'items' border
				//
				tableWrapper.setBorder(scrollPane.getBorder());
				scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));				
			}

			// Attach listeners
			//
			mListSelectionHandler = this.new ListSelectionHandler();
			mTable.addMouseListener(new DoubleClickHandler());
			mTable.getSelectionModel().addListSelectionListener(mListSelectionHandler);
		}
		catch (Exception exception)
		{
			exception.printStackTrace();

			GridBagConstraints constraints = new GridBagConstraints();
			// On failure the dialog shows this label where the table would be.
			contentPane.add(new JLabel("Could not create the jobtable due to the following exception: \n" + exception.toString()), constraints);
			getContentPane().add(contentPane);
		}

		setContent(contentPane);

		// Set the button info
		//
		getYesButton().setText(getTitle());
		// Stays disabled until exactly one row is selected; see ListSelectionHandler.
		getYesButton().setEnabled(false);
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);

		setDefaultButton(getYesButton());
		setDefaultCancelButton(getCancelButton());

		// Pack (resize) the frame
		//
		pack();

		// Set focus to the search field
		//
		mSearchField.requestFocusInWindow();
	}

	/**
	 * 
	 * @return the current table settings
	 */
	private Hashtable<String, Object> getUserSettings()
	{
		Hashtable<String, Object> userSettings = new Hashtable<String, Object>();
		// The key must match the one read in setUserSettings.
		userSettings.put("TablePreferences", mTable.getPreferences());
		return userSettings;
	}

	/**
	 * 
	 * @param userSettings
	 */
	private void setUserSettings(Map<String, Object> userSettings)
	{
		if (userSettings != null)
		{
			Object prefs = userSettings.get("TablePreferences");
			// A missing key passes null through to the table.
			mTable.setPreferences(prefs);
		}
	}

	//
	// Get the data that matches the predicate
	//
	private void refresh()
	{
		mTable.setPredicate(mPredicateDebouncer.getPredicate());
		// The table refresh also clears the selection, which disables Yes and resets mSelectedJob.
		mTable.refresh();
	}
	
	
	/**
	 * Updates the predicate
	 */
	private class PredicateChangeHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
			mPredicateDebouncer.setPredicate((BG_IPredicate)evt.getNewValue());
		}
	}

	/**
	 * Handle filter changes 
	 * by refreshing the data
	 */
	private class FilterChangeHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
			// Refresh the data using the filter
			refresh();
		}
	}

	/**
	 * Handle selection changes
	 * 
	 */
	private class ListSelectionHandler implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent e)
		{
			// Intermediate events during a drag are ignored, so the job is read once the selection
			// settles.
			if (!e.getValueIsAdjusting())
			{
				int[] selectedrows = mTable.getSelectedRows();

				// If one row is selected, then select the job
				if (selectedrows.length == 1)
				{
					BG_TScrollTableModel tablemodel = (BG_TScrollTableModel) mTable.getModel();

					mSelectedJob = (CM_TS2Job) tablemodel.getCachedElementAt(selectedrows[0]);

					// Enable to yes button
					getYesButton().setEnabled(true);
				}
				else
				{
					mSelectedJob = null;

					// Disable the yes button
					getYesButton().setEnabled(false);
				}
			}
		}
	}

	/**
	 * Handles the double click on a table cell.
	 * 
	 * 
	 */
	private class DoubleClickHandler extends MouseAdapter
	{
		public void mouseClicked(MouseEvent evt)
		{
			// A left double-click accepts the dialog, the same as pressing Yes.
			if (evt.getButton() == MouseEvent.BUTTON1 && evt.getClickCount() == 2)
			{
				yes();
			}
		}
	}
}
