package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_OptionsModel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_SummaryPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This class is responsible of updating the summary for the separation and preflight
 * options set in the panel.
 */
public class IESep_SummaryPanel extends IE_SummaryPanel
{
	// Transformations
	private DefaultMutableTreeNode iShrinkFromFileNode;
	private DefaultMutableTreeNode iVDistortionNode;
	private DefaultMutableTreeNode iHDistortionNode;
	// PDF Objects
	protected DefaultMutableTreeNode iPDFObjectsNode;
	private DefaultMutableTreeNode iImageRGBNode;
	private DefaultMutableTreeNode iPDFTransferFunctionsNode;
	private DefaultMutableTreeNode iErrorIfFontHintingErrorNode;
	private DefaultMutableTreeNode iErrorIfOutdatedExtRefNode;
	// Output
	protected DefaultMutableTreeNode iFileNameNode;
	private DefaultMutableTreeNode iFolderNode;
	private DefaultMutableTreeNode iOverwritePolicyNode;
	// Rendering
	protected DefaultMutableTreeNode iCompressionNode;
	protected DefaultMutableTreeNode iResolutionNode;
	// Output intent and source profile
	private DefaultMutableTreeNode iUseOutputIntentFFNode;
	private DefaultMutableTreeNode iSourceProfileNode;
	// Whether the distortion nodes are currently shown in the tree
	private boolean iDistWereVisible;

	/**
	 * Constructor
	 * @param aModel            The model (options)
	 */
	public IESep_SummaryPanel(IE_OptionsModel aModel)
	{
		super(aModel);
		// This must run before buildAdditionalTree, which depends on the nodes created in the next
		// call and on the flag set here.
		initializeComponents();
		initializeAdittionalTreeNodes();
		buildAdditionalTree();
		// Add listeners
		IESep_SummaryPanelListener summaryListener = new IESep_SummaryPanelListener();
		// The listener is registered last, so no option event can reach nodes that are not yet
		// created or attached.
		iModel.addOptionChangeListener(summaryListener);
	}

	/**
	 * Initialize additional tree nodes
	 */
	private void initializeAdittionalTreeNodes()
	{
		// Transformations
		iShrinkFromFileNode = new DefaultMutableTreeNode();
		iVDistortionNode = new DefaultMutableTreeNode();
		iHDistortionNode = new DefaultMutableTreeNode();
		// PDF Objects
		iPDFObjectsNode = new DefaultMutableTreeNode(Loc.translate("ie.tab.PDFObjects"));
		iImageRGBNode = new DefaultMutableTreeNode();
		iPDFTransferFunctionsNode = new DefaultMutableTreeNode();
		iErrorIfFontHintingErrorNode = new DefaultMutableTreeNode();
		iErrorIfOutdatedExtRefNode = new DefaultMutableTreeNode();
		iUseOutputIntentFFNode = new DefaultMutableTreeNode();
		iSourceProfileNode = new DefaultMutableTreeNode();
		// Output
		iFileNameNode = new DefaultMutableTreeNode();
		iFolderNode = new DefaultMutableTreeNode();
		iOverwritePolicyNode = new DefaultMutableTreeNode();
		// Rendering
		iCompressionNode = new DefaultMutableTreeNode();
		iResolutionNode = new DefaultMutableTreeNode();
	}

