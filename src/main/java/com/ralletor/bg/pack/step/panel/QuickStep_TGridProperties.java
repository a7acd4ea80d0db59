/*
 * A modal option dialog that edits the options of one grid, held in a Hashtable. The inner model
 * wraps that same table, so edits change the caller's object in place. Construction fills in
 * default stagger and head-turn values and builds three titled panels (station, geometry, stagger)
 * whose widgets are bound to model keys. It then runs staggerChanged and maskChanged to set the
 * first enabled states. ModelListener reruns those two methods whenever StaggerDirection or Mask
 * is set. yes() commits the edits, strips unused keys through cleanup and hands over to the base
 * dialog.
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.tgc.TGC_T3DRadioGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.TitledBorder;

/**
 * The dialog will show all the properties of one station, reachable via the grid properties panel.
 */
public class QuickStep_TGridProperties extends BG_TOptionDialog
{
    /**
     * Caller's controller; initialize also copies it into iLocalFormulaController, so both fields
     * hold the same object.
     */
    private QuickStep_TFormulaController iFormulaController;
    /**
     * Passed to every file, formula and stagger field built in build, and the source of the SN
     * model for the two template text fields.
     */
    private QuickStep_TFormulaController iLocalFormulaController;
    /**
     * Wraps the caller's option table; every bound widget reads and writes through it, and cleanup
     * edits it before yes returns.
     */
    private QuickStep_TGridPropertiesModel iModel;
    /**
     * The staggerAmount value
     */
    private TGC_TStaggerUnitField iNE_StaggerAmount;
    /**
     * The frequency value
     */
    private QuickStep_TFormattedTemplateTextField iNE_StaggerFreq;
    /**
     * The group size value
     */
    private QuickStep_TFormattedTemplateTextField iNE_StaggerGroupSize;
    /**
     * The staggerContinuous checkbox
     */
    private TGC_TCheckBox iCB_StaggerCont;
    /**
     * The staggerUpDown checkbox
     */
    private TGC_TCheckBox iCB_StaggerUpDown;
    /**
     * The labels we need to enable/disable
     */
    private JLabel iRestartLbl1;
    /**
     * Trailing part of the restart caption, placed after the frequency field; staggerChanged
     * enables it with the other stagger controls.
     */
    private JLabel iRestartLbl2;
    /**
     * Icon beside the stagger amount; staggerChanged swaps it between the row and column distance
     * images.
     */
    private JLabel iAmountLbl;
    private JLabel iGroupSizeLbl1;
    /**
     * Unit placed after the group size; staggerChanged sets its text to rows or columns to match
     * the direction.
     */
    private JLabel iGroupSizeLbl2;

    /**
     * Placed only when dieShape is false, but always created; maskChanged enables it only when a
     * mask other than index 0 is chosen.
     */
    private QuickStep_TFormulaField iBleed;
    /**
     * Left and right bleed are placed only when dieShape is true; like iBleed, they are always
     * created, updated and enabled or disabled.
     */
    private QuickStep_TFormulaField iLeftBleed;
    private QuickStep_TFormulaField iRightBleed;
    /**
     * Bound to model key "Mask"; its selected index is all that maskChanged looks at.
     */
    private TGC_TComboBox           iMask;
    /**
     * Index 0 ("UNDEFINED") counts as no mask in maskChanged, so the order of this array matters.
     */
    private final String[]          MaskValues = {"UNDEFINED", "BORDERS"}; // values are used in iModel as the selected data
    /**
     * Must stay parallel to MaskValues: entry i is the text shown for value i.
     */
    private final String[]          LocalisedMaskValues = {Loc.translate("quickstep.mask.none"),Loc.translate("quickstep.mask.borders")}; // localized values for the combo list
    /**
     * Index-matched to the head-turn values 0, 2, 4, 6 built in build.
     */
    private final String[] HeadTurnIcons =  {
            "turn_head_no",
            "turn_head_row",
            "turn_head_column",
            "turn_head_row_column"};
    /**
     * Parallel to StaggerValues: entry i is the icon for direction value i.
     */
    private final String[] StaggerIcons =  {
            "stagger_no",
            "stagger_columns",
            "stagger_rows"};
    // stagger direction values are kept as strings
    private final String[] StaggerValues =  {
            "no",
            "col",
            "row"};

