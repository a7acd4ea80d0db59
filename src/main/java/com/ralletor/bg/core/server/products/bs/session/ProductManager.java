/*
 * Declares the operations for adding, importing, loading, modifying, linking and removing
 * products, their product parts and parts, along with lookups of customers, order materials,
 * parameters, inks, status history and job ids. Whole entities go in for add and modify calls and
 * come back as results, while loads, links and removals take string ids, with a jid for the job
 * side of a link. Failures are reported through checked exceptions nested in ProductException, and
 * each throws clause lists which of them a call may raise.
 */
package com.ralletor.bg.core.server.products.bs.session;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.products.bs.entity.Customer;
import com.ralletor.bg.core.server.products.bs.entity.ExpansionParams;
import com.ralletor.bg.core.server.products.bs.entity.OrderMaterial;
import com.ralletor.bg.core.server.products.bs.entity.P_TStatus;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.PartInk;
import com.ralletor.bg.core.server.products.bs.entity.PartParameter;
import com.ralletor.bg.core.server.products.bs.entity.PartStatusHistoryEntry;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductParameter;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.entity.ProductUsage;
import com.ralletor.bg.core.server.products.bs.entity.PublicParameterSettings;
import com.ralletor.bg.core.server.products.bs.session.ProductException.ConstraintViolationException;
import com.ralletor.bg.core.server.products.bs.session.ProductException.CustomerNotFound;
import com.ralletor.bg.core.server.products.bs.session.ProductException.DuplicateUrl;
import com.ralletor.bg.core.server.products.bs.session.ProductException.ExpansionParamsNotFound;
import com.ralletor.bg.core.server.products.bs.session.ProductException.InkNotFound;
import com.ralletor.bg.core.server.products.bs.session.ProductException.IsInDataZone;
import com.ralletor.bg.core.server.products.bs.session.ProductException.IsInJob;
import com.ralletor.bg.core.server.products.bs.session.ProductException.IsLocal;
import com.ralletor.bg.core.server.products.bs.session.ProductException.JobNotFound;
import com.ralletor.bg.core.server.products.bs.session.ProductException.Linked;
import com.ralletor.bg.core.server.products.bs.session.ProductException.NestedDataZones;
import com.ralletor.bg.core.server.products.bs.session.ProductException.NotInDataZone;
import com.ralletor.bg.core.server.products.bs.session.ProductException.NotInJob;
import com.ralletor.bg.core.server.products.bs.session.ProductException.NotLinked;
import com.ralletor.bg.core.server.products.bs.session.ProductException.OrderMaterialNotFound;
import com.ralletor.bg.core.server.products.bs.session.ProductException.ParameterNameExists;
import com.ralletor.bg.core.server.products.bs.session.ProductException.ParameterNotFound;
import com.ralletor.bg.core.server.products.bs.session.ProductException.PartNameExists;
import com.ralletor.bg.core.server.products.bs.session.ProductException.PartNotFound;
import com.ralletor.bg.core.server.products.bs.session.ProductException.ProdidExists;
import com.ralletor.bg.core.server.products.bs.session.ProductException.ProductNameExists;
import com.ralletor.bg.core.server.products.bs.session.ProductException.ProductNotFound;
import com.ralletor.bg.core.server.products.bs.session.ProductException.ProductPartNotFound;
import com.ralletor.bg.core.server.products.bs.session.ProductException.ProductUsageNotFound;
import com.ralletor.bg.core.server.products.bs.session.ProductException.PublicParameterSettingsNotFound;

import java.util.Collection;
import java.util.List;

public interface ProductManager {
    
	/**
	 * Returns a Product instead of void. The throws clause covers names, prodid, customer, job,
	 * URLs, data zones, parameters, inks, order material and public parameter settings.
	 */
	public Product addProduct(Product product, boolean data) throws ProductNameExists, ProdidExists, CustomerNotFound, JobNotFound, IsLocal, IsInJob, NotInJob, DuplicateUrl, PartNotFound, PartNameExists, NotInDataZone, IsInDataZone, NestedDataZones, ConstraintViolationException, ParameterNotFound, ParameterNameExists, InkNotFound, OrderMaterialNotFound, PublicParameterSettingsNotFound;

