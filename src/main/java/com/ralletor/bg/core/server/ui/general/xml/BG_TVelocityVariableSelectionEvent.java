package com.ralletor.bg.core.server.ui.general.xml;

import java.util.EventObject;

/**
 * The names of the velocity variables that are selected now; empty when none is. Holds the
 * array as passed.
 */
public class BG_TVelocityVariableSelectionEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private String[] mSelectedVariables;

	public BG_TVelocityVariableSelectionEvent(Object source, String[] selectedVariables) {
		super(source);
		mSelectedVariables = selectedVariables;
	}

	public String[] getSelectedVariables() {
		return mSelectedVariables;
	}
}
