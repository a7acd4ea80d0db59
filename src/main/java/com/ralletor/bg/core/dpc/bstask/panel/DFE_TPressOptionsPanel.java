/*
 * Lets the user pick the press ticket for a task and, when the press handler also implements
 * DFE_IPressHandler2, edit further press options on a set of tabs. The constructor collects the
 * option names the handler supports and picks the ticket option name from the task name before
 * anything is built. update() first makes the model hold a usable ticket ID, then pushes that
 * ticket's parameters and workflow type into each tab and refreshes it. While the panel is in a
 * displayed hierarchy, model listeners re-read ticket parameters when the ticket option changes
 * and refresh tab info on any option change. All tabs share one parameter manager and one
 * step-and-repeat manager.
 */
package com.ralletor.bg.core.dpc.bstask.panel;

import com.ralletor.bg.core.dpc.bstask.validation.PrintJobValidator;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler2;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler3;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class DFE_TPressOptionsPanel extends JPanel implements BG_IFreeable
{
	/**
	 * Model option keys that hold the selected ticket ID. The ticket picker always writes the
	 * static key, whatever the task.
	 */
	private static final String sStaticTicketOption = "staticTicket";
	private static final String sVariableTicketOption = "variableTicket";
	/**
	 * Marker values rather than ticket IDs; sFromJDFTicket is appended to every ticket combo as
	 * both value and label.
	 */
	static final String sFromPrintJobTicket = "<dfe:FromDFETicket/>";
	static final String sFromJDFTicket = "<dfe:FromJDFTicket/>";
	/**
	 * Parallel arrays: entry i of the model values matches entry i of the localized labels.
	 */
	static final String[] sFromExternalTicketChoicesModel = { sFromPrintJobTicket, sFromJDFTicket };
	/**
	 * Translated once, when the class is initialised, not per panel.
	 */
	static final String[] sFromExternalTicketChoicesLoc = {
			Loc.translate("dfetaskpanel.choice.fromprintjobticket"),
			Loc.translate("dfetaskpanel.choice.fromjdfticket")
	};

	private DFE_TOptionsModel iModel;
	private DFE_IPressHandler iPressHandler;

	private TGC_TLabel iStaticTicketLabel; //label for sStaticTicketOption role
	private TGC_TLabel iVariableTicketLabel; //label for sVariableTicketOption role
	private TGC_TLabel iDFETicketLabel; //label for the ticket selector
	private TGC_TSmartCombo iStaticTicketCombo; //static ticket combo
	private TGC_TSmartCombo iVariableTicketCombo; //variable ticket combo
	private TGC_TTemplateTextField iDFETicketSelector; //When DFE_IPressHandler3 and dfe task, replaces both combos

	private DFE_TStepAndRepeatManager iStepAndRepeatManager = null;

	private JTabbedPane iTabbedPane = null;
	private DFE_TGeneralTabPanel iGeneralTabPanel = null;
	private DFE_TStepAndRepeatTabPanel iStepAndRepeatTabPanel = null;
	private DFE_TTransformationTabPanel iTransformationTabPanel = null;
	private DFE_TColorManagementTabPanel iColorManagementTabPanel = null;
	private DFE_TFilesTabPanel iFilesTabPanel = null;

	/**
	 * Option names reported by the handler; left empty when the handler returns null, and passed
	 * unchanged to every tab panel.
	 */
	private HashSet<String> iAvailableOptions = new HashSet<>();

	private String iTaskName; //like dfe, dfevdp, ...
	/**
	 * Fixed in the constructor; it selects which option the ticket listener watches, which default
	 * ticket is used and whether the validator runs in VDP mode.
	 */
	private String iDFETicketOptionName; //option for DFE ticket, ie. staticTicket or variableTicket

	/**
	 * Shared by all tab panels and refreshed after every ticket or option change.
	 */
	private TGC_TParameterManager iParameterManager = new TGC_TParameterManager();

	/**
	 * Kept in fields so that ancestorRemoved can unregister the very same instances that
	 * ancestorAdded registered; fresh instances would leave the old listeners attached.
	 */
	private DFETicketChangeHandler iDFETicketChangeHandler = new DFETicketChangeHandler();
	private OptionChangeHandler iOptionChangeHandler = new OptionChangeHandler();

	public DFE_TPressOptionsPanel(DFE_TOptionsModel aModel, DFE_IPressHandler aPressHandler) throws Exception
	{
		super(new BorderLayout());

		iModel = aModel;
		iPressHandler = aPressHandler;

		Vector<String> printRunOptions = null;
		// The newer handler is asked for options of the "dynamicWorkflow" kind; older handlers
		// only offer the no-argument call.
		if ( aPressHandler instanceof DFE_IPressHandler3 )
			printRunOptions = ((DFE_IPressHandler3)aPressHandler).getPrintRunOptionsToSupportByCWFS("dynamicWorkflow");
		else
			printRunOptions = aPressHandler.getPrintRunOptionsToSupportByCWFS();

		if (printRunOptions != null)
			iAvailableOptions.addAll(printRunOptions);

		iTaskName = ((AT_TTicket)aModel.M1()).TaskName();

		// Only "dfevdp" selects the variable ticket option; "dfe" and any other task name fall
		// back to the static one.
		if (iTaskName.equals("dfevdp")) //Variable Data Printing
			iDFETicketOptionName = sVariableTicketOption;
		else
			iDFETicketOptionName = sStaticTicketOption; //Standard DFE

		// Must run last, because building reads iTaskName and iDFETicketOptionName.
		buildPanel();
	}
	
	/**
	 * Releases only the tab panels that were built; they stay null without DFE_IPressHandler2, and
	 * the files and step-and-repeat tabs also depend on the task.
	 */
	public void BGFree()
	{
		if (iGeneralTabPanel != null)
			iGeneralTabPanel.BGFree();
		if (iStepAndRepeatTabPanel != null)
			iStepAndRepeatTabPanel.BGFree();
		if (iTransformationTabPanel != null)
			iTransformationTabPanel.BGFree();
		if (iColorManagementTabPanel != null)
			iColorManagementTabPanel.BGFree();
		if (iFilesTabPanel != null)
			iFilesTabPanel.BGFree();
	}

	/**
	 * The ticket option is normalised first so the parameters read below belong to an existing
	 * ticket. Failures there are only printed, so the combos and tabs are still refreshed.
	 */
	void update()
	{
		try
		{
			updateDFETicketOption();
		}
		catch( Throwable th )
		{
			th.printStackTrace();
		}

		// The combos exist only when the ticket picker was not built. Only the row matching the
		// task is shown and allowed public parameters; for a task other than "dfe" or "dfevdp"
		// both rows are hidden.
		if (iStaticTicketCombo != null)
		{
			iStaticTicketLabel.setVisible("dfe".equals(iTaskName));
			iStaticTicketCombo.setVisible("dfe".equals(iTaskName));
			iStaticTicketCombo.setAllowPublicParameterSupport("dfe".equals(iTaskName));

			iVariableTicketLabel.setVisible("dfevdp".equals(iTaskName));
			iVariableTicketCombo.setVisible("dfevdp".equals(iTaskName));
			iVariableTicketCombo.setAllowPublicParameterSupport("dfevdp".equals(iTaskName));
		}

		// Tab panels exist only with DFE_IPressHandler2. Ticket parameters are pushed before the
		// general, step-and-repeat, transformation and color tabs update, so those tabs rebuild
		// from the current ticket.
		if (iPressHandler instanceof DFE_IPressHandler2)
		{
			if (iFilesTabPanel != null)
				iFilesTabPanel.update();
			updateDFETicketParameters();
			iGeneralTabPanel.update();
			if (iStepAndRepeatTabPanel != null)
				iStepAndRepeatTabPanel.update();
			iTransformationTabPanel.update();
			iColorManagementTabPanel.update();
		}

		iParameterManager.update();
	}

	/**
	 * Feeds input properties to the step-and-repeat manager and tabs. It does nothing without
	 * DFE_IPressHandler2, where the manager is null.
	 */
	void setInputProperties(Hashtable<String, Object> aInputProperties, Vector<Hashtable<String, Object>> aMultipleInputProperties)
	{
		if (iPressHandler instanceof DFE_IPressHandler2)
		{
			iStepAndRepeatManager.setInputProperties(aInputProperties);
			iStepAndRepeatManager.setMultipleInputProperties(aMultipleInputProperties);
			if (iStepAndRepeatTabPanel != null)
				iStepAndRepeatTabPanel.setInputProperties(aInputProperties);
			iTransformationTabPanel.setInputProperties(aInputProperties);
		}
	}

	/**
	 * Builds one formatter converting from millimetres to the user's unit and shares it between
	 * tabs.
	 */
	void setUserPreferences(String aDistanceUnitID, int aDistancePrecision)
	{
		if (iPressHandler instanceof DFE_IPressHandler2)
		{
			SN_TUnitFormat distanceFormat = new SN_TUnitFormat("mm", aDistanceUnitID, Loc.translate("tgc.units." + aDistanceUnitID));
			// Minimum and maximum are set to the same precision, so every value shows exactly that
			// many fraction digits; a precision of 2 gives two.
			distanceFormat.setMaximumFractionDigits(aDistancePrecision);
			distanceFormat.setMinimumFractionDigits(aDistancePrecision);
			if (iStepAndRepeatTabPanel != null)
				iStepAndRepeatTabPanel.setDistanceFormat(distanceFormat);
			iTransformationTabPanel.setDistanceFormat(distanceFormat);
		}
	}

	/**
	 * Returns null when the handler lacks DFE_IPressHandler2.
	 */
	DFE_TStepAndRepeatManager getStepAndRepeatManager()
	{
		return iStepAndRepeatManager;
	}

// Private
	
	private void buildPanel()
	{
		// Template names are given to every field so option values may contain templates instead
		// of literal IDs.
		T_TName templateNames = iModel.getTemplateNames();

		// The picker replaces both combos only for a DFE_IPressHandler3 handler on the "dfe" task,
		// and it is bound to the static ticket option.
		if (iPressHandler instanceof DFE_IPressHandler3 && "dfe".equals(iTaskName))
		{
			DFETicketSelectProvider ticketSelectProvider = new DFETicketSelectProvider();
			iDFETicketSelector = new TGC_TTemplateTextField(iModel, sStaticTicketOption, new SN_TModel(templateNames));
			iDFETicketSelector.setSelectProvider(ticketSelectProvider);
			// The adapter shows a ticket by its name (the first column formatter) while the model
			// stores its ID.
			iDFETicketSelector.setFormat(new TGC_TTemplateTextField.SelectProviderFormatAdapter(ticketSelectProvider, ticketSelectProvider.getOptionFormatter()));
			iDFETicketLabel = new TGC_TLabel(Loc.translate("dfetaskpanel.label.printjobtic"));
			iDFETicketLabel.setLabelFor(iDFETicketSelector);
		}
		else
		{
			//Two combos for ticket selection, one for static and one for variable tickets

			//static ticket
			iStaticTicketCombo = new TGC_TSmartCombo(iModel, sStaticTicketOption, new DFETicketsProvider("static"), templateNames);
			iStaticTicketLabel = new TGC_TLabel(Loc.translate("dfetaskpanel.caption.static_ticket"));
			iStaticTicketLabel.setLabelFor(iStaticTicketCombo);

			//variable ticket
			iVariableTicketCombo = new TGC_TSmartCombo(iModel, sVariableTicketOption, new DFETicketsProvider("variable"), templateNames);
			iVariableTicketLabel = new TGC_TLabel(Loc.translate("dfetaskpanel.caption.variable_ticket"));
			iVariableTicketLabel.setLabelFor(iVariableTicketCombo);
		}

		// The validator and the device capabilities provider are created once and shared by the
		// manager and all tabs.
		if (iPressHandler instanceof DFE_IPressHandler2)
		{
			DFE_IDevCapsProvider devCapsProvider = ((DFE_IPressHandler2)iPressHandler).createDevCapsProvider();
			PrintJobValidator printJobValidator = new PrintJobValidator(iPressHandler);
			printJobValidator.setVDP(sVariableTicketOption.equals(iDFETicketOptionName));
			printJobValidator.setDevCapsProvider(devCapsProvider);

			//Step and repeat manager (for the various panels that need to read and write to the model)
			iStepAndRepeatManager = new DFE_TStepAndRepeatManager(iModel, printJobValidator, devCapsProvider);

			//General tab
			iGeneralTabPanel = new DFE_TGeneralTabPanel(iModel, iAvailableOptions, devCapsProvider, templateNames, iParameterManager, iStepAndRepeatManager);

			//Step & repeat tab
			if ("dfe".equals(iTaskName)) //No step&repeat for DFE VDP task
				iStepAndRepeatTabPanel = new DFE_TStepAndRepeatTabPanel(iModel, iAvailableOptions, devCapsProvider, templateNames, iParameterManager, iStepAndRepeatManager);

			//Transformation tab
			iTransformationTabPanel = new DFE_TTransformationTabPanel(iModel, iAvailableOptions, devCapsProvider, templateNames, iParameterManager, iStepAndRepeatManager);

			//Color management tab
			iColorManagementTabPanel = new DFE_TColorManagementTabPanel(iModel, iAvailableOptions, devCapsProvider, templateNames, iParameterManager);

			//Files tab
			if (iPressHandler instanceof DFE_IPressHandler3 && "dfe".equals(iTaskName))
				iFilesTabPanel = new DFE_TFilesTabPanel(iModel, iAvailableOptions, devCapsProvider, templateNames, iParameterManager, iStepAndRepeatManager);

			//For updating panels when model changes
			addAncestorListener(new AncestorHandler());
		}

		layoutOnPanel();
	}

	/**
	 * Lays out a two-column grid of label and field rows above the optional tab pane.
	 */
	private void layoutOnPanel()
	{
		//constraints for 'left' components (labels)
		GridBagConstraints gbcLabel = new GridBagConstraints();
		gbcLabel.insets = new Insets(0,0,5,5); //space at bottom right
		gbcLabel.anchor = GridBagConstraints.EAST;

		//constraints for 'right' components (combo)
		GridBagConstraints gbcField = new GridBagConstraints();
		// REMAINDER ends the row after each field, so the next label starts a new row; weightx
		// lets only the field column stretch.
		gbcField.gridwidth = GridBagConstraints.REMAINDER;
		gbcField.fill = GridBagConstraints.HORIZONTAL;
		gbcField.weightx = 1; //nice resizing
		gbcField.insets = new Insets(0,0,5,0); //space at bottom

		//Create subpanel with the ticket selection components
		JPanel subPanel = new JPanel(new GridBagLayout());
		subPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5)); //space at left and right side
		if (iDFETicketSelector != null) //DFE_IPressHandler3 'ticket picker'
		{
			subPanel.add(iDFETicketLabel, gbcLabel);
			// The selector is added through its scroll pane rather than directly.
			subPanel.add(iDFETicketSelector.GetScrollPane(), gbcField);
		}
		else
		{
			//Static ticket row
			subPanel.add(iStaticTicketLabel, gbcLabel);
			subPanel.add(iStaticTicketCombo, gbcField);
			//Variable ticket row
			subPanel.add(iVariableTicketLabel, gbcLabel);
			subPanel.add(iVariableTicketCombo, gbcField);
		}

		add(subPanel, BorderLayout.NORTH);

		if (iPressHandler instanceof DFE_IPressHandler2)
		{
			//Add tabbed pane with options panels to the main panel
			iTabbedPane = new BG_TTabbedPane();
			iTabbedPane.addTab(Loc.translate("dfetaskpanel.tab.general"), iGeneralTabPanel);
			if (iFilesTabPanel != null)
				iTabbedPane.addTab(Loc.translate("dfetaskpanel.tab.files"), iFilesTabPanel);
			if (iStepAndRepeatTabPanel != null)
				iTabbedPane.addTab(Loc.translate("dfetaskpanel.tab.stepandrepeat"), iStepAndRepeatTabPanel);
			iTabbedPane.addTab(Loc.translate("dfetaskpanel.tab.transformation"), iTransformationTabPanel);
			iTabbedPane.addTab(Loc.translate("dfetaskpanel.tab.colormanagement"), iColorManagementTabPanel);

			add(iTabbedPane, BorderLayout.CENTER);
		}
	}

	/**
	 * Loads parameters for the selected ticket and works out its workflow type, then hands both to
	 * the manager and tabs. Parameters stay null for an empty ID, for an ID holding templates, or
	 * when the lookup fails, and the error is reported.
	 */
	private void updateDFETicketParameters()
	{
		String workflowType = null;

		Map<String, Object> ticketParameters = null;
		try
		{
			//Retrieve and set the values of the parameters (the values are taken from the tags of the ticket)
			String selectedTicketID = (String)iModel.getOption(iDFETicketOptionName);
			if (selectedTicketID != null && !selectedTicketID.isEmpty() && !SmartName.ContainsTemplates(selectedTicketID))
			{
				//Keep parameters of ticket ticketID
				ticketParameters = ((DFE_IPressHandler2)iPressHandler).getTicketParameters(selectedTicketID);
			}
		}
		catch(Exception e)
		{
			Msg.error(this, e.getLocalizedMessage(), e);
		}

		// With the picker, the workflow type comes from the ticket info map and stays null for an
		// unknown ID. With the combos it is always "classicWorkflow".
		if (iDFETicketSelector != null) //DFE_IPressHandler3 'ticket picker'
		{
			String selectedTicketID = (String)iModel.getOption(iDFETicketOptionName);
			if (selectedTicketID != null)
			{
				DFETicketSelectProvider ticketSelectProvider = (DFETicketSelectProvider)iDFETicketSelector.getSelectProvider();
				// Ticket infos are keyed by ticket ID and include classic variable tickets, even
				// though those are left out of the picker's rows.
				Map<String, Object> ticketInfo = ticketSelectProvider.iTicketInfos.get(selectedTicketID);
				if (ticketInfo != null)
					workflowType = (String)ticketInfo.get("workflowType");
			}
		}
		else
			workflowType = "classicWorkflow";
			
		// Tabs receive only what they take: the transformation tab gets only parameters, and the
		// files tab only the workflow type.
		iStepAndRepeatManager.setDFEWorkflowType(workflowType);
		iStepAndRepeatManager.setDFETicketParameters(ticketParameters);
		iGeneralTabPanel.setDFEWorkflowType(workflowType);
		iGeneralTabPanel.setDFETicketParameters(ticketParameters);
		if (iFilesTabPanel != null)
			iFilesTabPanel.setDFEWorkflowType(workflowType);
		if (iStepAndRepeatTabPanel != null)
		{
			iStepAndRepeatTabPanel.setDFEWorkflowType(workflowType);
			iStepAndRepeatTabPanel.setDFETicketParameters(ticketParameters);
		}
		iTransformationTabPanel.setDFETicketParameters(ticketParameters);
		iColorManagementTabPanel.setDFEWorkflowType(workflowType);
		iColorManagementTabPanel.setDFETicketParameters(ticketParameters);

		//Refresh parameter manager
		iParameterManager.update();
	}

	/**
	 * Ensures the active ticket option holds a usable ID and writes it back. An empty value
	 * becomes the handler's default. An ID without templates that is not among the choices
	 * triggers a warning and is replaced by the default; for example "T7", when only "A" and "B"
	 * exist, becomes the default. A value holding templates is kept as is.
	 */
	private void updateDFETicketOption()
	{
		if (iDFETicketSelector != null) //DFE_IPressHandler3 'ticket picker'
		{
			//Make sure a valid ticket ID is set (in the option sStaticTicketOption)
			String selectedTicketID = (String)iModel.getOption(sStaticTicketOption);
			Object[] values = iDFETicketSelector.getSelectProvider().getValues();
			if (selectedTicketID == null || selectedTicketID.isEmpty())
				selectedTicketID = ((DFE_IPressHandler3)iPressHandler).getDefaultTicketID("dynamicWorkflow");
			else if (!SmartName.ContainsTemplates(selectedTicketID))
			{
				//Check on existing ticket (only necessary when we didn't set a template value)
				Vector<String> ticketIDs = new Vector<>(values.length);
				for (Object o : values)
					ticketIDs.add((String)((Map<?, ?>)o).get("id"));
				if (!ticketIDs.contains(selectedTicketID))
				{
					Msg.warning(this, Loc.translate("dfetaskpanel.warningmsg.nonexistingticket", selectedTicketID), new Object[0]);
					selectedTicketID = ((DFE_IPressHandler3)iPressHandler).getDefaultTicketID("dynamicWorkflow");
				}
			}
			iModel.setOption(sStaticTicketOption, selectedTicketID);
			iDFETicketSelector.update();
		}
		else if (sStaticTicketOption.equals(iDFETicketOptionName))
		{
			//make sure a valid ticket ID is set
			String ticketID = (String)iModel.getOption(sStaticTicketOption);
			// The first element of the combo's choices is taken as the vector of allowed ticket
			// IDs.
			Vector<String> itsAllowedChoices = (Vector<String>)iStaticTicketCombo.getCombo().GetChoices()[0];
			if (null == ticketID || "".equals(ticketID))
				ticketID = iPressHandler.getDefaultTicketID();
			else if (!SmartName.ContainsTemplates(ticketID) && !itsAllowedChoices.contains(ticketID))
			{
				Msg.warning(this, Loc.translate("dfetaskpanel.warningmsg.nonexistingstaticticket", ticketID), new Object[0]);
				ticketID = iPressHandler.getDefaultTicketID();
			}
			iModel.setOption(sStaticTicketOption, ticketID);
			iStaticTicketCombo.update();
		}
		else if (sVariableTicketOption.equals(iDFETicketOptionName))
		{
			//make sure a valid ticket ID is set
			String ticketID = (String)iModel.getOption(sVariableTicketOption);
			Vector<String> itsAllowedChoices = (Vector<String>)iVariableTicketCombo.getCombo().GetChoices()[0];
			if (null == ticketID || "".equals(ticketID))
				ticketID = iPressHandler.getDefaultVDPTicketID();
			else if (!SmartName.ContainsTemplates(ticketID) && !itsAllowedChoices.contains(ticketID))
			{
				Msg.warning(this, Loc.translate("dfetaskpanel.warningmsg.nonexistingvariableticket", ticketID), new Object[0]);
				ticketID = iPressHandler.getDefaultVDPTicketID();
			}
			iModel.setOption(sVariableTicketOption, ticketID);
			iVariableTicketCombo.update();
		}
	}

