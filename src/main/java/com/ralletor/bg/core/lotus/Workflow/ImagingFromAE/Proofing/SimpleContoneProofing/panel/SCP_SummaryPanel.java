/*
 * Extends the inherited summary tree with a PDF objects branch and extra output and rendering
 * lines. Each line is a node whose user object is a translated label, two spaces and a value. The
 * constructor creates the nodes, attaches them under the base, output and rendering nodes, and
 * then registers a listener. update recomputes every line. The listener recomputes only the line
 * for the changed option and notifies the tree model so that row repaints. Values containing smart
 * name templates or manually edited values are shown as stored; known choices are translated by
 * prefixing a resource key.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.SimpleContoneProofing.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.panel.IEPrf_SummaryPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_OptionsModel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_OutputPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class SCP_SummaryPanel extends IEPrf_SummaryPanel {

	protected DefaultMutableTreeNode iPDFObjectsNode;
	private DefaultMutableTreeNode iErrorIfFontHintingErrorNode; 
	private DefaultMutableTreeNode iErrorIfOutdatedExtRefNode; 
	
	private DefaultMutableTreeNode iFileNameNode;
	private DefaultMutableTreeNode iFolderNode;
	private DefaultMutableTreeNode iOverwritePolicyNode;
	protected DefaultMutableTreeNode iFileTypeNode;
	protected DefaultMutableTreeNode iCompressionNode;
	private DefaultMutableTreeNode iResolutionNode;
	private DefaultMutableTreeNode iIdenticalOneUp;

	public SCP_SummaryPanel(IE_OptionsModel aModel) {
		super(aModel);

		// Nodes must exist before they are attached. The listener is registered last so no event
		// reaches a node that has not been created.
		initializeAdditionalTreeNodes();
		buildAdditionalTree();
		
		CP_SummaryPanelListener summaryListener;
		summaryListener = new CP_SummaryPanelListener();
		iModel.addOptionChangeListener(summaryListener);
	}

	private void initializeAdditionalTreeNodes() {
		iPDFObjectsNode = new DefaultMutableTreeNode(Loc.translate("ie.tab.PDFObjects"));
		iErrorIfFontHintingErrorNode = new DefaultMutableTreeNode();
		iErrorIfOutdatedExtRefNode = new DefaultMutableTreeNode();
		iFileNameNode = new DefaultMutableTreeNode();
		iFolderNode = new DefaultMutableTreeNode();
		iOverwritePolicyNode = new DefaultMutableTreeNode();
		iFileTypeNode = new DefaultMutableTreeNode();
		iCompressionNode = new DefaultMutableTreeNode();
		iResolutionNode = new DefaultMutableTreeNode();
		iIdenticalOneUp = new DefaultMutableTreeNode();
	}

	private void buildAdditionalTree() {
		// create tree structure
		iPDFObjectsNode.add(iErrorIfFontHintingErrorNode);
		iPDFObjectsNode.add(iErrorIfOutdatedExtRefNode);
		
		// Places PDF objects directly after transformations. If the transformations node is not a
		// child of the base node, getIndexOfChild returns -1, giving index 0, so the branch goes
		// first.
		int index = iTreeModel.getIndexOfChild(iBaseNode, iTransformationsNode) + 1;
		
		iBaseNode.insert(iPDFObjectsNode, index);
		
		iOutputNode.add(iFileNameNode);
		iOutputNode.add(iFolderNode);
		iOutputNode.add(iOverwritePolicyNode);
		iOutputNode.add(iFileTypeNode);
		iOutputNode.add(iCompressionNode);
		iRenderingNode.add(iResolutionNode);
		// The centerscan, anti-aliasing and auto nodes are inherited. Adding a node moves it from
		// any former parent, so this order alone sets the rendering rows: resolution, centerscan,
		// anti-aliasing, identical one-up, auto.
		iRenderingNode.add(iCenterscanNode);
		iRenderingNode.add(iAntiAliasingNode);
		iRenderingNode.add(iIdenticalOneUp);
		iRenderingNode.add(iAutoGR);

		// A single structure notification after all insertions lets the view reload the whole
		// changed subtree at once.
		iTreeModel.nodeStructureChanged(iBaseNode);
	}
	
	public void update() {
		super.update();
		
		updateBooleanOption("ErrorIfFontHintingError", Loc.translate("ie.pdfObjects.label.FailIfFontHintingError"), iErrorIfFontHintingErrorNode, false);
		updateBooleanOption("ErrorIfOutdatedExtRef", Loc.translate("ie.pdfObjects.label.FailIfOutdatedExtRef"), iErrorIfOutdatedExtRefNode, false);		

		updateFileName();
		updateOutputFolder();
		updateOverwritePolicy();
		updateFileType();
		updateCompression();
		updateUnitOption("Resolution", iResolutionFormat, Loc.translate("ie.rendering.label.resolution"), iResolutionNode, false);
		updateIdenticalOneUp();
	}

	private void updateFileName() {
		String sTemp = (String) iModel.getOption("FileName");
		// An empty value is shown as the translated "not specified" text, so the line reads label,
		// two spaces, that text. A null option would fail here.
		if (sTemp.equalsIgnoreCase("") == true) {
			sTemp =  Loc.translate("ie.summary.value.notSpecified");
		}
		sTemp = Loc.translate("ie.output.label.fileName") + ":  " + sTemp;
		iFileNameNode.setUserObject(sTemp);
	}

	private void updateOutputFolder() {
		String sTemp = (String) iModel.getOption("OutputPath");
		if (sTemp.equalsIgnoreCase("") == true) {
			sTemp =  Loc.translate("ie.summary.value.notSpecified");
		}
		sTemp = Loc.translate("ie.output.label.folder") + ":  " + sTemp;
		iFolderNode.setUserObject(sTemp);
	}

	private void updateOverwritePolicy() {
		String sOverwrite = (String) iModel.getOption("Overwrite");

		String sTemp = Loc.translate("ie.summary.label.overwritePolicy") + ":  ";
		// Two display paths. For the value "extend", or a value containing templates, the value is
		// shown (translated for "extend", raw otherwise) followed by the naming scheme. For
		// example, Extend "_v" gives "(separation + _v + "Task ID")". Any other value is only
		// translated under ie.overwrite.option.
		if (SmartName.ContainsTemplates(sOverwrite) == true || sOverwrite.equalsIgnoreCase("extend") == true) {
			
			if (sOverwrite.equalsIgnoreCase("extend") == true) {
				sTemp += Loc.translate("ie.overwrite.option." + sOverwrite);
			} else {			
				sTemp += sOverwrite;
			}

			String sExtend = (String) iModel.getOption("Extend");
			sTemp += " (" + Loc.translate("ie.overwrite.label.separation") + " + " + sExtend + " + " + "\"Task ID\")";
		} else {
				sTemp += Loc.translate("ie.overwrite.option." + sOverwrite);		
			}

		iOverwritePolicyNode.setUserObject(sTemp);
	}

	private void updateFileType() {
		String sFileType = (String) iModel.getOption("FileType");

		// The value is shown untranslated when it contains templates or when isManualEditedValue
		// flags it against the known file types. Otherwise it is looked up as ie.output.option.
		// plus the value.
		if (SmartName.ContainsTemplates(sFileType) || isManualEditedValue(IE_OutputPanel.sFileTypeOptions, sFileType)) {
			// no translation and leave #_ untouched
		} else {
			sFileType = Loc.translate("ie.output.option." + sFileType);
		}

		String sTemp = Loc.translate("ie.output.label.fileType") + ":  " + sFileType;
		iFileTypeNode.setUserObject(sTemp);
	}

	private void updateCompression() {
		String sCompression = (String) iModel.getOption("Compression");

		// The shared compression list is copied into an array because isManualEditedValue takes an
		// array. An array sized exactly to the Vector is filled in place by toArray.
		Vector sTempVector = IE_OutputPanel.sAllCompressions;
		String[] sComprArray = new String[sTempVector.size()];
		sTempVector.toArray(sComprArray);

		if (SmartName.ContainsTemplates(sCompression) || isManualEditedValue(sComprArray, sCompression)) {
			// no translation and leave #_ expressions untouched
		} else {
			sCompression = Loc.translate("ie.output.option." + sCompression);
		}

		String sTemp = Loc.translate("ie.output.label.compression") + ":  " + sCompression;
		iCompressionNode.setUserObject(sTemp);
	}

	private void updateIdenticalOneUp() {
		String sTemp = (String) iModel.getOption("IdenticalOneUp");
		String res = Loc.translate("ie.rendering.label.identicalOneUp") + ":  ";
		// A template value is shown raw. A null value leaves only the label. Any other value is
		// translated under ie.rendering.option.
		if (SmartName.ContainsTemplates(sTemp) == true) {
			res += sTemp;			
		} else if (sTemp != null) {
			res += Loc.translate("ie.rendering.option." + sTemp);
		}
		iIdenticalOneUp.setUserObject(res);		
	} 
	
	/**
	 * Maps each option change to the one summary line it affects. Names are compared
	 * case-insensitively except IdenticalOneUp, which must match exactly.
	 */
	private class CP_SummaryPanelListener implements TGF_IOptionChangeListener {
		public void optionChange(TGF_TOptionChangeEvent theEvent) {

			String optionName = theEvent.getOptionName();
			
			if (optionName.equalsIgnoreCase("ErrorIfFontHintingError")) {
				updateBooleanOption("ErrorIfFontHintingError", Loc.translate("ie.pdfObjects.label.FailIfFontHintingError"), iErrorIfFontHintingErrorNode, true);
			} else if (optionName.equalsIgnoreCase("ErrorIfOutdatedExtRef")) {
				updateBooleanOption("ErrorIfOutdatedExtRef", Loc.translate("ie.pdfObjects.label.FailIfOutdatedExtRef"), iErrorIfOutdatedExtRefNode, true);
			} else if (optionName.equalsIgnoreCase("FileName")) {
				updateFileName();
				iTreeModel.nodeChanged(iFileNameNode);
			} else if (optionName.equalsIgnoreCase("OutputPath")) {
				updateOutputFolder();
				iTreeModel.nodeChanged(iFolderNode);
			} else if (optionName.equalsIgnoreCase("Overwrite") || optionName.equalsIgnoreCase("Extend")) {
				updateOverwritePolicy();
				iTreeModel.nodeChanged(iOverwritePolicyNode);
			} else if (optionName.equalsIgnoreCase("FileType")) {
				updateFileType();
				iTreeModel.nodeChanged(iFileTypeNode);
			} else if (optionName.equalsIgnoreCase("Compression")) {
				updateCompression();
				iTreeModel.nodeChanged(iCompressionNode);
			} else if (optionName.equalsIgnoreCase("Resolution")) {
				// No nodeChanged follows this call; like the boolean branches, the helper is
				// passed true, whereas update passes false.
				updateUnitOption("Resolution", iResolutionFormat, Loc.translate("ie.rendering.label.resolution"), iResolutionNode, true);				
			} else if (optionName.equals("IdenticalOneUp")) {
				updateIdenticalOneUp();
				iTreeModel.nodeChanged(iIdenticalOneUp);
			} 
		}
	}
}
