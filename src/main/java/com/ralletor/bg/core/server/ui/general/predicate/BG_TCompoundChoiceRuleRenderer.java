package com.ralletor.bg.core.server.ui.general.predicate;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TChoiceButtonUI;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TCompoundChoiceRule;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JToggleButton;

/**
 * Rule renderer for a compound choice rule.
 * 
 * @see <code>BG_TPredicateEditor</code>
 * @see <code>BG_IRuleRenderer</code>
 * 
 */
public class BG_TCompoundChoiceRuleRenderer implements BG_IRuleRenderer {
    static {
        // Registers the "predicate" message database for the label text.
        Loc.addDatabase("predicate"); //$NON-NLS-1$
    }

    /**
     * mChoices, mIcons and mNames are parallel: button i shows mIcons[i] and mNames[i] and stands
     * for mChoices[i]. Buttons are built from mIcons while the selection reads mChoices, so all
     * three need the same length.
     */
    private Object[] mChoices;
    private Icon[] mIcons;
    private String[] mNames;

    /**
     * Compound choice rule renderer/editor. The icons are displayed in the
     * predicate editor, while the choices are written out to a string.
     * 
     * @param choices
     *            Choice objects during parsing
     * @param icons
     *            Icons of the choice buttons
     * @param names
     *            Display strings
     */
    public BG_TCompoundChoiceRuleRenderer(Object[] choices, Icon[] icons,
            String[] names) {
        mChoices = choices;
        mIcons = icons;
        mNames = names;
    }

    /**
     * @see BG_IRuleRenderer#createRuleRendererComponent(BG_TPredicateEditor,
     *      BG_IRule)
     */
    public Component createRuleRendererComponent(BG_TPredicateEditor editor,
            BG_IRule rule) {
        if (rule instanceof BG_TCompoundChoiceRule) {
            return new ChoiceRulePane((BG_TCompoundChoiceRule) rule);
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
        private BG_TCompoundChoiceRule mRule;
        private ArrayList<JToggleButton> mButtons = new ArrayList<JToggleButton>();

        /**
         * Creates a new compound choice rule editor.
         * 
         * @param rule
         *            Rule to edit
         */
        public ChoiceRulePane(BG_TCompoundChoiceRule rule) {
            mRule = rule;

            JLabel label = BG_TPredicateEditor.createLabel(Loc
                    .translate("predicate.sentence.IS")); //$NON-NLS-1$

            // Buttons for the choices
            for (int i = 0; i < mIcons.length; i++) {
                // The tooltip carries the display name, since the button itself shows only the
                // icon.
                ChoiceButton button = new ChoiceButton(mIcons[i], mNames[i]);
                mButtons.add(button);
            }

            add(label, "None"); //$NON-NLS-1$
            add(Box.createHorizontalStrut(5), "None"); //$NON-NLS-1$
            for (JToggleButton b : mButtons) {
                add(b, "None"); //$NON-NLS-1$
                add(Box.createHorizontalStrut(1), "None"); //$NON-NLS-1$
            }
            add(Box.createHorizontalGlue());

            // Highlight pushed buttons
            List<Object> choices = Arrays.asList(mChoices);
            // Rule choices that are not among mChoices are skipped, and repeated choices just
            // select the same button again.
            for (Object choice : rule.getChoices()) {
                int index = choices.indexOf(choice);
                if (index >= 0) {
                    mButtons.get(index).setSelected(true);
                }
            }

            // Install handlers
            ActionListener handler = new ChoiceSelectedHandler();
            // Installed after the preselection, so restoring the rule's buttons fires no change.
            for (JToggleButton b : mButtons) {
                b.addActionListener(handler);
            }
        }

        /**
         * @see BG_IRuleRenderer#getRule()
         * @return BG_TCompoundChoiceRule
         */
        public BG_IRule getRule() {
            return mRule;
        }

        /**
         * Handle the button choice. Notify listeners on changes.
         */
        private class ChoiceSelectedHandler implements ActionListener {
            /**
             * Notify listeners of the changed selection.
             */
            public void actionPerformed(ActionEvent event) {
                // Handle toggle behaviour
                int modifiers = Toolkit.getDefaultToolkit()
                        .getMenuShortcutKeyMask()
                        | InputEvent.BUTTON1_MASK;
                // Keep the other buttons on a menu shortcut click. Otherwise
                // release all other toggle buttons
                if (event.getModifiers() != modifiers) {
                    // The modifiers must match exactly, meaning the menu shortcut key plus the
                    // left button. Any other combination, including an extra Shift or no modifier
                    // at all, makes the click exclusive. For example, with A and B selected, a
                    // plain click on C leaves only C, while a shortcut click leaves A, B and C. A
                    // plain click on an already selected A clears every button.
                    for (JToggleButton b : mButtons) {
                        if ((event.getSource() != b)) {
                            b.setSelected(false);
                        }
                    }
                }

                // Create new list of selected buttons
                ArrayList<Object> newSelection = new ArrayList<Object>(1);
                // The new rule lists its choices in mChoices order, not in click order.
                for (int i = 0; i < mChoices.length; i++) {
                    if (mButtons.get(i).isSelected()) {
                        newSelection.add(mChoices[i]);
                    }
                }
                Object[] array = new Object[newSelection.size()];
                newSelection.toArray(array);

                // Return new rule to listeners
                BG_TCompoundChoiceRule oldRule = mRule;
                // With no button selected, the rule gets an empty array.
                mRule = new BG_TCompoundChoiceRule(array);
                firePropertyChange("rule", //$NON-NLS-1$
                        oldRule, mRule);
            }
        }
    }

    /**
     * Simple button for compound choices.
     */
    private class ChoiceButton extends JToggleButton {
        /**
         * Create a new choice button.
         * 
         * @param icon
         *            Icon to display the button
         * @param tooltip
         *            Tooltip to display
         */
        public ChoiceButton(Icon icon, String tooltip) {
            super(icon);
            setToolTipText(tooltip);
        }

        /**
         * Installs the choice button UI.
         * 
         * @see javax.swing.AbstractButton#updateUI()
         */
        @Override
        public void updateUI() {
            // JToggleButton calls updateUI from its constructor and on look-and-feel changes, so
            // the choice button UI is installed each time instead of the look-and-feel default.
            setUI(new BG_TChoiceButtonUI());
        }
    }
}
