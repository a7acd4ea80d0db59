package com.ralletor.bg.core.server.products.bs.session;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.products.bs.entity.Customer;
import com.ralletor.bg.core.server.products.bs.entity.ExpansionParams;
import com.ralletor.bg.core.server.products.bs.entity.Location;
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
import com.ralletor.bg.core.server.products.bs.session.ProductException.*;

import java.util.Collection;
import java.util.List;

/**
 * Session contract for products, product parts, parts and their parameters, job links, and lookups
 * by URL, name or id. Any signature change here has to be matched by every implementation and
 * every caller.
 */
public interface ProductManager {
	/**
	 * Creates a product. Import, declared below, shares most of this exception list. Only this
	 * method declares PartNotFound, ParameterNotFound, InkNotFound and
	 * PublicParameterSettingsNotFound, and only import declares ProductExists.
	 */
	public Product addProduct(Product product, boolean root) throws ProductNameExists, ProdidExists, CustomerNotFound, JobNotFound, IsLocal, IsInJob, NotInJob, DuplicateUrl, PartNotFound, PartNameExists, NotInDataZone, IsInDataZone, NestedDataZones, ConstraintViolationException, ParameterNotFound, ParameterNameExists, InkNotFound, OrderMaterialNotFound, PublicParameterSettingsNotFound, LocationNotFound;

	/**
	 * Imports a product. (workflow = null)<br>
	 * The product can not be imported if it is already there.
	 * 
	 * @param productWFLess
	 * @param setIamClient
	 *            - do the import with the credentials of the current user.
	 * @param bImportDependencies
	 *            - if a dependency can't be found, import it anyway
	 * @throws ProductNameExists
	 * @throws ProdidExists
	 * @throws JobNotFound
	 * @throws IsLocal
	 * @throws ProductExists
	 */
	public Product importProduct(Product productWFLess, boolean setIamClient,
			boolean bImportDependencies) throws ProductNameExists, ProdidExists, CustomerNotFound, JobNotFound,
			IsLocal, IsInJob, NotInJob, DuplicateUrl, PartNameExists,
			NotInDataZone, IsInDataZone, NestedDataZones,
			ConstraintViolationException, ParameterNameExists, OrderMaterialNotFound, LocationNotFound, ProductException.ProductExists;

	/**
	 * Unlike addProduct, this declares ProductNotFound. It declares none of the customer, job,
	 * order material or location exceptions.
	 */
	public ProductPart addProductPart(ProductPart newproductpart, boolean root) throws ProductNotFound, IsInJob, NotInJob, DuplicateUrl, ProductNameExists, PartNotFound, ParameterNameExists, PartNameExists, NotInDataZone, IsInDataZone, NestedDataZones, ConstraintViolationException, ParameterNotFound, InkNotFound, PublicParameterSettingsNotFound;

	/**
	 * All three linkProduct overloads declare the same exceptions. Only the last takes expansion
	 * parameters.
	 */
	public void linkProduct(String prodid, String jid) throws Linked, ProductNotFound, IsLocal, JobNotFound;

	/**
	 * order is a boxed Integer, so callers can pass null. The contract does not say what null
	 * means.
	 */
	public void linkProduct(String prodid, String jid, Integer order) throws Linked, ProductNotFound, IsLocal, JobNotFound;

	/**
	 * Links the product to a job, adding expansion parameters at the point
	 * of linking.
	 */
	public void linkProduct(String prodid, String jid,  Integer order, Collection<ExpansionParams> eparms) throws Linked, ProductNotFound, IsLocal, JobNotFound;

	/**
	 * Declares NotLinked where linking declares Linked. It does not declare IsLocal.
	 */
	public void unlinkProduct(String prodid, String jid) throws NotLinked, ProductNotFound, JobNotFound;

	/**
	 * Takes any Object; the signature ties it to no entity type.
	 */
	public boolean isLoaded(Object obj);

	public Product loadProduct(String prodid) throws ProductNotFound;

	/**
	 * orderlineid is a primitive int, so this overload can't be called with an absent order line.
	 * The same holds for loadProductPart.
	 */
	public Product loadProduct(String prodid, int orderlineid) throws ProductNotFound;

	public ProductPart loadProductPart(String productPartId) throws ProductPartNotFound;

	public ProductPart loadProductPart(String productPartId, int orderlineid) throws ProductPartNotFound;

	public Part loadPart(String id) throws PartNotFound;

