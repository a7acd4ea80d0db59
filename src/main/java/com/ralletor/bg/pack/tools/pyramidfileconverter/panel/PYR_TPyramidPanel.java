/*
 * Pyramid settings box: checkboxes, resolution fields and a version count, each bound to the
 * shared option model by a string key and laid out on a grid bag. update refreshes every control
 * and then runs checkOptions. The two action listeners run checkOptions again whenever the
 * automatic-resolution or create-versions box is toggled, so enabled states follow the boxes
 * without a full update. Automatic resolution switches between a single fixed resolution and a
 * minimum-maximum range, and create versions governs the number of versions to keep. launch is
 * forwarded only to the four checkboxes.
 */
package com.ralletor.bg.pack.tools.pyramidfileconverter.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

public class PYR_TPyramidPanel extends JPanel {

    private JLabel                   iResolutionLabel;

	private JLabel                   iMinResolutionLabel;
	private JLabel                   iMaxResolutionLabel;

    private TGC_NumericUnitEditField iResolution;

	private TGC_NumericUnitEditField iMinResolution;
	private TGC_NumericUnitEditField iMaxResolution;

    private JLabel                   iWarn;

    private TGC_TCheckBox            iAntiAlias;
	private TGC_TCheckBox            iAutomaticResolution;

    private TGC_TCheckBox            iCreateVersions;
	private TGC_TCheckBox            iAutoFilmSet;

    private JLabel                   iNoToKeepLabel;
    private TGC_TNumericField        iNoToKeep;

    /**
     * Typed as the TGF_IOptions interface, so any model implementing it can back this panel;
     * PYR_TOptionsPanel passes its PYR_TOptionsModel.
     */
    private TGF_IOptions             iModel;


    /**
     * Option keys; each control below is bound to one of them.
     */
    private static String sAutoPPI = "AutoPyrResolution";
	private static String sPPI = "PyrResolution";
	private static String sMinPPI = "MinPyrResolution";
	private static String sMaxPPI = "MaxPyrResolution";

    private static String sAntiAlias = "PyrAntiAlias";
    private static String sCreateVersions = "CreateVersions";
    private static String sNoOfVersionsToKeep = "NumberOfVersionsToKeep";

	/**
	 * Same key for which PYR_TOptionsModel and PYR_TScopeViewerOptionsModel return and store TRUE
	 * when it is unset.
	 */
	private static String sAutoFilmSet = "AutoFilmSet";

