/*
 * Implements the product catalogue operations on a JPA entity manager: creating, importing,
 * modifying, linking, unlinking and removing products, with their product parts, shared parts,
 * parameters, inks, usages and expansion parameters, plus lookups and lazy-loading helpers. Most
 * public methods first load the stored entities and run their checks before changing anything:
 * unique names and product ids, part locations, existence of referenced ids and bean validation.
 * They then copy the submitted values onto the managed instances, persist new rows with generated
 * 32-digit hex ids and queue change events on the event manager. The entity manager, event
 * manager, job manager, product library, proxy provider and plug-in come in through setters and
 * must be set before any call. Deleting products, product parts, usages and orphaned parts is left
 * to the product library, and the job manager answers whether a folder lies inside a job.
 */
package com.ralletor.bg.core.server.products.bs.session;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.elm.ELM_IPlugIn;
import com.ralletor.bg.core.server.elm.ELM_TProxyProvider;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.products.bs.entity.Customer;
import com.ralletor.bg.core.server.products.bs.entity.DefaultInkSettings;
import com.ralletor.bg.core.server.products.bs.entity.ExpansionParams;
import com.ralletor.bg.core.server.products.bs.entity.Identity;
import com.ralletor.bg.core.server.products.bs.entity.Job;
import com.ralletor.bg.core.server.products.bs.entity.Laziness;
import com.ralletor.bg.core.server.products.bs.entity.LazyCustomer;
import com.ralletor.bg.core.server.products.bs.entity.LazyJob;
import com.ralletor.bg.core.server.products.bs.entity.LazyOrderMaterial;
import com.ralletor.bg.core.server.products.bs.entity.OrderMaterial;
import com.ralletor.bg.core.server.products.bs.entity.P_TStatus;
import com.ralletor.bg.core.server.products.bs.entity.Parameter;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.PartInk;
import com.ralletor.bg.core.server.products.bs.entity.PartParameter;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductParameter;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.entity.ProductUsage;
import com.ralletor.bg.core.server.products.bs.event.EventManager;
import com.ralletor.bg.core.server.products.bs.event.ExpansionParamsCreated;
import com.ralletor.bg.core.server.products.bs.event.ExpansionParamsModified;
import com.ralletor.bg.core.server.products.bs.event.ExpansionParamsRemoved;
import com.ralletor.bg.core.server.products.bs.event.PartCreated;
import com.ralletor.bg.core.server.products.bs.event.PartModified;
import com.ralletor.bg.core.server.products.bs.event.PartStatusModified;
import com.ralletor.bg.core.server.products.bs.event.ProductCreated;
import com.ralletor.bg.core.server.products.bs.event.ProductLinked;
import com.ralletor.bg.core.server.products.bs.event.ProductModified;
import com.ralletor.bg.core.server.products.bs.event.ProductPartCreated;
import com.ralletor.bg.core.server.products.bs.event.ProductPartModified;
import com.ralletor.bg.core.server.products.bs.event.ProductUsageModified;
import com.ralletor.bg.core.server.products.bs.session.ProductException.*;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.dorviza.server.utl.SN_TLocationResolver;

import java.lang.annotation.ElementType;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
import javax.persistence.Persistence;
import javax.validation.ConstraintViolation;
import javax.validation.Path;
import javax.validation.TraversableResolver;
import javax.validation.Validation;
import javax.validation.Validator;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Detached entities from callers are never persisted as they are; their values are copied onto
 * instances found through em. New rows are the exception: they are persisted directly.
 */
public class ProductManagerBean implements ProductManager {
	private static Logger logger = Logger.getLogger(ProductManagerBean.class);

	/**
	 * Lets bean validation cascade only into properties that hold real values, so it never touches
	 * Laziness placeholders that stand in for unloaded associations.
	 */
	private static class LazyTraversableResolver implements
			TraversableResolver {

		/**
		 * Reads the property by reflection, as a field or through its get accessor, and reports it
		 * as cascadable only when the value is not a Laziness instance. A null owner counts as
		 * cascadable. A reflection failure is logged and leaves the result false, so validation
		 * skips that property.
		 */
		@Override
		public boolean isCascadable(Object traversableObject,
				Path.Node traversableProperty, Class<?> rootBeanType,
				Path pathToTraversableObject, ElementType elementType) {
			if (traversableObject == null) {
				return true;
			}
			boolean isLoaded = false;
			switch (elementType) {
			case FIELD:
				try {
					Field field = traversableObject.getClass().getDeclaredField(
							traversableProperty.getName());
					field.setAccessible(true);
					// setAccessible is needed because entity fields are usually private. A null
					// field value is not a Laziness instance, so it counts as loaded.
					isLoaded = !(field.get(traversableObject) instanceof Laziness);
				} catch (NoSuchFieldException | SecurityException
						| IllegalArgumentException | IllegalAccessException e) {
					logger.error(traversableProperty.getName(), e);
				}
				break;
			case METHOD:
				try {
					// Builds the accessor name from the property name. For example, property
					// "customer" becomes getCustomer, looked up among the declared methods of the
					// runtime class.
					Method method = traversableObject.getClass()
							.getDeclaredMethod(
									"get"
											+ traversableProperty.getName()
													.substring(0, 1)
													.toUpperCase()
											+ traversableProperty.getName()
													.substring(1));
					method.setAccessible(true);
					isLoaded = !(method.invoke(traversableObject) instanceof Laziness);
				} catch (NoSuchMethodException | SecurityException
						| IllegalAccessException | IllegalArgumentException
						| InvocationTargetException e) {
					logger.error(traversableProperty.getName(), e);
				}
				break;

			default:
				// Only FIELD and METHOD can carry constraints that cascade; any other element type
				// ends validation with an exception.
				throw new IllegalArgumentException(String.valueOf(elementType));
			}
			return isLoaded;
		}

		/**
		 * Defers to the JPA persistence utility, so properties of Hibernate proxies that are not
		 * yet loaded are not read during validation.
		 */
		@Override
		public boolean isReachable(Object traversableObject,
				Path.Node traversableProperty, Class<?> rootBeanType,
				Path pathToTraversableObject, ElementType elementType) {
			return traversableObject == null
					|| Persistence.getPersistenceUtil().isLoaded(
							traversableObject, traversableProperty.getName());
		}
	}

	/**
	 * Built on the first call to getValidator and shared by all instances afterwards.
	 */
	private static Validator sValidator = null;
	private static Validator getValidator() {
		if ( sValidator == null ) {
			// Plugs the lazy-aware resolver into the default provider, so validating a partly
			// loaded product does not trigger lazy loading.
			sValidator = Validation.byDefaultProvider().configure().traversableResolver(new LazyTraversableResolver()).buildValidatorFactory().getValidator();
		}
		return sValidator;
	}

	/**
	 * Read from the system property on every call, so changing it at run time takes effect at
	 * once. When true, names and product ids must be unique across the whole database instead of
	 * within one parent job or among global products.
	 */
	private static boolean isEnforceUniqueNameAndProdId() {
		return Boolean.getBoolean("productmanager.EnforceUniqueNameAndProdId");
	}

	/**
	 * Upper bound on the number of ids a bulk modify or remove accepts; 100 unless the system
	 * property sets another integer.
	 */
	private static int getMaxObjectsPerOperation() {
		return Integer.getInteger("productmanager.MaxObjectsPerOperation", 100);
	}

	private static int getMaxProductsInList() {
		return Integer.getInteger("productmanager.MaxProductsInList", 100);
	}

	private static int getMaxGroupedProductsInList() {
		return Integer.getInteger("productmanager.MaxGroupedProductsInList", 1000);
	}

	/**
	 * Throws only the first violation reported by the validator, carrying its message and invalid
	 * value. The set has no defined order, so with several violations the one reported may vary.
	 */
	private void validate(Product product) throws ConstraintViolationException {
		Set<ConstraintViolation<Product>> result = getValidator().validate(product);
		if (!result.isEmpty()) {
			ConstraintViolation<Product> constraintViolation = result.iterator().next();
			throw new ConstraintViolationException(constraintViolation.getMessage(), constraintViolation.getInvalidValue());
		}
	}

	private void validate(ProductPart productPart) throws ConstraintViolationException {
		Set<ConstraintViolation<ProductPart>> result = getValidator().validate(productPart);
		if (!result.isEmpty()) {
			ConstraintViolation<ProductPart> constraintViolation = result.iterator().next();
			throw new ConstraintViolationException(constraintViolation.getMessage(), constraintViolation.getInvalidValue());
		}
	}

	private void validate(Parameter parameter) throws ConstraintViolationException {
		Set<ConstraintViolation<Parameter>> result = getValidator().validate(parameter);
		if (!result.isEmpty()) {
			ConstraintViolation<Parameter> constraintViolation = result.iterator().next();
			throw new ConstraintViolationException(constraintViolation.getMessage(), constraintViolation.getInvalidValue());
		}
	}

	/**
	 * Import variant: resolves the customer, keeps the stored location of parts that already
	 * exist, and gives new parts without a URL a default or template-derived location. It then
	 * adds the product, or modifies it when a row with its id exists, in both cases with hasId
	 * true so that preset ids are kept.
	 */
	@Override
	public Product importProduct(Product product, boolean createLocalFolders) throws ProductNameExists, ProdidExists, CustomerNotFound, JobNotFound, IsLocal, IsInJob, NotInJob, DuplicateUrl, PartNameExists, NotInDataZone, IsInDataZone, NestedDataZones, ConstraintViolationException, ParameterNameExists, OrderMaterialNotFound, ExpansionParamsNotFound {
		// check existing Customer
		// overwrite existing Parts
		if (product.getCusid() != null) {
			// Replaces any customer object sent by the caller with the managed one; an unknown id
			// ends the import with CustomerNotFound.
			product.setCustomer(findCustomer(product.getCusid()));
		}
		for (ProductPart productPart : product.getParts()) {
			Part part = productPart.getPart();
			if (part != null) {
				Part foundPart = null; // in Database
				// A part found in the database keeps its stored folder and file, whatever the
				// import file says.
				if ((part.getId() != null) && (foundPart = em.find(Part.class, part.getId())) != null) {
					part.setFolder(foundPart.getFolder()); // do not modify on
															// ImportProduct
					part.setFile(foundPart.getFile()); // do not modify on
														// ImportProduct

				} else {
					if (part.getURL() == null) {
						try {
							if (part.getFile() == null || part.getFile().isEmpty()) {
								part.setFile(part.getName() + ".pdf");
							}
							if (part.getFolder() == null) {
								part.setFolder(BG_TURL.FromString2("file:///"));
							}
							// The template-resolved location overrides the defaults; a null result
							// clears the file. Any exception from resolution is only logged,
							// leaving the defaults in place.
							BG_TURL location = resolveSmartProductLocation(productPart);
							if (location != null) {
								part.setFolder(location.Parent());
								part.setFile(location.FileName());
							} else {
								part.setFile(null);
							}
						} catch (Exception e) {
							logger.warn("Resolving Smart Product Location failed", e);
						}
					}
				}
			}
		}
		// check if product already exists
		try {
			// A missing id or an id not in the database means a new product; otherwise the import
			// becomes a full modify. modifyProductUsage is false there, so usages are not touched.
			if (product.getId() == null || em.find(Product.class, product.getId()) == null) {
				product = addProduct(product, createLocalFolders, true);
			} else {
				product = modifyProduct(product, createLocalFolders, false, true);
			}
		} catch (ParameterNotFound | InkNotFound | PartNotFound | ProductNotFound | ProductPartNotFound | ProductUsageNotFound e) {
			logger.error("ImportProducts failed", e);
		}
		return product;
	}

	/**
	 * Public add: any id on the product or its children marks them as persistent, so a product
	 * that already has an id is rejected.
	 */
	@Override
	public Product addProduct(Product product, boolean createLocalFolders)
			throws ProductNameExists, ProdidExists, CustomerNotFound,
			JobNotFound, IsLocal, IsInJob, NotInJob, DuplicateUrl,
			PartNotFound, PartNameExists, NotInDataZone, IsInDataZone,
			NestedDataZones, ConstraintViolationException, ParameterNotFound, ParameterNameExists,
			InkNotFound, OrderMaterialNotFound {
		return addProduct(product, createLocalFolders, false);
	}