	/**
	 * Declares fewer failures than addProduct: PartNotFound, ParameterNotFound, InkNotFound and
	 * PublicParameterSettingsNotFound are absent, so callers of an import need not handle them.
	 */
	public Product importProduct(Product product, boolean data) throws ProductNameExists, ProdidExists, CustomerNotFound, JobNotFound, IsLocal, IsInJob, NotInJob, DuplicateUrl, PartNameExists, NotInDataZone, IsInDataZone, NestedDataZones, ConstraintViolationException, ParameterNameExists, OrderMaterialNotFound;

	/**
	 * Unlike addProduct this may throw ProductNotFound. It declares no CustomerNotFound,
	 * JobNotFound, IsLocal, ProdidExists or OrderMaterialNotFound.
	 */
	public ProductPart addProductPart(ProductPart productPart, boolean data) throws ProductNotFound, IsInJob, NotInJob, DuplicateUrl, ProductNameExists, PartNotFound, PartNameExists, NotInDataZone, IsInDataZone, NestedDataZones, ConstraintViolationException, ParameterNotFound, ParameterNameExists, InkNotFound, PublicParameterSettingsNotFound;

	/**
	 * All three linkProduct overloads declare the same four exceptions, with Linked among them.
	 * They differ only in the extra amount, or the component count and expansion parameters, that
	 * they take.
	 */
	public void linkProduct(String productId, String jid) throws Linked, ProductNotFound, IsLocal, JobNotFound;

	/**
	 * The amount is a boxed Integer, so null is a legal argument at the type level.
	 */
	public void linkProduct(String productId, String jid, Integer amount) throws Linked, ProductNotFound, IsLocal, JobNotFound;

	/**
	 * ExpansionParams is also the argument type of modifyExpansionParams.
	 */
	public void linkProduct(String productId, String jid, Integer nrComps, Collection<ExpansionParams> epCollection) throws Linked, ProductNotFound, IsLocal, JobNotFound;

	/**
	 * Declares NotLinked as the counterpart to Linked from linkProduct, and drops IsLocal from the
	 * declared failures.
	 */
	public void unlinkProduct(String productId, String jid) throws NotLinked, ProductNotFound, JobNotFound;

	/**
	 * Takes any Object and declares no checked exception, so the signature accepts every entity
	 * type this interface returns.
	 */
	public boolean isLoaded(Object object);

	public Product loadProduct(String productId) throws ProductNotFound;

	/**
	 * Adds only the int fetchFlags to the one-argument form, and both forms declare
	 * ProductNotFound.
	 */
	public Product loadProduct(String productId, int fetchFlags) throws ProductNotFound;

	public ProductPart loadProductPart(String productPartId) throws ProductPartNotFound;

	/**
	 * Follows the same pairing as loadProduct: an optional fetchFlags int, with
	 * ProductPartNotFound as the declared failure.
	 */
	public ProductPart loadProductPart(String productPartId, int fetchFlags) throws ProductPartNotFound;

	public Part loadPart(String partId) throws PartNotFound;
	
	/**
	 * Returns a List, unlike the Collection returned by the other part loads, so index access and
	 * element order are available to callers.
	 */
	public List<PartInk> loadPartInks(String partId) throws PartNotFound;

	public Collection<PartParameter> loadPartParameters(String partId) throws PartNotFound;

	/**
	 * Paged by offset and limit. Unlike loadPartParameters it declares no PartNotFound, so this
	 * path gives no checked failure for a part id.
	 */
	public Collection<PartParameter> listPartParameters(String partId, int offset, int limit);

	public Collection<PartStatusHistoryEntry> loadPartStatusHistory(String partId) throws PartNotFound;

