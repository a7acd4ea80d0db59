/*
 * Links every product that uses the part found at the input file's URL to a job named in the
 * ticket. executeOne borrows a product manager bean and a product library bean, gives both one new
 * entity manager and a shared event collector, and runs linkProduct by reflection through the
 * around interceptor. It broadcasts the collected events after a normal return and releases the
 * beans in finally. linkProduct finds the product parts by URL, then resolves the job and an
 * optional amount from ticket parameters and links each product. A product that is already linked
 * has its usage amount overwritten unless the prod.link.keepamounts system property is true.
 */
package com.ralletor.bg.core.server.products.bs.task.link.task;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.products.bs.bgmware.TransactionEvents;
import com.ralletor.bg.core.server.products.bs.entity.ExpansionParams;
import com.ralletor.bg.core.server.products.bs.entity.LazySet;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.entity.ProductUsage;
import com.ralletor.bg.core.server.products.bs.event.AbstractEvent;
import com.ralletor.bg.core.server.products.bs.session.ProductException;
import com.ralletor.bg.core.server.products.bs.session.ProductLibBean;
import com.ralletor.bg.core.server.products.bs.session.ProductManager;
import com.ralletor.bg.core.server.products.bs.session.ProductManagerBean;
import com.ralletor.bg.core.server.products.bs.task.base.task.TaskBase;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

public class Link_TTask extends TaskBase {

    /**
     * Created anew in each executeOne call and shared by both beans; getProductPartsFromURL
     * queries through it.
     */
    private EntityManager iEntityManager;

    /**
     * Set to the borrowed bean at the start of executeOne, so linkProduct and updateLinkAmount
     * need that call to have run first.
     */
    private ProductManager iProductManager;

    public Link_TTask(AT_TTicket aAtTicket) {
        super(aAtTicket);
    }

    public EntityManager getEntityManager() {
        return iEntityManager;
    }

    /**
     * Fetches every ProductPart, with its product and part, whose part's urlHelper equals the
     * lowercased URL text. A stored urlHelper containing upper-case letters never matches, and an
     * unknown URL gives an empty list.
     */
    private Collection<ProductPart> getProductPartsFromURL(BG_TURL aBgturl) {
        return 
         iEntityManager.createQuery("from ProductPart pp left join fetch pp.product p left join fetch pp.part prt where prt.urlHelper = :url").
                 setParameter("url", aBgturl.toString2().toLowerCase()).
                 getResultList();
    }

    /**
     * Picks the job either by name or by order. UseJobName defaults to true when absent, and a
     * missing JobName, OrderID or SubOrderID becomes an empty string without being resolved. A job
     * that cannot be found ends the unit with FatalUnitException.
     */
    private J_TJobWrapper getJob(AT_TTicket aAtTicket) throws FatalUnitException,
                                                    FatalTaskException {
        J_TJobWrapper job = null;
        Map params = aAtTicket.Parameters();
        Boolean useJobName = (Boolean)params.get("UseJobName");
        if(null == useJobName) useJobName = Boolean.TRUE;
        try {
            if(useJobName) {
                String jobName = (String)params.get("JobName");
                jobName = null == jobName ? "" : resolve(jobName);
                job = GetJProxy().GetJobByIDOrName(jobName);
                if(null == job) {
                    error("link.JobByNameNotFound", jobName);
                    throw new FatalUnitException("Job not found:" + jobName);
                }
            } else {
                String orderID = (String)params.get("OrderID");
                orderID = null == orderID ? "" : resolve(orderID);
                String subOrderID = (String)params.get("SubOrderID");
                subOrderID = null == subOrderID ? "" : resolve(subOrderID);
                job = GetJProxy().GetJobByOrder(orderID, subOrderID);
                if(null == job) {
                    // subOrderID is never null here, so an empty one selects the order-only
                    // message.
                    if (null == subOrderID || subOrderID.isEmpty()) {
                        error("link.JobByOrderNotFound", orderID);
                    } else {
                        error("link.JobByOrderAndSubOrderNotFound", orderID, subOrderID);
                    }
                    throw new FatalUnitException("Job not found:" + orderID + " " + subOrderID);
                }
            }
        } catch (FatalUnitException fue) { throw fue; }
          catch(SNResolveException snre) {
                error("productsbase.error.FailedToResolve",
                      snre.getSmartName(),
                      snre.getResolvedSmartName());
                throw new FatalUnitException(snre);
        } catch(Exception e) {
            throw new FatalTaskException("Failed to find Job", e);
        }
        return job;
    }

    /**
     * Returns null when Amount is missing or resolves to an empty string, otherwise the parsed
     * integer. For example, 12 gives 12, while 1.5 or abc ends the unit with FatalUnitException.
     */
    private Integer getAmount(AT_TTicket aAtTicket) {
        Map params = aAtTicket.Parameters();
        String sAmount = (String)params.get("Amount");
        try {
            
            sAmount = null == sAmount ? "" : resolve(sAmount);
        } catch(SNResolveException snre) {
            error("productsbase.error.FailedToResolve",
                  snre.getSmartName(),
                  snre.getResolvedSmartName());
            throw new FatalUnitException(snre);
        }
        Integer res = null;
        if(null != sAmount && !sAmount.isEmpty()) {
            try {
                res = Integer.valueOf(sAmount);
            }catch(NumberFormatException nfe) {
                error("link.error.InvalidAmount", 
                      nfe.getMessage());
                throw new FatalUnitException("Invalid amount", nfe);
            }
        }
        return res;
    }

