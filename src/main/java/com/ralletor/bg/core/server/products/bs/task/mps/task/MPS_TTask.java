package com.ralletor.bg.core.server.products.bs.task.mps.task;

import com.ralletor.bg.core.server.products.bs.bgmware.TransactionEvents;
import com.ralletor.bg.core.server.products.bs.entity.P_TStatus;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.event.AbstractEvent;
import com.ralletor.bg.core.server.products.bs.session.ProductException.PartNotFound;
import com.ralletor.bg.core.server.products.bs.session.ProductException.ProductPartNotFound;
import com.ralletor.bg.core.server.products.bs.session.ProductLibBean;
import com.ralletor.bg.core.server.products.bs.session.ProductManager;
import com.ralletor.bg.core.server.products.bs.session.ProductManagerBean;
import com.ralletor.bg.core.server.products.bs.task.base.task.TaskBase;
import com.ralletor.bg.core.server.products.bs.task.mps.MPS_TOptionNames;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask.TW_TTaskInput;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask.TW_TTaskOutput;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

/**
 * A "Manage Part Status" (to be shortened to MPS) Task.<br/>
 * This Task is in fact a fake Task since it only sets the given status of a part.
 * 
 * @see com.ralletor.bg.core.server.products.bs.task.mps.MPS_TOptionNames
 * 
 */
public class MPS_TTask extends TaskBase
{
	/**
	 * Constructor
	 * 
	 * @param iTicket
	 *            ticket
	 */
	public MPS_TTask(AT_TTicket iTicket)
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
	 * This is a 0 or 1 input to 1 output task: the status of the part that was given as the input is changed to the
	 * status in the ticket. The status value and notes are smartNamed
	 * <P>
	 * this method is called through a proxy for transaction support
	 * 
	 * @param inTicket
	 *            ticket
	 * @param inInputContexID
	 *            id input context
	 * @param outputContexts
	 *            list of outputcontexts
	 * @throws FatalUnitException
	 * @throws FatalTaskException
	 */
	public void managePartStatus(AT_TTicket inTicket, int inInputContexID, List<TW_TTaskOutput> outputContexts) throws FatalUnitException,
			FatalTaskException
	{
		/**
		 * get and calculate task-flags
		 */
		calcFlagsFromTicket();

		// The input file of this context locates the part when the ticket has no part ID. It is
		// also passed on to the output.
		TW_TTaskInput tempInput = GetTaskInputContext(inInputContexID);

		info("productsbase.info.ProcessingFile", tempInput.InputFile().toString2());

		String partID = inTicket.ProductPartID();

		Part part;

		// A ProductPart ID in the ticket takes precedence. The part is looked up by input file URL
		// only when the ID is absent.
		if (partID != null)
		{
			ProductPart pp = null;

			try
			{
				pp = this.iProductManager.loadProductPart(partID);
			}
			catch (ProductPartNotFound e)
			{
				// An unknown ID does not become a FatalUnitException. It leaves as a
				// RuntimeException, which executeOne wraps again.
				throw new RuntimeException("The ProductPart with the specified ID in the Ticket does not exist:"
						+ e.getData(), e);
			}

			part = pp.getPart();
		}
		else
		{
			part = this.iProductManager.getPartFromURL(tempInput.InputFile());
		}

		// A null part from either lookup fails this unit. The message always names the input file,
		// even when the ticket ID was used.
		if (part == null)
		{
			error("mps.error.PartByURLNotFound", tempInput.InputFile().toString2());

			throw new FatalUnitException("PartByURLNotFound");
		}

		P_TStatus newStatus = null;

		try
		{
			Map<?, ?> parameters = inTicket.Parameters();

			// Value and notes both go through smart name resolution. A failure in either one
			// raises FatalTaskException, not FatalUnitException.
			String resolvedStatusValue = resolve((String) parameters.get(MPS_TOptionNames.sStatusValue));
			String deResolvedNotes = resolve((String) parameters.get(MPS_TOptionNames.sStatusNotes));

			String userName = inTicket.UserName().toString2();

			newStatus = new P_TStatus(resolvedStatusValue, userName, deResolvedNotes);
		}
		catch (SNResolveException e)
		{
			error("productsbase.error.FailedToResolve", e.getSmartName(), e.getResolvedSmartName());
			throw new FatalTaskException(e);
		}

		// The part may have no status yet. A null old status counts as changed unless the new
		// value and notes are both null.
		P_TStatus oldStatus = part.getStatus();

		boolean statusChanged = false;

		// Value and notes are compared separately, so a change to the notes alone still writes a
		// new status.
		statusChanged |= !eq(oldStatus == null ? null : oldStatus.getValue(), newStatus.getValue());

		statusChanged |= !eq(oldStatus == null ? null : oldStatus.getNotes(), newStatus.getNotes());

		try
		{
			// update the status

			if (statusChanged)
			{
				// The status is written only when it differs, so rerunning the same ticket leaves
				// the part untouched.
				this.iProductManager.modifyPartStatus(part.getId(), newStatus);

				info("mps.info.ModifiedStatus");

			}
		}
		catch (PartNotFound e)
		{
			// shouldn't happen, it has been retrieved earlier from iProductManager
			error("mps.error.PartNotFound", part.getId());

			throw new FatalUnitException(e);
		}

		// pass the file on to the output
		TW_TTaskOutput tempOutput = outputContexts.get(0);
		// The input file is forwarded to the first output whether or not the status changed.
		// outputContexts must hold at least one entry.
		tempOutput.AddOutputFile(tempInput.InputFile());

	}

