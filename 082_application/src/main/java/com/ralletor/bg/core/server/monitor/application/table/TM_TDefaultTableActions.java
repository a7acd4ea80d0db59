/*
 * Builds and manages the Swing actions and the right-click menu for a task monitor table, and runs
 * those actions on the selected tasks. The constructor creates every action, then registers a
 * selection listener and a popup listener on the table. Each selection change enables or disables
 * the shared Action objects according to the selected tasks' status codes, and any menu or toolbar
 * built from those actions follows along. When an action fires, one TaskAction class dispatches on
 * its command string to the table, the proxy provider, file selection dialogs, the log dialogs or
 * an OS script. SetEventConsumer must be called before the go-to actions exist, and BGFree ends
 * the object's use.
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
import com.ralletor.bg.core.server.ui.mail.M_TDialog;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URI;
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
 * Implements BG_IFreeable so that its owner can release the table, the submenus and the action map
 * through BGFree.
 */
public class TM_TDefaultTableActions implements BG_IFreeable 
{
	/**
	 * Set once, when the class is loaded, from the "fljobhistory" flex permission. CreateActions
	 * reads it to decide whether the move-to-history action is created at all.
	 */
	public static boolean sHisLic = false;
	private static final String sWFNexus = "wfnexus";

	static {
		sHisLic = BG_TPerm.FlexInfo("fljobhistory");
	}
	
	/**
	 * This is the platform's menu shortcut modifier. Accelerators below combine it with a key, and
	 * some also add the extra modifier bit 1 to tell two actions on the same key apart.
	 */
	private static final int sShortCut 
	= Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
	
	/**
	 * Action command strings. Each one is the action's ACTION_COMMAND_KEY, its key in iActions and
	 * the value that TaskAction.actionPerformed and GetAction compare against. The delete action
	 * uses the literal "delete" rather than a constant.
	 */
	public static final String//
		sAcLaunch		= "launch",
		sAcRelaunch		= "relaunch",
		sAcOpenOutputs	= "openoutputs",
		sAcHold			= "hold",
		sAcHoldUntil	= "holduntil",
		sAcRelease		= "release",
		sAcCancel		= "cancel",
		sAcPriority		= "priority",
		sAcMove2His		= "move2his",
		sAcAnnotation	= "annotation",
		sAcGroupWF		= "gwf",
		sAcWFTasks		= "wftasks",
		sAcGoToInput	= "gotoinput",
		sAcGoToOutput	= "gotooutput",
		sAcGoToNXMgr	= "gotonxmgr",
		sAcMailLogFile	= "maillogfile",
		sAcOpenLogFile	= "openlogfile";
	
	/**
	 * These Action objects are shared by every menu built from them, so enabling or disabling one
	 * here updates all of its menu items. The go-to actions stay null until SetEventConsumer runs,
	 * iAcGoToNXMgr is also created only on a Mac, and iAcMove2His is created only when sHisLic is
	 * true.
	 */
	private Action 
		iAcGoToOutputFile = null,
		iAcGoToInputFile = null,
		iAcGoToNXMgr	= null,
		iAcDelete		= null,
		iAcLaunch		= null,
		iAcGroupWF		= null,
		iAcWFTasks		= null,
		iAcHold			= null,
		iAcHoldUntil	= null,
		iAcRelease		= null,
		iAcCancel		= null,
		iAcPriority		= null,
		iAcAnnotation	= null,
		iAcRelaunch		= null,
		iAcMove2His		= null, 
		iAcOpenOutputs	= null,
		iAcMailLogFile	= null,
		iAcOpenLogFile	= null;

	/**
	 * Submenus are built lazily by TPL.CreatePopup and kept across popup rebuilds. The selection
	 * listener null-checks them because they may not exist yet when it runs.
	 */
	private JMenu
		iLogPopupMenu	= null,
		iGoToPopupMenu 	= null,
		iOpenWithPopupMenu = null;

	/**
	 * The table that supplies the selected tasks, the proxy provider and the operations such as
	 * Hold and Delete. Most methods dereference it, so the object is unusable once BGFree clears
	 * it.
	 */
	private TM_TTable 	iTable;
	/**
	 * The consumer that handles the go-to-file actions. While it is null, the go-to commands
	 * return without doing anything.
	 */
	private TM_IEventConsumer iEC;
	/**
	 * iTSL drives the enabled states, iTPL owns the popup menu, and the two file selectors feed
	 * the Open With submenus for outputs and for log files.
	 */
	private TSL 	iTSL 	= new TSL();
	private TPL 	iTPL 	= new TPL();
	private OWFSL 	iOWFSL 	= new OWFSL();
	private OWLogFSL iOWLogFSL = new OWLogFSL();
	/**
	 * Maps each command string to its Action for callers that build their own menus or toolbars.
	 * GetActions hands out this same table.
	 */
	private Hashtable iActions = new Hashtable();
	
