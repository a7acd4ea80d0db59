/*
 * Stores step-and-repeat options in a Hashtable that initOptions() fetches through getOptions()
 * and caches; until then getOption returns null and setOption changes nothing. update() loads a
 * page: it caches the table, turns events off, fills in defaults for absent keys, passes the job
 * id to the formula controller, derives the template folder and name from the template file
 * option, and turns events back on. Property changes fire only for keys registered as true in
 * iFireEvent, and only while firing is enabled. TicketsToLaunch builds the child tickets from the
 * selected files and the template list.
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.tgc.TGC_IMarksOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.awt.Component;
import java.util.Hashtable;
import java.util.Vector;

public class STEP2K_TOptionsModel extends TGF_TAbstractOptionsModel implements TGC_IMarksOptionsModel
{
    private Hashtable<String, Object> iOptions=null;
    /**
     * Per-key event switch; keys missing here never fire.
     */
    private Hashtable<String, Object> iFireEvent=null;
    /**
     * Global switch over all keys, set by setFireEventsEnabled.
     */
    private boolean iFireEventEnabled=true;
	/**
	 * Parent of the error dialog shown by OKToLaunch.
	 */
	private Component iPanel;
	
	private QuickStep_TFormulaController iFormulaController=null;

    public STEP2K_TOptionsModel()
    {
		super();
		
		iFormulaController=null;
        
        try
        {
		    // setFireEvents fills this table right away, before any option is set.
		    iFireEvent = new Hashtable<String, Object>(15);
		    setFireEvents();
	    }
	    catch(Exception e)
	    {
	        System.out.println("STEP2K: an error occurred while initialising");
	        e.printStackTrace();
	    }
    }
    
	public void setPanel(Component iPanel)
	{
		this.iPanel=iPanel;
	}
	
	//for debug
	public void print()
	{
		try
		{
			Hashtable table=getOptions();
			System.out.println(table);
		}
		catch(Exception e)
		{
			System.out.println("STEP2K_TOptionsModel print() failed");
		}
	}
	
	public boolean OKToLaunch() throws Exception
	{
		try
		{
			// An empty template vector blocks the launch with an error; if reading or casting the
			// option throws, the catch allows the launch.
			Vector v = (Vector)getOption("SRTemplates");

			if (v.size() == 0)
			{
                            Msg.error(iPanel, Loc.translate("step2k.panel.message.templateFileHasNoReferences"));
                            return false;
			}
			else
			{
				return true;
			}
		}
		catch(Exception e)
		{
			System.out.println(e);
			e.printStackTrace();
			return true;
		}
	}
        
	
	public void launch() 
	{
		try
		{
			// Stores as Boolean options whether an output name (non-empty) and an output directory
			// (non-null) were given.
			if(getOutputName().length() == 0)
			{
				setOption("SROutputNameEnteredByUser", Boolean.valueOf(false));
			}
			else
			{
				setOption("SROutputNameEnteredByUser", Boolean.valueOf(true));
			}

			if(getOutputDir() == null)
			{
				setOption( "SROutputDirEnteredByUser", Boolean.valueOf(false));
			}
			else
			{
				setOption( "SROutputDirEnteredByUser", Boolean.valueOf(true));
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	//caches the options table, used for updating
	public int initOptions()
	{
		// Returns 1 when a table was cached and 0 when getOptions gave none; update() stops on 0.
		iOptions = getOptions();

		if (iOptions == null)
		{
			return 0;
		}
		else
		{
			return 1;
		}
	}
	
	public void update()
	{
		//this block varies per page, init page data here
		try
		{
			if (initOptions() == 0)
			{
				System.out.println("STEP2K_TOptionsModel: an error occurred while loading ticket");
				return;
			}
			
			// Events stay off while defaults and template fields are written, so those writes fire
			// nothing.
			setFireEventsEnabled(false);
			registerOptions();

			BG_TJFRef my_jobFolder=GetJobFolder();
			String JID=null;
			if(my_jobFolder!=null)
			{
				JID=my_jobFolder.GetJID();
			}

			// JID is null when there is no job folder, and the call is ignored until the formula
			// controller exists.
			updateJID(JID);
            
            		BG_TURL dirForTemplate = null;
			try
            		{
            			// A value of another type fails the cast and counts as absent.
            			dirForTemplate = (BG_TURL) getOption("_SRInputDirForTemplate");
            		}
            		catch(Exception e)
            		{
            		}

			// With no stored folder, a BG_TURL file name is split into its parent folder and file
			// name, while a String name is copied only if _SRInputNameForTemplate_TE is still
			// unset.
			if ( dirForTemplate == null )
			{
				Object objFileName = getOption("_SRInputfileNameForTemplate");

				if (objFileName instanceof BG_TURL)
				{
					try
					{
						BG_TURL tempUrl = (BG_TURL)objFileName;
						// The two setOption calls below replace this full text with the bare file
						// name; if Parent() or FileName() throws, the full text stays.
						setOption("_SRInputNameForTemplate_TE", tempUrl.toString2());
						
						BG_TURL parentDirectory = tempUrl.Parent();
						String strFileName      = tempUrl.FileName();
						setOption("_SRInputDirForTemplate", parentDirectory);
						setOption("_SRInputNameForTemplate_TE", strFileName);
		            		}
		            		catch(Exception e)
		            		{
		            		}
				} 
				else if (objFileName instanceof String)
				{
					if (getOption("_SRInputNameForTemplate_TE") == null)
						setOption("_SRInputNameForTemplate_TE", objFileName);
				}
			}

			setFireEventsEnabled(true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	BG_TURL GetJobURL() 
    {
        BG_TJFRef my_jobFolder = GetJobFolder();
        return (my_jobFolder == null ? null : my_jobFolder.GetUrl());
    }
	
	public void updateJID( String ID )
	{
		if(iFormulaController!=null)
		{
			iFormulaController.SetJID(ID);
		}
	}
    
    /**
	 * @see com.ralletor.bg.core.server.ui.tgc.TGC_IMarksOptionsModel#setMarksOption(String, Object)
	 */
	public Object setMarksOption(String apName, Object apValue)
	{
		// Goes through setOption, so marks options follow the same event rules.
		return setOption(apName, apValue);
	}

    /**
	 * @see com.ralletor.bg.core.server.ui.tgc.TGC_IMarksOptionsModel#getMarksOption(String)
	 */
	public Object getMarksOption(String apName)
	{
		return getOption(apName); 	
	}
    
    public Object getOption(String key)
    {
		if(iOptions==null)
		{
			return null;
		}
			
		return iOptions.get(key);
    }

    /**
     * Hashtable refuses null values, so null is stored as BG_TAnyNull.sInstance while the event
     * still reports null as the new value. Returns the previous stored value, possibly that
     * marker, or null for a null table or key.
     */
    public Object setOption(Hashtable<String, Object> options, String key, Object option, boolean fireEvent)
    {
        if(options == null || key == null)
        {
            return null;
        }

        Object o;
        if (option == null)
        {
            o = options.put(key, BG_TAnyNull.sInstance);
        }
        else
        {
            o = options.put(key, option);
        }

        if (fireEvent)
        {
            firePropertyChange(key, o, option);
        }

        return o;
    }

  	public Object setOption(String key, Object option)
  	{
    	// Fires only for a key registered as true, and only while firing is enabled: "Format" can
    	// fire, while "HPlate", which setFireEvents does not register, does not.
    	Boolean fireEvent = (Boolean)iFireEvent.get(key);
		boolean bEvent    = fireEvent == null ? false : isFireEventsEnabled() && fireEvent.booleanValue();

    	return setOption(iOptions, key, option, bEvent);
  	}

 	public Object removeOption(String key)
 	{
        	// Returns null whether or not anything was removed.
        	if ( key != null && iOptions != null )
		{
		    iOptions.remove(key);
        	}
		return null;
	}

	/**
	 * registerOption keeps any value already in the ticket and skips null defaults, so these calls
	 * never add _SRInputDirForTemplate or _SRInputNameForTemplate_TE.
	 */
	public void registerOptions()
	{
		registerOption("Format",                "PDFPLA");
		registerOption("ScreenRegistration",    false);
		registerOption("StepAndRepeat",         true);
		registerOption("SRRemoveTemplates",     true);
		registerOption("SRRemoveInkFromNormalObjects", true);
		registerOption("SRTemplates",         new Vector<Object>(0));
		registerOption("SRSubstitutedFileName", new Vector<Object>(0));
		registerOption("SRSubstitutedOutputName", new Vector<Object>(0));
		registerOption("SRMarkSet",             new String(""));
		registerOption("SROutputNameEnteredByUser",true);
		registerOption("SROutputDirEnteredByUser", true);
		registerOption("SRStatusWhenBordersNotFit", new BG_TUInt32(1L));
		registerOption("_SRInputfileNameForTemplate", new String(""));
		registerOption("_SRInputDirForTemplate",    null);
		registerOption("_SRInputNameForTemplate_TE",null);
		registerOption("DXFTuneFile",               new String(""));
		
		registerOption("TuneFile",          new String("TRN"));
		registerOption("StyleFile",         new String(""));
		// A TuneOptions value, when present, overwrites TuneFile, already defaulted to "TRN"
		// above, and is then removed.
		String tunefile=(String)getOption("TuneOptions");
		if( tunefile!=null )
		{
			setOption("TuneFile",tunefile);
			removeOption("TuneOptions");
		}
		registerOption("FitPlate",          true);
		Double dVPlate=Double.valueOf(812.80000);
		
		// Sizes are stored as strings, here "1066.8" and "812.8".
		registerOption("HPlate",Double.toString(Double.valueOf(1066.80000)));
		registerOption("VPlate",Double.toString(dVPlate));
		registerOption("SheetSizeFromTemplate", true);
		Double dHsheet=Double.valueOf(812.80000);
		registerOption("HSheet",Double.toString(Double.valueOf(1066.80000)));
		registerOption("VSheet",Double.toString(dHsheet));
		registerOption("VSheetOffset",      new String("0"));
		registerOption("HSheetOffset",      new String("0"));
		registerOption("VShrink",           new String("100"));
		registerOption("HShrink",           new String("100"));
		registerOption("VReg",              new String("VCENTER2VCENTER"));
		registerOption("HReg",              new String("HCENTER2HCENTER"));
        	registerOption("Origin",            new String ("TL"));
		registerOption("SRMarkSetAtBack",	false);
		registerOption("SaveCCP", 	false);
		//Handle formula's
		// Check VPlate and HPlate
		Object obj = getOption( "VPlate" );
		// Ticket values of other types are converted with toString; the defaults above ensure each
		// key has a value once the table is cached.
		if (!(obj instanceof String))
			setOption("VPlate", obj.toString());
		obj = getOption( "HPlate" );
		if (!(obj instanceof String))
			setOption("HPlate", obj.toString());
		// Check VSheetOffset
		obj = getOption( "VSheetOffset" );
		if (!(obj instanceof String))
			setOption("VSheetOffset", obj.toString());
		// Check HSheetOffset
		obj = getOption( "HSheetOffset" );
		if (!(obj instanceof String))
			setOption("HSheetOffset", obj.toString());
		// Check VShrink
		obj = getOption( "VShrink" );
		if (!(obj instanceof String))
			setOption("VShrink", obj.toString());
		// Check HShrink
		obj = getOption( "HShrink" );
		if (!(obj instanceof String))
			setOption("HShrink", obj.toString());
		
		obj = getOption( "SRMarkSet" );
		// A non-String mark set is reset to an empty string, not converted.
		if(!(obj instanceof String))
			setOption("SRMarkSet",new String(""));
	}
  
	public void registerOption(String key, Object option)
	{
		if (key == null)
                    return;
		setDefaultOption(key, option);
	}

	/**
	 * Returns the stored value when the key exists, otherwise stores the default and returns null;
	 * nothing is stored for a null key, a null option or an uncached table, and no event fires.
	 */
	public Object setDefaultOption(String key, Object option)
	{
		Object oold;
		if ( key != null && option != null && iOptions!=null)
		{
			if( iOptions.containsKey(key) )
				oold=iOptions.get(key);
			else
			{
				oold=iOptions.put(key, option);
			}
		}
		else
		{
			oold=null;
		}
		return oold;
	}

    public void setFireEvents()
    {
        //add keys to the table for which you want update event fired.
        setFireEvent("Origin", true);
	setFireEvent("CAD", true);
        setFireEvent("_SRInputfileNameForTemplate", true);
        setFireEvent("FitPlate", true);
        setFireEvent("SheetSizeFromTemplate",true);
        setFireEvent("Format", true);
    }

  	public void setFireEventsEnabled(boolean aEnable)
	{
		iFireEventEnabled=aEnable;
	}

	private boolean isFireEventsEnabled()
	{
		return iFireEventEnabled;
	}

    public void setFireEvent(String key, boolean bValue)
    {
        // A false entry silences the key just as an absent one does.
        Boolean fireEvent = bValue ? Boolean.TRUE : Boolean.FALSE;
        iFireEvent.put(key, fireEvent);
    }

	//Override the default method: create a single subticket holding all selected files
	//However, there is support for substitution (one subticket per set of selected files)
	public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] selected_files, AT_TTicket launch_ticket, TGFS_ITaskLaunchOptionsModel client)
	{
		if(selected_files == null)
		{
			return null;
		}

		AT_TTicket[] at_ticket_child_array = null;

		int numberOfFiles   = selected_files.length;
		int numberOfInputs  = 1;
		
		boolean useSubstitution = true;

		Vector<BG_TURL> tempVector;

		Vector<String> vSubstitutionTemplates = (Vector<String>)getOption("SRSubstitutedFileName");
		Vector<BG_TURL>  vTemplates           = (Vector<BG_TURL>)getOption("SRTemplates");

		// Substitution needs at least one template, and every SRSubstitutedFileName entry at a
		// template position must be "" or "< file/>"; that vector must be at least as long as
		// SRTemplates.
		if (vTemplates.size() >= 1)
		{
			for (int i = 0; i < vTemplates.size(); i++)
			{
				String strTemp = vSubstitutionTemplates.elementAt(i);
				
				if (strTemp == null || (!strTemp.equals("") && !strTemp.equals("< file/>"))) useSubstitution = false;
			}
		}
		else
		{
			useSubstitution = false;
		}

		if (useSubstitution)
		{
			// one child ticket per set of templates, reusing files from the start when they run out
			numberOfInputs = (int)Math.ceil((double)selected_files.length / (double)vTemplates.size());
			
			at_ticket_child_array = new AT_TTicket[numberOfInputs];

			int currentFileIndex = 0;
		
			for (int i = 0; i < numberOfInputs; i++)
			{
				// Each child is a copy of the launch ticket whose Inputs() vector is cleared and
				// refilled with one file per template.
				at_ticket_child_array[i] = (AT_TTicket)UTL_TObjectCopier.Copy(launch_ticket);
				
				tempVector = at_ticket_child_array[i].Inputs();
				tempVector.removeAllElements();
				tempVector.ensureCapacity(vTemplates.size());
				
				for (int j = 0; j < vTemplates.size(); j++)
				{
					tempVector.add(selected_files[currentFileIndex].GetURL());
					
					currentFileIndex++;
					
					if (currentFileIndex >= selected_files.length)
						currentFileIndex = 0;
				}
			}
		}
		else
		{
			//a single child ticket
			at_ticket_child_array = new AT_TTicket[numberOfInputs];

			//create the child ticket list, every element is a copy of the parent ticket
			for(int i = 0; i < at_ticket_child_array.length; i++)
			{
				// numberOfInputs is still 1, so the single child holds every selected file in
				// order.
				at_ticket_child_array[i] = (AT_TTicket)UTL_TObjectCopier.Copy(launch_ticket);

				//clear the inputs of the child ticket
				tempVector = at_ticket_child_array[i].Inputs();
				tempVector.removeAllElements();

				//make sure there is no need to extend the vector size while adding elements
				tempVector.ensureCapacity(numberOfFiles + 1);

				//add the selected files to the inputs array element in the ticket
				for(int j = 0; j < numberOfFiles; j++)
				{
					//get url from the bgfileinfo
					tempVector.add(selected_files[j].GetURL());
				}
			}
		}

		return at_ticket_child_array;
	}
    
    public QuickStep_TFormulaController getFormulaController()
	{
		// Created on first request with the current job id; if construction throws, null is
		// returned and the next call tries again.
		if(iFormulaController==null){
			
			try
            {
				iFormulaController=new QuickStep_TFormulaController(this);
				iFormulaController.SetJID(GetJID());
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
		}
		
		return iFormulaController;
	}
    
    /**
	 * Contains the template names of marksset template dialog. 
	 */
	public T_TName getMarksTemplates()
	{
		return createTemplateNames("batchbrix.marks");
	}
}
