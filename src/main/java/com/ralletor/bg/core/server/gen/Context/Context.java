/*
 * Holds one process-wide IContext. setContext replaces it, but null is ignored, so once set it can
 * never be cleared, and getContext returns null until the first set.
 */
package com.ralletor.bg.core.server.gen.Context;

public class Context {

	private Context() {
	}

	private static volatile IContext sContext;

	public synchronized static void setContext(IContext iContext) {
		if (iContext == null) {
			// null contexts are ignored
			return;
		}
		sContext = iContext;
	}

	public synchronized static IContext getContext() {
		return sContext;
	}
}