	/**
	 * Null-safe equality: two nulls are equal, a single null is not, and otherwise equals()
	 * decides.
	 */
	private boolean eq(final Object value1, final Object value2)
	{
		if (value1 == null && value2 == null)
		{
			return true;
		}

		if (value1 == null || value2 == null)
		{
			return false;
		}

		return value1.equals(value2);
	}

	/**
	 * @see com.ralletor.bg.core.server.products.bs.task.base.task.TaskBase#executeOne(com.ralletor.bg.core.server.ticket.AT_TTicket,
	 *      int, java.util.List)
	 */
	@Override
	protected void executeOne(AT_TTicket inTicket, int inInputContexID, List<TW_TTaskOutput> outputContexts)
			throws FatalUnitException
	{

		// now apply the interceptor
		ProductManagerBean productManagerBean = null;

		ProductLibBean productLibBean = null;

		try
		{

			// retrieve the bean from the pool
			productManagerBean = getProductManagerBeanPool().get();

			// Must be set before the reflective call, because managePartStatus reads this field.
			iProductManager = productManagerBean;

			productLibBean = getProductLibBeanPool().get();

			// create an entitymanager, the real thing
			iEntityManager = getEntityManagerFactory().createEntityManager();

			// alter the bean's entitymanager
			productManagerBean.setEntityManager(iEntityManager);

			productLibBean.setEntityManager(iEntityManager);

			// Events are collected here during the call and broadcast only after the interceptor
			// returns, so a failed call broadcasts nothing.
			TransactionEvents mockEventManager = new TransactionEvents();

			productManagerBean.setEventManager(mockEventManager);

            productLibBean.setEventManager(mockEventManager);

			productManagerBean.setJobManager(getJobManager());

			// Looked up by name and parameter types, so renaming managePartStatus or changing its
			// signature fails at runtime. It must stay public.
			Method managePartStatusMethod = getClass().getMethod("managePartStatus", new Class[]
					{ AT_TTicket.class, Integer.TYPE, List.class });

			// we now call the aspect and say we want the aroundInvoke
			getAroundInterceptor().invoke(this, managePartStatusMethod,
					new Object[]
					{ inTicket, inInputContexID, outputContexts });

			// now broadcast the events
			for (AbstractEvent event : mockEventManager.getEvents())
			{
				getEventDispatcher().broadcastEvent(event);
			}
		}
		catch (FatalUnitException e)
		{
			// FatalUnitException passes through unchanged. Any other throwable, FatalTaskException
			// included, is wrapped in RuntimeException.
			throw e;
		}
		catch (Throwable t)
		{
			throw new RuntimeException(t);
		}
		finally
		{
			// check beans back to the pool
			if (productManagerBean != null)
			{
				// Beans go back to the pool on every path. The null checks cover a failure before
				// get() returned.
				getProductManagerBeanPool().release(productManagerBean);
			}

			if (productLibBean != null)
			{
				getProductLibBeanPool().release(productLibBean);
			}
		}
	}

}
