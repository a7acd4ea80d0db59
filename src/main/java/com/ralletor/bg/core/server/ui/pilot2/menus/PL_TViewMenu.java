/*
 * Builds the View menu. It shows or hides parts of the frame, opens the favorites organizer, lists
 * ticket filters and refreshes the frame. Check box items bound to ViewAction instances toggle the
 * toolbar, status bar, navigation bar and task monitor, and the SetShow methods push the frame's
 * state back into those actions through SELECTED_KEY. ViewAction.actionPerformed finds the owning
 * PL_TFrame and calls the matching setter, rebuilding the panel when the layout changes. The
 * ticket filter items come from a TGFS_TTicketFilterMenu, which BGFree releases before the parent
 * menu.
 */
package com.ralletor.bg.core.server.ui.pilot2.menus;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrame;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFavoriteOrganizer;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketFilterMenu;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketFilterModel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class PL_TViewMenu extends PL_TMenu {

	////////////////////////////////////////////////////////////////////
	// MEMBERS
	////////////////////////////////////////////////////////////////////
		
	
		/** TGF_TTicketFilterMenu. */
		private TGFS_TTicketFilterMenu iTicketFilterMenu;
	
		/**
		 * Kept as fields so the SetShow methods and the two getters can reach the same actions the
		 * check box items are bound to.
		 */
		private ViewAction iAcViewTB;
		
		private ViewAction iAcViewStatusBar;
		private ViewAction iAcViewNavBar;
		private ViewAction iAcViewTasks; 
		private ViewAction iAcOrgFav;
		
		private ViewAction iAcColumns; 
		private ViewAction iAcRefresh;
		private ViewAction iAcViewSearchCriteria;
	
	
	////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	////////////////////////////////////////////////////////////////////
		
		public PL_TViewMenu(PL_TFrameContext context, boolean default_menu_bar) {
			super(context, Loc.translate("p.m.VIEW"), default_menu_bar);
		
			// As in the other menus, count tracks items added since the last separator, so a
			// separator appears only after a group that actually added something.
			int count = 0;
		
			// View toolbar
			iAcViewTB = new ViewAction (
					Loc.translate("p.m.VIEWTB"),
					null,
					"viewtoolbar"
			);
			iAcViewTB.putValue(AbstractAction.LONG_DESCRIPTION, Loc.translate("p.tt.VIEWTB")); // koppeling met resource bundle
			if (CreateCheckBoxItem(iAcViewTB,"viewtoolbar"))
				count++;
		
			
			// Statusbar
			iAcViewStatusBar  = new ViewAction(
					Loc.translate("p.m.VIEWSTATUSBAR"),
					null,
					"viewstatusbar"
			);
			iAcViewStatusBar.putValue(AbstractAction.LONG_DESCRIPTION, Loc.translate("p.tt.VIEWSTATUSBAR")); // koppeling met resource bundle
			
			if (CreateCheckBoxItem(iAcViewStatusBar,"viewstatusbar"))
				count++;
		
			// view navigation bar 
			iAcViewNavBar = new ViewAction( 	
					Loc.translate("p.m.VIEWNAVBAR"),
					null,
					"viewnavbar"
			);
			iAcViewNavBar.putValue(AbstractAction.LONG_DESCRIPTION, Loc.translate("p.tt.VIEWNAVBAR")); // koppeling met resource bundle
			if (CreateCheckBoxItem(iAcViewNavBar,"viewnavbar"))
				count++;
			
			// View taskm onitor
			iAcViewTasks = new ViewAction(
					Loc.translate("p.m.VIEWTASKS"),
					null,
					"viewtasks"
			);
			iAcViewTasks.putValue(AbstractAction.LONG_DESCRIPTION, Loc.translate("p.tt.VIEWTASKS")); // koppeling met resource bundle
			if (CreateCheckBoxItem(iAcViewTasks, "viewtasks"))
				count++;
	
			if (count != 0) {
				addSeparator();
				count = 0;
			}
			
			// view Favorites...
			if (CreateCheckBoxItem(Loc.translate("p.m.FAV"), "viewfavorites"))
				count++;
			 
			// Organise Favorites...
			 iAcOrgFav = new ViewAction(
					Loc.translate("p.m.ORGFAV"),
					null,
					"orgfav"
			);
			 iAcOrgFav.putValue(AbstractAction.LONG_DESCRIPTION, Loc.translate("p.tt.ORGFAV")); // koppeling met resource bundle
			if (CreateItem(iAcOrgFav,"orgfav"))
				count++;
		

			if (count != 0) {
				addSeparator();
				count = 0;
			}
			
			iTicketFilterMenu = new TGFS_TTicketFilterMenu(TGFS_TTicketFilterModel.GetInstance());
			JRadioButtonMenuItem[] items = iTicketFilterMenu.GetMenuItems();
			for (int i = 0; i < items.length; i++) {
				
				// On the default menu bar, each filter item's action is replaced by one that
				// iContext.createDefaultMenuAction builds from the original, before the item is
				// added. Otherwise the item keeps the action the filter menu gave it.
				if (this.isDefaultMenuBar()) {
					// relink items to another actions....
					Action action = items[i].getAction();
					action =  iContext.createDefaultMenuAction(action);
				
					items[i].setAction(action);
					
				}
				
				this.add(items[i]);
				
				// Each filter item counts, so the separator after this group appears whenever the
				// filter model supplies at least one item.
				count++;
			}
			if (count != 0) {
				addSeparator();
				count = 0;
			}
			
			/////////// COLUMNS
			iAcColumns = new ViewAction(Loc.translate("p.m.COLS"), null, "columns");
			// Starts disabled, and nothing in this class enables it.
			iAcColumns.setEnabled(false);
			iAcColumns.putValue(AbstractAction.LONG_DESCRIPTION, Loc.translate("p.tt.COLS")); // koppeling met resource bundle
			if (CreateItem(iAcColumns,"columns"))
				count++;
		
			if (count != 0) {
				addSeparator();
				count = 0;
			}
			
	
			//////////////VIEWSEARCHCRITERIA
			iAcViewSearchCriteria = new ViewAction(Loc.translate("p.m.HIDESEARCHCRITERIA"), null, "viewsearchcriteria");
			// Starts disabled like the columns item.
			iAcViewSearchCriteria.setEnabled(false);
			if (CreateItem(iAcViewSearchCriteria,"viewsearchcriteria"))
				count++;
		
			
			if (count != 0) {
				addSeparator();
				count = 0;
			}
			
			// Refresh
			iAcRefresh = new ViewAction(
					Loc.translate("p.m.REFRESH"),
					BG_TSwingUtilities.getRefreshKeyStroke(),
					"refresh"
			);
			iAcRefresh.putValue(AbstractAction.LONG_DESCRIPTION, Loc.translate("p.tt.REFRESH")); // koppeling met resource bundle
			// When an alternate refresh keystroke exists, it is bound through this menu's
			// WHEN_IN_FOCUSED_WINDOW input map to the same iAcRefresh action. This way a second
			// key triggers refresh while the window has focus, although the menu item shows only
			// one accelerator.
			KeyStroke alt_f5 = BG_TSwingUtilities.getAlternateRefreshKeyStroke();
			if (alt_f5 != null) {
				this.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(alt_f5, "refresh");
				this.getActionMap().put("refresh", iAcRefresh);
			}
			if (CreateItem(iAcRefresh,"refresh"))
				count++;
			
			//Fullscreen
			if (iContext.getFrame().isFullScreenSupported()) {
				if (count != 0) {
					addSeparator();
					count = 0;
				}
				
				if (CreateItem(iContext.getFrame().getToggleFullScreenAction(), "fullscreen"));
				count++;
				
			}
			
		} // PL_TViewMenu


	//////////////////////////////////////////////////////////////////////
	//// METHODS
	//////////////////////////////////////////////////////////////////////		
	    public void SetShowBar(boolean show_bar)
	    {
	    	// Setting SELECTED_KEY updates the check boxes bound to the action without calling
	    	// actionPerformed, so the frame can report its state without calling back into its own
	    	// setters.
	    	if (iAcViewNavBar != null)
	    		iAcViewNavBar.putValue(Action.SELECTED_KEY, show_bar ? Boolean.TRUE : Boolean.FALSE);
	    }
	    
	    public void SetShowMonitor(boolean show_mon)
	    {
	    	if (iAcViewTasks != null)
	    		iAcViewTasks.putValue(Action.SELECTED_KEY,show_mon ? Boolean.TRUE : Boolean.FALSE);
	    }
	    
	    public void SetShowToolBar(boolean show_mon)
	    {
	    	if (iAcViewTB != null)
	    		iAcViewTB.putValue(Action.SELECTED_KEY,show_mon ? Boolean.TRUE : Boolean.FALSE);
	    }
	    
	    public void SetShowStatusBar(boolean show_mon)
	    {
	    	if (iAcViewStatusBar != null)
	    		iAcViewStatusBar.putValue(Action.SELECTED_KEY,show_mon ? Boolean.TRUE : Boolean.FALSE);
	    }
	    
	    /**
	     * Returns the same action instance the menu item uses, so anything bound to it shares its
	     * selected and enabled state.
	     */
	    public AbstractAction GetViewNavBarAction() {
	    	return iAcViewNavBar;
	    }
	    
	    public AbstractAction GetViewTasksAction() {
	    	return iAcViewTasks;
	    }
	    
	    @Override
	    public void BGFree()
	    {
	    	// The filter menu is released before super.BGFree. Clearing the field makes a second
	    	// call skip it.
	    	if (iTicketFilterMenu != null)
	    	{
	    		iTicketFilterMenu.BGFree();
	    		iTicketFilterMenu = null;
	    	}
	    	super.BGFree();
	    }
	    
	private class ViewAction extends AbstractAction {
		
		////////////////////////////////////////////////////////////////////
		// CONSTRUCTOR
		////////////////////////////////////////////////////////////////////
			
			public ViewAction(String name, KeyStroke accelerator, String ActionCommand) {
				super(name);
				if (accelerator != null)
					putValue(ACCELERATOR_KEY, accelerator);
				
				putValue(ACTION_COMMAND_KEY, ActionCommand);
			} // ViewAction
			
		////////////////////////////////////////////////////////////////////
		// ACTION HANDLING
		////////////////////////////////////////////////////////////////////
		
		public void actionPerformed(ActionEvent e) {
			String action = e.getActionCommand();
			// The frame is looked up from this menu, not from the event source, and cast to
			// PL_TFrame.
			PL_TFrame jfr = (PL_TFrame) BGUtilities.FrameForComponent(PL_TViewMenu.this);
			if (jfr == null)
				jfr = getLastWindow(); // when a pop up menu is selected no frame can be found. so set anyone that can be found
		
			// For the organizer, columns and refresh commands, a hidden frame is shown first.
			if ("orgfav".equals(action)||"columns".equals(action)||"refresh".equals(action))
				if (!jfr.isVisible())
					jfr.setVisible(true);						
		

			if ("viewnavbar".equals(action)) {
				// The new state is read from the source, which must be an AbstractButton such as
				// the check box item. The navigation bar and task monitor change the layout, so
				// CreateFullPanel follows their setters; the toolbar and status bar setters are
				// called alone.
				jfr.SetShowBar(((AbstractButton) e.getSource()).isSelected());
				jfr.CreateFullPanel();
			}
			else if ("viewtasks".equals(action))
			{
				jfr.SetShowMonitor(((AbstractButton) e.getSource()).isSelected());
				jfr.CreateFullPanel();
			}
			else if ("viewtoolbar".equals(action))
			{
				jfr.SetShowToolBar(((AbstractButton) e.getSource()).isSelected());
			}
			else if ("viewstatusbar".equals(action))
			{
				jfr.SetShowStatusBar(((AbstractButton) e.getSource()).isSelected());
			}
			else if ("orgfav".equals(action))
			{
				TGFS_TFavoriteOrganizer organizer = new TGFS_TFavoriteOrganizer(jfr);
				
				BGUtilities.setLocationCentered(jfr, organizer);
				// The context's current job is cast to PL_TJobElement and may be null.
				PL_TJobElement job_element = (PL_TJobElement) iContext.GetJob();
				
				// BG_TJFRef always receives five entries: name, job folder, the sTypeJF type
				// constant, job id and wrapper. With no job, all five are null.
				Object[] job_menu_objects = null;
				if (job_element != null)
					job_menu_objects = new Object[] {job_element.GetWrapper().getName(), job_element.GetJobFolder(), BG_TJFRef.sTypeJF, job_element.GetWrapper().getJID(), job_element.GetWrapper() };
				else 
					job_menu_objects = new Object[5];
				
				
				organizer.setJob(new BG_TJFRef(job_menu_objects));
				organizer.setVisible(true);
				
				organizer = null;				
			}
			else if ("refresh".equals(action))
			{
				((JComponent) e.getSource()).transferFocusBackward();
				// The event source is cast to JComponent and gives focus backward first. DoRefresh
				// is queued with invokeLater, so it runs after the events already pending on the
				// event dispatch thread, such as that focus change.
				final PL_TFrame f= jfr;
				
				SwingUtilities.invokeLater(new Runnable() {
				
					public void run() {
						f.DoRefresh(e);
					}
				
				});
			}
			
		} // actionPerformed
	

	} // ViewAction
	
}
