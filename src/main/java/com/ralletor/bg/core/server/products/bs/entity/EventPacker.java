/*
 * Singleton PackFactory that counts an object as loaded only when it is not a Laziness placeholder
 * and Hibernate reports it initialized.
 */
package com.ralletor.bg.core.server.products.bs.entity;

import org.hibernate.Hibernate;

public class EventPacker implements PackFactory {

	private static EventPacker instance = new EventPacker();

	@Override
	public boolean isInitialized(Object obj) {
		return !(obj instanceof Laziness) && Hibernate.isInitialized(obj);
	}

	public static EventPacker get() {
		return instance;
	}
}
