/*
 * Adds the task's input file to the product database as a part of a product, creating or updating
 * the product, its customer, the part and their parameters as the ticket parameters direct.
 * executeOne borrows pooled product beans, gives them a fresh entity manager and a shared event
 * buffer, then calls addToProducts reflectively through the around interceptor. addToProducts
 * looks the product up by name and then by product ID within the file's job, applies ProductRule,
 * then looks the part up by name and applies PartRule, and may link the product to the ticket's
 * job. Existing entities go through cloneEntity before they are edited. Each add or modify that
 * fails with NestedDataZones is logged as a warning and retried with the flag set to true.
 */
package com.ralletor.bg.core.server.products.bs.task.a2p.task;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.products.bs.bgmware.TransactionEvents;
import com.ralletor.bg.core.server.products.bs.entity.Customer;
import com.ralletor.bg.core.server.products.bs.entity.EntityBag;
import com.ralletor.bg.core.server.products.bs.entity.HibernatePacker;
import com.ralletor.bg.core.server.products.bs.entity.Job;
import com.ralletor.bg.core.server.products.bs.entity.LazyCustomer;
import com.ralletor.bg.core.server.products.bs.entity.Packable;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.PartParameter;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductParameter;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.event.AbstractEvent;
import com.ralletor.bg.core.server.products.bs.session.ProductException;
import com.ralletor.bg.core.server.products.bs.session.ProductLibBean;
import com.ralletor.bg.core.server.products.bs.session.ProductManager;
import com.ralletor.bg.core.server.products.bs.session.ProductManagerBean;
import com.ralletor.bg.core.server.products.bs.task.a2p.A2P_TOptionNames;
import com.ralletor.bg.core.server.products.bs.task.base.task.TaskBase;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;

public class A2P_TTask extends TaskBase
{

	/**
	 * Created anew in each executeOne call and handed to both pooled beans, so the product manager
	 * and the customer queries here work through the same entity manager.
	 */
	private EntityManager iEntityManager;
	/**
	 * The pooled product manager bean borrowed in executeOne; it is set only for the length of
	 * that call.
	 */
	private ProductManager iProductManager;

	public A2P_TTask(AT_TTicket ticket)
	{
		super(ticket);
	}


	/**
	 * Returns null until executeOne has run, and afterwards the entity manager created by the
	 * latest call.
	 */
	public EntityManager getEntityManager()
	{
		return iEntityManager;
	}


	/**
	 * The property name is joined into the query text while the value is bound as a parameter, so
	 * callers pass only a mapped field name ("id" or "name"). A missing row gives null and a
	 * level-3 log line; other query failures propagate.
	 */
	private Customer loadCustomerByProperty(String propertyValue, String propertyName)
	{
		Customer customer = null;
		try
		{
			customer = (Customer) iEntityManager.createQuery(
					"from Customer p where p." + propertyName + " = :value").setParameter("value", propertyValue).getSingleResult();
		}
		catch (NoResultException e)
		{
			logln(3, "Customer with " + propertyName + "=" + propertyValue + " is not found");
		}
		return customer;
	}


	/**
	 * Takes its arguments in the opposite order to loadCustomerByProperty; a null or empty value
	 * returns null without running a query.
	 */
	private Customer findCustomerByProperty(String propertyName, String propertyValue)
	{
		Customer customer = null;
		if (null != propertyValue && propertyValue.length() > 0)
		{
			customer = loadCustomerByProperty(propertyValue, propertyName);
		}
		return customer;
	}


