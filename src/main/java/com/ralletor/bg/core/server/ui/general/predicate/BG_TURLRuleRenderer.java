/*
 * Builds and reads back the editing row for a URL rule inside a predicate editor.
 * createRuleRendererComponent wraps a BG_TURLRule in a row with an operator combo box and a text
 * field. Each user edit replaces the row's rule with the result of withOperator or withString and
 * fires a "rule" property change carrying the old and new values; getRule returns that current
 * rule from the row. When a URLProvider was passed to the constructor, the text field gets a
 * browse button, also reachable with Ctrl+Space, that opens a string browser over the provider's
 * URLs and appends the picked entries.
 */
package com.ralletor.bg.core.server.ui.general.predicate;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TIconButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TURLRule;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/**
 * Renderer for {@link BG_TURLRule}.
 *
 */
public class BG_TURLRuleRenderer implements BG_IRuleRenderer
{
    static
    {
        // Registers the "predicate" localization database once, when the class loads, before any
        // row asks Loc for the predicate.operator keys.
        Loc.addDatabase("predicate");
    };

    /**
     * Provider for URL strings.
     */
    public interface URLProvider
    {
        /**
         * Returns the message to display in the string browser dialog.
         */
        String getMessage();

        /**
         * Returns the name of the attribute to show in the string browser dialog.
         */
        String getAttributeName();

        /**
         * Returns the URLs.
         */
        BG_TURL[] getURLs();

        /**
         * Returns the icon to show in the rule.
         */
        Icon getIcon();
    }

    /**
     * Null when the no-argument constructor was used; rows then get a plain text field with no
     * browse button and no shortcut.
     */
    private URLProvider mURLProvider;

    public BG_TURLRuleRenderer()
    {
        // nothing
    }

    public BG_TURLRuleRenderer(URLProvider urlProvider)
    {
        mURLProvider = urlProvider;
    }

    @Override
    public Component createRuleRendererComponent(BG_TPredicateEditor editor, BG_IRule rule)
    {
        // Any other rule type gives null, so this renderer only builds rows for BG_TURLRule.
        if (rule instanceof BG_TURLRule)
            return new URLRulePane((BG_TURLRule) rule);
        else
            return null;
    }

    @Override
    public BG_IRule getRule(Component component)
    {
        // Only rows built by this renderer yield a rule; any other component gives null.
        if (component instanceof URLRulePane)
            return ((URLRulePane) component).getRule();
        else
            return null;
    }

    /**
     * mRule is reassigned from withOperator or withString on every edit, and each change is
     * reported as a "rule" property change on this pane.
     */
    private class URLRulePane extends BG_TParameterBox
    {
        private BG_TComboBox<String> mOperatorCombobox;
        private BG_TTextField mTextField;
        private JButton mStringProviderButton;
        private BG_TURLRule mRule;

