/*
 * Keeps a Swing tree that summarizes contone separation imaging options. Each node's user object
 * is a label followed by a value read from the shared options model: template values are shown as
 * typed, and plain values are usually turned into localized text. The constructor builds extra
 * nodes under the inherited output, rendering and base nodes, then registers an inner listener.
 * update() refreshes every node in a fixed order, while the listener refreshes only the nodes tied
 * to the changed option. The skip threshold, correction curve order, minimum and maximum range
 * nodes and exception entries are inserted or removed through the tree model, and each insertion
 * point is found from sibling nodes already attached.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.panel.IESep_SummaryPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_AntiAliasingCombo;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_OptionsModel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_OutputPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_ResampleImagesCombo;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Adds separations, corrections and exceptions branches to the inherited summary; iModel,
 * iTreeModel, iOutputNode, iRenderingNode, iBaseNode, iFileNameNode, iCompressionNode and
 * iResolutionNode are not declared here and come from the superclass.
 */
public class CS_SummaryPanel extends IESep_SummaryPanel
{
	private static final long serialVersionUID = 1L;

	//Node definition
	protected DefaultMutableTreeNode iSeparationsNode;
	
	/**
	 * Children of iSeparationsNode, attached in the order plate curve, press curve, corrections,
	 * exceptions.
	 */
	private DefaultMutableTreeNode iPlateCurveNode;
	private DefaultMutableTreeNode iPressCurveNode;
	/**
	 * Its text is refreshed together with the plate and press curve nodes, from the
	 * UsePressCurvesFromFile option.
	 */
	protected DefaultMutableTreeNode iUsePressCurvesFromFile;
	
    /**
     * Output branch nodes; the options they show are cast to String, so any other non-null type
     * fails the cast.
     */
    private DefaultMutableTreeNode iFileTypeNode;
    private DefaultMutableTreeNode iFileAssemblyNode;
    private DefaultMutableTreeNode iOutputTypeNode;
    private DefaultMutableTreeNode iPrepareForViewingNode;
	
	/**
	 * Rendering and skip-area nodes; iSkipThresholdNode is attached or detached by setSkipVisible,
	 * and iAntiAliasingNode is removed when the AntiAliasing option is not a String.
	 */
	private DefaultMutableTreeNode iImageSamplingNode;
	private DefaultMutableTreeNode iIdenticalOneUp;
	private DefaultMutableTreeNode iSkipAreasFilesNode;
	private DefaultMutableTreeNode iSkipThresholdNode;
	protected DefaultMutableTreeNode iCenterscanNode;
	private DefaultMutableTreeNode iAntiAliasingNode;
	
    /**
     * Corrections branch: the curve and range nodes are attached at build time, while the curve
     * order node and the three minimum and three maximum nodes are attached only while their
     * options call for them.
     */
    private DefaultMutableTreeNode iCorrectionsNode;
	private DefaultMutableTreeNode iCorrectionCurveNode;
	private DefaultMutableTreeNode iCorrectionCurveOrderNode;
    private DefaultMutableTreeNode iRangeCorrectionNode;
    private DefaultMutableTreeNode iMinimumDotNode;
    private DefaultMutableTreeNode iMinimumToneNode;
    private DefaultMutableTreeNode iMinimumActionNode;
    private DefaultMutableTreeNode iMaximumDotNode;
    private DefaultMutableTreeNode iMaximumToneNode;
    private DefaultMutableTreeNode iMaximumActionNode;
	
	//GUI traits
	private boolean iSkipVisible;
	
	//Locale strings
	private static String sCorrectionsOptionBase = "ie.corrections.option.";
	
	/**
	 * Header of the exception list; its text carries the count, and updateExceptions rebuilds its
	 * children from SeparationsExceptionsCriteria.
	 */
	protected DefaultMutableTreeNode iExceptionsNode;
	
	/**
	 * Prefix for separations translation keys; with none appended it gives the key shown for an
	 * empty plate or press curve.
	 */
	protected static final String sBaseSeparationsOption = "ie.separations.option.";
		
	//Constructor
	public CS_SummaryPanel(IE_OptionsModel aModel)
	{
		// iModel, iTreeModel and the branch nodes used in the steps below are inherited, and the
		// flag set by initializeComponents must already match the threshold node being attached by
		// buildAdditionalTree.
		super(aModel);
		
		//Initialize members
		initializeComponents();
		
		//Build tree structure
		initializeAdittionalTreeNodes();
		// The nodes are created without text; update() or the listener sets their user objects
		// later.
		buildAdditionalTree();
		
        // Registered last, after every node exists, so the listener's handlers find all nodes
        // already created.
        CS_SummaryPanelListener listener = new CS_SummaryPanelListener();
        iModel.addOptionChangeListener(listener);

	}
	
