/*
 * Lays out the CAD export options: a tune-file selector for CFF2, another for DXF, a style-file
 * selector and a save-CCP checkbox, all bound to model keys. The two tune selectors share one grid
 * cell. A listener on the model's "CAD" property decides which one is visible and enabled: 2 shows
 * CFF2, 4 shows DXF, and any other value disables both without changing visibility. update
 * refreshes every control from the model.
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCustomSettingFileSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * <p>Description: panel where all the options to convert to CFF2 or DXF are displayed </p>
 */
public class STEP2K_TCFF2Panel extends JPanel  {

    private TGF_TAbstractOptionsModel iModel;
    private TGC_TRadioGroup iR_TNR;
    private TGC_TCustomSettingFileSelector iTunesCFF2;
    private TGC_TCustomSettingFileSelector iTunesDXF;
    private TGC_TCustomSettingFileSelector iStyles;
    private TGC_TCheckBox iCB_SaveCCP;

    public STEP2K_TCFF2Panel(TGF_TAbstractOptionsModel model) {
        super();
        iModel = model;
        iModel.addPropertyChangeListener(new ModelListener());
        Vector filter = new Vector();
        filter.addElement("TRN");
        filter.addElement("TNR");
        iTunesCFF2 = new TGC_TCustomSettingFileSelector(iModel, "TuneFile", "bg_data_custom", "dat/cad/cff2", ".itune", filter);

        filter = new Vector();
        filter.addElement("");
        iTunesDXF = new TGC_TCustomSettingFileSelector(iModel, "DXFTuneFile", "bg_data_custom", "dat/cad/dxf", ".itune", filter);
        iTunesDXF.showMessage(false);

        filter = new Vector();
        filter.addElement("");
        iStyles = new TGC_TCustomSettingFileSelector(iModel, "StyleFile", "bg_data_custom", "dat/cad/styles", ".xml", filter);
        iTunesDXF.showMessage(false);

        iCB_SaveCCP = new TGC_TCheckBox(iModel, Loc.translate("quickstep.panel.caption.saveccp"), "SaveCCP",false);



        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 0d;
        gbc.weighty = 0d;
        gbc.gridx = 0; gbc.gridy = 0; gbc.gridwidth = 1; gbc.gridheight = 1;
        // gbc is reused without resetting these insets, so every component added below gets the
        // same 20-pixel top and left margin.
        gbc.insets = new Insets(20, 20, 2, 2);
        gbc.anchor  = GridBagConstraints.WEST;
        gbc.fill    = GridBagConstraints.NONE;
		TGC_TLabel tn = new TGC_TLabel(Loc.translate("step2k.panel.caption.tune") + ":");
		this.add(tn, gbc);
        // Each label is placed at column 0 and its selector at column 1 of the same row.
        tn.setLabelFor(iTunesCFF2);
		tn.setLabelFor(iTunesDXF);

        gbc.gridy = 1;
		TGC_TLabel st = new TGC_TLabel(Loc.translate("step2k.panel.caption.style") + ":");
		this.add(st, gbc);
        st.setLabelFor(iStyles);

		
        gbc.gridx = 1; gbc.gridy = 0; gbc.weightx = 1d; gbc.weighty = 0d; gbc.gridwidth = 1;
        gbc.anchor  = GridBagConstraints.NORTHWEST;
        gbc.fill    = GridBagConstraints.HORIZONTAL;
        // Both tune selectors go into the same cell (1,0); DXF starts hidden, and the model
        // listener swaps which one is shown.
        this.add(iTunesCFF2, gbc);
        this.add(iTunesDXF, gbc);
        iTunesDXF.setVisible(false);
        gbc.gridy = 1; 
        this.add(iStyles, gbc);

        // A gridwidth of 2 lets the checkbox span the label and selector columns.
        gbc.gridx = 0; gbc.gridy = 2; gbc.gridwidth = 2;
        gbc.anchor  = GridBagConstraints.WEST;
        gbc.fill    = GridBagConstraints.NONE;
        this.add(iCB_SaveCCP, gbc);

        gbc.weighty = 1d;
        gbc.gridwidth = 1;

		// gridy becomes 3 here; the empty filler panel at column 2 takes the extra vertical space,
		// keeping the controls at the top.
		gbc.gridheight = 2;
		gbc.gridx = 2;
        gbc.gridy++;
        gbc.fill  = GridBagConstraints.BOTH;
        this.add(new JPanel(), gbc);
    }

    /**
     * Displays the options in the panel
     */
    public void update()
    {
        iTunesCFF2.update();
        // Both tune selectors are refreshed even while one is hidden, so either shows current
        // values once it becomes visible.
        iTunesDXF.update();
        iStyles.update();
        iCB_SaveCCP.update();
    }




    public class ModelListener implements PropertyChangeListener
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                if (evt.getPropertyName().equals("CAD"))
                {
                    // The new value of "CAD" is assumed to be an Integer; any other type fails on
                    // this cast.
                    int lCAD = ((Integer)evt.getNewValue()).intValue();
                    // 2: CFF2, 4: DXF
                    if (lCAD == 2)
                    {
                        // Enabling again is needed because a previous value other than 2 or 4 may
                        // have disabled the selector.
                        iTunesCFF2.setEnabled(true);
                        iTunesCFF2.setVisible(true);
                        iTunesDXF.setVisible(false);
                    }
                    else if (lCAD == 4)
                    {
                        iTunesDXF.setEnabled(true);
                        iTunesDXF.setVisible(true);
                        iTunesCFF2.setVisible(false);
                    }
                    else
                    {
                        // For other CAD values the visible selector stays on screen but disabled.
                        iTunesCFF2.setEnabled(false);
                        iTunesDXF.setEnabled(false);
                    }
                }
            }
        }
    }
