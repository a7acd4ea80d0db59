/*
 * Options model for a JDF-based STEP task. It follows the same steps as the CAD model: update()
 * loads the ticket, registers defaults with event firing off, then passes the job folder's ID to
 * updateJID. Besides plate, sheet, registration and bleed options, it registers blank position
 * options: a template flag, offsets and registration modes. TicketsToLaunch turns a complete
 * ticket into one copy per input job. OKToLaunch always returns true and launch does nothing.
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.util.Vector;

public class JDFSTEP_TOptionsModel extends STEP2K_TOptionsModel 
{
	public  JDFSTEP_TOptionsModel() {}			
	public boolean OKToLaunch() { return true; }	
	public void launch() {}

	public void update()
	{
		// If initOptions returns zero, a message is printed and the method returns before
		// registering anything. Exceptions are printed and swallowed, so update() itself never
		// fails.
		try { if(initOptions() == 0) { System.out.println("JDFSTEP_TOptionsModel: an error occurred while loading ticket"); return; }
					setFireEventsEnabled(false);
					registerOptions();
					setFireEventsEnabled(true);
					// A missing job folder leaves JID null, and that null is passed on to
					// updateJID.
					BG_TJFRef jobFolderRef = GetJobFolder(); String JID = null; if(jobFolderRef != null) JID = jobFolderRef.GetJID();
					updateJID(JID); } catch(Exception e) { e.printStackTrace(); }				
	}

	public void registerOptions()
	{
		registerOption("ScreenRegistration",false);		
		registerOption("SRMarkSet", new String(""));
  	registerOption("SRStatusWhenBordersNotFit", new BG_TUInt32(1L));
		registerOption("PrintItemFolder",null);   		
		registerOption("TuneFile",new String("TRN")); 
  	registerOption("StyleFile",new String(""));
		String tuneOptions = (String)getOption("TuneOptions");
		// A TuneOptions value, when present, overrides TuneFile and its key is then removed.
		if(tuneOptions != null) { setOption("TuneFile",tuneOptions); removeOption("TuneOptions"); }
						
		// HPlate and HSheet get "1066.8" and VPlate and VSheet get "812.8", all stored as strings.
		registerOption("FitPlate",true);Double h = 812.8 , v = 1066.8;registerOption("HPlate",v.toString());registerOption("VPlate",h.toString());
		registerOption("SheetSizeFromTemplate",true);Double h1 = 812.8 , v1 = 1066.8;registerOption("HSheet",v1.toString());registerOption("VSheet",h1.toString());
	  // Blank position defaults to coming from the template. The manual offsets start at "0.0" and
	  // are strings like the other offsets.
	  registerOption("BlankPositionFromTemplate",true);String h2 = "0.0", v2 = "0.0";registerOption("BlankHOffset",h2);registerOption("BlankVOffset",v2);
	  registerOption("BlankVReg",new String("VCENTER2VCENTER")); registerOption("BlankHReg",new String("HCENTER2HCENTER"));
		// Sheet offsets start at "0" and shrink factors at "100" percent, all as strings.
		registerOption("VSheetOffset",new String("0")); registerOption("HSheetOffset",new String("0")); registerOption("VShrink",new String("100")); registerOption("HShrink",new String("100"));
		registerOption("VReg",new String("VCENTER2VCENTER"));registerOption("HReg",new String("HCENTER2HCENTER"));
		registerOption("HReg",new String("HCENTER2HCENTER"));
		// Origin is registered as in the CAD model, and defaults to BL
		// rather than TL.
		registerOption("Origin",new String("BL"));
		registerOption("LimitBleed",false);registerOption("MaskBleed",5.0);
		registerOption("SRMarkSetAtBack",false);
		registerOption("SaveCCP",false);
		registerOption("Format","PDFPLA");
		// stored values that are not strings are converted to their string form
		Object sobj;
		sobj = getOption("VPlate"); if(!(sobj instanceof String)) setOption("VPlate",sobj.toString());
		sobj = getOption("HPlate"); if(!(sobj instanceof String)) setOption("HPlate",sobj.toString());
		sobj = getOption("VSheetOffset"); if(!(sobj instanceof String)) setOption("VSheetOffset",sobj.toString());
		sobj = getOption("HSheetOffset"); if(!(sobj instanceof String)) setOption("HSheetOffset",sobj.toString());
		sobj = getOption("VShrink"); if(!(sobj instanceof String)) setOption("VShrink",sobj.toString());
		sobj = getOption("HShrink"); if(!(sobj instanceof String)) setOption("HShrink",sobj.toString());
		// The blank offsets get the same string conversion as the sheet offsets, so every offset
		// option is read back as a String.
		sobj = getOption("BlankVOffset"); if(!(sobj instanceof String)) setOption("BlankVOffset",sobj.toString());
		sobj = getOption("BlankHOffset"); if(!(sobj instanceof String)) setOption("BlankHOffset",sobj.toString());
	}

	public void setFireEvents()
	{
	    // Flags seven options, Unit and BlankPositionFromTemplate among them, through
	    // setFireEvent.
	    setFireEvent("FitPlate",true); setFireEvent("LimitBleed",true);
	    setFireEvent("SheetSizeFromTemplate",true); setFireEvent("BlankPositionFromTemplate",true);
	    setFireEvent("Origin",true); setFireEvent("Unit",true); setFireEvent("Format",true);
 	}

	/**
	 * Each job gets its own deep copy of completeTicket, made through UTL_TObjectCopier, with the
	 * job's URL as its only input. For example, two jobs give two tickets with one input each, and
	 * zero jobs give an empty array.
	 */
	public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] jobs, AT_TTicket completeTicket, TGFS_ITaskLaunchOptionsModel lom)
	{
		AT_TTicket[] tickets = new AT_TTicket[jobs.length];

		for(int i = 0; i < jobs.length; i++) 
	  { 
	  	tickets[i] = (AT_TTicket)UTL_TObjectCopier.Copy(completeTicket);
	  	Vector	v = tickets[i].Inputs();
	    // Any inputs copied from completeTicket are removed first, so each ticket ends with
	    // exactly one input.
	    v.removeAllElements();
			v.ensureCapacity(1);
			v.add(jobs[i].GetURL());
	  }
		return tickets;
	}			
}