    /**
     * All controls are built first and laid out last, because layoutOnPanel adds every field and
     * needs each one assigned.
     */
    public PYR_TPyramidPanel(TGF_IOptions aModel) {
        setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), Loc.translate("pyr.caption.pyramidoptions")));

        iModel = aModel;

		iAutomaticResolution = new TGC_TCheckBox(
							iModel,
							Loc.translate("pyr.caption.automaticresolution"),
							sAutoPPI,
							false);
		iAutomaticResolution.addActionListener (new AutomaticResolutionListener ());

        iResolutionLabel = new JLabel(Loc.translate("pyr.caption.resolution"));

		iMinResolutionLabel = new JLabel(Loc.translate("pyr.caption.minresolution"));
		iMaxResolutionLabel = new JLabel(Loc.translate("pyr.caption.maxresolution"));

        // The three resolution fields use the resolution unit set and pass "ppmm" as their unit,
        // matching the ppmm limits set below.
        iResolution = new TGC_NumericUnitEditField(
                            iModel,
                            sPPI,
                            null,
                            TGC_NumericUnitEditField.UNITSET_RESOLUTION,
                            "ppmm" );

		iMinResolution = new TGC_NumericUnitEditField(
							iModel,
							sMinPPI,
							null,
							TGC_NumericUnitEditField.UNITSET_RESOLUTION,
							"ppmm");

		iMaxResolution = new TGC_NumericUnitEditField(
							iModel,
							sMaxPPI,
							null,
							TGC_NumericUnitEditField.UNITSET_RESOLUTION,
							"ppmm");

		// Information label shown under the resolution rows, spanning the full width.
		iWarn = new JLabel (Loc.translate("pyr.caption.resolution.images"),
							new BG_TImageIcon("get_info_small"),
							JLabel.LEFT);

        iAntiAlias = new TGC_TCheckBox(
                            iModel,
                            Loc.translate("pyr.caption.antialias"),
                            sAntiAlias,
                            false);

		iAutoFilmSet = new TGC_TCheckBox (
							iModel,
							Loc.translate("pyr.caption.autofilmset"),
							sAutoFilmSet,
							false);

        iCreateVersions = new TGC_TCheckBox(
                            iModel,
                            Loc.translate("pyr.caption.createversions"),
                            sCreateVersions,
                            false);
        iCreateVersions.addActionListener(new CreateVersionsListener());

        iNoToKeepLabel  = new JLabel       (Loc.translate("pyr.caption.versionstokeep"));

		// Holds a BG_TUInt32 value; its minimum of 1 is set below.
		iNoToKeep       = new TGC_TNumericField (iModel, sNoOfVersionsToKeep, 3, BG_TUInt32.class);

        // resolution limits in ppmm (1 ppi to 3200 ppi)
        iResolution.setMin(new Double(0.03937007874015748));
        iResolution.setMax(new Double(125.98425196850394));

		iMinResolution.setMin(new Double(0.03937007874015748));
		iMinResolution.setMax(new Double(125.98425196850394));

		iMaxResolution.setMin(new Double(0.03937007874015748));
		iMaxResolution.setMax(new Double(125.98425196850394));

        // At least one version must be kept; no upper limit is set here.
        iNoToKeep.SetMin(new BG_TUInt32(1L));

        layoutOnPanel();
    }


    private void layoutOnPanel() {

        GridBagLayout layout = new GridBagLayout();
        setLayout(layout);

        GridBagConstraints constraints = new GridBagConstraints();

        Insets insetsDefault = new Insets(2, 2, 2, 2);
        Insets insetsIndent  = new Insets(2, 30, 2, 2);

		// The last control in each row post-increments CurrentRow, so labels and their fields
		// share a row. Rows run: 0 automatic box; 1 to 3 resolution, minimum and maximum; 4
		// warning; 5 anti-alias; 6 auto film set; 7 create versions; 8 versions to keep.
		int CurrentRow = 0;

        constraints.gridx = 0;
        constraints.gridy = CurrentRow++;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = insetsDefault;
        // anchor WEST set here stays in effect for every later control.
        layout.setConstraints(iAutomaticResolution, constraints);
        add(iAutomaticResolution);

        constraints.gridx = 0;
        constraints.gridy = CurrentRow;
		constraints.insets = insetsIndent;
		layout.setConstraints(iResolutionLabel, constraints);
        add(iResolutionLabel);

        constraints.gridx = 1;
        constraints.gridy = CurrentRow++;
        constraints.insets = insetsDefault;
        layout.setConstraints(iResolution, constraints);
        add(iResolution);

		constraints.gridx = 0;
		constraints.gridy = CurrentRow;
		constraints.insets = insetsIndent;
		layout.setConstraints(iMinResolutionLabel, constraints);
		add(iMinResolutionLabel);

		constraints.gridx = 1;
		constraints.gridy = CurrentRow++;
		constraints.insets = insetsDefault;
		layout.setConstraints(iMinResolution, constraints);
		add(iMinResolution);

		constraints.gridx = 0;
		constraints.gridy = CurrentRow;
		constraints.insets = insetsIndent;
		layout.setConstraints(iMaxResolutionLabel, constraints);
		add(iMaxResolutionLabel);

		constraints.gridx = 1;
		constraints.gridy = CurrentRow++;
		constraints.insets = insetsDefault;
		layout.setConstraints(iMaxResolution, constraints);
		add(iMaxResolution);


        constraints.gridx = 0;
        constraints.gridy = CurrentRow++;
		// REMAINDER lets the warning span both columns; gridwidth goes back to 1 for the next row.
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.insets = insetsIndent;
		layout.setConstraints(iWarn, constraints);
		add(iWarn);

		constraints.gridx = 0;
		constraints.gridy = CurrentRow++;
		constraints.gridwidth = 1;
		constraints.insets = insetsDefault;
		layout.setConstraints(iAntiAlias, constraints);
		add(iAntiAlias);

		constraints.gridx = 0;
		constraints.gridy = CurrentRow++;
		constraints.gridwidth = 1;
		constraints.insets = insetsDefault;
		layout.setConstraints(iAutoFilmSet, constraints);
		add(iAutoFilmSet);


		constraints.gridx = 0;
		constraints.gridy = CurrentRow++;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = insetsDefault;
		layout.setConstraints(iCreateVersions, constraints);
		add(iCreateVersions);

        constraints.gridx = 0;
        constraints.gridy = CurrentRow;
		constraints.insets = insetsIndent;
		layout.setConstraints(iNoToKeepLabel, constraints);
		add(iNoToKeepLabel);

		constraints.gridx = 1;
		constraints.gridy = CurrentRow;
		constraints.insets = insetsDefault;
		layout.setConstraints(iNoToKeep, constraints);
		add(iNoToKeep);
    }


    /**
     * Controls are refreshed before checkOptions, so enabled states come from the refreshed
     * checkbox states.
     */
    public void update() {

		iAutomaticResolution.update ();
        iResolution.update();
		iMinResolution.update ();
		iMaxResolution.update ();
        iAntiAlias.update();
		iAutoFilmSet.update();


        iCreateVersions.update();
        iNoToKeep.update();

        checkOptions();
    }


    /**
     * Only the four checkboxes receive launch; the numeric fields are not launched.
     */
    public void launch() {

		iAutomaticResolution.launch ();
        iAntiAlias.launch();
		iAutoFilmSet.launch();
        iCreateVersions.launch();
    }

    /**
     * With automatic on, the fixed resolution is disabled and minimum and maximum are enabled;
     * with it off, the reverse. The versions-to-keep label and field follow the create-versions
     * box.
     */
    private void checkOptions() {

		boolean automatic = iAutomaticResolution.isSelected();

		iResolution.setEnabled(!automatic);
		iResolutionLabel.setEnabled(!automatic);

		iMinResolution.setEnabled(automatic);
		iMinResolutionLabel.setEnabled(automatic);

		iMaxResolution.setEnabled(automatic);
		iMaxResolutionLabel.setEnabled(automatic);

        boolean state = iCreateVersions.isSelected();

        iNoToKeepLabel.setEnabled(state);
        iNoToKeep.setEnabled(state);
    }



	/**
	 * Re-runs checkOptions on each toggle, so the resolution fields switch without waiting for
	 * update.
	 */
	private class AutomaticResolutionListener implements ActionListener {

		public AutomaticResolutionListener() {
		}


		public void actionPerformed(ActionEvent event) {

			checkOptions();
		}
	}


    /**
     * Re-runs checkOptions on each toggle, so the versions-to-keep controls follow the box
     * immediately.
     */
    private class CreateVersionsListener implements ActionListener {

        public CreateVersionsListener() {
        }


        public void actionPerformed(ActionEvent event) {

            checkOptions();
        }
    }
}
