package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_OptionsModel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_SummaryPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Handles the adding and updating of the custom strategy attributes to the
 * Summary panel tree.
 * 
 */
public class IEPrf_CMSSummaryNode extends DefaultMutableTreeNode {

	private static final long serialVersionUID = 1L;

	/** The tree model. */
	private DefaultTreeModel iTreeModel;

	/** The model */
	protected IE_OptionsModel iModel;
	
	
	IE_SummaryPanel iParentPanel;


	public DefaultMutableTreeNode getCmsStrategyNode() {
		return iCmsStrategyNode;
	}

	public DefaultMutableTreeNode getEmulationStrategyNode() {
		return iEmulationStrategyNode;
	}

	/** Tree node containing the option that indicates whether to perform an emulation proof */
	private DefaultMutableTreeNode iEmulationProofNode;

	private DefaultMutableTreeNode iCheckOutputIntentMismatchNode;
	
	private DefaultMutableTreeNode iCheckTooManyInksNode;
	
	
	/** Tree node showing the selected color strategy; parent of the custom strategy option nodes. */
	private DefaultMutableTreeNode iCmsStrategyNode;
	
		
	/** Option visible only when an emulation proof is done (e.g. source->proofer->destination) */
	private DefaultMutableTreeNode iEmulationStrategyNode;
	

	/** Tree node showing the source profile of a custom strategy. */
	private DefaultMutableTreeNode iSourceProfileNode;
	
	/** Tree node showing whether the output intent from the file is used in a custom strategy. */
	private DefaultMutableTreeNode iOutputIntentNode;
	
	/** Tree node showing the destination profile of a custom strategy. */
	private DefaultMutableTreeNode iDestinationProfileNode;
	
	/** Tree node showing the rendering intent of a custom strategy. */
	private DefaultMutableTreeNode iRenderingIntentNode;
	

	/**
	 * @param parentPanel
	 *            the summary panel owning this node.
	 * @param model
	 *            the options model.
	 * @param treeModel
	 *            the tree model this node belongs to.
	 */
	public IEPrf_CMSSummaryNode(IE_SummaryPanel parentPanel, IE_OptionsModel model,
			DefaultTreeModel treeModel) {
		// All child rows exist from construction on, so the visibility helpers can test membership
		// before any update has run.
		super(Loc.translate("ie.tab.color"));
		this.iModel = model;
		this.iTreeModel = treeModel;
		iParentPanel=parentPanel;	
		iEmulationStrategyNode = new DefaultMutableTreeNode();
		iCheckOutputIntentMismatchNode = new DefaultMutableTreeNode();
		iCheckTooManyInksNode = new DefaultMutableTreeNode();
		iCmsStrategyNode = new DefaultMutableTreeNode();
		iEmulationProofNode = new DefaultMutableTreeNode();
		iSourceProfileNode = new DefaultMutableTreeNode();
		iOutputIntentNode = new DefaultMutableTreeNode();
		iDestinationProfileNode = new DefaultMutableTreeNode();
		iRenderingIntentNode = new DefaultMutableTreeNode();
		
	}

	/**
	 * Builds this tree.
	 */
	public void buildAdditionalTree() {
		// Rows are added directly to the node, so no tree model events fire. This is why it must
		// run before the tree is shown. The custom strategy rows are not added here; they appear
		// only through setCustomStrategyOptionsVisible.
		add(iEmulationProofNode);
		add(iEmulationStrategyNode);
		add(iCmsStrategyNode);
		add(iCheckOutputIntentMismatchNode);
		add(iCheckTooManyInksNode);
				
		
		
	}

	

