package com.ralletor.bg.core.server.containerserver.wizard.wizards;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;

/**
 A class that is showing information about the Container Wizard
 */
@SuppressWarnings("serial")
public class CW_TStart extends CW_TContainerWizardComponent
{
    /**
     * Constructor of CW_TStart
     */
    public CW_TStart()
    {
        // White background to match the panel. This area takes all the spare space.
        CW_TTextArea tXText = new CW_TTextArea(Color.white);
        tXText.setText(Loc.translate("cw.info"));

        JLabel tLTail = new JLabel(Loc.translate("cw.continu"));
        setBackground(Color.white);

        setLayout(new GridBagLayout());
        GridBagConstraints tConstraints = new GridBagConstraints();

        tConstraints.weightx = 1;
        tConstraints.weighty = 1;
        tConstraints.fill = GridBagConstraints.BOTH;
        add(tXText, tConstraints);

        // The continue hint sits below with a fixed height and stretches only in width.
        tConstraints.gridy = 1;
        tConstraints.weighty = 0;
        tConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(tLTail, tConstraints);
    }

    /**
     * Fill descriptionarea of this panel
     */
    public String getDescription()
    {
        // The description reuses the same text as the panel body.
        return Loc.translate("cw.info");
    }

    /**
     * Return the name of the icon
     */
    public String getIconName()
    {
        return "conf_wizard_art";
    }

    /**
     * Fill title string of this panel
     */
    public String getTitle()
    {
        return Loc.translate("cw.welcome");
    }
}
