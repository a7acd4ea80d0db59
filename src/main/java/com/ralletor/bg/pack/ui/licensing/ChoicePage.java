/*
 * Builds a wizard page of mutually exclusive radio choices, one cluster per Choice, in a single
 * vertical column. The clusters share a ButtonGroup, the first is preselected, and each is given
 * the page, the input name and its value. Clusters are separated by 30-pixel struts, and glue at
 * the bottom keeps them at the top.
 */
package com.ralletor.bg.pack.ui.licensing;

import com.ralletor.bg.pack.ui.components.HTML;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;

public class ChoicePage extends ActivationPage {


    public static class Choice
    {
        public Choice(String summary, String explanation, String value)
        {
            this.summary = summary;
            this.explanation = explanation;
            this.value = value;
        }


        public String summary;
        public String explanation;
        public String value;
    }


    private JPanel makePanel(String userInputName, Choice[] choices)
    {
        JPanel thePanel = new JPanel();
        GridBagLayout layout;
        GridBagConstraints c;

        layout = new GridBagLayout();
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = GridBagConstraints.RELATIVE;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.HORIZONTAL;

        thePanel.setLayout(layout);

        ButtonGroup choiceGroup = new ButtonGroup();

        // An empty array produces a panel holding only the glue, with nothing selected.
        for (int i = 0; i != choices.length; i++)
        {
            Choice theChoice = choices[i];

            RadioButtonCluster b = new RadioButtonCluster(
                    this,
                    choiceGroup,
                    HTML.wrap(theChoice.summary),
                    HTML.wrap(theChoice.explanation),
                    userInputName,
                    theChoice.value);

            thePanel.add(b, c);

            // Preselects the first choice. The strut goes only between clusters, never after the
            // last one.
            if (i == 0)
            {
                b.setSelected(true);
            }

            if (i != choices.length - 1)
            {
                thePanel.add(Box.createVerticalStrut(30), c);
            }
        }

        c.weighty = 1.0;
        thePanel.add(Box.createVerticalGlue(), c);

        return thePanel;
    }


    public ChoicePage(String panelId, Choice[] choices)
    {
        setPanel(makePanel(panelId, choices));
    }

    /**
     * Uses "choice" as the input name when none is given.
     */
    public ChoicePage(Choice[] choices)
    {
        setPanel(makePanel("choice", choices));
    }
}
