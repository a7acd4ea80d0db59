/*
 * Swing panel for editing a trapping rule's modify options: three action choices plus trap and
 * pullback distance, opacity, truncation, end caps, corners and miter ratio. All values live in
 * one Hashtable keyed by option names such as "trapAction" or "corners". Each control is built
 * with this panel as its TGF_IOptions owner and its own key. setRule has the rule fill the table,
 * recomputes which controls are enabled, and then tells every control to refresh. saveStatus hands
 * the table back to a rule. Because setOption reruns checkEnabledControls on every change, enabled
 * states follow the current values. The constructor runs build, so every control field is set
 * before any other method uses it.
 */
package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * GUI for the modify options
 */

public class T2K_TModifyPanel
	extends JPanel
	implements TGF_IOptions
{
	/**
	 * Option values shared by all controls. It is created once in the constructor and never
	 * reassigned in this class. The same object is filled by rule.getOptions and handed to
	 * rule.setOptions.
	 */
	private Hashtable iOptions;
	
	/**
	 * Action combos. Each stores 2 (forced), 0 (no action) or 1 (expert action) under
	 * "trapAction", "pullbackAction" or "reverseAction".
	 */
	private TGC_TComboBox iCTRL_TrapAction;
	private TGC_TComboBox iCTRL_PullbackAction;
	private TGC_TComboBox iCTRL_ReverseAction;
	/**
	 * Each wrapper panel holds one action label next to its combo, so the three rows can be laid
	 * out alike.
	 */
	private JPanel iCTRL_TrapActionPanel;
	private JPanel iCTRL_PullbackActionPanel;
	
	private JPanel iCTRL_ReverseActionPanel;
	/**
	 * Labels are kept as fields because checkEnabledControls enables and disables them together
	 * with their combos.
	 */
	private TGC_TLabel iCTRL_TrapActionLabel;
	private TGC_TLabel iCTRL_PullbackActionLabel;
	private TGC_TLabel iCTRL_ReverseActionLabel;

	/**
	 * Kept as fields so checkEnabledControls can grey them out with the distance fields they
	 * label.
	 */
	private TGC_TLabel iCTRL_TrapDistanceLabel;
	private TGC_TLabel iCTRL_PullbackDistanceLabel;
	private TGC_TFormattedTemplateTextField iCTRL_TrapDistance;
	private TGC_TFormattedTemplateTextField iCTRL_PullbackDistance;
	/**
	 * Edits the "trapWeight" option in percent.
	 */
	private TGC_NumericUnitEditField iCTRL_Opacity;
	/**
	 * Shape combos for the "truncationMode", "caps" and "corners" options. Each is built with a
	 * switch-name array that matches its value list by index.
	 */
	private T2K_TShapeComboBox iCTRL_Truncate;
	private T2K_TShapeComboBox iCTRL_Caps;
	private T2K_TShapeComboBox iCTRL_Corners;
	/**
	 * Kept as a field for its display name and label target. checkEnabledControls toggles only
	 * iCTRL_MiterRatio, not this label.
	 */
	private TGC_TLabel iCTRL_MiterRatioLabel;
	private TGC_TNumericField iCTRL_MiterRatio;
	
	/**
	 * Supplies the SN model in build and the public parameters model. build reads it with no null
	 * check, so the constructor needs a non-null model, while getPublicParametersModel accepts
	 * null.
	 */
	T2K_TScanOptionsModel iModel;
	
	public T2K_TModifyPanel(T2K_TScanOptionsModel iModel)
	{
		// The model and the options table are set before build, so both are in place when the
		// controls are created with this panel as their owner.
		this.iModel = iModel;
		this.iOptions = new Hashtable();
		
		build();
	}

	public void saveStatus(T2K_TRule rule)
	{
		// Gives the rule this panel's current table, holding whatever the controls and setOption
		// have written since the last setRule.
		rule.setOptions(this.iOptions);
	}
	
	
	
	/**
	 * Covers only the seven value controls. The three action combos are left out and keep the
	 * false set for them in build.
	 */
	public void setAllowPublicParameterSupport(boolean allow)
	{
		iCTRL_TrapDistance.setAllowPublicParameterSupport(allow);
		iCTRL_PullbackDistance.setAllowPublicParameterSupport(allow);
		iCTRL_Opacity.setAllowPublicParameterSupport(allow);
		iCTRL_Truncate.setAllowPublicParameterSupport(allow);
		iCTRL_Caps.setAllowPublicParameterSupport(allow);
		iCTRL_Corners.setAllowPublicParameterSupport(allow);
		iCTRL_MiterRatio.setAllowPublicParameterSupport(allow);
	}

	/**
	 * Order matters here. The table is filled first, enabled states are then worked out from the
	 * new values, and only after that do the controls refresh.
	 */
	public void setRule(T2K_TRule rule, boolean allow)
	{
		setAllowPublicParameterSupport(allow);

		// The rule writes into the existing table rather than replacing it, so the controls keep
		// referring to the same object.
		rule.getOptions(iOptions);
		//update all Controls based on the values in the options
		this.checkEnabledControls();
		update();
	}
	

	public void setRule(T2K_TRule rule)
	{
		// The one-argument form always allows public parameter support.
		setRule(rule, true);
	}

	/**
	 * Refreshes each of the ten controls. It does not change enabled states; those are set by
	 * checkEnabledControls.
	 */
	public void update()
	{
		iCTRL_TrapDistance.update();
		iCTRL_PullbackDistance.update();
		iCTRL_Opacity.update();
		iCTRL_Truncate.update();
		iCTRL_Caps.update();
		iCTRL_Corners.update();
		iCTRL_MiterRatio.update();
		iCTRL_TrapAction.update();
		iCTRL_PullbackAction.update();
		iCTRL_ReverseAction.update();
	}
	
	/* Checks the option entry corresponding to the given key,
	 * and returns true if this entry exists, and equals java.lang.Boolean.TRUE
	 */
	private boolean isOptionTrue(String key)
	{
		// Any missing table, missing key or null entry counts as false.
		if (iOptions == null)
			return false;

		if (!iOptions.containsKey(key))
			return false;

		Object element = iOptions.get(key);
		if (element == null)
			return false;

		// Only Boolean values are read. A String "true" or a Number 1 still yields false.
		if (element instanceof Boolean)
		{
			Boolean b = (Boolean)element;
			return b.booleanValue();
		}
		//not true (or not existing):
		return false;
	}

	
	/* Returns the int value of the option entry for the given key,
	 * or -1 if it is missing or not a number
	 */
	private int optionValue(String key)
	{
		// -1 stands for "missing or not a number". In checkEnabledControls it matches no action
		// value, and because it fails every "> 0" test it leaves the distance fields disabled.
		int retVal = -1;
		if (iOptions == null)
			return retVal;

		if (!iOptions.containsKey(key))
			return retVal;

		Object element = iOptions.get(key);
		if (element == null)
			return retVal;
			
		// Only Number instances are read, and intValue truncates, so 2.9 gives 2. A String "2"
		// gives -1.
		if (element instanceof Number)
		{
			Number n = (Number)element;
			retVal = n.intValue();
		}
		return retVal;
	}
	
	public Object setOption(String name, Object value)
	{
		// Hashtable.put returns the previous value, or null if the key was new. It throws
		// NullPointerException on a null name or value.
		Object retVal = iOptions.put(name, value);
		// Re-evaluated on every change, so picking forced reverse greys out the trap and pullback
		// combos at once.
		checkEnabledControls();
		return retVal;
	}
	public TGFS_TPublicParametersModel getPublicParametersModel()
	{
		// Returns null when the panel has no model.
		if (iModel != null)
			return iModel.getPublicParametersModel();
		return null;
	}

	public Object getOption(String name)
	{
		// Returns null for a key that has no value. Hashtable.get throws NullPointerException on a
		// null name.
		return iOptions.get(name);
	}
	
	private void checkEnabledControls()
	{
		// Action values are 2 = forced, 0 = no action, 1 = expert, or -1 when the option is
		// missing. Forcing reverse locks trap and pullback, and forcing trap or pullback locks
		// reverse. For example, trap=2, pullback=0, reverse=1 enables the trap and pullback
		// combos, disables reverse, and enables both distance fields: pullback because reverse >
		// 0, trap because trap > 0.
		int trap = optionValue("trapAction");
		int pullback = optionValue("pullbackAction");
		int reverse = optionValue("reverseAction");

		//disabled trap + pullback when reverse is forced
		if (reverse==2)
		{
			// The combos and their labels are switched together so a greyed label always matches
			// its control.
			iCTRL_TrapAction.setEnabled(false);
			iCTRL_PullbackAction.setEnabled(false);
			iCTRL_TrapActionLabel.setEnabled(false);
			iCTRL_PullbackActionLabel.setEnabled(false);
			
		}
		else
			{
			iCTRL_TrapAction.setEnabled(true);
			iCTRL_PullbackAction.setEnabled(true);
			iCTRL_TrapActionLabel.setEnabled(true);
			iCTRL_PullbackActionLabel.setEnabled(true);
			}
		//disabled reverse when trap or pull back is forced
		if (trap==2 || pullback==2)
			{
			// If both sides are forced at once, say trap=2 and reverse=2, all three action combos
			// end up disabled.
			iCTRL_ReverseAction.setEnabled(false);
			iCTRL_ReverseActionLabel.setEnabled(false);
			}
		else
			{
			iCTRL_ReverseAction.setEnabled(true);
			iCTRL_ReverseActionLabel.setEnabled(true);			
			}

		
		//enable/disable the pullback distance control:
		if (iCTRL_PullbackDistance != null)
			iCTRL_PullbackDistance.setEnabled(pullback > 0 || reverse > 0);
		// The pullback distance is used whenever pullback or reverse has any action, forced or
		// expert.
		if (iCTRL_PullbackDistanceLabel != null)
			iCTRL_PullbackDistanceLabel.setEnabled(pullback > 0 || reverse > 0);
		//enable/disable the trap distance control:
		if (iCTRL_TrapDistance != null)
			iCTRL_TrapDistance.setEnabled(trap > 0);
		// The trap distance depends only on the trap action. With trap=0 or -1 it is disabled.
		if (iCTRL_TrapDistanceLabel != null)
			iCTRL_TrapDistanceLabel.setEnabled(trap > 0);
		
		//only enable miter ratio control if corners == miter:
		int corners = optionValue("corners");
		// Value 0 is "mitered" in the corners list built in build. A missing corners option (-1)
		// therefore disables the miter ratio.
		if (iCTRL_MiterRatio != null)
			iCTRL_MiterRatio.setEnabled(corners == 0);
	}

	private void build()
	{
		// Builds the action panel on the left and the settings panel on the right, each with its
		// own GridBagLayout.
		this.setLayout(new GridBagLayout());

		JPanel actionPanel = new JPanel(new GridBagLayout());
		actionPanel.setBorder(new TitledBorder(Loc.translate("t2k.caption.modifypanel.actionpanel")));
		// Display texts are listed as forced, no action, expert. They pair by index with the
		// values vector below (2, 0, 1), so both orders must change together.
		String[] serialTexts = new String[3];
		serialTexts[0] = Loc.translate("t2k.caption.modifypanel.actionpanel.force.trap");
		serialTexts[1] = Loc.translate("t2k.caption.modifypanel.actionpanel.noaction");
		serialTexts[2] = Loc.translate("t2k.caption.modifypanel.actionpanel.expertaction");

		String[] serialTexts2 = new String[3];
		serialTexts2[0] = Loc.translate("t2k.caption.modifypanel.actionpanel.force.pullback");
		serialTexts2[1] = Loc.translate("t2k.caption.modifypanel.actionpanel.noaction");
		serialTexts2[2] = Loc.translate("t2k.caption.modifypanel.actionpanel.expertaction");
		
		String[] serialTexts3 = new String[3];
		serialTexts3[0] = Loc.translate("t2k.caption.modifypanel.actionpanel.force.reverse");
		serialTexts3[1] = Loc.translate("t2k.caption.modifypanel.actionpanel.noaction");
		serialTexts3[2] = Loc.translate("t2k.caption.modifypanel.actionpanel.expertaction");
		
		
		// One value vector is shared by all three action combos.
		Vector values = new Vector(3);
		values.addElement(new BG_TUInt32(2L)); //forced
		values.addElement(new BG_TUInt32(0L)); //no action
		values.addElement(new BG_TUInt32(1L)); //expert action

		iCTRL_TrapAction = new TGC_TComboBox(this, "trapAction", values, serialTexts);
		iCTRL_PullbackAction = new TGC_TComboBox(this, "pullbackAction", values, serialTexts2);
		iCTRL_ReverseAction = new TGC_TComboBox(this, "reverseAction", values, serialTexts3);
		// Action choices never take part in public parameters. setAllowPublicParameterSupport does
		// not touch them later.
		iCTRL_TrapAction.setAllowPublicParameterSupport(false);
		iCTRL_PullbackAction.setAllowPublicParameterSupport(false);
		iCTRL_ReverseAction.setAllowPublicParameterSupport(false);
		
		iCTRL_TrapActionLabel = new TGC_TLabel(Loc.translate("t2k.caption.modifypanel.actionpanel.trapaction"));
		iCTRL_PullbackActionLabel = new TGC_TLabel(Loc.translate("t2k.caption.modifypanel.actionpanel.pullbackaction"));
		iCTRL_ReverseActionLabel = new TGC_TLabel(Loc.translate("t2k.caption.modifypanel.actionpanel.reverseaction"));
		
		// Pairing all three labels gives them a common width, so the three combos start at the
		// same x position.
		T2K_TUITools.sameWidth(iCTRL_TrapActionLabel,iCTRL_PullbackActionLabel);	
		T2K_TUITools.sameWidth(iCTRL_PullbackActionLabel,iCTRL_ReverseActionLabel);
		T2K_TUITools.sameWidth(iCTRL_TrapActionLabel,iCTRL_ReverseActionLabel);

		
		EmptyBorder emptyBorder = new EmptyBorder(new Insets(0,0,0,0));

		//trap
		iCTRL_TrapActionPanel = new JPanel(new GridBagLayout());
		// One constraints object is reused for all three wrapper panels. Insets and fill set here
		// carry over, and each block resets gridx, gridy and weightx so the label stays fixed and
		// the combo stretches.
		GridBagConstraints combogbc = new GridBagConstraints();
		combogbc.insets = new Insets(0,4,0,0);
		combogbc.anchor = GridBagConstraints.WEST;
		combogbc.gridx = 0;
		combogbc.gridy = 0;
		combogbc.fill = GridBagConstraints.HORIZONTAL;
		combogbc.weightx = 0.0;
		iCTRL_TrapActionPanel.add(iCTRL_TrapActionLabel, combogbc);
		combogbc.gridx = 1;
		combogbc.weightx = 1.0;
		iCTRL_TrapActionPanel.add(iCTRL_TrapAction, combogbc);
		iCTRL_TrapActionPanel.setBorder(emptyBorder);

		//pullback
		emptyBorder = new EmptyBorder(new Insets(0,0,0,0));
		// A fresh EmptyBorder is assigned just before this, though it has the same zero insets as
		// the trap panel's.
		iCTRL_PullbackActionPanel= new JPanel(new GridBagLayout());
		combogbc.anchor = GridBagConstraints.WEST;
		combogbc.gridx = 0;
		combogbc.gridy = 0;
		combogbc.weightx = 0.0;
		iCTRL_PullbackActionPanel.add(iCTRL_PullbackActionLabel, combogbc);
		combogbc.gridx = 1;
		combogbc.weightx = 1.0;
		iCTRL_PullbackActionPanel.add(iCTRL_PullbackAction, combogbc);
		iCTRL_PullbackActionPanel.setBorder(emptyBorder);
		
		//reverse
		emptyBorder = new EmptyBorder(new Insets(0,0,0,0));
		iCTRL_ReverseActionPanel= new JPanel(new GridBagLayout());
		combogbc.anchor = GridBagConstraints.WEST;
		combogbc.gridx = 0;
		combogbc.gridy = 0;
		combogbc.weightx = 0.0;
		iCTRL_ReverseActionPanel.add(iCTRL_ReverseActionLabel, combogbc);
		combogbc.gridx = 1;
		combogbc.weightx = 1.0;
		iCTRL_ReverseActionPanel.add(iCTRL_ReverseAction, combogbc);
		iCTRL_ReverseActionPanel.setBorder(emptyBorder);
		
		//action panel:
		GridBagConstraints actionGBC = new GridBagConstraints();
		// The three wrapper panels stack in rows 0 to 2 of column 0 and fill its width.
		actionGBC.insets = new Insets(6,2,2,0);
		actionGBC.anchor = GridBagConstraints.WEST;
		actionGBC.gridy = 0;
		actionGBC.gridx = 0;
		actionGBC.fill = GridBagConstraints.HORIZONTAL;
		actionGBC.weightx = 1.0;
		actionPanel.add(iCTRL_TrapActionPanel,actionGBC);
		
		actionGBC.gridy = 1;
		actionPanel.add(iCTRL_PullbackActionPanel, actionGBC);
		actionGBC.gridy = 2;
		actionPanel.add(iCTRL_ReverseActionPanel, actionGBC);
		
		// The filler sits at row 3 with weighty 1.0 and takes up the spare height, so the action
		// rows stay at the top.
		JPanel actionFillerPanel = new JPanel();
		actionGBC.gridx = 1;
		actionGBC.gridy = 3;
		actionGBC.fill = GridBagConstraints.VERTICAL;
		actionGBC.weighty = 1.0;
		actionGBC.weightx = 1.0;
		actionPanel.add(actionFillerPanel, actionGBC);

		//settings:
		JPanel settingsPanel = new JPanel(new GridBagLayout());
		settingsPanel.setBorder(new TitledBorder(Loc.translate("t2k.caption.modifypanel.settings")));

		iCTRL_TrapDistanceLabel = new TGC_TLabel(Loc.translate("t2k.caption.modifypanel.settings.trapdistance"));

		//get smart names to be used
		AT_TUnitType type = new AT_TUnitType(AT_TUnitType.Unit.MM, true);
		
		//Get settings for dimension smart name:
		TGC_NumericUnitEditField.getUnit(type);
		// The displayed unit comes from the preferred unit for "dimension" and its localized name.
		// The format limits input to 0 through 1000.
		String nativeUnit = TGC_NumericUnitEditField.getPreferredUnit("dimension");
		String smartName = TGC_NumericUnitEditField.getLocalizedUnit(nativeUnit);
		SN_TUnitFormat format = new SN_TUnitFormat("mm", nativeUnit, smartName);
		format.setMinimumValue(0);
		format.setMaximumValue(1000);


		// Both distance fields share the same type and format objects, so a change to either
		// object affects both fields.
		iCTRL_TrapDistance = new TGC_TFormattedTemplateTextField(this, "trapDistanceSN", iModel.getSNModel()); 
		iCTRL_TrapDistance.setTypeInfo(type); 
		iCTRL_TrapDistance.setFormat(format);

		iCTRL_PullbackDistanceLabel = new TGC_TLabel(Loc.translate("t2k.caption.modifypanel.settings.pullbackdistance"));
		// Bound to "pullbackDistanceSN" with the same SN model as the trap distance field.
		iCTRL_PullbackDistance = new TGC_TFormattedTemplateTextField(this, "pullbackDistanceSN", iModel.getSNModel()); 
		iCTRL_PullbackDistance.setTypeInfo(type); 
		iCTRL_PullbackDistance.setFormat(format);
		
		TGC_TLabel opacityLabel = new TGC_TLabel(Loc.translate("t2k.caption.modifypanel.settings.opacity"));
		TGC_TLabel opacityImg = new TGC_TLabel(new BG_TImageIcon("opacity_xs"));
		
		// The only unit offered is "percent".
		iCTRL_Opacity = new TGC_NumericUnitEditField(this, "trapWeight", null, new String[]{"percent"}, "percent");		

		//update labels for public parameters
		iCTRL_TrapDistanceLabel.setDisplayName(Loc.translate("t2k.caption.modifypanel.settings.trapdistance") + " (" + Loc.translate("t2k.caption.modifypanel.forDefaultRule") + ")");
		// Display names add a "for default rule" suffix to the visible caption.
		iCTRL_PullbackDistanceLabel.setDisplayName(Loc.translate("t2k.caption.modifypanel.settings.pullbackdistance") + " (" + Loc.translate("t2k.caption.modifypanel.forDefaultRule") + ")");
		opacityLabel.setDisplayName(Loc.translate("t2k.caption.modifypanel.settings.opacity") + " (" + Loc.translate("t2k.caption.modifypanel.forDefaultRule") + ")");

		// Links each label to its field so it can act as that field's label.
		iCTRL_TrapDistanceLabel.setLabelFor(iCTRL_TrapDistance);
		iCTRL_PullbackDistanceLabel.setLabelFor(iCTRL_PullbackDistance);
		opacityLabel.setLabelFor(iCTRL_Opacity);
		
		JPanel distancePanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		// Three rows: trap distance, pullback distance, opacity. The distance fields span columns
		// 1 and 2. In the opacity row the icon takes column 1, and the field takes column 2.
		gbc.insets= new Insets(2,2,2,2);
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.WEST;
		distancePanel.add(iCTRL_TrapDistanceLabel,gbc);
		gbc.gridx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.gridwidth = 2;
		distancePanel.add(iCTRL_TrapDistance,gbc);
		
		// gridwidth, fill and weightx are reset before each label, because the field before it
		// left them set to 2, HORIZONTAL and 1.0.
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.0;
		distancePanel.add(iCTRL_PullbackDistanceLabel,gbc);
		gbc.gridx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.gridwidth = 2;
		distancePanel.add(iCTRL_PullbackDistance,gbc);
		
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.0;
		distancePanel.add(opacityLabel,gbc);
		gbc.gridx = 1;
		// The icon hugs the field to its right. The anchor is reset to WEST right after.
		gbc.anchor = GridBagConstraints.EAST;
		distancePanel.add(opacityImg, gbc);
		
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 2;
		gbc.weightx = 1.0;
		distancePanel.add(iCTRL_Opacity,gbc);
		
		//add distance panel
		GridBagConstraints settingsGBC= new GridBagConstraints();
		settingsGBC.gridy = 0;
		settingsGBC.gridx = 0;
		// The distance block goes in row 0 of the settings panel and the shape panel in row 1.
		settingsGBC.insets = new Insets(4,4,4,4);
		settingsGBC.fill = GridBagConstraints.HORIZONTAL;
		settingsGBC.weightx = 1.0;
		settingsPanel.add(distancePanel, settingsGBC);

		//shape panel
		JPanel shapePanel = new JPanel(new GridBagLayout());
		shapePanel.setBorder(new TitledBorder(Loc.translate("t2k.caption.modifypanel.settings.shape")));
		
		//add truncate field 
		values = new Vector();
		// Truncation values are 0 = edge and 1 = center. The switch names pair by index.
		values.addElement(new BG_TUInt32(0L));
		values.addElement(new BG_TUInt32(1L));
		serialTexts = new String[2];
		serialTexts[0] = Loc.translate("t2k.caption.modifypanel.settings.truncate.edge");
		serialTexts[1] = Loc.translate("t2k.caption.modifypanel.settings.truncate.center");

		String[] switchNames = new String[2];
		switchNames[0] = "trap_truncate_edge";
		switchNames[1] = "trap_truncate_center";
		
		iCTRL_Truncate = new T2K_TShapeComboBox(this, "truncationMode", values, serialTexts, switchNames);
		TGC_TLabel truncateLabel = new TGC_TLabel(Loc.translate("t2k.caption.modifypanel.settings.shape.truncate"));
		truncateLabel.setLabelFor(iCTRL_Truncate);
		truncateLabel.setDisplayName(Loc.translate("t2k.caption.modifypanel.settings.shape.truncate") + " (" + Loc.translate("t2k.caption.modifypanel.forDefaultRule") +")");
		
		//add Caps fields
		values = new Vector();
		// End cap values are 0 = perpendicular, 1 = tangential and 2 = round.
		values.addElement(new BG_TUInt32(0L));
		values.addElement(new BG_TUInt32(1L));
		values.addElement(new BG_TUInt32(2L));
		serialTexts = new String[3];
		serialTexts[0] = Loc.translate("t2k.caption.modifypanel.settings.shape.endcaps.perpendicular");
		serialTexts[1] = Loc.translate("t2k.caption.modifypanel.settings.shape.endcaps.tangential");
		serialTexts[2] = Loc.translate("t2k.caption.modifypanel.settings.shape.endcaps.round");

		switchNames = new String[3];
		switchNames[0] = "trap_build_perpendicular";
		switchNames[1] = "trap_build_continue";
		switchNames[2] = "trap_build_round";
		
		iCTRL_Caps = new T2K_TShapeComboBox(this, "caps", values, serialTexts, switchNames);
		TGC_TLabel capsLabel = new TGC_TLabel(Loc.translate("t2k.caption.modifypanel.settings.shape.endcaps"));
		capsLabel.setLabelFor(iCTRL_Caps);
		capsLabel.setDisplayName(Loc.translate("t2k.caption.modifypanel.settings.shape.endcaps") + " (" + Loc.translate("t2k.caption.modifypanel.forDefaultRule") + ")");

		//add corners fields
		values = new Vector();
		// Corner values are 0 = mitered, 1 = round and 2 = bevelled. checkEnabledControls relies
		// on 0 meaning mitered.
		values.addElement(new BG_TUInt32(0L));
		values.addElement(new BG_TUInt32(1L));
		values.addElement(new BG_TUInt32(2L));
		serialTexts = new String[3];
		serialTexts[0] = Loc.translate("t2k.caption.modifypanel.settings.shape.corners.mitered");
		serialTexts[1] = Loc.translate("t2k.caption.modifypanel.settings.shape.corners.round");
		serialTexts[2] = Loc.translate("t2k.caption.modifypanel.settings.shape.corners.bevelled");
		
		switchNames = new String[3];
		switchNames[0] = "trap_corner_miter";
		switchNames[1] = "trap_corner_round";
		switchNames[2] = "trap_corner_bevel";

		
		iCTRL_Corners = new T2K_TShapeComboBox(this, "corners", values, serialTexts, switchNames);
		TGC_TLabel cornersLabel = new TGC_TLabel(Loc.translate("t2k.caption.modifypanel.settings.shape.corners"));
		cornersLabel.setLabelFor(iCTRL_Corners);
		cornersLabel.setDisplayName(Loc.translate("t2k.caption.modifypanel.settings.shape.corners") + " (" + Loc.translate("t2k.caption.modifypanel.forDefaultRule") + ")");
		
		//add miter ratio fields
		iCTRL_MiterRatioLabel = new TGC_TLabel(Loc.translate("t2k.caption.modifypanel.settings.shape.miterratio"));
		TGC_TLabel ratioImg = new TGC_TLabel(new BG_TImageIcon("trap_miter"));
		// Stores "miterLimit" as a BG_TUInt32.
		iCTRL_MiterRatio = new TGC_TNumericField(this, "miterLimit", 3, BG_TUInt32.class);
		JPanel miterPanel = new JPanel(new GridBagLayout());
		GridBagConstraints mbc = new GridBagConstraints();
		mbc.gridy = 0;
		mbc.gridx = 0;
		mbc.anchor = GridBagConstraints.WEST;
		miterPanel.add(ratioImg, mbc);
		mbc.gridx = 1;
		mbc.insets = new Insets(0,8,0,0);
		miterPanel.add(iCTRL_MiterRatio, mbc);
		// The filler column takes the extra width, so the icon and ratio field stay at the left.
		JPanel fillerPanel = new JPanel();
		mbc.fill= GridBagConstraints.HORIZONTAL;
		mbc.weightx = 1.0;
		mbc.gridx = 2;
		miterPanel.add(fillerPanel, mbc);

		iCTRL_MiterRatioLabel.setDisplayName(Loc.translate("t2k.caption.modifypanel.settings.shape.miterratio") + " (" + Loc.translate("t2k.caption.modifypanel.forDefaultRule") + ")");
		iCTRL_MiterRatioLabel.setLabelFor(iCTRL_MiterRatio);
		
		//add subpanel to shape panel:
		GridBagConstraints shapeGBC= new GridBagConstraints();
		// Four label/control rows in columns 0 and 1. Each row resets fill and weightx, so only
		// the controls stretch.
		shapeGBC.gridy = 0;
		shapeGBC.gridx = 0;
		shapeGBC.anchor = GridBagConstraints.WEST;
		shapeGBC.insets= new Insets(2,4,2,4);
		shapePanel.add(truncateLabel, shapeGBC);
		shapeGBC.gridx = 1;
		shapeGBC.fill = GridBagConstraints.HORIZONTAL;
		shapeGBC.weightx = 1.0;
		shapePanel.add(iCTRL_Truncate,shapeGBC);
		
		shapeGBC.gridx = 0;
		shapeGBC.gridy = 1;
		shapeGBC.fill = GridBagConstraints.NONE;
		shapeGBC.weightx = 0.0;
		shapePanel.add(capsLabel, shapeGBC);
		shapeGBC.gridx = 1;
		shapeGBC.fill = GridBagConstraints.HORIZONTAL;
		shapeGBC.weightx = 1.0;
		shapePanel.add(iCTRL_Caps,shapeGBC);

		shapeGBC.gridx = 0;
		shapeGBC.gridy = 2;
		shapeGBC.fill = GridBagConstraints.NONE;
		shapeGBC.weightx = 0.0;
		shapePanel.add(cornersLabel, shapeGBC);
		shapeGBC.gridx = 1;
		shapeGBC.fill = GridBagConstraints.HORIZONTAL;
		shapeGBC.weightx = 1.0;
		shapePanel.add(iCTRL_Corners,shapeGBC);
		
		shapeGBC.gridx = 0;
		shapeGBC.gridy = 3;
		shapeGBC.fill = GridBagConstraints.NONE;
		shapeGBC.weightx = 0.0;
		shapePanel.add(iCTRL_MiterRatioLabel, shapeGBC);
		
		shapeGBC.gridx = 1;
		shapeGBC.fill = GridBagConstraints.HORIZONTAL;
		shapeGBC.weightx = 1.0;
		shapePanel.add(miterPanel,shapeGBC);
		
		//add shape panel
		settingsGBC.gridy = 1;
		// The shape panel gets the full width, like the distance block above it.
		settingsGBC.fill = GridBagConstraints.HORIZONTAL;
		settingsGBC.weightx = 1.0;
		settingsPanel.add(shapePanel, settingsGBC);
		
		//add filler panel
		JPanel fillerPanel2 = new JPanel();
		// weighty 1.0 pushes the distance and shape blocks to the top of the settings panel.
		settingsGBC.gridx = 0;
		settingsGBC.gridy = 2;
		settingsGBC.fill = GridBagConstraints.VERTICAL;
		settingsGBC.weighty = 1.0;
		settingsPanel.add(fillerPanel2, settingsGBC);		
		
		
		//add action + settings panels to main panel:
		GridBagConstraints gbc2 = new GridBagConstraints();
		// Both panels fill their cells. Extra width is split 0.4 to the action panel and 0.6 to
		// the settings panel.
		gbc2.gridy = 0;
		gbc2.gridx = 0;
		gbc2.insets = new Insets(8,5,2,2);
		gbc2.fill = GridBagConstraints.BOTH;
		gbc2.weightx = 0.4;
		gbc2.weighty = 1.0;
		this.add(actionPanel, gbc2);
		gbc2.weightx = 0.6;
		gbc2.gridx = 1;
		gbc2.insets = new Insets(8,2,2,5);
		this.add(settingsPanel,gbc2);
	}

	static
	{
		// Registers the "t2k" localization database when the class loads, before any constructor
		// runs build and its translate calls.
		Loc.addDatabase("t2k");
	}
	
}
