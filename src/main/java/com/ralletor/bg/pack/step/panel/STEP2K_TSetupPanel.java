/*
 * Builds a Swing form for the sheet size, plate size, sheet offset, shrink, origin, unit and
 * screen-registration options held in a STEP2K_TOptionsModel, where each editing control is built
 * against the model and an option name. The model is the shared state: update() asks every bound
 * control to re-read its option, then works out from the FitPlate and SheetSizeFromTemplate flags
 * which fields are enabled. ModelListener handles later option changes by refreshing only the
 * affected controls. The unit combo box writes the Unit option back on every item event and again
 * in launch(). After setJDFMode() the two checkbox captions change and the origin group stays
 * disabled.
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_T3DRadioGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TUnitsComboBox;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * Lays everything out in one GridBagLayout: captions in column 0, value fields from column 1, a
 * vertical separator in column 5, and the unit, origin and screen-registration controls in column
 * 6.
 */
public class STEP2K_TSetupPanel extends JPanel implements ItemListener
{

	/**
	 * Every editing control reads and writes its option through this model, and ModelListener is
	 * registered on it in the constructor.
	 */
	private STEP2K_TOptionsModel iModel;
	private QuickStep_TFormulaField iVOffset;
	private QuickStep_TFormulaField iHOffset;
	private QuickStep_TFormulaField iVPlate;
	private QuickStep_TFormulaField iHPlate;
	private QuickStep_TFormulaField iVSheet;
	private QuickStep_TFormulaField iHSheet;
	private TGC_TSmartNameTextField iVShrink;
	private TGC_TSmartNameTextField iHShrink;
	private QuickStep_TSheetPositionPanel iSheetOnPlate;
	private TGC_TCheckBox iChB_FitPlate;
	private TGC_TCheckBox iChB_SheetFromTemplate;
	private TGC_T3DRadioGroup iOrigin;
	private QuickStep_TFormulaController iController;
	private TGC_TUnitsComboBox iDefUnit;
	private TGC_TCheckBox iCB_ScreenReg;
	/**
	 * 0 in the normal mode; setJDFMode() sets it to 1, and any non-zero value keeps the origin
	 * group disabled in updatePlateControls().
	 */
	private int iMode = 0;

