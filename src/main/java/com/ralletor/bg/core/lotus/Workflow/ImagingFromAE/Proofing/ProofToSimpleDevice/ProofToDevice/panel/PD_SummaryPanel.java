/*
 * Extends a base summary panel with extra tree nodes that each show, as one line of text, the
 * current value of a PDF object, document ink, proofer, color management, output, rendering or
 * verification option held in an option model. The constructor first creates the extra nodes, then
 * splices them into the inherited tree at fixed positions, and only then registers a listener on
 * the model. update() refreshes the added nodes in one pass. The inner listener instead reacts to
 * a single changed option name and rewrites only the nodes that option feeds. The white coloring
 * node is added to or removed from the rendering group depending on whether the selected device
 * supports it.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.panel.IEPrf_CMSSummaryNode;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.panel.IEPrf_SummaryPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Relies on fields that this class reads but never assigns, such as iModel, iTreeModel, iBaseNode
 * and group nodes like iRenderingNode, iOutputNode and iProoferNode. It casts iModel to
 * PD_OptionsModel wherever it needs device-specific white coloring data.
 */
public class PD_SummaryPanel extends IEPrf_SummaryPanel {
    private static final long serialVersionUID = 1L;

    // Additional nodes in "TabPDFObjects"
    private DefaultMutableTreeNode iPDFObjectsNode;
    /**
     * Leaf nodes created without a user object show nothing until an update method or the listener
     * sets their text to a translated label followed by the option value.
     */
    private DefaultMutableTreeNode iImageRGBNode;
    private DefaultMutableTreeNode iPDFTransferFunctionsNode;
    private DefaultMutableTreeNode iErrorIfFontHintingErrorNode;
    private DefaultMutableTreeNode iErrorIfOutdatedExtRefNode;

    // Additional nodes in "TabDocInks"
    private DefaultMutableTreeNode iErrorIfUnregisteredInksPresentNode;

    // Additional nodes in "TabProofer"
    private DefaultMutableTreeNode iProofWorkflowNode;
    /**
     * Shows the SubmitMethod option through the display name that PD_ProoferPanel maps it to, not
     * the raw option string.
     */
    private DefaultMutableTreeNode iSubmitMethodNode;

    // Additional nodes in "TabCMS"
    private IEPrf_CMSSummaryNode iCmsNode;

    // Additional nodes in "TabOutput"
    private DefaultMutableTreeNode iNumberOfCopiesNode;
    /**
     * Both output leaves are appended after whatever children the inherited iOutputNode already
     * has.
     */
    private DefaultMutableTreeNode iKeepXFJobNode;

    // Additional nodes in "TabRendering"
    private DefaultMutableTreeNode iWhiteColoringNode;

    // Additional nodes in "TabVerification"
    private DefaultMutableTreeNode iVerificationNode;
    /**
     * These leaves become children of iVerificationNode in this declared order, with
     * iTolerancesNode and iInlineReportNode appended after them.
     */
    private DefaultMutableTreeNode iUseVerificationNode;
    private DefaultMutableTreeNode iMeasuringDeviceNode;
    private DefaultMutableTreeNode iMeasurementModeNode;
    private DefaultMutableTreeNode iStripTypeNode;
    private DefaultMutableTreeNode iApplyCMSForVerificationNode;
    private DefaultMutableTreeNode iVerifyStripNode;
    private DefaultMutableTreeNode iReferenceNode;
    private DefaultMutableTreeNode iDeltaEFormulaNode;
    private DefaultMutableTreeNode iTolerancesNode;
    /**
     * The five subgroup nodes get fixed translated titles at creation that this class never
     * rewrites; only their leaves change text.
     */
    private DefaultMutableTreeNode iTolerancesNode_DeltaEGeneral;
    private DefaultMutableTreeNode iTolerancesNode_DeltaEPrimary;
    private DefaultMutableTreeNode iTolerancesNode_DeltaH;
    private DefaultMutableTreeNode iTolerancesNode_DeltaT;
    private DefaultMutableTreeNode iTolerancesNode_DeltaF;
    /**
     * Each tolerance leaf is driven by a pair of options, a Boolean "Tolerances_X" switch and a
     * Double "Tolerances_XValue", which updateSingleTolerance combines into one line.
     */
    private DefaultMutableTreeNode iTolerance_AverageAllNode;
    private DefaultMutableTreeNode iTolerance_MaxAllNode;
    private DefaultMutableTreeNode iTolerance_OuterGamutNode;
    private DefaultMutableTreeNode iTolerance_Max95Node;
    private DefaultMutableTreeNode iTolerance_MaxWhiteNode;
    private DefaultMutableTreeNode iTolerance_AverageCMYKNode;
    private DefaultMutableTreeNode iTolerance_MaxCyanNode;
    private DefaultMutableTreeNode iTolerance_MaxMagentaNode;
    private DefaultMutableTreeNode iTolerance_MaxYellowNode;
    private DefaultMutableTreeNode iTolerance_MaxBlackNode;
    private DefaultMutableTreeNode iTolerance_MaxCMYKNode;
    private DefaultMutableTreeNode iTolerance_MaxCMYKRGBNode;
    private DefaultMutableTreeNode iTolerance_MaxGrayNode;
    private DefaultMutableTreeNode iTolerance_MaxToneCMYKNode;
    private DefaultMutableTreeNode iTolerance_AverageChromaNode;
    /**
     * Sits after the whole tolerances subtree as the last child of iVerificationNode.
     */
    private DefaultMutableTreeNode iInlineReportNode;

    // --- PUBLIC CONSTRUCTOR ---

    public PD_SummaryPanel(PD_OptionsModel theModel) {
        // The steps below read inherited fields such as iModel, iTreeModel and iBaseNode, which
        // only the base constructor can have set at this point.
        super(theModel);
        // The nodes must exist before buildAdditionalTree adds them. Swapping these two calls
        // would hand null children to add and insert, which DefaultMutableTreeNode rejects with
        // IllegalArgumentException.
        initializeAdittionalTreeNodes();
        buildAdditionalTree();

        // The listener is registered only after the tree is complete, so no option change event
        // reaches nodes that are not yet attached.
        PD_SummaryPanelListener lSummaryPanelListener = new PD_SummaryPanelListener();
        // Register change listener to view
        iModel.addOptionChangeListener(lSummaryPanelListener);
    }

