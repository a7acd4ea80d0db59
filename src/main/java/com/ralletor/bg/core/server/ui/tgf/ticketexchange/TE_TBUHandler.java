/*
 * Shows a modal dialog that collects backup-import settings in a shared OptionsModel and, when
 * confirmed, runs a TE_TBUImporter with them. ImportSNTic builds the dialog, calls initialize to
 * create the widgets bound to the model, calls update to load model values into them, and then
 * shows it; because the dialog is modal, that call blocks until it closes. Each widget writes its
 * option into the model. Every change goes to OptionChangeHandler, which refreshes the folder
 * field and re-evaluates the lockers that disable the pattern rows. On confirm, yes reads the
 * model, configures the importer, runs it, reports any failure and closes.
 */
package com.ralletor.bg.core.server.ui.tgf.ticketexchange;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.regex.BG_TRegexBuilderDialog;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionsAdapter;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public 	class TE_TBUHandler
extends	BG_TOptionDialog
{
	static
	{
		// Registers the localization database once, when the class loads, so every Loc.translate
		// call below can resolve the "te." keys.
		Loc.addDatabase("ticketexchange");
	}

	/**
	 * Entry point. initialize must run before update, because update dereferences widget fields
	 * that only initialize assigns.
	 */
	public static void ImportSNTic(		Window			 the_parent,
											PL_TProxyProvider proxy_provider)
	{
	TE_TBUHandler		 dlg = null;
	String	filer = null;

		filer = Loc.translate("te.tit.impbu");
		dlg = new TE_TBUHandler(the_parent);
		dlg.setTitle(filer);
		dlg.initialize(proxy_provider);
		dlg.update();
		// A null argument centres the dialog on the screen rather than on the_parent.
		dlg.setLocationRelativeTo(null);
 		dlg.setVisible(true);
	}

	
	/**
	 * Releases the content pane's resources before the window itself is disposed; DISPOSE_ON_CLOSE
	 * routes the frame's close button here as well.
	 */
	public void dispose()
	{
		BG_TFree.BGFree(getContentPane());
		
		super.dispose();
	}
	
	/**
	 * Runs the import only when a folder has been chosen; with no folder the dialog just closes.
	 * Any exception from configuring or running the importer is printed and shown as a
	 * "te.err.impbu" error with its message. super.yes runs whether the import succeeded, failed
	 * or was skipped.
	 */
	public void yes()
	{
	File			the_bu_folder = null;

		// The File object is stored only by ActionHandler after a successful browse; the disabled
		// text field shows its string form under a separate key.
		the_bu_folder = (File) iModel.getOption(OptionsModel.sOptBUFolder);
		if (the_bu_folder != null)
		{
		try
		{
		TE_TBUImporter	importer = new TE_TBUImporter();
		boolean		smartnames = false;
		boolean		tic_meta_data = false;

			importer.setBackupFolder(the_bu_folder);

			// Boolean.TRUE.equals treats a missing or non-Boolean value as false, so no cast can
			// fail here.
			smartnames = Boolean.TRUE.equals(iModel.getOption(OptionsModel.sOptImpSns));
			if (smartnames)
			{
				importer.setImportSmartNames(smartnames);
				importer.setPatternSmartNames((String) iModel.getOption(OptionsModel.sOptPatSns));
				// The config-server proxy is passed only when smart names are imported, because
				// only that branch of the importer uses it.
				importer.setCFSProxy(iProxyProvider.GetConfigServerProxy());
			}

			tic_meta_data = Boolean.TRUE.equals(iModel.getOption(OptionsModel.sOptImpTics));
			if (tic_meta_data)
			{
			AT_TProxy	at_proxy = iProxyProvider.getResource(AT_TProxy.class);
				importer.setImportTickets(tic_meta_data);
				importer.setPatternTaskNames((String) iModel.getOption(OptionsModel.sOptPatTasks));
				importer.setPatternTicketNames((String) iModel.getOption(OptionsModel.sOptPatTics));
				importer.setATProxy(at_proxy);
			}
			// Throws when the folder contains no matching backup ZIP; the catch below reports
			// that.
			importer.himport();
		}catch (Exception e)
		 {
		 	e.printStackTrace();
			Msg.error(this,"te.err.impbu",new Object[]{e.getMessage()});
		 }
		}
		super.yes();
	}

	
	/**
	 * Private, so instances are created only through ImportSNTic.
	 */
	private 	TE_TBUHandler( final Window window )
	{
		super(window);
	}

	/**
	 * Builds the layout top to bottom: backup-folder row, smart-name checkbox with its pattern
	 * row, then ticket checkbox with task and ticket pattern rows, separated by gradient lines.
	 */
	private void initialize( final PL_TProxyProvider proxy_provider )
	{	
	BG_TButton				button = null;
	TGC_TParameterContainer c1 = null;
	TGC_TParameterContainer c2 = null;
	TGC_TParameterContainer c3 = null;
	BG_TParameterBox		box1 = null;
	JButton					edit_button = null;
	BG_TTextFieldPane		sn_pane = null;
	BG_TTextFieldPane		task_pane = null;
	BG_TTextFieldPane		tic_pane = null;
	TGC_TParameterGroup		group1= null;
	BG_TPageBox				pbox = null;
	
	
		setDefaultCloseOperation (WindowConstants.DISPOSE_ON_CLOSE);
		setModal(true);

		iProxyProvider = proxy_provider;
		
		// The model's constructor sets its defaults before this listener is attached, so those
		// defaults fire no events. The handler dereferences iBackupFolder and iParameterManager,
		// so no option may change before both are assigned further down.
		iModel = new OptionsModel();
		iModel.addOptionChangeListener(new OptionChangeHandler());
		
		button = new BG_TButton(Loc.translate("te.btn.browse"));
		// "BF" is the command ActionHandler checks before it opens the folder chooser.
		button.setActionCommand("BF");
		button.addActionListener(new ActionHandler());
		
		iBackupFolder = new TGC_TTextField(iModel,OptionsModel.sOptBUFolderStr);
		iBackupFolder.setColumns(25);
		// Disabled so the folder can be set only by browsing, which keeps the File option and its
		// displayed string in step.
		iBackupFolder.setEnabled(false);
		
		box1 = new BG_TParameterBox(5);
		box1.add(iBackupFolder);
		box1.add(button);

		iImportSmartnames = new TGC_TCheckBox(iModel,Loc.translate("te.lab.sns"),OptionsModel.sOptImpSns);
		iPatternSmartnames = new TGC_TTextField(iModel,OptionsModel.sOptPatSns);
		iPatternSmartnames.setColumns(25);
		// Each pattern field gets its own EditRegexAction bound to that field; edit_button is
		// reused for all three buttons.
		edit_button = new JButton(new EditRegexAction(iPatternSmartnames));
		edit_button.setUI(new BG_TTextFieldButtonUI());
		sn_pane = new BG_TTextFieldPane(iPatternSmartnames);
		sn_pane.addButton(edit_button);

		iImportTickets 	 = new TGC_TCheckBox(iModel,Loc.translate("te.lab.tics"),OptionsModel.sOptImpTics);
		iPatternTaskNames = new TGC_TTextField(iModel,OptionsModel.sOptPatTasks);
		iPatternTaskNames.setColumns(25);
		edit_button = new JButton(new EditRegexAction(iPatternTaskNames));
		edit_button.setUI(new BG_TTextFieldButtonUI());
		task_pane = new BG_TTextFieldPane(iPatternTaskNames);
		task_pane.addButton(edit_button);

		iPatternTicketNames = new TGC_TTextField(iModel,OptionsModel.sOptPatTics);
		iPatternTicketNames.setColumns(25);
		edit_button = new JButton(new EditRegexAction(iPatternTicketNames));
		edit_button.setUI(new BG_TTextFieldButtonUI());
		tic_pane = new BG_TTextFieldPane(iPatternTicketNames);
		tic_pane.addButton(edit_button);
		
		group1 = new TGC_TParameterGroup(true);
		c1 = new TGC_TParameterContainer(group1, sn_pane, Loc.translate("te.lab.matching"), true);
		c2 = new TGC_TParameterContainer(group1, task_pane, Loc.translate("te.lab.taskmatching"), true);
		c3 = new TGC_TParameterContainer(group1, tic_pane, Loc.translate("te.lab.ticmatching"), true);
		
		pbox = new BG_TPageBox();
		pbox.add(new TGC_TParameterContainer(group1, box1, Loc.translate("te.lab.bu"), true));
		pbox.add(TGC_TParameterSeparator.createGradientSeparator());

		pbox.add(new TGC_TParameterContainer(group1, iImportSmartnames));
		pbox.add(c1);

		pbox.add(TGC_TParameterSeparator.createGradientSeparator());
		
		pbox.add(new TGC_TParameterContainer(group1, iImportTickets));
		pbox.add(c2);
		pbox.add(c3);
		
		setContent(pbox);

		// Each locker disables its container when the given option equals Boolean.FALSE. The
		// smart-name pattern row follows the smart-name checkbox; both ticket rows follow the
		// ticket checkbox. With the default TRUE values, all rows start unlocked.
		iParameterManager = new TGC_TParameterManager();
		// Lock all parameter concerning smartnames if no smartnames shall be imported
		iParameterManager.addLocker(c1, new TGC_TParameterLocker(iModel,OptionsModel.sOptImpSns,Boolean.FALSE));
		// Lock all parameter concerning tickets and tasks if no tickets shall be imported
		iParameterManager.addLocker(c2, new TGC_TParameterLocker(iModel,OptionsModel.sOptImpTics,Boolean.FALSE));
		iParameterManager.addLocker(c3, new TGC_TParameterLocker(iModel,OptionsModel.sOptImpTics,Boolean.FALSE));
		iParameterManager.update();

		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);
		
		// pack computes the preferred size first, so using it as the minimum stops the user
		// shrinking the dialog below its layout.
		pack();
		setMinimumSize(getSize());
	}

	/**
	 * Pushes current model values into the checkboxes and pattern fields. The folder field is left
	 * out here; it is refreshed by OptionChangeHandler when its string option changes.
	 */
	private void update( )
	{
		iImportSmartnames.update();
		iPatternSmartnames.update();
		
		iImportTickets.update();
		iPatternTaskNames.update();
		iPatternTicketNames.update();
	}
	
	/**
	 * Opens a single-selection, directories-only chooser and returns the chosen folder. It returns
	 * null when the user cancels or the chooser reports an error.
	 */
	private static File askImportToFolder( Window the_window )
	{	
	File 		the_result = null;
	JFileChooser file_chooser = null;
	int			option = -1;
		
		file_chooser = new JFileChooser();
		file_chooser.setMultiSelectionEnabled(false);
		file_chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		option = file_chooser.showDialog(the_window,Loc.translate("te.tit.choosebu"));
		if (JFileChooser.APPROVE_OPTION == option)
			the_result = file_chooser.getSelectedFile();

		return the_result;
	}

	/**
	 * 
	 * An action that is called to edit the regex pattern in the 
	 * given text field. This is a convenience action to make it 
	 * easier to edit regexes in a dialog. It shows the given 
	 * regex in the BG_TRegexBuilderDialog and update the given text field 
	 * after completion. 
	 * 
	 */
	private	class EditRegexAction
	extends	AbstractAction
	{
		/**
		 * The text field to edit.
		 */
		private TGC_TTextField mTextField;

		/**
		 * Creates an instance of this action. The given text field
		 * must be a text field containing a regular expression that has
		 * to be changed by the user. The text field will be changed
		 * if the user confirms the new regular expression.
		 * @param aTextField text field
		 */
		public EditRegexAction(TGC_TTextField aTextField)
		{
			// The button label comes from the shared localization key, not from this dialog's
			// database.
			putValue(Action.NAME, Loc.translate("applications.caption.EDIT"));
			mTextField = aTextField;
		}

		public void actionPerformed(ActionEvent e)
		{
		// The parent window is looked up at click time, when the field is certain to be inside the
		// dialog.
		Window	parent = SwingUtilities.getWindowAncestor(mTextField);
		BG_TRegexBuilderDialog regex_dialog = null;
		String regex = null;
			
			regex = mTextField.getText();
			regex_dialog = new BG_TRegexBuilderDialog(parent, null);
			regex_dialog.setRegex(regex);
			regex_dialog.pack();
			regex_dialog.setLocationRelativeTo(null);
			regex_dialog.setVisible(true);
			// Only a YES result writes the edited regex back; cancelling leaves the field text
			// unchanged.
			if (BG_TOptionPane.Option.YES.equals(regex_dialog.getOption()))
			{
			  regex = regex_dialog.getRegex();
			  mTextField.setText(regex);
			  mTextField.requestFocusInWindow();
			} // if
		}
	}

	/**
	 * Reacts to every model change. For example, unticking the ticket checkbox sets the
	 * ticket-import option to FALSE, and the manager update then locks the task and ticket pattern
	 * rows.
	 */
	private class OptionChangeHandler
	implements TGF_IOptionChangeListener
	{
		public void optionChange(TGF_TOptionChangeEvent anEvent)
		{
			// Only the folder-string option needs a manual refresh, since the folder field is left
			// out of update().
			if (OptionsModel.sOptBUFolderStr.equals(anEvent.getOptionName()))
				iBackupFolder.update();
			
			iParameterManager.update();
		}
	}
	
	/**
	 * Handles the action events.
	 */
	private class ActionHandler
	implements ActionListener
	{
		/**
		 * Invoked when an action occurs.
		 */
		public void actionPerformed(ActionEvent e)
		{
		// Resolves the owning window of the clicked button so the chooser opens over it.
		Window the_parent = BGUtilities.WindowForComponent((Component) e.getSource());
		File		the_bu_folder = null;

			if ("BF".equals(e.getActionCommand()))
			{
				the_bu_folder = askImportToFolder(the_parent);
				if (the_bu_folder != null)
				{
					// The File is stored before its string; the string change fires the event that
					// refreshes the visible field.
					iModel.setOption(OptionsModel.sOptBUFolder,the_bu_folder);
					iModel.setOption(OptionsModel.sOptBUFolderStr,the_bu_folder.toString());
				}
			}
			// Clears the global busy state after every action, including a cancelled chooser or a
			// command other than "BF".
			BGUtilities.setGlobalBusyOff(the_parent);
		}
	}

	/**
	 * 
	 * This class implements a model that stores all
	 * options of the smart names and ticket import.
	 * 
	 */
	private static class OptionsModel
	extends TGF_TOptionsAdapter
	{
		/**
		 * Keys into the model's table. The folder is stored twice: as a File for the import and as
		 * a String for the text field.
		 */
		static final String sOptBUFolder 	= "bf";
		static final String sOptBUFolderStr = "bfs";
		
		static final String sOptImpSns       = "is";
		static final String sOptImpTics      = "it";
		
		static final String sOptPatSns       = "ps";
		static final String sOptPatTics	 = "pti";
		static final String sOptPatTasks	 = "pta";

		public OptionsModel( )
		{
			// A Hashtable backing rejects null keys and values.
			super(new Hashtable<String,Object> ());

			// initialize default options
			setOption(sOptImpSns,Boolean.TRUE);
			// Defaults enable both imports, and the ".*" patterns match every name, including an
			// empty one.
			setOption(sOptImpTics,Boolean.TRUE);
			setOption(sOptPatSns,".*");
			setOption(sOptPatTasks,".*");
			setOption(sOptPatTics,".*");
		}
	}

	/**
	 * Supplies the config-server and ticket proxies that yes hands to the importer.
	 */
	private PL_TProxyProvider 		iProxyProvider;
	/**
	 * The single model shared by every widget, the lockers and yes.
	 */
	private OptionsModel			iModel;
	
	private TGC_TTextField			iBackupFolder;

	private TGC_TCheckBox	iImportSmartnames;
	private TGC_TTextField  iPatternSmartnames;

	private TGC_TCheckBox   iImportTickets;
	private TGC_TTextField  iPatternTicketNames;
	private TGC_TTextField  iPatternTaskNames;

	/**
	 * Holds the three lockers; it is re-evaluated on every option change.
	 */
	private TGC_TParameterManager iParameterManager;
}