	/**
	 * hasId false means any entity carrying an id is taken as already persistent. hasId true
	 * (import) means an entity with an id counts as persistent only when em.find locates it;
	 * otherwise it is inserted under that id. This rule recurs in the many hasId conditions below.
	 */
	private Product addProduct(Product product, boolean createLocalFolders, boolean hasId)
			throws ProductNameExists, ProdidExists, CustomerNotFound,
			JobNotFound, IsLocal, IsInJob, NotInJob, DuplicateUrl,
			PartNotFound, PartNameExists, NotInDataZone, IsInDataZone,
			NestedDataZones, ConstraintViolationException, ParameterNotFound, ParameterNameExists,
			InkNotFound, OrderMaterialNotFound {
		// The product itself must be new; otherwise IllegalArgumentException.
		assertTransient(product, hasId);

		// Uniqueness is scoped by the parent job, so a local product only clashes with products of
		// the same job, unless the global flag is set.
		if ( productExists(product.getName(), "name", null, product.getParent()) ) {
			throw new ProductNameExists(product.getName());
		}
		if ( productExists(product.getProdid(), "prodid", null, product.getParent()) ) {
			throw new ProdidExists(product.getProdid());
		}
		// A local product (one with a parent job) may be used only by its own job. A usage for
		// another job raises IsLocal; with no usage given, one for the parent job is created.
		if ( product.getParentJob() != null ) {
			if ( hasExternalUsage(product, product.getParent()) ) { // Parent attribute is not accessible
				throw new IsLocal(product.getId(), product.getParent());
			}
			// else: create automatically a ProductUsage
			if ( product.getProductUsage().isEmpty() ) {
				product.getProductUsage().add(new ProductUsage(product, product.getParentJob()));
			}
		}
		// Resolved before any change so that a missing customer, order material or job ends the
		// call without side effects. Null ids give null references.
		Customer customer = findCustomer(product.getCusid());
		OrderMaterial orderMaterial = findOrderMaterial(product.getOrderMaterialID());
		Job parentJob = findJob(product.getParent());
		assertTransient(product.getParameters(), hasId);
		checkDuplicateParameterNames(product.getParameters());
		// check parts
		HashSet<BG_TURL> checkedUrls = new HashSet<BG_TURL>();
		// addedParts holds the parts already handled, so a Part shared by several product parts is
		// checked and persisted once. existingParts maps ids to managed instances of parts that
		// are already stored.
		HashSet<Part> addedParts = new HashSet<Part>();
		HashMap<String, Part> existingParts = new HashMap<String, Part>();
		for (ProductPart productPart : product.getParts()) {
			assertTransient(productPart, hasId);
			Part part = productPart.getPart();
			// Identity of the part object decides here, relying on Part's equals and hashCode.
			if (addedParts.contains(part)) {
				continue;
			}
			Part foundPart = null; // in Database
			// Rejects a part whose name or URL collides, ignoring case, with another part earlier
			// in this product.
			checkPartExistance(addedParts, part);
			// Stored part: a rename must not clash with other part names in scope. Its location is
			// re-checked only when folder or file differ ignoring case. Its parameter and ink ids
			// must exist.
			if ( (!hasId && part.getId() != null) || (hasId && part.getId() != null && em.find(Part.class, part.getId()) != null) ) { // Reference to existing Part
				foundPart = findPart(part.getId());
				if ( !foundPart.getName().equals(part.getName()) ) {
					if ( partExists(part.getName(), "name", product.getParent()) ) {
						throw new PartNameExists(part.getName());
					}
				}
				// An unchanged location skips checkPartLocation, so the part must be added to
				// addedParts by hand; checkPartLocation adds it otherwise.
				if ( isEqualIgnoreCase(foundPart.getFolder(),part.getFolder()) && eqi(foundPart.getFile(),part.getFile()) ) { // location unchanged
					addedParts.add(part);
				} else {
					checkPartLocation(part, product, addedParts, checkedUrls, null, part.getId(), createLocalFolders);
				}
				// The managed instance is kept so that the submitted attributes can be copied onto
				// it after the product parts are persisted.
				existingParts.put(foundPart.getId(), foundPart);
				checkPartParameterExistence(part, foundPart, hasId);
				checkPartInkExistence(part, foundPart, hasId);
			} else {
				// Part to add
				if ( partExists(part.getName(), "name", product.getParent()) ) {
					throw new PartNameExists(part.getName());
				}
				checkPartLocation(part, product, addedParts, checkedUrls, null, null, createLocalFolders);
				assertTransient(part.getParameters(), hasId);
				assertTransient(part.getInks(), hasId);
			}
			checkDuplicateParameterNames(part.getParameters());
		}
		// Bean validation runs only after all reference and location checks have passed.
		validate(product);
		// A product without id is touched; a product with a preset id only receives a creation
		// date when it has none.
		if ( product.getId() == null ) {
			product.touch();
		} else if ( product.getCreated() == null ) {
			product.setCreated(new Date());
		}
		product.setCustomer(customer);
		product.setOrderMaterial(orderMaterial);
		product.setParentJob(parentJob);
		// Each usage must be new and must point at an existing job; an unknown jid throws
		// JobNotFound before anything is persisted.
		if ( !product.getProductUsage().isEmpty() ) {
			for (ProductUsage usage : product.getProductUsage()) {
				assertTransient(usage, hasId);
				usage.setJob(findJob(usage.getJid()));
				if ( usage.getId() == null ) {
					usage.touch();
				}
			}
		}
		// Order of inserts: product, usages, product parameters, new parts with their parameters
		// and inks, product parts, then expansion parameters, so each row is persisted after the
		// row it refers to.
		persist(product);
		ev.addEvent(new ProductCreated(product));
		for (ProductUsage usage : product.getProductUsage()) {
			persist(usage);
			// ProductLinked is queued only for global products; the automatic usage of a local
			// product is not reported as a link.
			if ( product.getParentJob() == null ) {
				ev.addEvent(new ProductLinked(product.getId(), usage.getJid()));
			}
		}
		for (ProductParameter parameter : product.getParameters()) {
			parameter.setProduct(product);
			persist(parameter);
		}
		for (Part part : addedParts) {
			// Parts already stored are not persisted again; their changes are applied after the
			// product parts exist.
			if ( part.getId() != null && (!hasId ||  em.find(Part.class, part.getId()) != null) ) { // already persistent
				continue;
			}
			persist(part);
			for (PartParameter partParameter : part.getParameters()) {
				persist(partParameter);
			}
			for (PartInk partInk : part.getInks()) {
				partInk.setPart(part);
				persist(partInk);
			}
			ev.addEvent(new PartCreated(part));
		}
		for (ProductPart productPart : product.getParts()) {
			persist(productPart);
			ev.addEvent(new ProductPartCreated(productPart));
		}
		// Copies name, location, categories, status, parameters and inks from each submitted
		// stored part onto its managed instance, with url true so that the location and
		// collections are included.
		for (Part part : addedParts) {
			Part foundPart = existingParts.get(part.getId());
			if ( foundPart != null ) {
				modifyPart(part, foundPart, null, true, hasId);
			}
		}
		// Expansion parameters are inserted last because each needs its usage as owner.
		for (ProductUsage usage : product.getProductUsage()) {
			for (ExpansionParams expansionParams : usage.getExpansionParams()) {
				assertTransient(expansionParams, hasId);
				expansionParams.setProductUsage(usage);
				persist(expansionParams);
				ev.addEvent(new ExpansionParamsCreated(expansionParams));
			}
		}
		return product;
	}

	/**
	 * Bulk update of at most getMaxObjectsPerOperation products, from a template product. Fields
	 * whose template value equals valueNotToSet are left as they are, and the first part of the
	 * template, if any, is applied to every part of every product. Name and product id are never
	 * changed here.
	 */
	@Override
	public List<Product> modifyProducts(List<String> productIds, Product modifyProduct, Object valueNotToSet) throws ProductNotFound, ParameterNotFound, ParameterNameExists, InkNotFound {
		// Example: with the default limit of 100, a list of 101 ids is refused before any lookup.
		if ( productIds.size() > getMaxObjectsPerOperation() ) {
			throw new IllegalArgumentException("Too many items in ids:" + productIds.size() + " > " + getMaxObjectsPerOperation());
		}
		LinkedList<Product> products = new LinkedList<Product>();
		// All products are loaded first, so an unknown id fails with ProductNotFound before any
		// product is changed.
		for (String productId : productIds) {
			Product product = findProduct(productId);
			products.add(product);
		}
		Customer customer = null;
		if (modifyProduct.getCusid() != null) {
			// getReference does not check that the customer or order material exists; only the id
			// is used.
			customer = em.getReference(Customer.class, modifyProduct.getCusid());
		}
		OrderMaterial orderMaterial = null;
		if (modifyProduct.getOrderMaterialID() != null) {
			orderMaterial = em.getReference(OrderMaterial.class, modifyProduct.getOrderMaterialID());
		}
		// The template part's parameter and ink ids must exist, and its parameter names must be
		// unique ignoring case, before any part is changed.
		Part modifyPart = (modifyProduct.getParts().isEmpty()) ? null : modifyProduct.getParts().get(0).getPart();
		if (modifyPart != null) {
			checkPartParameterExistence(modifyPart, null, false);
			checkPartParameterNameExists(modifyPart);
			checkPartInkExistence(modifyPart, null, false);
		}
		for (Product product : products) {
			// A ProductModified event is queued only when some product field actually changed; the
			// product is loaded with mode 15 (parts, usages, customer, jobs) first so the event
			// carries those associations.
			if (modifyProduct(product, modifyProduct, customer, orderMaterial, valueNotToSet, false)) {
				initializeProduct(product, 15, false);
				ev.addEvent(new ProductModified(product));
			}
			if (modifyPart == null) {
				continue;
			}
			for (ProductPart productPart : product.getParts()) {
				// url false restricts the copy to categories, VDP type and status; name, location,
				// parameters and inks of the parts stay as they are.
				modifyPart(modifyPart, productPart.getPart(), valueNotToSet, false, false);
			}
		}
		return products;
	}

	/**
	 * Passes modifyProductUsage false. No usage is then looked up, so ProductUsageNotFound cannot
	 * be raised and the null return is not reached.
	 */
	@Override
	public Product modifyProduct(Product product, boolean createLocalFolders) throws ProductNotFound, ProductNameExists, ProdidExists, CustomerNotFound, ProductPartNotFound, PartNotFound, IsInJob, NotInJob, DuplicateUrl, PartNameExists, NotInDataZone, IsInDataZone, NestedDataZones, ConstraintViolationException, ParameterNotFound,ParameterNameExists, InkNotFound, OrderMaterialNotFound, ExpansionParamsNotFound {
		try {
			return modifyProduct(product, createLocalFolders, false);
		} catch (ProductUsageNotFound e) {
			// may not happen, do not pass any Usages
			return null;
		}
	}

	@Override
	public Product modifyProduct(Product product, boolean createLocalFolders, boolean modifyProductUsage) throws ProductNotFound, ProductNameExists, ProdidExists, CustomerNotFound, ProductPartNotFound, PartNotFound, IsInJob, NotInJob, DuplicateUrl, PartNameExists, NotInDataZone, IsInDataZone, NestedDataZones, ProductUsageNotFound, ConstraintViolationException, ParameterNotFound, ParameterNameExists, InkNotFound, OrderMaterialNotFound, ExpansionParamsNotFound {
		return modifyProduct(product, createLocalFolders, modifyProductUsage, false);
	}

	/**
	 * Full update of a stored product from a submitted copy. First comes a check pass: uniqueness,
	 * references, part locations, ids of child rows, validation. Then the apply pass: attributes,
	 * product parts (removed, modified, added, reordered), orphan parts, usages and parameters.
	 */
	private Product modifyProduct(Product product, boolean createLocalFolders, boolean modifyProductUsage, boolean hasId)
			throws ProductNotFound, ProductNameExists, ProdidExists,
			CustomerNotFound, ProductPartNotFound, PartNotFound, IsInJob,
			NotInJob, DuplicateUrl, PartNameExists, NotInDataZone,
			IsInDataZone, NestedDataZones, ProductUsageNotFound, ConstraintViolationException,
			ParameterNotFound, ParameterNameExists, InkNotFound, OrderMaterialNotFound, ExpansionParamsNotFound {
		// Throws ProductNotFound for an unknown id. The name and product id are checked for
		// clashes only when they change, and the product's own row is excluded from the count.
		Product productInDb = findProduct(product.getId());
		if (!productInDb.getName().equals(product.getName())) {
			if ( productExists(product.getName(), "name", product.getId(), product.getParent()) ) {
				throw new ProductNameExists(product.getName());
			}
		}
		if (!productInDb.getProdid().equals(product.getProdid())) {
			if ( productExists(product.getProdid(), "prodid", product.getId(), product.getParent()) ) {
				throw new ProdidExists(product.getProdid());
			}
		}
		Customer customer = null;
		// A changed customer id is checked with a SELECT and may throw CustomerNotFound. An
		// unchanged one is only referenced, which still gives a managed instance for the
		// assignment below.
		if (!eq(productInDb.getCusid(), product.getCusid())) {
			customer = findCustomer(product.getCusid());
		} else if (product.getCusid() != null) {
			// Optimization: no SELECT needed, but instance is managed (no detached)
			customer = em.getReference(Customer.class, product.getCusid());
		}
		OrderMaterial orderMaterial = null;
		if (!eq(productInDb.getOrderMaterialID(), product.getOrderMaterialID())) {
			orderMaterial = findOrderMaterial(product.getOrderMaterialID());
		} else if (product.getOrderMaterialID() != null) {
			// Optimization: no SELECT needed, but instance is managed (no detached)
			orderMaterial = em.getReference(OrderMaterial.class, product.getOrderMaterialID());
		}
		// Rejects two product parameters whose names differ only in case.
		checkDuplicateParameterNames(product.getParameters());
		// productParts1 maps the id of each existing product part to its submitted copy;
		// productParts2 lists the product parts to insert. existingParts maps the ids of
		// referenced stored parts to their managed instances.
		HashMap<String, ProductPart> productParts1 = new HashMap<String, ProductPart>();
		LinkedList<ProductPart> productParts2 = new LinkedList<ProductPart>();
		HashMap<String, Part> existingParts = new HashMap<String, Part>();
		HashSet<BG_TURL> checkedUrls = new HashSet<BG_TURL>();
		HashSet<Part> checkedParts = new HashSet<Part>();
		// check parts
		for (ProductPart productPart : product.getParts()) {
			// checkedParts plays the same role as addedParts in addProduct; a part shared by
			// several product parts is checked once.
			Part part = productPart.getPart();
			if (!checkedParts.contains(part)) {
				Part foundPart = null; // in Database
				checkPartExistance(checkedParts, part);
				if ( (!hasId && part.getId() != null) || (hasId && part.getId() != null && em.find(Part.class, part.getId()) != null) ) { // Reference to existing Part
					foundPart = findPart(part.getId());

					if( !foundPart.getName().equals(part.getName()) ) {
						if( partExists(part.getName(), "name", product.getParent()) ) {
							throw new PartNameExists(part.getName());
						}
					}
					// Location is checked only when folder or file differ ignoring case; productId
					// lets the URL check ignore parts already attached to this product.
					if(!isEqualIgnoreCase(foundPart.getFolder(),part.getFolder()) || !eqi(foundPart.getFile(), part.getFile())){
						checkPartLocation(part, product, checkedParts, checkedUrls, product.getId(), part.getId(), createLocalFolders);
					}
					existingParts.put(part.getId(), foundPart);
				} else {
					if( partExists(part.getName(), "name", product.getParent()) ) {
						throw new PartNameExists(part.getName());
					}
					checkPartLocation(part, product, checkedParts, checkedUrls, product.getId(), null, createLocalFolders);
				}
				checkPartParameterExistence(part, foundPart, hasId);
				checkPartParameterNameExists(part);
				checkPartInkExistence(part, foundPart, hasId);
			}
			// The lookup of an existing product part only confirms the id; an unknown id throws
			// ProductPartNotFound.
			if ( (!hasId && productPart.getId() != null) || (hasId && productPart.getId() != null && em.find(ProductPart.class, productPart.getId()) != null) ) {
				findProductPart(productPart.getId());
				productParts1.put(productPart.getId(), productPart);
			} else {
				// to insert
				productParts2.add(productPart);
			}
		}
		HashMap<String, ProductUsage> usages1 = new HashMap<String, ProductUsage>();
		LinkedList<ProductUsage> usages2 = new LinkedList<ProductUsage>();

		// Usages are compared only when requested. A new usage is legal only for a global product,
		// which the assert expresses.
		if (modifyProductUsage) {
			for (ProductUsage usage : product.getProductUsage()) {
				if ( (!hasId && usage.getId() != null) || (hasId && usage.getId() != null && em.find(ProductUsage.class, usage.getId()) != null) ) {
					findProductUsage(usage.getId());
					usages1.put(usage.getId(), usage);
				} else {
					assert(productInDb.getParent() == null);
					usages2.add(usage);
				}
				// An uninitialised or placeholder collection of expansion parameters means "leave
				// them as they are", so their ids are not checked.
				if (!(usage.getExpansionParams() instanceof Laziness) && Hibernate.isInitialized(usage.getExpansionParams())) {
					for (ExpansionParams expansionParams : usage.getExpansionParams()) {
						if ( (!hasId && expansionParams.getId() != null) || (hasId && expansionParams.getId() != null && em.find(ExpansionParams.class, expansionParams.getId()) != null) ) {
							findExpansionParameter(expansionParams.getId());
						}
					}
				}
			}
		}
		HashMap<String, ProductParameter> productParameters1 = new HashMap<String, ProductParameter>();
		LinkedList<ProductParameter> productParameters2 = new LinkedList<ProductParameter>();
		// The same rule holds for product parameters: only a loaded collection is compared and
		// applied below.
		if (!(product.getParameters() instanceof Laziness) && Hibernate.isInitialized(product.getParameters())) {
			for (ProductParameter parameter : product.getParameters()) {
				if ( (!hasId && parameter.getId() != null) || (hasId && parameter.getId() != null && em.find(ProductParameter.class, parameter.getId()) != null) ) {
					findProductParameter(parameter.getId());
					productParameters1.put(parameter.getId(), parameter);
				} else {
					// to insert
					productParameters2.add(parameter);
				}
			}

		}

		validate(product);
		// Collects parts referenced by the stored product that the submitted product no longer
		// references among its existing parts; after the update they are offered to the product
		// library as orphans.
		HashSet<Part> orphanAfterUpdate = new HashSet<Part>();
		for (ProductPart productPart : productInDb.getParts()) {
			Part part = productPart.getPart();
			if ( !existingParts.containsKey(part.getId()) ) {
				orphanAfterUpdate.add(part);
			}
		}

		// Update DB values
		boolean modified = false;
		// modifyAllAttributes true lets name and product id change too; no value is skipped.
		modified = modifyProduct(productInDb, product, customer, orderMaterial, null, true);

		// row removed
		for (Iterator<ProductPart> iter = productInDb.getParts().iterator(); iter.hasNext();) {
			// A stored product part missing from the submission is removed through the product
			// library and from the in-memory list; the others receive the submitted values.
			ProductPart part = iter.next();
			ProductPart oldPart = productParts1.remove(part.getId());
			if (oldPart == null) {
				pl.removeProductPart(part, productInDb.getId());
				iter.remove();
				continue;
			}
			modifyProductPart(oldPart, existingParts.get(oldPart.getPart().getId()), part, hasId);
		}
		// Orphans are removed only after the product parts that used them are gone. If any were
		// deleted, the deletes are flushed before the new rows below are inserted.
		boolean flush = false;
		for (Part part : orphanAfterUpdate) {
			flush = pl.removeOrphanPart(part) || flush;
		}
		if (flush) {
			em.flush();
		}
		// row added
		for (ProductPart part : productParts2) {
			// New product parts are attached to the managed product and persisted, with a new or
			// existing part.
			addProductPart(part, existingParts.get(part.getPart().getId()), productInDb, hasId);
		}
		// Reorders the stored list so that entry i has the id of submitted entry i. A position
		// change alone counts as a modification of the product.
		for (int i = 0; i < product.getParts().size(); i++) {
			if (ensurePosition(product.getParts().get(i).getId(), i, productInDb.getParts()) ) {
				modified = true;
			}
		}
		if (modifyProductUsage) {
			// Usages not resubmitted are unlinked through the product library; resubmitted ones
			// get their amount and expansion parameters updated.
			for (Iterator<ProductUsage> iter = productInDb.getProductUsage().iterator(); iter.hasNext();) {
				ProductUsage usage = iter.next();
				ProductUsage oldUsage = usages1.remove(usage.getId());
				if (oldUsage == null) {
					pl.unlinkProduct(usage);
					iter.remove();
				} else {
					modifyProductUsage(oldUsage, usage, false);
				}
			}
			// New usages are inserted with their expansion parameters, each queuing a
			// ProductLinked event for this product and its job.
			for (ProductUsage usage : usages2) {
				if ( usage.getId() == null ) {
					usage.touch();
				}
				persist(usage);
				for (ExpansionParams expansionParams : usage.getExpansionParams()) {
					expansionParams.setProductUsage(usage);
					persist(expansionParams);
					ev.addEvent(new ExpansionParamsCreated(expansionParams));
				}
				ev.addEvent(new ProductLinked(productInDb.getId(), usage.getJid()));
			}
		}

		// Parameters missing from the submission are deleted and flushed before new ones are
		// inserted; those still present get their name and value copied.
		if (!(product.getParameters() instanceof Laziness) && Hibernate.isInitialized(product.getParameters())) {
			boolean flush2 = false;
			for (Iterator<ProductParameter> iter = productInDb.getParameters().iterator(); iter.hasNext();) {
				ProductParameter parameter = iter.next();
				ProductParameter oldParameter = productParameters1.remove(parameter.getId());
				if (oldParameter == null) {
					// row removed
					em.remove(parameter);
					iter.remove();
					flush2 = true;
				} else {
					// row modified
					modifyParameter(oldParameter, parameter);
				}
			}
			if (flush2) {
				em.flush();
			}
			productInDb.addAllParameters(productParameters2);
			for (ProductParameter parameter : productParameters2) {
				persist(parameter);
			}
		}
		// Mode 79 loads parts, usages, customer, jobs and order material (1+2+4+8+64) before the
		// event is queued and the product is returned.
		initializeProduct(productInDb, 79, false); // load just the needed fields
		if (modified) {
			ev.addEvent(new ProductModified(productInDb));
		}
		return productInDb;
	}

