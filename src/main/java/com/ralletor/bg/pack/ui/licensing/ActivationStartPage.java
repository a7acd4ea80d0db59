/*
 * Builds the opening page of the activation or deactivation wizard. It shows a message naming the
 * wizard, plus a prompt to press Next on platforms other than Mac. Title and explanation text are
 * arranged differently on Mac and elsewhere.
 */
package com.ralletor.bg.pack.ui.licensing;

import com.ralletor.bg.pack.ui.components.HTML;
import com.ralletor.bg.pack.ui.components.PlatformUtils;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ActivationStartPage extends ActivationPage
{
    
    
    public JPanel makePanel()
    {
        JPanel result = new JPanel();

        result.setLayout(new BoxLayout(result, BoxLayout.PAGE_AXIS));

        String message = translate("startpage.message", translate("wizard.lowercase"));
        result.add(new JLabel(message));
        result.add(Box.createVerticalGlue());
        if (!PlatformUtils.isMac)
        {
            // The translated label of the Next button is the format argument, so the prompt names
            // the button as it actually appears.
            String prompt = translate("startpage.prompt", translate("buttons.next"));
            result.add(new JLabel(HTML.wrap(prompt)));
        }
        return result;
    }


    public ActivationStartPage(boolean activation)
    {
        // The mode must be chosen before makePanel, because every translate call there depends on
        // it.
        if (activation)
        {
            translateForActivation();
        }
        else
        {
            translateForDeactivation();
        }

        setPanel(makePanel());

        String welcome = translate("startpage.welcome", translate("wizard.titlecase"));
        // On a Mac the title is startpage.title and the welcome text becomes the explanation.
        // Elsewhere the welcome text is the title and the explanation is empty.
        setTitle(PlatformUtils.isMac ? translate("startpage.title") : welcome);
        setExplanation(PlatformUtils.isMac ? welcome : "");
    }
}