    /**
     * The constructor is called to show the dialog
     * @param parent
     *            parent window
     * @param options
     *            all properties of the TGrid
     * @param parentFormulaControler
     *            used to get whether it is selected Templates
     * @param gridNumber
     *            the grid number
     * @param correctIcon
     *            two-letter corner code selecting the start position icons
     * @param dieShape
     *            whether die shape icons and left/right bleed fields are shown
     */
    public QuickStep_TGridProperties(Window parent, Hashtable<String, Object> options,
            QuickStep_TFormulaController parentFormulaControler, int gridNumber, String correctIcon, Boolean dieShape)
    {
        // The grid number is passed to the translation so it can appear in the title.
        super(parent, Loc.translate("quickstep.gridproperty.title", gridNumber));
        // Modal, so while shown it blocks input to other windows until yes or cancel closes it.
        setModal(true);
        // Needs the dialog from super to exist, since build adds content and buttons to it.
        initialize(options, parentFormulaControler, correctIcon, dieShape);
    }

    /*
     * The new options are given on call: super.yes will set them as result and dispose the window
     */
    public void yes()
    {
        // Commit first so text still being edited reaches the model before cleanup reads it.
        BG_TSwingUtilities.commitWindow(this);
        // The two template fields are saved explicitly, so their typed values are in the table
        // before cleanup runs.
        iNE_StaggerFreq.Save();
        iNE_StaggerGroupSize.Save();

        // Must follow the commits: it drops every stagger key when the direction is "no", and
        // drops headTurn when it is 0.
        iModel.cleanup(); //That way the options are cleant for sending
        // Writes the final table to standard output.
        iModel.print();
        // Per the note above, the base class records the result and disposes the window.
        super.yes();
    }

    /**
     * Initializes the model and calls a function to build the UI
     * @param options
     * @param parentFormulaControler
     */
    private void initialize(Hashtable<String, Object> options, QuickStep_TFormulaController parentFormulaControler, String correctIcon, Boolean dieShape)
    {
        setResizable(true);
        iFormulaController = parentFormulaControler;
        // Both controller fields point to the same object.
        iLocalFormulaController = iFormulaController;
        // The model constructor writes defaults straight into the caller's table, so the caller
        // sees them even on cancel.
        iModel = new QuickStep_TGridPropertiesModel(options);
        // build needs iModel, because every widget binds to it.
        build(correctIcon, dieShape);

        this.setSize(300, 700);
        // pack replaces the 300x700 size with the preferred size of the built content.
        this.pack();
        // Sets the first enabled states; ModelListener reacts only to later changes.
        // staggerChanged needs a String StaggerDirection in the model.
        staggerChanged();
        maskChanged();
    }

