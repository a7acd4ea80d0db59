/*
 * Base client for one imaging-engine process. execute wraps the input URL in an IEProcessTicket
 * keyed by the processor name, sends it as an RPC through the proxy's client, keeps the reply in
 * iOutput and refreshes the error and info messages from the reply's report. Subclasses override
 * getProcessorName to pick the remote method and the ticket keys, and override execute to read
 * their output.
 */
package com.ralletor.bg.core.lotus.Servers.ImagingEngineProcessServer.javaproxy;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class ImagingEngineProcessor {
	private IEPS_TProxy iIEPS = null;
	private BG_TURL iInputURL = null;
	protected Hashtable<String, Object> iParameters = null;
	protected Hashtable<String, Object> iOutput = null;
	protected Vector<String> iError = null;
	protected Vector<String> iInfo = null;

	public ImagingEngineProcessor(IEPS_TProxy aIEPS) {
		iIEPS = aIEPS;
		iParameters = new Hashtable<String, Object>();
		iError = new Vector<String>();
		iInfo = new Vector<String>();
	}

	public void setInputURL(BG_TURL aURL) {
		iInputURL = aURL;
	}
	
	public BG_TURL getInputURL() {
		return iInputURL;
	}

	public Vector<String> getErrorMessages() {
		return iError;
	}
	
	public Vector<String> getInfoMessages() {
		return iInfo;
	}

	/** 
	 * should be overridden by derived classes 
	 */
	public boolean execute() throws Exception {
		boolean lReturn = false;
		try {
			Hashtable<String, Object> lInputValue = new Hashtable<String, Object>();
			// If no input URL was set, this throws inside the try, the trace is printed and
			// execute returns false.
			lInputValue.put("InputFileURL", getInputURL().toString2());
			
			Hashtable<String, Hashtable> lInput = new Hashtable<String, Hashtable>();
			lInput.put(getProcessorName(), lInputValue);
			
			Hashtable<String, Object> lIEProcessTicket = new Hashtable<String, Object>();
			lIEProcessTicket.put("Input", lInput);
			
			iParameters.put("IEProcessTicket", lIEProcessTicket);
			
			// Clears the current vectors. retrieveReport may then replace them, so vectors
			// obtained earlier from the getters stop tracking later runs.
			iError.removeAllElements();
			iInfo.removeAllElements();
			
			Object lAnswer=iIEPS.getClient().RPC(getProcessorName(), new Object[] { iParameters } );

			iOutput = (Hashtable<String, Object>)lAnswer;
			if(iOutput != null) {
				Object lObject=iOutput.get("IEProcessTicket");
				if(lObject instanceof Hashtable)
				{
					retrieveReport((Hashtable)lObject);
				}
 				// A reply without a matching report counts as success, because the message vectors
 				// were just emptied.
 				lReturn = iError.isEmpty();
			}
		}
		catch (Exception e) {
            e.printStackTrace();
		}
		return lReturn;
	}

	/**
	 * Used as the RPC method name and as the key under Input and Report.
	 */
	protected String getProcessorName() {
		return "DuplicatePDF";
	}

	private void retrieveReport(Hashtable<String, Object> aIEProcessTicket) {
		Object lObject=aIEProcessTicket.get("Report");
		if(lObject instanceof Hashtable)
		{
			lObject=((Hashtable)lObject).get(getProcessorName());
			if(lObject instanceof Hashtable)
			{
				Hashtable lProcessorReport = (Hashtable)lObject;
				iError = retrieveReportTopic(lProcessorReport, "Error");
				iInfo = retrieveReportTopic(lProcessorReport, "Info");
			}
		}
	}
	
	private Vector<String> retrieveReportTopic(Hashtable<String, Object> aProcessorReport, String aTopic) {
		Vector<String> lErrors = new Vector<String>();
		Object lObject=null;
		// For example, topic "Error" reads ErrorArray and then its Error vector. A missing level
		// gives an empty vector.
		lObject=aProcessorReport.get(aTopic+"Array");
		if(lObject instanceof Hashtable)
		{
			lObject=((Hashtable)lObject).get(aTopic);
			if(lObject instanceof Vector)
			{
				Iterator<String> lIter = ((Vector<String>) lObject).iterator();
				while(lIter.hasNext())
				{
					String lErrorString = lIter.next();
					lErrors.add(lErrorString);
				}
			}
		}
		return lErrors;
	}
}
