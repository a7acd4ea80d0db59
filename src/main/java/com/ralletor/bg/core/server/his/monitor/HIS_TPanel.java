package com.ralletor.bg.core.server.his.monitor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.his.server.HIS_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.FileResourceMgr;
import com.ralletor.bg.core.server.ui.GenChooser.GenChooser;
import com.ralletor.bg.core.server.ui.GenChooser.IResourceMgr;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter_Ext;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TScopeBar;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TSearchHandler;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TNewTaskFrame;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TSWFTTaskFrame;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Panel with the scope bar on top and a scroll pane below whose view switches between the search
 * hint and the task table. Only the constructor's fields are set before build(), so the table,
 * search field, scope bar and search handler getters return null until build() has run.
 */
class HIS_TPanel
	extends JPanel
	implements BG_IFreeable
{
	private HIS_TTable iTable;
	private JPanel iInfoPanel;
	private JScrollPane iScrollPane;
	private HIS_TController iController;

	private GenChooser iChooser;
	private IResourceMgr iResourceManager;

	// Current selected XML file
	private BG_TURL iXmlFile;	

	private PL_TScopeBar iScopeBar;
	private PL_TSearchHandler iSearchHandler;
	private BG_TPredicateDebouncer iPredicateDebouncer;
	private BG_TSearchField iSearchField;
	
	private String iStatus; // displayed in Pilot status bar

	/**
	 * Return the keyboard shortcut for showing the derived tasks.
	 * @return The keyboard shortcut.
	 */
	private static KeyStroke getDerivedTasksKeyStroke()
	{
		// The platform menu shortcut key plus Shift plus F11. The two masks are separate bits, so
		// adding them combines them.
		return KeyStroke.getKeyStroke(KeyEvent.VK_F11, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + InputEvent.SHIFT_MASK);
	}
	 
	/**
	 * The derived-tasks shortcut fires while focus is anywhere inside this panel.
	 */
	public HIS_TPanel(
		HIS_TController controller)
	{
		iController = controller;
		
		iInfoPanel = new SearchInfoPanel();

		registerKeyboardAction(
			new SetDerivedTasksAction(),
			getDerivedTasksKeyStroke(),
			WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);	
	}
	
	public HIS_TTable getTable()
	{
		return iTable;
	}
	
	public BG_TSearchField getSearchField()
	{
		return iSearchField;
	}
	
	public PL_TScopeBar getScopeBar()
	{
		return iScopeBar;
	}
	
	public PL_ISearchHandler getSearchHandler()
	{
		return iSearchHandler;
	}

	/**
	 * Build the panel and setup the listeners.
	 */
	public void build()	
	{	
		iSearchField = new BG_TSearchField();
		iPredicateDebouncer = new BG_TPredicateDebouncer();
		// Live updating is off, so typing does not filter the table; the predicate only reaches
		// the model when Apply calls updatePredicate().
		iPredicateDebouncer.setLiveUpdatingEnabled(false);

		iScopeBar = createScopeBar(iSearchField);
		iSearchHandler = new PL_TSearchHandler(iScopeBar);
		
		iTable = new HIS_TTable(iController.getTableModel());
		// The table has no popup of its own and uses the one set on the viewport once it is shown
		// there.
		iTable.setInheritsPopupMenu(true);
		
		// The scroll pane starts on the info panel; FilterAppliedHandler swaps in the table and
		// FilterCancelledHandler swaps it back.
		iScrollPane = new BG_TScrollPane(iInfoPanel);
		iScrollPane.setBorder(BorderFactory.createEmptyBorder());
		iScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		iScrollPane.getViewport().setComponentPopupMenu(createPopupMenu());		

		setLayout(new BorderLayout());
		add(iScopeBar, BorderLayout.NORTH);
		add(iScrollPane, BorderLayout.CENTER);
		
		// Setup the listeners.
		iTable.addMouseListener(new MouseHandler());
		iTable.registerKeyboardAction(new OpenTaskAction(), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JPanel.WHEN_FOCUSED);
		// Whenever the debouncer publishes a predicate, the table model is refiltered and
		// reloaded.
		iPredicateDebouncer.addPropertyChangeListener("predicate", new FilterChangeHandler());
		iSearchField.addActionListener(new ApplyFilterAction());
		// Enter anywhere inside the scope bar runs the same path as clicking Apply.
		iScopeBar.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "applyFilterAction");
		iScopeBar.getActionMap().put("applyFilterAction", new ApplyFilterAction());
	}
	
	public JPopupMenu createPopupMenu()
	{
		return iController.getMenu().createPopupMenu();
	}
	
	public Dimension getPreferredSize()
	{
		if (BG_TUtils.RunningOnMac9())
			return new Dimension(800,410);
		else
			return new Dimension(1000,610);
	}

	public void BGFree()
	{
	}
	
	/**
	 * Show the dialog to select the XML file.
	 * @param title The title of the dialog
	 */
	protected BG_TURL showXMLDialog(
		String title)
	{
		BG_TURL url = null;
		
		// The chooser is created lazily, at most once. If creation throws, iChooser stays null so
		// the next call tries again. A resource manager that was already created is kept for that
		// retry.
		if (iChooser == null) // first check before doing any synchronization
		{
			synchronized(this)
			{
				if (iChooser == null) // check again on errors to allow for retry.
				{
					try 
					{
						if(iResourceManager == null)
							iResourceManager = new FileResourceMgr(iController.getProxyProvider().GetHost());

						// create chooser with filter
						iChooser = new GenChooser(iResourceManager);
						
						ResourceFilter_Ext extension_filter_xml = new ResourceFilter_Ext(
							"xml" , Loc.translate("his.type.xmlfiles") + " (*.xml)");
						
						iChooser.addChoosableFileFilter(extension_filter_xml);
						
						iChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
					}
					catch (Exception ex) 
					{
						ex.printStackTrace();
					}
				}
			}
		}
		
		// If the chooser could not be created, no dialog is shown and null is returned.
		if (iChooser != null) // OK or error, initialized?
		{
			iChooser.setDialogTitle(title);

			try
			{
				// Reopens the dialog at the location of the last chosen file.
				if(iXmlFile != null)
				{
					FileResource res = new FileResource(iXmlFile, true);
					
					try
					{
						iChooser.setCurrentDirectory(res);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}						
				}

				if ( iChooser.showDialog(SwingUtilities.getAncestorOfClass(Frame.class, this),
					 					  Loc.translate("applications.caption.OK") ) == JFileChooser.APPROVE_OPTION )   // show GenChooser
				{
					FileResource selectedRes = (FileResource)iChooser.getSelectedFile(); // read the selected XML file		

					// If nothing or a directory was chosen, the user is warned and the dialog
					// reopens in that directory. The result of that nested call is returned, so
					// each retry adds one level of recursion.
					if(selectedRes == null || selectedRes.isDirectory())
					{
						Msg.warning(this, Loc.translate("his.caption.selectthefile"));
						iChooser.setCurrentDirectory(selectedRes);
						url = showXMLDialog(title);
					}
					else
					{
						iXmlFile = selectedRes.getURL();
	
						// A name without an extension gets ".xml" added, e.g. "report" becomes
						// "report.xml".
						if (iXmlFile.Extension().equals("")) // add extension when missing
							iXmlFile = new BG_TURL(iXmlFile.Parent(),iXmlFile.FileName() + ".xml");
							
						url = iXmlFile;
					}
				}
			} 
			catch(Exception e) 
			{
				e.printStackTrace();
				url = null;
			}
		}
		
		return url;
	}
	
	/**
	 * Show the new task panel, displaying the details of the ticket.
	 */
	protected void showTaskDialog()
	{
		// Columns read here: 0 is the task ID, 1 is the kind ("sub" rows have no ticket), and 3 is
		// the task type. One frame opens for each selected row, and the busy state is always
		// cleared in finally.
		int selectedRows[] = iTable.getSelectedRows();		

		BGUtilities.setGlobalBusyOn(this);
		
		try
		{
			if(selectedRows.length == 0)
			{
				Msg.warning(this, Loc.translate("his.caption.firstSelectATaskInTheTable"));
			}
			else
			{		        
		        for(int i = 0; i < selectedRows.length; i++)
		        {
		        	if(((String)iController.getTableModel().getValueAt(selectedRows[i], 1)).equals("sub"))
		        	{
		        		Msg.error(this, Loc.translate("his.error.subtasknoticket"));
		        	}
		        	else
		        	{
		        		showTaskDialog(	(String)iController.getTableModel().getValueAt(selectedRows[i], 0),
					        			(String)iController.getTableModel().getValueAt(selectedRows[i], 3));
				    }
		        }
			}
			
		}
		finally
		{
			BGUtilities.setGlobalBusyOff(this);
		}
	}

	/**
	 * Show the task details in a task frame. It will show a different frame for a new task and for a SWFT task.
	 * @param pId Task ID
	 * @param pTaskType Type of task
	 */
	protected void showTaskDialog(
		String pId,
		String pTaskType)
	{
		Frame f = null;
		
		try
		{
			// Get the ticket.
			final AT_TTicket ticket = iController.getTableModel().getTaskTicket(pId);
			
			// "swft" tickets get the SWFT frame, which also monitors the task by ID. All other
			// tickets get the generic task frame.
			if(ticket.TaskName().equals("swft"))
			{
				final TGFS_TSWFTTaskFrame frame = new TGFS_TSWFTTaskFrame(iController.getProxyProvider());
				
				frame.Set(ticket, "his");
				frame.monitorTask(pId);
				f = frame;
			}
			else
			{
				final TGFS_TNewTaskFrame frame = new TGFS_TNewTaskFrame(iController.getProxyProvider());

				frame.Set(ticket);
				f = frame;
			}
			
			
			f.setTitle(Loc.translate("his.title.opentask", pTaskType, pId));
			f.pack();
			// A null anchor centres the frame on the screen.
			f.setLocationRelativeTo(null);
			f.setVisible(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Msg.error(this, Loc.translate("his.error.couldnotretrievetask", pId));
		}
	}

	/**
	 * Only the first selected row is used. Any exception while reading it leaves relatedTasks
	 * null, which is reported as "no related tasks". There is no finally, so every return path
	 * must clear the busy state itself.
	 */
	protected void showRelatedWFTasks()
	{
		BGUtilities.setGlobalBusyOn(this);

		Object[][] relatedTasks = null;
		String taskid= "";
		
		try
		{
			int selection = iTable.getSelectedRow();

			taskid = (String)iController.getTableModel().getValueAt(selection, 0);
			relatedTasks = iController.getTableModel().getRelatedTasks(taskid);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (relatedTasks == null)
		{
			Msg.error(this, Loc.translate("his.error.norelatedtasks"));
			BGUtilities.setGlobalBusyOff(this);
			return;
		}
		
		try
		{
			Window win = SwingUtilities.windowForComponent(this);
			HIS_TIDListDialog page = new HIS_TIDListDialog(win, taskid, relatedTasks, iController.getProxyProvider());
			page.setVisible(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Msg.error(this, Loc.translate("his.error.couldnotshowrelatedtasks", e.toString()));
		}
		
		BGUtilities.setGlobalBusyOff(this);
	}

	protected void setStatus(
		String pStatus)
	{
		// An event fires only when the new status differs from the old one.
		String old = iStatus;
		iStatus = pStatus;
		// Update the Pilot status bar.
		firePropertyChange("status", old, pStatus);
	}
	
	protected void setBusy(
	    boolean pBusy)
    {
		// call Pilot to make the plugin busy
		firePropertyChange("busy", !pBusy, pBusy);
	}
	
	/**
	 * Shows or hides the status in the status bar without changing iStatus. If iStatus is "",
	 * neither call fires an event.
	 */
	private void setStatusVisible(
		boolean visible)
	{
		if(visible)
		{
			firePropertyChange("status", "", iStatus);
		}
		else
		{
			firePropertyChange("status", iStatus, "");
		}
		
	}

	/**
	 * Create the scope bar with the templates. 
	 * @return The scope bar, fully initialized with filter and scope editor.
	 */
	private PL_TScopeBar createScopeBar(BG_TSearchField pSearchField)
	{
		// Create the default predicate.
		BG_TCompoundPredicate defaultPredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, 
																			new BG_IPredicate[] { 
																				new BG_TComparisonPredicate(HIS_TProxy.ColumnName((short) 8),
																											BG_IRule.createDefaultRule(BG_TDateRule.class))
			});
		
		// Get the templates and initialize the predicate editor with them.
		List lTemplates = HIS_TFilter.getTemplates();
		// Every template must be a BG_TTemplate, or toArray throws ArrayStoreException.
		BG_TTemplate[] lTemplateNames = new BG_TTemplate[lTemplates.size()];
		lTemplates.toArray(lTemplateNames);

		BG_TPredicateEditor lFilterEditor = new BG_TPredicateEditor();
		lFilterEditor.setTemplates(lTemplateNames);
		
		// Search columns 7 and 3 pair by position with the FILE_NAME and TASK_TYPE labels below,
		// so both arrays must keep the same order.
		String[] lColumnNames = new String[] { HIS_TProxy.ColumnName((short) 7),
											  HIS_TProxy.ColumnName((short) 3) };
		
		BG_TScopeEditor lScopeEditor = new BG_TScopeEditor(lColumnNames, 
															new String[] { Loc.translate("tasksplugin.scopebutton.FILE_NAME"), 
																		   Loc.translate("tasksplugin.scopebutton.TASK_TYPE") });
		lScopeEditor.setSearchField(pSearchField);

		HIS_TFilterProvider lFilterProvider = new HIS_TFilterProvider();
		
		PL_TScopeBar lScopeBar = new PL_TScopeBar();
		lScopeBar.setAddToSideBarAllowed(false);
		lScopeBar.setHideScopeBarAllowed(false);
		lScopeBar.setSearchField(pSearchField);
		lScopeBar.setScopeEditor(lScopeEditor);
		lScopeBar.setPredicateEditor(lFilterEditor);
		lScopeBar.setDefaultPredicate(defaultPredicate);
		lScopeBar.setFilterProvider(lFilterProvider);
		
		lScopeBar.getApplyButton().setVisible(true);
		lScopeBar.getSaveButton().setVisible(true);
		
		// Cancel, Apply and scope bar predicate changes drive the view switching and feed the
		// debouncer.
		lScopeBar.getCancelButton().addActionListener(new FilterCancelledHandler());
		lScopeBar.getApplyButton().addActionListener(new FilterAppliedHandler());
		lScopeBar.addPropertyChangeListener("predicate", new PredicateChangeHandler());
	
		return lScopeBar;
	}

	/**
	 * The info panel shown when entering the plugin. It will tell the user to 
	 * select the search criteria.
	 */
	private class SearchInfoPanel
		extends JPanel
	{
		public SearchInfoPanel()
		{
			setOpaque(true);
			setBackground(Color.WHITE);
			
			JLabel label = new JLabel(Loc.translate("his.info.searchhistory"));
			label.setForeground(new Color(132,132,132));
			label.setFont(label.getFont().deriveFont(Font.BOLD, 17f));

			setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weighty = 1;
			add(Box.createVerticalGlue(), gbc);

			gbc.gridy++;
			gbc.weighty = 0;
			add(label, gbc);

			gbc.gridy++;
			gbc.weighty = 4;
			add(Box.createVerticalGlue(), gbc);
		}
	}
	
	/**
	 * Toggles the display of derived tasks in the table. 
	 */
	private class SetDerivedTasksAction
		implements ActionListener
	{
		public SetDerivedTasksAction()
		{
		}

		/**
		 * Switch derived tasks on or off and refresh the table.
		 */
		public void actionPerformed(ActionEvent pEvent)
		{
			// Toggles the derived-tasks flag and reloads the model. The "on" message includes the
			// shortcut text, for example the modifiers followed by " F11".
			if(!iController.getTableModel().showDerivedTasksOn())
			{
				KeyStroke keyStroke = getDerivedTasksKeyStroke();
				Msg.warning(HIS_TPanel.this, 
						Loc.translate("his.info.derivedtaskson", KeyEvent.getKeyModifiersText(keyStroke.getModifiers()) + " " + KeyEvent.getKeyText(keyStroke.getKeyCode())));
				iController.getTableModel().showDerivedTasks(true);
				iController.getTableModel().refreshModel();
			}
			else
			{
				Msg.warning(HIS_TPanel.this, 
						Loc.translate("his.info.derivedtasksoff"));
				iController.getTableModel().showDerivedTasks(false);
				iController.getTableModel().refreshModel();
			}
		}
	}

	/**
	 * Apply the filter by pressing the Apply button of the scope bar.
	 */
	private class ApplyFilterAction extends AbstractAction
	{
		@Override
		public void actionPerformed(ActionEvent pE)
		{
			// Clicking the button programmatically makes Enter go through FilterAppliedHandler,
			// exactly like the button itself.
			iScopeBar.getApplyButton().doClick();
		}		
	}
	
	/**
	 * Action that will open the task frame.
	 */
	private class OpenTaskAction
		implements ActionListener
	{
		public void actionPerformed(ActionEvent pEvent)
		{
			showTaskDialog();
		}
	}
	
	/**
	 * Mouse adapter that listens to double-clicks and will open the selected task.
	 */
	private class MouseHandler 
		extends MouseAdapter
	{
		public void mouseClicked(MouseEvent pEvent)
		{
			// On double-click, open up the ticket for monitoring.
			if(pEvent.getButton() == MouseEvent.BUTTON1 && pEvent.getClickCount() == 2)
			{
				showTaskDialog();
			}
		}
	}
	
	/**
	 * FilterChangeHandler is used to react upon filter changes on the command bar
	 */
	private class FilterChangeHandler
		implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent e)
		{
			// Reads the predicate from the scope bar rather than from the event.
			if(iController.getTableModel() != null)
			{
				iController.getTableModel().setPredicate(iScopeBar.getPredicate());
				iController.getTableModel().refreshModel();
			}
		}
	}
	
	/**
	 * Clears the selection and shows the info panel when the filter is cancelled.
	 */
	private class FilterCancelledHandler
		implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			iTable.clearSelection();
			// Activate the info panel and hide the status.
			iScrollPane.setViewportView(iInfoPanel);
			setStatusVisible(false);
		}
	}
	
	/**
	 * Applies the filter and shows the table when the Apply button is pressed.
	 */
	private class FilterAppliedHandler
		implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// Apply the filter to the table model. 
			if(iController.getState() != 0
				|| iScopeBar.getPredicate() != null)
			{
				iPredicateDebouncer.updatePredicate();
			}
			else if(iController.getTableModel() != null)
			{
				// The user cleared the predicate so force a table refresh.
				iController.getTableModel().setPredicate(iScopeBar.getPredicate());
				iController.getTableModel().refreshModel();
			}
			
			// Show the table.
			iScrollPane.setViewportView(iTable);
			
			// Set the status so it displays the tasks number.
			setStatusVisible(true);
		}
	}
	
	/**
	 * Passes predicate changes of the scope bar on to the debouncer.
	 */
	private class PredicateChangeHandler
		implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent pEvent)
		{
			// Update the predicate in the input-throttling predicate debouncer.
			iPredicateDebouncer.setPredicate((BG_IPredicate)pEvent.getNewValue());
		}
 	}
}