        public URLRulePane(BG_TURLRule rule)
        {
            mRule = rule;

            // The order of these labels must match the declaration order of BG_TURLRule.Operator,
            // because loading selects by ordinal() and editing maps back with values()[index]; for
            // example, index 1, "IS", becomes values()[1].
            String[] operators = {Loc.translate("predicate.operator.CONTAINS"), Loc.translate("predicate.operator.IS")};
            mOperatorCombobox = new BG_TComboBox<String>(operators);
            mOperatorCombobox.putClientProperty("JComboBox.buttonType", "roundRect");
            mOperatorCombobox.putClientProperty("JComponent.sizeVariant", "small");
            // Pins the combo box to its preferred size, while the text field, whose maximum width
            // is Integer.MAX_VALUE, can take any extra width.
            mOperatorCombobox.setMaximumSize(mOperatorCombobox.getPreferredSize());

            mTextField = new BG_TTextField(30)
            {
                @Override
                public Dimension getMaximumSize()
                {
                    Dimension d = getPreferredSize();
                    // Width is unbounded but height stays preferred, so the field can grow
                    // sideways without growing taller.
                    d.width = Integer.MAX_VALUE;
                    return d;
                }
            };
            mTextField.putClientProperty("JComponent.sizeVariant", "small");

            add(mOperatorCombobox, "None");

            if (!BG_TSystem.MAC_OS_X)
                add(Box.createHorizontalStrut(5), "None");

            // With a provider, the text field sits inside a pane that also holds the browse
            // button, and the pane repeats the unbounded-width override so wrapping keeps the
            // field able to stretch.
            if (mURLProvider != null)
            {
                mStringProviderButton = new JButton(mURLProvider.getIcon());
                mStringProviderButton.setUI(new BG_TIconButtonUI());

                BG_TTextFieldPane pane = new BG_TTextFieldPane(mTextField)
                {
                    @Override
                    public Dimension getMaximumSize()
                    {
                        Dimension d = getPreferredSize();
                        d.width = Integer.MAX_VALUE;
                        return d;
                    }
                };
                pane.addButton(mStringProviderButton);

                add(pane);
            }
            else
            {
                add(mTextField);
            }

            // The initial values are set before the handlers below are attached, so filling the
            // row from the rule fires no "rule" change and does not rebuild mRule.
            mOperatorCombobox.setSelectedIndex(rule.getOperator().ordinal());
            mTextField.setText(rule.getString());

            mOperatorCombobox.addActionListener(new OperatorChangeHandler());
            mTextField.getDocument().addDocumentListener(new StringChangeHandler());

            if (mStringProviderButton != null)
            {
                mStringProviderButton.addActionListener(new ButtonClickedHandler());
                // Ctrl+Space in the focused text field runs ShowStringDialogAction, which opens
                // the same dialog as the button.
                mTextField.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK), "open strings dialog");
                mTextField.getActionMap().put("open strings dialog", new ShowStringDialogAction());
            }
        }

        public BG_IRule getRule()
        {
            return mRule;
        }

        private class OperatorChangeHandler implements ActionListener
        {
            public void actionPerformed(ActionEvent e)
            {
                // Maps the selected position back to the enum by index, which depends on the label
                // order matching Operator.
                BG_TURLRule.Operator operator = BG_TURLRule.Operator.values()[mOperatorCombobox.getSelectedIndex()];

                BG_TURLRule old = mRule;

                mRule = mRule.withOperator(operator);

                firePropertyChange("rule", old, mRule);
            }
        }

        private class StringChangeHandler implements DocumentListener
        {
            public void insertUpdate(DocumentEvent e)
            {
                update();
            }

            public void removeUpdate(DocumentEvent e)
            {
                update();
            }

            public void changedUpdate(DocumentEvent e)
            {
                update();
            }

            /**
             * Runs on every insert, remove or attribute change, so each keystroke makes a new rule
             * from the full field text and fires its own property change.
             */
            private void update()
            {
                String string = mTextField.getText();

                BG_TURLRule old = mRule;

                mRule = mRule.withString(string);

                firePropertyChange("rule", old, mRule);
            }
        }

        private class ButtonClickedHandler implements ActionListener
        {
            public void actionPerformed(ActionEvent e)
            {
                // toString2 gives the strings the browser lists, and the picked ones are inserted
                // as they are.
                BG_TURL[] urls = mURLProvider.getURLs();

                String[] strings = new String[urls.length];
                for (int j = 0; j < urls.length; j++)
                    strings[j] = urls[j].toString2();

                Window ancestor = SwingUtilities.getWindowAncestor(URLRulePane.this);
                BG_TStringBrowser stringBrowser = new BG_TStringBrowser(ancestor, mURLProvider.getMessage(), mURLProvider.getAttributeName(), strings);

                // A null argument centers the dialog on the screen instead of over the ancestor
                // window.
                stringBrowser.setLocationRelativeTo(null);
                stringBrowser.setVisible(true);

                String[] selectedStrings = stringBrowser.getStrings();
                // A null result from getStrings ends the handler and leaves the text unchanged.
                if (selectedStrings == null)
                    return;

                // Every pick gets a "; " prefix so the result can follow existing text; picking a
                // and b after "x" gives "x; a; b".
                StringBuilder sb = new StringBuilder();
                for (String s : selectedStrings)
                    sb.append("; ").append(s);

                String s = sb.toString();
                // With a blank field the leading "; " is cut, so the same picks give "a; b"; a
                // field holding only spaces keeps those spaces in front.
                if (mTextField.getText().trim().length() == 0)
                    s = s.substring(2);

                try
                {
                    // Inserting at the document's end goes through its DocumentListener, so
                    // StringChangeHandler updates mRule and fires the change, just as typing
                    // would.
                    mTextField.getDocument().insertString(mTextField.getDocument().getLength(), s, null);
                }
                catch (BadLocationException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        private class ShowStringDialogAction extends AbstractAction
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                // doClick runs the button's ActionListener, so the key and the mouse share one
                // path.
                mStringProviderButton.doClick();
            }
        }
    }
}