    /**
     * The additional tree nodes are initialized.
     */
    private void initializeAdittionalTreeNodes() {
        // Create tree nodes from the first tab ("TabPDFObjects")
        iPDFObjectsNode = new DefaultMutableTreeNode(Loc.translate("ie.tab.PDFObjects"));
        // These leaves start empty. The trailing comment on each names the option key whose value
        // it will later show.
        iImageRGBNode = new DefaultMutableTreeNode(); // ImageRGB
        iPDFTransferFunctionsNode = new DefaultMutableTreeNode(); // CurvesFromFile
        iErrorIfFontHintingErrorNode = new DefaultMutableTreeNode(); // ErrorIfFontHintingError
        iErrorIfOutdatedExtRefNode = new DefaultMutableTreeNode(); // ErrorIfOutdatedExtRef

        // Create tree nodes from the "TabDocInks"
        iErrorIfUnregisteredInksPresentNode = new DefaultMutableTreeNode(); // ErrorIfUnregisteredInksPresent

        // Create tree nodes from the "TabProofer"
        iProofWorkflowNode = new DefaultMutableTreeNode(Loc.translate("ie.proofer.label.ProofWorkflow"));
        // iProofWorkflowNode starts with the bare translated label, and updateStringOption is
        // later called on it with the ProofWorkflow key. The submit method leaf stays empty until
        // updateSubmitMethod runs.
        iSubmitMethodNode = new DefaultMutableTreeNode();

        // Create tree nodes from the "TabCMS"
        iCmsNode = new IEPrf_CMSSummaryNode(this, iModel, iTreeModel);

        // Create tree nodes from the "TabOutput"
        iNumberOfCopiesNode = new DefaultMutableTreeNode();
        // The output leaves start empty and are filled from the Copies and KeepXFJob options.
        iKeepXFJobNode = new DefaultMutableTreeNode();

        // Create tree nodes from the "TabRendering"
        iWhiteColoringNode = new DefaultMutableTreeNode();

        // Create tree nodes from the "TabVerification"
        iVerificationNode = new DefaultMutableTreeNode(Loc.translate("ie.tab.verification"));
        // The verification leaves start empty. The group nodes further down get their translated
        // titles here and keep them.
        iUseVerificationNode = new DefaultMutableTreeNode();
        iMeasuringDeviceNode = new DefaultMutableTreeNode();
        iMeasurementModeNode = new DefaultMutableTreeNode();
        iStripTypeNode = new DefaultMutableTreeNode();
        iApplyCMSForVerificationNode = new DefaultMutableTreeNode();
        iVerifyStripNode = new DefaultMutableTreeNode();
        iReferenceNode = new DefaultMutableTreeNode();
        iDeltaEFormulaNode = new DefaultMutableTreeNode();
        // Nothing else in this class calls setUserObject on the tolerances group or its five
        // subgroups, so these titles last for the panel's lifetime.
        iTolerancesNode = new DefaultMutableTreeNode(Loc.translate("ie.verification.label.tolerances"));
        iTolerancesNode_DeltaEGeneral = new DefaultMutableTreeNode(Loc
                .translate("ie.verification.tolerances.generalTitle"));
        iTolerancesNode_DeltaEPrimary = new DefaultMutableTreeNode(Loc
                .translate("ie.verification.tolerances.primaryTitle"));
        iTolerancesNode_DeltaH = new DefaultMutableTreeNode(Loc.translate("ie.verification.tolerances.hueTitle"));
        iTolerancesNode_DeltaT = new DefaultMutableTreeNode(Loc.translate("ie.verification.tolerances.toneTitle"));
        iTolerancesNode_DeltaF = new DefaultMutableTreeNode(Loc.translate("ie.verification.tolerances.chromaticTitle"));
        // Fifteen tolerance leaves, one per option pair. updateTolerances and the matching
        // listener branches fill them.
        iTolerance_AverageAllNode = new DefaultMutableTreeNode();
        iTolerance_MaxAllNode = new DefaultMutableTreeNode();
        iTolerance_OuterGamutNode = new DefaultMutableTreeNode();
        iTolerance_Max95Node = new DefaultMutableTreeNode();
        iTolerance_MaxWhiteNode = new DefaultMutableTreeNode();
        iTolerance_AverageCMYKNode = new DefaultMutableTreeNode();
        iTolerance_MaxCyanNode = new DefaultMutableTreeNode();
        iTolerance_MaxMagentaNode = new DefaultMutableTreeNode();
        iTolerance_MaxYellowNode = new DefaultMutableTreeNode();
        iTolerance_MaxBlackNode = new DefaultMutableTreeNode();
        iTolerance_MaxCMYKNode = new DefaultMutableTreeNode();
        iTolerance_MaxCMYKRGBNode = new DefaultMutableTreeNode();
        iTolerance_MaxGrayNode = new DefaultMutableTreeNode();
        iTolerance_MaxToneCMYKNode = new DefaultMutableTreeNode();
        iTolerance_AverageChromaNode = new DefaultMutableTreeNode();
        iInlineReportNode = new DefaultMutableTreeNode();
    }