	/**
	 * Only the separations and corrections headers get fixed translated text; every other node
	 * stays empty until an update method sets its user object.
	 */
	private void initializeAdittionalTreeNodes()
	{
		iFileTypeNode = new DefaultMutableTreeNode();
		iFileAssemblyNode = new DefaultMutableTreeNode();
		iOutputTypeNode = new DefaultMutableTreeNode();
		iPrepareForViewingNode = new DefaultMutableTreeNode();
		iSeparationsNode = new DefaultMutableTreeNode(Loc.translate("ie.tab.separations"));
		iPlateCurveNode = new DefaultMutableTreeNode();
		iPressCurveNode = new DefaultMutableTreeNode();
		iUsePressCurvesFromFile = new DefaultMutableTreeNode();
		iExceptionsNode = new DefaultMutableTreeNode();
		iImageSamplingNode = new DefaultMutableTreeNode();
		iIdenticalOneUp = new DefaultMutableTreeNode();
		iSkipAreasFilesNode  = new DefaultMutableTreeNode();
		iSkipThresholdNode = new DefaultMutableTreeNode();
		iCenterscanNode = new DefaultMutableTreeNode();
		iAntiAliasingNode = new DefaultMutableTreeNode();
		iCorrectionsNode = new DefaultMutableTreeNode(Loc.translate("ie.tab.corrections"));
		iCorrectionCurveNode = new DefaultMutableTreeNode();
		iCorrectionCurveOrderNode = new DefaultMutableTreeNode();
		iRangeCorrectionNode = new DefaultMutableTreeNode();
		iMinimumDotNode = new DefaultMutableTreeNode();
		iMinimumToneNode = new DefaultMutableTreeNode();
		iMinimumActionNode = new DefaultMutableTreeNode();
		iMaximumDotNode = new DefaultMutableTreeNode();
		iMaximumToneNode = new DefaultMutableTreeNode();
		iMaximumActionNode = new DefaultMutableTreeNode();
	}
	
	/**
	 * Nodes are attached with add(), which fires no model events, so nodeStructureChanged on
	 * iBaseNode tells the tree to reload the whole subtree at once. The curve order node and the
	 * minimum and maximum nodes stay detached here; the correction methods insert them later
	 * relative to iRangeCorrectionNode.
	 */
	private void buildAdditionalTree()
	{
		iSeparationsNode.add(iPlateCurveNode);
		iSeparationsNode.add(iPressCurveNode);
		iCorrectionsNode.add(iCorrectionCurveNode);
		iCorrectionsNode.add(iRangeCorrectionNode);
		iSeparationsNode.add(iCorrectionsNode);
		iSeparationsNode.add(iExceptionsNode);
		
		//Add children to the 'Output' and 'Rendering' nodes
		iOutputNode.add(iFileTypeNode);
		iOutputNode.add(iFileAssemblyNode);
		iOutputNode.add(iOutputTypeNode);
		// The inherited compression and resolution nodes are placed here, appended after any
		// children the output and rendering nodes already hold.
		iOutputNode.add(iCompressionNode);
		iOutputNode.add(iPrepareForViewingNode);
		iRenderingNode.add(iResolutionNode);
		iRenderingNode.add(iCenterscanNode);
		iRenderingNode.add(iAntiAliasingNode);
		iRenderingNode.add(iImageSamplingNode);
		iRenderingNode.add(iIdenticalOneUp);
		// The threshold node must directly follow the skip areas file node, because setSkipVisible
		// reinserts it at that node's index plus one.
		iOutputNode.add(iSkipAreasFilesNode);
		iOutputNode.add(iSkipThresholdNode);
		
		//Add 'Separations' node as child of 'Base'
		iBaseNode.add(iSeparationsNode);
		
		iTreeModel.nodeStructureChanged(iBaseNode);
	}
	
	/**
	 * Refreshes all node text after the superclass refresh. The shared helpers get false as their
	 * last argument here, while the listener passes true for the same unit options. The correction
	 * and range steps also insert or remove child nodes, so the corrections branch matches the
	 * current option values after this call.
	 */
	public void update()
	{
	    super.update();
	    
	    updateCenterscan();
	    updateFileName();
	    updateFileType();
	    updateFileAssembly();
	    updateOutputType();
	    updatePrepareForViewing();
	    updateCompression();
        updateSkipAreasFilesGeneration();
        // The listener has no Resolution branch, so in this class the resolution node is refreshed
        // only here.
        updateUnitOption("Resolution", iResolutionFormat, Loc.translate("ie.rendering.label.resolution"), iResolutionNode, false);
        updateImageSampling();
        updateIdenticalOneUp();
        updateAntiAliasing();
        updatePlateAndPressCurve();
        // The curve step puts the order node at index 0, ahead of the range node, and the range
        // step finds its anchor by lookup, so neither step depends on the other's result.
        updateCorrectionCurve();
        updateRangeCorrections();
	    updateExceptions();
	}
	
	/**
	 * iSkipVisible records whether iSkipThresholdNode is attached under iOutputNode. It starts
	 * true because buildAdditionalTree attaches that node, and setSkipVisible removes the node
	 * based only on this flag, so the flag and the tree must stay in step.
	 */
	private void initializeComponents()
	{
		iSkipVisible = true;
		
	}
	
