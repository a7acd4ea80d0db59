package com.ralletor.bg.core.server.ui.general;

/**
 * A converter which can convert a property of one object into a boolean
 * type and parameter.
 * @param <T> the type of the source/destination object
 */
public interface BG_IBooleanConverter<T> extends BG_IBooleanProvider<T> {

	/**
	 * The reverse of {@link BG_IBooleanProvider#getBoolean(Object) getBoolean()}.
	 *
	 * @param value the new boolean to convert into a property setting on the destination.
	 *	Can be {@code null}.
	 */
	void setBoolean(T item, Boolean value);
}