	/**
	 * Copies changed attributes onto the stored product and reports whether anything changed. A
	 * field whose new value equals valueNotToSet counts as unchanged. Name and product id are
	 * considered only when modifyAllAttributes is true. Customer and order material are compared
	 * by id but assigned from the resolved objects passed in.
	 */
	private boolean modifyProduct(Product productInDb, Product product,
			Customer customer, OrderMaterial orderMaterial,
			Object valueNotToSet, boolean modifyAllAttributes) {
		boolean modified = false;
		if (modifyAllAttributes) {
			if (!productInDb.getName().equals(product.getName())) {
				productInDb.setName(product.getName());
				modified = true;
			}
			if (!productInDb.getProdid().equals(product.getProdid())) {
				productInDb.setProdid(product.getProdid());
				modified = true;
			}
		}
		// Example: with valueNotToSet set to some sentinel S, a template whose descr is S leaves
		// every product's description as it was.
		if (!eq(productInDb.getOrderMaterialID(), product.getOrderMaterialID(), valueNotToSet)) {
			productInDb.setOrderMaterial(orderMaterial);
			modified = true;
		}
		if (!eq(productInDb.getCusid(), product.getCusid(), valueNotToSet)) {
			productInDb.setCustomer(customer);
			modified = true;
		}
		if (!eq(productInDb.getCusref(), product.getCusref(), valueNotToSet)) {
			productInDb.setCusref(product.getCusref());
			modified = true;
		}
		if (!eq(productInDb.getDescr(), product.getDescr(), valueNotToSet)) {
			productInDb.setDescr(product.getDescr());
			modified = true;
		}
		if (!eq(productInDb.getCategory1(), product.getCategory1(), valueNotToSet)) {
			productInDb.setCategory1(product.getCategory1());
			modified = true;
		}
		if (!eq(productInDb.getCategory2(), product.getCategory2(), valueNotToSet)) {
			productInDb.setCategory2(product.getCategory2());
			modified = true;
		}
		if (!eq(productInDb.getCategory3(), product.getCategory3(), valueNotToSet)) {
			productInDb.setCategory3(product.getCategory3());
			modified = true;
		}
		return modified;
	}

	/**
	 * Links with no amount and no expansion parameters.
	 */
	@Override
	public void linkProduct(String productId, String jobId) throws Linked, ProductNotFound, IsLocal, JobNotFound {
		linkProduct(productId, jobId, null, null);
	}

	@Override
	public void linkProduct(String productId, String jobId, Integer amount) throws Linked, ProductNotFound, IsLocal, JobNotFound {
		linkProduct(productId, jobId, amount, null);
	}

	/**
	 * Creates a usage of a global product for a job. An existing link throws Linked, carrying the
	 * product and job names. A local product throws IsLocal. An unknown job throws JobNotFound.
	 */
	@Override
	public void linkProduct(String productId, String jobId, Integer amount, Collection<ExpansionParams> expansionParams) throws Linked, ProductNotFound, IsLocal, JobNotFound {
		// productLinked counts only usages of global products, so this check precedes the IsLocal
		// check below.
		if (productLinked(productId, jobId)) {
			Product product = findProduct(productId);
			Job job = findJob(jobId);
			throw new Linked(productId, product.getName(), jobId, job.getName());
		}
		Product product = findProduct(productId);
		if (product.getParent() != null) {
			throw new IsLocal(productId, product.getParent());
		}
		ProductUsage usage = new ProductUsage(product, findJob(jobId));
		if (amount != null) {
			usage.setAmount(amount);
		}
		// The usage is persisted before its expansion parameters, which refer to it.
		usage.touch();
		persist(usage);
		// When given, the expansion parameters are added to the usage, then each is persisted and
		// reported with its own ExpansionParamsCreated event.
		if ( expansionParams != null ) {
			usage.addAllExpansionParameters(expansionParams);
			for (ExpansionParams expansionParams2 : usage.getExpansionParams()) {
				persist(expansionParams2);
				ev.addEvent(new ExpansionParamsCreated(expansionParams2));
			}
		}
		ev.addEvent(new ProductLinked(productId, jobId));
	}

	/**
	 * Only a usage between a global product and the job can be unlinked. When none exists,
	 * NotLinked is thrown, but only after the product and job were found; otherwise
	 * ProductNotFound or JobNotFound comes first.
	 */
	@Override
	public void unlinkProduct(String productId, String jobId) throws NotLinked, ProductNotFound, JobNotFound {
		try {
			// getSingleResult would fail if the same product were linked twice to one job;
			// linkProduct rejects that case.
			ProductUsage usage = (ProductUsage) em.createQuery("from ProductUsage pu where pu.job.id = :jid and pu.product.id = :id and pu.product.parentJob is null").setParameter("jid",jobId).setParameter("id", productId).getSingleResult();
			pl.unlinkProduct(usage);
		} catch (NoResultException e) {
			Product product = findProduct(productId);
			Job job = findJob(jobId);
			throw new NotLinked(productId, product.getName(), jobId, job.getName());
		}
	}

	/**
	 * Deletes one product through the product library, then offers each of its former parts for
	 * orphan removal, so parts shared with other products survive.
	 */
	@Override
	public void removeProduct(String productId) throws ProductNotFound {
		Product product = findProduct(productId);
		// Parts are collected before the product is removed, while its part list can still be
		// read.
		HashSet<Part> parts = new HashSet<Part>();
		for (ProductPart productPart : product.getParts()) {
			parts.add(productPart.getPart());
		}
		// 	delete un-use Part
		pl.removeProduct(product);
		for (Part part : parts) {
			pl.removeOrphanPart(part);
		}
	}

	@Override
	public void removeProducts(List<String> productIds) throws ProductNotFound {
		removeProducts(productIds, null, true);
	}

	/**
	 * Deletes or unlinks up to getMaxObjectsPerOperation products and returns those that were
	 * kept. All ids are resolved first, so an unknown id changes nothing.
	 */
	@Override
	public List<Product> removeProducts(List<String> productIds, String jid, boolean allOrNothing) throws ProductNotFound {
		if ( productIds.size() > getMaxObjectsPerOperation() ) {
			throw new IllegalArgumentException("Too many items in ids:" + productIds.size() + " > " + getMaxObjectsPerOperation());
		}
		LinkedList<Product> products = new LinkedList<Product>();
		for (String productId : productIds) {
			products.add(findProduct(productId));
		}
		List<Product> result = new Vector<Product>();
		HashSet<Part> parts = new HashSet<Part>();
		for (Product product : products) {
			// A product is deleted when it is local to a job, or when no job is given and either
			// allOrNothing is set or the product has no usages, or when a job is given,
			// allOrNothing is set and that job holds the product's only usage. Example: jid "J1",
			// allOrNothing true, product linked to J1 only → deleted; linked to J1 and J2 → only
			// the J1 usage is unlinked and the product is returned.
			if ( product.getParent() != null || ((jid == null && (allOrNothing || product.getProductUsage().isEmpty())) || (jid != null && allOrNothing && product.getProductUsage().size() == 1 && product.getProductUsage().iterator().next().getJid().equals(jid))) ) {
				for (ProductPart productPart : product.getParts()) {
					parts.add(productPart.getPart());
				}
				pl.removeProduct(product);
				continue;
			}
			// With a job given, only usages of that job are unlinked. With allOrNothing they are
			// also dropped from the in-memory collection and the product is listed in the result.
			if ( jid != null ) {
				// only remove referenced usages
				for ( Iterator<ProductUsage> iter = product.getProductUsage().iterator(); iter.hasNext(); ) {
					ProductUsage productUsage = iter.next();
					if ( jid.equals(productUsage.getJid()) ) {
						pl.unlinkProduct(productUsage);
						if (allOrNothing) {
							iter.remove();
						}
					}
				}
				if ( allOrNothing ) {
					result.add(product);
				}
			} else {
				// Global products that keep their usages because allOrNothing is false are
				// returned untouched.
				result.add(product);
			}
		}
		// Orphan removal runs once per distinct part after all products are handled, so a part
		// shared between two deleted products is checked once.
		for (Part part : parts) {
			pl.removeOrphanPart(part);
		}
		return result;
	}

	/**
	 * Adds one new product part to a stored product. The part may be new or stored, and it goes
	 * through the same name, location, id and validation checks as in addProduct before anything
	 * is written.
	 */
	@Override
	public ProductPart addProductPart(ProductPart productPart, boolean createLocalFolders) throws ProductNotFound, IsInJob, NotInJob, DuplicateUrl, ProductNameExists, PartNotFound, PartNameExists, NotInDataZone, IsInDataZone, NestedDataZones, ConstraintViolationException, ParameterNotFound, ParameterNameExists, InkNotFound {
		assertTransient(productPart, false);
		assertValue(productPart.getProduct());
		Product product = findProduct(productPart.getProduct().getId());
		Part part = productPart.getPart();
		Part foundPart = null;
		// For a stored part the name clash check runs only on rename, and the location check only
		// when folder or file changed ignoring case.
		if ( part.getId() != null ) {
			foundPart = findPart(part.getId());
			if ( !foundPart.getName().equals(part.getName()) && partExists(part.getName(), "name", product.getParent()) ) {
				throw new PartNameExists(part.getName());
			}
			if ( !isEqualIgnoreCase(foundPart.getFolder(),part.getFolder()) || !eqi(foundPart.getFile(), part.getFile()) ) {
				checkPartLocation(part, product, new HashSet<Part>(), new HashSet<BG_TURL>(), product.getId(), part.getId(), createLocalFolders);
			}
		} else {
			if ( partExists(part.getName(), "name", product.getParent()) ) {
				throw new PartNameExists(part.getName());
			}
			// Fresh sets are passed because only this single part needs the in-batch duplicate
			// checks.
			checkPartLocation(part, product, new HashSet<Part>(), new HashSet<BG_TURL>(), null, null, createLocalFolders);
		}
		checkPartParameterExistence(part, foundPart, false);
		checkPartParameterNameExists(part);
		checkPartInkExistence(part, foundPart, false);
		validate(productPart);
		addProductPart(productPart, foundPart, product, false);
		return productPart;
	}

