/*
 * Builds a Swing panel of output settings: output type, emulsion side, image polarity, vertical
 * and horizontal distortion, an optional scale, registration marks and up to three checkboxes.
 * Each editing control is bound to an option key of the shared PSOut_TOptionsModel. The
 * constructor registers a model listener and builds the grid once. update() then pulls the model's
 * current values into every control and recomputes the output-type choices, film icons, distortion
 * lock and enable states. The listener refreshes only the rows touched by a single property
 * change. Column-0 labels are collected and sorted by width so a caller can align several panels
 * through getWidestLabel and setPreferredLabelWidth.
 */
package com.ralletor.bg.core.psout.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMarksComboBox;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The fields keep every built control so the update methods can refresh it later. iNF_scale and
 * iChB_notes are only assigned when their row is built and otherwise stay null.
 */
public class PSOut_TOutputGeneralPanel extends JPanel {
    /**
     * Top 0, left 5, bottom 2, right 1. The rows from registration marks downward build their own
     * insets with a bottom of 0 instead.
     */
    private static final Insets DEFAULT_INSETS = new Insets(0, 5, 2, 1);
    private PSOut_TOptionsModel iModel;
    private TGC_TComboBox iCoB_output;
    private TGC_TLabel iL_emulsionUp;
    private TGC_TComboBox iCoB_emulsionUp;
    private TGC_TLabel iIcon_emulsionUp;
    private TGC_TLabel iL_image;
    private TGC_TComboBox iCoB_image;
    private TGC_TLabel iIcon_image;
    private TGC_TLabel iL_distortion;
    private TGC_NumericUnitEditField iNE_horizontal;
    private TGC_NumericUnitEditField iNE_vertical;
    private TGC_NumericUnitEditField iNF_scale;
    private TGC_TMarksComboBox iCoB_regMark;
    private TGC_TLabel iL_regMark;
    private TGC_TCheckBox iChB_hideTrapLayer;
    private TGC_TCheckBox iChB_accountForJobMargins;
    private TGC_TCheckBox iChB_notes;
    /**
     * Holds the column-0 labels that take part in width alignment. It is filled during initialize
     * and sorted ascending by preferred width at its end, so the last element is the widest.
     */
    private ArrayList<JLabel> iLabels = new ArrayList<>();
    /**
     * Each caption array is parallel to its value vector: the caption at index i describes the
     * value at index i. BG_TAnyNull.sInstance sits at the composite caption's position, so a
     * missing output type is shown as composite.
     */
    private static final String[] outputTypes2;
    private static final Vector<Object> vOutputTypes2;
    private static final String[] outputTypes3;
    private static final Vector<Object> vOutputTypes3;
    private static final BG_TImageIcon[] iIcons_emulsionUp;
    private static final BG_TImageIcon[] iIcons_image;

    static {
        // Registers the apdlout database before the translate calls below look up its keys.
        Loc.addDatabase("apdlout");
        // Values run sep, then the null sentinel, matching the caption order separated, then
        // composite. Reordering one without the other mislabels the choices.
        vOutputTypes2 = new Vector<>(2);
        vOutputTypes2.addElement("sep");
        vOutputTypes2.addElement(BG_TAnyNull.sInstance);
        outputTypes2 = new String[]{Loc.translate("apdlout.ps.caption.general.output.separated"), Loc.translate("apdlout.ps.caption.general.output.composite")};
        // The three-entry list adds deviceN with the hi-fi composite caption. updateOutputType
        // offers it only when the printer's LanguageLevel is 3 or more.
        vOutputTypes3 = new Vector<>(3);
        vOutputTypes3.addElement("sep");
        vOutputTypes3.addElement(BG_TAnyNull.sInstance);
        vOutputTypes3.addElement("deviceN");
        outputTypes3 = new String[]{Loc.translate("apdlout.ps.caption.general.output.separated"), Loc.translate("apdlout.ps.caption.general.output.composite"), Loc.translate("apdlout.ps.caption.general.output.hificomposite")};
        // These icons are looked up by the combo's selected index. Their order must match
        // emulsionUpValues, rightreading then mirror, and imageValues, positive then negative.
        iIcons_emulsionUp = new BG_TImageIcon[]{new BG_TImageIcon("film_r_xs"), new BG_TImageIcon("film_l_xs")};
        iIcons_image = new BG_TImageIcon[]{new BG_TImageIcon("film_p"), new BG_TImageIcon("film_n")};
    }

