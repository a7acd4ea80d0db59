package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncStrategy;

import java.awt.Color;
import java.util.HashMap;
import java.util.Vector;

/**
 * This class represents a color/name converter and manager
 * for PSC_TInk objects.
 */
public class PS_TCMSProxy implements PSC_TPressSyncStrategy.PSC_TUIInkNameConverter {

	/**
	 * Returned for any three-ink set, whatever the inks are.
	 */
	public static final Color kComposedCMYColor = new Color(0x61434B);
	public static final String kComposedCMYName = "CMY";
	private HashMap<PSC_TInk, Cms_TInk> mCmsInks = new HashMap<PSC_TInk, Cms_TInk>();
	
	/**
	 * Holding the reference to the CMS engine.
	 */
	private ICPro_IInkInfo mCMS;

	public PS_TCMSProxy(ICPro_IInkInfo pCMS) {
		mCMS = pCMS;
	}
	
	/**
	 * Get the color to be associated with the given PSC_TInk
	 * argument.
	 * @param pInk the PSC_TInk object
	 * @return the Color object
	 */
	public Color getColor(PSC_TInk pInk) {
		return getCMSInk(pInk).getColor();
	}
	
	/**
	 * Get the color to be associated with the given PSC_TInk array.
	 * 
	 * @param pInks the array of PSC_TInk objects.
	 * @return The combined color of the pInks array.
	 */
	public Color getColor(PSC_TInk[] pInks) {
		if (pInks.length == 1)
			return getCMSInk(pInks[0]).getColor();
		
		if (pInks.length == 3)
			return kComposedCMYColor;
		
		// Each channel starts at 256 and loses each ink's shortfall from 256, clamped at 0. Alpha
		// is summed and capped at 255. Example for red with inks 200 and 150: 256+200-256 = 200,
		// then 200+150-256 = 94. Inks with no color are skipped.
		int redPart = 256;
		int greenPart = 256;
		int bluePart = 256;
		int alphaPart = 0;
		
		for (PSC_TInk pInk : pInks) {
			Color pInkColor = getCMSInk(pInk).getColor();
			if (pInkColor != null) {				
				// we use a white multiplication method.
				redPart = Math.max(0,		redPart + pInkColor.getRed()	+ -256);
				greenPart = Math.max(0,		greenPart + pInkColor.getGreen()	+ -256);
				bluePart = Math.max(0,		bluePart + pInkColor.getBlue()	+ -256);
				alphaPart = Math.min(255,	alphaPart + pInkColor.getAlpha());
			}
		}
		
		return new Color(Math.min(255, redPart), Math.min(255, greenPart), Math.min(255, bluePart), alphaPart);
	}

	public String getUIInkName(PSC_TInk pInk) {
		return getCMSInk(pInk).getCapitalizedUIInkName();
	}

	public String getUIInkName(PSC_TInk[] pInks) {
		if (pInks.length == 1)
			return getCMSInk(pInks[0]).getCapitalizedUIInkName();

		// Every set that is not a single ink is named CMY, including two-ink sets.
		return kComposedCMYName;
	}

	/**
	 * Return a reference to the controlled CMS engine instance.
	 * 
	 * @return The reference.
	 */
	public ICPro_IInkInfo getHandle() {
		return mCMS;
	}

	/**
	 * Check if the supplied name is one of the ascii names of
	 * the registered ink books.
	 * 
	 * @param pInkBookName The ascii name of the ink book to check.
	 * @return true if an ink book with the given name is registered,
	 * 			otherwise false.
	 */
	public boolean isRegisteredInkBook(String pInkBookName) {
		if ((pInkBookName == null) || pInkBookName.equals("")) return false;

		Vector vInkBooks = null;
		// Any failure to list the books is swallowed and reported as not registered.
		try {
			vInkBooks = getHandle().GetListOfBooks();
		} catch (Exception e) {
		}

		if (vInkBooks == null) return false;

		// Book names are matched case-insensitively, and each entry is cast to String.
		for (int i = 0; i < vInkBooks.size(); i++) 
			if (((String) vInkBooks.get(i)).equalsIgnoreCase(pInkBookName)) return true;
		
		return false;
	}
	
	/**
	 * Get the Cms_TInk object linked to the given PSC_TInk object.
	 * If there is not yet a Cms_TInk associated to the PSC_TInk argument,
	 * we create it and save the mapping, so that we can return it for the
	 * next requests.
	 * 
	 * @param pInk the PSC_TInk object.
	 * 
	 * @return the Cms_TInk object associated to the provided ink object.
	 */
	public Cms_TInk getCMSInk(PSC_TInk pInk) {
		// Lookups rely on PSC_TInk equals and hashCode. Entries are only added, never removed, so
		// each ink keeps one Cms_TInk for the life of this proxy.
		Cms_TInk vInk = mCmsInks.get(pInk);
		if (vInk == null) {		
			vInk = new Cms_TInk(true, pInk.getInkBook(), pInk.getName(), "calibrator");
			
			mCmsInks.put(pInk, vInk);
		}
		return vInk;
	}
	
	/**
	 * Create and return a PSC_TInk for the supplied CMS Cms_TInk object.
	 * 
	 * @param pInk The Cms_TInk object to convert.
	 * @return An equivalent PSC_TInk object.
	 */
	public PSC_TInk createInk(Cms_TInk pInk) {
		return new PSC_TInk(pInk.getBGInkName(), pInk.getBGInkBookName(), pInk.getBGInkName());
		
	}
}
