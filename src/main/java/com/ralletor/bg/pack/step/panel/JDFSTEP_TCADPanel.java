/*
 * Builds a Swing form bound to a JDFSTEP_TOptionsModel for the CAD tune file, the style file, the
 * CCP flag, the blank position and offsets, the measurement unit and the origin corner. Most
 * controls are built with the model and an option name. update() pulls each option back into its
 * control and then recomputes the unit and the enabled states. The nested ModelListener reacts to
 * model property changes, so edits made elsewhere reach this panel. The unit combo is the only
 * control written back by hand, through itemStateChanged and launch().
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_T3DRadioGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCustomSettingFileSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_TUnitsComboBox;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * TCADPanel is the GUI the user needs to set the CAD tune file, the styles file and the blank position.
 */
public class JDFSTEP_TCADPanel extends JPanel implements ItemListener
{
	/**
	 * Option store shared by every control on the panel; the constructor registers a ModelListener
	 * on it before any control exists.
	 */
	private JDFSTEP_TOptionsModel iModel;

	private TGC_TRadioGroup iR_TNR;

	private TGC_TCustomSettingFileSelector iTunes;

	private TGC_TCustomSettingFileSelector iStyles;

	private TGC_TCheckBox iCB_BlankFromJDF;

	private QuickStep_TSheetPositionPanel iBlankOnSheet;

	private TGC_TSmartNameTextField iBlankVOffset;

	private TGC_TSmartNameTextField iBlankHOffset;

	private TGC_T3DRadioGroup iOrigin;

	private TGC_TCheckBox iCB_SaveCCP;

	private TGC_TUnitsComboBox iDefUnit;

	/**
	 * Formula controller taken from the model and handed to both blank offset text fields.
	 */
	private QuickStep_TFormulaController iController;

