/*
 * String constants that serve as keys and method names in the hashtables sent as monitor RPC
 * calls.
 */
package com.ralletor.bg.core.server.merger;

public interface MRG_TMonitorIIF {

	/**
	 * The value under this key names the remote method, and P1 carries its argument, as DBChanged
	 * shows.
	 */
	final String sMeth = "M";
	public final String sP1 = "P1";
	final String sP2 = "P2";	
	final String sP3 = "P3";
	final String sDBChanged = "DBChanged";
	final String sWhenMergerServerDead = "WhenMergerServerDead";
		
}
