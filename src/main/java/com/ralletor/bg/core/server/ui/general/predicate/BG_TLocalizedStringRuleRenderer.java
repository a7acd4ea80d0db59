/*
 * Builds Swing editors for string rules inside a predicate editor. Each pane offers only the IS
 * and EMPTY operators and a text field holding a ';'-separated list of display strings.
 * MultipleChoiceFormat converts between the rule's literal strings and that display text through
 * BG_TChoiceFormat, both when the field is filled and when edits are parsed back. Each operator
 * change or text edit replaces mRule with a derived copy and fires a "rule" property change
 * carrying the old and new rule. When a string provider is given, a button and Ctrl+Space open a
 * browser dialog whose picked keys are appended to the text.
 */
package com.ralletor.bg.core.server.ui.general.predicate;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TChoiceFormat;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultKeySelectionManager;
import com.ralletor.bg.core.server.ui.general.BG_TIconButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TLocalizedValue;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TStringRule;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Comparator;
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

public class BG_TLocalizedStringRuleRenderer implements BG_IRuleRenderer {
    static {
        // Registers the "predicate" localization database when the class loads, before any pane
        // translates its operator labels.
        Loc.addDatabase("predicate");
    }

    /**
     * Optional; when null, panes get a plain text field with no browse button and no Ctrl+Space
     * shortcut.
     */
    private BG_IStringProvider mStringProvider;
    /**
     * One instance is shared by every pane this renderer creates, so all panes map strings the
     * same way.
     */
    private MultipleChoiceFormat mMultipleChoiceFormat;

    public BG_TLocalizedStringRuleRenderer(String[] literalStrings, String[] displayStrings) {
        this(literalStrings, displayStrings, null);
    }

    public BG_TLocalizedStringRuleRenderer(String[] literalStrings, String[] displayStrings, BG_IStringProvider stringProvider) {
        this(literalStrings, displayStrings, stringProvider, null);
    }

    /**
     * The literal and display arrays go straight to BG_TChoiceFormat; a null comparator skips
     * setComparator and keeps that format's own default.
     */
    public BG_TLocalizedStringRuleRenderer(String[] literalStrings, String[] displayStrings, BG_IStringProvider stringProvider, Comparator<? super String> comparator) {
        mMultipleChoiceFormat = new MultipleChoiceFormat(literalStrings, displayStrings, comparator);
        mStringProvider = stringProvider;
    }

    /**
     * Any rule that is not a BG_TStringRule gets no component and null is returned.
     */
    public Component createRuleRendererComponent(final BG_TPredicateEditor predicateEditor, final BG_IRule rule) {
        if (rule instanceof BG_TStringRule) {
            return new StringRulePane((BG_TStringRule)rule);
        } else
            return null;
    }

    /**
     * Reads back the current rule only from panes this renderer built; any other component yields
     * null.
     */
    public BG_IRule getRule(final Component component) {
        if (component instanceof StringRulePane) {
            return ((StringRulePane)component).getRule();
        } else
            return null;
    }

    /**
     * Returns the format used to format (and parse) the strings shown in this renderer.
     *
     * @return the string formatter
     */
    public Format getFormat() {
        return mMultipleChoiceFormat;
    }

    /**
     * Holds the rule being edited in mRule and keeps it in step with the combo and text field
     * through the handlers below.
     */
    private class StringRulePane extends BG_TLineBox {
        private BG_TComboBox<BG_TLocalizedValue<BG_TStringRule.Operator>> mOperatorCombobox;
        private BG_TTextField mTextField;
        private JComponent mTextFieldContainer;
        private JButton mStringProviderButton;

        private BG_TStringRule mRule;

