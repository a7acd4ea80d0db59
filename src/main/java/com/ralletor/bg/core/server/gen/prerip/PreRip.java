package com.ralletor.bg.core.server.gen.prerip;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;

import java.util.Hashtable;

/**
	This class calculates the need to send a job thru the Pre-RIP pipeline after a Print job was created.
	The need to PreRip is based on the following considerations:
	<ol>
	<li>PDF files are always PreRipped.
	<li>PDF-SC like files are decided based on their PDF and FRIP versions.
	<li>For all other types of files decide based on the Version and Flags fields.
	</ol>
*/

public class PreRip
{

    // File properties we are interested in.
    private static final Hashtable sInterestedIn = new Hashtable (2);

	/**
	 * Each proxy is created on first use from the host given then and reused for all later calls,
	 * whatever host they pass.
	 */
	private static FS_TProxy sFSProxy = null;
	private static CFS_TProxy sCFSProxy = null;




    static
    {
        // Property names passed to the file server query; the values carry no information.
        sInterestedIn.put  ("Version", BG_TAnyNull.sInstance);
        sInterestedIn.put  ("Flags", BG_TAnyNull.sInstance);
        sInterestedIn.put  ("Type", BG_TAnyNull.sInstance);
        sInterestedIn.put  ("PDFN", BG_TAnyNull.sInstance);
    }

    /** 
		This function decides if the file, referenced by the URL, needs to be Pre-RIP'ed.
		@param   aAssFSHost  	The host to query for the FS-Server.
		@param   aFile   		The file to be inspected.
		@param   aDeviceId 		The device instance whose RIP configuration is used.
		@param   aRetProps 	    Return PReRip properties.
		@return               	TRUE when the job needs to go through the pre-Rip process.
	*/
    public static boolean NeedPreRip(String aAssFSHost, BG_TURL aFile, String aDeviceId, Hashtable aRetProps) 
										throws Exception
    {
        boolean theAnswer = true;

        Hashtable theProps = GetFSProxy(aAssFSHost).Query(aFile, sInterestedIn);
		String theType = (String) theProps.get("Type");
        
        // There are some types of files that always need to be Pre-Rip.
		if (theType == null)
		{
			theAnswer = false;
		}
		else
		{
			// Type comparison is case-insensitive.
			theType = theType.toLowerCase();
			
			if (theType.equals("pdf"))
            {
				theAnswer = true;
            }
			else if (theType.equals("pdfsc") || theType.equals("pdfpla") ||
					 theType.equals("pdfsta") || theType.equals("pdf")) 
			{
				theAnswer = NeedPreRipPDFsc(aAssFSHost, theProps, aDeviceId, aRetProps);
	        }
	        
	        // All others are treated via the properties.
	        else
	        {
				theAnswer = NeedPreRipGRO(aAssFSHost, theProps, aDeviceId, aRetProps);
	        }
		}
		
        return theAnswer;
    }
    
    /** Non Compliant Files */
    private static boolean NonStandardFlagSet(Hashtable aInFileProperties)
    {
        // Flags must be present as a BG_TUInt32.
        return (((BG_TUInt32)aInFileProperties.get("Flags")).intValue() & 0x800) > 0;
    }

