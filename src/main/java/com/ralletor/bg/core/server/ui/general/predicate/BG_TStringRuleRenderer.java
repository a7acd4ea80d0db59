/*
 * Builds Swing editing rows for string-matching rules. Each row has an operator combo box, or a
 * fixed label when IS is the only operator. Next to it is a text field: a smart-name field bound
 * to a template model when one is set, otherwise a plain field. When a string provider is set, the
 * row also gets a button that opens a string browser and appends the picked values. Each row keeps
 * its current immutable rule and replaces it whenever the operator or text changes, firing a
 * "rule" property change with the old and new rule; getRule reads that rule back. Provider,
 * template model, smart-name editor and operator list are fixed per renderer, and the with*
 * methods return changed copies.
 */
package com.ralletor.bg.core.server.ui.general.predicate;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultKeySelectionManager;
import com.ralletor.bg.core.server.ui.general.BG_TIconButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TLocalizedValue;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ISmartNameEditor;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TStringRule;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * Renders a BG_TStringRule instance, possibly with integrated browser button.
 */
public class BG_TStringRuleRenderer implements BG_IRuleRenderer
{
    static
    {
        // Registers the "predicate" localization database once, when the class is loaded, before
        // any pane translates its predicate.* keys.
        Loc.addDatabase("predicate");
    }

    public static BG_TStringRuleRenderer getEqualsInstance()
    {
        // Equality-only renderer with no string provider, template model or smart-name editor and
        // a single IS operator, so each pane shows a fixed label instead of an operator combo box.
        return new BG_TStringRuleRenderer(null, null, null, new BG_TStringRule.Operator[] {BG_TStringRule.Operator.IS });
    }

    /**
     * Supplies the icon, message, attribute name and strings for the browse button; when null,
     * panes get no button and no Ctrl+Space shortcut.
     */
    private BG_IStringProvider mStringProvider;
    /**
     * When non-null, panes use an SN_TTextField bound to this model instead of a plain
     * BG_TTextField.
     */
    private SN_TModel mTemplateModel;
    /**
     * Only takes effect when a template model is also set, because it is only handed to an
     * SN_TTextField.
     */
    private SN_ISmartNameEditor mSmartNameEditor;
    /**
     * Operators offered in the combo box, in display order; the first one replaces any rule
     * operator that is not in this list.
     */
    private BG_TStringRule.Operator[] mOperators;

    public BG_TStringRuleRenderer()
    {
        this(null);
    }

    public BG_TStringRuleRenderer(BG_IStringProvider stringProvider)
    {
        this(stringProvider, null);
    }

    public BG_TStringRuleRenderer(BG_IStringProvider stringProvider, SN_TModel templateModel)
    {
        this(stringProvider, templateModel, null);
    }

    public BG_TStringRuleRenderer(BG_IStringProvider stringProvider, SN_TModel templateModel, SN_ISmartNameEditor smartNameEditor)
    {
        // Defaults to five operators with CONTAINS first, so a rule with any other operator is
        // switched to CONTAINS when shown.
        this(stringProvider, templateModel, smartNameEditor, new BG_TStringRule.Operator[]
        {
            BG_TStringRule.Operator.CONTAINS,
            BG_TStringRule.Operator.BEGINS_WITH,
            BG_TStringRule.Operator.ENDS_WITH,
            BG_TStringRule.Operator.IS,
            BG_TStringRule.Operator.EMPTY,
        });
    }
    
    public BG_TStringRuleRenderer(BG_IStringProvider stringProvider, SN_TModel templateModel, SN_ISmartNameEditor smartNameEditor, BG_TStringRule.Operator[] availableOperators)
    {
        mStringProvider = stringProvider;
        mTemplateModel = templateModel;
        mSmartNameEditor = smartNameEditor;
        // A null operator array throws NullPointerException here, at construction, rather than
        // later when a pane is built.
        mOperators = Objects.requireNonNull(availableOperators);
    }

    @Override
    public Component createRuleRendererComponent(BG_TPredicateEditor predicateEditor, BG_IRule rule)
    {
        // Returns null for any rule that is not a BG_TStringRule; otherwise each call builds a new
        // pane holding that rule.
        if (!(rule instanceof BG_TStringRule))
        {
            return null;
        }
        return new StringRulePane((BG_TStringRule)rule);

    }

