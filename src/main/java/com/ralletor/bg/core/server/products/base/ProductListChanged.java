/*
 * Describes a change to a product list as a type code and two indices, and toString turns it into
 * a readable string.
 */
package com.ralletor.bg.core.server.products.base;

import com.ralletor.bg.core.server.products.api.ProductEvent;

public class ProductListChanged extends ProductEvent {
	public static final int DELETE = -1;

	public static final int UPDATE = 0;
	
	public static final int INSERT = 1;
	
	public static final int MOVED = 2;
	
	/**
	 * Expected to be DELETE, UPDATE, INSERT or MOVED; any other value is kept as given, and
	 * toString shows it as Unknown.
	 */
	private int type;
	
	private int index0;
	
	private int index1;
	
	public ProductListChanged(Object source, int type, int index0, int index1) {
		// source is a field inherited from ProductEvent, so it is assigned directly here.
		this.source = source;
		this.type = type;
		this.index0 = index0;
		this.index1 = index1;
	}
	
	public int getType() {
		return type;
	}
	
	public int getIndex0() {
		return index0;
	}
	
	public int getIndex1() {
		return index1;
	}

	@Override
	public String toString() {
		String type;
		
		switch (this.type) {
		case UPDATE:
			type = "UPDATE";
			break;
		case INSERT:
			type = "INSERT";
			break;
		case DELETE:
			type = "DELETE";
			break;
		case MOVED:
			type = "MOVED";
			break;
		default:
			type = "Unknown";
			break;
		}
		return "{ListChanged: type=" + type + " index0=" + index0 + " index1=" + index1 + "}";
	}
}
