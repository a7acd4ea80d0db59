/*
 * Backs a Swing dialog for creating, editing and saving tickets, including workflow chains built
 * by adding, inserting and removing steps. A TGFS_TMain instance holds the current ticket and its
 * sub-models, and a TicketDocument records the full spec under which the ticket is saved. Actions
 * are kept in a table keyed by action command; the ticket-change and step-change listeners enable
 * or disable them as the current ticket changes. Set, Set2 or set must load a ticket before
 * saving, and BGFree releases the internal ticket and drops all references. Listeners learn about
 * saves, quits and title changes through property change events.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.ticket.AT_ITicketContext;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ticket.AT_TTicketContextFactory;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TWindowMenu;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

/**
 * Model for task/action chain (new ticket) dialog.
 *
 * Properties fired by the model: sSaveAsProp, sTicNamProp,
 * sSavePerformedProp and sQuitPerformedProp.
 */
class TGFS_TNewTicketModel extends PropertyChangeSupport
	   implements BG_IFreeable 
{
	/**
	 * The two dialog modes; the constructor and many branches compare iMode against these shared
	 * instances to choose between the full new-ticket menu set and the reduced set.
	 */
	static final Byte sCtxNT = new Byte((byte)10);
	static final Byte sCtxHF = new Byte((byte)11);
	private static int sCounter = 0;
	private static final String sAutoTicketName = "NTICMODEL/";
	private static final String sUAR = "tgf.manage";
	private static final String sJobTicketUAR = sUAR + '.' + "job";
	/**
	 * Used as a cross-instance busy flag for chooseTicket: an empty buffer means no ticket picker
	 * is open.
	 */
	private static final StringBuffer sLock = new StringBuffer(2);
	private static final String[] sAllFileTypes = { "*" };
	/** Property name of property fired when a ticket was saved (as). */
	static final String sSaveAsProp = "TM_SA";
	/** Property name of property fired when the displayed ticket name changes. */
	static final String sTicNamProp = "tn";
	/** Property name of property fired when ticket save was performed. */
	static final String sSavePerformedProp = "SavePerformed";
	/**
	 * Property name of property fired when the action quit was performed.
	 */
	static final String sQuitPerformedProp = "QuitPerformed";
	private static boolean sWFLic = false;
	/**
	 * The workflow licence is queried only when the "tgf.wf.lic" setting is above zero (default
	 * 1); otherwise sWFLic stays false and recallWorkflowActions restricts insert and add.
	 */
	static
	{
		if (BGUtilities.GetInteger("tgf.wf.lic", 1) > 0)
			sWFLic = BG_TPerm.FlexInfo("flworkflow");
	}

	static final String sAcNewTicket = "NT";
	static final String sAcNewTicket2 = "NT2";
	static final String sAcTicSave = "S";
	static final String sAcTicSaveAs = "SA";
	static final String sAcTicSaveClose = "SC";
	static final String sAcQuit = "Q";
	static final String sAcQuitDlg = "QD";
	static final String sAcWFAdd = "+";
	static final String sAcWFIns = "i";
	static final String sAcWFDel = "x";
	TGFS_TMain iMain;
	private boolean iLinkOutput;

	/**
	 * Holds the full ticket spec the dialog saves under, which can differ from the name TGFS_TMain
	 * uses for the loaded ticket, for example an internal name from assignTicket.
	 */
	private static class TicketDocument {
		private String iTicSpec;
		/**
		 * Returns the previous spec so DosAcTicSave can later delete the ticket stored under the
		 * old name.
		 */
		public String SetTicSpec(String spec)
		{
			String old = iTicSpec;
			iTicSpec = spec;
			return (old);
		}

		public String GetTicSpec()
		{
			return (iTicSpec);
		}

		/**
		 * Returns null when no spec is set; callers treat null like "untitled".
		 */
		public String GetShortName()
		{
			String shortName = null;
			if (iTicSpec != null)
				shortName = TGFS_TTicket.ShortTicketName(iTicSpec);
			return (shortName);
		}
	}

	private TGFS_TTicketFilterMenu iFilterMenu;

	/**
	 * Synchronized and static so the counter gives each call a distinct suffix across all
	 * instances; for task "Print" with the counter moving from 2 to 3 the result is
	 * "NTICMODEL/Print/T3".
	 */
	private synchronized static String getNameForNewTicket(String taskName)
	{
		sCounter++;
		StringBuilder buf = new StringBuilder(80);
		buf.append(sAutoTicketName);
		buf.append(taskName);
		buf.append('/');
		buf.append('T');
	    Integer integer = new Integer(sCounter);
		buf.append(integer.toString());
		return buf.toString();
	}
	private Hashtable<String, Action> iActions;
	private Byte iMode;
	private String [] iFileTypes = sAllFileTypes;
	private TicketDocument iDocument;
	private boolean iJobEnabled;
	TGFS_TNewTicketModel(Byte mode, boolean jobEnabled, PL_TProxyProvider prov) {
        this(mode, jobEnabled, prov, TGFS_TUtl.isShuttleMode());
	}

	TGFS_TNewTicketModel(Byte mode, boolean jobEnabled,
			PL_TProxyProvider prov, boolean shuttleMode) {
		// The event source is a fresh Object rather than this model, so listeners cannot get this
		// model from an event's source.
		super(new Object());
		iMode = mode;
		iJobEnabled = jobEnabled;
		iDocument = new TicketDocument();
		iMain = new TGFS_TMain(true, shuttleMode);
		iMain.SetProxyProvider(prov);

		iMain.SetOnlyInputCanChange(true);
		iMain.SetNewTicketModel(this);
		iMain.getTicketFilterModel().setActiveTicketFilter(TGFS_TTicketFilterModel.GetInstance().getActiveTicketFilter());
		// A failure to mark all actions available is printed and ignored, so the dialog still
		// opens.
		try {
			iMain.getActions().SetAllActionsAsAvailable();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// The table must exist before the ticket-change listener is registered, because that
		// listener calls GetAction on it.
		iActions = new Hashtable<String, Action>(10);
		iMain.getOptionsModel().addTicketChangeListener(new TicketChangeHandler());

		// Actions are created only after the listener is in place; the handler null-checks each
		// lookup, so a ticket change fired before this point simply finds no actions.
		createActions();
		// Controls whether an added or inserted step's file types come from the preceding step's
		// outputs (default 1 = on).
		iLinkOutput = (BGUtilities.GetInteger("tgf.wf.linkout", 1) > 0);
		iFilterMenu = new TGFS_TTicketFilterMenu(iMain.getTicketFilterModel());
		
		iMain.getTicketStepModel().addTicketStepListener(new TicketStepHandler());
	}

	/**
	 * A non-null model registers a new Save As action under the same command key, replacing any
	 * earlier one in the table; it starts disabled until TicketChangeHandler sees a ticket, and
	 * only menus built afterwards pick it up.
	 */
	void setSWFTModel(TGF_TAbstractOptionsModel model)
	{
		this.iMain.setSWFTModel(model);
		if (model != null)
		{
			Action act;
			int menuModifier = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
			act = new TicketAction(Loc.translate("p.m.SAVA"), sAcTicSaveAs, null, null);
			RegAction(act);
			act.putValue(Action.ACCELERATOR_KEY,
						KeyStroke.getKeyStroke(KeyEvent.VK_S, menuModifier | KeyEvent.SHIFT_DOWN_MASK));			
			act.setEnabled(false);
		}
	}
	
		
	void setViewOptionsModel(TGFS_TViewOptionsModel model)
	{
		this.iMain.setViewOptionsModel(model);
	}
	
	Byte GetMode()
	{
		return(iMode);
	}

	boolean IsJobEnabled()
	{
		return(iJobEnabled);
	}

	/**
	 * Fallback file types used when choosing a linked workflow step.
	 *
	 * @param afts
	 *            Array of supported file type extensions.
	 */
	void SetFileTypes(String [] afts)
	{
		iFileTypes = afts;
	}
	
	/**
	 * Returns a copy so callers cannot change the stored array; SetFileTypes keeps the array it is
	 * given.
	 */
	String [] getFileTypes()
	{
	    return (String [])iFileTypes.clone();
	}

	/**
	 * Loads a stored ticket by spec; a null spec passes a null ticket to HandleTicket, which
	 * leaves the dialog empty with no document name.
	 */
	void Set(BG_TJFRef jobRef, String ticSpec)
	{
		try
		{		    
			iMain.SetJobFolder(jobRef);
			iMain.FileSelectionChanged(null);
			AT_TTicket ticket = null;
			if (ticSpec != null)
				ticket = TGFS_TTicket.LoadTicket(ticSpec);
			iDocument.SetTicSpec(ticSpec);
			iMain.HandleTicket(ticket, ticSpec, null);
			updateTicketName();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores a copy of the given ticket as an internal ticket under a generated name, then reloads
	 * it from that spec. With a null ticket the spec stays null and the null ticket itself is
	 * handled.
	 */
	void Set(BG_TJFRef jobRef, AT_TTicket ticket)
	{
		try
		{
			iMain.SetJobFolder(jobRef);
            iMain.FileSelectionChanged(null);
            String ticSpec = assignTicket(ticket);
            AT_TTicket ticketToLoad = ticket;
            if (ticSpec != null)
                ticketToLoad = TGFS_TTicket.LoadTicket(ticSpec);
            iDocument.SetTicSpec(ticSpec);
			
            iMain.HandleTicket(ticketToLoad, ticSpec, null);
            
			updateTicketName();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the ticket and builds the document spec from the copy's job folder and task with the
	 * given short name, while TGFS_TMain still gets the copy's own name; the caller's file infos
	 * go along with it.
	 */
	void set(BG_TJFRef jobRef, AT_TTicket ticket, String shortName, BG_TFileInfo[] fileInfos)
	{
		try
		{
			iMain.SetJobFolder(jobRef);
			this.freeTicket();
			
			// The copy keeps edits in the dialog from reaching the caller's ticket object.
			AT_TTicket ticketCopy = (AT_TTicket)UTL_TObjectCopier.Copy(ticket);

			String fullName = TGFS_TTicket.MakeFullTicketName(TGFS_TTicket.JobFolderFromTicketName(ticketCopy.Name()), TGFS_TTicket.TaskNameFromTicketName(ticketCopy.Name()), shortName);
			this.iDocument.SetTicSpec(fullName);
			
			iMain.HandleTicket(ticketCopy, ticketCopy.Name(), fileInfos);
	        
			updateTicketName();
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Like the ticket overload of Set, but hands the original ticket object, not the reloaded
	 * copy, to HandleTicket.
	 */
	void Set2(BG_TJFRef jobRef, AT_TTicket ticket)
	{
		try
		{
			iMain.SetJobFolder(jobRef);
			iMain.FileSelectionChanged(null);
			String ticSpec = assignTicket(ticket);
			
			iDocument.SetTicSpec(ticSpec);
			iMain.HandleTicket(ticket, ticSpec, null);
			updateTicketName();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The result is whatever ticket the options model currently holds, with all edits made in the
	 * dialog.
	 */
	AT_TTicket GetResult()
	{
		return iMain.getOptionsModel().getCurrentTicket();
	}

	JMenuBar CreateMenuStructure()
	{
		JMenuBar mb = new JMenuBar();
		JMenu m = new JMenu(Loc.translate("tgf.men.File"));
		mb.add(m);
		m.add(new JMenuItem(GetAction(sAcNewTicket)));
		m.add(new JMenuItem(GetAction(sAcTicSave)));
		m.add(new JMenuItem(GetAction(sAcTicSaveAs)));
		m.addSeparator();
		m.add(new JMenuItem(GetAction(sAcQuit)));
		// The View menu with ticket filter choices is added only when jobs are enabled.
		if (IsJobEnabled())
		{
			m = new JMenu(Loc.translate("tgf.men.View"));
			mb.add(m);
			JRadioButtonMenuItem ar[] = iFilterMenu.GetMenuItems();
			for (int i = 0; i < ar.length; i++)
				m.add(ar[i]);
		}
		m = new JMenu(Loc.translate("tgf.men.Adv"));
		mb.add(m);
		m.add(new JMenuItem(iMain.GetPublicParametersAction()));
		if (BG_TSystem.MAC_OS_X)
			mb.add(new BG_TWindowMenu());
		return mb;
	}

	/**
	 * Actions are keyed by their ACTION_COMMAND_KEY; registering a second action with the same
	 * command replaces the first.
	 */
	void RegAction(Action action)
	{
		String actionCommand = (String) action.getValue(Action.ACTION_COMMAND_KEY);
		iActions.put(actionCommand, action);
	}

	Action GetAction(String actionCommand)
	{
		return iActions.get(actionCommand);
	}

	/**
	 * Lets the user pick a ticket and either appends it to the current chain ("+") or inserts it
	 * before the selected step ("i"). When there is no current ticket, the picked ticket becomes
	 * the current one. The picker is limited to tasks that accept the previous step's output types
	 * when output linking is on. After the change, the step at the new position is selected using
	 * the duplicate index the chain helpers return.
	 */
	void DosAcWFAddIns(String ac, Window window, boolean bUsePanelFilter)
	{
		TGFS_TOptionsModel model = iMain.getOptionsModel();
		TGF_TApplication app;
		String taskName = iMain.getTicketStepModel().getCurrentTaskName();
		AT_TTicket ticket = null;
		AT_TTicket innerTicket = null;
		ticket = model.getCurrentTicket();
		String tname = taskName;
		// Append has no reference step, so the output-type search starts from a null step name.
		if (sAcWFAdd.equals(ac))
			tname = null;
		String[] fileTypes;
		fileTypes = sAllFileTypes;
		if (iLinkOutput)
		{
			// Used when no previous output types are found, for example at the start of the chain.
			fileTypes = iFileTypes; // fallback value
			String[] previousOutputTypes = getPreviousOutputTypes(ticket,
																tname);
			if (previousOutputTypes != null)
				fileTypes = previousOutputTypes;
		}
		String ticSpec = chooseTicket(window, fileTypes);
		if (ticSpec != null)
		{
			try
			{
				innerTicket = TGFS_TTicket.LoadTicket(ticSpec);
				TGF_TApplication capp = model.getCurrentTask();
				Object [] res;
				// "*" accepts any input when the picked ticket's task has no registered
				// application.
				String inputTypes1 = "*";
				int duplIx = 0;
				app = TGFS_TActions.GetApplication(innerTicket.TaskName());
				if (app != null)
					inputTypes1 = TGFS_TTicket.InputSpecForChain(app.getInputTypes());
				if (ticket != null)
				{
					if (sAcWFAdd.equals(ac))
						duplIx = TGFS_TTicket.AppendStep(ticket, innerTicket, inputTypes1);
					else
					{
                        String inputTypes2 = "*";
                        if (capp != null)
                            inputTypes2 = TGFS_TTicket.InputSpecForChain(capp.getInputTypes());

						res = TGFS_TTicket.InsertBeforeStep(ticket, innerTicket,
								inputTypes1, taskName, inputTypes2);
						ticket = (AT_TTicket)res[0];
						duplIx = ((Integer)res[1]).intValue();
						
						String shortName = iMain.getTicketModel().getCurrentShortTicketName();
						// Insertion re-registers the ticket under its possibly changed chain task
						// name, keeping the current short name or "untitled".
						if (shortName == null)
							shortName = "untitled";
						String fullTicketName = TGFS_TTicket.MakeFullTicketName(iMain.GetCurrJobFolderJID(), ticket.TaskName(), shortName);				
						iMain.getTicketModel().NamedTicketSelected(fullTicketName);
					}
				}
				else
				{
					ticket = innerTicket;
					capp = app;
					iMain.getTicketModel().ChangeTaskName(ticket.TaskName());
                    // In HF mode a fresh ticket gets a name other than "untitled", so DosAcTicSave
                    // in HF mode saves it directly.
                    if (iMode == sCtxHF)
                        iMain.getTicketModel().ChangeTicketName("NOTuntitled");
                }
				model.TicketSelectionChanged2(capp, ticket);
				// duplIx tells apart several steps of the same task; the derived name selects
				// exactly the step just added.
				taskName = TGFS_TTicketStepModel.DuplTaskName(innerTicket.TaskName(), duplIx);
				TGFS_TTicketStepModel ticketStepModel2 = iMain.getTicketStepModel();
				ticketStepModel2.SelectedTicketStepChanged(taskName);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
		// Only some callers refresh the title here; WorkflowAction passes false and refreshes
		// after the call itself.
		if (bUsePanelFilter) {
			updateTicketName();
		}
		if (window != null)
			window.toFront();
	}

	String GetTicSpec()
	{
		return(iDocument.GetTicSpec());
	}

	/**
	 * After this the model holds no TGFS_TMain, actions or document, so further calls on it fail.
	 */
	public void BGFree()
	{
		freeTicket();
		iMain.BGFree();
		if (iFilterMenu != null)
			iFilterMenu.BGFree();
		iDocument = null;
		iActions = null;
		iMain = null;
		iFilterMenu = null;
	}

	private void initializeIncludeDefaultTickets()
	{
        // The "SHOW_DEFTIC" preference decides whether default tickets are offered; when it is
        // unset they are included.
        Boolean value = (Boolean) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(),
                "SHOW_DEFTIC");
        boolean iDef = (value) != null ? value.booleanValue() : true;

		iMain.SetIncludeDefaultTickets(iDef);
	}
	
	/**
	 * Frees the internal ticket held under the current name before storing a copy under a new
	 * generated name, so each model keeps at most one internal ticket.
	 */
	private String assignTicket(AT_TTicket newTicket)
	{
	    freeTicket();
	    
	    if (newTicket == null)
	        return null;
	    
        AT_TTicket ticketCopy = (AT_TTicket)UTL_TObjectCopier.Copy(newTicket);
	    String ticSpec = TGFS_TTicket.StoreInternalTicket(TGFS_TNewTicketModel.getNameForNewTicket(newTicket.TaskName()), ticketCopy);
	    return ticSpec;
	}

	private void freeTicket()
	{
        String ticSpec = iMain.getTicketModel().getCurrentNamedTicket();	    
        if (ticSpec != null)
            TGFS_TTicket.FreeInternalTicket(ticSpec);
	}
	
	/**
	 * HF mode keeps its workflow action states as they are after a save.
	 */
	private void recallWorkflowActionsIfNeeded()
	{
		if ((iMode != sCtxHF))
			recallWorkflowActions();
	}

	/**
	 * With no ticket, delete and insert are off and only add stays on, so the first step can be
	 * chosen. With a ticket but no workflow licence, insert and add are both off; with a ticket
	 * and a licence, all three are on.
	 */
	private void recallWorkflowActions()
	{
		Action act;
		AT_TTicket ticket;
		boolean linkEnabled = true;
		boolean forkEnabled = true;
		boolean joinEnabled = true;
		boolean modifyEnabled = true;

		ticket = iMain.getOptionsModel().getCurrentTicket();
		if (ticket == null)
		{
			joinEnabled = false;
			modifyEnabled = false;
			linkEnabled = false;
		}
		act = GetAction(sAcWFDel);
		if (act != null)
			act.setEnabled(modifyEnabled);
		if (!sWFLic && joinEnabled)
		{
			linkEnabled = false;
			if (ticket != null)
				forkEnabled = false;
		}
		act = GetAction(sAcWFAdd);
		if (act != null)
			act.setEnabled(forkEnabled);
		act = GetAction(sAcWFIns);
		if (act != null)
			act.setEnabled(linkEnabled);
	}

	/**
	 * NT mode gets New, Save, Save As and Close with the platform shortcut key (Save As adds
	 * Shift); HF mode gets only a dialog-quit action. Both modes get Save & Close and the three
	 * workflow actions, with insert and delete starting disabled.
	 */
	private void createActions()
	{
		AbstractAction act;
		int menuModifier = Toolkit.getDefaultToolkit()
									.getMenuShortcutKeyMask();
		BG_TImageIcon iconNT = BG_TImageIcon.LoadImageFor("ticket_new_button");
		BG_TImageIcon mIconCC = BG_TImageIcon.LoadImageFor("ticket_save_button");
		if (iMode == sCtxNT) {
			act = new TicketAction(Loc.translate("p.m.NEW"), sAcNewTicket, null, null);
			RegAction(act);
			act.putValue(Action.ACCELERATOR_KEY,
			KeyStroke.getKeyStroke(KeyEvent.VK_N, menuModifier));
			// A second New action with an icon and no text, used for toolbar-style buttons.
			RegAction(new TicketAction(null, sAcNewTicket2, iconNT, null));
			act = new TicketAction(Loc.translate("p.m.SAV"), sAcTicSave, null, null);
			RegAction(act);
			act.putValue(Action.ACCELERATOR_KEY,
						KeyStroke.getKeyStroke(KeyEvent.VK_S, menuModifier));
			act.setEnabled(false);

			act = new TicketAction(Loc.translate("p.m.SAVA"), sAcTicSaveAs, null, null);
			RegAction(act);
			act.putValue(Action.ACCELERATOR_KEY,
					KeyStroke.getKeyStroke(KeyEvent.VK_S, menuModifier | KeyEvent.SHIFT_DOWN_MASK));			
			act.setEnabled(false);
			act = new TicketAction(Loc.translate("tgf.caption.CLOSE"), sAcQuit, null, null);
			RegAction(act);
			act.putValue(Action.ACCELERATOR_KEY,
						KeyStroke.getKeyStroke(KeyEvent.VK_W, menuModifier));
		} else if (iMode == sCtxHF) {
			RegAction(new TicketAction(null, sAcQuitDlg, null, null));
		}
		RegAction(new TicketAction(Loc.translate("p.m.SC"), sAcTicSaveClose, mIconCC, null));
		RegAction(new WorkflowAction(Loc.translate("tgf.wf.add"), sAcWFAdd, null, null));
		act = new WorkflowAction(Loc.translate("tgf.wf.ins"), sAcWFIns, null, null);
		RegAction(act);
		act.setEnabled(false);
		act = new WorkflowAction(Loc.translate("tgf.wf.del"), sAcWFDel, null, null);
		RegAction(act);
		act.setEnabled(false);
	}

	private class WorkflowAction extends AbstractAction
	{
		public WorkflowAction(String text, String aCommand,
									  Icon icon, String aDesc)
		{
			super(text);
			putValue(ACTION_COMMAND_KEY, aCommand);
			if (aDesc != null)
				putValue(SHORT_DESCRIPTION, aDesc);
			if (icon != null)
				putValue(SMALL_ICON, icon);
		}

		/**
		 * The window is found from the event source, so the event source must be a Component.
		 */
		public void actionPerformed(ActionEvent evnt)
		{
			String actionCommand = evnt.getActionCommand();
			Window window = BGUtilities.WindowForComponent((Component)evnt.getSource());
			if (sAcWFAdd.equals(actionCommand)
				|| sAcWFIns.equals(actionCommand))
			{
				DosAcWFAddIns(actionCommand, window, false);
			}
			else if (sAcWFDel.equals(actionCommand))
				DosAcWFDel(window);
            updateTicketName();
        }
	}

	/**
	 * Unlike WorkflowAction, the name is set only when text is given, so icon-only actions have no
	 * label.
	 */
	private class TicketAction extends AbstractAction
	{
		public TicketAction(String text, String aCommand,
								   Icon icon, String aDesc)
		{
			if (text != null)
				putValue(NAME, text);
			putValue(ACTION_COMMAND_KEY, aCommand);
			if (aDesc != null)
				putValue(SHORT_DESCRIPTION, aDesc);
			if (icon != null)
				putValue(SMALL_ICON, icon);
		}

		public void actionPerformed(ActionEvent evnt)
		{
			String actionCommand = evnt.getActionCommand();
			Window window = BGUtilities.WindowForComponent((Component)evnt.getSource());
			if (sAcNewTicket.equals(actionCommand) ||
				sAcNewTicket2.equals(actionCommand))
				DosAcNewTicket();
			else if (sAcQuit.equals(actionCommand))
			{
				// In NT mode, quitting with Save enabled and an unnamed or "untitled" ticket shows
				// Save As first; the quit goes ahead whatever the dialog result is.
				Action act = GetAction(sAcTicSave);
				boolean bDosQuit = sCtxHF.equals(iMode);
				if (! bDosQuit && act.isEnabled())
				{
					String shortName = iDocument.GetShortName();
					if (shortName == null || shortName.equals("untitled"))
						DosAcTicSaveAs(window);
				}
				DosAcQuit(window);
			}
			else if (sAcTicSave.equals(actionCommand))
				DosAcTicSave(window);
			else if (sAcTicSaveClose.equals(actionCommand))
			{
				// Save & Close quits only when the save reports success; a cancel or error keeps
				// the window open.
				if (DosAcTicSave(window))
					DosAcQuit(window);
			}
			else if (sAcTicSaveAs.equals(actionCommand))
				DosAcTicSaveAs(window);
			else if (sAcQuitDlg.equals(actionCommand))
			{
				// Clearing the selection before quitting leaves no current ticket for GetResult.
				iMain.getOptionsModel().TicketSelectionChanged2(null, null);
				DosAcQuit(window);
			}
            updateTicketName();
		}

		/**
		 * Dialogs are only hidden; other windows are also disposed. The quit event fires with null
		 * old and new values, which PropertyChangeSupport still delivers.
		 */
		private void DosAcQuit(Window window)
		{
			if (window != null)
			{
				window.setVisible(false);
				if (! (window instanceof Dialog))
					window.dispose();
			}
			TGFS_TNewTicketModel.this.firePropertyChange(sQuitPerformedProp, null, null);
		}

		/**
		 * Opens a separate frame for the current job folder and gives it this model's listeners,
		 * so the same observers receive that frame's save and quit events.
		 */
		private void DosAcNewTicket()
		{
			TGFS_TNewTicketFrame frame = new TGFS_TNewTicketFrame(iJobEnabled,
			iMain.GetProxyProvider());
			frame.Set(iMain.GetCurrJobFolder(), (String)null);
			frame.setVisible(true);
			frame.pack();
			frame.setLocationRelativeTo(null);
			PropertyChangeListener[] arr = TGFS_TNewTicketModel.this.getPropertyChangeListeners();
			for (int i = 0; i < arr.length; i++)
				frame.AddPropertyChangeListner(arr[i]);
		}

		/**
		 * Saves in place only when the ticket has a real name, is not locked and is not the global
		 * "Default" ticket, or always in HF mode; otherwise it falls through to Save As. For
		 * example, an NT-mode ticket named "untitled" goes to DosAcTicSaveAs, while a named,
		 * unlocked job ticket asks for overwrite confirmation.
		 */
		private boolean DosAcTicSave(Window window)
		{
			AT_TTicket ticket = iMain.getOptionsModel().getCurrentTicket();
			String name = iDocument.GetShortName();
			boolean locked = ticket.Locked();
			boolean defTicket = false;
			String oldTicSpec = iDocument.GetTicSpec();
			String oldJobFolder = null;
			if (oldTicSpec != null)
			{
				oldJobFolder = TGFS_TTicket.JobFolderFromTicketName(oldTicSpec);
				// A spec without a job folder is a global ticket; only then does the "Default"
				// name block an in-place save.
				if (oldJobFolder == null)
					defTicket = name.equals("Default");
			}
            boolean bSaveAs = ! ((name != null && ! name.equals("untitled") && ! locked && ! defTicket)
            		|| iMode == sCtxHF);
			if (! bSaveAs)
			{
				boolean bSave = true;
				boolean bResult = true;
				try
				{
					if (iMode != sCtxHF)
					{
						// Answer 0 saves; any other answer skips the save, and answer 2 also makes
						// the method report failure.
						int answer = Msg.yesnoc(window, "tgf.message.TICKET_OVERWRITE_CONFIRM", new Object[0]);
						if (answer != 0)
							bSave = false;
						if (answer == 2)
							bResult = false;
					}
					if (bSave)
					{
						String jobFolder = null;
						oldTicSpec = null;
						if (iMode != sCtxHF)
						{
							jobFolder = oldJobFolder;
							// Without the general "tgf.manage" right a save needs both a job
							// folder and the "tgf.manage.job" right; otherwise a BG_EUARException
							// is shown and false is returned.
							if (! BG_TPerm.UAR(sUAR))
							{
								if (jobFolder == null)
									throw new BG_EUARException(sUAR);
								if (! BG_TPerm.UAR(sJobTicketUAR))
									throw new BG_EUARException(sJobTicketUAR);
							}
							String taskName = ticket.TaskName();
							String fullName = TGFS_TTicket.MakeFullTicketName(jobFolder, taskName, name);
							// The spec is rebuilt from the ticket's current task name, which can
							// differ from the old spec after steps were added or removed.
							oldTicSpec = iDocument.SetTicSpec(fullName);
							iMain.getTicketModel().NamedTicketSelected(iDocument.GetTicSpec());
						}
						if (iMode != sCtxHF)
							iMain.SaveCurrentTicket();
						else
							iMain.SaveCurrentTicket(null, true, null);
						if (iMode != sCtxHF)
						{
							if (oldTicSpec != null)
							{
								String oldTicName = TGFS_TTicket.TaskNameFromTicketName(oldTicSpec);
								// When the task name changed, the ticket under the old spec is
								// deleted so only the new name remains.
								if (! oldTicName.equals(ticket.TaskName()))
									TGFS_TTicket.DeleteTicket(oldTicSpec);
							}
							TGFS_TNewTicketModel.this.firePropertyChange(sSaveAsProp, Boolean.FALSE, Boolean.TRUE);
						}
						recallWorkflowActionsIfNeeded();
						TGFS_TNewTicketModel.this.firePropertyChange(sSavePerformedProp, Boolean.FALSE,
						Boolean.TRUE);
					}
				}
				catch (BG_EUARException uarEx)
				{
					bResult = false;
					BG_EUARException.Msg(window, uarEx);
				}
				catch (Throwable e)
				{
					bResult = false;
					e.printStackTrace();
					String shortTicketName = iMain.getTicketModel().getCurrentNamedTicket();
					String reason = e.getMessage();
					if (reason == null)
						reason = e.toString();
					Msg.error(window, "tgf.message.COULD_NOT_SAVE_TICKET",
							new Object[] { Loc.translate(TGFS_TTicket.ShortTicketName(shortTicketName)), reason });
				}
				if (window != null)
					window.toFront();
				return bResult;
			}
			return DosAcTicSaveAs(window);
		}

		/**
		 * Shows the Save As dialog and saves under the chosen job folder and name, or offers to
		 * convert a ticket whose application is deprecated into its replacement task. Returns
		 * false on cancel, missing rights or any error, and the error is shown to the user.
		 */
		private boolean DosAcTicSaveAs(Window window)
		{
			boolean bResult = true;
			try
			{
				String ticName = iDocument.GetShortName();
				AT_TTicket ticket = iMain.getOptionsModel().getCurrentTicket();
				String taskName = ticket.TaskName();
				TGF_TApplication app = TGFS_TActions.GetApplication(taskName);
				if (app == null || ! app.IsDeprecated())
				{
					TGFS_TTicketSaveAsDialog2 dlg = new TGFS_TTicketSaveAsDialog2(window, iMain.GetCurrJobFolder(), ticName);
					dlg.SetTaskName(taskName);
					dlg.setPublic(ticket.Public());
					dlg.setLocked(ticket.Locked());
					dlg.setLockedBy(ticket.LockedBy());
					dlg.setTags(ticket.getTags ());
					dlg.setTicketMonitor(TGFS_TTicketMonitor
							.getRegisteredInstance(iMain.GetProxyProvider()));					
					dlg.SetShowSaveOptions(true);
					Object [] res = dlg.Show();
					dlg.dispose();
					// The dialog result array holds, in order: name, job folder, favourite flag,
					// identical flag, file types, public flag and locked-by user. A null name
					// means the user cancelled.
					ticName = (String)res[0];
					BG_TJFRef jobFolder = (BG_TJFRef)res[1];
					Boolean bFavorite = (Boolean)res[2];
					Boolean identical = (Boolean)res[3];
					String[] fileTypes = (String[])res[4];
					Boolean isPublic = (Boolean)res[5];
					BG_TUserInfo lockedBy = (BG_TUserInfo)res[6];
					if (ticName != null)
					{
                        if (!BG_TPerm.UAR(sUAR)) {
                            if (jobFolder == null)
                                throw new BG_EUARException(sUAR);
                            if (!BG_TPerm.UAR(sJobTicketUAR))
                                throw new BG_EUARException(sJobTicketUAR);
                        }
						String jobName = jobFolder != null ? jobFolder.GetJID() : null;						
						String fullName = TGFS_TTicket.MakeFullTicketName(jobName, taskName, ticName);
						iDocument.SetTicSpec(fullName);
						iMain.getTicketModel().NamedTicketSelected(iDocument.GetTicSpec());
						iMain.SaveCurrentTicket(iDocument.GetTicSpec(), true, identical, fileTypes, isPublic, lockedBy);
						iMain.getOptionsModel().NamedTicketSavedAs(iDocument.GetTicSpec());
						TGFS_TNewTicketModel.this.firePropertyChange(sSaveAsProp, Boolean.FALSE,
										   iDocument.GetTicSpec());
						// Favourites store a localized task description; if building it fails, the
						// favourite is still added with a null description.
						if (bFavorite.booleanValue())
						{
							String taskDesign = null;
							try
							{
								taskDesign = TGFS_TTicketSelectionModel
										.GetLocalizedTaskName
										(TGFS_TTicket
										 .ConstructTaskNameForChain
										 (iMain.getOptionsModel()
										  .getCurrentTicket()));
							}
							catch (Throwable e)
							{
								e.printStackTrace();
							}
							TGFS_TFavoriteTicketModel.GetInstance()
									.AddFavorite(iDocument.GetTicSpec(),
										taskDesign);
						}
						recallWorkflowActionsIfNeeded();
					}
					else
						bResult = false;
				}
				else
				{
					// The replacement task name comes from the deprecated entry's "Repl" child; a
					// missing entry or unregistered context ends in the error message below.
					String ticName1 = (String)app.GetDeprecated().GetDataOfChild("Repl", 47);
					if (ticName1 == null)
						throw new Exception("No replacement for deprecated defined.");
					AT_ITicketContext ctx = (AT_ITicketContext)AT_TTicketContextFactory.GetInstance().NewInstance(ticName1);
					if (ctx == null)
						throw new Exception("No ticket context registered for " + ticName1);
					AT_TTicket newTic = (AT_TTicket)UTL_TObjectCopier.Copy(ticket);
					ctx.SetTicket(newTic);
					TGF_TApplication newApp = TGFS_TActions.GetApplication(newTic.TaskName());
					if (Msg.yesno(window, Loc.translate("tgf.msg.CONVERT_DEPRECATED", app.getLocalizedTaskName(), newApp.getLocalizedTaskName()), new Object[0]) == 0)
					{
						String oldTicSpec = iDocument.GetTicSpec();
						// The converted ticket keeps the old job folder and short name but is
						// saved under the replacement task, and the old file is deleted.
						String newSpec = TGFS_TTicket.MakeFullTicketName(TGFS_TTicket.JobFolderFromTicketName(oldTicSpec), newTic.TaskName(), ticName);
						TGFS_TTicket.SaveTicket(newTic, newSpec);
						TGFS_TTicket.DeleteTicket(oldTicSpec);
						TGFS_TNewTicketModel.this.firePropertyChange(sSaveAsProp, Boolean.FALSE,
										   oldTicSpec);
						iDocument.SetTicSpec(null);
						iMain.getTicketModel().NamedTicketSelected(null);
						// Reloads the dialog from the converted ticket's new spec.
						Set(iMain.GetCurrJobFolder(), newSpec);
					}
				}
			}
			catch (BG_EUARException uarEx)
			{
				bResult = false;
				BG_EUARException.Msg(window, uarEx);
			}
			catch (Throwable e)
			{
				bResult = false;
				e.printStackTrace();
				String shortTicketName = iMain.getTicketModel().getCurrentNamedTicket();
				String reason = e.getMessage();
				if (reason == null)
					reason = e.toString();
				Msg.error(window, "tgf.message.COULD_NOT_SAVE_TICKET",
						new Object[] { Loc.translate(TGFS_TTicket.ShortTicketName(shortTicketName)), reason });
			}
			if (window != null)
				window.toFront();
			return bResult;
		}
	}

	/**
	 * A single-step ticket is removed completely, leaving no current ticket or action. For a
	 * chain, only the selected step is omitted and the remaining ticket's task becomes current.
	 */
	private void DosAcWFDel(Window window)
	{
		TGF_TApplication app;
		TGFS_TOptionsModel model = iMain.getOptionsModel();
		AT_TTicket ticket = model.getCurrentTicket();
		if (!TGFS_TTicket.IsChainTicket(ticket))
		{
			iMain.getActions().SetCurrentAction(null);
			model.TicketSelectionChanged2(null, null);
		}
		else
		{
			try
			{
				String stepName = iMain.getTicketStepModel().getCurrentTaskName();
				AT_TTicket newTicket;
				newTicket = TGFS_TTicket.OmitStep(ticket, stepName);
				String taskName = newTicket.TaskName();
				iMain.getActions().SetCurrentAction(taskName);
				iMain.getTicketModel().ChangeTaskName(taskName);
				app = model.getCurrentTask();
				model.TicketSelectionChanged2(app, newTicket);
			}
			catch (Throwable e)
			{
                e.printStackTrace();
            }
		}
		if (window != null)
			window.toFront();
	}

	/**
	 * Only one picker may be open at a time across all instances: a call that finds the flag
	 * already set shows nothing and returns null. Only the call that set the flag clears it, in
	 * the finally block.
	 */
	private String chooseTicket(Window window, String[] fileTypes)
	{
		boolean bRelease = false;
		String ticSpec = null;
		try
		{
			synchronized(sLock)
			{
				if (sLock.length() <= 0)
				{
					bRelease = true;
					sLock.append('a');
				}
			}
			if (bRelease)
			{
				Vector<String> availableActions = iMain.getActions().getCurrentAvailableActions();
				// When file types are given, the offered tasks are those accepting any of these
				// types, minus deprecated ones, rather than the currently available actions.
				if (fileTypes != null)
					{
					availableActions = new Vector<String>(30);
					TGFS_TActions.CalculateAvailableActionsUnion(fileTypes, availableActions);
					TGFS_TActions.OmitDeprecatedTasks(availableActions); // omit deprecated ones
					}
				initializeIncludeDefaultTickets();
				ticSpec = TGFS_TTicketPickDialog.PickTicket(window,
					Loc.translate("tgf.tit.wfadd"), iMain.GetCurrJobFolder(), null,
					availableActions,
					iMain.getTicketFilterModel().IsIncludeGlobalT(),
					iMain.getTicketFilterModel().IsIncludeJobT(),
					iMain.IsIncludeDefaultTickets(),
                    iMain.getTicketFilterModel().IsPublicTicketsOnly());
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (bRelease)
				sLock.setLength(0);
		}
		return ticSpec;
	}

	/**
	 * Walks back from taskName to find the output types the new step should accept. A fork with
	 * "PCCO" set to TRUE yields all types; other forks are skipped. A transparent step with no
	 * output types is skipped, and the first other step gives its application's outputs. Reaching
	 * the chain start returns null.
	 */
	private String [] getPreviousOutputTypes(AT_TTicket ticket, String taskName)
	{
		String [] result = null;
		TGF_TApplication app = null;
		boolean bOk = false;
		String prevStep = iMain.getTicketStepModel().CalcPrev(ticket, taskName);
		while (! bOk)
		{
			if (prevStep != null)
			{
				AT_TTicket prev = TGFS_TTicket.FindStep(ticket, prevStep);
				if (prev.TaskName().equals("forktask"))
				{
					Object oLastOutput = prev.Parameters().get("PCCO");
					if (Boolean.TRUE.equals(oLastOutput))
					{
						bOk = true;
						result = sAllFileTypes;
					}
					else
					{
						// step back past the fork
						prevStep = iMain.getTicketStepModel().CalcPrev(ticket, prevStep);
					}
				}
				else
				{
					boolean outputValid = false;
					TGF_TApplication stepApp = TGFS_TActions.GetApplication(prev.TaskName());
					if (stepApp != null)
					{
						String[] outputTypes = stepApp.getOutputTypes();
						if (outputTypes != null && outputTypes.length > 0)
							outputValid = true;
					}
					if (! outputValid && prev.Transparency())
					{
						prevStep = iMain.getTicketStepModel().CalcPrev(ticket, prevStep);
					}
					else
					{
						bOk = true;
						// The step name may carry a duplicate suffix; the real task name is needed
						// to look up the application.
						prevStep = TGFS_TTicketStepModel
								.RealTaskName(prevStep);
						app = TGFS_TActions.GetApplication(prevStep);
					}
				}
			}
			else
				// we are at beginning of chain
				bOk = true;
		}
		// Stays null when the step's task has no registered application, so the caller falls back
		// to its default types.
		if (result == null && app != null)
			result = app.getOutputTypes();
		return result;
	}
	
	/**
	 * Builds the title as short name, then " - " with the localized task name and a chain hint,
	 * for example "untitled - Print". Any exception leaves the parts gathered so far.
	 */
	private void updateTicketName() 
	{
        String shortName = "";
        String taskName = "";
        String hint = "";

        try {
            shortName = this.iDocument.GetShortName();
            if (shortName == null)
                shortName = "untitled";          

            AT_TTicket currTicket = iMain.getOptionsModel().getCurrentTicket();
            if (currTicket != null)
            {
                taskName = currTicket.TaskName();
                TGF_TApplication app = TGFS_TActions.GetApplication(taskName);
                if (app != null)
                    taskName = app.getLocalizedTaskName();
                if (TGFS_TTicket.IsChainTicket(currTicket))
                    hint = TGFS_TTicketSelectionModel.sWFStr;
            }
        } catch (Throwable e) {
        }

        StringBuilder toDisplay = new StringBuilder(80);
        toDisplay.append(shortName);
        if (!taskName.isEmpty())
        {
            toDisplay.append(" - ");
            toDisplay.append(taskName);
            toDisplay.append(hint);
        }
        String newName = toDisplay.toString();
        
        // The "%$" old value differs from every real title, so PropertyChangeSupport fires the
        // event even when the title has not changed.
        this.firePropertyChange(sTicNamProp, "%$", newName);
    }

	private class TicketChangeHandler
							implements
								   TGFS_ITicketChangeListener
	{
		/**
		 * A null ticket disables Save, Save & Close and Save As. Outside HF mode an unknown or
		 * deprecated application disables only Save and Save & Close, leaving Save As, which
		 * handles conversion. The workflow actions are recomputed on every change.
		 */
		public void TicketChanged(AT_TTicket ticket, TGF_TApplication app, String tname) throws Exception
		{
			boolean bEnable = true;
			boolean bEnableSaveAs = true;
			Action act;

			if (ticket == null)
			{
				bEnable = false;
				bEnableSaveAs = false;
			}
			else if (! sCtxHF.equals(iMode) && (app == null || app.IsDeprecated()))
				bEnable = false;
			act = GetAction(sAcTicSaveClose);
			if (act != null)
				act.setEnabled(bEnable);
			act = GetAction(sAcTicSave);
			if (act != null)
				act.setEnabled(bEnable);
			act = GetAction(sAcTicSaveAs);
			if (act != null)
				act.setEnabled(bEnableSaveAs);
			recallWorkflowActions();
		}
	}

	private class TicketStepHandler
								implements
									   TGFS_ITicketStepListener
	{
		/**
		 * Any step selection change recomputes the workflow action states from the current ticket.
		 */
		public void TicketStepSelectionChanged(String ticStep)
		{
			recallWorkflowActions();
		}
	}
}
