/*
 * Lets a user create or edit one hotfolder rule: a task ticket (or workflow ticket), an optional
 * set of input file types, a destination folder, delete-input and grouped-launching flags, and an
 * annotation. The constructor builds the widgets and then loads the rule into them; with no rule
 * it opens the ticket chooser at once. The settings button runs GetTicket, which hands the chosen
 * ticket to SetTicket; that enables the rest of the form and, when file types are on, fills the
 * file type list through GetFileTypes. The OK button runs yes, which checks the input, writes it
 * into the rule and passes it to the delegate. Two static caches, one of localized task names and
 * one of file types per task, are shared by every dialog.
 */
package com.ralletor.bg.core.server.hotfolders.rules.pilotplugin.defaulthf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.hotfolders.server.HF_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.EG_TResizeListener;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TActions;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TNewTicketDialog;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TSWFTTicketSaveAndCloseFrame;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketPickDialog;
import com.ralletor.bg.core.server.ui.tgf.TGF_TApplication;
import com.ralletor.bg.core.server.utl.Compare;
import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Options dialog whose result is read through GetRule once it closes; a null result means the user
 * cancelled.
 */
class HF_TRuleDialog
	extends BG_TOptionDialog
{

	/**
	 * One listener serves every button and tells them apart by action command: "settings",
	 * "allfts" or "nofts".
	 */
	AL iAL = new AL();
	
	/**
	 * Called from yes before the dialog closes; if persistRule throws, the error is shown and the
	 * dialog stays open.
	 */
	interface Delegate {
		public void persistRule(HF_TRuleWrapper rule);
	}
	
	/**
	 * When null, yes only fills in the rule and the caller has to read it through GetRule.
	 */
	private Delegate iDelegate = null;

	/**
	 * The fields are assigned before Build because Build reads iWFBased, and init runs after Build
	 * because it writes into the widgets Build creates. In workflow mode the dialog is modeless,
	 * because GetTicket then opens a separate frame that reports its ticket back later.
	 */
	HF_TRuleDialog(Dialog parent, String title, BG_TURL url, HF_TRuleWrapper rule, ArrayList usedFileTypes, J_TJobWrapper job, boolean fileTypesEnabled, PL_TProxyProvider proxyProvider, boolean wfBased)
	{
		super(parent);
		setTitle(title);
		setModal(!wfBased);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		iHotfolderURL = url;
		iJob = job;
		iProxyProvider = proxyProvider;
		iWFBased = wfBased;
		Build(usedFileTypes, fileTypesEnabled);
		init(rule);
	}
	
	/**
	 * Replaces the provider that GetTicket and GetFileTypes use for host and config-server
	 * lookups.
	 */
	void SetProxyProvider(PL_TProxyProvider provider) {
		iProxyProvider = provider;
	}
	
	void setDelegate(Delegate delegate) {
		iDelegate = delegate;
	}

	/**
	 * Returns null after cancel, and also for a new rule that was never confirmed with OK.
	 */
	public HF_TRuleWrapper GetRule()
	{
		return iRule;
	}

	/**
	 * SetTicket has to run before SetSelectedFileTypes: SetTicket rebuilds the list and preselects
	 * every enabled type, and the rule's stored types then replace that default. A destination of
	 * type BG_TURL and a plain String go into different arguments of update. For a new rule,
	 * doClick runs the "settings" action synchronously, so the ticket chooser opens while the
	 * dialog is still being built.
	 */
	private void init(HF_TRuleWrapper rule)
	{
		iRule = rule;
		if (iRule != null)
		{
			if (iRule.GetAnnotation() != null)
				iTAAnnotation.setText(iRule.GetAnnotation());
			iDeleteInput.setSelected(iRule.GetDeleteInput());

			Object obj = iRule.GetDestination();
			if (obj instanceof BG_TURL)
				iHFDestination.update((BG_TURL) obj, null);
			else
				iHFDestination.update(null, (String) obj);

			SetTicket(iRule.GetTicket());
			if (iFileTypesEnabled)
				iFileTypePanel.SetSelectedFileTypes(iRule.GetFileTypes());
			if (iGroupedLaunching != null)
				iGroupedLaunching.setSelected(iRule.GetGroupedLaunching());
		}
		else
		{
			iHFDestination.SetBrowseStartPoint(iHotfolderURL, null);
			iTicketButton.doClick(); // select a ticket
		}
		pack();
	}

	// ui vars
	boolean iFileTypesEnabled;
	FileTypePanel iFileTypePanel;

	BG_TBG_TURL iHFDestination;

	JTextArea iTaskTypes;
	JTextArea iTAAnnotation;
	JCheckBox iDeleteInput;
	private JCheckBox iGroupedLaunching;

	/**
	 * Null while a new rule is being edited, until yes creates it; cancel sets it back to null.
	 */
	HF_TRuleWrapper iRule;
	/**
	 * Null keeps the destination, annotation, file type list and OK button disabled; see
	 * SetTicket.
	 */
	AT_TTicket iSelectedTicket;
	BG_TURL iHotfolderURL;

	JButton iTicketButton;

	JButton iSelectAllFTS;
	JButton iDeSelectAllFTS;
	
	J_TJobWrapper iJob;
	/**
	 * File types treated as unavailable: GetTicket strips them from the types offered to the task
	 * dialog, and FileTypeItem.isDisabled greys them out and leaves them unselected.
	 */
	ArrayList iUsedFileTypes;
	
	/**
	 * Maps task name to localized name, is created lazily, and only ever holds names that were
	 * actually found.
	 */
	private static Hashtable sLocalizedTaskNames;

	/**
	 * Maps task name to its available file types. It is filled once per task name and never
	 * cleared, so later config-server changes are not seen by any dialog.
	 */
	private static Hashtable sTaskFileTypes;
	
	private PL_TProxyProvider iProxyProvider;
	private boolean iWFBased;
	private static final String sNoTicket = Loc.translate("h.lab.NOTIC");
	private static final String sAllFileTypes = Loc.translate("hf.lab.ALLFT");

	/**
	 * The layout uses two columns: labels anchored east, and components that end their row with
	 * REMAINDER. GridBagLayout copies the constraints on every add, so a temporary change to a
	 * shared constraints object (such as insets.top += 4 followed by -= 4) affects only the
	 * component added between the two changes.
	 */
	private void Build(ArrayList p_usedFileTypes, boolean p_hasFileTypes)
	{
		JLabel label_taskType, label_destHLP, label_dest, label_annotation;
		JLabel label_selectFT = null, label_filetypeHLP = null, label_WARNING_ONLYSELFCONTAINEDFILES = null;

		iFileTypesEnabled = p_hasFileTypes;

		if (iFileTypesEnabled)
		{
			iUsedFileTypes = p_usedFileTypes;
			iFileTypePanel = new FileTypePanel();
			label_selectFT = new JLabel(Loc.translate("hf.lab.SELFILETYPES"));
			label_filetypeHLP = new JLabel(Loc.translate("hf.lab.FILETYPEHELP"));
			label_WARNING_ONLYSELFCONTAINEDFILES = new JLabel(Loc.translate("hf.warning.ONLYSELFCONTAINEDFILES"));
			label_WARNING_ONLYSELFCONTAINEDFILES.setForeground(java.awt.Color.red);
			
			label_filetypeHLP.setForeground(java.awt.Color.gray);

			iSelectAllFTS = new JButton(Loc.translate("hf.but.SELECTALLFTS"));
			iSelectAllFTS.addActionListener(iAL);
			iSelectAllFTS.setActionCommand("allfts");
			iDeSelectAllFTS = new JButton(Loc.translate("hf.but.DESELECTALLFTS"));
			iDeSelectAllFTS.addActionListener(iAL);
			iDeSelectAllFTS.setActionCommand("nofts");
		}
		
		label_taskType = new JLabel(Loc.translate(iWFBased ? "hf.lab.wfspec" : "hf.lab.SELTASKTYPE"));

		label_destHLP = new JLabel(Loc.translate("hf.lab.DESTHLP" ));
		label_dest = new JLabel(Loc.translate("hotfolders.label.destination"));
		label_annotation = new JLabel(Loc.translate("hotfolders.label.annotation"), BG_TImageIcon.LoadImageFor("annotation_s"), SwingConstants.RIGHT);
		label_annotation.setVerticalAlignment(SwingConstants.CENTER);
		label_annotation.setIconTextGap(4);

		label_destHLP.setForeground(java.awt.Color.gray);

		if (iWFBased) {
			iTicketButton = new JButton(Loc.translate("hotfolders.btn.edit"));		
		} else {
			iTicketButton = new JButton(Loc.translate("hf.but.SETTINGS"));		
		}
		iTicketButton.addActionListener(iAL);
		iTicketButton.setActionCommand("settings");

		// Read-only text area styled like a label, showing the ticket's task chain. It is placed
		// on the panel only outside workflow mode, but SetTicket writes to it in both modes.
		iTaskTypes = new JTextArea();
		iTaskTypes.setEditable(false);
		iTaskTypes.setForeground(UIManager.getColor("Label.foreground"));
		iTaskTypes.setBackground(UIManager.getColor("Label.background"));
		iTaskTypes.setWrapStyleWord(true);
		iTaskTypes.setLineWrap(true);
		iTaskTypes.setBorder(label_taskType.getBorder());
		iTaskTypes.setColumns(40);

		iTAAnnotation = new JTextArea();
		iTAAnnotation.setRows(4);
		iTAAnnotation.setColumns(40);
		iTAAnnotation.setBackground(new java.awt.Color(0xfd, 0xfc, 0xcb));
		JScrollPane jsp_annotation = new JScrollPane(iTAAnnotation);

		iHFDestination = new BG_TBG_TURL(false, false, false, false);
		iHFDestination.SetDirOnly(true);

		iDeleteInput = new JCheckBox(Loc.translate("hf.lab.deleteinput"));
		iDeleteInput.setBorder(null);
		// The checkbox is created in every mode, so init and yes always read it, but it is placed
		// on the panel only when file types are disabled.
		iGroupedLaunching  = new JCheckBox(Loc.translate("hf.lab.groupedlaunching"));
		iGroupedLaunching.setBorder(null);
		
		getYesButton().setVisible(true);
		getYesButton().setText(Loc.translate("hotfolders.button.ok"));
		getCancelButton().setVisible(true);

		GridBagConstraints gbc_leftLabels = new GridBagConstraints();
		gbc_leftLabels.insets = new Insets(6, 6, 0, 0);
		gbc_leftLabels.anchor = GridBagConstraints.EAST;
		GridBagConstraints gbc_rightPanel2 = new GridBagConstraints();
		gbc_rightPanel2.anchor = GridBagConstraints.NORTHWEST;
		gbc_rightPanel2.insets = new Insets(6, 6, 0, 0);
		gbc_rightPanel2.weightx = 1.0;
		gbc_rightPanel2.weighty = 1.0;
		gbc_rightPanel2.fill = GridBagConstraints.BOTH;
		gbc_rightPanel2.gridwidth = GridBagConstraints.REMAINDER;
		GridBagConstraints gbc_rightPanel = new GridBagConstraints();
		gbc_rightPanel.anchor = GridBagConstraints.NORTHWEST;
		gbc_rightPanel.insets = new Insets(6, 6, 0, 0);
		gbc_rightPanel.weightx = 1.0;
		gbc_rightPanel.weighty = 1.0;
		gbc_rightPanel.fill = GridBagConstraints.BOTH;
		gbc_rightPanel.gridheight = 2;

		GridBagConstraints gbc_rightPanel2x = new GridBagConstraints();
		gbc_rightPanel2x.anchor = GridBagConstraints.NORTHWEST;
		gbc_rightPanel2x.insets = new Insets(6, 6, 0, 0);
		gbc_rightPanel2x.weightx = 1.0;
		gbc_rightPanel2x.fill = GridBagConstraints.HORIZONTAL;
		gbc_rightPanel2x.gridwidth = GridBagConstraints.REMAINDER;

		GridBagConstraints gbc_rightPanel2xleft = new GridBagConstraints();
		gbc_rightPanel2xleft.anchor = GridBagConstraints.WEST;
		gbc_rightPanel2xleft.insets = new Insets(6, 6, 0, 0);
		gbc_rightPanel2xleft.weightx = 1.0;
		gbc_rightPanel2xleft.fill = GridBagConstraints.HORIZONTAL;

		// hint lines below the right column
		GridBagConstraints gbc_hints = new GridBagConstraints();
		gbc_hints.anchor = GridBagConstraints.WEST;
		gbc_hints.insets = new Insets(2, 6, 0, 0);
		gbc_hints.weightx = 1.0;
		gbc_hints.gridwidth = GridBagConstraints.REMAINDER;
		// gridx 1 puts these hint lines and checkboxes under the right column instead of the label
		// column.
		gbc_hints.gridx = 1;

		GridBagConstraints gbc_rightPanel2x_nostretch = new GridBagConstraints();
		gbc_rightPanel2x_nostretch.anchor = GridBagConstraints.WEST;
		gbc_rightPanel2x_nostretch.insets = new Insets(6, 6, 0, 0);
		gbc_rightPanel2x_nostretch.gridwidth = GridBagConstraints.REMAINDER;
		// In workflow mode there is no task text area, so the button keeps its natural width and
		// sits right after the label.
		if (!iWFBased) {
			gbc_rightPanel2x_nostretch.fill = GridBagConstraints.HORIZONTAL;
		}


		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(label_taskType, gbc_leftLabels);
		if (!iWFBased) {
			panel.add(iTaskTypes, gbc_rightPanel2xleft);
		}
		panel.add(iTicketButton, gbc_rightPanel2x_nostretch);
		if (!iFileTypesEnabled) {
			gbc_hints.insets.top += 4;
			panel.add(iGroupedLaunching , gbc_hints);
			gbc_hints.insets.top -= 4;
		}		
				
		panel.add(new JSeparator(), gbc_rightPanel2x);

		if (iFileTypesEnabled)
		{
			panel.add(label_selectFT, gbc_leftLabels);

			// The list gets gridheight 2 and does not end its row, so the two buttons added after
			// it are placed to its right.
			panel.add(iFileTypePanel, gbc_rightPanel);
			gbc_rightPanel2x_nostretch.anchor = GridBagConstraints.NORTHWEST;
			panel.add(iSelectAllFTS, gbc_rightPanel2x_nostretch);
			panel.add(iDeSelectAllFTS, gbc_rightPanel2x_nostretch);
			gbc_rightPanel2x_nostretch.anchor = GridBagConstraints.WEST;

			gbc_rightPanel2xleft.insets.top = 2;
			panel.add(label_WARNING_ONLYSELFCONTAINEDFILES, gbc_hints);
			gbc_rightPanel2xleft.insets.top = 6;
			panel.add(new JSeparator(), gbc_rightPanel2x);
		}

		panel.add(label_dest, gbc_leftLabels);
		panel.add(iHFDestination, gbc_rightPanel2x);

		gbc_rightPanel2xleft.insets.top = 2;
		panel.add(label_destHLP, gbc_hints);
		gbc_rightPanel2xleft.insets.top = 6;


		gbc_hints.insets.top += 4;
		panel.add(iDeleteInput, gbc_hints);
		gbc_hints.insets.top -= 4;
		panel.add(new JSeparator(), gbc_rightPanel2x);

		gbc_leftLabels.anchor = GridBagConstraints.NORTHEAST ;
		gbc_leftLabels.insets.top += 3;
		panel.add(label_annotation, gbc_leftLabels);
		gbc_leftLabels.anchor = gbc_leftLabels.EAST;
		gbc_leftLabels.insets.top -= 3;

		// Without a file type list the annotation area takes the spare space; with a list it is
		// fixed at its preferred size, so the list grows instead.
		if (!iFileTypesEnabled)
		{
			panel.add(jsp_annotation, gbc_rightPanel2);
		}
		else
		{
			panel.add(jsp_annotation, gbc_rightPanel2x);
			jsp_annotation.setMinimumSize(jsp_annotation.getPreferredSize());
			jsp_annotation.setMaximumSize(jsp_annotation.getPreferredSize());
		}
		setContent(panel);
		addComponentListener(new EG_TResizeListener());
	}

	/**
	 * Only returns the field; the throws clause is why yes wraps the call in a try block.
	 */
	public AT_TTicket GetSelectedTicket() throws Exception
	{
		return iSelectedTicket;
	}

	// called programmatically
	private void SetTicket(AT_TTicket t)
	{
		if (t != null)
		{
			TGF_TApplication appl = TGFS_TActions.GetApplication(t.TaskName());
			
			if (!iFileTypesEnabled || iFileTypePanel.SetTaskType(appl)) {
				iSelectedTicket = t;
				String tasks = ConstructTaskNameForChain(t);
				iTaskTypes.setText(tasks);
				if ((iFileTypePanel != null) && iFileTypesEnabled)
					iFileTypePanel.setEnabled(true);
				iHFDestination.setEnabled(true);
				iTAAnnotation.setEnabled(true);
				getYesButton().setEnabled(true);
			} else {
				iSelectedTicket = null;
				Msg.error(this, Loc.translate("hf.err.NO_FILETYPES"));
				// iSelectedTicket was just set to null, so in workflow mode GetTicket asks for a
				// new workflow ticket instead of reopening the rejected one.
				GetTicket();
			}
		}
		else
		{
			iSelectedTicket = null;
			iTaskTypes.setText(sNoTicket);

			if (iFileTypesEnabled)
				iFileTypePanel.setEnabled(false);
			iHFDestination.setEnabled(false);
			iTAAnnotation.setEnabled(false);
			getYesButton().setEnabled(false);
		}
		pack();
	}

	/**
	 * The busy indicator turned on here is turned off on every path out. In the default branch the
	 * modal dialog blocks in setVisible, and its result is applied at the end. In workflow mode
	 * the frame is not modal and delivers its ticket through the delegate callback, so the local
	 * ticket stays null there.
	 */
	private void GetTicket()
	{
		AT_TTicket ticket = null;
		BGUtilities.setGlobalBusyOn(getContentPane());

		// transform job for ticket settings
		BG_TJFRef jobData = null;
		// Slot 4 is never filled, and with no job all slots stay null; a BG_TJFRef is built either
		// way.
		Object jobref[] = new Object[5];
		if (iJob != null)
		{
			jobref[0] = iJob.getName();
			jobref[1] = iJob.getUrl();
			jobref[2] = BG_TJFRef.sTypeJF;
			jobref[3] = iJob.getJID();
		}
		jobData = new BG_TJFRef(jobref);
		
		if (!iWFBased) {
			TGFS_TNewTicketDialog dialog = new TGFS_TNewTicketDialog(this, iProxyProvider);
			dialog.Set(jobData, iSelectedTicket);
			if (iFileTypesEnabled)
			{
				// Types already used elsewhere are removed from a copy, so the vector HF_TProxy
				// returned is left unchanged. For example, all = [pdf, ps, tif] and used = [ps]
				// gives [pdf, tif].
				Vector allFT = HF_TProxy.GetFileTypes(iProxyProvider.GetHost());
				Vector cpFT = (Vector) UTL_TObjectCopier.Copy(allFT);
				if (iUsedFileTypes != null) { //Remove the used file types from the complete list!
					for (Iterator iter = cpFT.iterator(); iter.hasNext();) {
						Object item = iter.next();
						if (iUsedFileTypes.contains(item))
							iter.remove();
					}
				}
				String[] availableFileTypes = Vec2StrArr(cpFT);
				dialog.SetFileTypes(availableFileTypes);
			}
			else
				dialog.SetFileTypes(new String [] { "*" });
			dialog.setTitle(Loc.translate("hf.title.TASKSETTINGS"));
			dialog.pack();
			BGUtilities.setLocationCentered(this, dialog);
			dialog.setModal(true);
			dialog.setVisible(true);
			dialog.toFront();
			ticket = dialog.GetResult();
			dialog.dispose();
			dialog = null;
		} else {
			final TGFS_TSWFTTicketSaveAndCloseFrame workflowFrame = new TGFS_TSWFTTicketSaveAndCloseFrame(iProxyProvider);
			if (iSelectedTicket == null) {
				// Ask user to pick a workflow ticket
				
				Vector types = new Vector(1);
				types.add("swft");
				String file = TGFS_TTicketPickDialog.PickTicket(
					getOwner(), 
					Loc.translate("hotfolders.selectwf"),
					jobData,
					null,
					types, 
					true, 
					jobData != null, 
					true,
					false
				);
				try {
					// Picking no ticket ends the method here, before any frame is shown; the busy
					// indicator is turned off first because the shared turn-off at the end is
					// skipped.
					if (file == null) {
						BGUtilities.setGlobalBusyOff(getContentPane());
						return;
					}
					workflowFrame.Set(jobData, TGFS_TTicket.LoadTicket(file));
				} catch (Throwable th) {
					// A ticket that fails to load is only printed; the frame is still shown,
					// without the ticket.
					th.printStackTrace();
				}
			} else {
				workflowFrame.Set(jobData, iSelectedTicket);
			}
			workflowFrame.setDelegate(new TGFS_TSWFTTicketSaveAndCloseFrame.Delegate() {
				public void savedAndClosed(AT_TTicket ticket) {
					if (ticket != null) {
						SetTicket(ticket);
					}
				}
			});
			workflowFrame.setVisible(true);
			// toFront is deferred to run after the current event, so the new frame ends up in
			// front of this dialog.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					workflowFrame.toFront();
				}
			});
		}		

		if (ticket != null)
		{
			SetTicket(ticket);
		}
		BGUtilities.setGlobalBusyOff(getContentPane());
	}

	// called when clicked on ok-button
	public void yes()
	{
		String[] fileTypes = null;
		if (iFileTypesEnabled)
		{
			fileTypes = iFileTypePanel.GetSelectedFileTypes();
			if (fileTypes == null)
			{
				Msg.error(this, Loc.translate("hf.err.nofiletypesselected"));
				return;
			}
		}
		if (iSelectedTicket == null)
		{
			Msg.error(this, Loc.translate(iWFBased ? "hf.err.nowfspec" : "hotfolders.error.noticket"));
			return;
		}
		BG_TURL destination = null;
		try
		{
			destination = iHFDestination.GetBG_TURL();
		}
		catch (Exception exc) { exc.printStackTrace(); }

		if (destination == null) {
			Msg.error(this, Loc.translate("hf.err.nodest"));
			return;
		}
		
		// A destination equal to the hotfolder URL is refused, so output is not written back into
		// the folder being watched.
		if (destination.equals(iHotfolderURL))
		{
			Msg.error(this, Loc.translate("hf.err.urldest"));
			return;
		}

		if (iRule == null)
		{
			iRule = new HF_TRuleWrapper(iHotfolderURL, fileTypes);
			iRule.SetEnabled(Boolean.TRUE);
		}
		else
			iRule.SetFileTypes(fileTypes);

		iRule.SetDeleteInput(iDeleteInput.isSelected());
		if (iGroupedLaunching != null) {
			iRule.SetGroupedLaunching(iGroupedLaunching.isSelected());
		}

		String annotation = iTAAnnotation.getText();
		if ((annotation != null) && (annotation.equals("")))
			annotation = null;
		iRule.SetAnnotation(annotation);

		iRule.SetDestination(destination);
		try
		{
			iRule.SetTicket(GetSelectedTicket());
			//persist rule if a delegate is specified
			if (iDelegate != null) {
				iDelegate.persistRule(iRule);
			}
			super.yes();
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			Msg.error(this, Loc.translate("hf.err.LOADTIC", iSelectedTicket, exc.getMessage()));
		}
	}

	/**
	 * Clears the rule even when an existing rule was passed in, so GetRule returns null for every
	 * cancel.
	 */
	public void cancel()
	{
		iRule = null;
		super.cancel();
	}
	
	private class AL
		implements ActionListener
	{
		public void actionPerformed(ActionEvent p_e)
		{
			String s = p_e.getActionCommand();
			if (s.equals("settings"))
			{
				GetTicket();
			}
			else if (s.equals("nofts"))
			{
				if (iFileTypePanel != null)
					iFileTypePanel.DeSelectAll();
			}
			else if (s.equals("allfts"))
			{
				if (iFileTypePanel != null)
					iFileTypePanel.SelectAll();
			}
		}
	}

	/**
	 * Read-only text field that keeps a URL as either a BG_TURL, shown through toString2, or a
	 * plain String; null shows an empty field.
	 */
	private class FolderTextField
		extends JTextField
	{
		Object iURL;
		FolderTextField()
		{
			setEditable(false);
		}

		public void setURL(Object p_URL)
		{
			iURL = p_URL;
			if (p_URL != null)
			{
				if (p_URL instanceof BG_TURL)
					setText(((BG_TURL) p_URL).toString2());
				else
					setText((String) p_URL);
			}
			else
				setText("");
		}

		public Object getURL()
		{
			return iURL;
		}
	}

	/**
	 * Checked state is kept by file type string in iSelectedFileTypes, not in the JList selection
	 * model. Items read and write that list, and the renderer draws each row as a checkbox from
	 * it.
	 */
	private class FileTypePanel
		extends JPanel
	{
		ArrayList iSelectedFileTypes = new ArrayList();
		FileTypeModel iListModel = new FileTypeModel();
		JList iList = new JList(iListModel);
		TGF_TApplication iAppl;
		public FileTypePanel()
		{
			iList.setCellRenderer(new FileTypeRenderer());
			iList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			iList.setBorder(new EmptyBorder(0, 4, 0, 0));
			iList.setVisibleRowCount(6);
			iList.addMouseListener(new MouseAdapter()
							   {
								   // locationToIndex can return -1, or a row can fall outside the
								   // model; getElementAt then returns null, and the guard skips
								   // the click. Types that are in use elsewhere cannot be toggled.
								   // Only the clicked cell is repainted.
								   public void mouseClicked(MouseEvent p_e)
								   {
									   int index = iList.locationToIndex(p_e.getPoint());
									   FileTypeItem item = (FileTypeItem) iListModel.getElementAt(index);
									   if (item != null && !item.isDisabled())
									   {
										   item.setSelected(! item.isSelected());
										   Rectangle rect = iList.getCellBounds(index, index);
										   iList.repaint(rect);
									   }
								   }
								   });
			JScrollPane jsp_list = new JScrollPane(iList);
			jsp_list.setMinimumSize(jsp_list.getPreferredSize());
			setLayout(new GridBagLayout());
			GridBagConstraints gc_list = new GridBagConstraints();
			gc_list.weightx = 1.0;
			gc_list.weighty = 1.0;
			gc_list.fill = GridBagConstraints.BOTH;
			gc_list.anchor = GridBagConstraints.NORTHWEST;
			gc_list.gridwidth = GridBagConstraints.REMAINDER;
			gc_list.insets = new Insets(0, 0, 0, 0);
			add(jsp_list, gc_list);
		}

		/**
		 * Marks every row, then repaints the whole list once.
		 */
		void SelectAll()
		{
			for (int i = 0;i < iListModel.getSize();i++)
			{
				((FileTypeItem) iListModel.getElementAt(i)).setSelected(true);
			}
			iList.repaint();
		}

		void DeSelectAll()
		{
			for (int i = 0;i < iListModel.getSize();i++)
			{
				((FileTypeItem) iListModel.getElementAt(i)).setSelected(false);
			}
			iList.repaint();
		}

		public void setEnabled(boolean enabled)
		{
			iList.setEnabled(enabled);
		}

		/**
		 * Returns null when nothing is checked, which yes reports as an error. The order is the
		 * order in which types were checked, not the display order.
		 */
		String[] GetSelectedFileTypes()
		{
			if (iSelectedFileTypes.size() == 0)
				return null;

			String[] result = new String[iSelectedFileTypes.size()];
			int i = 0;
			for (Iterator it = iSelectedFileTypes.iterator();it.hasNext();)
				result[i++] = (String) it.next();
			return result;
		}

		/**
		 * Replaces the checked set with exactly the given strings, without checking whether they
		 * appear in the list.
		 */
		void SetSelectedFileTypes(String[] p_fts)
		{
			iSelectedFileTypes.clear();
			String s;
			for (int i = 0;i < p_fts.length;i++)
			{
				s = p_fts[i];
				iSelectedFileTypes.add(s);
			}
			iList.repaint();
		}

		/**
		 * The same application as before returns true and keeps the current checks. Otherwise the
		 * checks are cleared and Init rebuilds the list with every enabled type checked. False
		 * means the task has no usable file types.
		 */
		boolean SetTaskType(TGF_TApplication p_appl)
		{
			// avoid refresh
			if (p_appl != null && p_appl.equals(iAppl))
				return true;

			iAppl = p_appl;
			iSelectedFileTypes.clear();

			String[] filetypes = GetFileTypes(p_appl);
			iListModel.Init(filetypes);

			iList.repaint();
			
			if (filetypes.length == 0)
				return false;
			else 
				return true;
		}

		private void AddSelectedFileType(String p_ft)
		{
			if (!iSelectedFileTypes.contains(p_ft))
				iSelectedFileTypes.add(p_ft);
		}

		private void RemoveSelectedFileType(String p_ft)
		{
			if (iSelectedFileTypes.contains(p_ft))
				iSelectedFileTypes.remove(p_ft);
		}

		private class FileTypeModel
			extends DefaultListModel
		{
			/**
			 * SortVector is ordered by FileTypeCompare, so Init only has to call Sort once after
			 * adding all the items.
			 */
			SortVector iElements = new SortVector(new FileTypeCompare());

			/**
			 * Every type not in use elsewhere starts checked. For example, [tif, PDF, eps] with
			 * used [eps] shows eps, PDF, tif, with only PDF and tif checked.
			 */
			void Init(String[] p_fts)
			{
				iElements.clear();
				FileTypeItem item = null;
				for (int i = 0;i < p_fts.length;i++)
				{
					item = new FileTypeItem(p_fts[i]);
					if (!item.isDisabled())
						item.setSelected(true);
					else
						item.setSelected(false);
					iElements.addElement(item);
				}
				iElements.Sort();
				fireContentsChanged(this, 0, getSize());
			}

			public int getSize()
			{
				return iElements.size();
			}

			/**
			 * Out-of-range indexes, including -1, give null instead of throwing.
			 */
			public Object getElementAt(int index)
			{
				if (index >= 0 && index < iElements.size())
				return iElements.get(index);
				return null;
			}
		}
		
		/**
		 * Holds no state of its own; checked state is looked up by string in the panel's list, so
		 * two items with the same string always show the same state.
		 */
		private class FileTypeItem
		{
			private String str;
			public FileTypeItem(String p_s)
			{
				str = p_s;
			}

			public void setSelected(boolean p_b)
			{
				if (p_b)
					FileTypePanel.this.AddSelectedFileType(str);
				else
					FileTypePanel.this.RemoveSelectedFileType(str);
			}

			public boolean isSelected()
			{
				boolean result = false;
				if (iSelectedFileTypes.contains(str))
					result = true;
				return result;
			}

			/**
			 * True when the outer dialog's used file types contain this string; a null list
			 * disables nothing.
			 */
			public boolean isDisabled()
			{
				if (iUsedFileTypes == null)
					return false;
				else if (iUsedFileTypes.contains(str))
					return true;
				else
					return false;
			}

			public String toString()
			{
				return str;
			}
		}
		
		private class FileTypeRenderer
			extends JCheckBox
				implements ListCellRenderer
		{
			public FileTypeRenderer()
			{
				setBackground(UIManager.getColor("List.textBackground"));
				setForeground(UIManager.getColor("List.textForeground"));
				setBorder(new EmptyBorder(2, 2, 2, 2));
			}

			/**
			 * One checkbox instance is reconfigured and returned for every row. A disabled type is
			 * drawn unchecked and greyed. Any other row follows the list's enabled state and shows
			 * its checked state.
			 */
			public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus)
			{
				FileTypeItem item = (FileTypeItem) value;
				setFont(list.getFont());
				if (item.isDisabled())
				{
					setSelected(false);
					super.setEnabled(false);
				}
				else
				{
					setSelected(item.isSelected());
					if (item.isSelected())
						super.setEnabled(list.isEnabled());
					else
						super.setEnabled((!list.isEnabled()) ? false : (!item.isDisabled()));
				}

				setText(value.toString());
				return this;
			}

		}

		/**
		 * Orders items case-insensitively by comparing upper-cased strings, so "eps" sorts before
		 * "PDF".
		 */
		class FileTypeCompare
			implements Compare
		{

			public boolean lessThan(Object p1, Object p2)
			{
				FileTypeItem o1 = (FileTypeItem) p1;
				FileTypeItem o2 = (FileTypeItem) p2;

				if (o1.toString().toUpperCase().compareTo(o2.toString().toUpperCase()) < 0)
				return true;
				return false;
			}

			public boolean lessThanOrEqual(Object p1, Object p2)
			{
				FileTypeItem o1 = (FileTypeItem) p1;
				FileTypeItem o2 = (FileTypeItem) p2;

				if (o1.toString().toUpperCase().compareTo(o2.toString().toUpperCase()) <= 0)
				return true;
				return false;
			}

		}

	}
	
	/**
	 * Builds the display text for a chain of tickets, such as "Preflight ... Convert ... Print".
	 * Each level follows one entry of the ticket's chain. StringBuffer.append adds "null" for a
	 * task with no localized name.
	 */
	public static String ConstructTaskNameForChain(AT_TTicket task) {
		StringBuffer tasks = new StringBuffer(80);
		String name = GetLocalizedTaskName(task.TaskName());
		tasks.append(name);
		appendChainTaskNames(tasks, task.TicketChain());
		return tasks.toString();
	}
	
	/**
	 * Each element is cast to String, so any non-String element throws ClassCastException.
	 */
	private static String[] Vec2StrArr(Vector p_vec)
	{
		Object[] objs = new Object[p_vec.size()];
		String[] result = new String[p_vec.size()];
		for (int i = 0;i < p_vec.size();i++)
		{
			objs[i] = p_vec.get(i);
			result[i] = (String) objs[i];
		}
		return result;
	}
	
	/**
	 * Returns the localized "all file types" label for exactly ["*"], "pdf, ps" for ["pdf", "ps"],
	 * and "" for an empty array.
	 */
	public static String ConstructFileTypeString(String[] tempFileTypes) {
		// Construct the datastring.
		if ((tempFileTypes.length == 1) && ("*".equals(tempFileTypes[0]))) {
			return sAllFileTypes;
		} else {
			StringBuffer buff = new StringBuffer();
			for (int i = 0; i < tempFileTypes.length; i++) {
				if (i != 0)
					buff.append(", ");
				buff.append(tempFileTypes[i]);
			}
			return buff.toString();
		}
	}
	
	// rebuilds the taskstring
	private static void appendChainTaskNames(StringBuffer tasks, Hashtable ticketChain)
	{
		if (ticketChain != null)
		{
			String name;
			AT_TTicket task = null;

			for (Enumeration taskStruct = ticketChain.elements(); taskStruct.hasMoreElements();)
			{
				task = (AT_TTicket) taskStruct.nextElement();
				tasks.append(" ... ");
				name = GetLocalizedTaskName(task.TaskName());
				tasks.append(name);
				break;
			}
			
			if (task != null)
				appendChainTaskNames(tasks, task.TicketChain());
		}
	}

	/**
	 * Unknown tasks return null without being cached, so they are looked up again on every call.
	 */
	private static final String GetLocalizedTaskName(String p_taskName)
	{
		if (sLocalizedTaskNames == null)
			sLocalizedTaskNames = new Hashtable(20);

		String result = (String) sLocalizedTaskNames.get(p_taskName);
		if (result == null)
		{
			TGF_TApplication appl = TGFS_TActions.GetApplication(p_taskName);
			if (appl != null)
			{
				result = appl.getLocalizedTaskName();
			}
			else
			{
				return null;
			}
		}
		sLocalizedTaskNames.put(p_taskName, result);
		return result;
	}

	/**
	 * The cache is keyed only by task name. A type is kept if it is excluded neither for
	 * hotfolders nor for this task. For example, input [pdf, ps, tif] with hotfolder exclusions
	 * [ps] and task exclusions [tif] gives [pdf]. A "*" stops the loop and replaces everything
	 * gathered so far with RetrieveAllFT's list.
	 */
	private String[] GetFileTypes(TGF_TApplication p_tat)
	{
		if (sTaskFileTypes == null)
			sTaskFileTypes = new Hashtable();
		String[] result = (String[]) sTaskFileTypes.get(p_tat.getTaskName());
		if (result == null)
		{
			String[] ftsupportedbyappl = p_tat.getInputTypes();

			Vector excludedhotfolders = GetExcludedHotFolderFT(iProxyProvider.GetConfigServerProxy());
			// Returns a vector of all the file types excluded by the task.
			Vector excludedfts = GetExcludedTaskFT(p_tat.getTaskName(), iProxyProvider.GetConfigServerProxy());
			// Holds the available file types.
			Vector availableFT = new Vector();
			// Holds temp a file type.
			String tempft;

			OUTERLOOP:
			for (int n = 0;n < ftsupportedbyappl.length;n++)
			{
				tempft = ftsupportedbyappl[n];
				// If the task accepts all file types (*), take all known file types except the ones excluded for hotfolders.
				if ( tempft.equals("*"))
				{
					availableFT = RetrieveAllFT(excludedhotfolders, iProxyProvider.GetConfigServerProxy());
					break OUTERLOOP;
				}

				// If the fil type is not also in the excluded hotfolders list then add to available
				if (excludedhotfolders.contains(tempft) == false)
				{
					// If the fil type is not also in the excluded file types then also add to available.
					if (excludedfts.contains(tempft) == false)
						availableFT.addElement(tempft);
				}
			}
			result = new String[availableFT.size()];
			for (int i = 0; i < availableFT.size(); i++)
				result[i] = (String) availableFT.elementAt(i);
			sTaskFileTypes.put(p_tat.getTaskName(), result);
		}
		return result;
	}

	/**
	 * If the retrieve throws, the error is printed and an empty vector is returned, so nothing is
	 * excluded.
	 */
	private static Vector GetExcludedHotFolderFT(CFS_TProxy p_proxy)
	{
		// Retrieve the excluded filetypes list from the settings node.
		String node = "Servers/HotFolders/ExcludedFileTypes";
		Vector filetypes = new Vector();

		try
		{
			filetypes = (Vector) p_proxy.Retrieve(node);
		}
		catch (Exception exc) { exc.printStackTrace(); }
		return filetypes;
	}
	/**
	 * Returns a vector of all the file types excluded by the task.
	 *
	 * @param taskname String
	 * @param p_proxy CFS_TProxy
	 * @return Vector
	 */
	private static Vector GetExcludedTaskFT(String taskname, CFS_TProxy p_proxy)
	{
		// The filetypes list.
		BG_TList filetypes = new BG_TList();
		// The node path.
		String fullpath = "Tasks/Instances/" + taskname + "/Excluded/HotFolders";
		try
		{
			filetypes = (BG_TList) p_proxy.Retrieve(fullpath);
		}
		catch (Exception exc) {};

		// Change the filetypes from an object into a vector for easier
		// handeling in target procedures.
		Vector result = new Vector();
		for (Enumeration ft = filetypes.elements(); ft.hasMoreElements();)
		result.addElement(ft.nextElement());

		return result;
	}

	/**
	 * Starts from the configured extra types; if those cannot be read, it starts from an empty
	 * vector. It then adds the input formats of every task whose Visible flag reads true, skipping
	 * "", "-", excluded types and duplicates. The extra types are not checked against the
	 * exclusions. For example, extra [raw], one visible task with [pdf, -, ps] and exclusions [ps]
	 * gives [raw, pdf].
	 */
	private static Vector RetrieveAllFT(Vector exclusionfts, CFS_TProxy p_proxy)
	{
		// Retrieve the extra file types list from the settings node.
		String node = "";
		boolean visible = false;
		// The filetypes list.
		BG_TList filetypes;
		// Holds a file type.
		String ft = "";
		// Used for iterating through all the file types.
		Enumeration enumeration;
		// Enumerate through all the task instances.
		Enumeration enumtasks;

		Vector extra = null;
		Vector result = null;

		// Extra File Types.
		node = "Servers/HotFolders/ExtraFileTypes";
		try
		{
			extra = (Vector) p_proxy.Retrieve(node);
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			extra = new Vector();
		}

		result = extra;

		// Enumerate through all the task instances.
		try
		{
			enumtasks = p_proxy.KeysAt("Tasks/Instances").elements();
			for (; enumtasks.hasMoreElements();)
			{
				// Retrieve the visible attribute.
				String task = (String) enumtasks.nextElement();
				try
				{
					visible = ((Boolean) p_proxy.Retrieve("Tasks/Instances/" + task + "/" + "Visible")).booleanValue();
				}
				catch (Exception namenfe)
				{
					// A missing or unreadable Visible flag counts as hidden, so that task's
					// formats are skipped.
					visible = false;
				}
				// If the task is visible and so appeares in a menu.
				if (visible == true)
				{
					node = "Tasks/Instances/" + task + "/" + "InputFormats";
					try
					{

						filetypes = (BG_TList) p_proxy.Retrieve(node);
						for (enumeration = filetypes.elements();enumeration.hasMoreElements();)
					{
						ft = (String) enumeration.nextElement();
						// Don't add to result if it's already in there.
						if ((ft.equals("") == false) &&(ft.equals("-") == false) && (exclusionfts.contains(ft) == false) && (result.contains(ft) == false))
						result.addElement(ft);
					}
					}
					catch (Exception namenfe) {};
				}
			}
		}
		catch (Exception exc)
		{
			// If the task keys cannot be listed, only the extra types are returned.
			exc.printStackTrace();
		}
		return result;
	}

}
