/*
 * Gives one text component undo and redo. Menu-shortcut+Z is bound to undo and
 * Shift+menu-shortcut+Z to redo. Every undoable edit from the document either joins the last
 * TypingEdit, if that group is still open, or starts a new one. A mouse click, an arrow key or an
 * undo closes the open group. After each change the two actions are re-enabled or disabled and
 * renamed. When the component gets a new document, the history is cleared and the edit listener
 * moves to the new document.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

public class BG_TTextUndoManager extends UndoManager {

	private JTextComponent mTextComponent;
	private UndoAction mUndoAction;
	private RedoAction mRedoAction;
	private UndoableEditHandler mUndoableEditHandler;

	/**
	 * The actions must exist before updateUndoState runs, because it sets their enabled state and
	 * names.
	 */
	public BG_TTextUndoManager(JTextComponent textComponent) {

		mTextComponent = textComponent;

		mUndoAction = new UndoAction();
		mRedoAction = new RedoAction();
		// The history is still empty here, so both actions start disabled and use the
		// look-and-feel's default undo and redo names.
		updateUndoState();

		// The platform menu shortcut mask is Command on macOS and Control elsewhere. The bindings
		// work only while the component has focus.
		mTextComponent.getInputMap(JComponent.WHEN_FOCUSED).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "undo");
		mTextComponent.getActionMap().put("undo", mUndoAction);

		mTextComponent.getInputMap(JComponent.WHEN_FOCUSED).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK),
				"redo");
		mTextComponent.getActionMap().put("redo", mRedoAction);

		mUndoableEditHandler = new UndoableEditHandler();
		// Only the current document is listened to. DocumentChangeHandler moves this same handler
		// whenever the "document" property changes.
		mTextComponent.getDocument().addUndoableEditListener(mUndoableEditHandler);

		mTextComponent.addMouseListener(new MouseHandler());
		mTextComponent.addKeyListener(new KeyHandler());
		mTextComponent.addPropertyChangeListener("document", new DocumentChangeHandler());
	}

	@Override
	public synchronized void discardAllEdits() {
		super.discardAllEdits();
		// Refreshing here keeps the actions from staying enabled after the history has been
		// emptied.
		updateUndoState();
	}

	private void updateUndoState() {
		if (canUndo()) {
			mUndoAction.setEnabled(true);
			mUndoAction.putValue(Action.NAME, getUndoPresentationName());
		} else {
			mUndoAction.setEnabled(false);
			mUndoAction.putValue(Action.NAME, UIManager.getString("AbstractUndoableEdit.undoText"));
		}

		if (canRedo()) {
			mRedoAction.setEnabled(true);
			mRedoAction.putValue(Action.NAME, getRedoPresentationName());
		} else {
			mRedoAction.setEnabled(false);
			mRedoAction.putValue(Action.NAME, UIManager.getString("AbstractUndoableEdit.redoText"));
		}
	}

	/**
	 * Closing the group makes the next edit start a new TypingEdit. If the last edit is not a
	 * TypingEdit, nothing changes.
	 */
	private void endLastTypingEdit() {
		UndoableEdit lastEdit = lastEdit();
		if (lastEdit instanceof TypingEdit) {
			((TypingEdit) lastEdit).end();
		}
	}

	private class MouseHandler extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent event) {
			endLastTypingEdit();
		}
	}

	private class KeyHandler extends KeyAdapter {
		@Override
		public void keyPressed(KeyEvent e) {
			// Only the four arrow keys close a group. Home, End, the page keys and Enter do not.
			if (isNavigationKey(e.getKeyCode())) {
				endLastTypingEdit();
			}
		}

		private boolean isNavigationKey(int keyCode) {
			switch (keyCode) {
			case KeyEvent.VK_LEFT:
			case KeyEvent.VK_UP:
			case KeyEvent.VK_RIGHT:
			case KeyEvent.VK_DOWN:
				return true;
			default:
				return false;
			}
		}
	}

	private class UndoAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent event) {
			if (canUndo()) {
				undo();
			}
			updateUndoState();
		}
	}

	private class RedoAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent event) {
			if (canRedo()) {
				redo();
			}
			updateUndoState();
		}
	}

	private class UndoableEditHandler implements UndoableEditListener {

		@Override
		public void undoableEditHappened(UndoableEditEvent e) {
			// While the "updatingTextColors" client property is Boolean.TRUE, incoming edits are
			// dropped from the history and the action state is not refreshed.
			Object updatingValue = mTextComponent.getClientProperty("updatingTextColors");
			if (Boolean.TRUE.equals(updatingValue)) {
				return;
			}

			UndoableEdit newEdit = e.getEdit();
			UndoableEdit lastEdit = lastEdit();

			if (lastEdit instanceof TypingEdit && ((TypingEdit) lastEdit).isInProgress()) {
				// UndoManager.addEdit offers newEdit to its last edit first. The open TypingEdit
				// accepts it, so the edit joins that group instead of becoming a separate step.
				addEdit(newEdit);
			} else {
				// The last group is closed or absent, so a new open group is started with this
				// edit as its first child.
				TypingEdit typingEdit = new TypingEdit();
				typingEdit.addEdit(newEdit);
				addEdit(typingEdit);
			}

			updateUndoState();
		}
	}

	private class DocumentChangeHandler implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// The old history refers to the old document, so it is cleared before the listener
			// moves.
			discardAllEdits();

			Document oldDoc = (Document) evt.getOldValue();
			Document newDoc = (Document) evt.getNewValue();

			if (oldDoc != null) {
				oldDoc.removeUndoableEditListener(mUndoableEditHandler);
			}

			if (newDoc != null) {
				newDoc.addUndoableEditListener(mUndoableEditHandler);
			}
		}

	}

	// Edit

	@SuppressWarnings("serial")
	private static class TypingEdit extends AbstractUndoableEdit {

		/**
		 * True from construction until end(). Once false, addEdit refuses every further edit.
		 */
		private boolean mInProgress;
		private List<UndoableEdit> mEdits;

		public TypingEdit() {
			mInProgress = true;
			mEdits = new ArrayList<UndoableEdit>();
		}

		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			// Children are undone newest first, so each one is reverted against the document state
			// it left behind.
			for (int i = mEdits.size() - 1; i >= 0; --i) {
				mEdits.get(i).undo();
			}
			// Closing the group after an undo makes typing that follows start a new group, rather
			// than extending the one just undone.
			end();
		}

		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			// Children are redone oldest first. Redo does not reopen the group.
			for (UndoableEdit edit : mEdits) {
				edit.redo();
			}
		}

		@Override
		public void die() {
			for (int i = mEdits.size() - 1; i >= 0; --i) {
				mEdits.get(i).die();
			}
			super.die();
		}

		@Override
		public boolean addEdit(UndoableEdit edit) {
			// A closed group returns false, so UndoManager stores the edit as its own entry.
			if (!isInProgress()) {
				return false;
			}

			if (mEdits.isEmpty()) {
				mEdits.add(edit);
				return true;
			}

			UndoableEdit lastEdit = mEdits.get(mEdits.size() - 1);

			// Only an edit that the last child cannot absorb is appended, after removing that
			// child if the new edit replaces it. The list therefore grows by at most one entry per
			// call.
			if (!lastEdit.addEdit(edit)) {
				if (edit.replaceEdit(lastEdit)) {
					mEdits.remove(mEdits.size() - 1);
				}
				mEdits.add(edit);
			}

			return true;
		}

		public void end() {
			mInProgress = false;
		}

		public boolean isInProgress() {
			return mInProgress;
		}

		@Override
		public boolean isSignificant() {
			for (UndoableEdit edit : mEdits) {
				if (edit.isSignificant()) {
					return true;
				}
			}
			return false;
		}

		@Override
		public String getPresentationName() {
			return "Typing";
		}

		@Override
		public String getUndoPresentationName() {
			// These names are fixed English strings, not UIManager lookups. The redo name becomes
			// "Redo Typing".
			return "Undo Typing";
		}

		@Override
		public String getRedoPresentationName() {
			return "Redo " + getPresentationName();
		}

		@Override
		public String toString() {
			return super.toString() + " inProgress: " + mInProgress + " edits: " + mEdits;
		}
	}
}
