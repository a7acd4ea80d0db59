/*
 * Extends the imaging summary tree with proofing entries. It adds scaling, aspect-ratio,
 * vertical-scale and horizontal-scale nodes under the transformations node and keeps nodes for
 * rendering options, each labelled with localized text built from the current option values. The
 * constructor creates the nodes, inserts the transformation ones, appends the output and rendering
 * nodes to the base node, and registers a listener last. update() refreshes every label. The
 * listener refreshes only the node for the changed option and notifies the tree model. The
 * vertical and horizontal scale nodes appear only for ByPercent scaling, and a flag records
 * whether they are currently in the tree.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_AntiAliasingCombo;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_OptionsModel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_ResampleImagesCombo;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_SummaryPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import javax.swing.tree.DefaultMutableTreeNode;

public class IEPrf_SummaryPanel extends IE_SummaryPanel
{
	protected DefaultMutableTreeNode iProoferNode;
	
	private DefaultMutableTreeNode iScaleNode;
	private DefaultMutableTreeNode iAspectRatioNode;
	private DefaultMutableTreeNode iVScaleNode;
	private DefaultMutableTreeNode iHScaleNode;
	
	protected DefaultMutableTreeNode iCenterscanNode;
	protected DefaultMutableTreeNode iAntiAliasingNode;
	protected DefaultMutableTreeNode iImageSamplingNode;
	protected DefaultMutableTreeNode iIdenticalOneUp;
	protected DefaultMutableTreeNode iAutoGR;
	

	/**
	 * True while the vertical and horizontal scale nodes are children of the transformations node;
	 * setScalingVisible reads it before removing them.
	 */
	private boolean iScaleWasVisible;
	
	public IEPrf_SummaryPanel(IE_OptionsModel aModel)
	{
		super(aModel);
		// Nodes must be created before buildAdditionalTree inserts them. The listener is
		// registered afterwards so that option events never reach nodes that do not exist yet.
		initializeComponents();
		initializeAdittionalTreeNodes();
		buildAdditionalTree();
		
		IEPrf_SummaryPanelListener panelListener = new IEPrf_SummaryPanelListener();
		iModel.addOptionChangeListener(panelListener);
	}	
	
	private void initializeAdittionalTreeNodes()
	{
		iProoferNode = new DefaultMutableTreeNode(Loc.translate("ie.tab.proofer"));
		
	    iScaleNode = new DefaultMutableTreeNode();
	    iVScaleNode = new DefaultMutableTreeNode();
	    iHScaleNode = new DefaultMutableTreeNode();
	    iAspectRatioNode= new DefaultMutableTreeNode();
	    
		iCenterscanNode = new DefaultMutableTreeNode();
		iAntiAliasingNode = new DefaultMutableTreeNode();
		iImageSamplingNode = new DefaultMutableTreeNode();
		iIdenticalOneUp = new DefaultMutableTreeNode();
		iAutoGR = new DefaultMutableTreeNode();
	}
	
	private void buildAdditionalTree()
	{
		// Indexes 0 to 3 place the four nodes ahead of any children the transformations node
		// already has, in this order.
		iTransformationsNode.insert(iScaleNode, 0);
		iTransformationsNode.insert(iAspectRatioNode, 1);
		iTransformationsNode.insert(iVScaleNode, 2);
		iTransformationsNode.insert(iHScaleNode, 3);
		
		iScaleWasVisible = true; // the scale nodes have just been inserted
		
		iBaseNode.add(iOutputNode);
		iBaseNode.add(iRenderingNode);
	}	

	public void update()
	{
		super.update();
		
		updateAntiAliasing();
		updateImageSampling();
		updateCenterscan();
		updateIdenticalOneUp();
		updateAutoGR();
		// updateScale also shows or hides the vertical and horizontal scale nodes through the tree
		// model.
		updateScale();
		updateAspectRatio();
	}		
	
	private void initializeComponents()
	{
		iScaleWasVisible = true;
	}	
	
	private void updateCenterscan()
	{
		updateBooleanOption("Centerscan", Loc.translate("ie.rendering.label.centerscan"), iCenterscanNode, false);
	}
	
	/**
	 * A non-String value, including null, leaves the previous label in place. Only the
	 * no-anti-aliasing value is localized; other values are shown as stored.
	 */
	private void updateAntiAliasing()
	{
		Object antiAliasingObj = iModel.getOption("AntiAliasing");
		if (antiAliasingObj instanceof String)
		{
            String antiAliasing = (String)antiAliasingObj;
			
			if (antiAliasing.equals(IE_AntiAliasingCombo.sNoAntiAliasing))
			{
				antiAliasing = Loc.translate(IE_AntiAliasingCombo.sNoAntiAliasingLoc);
			}
			String userObject = Loc.translate("ie.rendering.label.antialiasing") + ":  " + antiAliasing;
			iAntiAliasingNode.setUserObject(userObject);
		}
	}
	
	private void updateImageSampling()
	{
		String imageSampling = (String) iModel.getOption("ImageSampling");
		
		// Templated values, and values for which isManualEditedValue is true, are shown as typed.
		// Other values form the suffix of a localization key.
		if (SmartName.ContainsTemplates(imageSampling) || isManualEditedValue(IE_ResampleImagesCombo.sImageSamplingOptions, imageSampling))
		{
			// do nothing
		}
		else
		{
			imageSampling = Loc.translate("ie.rendering.option." + imageSampling);
		}
		
		String userObject = Loc.translate("ie.rendering.label.imageSampling") + ":  " + imageSampling;
		iImageSamplingNode.setUserObject(userObject);
	}
	
	
	private void updateIdenticalOneUp()
	{
		String loc = (String) iModel.getOption("IdenticalOneUp");
		
		String userObject = Loc.translate("ie.rendering.label.identicalOneUp") + ":  ";
		// A templated value is shown raw; a null value leaves the label with nothing after the
		// colon.
		if (SmartName.ContainsTemplates(loc))
		{
			userObject += loc;
		}
		else if (loc != null)
		{
			userObject += Loc.translate("ie.rendering.option." + loc);
		}
		
		iIdenticalOneUp.setUserObject(userObject);
	}
	
	private void updateAutoGR()
	{
		String autGR = (String)iModel.getOption("AutoGR");
		String userObject = Loc.translate("ie.rendering.label.AutoGR") + ":  ";
		
		if (SmartName.ContainsTemplates(autGR))
		{
			userObject += autGR;
		}
		else if (autGR != null)
		{
			userObject += Loc.translate("ie.rendering.option.AutoGR." + autGR);
		}
		else
		{
		    userObject += Loc.translate("ie.rendering.option.AutoGR.auto");
		}
		iAutoGR.setUserObject(userObject);
	}
	
	private void updateAspectRatio()
	{
		// KeepAspectRatio must be a non-null Boolean, because booleanValue is called on it without
		// a check.
		Boolean aspectRatio = (Boolean)iModel.getOption("KeepAspectRatio");
		String stringAspectRatio = Loc.translate("ie.summary.value.no");
		if (aspectRatio.booleanValue() == true)
		{
			stringAspectRatio = Loc.translate("ie.summary.value.yes");
		}
        String userObject = Loc.translate("ie.summary.label.aspectRatio") + ":  " + stringAspectRatio;			
        iAspectRatioNode.setUserObject(userObject);
	}
	
	private void updateScale()
	{
		String scale = (String) iModel.getOption("Scale");
		String scaleText = scale;
		if (!SmartName.ContainsTemplates(scale))
			scaleText = Loc.translate("ie.transformations.scale." + scale);
		String userObject = Loc.translate("ie.summary.label.scaling") + ":  " + scaleText;
		iScaleNode.setUserObject(userObject);
		
		updateScalings(scale);
	}
	

	/**
	 * Only ByPercent shows the percentage nodes, formatted with iPercentFormat; FitSize, FitWidth
	 * and Not hide them.
	 */
	private void updateScalings(String aScale)
	{		
		if ("ByPercent".equalsIgnoreCase(aScale))
		{
			setScalingVisible(true);
			updateUnitOption("VScale", iPercentFormat, Loc.translate("ie.summary.label.vscaling"), iVScaleNode, false);
			updateUnitOption("HScale", iPercentFormat, Loc.translate("ie.summary.label.hscaling"), iHScaleNode, false);
		}
		else
		{
			setScalingVisible(false);
		}		
	}
	
	
	private void setScalingVisible( boolean visible)
	{
		// Shown nodes are always removed first, so showing them again reinserts them right after
		// the scale node through the tree model. For example, with scale at index 0 they go to
		// indexes 1 and 2.
		if (iScaleWasVisible)
		{
			iTreeModel.removeNodeFromParent(iVScaleNode);
    		iTreeModel.removeNodeFromParent(iHScaleNode);
		}
				
		if (visible)
		{
			int iScaleIdx = iTreeModel.getIndexOfChild(iTransformationsNode, iScaleNode);
			iTreeModel.insertNodeInto(iVScaleNode, iTransformationsNode, iScaleIdx+1);
			iTreeModel.insertNodeInto(iHScaleNode, iTransformationsNode, iScaleIdx+2);
		}
		
		iScaleWasVisible = visible;
	}
	
	private class IEPrf_SummaryPanelListener implements TGF_IOptionChangeListener
	{
		public void optionChange(TGF_TOptionChangeEvent event)
		{
			String modifiedOptionName = event.getOptionName();
			// Most option names are matched ignoring case, but IdenticalOneUp and AutoGR must
			// match exactly.
			if (modifiedOptionName.equalsIgnoreCase("ImageSampling"))
			{
				updateImageSampling();
				iTreeModel.nodeChanged(iImageSamplingNode);
			}
			else if (modifiedOptionName.equalsIgnoreCase("AntiAliasing"))
			{
				updateAntiAliasing();
				iTreeModel.nodeChanged(iAntiAliasingNode);
			}
			else if (modifiedOptionName.equalsIgnoreCase("Centerscan"))
			{
				updateCenterscan();
				iTreeModel.nodeChanged(iCenterscanNode);
			}
			else if (modifiedOptionName.equals("IdenticalOneUp"))
			{
				updateIdenticalOneUp();
				iTreeModel.nodeChanged(iIdenticalOneUp);
			}
			else if (modifiedOptionName.equals("AutoGR"))
			{
				updateAutoGR();
				iTreeModel.nodeChanged(iAutoGR);
			}
			else if (modifiedOptionName.equalsIgnoreCase("KeepAspectRatio"))
			{
				updateAspectRatio();
				iTreeModel.nodeChanged(iAspectRatioNode);
			}
			else if (modifiedOptionName.equalsIgnoreCase("Scale"))
			{
				updateScale();
				iTreeModel.nodeChanged(iScaleNode);
				iTreeModel.nodeChanged(iVScaleNode);
				iTreeModel.nodeChanged(iHScaleNode);
			}
			else if (modifiedOptionName.equalsIgnoreCase("VScale") ||
					 modifiedOptionName.equalsIgnoreCase("HScale")) 
			{
				// A percentage change reruns the visibility logic with the current Scale, so the
				// percentage nodes are rebuilt only while Scale is ByPercent.
				String scale = (String) iModel.getOption("Scale");
				updateScalings(scale);
				iTreeModel.nodeChanged(iVScaleNode);
				iTreeModel.nodeChanged(iHScaleNode);
			}
		}
	}
}