	private void updateFileName()
	{
		// The cast and equalsIgnoreCase need a non-null String; an empty name is shown as the
		// localized not-specified text.
		String value = (String)iModel.getOption("FileName");
		if (value.equalsIgnoreCase(""))
		{
			value = Loc.translate("ie.summary.value.notSpecified");
		}
		String label = Loc.translate("ie.output.label.fileName") + ":  ";
		String userObject = label + value;
		iFileNameNode.setUserObject(userObject);
	}

	private void updateFileType()
	{
		String optionValue = (String)iModel.getOption("FileType");
		String value = "";
		// Template values, and values that isManualEditedValue accepts against the known file type
		// list, are shown as typed; any other value v is shown through the key ie.output.option.v.
		if (SmartName.ContainsTemplates(optionValue) || isManualEditedValue(IE_OutputPanel.sFileTypeOptions, optionValue))
		{
			value = optionValue;
		}
		else
		{
			value = Loc.translate("ie.output.option." + optionValue);
		}
		String label = Loc.translate("ie.output.label.fileType") + ":  ";
		String userObject = label + value;
		iFileTypeNode.setUserObject(userObject);
	}
	
    private void updateFileAssembly()
    {
        String label = Loc.translate("ie.output.label.assembly") + ":  ";
        String optionStr = (String)iModel.getOption("FileAssembly");
        String value;
        // Template values are shown as typed; all others are translated under ie.output.option.
        // with no check against a known list, unlike the file type.
        if (SmartName.ContainsTemplates(optionStr))
        {
            value = label + optionStr;
        }
        else
        {
            value = label + Loc.translate("ie.output.option." + optionStr);
        }
        iFileAssemblyNode.setUserObject(value);
    }
   
    private void updateOutputType()
    {
        String label = Loc.translate("ie.output.label.outputtype") + ":  ";
        String optionStr = (String)iModel.getOption("OutputType");
        String value;
        // Uses the same template-or-translate rule as the assembly node, under the output type
        // label.
        if (SmartName.ContainsTemplates(optionStr))
        {
            value = label + optionStr;
        }
        else
        {
            value = label + Loc.translate("ie.output.option." + optionStr);
        }
        iOutputTypeNode.setUserObject(value);
    }
    
    private void updateSkipAreasFilesGeneration()
    {
        // Any value that is not a String, null included, takes the removal branch at the end.
        Object exportInfoObj = iModel.getOption("GenerateSkipAreasFile");
        if (exportInfoObj instanceof String)
        {
            Boolean visible=false;
            String exportInfoValue = Loc.translate("ie.summary.value.no");
            String exportInfoStr = (String)exportInfoObj;
            // A template counts as enabled, so its raw text is shown and the threshold is made
            // visible. Otherwise only a case-insensitive true enables it, and any other string
            // shows the localized no.
            if (SmartName.ContainsTemplates(exportInfoStr))
            {
                visible = true;
                exportInfoValue = exportInfoStr;
            }
            else
            {
                if (exportInfoStr.equalsIgnoreCase("true"))
                {
                    visible = true;
                    exportInfoValue = Loc.translate("ie.summary.value.yes");
                }
            }
            String exportInfoLabel = Loc.translate("ie.output.label.generateSkipAreasInfo") + ":  ";
            String exportInfoText = exportInfoLabel + exportInfoValue;
            iSkipAreasFilesNode.setUserObject(exportInfoText);
            // The threshold text is refreshed only while the threshold is visible; a hidden
            // threshold node keeps its last text until it is shown again.
            if (visible)
            {
                // When GenerateSkipAreasFile option is checked(true), we have to show skip areas line threshold option also
                setSkipVisible(true);
                Object skipThresholdStrObj = iModel.getOption("SkipAreasLineThreshold");
                String skipThresholdValue = null;
                // A missing threshold leaves just the label; a value that is not a String would
                // fail the cast below.
                if (skipThresholdStrObj == null)
                {
                    skipThresholdValue = "";
                }
                else
                {
                    skipThresholdValue = (String)skipThresholdStrObj;
                }
                
                String skipThresholdLabel = Loc.translate("ie.output.label.skipAreasLinesthreshold") + ":  ";
                String skipThresholdText = skipThresholdLabel + skipThresholdValue;
                iSkipThresholdNode.setUserObject(skipThresholdText);
            }
            else
            {
                setSkipVisible(false);
            }
        }
        else
        {
            // The node is detached and the threshold hidden only while the node is still attached,
            // so later non-String values change nothing further.
            if (iOutputNode.isNodeChild(iSkipAreasFilesNode))
            {
                iTreeModel.removeNodeFromParent(iSkipAreasFilesNode);
                setSkipVisible(false);
            }
        }
    }

    /**
     * Detaches the threshold node whenever it is flagged as shown, then reinserts it when asked,
     * so a call with true while already shown still removes and reinserts the node. The insertion
     * index is the skip areas node's index plus one; for example, with that node at index 5 the
     * threshold goes to index 6.
     */
    private void setSkipVisible(Boolean skipVisible)
    {
        if(iSkipVisible){
            iTreeModel.removeNodeFromParent(iSkipThresholdNode);
        }
        if(skipVisible){
            int skipAreasIndex = iTreeModel.getIndexOfChild(iOutputNode, iSkipAreasFilesNode);
            iTreeModel.insertNodeInto(iSkipThresholdNode, iOutputNode, skipAreasIndex+1);
        }
        // Set last, so the flag reflects the node's state after both tree operations.
        iSkipVisible = skipVisible;
    }
    
