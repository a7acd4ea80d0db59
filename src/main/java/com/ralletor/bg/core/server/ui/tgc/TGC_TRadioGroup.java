/*
 * Shows one named option as a titled group of translated radio buttons, laid out in a single
 * column or a single row with a filler panel taking the spare space. The option lives either in a
 * TGF_IOptions model or, through the package-private constructor, in a TGC_ISheetsOptionsModel;
 * exactly one of the two is set. RListener pushes clicks into whichever model is present, and
 * update() pulls its value back into the selection. The nested Publishable offers the group as a
 * popup public parameter. Its editor is a copy of the group built over a new single-option model,
 * which is a SheetsModel when the original uses a sheets model.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A group of radiobuttons which are used to set an option.
 */
public class TGC_TRadioGroup extends BG_TGroup implements BG_IFreeable {
    /**
     * At most one of iModel and iModel2 is non-null; every read and write checks iModel first.
     */
    private TGF_IOptions iModel; // Can be null.
    private TGC_ISheetsOptionsModel iModel2;
    /**
     * Kept so that createEditorComponent builds the editor copy with the same orientation.
     */
    private final boolean iVertical;
    private Publishable iPublishable;

    private String iOptionName;
    private Object[] iValues;
    private String[] iCaps;
    /**
     * Parallel to iValues and iCaps by index.
     */
    private JRadioButton[] iBtns;

    public TGC_TRadioGroup(TGF_IOptions aModel, String aOptionName, Object[] aValues, String[] aCaps,
            String aTitle) {
        this(aModel, aOptionName, aValues, aCaps, aTitle, true);
    }

    public TGC_TRadioGroup(TGF_IOptions aModel, String aOptionName, Object[] aValues, String[] aCaps,
            String aTitle, boolean aVertical) {
        super(aTitle);
        iModel = aModel;
        iModel2 = null;
        iVertical = aVertical;
        Build(aOptionName, aValues, aCaps, aVertical);
        iPublishable = new Publishable(this);
    }

    /**
     * Sheets-backed groups are always vertical. Reads and writes go through getSheetsOption and
     * setSheetsOption rather than getOption and setOption.
     */
    TGC_TRadioGroup(TGC_ISheetsOptionsModel aModel, String aOptionName, Object[] aValues, String[] aCaps,
            String aTitle) {
        super(aTitle);
        iModel = null;
        iModel2 = aModel;
        iVertical = true;
        Build(aOptionName, aValues, aCaps, iVertical);
        iPublishable = new Publishable(this);
    }

    public void BGFree() {
        if (iPublishable != null) {
            iPublishable.deactivate(false);
            iPublishable = null;
        }
    }

    /**
     * Refuses to run on a subclass, so that a subclass is not given a base-class editor. The copy
     * receives the translated title and the same orientation, and it shares the value and caption
     * arrays.
     */
    protected TGC_TRadioGroup createEditorComponent(TGF_IOptions aOptionsModel, String aOptionName) {
        if (!getClass().equals(TGC_TRadioGroup.class)) {
            throw new RuntimeException(
                    "Wrong editor component for " + getClass().getSimpleName() + ". Please override createEditorComponent()"
                            + " for " + getClass().getSimpleName());
        }
        return new TGC_TRadioGroup(aOptionsModel, aOptionName, iValues, iCaps, Loc.translate(getLabel()),
                iVertical);
    }

    /**
     * Returns whichever model was supplied, so a sheets model is treated here as a plain
     * TGF_IOptions.
     */
    public TGF_IOptions getOptionsModel() {
        return (iModel == null ? iModel2 : iModel);
    }

    public String getOptionName() {
        return iOptionName;
    }

    public boolean getAllowPublicParameterSupport() {
        return iPublishable.getAllowPublicParameterSupport();
    }

    public String getDisplayName() {
        return iPublishable.getDisplayName();
    }

    public void setAllowPublicParameterSupport(boolean aAllow) {
        iPublishable.setAllowPublicParameterSupport(aAllow);
    }

    public void setDisplayName(String aDisplayName) {
        iPublishable.setDisplayName(aDisplayName);
    }

