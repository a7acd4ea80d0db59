package com.ralletor.bg.core.server.ui.general;

/**
 * A converter which can convert a property of one object into a boolean
 * type and parameter.
 * @param <T> the type of the source/destination object
 */
@FunctionalInterface
public interface BG_IBooleanProvider<T> {

	/**
	 * Returns value of the boolean property.
	 * @param	item    the source object.
	 * @return  the property value. Can be {@code null}.
	 */
	Boolean getBoolean(T item);
}
