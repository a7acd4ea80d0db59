/*
 * Builds the binding tab: a saddle-stitching group on the left and a register-edge radio group
 * beside it, both bound to the one TGF_IOptions model given to the constructor. The inner group is
 * a non-static class, so each control it builds reads the outer panel's iModel. Each control is
 * tied to a model key such as StapleShape, WireGauge, StitchPositions or RegEdge. update() passes
 * on to both groups, launch() only to the inner one, and both do nothing when the model is null.
 */
package com.ralletor.bg.print.impose.imp2pp.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * class Binding Panel
 * this retrieves the base panel used by the binding tab and sets the model of stich and edges
 *
 */
class IMP2PP_BindingPanel extends JPanel {
    private static final long serialVersionUID = 4810424141394270689L;
    //Parts
    private IMP2PP_SaddlestitchingPanel iSaddlestitchingPanel = null;
    private TGC_TRadioGroup             iRegEdgePanel = null;

    //Model
    private TGF_IOptions                iModel;

    //Localization Strings
    private static final String sSaddleStitchingPanelCapLoc = "imp2pp.stitching.caption.Saddlestitch";
    private static final String sStapleShapeCapLoc          = "imp2pp.stitching.caption.StapleShape";
    private static final String sStitchPos1Loc              = "imp2pp.stitching.caption.StitchPos1";
    private static final String sStitchPos2Loc              = "imp2pp.stitching.caption.StitchPos2";
    private static final String sStitchPos3Loc              = "imp2pp.stitching.caption.StitchPos3";
    private static final String sStitchPos4Loc              = "imp2pp.stitching.caption.StitchPos4";
    private static final String sStitchPos5Loc              = "imp2pp.stitching.caption.StitchPos5";
    private static final String sStitchPos6Loc              = "imp2pp.stitching.caption.StitchPos6";

    //Model Strings
    private static final String sStitchWidthKey             = "StitchWidth";
    private static final String sWireGaugeKey               = "WireGauge";
    private static final String sWireBrandKey               = "WireBrand";
    /**
     * Shared by all six stitch-position fields, which tell their values apart by a slot index into
     * iStitchOptions rather than by key.
     */
    private static final String sStitchPosKey               = "StitchPositions";
    private static final String sStapleShapeKey             = "StapleShape";

    //Model Combo Box Values
    private static final String sStapleShape1Val            = "Crown";
    /**
     * Model values stored under sStapleShapeKey; getStapleShapeCB adds them in this order, and the
     * combo box pairs each one by index with an entry of sChoicesLoc and sStapleShapeIcons.
     */
    private static final String sStapleShape2Val            = "Overlap";
    private static final String sStapleShape3Val            = "Butted";
    private static final String sStapleShape4Val            = "ClinchOut";
    private static final String sStapleShape5Val            = "Eyelet";

    //Staple Shape Combo Box Localization Strings
    private static final String sStapleShape1Loc            = "imp2pp.stitching.stapleShape.Crown";
    private static final String sStapleShape2Loc            = "imp2pp.stitching.stapleShape.Overlap";
    private static final String sStapleShape3Loc            = "imp2pp.stitching.stapleShape.Butted";
    private static final String sStapleShape4Loc            = "imp2pp.stitching.stapleShape.ClinchOut";
    private static final String sStapleShape5Loc            = "imp2pp.stitching.stapleShape.Eyelet";

    //Staple Shape Combo Box Icons
    private static final String sStapleShapeCrownIconName 		= "staple_crown";
    private static final String sStapleShapeOverlapIconName 	= "staple_overlap";
    private static final String sStapleShapeButtedIconName 		= "staple_butted";
    private static final String sStapleShapeClinchoutIconName 	= "staple_clinchout";
    private static final String sStapleShapeEyeletIconName 		= "staple_eyelet";

    //Info Label Localization Strings
    private static final String sStitchWidthLoc             = "imp2pp.stitching.caption.StitchWidth";
    private static final String sWireGaugeLoc               = "imp2pp.stitching.caption.WireGauge";
    private static final String sWireBrandLoc               = "imp2pp.stitching.caption.WireBrand";
    private static final String sInfolabel1Loc              = "imp2pp.stitching.caption.info1";
    private static final String sInfolabel2Loc              = "imp2pp.stitching.caption.info2";
    private static final String sRegEdgePanelCapLoc         = "imp2pp.binding.caption.RegEdge";