	/**
	 * Build the tree with the new structure children
	 */
	private void buildAdditionalTree()
	{
		// Transformations
		iTransformationsNode.add(iShrinkFromFileNode);
		iTransformationsNode.add(iVDistortionNode);
		iTransformationsNode.add(iHDistortionNode);
		// PDF Objects
		iPDFObjectsNode.add(iImageRGBNode);
		iPDFObjectsNode.add(iPDFTransferFunctionsNode);
		iPDFObjectsNode.add(iErrorIfFontHintingErrorNode);
		iPDFObjectsNode.add(iErrorIfOutdatedExtRefNode);
		// After the four adds, these inserts give the order: ImageRGB, OutputIntentFromFile,
		// SourceProfile, transfer functions, font hinting, outdated external references.
		iPDFObjectsNode.insert(iUseOutputIntentFFNode, 1);
		iPDFObjectsNode.insert(iSourceProfileNode, 2);
		// Output
		iOutputNode.add(iFileNameNode);
		iOutputNode.add(iFolderNode);
		iOutputNode.add(iOverwritePolicyNode);

		// Now update the separations root
		int pdfIndex = iTreeModel.getIndexOfChild(iBaseNode, iTransformationsNode);
		if(pdfIndex < 0)
			// The transformations subtree has not been added to the tree, so just append the PDF
			// Objects subtree
			iBaseNode.add(iPDFObjectsNode);
		else
			// Add it below the Transformation subtree
			iBaseNode.insert(iPDFObjectsNode, pdfIndex + 1);
		// DefaultMutableTreeNode.add moves a node that is already a child to the end. Output and
		// Rendering therefore always end up last, in this order.
		iBaseNode.add(iOutputNode);
		iBaseNode.add(iRenderingNode);
	}

	/**
	 * Updates the info in the summary panel
	 */
	@Override
	public void update()
	{
		super.update();
		updatePDFObjects();
		updateOutputFolder();
		updateOverwritePolicy();
		// Visibility is decided before the distortion values are updated. The unit updates below
		// pass false, whereas the listener passes true for the same options.
		updateDistortionType();
		updateUnitOption(	"VDistortion",
		                  iPercentFormat,
		                  Loc.translate("ie.transformations.label.vdistortion"),
		                  iVDistortionNode,
		                  false);
		updateUnitOption(	"HDistortion",
		                  iPercentFormat,
		                  Loc.translate("ie.transformations.label.hdistortion"),
		                  iHDistortionNode,
		                  false);
		updateBooleanOption("OutputIntentFromFile",
		                    Loc.translate("ie.pdfObjects.label.OutputIntentFromFile"),
		                    iUseOutputIntentFFNode,
		                    false);
		updateSourceProfile();
	}

	/**
	 * Performs initialization of some member fields
	 */
	private void initializeComponents()
	{
		// Starts as true because buildAdditionalTree attaches both distortion nodes. The first
		// setDistortionsVisible call therefore detaches them before deciding whether to reinsert
		// them.
		iDistWereVisible = true;
	}

	/**
	 * Updates the options of the PDF Objects Group
	 */
	private void updatePDFObjects()
	{
		// Image RGB
		updateStringOption(	"ImageRGB",
		                    Loc.translate("ie.summary.label.image") + " " + Loc.translate("ie.pdfObjects.label.RGBProf"),
		                    iImageRGBNode,
		                    false);
		// Pdf Transfer functions
		updateBooleanOption("CurvesFromFile",
		                    Loc.translate("ie.pdfObjects.label.curvesFromFile"),
		                    iPDFTransferFunctionsNode,
		                    false);
		// Font hinting error
		updateBooleanOption("ErrorIfFontHintingError",
		                    Loc.translate("ie.pdfObjects.label.FailIfFontHintingError"),
		                    iErrorIfFontHintingErrorNode,
		                    false);
		// Out dated external references
		updateBooleanOption("ErrorIfOutdatedExtRef",
		                    Loc.translate("ie.pdfObjects.label.FailIfOutdatedExtRef"),
		                    iErrorIfOutdatedExtRefNode,
		                    false);
	}

	/**
	 * Updates the Output Folder option
	 */
	private void updateOutputFolder()
	{
		String outputFolder = (String)iModel.getOption("OutputPath");
		// An empty path is shown as the translated "not specified" text, not as a blank value.
		if(outputFolder.equalsIgnoreCase(""))
			outputFolder = Loc.translate("ie.summary.value.notSpecified");
		String folderUO = Loc.translate("ie.output.label.folder") + ":  " + outputFolder;
		iFolderNode.setUserObject(folderUO);
	}