	/**
	 * Set the visibility of the Emulation strategy
	 * 
	 * @param visible
	 *            true to show, false to hide.
	 */
	private void setEmulationStrategyVisible(boolean visible) {
		// Emulation strategy and emulation proof are shown as a pair: the strategy row is always
		// placed directly after the emulation proof row. If the proof row is not a child,
		// getIndexOfChild returns -1 and the strategy row goes in at position 0.
		boolean isVisible = isNodeChild(iEmulationStrategyNode);

		if (visible) {
			if (!isVisible) {
				int index = iTreeModel.getIndexOfChild(this, iEmulationProofNode);
				iTreeModel.insertNodeInto(iEmulationStrategyNode, this, index + 1);
			}
		} else {
			if (isVisible) iTreeModel.removeNodeFromParent(iEmulationStrategyNode);
		}
	}

	
	private void setCheckOutputIntentMismatchNodeVisible(boolean visible) {
		boolean isVisible = isNodeChild(iCheckOutputIntentMismatchNode);		
		if (visible) {
			if (!isVisible) {
				// Inserted right after the strategy row. Nothing here removes the row, so passing
				// false leaves it as it is.
				int index = iTreeModel.getIndexOfChild(this, iCmsStrategyNode);
				iTreeModel.insertNodeInto(iCheckOutputIntentMismatchNode, this, index + 1);
			}
		} 
	}
	
	
	private void setCheckTooManyInksNodeVisible(boolean visible) {
		boolean isVisible = isNodeChild(iCheckTooManyInksNode);		
		if (visible) {
			if (!isVisible) {
				// Inserted right after the strategy row. Nothing here removes the row, so passing
				// false leaves it as it is.
				int index = iTreeModel.getIndexOfChild(this, iCmsStrategyNode);
				iTreeModel.insertNodeInto(iCheckTooManyInksNode, this, index + 1);
			}
		} 
	}
	
	
	
	

	/**
	 * Updates the UI with the current selected Emulation proof
	 */
	public void updateEmulationProof() {

		Object tmp = iModel.getOption("EmulationProof");

		// If the option is missing or not a Boolean, both rows are left untouched.
		if (tmp instanceof Boolean) {			
			boolean result = (Boolean) tmp;
			setEmulationStrategyVisible(result);			

			String value;
			if (result) {
				value = Loc.translate("ie.summary.value.yes");
				// The emulation strategy label is refreshed only while the row is visible.
				iParentPanel.updateStringOption("EmulationColorStrategy", Loc.translate("ie.color.label.emulationStrategy"), iEmulationStrategyNode, true);				
				
									
			} else {
				value = Loc.translate("ie.summary.value.no");
			}

			String tmp2 = Loc.translate("ie.color.label.emulationProof") + ":  " + value;
			iEmulationProofNode.setUserObject(tmp2);

			
			
			
		}
	}

	
	/** 
	 * Updates the UI with the current selected "check output intent mismatch" option
	 * */
	public void updateCheckOutputIntentMismatchNode() {
		Object tmp = iModel.getOption("CheckOutputIntentMismatch");
		if (tmp instanceof String) {
			boolean result = false;
			String res = (String)tmp;
			String value;
			// A template name cannot be judged yes or no, so it is shown as typed and the row is
			// kept visible.
			if (SmartName.ContainsTemplates(res)){
				result = true;
				value = res;
				setCheckOutputIntentMismatchNodeVisible(result);
			}
			else{
				// Only "true", in any letter case, counts as yes. Any other text shows "no".
				result = res.equalsIgnoreCase("true");
				if (result) {
					value = Loc.translate("ie.summary.value.yes");
				} else {
					value = Loc.translate("ie.summary.value.no");
				}
				setCheckOutputIntentMismatchNodeVisible(result);
			}
		
			
			
			

			String tmp2 = Loc.translate("ie.color.label.outputIntentMismatchCheck") + ":  " + value;
			iCheckOutputIntentMismatchNode.setUserObject(tmp2);
		}
	}
	
	/** 
	 * Updates the UI with the current selected "check too many inks" option
	 * */
	public void updateCheckTooManyInksNode() {
		Object tmp = iModel.getOption("CheckTooManyInks");
		if (tmp instanceof String) {
			boolean result = false;
			String res = (String)tmp;
			String value;
			// A template name is shown as typed, and the row is kept visible.
			if (SmartName.ContainsTemplates(res)){
				result = true;
				value = res;
				setCheckTooManyInksNodeVisible(result);
			}
			else{
				// Only "true", in any letter case, counts as yes. Any other text shows "no".
				result = res.equalsIgnoreCase("true");
				if (result) {
					value = Loc.translate("ie.summary.value.yes");
				} else {
					value = Loc.translate("ie.summary.value.no");
				}
				setCheckTooManyInksNodeVisible(result);
			}

			String tmp2 = Loc.translate("ie.color.label.tooManyInksCheck") + ":  " + value;
			iCheckTooManyInksNode.setUserObject(tmp2);
		}
	}
	

