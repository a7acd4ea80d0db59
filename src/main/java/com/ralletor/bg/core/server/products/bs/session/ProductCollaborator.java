/*
 * Declares hooks called on job and customer lifecycle events, plus a query for the job ids linked
 * to a job URL and a container relocation that returns an int. Creation and relocation each come
 * as a Before and After pair. A ProductInfo carries products, per-part parameter lists, expansion
 * params and the old job URL from one call to the other.
 */
package com.ralletor.bg.core.server.products.bs.session;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.products.bs.entity.ExpansionParams;
import com.ralletor.bg.core.server.products.bs.entity.Product;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**Callbacks invoked around job and customer lifecycle events.*/
public interface ProductCollaborator {
	
	Vector<String> GetLinkedJIDs(BG_TURL jobURL);

	void BeforeCustomerIsRemoved(String customerId);

	void BeforeOrderMaterialIsRemoved(String matId);

	void JobBackup(String jid, BG_TURL jobUrl);
	
	void JobRestore(String jid, BG_TURL jobUrl);
	
	int ContainerRelocated(BG_TURL oldPath, BG_TURL newPath);

	/**
	 * Can throw InUse, IsLocal, IsScattered or IsInDataZone. Otherwise the returned ProductInfo is
	 * what AfterJobIsCreated later receives together with the new jid.
	 */
	ProductInfo BeforeJobIsCreated(BG_TURL url)
			throws ProductException.InUse, ProductException.IsLocal,
			ProductException.IsScattered, ProductException.IsInDataZone;
	
	void AfterJobIsCreated(final ProductInfo pinfo, String jid);
	
	void BeforeJobIsRemoved(String jid, boolean isAnnotationOnly, BG_TURL url);

	/**
	 * Same two-phase contract as creation: the returned ProductInfo goes to AfterJobIsRelocated
	 * with the job id.
	 */
	ProductInfo BeforeJobIsRelocated(String jid, BG_TURL oldURL, BG_TURL newURL)
			throws ProductException.InUse, ProductException.IsLocal,
			ProductException.IsScattered, ProductException.IsInDataZone;
	
	void AfterJobIsRelocated(final ProductInfo pinfo, String jid);
	
	/**
	 * Header interface that is passed 
	 * between before and after methods.*/
	interface ProductInfo {
		
		List<Product> getProducts();
		
		List<List<J_TJobParamWrapper>> getPartParameters();
		
		Collection<ExpansionParams> getExpansionParams(); 
		
		BG_TURL getOldJobURL();
		
		void setOldJobURL(BG_TURL url);
	}	
}
