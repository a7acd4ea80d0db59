/*
 * Extends the inherited proofing summary tree with extra nodes for PDF object checks, proof
 * workflow, submit method, number of copies and job keeping, and keeps their labels in step with
 * the options model. The constructor first creates the nodes, then hangs them into the inherited
 * tree and reports one structure change, and only after that registers its listener, so this
 * listener never sees a node that is not yet built. update() rewrites every added label from the
 * model, while the listener rewrites only the node whose option changed.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.panel.IEPrf_SummaryPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import javax.swing.tree.DefaultMutableTreeNode;

public class PSD_SummaryPanel extends IEPrf_SummaryPanel
{
   private static final long serialVersionUID = 1L;

   /**
    * Group node titled with the translated PDF objects caption; it holds the two error-check
    * leaves.
    */
   private DefaultMutableTreeNode iPDFObjectsNode;
   private DefaultMutableTreeNode iErrorIfFontHintingErrorNode;
   private DefaultMutableTreeNode iErrorIfOutdatedExtRefNode;
   private DefaultMutableTreeNode iProofWorkflowNode;
   private DefaultMutableTreeNode iSubmitMethodNode;
   private DefaultMutableTreeNode iNumberOfCopiesNode;
   private DefaultMutableTreeNode iKeepXFJobNode;

   public PSD_SummaryPanel(final PSD_OptionsModel model)
   {
      super(model);
      initializeAdittionalTreeNodes();
      buildAdditionalTree();

      PSD_SummaryPanelListener listener = new PSD_SummaryPanelListener();
      iModel.addOptionChangeListener(listener);
   }

   private void initializeAdittionalTreeNodes()
   {
      iPDFObjectsNode = new DefaultMutableTreeNode(Loc.translate("ie.tab.PDFObjects"));

      // Leaf nodes start without a user object; their text is set later by update() and by the
      // listener.
      iErrorIfFontHintingErrorNode = new DefaultMutableTreeNode();
      iErrorIfOutdatedExtRefNode = new DefaultMutableTreeNode();

      iProofWorkflowNode = new DefaultMutableTreeNode(Loc.translate("ie.proofer.label.ProofWorkflow"));
      iSubmitMethodNode = new DefaultMutableTreeNode();
      iNumberOfCopiesNode = new DefaultMutableTreeNode();

      iKeepXFJobNode = new DefaultMutableTreeNode();
   }

   private void buildAdditionalTree()
   {
      // The proofer node is inserted as the second child of the base node (index 1), so the base
      // node must already have at least one child or insert throws.
      iProoferNode.add(iProofWorkflowNode);
      iProoferNode.add(iSubmitMethodNode);
      iBaseNode.insert(iProoferNode, 1);

      iPDFObjectsNode.add(iErrorIfFontHintingErrorNode);
      iPDFObjectsNode.add(iErrorIfOutdatedExtRefNode);

      // The PDF objects node goes right after the transformations node; getIndexOfChild returns -1
      // when transformations is not a child of the base node, and the node is then appended at the
      // end. Example: transformations at index 3 gives insertion at index 4.
      int indexOfChild = iTreeModel.getIndexOfChild(iBaseNode, iTransformationsNode);
      if (indexOfChild < 0)
         iBaseNode.add(iPDFObjectsNode);
      else
         iBaseNode.insert(iPDFObjectsNode, indexOfChild + 1);

      // These rendering children are inherited fields that are attached here, in this display
      // order.
      iRenderingNode.add(iCenterscanNode);
      iRenderingNode.add(iAntiAliasingNode);
      iRenderingNode.add(iImageSamplingNode);
      iRenderingNode.add(iIdenticalOneUp);
      iRenderingNode.add(iAutoGR);

      iOutputNode.add(iNumberOfCopiesNode);
      iOutputNode.add(iKeepXFJobNode);

      // One structure-changed event for the base node, sent after all inserts, lets the view
      // reload the whole subtree at once.
      iTreeModel.nodeStructureChanged(iBaseNode);
   }

   @Override
   public void update()
   {
      // Inherited labels are refreshed first, then each added node is rewritten from its option;
      // update() passes false as the last argument where the listener passes true.
      super.update();
      this.updateBooleanOption("ErrorIfFontHintingError", Loc.translate("ie.pdfObjects.label.FailIfFontHintingError"), iErrorIfFontHintingErrorNode, false);
      this.updateBooleanOption("ErrorIfOutdatedExtRef", Loc.translate("ie.pdfObjects.label.FailIfOutdatedExtRef"), iErrorIfOutdatedExtRefNode, false);
      this.updateStringOption("ProofWorkflow", Loc.translate("ie.proofer.label.ProofWorkflow"), iProofWorkflowNode, false);
      updateSubmitMethod();
      this.updateStringOption("Copies", Loc.translate("ie.output.label.numberOfCopies"), iNumberOfCopiesNode, false);
      this.updateBooleanOption("KeepXFJob", Loc.translate("ie.output.label.keepXFJob"), iKeepXFJobNode, false);
   }

   private void updateSubmitMethod()
   {
      // The label is the translated caption, a colon and two spaces, then the display name
      // PSD_ProoferPanel returns for the stored value.
      String submitMethodOption = (String) iModel.getOption("SubmitMethod");
      String nodeName = Loc.translate("ie.proofer.label.SubmitMethod") + ":  "
            + PSD_ProoferPanel.getGUINameOfSubmitMethod(submitMethodOption);
      iSubmitMethodNode.setUserObject(nodeName);
   }

   /**
    * Routes each option change by name to the one node it affects; names match ignoring case
    * except SubmitMethod, which must match exactly, and unknown names are ignored.
    */
   private class PSD_SummaryPanelListener implements TGF_IOptionChangeListener
   {

      public PSD_SummaryPanelListener()
      {
      }

      @Override
      public void optionChange(final TGF_TOptionChangeEvent event)
      {
         String name = event.getOptionName();
         if (name.equalsIgnoreCase("ErrorIfFontHintingError"))
         {
            updateBooleanOption("ErrorIfFontHintingError", Loc.translate("ie.pdfObjects.label.FailIfFontHintingError"),
                  iErrorIfFontHintingErrorNode, true);
         }
         else if (name.equalsIgnoreCase("ErrorIfOutdatedExtRef"))
         {
            updateBooleanOption("ErrorIfOutdatedExtRef", Loc.translate("ie.pdfObjects.label.FailIfOutdatedExtRef"),
                  iErrorIfOutdatedExtRefNode, true);
         }
         else if (name.equalsIgnoreCase("ProofWorkflow"))
         {
            updateStringOption("ProofWorkflow", Loc.translate("ie.proofer.label.ProofWorkflow"), iProofWorkflowNode,
                  true);
            // The tree model is told the node changed so the view shows the new text.
            iTreeModel.nodeChanged(iProofWorkflowNode);
         }
         else if (name.equals("SubmitMethod"))
         {
            // updateSubmitMethod only replaces the user object, so the change event has to be sent
            // here.
            updateSubmitMethod();
            iTreeModel.nodeChanged(iSubmitMethodNode);
         }
         else if (name.equalsIgnoreCase("Copies"))
         {
            updateStringOption("Copies", Loc.translate("ie.output.label.numberOfCopies"), iNumberOfCopiesNode, true);
            iTreeModel.nodeChanged(iNumberOfCopiesNode);
         }
         else if (name.equalsIgnoreCase("KeepXFJob"))
         {
            updateBooleanOption("KeepXFJob", Loc.translate("ie.output.label.keepXFJob"), iKeepXFJobNode, true);
         }

      }

   }
}
