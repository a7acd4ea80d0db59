/*
 * Builds a grid that collects a proxy host and port, plus an optional username and password, and
 * turns them into HTTPProxySettings on request. The constructor adds the rows in order, and while
 * a container listener is attached it records the username, spacer and password components as the
 * authentication group that follows the authenticate checkbox. Every text edit and checkbox change
 * is forwarded to the registered ChangeListeners with this panel as source, so an owner can
 * re-check getSettings. The port field refuses any insertion that would not leave a number from 0
 * to 65535.
 */
package com.ralletor.bg.pack.ui.licensing;

import com.ralletor.bg.pack.ui.components.FontUtils;
import com.ralletor.bg.pack.ui.components.PlatformUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 * A panel for prompting for a proxy server and, if necessary, authentication details.
 */
public class ProxyPanel extends JPanel {

    /**
     * This interface is just to bridge the gap for those cases where we want to put ProxyPanel in a
     * Wizard, and Wizard has a translate() method. Other classes can define their own translate()
     * methods and have them called in the methods of an anonymous Translator instance when you
     * create a ProxyPanel.
     */
    public interface Translator {
        String translate(String key);
    }

    private Translator translator;

    private JTextField serverField;
    private JTextField portField;
    private JCheckBox authenticate;
    private JTextField usernameField;
    private JPasswordField passwordField;
    /**
     * Filled by the constructor's container listener; setEnabled and
     * enableAuthenticationComponents treat these items as tied to the authenticate checkbox.
     */
    private ArrayList<Component> authenticationComponents = new ArrayList<Component>();
    private ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();

    /**
     * Played when the port field refuses an insertion, and checked for null before each use.
     */
    private Sound computerSaysNo = Sound.inputDisallowed();

    /**
     * Grid width of the server row (label, host, colon, port), which the other rows span.
     */
    private static final int COLUMNS = 4;

    /**
     * Label whose disabled look on Mac is a faded foreground instead of the normal disabled state;
     * on other platforms it behaves as a plain JLabel.
     */
    private static class HackLabel extends JLabel {
        private Color colour;

        public HackLabel(String s, boolean indent) {
            super(s);
            // Captures the initial foreground so that enabling on Mac can restore it.
            colour = getForeground();
            if (indent) {
                setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
            }
        }

        @Override
        public void setEnabled(boolean flag) {
            if (PlatformUtils.isMac) {
                if (flag) {
                    setForeground(colour);
                } else {
                    // Same colour with alpha 100 of 255, so the text appears faded.
                    setForeground(new Color(colour.getRed(), colour.getGreen(), colour.getBlue(),
                                             100));
                }
            } else {
                super.setEnabled(flag);
            }
        }
    }

    public ProxyPanel(Translator translator) {
        this.translator = translator;
        setLayout(new GridBagLayout());

        int row = 0;

        // Rows 0 and 1 hold the server row and the authenticate checkbox; they are added before
        // the listener so they stay outside the authentication group.
        addServerRow(row++);
        addAuthenticationRow(row++);

        /*
         * Add a ContainerListener so that we can keep track of every
         * component added to the panel -- so that we can easily
         * enable/disable them. We don't want to have to worry later
         * about whether or not we added a particular object to the
         * panel (we may add more in future), so just take all of the
         * components we add between here and where we remove this
         * listener.
         */
        ContainerAdapter cl = new ContainerAdapter() {
            @Override
            public void componentAdded(ContainerEvent e) {
                authenticationComponents.add(e.getChild());
            }
        };
        addContainerListener(cl);

        addUsernameRow(row++);
        // addSpacerRow returns the next free row itself, so row is not post-incremented here.
        row = addSpacerRow(row);
        addPasswordRow(row++);

        removeContainerListener(cl);
        // A new checkbox starts unticked, so the authentication rows start disabled.
        enableAuthenticationComponents(authenticate.isSelected());
    }

    /**
     * Returns null when the port text is not an integer, for example an empty port field; the host
     * text is passed on as typed, and the credentials are included only when authenticate is
     * ticked.
     */
    public HTTPProxySettings getSettings() {
        final int defaultPort = 80;

        String server = serverField.getText();
        int port;
        try {
            port = Integer.parseInt(portField.getText());
        } catch (NumberFormatException ex) {
            return null;
        }

        HTTPProxySettings settings;
        if (authenticate.isSelected()) {
            settings = new HTTPProxySettings(server, port, usernameField.getText(),
                                             new String(passwordField.getPassword()));
        } else {
            settings = new HTTPProxySettings(server, port);
        }

        return settings;
    }

    private String translate(String key) {
        return translator.translate(key);
    }

    private void addFieldRow(int gridy, JLabel label, JTextComponent field) {
        forwardChangesFrom(field);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = gridy;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weighty = 0;
        c.weightx = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.LINE_START;
        c.insets = new Insets(0, 0, 0, 5);
        FontUtils.reduceFontMac(label);
        add(label, c);

        c.weightx = 1;
        // The field spans columns 1 to 3, lining up with the host field, colon and port of the
        // server row.
        c.gridwidth = COLUMNS - 1;
        c.gridx = 1;
        add(field, c);
    }

