package com.ralletor.bg.core.server.ui.pilot2.simulator;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

/**
 * Swing action that asks for a text and selects its next occurrence in the component (from the
 * caret on, wrapping around at the end; case is ignored). The text asked last is offered again.
 */
public class S_TFindTextAction extends AbstractAction
{
	private Window mOwner;

	private JTextComponent mTextComponent;

	private String mLastSearch = "";

	public S_TFindTextAction(Window aOwner, JTextComponent aTextComponent)
	{
		super("Find...");
		mOwner = aOwner;
		mTextComponent = aTextComponent;
	}

	@Override
	public void actionPerformed(ActionEvent aEvent)
	{
		Object l_Answer = JOptionPane.showInputDialog(mOwner, "Find:", "Find", JOptionPane.PLAIN_MESSAGE, null, null,
			mLastSearch);
		if (l_Answer == null || l_Answer.toString().isEmpty())
			return;
		mLastSearch = l_Answer.toString();

		String l_Text = mTextComponent.getText().toLowerCase();
		String l_Search = mLastSearch.toLowerCase();

		int l_From = mTextComponent.getSelectionEnd();
		int l_Index = l_Text.indexOf(l_Search, l_From);
		if (l_Index < 0)
			l_Index = l_Text.indexOf(l_Search);

		if (l_Index < 0)
		{
			Toolkit.getDefaultToolkit().beep();
			return;
		}

		mTextComponent.requestFocusInWindow();
		mTextComponent.select(l_Index, l_Index + l_Search.length());
	}
}