	/**
	 * Resolves propertyValue and finds the customer whose propertyName field equals it, creating
	 * one through the job proxy when none matches and the CreateCustomer parameter is true. It
	 * returns null when the value is one of the two job-customer placeholders that could not be
	 * resolved, and the caller then stores that null on the product.
	 */
	private Customer getCreateCustomer(
			String propertyValue,
			String propertyName,
			String customerName,
			Map parameters
	) throws TaskBase.SNResolveException, BGMException, CustomerDoesNotExistException
	{
		String customerPropertyValue = null;
		try
		{
			// Callers pass propertyValue only after checking that it is non-null and not blank, so
			// trim cannot fail here.
			customerPropertyValue = resolve(propertyValue.trim());
		}
		catch (TaskBase.SNResolveException e)
		{
			// "<jobcustomername/>" and "<jobcustomerid/>" are allowed to stay unresolved
			if (!("<jobcustomername/>".equals(e.getSmartName()) || "<jobcustomerid/>".equals(e.getSmartName())))
			{
				throw e;
			}
		}

		Customer customer = null;
		// Null here means a placeholder stayed unresolved, so no lookup or creation is attempted.
		if (customerPropertyValue != null)
		{
			// Find customer by propertyName and customer property value
			customer = findCustomerByProperty(propertyName, customerPropertyValue);
			if (customer == null)
			{
				// Customer not found, create a new one:
				Boolean createCustomerValue = (Boolean) parameters.get("CreateCustomer");
				// A missing CreateCustomer parameter counts as false, so by default an unknown
				// customer stops the unit with CustomerDoesNotExistException.
				if (createCustomerValue == null)
					createCustomerValue = Boolean.FALSE;
				if (!createCustomerValue)
					throw new CustomerDoesNotExistException(customerPropertyValue);
				String customerNameValue = null;
				try
				{
					if (customerName != null)
						customerNameValue = resolve(customerName.trim());
				}
				catch (TaskBase.SNResolveException e)
				{
					// "<jobcustomername/>" and "<jobcustomerid/>" are allowed to stay unresolved
					if ("<jobcustomername/>".equals(e.getSmartName()) || "<jobcustomerid/>".equals(e.getSmartName()))
					{
						;
					}
					else
					{
						throw e;
					}
				}
				finally
				{
					// Done in any case to make sure that customer name is not empty
					if (customerNameValue == null || customerNameValue.length() == 0)
						customerNameValue = customerPropertyValue;
				}
				try
				{
					J_TProxy proxy = GetJProxy();
					J_TCustomerWrapper wrapper = new J_TCustomerWrapper();
					// The looked-up value fills the field it was matched on and the other field
					// gets the resolved name. For example, CusID "42" with CusName "Acme" gives id
					// 42 and name Acme; with no CusName both become 42.
					wrapper.setName("name".equals(propertyName) ? customerPropertyValue : customerNameValue);
					wrapper.setId("id".equals(propertyName) ? customerPropertyValue : customerNameValue);
					// The returned ID only seeds a LazyCustomer; any failure while creating is
					// wrapped in BGMException, which the catch-all in addToProducts turns into a
					// fatal unit error.
					String lazyCustomerId = proxy.CreateCustomer(wrapper);
					customer = new LazyCustomer(lazyCustomerId);
					info("a2p.info.AddedCustomer", wrapper.getName());
				}
				catch (Exception e)
				{
					throw new BGMException("Failed to create customer " + customerPropertyValue, e);
				}
			}
		}
		return customer;
	}


	/**
	 * Each entry of the PartParameters list is a map whose Name and Value are resolved separately;
	 * a missing list gives an empty set, which callers treat as nothing to merge.
	 */
	private Set<PartParameter> buildPartParameters(Map parameters) throws TaskBase.SNResolveException
	{
		Set<PartParameter> set = new HashSet<PartParameter>();
		List paramList = (List) parameters.get("PartParameters");
		if (paramList != null)
		{
			Iterator iterator = paramList.iterator();
			while (iterator.hasNext())
			{
				Map paramRule = (Map) iterator.next();
				String partParamName = resolve((String) paramRule.get("Name"));
				String partParamValue = resolve((String) paramRule.get("Value"));
				PartParameter param = new PartParameter(partParamName, partParamValue);
				set.add(param);
			}
		}
		return set;
	}