    /**
     * Build the TGridProperties dialog
     */
    private void build(String correctIcon, Boolean dieShape)
    {
        // Kept local because nothing outside build uses them once update has loaded their values.
        QuickStep_TFileField NE_FileField; // represents the file path/spec
        QuickStep_TFormulaField NE_VOffs;
        QuickStep_TFormulaField NE_HOffs;
        QuickStep_TFormulaField NE_VCount;
        QuickStep_TFormulaField NE_HCount;
        QuickStep_TFormulaField NE_VStep;
        QuickStep_TFormulaField NE_HStep;
        QuickStep_TFormulaField NE_Angle;


        // First put all the content in the panel, the panel will be added to the window at the end
        NE_FileField = new QuickStep_TFileField(iLocalFormulaController, iModel, "FileSpec", 20);
        // Each field is bound to the model key named by its string argument.
        NE_VOffs = new QuickStep_TFormulaField(iLocalFormulaController, iModel, "VOffset", 10);
        NE_HOffs = new QuickStep_TFormulaField(iLocalFormulaController, iModel, "HOffset", 10);
        NE_VCount = new QuickStep_TFormulaField(iLocalFormulaController, iModel, "VCount", 10);
        NE_HCount = new QuickStep_TFormulaField(iLocalFormulaController, iModel, "HCount", 10);
        NE_VStep = new QuickStep_TFormulaField(iLocalFormulaController, iModel, "VStep", 10);
        NE_HStep = new QuickStep_TFormulaField(iLocalFormulaController, iModel, "HStep", 10);
        NE_Angle = new QuickStep_TFormulaField(iLocalFormulaController, iModel, "Angle", 10);

        // All three bleed fields are created whatever dieShape is, so maskChanged and the update
        // calls can always reach them.
        iLeftBleed = new QuickStep_TFormulaField(iLocalFormulaController, iModel, "LeftBleed", 10);
        iRightBleed = new QuickStep_TFormulaField(iLocalFormulaController, iModel, "RightBleed", 10);
        iBleed = new QuickStep_TFormulaField(iLocalFormulaController, iModel, "Bleed", 10);

        Vector<String> maskvalues = new Vector<String>(2);
        maskvalues.add(MaskValues[0]);
        maskvalues.add(MaskValues[1]);
        // The combo stores the MaskValues entry in the model and shows the localized text at the
        // same index.
        iMask = new TGC_TComboBox(iModel, "Mask", maskvalues, LocalisedMaskValues);

        // Builds 0, 2, 4, 6 (j=0→0, 1→2, 2→4, 3→6), paired by index with HeadTurnIcons; the
        // model's default headTurn of 0 selects the first button.
        Integer HeadTurnValues[] = new Integer[4];
        for(int j=0;j< 4;j++){
            HeadTurnValues[j] = 2*j;
        }
        TGC_T3DRadioGroup headTurn = new TGC_T3DRadioGroup(iModel, "headTurn", HeadTurnValues, HeadTurnIcons);
        // Direction values are strings ("no", "col", "row"), which staggerChanged and cleanup
        // compare against.
        TGC_T3DRadioGroup staggerDir = new TGC_T3DRadioGroup(iModel, "StaggerDirection", StaggerValues, StaggerIcons);
        iNE_StaggerAmount = new TGC_TStaggerUnitField(iLocalFormulaController, iModel);
        iNE_StaggerGroupSize= new QuickStep_TFormattedTemplateTextField(iModel, "StaggerGroupSize", iLocalFormulaController.getSNModel(), 20);
        iNE_StaggerFreq = new QuickStep_TFormattedTemplateTextField(iModel, "StaggerFrequency", iLocalFormulaController.getSNModel(), 20);
        
        // One format instance is shared by the group size and frequency fields, and it parses
        // whole numbers only.
        SN_TUnitFormat onedigitGroup = new SN_TUnitFormat("percent_one","percent_one","");
        onedigitGroup.setParseIntegerOnly(true);
        iNE_StaggerGroupSize.setFormat(onedigitGroup);
        // Typed as an unsigned 8-bit integer, as is the frequency below.
        iNE_StaggerGroupSize.setTypeInfo(new AT_TSimpleType(AT_TSimpleType.Type.UInt8));

        iNE_StaggerFreq.setFormat(onedigitGroup);
        iNE_StaggerFreq.setTypeInfo(new AT_TSimpleType(AT_TSimpleType.Type.UInt8));

        // Both checkboxes are bound to model keys and get false as their default.
        iCB_StaggerCont = new TGC_TCheckBox(iModel, Loc.translate("quickstep.gridproperty.caption.staggercont"), "StaggerContinuous", false);
        iCB_StaggerUpDown = new TGC_TCheckBox(iModel, Loc.translate("quickstep.gridproperty.caption.staggerupdown"), "StaggerUpDown", false);

        JLabel NE_FileFieldLbl = new JLabel(Loc.translate("quickstep.gridproperty.caption.FileName") + ":");

        // Choose the start position icons from the corner code
        String iconUp = "step_top";
        // Defaults used when correctIcon is null or its letters are not B or R.
        String iconRight = "step_left";

        // The first character picks the vertical icon and the second the horizontal one: "BR"
        // gives step_bottom and step_right, while "TL" keeps the defaults. A non-null code shorter
        // than two characters makes substring throw.
        if (correctIcon != null) {
            if(correctIcon.substring(0,1).equals("B")) {
                iconUp = "step_bottom";
            }
            if (correctIcon.substring(1,2).equals("R")) {
                iconRight = "step_right";
            }
        }

        JLabel NE_StartVPosLbl = new JLabel(new BG_TImageIcon(iconUp));
        JLabel NE_StartHPosLbl = new JLabel(new BG_TImageIcon(iconRight));

        JLabel NE_VOffsLbl = new JLabel(new BG_TImageIcon("step_vstep"));
        JLabel NE_HOffsLbl = new JLabel(new BG_TImageIcon("step_hstep"));
        JLabel NE_VCountLbl = new JLabel(new BG_TImageIcon("step_vcount"));
        JLabel NE_HCountLbl = new JLabel(new BG_TImageIcon("step_hcount"));
        JLabel NE_AngleLbl = new JLabel(new BG_TImageIcon("step_angle"));
        JLabel NE_DieOutOfLbl = new JLabel(Loc.translate("quickstep.gridproperty.caption.Dieshape") + ":");
        JLabel NE_LeftBleedLbl = new JLabel(Loc.translate("quickstep.gridproperty.caption.LeftBleed") + ":");
        JLabel NE_RightBleedLbl = new JLabel(Loc.translate("quickstep.gridproperty.caption.RightBleed") + ":");
        JLabel NE_BleedLbl = new JLabel(Loc.translate("quickstep.gridproperty.caption.Bleed") + ":");
        JLabel NE_DieLbl;
        JLabel NE_LeftBleedIconLbl;
        JLabel NE_RightBleedIconLbl;

        // dieShape must be non-null, because unboxing null throws. True shows die icons; false
        // shows mask icons.
        if (dieShape.booleanValue()){
            NE_DieLbl = new JLabel(new BG_TImageIcon("step_die"), JLabel.LEFT);
            NE_LeftBleedIconLbl = new JLabel(new BG_TImageIcon("step_leftbleed"), JLabel.LEFT);
            NE_RightBleedIconLbl = new JLabel(new BG_TImageIcon("step_rightbleed"), JLabel.LEFT);
        } else {
            // Left and right share the mask bleed icon; only the left one is placed when dieShape
            // is false.
            NE_DieLbl = new JLabel(new BG_TImageIcon("step_mask"), JLabel.LEFT);
            NE_LeftBleedIconLbl = new JLabel(new BG_TImageIcon("step_mask_bleed"), JLabel.LEFT);
            NE_RightBleedIconLbl = new JLabel(new BG_TImageIcon("step_mask_bleed"), JLabel.LEFT);
        }

        // Starting icon only; staggerChanged replaces it from the current direction.
        iAmountLbl= new JLabel(new BG_TImageIcon("stagger_rows_distance"));
        iRestartLbl1 = new JLabel(Loc.translate("quickstep.gridproperty.caption.restart1"));
        iRestartLbl2 = new JLabel(Loc.translate("quickstep.gridproperty.caption.times"));
        iGroupSizeLbl1 = new JLabel(Loc.translate("quickstep.gridproperty.caption.groupsize"));
        iGroupSizeLbl2 = new JLabel(Loc.translate("quickstep.gridproperty.caption.cols"));

        // One constraints object is reused for all three panels. Each section resets the fields it
        // needs; values it doesn't reset, such as insets, weighty and gridheight, carry into later
        // panels.
        GridBagConstraints gbc = new GridBagConstraints();

        // Put all informations into Panels for the dialog
        //********************************* TPatterns panel
        JPanel TPatternsPanel = new JPanel(new GridBagLayout());
        //gives the border line on the top a label
        TPatternsPanel.setBorder(new TitledBorder(Loc.translate("quickstep.gridproperty.title.station")));


        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(2, 4, 2, 4);
        gbc.weightx=0;

        // Row 0 of the icon column stays empty, so the icons start beside the mask row.
        gbc.gridy=1;
        TPatternsPanel.add(NE_DieLbl, gbc);
        gbc.gridy++;
        if (dieShape.booleanValue()){
            TPatternsPanel.add(NE_LeftBleedIconLbl, gbc);
            gbc.gridy++;
            TPatternsPanel.add(NE_RightBleedIconLbl, gbc);
        } else {
            TPatternsPanel.add(NE_LeftBleedIconLbl, gbc);
        }

        // Column 1 holds the text captions: file name on row 0, die shape on row 1, then the bleed
        // captions.
        gbc.gridy =0;
        gbc.gridx = 1;
        TPatternsPanel.add(NE_FileFieldLbl, gbc);
        gbc.gridy++;
        TPatternsPanel.add(NE_DieOutOfLbl, gbc);
        gbc.gridy++;

        if (dieShape.booleanValue()){
            TPatternsPanel.add(NE_LeftBleedLbl, gbc);
            gbc.gridy++;
            TPatternsPanel.add(NE_RightBleedLbl, gbc);
        } else {
            TPatternsPanel.add(NE_BleedLbl, gbc);
        }

        // Column 2 holds the inputs and stretches horizontally; the file field spans four columns.
        gbc.gridy =0;
        gbc.gridx++;
        gbc.gridwidth = 4;
        gbc.weightx=1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        TPatternsPanel.add(NE_FileField.GetScrollPane(), gbc);
        gbc.gridy++;

        // The mask combo and the bleed fields below it span two columns.
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        TPatternsPanel.add(iMask, gbc);
        gbc.gridy++;

        if (dieShape.booleanValue()){
            TPatternsPanel.add(iLeftBleed.GetScrollPane(), gbc);
            gbc.gridy++;
            TPatternsPanel.add(iRightBleed.GetScrollPane(), gbc);
        } else {
            TPatternsPanel.add(iBleed.GetScrollPane(), gbc);
        }

        gbc.gridx = 2;
        TPatternsPanel.add(new JPanel(), gbc);
        //**************************************************

        //************************************** Geometry panel
        JPanel GeometryPanel = new JPanel(new GridBagLayout());
        GeometryPanel.setBorder(new TitledBorder(Loc.translate("quickstep.gridproperty.title.geometry")));

        // Geometry uses column 0 for seven icons on rows 0 to 6; weighty 1 shares extra height
        // among the rows.
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.weightx=0;
        GeometryPanel.add(NE_StartVPosLbl, gbc);

        gbc.gridy++;
        GeometryPanel.add(NE_StartHPosLbl, gbc);

        gbc.gridy++;
        GeometryPanel.add(NE_VCountLbl, gbc);

        gbc.gridy++;
        GeometryPanel.add(NE_HCountLbl, gbc);

        gbc.gridy++;
        GeometryPanel.add(NE_VOffsLbl, gbc);

        gbc.gridy++;
        GeometryPanel.add(NE_HOffsLbl, gbc);

        gbc.gridy++;
        GeometryPanel.add(NE_AngleLbl, gbc);

        // The seven formula fields fill column 1, rows 0 to 6, each spanning two columns and
        // filling both ways.
        gbc.gridy = 0;
        gbc.gridx = 1;
        gbc.gridwidth = 2;
        gbc.weightx=1;
        gbc.fill = GridBagConstraints.BOTH;
        GeometryPanel.add(NE_VOffs.GetScrollPane(), gbc);

        gbc.gridy++;
        GeometryPanel.add(NE_HOffs.GetScrollPane(), gbc);

        gbc.gridy++;
        GeometryPanel.add(NE_VCount.GetScrollPane(), gbc);

        gbc.gridy++;
        GeometryPanel.add(NE_HCount.GetScrollPane(), gbc);

        gbc.gridy++;
        GeometryPanel.add(NE_VStep.GetScrollPane(), gbc);

        gbc.gridy++;
        GeometryPanel.add(NE_HStep.GetScrollPane(), gbc);

        gbc.gridy++;
        GeometryPanel.add(NE_Angle.GetScrollPane(), gbc);
        //*******************************

        //************************************** Stagger panel
        JPanel StaggerPanel = new JPanel(new GridBagLayout());
        StaggerPanel.setBorder(new TitledBorder(Loc.translate("quickstep.gridproperty.title.stagger")));

        // weightx and weighty of 1 are still set from the geometry panel, so the stagger rows also
        // share extra space.
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 4;
        gbc.fill = GridBagConstraints.NONE;

        // Lays out the four head-turn buttons in one row.
        headTurn.setLayout(new GridLayout(1,4));
        gbc.anchor = GridBagConstraints.CENTER;
        StaggerPanel.add(headTurn, gbc);

        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5,2,5,0);
        StaggerPanel.add(new JSeparator(), gbc);

