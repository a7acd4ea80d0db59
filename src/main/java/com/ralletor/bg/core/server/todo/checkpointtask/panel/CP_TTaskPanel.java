/*
 * Builds the options panel for a checkpoint task: three tabs (message, parameters, output states)
 * whose widgets are bound to a CP_TTaskModel through option keys such as TO, SUBJECT, DUE,
 * DUETIME, AUTORELEASE, OUTPUTS and PARAMETERS. The components are created on the first update(),
 * and each later update() pushes the model values back into every widget before the parameter
 * manager reapplies locking and revealing. A model listener writes every change of the OUTPUTS
 * list back to the ticket's output context definitions, then rebuilds the auto-release output
 * choices from the ticket. Modal dialogs edit single parameter and output rows. The recipient
 * combo is filled from the local user store or from a paged cloud user listing, chosen by a
 * permission flag.
 */
package com.ralletor.bg.core.server.todo.checkpointtask.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.templatenames.T_ENoSuchKeyException;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.todo.todoserver.TD_IIF;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.BG_TInsetablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.BG_TTagsField;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TTitledContainer;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TOverlayLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextTableCellRenderer;
import com.ralletor.bg.core.server.ui.tgc.TGC_TAbstractSelectProviderAdapter;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDateSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TForceOutTimePeriod;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TListTable;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTagsField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextFieldContainer;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgc.format.TGC_THashtableFormatterAdapter;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_ILocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TComboBoxValidator;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterUnlocker;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionsAdapter;
import com.dorviza.server.auth.clt.A_TUser;
import com.dorviza.server.cloud.map.clt.CM_TProxy;
import com.dorviza.server.cloud.map.clt.CM_TUserEntry;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class CP_TTaskPanel extends TGF_TAbstractOptionsPanel
{
	/**
	 * Registers the "cp" localization database when the class is loaded, before any instance calls
	 * Loc.translate for its labels.
	 */
	static
		{
		Loc.addDatabase("cp");
		}

	/**
	 * The superclass keeps this CP_TTaskModel. The mModel field initializer runs after this call
	 * returns and casts super.getModel() back to CP_TTaskModel, so both references point at the
	 * same model.
	 */
	public CP_TTaskPanel()
		{
		super(new CP_TTaskModel());
		}

	/**
	 * Components do not exist until the first call, so every widget field is null before update()
	 * has run once; mInitialized makes initialize() run only once per panel.
	 */
	public void update()
		{
		if (!this.mInitialized)
			{
			initialize();
			this.mInitialized = true;
			}
 
		// Removes one trailing "@" from the TO option and writes the shorter value back to the
		// model, for example "user@" becomes "user"; a value without a trailing "@" is left as it
		// is.
		String tTO = (String) this.getModel().getOption("TO");
		if (tTO != null && tTO.endsWith("@"))
			{
			tTO = tTO.substring(0, tTO.length() - 1);
			this.getModel().setOption("TO", tTO);
			}

		// AUTOOUTPUT choices are refreshed before AUTORELEASE is updated.
		updateAutoReleaseOutputs();

		// Each widget rereads its own option from the model here, so changes made to the model
		// outside the panel show up on the next update().
		this.mMessage.update();
		this.mSubject.update();
		this.mExactDueDate.update();

		this.mTo.update();
		this.mDueDateMode.update();
		this.mAutoReleaseTime.update();
		this.mAutoRelease.update();
		this.mDefaultAutoReleaseOutput.update();
		this.mOutputsTable.update();
		this.mParametersTable.update();

		// Runs after all widgets are refreshed, so its lockers, revealer and validator act on the
		// same model state that the widgets now show.
		this.mParameterManager.update();
		}


	public void launch()
		{
		if (((Short) this.mModel.getOption("DUE")).shortValue() == 7)
			{
			try
				{
				// If the selector's launch throws, okToLaunch is set to false and an error message
				// is shown; with any other DUE value, okToLaunch is not changed here.
				this.mExactDueDate.launch();
				this.mModel.setOkToLaunch(true);
				}
			catch (Exception e)
				{
				e.printStackTrace();
				this.mModel.setOkToLaunch(false);
				Msg.error(this, Loc.translate("todo.message.date : " + e.getMessage()), new Object[0]);
				}
			}
		
		// Runs for every due mode, so a self-reference to the subject tag is removed from SUBJECT
		// whether or not the date check passed.
		omitRecursiveReference(this.mModel, "SUBJECT", "subject");
		}


	/**
	 * Always true, so the surrounding window may size itself to this panel's preferred size.
	 */
	public boolean isPackable()
		{
		return true;
		}


	/**
	 * Order matters: initializeOutputs() must fill OUTPUTS before the outputs table reads it, and
	 * mTemplateModel must exist before the template text widgets, renderers and dialogs that take
	 * it are built.
	 */
	private void initialize()
		{
		initializeOutputs();

		this.mTemplateModel = new SN_TModel(this.getModel().getTemplateNames());

		// The message allows every character and may span several rows. The subject rejects line
		// feed (0x0A) and tab (0x09), which keeps it on one line.
		final char[] tNoIllegalChars = {};
		final char[] tSubjectIllegalChars = { 0x0A, 0x09 };

		// The recipient choices come from getUserListProvider(). The combo is not editable, so a
		// recipient can only be picked from those choices.
		this.mTo = new TGC_TSmartCombo(this.mModel, "TO", this.getUserListProvider(), this.mTemplateModel.GetTName());
		this.mTo.setEditable(false);
		this.mTo.setUnavailableChoiceAllowed(true);
		this.mTo.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Loc.translate("todo.label.to")));

		this.mSubject = new TGC_TTemplateText(this.mModel, "SUBJECT", this.mTemplateModel);
		this.mSubject.setIllegalCharacterSet(tSubjectIllegalChars);
		this.mSubject.AllowURLAlways();
		this.mSubject.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Loc.translate("todo.label.subject")));

		// Built with false as its last argument, unlike the subject. It is wrapped in a field
		// container so its SN field can sit in the message page with a 5-row by 20-column size.
		this.mMessage = new TGC_TTemplateText(this.mModel, "Message", this.mTemplateModel, false);
		this.mMessage.setColumns(20);
		this.mMessage.setRows(5);
		this.mMessage.setIllegalCharacterSet(tNoIllegalChars);
		this.mMessage.AllowURLAlways();
		TGC_TTemplateTextFieldContainer tMessageFieldContainer = new TGC_TTemplateTextFieldContainer(this.mMessage.getSNField());

		// OutputTable refuses to remove every row, so the task keeps at least one output state.
		// Rows are dragged to reorder them, and row edits go through OutputEditor.
		this.mOutputsTable = new OutputTable(this.mModel, "OUTPUTS", true);
		this.mOutputsTable.setColumnCount(2);
		this.mOutputsTable.setPreferredWidth(100);

		this.mOutputsTable.setInnerDragAndDropEnabled(true);
		this.mOutputsTable.setEditor(new OutputEditor());
		this.mOutputsTable.setColumnName(0, Loc.translate("todo.output.name"));
		this.mOutputsTable.setColumnName(1, Loc.translate("todo.output.desc"));
		// Column 0 shows the row's Name with an icon chosen from its Type ("OK", "Warning",
		// "Error"). Column 1 shows its Description. Both columns read their values from the row
		// hashtable through hashtable formatter adapters.
		this.mOutputsTable.setCellRenderer(0, new BG_TTextTableRenderer(new TGC_THashtableFormatterAdapter("Name", new BG_TDefaultFormatter()), new OuputTypeIconProvider()));
		this.mOutputsTable.setCellRenderer(1, new BG_TTextTableRenderer(new TGC_THashtableFormatterAdapter("Description", new BG_TDefaultFormatter())));
		this.mOutputsTable.getTable().getColumnModel().getColumn(0).setMaxWidth(800);
		this.mOutputsTable.getTable().getColumnModel().getColumn(1).setMaxWidth(2400);

		// Values and captions are matched by index with tDueLabels, and each separator pairs with
		// a null caption. Index 0 is value 6 with the None caption, index 2 is value 0 with
		// Immediate, and the last index is value 7 with Other. The values are not in numeric
		// order, so adding or moving an entry means editing both lists at the same position.
		Vector<Object> tDueValues = new Vector<Object>();
		tDueValues.addElement(Short.valueOf((short) 6));
		tDueValues.addElement(TGC_TComboBox.sSeparator);
		tDueValues.addElement(Short.valueOf((short) 0));
		tDueValues.addElement(TGC_TComboBox.sSeparator);
		tDueValues.addElement(Short.valueOf((short) 1));
		tDueValues.addElement(Short.valueOf((short) 2));
		tDueValues.addElement(Short.valueOf((short) 3));
		tDueValues.addElement(TGC_TComboBox.sSeparator);
		tDueValues.addElement(Short.valueOf((short) 4));
		tDueValues.addElement(Short.valueOf((short) 5));
		tDueValues.addElement(TGC_TComboBox.sSeparator);
		tDueValues.addElement(Short.valueOf((short) 8));
		tDueValues.addElement(Short.valueOf((short) 9));
		tDueValues.addElement(Short.valueOf((short) 10));
		tDueValues.addElement(Short.valueOf((short) 11));
		tDueValues.addElement(Short.valueOf((short) 12));
		tDueValues.addElement(Short.valueOf((short) 13));
		tDueValues.addElement(Short.valueOf((short) 14));
		tDueValues.addElement(TGC_TComboBox.sSeparator);
		tDueValues.addElement(Short.valueOf((short) 7));

		String[] tDueLabels = new String[] {	Loc.translate("todo.caption.None"),
							null,
							Loc.translate("todo.caption.Immediate"),
							null,
							Loc.translate("todo.caption.Inhalfanhour"),
							Loc.translate("todo.caption.Inonehour"),
							Loc.translate("todo.caption.Intwohours"),
							null,
							Loc.translate("todo.caption.Today"),
							Loc.translate("todo.caption.Tomorrow"),
							null,
							Loc.translate("todo.caption.Nextmonday"),
							Loc.translate("todo.caption.Nexttuesday"),
							Loc.translate("todo.caption.Nextwednesday"),
							Loc.translate("todo.caption.Nextthursday"),
							Loc.translate("todo.caption.Nextfriday"),
							Loc.translate("todo.caption.Nextsaturday"),
							Loc.translate("todo.caption.Nextsunday"),
							null,
							Loc.translate("todo.caption.Other") };

		this.mDueDateMode = new TGC_TComboBox(this.mModel, "DUE", tDueValues, tDueLabels);
		this.mDueDateMode.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Loc.translate("todo.label.due")));
		// The list has 20 entries including separators, so a maximum of 30 rows shows it without
		// scrolling.
		this.mDueDateMode.setMaximumRowCount(30);

		// Bound to DUETIME and shown only while DUE is 7, through the revealer registered at the
		// end of initialize().
		this.mExactDueDate = new TGC_TDateSelector(this.mModel, "DUETIME");
		this.mExactDueDate.setDisplayName(Loc.translate("todo.public.duetime"));

		TGC_TParameterBox tDueParameterBox = new TGC_TParameterBox();
		tDueParameterBox.add(this.mDueDateMode);
		tDueParameterBox.add(Box.createHorizontalStrut(5));
		tDueParameterBox.add(this.mExactDueDate);

		// AUTORELEASE drives the lockers below: while it is FALSE, the time period and
		// release-output containers are locked.
		this.mAutoRelease = new TGC_TCheckBox(this.mModel, Loc.translate("todo.label.autorelease"), "AUTORELEASE");
		this.mAutoReleaseTime = new TGC_TForceOutTimePeriod(this.mModel, "AUTOTIME", false);
		this.mAutoReleaseTime.setDisplayName(Loc.translate("todo.public.within"));

		// Starts with no choices; they are filled in by updateAutoReleaseOutputs()
		this.mDefaultAutoReleaseOutput = new TGC_TComboBox(this.mModel, "AUTOOUTPUT", new Vector<String>(), new String[] {});
		this.mDefaultAutoReleaseOutput.setDisplayName(TGC_TLabel.getDisplayNameFromLabelText(Loc.translate("todo.label.releaseto")));

		// Create parameter container for outputs panel
		TGC_TParameterGroup tOutputsGroup = new TGC_TParameterGroup(true);
		TGC_TParameterContainer tTimeContainer = new TGC_TParameterContainer(tOutputsGroup, this.mAutoReleaseTime, Loc.translate("todo.label.within"));
		TGC_TParameterContainer tOutputContainer = new TGC_TParameterContainer(tOutputsGroup, this.mDefaultAutoReleaseOutput, Loc.translate("todo.label.releaseto"));

		BG_TInfoPane tOutputsPane = new BG_TInfoPane(this.mOutputsTable, Loc.translate("todo.label.outputexpl"), BG_TInfoPane.ComponentPlacementPolicy.FILL_BOTH);
		BG_TTitledContainer tOutputs = new BG_TTitledContainer(Loc.translate("todo.label.outputs"), tOutputsPane);

		// Duplicate rows are refused using ParameterEqualityComparator, so only two Workflow rows
		// with the same Name count as duplicates. Info and Link rows may repeat freely.
		this.mParametersTable = new TGC_TListTable(this.mModel, "PARAMETERS");
		this.mParametersTable.setAllowPublicParameterSupport(false);
		this.mParametersTable.setColumnCount(3);
		this.mParametersTable.setPreferredWidth(100);

		this.mParametersTable.setInnerDragAndDropEnabled(true);
		this.mParametersTable.setDuplicatesAllowed(false);
		this.mParametersTable.setEqualityComparator(new ParameterEqualityComparator());
		this.mParametersTable.setEditor(new ParameterEditor());
		this.mParametersTable.setColumnName(0, Loc.translate("todo.column.name"));
		this.mParametersTable.setColumnName(1, Loc.translate("todo.column.value"));
		this.mParametersTable.setColumnName(2, Loc.translate("todo.column.type"));
		// Name and value columns render through the template model, so template names inside the
		// formatted strings are shown in resolved form. The type column maps the internal Type to
		// its translated label.
		this.mParametersTable.setCellRenderer(0, new SN_TTextTableCellRenderer(this.mTemplateModel, new ParameterNameFormatter()));
		this.mParametersTable.setCellRenderer(1, new SN_TTextTableCellRenderer(this.mTemplateModel, new ParameterValueFormatter()));
		this.mParametersTable.setCellRenderer(2, new BG_TTextTableRenderer(new TGC_THashtableFormatterAdapter("Type", new ParameterTypeFormatter())));
		this.mParametersTable.getTable().getColumnModel().getColumn(0).setMaxWidth(800);
		this.mParametersTable.getTable().getColumnModel().getColumn(1).setMaxWidth(2400);
		this.mParametersTable.getTable().getColumnModel().getColumn(2).setMaxWidth(800);

		// Create parameter container for message panel
		TGC_TParameterGroup tParameterGroup = new TGC_TParameterGroup(true);
		// Kept in a variable because its label is later the target of the combo validator.
		TGC_TParameterContainer tTo = new TGC_TParameterContainer(tParameterGroup, this.mTo, Loc.translate("todo.label.to"));

		BG_TPageBox tMessagePage = new BG_TPageBox();
		tMessagePage.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		tMessagePage.add(tTo);
		tMessagePage.add(new TGC_TParameterContainer(tParameterGroup, this.mSubject, Loc.translate("todo.label.subject"), true));
		tMessagePage.add(new TGC_TParameterContainer(tParameterGroup, tMessageFieldContainer, new JLabel(Loc.translate("todo.label.message")), 2));
		tMessagePage.add(TGC_TParameterSeparator.createGradientSeparator());
		tMessagePage.add(new TGC_TParameterContainer(tParameterGroup, tDueParameterBox, Loc.translate("todo.label.due")));

		// Parameters panel
		BG_TTitledContainer tTableContainer = new BG_TTitledContainer(Loc.translate("todo.title.addparameters"), this.mParametersTable);
		BG_TPageBox tParameterPage = new BG_TPageBox();
		tParameterPage.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		tParameterPage.add(tTableContainer);

		// Add parameters to outputs panel
		BG_TPageBox tOutputPage = new BG_TPageBox();
		tOutputPage.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		tOutputPage.add(tOutputs);
		tOutputPage.add(TGC_TParameterSeparator.createGradientSeparator());
		tOutputPage.add(new TGC_TParameterContainer(tOutputsGroup, this.mAutoRelease));
		tOutputPage.add(tTimeContainer);
		tOutputPage.add(tOutputContainer);

		// Tabs appear in this order: message, parameters, output states.
		BG_TTabbedPane tTab = new BG_TTabbedPane();
		tTab.addTab(Loc.translate("todo.tab.message"), tMessagePage);
		tTab.addTab(Loc.translate("todo.tab.parameters"), tParameterPage);
		tTab.addTab(Loc.translate("todo.tab.outputstates"), tOutputPage);

		this.setLayout(new BorderLayout());
		this.add(tTab, BorderLayout.CENTER);

		// Setting up locker and revealer of the mParameterManager
		this.mParameterManager.addLocker(tOutputContainer, new TGC_TParameterLocker(this.mModel, "AUTORELEASE", Boolean.FALSE));
		this.mParameterManager.addLocker(tTimeContainer, new TGC_TParameterLocker(this.mModel, "AUTORELEASE", Boolean.FALSE));
		this.mParameterManager.addLocker(tOutputContainer, new TGC_TParameterLocker(this.mModel, "AUTORELEASE", Boolean.FALSE));
		this.mParameterManager.addLocker(tOutputs, new OutputContextLocker(this.mModel));
		// Shows the exact date selector only while DUE equals the Short 7, which matches the check
		// in launch().
		this.mParameterManager.addRevealer(this.mExactDueDate, new TGC_TParameterRevealer(this.mModel, "DUE", Short.valueOf((short) 7)));
		this.mParameterManager.addValidator(tTo.getLabel(), new TGC_TComboBoxValidator(this.mTo.getCombo()));

		((TGF_TDefaultOptionsModel) this.getModel()).addOptionChangeListener(new OptionChangedHandler());
		}


	/**
	 * Leaves an existing OUTPUTS list untouched. Otherwise it seeds one row per ticket output
	 * context definition, copying the ID plus the Name, Description and Type from the definition
	 * info.
	 */
	private void initializeOutputs()
		{
		Vector<Hashtable<String, Object>> tOutputs = (Vector<Hashtable<String, Object>>) this.mModel.getOption("OUTPUTS");

		if (tOutputs != null)
			{
			return;
			}

		tOutputs = new Vector<Hashtable<String, Object>>();
		AT_TTicket tTicket = (AT_TTicket) this.getModel().M1();

		String[] tDefinitions = tTicket.GetOutputContextDefinitions();	// This includes Error!
		// Throws when the ticket has no definitions or the first one has no info, so the panel
		// cannot be built for such a ticket.
		if (tDefinitions.length == 0 || tTicket.GetOutputContextDefinitionInfo(tDefinitions[0]) == null)
			{
			throw new RuntimeException("Invalid output context definitions:" + tDefinitions + " for ticket " + tTicket.Name());
			}
		// Stops before the last definition. With definitions [A, B, E], rows are made for A and B
		// only, and E stays out of the editable list.
		for (int i = 0; i < tDefinitions.length - 1; i++) // Exclude error!
			{
			String tID = tDefinitions[i];
			Hashtable<String, String> tInfo = (Hashtable<String, String>) tTicket.GetOutputContextDefinitionInfo(tID);
			Hashtable<String, Object> tOutput = new Hashtable<String, Object>();

			// A definition without info still adds a row, but that row is an empty hashtable with
			// no ID.
			if (tInfo != null)
				{
				tOutput.put("ID", tID);
				tOutput.put("Name", tInfo.get("Name"));
				tOutput.put("Description", tInfo.get("Description"));
				tOutput.put("Type", tInfo.get("Type"));
				}
			tOutputs.add(tOutput);
			}

		this.mModel.setOption("OUTPUTS", tOutputs);
		}


	/**
	 * Picks the recipient source once, when the combo is built. The cloud provider is used only
	 * when the "aeps2" permission flag is set; otherwise local users are listed.
	 */
	private TGC_TSmartCombo.TAbstractDataProvider getUserListProvider()
		{
		if (BG_TPerm.FlexInfo("aeps2"))
			{
			return new CloudUserListProvider();
			}
		else
			{
			return new LocalUserListProvider();
			}
		}


	/**
	 * Rebuilds the AUTOOUTPUT combo from the ticket's definitions, including the last one that the
	 * outputs table leaves out. Every definition must have info, because Name and Type are read
	 * from it directly.
	 */
	private void updateAutoReleaseOutputs()
		{
		AT_TTicket tTicket = (AT_TTicket) this.getModel().M1();
		OuputTypeIconProvider tOuputIconProvider = new OuputTypeIconProvider();

		Vector<Object> tOutputVector = new Vector<Object>(Arrays.asList(tTicket.GetOutputContextDefinitions()));
		Vector<String> tOutputNames = new Vector<String>();
		Vector<Icon> tOutputIcons = new Vector<Icon>();

		for (Object tOutput : tOutputVector)
			{
			Hashtable<String, String> tInfo = (Hashtable<String, String>) tTicket.GetOutputContextDefinitionInfo((String) tOutput);

			String tName = tInfo.get("Name");
			String tType = tInfo.get("Type");

			tOutputNames.add(tName);
			// The icon comes from the definition's Type through the same mapping the outputs table
			// uses, so the combo and table show matching icons.
			tOutputIcons.add(tOuputIconProvider.getIconOf(tType));
			}

		// Puts a separator just before the last definition, in all three parallel lists.
		// Definitions [A, B, E] give values [A, B, separator, E] and names [nameA, nameB, null,
		// nameE]. At least one definition is required for this index to be valid.
		int index = tOutputVector.size() - 1;
		tOutputVector.add(index, TGC_TComboBox.sSeparator);
		tOutputNames.add(index, null);
		tOutputIcons.add(index, null);

		String[] tOutputNamesArray = new String[tOutputNames.size()];
		tOutputNames.toArray(tOutputNamesArray);

		Icon[] tOutputIconsArray = new Icon[tOutputIcons.size()];
		tOutputIcons.toArray(tOutputIconsArray);

		// The three arrays stay parallel by index, and the immediate update() reselects the stored
		// AUTOOUTPUT value among the new choices.
		this.mDefaultAutoReleaseOutput.SetChoices(tOutputVector, tOutputNamesArray, tOutputIconsArray);
		this.mDefaultAutoReleaseOutput.update();
		}


	/**
	 * Writes the table's OUTPUTS rows back into the ticket while always keeping the ticket's last
	 * definition in last place. It expects OUTPUTS to be non-null and each row to carry an ID.
	 */
	private void updateOutputContextDefinitions()
		{
		Vector<Hashtable<String, Object>> tOutputs = (Vector<Hashtable<String, Object>>) this.mModel.getOption("OUTPUTS");
		AT_TTicket tTicket = (AT_TTicket) this.getModel().M1();
		String[] tDefinitions = tTicket.GetOutputContextDefinitions();

		// Clears the info of every old definition except the last. With old definitions [A, B, E],
		// A and B lose their info and E keeps its own.
		for (int i = 0; i < tDefinitions.length - 1; i++) // Exclude error
			{
			tTicket.SetOutputContextDefinitionInfo(tDefinitions[i], null);
			}

		// Save definitions into ticket
		String[] tIDs = new String[tOutputs.size() + 1];
		for (int i = 0; i < tOutputs.size(); i++)
			{
			tIDs[i] = (String) tOutputs.get(i).get("ID");
			}
		tIDs[tIDs.length - 1] = tDefinitions[tDefinitions.length - 1];	// Error

		tTicket.SetOutputContextDefinitions(tIDs);
		// Info is written only for the table rows, built from their Name, Description and Type;
		// the preserved last definition keeps the info it already had.
		for (Hashtable<String, Object> tOutput : tOutputs)
			{
			Hashtable<String, String> tInfo = new Hashtable<String, String>();

			tInfo.put("Name", (String) tOutput.get("Name"));
			tInfo.put("Description", (String) tOutput.get("Description"));
			tInfo.put("Type", (String) tOutput.get("Type"));

			tTicket.SetOutputContextDefinitionInfo((String) tOutput.get("ID"), tInfo);
			}
		}


	// Removes a self-referencing tag such as "<subject/>" (or "<<subject/>>") from the option value.
	// Returns whether such a reference was found.
	private static boolean omitRecursiveReference(TGF_IOptions options, String optionName, String tagName)
		{
		// Non-String values are left unchanged and give false.
		boolean foundReference = false;

		Object tValue = options.getOption(optionName);
		if (tValue instanceof String)
			{
			String subject = (String) tValue;
			String checkPointName = "<" + tagName + "/>";
			// The single form is searched first. When the doubled form is also present, only the
			// doubled form is removed: "<<subject/>> <subject/>" becomes " <subject/>", while "Hi
			// <subject/>" becomes "Hi ".
			foundReference = subject.indexOf(checkPointName) >= 0;
			if (foundReference)
				{
				String xmlFormat = "<" + checkPointName + ">";
				subject = subject.indexOf(xmlFormat) >= 0 ? subject.replace(xmlFormat, "") : subject.replace(checkPointName, "");
				options.setOption(optionName, subject);
				}
			}

		return foundReference;
		}

	private SN_TModel mTemplateModel;
	private TGC_TTemplateText mMessage;
	private TGC_TTemplateText mSubject;
	private TGC_TSmartCombo mTo;
	private TGC_TComboBox mDueDateMode;
	private TGC_TDateSelector mExactDueDate;
	private TGC_TListTable mOutputsTable;
	private TGC_TListTable mParametersTable;
	private TGC_TCheckBox mAutoRelease;
	private TGC_TForceOutTimePeriod mAutoReleaseTime;
	private TGC_TComboBox mDefaultAutoReleaseOutput;

	/**
	 * The panel's lockers, revealer and validator, created with the panel and filled by
	 * initialize(). The parameter dialog declares its own field with the same name, which hides
	 * this one inside the dialog.
	 */
	private TGC_TParameterManager mParameterManager = new TGC_TParameterManager();
	/**
	 * Runs after the superclass constructor, so it sees the CP_TTaskModel passed to super() in the
	 * panel's constructor.
	 */
	private CP_TTaskModel mModel = (CP_TTaskModel) super.getModel();

	// The components are created lazily on the first update()
	private boolean mInitialized = false;


	/**
	 * Supplies workflow parameter names for the name field's selection list. The aRefresh flag is
	 * ignored, and the list is rebuilt on every call.
	 */
	private class WorkflowParametersProvider extends TGC_TSmartCombo.TAbstractDataProvider
		{
		public Vector<?> getChoices(boolean aRefresh)
			{
			return getWorkflowParameterNames();
			}


		/**
		 * Adds the model's workflow parameters to a fresh T_TName and removes the first four
		 * characters, the length of "wfp.", from each key's user info. For example "wfp.amount"
		 * becomes "amount". Names keep the order of GetAllKeys().
		 */
		private Vector<String> getWorkflowParameterNames()
			{
			Vector<String> tWorkflowParameterNames = new Vector<String>();
			T_TName tTName = new T_TName();

			TGF_TAbstractOptionsModel.ExtendTNameWithWorkflowParams(tTName, CP_TTaskPanel.this.getModel());

			for (String tKey : tTName.GetAllKeys())
				{
				try
					{
					tWorkflowParameterNames.add(tTName.GetUserInfo(tKey).substring("wfp.".length()));
					}
				catch (T_ENoSuchKeyException e)
					{
					e.printStackTrace();
					}
				}

			// No sorting
			return tWorkflowParameterNames;
			}
		}

	/**
	 * Wraps WorkflowParametersProvider for the selection popup of the parameter name field, with
	 * one translated column header and prompt message.
	 */
	private class WorkflowParametersSelectProvider extends TGC_TAbstractSelectProviderAdapter
		{
		public WorkflowParametersSelectProvider()
			{
			super(new WorkflowParametersProvider());
			}


		public String getMessage()
			{
			return Loc.translate("todo.message.pleaseselectaworkflowparameter");
			}


		public String[] getAttributeNames()
			{
			return new String[]
				{ Loc.translate("todo.column.workflowparameter") };
			}
		}


	/**
	 * Modal editor for one PARAMETERS row. It works on a new hashtable filled with defaults and
	 * then overlaid with the row's entries, and it returns that hashtable, or null after cancel.
	 */
	private class ParameterDialog extends BG_TOptionDialog
		{
		public ParameterDialog(Window aParent, Hashtable<String, Object> aParameter)
			{
			super(aParent);

			this.setModal(true);
			this.setTitle(Loc.translate("todo.title.editparameter"));
			this.setHeightForWidth(true);

			this.mOriginalParameter = aParameter;
			this.mParameter = new Hashtable<String, Object>();
			this.mParameter.put("Type", "Workflow");
			this.mParameter.put("Name", "");
			this.mParameter.put("Prompt", "");
			this.mParameter.put("Style", "TextBox");
			this.mParameter.put("Placeholder", "");
			this.mParameter.put("ComboBoxValues", "");
			this.mParameter.put("CheckBoxText", "");
			this.mParameter.put("CheckBoxOffValue", "0");
			this.mParameter.put("CheckBoxOnValue", "1");
			this.mParameter.put("LinkType", "External");
			// putAll copies the entries of the existing row over the defaults. Keys the row lacks
			// keep their default, for example Style "TextBox" and the check box values "0" and
			// "1".
			if (aParameter != null)
				{
				this.mParameter.putAll(aParameter);
				}

			// Every widget in the dialog reads and writes mParameter through this adapter, and its
			// option-change events drive OptionChangeHandler.
			this.mParameterModel = new TGF_TOptionsAdapter(this.mParameter);

			Vector<String> tTypeValues = new Vector<String>(Arrays.asList(new String[] {"Workflow", "Info", "Link"}));
			String[] tTypeLabels = new String[] {Loc.translate("todo.type.workflowparameter"), Loc.translate("todo.type.info"), Loc.translate("todo.type.link")};
			this.mType = new TGC_TComboBox(this.mParameterModel, "Type", tTypeValues, tTypeLabels);

			this.mWorkflowParameterName = new TGC_TTemplateTextField(this.mParameterModel, "Name", mTemplateModel);
			this.mWorkflowParameterName.setColumns(25);
			this.mWorkflowParameterName.setPlaceholderText(Loc.translate("applications.placeholder.REQUIRED"));
			// Gives the name field a selection list of the existing workflow parameters. yes()
			// uses the same provider's values to check whether a typed name exists.
			this.mWorkflowParameterName.setSelectProvider(new WorkflowParametersSelectProvider());

			Object tStyleValues[] = new Object[] {"TextBox", "ComboBox", "CheckBox"};
			String tStyleLabels[] = new String[] {Loc.translate("todo.componentstyle.textbox"), Loc.translate("todo.componentstyle.combobox"), Loc.translate("todo.componentstyle.checkbox")};
			this.mStyle = new TGC_TRadioGroup2(this.mParameterModel, "Style", tStyleValues, tStyleLabels);
			BG_TParameterBox tStyleBox = new BG_TParameterBox();

			for (JRadioButton tRadioButton : this.mStyle.getRadioButtons())
				{
				tStyleBox.add(tRadioButton);
				}

			// Two Placeholder fields are bound to the same option, one on the text box page and
			// one on the combo box page. Only one is visible at a time, so OptionChangeHandler
			// refreshes both when Placeholder changes.
			this.mTextBoxPlaceholder = new TGC_TTemplateTextField(this.mParameterModel, "Placeholder", mTemplateModel);
			this.mTextBoxPlaceholder.setColumns(25);

			this.mComboBoxPlaceholder = new TGC_TTemplateTextField(this.mParameterModel, "Placeholder", mTemplateModel);
			this.mComboBoxPlaceholder.setColumns(25);
			this.mComboBoxValues = new TGC_TTemplateTextField(this.mParameterModel, "ComboBoxValues", mTemplateModel);
			this.mComboBoxValues.setColumns(25);

			this.mCheckBoxText  = new TGC_TTemplateTextField(this.mParameterModel, "CheckBoxText", mTemplateModel);
			this.mCheckBoxText.setColumns(25);
			this.mCheckBoxOffValue  = new TGC_TTemplateTextField(this.mParameterModel, "CheckBoxOffValue", mTemplateModel);
			this.mCheckBoxOffValue.setColumns(25);
			this.mCheckBoxOnValue  = new TGC_TTemplateTextField(this.mParameterModel, "CheckBoxOnValue", mTemplateModel);
			this.mCheckBoxOnValue.setColumns(25);

			// Prompt is also bound by the Info and Link pages. All three fields share one stored
			// label, so switching Type keeps what was typed.
			this.mPrompt = new TGC_TTemplateTextField(this.mParameterModel, "Prompt", mTemplateModel);
			this.mPrompt.setColumns(25);

			final char[] tNoIllegalChars = {};
			// A multi-line field that accepts every character. It is built with false as its last
			// argument, like the panel's message field.
			this.mInfoText = new TGC_TTemplateTextField(this.mParameterModel, "InfoText", mTemplateModel, false);
			this.mInfoText.setRows(3);
			this.mInfoText.DefineIllegalCharacters(tNoIllegalChars);
			this.mInfoParameterPrompt = new TGC_TTemplateTextField(this.mParameterModel, "Prompt", mTemplateModel);
			this.mInfoParameterPrompt.setColumns(25);
			this.mInfoParameterValue  = new TGC_TTemplateTextField(this.mParameterModel, "Value", mTemplateModel);
			this.mInfoParameterValue.setColumns(25);

			Vector<String> tLinkTypeValues = new Vector<String>(Arrays.asList(new String[] {"External", "Task"}));
			String[] tLinkTypeLabels = new String[] {Loc.translate("todo.linktype.external"), Loc.translate("todo.linktype.task")};
			this.mLinkType  = new TGC_TComboBox(this.mParameterModel, "LinkType", tLinkTypeValues, tLinkTypeLabels);

			this.mLinkTaskId = new TGC_TTemplateTextField(this.mParameterModel, "LinkTaskId", mTemplateModel);
			this.mLinkTaskId.setColumns(25);

			this.mLinkUrl = new TGC_TTemplateTextField(this.mParameterModel, "LinkUrl", mTemplateModel);
			this.mLinkUrl.setColumns(25);

			this.mLinkParameterLinkText = new TGC_TTemplateTextField(this.mParameterModel, "LinkText", mTemplateModel);
			this.mLinkParameterLinkText.setColumns(25);

			this.mLinkParameterPrompt = new TGC_TTemplateTextField(this.mParameterModel, "Prompt", mTemplateModel);
			this.mLinkParameterPrompt.setColumns(25);

			final BG_TInfoPane tComboBoxValuesInfoPane = new BG_TInfoPane(this.mComboBoxValues.getScrollPane(), Loc.translate("todo.info.comboboxvalues"));
			final BG_TInfoPane tWorkflowParameterInfoPane = new BG_TInfoPane(this.mWorkflowParameterName.getScrollPane(), Loc.translate("todo.info.workflowparameter"));

			TGC_TParameterGroup tParameterGroup = new TGC_TParameterGroup(true);
			TGC_TParameterContainer tLinkTaskIdParameterContainer = new TGC_TParameterContainer(tParameterGroup, this.mLinkTaskId.getScrollPane(), Loc.translate("todo.label.taskidinternal"), true);
			TGC_TParameterContainer tLinkUrlParameterContainer = new TGC_TParameterContainer(tParameterGroup, this.mLinkUrl.getScrollPane(), Loc.translate("todo.label.url"), true);

			BG_TPageBox tLinkTaskIdBox = new BG_TPageBox();
			tLinkTaskIdBox.add(tLinkTaskIdParameterContainer);

			BG_TPageBox tLinkUrlBox = new BG_TPageBox();
			tLinkUrlBox.add(tLinkUrlParameterContainer);

			// The overlay layout stacks the task ID box and the URL box in one place. Revealers
			// keyed on LinkType show one of them, and cached size requirements keep the layout
			// from resizing as the visible one changes.
			BG_TOverlayLayout tLinkBoxLayout = new BG_TOverlayLayout();
			tLinkBoxLayout.setCacheSizeRequirements(true);
			BG_TInsetablePanel tLinkBox = new BG_TInsetablePanel();
			tLinkBox.setOpaque(false);
			tLinkBox.setLayout(tLinkBoxLayout);
			tLinkBox.add(tLinkTaskIdBox);
			tLinkBox.add(tLinkUrlBox);

			TGC_TParameterContainer tTextBoxPlaceholderParameterContainer = new TGC_TParameterContainer(tParameterGroup, this.mTextBoxPlaceholder.getScrollPane(), Loc.translate("todo.label.placeholdertext"), true);
			TGC_TParameterContainer tComboBoxPlaceholderParameterContainer = new TGC_TParameterContainer(tParameterGroup, this.mComboBoxPlaceholder.getScrollPane(), Loc.translate("todo.label.placeholdertext"), true);
			TGC_TParameterContainer tComboBoxValuesParameterContainer = new TGC_TParameterContainer(tParameterGroup, tComboBoxValuesInfoPane, Loc.translate("todo.label.comboboxvalues"), true);
			TGC_TParameterContainer tCheckBoxTextParameterContainer = new TGC_TParameterContainer(tParameterGroup, this.mCheckBoxText.getScrollPane(), Loc.translate("todo.label.checkboxtext"), true);
			TGC_TParameterContainer tCheckBoxOffParameterContainer = new TGC_TParameterContainer(tParameterGroup, this.mCheckBoxOffValue.getScrollPane(), Loc.translate("todo.label.checkboxoffvalue"), true);
			TGC_TParameterContainer tCheckBoxOnParameterContainer = new TGC_TParameterContainer(tParameterGroup, this.mCheckBoxOnValue.getScrollPane(), Loc.translate("todo.label.checkboxonvalue"), true);

			BG_TPageBox tTextBoxPage = new BG_TPageBox();
			tTextBoxPage.add(tTextBoxPlaceholderParameterContainer);
			BG_TPageBox tCheckBoxPage = new BG_TPageBox();
			tCheckBoxPage.add(tCheckBoxTextParameterContainer);
			tCheckBoxPage.add(tCheckBoxOffParameterContainer);
			tCheckBoxPage.add(tCheckBoxOnParameterContainer);
			BG_TPageBox tComboBoxPage = new BG_TPageBox();
			tComboBoxPage.add(tComboBoxPlaceholderParameterContainer);
			tComboBoxPage.add(tComboBoxValuesParameterContainer);

			// Same stacking for the three style pages, revealed by Style "TextBox", "CheckBox" or
			// "ComboBox".
			BG_TOverlayLayout tStyleBoxLayout = new BG_TOverlayLayout();
			tStyleBoxLayout.setCacheSizeRequirements(true);
			BG_TInsetablePanel tStyleBoxPanel = new BG_TInsetablePanel();
			tStyleBoxPanel.setOpaque(false);
			tStyleBoxPanel.setLayout(tStyleBoxLayout);
			tStyleBoxPanel.add(tTextBoxPage);
			tStyleBoxPanel.add(tCheckBoxPage);
			tStyleBoxPanel.add(tComboBoxPage);

			BG_TPageBox tInfoPage = new BG_TPageBox();
			tInfoPage.add(new TGC_TParameterContainer(tParameterGroup, this.mInfoParameterValue.getScrollPane(), Loc.translate("todo.label.info"), true));
			tInfoPage.add(TGC_TParameterSeparator.createGradientSeparator());
			tInfoPage.add(new TGC_TParameterContainer(tParameterGroup, this.mInfoParameterPrompt.getScrollPane(), Loc.translate("todo.label.label"), true));

			BG_TPageBox tLinkPage = new BG_TPageBox();
			tLinkPage.add(new TGC_TParameterContainer(tParameterGroup, this.mLinkType, Loc.translate("todo.label.linktype")));
			tLinkPage.add(TGC_TParameterSeparator.createGradientSeparator());
			tLinkPage.add(tLinkBox);
			tLinkPage.add(new TGC_TParameterContainer(tParameterGroup, this.mLinkParameterLinkText.getScrollPane(), Loc.translate("todo.label.linktext"), true));
			tLinkPage.add(TGC_TParameterSeparator.createGradientSeparator());
			tLinkPage.add(new TGC_TParameterContainer(tParameterGroup, this.mLinkParameterPrompt.getScrollPane(), Loc.translate("todo.label.label"), true));

			TGC_TParameterContainer tWorkflowParameterNameParameterContainer
			=	new TGC_TParameterContainer(tParameterGroup, tWorkflowParameterInfoPane,
											Loc.translate("todo.label.workflowparameter"), true);

			BG_TPageBox tWorkflowParameterTab = new BG_TPageBox();
			tWorkflowParameterTab.add(tWorkflowParameterNameParameterContainer);
			tWorkflowParameterTab.add(TGC_TParameterSeparator.createGradientSeparator());
			tWorkflowParameterTab.add(new TGC_TParameterContainer(tParameterGroup, tStyleBox, Loc.translate("todo.label.style")));
			tWorkflowParameterTab.add(tStyleBoxPanel);
			tWorkflowParameterTab.add(TGC_TParameterSeparator.createGradientSeparator());
			tWorkflowParameterTab.add(new TGC_TParameterContainer(tParameterGroup, this.mPrompt.getScrollPane(), Loc.translate("todo.label.label"), true));
			tWorkflowParameterTab.add(new TGC_TParameterContainer(tParameterGroup, new TGC_TTemplateTextFieldContainer(this.mInfoText), Loc.translate("todo.label.infotext"), true));

			// Stacks the Workflow, Info and Link pages, one of which is revealed by the Type
			// option.
			BG_TOverlayLayout tTabbedBoxLayout = new BG_TOverlayLayout();
			tTabbedBoxLayout.setCacheSizeRequirements(true);
			BG_TInsetablePanel tTabbedBoxPanel = new BG_TInsetablePanel();
			tTabbedBoxPanel.setOpaque(false);
			tTabbedBoxPanel.setLayout(tTabbedBoxLayout);
			tTabbedBoxPanel.add(tWorkflowParameterTab);
			tTabbedBoxPanel.add(tInfoPage);
			tTabbedBoxPanel.add(tLinkPage);

			BG_TPageBox tContent = new BG_TPageBox();
			tContent.add(new TGC_TParameterContainer(tParameterGroup, this.mType, Loc.translate("todo.label.type")));
			tContent.add(TGC_TParameterSeparator.createGradientSeparator());
			tContent.add(tTabbedBoxPanel);

			// Manager owned by the dialog and separate from the panel's. Only revealers are
			// registered, so the visible pages always follow Type, Style and LinkType.
			this.mParameterManager = new TGC_TParameterManager();
			this.mParameterManager.addRevealer(tTextBoxPage, new TGC_TParameterRevealer(this.mParameterModel, "Style", "TextBox"));
			this.mParameterManager.addRevealer(tCheckBoxPage, new TGC_TParameterRevealer(this.mParameterModel, "Style", "CheckBox"));
			this.mParameterManager.addRevealer(tComboBoxPage, new TGC_TParameterRevealer(this.mParameterModel, "Style", "ComboBox"));

			this.mParameterManager.addRevealer(tWorkflowParameterTab, new TGC_TParameterRevealer(this.mParameterModel, "Type", "Workflow"));
			this.mParameterManager.addRevealer(tInfoPage, new TGC_TParameterRevealer(this.mParameterModel, "Type", "Info"));
			this.mParameterManager.addRevealer(tLinkPage, new TGC_TParameterRevealer(this.mParameterModel, "Type", "Link"));

			this.mParameterManager.addRevealer(tLinkTaskIdBox, new TGC_TParameterRevealer(this.mParameterModel, "LinkType", "Task"));
			this.mParameterManager.addRevealer(tLinkUrlBox, new TGC_TParameterRevealer(this.mParameterModel, "LinkType", "External"));

			// Loads every widget and applies the revealers before the content is set and packed,
			// so the first pack runs with the right pages shown.
			this.update();
			this.setContent(tContent);

			this.getYesButton().setVisible(true);
			this.getCancelButton().setVisible(true);
			this.pack();

			// Invalidate the workflow parameter container and pack again so the layout is recomputed
			tWorkflowParameterNameParameterContainer.invalidate();
			this.pack();

			// The size after the second pack becomes the floor, so the dialog cannot shrink below
			// its computed layout.
			this.setMinimumSize(this.getSize());
			this.setLocationRelativeTo(null);

			// Attached at the end, so edits from now on refresh the placeholders and rerun the
			// revealers.
			this.mWorkflowParameterName.getDocument().addDocumentListener(new DocumentHandler());
			this.mParameterModel.addOptionChangeListener(new OptionChangeHandler());
			}


		public Hashtable<String, Object> getParameter()
			{
			return this.mParameter;
			}


		/**
		 * Commits pending edits into mParameter first, so the checks below read what the user
		 * typed. Only the Workflow type is checked; Info and Link close straight away.
		 */
		public void yes()
			{
			BG_TSwingUtilities.commitWindow(this);
			if ("Workflow".equals((String) this.mType.getSelectedItem()))
				{
				String tUIParameterName = this.mWorkflowParameterName.getText();

				// An empty name shows an error and returns without super.yes(), leaving the dialog
				// open.
				if (tUIParameterName == null || tUIParameterName.isEmpty())
					{
					Msg.err(this, Loc.translate("todo.message.completeworkflowparametername"), Loc.translate("todo.info.workflowparameternamerequired"));
					return;
					}

				String tOriginalParameterName = null;
				if (this.mOriginalParameter != null)
					{
					tOriginalParameterName = (String) this.mOriginalParameter.get("Name");
					}

				// If the user hasn't changed the workflow parameter name, a conflicting name doesn't need
				// verification. If the user has changed the parameter name, verify the new name.
				if (!tUIParameterName.equals(tOriginalParameterName))
					{
					Vector<Hashtable<String, Object>> tParameters = (Vector<Hashtable<String, Object>>) CP_TTaskPanel.this.getModel().getOption("PARAMETERS");
					if (tParameters != null)
						{
						// Each other row whose Name equals the new name asks to replace it. A
						// result of 2 (cancel) keeps the dialog open; any other answer continues
						// the scan and the close.
						for (Hashtable<String, Object> tParameter : tParameters)
							{
							String tTableParameterName = (String) tParameter.get("Name");
							if (tUIParameterName.equals(tTableParameterName))
								{
								int tResult = Msg.yesc(this, Loc.translate("todo.message.replaceworkflowparameter", tUIParameterName),
															Loc.translate("todo.info.replaceworkflowparameter"),
															Loc.translate("applications.caption.REPLACE"));
								if (tResult == 2) // Cancel
									{
									return;
									}
								}
							}
						}
					}

				// Offer to create the workflow parameter when it doesn't exist yet and a creator is available
				if (CP_TTaskPanel.this.getModel().getSWFTModel() != null)
					{
					if (CP_TTaskPanel.this.getModel().getSWFTModel().getWorkflowParameterCreator() !=null)
						{
						if (!isWorkflowParameterAvailable(tUIParameterName))
							{
							int tResult = Msg.yesnocancel(this, Loc.translate("todo.message.workflowparameterdoesnotexist"),
																Loc.translate("todo.info.workflowparameterdoesnotexist", tUIParameterName),
																Loc.translate("todo.button.create"), Loc.translate("todo.button.dontcreate"));
							// Result 2 keeps the dialog open, result 0 creates the parameter, and
							// any other answer closes without creating it.
							if (tResult == 2) // Cancel
								{
								return;
								}

							if (tResult == 0)
								{
								try
									{
									// After creating the parameter, a new select provider is set
									// and the template names are extended, so the name list and
									// template resolution both include the new name.
									CP_TTaskPanel.this.getModel().getSWFTModel().getWorkflowParameterCreator().createWorkflowParameter(tUIParameterName, "");
									mWorkflowParameterName.setSelectProvider(new WorkflowParametersSelectProvider());
									CP_TTaskPanel.this.getModel().ExtendTNameWithWorkflowParams(CP_TTaskPanel.this.getModel().getTemplateNames());
									}
								catch(Exception e)
									{
									e.printStackTrace();
									Msg.exerr(this, Loc.translate("todo.message.failedtocreateworkflowparameter"),
													e.getLocalizedMessage(), e);
									}
								}
							}
						}
					}
				}
			super.yes();
			}

		/**
		 * Clearing mParameter makes getParameter(), and so ParameterEditor, return null, which
		 * marks the edit as abandoned.
		 */
		public void cancel()
			{
			this.mParameter = null;
			super.cancel();
			}


		/**
		 * Linear search over the current select provider values using String equality, so a name
		 * that differs only in case counts as missing.
		 */
		private boolean isWorkflowParameterAvailable(String aParameterName)
			{
			for (Object tName : this.mWorkflowParameterName.getSelectProvider().getValues())
				{
				if (aParameterName.equals(tName))
					{
					return true;
					}
				}

			return false;
			}


		/**
		 * Every widget rereads mParameter; then the placeholders that depend on Style and LinkType
		 * are set, and finally the revealers run.
		 */
		private void update()
			{
			this.mType.update();
			this.mWorkflowParameterName.update();
			this.mStyle.update();
			this.mTextBoxPlaceholder.update();
			this.mComboBoxPlaceholder.update();
			this.mComboBoxValues.update();
			this.mCheckBoxText.update();
			this.mCheckBoxOffValue.update();
			this.mCheckBoxOnValue.update();
			this.mPrompt.update();
			this.mInfoText.update();
			this.mInfoParameterPrompt.update();
			this.mInfoParameterValue.update();
			this.mLinkType.update();
			this.mLinkParameterLinkText.update();
			this.mLinkParameterPrompt.update();
			this.mLinkTaskId.update();
			this.mLinkUrl.update();
			updatePlaceholder();
			this.mParameterManager.update();
			}


		/**
		 * Calls updatePlaceholder() on every kind of document change, so the prompt or check box
		 * placeholder follows each keystroke in the name field.
		 */
		private class DocumentHandler implements DocumentListener
			{
			public void changedUpdate(DocumentEvent e)
				{
				this.update(e);
				}


			public void insertUpdate(DocumentEvent e)
				{
				this.update(e);
				}


			public void removeUpdate(DocumentEvent e)
				{
				this.update(e);
				}


			public void update(DocumentEvent e)
				{
				updatePlaceholder();
				}
			}


		/**
		 * Any option change reruns the dialog's revealers. A Placeholder change also refreshes
		 * both twin placeholder fields, so the hidden one shows the same text when its page comes
		 * up.
		 */
		private class OptionChangeHandler implements TGF_IOptionChangeListener
			{
			public void optionChange(TGF_TOptionChangeEvent aEvent)
				{
				mParameterManager.update();
				if ("Placeholder".equals(aEvent.getOptionName()))
					{
					mComboBoxPlaceholder.update();
					mTextBoxPlaceholder.update();
					}
				updatePlaceholder();
				}
			}


		/**
		 * With Style "CheckBox", the parameter name becomes the placeholder of the check box text
		 * and the prompt placeholder is cleared; with any other style it is the other way round.
		 * This matches ParameterNameFormatter, which falls back to Name when that field is empty.
		 */
		private void updatePlaceholder()
			{
			if ("CheckBox".equals((String) this.mParameterModel.getOption("Style")))
				{
				this.mCheckBoxText.setPlaceholderText(mWorkflowParameterName.getText());
				this.mPrompt.setPlaceholderText(null);
				}
			else
				{
				this.mCheckBoxText.setPlaceholderText(null);
				this.mPrompt.setPlaceholderText(this.mWorkflowParameterName.getText());
				}
			// With LinkType "Task", the link text shows the same translated default that
			// ParameterValueFormatter displays for a Task link with no LinkText.
			if ("Task".equals((String) this.mParameterModel.getOption("LinkType")))
				{
				// In Task mode the default link text is shown as placeholder
				this.mLinkParameterLinkText.setPlaceholderText(Loc.translate("td.ac.showintasksview"));
				}
			else
				{
				this.mLinkParameterLinkText.setPlaceholderText(null);
				}
			}


		private TGF_TOptionsAdapter mParameterModel;
		/**
		 * The row as passed in, or null for a new row. Only its Name is read, to tell a rename
		 * from an unchanged name in yes().
		 */
		private Hashtable<String, Object> mOriginalParameter;
		private Hashtable<String, Object> mParameter;
		private TGC_TComboBox mType;
		private TGC_TTemplateTextField mWorkflowParameterName;
		private TGC_TRadioGroup2 mStyle;
		private TGC_TTemplateTextField mTextBoxPlaceholder;
		private TGC_TTemplateTextField mComboBoxPlaceholder;
		private TGC_TTemplateTextField mComboBoxValues;
		private TGC_TTemplateTextField mCheckBoxText;
		private TGC_TTemplateTextField mCheckBoxOffValue;
		private TGC_TTemplateTextField mCheckBoxOnValue;
		private TGC_TTemplateTextField mPrompt;
		private TGC_TTemplateTextField mInfoText;
		private TGC_TTemplateTextField mInfoParameterValue;
		private TGC_TTemplateTextField mInfoParameterPrompt;
		private TGC_TComboBox mLinkType;
		private TGC_TTemplateTextField mLinkParameterLinkText;
		private TGC_TTemplateTextField mLinkParameterPrompt;
		private TGC_TTemplateTextField mLinkTaskId;
		private TGC_TTemplateTextField mLinkUrl;
		private TGC_TParameterManager mParameterManager;
		}


	/**
	 * The dialog is modal, so setVisible(true) blocks until it closes. The result is the edited
	 * copy, or null after cancel.
	 */
	private class ParameterEditor implements TGC_TListTable.Editor
		{
		public Hashtable<String, Object> editValue(Window aParent, Hashtable<String, Object> aValue)
			{
			ParameterDialog tDialog = new ParameterDialog(aParent, aValue);
			tDialog.setVisible(true);
			return tDialog.getParameter();
			}
		}


	/**
	 * Builds the value column text from the row's Type. A Workflow row shows "<<wfp.ENC/>>", where
	 * ENC is T_TName.Encode of the name, if the name is fully resolved, or otherwise "[wfp.name]".
	 * An Info row shows its Value. A Link row shows its LinkText.
	 */
	private class ParameterValueFormatter implements BG_IFormatter<Hashtable<String, Object>>
		{
		public String getString(Hashtable<String, Object> aParameter)
			{
			String tValue;
			String tType = (String) aParameter.get("Type");


			if ("Workflow".equals(tType))
				{
				tValue = (String) aParameter.get("Name");
				tValue = (T_TName.IsFullyResolved(tValue)) ? "<<wfp." + T_TName.Encode(tValue) + "/>>" : "[wfp." + tValue + "]";
				}
			else if ("Info".equals(tType))
				{
				tValue = (String) aParameter.get("Value");
				}
			else if ("Link".equals(tType))
				{
				tValue = (String) aParameter.get("LinkText");
				// An empty or missing LinkText falls back by LinkType: External shows the LinkUrl,
				// Task shows the translated default caption, and any other LinkType shows "".
				if (tValue == null || tValue.isEmpty())
					{
					String tLinkType = (String) aParameter.get("LinkType");
					if ("External".equals(tLinkType))
						{
						tValue = (String) aParameter.get("LinkUrl");
						}
					else if ("Task".equals(tLinkType))
						{
						tValue = Loc.translate("td.ac.showintasksview");
						}
					else
						{
						tValue = "";
						}
					}
				}
			else
				{
				tValue = "";
				}
			return tValue;
			}
		}


	/**
	 * Builds the name column text. A Workflow row shows its Prompt, or its CheckBoxText when Style
	 * is "CheckBox", and falls back to Name when that is null or empty. Info and Link rows show
	 * their Prompt, and any other Type gives null.
	 */
	private class ParameterNameFormatter implements BG_IFormatter<Hashtable<String, Object>>
		{
		public String getString(Hashtable<String, Object> aParameter)
			{
			String tValue = null;

			String tType = (String) aParameter.get("Type");
			if ("Workflow".equals(tType))
				{
				tValue = (String) aParameter.get("Prompt");

				if ("CheckBox".equals((String) aParameter.get("Style")))
					{
					tValue = (String) aParameter.get("CheckBoxText");
					}

				if (tValue == null || tValue.isEmpty())
					{
					tValue = (String) aParameter.get("Name");
					}
				}
			else if ("Info".equals(tType))
				{
				tValue = (String) aParameter.get("Prompt");
				}
			else if ("Link".equals(tType))
				{
				tValue = (String) aParameter.get("Prompt");
				}

			return tValue;
			}
		}


	/**
	 * Maps the stored Type to a translated label. null gives "", and a Type outside Workflow, Info
	 * and Link gives null from the map.
	 */
	private class ParameterTypeFormatter implements BG_IFormatter<String>
		{
		public ParameterTypeFormatter()
			{
			this.mTypes.put("Workflow", Loc.translate("todo.type.workflowparameter"));
			this.mTypes.put("Info", Loc.translate("todo.type.info"));
			this.mTypes.put("Link", Loc.translate("todo.type.link"));
			}


		public String getString(String aValue)
			{
			if (aValue == null)
				{
				return "";
				}
			return this.mTypes.get(aValue);
			}


		private Map<String, String> mTypes = new Hashtable<String, String>();
		}


	/**
	 * Info and Link rows never count as equal to anything, so the table can hold any number of
	 * them. Two Workflow rows are equal when their Names match, which means the first row's Name
	 * must be non-null.
	 */
	private static class ParameterEqualityComparator implements TGC_TListTable.EqualityComparator
		{
		public boolean equals(Hashtable<String, Object> aParameter1, Hashtable<String, Object> aParameter2)
			{
			String tType1 = (String) aParameter1.get("Type");
			if ("Info".equals(tType1) || "Link".equals(tType1))
				{
				return false;
				}
			String tType2 = (String) aParameter2.get("Type");
			if ("Info".equals(tType2) || "Link".equals(tType2))
				{
				return false;
				}
			return ((String) aParameter1.get("Name")).equals((String) aParameter2.get("Name"));
			}
		}


	/**
	 * Blocks on a modal OutputDialog. A non-null result gets an ID before it returns to the table,
	 * and a cancelled dialog returns null.
	 */
	private class OutputEditor implements TGC_TListTable.Editor
		{
		public Hashtable<String, Object> editValue(Window aParent, Hashtable<String, Object> aValue)
			{
			OutputDialog tDialog = new OutputDialog(aParent, aValue);
			tDialog.setModal(true);
			tDialog.setVisible(true);

			Hashtable<String, Object> tOutput = tDialog.getOutput();
			if (tOutput != null)
				{
				// Generate unique ID, but only if it was not already created
				updateID(tOutput, (Vector<Hashtable<String, Object>>) mModel.getOption("OUTPUTS"));
				}
			return tOutput;
			}


		/**
		 * A row that already has an ID keeps it. Otherwise the ID starts from Name and is checked
		 * against every stored ID; a clash, or an ID equal to "Error" met during the scan, appends
		 * a random number from 0 to 99 and restarts the scan. For example, Name "Done" with a
		 * stored "Done" becomes something like "Done42", which is then checked again from the
		 * first row.
		 */
		private void updateID(Hashtable<String, Object> aOutput, Vector<Hashtable<String, Object>> aOutputs)
			{
			Random tRandom = new Random();

			if ((String) aOutput.get("ID") != null)
				{
				return;
				}
			String tID = (String) aOutput.get("Name");

			Iterator<Hashtable<String, Object>> tIterator = aOutputs.iterator();
			while (tIterator.hasNext())
				{
				Hashtable<String, Object> tStoredOutput = tIterator.next();
				String tStoredID = (String) tStoredOutput.get("ID");
				if (tStoredID.equals(tID) || "Error".equals(tID))
					{
					tID = tID + Integer.toString(tRandom.nextInt(100));
					tIterator = aOutputs.iterator(); // Restart
					}
				}
			aOutput.put("ID", tID);
			}
		}


	/**
	 * Modal editor for one OUTPUTS row. It binds straight to the hashtable it is given, or to a
	 * new one with defaults, and getOutput() returns null after cancel.
	 */
	private class OutputDialog extends BG_TOptionDialog
		{
		public OutputDialog(Window aParent, Hashtable<String, Object> aValue)
			{
			super(aParent);
			this.initialize(aValue);
			}


		public void cancel()
			{
			this.iOutput = null;
			super.cancel();
			}


		public Hashtable<String, Object> getOutput()
			{
			return this.iOutput;
			}


		private void initialize(Hashtable<String, Object> aValue)
			{
			this.setModal(true);
			this.setTitle(Loc.translate("todo.title.outputstate"));
			this.setHeightForWidth(true);

			this.iOutput = aValue;

			// A new row starts with the translated default name, an empty Description and Type
			// "OK", and the Yes button is relabelled as Add.
			if (this.iOutput == null)
				{
				this.iOutput = new Hashtable<String, Object>();
				this.iOutput.put("Name", Loc.translate("todo.output.name"));
				this.iOutput.put("Description", "");
				this.iOutput.put("Type", "OK");
				}

			TGF_TOptionsAdapter tOptionsAdapter = new TGF_TOptionsAdapter(this.iOutput);

			this.iName = new TGC_TTextField(tOptionsAdapter, "Name");
			this.iName.setColumns(25);
			this.iDescription = new TGC_TTextField(tOptionsAdapter, "Description");
			this.iDescription.setColumns(25);

			Vector<String> tTypeValues = new Vector<String>(Arrays.asList(new String[] {"OK", "Warning", "Error"}));
			// Captions are empty strings, so the type combo shows only the green, warning or error
			// node icon for "OK", "Warning" and "Error".
			String[] tTypeLabels = new String[] {"", "", ""};
			Icon[] tTypeIcons = new Icon[] {BG_TImageIcon.LoadImageFor("green_node"), BG_TImageIcon.LoadImageFor("warning_node"), BG_TImageIcon.LoadImageFor("error_node")};

			this.iType = new TGC_TComboBox(tOptionsAdapter, "Type", tTypeValues, tTypeLabels, tTypeIcons);
			this.iShowDialog = new TGC_TCheckBox(tOptionsAdapter, Loc.translate("todo.checkbox.showdialog"), "ShowDialog");
			// ShowDialog is stored as the strings "0" and "1", not as a Boolean, which is what the
			// unlocker below compares against.
			this.iShowDialog.setUseStringValues(new String[] {"0", "1"});

			this.iParameters = new TGC_TTagsField(tOptionsAdapter, "Parameters");
			this.iParameters.setLineSpacing(1);
			this.iParameters.setPlaceholderText(Loc.translate("todo.placeholder.allworkflowparameters"));
			this.iParameters.setTagsProvider(new ParametersTagsProvider());
			this.iParameters.setMultiline(true);
			this.iParameters.setColumns(10);
			this.iParameters.setRows(3);

			TGC_TParameterGroup tParameterGroup = new TGC_TParameterGroup(true);
			BG_TInfoPane tParameters = new BG_TInfoPane(this.iParameters.getScrollPane(), Loc.translate("todo.info.showdialogwithparameters"), BG_TInfoPane.ComponentPlacementPolicy.FILL_BOTH);

			TGC_TParameterContainer tName			= new TGC_TParameterContainer(tParameterGroup, this.iName, Loc.translate("todo.label.name"), true);
			TGC_TParameterContainer tDescription	= new TGC_TParameterContainer(tParameterGroup, this.iDescription, Loc.translate("todo.label.description"), true);
			TGC_TParameterContainer tType			= new TGC_TParameterContainer(tParameterGroup, this.iType, Loc.translate("todo.label.type"));
			TGC_TParameterContainer tActionParameters		= new TGC_TParameterContainer(tParameterGroup, tParameters, new JLabel(Loc.translate("todo.label.parameters")), 2);

			BG_TPageBox tContent = new BG_TPageBox();
			tContent.add(tName);
			tContent.add(tDescription);
			tContent.add(tType);
			tContent.add(TGC_TParameterSeparator.createGradientSeparator());
			tContent.add(new TGC_TParameterContainer(tParameterGroup, this.iShowDialog	));
			tContent.add(tActionParameters);

			this.setContent(tContent);

			this.iOutputDialogParameterManager = new TGC_TParameterManager();
			// The parameter tags field stays locked unless ShowDialog is "1".
			this.iOutputDialogParameterManager.addLocker(tActionParameters, new TGC_TParameterUnlocker(tOptionsAdapter, "ShowDialog", "1"));
			this.update();

			if (aValue == null)
				{
				this.getYesButton().setText(Loc.translate("applications.caption.ADD"));
				}

			this.getYesButton().setVisible(true);
			this.getCancelButton().setVisible(true);
			this.pack();
			this.setMinimumSize(this.getSize());
			this.setLocationRelativeTo(null);

			tOptionsAdapter.addOptionChangeListener(new OutputDialogOptionChangedHandler());
			}


		private void update()
			{
			this.iName.update();
			this.iDescription.update();
			this.iType.update();
			this.iShowDialog.update();
			this.iParameters.update();
			this.iOutputDialogParameterManager.update();
			}


		private TGC_TTextField iName;
		private TGC_TTextField iDescription;
		private TGC_TComboBox iType;
		private TGC_TCheckBox iShowDialog;
		private TGC_TTagsField iParameters;
		private Hashtable<String, Object> iOutput;
		private TGC_TParameterManager iOutputDialogParameterManager;


		/**
		 * Every option change in the dialog rechecks the ShowDialog unlocker, so ticking the
		 * checkbox immediately unlocks the parameters field.
		 */
		private class OutputDialogOptionChangedHandler implements TGF_IOptionChangeListener
			{
			public void optionChange(TGF_TOptionChangeEvent aEvent)
				{
				iOutputDialogParameterManager.update();
				}
			}

		/**
		 * Offers the Names of the Workflow rows in the panel's PARAMETERS as tags. The list is
		 * built on the first getTags() call and cached for the life of this dialog, so parameters
		 * added later appear only in a new dialog.
		 */
		private class ParametersTagsProvider implements BG_TTagsField.TagsProvider
			{
			public String[] getTags()
				{
				if (this.mTags == null)
					{
					List<String> tTags = new ArrayList<String>();

					Vector<Hashtable<String, Object>> tParameters = (Vector<Hashtable<String, Object>>) CP_TTaskPanel.this.mModel.getOption("PARAMETERS");
					if (tParameters != null)
						{
						for (Hashtable<String, Object> tParameter : tParameters)
							{
							String tType = (String) tParameter.get("Type");
							if (!"Workflow".equals(tType))
								{
								continue;
								}
							tTags.add((String) tParameter.get("Name"));
							}
						}

					this.mTags = new String[tTags.size()];
					tTags.toArray(this.mTags);
					}

				return this.mTags;
				}


			private String[] mTags;
			}
		}


	/**
	 * Locks the outputs container whenever the view options model does not allow output context
	 * changes. Its own mModel field hides the panel's field of the same name.
	 */
	private class OutputContextLocker implements TGC_ILocker
		{
		public OutputContextLocker(TGF_TAbstractOptionsModel aModel)
			{
			this.mModel = aModel;
			}


		public boolean isLocked()
			{
			if (this.mModel.getViewOptionsModel().areOutputContextChangesAllowed())
				{
				return false;
				}
			return true;
			}


		private TGF_TAbstractOptionsModel mModel;
		}


	/**
	 * Maps an output Type to an icon: "Warning" and "Error" get their own icons, and "OK", null or
	 * any other value get the green node icon. Each instance loads its three icons when it is
	 * created.
	 */
	private class OuputTypeIconProvider implements BG_IIconProvider<Hashtable<String, Object>>
		{
		private final Icon mOKIcon = BG_TImageIcon.LoadImageFor("green_node");
		private final Icon mWarningIcon = BG_TImageIcon.LoadImageFor("warning_node");
		private final Icon mErrorIcon = BG_TImageIcon.LoadImageFor("error_node");


		public Icon getIcon(Hashtable<String, Object> aUpper)
			{
			// Reads the Type entry of a table row, so an output row renders with the same icon as
			// its Type in the auto-release combo.
			return this.getIconOf((String) aUpper.get("Type"));
			}


		public Icon getPrototypeIcon()
			{
			return this.mOKIcon;
			}


		public Icon getIconOf(String aType)
			{
			if ("Warning".equals(aType))
				{
				return this.mWarningIcon;
				}
			if ("Error".equals(aType))
				{
				return this.mErrorIcon;
				}
			if ("OK".equals(aType))
				{
				return this.mOKIcon;
				}
			return this.mOKIcon; // Default icon
			}
		}


	/**
	 * An OUTPUTS change first writes the rows into the ticket, then rebuilds the auto-release
	 * choices, which read from the ticket. Reversing the order would show the old definitions.
	 */
	private class OptionChangedHandler implements TGF_IOptionChangeListener
		{
		public void optionChange(TGF_TOptionChangeEvent aEvent)
			{
			if ("OUTPUTS".equals(aEvent.getOptionName()))
				{
				updateOutputContextDefinitions(); // Save to AT_TTicket
				updateAutoReleaseOutputs();
				}
			else if ("DUE".equals(aEvent.getOptionName()))
				{
				Object tValue = aEvent.getNewValue();
				// Switching DUE to 7 sets DUETIME to the current time, so the newly revealed date
				// selector starts at now rather than an old value.
				if (tValue != null && ((Short) tValue).shortValue() == 7)
					{
					CP_TTaskPanel.this.getModel().setOption("DUETIME", new Date());
					CP_TTaskPanel.this.mExactDueDate.update();
					}
				}
			// Runs for every option change, so AUTORELEASE, DUE and the output context locker take
			// effect at once.
			CP_TTaskPanel.this.mParameterManager.update();
			}
		}


	private class OutputTable extends TGC_TListTable
		{
		public OutputTable(TGF_IOptions aOptions, String aOptionName, boolean aUseAutoLoadSave)
			{
			super(aOptions, aOptionName, aUseAutoLoadSave);
			this.setAllowPublicParameterSupport(false);
			}


		/**
		 * When every row is selected, removal is refused with an error; any smaller selection is
		 * removed normally, so at least one output row always remains.
		 */
		public void remove()
			{
			if (this.getTable().getSelectedRowCount() == this.getTable().getRowCount())
				{
				Msg.err(CP_TTaskPanel.this, Loc.translate("todo.error.atleastoneoutput"), null);
				return;
				}
			super.remove();
			}


		/**
		 * Reporting the preferred size as the minimum stops layouts from shrinking the outputs
		 * table below its preferred size.
		 */
		public Dimension getMinimumSize()
			{
			return getPreferredSize();
			}
		}


	/**
	 * Lists local users once per provider and caches the result; the aRefresh flag is ignored.
	 * mValues and mNames are parallel by index.
	 */
	private static class LocalUserListProvider extends TGC_TSmartCombo.TAbstractDataProvider
		{
		public Vector<?> getChoices(boolean aRefresh)
			{
			this.initialize();
			return this.mValues;
			}


		public String[] getLocalizedChoices(boolean aRefresh)
			{
			this.initialize();
			return this.mNames;
			}


		private void initialize()
			{
			// Retries while mNames is null. A failed getUsers() returns null, so the next call
			// starts again with a fresh value vector.
			if (this.mNames == null)
				{
				this.mValues = new Vector<String>();
				this.mNames = this.getUsers(this.mValues);
				}
			}


		private synchronized String[] getUsers(Vector<String> aValues)
			{
			try
				{
				BG_TList tList = new BG_TList();
				// Each user's name is parsed into user ID and domain and paired with its display
				// name, and the list is sorted by lower-case "userid@domain".
				List<A_TUser> tAllUsers = (List<A_TUser>) (List) UserInfo.getAllUsers();
				for (A_TUser tUser : tAllUsers)
					{
					BG_TUserInfo tOriginalInfo = BG_TUserInfo.FromString(tUser.getName());
					BG_TUserInfo tInfo = new BG_TUserInfo(tOriginalInfo.GetUserId(), tOriginalInfo.GetDomain(), tUser.getDisplayName(), "");
					tList.addElement(tInfo);
					}

				Vector<BG_TUserInfo> tUserInfoVector = tList.toVector();
				Collections.sort(tUserInfoVector, new UserInfoComparator());

				aValues.ensureCapacity(tUserInfoVector.size());

				// Two fixed entries come first, any user and task owner, followed by the sorted
				// users. Three users give arrays of length 5, with user names at indexes 2 to 4
				// shown through toUIString relative to the current host.
				String[] tNames = new String[tList.size() + 2];
				tNames[0] = Loc.translate("todo.caption.anyuser");
				aValues.addElement(TD_IIF.sAnyUser.toString2());
				tNames[1] = Loc.translate("todo.cap.owner");
				aValues.addElement(TD_IIF.sTaskOwner.toString2());
				String tHost = BG_TResourceContainer.getInstance().GetHost();
				int i = 2;
				for (Enumeration<BG_TUserInfo> tEnumeration = tUserInfoVector.elements(); tEnumeration.hasMoreElements();)
					{
					BG_TUserInfo tUserInfo = tEnumeration.nextElement();
					tNames[i++] = tUserInfo.toUIString(tHost);
					aValues.addElement(tUserInfo.toString2());
					}
				return tNames;
				}
			catch (Exception e)
				{
				e.printStackTrace();
				return null;
				}
			}


		/**
		 * Orders users by "userid@domain" in lower case, compared without case.
		 */
		private static class UserInfoComparator implements Comparator<BG_TUserInfo>
			{
			public int compare(BG_TUserInfo aFirstUserInfo, BG_TUserInfo aSecondUserInfo)
				{
				return (aFirstUserInfo.GetUserId().toLowerCase() + "@" + aFirstUserInfo.GetDomain().toLowerCase()).compareToIgnoreCase(aSecondUserInfo.GetUserId().toLowerCase() + "@" + aSecondUserInfo.GetDomain().toLowerCase());
				}
			}


		private Vector<String> mValues;
		private String[] mNames;
		}

	/**
	 * Lists cloud users once per provider and caches them. Values and shown captions are both the
	 * users' email addresses, after the same two fixed entries as the local provider; the aRefresh
	 * flag is ignored.
	 */
	private static class CloudUserListProvider extends TGC_TSmartCombo.TAbstractDataProvider
		{
		public Vector<?> getChoices(boolean aRefresh)
			{
			this.initialize();

			return mValues;
			}


		public String[] getLocalizedChoices(boolean aRefresh)
			{
			this.initialize();

			return mLocalizedValues;
			}


		private void initialize()
			{
			// mValues is set only after a full build, and getAllUsers() never throws, so the list
			// is built only once per provider.
			if (this.mValues != null)
				{
				return;
				}

			List<CM_TUserEntry> tAllUsers = getAllUsers();

			mValues = new Vector<String>(tAllUsers.size() + 2);
			mValues.add(TD_IIF.sAnyUser.toString2());
			mValues.add(TD_IIF.sTaskOwner.toString2());
			for (CM_TUserEntry tUserEntry : tAllUsers)
				{
				mValues.add(tUserEntry.getEmail());
				}

			Vector<String> tLocalizedValues = new Vector<String>(tAllUsers.size() + 2);
			tLocalizedValues.add(Loc.translate("todo.caption.anyuser"));
			tLocalizedValues.add(Loc.translate("todo.cap.owner"));
			for (CM_TUserEntry tUserEntry : tAllUsers)
				{
				tLocalizedValues.add(tUserEntry.getEmail());
				}

			mLocalizedValues = new String[tLocalizedValues.size()];
			tLocalizedValues.toArray(mLocalizedValues);
			}


		/**
		 * Reads users in pages of 100 sorted by "email"; the first call also returns the total
		 * count. For a total of 250, the calls cover rows 0, 100 and 200, and paging stops once
		 * endRow (299) is not below 250.
		 */
		public static List<CM_TUserEntry> getAllUsers()
			{
			try
				{
				CM_TProxy tProxy = BG_TResourceContainer.getInstance().getResource(CM_TProxy.class);
				List<CM_TUserEntry> tAllUsers = new ArrayList<CM_TUserEntry>();
				int tPageSize = 100;
				int startRow = 0;
				int endRow = startRow + tPageSize - 1;
				int tTotalCount = tProxy.ListUsersInCloud(tAllUsers, startRow, tPageSize, "email", null);
				while (endRow < tTotalCount)
					{
					startRow += tPageSize;
					endRow += tPageSize;
					List<CM_TUserEntry> pagedUsers = new ArrayList<CM_TUserEntry>();
					tProxy.ListUsersInCloud(pagedUsers, startRow, tPageSize, "email", null);
					tAllUsers.addAll(pagedUsers);
					}
				return tAllUsers;
				}
			catch (Exception e)
				{
				e.printStackTrace();
				}

			return new ArrayList<CM_TUserEntry>();
			}


		private Vector<String> mValues;
		private String[] mLocalizedValues;
		}
	}
