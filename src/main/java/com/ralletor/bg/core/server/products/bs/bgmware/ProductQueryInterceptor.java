/*
 * Acts as the dynamic proxy handler that forwards each ProductQuery call to a single
 * ProductQueryBean and manages that bean's EntityManager around the call. execute and
 * findRowNumber first install a fresh EntityManager from the factory. remove closes the bean's
 * current one afterwards, and other calls close it only when a runtime exception occurs.
 * Reflection wrappers are stripped, so callers see the bean's own exception.
 */
package com.ralletor.bg.core.server.products.bs.bgmware;

import com.ralletor.bg.core.server.products.bs.session.ProductQueryBean;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

public class ProductQueryInterceptor implements InvocationHandler {

	private ProductQueryBean iTarget;

	private EntityManagerFactory iEntityManagerFactory;

	ProductQueryInterceptor(ProductQueryBean aBean, EntityManagerFactory aEMF) {
		iTarget = aBean;
		iEntityManagerFactory = aEMF;
	}

	public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) throws Throwable {
		Object result = null;
		String name = aMethod.getName();
		if (name.equals("hashCode") || name.equals("equals")
				|| name.equals("toString")) {
			// Object methods reach the bean with no EntityManager handling, so toString or equals
			// work before any execute call.
			result = aMethod.invoke(iTarget, aArgs);
		} else if (name.equals("execute") || name.equals("findRowNumber")) {
// configure always with a new EntityManager
			EntityManager em = iEntityManagerFactory.createEntityManager();
			try {
				iTarget.setEntityManager(em);
				result = aMethod.invoke(iTarget, aArgs);
			} catch (InvocationTargetException e) {
				// The bean's own exception is rethrown instead of the reflection wrapper; when no
				// cause is present, the wrapper itself is thrown.
				Throwable cause = e.getCause();
// should the entity manager be closed in this case?
				throw cause != null ? cause : e;
			} catch (RuntimeException e) {
				// close the EntityManager quietly
				try {
					// A RuntimeException here comes from setEntityManager or from Method.invoke
					// itself, for example on wrong arguments. Exceptions raised inside the bean
					// method arrive wrapped as InvocationTargetException instead.
					em.close();
				} catch (IllegalStateException ise) {
				}
				throw e;
			}
		} else if (name.equals("remove")) {
			try {
				result = aMethod.invoke(iTarget, aArgs);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				throw cause != null ? cause : e;
			} finally {
				// Because this is in finally, remove closes the bean's current EntityManager
				// whether or not the call succeeded.
				iTarget.getEntityManager().close();
			}
		} else {
			try {
				result = aMethod.invoke(iTarget, aArgs);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				throw cause != null ? cause : e;
			} catch (RuntimeException e) {
				iTarget.getEntityManager().close();
				throw e;
			}
		}
		return result;
	}
}
