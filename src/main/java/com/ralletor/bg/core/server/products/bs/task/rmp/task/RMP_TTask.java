package com.ralletor.bg.core.server.products.bs.task.rmp.task;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.products.bs.bgmware.TransactionEvents;
import com.ralletor.bg.core.server.products.bs.entity.Job;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.event.AbstractEvent;
import com.ralletor.bg.core.server.products.bs.session.ProductException.ProductNotFound;
import com.ralletor.bg.core.server.products.bs.session.ProductLibBean;
import com.ralletor.bg.core.server.products.bs.session.ProductManager;
import com.ralletor.bg.core.server.products.bs.session.ProductManagerBean;
import com.ralletor.bg.core.server.products.bs.task.base.task.TaskBase;
import com.ralletor.bg.core.server.products.bs.task.rmp.RMP_TOptionNames;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask.TW_TTaskInput;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask.TW_TTaskOutput;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * This task removes one or more parts of the product from the database and optionally from harddisk
 * 
 */
public class RMP_TTask extends TaskBase
{

	/**
	 * Constructor
	 * 
	 * @param iTicket
	 *            ticket
	 */
	public RMP_TTask(AT_TTicket iTicket)
	{
		super(iTicket);
	}

	/**
	 * Product Manager session bean
	 */
	private ProductManager iProductManager;

	/**
	 * @return the entity manager
	 */
	public EntityManager getEntityManager()
	{
		return iEntityManager;
	}

	/**
	 * entity manager
	 */
	private EntityManager iEntityManager;

	/**
	 * list of all product parts that are already removed
	 */
	private HashSet<BG_TURL> iProductPartURLs = new HashSet<BG_TURL>();

	/**
	 * Will return a <CODE>List</CODE> of {@link ProductPart}-objects belonging to the part with the given URL.
	 * 
	 * @param inURL
	 *            URL of the part
	 * @return a <CODE>List</CODE> of {@link ProductPart}-objects
	 */
	@SuppressWarnings("unchecked")
	private Collection<ProductPart> getProductPartsFromURL(BG_TURL inURL)
	{
		// Product and part are fetched eagerly so buildList can walk product.getParts() and
		// getParentJob().
		Query query = this.iEntityManager.createQuery("from ProductPart pp "
				+ "left join fetch pp.product p " + "left join fetch pp.part prt " + "where prt.urlHelper = :url");

		// The parameter is lower-cased, so urlHelper must be stored in lower case for a match.
		query.setParameter("url", inURL.toString2().toLowerCase());

		return query.getResultList();

	}

