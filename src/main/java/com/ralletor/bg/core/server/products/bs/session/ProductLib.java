package com.ralletor.bg.core.server.products.bs.session;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.products.bs.entity.Identity;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.entity.ProductUsage;
import com.ralletor.bg.core.server.products.bs.entity.PublicParameterSettings;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Product removal, unlinking and lookup operations.
 */
public interface ProductLib
{
	public void removeProduct(Product product);
	public void removeProductPart(ProductPart productPart, String productID);
	public void unlinkProduct(ProductUsage productUsage);
	
	/**
	 * Returns true only when no ProductPart still references the part and it was removed.
	 */
	public boolean removeOrphanPart(Part part);
	
	/**
	 * Returns at most ten usages, the most recently linked first.
	 */
	public List<ProductUsage> getProductUsages(BG_TURL url);
	
	public Vector<Hashtable<String, Hashtable>> debugInsideJob(String productUrl);
	/**
	 * Checks if the given entity is transient, i.e has not been persisted.
	 * 
	 * @param entity The entity to verify
	 * @param allowExistingInDB if true, an entity with an id is accepted as long as it is not found in the database
	 * @throws IllegalArgumentException if the entity is not transient
	 */
	public void assertTransient(Identity entity, boolean allowExistingInDB);
	
	public PublicParameterSettings findPublicParameterSettings(String uuid) throws ProductException.PublicParameterSettingsNotFound;		
	/**
	 * When object is non-null, a new value equal to it counts as unchanged.
	 */
	public void modifyPublicParameterSettings(PublicParameterSettings existingObj, PublicParameterSettings newObj, Object object, boolean force);
}
