/*
 * Lets the task framework cancel a wait-for-status task by id. SetCrossInjectable hands the
 * handler to a Plugin.TaskInjector, the only state kept is the WaitForProductStatusSupport
 * received through its setter, and cancel delegates to that object; every other Task setter and
 * reexecute discards its input.
 */
package com.ralletor.bg.core.server.products.bs.task.wfpst.task;

import com.ralletor.bg.core.server.elm.tasks.T_TTaskCancelHandler;
import com.ralletor.bg.core.server.products.bs.bgmware.EventDispatcher;
import com.ralletor.bg.core.server.products.bs.bgmware.Interceptor;
import com.ralletor.bg.core.server.products.bs.bgmware.Plugin;
import com.ralletor.bg.core.server.products.bs.bgmware.ResourcePool;
import com.ralletor.bg.core.server.products.bs.bgmware.Task;
import com.ralletor.bg.core.server.products.bs.bgmware.WaitForProductStatusSupport;
import com.ralletor.bg.core.server.products.bs.session.JobManager;
import com.ralletor.bg.core.server.products.bs.session.ProductLibBean;
import com.ralletor.bg.core.server.products.bs.session.ProductManagerBean;

import javax.persistence.EntityManagerFactory;

public class WaitForPartStatusCancelHandler extends T_TTaskCancelHandler implements Task {

	private WaitForProductStatusSupport iWaitForProductStatusSupport;
	
	@Override
	protected void SetCrossInjectable(Object in) {
		// Objects that are not a Plugin.TaskInjector, null included, are ignored.
		if ((in != null) && (in instanceof Plugin.TaskInjector)) {
			((Plugin.TaskInjector)in).injectTask(this);
		}		
	}

	@Override
	public boolean cancel(String taskId) {
		// Returns the support's answer for this id; the field stays null until
		// setWaitForProductStatusSupport runs, so that setter must be called first.
		return iWaitForProductStatusSupport.cancel(taskId);
	}

	/**
	 * Cancelling uses only the support object, so this and the following setters keep nothing.
	 */
	@Override
	public void setProductManagerBeanPool(ResourcePool<ProductManagerBean> productManagerBeanManager) {
	}

	@Override
	public void setProductLibBeanPool(ResourcePool<ProductLibBean> productLibBeanManager) {
	}

	@Override
	public void setEntityManagerFactory(EntityManagerFactory entityManagerFactory) {
	}

	@Override
	public void setAroundInterceptor(Interceptor interceptor) {
	}

	@Override
	public void setJobManager(JobManager jobManager) {
	}

	@Override
	public void setEventDispatcher(EventDispatcher eventDispatcher) {
	}

	@Override
	public void setWaitForProductStatusSupport(WaitForProductStatusSupport waitForProductStatusSupport) {
		iWaitForProductStatusSupport = waitForProductStatusSupport;
	}

	@Override
	public void reexecute() {
	}
	
}
