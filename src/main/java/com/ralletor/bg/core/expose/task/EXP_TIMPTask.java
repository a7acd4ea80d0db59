package com.ralletor.bg.core.expose.task;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_IOptionNames;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.print.impose.task.IMP2DeviceTask;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Feeds the per-record IMP2GRS results (Contents, Rotate and duplex flags) into the merge ticket
 * before each GRS2Output record is prepared.
 */
public class EXP_TIMPTask extends IMP2DeviceTask
{
	private static final String sMergeTask = "merge";

    private static final String sDefaultCipTaskName = "ipltask";
    private static final String sContentsKey        = "Contents";    
    private static final String sRotateKey          = "Rotate";
    private static final String sSidesKey           = "Sides";
    private static final String sShortSideDuplexKey = "ShortSideDuplex";
    private static final String sLongSideDuplexKey  = "LongSideDuplex";
    private static final String sVersoValue         = "V";
    private static final String sCFSKey1            = "Devices/Instances/";
    private static final String sImpressKey         = "/ImpressLike";
    private static final String sRipPrio            = "RipPrio";
    private static final String sOriginalInks       = "OriginalInks";

    /**
     * Set in prepareIMP2GRSTicket; getMergeTicket and getCipTicket return null before that.
     */
    private AT_TTicket    iMergeTicket; // merge ticket
    private AT_TTicket    iCipTicket; // cip ticket (ipltask by default)

    private Vector        iCipVector;      // record-vector of Contents from the IMP2GRS results
    private Vector        iDuplexVector;
    private Vector        iLsdVector;
    private Vector        iRotateVector;

    private String        iRotate;		//Rotate value of merge ticket

    private Object        iSavedInkSelection = null;
    private Object        iSavedInkRemapInfo = null;
    private Object        iSavedOriginalInks = null;
    
    public static void main(String args[])
    {
        Initialize (EXP_TIMPTask.class.getName(), args);
    }
  
	@Override
	/**
	 * Adds the ink remapping info calculated for the merge ticket to the given ticket,
	 * or removes it from the given ticket if there is none
	 */
	protected AT_TTicket addInkRemapInfo(AT_TTicket ticket) throws Exception
	{
		AT_TTicket mergeTicket = getMergeTicket ();
		Hashtable parameters = ticket.Parameters();
		if (mergeTicket != null)
		{
			Hashtable mergeParams = mergeTicket.Parameters();
			// This changes the merge ticket itself: OriginalInput is set and Contents dropped
			// before the remap is calculated from it.
			mergeParams.put("OriginalInput", getSequenceTicket().Inputs());
			mergeParams.remove(sContentsKey);		
			AT_TTicket intermediateTicket =
				EXP_TTask.CalcRemap(
					mergeTicket,
					"");	
			
			Object inkRemapInfo = null;
			Object inkSelection = null;
			if (intermediateTicket != null)
			{
				Hashtable hashtable = intermediateTicket.Parameters();
				inkRemapInfo = hashtable.get("InkRemapInfo");
				inkSelection = hashtable.get("InkSelection");
			}

			// InkSelection is copied only together with a non-null InkRemapInfo, and it may itself
			// be null.
			if (inkRemapInfo != null)
			{
				// only set if valid ink remap was actually loaded
				parameters.put ("InkRemapInfo",inkRemapInfo);
				parameters.put ("InkSelection",inkSelection);
			}
			else
			{
				// make sure a former remap from a previous output is no longer used in this part
				parameters.remove("InkRemapInfo");
				parameters.remove("InkSelection");
			}																																											
		}
		else
		{
			parameters.remove("InkRemapInfo");
			parameters.remove("InkSelection");
		}
		return ticket;
	}

	@Override
	/**
	 * Replaces the ink selection of the merge ticket by the remapped one and removes the
	 * ink remapping info and original inks from it, saving the previous values
	 */
	protected AT_TTicket removeInkRemapInfo(AT_TTicket ticket) throws Exception
	{
        AT_TTicket imp2GRS = getIMP2GRSTicket();
        Hashtable hashtable = imp2GRS.Parameters();
		Hashtable mergeParams = getMergeTicket().Parameters();
		
		if (hashtable.get("InkRemapInfo") != null)
		{
			Object obj = imp2GRS.Results().get("RemappedInkSelection");
			if (obj == null)
			{
				throw new Exception ("Remapped ink selection not found in results of IMP2GRI ticket");
			}
			// put returns the replaced value, which restoreGRS2OutputTicket later puts back. The
			// selection is only replaced when the IMP2GRS ticket carries InkRemapInfo.
			iSavedInkSelection=mergeParams.put ("InkSelection",obj);
		}		
		iSavedInkRemapInfo = mergeParams.remove("InkRemapInfo");
		iSavedOriginalInks = mergeParams.remove(sOriginalInks);
		
		return ticket;
	}
	
