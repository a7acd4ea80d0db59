/*
 * Holds history records with one active record. An element taken from getHistoryElements or
 * getActiveHistoryRecord is passed back to getSetup or getMeasurement to reach its data.
 */
package com.ralletor.bg.core.dgc.presssynccalc.jni;

public interface PSC_IHistory 
{
	public PSC_IHistory_Element getActiveHistoryRecord();
	public boolean isActiveHistoryRecord(PSC_IHistory_Element testCurrent);

	public int getNumHistoryRecord();
	public PSC_IHistory_Element[] getHistoryElements(boolean theReverse);

	
	public PSC_ISetup getSetup(PSC_IHistory_Element element);
	public PSC_IMeasurement getMeasurement(PSC_IHistory_Element element);
}
