/*
 * Edits a numeric rule in a table cell: an operator drop-down, a first number field, a translated
 * "and" label and a second number field in one row. The label and second field are shown only
 * while the operator is RN_BETWEEN; the constructor sets their first visibility and setOption
 * flips it when the operator moves into or out of RN_BETWEEN. Editors call back through getOption
 * and setOption with the keys "op", "value1" and "value2", which read and write the rule and then
 * call fireChange. Focus moves from the operator to the first value, and on to the second only
 * when that is visible.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.dorviza.wf.route.WFR_TRouteNumericRule;

import java.awt.Component;
import java.awt.Dimension;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;

/**
 * The wrapper for the numericRule class These wrappers are made to handle the focus of the UI-components
 */
class WFE_TNumericRuleWrapper extends Box implements TGF_IOptions, WFE_IRouteCellWrapper {
    private static final long serialVersionUID = 1L;
    private WFR_TRouteNumericRule mRule;
    private TGC_TComboBox mOperatorComboBox;
    private JLabel mAndLabel;
    private Component mValue1Field, mValue2Field;
    /**
     * Seven operator labels shared by all instances, translated once on the first construction and
     * reused afterwards.
     */
    private static String[] sLocalizedOps = null;
    /**
     * null gives plain numeric fields; otherwise each value field also offers these units.
     */
    private String[] mUnits = null;

    WFE_TNumericRuleWrapper(WFR_TRouteNumericRule inRule, String[] inUnits) {
        super(BoxLayout.LINE_AXIS);
        mRule = inRule;
        mUnits = inUnits;
        mAndLabel = new JLabel(Loc.translate("wfui.route.ruleop.and"));

        add(getOperatorDropDown());
        add(Box.createHorizontalStrut(5));
        add(getValue1Field());
        add(Box.createHorizontalStrut(5));
        add(mAndLabel);
        add(Box.createHorizontalStrut(5));
        add(getValue2Field());
        add(Box.createHorizontalGlue());

        // Every component is added in all cases; hiding rather than removing keeps the row order,
        // so the second value reappears in place when the operator becomes RN_BETWEEN.
        if (mRule.getOperator() != WFR_TRouteNumericRule.Operators.RN_BETWEEN) {
            mAndLabel.setVisible(false);
            mValue2Field.setVisible(false);
        }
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
        if (option.equals("op")) {
            WFR_TRouteNumericRule.Operators op = (WFR_TRouteNumericRule.Operators) value;
            // Visibility is settled before setOperator, because it compares the rule's old
            // operator with the new one: leaving RN_BETWEEN hides, entering it shows, and any
            // other change leaves visibility as it is. The null checks skip the toggle while the
            // label or second field is not yet built.
            if (mRule.getOperator() == WFR_TRouteNumericRule.Operators.RN_BETWEEN
                    && op != WFR_TRouteNumericRule.Operators.RN_BETWEEN && mValue2Field != null && mAndLabel != null) {
                mAndLabel.setVisible(false);
                mValue2Field.setVisible(false);
            } else if (mRule.getOperator() != WFR_TRouteNumericRule.Operators.RN_BETWEEN
                    && op == WFR_TRouteNumericRule.Operators.RN_BETWEEN && mValue2Field != null && mAndLabel != null) {
                mAndLabel.setVisible(true);
                mValue2Field.setVisible(true);
            }

            mRule.setOperator(op);
            mRule.fireChange();
            return mRule.getOperator();
        } else if (option.equals("value1")) {
            // Values are stored whatever the operator is, so value2 keeps its last content while
            // hidden.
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
        // Unit fields are unwrapped to their inner text editor so focus and caret go to the part
        // that accepts typing.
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
            // Placing the caret at 0 and moving it to the end selects the whole text; for "250"
            // the selection spans 0 to 3, so typing replaces the value.
            if (value1.requestFocusInWindow()) {
                value1.setCaretPosition(0);
                if (value1.getText() != null)
                    value1.moveCaretPosition(value1.getText().length());
                return value1;
            }
        } else if (comp == value1) {
            // A hidden second field is skipped, so with any operator except RN_BETWEEN focus stops
            // after the first value and null is returned.
            if (this.mValue2Field.isVisible() && value2.requestFocusInWindow()) {
                value2.setCaretPosition(0);
                if (value2.getText() != null)
                    value2.moveCaretPosition(value2.getText().length());
                return value2;
            }
        }
        return null;
    }

    @Override
    public Component requestInitialFocus() {
        if (mOperatorComboBox.requestFocusInWindow())
            return mOperatorComboBox;
        return null;
    }

    private TGC_TComboBox getOperatorDropDown() {
        if (sLocalizedOps == null) {
            // Labels are listed in step with Operators.values(), with the between label at index
            // 5; adding or reordering constants means updating this array to match.
            sLocalizedOps = new String[7];
            sLocalizedOps[0] = Loc.translate("wfui.route.ruleop.equal");
            sLocalizedOps[1] = Loc.translate("wfui.route.ruleop.lessequal");
            sLocalizedOps[2] = Loc.translate("wfui.route.ruleop.less");
            sLocalizedOps[3] = Loc.translate("wfui.route.ruleop.greaterequal");
            sLocalizedOps[4] = Loc.translate("wfui.route.ruleop.greater");
            sLocalizedOps[5] = Loc.translate("wfui.route.ruleop.between");
            sLocalizedOps[6] = Loc.translate("wfui.route.ruleop.noequal");
        }

        if (mOperatorComboBox == null) {
            mOperatorComboBox = new TGC_TComboBox(this, "op", new Vector<WFR_TRouteNumericRule.Operators>(Arrays
                    .asList(WFR_TRouteNumericRule.Operators.values())), sLocalizedOps);
            mOperatorComboBox.setSelectedItem(mRule.getOperator());
            // Fixed to its preferred size so the box layout neither stretches nor squeezes it.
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
     * Both variants accept values from 0 to Double.MAX_VALUE, and the limits are set before the
     * initial value is applied.
     */
    private Component getValueField(String key, Double value) {
        if (mUnits == null) {
            TGC_TNumericField field = new TGC_TNumericField(this, key, NumberFormat.INTEGER_FIELD, Double.class);

            // Set max and min
            field.setMin(0d);
            field.setMax(Double.MAX_VALUE);

            field.setValue(value);
            Dimension pref = field.getPreferredSize();
            // Plain fields are fixed at 50 pixels wide at their preferred height, used as minimum,
            // preferred and maximum size alike.
            pref.width = 50;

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
            field.setMinimumSize(field.getPreferredSize());
            field.setMaximumSize(field.getPreferredSize());
            return field;
        }
    }
}
