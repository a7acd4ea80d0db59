package com.ralletor.bg.core.server.containerserver.wizard.wizards;

import java.awt.Color;

import javax.swing.JTextArea;

/**
 Textarea for the wizard in which the steps are shown
 */
@SuppressWarnings("serial")
class CW_TTextArea extends JTextArea
{

    /**
     * Read-only, borderless and word-wrapped. The caller passes the background so the text blends
     * into the panel.
     */
    CW_TTextArea(java.awt.Color aBackgroundColor)
    {

        // Default to border-less textarea
        setBorder(null);
        setWrapStyleWord(true);
        setLineWrap(true);
        setEditable(false);
        setBackground(aBackgroundColor);
    }
}