	/**
	 * Updates the UI with the current selected color strategy
	 */
	public void updateColorStrategy(boolean reportChange) {
		 // A null or non-String ColorStrategy option fails here with an exception.
		 String strategy = (String) iModel.getOption("ColorStrategy");
		 String strategyLabel = Loc.translate("ie.color.label.strategy");
	     
       // The match is case-sensitive, so only the exact value "Custom" shows the custom rows. Any
       // other value, including "custom", hides them and shows the strategy name instead.
       if (strategy.equals("Custom")) {

          setCustomStrategyOptionsVisible(true);
          
          String strategyValueLabel = strategyLabel + ":  " + Loc.translate("ie.color.option.custom");
          getCmsStrategyNode().setUserObject( strategyValueLabel);

          String sourceProfile = (String) iModel.getOption("SourceProfile");
          String name = Loc.translate("ie.color.label.sourceprofile") + ":  " + sourceProfile;
          iSourceProfileNode.setUserObject(name);
          
          String stringFromFile = (String) iModel.getOption("OutputIntentFromFile");
          String outputIntent = Loc.translate("ie.color.label.documentprofile") + ":  ";

          String yesOrNoOrTemplateName = null;
          // Template names are shown as typed. Otherwise only "true", in any letter case, means
          // yes.
          if( SmartName.ContainsTemplates( stringFromFile ) )
          {
             yesOrNoOrTemplateName = outputIntent + stringFromFile;
          }
          else if( stringFromFile.equalsIgnoreCase( "true" ) )
          {
             yesOrNoOrTemplateName = outputIntent + Loc.translate( "ie.summary.value.yes" );
          }
          else
          {
             yesOrNoOrTemplateName = outputIntent + Loc.translate( "ie.summary.value.no" );
          }


          iOutputIntentNode.setUserObject(yesOrNoOrTemplateName );
          
          String destinationProfile = (String) iModel.getOption("DestinationProfile");
          name = Loc.translate("ie.color.label.destinationprofile") + ":  " + destinationProfile;
          iDestinationProfileNode.setUserObject(name);

          Object source = iModel.getOption( "RenderingIntent" );
          // Template names and manually edited values are shown as they are, known intents are translated
          String renderingIntent = null;
          // Known intent values are shown through the localization key "ie.color.option." plus the
          // value. For example, a value "X" is shown via "ie.color.option.X".
          if( SmartName.ContainsTemplates( (String) source )
          || IE_SummaryPanel.isManualEditedValue( CMSUtils.sAllRenderingIntents, (String) source ) )
          {
             renderingIntent = (String) source;
          }
          else
          {
             renderingIntent = Loc.translate( "ie.color.option." + (String) source );
          }
          String niceRenderingIntent = Loc.translate("ie.color.label.renderingintent") + ":  " + renderingIntent;
          
          iRenderingIntentNode.setUserObject(niceRenderingIntent);
          // Label text changes need explicit nodeChanged events. Inserting or removing rows
          // through the tree model already notifies listeners, whatever reportChange says.
          if (reportChange) {
	          iTreeModel.nodeChanged(iSourceProfileNode);
	          iTreeModel.nodeChanged(iOutputIntentNode);
	          iTreeModel.nodeChanged(iDestinationProfileNode);
	          iTreeModel.nodeChanged(iRenderingIntentNode);
	          iTreeModel.nodeChanged(getCmsStrategyNode());
          }
       } else {
          setCustomStrategyOptionsVisible(false);
          iParentPanel.updateStringOption("ColorStrategy", strategyLabel, getCmsStrategyNode(), reportChange);
       }
		
	}

	/**
	 * Set the visibility of the custom strategy options.
	 * 
	 * @param visible
	 *            true to show, false to hide.
	 */
	private void setCustomStrategyOptionsVisible(boolean visible) {
		// The four custom strategy rows are inserted and removed together, so membership of the
		// source profile row alone tells whether all four are shown.
		boolean isVisible = getCmsStrategyNode().isNodeChild(iSourceProfileNode);

		if (visible) {
			if (!isVisible) {
				int i=0;
				// Fixed order under the strategy row: source profile 0, output intent 1,
				// destination profile 2, rendering intent 3.
				iTreeModel.insertNodeInto(iSourceProfileNode, getCmsStrategyNode(), i++);
				iTreeModel.insertNodeInto(iOutputIntentNode, getCmsStrategyNode(), i++);
				iTreeModel.insertNodeInto(iDestinationProfileNode, getCmsStrategyNode(), i++);
				iTreeModel.insertNodeInto(iRenderingIntentNode, getCmsStrategyNode(), i++);
			}
		} else {
			if (isVisible) {
				iTreeModel.removeNodeFromParent(iSourceProfileNode);
				iTreeModel.removeNodeFromParent(iOutputIntentNode);
				iTreeModel.removeNodeFromParent(iDestinationProfileNode);
				iTreeModel.removeNodeFromParent(iRenderingIntentNode);
			}
		}
	}
	

}
