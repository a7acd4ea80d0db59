/*
 * Shows a read-only tree that summarises the halftone separation options held in the shared
 * options model, extending the contone summary with screening, yellow-moiré, exception and
 * optional post-RIP dot-clean-up entries. The constructor builds unit formatters, creates the
 * extra nodes, splices them into the branches the superclass owns, and registers a listener.
 * update() refreshes every node from the model in one pass. The listener refreshes only the node
 * tied to the option that changed, then fires a tree-model change for it. Dot-clean-up nodes exist
 * only when the model's showDotCleanUp() is true, and the methods that fill them check that flag
 * first.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.HalftoneSeparations.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel.CS_ExceptionsPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel.CS_SeparationsPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel.CS_SummaryPanel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_OptionsModel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class HS_SummaryPanel extends CS_SummaryPanel {

	private static final long serialVersionUID = 1L;

	 // --- summary nodes ---
    private DefaultMutableTreeNode iSimulateViewNode;
    /**
     * Each node's user object is the "label:  value" text shown in the tree. The update methods
     * replace that text and leave the node itself in place.
     */
    private DefaultMutableTreeNode iSeamlessNode;
    private DefaultMutableTreeNode iPDFScreenSettingsNode;
    private DefaultMutableTreeNode iDefaultDotNode;
    private DefaultMutableTreeNode iAngleSetNode;
    private DefaultMutableTreeNode iDefaultRulingNode;
    private DefaultMutableTreeNode iYRulingNode;
    private DefaultMutableTreeNode iScreenAngleDirectionNode;
    private DefaultMutableTreeNode iScreeningTypeNode;
    private DefaultMutableTreeNode iScreeningModelNode;
    // --- Post-RIP summary nodes ---
    private DefaultMutableTreeNode iPostRipNode;
    private DefaultMutableTreeNode iDotCleanUpNode;
    private DefaultMutableTreeNode iDCUDistanceNode;
    private DefaultMutableTreeNode iDCUMinDotSizeNode;
    // --- value formatters ---
    private SN_TUnitFormat iRulingFormat;
    /**
     * Holds the unit-converting formatters that are built once in the constructor from user
     * preferences. Both the update paths and the exception rendering read them.
     */
    private SN_TUnitFormat iDistanceFormat;
    /**
     * The trailing space separates the degree sign from the rotation label appended after it, for
     * example "15.0° " followed by the translated clockwise text.
     */
    private static String sDegreeSymbol = "\u00b0 ";

    /**
     * Constructor.
     * 
     * @param aModel IE_OptionsModel Model
     */
    public HS_SummaryPanel(IE_OptionsModel aModel) {

        // The order of the steps matters. Formats come first because the update paths read
        // iRulingFormat and iDistanceFormat. Nodes must exist before buildAdditionalTree inserts
        // them. The listener is registered last so that no event reaches a null node.
        super(aModel);

        // --- initialize the field formats ---
        initializeComponents();

        // --- add sub nodes to the trees ---
        initializeAdittionalTreeNodes();
        buildAdditionalTree();

        // --- add a listener to detect option changes ---
        HS_SummaryPanelListener iListener = new HS_SummaryPanelListener();
        // The listener is attached to the model and is never removed in this class.
        iModel.addOptionChangeListener(iListener);
    }

    /**
     * Initialize UI components
     * 
     */
    private void initializeComponents() {

        // The distance unit is read as a global preference, while the ruling unit below is looked
        // up for the current user via UserInfo.Who().
        PL_TPreferenceModel prefModel = PL_TPreferenceModel.getInstance();

        // --- distance field: read distance unit from preference ---
        String unit = (String)prefModel.GetPreference("DIST_UNIT");
        // Each formatter gets the fixed unit ("mil" or "lpi"), the preferred display unit, and
        // that unit's localised name, looked up under the key "tgc.units." plus the unit.
        iDistanceFormat = new SN_TUnitFormat("mil", unit, Loc.translate("tgc.units."+unit));

        // --- ruling field: read ruling unit from preference ---
        unit = (String)prefModel.GetPreference(UserInfo.Who(), "RULING_UNIT");
        iRulingFormat = new SN_TUnitFormat("lpi", unit, Loc.translate("tgc.units."+unit));
    }

    /**
     * Initialize the nodes
     */
    private void initializeAdittionalTreeNodes() {

        iSeamlessNode = new DefaultMutableTreeNode();
        iSimulateViewNode = new DefaultMutableTreeNode();
        iPDFScreenSettingsNode = new DefaultMutableTreeNode();
        iDefaultDotNode = new DefaultMutableTreeNode();
        iAngleSetNode = new DefaultMutableTreeNode();
        iDefaultRulingNode = new DefaultMutableTreeNode();
        iYRulingNode = new DefaultMutableTreeNode();
        iScreenAngleDirectionNode = new DefaultMutableTreeNode();
        iScreeningTypeNode = new DefaultMutableTreeNode(); 
        iScreeningModelNode = new DefaultMutableTreeNode();
        // The post-RIP branch is built only when the model enables dot clean-up. Otherwise its
        // fields stay null and the same flag guards every later use in the update methods.
        if (((HS_OptionsModel)iModel).showDotCleanUp()) {
            // Only the post-RIP parent gets a fixed label. The other nodes are blank until
            // update() fills their text.
            iPostRipNode = new DefaultMutableTreeNode(Loc.translate("ie.tab.postrip"));
            iDotCleanUpNode = new DefaultMutableTreeNode();
            iDCUDistanceNode = new DefaultMutableTreeNode();
            iDCUMinDotSizeNode = new DefaultMutableTreeNode();
        }
    }

    /**
     * Build the additional nodes in the tree
     */
    private void buildAdditionalTree() {

        // The running index puts the new nodes at the top of the Separations branch in the order
        // listed, ahead of the children the superclass already added.
        int i = 0;
        // --- Seperations branch ---
        iSeparationsNode.insert(iSeamlessNode, i++);
        iSeparationsNode.insert(iPDFScreenSettingsNode, i++);
        iSeparationsNode.insert(iDefaultDotNode, i++);
        iSeparationsNode.insert(iAngleSetNode, i++);
        iSeparationsNode.insert(iDefaultRulingNode, i++);
        iSeparationsNode.insert(iYRulingNode, i++);
        iSeparationsNode.insert(iScreenAngleDirectionNode, i++);
        iSeparationsNode.insert(iScreeningTypeNode, i++);
        iSeparationsNode.insert(iScreeningModelNode, i++);
		// iUsePressCurvesFromFile comes from the superclass. DefaultMutableTreeNode.insert first
		// detaches a node from its current parent, so this moves it to sit right after the
		// screening nodes.
		iSeparationsNode.insert(iUsePressCurvesFromFile, i++);
        // --- Output branch ---
        iOutputNode.add(iSimulateViewNode);
        // --- PostRIP branch ---
        if (((HS_OptionsModel)iModel).showDotCleanUp()) {
            // Only the dot-clean-up node is attached here. Its distance and min-dot-size children
            // are added or removed later by showDotCleanUpParameters according to the option
            // value.
            iPostRipNode.add(iDotCleanUpNode);
            iBaseNode.add(iPostRipNode);
	    }
        // --- Notify the tree of changes ---
        iTreeModel.nodeStructureChanged(iBaseNode);
    }

    /**
     * Update the summary nodes
     */
    @Override
    public void update() {
        // The superclass refreshes its own nodes first. Its exception rendering reaches this class
        // through the convertExceptionsToNodes override.
        super.update();
        // --- update the options ---
        updateBooleanOption("SeamlessPrinting", Loc.translate("ie.output.label.seamless"), iSeamlessNode, false);
        // update() passes false as the last argument, while the listener passes true for the same
        // options.
        updateBooleanOption("SavePrintSimulations", Loc.translate("ie.output.label.savePrintSimulations"), iSimulateViewNode, false);
        updateScreenSettingsFromFile();
        updateDefaultDot();
        updateAngleSet();
        updateUnitOption("Ruling", iRulingFormat, Loc.translate("ie.summary.label.defaultRuling"), iDefaultRulingNode, false);
        updateYellowMoire();
        updateScreenAngleDirection();
        updateScreeningModel();
        updateScreeningType();
        if (((HS_OptionsModel)iModel).showDotCleanUp()) {
            updateDotCleanUp();
        }
    }

    /**
     * This override replaces the superclass's press-curve caption with the default-press-curve
     * caption.
     */
    @Override
    protected String getPressLabel() {
        return Loc.translate("ie.separations.label.defaultPressCurve");
    }

    private void updateScreenSettingsFromFile() {

        // Templated values and values listed as manually edited in sScreenSettingOptions are shown
        // as typed. Any other value is used as a key suffix for its localised name.
        String value = (String)iModel.getOption("ScreenSettingsFromFile");
        if (!SmartName.ContainsTemplates(value) && !isManualEditedValue(CS_SeparationsPanel.sScreenSettingOptions, value)) {
            value = Loc.translate("ie.summary.screeningFF."+value);
        }

        String description = Loc.translate("ie.summary.label.screeningFF")+":  "+value;
        iPDFScreenSettingsNode.setUserObject(description);
    }

    private void updateDefaultDot() {
        String value = (String)iModel.getOption("Dotshape");
        // An empty dot shape is shown as the printing-condition text. That text is still passed
        // through getGUINameOfDot, like any real shape name.
        if (value.isEmpty()) {
            value = Loc.translate("ie.printingcondition.value");
        }
        value = HS_SeparationsPanel.getGUINameOfDot(value); // Get displayed name of the dot shape
        String description = Loc.translate("ie.summary.label.defaultDot")+":  "+value;
        iDefaultDotNode.setUserObject(description);
    }

    private void updateAngleSet() {
        String value = (String)iModel.getOption("AngleSet");
        String description = Loc.translate("ie.summary.label.angleSet")+":  "+value;
        iAngleSetNode.setUserObject(description);
    }

    private void updateYellowMoire() {
        // The raw value is kept in value for the "No" test below, while label holds what is
        // displayed.
        String value = (String)iModel.getOption("YellowMoire");
        String label = value;
        if (!SmartName.ContainsTemplates(value) && !isManualEditedValue(CS_SeparationsPanel.sYRulingOptions, value)) {
            label = Loc.translate("ie.separations.option."+value);
        }
        String description = Loc.translate("ie.separations.label.changeY")+":  "+label;
        // Any value other than "No", whatever its case, appends the step size. With YMSteps "10"
        // the text ends in ", " plus the translated "by" plus " 10 %".
        if (!value.equalsIgnoreCase("No")) {
            String ymSteps = (String)iModel.getOption("YMSteps");
            description = description + ", " + Loc.translate("ie.separations.label.by") + " " + ymSteps + " %";
        }
        iYRulingNode.setUserObject(description);
    }

    private void updateScreenAngleDirection() {

        // A templated direction is shown verbatim. Otherwise, "CW" for example is shown as the
        // translation of "ie.separations.option.CW".
        String direction = iModel.getScreenAngleDirection();
        String prefix = Loc.translate("ie.separations.label.ScreenAngleDirection")+":  ";
        String description = null;
        if (SmartName.ContainsTemplates(direction)) {
            description = prefix + direction;
        } else {
            description = prefix + Loc.translate("ie.separations.option."+direction);
        }
        iScreenAngleDirectionNode.setUserObject(description);
    }

    private void updateScreeningModel() {

        // The screening model follows the same rule: templated text is shown as is, and any other
        // text is translated under "ie.separations.option.".
        String model = (String)iModel.getOption("ScreeningModel");
        String prefix = Loc.translate("ie.separations.label.ScreeningModel")+":  ";
        String description = null;        
        if (SmartName.ContainsTemplates(model)) {
            description = prefix + model;
        } else {
            description = prefix + Loc.translate("ie.separations.option."+model);
        }
        iScreeningModelNode.setUserObject(description);
    }

    private void updateScreeningType() {

        // A missing or non-String option is treated as empty, and empty is shown as the AM option
        // label.
        Object type = iModel.getOption("ScreeningType");
        String value = "";
        if (type instanceof String) {
            value = (String)type;
        }
        String prefix = Loc.translate("ie.separations.label.ScreeningType")+":  ";
        String description = null;
        if (value.isEmpty()) {
            description = prefix + Loc.translate("ie.separations.option.AM");
        } else if (SmartName.ContainsTemplates(value)) {
            description = prefix + value;
        } else {
            description = prefix + Loc.translate("ie.separations.option."+value);
        }
        iScreeningTypeNode.setUserObject(description);
    }

    @Override
    protected int convertExceptionsToNodes(Vector<?> aExceptions) {

        int count = 0;
        if (aExceptions != null && !aExceptions.isEmpty()) {
            for (Object rawException : aExceptions) {
                if (rawException instanceof Hashtable) {
                    Hashtable<?, ?> exception = (Hashtable<?, ?>)rawException;
                    String value = (String)exception.get("NAME");
		            value += " = ";
                    // isNotFirst inserts ", " only between parts that are present. The order is
                    // dot shape, ruling, angle, then press curve. For example, "Cyan = Round,
                    // 15.0° CW" when only the dot and angle flags are set.
                    boolean isNotFirst = false;
                    if ((Boolean)exception.get(CS_ExceptionsPanel.ADJUST_DOTSHAPE)) {
                        isNotFirst = true;
                        String dotshape = (String)exception.get("DOTSHAPE");
                        dotshape = HS_SeparationsPanel.getGUINameOfDot(dotshape); // Get displayed name of the dot shape
                        value += dotshape;
                    }
                    if ((Boolean)exception.get(CS_ExceptionsPanel.ADJUST_SCREEN_RULING)) {
                        if (isNotFirst) {
                            value += ", ";
                        }
                        isNotFirst = true;
                        value += iRulingFormat.format(exception.get("SCREEN_RULING"));
                    }
                    if ((Boolean)exception.get(CS_ExceptionsPanel.ADJUST_SCREEN_ANGLE)) {
                        if (isNotFirst) {
                            value += ", ";
                        }
                        isNotFirst = true;
                         // Show value with CW or CCW
                        String valueAux = (String)exception.get("SCREEN_ANGLE");
                        if (SmartName.ContainsTemplates(valueAux)) {
                            value += valueAux;
                        } else {
                            try {
                                // Parsing and re-printing normalises numeric text, so "15" becomes
                                // "15.0". Text that does not parse is appended unchanged.
                                value += String.valueOf(Double.valueOf(valueAux).doubleValue());
                            } catch (Exception e) {
                                value += valueAux;
                            }                                    
                            // The rotation suffix depends on the panel-wide direction option,
                            // which is why the listener re-renders all exceptions when that option
                            // changes. Other direction values add no degree sign or suffix.
                            String aDirection = iModel.getScreenAngleDirection();
                            if (aDirection.equalsIgnoreCase("CW")) {
                                value += sDegreeSymbol+Loc.translate("ie.summary.rotate.cw");
                            } else if (aDirection.equalsIgnoreCase("CCW")) {
                                value += sDegreeSymbol+Loc.translate("ie.summary.rotate.ccw");
                            }
                        }
                    }
                    if ((Boolean)exception.get(CS_ExceptionsPanel.ADJUST_PRESS_CURVE)) {
                        if (isNotFirst) {
                            value += ", ";
                        }
                        String pressCurve = (String)exception.get(CS_ExceptionsPanel.PRESS_CURVE);
                        // An empty curve shows the no-curve text. A press-sync curve shows its
                        // series and midpoint joined by a space, or an invalid-curve message if
                        // either is not a String. The literal "none", in any case, is translated,
                        // and any other name is shown as is.
                        if (pressCurve.isEmpty()) {
                            value += Loc.translate("ie.summary.label.noCurve");
                        } else if (pressCurve.equalsIgnoreCase(CS_ExceptionsPanel.sPressSyncCurve)) {
                            Object series = exception.get("PressSyncSeries");
                            Object midPoint = exception.get("PressSyncMidPoint");
                            if (series instanceof String && midPoint instanceof String) {
                                value += ((String)series+" "+(String)midPoint);
                            } else {
                                value += Loc.translate("ie.separations.info.invalidPressSyncCurve");
                            }
                        } else if (pressCurve.equalsIgnoreCase("none")) {
                            value += Loc.translate("ie.separations.option.none");
                        } else {
                            value += pressCurve;
                        }
                    }
                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(value);
                    iTreeModel.insertNodeInto(node, iExceptionsNode, iExceptionsNode.getChildCount());
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Update Dot CleanUp nodes
     * 
     */
    private void updateDotCleanUp() {
        
        // A DotCleanUp value that is not a String leaves both the node text and its children
        // unchanged.
        if (((HS_OptionsModel)iModel).showDotCleanUp()) {
            Object value = iModel.getOption("DotCleanUp");
            if (value instanceof String) {
                String message;
                boolean showOptions = true;
                String enable = (String)value;
                // Only a literal "false", in any case, counts as off and hides the parameters. Any
                // other non-template value shows "yes", and a templated value is shown raw with
                // its parameters kept visible.
                if (!SmartName.ContainsTemplates(enable)) {
                    if (enable.equalsIgnoreCase("false")) {
                        enable = Loc.translate("ie.summary.value.no");
                        showOptions = false;
                    } else {
                        enable = Loc.translate("ie.summary.value.yes");
                    }
                }
                message =  Loc.translate("ie.postrip.label.DotCleanUp")+":  "+enable;
                iDotCleanUpNode.setUserObject(message);
                showDotCleanUpParameters(showOptions);// Don't show options , if enable is NO
                if (showOptions) {
                    updateDotCleanUpParameters();
                }
            }
        }
    }

    /**
     * Add or remove the isolationdistance and mindotsize to the iDotCleanUpNode node
     * 
     * @param aShow
     */
    private void showDotCleanUpParameters(boolean aShow) {

        if (((HS_OptionsModel)iModel).showDotCleanUp()) {
            // The pair is treated as attached if either child is present. They are always inserted
            // and removed together, at indexes 0 and 1, through the tree model so that the view is
            // notified.
            boolean isShown = iDotCleanUpNode.isNodeChild(iDCUDistanceNode) || iDotCleanUpNode.isNodeChild(iDCUMinDotSizeNode);
            if (aShow) {
                if (!isShown) {
                    int i = 0;
                    iTreeModel.insertNodeInto(iDCUDistanceNode, iDotCleanUpNode, i++);
                    iTreeModel.insertNodeInto(iDCUMinDotSizeNode, iDotCleanUpNode, i++);
                }
            } else { // Remove
                if (isShown) {
                    iTreeModel.removeNodeFromParent(iDCUDistanceNode);
                    iTreeModel.removeNodeFromParent(iDCUMinDotSizeNode);
                }
            }
        }
    }

    /**
     * Update the dot clean up parameter nodes, per separation or as single values
     */
    @SuppressWarnings("unchecked")
    private void updateDotCleanUpParameters() {
        
        if (((HS_OptionsModel)iModel).showDotCleanUp()) {
            Object value = iModel.getOption("DotCleanUpPerSeparation");
            iDotCleanUpNode.setUserObject(Loc.translate("ie.postrip.label.byseparation")+":  ");
            
            // Formatters
            PL_TPreferenceModel prefModel = PL_TPreferenceModel.getInstance();
            String unit;
            Integer precision;
            // Without a preference model the formatters fall back to millimetres with one decimal
            // place.
            if (prefModel != null) {
                unit = (String)prefModel.GetPreference("DIST_UNIT");
                precision = (Integer)prefModel.GetPreference("DIST_PREC");
            } else {
                unit = "mm";
                precision = 1;
            }
            HS_DotCleanUpTable.MindotFormatter minDotFormatter = new HS_DotCleanUpTable.MindotFormatter(unit, precision);
            HS_DotCleanUpTable.DistanceFormatter distanceFormatter = new HS_DotCleanUpTable.DistanceFormatter(unit, precision);
            
            if (value instanceof Vector) { //Process differents values
                // The old children are cleared and structure-changed events are fired before
                // rebuilding. This also detaches the fixed distance and min-dot nodes from
                // iDotCleanUpNode.
                iDCUMinDotSizeNode.removeAllChildren(); //remove previous values
                iDCUDistanceNode.removeAllChildren();
                iDotCleanUpNode.removeAllChildren();
                iTreeModel.nodeStructureChanged(iDCUMinDotSizeNode);
                iTreeModel.nodeStructureChanged(iDCUDistanceNode);
                iTreeModel.nodeStructureChanged(iDotCleanUpNode);
                int ij = 0;
                for (Hashtable<String, String>row : (Vector<Hashtable<String, String>>)value) {
                    // Only rows whose DotCleanUpSelected value is "true", in any case, get a node,
                    // and ij keeps the inserted ink nodes contiguous.
                    if ("true".equalsIgnoreCase(row.get("DotCleanUpSelected"))) {
                        String ink = row.get("Ink");
                        if (ink.isEmpty()) {
                            // The size counts all rows, selected or not. An unnamed ink reads
                            // "<other>" when the table has several rows and "<all>" when it is the
                            // only row.
                            if (((Vector<?>)value).size()>1) {
                                ink = "<"+Loc.translate("ie.postrip.value.other")+">";
                            } else {
                                ink = "<"+Loc.translate("ie.postrip.value.all")+">";
                            }
                        }
                        DefaultMutableTreeNode inkNode = new DefaultMutableTreeNode();
                        inkNode.setUserObject(ink);
                        // MindotSize
                        DefaultMutableTreeNode minDotSizeNode = new DefaultMutableTreeNode();
                        String mindotSize = minDotFormatter.getString(row);
                        minDotSizeNode.setUserObject(Loc.translate("ie.postrip.column.mindotSize") + ":  " + mindotSize);
                        // The minimum dot size goes in child 0 and the isolation distance in child
                        // 1 of each ink node.
                        inkNode.insert(minDotSizeNode, 0);
                        // IsolationDistance
                        DefaultMutableTreeNode isDistanceNode = new DefaultMutableTreeNode();
                        String isDistance = distanceFormatter.getString(row);
                        isDistanceNode.setUserObject(Loc.translate("ie.postrip.column.isolationDistance") + ":  " + isDistance);
                        inkNode.insert(isDistanceNode, 1);
                        iDotCleanUpNode.insert(inkNode, ij++);
                    }
                }
            } else { // Single values given as strings
                    // The single-value min dot size is shown exactly as stored, with no unit
                    // formatting.
                    value = iModel.getOption("DotCleanUpMinDotSize");
                    if (value instanceof String) {
                        String mindotSize = Loc.translate("ie.postrip.column.mindotSize") + ":  " + (String)value;
                        iDCUMinDotSizeNode.setUserObject(mindotSize);
                    }
                    value = iModel.getOption("DotCleanUpRuling");
                    if (value instanceof String) {
                        String isolationDistance = Loc.translate("ie.postrip.column.isolationDistance") + ":  ";
                        String ruling = (String)value;
                        // An empty ruling shows the printing-condition text. A templated ruling is
                        // shown raw.
                        if (ruling.isEmpty()) {
                            ruling =  Loc.translate("ie.printingcondition.value");
                            isolationDistance = isolationDistance + ruling;
                        } else if (!SmartName.ContainsTemplates(ruling)) {
                            // A numeric ruling is turned into a distance as 1000 divided by the
                            // ruling. For example, "150" gives 6.666…, which is then formatted
                            // through iDistanceFormat. A ruling of "0" gives Infinity, and
                            // non-numeric, non-template text makes Double.valueOf throw
                            // NumberFormatException, which is not caught here.
                            Double aRuling = 1000.0 / Double.valueOf(ruling);
                            isolationDistance = isolationDistance + iDistanceFormat.format(String.valueOf(aRuling));
                        } else {
                            isolationDistance = isolationDistance+ruling;
                        }
                        iDCUDistanceNode.setUserObject(isolationDistance);
                    }                    
                }            
            } 
    }

    /**
     * Option change listener
     * 
     */
    private class HS_SummaryPanelListener implements TGF_IOptionChangeListener {

        /**
         * Maps each changed option name to the one refresh it needs and then fires nodeChanged for
         * the affected node. The first six names are matched ignoring case, and the names from
         * ScreenAngleDirection onward are matched exactly.
         */
        public void optionChange(TGF_TOptionChangeEvent anEvent) {
            String option = anEvent.getOptionName();
            if (option.equalsIgnoreCase("SeamlessPrinting")) {
                // --- update the option ---
                updateBooleanOption("SeamlessPrinting", Loc.translate("ie.output.label.seamless"), iSeamlessNode, true);
            } else if (option.equalsIgnoreCase("SavePrintSimulations")) {
                updateBooleanOption("SavePrintSimulations", Loc.translate("ie.output.label.savePrintSimulations"), iSimulateViewNode, true);
            } else if (option.equalsIgnoreCase("ScreenSettingsFromFile")) {
                updateScreenSettingsFromFile();
                iTreeModel.nodeChanged(iPDFScreenSettingsNode);
            } else if (option.equalsIgnoreCase("Dotshape")) {
                updateDefaultDot();
                iTreeModel.nodeChanged(iDefaultDotNode);
            } else if (option.equalsIgnoreCase("AngleSet")) {
                updateAngleSet();
                iTreeModel.nodeChanged(iAngleSetNode);
            } else if (option.equalsIgnoreCase("Ruling")) {
                updateUnitOption("Ruling", iRulingFormat, Loc.translate("ie.summary.label.defaultRuling"), iDefaultRulingNode, true);
            } else if (option.equalsIgnoreCase("YellowMoire") || option.equalsIgnoreCase("YMSteps")) {
                updateYellowMoire();
                iTreeModel.nodeChanged(iYRulingNode);
            } else if (option.equals("ScreenAngleDirection")) {
                updateScreenAngleDirection();
                iTreeModel.nodeChanged(iScreenAngleDirectionNode);
                // The exceptions are rebuilt because each angle exception carries the direction
                // suffix chosen in convertExceptionsToNodes.
                updateExceptions(); //To show the Rotate CW or CCW adcive of each screen angle values
                iTreeModel.nodeChanged(iExceptionsNode);
            } else if (option.equals("ScreeningModel")) {
                updateScreeningModel();
                iTreeModel.nodeChanged(iScreeningModelNode);
            } else if (option.equals("ScreeningType")) {
                updateScreeningType();
                iTreeModel.nodeChanged(iScreeningTypeNode);
            } else if (option.equals("DotCleanUp"))  {
                updateDotCleanUp();
                iTreeModel.nodeChanged(iDotCleanUpNode);
            } else if (option.equals("DotCleanUpRuling"))  {
                // A ruling change refreshes all dot-clean-up parameters, because the distance
                // shown is derived from the ruling.
                updateDotCleanUpParameters();
                iTreeModel.nodeChanged(iDCUDistanceNode);
            } else if (option.equals("DotCleanUpMinDotSize") || option.equals("DotCleanUpMinDotSizeUnit") 
                            || option.equals("DotCleanUpPerSeparation"))  { //add the dot clean up per sepration
                // The per-separation table, the min dot size and its unit all feed the same
                // rebuild, so each of them triggers a full parameter refresh.
                updateDotCleanUpParameters();
                iTreeModel.nodeChanged(iDCUMinDotSizeNode);
            }
        }
    }
}
