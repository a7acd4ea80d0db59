/*
 * Builds a Swing tab that edits trap scan options stored in a shared options model. The options
 * cover the object selection mode, the gap closing distance, which object kinds to ignore, the
 * minimum text size and how settings per fill pair are globalized. The constructor calls Build
 * once to create and lay out the controls, and update later copies model values into them. One
 * inner item listener writes each checkbox or radio change to the model under a fixed option key,
 * and a model listener pulls gapDistance values above 0.1 back to 0.1. The deskpack flag hides the
 * selection buttons, the external objects checkbox and the trap layers checkbox.
 */
package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.border.TitledBorder;

public class T2K_TScanPanel extends JPanel {

    private JRadioButton iCTRL_ObjectSelectionButton1;
    private JRadioButton iCTRL_ObjectSelectionButton2;
    private TGC_NumericUnitEditField iCTRL_GapDistance;
    private JCheckBox iCTRL_Patterns;
    private JCheckBox iCTRL_Bitmaps;
    private JCheckBox iCTRL_OPBlends;
    private JCheckBox iCTRL_References;
    private JCheckBox iCTRL_TrapLayers;
    private TGC_TNumericField iCTRL_MinTextSize;
    private JCheckBox iCTRL_AllowDifferentPerFillPair;
    private JRadioButton iCTRL_AllowDifferentYes;
    private JRadioButton iCTRL_AllowDifferentNo;
    private JRadioButton iCTRL_AllowDifferentOnlyBig;
    private TGC_NumericUnitEditField iCTRL_AllowDifferentBigSize;
    /**
     * Shared by the numeric fields, which take it directly, by update, and by both inner
     * listeners, which read and write option keys through it.
     */
    private TGF_TAbstractOptionsModel iModel;
    /**
     * Build reads this flag, so it must be set before Build runs; the constructor does that.
     */
    private boolean iDeskPackMode = false;

    static {
        // Registers the "t2k" localization database when the class loads, so every Loc.translate
        // call in the constructor and in TabCaption can find its keys.
        Loc.addDatabase("t2k");
    }

    public T2K_TScanPanel(TGF_TAbstractOptionsModel model) throws Exception {
        // Defaults to the full layout, with deskpack mode off.
        this(model, false);
    }

    /**
     * The order matters: the flag and the model are assigned before Build, because Build reads
     * both to create the fields and choose which controls to show.
     */
    public T2K_TScanPanel(TGF_TAbstractOptionsModel model, boolean deskpackMode) throws Exception {
        super();
        iDeskPackMode = deskpackMode;
        iModel = model;
        iModel.addPropertyChangeListener(new ModelListener());
        Build();
    }

    /**
     * Static, so a caller can label the tab before any panel exists.
     */
    public static String TabCaption() {
        return Loc.translate("t2k.caption.scantab");
    }

