/*
 * Builds a Swing panel that stacks a job overview table over a milestone table and a milestone
 * action table, using nested vertical split panes, and keeps the three tables in step. Picking
 * exactly one job row reloads the milestone model for that job and fills the milestone table.
 * Picking milestones pushes them to the action table, to the shared milestone actions and to an
 * outside overview selection listener. Most listeners are attached in afterShow and detached in
 * afterHide, so the two calls must be paired. Context popups and double-click open both act
 * through the shared PL_TMSActions object, and BGFree detaches and frees the tables and the model.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.milestone;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TWrapper;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TGradientSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel holding the overview, milestone and action tables; it also routes their selection, mouse
 * and model events to each other.
 */
@SuppressWarnings("serial") class PL_TMSOverviewTablesView extends JPanel implements BG_IFreeable {
   
   /**
    * Overview table of jobs; its single selected row decides which job's milestones are loaded.
    */
   private PL_TMSOverviewTable 				iTable;
   //----------------------------------------
   private PL_TMSModel						iMSModel;
   /**
    * Lists the milestones of the job picked in iTable; it is refilled by jobSelected and kept
    * current by MilestoneModelHandler.
    */
   private PL_TMSTable						iMSTable;
   private PL_TMSActionTable				iActionTable;
   /**
    * Shared actions (open, confirm, new, delete milestone) used by popups, double-click and
    * performDelete; their context is set from the milestone selection.
    */
   private PL_TMSActions					iMSActions;
   //----------------------------------------
   private BG_TSplitPane					iSplit;
   //----------------------------------------
   private ListSelectionHandler				iListSelectionHandler;
   private MilestoneListSelectionHandler	iMilestoneListSelectionHandler;
   private MilestoneModelHandler			iMilestoneModelHandler;
   /**
    * Added in the constructor rather than afterShow, so double-click to open works whether or not
    * the view is shown; it is removed only in BGFree.
    */
   private MilestoneMouseHandler			iMilestoneMouseHandler;
   /**
    * One instance serves both iTable and iMSTable, and createPopup tells them apart by event
    * source.
    */
   private MouseHandler						iMouseHandler;
   //----------------------------------------
   private PL_IMSOverviewSelectionListener 	iOverviewSelectionHandler;
   
