/*
 * Product service that forwards link and removal requests to a remote ProductManager and
 * rebroadcasts event-broker messages as product events. On first use it creates a P_TProxy to the
 * host returned by Finder. From that proxy it creates a single ProductManager under
 * mProductManagerLock, while queries are created fresh on each call. The constructor registers a
 * filter for "BSProducts" messages and a handler that rebuilds each message with
 * Utils.reconstructEvent and hands the non-null results to fireEvent. close cancels the proxy
 * connection, drops the manager and detaches the handler from the broker.
 */
package com.ralletor.bg.core.server.products.bs.base;

import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.products.api.IProduct;
import com.ralletor.bg.core.server.products.api.IProductFilter;
import com.ralletor.bg.core.server.products.api.IProductPart;
import com.ralletor.bg.core.server.products.api.ProductEvent;
import com.ralletor.bg.core.server.products.api.ProductEventListener;
import com.ralletor.bg.core.server.products.base.IProductList;
import com.ralletor.bg.core.server.products.base.IProductListObserver;
import com.ralletor.bg.core.server.products.base.IProducts;
import com.ralletor.bg.core.server.products.bs.bgmware.P_TProxy;
import com.ralletor.bg.core.server.products.bs.bgmware.Utils;
import com.ralletor.bg.core.server.products.bs.entity.Identity;
import com.ralletor.bg.core.server.products.bs.event.AbstractEvent;
import com.ralletor.bg.core.server.products.bs.session.ProductFilter;
import com.ralletor.bg.core.server.products.bs.session.ProductManager;
import com.ralletor.bg.core.server.products.bs.session.ProductQuery;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Vector;

public class BSProducts implements IProducts {

	/**
	 * Keeps listeners in insertion order with no duplicates, which is the order fireEvent notifies
	 * them in.
	 */
	private LinkedHashSet<ProductEventListener> mListeners = new LinkedHashSet<ProductEventListener>();
	private ProductManager mProductManager;
	/**
	 * Guards lazy creation of mProductManager; it is separate from the instance monitor that the
	 * listener methods use.
	 */
	private Object mProductManagerLock = new Object();
	private P_TProxy mProxy;
	private BG_TEBListener mEventBroker;
	private EventBrokerHandler mEventBrokerHandler;
	
	public BSProducts() throws Exception {
		mEventBroker = Finder.getEBListener();
			
		// construct a filter collection
		@SuppressWarnings("unchecked")
		Hashtable tFilter = new Hashtable();
			
		// exact specification of event fields to be filtered for
		tFilter.put("Type", "BSProducts");
		mEventBroker.AddFilter(tFilter);
		
		// Incoming broker messages reach fireEvent through this handler.
		mEventBrokerHandler = new EventBrokerHandler();
		mEventBroker.AddEBListener(mEventBrokerHandler);
	}

	public synchronized void addEventListener(ProductEventListener pListener) {
		// Removing before adding moves a listener that is already registered to the end, since
		// LinkedHashSet.add alone keeps its old position.
		mListeners.remove(pListener);
		mListeners.add(pListener);
	}
	
	public synchronized void removeEventListener(ProductEventListener pListener) {
		mListeners.remove(pListener);
	}

	public void linkProduct(IProduct pProduct, String pSourceId) throws Exception {
		getProductManager().linkProduct(pProduct.getId(), pSourceId);
	}

	public IProductList listProducts(IProductFilter pFilter, IProductListObserver pCallback) throws Exception {
		// The filter must be a ProductFilter, because the cast fails for other IProductFilter
		// types.
		return new ProductList(this, (ProductFilter)pFilter, pCallback);
	}

	public void removeProduct(IProduct pProduct) throws Exception {
		getProductManager().removeProduct(pProduct.getId());
	}

	public void removeProducts(Collection<? extends IProduct> pProducts) throws Exception {
		// Each element must be an Identity, because getIds casts every element to read its id.
		getProductManager().removeProducts(getIds(pProducts));
	}

	public void removeProductPart(IProductPart pProductPart) throws Exception {
		getProductManager().removeProductPart(pProductPart.getId());
	}

	public void removeProductParts(Collection<? extends IProductPart> pProductParts) throws Exception {
		getProductManager().removeProductParts(getIds(pProductParts));
	}

	public void unlinkProduct(IProduct pProduct, String pSourceId) throws Exception {
		getProductManager().unlinkProduct(pProduct.getId(), pSourceId);
	}
	
	public ProductManager getProductManager() throws Exception {
		synchronized (mProductManagerLock) {
			if (mProductManager == null) {
				mProductManager = getProxy().createProductManager();
			}
			return mProductManager;
		}
	}
	
	/**
	 * Creates a new query on every call; the caller passes it back to removeProductQuery when
	 * done.
	 */
	public ProductQuery getProductQuery() throws Exception {
		synchronized (mProductManagerLock) {
			return getProxy().createProductQuery();
		}
	}
	
	public void removeProductQuery(ProductQuery pProductQuery) throws Exception {
		getProxy().removeProductQuery(pProductQuery);
	}

	public void close() {
		// The proxy is cleared, so a later getProxy call opens a new connection and creates a new
		// manager.
		if (mProxy != null) {
			mProxy.CancelConnection();
			mProxy = null;
			synchronized (mProductManagerLock) {
				mProductManager = null;
			}
		}
		mEventBroker.RemoveEBListener(mEventBrokerHandler);
		mEventBrokerHandler = null;
		mEventBroker = null;
	}

	public synchronized void fireEvent(ProductEvent pEvent) {
		// Copies the listeners to an array so that a listener which adds or removes listeners
		// during onEvent does not disturb the loop.
		ProductEventListener[] listenerArray = new ProductEventListener[mListeners.size()];
		listenerArray = mListeners.toArray(listenerArray);

		for (ProductEventListener listener : listenerArray) {
			listener.onEvent(pEvent);
		}
	}
	
	private P_TProxy getProxy() throws Exception {
		if (mProxy == null) {
			mProxy = new P_TProxy(Finder.getHost());
		}
		return mProxy;
	}
	
	private Vector<String> getIds(Collection<?> pProducts) {
		Vector<String> ids = new Vector<String>();
		for (Object identity : pProducts) {
			ids.add(((Identity) identity).getId());
		}
		return ids;
	}
	
	private class EventBrokerHandler implements EB_IHandler {
		@Override
		public void HandleEvent(Hashtable<?, ?> pEventDesc) {
			// Messages that reconstructEvent cannot turn into an event (it returns null) are
			// dropped.
			AbstractEvent event = Utils.reconstructEvent(pEventDesc);
			if (event != null) {
				fireEvent(event);
			}
		}
	}
}
