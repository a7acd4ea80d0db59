package com.ralletor.bg.core.server.products.bs.session;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.entity.ProductUsage;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Declares removal and lookup operations on products, product parts, parts and product usages.
 */
public interface ProductLib {

	/**
	 * removes the specified product
	 * @param  product the product to delete
	 */
	public void removeProduct( Product product );

	/**
	 * Delete a specified product part from the product
	 * @param  product product from which the part is being deleted
	 * @param  part    the part to be deleted
	 */
	public void removeProductPart( ProductPart product, String part);

	/**
	 * Delete productusages for given product
	 * @param  usage usage for product to delete
	 */
	public void unlinkProduct( ProductUsage usage );

	public boolean removeOrphanPart(Part part);

	public List<ProductUsage> getProductUsages( BG_TURL url );
	/**
	 * The inner tables use the raw Hashtable type, so the compiler does not check their key and
	 * value types.
	 */
	public Vector<Hashtable<String,Hashtable>> debugInsideJob(String jobID);

}
