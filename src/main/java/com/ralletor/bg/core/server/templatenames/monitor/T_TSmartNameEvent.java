/*
 * Event handed to smart name listeners; its operation code picks which listener method the monitor
 * calls. The smart name is the added, updated or removed one. The old name is null unless the
 * four-argument constructor supplies it, as the monitor does for updates.
 */
package com.ralletor.bg.core.server.templatenames.monitor;

import com.ralletor.bg.core.server.templatenames.T_TSmartName;

import java.util.EventObject;

public class T_TSmartNameEvent extends EventObject {

	public final static int ADDED = 0;
	public final static int UPDATED = 1;
	public final static int REMOVED = 2;

	private int mOperation;
	private T_TSmartName mSmartName;
	private T_TSmartName mOldSmartName;

	public T_TSmartNameEvent(Object source, int operation, T_TSmartName smartName) {
		this(source, operation, smartName, null);
	}

	public T_TSmartNameEvent(Object source, int operation, T_TSmartName smartName, T_TSmartName oldSmartName) {
		super(source);
		mOperation = operation;
		mSmartName = smartName;
		mOldSmartName = oldSmartName;
	}

	public int getOperation() {
		return mOperation;
	}

	public T_TSmartName getSmartName() {
		return mSmartName;
	}

	public T_TSmartName getOldSmartName() {
		return mOldSmartName;
	}
}