	/**
	 * Creates TCADPanel and initializes its GUI elements.
	 * 
	 * @param model
	 *           The model to be used.
	 */
	public JDFSTEP_TCADPanel(JDFSTEP_TOptionsModel model)
	{
		iModel = model;
		iModel.addPropertyChangeListener(new ModelListener());
		iController = iModel.getFormulaController();

		// Two extension strings for the tune selector, which is bound to option "TuneFile" under
		// dat/cad/cff2 with ".itune" as a further argument.
		Vector tuneExt = new Vector();
		tuneExt.addElement("TRN");
		tuneExt.addElement("TNR");
		iTunes = new TGC_TCustomSettingFileSelector(iModel, "TuneFile", "bg_data_custom", "dat/cad/cff2", ".itune", tuneExt);

		// A list with one empty string serves as the style selector's extension list; that
		// selector is bound to "StyleFile".
		Vector styleExt = new Vector();
		styleExt.addElement("");
		iStyles = new TGC_TCustomSettingFileSelector(iModel, "StyleFile", "bg_data_custom", "dat/cad/styles", ".xml", styleExt);

		iCB_SaveCCP = new TGC_TCheckBox(iModel, Loc.translate("quickstep.panel.caption.saveccp"), "SaveCCP", false);

		iCB_BlankFromJDF = new TGC_TCheckBox(iModel, Loc.translate("step2k.panel.caption.BlankFromJDF"), "BlankPositionFromTemplate", false);

		iBlankOnSheet = new QuickStep_TSheetPositionPanel(iModel);
		iBlankOnSheet.setRestricted(1);
		// Binds the sheet position panel to the options BlankVReg and BlankHReg.
		iBlankOnSheet.setOptionNames("BlankVReg", "BlankHReg");
		iBlankVOffset = new TGC_TSmartNameTextField(iController, iModel, "BlankVOffset", 10, false);
		iBlankHOffset = new TGC_TSmartNameTextField(iController, iModel, "BlankHOffset", 10, false);
		// One array is shared by both offset fields, so they reject the same characters.
		char[] illegalChars =
				{
						63, 34, 124, 10, 9
				};
		iBlankVOffset.DefineIllegalCharacters(illegalChars);
		iBlankHOffset.DefineIllegalCharacters(illegalChars);

		// choices and iconNames are parallel arrays: the choice at index i is shown with the icon
		// at index i, and the chosen value goes to option "Origin".
		String[] choices =
				new String[]
					{
							new String("TL"),
							new String("TR"),
							new String("BL"),
							new String("BR")
					};
		String[] iconNames =
				new String[]
					{
							"origin_tl",
							"origin_tr",
							"origin_bl",
							"origin_br"
					};
		iOrigin = new TGC_T3DRadioGroup(model, "Origin", choices, iconNames);
		// GridLayout fills row by row, so TL and TR sit in the top row and BL and BR in the bottom
		// row.
		iOrigin.setLayout(new GridLayout(2, 2));

		String[] units =
				{
						"mm", "inch"
				};
		// The combo starts at "mm", and updateUnit replaces that once the model holds a "Unit".
		// The listener is attached after setUnit, so it is not yet present when the initial value
		// is set.
		iDefUnit = new TGC_TUnitsComboBox(units);
		iDefUnit.setUnit("mm");
		iDefUnit.addItemListener(this);

		// Grid plan: column 0 holds labels and columns 1-2 editors. Rows 0-8 hold tune, style,
		// CCP, blank-from-template, blank position (rows 4-6), then vertical and horizontal
		// offsets (7, 8). Column 5 holds a separator, column 6 the unit and origin, and column 7 a
		// filler.
		setLayout(new GridBagLayout());
		GridBagConstraints con = new GridBagConstraints();

		con.weightx = 0;
		con.weighty = 0;

		con.gridx = 0;
		con.gridy = 0;
		con.gridwidth = 1;
		con.gridheight = 1;
		con.insets = new Insets(4, 10, 4, 4);
		con.anchor = GridBagConstraints.WEST;
		con.fill = GridBagConstraints.NONE;
		add(new JLabel(Loc.translate("step2k.panel.caption.tune") + ":"), con);

		con.gridy = 1;
		add(new JLabel(Loc.translate("step2k.panel.caption.style") + ":"), con);

		con.gridy = 0;
		con.gridx = 1;
		con.weightx = 0;
		con.weighty = 0;
		con.gridwidth = 2;
		con.insets = new Insets(4, 10, 4, 4);
		con.anchor = GridBagConstraints.NORTHWEST;
		con.fill = GridBagConstraints.HORIZONTAL;
		add(iTunes, con);

		con.gridy++;
		add(iStyles, con);

		// CCP
		con.gridx = 0;
		con.gridy++;
		con.gridwidth = 2;
		con.anchor = GridBagConstraints.WEST;
		con.fill = GridBagConstraints.NONE;
		add(iCB_SaveCCP, con);

		// blank positon
		final int offset = 3;

		con.gridx = 0;
		con.gridy++;
		con.gridwidth = 1;
		con.weightx = 0;
		con.insets = new Insets(4, 10, 4, 4);
		add(iCB_BlankFromJDF, con);

		con.gridy++;
		con.gridx = 0;
		con.gridwidth = 1;
		con.insets = new Insets(4, 35, 4, 4);
		add(new JLabel(Loc.translate("step2k.panel.caption.blankposition") + ":"), con);

		con.gridx = 1;
		con.gridwidth = 1;
		con.gridheight = offset;
		con.weightx = .5;
		con.weighty = .5;
		con.anchor = GridBagConstraints.NORTHEAST;
		con.fill = GridBagConstraints.BOTH;
		con.insets = new Insets(4, 4, 4, 4);
		add(iBlankOnSheet, con);

		// Moves past the sheet panel: 4 + 3 = row 7 for the vertical offset.
		con.gridy += offset;
		con.gridx = 0;
		con.gridwidth = 1;
		con.gridheight = 1;
		con.weightx = 0;
		con.weighty = 0;
		con.anchor = GridBagConstraints.EAST;
		con.fill = GridBagConstraints.HORIZONTAL;
		con.insets = new Insets(4, 35, 4, 4);
		JPanel lPanel = new JPanel(new BorderLayout());
		lPanel.add(new JLabel(Loc.translate("step2k.panel.caption.blankoffset") + ":" + " "), BorderLayout.WEST);
		lPanel.add(new JLabel(new BG_TImageIcon("mc_vsize")), BorderLayout.EAST);
		add(lPanel, con);

		con.gridy++;
		con.anchor = GridBagConstraints.EAST;
		con.insets = new Insets(4, 10, 4, 4);
		add(new JLabel(new BG_TImageIcon("mc_hsize"), SwingConstants.RIGHT), con);

		// Steps back to row 7 so the vertical offset field sits beside its label, then row 8 takes
		// the horizontal field.
		con.gridy--;
		con.gridwidth = 2;
		con.anchor = GridBagConstraints.WEST;
		con.gridx = 1;
		con.weightx = 1;
		con.insets = new Insets(4, 4, 4, 4);
		add(iBlankVOffset, con);

		con.gridy++;
		add(iBlankHOffset, con);

		// separator line
		con.gridy = 3;
		con.gridx = 5;
		con.gridwidth = 1;
		con.gridheight = offset + 3;
		con.weightx = 0;
		con.weighty = 0;
		con.fill = GridBagConstraints.VERTICAL;
		con.insets = new Insets(3, 3, 3, 3);
		add(new JSeparator(SwingConstants.VERTICAL), con);

		// unit combo
		con.gridy = 3;
		con.gridx = 6;
		con.gridheight = 1;
		con.fill = GridBagConstraints.HORIZONTAL;
		con.anchor = GridBagConstraints.SOUTH;
		add(new JLabel(Loc.translate("quickstep.caption.unit") + ": "), con);

		con.gridy = 4;
		con.gridx = 6;
		con.gridheight = 1;
		con.anchor = GridBagConstraints.WEST;
		con.fill = GridBagConstraints.NONE;
		add(iDefUnit, con);

		con.gridy = 5;
		con.gridx = 6;
		con.gridheight = 1;
		con.fill = GridBagConstraints.NONE;
		con.anchor = GridBagConstraints.WEST;
		con.insets = new Insets(3, 3, 3, 3);
		add(new JLabel(Loc.translate("quickstep.caption.origin") + ": "), con);

		con.gridy = 6;
		con.gridheight = 2;
		con.fill = GridBagConstraints.NONE;
		add(iOrigin, con);

		// eat remaining space
		con.weighty = 0;
		con.weightx = 2;
		con.gridwidth = 1;
		con.gridheight = 1;
		con.gridx = 7;
		con.gridy = offset + 8;
		con.fill = GridBagConstraints.HORIZONTAL;
		add(new JPanel(), con);

		con.weighty = 2;
		con.weightx = 0;
		con.gridwidth = 1;
		con.gridheight = 1;
		con.gridx = 0;
		con.gridy = offset + 6;
		con.fill = GridBagConstraints.VERTICAL;
		add(new JPanel(), con);
	}

