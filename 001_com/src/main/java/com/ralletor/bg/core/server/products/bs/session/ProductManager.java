package com.ralletor.bg.core.server.products.bs.session;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.products.bs.entity.Customer;
import com.ralletor.bg.core.server.products.bs.entity.ExpansionParams;
import com.ralletor.bg.core.server.products.bs.entity.OrderMaterial;
import com.ralletor.bg.core.server.products.bs.entity.P_TStatus;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.PartInk;
import com.ralletor.bg.core.server.products.bs.entity.PartParameter;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductParameter;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * Product, part and usage operations. Each checked ProductException subtype names one condition
 * under which the call is refused.
 */
public interface ProductManager {

	/**
	 * Adds a complete product
     * @param p                             The product to be added
     * @param detached                      Specify if product is detached
     * @return                              the added product
     * @throws ProductException.ProductNameExists
     * @throws ProductException.ProdidExists
     * @throws ProductException.CustomerNotFound
     * @throws ProductException.JobNotFound
     * @throws ProductException.IsLocal
     * @throws ProductException.IsInJob
     * @throws ProductException.NotInJob
     * @throws ProductException.DuplicateUrl
     * @throws ProductException.PartNotFound
     * @throws ProductException.PartNameExists
     * @throws ProductException.NotInDataZone
     * @throws ProductException.IsInDataZone
     * @throws ProductException.NestedDataZones
     * @throws ProductException.ConstraintViolationException
     * @throws ProductException.ParameterNotFound
     * @throws ProductException.ParameterNameExists
     * @throws ProductException.InkNotFound
     * @throws ProductException.OrderMaterialNotFound
     */
	Product addProduct(com.ralletor.bg.core.server.products.bs.entity.Product p, boolean detached) throws ProductException.ProductNameExists, ProductException.ProdidExists, ProductException.CustomerNotFound, ProductException.JobNotFound, ProductException.IsLocal, ProductException.IsInJob, ProductException.NotInJob, ProductException.DuplicateUrl, ProductException.PartNotFound, ProductException.PartNameExists, ProductException.NotInDataZone, ProductException.IsInDataZone, ProductException.NestedDataZones, ProductException.ConstraintViolationException, ProductException.ParameterNotFound, ProductException.ParameterNameExists, ProductException.InkNotFound, ProductException.OrderMaterialNotFound;

    /**
     * Imports a complete product
     * @param p                Product to be imported
     * @param detached         Specify if product is detached
     * @return                 the imported product
     * @throws ProductException.ProductNameExists
     * @throws ProductException.ProdidExists
     * @throws ProductException.CustomerNotFound
     * @throws ProductException.OrderMaterialNotFound
     * @throws ProductException.JobNotFound
     * @throws ProductException.IsLocal
     * @throws ProductException.IsInJob
     * @throws ProductException.NotInJob
     * @throws ProductException.DuplicateUrl
     * @throws ProductException.PartNameExists
     * @throws ProductException.NotInDataZone
     * @throws ProductException.IsInDataZone
     * @throws ProductException.NestedDataZones
     * @throws ProductException.ConstraintViolationException
     * @throws ProductException.ParameterNameExists
     * @throws ProductException.ExpansionParamsNotFound
     */
    Product importProduct(com.ralletor.bg.core.server.products.bs.entity.Product p, boolean detached) throws ProductException.ProductNameExists, ProductException.ProdidExists, ProductException.CustomerNotFound, ProductException.OrderMaterialNotFound, ProductException.JobNotFound, ProductException.IsLocal, ProductException.IsInJob, ProductException.NotInJob, ProductException.DuplicateUrl, ProductException.PartNameExists, ProductException.NotInDataZone, ProductException.IsInDataZone, ProductException.NestedDataZones, ProductException.ConstraintViolationException, ProductException.ParameterNameExists, ProductException.ExpansionParamsNotFound;

