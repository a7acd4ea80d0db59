package com.ralletor.bg.core.server.ui.general;

/**
 * A matcher used for autocompletion. The matcher is used to determine how well a string matches
 * an object.
 *
 * The function returns an integer score; a larger score means a better match.
 *
 */
public interface BG_IMatcher<T> {

	/**
	 * Used for autocompletion: checks how well {@code text} matches {@code item}.
	 *
	 * @param	item
	 *		The object, which should be compared to the string.
	 * @param	text
	 *		The string to compare the object with.
	 * @return	The score for how well the string fits to the object.
	 */
	int compare(T item, String text);

}