        gbc.gridy++;
        // Lays out the three direction buttons in one row.
        staggerDir.setLayout(new GridLayout(1,3));
        gbc.insets = new Insets(2,2,0,0);
        gbc.fill = GridBagConstraints.NONE;
        StaggerPanel.add(staggerDir, gbc);

        gbc.gridy++;
        gbc.insets = new Insets(2,15,0,15);
        StaggerPanel.add(new JSeparator(), gbc);

        gbc.gridy++;

        // The sub-panel has its own constraints, so the outer gbc stays valid for placing the
        // sub-panel afterwards.
        GridBagConstraints gbcStagger = new GridBagConstraints();

        // Sub-panel columns: caption at right alignment, input field, then a trailing unit label.
        JPanel StaggerSubPanel = new JPanel(new GridBagLayout());
        gbcStagger.insets = new Insets(2,2,0,0);
        gbcStagger.gridy = 0;
        gbcStagger.gridx = 0;
        gbcStagger.anchor = GridBagConstraints.EAST;
        StaggerSubPanel.add(iAmountLbl, gbcStagger);

        gbcStagger.gridx = 1;
        gbcStagger.gridwidth = 2;
        gbcStagger.anchor = GridBagConstraints.WEST;
        gbcStagger.fill = GridBagConstraints.HORIZONTAL;
        StaggerSubPanel.add(iNE_StaggerAmount, gbcStagger);