	public Collection<ProductParameter> loadProductParameters(String productId) throws ProductNotFound;

	/**
	 * Has the same paging shape as listPartParameters, again without the ProductNotFound that
	 * loadProductParameters declares.
	 */
	public Collection<ProductParameter> listProductParameters(String productId, int offset, int limit);
	
	public PublicParameterSettings loadPartPublicParameterSettings(String partId) throws PartNotFound;

	public Customer loadCustomer(String customerId) throws CustomerNotFound;

	public OrderMaterial loadOrderMaterial(String orderMaterialId) throws OrderMaterialNotFound;

	/**
	 * Merges parameters into a part.
	 * 
	 * @param partId
	 * @param parameters
	 */
	public void mergePartParameters(String partId, Collection<PartParameter> parameters) throws PartNotFound, ConstraintViolationException, ParameterNameExists;
	/**
	 * Merges parameters into a product.
	 * 
	 * @param productId
	 * @param parameters
	 */
	public void mergeProductParameters(String productId, Collection<ProductParameter> parameters) throws ProductNotFound, ConstraintViolationException, ParameterNameExists;

	public Product modifyProduct(Product product, boolean data) throws ProductNotFound, ProductNameExists, ProdidExists, CustomerNotFound, ProductPartNotFound, PartNotFound, IsInJob, NotInJob, DuplicateUrl, PartNameExists, NotInDataZone, IsInDataZone, NestedDataZones, ConstraintViolationException, ParameterNotFound, ParameterNameExists, InkNotFound, OrderMaterialNotFound, ExpansionParamsNotFound, PublicParameterSettingsNotFound;

	/**
	 * Adds the ensureConsistency flag. It is the only modifyProduct form whose throws clause
	 * includes ProductUsageNotFound.
	 */
	public Product modifyProduct(Product product, boolean data, boolean ensureConsistency) throws ProductNotFound, ProductNameExists, ProdidExists, CustomerNotFound, ProductPartNotFound, PartNotFound, IsInJob, NotInJob, DuplicateUrl, PartNameExists, NotInDataZone, IsInDataZone, NestedDataZones, ProductUsageNotFound, ConstraintViolationException, ParameterNotFound, ParameterNameExists, InkNotFound, OrderMaterialNotFound, ExpansionParamsNotFound, PublicParameterSettingsNotFound;

	/**
	 * Takes a list of ids with a single Product and returns a list of products. productSetter is
	 * typed as Object, so nothing at compile time limits what is passed. It declares far fewer
	 * failures than modifyProduct, with no name, prodid or customer exceptions.
	 */
	public List<Product> modifyProducts(List<String> productIds, Product product, Object productSetter) throws ProductNotFound, ParameterNotFound, ParameterNameExists, InkNotFound, PublicParameterSettingsNotFound;
	
	/**
	 * Declares the same failures as addProductPart, except that ProductPartNotFound takes the
	 * place of ProductNotFound.
	 */
	public ProductPart modifyProductPart(ProductPart productPart, boolean data) throws PartNotFound, IsInJob, NotInJob, DuplicateUrl, ProductPartNotFound, ProductNameExists, PartNameExists, NotInDataZone, IsInDataZone, NestedDataZones, ConstraintViolationException, ParameterNotFound, ParameterNameExists, InkNotFound, PublicParameterSettingsNotFound;

	/**
	 * Modifies the product parts with the given ids.
	 * 
	 * @param partIds The partIds that should be modified.
	 * @param productPartSetter The productPart filled with the information to set to the productparts in question
	 * @param fill Object fill flags before entering the actual product part entity 
	 * @return returns the list of product parts modified
	 * @throws ProductPartNotFound
	 * @throws ParameterNotFound
	 * @throws ParameterNameExists
	 * @throws InkNotFound
	 * @throws PublicParameterSettingsNotFound 
	 */
	public List<ProductPart> modifyProductParts(List<String> partIds, ProductPart productPartSetter, Object fill) throws ProductPartNotFound, ParameterNotFound, ParameterNameExists, InkNotFound, PublicParameterSettingsNotFound;

