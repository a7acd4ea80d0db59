package com.ralletor.bg.core.server.ui.general.xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Colours the text of a text pane by rules (BG_TTextColorConfiguration): each rule's matches get
 * its attributes, and a later rule wins over an earlier one where they overlap. Add the colorizer
 * as DocumentListener to the pane's document; after every change the text is coloured anew, once
 * the change is done.
 * <p>
 * Parts of the text can be excluded, e.g. smart names or the parts that cannot be edited: the
 * Unmodifiable given to setUnmodifiable tells which, and the colorizer leaves their attributes
 * as they are.
 */
public class BG_TTextColorizer implements DocumentListener {

	/**
	 * Tells which parts of the text the colorizer must not touch.
	 */
	public interface Unmodifiable {
		/**
		 * @return the parts, each as {offset, length}; parts reaching past the end of the text
		 *         end there
		 */
		public Collection<int[]> getUnmodifiableParts();
	}

	private JTextPane mPane;
	private List<BG_TTextColorConfiguration> mConfigurations = new ArrayList<BG_TTextColorConfiguration>();
	private Unmodifiable mUnmodifiable;
	private boolean mRefreshPending = false;
	private boolean mColoring = false;

	public BG_TTextColorizer(JTextPane pane) {
		mPane = pane;
	}

	public JTextPane getTextPane() {
		return mPane;
	}

	/**
	 * Adds a rule after the ones there are.
	 */
	public void addConfiguration(BG_TTextColorConfiguration configuration) {
		mConfigurations.add(configuration);
	}

	/**
	 * Puts a rule at the given place in the order of the rules, replacing the rule that is there.
	 */
	public void addConfiguration(int index, BG_TTextColorConfiguration configuration) {
		while (mConfigurations.size() <= index) {
			mConfigurations.add(null);
		}
		mConfigurations.set(index, configuration);
	}

	public List<BG_TTextColorConfiguration> getConfigurations() {
		List<BG_TTextColorConfiguration> result = new ArrayList<BG_TTextColorConfiguration>();
		for (BG_TTextColorConfiguration configuration : mConfigurations) {
			if (configuration != null) {
				result.add(configuration);
			}
		}
		return result;
	}

	/**
	 * @param unmodifiable the parts to leave alone; null for none. Call refresh to apply it.
	 */
	public void setUnmodifiable(Unmodifiable unmodifiable) {
		mUnmodifiable = unmodifiable;
	}

	public Unmodifiable getUnmodifiable() {
		return mUnmodifiable;
	}

	/**
	 * Colours the whole text anew now; call it on the event dispatch thread.
	 */
	public void refresh() {
		mRefreshPending = false;
		if (mColoring || !(mPane.getDocument() instanceof StyledDocument)) {
			return;
		}
		mColoring = true;
		try {
			colorize((StyledDocument) mPane.getDocument());
		} catch (BadLocationException e) {
			// the text changed meanwhile; the change brings another refresh
		} finally {
			mColoring = false;
		}
	}

	private void colorize(StyledDocument document) throws BadLocationException {
		int length = document.getLength();
		String text = document.getText(0, length);
		boolean[] locked = lockedCharacters(length);

		// plain text first
		SimpleAttributeSet plain = new SimpleAttributeSet();
		StyleConstants.setForeground(plain, mPane.getForeground());
		StyleConstants.setBold(plain, false);
		StyleConstants.setItalic(plain, false);
		apply(document, 0, length, plain, locked);

		for (BG_TTextColorConfiguration configuration : getConfigurations()) {
			Matcher matcher = configuration.getPattern().matcher(text);
			int group = configuration.getGroup();
			while (matcher.find()) {
				if (group > matcher.groupCount()) {
					break;
				}
				int start = matcher.start(group);
				int end = matcher.end(group);
				if (start >= 0 && end > start) {
					apply(document, start, end, configuration.getAttributes(), locked);
				}
			}
		}
	}

	/**
	 * Sets the attributes on the characters from start to end that are not locked.
	 */
	private static void apply(StyledDocument document, int start, int end, AttributeSet attributes, boolean[] locked) {
		int runStart = -1;
		for (int i = start; i <= end; i++) {
			boolean free = (i < end) && !locked[i];
			if (free && runStart < 0) {
				runStart = i;
			} else if (!free && runStart >= 0) {
				document.setCharacterAttributes(runStart, i - runStart, attributes, false);
				runStart = -1;
			}
		}
	}

	private boolean[] lockedCharacters(int length) {
		boolean[] locked = new boolean[length];
		if (mUnmodifiable == null) {
			return locked;
		}
		Collection<int[]> parts = mUnmodifiable.getUnmodifiableParts();
		if (parts == null) {
			return locked;
		}
		for (int[] part : parts) {
			if (part == null || part.length < 2) {
				continue;
			}
			int from = Math.max(0, part[0]);
			int to = (int) Math.min((long) length, (long) part[0] + (long) part[1]);
			for (int i = from; i < to; i++) {
				locked[i] = true;
			}
		}
		return locked;
	}

	/**
	 * Colours anew after the current change; changes in a row cause one refresh.
	 */
	private void refreshLater() {
		if (mRefreshPending || mColoring) {
			return;
		}
		mRefreshPending = true;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (mRefreshPending) {
					refresh();
				}
			}
		});
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		refreshLater();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		refreshLater();
	}

	/**
	 * Attribute changes, the colorizer's own among them, need no colouring.
	 */
	@Override
	public void changedUpdate(DocumentEvent e) {
	}

	/**
	 * @return the document of the pane
	 */
	protected Document getDocument() {
		return mPane.getDocument();
	}
}