        gbcStagger.fill = GridBagConstraints.NONE;
        gbcStagger.gridy++;
        gbcStagger.gridx = 0;
        gbcStagger.gridwidth = 1;
        gbcStagger.anchor = GridBagConstraints.EAST;
        StaggerSubPanel.add(iGroupSizeLbl1, gbcStagger);

        gbcStagger.gridx = 1;
        gbcStagger.anchor = GridBagConstraints.WEST;
        gbcStagger.fill = GridBagConstraints.HORIZONTAL;
        StaggerSubPanel.add(iNE_StaggerGroupSize, gbcStagger);

        gbcStagger.fill = GridBagConstraints.NONE;
        gbcStagger.gridx = 2;
        StaggerSubPanel.add(iGroupSizeLbl2, gbcStagger);

        gbcStagger.gridy++;
        gbcStagger.gridx = 0;
        gbcStagger.gridwidth = 1;
        gbcStagger.anchor = GridBagConstraints.EAST;
        StaggerSubPanel.add(iRestartLbl1, gbcStagger);

        gbcStagger.gridx = 1;
        gbcStagger.anchor = GridBagConstraints.WEST;
        gbcStagger.fill = GridBagConstraints.HORIZONTAL;
        StaggerSubPanel.add(iNE_StaggerFreq, gbcStagger);
        gbcStagger.fill = GridBagConstraints.NONE;
        gbcStagger.gridx = 2;
        StaggerSubPanel.add(iRestartLbl2, gbcStagger);

