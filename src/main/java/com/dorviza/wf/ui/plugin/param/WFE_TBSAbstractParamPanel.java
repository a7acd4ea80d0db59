/*
 * Base for workflow-editor parameter panels that need server data: the caller injects a proxy
 * provider, an options model and a workflow parameter creator through setters. CreateTName merges
 * these into one T_TName of available names. It draws on global and user template names from the
 * config server, the job's parameters when the model gives a job id, and the model's workflow,
 * product and PP parameters. The proxy provider must be set before any method that fetches
 * resources, as they call it without a null check.
 */
package com.dorviza.wf.ui.plugin.param;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.templatenames.T_TNameUtilities;
import com.ralletor.bg.core.server.templatenames.T_TProxy;
import com.ralletor.bg.core.server.templatenames.monitor.T_TSmartNameMonitor;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobParamMonitor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_IWorkflowParameterCreator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;
import com.dorviza.wf.editor2.param.WFE_TAbstractParamPanel;

public abstract class WFE_TBSAbstractParamPanel extends WFE_TAbstractParamPanel {

	private PL_TProxyProvider iProxyProvider = null;
	private TGF_TAbstractOptionsModel iSWFTModel = null;
	private TGFS_IWorkflowParameterCreator iWorkflowParameterCreator = null;
	
	
	public WFE_TBSAbstractParamPanel() {
		super();
	}

	public void setProxyProvider(PL_TProxyProvider inProvider) {
		iProxyProvider = inProvider;
	}
	public PL_TProxyProvider getProxyProvider() {
		return iProxyProvider;
	}

	public T_TSmartNameMonitor getSmartNameMonitor() throws Exception {
		// Looks the monitor up by class from the provider on each call.
		return iProxyProvider.getResource(T_TSmartNameMonitor.class);
	}

	public void setSWFTModel(TGF_TAbstractOptionsModel inModel) {
		iSWFTModel = inModel;
	}
	public TGF_TAbstractOptionsModel getSWFTModel() {
		return iSWFTModel;
	}
	
	public void setWorkflowParameterCreator(TGFS_IWorkflowParameterCreator inWorkflowParameterCreator) {
		iWorkflowParameterCreator = inWorkflowParameterCreator;
	}
	public TGFS_IWorkflowParameterCreator getWorkflowParameterCreator() {
		return iWorkflowParameterCreator;
	}

	public T_TName CreateTName() throws Exception {
		T_TName ret = new T_TName();
		CFS_TProxy lProxy = getProxyProvider().GetConfigServerProxy();
		// The server tree name is lowercased before it is passed to both name lookups.
		String lsServerTreeName = lProxy.GetServerTreeName().toLowerCase();

		T_TSmartNameMonitor name_monitor = getSmartNameMonitor();

		// Global names are added before user names, into the same result.
		T_TNameUtilities.addAll( ret, name_monitor, lProxy, lsServerTreeName, "TemplateNames", "global", null );
		T_TNameUtilities.addAll( ret, name_monitor, lProxy, lsServerTreeName, "TemplateNames", "user", null );

		// Job parameters are skipped when there is no model or the model returns no job id.
		String lsJID = iSWFTModel != null ? getSWFTModel().GetJID() : null;

		if ( lsJID != null )
		{
    		PL_TJobParamMonitor lmonJobs = getJobParameterMonitor();
    		J_TProxy.JP2TName(lmonJobs.getJobParameters( lsJID ), ret);
		}
		
		if ( iSWFTModel != null )
    	{
    		// The model extends the result in three passes: workflow parameters, then product,
    		// then PP parameters.
    		TGF_TAbstractOptionsModel.ExtendTNameWithWorkflowParams( ret, iSWFTModel );
    		TGF_TAbstractOptionsModel.ExtendWFControlTNameWithProductParams( ret, iSWFTModel );
    		TGF_TAbstractOptionsModel.ExtendWFControlTNameWithPPParams( ret, iSWFTModel );
    	}
		
		return ret;
	}

	/**
	 * Same as CreateTName: the smart names the panel's fields offer.
	 */
	public T_TName createTemplateNames() throws Exception {
		return CreateTName();
	}

	/**
	 * Same as CreateTGFOptionsModel: the options model behind the panel's fields.
	 */
	public TGF_IOptions createOptionsModel() {
		return CreateTGFOptionsModel();
	}

	 public TGF_IOptions CreateTGFOptionsModel()
	{
		// Returns a new simple model on each call; createOptionsModel delegates here, so a
		// subclass that overrides this method changes both.
		return new TGF_TSimpleOptionsModel();
	}
	
	private T_TProxy getTemplateProxy() throws Exception {
		return iProxyProvider.getResource(T_TProxy.class);
	}
	
	private PL_TJobParamMonitor getJobParameterMonitor() throws Exception {
		return iProxyProvider.getResource(PL_TJobParamMonitor.class);
	}
}
