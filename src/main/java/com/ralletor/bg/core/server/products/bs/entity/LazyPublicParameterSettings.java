/*
 * Stands in for parameter settings known only by id: the id is readable, while each overridden
 * data getter throws LazyAccessException naming this class and the id.
 */
package com.ralletor.bg.core.server.products.bs.entity;

import java.util.Date;

public class LazyPublicParameterSettings extends PublicParameterSettings implements
		Laziness {
	
	private String	id;
	
	public LazyPublicParameterSettings(String id) {
		this.id = id;
	}
	
	public String getId() {
		return id;
	}
	
	/**
	 * Ticket name, modification date and getPPData fail alike, so the full settings must be loaded
	 * first.
	 */
	public String getTicketName() {
		throw new LazyAccessException(LazyPublicParameterSettings.class, getId());
	}
	
	public Date getTicketModificationDate() {
		throw new LazyAccessException(LazyPublicParameterSettings.class, getId());
	}
	
	public byte[] getPPData() {
		throw new LazyAccessException(LazyPublicParameterSettings.class, getId());
	}
	
	/**
	 * Prints only the id, since other fields would throw.
	 */
	public String toString() {
		return "{LazyPublicParameters: " + getId() + "}";
	}
}
