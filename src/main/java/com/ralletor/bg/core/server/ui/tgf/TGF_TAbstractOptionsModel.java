package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.PartParameter;
import com.ralletor.bg.core.server.products.bs.entity.ProductParameter;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.session.ProductManager;
import com.ralletor.bg.core.server.products.bs.session.ProductSmartNameHelper;
import com.ralletor.bg.core.server.templatenames.T_TContext;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.templatenames.T_TNameUtilities;
import com.ralletor.bg.core.server.templatenames.monitor.T_TSmartNameMonitor;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.GenChooser.IResourceMgr;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobParamMonitor;
import com.ralletor.bg.core.server.ui.tgc.TGC_TGrxPlugIn;
import com.ralletor.bg.core.server.ui.tgc.TGC_TIMPPlugIn;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.Icon;

public abstract class TGF_TAbstractOptionsModel
		implements TGF_IMain, TGF_IOptions, TGFS_IDeviceStateListener {
	/**
	 * Main.
	 */
	private TGF_IMain iMain = null;
	/**
	 * Vetoable change support.
	 */
	private VetoableChangeSupport iVetoableChangeSupport;
	/**
	 * Property change support.
	 */
	private TGF_TPropertyChangeSupport iChangeSupport;
	/**
	 * Job folder
	 */
	private BG_TJFRef iCurrJF;
	/**
	 * The tickets which ran for the task before
	 */
	private J_TJobParamWrapper[] iAppliedJPs;
	/**
	 * The tickets which ran for the task before
	 */
	private Hashtable iAppliedJP2s;


	/**
	 * The first time call launch or not
	 */
	private boolean iFirst = true;



	/**
	 * dynamic 2d
	 */
	private boolean iF2D = false;


	/**
	 * custom panel
	 */
	private TGFS_IModelListener iPanel;
	/**
	 * graphics plug-in
	 */
	private TGC_TGrxPlugIn iGrxPlugIn;
	/**
	 * IMP plug-in
	 */
	private TGC_TIMPPlugIn iIMPPlugIn;

	private PL_TProxyProvider iProxyProvider;
	/**
	 * parameters
	 */
	private TGFS_TPublicParametersProxy iPublicParametersProxy = new TGFS_TPublicParametersProxy();
	private boolean iAllowPublicParameters = false;


	private TGF_TAbstractOptionsModel iSWFTModel = null;
	private TGFS_TViewOptionsModel iViewOptionsModel = null;
	
	private TGFS_IWorkflowParameterCreator iWorkflowParameterCreator;


	private boolean iPersistingTicket = false;


	private T_TName iTName = new T_TName();

	private String[] iProductPartIDs = null;
	private Collection<PartParameter> iProductPartParameters = null;
	private String[] iProductIDs = null;
	private Collection<ProductParameter> iProductParameters = null;
	private ProductManager mProductManager = null;

	/**
	 * Get the flag that indicates if the model is public parameters enabled.
	 * 
	 * @return public parameters enabled
	 */
	public boolean getAllowPublicParameters() {
		return iAllowPublicParameters;
	}
	
	/**
	 * Set an flag that indicates if public parameters are enabled.
	 * 
	 * @param aEnabled
	 *            public parameters enabled
	 */

	public void setAllowPublicParameters(boolean aEnabled) {
		iAllowPublicParameters = aEnabled;
	}
	

	/**
	 * Without a ticket the mapping is null.
	 */
	protected Hashtable getTokenParameterMapping() {
		Hashtable ht = null;
		AT_TTicket ticket = (AT_TTicket) getTicket();
		if (ticket != null) {
			ht = ticket.GetToken2WorkflowParameterMap();
		}
		return ht;
	}

	
	/**
	 * No output parameters by default.
	 */
	protected Collection<? extends OutputParameter> getOutputParameters() {
		return null;
	}
	
	/**
	 * Without a ticket the table is dropped.
	 */
	protected void setTokenParameterMapping( Hashtable aTable ) {
		AT_TTicket ticket = (AT_TTicket) getTicket();
		if (ticket != null) {
			 ticket.SetToken2WorkflowParameterMap(aTable);
		}
	}

	/**
	 * Collects the workflow parameters of the current flow step.
	 * 
	 * @return current workflow parameters.
	 */
	Map<String, String> getWorkflowParameters() {
		Map<String, String> result = new HashMap<String, String>();
		if (iSWFTModel != null) {
			TGF_TAbstractOptionsModel swftModel = iSWFTModel;
			// Walks the chain of previous step models, starting at the previous step and not this
			// model. The nearest step wins for a duplicate key because an existing key is never
			// overwritten.
			for (; swftModel != null; swftModel = swftModel.getSWFTModel()) {
				Hashtable wfp = (Hashtable) swftModel
						.getOption("WorkFlowParameters");
				if (wfp != null) {
					for (Object abrt : wfp.entrySet()) {
						Map.Entry<?, ?> e = (Map.Entry<?, ?>) abrt;
						String key = (String) e.getKey();
						if (!result.containsKey(key)) {
							result.put(key, (String) e.getValue());
						}
					}
				}
			}
		} else {
			// Used only without a previous step model. In that case the workflow parameters come
			// straight from the ticket, if there is one.
			AT_TTicket ticket = (AT_TTicket) getTicket();
			if (ticket != null && ticket.GetWFParams() != null) {
				result.putAll(ticket.GetWFParams());
			}
		}

		return result;
	}

	/**
	 * Launch the job during passing through task option panel. only needed for
	 * the task without option panel, such as Export template, move...
	 */
	public void launch() {
	}

	/**
	 * OK status
	 */
	public boolean OKToLaunch() throws Exception {
		// Inputs are required only on the first launch call, and only for tasks with an input
		// section. An empty or missing input list stops the launch with a localized message.
		if (iFirst && NeedInputSection()) {
			BG_TFileInfo[] inputs = getInputs();
			if (inputs == null || inputs.length <= 0) {
				throw new TGFS_ELaunchException(
						Loc.translate("tgf.msg.noinput"));
			}
		}
		return true;
	}

	/**
	 * Sets the first time call launch or not.
	 * 
	 * @param aFirst
	 *            come here the very first time.
	 */
 void SetFirst(boolean aFirst) {
		iFirst = aFirst;
	}

	/**
	 * Returns the first time call launch or not.
	 * 
	 * @return the first time call launch.
	 */
	boolean IsFirst() {
		return iFirst;
	}

	/**
	 * needImmediateLaunching.
	 * 
	 * @return need Immediate Launching or not
	 */
	public boolean NeedImmediateLaunching() {
		return false;
	}
   
	/**
	 * Task need input section or not.
	 * 
	 * @return need input section or not.
	 */
	public boolean NeedInputSection() {
		return true;
	}

	/**
	 * Only for internal usage.
	 * 
	 * @return IsOutputSectionDisabled.
	 */
	public boolean IsOutputSectionDisabled() {
		return false;
	}

	/**
	 * used to show the device(resource)'s output path
	 * 
	 * @return true -- if only the device output path is supported.
	 */
	public boolean IsOutputDirOnly() {
		return false;
	}

	/**
	 * whether support output template or not
	 * 
	 * @param aType
	 *            'P'-As Prod Job, 'C'-As Config Job, 'T'-As Job Template,
	 *            'N'-As Job Node
	 * @return default 'true'
	 */
	public boolean IsOutputTemplateSupported(char aType) {
		return true;
	}

	/**
	 * Gets the resource manager for the output browser on the UI. Used as a
	 * custom device browser. Only used within the exporting job.
	 * 
	 * @return iManager -- the resource manager;return null for local filesystem
	 */
	public IResourceMgr GetResourceMgrForOutputBrowser() {
		return null;
	}

	/**
	 * This method returns the host on which to execute query request to
	 * jobserver, configserver and resourceserver. This can be used to get the
	 * servers on the correct nodes.
	 * 
	 * @return The host. Can be null!
	 * @see #SetProxyProvider
	 */
	public String GetHost() {
		// Without a proxy provider the default finder host is used.
		if (null != iProxyProvider) {
			return iProxyProvider.GetHost();
		} else {
			return Finder.getHost();
		}
	}

	/**
	 * This method returns the proxy provider for the options model.
	 * 
	 * @return The proxy provider. Can be null!
	 */
	public PL_TProxyProvider GetProxyProvider() {
		return iProxyProvider;
	}

	/**
	 * This method sets the proxy provider.
	 * 
	 * @param proxyProvider
	 *            The proxy provider.
	 */
	public void SetProxyProvider(PL_TProxyProvider proxyProvider) {
		iProxyProvider = proxyProvider;
	}
	

	private void ExtendTNameWithJobParams() {
		// Job parameters are added only with a proxy provider and a known job ID. Lookup failures
		// are printed and skipped.
		if (null != iProxyProvider) {
			String jobID = GetJID();
			if (jobID != null) {
				try {
					J_TJobParamWrapper[] wrappers = getJobParameterMonitor().getJobParameters(jobID);
					if (wrappers != null && wrappers.length > 0) {
						J_TProxy.JP2TName(wrappers, iTName);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private String[] ExtendTNameWithProductParams() {
		String[] productPartIDs = null;
		// Cleared first so that a disabled product proxy, a missing license or a failed load
		// leaves no parameters from an earlier fill.
		iProductParameters = null;
		// A previous workflow step that already resolved product parameters passes them on
		// unchanged. Its result is reused instead of querying the product manager again.
		if( iSWFTModel != null && iSWFTModel.iProductParameters != null ) {
			iProductParameters = iSWFTModel.iProductParameters;
		} else if (null != iProxyProvider) {
			// Without an enabled and licensed product proxy, no product parameters are loaded and
			// null is returned.
			if( !iProxyProvider.getProductProxy().isEnabledAndHasLicense() )
				return productPartIDs;
			String[] productIDs = this.iProductIDs;
			// Product IDs set through setProductIDs take precedence. Part IDs are collected only
			// when product IDs are derived here from the chain inputs, so the method returns null
			// whenever iProductIDs was set.
			if( iProductIDs == null ) {
				BG_TFileInfo[] infos = getChainInputs();
				if( infos != null && infos.length > 0 ) {
					Set<String > productIDsSet = new HashSet<String>();
					List<String> productPartIDList = new ArrayList<String>();
					for( BG_TFileInfo info : infos ) {
						ProductPart pp = getProductManager().getProductPartFromURL(info.GetURL());
						if( pp != null ) {
							productIDsSet.add( pp.getProduct().getId() );
							productPartIDList.add( pp.getPart().getId() );
						} else {
							// If any input has no product part, both lists are emptied and no
							// product or part parameters are loaded. This holds even when the
							// other inputs do have one.
							productIDsSet.clear();
							productPartIDList.clear();
							break;
						}
					}
					// The set drops duplicate products, but the part list keeps one entry per
					// input in input order. For example, two inputs of product P1 with parts a and
					// b give products [P1] and parts [a, b].
					productIDs = productIDsSet.toArray(new String[productIDsSet.size()]);
					productPartIDs = productPartIDList.toArray(new String[productPartIDList.size()]);
				}
			}
			if (null != productIDs && productIDs.length > 0) {
				Map<String, ProductParameter> pps = new HashMap<String, ProductParameter>();
				try {
					// Keeps only parameter names common to every product. The first product's
					// objects are kept and then narrowed by name. For example, P1 {width, height}
					// and P2 {width, depth} give {width}. The loop stops early once nothing is
					// left in common.
					Collection<ProductParameter> temprps = (Collection<ProductParameter>) (Collection) getProductManager().loadProductParameters(productIDs[0]);
					for( ProductParameter pp : temprps ) {
						pps.put( pp.getName(), pp );
					}
					for( int i = 1; i < productIDs.length && !pps.isEmpty(); ++i ) {
						Collection<ProductParameter> params = (Collection<ProductParameter>) (Collection) getProductManager().loadProductParameters(productIDs[i]);
						List<String> keys = new ArrayList<String>();
						for( ProductParameter rp : params ) {
							keys.add(rp.getName());
						}
						pps.keySet().retainAll(keys);
					}
					// The order of the collected parameters comes from the HashMap and is
					// unspecified.
					iProductParameters = new ArrayList<ProductParameter>( pps.values() );
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		// Applies both inherited and freshly loaded parameters to the template names.
		if( iProductParameters != null ) {
			try {
				ProductSmartNameHelper.reFillProductParameters(iTName, iProductParameters);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return productPartIDs;
	}
	
	private void ExtendTNameWithPPParams( String[] productPartIDs ) {
		iProductPartParameters = null;
		if( iSWFTModel != null && iSWFTModel.iProductPartParameters != null ) {
			iProductPartParameters = iSWFTModel.iProductPartParameters;
		} else if (null != iProxyProvider) {
			// Without an enabled and licensed product proxy, no part parameters are loaded.
			if( !iProxyProvider.getProductProxy().isEnabledAndHasLicense() )
				return;
			String[] partIDs = productPartIDs;
			// A null argument means the product step derived nothing. In that case the explicitly
			// set part IDs are tried, and then the chain inputs.
			if( partIDs== null )
				partIDs = this.iProductPartIDs;
			if( partIDs == null ) {
				BG_TFileInfo[] infos = getChainInputs();
				if( infos != null && infos.length > 0 ) {
					List<String> partIDList = new ArrayList<String>();
					for( BG_TFileInfo info : infos ) {
						Part p = getProductManager().getPartFromURL(info.GetURL());
						if( p != null ) {
							partIDList.add( p.getId() );
						} else {
							partIDList.clear();
							break;
						}
					}
					partIDs = partIDList.toArray(new String[partIDList.size()]);
				}
			}
			if (null != partIDs && partIDs.length > 0) {
				Map<String, PartParameter> pps = new HashMap<String, PartParameter>();
				try {
					// Same name intersection as for products. A part parameter survives only if
					// every part in partIDs has a parameter of that name.
					Collection<PartParameter> temprps = (Collection<PartParameter>) (Collection) getProductManager().loadPartParameters(partIDs[0]);
					for( PartParameter pp : temprps ) {
						pps.put( pp.getName(), pp );
					}
					for( int i = 1; i < partIDs.length && !pps.isEmpty(); ++i ) {
						Collection<PartParameter> params = (Collection<PartParameter>) (Collection) getProductManager().loadPartParameters(partIDs[i]);
						List<String> keys = new ArrayList<String>();
						for( PartParameter rp : params ) {
							keys.add(rp.getName());
						}
						pps.keySet().retainAll(keys);
					}
					iProductPartParameters = new ArrayList<PartParameter>( pps.values() );
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		if( iProductPartParameters != null ) {
			try {
				ProductSmartNameHelper.reFillPartParameters(iTName,	iProductPartParameters);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	private ProductManager getProductManager() {
		if( mProductManager == null ) {
			// Created on first use. It needs a proxy provider, which every caller here checks
			// first.
			mProductManager = iProxyProvider.getProductProxy().createProductManager();
		}
		return mProductManager;
	}

	public void ExtendTNameWithWorkflowParams( T_TName aTName ) {
		if( iSWFTModel != null ) {
			ExtendTNameWithWorkflowParams( aTName, iSWFTModel );
		} else {
			AT_TTicket ticket = (AT_TTicket) getTicket();
			if( ticket != null && ticket.GetWFParams() != null ) {
				workflowParameters2TName(ticket.GetWFParams(), aTName );
			}
		}
	}
	
	

	/**
	 * Unlike the instance method, this walk includes aModel itself. Values from aModel take
	 * precedence over those of its earlier steps.
	 */
	public static void ExtendTNameWithWorkflowParams( T_TName aTName, TGF_TAbstractOptionsModel aModel ) {
		Map<String, String> wfParams = new HashMap<String, String>();
		TGF_TAbstractOptionsModel swftModel = aModel;
		for (; swftModel != null; swftModel = swftModel.getSWFTModel()) {
			Hashtable wfp = (Hashtable) swftModel
					.getOption("WorkFlowParameters");
			if (wfp != null) {
				for (Object abrt : wfp.entrySet()) {
					Map.Entry<?, ?> e = (Map.Entry<?, ?>) abrt;
					String key = (String) e.getKey();
					if (!wfParams.containsKey(key)) {
						wfParams.put(key, (String) e.getValue());
					}
				}
			}
		}
		workflowParameters2TName( wfParams, aTName );
	}

	public static void ExtendWFControlTNameWithProductParams( T_TName aTName, TGF_TAbstractOptionsModel aModel ) {
		Collection<ProductParameter> productParameter = aModel.iProductParameters;
		if( productParameter != null ) {			
			try {
				ProductSmartNameHelper.reFillProductParameters(aTName, productParameter );
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void ExtendWFControlTNameWithPPParams( T_TName aTName, TGF_TAbstractOptionsModel aModel ) {
		Collection<PartParameter> productPartParameter = aModel.iProductPartParameters;
		if( productPartParameter != null ) {			
			try {
				ProductSmartNameHelper.reFillPartParameters(aTName, productPartParameter );
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Convert inputs and ticket to the data for launch job.
	 * 
	 * @param iInputs
	 *            input files.
	 * @param iSequenceTickets
	 *            the ticket.
	 * @param aTicket
	 *            the task launch options model.
	 * @return the tickets to launch; <code>null</code> by default.
	 */
	public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] iInputs,
			AT_TTicket iSequenceTickets,
			TGFS_ITaskLaunchOptionsModel aTicket) {
		return null;
	}

	/**
	 * Device State Changed.
	 * 
	 * @param aID
	 *            the device name
	 * @param aExist
	 *            true: exist ; false: not exist
	 */
	public void DeviceStateChanged(String aID, boolean aExist) {
		// Refreshes only in device-synchronized mode, and only when the changed device is the
		// current output.
		if (iF2D) {
			String output = getOutputName();
			if (null != output && output.equals(aID)) {
				$newOptions();
			}
		}
	}

	/**
	 * Sets if the model is refreshed synchronized with the exporter devices by
	 * DeviceStateListener.
	 * 
	 * @param aSync
	 *            -- default:false.
	 */
	void SetF2D(boolean aSync) {
		iF2D = aSync;
	}

	/**
	 * returns if the model is refreshed synchronized with the exporter devices
	 * by DeviceStateListener.
	 * 
	 * @return aSync -- default:false.
	 */
	boolean IsF2D() {
		return iF2D;
	}


	/**
	 * Indicates if the model updates its properties after a device change. If
	 * the answer is false, the device ID is only updated, but the properties are
	 * not recalculated. The decision depends on the implementation of
	 * onHostChange, onDeviceChange and onConfigChange of the model.
	 * 
	 * @return true if the properties should be updated; default is
	 *         <code>true</code>
	 */
	protected boolean reloadOptionsFromServerOnDeviceChange() {
		return true;
	}

	/**
	 * Sets a new connection to a main instance.
	 * 
	 * @param aMain
	 *            The main.
	 */
	public void setMain(TGF_IMain aMain) {
		iMain = aMain;
	}

	/** returns the connection to the external main instance. Can be null! */
	protected TGF_IMain getMain() {
		return iMain;
	}

	/**
	 * for big job bag (at least 5 items), can't add more items after
	 * editing plug-in.
	 */
	public boolean isBigJobBag() {
		// Judged on this step's own inputs. The overload with true uses the chain inputs.
		return isBigJobBag(this.getInputs());
	}

	public boolean isBigJobBag(boolean aChained) {
		if (aChained) {
			return isBigJobBag(this.getChainInputs());
		} else {
			return isBigJobBag(this.getInputs());
		}
	}

	/**
	 * for big job bag (at least 5 items), can't add more items after
	 * editing plug-in. No or empty inputs count as big job bag too.
	 */
	private boolean isBigJobBag(BG_TFileInfo[] aInputs) {
		if (null == aInputs) {
			return true;
		}

		// Empty and null inputs also count as big. For example, 0 inputs give true, 4 give false
		// and 5 give true.
		return aInputs.length >= 5 || aInputs.length == 0;
	}

	/**
	 * returns the input files.
	 * 
	 * @return the input files
	 */
	public BG_TFileInfo[] getInputs() {
		return this.iMain == null ? null : this.iMain.getInputs();
	}

	public BG_TFileInfo[] getChainInputs() {
		BG_TFileInfo[] result = null;
		// Takes the previous step's direct inputs via getInputs. It does not follow that step's
		// own chain.
		if (iSWFTModel != null) {
			result = iSWFTModel.getInputs();
		} else if (iMain instanceof TGFS_TMainForFlowStep) {
			result = ((TGFS_TMainForFlowStep) iMain).getChainInputs();
		} else {
			result = this.iMain == null ? null : this.iMain.getInputs();
		}

		return result;
	}

	/**
	 * returns the output directory.
	 * 
	 * @return the output directory, may be <code>null</code>
	 */
	public BG_TURL getOutputDir() {
		return this.iMain == null ? null : this.iMain.getOutputDir();
	}

	/**
	 * returns the output name.
	 * 
	 * @return the output name or <code>null</code>
	 */
	public String getOutputName() {
		return this.iMain == null ? null : this.iMain.getOutputName();
	}

	/**
	 * returns the ticket. Can be <code>null</code>.
	 * 
	 * @return the ticket
	 */
	public Object getTicket() {
		AT_TTicket ticket = null;
		// A ticket exists only when the main is a flow-step main. Every other main yields null.
		if (this.iMain != null && this.iMain instanceof TGFS_TMainForFlowStep) {
			ticket = ((TGFS_TMainForFlowStep) this.iMain).GetTicket();
		}

		return ticket;
	}

	/**
	 * The ticket under the name the options models and panels call it by; see getTicket().
	 */
	public Object M1() {
		return getTicket();
	}

	/**
	 * Sets the load level privilege for the job. Only effective for premium
	 * plug-ins which start a sequence of jobs later.
	 * 
	 * @param aLevel
	 *            -- The load level or 0
	 */
	public void SetLoadLevel(int aLevel) {
		AT_TTicket ticket = (AT_TTicket) getTicket();
		if (null != ticket) {
			ticket.SetLoadLevel(aLevel);
		}
	}

	/**
	 * Set the file names of the output and the template reference file of the
	 * output under the 'OUTPUT' section of the ticket
	 * 
	 * @param aData
	 *            [0] the file name; [1] the template names of the name part;
	 *            [2] the template names of the do part
	 */
	public void SetOutputContextDefinitions(String[] aData) {
		((AT_TTicket) getTicket()).SetOutputContextDefinitions(aData);
	}

	/**
	 * set the value in the section of output of ticket.
	 * 
	 * @param aKey
	 *            : Dir_TE and Name_TE
	 * @param aValue
	 *            the String array and Hashtable array correspond to KEY
	 */
	public void SetOutputContextDefinitionInfo(String aKey, Object aValue) {
		((AT_TTicket) getTicket()).SetOutputContextDefinitionInfo(aKey, aValue);
	}

	/**
	 * change the output dir - file name of the output
	 * 
	 * @param aDirTE
	 *            {@link AT_TTicket#SetOutputDirTE(Object)}.
	 * @param aNameTE
	 *            {@link AT_TTicket#SetOutputNameTE(String)}
	 * @see {@link AT_TTicket#GetOutputDirTE()},
	 *      {@link AT_TTicket#GetOutputNameTE()}
	 */
	public void ChangeOutput(Object aDirTE, String aNameTE) {
		// Does nothing unless both values are given and the main is a flow-step main.
		if (aDirTE != null && aNameTE != null && this.iMain != null
				&& this.iMain instanceof TGFS_TMainForFlowStep) {
			TGFS_TMainForFlowStep m = (TGFS_TMainForFlowStep) this.iMain;
			AT_TTicket ticket = m.GetTicket();
			TGFS_TDataOutput output = m.GetDataOutputModel();

			// update ticket
			Hashtable main = ticket.TaskInfo();
			// The ticket is written before the output view recalls it, so the view shows the new
			// values.
			main.put("OutputDir_TE", aDirTE);
			main.put("OutputName_TE", aNameTE);

			// update view
			output.Recall(ticket);
		}
	}

	/**
	 * returns the options. Can be <code>null</code>.
	 * 
	 * @return the options
	 */
	public Hashtable<String, Object> getOptions() {
		return this.iMain != null ? this.iMain.getOptions() : null;
	}

	/**
	 * returns the sequence tickets.
	 * 
	 * @return the sequence tickets, may be <code>null</code>
	 */
	public Vector<AT_TTicket> getSequenceTickets() {
		return this.iMain == null ? null : this.iMain.getSequenceTickets();
	}

	/**
	 * returns the ticket info.
	 * 
	 * @return the ticket info, may be <code>null</code>
	 */
	public Hashtable<String, Object> getTicketInfo() {
		return this.iMain == null ? null : this.iMain.getTicketInfo();
	}

	/**
	 * Sets the new version of the ticket.
	 * 
	 * @param aVersion
	 *            -- The new version.
	 */
	public void SetTicketVersion(int aVersion) {
		Hashtable info = getTicketInfo();
		if (null != info) {
			// Narrowed to short, so the version must stay within -32768..32767. For example, 40000
			// would be stored as -25536.
			info.put("Version", new Short((short) aVersion));
		}
	}

	/**
	 * Returns the ticket-version.
	 * 
	 * @return -- The version or default if info is null
	 */
	public int GetTicketVersion() {
		Hashtable info = getTicketInfo();
		// Expects a Short under "Version" whenever ticket info exists. The default 1 applies only
		// when there is no ticket info.
		return null != info ? ((Short) info.get("Version")).intValue() : 1;
	}

	/**
	 * Sets the new revision of the ticket.
	 * 
	 * @param aRevision
	 *            -- The new revision.
	 */
	public void SetTicketRevision(int aRevision) {
		Hashtable info = getTicketInfo();
		if (null != info) {
			// Narrowed to short like the version, so the same range applies.
			info.put("Revision", new Short((short) aRevision));
		}
	}

	/**
	 * Returns the ticket-revision.
	 * 
	 * @return -- The revision or 0 if info is null
	 */
	public int GetTicketRevision() {
		Hashtable info = getTicketInfo();
		// Expects a Short under "Revision" whenever ticket info exists. The default 0 applies only
		// when there is no ticket info.
		return null != info ? ((Short) info.get("Revision")).intValue() : 0;
	}

	/**
	 * Fill an job folder reference to the options model; only valid if the
	 * femodel is contained in the JF panel
	 * 
	 * @param aRef
	 *            the job folder reference object
	 * @return <code>true</code> if object was set
	 */
	public boolean SetJobFolder(BG_TJFRef aRef) {
		if (null == iCurrJF) {
			iCurrJF = new BG_TJFRef();
		}
		return iCurrJF.SetRef(aRef);
	}

	/**
	 * returns the job folder reference to the current owner modelplug
	 * 
	 * @return the JF reference object
	 */
	public BG_TJFRef GetJobFolder() {
		if (null == iCurrJF) {
			iCurrJF = new BG_TJFRef();
		}
		return iCurrJF;
	}

	/**
	 * Returns the current job ID.
	 * 
	 * @return the JID of the current job or null
	 */
	public String GetJID() {
		String jid = null;

		if (null != iCurrJF) {
			jid = iCurrJF.GetJID();
		}
		return jid;
	}

	/**
	 * Returns the current job's scope mode.
	 * 
	 * @return the current job's scope mode or null
	 */
	public String GetJobScopeMode() {
		String jobScopeMode = null;
		if (null != iCurrJF) {
			J_TJobWrapper cj = null;
			// A job wrapper cached in the reference is preferred. Otherwise the job is fetched by
			// JID. A failed fetch is printed and the result is null.
			Object whatever = iCurrJF.GetWhatEver();
			if (null != whatever && whatever instanceof J_TJobWrapper)
			{
				cj = (J_TJobWrapper) whatever;
			}
			else if (null != iCurrJF.GetJID())
			{
				// fetch the job of the current job folder reference from the
				// job server
				try {
					J_TProxy proxy = null;
					// Same choice of server as GetHost: the proxy provider when set, otherwise the
					// default finder.
					if (null != iProxyProvider) {
						proxy = iProxyProvider.GetJobProxy();
					} else {
						proxy = Finder.getJobServer();
					}

					cj = proxy.GetJob(iCurrJF.GetJID());
				} catch (Throwable tt) {
					tt.printStackTrace();
				}
			}
			if (null != cj) {
				jobScopeMode = cj.getScopeMode();
			}
		}
		return jobScopeMode;
	}

	/**
	 * Install the given public parameters model. This is done at startup; a
	 * second installation of another public parameters model stops the
	 * installaton of the first one.
	 * 
	 * @param aParameters
	 *            -- The public parameter model
	 */
	protected void doInstallPublicParametersModel(
			TGFS_TPublicParametersModel aParameters) {
		// The proxy stays the model handed out by getPublicParametersModel. Installing changes
		// only the worker behind it.
		iPublicParametersProxy.installWorker(aParameters);
	}

	/**
	 * Install the given public parameters model
	 * 
	 * @param aParameters
	 *            -- The public parameter model
	 */
	public void installPublicParametersModel(TGFS_TPublicParametersModel aParameters) {
		doInstallPublicParametersModel(aParameters);
	}

	/**
	 * Returns the public parameters model
	 * 
	 * @return aParameters -- The public parameter model
	 */
	public TGFS_TPublicParametersModel getPublicParametersModel() {
		// Always returns the proxy, even before any model is installed.
		return iPublicParametersProxy;
	}

	public J_TJobParamWrapper[] GetAppliedJobParameters() {
		// Returns the stored array itself, not a copy.
		return iAppliedJPs == null ? null : iAppliedJPs;
	}

	public Hashtable GetAppliedJobParameters2() {
		return iAppliedJP2s == null ? null : iAppliedJP2s;
	}

	/**
	 * Each element of val must be a list with a J_TJobParamWrapper at index 0 and a Hashtable or
	 * null at index 1. Later tables overwrite equal keys of earlier ones. An empty list gives an
	 * empty array and table, not null.
	 */
	public void SetAppliedJobParams(ArrayList val) {
		if (val == null) {
			iAppliedJPs = null;
			iAppliedJP2s = null;
		} else {
			ArrayList jps = new ArrayList(val.size() + 1);
			Hashtable jp2s = new Hashtable(5);
			for (int i = 0; i < val.size(); i++) {
				ArrayList a = (ArrayList) val.get(i);
				jps.add(a.get(0));
				Hashtable ht = (Hashtable) a.get(1);
				if (ht != null) {
					jp2s.putAll(ht);
				}
			}
			iAppliedJPs = new J_TJobParamWrapper[jps.size()];
			jps.toArray(iAppliedJPs);
			iAppliedJP2s = jp2s;
		}
	}

	/**
	 * Returns a value for what the user last time saved for the given key. Only
	 * call this method, if you are sure, that no one changed the preference
	 * model since the last save. Otherwise a local copy of the preferences has
	 * to be used.
	 * 
	 * @param aKey
	 *            -- The preferences key
	 * @return aValue -- The preference value or <b>null</b> if no preference
	 *         could be found
	 */
	public Object GetPreference(String aKey) {
		// Reads the saved preference of the current user.
		return PL_TPreferenceModel.getInstance().GetPreference(
				UserInfo.Who(), aKey);
	}

	/**
	 * gets out the graphics-plug-in to access the variuous graphics actions.
	 * 
	 * @return the grx-plug-in; expand the class and define the callback if you
	 *         want to access to this.
	 */
	public TGC_TGrxPlugIn GetGrxPlugIn() {
		if (null == iGrxPlugIn) {
			// Created once, on first request. The second check inside the lock keeps two threads
			// from both creating it.
			synchronized (this) {
				if (null == iGrxPlugIn) {
					iGrxPlugIn = new TGC_TGrxPlugIn();
				}
			}
		}
		return iGrxPlugIn;
	}

	/**
	 * gets out the plug-in to to set IMP status
	 * 
	 * @return the plug-in; expand the class and define the callback if you want
	 *         to access to this.out right after plug-In creation.
	 */
	public TGC_TIMPPlugIn GetIMPPlugIn() {
		if (null == iIMPPlugIn) {
			// Same one-time creation as for the graphics plug-in.
			synchronized (this) {
				if (null == iIMPPlugIn) {
					iIMPPlugIn = new TGC_TIMPPlugIn();
				}
			}
		}
		return iIMPPlugIn;
	}

	void $newOptions() {
		// Template names are filled only while none are defined. Later refreshes keep the names
		// filled the first time.
		if( iTName.GetAllKeys().length <= 0 )
			fillTemplateNames();
		try {
			// Failures in update or in the panel's refresh are printed and not passed to the
			// caller.
			update();
			this.fireUpdateChange();
		} catch (Throwable tt) {
			tt.printStackTrace();
		}
	}
	
	public abstract void update() ;

	void $getLaunchOptions(boolean aPersisted) {
		// isPersistingTicket reports aPersisted only while launch() and the panel's launch run.
		// Afterwards it is reset to false.
		setPersistingTicket(aPersisted);
		launch();
		this.fireLaunchChange();
		setPersistingTicket(false);
	}

	/**
	 * Connects the model with a panel.
	 * 
	 * @param aPanel
	 */
	void SetModelListener(TGFS_IModelListener aPanel) {
		iPanel = aPanel;
	}

	protected void fireUpdateChange() {
		if (iPanel != null) {
			iPanel.update();
		}
	}

	protected void fireLaunchChange() {
		if (iPanel != null) {
			iPanel.launch();
		}
	}

	/**
	 * Gets precedence only from here; if a subclass is named, that cannot be
	 * used in a bean, as the "blessed" method will not be called.
	 * 
	 * @param aHint
	 *            -- The name of the property that changed
	 * @param aOldValue
	 *            -- The old value as an Object
	 * @param aNewValue
	 *            -- The new value as an Object
	 */
	public void firePropertyChange(String aHint, Object aOldValue,
			Object aNewValue) {
		// Before the first listener is added no change support exists, and firing does nothing.
		if (null != iChangeSupport) {
			iChangeSupport.firePropertyChange(aHint, aOldValue, aNewValue);
		}
	}

	/**
	 * Fires a change event for a byte property
	 * 
	 * @param aHint
	 *            -- The name of the property that changed
	 * @param aOldValue
	 *            -- The old value as a byte
	 * @param aNewValue
	 *            -- The new value as a byte
	 */
	public void firePropertyChange(String aHint, byte aOldValue, byte aNewValue) {
		// The primitive overloads send no event when the old and new values are equal.
		if (null != iChangeSupport && aOldValue != aNewValue) {
			iChangeSupport.firePropertyChange(aHint, new Byte(aOldValue),
					new Byte(aNewValue));
		}
	}

	/**
	 * Fires a change event for a char property
	 * 
	 * @param aHint
	 *            -- The name of the property that changed
	 * @param aOldValue
	 *            -- The old value as a char
	 * @param aNewValue
	 *            -- The new value as a char
	 */
	public void firePropertyChange(String aHint, char aOldValue, char aNewValue) {
		if (null != iChangeSupport && aOldValue != aNewValue) {
			iChangeSupport.firePropertyChange(aHint, new Character(aOldValue),
					new Character(aNewValue));
		}
	}

	/**
	 * Fires a change event for a short property
	 * 
	 * @param aHint
	 *            -- The name of the property that changed
	 * @param aOldValue
	 *            -- The old value as a short
	 * @param aNewValue
	 *            -- The new value as a short
	 */
	public void firePropertyChange(String aHint, short aOldValue, short aNewValue) {
		if (null != iChangeSupport && aOldValue != aNewValue) {
			iChangeSupport.firePropertyChange(aHint, new Short(aOldValue),
					new Short(aNewValue));
		}
	}

	/**
	 * Fires a change event for a int property
	 * 
	 * @param aHint
	 *            -- The name of the property that changed
	 * @param aOldValue
	 *            -- The old value as a int
	 * @param aNewValue
	 *            -- The new value as a int
	 */
	public void firePropertyChange(String aHint, int aOldValue, int aNewValue) {
		if (null != iChangeSupport && aOldValue != aNewValue) {
			iChangeSupport.firePropertyChange(aHint, new Integer(aOldValue),
					new Integer(aNewValue));
		}
	}

	/**
	 * Fires a change event for a long property
	 * 
	 * @param aHint
	 *            -- The name of the property that changed
	 * @param aOldValue
	 *            -- The old value as a long
	 * @param aNewValue
	 *            -- The new value as a long
	 */
	public void firePropertyChange(String aHint, long aOldValue, long aNewValue) {
		if (null != iChangeSupport && aOldValue != aNewValue) {
			iChangeSupport.firePropertyChange(aHint, new Long(aOldValue),
					new Long(aNewValue));
		}
	}

	/**
	 * Fires a change event for a float property
	 * 
	 * @param aHint
	 *            -- The name of the property that changed
	 * @param aOldValue
	 *            -- The old value as a float
	 * @param aNewValue
	 *            -- The new value as a float
	 */
	public void firePropertyChange(String aHint, float aOldValue, float aNewValue) {
		if (null != iChangeSupport && aOldValue != aNewValue) {
			iChangeSupport.firePropertyChange(aHint, new Float(aOldValue),
					new Float(aNewValue));
		}
	}

	/**
	 * Fires a change event for a double property
	 * 
	 * @param aHint
	 *            -- The name of the property that changed
	 * @param aOldValue
	 *            -- The old value as a double
	 * @param aNewValue
	 *            -- The new value as a double
	 */
	public void firePropertyChange(String aHint, double aOldValue,
			double aNewValue) {
		if (null != iChangeSupport && aOldValue != aNewValue) {
			iChangeSupport.firePropertyChange(aHint, new Double(aOldValue),
					new Double(aNewValue));
		}
	}

	/**
	 * Fires a change event for a boolean property
	 * 
	 * @param aHint
	 *            -- The name of the property that changed
	 * @param aOldValue
	 *            -- The old value as a boolean
	 * @param aNewValue
	 *            -- The new value as a boolean
	 */
	public void firePropertyChange(String aHint, boolean aOldValue,
			boolean aNewValue) {
		if (null != iChangeSupport && aOldValue != aNewValue) {
			iChangeSupport.firePropertyChange(aHint, new Boolean(aOldValue),
					new Boolean(aNewValue));
		}
	}

	/**
	 * Adds a property change listener to a model
	 * 
	 * @param aListener
	 *            -- The observer which is registered as a listener at the model
	 */
	public synchronized void addPropertyChangeListener(
			PropertyChangeListener aListener) {
		if (null == iChangeSupport) {
			// Change support is created when the first listener arrives.
			iChangeSupport = new TGF_TPropertyChangeSupport( this );
		}
		iChangeSupport.addPropertyChangeListener(aListener);
	}

	/**
	 * Adds a property change listener to a model for a certain property; if
	 * another listener has been registered at the model without specifying a
	 * property, this listener method is called for all property change events.
	 * 
	 * @param aPropName
	 *            -- The name of the property to listen on.
	 * @param aListener
	 *            -- The observer which is registered as a listener at the model
	 */
	public synchronized void addPropertyChangeListener(String aPropName,
			PropertyChangeListener aListener) {
		// A null listener is ignored.
		if (aListener == null) {
			return;
		}
		if (null == iChangeSupport) {
			iChangeSupport = new TGF_TPropertyChangeSupport( this );
		}
		iChangeSupport.addPropertyChangeListener(aPropName, aListener);
	}

	/**
	 * Removes an existing property change listener from a model.
	 * 
	 * @param aListener
	 *            -- The observer which is registered as a listener at the model
	 */
	public synchronized void removePropertyChangeListener(
			PropertyChangeListener aListener) {
		if (iChangeSupport != null) {
			iChangeSupport.removePropertyChangeListener(aListener);
		}
	}

	/**
	 * Removes an existing property change listener from a model for a certain
	 * property.
	 * 
	 * @param aPropName
	 *            -- The name of the property to listen on.
	 * @param aListener
	 *            -- The observer which is registered as a listener at the model
	 */
	public synchronized void removePropertyChangeListener(String aPropName,
			PropertyChangeListener aListener) {
		if (aListener == null) {
			return;
		}
		if (null == iChangeSupport) {
			return;
		}
		iChangeSupport.removePropertyChangeListener(aPropName, aListener);
	}

	/**
	 * fire vetoable change
	 * 
	 * @param aHint
	 *            -- The name of the property that changed
	 * @param aOldValue
	 *            -- The old value
	 * @param aNewValue
	 *            -- The new value
	 * @throws PropertyVetoException
	 *             -- Can be thrown from any one of the listeners.
	 */
	public void fireVetoableChange(String aHint, Object aOldValue,
			Object aNewValue) throws PropertyVetoException {
		if (null == iVetoableChangeSupport) {
			return;
		}
		iVetoableChangeSupport.fireVetoableChange(aHint, aOldValue, aNewValue);
	}

	/**
	 * Register a listener for the constrained property. Listeners can
	 * veto a constrained property change by throwing a PropertyVetoException.
	 * The exception is propagated back to the source of the property
	 * change. The listener is registered for all properties.
	 * 
	 * @param aListener
	 *            The VetoableChangeListener to be added
	 */
	public synchronized void addVetoableChangeListener(
			VetoableChangeListener aListener) {
		if (null == iVetoableChangeSupport) {
			// Vetoable support is likewise created when the first listener is added. Until then
			// fireVetoableChange never vetoes.
			iVetoableChangeSupport = new VetoableChangeSupport(this);
		}
		iVetoableChangeSupport.addVetoableChangeListener(aListener);
	}

	/**
	 * Remove a listener for the constrained property.
	 * 
	 * @param aListener
	 *            The VetoableChangeListener to be removed
	 */
	public synchronized void removeVetoableChangeListener(
			VetoableChangeListener aListener) {
		if (null == iVetoableChangeSupport) {
			return;
		}
		iVetoableChangeSupport.removeVetoableChangeListener(aListener);
	}

	/**
	 * Batch launch or not.
	 * 
	 * @param aInputs
	 *            -- The inputs to be executed.
	 * @param aSequenceTickets
	 *            -- The ticket to copy.
	 * @param aAbstractTicket
	 *            -- The task launch options model
	 * @return the tickets for launching or <code>null</code> for less than two
	 *         inputs
	 */
	protected AT_TTicket[] GroupedLaunching(BG_TFileInfo[] aInputs,
			AT_TTicket aSequenceTickets,
			TGFS_ITaskLaunchOptionsModel aAbstractTicket) {
		// Fewer than two inputs give null, which the caller takes as "no grouped launch".
		if (null == aInputs || aInputs.length < 2) {
			return null;
		}

		int cntFirst = 0;
		int cntSecond = aInputs.length;

		// Exactly one ticket is produced, holding all inputs. cntFirst and cntSecond span the
		// whole array.
		AT_TTicket[] tickets = new AT_TTicket[1];
		for (int j = 0; j < tickets.length; j++) {
			// The ticket starts from a copy of aSequenceTickets. Its input list is then cleared
			// and refilled with the URLs of the non-null inputs.
			tickets[j] = (AT_TTicket) UTL_TObjectCopier.Copy(aSequenceTickets);
			Vector inputs = tickets[j].Inputs();
			// setup minimum ticket requirements
			inputs.removeAllElements();
			inputs.ensureCapacity(aInputs.length + 1);
			for (int i = cntFirst; i < cntSecond; i++) {
				if (null != aInputs[i]) {
					inputs.addElement(aInputs[i].GetURL());
				}
			}
		}

		return tickets;
	}

	/**
	 * Sets the products of this model
	 * 
	 * @param aProductIDs
	 *            the products
	 */
	void setProductIDs(String[] aProductIDs) {
		iProductIDs = aProductIDs;
	}

	void setProductPartIDs(String[] aProductPartIDs) {
		iProductPartIDs = aProductPartIDs;
	}

	/**
	 * Sets the previous workflow step view options model p.
	 * 
	 * @param aSWFTModel
	 *            p the previous workflow step view options model
	 */
	public void setSWFTModel(TGF_TAbstractOptionsModel aSWFTModel) {
		iSWFTModel = aSWFTModel;
	}

	/**
	 * Gets the previous workflow step view options model p.
	 * 
	 * @return the previous workflow step view options model p
	 */
	public TGF_TAbstractOptionsModel getSWFTModel() {
		return iSWFTModel;
	}

	/**
	 * Sets the viewOptionsModel.
	 * 
	 * @param aViewOptionsModel
	 *            The viewOptionsModel to set.
	 */
	public void setViewOptionsModel(TGFS_TViewOptionsModel aViewOptionsModel) {
		iViewOptionsModel = aViewOptionsModel;
	}

	/**
	 * Gets the viewOptionsModel.
	 * 
	 * @return iViewOptionsModel
	 */
	public TGFS_TViewOptionsModel getViewOptionsModel() {
		return iViewOptionsModel;
	}

	/**
	 * inject the workflow parameter creator
	 * 
	 * @param aWorkflowParameterCreator
	 */
	public void setWorkflowParameterCreator(
			TGFS_IWorkflowParameterCreator aWorkflowParameterCreator) {
		this.iWorkflowParameterCreator = aWorkflowParameterCreator;
	}

	/**
	 * Gets the workflow parameter creator.
	 * 
	 * @return iWorkflowParameterCreator
	 */
	public TGFS_IWorkflowParameterCreator getWorkflowParameterCreator() {
		return iWorkflowParameterCreator;
	}

	public void setPersistingTicket( boolean aPersisting ) {
		iPersistingTicket = aPersisting; 
	}
	
	public boolean isPersistingTicket() {
		return iPersistingTicket;
	}
	
	/**
	 * @deprecated use isPersistingTicket()
	 */
	@Deprecated
	public boolean isPersistedTicket() {
		// A persisted flag from the view options model takes precedence. Otherwise a ticket
		// without a task ID counts as persisted, and no ticket counts as not persisted.
		if(iViewOptionsModel!=null && iViewOptionsModel.isPersistedTicket() !=null ) {
			return iViewOptionsModel.isPersistedTicket();
		}
		
		AT_TTicket ticket = (AT_TTicket)getTicket();
		return ticket != null ? ticket.TaskID() == null : false;
	}

	/**
	 * Gets the filled (in editing ticket state) templatenames.
	 * 
	 * @return templatenames
	 */
	public T_TName getTemplateNames() {
		return iTName;
	}
	
	public void setTemplateNames( T_TName aTName ) {
		iTName = aTName;
	}

	/**
	 * Gets an new T_TName filled with KeyWords of iTName and SmartName from configserver and
	 * specifed context.
	 * 
	 * @return new templatenames
	 */
	public T_TName createTemplateNames(String aContext) {
		T_TName tn = new T_TName();
		// Starts from the keys of the current names. Without a proxy provider the lookup fails
		// inside the try, and only the imported keys are returned.
		tn.ImportKeys(iTName);
		try {
			CFS_TProxy cfp = iProxyProvider.GetConfigServerProxy();
			String tree = cfp.GetServerTreeName().toLowerCase();
			/**
			 * order of following calling is important
			 */
			T_TNameUtilities.addAll(tn, getSmartNameMonitor(), cfp, tree,
					"TaskTemplateNames", aContext, null);
			T_TNameUtilities.addAll(tn, getSmartNameMonitor(), cfp, tree,
					"TaskUserTemplateNames", aContext, null);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return tn;
	}

	private void updateTemplateContext() {
		try {
			T_TContext ctx = iTName.getContext();
			// A context is created when the names have none, and is attached to them at the end.
			if (ctx == null) {
				ctx = new T_TContext();
			}
			AT_TTicket ticket = (AT_TTicket) getTicket();
			BG_TURL file = null;
			BG_TFileInfo inputs[] = getChainInputs();
			if (inputs != null && inputs.length > 0) {
				// The context file is always the first chain input, whatever the number of inputs.
				file = inputs[0].GetURL();
			}
			ctx.setJobID(GetJID());
			ctx.setTaskID(ticket != null ? ticket.TaskID() : null);
			ctx.setTicketID(ticket != null ? ticket.Name() : null);
			ctx.setFile(file);
			iTName.setContext(ctx);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void fillTemplateNames() {
		// Every existing definition is removed first, so the fill always starts from an empty name
		// set.
		String[] keys = iTName.GetAllKeys();
		for (String key : keys) {
			iTName.UnDefine(key);
		}
		TGFS_TActions actions = new TGFS_TActions();
		iTName.SetRecallObserver(actions);
		try {
			Map map = actions.getProductSmartNames();
			if( map != null ) {
				for( Map.Entry entry : (Set<Map.Entry>) map.entrySet() ) {
					String key = (String) entry.getKey();
					String value = null;
					// Keys containing "_user_" point the "_@_" var set to "Resources/" plus the
					// key, right before that entry's definitions are added.
					if (key.contains( "_user_" )) {
						value = "Resources/" + key;
						iTName.SetVarSet( "_@_", value );
					} 
					iTName.Define((List) entry.getValue());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		String task = TaskName();
		if( task != null ) {
			// The application lookup is expected to succeed for any task name a ticket carries.
			TGF_TApplication app = TGFS_TActions.GetApplication(task);
			iTName.Define(app.GetTemplateInfo());
			Map<?, ?> varsets = app.GetVarSets();
			for( Map.Entry<?, ?> entry : varsets.entrySet() ) {
				iTName.SetVarSet((String) entry.getKey(), (String) entry.getValue());
			}
		}
		// Order of filling: job parameters, workflow parameters, product parameters, then part
		// parameters. The context is set last, once all names exist.
		ExtendTNameWithJobParams();
		ExtendTNameWithWorkflowParams(iTName);
		{
			try {
				// The part IDs derived while resolving products are handed on, so the inputs are
				// not resolved a second time for parts.
				String [] pids = ExtendTNameWithProductParams();
				ExtendTNameWithPPParams( pids );
			} catch (Throwable ee) {
				ee.printStackTrace();
			}
		}
		updateTemplateContext();
	}

	protected String TaskName() {
		String task = null;
		AT_TTicket ticket = (AT_TTicket)getTicket();
		if( ticket != null ) {
			task = ticket.TaskName();
		}
		return task;
	}

	public PL_TJobParamMonitor getJobParameterMonitor() throws Exception {
		// Needs a proxy provider; with none set this fails.
		return iProxyProvider
				.getResource(PL_TJobParamMonitor.class);
	}

	public T_TSmartNameMonitor getSmartNameMonitor() throws Exception {
		return iProxyProvider
				.getResource(T_TSmartNameMonitor.class);
	}
	
	private static void workflowParameters2TName( Map<String, String> aWfParams, T_TName aTName ) {
		for (Map.Entry<String, String> e : aWfParams.entrySet()) {
			try {
				// The table key is encoded, while the user info keeps the raw name. For example,
				// the parameter "size" is defined under "wfp." plus the encoded "size", with user
				// info "wfp.size". Each parameter has its own try, so one failure does not skip
				// the rest.
				String key = "wfp." + T_TName.Encode(e.getKey());
				aTName
						.Define(key, T_TName.sName, T_TName.sTable);
				aTName.SetCategory(key, "wfp");
				aTName.SetValue(key, e.getValue());
				aTName.SetUserInfo(key, "wfp." + e.getKey());
			} catch (Throwable tt) {
				tt.printStackTrace();
			}
		}
	}	
	
	
	/**
	 * Equality and hash code depend only on the name. For example, two parameters named "out" with
	 * different display names are equal.
	 */
	public static class OutputParameter {
		private String iName;
		private String iDisplayName;
		private String iDescription;
		public OutputParameter(String aName, String aDisplayName, String aDescription) {
			iName = aName;
			iDisplayName = aDisplayName;
			iDescription = aDescription;
		}
		public String getName() {
			return iName;
		}
		public void setName(String iName) {
			this.iName = iName;
		}
		public String getDisplayName() {
			return iDisplayName;
		}
		public void setDisplayName(String aDisplayName) {
			iDisplayName = aDisplayName;
		}
		public String getDescription() {
			return iDescription;
		}
		public void setDescription(String aDescription) {
			iDescription = aDescription;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((iName == null) ? 0 : iName.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			OutputParameter other = (OutputParameter) obj;
			if (iName == null) {
				if (other.iName != null)
					return false;
			} else if (!iName.equals(other.iName))
				return false;
			return true;
		}
		
	}
	
	/**
	 * Stands in for the public parameters model before one is installed. It records publishables
	 * and listeners and replays them into each worker given to installWorker. Once a worker is
	 * set, calls go to the worker.
	 */
	private static class TGFS_TPublicParametersProxy extends TGFS_TPublicParametersModel {

		/**
		 * The current model, the proxy is assigned to.
		 */
		private TGFS_TPublicParametersModel iWorker = null;
		
		/**
		 * Publishable
		 */
		private List<TGFS_IPublishable> iPublishables = new Vector<TGFS_IPublishable>();
		
		/**
		 * List of property change listeners.
		 */
		private List<PropertyChangeListener> iPropertyChangeListeners = null;

		TGFS_TPublicParametersProxy() {
			super();
		}

		
		/**
		 * Installs the worker.
		 * 
		 * @param aModel
		 */
		synchronized void installWorker(TGFS_TPublicParametersModel aModel) {
			// Replacing the worker does not unregister anything from the previous one. The
			// recorded publishables and listeners are replayed into the new one.
			iWorker = aModel;			
			if(iWorker != null ) {
				for(TGFS_IPublishable p: iPublishables ) {
					iWorker.registerPublishable(p);
				}
				if(iPropertyChangeListeners != null ) {
					for( PropertyChangeListener l: iPropertyChangeListeners ) {
						iWorker.addPropertyChangeListener(l);
					}
				}
				// install runs after the replay, so the worker already has every recorded
				// publishable and listener when it installs.
				iWorker.install();
			} else {
				// Installing null discards everything recorded so far.
				iPublishables.clear();
				iPropertyChangeListeners = null;
			}
		}
		
		@Override
		boolean isInstalled() {
			// Without a worker the base model decides whether it is installed.
			return iWorker == null ? super.isInstalled() : iWorker.isInstalled();
		}
		
		@Override
		TGFS_TTicketPublicParametersModel getTicketPublicParametersModel() {
			if( iWorker == null ) {
				return null;
			} else {
				return iWorker.getTicketPublicParametersModel();
			}
		}

		@Override
		public List<TGFS_IPublishable> getRegisteredPublishables() {
			return iWorker == null ? iPublishables : iWorker.getRegisteredPublishables();
		}

		@Override
		public void registerPublishable(TGFS_IPublishable aPublishable) {
			// The proxy list holds each publishable once. The worker still receives every
			// registration call.
			if(!iPublishables.contains(aPublishable)) {
				iPublishables.add(aPublishable);
			}
			if(iWorker != null ) {
				iWorker.registerPublishable(aPublishable);
			}
		}

		@Override
		public void unregisterPublishable(TGFS_IPublishable aPublishable) {
			iPublishables.remove(aPublishable);
			if(iWorker != null ) {
				iWorker.unregisterPublishable(aPublishable);
			}
		}

		@Override
		public AT_TPublicParameter createPublicParameter(	String aName, String aType) {
			if( iWorker == null ) {				
				return super.createPublicParameter(aName, aType);
			} else {
				return iWorker.createPublicParameter(aName, aType);
			}
		}

		@Override
		public String getUniqueParameterName( String aName ) {
			// Without a worker the name is returned unchanged, with no check for uniqueness.
			if( iWorker == null ) {
				return aName;
			} else {
				return iWorker.getUniqueParameterName(aName);
			}			
		}

		@Override
		public String getDefaultGroupID() {
			if( iWorker == null ) {
				return null;
			} else {
				return iWorker.getDefaultGroupID();
			}
		}

		@Override
		public String getDefaultGroupName() {
			if( iWorker == null ) {
				return null;
			} else {
				return iWorker.getDefaultGroupName();
			}
		}

		@Override
		public Icon getDefaultGroupIcon() {
			if( iWorker == null ) {
				return null;
			} else {
				return iWorker.getDefaultGroupIcon();
			}
		}

		@Override
		public AT_TPublicParameter getPublicParameter(	String aName) {
			if( iWorker == null ) {
				return null;
			} else {
				return iWorker.getPublicParameter(aName);
			}
		}

		@Override
		public AT_TPublicParameter setPublicParameter(	String aName, AT_TPublicParameter aParameter) {
			if( iWorker == null ) {
				return null;
			} else {
				return iWorker.setPublicParameter(aName, aParameter);
			}
		}

		@Override
		public synchronized void addPropertyChangeListener(PropertyChangeListener aL) {
			if(iPropertyChangeListeners == null ) {
				iPropertyChangeListeners = new ArrayList<PropertyChangeListener>();
			}
			// The same listener added twice is recorded twice and replayed twice.
			iPropertyChangeListeners.add(aL);
			if( iWorker != null ) {
				iWorker.addPropertyChangeListener(aL);
			}

		}

		@Override
		public synchronized void removePropertyChangeListener(	PropertyChangeListener aL) {
			if(iPropertyChangeListeners != null ) {
				iPropertyChangeListeners.remove(aL);
			}
			if( iWorker != null ) {
				iWorker.removePropertyChangeListener(aL);
			}
		}

		
		@Override
		protected List<PropertyChangeListener> getPropertyChangeListeners() {
			return iWorker == null ? iPropertyChangeListeners : iWorker.getPropertyChangeListeners();
		}

		
	}
}
