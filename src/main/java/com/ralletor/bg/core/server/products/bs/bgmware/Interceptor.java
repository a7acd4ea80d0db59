/*
 * Hook that wraps a reflective method call, receiving the target, the method and the arguments.
 */
package com.ralletor.bg.core.server.products.bs.bgmware;

import java.lang.reflect.Method;

public interface Interceptor {

	public Object invoke(Object pObj, Method pMethod, Object[] pArgs)
			throws Throwable;

}