    /**
     * aShowScale decides whether a scale row is built, and aMarginsOption is the model key of the
     * margins checkbox. The listener is attached before any control exists.
     */
    public PSOut_TOutputGeneralPanel(PSOut_TOptionsModel aModel, boolean aShowScale, String aMarginsOption) {
        this.iModel = aModel;
        this.iModel.addPropertyChangeListener(new ModelListener());
        initialize(aShowScale, aMarginsOption);
    }

    public PSOut_TOutputGeneralPanel(PSOut_TOptionsModel aModel, boolean aShowScale) {
        this(aModel, aShowScale, "accountformargins");
    }

    /**
     * Rows are built top to bottom as output type, emulsion, image, vertical distortion,
     * horizontal distortion, optional scale, registration marks, margins, trap layer and optional
     * notes. Each row index is derived from the one before it.
     */
    private void initialize(boolean aShowScale, String aMarginsOption) {
        setLayout(new GridBagLayout());
        this.iLabels.clear();
        int outputRow = 0;
        TGC_TLabel outputLabel = new TGC_TLabel(Loc.translate("apdlout.ps.caption.general.outputType"));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = DEFAULT_INSETS;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = outputRow;
        // Column 0 holds labels, column 1 the distortion icons, column 2 the fields and column 3 the
        // film icons.
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(outputLabel, gridBagConstraints);
        this.iLabels.add(outputLabel);
        // PDF and PDFX get their own fixed list, with the values composite and separate and the
        // hi-fi caption first. Every other type starts with the two-entry PostScript list, which
        // updateOutputType may swap for the three-entry one.
        if (this.iModel.isAPDLOutputType("PDF") || this.iModel.isAPDLOutputType("PDFX")) {
            String[] outputCaptions = {Loc.translate("apdlout.ps.caption.general.output.hificomposite"), Loc.translate("apdlout.ps.caption.general.output.separated")};
            Vector outputValues = new Vector(2);
            outputValues.addElement("composite");
            outputValues.addElement("separate");
            this.iCoB_output = new TGC_TComboBox(this.iModel, "outputtype", outputValues, outputCaptions);
        } else {
            this.iCoB_output = new TGC_TComboBox(this.iModel, "outputtype", vOutputTypes2, outputTypes2);
        }
        outputLabel.setLabelFor(this.iCoB_output);
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.insets = DEFAULT_INSETS;
        gridBagConstraints2.gridx = 2;
        gridBagConstraints2.gridy = outputRow;
        // weightx 1 on the field column makes column 2 take all extra horizontal space, so labels
        // and icons keep their preferred widths.
        gridBagConstraints2.weightx = 1.0d;
        gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
        add(this.iCoB_output, gridBagConstraints2);
        int emulsionUpRow = outputRow + 1;
        this.iL_emulsionUp = new TGC_TLabel(Loc.translate("apdlout.caption.device.emulsionUp"));
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.insets = DEFAULT_INSETS;
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = emulsionUpRow;
        gridBagConstraints3.anchor = GridBagConstraints.WEST;
        add(this.iL_emulsionUp, gridBagConstraints3);
        this.iLabels.add(this.iL_emulsionUp);
        Vector emulsionUpValues = new Vector(2);
        emulsionUpValues.addElement("rightreading");
        emulsionUpValues.addElement("mirror");
        String[] emulsionUpCaptions = {Loc.translate("apdlout.caption.device.emulsionUp.rightReading"), Loc.translate("apdlout.caption.device.emulsionUp.wrongReading")};
        this.iCoB_emulsionUp = new TGC_TComboBox(this.iModel, "emulsionup", emulsionUpValues, emulsionUpCaptions);
        this.iL_emulsionUp.setLabelFor(this.iCoB_emulsionUp);
        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.insets = DEFAULT_INSETS;
        gridBagConstraints4.gridx = 2;
        gridBagConstraints4.gridy = emulsionUpRow;
        gridBagConstraints4.weightx = 1.0d;
        gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
        add(this.iCoB_emulsionUp, gridBagConstraints4);
        // Starts as an empty label. updateEmulsionUp puts the film icon into it once the combo has
        // a selection.
        this.iIcon_emulsionUp = new TGC_TLabel();
        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.insets = DEFAULT_INSETS;
        gridBagConstraints5.gridx = 3;
        gridBagConstraints5.gridy = emulsionUpRow;
        gridBagConstraints5.anchor = GridBagConstraints.WEST;
        add(this.iIcon_emulsionUp, gridBagConstraints5);
        int imageRow = emulsionUpRow + 1;
        this.iL_image = new TGC_TLabel(Loc.translate("apdlout.caption.device.image"));
        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.insets = DEFAULT_INSETS;
        gridBagConstraints6.gridx = 0;
        gridBagConstraints6.gridy = imageRow;
        gridBagConstraints6.anchor = GridBagConstraints.WEST;
        add(this.iL_image, gridBagConstraints6);
        this.iLabels.add(this.iL_image);
        Vector imageValues = new Vector(2);
        // Positive is stored as the null sentinel and negative as the string "negative". Index 0
        // is positive and index 1 negative, matching iIcons_image.
        imageValues.addElement(BG_TAnyNull.sInstance);
        imageValues.addElement("negative");
        String[] imageCaptions = {Loc.translate("apdlout.caption.device.image.positive"), Loc.translate("apdlout.caption.device.image.negative")};
        this.iCoB_image = new TGC_TComboBox(this.iModel, "image", imageValues, imageCaptions);
        this.iL_image.setLabelFor(this.iCoB_image);
        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.insets = DEFAULT_INSETS;
        gridBagConstraints7.gridx = 2;
        gridBagConstraints7.gridy = imageRow;
        gridBagConstraints7.weightx = 1.0d;
        gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
        add(this.iCoB_image, gridBagConstraints7);
        this.iIcon_image = new TGC_TLabel();
        GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
        gridBagConstraints8.insets = DEFAULT_INSETS;
        gridBagConstraints8.gridx = 3;
        gridBagConstraints8.gridy = imageRow;
        gridBagConstraints8.anchor = GridBagConstraints.WEST;
        add(this.iIcon_image, gridBagConstraints8);
        int vDistortionRow = imageRow + 1;
        this.iL_distortion = new TGC_TLabel(Loc.translate("apdlout.caption.distortion"));
        GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
        gridBagConstraints9.insets = DEFAULT_INSETS;
        gridBagConstraints9.gridx = 0;
        gridBagConstraints9.gridy = vDistortionRow;
        gridBagConstraints9.anchor = GridBagConstraints.WEST;
        add(this.iL_distortion, gridBagConstraints9);
        // Must run before the two distortion fields are added further down. Without it they are
        // still null, and adding a null component to the container throws.
        createDistortionComponents();
        GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
        gridBagConstraints10.gridx = 1;
        gridBagConstraints10.gridy = vDistortionRow;
        // The icon goes into column 1 with a fresh constraints object, so it gets zero insets. The
        // same object is then changed and reused for the field. This works because GridBagLayout
        // copies the constraints when a component is added, leaving the icon's placement
        // unchanged.
        add(new JLabel(BG_TImageIcon.LoadImageFor("mc_vsize")), gridBagConstraints10);
        // Adding the label to the list after the icon does not matter, because the list is sorted
        // by width at the end.
        this.iLabels.add(this.iL_distortion);
        gridBagConstraints10.insets = DEFAULT_INSETS;
        gridBagConstraints10.gridx = 2;
        gridBagConstraints10.gridy = vDistortionRow;
        gridBagConstraints10.gridwidth = 2;
        gridBagConstraints10.anchor = GridBagConstraints.WEST;
        add(this.iNE_vertical, gridBagConstraints10);
        int hDistortionRow = vDistortionRow + 1;
        GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
        gridBagConstraints11.gridx = 1;
        gridBagConstraints11.gridy = hDistortionRow;
        add(new JLabel(BG_TImageIcon.LoadImageFor("mc_hsize")), gridBagConstraints11);
        gridBagConstraints11.insets = DEFAULT_INSETS;
        gridBagConstraints11.gridx = 2;
        gridBagConstraints11.gridy = hDistortionRow;
        gridBagConstraints11.gridwidth = 2;
        gridBagConstraints11.anchor = GridBagConstraints.WEST;
        add(this.iNE_horizontal, gridBagConstraints11);
        // The shared row counter moves every row below down by one when the scale row exists, and
        // leaves no gap when it does not.
        int row = hDistortionRow + 1;
        // Without aShowScale, no scale row is built and iNF_scale stays null, which update()
        // checks for.
        if (aShowScale) {
            TGC_TLabel scaleLabel = new TGC_TLabel(Loc.translate("apdlout.pdf.output.scale"));
            GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
            gridBagConstraints12.insets = DEFAULT_INSETS;
            gridBagConstraints12.gridx = 0;
            gridBagConstraints12.gridy = row;
            gridBagConstraints12.anchor = GridBagConstraints.WEST;
            add(scaleLabel, gridBagConstraints12);
            this.iLabels.add(scaleLabel);
            // Uses the same relative unit set and unit as the distortion fields, but with bounds
            // of 0 and 100 instead of 0.9 and 1.1.
            this.iNF_scale = new TGC_NumericUnitEditField(this.iModel, "scale", null, TGC_NumericUnitEditField.UNITSET_RELATIVE, "percent_one");
            this.iNF_scale.setMin(0);
            this.iNF_scale.setMax(100);
            scaleLabel.setLabelFor(this.iNF_scale);
            GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
            gridBagConstraints13.insets = DEFAULT_INSETS;
            gridBagConstraints13.gridx = 2;
            gridBagConstraints13.gridy = row;
            gridBagConstraints13.gridwidth = 2;
            gridBagConstraints13.anchor = GridBagConstraints.WEST;
            add(this.iNF_scale, gridBagConstraints13);
            row++;
        }
        this.iL_regMark = new TGC_TLabel(Loc.translate("apdlout.ps.caption.general.regmarks"));
        GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
        // From here down the rows use a bottom inset of 0 rather than DEFAULT_INSETS.
        gridBagConstraints14.insets = new Insets(0, 5, 0, 1);
        gridBagConstraints14.gridx = 0;
        gridBagConstraints14.gridy = row;
        gridBagConstraints14.anchor = GridBagConstraints.WEST;
        add(this.iL_regMark, gridBagConstraints14);
        this.iLabels.add(this.iL_regMark);
        // Unlike the other TGC controls, the marks combo takes its option key first and the model
        // second.
        this.iCoB_regMark = new TGC_TMarksComboBox("regmarks", this.iModel);
        this.iL_regMark.setLabelFor(this.iCoB_regMark);
        GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
        gridBagConstraints15.insets = new Insets(0, 5, 0, 1);
        gridBagConstraints15.gridx = 2;
        gridBagConstraints15.gridy = row;
        gridBagConstraints15.gridwidth = 2;
        gridBagConstraints15.weightx = 1.0d;
        gridBagConstraints15.fill = GridBagConstraints.HORIZONTAL;
        add(this.iCoB_regMark, gridBagConstraints15);
        int marginsRow = row + 1;
        // aMarginsOption is the model option key this checkbox edits. The two-argument constructor
        // passes "accountformargins".
        this.iChB_accountForJobMargins = new TGC_TCheckBox(this.iModel, Loc.translate("apdlout.eps.caption.other.accountForJobMargins"), aMarginsOption);
        GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
        gridBagConstraints16.insets = new Insets(0, 5, 0, 1);
        gridBagConstraints16.gridx = 0;
        gridBagConstraints16.gridy = marginsRow;
        // gridwidth 4 lets the checkbox span all four columns, label column included.
        gridBagConstraints16.gridwidth = 4;
        gridBagConstraints16.anchor = GridBagConstraints.WEST;
        add(this.iChB_accountForJobMargins, gridBagConstraints16);
        int trapLayerRow = marginsRow + 1;
        this.iChB_hideTrapLayer = new TGC_TCheckBox(this.iModel, Loc.translate("apdlout.pdf.caption.general.hidetraplayer"), "hidetraplayer");
        GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
        gridBagConstraints17.insets = new Insets(0, 5, 0, 1);
        gridBagConstraints17.gridx = 0;
        gridBagConstraints17.gridy = trapLayerRow;
        gridBagConstraints17.gridwidth = 4;
        // weighty 1 sends leftover vertical space below this row. When the notes row also carries
        // weighty 1, the two rows share that space.
        gridBagConstraints17.weighty = 1.0d;
        gridBagConstraints17.anchor = GridBagConstraints.WEST;
        add(this.iChB_hideTrapLayer, gridBagConstraints17);
        // Notes are offered only for PDF and PDFX. For other output types iChB_notes stays null,
        // which update() checks for.
        if (this.iModel.isAPDLOutputType("PDF") || this.iModel.isAPDLOutputType("PDFX")) {
            this.iChB_notes = new TGC_TCheckBox(this.iModel, Loc.translate("apdlout.pdf.notes"), "notes");
            int notesRow = trapLayerRow + 1;
            GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
            gridBagConstraints18.insets = new Insets(0, 5, 0, 1);
            gridBagConstraints18.gridx = 0;
            gridBagConstraints18.gridy = notesRow;
            gridBagConstraints18.gridwidth = 4;
            gridBagConstraints18.weighty = 1.0d;
            gridBagConstraints18.anchor = GridBagConstraints.WEST;
            add(this.iChB_notes, gridBagConstraints18);
        }
        // sort labels by preferred width, narrowest first
        Collections.sort(this.iLabels, new Comparator<JLabel>() {
            @Override
            public int compare(JLabel aLabel1, JLabel aLabel2) {
                // A null preferred size counts as width 0, so such a label sorts first.
                // Subtracting widths cannot overflow for real pixel sizes.
                Dimension preferredSize = aLabel1.getPreferredSize();
                Dimension preferredSize2 = aLabel2.getPreferredSize();
                if (preferredSize == null) {
                    preferredSize = new Dimension(0, 0);
                }
                if (preferredSize2 == null) {
                    preferredSize2 = new Dimension(0, 0);
                }
                return preferredSize.width - preferredSize2.width;
            }
        });
        for (JLabel jLabel : this.iLabels) {
            System.out.println(jLabel.getText());
        }
    }

