/*
 * Turns calls on the ProductManager, ProductCpp, ProductQuery and ProductCppQuery interfaces into
 * RPC requests sent through the inherited iSrv client. Each proxy's handler packs the method name,
 * declaring interface, converted arguments and parameter type names into a Hashtable, sends it,
 * and converts the reply to the declared return type. Query proxies are stateful: their handler
 * first asks the server for a bean and adds its id to every later request until the matching
 * remove method releases it. The license answer is fetched once and cached.
 */
package com.ralletor.bg.core.server.products.bs.bgmware;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.products.bs.entity.LazyPacker;
import com.ralletor.bg.core.server.products.bs.session.ProductCpp;
import com.ralletor.bg.core.server.products.bs.session.ProductCppQuery;
import com.ralletor.bg.core.server.products.bs.session.ProductException;
import com.ralletor.bg.core.server.products.bs.session.ProductManager;
import com.ralletor.bg.core.server.products.bs.session.ProductQuery;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A Proxy for the Product server Object
 * 
 */
public final class P_TProxy extends ELM_TProxy {

	/**
	 * Cached license answer: -1 means not yet asked, 1 means true, 0 means false.
	 */
	private int iIsEnabledAndHasLicense = -1;

	/**
	 * Create a Proxy for the Product server Object using a Communication URL
	 * 
	 * @param pUrl The Communication URL
	 * @exception Exception on communication problems
	 */
	public P_TProxy(String pUrl) throws Exception {

		super(pUrl, true);
	}

	/**
	 * Create a Proxy for the Product server Object using a Communication Client
	 * 
	 * @param pAgent The Communication Client object
	 */
	public P_TProxy(BGM_TClient pAgent) {

		super(pAgent);
	}

	/**
	 * Synchronized so that concurrent callers share one round trip. A successful answer is kept
	 * for the proxy's lifetime. A failed RPC leaves the value at -1, so the next call retries.
	 */
	public synchronized boolean isEnabledAndHasLicense() {

		if (iIsEnabledAndHasLicense < 0) {

			final Hashtable<String, Object> lRPC = new Hashtable<String, Object>();
			lRPC.put("ElemType", Constants.sElemTyp);
			lRPC.put("M", Constants.sIsEnabledAndHasLicense);
			try {
				// The reply is cast and unboxed to Boolean, so a null or non-Boolean reply fails
				// here and is wrapped like any RPC error.
				iIsEnabledAndHasLicense = (Boolean) iSrv.RPC(lRPC) ? 1 : 0;
			} catch (Exception e) {
			    throw new RuntimeException(e);
			}
		}
		return iIsEnabledAndHasLicense > 0 ? true : false;
	}


	// ===== Client side functions/methods =====

    /**
     * Creates a proxy of ProductManager
     * 
     * @return the ProductManager proxy
     */
	public ProductManager createProductManager() {

		InvocationHandler lHandler = new StateLessRPCInvoker();

		ProductManager lModel = (ProductManager) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class[] { ProductManager.class }, lHandler);