	/**
	 * CreateActions must run first because it ends with iTSL.NoSelection, which touches every
	 * action field. That call does not use iTable, so it is fine that iTable is assigned only
	 * afterwards.
	 */
	TM_TDefaultTableActions(TM_TTable pTable) {
		CreateActions();
		iTable = pTable;
		iTable.AddTableSelectionListener(iTSL);
		try { 
			// If the table already has a popup listener, the exception is only printed and
			// construction continues. In that case this object's popup is not attached through the
			// listener.
			iTable.SetTablePopupListener(iTPL);
		} catch (TM_EPopupListenerAlreadySetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears references so that they can be collected. The Action fields themselves are kept, but
	 * iTable is gone, so any later action, selection or GetActions call must not happen.
	 */
	public void BGFree() {
		iLogPopupMenu = null;
		iGoToPopupMenu = null;
		iOpenWithPopupMenu = null;
		iTable = null;
		iActions = null;
	}

	private PL_TProxyProvider GetProxyProvider() {
		return iTable.GetProxyProvider();
	}

	/**
	 * Loads the exporter class reflectively by name and builds a new instance on every call. Any
	 * failure, including a missing class, is printed and yields null, and callers pass that null
	 * on as-is.
	 */
	private AT_ITicketExporter getTicketExporter() {
		AT_ITicketExporter ticketExporter = null;
		try {
			Class teWorkerClass = Class.forName("com.ralletor.bg.core.server.ui.tgf.ticketexchange.TE_TWorker");
			// getConstructor matches parameter types exactly, so the worker class must declare a
			// constructor taking the provider's concrete runtime class. A constructor declared
			// with a supertype would not be found, and the method would return null.
			Class[] pConstructorArgTypes = new Class[] { GetProxyProvider().getClass() };
			Constructor workerConstructor = teWorkerClass.getConstructor(pConstructorArgTypes);
			Object[] pConstructorArgs = new Object[] { GetProxyProvider() };
			ticketExporter = (AT_ITicketExporter) workerConstructor.newInstance(pConstructorArgs); 
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		return ticketExporter;
	}
	
	/**
	 * Returns the live table rather than a copy. It is null after BGFree.
	 */
	public Hashtable GetActions() {
		return iActions;
	}
	
	/*
	 * Returns the action with the given action command key if found;
	 * returns null otherwise.
	 */
	public Action GetAction(String pACommand) {
		// Checked in sequence against each command constant. The result is null for unknown
		// commands, for the go-to actions before SetEventConsumer has run, for the NX manager
		// action off the Mac, and for move-to-history without the license.
		if (sAcGoToInput.equals(pACommand))
			return iAcGoToInputFile;
		else if (sAcGoToOutput.equals(pACommand))
			return iAcGoToOutputFile;
		else if (sAcGoToNXMgr.equals(pACommand))
			return iAcGoToNXMgr;
		else if (sAcLaunch.equals(pACommand))
			return iAcLaunch;
		else if (sAcRelaunch.equals(pACommand))
			return iAcRelaunch;
		else if (sAcOpenOutputs.equals(pACommand))
			return iAcOpenOutputs;
		else if (sAcHold.equals(pACommand))
			return iAcHold;
		else if (sAcHoldUntil.equals(pACommand))
			return iAcHoldUntil;
		else if (sAcRelease.equals(pACommand))
			return iAcRelease;
		else if (sAcCancel.equals(pACommand))
			return iAcCancel;
		else if (sAcPriority.equals(pACommand))
			return iAcPriority;
		else if (sAcMove2His.equals(pACommand))
			return iAcMove2His;
		else if (sAcAnnotation.equals(pACommand))
			return iAcAnnotation;
		else if (sAcGroupWF.equals(pACommand))
			return iAcGroupWF;
		else if (sAcWFTasks.equals(pACommand))
			return iAcWFTasks;
		else if (sAcGroupWF.equals(pACommand))
			return iAcGroupWF;
		else if ("delete".equals(pACommand))
			return iAcDelete;
		else if (sAcOpenLogFile.equals(pACommand))
			return iAcOpenLogFile;
		else if (sAcMailLogFile.equals(pACommand))
			return iAcMailLogFile;
		else
			return null;
	}

	/**
	 * The go-to actions are created only on the first call, the one that finds iAcGoToInputFile
	 * null. Later calls just replace the consumer. New actions start disabled and are enabled by
	 * the next selection event.
	 */
	public void SetEventConsumer(TM_IEventConsumer pEC) {
		iEC = pEC;
		if (iAcGoToInputFile == null) {
			iAcGoToInputFile 	= new TaskAction(sAcGoToInput, 
					Loc.translate("tm.ac.GOTOINPUTFILE"));
			iAcGoToInputFile.putValue(Action.SHORT_DESCRIPTION, 
					Loc.translate("tm.tt.GOTOINPUTFILE"));
			iAcGoToInputFile.setEnabled(false);
			iActions.put(sAcGoToInput, iAcGoToInputFile);
			
			iAcGoToOutputFile	= new TaskAction(sAcGoToOutput, 
					Loc.translate("tm.ac.GOTOOUTPUTFILE"));
			iAcGoToOutputFile.putValue(Action.SHORT_DESCRIPTION, 
					Loc.translate("tm.tt.GOTOOUTPUTFILE"));
			iAcGoToOutputFile.setEnabled(false);
			iActions.put(sAcGoToOutput, iAcGoToOutputFile);
			
			// The NX manager action is created only on a Mac, because its command runs an OS
			// script through OS_TOSXUtils.
			if (BG_TUtils.RunningOnMac()) {
				iAcGoToNXMgr 	= new TaskAction(sAcGoToNXMgr, Loc.translate("tm.ac.GOTONXMGR"));
				iAcGoToNXMgr.putValue(Action.SHORT_DESCRIPTION, Loc.translate("tm.tt.GOTONXMGR"));
				iAcGoToNXMgr.setEnabled(false);
				iActions.put(sAcGoToNXMgr, iAcGoToNXMgr);
			}

			//also need to update the popup menu
			iTPL.iPopup = null;			//force rebuild
			iGoToPopupMenu = null;
			// Installs the rebuilt popup as the table's component popup menu, so that the standard
			// Swing popup trigger shows the same menu.
			iTable.setComponentPopupMenu(iTPL.GetPopup());
		}
	}

	public TM_IEventConsumer getEventConsumer() {
		return iEC;
	}
	
	/*
	 * Creates the actions.
	 */
	private void CreateActions() {
		// Recreates the map if it has been cleared, so that the puts below always have a target.
		if (iActions == null)
			iActions = new Hashtable();
		
		// Every action follows the same pattern: a TaskAction with its command and translated
		// label, an optional icon, tooltip and accelerator, and finally an entry in iActions under
		// its command.
		iAcDelete 		= new TaskAction("delete",
							Loc.translate("tm.ac.DEL"));
		iAcDelete.putValue(Action.SMALL_ICON, 
			BG_TImageIcon.LoadImageFor("menu_delete"));
		iAcDelete.putValue(Action.SHORT_DESCRIPTION, 
			Loc.translate("tm.tt.DEL"));
		iActions.put("delete", iAcDelete);

		iAcLaunch		= new TaskAction(sAcLaunch, 
							Loc.translate("tm.ac.OPEN"));
		iAcLaunch.putValue(Action.SMALL_ICON, 
			BG_TImageIcon.LoadImageFor("task_menu"));
		iAcLaunch.putValue(Action.SHORT_DESCRIPTION, 
			Loc.translate("tm.tt.OPEN"));
		iAcLaunch.putValue(Action.ACCELERATOR_KEY, 
			KeyStroke.getKeyStroke(KeyEvent.VK_O, sShortCut));
		iActions.put(sAcLaunch, iAcLaunch);

		iAcGroupWF 		= new TaskAction(sAcGroupWF, 
							Loc.translate("tm.ac.GW"));
		iAcGroupWF.putValue(Action.SMALL_ICON, 
			BG_TImageIcon.LoadImageFor("menu_children"));
		iAcGroupWF.putValue(Action.SHORT_DESCRIPTION, 
			Loc.translate("tm.tt.GW"));
		iAcGroupWF.putValue(Action.ACCELERATOR_KEY, 
			KeyStroke.getKeyStroke(KeyEvent.VK_B, sShortCut));
		iActions.put(sAcGroupWF, iAcGroupWF);		

		iAcWFTasks 		= new TaskAction(sAcWFTasks, 
							Loc.translate("p.m.WFTASKS"));
		iAcWFTasks.putValue(Action.SHORT_DESCRIPTION, 
			Loc.translate("p.tt.WFTASKS"));
		iActions.put(sAcWFTasks, iAcWFTasks);

		iAcHold			= new TaskAction(sAcHold, 
							Loc.translate("tm.ac.HOLD"));
		iAcHold.putValue(Action.SMALL_ICON, 
			BG_TImageIcon.LoadImageFor("menu_paused"));
		iAcHold.putValue(Action.ACCELERATOR_KEY, 
			KeyStroke.getKeyStroke(KeyEvent.VK_K, sShortCut));
		iActions.put(sAcHold, iAcHold);

		iAcHoldUntil	= new TaskAction(sAcHoldUntil, 
							Loc.translate("tm.ac.HOLDU"));
		iAcHoldUntil.putValue(Action.SMALL_ICON, 
			BG_TImageIcon.LoadImageFor("menu_paused_until"));
		// Hold and Hold Until share the K key. Adding 1 to the shortcut mask sets an extra
		// modifier bit, so the two keystrokes stay distinct. Launch and Open Outputs on O, and
		// Relaunch and Open Log File on L, are told apart the same way.
		iAcHoldUntil.putValue(Action.ACCELERATOR_KEY, 
			KeyStroke.getKeyStroke(KeyEvent.VK_K, 1 + sShortCut));
		iActions.put(sAcHoldUntil, iAcHoldUntil);
		
		iAcRelease		= new TaskAction(sAcRelease, 
							Loc.translate("tm.ac.RELEASE"));
		iAcRelease.putValue(Action.SMALL_ICON, 
			BG_TImageIcon.LoadImageFor("menu_release"));
		iAcRelease.putValue(Action.ACCELERATOR_KEY, 
			KeyStroke.getKeyStroke(KeyEvent.VK_G, sShortCut));
		iActions.put(sAcRelease, iAcRelease);
		
		iAcCancel		= new TaskAction(sAcCancel, 
							Loc.translate("tm.ac.CAN"));
		iAcCancel.putValue(Action.SMALL_ICON, 
			BG_TImageIcon.LoadImageFor("menu_cancel"));
		iAcCancel.putValue(Action.ACCELERATOR_KEY, 
			KeyStroke.getKeyStroke(KeyEvent.VK_Y, sShortCut));
		iActions.put(sAcCancel, iAcCancel);
		
		iAcPriority		= new TaskAction(sAcPriority, 
							Loc.translate("tm.ac.PRIOR"));
		iAcPriority.putValue(Action.SMALL_ICON, 
			BG_TImageIcon.LoadImageFor("menu_priority"));
		iAcPriority.putValue(Action.ACCELERATOR_KEY, 
			KeyStroke.getKeyStroke(KeyEvent.VK_U, sShortCut));
		iActions.put(sAcPriority, iAcPriority);

		iAcAnnotation	= new TaskAction(sAcAnnotation, 
							Loc.translate("tm.ac.ANN"));
		iActions.put(sAcAnnotation, iAcAnnotation);
		
		iAcRelaunch		= new TaskAction(sAcRelaunch, 
							Loc.translate("tm.ac.REL"));
		iAcRelaunch.putValue(Action.SMALL_ICON, 
			BG_TImageIcon.LoadImageFor("menu_relaunch"));
		iAcRelaunch.putValue(Action.SHORT_DESCRIPTION, 
			Loc.translate("tm.tt.REL"));
		iAcRelaunch.putValue(Action.ACCELERATOR_KEY, 
			KeyStroke.getKeyStroke(KeyEvent.VK_L, sShortCut));
		iActions.put(sAcRelaunch, iAcRelaunch);
		
		// Without the job history license, iAcMove2His stays null, and every user of it checks for
		// null before touching it.
		if (sHisLic) {
			iAcMove2His		= new TaskAction(sAcMove2His, 
				Loc.translate("tm.ac.HIS"));
			iAcMove2His.putValue(Action.SMALL_ICON,
				BG_TImageIcon.LoadImageFor("move2history"));
			iAcMove2His.putValue(Action.SHORT_DESCRIPTION, 
				Loc.translate("tm.tt.HIS"));
			iAcMove2His.putValue(Action.ACCELERATOR_KEY, 
				KeyStroke.getKeyStroke(KeyEvent.VK_M, sShortCut));
			iActions.put(sAcMove2His, iAcMove2His);
		}

		iAcOpenOutputs = new TaskAction(sAcOpenOutputs, Loc.translate("tm.ac.OPENOUTPUTS"));
		iAcOpenOutputs.putValue(Action.SHORT_DESCRIPTION, Loc.translate("tm.tt.OPENOUTPUTS"));
		iAcOpenOutputs.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, 1 + sShortCut));
		iActions.put(sAcOpenOutputs, iAcOpenOutputs);

		iAcOpenLogFile = new TaskAction(sAcOpenLogFile, 
			Loc.translate("tm.ac.OPENLOGFILE"));
		iAcOpenLogFile.putValue(Action.SHORT_DESCRIPTION, 
			Loc.translate("tm.tt.OPENLOGFILE"));
		iAcOpenLogFile.putValue(Action.ACCELERATOR_KEY, 
			KeyStroke.getKeyStroke(KeyEvent.VK_L, 1 + sShortCut));
		iActions.put(sAcOpenLogFile, iAcOpenLogFile);

		iAcMailLogFile = new TaskAction(sAcMailLogFile, 
			Loc.translate("tm.ac.MAILLOGFILE"));
		iAcMailLogFile.putValue(Action.SHORT_DESCRIPTION, 
			Loc.translate("tm.tt.MAILLOGFILE"));
		iActions.put(sAcMailLogFile, iAcMailLogFile);
		
		// Starts with everything disabled, because no rows are selected yet. The go-to actions do
		// not exist at this point, which is why NoSelection null-checks them.
		iTSL.NoSelection();
	}

	/**
	 * Reuses the Log_TProxy that is registered under "Log_TProxy" in the proxy provider, creating
	 * and registering one for the provider's host on first use so later calls share it. Any
	 * failure is printed and returns null.
	 */
	private BG_TURL GetLogURL (TM_TTask pTask) {
		BG_TURL logFile = null;
		try {
			PL_TProxyProvider pp = GetProxyProvider();
			Log_TProxy lp = (Log_TProxy) pp.GetResource("Log_TProxy");
			if (lp == null) {
				lp = new Log_TProxy(pp.GetHost());
				pp.RegisterResource("Log_TProxy", lp);
			}			
			logFile = lp.URLforTaskId((String) pTask.GetUniqueID());
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return logFile;		
	}

	/**
	 * Returns null only when iTPL is null. Otherwise the popup is built on demand.
	 */
	public JPopupMenu GetPopupMenu() {
		JPopupMenu popup = null;
		if (iTPL != null) {
			popup = iTPL.GetPopup();
		}
		return popup;
	}
	
	public BG_TOpenWithMenu.BG_IFileSelector GetOpenLogWithFS() {
		return iOWLogFSL;
	}
	
	public BG_TOpenWithMenu.BG_IFileSelector GetOpenWithFS() {
		return iOWFSL;
	}
	
	/*
	 * Popup for right-clicking on the table.
	 */
	private class TPL implements TM_ITablePopupListener
	{
		/**
		 * The cached popup. Null means that the next ShowPopup or GetPopup call rebuilds it, and
		 * SetEventConsumer relies on this.
		 */
		BG_TPopupMenu iPopup = null;

		/**
		 * The table calls this on a right-click. Building first guarantees that iPopup is non-null
		 * before show.
		 */
		public void ShowPopup(Component pComp, int pX, int pY) {
			CreatePopup();
			iPopup.show(pComp, pX, pY);
		}
		
		public JPopupMenu GetPopup() {
			CreatePopup();
			return iPopup;
		}
		
		/**
		 * Items are added from the shared Action objects, so their enabled state follows the
		 * selection listener. Icons and accelerators are removed from the popup's JMenuItems only,
		 * while the Actions keep them for other menus that use them.
		 */
		private void CreatePopup() {
			if (iPopup != null) {
				return; // Don't recreate popup.
			}
			
			iPopup = new BG_TPopupMenu();
			iPopup.setAutoSelect(true);
			
			JMenuItem item = iPopup.add(iAcLaunch);
			item.setIcon(null);
			item.setAccelerator(null);

			iPopup.addSeparator();

			iPopup.add(iAcOpenOutputs).setAccelerator(null);
			// Built once from the output-file selector and kept, so that later rebuilds reuse the
			// same submenu and its enabled state.
			if (iOpenWithPopupMenu == null) {
				iOpenWithPopupMenu 
					= BG_TOpenWithMenu.GetOpenWithMenu(iOWFSL);
				iOpenWithPopupMenu.setText(Loc.translate("tm.ac.OPENOUTPUTSW"));
				iOpenWithPopupMenu.setToolTipText(Loc.translate("tm.tt.OPENOUTPUTSW"));
			}
			iPopup.add(iOpenWithPopupMenu);
			
			// Contains only the go-to actions that exist. Before SetEventConsumer, none exist and
			// the submenu is empty.
			if (iGoToPopupMenu == null) {
				iGoToPopupMenu = new JMenu(Loc.translate("tm.ac.GOTO"));
					if (iAcGoToOutputFile != null) {
						item = iGoToPopupMenu.add(iAcGoToOutputFile);
						item.setAccelerator(null);
						item.setIcon(null);
					}
					if (iAcGoToInputFile != null) {
						item = iGoToPopupMenu.add(iAcGoToInputFile);
						item.setAccelerator(null);
						item.setIcon(null);
					}
					if (iAcGoToNXMgr != null) {
						item = iGoToPopupMenu.add(iAcGoToNXMgr);
						item.setAccelerator(null);
						item.setIcon(null);
					}
			}
			iPopup.add(iGoToPopupMenu);
			
			if (true) {
				iPopup.addSeparator();
			}
			
			item = iPopup.add(iAcHold);
			item.setAccelerator(null);
			item.setIcon(null);
			
			item = iPopup.add(iAcHoldUntil);
			item.setAccelerator(null);
			item.setIcon(null);
			
			item = iPopup.add(iAcRelease);
			item.setAccelerator(null);
			item.setIcon(null);
			
			item = iPopup.add(iAcCancel);
			item.setAccelerator(null);
			item.setIcon(null);
			
			item = iPopup.add(iAcPriority);
			item.setAccelerator(null);
			item.setIcon(null);
			
			iPopup.addSeparator();
			
			item = iPopup.add(iAcRelaunch);
			item.setAccelerator(null);
			item.setIcon(null);
			
			item = iPopup.add(iAcDelete);
			item.setAccelerator(null);
			item.setIcon(null);
			
			// Move-to-history appears only when the licensed action was created.
			if (iAcMove2His != null) {
				item = iPopup.add(iAcMove2His);
				item.setAccelerator(null);
				item.setIcon(null);
			}
			
			iPopup.addSeparator();
			
			item = iPopup.add(iAcAnnotation);
			item.setAccelerator(null);
			item.setIcon(null);

			// The log submenu groups Open, Open With, fed by the log-file selector that collects
			// one URL per selected task, and Mail. It is built once and reused.
			if (iLogPopupMenu == null) {
				iLogPopupMenu = new JMenu(Loc.translate("tm.ac.LOGFILE"));
				iLogPopupMenu.add(iAcOpenLogFile).setAccelerator(null);
				iLogPopupMenu.add(BG_TOpenWithMenu.GetOpenWithMenu(iOWLogFSL));
				iLogPopupMenu.addSeparator();
				iLogPopupMenu.add(iAcMailLogFile);
			}
			iPopup.add(iLogPopupMenu);
			iPopup.addSeparator();

			item = iPopup.add(iAcGroupWF);
			item.setAccelerator(null);
			item.setIcon(null);

			iPopup.add(iAcWFTasks).setAccelerator(null);
		}
	}
		
	/**
	 * Maps the table's selection notifications to enabled states. Every method sets every relevant
	 * action, so the result does not depend on the previous selection.
	 */
	private class TSL implements TM_ITableSelectionListener 
	{
		/**
		 * Select-all over a filter set, with pFS ignored. The bulk operations are enabled, while
		 * the actions that need one concrete task (annotation, outputs, log, go-to, workflow
		 * tasks) are disabled.
		 */
		public void AllSelected(DB_TFilterSet pFS) {	
			iAcRelaunch.setEnabled(true);
			iAcHoldUntil.setEnabled(true);
			iAcCancel.setEnabled(true);
			iAcPriority.setEnabled(true);
			if (iLogPopupMenu != null)
				iLogPopupMenu.setEnabled(false);
			if (iGoToPopupMenu != null)
				iGoToPopupMenu.setEnabled(false);
			iAcAnnotation.setEnabled(false);
			iAcDelete.setEnabled(true);
			if (iAcMove2His != null)
				iAcMove2His.setEnabled(true);
			iAcLaunch.setEnabled(true);
			iAcHold.setEnabled(true);
			iAcRelease.setEnabled(true);
			iAcOpenOutputs.setEnabled(false);
			if (iOpenWithPopupMenu != null)
				iOpenWithPopupMenu.setEnabled(false);
			iAcWFTasks.setEnabled(false);
			if (iAcGoToOutputFile != null)
				iAcGoToOutputFile.setEnabled(false);
			if (iAcGoToInputFile != null)
				iAcGoToInputFile.setEnabled(false);
		}
		public void NoSelection() {
			iAcRelaunch.setEnabled(false);
			iAcHoldUntil.setEnabled(false);
			iAcCancel.setEnabled(false);
			iAcPriority.setEnabled(false);
			if (iLogPopupMenu != null)
				iLogPopupMenu.setEnabled(false);
			if (iGoToPopupMenu != null)
				iGoToPopupMenu.setEnabled(false);
			iAcAnnotation.setEnabled(false);
			iAcDelete.setEnabled(false);
			if (iAcMove2His != null)
				iAcMove2His.setEnabled(false);
			iAcLaunch.setEnabled(false);
			iAcHold.setEnabled(false);
			iAcRelease.setEnabled(false);
			iAcOpenOutputs.setEnabled(false);
			if (iOpenWithPopupMenu != null)
				iOpenWithPopupMenu.setEnabled(false);
			iAcWFTasks.setEnabled(false);
			if (iAcGoToOutputFile != null)
				iAcGoToOutputFile.setEnabled(false);
			if (iAcGoToInputFile != null)
				iAcGoToInputFile.setEnabled(false);
		}
		
		/**
		 * An unspecified selection is handled exactly like select-all.
		 */
		public void UnspecifiedSelection() {
			AllSelected(null);
		}
		
		/**
		 * A null selection disables everything, and a filter set counts as select-all. A Vector is
		 * judged task by task, except that an empty Vector disables everything. Any other type
		 * leaves the current states untouched.
		 */
		public void SpecifiedSelection(Object pSel) {
			if (pSel == null) {	//no selection
				NoSelection();
				return;
			}
			if (pSel instanceof DB_TFilterSet) { //select all
				AllSelected(null);
				return;
			}
			if (pSel instanceof Vector) {
				Vector v = (Vector) pSel;
				if (v.size() == 0) {
					NoSelection();
				} else {
					SetSelectedTasks(v);
				}
			}
		}
		
		/**
		 * Every flag starts true, and each task's status can only clear flags, so the result is
		 * what all the selected tasks allow together. For example, statuses "2" and "6" clear
		 * delete, history, release, go-to-output, hold, hold-until, priority and cancel. Because
		 * two tasks are selected, outputs, annotation, log, go-to-input and NX are then cleared as
		 * well, which leaves launch and relaunch enabled.
		 */
		private void SetSelectedTasks(Vector pV) {
			boolean cRel = true, cHlu = true, cCan = true,
					cPri = true, cLog = true, cAnn = true,
					cDel = true, cLau = true, cHol = true,
					cRew = true, cHis = true,
					cOpt = true, cGtO = true, cGtI = true,
					nx = true;
			for (Iterator iter = pV.iterator(); iter.hasNext();) {
				TM_TTask tsk = (TM_TTask) iter.next();
				// A null element ends the scan, and tasks after it do not affect the flags.
				if (tsk == null) 
					break;
						
				// task status code
				final String st = (String) tsk.GetDataInColumn(20);			
				if ((st.equals("5")) || (st.equals("3"))
					|| (st.equals("4"))) {
					cHol = false;
					cHlu = false;
					cRel = false;
					cPri = false;
					cDel = false;
					cHis = false;
					cGtO = false;
				} else if (st.equals("6")) {
					cHol = false;
					cHlu = false;
					cRel = false;
					cPri = false;
					cCan = false;
					cOpt = true;
				} else if (st.equals("2")) {
					cDel = false;
					cHis = false;
					cRel = false;
					cGtO = false;
				} else if (st.equals("0")) {
					cDel = false;
					cHis = false;
					cHol = false;
					cRel = true;
					cGtO = false;
				} else if (st.equals("1")) {
					cDel = false;
					cHis = false;
					cGtO = false;
				} else {
					//all other states
					cCan = false;
					cHol = false;
					cRel = false;
					cHlu = false;
					cPri = false;
					cDel = false;
					cHis = false;
					cGtO = false;
				}
				// Once all seven status-driven flags are false, later tasks cannot change the
				// outcome, so the loop stops early.
				if (cCan == false && cPri == false && cHlu == false
						&& cHol == false && cRel == false && cDel == false
						&& cHis == false)
					break; //no action possible, no reason to continue
			}
			// A multi-row selection disables the actions that work on one task's files or data,
			// and keeps launch enabled.
			if (pV.size() > 1) {
				cOpt = false;
				cAnn = false;
				cLog = false;
				cLau = true;
				cGtI = false;
				cGtO = false;
				nx = false;
			} else if (pV.size() == 1) {
				// For exactly one task, the NX manager action depends on whether it is a nexus
				// task.
				nx = IsNexusTask((TM_TTask) pV.elementAt(0));
			}
			// cRew is never cleared, so Relaunch is enabled for any non-empty task list.
			iAcRelaunch.setEnabled(cRew);
			iAcHoldUntil.setEnabled(cHlu);
			iAcCancel.setEnabled(cCan);
			iAcPriority.setEnabled(cPri);
			if (iLogPopupMenu != null)
				iLogPopupMenu.setEnabled(cLog);
			// The Go To submenu and workflow tasks are enabled for any non-empty list. Within the
			// submenu, each go-to action has its own flag.
			if (iGoToPopupMenu != null)
				iGoToPopupMenu.setEnabled(true);
			iAcAnnotation.setEnabled(cAnn);
			iAcDelete.setEnabled(cDel);
			if (iAcMove2His != null)
				iAcMove2His.setEnabled(cHis);
			iAcLaunch.setEnabled(cLau);
			iAcHold.setEnabled(cHol);
			iAcRelease.setEnabled(cRel);
			iAcOpenOutputs.setEnabled(cOpt);
			if (iOpenWithPopupMenu != null)
				iOpenWithPopupMenu.setEnabled(cOpt);
			iAcWFTasks.setEnabled(true);
			if (iAcGoToOutputFile != null)
				iAcGoToOutputFile.setEnabled(cGtO);
			if (iAcGoToInputFile != null)
				iAcGoToInputFile.setEnabled(cGtI);
			if (iAcGoToNXMgr != null)
				iAcGoToNXMgr.setEnabled(nx);
		}
	}
	
	/**
	 * Returns the selected tasks as a Vector. A null selection shows the no-task error and returns
	 * null. Any non-Vector selection, such as select-all, returns null without a message.
	 */
	Vector GetTasks() {
		final Object o = iTable.GetSelectedTasks(true, 
			((TM_TTableModel) iTable.getModel()).GetDBFilterSet());
		if (o == null) {
			Msg.error(
				BGUtilities.WindowForComponent(iTable), 
				Loc.translate("monitor.error.notaskselected"));
			return null;
		}
		if (o instanceof Vector) {
			return (Vector) o;
		}

		return null;
	}
	
	/**
	 * One action class serves every command. Behaviour is chosen in actionPerformed by comparing
	 * the event's action command with the constants.
	 */
	class TaskAction extends AbstractAction 
	{
		TaskAction(String pCmd, String pDesc) {
			super(pDesc);
			// Buttons and menu items built from this action report the ACTION_COMMAND_KEY value as
			// the event's action command, and that value is what actionPerformed compares.
			putValue(ACTION_COMMAND_KEY, pCmd);
		}
	
		public void actionPerformed(ActionEvent e) {
			// The busy state is always switched off in the finally block, including on the early
			// returns below.
			BGUtilities.setGlobalBusyOn(iTable);
			try {
			final String cmd = e.getActionCommand();

			final Object o;
			
			if (cmd.equals("delete"))		
			{
				// Delete and move-to-history both require the "tm.tasks.trashhist" right. Without
				// it, only the rights error is shown.
				if (! BG_TPerm.UAR("tm.tasks.trashhist")) {
					BG_EUARException.Msg(
						BGUtilities.WindowForComponent(iTable),
						new BG_EUARException("tm.tasks.trashhist"));
				} else {
					// The selection object, either a Vector or a filter-set selection, is passed
					// to the table operation unchanged. Null means nothing is selected.
					o = iTable.GetSelectedTasks(true, 
						((TM_TTableModel) iTable.getModel()).GetDBFilterSet());
					if (o == null) {
						Msg.error(
							BGUtilities.WindowForComponent(iTable), 
							Loc.translate("monitor.error.notaskselected"));
						return;
					}
					iTable.Delete(o);
				}
			} else if (cmd.equals(sAcMove2His)) {
				if (! BG_TPerm.UAR("tm.tasks.trashhist")) {
					BG_EUARException.Msg(
						BGUtilities.WindowForComponent(iTable),
						new BG_EUARException("tm.tasks.trashhist"));
				} else {
					o = iTable.GetSelectedTasks(true, 
						((TM_TTableModel) iTable.getModel()).GetDBFilterSet());
					if (o == null) {
						Msg.error(
							BGUtilities.WindowForComponent(iTable), 
							Loc.translate("monitor.error.notaskselected"));
						return;
					}
					iTable.Move2His(o);
				}
			} else if (cmd.equals(sAcHold)) {
				o = iTable.GetSelectedTasks(true, 
					((TM_TTableModel) iTable.getModel()).GetDBFilterSet());
				if (o == null) {
					Msg.error(
						BGUtilities.WindowForComponent(iTable), 
						Loc.translate("monitor.error.notaskselected"));
					return;
				}
				iTable.Hold(o);
			} else if (cmd.equals(sAcHoldUntil)) {
				o = iTable.GetSelectedTasks(true, 
					((TM_TTableModel) iTable.getModel()).GetDBFilterSet());
				if (o == null) {
					Msg.error(
						BGUtilities.WindowForComponent(iTable), 
						Loc.translate("monitor.error.notaskselected"));
					return;
				}
				iTable.HoldUntil(o);
			} else if (cmd.equals(sAcRelease)) {
				o = iTable.GetSelectedTasks(true, 
					((TM_TTableModel) iTable.getModel()).GetDBFilterSet());
				if (o == null) {
					Msg.error(
						BGUtilities.WindowForComponent(iTable), 
						Loc.translate("monitor.error.notaskselected"));
					return;
				}
				iTable.Release(o);
			} else if (cmd.equals(sAcCancel)) {
				o = iTable.GetSelectedTasks(true, 
					((TM_TTableModel) iTable.getModel()).GetDBFilterSet());
				if (o == null) {
					Msg.error(
						BGUtilities.WindowForComponent(iTable), 
						Loc.translate("monitor.error.notaskselected"));
					return;
				}
				iTable.Cancel(o);
			} else if (cmd.equals(sAcPriority)) {
				o = iTable.GetSelectedTasks(true, 
					((TM_TTableModel) iTable.getModel()).GetDBFilterSet());
				if (o == null) {
					Msg.error(
						BGUtilities.WindowForComponent(iTable), 
						Loc.translate("monitor.error.notaskselected"));
					return;
				}
				iTable.Priority(o);
			} else if (cmd.equals(sAcAnnotation)) {
				o = iTable.GetSelectedTasks(true, 
					((TM_TTableModel) iTable.getModel()).GetDBFilterSet());
				if (o == null) {
					Msg.error(
						BGUtilities.WindowForComponent(iTable), 
						Loc.translate("monitor.error.notaskselected"));
					return;
				}
				// Annotation, launch and workflow tasks act only on a Vector of tasks. Any other
				// selection object falls through and does nothing.
				if (o instanceof Vector) {
					Vector v = (Vector) o;
					iTable.ShowAnnotationDialog(v);
				}
			} else if (cmd.equals(sAcRelaunch)) {
				// Relaunch and GroupWorkflows read the selection from the table themselves, so no
				// check is made here.
				iTable.Relaunch();
			} else if (cmd.equals(sAcLaunch)) {
				o = iTable.GetSelectedTasks(true, 
					((TM_TTableModel) iTable.getModel()).GetDBFilterSet());
				if (o == null) {
					Msg.error(
						BGUtilities.WindowForComponent(iTable), 
						Loc.translate("monitor.error.notaskselected"));
					return;
				}
				if (o instanceof Vector) {
					Vector v = (Vector) o;
					iTable.OpenTask(v);
				}
			} else if (cmd.equals(sAcMailLogFile)) {
				MailLogFileForTasks();
			} else if (cmd.equals(sAcOpenLogFile)) {
				ShowLogFileDialog();
			} else if (cmd.equals(sAcGroupWF)) {
				iTable.GroupWorkflows();
			} else if (cmd.equals(sAcWFTasks)) {
				o = iTable.GetSelectedTasks(true, 
					((TM_TTableModel) iTable.getModel()).GetDBFilterSet());
				if (o == null) {
					Msg.error(
						BGUtilities.WindowForComponent(iTable), 
						Loc.translate("monitor.error.notaskselected"));
					return;
				}
				if (o instanceof Vector) {
					Vector v = (Vector) o;
					iTable.ShowWorkflowTasksDialog(v);
				}
			} else if (cmd.equals(sAcOpenOutputs)) {
				// Works on the single selected task. SelectOutput may return null after a
				// cancelled dialog or when there are no outputs, and then nothing is opened.
				TM_TTask pTask = iTable.GetSelectedTask();
				if (pTask == null) {
					Msg.error(
						BGUtilities.WindowForComponent(iTable), 
						Loc.translate("monitor.error.notaskselected"));
					return;
				}
				try {
					BG_TURL su = SelectOutput((String) pTask.GetUniqueID());
					if (su != null) {
						BGUtilities.OpenURL(su, 
							GetProxyProvider().GetFileServerProxy());
					}
				} catch (Exception exc) {
					exc.printStackTrace();
					Msg.error(
						BGUtilities.WindowForComponent(iTable), 
						exc.toString());
				}
			} else if (cmd.equals(sAcGoToOutput)) {
				// Without an event consumer the go-to commands silently do nothing, even if their
				// actions are reachable.
				if (iEC == null) {
					return;
				}
				TM_TTask pTask = iTable.GetSelectedTask();
				if (pTask == null) {
					Msg.error(
						BGUtilities.WindowForComponent(iTable), 
						Loc.translate("monitor.error.notaskselected"));
					return;
				}
				try {
					BG_TURL su = SelectOutput((String) pTask.GetUniqueID());
					if (su != null) {
						iEC.GoToFile(su);
					}
				} catch (Exception exc) {
					exc.printStackTrace();
					Msg.error(
						BGUtilities.WindowForComponent(iTable), 
						exc.toString());
				}
			} else if (cmd.equals(sAcGoToInput)) {
				if (iEC == null) {
					return;
				}
				TM_TTask pTask = iTable.GetSelectedTask();
				if (pTask == null) {
					Msg.error(
						BGUtilities.WindowForComponent(iTable), 
						Loc.translate("monitor.error.notaskselected"));
					return;
				}
				try {
					BG_TURL su = SelectInput((String) pTask.GetUniqueID());
					if (su != null) {
						iEC.GoToFile(su);
					}
				} catch (Exception exc) {
					exc.printStackTrace();
					Msg.error(
						BGUtilities.WindowForComponent(iTable), 
						exc.toString());
				}
			} else if (cmd.equals(sAcGoToNXMgr)) {
				// Runs only for a nexus task whose id can be parsed. The script text is printed
				// between separator lines to standard output before it runs.
				TM_TTask pTask = iTable.GetSelectedTask();
				if (pTask == null) {
					Msg.error(
						BGUtilities.WindowForComponent(iTable), 
						Loc.translate("monitor.error.notaskselected"));
					return;
				}
				try {
					if (IsNexusTask(pTask)) {
						String nxId = GetNexusId(pTask);
						if (nxId != null) {
							String osaScriptRaw = GetNxMgrScript(nxId);
							String sep = "===============";
							System.out.println(sep);
							System.out.println(osaScriptRaw);
							System.out.println(sep);
							Object[] result = new OS_TOSXUtils().ExecOsaScript(osaScriptRaw);
							// ExecOsaScript returns the exit status as an Integer in slot 0, a
							// message in slot 1 and the script output in slot 2.
							int status = ((Integer) result[0]).intValue();
							System.out.println("AppleScript done: exit status "+ status);
							// A non-zero status shows a warning with the status and the message,
							// with "Check Console." used when there is no message. A zero status
							// whose output starts with "7" shows a different warning.
							if (status != 0) {
								String msg = (String) result[1];
								if (msg == null) {
									msg = "Check Console.";
								}
								Msg.warning(
									BGUtilities.WindowForComponent(iTable), 
									"monitor.warn.nxmgr1", "" + status, msg);
							} else {
								String output = (String) result[2];
								if (output != null && output.startsWith("7")) {
									Msg.warning(BGUtilities.WindowForComponent(iTable), 
											"monitor.warn.nxmgr7");
								}
							}
						}
					}
				} catch (Exception exc) {
					exc.printStackTrace();
					Msg.error(
						BGUtilities.WindowForComponent(iTable), 
						exc.toString(), exc);
				}
			}
			} finally {
				BGUtilities.setGlobalBusyOff(iTable);
			}
		}
		
		/**
		 * For each selected task, any dialog already open for the column 0 value is brought to the
		 * front, and otherwise a new one is opened with columns 5 to 7. A failure on one task is
		 * reported, and the loop moves on to the next.
		 */
		private void ShowLogFileDialog() {
			Vector tasks = GetTasks();
			if (tasks == null) {
				return;
			}
			
			Frame frame 
				= (Frame) SwingUtilities.getAncestorOfClass(
				Frame.class, iTable);
			
			LogDialog ldg;
			for (Iterator iter = tasks.iterator(); iter.hasNext();) {
				TM_TTask tsk = (TM_TTask) iter.next();

				try {
					String tis = (String) tsk.GetDataInColumn(0);
					ldg = LogDialog.getDialog(frame, tis);
					if (ldg != null) {
						ldg.setVisible(true);
						ldg.toFront();
					} else {
						ldg = LogDialog.ShowLogFile(frame, 
							tis, (String) tsk.GetDataInColumn(5),
							(String) tsk.GetDataInColumn(6),
							(String) tsk.GetDataInColumn(7));
					}
					// A fresh exporter, possibly null, is attached to the dialog each time,
					// whether the dialog was reused or new.
					ldg.setTicketExporter(getTicketExporter());
				} catch (Exception exc) {
					exc.printStackTrace();
					Msg.error(
						BGUtilities.WindowForComponent(iTable), 
						Loc.translate("monitor.error.couldnotshowlogfile",
						tsk.GetDataInColumn(1),
						exc.getMessage()));
				}					
			}
		}
		
		/**
		 * Sends a separate mail for each selected task, with the subject built from columns 6 and
		 * 7. dlgTit is declared outside the try so that the error message can name the task.
		 */
		private void MailLogFileForTasks() {
			Vector tasks = GetTasks();
			if (tasks == null) {
				return;
			}
			
			String dlgTit 	= null;			
			
			Frame frame 
				= (Frame) SwingUtilities.getAncestorOfClass(
				Frame.class, iTable);
			for (Iterator iter = tasks.iterator(); iter.hasNext();) {
				TM_TTask tsk = (TM_TTask) iter.next();

				try {
					dlgTit = (String) tsk.GetDataInColumn(6);
					String dlgTit2 = (String) tsk.GetDataInColumn(7);
					
					String mailTit = Loc.translate("tm.mail.tit", 
							dlgTit, dlgTit2);

					M_TDialog.SendMailViaNTF(frame, LogDialog.MakeDefMailMsg(
							(String) tsk.GetDataInColumn(0),
							mailTit, GetProxyProvider().GetHost(),
							getTicketExporter(),
							GetProxyProvider().GetTMProxy(), 
							GetProxyProvider().GetConfigServerProxy()), null);
						
				} catch (Exception exc) {
					exc.printStackTrace();
					Msg.error(
						frame,
						Loc.translate("tm.mail.ERR", dlgTit, exc.getMessage()));
				}
			}
		}
		
		/**
		 * Looks up the task's ticket. A single output is returned without asking. With several, a
		 * single-selection dialog returns the first pick, or null on cancel. With none, an error
		 * is shown and null is returned.
		 */
		private BG_TURL SelectOutput(String pTaskId) throws Exception {
			TM_TProxy tmp = GetProxyProvider().GetTMProxy();

			AT_TTicket ti = tmp.GetTaskTicket(pTaskId);
			
			BG_TURL ret = null;
			Vector su = ti.Outputs();

			//Display output file selection dialog.
			if (su.size() == 1) {
				ret = (BG_TURL) su.get(0);
			} else if (su.size() > 1) { 
				BG_TURL[] sel = new SelectFileDialog(BGUtilities.FrameForComponent(iTable), 
					su, true, false).ShowDialog();
				if (sel != null && sel.length != 0) {
					ret = sel[0];
				}
			} else {
				Msg.error(
					BGUtilities.WindowForComponent(iTable), 
					Loc.translate("tm.err.nooutputs"));
			}

			return ret;
		}
		
		/**
		 * Mirrors SelectOutput, but uses the ticket's inputs, the input dialog title and the
		 * no-inputs error.
		 */
		private BG_TURL SelectInput(String pTaskId) throws Exception {
			TM_TProxy tmp = GetProxyProvider().GetTMProxy();

			AT_TTicket ti = tmp.GetTaskTicket(pTaskId);
			
			BG_TURL ret = null;
			Vector su = ti.Inputs();

			//Display input file selection dialog.
			if (su.size() == 1) {
				ret = (BG_TURL) su.get(0);
			} else if (su.size() > 1) { 
				BG_TURL[] sel = new SelectFileDialog(BGUtilities.FrameForComponent(iTable), 
					su, true, true).ShowDialog();
				if (sel != null && sel.length != 0) {
					ret = sel[0];
				}
			} else {
				Msg.error(
					BGUtilities.WindowForComponent(iTable), 
					Loc.translate("tm.err.noinputs"));
			}

			return ret;
		}
	}

	/*
	 * Returns whether the table selector (table row) refers
	 * to a nexus task. 
	 */
	static private boolean IsNexusTask(TM_TTask pTask) {
		boolean ret = false;
		Object o;
		if (pTask == null) {
			return false;
		}
		if (sWFNexus.equals(pTask.GetDataInColumn(5))
			&& ((o = pTask.GetDataInColumn(24)) != null)) {
			ret = true;
		}
		
		return ret;
	}
	
	/*
	 * Extracts the nexus id from the given table selector (table row).
	 * The nexus id is assumed to be always present, i.e. this
	 * method will only be called if IsNexusTask returned true.
	 */
	static private String GetNexusId(TM_TTask pTask) {
		// Parses column 24 as a URI and returns its fragment. For example, "wf:job#42" gives "42".
		// A URI with no fragment gives null, and a parse failure is printed and also gives null.
		String nxId = null;
		try {
			nxId = new URI((String) pTask.GetDataInColumn(24)).getFragment();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		return nxId;
	}
	
	/**
	 * Returns one log URL per selected task, packed from the front. If a task yields no URL, the
	 * trailing slots stay null. For example, three tasks where the second has no log give [u1, u3,
	 * null].
	 */
	class OWLogFSL implements BG_TOpenWithMenu.BG_IFileSelector 
	{
		public BG_TURL[] GetFiles() {
			BG_TURL[] ret = null;
			Object o;
			
			o = null;
			
			final Vector tasks = GetTasks();
			if (tasks == null) {
				Msg.error(BGUtilities.WindowForComponent(iTable), 
					Loc.translate("monitor.error.notaskselected"));
				return null;
			}
			ret = new BG_TURL[tasks.size()];
			
			//Collect the log file URLs.
			try {
				int i = 0;
				for (Iterator iter = tasks.iterator(); iter.hasNext();) {
					o = GetLogURL((TM_TTask) iter.next());
					if (o != null) {
						ret[i++] = (BG_TURL) o;
					}
				}
			} catch (Exception exc) {
				exc.printStackTrace();
				Msg.error(
					BGUtilities.WindowForComponent(iTable), 
					exc.toString());
			}
			
			return ret;
		}
	}
	
	/**
	 * Returns the single selected task's outputs. One output is returned directly. With several, a
	 * multi-selection dialog lets the user pick any subset, and cancelling gives null. With none,
	 * an error is shown and null is returned.
	 */
	class OWFSL implements BG_TOpenWithMenu.BG_IFileSelector 
	{
		public BG_TURL[] GetFiles() {
			BG_TURL[] ret = null;
			
			TM_TTask pTask = iTable.GetSelectedTask();
			if (pTask == null) {
				Msg.error(
					BGUtilities.WindowForComponent(iTable), 
					Loc.translate("monitor.error.notaskselected"));
				return null;
			}
			TM_TProxy tmp = GetProxyProvider().GetTMProxy();
			try {
				AT_TTicket ti = tmp.GetTaskTicket((String) pTask.GetUniqueID());
				
				Vector su = ti.Outputs();

				//Display output file selection dialog.
				if (su.size() == 1) {
					ret = new BG_TURL[1];
					ret[0] = (BG_TURL) su.get(0);
				} else if (su.size() > 1) { 
					ret = new SelectFileDialog(BGUtilities.FrameForComponent(iTable), 
						su, false, false).ShowDialog();
				} else {
					Msg.error(
						BGUtilities.WindowForComponent(iTable), 
						Loc.translate("tm.err.nooutputs"));
				}
			} catch (Exception exc) {
				exc.printStackTrace();
				Msg.error(
					BGUtilities.WindowForComponent(iTable), 
					exc.toString());
			}
			
			return ret;
		}
	}

	/**
	 * A modal list of file URLs. pSingleSel switches between single and multiple selection, and
	 * pInput only picks the title.
	 */
	private class SelectFileDialog extends BG_TOptionDialog
	{
		private JList iList;
		
		/**
		 * The title is set through super before build fills in the content.
		 */
		SelectFileDialog(Frame pOwner, Vector pFiles, boolean pSingleSel, boolean pInput) {
			super(pOwner, Loc.translate(pInput ? "monitor.tit.selectinputfile" 
					: "monitor.tit.selectoutputfile"));
			build(pFiles, pSingleSel, pInput);
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		}
		
		void build(Vector pFiles, boolean pSingleSel, boolean pInput) {
			// The dialog is modal, so the setVisible call in ShowDialog blocks until the dialog is
			// closed, and only then is the selection read.
			setModal(true);
			iList = new JList(pFiles);
			iList.setCellRenderer(new Renderer());
			iList.setSelectionMode(pSingleSel ? ListSelectionModel.SINGLE_SELECTION 
							: ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			iList.setVisibleRowCount(15);
			BG_TScrollPane sp = new BG_TScrollPane(iList);
			sp.setPreferredWidth(400);
			setContent(sp);
			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);
			// OK starts disabled, and ListSelectionHandler enables it only while at least one row
			// is selected.
			getYesButton().setEnabled(false);
			pack();
			setLocationRelativeTo(null);

			iList.addListSelectionListener(new ListSelectionHandler());
			iList.addMouseListener(new MouseHandler());
		}
		
		/**
		 * Returns null on cancel. Otherwise it returns the selected list values cast to BG_TURL,
		 * in list order.
		 */
		BG_TURL[] ShowDialog() {
			setVisible(true);
			if (getOption().equals(BG_TOptionPane.Option.CANCEL)) {
				return null;
			}
			
			Object [] selInd = iList.getSelectedValues();
			if (selInd.length == 0) {
				return null; //shouldn't happen
			}
			
			BG_TURL[] ret = new BG_TURL[selInd.length];
			for (int i = 0; i < selInd.length; i++) {
				ret[i] = (BG_TURL) selInd[i];
			}
			
			return ret;
		}
		
		private class ListSelectionHandler implements ListSelectionListener 
		{
			public void valueChanged(ListSelectionEvent e) {
				if (iList.getSelectedIndices().length == 0) {
					getYesButton().setEnabled(false);
				} else {
					getYesButton().setEnabled(true);
				}
			}
		}
		
		private class MouseHandler extends MouseAdapter
		{
			public void mouseClicked(MouseEvent e) {
				if (getYesButton().isEnabled()) {
					// A left double-click confirms, but only while OK is enabled, which means
					// something is selected.
					if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
						yes();
					}
				}
			}
		}
		
		private class Renderer extends DefaultListCellRenderer 
		{
			/**
			 * Shows the URL's file name instead of its toString. Values that are not BG_TURL keep
			 * the default text.
			 */
			public Component getListCellRendererComponent(JList pList, 
				Object pValue, int pIndex, boolean pIsSel, boolean pHasFocus) {
				super.getListCellRendererComponent(
					pList, pValue, pIndex, pIsSel, pHasFocus);

				if (pValue != null && pValue instanceof BG_TURL) {
					BG_TURL tmp = (BG_TURL) pValue;
					setText(tmp.FileName());
				}
				
				return this;
			}
		}		
	}

	private String GetNxMgrScript(String id) {
		String ret = null;

		try {
			final BufferedReader br
				= new BufferedReader(
					new InputStreamReader(
						BG_TUtils.GetResource(
							this.getClass().getClassLoader(), 
							"dat/osa/nxmgr.txt", "Loading ")));
			// For example, the template lines "A", "@@event@@ x" and "B" produce "A\n", then the
			// prefix with id and a newline, then "B\n".
			final StringBuffer sb = new StringBuffer(400);

			String line;
			while ((line = br.readLine()) != null) {
				if (line.startsWith("@@event@@")) {
					sb.append("\u00abevent AEmsEdJb\u00bb ");
					line = id;
				}
				
				sb.append(line);
				sb.append("\n");
			}
			
			br.close();
			
			ret = sb.toString();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return ret;
	}
}