    /**
     * Adds an extra part to a product
     * @param pp                        The product part to be added
     * @param detached                  Specify if product is detached
     * @return                          the added product part
     * @throws ProductException.ProductNotFound
     * @throws ProductException.IsInJob
     * @throws ProductException.NotInJob
     * @throws ProductException.DuplicateUrl
     * @throws ProductException.ProductNameExists
     * @throws ProductException.PartNotFound
     * @throws ProductException.PartNameExists
     * @throws ProductException.NotInDataZone
     * @throws ProductException.IsInDataZone
     * @throws ProductException.NestedDataZones
     * @throws ProductException.ConstraintViolationException
     * @throws ProductException.ParameterNotFound
     * @throws ProductException.ParameterNameExists
     * @throws ProductException.InkNotFound
     */
	ProductPart addProductPart(com.ralletor.bg.core.server.products.bs.entity.ProductPart pp, boolean detached) throws ProductException.ProductNotFound, ProductException.IsInJob, ProductException.NotInJob, ProductException.DuplicateUrl, ProductException.ProductNameExists, ProductException.PartNotFound, ProductException.PartNameExists, ProductException.NotInDataZone, ProductException.IsInDataZone, ProductException.NestedDataZones, ProductException.ConstraintViolationException, ProductException.ParameterNotFound, ProductException.ParameterNameExists, ProductException.InkNotFound;
	
	/**
	 * Links a product (and parts) to a job
     * @param productId         The id of the product to be linked
     * @param jid               The JID to be used
     * @throws ProductException.Linked
     * @throws ProductException.ProductNotFound
     * @throws ProductException.IsLocal
     * @throws ProductException.JobNotFound
     */
    void linkProduct(String productId, String jid) throws ProductException.Linked, ProductException.ProductNotFound, ProductException.IsLocal, ProductException.JobNotFound;

	/**
	 * Links a product (and parts) to a job
	 * @param productId         The id of the product to be linked
     * @param jid               The JID to be used
     * @param quantity          The quantity of the product needed
     * @throws ProductException.Linked
     * @throws ProductException.ProductNotFound
     * @throws ProductException.IsLocal
     * @throws ProductException.JobNotFound
     */
	void linkProduct(String productId, String jid, Integer quantity) throws ProductException.Linked, ProductException.ProductNotFound, ProductException.IsLocal, ProductException.JobNotFound;

	/**
	 * Links a product (and parts) to a job
     * @param productId         The id of the product to be linked
     * @param jid               The JID to be used
     * @param quantity          The quantity of the product needed
     * @param expansionParams   The expansion parameters to be used
     * @throws ProductException.Linked
     * @throws ProductException.ProductNotFound
     * @throws ProductException.IsLocal
     * @throws ProductException.JobNotFound
     */
	void linkProduct(String productId, String jid, Integer quantity, Collection<com.ralletor.bg.core.server.products.bs.entity.ExpansionParams> expansionParams) throws ProductException.Linked, ProductException.ProductNotFound, ProductException.IsLocal, ProductException.JobNotFound;

	/**
	 * Unlinks a product (and parts) from a job.
	 * @param productId         The id of the product to be unlinked
     * @param jid               The JID to be unlinked
     * @throws ProductException.NotLinked
     * @throws ProductException.ProductNotFound
     * @throws ProductException.JobNotFound
     */
    void unlinkProduct(String productId, String jid) throws ProductException.NotLinked, ProductException.ProductNotFound, ProductException.JobNotFound;

	/**
	 * Is the a product entity loaded or a proxy
	 * @return is an object loaded
	 * @param obj object (product)
	 */
	boolean isLoaded(Object obj);

	/**
	 * Retrives the detached object of the product
     * @param productId         The id of the product
     * @return                  Detached instance of the product
     * @throws ProductException.ProductNotFound
     */
    Product loadProduct(String productId) throws ProductException.ProductNotFound;

	/**
	 * Retrives the detached object of the product, with
	 * detail level defined.
	 *
	 * @param productId               the product
	 * @param detailLevel level of detail requested 0..n
	 * @return detached instance of the product at detail level 'detailLevel'
     * @throws ProductException.ProductNotFound
	 */
    Product loadProduct(String productId, int detailLevel) throws ProductException.ProductNotFound;

	/**
	 * Retrieves the detached object of the productPart
     * @param productPartId         productPartId
     * @return                      product part
     * @throws ProductException.ProductPartNotFound
     */
    ProductPart loadProductPart(String productPartId) throws ProductException.ProductPartNotFound;

	/**
	 * Retrieves the detached object of the productPart, with
	 * detail level defined.
	 *
	 * @param productPartId    product part
	 * @param detailLevel  level of detail requested 0..n
	 * @return detached instance of the product part at detail level 'detailLevel'
     * @throws ProductException.ProductPartNotFound
	 */
    ProductPart loadProductPart(String productPartId, int detailLevel) throws ProductException.ProductPartNotFound;
	
	/**
	 * Retrieves the source inks
     * @param partId        The part id
     * @return              Vector containing all source inks
     * @throws ProductException.PartNotFound
     */
    Vector<PartInk> loadPartInks(String partId) throws ProductException.PartNotFound;

