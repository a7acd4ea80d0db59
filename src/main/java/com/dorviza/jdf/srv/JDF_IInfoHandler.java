package com.dorviza.jdf.srv;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;

/**
 * Extracts the job information of a JDF file for the ticket editors (JDF_IIF.sInfoJDF).
 */
public interface JDF_IInfoHandler {
	/**
	 * @param aJDFURL the JDF file
	 * @return the information found, by key
	 */
	Hashtable info(BG_TURL aJDFURL) throws Exception;
}
