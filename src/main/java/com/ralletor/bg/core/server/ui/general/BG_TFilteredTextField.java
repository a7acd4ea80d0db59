/*
 * Text field that drops listed characters from every insertion into its document. Its default
 * document is a FilteredTextModel, SetFilter hands the array to it, and insertString strips the
 * forbidden characters before PlainDocument stores the rest.
 */
package com.ralletor.bg.core.server.ui.general;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class BG_TFilteredTextField extends BG_TTextField {
	
	public BG_TFilteredTextField(int columns) {
		super(columns);
	}
	
	
	/**
	 * Assumes the document is still the FilteredTextModel from createDefaultModel; any other
	 * document makes this cast fail.
	 */
	public void SetFilter(char[] filter) {
		((FilteredTextModel)getDocument()).SetFilter(filter);
	}

	
	@Override
	protected Document createDefaultModel() {
		return new FilteredTextModel();
	}

	
	public static class FilteredTextModel extends PlainDocument {
		/**
		 * The buffer, used to build the new text, without the forbidden characters
		 */
		private char[] iBuf;

		/**
		 * Filter array. Set to null to allow anything.
		 */
		private char[] iFilter = null;

		public void SetFilter(char[] iFilter) {
			this.iFilter = iFilter;
		}

		@Override
		public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
			if (str == null) {
				return;
			}

			// Either branch leaves room for the whole input, since no more characters can be kept
			// than were given.
			if (iBuf != null && iBuf.length < str.length()) {
				iBuf = new char[str.length() + 5];
			} else {
				iBuf = new char[str.length() < 60 ? 60 : str.length() + 5];
			}

			String insert = str;
			char aCharacter;
			int pos = 0;

			for (int i = 0; i < str.length(); i++) {
				aCharacter = str.charAt(i);

				if (isForbiddenCharacter(aCharacter)) {
					insert = null;
				} else {
					iBuf[pos++] = aCharacter;
				}
			}

			// Input with no forbidden character is passed on unchanged; otherwise only the kept
			// characters are. Example: filter {'-'} turns "12-34" into "1234".
			insert = (insert != null) ? insert : new String(iBuf, 0, pos);

			super.insertString(offset, insert, attr);
		}

		private final boolean isForbiddenCharacter(char aCharacter) {
			boolean res = false;

			if (iFilter != null) {
				for (int j = 0; j < iFilter.length && !res; j++) {
					if (aCharacter == iFilter[j]) {
						res = true;
					}
				}
			}

			return res;
		}
	}

}