        // The checkboxes span all three sub-panel columns.
        gbcStagger.gridx = 0;
        gbcStagger.gridwidth = 3;
        gbcStagger.gridy++;
        gbcStagger.insets = new Insets(2,0,0,0);
        StaggerSubPanel.add(iCB_StaggerCont, gbcStagger);

        gbcStagger.gridy++;
        StaggerSubPanel.add(iCB_StaggerUpDown, gbcStagger);

        // The sub-panel sits on row 4 of the stagger panel, below the second separator.
        gbc.gridheight = 4;
        StaggerPanel.add(StaggerSubPanel, gbc);

        //************************************* all together
        GridBagConstraints gbc2 = new GridBagConstraints();
        JPanel MainPanel = new JPanel(new GridBagLayout());

        // The station panel spans both columns on top; geometry and stagger sit side by side below
        // it.
        gbc2.gridx = 0;
        gbc2.gridy = 0;
        gbc2.fill = GridBagConstraints.BOTH;
        gbc2.weightx=2;
        gbc2.gridwidth = 2;
        MainPanel.add(TPatternsPanel, gbc2);

        gbc2.gridy = 1;
        gbc2.gridwidth = 1;
        gbc2.weightx=1;
        gbc2.fill = GridBagConstraints.BOTH;
        MainPanel.add(GeometryPanel, gbc2);

