package com.ralletor.bg.core.server.gen.Context;

import java.util.Hashtable;

/**
 * Provides access to the context specific for the current stream.
 * Refer also to {@link IContext}.
 */

@Deprecated
public class Context {

	private Context() {
	}

	/**
	 * Holds at most one entry, under the fixed key used by both accessors.
	 */
	static Hashtable sThreadContexts = new Hashtable();
	
	/**
	 * Sets the shared context. The context can be retrieved using the {@link #getContext()} method.
	 * All threads share one single context slot.
	 * @param context Context implementation to be set, null: nothing happens.
	 */
	public static synchronized void setContext(IContext context) {
		if (context == null)
			return;
		// Every call overwrites the same single key, so the last non-null context set is the one
		// all threads get back.
		sThreadContexts.put("test",context);
	}
		
	/**
	 * Returns the context object last set with {@link #setContext(IContext)}.
	 * @return The shared context, null if there is not set any.
	 */
	public static synchronized IContext getContext() {
		return (IContext)sThreadContexts.get("test");
	}
}