	/**
	 * Because of the nature of the Part File Refs all the parts within a product will be found.
	 * Also all the product for wich these parts were found need to be removed from the database.
	 * 
	 * @param inProductParts
	 *            collection of found product parts
	 * @param inTicket
	 *            ticket to find value of the parameters (remove value and datazone)
	 * @param outPartURLs
	 *            write the URL's of the parts in this list to remember what was already removed
	 * @param outOutput error output of parts that were in a datazone which was the job folder
	 * @param outError
	 *            URL's of all other parts
	 * @param outURLs
	 *            fill this list with file URL's and/or datazone URL's
	 */
	private void buildList(Collection<ProductPart> inProductParts, AT_TTicket inTicket, HashSet<BG_TURL> outURLs,
			HashSet<BG_TURL> outPartURLs, HashSet<BG_TURL> outOutput, HashSet<BG_TURL> outError)
	{
		Boolean removeDataZone;
		Boolean removeFile;

		// get the remove value
		removeFile = (Boolean) inTicket.Parameters().get(RMP_TOptionNames.sRemoveFile);

		// A missing option defaults to true. A value that is not a Boolean throws
		// ClassCastException.
		if (removeFile == null)
		{
			removeFile = Boolean.TRUE;
		}

		// now the datazone value

		removeDataZone = (Boolean) inTicket.Parameters().get(RMP_TOptionNames.sRemoveDataZone);

		if (removeDataZone == null)
		{
			removeDataZone = Boolean.TRUE;
		}

		// go through all the found parts

		for (ProductPart productPart : inProductParts)
		{
			// Every part of each found product is handled, not only the matched one, because the
			// whole product is removed. The sets drop duplicates when found ProductParts share a
			// product.
			Product product = productPart.getProduct();

			Job job = product.getParentJob();

			for (ProductPart part2 : product.getParts())
			{
				boolean deleteDataZone = true;

				Part part = part2.getPart();

				// alle URL's van de Parts die je zal verwijderen uit de database.
				// omdat alle Parts met elkaar verbonden zijn worden meteen alle URL's van alle parts in dit product
				// opgenomen.

				// deze lijst kan je gebruiken om te vermijden dat je hetzelfde part twee keer zal verwijderen
				BG_TURL partURL = part.getURL();

				if (partURL != null)
				{
					outPartURLs.add(partURL);
				}

				// indien zowel het bestand als de datazone verwijderd mag worden kan je het verder laten uitvoeren
				// indien deze bewerking enkel gebeurt is omdat er een bestand weggenomen werd uit een datazone dat
				// terzelfdertijd ook verwijderd werd, dan kan je deze bewerking niet uitvoeren!

				// REMOVEDATAZONE is true
				if (removeDataZone)
				{
					// When REMOVE_DATAZONE is true, REMOVE_FILE is not consulted: the datazone
					// folder is queued instead of the part file.
					BG_TURL dataZoneURL = part.getFolder();

					// momenteel bestaat enkel de input DataZone nog maar
					// indien de actuele verwijder URL niet null is zal je deze toevoegen aan de lijnsen
					if (dataZoneURL != null)
					{
						String ly_InputURL;
						String ly_dataZoneURL;

						// Both URLs get a trailing slash so "x/job" and "x/job/" compare equal,
						// ignoring case. Without a job or job URL the comparison is false and the
						// datazone is queued.
						BG_TURL inputURL = (job == null) ? null : job.getURL();

						ly_InputURL = (inputURL == null) ? null : inputURL.toString2();

						if (ly_InputURL != null && !ly_InputURL.endsWith("/"))
						{
							ly_InputURL += "/";
						}

						ly_dataZoneURL = dataZoneURL.toString2();

						if (ly_dataZoneURL != null && !ly_dataZoneURL.endsWith("/"))
						{
							ly_dataZoneURL += "/";
						}

						// because of the directory filename hack it is possible that a part has the same
						// dataZone as the input dataZone
						// THIS MUST NOT HAPPEN!!!!
						if (ly_dataZoneURL != null && ly_dataZoneURL.equalsIgnoreCase(ly_InputURL))
						{
							// The job folder is never queued, since delete() removes folders
							// recursively. The part file is queued in its place.
							deleteDataZone = false;

							if (partURL != null)
							{
								outURLs.add(partURL);

								warn("rmp.warn.DataZoneIsJobFolder", ly_InputURL, product.getName(), partURL
										.toString2());

							}

						}
						else
						{
							outURLs.add(dataZoneURL);
						}
					}
				}
				// REMOVE_FILE is true
				else if (removeFile)
				{
					// With both options false nothing is queued for the disk, but the product is
					// still removed from the database.
					if (partURL != null)
					{
						outURLs.add(partURL);
					}
				}

				// now insert the outputfiles
				if (partURL != null)
				{
					// Parts whose datazone is the job folder go to outOutput and all others to
					// outError, regardless of the remove options.
					if (!deleteDataZone)
					{
						outOutput.add(partURL);
					}
					else
					{
						outError.add(partURL);
					}
				}

			}

		}
	}

	/**
	 * This method removes the given product from this job.
	 * <P>
	 * this method is called through a proxy
	 * 
	 * @param inTicket
	 *            ticket
	 * @param inInputContexID
	 *            id input context
	 * @param outError
	 * @param outOutput
	 * @return List file refs to be deleted
	 * @throws FatalUnitException
	 * @throws ProductNotFound
	 */

