/*
 * Splits one text value across a row of fixed-width text fields, with at most charsPerBox
 * characters per box and text filling the boxes from the left. Each box has its own
 * SubFieldDocument, and any insertion reads every box, merges the new text, redistributes it,
 * rewrites all boxes and then moves focus and caret. The Backspace, Delete, Left and Right
 * bindings of each box are wrapped so the caret crosses box borders and empty boxes pull later
 * text left. getText joins the boxes, and requestFocusInWindow puts the caret at the end of that
 * joined text.
 */
package com.ralletor.bg.pack.ui.components;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * The inner classes read numBoxes, charsPerBox, fields and textFilter directly, so they all share
 * the outer instance's state.
 */
public class MultiField extends JPanel {
	/**
	 * Filters text entered into the fields.
	 */
	public interface TextFilter {
		/** Filters a string. */
		public String filter(String line);
	}

	/**
	 * One box of the row; index is its position in fields and is used to find its neighbours.
	 */
	private class SubField extends JTextField {
		private final int index;

		public SubField(Document document, int index) {
			// The column count is charsPerBox, and the monospaced font makes that width match
			// exactly charsPerBox characters.
			super(document, "", charsPerBox);
			FontUtils.setFontMonospaced(this);
			this.index = index;

			// Hook keys to provide autojump.
			Object deleteAction = getInputMap().get(KeyStroke.getKeyStroke(
				KeyEvent.VK_BACK_SPACE, 0));
			// The action name bound to plain Backspace is looked up and its current action kept as
			// the fallback, so ordinary deletion still runs when no jump applies.
			Action prevAction = getActionMap().get(deleteAction);
			getActionMap().put(deleteAction, new BackspaceAction(prevAction));

			Object forvardAction = getInputMap().get(KeyStroke.getKeyStroke(
				KeyEvent.VK_DELETE, 0));
			// Delete is wrapped the same way, keeping the stock forward-delete as its fallback.
			Action nextAction = getActionMap().get(forvardAction);
			getActionMap().put(forvardAction, new DeleteAction(nextAction));

			Object leftAction = getInputMap().get(KeyStroke.getKeyStroke(
				KeyEvent.VK_LEFT, 0));
			// Left and Right keep their normal caret moves as fallbacks; the delta picks the
			// neighbour to jump to.
			Action prevCellAction = getActionMap().get(leftAction);
			getActionMap().put(leftAction,
				new HorizontalArrowAction(prevCellAction, -1));

			Object rightAction = getInputMap().get(
				KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0));
			Action nextCellAction = getActionMap().get(rightAction);
			getActionMap().put(rightAction,
				new HorizontalArrowAction(nextCellAction, 1));

			// Collapsing the selection on focus gain means the next keystroke inserts at the caret
			// rather than replacing selected box text.
			addFocusListener(new FocusAdapter() {
				public void focusGained(FocusEvent e) {
					int caretPosition = getCaretPosition();
					select(caretPosition, caretPosition);
				}
			});
		}

		/**
		 * With the caret at 0, nothing selected and a box to the left, Backspace jumps to the end
		 * of the previous box instead of deleting; otherwise the stock action runs.
		 */
		private class BackspaceAction extends AbstractAction {
			private Action fallback;

			public BackspaceAction(Action fallback) { this.fallback = fallback; }

			public void actionPerformed(ActionEvent e) {
				boolean noSelection = getSelectionStart() == getSelectionEnd();
				boolean caretAtStart = getCaretPosition() == 0;
				boolean notFirstBox = index > 0;
				if (caretAtStart && notFirstBox && noSelection) {
					// An empty box first pulls all later boxes one step left, so backing out of it
					// closes the gap.
					if (getText().length() == 0)
						suckCellsInto(index);
					SubField prevField = fields[index - 1];
					prevField.requestFocusInWindow();
					prevField.setCaretPosition(prevField.getText().length());
				}
				else
					fallback.actionPerformed(e);
			}
		}

		/**
		 * Delete in an empty box pulls later boxes left into it and leaves the caret at 0; in a
		 * non-empty box the stock delete runs.
		 */
		private class DeleteAction extends AbstractAction {
			private Action fallback;

			public DeleteAction(Action fallback) { this.fallback = fallback; }

			public void actionPerformed(ActionEvent e) {
				SubField field = fields[index];
				boolean atEnd = field.getText().length() == 0;
				if (atEnd) {
					suckCellsInto(index);
					field.requestFocusInWindow();
					field.setCaretPosition(0);
				}
				else
					fallback.actionPerformed(e);
			}
		}

		/**
		 * Horizontally navigate between subfields.
		 */
		private class HorizontalArrowAction extends AbstractAction {
			private final Action fallback;
			private final int delta;

			public HorizontalArrowAction(Action fallback, int delta) {
				this.fallback = fallback;
				this.delta = delta;
			}

