/*
 * Runs the ExtractExternalReferences process on the imaging service through the base execute, then
 * turns the reply ticket into ExternalReference objects. Each object carries a URL, a one-based
 * page index and a list of ink mappings, where each mapping pairs a source separation with a
 * destination separation. Parsing goes execute, retrieveOutput, retrieveXRef for each entry, then
 * retrieveMappingArray, retrieveMapping and getSeparation. A missing required attribute throws an
 * Exception whose message names it, and execute turns that into a false result. The parse methods
 * are protected and name-driven, so a subclass can reuse the walk for its own reply layout.
 */
package com.ralletor.bg.core.lotus.Servers.ImagingEngineProcessServer.javaproxy;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class ExtractExternalReferences extends ImagingEngineProcessor {
	/**
	 * One ink separation. The dot shape, frequency and angle stay null when the reply omits them
	 * or gives them as non-strings.
	 */
	public class Separation {
		private String iInkName;
		private String iDotShape;
		private Double iFrequency;
		private Double iAngle;

		public Separation(String aInkName) {
			iInkName = aInkName;
		}

		public String getInkName() {
			return iInkName;
		}
		
		public String getDotShape() {
			return iDotShape;
		}

		public void setDotShape(String aDotShape) {
			iDotShape = aDotShape;
		}

		public Double getFrequency() {
			return iFrequency;
		}

		public void setFrequency(Double aFrequency) {
			iFrequency = aFrequency;
		}

		public Double getAngle() {
			return iAngle;
		}

		public void setAngle(Double aAngle) {
			iAngle = aAngle;
		}
	}
	
	/**
	 * Pairs the separation read from SourceSeparation with the one read from DestSeparation;
	 * getiDest returns the destination.
	 */
	public class InkMapping {
		private Separation iSource;
		private Separation iDest;

		public InkMapping(Separation aSource, Separation aDest) {
			iSource = aSource;
			iDest = aDest;
		}

		public Separation getSource() {
			return iSource;
		}

		public Separation getiDest() {
			return iDest;
		}
	}

	/**
	 * The page index and the ink mappings stay null until retrieveXRef sets them.
	 */
	public class ExternalReference {
		protected BG_TURL iExternalReference = null;
		protected Integer iPageIndex = null;
		protected Vector<InkMapping> iInkMapping = null;

		public ExternalReference(BG_TURL aUrl) {
			iExternalReference = aUrl;
		}

		public BG_TURL getExternalReference() {
			return iExternalReference;
		}

		public Integer getPageIndex() {
			return iPageIndex;
		}

		public void setPageIndex(Integer aIndex) {
			iPageIndex = aIndex;
		}

		public Vector<InkMapping> getInkMapping() {
			return iInkMapping;
		}

		public void setInkMapping(Vector<InkMapping> aMapping) {
			iInkMapping = aMapping;
		}
	}

	/**
	 * Filled by retrieveXRef in reply order. Nothing in this class empties it, so repeated execute
	 * calls add to the same list.
	 */
	protected Vector<ExternalReference> iExternalReferences = null;

	/**
	 * @param aProxy
	 */
	public ExtractExternalReferences(IEPS_TProxy aProxy) {
		super(aProxy);
		iExternalReferences = new Vector<ExtractExternalReferences.ExternalReference>();
	}

	public Vector<ExternalReference> getExternalReferences() {
		return iExternalReferences;
	}

	/**
	 * @see com.ralletor.bg.core.lotus.Servers.ImagingEngineProcessServer.javaproxy.ImagingEngineProcessor#execute()
	 */
	public boolean execute() throws Exception {
		boolean lReturn = false;
		try {
			// The base call stores the reply in iOutput and returns true only when the reply
			// exists and its report holds no error messages. Only then is the output parsed.
			lReturn = super.execute();
			if (lReturn) {
				// retrieve output
				Object lObject=iOutput.get("IEProcessTicket");
				if(lObject instanceof Hashtable)
				{
				    // A parse failure below is printed and the result becomes false, though
				    // the list may hold only part of the references.
				    retrieveOutput((Hashtable)lObject);
				}
			}
		}
		catch (Exception e) {
            // Parse exceptions from retrieveOutput end here, so a malformed reply gives false
            // rather than an exception.
            e.printStackTrace();
            lReturn = false;
		}
		return lReturn;
	}

	/**
	 * Sent as the RPC method name and used as the key under both Input and Output.
	 */
	protected String getProcessorName() {
		return "ExtractExternalReferences";
	}

	/**
	 * @param aTicketOutput
	 */
	protected void retrieveOutput(Hashtable<String, Object> aTicketOutput) throws Exception {
		// Walks Output, then the processor-name entry, then PDFXRefArray, then PDFXRef, which must
		// be a Vector. Each missing level throws. Because getProcessorName is overridable, a
		// subclass reads its own branch.
		Object lObject=aTicketOutput.get("Output");
		if(lObject instanceof Hashtable)
		{
			lObject=((Hashtable)lObject).get(this.getProcessorName());
			if(lObject instanceof Hashtable)
			{
				lObject=((Hashtable)lObject).get("PDFXRefArray");
				if(lObject instanceof Hashtable)
				{
					lObject=((Hashtable)lObject).get("PDFXRef");
					if(lObject instanceof Vector)
					{
						for (Hashtable lXref : (Vector<Hashtable>)lObject) {
							retrieveXRef(lXref);
						}
					}
					else
						throw new Exception("Missing PDFXRef attribute in XML");
				}
				else
					throw new Exception("Missing PDFXRefArray attribute in XML");
			}
			else
				throw new Exception("Missing Processor attribute in XML");
		}
		else
			throw new Exception("Missing Output attribute in XML");
	}

	/**
	 * @param aXref
	 */
	protected void retrieveXRef(Hashtable<String, Object> aXref) throws Exception {
		Object lObject=null;
		// The reference is added before its page index and mappings are parsed. A later failure
		// leaves it in the list holding only its URL.
		BG_TURL lUrl=retrieveURL(aXref, "URL");
		ExternalReference lExternalReferene = new ExternalReference(lUrl);
		iExternalReferences.add(lExternalReferene);
		lExternalReferene.setPageIndex(retrievePageIndex(aXref));
		lObject=aXref.get("MappingArray");
		lObject=((Hashtable)lObject).get("Mapping");
		if(lObject instanceof Vector)
		{
			lExternalReferene.setInkMapping(retrieveMappingArray((Vector)lObject));
		}
		else
			throw new Exception("Missing Mapping attribute in XML");
	}

	/**
	 * @param aAttribute
	 * @param aName
	 * @return
	 * @throws Exception
	 */
	protected BG_TURL retrieveURL(Hashtable<String, Object> aAttribute, String aName) throws Exception {
		Object lObject=null;
		BG_TURL lUrl = null;
		// Only a String value is accepted. If the BG_TURL constructor rejects it,
		// BG_TURL.FromString2 is tried instead.
		lObject=aAttribute.get(aName);
		if(lObject instanceof String)
		{
			try {
				lUrl = new BG_TURL((String)lObject);
			} catch (Exception ex) {
				lUrl = BG_TURL.FromString2((String)lObject);
			}
		} else
			throw new Exception("Missing URL attribute in XML");
		return lUrl;
	}
	
	/**
	 * @param aAttribute
	 * @return
	 * @throws Exception
	 */
	protected Integer retrievePageIndex(Hashtable<String, Object> aAttribute) throws Exception {
		Object lObject=null;
		Integer lPageIndex=null;
		lObject=aAttribute.get("PageIndexOneBased");
		if(lObject instanceof String)
		{
			// The value keeps its one-based meaning, so "3" gives 3. A non-numeric value throws
			// NumberFormatException, which execute catches.
			lPageIndex=Integer.parseInt((String)lObject);
		} else
			throw new Exception("Missing PageIndexOneBased attribute in XML");
		return lPageIndex;
	}
	
	/**
	 * @param aMappingArray
	 * @return
	 * @throws Exception
	 */
	protected Vector<InkMapping> retrieveMappingArray(Vector<Hashtable<String, Object>> aMappingArray) throws Exception {
		// Mappings keep the order of the reply's Mapping vector. The first failing entry aborts
		// the whole array.
		Vector lMappingArray = new Vector();
		Iterator<Hashtable<String, Object>> lIter = aMappingArray.iterator();
		while(lIter.hasNext())
		{
			Hashtable lMapping = lIter.next();
			InkMapping lInkMapping = retrieveMapping(lMapping);
			lMappingArray.add(lInkMapping);
		}
		return lMappingArray;
	}
	
	/**
	 * @param aMapping
	 * @return
	 * @throws Exception
	 */
	private InkMapping retrieveMapping(Hashtable<String, Object> aMapping) throws Exception {
		Object lObject=null;
		// Both separations are required, and the source is checked first.
		lObject=aMapping.get("SourceSeparation");
		if(lObject instanceof Hashtable)
		{
			Separation lSourceSeparation = getSeparation((Hashtable)lObject);
			lObject=aMapping.get("DestSeparation");
			if(lObject instanceof Hashtable)
			{
				Separation lDestSeparation = getSeparation((Hashtable)lObject);
				return new InkMapping(lSourceSeparation, lDestSeparation);
			}
			else
				throw new Exception("Missing DestSeparation attribute in XML");
 		}
		else
			throw new Exception("Missing SourceSeparation attribute in XML");
	}

	/**
	 * @param aObject
	 * @return
	 * @throws Exception 
	 * @throws NumberFormatException 
	 */
	private Separation getSeparation(Hashtable<String, Object> aObject) throws NumberFormatException, Exception {
		Object lObject=null;
		// Name is the only required field. For example, Frequency "150" becomes 150.0 through
		// Double.valueOf, and a non-numeric string throws NumberFormatException.
		lObject=aObject.get("Name");
		if(lObject instanceof String)
		{
			Separation lSeparation = new Separation((String)lObject);
			lObject=aObject.get("DotShape");
			if(lObject instanceof String){
				lSeparation.setDotShape((String)lObject);
			}
			lObject=aObject.get("Frequency");
			if(lObject instanceof String){
				lSeparation.setFrequency(Double.valueOf((String)lObject));
			}
			lObject=aObject.get("Angle");
			if(lObject instanceof String){
				lSeparation.setAngle(Double.valueOf((String)lObject));
			}
			return lSeparation;
		}
		else
			throw new Exception("Missing Name attribute in XML");
		
	}
}