// Private classes
	//
	//: When formsheader ancestor is added, we add propertychange listeners to the model,
	// that are triggered when the options are set
	//
	private class AncestorHandler implements AncestorListener
	{
		@Override
		public void ancestorAdded(AncestorEvent e)
		{
			// The ticket listener is filtered by property name, while the option listener receives
			// every change, so a ticket change triggers both.
			iModel.addPropertyChangeListener(iDFETicketOptionName, iDFETicketChangeHandler);
			iModel.addPropertyChangeListener(iOptionChangeHandler);
		}

		@Override
		public void ancestorMoved(AncestorEvent e)
		{
		}

		@Override
		public void ancestorRemoved(AncestorEvent e)
		{
			iModel.removePropertyChangeListener(iDFETicketOptionName, iDFETicketChangeHandler);
			iModel.removePropertyChangeListener(iOptionChangeHandler);
		}
	}

	//
	// When a different ticket was selected, the parameters from that
	// ticket are (re)read and the correspondent panels are updated ...
	//
	private class DFETicketChangeHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent aEvent)
		{
			// Re-reads parameters for the newly selected ticket and pushes them into every tab.
			updateDFETicketParameters();
		}
	}

	private class OptionChangeHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent aEvent)
		{
			// Skipped while the model holds no options.
			if (iModel.getOptions() == null)
				return;

			iGeneralTabPanel.updateInfo();
			if (iStepAndRepeatTabPanel != null)
			{
				iStepAndRepeatTabPanel.updateInfo();
				// The work depends on the property: "substrate" refreshes distance and repeat
				// formats, either scaling option refreshes only repeat formats, and "OneUps" or
				// "Duplex" rebuild the whole tab.
				if ("substrate".equals(aEvent.getPropertyName()))
				{
					iStepAndRepeatTabPanel.updateDistanceFormats();
					iStepAndRepeatTabPanel.updateRepeatFormats();
				}
				else if ("ripHorizontalScaling".equals(aEvent.getPropertyName()) || "ripVerticalScaling".equals(aEvent.getPropertyName()))
				{
					iStepAndRepeatTabPanel.updateRepeatFormats();
				}
				else if ("OneUps".equals(aEvent.getPropertyName()) || "Duplex".equals(aEvent.getPropertyName()))
				{
					//Full update of the step & repeat tab
					iStepAndRepeatTabPanel.update();
				}
			}
			iTransformationTabPanel.updateInfo();
			iColorManagementTabPanel.updateInfo();

			// Only an "inkSet" change refreshes the die-cut print ink; the transformation
			// component properties and the parameter manager refresh on every change.
			if ("inkSet".equals(aEvent.getPropertyName()))
				iGeneralTabPanel.updateDieCutPrintInk();
			iTransformationTabPanel.updateComponentProperties();
			iParameterManager.update();
		}
	}

	//
	//: Provides information to the DFE ticket combos
	//
	private class DFETicketsProvider extends TGC_TSmartCombo.TAbstractDataProvider
	{
		private Vector<String> iTicketIDs;
		private Vector<String> iTicketNames;
		private String iFilterKeyValue;

		public DFETicketsProvider(String aDataType)
		{
			iFilterKeyValue = aDataType;

			// Requests tickets whose "dataType" equals aDataType, sorted by "name".
			Hashtable<String, Object> filter = new Hashtable<String, Object>(3);
			filter.put("filterPath", "dataType");
			filter.put("filterValue", aDataType);
			Hashtable<String, Object> sortorder = new Hashtable<String, Object>(3);
			sortorder.put("sortPath", "name");
			try
			{
				iTicketIDs = iPressHandler.getSortedTicketIDs(filter, sortorder);
				iTicketNames = iPressHandler.getTicketNames(iTicketIDs);
			}
			catch (Exception e)
			{
				Msg.error(DFE_TPressOptionsPanel.this, e.getLocalizedMessage(), e);
				iTicketIDs = new Vector<String>();
				iTicketNames = new Vector<String>();
			}

			// Appended to both lists so the pairing by index holds, and the combo always offers at
			// least this one choice.
			iTicketIDs.add(sFromJDFTicket);
			iTicketNames.add(sFromJDFTicket);
		}

		//For determination of combo data values
		public Vector<?> getChoices(boolean aIgnoreSorted)
		{
			// aIgnoreSorted is ignored; the same vector is returned on every call.
			return iTicketIDs;
		}

		//For determination of combo choice names (if isLocalized() true)
		public String[] getLocalizedChoices(boolean aIgnoreSorted)
		{
			return iTicketNames.toArray(new String[iTicketNames.size()]);
		}

		public boolean isLocalized()
		{
			return true;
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
			return "GetDFETickets";
		}

		/**
		 * P3 is true only for the "variable" provider. Any exception, including the
		 * NullPointerException that Hashtable.put throws for a null value, is only printed, so the
		 * map may lack later keys.
		 */
		public Hashtable<String, Object> getRPCParameters()
		{
			Hashtable<String, Object> parameters = new Hashtable<String, Object>(3);
			try {
				parameters.put("P1", iModel.getDFEServer());
				parameters.put("P2", iModel.getPressID());
				parameters.put("P3", "variable".equals(iFilterKeyValue));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return parameters;
		}
	}

	//Provides DFE tickets that can be selected
	private class DFETicketSelectProvider implements TGC_TTemplateTextField.SelectProvider<Map<String, Object>>
	{
		private String iMessage;
		private String[] iAttributeNames;
		/**
		 * Keyed by ticket ID. After a failed lookup it is set to an empty map, so later lookups
		 * return null instead of throwing.
		 */
		private Map<String, ? extends Map<String, Object>> iTicketInfos;
		private Map<String, Object>[] iValues;
		private BG_IFormatter<Object>[] iFormatters;

		@SuppressWarnings("unchecked")
		public DFETicketSelectProvider()
		{
			iMessage = Loc.translate("dfetaskpanel.label.selecttic");
			iAttributeNames = new String[] {Loc.translate("dfetaskpanel.header.ticname"), Loc.translate("dfetaskpanel.header.wftype")};

			if (iPressHandler instanceof DFE_IPressHandler3)
			{
				try
				{
					//Ticket information values set (as maps)
					iTicketInfos = ((DFE_IPressHandler3)iPressHandler).getTicketInfos();
					List<Map<String, Object>> valuesList = new ArrayList<Map<String,Object>>(iTicketInfos.size());
					for (Map.Entry<String, ? extends Map<String, Object>> entry : iTicketInfos.entrySet())
					{
						// Each info map is copied so that adding "id" leaves the handler's map
						// unchanged.
						Map<String, Object> ticInfo = new HashMap<String, Object>(entry.getValue());
						ticInfo.put("id", entry.getKey());
						Object workflowType = ticInfo.get("workflowType");
						Object dataType = ticInfo.get("dataType");
						//Skip classic variable data tickets
						if (!"classicWorkflow".equals(workflowType) || !"variable".equals(dataType))
							valuesList.add(ticInfo);
					}
					//presort
					Collections.sort(valuesList, new Comparator<Map<String, Object>>()
					{
						@Override
						public int compare(Map<String, Object> aTicket1, Map<String, Object> aTicket2)
						{
							// Sorts by "name" using the default locale's collation rather than raw
							// character order.
							return Collator.getInstance().compare((String)aTicket1.get("name"), (String)aTicket2.get("name"));
						}
					});
					iValues = valuesList.toArray(new Map[valuesList.size()]);
				}
				catch (Exception e)
				{
					Msg.error(DFE_TPressOptionsPanel.this, e.getLocalizedMessage(), e);
					iTicketInfos = new HashMap<String, Map<String, Object>>();
				}
			}
			// Without any loaded rows the picker receives an empty array instead of null.
			if (iValues == null)
			{
				//No ticket information available
				iValues = new Map[0];
			}

			iFormatters = new BG_IFormatter[2];
			iFormatters[0] = new BG_IFormatter<Object>()
			{
				public String getString(Object aValue)
				{
					return (String)((Map<?, ?>)aValue).get("name");
				};
			};
			iFormatters[1] = new BG_IFormatter<Object>()
			{
				public String getString(Object aValue)
				{
					// The label key is built from the workflow type; "classicWorkflow" looks up
					// "dfetaskpanel.val.wftype.classicWorkflow".
					return Loc.translate("dfetaskpanel.val.wftype." + (String)((Map<?, ?>)aValue).get("workflowType"));
				};
			};
		}

		public String getMessage()
		{
			return iMessage;
		}

		public String[] getAttributeNames()
		{
			return iAttributeNames;
		}

		@Override
		public Map<String, Object>[] getValues()
		{
			return iValues;
		}

		public BG_IFormatter<Object>[] getAttributeFormatters()
		{
			return iFormatters;
		}

		@Override
		public String getOptionValue(Map<String, Object> aValue)
		{
			// The value stored in the model is the ticket's "id", the key added in the
			// constructor.
			return (String)aValue.get("id");
		}

		/**
		 * Used to display the stored option by ticket name.
		 */
		private BG_IFormatter<Object> getOptionFormatter()
		{
			return iFormatters[0];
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
			return "GetDFETicketsPP";
		}

		/**
		 * Same error handling as the combo provider, but without the data-type flag, since the
		 * picker lists both kinds.
		 */
		public Hashtable<String, Object> getRPCParameters()
		{
			Hashtable<String, Object> parameters = new Hashtable<String, Object>(2);
			try {
				parameters.put("P1", DFE_TPressOptionsPanel.this.iModel.getDFEServer());
				parameters.put("P2", DFE_TPressOptionsPanel.this.iModel.getPressID());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return parameters;
		}

		public boolean isAddRestrictedValues()
		{
			return false;
		}

		public boolean isAddNone()
		{
			return false;
		}

		public boolean isLocalized()
		{
			return true;
		}
	}
}
