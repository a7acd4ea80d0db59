/*
 * Shows the CIP3 imaging options as a read-only tree summary, extending the separations summary
 * panel with output, rendering, production data, paper data and sizes-and-offsets groups. The
 * constructor builds number formats, creates the extra nodes, grafts the new groups into the
 * inherited tree ahead of the output node, and then registers an option listener. update()
 * rewrites every node label from the options model, while the listener refreshes only the nodes
 * tied to the changed option and notifies the shared tree model. Sizes-and-offsets groups are
 * inserted or removed according to boolean options, and plate and paper groups can hide their
 * entries when values come from the file.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.CIP3.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.panel.IESep_SummaryPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_AntiAliasingCombo;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_OptionsModel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TMeasureFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.dorviza.core.measure.Unit;

import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.lang.StringUtils;

///////////////////////////////////////////////////////////////////////////////////////////////////
///
///	The CIP3_SummaryPanel input panel with tree of filled in options.
///
///	@see IESep_SummaryPanel 
///
///////////////////////////////////////////////////////////////////////////////////////////////////
public class CIP3_SummaryPanel extends IESep_SummaryPanel {

	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Attributes
	/////////////////////////////////////////////////////////////////////////////////////////////////
	private static final long serialVersionUID = 0x1L;

	// Output panel nodes
	private DefaultMutableTreeNode iCipAssemblyNode = null;
	private DefaultMutableTreeNode iSideControlNode = null;
	private DefaultMutableTreeNode iEncodingNode = null;

	// Rendering node
	private DefaultMutableTreeNode iCenterscanNode = null;
	private DefaultMutableTreeNode iAntiAliasingNode = null;

	// Production data node
	private DefaultMutableTreeNode iProductionDataNode = null;
	private DefaultMutableTreeNode iPaperDataNode = null;
	private DefaultMutableTreeNode iJobNameTemplateNode = null;
	private DefaultMutableTreeNode iJobCodeTemplateNode = null;
	private DefaultMutableTreeNode iSheetNameTemplateNode = null;
	private DefaultMutableTreeNode iCustomerNameNode = null;
	private DefaultMutableTreeNode iPrintVolumeNode = null;
	private DefaultMutableTreeNode iWorkStyleNode = null;
	private DefaultMutableTreeNode iGuidingSheetEdgeNode = null;
	private DefaultMutableTreeNode iAddInkLABValuesNode = null;

	// Paper data node
	private DefaultMutableTreeNode iPaperWeightNode = null;
	private DefaultMutableTreeNode iPaperThicknessNode = null;
	private DefaultMutableTreeNode iPaperTypeNode = null;
	private DefaultMutableTreeNode iPaperColorNode = null;
	private DefaultMutableTreeNode iPaperColorLNode = null;
	private DefaultMutableTreeNode iPaperColorANode = null;
	private DefaultMutableTreeNode iPaperColorBNode = null;
	private DefaultMutableTreeNode iPaperHDMNode = null;
	private DefaultMutableTreeNode iPaperTypeFrontNameHDMNode = null;
	private DefaultMutableTreeNode iPaperTypeBackHDMNode = null;
	private DefaultMutableTreeNode iGrainDirectionHDMNode = null;
	private DefaultMutableTreeNode iPaperNameHDMNode = null;

	// Sizes and offsets nodes
	private DefaultMutableTreeNode iSizesAndOffsetsNode = null;
	private DefaultMutableTreeNode iUseSizesAndOffsetsFromFileNode = null;
	/**
	 * Each group owns its entry nodes; the entry fields below are kept so the listener can refresh
	 * one entry without rebuilding the whole group.
	 */
	private SizesAndOffsetsNode		iFileSizesAndOffsets = null;
	private SizesAndOffsetsNodeEntry iFileWidthNode = null;
	private SizesAndOffsetsNodeEntry iFileHeightNode = null;
	private SizesAndOffsetsNode		iPlateSizesAndOffsets = null;
	private SizesAndOffsetsNodeEntry iPlateWidthNode = null;
	private SizesAndOffsetsNodeEntry iPlateHeightNode = null;
	private SizesAndOffsetsNodeEntry iPlateHOffsetNode = null;
	private SizesAndOffsetsNodeEntry iPlateVOffsetNode = null;	
	private SizesAndOffsetsNode		iPaperSizesAndOffsets = null;
	private SizesAndOffsetsNodeEntry iPaperWidthNode = null;
	private SizesAndOffsetsNodeEntry iPaperHeightNode = null;
	private SizesAndOffsetsNodeEntry iPaperHOffsetNode = null;
	private SizesAndOffsetsNodeEntry iPaperVOffsetNode = null;	
	private SizesAndOffsetsNode		iPressSizesAndOffsets = null;
	private SizesAndOffsetsNodeEntry iPressWidthNode = null;
	private SizesAndOffsetsNodeEntry iPressHeightNode = null;
	private SizesAndOffsetsNodeEntry iPressHOffsetNode = null;
	private SizesAndOffsetsNodeEntry iPressVOffsetNode = null;	


	/**
	 * Formats shared by paper weight, paper thickness and every sizes-and-offsets entry; they are
	 * set once in the constructor from the current user's preferences.
	 */
	private SN_TMeasureFormat			iPaperWeightFormat;
	private SN_TUnitFormat				iPaperThicknessFormat;
	private SN_TUnitFormat				iSizeFormat;


	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Public Methods
	/////////////////////////////////////////////////////////////////////////////////////////////////

	///////////////////////////////////////////////////////////////////////////////////////////////
	///
	///	Constructor.
	///
	///	@param model				The Options model.
	///
	///////////////////////////////////////////////////////////////////////////////////////////////
	public CIP3_SummaryPanel(IE_OptionsModel model) {
		// Any inherited setup, including the inherited nodes and the tree model used by
		// buildAdditionalTree, happens inside super(model), so it must stay the first statement.
		super(model);
		// Formats must exist before any update() call, because the paper nodes and every size
		// entry format their values through these fields.
		initializeFormats();
		initializeAdittionalTreeNodes();
		buildAdditionalTree();

		// register change listener to react on changes
		CIP3_SummaryPanelListener	listener = new CIP3_SummaryPanelListener();	
	
		// Registered last, after all nodes are created and attached, so that option-change events
		// always find the nodes they relabel.
		iModel.addOptionChangeListener(listener);	
	}

	private void initializeFormats() {
		PL_TPreferenceModel instance = PL_TPreferenceModel.getInstance();
		// Both the value precision and the unit precision are read from the DIST_PREC preference;
		// the casts expect the preference model to return an Integer and a String.
		int iValuePrecision = ((Integer) instance.GetPreference(UserInfo.Who(), "DIST_PREC")).intValue();
		String sUnit = (String) instance.GetPreference(UserInfo.Who(), "DIST_UNIT");
		int iUnitPrecision = ((Integer) instance.GetPreference(UserInfo.Who(), "DIST_PREC")).intValue();

		// Paper weight uses grams per square metre as both units, so only the fraction-digit limit
		// varies with the user.
		iPaperWeightFormat = new SN_TMeasureFormat(Unit.getGramPerSquareMeterUnit(), Unit.getGramPerSquareMeterUnit());
		iPaperWeightFormat.setMaximumFractionDigits(iValuePrecision);

		// Thickness and sizes take "mm" together with the preferred distance unit and that unit's
		// translated name, looked up under tgc.units.<unit>.
		iPaperThicknessFormat = new SN_TUnitFormat("mm", sUnit, Loc.translate("tgc.units." + sUnit));
		iPaperThicknessFormat.setMaximumFractionDigits(iUnitPrecision);

		iSizeFormat = new SN_TUnitFormat("mm", sUnit, Loc.translate("tgc.units." + sUnit));
		iSizeFormat.setMaximumFractionDigits(iUnitPrecision);

	}




	
	///////////////////////////////////////////////////////////////////////////////////////////////
	///
	///	Initialize all tree nodes for use in panel.
	///
	///////////////////////////////////////////////////////////////////////////////////////////////
	private void initializeAdittionalTreeNodes() {

		// Output node
		iCipAssemblyNode = new DefaultMutableTreeNode();
		// Most leaves are created with no user object; their text is filled in later by update()
		// and the listener.
		iSideControlNode = new DefaultMutableTreeNode();
		iEncodingNode = new DefaultMutableTreeNode();

		// Render node
		iCenterscanNode = new DefaultMutableTreeNode();
		iAntiAliasingNode = new DefaultMutableTreeNode();

		// Production data node
		iProductionDataNode = new DefaultMutableTreeNode(Loc.translate("ie.tab.productionData"));
		iPaperDataNode = new DefaultMutableTreeNode(Loc.translate("ie.tab.paperData"));
		iSizesAndOffsetsNode = new DefaultMutableTreeNode(Loc.translate("ie.tab.sizesAndOffsets"));
		iUseSizesAndOffsetsFromFileNode = new DefaultMutableTreeNode();

		// The flag passed as true (plate and paper) makes a group follow
		// UseSizesAndOffsetsFromFile in SizesAndOffsetsNode.update; file and press groups always
		// show their own entry values.
		iFileSizesAndOffsets = new SizesAndOffsetsNode(Loc.translate("ie.sizesAndOffsets.label.File"),false);
		// The first argument is the option name the entry reads and that the listener matches on;
		// the second is a localization key for the entry label.
		iFileWidthNode = iFileSizesAndOffsets.addEntry("CIP3FileWidth", "ie.sizesAndOffsetsPanel.label.width");
		iFileHeightNode = iFileSizesAndOffsets.addEntry("CIP3FileHeight", "ie.sizesAndOffsetsPanel.label.height");

		iPlateSizesAndOffsets = new SizesAndOffsetsNode(Loc.translate("ie.sizesAndOffsets.label.Plate"),true);
		iPlateWidthNode = iPlateSizesAndOffsets.addEntry("CIP3PlateWidth", "ie.sizesAndOffsetsPanel.label.width");
		iPlateHeightNode = iPlateSizesAndOffsets.addEntry("CIP3PlateHeight", "ie.sizesAndOffsetsPanel.label.height");
		iPlateHOffsetNode = iPlateSizesAndOffsets.addEntry("CIP3PlateHOffset", "ie.sizesAndOffsetsPanel.label.hOffset");
		iPlateVOffsetNode = iPlateSizesAndOffsets.addEntry("CIP3PlateVOffset", "ie.sizesAndOffsetsPanel.label.vOffset");

		iPressSizesAndOffsets = new SizesAndOffsetsNode(Loc.translate("ie.sizesAndOffsets.label.Press"),false);
		iPressWidthNode = iPressSizesAndOffsets.addEntry("CIP3PressWidth", "ie.sizesAndOffsetsPanel.label.width");
		iPressHeightNode = iPressSizesAndOffsets.addEntry("CIP3PressHeight", "ie.sizesAndOffsetsPanel.label.height");
		iPressHOffsetNode = iPressSizesAndOffsets.addEntry("CIP3PressHOffset", "ie.sizesAndOffsetsPanel.label.hOffset");
		iPressVOffsetNode = iPressSizesAndOffsets.addEntry("CIP3PressVOffset", "ie.sizesAndOffsetsPanel.label.vOffset");

		iPaperSizesAndOffsets = new SizesAndOffsetsNode(Loc.translate("ie.sizesAndOffsets.label.Paper"),true);
		iPaperWidthNode = iPaperSizesAndOffsets.addEntry("CIP3PaperWidth", "ie.sizesAndOffsetsPanel.label.width");
		iPaperHeightNode = iPaperSizesAndOffsets.addEntry("CIP3PaperHeight", "ie.sizesAndOffsetsPanel.label.height");
		iPaperHOffsetNode = iPaperSizesAndOffsets.addEntry("CIP3PaperHOffset", "ie.sizesAndOffsetsPanel.label.hOffset");
		iPaperVOffsetNode = iPaperSizesAndOffsets.addEntry("CIP3PaperVOffset", "ie.sizesAndOffsetsPanel.label.vOffset");


		// Production-data leaves, labelled later by the update methods.
		iJobNameTemplateNode = new DefaultMutableTreeNode();
		iJobCodeTemplateNode = new DefaultMutableTreeNode();
		iSheetNameTemplateNode = new DefaultMutableTreeNode();
		iCustomerNameNode = new DefaultMutableTreeNode();
		iPrintVolumeNode = new DefaultMutableTreeNode();
		iWorkStyleNode = new DefaultMutableTreeNode();
		iGuidingSheetEdgeNode = new DefaultMutableTreeNode();
		iAddInkLABValuesNode = new DefaultMutableTreeNode();

		iPaperWeightNode = new DefaultMutableTreeNode();
		iPaperThicknessNode = new DefaultMutableTreeNode();
		iPaperTypeNode = new DefaultMutableTreeNode();
		iPaperColorNode = new DefaultMutableTreeNode();
		iPaperColorLNode = new DefaultMutableTreeNode();
		iPaperColorANode = new DefaultMutableTreeNode();
		iPaperColorBNode = new DefaultMutableTreeNode();

		iPaperHDMNode = new DefaultMutableTreeNode();
		iPaperTypeFrontNameHDMNode 	= new DefaultMutableTreeNode();
		iPaperTypeBackHDMNode 		= new DefaultMutableTreeNode();
		iGrainDirectionHDMNode 		= new DefaultMutableTreeNode();
		iPaperNameHDMNode 			= new DefaultMutableTreeNode();
	}		
	

	///////////////////////////////////////////////////////////////////////////////////////////////
	///
	///	Build the tree.
	///
	///////////////////////////////////////////////////////////////////////////////////////////////
	private void buildAdditionalTree() {

		// Output node
		iOutputNode.add(iCipAssemblyNode);
		iOutputNode.add(iSideControlNode);
		// The compression and resolution nodes are inherited; DefaultMutableTreeNode.add first
		// detaches a node from any previous parent, so they move into these groups.
		iOutputNode.add(iCompressionNode);
		iOutputNode.add(iEncodingNode);

		// Render node
		iRenderingNode.add(iResolutionNode);
		iRenderingNode.add(iCenterscanNode);
		iRenderingNode.add(iAntiAliasingNode);

		// Production data node
		iProductionDataNode.add(iCustomerNameNode);
		iProductionDataNode.add(iJobNameTemplateNode);
		iProductionDataNode.add(iJobCodeTemplateNode);
		iProductionDataNode.add(iPrintVolumeNode);
		iProductionDataNode.add(iSheetNameTemplateNode);
		iProductionDataNode.add(iWorkStyleNode);
		iProductionDataNode.add(iGuidingSheetEdgeNode);
		iProductionDataNode.add(iAddInkLABValuesNode);

		// Paper data node
		iPaperDataNode.add(iPaperWeightNode);
		iPaperDataNode.add(iPaperThicknessNode);
		iPaperDataNode.add(iPaperTypeNode);
		iPaperDataNode.add(iPaperColorNode);
		// Paper colour is a sub-group whose L, a and b children each show one component.
		iPaperColorNode.add(iPaperColorLNode);
		iPaperColorNode.add(iPaperColorANode);
		iPaperColorNode.add(iPaperColorBNode);

		// HDM paper parameters form a sub-group whose own label reflects the enable flag set in
		// updateHDMParams.
		iPaperDataNode.add(iPaperHDMNode);
		iPaperHDMNode.add(iPaperNameHDMNode);
		iPaperHDMNode.add(iPaperTypeFrontNameHDMNode);
		iPaperHDMNode.add(iPaperTypeBackHDMNode);
		iPaperHDMNode.add(iGrainDirectionHDMNode);

		// Sizes and offsets node
		iSizesAndOffsetsNode.add(iUseSizesAndOffsetsFromFileNode);
		iSizesAndOffsetsNode.add(iFileSizesAndOffsets);
		iSizesAndOffsetsNode.add(iPlateSizesAndOffsets);
		iSizesAndOffsetsNode.add(iPressSizesAndOffsets);
		iSizesAndOffsetsNode.add(iPaperSizesAndOffsets);
	
		
		// Finish the tree
		int outputIndex = iTreeModel.getIndexOfChild(iBaseNode, iOutputNode);
		if(outputIndex < 0) {
			iBaseNode.add(iProductionDataNode);
			iBaseNode.add(iPaperDataNode);
			iBaseNode.add(iSizesAndOffsetsNode);
		} else {
			iBaseNode.insert(iSizesAndOffsetsNode, outputIndex);
			iBaseNode.insert(iPaperDataNode, outputIndex);
			iBaseNode.insert(iProductionDataNode, outputIndex);
		}
		// Any exception from removing the inherited processing-step node, such as when it has no
		// parent, is ignored so construction continues.
		try {
			iTreeModel.removeNodeFromParent(iProcStepNode);
		}
		catch(Exception e) {
		}
		// Nodes above were attached with add/insert directly, which fires no model events, so one
		// structure-changed notification tells the view to reload the whole subtree.
		iTreeModel.nodeStructureChanged(iBaseNode);
	}
	

	///////////////////////////////////////////////////////////////////////////////////////////////
	///
	///	Update all nodes in the tree.
	///
	///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void update() {
		// The refresh flag false is passed to the helpers here, so most nodes are not notified one
		// by one, whereas the production helpers and group updates do send nodeChanged themselves.
		super.update();
		updateAntiAliasing();				
		updateCenterscan();				
		updateCipFileName();
		updateCipAssembly();
		updateSideControl();
		updateCipCompression();
		updateEncoding();
		// Resolution is relabelled through the inherited unit helper with the inherited resolution
		// format, under the rendering label.
		updateUnitOption("Resolution", iResolutionFormat, Loc.translate("ie.rendering.label.resolution"), 
				iResolutionNode,false);	
		updateJobNameTemplate();
		updateJobCodeTemplate();
		updateSheetNameTemplate();
		updateCustomerName();
		updatePrintVolume();
		updateAddInkLABValues();
		updateWorkStyle();
		updateGuidingSheetEdge();
		updatePaperWeight(false);
		updatePaperThickness(false);
		updatePaperType(false);
		updatePaperColor(false);
		updateHDMParams(false);
		updateUseSizesAndOffsets(false);
		// Groups are refreshed before visibility is recomputed; visibility then refreshes again
		// the groups it finds attached.
		iFileSizesAndOffsets.update();
		iPlateSizesAndOffsets.update();
		iPressSizesAndOffsets.update();
		iPaperSizesAndOffsets.update();
		updateSizesAndOffsetsNodesVisibility();
	}

	private void updateCenterscan() {
		updateBooleanOption("Centerscan", Loc.translate("ie.rendering.label.centerscan"), iCenterscanNode,false);
	}

	private void updateAntiAliasing() {
		Object	option = iModel.getOption("AntiAliasing");
		// Non-String values leave the node text unchanged.
		if(option instanceof String) {
			String			value = (String)option;

			// Only the combo's no-anti-aliasing constant is replaced by its localized label; any
			// other value is shown as stored.
			if(value.equals(IE_AntiAliasingCombo.sNoAntiAliasing))
				value = Loc.translate(IE_AntiAliasingCombo.sNoAntiAliasingLoc);
			String sString = Loc.translate("ie.rendering.label.antialiasing") + ":  " + value;	
			iAntiAliasingNode.setUserObject(sString);
		}	
	}


	///////////////////////////////////////////////////////////////////////////////////////////////
	///
	///	Update the cip filename node.
	///
	///////////////////////////////////////////////////////////////////////////////////////////////
	private void updateCipFileName() {
		String sName = (String)(iModel.getOption("CIP3FileName"));
		
		// An empty name is shown as the localized not-specified value rather than a blank after
		// the colon.
		if(sName.equalsIgnoreCase("")) {
			sName = Loc.translate("ie.summary.value.notSpecified");
		}
		String sString = Loc.translate("ie.output.label.fileName") + ":  " + sName;	
		iFileNameNode.setUserObject(sString);
	}



	///////////////////////////////////////////////////////////////////////////////////////////////
	///
	///	Update the assembly node.
	///
	///////////////////////////////////////////////////////////////////////////////////////////////
	private void updateCipAssembly() {
		String	sString;
		String	sType = Loc.translate("ie.output.label.assembly") + ":  ";
	
		String sString2 = (String)iModel.getOption("CIP3Assembly");
		// A value holding smart-name templates is shown verbatim; otherwise it is treated as an
		// option id and translated under the ie.output.option. prefix, e.g. value X uses key
		// ie.output.option.X.
		if(SmartName.ContainsTemplates(sString2))
			sString = sType + sString2;
		else 
			sString = sType + Loc.translate("ie.output.option." + sString2);
		iCipAssemblyNode.setUserObject(sString);
	}


	///////////////////////////////////////////////////////////////////////////////////////////////
	///
	///	Update the side control node.
	///
	///////////////////////////////////////////////////////////////////////////////////////////////
	private void updateSideControl() {
		String	sString;
		String	sType = Loc.translate("ie.output.label.sideControl") + ":  ";
	
		String sString2 = (String)iModel.getOption("CIP3SideControl");
		if(SmartName.ContainsTemplates(sString2))
			sString = sType + sString2;
		else 
			sString = sType + Loc.translate("ie.output.option." + sString2);
		iSideControlNode.setUserObject(sString);
	}



	///////////////////////////////////////////////////////////////////////////////////////////////
	///
	///	Update the encoding node.
	///
	///////////////////////////////////////////////////////////////////////////////////////////////
	private void updateEncoding() {
		String	sString;
		String	sType = Loc.translate("ie.output.label.encoding") + ":  ";
	
		String sString2 = (String)iModel.getOption("CIP3Encoding");
		if(SmartName.ContainsTemplates(sString2))
			sString = sType + sString2;
		else 
			sString = sType + Loc.translate("ie.output.option." + sString2);
		iEncodingNode.setUserObject(sString);
	}

	private void updateUseSizesAndOffsets(boolean isRefresh) {
		updateBooleanOption("UseSizesAndOffsetsFromFile", Loc.translate("ie.sizesAndOffsets.label.useFromFile"), 
				iUseSizesAndOffsetsFromFileNode, isRefresh);
	}

	public void updateSizesAndOffsetsNodesVisibility() {
		// Insertion starts right after the file group, which is never removed. If the file group
		// is not a child, getIndex gives -1 and insertion starts at 0.
		int childIndex = iSizesAndOffsetsNode.getIndex(iFileSizesAndOffsets) + 1; 
		// The returned index is fed forward so the groups keep the plate, press, paper order.
		// Example: file at 1, plate shown, press hidden, paper shown gives plate inserted at 2,
		// index 3 unchanged by press, paper inserted at 3.
		childIndex = updateSizesAndOffsetsNode("UseCustomCIP3PlateSizesAndOffsets", iPlateSizesAndOffsets, childIndex);
		childIndex = updateSizesAndOffsetsNode("UseCustomCIP3PressSizesAndOffsets", iPressSizesAndOffsets, childIndex);
		updateSizesAndOffsetsNode("UseCustomCIP3PaperSizesAndOffsets", iPaperSizesAndOffsets, childIndex);
	}

	/**
	 * Returns the index where the next group should go: one past this group if it ends up
	 * attached, otherwise the index passed in.
	 */
	private int updateSizesAndOffsetsNode(String optionName, SizesAndOffsetsNode optionNode, int index) {
		boolean show = false;
		int newIndex = index;

		Object b = iModel.getOption(optionName);
		// A missing or non-Boolean option counts as false, so the group is hidden.
		if(b instanceof Boolean) {
			show = ((Boolean)b).booleanValue();
		}

		// Inserting and removing go through the tree model so the view gets the matching events. A
		// group that stays attached is refreshed, while one that stays detached is left untouched.
		boolean inTree = iSizesAndOffsetsNode.isNodeChild(optionNode);
		if(show != inTree) {
			if(show) {
				iTreeModel.insertNodeInto(optionNode, iSizesAndOffsetsNode, newIndex);
				newIndex += 1;
				optionNode.update();
			} else {
				iTreeModel.removeNodeFromParent(optionNode);
			}			
		} else if(inTree) {
			optionNode.update();
			newIndex += 1;
		}
		return newIndex;
	}


	/**
	 * The label is always reset. The value is appended only when the option is a String, using the
	 * same template-or-translate rule as the output nodes, and the node is always notified, even
	 * during a full update().
	 */
	private void updateProductionNode(String optionName, DefaultMutableTreeNode node, String labelKey) {
		String sString = Loc.translate(labelKey) + ":  ";
		
		Object	option = iModel.getOption(optionName);
		if(option instanceof String) {
			String			sName = (String)option;
			
			if(sName != null) {
				String value;
				if(SmartName.ContainsTemplates(sName))
					value = sName;
				else
					value = Loc.translate("ie.output.option." + sName);

				// the translated option value is shown, or nothing when its translation is empty
				if(value.isEmpty()) 
					sName = "";
				sString = sString + value;
			}
		}
		node.setUserObject(sString);
		iTreeModel.nodeChanged(node);

	}

	private void updateCustomerName() {
		updateStringOption("CIP3CustomerName", Loc.translate("ie.productionData.label.customerName"), 
				iCustomerNameNode, true);
	}

	private void updatePrintVolume() {
		updateStringOption("CIP3PrintVolume", Loc.translate("ie.productionData.label.printCopies"), 
				iPrintVolumeNode, true);
	}

	private void updateWorkStyle() {
		updateProductionNode("CIP3WorkStyle", iWorkStyleNode, "ie.productionData.label.workStyle");
	}

	private void updateGuidingSheetEdge() {
		updateProductionNode("CIP3GuidingSheetEdge", iGuidingSheetEdgeNode, "ie.productionData.label.guidingSheetEdge");				
	}

	private void updateAddInkLABValues() {
		updateBooleanOption("CIP3AddInkLabValues", Loc.translate("ie.productionData.label.addInkLabValues"), 
				iAddInkLABValuesNode, true);
	}

	/**
	 * When the option is null the node keeps its previous text; otherwise the template string is
	 * appended verbatim, untranslated.
	 */
	private void updateJobNameTemplate() {
		Object	option = iModel.getOption("CIP3JobNameTemplate");
		if(option != null) {
			String sString = (String)option;
			if(sString.isEmpty()) 
				sString = "";
			iJobNameTemplateNode.setUserObject(Loc.translate("ie.productionData.label.jobNameTemplate") + ":  " + sString);
		}
	}

	private void updateJobCodeTemplate() {
		Object	option = iModel.getOption("CIP3JobCodeTemplate");
		if(option != null) {
			String sString = (String)option;
			if(sString.isEmpty()) 
				sString = "";
			iJobCodeTemplateNode.setUserObject(Loc.translate("ie.productionData.label.jobCodeTemplate") + ":  " + sString);
		}
	}

	private void updateSheetNameTemplate() {
		Object	option = iModel.getOption("CIP3SheetNameTemplate");
		if(option != null) {
			String sString = (String)option;
			if(sString.isEmpty()) 
				sString = "";
			iSheetNameTemplateNode.setUserObject(Loc.translate("ie.productionData.label.sheetNameTemplate") + ":  " + sString);
		}
	}


	private void updatePaperWeight(boolean refresh) { 
		String formattedValue = "";
		Object	option = iModel.getOption("CIP3PaperWeight");

		// The option is expected to be a String. Null or empty leaves the value part blank, so the
		// label still shows with nothing after the colon.
		if(option != null && !((String)option).isEmpty())
			formattedValue = iPaperWeightFormat.format(iModel.getOption("CIP3PaperWeight"));

		String sPaperWeight = Loc.translate("ie.paperData.label.paperWeight") + ":  " + formattedValue;				
		iPaperWeightNode.setUserObject(sPaperWeight);
		// refresh is true from the listener, so a single change repaints this node; update()
		// passes false.
		if(refresh)
			iTreeModel.nodeChanged(iPaperWeightNode);
	}

	private void updatePaperThickness(boolean refresh) {
		updateUnitOption("CIP3PaperThickness", iPaperThicknessFormat, Loc.translate("ie.paperData.label.paperThickness"), 
			iPaperThicknessNode, refresh);
	}

	private void updatePaperType(boolean refresh) {
		updateStringOption("CIP3PaperType", Loc.translate("ie.paperData.label.paperType"), iPaperTypeNode, refresh);
	}

	private void updateHDMParams(boolean refresh) { 
		updateBooleanOption("CIP3HDMEnablePaperHDMParams", Loc.translate("ie.paperData.label.EnablePaperHDMParams"), 
				iPaperHDMNode, refresh);
		updateStringOption("CIP3HDMPaperName", Loc.translate("ie.paperData.label.HDMPaperName"), iPaperNameHDMNode, refresh);
		updateStringOption("CIP3HDMPaperTypeFront", Loc.translate("ie.paperData.label.HDMPaperTypeFront"), 
				iPaperTypeFrontNameHDMNode, refresh);
		updateStringOption("CIP3HDMPaperTypeBack", Loc.translate("ie.paperData.label.HDMPaperTypeBack"), 
				iPaperTypeBackHDMNode, refresh);
		updateStringOption("CIP3HDMGrainDirection", Loc.translate("ie.paperData.label.HDMGrainDirection"), 
				iGrainDirectionHDMNode, refresh);
	}

	private void updatePaperColor(boolean refresh) {
		// The colour parent only carries a fixed label; the components live in its three children.
		iPaperColorNode.setUserObject(Loc.translate("ie.paperData.label.paperColor"));
		updateStringOption("CIP3PaperColorL", Loc.translate("ie.paperData.label.paperColorLSummary"), iPaperColorLNode, refresh);
		updateStringOption("CIP3PaperColorA", Loc.translate("ie.paperData.label.paperColorA"), iPaperColorANode, refresh);
		updateStringOption("CIP3PaperColorB", Loc.translate("ie.paperData.label.paperColorB"), iPaperColorBNode, refresh);

	}

	private void updateCipCompression() {
		
		String	sString;
		String	sType = Loc.translate("ie.output.label.compression") + ":  ";

		String sString2 = (String)iModel.getOption("CIP3Compression");
		if(SmartName.ContainsTemplates(sString2))
			sString = sType + sString2;
		else 
			sString = sType + Loc.translate("ie.output.option." + sString2);
		iCompressionNode.setUserObject(sString);
	}


	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Option listener
	/////////////////////////////////////////////////////////////////////////////////////////////////
	private class CIP3_SummaryPanelListener implements TGF_IOptionChangeListener	{	

		public CIP3_SummaryPanelListener() {
		}
		
		/**
		 * Option names are matched case-insensitively and unknown names are ignored. Simple nodes
		 * are relabelled and then notified here, while the paper and HDM helpers are given refresh
		 * true so they notify themselves.
		 */
		public void optionChange(TGF_TOptionChangeEvent iEvent) {
			String	sName = iEvent.getOptionName();
			
			if(sName.equalsIgnoreCase("CIP3FileName")) {
				updateCipFileName();
				iTreeModel.nodeChanged(iFileNameNode);
			} else if(sName.equalsIgnoreCase("CIP3Assembly")) {
				updateCipAssembly();
				iTreeModel.nodeChanged(iCipAssemblyNode);
			} else if(sName.equalsIgnoreCase("CIP3SideControl")) {
				updateSideControl();
				iTreeModel.nodeChanged(iSideControlNode);
			} else if(sName.equalsIgnoreCase("CIP3Encoding")) {
				updateEncoding();
				iTreeModel.nodeChanged(iEncodingNode);
			} else if(sName.equalsIgnoreCase("CIP3CustomerName")) {
				updateCustomerName();
				iTreeModel.nodeChanged(iCustomerNameNode);
			} else if(sName.equalsIgnoreCase("CIP3PrintVolume")) {
				updatePrintVolume();
				iTreeModel.nodeChanged(iPrintVolumeNode);
			} else if(sName.equalsIgnoreCase("CIP3WorkStyle")) {
				updateWorkStyle();
				iTreeModel.nodeChanged(iWorkStyleNode);
			} else if(sName.equalsIgnoreCase("CIP3GuidingSheetEdge")) {
				updateGuidingSheetEdge();
				iTreeModel.nodeChanged(iGuidingSheetEdgeNode);
			} else if(sName.equalsIgnoreCase("CIP3AddInkLabValues")) {
				updateAddInkLABValues();
				iTreeModel.nodeChanged(iAddInkLABValuesNode);
			} else if(sName.equalsIgnoreCase("CIP3JobNameTemplate")) {
				updateJobNameTemplate();
				iTreeModel.nodeChanged(iJobNameTemplateNode);
			} else if(sName.equalsIgnoreCase("CIP3JobCodeTemplate")) {
				updateJobCodeTemplate();
				iTreeModel.nodeChanged(iJobCodeTemplateNode);
			} else if(sName.equalsIgnoreCase("CIP3SheetNameTemplate")) {
				updateSheetNameTemplate();
				iTreeModel.nodeChanged(iSheetNameTemplateNode);
			} else if(sName.equalsIgnoreCase("CIP3Compression")) {
				updateCipCompression();
				iTreeModel.nodeChanged(iCompressionNode);
			} else if(sName.equalsIgnoreCase("AntiAliasing")) {
				updateAntiAliasing();
				iTreeModel.nodeChanged(iAntiAliasingNode);
			} else if(sName.equalsIgnoreCase("Centerscan")) {
				updateCenterscan();
				iTreeModel.nodeChanged(iCenterscanNode);
			} else if(sName.equalsIgnoreCase("UseSizesAndOffsetsFromFile")) {
				// Switching the from-file flag relabels its own node and recomputes visibility,
				// which in turn refreshes the attached plate and paper groups so their labels and
				// children follow the new flag.
				updateUseSizesAndOffsets(true);
				updateSizesAndOffsetsNodesVisibility();
			} else if(sName.equalsIgnoreCase("CIP3PaperWeight")) {
				updatePaperWeight(true);
			} else if(sName.equalsIgnoreCase("CIP3PaperThickness")) {
				updatePaperThickness(true);
			} else if(sName.equalsIgnoreCase("CIP3PaperColorL")
					|| sName.equalsIgnoreCase("CIP3PaperColorA")
					|| sName.equalsIgnoreCase("CIP3PaperColorB")) {
				updatePaperColor(true);
			} else if(sName.equalsIgnoreCase("CIP3HDMEnablePaperHDMParams")
					|| sName.equalsIgnoreCase("CIP3HDMPaperName")
					|| sName.equalsIgnoreCase("CIP3HDMPaperTypeFront")
					|| sName.equalsIgnoreCase("CIP3HDMPaperTypeBack")
					|| sName.equalsIgnoreCase("CIP3HDMGrainDirection")) {
				updateHDMParams(true);
			} else if(sName.equalsIgnoreCase("CIP3PaperType")) {
				updatePaperType(true);
			} else if(sName.equalsIgnoreCase("CIP3FileWidth")) {
				// Entry updates notify their node directly through updateUnitOption with refresh
				// true, so no nodeChanged call is needed here.
				iFileWidthNode.update();
			} else if(sName.equalsIgnoreCase("CIP3FileHeight")) {
				iFileHeightNode.update();
			} else if(sName.equalsIgnoreCase("CIP3PlateWidth")) {
				iPlateWidthNode.update();
			} else if(sName.equalsIgnoreCase("CIP3PlateHeight")) {
				iPlateHeightNode.update();
			} else if(sName.equalsIgnoreCase("CIP3PlateHOffset")) {
				iPlateHOffsetNode.update();
			} else if(sName.equalsIgnoreCase("CIP3PlateVOffset")) {
				iPlateVOffsetNode.update();
			} else if(sName.equalsIgnoreCase("CIP3PaperWidth")) {
				iPaperWidthNode.update();
			} else if(sName.equalsIgnoreCase("CIP3PaperHeight")) {
				iPaperHeightNode.update();
			} else if(sName.equalsIgnoreCase("CIP3PaperHOffset")) {
				iPaperHOffsetNode.update();
			} else if(sName.equalsIgnoreCase("CIP3PaperVOffset")) {
				iPaperVOffsetNode.update();
			} else if(sName.equalsIgnoreCase("CIP3PressWidth")) {
				iPressWidthNode.update();
			} else if(sName.equalsIgnoreCase("CIP3PressHeight")) {
				iPressHeightNode.update();
			} else if(sName.equalsIgnoreCase("CIP3PressHOffset")) {
				iPressHOffsetNode.update();
			} else if(sName.equalsIgnoreCase("CIP3PressVOffset")) {
				iPressVOffsetNode.update();
			} else if(sName.equalsIgnoreCase("UseCustomCIP3PaperSizesAndOffsets")) {
				updateSizesAndOffsetsNodesVisibility();
			} else if(sName.equalsIgnoreCase("UseCustomCIP3PressSizesAndOffsets")) {
				updateSizesAndOffsetsNodesVisibility();				
			} else if(sName.equalsIgnoreCase("UseCustomCIP3PlateSizesAndOffsets")) {
				updateSizesAndOffsetsNodesVisibility();
			}
			

		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	// sizes and offsets node
	/////////////////////////////////////////////////////////////////////////////////////////////////
	private class SizesAndOffsetsNode extends DefaultMutableTreeNode {
		/**
		 * iLabel keeps the plain label so update can rebuild the user object without accumulating
		 * suffixes; iFromFile is the constructor flag.
		 */
		private String iLabel;
		private boolean iFromFile;

		Vector<SizesAndOffsetsNodeEntry> iEntries = new Vector<SizesAndOffsetsNodeEntry>(); 

		SizesAndOffsetsNode(String label, boolean fromFile) {
			super(label);
			iLabel = label;
			iFromFile = fromFile;
		}

		/**
		 * With the from-file behaviour and a String option equal to "true" (case-insensitive), the
		 * label gets the localized file value and the entries are shown only when some entry
		 * option has a value, without relabelling them. With any other String the plain label
		 * returns and every entry is relabelled. A non-String option changes nothing but the final
		 * notification.
		 */
		public void update() {
			if(iFromFile) {
				Object	option = iModel.getOption("UseSizesAndOffsetsFromFile");
				if(option instanceof String) {
					if (((String)option).equalsIgnoreCase("true")) {
						setUserObject(iLabel + ":  " + Loc.translate("ie.summary.value.file"));
						if(!valuesDefined()) {
							setChildrenVisible(false);						
						} else {
							setChildrenVisible(true);
						}
					} else {
						setUserObject(iLabel);
						setChildrenVisible(true);
						for(SizesAndOffsetsNodeEntry e : iEntries) {
							e.update();
						}
					}
				}
			} else {
				for(SizesAndOffsetsNodeEntry e : iEntries) {
					e.update();
				}
			}
			iTreeModel.nodeChanged(this);

		}

		private void setChildrenVisible(boolean doSet) {
			// The first entry's attachment is taken as the state of all entries, which needs at
			// least one entry; every group built here adds two or four.
			if(isNodeChild(iEntries.get(0).iNode) != doSet) {
				if(doSet) {
					int i = 0;
					for(SizesAndOffsetsNodeEntry e : iEntries) {
						// Entries are reinserted in their creation order at indices 0, 1, 2 and so
						// on, restoring the original layout.
						iTreeModel.insertNodeInto(e.iNode, this, i++);
					}
				} else {
					for(SizesAndOffsetsNodeEntry e : iEntries) {
						iTreeModel.removeNodeFromParent(e.iNode);
					}
				}
			}
		}

		/**
		 * The entry node is attached with plain add, firing no model event, so entries are meant
		 * to be added while the tree is being built.
		 */
		public SizesAndOffsetsNodeEntry addEntry(String fieldName, String labelKey) {
			SizesAndOffsetsNodeEntry e = new SizesAndOffsetsNodeEntry(fieldName, labelKey);
			iEntries.add(e);
			add(e.iNode);
			return e;
		}

		/**
		 * Returns true as soon as any entry option is non-null and is either a non-String object
		 * or a non-empty String; StringUtils.isEmpty treats null and "" alike.
		 */
		private boolean valuesDefined() {
			for(SizesAndOffsetsNodeEntry e : iEntries) {
				Object	value = (iModel).getOption(e.iFieldName);
				if(value != null) {
					if(value instanceof String) {
						if(!StringUtils.isEmpty((String)value)) {
							return true;
						}
					} else {
						return true;
					}
				}
			}
			return false;
		}
	}


	/////////////////////////////////////////////////////////////////////////////////////////////////
	// sizes and offsets node entry
	/////////////////////////////////////////////////////////////////////////////////////////////////
	private class SizesAndOffsetsNodeEntry
	{
		/**
		 * iNode is the leaf shown in the tree; iLabel is already translated, and iFieldName is the
		 * option name read on update.
		 */
		public DefaultMutableTreeNode iNode = null;
		String iLabel = null;
		String	iFieldName = null;

		public SizesAndOffsetsNodeEntry(String fieldName, String labelKey)
		{
			iNode = new DefaultMutableTreeNode();
			iLabel = Loc.translate(labelKey);
			iFieldName = fieldName;
		}


		public void update() {
			// Formats the option with the shared size format and notifies the node, because
			// refresh is true.
			updateUnitOption(iFieldName, iSizeFormat, iLabel, iNode,true);
		}

	}
}
