/*
 * Rebuilds the inherited rendering tab for Proof To Device. The superclass controls are cleared
 * and a chosen subset is laid out vertically, with a white coloring panel inserted after the
 * resampling options. On each update() that extra panel is refreshed after the superclass
 * controls, and a KeepXFJob default is added to the inherited defaults.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.panel.PSD_RenderingPanel;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;

import org.apache.commons.lang.StringUtils;

/**
 * Imaging from AE (Proof to device) advanced settings > Rendering ui components
 * 
 * Provides white coloring option
 */
public class PD_RenderingPanel extends PSD_RenderingPanel
{
	private static final long serialVersionUID = 1L;

    protected  PD_OptionsModel   iModel;

	private PD_WhiteColoring iWhiteColoringPanel;

	public PD_RenderingPanel(PD_OptionsModel iOptionsModel)
	{
		super(iOptionsModel);
		
		this.iModel = iOptionsModel;

		initializeComponents();
        buildOnPanel();
	}
	
    private void initializeComponents()
    {
        // Passes the inherited iLayout along with the model to the white coloring panel.
        iWhiteColoringPanel = new PD_WhiteColoring(iModel, iLayout);
    }

    private void buildOnPanel()
    {
    	// Drops the controls the superclass constructor added, so only the ones listed below are
    	// shown, in this order.
    	removeAll();
    	
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(10,20,10,20));
		
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		
		add(iCenterscanContainer);
		add(iResampleOptions.getAntiAliasContainer());
		add(iResampleOptions.getResampleImagesContainer());
		add(TGC_TParameterSeparator.createGradientSeparator());
		add(iWhiteColoringPanel);
		add(TGC_TParameterSeparator.createGradientSeparator());
		add(iIdenticalOneUpContainer);
		add(TGC_TParameterSeparator.createGradientSeparator());
		add(iAdvancedSettingsContainer);
	}
	
	@Override
	public void update()
	{
		super.update();

        iWhiteColoringPanel.update(); 
	}
	
    @Override
    protected void setDefaultValues()
    {
    	// Superclass defaults are applied first. Then a null or empty KeepXFJob option becomes
    	// "false", while an existing value such as "true" is kept. The option must hold a String
    	// or null for the cast to succeed.
    	super.setDefaultValues();
    	
        // default value for iKeepXF is false for Proof to device
        if (StringUtils.isEmpty((String)iModel.getOption("KeepXFJob")))
        {
            iModel.setOption("KeepXFJob", "false");
        }
    }
}
