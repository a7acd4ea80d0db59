/*
 * Completes a task once every part named by the ticket inputs has the status given in the
 * StatusValue parameter. Execute and reexecute borrow pooled beans, bind them to a new
 * EntityManager and an event buffer, run the check through the around interceptor, then broadcast
 * the buffered events and release the beans. If all parts already match, the inputs become outputs
 * and 0 is returned; otherwise 127 is returned and the task listens for events, finishing with 0
 * when all match, 2 when a watched part is removed, or 5 on cancel.
 */
package com.ralletor.bg.core.server.products.bs.task.wfpst.task;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.products.bs.bgmware.TransactionEvents;
import com.ralletor.bg.core.server.products.bs.bgmware.WaitForProductStatusListener;
import com.ralletor.bg.core.server.products.bs.entity.P_TStatus;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.event.AbstractEvent;
import com.ralletor.bg.core.server.products.bs.event.PartRemoved;
import com.ralletor.bg.core.server.products.bs.event.PartStatusModified;
import com.ralletor.bg.core.server.products.bs.session.ProductLibBean;
import com.ralletor.bg.core.server.products.bs.session.ProductManager;
import com.ralletor.bg.core.server.products.bs.session.ProductManagerBean;
import com.ralletor.bg.core.server.products.bs.task.base.task.TaskBase;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

import javax.persistence.EntityManager;

/**
 * Waits for parts to reach given status
 */
public class WaitForProductStatusTask extends TaskBase implements WaitForProductStatusListener {

	/**
	 * Constructs the task.
	 * @param aTicket The task ticket
	 */
	public WaitForProductStatusTask (AT_TTicket aTicket) {
		super(aTicket);
		// Kept so listener callbacks and reexecute, which get no ticket argument, can still read
		// the parameters and inputs.
		iTicket = aTicket;
		// Maps part id to its last known status value; filled by waitForProductStatus and updated
		// by status events.
		iPartStatusMap = new HashMap<String,String>();
	}

	public EntityManager getEntityManager(){
		return iEntityManager;
	}

	@Override
	public void reexecute() {
		// Same setup as Execute, but runs doreexecute, which finishes the task itself instead of
		// returning a code.
		ProductManagerBean productManagerBean = null;
		ProductLibBean productLibBean = null;
		EntityManager entityManager = null;
		try {
			productManagerBean = getProductManagerBeanPool().get();
			iProductManager = productManagerBean;
			productLibBean = getProductLibBeanPool().get();
			iEntityManager = getEntityManagerFactory().createEntityManager();
			productManagerBean.setEntityManager(iEntityManager);
			productLibBean.setEntityManager(iEntityManager);
			TransactionEvents events = new TransactionEvents();
			productManagerBean.setEventManager(events);
			productLibBean.setEventManager(events);
			productManagerBean.setJobManager(getJobManager());
			// Looked up by name, so renaming doreexecute makes this throw NoSuchMethodException,
			// which is rethrown wrapped in a RuntimeException.
			Method method = this.getClass().getMethod("doreexecute");
			getAroundInterceptor().invoke(this, method, (Object[]) null);
			for (AbstractEvent event : events.getEvents()) {
				getEventDispatcher().broadcastEvent(event);
			}
		} catch (FatalUnitException ex) {
			throw ex;
		} catch (Throwable ex) {
			throw new RuntimeException(ex);
		} finally {
			if (productManagerBean != null) getProductManagerBeanPool().release(productManagerBean);
			if (productLibBean != null) getProductLibBeanPool().release(productLibBean);
		}
	}
	
	public void doreexecute() {
		// On 127 the task stays registered as a listener by waitForProductStatus; on 0 it is
		// deregistered and finished here with the inputs as results.
		int res = waitForProductStatus(iTicket);
		if (res == 0) {
			getWaitForProductStatusSupport().removeWaitForProductStatusListener(this);
			try {
				FinishTask(TaskID(), 0, iTicket.Inputs());
			} catch(Exception ex) {
				log("Failed to finish task",ex);
			}
		}
	}
	private boolean isStatusReached(Map<String,String> statuses, String statusKey) {
		// True only if every value equals statusKey, and an empty map yields true. Example:
		// {A=Done, B=Open} checked against Done stops at B and returns false.
		boolean ok = true;
		Iterator<Entry<String,String>> it = statuses.entrySet().iterator();
		while(it.hasNext()) {
			Entry<String,String> stat = it.next();
			if (!statusKey.equals(stat.getValue())) {
				ok = false;
				break;
			}
		}
		return ok;
	}
	public int waitForProductStatus(AT_TTicket aTicket)
		throws FatalUnitException
	{
		int _retval=0;
		String statusvalue = (String)aTicket.Parameters().get("StatusValue");
		// Checked before any part is read, so a missing or empty StatusValue fails the unit with
		// no listener registered.
		if (statusvalue == null || statusvalue.isEmpty()) {
			error("wfpst.ERROR-NotAStatus");
			throw new FatalUnitException("No status specified");
		}
		Vector<BG_TURL> inputs = aTicket.Inputs();
		for (BG_TURL url : inputs) {
			Part part = iProductManager.getPartFromURL(url); 
			if (part != null) {
				P_TStatus status = part.getStatus();
				// A part without a status is stored as an empty string, which can never equal the
				// non-empty target.
				iPartStatusMap.put(part.getId(), (status == null ? "" : status.getValue()));
			} else {
				error("wfpst.ERROR-NotAPart", url.toString2());
				throw new FatalUnitException(url.toString2() + " is not a Product");
			}
		}
		// With no inputs the map is empty, so the status counts as reached and 0 is returned at
		// once.
		if (isStatusReached(iPartStatusMap, statusvalue)) {
			info("wfpst.INFO-StatusOK", new Date());
			TW_TTask.TW_TTaskOutput ContextRef = new TW_TTask.TW_TTaskOutput();
			for (BG_TURL url : inputs) {
				ContextRef.AddOutputFile(url);
			}
			AddTaskOutputContext(ContextRef);
		} else {
			SetStage("wfpst.STAGE-Waiting");
			info("wfpst.INFO-Waiting", new Date());
			_retval=127;
			
			// Registered only after the map holds every input part, so callbacks find the ids they
			// watch.
			getWaitForProductStatusSupport().addWaitForProductStatusListener(this);
		}
		return _retval;
	}

