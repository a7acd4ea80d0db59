/*
 * Supplies the RGB proofing option choices to the panels: one file type, one file assembly and
 * seven JPEG compression levels, plus two scaling choices. The assembly and compression lists come
 * back as tables keyed by the upper-cased file type. A launch is allowed only when the ink
 * selection check and the inherited output license check both pass. The ink check reports its own
 * error dialog before returning false.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.SimpleContoneProofing.RgbProofing.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.SimpleContoneProofing.panel.SCP_OptionsModel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;

import java.awt.Component;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * RgbProofing specific functionality with respect to SCP.
 */

public class RgbP_OptionsModel extends SCP_OptionsModel {

	/**
	 * Index 0 is the key source for getFileAssemblies and getCompressions, so reordering this
	 * array changes those keys.
	 */
	private static String[] sRgbPFileTypeOptions = { "Jpeg" };
	private static String[] sRgbPJpegFileAssembly = { "FilePerPage" };
	/**
	 * Compression levels offered for JPEG output, in the order the lists present them.
	 */
	private static String[] sIeJpegCompressions = new String[]
	                                                   {
	                                                   "JPEGLimited", "JPEGLow", "JPEGStandardLow",
	                                                   "JPEGStandard", "JPEGStandardHigh", "JPEGHigh",
	                                                   "JPEGExtreme"
	                                                   };
	private static String[] sScaleOptions = new String[]
	                                         {
										                 "Not",
										                 "ByPercent"
										         };
	
	public RgbP_OptionsModel() {
		super();
	}

	/*
	 * considering that SCP_OptionsModel does not implement OKToLaunch(); we should not consider that method in superclass
	 */
	@Override
	public boolean OKToLaunch() {
		// Both checks always run because `&=` on booleans does not short-circuit, so the license
		// check still runs after the ink check has shown an error.
		boolean rc = true;

		rc &= checkInkSelection();
		rc &= checkOutputLicense();

		return rc;
	}
	
	public String[] getPossibleFileTypes() {
		return sRgbPFileTypeOptions;
	}
	
	public String[] getPossibleScalings() {
		return sScaleOptions;
	}

	public Hashtable<String, Vector<String>> getFileAssemblies() {
		Hashtable<String, Vector<String>> fileAssemblies = new Hashtable<String, Vector<String>>();
		// The key is "JPEG". Each call builds a new table, and the Vector copies the array, so
		// callers that edit the result leave the static lists unchanged.
		fileAssemblies.put(sRgbPFileTypeOptions[0].toUpperCase(), new Vector<String>(Arrays.asList(sRgbPJpegFileAssembly)));
		return fileAssemblies;
	}

	public Hashtable<String, Vector<String>> getCompressions() {
		Hashtable<String, Vector<String>> compressions = new Hashtable<String, Vector<String>>();
		compressions.put(sRgbPFileTypeOptions[0].toUpperCase(), new Vector<String>(Arrays.asList(sIeJpegCompressions)));
		return compressions;
	}

	public boolean showMark() {
		return false;
	}

	// Check that the inkselection is not empty or that selectioncriteria is not empty
	// If empty then show error and return that launch checks has failed
	@Override
	protected boolean checkInkSelection() {
		// No check is made when InkSelection is "All" in any case. Otherwise the launch fails when
		// the SelectionCriteria predicate cannot be evaluated or when the inherited selected-ink
		// count is zero. The cast assumes InkSelection holds a non-null String.
		if(!((String)getOption("InkSelection")).equalsIgnoreCase("All"))
			if(!new BG_TPredicateEvaluator().canEvaluate((BG_IPredicate)getOption("SelectionCriteria")))	
			{
				// Both failure paths show the same translated warning with no parent component.
				Msg.error((Component) null, Loc.translate("ie.model.warning.inks"));
				return false;
			} else {
				if(this.iNrOfSelectedInks==0)
				{
					Msg.error((Component) null, Loc.translate("ie.model.warning.inks"));
					return false;
				}
			}
		return true;
	}
}