    /**
     * The additional parts of the tree are built.
     */
    private void buildAdditionalTree() {
        // Build "TabPDFObjects" node structure
        iPDFObjectsNode.add(iImageRGBNode);
        // The four PDF object leaves appear under their group in the order they are added.
        iPDFObjectsNode.add(iPDFTransferFunctionsNode);
        iPDFObjectsNode.add(iErrorIfFontHintingErrorNode);
        iPDFObjectsNode.add(iErrorIfOutdatedExtRefNode);
        // Adding one to the index of iTransformationsNode places the group directly after it.
        // getIndexOfChild returns -1 when iTransformationsNode is not a child of iBaseNode, which
        // would put the group first, at index 0.
        int lIndexOfPdfObjects = iTreeModel.getIndexOfChild(iBaseNode, iTransformationsNode);
        // Uses node insert rather than iTreeModel.insertNodeInto, so no per-node event fires. The
        // single nodeStructureChanged call at the end reports all of these edits at once.
        iBaseNode.insert(iPDFObjectsNode, lIndexOfPdfObjects + 1);

        // Build "TabDocInks" node structure
        iDocInksNode.add(iErrorIfUnregisteredInksPresentNode);

        // Build "TabCMS" node structure
        iCmsNode.buildAdditionalTree();
        // The CMS node first builds its own children, then is placed directly after iDocInksNode.
        // The index is looked up after the PDF objects insertion, so it already reflects that
        // shift. Example: with iTransformationsNode at 2 and iDocInksNode at 4, the PDF objects
        // group goes to 3, iDocInksNode moves to 5, and the CMS node lands at 6.
        int lIndexOfCMSNode = iTreeModel.getIndexOfChild(iBaseNode, iDocInksNode);
        iBaseNode.insert(iCmsNode, lIndexOfCMSNode + 1);

        // Build "TabVerification" node structure
        iVerificationNode.add(iUseVerificationNode);
        iVerificationNode.add(iMeasuringDeviceNode);
        iVerificationNode.add(iMeasurementModeNode);
        iVerificationNode.add(iStripTypeNode);
        iVerificationNode.add(iApplyCMSForVerificationNode);
        iVerificationNode.add(iVerifyStripNode);
        iVerificationNode.add(iReferenceNode);
        iVerificationNode.add(iDeltaEFormulaNode);

        // Build Deltas subsubnodes:
        iTolerancesNode_DeltaEGeneral.add(iTolerance_AverageAllNode);
        iTolerancesNode_DeltaEGeneral.add(iTolerance_MaxAllNode);
        iTolerancesNode_DeltaEGeneral.add(iTolerance_OuterGamutNode);
        iTolerancesNode_DeltaEGeneral.add(iTolerance_Max95Node);
        iTolerancesNode_DeltaEGeneral.add(iTolerance_MaxWhiteNode);
        iTolerancesNode_DeltaEPrimary.add(iTolerance_AverageCMYKNode);
        iTolerancesNode_DeltaEPrimary.add(iTolerance_MaxCyanNode);
        iTolerancesNode_DeltaEPrimary.add(iTolerance_MaxMagentaNode);
        iTolerancesNode_DeltaEPrimary.add(iTolerance_MaxYellowNode);
        iTolerancesNode_DeltaEPrimary.add(iTolerance_MaxBlackNode);
        iTolerancesNode_DeltaH.add(iTolerance_MaxCMYKNode);
        iTolerancesNode_DeltaH.add(iTolerance_MaxCMYKRGBNode);
        iTolerancesNode_DeltaH.add(iTolerance_MaxGrayNode);
        iTolerancesNode_DeltaT.add(iTolerance_MaxToneCMYKNode);
        iTolerancesNode_DeltaF.add(iTolerance_AverageChromaNode);

        // The subgroups appear under the tolerances node in this fixed order.
        iTolerancesNode.add(iTolerancesNode_DeltaEGeneral);
        iTolerancesNode.add(iTolerancesNode_DeltaEPrimary);
        iTolerancesNode.add(iTolerancesNode_DeltaH);
        iTolerancesNode.add(iTolerancesNode_DeltaT);
        iTolerancesNode.add(iTolerancesNode_DeltaF);

        // Tolerances are attached before the inline report so that the report stays the last
        // verification child.
        iVerificationNode.add(iTolerancesNode);
        iVerificationNode.add(iInlineReportNode);
        // add appends, so at this moment the verification group is the last top-level child. The
        // proofer insert below goes in at index 1 and does not change that.
        iBaseNode.add(iVerificationNode);

        // Build "TabProofer" node structure
        iProoferNode.add(iProofWorkflowNode);
        iProoferNode.add(iSubmitMethodNode);
        // Inserting at index 1 makes the proofer group the second child of iBaseNode and shifts
        // every later child, including the PDF objects and CMS groups, down by one. insert first
        // detaches iProoferNode from any parent it already has, so this moves the node rather than
        // duplicating it.
        iBaseNode.insert(iProoferNode, 1);

        // Build "TabRendering" node structure
        iRenderingNode.add(iCenterscanNode);
        iRenderingNode.add(iAntiAliasingNode);
        iRenderingNode.add(iImageSamplingNode);
        iRenderingNode.add(iWhiteColoringNode);
        iRenderingNode.add(iIdenticalOneUp);

        // Build "TabOutput" node structure
        iOutputNode.add(iNumberOfCopiesNode);
        iOutputNode.add(iKeepXFJobNode);

        // Notify the model that the node structure of the tree has changed
        iTreeModel.nodeStructureChanged(iBaseNode);
    }

    @Override
    public void update() {
        // The base panel's update runs first, then each added node is refreshed, group by group.
        super.update();

        // Update summary panel node structure
        // "TabPDFObjects"
        updatePDFObjects();
        // "TabDocInks"
        updateBooleanOption("ErrorIfUnregisteredInksPresent",
                Loc.translate("ie.documentInks.label.failifunregisteredinkspresent"),
                iErrorIfUnregisteredInksPresentNode, false);
        // "TabProofer"
        updateStringOption("ProofWorkflow", Loc.translate("ie.proofer.label.ProofWorkflow"), iProofWorkflowNode, false);
        // updateSubmitMethod, like the verification helpers below, only sets node text and does
        // not call nodeChanged. The listener adds that call whenever it uses these helpers.
        updateSubmitMethod();
        // "TabOutput"
        updateStringOption("Copies", Loc.translate("ie.output.label.numberOfCopies"), iNumberOfCopiesNode, false);
        updateBooleanOption("KeepXFJob", Loc.translate("ie.output.label.keepXFJob"), iKeepXFJobNode, false);
        // "TabCMS"
        iCmsNode.updateEmulationProof();
        iCmsNode.updateCheckOutputIntentMismatchNode();
        iCmsNode.updateCheckTooManyInksNode();
        iCmsNode.updateColorStrategy(false);
        // "TabRendering"
        updateWhiteColoring();
        // "TabVerification"
        updateBooleanOption("UseVerification", Loc.translate("ie.verification.label.useVerification"),
                iUseVerificationNode, false);
        // The white coloring node's visibility is settled just before this point. The helpers that
        // follow map raw option strings to display names through PD_VerificationPanel.
        updateMeasuringDevice();
        updateMeasurementMode();
        updateStripType();
        updateBooleanOption("ApplyCMS", Loc.translate("ie.verification.label.applyCMS"),
                iApplyCMSForVerificationNode, false);
        updateBooleanOption("VerifyStrip", Loc.translate("ie.verification.label.verifyStrip"), iVerifyStripNode,
                false);
        updateReference();
        updateDeltaEFormula();
        // updateTolerances fires nodeChanged for each leaf and for the tolerances group node.
        updateTolerances();
        updateInlineReport();
    }

