/*
 * Lays out a wizard step as a white header, a separator and then the step's component. The header
 * puts the title across the top, the description under it after a blank spacer label, and the icon
 * on the right spanning both rows. The title and description are read once in init, but
 * SetDescription can replace the description text later.
 */
package com.ralletor.bg.core.server.ui.components.wizard;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSeparator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class WizardPanel extends JPanel
{

	private WizardComponent component;
	private JTextArea iTADescription;
	private JLabel iLTitle;

	public WizardPanel(WizardComponent aComponent)
	{
		component = aComponent;
		init();
	}

	private void init()
	{
		iLTitle = new JLabel(component.getTitle());
		iTADescription = new JTextArea(component.getDescription());
		iTADescription.setEditable(false);
		iTADescription.setBorder(iLTitle.getBorder());
		iTADescription.setBackground(Color.white);
		iTADescription.setFont(iLTitle.getFont());
		iTADescription.setLineWrap(true);
		iTADescription.setWrapStyleWord(true);

		// The title is enlarged only after its font was copied to the description, so the
		// description keeps the base size and the title is 2 points larger.
		Font f = iLTitle.getFont();
		Font deriv = f.deriveFont((float) (f.getSize() + 2));
		iLTitle.setFont(deriv);

		JLabel lIcon = new JLabel(new BG_TImageIcon(component.getIconName()));

		// ####################Layouting
		JPanel lNorth = new JPanel(new GridBagLayout());
		lNorth.setBackground(Color.white);
		GridBagConstraints g = new GridBagConstraints();
		g.insets = new Insets(10, 10, 2, 10);
		g.anchor = GridBagConstraints.WEST;
		g.gridx = 0;
		g.gridy = 0;
		g.gridwidth = 2;
		g.weightx = 1.0d;
		g.fill = GridBagConstraints.HORIZONTAL;
		lNorth.add(iLTitle, g);

		g.insets = new Insets(0, 10, 10, 10);
		// This blank label fills column 0 so the description is indented under the title.
		JLabel l = new JLabel("    ");
		g.gridy = 1;
		g.gridwidth = 1;
		g.weightx = 0.0d;
		g.fill = GridBagConstraints.NONE;
		lNorth.add(l, g);

		g.gridx = 1;
		g.weightx = 1.0d;
		g.fill = GridBagConstraints.HORIZONTAL;
		lNorth.add(iTADescription, g);

		g.insets = new Insets(10, 10, 10, 10);
		g.gridheight = 2;
		g.gridx = 2;
		g.gridy = 0;
		g.weightx = 0.0d;
		g.fill = GridBagConstraints.NONE;
		lNorth.add(lIcon, g);

		BG_TSeparator separator = new BG_TSeparator();

		Component lComp = component.getComponent();
		// Only JPanel components get a 10-pixel empty border; other component types are added
		// unchanged.
		if (lComp instanceof JPanel)
		{
			((JPanel) lComp).setBorder(
				new EmptyBorder(10, 10, 10, 10));
		}

		setLayout(new GridBagLayout());
		g = new GridBagConstraints();
		g.anchor = GridBagConstraints.WEST;
		g.fill = GridBagConstraints.HORIZONTAL;
		g.weightx = 1.0d;
		g.gridwidth = GridBagConstraints.REMAINDER;
		add(lNorth, g);

		g.gridy = 1;
		add(separator, g);

		// Only the component row has vertical weight, so it absorbs extra height while the header
		// and separator keep their preferred heights.
		g.weighty = 1.0d;
		g.gridy = 2;
		g.fill = GridBagConstraints.BOTH;
		add(lComp, g);

	}

	public void SetDescription(String aDescription)
	{
		iTADescription.setText(aDescription);
	}
}
