package com.ralletor.bg.pack.ui.licensing;

import com.ralletor.bg.pack.ui.components.HTML;
import com.ralletor.bg.pack.ui.components.PlatformUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
* Represents a failure page.
*
* FailurePage's mode of operation relies on cooperation from
* another page to put some text into the "failurereason" user input, which is
* then displayed on this page. Thus, FailurePage obtains the explanation from the "user input"
* specified and it has no need to know anything about the reasons for failure.
*/
@SuppressWarnings("serial")
public class FailurePage extends ActivationPage
{
	private JLabel failureReason;

	private Border oldBorder;

	public FailurePage(boolean forActivation)
	{
		// Must come before makePanel(), because the panel's labels are translated when they are
		// built.
		if (forActivation)
			translateForActivation();
		else
			translateForDeactivation();

		setPanel(makePanel());
		setTitle(translate("failurepage.title"));
		setExplanation("");
	}

	private JPanel makePanel()
	{
		JPanel panel = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		panel.setLayout(gridbag);

		c.gridx = 0;
		// RELATIVE puts each added component on a new row below the previous one, all in column 0.
		c.gridy = GridBagConstraints.RELATIVE;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.LINE_START;
		c.weighty = 0;

		JLabel l = new JLabel(translate("failurepage.message"));
		panel.add(l, c);

		failureReason = new JLabel();
		// Kept so the label can return to its plain border when there is no reason to show.
		oldBorder = failureReason.getBorder();

		panel.add(failureReason, c);

		panel.add(new JLabel(translate("failurepage.tryagainlater")), c);

		// Only the glue takes vertical weight, which pushes the finish prompt to the bottom.
		c.weighty = 1;
		panel.add(Box.createVerticalGlue(), c);

		if (!PlatformUtils.isMac)
		{
			l = new JLabel(translate("failurepage.finishprompt", translate("buttons.finish")));
			c.weighty = 0;
			panel.add(l, c);
		}

		return panel;
	}

	public void onShow()
	{
		// Another page must have stored a String under "failurereason". Null means no reason is
		// shown.
		String failReason = (String) getUserInput("failurereason");
		if (failReason != null)
		{
			failureReason.setText(HTML.wrap(failReason));

			// The reason gets 10 pixels of space above and below, outside its original border.
			failureReason.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0),
					oldBorder));
		} else
		{
			failureReason.setText("");
			failureReason.setBorder(oldBorder);
		}
		// Going back is disabled on this page.
		enableBackwardButton(false);

		recordUserInput("overallresult", "failure");
	}
}