	/**
	 * Same as buildPartParameters but for the ProductParameters list; duplicate entries collapse
	 * according to ProductParameter equality in the set.
	 */
	private Set<ProductParameter> buildProductParameters(Map parameters) throws TaskBase.SNResolveException
	{
		Set<ProductParameter> set = new HashSet<ProductParameter>();
		List paramList = (List) parameters.get("ProductParameters");
		if (paramList != null)
		{
			Iterator iterator = paramList.iterator();
			while (iterator.hasNext())
			{
				Map paramRule = (Map) iterator.next();
				String productParamName = resolve((String) paramRule.get("Name"));
				String productParamValue = resolve((String) paramRule.get("Value"));
				ProductParameter param = new ProductParameter(productParamName, productParamValue);
				set.add(param);
			}
		}
		return set;
	}


	/**
	 * With a null product a new one is built from the resolved name and product ID; otherwise name
	 * and ID change only when their parameters are non-empty. Reference, the three categories and
	 * the description are passed to resolve and set on every call, even when their parameter is
	 * absent.
	 */
	private Product updateProduct(Product product, Map parameters)
			throws TaskBase.SNResolveException, CustomerDoesNotExistException, BGMException
	{
		String prodid = null;
		String name = null;
		String productName = (String) parameters.get("ProductName");
		if (null != productName && productName.length() > 0)
		{
			name = resolve(productName);
		}
		String productID = (String) parameters.get("ProductID");
		if (null != productID && productID.length() > 0)
		{
			prodid = resolve(productID);
		}

		if (product == null)
		{
			product = new Product(prodid, null, null, name, null, null, null);
		}
		else
		{
			if (name != null)
			{
				product.setName(name);
			}
			if (prodid != null)
			{
				product.setProdid(prodid);
			}
		}

		String cusref = (String) parameters.get("CusProdRef");
		product.setCusref(resolve(cusref));

		String cat1 = (String) parameters.get("ProductCat1");
		product.setCategory1(resolve(cat1));
		String cat2 = (String) parameters.get("ProductCat2");
		product.setCategory2(resolve(cat2));
		String cat3 = (String) parameters.get("ProductCat3");
		product.setCategory3(resolve(cat3));

		String description = (String) parameters.get("ProductDesc");
		product.setDescr(resolve(description));

		// Customer
		String customerId = (String) parameters.get("CusID");
		String customerName = (String) parameters.get("CusName");
		Customer customer;
		// CusID wins over CusName; the other value is passed along only as the name to use if a
		// customer must be created. With neither set the product keeps its current customer.
		if (customerId != null && customerId.trim().length() > 0)
		{
			// One of options will be applied
			customer = getCreateCustomer(customerId, "id", customerName, parameters);
			product.setCustomer(customer);
		}
		else
		{
			if (customerName != null && customerName.trim().length() > 0)
			{
				// One of options will be applied
				customer = getCreateCustomer(customerName, "name", customerId, parameters);
				product.setCustomer(customer);
			}
			else
			{
				// Value can not be changed
			}
		}
		return product;
	}


	/**
	 * Compares old and new URLs as strings, with null counted as empty, so an unchanged URL
	 * returns the part untouched. On a change GenerateWarning warns and falls through to Update,
	 * which logs and stores the new file; every other rule keeps the old file.
	 */
	private Part updateFile(Part part, BG_TURL fileUrl, A2P_TOptionNames.FileRule fileRule)
	{
		String oldUrl = part.getURL() == null ? "" : part.getURL().toString2();
		String newUrl = fileUrl == null ? "" : fileUrl.toString2();
		if (!oldUrl.equals(newUrl))
		{
			switch (fileRule)
			{
				default:
					return part;

				case GenerateWarning:
					warn("a2p.warning.UpdatingPartURL", part.getName(), oldUrl, newUrl);
					// fall through

				case Update:
					info("a2p.info.UpdatingPartURL", part.getName(), oldUrl, newUrl);
					part.setFile(fileUrl.toString2());
					break;
			}
		}
		return part;
	}


