/*
 * Progress event giving counts of lead-in, lead-out and printed sheets, plus a completion
 * percentage as a double.
 */
package com.ralletor.bg.core.dpc.dfe_api;

public interface DFE_IPrintProgressEvent extends DFE_IEvent2
{
	public int getNumberOfPrintedLeadInSheets();
	
	public int getNumberOfPrintedLeadOutSheets();
	
	public int getNumberOfPrintedSheets();
	
	public double getPercentCompleted();
}