    /**
     * Both fields are limited to 0.9 through 1.1 around 1.0, the neutral value that
     * updateDistortion writes back when it resets the distortion.
     */
    private void createDistortionComponents() {
        this.iNE_vertical = new TGC_NumericUnitEditField(this.iModel, "vscale", null, TGC_NumericUnitEditField.UNITSET_RELATIVE, "percent_one");
        this.iNE_vertical.setMin(0.9d);
        this.iNE_vertical.setMax(1.1d);
        this.iNE_vertical.setDisplayName(Loc.translate("apdlout.pubparam.VerticalDistortion"));
        this.iNE_horizontal = new TGC_NumericUnitEditField(this.iModel, "hscale", null, TGC_NumericUnitEditField.UNITSET_RELATIVE, "percent_one");
        this.iNE_horizontal.setMin(0.9d);
        this.iNE_horizontal.setMax(1.1d);
        this.iNE_horizontal.setDisplayName(Loc.translate("apdlout.pubparam.HorizontalDistortion"));
    }

    /**
     * After a sort the last element is the widest label. Initialize always adds at least five
     * labels, so null comes back only if the list is empty.
     */
    public JLabel getWidestLabel() {
        JLabel jLabel = null;
        if (!this.iLabels.isEmpty()) {
            jLabel = this.iLabels.get(this.iLabels.size() - 1);
        }
        return jLabel;
    }

