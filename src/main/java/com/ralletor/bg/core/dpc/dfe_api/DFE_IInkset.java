package com.ralletor.bg.core.dpc.dfe_api;

import java.util.Collection;

/**
 * One selectable inkset. getPrintingInks() lists its individual colorants, and each colorant
 * carries its own variant.
 */
public interface DFE_IInkset
{
	/**
	 * @return e.g. CMYK_Gold+ACMYKGold
	 */
	public String getNormalizedName();
	
	/**
	 * @return e.g. HKS, never null
	 */
	public DFE_EInkVariant getVariant();
	
	/**
	 * @return the name for the UI, e.g. CMYK / CMYK+Gold+1HKS
	 */
	public String getDisplayName();
	
	/**
	 * @return the available DeviceN colorants
	 */
	public Collection<DFE_IPrintingInk> getPrintingInks();
}