	/**
	 * Updates the Distortion Type option
	 */
	private void updateDistortionType()
	{
		String distortionType = (String)iModel.getOption("Distortion");
		String distorTypeVal;
		boolean const1 = SmartName.ContainsTemplates(distortionType);
		boolean const2 = !const1 && isManualEditedValue(IESep_TransformationsPanel.sDistortionOptions,
		                                     distortionType);
		// Values with templates and manually edited values are shown as typed, untranslated, and
		// always show the distortion nodes. The manual-edit check runs only when there are no
		// templates.
		if (const1 || const2)
		{
			setDistortionsVisible(true);
			distorTypeVal = distortionType;
		}
		else
		{
			distorTypeVal = Loc.translate("ie.summary.value." + distortionType.toLowerCase());
			// Show distortions only for the Flexo option
			if (distortionType.equalsIgnoreCase("Flexo"))
			{
				setDistortionsVisible(true);
			}
			else
			{
				setDistortionsVisible(false);
			}
		}
		String distortionUO = Loc.translate("ie.summary.label.distortion") + ":  " + distorTypeVal;
		iShrinkFromFileNode.setUserObject(distortionUO);
	}

	/**
	 * Sets the distortion visible or not based on the distortion type
	 * @param aVisible  If the option should be visible or not
	 */
	private void setDistortionsVisible(Boolean aVisible)
	{
		// The distortion nodes are detached only when the flag says they are attached.
		// DefaultTreeModel.removeNodeFromParent throws IllegalArgumentException for a node without
		// a parent, so this flag must always match the real tree state.
		if(iDistWereVisible)
		{
			iTreeModel.removeNodeFromParent(iVDistortionNode);
			iTreeModel.removeNodeFromParent(iHDistortionNode);
		}
		// Every call removes and reinserts the nodes, even when visibility does not change. This
		// keeps them as the last two children of the transformations subtree and fires tree model
		// events for both steps.
		if(aVisible)
		{
			// Append them at the end of the transformations subtree
			int index = iTransformationsNode.getChildCount();
			iTreeModel.insertNodeInto(iVDistortionNode, iTransformationsNode, index++);
			// The second post-increment puts the horizontal node right after the vertical one.
			iTreeModel.insertNodeInto(iHDistortionNode, iTransformationsNode, index++);
		}
		iDistWereVisible = aVisible;
	}

	/**
	 * Updates the Overwrite Policy
	 */
	private void updateOverwritePolicy()
	{
		String overwriteOption = (String)iModel.getOption("Overwrite");
		String overwriteUO;
		String overwriteUOPrefix = Loc.translate("ie.summary.label.overwritePolicy") + ":  ";
		// Both "extend" and templated values get the suffix built from the Extend option. For
		// example, with Extend "_v": "<policy>  (<separation> + _v + "Task ID")". Only "extend"
		// itself is translated; a templated value is shown as typed.
		if(SmartName.ContainsTemplates(overwriteOption) || overwriteOption.equalsIgnoreCase("extend"))
		{
			if(overwriteOption.equalsIgnoreCase("extend"))
			{
				overwriteUOPrefix += Loc.translate("ie.overwrite.option." + overwriteOption);
			}
			else
			{
				overwriteUOPrefix += overwriteOption;
			}
			String extend = (String)iModel.getOption("Extend");
			overwriteUO = overwriteUOPrefix + " (" + Loc.translate("ie.overwrite.label.separation") +
					" + " + extend + " + \"Task ID\")";
		}
		else
		{
			overwriteUO = overwriteUOPrefix + Loc.translate("ie.overwrite.option." + overwriteOption);
		}
		iOverwritePolicyNode.setUserObject(overwriteUO);
	}

	/**
	 * Updates the source profile option
	 */
	private void updateSourceProfile()
	{
		String sourceProfile = (String)iModel.getOption("SourceProfile");
		String uo = Loc.translate("ie.pdfObjects.label.OutputCP") + ":  " + sourceProfile;
		iSourceProfileNode.setUserObject(uo);
	}