    @Override
    public BG_IRule getRule(Component rulePaneComponent)
    {
        // Only panes built by this renderer yield a rule; any other component, including null,
        // gives null.
        if (rulePaneComponent instanceof StringRulePane)
        {
            return ((StringRulePane)rulePaneComponent).getRule();
        }
        else
        {
            return null;
        }
    }

    public BG_TStringRuleRenderer withTemplateModel(SN_TModel templateModel)
    {
        // Returns a new renderer and leaves this one unchanged; both share the same operator array
        // reference.
        return new BG_TStringRuleRenderer(mStringProvider, templateModel, mSmartNameEditor, mOperators);
    }

    public BG_TStringRuleRenderer withSmartNameEditor(SN_ISmartNameEditor smartNameEditor)
    {
        return new BG_TStringRuleRenderer(mStringProvider, mTemplateModel, smartNameEditor, mOperators);
    }

    /**
     * One editing row. mRule holds the current rule and is replaced through withOperator and
     * withString, with each replacement announced as a "rule" property change.
     */
    private class StringRulePane extends BG_TLineBox
    {
        private BG_TComboBox<BG_TLocalizedValue<BG_TStringRule.Operator>> mOperatorCombobox;
        private JTextComponent mTextField;
        private JButton mStringProviderButton;
        private BG_TStringRule mRule;
        private JComponent mTextFieldContainer;