    protected AT_TTicket prepareIMP2GRSTicket() throws Exception
    {
        iMergeTicket = findMergeTicket ();
        iCipTicket = findCipTicket   ();
        return super.prepareIMP2GRSTicket();
    }

	/**
	 * @return ticket from process step 'merge'
	 */
	private AT_TTicket findMergeTicket() throws Exception
	{
		Vector SeqTickets = getGRS2OutputTicket ().SequenceTickets ();
		AT_TTicket mergeTicket = null;
        // Scans from the end, so the last merge step in the sequence is used. Throws when there is
        // none.
        for (int index = SeqTickets.size() - 1; index >= 0; index--)
		{
            mergeTicket = (AT_TTicket) SeqTickets.elementAt(index);
            if (sMergeTask.equals(mergeTicket.TaskName()))
				break;
            mergeTicket = null;
		}
        if (mergeTicket == null)
			throw new Exception(getTaskName() + ":no ticket for task " + sMergeTask);
		return mergeTicket;
	}

	private AT_TTicket findCipTicket()
	{
		AT_TTicket seq = getSequenceTicket();
        // The sequence's CipTask parameter overrides the default ipltask. The result may be null,
        // which prepareGRS2OutputTicket checks before use.
        String aCipName = (String) seq.Parameters().get("CipTask");
		if (aCipName == null)
			aCipName = sDefaultCipTaskName;
		AT_TTicket cipTicket = FindStep(seq, aCipName);
		return cipTicket;
	}

    protected AT_TTicket getMergeTicket()
    {
        return iMergeTicket;
    }

    protected AT_TTicket getCipTicket()
    {
        return iCipTicket;
    }


    /**
     * get the VScale from the merge ticket
     * 
     * @return the VScale
     * @throws Exception
     */
    public double getVScale() throws Exception
    {
        // Unboxing throws NullPointerException when VScale is absent, and ClassCastException when
        // it is not a Double.
        return (Double) getMergeTicket().Parameters().get("VScale");
    }

    /**
     * get the HScale from the merge ticket
     * 
     * @return the HScale
     * @throws Exception
     */
    public double getHScale() throws Exception
    {
        return (Double) getMergeTicket().Parameters().get("HScale");
    }

	public BG_TUInt32 getMediaWidth() throws Exception
	{
		return (BG_TUInt32) getIMP2GRSTicket().Parameters().get("PaperWidth");
	}

	public BG_TUInt32 getMediaHeight() throws Exception
	{
		return (BG_TUInt32) getIMP2GRSTicket().Parameters().get("PaperHeight");
	}

	public int getRotation() throws Exception
	{
        String rotate = (String) getMergeTicket().Parameters().get("Rotate");

		// Throws when Rotate is absent. Auto is matched case-insensitively; any other text must
		// parse as an integer, or NumberFormatException is thrown.
		if (rotate.equalsIgnoreCase("Auto"))
			return -1; // Automatic
		else
			return Integer.parseInt(rotate) / 90;
	}

	public boolean getScaleToFit() throws Exception
	{
		Boolean fit = (Boolean)getMergeTicket().Parameters().get ("Fit");
		if (fit == null) return false;
		else return fit.booleanValue();
	}

	protected void restoreGRS2OutputTicket()
	{
		Hashtable mergeParams = getMergeTicket().Parameters();
		// Only non-null saved values are put back. Keys that had no earlier value stay as
		// removeInkRemapInfo left them.
		if (iSavedInkSelection != null) 			
		{
			mergeParams.put ("InkSelection", iSavedInkSelection);
		}
		if (iSavedInkRemapInfo != null) 	
		{
			mergeParams.put ("InkRemapInfo", iSavedInkRemapInfo);		 
		}
		if (iSavedOriginalInks != null)
		{
			mergeParams.put (sOriginalInks, iSavedOriginalInks);				
		}
	}
	
    protected int GRS2DeviceLoop(Vector GRSBackChannelTickets) throws Exception
    {
    	try
    	{
    		return super.GRS2DeviceLoop(GRSBackChannelTickets);
    	}
    	finally
    	{
    		// The ink parameters changed by removeInkRemapInfo are put back on the merge ticket
    		// even when the loop throws.
    		restoreGRS2OutputTicket();
    	}
    }
    
