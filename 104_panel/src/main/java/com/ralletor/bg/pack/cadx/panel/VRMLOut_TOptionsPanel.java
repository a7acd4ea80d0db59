/*
 * Builds a Swing options panel for a VRML export, in which every editor widget is created against
 * one shared TGF_TDefaultOptionsModel and handed a key such as "Quality", "Resolution" or "Zoom".
 * The constructor loads two localization databases and pairs translated captions with stored
 * values for five combo boxes. It then creates check boxes and numeric fields and lays them out
 * with GridBagLayout in three places: a main grid, a graphics sub-panel and a background group.
 * update() forwards the update call to each widget. A listener on the no-background check box
 * enables or disables the three colour fields.
 */
package com.ralletor.bg.pack.cadx.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericPctField;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class VRMLOut_TOptionsPanel extends TGF_TAbstractOptionsPanel {


    /**
     * Field initializers run after the super constructor returns, so getModel() already yields the
     * model passed to super() and the cast holds. Every widget below is built on this same
     * instance.
     */
    private TGF_TDefaultOptionsModel        iModel = (TGF_TDefaultOptionsModel)getModel();

    private TGC_TCheckBox                   iCB_InkBased;
    private TGC_TComboBox                   iCoB_Comp;
    private TGC_NumericUnitEditField        iCTResField;
    private TGC_TComboBox                   iCB_JPEGImages;
    private TGC_TComboBox                   iCB_Creases;
    private TGC_TComboBox                   iCB_Units;
    private TGC_TComboBox                   iCB_Animation;
    private TGC_TCheckBox                   iCB_Graphics;
    private TGC_TCheckBox                   iCB_Corrugations;
    private TGC_TCheckBox                   iCB_Compression;
    private TGC_TCheckBox                   iCB_AutoOpen;
    private TGC_TCheckBox                   iCB_NoBackGround;
    private BG_TGroup                       iGrp_BackGround;
    /**
     * The three colour channels are declared red, blue, green, but they are created and laid out
     * red, green, blue.
     */
    private TGC_TNumericField               iRed;
    private TGC_TNumericField               iBlue;
    private TGC_TNumericField               iGreen;


    /**
     * Percentage field for the "Zoom" key, limited in the constructor to 0 through 100.
     */
    private TGC_TNumericPctField            iZoom;




    /*================================================== Creation and Initialisation ===================================================*/



    public VRMLOut_TOptionsPanel() {
        // Each widget later in the constructor reads iModel, which is only set once this call has
        // returned.
        super(new TGF_TDefaultOptionsModel());

        // Both databases must be loaded before the first Loc.translate call. The compression
        // captions use "apdlout" keys, and everything else uses "vrmlout" keys.
        Loc.addDatabase("vrmlout");
        Loc.addDatabase("apdlout");

        // Captions and values are parallel: caption i is shown for value i. The seven entries pair
        // "jpeglimited" through "jpegextreme" with 25.0, 5.0, 2.0, 1.0, 0.5, 0.25 and 0.0, so the
        // stored number falls as the caption moves down the list.
        String[]  istrueNames = new String[7];
        Vector    istrueValues = new Vector(7);

        istrueNames[0] = Loc.translate("apdlout.caption.compression.jpeglimited");
        istrueValues.addElement(new Double(25.0));

        istrueNames[1] = Loc.translate("apdlout.caption.compression.jpeglow");
        istrueValues.addElement(new Double(5.0));

        istrueNames[2] = Loc.translate("apdlout.caption.compression.jpegstandardlow");
        istrueValues.addElement(new Double(2.0));

        istrueNames[3] = Loc.translate("apdlout.caption.compression.jpegstandard");
        istrueValues.addElement(new Double(1.0));

        istrueNames[4] = Loc.translate("apdlout.caption.compression.jpegstandardhigh");
        istrueValues.addElement(new Double(0.5));

        istrueNames[5] = Loc.translate("apdlout.caption.compression.jpeghigh");
        istrueValues.addElement(new Double(0.25));

        istrueNames[6] = Loc.translate("apdlout.caption.compression.jpegextreme");
        istrueValues.addElement(new Double(0.));

        JLabel  lbl2 = new JLabel(Loc.translate("vrmlout.caption.Compression"));
        // The combo box receives the model, the key "Quality", the value vector and the caption
        // array. The vector and the array must keep the same length and order.
        iCoB_Comp = new TGC_TComboBox(iModel,"Quality", istrueValues, istrueNames);


        JLabel  lbl3 = new JLabel(Loc.translate("vrmlout.caption.Resolution"));
        // These are the unit choices for the resolution field; "ppi" is passed below as the
        // initial unit.
        String[] ResolutionMask = {"ppi", "ppmm","ppcm"};

        iCTResField = new TGC_NumericUnitEditField(iModel, "Resolution",null, ResolutionMask,
                                                   "ppi", true, false);

        String[] names = new String[3];
        names[0] = Loc.translate("vrmlout.caption.jpeg.sep");
        names[1] = Loc.translate("vrmlout.caption.jpeg.high");
        names[2] = Loc.translate("vrmlout.caption.jpeg.single");

        // The JPEG choices store 1 to 3 and the unit choices store 1 to 4. The crease and
        // animation choices start at 0, so the stored numbers are not list indexes for every combo
        // box.
        Vector istrue = new Vector(3);
        istrue.addElement(new Integer(1));    // Separate jpeg
        istrue.addElement(new Integer(2));    // automatic, high quality
        istrue.addElement(new Integer(3));    // Single set of jpegs

        JLabel  lbl4 = new JLabel(Loc.translate("vrmlout.group.caption.jpeg"));
        iCB_JPEGImages = new TGC_TComboBox(iModel, "JPEGImage", istrue, names);

        String[]  MaskCrease = new String[4];

        MaskCrease[0] =  Loc.translate("vrmlout.caption.crease.no");
        MaskCrease[1] =  Loc.translate("vrmlout.caption.crease.board");
        MaskCrease[2] =  Loc.translate("vrmlout.caption.crease.pink");
        MaskCrease[3] =  Loc.translate("vrmlout.caption.crease.graphic");

        Vector  CreaseValues = new Vector(4);

        // Value 0 is the entry that does not show creases, so a stored 0 selects the "crease.no"
        // caption.
        CreaseValues.addElement(new Integer(0));    // Not used to visualize the crease
        CreaseValues.addElement(new Integer(1));    // board
        CreaseValues.addElement(new Integer(2));    // pink ink
        CreaseValues.addElement(new Integer(3));    // graphics

        JLabel  lbl5 = new JLabel(Loc.translate("vrmlout.group.caption.crease"));
        iCB_Creases = new TGC_TComboBox(iModel, "Creases", CreaseValues, MaskCrease);

        String[] UnitMask = new String[4];
        UnitMask[0] = Loc.translate("vrmlout.caption.unit.meter");
        UnitMask[1] = Loc.translate("vrmlout.caption.unit.cm");
        UnitMask[2] = Loc.translate("vrmlout.caption.unit.mm");
        UnitMask[3] = Loc.translate("vrmlout.caption.unit.in");

        Vector unitvalues = new Vector(4);
        unitvalues.addElement(new Integer(1));
        unitvalues.addElement(new Integer(2));
        unitvalues.addElement(new Integer(3));
        unitvalues.addElement(new Integer(4));

        JLabel  lbl6 = new JLabel(Loc.translate("vrmlout.group.caption.unit"));
        iCB_Units = new TGC_TComboBox(iModel,"Units", unitvalues, UnitMask);

        String[] MaskAnimation = new String[4];
        MaskAnimation[0] = Loc.translate("vrmlout.caption.ani.no");
        MaskAnimation[1] = Loc.translate("vrmlout.caption.ani.f");
        MaskAnimation[2] = Loc.translate("vrmlout.caption.ani.fb");
        MaskAnimation[3] = Loc.translate("vrmlout.caption.ani.tool");

        Vector istrue1 = new Vector(4);
        // Same layout as the crease list: 0 means no animation, and 1 to 3 follow the caption
        // order.
        istrue1.addElement(new Integer(0));    // no animation
        istrue1.addElement(new Integer(1));    // From the front
        istrue1.addElement(new Integer(2));    // From the back
        istrue1.addElement(new Integer(3));    // Image of the tool

        JLabel  lbl7 = new JLabel(Loc.translate("vrmlout.group.caption.ani"));
        iCB_Animation = new TGC_TComboBox(iModel,"Animation", istrue1, MaskAnimation);

        iGrp_BackGround = new BG_TGroup(Loc.translate("vrmlout.group.caption.bckgnd"));

        // The box starts unselected and is bound to the "NoBackground" key.
        iCB_NoBackGround = new TGC_TCheckBox(iModel, Loc.translate("vrmlout.caption.bck.no"), "NoBackground", false);
        // The colour fields change enabled state only when this box fires an action. Neither the
        // constructor nor update() sets them from the box's current state.
        iCB_NoBackGround.addActionListener(new CheckBoxListener());

        JLabel Label5_background  = new JLabel(Loc.translate("vrmlout.caption.bck.red"));
        JLabel Label6_background  = new JLabel(Loc.translate("vrmlout.caption.bck.green"));
        JLabel Label7_background  = new JLabel(Loc.translate("vrmlout.caption.bck.blue"));

        // Each channel is an integer field of width 5, of type BG_TUInt32, with setFloat(false),
        // clamped to 0 through 255.
        iRed = new TGC_TNumericField(iModel, "Red", 5, BG_TUInt32.class);
        iRed.setFloat(false);
        iRed.setMin(0);
        iRed.setMax(255);

        iGreen = new TGC_TNumericField(iModel, "Green", 5, BG_TUInt32.class);
        iGreen.setFloat(false);
        iGreen.setMin(0);
        iGreen.setMax(255);

        iBlue = new TGC_TNumericField(iModel, "Blue", 5, BG_TUInt32.class);
        iBlue.setFloat(false);
        iBlue.setMin(0);
        iBlue.setMax(255);

        iCB_Graphics = new TGC_TCheckBox(iModel, Loc.translate("vrmlout.caption.incgraphics"), "Graphics", false);
        iCB_Corrugations = new TGC_TCheckBox(iModel, Loc.translate("vrmlout.caption.inccorrugations"), "Corrugations", false);
        iCB_Compression = new TGC_TCheckBox(iModel, Loc.translate("vrmlout.caption.compress"), "Compress", false);

        // Zoom is stored as a Double, unlike the integer colour channels.
        iZoom = new TGC_TNumericPctField( iModel,"Zoom",4,Double.class);
        iZoom.setMin(0);
        iZoom.setMax(100);

        setLayout(new GridBagLayout());

        this.iGrp_BackGround.setLayout(new GridBagLayout());

        // One constraints object is reused for all four containers. GridBagLayout stores a copy on
        // each add, so later changes do not move components already placed. Every setting left
        // over from a previous add carries forward, which is why each section resets insets, fill
        // and anchor.
        GridBagConstraints gc = new GridBagConstraints();

        gc.gridx = 0;
        gc.gridy = 0;
        gc.weightx = 0;
        gc.gridwidth = 2;
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.WEST;
        // Row 0 of the group spans both columns, so the check box sits above the label and field
        // columns.
        iGrp_BackGround.add(iCB_NoBackGround, gc);

        gc.gridy++;
        gc.gridx = 0;
        gc.gridwidth = 1;
        gc.insets = new Insets(2,2,2,2);
        // The labels go in column 0, rows 1 to 3, anchored east so they sit against their fields.
        gc.anchor = GridBagConstraints.EAST;
        iGrp_BackGround.add(Label5_background, gc);
        gc.gridy++;
        iGrp_BackGround.add(Label6_background, gc);
        gc.gridy++;
        iGrp_BackGround.add(Label7_background, gc);

        // gridy goes back to 1 so that red, green and blue line up in column 1 beside the labels
        // on rows 1, 2 and 3.
        gc.gridy = 1;
        gc.gridx = 1;
        gc.gridwidth = 1;
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.WEST;
        iGrp_BackGround.add(iRed, gc);
        gc.gridy++;
        iGrp_BackGround.add(iGreen, gc);
        gc.gridy++;
        iGrp_BackGround.add(iBlue, gc);


        JPanel graphicsPanel = new JPanel();
        JPanel backGroundPanel = new JPanel();

        graphicsPanel.setLayout(new GridBagLayout());
        backGroundPanel.setLayout(new GridBagLayout());

        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 2;
        gc.weightx = 0;
        gc.insets = new Insets(0,0,0,0);
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.anchor = GridBagConstraints.WEST;

        // These insets replace the zero insets set just above and apply to every graphics-panel
        // component added below.
        gc.insets = new Insets(5,5,0,0);

        graphicsPanel.add(iCB_Graphics, gc);
        gc.gridy++;

        graphicsPanel.add(iCB_Corrugations, gc);
        gc.gridy++;

        graphicsPanel.add(iCB_Compression, gc);
        gc.gridy++;

        // After three check-box rows gridy is 3, so the zoom label takes column 0 of row 3 and the
        // field takes column 1.
        gc.gridwidth = 1;
        gc.anchor = GridBagConstraints.EAST;
        gc.fill = GridBagConstraints.NONE;

        graphicsPanel.add(new JLabel(Loc.translate("vrmlout.caption.zoom")), gc);

        gc.gridx = 1;
        gc.anchor = GridBagConstraints.WEST;

        graphicsPanel.add(iZoom, gc);

        gc.gridwidth = 2;
        gc.fill = GridBagConstraints.VERTICAL;
        gc.gridy++;

        // An empty label fills row 4 under the zoom field.
        graphicsPanel.add(new JLabel(), gc);


        gc.gridy = 0;
        gc.gridx = 0;
        gc.gridwidth = 1;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.insets = new Insets(0,0,0,0);

        gc.weightx = 0;
        // The background group is the only component of backGroundPanel, at cell 0,0.
        backGroundPanel.add(this.iGrp_BackGround, gc);

        gc.gridx = 0;
        gc.weightx = 0;
        gc.gridy = 0;
        gc.gridwidth = 1;
        gc.anchor = GridBagConstraints.EAST;
        gc.fill = GridBagConstraints.NONE;

        // The left inset of 35 indents the label column. Labels fill rows 0 to 5 in this order:
        // resolution, compression, JPEG, crease, animation, unit. The fields added from column 1
        // use the same row order, so moving one means moving its partner as well.
        gc.insets = new Insets(2,35,2,2);
        add(lbl3, gc);

        gc.gridy++;
        add(lbl2, gc);

        gc.gridy++;
        add(lbl4, gc);

        gc.gridy++;
        add(lbl5, gc);

        gc.gridy++;
        add(lbl7, gc);

        gc.gridy++;
        add(lbl6, gc);


        gc.gridx = 1;
        gc.gridy = 0;
        // The fields span columns 1 and 2, so the background panel placed in column 2 below lines
        // up under them.
        gc.gridwidth = 2;
        gc.anchor = GridBagConstraints.WEST;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.insets = new Insets(2,2,2,2);

        add(iCTResField, gc);
        gc.gridy++;

        add(iCoB_Comp, gc);
        gc.gridy++;

        add(iCB_JPEGImages, gc);
        gc.gridy++;

        add(iCB_Creases, gc);
        gc.gridy++;

        add(iCB_Animation, gc);
        gc.gridy++;

        add(iCB_Units, gc);
        gc.gridy++;




        // gridy is now 6 after the six field rows, so both sub-panels share row 6. The graphics
        // panel covers columns 0 and 1, and the background panel starts at column 2.
        gc.gridx = 0;
        gc.weightx = 0;
        gc.gridwidth = 2;
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.fill = GridBagConstraints.NONE;
        add(graphicsPanel, gc);

        gc.gridx = 2;
        gc.fill = GridBagConstraints.NONE;
        add(backGroundPanel, gc);

        JLabel spacerLabel1 = new JLabel();
        gc.gridx = 4;
        gc.gridwidth = 1;

        gc.weightx = 1;
        gc.weighty = 1;
        gc.fill = GridBagConstraints.BOTH;        // will expand with screen

        // The spacer goes in row 7 across five columns with both weights at 1. It takes up the
        // extra space, so the rows above keep their preferred sizes at the top of the panel.
        JLabel spacerLabel2 = new JLabel();         // fill out the panel with space
        gc.gridx = 0;
        gc.gridy++;
        gc.gridwidth = 5;
        gc.weightx = 1;
        gc.weighty = 1;
        gc.fill = GridBagConstraints.BOTH;        // will expand with screen
        add(spacerLabel2, gc);

        // A raised bevel with 5 pixels of padding on each side frames the whole panel.
        setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createRaisedBevelBorder(),
                        BorderFactory.createEmptyBorder(5,5,5,5)));

    } // =========================================================================

    /**
     * Forwards update() to every widget the constructor created. A widget added to the panel must
     * also be added here, or it will not be included in this call.
     */
    public void update() {
        iCoB_Comp.update();
        iCTResField.update();

        iCB_JPEGImages.update();
        iCB_Creases.update();
        iCB_Units.update();
        iCB_Animation.update();
        iCB_Graphics.update();
        iCB_Corrugations.update();
        iCB_Compression.update();
        iCB_NoBackGround.update();
        iRed.update();
        iBlue.update();
        iGreen.update();
        iZoom.update();

    } // =========================================================================

    /**
     * Inner class, so it reads the outer panel's check box and colour fields directly.
     */
    private class CheckBoxListener implements ActionListener
    {

        public void actionPerformed(ActionEvent e) {
            // The fields are enabled only when the box is clear. Selecting "no background"
            // disables all three, and clearing it enables them again.
            boolean enabled = ! iCB_NoBackGround.isSelected();
            iRed.setEnabled(enabled);
            iGreen.setEnabled(enabled);
            iBlue.setEnabled(enabled);
        }

    }

} // End of Class =============================================================
