package com.ralletor.bg.core.server.ui.pilot2.simulator;

import java.awt.event.ActionEvent;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

/**
 * Swing action that decodes (or encodes) the text of the component as URL-encoded UTF-8 text.
 * Only the selection is changed when there is one.
 */
public class S_TFormatUrlAction extends AbstractAction
{
	private JTextComponent mTextComponent;

	private boolean mDecode;

	/**
	 * @param aDecode true: "Decode URL", false: "Encode URL"
	 */
	public S_TFormatUrlAction(JTextComponent textComp, boolean aDecode)
	{
		super(aDecode ? "Decode URL" : "Encode URL");
		mTextComponent = textComp;
		mDecode = aDecode;
	}

	@Override
	public void actionPerformed(ActionEvent aEvent)
	{
		try
		{
			String l_Selected = mTextComponent.getSelectedText();
			boolean l_Selection = l_Selected != null && !l_Selected.isEmpty();
			String l_Input = l_Selection ? l_Selected : mTextComponent.getText();

			String l_Output = mDecode ? URLDecoder.decode(l_Input, StandardCharsets.UTF_8)
				: URLEncoder.encode(l_Input, StandardCharsets.UTF_8);

			if (l_Selection)
				mTextComponent.replaceSelection(l_Output);
			else
				mTextComponent.setText(l_Output);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
