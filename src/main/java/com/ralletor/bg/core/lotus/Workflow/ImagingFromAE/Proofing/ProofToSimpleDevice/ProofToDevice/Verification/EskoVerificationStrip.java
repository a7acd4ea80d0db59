package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.Verification;

import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingException;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofServer;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The strip is an object which includes a BG_TURL corresponding to an automatically created strip.
 */
abstract class EskoVerificationStrip implements VerificationStrip
{
	/**
	 * iChart stays null until a subclass constructor assigns it. getFile, createReference and
	 * finalize all use it.
	 */
	protected VerificationChart iChart;
	protected VerificationMeasuringDevice iMeasuringDevice;
	protected VerificationInputJobParameters iInputJobParameters;
	protected CMSUtils iCMS;
	protected BG_TURL iWorkingDir;

	/**
	 * Hashtable containing the parameters needed by the layout.
	 */
	private Hashtable<String,Integer> iLayoutParams=null;

	/**
	 * Composite name of the strip
	 */
	String iStripReferenceName="";
	/**
	 * createReference sets both reference names to the same chart path. setReference never changes
	 * them.
	 */
	String iStripReferenceName2="";

	/**
	 * Type of verification workflow in use.
	 */
	VerificationStrip.VerifyWorkflow iVerifyWorkflow = VerificationStrip.VerifyWorkflow.Manually;

	/**
	 * Size of strip (number of patches) including native and control patches...
	 */
	int iNbPatches=-1;

	/**
	 * Number of the measuring device (inline variant is possible).
	 */
	int iDevice=-1;

	/**
	 * Indicates that the result of measurements has to be compared to a strip
	 */
	boolean iDoVerify=false;

	/**
	 * This is the name of the control strip to be put in the report
	 */
	String iReportControlStrip="";

	/**
	 * Its actual value will depend on the type of verification workflow.
	 */
	String iReportReferenceData="";

	/**
	 * Subclass constructors fill these. They are only passed on for inline measuring devices.
	 */
	String iReportReferenceProfile="";
	String iReportProoferProfile="";

	public EskoVerificationStrip	(
								VerificationMeasuringDevice inMeasuringDevice,
								VerificationInputJobParameters inInputJobParameters,
								CMSUtils inCMS,
								BG_TURL inWorkingDir
							)
					   
	{
		iMeasuringDevice = inMeasuringDevice;
		iInputJobParameters = inInputJobParameters;
		iCMS = inCMS;
		iWorkingDir = inWorkingDir;
	}


	/**
	 * Returns null until getFile has succeeded. The live table is returned, not a copy.
	 */
	public Hashtable<String, Integer> getLayoutParameters()
	{
		return iLayoutParams;
	}
	
	/**
	 * 	This method gets the parameters needed for the verification itself further down the road, typically by a verification ticket.
	 * 	They originate : from the actual strip created and from the layout of the strip.
	 * 
	 * 	@return Hashtable<String,Object> containing the parameters for the verification ticket.
	 * 
	 * 	@throws ImagingException
	 */
	public Hashtable<String, Object> getVerificationParameters() throws ImagingException
	{
		// nrPatches and device stay -1 until getFile has run.
		Hashtable<String,Object> retval = new Hashtable<String,Object>();
		
		//include the stuff related to Esko
		retval.put("nrPatches",iNbPatches);
		retval.put("stripRefName",iStripReferenceName);
		retval.put("stripRefName2",iStripReferenceName2);
		retval.put("device",iDevice);
		if (iDoVerify)
		{
			// doVerify is passed as the integer 1 or 0, not as a boolean.
			retval.put("doVerify",1);
		}
		else
		{
			retval.put("doVerify",0);
		}
		retval.put("verifyWorkflow",iVerifyWorkflow.getValue());

		//only inline measuring devices need the inline description and the report data
		if (iMeasuringDevice.isInline())
		{
			final String anInlineDescription = iMeasuringDevice.getECHHeader();
			
			//check it's correct
			if (anInlineDescription==null)
			{
				throw new ImagingException("Imaging.Verification.UnknownECHHeader");
			}
			// Needs iLayoutParams from a successful getFile, otherwise this throws a
			// NullPointerException. Only the first column marker, then the first row marker, is
			// replaced, and replaceFirst treats each marker as a regular expression. For example,
			// with Columns=12 and Rows=3 the markers become "12" and "3".
			retval.put("InlineDescription",anInlineDescription.replaceFirst(String.valueOf(ProofServer.sColumnsReplacement),iLayoutParams.get(ProofServer.sStripPatchesColumns).toString()).replaceFirst(String.valueOf(ProofServer.sRowsReplacement),iLayoutParams.get(ProofServer.sStripPatchesRows).toString()));
			
			//and finally : how to report it
			retval.put("reportControlStrip",iReportControlStrip);
			retval.put("reportReferenceData",iReportReferenceData);
			retval.put("reportReferenceProfile",iReportReferenceProfile);
			retval.put("reportProoferProfile",iReportProoferProfile);
		}
		
		return retval;	
	}	