    //Icon Names
    private static final String sInfoIconName           = "get_info_small";


    //Number of columns of the numeric edit fields
    private static final int   sNumEditCol                  = 3;

    //Staple shape captions and icons
    private static final  String[] sChoicesLoc  = {Loc.translate(sStapleShape1Loc),
                                                   Loc.translate(sStapleShape2Loc),
                                                   Loc.translate(sStapleShape3Loc),
                                                   Loc.translate(sStapleShape4Loc),
                                                   Loc.translate(sStapleShape5Loc) };
    /**
     * Like sChoicesLoc above, this is built once when the class is initialized, so captions are
     * translated in the locale active at that moment and the icons are created a single time for
     * every panel instance.
     */
    private static final Icon[] sStapleShapeIcons  = {new BG_TImageIcon(sStapleShapeCrownIconName),
                                                      new BG_TImageIcon(sStapleShapeOverlapIconName),
                                                      new BG_TImageIcon(sStapleShapeButtedIconName),
                                                      new BG_TImageIcon(sStapleShapeClinchoutIconName),
                                                      new BG_TImageIcon(sStapleShapeEyeletIconName) };

    //Values for register edge
    private static final String[] sRegEdgeValues = {"Auto", "FIHead", "FIFoot"};
    /**
     * Pairs with sRegEdgeValues by index, so Auto, FIHead and FIFoot take the caption keys in the
     * same positions.
     */
    private static final String[] sRegEdgeCaps = {"imp2pp.binding.caption.RegEdge.Auto", "imp2pp.binding.caption.RegEdge.FIHead", "imp2pp.binding.caption.RegEdge.FIFoot"};

    /**
     * Constructor for Binding panel
     *
     * @param aModel the options model backing the panel's controls
     */
    public IMP2PP_BindingPanel(TGF_IOptions aModel) {
        super();

        //Set up model
        iModel = aModel;

        //Create panel
        createBindingPanel();
    }


    /**
     * This function sets the core binding panel preferences
     */
    private void createBindingPanel()
    {
        // Every control built below reads iModel, so this relies on the constructor assigning the
        // model before calling it.
        JLabel iSeparatorLabel = new JLabel();
        JLabel iSpacerLabel = new JLabel();
        GridBagConstraints iSeparatorGridBagConstraints = new GridBagConstraints();
        GridBagConstraints iSpacerGridBagConstraints = new GridBagConstraints();
        GridBagConstraints iSaddleStitchingPanelGridBagConstraints = new GridBagConstraints();
        GridBagConstraints iRegEdgeTGrpGrdBagCstrnts = new GridBagConstraints();

        //apply the layout settings and preferences
        setLayout(new GridBagLayout());
        // The saddle-stitching group takes columns 0 and 1 of row 1 at its preferred size (fill
        // NONE), anchored to the left edge.
        iSaddleStitchingPanelGridBagConstraints.gridx = 0;
        iSaddleStitchingPanelGridBagConstraints.gridy = 1;
        iSaddleStitchingPanelGridBagConstraints.gridheight = 1;
        iSaddleStitchingPanelGridBagConstraints.gridwidth = 2;
        iSaddleStitchingPanelGridBagConstraints.ipadx = 3;
        iSaddleStitchingPanelGridBagConstraints.ipady = 3;
        iSaddleStitchingPanelGridBagConstraints.anchor = GridBagConstraints.WEST;
        iSaddleStitchingPanelGridBagConstraints.fill = GridBagConstraints.NONE;
        iSaddleStitchingPanelGridBagConstraints.weighty = 0;
        iSaddleStitchingPanelGridBagConstraints.insets = new Insets(5, 0, 0, 0);
        setPreferredSize(new Dimension(200, 146));
        // The empty spacer label gives column 2 a weightx of 10, so that column takes nearly all
        // extra width when the panel is wider than its content.
        iSpacerGridBagConstraints.gridx = 2;
        iSpacerGridBagConstraints.gridy = 1;
        iSpacerGridBagConstraints.weightx = 10.0;
        iSpacerLabel.setText("");
        // The empty label in row 2 holds the only positive weighty in this panel, so extra height
        // goes below row 1 and the groups stay at the top.
        iSeparatorGridBagConstraints.gridx = 1;
        iSeparatorGridBagConstraints.gridy = 2;
        iSeparatorGridBagConstraints.weighty = 3.0;
        iSeparatorLabel.setText("");

        //adds the panels to the TGroup
        iSaddlestitchingPanel = new IMP2PP_SaddlestitchingPanel();
        add(iSaddlestitchingPanel, iSaddleStitchingPanelGridBagConstraints);
        add(iSpacerLabel, iSpacerGridBagConstraints);
        add(iSeparatorLabel, iSeparatorGridBagConstraints);

        //Register Edge Panel
        iRegEdgePanel = new TGC_TRadioGroup(iModel, "RegEdge", sRegEdgeValues, sRegEdgeCaps, Loc.translate(sRegEdgePanelCapLoc));
        // Placed in column 2 of row 1, the column widened by the spacer's weight; fill HORIZONTAL
        // stretches it across that width and NORTH keeps it at the top of the row.
        iRegEdgeTGrpGrdBagCstrnts.gridx = 2;
        iRegEdgeTGrpGrdBagCstrnts.gridy = 1;
        iRegEdgeTGrpGrdBagCstrnts.gridheight = 1;
        iRegEdgeTGrpGrdBagCstrnts.gridwidth = 1;
        iRegEdgeTGrpGrdBagCstrnts.ipadx = 3;
        iRegEdgeTGrpGrdBagCstrnts.ipady = 3;
        iRegEdgeTGrpGrdBagCstrnts.anchor = GridBagConstraints.NORTH;
        iRegEdgeTGrpGrdBagCstrnts.fill = GridBagConstraints.HORIZONTAL;
        iRegEdgeTGrpGrdBagCstrnts.weighty = 0;
        iRegEdgeTGrpGrdBagCstrnts.insets = new Insets(5, 0, 0, 0);
        add(iRegEdgePanel, iRegEdgeTGrpGrdBagCstrnts);

    }

