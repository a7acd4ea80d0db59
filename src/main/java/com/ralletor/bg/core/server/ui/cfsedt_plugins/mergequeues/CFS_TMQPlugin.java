/*
 * Provides an admin configuration page for merge queues, shown as four tabs (setup, reporting,
 * test strips, frames) and stored as one tree at CFS_PATH on the config server. GetConfigPanel
 * must build the widgets before RecallConfigPanel fills them from the stored tree and records a
 * Values snapshot as the baseline. Consolidate takes a fresh snapshot and asks to save only if it
 * differs from the baseline or either table reports itself dirty. After a save it writes the tree
 * back, makes the new snapshot the baseline and broadcasts the new config. Listeners keep the
 * grouping toggles, the rule templates, the grouping attributes and the known test strip IDs in
 * step with user edits.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.mergequeues;

import com.ralletor.bg.core.expose.Frip2JDF.fph.MQ_TQEntryWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_IIF;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldPane;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.general.predicate.BG_IStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TDefaultStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TMeasureRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITicketProxy;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TActions;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketMonitor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketPickDialog;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TStringRule;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class CFS_TMQPlugin extends CFS_TDefaultDummyPlugIn
{
	/**
	 * Registers the localization databases used by the translate keys below; a failure is only
	 * printed, so the class still loads and untranslated keys may show.
	 */
	static
	{
		try
		{
			Loc.addDatabase("cfsmergequeues");
			Loc.addDatabase("devices");
			Loc.addDatabase("mergequeues");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Config server path of the tree that RecallConfigPanel reads and Consolidate replaces with
	 * SetAt.
	 */
	private static final String CFS_PATH = "/Resources/PilotPlus/MergeQueueSetup";
	/**
	 * Number of user-named custom fields; it sizes the name and toggle arrays and sets the 1-based
	 * suffixes of the CustomFieldN, GroupOnCustomFieldN and GroupingKeyN keys.
	 */
	private static final int CUSTOM_FIELD_COUNT = 5;
	private JPanel mPanel;
	private BG_TBG_TURL mOutputFolderField;
	private JCheckBox mAutoCleanupEnabled;
	private BG_TFormattedTextField mAutoCleanupDays;
	private BG_TFormattedTextField mAutoCleanupHours;
	private JPanel mAutoCleanupContainer;
	private JTextField[] mNameFields;
	private JCheckBox[] mGroupingToggles;
	private JCheckBox mGroupOnCustomerToggle;
	private WorkflowSelector mWhenExposed;
	private WorkflowSelector mWhenJobDone;
	private WorkflowSelector mWhenSubmitted;
	private WorkflowSelector mWhenCut;
	private WorkflowSelector mWhenReadyForCutting;
	private CFS_TMQTestStripsTable mTestStrips;
	private CFS_TMQTestStripsRulesTable mTestStripRules;
	private CFS_TMQFramesTable mFrames;
	/**
	 * Baseline for dirty checks: taken at the end of RecallConfigPanel and replaced after each
	 * save; null until the first recall.
	 */
	private Values mOriginalValues;

	public CFS_TMQPlugin()
	{
		super(Loc.translate("cfsmergequeues.caption.MERGE_QUEUES"), new BG_TImageIcon("Config_Plate-Merger"));
	}

	/**
	 * Returns a fixed license key string for this plugin.
	 */
	@Override
	public String GetLicense()
	{
		return "ae_cdi_integration_view";
	}

	@Override
	public CFS_IPlugIn.AccessLevel GetAccessLevel()
	{
		return CFS_IPlugIn.AccessLevel.ADMIN;
	}

	/**
	 * Builds the panel lazily on the first call and returns the same instance afterwards, so every
	 * widget field stays null until this runs.
	 */
	@Override
	public JPanel GetConfigPanel()
	{
		if (mPanel == null)
		{
			mPanel = createConfigPanel();
		}
		return mPanel;
	}

	/**
	 * Copies the stored tree into the widgets; every field it touches comes from
	 * createConfigPanel, so GetConfigPanel must run first. An exception anywhere in the try block
	 * stops loading at that point, but the baseline snapshot below is still taken from whatever
	 * the widgets then hold.
	 */
	@Override
	public void RecallConfigPanel(JPanel aPanel)
	{
		CFS_TProxy configServer = Finder.getConfigServer();

		try
		{
			BG_TTree config = (BG_TTree) configServer.Get(CFS_PATH);

			BG_TURL outputFolder = (BG_TURL) config.GetDataOfChild("OutputFolder");
			// A stored folder also becomes the browse start point; without one the field is
			// cleared.
			if (outputFolder != null)
			{
				mOutputFolderField.SetBrowseStartPoint(outputFolder, null);
				mOutputFolderField.update(outputFolder, null);
			}
			else
			{
				mOutputFolderField.update(null, null);
			}

			Boolean autoCleanup = (Boolean) config.GetDataOfChild("AutoClean");
			mAutoCleanupEnabled.setSelected(Boolean.TRUE.equals(autoCleanup));
			mAutoCleanupContainer.setEnabled(Boolean.TRUE.equals(autoCleanup));

			// Defaults to 72 hours when the value is missing or the cast fails, which shows as 3
			// days and 0 hours.
			int autoCleanupHours = 3 * 24;
			try
			{
				Number autoCleanupHoursValue = (Number) config.GetDataOfChild("AutoCleanOlderThan");
				if (autoCleanupHoursValue != null)
				{
					autoCleanupHours = autoCleanupHoursValue.intValue();
				}
			}
			catch (Exception aEx)
			{
				aEx.printStackTrace();
			}
			// Splits stored hours into whole days and a remainder, e.g. 50 hours gives 50 / 24 = 2
			// days and 50 % 24 = 2 hours.
			mAutoCleanupDays.setValue(autoCleanupHours / 24);
			mAutoCleanupHours.setValue(autoCleanupHours % 24);

			// Missing names and grouping flags reset the widgets to blank and unchecked, so values
			// from an earlier recall do not persist.
			for (int i = 0; i < CUSTOM_FIELD_COUNT; ++i)
			{
				String customFieldName = (String) config.GetDataOfChild("CustomField" + (i + 1));
				if (customFieldName != null)
				{
					mNameFields[i].setText(customFieldName);
				}
				else
				{
					mNameFields[i].setText("");
				}
				Boolean groupOnKey = (Boolean) config.GetDataOfChild("GroupOnCustomField" + (i + 1));
				if (groupOnKey != null)
				{
					mGroupingToggles[i].setSelected(groupOnKey);
				}
				else
				{
					mGroupingToggles[i].setSelected(false);
				}
			}

			Boolean groupOnCustomer = (Boolean) config.GetDataOfChild("GroupOnCustomer");
			if (groupOnCustomer != null)
			{
				mGroupOnCustomerToggle.setSelected(groupOnCustomer);
			}
			else
			{
				mGroupOnCustomerToggle.setSelected(false);
			}

			// Stored values are passed through as is; WorkflowSelector only resolves those that
			// begin with its ticket prefix.
			String ticketID = (String) config.GetDataOfChild("whenExposed");
			mWhenExposed.setSelectedWorkflow(ticketID);

			ticketID = (String) config.GetDataOfChild("whenJobDone");
			mWhenJobDone.setSelectedWorkflow(ticketID);

			ticketID = (String) config.GetDataOfChild("whenSubmitted");
			mWhenSubmitted.setSelectedWorkflow(ticketID);

			ticketID = (String) config.GetDataOfChild("whenCut");
			mWhenCut.setSelectedWorkflow(ticketID);

			ticketID = (String) config.GetDataOfChild("whenReadyForCutting");
			mWhenReadyForCutting.setSelectedWorkflow(ticketID);

			Vector rules = (Vector) config.GetDataOfChild("TestStripRules");
			// Templates are rebuilt here because they depend on the custom field names just
			// loaded, and the grouping attributes depend on the toggles just loaded.
			mTestStripRules.setRules(rules);
			mTestStripRules.setTemplates(getTemplates());
			mTestStripRules.setGroupingAttributes(getGroupingAttributes());

			Vector frames = (Vector) config.GetDataOfChild("Frames");
			mFrames.setFrames(frames);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// The snapshot is taken before the unlicensed reporting selectors are blanked, so the
		// baseline keeps the workflows that are really stored.
		mOriginalValues = new Values(mOutputFolderField, mAutoCleanupEnabled, mAutoCleanupDays, mAutoCleanupHours, mNameFields, mGroupingToggles, mGroupOnCustomerToggle, mWhenExposed, mWhenJobDone, mWhenSubmitted, mWhenCut, mWhenReadyForCutting);

		// Without a reporting license the reporting selectors show nothing; Consolidate puts the
		// stored values back so this blanking is neither seen as a change nor saved.
		if (!hasReportingLicense())
		{
			mWhenExposed.setSelectedWorkflow("");
			mWhenJobDone.setSelectedWorkflow("");
			mWhenSubmitted.setSelectedWorkflow("");
			mWhenCut.setSelectedWorkflow("");
		}

		// A grouping toggle is usable only when its field has a name; the check uses the trimmed
		// names from the snapshot.
		for (int i = 0; i < CUSTOM_FIELD_COUNT; ++i)
		{
			mGroupingToggles[i].setEnabled(!mOriginalValues.mNames[i].isEmpty());
		}

		// Makes the cleanup duration row follow the checkbox from now on.
		mAutoCleanupEnabled.addActionListener(new ToggleAutoCleanupHandler());
	}

	/**
	 * Saves the page if anything changed and the user agrees; the returned string is always null.
	 */
	@Override
	public String Consolidate() throws Exception
	{
		String result = null;

		Values values = new Values(mOutputFolderField, mAutoCleanupEnabled, mAutoCleanupDays, mAutoCleanupHours, mNameFields, mGroupingToggles, mGroupOnCustomerToggle, mWhenExposed, mWhenJobDone, mWhenSubmitted, mWhenCut, mWhenReadyForCutting);
		// Restores the stored reporting workflows that RecallConfigPanel blanked, so they survive
		// a save made without the license.
		if (!hasReportingLicense())
		{
			values.mWhenExposed = mOriginalValues.mWhenExposed;
			values.mWhenJobDone = mOriginalValues.mWhenJobDone;
			values.mWhenSubmitted = mOriginalValues.mWhenSubmitted;
			values.mWhenCut = mOriginalValues.mWhenCut;
		}
		if (values.isDirty(mOriginalValues) || mTestStripRules.isDirty() || mFrames.isDirty())
		{
			int result2 = Msg.yesno(mPanel, Loc.translate("cfsedt.msg.Confirm_save"), new Object[0]);
			// Any answer other than 1 from the dialog goes on to save.
			if (result2 != 1)
			{
				CFS_TProxy configServer = Finder.getConfigServer();
				// Works on the object returned by UTL_TObjectCopier.Copy, not on the tree from
				// Get, and starts from the stored tree so keys this page does not manage stay in
				// place.
				BG_TTree config = (BG_TTree) UTL_TObjectCopier.Copy((BG_TTree) configServer.Get(CFS_PATH));
				config.Add("OutputFolder", (values.mOutputFolder != null) ? new BG_TTree(values.mOutputFolder) : null);
				config.Add("AutoClean", new BG_TTree(mAutoCleanupEnabled.isSelected()));
				Number days = (Number) mAutoCleanupDays.getValue();
				Number hours = (Number) mAutoCleanupHours.getValue();
				// Merges the two fields back into hours as Values does; either field may be empty,
				// e.g. 2 days and an empty hours field give 48.
				int totalHours = 0;
				if (days != null)
				{
					totalHours += days.intValue() * 24;
				}
				if (hours != null)
				{
					totalHours += hours.intValue();
				}
				config.Add("AutoCleanOlderThan", new BG_TTree(totalHours));
				for (int i = 0; i < CUSTOM_FIELD_COUNT; ++i)
				{
					// Blank names remove their key so RecallConfigPanel later sees null and shows
					// an empty field; the grouping flag is written in both cases.
					if (!values.mNames[i].isEmpty())
					{
						config.Add("CustomField" + (i + 1), new BG_TTree(values.mNames[i]));
					}
					else
					{
						config.Remove("CustomField" + (i + 1));
					}
					config.Add("GroupOnCustomField" + (i + 1), new BG_TTree(values.mGrouping[i]));
				}
				config.Add("GroupOnCustomer", new BG_TTree(values.mGroupOnCustomer));
				config.Add("whenExposed", new BG_TTree(values.mWhenExposed));
				config.Add("whenJobDone", new BG_TTree(values.mWhenJobDone));
				config.Add("whenSubmitted", new BG_TTree(values.mWhenSubmitted));
				config.Add("whenCut", new BG_TTree(values.mWhenCut));
				config.Add("whenReadyForCutting", new BG_TTree(values.mWhenReadyForCutting));
				config.Add("TestStripRules", new BG_TTree(mTestStripRules.getRules()));
				config.Add("Frames", new BG_TTree(mFrames.getFrames()));
				configServer.SetAt(CFS_PATH, config);

				// The saved snapshot and the cleared table flags become the new baseline, so a
				// second Consolidate with no edits asks nothing.
				mOriginalValues = values;
				mTestStripRules.setDirty(false);
				mFrames.setDirty(false);

				{
					// Notifies listeners through the event broadcaster with a type, an operation
					// name and the tree just saved.
					Hashtable configData = new Hashtable(3);
					configData.put("Type", "MQPlugIn");
					configData.put("Operation", "MQConfigChanged");
					configData.put("Config", config);
					Finder.getEBListener().Broadcast(configData);
				}
			}
		}

		return result;
	}

	// -------------------------------------------------------------------------------------------
	// Private
	// -------------------------------------------------------------------------------------------

	private JPanel createConfigPanel()
	{
		// Integer format without grouping separators, so the day and hour fields accept and show
		// whole numbers only.
		NumberFormat wholeNumberFormat = NumberFormat.getIntegerInstance();
		wholeNumberFormat.setGroupingUsed(false);

		mOutputFolderField = new OutputFolderField();
		mOutputFolderField.SetDirOnly(true);
		mOutputFolderField.setMinimumSize(mOutputFolderField.getPreferredSize());

		mAutoCleanupEnabled = new BG_TCheckBox(Loc.translate("cfsmergequeues.label.AUTO_CLEAN_UP"));
		mAutoCleanupEnabled.setOpaque(false);

		mAutoCleanupDays = new BG_TFormattedTextField();
		mAutoCleanupDays.setFormat(wholeNumberFormat);
		mAutoCleanupHours = new BG_TFormattedTextField();
		mAutoCleanupHours.setFormat(wholeNumberFormat);

		// One handler instance is shared by all custom field toggles and the customer toggle,
		// since each change rebuilds the whole attribute list.
		ToggleGroupingHandler toggleGroupingHandler = new ToggleGroupingHandler();
		mNameFields = new JTextField[CUSTOM_FIELD_COUNT];
		mGroupingToggles = new JCheckBox[CUSTOM_FIELD_COUNT];
		for (int i = 0; i < CUSTOM_FIELD_COUNT; ++i)
		{
			JTextField nameField = new BG_TTextField(30);
			// Each name field gets a listener bound to its own index so edits re-enable the
			// matching toggle and rename its template.
			nameField.getDocument().addDocumentListener(new NameFieldDocumentHandler(i));
			JCheckBox groupingToggle = new BG_TCheckBox(Loc.translate("cfsmergequeues.checkbox.USE_AS_GROUPING_KEY"));
			groupingToggle.setOpaque(false);
			groupingToggle.addActionListener(toggleGroupingHandler);
			mNameFields[i] = nameField;
			mGroupingToggles[i] = groupingToggle;
		}

		mGroupOnCustomerToggle = new BG_TCheckBox(Loc.translate("cfsmergequeues.checkbox.USE_CUSTOMER_AS_GROUPING_KEY"));
		mGroupOnCustomerToggle.setOpaque(false);
		mGroupOnCustomerToggle.addActionListener(toggleGroupingHandler);

		// All five selectors are created even when their rows are left out below, so
		// RecallConfigPanel, Values and Consolidate can always read and write them.
		mWhenExposed = new WorkflowSelector(BG_TResourceContainer.getInstance());
		mWhenJobDone = new WorkflowSelector(BG_TResourceContainer.getInstance());
		mWhenSubmitted = new WorkflowSelector(BG_TResourceContainer.getInstance());
		mWhenCut = new WorkflowSelector(BG_TResourceContainer.getInstance());
		mWhenReadyForCutting = new WorkflowSelector(BG_TResourceContainer.getInstance());

		BG_TParameterGroup setupGroup = new BG_TParameterGroup(true);
		{
			BG_TParameterBox autoCleanupValues = new BG_TParameterBox();
			autoCleanupValues.add(mAutoCleanupDays);
			autoCleanupValues.add(new JLabel(" " + Loc.translate("cfsmergequeues.sentence.DAYS_AND") + " "));
			autoCleanupValues.add(mAutoCleanupHours);
			autoCleanupValues.add(new JLabel(" " + Loc.translate("cfsmergequeues.sentence.HOURS")));
			// Starts disabled; RecallConfigPanel and ToggleAutoCleanupHandler later set its state
			// from the checkbox.
			autoCleanupValues.setEnabled(false);
			mAutoCleanupContainer = new BG_TParameterContainer(setupGroup, autoCleanupValues, new JLabel(Loc.translate("cfsmergequeues.label.AUTO_CLEAN_AFTER")), 1);
		}

		BG_TPageBox setupPage = new BG_TPageBox();
		{
			setupPage.add(new BG_TParameterContainer(setupGroup, mOutputFolderField, new JLabel(Loc.translate("cfsmergequeues.label.OUTPUT_FOLDER")), 1));
			setupPage.add(new BG_TParameterContainer(setupGroup, mAutoCleanupEnabled, null));
			setupPage.add(mAutoCleanupContainer);
			setupPage.add(BG_TParameterSeparator.createGradientSeparator());
			for (int i = 0; i < CUSTOM_FIELD_COUNT; ++i)
			{
				BG_TParameterBox group = new BG_TParameterBox();
				group.add(mNameFields[i]);
				group.add(Box.createHorizontalStrut(5));
				group.add(mGroupingToggles[i]);
				JLabel label = new JLabel(Loc.translate("cfsmergequeues.label.NAME_CUSTOM_FIELD", (i + 1)));
				setupPage.add(new BG_TParameterContainer(setupGroup, group, label, 1));
			}
			setupPage.add(new BG_TParameterContainer(setupGroup, mGroupOnCustomerToggle));

			// The cutting workflow row is added only when the aecuttingworkflow feature is
			// present; otherwise its selector is never shown but its value is still loaded and
			// saved.
			if (BG_TPerm.FlexInfo("aecuttingworkflow"))
			{
				setupPage.add(BG_TParameterSeparator.createGradientSeparator());

				JLabel readyForCuttingLabel = new JLabel(Loc.translate("cfsmergequeues.label.CUTTING_WORKFLOW"));
				mWhenReadyForCutting.setWorkflowLabel(readyForCuttingLabel);
				setupPage.add(new BG_TParameterContainer(setupGroup, mWhenReadyForCutting, readyForCuttingLabel, 1));
				setupPage.add(new BG_TParameterContainer(setupGroup, new BG_TInfoTextArea(Loc.translate("cfsmergequeues.info.CUTTING_WORKFLOW")), null, 1));
			}
		}

		BG_TParameterGroup reportingGroup = new BG_TParameterGroup(true);
		BG_TPageBox reportingPage = new BG_TPageBox();
		{
			// Without the reporting license an info note heads the tab and the selectors are
			// disabled but still show their rows.
			boolean hasLicense = hasReportingLicense();
			if (!hasLicense)
			{
				BG_TInfoTextArea infoArea = new BG_TInfoTextArea(Loc.translate("cfsmergequeues.info.NO_REPORTING_LIC"));
				reportingPage.add(new BG_TParameterContainer(new BG_TParameterGroup(true), infoArea, new JLabel(BG_TImageIcon.LoadImageFor("info_14x14")), 1));
				reportingPage.add(BG_TParameterSeparator.createGradientSeparator());
			}

			JLabel whenSubmittedLabel = new JLabel(Loc.translate("cfsmergequeues.lab.whenmpsubmitted"));
			reportingPage.add(new BG_TParameterContainer(reportingGroup, mWhenSubmitted, whenSubmittedLabel, 1));
			// The label is attached before setEnabled so the override also greys out the label.
			mWhenSubmitted.setWorkflowLabel(whenSubmittedLabel);
			mWhenSubmitted.setEnabled(hasLicense);

			JLabel whenExposedLabel = new JLabel(Loc.translate("cfsmergequeues.lab.whenmpexposed"));
			reportingPage.add(new BG_TParameterContainer(reportingGroup, mWhenExposed, whenExposedLabel, 1));
			mWhenExposed.setWorkflowLabel(whenExposedLabel);
			mWhenExposed.setEnabled(hasLicense);

			JLabel whenJobDoneLabel = new JLabel(Loc.translate("cfsmergequeues.lab.whenjobdone"));
			reportingPage.add(new BG_TParameterContainer(reportingGroup, mWhenJobDone, whenJobDoneLabel, 1));
			mWhenJobDone.setWorkflowLabel(whenJobDoneLabel);
			mWhenJobDone.setEnabled(hasLicense);

			if (BG_TPerm.FlexInfo("aecuttingworkflow"))
			{
				JLabel whenCutLabel = new JLabel(Loc.translate("cfsmergequeues.lab.whenmpcut"));
				reportingPage.add(new BG_TParameterContainer(reportingGroup, mWhenCut, whenCutLabel, 1));
				mWhenCut.setWorkflowLabel(whenCutLabel);
				mWhenCut.setEnabled(hasLicense);
			}
		}

		JPanel setupContainer = new JPanel(new BorderLayout());
		setupContainer.setOpaque(false);
		setupContainer.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		setupContainer.add(setupPage, BorderLayout.PAGE_START);

		JPanel reportingContainer = new JPanel(new BorderLayout());
		reportingContainer.setOpaque(false);
		reportingContainer.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		reportingContainer.add(reportingPage, BorderLayout.PAGE_START);

		mTestStrips = new CFS_TMQTestStripsTable();
		// Starter templates for building the rules table; RecallConfigPanel replaces them with the
		// full list from getTemplates.
		BG_TTemplate[] templates =
			new BG_TTemplate[]
		{ new BG_TTemplate(PL_IIF.sMQImgsCols[23], Loc.translate("devices.attribute.RESOLUTION"), null, BG_TMeasureRule.class), new BG_TTemplate(PL_IIF.sMQImgsCols[24], Loc.translate("devices.attribute.IMAGING_TECHNOLOGY"), null, BG_TStringRule.class), new BG_TTemplate(PL_IIF.sMQImgsCols[25], Loc.translate("devices.attribute.CUT_WORKFLOW"), null, BG_TStringRule.class) };
		{
			// The default rule for new rows is active, named "Untitled" and holds one AND group
			// with a single comparison on the first template's column using a new BG_TMeasureRule.
			BG_IPredicate[] predicates =
				new BG_IPredicate[]
			{ new BG_TComparisonPredicate(PL_IIF.sMQImgsCols[23], new BG_TMeasureRule()) };
			BG_TCompoundPredicate predicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, predicates);
			Hashtable defaultRule = new Hashtable();
			defaultRule.put("Active", Boolean.TRUE);
			defaultRule.put("Name", "Untitled");
			defaultRule.put("Predicate", predicate);
			mTestStripRules = new CFS_TMQTestStripsRulesTable(templates, defaultRule);
		}
		JPanel testStripsContainer = new BG_TPageBox();
		testStripsContainer.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		testStripsContainer.add(mTestStrips, "Vertical");
		testStripsContainer.add(mTestStripRules, "Horizontal");

		mFrames = new CFS_TMQFramesTable();
		JPanel framesContainer = new BG_TPageBox();
		framesContainer.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		framesContainer.add(mFrames, "Vertical");

		BG_TTabbedPane tabs = new BG_TTabbedPane();
		tabs.addTab(Loc.translate("cfsmergequeues.tabtitle.SETUP"), setupContainer);
		tabs.addTab(Loc.translate("cfsmergequeues.tabtitle.REPORTING"), reportingContainer);
		tabs.addTab(Loc.translate("cfsmergequeues.tabtitle.TEST_STRIPS"), testStripsContainer);
		tabs.addTab(Loc.translate("cfsmergequeues.tabtitle.FRAMES"), framesContainer);

		JPanel result = new JPanel();
		result.setLayout(new BorderLayout());
		result.add(tabs, BorderLayout.CENTER);

		// Seeds the rule table with the current strip IDs before the listener is added, so the
		// initial rows are counted once here and later changes through the listener.
		updateTestStrips();
		mTestStrips.getModel().addTableModelListener(new TestStripsHandler());

		return result;
	}

	/**
	 * Lists the rule templates: six fixed attributes followed by one per custom field. A custom
	 * template has ID GroupingKeyN (e.g. index 0 gives GroupingKey1) and uses the field text as
	 * its label, or the localized GROUPING_KEY_N label when the text is blank after trimming. The
	 * label itself is the untrimmed text.
	 */
	private BG_TTemplate[] getTemplates()
	{
		List<BG_TTemplate> result = new ArrayList<BG_TTemplate>();
		// Only the first two templates carry renderers, the first with a pixels per inch unit and
		// the second with a picker over a fixed list of values.
		result.add(new BG_TTemplate(PL_IIF.sMQImgsCols[23], Loc.translate("devices.attribute.RESOLUTION"), null, BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getPixelsPerInchUnit())));
		result.add(new BG_TTemplate(PL_IIF.sMQImgsCols[24], Loc.translate("devices.attribute.IMAGING_TECHNOLOGY"), null, BG_TStringRule.class, new BG_TStringRuleRenderer(createImagingTechnologyStringProvider())));
		result.add(new BG_TTemplate(PL_IIF.sMQImgsCols[25], Loc.translate("devices.attribute.CUT_WORKFLOW"), null, BG_TStringRule.class));
		result.add(new BG_TTemplate(PL_IIF.sMQImgsCols[7], Loc.translate("devices.attribute.CUSTOMER_ID"), null, BG_TStringRule.class));
		result.add(new BG_TTemplate(PL_IIF.sMQImgsCols[8], Loc.translate("devices.attribute.CUSTOMER_NAME"), null, BG_TStringRule.class));
		result.add(new BG_TTemplate(PL_IIF.sMQsCols[1], Loc.translate("devices.attribute.PLATE_TYPE"), null, BG_TStringRule.class));
		for (int i = 0; i < CUSTOM_FIELD_COUNT; ++i)
		{
			String id = "GroupingKey" + (i + 1);
			String name = mNameFields[i].getText();
			if (name == null || name.trim().isEmpty())
			{
				name = Loc.translate("devices.attribute.GROUPING_KEY_" + (1 + i));
			}
			result.add(new BG_TTemplate(id, name, null, BG_TStringRule.class));
		}
		BG_TTemplate[] resultArray = new BG_TTemplate[result.size()];
		result.toArray(resultArray);
		return resultArray;
	}

	/**
	 * Builds the picker data for imaging technology rules: a localized title and column name plus
	 * a fixed list of five values.
	 */
	private static BG_IStringProvider createImagingTechnologyStringProvider()
	{
		String title = Loc.translate("devices.title.SELECT_AN_IMAGING_TECHNOLOGY");
		String columnName = Loc.translate("devices.column.IMAGING_TECHNOLOGY");
		String[] values =
			new String[]
		{ "Standard", "Pixel+", "Full-HD", "Round Top", "XPS Crystal UV" };
		return new BG_TDefaultStringProvider(title, columnName, values);
	}

	/**
	 * Lists the attributes that test strip rules can group on: four fixed columns, the two
	 * customer columns when the customer toggle is on, and GroupingKeyN for each selected custom
	 * toggle. For example, with the customer toggle on and toggles 2 and 5 selected, the result
	 * has 8 entries ending with GroupingKey2 and GroupingKey5. Only the selected state is read,
	 * not whether a toggle is enabled.
	 */
	private String[] getGroupingAttributes()
	{
		List<String> result = new ArrayList<String>();
		result.add(PL_IIF.sMQImgsCols[23]);
		result.add(PL_IIF.sMQImgsCols[24]);
		result.add(PL_IIF.sMQImgsCols[25]);
		result.add(PL_IIF.sMQsCols[1]);
		if (mGroupOnCustomerToggle.isSelected())
		{
			result.add(PL_IIF.sMQImgsCols[7]);
			result.add(PL_IIF.sMQImgsCols[8]);
		}
		for (int i = 0; i < CUSTOM_FIELD_COUNT; ++i)
		{
			if (mGroupingToggles[i].isSelected())
			{
				result.add("GroupingKey" + (i + 1));
			}
		}
		String[] resultArray = new String[result.size()];
		result.toArray(resultArray);
		return resultArray;
	}

	/**
	 * Collects the IDs of the wrappers in column 0 of the strips table into a set, so duplicates
	 * collapse, and hands them to the rules table; an empty table gives an empty set.
	 */
	private void updateTestStrips()
	{
		Set stripIDs = new HashSet();
		TableModel model = mTestStrips.getModel();
		int rowCount = model.getRowCount();
		for (int i = 0; i < rowCount; ++i)
		{
			MQ_TQEntryWrapper stripWrapper = (MQ_TQEntryWrapper) model.getValueAt(i, 0);
			stripIDs.add(stripWrapper.getId());
		}
		mTestStripRules.setTestStripIds(stripIDs);
	}

	/**
	 * True when either of the two merge reporting features is licensed; it decides both the
	 * reporting tab state and whether stored reporting workflows are kept on save.
	 */
	private static boolean hasReportingLicense()
	{
		return BG_TPerm.FlexInfo("aemergereporting") || BG_TPerm.FlexInfo("aeautomerging");
	}

	/**
	 * Immutable in practice snapshot of the setup and reporting widgets used for dirty checks and
	 * for saving; the two tables track their own dirty flags instead.
	 */
	private static class Values
	{
		private BG_TURL mOutputFolder;
		private boolean mAutoCleanEnabled;
		private int mAutoCleanTotalHours;
		private String[] mNames;
		private boolean[] mGrouping;
		private boolean mGroupOnCustomer;
		private String mWhenExposed;
		private String mWhenJobDone;
		private String mWhenSubmitted;
		private String mWhenCut;
		private String mWhenReadyForCutting;

		/**
		 * Normalizes while reading: a failing URL read becomes null, names are trimmed, and null
		 * names and workflows become "" so isDirty can call equals on them without null checks.
		 */
		public Values(BG_TBG_TURL aOutputFolder, JCheckBox aAutoCleanEnabled, BG_TFormattedTextField aAutoCleanDays, BG_TFormattedTextField aAutoCleanHours, JTextField aNames[], JCheckBox aGrouping[], JCheckBox aGroupOnCustomer, WorkflowSelector aWhenExposed, WorkflowSelector aWhenJobDone, WorkflowSelector aWhenSubmitted, WorkflowSelector aWhenCut, WorkflowSelector aWhenReadyForCutting)
		{
			try
			{
				mOutputFolder = aOutputFolder.GetBG_TURL();
			}
			catch (Exception aEx)
			{
				mOutputFolder = null;
			}

			mAutoCleanEnabled = aAutoCleanEnabled.isSelected();

			// Cleanup time is kept as total hours, so 1 day 0 hours and 0 days 24 hours compare
			// equal in isDirty.
			mAutoCleanTotalHours = 0;
			Number days = (Number) aAutoCleanDays.getValue();
			Number hours = (Number) aAutoCleanHours.getValue();
			if (days != null)
			{
				mAutoCleanTotalHours += days.intValue() * 24;
			}
			if (hours != null)
			{
				mAutoCleanTotalHours += hours.intValue();
			}

			mNames = new String[CUSTOM_FIELD_COUNT];
			mGrouping = new boolean[CUSTOM_FIELD_COUNT];
			for (int i = 0; i < CUSTOM_FIELD_COUNT; ++i)
			{
				mNames[i] = aNames[i].getText();
				if (mNames[i] == null)
				{
					mNames[i] = "";
				}
				else
				{
					mNames[i] = mNames[i].trim();
				}
				mGrouping[i] = aGrouping[i].isSelected();
			}

			mGroupOnCustomer = aGroupOnCustomer.isSelected();

			mWhenExposed = aWhenExposed.getSelectedWorkflow();
			if (mWhenExposed == null)
			{
				mWhenExposed = "";
			}
			mWhenJobDone = aWhenJobDone.getSelectedWorkflow();
			if (mWhenJobDone == null)
			{
				mWhenJobDone = "";
			}
			mWhenSubmitted = aWhenSubmitted.getSelectedWorkflow();
			if (mWhenSubmitted == null)
			{
				mWhenSubmitted = "";
			}
			mWhenCut = aWhenCut.getSelectedWorkflow();
			if (mWhenCut == null)
			{
				mWhenCut = "";
			}
			mWhenReadyForCutting = aWhenReadyForCutting.getSelectedWorkflow();
			if (mWhenReadyForCutting == null)
			{
				mWhenReadyForCutting = "";
			}
		}

		/**
		 * Returns true at the first field that differs from aRef and false when all match; two
		 * null output folders count as equal.
		 */
		public boolean isDirty(Values aRef)
		{
			if (mOutputFolder == null && aRef.mOutputFolder != null)
			{
				return true;
			}
			if (mOutputFolder != null && !mOutputFolder.equals(aRef.mOutputFolder))
			{
				return true;
			}
			if (mAutoCleanEnabled != aRef.mAutoCleanEnabled)
			{
				return true;
			}
			if (mAutoCleanTotalHours != aRef.mAutoCleanTotalHours)
			{
				return true;
			}
			for (int i = 0; i < CUSTOM_FIELD_COUNT; ++i)
			{
				if (!mNames[i].equals(aRef.mNames[i]))
				{
					return true;
				}
				if (mGrouping[i] != aRef.mGrouping[i])
				{
					return true;
				}
			}
			if (mGroupOnCustomer != aRef.mGroupOnCustomer)
			{
				return true;
			}
			if (!mWhenExposed.equals(aRef.mWhenExposed))
			{
				return true;
			}
			if (!mWhenJobDone.equals(aRef.mWhenJobDone))
			{
				return true;
			}
			if (!mWhenSubmitted.equals(aRef.mWhenSubmitted))
			{
				return true;
			}
			if (!mWhenCut.equals(aRef.mWhenCut))
			{
				return true;
			}
			if (!mWhenReadyForCutting.equals(aRef.mWhenReadyForCutting))
			{
				return true;
			}
			return false;
		}
	}

	private static class WorkflowSelector extends BG_TParameterBox
	{
		private static final String TICKET_PREFIX = "ticket://";
		private BG_IResourceContainer iResourceContainer;
		private String iTicketID;
		private BG_TTextField iWorkflow;
		private BG_TTextFieldPane iWorkflowContainer;
		/**
		 * Optional external label that receives a warning icon and tooltip when the chosen ticket
		 * cannot be found, and follows setEnabled.
		 */
		private JLabel mWorkflowLabel;
		private JButton mClearWorkflowButton;
		private JButton mSelectWorkflowButton;

		public WorkflowSelector(BG_IResourceContainer aResourceContainer)
		{
			iResourceContainer = aResourceContainer;

			iWorkflow = new BG_TTextField(20);
			iWorkflow.setEditable(false);

			mClearWorkflowButton = new JButton(Loc.translate("applications.caption.CLEAR"));
			mClearWorkflowButton.setUI(new BG_TTextFieldButtonUI());
			mClearWorkflowButton.addActionListener(new ClearWorkflowHandler());

			mSelectWorkflowButton = new JButton(Loc.translate("applications.caption.SELECT"));
			mSelectWorkflowButton.setUI(new BG_TTextFieldButtonUI());
			mSelectWorkflowButton.addActionListener(new SelectWorkflowHandler());

			iWorkflowContainer = new BG_TTextFieldPane(iWorkflow);
			iWorkflowContainer.addButton(mSelectWorkflowButton);
			iWorkflowContainer.addButton(mClearWorkflowButton);

			setOpaque(false);
			add(iWorkflowContainer);
		}

		public void setWorkflowLabel(JLabel aWorkflowLabel)
		{
			mWorkflowLabel = aWorkflowLabel;
		}

		/**
		 * Resolves the display name through the ticket monitor. A prefixed ID with no registered
		 * ticket shows the short ticket name and flags the label. A null or unprefixed value,
		 * including "", shows an empty field; it is still stored and returned as given.
		 */
		public void setSelectedWorkflow(String aTicketID)
		{
			String oldTicketID = iTicketID;
			iTicketID = aTicketID;

			if (iTicketID != null && iTicketID.startsWith(TICKET_PREFIX))
			{
				String ticketID = iTicketID.substring(TICKET_PREFIX.length());
				TGFS_ITicketProxy ticketProxy = TGFS_TTicketMonitor.getRegisteredInstance(iResourceContainer).getTicketProxy(ticketID);
				if (ticketProxy != null)
				{
					iWorkflow.setText(ticketProxy.getName());
					if (mWorkflowLabel != null)
					{
						mWorkflowLabel.setIcon(null);
						mWorkflowLabel.setToolTipText(null);
					}
				}
				else
				{
					iWorkflow.setText(TGFS_TTicket.ShortTicketName(iTicketID));
					if (mWorkflowLabel != null)
					{
						mWorkflowLabel.setIcon(BG_TImageIcon.LoadImageFor("rule-warning"));
						mWorkflowLabel.setToolTipText(Loc.translate("cfsmergequeues.title.workflow_unavailable"));
					}
				}
			}
			else
			{
				iWorkflow.setText("");
				if (mWorkflowLabel != null)
				{
					mWorkflowLabel.setIcon(null);
					mWorkflowLabel.setToolTipText(null);
				}
			}

			firePropertyChange("workflow", oldTicketID, iTicketID);
		}

		public String getSelectedWorkflow()
		{
			return iTicketID;
		}

		/**
		 * Enables or disables the label, the text field and both buttons together.
		 */
		@Override
		public void setEnabled(boolean aState)
		{
			if (mWorkflowLabel != null)
			{
				mWorkflowLabel.setEnabled(aState);
			}
			iWorkflow.setEnabled(aState);
			mClearWorkflowButton.setEnabled(aState);
			mSelectWorkflowButton.setEnabled(aState);
		}

		private class ClearWorkflowHandler implements ActionListener
		{
			@Override
			public void actionPerformed(ActionEvent aSrce)
			{
				// Null shows an empty field; Values later turns the null into "".
				setSelectedWorkflow(null);
			}
		}

		private class SelectWorkflowHandler implements ActionListener
		{
			@Override
			public void actionPerformed(ActionEvent aSrce)
			{
				// Opens the ticket pick dialog over this widget's window with an empty project
				// reference and the actions available for XML.
				BG_TJFRef projectRef = new BG_TJFRef((Object[]) null);
				Vector<String> additionalActions = new Vector<String>();
				TGFS_TActions.CalculateAvailableActions(new String[]
				{ "XML" }, additionalActions);
				String ticketID =
					TGFS_TTicketPickDialog.PickTicket(SwingUtilities.getWindowAncestor(WorkflowSelector.this), //
						Loc.translate("upl.point.selectworkflow"),//
						projectRef, //
						null,//
						additionalActions, //
						true, false, false, false);
				// A null or empty result, as when the dialog is cancelled, leaves the current
				// selection unchanged.
				if (ticketID != null && !ticketID.isEmpty())
				{
					setSelectedWorkflow(TICKET_PREFIX + ticketID);
				}
			}
		}
	}

	/**
	 * Enables the cleanup duration row only while automatic cleanup is checked.
	 */
	private class ToggleAutoCleanupHandler implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent aSrce)
		{
			mAutoCleanupContainer.setEnabled(mAutoCleanupEnabled.isSelected());
		}
	}

	/**
	 * Rebuilds the grouping attributes after any grouping toggle changes, so the rules table
	 * offers only the keys that are selected now.
	 */
	private class ToggleGroupingHandler implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent aSrce)
		{
			String[] groupingAttributes = getGroupingAttributes();
			mTestStripRules.setGroupingAttributes(groupingAttributes);
		}
	}

	/**
	 * Keeps the rules table's set of strip IDs in step with every change to the strips table.
	 */
	private class TestStripsHandler implements TableModelListener
	{
		@Override
		public void tableChanged(TableModelEvent aEvent)
		{
			updateTestStrips();
		}
	}

	/**
	 * Output folder field that checks each validated value for spaces.
	 */
	private class OutputFolderField extends BG_TBG_TURL
	{
		public OutputFolderField()
		{
			super(false, false, false, false);
		}

		@Override
		public synchronized void ValidateText()
		{
			// The check runs after the base validation, so it sees the URL as the base class
			// leaves it.
			super.ValidateText();

			// Output folders containing spaces are rejected and the previous value restored.
			try
			{
				BG_TURL url = GetBG_TURL();

				if (url != null && url.toString2().contains(" "))
				{
					Msg.err(this, //
						Loc.translate("cfsmergequeues.message.INVALID_OUTPUT_FOLDER"), //
						Loc.translate("cfsmergequeues.info.INVALID_OUTPUT_FOLDER", url.toString2()));
					// The last loaded or saved folder is restored; before the first recall there
					// is no baseline, so the field is cleared instead. An exception while reading
					// the URL skips the check silently.
					if (mOriginalValues != null)
					{
						update(mOriginalValues.mOutputFolder, null);
					}
					else
					{
						update(null, null);
					}
				}
			}
			catch (Exception aEx)
			{
			}
		}
	}

	/**
	 * Reacts to every edit of one custom field name.
	 */
	private class NameFieldDocumentHandler implements DocumentListener
	{
		private int mIndex;

		public NameFieldDocumentHandler(int aIndex)
		{
			mIndex = aIndex;
		}

		@Override
		public void insertUpdate(DocumentEvent aEvent)
		{
			update();
		}

		@Override
		public void removeUpdate(DocumentEvent aEvent)
		{
			update();
		}

		@Override
		public void changedUpdate(DocumentEvent aEvent)
		{
			update();
		}

		/**
		 * A blank name after trimming disables its grouping toggle, but the toggle keeps its
		 * selected state, which getGroupingAttributes still reads. The templates are rebuilt on
		 * each keystroke so rule labels track the name as it is typed.
		 */
		private void update()
		{
			String name = mNameFields[mIndex].getText();
			if (name == null)
			{
				name = "";
			}
			else
			{
				name = name.trim();
			}
			mGroupingToggles[mIndex].setEnabled(!name.isEmpty());
			mTestStripRules.setTemplates(getTemplates());
		}
	}
}