	/**
	 * If iChart is null or its finalize throws, super.finalize is skipped and the error is
	 * swallowed.
	 */
	@Override
	public void finalize()
	{
		try
		{
			iChart.finalize(); // Forces the chart to clean
			super.finalize();
		}
		catch (Throwable aT)
		{
			// Who cares
		}
	}


	/**
	 * Besides returning the strip path, this sets iDevice and iLayoutParams. For inline devices it
	 * must run before getVerificationParameters.
	 */
	public String getFile(final int inWidth, final int inHeight, final TW_TTask inTask) throws Exception 
	{
		String retval = null;
			
		//launch the creation of the strip
	    final BG_TURL aChartURL = iChart.getFile();

		/**
		 * The ticket to generate the strip.
		 */
		final AT_TTicket aTicket = new AT_TTicket(); 

		aTicket.SetTaskName("createStripTask");
		final Vector aTicketInputs = new Vector();
		aTicketInputs.add(aChartURL); // this is also the inputs of the ticket
		aTicket.SetInputs(aTicketInputs);
		//Preparing parameters
		final Hashtable<String,Object> aParameters = new Hashtable<String,Object>();
		
		//the number of colors to be put in the strip directly depend on the input job (CMYK or CcMmYK)
		int aColorModePlugIn = 0; // 0is CMYK
		// Mapping: 6 inks gives 1, 7 inks gives 2, and any other count (4, 5, 8...) gives 0.
		int aNumberOfOutputInks = iInputJobParameters.getNumberOfOutputInks();
		if (aNumberOfOutputInks==6)// CcMmYK
		{
			aColorModePlugIn = 1;
		}
		else if (aNumberOfOutputInks==7)// CcLcMmYK
		{
			aColorModePlugIn = 2;
		}
		aParameters.put("ColorMode",new BG_TUInt32(aColorModePlugIn )); // 0 is CMYK
		// iDevice is updated even if strip generation fails later.
		iDevice = iMeasuringDevice.getDeviceNumber();
		aParameters.put("MeasureDevice",new BG_TUInt32(iDevice));
		String aStripNameToUse = iChart.getStripNameToUse();
		// The TIFF goes in the working directory under the chart's strip name, e.g. "strip"
		// becomes "strip.tif".
		BG_TURL anURLTiff = new BG_TURL(iWorkingDir,aStripNameToUse + ".tif");
		aParameters.put("TiffName",anURLTiff);
		aParameters.put("TopMargin",new BG_TUInt32(0L));
		aParameters.put("Width",new BG_TUInt32(inWidth));
		aParameters.put("Height",new BG_TUInt32(inHeight));
		
		//assign parameters to the ticket
		aTicket.SetParameters(aParameters);

		//launch generation of the strip
		AT_TTicket aTicketResponse = inTask.LaunchSubTask(aTicket);
		
		// Only the first output is checked. If it is null or not a BG_TURL, this returns null
		// without an exception and the layout stays unchanged.
		Vector aVec = aTicketResponse.Outputs();
		if (!aVec.isEmpty())
		{
			Object aO = aVec.get(0);
			if ((aO!=null) && (aO instanceof BG_TURL))
			{
				BG_TURL anURL = (BG_TURL)aO;
				File aFile = new File(anURL.ToURI());

				if (aFile.exists())
				{
					//everything went right for the strip generation
					retval=aFile.toString();
					
					//Getting layout info from ticket results
					iLayoutParams = new Hashtable<String,Integer>();
					Hashtable aResults = aTicketResponse.Results();
					//Generating Layout parameter from resulting ticket
					Object aObj = aResults.get("NumberOfPatches");
					// A missing key also fails this test and throws.
					if (aObj instanceof Integer)
					{
						iNbPatches = (Integer)aObj;
						iLayoutParams.put(ProofServer.sStripPatchesNumber,iNbPatches);
					}
					else
					{
						throw new Exception("Total number of patches not set");
					}
					//number of rows
					aObj = aResults.get("Rows");
					if (aObj instanceof Integer)
					{
						iLayoutParams.put(ProofServer.sStripPatchesRows,(Integer)aObj);
					}
					else
					{
						throw new Exception("Rows value not set");
					}
					//number of columns
					aObj = aResults.get("Columns");
					if (aObj instanceof Integer)
					{
						iLayoutParams.put(ProofServer.sStripPatchesColumns,(Integer)aObj);
					}
					else
					{
						throw new Exception("Columns value not set");
					}

				} // if (aFile.exists())
				else
				{
					throw new Exception("Output strip does not exist");
				}
			} // just checking outputs content
		} // if vector not empty
 		else
		{
			throw new Exception("createStripTask did not generate any output");
		}
		return retval;
	}

	
	/**
	 * Always false, and no reference name changes.
	 */
	public boolean setReference(String inRefName1,String inRefName2)
	{
		return(false); // Impossible ... This type cannot verify anything itself
	}

	
	public boolean createReference(boolean inIsAutomatic)
	{
		// As in the subclasses, iDoVerify is set before any step that can fail and stays true on
		// failure.
		boolean retval = false;
		try
	    {
			//whatever the luck, no doubt verification is needed
			iDoVerify = true;
			
			//is this verification automatic or manual
			if (inIsAutomatic)
			{
				iVerifyWorkflow = VerifyWorkflow.Automatic;
				iReportReferenceData = "Automatic";
			}
			else
			{
				// In manual mode iReportReferenceData keeps its previous value.
				iVerifyWorkflow = VerifyWorkflow.Manually;
			}

			//color convert correspondingly the chart
			if (iInputJobParameters.isColorStrategyUsed())
			{
				if (iInputJobParameters.isEmulationStrategyUsed())
				{
					// The last argument is false here, while the subclass constructors pass true.
					iChart.colorConvertChart(iInputJobParameters.getColorStrategy(),iInputJobParameters.getEmulationStrategy(),iInputJobParameters.getApplyCMS(),iInputJobParameters.getRecalibrationProfile(),false);
				}
				else
				{
					iChart.colorConvertChart(iInputJobParameters.getColorStrategy(),iInputJobParameters.getApplyCMS(),iInputJobParameters.getRecalibrationProfile(),false);
				}
			}
			else
			{
				iChart.colorConvertChart(iInputJobParameters.getSourceProfile(),iInputJobParameters.getDestinationProfile(),iInputJobParameters.getRenderingIntent(),iInputJobParameters.getApplyCMS(),iInputJobParameters.getRecalibrationProfile(),false);
			}
			
			//get the layout of the resulting drawn chart (number of patches, rows/colums...)
			iChart.addLayout(this,iMeasuringDevice);
			
			//retrieve the chart file
		    BG_TURL aURL = iChart.getFile();
			
		    File aFile = new File(aURL.ToURI());
    
	    	if (aFile.exists())
	    	{
	    		iStripReferenceName = aFile.toString();
	    		iStripReferenceName2 = aFile.toString();
	    		//indicate succes
	    		retval=true;
	    	}
	    }
	    catch (Exception aE)
	    {
	    	retval =  false;
	    }
		return retval;
	}

	/**
	 * Uses iInputJobParameters, so it must be called after the base constructor. For example, "X"
	 * with CMS applied becomes "X (with CMS)".
	 */
	protected void createReportControlStrip(String inReportControlStrip)
	{
		iReportControlStrip = inReportControlStrip;
		//determine some elements of the proofing which will be put in the report
		if (iInputJobParameters.getApplyCMS())
		{
			iReportControlStrip += " (with CMS)";
		}
		else
		{
			iReportControlStrip += " (without CMS)";
		}
	}
}
