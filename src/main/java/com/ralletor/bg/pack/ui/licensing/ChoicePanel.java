/*
 * A panel of radio choices that can grow after construction. addChoice removes the bottom glue,
 * appends an optional strut and a new cluster, then re-adds the glue so it stays last. All
 * clusters share one ButtonGroup and one constraints object whose weighty is switched per
 * component.
 */
package com.ralletor.bg.pack.ui.licensing;

import com.ralletor.bg.pack.ui.components.HTML;
import com.ralletor.bg.pack.ui.wizard.WizardPage;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;

public class ChoicePanel extends JPanel 
{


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

    private String panelId;
    /**
     * Safe to reuse because GridBagLayout copies the constraints on each add.
     */
    private GridBagConstraints c = new GridBagConstraints();
    private ButtonGroup choiceGroup = new ButtonGroup();
    private ArrayList<RadioButtonCluster> choices = new ArrayList<RadioButtonCluster>();
    private WizardPage wizardPanel;
    private Component glue = Box.createVerticalGlue();

    private void init(String panelId, WizardPage wizardPanel)
    {
        this.panelId = panelId;
        this.wizardPanel = wizardPanel;

        GridBagLayout layout = new GridBagLayout();
        c.gridx = 0;
        c.gridy = GridBagConstraints.RELATIVE;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.HORIZONTAL;

        setLayout(layout);

        // The initial glue alone takes all height until choices arrive.
        c.weighty = 1.0;
        add(glue, c);
    }


    public void addChoice(Choice theChoice)
    {
        // Removing and re-adding the glue keeps it below every cluster.
        remove(glue);
        RadioButtonCluster b = new RadioButtonCluster(
                wizardPanel,
                choiceGroup,
                HTML.wrap(theChoice.summary),
                HTML.wrap(theChoice.explanation),
                this.panelId,
                theChoice.value);
        // Checked before adding to the list. Only the first cluster skips the leading strut and
        // gets preselected.
        boolean first = choices.isEmpty();

        c.weighty = 0.0;

        if (!first)
        {
            add(Box.createVerticalStrut(30), c);
        }

        add(b, c);

        choices.add(b);

        if (first)
        {
            b.setSelected(true);
        }

        c.weighty = 1.0;
        add(glue, c);
    }

    public ChoicePanel(WizardPage wizardPanel, String panelId, Choice[] choices)
    {
        this.init(panelId, wizardPanel);

        for (Choice theChoice : choices)
        {
            addChoice(theChoice);
        }
    }

    public ChoicePanel(WizardPage wizardPanel, String panelId)
    {
        this.init(panelId, wizardPanel);
    }

    /**
     * The index counts clusters in the order they were added; an out-of-range index throws
     * IndexOutOfBoundsException.
     */
    public void setSelected(int i)
    {
        choices.get(i).setSelected(true);
    }
}
