/*
 * Holds one smart name's ID, scope and definition tree; the fields are set only by the constructor
 * and read through getters.
 */
package com.ralletor.bg.core.server.templatenames;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;

public class T_TSmartName {
	private String mID;
	private String mScope;
	private BG_TTree mDefinition;

	public T_TSmartName(String pID, String pScope, BG_TTree pDefinition) {
		super();
		this.mID = pID;
		this.mScope = pScope;
		this.mDefinition = pDefinition;
	}

	/**
	 * Matched against a requested ID when only a single smart name is defined.
	 */
	public String getID() {
		return mID;
	}

	public String getScope() {
		return mScope;
	}

	public BG_TTree getDefinition() {
		return mDefinition;
	}
}