	public Collection<BG_TURL> removeProduct(AT_TTicket inTicket, int inInputContexID, TW_TTaskOutput outOutput,
			TW_TTaskOutput outError) throws ProductNotFound
	{
		/**
		 * get and calculate task-flags
		 */
		calcFlagsFromTicket();

		TW_TTaskInput tempInput = GetTaskInputContext(inInputContexID);

		info("productsbase.info.ProcessingFile", tempInput.InputFile().toString2());

		// is part already removed from the output => continue to next file

		if (iProductPartURLs.contains(tempInput.InputFile()))
		{
			info("rmp.info.PartAlreadyRemoved", tempInput.InputFile().toString2());

			return null;
		}

		// find all the product parts of the part with this URL
		@SuppressWarnings("unchecked")
		Collection<ProductPart> products = getProductPartsFromURL(tempInput.InputFile());

		// An input that is a part of no product fails this unit.
		if (products == null || products.isEmpty())
		{
			error("rmp.error.NotAProduct", tempInput.InputFile().toString2());

			throw new FatalUnitException("NotAProduct");
		}

		// alle URL's en dataZone DE verwijderd mogen worden van de harde schijf.
		HashSet<BG_TURL> removeURLs = new HashSet<BG_TURL>(products.size());

		// alle URL's van de Parts uit de database dewelke ook effectief verwijderd worden uit het product
		HashSet<BG_TURL> removedPartURLs = new HashSet<BG_TURL>(products.size());

		// URL's of the parts whose datazone is the job folder
		HashSet<BG_TURL> mayBeDeletedPartURLs = new HashSet<BG_TURL>(products.size());

		// alle output volumeURL's
		HashSet<BG_TURL> outputPartURLs = new HashSet<BG_TURL>();

		// removedPartURLs receives every part URL of the products, mayBeDeletedPartURLs the parts
		// in the job folder, and outputPartURLs all the others.
		buildList(products, inTicket, removeURLs, removedPartURLs, mayBeDeletedPartURLs, outputPartURLs);

		// Found ProductParts can share a product, so the sets make each product removed and logged
		// once.
		HashSet<String> productIDs = new HashSet<String>(products.size());

		HashSet<String> productNames = new HashSet<String>(products.size());

		for (ProductPart currentProductPart : products)
		{
			productIDs.add(currentProductPart.getProduct().getId());

			productNames.add(currentProductPart.getProduct().getName());
		}

		// this is the place where all is done in the database
		ArrayList<String> iDs = new ArrayList<String>(productIDs);

		// The database removal happens here. Disk deletion follows in executeOne, so a failure
		// here leaves the files in place.
		this.iProductManager.removeProducts(iDs, null, true);

		// Recorded only after removeProducts returned, so a failed removal does not mark parts as
		// done.
		this.iProductPartURLs.addAll(removedPartURLs);

		for (String productName : productNames)
		{
			info("rmp.info.RemovedProduct", productName);
		}

		for (BG_TURL tempPartURL : mayBeDeletedPartURLs)
		{

			// executeOne passes its Warning and ProductPart outputs here. Either is null when the
			// ticket does not define it.
			if (outOutput != null)
			{
				outOutput.AddOutputFile(tempPartURL);
			}
		}

		for (BG_TURL tempPartURL : outputPartURLs)
		{
			if (outError != null)
			{
				outError.AddOutputFile(tempPartURL);
			}
		}

		return removeURLs;

	}

	/**
	 * Delete this file from the hard drive
	 * 
	 * @param inFilePath
	 *            path of the file to delete
	 * @throws FatalUnitException
	 */
	private void doDelete(Path inFilePath) throws FatalUnitException
	{
		try
		{
			// Missing files and non-empty directories are skipped silently. Permission and other
			// IO errors fail the unit.
			Files.delete(inFilePath);
		}
		catch (NoSuchFileException e)
		{
			// ignore a file that doesn't exist.
			// Possibly the file is referenced in multiple places in a zipfile, ignore it.
		}
		catch (DirectoryNotEmptyException e)
		{
			// ignore a directory still containing files
		}
		catch (AccessDeniedException e)
		{
			log("Failed to delete " + inFilePath.toString(), e);
			error("rmp.error.NoPermissionToDelete", inFilePath.toString());
			throw new FatalUnitException(e);
		}
		catch (IOException e)
		{
			log("Failed to delete " + inFilePath.toString(), e);
			error("rmp.error.FailedToDelete", inFilePath.toString());
			throw new FatalUnitException(e);
		}
	}

