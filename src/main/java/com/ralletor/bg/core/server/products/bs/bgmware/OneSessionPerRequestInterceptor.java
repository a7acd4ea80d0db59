/*
 * Runs each intercepted call in its own transaction on the EntityManager returned by the target's
 * getEntityManager method. The steps are begin, invoke and commit; any failure rolls back, and the
 * manager is closed in every case.
 */
package com.ralletor.bg.core.server.products.bs.bgmware;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.apache.log4j.Logger;

class OneSessionPerRequestInterceptor implements Interceptor {

	private static Logger sLogger = Logger.getLogger(OneSessionPerRequestInterceptor.class);

	@Override
	public Object invoke(final Object pProxy, final Method pMethod,
			final Object[] pArgs) throws Throwable {

		Object lResult = null;
		EntityManager lM = null;
		EntityTransaction lTx = null;
		try {
			try {
				lM = (EntityManager)pProxy.getClass().getMethod("getEntityManager").invoke(pProxy);
				lTx = lM.getTransaction();
				lTx.begin();

				lResult = pMethod.invoke(pProxy, pArgs);

				lTx.commit();
			}
			catch(InvocationTargetException e) {

				final Throwable lCause = e.getCause();
				// Unwraps the reflective wrapper, so callers see the target's own exception.
				throw lCause != null ? lCause : e;
			}
		}
		catch(Throwable t) {
		    
		    try {
    			if (lTx != null && lTx.isActive()) {
    				lTx.rollback();
    			}
		    }
		    catch(RuntimeException r) {
		        // A failed rollback is only logged, so the original failure is still rethrown.
		        sLogger.error("Failed to rollback transaction", r);
		    }
			throw t;
		}
		finally {

			if (lM != null) {
				lM.close();
			}
		}
		return lResult;
	}
}
