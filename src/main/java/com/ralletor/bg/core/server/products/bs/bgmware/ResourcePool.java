package com.ralletor.bg.core.server.products.bs.bgmware;

import com.ralletor.bg.core.server.gen.db.DB_TResourcePool;

/**
 * Typed pool over DB_TResourcePool. Resources are built with the class's no-argument constructor,
 * never expire and always pass validation.
 */
public class ResourcePool<T> extends DB_TResourcePool {

	private Class<T>   iResourceClass;
	
	/**
	 * Constructs a resource pool for the specified resource class.
	 * 
	 * @param aClass The class of the pooled resources
	 * @param aWaitingTimeout The time after which a failed checkout request is discarded
	 * @param aExpirationInterval The resource expiration interval
	 * @param aMaxResources The maximum resource pool size 
	 */
	public ResourcePool(Class<T> aClass, long aWaitingTimeout, int aExpirationInterval, int aMaxResources) {
		super(aWaitingTimeout, aExpirationInterval, aMaxResources);
		iResourceClass = aClass;
	}
	
	// Checkout of a resource to use
	public T get() {
		// Unchecked cast. Resources come from CreateResource or release, and both are typed T.
		return (T) CheckOut();
	}
	
	// Checkin of a resource to reuse
	public void release(T aResource) {
		CheckIn(aResource);
	}

	@Override
	public T CreateResource() {
		T resource = null;
		try {
			// Needs an accessible no-argument constructor. A failure is rethrown unchecked.
			resource = iResourceClass.newInstance();
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return resource;
	}

	@Override
	public void ExpireResource(Object arg0) {
		// nothing to expire		
	}

	@Override
	public boolean ValidateResource(Object arg0) {
		// always valid
		return true;
	}

}