	/**
	 * Replaces the part or the attributes of a stored product part. When the product part switches
	 * to another stored part or to a new part, the part used before is offered for orphan removal
	 * afterwards.
	 */
	@Override
	public ProductPart modifyProductPart(ProductPart productPart, boolean createLocalFolders) throws PartNotFound, IsInJob, NotInJob, DuplicateUrl, ProductPartNotFound, ProductNameExists, PartNameExists, NotInDataZone, IsInDataZone, NestedDataZones, ConstraintViolationException, ParameterNotFound, ParameterNameExists, InkNotFound {
		ProductPart productPartInDb = findProductPart(productPart.getId());
		Product product = productPartInDb.getProduct();
		Part part = productPart.getPart();
		Part foundPart = null;
		Part removePart = null;
		if ( part.getId() != null ) {
			foundPart = findPart(part.getId());
			if ( !foundPart.getName().equals(part.getName()) && partExists(part.getName(), "name", product.getParent()) ) {
				throw new PartNameExists(part.getName());
			}
			if ( !isEqualIgnoreCase(foundPart.getFolder(), part.getFolder()) || !eqi(foundPart.getFile(), part.getFile()) ) {
				checkPartLocation(part, product, new HashSet<Part>(), new HashSet<BG_TURL>(), null, part.getId(), createLocalFolders);
			}
			// removePart remembers the former part only when the reference really changes;
			// modifying the same part leaves it alone.
			if ( !part.getId().equals(productPartInDb.getPart().getId()) ) {
				removePart = productPartInDb.getPart();
			}
		} else { // new Part
			if ( partExists(part.getName(), "name", product.getParent()) ) {
				throw new PartNameExists(part.getName());
			}
			checkPartLocation(part, product, new HashSet<Part>(), new HashSet<BG_TURL>(), null, null, createLocalFolders);
			removePart = productPartInDb.getPart();
		}
		checkPartParameterExistence(part, foundPart, false);
		checkPartParameterNameExists(part);
		checkPartInkExistence(part, foundPart, false);
		validate(productPart);
		// The submitted values are applied before the former part is offered for removal, so the
		// library sees it no longer referenced here.
		modifyProductPart(productPart, foundPart, productPartInDb, false);
		// remove previous part
		if ( removePart != null ) {
			pl.removeOrphanPart(removePart);
		}
		return productPartInDb;
	}

	/**
	 * Bulk variant for product parts: the template part's categories, VDP type and status are
	 * copied onto each referenced part, skipping fields equal to valueNotToSet. All ids are
	 * resolved before the first change.
	 */
	@Override
	public List<ProductPart> modifyProductParts(List<String> productPartIds, ProductPart modifyProductPart, Object valueNotToSet) throws ProductPartNotFound, ParameterNotFound, ParameterNameExists, InkNotFound {
		if ( productPartIds.size() > getMaxObjectsPerOperation() ) {
			throw new IllegalArgumentException("Too many items in ids:" + productPartIds.size() + " > " + getMaxObjectsPerOperation());
		}
		LinkedList<ProductPart> productParts = new LinkedList<ProductPart>();
		for (String productPartId : productPartIds) {
			ProductPart productPart = findProductPart(productPartId);
			productParts.add(productPart);
		}
		Part modifyPart = modifyProductPart.getPart();
		checkPartParameterExistence(modifyPart, null, false);
		checkPartParameterNameExists(modifyPart);
		checkPartInkExistence(modifyPart, null, false);
		for (ProductPart productPart : productParts) {
			modifyPart(modifyPart, productPart.getPart(), valueNotToSet, false, false);
		}
		return productParts;
	}

	/**
	 * Sets the same status on every part of the product; each part whose status changes queues its
	 * own PartStatusModified event.
	 */
	@Override
	public void modifyProductStatus(String productId, P_TStatus status) throws ProductNotFound {
		Product product = findProduct(productId);
		for (ProductPart productPart : product.getParts()) {
			modifyPartStatus(productPart.getPart(), status, null, false);
		}
	}

	@Override
	public void modifyPartStatus(String partId, P_TStatus status) throws PartNotFound {
		Part part = findPart(partId);
		modifyPartStatus(part, status, null, false);
	}

	/**
	 * Copies counter, CSV settings, separator, header URL and image path onto the stored expansion
	 * parameters; an event is queued only when a field changed.
	 */
	@Override
	public void modifyExpansionParams(ExpansionParams params) throws ExpansionParamsNotFound {
		ExpansionParams paramsInDb = findExpansionParameter(params.getId());
		modifyExpansionParams(params, paramsInDb);
	}

	/**
	 * Removes the product part from its product's in-memory list before the library deletes it,
	 * then offers its part for orphan removal.
	 */
	@Override
	public void removeProductPart(String productPartId) throws ProductPartNotFound {
		ProductPart productPart = findProductPart(productPartId);
		Product product = productPart.getProduct();
		product.getParts().remove(productPart);
		Part part = productPart.getPart();
		pl.removeProductPart(productPart, product.getId());
		pl.removeOrphanPart(part);
	}

	/**
	 * Bulk removal: all ids are resolved first, then each product part is deleted, and each
	 * distinct part is offered for orphan removal once at the end.
	 */
	@Override
	public void removeProductParts(List<String> productPartIds) throws ProductPartNotFound {
		if ( productPartIds.size() > getMaxObjectsPerOperation() ) {
			throw new IllegalArgumentException("Too many items in ids:" + productPartIds.size() + " > " + getMaxObjectsPerOperation());
		}
		LinkedList<ProductPart> productParts = new LinkedList<ProductPart>();
		for (String productPartId : productPartIds) {
			productParts.add(findProductPart(productPartId));
		}
		HashSet<Part> parts = new HashSet<Part>();
		for (ProductPart productPart : productParts) {
			Product product = productPart.getProduct();
			product.getParts().remove(productPart);
			parts.add(productPart.getPart());
			pl.removeProductPart(productPart, product.getId());
		}
		for (Part part : parts) {
			pl.removeOrphanPart(part);
		}
	}

	/**
	 * Placeholder entities count as loaded, as do Hibernate objects and collections that are
	 * initialised.
	 */
	@Override
	public boolean isLoaded(Object entity) {
		return entity instanceof Laziness || Hibernate.isInitialized(entity);
	}

	/**
	 * Mode 5 loads the product parts with their parts and the customer (1+4).
	 */
	@Override
	public Product loadProduct(String productId) throws ProductNotFound {
		return this.loadProduct(productId, 5);
	}

	/**
	 * what is the bit mask described at initializeProduct.
	 */
	@Override
	public Product loadProduct(String productId, int what) throws ProductNotFound {
		Product product = findProduct(productId);
		initializeProduct(product, what, false);
		return product;
	}

	/**
	 * Mode 15 loads parts, usages, customer and the jobs of usages and parent (1+2+4+8).
	 */
	@Override
	public ProductPart loadProductPart(String productPartId) throws ProductPartNotFound {
		return this.loadProductPart(productPartId, 15);
	}

	@Override
	public ProductPart loadProductPart(String productPartId, int what) throws ProductPartNotFound {
		ProductPart productPart = findProductPart(productPartId);
		Product product = productPart.getProduct();
		// Forces the owning product to load before its associations are initialised; the product
		// part is returned with that graph.
		Hibernate.initialize(product);
		initializeProduct(product, what, false);
		return productPart;
	}

	/**
	 * Initialises the collection and each element, then copies them into a Vector, so the caller
	 * gets a plain list not bound to the session.
	 */
	@Override
	public Vector<PartInk> loadPartInks(String partId) throws PartNotFound {
		Part part = findPart(partId);
		Collection<PartInk> inks = part.getInks();
		Hibernate.initialize(inks);
		for(PartInk ink: inks) {
			Hibernate.initialize(ink);
		}
		return new Vector<PartInk>(inks);
	}

	@Override
	public Vector<PartParameter> loadPartParameters(String partId) throws PartNotFound {
		Part part = findPart(partId);
		Collection<PartParameter> params = part.getParameters();
		Hibernate.initialize(params);
		for(PartParameter p: params) {
			Hibernate.initialize(p);
		}
		return new Vector<PartParameter>(params);
	}

	@Override
	public Vector<ProductParameter> loadProductParameters(String productId) throws ProductNotFound {
		Product product = findProduct(productId);
		Collection<ProductParameter> params = product.getParameters();
		Hibernate.initialize(params);
		for(ProductParameter p: params) {
			Hibernate.initialize(p);
		}
		return new Vector<ProductParameter>(params);
	}

	@Override
	public Customer loadCustomer(String customerId) throws CustomerNotFound {
		Customer customer = findCustomer(customerId);
		return customer;
	}

	@Override
	public OrderMaterial loadOrderMaterial(String orderMaterialId) throws OrderMaterialNotFound {
		OrderMaterial orderMaterial = findOrderMaterial(orderMaterialId);
		return orderMaterial;
	}

	/**
	 * Merges by name ignoring case: a matching stored parameter receives the new value, and an
	 * unmatched one is added to the part and persisted. Stored parameters missing from the input
	 * are kept.
	 */
	@Override
	public void mergePartParameters(String partId, Collection<PartParameter> parameters) throws PartNotFound, ConstraintViolationException, ParameterNameExists {
		Part part = findPart(partId);
		// All names and constraints are checked before the first change, so a bad parameter leaves
		// the part untouched.
		checkDuplicateParameterNames(parameters);
		for (PartParameter parameter : parameters) {
			validate(parameter);
		}
		Collection<PartParameter> pparams = part.getParameters();
		for (PartParameter partParameter : parameters) {
			PartParameter found = null;
			for (PartParameter pparam : pparams) {
				if (eqi(partParameter.getName(), pparam.getName())) {
					found = pparam;
					break;
				}
			}
			if (found != null) {
				found.setValue(partParameter.getValue());
			} else {
				part.addParameter(partParameter);
				persist(partParameter);
			}
		}
	}

	/**
	 * Same merge as mergePartParameters, applied to product parameters.
	 */
	@Override
	public void mergeProductParameters(String productId, Collection<ProductParameter> parameters) throws ProductNotFound, ConstraintViolationException, ParameterNameExists {
		Product product = findProduct(productId);
		checkDuplicateParameterNames(parameters);
		for (ProductParameter parameter : parameters) {
			validate(parameter);
		}
		Collection<ProductParameter> pparams = product.getParameters();
		for (ProductParameter productParameter : parameters) {
			ProductParameter found = null;
			for (ProductParameter pparam : pparams) {
				if (eqi(productParameter.getName(), pparam.getName())) {
					found = pparam;
					break;
				}
			}
			if (found != null) {
				found.setValue(productParameter.getValue());
			} else {
				product.addParameter(productParameter);
				persist(productParameter);
			}
		}
	}

	/**
	 * Lists products matching the filter. Without a job id the query is capped at
	 * getMaxProductsInList()+1 rows; with a job id it is not capped.
	 */
	@Override
	public List<Product> listProducts(ProductFilter filter) {
		Query qu;
		long time = 0;
		if (logger.isDebugEnabled()) {
			time = System.currentTimeMillis();
		}
		if ( filter.getJid() == null ) { // limit only when not restricted to a job
			// One more row than the limit is fetched, so a result longer than the limit shows that
			// more products match. Example: limit 100, 101 rows returned.
			qu = ProductFilterSrv.createQuery(filter, true, (Session) em.getDelegate()).setMaxResults(getMaxProductsInList() + 1);
		} else {
			qu = ProductFilterSrv.createQuery(filter, true, (Session) em.getDelegate());
		}
		List<Product> results = qu.list();
		if (logger.isDebugEnabled()) {
			long time2 = System.currentTimeMillis();
			logger.debug("Time to list products of jid " + filter.getJid() + " :" + ((double) (time2 - time)) * 0.001);
		}
		return results;
	}

	/**
	 * Runs the grouped query with the same cap rule, using getMaxGroupedProductsInList (1000 by
	 * default) for the limit.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Object> listGroupedProducts(ProductFilter filter, Collection<Integer> fields) {
		Query qu;
		if ( filter.getJid() == null ) { // limit only when not restricted to a job
			qu = ProductFilterSrv.createQuery(filter, fields, (Session) em.getDelegate()).setMaxResults(getMaxGroupedProductsInList() + 1);
		} else {
			qu = ProductFilterSrv.createQuery(filter, fields, (Session) em.getDelegate());
		}
		List<Object> list = qu.list();
		ArrayList<Object> results = new ArrayList<Object>(list.size());
		for (int i=0; i < list.size(); i++) {
			Object obj = list.get(i);
			// Multi-column rows come back as Object[] and are turned into Lists; single-column
			// rows are passed through.
			if ( obj instanceof Object[] ) {
				Object[] array = (Object[]) obj;
				results.add(Arrays.asList(array));
			} else {
				results.add(obj);
			}
		}
		return results;
	}

	@Override
	public boolean isLinked(String productId, String jobId) {
		return productLinked(productId, jobId);
	}

	/**
	 * Matches the lowercased URL against the stored urlHelper, fetching product, usages, customer
	 * and part in one query. Returns the first hit or null.
	 */
	@Override
	public ProductPart getProductPartFromURL(BG_TURL url) {
		List<?> prodps = em.createQuery("from ProductPart pp left join fetch pp.product p left join fetch p.productUsage left join fetch p.customer left join fetch pp.part prt where prt.urlHelper = :url)")
				.setParameter("url", url.toString2().toLowerCase())
				.getResultList();

		if (prodps.isEmpty()) {
			return null;
		} else {
			return (ProductPart) prodps.get(0);
		}
	}

	/**
	 * Distinct ids of the jobs that use any product containing the part.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Collection<String> getJIDSFromPartID(String partId) {
		List<?> jids = em.createQuery("select distinct pu.job.id from ProductUsage pu left join pu.product.parts as pp where pp.part.id = :id")
				.setParameter("id", partId)
				.getResultList();
		return (Collection<String>) jids;
	}

	@Override
	public Part getPartFromURL(BG_TURL url) {
		List<?> parts = em.createQuery("from Part prt where prt.urlHelper = :url)")
				.setParameter("url", url.toString2().toLowerCase())
				.getResultList();

		if (parts.isEmpty()) {
			return null;
		} else {
			return (Part) parts.get(0);
		}
	}

	@Override
	public Part getPartFromName(String name) {
		List<?> parts = em.createQuery("from Part prt where prt.name = :name)")
				.setParameter("name", name)
				.getResultList();

		if (parts.isEmpty()) {
			return null;
		} else {
			return (Part) parts.get(0);
		}
	}

	/**
	 * With the global uniqueness flag, jid is ignored. Otherwise jid null looks among global
	 * products and a jid among that job's local products; the first hit's part is returned.
	 */
	@Override
	public Part getPartFromName(String name, String jid) {
		if ( isEnforceUniqueNameAndProdId() ) {
			return getPartFromName(name);
		}
		List<?> pps;
		if ( jid == null ) {
			pps = em.createQuery("from ProductPart pp where pp.part.name = :name and pp.product.parentJob is null")
					.setParameter("name", name)
					.getResultList();
		} else {
			pps = em.createQuery("from ProductPart pp where pp.part.name= :name and pp.product.parentJob.id = :jid")
					.setParameter("name", name)
					.setParameter("jid", jid)
					.getResultList();
		}
		if (pps.isEmpty()) {
			return null;
		} else {
			return ((ProductPart) pps.get(0)).getPart();
		}
	}

	/**
	 * Returns the first product with this product id, loaded with mode 7 (parts, usages,
	 * customer), or null.
	 */
	@Override
	public Product getProductFromProdID(String prodid) {
		Product product = findProduct("prodid", prodid);
		if (product != null) {
			initializeProduct(product, 7, false);
		}
		return product;
	}