    private void updateCompression()
    {
        String optionValue = (String)iModel.getOption("Compression");
        String value = "";
        // isManualEditedValue takes an array, so on each call the shared Vector of compressions is
        // copied into a String[] of its size.
        Vector sAllCompressions = IE_OutputPanel.sAllCompressions;
        
        if (SmartName.ContainsTemplates(optionValue) || isManualEditedValue((String[])sAllCompressions.toArray(new String[sAllCompressions.size()]), optionValue))
        {
            value = optionValue;
        }
        else
        {
            value = Loc.translate("ie.output.option." + optionValue);
        }
        
        String label = Loc.translate("ie.output.label.compression") + ":  ";
        String userObject = label + value;
        iCompressionNode.setUserObject(userObject);
    }
    
    private void updatePrepareForViewing()
    {
        // The inherited helper renders this Boolean option; the listener calls this method for
        // PrepareForViewing with no nodeChanged after it.
        updateBooleanOption("PrepareForViewing", Loc.translate("ie.output.label.prepareForViewing"), iPrepareForViewingNode, false);
    }
    
    private void updateImageSampling()
    {
        String optionValue = (String)iModel.getOption("ImageSampling");
        String value = "";
        
        // Same rule as the file type, but checked against the resample combo's sampling list and
        // translated under ie.rendering.option.
        if (SmartName.ContainsTemplates(optionValue) || isManualEditedValue(IE_ResampleImagesCombo.sImageSamplingOptions, optionValue) )
        {
            value = optionValue;
        }
        else
        {
            value = Loc.translate("ie.rendering.option." + optionValue);
        }
        String label = Loc.translate("ie.rendering.label.imageSampling") + ":  ";
        String value1 = label + value;
        iImageSamplingNode.setUserObject(value1);        
    }
    
    private void updateIdenticalOneUp()
    {
        String identicalOneUpStr = (String)iModel.getOption("IdenticalOneUp");
        String identicalOneUp = "";
        String IdenticalOneUpLabel = Loc.translate("ie.rendering.label.identicalOneUp") + ":  ";
        identicalOneUp = IdenticalOneUpLabel ;
        // The null check guards only the translation branch; a null value that the template test
        // rejects leaves the text as the bare label.
        if (SmartName.ContainsTemplates(identicalOneUpStr))
        {
            identicalOneUp += identicalOneUpStr;
        }
        else if (identicalOneUpStr != null)
        {                
            identicalOneUp +=  Loc.translate("ie.rendering.option." + identicalOneUpStr );                
        }            
        iIdenticalOneUp.setUserObject(identicalOneUp);
    }
    
    private void updateCenterscan()
    {
        updateBooleanOption("Centerscan", Loc.translate("ie.rendering.label.centerscan"), iCenterscanNode, false);
    }

    private void updateAntiAliasing()
    {
        Object antiAliasingObj = iModel.getOption("AntiAliasing");
        // Only a String value keeps the node. The sentinel for no anti-aliasing is replaced by its
        // localized text, and any other String is shown untranslated.
        if (antiAliasingObj instanceof String)
        {
            String antiAliasingItem = (String)antiAliasingObj;
            if(antiAliasingItem.equals(IE_AntiAliasingCombo.sNoAntiAliasing))
            {
                antiAliasingItem = Loc.translate(IE_AntiAliasingCombo.sNoAntiAliasingLoc);
            }
            String antiAliasingLabel = Loc.translate("ie.rendering.label.antialiasing") + ":  ";
            String antiAliasingText = antiAliasingLabel + antiAliasingItem;
            iAntiAliasingNode.setUserObject(antiAliasingText);
        }
        else
        {
            // Removal happens only while the node is attached, so repeated non-String values leave
            // the tree unchanged.
            if (iRenderingNode.isNodeChild(iAntiAliasingNode))
            {
                iTreeModel.removeNodeFromParent(iAntiAliasingNode);
            }
        }
    }
   
