/*
 * Builds a white panel for a wizard step with the step's icon in a left column spanning three
 * rows, and the title in a larger font to its right above the step's own component. All content is
 * read once from the WizardComponent during construction, so later changes to its title or icon
 * name do not show up here.
 */
package com.ralletor.bg.core.server.ui.components.wizard;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class WizardIconPanel extends JPanel
{
	private WizardComponent component;

	public WizardIconPanel(WizardComponent aComponent)
	{
		component = aComponent;
		init();
	}

	private void init()
	{
		JLabel lIcon =
			new JLabel(
				BG_TImageIcon.LoadImageFor(component.getIconName()));
		JTextArea lDescription = new JTextArea(component.getDescription());
		lDescription.setBorder(null);
		lDescription.setWrapStyleWord(true);
		lDescription.setLineWrap(true);
		lDescription.setEditable(false);
		lDescription.setBackground(Color.white);

		JTextArea lTitle = new JTextArea();
		lTitle.setBackground(Color.white);
		lTitle.setBorder(null);
		lTitle.setWrapStyleWord(true);
		lTitle.setLineWrap(true);
		lTitle.setEditable(false);
		lTitle.setBackground(Color.white);
		lTitle.setText(component.getTitle());

		Font f = lTitle.getFont();
		// The title is 8 points larger than the text area's default font; for example, a size of
		// 12 becomes 20.
		lTitle.setFont(f.deriveFont((float) f.getSize() + 8));

		Component lComp = component.getComponent();

		// ###################Layouting
		setLayout(new GridBagLayout());
		this.setBackground(Color.white);
		GridBagConstraints g = new GridBagConstraints();
		g.anchor = GridBagConstraints.NORTHWEST;
		g.gridx = 0;
		g.gridy = 0;
		g.gridheight = 3;
		g.weighty = 1.0d;
		g.fill = GridBagConstraints.VERTICAL;
		this.add(lIcon, g);

		g.gridx = 1;
		g.gridheight = 1;
		g.weighty = 0.0d;
		g.weightx = 1.0d;
		g.fill = GridBagConstraints.HORIZONTAL;
		g.insets = new Insets(10, 10, 10, 10);
		this.add(lTitle, g);

		g.gridy = 1;
		g.weighty = 1.0d;
		g.fill = GridBagConstraints.BOTH;
		// A weighty of 1 on this row lets the step's component take the vertical space left below
		// the title.
		this.add(lComp, g);

	}
}