    protected AT_TTicket prepareGRS2OutputTicket() throws Exception
    {
        //Merge parameters depending on IMP2GRS results
        Hashtable mtParameters = getIMP2GRSTicket().Results();

        iCipVector       = (Vector) mtParameters.get(sContentsKey);
        iDuplexVector    = (Vector) mtParameters.get(sShortSideDuplexKey);
        iRotateVector    = (Vector) mtParameters.get(sRotateKey);
        iLsdVector       = (Vector) mtParameters.get(sLongSideDuplexKey);

        Hashtable params = getMergeTicket().Parameters();

        // Add the sequence ticket priority to the merge ticket parameters
        params.put(sRipPrio, new Integer(getSequenceTicket().Priority()));

        if (isImposeProof())
        {
            params.put("PageSelection", AT_IOptionNames.sDefaultPageSelection);

            BG_TUInt32 mediaWidth = getMediaWidth();
            BG_TUInt32 mediaHeight = getMediaHeight();

			// && binds tighter than ||. This branch is taken for scale-to-fit, or when both media
			// width and height are zero or less.
			if (getScaleToFit() || mediaWidth.intValue() <= 0 && mediaHeight.intValue() <= 0) 
			{
				params.put("Registration",BG_TAnyNull.sInstance);
				params.put("DeviceVSize",new BG_TUInt32(0));
				params.put("DeviceHSize",new BG_TUInt32(0));
			} 
			else 
			{
				params.put("Registration","N");
			}
            params.put("PageBundle",Boolean.TRUE);
			params.put("PageBundleExpansion",Boolean.FALSE);
        }
		else
		{
			params.put("PageBundle",Boolean.TRUE);
			params.put("PageBundleExpansion",Boolean.FALSE);
		}

        //save rotate value of merge ticket
        iRotate = (String) params.get("Rotate");

        AT_TTicket cipTicket = getCipTicket();
        if (cipTicket != null)
            params.put("CipParameters", cipTicket.Parameters());
          
        // Runs before the superclass call, so the output ticket carries the sequence ticket's own
        // chain from then on.
        transformChainTicket();
        
        return super.prepareGRS2OutputTicket();
    }

    /**
     * Reuse the TicketChain from the sequence ticket in the GRS2Output merge ticket
     * instead of composing it anew
     */
	private void transformChainTicket()
	{
		// get ticket chain from original sequence ticket:
		Hashtable ticketChain = getSequenceTicket().TicketChain();
		// replace the new one with the original one:
		AT_TTicket mergeTicket = getGRS2OutputTicket();
		mergeTicket.SetTicketChain(ticketChain); 
	}
    
    protected AT_TTicket prepareAGRS2OutputTicket(int currentRecord) throws Exception
    {
        Hashtable outputParams = getMergeTicket().Parameters();

        //correct Rotate parameter according to IMP2GRS results  

        if(isImposeProof() && iRotateVector!=null && iRotateVector.size()> currentRecord)
        {
        	outputParams.put("Rotate", iRotateVector.elementAt(currentRecord));	
        }
		
		// prepare contents:
		Object cipEntry;
		if (iCipVector != null && iCipVector.size() > currentRecord)
			cipEntry = iCipVector.elementAt(currentRecord);
		else
			cipEntry = null;
			
		// add or remove, so that a previous output's Contents is not used here:
		if(cipEntry == null) 
		{
			outputParams.remove(sContentsKey);
		}
		else
		{
			outputParams.put(sContentsKey,cipEntry);
		}
		
		//
		// Check if LongSideDuplex mode is required,
		// in that case we have to change the active Rotate flag value.
		
		// Input might be versos. Take over file as it is. But change Rotation if on.   
		if (isImpress() && iLsdVector != null && isVersoResult(cipEntry)) 
		{
			if (currentRecord > iLsdVector.size()) 
			{
				throw new Exception (getSequenceTicket().TaskName() + ":unexpected size for LongSideDuplex Vector:");
			}

			Log2(2, true, "handling verso file for Impress-like-device:");

			int rotate = 0;
			// null and any non-zero Integer read as TRUE, Integer 0 as FALSE. Any other type
			// throws.
			Boolean longSideDuplex = GetBoolVal(iLsdVector, currentRecord);

			try 
			{
				// Parses the Rotate value saved from the merge ticket in prepareGRS2OutputTicket.
				// A rotation written for an earlier record at 324 or 385 therefore does not build
				// up across records.
				rotate = Integer.parseInt(iRotate);
			} 
			catch (Exception e) 
			{
				throw new Exception (
					getSequenceTicket().TaskName()
						+ ":unexpected value for "
						+ sRotateKey
						+ " in ticket "
						+ getGRS2OutputTicket().TaskName()
						+ ":"
						+ iRotate);
			}

			// Example: long-side duplex with Rotate 0 gives 0 % 180 == 0, so the verso turns to
			// 180. Short-side duplex with Rotate 270 gives 270 % 180 == 90, so it becomes (270 +
			// 180) % 360 = 90. Long-side duplex with 90 keeps 90.
			if (longSideDuplex.booleanValue() && (rotate % 180) == 0 ||
			    !longSideDuplex.booleanValue() && (rotate % 180) == 90)
			{
				// turn the verso by 180 degrees
				rotate = rotate + 180;
				rotate %= 360;
				String rotateS = String.valueOf(rotate);
			
				outputParams.put(sRotateKey, rotateS); 
				
				Log2(2, true, "Changing Rotate to " + rotateS);
			}
			else
			{
				Log2(2, true, "Keeping Rotate: " + iRotate);
			}
		}

        if (isImposeProof())
		{
			Object duplexSPrefs = outputParams.get(sShortSideDuplexKey);
			// The results entry for this record wins, then the merge ticket value, then TRUE.
			// Since it is written back at 401, later records without a results entry inherit it.
			if(duplexSPrefs==null) duplexSPrefs=Boolean.TRUE;	// defaults to Duplex
			if (iDuplexVector != null && iDuplexVector.size() > currentRecord)
				duplexSPrefs = GetBoolVal(iDuplexVector, currentRecord);
			outputParams.put(sShortSideDuplexKey, duplexSPrefs);
		}

        return super.prepareAGRS2OutputTicket(currentRecord);
    }

