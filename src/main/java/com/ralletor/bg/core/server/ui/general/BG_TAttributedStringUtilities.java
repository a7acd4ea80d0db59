package com.ralletor.bg.core.server.ui.general;

import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;

public class BG_TAttributedStringUtilities {

	public static String getText(AttributedString aText) {
		// Null in gives null out.
		if (aText == null) return null;

		StringBuilder buffer = new StringBuilder();
		AttributedCharacterIterator it = aText.getIterator();
		// Copies characters until DONE; an empty attributed string yields "".
		while (it.current() != CharacterIterator.DONE) {
			buffer.append(it.current());
			it.next();
		}

		return buffer.toString();
	}

	/**
	 * Return an attributed string reflecting the attributes of the original text to the
	 * new one. If the new text does not end in ellipsis we do not handle it for now and
	 * simply return the original string.
	 *
	 * @param aOriginal The original attributed string.
	 * @param aOrigText The text that corresponds to the attributed string.
	 * @param aNewText  The new text with potentially different length and ellipsis.
	 *
	 * @return A new AttributedString with the new text and the attributes as far as
	 * they can be retrieved. If aOriginal is <code>null</code> a new AttributedString
	 * based on aNewText is returned. If aOrigText equals aNewText aOriginal is returned.
	 * And finally if the new text is not ellipsized only aOriginal is returned.
	 */
	public static AttributedString transform(AttributedString aOriginal, String aOrigText, String aNewText) {

		if (aOriginal == null) return new AttributedString(aNewText);
		if (aOrigText.equals(aNewText)) return aOriginal;

		String ellipsis = getEllipsis(aNewText);
		if (ellipsis == null) return aOriginal;

		AttributedString result = new AttributedString(aNewText);
		AttributedCharacterIterator iter = aOriginal.getIterator();

		// Copies attributes one character at a time up to the ellipsis, which gets none. E.g.
		// "Hello World" shown as "Hello..." copies 5 characters.
		for (int i = 0; i < aNewText.length() - ellipsis.length(); i++) {
			result.addAttributes(iter.getAttributes(), i, i + 1);
			iter.next();
		}

		return result;
	}

	private static String getEllipsis(String aText) {
		// Recognises both three dots and the single ellipsis character U+2026.
		if (aText.endsWith("...")) return "...";
		if (aText.endsWith(String.valueOf('\u2026'))) return String.valueOf('\u2026');
		return null;
	}
}
