/*
 * Builds the Swing options panel for an SQL execution workflow task, where the user picks a
 * database, a statement kind, the SQL template text and whether it runs once or once per input.
 * Each widget is bound to an OptionsModel option key ("extdb", "stm", "sql", "execperinput"), and
 * a parameter manager locks or hides whole rows depending on "inclInternDBs", "sql_fixed" and
 * "stm". The first update() builds the GUI, and every update() refreshes the choice lists and
 * widgets; any later option change re-runs the manager. While the panel is displayed, an event
 * broker listener reloads the database list when configuration under the external databases key
 * changes. An advanced-options dialog edits a copy of "selectmaxrecs" and writes it back unless
 * cancelled.
 */
package com.ralletor.bg.core.server.workflowtasks.sqlexec.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TManager;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextFieldContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TComboBoxValidator;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterConcealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterUnlocker;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionsAdapter;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

public class WF_TSQLExecOptionsPanel
	extends TGF_TAbstractOptionsPanel
{
	/**
	 * Configuration server key whose child names form the external database list; broker events
	 * are also filtered by this prefix.
	 */
	private static final String		EXTERNAL_DATABASES_KEY	= "Resources/DatabasesExternal";

	//_______________________________________________________________________________________

	static
	{
		//Add workflowtasks database to Loc's database set
		Loc.addDatabase("workflowtasks");
	}

	/**
	 * Same object the superclass holds, kept with its concrete type so option calls need no cast.
	 */
	private OptionsModel			iModel;
	private TGC_TParameterManager	iParameterManager;
	private TGC_TComboBox 			iExternalDatabase;
	private TGC_TComboBox	 		iStatement;
	private JButton					iAdvancedOptionsButton;
	private TGC_TTemplateTextField 	iSQLQuery;
	private JLabel 					iSQLQueryLabel;
	private JLabel 					iExecPerL;
	private TGC_TRadioGroup2 		iExecPerInput;
	private JRadioButton 			iExecuteOnce;
	private JRadioButton 			iExecuteOncePerInput;
	private SN_TModel 				iTemplateModel;

	/**
	 * Ensures initialize() runs once, on the first update(), rather than in the constructor.
	 */
	private boolean					iInitialized	= false;
	/**
	 * Registered in addNotify, then unregistered and cleared in removeNotify.
	 */
	private EventBrokerHandler		iEventBrokerHandler = new EventBrokerHandler();

	//_______________________________________________________________________________________

	public WF_TSQLExecOptionsPanel()
	{
		super(new OptionsModel());
		// The model was created inline in the super call, so it is fetched back here.
		iModel = (OptionsModel) getModel();
	}

	//_______________________________________________________________________________________

	public void update()
	{
		// Widgets and the parameter manager are created lazily; every later step in update()
		// depends on them existing.
		if (!iInitialized)
		{
			initialize();
			iInitialized = true;
		}
		// An exception in any refresh step is printed and skips the remaining steps, but the
		// parameter manager below still runs.
		try
		{
			// Choice lists are replaced before the combo boxes update, so the widgets show their
			// values against current choices.
			updateExternalDatabases();
			updateStatements();
			iStatement.update();
			iSQLQuery.update();
			iExecPerInput.update();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Re-evaluates every locker, revealer and validator against the current option values.
		iParameterManager.update();
	}

	//_______________________________________________________________________________________

	@Override
	public void addNotify()
	{
		try
		{
			// Listening is only needed while the panel is in a displayed hierarchy; on failure the
			// database list simply stops following configuration changes.
			BG_TEBListener.GetInstance().AddEBListener(iEventBrokerHandler);
		}
		catch (Exception e)
		{
			//This component can work without event handling
			//It only keeps the external database list up to date
			e.printStackTrace();
		}

		super.addNotify();
	}

	//_______________________________________________________________________________________

	@Override
	public void removeNotify()
	{
		// Superclass teardown first, then the broker listener is detached.
		super.removeNotify();

		if (iEventBrokerHandler != null)
		{
			try
			{
				BG_TEBListener.GetInstance().RemoveEBListener(iEventBrokerHandler);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// Cleared so a second removeNotify does not try to unregister again.
			iEventBrokerHandler = null;
		}
	}

	//_______________________________________________________________________________________

	private void initialize()
	{
		// Template names offered by the SQL text field come from the model.
		iTemplateModel = new SN_TModel(getModel().getTemplateNames());

		TGC_TParameterGroup group = new TGC_TParameterGroup(true);

		//Setting up GUI elements for the parameter manager
		iExternalDatabase = new TGC_TComboBox(iModel, "extdb", new Vector<String>(1), new String[]{});
		iExternalDatabase.setUnavailableChoiceAllowed(true);
		iExternalDatabase.setAutoSelectAllowed(false);
		iExternalDatabase.setPlaceholderText(Loc.translate("se.mi.nodbsel"));
		iExternalDatabase.setEmptyListText(Loc.translate("se.mi.nodb"));

		iStatement = new TGC_TComboBox(iModel, "stm", new Vector<String>(1), new String[]{});
		iAdvancedOptionsButton = new BG_TButton(Loc.translate("se.cap.advancedoptions"));
		iSQLQuery = new TGC_TTemplateTextField(iModel, "sql", iTemplateModel, false);
		iSQLQuery.setRows(5);
		iSQLQuery.DefineIllegalCharacters(new char[]{});
		iSQLQueryLabel = new JLabel(Loc.translate("se.lab.script"));
		iExecPerL = new JLabel(Loc.translate("se.lab.exec"));
		// Value false pairs with the "once" label and true with "per input"; GetRadioButtons()
		// keeps that order, so index 0 is once and index 1 is once per input.
		iExecPerInput = new TGC_TRadioGroup2(iModel, "execperinput", new Boolean[]{false, true}, new String[]{Loc.translate("se.exec.once"), Loc.translate("se.exec.pi")});
		iExecPerInput.setDisplayName(Loc.translate("se.exec.once"));
		iExecuteOnce = iExecPerInput.GetRadioButtons()[0];
		iExecuteOncePerInput = iExecPerInput.GetRadioButtons()[1];

		//Setting up GUI layout
		TGC_TParameterBox externalDatabaseBox = new TGC_TParameterBox();
		externalDatabaseBox.add(iExternalDatabase, "None");
		externalDatabaseBox.add(Box.createGlue());
		externalDatabaseBox.add(Box.createHorizontalStrut(4));
		// The Configure button edits whichever database is currently selected in "extdb".
		externalDatabaseBox.add(new BG_TButton(new ConfigureAction()));

		TGC_TParameterBox statementBox = new TGC_TParameterBox();
		statementBox.add(iStatement, "None");
		statementBox.add(Box.createGlue());
		statementBox.add(iAdvancedOptionsButton);

		//Layout
		setOpaque(false);
		setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		// Each row is wrapped in a container so the manager can lock, hide or validate the whole
		// row at once.
		TGC_TParameterContainer externalDatabaseContainer = new TGC_TParameterContainer(group, externalDatabaseBox, Loc.translate("se.lab.extdb"), true);
		TGC_TParameterContainer statementContainer = new TGC_TParameterContainer(group, statementBox, Loc.translate("se.lab.stm"), true);
		TGC_TParameterContainer sqlContainer = new TGC_TParameterContainer(group, new TGC_TTemplateTextFieldContainer(iSQLQuery), iSQLQueryLabel, 2);
		// The first radio button shares its row with the execution label; the second gets its own
		// row with the small border.
		TGC_TParameterContainer execPerContainer = new TGC_TParameterContainer(group, iExecuteOnce, iExecPerL, 0);
		TGC_TParameterContainer execOncePerInputContainer = new TGC_TParameterContainer(group, iExecuteOncePerInput);
		
		execOncePerInputContainer.setBorder(BG_TParameterContainer.MINI_BORDER);

		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		panel.add(externalDatabaseContainer);
		panel.add(statementContainer);
		panel.add(sqlContainer);
		panel.add(Box.createVerticalStrut(4));
		panel.add(execPerContainer);
		panel.add(execOncePerInputContainer);
				
		setOpaque(false);
		setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));
		setLayout(new BorderLayout(0, 23));
		add(panel, BorderLayout.CENTER);
		add(new BG_TInfoTextArea(Loc.translate("se.disclaimer")), BorderLayout.PAGE_END);

		//Registering GUI elements and applying the parameter manager
		//Everything is put into several TGC_TParameterContainer objects, so they can be easily
		//manipulated collectively (i.e., show/hide/lock an entire row)
		iParameterManager = new TGC_TParameterManager();
		// Database row locking is tied to "inclInternDBs" being TRUE; statement and SQL rows are
		// tied to "sql_fixed" being TRUE.
		iParameterManager.addLocker(externalDatabaseContainer, new TGC_TParameterLocker(iModel, "inclInternDBs", Boolean.TRUE));
		iParameterManager.addLocker(statementContainer, new TGC_TParameterLocker(iModel, "sql_fixed", Boolean.TRUE));
		// The advanced options button is tied to "stm" being "select", since its only setting is
		// the SELECT record limit.
		iParameterManager.addLocker(iAdvancedOptionsButton, new TGC_TParameterUnlocker(iModel, "stm", "select"));
		iParameterManager.addLocker(sqlContainer, new TGC_TParameterLocker(iModel, "sql_fixed", Boolean.TRUE));
		// The SQL row and both execution rows are all concealers keyed on "stm" equal to "import".
		iParameterManager.addRevealer(sqlContainer, new TGC_TParameterConcealer(iModel, "stm", "import"));
		iParameterManager.addRevealer(execPerContainer, new TGC_TParameterConcealer(iModel, "stm", "import"));
		iParameterManager.addRevealer(execOncePerInputContainer, new TGC_TParameterConcealer(iModel, "stm", "import"));
		// Validation feedback attaches to the label of the database row, not to the combo box.
		iParameterManager.addValidator(externalDatabaseContainer.getLabel(), new TGC_TComboBoxValidator(iExternalDatabase));

		//Set up required listeners
		iAdvancedOptionsButton.addActionListener(new AdvancedOptionsHandler());
		// Any option change re-runs the manager so row states follow the model without a full
		// update().
		iModel.addOptionChangeListener(new OptionChangeHandler());
	}

	private void updateExternalDatabases()
	{
		// A broker event can arrive before the first update() has created the combo box.
		if (iExternalDatabase == null)
		{
			return;
		}

		String[] dbNames = null;
		// If the lookup fails, dbNames stays null and the list ends up empty, apart from internal
		// entries when enabled.
		try
		{
			dbNames = ((BG_TTree) getConfigServerProxy().Get(EXTERNAL_DATABASES_KEY)).GetChildrenList();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		String[] names = new String[0];
		if (dbNames != null && dbNames.length > 0)
		{
			// Arrays.asList writes through to the array, so this sorts dbNames in place,
			// case-insensitively: "b", "A", "c" becomes "A", "b", "c".
			Collections.sort(Arrays.asList(dbNames), String.CASE_INSENSITIVE_ORDER);
			names = new String[dbNames.length];
			System.arraycopy(dbNames, 0, names, 0, dbNames.length);
		}

		// For external databases the stored choice value and the displayed name are the same
		// string.
		Vector choices = new Vector(Arrays.asList(names));
		// With internal databases enabled, four entries are appended: each display name at index
		// names.length+k pairs with the k-th resource path added to choices. With two external
		// databases, "intern.jobs" lands at index 2, matching the third choice.
		if (Boolean.TRUE.equals(iModel.getOption("inclInternDBs")))
		{
			String[] extendedNames = new String[names.length + 4];
			System.arraycopy(names, 0, extendedNames, 0, names.length);
			extendedNames[names.length] = "intern.jobs";
			choices.addElement("cfsresource:///Servers/ElemServer/Properties/elm.resource.database");
			extendedNames[names.length + 1] = "intern.flexoplates";
			choices.addElement("cfsresource:///Servers/Frip2JDF/Properties/fph.resource.database");
			extendedNames[names.length + 2] = "intern.taskhistory";
			choices.addElement("cfsresource:///Servers/HistoryServer/Properties/his.resource.database");
			extendedNames[names.length + 3] = "intern.gangrun";
			choices.addElement("cfsresource:///Servers/iCutAutomate/Properties/snd.resource.db");
			names = extendedNames;
		}
		// Choices and display names are parallel and must keep the same order and length.
		iExternalDatabase.SetChoices(choices, names);
		iExternalDatabase.update();
	}

	//_______________________________________________________________________________________

	private CFS_TProxy getConfigServerProxy()
		throws Exception
	{
		// Exceptions propagate; the only caller catches and prints them.
		return getModel().GetProxyProvider().getResource(CFS_TProxy.class);
	}

	//_______________________________________________________________________________________

	private void updateStatements()
	{
		// A missing or non-Boolean option counts as false for all three flags.
		boolean inclInternal = Boolean.TRUE.equals(iModel.getOption("inclInternDBs"));
		boolean inclEnhanced = Boolean.TRUE.equals(iModel.getOption("inclEnhAcs"));
		boolean sqlFixed = Boolean.TRUE.equals(iModel.getOption("sql_fixed"));

		// At most three statements exist, so both containers are sized three, and index tracks how
		// many display names are filled.
		Vector statementV = new Vector(3);
		String[] statementD = new String[3];
		int index = 0;

		// "other" is offered unless internal databases are included and the SQL is not fixed; for
		// example, inclInternDBs TRUE with sql_fixed FALSE leaves only SELECT, plus IMPORT if
		// enabled.
		if (!inclInternal || sqlFixed)
		{
			statementV.addElement("other");
			statementD[index++] = Loc.translate("se.lab.other");
		}

		// SELECT is offered in every case.
		statementV.addElement("select");
		statementD[index++] = Loc.translate("SELECT");

		if (inclEnhanced)
		{
			statementV.addElement("import");
			statementD[index++] = Loc.translate("IMPORT");
		}

		// When fewer than three statements apply, statementD keeps trailing nulls; for example,
		// only SELECT gives ["SELECT", null, null].
		iStatement.SetChoices(statementV, statementD);
	}

	//_______________________________________________________________________________________

	private class EventBrokerHandler
		implements EB_IHandler
	{
		/**
		 * Only CFS events whose "Key" starts with the external databases key trigger a reload; for
		 * example, "Resources/DatabasesExternal/Sales" does, and every other event is ignored.
		 */
		public void HandleEvent(Hashtable<?, ?> pTable)
		{
			if ("CFS".equals(pTable.get("Type")))
			{
				Object key = pTable.get("Key");
				if (key instanceof String && ((String) key).startsWith(EXTERNAL_DATABASES_KEY))
				{
					updateExternalDatabases();
				}
			}
		}
	}

	//_______________________________________________________________________________________

	private class ConfigureAction
		extends AbstractAction
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			Window parent = SwingUtilities.getWindowAncestor(WF_TSQLExecOptionsPanel.this);
			// The configuration editor opens for the external database class, positioned against
			// the panel's window.
			CFS_TManager.getInstance().openConfig(parent, "com.ralletor.bg.core.server.gen.db.DB_TExtDB", (String) getModel().getOption("extdb"));
		}

		public ConfigureAction()
		{
			super(Loc.translate("se.cap.configure"));
		}
	}

	//_______________________________________________________________________________________

	private class AdvancedOptionsHandler
		implements ActionListener
	{
		public void actionPerformed(ActionEvent pEvent)
		{
			Window parent = SwingUtilities.getWindowAncestor(WF_TSQLExecOptionsPanel.this);
			// Only "selectmaxrecs" is handed over, and the dialog receives a copy, so the model is
			// untouched until the dialog is confirmed.
			Hashtable options = new Hashtable();
			options.put("selectmaxrecs", iModel.getOption("selectmaxrecs"));
			AdvancedOptionsDialog dialog = new AdvancedOptionsDialog(parent, new Hashtable(options));
			dialog.setModal(true);
			// The dialog is modal, so setVisible blocks until it closes and the result is read
			// afterwards.
			dialog.setVisible(true);
			Hashtable advancedOptions = dialog.getAdvancedOptions();
			// A null result means the dialog was cancelled; otherwise each edited entry is copied
			// back into the model.
			if (advancedOptions != null)
			{
				for (String key : (Set<String>) advancedOptions.keySet())
				{
					iModel.setOption(key, advancedOptions.get(key));
				}
			}
		}
	}

	//_______________________________________________________________________________________

	private class OptionChangeHandler
		implements TGF_IOptionChangeListener
	{
		public void optionChange(TGF_TOptionChangeEvent pEvent)
		{
			// Keeps row locking and visibility in step with any option change.
			iParameterManager.update();
		}
	}

	//_______________________________________________________________________________________

	private static class AdvancedOptionsDialog
		extends BG_TOptionDialog
	{
		/**
		 * Edited in place by the numeric field through the adapter and returned as the result
		 * unless cancelled.
		 */
		private Hashtable<String, Object> iAdvancedOptions;

		private TGC_TNumericField iMaxRecs;

		public AdvancedOptionsDialog(Window pParent, Hashtable<String, Object> pAdvancedOptions)
		{
			super(pParent);
			setTitle(Loc.translate("se.title.advancedoptions"));
			setModal(true);
			setResizable(false);
			iAdvancedOptions = pAdvancedOptions;
			TGF_TOptionsAdapter adapter = new TGF_TOptionsAdapter(iAdvancedOptions);
			TGC_TParameterGroup group = new TGC_TParameterGroup(true);
			// Integer field six columns wide, bound to "selectmaxrecs" and limited to the range 1
			// to 100000.
			iMaxRecs = new TGC_TNumericField(adapter, "selectmaxrecs", 6, Integer.class);
			iMaxRecs.setMin(1);
			iMaxRecs.setMax(100000);
			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
			panel.add(new TGC_TParameterContainer(group, iMaxRecs, Loc.translate("se.lab.mxrecs")));
			setContent(panel);

			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);

			pack();
			// The packed size becomes the minimum, so the content is never squeezed.
			setMinimumSize(getSize());

			// Passing null centres the dialog on the screen rather than on the parent.
			setLocationRelativeTo(null);

			// Loads the current "selectmaxrecs" value into the field.
			update();
		}

		private void update()
		{
			iMaxRecs.update();
		}

		public Hashtable<String, Object> getAdvancedOptions()
		{
			return iAdvancedOptions;
		}

		@Override
		public void cancel()
		{
			// Cleared before the superclass closes the dialog, so getAdvancedOptions signals
			// cancellation with null.
			iAdvancedOptions = null;
			super.cancel();
		}
	}

	//_______________________________________________________________________________________

	private static class OptionsModel
		extends TGF_TDefaultOptionsModel
	{
		public OptionsModel()
		{
			// This model is set up with public parameters disabled.
			setAllowPublicParameters(false);
		}

		public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] pInputs, AT_TTicket pDeadline, TGFS_ITaskLaunchOptionsModel pConnectionModel)
		{
			// Hands launch ticket creation to the inherited GroupedLaunching with the same
			// arguments.
			return GroupedLaunching(pInputs, pDeadline, pConnectionModel);
		}
	}

	//_______________________________________________________________________________________
}
