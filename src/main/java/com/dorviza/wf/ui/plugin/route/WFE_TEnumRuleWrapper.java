/*
 * Edits one enum rule inside a table cell as two drop-downs: an operator and a value picked from
 * the rule's list of allowed strings. The drop-downs are built with this wrapper and the keys "op"
 * and "value", which getOption and setOption map onto the rule, calling fireChange after every
 * write. Value labels are either the raw enum strings or translations of keys formed from the
 * rule's localisation prefix.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.dorviza.wf.route.WFR_TRouteEnumRule;

import java.awt.Component;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;

class WFE_TEnumRuleWrapper extends Box implements TGF_IOptions, WFE_IRouteCellWrapper {
    private static final long serialVersionUID = 1L;
    protected WFR_TRouteEnumRule mRule;
    protected TGC_TComboBox mOperatorBox = null;
    protected TGC_TComboBox mValueBox = null;
    /**
     * Per-instance label caches, built on first use by the drop-down getters below.
     */
    protected String[] mLocalizedOps = null;
    protected String[] mLocalizedValues = null;

    WFE_TEnumRuleWrapper(WFR_TRouteEnumRule rule) {
        super(BoxLayout.LINE_AXIS);
        mRule = rule;

        add(getOperatorDropDown());
        add(Box.createHorizontalStrut(5));
        add(getValueDropDown());

        add(Box.createHorizontalGlue());
    }

    @Override
    public Object getOption(String option) {
        if (option.equals("op"))
            return mRule.getOperator();
        else if (option.equals("value"))
            return mRule.getValue();
        else
            return null;
    }

    @Override
    public Object setOption(String option, Object value) {
        if (option.equals("op")) {
            mRule.setOperator((WFR_TRouteEnumRule.Operators) value);
            mRule.fireChange();
            return mRule.getOperator();
        } else if (option.equals("value")) {
            mRule.setValue((String) value);
            mRule.fireChange();
            return mRule.getValue();
        }
        return null;
    }

    @Override
    public TGFS_TPublicParametersModel getPublicParametersModel() {
        return null;
    }

    @Override
    public Component moveFocusToNextComponent(Component comp) {
        // From the operator box focus is requested for the value box; any other component leaves
        // focus where it is and gets null.
        if (comp == mOperatorBox) {
            mValueBox.requestFocusInWindow();
            return mOperatorBox;
        } else
            return null;
    }

    @Override
    public Component requestInitialFocus() {
        if (mOperatorBox.requestFocusInWindow())
            return mOperatorBox;
        return null;
    }

    private TGC_TComboBox getOperatorDropDown() {
        if (mLocalizedOps == null) {
            mLocalizedOps = new String[] { Loc.translate("wfui.route.ruleop.is"),
                    Loc.translate("wfui.route.ruleop.isnot") };
        }

        if (mOperatorBox == null) {
            mOperatorBox = new TGC_TComboBox(this, "op", new Vector<WFR_TRouteEnumRule.Operators>(Arrays
                    .asList(WFR_TRouteEnumRule.Operators.values())), mLocalizedOps);
            mOperatorBox.setSelectedItem(mRule.getOperator());
            mOperatorBox.setMinimumSize(mOperatorBox.getPreferredSize());
            mOperatorBox.setMaximumSize(mOperatorBox.getPreferredSize());
        }
        return mOperatorBox;
    }

    protected TGC_TComboBox getValueDropDown() {
        if (mLocalizedValues == null) {
            // A null prefix shows the enum strings unchanged; otherwise each label is the
            // translation of prefix plus enum string, so prefix "pre." and enum "x" give the key
            // "pre.x".
            String stringKey = mRule.getLocString();
            if (stringKey == null)
                mLocalizedValues = mRule.getEnums().toArray(new String[mRule.getEnums().size()]);
            else {
                mLocalizedValues = new String[mRule.getEnums().size()];
                for (int i = 0; i < mRule.getEnums().size(); i++) {
                    String curr = stringKey.concat(mRule.getEnums().get(i)); // Create the key to translate
                    mLocalizedValues[i] = Loc.translate(curr);
                }
            }
        }

        if (mValueBox == null) {
            // Items are the raw enum strings and the label array lines up with them by index; the
            // rule's current value is preselected.
            mValueBox = new TGC_TComboBox(this, "value", new Vector<String>(mRule.getEnums()), mLocalizedValues);
            mValueBox.setSelectedItem(mRule.getValue());
        }
        return mValueBox;
    }
}