	/**
	 * Retrieves the parameters
     * @param partId           The part id
     * @return                 Collection containing all part params
     * @throws ProductException.PartNotFound
     */
    Collection<PartParameter> loadPartParameters(String partId) throws ProductException.PartNotFound;

	/**
	 * Retrieves the product parameters
     * @param productId         The product id
     * @return                  Collection containing all product params
     * @throws ProductException.ProductNotFound
     */
    Collection<ProductParameter> loadProductParameters(String productId) throws ProductException.ProductNotFound;

	/**
	 * Retrieves the customer
     * @param customerId        The customer id
     * @return                  The customer
     * @throws ProductException.CustomerNotFound
     */
    Customer loadCustomer(String customerId) throws ProductException.CustomerNotFound;

	/**
	 * Retrieves the order material
     * @param orderMaterialId       The order material id
     * @return                      The order material
     * @throws ProductException.OrderMaterialNotFound
     */
    OrderMaterial loadOrderMaterial(String orderMaterialId) throws ProductException.OrderMaterialNotFound;

	/**
	 * Merges the collection of parameters into the existing, only updates
	 * parameters with the same name as passed
     * @param partId            The part id
     * @param parameterVector   Collection with parameters
     * @throws ProductException.PartNotFound
     * @throws ProductException.ConstraintViolationException
     * @throws ProductException.ParameterNameExists
     */
    void mergePartParameters(String partId, Collection<com.ralletor.bg.core.server.products.bs.entity.PartParameter> parameterVector) throws ProductException.PartNotFound, ProductException.ConstraintViolationException, ProductException.ParameterNameExists;

	/**
	 * Merges the collection of parameters into the existing, only updates
	 * parameters with the same name as passed
     * @param productId       Product id
     * @param parameters      Product parameters
     * @throws ProductException.ProductNotFound
     * @throws ProductException.ConstraintViolationException
     * @throws ProductException.ParameterNameExists
     */
    void mergeProductParameters(String productId, Collection<com.ralletor.bg.core.server.products.bs.entity.ProductParameter> parameters) throws ProductException.ProductNotFound, ProductException.ConstraintViolationException, ProductException.ParameterNameExists;

	/**
	 * Modifies product (and parts)
     * @param p                 the product to be modified
     * @param updateParameters  whether the parameters must be updated
     * @return                  the modified product
     * @throws ProductException.ProductNotFound
     * @throws ProductException.ProductNameExists
     * @throws ProductException.ProdidExists
     * @throws ProductException.CustomerNotFound
     * @throws ProductException.ProductPartNotFound
     * @throws ProductException.PartNotFound
     * @throws ProductException.IsInJob
     * @throws ProductException.NotInJob
     * @throws ProductException.DuplicateUrl
     * @throws ProductException.PartNameExists
     * @throws ProductException.NotInDataZone
     * @throws ProductException.IsInDataZone
     * @throws ProductException.NestedDataZones
     * @throws ProductException.ConstraintViolationException
     * @throws ProductException.ParameterNotFound
     * @throws ProductException.ParameterNameExists
     * @throws ProductException.InkNotFound
     * @throws ProductException.OrderMaterialNotFound
     * @throws ProductException.ExpansionParamsNotFound
     */
	Product modifyProduct(Product p, boolean updateParameters) throws ProductException.ProductNotFound, ProductException.ProductNameExists, ProductException.ProdidExists, ProductException.CustomerNotFound, ProductException.ProductPartNotFound, ProductException.PartNotFound, ProductException.IsInJob, ProductException.NotInJob, ProductException.DuplicateUrl, ProductException.PartNameExists, ProductException.NotInDataZone, ProductException.IsInDataZone, ProductException.NestedDataZones, ProductException.ConstraintViolationException, ProductException.ParameterNotFound, ProductException.ParameterNameExists, ProductException.InkNotFound, ProductException.OrderMaterialNotFound, ProductException.ExpansionParamsNotFound;

