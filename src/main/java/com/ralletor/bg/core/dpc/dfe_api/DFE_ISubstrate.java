/*
 * Read-only substrate record: id, name, width and height, plus a width reduction and a height
 * extension.
 */
package com.ralletor.bg.core.dpc.dfe_api;

public interface DFE_ISubstrate 
{
	public String getID();
	
	public String getName();
	
	public double getWidth();
	
	public double getHeight();
	
	public double getWidthReduction();
	
	public double getHeightExtension();
}
