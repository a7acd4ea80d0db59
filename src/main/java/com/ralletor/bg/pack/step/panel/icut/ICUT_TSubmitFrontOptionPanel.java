/*
 * Builds the front-side options tab: quantity with a max-quantity checkbox, a percent scale field,
 * an optional rotation combo, an optional bleed field for proofs, die-shape ink selection and a
 * due date. The constructor first normalises the due-date and rotation options in the shared
 * model, so the controls start from those values. update() refreshes each control, hands the
 * chain's input files to the die-shape panel and recomputes whether quantity is editable; a
 * listener on "MaxQuantity" repeats that last step on change. The rotation and bleed controls stay
 * null when not requested, and update and layout touch them only under the same conditions.
 */
package com.ralletor.bg.pack.step.panel.icut;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDateSelector5;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

public class ICUT_TSubmitFrontOptionPanel extends BG_TPageBox
{
	private TGF_TDefaultOptionsModel iModel;
	private TGC_TTemplateText iQuantity;
	private TGC_TCheckBox iMaxQuantity;
	private TGC_TFormattedTemplateTextField iScale;
	private TGC_TSmartCombo iRotation;
	private TGC_TFormattedTemplateTextField iBleed;
	private ICUT_TSmartInkPanel iDieShape;
	private TGC_TDateSelector5 iDueDate;
	/**
	 * Source of the template name list passed to the template-aware fields.
	 */
	private SN_TModel iSNModel;
	
	
	/**
	 * Default form: not a proof, so no bleed field, and with rotation shown.
	 */
	public ICUT_TSubmitFrontOptionPanel(TGF_TDefaultOptionsModel aModel, SN_TModel aSNModel)
	{
		this(aModel, aSNModel, false, true);
	}
	
	public ICUT_TSubmitFrontOptionPanel(TGF_TDefaultOptionsModel aModel, SN_TModel aSNModel,
																			boolean aIsProof, boolean aShowRotation)
	{
		// Assigned first because the normalisation below writes through the model.
		this.iModel = aModel;
		
		// a disabled due date is turned into an enabled due date of "None"
		final Object defaultDueDate = this.iModel.getOption("UseDueDate");
		// Example: UseDueDate FALSE becomes TRUE with DueDate set to a table holding "Val" =
		// "None"; TRUE or an absent option is left unchanged.
		if (defaultDueDate != null && Boolean.FALSE.equals(defaultDueDate))
		{
			this.iModel.setOption("UseDueDate", Boolean.TRUE);
			final Hashtable<String, Object> t = new Hashtable<String, Object>();
			t.put("Val", "None");
			this.iModel.setOption("DueDate", t);
		}
		
		// a missing rotation defaults to "by substrate"
		if (this.iModel.getOption("Rotation") == null)
			this.iModel.setOption("Rotation", "sub");
		
		// Must be set before createComponents, which passes it to each template field.
		this.iSNModel = aSNModel;
		
		createComponents(aIsProof, aShowRotation);
		layoutOnPanel(aIsProof, aShowRotation);
		// Registered after the controls exist, since the handler reads iMaxQuantity and iQuantity.
		this.iModel.addPropertyChangeListener(new PropertyChangeHandler());
	}
	