	public STEP2K_TSetupPanel(STEP2K_TOptionsModel inModel)
	{
		// iDims sizes the caption holders in column 0 and iFDims the sheet and plate formula
		// fields; the offset and shrink fields keep their own preferred size.
		Dimension iDims = new Dimension(75, 20);
		Dimension iFDims = new Dimension(120, 20);
		iModel = inModel;
		iModel.addPropertyChangeListener(new ModelListener());

		iController = iModel.getFormulaController();

		// The string after the caption is the option name the checkbox is bound to;
		// updatePlateControls() and updateSheetControls() read the same names back, and
		// ModelListener matches them.
		iChB_FitPlate = new TGC_TCheckBox(iModel, Loc.translate("step2k.panel.caption.FitPlate"), "FitPlate", false);
		iChB_SheetFromTemplate = new TGC_TCheckBox(iModel, Loc.translate("step2k.panel.caption.sheetfromtemplate"), "SheetSizeFromTemplate", false);
		iSheetOnPlate = new QuickStep_TSheetPositionPanel(iModel);

		// The texts and the tooltip keys are in the same order, so index i of both arrays belongs
		// to the same button of the origin group, which is laid out 2 by 2 below.
		String[] iPullDownTXTs = new String[4];
		iPullDownTXTs[0] = new String("TL");
		iPullDownTXTs[1] = new String("TR");
		iPullDownTXTs[2] = new String("BL");
		iPullDownTXTs[3] = new String("BR");

		String[] iPullDownTIPs = new String[4];
		iPullDownTIPs[0] = "origin_tl";
		iPullDownTIPs[1] = "origin_tr";
		iPullDownTIPs[2] = "origin_bl";
		iPullDownTIPs[3] = "origin_br";

		iOrigin = new TGC_T3DRadioGroup(iModel, "Origin", iPullDownTXTs, iPullDownTIPs);
		iOrigin.setLayout(new GridLayout(2, 2));
		iOrigin.putClientProperties("JButton.buttonType", "textured");
		// The combo starts at mm, and updateUnit() replaces this with the model's Unit option when
		// one is set. The panel registers itself as the combo's ItemListener, so a user's choice
		// goes straight to the model.
		String[] iUnits = {"mm", "inch"};
		iDefUnit = new TGC_TUnitsComboBox(iUnits);
		iDefUnit.setUnit("mm");
		iDefUnit.addItemListener(this);

		iVPlate = new QuickStep_TFormulaField(iController, iModel, "VPlate", 10);
		iHPlate = new QuickStep_TFormulaField(iController, iModel, "HPlate", 10);
		iVSheet = new QuickStep_TFormulaField(iController, iModel, "VSheet", 10);
		iHSheet = new QuickStep_TFormulaField(iController, iModel, "HSheet", 10);
		iVOffset = new QuickStep_TFormulaField(iController, iModel, "VSheetOffset", 10);
		iHOffset = new QuickStep_TFormulaField(iController, iModel, "HSheetOffset", 10);
		// The shrink values are edited in TGC_TSmartNameTextField controls rather than
		// QuickStep_TFormulaField, but they take the same controller and model.
		iVShrink = new TGC_TSmartNameTextField(iController, iModel, "VShrink", 10, false);
		iHShrink = new TGC_TSmartNameTextField(iController, iModel, "HShrink", 10, false);
		// One array of characters (question mark, double quote, vertical bar, newline and tab) is
		// handed to both shrink fields through DefineIllegalCharacters.
		char[] iIA = new char[]
		{
			'?', '\"', '|', '\n', '\t'
		};
		iVShrink.DefineIllegalCharacters(iIA);
		iHShrink.DefineIllegalCharacters(iIA);
		iCB_ScreenReg = new TGC_TCheckBox(iModel, Loc.translate("quickstep.panel.caption.screenregistration"), "ScreenRegistration", false);

		String lTxt;

		// Column 0 is filled first with all the captions and their direction icons. The same
		// constraint object is then reused with other gridx and gridy values for the fields, so
		// each field row must match its caption row.
		setLayout(new GridBagLayout());
		GridBagConstraints iConstraint = new GridBagConstraints();
		iConstraint.insets = new Insets(3, 20, 3, 3);
		iConstraint.gridwidth = 1; // one column wide
		iConstraint.gridx = 0; // first column
		iConstraint.fill = GridBagConstraints.HORIZONTAL; // fill horizontally
		iConstraint.gridy = 1;
		iConstraint.anchor = GridBagConstraints.EAST;
		// Each caption is a BorderLayout holder with the text on the west and a vertical-size icon
		// on the east. The matching horizontal-size icon sits alone one row lower, right aligned,
		// beside the second field.
		JPanel lHolder = new JPanel(new BorderLayout());
		lHolder.add(new JLabel(Loc.translate("step2k.caption.sheetsize") + ": "), BorderLayout.WEST);
		TGC_TLabel ltt = new TGC_TLabel(new BG_TImageIcon("mc_vsize"));
		lHolder.add(ltt, BorderLayout.EAST);
		lHolder.setPreferredSize(iDims);
		add(lHolder, iConstraint);
		iConstraint.gridy++;
		iConstraint.anchor = GridBagConstraints.EAST;
		iConstraint.insets = new Insets(3, 20, 3, 3);
		TGC_TLabel lt = new TGC_TLabel(new BG_TImageIcon("mc_hsize"), SwingConstants.RIGHT);
		add(lt, iConstraint);
		// Jumps from row 2 to row 4 because row 3 is taken by the FitPlate checkbox, which is
		// added later at gridx 0 and spans 4 columns.
		iConstraint.gridy += 2;

		lHolder = new JPanel(new BorderLayout());
		lHolder.add(new JLabel(Loc.translate("step2k.caption.platesize") + ": "), BorderLayout.WEST);

		TGC_TLabel lPlateV = new TGC_TLabel(new BG_TImageIcon("mc_vsize"));
		lHolder.add(lPlateV, BorderLayout.EAST);
		lHolder.setPreferredSize(iDims);
		add(lHolder, iConstraint);
		iConstraint.gridy++;
		iConstraint.anchor = GridBagConstraints.EAST;
		iConstraint.insets = new Insets(3, 20, 3, 3);
		TGC_TLabel lPlateH = new TGC_TLabel(new BG_TImageIcon("mc_hsize"), SwingConstants.RIGHT);
		add(lPlateH, iConstraint);
		iConstraint.gridy++;
		iConstraint.gridheight = 1;
		iConstraint.anchor = GridBagConstraints.WEST;
		lHolder = new JPanel(new BorderLayout());
		lHolder.add(new JLabel(Loc.translate("step2k.caption.sheetoffset") + ": "), BorderLayout.WEST);
		TGC_TLabel lOffsetV = new TGC_TLabel(new BG_TImageIcon("mc_vsize"));
		lHolder.add(lOffsetV, BorderLayout.EAST);
		lHolder.setPreferredSize(iDims);
		add(lHolder, iConstraint);
		iConstraint.gridy++;
		iConstraint.anchor = GridBagConstraints.EAST;
		TGC_TLabel lOffsetH = new TGC_TLabel(new BG_TImageIcon("mc_hsize"), SwingConstants.RIGHT);
		add(lOffsetH, iConstraint);
		iConstraint.gridy++;
		iConstraint.anchor = GridBagConstraints.WEST;
		lTxt = Loc.translate("quickstep.caption.sheetposition") + ":";
		add(new JLabel(lTxt), iConstraint);
		iConstraint.fill = GridBagConstraints.HORIZONTAL;
		// weightx 1.0 stays on the constraint, so the sheet checkbox and the sheet and plate
		// fields added next all take extra horizontal space.
		iConstraint.weightx = 1.0d;
		//left side

		///////////////////
		//Sheet Section
		///////////////////
		iConstraint.gridwidth = 4; // 4 columns wide
		iConstraint.gridx = 0; // first column
		iConstraint.gridy = 0; // top row
		iConstraint.insets = new Insets(3, 3, 3, 3); // margins
		iConstraint.anchor = GridBagConstraints.WEST;
		// Row 0 holds the sheet checkbox across 4 columns from column 0, above the sheet size
		// captions in rows 1 and 2.
		add(iChB_SheetFromTemplate,
		iConstraint);
		iConstraint.gridx = 1;
		iConstraint.gridy = 1;
		iConstraint.anchor = GridBagConstraints.WEST;
		iConstraint.insets = new Insets(3, 3, 3, 3); // margins
		iVSheet.setPreferredSize(iFDims);
		// The scroll pane from GetScrollPane is what goes into the layout, while setLabelFor below
		// points the caption icons at the fields themselves.
		add(iVSheet.GetScrollPane(), iConstraint);
		iConstraint.gridy = 2;
		iConstraint.insets = new Insets(3, 3, 3, 3); // margins
		iHSheet.setPreferredSize(iFDims);
		add(iHSheet.GetScrollPane(), iConstraint);
		ltt.setLabelFor(iVSheet);
		lt.setLabelFor(iHSheet);
		///// 
		//End of Sheet Section
		/////
		///////////////////
		//Plate Section
		///////////////////
		iConstraint.gridx = 0;
		iConstraint.gridy = 3;
		add(iChB_FitPlate, iConstraint);
		iConstraint.gridx = 1;
		iConstraint.gridy = 4;
		iConstraint.insets = new Insets(3, 3, 3, 3); // margins
		iVPlate.setPreferredSize(iFDims);
		add(iVPlate.GetScrollPane(), iConstraint );
		iConstraint.gridy = 5;
		iConstraint.insets = new Insets(3, 3, 3, 3); // margins
		iHPlate.setPreferredSize(iFDims);
		add(iHPlate.GetScrollPane(), iConstraint);
		lPlateV.setLabelFor(iVPlate);
		lPlateH.setLabelFor(iHPlate);

		iConstraint.gridy = 6;
		iConstraint.gridheight = 1; // 1 row high
		iConstraint.fill = GridBagConstraints.HORIZONTAL;
		add(iVOffset.GetScrollPane(), iConstraint);
		iConstraint.gridy = 7;
		add(iHOffset.GetScrollPane(), iConstraint);

		lOffsetV.setLabelFor(iVOffset);
		lOffsetH.setLabelFor(iHOffset);

		// The sheet position panel covers columns 1 and 2 and rows 8 to 12. With weightx and
		// weighty of 1.0 and fill BOTH it takes most of the extra space, and the blank panel at
		// column 3 uses the same constraints.
		iConstraint.gridy = 8;
		iConstraint.gridwidth = 2;
		iConstraint.gridheight = 5;
		iConstraint.weightx = 1.0;
		iConstraint.weighty = 1.0;
		iConstraint.anchor = GridBagConstraints.NORTHEAST;
		iConstraint.fill = GridBagConstraints.BOTH;
		add(iSheetOnPlate, iConstraint);
		iConstraint.gridx = 3;
		add(new JPanel(), iConstraint);

		iConstraint.gridwidth = 1;
		iConstraint.gridheight = 1;

		//////
		//End of Plate Section
		//////
		///////////////////
		//Shrink Section
		//////////////////	 
		iConstraint.gridx = 0; // first column
		// The shrink rows 13 and 14 follow the five rows taken by the sheet position panel. The
		// weights go back to 0 so the captions here do not grow.
		iConstraint.gridy = 13;
		iConstraint.anchor = GridBagConstraints.WEST;
		iConstraint.fill = GridBagConstraints.BOTH;
		iConstraint.weightx = 0.0;
		iConstraint.weighty = 0.0;
		iConstraint.insets = new Insets(3, 20, 3, 3);
		JPanel otherskipviewsp = new JPanel(new BorderLayout());
		lTxt = Loc.translate("quickstep.caption.shrink") + ": ";
		otherskipviewsp.add(new JLabel(lTxt), BorderLayout.WEST);
		ltt = new TGC_TLabel(new BG_TImageIcon("mc_vsize"));
		otherskipviewsp.add(ltt, BorderLayout.EAST);
		add(otherskipviewsp, iConstraint);
		iConstraint.gridy = 14;
		iConstraint.anchor = GridBagConstraints.NORTHEAST;
		iConstraint.fill = GridBagConstraints.NONE;
		lt = new TGC_TLabel(new BG_TImageIcon("mc_hsize"));
		add(lt, iConstraint);
		iConstraint.insets = new Insets(3, 3, 3, 3); // margins
		iConstraint.gridx = 1;
		iConstraint.gridy = 13;
		iConstraint.weightx = 1.0;
		iConstraint.fill = GridBagConstraints.BOTH;
		add(iVShrink.GetScrollPane(), iConstraint);
		iConstraint.gridy = 14;
		add(iHShrink.GetScrollPane(), iConstraint);
		ltt.setLabelFor(iVShrink);
		lt.setLabelFor(iHShrink);
		//////
		//End of Shrink Section
		//////	   
		iConstraint.gridy = 0;
		// In the right-hand block the separator fills column 5 for rows 0 to 7. Column 6 stacks
		// the unit caption (row 0), the unit combo (row 1), the origin caption (row 2), the origin
		// group (rows 3 and 4) and the screen-registration checkbox (row 5).
		iConstraint.gridx = 5;
		iConstraint.gridwidth = 1;
		iConstraint.gridheight = 8;
		iConstraint.weightx = 0;
		iConstraint.weighty = 0;
		// separator		  
		iConstraint.fill = GridBagConstraints.VERTICAL;
		iConstraint.insets = new Insets(3, 3, 3, 3); // margins
		add(new JSeparator(SwingConstants.VERTICAL), iConstraint);
		iConstraint.gridx = 6;
		iConstraint.gridy = 2;
		iConstraint.gridheight = 1;
		iConstraint.anchor = GridBagConstraints.WEST;
		iConstraint.insets = new Insets(3, 3, 3, 3); // margins
		TGC_TLabel lt1 = new TGC_TLabel(Loc.translate("quickstep.caption.origin") + ": ");
		add(lt1, iConstraint);
		iConstraint.gridy = 3;
		iConstraint.gridheight = 2;
		iConstraint.fill = GridBagConstraints.NONE;
		add(iOrigin, iConstraint);
		iConstraint.gridy = 0;
		iConstraint.gridx = 6;
		iConstraint.gridheight = 1;
		iConstraint.fill = GridBagConstraints.HORIZONTAL;
		iConstraint.anchor = GridBagConstraints.SOUTH;
		add(new JLabel(Loc.translate("quickstep.caption.unit") + ": "), iConstraint);
		iConstraint.gridy = 1;
		iConstraint.gridx = 6;
		iConstraint.gridheight = 1;
		iConstraint.anchor = GridBagConstraints.WEST;
		iConstraint.fill = GridBagConstraints.NONE;
		add(iDefUnit, iConstraint);
		iConstraint.gridy = 5;
		iConstraint.gridx = 6;
		iConstraint.gridheight = 1;
		iConstraint.anchor = GridBagConstraints.WEST;
		iConstraint.fill = GridBagConstraints.NONE;
		add(iCB_ScreenReg, iConstraint);
		iConstraint.fill = GridBagConstraints.BOTH;
		iConstraint.gridx = 7;
		add(new JPanel(), iConstraint);

		iConstraint.fill = GridBagConstraints.NONE;
		iConstraint.gridx = 6;
		iConstraint.gridwidth = 1;
		iConstraint.gridheight = 1;
		// The model's formula controller is itself added as a component at column 6, row 11, right
		// aligned beside the rows of the sheet position panel.
		iConstraint.gridy = 11;
		iConstraint.anchor = GridBagConstraints.EAST;
		add(iModel.getFormulaController(), iConstraint);

		// The key for the tip text differs when BG_TUtils.RunningOnMac() is true. The tip runs
		// across columns 0 to 6 in row 15.
		String tip = Loc.translate((BG_TUtils.RunningOnMac() ? "quickstep.tip.editbox.mac" : "quickstep.tip.editbox"));
		JLabel lTip = new JLabel(tip, new BG_TImageIcon("get_info_small"), SwingConstants.LEFT);
		iConstraint.gridx = 0;
		iConstraint.gridy = 15;
		iConstraint.gridwidth = 7;
		iConstraint.anchor = GridBagConstraints.WEST;
		add(lTip, iConstraint);
		//filler cell that takes up the remaining space
		iConstraint.fill = GridBagConstraints.BOTH;
		// Row 16 spans all 8 columns with weighty 1.0, so leftover height collects below the tip
		// instead of spreading the rows apart.
		iConstraint.gridx = 0;
		iConstraint.gridy = 16;
		iConstraint.gridwidth = 8;
		iConstraint.weightx = 0.1;
		iConstraint.weighty = 1.0;
		add(new JPanel(), iConstraint);

		lt1.setLabelFor(iOrigin);
	}

