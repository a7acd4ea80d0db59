/*
 * Provides the contone proofing steps that the RGB proof reuses: it checks the ticket's source
 * profile and rendering intent against the CMS lists, turns ICC profile paths into BG_TURLs, and
 * sets a background PDF with its page size on the JDF process. Ink names from the CMS arrive as
 * flat vectors of color book and book entry pairs. convertToUniformNames normalizes the process
 * inks in them, createOutputInks then builds one ink table per pair, and createInkSet builds one
 * unique name per pair. Both draw their unique names against the job ink list iJobInks.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.SimpleContoneProofing.task;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingException;
import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingUtils;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TManager;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TResourcePool;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.jdf.IE_TJDFHandler;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.task.ProofingTask;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class SimpleContoneProofingTask extends ProofingTask {
	
	public SimpleContoneProofingTask(PM_TResourcePool iPMResourcePool, PM_TManager iPMManager) {
		super(iPMResourcePool, iPMManager);
	}
	
	/**
	 * JPEG is reported as supported for this proof type.
	 */
	protected boolean isJPEGsupported() { return true ; }
	
	/**
	 * Reads SourceProfile from the ticket, logs it and returns it only if the press profile list
	 * holds it in exactly that case, since Vector.contains uses equals. Null or empty throws
	 * NoSourceProfile, and an unlisted name throws InvalidSourceProfile.
	 */
	protected String getSourceProfile(CMSUtils pCMSUtils)
			throws ImagingException, Exception {
		String	sSourceProfile = null ;
		Vector	vPressProfiles = pCMSUtils.getPressProfiles() ;
			
		// Source profile
		sSourceProfile = resolve("SourceProfile") ;
		if (false == StringUtils.isEmpty(sSourceProfile)) {
			addLogging(Category_ColorManagement,String.format("%-30s: %S", "Source Profile",sSourceProfile + "\n")) ;
			if (false == vPressProfiles.contains(sSourceProfile))
				throw new ImagingException("Imaging.InvalidSourceProfile", sSourceProfile) ;
		} else throw new ImagingException("Imaging.NoSourceProfile") ;
		
		return sSourceProfile ;
	}
	
	/**
	 * Looks up the cached path of the named profile through the CMS proxy and returns null when
	 * that path is null or empty, so callers report the missing profile themselves.
	 */
	protected static BG_TURL getICCProfileURL(String sProfileName,CMS_TProxy cmsProxy) throws Exception {
		BG_TURL	iccProfileUrl = null ;
		
		String	sICCProfilePath = cmsProxy.GetCachedICCProcessPath(sProfileName) ;
		
		if (StringUtils.isEmpty(sICCProfilePath) == false) {
			// Paths that start with two backslashes, which are network share paths, go through a
			// file URI; all other paths are converted as local paths.
			if (sICCProfilePath.startsWith("\\\\") == false)
				iccProfileUrl = BG_TURL.LocalToBG_TURL(sICCProfilePath) ;
			else {
				File fICCProfile = new File(sICCProfilePath) ;
				iccProfileUrl = BG_TURL.FromURI(fICCProfile.toURI()) ;
			}
		}
			
		return iccProfileUrl ;
	}
	
	/**
	 * Unlike the source profile check, the intent is matched ignoring case against the intents
	 * offered by the destination profile. A missing intent throws NoRenderingIntent, and an intent
	 * the profile does not offer throws InvalidRenderingIntent.
	 */
	protected String getRenderingIntent(CMSUtils pCMSUtils,String sDestinationProfileName) throws ImagingException, Exception {
		String		sRenderingIntent = null ;
		Vector		vAvailableRenderingIntents ;
		
		sRenderingIntent = resolve("RenderingIntent") ;
		if (StringUtils.isEmpty(sRenderingIntent) == false) {
			addLogging(Category_ColorManagement,String.format("%-30s: %S", "Rendering Intent",sRenderingIntent + "\n")) ;
			
			vAvailableRenderingIntents = pCMSUtils.getRenderingIntentsForProfile(sDestinationProfileName) ;
			if (containsIgnoreCase(vAvailableRenderingIntents,sRenderingIntent) == false)
				throw new ImagingException("Imaging.InvalidRenderingIntent",sRenderingIntent) ;
			
		} else throw new ImagingException("Imaging.NoRenderingIntent") ;
		
		return sRenderingIntent ;
	}
	
	protected void setBackground() throws Exception {
		File			fBackground ;
		BG_TURL			clBackgroundUrl ;
		
		fBackground = new File(new File(sBasePathStr,"background.pdf").getAbsolutePath()) ;
		String	sTmpFolder = ImagingUtils.getAutomationEngineTempFolder("Imaging/Pdf") ;
		File 	fBackground2 = new File(new File(sTmpFolder,"background.pdf").getAbsolutePath()) ;
		// The temp copy is refreshed only when it is absent or older than background.pdf under
		// sBasePathStr, so repeated jobs reuse one copy.
		if (!fBackground2.exists() || FileUtils.isFileNewer(fBackground,fBackground2)) {
			FileUtils.copyFile(fBackground, fBackground2) ;
		}
		clBackgroundUrl = BG_TURL.LocalToBG_TURL(fBackground2.toString()) ;
		
		
		Vector<String>	vParams = new Vector<String>() ;
		
		vParams.add("VSize") ;
		vParams.add("HSize") ;
		// Asks the page manager for the background's sizes; the result is read as Double values
		// under the keys HSize and VSize.
		Hashtable	htPages = iPMManager.query(clBackgroundUrl, vParams) ;
		
		// Page size in points, 0 when unknown
		double	fPageSize [] = new double [2] ;
		// Sizes are treated as millimetres and turned into points by 72/25.4, so an HSize of 210
		// gives about 595.28. A missing or non-Double value leaves 0 in its slot, with width first
		// and height second.
		Object	oHSize = htPages.get("HSize") ;
		if (oHSize != null && (oHSize instanceof Double))
			fPageSize[0] = (Double)oHSize * 72 / 25.4 ;
		Object	oVSize = htPages.get("VSize") ;
		if (oVSize != null && (oVSize instanceof Double)) 
			fPageSize[1] = (Double)oVSize * 72 / 25.4 ;
		iJDFProcess.setBackground(createOptimalFilespec(clBackgroundUrl,false).toString(),fPageSize) ;
	}
	

	/**
	 * Expects a flat vector of book and entry pairs with an even length; an odd length makes get(i
	 * + 1) throw. Only the process book and its cyan, magenta, yellow and black entries are
	 * rewritten to the canonical constants, matched ignoring case, so PROCESS with cyan becomes
	 * sProcess with sCyan. Other pairs are copied unchanged.
	 */
	protected Vector<String> convertToUniformNames(Vector<String> vInks) {
		Vector<String>	vConvertedInks = new Vector<String>() ;
		
		for (int i = 0 ;i < vInks.size() ; i += 2) {
			String sColorBook = vInks.get(i) ;
			String sColorBookEntry = vInks.get(i + 1) ;
			
			// Convert to uniform names
			if (sColorBook.equalsIgnoreCase(IE_TJDFHandler.sProcess)) {
				sColorBook = IE_TJDFHandler.sProcess ;
				if (sColorBookEntry.equalsIgnoreCase(IE_TJDFHandler.sCyan))
					sColorBookEntry = IE_TJDFHandler.sCyan ;
				else if (sColorBookEntry.equalsIgnoreCase(IE_TJDFHandler.sMagenta))
					sColorBookEntry = IE_TJDFHandler.sMagenta ;
				else if (sColorBookEntry.equalsIgnoreCase(IE_TJDFHandler.sYellow))
					sColorBookEntry = IE_TJDFHandler.sYellow ;
				else if (sColorBookEntry.equalsIgnoreCase(IE_TJDFHandler.sBlack))
					sColorBookEntry = IE_TJDFHandler.sBlack ;
			}
			
			vConvertedInks.add(sColorBook) ;
			vConvertedInks.add(sColorBookEntry) ;
		}
		
		return vConvertedInks ;
	}
	
	protected Vector<String> createInkSet(Vector<String> vPressOutputInksNamesPairs) {
		Vector	vInkSet = new Vector() ;
		
		for (int i = 0 ; i < vPressOutputInksNamesPairs.size() ; i += 2) {
			// Note the pair order: the entry at i + 1 goes first in the call and the book at i
			// second.
			String	sInkSetInk = getCreateUniqueInkName(vPressOutputInksNamesPairs.get(i + 1),vPressOutputInksNamesPairs.get(i),iJobInks,false,false) ;
			
			vInkSet.add(sInkSetInk) ;
		}
		
		return vInkSet ;
	}
	
	protected Vector<Hashtable<String,Object>> createOutputInks(Vector<String> vOutputInksNamesPairs,CMS_TProxy pCMSProxy) throws Exception {
		Vector<Hashtable<String,Object>> outputInks = new Vector<Hashtable<String,Object>>() ;
		
		// Loops over size / 2 pairs, so a trailing unpaired element is ignored.
		for (int j = 0 ; j < vOutputInksNamesPairs.size() / 2 ; ++j) {
			String	sLongInkName ;
			String	sColorBookEntry ;
			String	sColorBook ;
			String	sUniqueInkName ;
			String	sShortInkName ;
			Double	dPurePrintCMYK [] = new Double [] { 0.0d,0.0d,0.0d,0.0d } ;
			
			sLongInkName = vOutputInksNamesPairs.get(j * 2 + 1) ;
			sColorBook = vOutputInksNamesPairs.get(j * 2) ;
			// Entry and short name start as the long name. Process inks are recognized by the
			// entry name alone and then get the canonical entry and a 1 in their pure print CMYK
			// channel, while their book is kept as given.
			sColorBookEntry = sLongInkName ;
			sShortInkName = sLongInkName ;
			// Process inks need special attention
			if (sLongInkName.equalsIgnoreCase(IE_TJDFHandler.sCyan)) {
				sColorBookEntry = IE_TJDFHandler.sCyan ;
				dPurePrintCMYK[0] = 1.0d ;
			} else if (sLongInkName.equalsIgnoreCase(IE_TJDFHandler.sMagenta)) {
				sColorBookEntry = IE_TJDFHandler.sMagenta ;
				dPurePrintCMYK[1] = 1.0d ;
			} else if (sLongInkName.equalsIgnoreCase(IE_TJDFHandler.sYellow)) {
				sColorBookEntry = IE_TJDFHandler.sYellow ;
				dPurePrintCMYK[2] = 1.0d ;
			} else if (sLongInkName.equalsIgnoreCase(IE_TJDFHandler.sBlack)) {
				sColorBookEntry = IE_TJDFHandler.sBlack ;
				dPurePrintCMYK[3] = 1.0d ;
			} else {
				// Other inks get GUI names for book and entry, and their CMYK equivalent, from the
				// CMS proxy, which must return at least four Double values.
				sColorBook = pCMSProxy.BGNameToGUINameOfBook(vOutputInksNamesPairs.get(j * 2)) ;
				
				// Get the color book entry and its CMYK equivalent
				sColorBookEntry = pCMSProxy.TIDB_BGNameToGUINameOfInk(vOutputInksNamesPairs.get(j * 2), sLongInkName) ;
				Vector vCMY = pCMSProxy.InkGetCMYKEquivalent(sLongInkName, vOutputInksNamesPairs.get(j * 2));
				dPurePrintCMYK[0]=(Double)vCMY.get(0);
				dPurePrintCMYK[1]=(Double)vCMY.get(1);
				dPurePrintCMYK[2]=(Double)vCMY.get(2);
				dPurePrintCMYK[3]=(Double)vCMY.get(3);
			}
				
			// The short name comes from the CMS proxy for every ink, process inks included.
			sShortInkName = pCMSProxy.LongInkNameToShortInkName(sLongInkName, vOutputInksNamesPairs.get(j * 2)) ;
				
			// Try to get a unique ink name
			sUniqueInkName = getCreateUniqueInkName(sColorBookEntry,sColorBook,iJobInks,true,false) ;
				
			// Set composite inks
			Hashtable<String,Object> htOutputink = new Hashtable<String,Object>() ;
			htOutputink.put(IE_TJDFHandler.sInkName,sUniqueInkName) ;
			htOutputink.put(IE_TJDFHandler.sInkColorBookEntry,sColorBookEntry) ;
			htOutputink.put(IE_TJDFHandler.sInkColorBook,sColorBook) ;
			htOutputink.put(IE_TJDFHandler.sInkShortName,sShortInkName) ;
			htOutputink.put(IE_TJDFHandler.sInkLongName,sLongInkName) ;
			htOutputink.put(IE_TJDFHandler.sInkSelected,true) ;
			// Stored values are one minus the pure print value. Cyan therefore yields C 0.0 and M,
			// Y, K 1.0, and a spot ink with equivalent 0.2, 0.4, 0, 0 yields 0.8, 0.6, 1.0, 1.0.
			htOutputink.put("C",1.0 - dPurePrintCMYK[0]) ;
			htOutputink.put("M",1.0 - dPurePrintCMYK[1]) ;
			htOutputink.put("Y",1.0 - dPurePrintCMYK[2]) ;
			htOutputink.put("K",1.0 - dPurePrintCMYK[3]) ;
			htOutputink.put(IE_TJDFHandler.sInkColorType,"Normal") ;
			
			outputInks.add(htOutputink) ;
		}
		
		return outputInks ;
	}
}
