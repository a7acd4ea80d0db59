/*
 * Builds the first page of the license deactivation wizard: a static factory lays out the welcome
 * text, and the constructor hands that panel to ActivationPage and sets a title, using "Assistant"
 * wording on Mac and "Wizard" wording elsewhere.
 */
package com.ralletor.bg.pack.ui.licensing;

import com.ralletor.bg.pack.ui.components.PlatformUtils;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class DeactivationStartPage extends ActivationPage
{
	/**
	 * Static, so that the constructor can call it inside the super(...) argument before the
	 * instance exists.
	 */
	public static JPanel makePanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

		String text = PlatformUtils.isMac ? "<html>This assistant will help you to deactivate your license."
				: "<html>This wizard will help you to deactivate your license.";
		text += "<br><br>Deactivating your license will allow you to activate your product with this product key " +
				"on another computer.</html>";
		panel.add(new JLabel(text));

		if (!PlatformUtils.isMac)
		{
			panel.add(Box.createVerticalStrut(50));
			panel.add(new JLabel("<html>To start deactivation click ‘Next’.</html>"));
		}

		// The glue absorbs the spare height, so the labels stay at the top of the page.
		panel.add(Box.createVerticalGlue());

		return panel;
	}

	public DeactivationStartPage()
	{
		super(makePanel());
		setTitle(PlatformUtils.isMac ? "Welcome to the Deactivate License Assistant"
		                             : "Welcome to the Deactivate License Wizard");
		setExplanation("");
	}
}