	/**
	 *  Modifies the status of a Part.
	 * 
	 * @param partId
	 * @param status
	 * @throws PartNotFound
	 */
	public void modifyPartStatus(String partId, P_TStatus status) throws PartNotFound;
	/**
	 * Product-level counterpart of modifyPartStatus; it takes the same P_TStatus type and declares
	 * ProductNotFound.
	 */
	public void modifyProductStatus(String productId, P_TStatus status) throws ProductNotFound;

	public void removeProduct(String productId) throws ProductNotFound;

	public void removeProducts(List<String> productIds) throws ProductNotFound;

	/**
	 * Also takes a jid and a force flag and returns the products as a list, whereas the other
	 * remove forms return nothing.
	 */
	public List<Product> removeProducts(List<String> productIds, String jid, boolean force) throws ProductNotFound;

	/**
	 * Declares both PartNotFound and ProductPartNotFound, so callers must handle both.
	 */
	public void removeProductPart(String productPartId) throws PartNotFound, ProductPartNotFound;

	public void removeProductParts(List<String> productPartIds) throws PartNotFound, ProductPartNotFound ; 

	public List<Product> listProducts(ProductFilter filter);

	/**
	 * Returns List<Object>, so the signature does not fix the element type and callers must cast.
	 */
	public List<Object> listGroupedProducts(ProductFilter productFilter, Collection<Integer> groupIndices);

	/**
	 * Answers with a boolean and no checked failure, unlike linkProduct and unlinkProduct, which
	 * raise Linked or NotLinked.
	 */
	public boolean isLinked(String productId, String jid);

	/**
	 * Declares no checked exception, unlike the load methods, and so do the name and prodid
	 * lookups below. The signature does not say what comes back for an unmatched URL.
	 */
	public ProductPart getProductPartFromURL(BG_TURL url);

	public Part getPartFromURL(BG_TURL url);

	public Part getPartFromName(String name);

	/**
	 * Each name or prodid lookup has a second form that takes a policy string; getProductPartURL
	 * also takes one.
	 */
	public Part getPartFromName(String name, String policy);

	public Product getProductFromProdID(String prodid);

	public Product getProductFromProdID(String prodid, String policy);

	public Product getProductFromName(String name);

	public Product getProductFromName(String name, String policy);

	/**
	 * @return the URL of a Products/ProductParts/Parts location according a list of names
	 */
	public String getProductPartURL(List<String> names, boolean first, String policy);
	
	/**
	 * @return the DataZone of a Products/ProductParts/Parts location according a list of names
	 */
	public String getProductPartDataZone(List<String> names);

	/**
	 * Returns plain string jids, the identifier type that linkProduct and isLinked take.
	 */
	public Collection<String> getJIDSFromPartID(String partId);

	/**
	 * Modify ExpansionParams
	 * @param ep
	 * @throws ExpansionParamsNotFound
	 */
	public void modifyExpansionParams(ExpansionParams ep) throws ExpansionParamsNotFound;

    /**
     * Part-level modify with the same data flag as modifyProduct. It returns the Part and declares
     * neither ProductNotFound nor ProductPartNotFound.
     */
    public Part modifyPart(Part part, boolean data) throws PartNameExists, PartNotFound, IsInJob, NotInJob, DuplicateUrl, NotInDataZone, IsInDataZone, NestedDataZones, ParameterNotFound, ParameterNameExists, InkNotFound, PublicParameterSettingsNotFound, ConstraintViolationException;

	/**
	 * Returns the ProductParts for a WorkFlow identifier
	 * @param wfid
	 * @return
	 */
	public Collection<ProductPart> findProductPartsbyWFID(String wfid);

	/**
	 * Modify a ProductUsage
	 * @param productUsage
	 * @throws ProductUsageNotFound
	 */
	public void modifyProductUsage(ProductUsage productUsage) throws ProductUsageNotFound;
}
