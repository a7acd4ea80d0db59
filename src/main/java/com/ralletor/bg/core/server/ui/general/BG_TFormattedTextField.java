/*
 * Text field bound to a value object through a java.text.Format. setValue shows the formatted
 * value, and commitEdit, run on Enter or on focus loss, parses the typed text back into the value,
 * rewrites the text and fires a "value" property change. An UndoManager listening to the document
 * tracks whether the text was edited. Each internal rewrite is followed by discarding its edits,
 * so only typing done since then counts as dirty.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.ParseException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.text.Document;
import javax.swing.undo.UndoManager;

public class BG_TFormattedTextField extends BG_TTextField {

	private Format mFormat = null;
	private Object mValue = null;

	// If true, a null value will be assigned if the input text is empty
	private boolean mAllowEmpty = true;
	private UndoManager mUndoStack = new UndoManager();

	public BG_TFormattedTextField() {
		this(0, null);
	}

	public BG_TFormattedTextField(int columns) {
		this(columns, null);
	}

	public BG_TFormattedTextField(Format format) {
		this(0, format);
	}

	/**
	 * The undo manager records every document edit, including those made by super.setText, which
	 * is why each internal rewrite is followed by setDirty(false).
	 */
	public BG_TFormattedTextField(int columns, Format format) {
		super(columns);
		mFormat = format;
		addFocusListener(new FocusHandler());
		Document doc = getDocument();
		doc.addUndoableEditListener(mUndoStack);
	}

	/**
	 * Re-renders the current value with the new format; with a null format or null value the text
	 * is left as it is.
	 */
	public void setFormat(Format format) {
		mFormat = format;
		if (mFormat != null && mValue != null) {
			super.setText(mFormat.format(mValue));
			setDirty(false);
		}
	}

	public void setAllowEmpty(boolean allowEmpty) {
		mAllowEmpty = allowEmpty;
	}

	/**
	 * Listeners fire only on a real change: equal non-null values or two nulls return early.
	 * Without a format only the value changes, not the text.
	 */
	public void setValue(Object value) {
		// Do nothing if there is no change (do not trigger listeners)
		if ((mValue != null) && (value != null) && mValue.equals(value)) {
			return;
		}
		if (mValue == null && value == null) {
			return;
		}

		Object oldVal = mValue;
		mValue = value;

		if (mFormat != null) {
			if (mValue != null) {
				super.setText(mFormat.format(mValue));
			} else {
				super.setText("");
			}
			setDirty(false);
		}

		firePropertyChange("value", oldVal, mValue);
	}

	public Format getFormat() {
		return mFormat;
	}

	public boolean getAllowEmpty() {
		return mAllowEmpty;
	}

	public Object getValue() {
		return mValue;
	}

	/**
	 * True while the document holds undoable edits made since the last discard, that is, text
	 * typed after the last set or commit.
	 */
	public boolean isDirty() {
		return mUndoStack.canUndo();
	}

	/**
	 * Does nothing when the text is unedited or no format is set. Example with a DecimalFormat:
	 * typing "12abc" parses the leading "12", so the value becomes 12 and the text is rewritten as
	 * "12". Text that cannot be parsed at all is replaced by the previous value's text, or emptied
	 * if that value was null.
	 */
	public void commitEdit() {
		if (!isDirty())
			return; // No changes
		try {
			if (mFormat == null)
				return; // Cannot do anything

			// For empty values, push a null value
			if (getAllowEmpty() && super.getText().length() == 0) {
				if (mValue == null)
					return;
				Object oldVal = mValue;
				mValue = null;
				firePropertyChange("value", oldVal, mValue);
			}

			// Send in new value
			Object oldVal = mValue;
			mValue = mFormat.parseObject(super.getText());
			if (mValue != null) {
				super.setText(mFormat.format(mValue));
				firePropertyChange("value", oldVal, mValue);
			} else {
				// Reformat using old value
				mValue = oldVal;
				super.setText(mFormat.format(mValue));
			}
		} catch (ParseException e) {
			// Just revert to our original value
			if (mValue != null) {
				super.setText(mFormat.format(mValue));
			} else {
				super.setText("");
			}
		} finally {
			// Runs on every exit from the try, including its returns, so the field is left clean
			// after each commit attempt.
			setDirty(false);
		}
	}

	/**
	 * Enter key causes commit
	 */
	@Override
	protected void processKeyEvent(KeyEvent keyEvent) {
		// Both the press and the release of Enter carry VK_ENTER, so commitEdit can run twice; the
		// second call returns at once because the first cleared the undo history.
		if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
			commitEdit();
		}

		super.processKeyEvent(keyEvent);
	}

	private void setDirty(boolean dirty) {
		if (!dirty)
			mUndoStack.discardAllEdits();
	}

	private class FocusHandler implements FocusListener {

		@Override
		public void focusGained(FocusEvent e) {
		}

		@Override
		public void focusLost(FocusEvent e) {
			// Exceptions from commitEdit, such as one thrown by the Format, are printed rather
			// than passed on to focus dispatch.
			try {
				commitEdit();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * Demo window in which each field's committed value is echoed into the label beneath it
	 * through a "value" property listener.
	 */
	public static void main(String[] argv) {
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		BG_TFormattedTextField numberField = new BG_TFormattedTextField(DecimalFormat.getInstance());
		numberField.setAlignmentX(Component.LEFT_ALIGNMENT);
		numberField.setValue(5);
		final JLabel numberVal = new JLabel("--");
		numberVal.setAlignmentX(Component.LEFT_ALIGNMENT);

		BG_TUnitFormat percentFormat = BG_TUnitFormat.getPercentFormat();
		percentFormat.setMultiplier(100);
		percentFormat.setMinimumValue(0.0);
		percentFormat.setMaximumValue(1.0);
		BG_TFormattedTextField percentField = new BG_TFormattedTextField(percentFormat);
		percentField.setAlignmentX(Component.LEFT_ALIGNMENT);
		final JLabel percentVal = new JLabel("--");
		percentVal.setAlignmentX(Component.LEFT_ALIGNMENT);

		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setBorder(new EmptyBorder(10, 10, 10, 10));
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		panel.add(numberField);
		panel.add(numberVal);
		panel.add(percentField);
		panel.add(percentVal);
		panel.add(Box.createVerticalGlue());

		numberField.addPropertyChangeListener("value", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				numberVal.setText(String.valueOf(evt.getNewValue()));
			}
		});
		percentField.addPropertyChangeListener("value", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				percentVal.setText(String.valueOf(evt.getNewValue()));
			}
		});

		frame.add(panel);

		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
}
