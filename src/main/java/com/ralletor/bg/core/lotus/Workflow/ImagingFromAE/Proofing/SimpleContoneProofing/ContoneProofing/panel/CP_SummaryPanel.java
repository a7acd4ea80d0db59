/*
 * Extends the simple-contone summary tree with contone-proofing rows: extra PDF-object and ink
 * entries, a proofer branch for substrate and size, output entries and a colour-management node.
 * The constructor creates the nodes, splices them into the parent's tree next to existing
 * siblings, then registers a listener on the model. update() rewrites every row's text from the
 * model, passing false to the parent's update helpers. The listener refreshes only the row whose
 * option changed, passing true, and calls nodeChanged itself for rows it fills directly.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.SimpleContoneProofing.ContoneProofing.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.SimpleContoneProofing.panel.SCP_SummaryPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.panel.IEPrf_CMSSummaryNode;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils.ImagingSubstrates;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_OptionsModel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import javax.swing.tree.DefaultMutableTreeNode;

public class CP_SummaryPanel extends SCP_SummaryPanel
{

	private static final long serialVersionUID = 1L;

	//Summary
	private DefaultMutableTreeNode iImageRGBNode;
	private DefaultMutableTreeNode iPDFTransferFunctionsNode;
	private DefaultMutableTreeNode iErrorIfUnregisteredInksPresentNode;
	private DefaultMutableTreeNode iSubstrateNode;
	private DefaultMutableTreeNode iSubstrateWidthNode;
	private DefaultMutableTreeNode iSubstrateHeightNode;
	private DefaultMutableTreeNode iFileAssemblyNode;
	private DefaultMutableTreeNode iOutputTypeNode;
	private DefaultMutableTreeNode iPrepareForViewingNode;

	//Summary color management node
	private IEPrf_CMSSummaryNode iCmsNode;

	public CP_SummaryPanel(IE_OptionsModel model)
	{
		super(model);
		initializeAdditionalTreeNodes();
		buildAdditionalTree();

		CP_SummaryPanelListener listener = new CP_SummaryPanelListener();
		iModel.addOptionChangeListener(listener);

	}

	/**
	 * Initialize the additional summary tree nodes
	 */
	private void initializeAdditionalTreeNodes()
	{
		iImageRGBNode = new DefaultMutableTreeNode();
		iPDFTransferFunctionsNode = new DefaultMutableTreeNode();
		iErrorIfUnregisteredInksPresentNode = new DefaultMutableTreeNode();
		iSubstrateNode = new DefaultMutableTreeNode(Loc.translate("ie.output.label.substrate"));
		iSubstrateWidthNode = new DefaultMutableTreeNode(Loc.translate("ie.output.label.width"));
		iSubstrateHeightNode = new DefaultMutableTreeNode(Loc.translate("ie.output.label.height"));
		iCmsNode = new IEPrf_CMSSummaryNode(this, iModel, iTreeModel);
		iFileAssemblyNode = new DefaultMutableTreeNode();
		iOutputTypeNode = new DefaultMutableTreeNode();
		iPrepareForViewingNode = new DefaultMutableTreeNode();
	}

	/**
	 * Build the additional summary tree
	 */
	private void buildAdditionalTree()
	{
		// PDF objects
		iPDFObjectsNode.add(iImageRGBNode);
		iPDFObjectsNode.add(iPDFTransferFunctionsNode);

		// Document inks
		iDocInksNode.add(iErrorIfUnregisteredInksPresentNode);

		//Color strategy
		iCmsNode.buildAdditionalTree();
		// Inserts right after a known sibling: if iDocInksNode is child 2 of iBaseNode, the colour
		// node goes to index 3.
		int wherewet = iTreeModel.getIndexOfChild(iBaseNode, iDocInksNode);
		iBaseNode.insert(iCmsNode, ++wherewet);

		// output
		wherewet = iTreeModel.getIndexOfChild(iOutputNode, iFileTypeNode);
		iOutputNode.insert(iFileAssemblyNode, ++wherewet);
		iOutputNode.insert(iOutputTypeNode, ++wherewet);
		wherewet = iTreeModel.getIndexOfChild(iOutputNode, iCompressionNode);
		iOutputNode.insert(iPrepareForViewingNode, ++wherewet);

		// render
		wherewet = iTreeModel.getIndexOfChild(iRenderingNode, iAntiAliasingNode);
		// The parent's image-sampling node is placed right after anti-aliasing in the rendering
		// branch.
		iRenderingNode.insert(iImageSamplingNode, ++wherewet);

		// proofer
		iProoferNode.add(iSubstrateNode);
		iProoferNode.add(iSubstrateWidthNode);
		iProoferNode.add(iSubstrateHeightNode);
		// The proofer branch becomes the second child of the base node, moving every later child,
		// the colour node included, down by one.
		iBaseNode.insert(iProoferNode, 1);

		// DefaultMutableTreeNode.insert and add do not notify the tree model, so one
		// structure-changed event for the base node refreshes the view after all the splicing.
		iTreeModel.nodeStructureChanged(iBaseNode);
	}

	@Override
	public void update()
	{
		// Parent rows are refreshed first, then the rows this class adds.
		super.update();

		//PDF objects
		updatePDFObjects();

		//Document inks
		updateBooleanOption("ErrorIfUnregisteredInksPresent", Loc.translate("ie.documentInks.label.failifunregisteredinkspresent"), iErrorIfUnregisteredInksPresentNode, false);

		//Proofer
		updateSubstrate();
		updateUnitOption("SubstrateWidth", iDimensionFormat, Loc.translate("ie.output.label.width"), iSubstrateWidthNode, false);
		updateUnitOption("SubstrateHeight", iDimensionFormat, Loc.translate("ie.output.label.height"), iSubstrateHeightNode, false);

		//Output
		updateFileAssembly();
		updateOutputType();
		updatePrepareForViewing();

		//Color strategy
		iCmsNode.updateEmulationProof();
		iCmsNode.updateCheckOutputIntentMismatchNode();
		iCmsNode.updateCheckTooManyInksNode();
		iCmsNode.updateColorStrategy(false);

	}

	private void updatePDFObjects()
	{
		updateStringOption("ImageRGB", Loc.translate("ie.summary.label.image") + " " + Loc.translate("ie.pdfObjects.label.RGBProf"), iImageRGBNode, false);
		updateBooleanOption("CurvesFromFile", Loc.translate("ie.pdfObjects.label.curvesFromFile"), iPDFTransferFunctionsNode, false);
	}

	private void updateSubstrate()
	{
		String label = Loc.translate("ie.output.label.substrate") + ":  ";
		String substrate = (String) iModel.getOption("Substrate");
		String text;
		// Known substrate names show their localized label; template values and values that
		// isManualEditedValue reports as edited show the raw text.
		if (!SmartName.ContainsTemplates(substrate) && !isManualEditedValue(ImagingSubstrates.getSubstrateNames(), substrate))
			text = label + Loc.translate("ie.output.option.substrate." + substrate);
		else
			text = label + substrate;
		iSubstrateNode.setUserObject(text);
	}

	private void updateFileAssembly()
	{
		String label = Loc.translate("ie.output.label.assembly") + ":  ";
		String assembly = (String) iModel.getOption("FileAssembly");

		String text;
		// Template values appear verbatim; any other value X is shown as the translation of key
		// "ie.output.option.X". updateOutputType follows the same rule.
		if (SmartName.ContainsTemplates(assembly))
			text = label + assembly;
		else
			text = label + Loc.translate("ie.output.option." + assembly);

		iFileAssemblyNode.setUserObject(text);
	}

	private void updateOutputType()
	{
		String label = Loc.translate("ie.output.label.outputtype") + ":  ";
		String outputType = (String) iModel.getOption("OutputType");

		String text;
		if (SmartName.ContainsTemplates(outputType))
			text = label + outputType;
		else
			text = label + Loc.translate("ie.output.option." + outputType);

		iOutputTypeNode.setUserObject(text);
	}

	private void updatePrepareForViewing()
	{
		updateBooleanOption("PrepareForViewing", Loc.translate("ie.output.label.prepareForViewing"), iPrepareForViewingNode, false);
	}

	//////////////////////////////////////
	//Inner class
	///////////////////////////////////////

	/**
	 * Listener for events in the input options
	 */
	private class CP_SummaryPanelListener implements TGF_IOptionChangeListener
	{
		public CP_SummaryPanelListener()
		{
			super();
		}

		public void optionChange(TGF_TOptionChangeEvent event)
		{
			// One branch per option name. Most compare case-insensitively, but EmulationProof,
			// CheckOutputIntentMismatch and CheckTooManyInks need an exact match; names not listed
			// are ignored here.
			String optionName = event.getOptionName();
			if (optionName.equalsIgnoreCase("ImageRGB"))
				updateStringOption("ImageRGB", Loc.translate("ie.summary.label.image") + " " + Loc.translate("ie.pdfObjects.label.RGBProf"), iImageRGBNode, true);
			else if (optionName.equalsIgnoreCase("CurvesFromFile"))
				updateBooleanOption("CurvesFromFile", Loc.translate("ie.pdfObjects.label.curvesFromFile"), iPDFTransferFunctionsNode, true);
			else if (optionName.equalsIgnoreCase("ErrorIfUnregisteredInksPresent"))
				updateBooleanOption(
					"ErrorIfUnregisteredInksPresent",
					Loc.translate("ie.documentInks.label.failifunregisteredinkspresent"),
					iErrorIfUnregisteredInksPresentNode,
					true);

			else if (optionName.equalsIgnoreCase("FileAssembly"))
			{
				// updateFileAssembly only sets the user object, which does not notify the tree
				// model, so nodeChanged is needed for the row to redraw.
				updateFileAssembly();
				iTreeModel.nodeChanged(iFileAssemblyNode);

			}

			else if (optionName.equalsIgnoreCase("OutputType"))
			{
				updateOutputType();
				iTreeModel.nodeChanged(iOutputTypeNode);
			}
			else if (optionName.equalsIgnoreCase("PrepareForViewing"))
			{
				updatePrepareForViewing();

			}
			else if (optionName.equalsIgnoreCase("Substrate"))
			{
				updateSubstrate();
				iTreeModel.nodeChanged(iSubstrateNode);
			}
			else if (optionName.equalsIgnoreCase("SubstrateWidth"))
				updateUnitOption("SubstrateWidth", iDimensionFormat, Loc.translate("ie.output.label.width"), iSubstrateWidthNode, true);
			else if (optionName.equalsIgnoreCase("SubstrateHeight"))
				updateUnitOption("SubstrateHeight", iDimensionFormat, Loc.translate("ie.output.label.height"), iSubstrateHeightNode, true);

			else if (
				optionName.equalsIgnoreCase("ColorStrategy")
					|| optionName.equalsIgnoreCase("SourceProfile")
					|| optionName.equalsIgnoreCase("DestinationProfile")
					|| optionName.equalsIgnoreCase("RenderingIntent")
					|| optionName.equalsIgnoreCase("OutputIntentFromFile"))
				iCmsNode.updateColorStrategy(true);
			else if (optionName.equals("EmulationProof"))
				iCmsNode.updateEmulationProof();
			else if (optionName.equals("CheckOutputIntentMismatch"))
				iCmsNode.updateCheckOutputIntentMismatchNode();
			else if (optionName.equals("CheckTooManyInks"))
				iCmsNode.updateCheckTooManyInksNode();
			else if (optionName.equalsIgnoreCase("EmulationColorStrategy"))
			{
				// The emulation strategy row belongs to the colour node but is written through the
				// parent's string helper.
				updateStringOption(
					"EmulationColorStrategy",
					Loc.translate("ie.color.label.emulationStrategy"),
					iCmsNode.getEmulationStrategyNode(),
					true);
			}

		}
	}
}