	/**
	 * Set the controls to the options they represent
	 *
	 */
	public void update()
	{
		// Control values are refreshed first. Then the enable states are worked out from the
		// model's FitPlate and SheetSizeFromTemplate options, and last the screen-registration box
		// and the unit combo are refreshed.
		iChB_FitPlate.update();
		iChB_SheetFromTemplate.update();
		iVPlate.update();
		iHPlate.update();
		iVSheet.update();
		iHSheet.update();
		iVOffset.update();
		iHOffset.update();
		iVShrink.update();
		iHShrink.update();
		iOrigin.update();
		iSheetOnPlate.update();
		updateSheetControls();
		updatePlateControls();
		iCB_ScreenReg.update();
		updateUnit();
	}

	private void updateUnit()
	{
		// When the model has no Unit option the combo keeps its current choice, which is mm right
		// after construction; a value that is not a String fails the cast.
		String lUnit = (String) iModel.getOption("Unit");
		if (lUnit != null)
			iDefUnit.setUnit(lUnit);
	}

	/********************************************************************
	 * Store the selected unit in the model
	 *
	 */
	public void launch()
	{
		// Writes the current unit even if itemStateChanged already stored it, so the model holds
		// the combo's value after launch() whether or not an item event fired.
		iModel.setOption("Unit", iDefUnit.getUnit());
	}

