package com.ralletor.bg.core.dpc.dfe_api;

import java.io.File;
import java.util.Map;
import java.util.Observer;

public interface DFE_IHandlerFactory2 extends DFE_IHandlerFactory
{
	/**
	 * Further keys for getDfeInfo(), alongside those declared in DFE_IHandlerFactory.
	 */
	public static final String sOEMTypeKey=		"oemType";
	public static final String sOEMVersionKey=	"oemVersion";
	public static final String sInterfaceVersionKey=	"interfaceVersion";
	
	/**
	 * The outer key identifies a print run. The inner map holds that run's parameters by name.
	 */
	public Map<String, ? extends Map<String, Object>> getAllPrintRunInfos();
	
	public String fetchGeneralLog( String type ) throws Exception;
	
	/**
	 * Returns a map of String->String objects.
	 * The key is the specific log name. It's not defined - _really_ depends on the device.
	 * Mostly e.g. layoutManager.xxxx, dotGainCurveManager.xxx etc.
	 * The value contains the logs contents.
	 * All returned logs are supposed to be related to the latest / last task.
	 * 
	 * May return NULL if the device does not support this function.
	 * 
	 * @return may return NULL, otherwise a map of key/value strings.
	 * @throws Exception
	 */
	public Map<String, String> fetchLastTaskLogs(String type ) throws Exception;
	
	public void addPressEventListener( DFE_IPressEventListener listener );
	
	public void removePressEventListener( DFE_IPressEventListener listener );
	
	/**
	 * Connection listeners get DFE-wide loss and reconnection as well as per-press Print
	 * Controller changes.
	 */
	public void addConnectionListener( DFE_IConnectionListener inListener );
	
	public void removeConnectionListener( DFE_IConnectionListener inListener );
	
	/**
	 * copies all files of the specified print run from the device to the specified local directory
	 * @param inPrintRunName	name of the print run
	 * @param targetDir			must denote an existing directory
	 * @param inObserver		callback with updates on the pull operation; may be null if no progress is needed
	 * @return an array of files on the local filesystem
	 * @throws Exception
	 */
	public File[] pullPrintRunXmls( String inPrintRunName, File targetDir, Observer inObserver) throws Exception;
}
