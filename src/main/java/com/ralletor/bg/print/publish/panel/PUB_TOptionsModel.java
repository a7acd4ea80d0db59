/*
 * Holds the publish task's launch options and routes each named option to where it is stored: the
 * delivery keys live in a nested DeliveryContact table, the pyramid, output and graphic-engine
 * keys live in the parameters of a nested Pyrout ticket, and all other names live in the top-level
 * options. update() must run before the options are read: it fills in defaults, refreshes the
 * cached site and site-class configuration for the chosen engine, sets or clears output contexts
 * and adds or removes the graphic engines. The cached configuration is then used by
 * isRemoteEngine, setOption("Engine") and getConfigApprovalRoles. OKToLaunch checks the delivery
 * options, and TicketsToLaunch builds the single ticket that is sent.
 */
package com.ralletor.bg.print.publish.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ELaunchException;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModelAdapter;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;
import com.ralletor.bg.print.publish.utils.ConfigClass;
import com.ralletor.bg.print.publish.utils.ConfigInstance;
import com.ralletor.bg.print.publish.utils.PUB_TConstants;
import com.ralletor.bg.print.publish.utils.PUB_TUtils;
import com.dorviza.utl.crypto.secdc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class PUB_TOptionsModel extends TGF_TAbstractOptionsModel {

	/**
	 * Default engine name, used when the configuration server gives no value for an engine key or
	 * the lookup fails.
	 */
	private static final String PACKEDGE = "PACKEDGE";
	final static String sPDFGRAPHICENGINE = "PDFGRAPHICENGINE";
	final static String sPDFSCGRAPHICENGINE = "PDFSCGRAPHICENGINE"; // PDF Soft Check
	final static String sAPGRAPHICENGINE = "APGRAPHICENGINE";
	final static String sLENGRAPHICENGINE = "LENGRAPHICENGINE";

	static final String sLocPrefix1 = "pub.caption.";
	static final String sTaskName = "publish";
	static final String sPageListTaskName = "PublishPagelist";

	/**
	 * Name of the engine whose configuration is cached in iSiteConfig; buildCache compares it with
	 * the current Engine option to decide whether to read the configuration again.
	 */
	private String iSiteName = "";
	private String iSiteClass = "";
	private ConfigClass iSiteClassConfig = null;
	private ConfigInstance iSiteConfig = null;

	public PUB_TOptionsModel() {
		super();
	}

	/**
	 * A null model is passed through as is; any other model is wrapped so that public parameter
	 * names resolve to the nested DeliveryContact and Pyrout storage used by getOption and
	 * setOption.
	 */
	@Override
	public void installPublicParametersModel(final TGFS_TPublicParametersModel pPublicParametersModel) {
		if (pPublicParametersModel == null)
			super.installPublicParametersModel(pPublicParametersModel);
		else
			super.installPublicParametersModel(new PublicParametersModel(pPublicParametersModel));
	}

	public boolean getAllowPublicParameters() {
		return true;
	}

	/**
	 * add all initial data for the option to have a valid ticket
	 */
	private void makeValidTicket() {
		// Every missing option gets a default here, so update can run more than once without
		// changing values the user has already set.
		final String empty = "";
		final AT_TTicket lTicket = (AT_TTicket)M1();

		if (lTicket != null) {
			Hashtable taskInfo = lTicket.TaskInfo();
			taskInfo.put("PICO",Boolean.TRUE);
		}

		Hashtable<String, Object> lOptions = this.getOptions();

		// Delivery Section
		Hashtable lDelivery = (Hashtable)lOptions.get("DeliveryContact");
		// The DeliveryContact table must exist before the getOption and setOption calls below,
		// because Workspace, Project, Folder and ProjectTemplate are read from and written into
		// it.
		if (lDelivery == null) lDelivery = new Hashtable();
		lOptions.put("DeliveryContact", lDelivery);
		if (this.getOption("UserName") == null) this.setOption("UserName", empty);
		Object lPasswordInBlock = this.getOption("Password");
		if (lPasswordInBlock == null) {
			lPasswordInBlock = empty;
			this.setOption("Password", lPasswordInBlock);
		}
		// Only a plain String is encrypted and wrapped in a BG_TDataBlock; a value that is already
		// a data block is left alone, so later calls do not encrypt it twice.
		if (lPasswordInBlock instanceof String)
			this.setOption("Password", new BG_TDataBlock(secdc.encrypt((String)lPasswordInBlock)));
		if (this.getOption("SmartPassword") == null)
			this.setOption("SmartPassword", empty);
		if (this.getOption("UseSmartPassword") == null)
			this.setOption("UseSmartPassword", Boolean.FALSE);
		if (this.getOption("Workspace") == null)
			this.setOption("Workspace", empty);
		if (this.getOption("Project") == null)
			this.setOption("Project", empty);
		if (this.getOption("Folder") == null)
			this.setOption("Folder", empty);
		if (this.getOption("DocumentName") == null)
			this.setOption("DocumentName", empty);
		if (this.getOption("DocumentDescription") == null)
			this.setOption("DocumentDescription", empty);
		if (this.getOption("ProjectTemplate") == null)
			this.setOption("ProjectTemplate", empty);

		// Publish Section
		if (this.getOption("OutputType") == null)
			this.setOption("OutputType", "AllApproved");

		// Approval Section
		if (this.getOption("RequestDueDate") == null)
			this.setOption("RequestDueDate", Boolean.TRUE);
		if (this.getOption("AnnotationsReportSpec") == null)
			this.setOption("AnnotationsReportSpec", "<fileurl/>/< file/>.html");
		if (this.getOption("UploadDocumentAnnotations") == null)
			this.setOption("UploadDocumentAnnotations", Boolean.FALSE);

		// Output Parameters
		if (lTicket != null && lTicket.GetToken2WorkflowParameterMap() == null) {
			// Parameters for sub-tokens.
			Hashtable lParameterMap = new Hashtable(1);
			lParameterMap.put("DocumentVersionID", "");
			lTicket.SetToken2WorkflowParameterMap(lParameterMap);
		}
	}

	/**
	 * Declares one output parameter, DocumentVersionID, with a translated label and description;
	 * it matches the key that makeValidTicket puts in the ticket's parameter map.
	 */
	protected Collection<? extends OutputParameter> getOutputParameters() {
		// Parameters for sub-tokens.
		final Collection<OutputParameter> lParameters = new ArrayList<OutputParameter>(1);
		lParameters.add(new OutputParameter(
				"DocumentVersionID",
				Loc.translate("pub.tokenparameter.DocVersionID"),
				Loc.translate("pub.tokenparameter.description.DocVersionID")
				));
		return lParameters;
	}


	@Override
	public boolean OKToLaunch() throws Exception {
		final Object lProjectObj = this.getOption("Project");
		// The cast assumes Project is stored as a String; a value that is null or only whitespace
		// stops the launch.
		if (lProjectObj == null || ((String)lProjectObj).trim().length() == 0) {
			throw new TGFS_ELaunchException(Loc.translate("pub.error.ProjectMustNotEmpty"));
		}
		if (lProjectObj.equals(this.getOption("ProjectTemplate"))) {
			throw new TGFS_ELaunchException(Loc.translate("pub.error.ProjectMustNotBeSameAsProjectTemplate"));
		}
		final Object lDocumentNameObj = this.getOption("DocumentName");
		if (lDocumentNameObj != null) { 
			final BG_TFileInfo[] lInputs = getInputs();
			// The name check applies only when there is more than one input, and only the first
			// input's file type is looked at; if that type is CDI_bitmap or TIFF, the check is
			// skipped.
			if (lInputs != null && lInputs.length > 1) {
				final String lFileTypeString = lInputs[0].GetFileType();
				if (!"CDI_bitmap".equals(lFileTypeString) && !"TIFF".equals(lFileTypeString)) {
					// verify the DocumentName
					final String lFileNameString = (String)lDocumentNameObj;
					if (lFileNameString.trim().length() > 0) {
						// when not using a template-name an exception should be thrown
						if (T_TName.IsFullyResolved(lFileNameString)) {
							throw new TGFS_ELaunchException(Loc.translate("pub.error.NoUniqueDocumentName"));
						}
					}
				}
			}
		}
		return super.OKToLaunch();
	}

	/**
	 * method so that the panel knows which parameters are selected.
	 */
	public void update() {
		// Order matters: defaults and the DeliveryContact table must exist before buildCache reads
		// Engine, and forceOutputContexts reads the RequestApproval option.
		this.makeValidTicket();
		this.buildCache();
		this.forceOutputContexts();
		this.updateGraphicEngineForQA();
	}

	/**
	 * Fills in the graphic engines when debugging is enabled, removes them otherwise.
	 */
	private void updateGraphicEngineForQA() {
		// Both branches work on the current Pyrout parameters; when the ticket's debug check
		// fails, all four engine keys are removed, so they are not kept on the ticket.
		boolean lCheckDebug = M1() != null && ((AT_TTicket)(M1())).CheckDebug(128L, 3L);
		if (lCheckDebug) {
			Hashtable lPyroutOptions = getPyroutOptions();
			// The PDF engine is set before PDF Soft Check, so a missing Soft Check value can take
			// the PDF value.
			updateGraphicEngineForPDF(lPyroutOptions);
			updateGraphicEngineForPDFSC(lPyroutOptions);
			updateGraphicEngineForAP(lPyroutOptions);
			updateGraphicEngineForLEN(lPyroutOptions);
		} else {
			Hashtable lPyroutOptions = getPyroutOptions();
			lPyroutOptions.remove(PUB_TOptionsModel.sPDFGRAPHICENGINE);
			lPyroutOptions.remove(PUB_TOptionsModel.sPDFSCGRAPHICENGINE);
			lPyroutOptions.remove(PUB_TOptionsModel.sAPGRAPHICENGINE);
			lPyroutOptions.remove(PUB_TOptionsModel.sLENGRAPHICENGINE);
		}
	}

	/**
	 * Set the graphic engine for PDF Soft Check
	 * @param pPyroutOptions
	 */
	private void updateGraphicEngineForPDFSC(Hashtable pPyroutOptions) {
		String lGraphicEngineName = null;
		// If no Soft Check engine is stored, the PDF engine value is copied in. Either value equal
		// to ARTPROPLUS is then rewritten to ARTPROPLUSOLD; for example, a PDF engine of
		// ARTPROPLUS gives a Soft Check engine of ARTPROPLUSOLD.
		String lOldGraphicEngineName = (String)pPyroutOptions.get(PUB_TOptionsModel.sPDFSCGRAPHICENGINE);
		if (lOldGraphicEngineName == null) {
			lOldGraphicEngineName = (String)pPyroutOptions.get(PUB_TOptionsModel.sPDFGRAPHICENGINE);
			if (lOldGraphicEngineName != null) {
				pPyroutOptions.put(PUB_TOptionsModel.sPDFSCGRAPHICENGINE, lOldGraphicEngineName);
			}
		}
		if (lOldGraphicEngineName != null) {
			if (lOldGraphicEngineName.equals("ARTPROPLUS")) {
				pPyroutOptions.put(PUB_TOptionsModel.sPDFSCGRAPHICENGINE, "ARTPROPLUSOLD");
			}
		} else {
			// cfs
			CFS_TProxy lProxy = GetProxyProvider().GetConfigServerProxy();
			try {
				lGraphicEngineName = (String) lProxy.Get("/Resources/Viewer/ViewEngine/PDFSC");
			} catch (CFS_TProxy.CFS_EValueNotSet e) {
				lGraphicEngineName = null;
			} catch (Exception e) {
				lGraphicEngineName = null;
				e.printStackTrace();
			} finally {
				// The finally block gives PACKEDGE in every failure case: the key is not set, the
				// value is null, or the lookup or cast throws.
				if (lGraphicEngineName == null) {
					// default
					lGraphicEngineName = PUB_TOptionsModel.PACKEDGE;
				}
			}
			pPyroutOptions.put(PUB_TOptionsModel.sPDFSCGRAPHICENGINE,
					lGraphicEngineName);
		}
	}

	/**
	 * Set the graphic engine for PDF
	 * @param pPyroutOptions
	 */
	private void updateGraphicEngineForPDF(Hashtable pPyroutOptions) {
		String lGraphicEngineName = null;
		String lOldGraphicEngineName = (String)pPyroutOptions.get(PUB_TOptionsModel.sPDFGRAPHICENGINE);
		// A stored engine is kept as is, except that ARTPROPLUS is rewritten to ARTPROPLUSOLD. The
		// configuration server is asked only when no engine is stored.
		if (lOldGraphicEngineName == null) {
			// cfs
			CFS_TProxy lProxy = GetProxyProvider().GetConfigServerProxy();
			try {
				lGraphicEngineName = (String) lProxy.Get("Resources/Viewer/ViewEngine/PDF");
			} catch (CFS_TProxy.CFS_EValueNotSet e) {
				lGraphicEngineName = null;
			} catch (Exception e) {
				lGraphicEngineName = null;
				e.printStackTrace();
			} finally {
				if (lGraphicEngineName == null) {
					// default
					lGraphicEngineName = PUB_TOptionsModel.PACKEDGE;
				}
			}
			pPyroutOptions.put(PUB_TOptionsModel.sPDFGRAPHICENGINE,
					lGraphicEngineName);
		} else if (lOldGraphicEngineName.equals("ARTPROPLUS")) {
			pPyroutOptions.put(PUB_TOptionsModel.sPDFGRAPHICENGINE, "ARTPROPLUSOLD");
		}
	}

	/**
	 * Works like the PDF case for the CDI_bitmap viewer key, but has no ARTPROPLUS rewrite; a
	 * stored value is never changed.
	 */
	private void updateGraphicEngineForLEN(Hashtable pPyroutOptions) {
		String lGraphicEngineName = null;
		String lOldGraphicEngineName = (String)pPyroutOptions.get(PUB_TOptionsModel.sLENGRAPHICENGINE);
		if (lOldGraphicEngineName == null) {
			// cfs
			CFS_TProxy lProxy = GetProxyProvider().GetConfigServerProxy();
			try {
				lGraphicEngineName = (String) lProxy.Get("Resources/Viewer/ViewEngine/CDI_bitmap");
			} catch (CFS_TProxy.CFS_EValueNotSet e) {
				lGraphicEngineName = null;
			} catch (Exception e) {
				lGraphicEngineName = null;
				e.printStackTrace();
			} finally {
				if (lGraphicEngineName == null) {
					// default
					lGraphicEngineName = PUB_TOptionsModel.PACKEDGE;
				}
			}
			pPyroutOptions.put(PUB_TOptionsModel.sLENGRAPHICENGINE,
					lGraphicEngineName);
		}
	}

	/**
	 * Same pattern for the ArtP viewer key: a stored value is kept, otherwise the configured value
	 * is used, with PACKEDGE as the fallback.
	 */
	private void updateGraphicEngineForAP(Hashtable pPyroutOptions) {
		String lGraphicEngineName = null;
		String lOldGraphicEngineName = (String)pPyroutOptions.get(PUB_TOptionsModel.sAPGRAPHICENGINE);
		if (lOldGraphicEngineName == null) {
			// cfs
			CFS_TProxy lProxy = GetProxyProvider().GetConfigServerProxy();
			try {
				lGraphicEngineName = (String) lProxy.Get("Resources/Viewer/ViewEngine/ArtP");
			} catch (CFS_TProxy.CFS_EValueNotSet e) {
				lGraphicEngineName = null;
			} catch (Exception e) {
				lGraphicEngineName = null;
				e.printStackTrace();
			} finally {
				if (lGraphicEngineName == null) {
					// default
					lGraphicEngineName = PUB_TOptionsModel.PACKEDGE;
				}
			}
			pPyroutOptions.put(PUB_TOptionsModel.sAPGRAPHICENGINE,
					lGraphicEngineName);
		}
	}

	public boolean IsOutputSectionDisabled() {
		return true;
	}

	/**
	 * Forces the output contexts when approval is requested, clears them otherwise.
	 */
	private void forceOutputContexts() {
		AT_TTicket lTicket = (AT_TTicket)this.M1();
		if (lTicket == null) {
			return;
		}
		// A missing RequestApproval option counts as false, so the output contexts are cleared.
		Boolean lRequestApproval = (Boolean)this.getOption("RequestApproval");
		if (lRequestApproval != null && lRequestApproval.booleanValue()) {
			PUB_TUtils.forceOutputContexts(lTicket);
		} else {
			PUB_TUtils.clearOutputContexts(lTicket);
		}
	}


	/**
	 * method used when launching the ticket to the task.
	 */
	public void launch() {
		// make output-contexts when they are required
		this.forceOutputContexts();
	}


	/**
	 * Assumes the DeliveryContact table exists; makeValidTicket creates it.
	 */
	private Object getDeliveryOption(String pName) {
		return ((Hashtable)getOptions().get("DeliveryContact")).get(pName);
	}

	Vector getApprovalPersons() {
		return (Vector)getOptions().get("ApprovalPersons");
	}

	/**
	 * Returns an empty vector until buildCache has loaded a site configuration for a non-empty
	 * engine; after that it returns the two approval role constants.
	 */
	Vector getConfigApprovalRoles() {
		Vector lRoles = new Vector(2);
		if (iSiteConfig == null) {
			return lRoles;
		}
		lRoles.addElement(PUB_TConstants.sObligated);
		lRoles.addElement(PUB_TConstants.sInformative);
		return lRoles;
	}


	private void guessLoadLevel(AT_TTicket pTicket) {
		boolean lIsPyroutRequired = this.isPyroutRequired(pTicket);
		// A ticket whose Pyrout output is required gets load level 0; any other ticket gets -60.
		int lLoadLevel = -60;
		if (lIsPyroutRequired) {
			lLoadLevel = 0;
		}
		pTicket.SetLoadLevel(lLoadLevel);
	}


	public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] pInputs, AT_TTicket pTicket, TGFS_ITaskLaunchOptionsModel pLaunchModel) {
		AT_TTicket[] lTicketsToLaunch = null;
		// Returns null when there are no inputs. Otherwise it returns one ticket built from the
		// given one, with the load level set from its Pyrout parameters, and its input list
		// replaced by the URLs of all inputs, in the same order.
		if (pInputs != null && pInputs.length >= 1) {

			// One ticket, with all inputs.
			lTicketsToLaunch = new AT_TTicket[1];
			lTicketsToLaunch[0] = (AT_TTicket) UTL_TObjectCopier.Copy(pTicket);
			this.guessLoadLevel(lTicketsToLaunch[0]);

			// Add inputs to ticket.
			Vector lTicketInputs = lTicketsToLaunch[0].Inputs();
			lTicketInputs.removeAllElements();
			lTicketInputs.ensureCapacity(pInputs.length);

			for (int t = 0, lCount = pInputs.length; t < lCount; t++) {
				lTicketInputs.addElement(pInputs[t].GetURL());
			}
		}
		return lTicketsToLaunch;
	}


	private Object setEngine(String pNewEngineName) {
		final Object lOldEngineName = setDeliveryOption("Engine", pNewEngineName);
		// The configuration cache is rebuilt only when the engine actually changes or was not set
		// before; the old value is returned so that setOption can report the change.
		if (lOldEngineName == null || (!lOldEngineName.equals(pNewEngineName))) {
			buildCache();
		}
		return lOldEngineName;
	}


	private Object setDeliveryOption(String pName, Object pValue) {
		return ((Hashtable)getOptions().get("DeliveryContact")).put(pName, pValue);
	}


	private Hashtable getPyroutOptions() {
		Hashtable<String, Object> lOptions = getOptions();
		AT_TTicket lPyroutTicket = (AT_TTicket)lOptions.get("Pyrout");
		// Without a Pyrout ticket, a new empty table is returned and not stored anywhere. Reads
		// from it give null and writes to it are lost.
		Hashtable lPyroutOptions = lPyroutTicket == null ? new Hashtable() : lPyroutTicket.Parameters();
		return lPyroutOptions;
	}


	@Override
	public Object getOption(String pName) {
		// The routing here must match setOption and PublicParametersModel.getPrefixedOptionName; a
		// key added to one of them must be added to the others.
		if (pName.equals("Engine")) {
			return this.getDeliveryOption(pName);
		} else if (pName.equals("Workspace")) {
			return this.getDeliveryOption(pName);
		} else if (pName.equals("Project")) {
			return this.getDeliveryOption(pName);
		} else if (pName.equals("Folder")) {
			return this.getDeliveryOption(pName);
		} else if (pName.equals("ProjectTemplate")) {
			return this.getDeliveryOption(pName);
		} else if (pName.equals("CreatePyramid")) {
			return this.getPyroutOptions().get(pName);
		} else if (pName.equals("AutoPyrResolution")) {
			return this.getPyroutOptions().get(pName);
		} else if (pName.equals("PyrResolution")) {
			return this.getPyroutOptions().get(pName);
		} else if (pName.equals("PyrResolutionunit")) {
			return this.getPyroutOptions().get(pName);
		} else if (pName.equals("PyrAntiAlias")) {
			return this.getPyroutOptions().get(pName);
		} else if (pName.equals("PDFOutTicketName")) {
			return this.getPyroutOptions().get(pName);
		} else if (pName.equals("OutputMode")) {
			return this.getPyroutOptions().get(pName);
		} else if (pName.equals("DownloadEnabled")) {
			return this.getPyroutOptions().get(pName);
		} else if (pName.equals("AutoFilmSet")) {
			return this.getPyroutOptions().get(pName);
		} else if (pName.equals(PUB_TOptionsModel.sPDFGRAPHICENGINE) ||
					pName.equals(PUB_TOptionsModel.sPDFSCGRAPHICENGINE) ||
					pName.equals(PUB_TOptionsModel.sAPGRAPHICENGINE) ||
					pName.equals(PUB_TOptionsModel.sLENGRAPHICENGINE)) {
			return this.getPyroutOptions().get(pName);
		} else {
			return getOptions().get(pName);
		}
	}

	@Override
	public Object setOption(String pName, Object pValue) {
		// lOldValue starts as the new value, so if nothing is stored (options table is null) no
		// event is fired.
		Object lOldValue = pValue;
		boolean lSet = false;

		if (pName.equals("Engine")) {
			lOldValue = this.setEngine((String)pValue);
			lSet = true;
			// Runs after setEngine has rebuilt the cache, so it checks the new engine's site
			// configuration. A remote engine forces CreatePyramid off and DownloadEnabled on, and
			// each nested setOption call fires its own event.
			if (isRemoteEngine()) {
				this.setOption("CreatePyramid", Boolean.FALSE);
				this.setOption("DownloadEnabled", Boolean.TRUE);
			}
		}

		if (pName.equals("Workspace") ||
			pName.equals("Project") ||
			pName.equals("Folder") ||
			pName.equals("ProjectTemplate")) {
			lOldValue = this.setDeliveryOption(pName, pValue);
			lSet = true;
		}

		if (pName.equals("CreatePyramid") ||
			pName.equals("AutoPyrResolution") ||
			pName.equals("PyrResolution") ||
			pName.equals("PyrResolutionunit") ||
			pName.equals("PyrAntiAlias") ||
			pName.equals("AutoFilmSet")) {
			Hashtable lOptions = this.getPyroutOptions();
			lOldValue = lOptions.put(pName, pValue);
			lSet = true;
		}

		if (pName.equals("PDFOutTicketName") ||
			pName.equals("OutputMode") ||
			pName.equals("DownloadEnabled")) {
			Hashtable lOptions = this.getPyroutOptions();
			lOldValue = lOptions.put(pName, pValue);
			lSet = true;
		}

		if (pName.equals(PUB_TOptionsModel.sPDFGRAPHICENGINE) ||
			pName.equals(PUB_TOptionsModel.sPDFSCGRAPHICENGINE) ||
			pName.equals(PUB_TOptionsModel.sAPGRAPHICENGINE) ||
			pName.equals(PUB_TOptionsModel.sLENGRAPHICENGINE)) {
			Hashtable lOptions = this.getPyroutOptions();
			lOldValue = lOptions.put(pName, pValue);
			lSet = true;
		}

		if (!lSet) {
			Map lOptions = getOptions();
			if (lOptions != null) {
				lOldValue = lOptions.put(pName, pValue);
			}
		}

		// Compares by reference: storing an equal but distinct object still fires an event, while
		// storing the same instance again does not.
		if (lOldValue != pValue) {
			this.firePropertyChange(pName, lOldValue, pValue);
		}

		return lOldValue;
	}


	private static class PublicParametersModel extends TGFS_TPublicParametersModelAdapter {

		public PublicParametersModel(TGFS_TPublicParametersModel pSource) {
			super(pSource, "");
		}

		@Override
		protected String getPrefixedOptionName(String pName) {
			if ("Engine".equals(pName) ||
				"Workspace".equals(pName) ||
				"Project".equals(pName) ||
				"Folder".equals(pName) ||
				"ProjectTemplate".equals(pName)) {
				return "DeliveryContact/" + pName;
			}
			if ("CreatePyramid".equals(pName) ||
				"AutoPyrResolution".equals(pName) ||
				"PyrResolution".equals(pName) ||
				"PyrResolutionunit".equals(pName) ||
				"PyrAntiAlias".equals(pName) ||
				"PDFOutTicketName".equals(pName) ||
				"OutputMode".equals(pName) ||
				"DownloadEnabled".equals(pName) ||
				"AutoFilmSet".equals(pName)) {
				return "Pyrout[AT_TTicket]/" + pName;
			}
			return super.getPrefixedOptionName(pName);
		}

	}
	
	/**
	 * Check the Pyrout parameters of the given ticket if the user want to export the result as PDF
	 * @param pTicket
	 * @return true if the PDF result has to be sent to the connector
	 */
	boolean isPyroutRequired(final AT_TTicket pTicket) {
		Hashtable lTicketParameters = pTicket.Parameters();
		AT_TTicket lPyroutTicket = (AT_TTicket)lTicketParameters.get("Pyrout");
		if (lPyroutTicket == null) {
			return false;
		}
		
		Hashtable lPyroutParameters = lPyroutTicket.Parameters();

		// Missing values take their defaults: CreatePyramid is true and OutputMode is the PDF
		// mode. For example, CreatePyramid false, DownloadEnabled true and no OutputMode gives
		// true, while a missing DownloadEnabled counts as false.
		Boolean lCreatePyramid = (Boolean)lPyroutParameters.get("CreatePyramid");
		if (lCreatePyramid == null) {
			lCreatePyramid = Boolean.TRUE;	// The default value
		}
		Boolean lDownloadEnabled = (Boolean)lPyroutParameters.get("DownloadEnabled");
		Integer lOutputMode = (Integer)lPyroutParameters.get("OutputMode");
		if (lOutputMode == null) {
			lOutputMode = PUB_TConstants.sOutputPDF;
		}
	
		return lCreatePyramid ||
				( Boolean.TRUE.equals(lDownloadEnabled)  &&  lOutputMode.equals(PUB_TConstants.sOutputPDF) );
	}
	
	// Lazy cache
	private void buildCache() {
		try {
			// A blank or missing Engine resets the whole cache to empty. Because iSiteName is then
			// "", the comparison below matches and nothing is read.
			String lEngine = (String)getDeliveryOption("Engine");
			if (lEngine == null || lEngine.length() <= 0) {
				lEngine = "";
				iSiteName = "";
				iSiteClass = "";
				iSiteConfig = null;
				iSiteClassConfig = null;
			}
			// The site configuration is read again only when the engine name changes; the site
			// class is read again only when the class it names changes, so switching between two
			// sites of the same class keeps the class configuration.
			if ( ! lEngine.equals(iSiteName)) {
				iSiteName = lEngine;
				iSiteConfig = readSiteConfig(lEngine);
				String lSiteClass = null;
				if (iSiteConfig != null) {
					lSiteClass = iSiteConfig.getSiteClass();
				}
				// An empty class sets iSiteClass to "" first, so the check below matches and no
				// class configuration is read.
				if (lSiteClass == null || lSiteClass.length() <= 0) {
					lSiteClass = "";
					iSiteClass = lSiteClass;
					iSiteClassConfig = null;
				}
				if ( ! lSiteClass.equals(iSiteClass)) {
					iSiteClass = lSiteClass;
					iSiteClassConfig = readSiteClassConfig(iSiteClass);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Whatever happened above, iSiteClassConfig is never null after this.
		if (iSiteClassConfig == null) {
			iSiteClassConfig = new ConfigClass(null); // avoid needs to test for null
		}
	}

	
	/**
	 * @return true when the cached site configuration has a connector URL set
	 */
	boolean isRemoteEngine() {
		// Depends on buildCache having run for the current engine; a site with no configuration
		// counts as local.
		if (iSiteConfig == null) {
			return false;
		}
		final String lConnectorURL = iSiteConfig.getConnectorURL();
		return (lConnectorURL != null);
	}


	
	/**
	 * Returns null when the read throws; the exception is printed, not passed on.
	 */
	private ConfigInstance readSiteConfig(String pSiteName) {
		ConfigInstance pi = null;
		try {
			pi = ConfigInstance.readFromCFS(Finder.getConfigServer(), pSiteName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pi;
	}

	/**
	 * Returns null when the read fails; buildCache then puts an empty ConfigClass in its place.
	 */
	private ConfigClass readSiteClassConfig(String pSiteClassName) {
		ConfigClass pc = null;
		try {
			pc = ConfigClass.readFromCFS(Finder.getConfigServer(), pSiteClassName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pc;
	}



}