    /*
     * Adds a small vertical spacer row, except on macOS 10.5 and later. Returns the next free row.
     */
    private int addSpacerRow(int gridy) {
        if (PlatformUtils.macOSVersion < 10.5) {
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.gridx = 0;
            constraints.gridy = gridy;
            constraints.gridwidth = COLUMNS;
            constraints.gridheight = 1;
            constraints.weighty = 0;
            constraints.weightx = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.anchor = GridBagConstraints.LINE_START;
            add(Box.createVerticalStrut(4), constraints);
            return gridy + 1;
        } else {
            return gridy;
        }
    }

    private void createPortField() {
        portField = new JTextField(5);
        // Filters insertions: the text that would result is built and parsed first, and only a
        // valid result is passed to the document.
        portField.setDocument(new PlainDocument() {
            @Override
            public void insertString(int offset, String string, AttributeSet attributes)
            throws BadLocationException {
                final int maxPort = 65535;
                final String zero = "0";

                String text = portField.getText();
                // Example: text "655" with "36" inserted at offset 3 gives "65536", which is above
                // 65535, so it is refused; a non-digit makes parseInt throw and is refused as
                // well.
                String newText = text.substring(0, offset) + string + text.substring(offset);
                // Check if the resulting String is a number between zero and maxPort
                try {
                    int port = Integer.parseInt(newText);
                    // A lone "0" can only be extended in front: inserting "8" at offset 1 gives
                    // "08" and is refused, while inserting at offset 0 gives "80" and is accepted.
                    if (port >= 0 && port <= maxPort && (!text.equals(zero) || offset == 0)) {
                        super.insertString(offset, string, attributes);
                        return;
                    }
                } catch (NumberFormatException ex) {
                }
                if (computerSaysNo != null) {
                    computerSaysNo.play();
                }
            }
        });
    }

    private void addServerRow(int gridy) {
        HackLabel serverLabel = new HackLabel(translate("proxypanel.server"), true);
        serverField = new JTextField();
        HackLabel colonLabel = new HackLabel(":", false);
        createPortField();
        assert portField != null;
        forwardChangesFrom(serverField);
        forwardChangesFrom(portField);
        GridBagConstraints c = new GridBagConstraints();
        // -1 is GridBagConstraints.RELATIVE, so the label, host field, colon and port land in
        // consecutive columns 0 to 3 of this row.
        c.gridx = -1;
        c.gridy = gridy;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weighty = 0;
        c.weightx = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.LINE_START;
        c.insets = new Insets(0, 0, 0, 5);
        FontUtils.reduceFontMac(serverLabel);
        FontUtils.reduceFontMac(colonLabel);
        add(serverLabel, c);

        // Only the host field gets horizontal weight, so it takes the spare width.
        c.weightx = 1;
        add(serverField, c);

        c.weightx = 0;
        add(colonLabel, c);
        add(portField, c);
    }

    private void addAuthenticationRow(int gridy) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = gridy;
        constraints.gridwidth = COLUMNS;
        constraints.gridheight = 1;
        constraints.weighty = 0;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.LINE_START;

        authenticate = new JCheckBox(translate("proxypanel.authenticate"));
        // ChangeEvents also arrive for rollover and press, but re-applying the same selection
        // changes nothing.
        authenticate.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                enableAuthenticationComponents(authenticate.isSelected());
            }
        });
        FontUtils.reduceFontMac(authenticate);
        add(authenticate, constraints);
        // Ticking authenticate changes what getSettings returns, so owners are notified just as
        // for text edits.
        forwardChangesFrom(authenticate);
    }

    private void addUsernameRow(int gridy) {
        HackLabel label = new HackLabel(translate("proxypanel.username"), true);
        usernameField = new JTextField();
        addFieldRow(gridy, label, usernameField);
    }

    private void addPasswordRow(int gridy) {
        HackLabel label = new HackLabel(translate("proxypanel.password"), true);
        passwordField = new JPasswordField();
        addFieldRow(gridy, label, passwordField);
    }

    /**
     * Ignores the panel's own enabled state; setEnabled below combines the two.
     */
    private void enableAuthenticationComponents(boolean enabled) {
        for (Component component : authenticationComponents) {
            component.setEnabled(enabled);
        }
    }

    @Override
    public void setEnabled(boolean flag) {
        super.setEnabled(flag);
        // Only direct children are visited; authentication members stay off while the checkbox is
        // unticked, even when the panel is enabled.
        for (Component component : this.getComponents()) {
            if (authenticationComponents.contains(component)) {
                /*
                 * Since this depends on whether 'authenticate' is turned on, we handle it
                 * separately.
                 */
                component.setEnabled((flag) && authenticate.isSelected());
            } else {
                component.setEnabled(flag);
            }
        }
    }

    private void forwardChangesFrom(JTextComponent component) {
        // Any document change, including each keystroke, notifies the listeners.
        component.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                notifyListeners();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                notifyListeners();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                notifyListeners();
            }
        });
    }

    private void forwardChangesFrom(AbstractButton button) {
        button.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                notifyListeners();
            }
        });
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    private void notifyListeners() {
        for (ChangeListener listener : listeners) {
            // Each listener gets a fresh event, each with this panel as source.
            listener.stateChanged(new ChangeEvent(this));
        }
    }
}
