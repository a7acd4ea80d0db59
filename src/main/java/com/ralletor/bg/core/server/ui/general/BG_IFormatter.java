package com.ralletor.bg.core.server.ui.general;

/**
 * A representation of an object as a string.
 *
 * @param	<T> The type of the object whose string representation should be computed.
 */
@FunctionalInterface
public interface BG_IFormatter<T> {

	/**
	 * Creates the string representation of the given object.
	 *
	 * @param	value The object which should be formatted. If <TT>null</TT>, then it's string representation
	 * 			should also not be <TT>null</TT>.
	 * @return	The string representation.
	 */
	String getString(T value);
}