    // --- PRIVATE METHODS ---

    /**
     * Updates the nodes of the group "PDF Objects" of the tree.
     */
    private void updatePDFObjects() {
        // The label joins two translated strings with a space, the image label then the RGB
        // profile label, and updateStringOption pairs it with the ImageRGB option.
        updateStringOption("ImageRGB", Loc.translate("ie.summary.label.image") + " "
                + Loc.translate("ie.pdfObjects.label.RGBProf"), iImageRGBNode, false);
        // The remaining three PDF object options are Boolean switches shown through
        // updateBooleanOption. All four calls in this method pass false as the last argument,
        // whereas the listener passes true.
        updateBooleanOption("CurvesFromFile", Loc.translate("ie.pdfObjects.label.curvesFromFile"),
                iPDFTransferFunctionsNode, false);
        updateBooleanOption("ErrorIfFontHintingError", Loc.translate("ie.pdfObjects.label.FailIfFontHintingError"),
                iErrorIfFontHintingErrorNode, false);
        updateBooleanOption("ErrorIfOutdatedExtRef", Loc.translate("ie.pdfObjects.label.FailIfOutdatedExtRef"),
                iErrorIfOutdatedExtRefNode, false);
    }

    /**
     * Updates the white coloring node visibility.
     */
    private void updateWhiteColoring() {
        // The cast requires iModel to be a PD_OptionsModel, the type the constructor accepts.
        // Whether the node is shown depends only on this device check.
        if (((PD_OptionsModel) iModel).selectedDeviceHasWhiteColoringSupport()) {
            // The membership test keeps the node from being inserted twice when support was
            // already on.
            if (!iRenderingNode.isNodeChild(iWhiteColoringNode)) {
                // Example: if the rendering children are Centerscan, AntiAliasing, ImageSampling
                // and IdenticalOneUp, ImageSampling is at 2, so WhiteColoring goes in at 3, ahead
                // of IdenticalOneUp. This restores the order that buildAdditionalTree set.
                int lIndex = iTreeModel.getIndexOfChild(iRenderingNode, iImageSamplingNode) + 1; // Insert below "Image
                // Sampling" node
                iTreeModel.insertNodeInto(iWhiteColoringNode, iRenderingNode, lIndex);
            }
            // The text is refreshed only while the node is shown. A hidden node keeps its old text
            // until it is inserted again and rewritten here.
            updateWhiteColoringNode();
        } else { // Selected device has no White Coloring support
            // DefaultTreeModel.removeNodeFromParent throws IllegalArgumentException for a node
            // with no parent, so removal is guarded by the same membership test.
            if (iRenderingNode.isNodeChild(iWhiteColoringNode)) {
                iTreeModel.removeNodeFromParent(iWhiteColoringNode);
            }
        }
        // The rendering group is reported as changed in both branches, even when no child was
        // added or removed.
        iTreeModel.nodeChanged(iRenderingNode);
    }

    /**
     * Update the White Coloring node to show its current value.
     */
    private void updateWhiteColoringNode() {
        // Does nothing while the node is hidden, so the listener can call it for any white
        // coloring option without checking device support first.
        if (iRenderingNode.isNodeChild(iWhiteColoringNode)) {
            // Build string
            String lValueString = Loc.translate("ie.rendering.label.WhiteColoring") + ":  ";

            // Fetch white coloring values
            Vector<String> lCurrentWhiteColoringCMYKValues = new Vector<String>();
            // WhiteColoringMode must hold a non-null String, or the cast or equalsIgnoreCase
            // fails. The mode is compared case-insensitively against entries 1 and 2 of
            // PD_WhiteColoring.sWhiteColoringModes. A mode containing SmartName templates is shown
            // as typed, and anything else is treated as no coloring.
            String lWhiteColoringMode = (String) iModel.getOption("WhiteColoringMode");
            if (lWhiteColoringMode.equalsIgnoreCase(PD_WhiteColoring.sWhiteColoringModes[1])) {
                // Custom mode reads four separate options in C, M, Y, K order.
                // getWhiteColoringValue turns an absent or non-String value into "0".
                lCurrentWhiteColoringCMYKValues.add(getWhiteColoringValue("WhiteColoring_Cyan"));
                lCurrentWhiteColoringCMYKValues.add(getWhiteColoringValue("WhiteColoring_Magenta"));
                lCurrentWhiteColoringCMYKValues.add(getWhiteColoringValue("WhiteColoring_Yellow"));
                lCurrentWhiteColoringCMYKValues.add(getWhiteColoringValue("WhiteColoring_Black"));
                lValueString += Loc.translate("ie.rendering.option.CustomValues");
            } else if (lWhiteColoringMode.equalsIgnoreCase(PD_WhiteColoring.sWhiteColoringModes[2])) {
                // Color management mode replaces the vector with the model's CMYK list. If that
                // list does not hold exactly four entries, the values part is left out.
                lCurrentWhiteColoringCMYKValues = ((PD_OptionsModel) iModel).getWhiteColoringCMYKValuesFromCM();
                lValueString += Loc.translate("ie.rendering.option.FromColorManagement");
            } else if (SmartName.ContainsTemplates(lWhiteColoringMode)) {
                // A template mode appends the raw mode text and leaves the vector empty, so no
                // values follow it.
                lValueString += lWhiteColoringMode;
            } else { // "No Coloring"
                // The fallback adds four zeros, so even the no coloring case shows a full C, M, Y,
                // K tuple.
                for (int i = 0; i < 4; i++) {
                    lCurrentWhiteColoringCMYKValues.add("0");
                }
                lValueString += Loc.translate("ie.rendering.option.NoColoring");
            }

            // Add white coloring values
            if (lCurrentWhiteColoringCMYKValues.size() == 4) {
                lValueString += " (C: " + iPercentFormat.format(lCurrentWhiteColoringCMYKValues.get(0)) + ", M: "
                        + iPercentFormat.format(lCurrentWhiteColoringCMYKValues.get(1)) + ", Y: "
                        + iPercentFormat.format(lCurrentWhiteColoringCMYKValues.get(2)) + ", K: "
                        + iPercentFormat.format(lCurrentWhiteColoringCMYKValues.get(3)) + ")";
            }

            // Update node
            iWhiteColoringNode.setUserObject(lValueString);
            // Unlike the verification helpers, this method notifies the tree model itself.
            iTreeModel.nodeChanged(iWhiteColoringNode);
        }
    }

