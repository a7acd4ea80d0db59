package com.ralletor.bg.core.server.ui.general;

import java.awt.Rectangle;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

/**
 * Static helper methods for text components.
 */
public class BG_TTextComponentUtilities 
{
	/**
	 * Determines the zero-based absolute index of the given line and column 
	 * numbers within the given text component's content.
	 * Line index 0 is the first line, line index 1 is the second line, etc.
	 * Offset index 0 is the first character of the line, offset index 1 is the 
	 * second character of the line, etc.
	 * If the given line and offset don't relate to a character within the text	
	 * component's content, -1 is returned.
	 * 
	 * @param 	textComponent	the text component to determine the index in
	 * @param 	lineIndex		the zero-based index of the line whose 
	 * 		character index to determine
	 * @param 	offsetIndex		the zero-based index of the character within 
	 * 		the line
	 * @return	the zero-based index of the character at the specified line and 
	 * 		offset, or -1 if no such character exists
	 */
	public static int getOffset(JTextComponent textComponent, 
			int lineIndex, int offsetIndex) {
		String content;
		int contentLength;
		
		// get content and length
		try {
			content = textComponent.getDocument().getText(
					0, textComponent.getDocument().getLength());
			contentLength = content.length(); 
		} catch (BadLocationException ex) { 
			ex.printStackTrace();
			return -1;
		}
		
		// find index of the line
		int index = 0;
		// Each pass moves index just past the next newline. Example: in "ab\ncd", line 1 starts at
		// 3, and offset 1 gives 4 ('d'). A lineIndex of 0 or less skips the loop and uses line 0.
		for (int i = 0; i < lineIndex; ++i) {
			index = content.indexOf("\n", index);	// find next newline character
			if (index == -1) return -1;				// specified line index doesn't exist
			++index;		// don't count newline character
		}
		
		// add offset to line start index
		index += offsetIndex;
		// This also rejects the position just after the last character, so an empty document
		// always yields -1. Example: in "ab\ncd", line 1 offset 2 gives 5, which is not less than
		// the length 5.
		if (index >= contentLength) {
			return -1;		// specified offset index doesn't exist on the specified line
		}
		
		return index;
	}
	/**
	 * Scrolls the specified text component if necessary, and ensures that the
	 * character at the specified offset within the text component is visible.
	 * <p>
	 * A text component's bounding rect describes the entire text content. 
	 * {@link JTextComponent#scrollRectToVisible(Rectangle)} scrolls in such a
	 * way that specifying the bounding rect of a certain line makes that
	 * certain line visible within the viewport of a 
	 *  {@link javax.swing.JScrollPane}. By specifying a bounding rect of a 
	 *  single word, letter, or character, the text component only scrolls 
	 *  exactly as much so that the specified character is visible. 
	 *  Additionally centering is supported.
	 * <p>
	 * If the specified offset is out of bounds to the document of the text
	 * component, nothing happens.
	 * @param 	textComponent		the text component to scroll if necessary
	 * @param 	offset				the offset of the character to ensure.
	 * 		Offsets start at 0, meaning the first character.
	 * @param 	center	if true, centers the characters relative to the text
	 * 		component's parent viewport
	 */
	public static void ensureOffsetIsVisible(JTextComponent textComponent, 
			int offset, boolean center) {
		// get bounding rect of character at offset in text component
		Rectangle r;
		try {
			r = textComponent.modelToView(offset);
		} catch (BadLocationException ex) { 
			ex.printStackTrace();
			return;
		}
		// modelToView yields null while the component has no size yet, so there is nothing to
		// scroll to.
		if(r == null) {
			return;
		}
		
		if (center) {
			Rectangle v = textComponent.getVisibleRect();
			// Centering stretches the rect to the viewport height and starts it half the spare
			// space above the character. Example: viewport 200 and character 20 give a margin of
			// 90, so r.y moves up 90 and the height becomes 200.
			if (r.height < v.height) {
				int topMargin = (v.height - r.height) / 2;
				r.y -= topMargin;
				r.height = v.height;
			} else {
				// when character is very tall, don't set height to viewport height
			}
		}
		
		// scroll the text component as necessary
		textComponent.scrollRectToVisible(r);	
	}
	