    /**
     * Only the width is replaced; each label keeps its own preferred height. Setting the minimum
     * size as well keeps GridBagLayout from shrinking a label below the shared width when space is
     * short.
     */
    public void setPreferredLabelWidth(int aWidth) {
        for (JLabel jLabel : this.iLabels) {
            Dimension preferredSize = jLabel.getPreferredSize();
            preferredSize.width = aWidth;
            jLabel.setPreferredSize(preferredSize);
            jLabel.setMinimumSize(preferredSize);
        }
    }

    /**
     * GridBagLayout skips invisible components, so hiding both the label and the combo collapses
     * the registration-mark row.
     */
    public void setShowRegmarks(boolean aShow) {
        this.iL_regMark.setVisible(aShow);
        this.iCoB_regMark.setVisible(aShow);
    }

    /**
     * isShowing is also false while the panel itself is not on screen. Before the panel is
     * displayed this returns false even after setShowRegmarks(true).
     */
    public boolean isShowRegmarks() {
        return this.iL_regMark.isShowing();
    }

    /**
     * The enable step runs after the combos are refreshed and reads the model's outputtype
     * directly. The marks combo receives the model's JID right after its own update.
     */
    public void update() {
        updateOutputType();
        updateEmulsionUp();
        updateImage();
        updateDistortion();
        if (this.iNF_scale != null) {
            this.iNF_scale.update();
        }
        if (this.iChB_notes != null) {
            this.iChB_notes.update();
        }
        this.iCoB_regMark.update();
        this.iCoB_regMark.SetJID(this.iModel.GetJID());
        updateEmulsionUpAndImageEnable();
        this.iChB_accountForJobMargins.update();
        this.iChB_hideTrapLayer.update();
    }