    /**
     * Both curve texts are built first and then assigned together. The PlateCurve and PressCurve
     * options must be non-null Strings, because isEmpty is called on them.
     */
    private void updatePlateAndPressCurve()
    {
        String prefixPlate = Loc.translate("ie.separations.label.plateCurve") + ":  ";
        String prefixPress = getPressLabel() + ":  ";
        
        String plateCurveStr = (String)iModel.getOption("PlateCurve");
        String plateCurve = plateCurveStr.isEmpty() ? prefixPlate + Loc.translate(sBaseSeparationsOption + "none")
            : prefixPlate + plateCurveStr;
        
        String pressCurveStr = (String)iModel.getOption("PressCurve");
        String pressCurve = prefixPress;
        if (pressCurveStr.isEmpty())
        {
            pressCurve += Loc.translate(sBaseSeparationsOption + "none");
        }
        else if (pressCurveStr.equalsIgnoreCase(CS_ExceptionsPanel.sPressSyncCurve))
        {
            // The press sync curve, matched in any case, is shown as its series and midpoint
            // joined by a space; for example, series S and midpoint M give "S M" after the label.
            // If either option is missing or not a String, the localized invalid message is shown
            // instead.
            Object pressSyncSeriesObj = iModel.getOption("PressSyncSeries");
            Object pressSyncMidPointObj = iModel.getOption("PressSyncMidPoint");
            if (!(pressSyncSeriesObj instanceof String) || !(pressSyncMidPointObj instanceof String))
            {
                pressCurve += Loc.translate("ie.separations.info.invalidPressSyncCurve");
            }
            else
            {
                pressCurve += (String)pressSyncSeriesObj + " " + (String)pressSyncMidPointObj;
            }
        }
        else
        {
            pressCurve +=  pressCurveStr;
        }
        
        iPlateCurveNode.setUserObject(plateCurve);
        iPressCurveNode.setUserObject(pressCurve);

        // The use-press-curves flag is refreshed here, so the listener's single branch for curve
        // options also covers it.
        updateBooleanOption("UsePressCurvesFromFile", Loc.translate("ie.output.label.usepresscurvesfromfile"), iUsePressCurvesFromFile, false);
    }
    
    /**
     * Protected hook for the press curve label; updatePlateAndPressCurve calls it on every
     * refresh, so an override takes effect there.
     */
    protected String getPressLabel(){
        return Loc.translate("ie.separations.label.pressCurve");
    }
    
    /**
     * A curve named none, in any case, hides the order node and shows the localized None. Any
     * other name is shown as typed and makes the order node visible, and the order text is
     * refreshed only in that case.
     */
    private void updateCorrectionCurve()
    {
        String optionStr = (String)iModel.getOption("CorrectionCurve");
        String label = Loc.translate("ie.corrections.label.correctionCurve") + ":  ";
        String value;
        if (optionStr.equalsIgnoreCase("none"))
        {
            value = label + Loc.translate("ie.corrections.option.None");
            if (iCorrectionsNode.isNodeChild(iCorrectionCurveOrderNode))
            {
                iTreeModel.removeNodeFromParent(iCorrectionCurveOrderNode);
            }
        }
        else
        {
            value = label + optionStr;
            if (!iCorrectionsNode.isNodeChild(iCorrectionCurveOrderNode))
            {
                // Index 0 places the order node ahead of the correction curve node itself; the
                // minimum and maximum groups find their anchors by lookup, so this position does
                // not disturb them.
                iTreeModel.insertNodeInto(iCorrectionCurveOrderNode, iCorrectionsNode, 0);
            }
            updateCorrectionCurveOrder();
        }
        iCorrectionCurveNode.setUserObject(value);
    }
    
    private void updateCorrectionCurveOrder()
    {
        // Template values are shown as typed; plain values are translated under the corrections
        // prefix held in sCorrectionsOptionBase.
        String optionStr = (String)iModel.getOption("CorrectionCurveOrder");
        String value;
        if (SmartName.ContainsTemplates(optionStr))
        {
            value = optionStr;
        }
        else
        {
            value = Loc.translate(sCorrectionsOptionBase + optionStr);
        }
        String label = Loc.translate("ie.corrections.label.applyCorrectionCurve") + ":  ";
        String text = label + value;        
        iCorrectionCurveOrderNode.setUserObject(text);
    }
    
    /**
     * The range text is set first, then the minimum and maximum groups are shown or hidden: none
     * hides both, Minimum or Maximum in any case shows one group, and any other value, templates
     * included, shows both.
     */
    private void updateRangeCorrections()
    {
        String optionStr = (String)iModel.getOption("RangeCorrection");
        String value;
        if (SmartName.ContainsTemplates(optionStr))
        {
            value = optionStr;
        }
        else
        {
            value = Loc.translate(sCorrectionsOptionBase + optionStr);
        }
        String label = Loc.translate("ie.corrections.label.rangeCorrection") + ":  ";
        String rangeCurveText = label + value;
        iRangeCorrectionNode.setUserObject(rangeCurveText);

        if (optionStr.equalsIgnoreCase("none"))
        {
            setMinimumCorrectionsVisible(false);
            setMaximumCorrectionsVisible(false);
        }
        else if (optionStr.equalsIgnoreCase("Minimum"))
        {
            // Each group is made visible before its values are refreshed, so the refresh writes
            // into attached nodes.
            setMinimumCorrectionsVisible(true);
            updateMinimumCorrections();
            setMaximumCorrectionsVisible(false);
        }
        else if (optionStr.equalsIgnoreCase("Maximum"))
        {
            setMinimumCorrectionsVisible(false);
            setMaximumCorrectionsVisible(true);
            updateMaximumCorrections();
        }
        else
        {
            // The minimum group is inserted first, so setMaximumCorrectionsVisible finds
            // iMinimumActionNode attached and places the maximum group after it, giving the range
            // node, then the three minimum nodes, then the three maximum nodes.
            setMinimumCorrectionsVisible(true);
            updateMinimumCorrections();
            setMaximumCorrectionsVisible(true);
            updateMaximumCorrections();
        }
    }
    
