/*
 * Runs the ReplaceExternalReferences process and reuses the inherited extract parsing through
 * overrides. The processor name selects this process's Output branch. Each PDFXRef entry, holding
 * an InputURL, an OutputURL, a page index and optional mappings, becomes a ReplaceReference kept
 * in this class's own list. After the references are read, PLAPDFURL in the same branch becomes
 * the output URL.
 */
package com.ralletor.bg.core.lotus.Servers.ImagingEngineProcessServer.javaproxy;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;
import java.util.Vector;

public class ReplaceExternalReferences extends ExtractExternalReferences {

	public class ReplaceReference extends ExtractExternalReferences.ExternalReference {
		
		private BG_TURL iReplacedExternalReference = null;

		public ReplaceReference(BG_TURL aUrl) {
			super(aUrl);
		}
		
		public BG_TURL getReplacedExternalReference() {
			return iReplacedExternalReference;
		}

		public void setReplacedExternalReferences(BG_TURL aUrl) {
			iReplacedExternalReference = aUrl;
		}
	}
	
	/**
	 * Filled only by the overriding retrieveXRef. That override never calls the inherited one, so
	 * the inherited reference list stays empty.
	 */
	private Vector<ReplaceReference> iReplacedExternalReferences = null;
	private BG_TURL iOutputURL = null;

	/**
	 * @param aProxy
	 */
	public ReplaceExternalReferences(IEPS_TProxy aProxy) {
		super(aProxy);
		iReplacedExternalReferences = new Vector<ReplaceExternalReferences.ReplaceReference>();
	}
	
	/**
	 * Returns the ReplaceReference list, not the inherited one.
	 */
	public Vector<ReplaceReference> getExternalReference() {
		return iReplacedExternalReferences;
	}
	
	public BG_TURL getOutputURL() {
		return iOutputURL;
	}

	/**
	 * @see com.ralletor.bg.core.lotus.Servers.ImagingEngineProcessServer.javaproxy.ImagingEngineProcessor#execute()
	 */
	public boolean execute() throws Exception {
		boolean lReturn = false;
		try {
			// The inherited execute dispatches to this class's processor name, retrieveOutput and
			// retrieveXRef, and it already turns parse failures into false.
			lReturn = super.execute();
		}
		catch (Exception e) {
            e.printStackTrace();
		}
		return lReturn;
	}

	/**
	 * @see com.ralletor.bg.core.lotus.Servers.ImagingEngineProcessServer.javaproxy.ExtractExternalReferences#getProcessorName()
	 */
	protected String getProcessorName() {
		return "ReplaceExternalReferences";
	}

	/**
	 * @see com.ralletor.bg.core.lotus.Servers.ImagingEngineProcessServer.javaproxy.ExtractExternalReferences#retrieveOutput(java.util.Hashtable)
	 */
	protected void retrieveOutput(Hashtable<String, Object> aTicketOutput) throws Exception {
		// References are parsed first. If that fails, iOutputURL stays null. The branch is then
		// walked again to read PLAPDFURL, which is required.
		super.retrieveOutput(aTicketOutput);
		Object lObject=aTicketOutput.get("Output");
		if(lObject instanceof Hashtable)
		{
			lObject=((Hashtable)lObject).get(this.getProcessorName());
			if(lObject instanceof Hashtable)
			{
				iOutputURL = retrieveURL((Hashtable)lObject, "PLAPDFURL");
			} else
				throw new Exception("Missing Processor attribute in XML");
		} else
			throw new Exception("Missing Output attribute in XML");
	}

	/**
	 * @see com.ralletor.bg.core.lotus.Servers.ImagingEngineProcessServer.javaproxy.ExtractExternalReferences#retrieveXRef(java.util.Hashtable)
	 */
	protected void retrieveXRef(Hashtable<String, Object> aXref) throws Exception {			
		// InputURL becomes the reference's own URL and OutputURL its replacement. If either is
		// missing, the call throws.
		BG_TURL lUrl=retrieveURL(aXref, "InputURL");
		ReplaceReference lReplacedExternalReference = new ReplaceReference(lUrl);
		iReplacedExternalReferences.add(lReplacedExternalReference);
		lReplacedExternalReference.setPageIndex(retrievePageIndex(aXref));
		lReplacedExternalReference.setReplacedExternalReferences(retrieveURL(aXref, "OutputURL"));
		Object lObject=aXref.get("MappingArray");
		// With no MappingArray, the mappings stay null instead of failing. An array present
		// without a Mapping vector still throws.
		if(lObject instanceof Hashtable)
		{
			lObject=((Hashtable)lObject).get("Mapping");
			if(lObject instanceof Vector)
			{
				lReplacedExternalReference.setInkMapping(retrieveMappingArray((Vector)lObject));
			} else
				throw new Exception("Missing Mapping attribute in XML");
		}
	}

}