    /**
     * For PDF and PDFX only the combo's value is refreshed, since that list is fixed. Other types
     * rebuild their choices from the PPD LanguageLevel, treating a missing or sentinel value as
     * level 2.
     */
    private void updateOutputType() {
        if (!this.iModel.isAPDLOutputType("PDF") && !this.iModel.isAPDLOutputType("PDFX")) {
            Object languageLevelOption = this.iModel.getPPDOption("LanguageLevel");
            int languageLevel = (languageLevelOption == BG_TAnyNull.sInstance || languageLevelOption == null) ? 2 : ((Integer) languageLevelOption).intValue();
            int index = 0;
            if (languageLevel >= 3) {
                // The sentinel and the model's nil flag both count as composite, which sits at
                // index 1 in both lists.
                if (this.iModel.getOption("outputtype") == BG_TAnyNull.sInstance || this.iModel.isOptionNil("outputtype")) {
                    index = vOutputTypes3.indexOf(BG_TAnyNull.sInstance);
                } else {
                    // At level 3, "deviceN" gives index 2 and "sep" gives index 0. Any other
                    // string leaves index at 0, so it shows as separated.
                    String outputType = (String) this.iModel.getOption("outputtype");
                    if (outputType.compareTo("sep") == 0) {
                        index = vOutputTypes3.indexOf("sep");
                    } else if (outputType.compareTo("deviceN") == 0) {
                        index = vOutputTypes3.indexOf("deviceN");
                    }
                }
                // indexOf returns -1 for a value not in the list, so this falls back to the first
                // entry.
                if (index < 0) {
                    index = 0;
                }
                // Replaces the combo's values and captions and preselects index. The update call
                // after the branch then applies the model's stored option.
                this.iCoB_output.SetChoices(vOutputTypes3, outputTypes3, index);
            } else {
                if (this.iModel.getOption("outputtype") == BG_TAnyNull.sInstance || this.iModel.isOptionNil("outputtype")) {
                    index = vOutputTypes2.indexOf(BG_TAnyNull.sInstance);
                } else {
                    // At level 2 every non-null output type maps to sep. A deviceN left over from
                    // a level-3 printer is therefore shown as separated.
                    index = vOutputTypes2.indexOf("sep");
                }
                if (index < 0) {
                    index = 0;
                }
                this.iCoB_output.SetChoices(vOutputTypes2, outputTypes2, index);
            }
        }
        this.iCoB_output.update();
    }

