/*
 * Stores and updates products, their product parts, the parts they share, parameters, inks, job
 * usages and expansion params through a JPA EntityManager. Before any write, public add, import
 * and modify calls check the incoming detached graph: ids must exist, names and prodids must be
 * unique within the parent-job scope (or globally when a system property says so), locations must
 * be unique and placed correctly, and Bean Validation must pass. The changes are then copied onto
 * managed entities, new rows get generated ids, and one event per create, modify, link or remove
 * is queued on the EventManager. A checkStored flag separates import, where a client-given id
 * means "existing" only if a row has it, from add and modify, where any non-null id means
 * existing. Removal and orphan cleanup go through ProductLib, job checks through JobManager, and
 * smart product location through a borrowed ELM_TProxyProvider resource; all of these come from
 * the setters at the end.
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
import com.ralletor.bg.core.server.products.bs.entity.PartStatusHistoryEntry;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductParameter;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.entity.ProductUsage;
import com.ralletor.bg.core.server.products.bs.entity.PublicParameterSettings;
import com.ralletor.bg.core.server.products.bs.event.EventManager;
import com.ralletor.bg.core.server.products.bs.event.ExpansionParamsCreated;
import com.ralletor.bg.core.server.products.bs.event.ExpansionParamsModified;
import com.ralletor.bg.core.server.products.bs.event.ExpansionParamsRemoved;
import com.ralletor.bg.core.server.products.bs.event.PartCreated;
import com.ralletor.bg.core.server.products.bs.event.PartModified;
import com.ralletor.bg.core.server.products.bs.event.PartStatusHistoryEntryCreated;
import com.ralletor.bg.core.server.products.bs.event.PartStatusModified;
import com.ralletor.bg.core.server.products.bs.event.ProductCreated;
import com.ralletor.bg.core.server.products.bs.event.ProductLinked;
import com.ralletor.bg.core.server.products.bs.event.ProductModified;
import com.ralletor.bg.core.server.products.bs.event.ProductPartCreated;
import com.ralletor.bg.core.server.products.bs.event.ProductPartModified;
import com.ralletor.bg.core.server.products.bs.event.ProductUsageModified;
import com.ralletor.bg.core.server.products.bs.event.PublicParameterSettingsCreated;
import com.ralletor.bg.core.server.products.bs.event.PublicParameterSettingsRemoved;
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.NoResultException;
import javax.persistence.Persistence;
import javax.persistence.Query;
import javax.validation.ConstraintViolation;
import javax.validation.Path;
import javax.validation.TraversableResolver;
import javax.validation.Validation;
import javax.validation.Validator;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.Session;

public class ProductManagerBean implements ProductManager
{
	/**
	 * Static so the static helpers, the nested resolver and the inner ServerProvider can all log
	 * through it.
	 */
	private static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(ProductManagerBean.class);
	
	/**
	 * Every find, query, persist, remove and flush goes through this manager, so every entity
	 * returned by this class is attached to it.
	 */
	EntityManager em;
	
	/**
	 * Receives the Created, Modified, Linked and Removed events; methods queue them after the
	 * matching persist or change, never before.
	 */
	EventManager ev;
	
	/**
	 * Used by checkPartLocation for the inside-job and data-zone queries, and by ServerProvider
	 * for job, customer and misc-setting lookups.
	 */
	JobManager jm;
	
	/**
	 * Removes and unlinks products, product parts and orphan parts, looks up public parameter
	 * settings and merges them; this class never deletes those rows itself.
	 */
	ProductLib pl;
	
	/**
	 * Lends the location-resolver resources used by resolveSmartProductLocation; each borrowed
	 * resource is either returned or given up there.
	 */
	ELM_TProxyProvider iProxyProvider;
	
	/**
	 * Handed to the location resolver server provider before each smart product location lookup.
	 */
	ELM_IPlugIn iPlugin;
	
	/**
	 * Serves both as the HQL property name in productExists and findProduct and as the named
	 * parameter ":prodid" in getProductFromProdID, so it must match both the entity property and
	 * those query strings.
	 */
	private static String sPRODID = "prodid";
	/**
	 * Start of the message for bulk calls that exceed getMaxObjectsPerOperation, e.g. "Too many
	 * items in ids:101 > 100".
	 */
	private static String sTooManyItems = "Too many items in ids:";
	/**
	 * Template pool name passed to T_TCFS.FillTempl for both the global and the user template
	 * sets.
	 */
	private static String sTemplateNames = "TemplateNames";
	
	/**
	 * Validation resolver that keeps Bean Validation off unloaded data, so validating a detached
	 * product graph neither cascades into Laziness placeholders nor reaches properties JPA reports
	 * as not loaded, and so triggers no lazy fetch.
	 */
	private static class LazyTraversableResolver implements TraversableResolver
	{
	
		/**
		 * Cascades into a property only when its current value is not a Laziness, reading a FIELD
		 * directly and a METHOD through its get-prefixed getter; a null object cascades. Any
		 * reflection failure is logged and yields false, so that property is skipped rather than
		 * validated. Lookups use getDeclared* on the runtime class only, so a member declared on a
		 * superclass fails the lookup and is not cascaded.
		 */
		@Override
        public boolean isCascadable(Object traversableObject, Path.Node traversableProperty, Class<?> rootBeanType, Path pathToTraversableObject, ElementType elementType)
        {
			boolean retval = false;
			
			if(traversableObject == null)
			{
				retval = true;
			}
			else
			{
			    switch (elementType)
                {
                    case FIELD:
                        try
            			{
            				// The field is looked up by the exact property name from the
            				// validation path on the object's own class.
            				Field field = traversableObject.getClass().getDeclaredField(traversableProperty.getName());
            				
            				// Entity fields are commonly non-public; without this, field.get
            				// throws IllegalAccessException and the property would not be
            				// cascaded.
            				field.setAccessible(true);
            				
            				retval = !(field.get(traversableObject) instanceof Laziness);
            			}
            			catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e)
            			{
            				logger.error(traversableProperty.getName(), e);
            			}
                    break;
                    case METHOD:
                    	try
            			{
            				// The getter name is built by capitalising the first letter of the
            				// property, e.g. property "parts" gives "getParts"; an empty property
            				// name would make substring(0, 1) throw.
            				Method getter = traversableObject.getClass().getDeclaredMethod("get" + traversableProperty.getName().substring(0, 1).toUpperCase() + traversableProperty.getName().substring(1));
            				
            				getter.setAccessible(true);
            				
            				// Invoking the getter may itself run entity code; an exception thrown
            				// inside it arrives as InvocationTargetException and is logged.
            				retval = !(getter.invoke(traversableObject) instanceof Laziness);
            			}
            			catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
            			{
            				logger.error(traversableProperty.getName(), e);
            			}
                    break;
                    default:
                        // Only field and getter constraints are expected here; any other element
                        // type fails the whole validation call instead of silently allowing a
                        // cascade.
                        throw new IllegalArgumentException(String.valueOf(elementType));
                }
			}
			
			return retval;
        }
		
		/**
		 * Reachability is decided by JPA's PersistenceUtil, so a lazy association that was never
		 * fetched is not read by the validator; a null object is always reachable.
		 */
		@Override
		public boolean isReachable(Object traversableObject, Path.Node traversableProperty, Class<?> rootBeanType, Path pathToTraversableObject, ElementType elementType)
		{
				return traversableObject == null || Persistence.getPersistenceUtil().isLoaded(traversableObject, traversableProperty.getName()); 
		}
		
	}
	
	/**
	 * Built on first use with LazyTraversableResolver and then shared by every instance and every
	 * validate overload.
	 */
	private static Validator sValidator = null;
    private static Validator getValidator()
    {
    	if(sValidator == null)
    	{
    		sValidator = Validation.byDefaultProvider()
    				.configure()
    		        .traversableResolver( new LazyTraversableResolver() )
    		        .buildValidatorFactory()
    		        .getValidator();
    	}
    	
    	return sValidator;
    }
    
    /**
     * Read from the JVM system property on every call, so a change takes effect at the next check;
     * only the value "true" (any case) enables global uniqueness, and an absent property keeps
     * names and prodids unique per parent job.
     */
    private static boolean isEnforceUniqueNameAndProdId()
    {
    	return Boolean.getBoolean("productmanager.EnforceUniqueNameAndProdId");
    }
    
    /**
     * History is on by default and turns off only when the property is the string "true"; addPart
     * and modifyPartStatus both consult it at write time.
     */
    private static boolean isPartStatusHistoryEnabled()
    {
    	return !Boolean.getBoolean("productmanager.DisablePartStatusHistory");
    }
    
    /**
     * Defaults to 100 when the property is absent or not a decodable integer; modifyProducts,
     * removeProducts, modifyProductParts and removeProductParts reject larger id lists before
     * loading anything.
     */
    private static int getMaxObjectsPerOperation()
    {
    	return Integer.getInteger("productmanager.MaxObjectsPerOperation", 100);
    }
    
    /**
     * listProducts asks for one row more than this, e.g. 101 with the default, so the caller can
     * detect that the match set exceeded the limit.
     */
    private static int getMaxProductsInList()
    {
    	return Integer.getInteger("productmanager.MaxProductsInList", 100);
    }
    
    /**
     * Same extra-row rule for grouped listings, e.g. 1001 rows fetched with the default of 1000.
     */
    private static int getMaxGroupedProductsInList()
    {
    	return Integer.getInteger("productmanager.MaxGroupedProductsInList", 1000);
    }
    
    /**
     * Only one violation is reported even when several exist, and since the set's iteration order
     * is unspecified, which one is reported is not fixed; the message and the invalid value go
     * into the exception.
     */
    private void validate(Product product) throws ProductException.ConstraintViolationException
    {
    	Set<ConstraintViolation<Product>> violations = getValidator().validate(product);
    	
    	if(!violations.isEmpty())
    	{
    		ConstraintViolation<Product> violation = violations.iterator().next();
    		
    		throw new ProductException.ConstraintViolationException(violation.getMessage(), violation.getInvalidValue());
    	}
    }
    
    /**
     * Same single-violation rule as the Product overload, applied to one product part as given to
     * addProductPart or modifyProductPart.
     */
    private void validate(ProductPart productPart) throws ProductException.ConstraintViolationException
    {
    	Set<ConstraintViolation<ProductPart>> violations = getValidator().validate(productPart);
    	
    	if(!violations.isEmpty())
    	{
    		ConstraintViolation<ProductPart> violation = violations.iterator().next();
    		
    		throw new ProductException.ConstraintViolationException(violation.getMessage(), violation.getInvalidValue());
    	}
    }
    
    /**
     * Same single-violation rule, applied to a part in modifyPart.
     */
    private void validate(Part part) throws ProductException.ConstraintViolationException
    {
    	Set<ConstraintViolation<Part>> violations = getValidator().validate(part);
    	
    	if(!violations.isEmpty())
    	{
    		ConstraintViolation<Part> violation = violations.iterator().next();
    		
    		throw new ProductException.ConstraintViolationException(violation.getMessage(), violation.getInvalidValue());
    	}
    }
    
    /**
     * Same single-violation rule, applied to each parameter passed to the merge methods before any
     * of them is stored.
     */
    private void validate(Parameter parameter) throws ProductException.ConstraintViolationException
    {
    	Set<ConstraintViolation<Parameter>> violations = getValidator().validate(parameter);
    	
    	if(!violations.isEmpty())
    	{
    		ConstraintViolation<Parameter> violation = violations.iterator().next();
    		
    		throw new ProductException.ConstraintViolationException(violation.getMessage(), violation.getInvalidValue());
    	}
    }
    
	/**
	 * Upserts a product from an external source: it resolves the customer, sets smart product
	 * locations for new parts, then modifies the stored product when one already has the given id,
	 * or otherwise adds it with that id. Both paths run with checkStored true, so a child id
	 * counts as existing only when its row is found. Not-found exceptions that the upsert should
	 * not produce are logged, and the input object is then returned unchanged.
	 */
	@Override
	public Product importProduct(Product product, boolean wrapErrors) throws ProductException.ProductNameExists, ProductException.ProdidExists, ProductException.CustomerNotFound, ProductException.JobNotFound, ProductException.IsLocal, ProductException.IsInJob, ProductException.NotInJob, ProductException.DuplicateUrl, ProductException.PartNameExists, ProductException.NotInDataZone, ProductException.IsInDataZone, ProductException.NestedDataZones, ProductException.ConstraintViolationException, ProductException.ParameterNameExists, ProductException.OrderMaterialNotFound
	{
		// An unknown cusid throws CustomerNotFound here, before any location work starts.
		if(product.getCusid() != null)
		{
			product.setCustomer(findCustomer(product.getCusid()));
		}
		
		// Runs before the add/modify checks so that the folder and file chosen here go through the
		// same data-zone and URL-uniqueness rules.
		for(ProductPart productPart: product.getParts())
		{
			applySmartProductLocation(productPart);
		}
		
		try
		{
			// A given id alone is not enough; when no stored row has it, the product is added and
			// keeps that id.
			if(product.getId() != null && em.find(Product.class, product.getId()) != null)
			{
				// Usages from the import are not synced on this path, so stored links stay as they
				// are.
				product = modifyProduct(product, wrapErrors, false /* withUsages */, true /* checkStored */);
			}
			else
			{
				product = addProduct(product, wrapErrors, true /* check stored */);
			}
		}
		catch (ProductException.ParameterNotFound | ProductException.InkNotFound | ProductException.PartNotFound | ProductException.ProductNotFound | ProductException.ProductPartNotFound | ProductException.ProductUsageNotFound | ProductException.ExpansionParamsNotFound | ProductException.PublicParameterSettingsNotFound e)
		{
			/* not expected */
			logger.error("ImportProducts failed", e);
		}
		
		return product;
	}
	
	/**
	 * A part that already has a stored row keeps its stored folder and file, overriding whatever
	 * the import carried; only a new part without a URL gets a resolved location, and a new part
	 * with a URL keeps it as given.
	 */
	private void applySmartProductLocation(ProductPart productPart)
	{
		Part part = productPart.getPart();
		
		if(part != null)
		{
			/* only apply Smart Product Location for new parts */
			Part existingPart = null;
			// The assignment inside the condition keeps the found row for the two copies below, so
			// the database is hit only once.
			if(part.getId() != null && (existingPart = em.find(Part.class, part.getId())) != null)
			{
				part.setFolder(existingPart.getFolder());
				part.setFile(existingPart.getFile());
			}
			else if(part.getURL() == null /* ignore Smart Product Location if URL is set */)
			{
				resolveSmartProductLocation(productPart, part);
			}
		}
	}

	/**
	 * Fills in the defaults the resolver needs, asks it for a URL, and splits that URL into parent
	 * folder and file name. When the resolver returns null, the file is cleared so the part has no
	 * file. Any exception is only logged, and the part then keeps whatever defaults were already
	 * applied.
	 */
	private void resolveSmartProductLocation(ProductPart productPart, Part part)
	{
		try
		{
			/* Smart Product Location needs a filename set otherwise it will return no resources */
			if((part.getFile() == null || part.getFile().isEmpty()))
			{
				// The file name is derived from the part name, e.g. part "cover" becomes
				// "cover.pdf"; an existing non-empty file is kept.
				part.setFile(part.getName() + ".pdf");
			}
			
			/* Smart Product Location needs a DataZone */
			if(part.getFolder() == null)
			{
				part.setFolder(BG_TURL.FromString2("file:///")); /* what would be a correct default (as if no DataZones are defined?) */
			}
			
			// The resolver reads the folder and file set just above through the part's URL, so
			// those defaults must be in place first.
			BG_TURL url = resolveSmartProductLocation(productPart);
			
			if(url != null)
			{
				// e.g. a resolved URL whose last segment is "cover.pdf" stores its parent as the
				// folder and "cover.pdf" as the file.
				part.setFolder(url.Parent());
				part.setFile(url.FileName());
			}
			else
			{
				/* Smart Product Location failed so remove filename */
				part.setFile(null);
			}
		}
		catch(Exception e)
		{
			logger.warn("Resolving Smart Product Location failed", e);
		}
	}

	/**
	 * Public add: with checkStored false, any id on the product, product parts, parameters, usages
	 * or expansion params is rejected, while a part id means "reuse this stored part" and must
	 * exist.
	 */
	@Override
	public Product addProduct(Product product, boolean wrapErrors) throws ProductException.ProductNameExists, ProductException.ProdidExists, ProductException.CustomerNotFound, ProductException.JobNotFound, ProductException.IsLocal, ProductException.IsInJob, ProductException.NotInJob, ProductException.DuplicateUrl, ProductException.PartNotFound, ProductException.PartNameExists, ProductException.NotInDataZone, ProductException.IsInDataZone, ProductException.NestedDataZones, ProductException.ConstraintViolationException, ProductException.ParameterNotFound, ProductException.ParameterNameExists, ProductException.InkNotFound, ProductException.OrderMaterialNotFound, ProductException.PublicParameterSettingsNotFound
	{
		// Delegates with checkStored false; importProduct is the only caller that passes true.
		return addProduct(product, wrapErrors, false /* !checkStored */);
	}
	
	/**
	 * Every check that throws a checked exception runs before the first persist, so a rejected
	 * product leaves no new rows. The checks cover transience, scoped name and prodid uniqueness,
	 * local-product rules, referenced rows, parameter names, and each distinct part. Writes then
	 * go in dependency order: product, usages, product parameters, new parts, product parts,
	 * merged existing parts, and finally expansion params.
	 */
	private Product addProduct(Product product, boolean wrapErrors, boolean checkStored) throws ProductException.ProductNameExists, ProductException.ProdidExists, ProductException.CustomerNotFound, ProductException.JobNotFound, ProductException.IsLocal, ProductException.IsInJob, ProductException.NotInJob, ProductException.DuplicateUrl, ProductException.PartNotFound, ProductException.PartNameExists, ProductException.NotInDataZone, ProductException.IsInDataZone, ProductException.NestedDataZones, ProductException.ConstraintViolationException, ProductException.ParameterNotFound, ProductException.ParameterNameExists, ProductException.InkNotFound, ProductException.OrderMaterialNotFound, ProductException.PublicParameterSettingsNotFound
	{
		// Without checkStored, any id rejects; with it, an id is rejected only when a row with
		// that id already exists, since import may keep its own ids.
		assertTransient(product, checkStored);
		
		// Uniqueness is counted among products with the same parent job, or among products with no
		// parent job when the parent is null, unless global uniqueness is enabled; no id is
		// excluded because the product is new.
		if(productExists(product.getName(), "name", null, product.getParent()))
		{
			throw new ProductException.ProductNameExists(product.getName());
		}
		
		if(productExists(product.getProdid(), sPRODID, null, product.getParent()))
		{
			throw new ProductException.ProdidExists(product.getProdid());
		}
		
		// A product with a parent job is local to that job and may only be used there.
		if(product.getParentJob() != null) /* product is local in a job */
		{
			/* make sure the product not linked externally, if so throw exception */
			if(hasExternalUsage(product, product.getParent()))
			{
				// A local product carrying a usage for any other job is refused, since it cannot
				// be linked outside its parent job.
				throw new ProductException.IsLocal(product.getId(), product.getParent());
			}
			
			/* prepare the ProductUsage in job if missing */
			if(product.getProductUsage().isEmpty())
			{
				// A local product with no usages gets one for its parent job, so it is listed in
				// that job like a linked product.
				product.getProductUsage().add(new ProductUsage(product, product.getParentJob()));
			}
		}

		/* make sure the customer exists if the cusid is set */
		Customer customer = findCustomer(product.getCusid());
		
		// A null id returns null and an unknown id throws, like the customer and job lookups
		// around it.
		OrderMaterial orderMaterial = findOrderMaterial(product.getOrderMaterialID());
		
		/* make sure the parentjob exist if the parent is set */
		Job parentJob = findJob(product.getParent());
		
		// Product parameters must be new; the duplicate-name check after it compares names
		// ignoring case.
		assertTransient(product.getParameters(), checkStored);
		checkDuplicateParameterNames(product.getParameters());
		
		// Collects each URL already used and each folder already checked against jobs in this
		// product, so a second part with the same URL throws DuplicateUrl and a shared folder is
		// queried only once.
		HashSet<BG_TURL> urlSet = new HashSet<BG_TURL>(); /* prepare for unique URLs */
		// Collects the parts already checked; checkPartLocation adds to it, and after the checks
		// it drives which parts are persisted or merged.
		HashSet<Part> partSet = new HashSet<Part>(); /* prepare for unique parts */
		// Maps an existing part's id to its managed instance so the incoming fields can be copied
		// onto it once the product parts are persisted.
		HashMap<String, Part> partMap = new HashMap<String, Part>(); /* to initialize newly persisted parts later */
		for(ProductPart productPart: product.getParts())
		{
			// Each product part must be new (or unknown to the store when importing).
			assertTransient(productPart, checkStored);
			
			Part part = productPart.getPart();
			
			// A part reused by several product parts is checked once; otherwise checkPartExistance
			// throws PartNameExists or DuplicateUrl when another part in the set shares its name
			// (ignoring case) or its URL.
			if(partSet.contains(part))
			{
				/* skip part that are added earlier or not to be added; they may have duplicate names and/or url's */
				continue;
			}
			
			/* make sure parts in this product are unique (name and url) */
			checkPartExistance(partSet, part);
			
			// Because && binds tighter than ||, this reads: when importing, an id whose row
			// exists; when adding, any id at all, which findPart then requires to exist.
			if(checkStored && part.getId() != null && em.find(Part.class, part.getId()) != null || /* add/import by id */
			   !checkStored && part.getId() != null) /* add by external id */
			{
				Part persistentPart = findPart(part.getId());
				
				/* check name unique */
				if(!persistentPart.getName().equals(part.getName()))
				{
					// A rename must not clash within the product's scope; an unchanged name skips
					// the count query.
					if(partExists(part.getName(), "name", product.getParent()))
					{
	    				throw new ProductException.PartNameExists(part.getName());
	    			}
				}
				
				// An unchanged location (folder and file compared ignoring case) skips all
				// location checks, but the part still joins partSet so it is treated as already
				// handled.
				if(isEqualIgnoreCase(persistentPart.getFolder(), part.getFolder()) &&
				   eqi(persistentPart.getFile(), part.getFile())) /* add/import same */
				{
					// Without this, the persist loop below would not see the part, and a later
					// product part using the same part would be checked again.
					partSet.add(part); /* location unchanged */
				}
				else
				{
					/* check url unique and inside/outside job */
					checkPartLocation(part, product, partSet, urlSet, null, part.getId(), wrapErrors);
				}
				
				// Keyed by id so the merge loop near the end can pair the incoming part with its
				// managed row.
				partMap.put(persistentPart.getId(), persistentPart); 
				
				// Parameter and ink ids that belong to the stored part are accepted without
				// lookup; when adding, any other id must exist, and public parameter settings with
				// an id must exist.
				checkPartParameterExistence(part, persistentPart, checkStored); 
				checkPartInkExistence(part, persistentPart, checkStored); 
				checkPublicParameterSettingsExistence(part.getPublicParameterSettings(), checkStored);
			}
			else
			{
				// A new part needs a name unique in scope, a valid location, and only new
				// children.
				if(partExists(part.getName(), "name", product.getParent()))
    			{
    				throw new ProductException.PartNameExists(part.getName());
    			}
				
				// The null product and part ids mean no stored part is excluded from the URL
				// uniqueness count.
				checkPartLocation(part, product, partSet, urlSet, null, null, wrapErrors); /* new id, unique url */
				
				assertTransient(part.getParameters(), checkStored);
				assertTransient(part.getInks(), checkStored);
          	  
				assertTransient(part.getPublicParameterSettings(), checkStored);
			}
			
			// Runs for both branches, so two parameters of one part whose names differ only in
			// case are refused.
			checkDuplicateParameterNames(part.getParameters());
		}
		
		// Runs after the reference checks, so a missing customer or part is reported before a
		// constraint violation.
		validate(product);
		
		/* if id not set then create new Identity persistence id */
		if(product.getId() == null)
		{
			// Only a product without an id gets one assigned here; an imported product keeps its
			// own id and only a missing creation date is filled in below.
			product.touch();
		}
		else if(product.getCreated() == null)
		{
			product.setCreated(new Date());
		}
		
		// Labelled block that groups swapping detached references for managed ones; nothing breaks
		// to the label.
		dereference:
		{
			product.setCustomer(customer);
			
			product.setOrderMaterial(orderMaterial);
			
			product.setParentJob(parentJob);
			
			if(!product.getProductUsage().isEmpty())
			{
				for(ProductUsage usage: product.getProductUsage())
				{
					// Usages get the same transience rule as the product, so an add cannot carry
					// the id of an existing usage.
					assertTransient(usage, checkStored);
					
					// Each usage's job is resolved by its jid; an unknown jid throws JobNotFound,
					// still before anything is persisted.
					usage.setJob(findJob(usage.getJid()));
					
					if(usage.getId() == null)
					{
						usage.touch();
					}
				}
			}
		}
		
		// The product is persisted first because usages, parameters and product parts all
		// reference it.
		persist(product);
		
		ev.addEvent(new ProductCreated(product));
		
   	  	for(ProductUsage usage: product.getProductUsage())
   	  	{
   	  		persist(usage);
   	  		
   	  		/* when product added to an external job, added event should act as a linked event */
		  	if(product.getParentJob() == null)
		  	{
		  		// Local products get only ProductCreated, while a product without a parent job
		  		// announces each usage as a link, e.g. two usages give two ProductLinked events.
		  		ev.addEvent(new ProductLinked(product.getId(), usage.getJid()));
		  	}
   	  	}
   	  	
   	  	for(ProductParameter parameter: product.getParameters())
   	  	{
   	  		// The back-reference is set before persisting so the parameter row is stored with its
   	  		// product.
   	  		parameter.setProduct(product);
   	  		
   	  		persist(parameter);
   	  	}
   	  	
   	  	/* persist new parts before ProductPart (dereference similar to Product Usage) */
   	  	for(Part part: partSet)
   	  	{
   	  		// Skips stored parts: on add any id means stored, on import an id counts only when its
   	  		// row is found; only new parts reach addPart here, before any product part that
   	  		// references them.
   	  		if(part.getId() != null && (!checkStored || em.find(Part.class, part.getId()) != null)) /* existing part */
   	  		{
	  			continue;
   	  		}
   	  		
   	  		addPart(checkStored, part);
   	  	}
   	  		
   	  	for(ProductPart productPart: product.getParts())
		{
   	  		// Product parts are persisted only after every part they point to has a row.
   	  		persist(productPart);
   	  		
   	  		ev.addEvent(new ProductPartCreated(productPart));
		}
		
   	  	for(Part part: partSet)
   	  	{
   	  		// Only existing parts are in partMap; new parts were fully handled by addPart.
   	  		Part persistentPart = partMap.get(part.getId());
   	  		
   	  		/* if part already existed object references must replaced later on (which is dereference to do) */
   	  		if(persistentPart != null)
			{
				// Copies the incoming editable fields, parameters and inks onto the stored part;
				// passing checkStored also keeps an imported status creation date.
				modifyPart(part, persistentPart, null, true, checkStored);
			}
   	  	}
   	  	
		// Expansion params come last because they reference the usages persisted above.
		for(ProductUsage usage: product.getProductUsage())
		{
			for(ExpansionParams expansionParameter: usage.getExpansionParams())
			{
				assertTransient(expansionParameter, checkStored);
				
				expansionParameter.setProductUsage(usage);
	
				persist(expansionParameter);
				
				ev.addEvent(new ExpansionParamsCreated(expansionParameter));
			}
		}

		return product;
	}

	/**
	 * Persists a new part together with its dependents: settings first because the part references
	 * them, then the part, its first status history entry, parameters, and inks with their
	 * back-reference, then one PartCreated event.
	 */
	private void addPart(boolean checkStored, Part part)
	{
		// A part with a given id keeps that id, so an import can keep it.
		if(part.getId() == null)
		{
			part.touch();
		}
		
		PublicParameterSettings pps = part.getPublicParameterSettings();
		if(pps != null)
		{
			// With checkStored false, settings that carry an id are treated as existing and left
			// alone; on import they are persisted only when no row with that id is found.
			if(pps.getId() == null || (checkStored && em.find(PublicParameterSettings.class, pps.getId()) == null))
			{
				persist(pps);
  		
				ev.addEvent(new PublicParameterSettingsCreated(pps));
			}
		}
		
		persist(part);
	
		// A part created with a status gets a history entry immediately, so the history starts at
		// creation when history is enabled.
		if(part.getStatus() != null)
		{
			if(isPartStatusHistoryEnabled())
			{
				PartStatusHistoryEntry entry = new PartStatusHistoryEntry(part, part.getStatus());
				
				persist(entry);
				
				ev.addEvent(new PartStatusHistoryEntryCreated(entry));
			}
		}
		
		// Parameters are persisted as given; inks get their part set first.
		for(PartParameter partParameter: part.getParameters())
		{
			persist(partParameter);
		}
		
		for(PartInk partInk: part.getInks())
		{
			partInk.setPart(part);
			
			persist(partInk);
		}
		
   		ev.addEvent(new PartCreated(part));
	}

	/**
	 * Applies one template product to many products: customer, order material, cusref, descr and
	 * categories go to each product, and the template's first part's non-editable fields go to
	 * every part of each product. Name and prodid are never changed here. A template field equal
	 * to syncField, or a string starting with it, leaves the stored value alone.
	 */
	@Override
	public List<Product> modifyProducts(List<String> ids, Product product, Object syncField) throws ProductException.ProductNotFound, ProductException.ParameterNotFound, ProductException.ParameterNameExists, ProductException.InkNotFound, ProductException.PublicParameterSettingsNotFound
	{
		// e.g. with the default limit of 100, a list of 101 ids throws before any product is
		// loaded.
		if(ids.size() > getMaxObjectsPerOperation())
		{
			throw new IllegalArgumentException(sTooManyItems + ids.size() + " > " + getMaxObjectsPerOperation());
		}
		
		/* find all byIds to avoid modify on first found and find last */
		List<Product> products = new LinkedList<Product>();
		
		// All ids are resolved first, so a missing one throws ProductNotFound before any product
		// is changed.
		for(String id: ids)
		{
			products.add(findProduct(id));
		}
		
		/* reference the customer if the cusid is set */
		Customer customer = null;
		if(product.getCusid() != null)
		{
			// A reference does no existence check here, unlike findCustomer; a missing customer
			// would only surface when the reference is used.
			customer = em.getReference(Customer.class, product.getCusid());
		}
		
		OrderMaterial orderMaterial = null;
		if(product.getOrderMaterialID() != null)
		{
			orderMaterial = em.getReference(OrderMaterial.class, product.getOrderMaterialID());
		}
		
		// Only the template's first product part is used; any further ones are ignored.
		Part updatedPart = product.getParts().isEmpty() ? null : product.getParts().get(0).getPart();
		if(updatedPart != null)
		{
			// With no existing part given, every parameter or ink id in the template must exist
			// somewhere.
			checkPartParameterExistence(updatedPart, /* existingPart */ null, /* !checkStored; checkstored does not apply to modify */ false);
			checkPartParameterNameExists(updatedPart);
			checkPartInkExistence(updatedPart, /* existingPart */ null, /* !checkStored */ false);
			checkPublicParameterSettingsExistence(updatedPart.getPublicParameterSettings(), false);
		}
		
		for(Product persistentProduct: products)
		{
			// Identity fields are left out in bulk so that many products cannot be given the same
			// name or prodid.
			if(modifyProduct(persistentProduct, product, customer, orderMaterial, syncField, /* updateIdentity */ false))
			{
				// Relations 79 = 1 parts + 2 usages + 4 customer + 8 jobs + 64 order material, so
				// each event carries those loaded while parameters, inks and expansion params stay
				// lazy.
				initializeProduct(persistentProduct, /* relations */ 79, false);
				
				ev.addEvent(new ProductModified(persistentProduct));
			}
			
			if(updatedPart != null)
			{
				for(ProductPart persistentProductPart: persistentProduct.getParts())
				{
					// Non-editable mode copies categories, VDP type, status, WFID and public
					// parameter settings, but not name, location, parameters or inks.
					modifyPart(updatedPart, persistentProductPart.getPart(), syncField, /* onlyEditableFields */ false, /* checkStored; not applicable for modify */ false);
				}
			}
		}
		
		return products;
	}

	/**
	 * Convenience form that never touches usages, so the ProductUsageNotFound path cannot be
	 * reached and null is never returned in practice.
	 */
	@Override
	public Product modifyProduct(Product product, boolean wrapErrors) throws ProductException.ProductNotFound, ProductException.ProductNameExists, ProductException.ProdidExists, ProductException.CustomerNotFound, ProductException.ProductPartNotFound, ProductException.PartNotFound, ProductException.IsInJob, ProductException.NotInJob, ProductException.DuplicateUrl, ProductException.PartNameExists, ProductException.NotInDataZone, ProductException.IsInDataZone, ProductException.NestedDataZones, ProductException.ConstraintViolationException, ProductException.ParameterNotFound, ProductException.ParameterNameExists, ProductException.InkNotFound, ProductException.OrderMaterialNotFound, ProductException.ExpansionParamsNotFound, ProductException.PublicParameterSettingsNotFound
	{
		try
		{
			return modifyProduct(product, wrapErrors, false /* modifyProductUsage */);
		}
		catch(ProductException.ProductUsageNotFound e)
		{
			/* not gonna happen */
			return null;
		}
	}
	
	@Override
	public Product modifyProduct(Product product, boolean wrapErrors, boolean modifyProductUsage) throws ProductException.ProductNotFound, ProductException.ProductNameExists, ProductException.ProdidExists, ProductException.CustomerNotFound, ProductException.ProductPartNotFound, ProductException.PartNotFound, ProductException.IsInJob, ProductException.NotInJob, ProductException.DuplicateUrl, ProductException.PartNameExists, ProductException.NotInDataZone, ProductException.IsInDataZone, ProductException.NestedDataZones, ProductException.ProductUsageNotFound, ProductException.ConstraintViolationException, ProductException.ParameterNotFound, ProductException.ParameterNameExists, ProductException.InkNotFound, ProductException.OrderMaterialNotFound, ProductException.ExpansionParamsNotFound, ProductException.PublicParameterSettingsNotFound
	{
		// Public modify uses checkStored false: every child id must already exist.
		return modifyProduct(product, wrapErrors, modifyProductUsage, false /* !checkStored */);
	}
	
	/**
	 * Checks the incoming graph against the stored product, then makes the managed product match
	 * it: scalar fields, then product parts (removed, updated, added, reordered), orphan parts,
	 * optionally usages with their expansion params, then product parameters. Collections that are
	 * Laziness placeholders or not initialized are left as stored. The returned object is the
	 * managed product, not the argument.
	 */
	private Product modifyProduct(Product product, boolean wrapErrors, boolean modifyProductUsage, boolean checkStored) throws ProductException.ProductNotFound, ProductException.ProductNameExists, ProductException.ProdidExists, ProductException.CustomerNotFound, ProductException.ProductPartNotFound, ProductException.PartNotFound, ProductException.IsInJob, ProductException.NotInJob, ProductException.DuplicateUrl, ProductException.PartNameExists, ProductException.NotInDataZone, ProductException.IsInDataZone, ProductException.NestedDataZones, ProductException.ProductUsageNotFound, ProductException.ConstraintViolationException, ProductException.ParameterNotFound, ProductException.ParameterNameExists, ProductException.InkNotFound, ProductException.OrderMaterialNotFound, ProductException.ExpansionParamsNotFound, ProductException.PublicParameterSettingsNotFound
	{
		// The stored product is the baseline for every "changed?" decision that follows.
		Product persistentProduct = findProduct(product.getId()); /* throws exception if product is not found */
		
		/* make sure product names are unique */
		if(!persistentProduct.getName().equals(product.getName()))
		{
			// Uniqueness is checked only when the name changes, and the product's own id is
			// excluded from the count.
			if(productExists(product.getName(), "name", product.getId(), product.getParent()))
			{
				throw new ProductException.ProductNameExists(product.getName());
			}
		}
		
		/* make sure prodids are unique */
		if(!persistentProduct.getProdid().equals(product.getProdid())) 
		{
			// Same rule for prodid: checked only on change, excluding this product.
			if(productExists(product.getProdid(), sPRODID, product.getId(), product.getParent()))
			{
				throw new ProductException.ProdidExists(product.getProdid());
			}
		}
		
		/* make sure the customer exists if the cusid is changed */
		Customer customer = null;
		// A changed cusid is fully looked up and may throw; an unchanged non-null cusid only takes
		// a reference without a query; a null cusid leaves customer null.
		if(!eq(persistentProduct.getCusid(), product.getCusid()))
		{
			customer = findCustomer(product.getCusid());
		}
		else if(product.getCusid() != null)
		{
			customer = em.getReference(Customer.class, product.getCusid());
		}
		
		/* make sure the orderMaterialID exists */
		OrderMaterial orderMaterial = null;
		// Same split for order material: verified only when it changes.
		if(!eq(persistentProduct.getOrderMaterialID(), product.getOrderMaterialID()))
		{
			orderMaterial = findOrderMaterial(product.getOrderMaterialID());
		}
		else if(product.getOrderMaterialID() != null)
		{
			orderMaterial = em.getReference(OrderMaterial.class, product.getOrderMaterialID());
		}
		
		// Product parameter names must stay unique ignoring case after the change.
		checkDuplicateParameterNames(product.getParameters());
		
		/* split the product parts into existing (by id) and new ones */
		HashMap<String, ProductPart> persistentProductPartMap = new HashMap<String, ProductPart>(); /* update existing by id */
		// Product parts without a known id, kept in their given order and added after the
		// removals.
		List<ProductPart> newProductParts = new LinkedList<ProductPart>(); /* add new at the end */
		
		// Incoming existing part id mapped to its managed part; the orphan scan and later calls
		// use it to tell replacements from updates.
		HashMap<String, Part> persistentPartMap = new HashMap<String, Part>(); /* use to replace references */
		// Stored parts whose product parts now point elsewhere; each is offered for orphan removal
		// after the product parts change.
		HashSet<Part> preparedPartSet = new HashSet<Part>(); /* to remove orphans */
		
		// Per-product set of URLs already used and folders already checked, shared by every
		// checkPartLocation call below.
		HashSet<BG_TURL> urlSet = new HashSet<BG_TURL>(); /* to prevent duplicate url's in this product */
		// Parts already checked in this product, shared with checkPartLocation.
		HashSet<Part> partSet = new HashSet<Part>(); /* to prevent duplicate part names in this product */
		
		for(ProductPart productPart: product.getParts())
		{
			Part part = productPart.getPart();
			
			// A part shared by several product parts is validated once, but every product part is
			// still sorted below.
			if(!partSet.contains(part)) /* a part used more than once is checked only once */
			{
				/* make sure parts in this product are unique (name and url) */
				checkPartExistance(partSet, part);
				
				Part persistentPart = null;
				
				// Same precedence as in addProduct: when modifying any id counts, when importing
				// only an id whose row exists.
				if(!checkStored && part.getId() != null || /* modify product */
				    checkStored && part.getId() != null && em.find(Part.class, part.getId()) != null) /* add/import product */
				{
					persistentPart = findPart(part.getId()); /* throws exception if part is not found */
					
					/* check name unique */
					if(!persistentPart.getName().equals(part.getName()))
					{
						if(partExists(part.getName(), "name", product.getParent()))
	    				{
	    					throw new ProductException.PartNameExists(part.getName());
	    				}
					}
					
					// Location checks run only when folder or file changed (ignoring case);
					// passing the product id keeps parts already used by this product from
					// counting as URL duplicates.
					if(!isEqualIgnoreCase(persistentPart.getFolder(), part.getFolder()) ||
					   !eqi(persistentPart.getFile(), part.getFile()))
					{
						/* check url unique and inside/outside job */
						checkPartLocation(part, product, partSet, urlSet, product.getId(), part.getId(), wrapErrors);
					}
					
					// Keyed by the part id so that product parts sharing a part resolve to the
					// same managed instance.
					persistentPartMap.put(part.getId(), persistentPart); /* (same) part id to theirs relative persitent part */
				}
				else
				{
					if(partExists(part.getName(), "name", product.getParent()))
					{
						throw new ProductException.PartNameExists(part.getName());
					}
					
					// A new part has no stored id to exclude, but parts already in this product
					// are still excluded from the URL count.
					checkPartLocation(part, product, partSet, urlSet, product.getId(), null, wrapErrors); /* new id, unique url */
				}
				
				// persistentPart is null for a new part, so then every parameter or ink id must
				// exist somewhere.
				checkPartParameterExistence(part, persistentPart, checkStored); 
				checkPartParameterNameExists(part);
				checkPartInkExistence(part, persistentPart, checkStored);
				checkPublicParameterSettingsExistence(part.getPublicParameterSettings(), checkStored);
			}
		
			// A product part with a known id must exist and is kept for update; all others are
			// added later.
			if(!checkStored && productPart.getId() != null || /* modify product */
			    checkStored && productPart.getId() != null && em.find(ProductPart.class, productPart.getId()) != null) /* add/import product */
			{
				findProductPart(productPart.getId()); /* must exist */
					
				// Stores the incoming object, not the managed one, so the sync loop can read the
				// requested state.
				persistentProductPartMap.put(productPart.getId(), productPart);
			}
			else
			{
				// On import an unknown id lands here and is persisted with that id.
				newProductParts.add(productPart);
			}
		}
		
		/* split the product usages into existing (by id) and new ones */
		HashMap<String, ProductUsage> persistentProductUsageMap = new HashMap<String, ProductUsage>();
		List<ProductUsage> newProductUsages = new LinkedList<ProductUsage>();
		// Usages are read only when requested; otherwise stored links stay untouched.
		if(modifyProductUsage)
		{
			for(ProductUsage usage: product.getProductUsage())
			{
				if(!checkStored && usage.getId() != null || /* modify product */
				    checkStored && usage.getId() != null && em.find(ProductUsage.class, usage.getId()) != null) /* add/import product */
				{
					findProductUsage(usage.getId()); /* must exist */
		     	  		
					persistentProductUsageMap.put(usage.getId(), usage);
				}
				else
				{
					// New links are expected only for products without a parent job; the assert
					// only runs when assertions are enabled.
					assert persistentProduct.getParent() == null;
					newProductUsages.add(usage);
				}
				
				/* make sure the contained expansion params exist */
				if(!(usage.getExpansionParams() instanceof Laziness) && Hibernate.isInitialized(usage.getExpansionParams()))
				{
					// Existence of expansion params is checked only when the incoming collection
					// is real and loaded.
					for(ExpansionParams expansionParameter: usage.getExpansionParams())
					{
						if(!checkStored && expansionParameter.getId() != null || /* modify product */
						    checkStored && expansionParameter.getId() != null && em.find(ExpansionParams.class, expansionParameter.getId()) != null) /* add/import product */
						{
							findExpansionParameter(expansionParameter.getId()); /* must exist */
						}
					}
				}
			}
		}
	
	    /* make the product parameters the same */
 	    HashMap<String, ProductParameter> persistentProductParameterMap = new HashMap<String, ProductParameter>();		
		List<ProductParameter> newProductParameters = new LinkedList<ProductParameter>();		
	    // An unloaded incoming parameter collection means "no change", so stored parameters are
	    // neither compared nor removed.
	    if(!(product.getParameters() instanceof Laziness) && Hibernate.isInitialized(product.getParameters()))
	    {
	    	for(ProductParameter parameter: product.getParameters())
			{
				if(!checkStored && parameter.getId() != null || /* modify product */
				    checkStored && parameter.getId() != null && em.find(ProductParameter.class, parameter.getId()) != null) /* add/import product */
				{
					findProductParameter(parameter.getId()); /* must exist */
					
					persistentProductParameterMap.put(parameter.getId(), parameter);
				}
				else
				{
					newProductParameters.add(parameter);
				}
			}
	    }
    	
    	// Constraint checks run after every reference check, before the first change to the
    	// managed product.
    	validate(product);
    	
    	/* collect the persistent parts that are no longer referenced; candidates for orphan removal */
    	for(ProductPart persistentProductPart: persistentProduct.getParts())
		{
			// A stored part that no incoming existing part refers to becomes an orphan candidate,
			// e.g. a product part switched from part A to a new part leaves A here.
			Part persistentPart = persistentProductPart.getPart();
			
			if(!persistentPartMap.containsKey(persistentPart.getId()))
			{
				preparedPartSet.add(persistentPart);
			}
		}
    	
    	/* update new parameter values */
		boolean modified = modifyProduct(persistentProduct, product, customer, orderMaterial, /* syncField */ null, /* updateIdentity */ true);
		  
		/* sync product parts with parts removed from persistent not found in other. important to do before persisting their replacements */
		Iterator<ProductPart> productPartIterator = persistentProduct.getParts().iterator();
		// Walks the stored product parts: those missing from the incoming list are removed through
		// ProductLib and dropped from the list, and matched ones are updated; removing each id
		// from the map ensures it is matched once.
		while(productPartIterator.hasNext())
		{
			ProductPart persistentProductPart = productPartIterator.next();
			
			ProductPart productPart = persistentProductPartMap.remove(persistentProductPart.getId());
			
			if(productPart == null)
			{
				// Removal happens before any new product part is persisted, as the existing
				// comment above requires.
				pl.removeProductPart(persistentProductPart, persistentProduct.getId());
				
				productPartIterator.remove();
				
				continue;
			}
			
			// For a product part switched to a new part, the map has no entry, so
			// modifyProductPart adds the part instead of updating one.
			modifyProductPart(productPart, persistentPartMap.get(productPart.getPart().getId()), persistentProductPart, checkStored);
		}
		
		
		/* removeOrphanParts after removal of all product parts*/
		boolean flush = false;
	    for(Part part: preparedPartSet)
	    {
	    	// Each removal result is ORed in, so one true result is enough to flush.
	    	flush |= pl.removeOrphanPart(part);
	    }
		
		if(flush)
		{
			// Writes the orphan deletions before the inserts of new parts and product parts that
			// follow.
			em.flush();
		}
		
		
	    /* persist new parts before ProductPart (dereference similar to Product Usage) */
   	  	for(ProductPart productPart: newProductParts)
   	  	{
   	  		// New product parts are appended to the managed list; the reorder loop below then
   	  		// moves them to their requested positions.
   	  		addProductPart(productPart, persistentPartMap.get(productPart.getPart().getId()), persistentProduct, checkStored);
   	  	}
		
   	  	/* keep the order of the given product parts */
   	  	for(int i = 0; i < product.getParts().size(); ++i)
   	  	{
   	  		// Each pass swaps the requested id into slot i, e.g. stored [A, B] and requested [B,
   	  		// A]: i=0 swaps B in, giving [B, A], and i=1 finds A already in place; any swap counts
   	  		// as a product change.
   	  		if(ensurePosition(product.getParts().get(i).getId(), i, persistentProduct.getParts()))
   	  		{
   	  			modified = true;
   	  		}
   	  	}
	  	
	  	// Usages follow the same remove-or-update pattern; stored usages without an incoming match
	  	// are unlinked through ProductLib.
	  	if(modifyProductUsage)
		{
		  	/* sync product usages with usages removed from persistent found in other */
		  	Iterator<ProductUsage> productUsageIterator = persistentProduct.getProductUsage().iterator();
			while(productUsageIterator.hasNext())
			{
				ProductUsage persistentProductUsage = productUsageIterator.next();
				
				ProductUsage productUsage = persistentProductUsageMap.remove(persistentProductUsage.getId());
				
				if(productUsage == null)
				{
					pl.unlinkProduct(persistentProductUsage);
					
					productUsageIterator.remove();
					
					continue;
				}
		     	  	
				// Matched usages are updated with checkStored false even on import, so their
				// expansion param ids must already exist.
				modifyProductUsage(productUsage, persistentProductUsage, false /*checkStored*/);
			}
  
			// Each new usage gets an id if missing, its expansion params get their back-reference,
			// and one ProductLinked event is sent for its job.
			for(ProductUsage productUsage: newProductUsages)
	   	  	{
				if(productUsage.getId() == null)
				{
					productUsage.touch();
				}
				
		  		persist(productUsage);
		  		
		       	for(ExpansionParams expansionParam: productUsage.getExpansionParams())
				{
					expansionParam.setProductUsage(productUsage);
					
					persist(expansionParam);
					
					ev.addEvent(new ExpansionParamsCreated(expansionParam));
				}
		  		
		  		ev.addEvent(new ProductLinked(persistentProduct.getId(), productUsage.getJid()));
	   	  	}
		}
		    
		/* modify or remove product parameter */
	    if(!(product.getParameters() instanceof Laziness) && Hibernate.isInitialized(product.getParameters()))
	    {
	    	// Set when any stored parameter was deleted, to decide whether a flush is needed.
	    	boolean removedParameter = false;
	    	Iterator<ProductParameter> productParameterIterator = persistentProduct.getParameters().iterator();
			while(productParameterIterator.hasNext())
			{
				ProductParameter persistentProductParameter = productParameterIterator.next();
				
				// Matching is by id; a stored parameter whose id is absent from the incoming set
				// is deleted.
				ProductParameter productParameter = persistentProductParameterMap.remove(persistentProductParameter.getId());
				
				if(productParameter == null)
				{
					em.remove(persistentProductParameter);
					
					productParameterIterator.remove();
					
					removedParameter = true;
					
					continue;
				}
		     	  	
				modifyParameter(productParameter, persistentProductParameter);
			}
			
			if(removedParameter)
			{
				// Writes the deletions before the new parameters are inserted.
				em.flush();
			}
	
			// New parameters are attached to the product before persisting so that both sides of
			// the relation match.
			persistentProduct.addAllParameters(newProductParameters);
			
	   	   	for(ProductParameter productParameter: newProductParameters)
	   	   	{
	   	   		persist(productParameter);
	   	   	}
	    }
	    
	    // The result is returned with relations 79 loaded, the same set modifyProducts uses.
	    initializeProduct(persistentProduct, /* relations */ 79, false);
	    
		// Only scalar changes and reordering trigger this event; part, usage and parameter changes
		// emit their own events or none.
		if(modified)
		{
    		ev.addEvent(new ProductModified(persistentProduct));
   		}
		
		return persistentProduct;
	}

	/**
	 * Copies scalar fields onto the managed product and reports whether any changed. Name and
	 * prodid are copied only with updateIdentity. Every other field goes through eq with
	 * syncField, so an incoming value equal to syncField, or a string starting with it, counts as
	 * unchanged: with syncField "#", an incoming descr "#keep" leaves the stored descr.
	 */
	private boolean modifyProduct(Product persistentProduct, Product product, Customer customer, OrderMaterial orderMaterial, Object syncField, boolean updateIdentity)
	{
		boolean modified = false;
		
		if(updateIdentity)
		{
			if(!persistentProduct.getName().equals(product.getName()))
			{
				persistentProduct.setName(product.getName());
					
				modified = true;
			}
		
			if(!persistentProduct.getProdid().equals(product.getProdid()))
			{
				persistentProduct.setProdid(product.getProdid());
					
				modified = true;
			}
		}
		
		// Order material and customer take the resolved objects passed in, not the incoming ids,
		// so the callers must have resolved them first.
		if(!eq(persistentProduct.getOrderMaterialID(), product.getOrderMaterialID(), syncField))
		{
			persistentProduct.setOrderMaterial(orderMaterial);
				
			modified = true;
		}
		
		if(!eq(persistentProduct.getCusid(), product.getCusid(), syncField))
		{
			persistentProduct.setCustomer(customer);
				
			modified = true;
		}
		
		if(!eq(persistentProduct.getCusref(), product.getCusref(), syncField))
		{
			persistentProduct.setCusref(product.getCusref());
				
			modified = true;
		}
			
		if(!eq(persistentProduct.getDescr(), product.getDescr(), syncField))
		{
			persistentProduct.setDescr(product.getDescr());
				
			modified = true;
		}
		
		if(!eq(persistentProduct.getCategory1(), product.getCategory1(), syncField))
		{
			persistentProduct.setCategory1(product.getCategory1());
				
			modified = true;
		}
		
		if(!eq(persistentProduct.getCategory2(), product.getCategory2(), syncField))
		{
			persistentProduct.setCategory2(product.getCategory2());
				
			modified = true;
		}
		
		if(!eq(persistentProduct.getCategory3(), product.getCategory3(), syncField))
		{
			persistentProduct.setCategory3(product.getCategory3());
				
			modified = true;
		}
		
		return modified;
	}

	@Override
	public void linkProduct(String productId, String jid) throws ProductException.Linked, ProductException.ProductNotFound, ProductException.IsLocal, ProductException.JobNotFound
	{
		// Links without an amount or expansion params.
		linkProduct(productId, jid, null, null);
	}
	
	@Override
	public void linkProduct(String productId, String jid, Integer amount) throws ProductException.Linked, ProductException.ProductNotFound, ProductException.IsLocal, ProductException.JobNotFound
	{
		// Links with an amount but no expansion params.
		linkProduct(productId, jid, amount, null);
	}
	
	/**
	 * Creates one usage of a product without a parent job in the given job, with an optional
	 * amount and expansion params, and sends ProductLinked; a second link to the same job throws
	 * Linked, and a local product throws IsLocal.
	 */
	@Override
	public void linkProduct(String productId, String jid, Integer amount, Collection<ExpansionParams> expansionParamsCollection) throws ProductException.Linked, ProductException.ProductNotFound, ProductException.IsLocal, ProductException.JobNotFound
	{
		// A null jid makes productLinked return false, so the duplicate check is skipped in that
		// case.
		if(productLinked(productId, jid))
		{
			// Product and job are loaded here only to put their names in the exception.
			Product product = findProduct(productId);
			
			Job job = findJob(jid);
			
			throw new ProductException.Linked(productId, product.getName(), jid, job.getName());
		}
		
		Product product = findProduct(productId);
		
		if(product.getParent() != null)
		{
			throw new ProductException.IsLocal(productId, product.getParent());
		}
		
		// An unknown jid throws JobNotFound before anything is persisted.
		ProductUsage usage = new ProductUsage(product, findJob(jid));
		
		if(amount != null)
		{
			usage.setAmount(amount);
		}

		usage.touch();
	
		// The usage is persisted before its expansion params so they can reference it.
		persist(usage);
		
		if(expansionParamsCollection != null)
		{
			// The given params are attached through the usage, then persisted one by one, each
			// with its own event.
			usage.addAllExpansionParameters(expansionParamsCollection);
			
			for(ExpansionParams expansionParams: usage.getExpansionParams())
			{
				persist(expansionParams);
				
				ev.addEvent(new ExpansionParamsCreated(expansionParams));
			}
		}
		
		ev.addEvent(new ProductLinked(productId, jid));
	}

	/**
	 * Finds the single usage of a product without a parent job in the job and unlinks it through
	 * ProductLib. When none exists, the product and job are looked up only to build NotLinked, and
	 * either lookup may throw its own not-found exception first.
	 */
	@Override
	public void unlinkProduct(String productId, String jid) throws ProductException.NotLinked, ProductException.ProductNotFound, ProductException.JobNotFound
	{
		try
		{
			// getSingleResult throws NonUniqueResultException when more than one usage matches;
			// only the no-result case is handled.
			ProductUsage usage = (ProductUsage) em.createQuery("from ProductUsage pu where pu.job.id = :jid and pu.product.id = :id and pu.product.parentJob is null").setParameter("jid", jid).setParameter("id", productId).getSingleResult();
			
			pl.unlinkProduct(usage);
		}
		catch (NoResultException e)
		{
			Product product = findProduct(productId);
			
			Job job = findJob(jid);
			
			throw new ProductException.NotLinked(productId, product.getName(), jid, job == null ? null : job.getName());
		}
	}

	/**
	 * Removes one product, then offers each part it used for orphan removal, so parts still used
	 * by other products stay.
	 */
	@Override
	public void removeProduct(String productId) throws ProductException.ProductNotFound
	{
		Product product = findProduct(productId);
		
		// Parts are collected before removal because the product's part list is no longer usable
		// once ProductLib has removed the product.
		HashSet<Part> partSet = new HashSet<Part>();
		
		for(ProductPart productPart: product.getParts())
		{
			partSet.add(productPart.getPart());
		}
		
		pl.removeProduct(product);
		
		for(Part part: partSet)
		{
			pl.removeOrphanPart(part);
		}
	}
	
	@Override
	public void removeProducts(List<String> productIds) throws ProductException.ProductNotFound
	{
		// With a null jid and linkedOnly true, every listed product qualifies for removal whether
		// or not it is linked.
		removeProducts(productIds, null /* ignore jid */, true);
	}
	
	/**
	 * Removes or unlinks products per job and returns the ones that were not removed. A local
	 * product is always removed. With no jid, a product is removed when linkedOnly is set or it
	 * has no usages, and is otherwise rejected unchanged. With a jid, a product is removed when
	 * linkedOnly is set and that job is its only usage; otherwise its usages for that job are
	 * unlinked.
	 */
	@Override
	public List<Product> removeProducts(List<String> productIds, String jid, boolean linkedOnly) throws ProductException.ProductNotFound
	{
		// The limit is checked before any lookup.
		if(productIds.size() > getMaxObjectsPerOperation())
		{
			throw new IllegalArgumentException(sTooManyItems + productIds.size() + " > " + getMaxObjectsPerOperation());
		}
		
		/* find all byIds to avoid remove on first not-found */
		List<Product> products = new LinkedList<Product>();
		
		// All ids are resolved first, so an unknown one throws before anything is removed.
		for(String id: productIds)
		{
			products.add(findProduct(id));
		}
		
		List<Product> rejectedProducts = new ArrayList<Product>();
		
		HashSet<Part> partSet = new HashSet<Part>();
		
		for(Product product: products)
		{
			if(/* either it is local in a job or */
			   product.getParent() != null ||
				   
			   /* no job is given and either linkedOnly is set or the product is not linked at all or */
			   jid == null && (linkedOnly || product.getProductUsage().isEmpty()) ||

			   /* product is used only in the provided job */
			   jid != null && linkedOnly && product.getProductUsage().size() == 1 && product.getProductUsage().iterator().next().getJid().equals(jid))
			{
				// Part collection happens only for removed products, so only their parts are
				// offered for orphan removal.
				for(ProductPart productPart: product.getParts())
				{
					partSet.add(productPart.getPart());
				}
				
				pl.removeProduct(product);
			}
			else if(jid != null) /* only unlink the product */
			{
				// e.g. a product linked to J1 and J2 with jid J1: the J1 usage is unlinked; with
				// linkedOnly it is also dropped from the collection and the product is reported as
				// rejected, since it stays linked to J2.
				Iterator<ProductUsage> i = product.getProductUsage().iterator();
				
				while(i.hasNext())
				{
					ProductUsage pu = i.next();
					
					if(jid.equals(pu.getJid()))
					{
						pl.unlinkProduct(pu);
						
						if(linkedOnly)
						{
							i.remove();
						}
					}
				}
				
				if(linkedOnly)
				{
					rejectedProducts.add(product);
				}
			}
			else
			{
				// Reached when no jid is given, linkedOnly is false and the product has usages:
				// nothing changes and the product is reported back.
				rejectedProducts.add(product);
			}
		}
		
		// Runs once after all removals, so a part shared by two removed products is offered only
		// once.
		for(Part part: partSet)
		{
			pl.removeOrphanPart(part);
		}
		
		return rejectedProducts;
	}

	
	/**
	 * Adds one new product part to an existing product, reusing a stored part when the part has an
	 * id and creating it otherwise, after the same name, location, child-existence and constraint
	 * checks that the product methods use.
	 */
	@Override
	public ProductPart addProductPart(ProductPart productPart, boolean wrapErrors) throws ProductException.ProductNotFound, ProductException.IsInJob, ProductException.NotInJob, ProductException.DuplicateUrl, ProductException.ProductNameExists, ProductException.PartNotFound, ProductException.PartNameExists, ProductException.NotInDataZone, ProductException.IsInDataZone, ProductException.NestedDataZones, ProductException.ConstraintViolationException, ProductException.ParameterNotFound, ProductException.ParameterNameExists, ProductException.InkNotFound, ProductException.PublicParameterSettingsNotFound
	{
		// The product part itself must have no id.
		assertTransient(productPart, /* checkStored */ false);
		
		assertValue(productPart.getProduct());
		
		// Only the id of the given product reference is used; the managed product is loaded here.
		Product product = findProduct(productPart.getProduct().getId());
		
		Part part = productPart.getPart();
		
		Part persistentPart = null;
		
		if(part.getId() != null)
		{
			// A stored part reused here must exist.
			persistentPart = findPart(part.getId());
			
			/* check name unique */
			if(!persistentPart.getName().equals(part.getName()))
			{
				if(partExists(part.getName(), "name", product.getParent()))
				{
					throw new ProductException.PartNameExists(part.getName());
				}
			}

			if(!isEqualIgnoreCase(persistentPart.getFolder(), part.getFolder()) ||
			   !eqi(persistentPart.getFile(), part.getFile()))
			{
				/* check url unique and inside/outside job */
				checkPartLocation(part, product, new HashSet<Part>(), new HashSet<BG_TURL>(), product.getId(), part.getId(), wrapErrors);
			}
		}
		else
		{
			/* check name unique */
			if(partExists(part.getName(), "name", product.getParent()))
			{
				// A new part's name must not clash within the product's parent-job scope.
				throw new ProductException.PartNameExists(part.getName());
			}
			
			/* check url unique and inside/outside job */
			checkPartLocation(part, product, new HashSet<Part>(), new HashSet<BG_TURL>(), /* productId */ null, /* partId */ null, wrapErrors);
		}
			
		// With a stored part, its own parameter and ink ids are accepted without lookup; other ids
		// must exist.
		checkPartParameterExistence(part, persistentPart, /* checkStored */ false);
		checkPartParameterNameExists(part);
		checkPartInkExistence(part, persistentPart, /* checkStored */ false);
		checkPublicParameterSettingsExistence(part.getPublicParameterSettings(), /* checkStored */ false);
		
		// Validation runs on the whole product part as given, after every reference check.
		validate(productPart);
		
		
		// The private overload merges or creates the part, attaches the product part to the
		// product, persists it and sends ProductPartCreated.
		addProductPart(productPart, persistentPart, product, /* checkStored */ false);
  		
		return productPart;
	}

	/**
	 * Updates one stored product part, possibly pointing it at another stored part or at a new
	 * one; the part it pointed to before then becomes an orphan candidate and is removed if
	 * nothing else uses it.
	 */
	@Override
	public ProductPart modifyProductPart(ProductPart productPart, boolean wrapErrors) throws ProductException.PartNotFound, ProductException.IsInJob, ProductException.NotInJob, ProductException.DuplicateUrl, ProductException.ProductPartNotFound, ProductException.ProductNameExists, ProductException.PartNameExists, ProductException.NotInDataZone, ProductException.IsInDataZone, ProductException.NestedDataZones, ProductException.ConstraintViolationException, ProductException.ParameterNotFound, ProductException.ParameterNameExists, ProductException.InkNotFound, ProductException.PublicParameterSettingsNotFound
	{
		// The owning product comes from the stored product part, not from the argument.
		ProductPart persistentProductPart = findProductPart(productPart.getId());
		
		Product product = persistentProductPart.getProduct();
		
		Part part = productPart.getPart();
		
		Part persistentPart = null;
		
		Part orphanPart = null;
		
		if(part.getId() != null)
		{
			// The replacement or current part must exist.
			persistentPart = findPart(part.getId());
			
			/* check name unique */
			if(!persistentPart.getName().equals(part.getName()))
			{
				if(partExists(part.getName(), "name", product.getParent()))
				{
					throw new ProductException.PartNameExists(part.getName());
				}
			}
			
			// Location checks run only on a folder or file change; a null product id means parts
			// in this product are not excluded from the URL count.
			if(!isEqualIgnoreCase(persistentPart.getFolder(), part.getFolder()) ||
			   !eqi(persistentPart.getFile(), part.getFile()))
			{
				/* check url unique and inside/outside job */
				checkPartLocation(part, product, new HashSet<Part>(), new HashSet<BG_TURL>(), /* productId */ null, part.getId(), wrapErrors);
			}
			
			// Switching to a different stored part leaves the old one as an orphan candidate.
			if(!part.getId().equals(persistentProductPart.getPart().getId()))
			{
				orphanPart = persistentProductPart.getPart();
			}
		}
		else
		{
			/* check name unique */
			if(partExists(part.getName(), "name", product.getParent()))
			{
				throw new ProductException.PartNameExists(part.getName());
			}
			
			/* check url unique and inside/outside job */
			checkPartLocation(part, product, new HashSet<Part>(), new HashSet<BG_TURL>(), /* productId */ null, /* partId */ null, wrapErrors);
			
			// A new part always replaces the stored one, so the stored one becomes a candidate.
			orphanPart = persistentProductPart.getPart();
		}
		
		checkPartParameterExistence(part, persistentPart, /* checkStored */ false);
		checkPartParameterNameExists(part);
		checkPartInkExistence(part, persistentPart, /* checkStored */ false);
		checkPublicParameterSettingsExistence(part.getPublicParameterSettings(), /* checkStored */ false);
			
		validate(productPart);
		
		// The private overload either updates the same part or installs the replacement and sends
		// ProductPartModified.
		modifyProductPart(productPart, persistentPart, persistentProductPart, /* checkStored */ false); 
		
	  	if(orphanPart != null)
		{
			// Runs only after the product part points elsewhere, so the old part is no longer
			// counted by this product part.
			pl.removeOrphanPart(orphanPart);
		}
	  	
		return persistentProductPart;
	}

	/**
	 * Returns any one product part using the part, or null when none does; callers use its product
	 * to scope name checks.
	 */
	private ProductPart findFirstProductPart(String partId)
	{
		Query query = em.createQuery("from ProductPart pp where pp.part.id = :partid").setParameter("partid", partId); 
		// A part shared by several product parts yields just one of them, and which one is not
		// fixed.
		query.setMaxResults(1); /* ignore other product parts that is/can be linked multiple times */
		try
		{
			return (ProductPart) query.getSingleResult();
		}
		catch(NoResultException e)
		{
			return null;
		}
	}
	
	/**
	 * Changes a stored part on its own. The scope for the name check and the product for location
	 * checks come from one product that uses the part, looked up only when name or location
	 * changed. Editable fields, parameters and inks are copied, with status and public parameter
	 * settings handled as in the product path.
	 */
	@Override
	public Part modifyPart(Part part, boolean wrapErrors) throws ProductException.PartNameExists, ProductException.PartNotFound, ProductException.IsInJob, ProductException.NotInJob, ProductException.DuplicateUrl, ProductException.NotInDataZone, ProductException.IsInDataZone, ProductException.NestedDataZones, ProductException.ParameterNotFound, ProductException.ParameterNameExists, ProductException.InkNotFound, ProductException.PublicParameterSettingsNotFound, ProductException.ConstraintViolationException
	{
		Part persistentPart = findPart(part.getId());
		
		// Stays null when the part is used by no product part.
		Product product = null; /* initialized on (re)move location checks */

		boolean nameChanged = false;
		if(!persistentPart.getName().equals(part.getName()))
		{
			ProductPart productPart = findFirstProductPart(part.getId());
			
			if(productPart != null)
			{
				product = productPart.getProduct();
			}
			
			nameChanged = true;
			
			// Without any product part, the name is checked among products with no parent job.
			if(partExists(part.getName(), "name", product == null ? null : product.getParent()))
			{
				throw new ProductException.PartNameExists(part.getName());
			}
		}
		
		if(!isEqualIgnoreCase(persistentPart.getFolder(), part.getFolder()) ||
		   !eqi(persistentPart.getFile(), part.getFile()))
		{
			// Avoids a second lookup when the rename branch already found the product.
			if(!nameChanged)
			{
				ProductPart productPart = findFirstProductPart(part.getId());
				
				if(productPart != null)
				{
					product = productPart.getProduct();
				}
			}
			
			/* check url unique and inside/outside job */
			checkPartLocation(part, product, new HashSet<Part>(), new HashSet<BG_TURL>(), /* productId */ null, part.getId(), wrapErrors);
		}
		
		checkPartParameterExistence(part, persistentPart, /* checkStored */ false);
		checkPartParameterNameExists(part);
		checkPartInkExistence(part, persistentPart, /* checkStored */ false);
		checkPublicParameterSettingsExistence(part.getPublicParameterSettings(), false);
		
		// Constraints are checked on the part alone, after every reference check.
		validate(part);
		
		// Editable mode copies name, folder and file too; syncField null means exact comparison.
		modifyPart(part, persistentPart, /* syncField */ null, /* onlyEditableFields */ true, /* checkStored; not applicable for modify */ false);
	  	
		return persistentPart;
	}
	
	/**
	 * Applies the non-editable fields of one template part to each listed product part's part, and
	 * returns the managed product parts, whose parts were changed in place.
	 */
	@Override
	public List<ProductPart> modifyProductParts(List<String> ids, ProductPart productPart, Object syncField) throws ProductException.ProductPartNotFound, ProductException.ParameterNotFound, ProductException.ParameterNameExists, ProductException.InkNotFound, ProductException.PublicParameterSettingsNotFound
	{
		if(ids.size() > getMaxObjectsPerOperation())
		{
			throw new IllegalArgumentException(sTooManyItems + ids.size() + " > " + getMaxObjectsPerOperation());
		}
		
		List<ProductPart> productPartsToModify = new LinkedList<ProductPart>();
		
		for(String id: ids)
		{
			// All ids are resolved first, so a missing id throws before any change.
			productPartsToModify.add(findProductPart(id));
		}
		
		Part part = productPart.getPart();
		
		// Checked once against no stored part, so every template parameter or ink id must exist
		// somewhere.
		checkPartParameterExistence(part, /* existingPart */ null, /* !checkStored; checkstored does not apply to modify */ false);
		checkPartParameterNameExists(part);
		checkPartInkExistence(part, /* existingPart */ null, /* !checkStored */ false); 
		checkPublicParameterSettingsExistence(part.getPublicParameterSettings(), false);
		
		for(ProductPart persistentProductPart: productPartsToModify)
		{
			// A part shared by two listed product parts is simply updated twice with the same
			// values.
			modifyPart(part, persistentProductPart.getPart(), syncField, /* onlyEditableFields */ false, /* checkStored; not applicable for modify */ false);
		}
		
		return productPartsToModify;
	}
		
	/**
	 * Sets the same status on every part of the product; each changed part sends its own
	 * PartStatusModified event.
	 */
	@Override
	public void modifyProductStatus(String productId, P_TStatus status) throws ProductException.ProductNotFound
	{
		Product product = findProduct(productId);
		
		for(ProductPart productPart: product.getParts())
		{
			// withCreationDate false drops any creation date carried by the incoming status.
			modifyPartStatus(productPart.getPart(), status, /* syncField */ null, /* withCreationDate */ false);
		}
	}

	@Override
	public void modifyPartStatus(String partId, P_TStatus status) throws ProductException.PartNotFound
	{
		// Status changes on an unknown part id throw PartNotFound.
		Part part = findPart(partId);
		
		modifyPartStatus(part, status, /* syncField */ null, /* withCreationDate */ false);		
	}

	@Override
	public void modifyExpansionParams(ExpansionParams expansionParams) throws ProductException.ExpansionParamsNotFound
	{
		// The stored row must exist; the shared helper copies six fields and emits one event if
		// any changed.
		ExpansionParams persistentExpansionParams = findExpansionParameter(expansionParams.getId());
		
		modifyExpansionParams(expansionParams, persistentExpansionParams);
	}

	/**
	 * Removes one product part and offers its part for orphan removal.
	 */
	@Override
	public void removeProductPart(String productPartId) throws ProductException.ProductPartNotFound
	{
		ProductPart productPart = findProductPart(productPartId);
		
		Product product = productPart.getProduct();
		
		// Removed from the owner's list first so the in-memory product no longer lists it.
		product.getParts().remove(productPart);
		
		Part part = productPart.getPart();
		
		pl.removeProductPart(productPart, product.getId());
		
		// The part is removed only when ProductLib finds it unused.
		pl.removeOrphanPart(part);
	}
	
	@Override
	public void removeProductParts(List<String> productPartIds) throws ProductException.ProductPartNotFound
	{
		// Bulk removal obeys the same item limit as the other bulk calls.
		if(productPartIds.size() > getMaxObjectsPerOperation())
		{
			throw new IllegalArgumentException(sTooManyItems + productPartIds.size() + " > " + getMaxObjectsPerOperation());
		}
		
		List<ProductPart> productParts = new LinkedList<ProductPart>();
		
		for(String id: productPartIds)
		{
			// All product parts are resolved before any is removed.
			productParts.add(findProductPart(id));
		}
		
		HashSet<Part> partSet = new HashSet<Part>();

		for(ProductPart productPart: productParts)
		{
			Product product = productPart.getProduct();
			
			product.getParts().remove(productPart);
			
			partSet.add(productPart.getPart());
			
			pl.removeProductPart(productPart, product.getId());
		}
		
		// Orphan checks run once per distinct part, after all product parts are gone.
		for(Part part: partSet)
		{
			pl.removeOrphanPart(part);
		}
	}
	
	//
	// Listing
	//
	
	@Override
	public boolean isLoaded(Object object)
	{
		// A Laziness placeholder counts as loaded; anything else defers to
		// Hibernate.isInitialized.
		return object instanceof Laziness || Hibernate.isInitialized(object);
	}
	
	@Override
	public Product loadProduct(String id) throws ProductException.ProductNotFound
	{
		// Default relations 5 = 1 parts + 4 customer.
		return loadProduct(id, 5);
	}
	
	@Override
	public Product loadProduct(String id, int relations) throws ProductException.ProductNotFound
	{
		Product product = findProduct(id);
		
		// Not tolerant: a missing referenced job, customer or order material throws instead of
		// being replaced by a placeholder.
		initializeProduct(product, relations, false);
		
		return product;
	}
	
	@Override
	public ProductPart loadProductPart(String id) throws ProductException.ProductPartNotFound
	{
		// Default relations 79 = parts, usages, customer, jobs and order material.
		return loadProductPart(id, 79);
	}
	
	@Override
	public ProductPart loadProductPart(String id, int relations) throws ProductException.ProductPartNotFound
	{
		ProductPart productPart = findProductPart(id);
		
		Product product = productPart.getProduct();
		
		// The owning product is initialized before its relations, so the returned product part
		// carries a loaded product.
		Hibernate.initialize(product);
		
		initializeProduct(product, relations, false);
		
		return productPart;
	}

	@Override
	public Part loadPart(String id) throws ProductException.PartNotFound
	{
		// Returns the managed part without initializing any of its collections.
		return findPart(id);
	}

	@Override
	public List<PartInk> loadPartInks(String id) throws ProductException.PartNotFound
	{
		List<PartInk> inks = findPart(id).getInks();
		
		// Each ink is initialized as well, so the list can be read without a lazy fetch.
		Hibernate.initialize(inks);
		
		for(PartInk ink: inks)
		{
			Hibernate.initialize(ink);
		}
		
		return inks;
	}
	
	@Override
	public Collection<PartStatusHistoryEntry> loadPartStatusHistory(String id) throws ProductException.PartNotFound
	{
		// Called only so that an unknown id throws PartNotFound instead of returning an empty
		// history.
		findPart(id);
		
		return em.createQuery("from PartStatusHistoryEntry p where p.part.id = :id").setParameter("id", id).getResultList();
	}
	
	@Override
	public Collection<PartParameter> loadPartParameters(String id) throws ProductException.PartNotFound
	{
		Set<PartParameter> parameters = findPart(id).getParameters();
		
		Hibernate.initialize(parameters);
		
		for(PartParameter parameter: parameters)
		{
			Hibernate.initialize(parameter);
		}
		
		// Copied into a new list after initialization, so the caller gets a plain collection.
		return new ArrayList<PartParameter>(parameters);
	}
	
	@Override
	public Collection<ProductParameter> loadProductParameters(String id) throws ProductException.ProductNotFound
	{
		Set<ProductParameter> parameters = findProduct(id).getParameters();
		
		Hibernate.initialize(parameters);
		
		for(ProductParameter parameter: parameters)
		{
			Hibernate.initialize(parameter);
		}
		
		// Same copying approach as loadPartParameters.
		return new ArrayList<ProductParameter>(parameters);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public Collection<PartParameter> listPartParameters(String id, int offset, int limit)
	{
		// Sorted by id so the offset and limit give stable pages; an unknown part id simply yields
		// an empty page.
		return em.createQuery("from PartParameter p where p.part.id = :id order by p.id").setParameter("id", id)
				.setFirstResult(offset).setMaxResults(limit).getResultList();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public Collection<ProductParameter> listProductParameters(String id, int offset, int limit)
	{
		// Same stable paging for product parameters.
		return em.createQuery("from ProductParameter p where p.product.id = :id order by p.id").setParameter("id", id)
				.setFirstResult(offset).setMaxResults(limit).getResultList();
	}
	
	@Override
	public Customer loadCustomer(String id) throws ProductException.CustomerNotFound
	{
		return findCustomer(id);
	}
	
	@Override
	public OrderMaterial loadOrderMaterial(String id) throws ProductException.OrderMaterialNotFound
	{
		return findOrderMaterial(id);
	}
	
	@Override
	public PublicParameterSettings loadPartPublicParameterSettings(String id) throws ProductException.PartNotFound
	{
		// Null when the part has no settings; otherwise initialized before return.
		PublicParameterSettings settings = findPart(id).getPublicParameterSettings();
		
		if(settings != null)
		{
			Hibernate.initialize(settings);
		}
		
		return settings;
	}
	
	/**
	 * Upserts parameters on a part by name, ignoring case: a matching stored parameter gets the
	 * new value, and unmatched ones are added and persisted. Stored parameters that are not in the
	 * input are kept. All inputs are checked before the first change, so a rejected call changes
	 * nothing.
	 */
	@Override
	public void mergePartParameters(String partId, Collection<PartParameter> parameters) throws ProductException.PartNotFound, ProductException.ConstraintViolationException, ProductException.ParameterNameExists
	{
		Part part = findPart(partId);
		
		checkDuplicateParameterNames(parameters);
		
		for(PartParameter parameter: parameters)
		{
			validate(parameter);
		}
		
		Collection<PartParameter> persistentPartParameters = part.getParameters();
		
		for(PartParameter parameter: parameters)
		{
			PartParameter persistentPartParameter = null;
			for(PartParameter existingPartParameter: persistentPartParameters)
			{
				// Name matching ignores case, so "Width" updates a stored "width".
				if(eqi(parameter.getName(), existingPartParameter.getName()))
				{
					persistentPartParameter = existingPartParameter;
					
					break;
				}
			}
			
			if(persistentPartParameter != null)
			{
				// Only the value changes; the stored name and type info stay as they were.
				persistentPartParameter.setValue(parameter.getValue());
			}
			else
			{
				part.addParameter(parameter);
				
				persist(parameter);
			}
		}
	}
	
	/**
	 * Same upsert rules as mergePartParameters, applied to product parameters.
	 */
	@Override
	public void mergeProductParameters(String productId, Collection<ProductParameter> parameters) throws ProductException.ProductNotFound, ProductException.ConstraintViolationException, ProductException.ParameterNameExists
	{
		Product product = findProduct(productId);
		
		checkDuplicateParameterNames(parameters);
		
		for(ProductParameter parameter: parameters)
		{
			validate(parameter);
		}
		
		Collection<ProductParameter> persistentProductParameters = product.getParameters();
		
		for(ProductParameter parameter: parameters)
		{
			ProductParameter persistentProductParameter = null;
			for(ProductParameter existingProductParameter: persistentProductParameters)
			{
				if(eqi(parameter.getName(), existingProductParameter.getName()))
				{
					persistentProductParameter = existingProductParameter;
					
					break;
				}
			}
			
			if(persistentProductParameter != null)
			{
				persistentProductParameter.setValue(parameter.getValue());
			}
			else
			{
				product.addParameter(parameter);
				
				persist(parameter);
			}
		}
	}
	
	/**
	 * Lists products matching the filter. Outside a job the result is capped at
	 * getMaxProductsInList plus one row; within a job (jid set) the list is unbounded. The query
	 * time is logged only at debug level.
	 */
	@Override
	public List<Product> listProducts(ProductFilter productFilter)
	{
		org.hibernate.query.Query query;
		long start = 0L;
		if(logger.isDebugEnabled())
		{
			start = System.currentTimeMillis();
		}
		if(productFilter.getJid() == null)
		{
			query = ProductFilterSrv.createQuery(productFilter, true /* listing */, (Session) em.getDelegate()).setMaxResults(getMaxProductsInList() + 1); /* filter selection > max in list in order to retrieve ProductsExceedMaxAnswer exception */
		}
		else
		{
			query = ProductFilterSrv.createQuery(productFilter, true /* listing */, (Session) em.getDelegate()); /* unbound list when searching in jobs */
		}
		// The list is returned as the query produced it; the caller decides what to do with the
		// extra row.
		List<Product> products = query.list();
		if(logger.isDebugEnabled())
		{
			long end = System.currentTimeMillis();
			logger.debug("Time to list products of jid " + productFilter.getJid() + " :" + (double)(end-start)*0.001);
		}
		return products;
	}
	
	/**
	 * Runs a grouped or projected query built from the filter and the selected field codes, with
	 * the same row cap rule as listProducts. Each multi-column row comes back as a List and each
	 * single value as is.
	 */
	@Override
	public List<Object> listGroupedProducts(ProductFilter productFilter, Collection<Integer> selectFields)
	{
		org.hibernate.query.Query query;
		
		if(productFilter.getJid() == null)
		{
			query = ProductFilterSrv.createQuery(productFilter, selectFields, (Session) em.getDelegate()).setMaxResults(getMaxGroupedProductsInList() + 1); /* filter selection > max in list in order to retrieve exceedsmaxanswer exception */
		}
		else
		{
			query = ProductFilterSrv.createQuery(productFilter, selectFields, (Session) em.getDelegate()); /* unbound list when searching in jobs */
		}
		
		List<Object> values = (List<Object>) query.list();
		
		List<Object> objects = new ArrayList<Object>(values.size());
		
		for(int i = 0; i < values.size(); ++i)
		{
			Object value = values.get(i);
			
			// e.g. a row {"A", 3} becomes the list ["A", 3], while a single selected column keeps
			// its plain value.
			if(value instanceof Object[])
			{
			    objects.add(Arrays.asList((Object[]) value));
			}
			else
			{
				objects.add(value);
			}
		}
		
		return objects;
	}
	
	@Override
	public boolean isLinked(String productId, String jid)
	{
		return productLinked(productId, jid);
	}
	
	/**
	 * Matches parts by lowercased URL string against urlHelper and fetch-joins product, usages,
	 * customer, order material and part in one query; returns the first match or null.
	 */
	@Override
	public ProductPart getProductPartFromURL(BG_TURL url)
	{
		@SuppressWarnings("unchecked")
		List<ProductPart> productParts = em.createQuery("from ProductPart pp left join fetch pp.product p left join fetch p.productUsage left join fetch p.customer left join fetch p.orderMaterial left join fetch pp.part prt where prt.urlHelper = :url").setParameter("url", url.toString2().toLowerCase()).getResultList();
		
		if(productParts.isEmpty())
		{
			return null;
		}
		
		return productParts.get(0);
	}

	@Override
	public Collection<String> getJIDSFromPartID(String partId)
	{
		@SuppressWarnings("unchecked")
		Collection<String> results =  em.createQuery("select distinct pu.job.id from ProductUsage pu left join pu.product.parts as pp where pp.part.id = :id").setParameter("id", partId).getResultList();
		
		return results;
	}
	
	@Override
	public Part getPartFromURL(BG_TURL url)
	{
		// Same lowercased URL match on parts alone.
		@SuppressWarnings("unchecked")
		List<Part> parts = em.createQuery("from Part prt where prt.urlHelper = :url").setParameter("url", url.toString2().toLowerCase()).getResultList();
		
		if(parts.isEmpty())
		{
			return null;
		}
		
		return parts.get(0); /* ignore any multiple urls (which could happen) */
	}
	
	@Override
	public Part getPartFromName(String name)
	{
		/* there can be duplicate part names; if so return the first */
	   
		@SuppressWarnings("unchecked") List<Part> parts = em.createQuery("from Part prt where prt.name = :name").setParameter("name", name).getResultList();
		
		// Name matching here is exact and case-sensitive, unlike the uniqueness checks.
		if(parts.isEmpty())
		{
			return null;
		}
		
		return parts.get(0);
	}
	
	@Override
	public Part getPartFromName(String name, String jid)
	{
		// With global uniqueness enabled the jid is ignored; otherwise a null jid searches parts
		// used by products without a parent job and a jid searches products local to that job.
		if(isEnforceUniqueNameAndProdId())
		{
			return getPartFromName(name);
		}
		
		List<ProductPart> productParts;
		
		if(jid == null)
		{
			productParts = em.createQuery("from ProductPart pp where pp.part.name = :name and pp.product.parentJob is null").setParameter("name", name).getResultList();
		}
		else
		{		
			productParts = em.createQuery("from ProductPart pp where pp.part.name= :name and pp.product.parentJob.id = :jid").setParameter("name", name).setParameter("jid", jid).getResultList();
		}
		
		if(productParts.isEmpty())
		{
			return null;
		}
		
		// Only one of possibly several matches is returned.
		return productParts.get(0).getPart(); /* ignore any duplicates */
	}
	
	@Override
	public Product getProductFromProdID(String prodid)
	{
		// Returns the first product with that prodid, or null without an exception; relations 71 =
		// 1 parts + 2 usages + 4 customer + 64 order material.
		Product product = findProduct(sPRODID, prodid);
		
		if(product != null)
		{
			initializeProduct(product, 71, false);
		}
		
		return product;
	}
	
	@Override
	public Product getProductFromProdID(String prodid, String jid)
	{
		// Same scoping rule as getPartFromName(name, jid).
		if(isEnforceUniqueNameAndProdId())
		{
			return getProductFromProdID(prodid);
		}
		
		Product product = null;
		
		try
		{
			if(jid != null)
			{
				// getSingleResult throws NonUniqueResultException when several products match;
				// only the no-result case is turned into null.
				product = (Product) em.createQuery("from Product p where p.prodid = :prodid and p.parentJob.id = :jid").setParameter(sPRODID, prodid).setParameter("jid", jid).getSingleResult();
			}
			else
			{
				product = (Product) em.createQuery("from Product p where p.prodid = :prodid and p.parentJob is null").setParameter(sPRODID, prodid).getSingleResult();
			}
		}
		catch(NoResultException e)
		{
		}
		
		if(product != null)
		{
			initializeProduct(product, 71, false);
		}
		
	    return product;
	}	
	
	@Override
	public Collection<ProductPart> findProductPartsbyWFID(String WFID)
	{
		// A null WFID returns null rather than an empty collection.
		if(WFID == null)
		{
			return null;
		}
		
		Query query = em.createQuery("from ProductPart productPart where productPart.part.WFID = :value").setParameter("value", WFID);
		query.setMaxResults(100); /* ignore any results > 100 */
		
		return query.getResultList();
	}
	
	@Override
	public Product getProductFromName(String name)
	{
		// Same first-match lookup as getProductFromProdID, by name.
		Product product = findProduct("name", name);
		
		if(product != null)
		{
			initializeProduct(product, 71, false);
		}
		
	    return product;
	}
	
	@Override
	public Product getProductFromName(String name, String jid)
	{
		// Scoping and single-result rules as in getProductFromProdID(prodid, jid).
		if(isEnforceUniqueNameAndProdId())
		{
			return getProductFromName(name);
		}
		
		Product product = null;
		
		try
		{
			if(jid != null)
			{
				product = (Product) em.createQuery("from Product p where p.name = :name and p.parentJob.id = :jid").setParameter("name", name).setParameter("jid", jid).getSingleResult();
			}
			else
			{
				product = (Product) em.createQuery("from Product p where p.name = :name and p.parentJob is null").setParameter("name", name).getSingleResult();
			}
		}
		catch(NoResultException e)
		{
		}
		
		if(product != null)
		{
			initializeProduct(product, 71, false);
		}
		
	    return product;
	}	

	/**
	 * Finds one product part from positional glue info: index 0 prodid, 1 product name, 2 customer
	 * id, 3 customer name, 4 cusref, 5 customer descr, 6 part name, 7–9 part categories. A shorter
	 * list passes null for the missing positions to HQLUtils.addWhere. Only the first match is
	 * returned, or null.
	 */
	private ProductPart getProductPart(List<String> forPartGlueInfo)
	{
		String hql = "from ProductPart pp";
		
		// Parameter names and values collected by addWhere, bound after the final HQL string is
		// built.
		Map<String, Object> params = new HashMap<String, Object>();
		
		String where = "";
		
		where = HQLUtils.addWhere(where, params, "pp.product.prodid = ", get(forPartGlueInfo, 0));
	    where = HQLUtils.addWhere(where, params, "pp.product.name = ", get(forPartGlueInfo, 1));
	    where = HQLUtils.addWhere(where, params, "pp.product.customer.id = ", get(forPartGlueInfo, 2));
	    where = HQLUtils.addWhere(where, params, "pp.product.customer.name = ", get(forPartGlueInfo, 3));
	    where = HQLUtils.addWhere(where, params, "pp.product.cusref = ", get(forPartGlueInfo, 4));
	    where = HQLUtils.addWhere(where, params, "pp.product.customer.descr = ", get(forPartGlueInfo, 5));
	    where = HQLUtils.addWhere(where, params, "pp.part.name = ", get(forPartGlueInfo, 6));
	    where = HQLUtils.addWhere(where, params, "pp.part.category1 = ", get(forPartGlueInfo, 7));
	    where = HQLUtils.addWhere(where, params, "pp.part.category2 = ", get(forPartGlueInfo, 8));
	    where = HQLUtils.addWhere(where, params, "pp.part.category3 = ", get(forPartGlueInfo, 9));
	    
	    where = HQLUtils.closeWhere(where);
		
		// The query is limited to one row, so getSingleResult below cannot fail on multiple
		// matches.
		Query query = em.createQuery(hql + where).setMaxResults(1);
		
	    for(Map.Entry<String, Object> param: params.entrySet())
		{
			query.setParameter(param.getKey(), param.getValue());
		}
	    
	    try
	    {
	    	return (ProductPart) query.getSingleResult();
	    }
	    catch(NoResultException e)
	    {
	    	return null;
	    }
	    
	}
	
	/**
	 * Returns the URL of the product part matching the glue info, or null when its part has no
	 * URL. When nothing matches and showask is set, it asks the location resolver for the job's
	 * product location instead. Resolver errors are logged and yield null, and the local server
	 * provider is always closed.
	 */
	@Override
	public String getProductPartURL(List<String> forPartGlueInfo, boolean showask, String jid)
	{
		ProductPart productPart = getProductPart(forPartGlueInfo);
		
		if(productPart != null)
		{
			Part part = productPart.getPart();
			
			BG_TURL partURL = part == null ? null: part.getURL();
			
			return partURL == null ? null : partURL.toString2();
		}
		
		if(showask)
		{
			// A fresh provider per call; its lazily opened proxies are cancelled in the finally
			// block.
			ServerProvider sp = new ServerProvider();
			
			try
			{
				J_TJobWrapper jw = sp.GetJob(jid);
				SN_TLocationResolver dollar = new SN_TLocationResolver();
				dollar.SetSrvProvider(sp);
				
				// No old product URL is passed, so the location comes only from the job.
				return dollar.GetProductLocation(jw, /* oldProductURL */ null);
			}
			catch(Exception e)
			{
				logger.error(e);
			}
			finally
			{
				sp.close();
			}
		}
		
		return null;
	}
	
	@Override
	public String getProductPartDataZone(List<String> forPartGlueInfo)
	{
		// Returns the part's folder as a string, or null when there is no match, no part or no
		// folder.
		ProductPart productPart = getProductPart(forPartGlueInfo);
		
		Part part = productPart == null ? null: productPart.getPart();
		
		BG_TURL dataZone = part == null ? null: part.getFolder();
		
		return dataZone == null ? null : dataZone.toString2();
	}	
	
	public static void initializeProduct(Product product, int relations)
	{
		// Not tolerant: missing referenced rows throw.
		initializeProduct(product, relations, false);
	}
	
	/* relations bits: 1 parts, 2 product usages, 4 customer, 8 jobs, 16 parameters, 32 inks, 64 order material, 128 expansion params */
	public static void initializeProduct(Product product, int relations, boolean tolerant)
	{	
		// Loads the relations selected by the bit mask described above. Part parameters and inks
		// load only when bit 1 is also set, and expansion params and usage jobs only with bit 2;
		// bit 8 also loads the parent job. With tolerant, a missing job, customer or order
		// material is swapped for a placeholder carrying its id. e.g. 71 = 1+2+4+64 loads parts,
		// usages, customer and order material.
		Part part;
		ProductPart productPart;
		
		if(isSet(relations, 1))
		{
			Hibernate.initialize(product.getParts());
			
			for(Iterator<ProductPart> iterator = product.getParts().iterator(); iterator.hasNext();)
			{
				productPart = iterator.next();
				
				// Removing a null entry changes the product's own part list, not a copy.
				if(productPart == null) /* don't want to loose the whole list for one part */
				{
					iterator.remove();
					
					continue;
				}
				
				part = productPart.getPart();
				Hibernate.initialize(part);
				
				if(isSet(relations, 16))
				{
					Hibernate.initialize(part.getParameters());
					
					for(PartParameter value: part.getParameters())
					{
						Hibernate.initialize(value);
					}
				}
				
				if(isSet(relations, 32))
				{
					Hibernate.initialize(part.getInks());
					
					for(PartInk value: part.getInks()) {
						Hibernate.initialize(value);
					}
				}
			}
		}
		
		if(isSet(relations, 2))
		{
			Hibernate.initialize(product.getProductUsage());
			
			// Bit 8 here loads the job behind each usage; the same bit also loads the parent job
			// further down.
			if(isSet(relations, 8))
			{
				for(ProductUsage value: product.getProductUsage())
				{
					Hibernate.initialize(value.getJob());
				}
		    }
			
		    // Only reachable together with bit 2, since the usages must be loaded to reach their
		    // params.
		    if(isSet(relations, 128))
		    {
		    	for(ProductUsage value: product.getProductUsage())
				{
	    			Hibernate.initialize(value.getExpansionParams());
	    			
	    			for(ExpansionParams expansionParams: value.getExpansionParams())
	    			{
	    				Hibernate.initialize(expansionParams);
	    			}
		    	}
		    }
		}
		
		if(isSet(relations, 8))
		{
			if(!tolerant)
			{
				Hibernate.initialize(product.getParentJob());
			}
			else
			{
				// The id is read before initializing, so the placeholder can keep it if the
				// referenced row is gone.
				String parent = null;
				try
				{
					parent = product.getParent();
					Hibernate.initialize(product.getParentJob());
				}
				catch(EntityNotFoundException enfe)
				{
					logger.warn("Failed to initialize Job", enfe);
					// The placeholder replaces the broken reference on the entity itself.
					product.setParentJob(new LazyJob(parent));
				}
			}
		}
		
		if(isSet(relations, 4))
		{
			if(!tolerant)
			{
			    Hibernate.initialize(product.getCustomer());
			}
			else
			{
				String cusid = null;
				try
				{
					cusid = product.getCusid();
					Hibernate.initialize(product.getCustomer());
				}
				catch(EntityNotFoundException enfe)
				{
					logger.warn("Failed to initialize Customer", enfe);
					// Same tolerant replacement for a customer row that no longer exists.
					product.setCustomer(new LazyCustomer(cusid));
				}
			}
		}
		
		if(isSet(relations, 64))
		{
			if(!tolerant)
			{
			    Hibernate.initialize(product.getOrderMaterial());
			}
			else
			{
				String orderMaterialID = null;
				try
				{
					orderMaterialID = product.getOrderMaterialID();
					Hibernate.initialize(product.getOrderMaterial());
				}
				catch(EntityNotFoundException enfe)
				{
					logger.warn("Failed to initialize OrderMaterial", enfe);
					// Same tolerant replacement for order material.
					product.setOrderMaterial(new LazyOrderMaterial(orderMaterialID));
				}
			}
		}

		if(isSet(relations, 16))
		{
			Hibernate.initialize(product.getParameters());
			
			for(ProductParameter value: product.getParameters())
			{
				Hibernate.initialize(value);
			}
		}
	}

	/**
	 * Moves the product part with the given id into slot i by swapping it with whatever is there
	 * and reports whether a swap happened. Callers walk i upward, so slots below i are already
	 * final and only slots at i or above move.
	 */
	private boolean ensurePosition(String id, int i, List<ProductPart> productsParts)
	{
		boolean modified = false;
		
		/* ensure order */
		int j = -1;
		// Linear search by id; j stays -1 when the id is not in the list.
		for(int k = 0; k < productsParts.size(); ++k)
		{
			if(productsParts.get(k).getId().equals(id))
			{
				j = k;
				
				break;
			}
		}
		
		if(j != i)
		{
			modified = true;
			
			/* swap */
			
			ProductPart temp = productsParts.get(i);
			productsParts.set(i, productsParts.get(j));
			productsParts.set(j, temp);
		}
		
		return modified;
	}
	
	/**
	 * Same swap-into-place rule for inks, matched by ink id.
	 */
	private boolean ensureInkPosition(String id, int i, List<PartInk> inks)
	{
		boolean modified = false;
		
		/* ensure order */
		int j = -1;
		for(int k = 0; k < inks.size(); ++k)
		{
			if(inks.get(k).getId().equals(id))
			{
				j = k;
				
				break;
			}
		}
		
		if(j != i)
		{
			modified = true;
			
			/* swap */
			
			PartInk temp = inks.get(i);
			inks.set(i, inks.get(j));
			inks.set(j, temp);
		}
		
		return modified;
	}	
	
	/**
	 * Replaces a part's status when it differs from the incoming one, records history and sends
	 * PartStatusModified. With syncField, each component exactly equal to syncField keeps its
	 * stored value, e.g. syncField "#", incoming value "Done" and user "#" give value "Done" with
	 * the stored user. The comparison above it also treats a string that starts with syncField as
	 * equal. A null incoming status without syncField clears the status.
	 */
	private void modifyPartStatus(Part part, P_TStatus pStatus, Object syncField, boolean withCreationDate)
	{
		P_TStatus status = part.getStatus();
		
		// Value, user and notes are compared; the creation date is not, so a change in the date
		// alone is ignored.
		if(!eq(status, pStatus, syncField))
		{
			if(syncField != null)
			{
				String value = pStatus == null ? null : pStatus.getValue();
				
				if(eq(syncField, value))
				{
					value = status == null ? null : status.getValue();
				}
				
				String user = pStatus == null ? null : pStatus.getUser();
				
				if(eq(syncField, user))
				{
					user = status == null ? null : status.getUser();
				}
				
				String invoiceNotes = pStatus == null ? null : pStatus.getNotes();
				
				if(eq(syncField, invoiceNotes))
				{
					invoiceNotes = status == null ? null : status.getNotes();
				}
				
				Date creationDate = pStatus == null ? null : pStatus.getCreationDate();
				
				if(eq(syncField, creationDate))
				{
					creationDate = status == null ? null : status.getCreationDate();
				}
				
				// A fresh status object is always stored, so the incoming instance is never
				// attached to the part.
				pStatus = new P_TStatus(value, user, invoiceNotes);
				
				// The creation date survives only on the import path; otherwise the date comes
				// from the P_TStatus constructor.
				if(withCreationDate && creationDate != null)
				{
					pStatus.setCreationDate(creationDate);
				}
			}
			else if(pStatus != null)
			{	
				Date creationDate = pStatus.getCreationDate();
				
				// Same copy without syncField: value, user and notes are copied, and the creation
				// date only on import.
				pStatus = new P_TStatus(pStatus.getValue(), pStatus.getUser(), pStatus.getNotes());
				
				if(withCreationDate && creationDate != null)
				{
					pStatus.setCreationDate(creationDate);
				}
			}
			
			part.setStatus(pStatus);
			
			// The event carries every product part using this part so that listeners can reach all
			// affected products.
			List<ProductPart> productParts = findProductParts(part);
			
			PartStatusModified pcm = new PartStatusModified(part);
			pcm.setProductParts(productParts);
			
			ev.addEvent(pcm);
			
			// Each status change adds one history entry when history is enabled.
			if(isPartStatusHistoryEnabled())
			{
				/* persist part status change history */
				PartStatusHistoryEntry partStatusHistory = new PartStatusHistoryEntry(part, pStatus);
			
				persist(partStatusHistory);
				
				em.persist(partStatusHistory);
				
				ev.addEvent(new PartStatusHistoryEntryCreated(partStatusHistory));
			}
		}
	}
	
	/**
	 * Replaces the part's default ink settings when they differ from the incoming ones and reports
	 * whether they did. With syncField, each of angle, color book, spot function and frequency
	 * that equals syncField keeps the stored value. Without syncField, the incoming object, or
	 * null, is stored as given.
	 */
	private boolean modifyDefaultInkSettings(Part persistentPart, DefaultInkSettings defaultInkSettings, Object syncField)
	{
		boolean modified = false;
		
		DefaultInkSettings persistentDefaultInkSettings = persistentPart.getDefaultInkSettings();
		
		if(!eq(persistentDefaultInkSettings, defaultInkSettings, syncField))
		{
			if(syncField != null)
			{
				Double angle = defaultInkSettings == null ? null : defaultInkSettings.getAngle();
				
				if(eq(syncField, angle))
				{
					angle = persistentDefaultInkSettings == null ? null : persistentDefaultInkSettings.getAngle();
				}
				
				String colorBook = defaultInkSettings == null ? null : defaultInkSettings.getColorBook();
				
				if(eq(syncField, colorBook))
				{
					colorBook = persistentDefaultInkSettings == null ? null : persistentDefaultInkSettings.getColorBook();
				}
				
				String spotFunction = defaultInkSettings == null ? null : defaultInkSettings.getSpotFunction();
				
				if(eq(syncField, spotFunction))
				{
					spotFunction  = persistentDefaultInkSettings == null ? null : persistentDefaultInkSettings.getSpotFunction();
				}
				
				Double frequency = defaultInkSettings == null ? null : defaultInkSettings.getFrequency();
				
				if(eq(syncField, frequency))
				{
					frequency  = persistentDefaultInkSettings == null ? null : persistentDefaultInkSettings.getFrequency();
				}

				// A new settings object is built from the merged components, so no incoming
				// instance is attached in sync mode.
				defaultInkSettings = new DefaultInkSettings();
				
				defaultInkSettings.setAngle(angle);
				defaultInkSettings.setColorBook(colorBook);
				defaultInkSettings.setFrequency(frequency);
				defaultInkSettings.setSpotFunction(spotFunction);
			}
			
			persistentPart.setDefaultInkSettings(defaultInkSettings);
				
			modified = true;
		}

		return modified;
	}	

	@Override
	public void modifyProductUsage(ProductUsage productUsage) throws ProductException.ProductUsageNotFound
	{
		// The stored usage must exist; the helper then runs with checkStored false.
		ProductUsage persistentProductUsage = findProductUsage(productUsage.getId());
		
		modifyProductUsage(productUsage, persistentProductUsage, /* checkStored */ false);
	}

	/**
	 * Syncs one stored usage with the incoming one: the amount, then expansion params by id
	 * (unmatched stored ones removed with an event, matched ones updated, unknown ones added).
	 * ProductUsageModified is sent only for an amount change; expansion param changes send their
	 * own events.
	 */
	private void modifyProductUsage(ProductUsage productUsage, ProductUsage persistentProductUsage, boolean checkStored)
	{
		// Callers pair the objects by id; the assert only runs when assertions are enabled.
		assert productUsage.getId().equals(persistentProductUsage.getId());
		
		boolean modified = false;
		
		if(!eq(persistentProductUsage.getAmount(), productUsage.getAmount()))
		{
			persistentProductUsage.setAmount(productUsage.getAmount());
			
			modified = true;
		}

	 	/* make sure the existing expansion params are same: add, remove and replace */
		
		if(!(productUsage.getExpansionParams() instanceof Laziness) && Hibernate.isInitialized(productUsage.getExpansionParams()))
	    {
			// Incoming expansion params that have a known id, keyed by that id.
			HashMap<String, ExpansionParams> productUsageExpansionParamsMap = new HashMap<String, ExpansionParams>();
			
			List<ExpansionParams> newExpansionParamsList = new LinkedList<ExpansionParams>();
			
	    	// Same known-id rule as the other syncs: any id when modifying, only an id whose row
	    	// exists when importing.
	    	for(ExpansionParams expansionParameter: productUsage.getExpansionParams())
	    	{
				if(!checkStored && expansionParameter.getId() != null || /* modify product */
				   checkStored && expansionParameter.getId() != null && em.find(ExpansionParams.class, expansionParameter.getId()) != null) /* add/import product */
				{
					productUsageExpansionParamsMap.put(expansionParameter.getId(), expansionParameter);
				}
				else
				{
		    		newExpansionParamsList.add(expansionParameter);
				}
	    	}
		    	
	    	boolean removedExpansionParams = false;
	    	Iterator<ExpansionParams> productUsageExpansionParamsIterator = persistentProductUsage.getExpansionParams().iterator();
			while(productUsageExpansionParamsIterator.hasNext())
			{
				ExpansionParams persistentProductUsageExpansionParams = productUsageExpansionParamsIterator.next();
				
				ExpansionParams productUsageExpansionParams = productUsageExpansionParamsMap.remove(persistentProductUsageExpansionParams.getId());
				
				if(productUsageExpansionParams == null)
				{					
					// Unmatched stored params are deleted and dropped from the usage's collection.
					em.remove(persistentProductUsageExpansionParams);
					
					productUsageExpansionParamsIterator.remove();
					
					removedExpansionParams = true;
					
					// The removed event carries the param id together with the ids of its usage
					// and product part.
					ev.addEvent(new ExpansionParamsRemoved(persistentProductUsageExpansionParams.getId(), persistentProductUsageExpansionParams.getProductUsage().getId(), persistentProductUsageExpansionParams.getProductPart().getId()));
					
					continue;
				}
		     	  	
				modifyExpansionParams(productUsageExpansionParams, persistentProductUsageExpansionParams);
			}
			
			if(removedExpansionParams)
			{
				// Writes the deletions before the new params are inserted.
				em.flush();
			}

			// New params are attached to the usage before they are persisted.
			persistentProductUsage.addAllExpansionParameters(newExpansionParamsList);
			
	   	   	for(ExpansionParams expansionParameter: newExpansionParamsList)
	   	   	{
	   	   		persist(expansionParameter);
	   	   		
	   	   		ev.addEvent(new ExpansionParamsCreated(expansionParameter));
	   	   	}
	    }
		
		if(modified)
		{
			ProductUsageModified pum = new ProductUsageModified(persistentProductUsage);
							
			ev.addEvent(pum);
		}
	}
	
	/**
	 * Updates the stored product part's part. When the incoming part id differs from the stored
	 * one, the product part is pointed at the updated stored part or at a newly added part, and
	 * ProductPartModified is sent. When the ids are equal, only the part's fields are updated and
	 * no product-part event is sent.
	 */
	private void modifyProductPart(ProductPart productPart, Part persistentPart, ProductPart persistentProductPart, boolean checkStored)
	{
		// Both asserts state the pairing the callers guarantee and only run with assertions
		// enabled.
		assert productPart.getId().equals(persistentProductPart.getId());
		
		assert eq(productPart.getPart().getId(), persistentPart == null ? null : persistentPart.getId());
		
		if(!eq(persistentProductPart.getPart().getId(), productPart.getPart().getId()))
		{
			Part replacedPart = null;

			// An incoming id means a stored part (on import, only if its row exists); otherwise
			// the part is created first.
			if(productPart.getPart().getId() != null && (!checkStored || em.find(Part.class, productPart.getPart().getId()) != null)) /* not new part and update related part */
			{
				modifyPart(productPart.getPart(), persistentPart, /* syncField */ null, /* onlyEditableFields */ true, checkStored /* checkStored */);
					
				replacedPart = persistentPart;
			}
			else
			{
				addPart(checkStored, productPart.getPart());
					
				replacedPart = productPart.getPart();
			}
				
			// The product part now references the managed or newly persisted part, never the
			// incoming detached one.
			persistentProductPart.setPart(replacedPart);
				
			ev.addEvent(new ProductPartModified(persistentProductPart));
		}
		else
		{
			modifyPart(productPart.getPart(), persistentPart, /* syncField */ null, /* onlyEditableFields */ true, checkStored /* checkStored */);
		}
	}

	/**
	 * Copies an incoming part onto a stored part. Editable mode also copies name, folder, file,
	 * parameters, inks and default ink settings; non-editable mode copies only categories, VDP
	 * type, status, WFID and public parameter settings, each compared through syncField.
	 * PartModified is sent when a scalar field or the default ink settings changed, marked with
	 * whether folder or file changed. Parameter and ink changes and status changes do not set the
	 * flag, and status sends its own event.
	 */
	private void modifyPart(Part part, Part persistentPart, Object syncField, boolean onlyEditableFields, boolean checkStored)
	{
		boolean modified = false;
		// Set only when folder or file changed, so listeners can tell a relocation from other
		// edits.
		boolean fileChanged = false;

		/* update persistent part parameter */
				
		/* part basics only */
		if(onlyEditableFields)
		{
			// Name, folder and file use plain equality here, so case-only changes are applied even
			// though the uniqueness checks ignore case.
			if(!eq(persistentPart.getName(), part.getName()))
			{
				persistentPart.setName(part.getName());
				
				modified = true;
			}
			
			if(!eq(persistentPart.getFolder(), part.getFolder()))
			{
				persistentPart.setFolder(part.getFolder());
				
				modified = true;
				
				fileChanged = true;
			}
			
			if(!eq(persistentPart.getFile(), part.getFile()))
			{
				persistentPart.setFile(part.getFile());
				
				modified = true;
				
				fileChanged = true;
			}
		}
		
		if(!eq(persistentPart.getCategory1(), part.getCategory1(), syncField))
		{
			persistentPart.setCategory1(part.getCategory1());
			
			modified = true;
		}
			
		if(!eq(persistentPart.getCategory2(), part.getCategory2(), syncField))
		{
			persistentPart.setCategory2(part.getCategory2());
			
			modified = true;
		}
		
		if(!eq(persistentPart.getCategory3(), part.getCategory3(), syncField))
		{
			persistentPart.setCategory3(part.getCategory3());
			
			modified = true;
		}
		
		if(!eq(persistentPart.getVDPType(), part.getVDPType(), syncField))
		{
			persistentPart.setVDPType(part.getVDPType());
			
			modified = true;
		}
		
		// The status creation date is kept only when checkStored is true, i.e. on import.
		modifyPartStatus(persistentPart, part.getStatus(), syncField, /* withCreationDate */ checkStored);
		
		if(!eq(persistentPart.getWFID(), part.getWFID(), syncField))
		{
			persistentPart.setWFID(part.getWFID());
			
			modified = true;
		}
		
		// The settings are handled in three cases below: both present, incoming null, or only the
		// incoming present.
		PublicParameterSettings persistentPublicParameterSettings = persistentPart.getPublicParameterSettings();
		
		PublicParameterSettings publicParameterSettings = part.getPublicParameterSettings();
		
		// An unloaded incoming value means "no change", so stored settings are left alone.
		if(!(publicParameterSettings instanceof Laziness) && Hibernate.isInitialized(publicParameterSettings))
		{
			if(persistentPublicParameterSettings != null && publicParameterSettings != null)
			{
				pl.modifyPublicParameterSettings(persistentPublicParameterSettings, publicParameterSettings, syncField, checkStored);
			}
			else if(publicParameterSettings == null)
			{
				// Incoming null detaches the stored settings and deletes them, with a removed
				// event.
				persistentPart.setPublicParameterSettings(null);
				
				if(persistentPublicParameterSettings != null)
				{
					ev.addEvent(new PublicParameterSettingsRemoved(persistentPublicParameterSettings.getId()));
					
					em.remove(persistentPublicParameterSettings);
				}
			}
			else if(persistentPublicParameterSettings == null)
			{
				// Incoming settings are attached only when the part had none, and are then
				// persisted with a created event.
				persistentPart.setPublicParameterSettings(publicParameterSettings);
				
				if(publicParameterSettings != null)
				{
					persist(publicParameterSettings);
  		
					ev.addEvent(new PublicParameterSettingsCreated(publicParameterSettings));
				}
			}
		}
		
		/* make sure the part parameters are the same for a product */
		if(onlyEditableFields && !(part.getParameters() instanceof Laziness) && Hibernate.isInitialized(part.getParameters()))
		{
			// Incoming parameters with a known id, keyed by that id; unmatched stored ones are
			// deleted below.
			HashMap<String, PartParameter> persistentPartParameterMap = new HashMap<String, PartParameter>();
			
			List<PartParameter> newPartParameters = new LinkedList<PartParameter>();
			
	    	// Same known-id rule as for product parameters.
	    	for(PartParameter partParameter: part.getParameters())
	    	{
	    		if(!checkStored && partParameter.getId() != null || /* modify product */
				   checkStored && partParameter.getId() != null && em.find(PartParameter.class, partParameter.getId()) != null) /* add/import product */
				{
					persistentPartParameterMap.put(partParameter.getId(), partParameter);
				}
				else
				{
		    		newPartParameters.add(partParameter);
				}
	    	}
		    	
	    	boolean removedParameter = false;
	    	Iterator<PartParameter> productPartParameterIterator = persistentPart.getParameters().iterator();
			while(productPartParameterIterator.hasNext())
			{
				PartParameter persistentProductPartParameter = productPartParameterIterator.next();
				
				PartParameter productPartParameter = persistentPartParameterMap.remove(persistentProductPartParameter.getId());
				
				if(productPartParameter == null)
				{
					em.remove(persistentProductPartParameter);
					
					productPartParameterIterator.remove();
					
					removedParameter = true;
					
					continue;
				}
		     	  	
				modifyParameter(productPartParameter, persistentProductPartParameter);
			}
			
			if(removedParameter)
			{
				// Writes the deletions before the new parameters are inserted.
				em.flush();
			}

			persistentPart.addAllParameters(newPartParameters);
			
			for(PartParameter partParameter: newPartParameters)
	   	   	{
				persist(partParameter);
	   	   	}
	    }
		
		/* part inks only */
		if(onlyEditableFields && !(part.getInks() instanceof Laziness) && Hibernate.isInitialized(part.getInks()))
		{
			/* make sure inkSettings are the same for a product */
			if(modifyDefaultInkSettings(persistentPart, part.getDefaultInkSettings(), syncField))
			{
				// Default ink settings are synced only together with a loaded ink list.
				modified = true;
			}
			
			// Incoming inks with a known id, keyed by that id, matched against the stored inks
			// below.
			HashMap<String, PartInk> persistentPartInkMap = new HashMap<String, PartInk>();
			
			List<PartInk> newPartInks = new LinkedList<PartInk>();
			
	    	for(PartInk partInk: part.getInks())
	    	{
	    		if(!checkStored && partInk.getId() != null || /* modify product */
	    		   checkStored && partInk.getId() != null && em.find(PartInk.class, partInk.getId()) != null) /* add/import product */
	    		{
	    			persistentPartInkMap.put(partInk.getId(), partInk);
	    		}
	    		else
	    		{
	    			newPartInks.add(partInk);
	    		}
	    	}
		    	
	    	boolean removedInks = false;
	    	// Unmatched stored inks are deleted; matched ones get every differing field copied.
	    	Iterator<PartInk> productInkIterator = persistentPart.getInks().iterator();
			while(productInkIterator.hasNext())
			{
				PartInk persistentProductPartInk = productInkIterator.next();
				
				PartInk productPartInk = persistentPartInkMap.remove(persistentProductPartInk.getId());
				
				if(productPartInk == null)
				{
					em.remove(persistentProductPartInk);
					
					productInkIterator.remove();
					
					removedInks = true;
					
					continue;
				}
		     	  	
				modifyInk(persistentProductPartInk, productPartInk);
			}
			
			if(removedInks)
			{
				em.flush();
			}

			// New inks are attached to the stored part, then persisted, which gives them ids
			// before the reordering uses them.
			persistentPart.addAllInks(newPartInks);
			
	   	   	for(PartInk partInk: newPartInks)
	   	   	{
	   	   		persist(partInk);
	   	   	}
	   	   	
	   	    /* order the persistent inks as given */
	   	   	for(int i = 0; i < part.getInks().size(); ++i)
	   	   	{
	   	   		// Puts the stored inks into the incoming order using the same swap rule as for
	   	   		// product parts.
	   	   		ensureInkPosition(part.getInks().get(i).getId(), i, persistentPart.getInks());
	   	   	}
	   	    
	   	    /* ensure ink number refference is correct */
			for(int i = 0; i < persistentPart.getInks().size(); ++i)
		  	{
		  		// Ink numbers are rewritten to match list positions, e.g. requested [M, C] over
		  		// stored [C, M] ends with M=0, C=1.
		  		persistentPart.getInks().get(i).setInkNr(i);
		  	}
	    }
		
		if(modified)
		{		  	
		  	// The event carries every product part using this part.
		  	List<ProductPart> productParts = findProductParts(persistentPart);
		  	
		  	PartModified pcm = new PartModified(persistentPart);
			pcm.setProductParts(productParts);
			pcm.setFileChanged(fileChanged);
			
			ev.addEvent(pcm);
		}
	}

	/**
	 * Copies counter, CSV encoding, CSV URL, field separator, header URL and image path when they
	 * differ, with exact comparison, and sends one ExpansionParamsModified if any changed.
	 */
	private void modifyExpansionParams(ExpansionParams expansionParams, ExpansionParams persistentExpansionParams)
	{
		boolean modified = false;
		
		if(!eq(persistentExpansionParams.getCounter(), expansionParams.getCounter()))
		{
			persistentExpansionParams.setCounter(expansionParams.getCounter());
			
			modified = true;
		}
		
		if(!eq(persistentExpansionParams.getCSVEncoding(), expansionParams.getCSVEncoding()))
		{
			persistentExpansionParams.setCSVEncoding(expansionParams.getCSVEncoding());
			
			modified = true;
		}
		
		if(!eq(persistentExpansionParams.getCSVURL(), expansionParams.getCSVURL()))
		{
			persistentExpansionParams.setCSVURL(expansionParams.getCSVURL());
			
			modified = true;
		}
		
		if(!eq(persistentExpansionParams.getFieldSeparator(), expansionParams.getFieldSeparator()))
		{
			persistentExpansionParams.setFieldSeparator(expansionParams.getFieldSeparator());
			
			modified = true;
		}
		
		if(!eq(persistentExpansionParams.getHeaderURL(), expansionParams.getHeaderURL()))
		{
			persistentExpansionParams.setHeaderURL(expansionParams.getHeaderURL());
			
			modified = true;
		}
		
		if(!eq(persistentExpansionParams.getImgPath(), expansionParams.getImgPath()))
		{
			persistentExpansionParams.setImgPath(expansionParams.getImgPath());
			
			modified = true;
		}
		
		if(modified)
		{
			ev.addEvent(new ExpansionParamsModified(persistentExpansionParams));
		}
	}
	
	/**
	 * Copies name, value and type info when they differ; it sends no event, so callers decide what
	 * to report.
	 */
	private void modifyParameter(Parameter productPartParameter, Parameter persistentProductPartParameter)
	{
		if(!eq(persistentProductPartParameter.getName(), productPartParameter.getName()))
		{
			persistentProductPartParameter.setName(productPartParameter.getName());
		}
		
		if(!eq(persistentProductPartParameter.getValue(), productPartParameter.getValue()))
		{
			persistentProductPartParameter.setValue(productPartParameter.getValue());
		}
		
		if(!eq(persistentProductPartParameter.getTypeInfo(), productPartParameter.getTypeInfo()))
		{
			persistentProductPartParameter.setTypeInfo(productPartParameter.getTypeInfo());
		}
	}
	
	/**
	 * Copies every differing ink field; like modifyParameter it sends no event.
	 */
	private void modifyInk(PartInk persistentPartInk, PartInk partInk)
	{
		if(!eq(persistentPartInk.getAngle(), partInk.getAngle()))
		{
			persistentPartInk.setAngle(partInk.getAngle());
		}
		
		if(!eq(persistentPartInk.getColorBook(), partInk.getColorBook()))
		{
			persistentPartInk.setColorBook(partInk.getColorBook());
		}
		
		if(!eq(persistentPartInk.getColorBookEntry(), partInk.getColorBookEntry()))
		{
			persistentPartInk.setColorBookEntry(partInk.getColorBookEntry());
		}
		
		if(!eq(persistentPartInk.getColorName(), partInk.getColorName()))
		{
			persistentPartInk.setColorName(partInk.getColorName());
		}
		
		if(!eq(persistentPartInk.getColorsCMYK(), partInk.getColorsCMYK()))
		{
			persistentPartInk.setColorsCMYK(partInk.getColorsCMYK());
		}
		
		if(!eq(persistentPartInk.getColorsRGB(), partInk.getColorsRGB()))
		{
			persistentPartInk.setColorsRGB(partInk.getColorsRGB());
		}
		
		if(!eq(persistentPartInk.getColorType(), partInk.getColorType()))
		{
			persistentPartInk.setColorType(partInk.getColorType());
		}
		
		if(!eq(persistentPartInk.getFrequency(), partInk.getFrequency()))
		{
			persistentPartInk.setFrequency(partInk.getFrequency());
		}
		
		if(!eq(persistentPartInk.getPrintingMethod(), partInk.getPrintingMethod()))
		{
			persistentPartInk.setPrintingMethod(partInk.getPrintingMethod());
		}
		
		if(!eq(persistentPartInk.getScreeningFamily(), partInk.getScreeningFamily()))
		{
			persistentPartInk.setScreeningFamily(partInk.getScreeningFamily());
		}
		
		if(!eq(persistentPartInk.getScreeningType(), partInk.getScreeningType()))
		{
			persistentPartInk.setScreeningType(partInk.getScreeningType());
		}
		
		if(!eq(persistentPartInk.getSpotFunction(), partInk.getSpotFunction()))
		{
			persistentPartInk.setSpotFunction(partInk.getSpotFunction());
		}
	}
	
	/**
	 * Checks and normalises a part's location; a part already in partSet returns at once. Only a
	 * part with a folder, or with an absolute file URL, is checked. A file given with a folder
	 * must resolve inside that folder, and is stored back relative to it. A file's URL must be
	 * unique within the product and among stored parts. For a product without a parent job, the
	 * folder must not lie inside a job, must not contain a job's data zone, and must not nest with
	 * another part's zone. For a local product it must lie under the job URL.
	 */
	private void checkPartLocation(Part part, Product product, HashSet<Part> partSet, HashSet<BG_TURL> urlSet, String productId, String partId, boolean wrapErrors) throws ProductException.IsInJob, ProductException.NotInJob, ProductException.DuplicateUrl, ProductException.NotInDataZone, ProductException.IsInDataZone, ProductException.NestedDataZones
	{
		assertValue(part);
		
		// add returns false for a part already checked, which both skips repeat work and marks
		// this part as checked.
		if(!partSet.add(part))
		{
			return;
		}
		
		BG_TURL folder = part.getFolder();
		
		String file = part.getFile();
		
		// A relative file without a folder has no location to check.
		if(folder != null || file != null && file.startsWith("file://"))
		{
			if(folder != null /* check data zone */ &&
			   file != null)
			{		
				/* convert absolute path to relative and check for parent path (one level up) */
				
				boolean parent = false;
				
				try
				{
					/* 
					To normalize the path a host must be part of the URI. The data zone gets the
					placeholder host "host1"; an absolute file on the same host as the data zone
					gets "host1" too, any other host gets "host2". If the file then relativizes
					against the data zone, it lies inside it (also after ./ and ../ are resolved).
			 		 */
		
					String unknown = "host1";
					
					int i;
					
					// The folder's path is wrapped in slashes so that relativize treats it as a
					// directory.
					URI dataZoneURI = new URI(folder.GetProtocol(), unknown, "/" + folder.GetPath() + "/", null);
					
					String correctedFile = file;
					
					if(file.startsWith("file://"))
			    	{
						i = file.indexOf('/', 7);
						if(i > 0)
						{
							/* check if the file is set on same data zone (and is part of) */
							
							String host;
							
							if(file.substring(7, i).equalsIgnoreCase(folder.GetHost()))
							{
								host = unknown;
							}
							/* check if the file is set on the server (and is part of) */
							else
							{
								host = "host2";
							}
							
							correctedFile = "file://" + host + file.substring(i); /* correct the absolute URL */
						}
			    	}
		
					// Resolving against the folder also collapses "." and ".." segments, e.g.
					// "a/../b.pdf" inside folder zone becomes zone/b.pdf.
					URI relativeFileURI = dataZoneURI.resolve(new URI(null, null, correctedFile, null));
					
					// Inside the folder this yields the relative "b.pdf"; a file resolved outside
					// it, e.g. "../x.pdf" or one on another host, stays absolute.
					URI relativeFile = dataZoneURI.relativize(relativeFileURI);
					
					parent = !relativeFile.isAbsolute();
					
					if(parent)
					{
						// The normalised relative path replaces the given file, so later URL
						// checks see the cleaned form.
						part.setFile(relativeFile.getPath()); /* in case dot has been removed */
						
						file = part.getFile();
					}
				}
				catch(Exception e)
				{
					// URI syntax errors leave the checked-exception contract as unchecked
					// exceptions.
					throw new RuntimeException(e);
				}
				
				if(!parent)
				{
					throw new ProductException.NotInDataZone(part.getFolder(), part.getFile());
				}
			}
				
			BG_TURL url = part.getURL();
			
			// With no derivable URL nothing else can be compared, so the part passes.
			if(url == null)
			{
				return;
			}
			
			if(file != null) /* only check for unique url in product if the file is set */
			{
    			// A second part with the same URL in one product is refused.
    			if(!urlSet.add(url))
    			{
    				throw new ProductException.DuplicateUrl(url);
    			}
    			
    			/* check if url already exist in part table (but allow multiple usage of the same part) */
    			if(partUrlExists(url, productId, partId))
    			{
    				// Stored parts are counted by lowercased URL, excluding this part and, when
    				// productId is given, parts already used by this product.
    				throw new ProductException.DuplicateUrl(url);
    			}
			}
		
			/* product not local in a job: the location must not be inside a job; the folder or else the parent of the url is checked */
			if(product.getParentJob() == null)
			{
				try
				{
					// The folder is checked when present, otherwise the URL's parent.
					BG_TURL checkUrl = folder;
					
					if(checkUrl == null)
					{
						checkUrl = url.Parent();
					}
					
					// urlSet doubles as a set of folders already checked, so the job queries below
					// run once per folder per product.
					if(urlSet.add(checkUrl)) /* increase performance: only check if the data zone is not duplicate */
					{
						List<Object> inJobData = jm.InsideJob2(checkUrl, true); /* return job that contains url */ 
						
						// Only element 0 is read as the inside-job flag; elements 1, 2 and 4 are
						// passed to the exception as they are.
						if(Boolean.TRUE.equals(inJobData.get(0)))
						{
							throw new ProductException.IsInJob(url, (String) inJobData.get(2), (String) inJobData.get(1), (BG_TURL) inJobData.get(4));
						}
						
						/* check if target data zone is not a parent of another data zone that is part of a job */
						if(folder != null)
						{
							BG_TURL testFolderUrl = folder;
			
							/* remove trailing slash (if there) */
							String testFolderUrlString = folder.toString();
							// The trailing slash is removed before asking JobManager about job
							// folders below this one.
							if(testFolderUrlString.endsWith("/"))
							{
								testFolderUrl = new BG_TURL(testFolderUrlString.substring(0, testFolderUrlString.length() - 1));
							}
							
							List<BG_TURL> dataZones = jm.ContainsFolderOfJob(testFolderUrl);
							if(dataZones != null && !dataZones.isEmpty())
							{
								throw new ProductException.IsInDataZone(folder, /* isParentFolder */ dataZones.get(0));
							}
						}
						
						/* check for nested data zone  */
						if(!wrapErrors)
						{
							// Nested zones are checked only when errors are not wrapped; the query
							// excludes this part itself.
							Part nestedPart = getNestedPart(checkUrl, part.getId());
							if(nestedPart != null)
							{
								BG_TURL nestedDataZoneOrFile = nestedPart.getFolder();
								if(nestedDataZoneOrFile == null)
								{
									nestedDataZoneOrFile = nestedPart.getURL();
									if(nestedDataZoneOrFile != null)
									{
										nestedDataZoneOrFile = nestedDataZoneOrFile.Parent();
									}
								}
								
								// The exception names the enclosing zone first, e.g. when this
								// part's zone encloses the other part's, this part comes first.
								if(checkUrl.IsAncestorOf(nestedDataZoneOrFile))
								{	
									throw new ProductException.NestedDataZones(checkUrl, /* name */ part.getName(), nestedDataZoneOrFile, /* nestedName */ nestedPart.getName());
								}
								else
								{
									throw new ProductException.NestedDataZones(nestedDataZoneOrFile, /* name */ nestedPart.getName(), checkUrl, /* nestedName */ part.getName());
								}
							}
						}
					}
				}
				catch(ProductException.IsInJob | ProductException.IsInDataZone e) /* rethrow */
				{
					// These are rethrown as they are so the caller sees the checked type.
					throw e;
				}
				catch(ProductException.NestedDataZones e)
				{
					if(wrapErrors)
					{
						throw wrap(e);
					}
					else
					{
						throw e;
					}
				}
				catch(Exception e)
				{
					// Any other failure, including checked exceptions from JobManager, is rethrown
					// unchecked.
					throw wrap(e);
				}
			}
			else
			{
				/* local product: the location must be inside the job url */
				Job job = em.find(Job.class, product.getParent());
				
				// The job is loaded by the product's parent id, and its URL is the required root.
				BG_TURL jobUrl = job.getURL();
				
				if(jobUrl == null)
				{
					throw new ProductException.NotInJob(url, product.getParent(), job.getName(), jobUrl);
				}
				
				// Both strings are lowercased and end in a slash, so folder "…/JobA" matches job
				// "…/joba/" but not "…/joba2/".
				if(folder != null)
				{
					String folderUrl = folder.toString2().toLowerCase();
					
					if(!folderUrl.endsWith("/"))
					{
						folderUrl = folderUrl + "/";
					}
					
					String jobUrlString = jobUrl.toString2().toLowerCase();
					
					if(!jobUrlString.endsWith("/"))
					{
						jobUrlString = jobUrlString + "/";
					}
					
					if(!folderUrl.startsWith(jobUrlString))
					{
						throw new ProductException.NotInJob(folder, product.getParent(), job.getName(), jobUrl);
					}
				}
				else
				{
					// Without a folder the full URL must start with the job URL, comparing
					// lowercase without adding slashes.
					if(!url.toString2().toLowerCase().startsWith(jobUrl.toString2().toLowerCase()))
					{
						throw new ProductException.NotInJob(url, product.getParent(), job.getName(), jobUrl);
					}
				}
			}
		}
	}
	
	/**
	 * Every incoming parameter id must exist unless it belongs to the given stored part or the
	 * call is an import. Checks only a loaded collection, and looks each id up on its own.
	 */
	private void checkPartParameterExistence(Part part, Part existingPart, boolean checkStored) throws ProductException.ParameterNotFound
	{
		Collection<PartParameter> parameters = part.getParameters();
		
		if(!(parameters instanceof Laziness) && Hibernate.isInitialized(parameters))
		{
			// Ids of the stored part's own parameters, which need no lookup.
			List<String> manageablePartParameterIds = new ArrayList<String>();
			
			if(existingPart != null)
			{
				for(PartParameter partParameter: existingPart.getParameters())
				{
					manageablePartParameterIds.add(partParameter.getId());
				}
			}
			
			for(PartParameter partParameter: parameters)
			{			
				if(!checkStored && partParameter.getId() != null &&
				    !manageablePartParameterIds.contains(partParameter.getId()))
				{
					findPartParameter(partParameter.getId()); /* throws exception if parameter is not found */
				}
			}
		}
	}
	
	/**
	 * Same rule for ink ids, using the stored part's own inks as the accepted set.
	 */
	private void checkPartInkExistence(Part part, Part existingPart, boolean checkStored) throws ProductException.InkNotFound
	{
		Collection<PartInk> inks = part.getInks();
		
		if(!(inks instanceof Laziness) && Hibernate.isInitialized(inks))
		{
			List<String> manageablePartInkIds = new ArrayList<String>();
			
			if(existingPart != null)
			{
				for(PartInk partInk: existingPart.getInks())
				{
					manageablePartInkIds.add(partInk.getId());
				}
			}
			
			for(PartInk partInk: inks)
			{
				if(!checkStored && partInk.getId() != null &&
				    !manageablePartInkIds.contains(partInk.getId()))
				{
					findPartInk(partInk.getId()); /* throws exception if ink is not found */
				}
			}
		}
	}
	
	/**
	 * Only an id-bearing, loaded, non-null settings object is looked up, and never on import; the
	 * lookup throws when it is missing.
	 */
	private void checkPublicParameterSettingsExistence(PublicParameterSettings publicParameterSettings, boolean checkStored) throws ProductException.PublicParameterSettingsNotFound
	{
		if(!(publicParameterSettings instanceof Laziness) && !checkStored && publicParameterSettings != null && publicParameterSettings.getId() != null)
		{
			pl.findPublicParameterSettings(publicParameterSettings.getId()); /* throws exception if publicParameterSettings is not found */
		}
	}
	
	private void checkPartParameterNameExists(Part part) throws ProductException.ParameterNameExists
	{
		// Part parameter names must be unique ignoring case.
		checkDuplicateParameterNames(part.getParameters());
	}
	
	/**
	 * Refuses two parameters whose names are equal after lowercasing, e.g. "Width" and "width",
	 * reporting whichever of the two comes second in iteration order. Unloaded or empty
	 * collections pass.
	 */
	private void checkDuplicateParameterNames(Collection<? extends Parameter> parameters) throws ProductException.ParameterNameExists
	{
		if(!(parameters instanceof Laziness) && Hibernate.isInitialized(parameters))
		{
			if(!parameters.isEmpty())
			{
				/* checks parameter names for duplicates (case-insensitive) */
				
				HashSet<String> nameSet = new HashSet<String>(parameters.size());
				
				for(Parameter parameter: parameters)
				{
					/* make sure unique parameter name */
					if(!nameSet.add(parameter.getName().toLowerCase()))
					{
						throw new ProductException.ParameterNameExists(parameter.getName());
					}
				}
			}
		}
	}
	
	/**
	 * Runtime exceptions pass through unchanged; checked ones are wrapped.
	 */
	private RuntimeException wrap(Exception e)
	{
		if(e instanceof RuntimeException)
		{
			return (RuntimeException) e;
		}
		
		return new RuntimeException(e);
	}
	
	/**
	 * Merges into a stored part or creates a new one, then attaches the product part to the
	 * product, persists it and sends ProductPartCreated.
	 */
	private void addProductPart(ProductPart productPart, Part persistentPart, Product product, boolean checkStored)
	{
		assert checkStored || eq(productPart.getPart().getId(), persistentPart == null ? null : persistentPart.getId());
	  	
		Part part = productPart.getPart();
		
		// A part id counts as existing when modifying, and on import only when its row exists.
		if(part.getId() != null && (!checkStored || em.find(Part.class, part.getId()) != null)) /* existing part */
		{
			 modifyPart(part, persistentPart, /* syncField */ null, /* onlyEditableFields */ true, checkStored /* checkStored */);
		}
		else
		{
			addPart(checkStored, part);
		}
	
		productPart.setProduct(product);
		
		// The product's in-memory list gets the new product part too, so later reordering can find
		// it.
		product.getParts().add(productPart);
		
		persist(productPart);
	  		
		ev.addEvent(new ProductPartCreated(productPart));
	}

	/**
	 * Returns the first product whose given property equals the value, or null. The property name
	 * is pasted into the HQL, and every caller in this class passes a fixed name.
	 */
	private Product findProduct(String field, String id)
	{
		Product product = null;
		
		// Only the value is bound as a parameter; the property name is concatenated.
		String hql = "from Product p where p." + field + " = :value";
		
		@SuppressWarnings("unchecked")
		List<Product> result = em.createQuery(hql).setParameter("value", id).getResultList();
		
		if(!result.isEmpty())
		{
			product = result.get(0);
		}
		
		return product;
	}

	/**
	 * Tells whether another part already has the value in the given property. With global
	 * uniqueness every part is counted. Otherwise only parts used by products in the same
	 * parent-job scope are counted, so a part that no product uses never blocks a name.
	 */
	private boolean partExists(String value, String field, String jid)
	{
		Number number;
		
		if(isEnforceUniqueNameAndProdId())
		{
			String hql = "select count(*) from Part p where p." + field + " = :value";
			
			number = (Number) em.createQuery(hql).setParameter("value", value).getSingleResult();
		}
		else 
		{
			if(jid == null)
			{
				String hql = "select count(*) from ProductPart pp where pp.part." + field + " = :value and pp.product.parentJob is null";
				
				number = (Number) em.createQuery(hql).setParameter("value", value).getSingleResult();
			}
			else
			{
				String hql = "select count(*) from ProductPart pp where pp.part." + field + " = :value and pp.product.parentJob.id = :jid";
				
				number = (Number) em.createQuery(hql).setParameter("value", value).setParameter("jid", jid).getSingleResult();
			}
		}
		
		// Any count above zero means the value is taken.
		return number.intValue() > 0;
	}
	
	/**
	 * Tells whether another product has the value in the given property, excluding the product
	 * with id when it is given. With global uniqueness the jid is ignored; otherwise only products
	 * with that parent job, or with none when jid is null, are counted.
	 */
	private boolean productExists(String value, String field, String id, String jid)
	{
		Number number;
		
		if(isEnforceUniqueNameAndProdId())
		{
			if(id == null)
			{
				String hql = "select count(*) from Product p where p." + field + " = :value";
				
				number = (Number) em.createQuery(hql).setParameter("value", value).getSingleResult();
			}
			else
			{
				String hql = "select count(*) from Product p where p." + field + " = :value and p.id != :id";
				
				number = (Number) em.createQuery(hql).setParameter("value", value).setParameter("id", id).getSingleResult();
			}
		}
		else 
		{
			if(id == null)
			{
				if(jid != null)
				{
					String hql = "select count(*) from Product p where p." + field + " = :value and p.parentJob.id = :jid";
					
					number = (Number) em.createQuery(hql).setParameter("value", value).setParameter("jid", jid).getSingleResult();
				}
				else
				{
					String hql = "select count(*) from Product p where p." + field + " = :value and p.parentJob is null";
					
					number = (Number) em.createQuery(hql).setParameter("value", value).getSingleResult();
				}
			}
			else
			{
				if(jid != null)
				{
					String hql = "select count(*) from Product p where p." + field + " = :value and p.id != :id and p.parentJob.id = :jid";
					
					number = (Number) em.createQuery(hql).setParameter("value", value).setParameter("id", id).setParameter("jid", jid).getSingleResult();
				}
				else
				{
					String hql = "select count(*) from Product p where p." + field + " = :value and p.id != :id and p.parentJob is null";
					
					number = (Number) em.createQuery(hql).setParameter("value", value).setParameter("id", id).getSingleResult();
				}
			}
		}
		
		return number.intValue() > 0;
	}
	
	/**
	 * Counts the usages of a product without a parent job in the given job; a null jid returns
	 * false without querying.
	 */
	private boolean productLinked(String productId, String jid)
	{
		if(jid == null)
		{
			return false;
		}
		
		String hql = "select count(*) from ProductUsage pu where pu.job.id = :jid and pu.product.id = :id and pu.product.parentJob is null";
		
		Number number = (Number) em.createQuery(hql).setParameter("jid", jid).setParameter("id", productId).getSingleResult();
		
		return number.intValue() > 0;
	}
	
	/**
	 * Counts stored parts with the same lowercased URL. The part itself is excluded when partId is
	 * given, and parts already used by the product when productId is given. e.g. moving part P to
	 * a URL held only by P itself gives 0.
	 */
	private boolean partUrlExists(BG_TURL url, String productId, String partId)
	{
		String hql = "select count(*) from Part prt where prt.urlHelper = :url";
	  
		if(partId != null) /* modify by id */
		{
			hql += " and prt.id != :partid";
		}
		
		if(productId != null) /* modify product */
		{
			 hql += " and not exists (select pp.id from ProductPart pp where pp.part.id = prt.id and pp.product.id = :id)";
		}
		
		// URLs are compared in lowercase, matching the form used by the other URL lookups.
		Query query = em.createQuery(hql).setParameter("url", url.toString2().toLowerCase());
		
		if(productId != null)
		{
			query.setParameter("id", productId);
		}
		
		if(partId != null)
		{
			query.setParameter("partid", partId);
		}
		
		Number number = (Number) query.getSingleResult();
		
		return number.intValue() > 0;
	}
	
	private Part getNestedPart(BG_TURL url, String partId)
	{
		// Ends with a slash, so a sibling folder such as …/b2 does not match the LIKE pattern for
		// …/b.
		String filter = url.toString2().toLowerCase();
		if(!filter.endsWith("/"))
		{
			filter += "/";
		}
		
		String hql = "from Part part where part.urlHelper like :url escape :esc";
		if(partId != null)
		{
			hql += " and part.id != :id";
		}
		// Wildcards in the path are escaped with '|' before appending '%', so a '_' in a folder
		// name matches only itself.
		Query query = em.createQuery(hql).setParameter("url", escapeLike(filter, '|') + '%').setParameter("esc", '|');
		if(partId != null)
		{
			query.setParameter("id", partId);
		}
		query.setMaxResults(1);
		@SuppressWarnings({ "unchecked", "rawtypes" })
		List<Part> result = query.getResultList();
		
		while(result.isEmpty() && filter != null)
		{
			// Each pass checks the current folder as another part's base URL, then moves one level
			// up.
			hql = "from Part part where part.baseUrlHelper = :url";
			if(partId != null)
			{
				hql += " and part.id != :id";
			}
			query = em.createQuery(hql).setParameter("url", filter);
			if(partId != null)
			{
				query.setParameter("id", partId);
			}
			query.setMaxResults(1);
			result = query.getResultList();
			
			try
			{
				url = url.Parent();
				filter = url.toString2().toLowerCase() + "/";
			}
			catch (Exception e)
			{
				/* nothing to to: stop looking */
				filter = null;
			}
		}
		
		return result.isEmpty() ? null : result.get(0);
	}
	
	private String escapeLike(String value, char escapeChar)
	{
	    // e.g. "a_b%" becomes "a|_b|%"; replaceAll takes regex patterns, and neither '%' nor '_'
	    // is special there.
	    return value.replaceAll("%", escapeChar + "%").replaceAll("_", escapeChar + "_");
	}
	
	private Product findProduct(String id) throws ProductException.ProductNotFound
	{
		// These find helpers turn a missing row into the matching not-found exception instead of a
		// null.
		Product product = em.find(Product.class, id);
		
		if(product == null)
		{
			throw new ProductException.ProductNotFound(id);
		}
		
		return product;
	}
	
	private ProductPart findProductPart(String id) throws ProductException.ProductPartNotFound
	{
		ProductPart productPart = em.find(ProductPart.class, id);
		
		if(productPart == null)
		{
			throw new ProductException.ProductPartNotFound(id);
		}
		
		return productPart;
	}
	
	private Part findPart(String id) throws ProductException.PartNotFound
	{
		Part part = em.find(Part.class, id);
		
		if(part == null)
		{
			throw new ProductException.PartNotFound(id);
		}
		
		return part;
	}
	
	private PartParameter findPartParameter(String id) throws ProductException.ParameterNotFound
	{
		PartParameter parameter = em.find(PartParameter.class, id);
		
		if(parameter == null)
		{
			throw new ProductException.ParameterNotFound(id);
		}
		
		return parameter;
	}
	
	private PartInk findPartInk(String id) throws ProductException.InkNotFound
	{
		PartInk ink = em.find(PartInk.class, id);
		
		if(ink == null)
		{
			throw new ProductException.InkNotFound(id);
		}
		
		return ink;
	}
	
	private ProductParameter findProductParameter(String id) throws ProductException.ParameterNotFound
	{
		ProductParameter parameter = em.find(ProductParameter.class, id);
		
		if(parameter == null)
		{
			throw new ProductException.ParameterNotFound(id);
		}
		
		return parameter;
	}
	
	private ExpansionParams findExpansionParameter(String id) throws ProductException.ExpansionParamsNotFound
	{
		ExpansionParams expansionParams = em.find(ExpansionParams.class, id);
		
		if(expansionParams == null)
		{
			throw new ProductException.ExpansionParamsNotFound(id);
		}
		
		return expansionParams;
	}
	
	private Customer findCustomer(String cusid) throws ProductException.CustomerNotFound
	{
		// A null id yields null, meaning "no customer", rather than an error.
		if(cusid == null)
		{
			return null;
		}
		
		Customer customer = em.find(Customer.class, cusid);
		
		if(customer == null)
		{
			throw new ProductException.CustomerNotFound(cusid);
		}
		
		return customer;
	}
	
	private OrderMaterial findOrderMaterial(String id) throws ProductException.OrderMaterialNotFound
	{
		// Same null pass-through for order material.
		if(id == null)
		{
			return null;
		}
		
		OrderMaterial om = em.find(OrderMaterial.class, id);
		
		if(om == null)
		{
			throw new ProductException.OrderMaterialNotFound(id);
		}
		
		return om;
	}
	
	private Job findJob(String jid) throws ProductException.JobNotFound
	{
		// Same null pass-through for jobs, so a product without a parent resolves to no job.
		if(jid == null)
		{
			return null;
		}
		
		Job job = em.find(Job.class, jid);
		
		if(job == null)
		{
			throw new ProductException.JobNotFound(jid);
		}
		
		return job;
	}
	
	private ProductUsage findProductUsage(String id) throws ProductException.ProductUsageNotFound
	{
		ProductUsage productUsage = em.find(ProductUsage.class, id);
		
		if(productUsage == null)
		{
			throw new ProductException.ProductUsageNotFound(id);
		}
		
		return productUsage;
	}
	
	/**
	 * Refuses an object that must be new: any id when modifying, or an id whose row exists when
	 * importing.
	 */
	private void assertTransient(Identity identity, boolean checkStored)
	{
		if(!checkStored && identity.getId() != null || /* modify product */
			checkStored && identity.getId() != null && em.find(identity.getClass(), identity.getId()) != null) /* add/import product */
		{
			throw new IllegalArgumentException();
		}
	}	
	
	private void assertTransient(PublicParameterSettings identity, boolean checkStored)
	{
		// Settings are optional, so null passes.
		if(identity != null)
		{
			assertTransient((Identity) identity, checkStored);
		}
	}	
	
	private void assertTransient(Collection<? extends Identity> identities, boolean checkStored)
	{
		// Unloaded, placeholder or empty collections pass without checking.
		if(!(identities instanceof Laziness) && Hibernate.isInitialized(identities) && !identities.isEmpty())
		{
			for(Identity identity: identities)
			{
				assertTransient(identity, checkStored);
			}
		}
	}

	private void assertValue(Object object)
	{
		if(object == null)
		{
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * e.g. isSet(79, 16) is 79 & 16 = 0, false, while isSet(79, 64) is true.
	 */
	private static boolean isSet(int relationFlags, int relationFlag)
	{
		return (relationFlags & relationFlag) != 0;
	}
	
	/**
	 * Two statuses are equal when both are null, or when value, user and notes each match under
	 * the syncField rule; the creation date is not compared.
	 */
	private boolean eq(P_TStatus status, P_TStatus status1, Object syncField)
	{
		if(status == null && status1 == null)
		{
			return true;
		}
		
		if(status != null && status1 != null)
		{
			if(!eq(status.getValue(), status1.getValue(), syncField))
			{
				return false;
			}
			
			if(!eq(status.getUser(), status1.getUser(), syncField))
			{
				return false;
			}
			
			if(!eq(status.getNotes(), status1.getNotes(), syncField))
			{
				return false;
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Same rule for default ink settings across angle, color book, frequency and spot function.
	 */
	private boolean eq(DefaultInkSettings inkSetting1, DefaultInkSettings inkSetting2, Object syncField)
	{
		if(inkSetting1 == null && inkSetting2 == null)
		{
			return true;
		}
		
		if(inkSetting1 != null && inkSetting2 != null)
		{
			if(!eq(inkSetting1.getAngle(), inkSetting2.getAngle(), syncField))
			{
				return false;
			}
			
			if(!eq(inkSetting1.getColorBook(), inkSetting2.getColorBook(), syncField))
			{
				return false;
			}
			
			if(!eq(inkSetting1.getFrequency(), inkSetting2.getFrequency(), syncField))
			{
				return false;
			}
			
			if(!eq(inkSetting1.getSpotFunction(), inkSetting2.getSpotFunction(), syncField))
			{
				return false;
			}
			
			return true;
		}
			
		return false;
	}
	
	/* support that sync field can be a string that indicates part a value */
	private boolean eq(Object object1, Object object2, Object syncField)
	{
		// Only the incoming value object2 is tested against syncField: a string starting with a
		// string syncField, or a value equal to it, counts as equal, which keeps the stored value.
		// With a null syncField this is plain null-aware equality.
		if(syncField instanceof String && object2 instanceof String)
		{
			if(((String) object2).startsWith((String) syncField))
			{
				return true;
			}
		}
		
		if(syncField != null && syncField.equals(object2))
		{
			return true;
		}

		return eq(object1, object2);
	}
	
	/**
	 * Null-aware case-insensitive equality; two nulls are equal, one null is not.
	 */
	private boolean eqi(String str1, String str2)
	{
		if(str1 == null && str2 == null)
		{
			return true;
		}
		
		if(str1 != null && str2 != null)
		{
			return str1.equalsIgnoreCase(str2);
		}
		
		return false;
	}

	/**
	 * Null-aware equality through equals.
	 */
	private boolean eq(Object object1, Object object2)
	{
		if(object1 == null && object2 == null)
		{
			return true;
		}
		
		if(object1 != null && object2 != null)
		{
			return object1.equals(object2);
		}
		
		return false;
	}
	
	private <T> T get(List<T> list, int i)
	{
		// Out-of-range positions give null instead of throwing.
		return list.size() <= i ? null : list.get(i);
	}
	
	/**
	 * True as soon as one usage belongs to a job other than jid; no usages gives false.
	 */
	private boolean hasExternalUsage(Product product, String jid)
	{
		for(ProductUsage productUsage: product.getProductUsage())
		{
			if(!jid.equals(productUsage.getJid()))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Same reference, including both null, is equal; otherwise both must be non-null and equal as
	 * strings ignoring case.
	 */
	private boolean isEqualIgnoreCase(BG_TURL o1, BG_TURL o2)
	{
		if(o1 == o2)
		{
			return true;
		}
		
		if(o1 == null)
		{
			return false;
		}
		
		if(o1 != null && o2 != null)
		{
			return o1.toString2().equalsIgnoreCase(o2.toString2());
		}
		
	    return false;
	}

	/* compare object reference and names with (ignore-case) */
	private void checkPartExistance(HashSet<Part> partSet, Part part) throws ProductException.PartNameExists, ProductException.DuplicateUrl
	{
		// Compares each part met before reaching this same object; callers pass parts not yet in
		// the set, so in practice every part in the set is compared.
		for(Part existingPart: partSet)
		{
			if(existingPart == part)
			{
				return;
			}
			
			// Names clash ignoring case.
			if(existingPart.getName().equalsIgnoreCase(part.getName()))
			{
				throw new ProductException.PartNameExists(existingPart.getName());
			}
			// URLs are compared only when the incoming part has both folder and file.
			if(part.getFolder() != null && part.getFile() != null && isEqualIgnoreCase(existingPart.getURL(), part.getURL()))
			{
				throw new ProductException.DuplicateUrl(existingPart.getURL());
			}
		}
	}
	
	/**
	 * Every product part using the part, attached to the status and modify events.
	 */
	@SuppressWarnings("unchecked")
	private List<ProductPart> findProductParts(Part persistentPart)
	{
		return em.createQuery("from ProductPart pp where pp.part.id = :id").setParameter("id", persistentPart.getId()).getResultList();
	}

	/**
	 * Each persist helper keeps a given id, assigns a generated one only when none is set, then
	 * persists; this is what lets an import keep client ids.
	 */
	private void persist(PartStatusHistoryEntry partStatusHistory)
	{
		if(partStatusHistory.getId() == null)
		{
			partStatusHistory.setId(ProductLibBean.uuid());
		}
		
		em.persist(partStatusHistory);
	}
	
	private void persist(ExpansionParams expansionParams)
	{
		if(expansionParams.getId() == null)
		{
			expansionParams.setId(ProductLibBean.uuid());
		}
		
		em.persist(expansionParams);
	}
	
	private void persist(Product product)
	{
		if(product.getId() == null)
		{
			product.setId(ProductLibBean.uuid());
		}
		
		em.persist(product);
	}

	private void persist(Part part)
	{
		if(part.getId() == null)
		{
			part.setId(ProductLibBean.uuid());
		}
		
		em.persist(part);
	}

	private void persist(ProductPart productPart)
	{
		if(productPart.getId() == null)
		{
			productPart.setId(ProductLibBean.uuid());
		}
		
		em.persist(productPart);
	}

	private void persist(Parameter parameter)
	{
		if(parameter.getId() == null)
		{
			parameter.setId(ProductLibBean.uuid());
		}
		
		em.persist(parameter);
	}

	private void persist(PartInk partInk)
	{
		if(partInk.getId() == null)
		{
			partInk.setId(ProductLibBean.uuid());
		}
		
		em.persist(partInk);
	}

	private void persist(PublicParameterSettings publicParameterSettings)
	{
		if(publicParameterSettings.getId() == null)
		{
			publicParameterSettings.setId(ProductLibBean.uuid());
		}
		
		em.persist(publicParameterSettings);
	}
	
	private void persist(ProductUsage pu)
	{
		if(pu.getId() == null)
		{
			pu.setId(ProductLibBean.uuid());
		}
		
		em.persist(pu);
	}
	
	/**
	 * Builds the name table for smart product location: global templates with the listed variable
	 * groups, then user templates, then the values from the product part itself.
	 */
	private static T_TName getSmartNames(ProductPart productPart, CFS_TProxy proxy) throws Exception
	{
		T_TName tName = new T_TName();
	
		// The tree name is lowercased before it is used to look up templates.
		String treeName = proxy.GetServerTreeName().toLowerCase();
				
		String sAllVariables = "date,misc,product,fileinfo,pathinfo"; 
		T_TCFS.FillTempl(tName, proxy, treeName, sTemplateNames, "global", null, sAllVariables);
		T_TCFS.FillTempl(tName, proxy, treeName, sTemplateNames, "user", null, null);
		ProductSmartNameHelper.fillTemplate(tName, productPart, null); /* filling in actual data */
		
		return tName;
	}

	/**
	 * Resolves a location for the product part with a borrowed resource. On success the resource
	 * is returned in finally; on any exception it is given up instead and the exception is
	 * rethrown. Clearing res in the catch makes sure finally does not also return a resource that
	 * was given up.
	 */
	private BG_TURL resolveSmartProductLocation(ProductPart productPart) throws Exception
	{
		ELM_TProxyProvider.LocationResolverServerProvider serverProvider = null;
		ELM_TProxyProvider.TResource res = null;
		
		try
		{
            /* caller is responsible for returning this resource immediately after use */
        	res = iProxyProvider.BorrowResource();
        	
       		serverProvider = res.GetLocationResolverServerProvider();
        	
        	CFS_TProxy proxy = serverProvider.GetCFSProxy();
        	
        	// Names are built with the borrowed server's configuration proxy.
        	T_TName tName = getSmartNames(productPart, proxy);
        	
        	serverProvider.setTName(tName);
        	serverProvider.setPlugin(iPlugin);
       	
        	SN_TLocationResolver dollar = new SN_TLocationResolver();
		
        	dollar.SetSrvProvider(serverProvider);
		
        	Product product = productPart.getProduct();
				
        	// The resolver receives a job wrapper that carries only the product's customer id and
        	// reference.
        	J_TJobWrapper jobWrp = new J_TJobWrapper();
				
        	if(product.getCusid() != null)
        	{
        		jobWrp.setCustomer(product.getCusid());
        	}
        	
        	if(product.getCusref() != null)
        	{
        		jobWrp.setCustomerRef(product.getCusref());
        	}
        	
        	BG_TURL pURL = productPart.getPart().getURL();
        	
        	// First the location template is fetched with the part's current URL, then it is
        	// resolved into a concrete URL.
        	String dollarLocation = dollar.GetProductLocation(jobWrp, pURL);
        	
        	return dollar.ResolveProductLocation(dollarLocation, jobWrp, pURL);
		}
		catch(Exception e)
		{
			/* give up the resource and rethrow to the caller */
 			iProxyProvider.GiveUpResource(res);
        	res = null;
        	
        	throw e;
		}
		finally
		{
			if(res != null)
			{
				iProxyProvider.ReturnResource(res);
			}
		}
	}

    /**
     * Server provider that opens local proxies on first use and answers job, customer and
     * misc-setting requests through JobManager. Inner class so it can reach jm; callers must call
     * close to cancel any connection it opened.
     */
    private class ServerProvider extends SN_TLocationResolver.SN_ILocationResolverMethProvider
    {
    	private CFS_TProxy iCfsProxy;
    	private CW_TProxy iCwProxy;
    	
    	/**
    	 * A failed connect is logged and null is returned, and the next call tries again.
    	 */
    	public CFS_TProxy GetCFSProxy()
    	{
    		if(iCfsProxy == null)
    		{
    			try
    			{
    				iCfsProxy = new CFS_TProxy("localhost");
    			}
    			catch(Exception e)
    			{
    				logger.error(e);
    			}
    		}
    		
    		return iCfsProxy;
    	}

    	/**
    	 * Same lazy connect and retry rule for the container proxy.
    	 */
    	public CW_TProxy GetContainerProxy()
    	{
    		if(iCwProxy == null)
    		{
    			try
    			{
    				iCwProxy = new CW_TProxy("localhost");
    			}
    			catch(Exception e)
    			{
    				logger.error(e);
    			}
    		}
    		
    		return iCwProxy;
    	}
    	
    	/**
    	 * Defines the job and customer templates and the file variables, then fills global and
    	 * user templates; a failure while filling is logged and the partly filled table is
    	 * returned.
    	 */
    	public T_TName GetTName()
    	{
    		T_TName tName = new T_TName();
    		
    		J_TJobWrapper.DefineTemplate(tName);
    		J_TCustomerWrapper.DefineTemplate(tName);
    		
    		/* file location variables, defined as custom table */
    		tName.Define("file", T_TName.sName, T_TName.sTable);
    		tName.Define("filetype", T_TName.sName, T_TName.sTable);
    		tName.Define("filefolder", T_TName.sName, T_TName.sTable);

    		try 
    		{
    			CFS_TProxy proxy = GetCFSProxy();
    			 
    			String treeName = proxy.GetServerTreeName().toLowerCase();
       
    			String sAllVariables = "date,misc,job"; 
    		
    			T_TCFS.FillTempl(tName, proxy, treeName, sTemplateNames, "global", null, sAllVariables);
    			
    			T_TCFS.FillTempl(tName, proxy, treeName, sTemplateNames, "user", null, null);
    		}
    		catch (Exception e) 
    		{
    			logger.error(e);
    		}
    		
    		return tName;
    	}

    	/**
    	 * Cancels and clears both proxies, so a later Get call reconnects.
    	 */
    	public void close()
    	{
    		if(iCfsProxy != null)
    		{
    			iCfsProxy.CancelConnection();
    			
    			iCfsProxy = null;
    		}
    		
    		if(iCwProxy != null)
    		{
    			iCwProxy.CancelConnection();
    			
    			iCwProxy = null;
    		}
    	}
    	
    	public J_TCustomerWrapper GetCustomer(String cusId) throws Exception 
    	{
            // Job and customer lookups are answered by the injected JobManager.
            return jm.GetCustomer(cusId);
    	}
    	
    	public J_TJobWrapper GetJob(String jid) throws Exception 
    	{
    		return jm.GetJob(jid);
    	}
    	
    	public byte[] RetrieveMiscSetting(String pool, String key) throws Exception 
    	{
    		return jm.RetrieveMiscSetting(pool, key);
    	}
    }
	
    /* inject */
	
	public EntityManager getEntityManager()
	{
		return this.em;
	}

	public void setEntityManager(EntityManager entitityManager)
	{
		// Setter injection with no checks; a null here fails only when a method first uses the
		// manager.
		this.em = entitityManager;
	}
	
	public EventManager getEventManager()
	{
		return this.ev;
	}
	
	public void setEventManager(EventManager eventManager)
	{
		this.ev = eventManager;
	}
	
	public JobManager getJobManager()
	{
		return this.jm;
	}
	
	public void setJobManager(JobManager jobManager)
	{
		this.jm = jobManager;
	}
	
	public ProductLib getProductLib()
	{
		return this.pl;
	}
	
	public void setProductLib(ProductLib productLib)
	{
		this.pl = productLib;
	}
	
	public ELM_TProxyProvider getProxyProvider()
	{
		return this.iProxyProvider;
	}
	
	public void setProxyProvider(ELM_TProxyProvider proxyProvider)
	{
		this.iProxyProvider = proxyProvider;
	}
	
	public ELM_IPlugIn getPlugin()
	{
		return this.iPlugin;
	}
	
	public void setPlugin(ELM_IPlugIn plugin)
	{
		this.iPlugin= plugin;
	}
  
}