    /** This function decides if this job is a GRO file that needs to be Pre-RIPped. It
		presumes that the FileType is a GRO or a property.
		@return TRUE when the job needs to be PreRipped.
	*/	
	public static boolean NeedPreRipGRO(String aAssFSHost, Hashtable aInFileProps, String aDeviceId,
										Hashtable aRetProps) throws Exception
	{
        boolean theHybrid;
            // The configured GRO version is stored as a Float and rounded to the nearest int, e.g.
            // 3.6 gives 4. aRetProps receives the gro format and this version whatever the
            // outcome.
            int theVersion = Math.round(((Float) GetCFSProxy(aAssFSHost).Get(new StringBuffer(200).
				append("Devices/Instances/").append(aDeviceId).
				append("/Rip/Config/FastRip/GROVersion").toString())).floatValue());
			aRetProps.put("Fmt", "gro");
			aRetProps.put("Version", new Integer(theVersion));

        // Ugly decision tree.
        if (NonStandardFlagSet(aInFileProps))
        {
            theHybrid = true;
        }
        else
        {
            // Version must be a Short. Pre-RIP is needed only when the file version is above the
            // configured one: 5 against 4 gives true, 4 against 4 gives false.
            int theRet = ((Short) aInFileProps.get("Version")).shortValue() - theVersion;
            if (theRet > 0)
            {
                theHybrid = true;
            }
            else
            {
            	theHybrid = false;
            }
        }

        return theHybrid;
    }

    
	/** This function decides if this job is a PDF-SC file that needs to be Pre-RIPped. It
		presumes that the FileType is a PDF-SC like type.
		@return TRUE when the job needs to be PreRipped.
	*/
	public static boolean NeedPreRipPDFsc(String aAssFSHost, Hashtable aInFileProps, String aDeviceId,
										Hashtable aRetProps) throws Exception
	{
		// A missing or wrongly typed PDFN table or Version gives false and leaves aRetProps
		// untouched.
		boolean theValid = false;
		
		Hashtable fmtHt = null;
		int pdfVersion = 0;
		Object fripVersion = null; 
		String strFripInfo = null;
		int cfsFripVersion = 700;
		boolean psChanged = false;

		Object oInFileProps = aInFileProps.get("PDFN");
		theValid = (null != oInFileProps);
		if (theValid)
		{
			theValid = (oInFileProps instanceof Hashtable);
		}
		if (theValid)
		{
			fmtHt = (Hashtable)oInFileProps;
			
			oInFileProps = fmtHt.get("Version");
			theValid = (null != oInFileProps);
			if (theValid)
			{
				theValid = (oInFileProps instanceof BG_TUInt32);
			}
		}
		if (theValid)
		{
			pdfVersion = ((BG_TUInt32)oInFileProps).intValue();
		}

		//
		// Check PDF version 2.0
		//
		if (theValid && pdfVersion >= 200)
		{
			fripVersion = fmtHt.get("FRIPVersion");
			// An absent FRIPVersion or the null marker counts as undetermined, which always
			// requires Pre-RIP.
			if (fripVersion != null && !fripVersion.equals(BG_TAnyNull.sInstance))
			{
				strFripInfo = (String)fripVersion;
			}
			else
			{
				strFripInfo = "undetermined";
			}
			
			//
			// now we have either undetermined or (theoretical) integer values.
			//
			if (0 == strFripInfo.compareTo("undetermined"))
			{
				psChanged = true;
			}
			else
			{
				// A non-numeric value throws NumberFormatException. With the limit of 700, "750"
				// gives true and "700" gives false.
				psChanged = (Integer.parseInt(strFripInfo) > cfsFripVersion);
			}
			
			if (psChanged) // Low-quality
			{
				// aRetProps is filled only when Pre-RIP is needed, and always reports the fixed
				// limit as the version.
				aRetProps.put("Fmt", "pdfsc");
                aRetProps.put("Version", new Integer(cfsFripVersion));
			}
			return psChanged;
		}

		return false;
	}
	

//======================================================================
// Private methods
//======================================================================
	
	private static FS_TProxy GetFSProxy(String aAssFSHost) throws Exception
	{
		if (sFSProxy == null)
		{
			sFSProxy = new FS_TProxy(aAssFSHost);
		}
		
		return sFSProxy;
	}
	
	private static CFS_TProxy GetCFSProxy(String aAssFSHost) throws Exception
	{
		if (sCFSProxy == null)
		{
			sCFSProxy = new CFS_TProxy(aAssFSHost);
		}
		
		return sCFSProxy;
	}
}
