/*
 * Builds the Swing actions for a task-monitor table, keeps their enabled state and labels in step
 * with the table's selection, and carries them out against the table. The constructor creates the
 * fixed actions, then registers a selection handler and a popup handler with the table. Each
 * selection change recomputes which actions apply from the selected tasks' state and type columns.
 * Every action is a TaskAction, which dispatches on its command key while the table shows a global
 * busy state. A static, size-capped cancel history, shared by all instances, lets Cancel turn into
 * Force Quit for a task cancelled earlier. SetEventConsumer adds the go-to actions and rebuilds
 * the popup menu.
 */
package com.ralletor.bg.core.server.monitor.application.table;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.utlos.OS_TOSXUtils;
import com.ralletor.bg.core.server.log.Log_TProxy;
import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.monitor.application.dialogs.LogDialog;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_ITicketExporter;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOpenWithMenu;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.mail.M_TDialog;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TActions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TApplication;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * BGActions that are specific to the product or otherwise hard-wired and non extensible.
 */
public class TM_TDefaultTableActions
implements BG_IFreeable
{

    //
    // Listen for selection
    //
    private class TableSelectionHandler
    implements TM_ITableSelectionListener
    {
        /**
         * Used when the selection is a whole filter set rather than individual tasks. Bulk actions
         * are turned on. Actions that need one known task are turned off: force quit, annotation,
         * outputs, and the log and go-to menus. The argument is not consulted.
         */
        public void    AllSelected( DB_TFilterSet inOption )
        {
            // Enable the actions
            iAcRelaunch.setEnabled( true );
            iAcHoldUntil.setEnabled( true );
            iAcCancel.setEnabled( true );
            iAcForceQuit.setEnabled( false );
            iAcPriority.setEnabled( true );
            // The popup submenus are created only when the popup is first built, so they can still
            // be null here.
            if(iLogPopupMenu != null) {
            	iLogPopupMenu.setEnabled(false);
            }
            if(iGoToPopupMenu != null) {
            	iGoToPopupMenu.setEnabled(false);
            }
            iAcAnnotation.setEnabled( false );
            iAcDelete.setEnabled( true );
            // The move-to-history action exists only when the history licence was granted at class
            // load.
            if ( iAcMove2His != null )
                iAcMove2His.setEnabled( true );
            iAcLaunch.setEnabled( true );
            iAcHold.setEnabled( true );
            iAcRelease.setEnabled( true );
            iAcOpenOutputs.setEnabled( false );
            iAcShowOutputInFinder.setEnabled(false);
            if(iOpenWithPopupMenu != null) {
            	iOpenWithPopupMenu.setEnabled(false);
            }
            // The go-to actions are created by SetEventConsumer, so they are null until it has
            // been called.
            if(iAcGoToOutputFile != null){
            	iAcGoToOutputFile.setEnabled(false);
            }
            if(iAcGoToInputFile != null){
            	iAcGoToInputFile.setEnabled(false);
            }            
        }

        /**
         * Turns the task actions and submenus off. It runs for a null or empty selection, and once
         * at the end of createActions so the actions start out disabled. The group, log, mail and
         * details actions are not touched here.
         */
        public void    NoSelection()
        {
            // Disable the actions
            iAcRelaunch.setEnabled( false );
            iAcHoldUntil.setEnabled( false );
            iAcCancel.setEnabled( false );
            iAcForceQuit.setEnabled( false );
            iAcPriority.setEnabled( false );
            if(iLogPopupMenu != null) {
            	iLogPopupMenu.setEnabled(false);
            }
            if(iGoToPopupMenu != null) {
            	iGoToPopupMenu.setEnabled(false);
            }
            iAcAnnotation.setEnabled( false );
            iAcDelete.setEnabled( false );
            if ( iAcMove2His != null )
                iAcMove2His.setEnabled( false );
            iAcLaunch.setEnabled( false );
            iAcHold.setEnabled( false );
            iAcRelease.setEnabled( false );
            iAcOpenOutputs.setEnabled( false );
            iAcShowOutputInFinder.setEnabled(false);
            if(iOpenWithPopupMenu != null) {
            	iOpenWithPopupMenu.setEnabled(false);
            }
            if(iAcGoToOutputFile != null){
            	iAcGoToOutputFile.setEnabled(false);
            }
            if(iAcGoToInputFile != null){
            	iAcGoToInputFile.setEnabled(false);
            }            
        }

        /**
         * An unspecified selection is treated like a whole filter set.
         */
        public void    UnspecifiedSelection()
        {
            AllSelected( null );
        }

        /**
         * Chooses the handling by the runtime type of the selection: null means no selection, a
         * filter set means all tasks, and a Vector of tasks is examined task by task. An object of
         * any other type leaves the actions unchanged.
         */
        public void    SpecifiedSelection( Object inSelectionObject )
        {
            if (    inSelectionObject == null ) {
                NoSelection();
            }
            else if ( inSelectionObject instanceof DB_TFilterSet ) {
                AllSelected( null );
            }
            else if ( inSelectionObject instanceof Vector ) {
                Vector      vec = (Vector)inSelectionObject;
                if ( vec.size() == 0 ) {
                    NoSelection();
                } else {
                    // A non-empty vector is expected to hold TM_TTask elements; setSelectedTasks
                    // casts them when iterating.
                    setSelectedTasks(vec);
                }
            }
        }
        
        /**
         * Each flag starts on, except force quit, and each selected task clears the flags its
         * state forbids, so the result is mostly what every task allows. State "0" sets release
         * back on, so order matters. With tasks in states "2" then "0", release ends enabled. With
         * "0" then "2", it ends disabled. Only tasks up to the first null element, or up to the
         * point where all tracked flags are off, are examined.
         */
        private void setSelectedTasks(Vector<TM_TTask> vec) {
            boolean logFileEnabled = true;
            boolean goToOutputFileEnabled = true;
            boolean goToInputFileEnabled = true;
            boolean openOutputEnabled = true;
            boolean groupWFEnabled = true;
            boolean annotationEnabled =  true;
            boolean releaseEnabled = true;
            boolean priorityEnabled = true;
            boolean deleteEnabled = true;
            boolean move2HisEnabled = true;
            boolean cancelEnabled = true;
            boolean forceQuitEnabled = false;
            boolean relaunchEnabled = true;
            boolean holdEnabled = true;
            boolean holdUntilEnabled = true;
            boolean launchEnabled = true;
            TM_TTask task = null;
            Iterator<TM_TTask> iter = vec.iterator();
            // The relaunch label is reset to its normal text first, because a single ecplan task
            // in state "6" relabels it below and that label must not stick to later selections.
            iAcRelaunch.putValue(Action.NAME, Loc.translate("tm.ac.REL"));
            iAcRelaunch.putValue(Action.SHORT_DESCRIPTION, Loc.translate("tm.tt.REL"));
            while(iter.hasNext()) {
                task = iter.next();
                // Stopping here leaves task null. The single-selection checks below then treat it
                // as neither a nexus nor an ecplan task.
                if(task == null) {
                    break;
                }
                // column 20 holds the task state
                String taskState = (String)task.GetDataInColumn(20);
                // States "5", "3" and "4" clear hold, hold until, release, priority, delete,
                // move-to-history and the output actions. Force quit becomes a candidate only for
                // a lone task in state "3" whose type is not "swft". The cancel-history check
                // below still has to confirm it.
                if(taskState.equals("5")
                        || taskState.equals("3") 
                        || taskState.equals("4")) {
                    holdUntilEnabled =  holdEnabled =  releaseEnabled =  priorityEnabled = false;
                    deleteEnabled = move2HisEnabled = false;
                    goToOutputFileEnabled = openOutputEnabled = false;
                    // A later task in one of these three states resets the candidate to false.
                    // Tasks in other states leave it as it is.
                    if(vec.size() == 1 && "3".equals(taskState)
                            && !"swft".equals((String)task.GetDataInColumn(5))) {
                        forceQuitEnabled = true;
                    } else {
                        forceQuitEnabled = false;
                    }
                } else if (taskState.equals("6")){
                    holdUntilEnabled =  holdEnabled =  false;
                    releaseEnabled = priorityEnabled =  false;
                    cancelEnabled = false;
                } else if (taskState.equals("2")) {
                    deleteEnabled = move2HisEnabled = false;
                    releaseEnabled = false;
                    goToOutputFileEnabled = openOutputEnabled = false;
                } else if (taskState.equals("0")) {
                    deleteEnabled = move2HisEnabled = false;
                    holdEnabled = false;
                    releaseEnabled = true;
                    goToOutputFileEnabled = openOutputEnabled = false;
                } else if (taskState.equals("1")) {
                    deleteEnabled = move2HisEnabled = false;
                    goToOutputFileEnabled = openOutputEnabled = false;
                } else {
                    holdUntilEnabled = holdEnabled = releaseEnabled = priorityEnabled = cancelEnabled = deleteEnabled = move2HisEnabled = false;
                    goToOutputFileEnabled = openOutputEnabled = false;
                }
                // The ecplan check runs only while some flag is still on. Once all eight flags are
                // off, the scan stops early.
                if(relaunchEnabled || cancelEnabled || priorityEnabled || holdUntilEnabled || holdEnabled || releaseEnabled 
                        || deleteEnabled || move2HisEnabled) {
                    // For an ecplan task, relaunch is off in a multi-selection. Alone in state "6"
                    // it stays on but shows the debug label. Alone in any other state it is off.
                    if(isECPlanTask(task)) {
                        if(vec.size() > 1) {
                            relaunchEnabled = false;
                        } else if(taskState.equals("6")) {
                            iAcRelaunch.putValue(Action.NAME, Loc.translate("tm.ac.DEBUG"));
                            iAcRelaunch.putValue(Action.SHORT_DESCRIPTION, Loc.translate("tm.tt.DEBUG"));
                        } else {
                            relaunchEnabled = false;
                        }
                    } 
                } else {
                    // all OFF, no more iteration required
                    break;
                }
            }
            // Per-task actions need exactly one task, so they are cleared for multi-selections.
            // Launch is explicitly switched back on, because it works on every selected task.
            if(vec.size() > 1) {
                // sad, not everything for multiple selection
                openOutputEnabled = false;
                annotationEnabled = false;
                logFileEnabled = false;
                groupWFEnabled = false;
                launchEnabled = true;
                goToInputFileEnabled = false;
                goToOutputFileEnabled = false;
                forceQuitEnabled = false;
            } else if(vec.size() == 1) {
                // This flag drives the go-to Nexus manager action at the end, not the
                // group-workflows action.
                groupWFEnabled = isNexusTask(task);
            }
            // A force-quit candidate is confirmed only if the cancel history holds its ID (column
            // 0) and more than sFQDelay has elapsed since that cancel. With the default 15000 ms,
            // a task cancelled 10 s ago stays a plain cancel, while one cancelled 20 s ago gets
            // force quit.
            if(forceQuitEnabled) {
                String tid = (String)task.GetDataInColumn(0);
                if(sCancelHistory.contains(tid, false)) {
                    cancelEnabled = false;
                }else {
                    forceQuitEnabled = false;
                }
            }
            iAcForceQuit.setEnabled(forceQuitEnabled);
            // When force quit is confirmed, the Cancel action is enabled despite the cleared
            // cancel flag. Its label changes below, and actionPerformed routes it to force quit.
            iAcCancel.setEnabled(forceQuitEnabled ? true : cancelEnabled);
            // A lone ecplan task in state "4" whose stage (column 15) equals "cm.tsk.stage.debug"
            // gets the cancel-debug label. Otherwise the label is Cancel or Force Quit depending
            // on the confirmed force-quit flag.
            if(vec.size() == 1 && isECPlanTask(task)) {
                String taskState = (String)task.GetDataInColumn(20);
                String stage = (String)task.GetDataInColumn(15);
                if("4".equals(taskState) && "cm.tsk.stage.debug".equals(stage)) {
                    iAcCancel.putValue(Action.NAME, Loc.translate("tm.ac.CANDEBUG"));
                } else {
                    iAcCancel.putValue(Action.NAME, !forceQuitEnabled ? Loc.translate("tm.ac.CAN") : Loc.translate("tm.ac.FQ"));                
                }
            } else {
                iAcCancel.putValue(Action.NAME, !forceQuitEnabled ? Loc.translate("tm.ac.CAN") : Loc.translate("tm.ac.FQ"));                
            }
            iAcRelaunch.setEnabled(relaunchEnabled);
            iAcHoldUntil.setEnabled(holdUntilEnabled);
            iAcPriority.setEnabled(priorityEnabled);
            if(iLogPopupMenu != null) {
            	iLogPopupMenu.setEnabled(logFileEnabled);
            }
            if(iGoToPopupMenu != null) {
            	// The go-to submenu is enabled for any non-empty task selection. Each of its items
            	// is enabled separately below.
            	iGoToPopupMenu.setEnabled(true);
            }
            iAcAnnotation.setEnabled(annotationEnabled);
            iAcDelete.setEnabled(deleteEnabled);
            if (iAcMove2His != null) {
                iAcMove2His.setEnabled( move2HisEnabled );
            }
            iAcLaunch.setEnabled(launchEnabled);
            iAcHold.setEnabled(holdEnabled);
            iAcRelease.setEnabled(releaseEnabled);
            iAcOpenOutputs.setEnabled(openOutputEnabled);
            iAcShowOutputInFinder.setEnabled(openOutputEnabled);
            if(iOpenWithPopupMenu != null) {
            	iOpenWithPopupMenu.setEnabled(openOutputEnabled);
            }
            if(iAcGoToOutputFile != null){
            	iAcGoToOutputFile.setEnabled(goToOutputFileEnabled);
            }     
            if(iAcGoToInputFile != null){
            	iAcGoToInputFile.setEnabled(goToInputFileEnabled);
            }
            if(iAcGoToNXMgr != null){
                // The Nexus manager action exists only on Mac OS X when the "wfnexus" application
                // is available.
                iAcGoToNXMgr.setEnabled(groupWFEnabled);
            }     
        }
    }

    //
    // Listen for pop-up menu creation
    //
    private class TablePopupHandler
    implements TM_ITablePopupListener
    {

        /**
         * Built lazily on first use and then reused. SetEventConsumer sets it back to null to
         * force a rebuild that includes the go-to actions.
         */
        private BG_TPopupMenu   iPopup = null;

        /**
         * Builds the popup if needed, then shows it at the given coordinates relative to the
         * source component.
         */
        public void     ShowPopup( Component inSource, int inX, int inY )
        {
            createPopup();
            iPopup.show( inSource, inX, inY );
        }

        public JPopupMenu getPopup()
        {
        	createPopup();
        	return iPopup;
        }

        /**
         * Returns at once if the popup already exists. The items wrap the shared Action objects,
         * so enabling or relabelling an action also updates its popup item. Icons and accelerators
         * are cleared on each item only, not on the action, so the popup shows plain text while
         * toolbar and menu-bar uses keep them.
         */
        private void createPopup() {
	   		 if(iPopup != null) {
	   			 return;
	   		 }
	           iPopup = new BG_TPopupMenu();
	           iPopup.setAutoSelect(true);

	           JMenuItem item = iPopup.add( iAcLaunch );
	           item.setIcon(null);
	           item.setAccelerator(null);
	           iPopup.addSeparator();
	           iPopup.add( iAcOpenOutputs ).setAccelerator(null);
	           // The open-with submenu is created once and kept across popup rebuilds. It asks the
	           // output selector for files when one of its entries is chosen.
	           if(iOpenWithPopupMenu == null) {
	               iOpenWithPopupMenu = BG_TOpenWithMenu.GetOpenWithMenu( iTaskOutputSelector );
	               iOpenWithPopupMenu.setText(Loc.translate("tm.ac.OPENOUTPUTSW"));
	               iOpenWithPopupMenu.setToolTipText(Loc.translate("tm.tt.OPENOUTPUTSW"));
	           }
	           iPopup.add(iOpenWithPopupMenu);
	           // The go-to submenu adds only the go-to actions that exist at this moment. That is
	           // why SetEventConsumer clears it before rebuilding.
	           if(iGoToPopupMenu == null) {
	               iGoToPopupMenu = new JMenu(Loc.translate("tm.ac.GOTO"));
	               if(iAcGoToOutputFile != null) {
	                   item = iGoToPopupMenu.add(iAcGoToOutputFile);
	                   item.setAccelerator(null);
	                   item.setIcon(null);
	               }
	               if(iAcGoToInputFile != null) {
	                   item = iGoToPopupMenu.add(iAcGoToInputFile);
	                   item.setAccelerator(null);
	                   item.setIcon(null);
	               }
	               if(iAcGoToNXMgr != null) {
	                   item = iGoToPopupMenu.add(iAcGoToNXMgr);
	                   item.setAccelerator(null);
	                   item.setIcon(null);
	               }
	           }
	           iPopup.add(iGoToPopupMenu);
	           iPopup.addSeparator();
	           item = iPopup.add( iAcHold );
	           item.setAccelerator(null);
	           item.setIcon(null);
	           item = iPopup.add( iAcHoldUntil );
	           item.setAccelerator(null);
	           item.setIcon(null);
	           item = iPopup.add( iAcRelease );
	           item.setAccelerator(null);
	           item.setIcon(null);
	           item = iPopup.add( iAcCancel );
	           item.setAccelerator(null);
	           item.setIcon(null);
	           item = iPopup.add( iAcPriority );
	           item.setAccelerator(null);
	           item.setIcon(null);
	           iPopup.addSeparator();
	           item = iPopup.add( iAcRelaunch );
	           item.setAccelerator(null);
	           item.setIcon(null);
	           item = iPopup.add( iAcDelete );
	           item.setAccelerator(null);
	           item.setIcon(null);
	           if ( iAcMove2His != null ) {
	               item = iPopup.add( iAcMove2His );
	               item.setAccelerator(null);
	               item.setIcon(null);
	           }
	           iPopup.addSeparator();
	           item = iPopup.add( iAcAnnotation );
	           item.setAccelerator(null);
	           item.setIcon(null);
	           // The log submenu groups opening the selected tasks' logs, opening them with
	           // another application through the log selector, and mailing them.
	           if(iLogPopupMenu == null) {
	        	   iLogPopupMenu = new JMenu(Loc.translate("tm.ac.LOGFILE"));
	        	   iLogPopupMenu.add(iAcOpenLogFile);
	        	   iLogPopupMenu.add( BG_TOpenWithMenu.GetOpenWithMenu( iTaskLogSelector ));
	        	   iLogPopupMenu.addSeparator();
	        	   iLogPopupMenu.add(iAcMailLogFile);
	           }
	           iPopup.add(iLogPopupMenu);
	           iPopup.addSeparator();
	           item = iPopup.add( iAcGroupWF );
	           item.setAccelerator(null);
	           item.setIcon(null);
	    }
    }// TablePopupHandler


    //
    // Handle the pop-up menu selection
    //
    private class TaskAction extends AbstractAction
    {
        /**
         * The key becomes the action command, which actionPerformed compares against the sAc
         * constants. The label becomes the displayed name.
         */
        public TaskAction( String inKey, String inLabel )
        {
            super( inLabel );
            putValue( Action.ACTION_COMMAND_KEY, inKey );
        }

        /**
         * The table shows a global busy state for the whole call, and the finally block clears it
         * even after an early return or an exception. Most branches first fetch the selection with
         * getSelectedTasks(true, current filter set). They report "no task selected" when it is
         * null, then hand it to the matching table operation.
         */
        public void     actionPerformed( ActionEvent e )
        {
            BGUtilities.setGlobalBusyOn(iTable);
            try {
            String key = e.getActionCommand();

            // Delete and move-to-history both need the "tm.tasks.trashhist" permission. Without
            // it, a permission message is shown and nothing else happens.
            if ( key.equals( TM_TDefaultTableActions.sAcDelete ) ) {
                if(!BG_TPerm.UAR("tm.tasks.trashhist")) {
                    BG_EUARException.Msg(BGUtilities.WindowForComponent(iTable),
                            new BG_EUARException("tm.tasks.trashhist"));
                } else {
                    Object option = iTable.getSelectedTasks(true,
                            ((TM_TTableModel)iTable.getModel()).getFilterSet());
                    if(option == null) {
                        Msg.error(BGUtilities.WindowForComponent(iTable), Loc.translate("monitor.error.notaskselected"));
                        return;
                    }
                    iTable.deleteTasks( option );
                }
            }
            else if ( key.equals( TM_TDefaultTableActions.sAcMove2His ) ) {
                if(!BG_TPerm.UAR("tm.tasks.trashhist")) {
                    BG_EUARException.Msg(BGUtilities.WindowForComponent(iTable),
                            new BG_EUARException("tm.tasks.trashhist"));
                } else {
                    Object option = iTable.getSelectedTasks(true,
                            ((TM_TTableModel)iTable.getModel()).getFilterSet());
                    if(option == null) {
                        Msg.error(BGUtilities.WindowForComponent(iTable), Loc.translate("monitor.error.notaskselected"));
                        return;
                    }
                    iTable.moveTasksToHistory( option );
                }
            }
            else if ( key.equals( TM_TDefaultTableActions.sAcHold ) ) {
                Object option = iTable.getSelectedTasks(true,
                        ((TM_TTableModel)iTable.getModel()).getFilterSet());
                if(option == null) {
                    Msg.error(BGUtilities.WindowForComponent(iTable), Loc.translate("monitor.error.notaskselected"));
                    return;
                }
                iTable.holdTasks( option );
            }
            else if ( key.equals( TM_TDefaultTableActions.sAcHoldUntil ) ) {
                Object option = iTable.getSelectedTasks(true,
                        ((TM_TTableModel)iTable.getModel()).getFilterSet());
                if(option == null) {
                    Msg.error(BGUtilities.WindowForComponent(iTable), Loc.translate("monitor.error.notaskselected"));
                    return;
                }
                iTable.holdTaksUntil( option );
            }
            else if ( key.equals( TM_TDefaultTableActions.sAcRelease ) ) {
                Object option = iTable.getSelectedTasks(true,
                        ((TM_TTableModel)iTable.getModel()).getFilterSet());
                if(option == null) {
                    Msg.error(BGUtilities.WindowForComponent(iTable), Loc.translate("monitor.error.notaskselected"));
                    return;
                }
                iTable.releaseTasks( option );
            }
            else if ( key.equals( TM_TDefaultTableActions.sAcCancel ) ) {
                Object option = iTable.getSelectedTasks(true,
                        ((TM_TTableModel)iTable.getModel()).getFilterSet());
                if (option == null) {
                    Msg.error(BGUtilities.WindowForComponent(iTable), Loc.translate("monitor.error.notaskselected"));
                    return;
                }
                // Force quit is enabled only when setSelectedTasks confirmed a cancelled,
                // still-running task, and in that case this Cancel item acts as force quit. A
                // normal cancel is recorded in the cancel history when the selection is a task
                // vector. A filter-set selection is not recorded and so cannot lead to force quit.
                if (!iAcForceQuit.isEnabled()) {
                    iTable.cancelTasks(option);
                    if (option instanceof Vector) {
                        sCancelHistory.notifyCancelRequests((Vector<TM_TTask>)option);
                    }
                } else {
                    iTable.forceQuitTasks(option);
                }
            }
            else if ( key.equals( TM_TDefaultTableActions.sAcForceQuit ) ) {
                Object tasks = iTable.getSelectedTasks(true,
                        ((TM_TTableModel)iTable.getModel()).getFilterSet());
                if (tasks == null) {
                    Msg.error(BGUtilities.WindowForComponent(iTable), Loc.translate("monitor.error.notaskselected"));
                    return;
                }
                iTable.forceQuitTasks(tasks);
            }
            else if ( key.equals( TM_TDefaultTableActions.sAcPriority ) ) {
                Object option = iTable.getSelectedTasks(true,
                        ((TM_TTableModel)iTable.getModel()).getFilterSet());
                if(option == null) {
                    Msg.error(BGUtilities.WindowForComponent(iTable), Loc.translate("monitor.error.notaskselected"));
                    return;
                }
                iTable.changeTasksPriority( option );
            }
            else if ( key.equals( TM_TDefaultTableActions.sAcAnnotation ) ) {
                Object option = iTable.getSelectedTasks(true,
                        ((TM_TTableModel)iTable.getModel()).getFilterSet());
                if(option == null) {
                    Msg.error(BGUtilities.WindowForComponent(iTable), Loc.translate("monitor.error.notaskselected"));
                    return;
                }
                // Annotation works only on an explicit task vector. A filter-set selection is
                // ignored silently.
                if ( option instanceof Vector ) {
                    iTable.ShowAnnotationDialog( (Vector)option );
                }
            }
            else if ( key.equals( TM_TDefaultTableActions.sAcRelaunch ) ) {
                iTable.relaunchTasks();
            }
            else if ( key.equals( TM_TDefaultTableActions.sAcLaunch ) ) {
                Object option = iTable.getSelectedTasks(true,
                        ((TM_TTableModel)iTable.getModel()).getFilterSet());
                if(option == null) {
                    Msg.error(BGUtilities.WindowForComponent(iTable), Loc.translate("monitor.error.notaskselected"));
                    return;
                }
                // Launch likewise acts only on an explicit task vector.
                if ( option instanceof Vector ) {
                    iTable.openTasks( (Vector)option );
                }
            }
            else if ( key.equals(sAcMailLogFile)) {
            	mailLogFileForTasks();
            }
            else if ( key.equals(sAcOpenLogFile)) {
            	showLogFileDialog();
            }
            else if ( key.equals( TM_TDefaultTableActions.sAcGroupWF ) ) {
                iTable.groupWorkflows();
            }
            else if ( key.equals( TM_TDefaultTableActions.sAcOpenOutputs ) ) {
                // Uses the single selected task. A null URL, meaning no outputs or a cancelled
                // choice, ends the action quietly. Proxy or dialog errors are printed and shown as
                // a message.
                TM_TTask    task = iTable.getSelectedTask();
                if ( task==null) {
                    Msg.error(BGUtilities.WindowForComponent(iTable), Loc.translate("monitor.error.notaskselected"));
                    return;
                }
                try {
                    BG_TURL url = selectOutput((String)task.GetUniqueID());
                    if(url != null){
                        BGUtilities.OpenURL( url, getProxyProvider().GetFileServerProxy() );
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Msg.error(BGUtilities.WindowForComponent(iTable), ex.toString());
                }
            } else if (key.equals(TM_TDefaultTableActions.sAcShowOutputInFinder)) {
            	TM_TTask task = iTable.getSelectedTask();
                if (task == null) {
                    Msg.error(BGUtilities.WindowForComponent(iTable), Loc.translate("monitor.error.notaskselected"));
                    return;
                }
                try {
                    BG_TURL url = selectOutput((String)task.GetUniqueID());
                    // Opens the folder that contains the chosen output instead of the output
                    // itself. Nothing happens when the URL has no parent.
                    if(url != null && url.Parent() != null){
                        BGUtilities.OpenURL(url.Parent(), getProxyProvider().GetFileServerProxy());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Msg.error(BGUtilities.WindowForComponent(iTable), ex.toString());
                }
            }
            else if ( key.equals( TM_TDefaultTableActions.sAcGoToOutput ) ) {
                // The go-to actions hand the file to the event consumer. Without one, the action
                // silently does nothing.
                if(iEventConsumer == null) {
                    return;
                }
            	TM_TTask    task = iTable.getSelectedTask();
            	if ( task==null) {
            		Msg.error(BGUtilities.WindowForComponent(iTable), Loc.translate("monitor.error.notaskselected"));
            		return;
            	}
            	try {
                    BG_TURL url = selectOutput((String)task.GetUniqueID());
                    if(url != null){
                        iEventConsumer.GoToFile(url);
                    }
            	} catch (Exception ex) {
            		ex.printStackTrace();
            		Msg.error(BGUtilities.WindowForComponent(iTable), ex.toString());
            	}
            }
            else if ( key.equals( TM_TDefaultTableActions.sAcGoToInput )) {
                if(iEventConsumer == null) {
                    return;
                }
                TM_TTask task = iTable.getSelectedTask();
                if(task == null) {
                    Msg.error(BGUtilities.WindowForComponent(iTable), Loc.translate("monitor.error.notaskselected"));
                    return;
                }
                try {
                    BG_TURL url = selectInput((String)task.GetUniqueID());
                    if(url != null) {
                        iEventConsumer.GoToFile(url);
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                    Msg.error(BGUtilities.WindowForComponent(iTable), ex.toString());                    
                }
            }
            else if ( key.equals( TM_TDefaultTableActions.sAcGoToNXMgr )) {
                TM_TTask task = iTable.getSelectedTask();
                if(task == null) {
                    Msg.error(BGUtilities.WindowForComponent(iTable), Loc.translate("monitor.error.notaskselected"));
                    return;
                }
                try {
                    // For a nexus task, the ID is the fragment of the URI in column 24. The script
                    // built from the bundled template is printed to standard output and then run.
                    // In the result array, element 0 is the exit status, element 1 error text, and
                    // element 2 a further result. Status 0 with a result starting with "7" gives
                    // the nxmgr7 warning. Any other status gives the nxmgr1 warning with the
                    // status and the error text.
                    if(isNexusTask(task)) {
                        String nexusId = getNexusId(task);
                        if(nexusId != null) {
                            String script = getNexusManagerScript(nexusId);
                            String s = "===============";
                            System.out.println(s);
                            System.out.println(script);
                            System.out.println(s);
                            OS_TOSXUtils osa = new OS_TOSXUtils();
                            Object[] res = osa.ExecOsaScript(script);
                            Integer rc = (Integer)res[0];
                            System.out.println("AppleScript done: exit status " + rc);
                            if(rc == 0) {
                                // success, check comment
                                String comment = (String)res[2];
                                if(comment != null && comment.startsWith("7")) {
                                    Msg.warning(BGUtilities.WindowForComponent(iTable), "monitor.warn.nxmgr7");
                                }
                            }  else {
                                String err = (String)res[1];
                                err = err != null ? err : "Check Console.";
                                Msg.warning(BGUtilities.WindowForComponent(iTable), "monitor.warn.nxmgr1", rc + "", err);
                            }
                        }
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                    Msg.error(BGUtilities.WindowForComponent(iTable), ex.toString(), ex);
                }
            }
            else if (key.equals(TM_TDefaultTableActions.sAcDetails)) {
                // Acts as a toggle: if a details dialog is already open for the table's frame it
                // is closed, otherwise one is opened. The frame is remembered so getDetailsDialog
                // can find the dialog later.
                iDetailsDialogOwner = BGUtilities.FrameForComponent(iTable);
                TM_TDetailsDialog detailsDialog = TM_TDetailsDialog.getDetailsDialog(iDetailsDialogOwner);
                if (detailsDialog != null) {
                    detailsDialog.close();
                } else {
                    TM_TDetailsDialog.showDetailsDialog(iTable, iDetailsDialogOwner);
                }
            }
            } finally {
            BGUtilities.setGlobalBusyOff(iTable);
            }
        }
        
        /**
         * Opens one log window per selected task. An existing window for that task ID in the same
         * frame is brought to the front; otherwise a new one is built from columns 5, 6 and 7. A
         * fresh ticket exporter is attached in both cases. A failure for one task is reported with
         * its column 1 value, and the loop moves on to the next task.
         */
        private void showLogFileDialog() {
            Vector<TM_TTask> tasks = getTasks();
            if(tasks == null) {
                return;
            }
            TM_TTask task = null;
            LogDialog logDialog = null;
            String taskID = null;
            Frame frame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, TM_TDefaultTableActions.this.iTable);
            for(TM_TTask t : tasks) {
                task = t;
                try {
                    taskID = (String)t.GetDataInColumn(0);
                    logDialog = LogDialog.getDialog(frame, taskID); 
                    if (logDialog != null) {
                        logDialog.setVisible(true);
                        logDialog.toFront();
                    } else {
                        logDialog = LogDialog.ShowLogFile(frame, taskID,
                            (String)t.GetDataInColumn(5), 
                            (String)t.GetDataInColumn(6), 
                            (String)t.GetDataInColumn(7));
                    }
                    logDialog.setTicketExporter(getTicketExporter());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Msg.error(BGUtilities.WindowForComponent(iTable), Loc.translate("monitor.error.couldnotshowlogfile",
                            task.GetDataInColumn(1), ex.getMessage()));
                }
                
            }
        }

        /**
         * Sends one mail per selected task through the mail dialog. The subject is built from the
         * "tm.mail.tit" template with columns 6 and 7. Each failure is reported with that task's
         * column 6 value, and the remaining tasks are still processed.
         */
        private void mailLogFileForTasks() {
            Vector<TM_TTask> tasks = getTasks();
            if(tasks == null) {
                return;
            }
            String taskID = null;
            String cDate = null;
            String subject = null;
            Frame frame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, TM_TDefaultTableActions.this.iTable);
            for(TM_TTask t : tasks) {
                try {
                    taskID = (String)t.GetDataInColumn(0);
                    cDate = (String)t.GetDataInColumn(6);
                    subject = (String)t.GetDataInColumn(7);
                    subject = Loc.translate("tm.mail.tit", cDate, subject);
                    M_TDialog.SendMailViaNTF(frame, 
                            LogDialog.MakeDefMailMsg(taskID, subject, getProxyProvider().GetHost(), 
                                    getTicketExporter(), getProxyProvider().GetTMProxy(), getProxyProvider().GetConfigServerProxy()), null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Msg.error(frame, Loc.translate("tm.mail.ERR", cDate, ex.getMessage()));
                }
                
            }
        }

        /**
         * Reads the task's ticket outputs. With none, an error is shown and null is returned. With
         * one, that output is returned without asking. With several, a modal single-selection list
         * is shown and the first chosen URL is returned, or null if the user cancels. Example:
         * three outputs and the user picks the second, so the second URL is returned.
         */
        private BG_TURL selectOutput(String taskId) throws Exception {
            AT_TTicket ticket = getProxyProvider().GetTMProxy().GetTaskTicket(taskId);
            Vector<BG_TURL> outputs = ticket.Outputs();
            BG_TURL result = null;
            if(outputs.size() == 1) {
                result = outputs.get(0);
            } else if(outputs.size() > 1) {
                BG_TURL[] res = (new SelectFileDialog(BGUtilities.FrameForComponent(iTable), outputs, true, false)).ShowDialog();
                if(res != null && res.length != 0) {
                    result = res[0];
                }
            } else {
                Msg.error(BGUtilities.WindowForComponent(iTable), Loc.translate("tm.err.nooutputs"));
            }
            return result;
        }

        /**
         * Works like selectOutput, but uses the ticket inputs and the input-file title and error
         * message.
         */
        private BG_TURL selectInput(String taskID) throws Exception {
            AT_TTicket ticket = getProxyProvider().GetTMProxy().GetTaskTicket(taskID);
            Vector<BG_TURL> inputs = ticket.Inputs();
            BG_TURL result = null;
            if(inputs.size() == 1) {
                result = inputs.get(0);
            } else if(inputs.size() > 1) {
                BG_TURL[] res = (new SelectFileDialog(BGUtilities.FrameForComponent(iTable), inputs, true, true)).ShowDialog();
                if(res != null && res.length != 0) {
                    result = res[0];
                }
            } else {
                Msg.error(BGUtilities.WindowForComponent(iTable), Loc.translate("tm.err.noinputs"));
            }
            return result;
        }

    }// TaskAction


    //
    // Output File Selector Factory
    //
    public BG_TOpenWithMenu.BG_IFileSelector       GetOpenWithFS()
    {
        // Output selector used by open-with menus outside this class; the same instance feeds this
        // class's own open-with submenu.
        return iTaskOutputSelector;
    }

    public BG_TOpenWithMenu.BG_IFileSelector       GetOpenLogWithFS()
    {
        return iTaskLogSelector;
    }

    /**
     * Returns null until the Details action has run at least once, because the owner frame is
     * recorded only there.
     */
    public TM_TDetailsDialog getDetailsDialog() {
        if (iDetailsDialogOwner == null) {
            return null;
        }
        return TM_TDetailsDialog.getDetailsDialog(iDetailsDialogOwner);
    }

	/**
	 * Unlike selectOutput, several outputs may be chosen here, and all chosen URLs are returned.
	 * It returns null when nothing is selected, there are no outputs, the user cancels, or the
	 * ticket lookup fails; each case except cancel also shows a message.
	 */
	private class TaskOutputSelector
    implements BG_TOpenWithMenu.BG_IFileSelector
    {
        public BG_TURL[]    GetFiles()
        {
            BG_TURL[]     urls = null;
            TM_TTask    task = iTable.getSelectedTask();
            if ( task==null) {
                Msg.error(BGUtilities.WindowForComponent(iTable), Loc.translate("monitor.error.notaskselected"));
                return null;
            }
            TM_TProxy    proxy = getProxyProvider().GetTMProxy();
            try {
                AT_TTicket  ticket = proxy.GetTaskTicket( (String)task.GetUniqueID() );
                Vector<BG_TURL>		files = ticket.Outputs();
                if(files.size() == 1){
                    urls = new BG_TURL[1];
                    urls[0] = files.get(0);
                } else if(files.size() > 1){
                    urls = (new SelectFileDialog(BGUtilities.FrameForComponent(iTable), files, false, false)).ShowDialog();
                } else {
                    Msg.error(BGUtilities.WindowForComponent(iTable), Loc.translate("tm.err.nooutputs"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Msg.error(BGUtilities.WindowForComponent(iTable), ex.toString());
            }
            return urls;
        }
    }// TaskOutputSelector

    private class TaskLogSelector
    implements BG_TOpenWithMenu.BG_IFileSelector
    {
    	/**
    	 * The array has one slot per selected task, and URLs are packed from the front. If a
    	 * lookup returns null, the trailing slots stay null. For example, three tasks with the
    	 * second unresolved give [url1, url3, null].
    	 */
    	public BG_TURL[] GetFiles() {
    		BG_TURL[]     urls = null;
    		Vector<TM_TTask> tasks = getTasks();
    		if ( tasks==null) {
    			Msg.error(BGUtilities.WindowForComponent(iTable), Loc.translate("monitor.error.notaskselected"));
    			return null;
    		}
    		urls = new BG_TURL[tasks.size()];
            try {
                int i=0;
                for(Iterator<TM_TTask> iter = tasks.iterator(); iter.hasNext(); ) {
                    BG_TURL turl = getLogUrl(iter.next());
                    if(turl != null){
                        urls[i++] = turl;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Msg.error(BGUtilities.WindowForComponent(iTable), ex.toString());
            }
            return urls;
        }
    }// TaskLogSelector


    /**
     * Modal file chooser backed by a JList of URLs. The Yes button is enabled only while something
     * is selected, and a left double-click accepts the dialog.
     */
    private class SelectFileDialog
    extends BG_TOptionDialog
    {
        private JList<BG_TURL>            iList;

        public SelectFileDialog(Frame parent, Vector<BG_TURL> files, boolean single, boolean input) {
            // The title depends on whether inputs or outputs are offered. The dialog is disposed,
            // not just hidden, when it is closed.
            super(parent, Loc.translate((input ? "monitor.tit.selectinputfile" : "monitor.tit.selectoutputfile")));
            build(files, single, input);
            this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        }

        /**
         * Yes starts disabled because the list opens with nothing selected. Packing happens before
         * centering on screen so the final size is used. The listeners are added last, once the
         * list is in place.
         */
        public void build( Vector<BG_TURL> files, boolean single, boolean input )
        {
            setModal( true );
            iList = new JList<BG_TURL>(files);
            iList.setCellRenderer(new Renderer());
            iList.setSelectionMode(single ? ListSelectionModel.SINGLE_SELECTION : ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            iList.setVisibleRowCount(15);
            BG_TScrollPane        scroll = new BG_TScrollPane( iList );
            scroll.setPreferredWidth(400);
            setContent( scroll );
            getYesButton().setVisible(true);
            getCancelButton().setVisible(true);
            getYesButton().setEnabled( false );
            pack();
            setLocationRelativeTo(null);
            iList.addListSelectionListener(new ListSelectionHandler());
            iList.addMouseListener(new MouseHandler());
        }

        /**
         * setVisible blocks until the modal dialog closes. Cancel or an empty selection yields
         * null. Otherwise the selected values are copied into a URL array in list order.
         */
        public BG_TURL[]     ShowDialog()
        {
            // Show dialog and wait for option
            setVisible( true );
            if ( getOption().equals( BG_TOptionPane.Option.CANCEL ) )
                return null;
            Object[] res = iList.getSelectedValues();
            if(res.length == 0) {
            	return null;
            }
            BG_TURL[] turls = new BG_TURL[res.length];
            for(int i=0; i<res.length; i++) {
            	turls[i] = (BG_TURL)(res[i]);
            }
            return turls;
        }

        private class Renderer
        extends DefaultListCellRenderer {
            /**
             * Shows only the file name of each URL rather than its full string form.
             */
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean hasFocus) {
                super.getListCellRendererComponent(list, value, index, selected, hasFocus);
                if(value instanceof BG_TURL) {
                    BG_TURL turl = (BG_TURL)value;
                    setText(turl.FileName());
                }
                return this;
            }
        }

        private class MouseHandler
        extends MouseAdapter {
            public void mouseClicked(MouseEvent e) {
                // Checking the Yes button means a double-click on empty space, with nothing
                // selected, does not accept the dialog.
                if(getYesButton().isEnabled() && e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1){
                    yes();
                }
            }
        }


        private class ListSelectionHandler
        implements ListSelectionListener {
            public void valueChanged(ListSelectionEvent e) {
                // Keeps the Yes button in step with the selection: disabled for none, enabled for
                // one or more.
                if(iList.getSelectedIndices().length == 0) {
                    getYesButton().setEnabled(false);
                } else {
                    getYesButton().setEnabled(true);
                }
            }
        }
    }//SelectFileDialog

    /**
     * Returns true only for a non-null task whose type equals "ecplan".
     */
    private static boolean isECPlanTask(TM_TTask task) {
        if (task != null && task != null) {
            // column 5 holds the task type
            String type = (String)task.GetDataInColumn(5);
            if (sECPlan.equals(type))
                return true;
        }
        return false;
    }// isECPlanTask

    /**
     * A task counts as a nexus task only when its type is "wfnexus" and column 24 holds a value.
     * That value is later parsed by getNexusId.
     */
    private static boolean isNexusTask(TM_TTask task) {
        boolean isNexus = false;
        if(task != null) {
            String type = (String)task.GetDataInColumn(5);
            if(sWFNexus.equals(type)) {
                String url = (String)task.GetDataInColumn(24);
                if(url != null) {
                    isNexus = true;
                }
            }
        }
        return isNexus;
    }// isNexusTask
    
    private static String getNexusId(TM_TTask task) {
        String nxId = null;
        try {
            URI url = new URI((String)task.GetDataInColumn(24));
            nxId = url.getFragment();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return nxId;
    }// getNexusId

    private String getNexusManagerScript(String nxId) {
        String script = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(BG_TUtils.GetResource(this.getClass().getClassLoader(), sNexusMgrScript, "Loading ")));
            StringBuffer buf = new StringBuffer(400);
            String line = null;
            while((line = in.readLine()) != null) {
                if(line.startsWith("@@event@@")) {
                    buf.append("«event AEmsEdJb» ");
                    line = nxId;
                } 
                buf.append(line);
                buf.append("\n");
            }
            in.close();
            script = buf.toString();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return script;
    }//getNexusManagerScript
    
    /**
     * Asks the proxy provider for the log-server proxy and looks up the log URL by the task's
     * unique ID. Any failure is printed and yields null.
     */
    private BG_TURL getLogUrl(TM_TTask task) {
        BG_TURL url = null;
        try {
            Log_TProxy logServer = getProxyProvider().getResource(com.ralletor.bg.core.server.log.Log_TProxy.class);
            url = logServer.URLforTaskId((String)task.GetUniqueID());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return url;
    }//getLogURL
    
    private PL_TProxyProvider getProxyProvider() {
        // Proxies are taken from the table each time, so this needs iTable and must not be used
        // after BGFree.
        return iTable.GetProxyProvider();
    }

    /**
     * Returns the selected tasks only when the selection is an explicit vector. A null selection
     * shows an error and returns null. A filter-set selection returns null without a message, so
     * callers such as the log actions do nothing for it.
     */
    private Vector<TM_TTask> getTasks() {
        Object option = iTable.getSelectedTasks(true,
                ((TM_TTableModel)iTable.getModel()).getFilterSet());
        if(option == null) {
            Msg.error(BGUtilities.WindowForComponent(iTable), Loc.translate("monitor.error.notaskselected"));
            return null;
        }
        if(option instanceof Vector) {
            return (Vector<TM_TTask>)option;
        }
        return null;
    }
    
    /**
     * Loads the exporter class by name and constructs it reflectively with the proxy provider. The
     * constructor is looked up by the provider's runtime class, so the class must declare a
     * constructor with exactly that parameter type. Any failure, including a missing class, is
     * printed and gives null. Each call creates a new instance.
     */
    private AT_ITicketExporter getTicketExporter() {
        // lookup local TEWorker for the exp packer:
        AT_ITicketExporter expPacker = null;
        try {
            Class<?> teWorkerClass = Class.forName("com.ralletor.bg.core.server.ui.tgf.ticketexchange.TE_TWorker");
            Class<?>[] argType = new Class[1];
            argType[0] = getProxyProvider().getClass();
            Object[] params = new Object[1];
            params[0] = getProxyProvider();
            expPacker = (AT_ITicketExporter)teWorkerClass.getConstructor(argType).newInstance(params);                
        } catch (Exception e) {
            e.printStackTrace();
        }
        return expPacker;
    }//getTicketExporter

    private static final String sNexusMgrScript = "dat/osa/nxmgr.txt";
    private static final String sWFNexus = "wfnexus";
    private static final String sECPlan = "ecplan";
    /**
     * Platform menu shortcut mask. Adding 1 to it, as some accelerators below do, adds the Shift
     * bit (InputEvent.SHIFT_MASK is 1), so those keys become Shift plus the menu key.
     */
    private static final int sShortCut = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

    public static boolean sHisLic = false;
    static {
        // Evaluated once at class load. It decides whether createActions builds the
        // move-to-history action at all.
        sHisLic = BG_TPerm.FlexInfo("fljobhistory");
    }
    
    /**
     * Keeps track of the IDs of tasks for which a cancel request was issued.
     * These are matched against selected tasks to enable an extra 'force quit' item.
     */
    private static class CancelHistory {
        
        /**
         * Create a CancelHistory with the specified size of holding cancel requests.
         * @param maxEntries size of the history
         */
        public CancelHistory(int maxEntries) {
            // The list grows up to maxEntries; notifyCancelRequests trims it back to that size
            // after each batch.
            iMaximum = maxEntries;
            iCancelRequests = new ArrayList<CancelRequest>(maxEntries);
        }
        
        /**
         * Checks whether given task ID has been canceled more than {@link TM_TDefaultTableActions}.sFQDelay ago
         * @param taskId the task ID to look up
         * @param ignoreRecency ignores time elapsed since cancel request
         * @return true if task has been canceled and, unless ignoreRecency is set, more than sFQDelay has elapsed since
         */
        public synchronized boolean contains(String taskId, boolean ignoreRecency) {
            // The clock is read only when a matching entry needs the recency check. The first
            // entry with the ID decides the result. Example with the default 15000 ms: cancelled
            // at 1000 and checked at 17000 gives 16000 > 15000, so true; checked at 10000 gives
            // false.
            long now = -1;
            for(CancelRequest cr : iCancelRequests) {
                if(taskId.equals(cr.iTaskId)) {
                    if(ignoreRecency) {
                        return true;
                    }
                    if(now < 0) {
                        now = System.currentTimeMillis();
                    }
                    return ((now - cr.iWhen) > sFQDelay); 
                }
            }
            return false;
        }
        
        /**
         * Notifies this history of tasks which have been canceled.
         * @param cancelRequests the canceled tasks
         */
        public synchronized void notifyCancelRequests(Vector<TM_TTask> cancelRequests) {
            // One timestamp is used for the whole batch. A task already in the history keeps its
            // original time, so cancelling it again does not restart the force-quit delay. The
            // contains call is reentrant on the same monitor.
            long now = System.currentTimeMillis();
            for(TM_TTask task : cancelRequests) {
                String tid = (String)task.GetDataInColumn(0);
                if(!contains(tid, true)) {
                    iCancelRequests.add(new CancelRequest(tid, now));
                }
            }
            // Entries are only appended, so index 0 is always the oldest. With a limit of 50 and
            // 52 entries, the two earliest are dropped.
            while(iCancelRequests.size() > iMaximum) {
                // remove oldest
                iCancelRequests.remove(0);
            }
        }
        
        private ArrayList<CancelRequest> iCancelRequests;
        private int iMaximum;
    }//CancelHistory
    
    /**
     * One history shared by all table-action instances, holding at most 50 cancelled task IDs.
     */
    private static CancelHistory sCancelHistory = new CancelHistory(50);
    
    private static class CancelRequest {
        public CancelRequest(String taskId, long when){
            iTaskId = taskId;
            iWhen = when;
        }
        
        String iTaskId;
        long iWhen;
    }
    
    /**
     * Delay in milliseconds before a cancelled task may be force quit. It is read once from the
     * "forcequitdelay" system property and defaults to 15000.
     */
    private static long sFQDelay = Long.getLong("forcequitdelay", 15000);
    
    /**
     * Command keys used both to dispatch in TaskAction.actionPerformed and as keys in the action
     * map and GetAction.
     */
    public static final String sAcLaunch = "launch";
    public static final String sAcRelaunch = "relaunch";
    public static final String sAcOpenOutputs = "openoutputs";
    public static final String sAcHold = "hold";
    public static final String sAcHoldUntil = "holduntil";
    public static final String sAcRelease = "release";
    public static final String sAcCancel = "cancel";
    public static final String sAcForceQuit = "forcequit";
    public static final String sAcPriority = "priority";
    public static final String sAcMove2His = "move2his";
    public static final String sAcAnnotation = "annotation";
    public static final String sAcGroupWF = "gwf";
    public static final String sAcWFTasks = "wftasks";
    public static final String sAcAllTasks = "alltasks";
    public static final String sAcGoToOutput = "gotooutput";  
    public static final String sAcGoToInput = "gotoinput"; 
    public static final String sAcGoToNXMgr = "gotonxmgr"; 
    public static final String sAcMailLogFile = "maillogfile";
    public static final String sAcOpenLogFile = "openlogfile";
    public static final String sAcDelete = "delete";
    public static final String sAcDetails = "details";
    public static final String sAcShowOutputInFinder = "showoutputinfinder";


    // Actions
    private Action              iAcGoToOutputFile, iAcGoToInputFile, iAcGoToNXMgr, iAcDelete, iAcLaunch, iAcGroupWF, iAcHold, iAcHoldUntil, iAcRelease,
                                iAcCancel, iAcForceQuit, iAcPriority,
                                iAcAnnotation, iAcRelaunch, iAcMove2His, iAcOpenOutputs, iAcMailLogFile, iAcOpenLogFile, iAcDetails,
                                iAcShowOutputInFinder;
    // popup menu
    private JMenu   iLogPopupMenu, iGoToPopupMenu, iOpenWithPopupMenu;

    // Actions
    private Hashtable<String, Action>      iActions = new Hashtable<String, Action>();
    // app
    private TM_TTable       iTable;
    /**
     * Null until SetEventConsumer is called. The go-to actions return early while it is null.
     */
    private TM_IEventConsumer   iEventConsumer;
    // selection/popup handlers
    private TableSelectionHandler    iTableSelectionHandler            = new TableSelectionHandler();;
    /**
     * Field initializers run before the constructor body, so these handlers already exist when
     * createActions calls NoSelection.
     */
    private TablePopupHandler        iTablePopupHandler                = new TablePopupHandler();
    private TaskOutputSelector              iTaskOutputSelector              = new TaskOutputSelector();
    private TaskLogSelector iTaskLogSelector = new TaskLogSelector();

    /**
     * Set by the Details action and read by getDetailsDialog.
     */
    private Frame iDetailsDialogOwner;
    
    /**
     * Simple constructor
     */
    TM_TDefaultTableActions( TM_TTable inTable )
    {
        // createActions runs before iTable is assigned. This works because it touches only actions
        // and menus, not the table. The listeners are registered afterwards so the first selection
        // event finds the actions ready.
        createActions();
        iTable = inTable;
        iTable.addTableSelectionListener( iTableSelectionHandler );
        iTable.setTablePopupListener( iTablePopupHandler );
    }


    ////////////////
    // Accessors
    ////////////////
    public Hashtable<String, Action>      GetActions()
    {
        // Returns the live map, not a copy. The go-to actions appear in it only after
        // SetEventConsumer.
        return iActions;
    }

    /**
     * Returns the Action object for a given action name, if registered in constructor or {@link #SetEventConsumer(TM_IEventConsumer)}
     * @param inAcName
     * @return the registered Action object matching the string given, else null
     */
    public Action GetAction(String inAcName) {
        // Returns null for an unknown name, and also for an action not created: move-to-history
        // without licence, go-to before SetEventConsumer, or the Nexus manager action when
        // unavailable.
        if (sAcGoToInput.equals(inAcName)) {
            return iAcGoToInputFile;
        }
        else if (sAcGoToOutput.equals(inAcName)) {
            return iAcGoToOutputFile;
        }
        else if (sAcGoToNXMgr.equals(inAcName)) {
            return iAcGoToNXMgr;
        }
        else if (sAcLaunch.equals(inAcName)) {
            return iAcLaunch;
        }
        else if (sAcRelaunch.equals(inAcName)) {
            return iAcRelaunch;
        }
        else if (sAcOpenOutputs.equals(inAcName)) {
            return iAcOpenOutputs;
        }
        else if (sAcHold.equals(inAcName)) {
            return iAcHold;
        }
        else if (sAcHoldUntil.equals(inAcName)) {
            return iAcHoldUntil;
        }
        else if (sAcRelease.equals(inAcName)) {
            return iAcRelease;
        }
        else if (sAcCancel.equals(inAcName)) {
            return iAcCancel;
        }
        else if (sAcForceQuit.equals(inAcName)) {
            return iAcForceQuit;
        }
        else if (sAcPriority.equals(inAcName)) {
            return iAcPriority;
        }
        else if (sAcMove2His.equals(inAcName)) {
            return iAcMove2His;
        }
        else if (sAcAnnotation.equals(inAcName)) {
            return iAcAnnotation;
        }
        else if (sAcGroupWF.equals(inAcName)) {
            return iAcGroupWF;
        }
        else if (sAcGroupWF.equals(inAcName)) {
            return iAcGroupWF;
        }
        else if (sAcDelete.equals(inAcName)) {
            return iAcDelete;
        }
        else if (sAcOpenLogFile.equals(inAcName)) {
            return iAcOpenLogFile;
        }
        else if (sAcMailLogFile.equals(inAcName)) {
            return iAcMailLogFile;
        }
        else if (sAcDetails.equals(inAcName)) {
            return iAcDetails;
        } else if (sAcShowOutputInFinder.equals(inAcName)) {
            return iAcShowOutputInFinder;
        }
        return null;
    }

    public JPopupMenu GetPopupMenu() {
    	// Builds the popup on first call and returns the same instance afterwards.
    	if(iTablePopupHandler != null){
    		return iTablePopupHandler.getPopup();
    	}
    	return null;
    } 
    
    /**
     * Sets the event consumer; on first call also creates the go-to actions and rebuilds the popup menu.
     */
    public void SetEventConsumer(TM_IEventConsumer inEventConsumer) {
        // The consumer is replaced on every call, but the go-to actions and the popup rebuild
        // happen only on the first call. That first call is detected by the input go-to action
        // still being null.
        iEventConsumer = inEventConsumer;
        if(iAcGoToInputFile == null) {
            // create go-to actions
            ////////////////////////////////
            iAcGoToInputFile = new TaskAction(sAcGoToInput, Loc.translate("tm.ac.GOTOINPUTFILE"));
            iAcGoToInputFile.putValue(Action.SHORT_DESCRIPTION, Loc.translate("tm.tt.GOTOINPUTFILE"));
            iAcGoToInputFile.setEnabled(false); // We know that nothing was selected yet
            iActions.put(sAcGoToInput, iAcGoToInputFile);
            iAcGoToOutputFile = new TaskAction(sAcGoToOutput, Loc.translate("tm.ac.GOTOOUTPUTFILE"));
            iAcGoToOutputFile.putValue(Action.SHORT_DESCRIPTION, Loc.translate("tm.tt.GOTOOUTPUTFILE"));
            iAcGoToOutputFile.setEnabled(false); // We know that nothing was selected yet
            iActions.put(sAcGoToOutput, iAcGoToOutputFile);
            // The Nexus manager action is created only on Mac OS X when the "wfnexus" application
            // is registered and not outdated.
            if(BG_TSystem.MAC_OS_X) {
                TGF_TApplication app = TGFS_TActions.GetApplication(sWFNexus);
                if(app != null && !app.IsOutdated()) {
                    iAcGoToNXMgr = new TaskAction(sAcGoToNXMgr, Loc.translate("tm.ac.GOTONXMGR"));
                    iAcGoToNXMgr.putValue(Action.SHORT_DESCRIPTION, Loc.translate("tm.tt.GOTONXMGR"));
                    iAcGoToNXMgr.setEnabled(false); // We know that nothing was selected yet
                    iActions.put(sAcGoToNXMgr, iAcGoToNXMgr);
                }
            }
            // now we can create the menu too
            iTablePopupHandler.iPopup = null;
            iGoToPopupMenu = null;
            iTable.setComponentPopupMenu(iTablePopupHandler.getPopup());
        }
    }

    public TM_IEventConsumer getEventConsumer() {
        return iEventConsumer;
    }
    
    public void BGFree()
    {
        // Drops the references to the menus, the table and the action map. The actions cannot
        // reach the table afterwards, so this belongs at the end of the owner's life.
        iLogPopupMenu = null;
        iGoToPopupMenu = null;
        iOpenWithPopupMenu = null;
        iTable = null;
        iActions = null;
    }

    /**
     * Create actions for default application.
     */
    private void createActions()
    {
        // Recreates the map when it has been cleared, so actions can still be registered.
        if(iActions == null){
            iActions = new Hashtable<String, Action>();
        }
        iAcDelete = new TaskAction(sAcDelete, Loc.translate("tm.ac.DEL"));
        iAcDelete.putValue(Action.SMALL_ICON, BG_TImageIcon.LoadImageFor("delete_button"));
        iAcDelete.putValue(Action.SHORT_DESCRIPTION, Loc.translate("tm.tt.DEL"));
        iActions.put(sAcDelete, iAcDelete);

        iAcLaunch = new TaskAction( sAcLaunch, Loc.translate("tm.ac.OPEN") );
        iAcLaunch.putValue(Action.SMALL_ICON, BG_TImageIcon.LoadImageFor( "task_menu" ) );
        iAcLaunch.putValue(Action.SHORT_DESCRIPTION, Loc.translate("tm.tt.OPEN") );
        // Open uses the menu key plus O, and Open Outputs below uses Shift plus the menu key plus
        // O.
        iAcLaunch.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, sShortCut) );
        iActions.put(sAcLaunch, iAcLaunch);

        iAcGroupWF = new TaskAction( sAcGroupWF, Loc.translate("tm.ac.GW") );
        iAcGroupWF.putValue(Action.SMALL_ICON, BG_TImageIcon.LoadImageFor( "menu_children" ) );
        iAcGroupWF.putValue(Action.SHORT_DESCRIPTION, Loc.translate("tm.tt.GW") );
        iAcGroupWF.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_B, sShortCut) );
        iActions.put(sAcGroupWF, iAcGroupWF);

        iAcHold = new TaskAction( sAcHold, Loc.translate("tm.ac.HOLD"));
        iAcHold.putValue(Action.SMALL_ICON, BG_TImageIcon.LoadImageFor( "menu_paused" ) );
        iAcHold.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_K, sShortCut) );
        iActions.put(sAcHold, iAcHold);

        iAcHoldUntil = new TaskAction(sAcHoldUntil, Loc.translate("tm.ac.HOLDU"));
        iAcHoldUntil.putValue(Action.SMALL_ICON, BG_TImageIcon.LoadImageFor( "menu_paused_until" ) );
        // Shift plus the menu key plus K, next to Hold on the menu key plus K.
        iAcHoldUntil.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_K, sShortCut+1) );
        iActions.put(sAcHoldUntil, iAcHoldUntil);

        iAcRelease = new TaskAction( sAcRelease, Loc.translate("tm.ac.RELEASE") );
        iAcRelease.putValue(Action.SMALL_ICON, BG_TImageIcon.LoadImageFor( "menu_release" ));
        iAcRelease.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_G, sShortCut) );
        iActions.put(sAcRelease, iAcRelease);

        iAcCancel = new TaskAction( sAcCancel, Loc.translate("tm.ac.CAN") );
        iAcCancel.putValue(Action.SMALL_ICON, BG_TImageIcon.LoadImageFor( "menu_cancel" ) );
        iAcCancel.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Y, sShortCut) );
        iActions.put(sAcCancel, iAcCancel);

        // Force quit has no icon or accelerator. Users mostly reach it through the Cancel item,
        // which takes its label when a force quit is possible.
        iAcForceQuit = new TaskAction( sAcForceQuit, Loc.translate("tm.ac.FQ"));
        iActions.put(sAcForceQuit, iAcForceQuit);

        iAcPriority = new TaskAction( sAcPriority, Loc.translate("tm.ac.PRIOR") );
        iAcPriority.putValue(Action.SMALL_ICON, BG_TImageIcon.LoadImageFor( "menu_priority" ) );
        iAcPriority.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_U, sShortCut) );
        iActions.put(sAcPriority, iAcPriority);

        iAcAnnotation = new TaskAction( sAcAnnotation, Loc.translate("tm.ac.ANN") );
        iActions.put(sAcAnnotation, iAcAnnotation);

        iAcRelaunch = new TaskAction( sAcRelaunch, Loc.translate("tm.ac.REL") );
        iAcRelaunch.putValue(Action.SMALL_ICON, BG_TImageIcon.LoadImageFor( "menu_relaunch" ));
        iAcRelaunch.putValue(Action.SHORT_DESCRIPTION, Loc.translate("tm.tt.REL") );
        iAcRelaunch.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_L, sShortCut) );
        iActions.put(sAcRelaunch, iAcRelaunch);

        // Created only with the history licence. Every other use of this action checks for null.
        if(sHisLic){
            iAcMove2His = new TaskAction( sAcMove2His, Loc.translate("tm.ac.HIS") );
            iAcMove2His.putValue(Action.SMALL_ICON, BG_TImageIcon.LoadImageFor( "move2history" ));
            iAcMove2His.putValue(Action.SHORT_DESCRIPTION, Loc.translate("tm.tt.HIS"));
            iAcMove2His.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_M, sShortCut+KeyEvent.ALT_DOWN_MASK) );
            iActions.put(sAcMove2His, iAcMove2His);
        }

        iAcOpenOutputs = new TaskAction( sAcOpenOutputs, Loc.translate("tm.ac.OPENOUTPUTS") );
        iAcOpenOutputs.putValue(Action.SHORT_DESCRIPTION, Loc.translate("tm.tt.OPENOUTPUTS") );
        iAcOpenOutputs.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, sShortCut+1) );
        iActions.put(sAcOpenOutputs, iAcOpenOutputs);
        
        iAcOpenLogFile = new TaskAction(sAcOpenLogFile, Loc.translate("tm.ac.OPENLOGFILE"));
        iAcOpenLogFile.putValue(Action.SHORT_DESCRIPTION, Loc.translate("tm.tt.OPENLOGFILE"));
        iAcOpenLogFile.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_L, sShortCut+KeyEvent.ALT_DOWN_MASK) );
        iActions.put(sAcOpenLogFile, iAcOpenLogFile);
        
        iAcMailLogFile = new TaskAction(sAcMailLogFile, Loc.translate("tm.ac.MAILLOGFILE"));
        iAcMailLogFile.putValue(Action.SHORT_DESCRIPTION, Loc.translate("tm.tt.MAILLOGFILE"));
        iActions.put(sAcMailLogFile, iAcMailLogFile);
        
        iAcDetails = new TaskAction(sAcDetails, Loc.translate("monitor.title.details"));
        iAcDetails.putValue(Action.ACCELERATOR_KEY, TM_TDetailsDialog.ACCELERATOR_KEY);
        iActions.put(sAcDetails, iAcDetails);

        String actionName;
        // Only the label depends on the operating system; the command key stays the same.
        if (BG_TSystem.MAC_OS_X) {
            actionName = Loc.translate("tm.ac.SHOW_OUTPUT_IN_FINDER");
        } else {
            actionName = Loc.translate("tm.ac.SHOW_OUTPUT_IN_EXPLORER");
        }
        iAcShowOutputInFinder = new TaskAction(sAcShowOutputInFinder, actionName);
        iActions.put(sAcShowOutputInFinder, iAcShowOutputInFinder);
        
        // Starts every selection-dependent action disabled. Menus and go-to actions that do not
        // exist yet are skipped by the null checks in NoSelection.
        iTableSelectionHandler.NoSelection();
    }//createActions

}
