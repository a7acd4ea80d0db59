/*
 * Builds the step-and-repeat tab of a DFE task panel. A source combo at the top picks which card
 * is shown below it: an editable options panel bound to the task model ("custom"), a disabled copy
 * that reads its values from the DFE ticket parameters, or an empty card for the JDF ticket. Both
 * options panels open one shared margins dialog. Its MarginsPanel edits margin selections, margin
 * values and finishing marks on the manager's main options model, and it can be reverted on
 * cancel. Property-change listeners are attached to the models only while the panels sit in a
 * shown hierarchy. When a plain (non smart-name) template becomes selected, the margin and
 * finishing-mark options are saved and forced, then restored when the template is deselected.
 */
package com.ralletor.bg.core.dpc.bstask.panel;

import com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider2;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IFinishingMark;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.borders.BG_TDropShadowBorder;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TButton;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Step and repeat tab of the DFE task panel.
 */

@SuppressWarnings("serial")
public class DFE_TStepAndRepeatTabPanel extends JPanel implements BG_IFreeable
{

	/**
	 * Translated once when the class loads. It stands for the empty finishing-mark choice in
	 * display lists and is the starting value of the placeholder search.
	 */
	private static final String sNoneLoc = Loc.translate("dfetaskpanel.choice.none");
	/**
	 * Bound to the "task:stepAndRepeatSource" option. Its value doubles as the name of the card
	 * shown in iCardPanel, so the combo values and the card names must stay identical.
	 */
	private TGC_TComboBox iStepAndRepeatSource;

	/**
	 * Edits the task model directly and is the card for the "custom" source.
	 */
	private DFE_TStepAndRepeatOptionsPanel iCustomOptionsPanel;
	/**
	 * Shows DFE ticket values through DFETicketOptionsModel. It is disabled, so it only displays
	 * them.
	 */
	private DFE_TStepAndRepeatOptionsPanel iDFETicketOptionsPanel;
	/**
	 * Built once in the constructor and reused by every MarginsAction, so its widgets and saved
	 * state outlive each dialog.
	 */
	private MarginsPanel iMarginsPanel;

	/**
	 * Latest parameter map from the DFE ticket, or null when none was set. DFETicketOptionsModel,
	 * the margin info and the finishing-mark info all read it.
	 */
	private Map<String, Object> iDFETicketParameters = null;
	/**
	 * Uses a CardLayout whose cards are named "custom", "<dfe:FromDFETicket/>" and
	 * "<dfe:FromJDFTicket/>".
	 */
	private JPanel iCardPanel;
	private DFE_TOptionsModel iModel; // the task panel model
	private StepAndRepeatSourceChangeHandler iStepAndRepeatSourceChangeHandler;
	private OptionChangeHandler iOptionChangeHandler;
	private DFE_TStepAndRepeatManager iManager;
	private DFE_IDevCapsProvider iProvider;
	/**
	 * Null until a workflow type is set. FinishingMarksProvider filters its display choices by it
	 * and adds it as RPC parameter P3.
	 */
	private String iWorkflowType = null;
	/**
	 * Stays false until the first setDFEWorkflowType call, which counts as the initial load and
	 * does not force a finishing-marks refresh.
	 */
	private boolean iWorkflowTypeInitialized = false;
	/**
	 * Guards the one-time initialize() call inside update().
	 */
	private boolean iInitialized = false;
	/**
	 * Defaults to millimetres and is replaced through setDistanceFormat; MarginsPanel reads it
	 * when building and reformatting its fields.
	 */
	private SN_TUnitFormat iDistanceFormat;
	private FinishingMarksProvider iFinishingMarksProvider;
	private T_TName iTName;
	/*
	 * Values saved while a selected template forces the margins and finishing marks, restored when it is deselected
	 */
	private Object iNoTemplateFinishingMarksValue = null;
	/**
	 * A null entry means nothing was saved, so restoring skips it. Confirming the margins dialog
	 * clears all five.
	 */
	private Object iNoTemplateMargin1SelectionValue = null;
	private Object iNoTemplateMargin2SelectionValue = null;
	private Object iNoTemplateMargin3SelectionValue = null;
	private Object iNoTemplateMargin4SelectionValue = null;