	@Override
	public int Execute(AT_TTicket aTicket)
			throws Exception
	{
		SetStage("wfpst.STAGE-CheckingStatus");
		info("wfpst.INFO-CheckingStatus", new Date());
		int _retval=0;
		ProductManagerBean productManagerBean = null;
		ProductLibBean productLibBean = null;
		EntityManager entityManager = null;
		try {
			productManagerBean = getProductManagerBeanPool().get();
			iProductManager = productManagerBean;
			productLibBean = getProductLibBeanPool().get();
			iEntityManager = getEntityManagerFactory().createEntityManager();
			productManagerBean.setEntityManager(iEntityManager);
			productLibBean.setEntityManager(iEntityManager);
			TransactionEvents events = new TransactionEvents();
			productManagerBean.setEventManager(events);
			productLibBean.setEventManager(events);
			productManagerBean.setJobManager(getJobManager());
			// Resolved by name and parameter type so the interceptor can wrap the call; its
			// Integer result is unboxed into the return code.
			Method method = this.getClass().getMethod("waitForProductStatus", new Class[] { AT_TTicket.class });
			_retval = (Integer)getAroundInterceptor().invoke(this, method, new Object[] { aTicket });
			// Events collected by TransactionEvents during the call are broadcast only after it
			// returns.
			for (AbstractEvent event : events.getEvents()) {
				getEventDispatcher().broadcastEvent(event);
			}
		} catch (FatalUnitException ex) {
			throw ex;
		} catch (Throwable ex) {
			throw new RuntimeException(ex);
		} finally {
			if (productManagerBean != null) getProductManagerBeanPool().release(productManagerBean);
			if (productLibBean != null) getProductLibBeanPool().release(productLibBean);
		}
		return _retval;
	}

	@Override
	public void productStatusChanged(AbstractEvent event) {
		String statusvalue = (String)iTicket.Parameters().get("StatusValue");
		if (event instanceof PartStatusModified) {
			Part part = ((PartStatusModified)event).element;
			if (part == null) {
				return;
			}
			if (iPartStatusMap.containsKey(part.getId())){
				P_TStatus status = part.getStatus();
				iPartStatusMap.put(part.getId(), (status == null ? "" : status.getValue()));
				// The full scan runs only when the changed part now has the target status; a null
				// status compares as null and never matches.
				if (statusvalue.equals(status == null ? null: status.getValue())) {
					if (isStatusReached(iPartStatusMap, statusvalue)) {
						info("wfpst.INFO-StatusOK", new Date());
						// Deregistered first, then finished with code 0 and the inputs as results.
						getWaitForProductStatusSupport().removeWaitForProductStatusListener(this);
						try {
							FinishTask(TaskID(), 0, iTicket.Inputs());
						} catch(Exception ex) {
							log("Failed to finish task",ex);
						}
					}
				}
			}
		} else if (event instanceof PartRemoved) {
			PartRemoved partRemoved = (PartRemoved) event;
			String partID = partRemoved.id;
			// Removal of any watched part ends the wait with code 2 and no results, whatever the
			// other statuses are.
			if (iPartStatusMap.containsKey(partID)) {
				getWaitForProductStatusSupport().removeWaitForProductStatusListener(this);
				error("wfpst.ERROR-PartRemoved", new Date());
				try {
					FinishTask(TaskID(), 2);
				} catch(Exception ex) {
					log("Failed to finish task",ex);
				}
			}
		}
	}

	@Override
	public boolean cancel(String aTaskID) {
		
		boolean _retval=false;
		
		if (TaskID().equals(aTaskID)) {
			
			getWaitForProductStatusSupport().removeWaitForProductStatusListener(this);
			
			error("wfpst.Canceled", new Date());
			try {
				FinishTask(TaskID(), 5);
			} catch(Exception ex) {
				log("Failed to finish task",ex);
			}
			
			_retval=true;
		}
		
		return _retval;
	}

	/**
	 * Bean borrowed by the latest Execute or reexecute, used to resolve input URLs.
	 */
	private ProductManager iProductManager;
	private HashMap<String, String> iPartStatusMap;
	private EntityManager iEntityManager;
	private AT_TTicket iTicket;
}