    /**
     * Gets a white coloring value.
     *
     * @param aOptionKey The key of the white coloring to get.
     * @return The white coloring value for the given key.
     */
    private String getWhiteColoringValue(String aOptionKey) {
        // The default "0" covers an option that is absent or stored as any type other than String.
        String lValue = "0";
        Object lResult = iModel.getOption(aOptionKey);
        if (lResult instanceof String) {
            lValue = (String) lResult;
        }
        return lValue;
    }

    /**
     * Updates the measuring device node.
     */
    private void updateMeasuringDevice() {
        // The option must be a String or null. PD_VerificationPanel maps it to the text shown
        // after the translated label and two spaces.
        String lOptionValue = (String) iModel.getOption("MeasuringDevice");
        String lValueString = Loc.translate("ie.verification.label.measuringDevice") + ":  "
                + PD_VerificationPanel.getGUINameOfMeasuringDevice(lOptionValue);
        iMeasuringDeviceNode.setUserObject(lValueString);
    }

    /**
     * Updates the measurement mode node.
     */
    private void updateMeasurementMode() {
        // Same label, two spaces and display name pattern as the measuring device, keyed by
        // MeasurementMode.
        String lOptionValue = (String) iModel.getOption("MeasurementMode");
        String lValueString = Loc.translate("ie.verification.label.measurementMode") + ":  "
                + PD_VerificationPanel.getGUINameOfMeasurementMode(lOptionValue);
        iMeasurementModeNode.setUserObject(lValueString);
    }

    /**
     * Updates the strip type node.
     */
    private void updateStripType() {
        // Same pattern again, keyed by StripType, with PD_VerificationPanel supplying the display
        // name.
        String lOptionValue = (String) iModel.getOption("StripType");
        String lValueString = Loc.translate("ie.verification.label.stripType") + ":  "
                + PD_VerificationPanel.getGUINameOfStripType(lOptionValue);
        iStripTypeNode.setUserObject(lValueString);
    }

    /**
     * Updates the reference node.
     */
    private void updateReference() {
        // Same pattern, keyed by Reference.
        String lOptionValue = (String) iModel.getOption("Reference");
        String lValueString = Loc.translate("ie.verification.label.reference") + ":  "
                + PD_VerificationPanel.getGUINameOfReference(lOptionValue);
        iReferenceNode.setUserObject(lValueString);
    }

    /**
     * Updates the delta E formula node.
     */
    private void updateDeltaEFormula() {
        String lOptionValue = (String) iModel.getOption("DeltaEFormula");
        // The label is prefixed with U+0394, the Greek capital delta, ahead of the translated
        // deltaE label text.
        String lValueString = "\u0394" + Loc.translate("ie.verification.label.deltaE") + ":  "
                + PD_VerificationPanel.getGUINameOfDeltaE(lOptionValue);
        iDeltaEFormulaNode.setUserObject(lValueString);
    }

    /**
     * Updates all the "Tolerances" node and its subnodes.
     */
    private void updateTolerances() {
        // Fifteen leaves are refreshed in the order they sit under the five subgroups. Each call
        // notifies its own leaf, and the final call notifies the tolerances group node itself.
        updateSingleTolerance("ie.verification.tolerances.averageAll", "Tolerances_AverageAll",
                "Tolerances_AverageAllValue", iTolerance_AverageAllNode);
        updateSingleTolerance("ie.verification.tolerances.maximumAll", "Tolerances_MaxAll", "Tolerances_MaxAllValue",
                iTolerance_MaxAllNode);
        updateSingleTolerance("ie.verification.tolerances.outerGamut", "Tolerances_OuterGamut",
                "Tolerances_OuterGamutValue", iTolerance_OuterGamutNode);
        updateSingleTolerance("ie.verification.tolerances.max95", "Tolerances_Max95", "Tolerances_Max95Value",
                iTolerance_Max95Node);
        updateSingleTolerance("ie.verification.tolerances.maxWhite", "Tolerances_MaxWhite", "Tolerances_MaxWhiteValue",
                iTolerance_MaxWhiteNode);
        updateSingleTolerance("ie.verification.tolerances.averageCMYK", "Tolerances_AverageCMYK",
                "Tolerances_AverageCMYKValue", iTolerance_AverageCMYKNode);
        updateSingleTolerance("ie.verification.tolerances.maxCyan", "Tolerances_MaxCyan", "Tolerances_MaxCyanValue",
                iTolerance_MaxCyanNode);
        updateSingleTolerance("ie.verification.tolerances.maxMagenta", "Tolerances_MaxMagenta",
                "Tolerances_MaxMagentaValue", iTolerance_MaxMagentaNode);
        updateSingleTolerance("ie.verification.tolerances.maxYellow", "Tolerances_MaxYellow",
                "Tolerances_MaxYellowValue", iTolerance_MaxYellowNode);
        updateSingleTolerance("ie.verification.tolerances.maxBlack", "Tolerances_MaxBlack", "Tolerances_MaxBlackValue",
                iTolerance_MaxBlackNode);
        updateSingleTolerance("ie.verification.tolerances.maxCMYK", "Tolerances_MaxCMYK", "Tolerances_MaxCMYKValue",
                iTolerance_MaxCMYKNode);
        updateSingleTolerance("ie.verification.tolerances.maxCMYKRGB", "Tolerances_MaxCMYKRGB",
                "Tolerances_MaxCMYKRGBValue", iTolerance_MaxCMYKRGBNode);
        updateSingleTolerance("ie.verification.tolerances.maxGray", "Tolerances_MaxGray", "Tolerances_MaxGrayValue",
                iTolerance_MaxGrayNode);
        updateSingleTolerance("ie.verification.tolerances.maxCMYK", "Tolerances_MaxToneCMYK",
                "Tolerances_MaxToneCMYKValue", iTolerance_MaxToneCMYKNode);
        updateSingleTolerance("ie.verification.tolerances.average", "Tolerances_AverageChroma",
                "Tolerances_AverageChromaValue", iTolerance_AverageChromaNode);
        iTreeModel.nodeChanged(iTolerancesNode);
    }