    // A distortion stored with the inputs overrides the fields; inputs that disagree reset it to 1.0.
    private void updateDistortion() {
        Double[] distortionInGrs = getDistortionInGrs();
        // A pair counts as set only when both factors are nonzero and they are not both 1.0. For
        // example, (1.0, 1.02) is set, (1.0, 1.0) is not, and (0.0, 1.05) is not.
        boolean distortionSet = ((distortionInGrs[0].doubleValue() == 0.0d || distortionInGrs[1].doubleValue() == 0.0d) || (distortionInGrs[0].doubleValue() == 1.0d && distortionInGrs[1].doubleValue() == 1.0d)) ? false : true;
        BG_TFileInfo[] inputs = this.iModel.getInputs();
        // Each further input is checked only for the same set or unset state, not for equal
        // values. First input (1.02, 1.02) and second (0.98, 0.98) are both set, so no reset
        // happens and the first input's values are applied.
        if (inputs.length > 1) {
            int i = 1;
            while (true) {
                if (i >= inputs.length) {
                    break;
                }
                Double[] distortionFromFile = getDistortionFromFile(inputs[i]);
                if (distortionSet != ((distortionFromFile[0].doubleValue() == 0.0d || distortionFromFile[1].doubleValue() == 0.0d) || (distortionFromFile[0].doubleValue() == 1.0d && distortionFromFile[1].doubleValue() == 1.0d) ? false : true)) {
                    // On the first mismatch both options go back to 1.0, the row is disabled, and
                    // the method returns without checking the remaining inputs.
                    this.iModel.setOption("vscale", Double.valueOf(1.0d));
                    this.iModel.setOption("hscale", Double.valueOf(1.0d));
                    this.iL_distortion.setEnabled(false);
                    this.iNE_vertical.setEnabled(false);
                    this.iNE_horizontal.setEnabled(false);
                    this.iNE_vertical.update();
                    this.iNE_horizontal.update();
                    return;
                }
                i++;
            }
        }
        // When set, the first input's factors are written into the model and the fields are
        // locked. When not set, the model's values stay as they are and the fields remain
        // editable.
        if (distortionSet) {
            this.iModel.setOption("vscale", distortionInGrs[0]);
            this.iModel.setOption("hscale", distortionInGrs[1]);
        }
        this.iL_distortion.setEnabled(!distortionSet);
        this.iNE_vertical.setEnabled(!distortionSet);
        this.iNE_horizontal.setEnabled(!distortionSet);
        this.iNE_vertical.update();
        this.iNE_horizontal.update();
    }