			/**
			 * Crosses into a neighbouring box only when nothing is selected and the caret would
			 * step past either end of this box.
			 */
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean noSelection = getSelectionStart() == getSelectionEnd();
				if (noSelection) {
					SubField field = null;
					int pos = getCaretPosition();
					int toField = -1;
					int toPos = pos + delta;
					// A rightward jump needs toPos above charsPerBox, so the caret must already
					// sit at charsPerBox: with charsPerBox 6, caret 6 gives toPos 7 and moves to
					// box index+1 at 0, while caret 5 gives 6 and falls through.
					if (toPos > charsPerBox && index < numBoxes - 1) {
						field = fields[index + 1];
						toField = index + 1;
						toPos = 0;
					}
					else if (toPos < 0 && index > 0) {
						field = fields[index - 1];
						toField = index - 1;
						toPos = field.getText().length();
					}
					// toField stays -1, and field stays null, when neither end was crossed or
					// there is no neighbour.
					if (toField != -1) {
						field.requestFocusInWindow();
						field.setCaretPosition(toPos);
						return;
					}
				}

				fallback.actionPerformed(e);
			}
		}

		/** Shifts the contents of the following cells one cell to the left. */
		private void suckCellsInto(int start) {
			for (int i = index; i < numBoxes - 1; ++i)
				fields[i].setText(fields[i + 1].getText());
			fields[numBoxes - 1].setText("");
		}
	}

	/**
	 * Document of one box; it turns any insertion into a rewrite of every box, so the boxes always
	 * hold one contiguous text.
	 */
	private class SubFieldDocument extends PlainDocument {
		/** Used for determining focus in method insertString. */
		private int index;

		public SubFieldDocument(int index) {
			this.index = index;
			// fields is created before any document, so its length is numBoxes here.
			assert index < fields.length;
		}

		/** Adds a string to the document. */
		public void insertString(int offset, String str, AttributeSet attr)
			throws BadLocationException {

			if (str == null)
				return;

			// The filter runs before the length checks, so capacity is measured on the filtered
			// text.
			if (textFilter != null)
				str = textFilter.filter(str);

			final int totalDigits = numBoxes * charsPerBox;
			String[] textParts = getLicenseParts();
			int combinedLength = combinedLengthOfParts(textParts);

			// An insertion exactly the full capacity replaces box 0 and then spills over; with 5
			// boxes of 6, a 30-character paste fills every box, and any text the other boxes held
			// ends up past capacity and is dropped.
			if (str.length() == totalDigits) { // Source is pasted
				textParts[0] = str;
			}
			else {
				// An insertion that would exceed the capacity is ignored as a whole, with no
				// partial insert: with 28 characters present, inserting 3 of 30 changes nothing.
				if (str.length() + combinedLength > totalDigits)
					return; // Too long

				// Insert new text
				textParts[index] = textParts[index].substring(0, offset) + str +
					textParts[index].substring(offset);
			}

			// After a reflow the caret is counted from the first box, past the text before this one.
			int before = 0;
			// The lengths are summed before distributing, because distribution rewrites the parts.
			for (int i = 0; i != index; ++i)
				before += textParts[i].length();
			boolean reflowed = distributeTextAcrossParts(textParts);
			putPartsIntoFields(textParts, attr);
			if (reflowed)
				setCursorAndFocus(textParts, str, 0, before + offset);
			else
				setCursorAndFocus(textParts, str, index, offset);
		}

		/** Moves overflowing characters of each part into the following parts; true on a reflow. */
		private boolean distributeTextAcrossParts(String[] textParts) {
			// With charsPerBox 6, parts "abcdefgh" and "xy" become "abcdef" and "ghxy". If text is
			// left over past the last box, the whole text is reflowed from the first box.
			String carry = "";
			for (int i = 0; i != numBoxes; ++i) {
				textParts[i] = carry + textParts[i];
				if (textParts[i].length() > charsPerBox) {
					carry = textParts[i].substring(charsPerBox);
					textParts[i] = textParts[i].substring(0, charsPerBox);
				}
				else
					carry = "";
			}
			// Leftover text is only possible when the last box overflows; the rebuilt value is
			// then cut into consecutive charsPerBox slices from box 0.
			boolean reflowed = carry.length() > 0;
			if (reflowed) {
				String all = "";
				for (int i = 0; i != numBoxes; ++i)
					all += textParts[i];
				all += carry;
				for (int i = 0; i != numBoxes; ++i) {
					// Both ends are clamped to the text length, so boxes past the end of the text
					// get empty strings, and any characters past numBoxes times charsPerBox are
					// not placed in any box.
					int start = Math.min(i * charsPerBox, all.length());
					int end = Math.min(start + charsPerBox, all.length());
					textParts[i] = all.substring(start, end);
				}
				carry = "";
			}
			assert carry.equals("");
			return reflowed;
		}

		/** Put fragments into cells. */
		private void putPartsIntoFields(String[] textParts, AttributeSet attr)
			throws BadLocationException {
			// Every box is emptied and refilled through reallyInsertString, which skips the
			// overridden insertString so this rewrite does not trigger another reflow; listeners
			// on the box documents see these edits.
			for (int i = 0; i != numBoxes; ++i) {
				Document doc = fields[i].getDocument();
				doc.remove(0, fields[i].getText().length());
				((SubFieldDocument) doc).reallyInsertString(textParts[i], attr);
			}
		}

		/** Determine focus cell, and set focus. */
		private void setCursorAndFocus(String[] textParts, String str, int cell, int offset) {
			int focusCell;
			int focusIndex;
			// A full-capacity insertion always leaves the caret at the end of the last box.
			if (str.length() == numBoxes * charsPerBox) { // Last cell given focus.
				focusCell = numBoxes - 1;
				focusIndex = charsPerBox;
			}
			else {
				// The caret lands after the inserted text, counted from the start of box cell.
				// With charsPerBox 6, one character typed at offset 5 of box 1 gives totalIndex 6,
				// so box 2, position 0.
				int totalIndex = offset + str.length();
				focusCell = cell + totalIndex / charsPerBox;
				focusIndex = totalIndex % charsPerBox;
				// With 5 boxes of 6, typing one character at offset 6 of box 4 gives totalIndex 7
				// and focusCell 5, which is clamped to the end of box 4.
				if (focusCell >= numBoxes) { // Requested focus out of range.
					focusCell = numBoxes - 1;
					focusIndex = charsPerBox;
				}
			}
			fields[focusCell].requestFocusInWindow();
			fields[focusCell].setCaretPosition(focusIndex);
		}

		/**
		 * Total characters currently held by all boxes, used for the capacity check.
		 */
		int combinedLengthOfParts(String[] textParts) {
			assert textParts.length == numBoxes;
			int l = 0;
			for (int i = 0; i != numBoxes; ++i)
				l += textParts[i].length();
			return l;
		}

		/** Grab content from all parts of the license keys */
		private String[] getLicenseParts() {
			// Element i is the current text of box i, so the array lines up with fields.
			String[] textParts = new String[numBoxes];
			for (int i = 0; i != numBoxes; ++i)
				textParts[i] = fields[i].getText();
			return textParts;
		}

		/** Only super.insertString causes a mutation */
		private void reallyInsertString(String str, AttributeSet attr)
			throws BadLocationException {
			// Each part fits one box and the box was just emptied, so inserting at 0 sets its
			// whole content.
			assert str.length() <= charsPerBox;
			super.insertString(0, str, attr);
		}
	}

	/**
	 * create(i) is called for i from 0 to numBoxes-2, and its component is placed between box i
	 * and box i+1; a null result adds nothing.
	 */
	public interface ComponentFactory {
		public Component create(int index);
	}

	/**
	 * These initial values are replaced in the constructor before any box is built, and the boxes
	 * read charsPerBox when they are created.
	 */
	private int numBoxes = 5;
	private int charsPerBox = 6;

	private SubField[] fields;
	private TextFilter textFilter;

	public MultiField(int numBoxes, int charsPerBox, ComponentFactory factory) {
		this.numBoxes = numBoxes;
		this.charsPerBox = charsPerBox;

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		fields = new SubField[numBoxes];

		for (int i = 0; i != numBoxes; ++i) {
			SubFieldDocument doc = new SubFieldDocument(i);
			fields[i] = new SubField(doc, i);
			add(fields[i]);
			// No separator is created after the last box.
			if (factory != null && i != numBoxes - 1) {
				Component separator = factory.create(i);
				if (separator != null)
					add(separator);
			}
		}
	}

	public MultiField(int numBoxes, int charsPerBox) {
		this(numBoxes, charsPerBox, null);
		textFilter = null;
	}

	/**
	 * @param textFilter Text filter to apply on new entires.
	 */
	public void setTextFilter(TextFilter textFilter) {
		this.textFilter = textFilter;
	}

	/**
	 * Puts the caret at the end of the joined text: with charsPerBox 6, 13 characters give box 2
	 * at position 1, and a full 30 characters in 5 boxes give focusCell 5, clamped to box 4 at
	 * position 6.
	 */
	@Override
	public boolean requestFocusInWindow() {
		String numbers = getText();
		int focusCell = numbers.length() / charsPerBox;
		int focusIndex = numbers.length() % charsPerBox;
		if (focusCell == numBoxes) {
			focusCell--;
			focusIndex = charsPerBox;
		}
		boolean wasFocus = fields[focusCell].requestFocusInWindow();
		fields[focusCell].setCaretPosition(focusIndex);
		return wasFocus;
	}

	/**
	 * The boxes are joined in order with no separator between them.
	 */
	public String getText() {
		String ret = "";
		for (int i = 0; i != numBoxes; ++i)
			ret += fields[i].getText();
		return ret;
	}

	/** Add a document listener that fires as any field changes. */
	public void addDocumentListener(DocumentListener listener) {
		// The same listener goes on every box, so one edit can fire it several times as
		// insertString rewrites each box.
		for (int i = 0; i != numBoxes; ++i)
			fields[i].getDocument().addDocumentListener(listener);
	}
}