	/**
	 * Scoped lookup: a jid selects local products of that job, a null jid global products; no
	 * match gives null.
	 */
	@Override
	public Product getProductFromProdID(String prodid, String jid) {
		if ( isEnforceUniqueNameAndProdId() ) {
			return getProductFromProdID(prodid);
		}
		Product product = null;
		try {
			if ( jid != null ) {
				product = (Product) em.createQuery("from Product p where p.prodid = :prodid and p.parentJob.id = :jid")
						.setParameter("prodid", prodid)
						.setParameter("jid", jid)
						.getSingleResult();
			} else {
				product = (Product) em.createQuery("from Product p where p.prodid = :prodid and p.parentJob is null")
						.setParameter("prodid", prodid)
						.getSingleResult();
			}

		} catch (NoResultException e) {
			// do nothing
		}
		if (product != null) {
			initializeProduct(product, 7, false);
		}
		return product;
	}

	@Override
	public Product getProductFromName(String name) {
		Product product = findProduct("name", name);
		if (product != null) {
			initializeProduct(product, 7, false);
		}
		return product;
	}

	/**
	 * Same scoping as getProductFromProdID, by name.
	 */
	@Override
	public Product getProductFromName(String name, String jid) {
		if ( isEnforceUniqueNameAndProdId() ) {
			return getProductFromName(name);
		}
		Product product = null;
		try {
			if ( jid != null ) {
				product = (Product) em.createQuery("from Product p where p.name = :name and p.parentJob.id = :jid")
						.setParameter("name", name)
						.setParameter("jid", jid)
						.getSingleResult();
			} else {
				product = (Product) em.createQuery("from Product p where p.name = :name and p.parentJob is null")
						.setParameter("name", name)
						.getSingleResult();
			}

		} catch (NoResultException e) { // do nothing
		}
		if (product != null) {
			initializeProduct(product, 7, false);
		}
		return product;
	}

	/**
	 * Positions 0 to 9 of parameters map, in order, to product id, product name, customer id,
	 * customer name, customer reference, customer description, part name and the three part
	 * categories. get yields null for positions beyond the list end, so shorter lists are allowed.
	 */
	private ProductPart getProductPart(List<String> parameters) {
		// parameters = [ prodid, name, cus_id, cus_name, cusref, cusdescr, partname, cat1, cat2, cat3 ]
		final String baseQuery = "from ProductPart pp";
		// params2 collects the named parameters that addWhere generates for the query text, and
		// they are bound one by one below.
		Hashtable<String,String> params2 = new Hashtable<String,String>();
		String whereStatement = "";
		whereStatement = HQLUtils.addWhere(whereStatement, params2, "pp.product.prodid = ", get(parameters, 0));
		whereStatement = HQLUtils.addWhere(whereStatement, params2, "pp.product.name = ", get(parameters, 1));
		whereStatement = HQLUtils.addWhere(whereStatement, params2, "pp.product.customer.id = ", get(parameters, 2));
		whereStatement = HQLUtils.addWhere(whereStatement, params2, "pp.product.customer.name = ", get(parameters, 3));
		whereStatement = HQLUtils.addWhere(whereStatement, params2, "pp.product.cusref = ", get(parameters, 4));
		whereStatement = HQLUtils.addWhere(whereStatement, params2, "pp.product.customer.descr = ", get(parameters, 5));
		whereStatement = HQLUtils.addWhere(whereStatement, params2, "pp.part.name = ", get(parameters, 6));
		whereStatement = HQLUtils.addWhere(whereStatement, params2, "pp.part.category1 = ", get(parameters, 7));
		whereStatement = HQLUtils.addWhere(whereStatement, params2, "pp.part.category2 = ", get(parameters, 8));
		whereStatement = HQLUtils.addWhere(whereStatement, params2, "pp.part.category3 = ", get(parameters, 9));
		whereStatement = HQLUtils.closeWhere(whereStatement);
		// setMaxResults(1) makes getSingleResult return the first match even when several product
		// parts match.
		javax.persistence.Query query = em.createQuery(baseQuery + whereStatement).setMaxResults(1);
		for ( String key : params2.keySet() ) {
			query.setParameter(key,params2.get(key));
		}

		try {
			return (ProductPart) query.getSingleResult();
		} catch ( NoResultException e ) {
			return null;
		}
	}

	/**
	 * Returns the URL of the first matching part, or null when it has none. When no product part
	 * matches and tryTemplate is set, returns the product location computed from templates for job
	 * jid instead; a failure there is logged and yields null.
	 */
	@Override
	public String getProductPartURL(List<String> parameters, boolean tryTemplate, String jid) { // parameters = [ prodid, name, cus_id, cus_name, cusref, cusdescr,partname, cat1, cat2, cat3 ]
		ProductPart pp = getProductPart(parameters);
		if (pp != null) {
			Part part = pp.getPart();
			BG_TURL url = (part == null) ? null : part.getURL();
			return (url == null) ? null : url.toString2();
		}
		if ( tryTemplate ) {
			ServerProvider provider = new ServerProvider();
			try {
				J_TJobWrapper job = provider.GetJob(jid);
				SN_TLocationResolver resolver = new SN_TLocationResolver();
				resolver.SetSrvProvider(provider);
				String folder = resolver.GetProductLocation(job, null);
				return folder;
			} catch ( Exception e ) {
				logger.error(e);
			} finally {
				// Closes the proxies that ServerProvider opened lazily, also after a failure.
				provider.close();
			}
		}
		return null;
	}

	/**
	 * Returns the folder of the first matching part as a string, or null when no product part
	 * matches or the part has no folder.
	 */
	@Override
	public String getProductPartDataZone(List<String> parameters) { // parameters = [ prodid, name, cus_id, cus_name, cusref, cusdescr,partname, cat1, cat2, cat3 ]
		ProductPart pp = getProductPart(parameters);
		Part part = (pp == null) ? null : pp.getPart();
		BG_TURL dataZone = (part == null) ? null : part.getFolder();
		return (dataZone == null) ? null : dataZone.toString2();
	}

	public static void initializeProduct(Product what, int mode) {
		initializeProduct(what, mode, false);
	}

	/**
	 * mode is a bit mask: 1 product parts and parts, 16 parameters (of parts when 1 is set, and of
	 * the product), 32 part inks, 2 usages, 8 jobs of usages (with 2) and the parent job, 128
	 * expansion parameters (with 2), 4 customer, 64 order material. Example: 7 = 1+2+4 loads
	 * parts, usages and customer. With createInstance, a parent job, customer or order material
	 * whose row is missing is replaced by a Lazy placeholder carrying the id instead of throwing.
	 */
	public static void initializeProduct(Product what, int mode, boolean createInstance) {
		if (isSet(mode, 1)) {
			Hibernate.initialize(what.getParts());
			for (Iterator<ProductPart> ppIter = what.getParts().iterator(); ppIter.hasNext();) {
				ProductPart pp = ppIter.next();
				// Null entries in the parts list are dropped while iterating.
				if ( pp == null ) {
					ppIter.remove();
					continue;
				}
				Part pb = pp.getPart();
				Hibernate.initialize(pb);
				if (isSet(mode, 16)) {
					Hibernate.initialize(pb.getParameters());
					for (PartParameter pbp : pb.getParameters()) {
						Hibernate.initialize(pbp);
					}
				}
				if (isSet(mode, 32)) {
					Hibernate.initialize(pb.getInks());
					for (PartInk pi : pb.getInks()) {
						Hibernate.initialize(pi);
					}
				}
			}
		}
		if (isSet(mode, 2)) {
			Hibernate.initialize(what.getProductUsage());
			if (isSet(mode, 8)) {
				for (ProductUsage pu : what.getProductUsage()) {
					Hibernate.initialize(pu.getJob());
				}
			}
			if (isSet(mode, 128)) {
				for (ProductUsage pu : what.getProductUsage()) {
					Hibernate.initialize(pu.getExpansionParams());
					for (ExpansionParams ep : pu.getExpansionParams()) {
						Hibernate.initialize(ep);
					}
				}
			}
		}
		if (isSet(mode, 8) ) {
			if ( !createInstance ) {
				Hibernate.initialize(what.getParentJob());
			} else {
				// The id is read before initialisation so that the placeholder can still carry it
				// when loading throws EntityNotFoundException.
				String jid = null;
				try {
					jid = what.getParent();
					Hibernate.initialize(what.getParentJob());
				} catch ( EntityNotFoundException e ) {
					logger.warn("Failed to initialize Job", e);
					what.setParentJob(new LazyJob(jid));
				}
			}
		}
		if (isSet(mode, 4)) {
			if ( !createInstance ) {
				Hibernate.initialize(what.getCustomer());
			} else {
				String cusid = null;
				try {
					cusid = what.getCusid();
					Hibernate.initialize(what.getCustomer());
				} catch ( EntityNotFoundException e ) {
					logger.warn("Failed to initialize Customer", e);
					what.setCustomer(new LazyCustomer(cusid));
				}
			}
		}
		if (isSet(mode, 64)) {
			if ( !createInstance ) {
				Hibernate.initialize(what.getOrderMaterial());
			} else {
				String orderMaterialId = null;
				try {
					orderMaterialId = what.getOrderMaterialID();
					Hibernate.initialize(what.getOrderMaterial());
				} catch ( EntityNotFoundException e ) {
					logger.warn("Failed to initialize OrderMaterial", e);
					what.setOrderMaterial(new LazyOrderMaterial(orderMaterialId));
				}
			}
		}
		if (isSet(mode, 16)) {
			Hibernate.initialize(what.getParameters());
			for (ProductParameter posPar : what.getParameters()) {
				Hibernate.initialize(posPar);
			}
		}
	}

	/**
	 * Moves the product part with the given id to index where by swapping it with the current
	 * occupant, and reports whether a swap happened. Example: [A,B,C] with C to 0 gives [C,B,A].
	 * Calling it for i = 0, 1, … in submission order makes the list match the submitted order.
	 */
	private boolean ensurePosition(String id, int where, List<ProductPart> productParts) {
		boolean modified = false;
		int pos = -1;
		for (int i=0; i < productParts.size(); i++) {
			if ( productParts.get(i).getId().equals(id) ) {
				pos = i;
				break;
			}
		}
		if (pos != where) {
			modified = true;
			ProductPart tmpPart = productParts.get(where);
			productParts.set(where, productParts.get(pos));
			productParts.set(pos, tmpPart);
		}
		return modified;
	}

	/**
	 * Same swap for inks, used to bring the stored inks into the submitted order.
	 */
	private boolean ensureInkPosition(String id, int where, List<PartInk> partInks) {
		boolean modified = false;
		int pos = -1;
		for (int i=0; i < partInks.size(); i++) {
			if ( partInks.get(i).getId().equals(id) ) {
				pos = i;
				break;
			}
		}
		if (pos != where) {
			modified = true;
			PartInk tmpPartInk = partInks.get(where);
			partInks.set(where, partInks.get(pos));
			partInks.set(pos, tmpPartInk);
		}
		return modified;
	}

	/**
	 * Sets a new status when value, user or notes differ, and queues PartStatusModified together
	 * with all product parts that reference the part. With valueNotToSet, each field whose new
	 * value equals it is taken from the old status, so a partial status can be merged.
	 */
	private void modifyPartStatus(Part part, P_TStatus statusNew, Object valueNotToSet, boolean preserveDate) {
		P_TStatus statusOld = part.getStatus();
		if (!eq(statusOld, statusNew, valueNotToSet)) {
			if (valueNotToSet != null) {
				String v = (statusNew == null) ? null : statusNew.getValue();
				if (eq(valueNotToSet, v)) {
					v = (statusOld == null) ? null : statusOld.getValue();
				}
				String u = (statusNew == null) ? null : statusNew.getUser();
				if (eq(valueNotToSet, u)) {
					u = (statusOld == null) ? null : statusOld.getUser();
				}
				String n = (statusNew == null) ? null : statusNew.getNotes();
				if (eq(valueNotToSet, n)) {
					n = (statusOld == null) ? null : statusOld.getNotes();
				}
				Date d = (statusNew == null) ? null : statusNew.getCreationDate();
				if (eq(valueNotToSet, d)) {
					d = (statusOld == null) ? null : statusOld.getCreationDate();
				}
				// The rebuilt status gets the old or new creation date only when preserveDate is
				// set; otherwise P_TStatus's constructor decides it.
				statusNew = new P_TStatus(v, u, n);
				if (preserveDate && (d != null)) {
					statusNew.setCreationDate(d);
				}
			}
			part.setStatus(statusNew);
			List<ProductPart> prodParts = findProductParts(part);
			PartStatusModified event = new PartStatusModified(part);
			event.setProductParts(prodParts);
			ev.addEvent(event);
		}
	}

	/**
	 * Same merge rule as modifyPartStatus for angle, color book, spot function and frequency.
	 * Returns whether the settings were replaced.
	 */
	private boolean modifyDefaultInkSettings(Part part, DefaultInkSettings newDefaultInkSettings, Object valueNotToSet) {
		boolean modified = false;
		DefaultInkSettings oldDefaultInkSettings = part.getDefaultInkSettings();
		if (!eq(oldDefaultInkSettings, newDefaultInkSettings, valueNotToSet)) {
			if (valueNotToSet != null) {
				Double angle = (newDefaultInkSettings == null) ? null : newDefaultInkSettings.getAngle();
				if (eq(valueNotToSet, angle)) {
					angle = (oldDefaultInkSettings == null) ? null : oldDefaultInkSettings.getAngle();
				}

				String colorBook = (newDefaultInkSettings == null) ? null : newDefaultInkSettings.getColorBook();
				if (eq(valueNotToSet, colorBook)) {
					colorBook = (oldDefaultInkSettings == null) ? null : oldDefaultInkSettings.getColorBook();
				}

				String spotFunction = (newDefaultInkSettings == null) ? null : newDefaultInkSettings.getSpotFunction();
				if (eq(valueNotToSet, spotFunction)) {
					spotFunction = (oldDefaultInkSettings == null) ? null : oldDefaultInkSettings.getSpotFunction();
				}

				Double frequency = (newDefaultInkSettings == null) ? null : newDefaultInkSettings.getFrequency();
				if (eq(valueNotToSet, frequency)) {
					frequency = (oldDefaultInkSettings == null) ? null : oldDefaultInkSettings.getFrequency();
				}
				newDefaultInkSettings = new DefaultInkSettings();
				newDefaultInkSettings.setAngle(angle);
				newDefaultInkSettings.setColorBook(colorBook);
				newDefaultInkSettings.setFrequency(frequency);
				newDefaultInkSettings.setSpotFunction(spotFunction);
			}
			part.setDefaultInkSettings(newDefaultInkSettings);
			modified = true;
		}
		return modified;
	}

