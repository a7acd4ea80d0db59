/*
 * Shows one dimension rule as a single table-cell row: an operator drop-down, a first number
 * field, an " x " label and a second number field, laid out left to right. Each editor is built
 * with this wrapper and an option key ("op", "value1", "value2"). getOption and setOption map
 * those keys onto the rule, and every write is followed by fireChange. The focus methods let the
 * table step from the operator to the first value and then to the second, selecting the field's
 * text each time. Whether the value fields carry a unit chooser depends only on whether a units
 * array was supplied.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.dorviza.wf.route.WFR_TRouteDimensionRule;

import java.awt.Component;
import java.awt.Dimension;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;

/**
 * The wrapper for the DimensionRule class These wrappers are made to handle the focus of the UI-components
 */
class WFE_TDimensionRuleWrapper extends Box implements TGF_IOptions, WFE_IRouteCellWrapper {

    /**
     * Rule edited in place; each successful setOption writes straight into it.
     */
    private WFR_TRouteDimensionRule mRule;
    private TGC_TComboBox mOperatorComboBox;
    private JLabel mAndLabel;
    private Component mValue1Field, mValue2Field;
    /**
     * Operator labels shared by all instances; filled on the first construction and reused
     * afterwards, so they stay in the language active at that moment.
     */
    private static String[] sLocalizedOps = null;
    /**
     * Unit names for both value fields; null selects plain numeric fields without a unit chooser.
     */
    private String[] mUnits = null;

    WFE_TDimensionRuleWrapper(WFR_TRouteDimensionRule inRule, String[] inUnits) {
        super(BoxLayout.LINE_AXIS);
        mRule = inRule;
        mUnits = inUnits;
        mAndLabel = new JLabel(" x ");

        // The order of the add calls is the on-screen order; the struts give 5-pixel gaps, and the
        // trailing glue takes spare width so the editors keep their fixed sizes at the left.
        add(getOperatorDropDown());
        add(Box.createHorizontalStrut(5));
        add(getValue1Field());
        add(Box.createHorizontalStrut(5));
        add(mAndLabel);
        add(Box.createHorizontalStrut(5));
        add(getValue2Field());
        add(Box.createHorizontalGlue());
    }

    @Override
    public Object getOption(String option) {
        if (option.equals("op"))
            return mRule.getOperator();
        else if (option.equals("value1"))
            return mRule.getValue1();
        else if (option.equals("value2"))
            return mRule.getValue2();
        else
            return null;
    }

    @Override
    public TGFS_TPublicParametersModel getPublicParametersModel() {
        return null;
    }

    @Override
    public Object setOption(String option, Object value) {
        // Keys match the ones handed to the editors in getOperatorDropDown and getValueField; an
        // unknown key changes nothing and returns null. The casts throw ClassCastException if an
        // editor passes back another type.
        if (option.equals("op")) {
            mRule.setOperator((WFR_TRouteDimensionRule.Operators) value);
            mRule.fireChange();
            return mRule.getOperator();
        } else if (option.equals("value1")) {
            mRule.setValue1((Double) value);
            mRule.fireChange();
            return mRule.getValue1();
        } else if (option.equals("value2")) {
            mRule.setValue2((Double) value);
            mRule.fireChange();
            return mRule.getValue2();
        }
        return null;
    }

    @Override
    public Component moveFocusToNextComponent(Component comp) {
        // Both value fields are first unwrapped to their text editor, because a unit field is a
        // container and focus and caret must go to its inner text field.
        BG_TNumericTextField value1, value2;
        if (mValue1Field instanceof TGC_TNumericField)
            value1 = (TGC_TNumericField) mValue1Field;
        else
            value1 = ((TGC_NumericUnitEditField) mValue1Field).getEditorComponent();
        if (mValue2Field instanceof TGC_TNumericField)
            value2 = (TGC_TNumericField) mValue2Field;
        else
            value2 = ((TGC_NumericUnitEditField) mValue2Field).getEditorComponent();

        if (comp == mOperatorComboBox) {
            // setCaretPosition(0) followed by moveCaretPosition(length) selects the whole text, so
            // typing replaces the old value; for the text "12" the selection runs from 0 to 2.
            if (value1.requestFocusInWindow()) {
                value1.setCaretPosition(0);
                if (value1.getText() != null)
                    value1.moveCaretPosition(value1.getText().length());
                return value1;
            }
        } else if (comp == value1) {
            if (value2.requestFocusInWindow()) {
                value2.setCaretPosition(0);
                if (value2.getText() != null)
                    value2.moveCaretPosition(value2.getText().length());
                return value2;
            }
        }
        // Reached when focus leaves the second value, comes from any other component, or the focus
        // request is refused; null then means there is no next component here.
        return null;
    }