    /**
     * Visibility is judged by iMinimumDotNode alone, because this method always attaches or
     * detaches the three nodes together. They go directly after iRangeCorrectionNode; for example,
     * with the range node at index 1 they take indices 2, 3 and 4, and any maximum nodes shift
     * behind them.
     */
    private void setMinimumCorrectionsVisible(boolean visible)
    {
        boolean isVisible = iCorrectionsNode.isNodeChild(iMinimumDotNode);
        if (visible && !isVisible)
        {
            int index = iCorrectionsNode.getIndex(iRangeCorrectionNode) + 1;
            iTreeModel.insertNodeInto(iMinimumDotNode, iCorrectionsNode, index++);
            iTreeModel.insertNodeInto(iMinimumToneNode, iCorrectionsNode, index++);
            iTreeModel.insertNodeInto(iMinimumActionNode, iCorrectionsNode, index++);
        }
        else if (!visible && isVisible)
        {
            iTreeModel.removeNodeFromParent(iMinimumDotNode);
            iTreeModel.removeNodeFromParent(iMinimumToneNode);
            iTreeModel.removeNodeFromParent(iMinimumActionNode);
        }
    }

    /**
     * Anchors after iMinimumActionNode when the minimum group is attached, otherwise after
     * iRangeCorrectionNode, so the maximum group stays behind the minimum group. With the range
     * node at 1 and the minimum group at 2 to 4, the maximum nodes take 5, 6 and 7.
     */
    private void setMaximumCorrectionsVisible(boolean visible)
    {
        boolean isVisible = iCorrectionsNode.isNodeChild(iMaximumDotNode);
        if (visible && !isVisible)
        {
            int index;
            if (iCorrectionsNode.isNodeChild(iMinimumActionNode))
            {
                	index = iCorrectionsNode.getIndex(iMinimumActionNode) + 1;
            }
            else
            {
                index = iCorrectionsNode.getIndex(iRangeCorrectionNode) + 1;
            }
            iTreeModel.insertNodeInto( iMaximumDotNode, iCorrectionsNode, index++ );
            iTreeModel.insertNodeInto( iMaximumToneNode, iCorrectionsNode, index++ );
            iTreeModel.insertNodeInto( iMaximumActionNode, iCorrectionsNode, index++ );
        }
        else if (!visible && isVisible)
        {
            iTreeModel.removeNodeFromParent( iMaximumDotNode );
            iTreeModel.removeNodeFromParent( iMaximumToneNode );
            iTreeModel.removeNodeFromParent( iMaximumActionNode );
        }
    }
    
    private void updateMinimumCorrections()
    {   
        // Dot and tone are percent values formatted by the inherited unit helper with
        // iPercentFormat, and the action text is refreshed after them.
        updateUnitOption("MinimumDot", iPercentFormat, Loc.translate("ie.corrections.label.minimumDot"), iMinimumDotNode, false);
        updateUnitOption("MinimumTone", iPercentFormat, Loc.translate("ie.summary.label.minimumTone"), iMinimumToneNode, false);
        updateMinimumBehavior();
    }
    
    private void updateMaximumCorrections()
    {
        updateUnitOption("MaximumDot", iPercentFormat, Loc.translate("ie.corrections.label.maximumDot"), iMaximumDotNode, false);
        updateUnitOption("MaximumTone", iPercentFormat, Loc.translate("ie.summary.label.maximumTone"), iMaximumToneNode, false);
        updateMaximumBehavior();
    }
    
    private void updateMinimumBehavior()
    {
        // Template values are shown as typed; plain values are translated under the corrections
        // prefix.
        String optionStr = (String)iModel.getOption("MinimumAction");
        String value;
        if (SmartName.ContainsTemplates(optionStr))
        {
            value = optionStr;
        }
        else
        {
            value = Loc.translate(sCorrectionsOptionBase + optionStr);
        }
        String label = Loc.translate("ie.summary.label.minimumAction") + ":  ";
        String text = label + value;
        iMinimumActionNode.setUserObject(text);
    }
    
    private void updateMaximumBehavior()
    {
        // Same rule as the minimum action, for MaximumAction.
        String optionStr = (String)iModel.getOption("MaximumAction");
        String value;
        if (SmartName.ContainsTemplates(optionStr))
        {
            value = optionStr;
        }
        else
        {
            value = Loc.translate(sCorrectionsOptionBase + optionStr);
        }
        String label = Loc.translate("ie.summary.label.maximumAction") + ":  ";
        String text = label + value;
        iMaximumActionNode.setUserObject(text);
    }

