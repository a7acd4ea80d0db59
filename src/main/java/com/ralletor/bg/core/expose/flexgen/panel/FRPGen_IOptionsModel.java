/*
 * Declares the options model that the configuration panel reads and writes. On top of the generic
 * option access it inherits, it exposes the selected device, film sizes, output directories,
 * property-change registration, and the ticket, job and dispatcher queue tables that the
 * configuration group consults on each refresh.
 */
package com.ralletor.bg.core.expose.flexgen.panel;

import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.beans.PropertyChangeListener;
import java.util.Hashtable;

/**
 * The Interface FRPGen_IOptionsModel.
 */
public interface FRPGen_IOptionsModel extends TGF_IOptions {

	public abstract String getDevice();

	public abstract double[] getFilmSizes(String[] aConf) throws TGC_EFripInfoException;

	public abstract double[] getFilmSizes2( String iDevice, String[] aConf) throws TGC_EFripInfoException;
	
	public abstract void setFireEvent(String iOptionName, boolean iFire);

	public abstract void addPropertyChangeListener(String propertyName,
			PropertyChangeListener listener);

	public abstract void addPropertyChangeListener(PropertyChangeListener listener);

	public abstract String getOutputDirectory() throws TGC_EFripInfoException;
	
	public abstract String getOutputDirectory( String conf ) throws TGC_EFripInfoException;
	
	public abstract String getUnit(String optionKey);
	
	public abstract double[] getFilmSizesFromTicket();
	
	/**
	 * The configuration group reads the "Name" entry of this table to pick the source icon.
	 */
	public Hashtable getTicketInfo();

	/**
	 * A "Conf" key here makes the configuration group mark the field as set by job parameters.
	 */
	public Hashtable getJobParameters();
	
  public Hashtable getDispatcherQueueSettings() throws TGC_EFripInfoException;
  
  public void notOKToLaunch(String aMsg);
  
  public TGF_IOptions getMergeModel();
}