    /**
     * updates the SaddleStitchingPanel and the register edge panel
     */
    public void update()
    {
        // A null model leaves every control untouched; otherwise the saddle-stitching group is
        // refreshed first, then the register-edge radio group.
        if (iModel != null)
        {
            this.iSaddlestitchingPanel.update();
            this.iRegEdgePanel.update();
        }
    }

    /**
     * launches the SaddleStitchingPanel
     */
    public void launch()
    {
        // Only the saddle-stitching group is launched, and its launch() has an empty body, so this
        // call changes nothing on screen.
        if (iModel != null)
        {
            this.iSaddlestitchingPanel.launch();
        }
    }


    /**
     * Sets up Saddle Stitching Panel
     */
    private class IMP2PP_SaddlestitchingPanel extends BG_TGroup
    {
        private static final long serialVersionUID = -4452554990360354567L;

        //Components
        private TGC_TComboBox     iStapleShapeCB = null;

        /**
         * Created in createSaddleStitchingPanel, so they stay null until the constructor has run
         * it; update() calls them without a null check.
         */
        private IMP2PP_NumericEdit iStitchWidthT = null;
        private IMP2PP_NumericEdit iWireGaugeT	 = null;
        private TGC_TTextField     iWireBrandT	 = null;
        private IMP2PP_NumericEdit iStitchPos1T	 = null;
        private IMP2PP_NumericEdit iStitchPos2T	 = null;
        private IMP2PP_NumericEdit iStitchPos3T	 = null;
        private IMP2PP_NumericEdit iStitchPos4T	 = null;
        private IMP2PP_NumericEdit iStitchPos5T	 = null;
        private IMP2PP_NumericEdit iStitchPos6T	 = null;

        /**
         * Passed to all six stitch-position fields together with their slot index 0 to 5;
         * Vector(6) only sets the initial capacity, and the vector starts with no elements.
         */
        private Vector             iStitchOptions = new Vector(6);

        /**
         * Sets the layout of the SaddleStitchingPanel
         * uses GridBagLayout
         */
        public IMP2PP_SaddlestitchingPanel()
        {
            // The translated saddle-stitch caption becomes the group title before the controls are
            // laid out.
            super(Loc.translate(sSaddleStitchingPanelCapLoc));
            createSaddleStitchingPanel();
        }