	/**
	 * Only the due-date selector has launch work; a failure is printed rather than passed on.
	 */
	public void launch()
	{
		try
		{
			this.iDueDate.launch();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * An exception part-way skips the remaining refreshes, yet the quantity enable state is still
	 * recomputed.
	 */
	public void update()
	{
		try
		{
			this.iQuantity.update();
			this.iMaxQuantity.update();
			this.iScale.update();
			
			if (this.iRotation != null)
				this.iRotation.update();
			
			if (this.iBleed != null)
				this.iBleed.update();
			
			this.iDieShape.update();
			this.iDueDate.update();
			// When the model reports no chain inputs, the die-shape panel keeps whatever inputs it
			// had.
			BG_TFileInfo[] fileInfos = this.iModel.getChainInputs();
			if (fileInfos != null)
				this.iDieShape.setInputs(fileInfos);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		this.enableDisableQuantityOption();
	}
	
	private void enableDisableQuantityOption()
	{
		// Quantity is editable only while "use maximum quantity" is unchecked.
		this.iQuantity.setEnabled(!this.iMaxQuantity.isSelected());
	}
	
	private void createComponents(boolean isProof, boolean aShowRotation)
	{
		// smart names title and quantity input control init
		final char[] kIllegalCharacters = {
				'\n',
				'\t'};
		// Bound to "Quantity"; newline and tab are rejected as input characters.
		this.iQuantity = new TGC_TTemplateText(this.iModel, "Quantity", this.iSNModel);
		this.iQuantity.setColumns(30);
		this.iQuantity.setIllegalCharacterSet(kIllegalCharacters);
		this.iMaxQuantity = new TGC_TCheckBox(this.iModel, Loc.translate("icut.caption.maxquantity"),
																					"MaxQuantity", false);
		
		final SN_TUnitFormat scaleUnit = new SN_TUnitFormat("percent", "percent",
																												Loc.translate("tgc.units.percent"));
		// At most two decimals and none required, so 100 shows without decimals while 12.5 keeps
		// one.
		scaleUnit.setMaximumFractionDigits(2);
		scaleUnit.setMinimumFractionDigits(0);
		this.iScale = new TGC_TFormattedTemplateTextField(true, this.iModel, "Scale",
																											this.iSNModel, 0);
		this.iScale.setColumns(30);
		this.iScale.setFormat(scaleUnit);
		this.iScale.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.Percent, true));
		
		// Values pair with names by index; "sub" matches the default the constructor writes when
		// Rotation is missing.
		Vector<String> values = new Vector<String>(Arrays.asList("sub", "0", "90", "180", "270", "any"));
		String[] names = new String[]{
				Loc.translate("icut.rotation.bysubstrate"),
				Loc.translate("icut.rotation.forceangle", "0°"),
				Loc.translate("icut.rotation.forceangle", "90°"),
				Loc.translate("icut.rotation.forceangle", "180°"),
				Loc.translate("icut.rotation.forceangle", "270°"),
				Loc.translate("icut.rotation.forceanyangle")};
		
		// Without rotation shown, iRotation stays null although the model still carries a Rotation
		// value.
		if (aShowRotation)
		{
			this.iRotation = new TGC_TSmartCombo(this.iModel, "Rotation", values, names,
																					 this.iSNModel.GetTName());
			this.iRotation.setEditable(false);
		}
		
		// The user's distance-unit preference picks the bleed display unit and its caption key
		// "tgc.units." plus that unit; it is read even when no bleed field is built.
		final String distUnit = (String)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(),
																																										"DIST_UNIT");
		
		if (isProof)
		{
			final SN_TUnitFormat bleedUnit = new SN_TUnitFormat("mm", distUnit,
																													Loc.translate("tgc.units." + distUnit));
			// Bleed entries are bounded to 0 through 1000.
			bleedUnit.setMinimumValue(0);
			bleedUnit.setMaximumValue(1000);
			this.iBleed = new TGC_TFormattedTemplateTextField(true, this.iModel, "Bleed",
																												this.iSNModel, 0);
			this.iBleed.setColumns(30);
			// Type info declares millimetres while the format displays the preferred unit.
			this.iBleed.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));
			this.iBleed.setFormat(bleedUnit);
		}
		
		// Bound to "DieShape"; its ink-name and no-ink-found sub-panels are placed as two separate
		// rows in the layout.
		this.iDieShape = new ICUT_TSmartInkPanel(this.iModel, "DieShape", this.iSNModel);
		this.iDieShape.setDisplayName(Loc.translate("icut.caption.dieshapefromink"));
		
		// Bound to "DueDate"; this is the control launch() starts.
		this.iDueDate = new TGC_TDateSelector5(this.iModel, "DueDate", this.iSNModel, true);
		this.iDueDate.setDisplayName(Loc.translate("icut.caption.useduedate"));
	}
	
	private void layoutOnPanel(boolean isProof, boolean aShowRotation)
	{
		this.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		
		// All rows share one parameter group; gradient separators split them into quantity,
		// scale/rotation/bleed, die-shape and due-date sections.
		TGC_TParameterGroup nestGroup = new TGC_TParameterGroup(true);
		this.add(new TGC_TParameterContainer(nestGroup, this.iQuantity,
																				 Loc.translate("icut.caption.quantity") + ":", true));
		this.add(new TGC_TParameterContainer(nestGroup, this.iMaxQuantity));
		this.add(TGC_TParameterSeparator.createGradientSeparator());
		this.add(new TGC_TParameterContainer(nestGroup, this.iScale,
																				 Loc.translate("icut.caption.scale") + ":", true));
		
		if (aShowRotation)
			this.add(new TGC_TParameterContainer(nestGroup, this.iRotation,
																					 Loc.translate("icut.caption.rotation") + ":"));
		
		if (isProof)
			this.add(new TGC_TParameterContainer(nestGroup, this.iBleed,
																					 Loc.translate("icut.caption.bleed") + ":", true));
		this.add(TGC_TParameterSeparator.createGradientSeparator());
		this.add(new TGC_TParameterContainer(nestGroup, this.iDieShape.getInkNamesPanel(),
																				 Loc.translate("icut.caption.dieshapefromink") + ":", true));
		this.add(new TGC_TParameterContainer(nestGroup, this.iDieShape.getNoInkFoundPanel2(),
																				 Loc.translate("icut.caption.ifnoinkfound") + ":", true));
		this.add(TGC_TParameterSeparator.createGradientSeparator());
		this.add(new TGC_TParameterContainer(nestGroup, this.iDueDate,
																				 Loc.translate("icut.caption.useduedate") + ":", true));
	}
	
	private class PropertyChangeHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent aEvent)
		{
			String property = aEvent.getPropertyName();
			// Only "MaxQuantity" changes re-evaluate the quantity field.
			if (property.equals("MaxQuantity"))
				enableDisableQuantityOption();
		}
	}
}