	/**
	 * Builds a new part from PartName, DataZone and the file URL, or for an existing part changes
	 * only the file per FileRule and keeps its name. Folder and categories are set in both cases,
	 * so an empty DataZone leaves the folder null.
	 */
	private Part updatePart(Part part, BG_TURL fileUrl, Map parameters)
			throws TaskBase.SNResolveException, URISyntaxException
	{
		String name = null;
		BG_TURL folderUrl = null;
		String partName = (String) parameters.get("PartName");
		if (null != partName && partName.length() > 0)
		{
			name = resolve(partName);
		}
		String dataZone = (String) parameters.get("DataZone");
		if (null != dataZone && dataZone.length() > 0)
		{
			folderUrl = resolveURL(dataZone);
		}

		Part p = null;
		if (part != null)
		{
			// Enum.valueOf throws when FileRule is missing or names no constant; the catch-all in
			// addToProducts then ends the unit.
			p = updateFile(part, fileUrl, A2P_TOptionNames.FileRule.valueOf((String) parameters.get("FileRule")));
		}
		else
		{
			p = new Part(name, folderUrl, fileUrl.toString2(), null);
		}
		p.setFolder(folderUrl);
		// Categories
		String cat1 = (String) parameters.get("PartCat1");
		p.setCategory1(resolve(cat1));
		String cat2 = (String) parameters.get("PartCat2");
		p.setCategory2(resolve(cat2));
		String cat3 = (String) parameters.get("PartCat3");
		p.setCategory3(resolve(cat3));
		return p;
	}


	/**
	 * Wraps the entity in an EntityBag with the Hibernate packer and returns its unique entity;
	 * callers edit and persist the returned object, not the argument.
	 */
	private Packable cloneEntity(Packable packable)
	{
		EntityBag<Packable> eb = new EntityBag<Packable>(HibernatePacker.get(), packable, false);
		return eb.getUnique();
	}

