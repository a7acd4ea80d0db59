/*
 * Pairs an anti-aliasing combo with an image resampling combo that share one model, template and
 * layout group, and keeps them consistent. A TGC_TParameterManager applies the anti-aliasing
 * combo's locker to the resampling container. After the first enabled update(), a listener reacts
 * to "AntiAliasing" changes by forcing "ImageSampling" to None whenever anti-aliasing is anything
 * but its none value. Callers place the two containers obtained from the getters.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel;

import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_ILocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

public class IE_ResamplingOptions
{
	private IE_OptionsModel iModel;
	private T_TName iSNTemplate;
	private TGC_TParameterGroup iLayout;
	
	private IE_AntiAliasingCombo iAntiAliasingCombo;
	private IE_ResampleImagesCombo iImageResamplingCombo;
	
	private TGC_TParameterManager iParameterManager;
	/**
	 * When false, update() skips the resampling combo, the manager and listener registration.
	 */
	private boolean iEnabled = true;
	private ResamplingOptionsListener iListener;
	
	public IE_ResamplingOptions(IE_OptionsModel model,T_TName SNTemplate,TGC_TParameterGroup layout,int length)
	{
		iModel = model;
		iSNTemplate = SNTemplate;
		iLayout = layout;
		
		initialize( length);
	}
	
	public void update()
	{
		iAntiAliasingCombo.update();
		
		if(iEnabled)
		{
			iImageResamplingCombo.update();
			
			iParameterManager.update();
			
			// The listener is registered lazily and once, on the first update() made while
			// enabled; until then, anti-aliasing changes are not synchronized.
			if(iListener == null) iModel.addOptionChangeListener(iListener = new ResamplingOptionsListener());
		}
		
	}
	
	public TGC_TParameterContainer getAntiAliasContainer()
	{
		return iAntiAliasingCombo.getOptionContainer();
	}
	
	public TGC_TParameterContainer getResampleImagesContainer()
	{
		return iImageResamplingCombo.getOptionContainer();
	}
	
	public void setSNTemplate(T_TName SNTemplate)
	{
		iSNTemplate = SNTemplate;
		
		iAntiAliasingCombo.setSNTemplate(iSNTemplate);
		iImageResamplingCombo.setSNTemplate(iSNTemplate);
	}
	
	public void setEnabled(boolean enable)
	{
		// Only the resampling combo is toggled; the anti-aliasing combo stays as it is.
		iEnabled = enable;

		iImageResamplingCombo.setEnabled(enable);
	}
	
	private void initialize(int length)
	{
		iAntiAliasingCombo = new IE_AntiAliasingCombo(iModel, iSNTemplate, iLayout, length);
		// true wraps the combo in the anti-aliasing info pane.
		iImageResamplingCombo = new IE_ResampleImagesCombo(iModel, iSNTemplate, iLayout, true);
		
		iParameterManager = new TGC_TParameterManager();
		
		TGC_ILocker locker = iAntiAliasingCombo.getLocker();
		
		// The anti-aliasing locker governs the resampling container; each
		// iParameterManager.update() applies it.
		iParameterManager.addLocker(iImageResamplingCombo.getOptionContainer(), locker);
	}

	private void updateImageResampling() 
	{
		// A null or non-String value skips the forcing step, but the manager is still updated
		// below.
		if(iModel.getOption("AntiAliasing") instanceof String antiAliasOption)
		{
			//anti-aliasing is in use, so image resampling is switched off
			if(!antiAliasOption.equals(IE_AntiAliasingCombo.sNoAntiAliasing))
			{
				// For example, any anti-aliasing value other than sNoAntiAliasing sets
				// "ImageSampling" to "None".
				iModel.setOption("ImageSampling", IE_ResampleImagesCombo.sNoImageResampling);
				//also update image resampling combo
				iImageResamplingCombo.update();
			}
		}
		
		iParameterManager.update();
	}
	
	private class ResamplingOptionsListener implements TGF_IOptionChangeListener
	{
		public void optionChange(TGF_TOptionChangeEvent event) 
		{
			String option = event.getOptionName();
			
			// The option name is matched case-insensitively.
			if(option.equalsIgnoreCase("AntiAliasing"))
			{
				updateImageResampling();
			}
		}
	}
}
