/*
 * Builds Swing editors for measure rules inside a predicate editor. Each pane has a combo of four
 * translated operators, whose index maps to the BG_TMeasureRule.Operator ordinal, a start measure
 * field, and an "and" label with an end field shown only for BETWEEN. The constructor drops stored
 * measures that cannot convert to the renderer's unit. Edits are parsed into measures, and a
 * number without a unit gets that unit. Only measures convertible to the unit replace mRule, and
 * each replacement fires a "rule" property change with the old and new rule.
 */
package com.ralletor.bg.core.server.ui.general.predicate;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultKeySelectionManager;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormat;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.MeasureFormat;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TMeasureRule;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class BG_TMeasureRuleRenderer implements BG_IRuleRenderer {
    static {
        // Registers the "predicate" localization database at class load so the operator and "and"
        // labels can be translated.
        Loc.addDatabase("predicate");
    }

    /**
     * Target unit: both fields format in it, and parsed measures are accepted only when
     * convertible to it.
     */
    private Unit mUnit;
    /**
     * Passed to the display format's conversion setting; the default constructor turns it off.
     */
    private boolean mUnitConversionAllowed;

    /**
     * Constructor
     * @param unit the desired unit for this rule
     *
     */
    public BG_TMeasureRuleRenderer(Unit unit) {
        this(unit, false);
    }


    /**
     * Constructor
     * @param unit the desired unit for this rule
     * @param unitConversionAllowed whether the entered measures may be converted between units
     *
     */
    public BG_TMeasureRuleRenderer(Unit unit, boolean unitConversionAllowed) {
        mUnit = unit;
        mUnitConversionAllowed = unitConversionAllowed;
    }

    // START OF - Implementation of BG_IRuleRenderer Interface

    public Component createRuleRendererComponent(final BG_TPredicateEditor predicateEditor, final BG_IRule rule) {
        // Any other rule type gets no component and null is returned.
        if (rule instanceof BG_TMeasureRule) {
            return new MeasureRulePane((BG_TMeasureRule)rule);
        } else
            return null;
    }

    /**
     * Reads back the current rule only from panes this renderer built; any other component yields
     * null.
     */
    public BG_IRule getRule(final Component component) {
        if (component instanceof MeasureRulePane) {
            return ((MeasureRulePane)component).getRule();
        } else
            return null;
    }

    // END OF - Implementation of BG_IRuleRenderer Interface

    private class MeasureRulePane extends BG_TParameterBox {
        private BG_TMeasureRule mRule;
        private BG_TComboBox<String> mOperatorCombobox;
        private BG_TFormattedTextField mMeasureTextField;
        private JLabel mAndLabel;
        private BG_TFormattedTextField mEndMeasureTextField;

        public MeasureRulePane(BG_TMeasureRule rule) {
            super();

            mRule = rule;

            // A stored measure that cannot convert to mUnit is cleared before display, without a
            // property change, so the field starts empty.
            if( mRule.getMeasure() != null && !mRule.getMeasure().canConvert(mUnit)) {
                mRule = mRule.withMeasure(null);
            }

            if( mRule.getEndMeasure() != null && !mRule.getEndMeasure().canConvert(mUnit)) {
                mRule = mRule.withEndMeasure(null);
            }

            // The order must match the declaration order of BG_TMeasureRule.Operator, because
            // selection uses ordinal() and the handler uses values()[index]; reordering either
            // side mismatches labels and operators.
            String[] items = new String[]{
                    Loc.translate("predicate.operator.EQUALS"),
                    Loc.translate("predicate.operator.IS_LESS_THAN"),
                    Loc.translate("predicate.operator.IS_GREATER_THAN"),
                    Loc.translate("predicate.operator.IS_BETWEEN")};

            mOperatorCombobox = new BG_TComboBox<>(items);
            mOperatorCombobox.putClientProperty("JComboBox.buttonType", "roundRect");
            mOperatorCombobox.putClientProperty("JComponent.sizeVariant", "small");
            mOperatorCombobox.setMaximumSize(mOperatorCombobox.getPreferredSize());
            mOperatorCombobox.setMaximumRowCount(12);
            mOperatorCombobox.setKeySelectionManager(new BG_TDefaultKeySelectionManager<String>());

            // Eighteen columns with the maximum held at the preferred size keep the field fixed;
            // the glue added last takes the spare width.
            mMeasureTextField = new BG_TFormattedTextField(18) {
                public Dimension getMaximumSize() {
                    Dimension d = getPreferredSize();
                    return d;
                }
            };
            mMeasureTextField.putClientProperty("JComponent.sizeVariant", "small");

            // create measure format
            BG_TMeasureFormat measureFormat = BG_TMeasureFormat.getInstance(mUnit);
            measureFormat.setConversionAllowed(mUnitConversionAllowed);
            measureFormat.setArithmeticAllowed(true);

            mMeasureTextField.setFormat(measureFormat);

            mAndLabel = BG_TPredicateEditor.createLabel(Loc.translate("predicate.sentence.AND"));
            mAndLabel.setVisible(false);

            mEndMeasureTextField = new BG_TFormattedTextField(18) {
                public Dimension getMaximumSize() {
                    Dimension d = getPreferredSize();
                    return d;
                }
            };
            mEndMeasureTextField.putClientProperty("JComponent.sizeVariant", "small");
            mEndMeasureTextField.setFormat(measureFormat);
            mEndMeasureTextField.setVisible(false);

            add(mOperatorCombobox, "None");
            if( !BG_TSystem.MAC_OS_X ) {
                add(Box.createHorizontalStrut(5), "None");
            }

            add(mMeasureTextField);
            if( !BG_TSystem.MAC_OS_X ) {
                mAndLabel.setBorder(new EmptyBorder(0, 5, 0, 5));
            }
            add(mAndLabel, "None");
            add(mEndMeasureTextField);
            add(Box.createHorizontalGlue());

            // Values are set before the listeners are added at the end of the constructor, so
            // initial content fires no events and does not rewrite mRule.
            mOperatorCombobox.setSelectedIndex(mRule.getOperator().ordinal());
            mMeasureTextField.setValue(mRule.getMeasure());
            mEndMeasureTextField.setValue(mRule.getEndMeasure());

            // The label and end field start hidden, so only BETWEEN needs a change here.
            switch (mRule.getOperator()) {
                case EQUALS:
                    break;
                case LESS_THAN:
                    break;
                case GREATER_THAN:
                    break;
                case BETWEEN:
                    mAndLabel.setVisible(true);
                    mEndMeasureTextField.setVisible(true);
                    break;
            }

            mOperatorCombobox.addActionListener(new OperatorChangeHandler());
            mMeasureTextField.getDocument().addDocumentListener(new MeasureChangedHandler());
            mEndMeasureTextField.getDocument().addDocumentListener(new EndMeasureChangedHandler());
        }

        private class OperatorChangeHandler implements ActionListener {
            public void actionPerformed(final ActionEvent e) {
                // The selected index is turned back into an operator through its ordinal, relying
                // on the item order above.
                BG_TMeasureRule.Operator operator = BG_TMeasureRule.Operator.values()[mOperatorCombobox.getSelectedIndex()];
                BG_TMeasureRule old = mRule;
                // The end measure stays in the rule while its field is hidden, so switching back
                // to BETWEEN shows the earlier value again.
                mRule = mRule.withOperator(operator);
                switch (operator) {
                    case EQUALS:
                        mAndLabel.setVisible(false);
                        mEndMeasureTextField.setVisible(false);
                        break;
                    case LESS_THAN:
                        mAndLabel.setVisible(false);
                        mEndMeasureTextField.setVisible(false);
                        break;
                    case GREATER_THAN:
                        mAndLabel.setVisible(false);
                        mEndMeasureTextField.setVisible(false);
                        break;
                    case BETWEEN:
                        mAndLabel.setVisible(true);
                        mEndMeasureTextField.setVisible(true);
                        break;
                }

                // Showing or hiding the end field changes the layout, so the pane is revalidated
                // and repainted.
                revalidate();
                repaint();

                // Swing fires nothing when old and new are non-null and equal.
                firePropertyChange("rule", old, mRule);
            }
        }

        public BG_IRule getRule() {
            return mRule;
        }

        private class MeasureChangedHandler implements DocumentListener {
            public void insertUpdate(DocumentEvent e) {
                update();
            }

            public void removeUpdate(DocumentEvent e) {
                update();
            }

            public void changedUpdate(DocumentEvent e) {
                update();
            }

            /**
             * Runs on every document change; empty text clears the start measure, and other text
             * is parsed with BG_TMeasureFormat.getInstance() rather than the format set on the
             * field.
             */
            private void update() {
                String text = mMeasureTextField.getText();
                if (text == null || text.length() == 0) {
                    BG_TMeasureRule old = mRule;
                    mRule = mRule.withMeasure(null);
                    firePropertyChange("rule", old, mRule);
                    return;
                }
                try {
                    final MeasureFormat format = BG_TMeasureFormat.getInstance();
                    Measure measure = (Measure) format.parseObject(text);
                    // A unitless number gets the renderer's unit by multiplying by 1.0 of it, e.g.
                    // "5" becomes 5 in mUnit.
                    if( measure.getUnit().isScalar() ) {
                        measure = measure.multiply(new Measure(1.0, mUnit));
                    }
                    // A measure that cannot convert to mUnit leaves the rule unchanged and fires
                    // nothing, so the last valid value is kept.
                    if( measure.canConvert(mUnit)) {
                        BG_TMeasureRule old = mRule;
                        mRule = mRule.withMeasure(measure);
                        firePropertyChange("rule", old, mRule);
                    }
                } catch (ParseException ex) {
                    // text can be invalid during intermediate steps
                }
            }
        }

        private class EndMeasureChangedHandler implements DocumentListener {
            public void insertUpdate(DocumentEvent e) {
                update();
            }

            public void removeUpdate(DocumentEvent e) {
                update();
            }

            public void changedUpdate(DocumentEvent e) {
                update();
            }

            /**
             * Mirrors the start measure handler but writes withEndMeasure; it keeps updating the
             * rule even while the end field is hidden.
             */
            private void update() {
                String text = mEndMeasureTextField.getText();
                if (text == null || text.length() == 0) {
                    BG_TMeasureRule old = mRule;
                    mRule = mRule.withEndMeasure(null);
                    firePropertyChange("rule", old, mRule);
                    return;
                }
                try {
                    final MeasureFormat format = BG_TMeasureFormat.getInstance();
                    Measure measure = (Measure) format.parseObject(text);
                    // As with the start measure, a bare number is given mUnit, and a result that
                    // cannot convert is ignored.
                    if( measure.getUnit().isScalar() ) {
                        measure = measure.multiply(new Measure(1.0, mUnit));
                    }
                    if( measure.canConvert(mUnit)) {
                        BG_TMeasureRule old = mRule;
                        mRule = mRule.withEndMeasure(measure);
                        firePropertyChange("rule", old, mRule);
                    }
                } catch (ParseException ex) {
                    // text can be invalid during intermediate steps
                }
            }
        }
    }
}