   /**
    * Only creates and lays out the components; listeners that react to selection are not attached
    * until afterShow.
    */
   PL_TMSOverviewTablesView(PL_TMSActions actions, PL_TMSModel model) {
      iMSModel = model;
      iMSActions = actions;
      //------------------------------------
      iTable = new PL_TMSOverviewTable(iMSModel);
      //------------------------------------
      iMouseHandler = new MouseHandler();
      iListSelectionHandler = new ListSelectionHandler();
      //------------------------------------
   	  BG_TScrollPane overviewScroll = new BG_TScrollPane(iTable);
   	  //--------------------------------------------------------------------
   	  overviewScroll.setBackground(Color.white);
   	  overviewScroll.setForeground(Color.white);
   	  overviewScroll.getViewport().setBackground(Color.white);
      overviewScroll.setBorder(BorderFactory.createEmptyBorder());
	  // Label for search results, created hidden; it still reserves the top grid row through
	  // panel3.
	  JLabel la = new JLabel(Loc.translate("p.lab.searchresults"));
	  la.setIcon(BG_TImageIcon.LoadImageFor("bolleke_5pix"));
	  la.setIconTextGap(10);
	  la.setVisible(false);
   	  //--------------------------------------------------------------------
      JPanel panel3 = new JPanel(new BorderLayout());
      panel3.add(la, BorderLayout.CENTER);
      
      // A zero minimum width lets the row shrink horizontally while keeping the label row's
      // preferred height.
      panel3.setMinimumSize(new Dimension(0, panel3.getPreferredSize().height));
      //------------------------------------
      iMilestoneListSelectionHandler = new MilestoneListSelectionHandler();
      iMSTable = new PL_TMSTable();
      // The milestone table only shows milestones of the one job picked in the overview, so the
      // job column is switched off.
      iMSTable.showJobColumn(false);
      iMilestoneModelHandler = new MilestoneModelHandler();
      iMilestoneMouseHandler = new MilestoneMouseHandler();
      iMSTable.addMouseListener(iMilestoneMouseHandler);
      //------------------------------------
   	  BG_TScrollPane msScroll = new BG_TScrollPane(iMSTable);
   	  msScroll.setBackground(Color.white);
      msScroll.setForeground(Color.white);
      msScroll.getViewport().setBackground(Color.white);
      msScroll.setBorder(BorderFactory.createEmptyBorder());
      //------------------------------------
      iActionTable = new PL_TMSActionTable();
      //------------------------------------
      JPanel panel2 = null;
      // On macOS the action table is used bare; elsewhere it gets a titled header box and a
      // divider border.
      if (BG_TSystem.MAC_OS_X) {
    	  panel2 = iActionTable;
      } 
      else {
      	  Box box = new Box(BoxLayout.LINE_AXIS);
      	  box.add(new JLabel(Loc.translate("ms.actions")));
  	      box.add(Box.createHorizontalGlue());
  		  box.setBorder(new CompoundBorder(BG_TTheme.createTitleBorder(), (new EmptyBorder(0, 5, 0, 5))));
  		  panel2 = new JPanel(new BorderLayout());
  		  panel2.add(box, BorderLayout.NORTH);
  		  panel2.add(iActionTable, BorderLayout.CENTER);
  		  panel2.setBorder(BG_TTheme.createZeroWidthDividerBorder(1));
      }
      //------------------------------------
      BG_TSplitPane msActionsSplit = new BG_TSplitPane(JSplitPane.VERTICAL_SPLIT, msScroll, panel2);
      msActionsSplit.setContinuousLayout(true);
      msActionsSplit.setPreserveDividerLocation(true);
      // Gives the milestone list 150 pixels above the action table at first;
      // setPreserveDividerLocation is kept true for both split panes.
      msActionsSplit.setDividerLocation(150);
      if (BG_TSystem.MAC_OS_X) {
    	  msActionsSplit.setUI(new BG_TGradientSplitPaneUI());
    	  msActionsSplit.setBorder(BorderFactory.createEmptyBorder());
      }
      else {
    	  msActionsSplit.setUI(new BG_TZeroWidthSplitPaneUI());
          msActionsSplit.setBorder(BorderFactory.createEmptyBorder());
      }
      //------------------------------------
      Container panel = null;
      // Same macOS/other split as for panel2, here adding a titled "milestones" header around the
      // milestone/action split.
      if (BG_TSystem.MAC_OS_X) {
    	  panel = msActionsSplit;
      } 
      else {
      	  Box box = new Box(BoxLayout.LINE_AXIS);
      	  box.add(new JLabel(Loc.translate("p.v.milestones")));
  	      box.add(Box.createHorizontalGlue());
  		  box.setBorder(new CompoundBorder(BG_TTheme.createTitleBorder(), (new EmptyBorder(0, 5, 0, 5))));
  		  panel = new JPanel(new BorderLayout());
  		  panel.add(box, BorderLayout.NORTH);
  		  panel.add(msActionsSplit, BorderLayout.CENTER);
  		  ((JPanel) panel).setBorder(BG_TTheme.createZeroWidthDividerBorder(1));
      }
      //------------------------------------
      iSplit = new BG_TSplitPane(JSplitPane.VERTICAL_SPLIT, overviewScroll, panel);
      iSplit.setContinuousLayout(true);
      iSplit.setPreserveDividerLocation(true);
      // Gives the overview table 300 pixels at first, with the milestone area below.
      iSplit.setDividerLocation(300);
      if (BG_TSystem.MAC_OS_X) {
    	  iSplit.setUI(new BG_TGradientSplitPaneUI());
    	  iSplit.setBorder(BorderFactory.createEmptyBorder());
      }
      else {
    	  iSplit.setUI(new BG_TZeroWidthSplitPaneUI());
          iSplit.setBorder(BorderFactory.createEmptyBorder());
      }
      //------------------------------------
      setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.gridx = 0;
      gbc.weightx = 1;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      add(panel3, gbc);
      gbc.fill = GridBagConstraints.BOTH;
      gbc.weighty = 1;
      gbc.insets.left = 0;
      gbc.insets.bottom = 0;
      gbc.gridy = 1;
      add(iSplit, gbc);
   }
   
