package com.ralletor.bg.print.publish.audit;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.dorviza.jdf.core.JDF_IAuditor;

import java.io.File;
import java.util.Hashtable;

import org.cip4.jdflib.core.JDFDoc;

////////////////////////////////////////////////////////////////////////////////
// This class implements the interface to auditing AP.
////////////////////////////////////////////////////////////////////////////////

public class PUB_TAudit implements JDF_IAuditor {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dorviza.jdf.core.JDF_IAuditor#audit(java.io.File,
	 * org.cip4.jdflib.core.JDFDoc)
	 */
	public void audit(final File f, final JDFDoc theJdf) throws Exception {
		// Failures are printed and swallowed, so audit never throws despite its signature.
		try {
			BGM_TClient lRPC;
			Hashtable   lRPCArgList;

			// S1: Open client connection
			lRPC = new BGM_TClient("localhost", "publishsrv");

			// S2: Publication sub process
			// Setup: RPC arguments
			lRPCArgList = new Hashtable(5);
			lRPCArgList.put("M", "handleJDF");
			// Only the file path goes to the "handleJDF" call; theJdf itself is not sent.
			lRPCArgList.put("P1", f.toString());

			// RPC call
			lRPC.RPC(20000, lRPCArgList);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