    /**
     * Places buttons in one GridBag column when aVertical is true, otherwise in one row. For
     * example, three vertical buttons sit at gridy 0, 1 and 2 with gridx 0. Three horizontal
     * buttons sit at gridx 0, 1 and 2 with gridy 0.
     */
    private void Build(String aOptionName,
            Object[] aValues,
            String[] aCaps,
            boolean aVertical) {
        iOptionName = aOptionName;
        iValues = aValues;
        iCaps = aCaps;

        iBtns = new JRadioButton[aValues.length];
        ButtonGroup bg = new ButtonGroup();
        RListener rl = new RListener();
        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 0;
        gbc.gridy = 0;
        int i;
        for (i = 0; i < iBtns.length; i++) {
            iBtns[i] = new JRadioButton(Loc.translate(aCaps[i]));
            iBtns[i].setOpaque(false);
            iBtns[i].addActionListener(rl);
            bg.add(iBtns[i]);
            if (aVertical) {
                gbc.gridy = i;
            } else {
                gbc.gridx = i;
            }
            add(iBtns[i], gbc);
        }
        // The loop leaves i equal to the button count, so the filler goes in the next cell. With
        // weight 1 it soaks up the spare space, keeping the NORTHWEST-anchored buttons packed in
        // the top-left corner instead of spread out.
        if (aVertical) {
            gbc.gridy = i;
            gbc.weighty = 1;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.BOTH;
        } else {
            gbc.gridx = i;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
        }
        JPanel dummy = new JPanel();
        dummy.setOpaque(false);
        add(dummy, gbc);
    }

    /**
     * Reads from whichever model is present; with neither, value stays null. It then selects the
     * first matching value, or button 0 when nothing matches. Every entry in iValues must be
     * non-null.
     */
    public void update() {
        Object value = null;
        if (iModel != null) {
            value = iModel.getOption(iOptionName);
        } else if (iModel2 != null) {
            value = iModel2.getSheetsOption(iOptionName);
        }
        // Select appropriate radiobutton
        int sel = 0;
        for (int i = 0; i < iValues.length; i++) {
            if (iValues[i].equals(value)) {
                sel = i;
                break;
            }
        }
        iBtns[sel].setSelected(true);
    }

    /**
     * Buttons are enabled individually because disabling the container alone would not stop clicks
     * on its children.
     */
    public void setEnabled(boolean aEnabled) {
        super.setEnabled(aEnabled);
        for (int i = 0; i < iBtns.length; i++) {
            iBtns[i].setEnabled(aEnabled);
        }
    }

    /**
     * Applies the colour to every child, including the filler panel, not only the buttons.
     */
    public void setBackground(Color aBG) {
        super.setBackground(aBG);
        Component[] comp = this.getComponents();
        for (Component component : comp) {
            component.setBackground(aBG);
        }
    }

    public void setForeground(Color aFG) {
        super.setForeground(aFG);
        Component[] comp = this.getComponents();
        for (Component component : comp) {
            component.setForeground(aFG);
        }
    }

    /**
     * Writes the value at the selected index, or index 0 when none is selected, to the first
     * non-null model. With no model, the click changes nothing.
     */
    private class RListener implements ActionListener {
        public void actionPerformed(ActionEvent aE) {
            int sel = 0;
            for (int i = 0; i < iBtns.length; i++) {
                if (iBtns[i].isSelected()) {
                    sel = i;
                    break;
                }
            }
            if (iModel != null) {
                iModel.setOption(iOptionName, iValues[sel]);
            } else if (iModel2 != null) {
                iModel2.setSheetsOption(iOptionName, iValues[sel]);
            }
        }
    }

    /**
     * Unlike the TGC_TRadioGroup2 editor, this one wraps the copied group itself, since the group
     * is already a laid-out panel.
     */
    private static class Editor extends TGFS_TAbstractPublishableEditor
    {
        public Editor(TGC_TRadioGroup aEditorComponent) {
            super(aEditorComponent);
        }
        protected Object launch()
        {
            TGC_TRadioGroup preferences = (TGC_TRadioGroup) getEditorComponent();
            return preferences.getOptionsModel().getOption(preferences.getOptionName());
        }
        protected void update(Object aValue)
        {
            TGC_TRadioGroup preferences = (TGC_TRadioGroup) getEditorComponent();
            preferences.getOptionsModel().setOption(preferences.getOptionName(), aValue);
            preferences.update();
        }
    }