    /**
     * Reads VScale and HScale of the first input through Finder's file server. A missing key keeps
     * 1.0, and with no inputs the result is (1.0, 1.0), which counts as not set.
     */
    private Double[] getDistortionInGrs() {
        Double[] distortion = {Double.valueOf(1.0d), Double.valueOf(1.0d)};
        BG_TFileInfo[] inputs = this.iModel.getInputs();
        if (inputs.length > 0) {
            BG_TURL url = inputs[0].GetURL();
            try {
                FS_TProxy fileServer = Finder.getFileServer();
                Hashtable keys = new Hashtable();
                keys.put("VScale", BG_TAnyNull.sInstance);
                keys.put("HScale", BG_TAnyNull.sInstance);
                Hashtable values = fileServer.Query(url, keys);
                if (values.containsKey("VScale")) {
                    distortion[0] = (Double) values.get("VScale");
                }
                if (values.containsKey("HScale")) {
                    distortion[1] = (Double) values.get("HScale");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return distortion;
    }

    /**
     * Reads the same two keys as getDistortionInGrs, but through the model's proxy provider
     * instead of Finder. Absent keys and failures likewise leave 1.0.
     */
    private Double[] getDistortionFromFile(BG_TFileInfo aInput) {
        Double[] distortion = {Double.valueOf(1.0d), Double.valueOf(1.0d)};
        BG_TURL url = aInput.GetURL();
        try {
            FS_TProxy fileServer = this.iModel.GetProxyProvider().GetFileServerProxy();
            Hashtable keys = new Hashtable();
            keys.put("VScale", BG_TAnyNull.sInstance);
            keys.put("HScale", BG_TAnyNull.sInstance);
            Hashtable values = fileServer.Query(url, keys);
            Double vScale = (Double) values.get("VScale");
            if (vScale != null) {
                distortion[0] = vScale;
            }
            Double hScale = (Double) values.get("HScale");
            if (hScale != null) {
                distortion[1] = hScale;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return distortion;
    }

    /**
     * separate comes from the PDF list and sep from the PostScript list. Composite, deviceN or the
     * sentinel disables both the emulsion row and the image row, icons included.
     */
    private void updateEmulsionUpAndImageEnable() {
        Object option = this.iModel.getOption("outputtype");
        boolean separated = "separate".equals(option) || "sep".equals(option);
        this.iCoB_emulsionUp.setEnabled(separated);
        this.iL_emulsionUp.setEnabled(separated);
        this.iIcon_emulsionUp.setEnabled(separated);
        this.iCoB_image.setEnabled(separated);
        this.iL_image.setEnabled(separated);
        this.iIcon_image.setEnabled(separated);
    }

    /**
     * The combo index selects the icon directly, so both arrays must keep the combo's two-value
     * order. An index of -1, meaning no selection, leaves the previous icon in place.
     */
    private void updateEmulsionUp() {
        this.iCoB_emulsionUp.update();
        int selectedIndex = this.iCoB_emulsionUp.getSelectedIndex();
        if (selectedIndex >= 0) {
            this.iIcon_emulsionUp.setIcon(iIcons_emulsionUp[selectedIndex]);
        }
    }

    private void updateImage() {
        this.iCoB_image.update();
        int selectedIndex = this.iCoB_image.getSelectedIndex();
        if (selectedIndex >= 0) {
            this.iIcon_image.setIcon(iIcons_image[selectedIndex]);
        }
    }

    /**
     * Only four property names are handled and all others are ignored. This listener never touches
     * the distortion fields, the scale, the marks or the checkboxes; those refresh only through
     * update().
     */
    private class ModelListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent aEvent) {
            String propertyName = aEvent.getPropertyName();
            // A printer change can change the PPD LanguageLevel, so the output choices are rebuilt
            // and both icons refreshed. The enable state is left to a later outputtype event or
            // update().
            if ("printer".equals(propertyName)) {
                PSOut_TOutputGeneralPanel.this.updateOutputType();
                PSOut_TOutputGeneralPanel.this.updateEmulsionUp();
                PSOut_TOutputGeneralPanel.this.updateImage();
            } else if ("emulsionup".equals(propertyName)) {
                PSOut_TOutputGeneralPanel.this.updateEmulsionUp();
            } else if ("image".equals(propertyName)) {
                PSOut_TOutputGeneralPanel.this.updateImage();
            } else if ("outputtype".equals(propertyName)) {
                PSOut_TOutputGeneralPanel.this.updateEmulsionUpAndImageEnable();
            }
        }
    }
}