    /**
     * Updates a single tolerance node and its value.
     *
     * @param aTitleLocKey Localization key of the title of the current node.
     * @param aBooleanOptionKey Key to retrieve the boolean option telling whether the tolerance is used
     * @param aValueOptionKey Key to retrieve the double option representing the value of the tolerance
     * @param aNode The current node
     */
    private void updateSingleTolerance(String aTitleLocKey, String aBooleanOptionKey, String aValueOptionKey,
            DefaultMutableTreeNode aNode) {
        String lNewValue;
        String lTitleString = Loc.translate(aTitleLocKey) + ":  ";
        // Both options are unboxed directly, so the switch must be a non-null Boolean and, when it
        // is true, the value a non-null Double. Otherwise this throws ClassCastException or
        // NullPointerException. The value option is read only when the switch is on.
        boolean lBooleanValue = ((Boolean) (iModel.getOption(aBooleanOptionKey))).booleanValue();
        if (lBooleanValue) {
            // Example: with the switch true and the value 2.5, the node reads as the translated
            // title, a colon, two spaces and "2.5" in Double's default string form. With the
            // switch false, the title is followed by the translated "not used" text instead.
            lNewValue = lTitleString + ((Double) (iModel.getOption(aValueOptionKey))).doubleValue();
        } else {
            lNewValue = lTitleString + Loc.translate("ie.summary.value.notUsed");
        }
        aNode.setUserObject(lNewValue);
        // Notifies the tree model for this leaf. The listener then calls nodeChanged on the same
        // leaf again after each use.
        iTreeModel.nodeChanged(aNode);
    }

    /**
     * Updates the Inline Report node.
     */
    private void updateInlineReport() {
        // Same label-plus-display-name pattern, keyed by InlineReport, and it does not notify the
        // tree model.
        String lOptionValue = (String) iModel.getOption("InlineReport");
        String lValueString = Loc.translate("ie.verification.label.inlineReport") + ":  "
                + PD_VerificationPanel.getGUINameOfInlineReport(lOptionValue);
        iInlineReportNode.setUserObject(lValueString);
    }

    /**
     * Updates the Submit method node.
     */
    private void updateSubmitMethod() {
        // The display name comes from PD_ProoferPanel rather than PD_VerificationPanel, with the
        // same label, two spaces and name layout.
        String lOptionValue = (String) iModel.getOption("SubmitMethod");
        String lValueString = Loc.translate("ie.proofer.label.SubmitMethod") + ":  "
                + PD_ProoferPanel.getGUINameOfSubmitMethod(lOptionValue);
        iSubmitMethodNode.setUserObject(lValueString);
    }

    // --- INNER CLASS FOR SUMMARY PANEL OPTION CHANGE LISTENER ---

    /**
     * The class that will listen to option changes in the model.
     */
    private class PD_SummaryPanelListener implements TGF_IOptionChangeListener {

        /**
         * As an inner class, the listener reads and rewrites the panel's nodes directly and holds
         * no state of its own.
         */
        public PD_SummaryPanelListener() {}