	/**
	 * Public because executeOne finds it with getMethod, which sees only public methods. It runs
	 * three stages, product, part and optional job link, each reusing the product returned by the
	 * stage before.
	 */
	public void addToProducts(AT_TTicket ticket, int iUnitID, List<TW_TTask.TW_TTaskOutput> outputs)
			throws TaskBase.FatalUnitException, TaskBase.FatalTaskException
	{
		calcFlagsFromTicket();

		try
		{
			TW_TTask.TW_TTaskInput inputFile = GetTaskInputContext(iUnitID);
			info("productsbase.info.ProcessingFile", inputFile.InputFile().toString2());

			// FIND PRODUCT
			Map parameters = ticket.Parameters();
			Product p = null;
			String jobID = null;
			// The returned list holds at index 0 whether the file is inside a job, at 1 the job
			// name and at 2 the job ID; outside a job jobID stays null for every lookup below.
			List jobInfo = GetJProxy().InsideJob2(inputFile.InputFile(), true);
			if (Boolean.TRUE.equals(jobInfo.get(0)))
			{
				jobID = (String) jobInfo.get(2);
			}
			boolean isFoundByName = true;
			String productName = (String) parameters.get("ProductName");
			// Names that are not yet fully resolved are trimmed and resolved before the lookup, so
			// plain names are matched exactly as given.
			if (productName != null && !T_TName.IsFullyResolved(productName))
			{
				productName = resolve(productName.trim());
			}
			// The name lookup comes first; isFoundByName records which key matched so the messages
			// below name the right property.
			p = iProductManager.getProductFromName(productName, jobID);
			if (p == null)
			{
				isFoundByName = false;
				String productID = (String) parameters.get("ProductID");
				if (productID != null && !T_TName.IsFullyResolved(productID))
				{
					productID = resolve(productID.trim());
				}
				p = iProductManager.getProductFromProdID(productID, jobID);
			}
			if (p != null)
			{
				A2P_TOptionNames.ProductRule productRule = A2P_TOptionNames.ProductRule.valueOf(
						(String) parameters.get("ProductRule"));

				switch (productRule)
				{
					// Stops the unit without touching the part or adding an output; the buffered
					// events are still broadcast by executeOne.
					case GenerateError:
						error(
								"a2p.error.ProductAlreadyExists",
								isFoundByName ? "Name" : "ProductID",
								isFoundByName ? p.getName() : p.getProdid());
						return;

					case GenerateWarning:
						warn(
								"a2p.warning.ProductAlreadyExists",
								isFoundByName ? "Name" : "ProductID",
								isFoundByName ? p.getName() : p.getProdid());
						break;

					case Update:
						break;

					default:
						break;
				}

				// Only Update and GenerateWarning modify the product; any other rule keeps it as
				// found and still goes on to the part.
				if (productRule == A2P_TOptionNames.ProductRule.Update
						|| productRule == A2P_TOptionNames.ProductRule.GenerateWarning)
				{
					if (p.getParentJob() != null)
					{
						info("a2p.info.UpdatingJobProduct", isFoundByName ? "Name" : "ProductID", isFoundByName ? p.getName() : p.getProdid());
					}
					else
					{
						info("a2p.info.UpdatingGlobalProduct", isFoundByName ? "Name" : "ProductID", isFoundByName ? p.getName() : p.getProdid());
					}

					// Runs before cloneEntity so the clone is taken from the initialized product.
					ProductManagerBean.initializeProduct(p, 21);

					final Product uniqueProduct = (Product) cloneEntity(p);

					p = updateProduct(uniqueProduct, parameters);

					try
					{
						// The first attempt passes false; NestedDataZones leads to a warning and a
						// second attempt with true, whose failure is not caught here.
						iProductManager.modifyProduct(p, false);
					}
					catch (ProductException.NestedDataZones e)
					{
						warn("a2p.warning.NestedDataZones",
								e.getContainingDataZone().toString2(), e.getContainingPartName(),
								e.getContainedDataZone().toString2(), e.getContainedPartName()
						);

						iProductManager.modifyProduct(p, true);
					}
					// Parameters:
					Set<ProductParameter> params = buildProductParameters(parameters);
					if (!params.isEmpty())
					{
						iProductManager.mergeProductParameters(p.getId(), params);
						info("a2p.info.MergedProductParameters", params.size());
					}
				}

			}
			else
			{
				// Create a new product::
				p = updateProduct(null, parameters);
				String jobName = null;
				try
				{
					// Makes the product owned by the file's job, looked up by the ID from
					// InsideJob2; any failure here is wrapped in BGMException.
					if (Boolean.TRUE.equals(jobInfo.get(0)))
					{
						p.setParentJob((Job) iEntityManager.find(Job.class, jobID));
						jobName = (String) jobInfo.get(1);
					}
				}
				catch (Exception e)
				{
					throw new BGMException("Could not check if " + inputFile.InputFile().toString2() + " is inside a Job", e);
				}

				try
				{
					// Reassigned because later steps need the ID of the saved product returned by
					// addProduct.
					p = iProductManager.addProduct(p, false);
				}
				catch (ProductException.NestedDataZones e)
				{
					warn("a2p.warning.NestedDataZones",
							e.getContainingDataZone().toString2(), e.getContainingPartName(),
							e.getContainedDataZone().toString2(), e.getContainedPartName()
					);

					p = iProductManager.addProduct(p, true);
				}
				if (jobName != null)
				{
					info("a2p.info.AddedJobProduct", p.getName(), jobName);
				}
				else
				{
					info("a2p.info.AddedGlobalProduct", p.getName());
				}
				// Parameters:
				Set<ProductParameter> params = buildProductParameters(parameters);
				if (!params.isEmpty())
				{
					iProductManager.mergeProductParameters(p.getId(), params);
					info("a2p.info.AddedProductParameters", params.size());
				}
			}
			// FIND PART
			String partName = (String) parameters.get("PartName");
			if (partName != null && !T_TName.IsFullyResolved(partName))
				partName = resolve(partName.trim());
			Part part = iProductManager.getPartFromName(partName, jobID);
			boolean addPart = true;

			if (part != null)
			{
				A2P_TOptionNames.PartRule partRule = A2P_TOptionNames.PartRule.valueOf(
						(String) parameters.get("PartRule"));
				switch (partRule)
				{
					case GenerateError:
						// Thrown rather than returned so the matching catch below logs it and ends
						// the unit after any product changes already made.
						throw new PartExistsException("Name", part.getName());

					case GenerateWarning:
						warn("a2p.warning.PartAlreadyExists", "Name", part.getName());
						// fall through
					case Update:
					{
						info("a2p.info.UpdatingPart", "Name", part.getName());

						// The clone gets the new file, folder and categories, then replaces the
						// matching link or is linked to the product.
						final Part uniquePart = (Part) cloneEntity(part);
						part = updatePart(uniquePart, inputFile.InputFile(), parameters);

						boolean foundProductProperty = false;
						// Looks for the link whose part has the same ID; if none exists the part
						// is linked to this product as a new ProductPart.
						Iterator iterator = p.getParts().iterator();
						while (iterator.hasNext())
						{
							ProductPart productProperty = (ProductPart) iterator.next();
							if (productProperty.getPart().getId().equals(part.getId()))
							{
								foundProductProperty = true;
								productProperty.setPart(part);
								try
								{
									iProductManager.modifyProductPart(productProperty, false);
								}
								catch (ProductException.NestedDataZones e)
								{
									warn("a2p.warning.NestedDataZones",
											e.getContainingDataZone().toString2(), e.getContainingPartName(),
											e.getContainedDataZone().toString2(), e.getContainedPartName()
									);

									iProductManager.modifyProductPart(productProperty, true);
								}
							}
						}
						if (!foundProductProperty)
						{
							ProductPart pr = new ProductPart(p, part);
							try
							{
								iProductManager.addProductPart(pr, false);
							}
							catch (ProductException.NestedDataZones e)
							{
								warn("a2p.warning.NestedDataZones",
										e.getContainingDataZone().toString2(), e.getContainingPartName(),
										e.getContainedDataZone().toString2(), e.getContainedPartName()
								);

								iProductManager.addProductPart(pr, true);
							}
						}
						// Parameters:
						Set<PartParameter> partParams = buildPartParameters(parameters);
						if (!partParams.isEmpty())
						{
							iProductManager.mergePartParameters(part.getId(), partParams);
							info("a2p.info.MergedPartParameters", partParams.size());
						}
						// Clearing addPart keeps the new-part branch below from running for a part
						// that already exists.
						addPart = false;
					}
					break;

					// DoNotUpdate still applies FileRule to the file URL and keeps the product
					// link current, but leaves folder, categories and part parameters unchanged.
					case DoNotUpdate:
						final Part uniquePart = (Part) cloneEntity(part);
						part = updateFile(
								uniquePart,
								inputFile.InputFile(),
								A2P_TOptionNames.FileRule.valueOf((String) parameters.get("FileRule")));

						boolean foundProductProperty = false;
						Iterator iterator = p.getParts().iterator();
						while (iterator.hasNext())
						{
							ProductPart productProperty = (ProductPart) iterator.next();
							if (productProperty.getPart().getId().equals(part.getId()))
							{
								foundProductProperty = true;
								productProperty.setPart(part);
								try
								{
									iProductManager.modifyProductPart(productProperty, false);
								}
								catch (ProductException.NestedDataZones e)
								{
									warn("a2p.warning.NestedDataZones",
											e.getContainingDataZone().toString2(), e.getContainingPartName(),
											e.getContainedDataZone().toString2(), e.getContainedPartName()
									);

									iProductManager.modifyProductPart(productProperty, true);
								}
							}
						}
						if (!foundProductProperty)
						{
							ProductPart pr = new ProductPart(p, part);
							try
							{
								iProductManager.addProductPart(pr, false);
							}
							catch (ProductException.NestedDataZones e)
							{
								warn("a2p.warning.NestedDataZones",
										e.getContainingDataZone().toString2(), e.getContainingPartName(),
										e.getContainedDataZone().toString2(), e.getContainedPartName()
								);

								iProductManager.addProductPart(pr, true);
							}
						}
						addPart = false;
						break;
					default:
						addPart = false;
						break;
				}
			}
			// True only when no part with this name was found.
			if (addPart)
			{
				part = updatePart(null, inputFile.InputFile(), parameters);

				ProductPart pr = new ProductPart(p, part);
				try
				{
					iProductManager.addProductPart(pr, false);
				}
				catch (ProductException.NestedDataZones e)
				{
					warn("a2p.warning.NestedDataZones",
							e.getContainingDataZone().toString2(), e.getContainingPartName(),
							e.getContainedDataZone().toString2(), e.getContainedPartName()
					);

					iProductManager.addProductPart(pr, true);
				}

				info("a2p.info.AddedPart", "Name", part.getName());
				// Parameters:
				Set<PartParameter> params = buildPartParameters(parameters);
				if (!params.isEmpty())
				{
					iProductManager.mergePartParameters(part.getId(), params);
					info("a2p.info.AddedPartParameters", params.size());
				}
			}
			// JOB LINK
			Boolean isLinkGlobal = (Boolean) parameters.get("LinkGlobal");
			if (isLinkGlobal == null)
				isLinkGlobal = Boolean.FALSE;
			if (isLinkGlobal && ticket.JID() != null && p.getParentJob() == null &&
					!iProductManager.isLinked(p.getId(), ticket.JID()))
			{
				iProductManager.linkProduct(p.getId(), ticket.JID(), null, null);
				info("a2p.info.LinkedProduct", p.getName(), ticket.JobName());
			}
			// ADD AS OUTPUT
			outputs.get(0).AddOutputFile(inputFile.InputFile());
			// Runs only for unit 0.
			if (iUnitID == 0)
			{
				SetReconsiderJobInfoAndBreakWFOnJCC();
			}
		}
		catch (URISyntaxException e)
		{
			// Each handler below logs a keyed error and then ends the unit with
			// FatalUnitException, except ConstraintViolationException and ParameterNameExists,
			// which only log, so the method returns normally without adding the output.
			error("productsbase.error.URISyntaxException", e.getInput(), e.getReason(), e.getIndex());
			throw new TaskBase.FatalUnitException(e);
		}
		catch (TaskBase.SNResolveException e)
		{
			error("productsbase.error.FailedToResolve", e.getSmartName(), e.getResolvedSmartName());
			throw new TaskBase.FatalUnitException(e);
		}
		catch (PartExistsException e)
		{
			error("a2p.error.PartAlreadyExists", e.getPropertyName(), e.getPropertyValue());
			throw new TaskBase.FatalUnitException(e);
		}
		catch (CustomerDoesNotExistException e)
		{
			error("a2p.error.CustomerDoesNotExist", e.getCustomerName());
			throw new TaskBase.FatalUnitException(e);
		}
		catch (ProductException.IsInJob e)
		{
			log("", e);
			error("a2p.error.IsInJob", e.getPartUrl().toString2(), e.getJobName(), e.getJobUrl().toString2());
			throw new TaskBase.FatalUnitException(e);
		}
		catch (ProductException.NotInJob e)
		{
			log("", e);
			error("a2p.error.NotInJob", e.getPartUrl().toString2(), e.getJobName(), e.getJobUrl().toString2());
			throw new TaskBase.FatalUnitException(e);
		}
		catch (ProductException.DuplicateUrl e)
		{
			log("", e);
			error("a2p.error.DuplicateUrl", e.getURL().toString2());
			throw new TaskBase.FatalUnitException(e);
		}
		catch (ProductException.NotInDataZone e)
		{
			log("", e);
			error("a2p.error.NotInDataZone", e.getDataZone().toString2(), e.getUrl());
			throw new TaskBase.FatalUnitException(e);
		}
		catch (ProductException.IsInDataZone e)
		{
			log("", e);
			error("a2p.error.IsInDataZone", e.getDataZone().toString2(), e.getUrl().toString2());
			throw new TaskBase.FatalUnitException(e);
		}
		catch (ProductException.ConstraintViolationException e)
		{
			log("", e);
			error("Error:" + e.getConstraint() + ":" + e.getInvalidValue());
		}
		catch (ProductException.ParameterNameExists e)
		{
			log("", e);
			error("a2p.error.ParameterNameExists", e.getMessage());
		}
		catch (Exception e)
		{
			log("", e);
			msg_FatalError();
			throw new TaskBase.FatalUnitException(e);
		}
	}

