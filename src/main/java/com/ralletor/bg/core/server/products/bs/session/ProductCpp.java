/*
 * Declares lookups that return products, parts and product-parts as loosely typed Hashtable or Map
 * records keyed by field names. Records are found by job URL, name, external product id or
 * internal id, and the interface also covers a part status update and a part ink listing. Each
 * deprecated name or prodid lookup has an overload that also takes a job id.
 */
package com.ralletor.bg.core.server.products.bs.session;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**Product and part lookups returned as Hashtable/Map structures. */
public interface ProductCpp {

	List<Hashtable> GetLinkedProductPartsOfJob(String jid);

	Hashtable GetProductPartFromURL(BG_TURL jobURL);
	Hashtable GetProductPartFromURL(BG_TURL jobURL, boolean detailed);

	Hashtable GetPartFromURL(BG_TURL jobURL);
	Hashtable GetPartFromURL(BG_TURL jobURL, boolean detailed);

	@Deprecated
	Hashtable GetProductFromName(String productName);

	Hashtable GetProductFromName(String productName, String jid);
	
	@Deprecated
	Hashtable GetProductFromProdId(String productExternalId);
	
	Hashtable GetProductFromProdId(String productExternalId, String jid);

	Hashtable GetPartFromName(String partName);

	Hashtable LoadProductPart(String ppid);

	Map<String, String> LoadPartParameters(String pid);

	Map<String, String> LoadProductParameters(String pid);

	void ModifyPartStatus(String pdi,
			String status, String username, String notes) throws ProductException.PartNotFound;

	List<Map<String, Object>> LoadPartInks(String pid)
			throws ProductException.PartNotFound;
}