	/**
	 * Routes model property changes by option name: FitPlate re-evaluates the plate controls,
	 * SheetSizeFromTemplate the sheet size fields, Origin refreshes the origin group and Unit the
	 * combo box, and other names are ignored. FitPlate is tested in its own if, but one name
	 * matches at most one string, so at most one branch runs per event.
	 */
	public class ModelListener implements PropertyChangeListener
	{

		/**
		* Updates the controls that depend on the changed option.
		*
		* @param inPropertyChangeEvent a value of type 'PropertyChangeEvent'
		*/
		@Override
		public void propertyChange(PropertyChangeEvent inPropertyChangeEvent)
		{
			String s = inPropertyChangeEvent.getPropertyName();
			if (s.equals("FitPlate"))
				updatePlateControls();
			if (s.equals("SheetSizeFromTemplate"))
				updateSheetControls();
			else if (s.equals("Origin"))
				iOrigin.update();
			else if (s.equals("Unit"))
				updateUnit();
		}
	}

	 //call when in JDF mode
	 public void setJDFMode()
	 {
		// Changes only the mode and the captions. The origin group is disabled the next time
		// updatePlateControls() runs, through update() or a FitPlate change.
		iMode = 1;
		iChB_SheetFromTemplate.setText(Loc.translate("step2k.panel.caption.sheetfromjdf"));
		iChB_FitPlate.setText(Loc.translate("step2k.panel.caption.platefromjdf"));
	}