    private static class Publishable extends TGFS_TAbstractPublishable
    {
        public Publishable(TGC_TRadioGroup aComponent)
        {
            // The whole group panel is the published component, and its display name defaults to
            // the translated group label.
            super(aComponent);
            setDisplayName(Loc.translate(aComponent.getLabel()));
        }

        protected void addPublicParameterMouseListener(MouseListener aListener)
        {
            super.addPublicParameterMouseListener(aListener);
            // Attaches the listener to every child, buttons and filler alike, so a click anywhere
            // inside the group reaches it.
            Component[] comp = getComponent().getComponents();
            for (Component component : comp) {
                component.addMouseListener(aListener);
            }
        }

        /**
         * Captions are translated from iCaps rather than read from the buttons, paired by index
         * with iValues.
         */
        protected AT_ITypeInfo createTypeInfo()
        {
            Vector<String> captions = new Vector<String>();
            Vector<Object> values = new Vector<Object>();
            TGC_TRadioGroup comp = (TGC_TRadioGroup) getComponent();
            for (int i = 0; i < comp.iValues.length; i++) {
                captions.add(Loc.translate(comp.iCaps[i]));
                values.add(comp.iValues[i]);
            }
            return new AT_TPopupType(captions, values);
        }

        protected void removePublicParameterMouseListener(MouseListener aListener)
        {
            Component[] comp = getComponent().getComponents();
            for (Component component : comp) {
                component.removeMouseListener(aListener);
            }
            super.removePublicParameterMouseListener(aListener);
        }

        public String getOptionName()
        {
            return ((TGC_TRadioGroup) getComponent()).getOptionName();
        }

        /**
         * Yields null when neither model is set.
         */
        public TGFS_TPublicParametersModel getPublicParametersModel()
        {
            TGC_TRadioGroup component = (TGC_TRadioGroup) getComponent();
            return (component.getOptionsModel() == null ? null : component.getOptionsModel()
                    .getPublicParametersModel());
        }

        protected TGFS_TAbstractPublishableEditor getPublishableEditor()
        {
            TGC_TRadioGroup originalComponent = (TGC_TRadioGroup) getComponent();

            TGF_IOptions optionsModel;
            // A sheets-backed original gets a SheetsModel copy, so the copy still answers
            // instanceof TGC_ISheetsOptionsModel. The copy is passed on as a plain TGF_IOptions,
            // so the editor group reads and writes it through getOption and setOption.
            optionsModel = (originalComponent.getOptionsModel() instanceof TGC_ISheetsOptionsModel) ? new SheetsModel()
                    : new TGF_TSimpleOptionsModel();
            // The current value is read with getOption from the original model, whichever kind it
            // is.
            optionsModel.setOption(getOptionName(), originalComponent.getOptionsModel().getOption(getOptionName()));

            // update() makes the editor's buttons show the copied value before the editor is
            // returned.
            TGC_TRadioGroup component = originalComponent.createEditorComponent(optionsModel, getOptionName());
            component.update();

            return new Editor(component);
        }
    }

    /**
     * A minimal sheets model used only for editor copies. It holds a single sheets value
     * regardless of the name passed, and it has no inputs and no plug-in. setSheetsOption returns
     * the previous value.
     */
    private static class SheetsModel extends TGF_TSimpleOptionsModel implements TGC_ISheetsOptionsModel
    {
        private Object iSheetsOption;
        public BG_TFileInfo[] getInputs()
        {
            return null;
        }
        public Object getSheetsOption(String aName)
        {
            return iSheetsOption;
        }
        public TGC_ISheetsPlugIn getSheetsPlugIn()
        {
            return null;
        }
        public Object setSheetsOption(String aName, Object aValue)
        {
            Object result = iSheetsOption;
            iSheetsOption = aValue;
            return result;
        }
    }
}