	////////////////////////////////////////////////////////////////////////////
	//        I M P L E M E N T A T I O N   C L A S S E S
	////////////////////////////////////////////////////////////////////////////

	/**
	 * This class implements a listener on model changes for updating the summary panel
	 */
	private class IESep_SummaryPanelListener implements TGF_IOptionChangeListener
	{
		/**
		 * Constructor
		 */
		public IESep_SummaryPanelListener()
		{
		}

		/**
		 * Is called whenever there is a change on the content of the model
		 * @param aEvent The option change event
		 */
		public void optionChange(TGF_TOptionChangeEvent aEvent)
		{
			final String opName = aEvent.getOptionName();
			// Separation panel
			if(opName.equalsIgnoreCase("ImageRGB"))
			{
				updateStringOption(	"ImageRGB",
				                    Loc.translate("ie.summary.label.image") + " " + Loc.translate("ie.pdfObjects.label.RGBProf"),
				                    iImageRGBNode,
				                    true);
			}
			else if(opName.equalsIgnoreCase("CurvesFromFile"))
			{
				updateBooleanOption("CurvesFromFile",
				                    Loc.translate("ie.pdfObjects.label.curvesFromFile"),
				                    iPDFTransferFunctionsNode,
				                    true);
			}
			else if(opName.equalsIgnoreCase("ErrorIfFontHintingError"))
			{
				updateBooleanOption("ErrorIfFontHintingError",
				                    Loc.translate("ie.pdfObjects.label.FailIfFontHintingError"),
				                    iErrorIfFontHintingErrorNode,
				                    true);
			}
			else if(opName.equalsIgnoreCase("ErrorIfOutdatedExtRef"))
			{
				updateBooleanOption("ErrorIfOutdatedExtRef",
				                    Loc.translate("ie.pdfObjects.label.FailIfOutdatedExtRef"),
				                    iErrorIfOutdatedExtRefNode,
				                    true);
			}
			// Output panel
			else if(opName.equalsIgnoreCase("OutputPath"))
			{
				// These direct updaters only set the user object, so the listener must notify the
				// tree model itself.
				updateOutputFolder();
				iTreeModel.nodeChanged(iFolderNode);
			}
			else if(opName.equalsIgnoreCase("Overwrite") || opName.equalsIgnoreCase("Extend"))
			{
				updateOverwritePolicy();
				iTreeModel.nodeChanged(iOverwritePolicyNode);
			}
			// Rendering panel
			else if(opName.equalsIgnoreCase("Resolution"))
			{
				updateUnitOption("Resolution", iResolutionFormat,
				                 Loc.translate("ie.rendering.label.resolution"),
				                 iResolutionNode, true);
			}
			// Files Transformation panel
			else if(opName.equalsIgnoreCase("Distortion"))
			{
				updateDistortionType();
				// updateDistortionType may move the distortion nodes, which already fires
				// structure events. This call refreshes only the label.
				iTreeModel.nodeChanged(iShrinkFromFileNode);
			}
			else if(opName.equalsIgnoreCase("VDistortion"))
			{
				updateUnitOption("VDistortion", iPercentFormat,
				                 Loc.translate("ie.transformations.label.vdistortion"),
				                 iVDistortionNode, true);
			}
			else if(opName.equalsIgnoreCase("HDistortion"))
			{
				updateUnitOption("HDistortion", iPercentFormat,
				                 Loc.translate("ie.transformations.label.hdistortion"),
				                 iHDistortionNode, true);
			}
			else if(opName.equalsIgnoreCase("SourceProfile"))
			{
				updateSourceProfile();
				iTreeModel.nodeChanged(iSourceProfileNode);
			}
			else if(opName.equalsIgnoreCase("OutputIntentFromFile"))
			{
				updateBooleanOption("OutputIntentFromFile",
				                    Loc.translate("ie.pdfObjects.label.OutputIntentFromFile"),
				                    iUseOutputIntentFFNode,
				                    true);
			}
		}
	}
}