	/**
	 * Copies the amount and, when the submitted collection is loaded, syncs expansion parameters:
	 * missing ones are deleted with an ExpansionParamsRemoved event, matching ones are updated,
	 * new ones inserted. ProductUsageModified is queued only when the amount changed.
	 */
	private void modifyProductUsage(ProductUsage productUsage, ProductUsage productUsageInDb, boolean hasId) {
		assert(productUsage.getId().equals(productUsageInDb.getId()));
		boolean modified = false;
		if (!eq(productUsageInDb.getAmount(), productUsage.getAmount())) {
			productUsageInDb.setAmount(productUsage.getAmount());
			modified = true;
		}
		if (!(productUsage.getExpansionParams() instanceof Laziness) && Hibernate.isInitialized(productUsage.getExpansionParams())) {

			HashMap<String, ExpansionParams> expansionParams1 = new HashMap<String, ExpansionParams>();
			LinkedList<ExpansionParams> expansionParams2 = new LinkedList<ExpansionParams>();
			for (ExpansionParams newExpParams : productUsage.getExpansionParams()) {
				// Classifies submitted expansion parameters with the same hasId rule as elsewhere:
				// existing rows go into the map by id, others are queued for insert.
				if ( (!hasId && newExpParams.getId() != null) || (hasId && newExpParams.getId() != null && em.find(ExpansionParams.class, newExpParams.getId()) != null) ) {
					expansionParams1.put(newExpParams.getId(), newExpParams);
				} else {
					// to insert
					expansionParams2.add(newExpParams);
				}
			}
			boolean flush = false;
			for (Iterator<ExpansionParams> iter = productUsageInDb.getExpansionParams().iterator(); iter.hasNext();) {
				ExpansionParams expParamInDb = iter.next();
				ExpansionParams newExpansionParams = expansionParams1.remove(expParamInDb.getId());
				if (newExpansionParams == null) {
					// row removed
					em.remove(expParamInDb);
					iter.remove();
					flush = true;
					// The event carries the ids of the removed row, its usage and its product
					// part, since the entity itself is deleted.
					ev.addEvent(new ExpansionParamsRemoved(expParamInDb.getId(), expParamInDb.getProductUsage().getId(), expParamInDb.getProductPart().getId()));
				} else {
					// row modified
					modifyExpansionParams(newExpansionParams, expParamInDb);
				}
			}
			// Deletions are flushed before the new rows are inserted.
			if (flush) {
				em.flush();
			}
			// row added
			productUsageInDb.addAllExpansionParameters(expansionParams2);
			for (ExpansionParams expansionParams : expansionParams2) {
				persist(expansionParams);
				ev.addEvent(new ExpansionParamsCreated(expansionParams));
			}
		}
		if (modified) {
			ProductUsageModified event = new ProductUsageModified(productUsageInDb);
			ev.addEvent(event);
		}
	}

	/**
	 * Applies a submitted product part to its stored copy. If it now points to another part, that
	 * part is updated (when stored) or persisted (when new) and set as the reference, with a
	 * ProductPartModified event. Otherwise the referenced part is updated in place.
	 */
	private void modifyProductPart(ProductPart productPart,
			Part findPart,
			ProductPart oldProductPart, boolean hasId) {
		assert(productPart.getId().equals(oldProductPart.getId()));
		assert( eq(productPart.getPart().getId(), findPart == null ? null : findPart.getId()) );
		if (!eq(oldProductPart.getPart().getId(), productPart.getPart().getId())) {
			// other part referenced
			Part add = null;
			if ( ( !hasId && productPart.getPart().getId() != null) || (hasId && productPart.getPart().getId() != null && em.find(Part.class, productPart.getPart().getId()) != null) ) {
				// add existing
				modifyPart(productPart.getPart(), findPart, null, true, hasId);
				add = findPart;
			} else {
				// add
				persist(productPart.getPart());
				ev.addEvent(new PartCreated(productPart.getPart()));
				add = productPart.getPart();
			}
			oldProductPart.setPart(add);
			ev.addEvent(new ProductPartModified(oldProductPart));
		} else {
			modifyPart(productPart.getPart(), findPart, null, true, hasId);
		}
	}

	/**
	 * Copies changed part attributes onto the managed part. Only with url true are name, folder,
	 * file, parameters, inks and default ink settings included; categories, VDP type and status
	 * are always compared, skipping fields equal to valueNotToSet. PartModified is queued with the
	 * referencing product parts when a tracked attribute changed.
	 */
	private void modifyPart(Part part,
			Part partInDb, Object valueNotToSet, boolean url, boolean hasId) {
		boolean modified = false;
		boolean folderChanged = false;
		if (url) {

			if (!eq(partInDb.getName(), part.getName())) {
				partInDb.setName(part.getName());
				modified = true;
			}
			if (!eq(partInDb.getFolder(), part.getFolder())) {
				partInDb.setFolder(part.getFolder());
				modified = true;
				// Both a folder change and a file change mark the event as a file change.
				folderChanged = true;
			}
			if (!eq(partInDb.getFile(), part.getFile())) {
				partInDb.setFile(part.getFile());
				modified = true;
				folderChanged = true;
			}
		}

		if (!eq(partInDb.getCategory1(), part.getCategory1(), valueNotToSet)) {
			partInDb.setCategory1(part.getCategory1());
			modified = true;
		}
		if (!eq(partInDb.getCategory2(), part.getCategory2(), valueNotToSet)) {
			partInDb.setCategory2(part.getCategory2());
			modified = true;
		}
		if (!eq(partInDb.getCategory3(), part.getCategory3(), valueNotToSet)) {
			partInDb.setCategory3(part.getCategory3());
			modified = true;
		}
		if (!eq(partInDb.getVDPType(), part.getVDPType(), valueNotToSet)) {
			partInDb.setVDPType(part.getVDPType());
			modified = true;
		}
		// Status changes raise their own event, whether or not the other attributes change; hasId
		// decides whether the creation date is preserved.
		modifyPartStatus(partInDb, part.getStatus(), valueNotToSet, hasId);
		// Parameters are synced only when the submitted collection is loaded: stored rows not
		// resubmitted are deleted and flushed first, matches are updated, and the rest inserted.
		if (url && !(part.getParameters() instanceof Laziness) && Hibernate.isInitialized(part.getParameters())) {
			HashMap<String, PartParameter> partParameters1 = new HashMap<String, PartParameter>();
			LinkedList<PartParameter> partParameters2 = new LinkedList<PartParameter>();
			for (PartParameter parameter : part.getParameters()) {
				if ( (!hasId && parameter.getId() != null) || (hasId && parameter.getId() != null && em.find(PartParameter.class, parameter.getId()) != null) ) {
					partParameters1.put(parameter.getId(), parameter);
				} else {
					// to insert
					partParameters2.add(parameter);
				}
			}
			boolean flush = false;
			for (Iterator<PartParameter> iter = partInDb.getParameters().iterator(); iter.hasNext();) {
				PartParameter partParameterInDb = iter.next();
				PartParameter newPartParameter = partParameters1.remove(partParameterInDb.getId());
				if (newPartParameter == null) {
					// row removed
					em.remove(partParameterInDb);
					iter.remove();
					flush = true;
				} else {
					// row modified
					modifyParameter(newPartParameter, partParameterInDb);
				}
			}
			if (flush) {
				em.flush();
			}
			partInDb.addAllParameters(partParameters2);
			for (PartParameter partParameter : partParameters2) {
				persist(partParameter);
			}
		}

		// Inks follow the same rule as parameters. Changes to ink rows themselves do not mark the
		// part modified; default ink settings do.
		if (url && !(part.getInks() instanceof Laziness) && Hibernate.isInitialized(part.getInks())) {
			if (modifyDefaultInkSettings(partInDb, part.getDefaultInkSettings(), valueNotToSet)) {
				modified = true;
			}
			HashMap<String, PartInk> partInks1 = new HashMap<String, PartInk>();
			LinkedList<PartInk> partInks2 = new LinkedList<PartInk>();
			for (PartInk ink : part.getInks()) {
				if ( (!hasId && ink.getId() != null) || (hasId && ink.getId() != null && em.find(PartInk.class, ink.getId()) != null) ) {
					partInks1.put(ink.getId(), ink);
				} else {
					// to insert
					partInks2.add(ink);
				}
			}
			boolean flush = false;
			for (Iterator<PartInk> iter = partInDb.getInks().iterator(); iter.hasNext();) {
				PartInk partInkInDb = iter.next();
				PartInk newPartInk = partInks1.remove(partInkInDb.getId());
				if (newPartInk == null) {
					// row removed
					em.remove(partInkInDb);
					iter.remove();
					flush = true;
				} else {
					// row modified
					modifyInk(newPartInk, partInkInDb);
				}
			}
			if (flush) {
				em.flush();
			}
			// row added
			partInDb.addAllInks(partInks2);
			for (PartInk partInk : partInks2) {
				persist(partInk);
			}
			// After the insert, the stored inks are put into the submitted order, then numbered 0,
			// 1, 2, … by position, so inkNr always matches the list index.
			for (int i = 0; i < part.getInks().size(); i++) {
				ensureInkPosition(part.getInks().get(i).getId(), i, partInDb.getInks());
			}
			for (int i = 0; i < partInDb.getInks().size(); i++) {
				partInDb.getInks().get(i).setInkNr(i);
			}

		}
		if (modified) {
			List<ProductPart> prodParts = findProductParts(partInDb);
			PartModified event = new PartModified(partInDb);
			event.setProductParts(prodParts);
			event.setFileChanged(folderChanged);
			ev.addEvent(event);
		}
	}

	/**
	 * Compares each field with plain equality; ExpansionParamsModified is queued only when
	 * something changed.
	 */
	private void modifyExpansionParams(ExpansionParams params,
			ExpansionParams paramsInDb) {
		boolean modified = false;
		if (!eq(paramsInDb.getCounter(), params.getCounter())) {
			paramsInDb.setCounter(params.getCounter());
			modified = true;
		}
		if (!eq(paramsInDb.getCSVEncoding(), params.getCSVEncoding())) {
			paramsInDb.setCSVEncoding(params.getCSVEncoding());
			modified = true;
		}
		if (!eq(paramsInDb.getCSVURL(), params.getCSVURL())) {
			paramsInDb.setCSVURL(params.getCSVURL());
			modified = true;
		}
		if (!eq(paramsInDb.getFieldSeparator(), params.getFieldSeparator())) {
			paramsInDb.setFieldSeparator(params.getFieldSeparator());
			modified = true;
		}
		if (!eq(paramsInDb.getHeaderURL(), params.getHeaderURL())) {
			paramsInDb.setHeaderURL(params.getHeaderURL());
			modified = true;
		}
		if (!eq(paramsInDb.getImgPath(), params.getImgPath())) {
			paramsInDb.setImgPath(params.getImgPath());
			modified = true;
		}
		if ( modified ) {
			ev.addEvent(new ExpansionParamsModified(paramsInDb));
		}
	}

	/**
	 * Copies a changed name or value; no event is queued for parameter changes.
	 */
	private void modifyParameter(Parameter parameter, Parameter parameterFound) {
		if (!eq(parameterFound.getName(), parameter.getName())) {
			parameterFound.setName(parameter.getName());
		}
		if (!eq(parameterFound.getValue(), parameter.getValue())) {
			parameterFound.setValue(parameter.getValue());
		}
	}

	/**
	 * Copies every changed ink attribute onto the stored ink without queuing an event.
	 */
	private void modifyInk(PartInk partInksNew, PartInk partInk) {
		if (!eq(partInk.getAngle(), partInksNew.getAngle())) {
			partInk.setAngle(partInksNew.getAngle());
		}
		if (!eq(partInk.getColorBook(), partInksNew.getColorBook())) {
			partInk.setColorBook(partInksNew.getColorBook());
		}
		if (!eq(partInk.getColorBookEntry(), partInksNew.getColorBookEntry())) {
			partInk.setColorBookEntry(partInksNew.getColorBookEntry());
		}
		if (!eq(partInk.getColorName(), partInksNew.getColorName())) {
			partInk.setColorName(partInksNew.getColorName());
		}
		if (!eq(partInk.getColorsCMYK(), partInksNew.getColorsCMYK())) {
			partInk.setColorsCMYK(partInksNew.getColorsCMYK());
		}
		if (!eq(partInk.getColorsRGB(), partInksNew.getColorsRGB())) {
			partInk.setColorsRGB(partInksNew.getColorsRGB());
		}
		if (!eq(partInk.getColorType(), partInksNew.getColorType())) {
			partInk.setColorType(partInksNew.getColorType());
		}
		if (!eq(partInk.getFrequency(), partInksNew.getFrequency())) {
			partInk.setFrequency(partInksNew.getFrequency());
		}
		if (!eq(partInk.getPrintingMethod(), partInksNew.getPrintingMethod())) {
			partInk.setPrintingMethod(partInksNew.getPrintingMethod());
		}
		if (!eq(partInk.getScreeningFamily(),partInksNew.getScreeningFamily())) {
			partInk.setScreeningFamily(partInksNew.getScreeningFamily());
		}
		if (!eq(partInk.getScreeningType(), partInksNew.getScreeningType())) {
			partInk.setScreeningType(partInksNew.getScreeningType());
		}
		if (!eq(partInk.getSpotFunction(), partInksNew.getSpotFunction())) {
			partInk.setSpotFunction(partInksNew.getSpotFunction());
		}
	}

