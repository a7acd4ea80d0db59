/*
 * Shows a grid of CIP3 size and offset fields, one row for each SizeGroup value, bound to options
 * of a CS_OptionsModel through option names built in the enum. The constructor first creates a
 * SizeGroupPanel per group, all sharing one distance format read from user preferences, and then
 * lays the rows out, so iRowContainers must be filled before buildOnPanel runs. Groups with
 * offsets get template text fields, a checkbox and focus listeners that report the focused field's
 * option name to an optional FocusListenerInterface. The File group gets plain read-only fields
 * behind a label. Callers refresh values with update and switch fields and checkboxes through the
 * setEditable and setCheckboxesEnabled overloads.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.CIP3.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel.CS_OptionsModel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;

/**
 * Panel representing all the indivual fields.
 */
public class CIP3_SizesAndOffsetsControl extends JPanel
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Options model that every field and checkbox reads and writes through its option name; all
	 * rows share it.
	 */
	private CS_OptionsModel iModel;
	/**
	 * Passed on to each template text field created for groups with offsets.
	 */
	protected SN_TModel iSNModel;

	/**
	 * Optional receiver of focus events; while it is null the edit-box listeners do nothing.
	 */
	private FocusListenerInterface iFocusListener;
	
	/**
	 * Callbacks get the option name of the field, such as "CIP3PlateWidth", or null when the event
	 * source matches no row.
	 */
	public interface FocusListenerInterface
	{
		public void onSizesAndOffsetsControlFocusGained(String focusedFieldOptionName);
		public void onSizesAndOffsetsControlFocusLost(String focusedFieldOptionName);
	}
	
	/**
	 * One instance is added to the inner text field of each template edit box, so focus changes on
	 * Plate, Press and Paper fields are forwarded.
	 */
	private class EditBoxFocusListener implements FocusListener
	{
		/**
		 * Finds the option name by comparing src, by identity, with the inner text field of each
		 * template edit box. It checks width, height, horizontal and then vertical offset for each
		 * row, and returns null when nothing matches.
		 */
		private String getFieldName(Object src)
		{
			String fieldOption = null;
			
			for (SizeGroupPanel sizeGroupContainer : iRowContainers)
			{
				// Rows without a checkbox hold plain TGC_TFormattedTextField edits, and casting
				// them below to the template type would throw ClassCastException. Offsets of the
				// remaining rows are non-null, because only groups with offsets get a checkbox.
				if(sizeGroupContainer.getCheckBox() == null)
					continue;
				
				if (((TGC_TFormattedTemplateTextField) sizeGroupContainer.getWidthEdit()).getFormattedTextField() == src)
				{
					fieldOption = sizeGroupContainer.iSizeGroup.getWidthOptionName();
					break;
				}
				else if (((TGC_TFormattedTemplateTextField) sizeGroupContainer.getHeightEdit()).getFormattedTextField() == src)
				{
					fieldOption = sizeGroupContainer.iSizeGroup.getHeightOptionName();
					break;
				}
				else if (((TGC_TFormattedTemplateTextField) sizeGroupContainer.getHOffsetEdit()).getFormattedTextField() == src)
				{
					fieldOption = sizeGroupContainer.iSizeGroup.getHOffsetOptionName();
					break;
				}
				else if (((TGC_TFormattedTemplateTextField) sizeGroupContainer.getVOffsetEdit()).getFormattedTextField() == src)
				{
					fieldOption = sizeGroupContainer.iSizeGroup.getVOffsetOptionName();
					break;
				}
			}
			
			return fieldOption;
		}
		
		public void focusGained(FocusEvent e)
		{
			// The option name is looked up only when a listener is set.
			if(iFocusListener != null)
			{
				Object src = e.getSource();
				
				iFocusListener.onSizesAndOffsetsControlFocusGained(getFieldName(src));
			}
		}

		public void focusLost(FocusEvent e)
		{
			if(iFocusListener != null)
			{
				Object src = e.getSource();
				
				iFocusListener.onSizesAndOffsetsControlFocusLost(getFieldName(src));
			}
		}
	}
	
	/**
	 * Replaces any earlier listener; passing null turns notifications off.
	 */
	public void setFocusListener(FocusListenerInterface listener)
	{
		iFocusListener = listener;
	}
	
	/**
	 * Declaration order sets the row order File, Plate, Press, Paper. The first flag decides
	 * whether a group has offset fields and a checkbox; the second decides whether
	 * setEditable(boolean) and setCheckboxesEnabled(boolean) act on the group directly.
	 */
	public enum SizeGroup
	{
		File("File", false, false),
		Plate("Plate", true, true),
		Press("Press", true, false),
		Paper("Paper", true, true);

		private String iLabel;
		private String iCheckBoxOptionName;

		private String iWidthOptionName;
		private String iHeightOptionName;
		private String iHOffsetOptionName;
		private String iVOffsetOptionName;
		
		private String iCheckBoxPPName;  // PP - pre press
		private String iWidthPPName;
		private String iHeightPPName;
		private String iHOffsetPPName;
		private String iVOffsetPPName;
		
		private boolean iShowOffsets;
		private boolean iAvailableInFile;

		/**
		 * These are instance fields rather than statics because an enum constructor may not read
		 * non-constant static fields, while instance initializers run before the constructor body,
		 * so the values are already set when it uses them.
		 */
		private String sLocBase = "ie.sizesAndOffsets.label.", sLocBasePP = "ie.sizesAndOffsets.pp.", sCIP3 = "CIP3", sWidth = "Width", sHeight = "Height";
		private String sHOffset = "HOffset", sVOffset = "VOffset", sUseCustom = "UseCustom", sSizesAndOffsets = "SizesAndOffsets", sUsage = "Usage";

		SizeGroup(String label, boolean showOffsets, boolean availableInFile)
		{
			iLabel = Loc.translate(sLocBase + label);
			iShowOffsets = showOffsets;
			iAvailableInFile = availableInFile;

			// For Plate this builds "CIP3PlateWidth". The display name comes from the key
			// "ie.sizesAndOffsets.pp.PlateWidth" and the label from
			// "ie.sizesAndOffsets.label.Plate".
			iWidthOptionName = sCIP3 + label + sWidth;
			iWidthPPName = Loc.translate(sLocBasePP + label + sWidth);
			iHeightOptionName = sCIP3 + label + sHeight;
			iHeightPPName = Loc.translate(sLocBasePP + label + sHeight);

			if (iShowOffsets)
			{
				iHOffsetOptionName = sCIP3 + label + sHOffset;
				iHOffsetPPName = Loc.translate(sLocBasePP + label + sHOffset);
				iVOffsetOptionName = sCIP3 + label + sVOffset;
				iVOffsetPPName = Loc.translate(sLocBasePP + label + sVOffset);
				// For Plate the checkbox option is "UseCustomCIP3PlateSizesAndOffsets".
				iCheckBoxOptionName = sUseCustom + sCIP3 + label + sSizesAndOffsets;
				iCheckBoxPPName = Loc.translate(sLocBasePP + label + sUsage);

			}
			else
			{
				// Empty names mark the absent offsets and checkbox; initializeComponents skips
				// empty offset names with StringUtils.isEmpty, so those edits stay null.
				iHOffsetOptionName = "";
				iHOffsetPPName = "";
				iVOffsetOptionName = "";
				iVOffsetPPName = "";
				iCheckBoxOptionName = "";
				iCheckBoxPPName = "";
			}
		}

		public String getLabel()
		{
			return iLabel;
		}

		public boolean showOffsets()
		{
			return iShowOffsets;
		}
		
		public boolean isAvailableInFile()
		{
			return iAvailableInFile;
		}

		public String getCheckBoxOptionName()
		{
			return iCheckBoxOptionName;
		}

		public String getWidthOptionName()
		{
			return iWidthOptionName;
		}

		public String getHeightOptionName()
		{
			return iHeightOptionName;
		}

		public String getHOffsetOptionName()
		{
			return iHOffsetOptionName;
		}

		public String getVOffsetOptionName()
		{
			return iVOffsetOptionName;
		}
		
		public String getCheckBoxPPName()
		{
			return iCheckBoxPPName;
		}

		public String getWidthPPName()
		{
			return iWidthPPName;
		}

		public String getHeightPPName()
		{
			return iHeightPPName;
		}

		public String getHOffsetPPName()
		{
			return iHOffsetPPName;
		}

		public String getVOffsetPPName()
		{
			return iVOffsetPPName;
		}
	}

	/**
	 * Container class for the label and the edit/check box
	 */
	private class SizeGroupPanel
	{
		private SizeGroup iSizeGroup = null;
		private SizeGroupEditFields iEditFields = null;

		/**
		 * Picks the kind of edit fields from showOffsets and creates the components at once; the
		 * initializeComponents call dispatches to the subclass override for template fields.
		 */
		public SizeGroupPanel(SizeGroup sizeGroup, CS_OptionsModel model, SN_TModel snModel,SN_TUnitFormat distFormat)
		{
			iSizeGroup = sizeGroup;
			// groups with offsets get template fields and a checkbox
			if(iSizeGroup.showOffsets())
			{
				iEditFields = new SizeGroupTemplateEditFields(model, snModel, distFormat);
			}
			else
			{
				iEditFields = new SizeGroupEditFields(model, distFormat);
			}
			iEditFields.initializeComponents(iSizeGroup);
		}

		public void update()
		{
			iEditFields.update();
		}

		public void setEditable(boolean editable)
		{
			iEditFields.setEditable(editable);
		}
		
		public String getLabel()
		{
			return iSizeGroup.getLabel();
		}

		public TGC_TCheckBox getCheckBox()
		{
			return iEditFields.getCheckBox();
		}

		/**
		 * Only groups available in file forward the call, so Press keeps its checkbox state here
		 * and File has no checkbox anyway.
		 */
		public void setCheckBoxEnabled(boolean enable)
		{
			if(iSizeGroup.isAvailableInFile())
				iEditFields.setCheckBoxEnabled(enable);
		}

		public Component getWidthEdit()
		{
			return iEditFields.getWidthEdit();
		}

		public Component getHeightEdit()
		{
			return iEditFields.getHeightEdit();
		}

		public Component getHOffsetEdit()
		{
			return iEditFields.getHOffsetEdit();
		}

		public Component getVOffsetEdit()
		{
			return iEditFields.getVOffsetEdit();
		}
	}
	
	/**
	 * Edit fields for a group without offsets: plain formatted text fields and no checkbox. The
	 * subclass replaces the editors with template fields.
	 */
	private class SizeGroupEditFields
	{
		protected CS_OptionsModel iModel;
		protected SN_TUnitFormat iDistFormat;
		
		protected Component iWidthEdit = null;
		protected Component iHeightEdit = null;
		protected Component iHOffsetEdit = null;
		protected Component iVOffsetEdit = null;
		
		public SizeGroupEditFields(CS_OptionsModel model, SN_TUnitFormat distFormat)
		{
			iModel = model;
			iDistFormat = distFormat;
		}
		
		public void initializeComponents(SizeGroup sizeGroup)
		{
			iWidthEdit = createEditorComponent(sizeGroup.getWidthOptionName());
			iHeightEdit = createEditorComponent(sizeGroup.getHeightOptionName());

			if (!StringUtils.isEmpty(sizeGroup.getHOffsetOptionName()))
				iHOffsetEdit = createEditorComponent(sizeGroup.getHOffsetOptionName());

			if (!StringUtils.isEmpty(sizeGroup.getVOffsetOptionName()))
				iVOffsetEdit = createEditorComponent(sizeGroup.getVOffsetOptionName());
		}
		
		/**
		 * Each plain field is built read-only, accepts an empty value, has public-parameter
		 * support off, is typed in millimetres and displays through the shared distance format.
		 */
		private TGC_TFormattedTextField createEditorComponent(String optionName)
		{
			TGC_TFormattedTextField editBox = new TGC_TFormattedTextField(iModel, optionName);
			
			editBox.setFormat(iDistFormat);
			editBox.setAllowEmpty(true);
			editBox.setEditable(false);
			editBox.setAllowPublicParameterSupport(false);
			editBox.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));

			return editBox;
		}
		
		/**
		 * The casts hold because this class's initializeComponents creates TGC_TFormattedTextField
		 * editors; offsets are skipped while null.
		 */
		public void update()
		{
			((TGC_TFormattedTextField) iWidthEdit).update();
			((TGC_TFormattedTextField) iHeightEdit).update();

			if(iHOffsetEdit != null)
				((TGC_TFormattedTextField) iHOffsetEdit).update();
			
			if(iVOffsetEdit != null)
				((TGC_TFormattedTextField) iVOffsetEdit).update();
		}

		/**
		 * Uses setEnabled, so the flag enables or disables the components as a whole; the subclass
		 * inherits this.
		 */
		public void setEditable(boolean editable)
		{
			iWidthEdit.setEnabled(editable);
			iHeightEdit.setEnabled(editable);

			if(iHOffsetEdit != null)
				iHOffsetEdit.setEnabled(editable);
			
			if(iVOffsetEdit != null)
				iVOffsetEdit.setEnabled(editable);
		}

		/**
		 * This kind has no checkbox; callers use the null return to tell File rows apart.
		 */
		public TGC_TCheckBox getCheckBox()
		{
			return null;
		}

		/**
		 * There is no checkbox to enable, so this does nothing.
		 */
		public void setCheckBoxEnabled(boolean enable)
		{

		}

		public Component getWidthEdit()
		{
			return iWidthEdit;
		}

		public Component getHeightEdit()
		{
			return iHeightEdit;
		}

		public Component getHOffsetEdit()
		{
			return iHOffsetEdit;
		}

		public Component getVOffsetEdit()
		{
			return iVOffsetEdit;
		}
	}
	
	/**
	 * Fields for groups with offsets: four template text fields plus a checkbox bound to the
	 * group's UseCustom option.
	 */
	private class SizeGroupTemplateEditFields extends SizeGroupEditFields
	{
		private SN_TModel iSNModel;
		
		public SizeGroupTemplateEditFields(CS_OptionsModel model, SN_TModel SNModel, SN_TUnitFormat distFormat)
		{
			super(model, distFormat);
			iSNModel = SNModel;
		}
		
		public TGC_TCheckBox iEnableCheckBox = null;
		
		/**
		 * Overrides the base method and calls the two-argument createEditorComponent overload, so
		 * the base settings such as read-only and millimetre typing are not applied to these
		 * fields.
		 */
		public void initializeComponents(SizeGroup sizeGroup)
		{
			iEnableCheckBox = new TGC_TCheckBox(iModel, sizeGroup.getLabel(), sizeGroup.getCheckBoxOptionName());
			iEnableCheckBox.setDisplayName(sizeGroup.getCheckBoxPPName());
			
			iWidthEdit = createEditorComponent(sizeGroup.getWidthOptionName(), sizeGroup.getWidthPPName());
			iHeightEdit = createEditorComponent(sizeGroup.getHeightOptionName(), sizeGroup.getHeightPPName());

			if (!StringUtils.isEmpty(sizeGroup.getHOffsetOptionName()))
				iHOffsetEdit = createEditorComponent(sizeGroup.getHOffsetOptionName(), sizeGroup.getHOffsetPPName());

			if (!StringUtils.isEmpty(sizeGroup.getVOffsetOptionName()))
				iVOffsetEdit = createEditorComponent(sizeGroup.getVOffsetOptionName(), sizeGroup.getVOffsetPPName());
		}
		
		/**
		 * Each template field gets the shared format, a focus listener on its inner text field and
		 * a localized display name.
		 */
		private TGC_TFormattedTemplateTextField createEditorComponent(String optionName, String displayName)
		{
			TGC_TFormattedTemplateTextField editBox = new TGC_TFormattedTemplateTextField(iModel, optionName, iSNModel);

			editBox.setFormat(iDistFormat);
			editBox.getFormattedTextField().addFocusListener(new EditBoxFocusListener());
			editBox.setDisplayName(displayName);

			return editBox;
		}
		
		/**
		 * Casts to the template type and updates all four edits without null checks; this holds
		 * because the class is only created for groups whose showOffsets is true, where both
		 * offsets are built.
		 */
		public void update()
		{
			((TGC_TFormattedTemplateTextField) iWidthEdit).update();
			((TGC_TFormattedTemplateTextField) iHeightEdit).update();
			((TGC_TFormattedTemplateTextField) iHOffsetEdit).update();
			((TGC_TFormattedTemplateTextField) iVOffsetEdit).update();
			iEnableCheckBox.update();
		}
		
		public TGC_TCheckBox getCheckBox()
		{
			return iEnableCheckBox;
		}
		
		public void setCheckBoxEnabled(boolean enable)
		{
			iEnableCheckBox.setEnabled(enable);
		}
	}

	/**
	 * Key prefix for the column headers, separate from the enum's own prefixes.
	 */
	private static String sLocBase = "ie.sizesAndOffsetsPanel.label.";
	/**
	 * One row per SizeGroup in declaration order; created by initializeComponents and read by the
	 * layout, the focus lookup and all setters.
	 */
	Vector<SizeGroupPanel> iRowContainers;

	/**
	 * Components are created before the layout because buildOnPanel iterates iRowContainers.
	 */
	public CIP3_SizesAndOffsetsControl(CS_OptionsModel optionsModel, SN_TModel SNModel)
	{
		iSNModel = SNModel;
		iModel = optionsModel;

		initializeComponents();
		buildOnPanel();
	}

	private void initializeComponents()
	{
		iRowContainers = new Vector<SizeGroupPanel>();
		
		PL_TPreferenceModel preferences = PL_TPreferenceModel.getInstance();
		// The precision preference is cast straight to Integer and the unit to String, so a stored
		// value of another type throws ClassCastException.
		int intPrecision = ((Integer)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC")).intValue();
		String unitName = (String) preferences.GetPreference(UserInfo.Who(), "DIST_UNIT");

		// One format instance, built from "mm" and the user's distance unit with its translated
		// name, is shared by every field. Precision caps the fraction digits, so a precision of 2
		// shows at most two decimals.
		SN_TUnitFormat distFormat = new SN_TUnitFormat("mm", unitName, Loc.translate("tgc.units." + unitName));
		distFormat.setMaximumFractionDigits(intPrecision);
		
		for (SizeGroup curSizeGroup : SizeGroup.values())
		{
			SizeGroupPanel sizeGroupContainer = null;
			sizeGroupContainer = new SizeGroupPanel(curSizeGroup, iModel, iSNModel, distFormat);
			iRowContainers.add(sizeGroupContainer);
		}
	}

	private void buildOnPanel()
	{
		// The grid sits at PAGE_START, so its rows keep their preferred height at the top instead
		// of stretching over the panel.
		this.setLayout(new BorderLayout());
		
		JPanel centerPanel = new JPanel(new GridBagLayout());
		centerPanel.setOpaque(false);
		this.add(centerPanel, BorderLayout.PAGE_START);
				
		this.setOpaque(false);
		// One constraints object is reused for every add; GridBagLayout copies the constraints
		// when a component is added, so later changes don't move cells already placed.
		GridBagConstraints constraints = new GridBagConstraints();

		constraints.fill = GridBagConstraints.NONE;
		constraints.weightx = 0.0;
		constraints.gridx = 1;// column 0 is used for the labels or the checkboxes
		constraints.gridy = 0;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.insets = new Insets(5, 5, 5, 5);

		//
		// Make title label panel
		//
		centerPanel.add(new JLabel(Loc.translate(sLocBase + "width")), constraints);
		constraints.gridx++;
		centerPanel.add(new JLabel(Loc.translate(sLocBase + "height")), constraints);
		constraints.gridx++;
		centerPanel.add(new JLabel(Loc.translate(sLocBase + "hOffset")), constraints);
		constraints.gridx++;
		centerPanel.add(new JLabel(Loc.translate(sLocBase + "vOffset")), constraints);

		// The header row is gridy 0 with columns 1 to 4; row i goes to gridy i + 1, so Plate at
		// index 1 lands on gridy 2.
		constraints.anchor = GridBagConstraints.LINE_START;
		for (int i = 0; i < iRowContainers.size(); i++)
		{
			constraints.fill = GridBagConstraints.NONE;
			constraints.weightx = 0.0;
			constraints.gridx = 0;
			constraints.gridy = i + 1;

			SizeGroupPanel row = iRowContainers.get(i);

			TGC_TCheckBox checkBox = row.getCheckBox();
			if (checkBox != null)
			{
				centerPanel.add(checkBox, constraints);
			}
			else
			{
				// Label rows get a left inset of 29 instead of 5. The inset is reset right away
				// because the Insets object stays in the shared constraints.
				constraints.insets.left = 29;
				centerPanel.add(new JLabel(row.getLabel()), constraints);
				constraints.insets.left = 5;
			}

			// Edit columns share extra width equally and fill horizontally.
			constraints.weightx = 0.5;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			
			//
			// Add edit boxes to panel
			//
			constraints.gridx++;
			centerPanel.add(row.getWidthEdit(), constraints);

			constraints.gridx++;
			centerPanel.add(row.getHeightEdit(), constraints);

			// For size containers that don't have offsets
			// the returned value is null
			constraints.gridx++;
			// gridx is advanced even when an offset is null, so File's offset cells stay empty and
			// the columns stay aligned.
			Component component = row.getHOffsetEdit();
			if (component != null)
				centerPanel.add(component, constraints);

			constraints.gridx++;
			component = row.getVOffsetEdit();
			if (component != null)
				centerPanel.add(component, constraints);
		}
	}

	/**
	 * Refreshes every row from the model, including the checkboxes of groups that have one.
	 */
	public void update()
	{
		for (SizeGroupPanel sizeGroupContainer : iRowContainers)
		{
			sizeGroupContainer.update();
		}
	}
	
	/**
	 * Plate and Paper follow editable directly. Press follows its own checkbox selection whatever
	 * the argument, so setEditable(false) with the Press box ticked still enables its fields. File
	 * is left untouched.
	 */
	public void setEditable(boolean editable)
	{
		for (SizeGroupPanel sizeGroupContainer : iRowContainers)
		{
			if(sizeGroupContainer.iSizeGroup.isAvailableInFile())
			{
				sizeGroupContainer.setEditable(editable);
			}
			else
			{
				TGC_TCheckBox checkBox = sizeGroupContainer.getCheckBox();
				if (checkBox != null)
				{
					sizeGroupContainer.setEditable(checkBox.isSelected());
				}
			}
		}
	}

	/**
	 * Reaches only Plate and Paper, because SizeGroupPanel.setCheckBoxEnabled filters on
	 * isAvailableInFile.
	 */
	public void setCheckboxesEnabled(boolean enabled)
	{
		for (SizeGroupPanel sizeGroupContainer : iRowContainers)
		{
			sizeGroupContainer.setCheckBoxEnabled(enabled);
		}
	}

	/**
	 * Targets one checkbox by option name, compared ignoring case, and stops at the first match.
	 * Unlike the one-argument form it bypasses the isAvailableInFile filter, so it can reach
	 * Press. Rows without a checkbox are skipped, and an unknown name changes nothing.
	 */
	public void setCheckboxesEnabled(boolean enabled, String cIP3TypeOption)
	{
		for (SizeGroupPanel sizeGroupContainer : iRowContainers)
		{
			if(sizeGroupContainer.getCheckBox() != null && sizeGroupContainer.getCheckBox().getOptionName().equalsIgnoreCase(cIP3TypeOption))
			{
				sizeGroupContainer.getCheckBox().setEnabled(enabled);
				break;
			}
		}	
	}

	/**
	 * Finds the row whose checkbox option matches cIP3TypeOption, ignoring case, and enables or
	 * disables its fields whatever the checkbox state; File cannot be targeted because it has no
	 * checkbox.
	 */
	public void setEditable(boolean enabled, String cIP3TypeOption)
	{
		for (SizeGroupPanel sizeGroupContainer : iRowContainers)
		{
			if(sizeGroupContainer.getCheckBox() != null && sizeGroupContainer.getCheckBox().getOptionName().equalsIgnoreCase(cIP3TypeOption))
			{
				sizeGroupContainer.setEditable(enabled);
				break;
			}
		}	
	}
}
