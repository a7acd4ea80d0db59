/*
 * Builds a TIFF gravure export options panel around a newly created options model, creating one
 * control for each option key and binding it to that model. Each control is given the model and
 * the key it edits. The controls are placed in a grid of two columns: labels on the left and
 * controls on the right, with checkboxes spanning both columns. update() then asks each control in
 * turn to update.
 */
package com.ralletor.bg.pack.lwbrix.tiffout.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericPctField;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JLabel;

public class TIFFGravure_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
	/**
	 * Java runs field initializers after the superclass constructor returns, so by this point
	 * super has already received the model created in the constructor below.
	 */
	private TIFFGravure_TOptionsModel iModel = (TIFFGravure_TOptionsModel) getModel();

	// encoding
	private TGC_TComboBox iCoB_Compression;
	private TGC_TComboBox iCoB_AntiAlias;
	private TGC_NumericUnitEditField iResolution;
	private TGC_TNumericPctField iNoise;

	private TGC_TCheckBox iCB_AntiAliasMarks;
	private TGC_TCheckBox iCB_IncludeMargins;
	private TGC_TCheckBox iCB_SaveFastForward;

	// localisation
	static
	{
		// Runs once when the class loads, before any constructor calls Loc.translate with the
		// "tiffgravure." keys.
		Loc.addDatabase("tiffgravure");
	}

	// construction
	public TIFFGravure_TOptionsPanel() throws Exception
	{
		// Each panel creates and owns its own model instead of receiving one from a caller.
		super(new TIFFGravure_TOptionsModel());
		setLayout(new GridBagLayout());

		JLabel label_comp;
		JLabel label_res;
		JLabel label_noise;

		JLabel label_antialias;

		// encoding
		{
			// TIFF compression codes: 1 = none, 5 = LZW, 10234 = LZW differencing, 32773 = PackBits
			String[] comp_names = new String[4];
			// The names array and the values vector share indexes, so entry i labels value i; for
			// example, index 1 shows the LZW caption and stores 5.
			Vector comp_vals = new Vector(4);
			comp_names[0] = Loc.translate("tiffgravure.caption.compression.none");
			// Value 1 is the same default that the model registers for the compression key.
			comp_vals.addElement(new Integer(1));
			comp_names[1] = Loc.translate("tiffgravure.caption.compression.LZW");
			comp_vals.addElement(new Integer(5));
			comp_names[2] = Loc.translate("tiffgravure.caption.compression.LZWDiff");
			comp_vals.addElement(new Integer(10234));
			comp_names[3] = Loc.translate("tiffgravure.caption.compression.PackBits");
			comp_vals.addElement(new Integer(32773));

			label_comp = new JLabel(Loc.translate("tiffgravure.caption.Compression"));
			iCoB_Compression = new TGC_TComboBox(iModel, TIFFGravure_IOptionNames.sComp, comp_vals, comp_names);

			label_res = new JLabel(Loc.translate("tiffgravure.caption.Resolution"));
			String[] units_res = new String[]
			{ "ppi", "ppmm", "ppcm" };
			// The unit choices are given as plain strings with "ppi" as the initial unit, while
			// the model's registered default for this key is 300.
			iResolution = new TGC_NumericUnitEditField(iModel, TIFFGravure_IOptionNames.sRes, null, units_res, "ppi", true, false);

			label_noise = new JLabel(Loc.translate("tiffgravure.caption.Noise"));
			iNoise = new TGC_TNumericPctField(iModel, TIFFGravure_IOptionNames.sNoise, 10, Integer.class);

			// Five choices: value 0 has the translated "none" caption, and values 1 to 4 are
			// labelled with their own digits; the model's default is 0.
			String[] antialias_names = new String[5];
			Vector antialias_vals = new Vector(5);
			antialias_names[0] = Loc.translate("tiffgravure.caption.antialias.none");
			antialias_vals.addElement(new Integer(0));
			antialias_names[1] = new String("1");
			antialias_vals.addElement(new Integer(1));
			antialias_names[2] = new String("2");
			antialias_vals.addElement(new Integer(2));
			antialias_names[3] = new String("3");
			antialias_vals.addElement(new Integer(3));
			antialias_names[4] = new String("4");
			antialias_vals.addElement(new Integer(4));

			label_antialias = new JLabel(Loc.translate("tiffgravure.caption.antialias"));
			iCoB_AntiAlias = new TGC_TComboBox(iModel, TIFFGravure_IOptionNames.sAntiA, antialias_vals, antialias_names);

			iCB_AntiAliasMarks = new TGC_TCheckBox(iModel, Loc.translate("tiffgravure.caption.antialiasmarks"), TIFFGravure_IOptionNames.sAntiAMarks, true);
			iCB_IncludeMargins = new TGC_TCheckBox(iModel, Loc.translate("tiffgravure.caption.includemargins"), TIFFGravure_IOptionNames.sMargins, false);

			iCB_SaveFastForward = new TGC_TCheckBox(iModel, Loc.translate("tiffgravure.caption.ff"), TIFFGravure_IOptionNames.sFF, false);
		}

		// layout components
		{
			// A single constraints object is reused for every row, so any field that is not
			// reassigned carries over, such as the insets of 4 and fill NONE, until the filler
			// row.
			GridBagConstraints gc = new GridBagConstraints();
			gc.gridx = 0;
			gc.gridy = 0;
			gc.anchor = GridBagConstraints.WEST;
			gc.fill = GridBagConstraints.NONE;
			gc.insets = new Insets(4, 4, 4, 4);

			// encoding
			add(label_res, gc);
			// The first row never sets weightx, so it keeps the default of 0.0.
			gc.gridx = 1;
			add(iResolution, gc);

			gc.gridy++;
			gc.gridx = 0;
			gc.weightx = 0.0;
			add(label_comp, gc);
			gc.gridx = 1;
			gc.weightx = 1.0;
			add(iCoB_Compression, gc);

			gc.gridy++;
			gc.gridx = 0;
			gc.weightx = 0.0;
			gc.anchor = GridBagConstraints.NORTHWEST;
			add(label_noise, gc);
			gc.gridx = 1;
			gc.weightx = 1.0;
			add(iNoise, gc);

			// anti aliasing
			gc.gridy++;
			gc.gridx = 0;
			gc.weightx = 0.0;
			gc.anchor = GridBagConstraints.NORTHWEST;
			add(label_antialias, gc);
			gc.gridx = 1;
			gc.weightx = 1.0;
			add(iCoB_AntiAlias, gc);

			// vector anti alias
			gc.gridy++;
			gc.gridx = 0;
			// Spans both columns; gridwidth is never reset afterwards, so every later add,
			// including the filler, also gets a width of 2.
			gc.gridwidth = 2;
			gc.weightx = 1.0;
			gc.anchor = GridBagConstraints.NORTHWEST;
			add(iCB_AntiAliasMarks, gc);

			// include margins
			gc.gridy++;
			gc.gridx = 0;
			gc.gridwidth = 2;
			gc.weightx = 1.0;
			gc.anchor = GridBagConstraints.NORTHWEST;
			add(iCB_IncludeMargins, gc);

			// fast forward data
			gc.gridy++;
			gc.gridx = 0;
			gc.gridwidth = 2;
			gc.weightx = 1.0;
			gc.anchor = GridBagConstraints.NORTHWEST;
			add(iCB_SaveFastForward, gc);

			// eater
			gc.gridy++;
			// An empty label in the last row with weighty 1.0 and fill BOTH takes the leftover
			// space, which keeps the rows above packed toward the top-left.
			gc.gridx = 2;
			gc.weighty = 1.0;
			gc.fill = GridBagConstraints.BOTH;
			add(new JLabel(), gc);
		}
	}

	// синхронизация параметров
	public void update()
	{
		// Every control created in the constructor has a call here, so a new control needs its own
		// call added to be updated along with the others.
		iCoB_Compression.update();
		iCoB_AntiAlias.update();
		iResolution.update();
		iNoise.update();
		iCB_AntiAliasMarks.update();
		iCB_IncludeMargins.update();
		iCB_SaveFastForward.update();
	}
}