   /**
    * Hands the same provider to all three tables so each can resolve its own data.
    */
   void setProxyProvider(PL_TProxyProvider provider) {
	   //--------------------------
	   iActionTable.setProxyProvider(provider);
	   //--------------------------
	   iMSTable.setProxyProvider(provider);
	   iTable.setProxyProvider(provider);
   }
   
   JTable getTable() {
	   return iTable;
   }
   
   void addTableMouseListener(MouseAdapter mouseListener) {
	   iTable.addMouseListener(mouseListener);
   }
   
   void removeTableMouseListener(MouseAdapter mouseListener) {
	   iTable.removeMouseListener(mouseListener);
   }
   
   /**
    * Saves the outer divider position and the overview table's own settings under two fixed keys,
    * which setUserPreferences reads back; Hashtable refuses null values, so the table settings
    * must not be null.
    */
   Object getUserPreferences() {
	   Map<Object, Object> prefs = new Hashtable<Object, Object>();
	   prefs.put("SplitPosition", Integer.valueOf(iSplit.getPreferredDividerLocation()));
	   prefs.put("TableSettings", iTable.getUserPreferences());
	   return prefs;
   }
   
   /**
    * Anything that is not a Map, null included, is ignored; missing keys leave the current state
    * alone, and a SplitPosition that is not an Integer throws ClassCastException.
    */
   void setUserPreferences(Object obj) {
	   if ((obj instanceof Map) == false)
         return;
	   //------------------------------
	   Map<?, ?> prefs = (Map<?, ?>) obj;
      if (prefs.containsKey("SplitPosition") == true)
    	  iSplit.setPreferredDividerLocation(((Integer) prefs.get("SplitPosition")).intValue());
      if (prefs.containsKey("TableSettings") == true)
    	  iTable.setUserPreferences(prefs.get("TableSettings"));
   }
   
   void showColumnSelectionDialog() {
	 iTable.showColumnSelectionDialog();     
   }
   
   /**
    * Refreshes the overview, then attaches the handlers and stores the selection listener; each
    * call adds listeners again, so it must be balanced by one afterHide.
    */
   void afterShow(PL_IMSOverviewSelectionListener selectionListener, PL_TJobElement aJobElement) {
	  iTable.refresh();
	  iTable.addMouseListener(iMouseHandler);
	  iTable.getSelectionModel().addListSelectionListener(iListSelectionHandler);
	  //--------------------------------
	  iMSTable.getSelectionModel().addListSelectionListener(iMilestoneListSelectionHandler);
      // The milestone table also gets iMilestoneMouseHandler from the constructor; this one only
      // handles popups.
      iMSTable.addMouseListener(iMouseHandler);
      //------------------
      iMSModel.addModelListener(iMilestoneModelHandler);
	  //--------------------------------
	  iOverviewSelectionHandler = selectionListener;
   }
   
