package com.ralletor.bg.pack.tools.pyramidfileconverter.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.util.Vector;

/**
 * Defaults come from the config server when a key is unset, and the graphic engine keys are kept
 * only under the ticket's debug flags.
 */
public class PYR_TScopeViewerOptionsModel extends TGF_TAbstractOptionsModel {
	private static final String PACKEDGE = "PACKEDGE";
	static final String sAutoFilmSet = "AutoFilmSet";

	static final String sMergeSimilarInks = "MergeSimilarInks"; //$NON-NLS-1$

	static final String sPDFGRAPHICENGINE = "PDFGRAPHICENGINE";//tgcomponent
															   //parameter name

	static final String sPDFSCGRAPHICENGINE = "PDFSCGRAPHICENGINE"; //tgcomponent
																	//parameter
																	//name

	static final String sLENGRAPHICENGINE = "LENGRAPHICENGINE"; //tgcomponent
																//parameter
																//name

	static final String sAPGRAPHICENGINE = "APGRAPHICENGINE"; //tgcomponent
															  //parameter name

	@Override
	public boolean getAllowPublicParameters() {
		return true;
	}

	@Override
	public void update() {
		//check that all keys exist in the options table. If not, assign a default value
		Boolean lDefaultFlag = (Boolean) getOptions().get(sMergeSimilarInks);
		// A missing value is read from the config server; an unset key, a null, a non-Boolean
		// value or any other error all end in FALSE through the finally block.
		if (lDefaultFlag == null) {
			final CFS_TProxy lProxy = GetProxyProvider()
					.GetConfigServerProxy();
			try {
				final Object lO = lProxy
						.Get("Resources/Viewer/MergeSimilarInks");//$NON-NLS-1$
				if (lO != null)
					lDefaultFlag = (Boolean) lO;
			} catch (CFS_TProxy.CFS_EValueNotSet lE) {
				// ignore
				// we only have to catch the kind of exception, no need to print the stack
			} catch (Exception lE) {
				lE.printStackTrace();
			} finally {
				if (lDefaultFlag == null)
					lDefaultFlag = Boolean.FALSE;
			}
			getOptions().put(sMergeSimilarInks, lDefaultFlag);
		}
		// Runs on every update, so the engine keys are added or removed each time.
		updateGraphicsEngineForQA();

	}

	private void updateGraphicsEngineForQA() {
		AT_TTicket lTicket = (AT_TTicket) M1();
		// the graphic engine options are only kept when the ticket's debug flags are set
		if(lTicket.CheckDebug(128L, 3L)){
			// PDF must be resolved before PDFSC, since PDFSC copies the PDF value when it has none
			// of its own.
			updateGraphicEngineForPDF();
			updateGraphicEngineForPDFSC();
			updateGraphicEngineForAP();
			updateGraphicEngineForLEN();
		}else{
			// Without the debug flags the four engine keys are removed, not defaulted, so they are
			// absent from the options.
			getOptions().remove(sPDFGRAPHICENGINE);
			getOptions().remove(sPDFSCGRAPHICENGINE);
			getOptions().remove(sAPGRAPHICENGINE);
			getOptions().remove(sLENGRAPHICENGINE);
		}
	}

	private void updateGraphicEngineForLEN() {
		String lDefaultValue = (String) getOptions().get(sLENGRAPHICENGINE);
		// The config server value comes first, then PACKEDGE; the AP and PDF engines use the same
		// fallback.
		if (lDefaultValue == null) {
			final CFS_TProxy lProxy = GetProxyProvider()
					.GetConfigServerProxy();
			try {
				final Object lO = lProxy
						.Get("/Resources/Viewer/ViewEngine/CDI_bitmap");//$NON-NLS-1$
				if (lO != null)
					lDefaultValue = (String) lO;

			} catch (CFS_TProxy.CFS_EValueNotSet lE) {
				// ignore
				// we only have to catch the kind of exception, no need to print the stack
			} catch (Exception lE) {
				lE.printStackTrace();
			} finally {
				if (lDefaultValue == null)
					lDefaultValue = PACKEDGE;
			}
			getOptions().put(sLENGRAPHICENGINE, lDefaultValue);
		}
	}

	private void updateGraphicEngineForAP() {
		String lDefaultValue = (String) getOptions().get(sAPGRAPHICENGINE);
		if (lDefaultValue == null) {
			final CFS_TProxy lProxy = GetProxyProvider()
					.GetConfigServerProxy();
			try {
				final Object lO = lProxy
						.Get("/Resources/Viewer/ViewEngine/ArtP");//$NON-NLS-1$
				if (lO != null)
					lDefaultValue = (String) lO;

			} catch (CFS_TProxy.CFS_EValueNotSet lE) {
				// ignore
				// we only have to catch the kind of exception, no need to print the stack
			} catch (Exception lE) {
				lE.printStackTrace();
			} finally {
				if (lDefaultValue == null)
					lDefaultValue = PACKEDGE;
			}
			getOptions().put(sAPGRAPHICENGINE, lDefaultValue);
		}
	}