		return lModel;
	}

    /**
     * Creates a proxy of ProductCpp
     * 
     * @return the proxy
     */
	public ProductCpp createProductCpp() {

		InvocationHandler lHandler = new StateLessRPCInvoker();

		ProductCpp lModel = (ProductCpp) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class[] { ProductCpp.class }, lHandler);

		return lModel;
	}
	

	public ProductQuery createProductQuery() {

		StateFullRPCInvoker lHandler = new StateFullRPCInvoker();

		ProductQuery lQuery = (ProductQuery) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class[] { ProductQuery.class }, lHandler);

		// The bean is created only after the proxy exists. Its id is then added to every call on
		// lQuery until removeProductQuery releases it.
		lHandler.create(ProductQuery.class.getName());

		return lQuery;
	}

	public void removeProductQuery(final ProductQuery pQuery) {

		// Only proxies returned by createProductQuery carry this handler. Any other proxy fails
		// the cast, and an object that is not a proxy is rejected by Proxy.getInvocationHandler.
		StateFullRPCInvoker lHandler = (StateFullRPCInvoker) Proxy.getInvocationHandler(pQuery);
		// The removal request still carries the bean id, because remove clears it only after the
		// RPC succeeds.
		lHandler.remove(ProductQuery.class.getName());
	}

	public ProductCppQuery createProductCppQuery() {

		StateFullRPCInvoker lHandler = new StateFullRPCInvoker();

		ProductCppQuery lQuery = (ProductCppQuery) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class[] { ProductCppQuery.class }, lHandler);

		lHandler.create(ProductCppQuery.class.getName());

		return lQuery;
	}

	public void removeProductCppQuery(final ProductCppQuery pQuery) {

		StateFullRPCInvoker lHandler = (StateFullRPCInvoker) Proxy.getInvocationHandler(pQuery);
		lHandler.remove(ProductCppQuery.class.getName());
	}


	private abstract class RPCInvoker implements InvocationHandler {

		/**
		 * Proxy passes null for methods without parameters, which gives an empty vector. Otherwise
		 * pTypes needs one entry per argument, and each argument is converted against its declared
		 * type.
		 */
		private Vector<Object> getConvertedParameters(final Object[] pArgs, final Class<?>[] pTypes) {

			Vector<Object> lArgs = null;
			if (pArgs == null) {
				lArgs = new Vector<Object>(0);
			} else {
				lArgs = new Vector<Object>(pArgs.length);
				for(int i = 0; i < pArgs.length; i++) {
					lArgs.add(Utils.convertEntityParameter(LazyPacker.get(), pArgs[i], pTypes[i]));
				}
			}
			return lArgs;
		}

		public Object invoke(Object pProxy, Method pMethod, Object[] pArgs) throws Throwable {

			Object lResult = null;

			final String lMethod = pMethod.getName();

			// The three Object methods are answered locally by identity and never reach the
			// server.
			if (lMethod.equals("hashCode")) {
				lResult = proxyHashCode(pProxy);
			} else if (lMethod.equals("equals")) {
				lResult = proxyEquals(pProxy, pArgs[0]);
			} else if (lMethod.equals("toString")) {
				lResult = proxyToString(pProxy);
			} else {
			    final Class<?>[] lTypes = pMethod.getParameterTypes();
				final Vector<Object> lArgs = getConvertedParameters(pArgs, lTypes);
				final Hashtable<String, Object> lRPC = makeRPC(lMethod, pMethod.getDeclaringClass()
						.getName(), lArgs, lTypes);

				try {
					lResult = iSrv.RPC(lRPC);
					// A null reply is returned unchanged; any other reply is converted to the
					// declared return type.
					if (lResult != null) {
					    lResult = Utils.convertEntityParameter(LazyPacker.get(), lResult, pMethod.getReturnType());
					}
				} catch (BG_EException e) {

					// If rethrowIfProductException returns normally, the server error is wrapped
					// in RPCException like any other failure.
					ProductException.rethrowIfProductException(e);

					throw new RPCException(e);
				} catch (Exception e) {

					throw new RPCException(e);
				}
			}

			return lResult;
		}

		/**
		 * Parameter types travel as Class.getName strings; for example, a method (String, int[])
		 * yields "java.lang.String" and "[I".
		 */
		protected Hashtable<String, Object> makeRPC(final String pMethod, final String pInterface,
				final Vector<Object> pArgs, final Class<?>[] pTypes) {

			final Vector<String> lTypes = new Vector<String>(pTypes.length);
			for (Class<?> lType : pTypes)
				lTypes.add(lType.getName());

			final Hashtable<String, Object> lRPC = new Hashtable<String, Object>(5);
			lRPC.put("ElemType", Constants.sElemTyp);
			lRPC.put("M", pMethod);
			lRPC.put(Constants.sInterface, pInterface);
			lRPC.put(Constants.sParameters, pArgs);
			lRPC.put(Constants.sParameterTypes, lTypes);

			return lRPC;
		}

		private Integer proxyHashCode(Object pProxy) {

			return new Integer(System.identityHashCode(pProxy));
		}

		private Boolean proxyEquals(Object pProxy, Object pOther) {

			return (pProxy == pOther ? Boolean.TRUE : Boolean.FALSE);
		}

		private String proxyToString(Object pProxy) {

			// pProxy.hashCode() goes back through invoke to proxyHashCode, so the text ends with
			// the identity hash in hex.
			return pProxy.getClass().getName() + '@'
					+ Integer.toHexString(pProxy.hashCode());
		}
	}



    private class StateFullRPCInvoker extends RPCInvoker {

        /**
         * Server-side bean id. It is null before create succeeds and after remove succeeds, and
         * makeRPC adds it only when it is set.
         */
        private String iID;

        StateFullRPCInvoker() {

            super();
            iID = null;
        }

        /**
         * Runs while iID is still null, so this request carries no bean id. If it fails, iID stays
         * null and later calls go out without an id.
         */
        private void create(String pInterface) {

            Hashtable<String, Object> lRPC = makeRPC(Constants.sCreateBean, pInterface, new Vector<Object>(0),
                    new Class<?>[] {});
            try {
                iID = (String) iSrv.RPC(lRPC);
            } catch (BG_EException lE) {
                throw new RPCException(lE);
            } catch (Exception lE) {
                throw new RPCException(lE);
            }
        }

        private void remove(String pInterface) {

            Hashtable<String, Object> lRPC = makeRPC(Constants.sRemoveBean, pInterface, new Vector<Object>(0),
                    new Class<?>[] {});
            try {
                iSrv.RPC(lRPC);
                iID = null;
            } catch (BG_EException lE) {
                throw new RPCException(lE);
            } catch (Exception lE) {
                throw new RPCException(lE);
            }
        }

        /**
         * Adds the bean id under sBeanID to each request this handler builds, including the remove
         * request.
         */
        @Override
        protected Hashtable<String, Object> makeRPC(final String pMethod, final String pInterface,
                final Vector<Object> pArgs, final Class<?>[] pTypes) {

            Hashtable<String, Object> lRPC = super.makeRPC(pMethod, pInterface, pArgs, pTypes);
            if (iID != null) {

                lRPC.put(Constants.sBeanID, iID);
            }
            return lRPC;
        }
    }

    private class StateLessRPCInvoker extends RPCInvoker
    {
        StateLessRPCInvoker( ) {

            super();
        }
    }
}