   /**
    * Undoes afterShow: the outside listener is dropped and the popup, selection and model handlers
    * are removed from the tables and the model.
    */
   void afterHide() {
	 iOverviewSelectionHandler = null;
	 //-------------------------------
	 iTable.removeMouseListener(iMouseHandler);
	 iTable.getSelectionModel().removeListSelectionListener(iListSelectionHandler);
	 //-------------------------------
	 iMSTable.getSelectionModel().removeListSelectionListener(iMilestoneListSelectionHandler);
     iMSTable.removeMouseListener(iMouseHandler);
     //------------------
     iMSModel.removeModelListener(iMilestoneModelHandler);
   }
   
   PL_TJobElement getSelectedJob() {
	 return iTable.getSelectedJob();
   }
   
   protected void initialize() {
	   //-------------------------------
	   iTable.initColumns();
   }
   
   /**
    * A selected to-do in the action table takes priority, so delete removes that; otherwise the
    * delete-milestone action runs for the current milestone selection.
    */
   void performDelete(ActionEvent e) {
	   if (iActionTable.getSelectedTodo() != null) {
		   iActionTable.doDelete();
	   }
	   else {
		   iMSActions.getDeleteMilestoneAction().actionPerformed(e);
	   }
   }
   
   void filterSelected(DB_TFilterSet filterSet) {
	   iTable.filterSelected(filterSet);
   }
   
   void addJob() {
	   iTable.addJob();
   }

   void removeJob(String job) {
	   iTable.removeJob(job);
   }
   
   /**
    * Builds the menu for the table that was right-clicked, after showMouseHandler has fixed the
    * selection: the overview gets only "new milestone"; the milestone table gets open, confirm,
    * new milestone, new action and delete for one row, only new for none, and new plus delete for
    * several.
    */
   private JPopupMenu createPopup(Component source) {
	   JPopupMenu pop = null;
	   if (source == iTable) {
		   pop = new JPopupMenu();		   
			// setIcon(null) strips the action icon from the menu item; the confirm item below
			// keeps its icon.
			pop.add(iMSActions.getNewMilestoneAction()).setIcon(null);
	   }
	   else if (source == iMSTable) {
		   int[] sel = iMSTable.getSelectedRows();
		   if (sel.length == 1) {
		     pop = new JPopupMenu();
		     MS_TWrapper ms = iMSTable.getSelectedMilestone();
		     // Confirm is offered only when the milestone says it can be confirmed and its state
		     // is not 2.
		     boolean doConfir = ms.CanBeConfirmed() && (ms.getState() != 2);
			 pop.add(iMSActions.getOpenMilestoneAction()).setIcon(null);
			 if (doConfir) {
				pop.add(iMSActions.getConfirmMilestoneAction());
			 }
			 pop.addSeparator();
			 pop.add(iMSActions.getNewMilestoneAction()).setIcon(null);
			 pop.add(iActionTable.getNewAction()).setIcon(null);
			 pop.addSeparator();
			 pop.add(iMSActions.getDeleteMilestoneAction()).setIcon(null); 
		   }
		   else if (sel.length == 0) {
			 pop = new JPopupMenu();
			 pop.add(iMSActions.getNewMilestoneAction()).setIcon(null);
		   }
		   else {
			 pop = new JPopupMenu();
			 pop.add(iMSActions.getNewMilestoneAction()).setIcon(null);
			 pop.addSeparator();
			 pop.add(iMSActions.getDeleteMilestoneAction()).setIcon(null); 
		   }
	   }
	   return pop;
   }
   
   /**
    * The outside listener hears about the job first; the model is then loaded for the job's JID,
    * or with null when no job is picked, and the milestone table is refilled from it.
    */
   private void jobSelected(PL_TJobElement aJobElement) {
      if (iOverviewSelectionHandler != null)
        	iOverviewSelectionHandler.jobSelected(aJobElement);
      //--------------------------------------
      try {
      	iMSModel.initialize(aJobElement == null ? null : aJobElement.GetWrapper().getJID());
        List milestones = iMSModel.getMilestones();
        MS_TNameWrapper[] msDefinitions = iMSModel.getMilestoneDefinitions();
        iMSTable.setMilestones(milestones, msDefinitions);
      }
      catch (Exception ex) {
    	ex.printStackTrace();
        Msg.error(this, Loc.translate("ms.err.RETRIEVEMS", ex.getMessage()));
      }
   }
   
