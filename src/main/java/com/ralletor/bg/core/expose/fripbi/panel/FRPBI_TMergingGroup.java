/*
 * Builds and refreshes a titled panel of merge settings: a rotation selector, a merge-priority
 * combo, and a force-after checkbox paired with a time-period field, all bound to the merge model
 * of the options model passed in. The constructor creates each control, wraps the first three in
 * label/field card layouts and lays them out in a two-column grid. update reads the current
 * options into the controls. Where dispatcher queue settings are present, it then lets them
 * override what each card layout shows, together with an icon picked from the ticket name.
 * setEnabled and the inner listener share iEnableMergingGroup, so the time-period field is enabled
 * only while the group is enabled and the checkbox is selected.
 */
package com.ralletor.bg.core.expose.fripbi.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_IMergeOptionsModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TForceOutTimePeriod;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRotatePanel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The Merging group.
 */
public class FRPBI_TMergingGroup extends BG_TGroup
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Source of option values and dispatcher settings. The constructor also casts it to
	 * TGC_IMergeOptionsModel, so it must implement that interface too.
	 */
	private FRPBI_IOptionsModel						iOptionsModel;

	/**
	 * Icon chosen in update from the ticket name and handed to each card layout when a dispatcher
	 * setting overrides a value. It must be set before those card updates run.
	 */
	private TGC_TOptionSource              			iDispatcherIcon;

	private TGC_TRotatePanel      					iRotatePanel;
	private TGC_TLabelFieldCardLayout     			iRotateCL;
	private TGC_TLabel 								iRotateLabel;
	
	private TGC_TComboBox           				iMergePriorityCombo;
	private TGC_TLabelFieldCardLayout     			iMergePriorityCL;
	private TGC_TLabel 								iMergePriorityLabel;
	
	private TGC_TCheckBox							iForceMerge;
	private TGC_TLabelFieldCardLayout               iForceCL;
	private TGC_TForceOutTimePeriod       			iForceOutTimePeriodField;
	/**
	 * Localized captions shown in the priority combo, indexed in step with the value strings "0",
	 * "1" and "2" passed alongside them.
	 */
	private String[]								iMergePriorities;
	// indicates whether fields should be active or inactive
	public boolean 									iEnableMergingGroup = true;

	/**
	 * The constructor.
	 * 
	 * @param model the models to use.
	 */
	FRPBI_TMergingGroup(FRPBI_IOptionsModel model)
	{
		super("frpbi.output.caption.Merging");
		iOptionsModel = model;

		// Option value strings offered by the rotation panel for key BIMergeRotation. The same
		// Vector variable is later reassigned for the priority values.
		Vector values = new Vector(5);
		values.addElement("-1");
		values.addElement("0");
		values.addElement("1");
		values.addElement("2");
		values.addElement("3");

		iRotatePanel = new TGC_TRotatePanel(model.getMergeModel(), values, "BIMergeRotation");
		iRotatePanel.addBIListener();
		iRotateCL = new TGC_TLabelFieldCardLayout(iRotatePanel);
		iRotateLabel = new TGC_TLabel(Loc.translate("frpbi.output.caption.Rotation"), SwingConstants.LEFT);
		iRotateLabel.setLabelFor(iRotatePanel);
		iRotatePanel.getComboBox().setDisplayName(Loc.translate("frpbi.output.displaynames.rotation"));
		
		//Merge Priority
		values = new Vector(3);
		values.addElement("0");
		values.addElement("1");
		values.addElement("2");
		iMergePriorities = new String[3];
		iMergePriorities[0] = Loc.translate("frpbi.output.caption.Normal");
		iMergePriorities[1] = Loc.translate("frpbi.output.caption.High");
		iMergePriorities[2] = Loc.translate("frpbi.output.caption.Forced");
		// Values and captions are matched by position, so both lists must keep the same length and
		// order.
		iMergePriorityCombo = new TGC_TComboBox(model.getMergeModel(), "BIMergePriority", values, iMergePriorities);
		iMergePriorityCL = new TGC_TLabelFieldCardLayout(iMergePriorityCombo);
		iMergePriorityLabel = new TGC_TLabel(Loc.translate("frpbi.output.caption.Priority"), SwingConstants.LEFT);
		iMergePriorityLabel.setLabelFor(iMergePriorityCombo);
		iMergePriorityCombo.setDisplayName(Loc.translate("frpbi.output.displaynames.mergepriority"));
		
		//forceafter checkbox
		iForceMerge = new TGC_TCheckBox(model.getMergeModel(), Loc.translate("frpbi.output.caption.ForceAfter"),
				"BIForceMerge");
		// One listener serves both events: the action event writes the checkbox state to the
		// model, and the item event toggles the time-period field.
		ForceListener listener = new ForceListener();
		iForceMerge.addActionListener(listener);
		iForceMerge.addItemListener(listener);
		iForceCL = new TGC_TLabelFieldCardLayout(iForceMerge);
		iForceMerge.setDisplayName(Loc.translate("frpbi.output.displaynames.forceafter"));
		
		// This cast throws ClassCastException unless the options model also implements
		// TGC_IMergeOptionsModel.
		iForceOutTimePeriodField = new TGC_TForceOutTimePeriod((TGC_IMergeOptionsModel) model, "BIForceOutTimePeriod");
		iForceOutTimePeriodField.setOpaque(false);
		iForceOutTimePeriodField.setDisplayName(Loc.translate("frpbi.output.displaynames.forceouttimeperiod"));
		
		// The rotation panel and priority combo take the time-period field's preferred size, so
		// the three value controls in the right column share one width and height.
		Dimension dim = iForceOutTimePeriodField.getPreferredSize();
		iRotatePanel.setSize(dim);
		iRotatePanel.setPreferredSize(dim);
		iRotatePanel.setMinimumSize(dim);
		
		iMergePriorityCombo.setSize(dim);
		iMergePriorityCombo.setPreferredSize(dim);
		iMergePriorityCombo.setMinimumSize(dim);
		
		//LAYOUT
		JPanel parent = this;
		GridBagLayout layout = new GridBagLayout();
		parent.setLayout(layout);
		
		// A single constraints object is reused for every child, and setConstraints stores a copy,
		// so later changes affect only components added after them. Column 0 holds the two labels
		// and the checkbox; column 1, spanning two cells, holds the value controls.
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.NORTHWEST;
		
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.insets = new Insets(0, 4, 0, 0);
		layout.setConstraints(iRotateLabel, constraints);
		parent.add(iRotateLabel);

		constraints.gridy = 1;
		constraints.insets = new Insets(3, 4, 0, 0);
		layout.setConstraints(iMergePriorityLabel, constraints);
		parent.add(iMergePriorityLabel);

		constraints.gridy = 2;
		constraints.insets = new Insets(3, 0, 0, 0);
		layout.setConstraints(iForceCL, constraints);
		parent.add(iForceCL);

		// From here on every added component fills horizontally and takes extra width through
		// weightx, so the right column stretches while the labels keep their size.
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 10;
		constraints.gridwidth = 2;
		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.insets = new Insets(0, 0, 0, 4);
		layout.setConstraints(iRotateCL, constraints);
		parent.add(iRotateCL);

		constraints.gridy = 1;
		constraints.insets = new Insets(3, 0, 0, 4);
		layout.setConstraints(iMergePriorityCL, constraints);
		parent.add(iMergePriorityCL);

		constraints.gridy = 2;
		constraints.gridwidth = 2;
		constraints.insets = new Insets(3, 0, 0, 4);
		layout.setConstraints(iForceOutTimePeriodField, constraints);
		parent.add(iForceOutTimePeriodField);

	}

	/**
	 * Updates displayed info.
	 * 
	 * @throws TGC_EFripInfoException
	 */
	public void update(String iPdfVersion) throws TGC_EFripInfoException
	{
		TGFS_TDBG.Type(2, " FRPBI_TExpOutputPanel: Update started.");
		
		// update the icon
		iDispatcherIcon = TGC_TLabelFieldCardLayout.selectMatchingIcon(
				(String) iOptionsModel.getTicketInfo().get("Name"));
		
		// The controls first show values from the options model; the dispatcher checks below then
		// decide what each card layout displays.
		iRotatePanel.update();
		iMergePriorityCombo.update();
		
		//update force
		Boolean boolObj = (Boolean) iOptionsModel.getOption("BIForceMerge");
		iForceMerge.setSelected(boolObj);

		BG_TUInt32 uintObj = (BG_TUInt32) iOptionsModel.getOption("BIForceOutTimePeriod");
		// The option must hold a BG_TUInt32; a missing value would throw NullPointerException on
		// longValue.
		iForceOutTimePeriodField.setOutTimePeriod(uintObj.longValue());

		Hashtable ht = iOptionsModel.getDispatcherQueueSettings();
		// Each setting follows one pattern: a dispatcher entry shows its value with the dispatcher
		// icon, otherwise the card layout falls back to the ticket as source with empty text. A
		// Hashtable holds no null values, so any key found yields a non-null string.
		if (ht.containsKey("bi_mergerrot"))
		{
			String str = (String) ht.get("bi_mergerrot");

			// The dispatcher's textual setting is mapped to option value "0" before display; any
			// other string is passed on as it stands.
			if (str.equalsIgnoreCase("no rotation (optimized)"))
				str = "0";
				
			// update the label or combobox, based on the source
			iRotateCL.update(iDispatcherIcon, str);
		}

		else
		{
			// update the label or combobox, based on the source
			iRotateCL.update(TGC_TOptionSource.TICKET, "");
		}
		
		//merge priority
		if (ht.containsKey("bi_mergepriority"))
		{
			String str = (String) ht.get("bi_mergepriority");
			iMergePriorityCL.update(iDispatcherIcon, str);
		}
		else
		{
			iMergePriorityCL.update(TGC_TOptionSource.TICKET, "");	
		}
		
		//forceout settings
		
		if (ht.containsKey("bi_mergedoforce"))
		{
			// Only "yes" and "no", in any case, change the force display; any other value leaves
			// the checkbox card and the time-period field as set above.
			String str = (String) ht.get("bi_mergedoforce");
			if (str.equalsIgnoreCase("yes"))
			{
				iForceCL.update(iDispatcherIcon, "Force after");
				
				if (ht.containsKey("bi_mergeforcedays"))
				{
					String days = (String) ht.get("bi_mergeforcedays");
					// Days, hours and minutes go to parts 1, 2 and 3 of the time-period field.
					// Each part is updated only if its own key exists, so a partial dispatcher
					// setting overrides just those parts.
					iForceOutTimePeriodField.update(1, days, iDispatcherIcon);
				}
				
				if (ht.containsKey("bi_mergeforcehours"))
				{
					String hours = (String) ht.get("bi_mergeforcehours");
					iForceOutTimePeriodField.update(2, hours, iDispatcherIcon);
				}
				
				if (ht.containsKey("bi_mergeforceminutes"))
				{
					String minutes = (String) ht.get("bi_mergeforceminutes");
					iForceOutTimePeriodField.update(3, minutes, iDispatcherIcon);
				}
			}
			if (str.equalsIgnoreCase("no"))
			{
				iForceCL.update(TGC_TOptionSource.TICKET, "");
				iForceOutTimePeriodField.update(0, "", iDispatcherIcon);
			}
		}
		else
		{
			// With no dispatcher force setting, only the checkbox card reverts to the ticket
			// source; the time-period field keeps what update set from the options model.
			iForceCL.update(TGC_TOptionSource.TICKET, "");
		}

		TGFS_TDBG.Type(2, " FRPBI_TExpOutputPanel: Update done.");
	}

	/**
	 * Launches pending async action.
	 */
	public void launch()
	{
	}

	
	/**
	 * The flag is stored before touching the children so ForceListener ignores checkbox changes
	 * while the group is disabled. Enabling every child also enables the time-period field, so the
	 * last step re-disables it when the checkbox is unchecked; when disabling, the loop has
	 * already turned it off.
	 */
	public void setEnabled(boolean enable)
   	{
       	iEnableMergingGroup = enable;
       	
       	super.setEnabled(enable);
       	Component children[] = getComponents();
       	
       	for (int i=0; i<children.length; i++)
       		children[i].setEnabled(enable);       	
       	
       	setTitleEnabled(enable);
       	if(iEnableMergingGroup)
	       	iForceOutTimePeriodField.setEnabled(iForceMerge.isSelected()); 		
   	}
	
	/**
	 * itemStateChanged runs on check-state changes and keeps the time-period field's enabled state
	 * in step with the checkbox. It acts only while the group is enabled, so it cannot re-enable
	 * the field inside a disabled group.
	 */
	private class ForceListener implements ActionListener,ItemListener
	{
		public void actionPerformed(ActionEvent e)
		{
			iOptionsModel.setOption("BIForceMerge", iForceMerge.isSelected() ? Boolean.TRUE : Boolean.FALSE);
		}
		
		public void itemStateChanged(ItemEvent e)
		{
			if(iEnableMergingGroup)
				iForceOutTimePeriodField.setEnabled(iForceMerge.isSelected());
		}
	}

}
