/*
 * Shows a transparent, borderless disclosure button followed by a text label, laid out
 * horizontally. The button starts with the open icon and the plain base text. close(summary)
 * switches to the closed icon and appends the summary to the text, and open() restores both. No
 * click handler is attached here, so callers must take the button from getButton(), listen to it,
 * and call open() or close() themselves.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Done to get transparant buttons, instead of default swing images
 */
public class IE_TreeButton extends JPanel {

    /**
     * Serial Id
     */
    private static final long serialVersionUID = 1L;

    private JButton iButton;

    private BG_TImageIcon iOpenIcon;

    private BG_TImageIcon iClosedIcon;

    private JLabel iTextLabel;

    /**
     * Kept separately from the label so open() can restore it after close() has appended a
     * summary.
     */
    private String iBaseText;

    /**
     * Tracks which icon is shown. The constructor sets it to true because the button is first
     * built with the open icon.
     */
    private boolean iOpen = false;

    public IE_TreeButton(String aBaseText) {
        iBaseText = aBaseText;
        initializeComponents();
        buildPanel();
    }

    private void initializeComponents() {
        iOpenIcon = new BG_TImageIcon("disclose_open");
        iClosedIcon = new BG_TImageIcon("disclose_closed");
        iButton = new JButton(iOpenIcon);
        iButton.setFocusable(false);
        iButton.setBorderPainted(false);
        iButton.setContentAreaFilled(false);
        iOpen = true;
        iTextLabel = new JLabel(iBaseText);
    }

    private void buildPanel() {
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        // The negative strut width differs by platform: -7 on Mac OS X and -15 elsewhere.
        if (BG_TUtils.RunningOnMacX()) {
            add(Box.createHorizontalStrut(-7));
        } else {
            add(Box.createHorizontalStrut(-15));
        }
        add(iButton);
        add(iTextLabel);
    }

    public JButton getButton() {
        return iButton;
    }

    public boolean isOpen() {
        return iOpen;
    }

    public void open() {
        iButton.setIcon(iOpenIcon);
        iTextLabel.setText(iBaseText);
        updateUI();
        iOpen = true;
    }

    /**
     * For example, a base text of "Output" and a summary of "(3)" show as "Output (3)". Calling
     * open() later removes the summary again.
     */
    public void close(String aShortSummary) {
        iButton.setIcon(iClosedIcon);
        iTextLabel.setText(iBaseText + " " + aShortSummary);
        updateUI();
        iOpen = false;
    }
}