	/**
	 * Carries the property name and value that the PartAlreadyExists message prints.
	 */
	private static class PartExistsException extends Exception
	{
		private String iPropertyName;
		private String iPropertyValue;


		PartExistsException(String iPropertyName, String iPropertyValue)
		{
			this.iPropertyName = iPropertyName;
			this.iPropertyValue = iPropertyValue;
		}


		String getPropertyName()
		{
			return iPropertyName;
		}


		String getPropertyValue()
		{
			return iPropertyValue;
		}
	}


	/**
	 * Raised when a customer is not found and CreateCustomer is not true; holds the resolved value
	 * that was searched.
	 */
	private static class CustomerDoesNotExistException extends Exception
	{
		private String iCustomerName;


		CustomerDoesNotExistException(String customerName)
		{
			iCustomerName = customerName;
		}


		public String getCustomerName()
		{
			return iCustomerName;
		}
	}

	/**
	 * Wraps failures while creating a customer or reading the job; only the catch-all in
	 * addToProducts handles it.
	 */
	private static class BGMException extends Exception
	{
		BGMException(String message, Throwable cause)
		{
			super(message, cause);
		}
	}


	/**
	 * Sets up per-call state, runs addToProducts through the interceptor, and broadcasts buffered
	 * events only if invoke returns without throwing.
	 */
	@Override
	protected void executeOne(AT_TTicket ticket, int iUnitID, List<TW_TTask.TW_TTaskOutput> outputs)
			throws TaskBase.FatalUnitException
	{
		ProductManagerBean productManagerEJB = null;
		ProductLibBean productLibEJB = null;
		TransactionEvents bufferedEvents = null;
		try
		{
			// Take EJBs from the pools
			productManagerEJB = (ProductManagerBean) getProductManagerBeanPool().get();
			iProductManager = productManagerEJB;
			productLibEJB = (ProductLibBean) getProductLibBeanPool().get();

			// Initialize entity manager and target EJBs
			iEntityManager = getEntityManagerFactory().createEntityManager();
			productManagerEJB.setEntityManager(iEntityManager);
			productLibEJB.setEntityManager(iEntityManager);

			// Set events buffer
			bufferedEvents = new TransactionEvents();
			productManagerEJB.setEventManager(bufferedEvents);
			productLibEJB.setEventManager(bufferedEvents);

			// Set job manager for job-related actions
			productManagerEJB.setJobManager(getJobManager());

			///////////////////////////////////
			//
			// EXECUTE ADD/UPDATE
			//
			Method method = getClass().getMethod("addToProducts",
					new Class[]{
							AT_TTicket.class,
							int.class,
							java.util.List.class
					});

			final Object[] methodArgs = new Object[]{
					ticket,
					Integer.valueOf(iUnitID),
					outputs
			};

			getAroundInterceptor().invoke(this, method, methodArgs);
			//
			// EXECUTE ADD/UPDATE
			//
			///////////////////////////////////

			// Send buffered events
			for (AbstractEvent event : bufferedEvents.getEvents())
			{
				getEventDispatcher().broadcastEvent(event);
			}
		}
		catch (FatalUnitException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			// Release EJBs
			if (productManagerEJB != null)
				getProductManagerBeanPool().release(productManagerEJB);
			if (productLibEJB != null)
				getProductLibBeanPool().release(productLibEJB);
		}
	}
}
