/*
 * Modal dialog that stacks a message-and-search row above a caller-supplied selection component.
 * The message label shows only while its text is non-empty, and the search field starts hidden and
 * is reached through getSearchField. Two window-wide key bindings move focus to the search field:
 * menu-shortcut+F clears it first, while menu-shortcut+Shift+F keeps the text and selects it.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

public class BG_TSelectionDialog extends BG_TOptionDialog {
	private BG_TPageBox mContent;
	private JLabel mMessage;
	private BG_TSearchField mSearchField;
	private Component mSelectionComponent;

	public BG_TSelectionDialog(Window aParent) {
		super(aParent);

		setModal(true);

		mSearchField = new BG_TSearchField();
		mSearchField.setVisible(false);
		mMessage = new JLabel();
		mMessage.setVisible(false);
		BG_TLineBox msgBox = new BG_TLineBox();
		msgBox.setHideMode(1);
		msgBox.add(mMessage);
		msgBox.add(Box.createHorizontalStrut(20));
		msgBox.add(Box.createGlue());
		msgBox.add(mSearchField);
		mContent = new BG_TPageBox(10);
		mContent.add(msgBox, "Horizontal");
		setContent(mContent);

		// WHEN_IN_FOCUSED_WINDOW makes the shortcuts work wherever focus is in the dialog; the
		// menu shortcut mask differs by platform.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "findAction");
		getRootPane().getActionMap().put("findAction", new FindAction());
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + InputEvent.SHIFT_DOWN_MASK), "searchAction");
		getRootPane().getActionMap().put("searchAction", new SearchAction());
	}

	public void setMessage(String aMessage) {
		mMessage.setText(aMessage);
		mMessage.setVisible(aMessage != null && aMessage.length() > 0);
	}

	/**
	 * Replaces any earlier selection component, so only one sits under the message row; null just
	 * removes the current one. The message row was added first, so the new component follows it.
	 */
	public void setSelectionComponent(Component aSelectionComponent) {
		if (mSelectionComponent != null) {
			mContent.remove(mSelectionComponent);
		}

		mSelectionComponent = aSelectionComponent;
		if (mSelectionComponent != null) {
			mContent.add(mSelectionComponent, "Both");
		}
	}

	public BG_TSearchField getSearchField() {
		return mSearchField;
	}

	private class FindAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			// Null text empties the field before it takes focus.
			getSearchField().setText(null);
			getSearchField().requestFocusInWindow();
		}
	}	// End of FindAction.

	private class SearchAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			getSearchField().requestFocusInWindow();
			getSearchField().selectAll();
		}
	}	// End of SearchAction.

}
