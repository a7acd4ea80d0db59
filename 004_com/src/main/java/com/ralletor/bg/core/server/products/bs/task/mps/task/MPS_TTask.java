/*
 * Sets the status of one part from ticket parameters. executeOne borrows a product manager bean
 * and a product library bean from their pools. It gives both the same new entity manager and one
 * shared event collector, then calls managePartStatus by reflection through the around
 * interceptor. Events gathered during that call are broadcast only if it returns normally, and the
 * beans go back to their pools in every case. managePartStatus finds the part by the ticket's
 * ProductPartID or by the input file URL, writes a new status only when the value or notes differ,
 * and passes the input file on as output.
 */
package com.ralletor.bg.core.server.products.bs.task.mps.task;

import com.ralletor.bg.core.server.products.bs.bgmware.TransactionEvents;
import com.ralletor.bg.core.server.products.bs.entity.P_TStatus;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.event.AbstractEvent;
import com.ralletor.bg.core.server.products.bs.session.ProductException;
import com.ralletor.bg.core.server.products.bs.session.ProductLibBean;
import com.ralletor.bg.core.server.products.bs.session.ProductManager;
import com.ralletor.bg.core.server.products.bs.session.ProductManagerBean;
import com.ralletor.bg.core.server.products.bs.task.base.task.TaskBase;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskRuntimeException;
import com.ralletor.bg.core.server.taskwrapper.TW_ETicketNotDefined;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

public class MPS_TTask extends TaskBase {

    /**
     * Created anew in each executeOne call and handed to both borrowed beans; getEntityManager
     * returns the one made by the latest call, or null before any call.
     */
    private EntityManager iEntityManager;

    /**
     * Holds the borrowed product manager bean for the current executeOne call, so managePartStatus
     * depends on executeOne having set it first.
     */
    private ProductManager iProductManager;

    public MPS_TTask(AT_TTicket aAtTicket) {
        super(aAtTicket);
    }

    public EntityManager getEntityManager() {
        return iEntityManager;
    }

    /**
     * Stamps the part with the task's WFID; a failure to get it is only logged and does not stop
     * the status update.
     */
    private void updatePartWFID(Part aPart) {
        try {
            aPart.setWFID(WFID());
        } catch (TW_ETaskRuntimeException tt) {
            Log("Failed to set WFID of part");
            Log(tt);
        } catch (TW_ETicketNotDefined tt) {
            Log("Failed to set WFID of part");
            Log(tt);
        }

    }

    /**
     * Must stay public with exactly these parameter types, because executeOne finds it by name
     * with getMethod.
     */
    public void managePartStatus(AT_TTicket aAtTicket,
                                 int aIndex,
                                 List<TW_TTask.TW_TTaskOutput> aAtTTaskOutputList) throws FatalUnitException,
                                                                                 FatalTaskException {

        calcFlagsFromTicket();
        
        TW_TTask.TW_TTaskInput input = GetTaskInputContext(aIndex);
        info("productsbase.info.ProcessingFile", input.InputFile().toString2());

        Part part = null;
        
        String productPartID = aAtTicket.ProductPartID();
        if(null != productPartID) {
            // The ticket is directed at an exact ProductPart whose status we shall modify,
            // so there is no need to look up the part from the attached URL.
            ProductPart productPart = null;
            try {
                productPart = iProductManager.loadProductPart(productPartID);
            } catch (ProductException.ProductPartNotFound e) {
                // The ticket refers to a ProductPart that does not exist: inconsistent data
                throw new RuntimeException("The ProductPart with the specified ID in the Ticket does not exist:"+ e.getData(), e);
            }
            part = productPart.getPart();
            
        } else {
            // Look up the part from the ticket's input URL

        	part = iProductManager.getPartFromURL(input.InputFile());
        }
        
        // Reached both when no part matches the URL and when the loaded ProductPart has no part;
        // both end the unit with the same PartByURLNotFound error.
        if(null == part) {
            // No part could be found for this ticket
            error("mps.error.PartByURLNotFound",
            input.InputFile().toString2());
            throw new FatalUnitException("PartByURLNotFound");
        }
        
        updatePartWFID(part);
        
        P_TStatus newStatus = null;
        try {
            // A failure to resolve StatusValue or StatusNotes ends the whole task with
            // FatalTaskException, not just this unit.
            Map params = aAtTicket.Parameters();
            String statusVal = (String)params.get("StatusValue");
            statusVal = resolve(statusVal);
            String statusNotes = (String)params.get("StatusNotes");
            statusNotes = resolve(statusNotes);
            String user = aAtTicket.UserName().toString2();
            newStatus = new P_TStatus(statusVal, user, statusNotes);
        } catch(SNResolveException snre) {
            error("productsbase.error.FailedToResolve",
                  snre.getSmartName(),
                  snre.getResolvedSmartName());
            throw new FatalTaskException(snre);
        }
        
        P_TStatus currentStatus = part.getStatus();
        // Starting from false, the |= keeps the value comparison's result and the &= then also
        // requires equal notes, so valIsEqual is true only when both match. For example, current
        // value A with no notes against new value A with notes x gives true, then false, so the
        // status is written.
        boolean valIsEqual = false;
        valIsEqual |= eq(null == currentStatus ? null : currentStatus.getValue(), newStatus.getValue());
        valIsEqual &= eq(null == currentStatus ? null : currentStatus.getNotes(), newStatus.getNotes());
        try {
            if(!valIsEqual) {
                iProductManager.modifyPartStatus(part.getId(),
                                                 newStatus);
                info("mps.info.ModifiedStatus");
            }
        } catch(ProductException.PartNotFound pnf) {
            error("mps.error.PartNotFound", part.getId());
            throw new FatalUnitException(pnf);
        }
        
        // The input file goes to the first output whether or not the status changed.
        aAtTTaskOutputList.get(0).AddOutputFile(input.InputFile());
        
    }

