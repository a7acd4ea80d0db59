/*
 * Builds an image resampling combo offering None, ResampleAuto and ResampleFull, bound to the
 * model's "ImageSampling" option, and wraps it in a parameter container for the caller's layout
 * group. Although it extends Component, it is not displayed itself; callers place the container
 * returned by getOptionContainer(). On its first call, update() normalizes the stored value before
 * refreshing the combo, and later calls only refresh it.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel;

import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingUtils;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;

import java.awt.Component;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.lang.StringUtils;

public class IE_ResampleImagesCombo extends Component
{
	private static final long serialVersionUID = 1L;
	
	private static String sBaseImageResamplingOption = "ie.rendering.option.";
	
	public static String sNoImageResampling = "None";
	public static String sAutoImageResampling = "ResampleAuto";
	public static String sFullImageResampling = "ResampleFull";
	
	/**
	 * Sets both the key order and the label order in the combo. Each label is translated from
	 * "ie.rendering.option." plus the key.
	 */
	public static String[] sImageSamplingOptions = new String[]{sNoImageResampling, sAutoImageResampling, sFullImageResampling};
	
	private IE_OptionsModel iModel;
	private T_TName iSNTemplate;
	private TGC_TParameterGroup iLayout;
	/**
	 * When true, the combo is wrapped in an info pane carrying the no-resampling notice.
	 */
	private boolean iAddAntiAliasWarning = false;
	
	private TGC_TSmartCombo iImageResampleCombo;
	private TGC_TParameterContainer iImageResampleContainer;
	/**
	 * Limits value normalization to the first update().
	 */
	private boolean initialized = false;
	
	public IE_ResampleImagesCombo(IE_OptionsModel model,T_TName SNTemplate,TGC_TParameterGroup layout)
	{
		// By default, no info pane is added.
		this(model,SNTemplate,layout,false);
	}
	public IE_ResampleImagesCombo(IE_OptionsModel model,T_TName SNTemplate,TGC_TParameterGroup layout, boolean addAntiAliasWarning)
	{
		iModel = model;
		iSNTemplate = SNTemplate;
		iLayout = layout;
		
		iAddAntiAliasWarning = addAntiAliasWarning;
		
		initialize();
	}
	
	private void initialize()
	{
		String label = Loc.translate("ie.rendering.label.imageSampling") + ":";
		
		String option;
		String[] labels 	= new String[sImageSamplingOptions.length];
		Vector<String> keys = new Vector<String>();
		
		for(int i = 0; i < sImageSamplingOptions.length; i++)
		{
			option = sImageSamplingOptions[i];
			
			keys.add(option);
			labels[i] = Loc.translate(sBaseImageResamplingOption + option);
		}
		
		iImageResampleCombo = new TGC_TSmartCombo(iModel, "ImageSampling", keys, labels, iSNTemplate);
			
		if(iAddAntiAliasWarning)
		{
			BG_TInfoPane antiAliasInfo = new BG_TInfoPane(iImageResampleCombo , Loc.translate("ie.rendering.label.NoResamplingAvailable"));
			iImageResampleContainer = new TGC_TParameterContainer(iLayout, antiAliasInfo, label, true);
		}
		else
		{
			iImageResampleContainer = new TGC_TParameterContainer(iLayout, iImageResampleCombo, label, true);
		}
		
		// The label is tied to the combo itself even when the combo is wrapped in an info pane.
		iImageResampleContainer.getLabel().setLabelFor(iImageResampleCombo);
	}
	
	public void setSNTemplate(T_TName SNTemplate)
	{
		iSNTemplate = SNTemplate;
		// Pushes the new template to the already-built combo.
		iImageResampleCombo.setSNTemplate(iSNTemplate);
	}
	
	public void update()
	{
		if(!initialized)
		{
			// An empty or null value becomes ResampleAuto silently. A plain value not among the
			// three keys (compared case-insensitively), e.g. "Bicubic", becomes ResampleAuto with
			// a warning naming the old value. Template values are kept.
			String value = (String) iModel.getOption("ImageSampling");
			
			if(StringUtils.isEmpty(value) )
			{
				iModel.setOption("ImageSampling", sAutoImageResampling);
			}
			else if(!SmartName.ContainsTemplates(value) && !ImagingUtils.containsIgnoreCase(sImageSamplingOptions, value) )
			{
				//unsupported sampling option, replace with Auto
				iModel.setOption("ImageSampling", sAutoImageResampling);
				
				Msg.warning(iImageResampleCombo, Loc.translate("Imaging.UnsupportedSampling", value, "Auto"));
			}
			
			initialized = true;
		}
		
		iImageResampleCombo.update();
	}
	
	public TGC_TParameterContainer getOptionContainer()
	{
		return iImageResampleContainer;
	}
	

	/**
	 * Enables or disables the container, so the label and combo change together, rather than this
	 * component.
	 */
	@Override
	public void setEnabled(boolean b) 
	{
		iImageResampleContainer.setEnabled(b);
	}
	
	public DefaultMutableTreeNode getTreeNode() 
	{
		return null;
	}
}