	 /**
	  * Requires the FitPlate option to hold a Boolean. When it is true, the plate size fields,
	  * both offset fields, the sheet position panel and the origin group are disabled. When it is
	  * false they are enabled, except that the origin group stays disabled while iMode is
	  * non-zero. Example: FitPlate false in JDF mode leaves the plate and offset fields editable
	  * but the origin group disabled.
	  */
	 private void updatePlateControls()
	 {
		boolean lAutoPlace = ((Boolean) iModel.getOption("FitPlate")).booleanValue();
		if (iMode != 0)
			iOrigin.setEnabled(false);
		else
			iOrigin.setEnabled(!lAutoPlace);
		iVPlate.setEnabled(!lAutoPlace);
		iHPlate.setEnabled(!lAutoPlace);
		iVOffset.setEnabled(!lAutoPlace);
		iHOffset.setEnabled(!lAutoPlace);
		iSheetOnPlate.setEnabled(!lAutoPlace);
	}

	 /**
	  * Requires SheetSizeFromTemplate to hold a Boolean; true disables both sheet size fields and
	  * false enables them.
	  */
	 private void updateSheetControls()
	 {
		boolean lFromTemplate = ((Boolean) iModel.getOption("SheetSizeFromTemplate")).booleanValue();
		iVSheet.setEnabled(!lFromTemplate);
		iHSheet.setEnabled(!lFromTemplate);
	}

	/**
	 * Any item event from the unit combo, the only component this panel registers with, copies the
	 * combo's unit into the model's Unit option, without checking whether the event is a selection
	 * or a deselection.
	 */
	@Override
	 public void itemStateChanged(ItemEvent inEvent)
	 {
		iModel.setOption("Unit", iDefUnit.getUnit());
	 }
}
