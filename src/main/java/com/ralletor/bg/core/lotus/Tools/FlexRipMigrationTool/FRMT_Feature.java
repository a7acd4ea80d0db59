/*
 * Pairs a feature key and value with a support status and a description, all in public mutable
 * fields set by the constructor.
 */
package com.ralletor.bg.core.lotus.Tools.FlexRipMigrationTool;

public class FRMT_Feature 
{
	/**
	 * The unknown constant is also the starting status of each dispatcher.
	 */
	enum supportStatus {
		unknown,
		supported,
		needsAction,
		unsupported
	}
	
	public String key;
	public Object value;
	public supportStatus status;
	public String description;
	
	public FRMT_Feature(String key, Object value, supportStatus status, String description) {
		this.key = key;
		this.value = value;
		this.status = status;
		this.description = description;
	}
}