        /**
         * Updates the models for the components of the SaddleStitchingPanel
         */
        public void update()
        {
            // Refreshes the controls in display order: staple shape, stitch width, wire gauge,
            // wire brand, then the six stitch positions; each stitch step reads slots 0 to 5 of
            // iStitchOptions with get, which throws if the vector holds fewer elements.
            iStapleShapeCB.update();
            iStitchWidthT.update();
            iWireGaugeT.update();
            iWireBrandT.update();

            iStitchPos1T.update();
            System.out.println(iStitchOptions.get(0).toString());

            iStitchPos2T.update();
            System.out.println(iStitchOptions.get(1).toString());

            iStitchPos3T.update();
            System.out.println(iStitchOptions.get(2).toString());

            iStitchPos4T.update();
            System.out.println(iStitchOptions.get(3).toString());

            iStitchPos5T.update();
            System.out.println(iStitchOptions.get(4).toString());

            iStitchPos6T.update();
            System.out.println(iStitchOptions.get(5).toString());
        }

        /**
         * launch doesnt do anything for this tab
         */
        public void launch()
        {

        }

        /**
         * This creates the saddle stitching panel
         */
        private void createSaddleStitchingPanel()
        {
            // Lays out a four-column grid: column 0 holds captions, column 1 the input fields, and
            // columns 2 and 3 only empty labels whose weights share out spare width. Rows 0 to 9
            // hold the controls, rows 10 to 12 a footer.
            JLabel              iStapleShapeCapL     = new JLabel();
            GridBagConstraints  iStapleShapeCapLCstrnts = new GridBagConstraints();
            GridBagConstraints  iStapleShapeCBCstrnts   = new GridBagConstraints();
            GridBagConstraints  iInfoCapLCstntrs       = new GridBagConstraints();
            GridBagConstraints  iInfoCBCstntrs         = new GridBagConstraints();

            // Template for every caption in column 0; only gridy changes from row to row.
            iInfoCapLCstntrs.gridx   = 0;
            iInfoCapLCstntrs.anchor  = GridBagConstraints.WEST;
            iInfoCapLCstntrs.weightx = 0.8;
            iInfoCapLCstntrs.insets  = new Insets(0,5,0,0);
            iInfoCapLCstntrs.fill    = GridBagConstraints.HORIZONTAL;

            // Template for the field column; gridx, gridwidth and weightx are changed in place for
            // a few rows and set back afterwards.
            iInfoCBCstntrs.gridx   = 1;
            iInfoCBCstntrs.anchor  = GridBagConstraints.WEST;
            iInfoCBCstntrs.weightx = 0.5;
            iInfoCBCstntrs.gridwidth = 1;
            iInfoCBCstntrs.insets    = new Insets(2,0,2,0);
            iInfoCBCstntrs.fill      = GridBagConstraints.HORIZONTAL;

            setLayout(new GridBagLayout());
            setPreferredSize(new Dimension(360, 330));
            setComponentOrientation(ComponentOrientation.UNKNOWN);
            iStapleShapeCapLCstrnts.gridx = 0;
            iStapleShapeCapLCstrnts.gridy = 0;
            iStapleShapeCapLCstrnts.anchor = GridBagConstraints.WEST;
            iStapleShapeCapLCstrnts.weightx = 0.5;
            iStapleShapeCapLCstrnts.insets = new Insets(0, 5, 0, 0);
            iStapleShapeCapLCstrnts.fill = GridBagConstraints.HORIZONTAL;
            iStapleShapeCapL.setText(Loc.translate(sStapleShapeCapLoc));
            iStapleShapeCapL.setHorizontalAlignment(SwingConstants.LEADING);
            iStapleShapeCapL.setPreferredSize(new Dimension(64, 20));
            iStapleShapeCBCstrnts.gridx = 1;
            iStapleShapeCBCstrnts.gridy = 0;
            iStapleShapeCBCstrnts.weightx = 1.0;
            iStapleShapeCBCstrnts.fill = GridBagConstraints.HORIZONTAL;
            iStapleShapeCBCstrnts.anchor = GridBagConstraints.WEST;
            // Spans columns 1 and 2, so the combo box, whose preferred width is only 10, is
            // stretched by fill HORIZONTAL across both.
            iStapleShapeCBCstrnts.gridwidth = 2;
            iStapleShapeCBCstrnts.insets = new Insets(2,0,2,0);

            add(iStapleShapeCapL, iStapleShapeCapLCstrnts);
            add(getStapleShapeCB(), iStapleShapeCBCstrnts);

            JLabel iStitchWidthCapL = new JLabel();
            JLabel iWireGaugeCapL = new JLabel();
            JLabel iWireBrandCapL = new JLabel();
            JLabel iNbrStitchesCapL1 = new JLabel(Loc.translate(sStitchPos1Loc));
            JLabel iNbrStitchesCapL2 = new JLabel(Loc.translate(sStitchPos2Loc));
            JLabel iNbrStitchesCapL3 = new JLabel(Loc.translate(sStitchPos3Loc));
            JLabel iNbrStitchesCapL4 = new JLabel(Loc.translate(sStitchPos4Loc));
            JLabel iNbrStitchesCapL5 = new JLabel(Loc.translate(sStitchPos5Loc));
            JLabel iNbrStitchesCapL6 = new JLabel(Loc.translate(sStitchPos6Loc));

            iStitchWidthT = new IMP2PP_NumericEdit(iModel, sStitchWidthKey,sNumEditCol);
            iWireGaugeT   = new IMP2PP_NumericEdit(iModel, sWireGaugeKey,sNumEditCol);
            iWireBrandT   = new TGC_TTextField(iModel, sWireBrandKey);

            // All six share one model key and the iStitchOptions vector; the last argument picks
            // each field's slot, so the order of these calls decides which caption row maps to
            // which slot.
            iStitchPos1T  = new IMP2PP_NumericEdit(iModel, sStitchPosKey, sNumEditCol, true, iStitchOptions, 0);
            iStitchPos2T  = new IMP2PP_NumericEdit(iModel, sStitchPosKey, sNumEditCol, true, iStitchOptions, 1);
            iStitchPos3T  = new IMP2PP_NumericEdit(iModel, sStitchPosKey, sNumEditCol, true, iStitchOptions, 2);
            iStitchPos4T  = new IMP2PP_NumericEdit(iModel, sStitchPosKey, sNumEditCol, true, iStitchOptions, 3);
            iStitchPos5T  = new IMP2PP_NumericEdit(iModel, sStitchPosKey, sNumEditCol, true, iStitchOptions, 4);
            iStitchPos6T  = new IMP2PP_NumericEdit(iModel, sStitchPosKey, sNumEditCol, true, iStitchOptions, 5);


            iStitchWidthCapL.setText(Loc.translate(sStitchWidthLoc));
            iWireGaugeCapL.setText(Loc.translate(sWireGaugeLoc));
            iWireBrandCapL.setText(Loc.translate(sWireBrandLoc));

            //caption and field rows
            iInfoCapLCstntrs.gridy = 1;
            // GridBagLayout stores a copy of the constraints when a component is added, so the
            // same objects can be changed and reused for later rows.
            add(iStitchWidthCapL, iInfoCapLCstntrs);
            iInfoCBCstntrs.gridy = 1;
            add(iStitchWidthT, iInfoCBCstntrs);
            // The empty labels in columns 2 and 3 exist only to give those columns weights of 1.0
            // and 3.0; placed once in row 1, they set the column weights for the whole grid.
            iInfoCBCstntrs.gridx = 2;
            iInfoCBCstntrs.weightx = 1.0;
            add(new JLabel(), iInfoCBCstntrs);
            iInfoCBCstntrs.gridx = 3;
            iInfoCBCstntrs.weightx = 3.0;
            add(new JLabel(), iInfoCBCstntrs);
            iInfoCapLCstntrs.gridy = 2;
            add(iWireGaugeCapL, iInfoCapLCstntrs);
            // The filler labels left gridx at 3 and weightx at 3.0, so both are put back before
            // the wire gauge field.
            iInfoCBCstntrs.gridx = 1;
            iInfoCBCstntrs.gridy = 2;
            iInfoCBCstntrs.weightx = 0.5;
            add(iWireGaugeT, iInfoCBCstntrs);
            iInfoCapLCstntrs.gridy = 3;
            add(iWireBrandCapL, iInfoCapLCstntrs);
            iInfoCBCstntrs.gridy = 3;
            // The wire brand field spans columns 1 and 2; gridwidth returns to 1 right after, so
            // the stitch rows stay one column wide.
            iInfoCBCstntrs.gridwidth = 2;
            add(iWireBrandT, iInfoCBCstntrs);
            iInfoCBCstntrs.gridwidth = 1;

            //NumberStitches
            iInfoCapLCstntrs.gridy = 4;
            // Rows 4 to 9 pair caption n with stitch field n, in the same order as their slots.
            add(iNbrStitchesCapL1, iInfoCapLCstntrs);
            iInfoCBCstntrs.gridy = 4;
            add(iStitchPos1T, iInfoCBCstntrs);

            iInfoCapLCstntrs.gridy = 5;
            add(iNbrStitchesCapL2, iInfoCapLCstntrs);
            iInfoCBCstntrs.gridy = 5;
            add(iStitchPos2T, iInfoCBCstntrs);

            iInfoCapLCstntrs.gridy = 6;
            add(iNbrStitchesCapL3, iInfoCapLCstntrs);
            iInfoCBCstntrs.gridy = 6;
            add(iStitchPos3T, iInfoCBCstntrs);

            iInfoCapLCstntrs.gridy = 7;
            add(iNbrStitchesCapL4, iInfoCapLCstntrs);
            iInfoCBCstntrs.gridy = 7;
            add(iStitchPos4T, iInfoCBCstntrs);

            iInfoCapLCstntrs.gridy = 8;
            add(iNbrStitchesCapL5, iInfoCapLCstntrs);
            iInfoCBCstntrs.gridy = 8;
            add(iStitchPos5T, iInfoCBCstntrs);

            iInfoCapLCstntrs.gridy = 9;
            add(iNbrStitchesCapL6, iInfoCapLCstntrs);
            iInfoCBCstntrs.gridy = 9;
            add(iStitchPos6T, iInfoCBCstntrs);

            //Set up footer
            GridBagConstraints	iLabel1Constraint = new GridBagConstraints();
            // The footer spans all four columns: a separator in row 10 with weighty 0.5, the only
            // vertical weight in this group, so spare height collects there; then two info lines
            // in rows 11 and 12.
            iLabel1Constraint.gridx 	= 0;
            iLabel1Constraint.gridy  	= 10;
            iLabel1Constraint.gridwidth = 4;
            iLabel1Constraint.weighty  	= 0.5;
            iLabel1Constraint.anchor   	= GridBagConstraints.WEST;
            iLabel1Constraint.insets 	= new Insets(10, 0, 5, 0);
            iLabel1Constraint.fill      = GridBagConstraints.HORIZONTAL;

            // The icon-text gap is set to zero, so the two leading spaces in the text are what
            // separate the icon from the caption.
            JLabel iInfoL1 = new JLabel("  " + Loc.translate(sInfolabel1Loc), new BG_TImageIcon(sInfoIconName), JLabel.LEFT);
            iInfoL1.setIconTextGap(0);

            add(new JSeparator(SwingConstants.HORIZONTAL), iLabel1Constraint);
            iLabel1Constraint.insets = new Insets(0, 5, 0, 0);
            iLabel1Constraint.gridy  = 11;
            iLabel1Constraint.weighty = 0;
            add(iInfoL1, iLabel1Constraint);

            iLabel1Constraint.insets = new Insets(0, 5, 10, 0);
            iLabel1Constraint.gridy  = 12;
            add(new JLabel("      " + Loc.translate(sInfolabel2Loc)),iLabel1Constraint);
        }

        /**
         * retrieves the StapleShape
         *
         * @return the staple shape combo box
         */
        private TGC_TComboBox getStapleShapeCB() {
            // Values go in the same order as sChoicesLoc and sStapleShapeIcons, so position i
            // gives the caption and icon shown for value i.
            Vector optMV = new Vector(5);
            optMV.addElement(sStapleShape1Val);
            optMV.addElement(sStapleShape2Val);
            optMV.addElement(sStapleShape3Val);
            optMV.addElement(sStapleShape4Val);
            optMV.addElement(sStapleShape5Val);
            // Assigns the iStapleShapeCB field as a side effect, which update() relies on;
            // createSaddleStitchingPanel calls this once while building the group.
            iStapleShapeCB = new IMP2PP_ComboBox(iModel, sStapleShapeKey, optMV, sChoicesLoc, sStapleShapeIcons);
            iStapleShapeCB.setPreferredSize(new Dimension(10, 20));
            // Selects Crown (index 0) when the combo box is built; five visible rows show every
            // shape without scrolling.
            iStapleShapeCB.setSelectedIndex(0);
            iStapleShapeCB.setMaximumRowCount(5);
            return iStapleShapeCB;
        }
    }

}