	/**
	 * Wires the source combo, both options panels, the margins panel and the cards. The model
	 * listeners are attached later by AncestorHandler, not here.
	 */
	public DFE_TStepAndRepeatTabPanel(DFE_TOptionsModel aModel, HashSet<String> aAuthorizedOptionNames,
			DFE_IDevCapsProvider aProvider, T_TName aTName, TGC_TParameterManager aParamManager,
			DFE_TStepAndRepeatManager aStepAndRepeatManager)
	{
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

		iModel = aModel;
		iStepAndRepeatSourceChangeHandler = new StepAndRepeatSourceChangeHandler();
		iOptionChangeHandler = new OptionChangeHandler();
		iManager = aStepAndRepeatManager;
		iProvider = aProvider;
		iDistanceFormat = new SN_TUnitFormat("mm", "mm", Loc.translate("tgc.units.mm"));
		iTName = aTName;

		// The source values are "custom" followed by the external-ticket markers. The display list
		// gets the translated custom label at the same index, so both lists stay aligned position
		// by position.
		Vector<String> valuesVect = new Vector<String>(Arrays
				.asList(DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel));
		valuesVect.add(0, "custom");

		Vector<String> displayVect = new Vector<String>(Arrays
				.asList(DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel));
		displayVect.add(0, Loc.translate("dfetaskpanel.choice.custom"));

		iStepAndRepeatSource = new TGC_TComboBox(aModel, "task:stepAndRepeatSource", valuesVect,
				displayVect.toArray(new String[displayVect.size()]));
		iStepAndRepeatSource.setContainsSmartNames(new SN_TModel(aTName));
		iStepAndRepeatSource.setDisplayName(Loc.translate("dfetaskpanel.pp.sandrsource"));

		// Only a DFE_IDevCapsProvider2 gets a template provider. For any other provider both
		// options panels receive null.
		TemplateProvider templateProvider = null;
		if (aProvider instanceof DFE_IDevCapsProvider2)
		{
			templateProvider = new TemplateProvider();
		}

		// Must be built before MarginsPanel, whose build step asks this provider for its
		// placeholder and hands it to the finishing-marks combo.
		this.iFinishingMarksProvider = new FinishingMarksProvider();

		iCustomOptionsPanel = new DFE_TStepAndRepeatOptionsPanel(aModel, aTName, iManager, templateProvider,
				new MarginsAction());
		// Same options panel class over a read-only model. Each panel gets its own MarginsAction,
		// but both actions open iMarginsPanel.
		iDFETicketOptionsPanel = new DFE_TStepAndRepeatOptionsPanel(new DFETicketOptionsModel(), aTName, iManager,
				templateProvider, new MarginsAction());
		iDFETicketOptionsPanel.setEnabled(false);
		// Turns off the min/max bounds in the ticket panel along with editing.
		iDFETicketOptionsPanel.setMinMaxEnabled(false);

		// empty card shown for the JDF ticket source
		JPanel aJDFOptionsPanel = new JPanel();
		aJDFOptionsPanel.setOpaque(false);

		// Needs iManager, iTName and iFinishingMarksProvider already assigned, because its
		// constructor builds every widget at once.
		iMarginsPanel = new MarginsPanel();

		// Replaces the border set at the start of the constructor, so this inset is the one the
		// tab keeps.
		setBorder(BorderFactory.createEmptyBorder(8, 20, 20, 20));
		setLayout(new BorderLayout());

		JPanel aSourcePanel = new JPanel(new GridBagLayout());
		aSourcePanel.setOpaque(false);
		aSourcePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 15, 0));
		GridBagConstraints aConstraints = new GridBagConstraints();
		aSourcePanel.add(new JLabel(Loc.translate("dfetaskpanel.label.sandrsettings")), aConstraints);
		aConstraints.insets.left = 5;
		aSourcePanel.add(iStepAndRepeatSource, aConstraints);
		add(aSourcePanel, BorderLayout.NORTH);

		// Card names must match the source option values exactly; CardLayout.show does nothing for
		// a name it does not know.
		iCardPanel = new JPanel(new CardLayout());
		iCardPanel.setOpaque(false);
		iCardPanel.add(iCustomOptionsPanel, "custom");
		iCardPanel.add(iDFETicketOptionsPanel, "<dfe:FromDFETicket/>");
		iCardPanel.add(aJDFOptionsPanel, "<dfe:FromJDFTicket/>");
		add(iCardPanel, BorderLayout.CENTER);

		// Attaches and detaches the model listeners as the tab enters and leaves a shown
		// hierarchy.
		addAncestorListener(new AncestorHandler());
	}


	/**
	 * Runs initialize() on the first call only. After that it refreshes the source combo and the
	 * custom panel, then shows the card named by the current source value. The ticket panel is
	 * refreshed elsewhere, by setDFETicketParameters and by a source change.
	 */
	public void update()
	{
		if (!iInitialized)
		{
			initialize();
			iInitialized = true;
		}

		// The card switch comes last so the panel being shown already holds current values.
		iStepAndRepeatSource.update();
		iCustomOptionsPanel.update();

		((CardLayout)iCardPanel.getLayout()).show(iCardPanel,
				(String)iModel.getOption("task:stepAndRepeatSource"));
	}


	/**
	 * Releases the widgets of all panels that own any; the empty JDF card has none.
	 */
	public void BGFree()
	{
		iStepAndRepeatSource.BGFree();
		iCustomOptionsPanel.BGFree();
		iDFETicketOptionsPanel.BGFree();
		iMarginsPanel.BGFree();
	}


	void setDFEWorkflowType(String aWorkflowType)
	{
		// Counts any change of value as a change. Example: null to "classicWorkflow" is a change,
		// and so is "classicWorkflow" to null, but null to null is not.
		boolean workflowWasCulled = (iWorkflowType == null && aWorkflowType != null)
				|| (iWorkflowType != null && !iWorkflowType.equals(aWorkflowType));

		iWorkflowType = aWorkflowType;
		// The first call only marks the type as initialized. Later calls that change the type
		// toggle public-parameter support on the finishing-marks combo, and only when
		// "finishingMarks" is a public parameter.
		if (iWorkflowTypeInitialized)
		{
			if (workflowWasCulled)
			{
				if (iModel.getPublicParametersModel().getPublicParameter("finishingMarks") != null)
				{
					// hack used to force update the values and model
					iMarginsPanel.iFinishingMarks.setAllowPublicParameterSupport(false);
					iMarginsPanel.iFinishingMarks.setAllowPublicParameterSupport(true);
				}
			}
		}
		else
		{
			iWorkflowTypeInitialized = true;
		}

		// Forwarded on every call, whether or not the type changed.
		iCustomOptionsPanel.setDFEWorkflowType(aWorkflowType);
		iDFETicketOptionsPanel.setDFEWorkflowType(aWorkflowType);
	}


	void setDFETicketParameters(Map<String, Object> aParams)
	{
		// The old template name comes from the previous map before it is replaced, so
		// templateNameChange sees the transition. A null map on either side gives a null name.
		Object oldName = null;
		if (iDFETicketParameters != null)
		{
			oldName = iDFETicketParameters.get("stepAndRepeatTemplateName");
		}
		Object newName = null;
		if (aParams != null)
		{
			newName = aParams.get("stepAndRepeatTemplateName");
		}
		// Assigned before templateNameChange and the panel calls so that DFETicketOptionsModel and
		// the info fields read the new map.
		iDFETicketParameters = aParams;
		templateNameChange(oldName, newName);


		iCustomOptionsPanel.setDFETicketParameters(aParams);
		iDFETicketOptionsPanel.setDFETicketParameters(aParams);
		// The ticket panel is refreshed here because its model raises no change events of its own.
		iDFETicketOptionsPanel.update();
	}


	void setDistanceFormat(SN_TUnitFormat aDistanceFormat)
	{
		iDistanceFormat = aDistanceFormat;
		iCustomOptionsPanel.setDistanceFormat(iDistanceFormat);
		iDFETicketOptionsPanel.setDistanceFormat(iDistanceFormat);
		// The margin value fields take their bounds from the new format. MarginsPanel leaves them
		// alone if the format is null.
		iMarginsPanel.updateDistanceFormats();
	}


	void setInputProperties(Hashtable<String, Object> aProps)
	{
		// Passed to both options panels, since the ticket panel shows the same kinds of values.
		iCustomOptionsPanel.setInputProperties(aProps);
		iDFETicketOptionsPanel.setInputProperties(aProps);
	}


	void updateDistanceFormats()
	{
		// The ticket options panel is not refreshed here.
		iCustomOptionsPanel.updateDistanceFormats();
		iMarginsPanel.updateDistanceFormats();
	}


	void updateRepeatFormats()
	{
		// Only the custom panel takes part; the ticket panel and the margins panel have no repeat
		// formats here.
		iCustomOptionsPanel.updateRepeatFormats();
	}


	void updateInfo()
	{
		iCustomOptionsPanel.updateInfo();
	}


	/**
	 * Runs once, from the first update(). The template is checked only when the source is "custom"
	 * and step-and-repeat is active.
	 */
	private void initialize()
	{
		// clear an unavailable template and warn the user
		if ("custom".equals(iModel.getOption("task:stepAndRepeatSource")) && iManager.isStepAndRepeatActive())
		{
			if (!iCustomOptionsPanel.isTemplateAvailable())
			{
				// Clearing the name to "" selects the none entry, which heads the template list.
				iModel.setOption("stepAndRepeatTemplateName", "");
				// Deferred to the event queue so the tab switch and the warning run after the
				// current update returns. If no enclosing tabbed pane is found, only the warning
				// is shown.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						JTabbedPane aPane = (JTabbedPane)SwingUtilities.getAncestorOfClass(JTabbedPane.class,
								DFE_TStepAndRepeatTabPanel.this);
						if (aPane != null)
						{
							aPane.setSelectedComponent(DFE_TStepAndRepeatTabPanel.this);
						}
						Msg.warning(DFE_TStepAndRepeatTabPanel.this, "dfetaskpanel.warning.unavailabletemplate",
								true);
					}
				});
			}
		}
	}


	/**
	 * Chooses from the manager's current template state, not from aNewName. If the old name was
	 * empty or a smart name and a plain template is now selected, it saves the four margin
	 * selections and the finishing marks, then forces custom margins and no finishing marks. If
	 * the old name was a plain template and now none or a smart name is selected, it restores each
	 * saved value. A non-String old name, including null, matches neither case. Example: "" to
	 * "T1" with the top margin on "gap height" saves "gap height" and sets "custom".
	 */
	private void templateNameChange(Object aOldName, Object aNewName)
	{
		if (aOldName instanceof String && (((String)aOldName).isEmpty() || SmartName.ContainsTemplates((String)aOldName)))
		{
			if (iManager.isTemplateSelected() && !SmartName.ContainsTemplates(iManager.getTemplateName()))
			{
				iNoTemplateMargin1SelectionValue = iModel
						.getOption("margin1Selection");
				iNoTemplateMargin2SelectionValue = iModel
						.getOption("margin2Selection");
				iNoTemplateMargin3SelectionValue = iModel
						.getOption("margin3Selection");
				iNoTemplateMargin4SelectionValue = iModel
						.getOption("margin4Selection");
				iNoTemplateFinishingMarksValue = iModel.getOption("finishingMarks");

				// "custom" is the only margin choice offered while a plain template is selected,
				// so the forced value matches the combos.
				iModel.setOption("margin1Selection", "custom");
				iModel.setOption("margin2Selection", "custom");
				iModel.setOption("margin3Selection", "custom");
				iModel.setOption("margin4Selection", "custom");
				// "" is the none entry of the finishing-mark choices.
				iModel.setOption("finishingMarks", "");
			}
		}
		else if (aOldName instanceof String && !((String)aOldName).isEmpty()
				&& !SmartName.ContainsTemplates((String)aOldName))
		{
			if (!iManager.isTemplateSelected() || SmartName.ContainsTemplates(iManager.getTemplateName()))
			{
				// Each saved value is restored once and then nulled, so a second deselection
				// cannot restore stale values.
				if (iNoTemplateMargin1SelectionValue != null)
				{
					iModel.setOption("margin1Selection",
							iNoTemplateMargin1SelectionValue);
					iNoTemplateMargin1SelectionValue = null;
				}
				if (iNoTemplateMargin2SelectionValue != null)
				{
					iModel.setOption("margin2Selection",
							iNoTemplateMargin2SelectionValue);
					iNoTemplateMargin2SelectionValue = null;
				}
				if (iNoTemplateMargin3SelectionValue != null)
				{
					iModel.setOption("margin3Selection",
							iNoTemplateMargin3SelectionValue);
					iNoTemplateMargin3SelectionValue = null;
				}
				if (iNoTemplateMargin4SelectionValue != null)
				{
					iModel.setOption("margin4Selection",
							iNoTemplateMargin4SelectionValue);
					iNoTemplateMargin4SelectionValue = null;
				}
				if (iNoTemplateFinishingMarksValue != null)
				{
					iModel.setOption("finishingMarks", iNoTemplateFinishingMarksValue);
					iNoTemplateFinishingMarksValue = null;
				}
			}
		}
	}

	/**
	 * Read-only view of the ticket parameters for the disabled ticket panel. Writes are dropped,
	 * and reads convert the raw ticket value through the manager. Every option reads as null until
	 * ticket parameters exist.
	 */
	private class DFETicketOptionsModel extends TGF_TAbstractOptionsModel
	{
		public void update()
		{}


		public Object setOption(String aOptionName, Object aValue)
		{
			// Returns the value unchanged without storing it, so edits never reach the ticket map.
			return aValue;
		}


		public Object getOption(String aOptionName)
		{
			if (iDFETicketParameters != null)
			{
				// A name missing from the ticket map passes null to the converter.
				return DFE_TStepAndRepeatManager.convertDFETicketParameter(iDFETicketParameters.get(aOptionName));
			}
			else
			{
				return null;
			}
		}
	}

	private class StepAndRepeatSourceChangeHandler implements PropertyChangeListener
	{
		/**
		 * The new source value is both the panel to refresh and the card name to show.
		 */
		public void propertyChange(PropertyChangeEvent anEvent)
		{
			// update the panel that will gain visibility
			if ("custom".equals(anEvent.getNewValue()))
			{
				// Refreshes the panel about to become visible so it shows current values when it
				// appears. The JDF card is empty and is not refreshed.
				iCustomOptionsPanel.update();
			}
			else if ("<dfe:FromDFETicket/>".equals(anEvent.getNewValue()))
			{
				iDFETicketOptionsPanel.update();
			}

			((CardLayout)iCardPanel.getLayout()).show(iCardPanel, (String)anEvent.getNewValue());
		}

	}

	private class OptionChangeHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent anEvent)
		{
			// Only template-name changes matter here; every other option change is ignored.
			if ("stepAndRepeatTemplateName".equals(anEvent.getPropertyName()))
			{
				templateNameChange(anEvent.getOldValue(), anEvent.getNewValue());
			}
		}
	}

	/**
	 * Keeps the model listeners alive only while the tab sits in a shown hierarchy, so a removed
	 * tab stops reacting to model changes. The add and remove calls must stay paired with the same
	 * handler instances.
	 */
	private class AncestorHandler implements AncestorListener
	{
		public void ancestorAdded(AncestorEvent anEvent)
		{
			// The source handler listens to one property. The option handler hears every property
			// and filters by name itself.
			iModel.addPropertyChangeListener("task:stepAndRepeatSource", iStepAndRepeatSourceChangeHandler);
			iModel.addPropertyChangeListener(iOptionChangeHandler);
		}


		public void ancestorMoved(AncestorEvent anEvent)
		{}


		public void ancestorRemoved(AncestorEvent anEvent)
		{
			iModel.removePropertyChangeListener("task:stepAndRepeatSource",
					iStepAndRepeatSourceChangeHandler);
			iModel.removePropertyChangeListener(iOptionChangeHandler);
		}
	}

	/**
	 * Content of the margins dialog: the finishing-mark combo with an info label, and four margin
	 * rows. Each row has a selection combo, an editable value shown for "custom" and a read-only
	 * computed value for other selections. All widgets are bound to the manager's main options
	 * model.
	 */
	private class MarginsPanel extends JPanel implements BG_IFreeable
	{
		private boolean iMinMaxEnabled = true;
		private TGC_TSmartCombo iFinishingMarks;
		private TGC_TComboBox iMargin1Selection; // top margin
		private TGC_TComboBox iMargin2Selection; // bottom margin
		private TGC_TComboBox iMargin3Selection; // left margin
		private TGC_TComboBox iMargin4Selection; // right margin
		private TGC_TFormattedTemplateTextField iMargin1Value;
		private TGC_TFormattedTemplateTextField iMargin2Value;
		private TGC_TFormattedTemplateTextField iMargin3Value;
		private TGC_TFormattedTemplateTextField iMargin4Value;
		private JLabel iFinishingMarksInfo;
		private JLabel iFinishingMarksFromTemplate;
		private SN_TFormattedTextField iMargin1ValueInfo;
		private SN_TFormattedTextField iMargin2ValueInfo;
		private SN_TFormattedTextField iMargin3ValueInfo;
		private SN_TFormattedTextField iMargin4ValueInfo;
		/**
		 * Snapshot of the nine margin-related options, taken by initialize() when the dialog opens
		 * and written back by revertChanges on cancel.
		 */
		private HashMap<String, Object> iInitialOptionValues;
		private MarginsOptionChangeHandler iMarginsOptionChangeHandler;
		/**
		 * Last left-margin selection other than "preset". It is restored when a newly chosen
		 * finishing mark no longer offers "preset"; margin 4 works the same way on the right.
		 */
		private Object iNoFinishingMarkMargin3SelectionValue = null;
		private Object iNoFinishingMarkMargin4SelectionValue = null;


		public MarginsPanel()
		{
			iInitialOptionValues = new HashMap<String, Object>();
			iMarginsOptionChangeHandler = new MarginsOptionChangeHandler();
			build();
			addAncestorListener(new AncestorListener()
			{
				public void ancestorAdded(AncestorEvent aEvent)
				{
					// Listens to the main options model only while the panel is shown, which in
					// practice means while the dialog is open.
					iManager.getMainOptionsModel().addPropertyChangeListener(iMarginsOptionChangeHandler);
				}


				public void ancestorMoved(AncestorEvent aEvent)
				{}


				public void ancestorRemoved(AncestorEvent aEvent)
				{
					iManager.getMainOptionsModel().removePropertyChangeListener(iMarginsOptionChangeHandler);
				}
			});
		}


		/**
		 * Releases the bound combos and value fields; the labels and info fields are not freed
		 * here.
		 */
		public void BGFree()
		{
			iFinishingMarks.BGFree();
			iMargin1Selection.BGFree();
			iMargin2Selection.BGFree();
			iMargin3Selection.BGFree();
			iMargin4Selection.BGFree();
			iMargin1Value.BGFree();
			iMargin2Value.BGFree();
			iMargin3Value.BGFree();
			iMargin4Value.BGFree();
		}


		/**
		 * Must run before the dialog opens, because revertChanges can only put back what was
		 * captured here.
		 */
		public void initialize()
		{
			TGF_IOptions aModel = iManager.getMainOptionsModel();
			iInitialOptionValues.put("finishingMarks", aModel.getOption("finishingMarks"));
			iInitialOptionValues.put("margin1Selection",
					aModel.getOption("margin1Selection"));
			iInitialOptionValues.put("margin2Selection",
					aModel.getOption("margin2Selection"));
			iInitialOptionValues.put("margin3Selection",
					aModel.getOption("margin3Selection"));
			iInitialOptionValues.put("margin4Selection",
					aModel.getOption("margin4Selection"));
			iInitialOptionValues.put("margin1Value", aModel.getOption("margin1Value"));
			iInitialOptionValues.put("margin2Value", aModel.getOption("margin2Value"));
			iInitialOptionValues.put("margin3Value", aModel.getOption("margin3Value"));
			iInitialOptionValues.put("margin4Value", aModel.getOption("margin4Value"));

			// special cases
			if (!"preset".equals(aModel.getOption("margin3Selection")))
			{
				// Seeds the remembered left selection unless it is "preset". A current "preset"
				// keeps whatever was remembered before.
				iNoFinishingMarkMargin3SelectionValue = aModel
						.getOption("margin3Selection");
			}
			if (!"preset".equals(aModel.getOption("margin4Selection")))
			{
				iNoFinishingMarkMargin4SelectionValue = aModel
						.getOption("margin4Selection");
			}
		}


		/**
		 * Order matters. Finishing marks and choice lists are rebuilt before the combos update, so
		 * each combo matches its value against the current choices. The info values and field
		 * visibility come last because they read the resulting selections.
		 */
		public void update()
		{
			updateFinishingMarks();
			updateMarginSelectionChoices();
			iMargin1Selection.update();
			iMargin2Selection.update();
			iMargin3Selection.update();
			iMargin4Selection.update();

			iMargin1Value.update();
			iMargin2Value.update();
			iMargin3Value.update();
			iMargin4Value.update();

			updateInfo();
			updateComponentProperties();
		}


		public void revertChanges()
		{
			// Writes the snapshot straight into the options map rather than through setOption.
			// MarginsAction refreshes the tab afterwards. A null options map leaves everything
			// unchanged.
			TGF_TAbstractOptionsModel aModel = iManager.getMainOptionsModel();
			if (aModel.getOptions() != null)
			{
				aModel.getOptions().putAll(iInitialOptionValues);
			}
		}


		/**
		 * Finishing-mark enablement is derived rather than set directly. super.setEnabled must run
		 * before updateFinishingMarks, which starts from isEnabled().
		 */
		public void setEnabled(boolean aEnabled)
		{
			iMargin1Selection.setEnabled(aEnabled);
			iMargin2Selection.setEnabled(aEnabled);
			iMargin3Selection.setEnabled(aEnabled);
			iMargin4Selection.setEnabled(aEnabled);

			iMargin1Value.setEnabled(aEnabled);
			iMargin2Value.setEnabled(aEnabled);
			iMargin3Value.setEnabled(aEnabled);
			iMargin4Value.setEnabled(aEnabled);

			super.setEnabled(aEnabled);

			updateFinishingMarks();
		}


		private void updateFinishingMarks()
		{
			// use the enabled property of this panel as a start
			iFinishingMarks.setEnabled(isEnabled());
			// Hidden by default and shown only in the template case below.
			iFinishingMarksFromTemplate.setVisible(false);

			// a selected template dictates the finishing marks
			if (iManager.isTemplateSelected() && !SmartName.ContainsTemplates(iManager.getTemplateName()))
			{
				// A plain template selected on the manager overrides the panel's enabled state and
				// disables the combo.
				iFinishingMarks.setEnabled(false);
				iFinishingMarksFromTemplate.setVisible(true);
			}

			// Choices are rebuilt before update so the value is matched against the list for the
			// current workflow and step-and-repeat state.
			iFinishingMarks.updateChoices();
			iFinishingMarks.update();
		}


		private void updateFinishingMarksInfo()
		{
			Object option = iManager.getMainOptionsModel().getOption("finishingMarks");

			// Only the DFE ticket marker shows extra info. Example: a ticket value of "" gives "("
			// plus the none text plus ")", and a missing value gives an empty label.
			if ("<dfe:FromDFETicket/>".equals(option))
			{
				if (iDFETicketParameters != null)
				{
					Object value = iDFETicketParameters.get("finishingMarks");
					iFinishingMarksInfo.setText(value == null ? "" : "(" + iFinishingMarksProvider.getLocalizedChoice(value) + ")");
				}
				else
				{
					iFinishingMarksInfo.setText("");
				}
			}
			else
			{
				iFinishingMarksInfo.setText("");
			}
		}


		// sets the margin choices depending on the selected template and finishing mark
		private void updateMarginSelectionChoices()
		{
			// with a selected template only custom margins are offered
			if (!iManager.isTemplateSelected() || SmartName.ContainsTemplates(iManager.getTemplateName()))
			{
				// Top and bottom get gap height, half gap height, custom and the two ticket
				// markers. The markers are shown as their raw strings.
				iMargin1Selection.SetChoices(new Vector<String>(Arrays.asList(new String[] { "gap height", "gap height/2", "custom", "<dfe:FromDFETicket/>",
						"<dfe:FromJDFTicket/>" })),
						new String[] { Loc.translate("dfetaskpanel.choice.gaplength"),
								Loc.translate("dfetaskpanel.choice.gaplength2"), Loc.translate("dfetaskpanel.choice.custom"), "<dfe:FromDFETicket/>",
								"<dfe:FromJDFTicket/>" });

				iMargin2Selection.SetChoices(new Vector<String>(Arrays.asList(new String[] { "gap height", "gap height/2", "custom", "<dfe:FromDFETicket/>",
						"<dfe:FromJDFTicket/>" })),
						new String[] { Loc.translate("dfetaskpanel.choice.gaplength"),
								Loc.translate("dfetaskpanel.choice.gaplength2"), Loc.translate("dfetaskpanel.choice.custom"), "<dfe:FromDFETicket/>",
								"<dfe:FromJDFTicket/>" });


				// add the "definedbymark" choice to margins left and right
				Vector<String> valuesVect = new Vector<String>(Arrays.asList(new String[] { "gap width", "gap width/2", "custom" }));
				Vector<String> displayVect = new Vector<String>(Arrays.asList(new String[] {
						Loc.translate("dfetaskpanel.choice.gapwidth"), Loc.translate("dfetaskpanel.choice.gapwidth2"),
						Loc.translate("dfetaskpanel.choice.custom") }));
				// A non-null mark that is not a DFE_IFinishingMark still gets "preset" on both
				// sides, because ok starts true and only a DFE_IFinishingMark can clear it.
				Object finishingMark = iManager.getFinishingMark();

				// Fresh copies for each side keep a "preset" added for the left margin out of the
				// right margin's list. Example: a mark that defines only the left margin gives
				// left gap width, gap width/2, custom, preset and the markers, while the right
				// list has no preset.
				Vector<String> localValues = new Vector<String>(valuesVect);
				Vector<String> localDisplay = new Vector<String>(displayVect);
				if (finishingMark != null)
				{
					boolean ok = true;
					if (finishingMark instanceof DFE_IFinishingMark)
					{
						ok &= ((DFE_IFinishingMark)finishingMark).isLeftMarginDefined();
					}
					if (ok)
					{
						localValues.add("preset");
						localDisplay.add(Loc.translate("dfetaskpanel.choice.definedbymark"));
					}
				}
				localValues.add("<dfe:FromDFETicket/>");
				localDisplay.add("<dfe:FromDFETicket/>");
				localValues.add("<dfe:FromJDFTicket/>");
				localDisplay.add("<dfe:FromJDFTicket/>");
				iMargin3Selection.SetChoices(localValues, localDisplay.toArray(new String[localDisplay.size()]));



				localValues = new Vector<String>(valuesVect);
				localDisplay = new Vector<String>(displayVect);
				if (finishingMark != null)
				{
					boolean ok = true;
					if (finishingMark instanceof DFE_IFinishingMark)
					{
						ok &= ((DFE_IFinishingMark)finishingMark).isRightMarginDefined();
					}
					if (ok)
					{
						localValues.add("preset");
						localDisplay.add(Loc.translate("dfetaskpanel.choice.definedbymark"));
					}
				}
				localValues.add("<dfe:FromDFETicket/>");
				localDisplay.add("<dfe:FromDFETicket/>");
				localValues.add("<dfe:FromJDFTicket/>");
				localDisplay.add("<dfe:FromJDFTicket/>");
				iMargin4Selection.SetChoices(localValues, localDisplay.toArray(new String[localDisplay.size()]));
			}
			else
			{
				// With a plain template selected only "custom" remains, matching the value
				// templateNameChange forces.
				iMargin1Selection.SetChoices(new Vector<String>(Arrays.asList(new String[] { "custom" })),
						new String[] { Loc.translate("dfetaskpanel.choice.custom") });
				iMargin2Selection.SetChoices(new Vector<String>(Arrays.asList(new String[] { "custom" })),
						new String[] { Loc.translate("dfetaskpanel.choice.custom") });
				iMargin3Selection.SetChoices(new Vector<String>(Arrays.asList(new String[] { "custom" })),
						new String[] { Loc.translate("dfetaskpanel.choice.custom") });
				iMargin4Selection.SetChoices(new Vector<String>(Arrays.asList(new String[] { "custom" })),
						new String[] { Loc.translate("dfetaskpanel.choice.custom") });
			}
		}


		// shows the resulting margin values for the non-custom selections
		private void updateInfo()
		{
			// Top and bottom use the vertical gap, and left and right use the horizontal gap. The
			// gap reaches getMargin as its Double string, for example 4.0 becomes "4.0", or as
			// null when it is unset.
			updateFinishingMarksInfo();

			TGF_IOptions options = iManager.getMainOptionsModel();

			// margin 1
			String lValue = null;
			Double lDValue = iManager.getStepAndRepeatOption("gapVertical", Double.class);
			if (lDValue != null)
			{
				lValue = lDValue.toString();
			}

			String lSelection = (String)options.getOption("margin1Selection");
			// The ticket marker is replaced by the ticket's own selection when ticket parameters
			// exist. Without them the marker itself goes to getMargin.
			if ("<dfe:FromDFETicket/>".equals(lSelection)
					&& iDFETicketParameters != null)
			{
				lSelection = (String)iDFETicketParameters
						.get("margin1Selection");
			}

			Double lMarginVal = DFE_TStepAndRepeatManager.getMargin(lSelection, null, lValue);
			// A null result clears the info field.
			iMargin1ValueInfo.setValue(lMarginVal == null ? null : lMarginVal.toString());

			// margin 2
			lSelection = (String)options.getOption("margin2Selection");
			if ("<dfe:FromDFETicket/>".equals(lSelection)
					&& iDFETicketParameters != null)
			{
				lSelection = (String)iDFETicketParameters
						.get("margin2Selection");
			}

			lMarginVal = DFE_TStepAndRepeatManager.getMargin(lSelection, null, lValue);
			iMargin2ValueInfo.setValue(lMarginVal == null ? null : lMarginVal.toString());

			// margin 3
			lValue = null;
			Double lDValue2 = iManager.getStepAndRepeatOption("gapHorizontal", Double.class);
			if (lDValue2 != null)
			{
				lValue = lDValue2.toString();
			}

			lSelection = (String)options.getOption("margin3Selection");
			if ("<dfe:FromDFETicket/>".equals(lSelection)
					&& iDFETicketParameters != null)
			{
				lSelection = (String)iDFETicketParameters
						.get("margin3Selection");
			}

			// "preset" on the left side is answered by the manager's mark-defined margin instead
			// of getMargin; the right side below does the same.
			if ("preset".equals(lSelection))
			{
				lMarginVal = iManager.getMargin3();
			}
			else
			{
				lMarginVal = DFE_TStepAndRepeatManager.getMargin(lSelection, null, lValue);
			}

			iMargin3ValueInfo.setValue(lMarginVal == null ? null : lMarginVal.toString());

			// margin 4
			lSelection = (String)options.getOption("margin4Selection");
			if ("<dfe:FromDFETicket/>".equals(lSelection)
					&& iDFETicketParameters != null)
			{
				lSelection = (String)iDFETicketParameters
						.get("margin4Selection");
			}

			if ("preset".equals(lSelection))
			{
				lMarginVal = iManager.getMargin4();
			}
			else
			{
				lMarginVal = DFE_TStepAndRepeatManager.getMargin(lSelection, null, lValue);
			}

			iMargin4ValueInfo.setValue(lMarginVal == null ? null : lMarginVal.toString());
		}


		/**
		 * Any selection other than "custom", including null, hides the editable field and shows
		 * the computed value instead.
		 */
		private void updateComponentProperties()
		{
			TGF_IOptions model = iManager.getMainOptionsModel();
			String lSelection = (String)model.getOption("margin1Selection");
			iMargin1Value.setVisible("custom".equals(lSelection));
			iMargin1ValueInfo.setVisible(!"custom".equals(lSelection));

			lSelection = (String)model.getOption("margin2Selection");
			iMargin2Value.setVisible("custom".equals(lSelection));
			iMargin2ValueInfo.setVisible(!"custom".equals(lSelection));

			lSelection = (String)model.getOption("margin3Selection");
			iMargin3Value.setVisible("custom".equals(lSelection));
			iMargin3ValueInfo.setVisible(!"custom".equals(lSelection));

			lSelection = (String)model.getOption("margin4Selection");
			iMargin4Value.setVisible("custom".equals(lSelection));
			iMargin4ValueInfo.setVisible(!"custom".equals(lSelection));
		}


		private void updateDistanceFormats()
		{
			AT_TUnitType aUnits = new AT_TUnitType(AT_TUnitType.Unit.MM, true);
			if (iDistanceFormat == null)
			{
				// With no distance format set, no field is changed.
				return;
			}

			// update the margin value information
			Double[] lMinMax = iManager.getMinMaxRepeatAreaLength();

			// Top and bottom are bounded by the repeat-area length, and left and right by its
			// width. The lower bound is forced to 0 and the upper bound comes from index 1.
			// Example: a length range {10.0, 320.0} gives [0.0, 320.0]. Without a range the plain
			// format applies and the tooltip is cleared.
			if (iMinMaxEnabled && lMinMax != null)
			{
				// margins range from 0 to the maximum repeat area size
				Double[] lActualMinMax = new Double[] { 0d, lMinMax[1] };
				iMargin1Value.setFormat(DFE_TStepAndRepeatOptionsPanel.createBoundedFormat(lActualMinMax,
						iDistanceFormat));
				iMargin1Value.setToolTipText(DFE_TStepAndRepeatOptionsPanel.createMinMaxToolTipText(lActualMinMax,
						iDistanceFormat));

				iMargin2Value.setFormat(DFE_TStepAndRepeatOptionsPanel.createBoundedFormat(lActualMinMax,
						iDistanceFormat));
				iMargin2Value.setToolTipText(DFE_TStepAndRepeatOptionsPanel.createMinMaxToolTipText(lActualMinMax,
						iDistanceFormat));
			}
			else
			{
				iMargin1Value.setFormat(iDistanceFormat);
				iMargin1Value.setToolTipText(null);

				iMargin2Value.setFormat(iDistanceFormat);
				iMargin2Value.setToolTipText(null);
			}

			// The info fields only display values, so they always take the plain format.
			iMargin1ValueInfo.setFormat(iDistanceFormat);
			iMargin2ValueInfo.setFormat(iDistanceFormat);

			lMinMax = iManager.getMinMaxRepeatAreaWidth();

			if (iMinMaxEnabled && lMinMax != null)
			{
				// margins range from 0 to the maximum repeat area size
				Double[] lActualMinMax = new Double[] { 0d, lMinMax[1] };
				iMargin3Value.setFormat(DFE_TStepAndRepeatOptionsPanel.createBoundedFormat(lActualMinMax,
						iDistanceFormat));
				iMargin3Value.setToolTipText(DFE_TStepAndRepeatOptionsPanel.createMinMaxToolTipText(lActualMinMax,
						iDistanceFormat));

				iMargin4Value.setFormat(DFE_TStepAndRepeatOptionsPanel.createBoundedFormat(lActualMinMax,
						iDistanceFormat));
				iMargin4Value.setToolTipText(DFE_TStepAndRepeatOptionsPanel.createMinMaxToolTipText(lActualMinMax,
						iDistanceFormat));
			}
			else
			{
				iMargin3Value.setFormat(iDistanceFormat);
				iMargin3Value.setToolTipText(null);

				iMargin4Value.setFormat(iDistanceFormat);
				iMargin4Value.setToolTipText(null);
			}

			iMargin3ValueInfo.setFormat(iDistanceFormat);
			iMargin4ValueInfo.setFormat(iDistanceFormat);

			// Tags all four editable fields with millimetre type info whenever min/max is enabled,
			// with or without a range.
			if (iMinMaxEnabled)
			{
				iMargin1Value.setTypeInfo(aUnits);
				iMargin2Value.setTypeInfo(aUnits);
				iMargin3Value.setTypeInfo(aUnits);
				iMargin4Value.setTypeInfo(aUnits);
			}
		}


		/**
		 * Creates every widget once. The margin combos start with three choices and get their full
		 * lists from updateMarginSelectionChoices on each update.
		 */
		private void build()
		{
			// One smart-name model with URLs disabled, and one gear button, are shared by all
			// margin widgets.
			SN_TModel lModel = new SN_TModel();
			lModel.SetURLAllowed(false);
			lModel.SetTName(iTName);
			SN_TButton lGearBtn = new SN_TButton(lModel, false);

			DFE_TOptionsModel model = iManager.getMainOptionsModel();

			// finishing marks widget
			iFinishingMarks = new TGC_TSmartCombo(model, "finishingMarks",
					iFinishingMarksProvider, iTName);

			// The info label starts with the provider's placeholder in parentheses, the same form
			// updateFinishingMarksInfo uses.
			String lFinishingMarksPlaceHolder = "("
					+ iFinishingMarksProvider.getFinishingMarksInfoPlaceholder() + ")";
			iFinishingMarksInfo = new JLabel(lFinishingMarksPlaceHolder);
			iFinishingMarks.setColumns(25);
			TGC_TParameterBox panel5 = new TGC_TParameterBox();
			panel5.add(iFinishingMarks);
			panel5.add(Box.createHorizontalStrut(5));
			panel5.add(iFinishingMarksInfo);

			// top margin widget (and info)
			Vector<String> valuesVect = new Vector<String>(3);
			valuesVect.add("gap height");
			valuesVect.add("gap height/2");
			valuesVect.add("custom");

			String[] displayVect = new String[] { Loc.translate("dfetaskpanel.choice.gaplength"),
					Loc.translate("dfetaskpanel.choice.gaplength2"), Loc.translate("dfetaskpanel.choice.custom") };
			iMargin1Selection = new TGC_TComboBox(model, "margin1Selection",
					valuesVect, displayVect);
			iMargin1Selection.setContainsSmartNames(lModel);
			iMargin1Value = new TGC_TFormattedTemplateTextField(true, model,
					"margin1Value", lModel, lGearBtn, 0, 0);
			
			// Same bounding rule as updateDistanceFormats. No tooltip exists yet, so the unbounded
			// branch has none to clear.
			Double[] lMinMax = iManager.getMinMaxRepeatAreaLength();

			if (iMinMaxEnabled && lMinMax != null)
			{
				// margins range from 0 to the maximum repeat area size
				Double[] lActualMinMax = new Double[] { 0d, lMinMax[1] };
				iMargin1Value.setFormat(DFE_TStepAndRepeatOptionsPanel.createBoundedFormat(lActualMinMax,
						iDistanceFormat));
				iMargin1Value.setToolTipText(DFE_TStepAndRepeatOptionsPanel.createMinMaxToolTipText(lActualMinMax,
						iDistanceFormat));
			}
			else
			{
				iMargin1Value.setFormat(iDistanceFormat);
			}

			iMargin1Value.setColumns(15);

			// Disabled field that shows the computed margin for non-custom selections. Its scroll
			// pane starts hidden.
			iMargin1ValueInfo = new SN_TFormattedTextField(lModel, true, iDistanceFormat);
			iMargin1ValueInfo.setColumns(15);
			iMargin1ValueInfo.setEnabled(false);
			iMargin1ValueInfo.GetScrollPane().setEnabled(false);
			iMargin1ValueInfo.GetScrollPane().setVisible(false);

			// bottom margin + info
			valuesVect = new Vector<String>(3);
			valuesVect.add("gap height");
			valuesVect.add("gap height/2");
			valuesVect.add("custom");
			displayVect = new String[] { Loc.translate("dfetaskpanel.choice.gaplength"),
					Loc.translate("dfetaskpanel.choice.gaplength2"), Loc.translate("dfetaskpanel.choice.custom") };
			iMargin2Selection = new TGC_TComboBox(model, "margin2Selection",
					valuesVect, displayVect);
			iMargin2Selection.setContainsSmartNames(lModel);
			iMargin2Value = new TGC_TFormattedTemplateTextField(true, model,
					"margin2Value", lModel, lGearBtn, 0, 0);

			if (iMinMaxEnabled && lMinMax != null)
			{
				// margins range from 0 to the maximum repeat area size
				Double[] lActualMinMax = new Double[] { 0d, lMinMax[1] };
				iMargin2Value.setFormat(DFE_TStepAndRepeatOptionsPanel.createBoundedFormat(lActualMinMax,
						iDistanceFormat));
				iMargin2Value.setToolTipText(DFE_TStepAndRepeatOptionsPanel.createMinMaxToolTipText(lActualMinMax,
						iDistanceFormat));
			}
			else
			{
				iMargin2Value.setFormat(iDistanceFormat);
			}

			iMargin2Value.setColumns(15);

			iMargin2ValueInfo = new SN_TFormattedTextField(lModel, true, iDistanceFormat);
			iMargin2ValueInfo.setColumns(15);
			iMargin2ValueInfo.setEnabled(false);
			iMargin2ValueInfo.GetScrollPane().setEnabled(false);
			iMargin2ValueInfo.GetScrollPane().setVisible(false);

			// left margin
			valuesVect = new Vector<String>(3);
			valuesVect.add("gap width");
			valuesVect.add("gap width/2");
			valuesVect.add("custom");
			displayVect = new String[] { Loc.translate("dfetaskpanel.choice.gapwidth"),
					Loc.translate("dfetaskpanel.choice.gapwidth2"), Loc.translate("dfetaskpanel.choice.custom") };
			iMargin3Selection = new TGC_TComboBox(model, "margin3Selection",
					valuesVect, displayVect);
			iMargin3Selection.setContainsSmartNames(lModel);
			iMargin3Value = new TGC_TFormattedTemplateTextField(true, model,
					"margin3Value", lModel, lGearBtn, 0, 0);

			// Left and right margins switch to the repeat-area width range.
			lMinMax = iManager.getMinMaxRepeatAreaWidth();
			if (iMinMaxEnabled && lMinMax != null)
			{
				// margins range from 0 to the maximum repeat area size
				Double[] lActualMinMax = new Double[] { 0d, lMinMax[1] };
				iMargin3Value.setFormat(DFE_TStepAndRepeatOptionsPanel.createBoundedFormat(lActualMinMax,
						iDistanceFormat));
				iMargin3Value.setToolTipText(DFE_TStepAndRepeatOptionsPanel.createMinMaxToolTipText(lActualMinMax,
						iDistanceFormat));
			}
			else
			{
				iMargin3Value.setFormat(iDistanceFormat);
			}

			iMargin3Value.setColumns(15);

			iMargin3ValueInfo = new SN_TFormattedTextField(lModel, true, iDistanceFormat);
			iMargin3ValueInfo.setColumns(15);
			iMargin3ValueInfo.setEnabled(false);
			iMargin3ValueInfo.GetScrollPane().setEnabled(false);
			iMargin3ValueInfo.GetScrollPane().setVisible(false);

			// right margin
			valuesVect = new Vector<String>(3);
			valuesVect.add("gap width");
			valuesVect.add("gap width/2");
			valuesVect.add("custom");
			displayVect = new String[] { Loc.translate("dfetaskpanel.choice.gapwidth"),
					Loc.translate("dfetaskpanel.choice.gapwidth2"), Loc.translate("dfetaskpanel.choice.custom") };
			iMargin4Selection = new TGC_TComboBox(model, "margin4Selection",
					valuesVect, displayVect);
			iMargin4Selection.setContainsSmartNames(lModel);
			iMargin4Value = new TGC_TFormattedTemplateTextField(true, model,
					"margin4Value", lModel, lGearBtn, 0, 0);

			if (iMinMaxEnabled && lMinMax != null)
			{
				// margins range from 0 to the maximum repeat area size
				Double[] lActualMinMax = new Double[] { 0d, lMinMax[1] };
				iMargin4Value.setFormat(DFE_TStepAndRepeatOptionsPanel.createBoundedFormat(lActualMinMax,
						iDistanceFormat));
				iMargin4Value.setToolTipText(DFE_TStepAndRepeatOptionsPanel.createMinMaxToolTipText(lActualMinMax,
						iDistanceFormat));
			}
			else
			{
				iMargin4Value.setFormat(iDistanceFormat);
			}

			iMargin4Value.setColumns(15);

			iMargin4ValueInfo = new SN_TFormattedTextField(lModel, true, iDistanceFormat);
			iMargin4ValueInfo.setColumns(15);
			iMargin4ValueInfo.setEnabled(false);
			iMargin4ValueInfo.GetScrollPane().setEnabled(false);
			iMargin4ValueInfo.GetScrollPane().setVisible(false);

			// layouts
			JLabel im = new JLabel(BG_TImageIcon.LoadImageFor("margins_preview_with_nr"));
			im.setOpaque(true);
			im.setBackground(Color.WHITE);
			im.setBorder(new EmptyBorder(10, 4, 8, 14));
			JPanel panel4 = new JPanel();
			panel4.setBorder(new BG_TDropShadowBorder());
			panel4.setLayout(new BorderLayout());
			panel4.add(im, BorderLayout.CENTER);

			JLabel lLabel1 = new JLabel(BG_TImageIcon.LoadImageFor("margin_1"));
			JLabel lLabel2 = new JLabel(BG_TImageIcon.LoadImageFor("margin_2"));
			JLabel lLabel3 = new JLabel(BG_TImageIcon.LoadImageFor("margin_3"));
			JLabel lLabel4 = new JLabel(BG_TImageIcon.LoadImageFor("margin_4"));

			// Shown by updateFinishingMarks when a plain template dictates the finishing marks.
			iFinishingMarksFromTemplate = new JLabel(Loc.translate("dfetaskpanel.info.finmarksfromtemplate"));
			iFinishingMarksFromTemplate.setIcon(BG_TImageIcon.LoadImageFor("mac_warning"));
			iFinishingMarksFromTemplate.setBorder(BorderFactory.createEmptyBorder(16, 0, 0, 0));

			TGC_TParameterGroup lFinishingMarksGroup = new TGC_TParameterGroup();
			TGC_TParameterContainer panel60 = new TGC_TParameterContainer(lFinishingMarksGroup, panel5,
					Loc.translate("dfetaskpanel.label.finishingmarks"));
			panel60.getLabel().setLabelFor(iFinishingMarks);

			// set the display names for public parameters
			iMargin1Selection.setDisplayName(Loc.translate("dfetaskpanel.pp.margin1sel"));
			iMargin2Selection.setDisplayName(Loc.translate("dfetaskpanel.pp.margin2sel"));
			iMargin3Selection.setDisplayName(Loc.translate("dfetaskpanel.pp.margin3sel"));
			iMargin4Selection.setDisplayName(Loc.translate("dfetaskpanel.pp.margin4sel"));

			iMargin1Value.setDisplayName(Loc.translate("dfetaskpanel.pp.margin1"));
			iMargin2Value.setDisplayName(Loc.translate("dfetaskpanel.pp.margin2"));
			iMargin3Value.setDisplayName(Loc.translate("dfetaskpanel.pp.margin3"));
			iMargin4Value.setDisplayName(Loc.translate("dfetaskpanel.pp.margin4"));

			// Each row holds the margin-number icon, the selection combo, the editable value and
			// the computed value.
			BG_TParameterBox panel21 = new BG_TParameterBox(4);
			panel21.add(lLabel1);
			panel21.add(iMargin1Selection);
			panel21.add(iMargin1Value);
			panel21.add(iMargin1ValueInfo.getScrollPane());

			BG_TParameterBox panel22 = new BG_TParameterBox(4);
			panel22.add(lLabel2);
			panel22.add(iMargin2Selection);
			panel22.add(iMargin2Value);
			panel22.add(iMargin2ValueInfo.getScrollPane());

			BG_TParameterBox panel23 = new BG_TParameterBox(4);
			panel23.add(lLabel3);
			panel23.add(iMargin3Selection);
			panel23.add(iMargin3Value);
			panel23.add(iMargin3ValueInfo.getScrollPane());

			BG_TParameterBox panel24 = new BG_TParameterBox(4);
			panel24.add(lLabel4);
			panel24.add(iMargin4Selection);
			panel24.add(iMargin4Value);
			panel24.add(iMargin4ValueInfo.getScrollPane());

			// All four margin rows share one parameter group.
			TGC_TParameterGroup panel3 = new TGC_TParameterGroup(true);

			BG_TPageBox panel6 = new BG_TPageBox();

			panel6.setBorder(BorderFactory.createEmptyBorder(4, 13, 0, 0));
			panel6.add(new TGC_TParameterContainer(panel3, panel21, null, true));
			panel6.add(new TGC_TParameterContainer(panel3, panel22, null, true));
			panel6.add(new TGC_TParameterContainer(panel3, panel23, null, true));
			panel6.add(new TGC_TParameterContainer(panel3, panel24, null, true));

			JPanel panel7 = new JPanel(new BorderLayout());
			panel7.add(panel4, BorderLayout.LINE_START);

			panel7.add(panel6, BorderLayout.CENTER);
			panel7.add(iFinishingMarksFromTemplate, BorderLayout.LINE_END);

			// Stacks the finishing marks, a separator, and the preview image with the margin rows.
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			add(panel60);
			add(TGC_TParameterSeparator.createGradientSeparator());
			add(panel7);
			iFinishingMarksInfo.putClientProperty("JComponent.sizeVariant", "small");
		}


		private class MarginsOptionChangeHandler implements PropertyChangeListener
		{
			public void propertyChange(PropertyChangeEvent aEvent)
			{
				// "preset" is skipped so the forced "preset" set below on a finishing-mark change,
				// which comes back through this handler, does not overwrite the remembered
				// selection.
				if ("margin3Selection".equals(aEvent.getPropertyName()))
				{
					if (!"preset".equals(aEvent.getNewValue()))
					{
						iNoFinishingMarkMargin3SelectionValue = aEvent.getNewValue();
					}
				}
				else if ("margin4Selection".equals(aEvent.getPropertyName()))
				{
					if (!"preset".equals(aEvent.getNewValue()))
					{
						iNoFinishingMarkMargin4SelectionValue = aEvent.getNewValue();
					}
				}
				else if ("finishingMarks".equals(aEvent.getPropertyName()))
				{
					TGF_IOptions model = iManager.getMainOptionsModel();
					// Choices are rebuilt first, then element 0 of GetChoices is treated as the
					// value vector. If "preset" is now offered it is selected; otherwise the
					// remembered selection returns. Example: left on "custom", a mark defining the
					// left margin gives "preset", and clearing the mark gives "custom" again.
					updateMarginSelectionChoices();
					if (((Vector<?>)iMargin3Selection.GetChoices()[0]).contains("preset"))
					{
						model.setOption("margin3Selection", "preset");
					}
					else if (iNoFinishingMarkMargin3SelectionValue != null)
					{
						model.setOption("margin3Selection",
								iNoFinishingMarkMargin3SelectionValue);
					}

					if (((Vector<?>)iMargin4Selection.GetChoices()[0]).contains("preset"))
					{
						model.setOption("margin4Selection", "preset");
					}
					else if (iNoFinishingMarkMargin4SelectionValue != null)
					{
						model.setOption("margin4Selection",
								iNoFinishingMarkMargin4SelectionValue);
					}

					// Refreshes this panel and then the whole tab, since the finishing marks
					// changed the offered choices.
					update();
					DFE_TStepAndRepeatTabPanel.this.update();
				}

				// Runs after every option change so the computed values and field visibility
				// follow the new selection.
				updateInfo();
				updateComponentProperties();
			}

		}
	}

	private class MarginsAction extends AbstractAction
	{

		public MarginsAction()
		{
			putValue(AbstractAction.NAME, Loc.translate("dfetaskpanel.action.margins"));
		}


		public void actionPerformed(ActionEvent e)
		{
			// The snapshot is taken before the dialog opens so cancel can restore it.
			iMarginsPanel.initialize();
			iMarginsPanel.update();

			final Window aWindow = SwingUtilities.getWindowAncestor(DFE_TStepAndRepeatTabPanel.this);
			final BG_TOptionDialog dialog = new BG_TOptionDialog(aWindow);
			// Modal, so setVisible blocks until the dialog closes and the chosen option can be
			// read right after.
			dialog.setModal(true);
			dialog.setTitle(Loc.translate("dfetaskpanel.title.margins"));
			dialog.getYesButton().setVisible(true);
			dialog.getCancelButton().setVisible(true);
			dialog.setContent(iMarginsPanel);
			dialog.pack();
			// A null argument centers the dialog on the screen.
			dialog.setLocationRelativeTo(null);
			dialog.setResizable(false);
			dialog.setVisible(true);

			// restore old values
			if (BG_TOptionPane.Option.CANCEL.equals(dialog.getOption()))
			{
				// Cancel restores the snapshot and refreshes the tab.
				iMarginsPanel.revertChanges();
				update();
			}
			else if (BG_TOptionPane.Option.YES.equals(dialog.getOption()))
			{
				// Confirming makes the edited margins the new baseline: with the saved values
				// cleared, a later template deselection cannot overwrite them. Any other outcome
				// neither reverts nor clears.
				iNoTemplateMargin1SelectionValue = null;
				iNoTemplateMargin2SelectionValue = null;
				iNoTemplateMargin3SelectionValue = null;
				iNoTemplateMargin4SelectionValue = null;
				iNoTemplateFinishingMarksValue = null;
			}
		}
	}

	/**
	 * Supplies the fixed template list to the template smart combo of both options panels.
	 */
	class TemplateProvider extends TGC_TSmartCombo.TAbstractDataProvider
	{
		private Vector<String> iTemplateModel;
		private String[] iTemplateLoc;


		/**
		 * Built once. The values are "" for none, then the provider's template names (none for
		 * other providers), then the external-ticket markers. The display list is the same except
		 * for a translated none. Example: templates [A, B] give "", A, B and the markers.
		 */
		public TemplateProvider()
		{
			Collection<String> lTemplates = null;
			if (iProvider instanceof DFE_IDevCapsProvider2)
			{
				lTemplates = ((DFE_IDevCapsProvider2)iProvider)
						.getSnRTemplateNames();
			}

			if (lTemplates == null)
			{
				lTemplates = Collections.emptyList();
			}

			Vector<String> valuesVect = new Vector<String>();
			valuesVect.add("");
			valuesVect.addAll(lTemplates);
			valuesVect.addAll(Arrays.asList(DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel));


			Vector<String> displayVect = new Vector<String>();
			displayVect.add(Loc.translate("dfetaskpanel.choice.none"));
			displayVect.addAll(lTemplates);
			displayVect.addAll(Arrays.asList(DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel));

			iTemplateModel = valuesVect;
			iTemplateLoc = displayVect.toArray(new String[displayVect.size()]);
		}


		/*
		 * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo.TAbstractDataProvider#getChoices(boolean)
		 */
		public Vector<?> getChoices(boolean aIn)
		{
			// Ignores the argument and returns the same vector on every call.
			return iTemplateModel;
		}


		/*
		 * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo.TAbstractDataProvider#getLocalizedChoices(boolean)
		 */
		public String[] getLocalizedChoices(boolean aIn)
		{
			return iTemplateLoc;
		}


		/*
		 * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo.TAbstractDataProvider#isRPC()
		 */
		public boolean isRPC()
		{
			return true;
		}


		/*
		 * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo.TAbstractDataProvider#isLocalized()
		 */
		public boolean isLocalized()
		{
			return false;
		}


		/*
		 * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo.TAbstractDataProvider#getRPCServer()
		 */
		public String getRPCServer()
		{
			return "dfe";
		}


		/*
		 * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo.TAbstractDataProvider#getRPCMethod()
		 */
		public String getRPCMethod()
		{
			return "GetSRTemplateNames";
		}


		/*
		 * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo.TAbstractDataProvider#getRPCParameters()
		 */
		public Hashtable<String, Object> getRPCParameters()
		{
			// Hashtable rejects null values, so a null server or press ID throws here. The
			// exception is printed, and the table is returned without that entry and any after it.
			Hashtable<String, Object> aParams = new Hashtable<String, Object>(2);
			try
			{
				aParams.put("P1", iModel.getDFEServer());
				aParams.put("P2", iModel.getPressID());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return aParams;
		}


		public boolean isAddNone()
		{
			return true;
		}

	}

	class FinishingMarksProvider extends TGC_TSmartCombo.TAbstractDataProvider
	{
		/**
		 * Maps the step-and-repeat active state to the mark names for the classic workflow; the
		 * dynamic map below does the same for the dynamic workflow.
		 */
		private HashMap<Boolean, Collection<String>> iSAndRActive2FinishingMarksClassic;
		private HashMap<Boolean, Collection<String>> iSAndRActive2FinishingMarksDynamic;

		/**
		 * Longest known mark name, or the none text if no name is longer, used to size the initial
		 * info label text.
		 */
		private String iFinishingMarksInfoPlaceholder;


		public FinishingMarksProvider()
		{
			super();
			Collection<String> aFinishingMarks;

			// collect the sorted finishing mark names per S&R state and workflow type, and the longest name as placeholder
			if (iProvider instanceof DFE_IDevCapsProvider2)
			{
				// Sorts by the default-locale collator, with nulls last.
				StringComparator aComparator = new StringComparator();

				DFE_IDevCapsProvider2 p2 = (DFE_IDevCapsProvider2)iProvider;

				Collection<? extends DFE_IFinishingMark> aFMS1 = p2.getFinishingMarks(false, "classicWorkflow");
				Collection<? extends DFE_IFinishingMark> aFMS2 = p2.getFinishingMarks(true, "classicWorkflow");
				Collection<? extends DFE_IFinishingMark> aFMS3 = p2.getFinishingMarks(false, "dynamicWorkflow");
				Collection<? extends DFE_IFinishingMark> aFMS4 = p2.getFinishingMarks(true, "dynamicWorkflow");

				// first create the model
				ArrayList<String> aValuesValueList = new ArrayList<String>();
				// Each list is sorted on its own. aValuesValueList gathers all four lists only for
				// the placeholder search.
				iSAndRActive2FinishingMarksClassic = new HashMap<Boolean, Collection<String>>();
				ArrayList<String> aList = new ArrayList<String>();
				iSAndRActive2FinishingMarksClassic.put(Boolean.TRUE, aList);
				for (DFE_IFinishingMark fm : aFMS2)
				{
					aList.add(fm.getName());
				}
				Collections.sort(aList, aComparator);
				aValuesValueList.addAll(aList);

				aList = new ArrayList<String>();
				iSAndRActive2FinishingMarksClassic.put(Boolean.FALSE, aList);
				for (DFE_IFinishingMark fm : aFMS1)
				{
					aList.add(fm.getName());
				}
				Collections.sort(aList, aComparator);
				aValuesValueList.addAll(aList);

				iSAndRActive2FinishingMarksDynamic = new HashMap<Boolean, Collection<String>>(2);
				aList = new ArrayList<String>();
				iSAndRActive2FinishingMarksDynamic.put(Boolean.TRUE, aList);
				for (DFE_IFinishingMark fm : aFMS4)
				{
					aList.add(fm.getName());
				}
				Collections.sort(aList, aComparator);
				aValuesValueList.addAll(aList);

				aList = new ArrayList<String>();
				iSAndRActive2FinishingMarksDynamic.put(Boolean.FALSE, aList);
				for (DFE_IFinishingMark fm : aFMS3)
				{
					aList.add(fm.getName());
				}
				Collections.sort(aList, aComparator);
				aValuesValueList.addAll(aList);

				// Picks the longest name, and a tie keeps the earlier one. Example: a name longer
				// than the none text replaces it, and equal lengths do not.
				iFinishingMarksInfoPlaceholder = sNoneLoc;
				for (String s : aValuesValueList)
				{
					if (s.length() > iFinishingMarksInfoPlaceholder.length())
					{
						iFinishingMarksInfoPlaceholder = s;
					}
				}
			}
			else
			{
				// Older provider: the classic lists come straight from the provider unsorted. The
				// dynamic lists are empty so map lookups never return null.
				aFinishingMarks = iProvider.getFinishingMarks(false);
				Collection<String> aFinishingMarks2 = iProvider.getFinishingMarks(true);
				iSAndRActive2FinishingMarksClassic = new HashMap<Boolean, Collection<String>>(2);
				iSAndRActive2FinishingMarksClassic.put(Boolean.FALSE, aFinishingMarks);
				iSAndRActive2FinishingMarksClassic.put(Boolean.TRUE, aFinishingMarks2);
				iSAndRActive2FinishingMarksDynamic = new HashMap<Boolean, Collection<String>>(2);
				iSAndRActive2FinishingMarksDynamic.put(Boolean.FALSE, new ArrayList<String>());
				iSAndRActive2FinishingMarksDynamic.put(Boolean.TRUE, new ArrayList<String>());

				ArrayList<String> aValuesValueList = new ArrayList<String>(aFinishingMarks);
				aValuesValueList.addAll(aFinishingMarks2);

				iFinishingMarksInfoPlaceholder = sNoneLoc;
				for (String s : aValuesValueList)
				{
					if (s.length() > iFinishingMarksInfoPlaceholder.length())
					{
						iFinishingMarksInfoPlaceholder = s;
					}
				}
			}
		}


		/*
		 * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo.TAbstractDataProvider#getChoices(boolean)
		 */
		public Vector<?> getChoices(boolean aForValue)
		{
			// Always starts with "" for none.
			Vector<String> result = new Vector<String>();
			result.add("");

			// For values, all four lists are appended in turn, so a mark in several lists appears
			// more than once.
			if (aForValue)
			{
				result.addAll(iSAndRActive2FinishingMarksClassic.get(Boolean.FALSE));
				result.addAll(iSAndRActive2FinishingMarksClassic.get(Boolean.TRUE));
				result.addAll(iSAndRActive2FinishingMarksDynamic.get(Boolean.FALSE));
				result.addAll(iSAndRActive2FinishingMarksDynamic.get(Boolean.TRUE));
			}
			else
			{
				// A null active state is treated as inactive.
				Boolean active = iManager.isStepAndRepeatActive();
				if (active == null)
				{
					active = Boolean.FALSE;
				}

				// Unknown workflow: classic names first, then dynamic names not already present.
				// Example: classic [A, B] and dynamic [B, C] give "", A, B, C. "dynamicWorkflow"
				// gives the dynamic list only; any other type gives the classic list.
				if (iWorkflowType == null)
				{
					result.addAll(iSAndRActive2FinishingMarksClassic.get(active));

					Collection<String> dynamicFinishingMarks = iSAndRActive2FinishingMarksDynamic.get(active);
					for (String s : dynamicFinishingMarks)
					{
						if (!result.contains(s))
						{
							result.add(s);
						}
					}
				}
				else if ("dynamicWorkflow".equals(iWorkflowType))
				{
					result.addAll(iSAndRActive2FinishingMarksDynamic.get(active));
				}
				else
				{
					result.addAll(iSAndRActive2FinishingMarksClassic.get(active));
				}
			}

			// The markers are appended, then the first JDF ticket marker, if present, is dropped,
			// so finishing marks cannot be taken from the JDF ticket.
			result.addAll(Arrays.asList(DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel));
			result.remove("<dfe:FromJDFTicket/>");

			return result;
		}


		/*
		 * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo.TAbstractDataProvider#getLocalizedChoices(boolean)
		 */
		@SuppressWarnings("unchecked")
		public String[] getLocalizedChoices(boolean aForValue)
		{
			// getChoices builds a fresh vector, so replacing its first element does not affect
			// later calls. Only the leading "" is translated; names and markers are shown as they
			// are.
			Vector<Object> aVect = (Vector<Object>)getChoices(aForValue);
			aVect.remove(0);
			aVect.add(0, sNoneLoc);
			return aVect.toArray(new String[aVect.size()]);
		}


		/*
		 * @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo.TAbstractDataProvider#isLocalized()
		 */
		public boolean isLocalized()
		{
			return false;
		}


		public boolean isRPC()
		{
			return true;
		}


		public String getRPCServer()
		{
			return "dfe";
		}


		public String getRPCMethod()
		{
			return "GetFinishingMarks";
		}


		public Hashtable<String, Object> getRPCParameters()
		{
			Hashtable<String, Object> aParams = new Hashtable<String, Object>(2);
			try
			{
				aParams.put("P1", iModel.getDFEServer());
				aParams.put("P2", iModel.getPressID());

				// P3 is sent only once a workflow type is known.
				if (iWorkflowType != null)
					aParams.put("P3", iWorkflowType);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return aParams;
		}


		public boolean isAddNone()
		{
			return true;
		}

		String getFinishingMarksInfoPlaceholder()
		{
			return iFinishingMarksInfoPlaceholder;
		}

		String getLocalizedChoice(Object aChoice)
		{
			// "" maps to the none text, and any other value is returned as its string.
			if ("".equals(aChoice))
			{
				return sNoneLoc;
			}
			else
			{
				return (String)aChoice;
			}
		}
	}

	/**
	 * Orders mark names by the default-locale collator and places nulls last.
	 */
	private static class StringComparator implements Comparator<String>
	{
		public int compare(String a1, String a2)
		{
			// The same reference, including two nulls, compares equal.
			if (a1 == a2)
			{
				return 0;
			}
			// null sorts after any string, so compare(null, "A") returns 1.
			if (a1 == null)
			{
				return 1;
			}
			if (a2 == null)
			{
				return -1;
			}

			// Gives locale-aware order. Exact ordering of accents and case depends on the default
			// locale.
			return Collator.getInstance().compare(a1, a2);
		}
	}
}
