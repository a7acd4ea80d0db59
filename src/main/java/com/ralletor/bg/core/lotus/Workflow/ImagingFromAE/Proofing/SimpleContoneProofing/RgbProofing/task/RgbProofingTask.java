/*
 * Drives an RGB proof job: for each job part of the ticket it builds the JDF from the ticket
 * input, adds the proof color settings and submits the JDF if it could be created. The proof uses
 * the fixed Linear color strategy. The selected input inks are passed with their CMYK values to
 * the CMS proxy, and its answer becomes the output inks, while the inks of the strategy's
 * destination profile become the ink set. The CMS proxy is borrowed from the resource pool for
 * these queries and returned in a finally block, and anti-aliasing from the ticket is checked
 * last.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.SimpleContoneProofing.RgbProofing.task;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingException;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TManager;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TResourcePool;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.jdf.IE_TJDFHandler;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.SimpleContoneProofing.task.SimpleContoneProofingTask;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Hashtable;
import java.util.Vector;

public class RgbProofingTask extends SimpleContoneProofingTask {
	
	public RgbProofingTask(PM_TResourcePool iPMResourcePool, PM_TManager iPMManager) {
		super(iPMResourcePool, iPMManager);
	}
	
	/**
	 * Returns 127 when the JDF of a job part was created and submitted and 2 otherwise; the status
	 * is reassigned on each pass, so the returned value comes from the last job part. Any
	 * exception ends the loop, is reported as an ERROR message and yields 2.
	 */
	public int Execute(AT_TTicket iImagingTicket) throws Exception {
		int iStatus = 2 ;
		
		this.iImagingTicket = iImagingTicket ;
		try {
			initializeComponents() ;
			
			// Defaults go into the ticket parameters once, after component setup and before any
			// job part is converted.
			setDefaultParameters() ;
			
			// Run on each job part
			for (int i = 0 ; i < iTicketInputs.size() ; i++) {
				ticket2JDFFromAE(iTicketInputs.elementAt(i), false) ;
				
				// Must run after ticket2JDFFromAE, because it adds proof settings to the JDF
				// process built for this job part.
				ticket2JDFProof() ;
				
				if (createJDF()){
					submitJDFWithPriority(iEndTaskInWarning,null) ;
					iStatus = 127 ;
				} else
					iStatus = 2 ;
			}
		} catch (ImagingException e) {
			if (e.containsParameters())
				AddMessage("ERROR",e.getMessage(),e.getParameters()) ;
			else
				AddMessage("ERROR",e.getMessage()) ;
			
			iStatus = 2 ;
		} catch (Exception e) {
			Log(e) ;
			AddMessage("ERROR","Imaging.Exception",e.getMessage()) ;
			iStatus = 2 ;
		}
		
		return iStatus ;
	}
	
	private final void ticket2JDFProof() throws Exception {
		String				sColorManagementStrategy = "Linear" ;
		CMS_TProxy 		  	cmsProxy ;
		CMSUtils			cmsUtils ;
		
		setInfoForGraphicsXMP(false);
		iJDFProcess.setRGBConversion(true);
				
		// Get color management strategy
		cmsProxy = iPMResourcePool.borrowCMSProxy() ;
		cmsUtils = new CMSUtils(cmsProxy) ;
		try {
			// An unknown strategy gives null or an empty vector, and the job part stops with an
			// ImagingException; the finally block still returns the proxy.
			Vector vStrategyInfo = cmsProxy.GetOutputInfoForStrategy(sColorManagementStrategy) ;
			if (vStrategyInfo == null || vStrategyInfo.isEmpty())
				throw new ImagingException("Imaging.NoInfoFoundOnStrategy", sColorManagementStrategy) ;
			iJDFProcess.setColorStrategy(sColorManagementStrategy);
			
			Hashtable<String,Object>	htSrcInk ;
			Vector<String>				vSrcInks = new Vector<String>() ;
			Vector<Vector<Double>>		vSrcCMYKs = new Vector<Vector<Double>>() ;
			// Each selected input ink adds two strings, color book then book entry, to vSrcInks
			// and one C, M, Y, K vector to vSrcCMYKs, so the n-th pair lines up with the n-th
			// vector. Every input ink must carry a Boolean selected flag for the unboxing cast to
			// succeed.
			for (int j = 0 ; j < iInputInks.size() ; ++j) {
				htSrcInk = iInputInks.elementAt(j) ;
				
				if (((Boolean)htSrcInk.get(IE_TJDFHandler.sInkSelected)).booleanValue()) {
					vSrcInks.add((String)htSrcInk.get(IE_TJDFHandler.sInkColorBook)) ;
					vSrcInks.add((String)htSrcInk.get(IE_TJDFHandler.sInkColorBookEntry)) ;
					
					Vector<Double>	vSrcCMYK = new Vector<Double>() ;
					vSrcCMYK.add((Double)htSrcInk.get("C")) ;
					vSrcCMYK.add((Double)htSrcInk.get("M")) ;
					vSrcCMYK.add((Double)htSrcInk.get("Y")) ;
					vSrcCMYK.add((Double)htSrcInk.get("K")) ;
					
					vSrcCMYKs.add(vSrcCMYK) ;
				}
			}
			
			Vector<String>	vOutputInksNamesPairs = convertToUniformNames(cmsProxy.GetOutputInksForStrategyExt(sColorManagementStrategy,vSrcInks,vSrcCMYKs)) ;
			
			// Get the(process) ink names from the strategy : set Outputinks from those
			Vector	vOutputInks = createOutputInks(vOutputInksNamesPairs,cmsProxy) ;
			iJDFProcess.setOutputInks(vOutputInks);
			
			// Get the ink names from the destination profile for the strategy : set InkSet from those
			Vector<String>	vPressOutputInksNamesPairs = convertToUniformNames(cmsProxy.GetOutputInksForProfile(cmsUtils.getDestinationProfileForStrategy(sColorManagementStrategy))) ;
			Vector	vInkSet = createInkSet(vPressOutputInksNamesPairs) ;
			iJDFProcess.setInkSet(vInkSet);
			
			// Set background
			if (cmsProxy.StrategyUsesBackgroundSimulation(sColorManagementStrategy))
				setBackground() ;
			
			BG_TURL pdfICCProfileUrl = getICCProfileURL("CMYKOGV_ClassicColors", cmsProxy) ;
			if (null == pdfICCProfileUrl)
				throw new ImagingException("Imaging.CannotFindSourceProfile", sColorManagementStrategy) ;
			iJDFProcess.setPDFDestinationProfile(pdfICCProfileUrl);
			iJDFProcess.setPDFICCProfileUsage("UseSupplied");
			
		} finally {
			// The proxy goes back to the pool even when a lookup throws, so every borrow is
			// matched by a return.
			iPMResourcePool.returnCMSProxy(cmsProxy) ;
		}
		
		// Anti Aliasing
		String	sAntiAliasing = resolve("AntiAliasing") ;
		if (null != sAntiAliasing) {
			addLogging(Category_Output,String.format("%-30s: %S\n", "Anti Aliasing", sAntiAliasing)) ;
			// None in any letter case skips anti-aliasing; any other value must parse as an
			// integer from 2 to 4, so 3 is set, while 1, 5 or abc throw InvalidAntiAliasingValue.
			if (false == sAntiAliasing.equalsIgnoreCase("None")) {
				int iAA = 0 ;
				try {
					iAA = Integer.parseInt(sAntiAliasing) ;
				} catch (NumberFormatException e) {
					throw new ImagingException("Imaging.InvalidAntiAliasingValue",smartNameInfo("AntiAliasing")) ;
				}
				
				if (iAA <= 1 || iAA > 4) throw new ImagingException("Imaging.InvalidAntiAliasingValue",smartNameInfo("AntiAliasing")) ;
					
				iJDFProcess.setAntiAliasing(iAA) ;
			}
		}
	}
	
	/**
	 * Overridden to accept every clip box, so no page is rejected for its size against the
	 * substrate.
	 */
	protected boolean clipBoxFitsOnSubstrate(double [] adClipBox) throws Exception { return true ; }
	
	/**
	 * Only the not and by-percent scale types pass, compared ignoring case.
	 */
	protected boolean isScaleTypeSupported(String sScaleType) {
		return (sScaleType.equalsIgnoreCase(sScaleTypeNot) ||
				sScaleType.equalsIgnoreCase(sScaleTypeByPercent)) ;
	}
	
	/**
	 * Sets composite, unscreened output, one file per page, srgb.icc as the RGB image profile,
	 * curves from file and no image sampling for every job part of this task.
	 */
	private final void setDefaultParameters() {
		iTicketParams.put("Screening",false) ;
		iTicketParams.put("OutputType",new String("Composite")) ;
		iTicketParams.put("FileAssembly",new String("FilePerPage")) ;
		iTicketParams.put("ImageRGB","srgb.icc") ;
		iTicketParams.put("CurvesFromFile", "true");
		iTicketParams.put("ImageSampling", "None") ;
	}
}
