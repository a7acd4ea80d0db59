/*
 * Static helpers that return the ink types and the printing methods, either raw or localized
 * through the "tgc" database. Each localized list has the same order and length as its raw list,
 * so index i means the same entry in both, as long as the monitor returns the same methods on both
 * calls. Printing methods come from the monitor registered for the resource container: standard
 * ones first, then custom ones.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.siteprefs.printingmethods.AE_TPrintingMethodsMonitor;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;

import java.util.Arrays;
import java.util.Vector;

/**
 * Utility methods to get GUI elements for inks
 */
public class TGC_TInkUtilities {

	static {
		// Registers the "tgc" database once, when the class loads; a failure is only printed, so
		// later translate calls still run.
		try {
			Loc.addDatabase("tgc");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Return all inks types in array factory default sorted form.
	 */
	public static String[] getInkTypes() {
		return new String[]{
				"Normal",
				"Opaque",
				"Varnish",
				"Technical"
		};
	}

	/** Return localized ink types */
	public static String[] getLocalizedInkTypes() {
		String[] inkTypes = getInkTypes();
		String[] localized = new String[inkTypes.length];
		for (int i = 0; i < inkTypes.length; i++) {
			// The key uses the lower-cased type, so "Opaque" becomes "tgc.inktype.opaque".
			localized[i] = Loc.translate("tgc.inktype."+inkTypes[i].toLowerCase());
		}
		return localized;
	}
	/**
	 * Return printing methods array.
	 */

	public static String[] getPrintingMethods() throws Exception {
		Vector<String> result = new Vector<String>();
		AE_TPrintingMethodsMonitor  monitor = AE_TPrintingMethodsMonitor.getRegisteredInstance( BG_TResourceContainer.getInstance());
		// Standard methods come before custom ones, which the localized list also keeps.
		result.addAll(Arrays.asList(monitor.getStandardPrintingMethods()));
		result.addAll(Arrays.asList(monitor.getCustomPrintingMethods()));
		return result.toArray(new String[result.size()]);
	}
	
	/** Return localized printing methods */
	public static String[] getLocalizedPrintingMethods() throws Exception {
		Vector<String> result = new Vector<String>();
		AE_TPrintingMethodsMonitor  monitor = AE_TPrintingMethodsMonitor.getRegisteredInstance( BG_TResourceContainer.getInstance());
		String[] standardPrintingMethods = monitor.getStandardPrintingMethods();
		for (int i = 0; i < standardPrintingMethods.length; i++) {
			// The key uses the method name as it is, without lower-casing.
			result.add(Loc.translate("tgc.printingmethod."+standardPrintingMethods[i]));
		}
		// Custom method names are added untranslated.
		result.addAll(Arrays.asList(monitor.getCustomPrintingMethods()));
		return result.toArray(new String[result.size()]);
	}
	

}
