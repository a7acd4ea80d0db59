/*
 * A final wizard page that lists the products collected through addProduct and, for deactivation
 * only, the product key from user input. The panel and its labels are built once in the
 * constructor. Each time the page is shown, onShow fills in their text, choosing singular or
 * plural wording from the product count, and records "overallresult" as "success".
 */
package com.ralletor.bg.pack.ui.licensing;

import com.ralletor.bg.pack.ui.components.HTML;
import com.ralletor.bg.pack.ui.components.PlatformUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SuccessPage extends ActivationPage
{
	/**
	 * A set, so a product name added twice is listed only once.
	 */
	private HashSet<String> products;

	private JLabel blurb;

	private JLabel productsList;

	private JLabel productKeyColon;

	private JTextField formattedKey;

	private String singularLabelText;

	private String pluralLabelText;

	private JPanel makePanel(boolean activation)
	{
		JPanel panel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();

		constraints.gridy = GridBagConstraints.RELATIVE;
		constraints.gridx = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.weightx = 1;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.LINE_START;

		panel.setLayout(layout);

		singularLabelText = HTML.wrap(translate("successpage.messagesingular"));
		pluralLabelText = HTML.wrap(translate("successpage.messageplural"));

		blurb = new JLabel("");
		productsList = new JLabel("");

		productKeyColon = new JLabel("");
		formattedKey = new JTextField("");
		formattedKey.setEditable(false);
		formattedKey.setBorder(null);
		formattedKey.setOpaque(false);
		formattedKey.setHorizontalAlignment(JTextField.CENTER);

		panel.add(blurb, constraints);
		panel.add(Box.createVerticalStrut(10), constraints);
		panel.add(productsList, constraints);
		panel.add(Box.createVerticalStrut(20), constraints);

		// The key rows are added only for deactivation. For activation, onShow still sets text on
		// productKeyColon and formattedKey, but they are never placed in the panel.
		if (!activation)
		{
			panel.add(productKeyColon, constraints);
			panel.add(Box.createVerticalStrut(5), constraints);
			panel.add(formattedKey, constraints);
		}

		constraints.weighty = 1;

		panel.add(Box.createVerticalGlue(), constraints);

		// Outside Mac, a closing prompt names the finish button using its translated label.
		if (!PlatformUtils.isMac)
		{
			JLabel label = new JLabel(HTML.wrap(translate("successpage.finishprompt", translate("buttons.finish"))));

			constraints.weighty = 0;
			panel.add(label, constraints);
		}

		return panel;
	}

	public SuccessPage(boolean activation)
	{
		products = new HashSet<String>();

		if (activation)
		{
			translateForActivation();
		}
		else
		{
			translateForDeactivation();
		}

		setPanel(makePanel(activation));

		setExplanation("");

		setTitle(translate("successpage.title"));
	}

	public void addProduct(String product)
	{
		products.add(product);
	}

	@Override
	protected void onShow()
	{
		// Zero products counts as plural, so an empty set gets the plural message and an empty
		// list. Exactly one product gets the singular message with no bullet.
		boolean plural = products.size() != 1;

		blurb.setText(plural ? pluralLabelText : singularLabelText);

		String s = "<html>";

		for (String product : products)
		{
			if (plural) {
				s += "\u2022 ";
			}

			s += HTML.escape(product) + "<br>";
		}

		s += "</html>";

		productsList.setText(s);

		if (!PlatformUtils.isMac)
		{
			// The 20-pixel left inset indents the list only when it is plural, i.e. bulleted.
			productsList.setBorder(BorderFactory.createEmptyBorder(0,
				(plural ? 20 : 0), 0, 0));
		}

		ProductKey key = (ProductKey) getUserInput("productkey");

		if (key != null)
		{
			productKeyColon.setText(HTML.wrap(translate("successpage.productkey")));
			// The spaces pad the key inside the borderless, read-only field.
			formattedKey.setText(" " + key.getFormattedString() + " ");
		}
		else
		{
			productKeyColon.setText("");
			formattedKey.setText("");
		}

		recordUserInput("overallresult", "success");
	}
}