    /**
     * Must stay public with these parameter types, because executeOne finds it by name with
     * getMethod.
     */
    public void linkProduct(AT_TTicket aAtTicket, int aIndex, List<TW_TTask.TW_TTaskOutput> aAtTTaskOutputList) throws FatalUnitException,
                                                                                                               FatalTaskException {

        calcFlagsFromTicket();
        
        TW_TTask.TW_TTaskInput input = GetTaskInputContext(aIndex);
        info("productsbase.info.ProcessingFile", input.InputFile().toString2());

        Collection<ProductPart> productParts =
         getProductPartsFromURL(input.InputFile());

        // The URL check comes first, so a file that belongs to no product fails before the job and
        // amount parameters are read.
        if(null == productParts || productParts.isEmpty()) {
            error("link.error.NotAProduct", input.InputFile().toString2());
            throw new FatalUnitException("NotAProduct");
        }

        
        J_TJobWrapper job = getJob(aAtTicket); 

        Integer amount = getAmount(aAtTicket);

        // Each product part is handled on its own. Only ProductNotFound and JobNotFound abort the
        // loop; an already linked or local product is logged and the loop goes on.
        for(ProductPart productPart : productParts) {
            Product product = productPart.getProduct();
            try {
                iProductManager.linkProduct(product.getId(),
                                            job.getJID(),
                                            amount,
                                            null);
                info("link.info.LinkedProductToJob",
                     product.getName(),
                     job.getName());
            } catch (ProductException.Linked linked) {
                info("link.info.WasAlreadyLinked",
                     product.getName(),
                     job.getName());
                
                
                // Boolean.getBoolean reads a JVM system property and is true only when it equals
                // true, ignoring case. Otherwise the existing link's amount is overwritten, with
                // null if the ticket gave no Amount.
                if(!Boolean.getBoolean("prod.link.keepamounts"))
                    updateLinkAmount(amount, product, job.getJID());
            } catch (ProductException.ProductNotFound pnfe) {
                throw new FatalTaskException("Product not found", pnfe);
            } catch (ProductException.IsLocal il) {
                
                
                
                // A local product whose parent is this job already belongs to it and is only
                // noted. One local to another job is reported as an error but does not stop the
                // loop.
                if(job.getJID().equals(product.getParent())) {
                    info("link.info.JobProduct",
                         product.getName(),
                         job.getName());
                } else {
                    error("link.error.JobProduct",
                          product.getName());
                }
            } catch (ProductException.JobNotFound jnf) {
                throw new FatalTaskException("Job not found", jnf);
            }
            
            // Runs once for each product part that got through, so the input file can be added to
            // the first output several times.
            aAtTTaskOutputList.get(0).AddOutputFile(input.InputFile());
        }
    }

    /**
     * Changes the amount on the first usage of the product whose jid matches; if none matches,
     * nothing happens. The change is made on a copy, which gets a new LazySet of ExpansionParams
     * tied to its own id before being passed to modifyProductUsage.
     */
    private void updateLinkAmount(Integer amount,
                                  Product product,
                                  String jid) {
        ProductUsage pu = null;
        Collection<ProductUsage> allProductUsage = product.getProductUsage();
        for(ProductUsage aPu : allProductUsage) {
            if(jid.equals(aPu.getJid())) {
                pu = aPu;
                break;
            }
        }
        if(null != pu) {
            ProductUsage puDup = new ProductUsage(pu);
            puDup.setExpansionParams(new LazySet<ExpansionParams>(ExpansionParams.class, puDup.getId()));
            puDup.setAmount(amount);
            try {
                iProductManager.modifyProductUsage(puDup);
            } catch (ProductException.ProductUsageNotFound e) {}
        }
    }

    /**
     * FatalUnitException passes through unchanged, and any other throwable, including a failed
     * method lookup, is wrapped in RuntimeException. The beans are released in finally whether or
     * not the call succeeded.
     */
    @Override
    protected void executeOne(AT_TTicket aAtTicket, int aIndex, List<TW_TTask.TW_TTaskOutput> aAtTTaskOutputList) throws com.ralletor.bg.core.server.products.bs.task.base.task.TaskBase.FatalUnitException {
        
        ProductManagerBean productManagerBean = null;
        ProductLibBean productLibBean = null;
        
        try {
             productManagerBean = getProductManagerBeanPool().get();
             iProductManager = productManagerBean;
             productLibBean = getProductLibBeanPool().get();
             iEntityManager = getEntityManagerFactory().createEntityManager();
             productManagerBean.setEntityManager(iEntityManager);
             productLibBean.setEntityManager(iEntityManager);
             TransactionEvents eventMgr = new TransactionEvents();
             productManagerBean.setEventManager(eventMgr);
             productLibBean.setEventManager(eventMgr);
             productManagerBean.setJobManager(getJobManager());
            
             // Found by name at run time, so linkProduct's name and parameter list must match
             // these types.
             Method actualMethodToInvoke =
                 getClass().getMethod("linkProduct", 
                 new Class[] { AT_TTicket.class, int.class, List.class });

            getAroundInterceptor().invoke(this,
                                          actualMethodToInvoke,
                                          new Object[]{ aAtTicket,
                                                  new Integer(aIndex),
                                                  aAtTTaskOutputList});
            
             // Broadcasting happens only after the interceptor call returns normally; a failure
             // skips it.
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