	/**
	 * Modifies product (and parts)
     * @param p                 the product to be modified
     * @param updateParameters  whether the parameters must be updated
     * @param updateFiles       whether the files must be updated
     * @return                  the modified product
     * @throws ProductException.ProductNotFound
     * @throws ProductException.ProductNameExists
     * @throws ProductException.ProdidExists
     * @throws ProductException.CustomerNotFound
     * @throws ProductException.ProductPartNotFound
     * @throws ProductException.PartNotFound
     * @throws ProductException.IsInJob
     * @throws ProductException.NotInJob
     * @throws ProductException.DuplicateUrl
     * @throws ProductException.PartNameExists
     * @throws ProductException.NotInDataZone
     * @throws ProductException.IsInDataZone
     * @throws ProductException.NestedDataZones
     * @throws ProductException.ProductUsageNotFound
     * @throws ProductException.ConstraintViolationException
     * @throws ProductException.ParameterNotFound
     * @throws ProductException.ParameterNameExists
     * @throws ProductException.InkNotFound
     * @throws ProductException.OrderMaterialNotFound
     * @throws ProductException.ExpansionParamsNotFound
     */
	Product modifyProduct(Product p, boolean updateParameters, boolean updateFiles) throws ProductException.ProductNotFound, ProductException.ProductNameExists, ProductException.ProdidExists, ProductException.CustomerNotFound, ProductException.ProductPartNotFound, ProductException.PartNotFound, ProductException.IsInJob, ProductException.NotInJob, ProductException.DuplicateUrl, ProductException.PartNameExists, ProductException.NotInDataZone, ProductException.IsInDataZone, ProductException.NestedDataZones, ProductException.ProductUsageNotFound, ProductException.ConstraintViolationException, ProductException.ParameterNotFound, ProductException.ParameterNameExists, ProductException.InkNotFound, ProductException.OrderMaterialNotFound, ProductException.ExpansionParamsNotFound;

	/**
	 * Modify multiple products
     * @param productIds        collection containing all product id's
     * @param p                 the product to be modified
     * @param updateParameters  the parameters that must be updated
     * @return                  the modified products
     * @throws ProductException.ProductNotFound
     * @throws ProductException.ParameterNotFound
     * @throws ProductException.ParameterNameExists
     * @throws ProductException.InkNotFound
     */
	List<com.ralletor.bg.core.server.products.bs.entity.Product> modifyProducts(List<String> productIds, Product p, Object updateParameters) throws ProductException.ProductNotFound, ProductException.ParameterNotFound, ProductException.ParameterNameExists, ProductException.InkNotFound;

	/**
	 * Modifies product part
     * @param pp               product part
     * @param updateParameters whether the parameters must be updated
     * @return                 the modified product part
     * @throws ProductException.PartNotFound
     * @throws ProductException.IsInJob
     * @throws ProductException.NotInJob
     * @throws ProductException.DuplicateUrl
     * @throws ProductException.ProductPartNotFound
     * @throws ProductException.ProductNameExists
     * @throws ProductException.PartNameExists
     * @throws ProductException.NotInDataZone
     * @throws ProductException.IsInDataZone
     * @throws ProductException.NestedDataZones
     * @throws ProductException.ParameterNotFound
     * @throws ProductException.ParameterNameExists
     * @throws ProductException.InkNotFound
     * @throws ProductException.ConstraintViolationException
     */
	ProductPart modifyProductPart(ProductPart pp, boolean updateParameters) throws ProductException.PartNotFound, ProductException.IsInJob, ProductException.NotInJob, ProductException.DuplicateUrl, ProductException.ProductPartNotFound, ProductException.ProductNameExists, ProductException.PartNameExists, ProductException.NotInDataZone, ProductException.IsInDataZone, ProductException.NestedDataZones, ProductException.ConstraintViolationException, ProductException.ParameterNotFound, ProductException.ParameterNameExists, ProductException.InkNotFound;

	/**
	 * Modifies multiple product parts
     * @param productPartIds    list containing all product part id's
     * @param pp                product part
     * @param updateParameters  the parameters that must be updated
     * @return                  the modified product parts
     * @throws ProductException.ProductPartNotFound
     * @throws ProductException.ParameterNotFound
     * @throws ProductException.ParameterNameExists
     * @throws ProductException.InkNotFound
     */
	List<ProductPart> modifyProductParts(List<String> productPartIds, ProductPart pp, Object updateParameters) throws ProductException.ProductPartNotFound, ProductException.ParameterNotFound, ProductException.ParameterNameExists, ProductException.InkNotFound;

	/**
	 * Modifies a part's status
     * @param partId           the part id
     * @param status           status
     * @throws ProductException.PartNotFound
     */
	void modifyPartStatus(String partId, P_TStatus status) throws ProductException.PartNotFound;

	/**
	 * Modifies a product's status
     * @param productId       the product id
     * @param status          status
     * @throws ProductException.ProductNotFound
     */
    void modifyProductStatus(String productId, P_TStatus status) throws ProductException.ProductNotFound;

