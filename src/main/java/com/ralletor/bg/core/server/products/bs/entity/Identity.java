/*
 * Contract for objects that expose a string identifier through getId.
 */
package com.ralletor.bg.core.server.products.bs.entity;

public interface Identity {

	public String getId();
}
