package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.panel.PSD_OutputPanel;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * Imaging from AE (Proof to device) advanced settings > Output ui components
 *
 */
public class PD_OutputPanel extends PSD_OutputPanel
{
    private              static final long     serialVersionUID   = 1L;
    
    protected            PD_OptionsModel       iModel;

    public PD_OutputPanel(PD_OptionsModel iOptionsModel)
    {
        super(iOptionsModel);
        
        this.iModel = iOptionsModel;
        
        buildOnPanel();
        setDefaultValues();
    }

    private void buildOnPanel()
    {
        // Drops every control the base constructor added, so only the components added below are
        // shown.
        removeAll(); // remove PSD_OutputPanel instantiated controls so they won't be added to the UI of proof to device (since we are using base class PSD_OutputPanel)
        
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(10,20,10,20));
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

        add(Box.createVerticalStrut(10));
        add(iNumberOfCopiesContainer);
        add(TGC_TParameterSeparator.createGradientSeparator());
        add(iKeepFilesForRelaunchContainer);
    }
    
    /**
     * Called from the constructor. It only fills KeepXFJob when it is empty, so a value already in
     * the model is kept.
     */
    protected void setDefaultValues()
    {
    	// default value for iKeepXF is false for Proof to device
        if (StringUtils.isEmpty((String)iModel.getOption("KeepXFJob")))
        {
            iModel.setOption("KeepXFJob", "false");
        }
    }
}