    /**
     * Copies the model into the controls. The numeric fields refresh themselves, and the other
     * options are read here, with a missing option treated as its default. A setSelected call that
     * changes a button's state fires ActionButtonListener, so this can write the shown value back
     * to the model. If a value has an unexpected type, the cast throws and the stack trace is
     * printed, and every control after that point is left unchanged.
     */
    public void update() {
        try {
            iCTRL_GapDistance.update();
            iCTRL_MinTextSize.update();

            Object option = null;
            // A null value or "auto" selects the first button, and any other string selects the
            // second. For example, "job" selects the second button.
            if (((option = iModel.getOption("selectionMode")) == null) || ((String) option).equals("auto")) {
                iCTRL_ObjectSelectionButton1.setSelected(true);
                iCTRL_ObjectSelectionButton2.setSelected(false);
            } else {
                iCTRL_ObjectSelectionButton1.setSelected(false);
                iCTRL_ObjectSelectionButton2.setSelected(true);
            }

            // Each ignore flag shows as checked when it is missing or true, and as unchecked only
            // when it is explicitly false. The same rule applies to the four checks that follow.
            if (((option = iModel.getOption("ignorePatterns")) == null) || ((Boolean) option).booleanValue()) {
                iCTRL_Patterns.setSelected(true);
            } else {
                iCTRL_Patterns.setSelected(false);
            }
            if (((option = iModel.getOption("ignoreBitmaps")) == null) || ((Boolean) option).booleanValue()) {
                iCTRL_Bitmaps.setSelected(true);
            } else {
                iCTRL_Bitmaps.setSelected(false);
            }
            if (((option = iModel.getOption("ignoreOverprintingBlends")) == null) || ((Boolean) option).booleanValue()) {
                iCTRL_OPBlends.setSelected(true);
            } else {
                iCTRL_OPBlends.setSelected(false);
            }
            if (((option = iModel.getOption("ignoreExternalObjects")) == null) || ((Boolean) option).booleanValue()) {
                iCTRL_References.setSelected(true);
            } else {
                iCTRL_References.setSelected(false);
            }
            if (((option = iModel.getOption("ignoreTrapLayers")) == null) || ((Boolean) option).booleanValue()) {
                iCTRL_TrapLayers.setSelected(true);
            } else {
                iCTRL_TrapLayers.setSelected(false);
            }
            int level = 0;

            // A level of 0 or more wins. If the level is missing or negative, the boolean decides:
            // missing or true gives 1, false gives 0, as the buttons write it. For example, level -1
            // with globalizePerFillPair false selects "yes".
            if (((option = iModel.getOption("globalizePerFillPairLevel")) == null) || (((Integer) option).intValue() < 0)) {
                if (((option = iModel.getOption("globalizePerFillPair")) == null) || ((Boolean) option).booleanValue()) {
                    level = 1;
                }
            } else {
                level = ((Integer) option).intValue();
            }

            // Maps the level to one radio button: 0 selects "yes", 1 selects "no", and any other
            // value selects "only big". For example, a stored level of 2, or 7, selects "only
            // big".
            if (level == 0) {
                iCTRL_AllowDifferentYes.setSelected(true);
                iCTRL_AllowDifferentNo.setSelected(false);
                iCTRL_AllowDifferentOnlyBig.setSelected(false);
            } else if (level == 1) {
                iCTRL_AllowDifferentYes.setSelected(false);
                iCTRL_AllowDifferentNo.setSelected(true);
                iCTRL_AllowDifferentOnlyBig.setSelected(false);
            } else {
                iCTRL_AllowDifferentYes.setSelected(false);
                iCTRL_AllowDifferentNo.setSelected(false);
                iCTRL_AllowDifferentOnlyBig.setSelected(true);
            }

            // Refreshed last, after the level is known.
            iCTRL_AllowDifferentBigSize.update();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void launch() {}

    /**
     * Creates every control and arranges the result in a grid. The objects panel goes at the top
     * left, the allow-different panel at the top right, and the restrictions panel below them. An
     * empty label with all the weight sits in the far corner and takes the spare space, so the
     * panels stay packed at the top left.
     */
    public void Build() {

        setLayout(new GridBagLayout());

        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(new TitledBorder(Loc.translate("t2k.caption.scantab.objectspanel")));
        // A single listener serves every checkbox and radio button and works out which option to
        // write from the event's source.
        ActionButtonListener listener = new ActionButtonListener();

        {
            ButtonGroup group = new ButtonGroup();
            iCTRL_ObjectSelectionButton1 = new JRadioButton(Loc.translate("t2k.caption.scantab.objects.all"));
            iCTRL_ObjectSelectionButton2 = new JRadioButton(Loc.translate("t2k.caption.scantab.objects.green"));
            group.add(iCTRL_ObjectSelectionButton1);
            group.add(iCTRL_ObjectSelectionButton2);
            // The default is selected before the listener is attached, so building the panel
            // writes nothing to the model.
            iCTRL_ObjectSelectionButton1.setSelected(true);
            iCTRL_ObjectSelectionButton1.addItemListener(listener);
            iCTRL_ObjectSelectionButton2.addItemListener(listener);
        }

        JSeparator sep = new JSeparator();
        JSeparator sep2 = new JSeparator();

        // In deskpack mode the selection buttons and their separator are still added to the
        // layout, but they are hidden.
        if (iDeskPackMode) {
            iCTRL_ObjectSelectionButton1.setVisible(false);
            iCTRL_ObjectSelectionButton2.setVisible(false);
            sep.setVisible(false);
        }
        {
            ButtonGroup group = new ButtonGroup();
            iCTRL_AllowDifferentYes = new JRadioButton(Loc.translate("t2k.caption.scantab.allowdifferentsettings.yes"));
            iCTRL_AllowDifferentNo = new JRadioButton(Loc.translate("t2k.caption.scantab.allowdifferentsettings.no"));
            iCTRL_AllowDifferentOnlyBig = new JRadioButton(Loc.translate("t2k.caption.scantab.allowdifferentsettings.onlybig"));
            group.add(iCTRL_AllowDifferentYes);
            group.add(iCTRL_AllowDifferentNo);
            group.add(iCTRL_AllowDifferentOnlyBig);
            // As with the selection buttons, "yes" is preselected before any listener is attached,
            // so no option is written at build time.
            iCTRL_AllowDifferentYes.setSelected(true);
            iCTRL_AllowDifferentYes.addItemListener(listener);
            iCTRL_AllowDifferentNo.addItemListener(listener);
            iCTRL_AllowDifferentOnlyBig.addItemListener(listener);
        }

        // The field takes the model and the key maxSizeForGlobalDecision directly, so its edits do
        // not go through ActionButtonListener. It offers mm, cm and inch and starts in mm.
        iCTRL_AllowDifferentBigSize = new TGC_NumericUnitEditField(iModel, "maxSizeForGlobalDecision", null, new String[] {"mm", "cm", "inch"}, "mm", true, false);
        iCTRL_AllowDifferentBigSize.setAllowPublicParameterSupport(false);

        JPanel p2 = new JPanel(new GridBagLayout());
        p2.setBorder(new TitledBorder(Loc.translate("t2k.caption.scantab.allowdifferentsettings")));
        GridBagConstraints pc = new GridBagConstraints();
        pc.insets = new Insets(2, 2, 2, 10);
        pc.anchor = GridBagConstraints.NORTHWEST;
        pc.gridy = 0;
        pc.gridx = 0;
        p2.add(iCTRL_AllowDifferentYes, pc);
        pc.insets = new Insets(2, 2, 2, 2);
        pc.gridy++;
        p2.add(iCTRL_AllowDifferentNo, pc);
        // The sub-panel puts the "only big" button and its size field on one row. The field's
        // weightx of 1.0 lets it take the extra width.
        JPanel p2b = new JPanel(new GridBagLayout());
        GridBagConstraints pcb = new GridBagConstraints();
        pcb.insets = new Insets(2, 0, 2, 2);
        pcb.gridy = 0;
        pcb.gridx = 0;
        pcb.anchor = GridBagConstraints.NORTHWEST;
        p2b.add(iCTRL_AllowDifferentOnlyBig, pcb);
        pcb.gridx++;
        pcb.weightx = 1.0;
        p2b.add(iCTRL_AllowDifferentBigSize, pcb);
        pc.gridy++;
        p2.add(p2b, pc);

        GridBagConstraints gc = null;

        JPanel p3 = new JPanel(new GridBagLayout());
        // The field's range is limited to 0 to 0.1, and ModelListener also caps values above 0.1
        // that reach the model by another route.
        iCTRL_GapDistance = new TGC_NumericUnitEditField(iModel, "gapDistance", null, new String[] {"mm", "cm", "inch"}, "mm", true, false);
        iCTRL_GapDistance.setMin(0.0);
        iCTRL_GapDistance.setMax(0.1);
        gc = new GridBagConstraints();
        gc.insets = new Insets(2, 2, 2, 2);
        gc.gridy = 0;
        gc.gridx = 0;
        gc.anchor = GridBagConstraints.EAST;
        TGC_TLabel l = new TGC_TLabel(Loc.translate("t2k.caption.scantab.objects.closegaps"));
        p3.add(l, gc);
        gc.gridx = 1;
        p3.add(iCTRL_GapDistance, gc);
        l.setLabelFor(iCTRL_GapDistance);

        gc = new GridBagConstraints();
        gc.gridy = 0;
        gc.gridx = 0;
        gc.anchor = GridBagConstraints.WEST;
        p.add(iCTRL_ObjectSelectionButton1, gc);
        gc.gridy = 1;
        p.add(iCTRL_ObjectSelectionButton2, gc);
        gc.insets = new Insets(2, 2, 2, 2);
        gc.gridy = 2;
        gc.fill = GridBagConstraints.HORIZONTAL;
        p.add(sep, gc);

        iCTRL_AllowDifferentPerFillPair = new JCheckBox(Loc.translate("t2k.caption.scantab.allowdifferentsettings"));
        gc.gridy = 3;
        gc.fill = GridBagConstraints.NONE;
        // The gap row goes below the separator at row 3, with fill reset so it keeps its preferred
        // width.
        p.add(p3, gc);

        JPanel p4 = new JPanel(new GridBagLayout());
        p4.setBorder(new TitledBorder(Loc.translate("t2k.caption.scantab.restrictionspanel")));

        iCTRL_Patterns = new JCheckBox(Loc.translate("t2k.caption.scantab.patterns"));
        iCTRL_Bitmaps = new JCheckBox(Loc.translate("t2k.caption.scantab.bitmaps"));
        iCTRL_References = new JCheckBox(Loc.translate("t2k.caption.scantab.externalobjects"));
        iCTRL_TrapLayers = new JCheckBox(Loc.translate("t2k.caption.scantab.traplayers"));

        iCTRL_OPBlends = new JCheckBox(Loc.translate("t2k.caption.scantab.overprintingblends"));
        iCTRL_Patterns.addItemListener(listener);
        iCTRL_Bitmaps.addItemListener(listener);
        iCTRL_OPBlends.addItemListener(listener);
        iCTRL_References.addItemListener(listener);
        iCTRL_TrapLayers.addItemListener(listener);
        iCTRL_AllowDifferentPerFillPair.addItemListener(listener);

        // These two checkboxes are hidden here, and in deskpack mode the layout below also never
        // adds them.
        if (iDeskPackMode) {
            iCTRL_TrapLayers.setVisible(false);
            iCTRL_References.setVisible(false);
        }
        gc = new GridBagConstraints();
        TGC_TLabel l4 = new TGC_TLabel(Loc.translate("t2k.caption.scantab.ignore"));
        gc.insets = new Insets(2, 2, 2, 10);
        gc.anchor = GridBagConstraints.WEST;
        gc.gridy = 0;
        gc.gridx = 0;
        p4.add(l4, gc);
        gc.insets = new Insets(2, 2, 2, 2);

        gc.gridx = 1;
        p4.add(iCTRL_Patterns, gc);
        gc.gridy++;
        p4.add(iCTRL_Bitmaps, gc);
        // Deskpack mode adds only patterns, bitmaps and overprinting blends. Full mode adds
        // references and trap layers as well, in rows 3 and 4.
        if (iDeskPackMode) {
            gc.gridy++;
            p4.add(iCTRL_OPBlends, gc);
        } else {
            gc.gridy++;
            p4.add(iCTRL_OPBlends, gc);
            gc.gridy++;
            p4.add(iCTRL_References, gc);
            gc.gridy++;
            p4.add(iCTRL_TrapLayers, gc);
        }
        JPanel p6 = new JPanel(new GridBagLayout());
        TGC_TLabel l5 = new TGC_TLabel(Loc.translate("t2k.caption.scantab.text"));
        gc = new GridBagConstraints();
        gc.insets = new Insets(2, 2, 2, 2);
        gc.gridy = 0;
        gc.gridx = 0;
        p6.add(l5, gc);
        // The minimum text size field is bound to the key minTextSize and typed as BG_TUInt32,
        // with a label before it and a points label after it.
        iCTRL_MinTextSize = new TGC_TNumericField(iModel, "minTextSize", 3, BG_TUInt32.class);
        gc.gridx = 1;
        p6.add(iCTRL_MinTextSize, gc);
        TGC_TLabel l6 = new TGC_TLabel(Loc.translate("t2k.caption.scantab.text.points"));
        gc.gridx = 2;
        p6.add(l6, gc);
        l5.setLabelFor(iCTRL_MinTextSize);
        gc = new GridBagConstraints();
        gc.insets = new Insets(2, 2, 2, 2);
        gc.anchor = GridBagConstraints.WEST;
        // Row 5 with a width of two columns places the text row under the last checkbox row of the
        // full layout, which is row 4.
        gc.gridy = 5;
        gc.gridx = 0;
        gc.gridwidth = 2;
        p4.add(p6, gc);
        gc = new GridBagConstraints();
        gc.insets = new Insets(2, 2, 2, 2);
        gc.gridy = 0;
        gc.gridx = 0;
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.fill = GridBagConstraints.BOTH;
        add(p, gc);
        gc.gridx++;
        add(p2, gc);
        gc.gridx--;
        gc.gridy++;
        add(p4, gc);
        // The filler label at column 2, row 2 takes all the spare horizontal and vertical space.
        TGC_TLabel dummy = new TGC_TLabel();
        gc.gridx += 2;
        gc.gridy++;
        gc.fill = GridBagConstraints.BOTH;
        gc.weighty = 1.0;
        gc.weightx = 1.0;
        add(dummy, gc);
    }

    class ActionButtonListener implements ItemListener {

        /**
         * The checkboxes store their new state on both select and deselect. The selection buttons
         * write only on SELECTED; otherwise the deselect event of the button that lost the
         * selection would also write its value. The allow-different branches ignore the state
         * change and write a fixed pair, so the later event sets the final value. Each pair stores
         * both the boolean and the level, so code that reads either key stays consistent. For
         * example, "only big" writes true and 2.
         */
        @Override
        public void itemStateChanged(ItemEvent e) {
            ItemSelectable button = e.getItemSelectable();
            Boolean inf = new Boolean(e.getStateChange() == ItemEvent.SELECTED);
            if (button == iCTRL_Patterns) {
                iModel.setOption("ignorePatterns", inf);
            } else if (button == iCTRL_Bitmaps) {
                iModel.setOption("ignoreBitmaps", inf);
            } else if (button == iCTRL_OPBlends) {
                iModel.setOption("ignoreOverprintingBlends", inf);
            } else if (button == iCTRL_References) {
                iModel.setOption("ignoreExternalObjects", inf);
            } else if (button == iCTRL_TrapLayers) {
                iModel.setOption("ignoreTrapLayers", inf);
            } else if (button == iCTRL_ObjectSelectionButton1) {
                if (inf.booleanValue()) {
                    iModel.setOption("selectionMode", "auto");
                }
            } else if (button == iCTRL_ObjectSelectionButton2) {
                if (inf.booleanValue()) {
                    iModel.setOption("selectionMode", "job");
                }
            } else if (button == iCTRL_AllowDifferentYes) {
                iModel.setOption("globalizePerFillPair", false);
                iModel.setOption("globalizePerFillPairLevel", 0);
            } else if (button == iCTRL_AllowDifferentNo) {
                iModel.setOption("globalizePerFillPair", true);
                iModel.setOption("globalizePerFillPairLevel", 1);
            } else if (button == iCTRL_AllowDifferentOnlyBig) {
                iModel.setOption("globalizePerFillPair", true);
                iModel.setOption("globalizePerFillPairLevel", 2);
            }
        }
    }

    public class ModelListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent e) {
            // Reacts only to gapDistance. A value above 0.1, such as 0.25, is replaced by 0.1 and
            // the field is refreshed. The change event that follows carries 0.1, which is not
            // above the limit, so the correction does not repeat.
            if (e.getPropertyName().equals("gapDistance")) {
                Double newValue = (Double) e.getNewValue();
                if (newValue > 0.1) {
                    Double correctedValue = new Double(0.1);
                    iModel.setOption("gapDistance", correctedValue);
                    iCTRL_GapDistance.update();
                }
            }
        }
    }
}
