package com.ralletor.bg.core.server.products.bs.entity;

import java.util.List;
import java.util.Map;

/**
 * Container template for serializable objects in the BS package.
 * All packable must be serializable with a consistent identity.
 * 
 * main methods:
 * 	- constructor (with no args)
 * 	- pack: pack the constructor parameters, get(s)ters of persistent fields and call super.pack
 * 		note: persistent objects may never be packed
 * 	- upack: first: repair the identity which may have been changed by JPA (after persisting),
 * 			second: unpack the constructor parameters, set(s)ter of persistent fields and call super.unpack
 * 	- resolve: resolve any object it has a (predecessor) (from which it is the successor) or has a list of (successor) (of
 * 			which it is the predecessor)(the foreign key(s) of the other side is in the other class)
 * 		note: only persistent objects can be in the tree when recursing 
 * 
 */
public interface Packable extends Identity {
	
	/**
	 * pack and write this object to aData in the appropriate order.
	 * String parameter of the constructor go as (sub)class-pack-objects to aData.
	 * JPA parameters go to aData with a lazy as possible way, packables are put to aPackables!
	 * JPA parameters which are Lazy => only the id is put into aData.
	 * @param aData
	 * @param aPackables
	 * @param aFactory
	 * @param aIdProvider
	 */
	public void pack(List<Object> aData, List<Packable> aPackables, PackFactory aFactory, IdentityProvider aIdProvider);
	
	/**
	 * use index to get parameters from packobject and set them on the object plus unpack
	 * the identity needs to be set!
	 * @param aData
	 */
	public void unpack(List<Object> aData);
	
	/**
	 * resolve the JPA parameters if available in the map.
	 * If the parameter is Packable it is in the forest so it is in aObjectsAlreadyUnpacked.
	 * @param aData
	 * @param aObjectsAlreadyUnpacked
	 */
	public void resolve(List<Object> aData, Map<String, Packable> aObjectsAlreadyUnpacked);
	
	/**
	 * It needs to be set and not just get from a private field because it must be able to modify the Id.
	 * See the Identity class.
	 */
	public void setId(String aId);
	
}