    @Override
    public Component requestInitialFocus() {
        if (mOperatorComboBox.requestFocusInWindow()) {
            return mOperatorComboBox;
        }
        return null;
    }

    private TGC_TComboBox getOperatorDropDown() {
        if (sLocalizedOps == null) {
            // Six labels, listed in step with Operators.values() as passed to the drop-down, so
            // index i labels the i-th constant.
            sLocalizedOps = new String[6];
            sLocalizedOps[0] = Loc.translate("wfui.route.ruleop.equal");
            sLocalizedOps[1] = Loc.translate("wfui.route.ruleop.lessequal");
            sLocalizedOps[2] = Loc.translate("wfui.route.ruleop.less");
            sLocalizedOps[3] = Loc.translate("wfui.route.ruleop.greaterequal");
            sLocalizedOps[4] = Loc.translate("wfui.route.ruleop.greater");
            sLocalizedOps[5] = Loc.translate("wfui.route.ruleop.noequal");
        }

        if (mOperatorComboBox == null) {
            mOperatorComboBox = new TGC_TComboBox(this, "op", new Vector<WFR_TRouteDimensionRule.Operators>(Arrays
                    .asList(WFR_TRouteDimensionRule.Operators.values())), sLocalizedOps);
            mOperatorComboBox.setSelectedItem(mRule.getOperator());
            // Pinning the minimum and maximum to the preferred size keeps the box layout from
            // stretching or squeezing the drop-down.
            mOperatorComboBox.setMinimumSize(mOperatorComboBox.getPreferredSize());
            mOperatorComboBox.setMaximumSize(mOperatorComboBox.getPreferredSize());
        }
        return mOperatorComboBox;
    }

    private Component getValue1Field() {
        if (mValue1Field == null) {
            mValue1Field = getValueField("value1", mRule.getValue1());
        }
        return mValue1Field;
    }

    private Component getValue2Field() {
        if (mValue2Field == null) {
            mValue2Field = getValueField("value2", mRule.getValue2());
        }
        return mValue2Field;
    }

    /**
     * Builds one value editor bound to key; both variants accept only values from 0 up to
     * Double.MAX_VALUE.
     */
    private Component getValueField(String key, Double value) {
        if (mUnits == null) {
            TGC_TNumericField field = new TGC_TNumericField(this, key, NumberFormat.INTEGER_FIELD, Double.class);
            field.setValue(value);
            Dimension pref = field.getPreferredSize();
            // Plain fields are fixed at 50 pixels wide at their preferred height, and the same
            // Dimension serves as minimum, preferred and maximum so the box layout cannot resize
            // them.
            pref.width = 50;

            // Set max and min
            field.setMin(0d);
            field.setMax(Double.MAX_VALUE);

            field.setMinimumSize(pref);
            field.setPreferredSize(pref);
            field.setMaximumSize(pref);

            return field;
        } else {
            TGC_NumericUnitEditField field = new TGC_NumericUnitEditField(this, key, (String) null, mUnits);

            // Set max and min
            field.setMin(0d);
            field.setMax(Double.MAX_VALUE);

            field.setValue(value);

            // With units the field keeps its own preferred size, which also becomes its minimum
            // and maximum.
            field.setMinimumSize(field.getPreferredSize());
            field.setMaximumSize(field.getPreferredSize());
            return field;
        }
    }
}
