/*
 * Lays out three labelled combo boxes (DGC, screen DGC and dot shape) that all work on the same
 * options model, with labels in column 0 and combos in column 1. update refreshes each combo from
 * the model and passes the model's current device to the dot-shape combo. The dot-shape row can be
 * hidden as a whole, label included.
 */
package com.ralletor.bg.core.expose.flexgen.panel;

import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_IDotshapeModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDgcComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDotshapeComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TGrxPlugIn;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Group with the DGC, screen DGC and dot shape selections.
 */
public class FRPGen_TDotGroup extends BG_TGroup
{
    private FRPGen_IOptionsModel iOptionsModel;
    private TGC_TDgcComboBox iDGCCombo;
    private TGC_TDgcComboBox iScrDGCCombo;
    private TGC_TDotshapeComboBox iDotShapeCombo;

    private JLabel DGCLab;
    private JLabel screenDGCLab;
    private JLabel dotShapeLab;

    public FRPGen_TDotGroup(FRPGen_IOptionsModel aOptionsModel)
    {
        super("frpgen.general.caption.DOTGROUP");
        iOptionsModel = aOptionsModel;
        // Both DGC combos are the same class; the constant picks whether it handles plain DGC or
        // screen DGC.
        iScrDGCCombo = new TGC_TDgcComboBox(iOptionsModel, TGC_TDgcComboBox.sSCRDGC);
        // The cast needs the options model to also implement TGC_IDotshapeModel, or construction
        // throws ClassCastException.
        iDotShapeCombo = new TGC_TDotshapeComboBox((TGC_IDotshapeModel) iOptionsModel);
        iDGCCombo = new TGC_TDgcComboBox(iOptionsModel, TGC_TDgcComboBox.sDGC);
        iDGCCombo.setRenderer(new FRPGen_TToolTipRenderer());
        
        iDotShapeCombo.addPlugIn(new TGC_TGrxPlugIn());
        layoutOnPanel();
    }


    /**
     * Must run before setVisibleDotshapeComboBox, because dotShapeLab is created here.
     */
    private void layoutOnPanel()
    {
        JPanel bp = this;
        GridBagLayout gbl = new GridBagLayout();
        bp.setLayout(gbl);
        GridBagConstraints c = new GridBagConstraints();

        DGCLab = new JLabel(TGC_TDgcComboBox.CaptionForLabel(TGC_TDgcComboBox.sDGC),
                SwingConstants.RIGHT);
        screenDGCLab = new JLabel(TGC_TDgcComboBox.CaptionForLabel(TGC_TDgcComboBox.sSCRDGC),
                SwingConstants.RIGHT);
        dotShapeLab = new JLabel(TGC_TDotshapeComboBox.CaptionForLabel(),
                SwingConstants.RIGHT);

        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.NONE;
        // Labels stay at natural width and are aligned right against their combos; the last row
        // gets a larger bottom inset.
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(0, 5, 3, 3);
        gbl.setConstraints(DGCLab, c);
        bp.add(DGCLab);
        c.gridy = 1;
        gbl.setConstraints(screenDGCLab, c);
        bp.add(screenDGCLab);
        c.gridy = 2;
        c.insets = new Insets(0, 5, 5, 3);
        gbl.setConstraints(dotShapeLab, c);
        bp.add(dotShapeLab);

        c.gridx = 1;
        c.gridy = 0;
        c.anchor = GridBagConstraints.CENTER;
        // Combos stretch to fill column 1.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 4, 5);
        gbl.setConstraints(iDGCCombo, c);
        bp.add(iDGCCombo);
        c.gridy = 1;
        gbl.setConstraints(iScrDGCCombo, c);
        bp.add(iScrDGCCombo);
        c.gridy = 2;
        c.insets = new Insets(0, 0, 5, 5);
        gbl.setConstraints(iDotShapeCombo, c);
        bp.add(iDotShapeCombo);
    }

    /**
     * Update the combo boxes on the basis of the current settings
     */
    public void update() throws TGC_EFripInfoException
    {
        // The device is read first because the dot-shape list depends on it.
        String device = iOptionsModel.getDevice();
        iDGCCombo.update();
        iScrDGCCombo.update();
        iDotShapeCombo.update(device);
    }
    /**
     * Returns the live combo, not a copy, so callers act directly on what the panel shows.
     */
    public TGC_TDotshapeComboBox returnDotshapeCombo()
    {
    	return iDotShapeCombo;
    }
    public void setVisibleDotshapeComboBox(boolean status)
    {
    	// Label and combo are hidden together so no orphan caption remains.
    	iDotShapeCombo.setVisible(status);
    	dotShapeLab.setVisible(status);
    }

}