   /**
    * Allows at most one job to be selected in the overview table.
    */
   private class ListSelectionHandler implements ListSelectionListener {
	   
	   public void valueChanged(ListSelectionEvent event) {
		  int[] sel = iTable.getSelectedRows();
		  // An empty selection clears the milestones at once, even while the selection is still
		  // adjusting.
		  if (sel.length == 0) {
			  jobSelected(null);
			  return;
		  }
		  //-------------------------------------------------------------------------------		  
		  if (sel.length == 1) {
		    // With one row, reloading waits until adjusting ends, so a drag across rows loads only
		    // the final job.
		    if (event.getValueIsAdjusting() == false) {
		     	PL_TJobElement aJob = iTable.getSelectedJob();
		     	jobSelected(aJob);
		    }
		    return;
		  }
		  //-------------------------------------------------------------------------------		  
		  iTable.clearSelection();
	  }
   }
   
   private class MouseHandler extends MouseAdapter {
		/**
		 * Popup handling is checked on both press and release because Swing platforms differ in
		 * which one is the popup trigger.
		 */
		public void mouseReleased(MouseEvent e) {
			 if (e.isPopupTrigger()) {
			    showPopup(e);
			 }
		}
		
		public void mousePressed(MouseEvent e) {
		  if (e.isPopupTrigger()) {
			showPopup(e);
		  }
		}
		
		/**
		 * Right-clicking a row that is already selected keeps the whole selection; for example,
		 * with rows 2 and 3 selected, a right-click on 3 keeps both, while a right-click on 5
		 * leaves only 5 selected.
		 */
		private void showPopup(MouseEvent e) {
		  if (e.getSource() instanceof JTable) {
		     JTable table = (JTable) e.getSource();
		     int row = table.rowAtPoint(new Point(e.getX(), e.getY()));
		     if (row != -1) {
			   int[] sels = table.getSelectedRows();
			   boolean found = false;
			   //------------------------------------------------
			   for (int i = 0; i < sels.length; i++) {
				 if (sels[i] == row) {
					found = true;
					break;
				 }
			   }
			   //------------------------------------------------
			   if (!found) {
				try {
				    table.setRowSelectionInterval(row, row);
				} 
				catch (Exception ex) {
				    ex.printStackTrace();
				}
			   }
		     }
		     else {
			   try {
			     table.clearSelection();
			   }
			   catch (Exception ex) {
				 ex.printStackTrace();
			   }
		     }
		     //----------------------------------
		     createPopup(table).show((Component) e.getSource(), e.getX(), e.getY());
		  }
		}
	}
   
   /**
    * Does not check getValueIsAdjusting, so it runs on every step of a selection change, and it
    * expects iOverviewSelectionHandler to have been set by afterShow.
    */
   private class MilestoneListSelectionHandler implements ListSelectionListener {
	   