	public List<PartInk> loadPartInks(String partId) throws PartNotFound;

	public Collection<PartParameter> loadPartParameters(String partId) throws PartNotFound;

	/**
	 * Paged by offset and limit. Unlike loadPartParameters, it declares no PartNotFound.
	 */
	public Collection<PartParameter> listPartParameters(String partId, int offset, int limit);

	public Collection<PartStatusHistoryEntry> loadPartStatusHistory(String partId) throws PartNotFound;

	public Collection<ProductParameter> loadProductParameters(String prodid) throws ProductNotFound;

	/**
	 * Paged counterpart of loadProductParameters, which also declares no ProductNotFound.
	 */
	public Collection<ProductParameter> listProductParameters(String prodid, int offset, int limit);

	/**
	 * Loads the public parameter settings of a part
	 * @param partId		Id of the part for which loading has to be done
	 * @return The public settings of the part.
	 * @throws PartNotFound
	 */
	public PublicParameterSettings loadPartPublicParameterSettings(String partId) throws PartNotFound;

	public Customer loadCustomer(String cusid) throws CustomerNotFound;

	public OrderMaterial loadOrderMaterial(String omatid) throws OrderMaterialNotFound;

	public Location loadLocation(String locationId) throws LocationNotFound;

	/**
	 * Declares ParameterNameExists and ConstraintViolationException besides the not-found case, so
	 * a merge can be refused on names as well as on a missing part.
	 */
	public void mergePartParameters(String partId, Collection<PartParameter> parms) throws PartNotFound, ConstraintViolationException, ParameterNameExists;

	public void mergeProductParameters(String prodid, Collection<ProductParameter> parms) throws ProductNotFound, ConstraintViolationException, ParameterNameExists;

	/**
	 * Declares no ProductUsageNotFound; only the rvUpdate overload does.
	 */
	public Product modifyProduct(Product product, boolean root) throws ProductNotFound, ProductNameExists, ProdidExists, CustomerNotFound, ProductPartNotFound, PartNotFound, IsInJob, NotInJob, DuplicateUrl, PartNameExists, NotInDataZone, IsInDataZone, NestedDataZones, ConstraintViolationException, ParameterNotFound, ParameterNameExists, InkNotFound, OrderMaterialNotFound, ExpansionParamsNotFound, PublicParameterSettingsNotFound, LocationNotFound;

	/**
	 * @params rvUpdate, true if the product is to be modified even if it is
	 * part of a job
	 */
	public Product modifyProduct(Product product, boolean root, boolean rvUpdate) throws ProductNotFound, ProductNameExists, ProdidExists, CustomerNotFound, ProductPartNotFound, PartNotFound, IsInJob, NotInJob, DuplicateUrl, PartNameExists, NotInDataZone, IsInDataZone, NestedDataZones, ProductUsageNotFound, ConstraintViolationException, ParameterNotFound, ParameterNameExists, InkNotFound, OrderMaterialNotFound, ExpansionParamsNotFound, PublicParameterSettingsNotFound, LocationNotFound;

	/**
	 * Modifies a set of products, using the given product as a prototype
	 * of the properties to apply.
	 */
	public List<Product> modifyProducts(List<String> productNlps, Product product, Object notused) throws ProductNotFound, ParameterNotFound, ParameterNameExists, InkNotFound, PublicParameterSettingsNotFound;

	/**
	 * Single-part counterpart of modifyProductParts. It declares a wider exception list than the
	 * bulk form.
	 */
	public ProductPart modifyProductPart(ProductPart productpart, boolean isnewcustomer) throws PartNotFound, IsInJob, NotInJob, DuplicateUrl, ProductPartNotFound, ProductNameExists, PartNameExists, NotInDataZone, IsInDataZone, NestedDataZones, ConstraintViolationException, ParameterNotFound, ParameterNameExists, InkNotFound, PublicParameterSettingsNotFound;

	/**
	 * Bulk form for parts. It has the same trailing Object parameter as modifyProducts and
	 * declares no PartNotFound.
	 */
	public List<ProductPart> modifyProductParts(List<String> productPartNlps, ProductPart productpart, Object notused) throws ProductPartNotFound, ParameterNotFound, ParameterNameExists, InkNotFound, PublicParameterSettingsNotFound;

	public void modifyPartStatus(String partId, P_TStatus status) throws PartNotFound;

	public void modifyProductStatus(String prodid, P_TStatus status) throws ProductNotFound;

	public void removeProduct(String prodid) throws ProductNotFound;