	/**
	 * Remove the product and all the links to it.
     * @param productId       the product id
     * @throws ProductException.ProductNotFound
     */
    void removeProduct(String productId) throws ProductException.ProductNotFound;

	/**
	 * Remove the list of products and all the links to them.
     * @param productIds       the product id's list
     * @throws ProductException.ProductNotFound
     */
    void removeProducts(List<String> productIds) throws ProductException.ProductNotFound;

	/**
	 * Remove the list of products and all the links to them.
	 * 
	 * @param productIds                 the product id's list
	 * @param detailLevel                requested detail level
	 * @param deleteOnVolume             whether to delete on the volume
	 * @return                           the removed products
     * @throws ProductException.ProductNotFound
     */
    List<com.ralletor.bg.core.server.products.bs.entity.Product> removeProducts(List<String> productIds, String detailLevel, boolean deleteOnVolume) throws ProductException.ProductNotFound;
	
	/**
	 * Remove the product part and all the links to it.
     * @param productPartId        the product part id
     * @throws ProductException.PartNotFound
     * @throws ProductException.ProductPartNotFound
     */
    void removeProductPart(String productPartId) throws ProductException.PartNotFound, ProductException.ProductPartNotFound;

	/**
	 * Remove the product parts from the productPartIds list
     * @param productPartIds       list containing product part ids
     * @throws ProductException.PartNotFound
     * @throws ProductException.ProductPartNotFound
     */
	void removeProductParts(List<String> productPartIds) throws ProductException.PartNotFound, ProductException.ProductPartNotFound;
	
	/**
	 * Lists all products matching the parameters in p.
	 * @param p product search parameters
	 * @return list of products that match the filter
	 */
	List<Product> listProducts(ProductFilter p);

	/**
	 * Lists all grouped products matching the parameters in p.
     * @param p                         the product filter
     * @param groupedAttributes  the attributes to group on
     * @return list of grouped products that match the filter
     */
    List<Object> listGroupedProducts(ProductFilter p,Collection<Integer> groupedAttributes);
	/**
	 * @return true when the given product is linked to the given job
     * @param productId
     * @param jid
     */
    boolean isLinked(String productId, String jid);

	/**
	 * Find the product part by URL
	 *
	 * @param url URL
	 * @return product part, null if does not exist
     */
    ProductPart getProductPartFromURL(BG_TURL url);
	
	/**
	 * Find the part belonging to the given url/folder
	 * @param url
	 * @return detached part
     */
    Part getPartFromURL(BG_TURL url);

	/**
	 * Find the part by name
	 *
	 * @param partName     the part name
	 * @return part, null if does not exist
     */
    Part getPartFromName(String partName);

	/**
	 * Find the part by name
	 *
	 * @param partName     the part name
     * @param productId    the productid
	 * @return part, null if does not exist
     */
    Part getPartFromName(String partName, String productId);
	
	/**
	 * Find the product by ProdID
	 *
	 * @param prodid prodid
	 * @return detached product, null if does not exist
     */
    Product getProductFromProdID(String prodid);

	/**
	 * Find the product by ProdID and job
	 *
	 * @param prodid prodid
     * @param jid    job id
	 * @return detached product, null if does not exist
     */
    Product getProductFromProdID(String prodid, String jid);

	/**
	 * Find the product by name
	 *
	 * @param name name
	 * @return detached product, null if does not exist
     */
    Product getProductFromName(String name);

	/**
	 * Return the product part URL
	 *
	 * @param ignoredParts list of parts to ignore
	 * @param responseIsUrl whether the response is a URL
	 * @param orderSubID box name
     * @return PUrl
     */
	String getProductPartURL(List<String> ignoredParts, boolean responseIsUrl, String orderSubID);
	
	/**
	 * Return the product part datazone URL
	 * @param ignoredParts list of parts to ignore
	 * @return productpartDataZone
     */
    String getProductPartDataZone(List<String> ignoredParts);

	/**
	 * Returns JIDs keyed by a part id. Takes no checked exception, unlike most lookups here.
	 */
	Collection<String> getJIDSFromPartID(String partID);

	/**
	 * Find the product by name and job
	 *
	 * @param name name
     * @param jid  job id
	 * @return detached product, null if does not exist
     */
    Product getProductFromName(String name, String jid);

	/**
	 * Updates an existing ExpansionParams. ExpansionParamsNotFound is thrown when there is none to
	 * update.
	 */
	void modifyExpansionParams(ExpansionParams h) throws ProductException.ExpansionParamsNotFound;
}
