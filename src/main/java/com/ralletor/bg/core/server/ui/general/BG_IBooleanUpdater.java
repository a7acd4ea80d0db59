package com.ralletor.bg.core.server.ui.general;

/**
 * A converter which can convert a property of one object into a boolean
 * type and parameter.
 * @param <T> the type of the source/destination object
 */
public interface BG_IBooleanUpdater<T> extends BG_IBooleanProvider<T> {

	/**
	 * Applies as new value to the destination object and returns the changes
	 *
	 * @param value the new boolean to convert into a property setting on the destination,
	 *	can be {@code null}.
	 *
	 * @return an object describing the changes
	 */
	T updateBoolean(T item, Boolean value);
}
