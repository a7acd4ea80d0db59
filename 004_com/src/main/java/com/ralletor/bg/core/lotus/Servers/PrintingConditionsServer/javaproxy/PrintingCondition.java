/*
 * Represents one printing condition on the server by its id, name and status, and fetches that
 * condition's parameters on demand. The proxy creates these objects. On each refresh it reuses an
 * existing one by name and updates it through setId and setStatus, so callers already holding the
 * object see the new values. getParameters makes a live RPC with the stored client and id on every
 * call and wraps the reply in a PrintingConditionParameters.
 */
package com.ralletor.bg.core.lotus.Servers.PrintingConditionsServer.javaproxy;

import com.ralletor.bg.core.lotus.Servers.PrintingConditionsServer.srv.PC_IServer;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

public class PrintingCondition {
	private BGM_TClient	iPrintingConditionsServer	= null;
	private String		iId							= null;
	private String		iName						= null;
	private String		iStatus						= null;


	public PrintingCondition(BGM_TClient aprintingConditionsServer, String aId, String aName, String aStatus) {
		iPrintingConditionsServer = aprintingConditionsServer;
		iId = aId;
		iName = aName;
		iStatus = aStatus;
	}



	public String getName() {
		return iName;
	}



	public String getStatus() {
		return iStatus;
	}


	public void setStatus(String aStatus) {
		iStatus = aStatus;
	}


	public void setId(String aId) {
		iId = aId;
	}

	public PrintingConditionParameters getParameters()throws Exception{
		Hashtable params = null;
		// Requests only three keys: index 9 "Curve_Set_Name", 14 "Ink_Set_Name" and 15
		// "PlateMaking_Resolution". The reads below use the same indices, so both places must
		// change together.
		String keys[] = {
				PC_IServer.sPrintingConditionKeys[9],
				PC_IServer.sPrintingConditionKeys[14],
				PC_IServer.sPrintingConditionKeys[15]};
		params = (Hashtable) iPrintingConditionsServer.RPC(
				PC_IServer.sGetPrintingCondition,
				new Object[] { iId, new Vector(Arrays.asList(keys)) });
		String curveSet = (String) params.get(PC_IServer.sPrintingConditionKeys[9]);
		// Appends the extension to the returned name, so "X" becomes "X.prsync". A missing name
		// gives "null.prsync".
		curveSet += ".prsync";
		String inkSet = (String) params.get(PC_IServer.sPrintingConditionKeys[14]);
		// Unboxing needs an Integer in the reply. A missing value throws NullPointerException,
		// which propagates to the caller.
		int resolution = (Integer) params.get(PC_IServer.sPrintingConditionKeys[15]);
		return new PrintingConditionParameters(iPrintingConditionsServer,iId,curveSet,inkSet,resolution);

	}

}
