package com.ralletor.bg.core.dpc.dfe_api;

public interface DFE_IPrintingInk
{
	/**
	 * @return e.g. Cyan/Magenta/Yellow/Black/Gold, HKS41
	 */
	public String getNormalizedName();
	
	/**
	 * @return the variant, e.g. CMYK / HKS
	 */
	public DFE_EInkVariant getVariant();
	
	/**
	 * @return the name for the UI, e.g. C/M/Y/B/Gold, HKS 41 43<br/>
	 * in case of an HKS color the UI name is as assumed to be as know from the original HKS printer charts i.e. with at least one space within!
	 * e.g. HKS 41
	 */
	public String getDisplayName();
}