	/**
	 * Validates a part's location and may rewrite its file as a path relative to its folder. It
	 * rejects files outside the folder (NotInDataZone) and URLs used twice (DuplicateUrl). For a
	 * global product it also rejects folders inside a job, folders containing a job folder and
	 * nested data zones. For a local product the location must lie inside the parent job's folder
	 * (NotInJob).
	 */
	private void checkPartLocation(Part part, Product product,
			HashSet<Part> checkedParts, HashSet<BG_TURL> checkedUrls, String productId,
			String partId, boolean createLocalFolders) throws IsInJob, NotInJob,
			DuplicateUrl, NotInDataZone, IsInDataZone, NestedDataZones {
		assertValue(part);
		// A part already checked in this batch is skipped; adding it here also marks it for the
		// caller.
		if ( !checkedParts.add(part) ) {
			return;
		}
		BG_TURL folder = part.getFolder();
		String file = part.getFile();
		if ( folder == null && ( file == null || !file.startsWith("file://") ) ) {
			return;
		}
		if ( folder != null && file != null ) {
			boolean success = false;
			try {
				// all URLs relative to this dummy root
				String host1 = "host1";
				// Both sides are resolved under an artificial host, so the comparison depends only
				// on paths and on whether the file's host matches the folder's host.
				URI root1 = new URI(folder.GetProtocol(), host1, "/" + folder.GetPath() + "/", null);
				String pathOrUrl2 = file;
				// A file URL on the folder's host is mapped to the artificial host. One on another
				// host gets a different artificial host, so it cannot become relative and ends in
				// NotInDataZone.
				if ( file.startsWith("file://") ) {
					// normalize or replace home for file path starting with "file://"
					int pIdx = file.indexOf('/', 7);
					if ( pIdx > 0 ) {
						String host2 = host1;
						boolean isHomeFilePath = file.substring(7, pIdx).equalsIgnoreCase(folder.GetHost());
						if ( !isHomeFilePath ) {
							host2 = "host2";
						}
						pathOrUrl2 = "file://" + host2 + file.substring(pIdx);
					}
					
				}
				URI root2 = new URI(null, null, pathOrUrl2, null);
				URI uri = root1.relativize(root1.resolve(root2));
				// On success the normalised relative path replaces the file. URI syntax errors
				// become runtime exceptions.
				success = ! uri.isAbsolute();
				if (success) {
					part.setFile(uri.getPath());
					// reload with updated value
					file = part.getFile();
				}
			} catch (Exception e1) {
				throw new RuntimeException(e1);
			}
			if ( !success ) {
				throw new NotInDataZone(part.getFolder(), part.getFile());
			}
		}
		BG_TURL url = part.getURL();
		if ( url == null ) {
			return;
		}
		// The URL must be unique within this batch and in the database, ignoring the part itself
		// and parts already attached to this product.
		if ( file != null ) {
			if ( !checkedUrls.add(url) ) {
				throw new DuplicateUrl(url);
			} else {
				if ( partUrlExists(url, productId, partId) ) {
					throw new DuplicateUrl(url);
				}
			}
		}
		if ( product.getParentJob() == null ) { // global product
			try {
				// Without a folder, the directory of the URL is checked instead.
				BG_TURL folderParent = folder;
				if ( folderParent == null ) {
					folderParent = url.Parent();
				}
				// checkedUrls also records folders already checked against jobs, so several parts
				// in one folder cause one job check.
				if ( checkedUrls.add(folderParent) ) {
					// The job manager returns a vector; element 0 TRUE means the folder lies
					// inside a job, and elements 2, 1 and 4 feed the IsInJob exception.
					Vector<?> status = jm.InsideJob2(folderParent, true); // check if the folder lies inside a job
					if ( Boolean.TRUE.equals(status.get(0)) ) {
						throw new IsInJob(url, (String)status.elementAt(2), (String)status.elementAt(1), (BG_TURL)status.elementAt(4));
					}
					if ( folder != null ) {
						BG_TURL checkFolder = folder;
						String blah = folder.toString();
						// A trailing slash is dropped before asking whether the folder contains a
						// job folder.
						if ( blah.endsWith("/") ) {
							checkFolder = new BG_TURL(blah.substring(0, blah.length() - 1));
						}
						Vector<?> containsFolderOfJob = jm.ContainsFolderOfJob(checkFolder); 
						if ( containsFolderOfJob != null && containsFolderOfJob.size() > 0 ) {
							throw new IsInDataZone(folder, (BG_TURL)containsFolderOfJob.elementAt(0));
						}
					}
					// With createLocalFolders the nesting check is skipped. Otherwise any other
					// part lying below this folder, or having an ancestor of it as its base
					// folder, raises NestedDataZones, with the outer zone named first.
					if ( !createLocalFolders ) {
						Part nestedPart = getNestedPart(folderParent, part.getId());
						if ( nestedPart != null ) {
							BG_TURL nestedParent = nestedPart.getFolder();
							if ( nestedParent == null ) {
								BG_TURL neparUrl = nestedPart.getURL();
								if ( neparUrl != null ) {
									nestedParent = neparUrl.Parent();
								}
							}
							if ( folderParent.IsAncestorOf(nestedParent) ) {
								throw new NestedDataZones(folderParent, part.getName(), nestedParent, nestedPart.getName());
							} else {
								throw new NestedDataZones(nestedParent, nestedPart.getName(), folderParent, part.getName());
							}
						}
					}
				}
			} catch (IsInJob e) {
				throw e;
			} catch (IsInDataZone e) {
				throw e;
			} catch (NestedDataZones e) {
				// The checked exceptions of this method pass through. Any other exception,
				// including failures of the job manager, becomes a RuntimeException.
				if ( createLocalFolders ) {
					throw wrap(e);
				}
				throw e;
			} catch ( Exception e ) {
				throw wrap(e);
			}
		} else { // product local to its parent job
			Job job = em.find(Job.class, product.getParent());
			BG_TURL jobFolder = job.getURL();
			if ( jobFolder == null ) {
				throw new NotInJob(url, product.getParent(), job.getName(), jobFolder);
			}
			boolean inside = false;
			if ( folder != null ) {
				String folderLow = folder.toString2().toLowerCase();
				if ( !folderLow.endsWith("/") ) {
					folderLow += "/";
				}
				String inside2 = jobFolder.toString2().toLowerCase();
				if ( !inside2.endsWith("/") ) {
					inside2 += "/";
				}
				inside = folderLow.startsWith(inside2);
				if ( !inside ) {
					throw new NotInJob(folder, product.getParent(), job.getName(), jobFolder);
				}
			} else {
				inside = url.toString2().toLowerCase().startsWith(jobFolder.toString2().toLowerCase());
				if ( !inside ) {
					throw new NotInJob(url, product.getParent(), job.getName(), jobFolder);
				}
			}
		}
	}

	/**
	 * Every parameter id on the submitted part must exist, except ids already belonging to the
	 * stored part exclude. With hasId true nothing is checked, and an unloaded collection is
	 * skipped.
	 */
	private void checkPartParameterExistence(Part part, Part exclude, boolean hasId) throws ParameterNotFound {
		Collection<PartParameter> col = part.getParameters();
		if ( col instanceof Laziness || !Hibernate.isInitialized(col) ) {
			return;
		}
		ArrayList<String> excludeIds = new ArrayList<String>();
		if ( exclude != null ) {
			for (PartParameter pp : exclude.getParameters()) {
				excludeIds.add(pp.getId());
			}
		}
		for (PartParameter partParameter : col) {
			if ( !hasId && partParameter.getId() != null && !excludeIds.contains(partParameter.getId()) ) {
				findPartParameter(partParameter.getId());
			}
		}
	}

	/**
	 * Same check for ink ids, raising InkNotFound.
	 */
	private void checkPartInkExistence(Part part, Part exclude, boolean hasId) throws InkNotFound {
		Collection<PartInk> col = part.getInks();
		if ( col instanceof Laziness || !Hibernate.isInitialized(col) ) {
			return;
		}
		ArrayList<String> excludeIds = new ArrayList<String>();
		if ( exclude != null ) {
			for (PartInk pp : exclude.getInks()) {
				excludeIds.add(pp.getId());
			}
		}
		for (PartInk partInk : col) {
			if ( !hasId && partInk.getId() != null && !excludeIds.contains(partInk.getId()) ) {
				findPartInk(partInk.getId());
			}
		}
	}

	/**
	 * Rejects duplicate parameter names on the submitted part.
	 */
	private void checkPartParameterNameExists(Part part) throws ParameterNameExists {
		Collection<PartParameter> col = part.getParameters();
		checkDuplicateParameterNames(col);
	}

	/**
	 * Names are compared lowercased; for "Width" and "width" the second one met is reported.
	 * Placeholder, unloaded or empty collections pass.
	 */
	private void checkDuplicateParameterNames(Collection<? extends Parameter> col) throws ParameterNameExists {
		if ( col instanceof Laziness || !Hibernate.isInitialized(col) || col.isEmpty() ) {
			return;
		}
		HashSet<String> set = new HashSet<String>(col.size());
		for (Parameter p : col) {
			if ( !set.add(p.getName().toLowerCase()) ) {
				throw new ParameterNameExists(p.getName());
			}
		}
	}

	/**
	 * Returns runtime exceptions unchanged and wraps checked ones, so they can leave methods that
	 * do not declare them.
	 */
	private RuntimeException wrap(Exception e2) {
		if ( e2 instanceof RuntimeException ) {
			return (RuntimeException)e2;
		}
		return new RuntimeException(e2);
	}

	/**
	 * Attaches a product part to a stored product. A referenced part that is already stored
	 * receives the submitted values; a new part is persisted with its parameters and inks, each
	 * given its back reference. The product part is then added to the product's list and
	 * persisted.
	 */
	private void addProductPart(ProductPart productPart, Part part, Product product, boolean hasId) {
		assert( hasId || eq(productPart.getPart().getId(), part == null ? null : part.getId()) );
		Part add = null;
		if ( ( productPart.getPart().getId() != null) && (!hasId || em.find(Part.class, productPart.getPart().getId()) != null) ) {
			// add existing
			modifyPart(productPart.getPart(), part, null, true, hasId);
		} else {
			// add
			add = productPart.getPart();
			persist(add);
			for (PartParameter pp : add.getParameters()) {
				pp.setPart(add);
				persist(pp);
			}
			for (PartInk pp : add.getInks()) {
				pp.setPart(add);
				persist(pp);
			}
			ev.addEvent(new PartCreated(add));
		}
		productPart.setProduct(product);
		product.getParts().add(productPart);
		persist(productPart);
		ev.addEvent(new ProductPartCreated(productPart));
	}

	/**
	 * fieldName is pasted into the query text; callers in this class pass only "name" or "prodid".
	 * Returns the first match or null.
	 */
	private Product findProduct(String fieldName, String value) {
		Product o = null;
		List<?> res = em.createQuery("from Product p where p." + fieldName + " = :value").setParameter("value", value).getResultList();
		if ( !res.isEmpty() ) {
			o = (Product) res.get(0);
		}
		return o;
	}

	/**
	 * Counts parts with this value. With the global flag set, all parts count; otherwise only
	 * parts of global products (jid null) or of products local to job jid.
	 */
	private boolean partExists(String value, String fieldName, String jid) {
		Number res;
		if ( isEnforceUniqueNameAndProdId()) { 
			res = (Number) em.createQuery("select count(*) from Part p where p." + fieldName + " = :value").setParameter("value", value).getSingleResult();
		} else if ( jid == null ) {
			res = (Number) em.createQuery("select count(*) from ProductPart pp where pp.part." + fieldName + " = :value and pp.product.parentJob is null").setParameter("value", value).getSingleResult();
		} else {
			res = (Number) em.createQuery("select count(*) from ProductPart pp where pp.part." + fieldName  + " = :value and pp.product.parentJob.id = :jid").setParameter("value", value).setParameter("jid", jid).getSingleResult();
		}
		return res.intValue() > 0;
	}

	/**
	 * Counts products with the same value in the same scope as partExists. A non-null id excludes
	 * that product, so an unchanged product never clashes with itself.
	 */
	private boolean productExists(String value, String fieldName, String id, String jid) {
		Number res;
		if ( isEnforceUniqueNameAndProdId() ) {
			if ( id == null ) {
				res = (Number) em.createQuery("select count(*) from Product p where p." + fieldName + " = :value").setParameter("value", value).getSingleResult();
			} else {
				res = (Number) em.createQuery("select count(*) from Product p where p." + fieldName + " = :value and p.id != :id").setParameter("value", value).setParameter("id", id).getSingleResult();
			}
		} else if ( id == null ) {
			if ( jid != null ) {
				res = (Number) em.createQuery("select count(*) from Product p where p." + fieldName + " = :value and p.parentJob.id = :jid").setParameter("value", value).setParameter("jid", jid).getSingleResult();
			} else {
				res = (Number) em.createQuery("select count(*) from Product p where p." + fieldName + " = :value and p.parentJob is null").setParameter("value", value).getSingleResult();
			}
		} else if ( jid != null ) {
			res = (Number) em.createQuery("select count(*) from Product p where p." + fieldName + " = :value and p.id != :id and p.parentJob.id = :jid").setParameter("value", value).setParameter("id", id).setParameter("jid", jid).getSingleResult();
		} else {
			res = (Number) em.createQuery("select count(*) from Product p where p." + fieldName + " = :value and p.id != :id and p.parentJob is null").setParameter("value", value).setParameter("id", id).getSingleResult();
		}
		return res.intValue() > 0;
	}

	/**
	 * A null job means no link. Local products are never counted as linked.
	 */
	private boolean productLinked(String productId, String jid) {
		if ( jid == null ) {
			return false;
		}
		Number res = (Number) em.createQuery("select count(*) from ProductUsage pu where pu.job.id = :jid and pu.product.id = :id and pu.product.parentJob is null").setParameter("jid",jid).setParameter("id", productId).getSingleResult();
		return  res.intValue() > 0;
	}

	/**
	 * Counts other parts with the same lowercased URL, excluding the part with partId and parts
	 * already attached to the product productId.
	 */
	private boolean partUrlExists(BG_TURL url, String productId, String partId) {
		String query = "select count(*) from Part prt where prt.urlHelper = :url";
		if ( partId != null ) {
			query += " and prt.id != :partid";
		}
		if ( productId != null ) {
			query += " and not exists (select pp.id from ProductPart pp where pp.part.id = prt.id and pp.product.id = :id)";
		}
		javax.persistence.Query qu = em.createQuery(query).setParameter("url", url.toString2().toLowerCase());
		if (productId != null) {
			qu.setParameter("id", productId);
		}
		if (partId != null) {
			qu.setParameter("partid", partId);
		}
		return ((Number) qu.getSingleResult()).intValue() > 0;
	}

