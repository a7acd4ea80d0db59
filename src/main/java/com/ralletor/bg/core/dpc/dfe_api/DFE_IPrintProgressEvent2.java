package com.ralletor.bg.core.dpc.dfe_api;

public interface DFE_IPrintProgressEvent2 extends DFE_IPrintProgressEvent
{
	/**
	 * The number of rips ready so far.
	 * The printer is still producing so the number of printed sheets will soon increase the get at least this value.
	 * If you just need to know the number of printed sheets you can simply call getNumberOfPrintedSheets().
	 * A value of zero is a valid result.
	 * -1 is returned if no information available - e.g. Elios2/3.
	 * 
	 * @return A value of zero is a valid result. -1 is returned if no information available - e.g. Elios2/3.
	 */
	public int getPrintImpressions();
}
