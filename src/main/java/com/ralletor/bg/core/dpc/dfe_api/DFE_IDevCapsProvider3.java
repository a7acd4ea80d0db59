package com.ralletor.bg.core.dpc.dfe_api;

import java.util.Collection;
import java.util.List;

/**
 * Adds ink-variant awareness. The DFE_IInkset objects returned by getInksets are what
 * DFE_IDevCapsProvider4.getInkLimitationSets() takes.
 */
public interface DFE_IDevCapsProvider3 extends DFE_IDevCapsProvider2
{
	/**
	 * returns the supported ink variants, at least there should be CMYK
	 * @return returns the supported ink variants, at least there should be CMYK
	 */
	public List<DFE_EInkVariant> getSupportedInkVariants();
	
	/**
	 * returns the inksets for a color strategy and ink book, e.g. CMYK / CMYK+Variant = Gold + ACMYK
	 * the resulting inkset identifier of GMG Apollo will be CMYK_Gold+ACMYK 
	 * @param colorStrategy the printer's DFE color strategy name
	 * @param colorak the supported ink variant "CMYK", "DIC" or "HKS"
	 * @return the inksets matching color strategy and ink book, never null
	 */
	public Collection<DFE_IInkset> getInksets( String colorStrategy, DFE_EInkVariant colorak );
}