        //different gridx now from before (on first panel)
        gbc2.gridx = 1;
        gbc2.fill = GridBagConstraints.BOTH;
        MainPanel.add(StaggerPanel, gbc2);

        // Do the same size
        Dimension dimStagger = StaggerPanel.getPreferredSize();
        Dimension dimGeometry = GeometryPanel.getPreferredSize();
        if (dimStagger.width > dimGeometry.width) {
            GeometryPanel.setPreferredSize(new Dimension(dimStagger.width, dimGeometry.height));
        } else {
            StaggerPanel.setPreferredSize(new Dimension(dimGeometry.width, dimStagger.height));
        }

        // Set Main panel content
        setContent(MainPanel);

        // Shows both buttons; yes() runs the commit and cleanup steps.
        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);

        //updates are needen that changes in the model are known in the panels
        NE_FileField.update();
        iMask.update(); 
        NE_VOffs.update();
        NE_VCount.update();
        NE_VStep.update();
        NE_HOffs.update();
        NE_HCount.update();
        NE_HStep.update();
        NE_Angle.update();
        iBleed.update();
        iLeftBleed.update();
        iRightBleed.update();

        headTurn.update();

        staggerDir.update();
        iNE_StaggerAmount.update();
        iNE_StaggerFreq.update();
        iNE_StaggerGroupSize.update();

        iCB_StaggerCont.update();
        iCB_StaggerUpDown.update();

        // Registered after the initial updates; from here on, setting StaggerDirection or Mask
        // reruns staggerChanged or maskChanged.
        iModel.addPropertyChangeListener(new ModelListener());
    }

    /**
     * Enable or disable the mask properties
     */
    private void maskChanged() {
        // Index 0 ("UNDEFINED") or -1 (nothing selected) disables all three bleed fields; index 1
        // ("BORDERS") enables them.
        Boolean enabled = (iMask.getSelectedIndex()>0);
        iBleed.setEnabled(enabled);
        iLeftBleed.setEnabled(enabled);
        iRightBleed.setEnabled(enabled);
    }


    /**
     * Enable or disable stagger options after a change of the stagger direction.
     */
    private void staggerChanged()
    {
        // The cast and equals need a non-null String. The model constructor sets "no" only when
        // isStaggerSelected is absent or false.
        String StaggerDirection = (String) iModel.getOption("StaggerDirection");
        // Every stagger control and label below follows this one flag.
        boolean staggerEnabled = !StaggerDirection.equals("no");

        iNE_StaggerAmount.setEnabled(staggerEnabled);
        iNE_StaggerFreq.setEnabled(staggerEnabled);
        iNE_StaggerGroupSize.setEnabled(staggerEnabled);
        iCB_StaggerCont.setEnabled(staggerEnabled);
        iCB_StaggerUpDown.setEnabled(staggerEnabled);
        iRestartLbl1.setEnabled(staggerEnabled);
        iRestartLbl2.setEnabled(staggerEnabled);
        iGroupSizeLbl1.setEnabled(staggerEnabled);
        iGroupSizeLbl2.setEnabled(staggerEnabled);
        iAmountLbl.setEnabled(staggerEnabled);

        // Icon and unit text change only when stagger is on. "row" picks row wording; "col" or any
        // other value falls to column wording.
        if (staggerEnabled)
        {
            if (StaggerDirection.equals("row")) {
                iAmountLbl.setIcon(new BG_TImageIcon("stagger_rows_distance"));
                iGroupSizeLbl2.setText(Loc.translate("quickstep.gridproperty.caption.rows"));
            } else { 
                iAmountLbl.setIcon(new BG_TImageIcon("stagger_columns_distance"));
                iGroupSizeLbl2.setText(Loc.translate("quickstep.gridproperty.caption.cols"));
            }
        }
    }


    /**
     * The class to listen to all changes in the TGGridModel so we can change the values in the other fields
     */
    private class ModelListener implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent event)
        {
            // setOption fires the event under the option key; keys other than these two are
            // ignored.
            String key = event.getPropertyName();
            if(key.equals("StaggerDirection"))
            {
                staggerChanged();
            } else if(key.equals("Mask"))
            {
                maskChanged();
            }
        }

    }

    /**
     * Adapts the caller's Hashtable to the options model. It normalizes the stagger values on
     * construction and fires a change event on each setOption.
     */
    private class QuickStep_TGridPropertiesModel extends TGF_TAbstractOptionsModel
    {
        /**
         * The same table object the dialog was given, so every put and remove is seen by the
         * caller.
         */
        public Hashtable<String, Object> iOptions;
        QuickStep_TGridPropertiesModel(Hashtable<String, Object> Options)
        {
            iOptions = Options;

            // Default 0; cleanup removes the key again if it is still 0 when yes is pressed.
            if(iOptions.get("headTurn") == null) {
                iOptions.put("headTurn", 0);
            }

            // When stagger is already selected, numeric values are turned into strings for the
            // text fields, e.g. Integer 3 becomes "3". Amount and frequency must be present here,
            // since toString on null throws.
            Boolean isStagger = (Boolean)iOptions.get("isStaggerSelected");
            if (isStagger != null && isStagger.booleanValue()) {
                Object Amount = iOptions.get("StaggerAmount");
                if (!(Amount instanceof String)) {
                    iOptions.put("StaggerAmount", Amount.toString());
                }

                Object frequency = iOptions.get("StaggerFrequency");
                if (!(frequency instanceof String)) {
                    iOptions.put("StaggerFrequency", frequency.toString());
                }

                Object group = iOptions.get("StaggerGroupSize");
                // A missing group size becomes "1"; a non-string one is converted like the others.
                if (group == null) {
                    iOptions.put("StaggerGroupSize", new String("1"));
                } else if (!(group instanceof String)) {
                    iOptions.put("StaggerGroupSize", group.toString());
                }
            }
            else
            {
                // With no stagger selected, a full default set is written with direction "no", so
                // cleanup removes it all again unless a direction is chosen.
                iOptions.put("isStaggerSelected", true);
                iOptions.put("StaggerGroupSize", new String("1"));
                iOptions.put("StaggerFrequency", new String("2"));
                iOptions.put("StaggerContinuous", false);
                iOptions.put("StaggerUpDown", false);
                iOptions.put("StaggerDirection", new String("no"));
                iOptions.put("StaggerAmount", new String("0.0"));
                iOptions.put("StaggerAmountKind", new String("distance"));
            }
        }

        /**
         * No-op; widgets are loaded by their own update calls.
         */
        public void update()
        {}

        public Object getOption(String name)
        {
            Object r = iOptions.get(name);
            return r;
        }

        @Override
        public Object setOption(String name, Object value)
        {
            // put returns the previous value, which becomes the event's old value and the return
            // value.
            Object r = iOptions.put(name, value);
            firePropertyChange(name, r, value);
            return r;
        }

        public void cleanup()
        {
            // "no".equals also handles an absent direction, which then leaves the stagger keys in
            // place.
            if("no".equals((String)iOptions.get("StaggerDirection")))
            {
                iOptions.remove("isStaggerSelected");
                iOptions.remove("StaggerFrequency");
                iOptions.remove("StaggerGroupSize");
                iOptions.remove("StaggerContinuous");
                iOptions.remove("StaggerUpDown");
                iOptions.remove("StaggerDirection");
                iOptions.remove("StaggerAmount");
                iOptions.remove("StaggerAmountKind");
            }

            // headTurn must be an Integer; the constructor ensures the key exists, and the radio
            // group supplies 0, 2, 4 or 6.
            if(((Integer)iOptions.get("headTurn")).intValue() == 0) {
                iOptions.remove("headTurn");
            }
        }

        public void print()
        {
            // Prints the table through its toString.
            System.out.println(this.iOptions);
        }
    }

}
