/*
 * Holds the settings of one proof workflow: what the device offers (media size, margins,
 * resolution, ink support) and how a job is laid out (rotation, copies, mirroring, scaling). Most
 * members are plain setters and getters with defaults such as 600 resolution, 100.0 scales and
 * rotate "0". The Fogra reference lists are kept as BG_TURL vectors and can be read back as
 * file-name lists. isSupportedSetOfOutputInks is the one decision method: it checks requested
 * book/ink pairs against the table given to setSupportedInks, falling back to the extra white,
 * clear and metallic flags. That table and those flags must therefore be set before it is called.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;
import java.util.Vector;

public class ProofWorkflow 
{
	// These  types distinguish the kind of data elements passed to the workflow
	public enum WorkflowType
	{
		Normal,			// default, the normal on screen proof job
		Internal,		// taken placed internally. Page sizes can differ from normal page sizes
		HasCMS,			// mainly on screen, but device media sizes can differ based on CMS
		NoOutputDevice,	// the simulation only  
		Verification,	// verification that uses Workflow based proofing to PDF + measurements
	}
	
	
	public enum ScaleType
	{
		Not,			// no scaling is done
		ByPercent,		// scaling on percentages
		FitSize,		// scaling on Fit To size (keep aspect ratio)
		FitWidth,		// scaling on Fit to width
	}	
	
    	/**
    	 * Holds job offsets and per-side device margins. The constructor takes boxed Doubles and
    	 * unboxes them into primitive fields, so passing null for any argument throws
    	 * NullPointerException.
    	 */
    	public static class Margins 
    	{
        	public double iHorizontalJob;
        	public double iVerticalJob;
        
        	public double iLeftDevice;
        	public double iTopDevice;
        	public double iRightDevice;
        	public double iBottomDevice;

        	public Margins(Double iHorizontalJob, Double iVerticalJob, Double iLeftDevice, Double iTopDevice, Double iRightDevice, Double iBottomDevice ) 
        	{
            	this.iHorizontalJob = iHorizontalJob;
            	this.iVerticalJob = iVerticalJob;
            	this.iLeftDevice = iLeftDevice;
            	this.iTopDevice = iTopDevice;
            	this.iRightDevice = iRightDevice;
            	this.iBottomDevice = iBottomDevice;
        	}
    	}


	private String iWorkflowName;
	private WorkflowType iWorkflowType;
	private boolean iNewServer = false;

	/**
	 * These stay 0 until setMediaSizes is called.
	 */
	private int iMediaWidth = 0;
	private int iMediaHeight = 0;

	private String iProfile = null;
	private String iRecalibration = null; // Valid values = "false", "true", "onprint" 
	/**
	 * Mirror, reading, rotate and copies are kept as strings such as "false" or "1" and are passed
	 * through the accessors unchecked.
	 */
	private String iMirror = "false";
	private String iReading = "false"; // this is the "Used for scanners"
	
	
	private String iRotate = "0";
	private String iCopies = "1";
	private ScaleType iScaleType = ScaleType.Not;
	/**
	 * Both default to 100.0, the same unscaled value ProofServerBase.getScale falls back to.
	 * Nothing here checks that they agree with iScaleType.
	 */
	private Double iVScale = 100.0;
	private Double iHScale = 100.0;

	// this information is used as option by the CMS support
	private Hashtable<String, Vector<String > > iSupportedInks = null; 
	
	private Double iResolution = 600.0;
	
	private Vector<BG_TURL> iFograV2References = null;
	private Vector<BG_TURL> iFograV3References = null;
	private Vector<BG_TURL> iFograMCReferences = null;
	
	private boolean iIsNestingWorkflow = false;
	private boolean iIsWhiteInkSupportAvailable = false;
	private boolean iIsMetallicInkSupportAvailable = false;
	
	private boolean iSupportsOldInlineDevices = true;
	
	private Integer iProoferID = -1;
	/**
	 * These extra-ink flags are read only by isSupportedSetOfOutputInks and are set in groups by
	 * setExtraWhiteEnabled, setExtraClearEnabled and setMetallicEnabled. They are separate from
	 * the "support available" white and metallic flags above, which that method never reads.
	 */
	private boolean iSupportsWHITE_INK = false;
	private boolean iSupportsWHITE_INK2 = false;
	private boolean iSupportsCLEAR_INK = false;
	private boolean iSupportsCLEAR_INK2 = false;
	private boolean iSupportsCLEAR_INK3 = false;
	private boolean iSupportsMETALLIC_INK = false;
	
	
	private Margins iMargins;
	
	/**
	 * Keys into the supported-inks table. INKNAMES maps to the ink names, and BOOKNAMES maps to
	 * the book names at the same positions.
	 */
	public static String INKNAMES = "InkNames";
	public static String BOOKNAMES = "BookNames";
	
	
	public ProofWorkflow( String iWorkflowName, WorkflowType iWorkflowType, boolean iNewServer )
	{
		this.iWorkflowName = iWorkflowName;
		this.iWorkflowType = iWorkflowType;
		this.iNewServer = iNewServer;
	}
	
	public String getWorkflowName()
	{
		return iWorkflowName;
	}
	
	public WorkflowType getWorkflowType()
	{
		return this.iWorkflowType;
	}
	
	public boolean isNewProofServer()
	{
		return iNewServer;
	}
	
	public void setProfile( String iProfile )
	{
		this.iProfile = iProfile;
	}
	
	public String getProfile()
	{
		return iProfile;
	}

	/**
	 @param iRecalibration  - (optional) valid values = "false", "true" and "onprint" for recalibrations
	 */
	public void setRecalibration( String iRecalibration )
	{
		this.iRecalibration = iRecalibration;
	}

	public String getRecalibration()
	{
		return iRecalibration;
	}

	
	public void setMediaSizes( int iMediaWidth, int iMediaHeight )
	{
		this.iMediaWidth = iMediaWidth;
		this.iMediaHeight = iMediaHeight;
	}

	public int getMediaWidth()
	{
		return iMediaWidth;
	}

	public int getMediaHeight()
	{
		return iMediaHeight;
	}
	
	
	public void setMargins( Margins iMargins )
	{
		this.iMargins = iMargins;
	}
	
	public Margins getMargins()
	{
		return this.iMargins;
	}

	public void setMirror( String iMirror )
	{
		this.iMirror = iMirror;
	}
	
	public String getMirror()
	{
		return this.iMirror;
	}
	
	public void setReading( String iReading )
	{
		this.iReading = iReading;
	}
	
	public String getReading()
	{
		return this.iReading;
	}
	
	public void setResolution( Double iResolution )
	{
		this.iResolution = iResolution;
	}

	public Double getResolution()
	{
		return this.iResolution;
	}
	
	public void setRotate( String iRotate )
	{
		this.iRotate = iRotate;
	}

	public String getRotate()
	{
		return this.iRotate;
	}

	public void setCopies( String iCopies )
	{
		this.iCopies = iCopies;
	}

	public String getCopies()
	{
		return this.iCopies; 
	}

	public void setScaleType( ScaleType iScaleType )
	{
		this.iScaleType = iScaleType;
	}
	
	public ScaleType getScaleType()
	{
		return this.iScaleType;
	}
	
	
	public void setVScale( Double iVScale )
	{
		this.iVScale = iVScale;
	}
	
	
	public Double getVScale()
	{
		return this.iVScale;
	}
	
	public void setHScale( Double iHScale )
	{
		this.iHScale = iHScale;
	}
	
	public Double getHScale()
	{
		return this.iHScale;
	}
	
	
	/**
	 * Sets the supported inks (ink names and book names)
	 * @param iInks
	 */
	public void setSupportedInks( Hashtable< String, Vector<String > > iInks )
	{
		// Stores the caller's table reference, so later changes to that table are seen by
		// isSupportedSetOfOutputInks.
		this.iSupportedInks = iInks;
	}
	
	
	public Hashtable<String, Vector<String > > getSupportedInks()
	{
		return iSupportedInks;
	}
	
	public void setFograV2References( Vector<BG_TURL> iFograReferences )
	{
		this.iFograV2References = iFograReferences;
	}
	
	public Vector<BG_TURL> getFograV2References()
	{
		return this.iFograV2References;
	}

	public Vector<String> getFograV2ReferenceNames()
	{
		return getFileNames( iFograV2References );
	}
	
	public void setFograV3References( Vector<BG_TURL> iFograReferences )
	{
		this.iFograV3References = iFograReferences;
	}
	
	public Vector<BG_TURL> getFograV3References()
	{
		return this.iFograV3References;
	}
	
	public Vector<String> getFograV3ReferenceNames()
	{
		return getFileNames( iFograV3References );
	}
	
	
	public void setFograMCReferences( Vector<BG_TURL> iFograReferences )
	{
		this.iFograMCReferences = iFograReferences;
	}
	
	public Vector<BG_TURL> getFograMCReferences()
	{
		return this.iFograMCReferences;
	}
	
	public Vector<String> getFograMCReferenceNames()
	{
		return getFileNames( iFograMCReferences );
	}
	
	
	/**
	 * Returns null for a null list and an empty vector for an empty one, so callers of the three
	 * getFogra...ReferenceNames methods must handle both. Names keep list order.
	 */
	private static Vector<String> getFileNames( Vector<BG_TURL> iFileList )
	{
		Vector<String> fileNames = null;
		if( iFileList != null )
		{
			fileNames = new Vector<String>();
			for( BG_TURL turl : iFileList )
			{
				fileNames.add( turl.FilePart() );
			}
		}
		return fileNames;
	}
	
	
	
	public void setNestingWorkflow( boolean iIsNestingWorkflow )
	{
		this.iIsNestingWorkflow = iIsNestingWorkflow;
	}
	
	
	public boolean getNestingWorkflow()
	{
		return this.iIsNestingWorkflow;
	}
	
	public void setWhiteInkSupportAvailable( boolean iIsWhiteInkSupportAvailable )
	{
		this.iIsWhiteInkSupportAvailable = iIsWhiteInkSupportAvailable;
	}
	
	public boolean getWhiteInkSupportAvailable()
	{
		return this.iIsWhiteInkSupportAvailable;
	}
	
	public void setMetallicInkSupportAvailable( boolean iIsMetallicInkSupportAvailable )
	{
		this.iIsMetallicInkSupportAvailable = iIsMetallicInkSupportAvailable;
	}
	
	public boolean getMetallicInkSupportAvailable()
	{
		return this.iIsMetallicInkSupportAvailable;
	}
	
	public void setExtraWhiteEnabled( boolean iSupportsWHITE_INK, boolean iSupportsWHITE_INK2 )
	{
		this.iSupportsWHITE_INK = iSupportsWHITE_INK;
		this.iSupportsWHITE_INK2 = iSupportsWHITE_INK2;
	}
	
	public void setExtraClearEnabled( boolean iSupportsCLEAR_INK, boolean iSupportsCLEAR_INK2, boolean iSupportsCLEAR_INK3 )
	{
		this.iSupportsCLEAR_INK = iSupportsCLEAR_INK;
		this.iSupportsCLEAR_INK2 = iSupportsCLEAR_INK2;
		this.iSupportsCLEAR_INK3 = iSupportsCLEAR_INK3;
	}
	
	public void setMetallicEnabled( boolean iSupportsMETALLIC_INK )
	{
		this.iSupportsMETALLIC_INK = iSupportsMETALLIC_INK;
	}
	
	/**
	 * Depends only on the nesting flag, not on iSupportsOldInlineDevices, which has its own
	 * accessors.
	 */
	public boolean supportsInlineDevices()
	{
		return !this.iIsNestingWorkflow; // nesting does not support inline devices
	}
	
	public void setSupportForOldInlineDevices( boolean iSupportsOldInlineDevices )
	{
		this.iSupportsOldInlineDevices = iSupportsOldInlineDevices;
	}
	
	public boolean supportsOldInlineDevices()
	{
		return iSupportsOldInlineDevices;
	}
	
	
	public void setProoferID( Integer iProofID )
	{
		this.iProoferID = iProofID;
	}
	
	public Integer getProoferID()
	{
		return this.iProoferID;
	}
	
	@SuppressWarnings("unchecked")
	public boolean isSupportedSetOfOutputInks( Vector<String> iInks )
	{
		// This value never changes, so finishing the loop returns true, and so does an empty
		// iInks. Every rejection returns false at once.
		boolean isSupported = true;
		
		// Throws NullPointerException if setSupportedInks was never called. On every call,
		// patchInkNames is handed the stored vector itself.
		Vector<String> inkNames = iSupportedInks.get( INKNAMES );
		CMSUtils.patchInkNames( inkNames );
		
		Vector<String> bookNames = iSupportedInks.get( BOOKNAMES );
		
		// iInks must hold an even number of entries; with an odd count, the last get(input + 1)
		// throws IndexOutOfBoundsException.
		for( int input = 0; input < iInks.size(); input+=2 ) // every 2nd string
		{
			// iInks has at subsequent positions [0], [2] pairs of book name/ink name
			String bookName = iInks.get( input );
			String inkName = iInks.get( input + 1 );
				
			// This is an exact, case-sensitive lookup of the first matching ink, and the book at
			// the same index in the parallel bookNames vector must also match. Example: with
			// supported inks [Cyan, White], books [Process, Process] and request [Process, Cyan,
			// Spot, White], Cyan passes here. White is found, but its book Spot differs, so it
			// falls to the white branch and passes only if iSupportsWHITE_INK is set.
			int index = inkNames.indexOf( inkName );
			if( index < 0 || 
					( ! bookNames.get( index ).equals( bookName ) ) )
			{
				// inkName not found or bookName in configured names not matching
				if( inkName.equalsIgnoreCase( "white" ) || inkName.equalsIgnoreCase( "white_ink" ) )
				{
					if( ! this.iSupportsWHITE_INK )
					{
						return false; // we can stop now
					}
				}
				else if( inkName.equalsIgnoreCase( "white_ink2" ) )
				{
					if( ! this.iSupportsWHITE_INK2 )
					{
						return false; // we can stop now
					}
				}
				else if( inkName.equalsIgnoreCase( "clear_ink" ) )
				{
					if( ! this.iSupportsCLEAR_INK )
					{
						return false; // we can stop now
					}
				}
				else if( inkName.equalsIgnoreCase( "clear_ink2" ) )
				{
					if( ! this.iSupportsCLEAR_INK2 )
					{
						return false; // we can stop now
					}
				}
				else if( inkName.equalsIgnoreCase( "clear_ink3" ) )
				{
					if( ! this.iSupportsCLEAR_INK3 )
					{
						return false; // we can stop now
					}
				}
				else if( inkName.equalsIgnoreCase( "metallic" ) || inkName.equalsIgnoreCase( "metallic_ink" ) )
				{
					if( ! this.iSupportsMETALLIC_INK )
					{
						return false; // we can stop now
					}
				}
				else
				{
					// this combination of book/ink names must be supported
					// otherwise this workflow does not qualify as candidate 
					return false; // we can stop now
				}
			}
		}
		
		return isSupported;
	}
	
}
