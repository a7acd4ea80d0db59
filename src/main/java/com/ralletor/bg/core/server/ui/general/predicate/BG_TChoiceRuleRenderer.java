package com.ralletor.bg.core.server.ui.general.predicate;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultKeySelectionManager;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TChoiceRule;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.JLabel;

/**
 * Rule renderer for a choice rule.
 * 
 * @see <code>BG_TPredicateEditor</code>
 * @see <code>BG_IRuleRenderer</code>
 * 
 */
public class BG_TChoiceRuleRenderer implements BG_IRuleRenderer {
    static {
        // Registers the "predicate" message database when the class loads, so the
        // "predicate.sentence.IS" key below can be translated.
        Loc.addDatabase("predicate"); //$NON-NLS-1$
    }

    /**
     * Parallel to mNames: the combobox shows mNames[i], and selecting row i stores mChoices[i].
     * Both arrays need the same length and order.
     */
    private Object[] mChoices;
    private String[] mNames;

    /**
     * Choice rule renderer/editor. The names are displayed in the predicate
     * editor, while the choices are written out to a string.
     * 
     * @param choices
     *            Choice objects during parsing
     * @param displayNames
     *            Display strings
     */
    public BG_TChoiceRuleRenderer(Object[] choices, String[] displayNames) {
        mChoices = choices;
        mNames = displayNames;
    }

    /**
     * @see BG_IRuleRenderer#createRuleRendererComponent(BG_TPredicateEditor,
     *      BG_IRule)
     */
    public Component createRuleRendererComponent(BG_TPredicateEditor editor,
            BG_IRule rule) {
        if (rule instanceof BG_TChoiceRule) {
            return new ChoiceRulePane((BG_TChoiceRule) rule);
        }

        // Unknown rule
        return null;
    }

    /**
     * @see BG_IRuleRenderer#getRule(Component)
     */
    public BG_IRule getRule(Component component) {
        if (component instanceof ChoiceRulePane) {
            return ((ChoiceRulePane) component).getRule();
        } else {
            return null;
        }
    }

    /**
     * Parameter panel to edit the "is" rule field.
     */
    private class ChoiceRulePane extends BG_TParameterBox {
        private BG_TChoiceRule mRule;
        private BG_TComboBox<String> mChoiceCombobox;

        /**
         * Creates a new choice rule editor.
         * 
         * @param rule
         *            Rule to edit
         */
        public ChoiceRulePane(BG_TChoiceRule rule) {
            mRule = rule;

            JLabel label = BG_TPredicateEditor.createLabel(Loc
                    .translate("predicate.sentence.IS")); //$NON-NLS-1$

            // Combobox with the choices
            mChoiceCombobox = new BG_TComboBox<String>(mNames);
            mChoiceCombobox.putClientProperty("JComboBox.buttonType", //$NON-NLS-1$
                    "roundRect"); //$NON-NLS-1$
            mChoiceCombobox.putClientProperty("JComponent.sizeVariant", //$NON-NLS-1$
                    "small"); //$NON-NLS-1$
            // Capping the maximum at the preferred size keeps the box from stretching the
            // combobox; the glue added last takes the spare width.
            mChoiceCombobox.setMaximumSize(mChoiceCombobox.getPreferredSize());
            mChoiceCombobox
                    .setKeySelectionManager(new BG_TDefaultKeySelectionManager<String>());

            add(label, "None"); //$NON-NLS-1$
            if (!BG_TSystem.MAC_OS_X) {
                add(Box.createHorizontalStrut(5), "None"); //$NON-NLS-1$
            }
            add(mChoiceCombobox, "None"); //$NON-NLS-1$
            add(Box.createHorizontalGlue());

            // indexOf compares with equals, so a rule choice not found in mChoices gives index -1.
            int index = Arrays.asList(mChoices).indexOf(rule.getChoice());
            mChoiceCombobox.setSelectedIndex(index);

            // Added only after the initial selection, so loading the rule does not fire a "rule"
            // change.
            mChoiceCombobox.addActionListener(new ChoiceSelectedHandler());
        }

        /**
         * @see BG_IRuleRenderer#getRule()
         * @return BG_TChoiceRule
         */
        public BG_IRule getRule() {
            return mRule;
        }

        /**
         * Handle the combobox choice. Notify listeners on changes.
         */
        private class ChoiceSelectedHandler implements ActionListener {
            /**
             * Notify listeners of the changed selection.
             */
            public void actionPerformed(ActionEvent event) {
                int index = mChoiceCombobox.getSelectedIndex();

                BG_TChoiceRule oldRule = mRule;
                // withChoice yields the rule that replaces mRule; the previous one is kept for the
                // change event.
                mRule = mRule.withChoice(mChoices[index]);

                // Listeners of the predicate editor pick up the edited rule through this "rule"
                // property.
                firePropertyChange("rule", //$NON-NLS-1$
                        oldRule, mRule);
            }
        }
    }
}
