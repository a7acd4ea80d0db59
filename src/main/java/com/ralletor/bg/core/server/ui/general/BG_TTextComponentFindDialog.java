package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * A find dialog for text components.
 */
public class BG_TTextComponentFindDialog extends BG_TFindDialog
{
	/**
	 * Default text component to edit / search in.
	 * <p>
	 * It may be replaced by another text component if the user explicitly
	 * focuses another text component in the same window.
	 */
	private JTextComponent mDefaultTextComponent;
	
	/**
	 * Creates and returns an Action that shows a find dialog for searching 
	 * text in the specified text component.
	 * 
	 * @param	textComponent		the text component to search in
	 * @return						a find action
	 */
	public static Action getFindAction(JTextComponent textComponent) {
		return new FindAction(textComponent);
	}
	
	
	/**
	 * Creates a find dialog to search text in the specified text component.
	 * <p>
	 * It is recommended to use the {@link #getFindAction(JTextComponent)}
	 * method for creating actions that show a find dialog.
	 * 
	 * @param	parentWindow	parent window
	 * @param	defaultTextComponent	the default text component to search in
	 * @see		#getFindAction(JTextComponent)
	 */
	public BG_TTextComponentFindDialog(Window parentWindow, JTextComponent defaultTextComponent) {
		super(parentWindow);
		mDefaultTextComponent = defaultTextComponent; 
		pack();
		// pack() must run first: the packed size becomes the minimum, so the dialog cannot be
		// shrunk below its laid-out size.
		setMinimumSize(getSize());
	}
	
	@Override
	public void next() {
		boolean found = false;
		String findText = getFindText().toLowerCase();
		
		try {
			JTextComponent textComponent = getTextComponent();
			String text = textComponent.getDocument().getText(
					0, textComponent.getDocument().getLength()).toLowerCase();
			
			// find match, starting at current selection, if there is one
			int matchStart = text.indexOf(findText, Math.max(
					textComponent.getCaret().getDot(), textComponent.getCaret().getMark()));
						
			// if no match has been found, search from beginning
			if (matchStart == -1) {
				// The search starts at the selection end, the larger of dot and mark, so the match
				// already selected is skipped. If nothing follows it, the search wraps to the
				// start. Example: in "abcabc", selection 0..3 finds 3; selection 3..6 finds
				// nothing and wraps to 0.
				matchStart = text.indexOf(findText, 0);
			}
			
			if (matchStart != -1) {
				// The order matters: setCaretPosition places the mark at the match start, then
				// moveCaretPosition drags the dot to its end. The match ends up selected, and the
				// next forward search starts after it.
				textComponent.setCaretPosition(matchStart);
				textComponent.moveCaretPosition(matchStart + findText.length());
				found = true;
			}			
		} catch (Exception ex) { ex.printStackTrace(); }
		
		// Beeps when there is no match or an exception occurred. An empty find text matches at the
		// search start, so it only collapses the selection there and does not beep.
		if (!found) {
			Toolkit.getDefaultToolkit().beep();
		}
	}
	
	@Override
	public void previous() {
		boolean found = false;
		String findText = getFindText().toLowerCase();
		
		try {
			JTextComponent textComponent = getTextComponent();
			String text = textComponent.getDocument().getText(
					0, textComponent.getDocument().getLength()).toLowerCase();
			
			// find match, starting at current selection, if there is one
			int matchStart = text.substring(0, Math.min(
					textComponent.getCaret().getDot(), textComponent.getCaret().getMark())).
						lastIndexOf(findText);
						
			// if no match has been found, search from end
			if (matchStart == -1) {
				// Only matches lying entirely before the selection start are considered. Otherwise
				// the search wraps to the last match in the whole text. Example: in "abcabc",
				// selection 3..6 finds 0; selection 0..3 wraps to 3.
				matchStart = text.lastIndexOf(findText);
			}
			
			if (matchStart != -1) {
				textComponent.setCaretPosition(matchStart);
				textComponent.moveCaretPosition(matchStart + findText.length());
				found = true;
			}			
		} catch (Exception ex) { ex.printStackTrace(); }
		
		if (!found) {
			Toolkit.getDefaultToolkit().beep();
		}
	}
	