    /**
     * Null-safe equality: two nulls count as equal, while a single null counts as different.
     */
    private boolean eq(Object o1, Object o2) {
        if (o1 == null && o2 == null) {
            return true;
        }
        if (o1 != null && o2 != null) {
            return o1.equals(o2);
        }
        return false;
    }

    /**
     * Beans are released in finally even when the call fails; FatalUnitException passes through
     * unchanged and any other throwable is wrapped in RuntimeException.
     */
    @Override
    protected void executeOne(AT_TTicket aAtTicket, int aIndex, List<TW_TTask.TW_TTaskOutput> aAtTTaskOutputList) throws com.ralletor.bg.core.server.products.bs.task.base.task.TaskBase.FatalUnitException {
        ProductManagerBean productManagerBean = null;
        ProductLibBean productLibBean = null;
        try {
            productManagerBean = (ProductManagerBean)getProductManagerBeanPool().get();
            iProductManager = productManagerBean;
            productLibBean = (ProductLibBean)getProductLibBeanPool().get();
            iEntityManager = getEntityManagerFactory().createEntityManager();
            productManagerBean.setEntityManager(iEntityManager);
            productLibBean.setEntityManager(iEntityManager);
            TransactionEvents eventMgr = new TransactionEvents();
            productManagerBean.setEventManager(eventMgr);
            productLibBean.setEventManager(eventMgr);
            productManagerBean.setJobManager(getJobManager());

            // The method is looked up by name and parameter types at run time. Renaming
            // managePartStatus or changing its parameters therefore fails only when a ticket runs,
            // surfacing as a wrapped RuntimeException.
            Method actualMethodToInvoke =
                getClass().getMethod("managePartStatus", new Class[] { AT_TTicket.class, int.class, List.class });
            
            getAroundInterceptor().invoke(this,
                                          actualMethodToInvoke,
                                          new Object[] { aAtTicket,
                                                  new Integer(aIndex),
                                                  aAtTTaskOutputList });
            
            // Events recorded by the beans are broadcast only here, after the call returned
            // normally, so a failed call broadcasts nothing.
            Collection<? extends AbstractEvent> events = eventMgr.getEvents();
            for(AbstractEvent event : events) {
                getEventDispatcher().broadcastEvent(event);
            }
            
        } catch(FatalUnitException fatalUE) { throw fatalUE;
        } catch(Throwable t) {
            throw new RuntimeException(t);
        } finally {
            if(null != productManagerBean) getProductManagerBeanPool().release(productManagerBean);
            if(null != productLibBean)     getProductLibBeanPool().release(productLibBean);
        }

    }
}
