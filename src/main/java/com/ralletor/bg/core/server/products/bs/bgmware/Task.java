/*
 * Defines the contract for event handler tasks. Setters supply bean pools, an
 * EntityManagerFactory, an around interceptor, a job manager, an event dispatcher and status-wait
 * support. In this package, TaskObserver builds a task from a ticket, passes it to
 * Plugin.TaskInjector.injectTask, and then calls reexecute.
 */
package com.ralletor.bg.core.server.products.bs.bgmware;

import com.ralletor.bg.core.server.products.bs.session.JobManager;
import com.ralletor.bg.core.server.products.bs.session.ProductLibBean;
import com.ralletor.bg.core.server.products.bs.session.ProductManagerBean;

import javax.persistence.EntityManagerFactory;

/**
 * This interface must be implemented by the Products event handler tasks.
 */
public interface Task {
	
	public void setProductManagerBeanPool(ResourcePool<ProductManagerBean> aRP);

	public void setProductLibBeanPool(ResourcePool<ProductLibBean> aRP);

	public void setEntityManagerFactory(EntityManagerFactory aFactory);

	public void setAroundInterceptor(Interceptor aAroundInterceptor);
	
	public void setJobManager(JobManager aJobManager);
	
	public void setEventDispatcher(EventDispatcher aEventDispatcher);

	public void setWaitForProductStatusSupport(WaitForProductStatusSupport aSupport);
	
	public void reexecute();

}
