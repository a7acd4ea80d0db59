package com.ralletor.bg.core.server.ui.general;

/**
 * Provides an integer property of an object.
 * @param <T> the type of the source object
 */

public interface BG_IIntegerProvider<T> {

	/**
	 * Returns value of the integer property.
	 * @param	item    the source object
	 * @return  the property value
	 */
	Integer getInteger(T item);
}
