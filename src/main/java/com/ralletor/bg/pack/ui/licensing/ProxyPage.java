/*
 * Builds a wizard page where the user says whether to reach the network through an HTTP proxy and,
 * if so, enters its details in an embedded ProxyPanel. Changes to the checkbox and the panel go
 * through ProxyChangeListener, which enables the panel and allows the forward button only while
 * the panel yields settings. During the connection test, onTestBegin and onTestEnd switch the
 * controls off and back on, and testRunning keeps the listener out of the way while they are off.
 * On hide, the chosen settings, or null when no proxy is ticked, are stored under the
 * proxysettings key.
 */
package com.ralletor.bg.pack.ui.licensing;

import com.ralletor.bg.pack.ui.components.FontUtils;
import com.ralletor.bg.pack.ui.components.HTML;
import com.ralletor.bg.pack.ui.components.PlatformUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Page asking the user whether or not they're using a web proxy server, and if so, will prompt for
 * details.
 */
public class ProxyPage extends ConnectionTestPage {
    private String explanation;
    private JCheckBox useProxy;
    private ProxyPanel proxyPanel;
    /**
     * Kept after makePanel so that addTestPanel can reuse it; by then gridy points at the first
     * free row below the glue, with gridx 0 and gridwidth 2.
     */
    private GridBagConstraints constraints;

    /** true iff the test is currently running */
    private volatile boolean testRunning;

    public ProxyPage(boolean activation, ConnectionTest test) {
        super(test);

        // The mode is chosen first, ahead of every translate() call in this constructor and in
        // makePanel.
        if (activation) {
            translateForActivation();
        } else {
            translateForDeactivation();
        }

        explanation = translate(
                                "proxypage.explanation",
                                translate("wizard.titlecase") /* e.g., Activation Wizard */);

        testRunning = false;
        setPanel(makePanel());
        setTitle(translate("proxypage.title"));
    }

    /*
     * Abstract method implementations
     */

    @Override
    protected boolean testNeeded() {
        return true;
    }

    @Override
    protected void addTestPanel(JPanel containerPanel) {
        // Without the Mac explanation rows, the test panel lands in row 6, under the glue in row
        // 5: message 0, strut 1, checkbox 2, proxy row 3, strut 4.
        getPanel().add(containerPanel, constraints);
    }

    @Override
    protected void removeTestPanel(JPanel containerPanel) {
        getPanel().remove(containerPanel);
    }

    @Override
    protected void onTestBegin() {
        // Set before disabling, so ProxyChangeListener ignores the change events raised by
        // disabling useProxy and the panel's checkbox.
        testRunning = true;
        enableAllComponents(false);
    }

    @Override
    protected void onTestEnd() {
        // Cleared before re-enabling, so the change event raised by enabling useProxy reaches the
        // listener, which turns proxyPanel back off when no proxy is ticked.
        testRunning = false;
        enableAllComponents(true);
    }

    private void enableAllComponents(boolean enabled) {
        // Forward stays off while disabling, and when enabling it comes on only if
        // proxyOptionsGood; for example, a ticked proxy with an empty port keeps it off.
        enableForwardButton(enabled && proxyOptionsGood());
        enableBackwardButton(enabled);
        enableCancellation(enabled);
        proxyPanel.setEnabled(enabled);
        useProxy.setEnabled(enabled);
    }

    /*
     * Overridden methods
     */

    @Override
    public void onHide() {
        super.onHide();
        // Stores null both when no proxy is selected and when the ticked panel has an unparsable
        // port, because getSettings returns null in that case.
        recordUserInput("proxysettings", useProxy.isSelected() ? proxyPanel.getSettings() : null);
    }

    /*
     * Helper classes
     */

    private class ProxyChangeListener implements ChangeListener {
        @Override
        public void stateChanged(ChangeEvent event) {
            // Events during a test are dropped so they cannot re-enable controls that onTestBegin
            // turned off.
            if (testRunning) {
                return;
            }

            boolean use = useProxy.isSelected();
            proxyPanel.setEnabled(use);
            // Same rule as proxyOptionsGood: forward is allowed when no proxy is used or when the
            // panel's port parses.
            enableForwardButton(!use || proxyPanel.getSettings() != null);
        }
    }

    /*
     * GUI creation
     */

    private JPanel makePanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());

        constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weighty = 0;
        constraints.weightx = 1;
        constraints.gridwidth = 2;
        constraints.gridheight = 1;
        constraints.anchor = GridBagConstraints.LINE_START;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        // On Mac the explanation is shown inside the panel above the message, and the page's own
        // explanation is cleared.
        if (PlatformUtils.isMac) {
            setExplanation("");
            JLabel explanationLabel = new JLabel(HTML.wrap(explanation));
            FontUtils.reduceFontMac(explanationLabel);
            panel.add(explanationLabel, constraints);
            constraints.gridy++;
            panel.add(Box.createVerticalStrut(8), constraints);
            constraints.gridy++;
        } else {
            setExplanation(explanation);
        }

        JLabel messageLabel = new JLabel(translate("proxypage.message", translate("buttons.next")));
        FontUtils.reduceFontMac(messageLabel);
        panel.add(messageLabel, constraints);

        constraints.gridy++;
        panel.add(Box.createVerticalStrut(8), constraints);

        useProxy = new JCheckBox(HTML.wrap(translate("proxypage.useproxy")));
        useProxy.addChangeListener(new ProxyChangeListener());
        FontUtils.reduceFontMac(useProxy);
        constraints.gridy++;
        panel.add(useProxy, constraints);

        proxyPanel = new ProxyPanel(new ProxyPanel.Translator() {
            @Override
            public String translate(String key) {
                return ProxyPage.this.translate(key);
            }
        });
        proxyPanel.addChangeListener(new ProxyChangeListener());
        proxyPanel.setEnabled(useProxy.isSelected());

        constraints.gridy++;
        // This row puts a 20-pixel strut in column 0 and proxyPanel in column 1, indenting the
        // panel under the checkbox.
        constraints.weightx = 0;
        constraints.gridx = 0;
        constraints.gridwidth = 1;
        panel.add(Box.createHorizontalStrut(20), constraints);

        constraints.gridx = 1;
        constraints.weightx = 1;
        panel.add(proxyPanel, constraints);

        // Weighty 1 lets the final strut and glue absorb spare height; the fields are reset
        // afterwards so that addTestPanel adds a non-stretching full-width row.
        constraints.weighty = 1;
        constraints.gridwidth = 2;
        constraints.gridx = 0;
        constraints.gridy++;
        panel.add(Box.createVerticalStrut(10), constraints);
        constraints.gridy++;
        panel.add(Box.createVerticalGlue(), constraints);
        constraints.gridy++;
        constraints.weighty = 0;

        return panel;
    }

    /*
     * Other private methods
     */

    private boolean proxyOptionsGood() {
        return !useProxy.isSelected() || proxyPanel.getSettings() != null;
    }
}