        public StringRulePane(BG_TStringRule rule)
        {
            super();
            mRule = rule;

            // The switch to the first offered operator fires no change, so getRule can differ from
            // the rule passed in; with an empty operator array, indexing element 0 throws
            // ArrayIndexOutOfBoundsException.
            if (!Arrays.asList(mOperators).contains(mRule.getOperator()))
            {
                mRule = mRule.withOperator(mOperators[0]);
            }

            Vector<BG_TLocalizedValue<BG_TStringRule.Operator>> operatorItems = new Vector<>(mOperators.length);
            for (BG_TStringRule.Operator operator : mOperators)
            {
                String name = getOperatorName(operator);
                operatorItems.add(new BG_TLocalizedValue<>(operator, name));
            }
            mOperatorCombobox = new BG_TComboBox<>(operatorItems);
            mOperatorCombobox.putClientProperty("JComboBox.buttonType", "roundRect");
            mOperatorCombobox.putClientProperty("JComponent.sizeVariant", "small");
            // Caps the combo box at its preferred size, while the text field and the pane report
            // an unbounded maximum width.
            mOperatorCombobox.setMaximumSize(mOperatorCombobox.getPreferredSize());
            mOperatorCombobox.setKeySelectionManager(new BG_TDefaultKeySelectionManager<>());

            if (mTemplateModel != null)
            {
                // The column count of 5 only sets the preferred width; the smart-name field is
                // later added through its scroll pane, not directly.
                mTextField = new SN_TTextField(mTemplateModel, 5);
                mTextField.putClientProperty("JComponent.sizeVariant", "small");
                if (mSmartNameEditor != null)
                {
                    ((SN_TTextField)mTextField).setSmartNameEditor(mSmartNameEditor);
                }
            }
            else
            {
                // This anonymous subclass keeps the preferred height but reports an unbounded
                // maximum width, so the field can stretch sideways without growing taller.
                mTextField = new BG_TTextField(5)
                {
                    @Override
                    public Dimension getMaximumSize()
                    {
                        Dimension result = getPreferredSize();
                        result.width = Integer.MAX_VALUE;
                        return result;
                    }
                };
                mTextField.putClientProperty("JComponent.sizeVariant", "small");
            }

            // With exactly one operator, IS, a translated label replaces the combo box; the combo
            // box is still built, selected and listened to, but never shown.
            if (mOperators.length == 1 && BG_TStringRule.Operator.IS.equals(mOperators[0]))
            {
                // Display text label instead of combo box
                add(BG_TPredicateEditor.createLabel(Loc.translate("predicate.sentence.IS")), "None");
            }
            else
            {
                add(mOperatorCombobox, "None");
            }

            // Extra spacing after the operator, except on Mac OS X
            if (!BG_TSystem.MAC_OS_X)
            {
                add(Box.createHorizontalStrut(5), "None");
            }

            // Add the string provider button next to the text field
            if (mStringProvider != null)
            {
                mStringProviderButton = new JButton(mStringProvider.getIcon());
                mStringProviderButton.setUI(new BG_TIconButtonUI());

                // The button goes inside the field's own container: the smart-name scroll pane, or
                // a BG_TTextFieldPane wrapping the plain field. mTextFieldContainer records the
                // shown component, so hiding it hides the field and the button together.
                if (mTextField instanceof SN_TTextField)
                {
                    SN_TTextField tf = (SN_TTextField)mTextField;
                    tf.getScrollPane().addButton(mStringProviderButton);
                    add(tf.getScrollPane());
                    mTextFieldContainer = tf.getScrollPane();
                }
                else
                {
                    BG_TTextFieldPane textFieldPane = new BG_TTextFieldPane(mTextField)
                    {
                        @Override
                        public Dimension getMaximumSize()
                        {
                            Dimension result = getPreferredSize();
                            result.width = Integer.MAX_VALUE;
                            return result;
                        }
                    };
                    textFieldPane.addButton(mStringProviderButton);
                    add(textFieldPane);
                    mTextFieldContainer = textFieldPane;
                }
            }
            else
            {
                // Without a provider, the container is the scroll pane for a smart-name field, or
                // the plain field itself.
                if (mTextField instanceof SN_TTextField)
                {
                    SN_TTextField tf = (SN_TTextField)mTextField;
                    add(tf.getScrollPane());
                    mTextFieldContainer = tf.getScrollPane();
                }
                else
                {
                    add(mTextField);
                    mTextFieldContainer = mTextField;
                }
            }

            // The initial operator and text are set before the listeners are attached, so they
            // fire no rule change. A fresh wrapper with a null name is passed, so the match relies
            // on BG_TLocalizedValue equality, since JComboBox compares items with equals.
            mOperatorCombobox.setSelectedItem(new BG_TLocalizedValue<>(mRule.getOperator(), null));

            // A smart-name field receives the rule string through its model rather than through
            // setText.
            if (mTextField instanceof SN_TTextField)
            {
                ((SN_TTextField)mTextField).setModelString(mRule.getString());
            }
            else
            {
                mTextField.setText(mRule.getString());
            }

            // Initialize visibility of the text field
            switch (mRule.getOperator())
            {
            // Only EMPTY starts hidden; every other operator leaves the container visible.
            case EMPTY:
                mTextFieldContainer.setVisible(false);
                break;
            }

            mOperatorCombobox.addActionListener(new OperatorChangeHandler());
            mTextField.getDocument().addDocumentListener(new StringChangeHandler());

            if (mStringProviderButton != null)
            {
                mStringProviderButton.addActionListener(new ButtonClickedHandler());
                // Ctrl+Space in the focused field runs ShowStringDialogAction, which clicks the
                // button, so both paths share ButtonClickedHandler.
                mTextField.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_MASK), "openStringsDialog");
                mTextField.getActionMap().put("openStringsDialog", new ShowStringDialogAction());
            }
        }

        @Override
        public Dimension getMaximumSize()
        {
            // Allow box to stretch to fill parent
            Dimension result = super.getMaximumSize();
            // Keeps the box's own maximum height but lets its width grow without bound.
            result.width = Integer.MAX_VALUE;
            return result;
        }

        public BG_IRule getRule()
        {
            return mRule;
        }

        private String getOperatorName(BG_TStringRule.Operator operator)
        {
            // Maps each known operator to a predicate.operator.* translation; any other operator
            // falls back to its enum constant name.
            switch (operator)
            {
            case EMPTY:
                return Loc.translate("predicate.operator.IS_EMPTY");
            case CONTAINS:
                return Loc.translate("predicate.operator.CONTAINS");
            case BEGINS_WITH:
                return Loc.translate("predicate.operator.BEGINS_WITH");
            case ENDS_WITH:
                return Loc.translate("predicate.operator.ENDS_WITH");
            case IS:
                return Loc.translate("predicate.operator.IS");
            default:
                return operator.name();
            }
        }

        /**
         * Reads the chosen operator, swaps in a rule that uses it, shows or hides the text
         * container, lays the row out again and fires the change. An operator outside the five
         * listed cases leaves visibility as it was.
         */
        private class OperatorChangeHandler implements ActionListener
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                @SuppressWarnings("unchecked")
                BG_TStringRule.Operator newOperator = ((BG_TLocalizedValue<BG_TStringRule.Operator>)mOperatorCombobox.getSelectedItem()).get();
                BG_TStringRule oldRule = mRule;
                mRule = mRule.withOperator(newOperator);

                switch (newOperator)
                {
                case EMPTY:
                    mTextFieldContainer.setVisible(false);
                    break;
                case CONTAINS:
                case BEGINS_WITH:
                case ENDS_WITH:
                case IS:
                    mTextFieldContainer.setVisible(true);
                    break;
                }

                // Revalidation is needed because showing or hiding the container changes the row's
                // layout.
                StringRulePane.this.revalidate();
                StringRulePane.this.repaint();

                firePropertyChange("rule", oldRule, mRule);
            }
        }

        private class StringChangeHandler implements DocumentListener
        {
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                update();
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                update();
            }

            @Override
            public void changedUpdate(DocumentEvent e)
            {
                update();
            }

            /**
             * Each document event, including every insertion by the browse button, rebuilds the
             * rule from the full current text and fires one "rule" change. A smart-name field is
             * read through getModelString rather than through its displayed text.
             */
            private void update()
            {
                String newString;
                if (mTextField instanceof SN_TTextField)
                {
                    newString = ((SN_TTextField)mTextField).getModelString();
                }
                else
                {
                    newString = mTextField.getText();
                }
                BG_TStringRule oldRule = mRule;
                mRule = mRule.withString(newString);
                firePropertyChange("rule", oldRule, mRule);
            }
        }

        private class ButtonClickedHandler implements ActionListener
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The browser is parented to this pane's window but centered on the screen by
                // setLocationRelativeTo(null). Reading getStrings right after setVisible relies on
                // the dialog blocking until it closes.
                Window window = SwingUtilities.getWindowAncestor(StringRulePane.this);
                BG_TStringBrowser dlg = new BG_TStringBrowser(window, mStringProvider.getMessage(),
                        mStringProvider.getAttributeName(), mStringProvider.getStrings());
                dlg.setLocationRelativeTo(null);
                dlg.setVisible(true);

                String[] strings = dlg.getStrings();
                // A null result leaves the field untouched.
                if (strings != null)
                {
                    String currentString;
                    if (mTextField instanceof SN_TTextField)
                    {
                        currentString = ((SN_TTextField)mTextField).getModelString();
                    }
                    else
                    {
                        currentString = mTextField.getText();
                    }
                    currentString = currentString.trim();

                    // Only entries that split2 returns as single-element lists count as already
                    // present; picked strings equal to one of them are skipped.
                    Set<String> existingStrings = new HashSet<>();
                    for (List<String> existingString : BG_TStringRule.split2(currentString))
                    {
                        if (existingString.size() == 1)
                        {
                            existingStrings.add(existingString.get(0));
                        }
                    }

                    // Each new string is escaped with the CONTAINS rules and prefixed with "; ".
                    StringBuilder suffix = new StringBuilder();
                    for (String string : strings)
                    {
                        if (!existingStrings.contains(string))
                        {
                            string = BG_TStringRule.escape(string, BG_TStringRule.Operator.CONTAINS);
                            suffix.append("; ").append(string);
                        }
                    }
                    // Nothing is inserted when no string was picked or every picked string is
                    // already present.
                    if (suffix.length() == 0)
                    {
                        return;
                    }

                    String separator = suffix.toString();
                    // Trims the leading separator to fit the current text. Example with picks a
                    // and b, if escape leaves them as they are: the suffix is "; a; b". Empty text
                    // gets "a; b"; text "x;" gets " a; b", giving "x; a; b"; text "x" gets the
                    // full suffix, giving "x; a; b".
                    if (currentString.length() == 0)
                    {
                        separator = separator.substring(2);
                    }
                    else if (currentString.endsWith(";"))
                    {
                        separator = separator.substring(1);
                    }

                    try
                    {
                        // Inserting at the end of the document, rather than setting the rule
                        // directly, lets StringChangeHandler rebuild mRule and fire the change; a
                        // failed insert is only printed.
                        mTextField.getDocument().insertString(mTextField.getDocument().getLength(), separator, null);
                    }
                    catch (BadLocationException ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        }

        private class ShowStringDialogAction extends AbstractAction
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Delegates to the button, so the keyboard shortcut and the click run the same
                // handler.
                mStringProviderButton.doClick();
            }
        }
    }
}