	/**
	 * Refreshes every bound control from the model; the enabled states are recomputed after the
	 * blank controls have reloaded their values.
	 */
	public void update()
	{
		iTunes.update();
		iStyles.update();
		iCB_BlankFromJDF.update();
		iBlankVOffset.update();
		iBlankHOffset.update();
		iBlankOnSheet.update();
		iOrigin.update();
		updateUnit();
		updateBlankControls();
		iCB_SaveCCP.update();
	}

	private void updateUnit()
	{
		// A null "Unit" leaves the combo on its current value, which is "mm" until something else
		// is set.
		String unit = (String) iModel.getOption("Unit");
		if (unit != null)
		{
			iDefUnit.setUnit(unit);
		}
	}

	private void updateBlankControls()
	{
		// "BlankPositionFromTemplate" must hold a Boolean; a null value makes the unboxing throw.
		boolean useJDF = ((Boolean) iModel.getOption("BlankPositionFromTemplate")).booleanValue();

		System.out.println("update blank " + useJDF);
		// The offsets and the sheet position are editable only when the blank position is not
		// taken from the template; the origin group is disabled in both cases.
		iBlankVOffset.setEnabled(!useJDF);
		iBlankHOffset.setEnabled(!useJDF);
		iBlankOnSheet.setEnabled(!useJDF);
		iOrigin.setEnabled(false);
	}

	public void launch()
	{
		// Copies the current combo unit into the model's "Unit" option.
		iModel.setOption("Unit", iDefUnit.getUnit());
	}

	public void itemStateChanged(ItemEvent e)
	{
		// Each item event from the unit combo writes the selected unit straight into the model.
		iModel.setOption("Unit", iDefUnit.getUnit());
	}

	/**
	 * To manage CAD option changes.
	 */
	public class ModelListener implements PropertyChangeListener
	{
		/**
		 * React to CAD option changes.
		 * 
		 * @param e
		 *           The property change event.
		 */
		public void propertyChange(PropertyChangeEvent e)
		{
			String name = e.getPropertyName();

			if (name.equals("CAD"))
			{
				// A CAD value of 2 enables the tune selector and any other value disables it; the
				// new value must be an Integer.
				if (((Integer) e.getNewValue()).intValue() == 2)
					iTunes.setEnabled(true);
				else
					iTunes.setEnabled(false);
			}
			else if (name.equals("BlankPositionFromTemplate"))
			{
				// Re-runs the enabled-state logic when the template flag changes.
				updateBlankControls();
			}
			else if (name.equals("Origin"))
			{
				iOrigin.update();
			}
			else if (name.equals("Unit"))
			{
				updateUnit();
			}
		}
	}
}
