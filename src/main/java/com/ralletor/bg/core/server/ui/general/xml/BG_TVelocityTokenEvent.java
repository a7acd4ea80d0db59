package com.ralletor.bg.core.server.ui.general.xml;

import java.util.EventObject;
import java.util.Map;

/**
 * A velocity token that was added or removed: its type (e.g. variable or repeating content) and
 * its data as the token gives it (name, list, ...).
 */
public class BG_TVelocityTokenEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private String mType;
	private Map<String, Object> mData;

	public BG_TVelocityTokenEvent(Object source, String type, Map<String, Object> data) {
		super(source);
		mType = type;
		mData = data;
	}

	public String getType() {
		return mType;
	}

	public Map<String, Object> getData() {
		return mData;
	}
}