	   public void valueChanged(ListSelectionEvent event) {
		  int[] sel = iMSTable.getSelectedRows(); 
		  // One milestone: the action table shows it with the definition looked up by its name,
		  // and the actions get a one-element context.
		  if (sel.length == 1) {
		    MS_TWrapper ms = iMSTable.getSelectedMilestone();
		    MS_TWrapper[] mss = new MS_TWrapper[]{ms};
		    //----------------------
		    MS_TNameWrapper[] defs = iMSModel.getCorrespondingMSDefs(mss);
		    iOverviewSelectionHandler.milestonesSelected(mss);
		    //----------------------
		    iActionTable.setMilestone(ms, iMSModel.getMilestoneDefinition(ms.getName()));
		    iMSActions.setMSContext(mss, defs);
		    return;
		  }
		  //-----------------------------------------------
		  else if (sel.length == 0) {
			 // No milestone: the action table and action context are cleared, and the listener is
			 // told with null rather than an empty array.
			 iActionTable.setMilestone(null, null);
			 iMSActions.setMSContext(null, null);
			 iOverviewSelectionHandler.milestonesSelected(null);
		  }
		  //-----------------------------------------------
		  else {
			// Several milestones: the actions and the listener get all of them, but the action
			// table is cleared because it shows only one milestone.
			MS_TWrapper[] mss = iMSTable.getSelectedMilestones();
			MS_TNameWrapper[] defs = iMSModel.getCorrespondingMSDefs(mss);
	       	iOverviewSelectionHandler.milestonesSelected(mss);
	        //----------------------
	       	iActionTable.setMilestone(null, null);
	       	iMSActions.setMSContext(mss, defs);
	       	return;
		  }
	   }
   }
   
   /**
    * Forwards each model change to the milestone table so it stays in step without a full reload.
    */
   private class MilestoneModelHandler implements PL_IMSModelListener {
	   public void milestoneUpdated(MS_TWrapper aWrap) {
		   iMSTable.updatedMilestone(aWrap);
	   }
	   
	   public void milestoneAdded(MS_TWrapper aWrap) {
		   iMSTable.addMilestone(aWrap);
	   }
	   
	   public void milestoneRemoved(MS_TWrapper aWrap) {
		   iMSTable.removeMilestone(aWrap);
	   }
	   
	   public void milestoneDefinitionsChanged(MS_TNameWrapper[] aMilestoneDefs) {
		   iMSTable.setMilestoneDefinitions(aMilestoneDefs);
	   }
   }
   
   private class MilestoneMouseHandler extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
		  // Only a left double-click opens; a double-click below the last row does nothing.
		  if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
		     int row = iMSTable.rowAtPoint(new Point(e.getX(), e.getY()));
		     if (row != -1) {
			   int[] sels = iMSTable.getSelectedRows();
			   boolean found = false;
			   //------------------------------------------------
			   for (int i = 0; i < sels.length; i++) {
				 if (sels[i] == row) {
					found = true;
					break;
				 }
			   }
				//------------------------------------------------
				if (!found) {
				    try {
				    	iMSTable.setRowSelectionInterval(row, row);
				    } 
					catch (Exception ex) {
				    	ex.printStackTrace();
				    }
				}
				//----------------------------														
				iMSActions.getOpenMilestoneAction().
				  actionPerformed(new ActionEvent(iMSTable, ActionEvent.ACTION_PERFORMED, "open"));
		      }
		  }
	  }
	}
   
   //===============================================================================
   //===============================================================================
   //===============================================================================
   //===============================================================================
   
   public void BGFree() {
	  // Removed while iMSTable is still set, since iMSTable is nulled further down.
	  if (iMilestoneMouseHandler != null) {
		  iMSTable.removeMouseListener(iMilestoneMouseHandler);
	  }
	  iMilestoneMouseHandler = null;
	  //---------------------------
	  if (iListSelectionHandler != null) {
		  // Detaches the selection handler before iTable is freed and nulled.
		  iTable.getSelectionModel().removeListSelectionListener(iListSelectionHandler);
	  }
	  iListSelectionHandler = null;
	  //---------------------------
	  if (iTable != null)
		  iTable.BGFree();
	  // The null checks and null assignments let a second call skip members that were already
	  // freed.
	  iTable = null;
	  //--------------------------
	  if (iMSModel != null)
		  iMSModel.BGFree();
	  iMSModel = null;
	  //--------------------------
	  if (iMSTable != null)
		  iMSTable.BGFree();
	  iMSTable = null;
	  //--------------------------
	  iActionTable = null;
	  //--------------------------
	  iMSActions = null;
	  //---------------------------
      BG_TFree.BGFree(this);
   }
}