	protected boolean isImpress()
	{
		return IsImpressLike (deviceName());	
	}

	/**
	 * True only for a Hashtable whose Sides is V, in any case. Any Throwable is printed and gives
	 * false.
	 */
	private static boolean isVersoResult(Object contentsSpec)
	{
		boolean result = false;
		try
		{
			if (contentsSpec != null)
			{ 
				if (contentsSpec instanceof Hashtable)
				{
					String value = (String)((Hashtable)contentsSpec).get(sSidesKey);
					if (value!=null && sVersoValue.equalsIgnoreCase(value))
						result = true;
				}
				else
				{
					System.out.println ("???"+" contentsSpec:"+contentsSpec.getClass().getName());
				}
			}
		}
		catch (Throwable t) // not expected
		{
			t.printStackTrace();			
		}
		return result;
	}

	private static Boolean GetBoolVal(Vector vector, int index) throws Exception
	{
		Boolean aReturnBool = Boolean.TRUE;
		Object obj = vector.elementAt(index);
		if (obj == null)
		{
			aReturnBool = Boolean.TRUE;
		}
		else if (obj instanceof Integer)
		{
			aReturnBool = (Integer) obj == 0 ? Boolean.FALSE : Boolean.TRUE;
		}
		else if (obj instanceof Boolean)
		{
			aReturnBool = (Boolean) obj;
		}
		else
			throw new Exception(
				"what are the specs of today for " + sShortSideDuplexKey);

		return aReturnBool;
	}

    /**
     * Searches the ticket chain of the given ticket recursively for the ticket of the given task.
     */
    protected static AT_TTicket FindStep(AT_TTicket rootTicket, String step)
    {
        // Depth-first and stops at the first match. Among siblings the order is Hashtable
        // enumeration order, which is unspecified. Returns null when nothing matches or the ticket
        // has no chain.
        AT_TTicket theCip = null;
        Hashtable chain = rootTicket.TicketChain();
        if (chain == null)
        	return theCip;
        
        Enumeration elements = chain.elements();
		while(elements.hasMoreElements() && theCip == null)
		{
			AT_TTicket aTicket = (AT_TTicket)elements.nextElement();
			if (step.equals(aTicket.TaskName()))
			{
				theCip = aTicket;
			}
			else
			{
				theCip = FindStep(aTicket, step);
			}
		}
        return theCip;
    }

	/**
	 * Looks up the ImpressLike flag of the device instance in CFS.
	 */
	protected static boolean IsImpressLike(String instanceName)
	{
		// The key is Devices/Instances/<instance>/ImpressLike. A missing entry, a non-Boolean
		// value or any failure reaching CFS yields false.
		boolean aReturn = false;
		try
		{
			Boolean impressObj = 
				((Boolean)TW_TTask.
					GetCFSProxy().Get(sCFSKey1 + instanceName + sImpressKey));
			if (impressObj != null)
				aReturn = impressObj.booleanValue();
		}
		catch (Throwable t)
		{
			// return false
		}

		return aReturn;
	}			
    
}