        public void optionChange(TGF_TOptionChangeEvent aEvent) {
            // Only the first matching branch of the chain runs, and an unknown name changes
            // nothing. The PDF object, ink, output, proofer workflow, color strategy and emulation
            // strategy names are compared case-insensitively. SubmitMethod, the CMS check and
            // EmulationProof names, and the verification and white coloring names must match case
            // exactly.
            String lChangedOptionName = aEvent.getOptionName();

            // "TabPDFObjects"
            if (lChangedOptionName.equalsIgnoreCase("ImageRGB")) {
                // The PDF object branches repeat the calls made in update(), but pass true as the
                // last argument.
                updateStringOption("ImageRGB",
                        Loc.translate("ie.summary.label.image") + " " + Loc.translate("ie.pdfObjects.label.RGBProf"),
                        iImageRGBNode, true);
            } else if (lChangedOptionName.equalsIgnoreCase("CurvesFromFile")) {
                updateBooleanOption("CurvesFromFile", Loc.translate("ie.pdfObjects.label.curvesFromFile"),
                        iPDFTransferFunctionsNode, true);
            } else if (lChangedOptionName.equalsIgnoreCase("ErrorIfFontHintingError")) {
                updateBooleanOption("ErrorIfFontHintingError",
                        Loc.translate("ie.pdfObjects.label.FailIfFontHintingError"), iErrorIfFontHintingErrorNode, true);
            } else if (lChangedOptionName.equalsIgnoreCase("ErrorIfOutdatedExtRef")) {
                updateBooleanOption("ErrorIfOutdatedExtRef",
                        Loc.translate("ie.pdfObjects.label.FailIfOutdatedExtRef"), iErrorIfOutdatedExtRefNode, true);
            }
            // "TabDocInks"
            else if (lChangedOptionName.equalsIgnoreCase("ErrorIfUnregisteredInksPresent")) {
                updateBooleanOption("ErrorIfUnregisteredInksPresent",
                        Loc.translate("ie.documentInks.label.failifunregisteredinkspresent"),
                        iErrorIfUnregisteredInksPresentNode, false);
            }
            // "TabOutput"
            else if (lChangedOptionName.equalsIgnoreCase("Copies")) {
                // After the copies text is rewritten, the leaf is reported as changed.
                updateStringOption("Copies", Loc.translate("ie.output.label.numberOfCopies"), iNumberOfCopiesNode,
                        true);
                iTreeModel.nodeChanged(iNumberOfCopiesNode);
            }
            // "TabProofer"
            else if (lChangedOptionName.equalsIgnoreCase("ProofWorkflow")) {
                // A workflow change also reruns updateWhiteColoring, so the white coloring node is
                // added or removed to match selectedDeviceHasWhiteColoringSupport for the new
                // workflow.
                updateStringOption("ProofWorkflow", Loc.translate("ie.proofer.label.ProofWorkflow"), iProofWorkflowNode,
                        true);
                iTreeModel.nodeChanged(iProofWorkflowNode);
                updateWhiteColoring();
            } else if (lChangedOptionName.equals("SubmitMethod")) {
                updateSubmitMethod();
                iTreeModel.nodeChanged(iSubmitMethodNode);
            }
            // "TabOutput"
            else if (lChangedOptionName.equalsIgnoreCase("KeepXFJob")) {
                updateBooleanOption("KeepXFJob", Loc.translate("ie.output.label.keepXFJob"), iKeepXFJobNode, true);
            }
            // "TabCMS"
            else if (lChangedOptionName.equalsIgnoreCase("ColorStrategy")
                    || lChangedOptionName.equalsIgnoreCase("SourceProfile")
                    || lChangedOptionName.equalsIgnoreCase("DestinationProfile")
                    || lChangedOptionName.equalsIgnoreCase("RenderingIntent")
                    || lChangedOptionName.equalsIgnoreCase("OutputIntentFromFile")) {
                // Any of the five color management option names triggers the same full color
                // strategy refresh on the CMS node.
                iCmsNode.updateColorStrategy(true);
            } else if (lChangedOptionName.equals("CheckOutputIntentMismatch")) {
                iCmsNode.updateCheckOutputIntentMismatchNode();
            } else if (lChangedOptionName.equals("CheckTooManyInks")) {
                iCmsNode.updateCheckTooManyInksNode();
            } else if (lChangedOptionName.equals("EmulationProof")) {
                iCmsNode.updateEmulationProof();
            } else if (lChangedOptionName.equalsIgnoreCase("EmulationColorStrategy")) {

                // The emulation strategy text is written through the base class helper onto a node
                // owned by iCmsNode, obtained from getEmulationStrategyNode.
                updateStringOption("EmulationColorStrategy", Loc.translate("ie.color.label.emulationStrategy"),
                        iCmsNode.getEmulationStrategyNode(), true);
            }
            // "TabVerification"
            else if (lChangedOptionName.equals("UseVerification")) {
                // Each verification branch rewrites one leaf and then fires nodeChanged for that
                // same leaf.
                updateBooleanOption("UseVerification", Loc.translate("ie.verification.label.useVerification"),
                        iUseVerificationNode, true);
                iTreeModel.nodeChanged(iUseVerificationNode);
            } else if (lChangedOptionName.equals("MeasuringDevice")) {
                updateMeasuringDevice();
                iTreeModel.nodeChanged(iMeasuringDeviceNode);
            } else if (lChangedOptionName.equals("MeasurementMode")) {
                updateMeasurementMode();
                iTreeModel.nodeChanged(iMeasurementModeNode);
            } else if (lChangedOptionName.equals("StripType")) {
                updateStripType();
                iTreeModel.nodeChanged(iStripTypeNode);
            } else if (lChangedOptionName.equals("ApplyCMS")) {
                updateBooleanOption("ApplyCMS", Loc.translate("ie.verification.label.applyCMS"),
                        iApplyCMSForVerificationNode, true);
                iTreeModel.nodeChanged(iApplyCMSForVerificationNode);
            } else if (lChangedOptionName.equals("VerifyStrip")) {
                updateBooleanOption("VerifyStrip", Loc.translate("ie.verification.label.verifyStrip"),
                        iVerifyStripNode, true);
                iTreeModel.nodeChanged(iVerifyStripNode);
            } else if (lChangedOptionName.equals("Reference")) {
                updateReference();
                iTreeModel.nodeChanged(iReferenceNode);
            } else if (lChangedOptionName.equals("DeltaEFormula")) {
                updateDeltaEFormula();
                iTreeModel.nodeChanged(iDeltaEFormulaNode);
            } else if (lChangedOptionName.equals("Tolerances_AverageAll")
                    || lChangedOptionName.equals("Tolerances_AverageAllValue")) {
                // Each tolerance branch matches either the switch name or its value name, so
                // toggling a tolerance or editing its number refreshes the same leaf.
                updateSingleTolerance("ie.verification.tolerances.averageAll", "Tolerances_AverageAll",
                        "Tolerances_AverageAllValue", iTolerance_AverageAllNode);
                iTreeModel.nodeChanged(iTolerance_AverageAllNode);
            } else if (lChangedOptionName.equals("Tolerances_MaxAll")
                    || lChangedOptionName.equals("Tolerances_MaxAllValue")) {
                updateSingleTolerance("ie.verification.tolerances.maximumAll", "Tolerances_MaxAll",
                        "Tolerances_MaxAllValue", iTolerance_MaxAllNode);
                iTreeModel.nodeChanged(iTolerance_MaxAllNode);
            } else if (lChangedOptionName.equals("Tolerances_OuterGamut")
                    || lChangedOptionName.equals("Tolerances_OuterGamutValue")) {
                updateSingleTolerance("ie.verification.tolerances.outerGamut", "Tolerances_OuterGamut",
                        "Tolerances_OuterGamutValue", iTolerance_OuterGamutNode);
                iTreeModel.nodeChanged(iTolerance_OuterGamutNode);
            } else if (lChangedOptionName.equals("Tolerances_Max95")
                    || lChangedOptionName.equals("Tolerances_Max95Value")) {
                updateSingleTolerance("ie.verification.tolerances.max95", "Tolerances_Max95", "Tolerances_Max95Value",
                        iTolerance_Max95Node);
                iTreeModel.nodeChanged(iTolerance_Max95Node);
            } else if (lChangedOptionName.equals("Tolerances_MaxWhite")
                    || lChangedOptionName.equals("Tolerances_MaxWhiteValue")) {
                updateSingleTolerance("ie.verification.tolerances.maxWhite", "Tolerances_MaxWhite",
                        "Tolerances_MaxWhiteValue", iTolerance_MaxWhiteNode);
                iTreeModel.nodeChanged(iTolerance_MaxWhiteNode);
            } else if (lChangedOptionName.equals("Tolerances_AverageCMYK")
                    || lChangedOptionName.equals("Tolerances_AverageCMYKValue")) {
                updateSingleTolerance("ie.verification.tolerances.averageCMYK", "Tolerances_AverageCMYK",
                        "Tolerances_AverageCMYKValue", iTolerance_AverageCMYKNode);
                iTreeModel.nodeChanged(iTolerance_AverageCMYKNode);
            } else if (lChangedOptionName.equals("Tolerances_MaxCyan")
                    || lChangedOptionName.equals("Tolerances_MaxCyanValue")) {
                updateSingleTolerance("ie.verification.tolerances.maxCyan", "Tolerances_MaxCyan",
                        "Tolerances_MaxCyanValue", iTolerance_MaxCyanNode);
                iTreeModel.nodeChanged(iTolerance_MaxCyanNode);
            } else if (lChangedOptionName.equals("Tolerances_MaxMagenta")
                    || lChangedOptionName.equals("Tolerances_MaxMagentaValue")) {
                updateSingleTolerance("ie.verification.tolerances.maxMagenta", "Tolerances_MaxMagenta",
                        "Tolerances_MaxMagentaValue", iTolerance_MaxMagentaNode);
                iTreeModel.nodeChanged(iTolerance_MaxMagentaNode);
            } else if (lChangedOptionName.equals("Tolerances_MaxYellow")
                    || lChangedOptionName.equals("Tolerances_MaxYellowValue")) {
                updateSingleTolerance("ie.verification.tolerances.maxYellow", "Tolerances_MaxYellow",
                        "Tolerances_MaxYellowValue", iTolerance_MaxYellowNode);
                iTreeModel.nodeChanged(iTolerance_MaxYellowNode);
            } else if (lChangedOptionName.equals("Tolerances_MaxBlack")
                    || lChangedOptionName.equals("Tolerances_MaxBlackValue")) {
                updateSingleTolerance("ie.verification.tolerances.maxBlack", "Tolerances_MaxBlack",
                        "Tolerances_MaxBlackValue", iTolerance_MaxBlackNode);
                iTreeModel.nodeChanged(iTolerance_MaxBlackNode);
            } else if (lChangedOptionName.equals("Tolerances_MaxCMYK")
                    || lChangedOptionName.equals("Tolerances_MaxCMYKValue")) {
                updateSingleTolerance("ie.verification.tolerances.maxCMYK", "Tolerances_MaxCMYK",
                        "Tolerances_MaxCMYKValue", iTolerance_MaxCMYKNode);
                iTreeModel.nodeChanged(iTolerance_MaxCMYKNode);
            } else if (lChangedOptionName.equals("Tolerances_MaxCMYKRGB")
                    || lChangedOptionName.equals("Tolerances_MaxCMYKRGBValue")) {
                updateSingleTolerance("ie.verification.tolerances.maxCMYKRGB", "Tolerances_MaxCMYKRGB",
                        "Tolerances_MaxCMYKRGBValue", iTolerance_MaxCMYKRGBNode);
                iTreeModel.nodeChanged(iTolerance_MaxCMYKRGBNode);
            } else if (lChangedOptionName.equals("Tolerances_MaxGray")
                    || lChangedOptionName.equals("Tolerances_MaxGrayValue")) {
                updateSingleTolerance("ie.verification.tolerances.maxGray", "Tolerances_MaxGray",
                        "Tolerances_MaxGrayValue", iTolerance_MaxGrayNode);
                iTreeModel.nodeChanged(iTolerance_MaxGrayNode);
            } else if (lChangedOptionName.equals("Tolerances_MaxToneCMYK")
                    || lChangedOptionName.equals("Tolerances_MaxToneCMYKValue")) {
                updateSingleTolerance("ie.verification.tolerances.maxCMYK", "Tolerances_MaxToneCMYK",
                        "Tolerances_MaxToneCMYKValue", iTolerance_MaxToneCMYKNode);
                iTreeModel.nodeChanged(iTolerance_MaxToneCMYKNode);
            } else if (lChangedOptionName.equals("Tolerances_AverageChroma")
                    || lChangedOptionName.equals("Tolerances_AverageChromaValue")) {
                updateSingleTolerance("ie.verification.tolerances.average", "Tolerances_AverageChroma",
                        "Tolerances_AverageChromaValue", iTolerance_AverageChromaNode);
                iTreeModel.nodeChanged(iTolerance_AverageChromaNode);
            } else if (lChangedOptionName.equals("InlineReport")) {
                // The inline report helper sets only the text, so the notification is sent here.
                updateInlineReport();
                iTreeModel.nodeChanged(iInlineReportNode);
            } else if (lChangedOptionName.equals("WhiteColoringMode")
                    || lChangedOptionName.equals("WhiteColoring_Cyan")
                    || lChangedOptionName.equals("WhiteColoring_Magenta")
                    || lChangedOptionName.equals("WhiteColoring_Yellow")
                    || lChangedOptionName.equals("WhiteColoring_Black")
                    || lChangedOptionName.equals("ColorStrategy")) {
                // A change to the white coloring mode or to any one CMYK component rewrites the
                // node text. Device support is not rechecked here, and updateWhiteColoringNode
                // leaves a hidden node untouched.
                updateWhiteColoringNode();
            }
        }
    }
}
