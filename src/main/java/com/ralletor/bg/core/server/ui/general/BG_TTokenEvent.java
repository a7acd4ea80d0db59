/*
 * An event object that reports an operation code together with the arrays of tokens removed and
 * added; the arrays are kept exactly as passed in, without copying.
 */
package com.ralletor.bg.core.server.ui.general;

import java.util.EventObject;

public class BG_TTokenEvent extends EventObject {

	/**
	 * These codes are the values expected for getOperation(); the constructor stores any int
	 * without checking it.
	 */
	public static final int INSERTED = 0;
	public static final int REMOVED = 1;
	public static final int CHANGED = 2;

	private int mOperation;
	private BG_TAbstractToken[] mTokensRemoved;
	private BG_TAbstractToken[] mTokensAdded;

	public BG_TTokenEvent(Object source, int operation, BG_TAbstractToken[] tokensRemoved, BG_TAbstractToken[] tokensAdded) {
		super(source);
		mOperation = operation;
		mTokensRemoved = tokensRemoved;
		mTokensAdded = tokensAdded;
	}

	public int getOperation() {
		return mOperation;
	}

	public BG_TAbstractToken[] getTokensRemoved() {
		return mTokensRemoved;
	}

	public BG_TAbstractToken[] getTokensAdded() {
		return mTokensAdded;
	}
}