	/**
	 * Remove the given folder/file from the hard drive.
	 * 
	 * Only unused directories will be removed
	 * 
	 * Folders are deleted recursively.
	 * 
	 * @param inFile
	 *            File/Folder that needs to be removed
	 * @throws FatalUnitException
	 */
	private void delete(File inFile)
	{
		// Get path to file/directory that needs to be deleted
		Path lyFilePath = inFile.toPath();

		// The walk is depth-first. Files are deleted as they are visited, and a directory is
		// deleted after its contents, so it is removed only if it ended up empty.
		try
		{
			// Delete all files recursively
			Files.walkFileTree(lyFilePath, new SimpleFileVisitor<Path>()
			{

				@Override
				public FileVisitResult visitFile(Path inFilePath, BasicFileAttributes inAttributes) throws IOException,
						FatalUnitException
				{
					// Delete each file
					doDelete(inFilePath);

					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path inFilePath, IOException inException) throws IOException
				{
					// delete files that fail the check
					doDelete(inFilePath);

					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path inPath, IOException inException) throws IOException
				{
					// check for errors during the file visit
					if (inException == null)
					{
						// Delete each directory and make sure each
						// directory is empty
						doDelete(inPath);

						// on succes continue
						return FileVisitResult.CONTINUE;
					}
					else
					{
						// directory iteration failed; propagate exception
						throw inException;
					}
				}

			});
		}
		catch (IOException e)
		{
			// FatalUnitException is unchecked and passes through unwrapped. Only IOException from
			// the walk itself is wrapped here.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Remove the given collections of files or folders
	 * 
	 * @param inFilesToRemove
	 *            files or folders to remove
	 * @throws FatalUnitException
	 */
	private void delete(Collection<BG_TURL> inFilesToRemove)
	{
		for (BG_TURL tempFileURL : inFilesToRemove)
		{
			String lyTempURL;

			try
			{
				lyTempURL = tempFileURL.LocalName();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}

			// Deletion stops at the first failure. Earlier deletions and the database removal are
			// not undone.
			delete(new File(lyTempURL));

			// inform the admin that the file is deleted
			info("rmp.info.DeletedFile", tempFileURL.toString2());
		}
	}

	/**
	 * Special implementation needed because multiple outputcontexts can be used!
	 * 
	 * @see com.ralletor.bg.core.server.products.bs.task.base.task.TaskBase#prepareTaskOutputs(com.ralletor.bg.core.server.ticket.AT_TTicket)
	 */

	@Override
	protected List<TW_TTaskOutput> prepareTaskOutputs(AT_TTicket inTicket)
	{
		List<TW_TTaskOutput> lyTTaskOutputs = new ArrayList<TW_TTaskOutput>(1);

		// if a ticket is present use output contexts from ticket
		String[] lyOutputTicketDefs = inTicket.GetOutputContextDefinitions();

		// Generate standard TW_TTaskOutput
		if (lyOutputTicketDefs == null)
		{
			// Named outputs exist only when the ticket defines them. Otherwise executeOne finds no
			// Error, Warning or ProductPart output.
			lyTTaskOutputs.add(new TW_TTaskOutput());
		}
		else
		{
			// Generate TW_TTaskOutput for all names specified in the ticket
			for (String tempTicketDef : lyOutputTicketDefs)
			{
				lyTTaskOutputs.add(new TW_TTaskOutput(tempTicketDef));
			}
		}

		// add task outputs to context
		for (TW_TTaskOutput tempTaskOutput : lyTTaskOutputs)
		{
			this.AddTaskOutputContext(tempTaskOutput);
		}

		return lyTTaskOutputs;
	}

	/**
	 * Will remove the product from the database and the parts physically if specified so (to be detected from the
	 * inTicket).
	 * 
	 * @see com.ralletor.bg.core.server.products.bs.task.base.task.TaskBase#executeOne(com.ralletor.bg.core.server.ticket.AT_TTicket,
	 *      int, java.util.List)
	 */
	@Override
	protected void executeOne(AT_TTicket inTicket, int inInputContexID, List<TW_TTaskOutput> iOutputContexts)
			throws FatalUnitException
	{
		// check for outputs for error messages
		TW_TTaskOutput lyErrorOutput = null;
		TW_TTaskOutput lyOutput = null;
		TW_TTaskOutput lyOutputProduct = null;

		for (TW_TTaskOutput tempTaskOutput : iOutputContexts)
		{
			// Outputs are matched by name. A missing name leaves its variable null, and that
			// routing is skipped.
			if ("Error".equals(tempTaskOutput.getName()))
			{
				lyErrorOutput = tempTaskOutput;
			}

			if ("Warning".equals(tempTaskOutput.getName()))
			{
				lyOutput = tempTaskOutput;
			}

			if ("ProductPart".equals(tempTaskOutput.getName()))
			{
				lyOutputProduct = tempTaskOutput;
			}
		}

		// now apply the interceptor
		ProductManagerBean productManagerBean = null;

		ProductLibBean productLibBean = null;

		try
		{

			// retrieve the bean from the pool
			productManagerBean = getProductManagerBeanPool().get();

			// Set before the reflective call, because removeProduct and getProductPartsFromURL
			// read these fields.
			iProductManager = productManagerBean;

			productLibBean = getProductLibBeanPool().get();

			// create an entitymanager, the real thing
			iEntityManager = getEntityManagerFactory().createEntityManager();

			// alter the bean's entitymanager
			productManagerBean.setEntityManager(iEntityManager);

			productLibBean.setEntityManager(iEntityManager);

			productLibBean.setJobManager(getJobManager());

			TransactionEvents mockEventManager = new TransactionEvents();

			productManagerBean.setEventManager(mockEventManager);

			productLibBean.setEventManager(mockEventManager);

			productManagerBean.setJobManager(getJobManager());

			productManagerBean.setProductLib(productLibBean);

			// Looked up by name and exact parameter types, so removeProduct must stay public with
			// this signature.
			Method removeProduct = getClass().getMethod(
					"removeProduct", new Class[]
					{ AT_TTicket.class, Integer.TYPE, TW_TTaskOutput.class,
							TW_TTaskOutput.class });

			// we now call the aspect and say we want the aroundInvoke
			@SuppressWarnings("unchecked")
			Collection<BG_TURL> lyURLList = (Collection<BG_TURL>) getAroundInterceptor().invoke(this, removeProduct,
					new Object[]
					{ inTicket, inInputContexID, lyOutput, lyOutputProduct });

			// Null means the input was already handled. An empty set means there is nothing to
			// delete.
			if (lyURLList != null)
			{
				// delete the referenced files and folders from the server
				delete(lyURLList);
			}

			// now broadcast the events
			for (AbstractEvent event : mockEventManager.getEvents())
			{
				// Events are broadcast only after the disk deletion succeeded.
				getEventDispatcher().broadcastEvent(event);
			}
		}
		catch (FatalUnitException e)
		{
			// On any failure the input file goes to the Error output, if present, before the
			// exception propagates.
			if (lyErrorOutput != null)
			{
				lyErrorOutput.AddOutputFile(GetTaskInputContext(inInputContexID).InputFile());
			}

			throw e;
		}
		catch (Throwable t)
		{
			if (lyErrorOutput != null)
			{
				lyErrorOutput.AddOutputFile(GetTaskInputContext(inInputContexID).InputFile());
			}

			throw new RuntimeException(t);
		}
		finally
		{
			// check beans back to the pool
			if (productManagerBean != null)
			{
				getProductManagerBeanPool().release(productManagerBean);
			}

			if (productLibBean != null)
			{
				getProductLibBeanPool().release(productLibBean);
			}
		}
	}

}