	private void updateGraphicEngineForPDFSC() {
		// Example: PDF holds "ARTPROPLUS" and PDFSC is unset. The PDF update has already turned
		// PDF into "ARTPROPLUSOLD", PDFSC copies that, and no further switch occurs.
		String lDefaultValue = (String) getOptions().get(sPDFSCGRAPHICENGINE);
		if (lDefaultValue == null) {
			lDefaultValue = (String) getOptions().get(sPDFGRAPHICENGINE);
			if (lDefaultValue != null)
				getOptions().put(sPDFSCGRAPHICENGINE, lDefaultValue);
		}
		// Still null only when neither PDFSC nor PDF has a value; then the config server, and
		// finally PACKEDGE, give the default.
		if (lDefaultValue == null) {
			final CFS_TProxy lProxy = GetProxyProvider()
					.GetConfigServerProxy();
			try {
				final Object lO = lProxy
						.Get("/Resources/Viewer/ViewEngine/PDFSC");//$NON-NLS-1$
				if (lO != null)
					lDefaultValue = (String) lO;

			} catch (CFS_TProxy.CFS_EValueNotSet lE) {
				// ignore
				// we only have to catch the kind of exception, no need to print the stack
			} catch (Exception lE) {
				lE.printStackTrace();
			} finally {
				if (lDefaultValue == null)
					lDefaultValue = PACKEDGE;
			}
			getOptions().put(sPDFSCGRAPHICENGINE, lDefaultValue);
		} else if (lDefaultValue.equals("ARTPROPLUS"))
			getOptions().put(sPDFSCGRAPHICENGINE,
					"ARTPROPLUSOLD");// switch to the old ProPlus version
	}

	private void updateGraphicEngineForPDF() {
		String lDefaultValue = (String) getOptions().get(sPDFGRAPHICENGINE);
		// The switch to "ARTPROPLUSOLD" applies only to a value already stored, never to one just
		// read from the config server; repeated updates leave "ARTPROPLUSOLD" as is.
		if (lDefaultValue == null) {
			final CFS_TProxy lProxy = GetProxyProvider()
					.GetConfigServerProxy();
			try {
				final Object lO = lProxy
						.Get("/Resources/Viewer/ViewEngine/PDF");//$NON-NLS-1$
				if (lO != null)
					lDefaultValue = (String) lO;

			} catch (CFS_TProxy.CFS_EValueNotSet lE) {
				// ignore
				// we only have to catch the kind of exception, no need to print the stack
			} catch (Exception lE) {
				lE.printStackTrace();
			} finally {
				if (lDefaultValue == null)
					lDefaultValue = PACKEDGE;
			}
			getOptions().put(sPDFGRAPHICENGINE, lDefaultValue);
		} else if (lDefaultValue.equals("ARTPROPLUS"))
                   getOptions().put(sPDFGRAPHICENGINE,
					"ARTPROPLUSOLD");// switch to the old ProPlus version
	}

	public boolean IsOutputSectionDisabled() {
		return true;
	}

	// overiden methods from superclasses
	@Override
	public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] aInputs,
			AT_TTicket aRef, TGFS_ITaskLaunchOptionsModel aModel) {
		//
		// Force the ticket to have all inputs of the TfileInfo array
		//
		if ((aInputs == null) || (aInputs.length < 1))
			return null;
		//create a local object copy to avoid to modify the input argument aRef
		AT_TTicket[] lTickets = new AT_TTicket[1];
		final AT_TTicket lTicket = (AT_TTicket) UTL_TObjectCopier.Copy(aRef);
		lTickets[0] = lTicket;
		Vector lInputs = lTicket.Inputs();
		lInputs.clear();
		// Pre-sizes the vector for all inputs; otherwise this matches
		// PYR_TOptionsModel.TicketsToLaunch: null for no inputs, and aRef is left unchanged.
		lInputs.ensureCapacity(aInputs.length);
		for (BG_TFileInfo file : aInputs)
			lInputs.add(file.GetURL());
		return lTickets;
	}

	/**
	 * Unlike PYR_TOptionsModel.setOption, no property change is fired here.
	 */
	public Object setOption(String aKey, Object aObj) {
		final Object lReturn = getOptions().put(aKey, aObj);
		return lReturn;
	}

	public Object getOption(String aKey) {
		if (sAutoFilmSet.equals(aKey)) {
			//Here we force a value of aKey in the options table: TRUE when not set
			Object lReturn = getOptions().get(aKey);
			// Reading AutoFilmSet stores TRUE when it is missing, so a get can change the options
			// table.
			if (lReturn == null) {
				lReturn = Boolean.TRUE;
				getOptions().put(aKey, Boolean.TRUE);//force a value if not setup
			}
			return lReturn;
		} else
			return getOptions().get(aKey);
	}

}