    // Update for exceptions
    public void updateExceptions()
    {
        // Exceptions nodes
        int nbExceptionNodes = iExceptionsNode.getChildCount();
        // The old child count is taken before conversion because convertExceptionsToNodes appends
        // the new nodes after the old ones. A value that is not a Vector, null included, counts as
        // zero exceptions, and the list ends up empty once the old nodes are removed.
        Object exceptionsObj = iModel.getOption("SeparationsExceptionsCriteria");
        int nbExceptions = 0;
        
        if (exceptionsObj instanceof Vector)
        {
            Vector<?> exceptions = (Vector<?>)exceptionsObj;
            nbExceptions = convertExceptionsToNodes(exceptions);
        }
        
        // The count shown is the number of Hashtable entries converted, which can be lower than
        // the Vector's size.
        String subTreeName = Loc.translate("ie.summary.label.exceptionsDefined") + ":  ";
        subTreeName += nbExceptions;
        iExceptionsNode.setUserObject(subTreeName);
        
        // Remove the old exception nodes; the new ones were appended after them
        for (int i = nbExceptionNodes - 1; i >= 0; i--)
        {
            // Walking down from the highest old index keeps the lower indices valid; with 2 old
            // and 3 new children, indices 1 and then 0 are removed, and the new nodes shift to 0,
            // 1 and 2.
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) iExceptionsNode.getChildAt(i);
            iTreeModel.removeNodeFromParent(treeNode);
        }
    }
    
    protected int convertExceptionsToNodes(Vector<?> aExceptions)
    {
        // Returns the number of Hashtable elements turned into nodes; null or empty input returns
        // 0, and elements of other types are skipped without being counted.
        int nbExceptions = 0;
        if (aExceptions != null && !aExceptions.isEmpty())
        {
            for (Object object : aExceptions)
            {
                if (object instanceof Hashtable)
                {
                    Hashtable<?, ?> exceptionsSettings = (Hashtable<?, ?>)object;
                    // the Hashtable holds the name of the exception and its press curve settings
                    
                    String exceptionName = (String)exceptionsSettings.get("NAME");
                    // The separator is added even when no curve follows, so an entry without press
                    // curve adjustment reads as its name and the equals sign only.
                    String exceptionText = exceptionName + " = ";
                    // The adjust flag is unboxed, so it must be present as a non-null Boolean.
                    if ((Boolean)exceptionsSettings.get(CS_ExceptionsPanel.ADJUST_PRESS_CURVE))
                    {
                        String pressCurve = (String)exceptionsSettings.get(CS_ExceptionsPanel.PRESS_CURVE);
                        // Unlike the main press curve node, an empty exception curve shows the
                        // no-curve label, and a curve named none in any case shows the localized
                        // none.
                        if (pressCurve.isEmpty())
                        {
                            exceptionText += Loc.translate("ie.summary.label.noCurve");
                        }
                        else if (pressCurve.equalsIgnoreCase(CS_ExceptionsPanel.sPressSyncCurve))
                        {
                            // Press sync settings are read from the exception's own Hashtable, not
                            // from the model, and use the same series, space, midpoint format.
                            Object pressSyncSeriesObj = exceptionsSettings.get("PressSyncSeries");
                            Object pressSyncMidPointObj = exceptionsSettings.get("PressSyncMidPoint");
                            if (!(pressSyncSeriesObj instanceof String) || !(pressSyncMidPointObj instanceof String))
                            {
                                exceptionText += Loc.translate("ie.separations.info.invalidPressSyncCurve");
                            }
                            else
                            {
                                exceptionText += (String)pressSyncSeriesObj + " " + (String)pressSyncMidPointObj;
                            }
                        }
                        else if (pressCurve.equalsIgnoreCase("none"))
                        {
                            exceptionText += Loc.translate("ie.separations.option.none");
                        }
                        else
                        {
                            exceptionText +=  pressCurve;
                        }
                    }
                    
                    DefaultMutableTreeNode exceptionNode = new DefaultMutableTreeNode(exceptionText);
                    // Inserting at the current child count places each node after the old nodes
                    // and after those added earlier in this loop, which keeps the input order.
                    iTreeModel.insertNodeInto(exceptionNode, iExceptionsNode, iExceptionsNode.getChildCount());
                    nbExceptions++;
                }
            }
        }
        return nbExceptions;
    }
    
	//
	// CS_SummaryPanelListener
	//
    private class CS_SummaryPanelListener implements TGF_IOptionChangeListener
    {
        public CS_SummaryPanelListener()
        {
        }

        /**
         * Only the first matching option name is handled, and unknown names are ignored. Most
         * names match in any case, but IdenticalOneUp, the correction curve options and the
         * Minimum and Maximum options must match exactly.
         */
        public void optionChange(TGF_TOptionChangeEvent aEvent)
        {
            String optionName = aEvent.getOptionName();
            //Update tree if any changed option is currently displayed
            if (optionName.equalsIgnoreCase("FileName"))
            {
                CS_SummaryPanel.this.updateFileName();
                // A text change needs nodeChanged so the tree repaints that node; insertions and
                // removals inside the update methods go through the tree model directly.
                iTreeModel.nodeChanged(iFileNameNode);
            }
            else if (optionName.equalsIgnoreCase("FileType"))
            {
                CS_SummaryPanel.this.updateFileType();
                iTreeModel.nodeChanged(iFileTypeNode);
            }
            else if (optionName.equalsIgnoreCase("FileAssembly"))
            {
                CS_SummaryPanel.this.updateFileAssembly();
                iTreeModel.nodeChanged(iFileAssemblyNode);
            }
            else if (optionName.equalsIgnoreCase("OutputType"))
            {
                CS_SummaryPanel.this.updateOutputType();
                iTreeModel.nodeChanged(iOutputTypeNode);
            }
            else if (optionName.equalsIgnoreCase("Compression"))
            {
                CS_SummaryPanel.this.updateCompression();
                iTreeModel.nodeChanged(iCompressionNode);
            }
            else if (optionName.equalsIgnoreCase("PrepareForViewing"))
            {
                CS_SummaryPanel.this.updatePrepareForViewing();
            }
            else if (optionName.equalsIgnoreCase("SkipAreasLineThreshold") || optionName.equalsIgnoreCase("GenerateSkipAreasFile"))
            {
                // Either option rebuilds the skip areas text and the threshold visibility, so both
                // nodes are reported.
                CS_SummaryPanel.this.updateSkipAreasFilesGeneration();
                iTreeModel.nodeChanged(iSkipAreasFilesNode);
                iTreeModel.nodeChanged(iSkipThresholdNode);
            }                        
            else if (optionName.equalsIgnoreCase("ImageSampling"))
            {
                CS_SummaryPanel.this.updateImageSampling();
                iTreeModel.nodeChanged(iImageSamplingNode);
            }
            else if (optionName.equals("IdenticalOneUp"))
            {
                CS_SummaryPanel.this.updateIdenticalOneUp();
                iTreeModel.nodeChanged(iIdenticalOneUp);
            }
            else if (optionName.equalsIgnoreCase("AntiAliasing"))
            {
                CS_SummaryPanel.this.updateAntiAliasing();
                iTreeModel.nodeChanged(iAntiAliasingNode);
            }
            else if (optionName.equalsIgnoreCase("Centerscan"))
            {
                CS_SummaryPanel.this.updateCenterscan();
                iTreeModel.nodeChanged(iCenterscanNode);
            }
            else if (optionName.equalsIgnoreCase("PlateCurve") || optionName.equalsIgnoreCase("PressCurve") || optionName.equalsIgnoreCase("UsePressCurvesFromFile") ||
                    optionName.equalsIgnoreCase("PressSyncSeries") || optionName.equalsIgnoreCase("PressSyncMidPoint"))
            {
                // All five options feed the plate, press or use-from-file text, so one refresh
                // covers them all.
                updatePlateAndPressCurve();
                iTreeModel.nodeChanged(iPlateCurveNode);
                iTreeModel.nodeChanged(iPressCurveNode);
                iTreeModel.nodeChanged(iUsePressCurvesFromFile);
            }
            else if (optionName.equalsIgnoreCase("SeparationsExceptionsCriteria"))
            {
                CS_SummaryPanel.this.updateExceptions();
                // updateExceptions reports the child insertions and removals through the tree
                // model; this call reports the header's new count.
                iTreeModel.nodeChanged(iExceptionsNode);
            }
            else if (optionName.equals("CorrectionCurve"))
            {
                updateCorrectionCurve();
                // nodeChanged goes to the correction curve and order nodes. The order node's insertion or
                // removal was already reported by the tree model.
                iTreeModel.nodeChanged(iCorrectionCurveNode);
                iTreeModel.nodeChanged(iCorrectionCurveOrderNode);
            }
            else if (optionName.equals("CorrectionCurveOrder"))
            {
                updateCorrectionCurveOrder();
                iTreeModel.nodeChanged(iCorrectionCurveOrderNode);
            }
            else if (optionName.equals("RangeCorrection"))
            {
                updateRangeCorrections();
                // updateRangeCorrections inserts or removes the minimum and maximum nodes through
                // the tree model; this call reports the range text.
                iTreeModel.nodeChanged(iRangeCorrectionNode);
            }
            else if (optionName.equals("MinimumDot"))
            {
                // Unit options pass true as the last argument and are not followed by nodeChanged,
                // unlike the same calls in update(), which pass false.
                updateUnitOption("MinimumDot", iPercentFormat, Loc.translate("ie.corrections.label.minimumDot"), iMinimumDotNode, true);
            }
            else if (optionName.equals("MinimumTone"))
            {
                updateUnitOption("MinimumTone", iPercentFormat, Loc.translate("ie.summary.label.minimumTone"), iMinimumToneNode, true);
            }
            else if (optionName.equals("MinimumAction"))
            {
                updateMinimumBehavior();
                iTreeModel.nodeChanged(iMinimumActionNode);
            }
            else if (optionName.equals("MaximumDot"))
            {
                updateUnitOption("MaximumDot", iPercentFormat, Loc.translate("ie.corrections.label.maximumDot"), iMaximumDotNode, true);
            }
            else if (optionName.equals("MaximumTone"))
            {
                updateUnitOption("MaximumTone", iPercentFormat, Loc.translate("ie.summary.label.maximumTone"), iMaximumToneNode, true);
            }
            else if (optionName.equals("MaximumAction"))
            {
                updateMaximumBehavior();
                iTreeModel.nodeChanged(iMaximumActionNode);
            }
        }
    }//End of CS_SummaryPanelListener
}