	/**
	 * Scrolls the specified text component if necessary, and ensures that the
	 * character's range between the specified offsets within the text component is 
	 * visible.
	 * <p>
	 * A text component's bounding rect describes the entire text content. 
	 * {@link JTextComponent#scrollRectToVisible(Rectangle)} scrolls in such a
	 * way that specifying the bounding rect of a certain line makes that
	 * certain line visible within the viewport of a 
	 *  {@link javax.swing.JScrollPane}. By specifying a bounding rect of a 
	 *  single word, letter, or character, the text component only scrolls 
	 *  exactly as much so that the specified character is visible. 
	 *  Additionally centering is supported.
	 * If a specified offset is out of bounds to the document of the text
	 * component, nothing happens.
	 * @param 	textComponent		the text component to scroll if necessary
	 * @param 	start				the start offset of the character to ensure.
	 * 		Offsets start at 0, meaning the first character.
	 * @param 	end					the end offset of the character to ensure.
	 * 		Offsets start at 0, meaning the first character.
	 * @param 	center	if true, centers the characters relative to the text
	 * 		component's parent viewport
	 */
	public static void ensureRangeIsVisible(JTextComponent textComponent, 
			int start, int end, boolean center) {
		// get bounding rect of character at offset in text component
		Rectangle r;
		try {
			r = textComponent.modelToView(start);
			// extend the rect to cover the end position as well
			if(end != start) {
				// The union spans from the start character to the end position. When they lie on
				// different lines, it covers every line in between.
				r = r.union(textComponent.modelToView(end));
			}
			if(r == null) {
				return;
			}
		} catch (BadLocationException ex) { 
			ex.printStackTrace();
			return;
		}
		
		if (center) {
			Rectangle v = textComponent.getVisibleRect();

			if (r.height < v.height) {
				int topMargin = (v.height - r.height) / 2;
				r.y -= topMargin;
				r.height = v.height;
			} else {
				// A range taller than the viewport is cut to the viewport height from its top, so
				// only its beginning is requested.
				r.height = v.height;
			}
		}
		// scroll the text component as necessary
		textComponent.scrollRectToVisible(r);	
	}

	
	// /////////////////////////////////////////////////////////////////////////
	// DOCUMENT HELPERS
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the text length of the specified document element, excluding a
	 * trailing character beyond the end of the document.
	 * <p> 
	 * Most documents have each line represented by an element, including 
	 * trailing newline characters. Also, a document may have an additional
	 * empty element with length 1 (only consisting of the newline character)
	 * to indicate an additional empty line after the last line feed. This empty
	 * element does not contain actual content, and therefore this methods 
	 * returns a length of 0 for it.
	 * 
	 * @param   element		The element whose length to return
	 * @return	the length of the element without any additional empty newline
	 * 		tail
	 */
	public static int getElementLength(Element element) {
		// get element length, excluding a newline tail segment
		int elementStart = element.getStartOffset();
		// Swing documents end with an implicit newline at getLength(), so the last element ends
		// one past the document length. Example: for "ab" (length 2), the line element spans 0..3,
		// so 2 is returned.
		int length = element.getEndOffset() - element.getStartOffset(); 
		if(elementStart + length > element.getDocument().getLength()) {
			--length;
		}
		return length;
	}
	
	/**
	 * Determines if the given element is a newline-only element i.e. it
	 * only contains a newline character.
	 * <p>
	 * Refer to {@link #getElementLength(Element)} for details
	 * 
	 * @param 	element		The element to check for a newline tail
	 * @return	true if the given element only contains a newline character, 
	 * 		false if any other content is contained
	 */
	public static boolean isNewLineElement(Element element) {
		// check for null
		if(element == null) {
			return false;
		}
		
		// check if the element reaches beyond the end of the document
		if(element.getEndOffset() <= element.getDocument().getLength()) {
			return false;
		}
		
		// check if the element length is 1 (only covering a newline character 
		// and nothing else)
		if(element.getEndOffset() - element.getStartOffset() > 1) {
			// Example: for "ab\n" (length 3), the elements are 0..3 and 3..4. Only the second has
			// length 1 and ends past 3.
			return false;
		}
		return true;
	}
}