        public StringRulePane(BG_TStringRule rule) {
            super();

            mRule = rule;

            // any operator other than IS or EMPTY is reset to IS
            if (!BG_TStringRule.Operator.IS.equals(mRule.getOperator()) && !BG_TStringRule.Operator.EMPTY.equals(mRule.getOperator())) {
                // The reset happens before any listener is attached, so no property change is
                // fired; getRule still returns the IS rule even if the user touches nothing.
                mRule = mRule.withOperator(BG_TStringRule.Operator.IS);
            }
            Vector<BG_TLocalizedValue<BG_TStringRule.Operator>> operatorVector = new Vector<BG_TLocalizedValue<BG_TStringRule.Operator>>(2);
            operatorVector.add(new BG_TLocalizedValue(BG_TStringRule.Operator.IS, Loc.translate("predicate.operator.IS")));
            operatorVector.add(new BG_TLocalizedValue(BG_TStringRule.Operator.EMPTY, Loc.translate("predicate.operator.IS_EMPTY")));

            mOperatorCombobox = new BG_TComboBox<BG_TLocalizedValue<BG_TStringRule.Operator>>(operatorVector);
            mOperatorCombobox.putClientProperty("JComboBox.buttonType", "roundRect");
            mOperatorCombobox.putClientProperty("JComponent.sizeVariant", "small");
            // Capping the maximum at the preferred size stops the line box from stretching the
            // combo.
            mOperatorCombobox.setMaximumSize(mOperatorCombobox.getPreferredSize());
            mOperatorCombobox.setKeySelectionManager(new BG_TDefaultKeySelectionManager<BG_TLocalizedValue<BG_TStringRule.Operator>>());

            // Five columns set only the preferred width; the unbounded maximum width lets the
            // field take the row's spare space.
            mTextField = new BG_TTextField(5) {
                public Dimension getMaximumSize() {
                    // ensure the text field can be resized as much as necessary
                    Dimension d = getPreferredSize();
                    d.width = Integer.MAX_VALUE;
                    return d;
                }
            };
            mTextField.putClientProperty("JComponent.sizeVariant", "small");

            add(mOperatorCombobox, "None");
            if (!BG_TSystem.MAC_OS_X) {
                add(Box.createHorizontalStrut(5), "None");
            }

            // The provider decides the layout: with one, the field sits inside a pane that also
            // hosts the browse button, and that pane becomes the container shown or hidden with
            // the operator.
            if (mStringProvider != null) {
                mStringProviderButton = new JButton(mStringProvider.getIcon());
                mStringProviderButton.setUI(new BG_TIconButtonUI());

                BG_TTextFieldPane textFieldPane = new BG_TTextFieldPane(mTextField) {
                    public Dimension getMaximumSize() {
                        // ensure the text field can be resized as much as necessary
                        Dimension d = getPreferredSize();
                        d.width = Integer.MAX_VALUE;
                        return d;
                    }
                };

                textFieldPane.addButton(mStringProviderButton);

                add(textFieldPane);
                mTextFieldContainer = textFieldPane;
            } else {
                add(mTextField);
                mTextFieldContainer = mTextField;
            }

            // Selection and text are set before the listeners at the end of the constructor are
            // added, so these initial values neither fire events nor rewrite mRule.
            mOperatorCombobox.setSelectedItem(new BG_TLocalizedValue<BG_TStringRule.Operator>(mRule.getOperator(), null));
            // Turns the stored literal list into display text, e.g. parts with spaces come back
            // wrapped in double quotes.
            mTextField.setText(mMultipleChoiceFormat.format(mRule.getString()));

            // After the reset above only IS or EMPTY is possible here, and only EMPTY needs the
            // text hidden.
            switch (mRule.getOperator()) {
                case EMPTY:
                    mTextFieldContainer.setVisible(false);
                    break;
            }

            mOperatorCombobox.addActionListener(new OperatorChangeHandler());
            mTextField.getDocument().addDocumentListener(new StringChangeHandler());

            if (mStringProviderButton != null) {
                mStringProviderButton.addActionListener(new ButtonClickedHandler());
                // Ctrl+Space in the focused field goes through the action map to
                // ShowStringDialogAction, which reuses the button's handler.
                mTextField.getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, KeyEvent.CTRL_DOWN_MASK), "openStringsDialog");
                mTextField.getActionMap().put("openStringsDialog", new ShowStringDialogAction());
            }
        }

        private class OperatorChangeHandler implements ActionListener {
            public void actionPerformed(final ActionEvent e) {
                // The combo only holds IS and EMPTY; the other cases below just show the field
                // like IS.
                BG_TStringRule.Operator operator = ((BG_TLocalizedValue<BG_TStringRule.Operator>) mOperatorCombobox.getSelectedItem()).get();
                BG_TStringRule old = mRule;
                mRule = mRule.withOperator(operator);
                switch (operator) {
                    case CONTAINS:
                    case BEGINS_WITH:
                    case ENDS_WITH:
                    case IS:
                        mTextFieldContainer.setVisible(true);
                        break;
                    case EMPTY:
                        mTextFieldContainer.setVisible(false);
                        break;
                }

                // Changing visibility alters the layout, so the pane is revalidated and repainted.
                revalidate();
                repaint();

                // Swing fires nothing when old and new are non-null and equal, so reselecting the
                // same operator may produce no event.
                firePropertyChange("rule", old, mRule);
            }
        }

        private class StringChangeHandler implements DocumentListener {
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
             * Every document change reparses the whole text, so the rule always reflects the full
             * field content.
             */
            private void update() {
                String text = mTextField.getText();
                // Empty text is stored as "" directly, without going through the format.
                if (text.isEmpty()) {
                    BG_TStringRule old = mRule;
                    mRule = mRule.withString("");
                    firePropertyChange("rule", old, mRule);
                    return;
                }
                try {
                    // Parts the choice format rejects are dropped inside parseObject and the rest
                    // are kept, so a partly valid list still updates the rule.
                    String string = (String) mMultipleChoiceFormat.parseObject(text);

                    BG_TStringRule old = mRule;
                    mRule = mRule.withString(string);
                    firePropertyChange("rule", old, mRule);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        private class ButtonClickedHandler implements ActionListener {
            public void actionPerformed(final ActionEvent e) {
                Window parent = SwingUtilities.getWindowAncestor(StringRulePane.this);
                // The dialog is parented to this pane's window and filled from the provider's
                // message, attribute name and strings.
                BG_TStringBrowser stringBrowser = new BG_TStringBrowser(parent, mStringProvider.getMessage(), mStringProvider.getAttributeName(), mStringProvider.getStrings());

                stringBrowser.setLocationRelativeTo(null);
                stringBrowser.setVisible(true);
                String[] strings = stringBrowser.getStrings();
                // A null result leaves the text untouched.
                if (strings != null) {
                    String oldText = mTextField.getText().trim();
                    StringBuilder newTextSb = new StringBuilder();

                    for (String key : strings) {
                        // Keys are escaped as for CONTAINS and skipped when the escaped form
                        // already appears anywhere in the current text, which avoids duplicates.
                        String escapedKey = BG_TStringRule.escape(key, BG_TStringRule.Operator.CONTAINS);
                        if (!oldText.contains(escapedKey)) {
                            newTextSb.append("; ").append(escapedKey);
                        }
                    }
                    // There are no keys to be added
                    if (newTextSb.length() == 0)
                        return;
                    // Example: old text "a" with picks b and c builds "; b; c", giving "a; b; c";
                    // empty old text drops "; " to give "b; c"; old text "a;" drops only ";" to
                    // give "a; b; c".
                    String newText = newTextSb.toString();
                    // Drop the leading "; " if the text is empty, or the leading ";" if the text already ends with one
                    if (oldText.length() == 0) {
                        newText = newText.substring(2);
                    } else if (oldText.endsWith(";")) {
                        newText = newText.substring(1);
                    }
                    try {
                        // Appending at the document end triggers StringChangeHandler, so the rule
                        // is updated through the normal parse path.
                        mTextField.getDocument().insertString(mTextField.getDocument().getLength(), newText, null);
                    } catch (BadLocationException e1) {
                        e1.printStackTrace();
                    }

                }
            }
        }

        private class ShowStringDialogAction extends AbstractAction {
            public void actionPerformed(ActionEvent e) {
                // Clicking programmatically keeps the shortcut and the button on a single code
                // path.
                mStringProviderButton.doClick();
            }
        }

        public BG_IRule getRule() {
            return mRule;
        }
    }

    /**
     * Format for a ';'-separated list of choices
     */
    private class MultipleChoiceFormat extends Format {
        /**
         * Maps each single literal string to its display form and back; this class only handles
         * the splitting, joining and quoting around it.
         */
        private BG_TChoiceFormat mChoiceFormat;

        public MultipleChoiceFormat(String[] literalStrings, String[] displayStrings, Comparator<? super String> comparator) {
            mChoiceFormat = new BG_TChoiceFormat(literalStrings, displayStrings);
            if (comparator != null) {
                mChoiceFormat.setComparator(comparator);
            }
        }

        /**
         * Splits on ';', trims each part and maps it through the choice format, dropping parts
         * that map to empty and joining the rest with "; ". Parts containing a space are quoted,
         * e.g. x;y z gives x; "y z" when the mapping leaves them as is. A non-String object leaves
         * the buffer unchanged, and fieldPosition is ignored.
         */
        public StringBuffer format(final Object obj, final StringBuffer stringBuffer, final FieldPosition fieldPosition) {
            boolean first = true;
            if (obj instanceof String) {
                String stringToFormat = (String) obj;
                String[] displayStrings = stringToFormat.split(";");
                for (int i = 0; i < displayStrings.length; i++) {
                    String formattedValue = mChoiceFormat.format(displayStrings[i].trim());
                    if (!formattedValue.isEmpty()) {
                        if (!first) {
                            stringBuffer.append("; ");
                        }
                        first = false;
                        //encapsulate all parts that include a space
                        if (formattedValue.contains(" ")) {
                            stringBuffer.append("\"");
                            stringBuffer.append(formattedValue);
                            stringBuffer.append("\"");
                        } else {

                            stringBuffer.append(formattedValue);
                        }
                    }
                }
            }
            return stringBuffer;
        }

        /**
         * Reads from the position's current index, cutting a part at each ';', stripping spaces
         * and quotes, and mapping it back through the choice format. Results are joined with ";"
         * and no space, and empty results are skipped, so a;;"b c" gives a;b c under an identity
         * mapping. A rejected part sets the error index past that part and parsing goes on, so the
         * last failure's index is the one kept.
         */
        public Object parseObject(final String strings, final ParsePosition parsePosition) {
            StringBuilder sb = new StringBuilder();
            while (parsePosition.getIndex() < strings.length()) {
                int newPos = strings.indexOf(';', parsePosition.getIndex());
                int plusOneEnd = newPos;
                // With no ';' left, the part runs to the end of the input and the index is set to
                // its length, ending the loop; otherwise the index moves past the ';'.
                if (newPos < 0) {
                    //we are at the end of the string
                    plusOneEnd = strings.length();
                }
                String part = strings.substring(parsePosition.getIndex(), plusOneEnd);
                if (newPos < 0) {
                    parsePosition.setIndex(plusOneEnd);
                } else {
                    parsePosition.setIndex(plusOneEnd + 1);
                }
                try {
                    String parsedPart = (String) mChoiceFormat.parseObject(trim(part));
                    if (parsedPart.isEmpty()) {
                        continue;
                    }
                    if (sb.length() > 0) {
                        sb.append(";");
                    }
                    sb.append(parsedPart);
                } catch (ParseException e) {
                    parsePosition.setErrorIndex(parsePosition.getIndex());
                }
            }

            return sb.toString();
        }


        /**
         * Trims whitespace, then strips every leading and trailing double quote rather than one
         * matched pair, e.g. ""ab" gives ab and a string of only quotes gives "".
         */
        private String trim(String s) {
            s = s.trim();
            int firstValidIndex = 0;
            int len = s.length();
            while (firstValidIndex < len && s.charAt(firstValidIndex) == '"')
                firstValidIndex++;
            // The firstValidIndex < len bound stops the two ends crossing when the text is all
            // quotes.
            while (firstValidIndex < len && s.charAt(len - 1) == '"')
                len--;
            // The original string is returned when nothing was stripped.
            return ((firstValidIndex > 0) || (len < s.length())) ? s.substring(firstValidIndex, len) : s;
        }
    }
}
