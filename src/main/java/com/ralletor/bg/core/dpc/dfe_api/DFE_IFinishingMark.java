package com.ralletor.bg.core.dpc.dfe_api;

public interface DFE_IFinishingMark
{
	String getName();
	
	/**
	 * @return true in case that a left margin is defined for this finishing mark and getLeftMargin() returns a meaningful value.
	 */
	boolean isLeftMarginDefined();
	
	/**
	 * @return true in case that a right margin is defined for this finishing mark and getRightMargin() returns a meaningful value.
	 */
	boolean isRightMarginDefined();
	
	/**
	 * Read this only when isLeftMarginDefined() is true, and getRightMargin() only when
	 * isRightMarginDefined() is true.
	 */
	double getLeftMargin();
	
	double getRightMargin();
}