	/**
	 * Returns the text component to search in.
	 * <p>
	 * This is the text component that was originally provided to this find 
	 * dialog, unless another text component has explicitly focused since then,
	 * which automatically becomes this dialog's search target.	
	 * 
	 * @return	the text component to search in
	 */
	protected JTextComponent getTextComponent() {
		// The target is resolved anew on every search, so focus changes in the owner window take
		// effect without reopening the dialog.
		return getTextComponentInWindow(getOwner(), mDefaultTextComponent);
	}

	/**
	 * Determines the text component that is used for find actions in the given
	 * window.
	 * 
	 * @param 	window		the window
	 * @param	defaultTextComponent	the default text component that is used if
	 * 		there currently isn't one with the focus
	 * @return	the text component to search in
	 */
	private static JTextComponent getTextComponentInWindow(Window window, JTextComponent defaultTextComponent) {
		JTextComponent textComponent = defaultTextComponent;
		
		// if another text component has explicitly focused since the default
		// text component, let it become this dialog's search target
		Component focusOwner = window.getMostRecentFocusOwner();
		// A null or non-text focus owner keeps the default component.
		if (focusOwner instanceof JTextComponent) {
			textComponent = (JTextComponent)focusOwner;
		}
		
		return textComponent;
	}

	/**
	 * An action that shows a find dialog for searching text in a 
	 * text component.
	 * <p>
	 * It takes the owning window's current focus owner text component as the
	 * text component to search in.
	 * <p>
	 * Only one find dialog may be open for the action's text component.
	 */
	private static class FindAction extends AbstractAction {
		/**
		 * Default text component to edit / search in.
		 */
		private JTextComponent mDefaultTextComponent;
		
		/**
		 * The current find dialog.
		 * <p>
		 * Is null while the find dialog is not visible.
		 */
		private BG_TTextComponentFindDialog mFindDialog;
		
		
		/**
		 * Creates a find action for searching text in the specified text
		 * component.
		 * <p>
		 * It is recommended to use the {@link #getFindAction(JTextComponent)}
		 * method for creating actions that show a find dialog.
		 * 
		 * @param	defaultTextComponent	the default text component to search in
		 * @see		#getFindAction(JTextComponent)
		 */
		public FindAction(JTextComponent defaultTextComponent) {
			mDefaultTextComponent = defaultTextComponent;
		}
		
		@Override
		public void actionPerformed(ActionEvent ev) {
			// get window and current text component
			Window parentWindow = SwingUtilities.getWindowAncestor(mDefaultTextComponent);
			JTextComponent textComponent = getTextComponentInWindow(
					parentWindow, mDefaultTextComponent);
			// Focusing the target makes it the window's most recent focus owner, so the dialog
			// keeps searching it after focus moves into the dialog.
			textComponent.requestFocusInWindow();
						
			// if find dialog is already visible, take focus for it and select contents
			if (mFindDialog != null) {
				mFindDialog.toFront();
				mFindDialog.getFindTextField().requestFocusInWindow();
				mFindDialog.getFindTextField().selectAll();
				return;
			}
			
			// open dialog
			mFindDialog = new BG_TTextComponentFindDialog(parentWindow, mDefaultTextComponent);
			mFindDialog.pack();
			mFindDialog.setLocationRelativeTo(null);
			// windowClosed fires once the dialog is disposed. Clearing the field then lets the
			// next invocation create a new dialog.
			mFindDialog.addWindowListener(new FindDialogClosedHandler());
			mFindDialog.setVisible(true);
		}

		
		// -- Handlers ---------------------------------------------------------
		
		/**
		 * Receives window closed events from the find dialog, and unstores the
		 * find dialog.
		 */
		private class FindDialogClosedHandler extends WindowAdapter {
			@Override
			public void windowClosed(WindowEvent ev) {
				mFindDialog = null;
			}
		}
	}
}
