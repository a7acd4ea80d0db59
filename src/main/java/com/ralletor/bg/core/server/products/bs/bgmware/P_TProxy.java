/*
 * Hands out dynamic proxies for the product service interfaces that turn each method call into an
 * RPC request map sent through the inherited iSrv. Arguments are converted by
 * Utils.convertEntityParameter (entities become EntityBags), the map carries element type, method
 * name, interface, arguments and argument type names, and the reply is converted back using the
 * method's return type. Stateless proxies send each call independently. Query proxies first obtain
 * a bean id through a create request, add it to every later request, and must be released through
 * the matching remove method. The license answer is fetched once and cached.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class P_TProxy extends ELM_TProxy
{
	/**
	 * -1 means not yet asked, 0 false and 1 true.
	 */
	private int iIsEnabledAndHasLicense = -1;

	public P_TProxy(String bgmware) throws Exception
	{
		super(bgmware, true);
	}

	public P_TProxy(BGM_TClient bgmclient)
	{
		super(bgmclient);
	}

	/**
	 * Synchronized, so only one thread sends the lookup and others see the cached value; a failed
	 * RPC leaves -1, so the next call tries again.
	 */
	public synchronized boolean isEnabledAndHasLicense() {
		if (iIsEnabledAndHasLicense < 0) {
			Map map = new HashMap();
			map.put("ElemType", Constants.sElemTyp);
			map.put("M", Constants.sIsEnabledAndHasLicense);

			try {
				iIsEnabledAndHasLicense = ((Boolean)iSrv.RPC(map)).booleanValue() ? 1 : 0;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return iIsEnabledAndHasLicense > 0;
	}

	public ProductManager createProductManager() {
		InvocationHandler handler = new StateLessRPCInvoker();
		ProductManager manager = (ProductManager)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[]{ProductManager.class}, handler);
		return manager;
	}

	public ProductCpp createProductCpp() {
		InvocationHandler handler = new StateLessRPCInvoker();
		ProductCpp cpp = (ProductCpp)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[]{ProductCpp.class}, handler);
		return cpp;
	}

	public ProductQuery createProductQuery() {
		StateFullRPCInvoker handler = new StateFullRPCInvoker();
		ProductQuery query = (ProductQuery)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[]{ProductQuery.class}, handler);
		// Must run before the proxy is returned, since calls made without the bean id carry no
		// BeanID; a failing create throws RPCException and no proxy is returned.
		handler.create(ProductQuery.class.getName());
		return query;
	}

	public void removeProductQuery(ProductQuery query) {
		// The query must come from createProductQuery; its handler sends the remove request with
		// the stored bean id.
		StateFullRPCInvoker handler = (StateFullRPCInvoker)Proxy.getInvocationHandler(query);
		handler.remove(ProductQuery.class.getName());
	}

	public ProductCppQuery createProductCppQuery() {
		StateFullRPCInvoker handler = new StateFullRPCInvoker();
		ProductCppQuery query = (ProductCppQuery)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[]{ProductCppQuery.class}, handler);
		handler.create(ProductCppQuery.class.getName());
		return query;
	}

	public void removeProductCppQuery(ProductCppQuery query) {
		StateFullRPCInvoker handler = (StateFullRPCInvoker)Proxy.getInvocationHandler(query);
		handler.remove(ProductCppQuery.class.getName());
	}

	private abstract class RPCInvoker implements InvocationHandler {
		private List getConvertedParameters(Object[] aArgs, Class[] aArgTypes) {

			// Proxy passes null for methods without parameters, which becomes an empty parameter
			// list.
			if (aArgs == null) {
				return new ArrayList(0);
			}

			List params = new ArrayList(aArgs.length);
			for (int i = 0; i < aArgs.length; i++)	{
				Object param = Utils.convertEntityParameter(LazyPacker.get(), aArgs[i], aArgTypes[i]);
				params.add(param);
			}
			return params;
		}

		public Object invoke(Object _proxy, Method _method, Object[] _args) throws Throwable {
			Object ret = null;

			String name = _method.getName();
			// hashCode, equals and toString are answered locally with identity semantics and never
			// sent to the server.
			if (name.equals("hashCode")) {
				ret = proxyHashCode(_proxy);
			} else if (name.equals("equals")) {
				ret = proxyEquals(_proxy, _args[0]);
			} else if (name.equals("toString")) {
				ret = proxyToString(_proxy);
			} else {
				Class[] argTypes = _method.getParameterTypes();

				List params = getConvertedParameters(_args, argTypes);
				Map map = makeRPC(name, _method.getDeclaringClass().getName(), params, argTypes);

				try {
					ret = iSrv.RPC(map);
					if (ret != null) {
						// Converted using the declared return type: an EntityBag reply becomes one
						// entity for a Packable return type and a list of entities for, say, a
						// List return type.
						ret = Utils.convertEntityParameter(LazyPacker.get(), ret, _method.getReturnType());
					}
				} catch (BG_EException e) {
					// ProductException.rethrowIfProductException is tried first; if it returns
					// normally, the error is wrapped in RPCException.
					ProductException.rethrowIfProductException(e);
					throw new RPCException(e);
				} catch (Exception e) {
					throw new RPCException(e);
				}
			}
			return ret;
		}

		protected Map<String, Object> makeRPC(String aOperation, String aInterface, List<?> aParameters, Class<?>[] aParameterTypes) {
			List paramTypes = new ArrayList(aParameterTypes.length);
			for (Class cls : aParameterTypes) {
				paramTypes.add(cls.getName());
			}

			Map rpc = new HashMap(6);
			rpc.put("ElemType", Constants.sElemTyp);
			rpc.put("M", aOperation);
			rpc.put("Interface", aInterface);
			rpc.put("Parameters", aParameters);
			rpc.put("ParameterTypes", paramTypes);

			// Only these four operation names get the PZIPPED flag set to true, matched by method
			// name alone for any proxied interface.
			if (aOperation.equals("list") || aOperation.equals("listProducts")
					|| aOperation.equals("loadProductParameters") || aOperation.equals("loadPartParameters")) {
				rpc.put("PZIPPED", Boolean.TRUE);
			}
			return rpc;
		}

		// hashCode(), equals() and toString() implementation
		private Integer proxyHashCode(Object proxy) {
			return System.identityHashCode(proxy);
		}

		private Boolean proxyEquals(Object proxy, Object other) {
			return proxy == other ? Boolean.TRUE : Boolean.FALSE;
		}

		private String proxyToString(Object proxy) {
			// proxy.hashCode goes back through invoke to identityHashCode, giving the same form as
			// Object.toString.
			return proxy.getClass().getName() + '@' + Integer.toHexString(proxy.hashCode());
		}
	}

	private class StateLessRPCInvoker extends RPCInvoker {
	}

	private class StateFullRPCInvoker extends RPCInvoker {
		/**
		 * Null until create succeeds, so the create request itself carries no BeanID.
		 */
		private String iID = null;

		private void create(String aInterface) {
			Map map = makeRPC(Constants.sCreateBean, aInterface, new ArrayList(0), new Class[0]);
			try {
				iID = (String)iSrv.RPC(map);
			} catch (Exception e) {
				throw new RPCException(e);
			}
		}

		private void remove(String aInterface) {
			Map map = makeRPC(Constants.sRemoveBean, aInterface, new ArrayList(0), new Class[0]);
			try {
				iSrv.RPC(map);
				// Cleared only after a successful remove; if the RPC fails the id is kept.
				iID = null;
			} catch (Exception e) {
				throw new RPCException(e);
			}
		}

		protected Map<String, Object> makeRPC(String aOperation, String aInterface, List<?> aParameters, Class<?>[] aParameterTypes) {
			Map map = super.makeRPC(aOperation, aInterface, aParameters, aParameterTypes);
			if (iID != null) {
				map.put("BeanID", iID);
			}
			return map;
		}
	}
}