	private Part getNestedPart(BG_TURL folder, String productPartId) {
		String folderUrl = folder.toString2().toLowerCase();
		if ( !folderUrl.endsWith("/") ) {
			folderUrl = folderUrl + "/";
		}
		String query = "from Part part where part.urlHelper like :url escape :esc";
		if ( productPartId != null ) {
			query += " and part.id != :id";
		}
		// '|' escapes the LIKE wildcards in the URL itself; the appended '%' matches anything
		// below the folder.
		javax.persistence.Query qu = em.createQuery(query).setParameter("url", escapeLike(folderUrl, '|') + '%').setParameter("esc", new Character('|'));
		if ( productPartId != null ) {
			qu.setParameter("id", productPartId);
		}
		qu.setMaxResults(1);
		@SuppressWarnings("unchecked")
		List<Part> result = qu.getResultList();
		while ( result.isEmpty() && folderUrl != null ) {
			query = "from Part part where part.baseUrlHelper = :url";
			if ( productPartId != null ) {
				query += " and part.id != :id";
			}
			qu = em.createQuery(query).setParameter("url", folderUrl);
			if ( productPartId != null ) {
				qu.setParameter("id", productPartId);
			}
			qu.setMaxResults(1);
			result = qu.getResultList();
			try {
				// parent
				folder = folder.Parent();
				folderUrl = folder.toString2().toLowerCase() + "/";
			} catch ( Exception e ) {
				// done
				folderUrl = null;
			}
		}
		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * Prefixes each % and _ with esc, e.g. "a_b%" with '|' becomes "a|_b|%".
	 */
	private String escapeLike(String sUrl, char esc) {
		return sUrl.replaceAll("%", esc + "%").replaceAll("_", esc + "_");
	}

	/**
	 * em.find returns null for an unknown id, which becomes the matching not-found exception here
	 * and in the other find methods below.
	 */
	private Product findProduct(String productId) throws ProductNotFound {
		Product product = em.find(Product.class, productId);
		if (product == null) {
			throw new ProductNotFound(productId);
		}
		return product;
	}

	private ProductPart findProductPart(String productPartId) throws ProductPartNotFound {
		ProductPart productPart = em.find(ProductPart.class, productPartId);
		if ( productPart == null ) {
			throw new ProductPartNotFound(productPartId);
		}
		return productPart;
	}

	private Part findPart(String partId) throws PartNotFound {
		Part part = em.find(Part.class, partId);
		if ( part == null ) {
			throw new PartNotFound(partId);
		}
		return part;
	}

	private PartParameter findPartParameter(String partParameterId) throws ParameterNotFound {
		PartParameter partParameter = em.find(PartParameter.class, partParameterId);
		if ( partParameter == null ) {
			throw new ParameterNotFound(partParameterId);
		}
		return partParameter;
	}

	private PartInk findPartInk(String partInkId) throws InkNotFound {
		PartInk partInk = em.find(PartInk.class, partInkId);
		if ( partInk == null ) {
			throw new InkNotFound(partInkId);
		}
		return partInk;
	}

	private ProductParameter findProductParameter(String productParameterId) throws ParameterNotFound {
		ProductParameter productParameter = em.find(ProductParameter.class,productParameterId);
		if ( productParameter == null ) {
			throw new ParameterNotFound(productParameterId);
		}
		return productParameter;
	}

	private ExpansionParams findExpansionParameter(String expansionParamsId) throws ExpansionParamsNotFound {
		ExpansionParams expansionParams = em.find(ExpansionParams.class,expansionParamsId);
		if ( expansionParams == null ) {
			throw new ExpansionParamsNotFound(expansionParamsId);
		}
		return expansionParams;
	}

	/**
	 * A null id means no customer and returns null instead of throwing; findOrderMaterial and
	 * findJob follow the same rule.
	 */
	private Customer findCustomer(String cusid) throws CustomerNotFound {
		if ( cusid == null ) {
			return null;
		}
		Customer customer = em.find(Customer.class, cusid);
		if ( customer == null ) {
			throw new CustomerNotFound(cusid);
		}
		return customer;
	}

	private OrderMaterial findOrderMaterial(String orderMaterialId) throws OrderMaterialNotFound {
		if ( orderMaterialId == null ) {
			return null;
		}
		OrderMaterial orderMaterial = em.find(OrderMaterial.class, orderMaterialId);
		if ( orderMaterial == null ) {
			throw new OrderMaterialNotFound(orderMaterialId);
		}
		return orderMaterial;
	}

	private Job findJob(String jid) throws JobNotFound {
		if ( jid == null ) {
			return null;
		}
		Job job = em.find(Job.class, jid);
		if ( job == null ) {
			throw new JobNotFound(jid);
		}
		return job;
	}
	private ProductUsage findProductUsage(String productUsageId) throws ProductUsageNotFound {
		ProductUsage productUsage = em.find(ProductUsage.class,productUsageId);
		if ( productUsage == null ) {
			throw new ProductUsageNotFound(productUsageId);
		}
		return productUsage;
	}

	/**
	 * Throws IllegalArgumentException when the entity counts as persistent under the hasId rule:
	 * any id when hasId is false, an id found in the database when it is true.
	 */
	private void assertTransient(Identity identity, boolean hasId) {
		if ( (!hasId && identity.getId() != null) || (hasId && identity.getId() != null && em.find(identity.getClass(), identity.getId()) != null) ) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Placeholder, unloaded and empty collections are not inspected.
	 */
	private void assertTransient(Collection<? extends Identity> col, boolean hasId) {
		if ( col instanceof Laziness ||  !Hibernate.isInitialized(col) || col.isEmpty() ) {
			return;
		}
		for (Identity identity : col) {
			assertTransient(identity, hasId);
		}
	}



	/**
	 * True when any bit of flag is set in value; used for the load modes of initializeProduct.
	 */
	private static boolean isSet(int value, int flag) {
		return (value & flag) != 0;
	}

	private void assertValue(Object obj) {
		if ( obj == null ) {
			throw new IllegalArgumentException();
		}
	}


	/**
	 * Statuses are compared by value, user and notes; the creation date is ignored.
	 */
	private boolean eq(P_TStatus a, P_TStatus b, Object valueNotToSet) {
		if ( a == null && b == null ) {
			return true;
		} else if ( a == null || b == null ) {
			return false;
		}
		// ( a != null && b != null )
		if (!eq(a.getValue(), b.getValue(), valueNotToSet)) {
			return false;
		}
		if (!eq(a.getUser(), b.getUser(), valueNotToSet)) {
			return false;

		}
		if (!eq(a.getNotes(), b.getNotes(), valueNotToSet)) {
			return false;
		}
		return true;
	}

	/**
	 * Compares angle, color book, frequency and spot function.
	 */
	private boolean eq(DefaultInkSettings a, DefaultInkSettings b,
			Object valueNotToSet) {
		if ( a == null && b == null ) {
			return true;
		} else if ( a == null || b == null ) {
			return false;
		}
		// ( a != null && b != null )
		if (!eq(a.getAngle(),b.getAngle(), valueNotToSet)) {
			return false;
		}
		if (!eq(a.getColorBook(), b.getColorBook(), valueNotToSet)) {
			return false;
		}
		if (!eq(a.getFrequency(), b.getFrequency(), valueNotToSet)) {
			return false;
		}
		if (!eq(a.getSpotFunction(),b.getSpotFunction(), valueNotToSet)) {
			return false;
		}
		return true;
	}

	/**
	 * A new value b equal to the sentinel counts as equal, so the caller keeps the old value; the
	 * sentinel is never compared with a.
	 */
	private boolean eq(Object a, Object b, Object valueNotToSet) {
		if ( valueNotToSet != null && valueNotToSet.equals(b) ) {
			return true;
		}
		return eq(a,b);
	}

	private boolean eqi(String a, String b) {
		if ( a == null && b == null ) {
			return true;
		} else if ( a == null || b == null ) {
			return false;
		}
		return a.equalsIgnoreCase(b);
	}

	private boolean eq(Object a, Object b) {

		if ( a == null && b == null ) {
			return true;
		} else if ( a == null || b == null ) {
			return false;
		}
		// a != null && b != null
		return a.equals(b);
	}

	/**
	 * Returns null instead of throwing for an index past the end.
	 */
	private <E> E get(List<E> params, int index) {
		if ( params.size() <= index ) {
			return null;
		}
		return params.get(index);
	}

	/**
	 * True when any usage belongs to a job other than parent.
	 */
	private boolean hasExternalUsage(Product product, String parent) {
		for ( ProductUsage productUsage : product.getProductUsage() ) {
			if ( !parent.equals(productUsage.getJid()) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null-safe URL comparison ignoring case; two nulls are equal.
	 */
	private boolean isEqualIgnoreCase(BG_TURL a, BG_TURL b) {
		if ( a == b ) {
			return true;
		}
		if ( a == null || b == null ) {
			return a == null && b == null;
		}
		return a.toString2().equalsIgnoreCase(b.toString2());
	}

	/**
	 * Compares the part with those already collected, by name ignoring case and, when the part has
	 * both folder and file, by URL ignoring case. Reaching the same instance ends the search.
	 */
	private void checkPartExistance(HashSet<Part> parts, Part part)
			throws PartNameExists, DuplicateUrl {
		for (Part p : parts) {
			if ( p == part ) {
				return;
			}
			if ( p.getName().equalsIgnoreCase(part.getName()) ) {
				throw new PartNameExists(p.getName());
			}
			if ( ( part.getFolder() != null && part.getFile() != null ) && isEqualIgnoreCase(p.getURL(), part.getURL())) {
				throw new DuplicateUrl(p.getURL());
			}
		}
	}

	/**
	 * Used to attach all referencing product parts to part events.
	 */
	private List<ProductPart> findProductParts(Part partInDb) {
		@SuppressWarnings("unchecked")
		List<ProductPart> prodParts = em.createQuery("from ProductPart pp where pp.part.id = :id").setParameter("id",partInDb.getId()).getResultList();
		return prodParts;
	}

	/**
	 * Each persist overload assigns a generated id only when none is set, so preset ids from
	 * imports are kept.
	 */
	private void persist(ExpansionParams expParams) {
		if ( expParams.getId() == null ) {
			expParams.setId(uuid());
		}
		em.persist(expParams);
	}

	private void persist(Product product) {
		if ( product.getId() == null ) {
			product.setId(uuid());
		}
		em.persist(product);
	}

	private void persist(Part part) {
		if ( part.getId() == null ) {
			part.setId(uuid());
		}
		em.persist(part);

	}

	private void persist(ProductPart productPart) {
		if ( productPart.getId() == null ) {
			productPart.setId(uuid());
		}
		em.persist(productPart);

	}

	private void persist(Parameter parameter) {
		if ( parameter.getId() == null ) {
			parameter.setId(uuid());
		}
		em.persist(parameter);
	}

	private void persist(PartInk partInk) {
		if ( partInk.getId() == null ) {
			partInk.setId(uuid());
		}
		em.persist(partInk);
	}

	private void persist(ProductUsage usage) {
		if ( usage.getId() == null ) {
			usage.setId(uuid());
		}
		em.persist(usage);
	}

	/**
	 * Formats the 128 bits as 8+4+4+4+12 hex digits without dashes, 32 characters in all.
	 */
	private static String uuid() {
		// hex without dash -> reduce primary key value len from 36 to 32
		 UUID uuid = UUID.randomUUID();
		 long h = uuid.getMostSignificantBits();
		 long l = uuid.getLeastSignificantBits();
		 return digits(h >> 32, 8) + digits(h >> 16, 4) + digits(h, 4)
		 + digits(l >> 48, 4) + digits(l, 12);
	}

	/**
	 * Returns val's low 4·digits bits as exactly that many lowercase hex digits, keeping leading
	 * zeros. Example: digits(0xA, 4) forms 0x1000A, "1000a", then "000a".
	 */
	private static String digits(long val, int digits) {
		long hi = 1L << (digits * 4);
		return Long.toHexString(hi | (val & (hi - 1))).substring(1);
	}

	/**
	 * Shared by all operations; persistence and queries go through it.
	 */
	EntityManager em;

	/**
	 * Receives the created, modified, linked and removed events queued by the operations.
	 */
	EventManager ev;

	/**
	 * Answers whether a folder lies inside or contains a job, and supplies jobs, customers and
	 * settings to ServerProvider.
	 */
	JobManager jm;

	/**
	 * Performs deletions of products, product parts, usages and orphan parts.
	 */
	ProductLib pl;

	/**
	 * Lends the server resources used for template-based location resolution.
	 */
	ELM_TProxyProvider iProxyProvider;

	ELM_IPlugIn iPlugin;


	/**
	 * Builds the template name table for a product part: global entries for the listed sections
	 * and user entries from the configuration server, then values from the product part.
	 */
	private static T_TName getSmartNames(ProductPart iBGPart,
			CFS_TProxy cfsProxy) throws Exception {
		T_TName tName = new T_TName();
		String myJobTreeName = cfsProxy.GetServerTreeName().toLowerCase();
		String file = "date,misc,product,fileinfo,pathinfo";
		T_TCFS.FillTempl(tName, cfsProxy, myJobTreeName, "TemplateNames", "global", null, file);
		T_TCFS.FillTempl(tName, cfsProxy, myJobTreeName, "TemplateNames", "user", null, null);
		ProductSmartNameHelper.fillTemplate(tName, iBGPart, null); // fill rest
																	// of T_TName
		return tName;
	}

	/**
	 * Computes a part's location from templates, using the product's customer id and reference.
	 * The borrowed resource is returned on success; on failure it is given up instead, and the
	 * exception is rethrown.
	 */
	private BG_TURL resolveSmartProductLocation(ProductPart productPart) throws Exception {
		ELM_TProxyProvider.TResource srvRes = null;
		try {
			srvRes = iProxyProvider.BorrowResource();
			ELM_TProxyProvider.LocationResolverServerProvider provider = srvRes.GetLocationResolverServerProvider();
			SN_TLocationResolver resolver = new SN_TLocationResolver();
			provider.setTName(getSmartNames(productPart, provider.GetCFSProxy()));
			provider.setPlugin(iPlugin);
			resolver.SetSrvProvider(provider);
			Product product = productPart.getProduct();
			J_TJobWrapper jobTag = new J_TJobWrapper();
			if (product.getCusid() != null)
				jobTag.setCustomer(product.getCusid());
			if (product.getCusref() != null)
				jobTag.setCustomerRef(product.getCusref());

			BG_TURL url = productPart.getPart().getURL();
			return resolver.ResolveProductLocation(resolver.GetProductLocation(jobTag, url), jobTag, url);
		} catch (Exception e) {
			iProxyProvider.GiveUpResource(srvRes);
			// Clearing the reference keeps the finally block from returning the given-up resource
			// too.
			srvRes = null;
			throw e;
		} finally {
			if (srvRes != null) {
				iProxyProvider.ReturnResource(srvRes);
			}
		}
	}

	/**
	 * Provider for the location resolver that creates configuration and container proxies to
	 * localhost on first use and delegates job, customer and setting lookups to the job manager.
	 * close must be called to cancel its connections.
	 */
	private class ServerProvider extends
			SN_TLocationResolver.SN_ILocationResolverMethProvider {

		private CFS_TProxy iCfsProxy;

		private CW_TProxy iCwProxy;

		/**
		 * A failed connection is logged and null is returned; the next call tries again.
		 */
		public CFS_TProxy GetCFSProxy() {
			if (iCfsProxy == null) {
				try {
					iCfsProxy = new CFS_TProxy("localhost");
				} catch (Exception e) {
					logger.error(e);
				}
			}
			return iCfsProxy;
		}

		public CW_TProxy GetContainerProxy() {
			if (iCwProxy == null) {
				try {
					iCwProxy = new CW_TProxy("localhost");
				} catch (Exception e) {
					logger.error(e);
				}
			}
			return iCwProxy;
		}

		/**
		 * Defines the job, customer and file template names, then fills global and user values
		 * from the configuration server. Fill errors are logged and the partly filled table is
		 * returned.
		 */
		public T_TName GetTName() {
			T_TName tName = new T_TName();
			J_TJobWrapper.DefineTemplate(tName);
			J_TCustomerWrapper.DefineTemplate(tName);
			tName.Define("file", T_TName.sName, T_TName.sTable);
			tName.Define("filetype", T_TName.sName, T_TName.sTable);
			tName.Define("filefolder", T_TName.sName, T_TName.sTable);
			try {
				String myJobTreeName = GetCFSProxy().GetServerTreeName().toLowerCase();
				String file = "date,misc,job";
				T_TCFS.FillTempl(tName, GetCFSProxy(), myJobTreeName, "TemplateNames","global", null, file);
				T_TCFS.FillTempl(tName, GetCFSProxy(), myJobTreeName, "TemplateNames","user", null, null);
			} catch (Exception e) {
				logger.error(e);
			}
			return tName;
		}

		public void close() {
			if (iCfsProxy != null) {
				iCfsProxy.CancelConnection();
				iCfsProxy = null;
			}
			if (iCwProxy != null) {
				iCwProxy.CancelConnection();
				iCwProxy = null;
			}
		}

		@Override
		public J_TCustomerWrapper GetCustomer(String customer) throws Exception {
			return jm.GetCustomer(customer);
		}

		@Override
		public J_TJobWrapper GetJob(String globalid) throws Exception {
			return jm.GetJob(globalid);
		}

		@Override
		public byte[] RetrieveMiscSetting(String blob, String name)
				throws Exception {
			return jm.RetrieveMiscSetting(blob, name);
		}
	}

	/**
	 * Accessors for the collaborators, which must all be set before the operations are used.
	 */
	public EntityManager getEntityManager() {
		return em;
	}

	public void setEntityManager(EntityManager em) {
		this.em = em;
	}

	public EventManager getEventManager() {
		return ev;
	}

	public void setEventManager(EventManager ev) {
		this.ev = ev;
	}

	public JobManager getJobManager() {
		return jm;
	}

	public void setJobManager(JobManager jm) {
		this.jm = jm;
	}

	public ProductLib getProductLib() {
		return pl;
	}

	public void setProductLib(ProductLib pl) {
		this.pl = pl;
	}

	public ELM_TProxyProvider getProxyProvider() {
		return iProxyProvider;
	}

	public void setProxyProvider(ELM_TProxyProvider iProxyProvider) {
		this.iProxyProvider = iProxyProvider;
	}

	public ELM_IPlugIn getPlugin() {
		return iPlugin;
	}

	public void setPlugin(ELM_IPlugIn iPlugin) {
		this.iPlugin = iPlugin;
	}

}