	public void removeProducts(List<String> prodidList) throws ProductNotFound;

	/**
	 * Only this removal overload returns something, a List<Product>; it also takes a jid and the
	 * deleteonlylinks flag.
	 */
	public List<Product> removeProducts(List<String> prodidList, String jid, boolean deleteonlylinks) throws ProductNotFound;

	/**
	 * Declares both PartNotFound and ProductPartNotFound, like the list form below.
	 */
	public void removeProductPart(String partId) throws PartNotFound, ProductPartNotFound;

	public void removeProductParts(List<String> partIdList) throws PartNotFound, ProductPartNotFound;

	public List<Product> listProducts(ProductFilter flt);

	/**
	 * Elements are typed only as Object, so callers must cast each one.
	 */
	public List<Object> listGroupedProducts(ProductFilter flt, Collection<Integer> groups);

	/**
	 * Returns a plain boolean and declares no not-found exception for the product or the job.
	 */
	public boolean isLinked(String prodid, String jid);

	/**
	 * Despite the name, this returns a list of products rather than a boolean. It takes a
	 * data-zone URL.
	 */
	public List<Product> isInDataZone(BG_TURL prodpartdatazone);

	/**
	 * The URL, name and prodid lookups declare no exception, unlike the load methods above.
	 */
	public ProductPart getProductPartFromURL(BG_TURL url);

	public Part getPartFromURL(BG_TURL url);

	public Part getPartFromName(String name);

	/**
	 * Each lookup by name or prodid also has an overload that takes a jid.
	 */
	public Part getPartFromName(String name, String jid);

	public Product getProductFromProdID(String prodid);

	public Product getProductFromProdID(String prodid, String jid);

	public Product getProductFromName(String name);

	public Product getProductFromName(String name, String jid);

	public String getProductPartURL(List<String> productPartNlp, boolean bunique, String jidProduction);

	/**
	 * Same as the overload above plus jidSpl. Both take the bunique flag.
	 */
	public String getProductPartURL(List<String> productPartNlp, boolean bunique, String jidProduction, String jidSpl);

	public String getProductPartDataZone(List<String> productPartNlp);

	/**
	 * Returns job ids as plain strings.
	 */
	public Collection<String> getJIDSFromPartID(String partId);

	/**
	 * Declares only ExpansionParamsNotFound.
	 */
	public void modifyExpansionParams(ExpansionParams eparm) throws ExpansionParamsNotFound;

	/**
	 * Modify a part. The part may not be WorkFlow dependent.
	 * Part may be closed, part may not be in a dataZone.
	 * Each part-sharing product must check Status in ('open') before
	 * calling this method.

	 *
	 * @param newPart new values of part
	 * @param setIamClient if true then new Part will be owned by current user
	 *            (by whom modifyPart()) was called.
	 * @postcondition returns part that was modified. will never be null.
	 * @throws PartNameExists
	 * @throws PartNotFound
	 */
	public Part modifyPart(Part newPart, boolean setIamClient) throws PartNameExists, PartNotFound, IsInJob, NotInJob, DuplicateUrl, NotInDataZone, IsInDataZone, NestedDataZones, ParameterNotFound, ParameterNameExists, InkNotFound, PublicParameterSettingsNotFound, ConstraintViolationException;

	/**
	 * Gets all productParts that belong to one workflow.
	 * @param wfID
	 * @return never null.
	 */
	public Collection<ProductPart> findProductPartsbyWFID(String wfID);

	/**
	 * Modifies productUsage. Note that "key fields" as expansion order and job-id can't be modified
	 * @throws ProductUsageNotFound
	 */
	public void modifyProductUsage(ProductUsage productUsage) throws ProductUsageNotFound;

	/**
	 * Removes a productParameter. All productParameters with parameterName will be deleted regardless the respective category.
	 * @param prodId Id of the corresponding product
	 * @param name Name of the productParameter to remove
	 * @return boolean value indicating whether the operation succeeded or not.
	 */
	public boolean removeProductParameter(String prodId, String name);

	/**
	 * Removes a partParameter according to the given parameters combination.
	 * This combination can be either a partParameterName or a category or both.
	 * @param partId Id of the corresponding part
	 * @param partParameterName Name of the partParameter to remove
	 * @param category Category of the partParameter to remove
	 * @return boolean value indicating whether the operation succeeded or not
	 */
	public boolean removePartParameter(String partId, String partParameterName, String category);
}
