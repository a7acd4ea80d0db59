/*
 * Lays out one radio button with a title label beside it and a description label below the title,
 * and joins the button to a ButtonGroup supplied by the caller. When the button becomes selected,
 * its key and value are written to the owning wizard page through recordUserInput. Clicks on
 * either label, or on the panel itself, select the button.
 */
package com.ralletor.bg.pack.ui.licensing;

import com.ralletor.bg.pack.ui.components.FontUtils;
import com.ralletor.bg.pack.ui.wizard.WizardPage;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class RadioButtonCluster extends JPanel {
    private WizardPage page;
    private String key;
    private String value;
    private JRadioButton button;

    /**
     * True when os.name, lowercased, starts with "mac os x"; it is computed once for all
     * instances.
     */
    private static final boolean isMac = System.getProperty("os.name").toLowerCase().startsWith(
            "mac os x");

    private class RecordUserInputListener implements ItemListener {

        /* As defined by the ItemListener interface */
        @Override
        public void itemStateChanged(ItemEvent e) {
            /*
             * Only interested in when the radio button has actually been
             * ticked. (The user may have, or have had, the option of changing
             * their mind later on).
             */
            if (e.getStateChange() == ItemEvent.SELECTED) {
                page.recordUserInput(key, value);
            }
        }

    }

    private class LabelMouseAdapter extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            /*
             * Clicking the title or description labels is the same as clicking
             * the radio button itself.
             */
            button.setSelected(true);
        }

    }

    public RadioButtonCluster(WizardPage page, ButtonGroup buttonGroup, String title,
                              String description, String key, String value) {
        this.page = page;
        this.key = key;
        this.value = value;
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 0;
        c.anchor = GridBagConstraints.LINE_START;

        this.setLayout(gridbag);
        button = new JRadioButton();
        // Any selection, whether by click, label click or setSelected(true), reaches this listener
        // and records the key and value.
        button.addItemListener(new RecordUserInputListener());
        buttonGroup.add(button);
        this.add(button, c);

        JLabel descriptionLabel = new JLabel(description);
        JLabel titleLabel = new JLabel(title);
        descriptionLabel.addMouseListener(new LabelMouseAdapter());
        titleLabel.addMouseListener(new LabelMouseAdapter());
        addMouseListener(new LabelMouseAdapter());
        if (isMac) {
            FontUtils.reduceFontMac(descriptionLabel);
        } else {
            FontUtils.setFontBold(titleLabel);
        }
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        // Title and description share column 1 on rows 0 and 1 and take the spare width, while the
        // button sits alone in column 0, row 0.
        c.gridx = 1;
        this.add(titleLabel, c);
        c.gridy = 1;
        this.add(descriptionLabel, c);
    }

    void setSelected(boolean flag) {
        button.setSelected(flag);
    }
}
