package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_IMarksOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModelAdapter;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is the model for all options in the step 2000 options screen (except the ones
 * that are edited in the grid table of course)
 */
@SuppressWarnings("unchecked")
public class QuickStep_TOptionsModel extends TGF_TAbstractOptionsModel 
                                     implements TGC_IMarksOptionsModel {
       
	/**
	 * Null until update() loads the ticket. Meanwhile getOption returns null and setDefaultOption
	 * does nothing.
	 */
	public Hashtable<String,Object> iOptions  = null;
	
	private QuickStep_TFormulaController iFormulaController = null;
	
	/**
	 * Options missing from this table never fire events.
	 */
	public Hashtable<String,Object> iFireEvent =	null;
	
	private boolean iFireEventEnabled = true;  // by default, fire events

	String  iJID;
	
	public QuickStep_TOptionsModel() 
	{
		super();

		iFormulaController = null;
		// This is the JID of the job (if any)
		iJID = null;		

		try {
			// Store fire enabled flags in a hastable
			iFireEvent	=	new Hashtable<String,Object>(15);

			// Set fire event flags
			setFireEvents();
			
		} catch (Exception e) {
			System.out.println("STEP2K: an error occurred while initialising");
			e.printStackTrace();
		}		

	}

	  /**
	   * A null model goes to the superclass as is.
	   */
	  public void installPublicParametersModel(
			    TGFS_TPublicParametersModel public_parameters_model)
			  {
			  	//  if 'null' then don't do anything
			  	if (public_parameters_model == null)
				{
			  		super.installPublicParametersModel(public_parameters_model);
				}
			    else 
			    {
				  //  we need to adapt the public parameters model
				  //  because the parameter keys begin with the prefix Grids[0]
				  //  while the options may be passed as unprefixed keys
				  public_parameters_model = new PublicParametersModel(public_parameters_model);
				
				  super.installPublicParametersModel(public_parameters_model);
			    }
			  }


	
	/**
	 * Print method for debugging, prints the options of this model
	 */
	public void print()
	{
		try {
			Hashtable<String,Object> table = getOptions();
			System.out.println(table);
		} catch (Exception e) {
			System.out.println("QuickStep_TOptionsModel print() failed");
		}
	}

	// this way you can run some checks before and prevent launch if needed
	// you should throw an Exception with the info why launch is not correct
	// This implementation always allows the launch
	public boolean OKToLaunch() throws Exception
	{

		return true;
		
	}
	
	
	// this implementation just prints the options from the ticket
	public void launch()
	{
		try {
			System.out.println("-- launch -- ");
			System.out.println("Current ticket");
			System.out.println(getTicketInfo());
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
	}	
	
	 public void update(){
		 	try{
		 		System.out.println("updating model");
		 		
		 		// load options from ticket, that is: update the model         	
		 		iOptions = getOptions();
		 		
		 		// An unreadable ticket returns here before firing is disabled, so the flag is left
		 		// as it was.
		 		if(iOptions == null)
		 		{
		 			System.out.println("QuickStep_TOptionsModel: an error occurred while loading ticket");
		 			// The ticket could not be parsed
		 			return;
		 		}		
		 		
		 		// Disable all event firing
		 		setFireEventsEnabled(false);
		 		
		 		// Register any old fashioned options
		 		registerOptions();
	
				// Check JobID.
				BG_TJFRef folder = GetJobFolder();
		
				String jid = null;

				if (folder != null) jid = folder.GetJID();
				
											 		
		 		// The controller is told only when the job id changes, including a change to null.
		 		// Without a controller the id is still kept and is applied later by
		 		// getFormulaController().
		 		if (iJID == null) {
					if (jid != null && iFormulaController != null)
						iFormulaController.SetJID(jid);
		 		} else if (!iJID.equals(jid) && iFormulaController != null)
		 			iFormulaController.SetJID(jid);

		 		iJID = jid;
		 		
		 		// Defaults registered above fired no property changes because firing was off. If
		 		// an exception was thrown above, the catch skips this line and firing stays off.
		 		setFireEventsEnabled(true);
	
			} catch(Exception e){
			e.printStackTrace();
			}		
	 }	

	/**
	 * Marks options share the same table and firing rules as all other options.
	 */
	public Object setMarksOption(String aName, Object aValue) {
		return setOption(aName, aValue);
	}
	
	public Object getMarksOption(String aName) {
		return getOption(aName);
	}

	public Object getOption(String aName)
	{
		if(iOptions == null) return null;
		else return iOptions.get(aName);
	}


	/**
	 * Set an option
	 */
	public Object setOption(Hashtable<String,Object> aHashTable,
                            String                  aName,
                            Object                  aValue,
			                boolean                 aFireFlag)

	{
		
		Object iOldValue;

		if (aHashTable == null)
		{ 
			System.out.println("option model is null !!!");
		}
	
		// With no table or no name, nothing is stored, no event fires and null is returned.
		if(aHashTable != null && aName != null){
			
			if (aValue == null){
				System.out.println("putting null value");
				
					// A Hashtable cannot hold a null value. For this reason we put BG_TAnyNull.
					iOldValue = aHashTable.put(aName, BG_TAnyNull.sInstance);
				} 
				else 
				{
					iOldValue = aHashTable.put(aName, aValue);
				}
	
				// The event reports the null new value, while the returned old value may be
				// BG_TAnyNull.sInstance.
				if(aFireFlag)
					firePropertyChange(aName, iOldValue, aValue);
				
				return iOldValue;
		
		}
		return null;
	}
	

	/**
	 * Public method to set an option in model, this may trigger a propertyChange event
	 */
	public Object setOption(String aName, Object aValue){
		
		// Get the flag if we need to fire an event for this option
		Boolean fire = (Boolean)iFireEvent.get(aName);
		
		// If flag is setup for this option, fire event at will
		boolean fireFlag = fire==null?false:(isFireEventsEnabled() && fire.booleanValue());
		
		// An event fires only for names flagged true in iFireEvent while firing is enabled. With
		// iOptions null, the call only prints and returns null.
		return setOption(iOptions, aName, aValue, fireFlag);
	}

    /**
     * Always returns null, not the removed value.
     */
    public Object removeOption(String aName){
    	if(aName != null && iOptions != null)
    		iOptions.remove(aName);	
    	return null;
    }
	    
    /**
     * Initialize all options
     */
    private void registerOptions()
    {

       DecimalFormat iDecimalFormatter;
       // The default-locale format decides the decimal separator. With at least one fraction
       // digit, the shrink default is "100.0" under English settings and "100,0" where the comma
       // is the separator.
       iDecimalFormatter = (DecimalFormat) NumberFormat.getInstance();
       
        // ticket parameters ...
        registerOption( "Format",      "PDFPLA" );        
        
        //default plate options
        registerOption( "VPlate", "<VSHEETFIT/>" ); 
        registerOption( "HPlate", "<HSHEETFIT/>" );

        registerOption( "VSheet", "<VSHEETFIT/>" ); 
        registerOption( "HSheet", "<HSHEETFIT/>" );

        //default sheet offsets
        registerOption( "VSheetOffset", Integer.toString(0) ); registerOption( "HSheetOffset", Integer.toString(0) );
        
        
        Double shrink = 100.0;
        iDecimalFormatter.setMinimumFractionDigits(1);
        registerOption( "VShrink", iDecimalFormatter.format(shrink) ); 
        registerOption( "HShrink", iDecimalFormatter.format(shrink) );

        //offset = origin lefttop
        registerOption( "Origin", "TL" );
                
        //register center 2 center i/o offsets as default registration
        registerOption( "VReg", "VCENTER2VCENTER" );
        registerOption( "HReg", "HCENTER2HCENTER" );

        
        registerOption( "MarkSet", ""); 
        // Flags are stored as Boolean objects; the grid table casts "LeftAndRightBleed" straight
        // to Boolean.
        registerOption( "SRMarkSetAtBack", false);
        registerOption( "ScreenRegistration", false);
        registerOption( "SaveCCP", false);
        registerOption( "LeftAndRightBleed", false);
        registerOption( "Continuous", false);


        // Make sure the shrink values are stored as Strings

        Object vShrink = getOption( "VShrink");
        // Ticket values may arrive as non-strings. Rewriting them as strings fires no event, since
        // the shrink options are not flagged in iFireEvent.
        if (!(vShrink instanceof String))
        {
        	setOption("VShrink", vShrink.toString());
        }
        
        
        Object hShrink = getOption( "HShrink");
        if (!(hShrink instanceof String))
        {        	 
        	setOption("HShrink", hShrink.toString());
        }
     }
    /**
     * register a (default) option
     * 
     * @param aName 
     * @param aValue
     */
    public void registerOption(String aName, Object aValue)
     {
        if(aName == null) return;          
        setDefaultOption(aName, aValue);
     }
    
    
    /**
     *  set the default value for an option, but keep the current value (if there is)
     * 
     * @param aName
     * @param aValue
     * @return current value (old)
     */
    public Object setDefaultOption( String aName, Object aValue )
      {
         // A null value is never stored as a default. An existing key, even one holding
         // BG_TAnyNull, keeps its value, and that value is returned.
         if( aName == null || aValue == null || iOptions == null ) return null;
         if( iOptions.containsKey(aName) ) return iOptions.get(aName);
         return iOptions.put(aName, aValue);
      } 

	public String GetJID()
	{
		return iJID;
		
	}

    
    // Initialises the fire event flags
    public void setFireEvents()
    {
        // Only these three options raise property changes. The grid table's offset icons read
        // "Origin", and its bleed columns read "LeftAndRightBleed".
        setFireEvent("Format", true);
        setFireEvent("Origin",true);
        setFireEvent("LeftAndRightBleed",true);
    }
    
    // Enable or disable the firing of events
    public void setFireEventsEnabled(boolean aFlag)
    {
		iFireEventEnabled = aFlag; 
    }

	// Return a flag if events shall be fired
   private boolean isFireEventsEnabled()
    {
		return iFireEventEnabled;
    }


   // Store all fire flags as a cache here
    public void setFireEvent(String aName, boolean aFlag)
    {
    	Boolean b = aFlag?Boolean.TRUE:Boolean.FALSE;
    	iFireEvent.put(aName,b);
    }

    
   public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] aInputs,AT_TTicket aAT_TTicket,
               TGFS_ITaskLaunchOptionsModel aLaunchOptionsModel)
   {
	   // Null inputs, or a ticket that cannot take several inputs, give null instead of a ticket
	   // array.
	   if(aInputs == null) return null;

	   if(!aAT_TTicket.CanHandleMultipleInput()) return null;
	   
	   //strategy:
	   //    1) put the grids in a vector
	   //    2) check the filespecs of the grids						==> iFileNames
	   //    3) check if smartnames are in the filespec				==> false / true
	   //    4) if no smartnames then the filespecs become the inputs
	   //    4b) if smartnames then keep the current 'inputs'
	   
      Vector<String> iFileNames = new Vector<String>();
	   	// warp stores grids of options
	      Vector warps = (Vector) aAT_TTicket.Parameters().get("Grids");
	   
	  boolean containsTemplates = false;
	  
	  for(int i = 0; i < warps.size(); i++){
			Hashtable grid = (Hashtable)warps.elementAt(i);
		
			if(grid != null){
				
				String name = (String)grid.get("FileSpec");
				
				System.out.println("found filespec: " + name);

				 // Empty filespecs are skipped. A filespec with templates only sets the flag and
				 // is not kept as a file name.
				 if(name.length() > 0){
				
						// does this filespec contain a smartname ?
						if(SmartName.ContainsTemplates(name)) containsTemplates = true;
						else 
							 iFileNames.add(name);
				
				 }
			 
			 
			 }
		  }	 
	  
	  // iFileNames contains all filenames that are NOT smartnames
	  
	  // ===
	  // determine size of tickets-vector
	  // ===
	      int size = 1;
	   	  
		    // Always exactly one ticket.
		    AT_TTicket[] tickets = new AT_TTicket[size];
		     
		    // ===
		    // for each ticket (there is 1)
		    // keep all parameters and content, replace the inputs
		    // ===
		    for(int t = 0; t < tickets.length; t++) {
			
			    tickets[t] = (AT_TTicket)UTL_TObjectCopier.Copy(aAT_TTicket);
				
			     // One templated filespec in any grid keeps the current inputs for the whole
			     // ticket. Otherwise the literal filespecs replace the inputs in grid order.
			     if(!containsTemplates)
			     {
		        	//no smart-names ==> the filespecs become the inputs
			
			    	 //remove all old inputs
			    	 Vector InputsVector = tickets[t].Inputs();
			    	 InputsVector.removeAllElements();
			    	 InputsVector.ensureCapacity(iFileNames.size()+1);
	        		
	        		for(int k = 0; k < iFileNames.size(); k++)
	        		{
	        			BG_TURL    url      = null;
	        			try
						{
	        				url = new BG_TURL( iFileNames.elementAt(k) );
						} catch (Exception exception){ exception.printStackTrace(); }
	        			
	        			//add new input
	        			InputsVector.add(url);
	        		}            
	        	}
					else 
					{
								//remove all old inputs
								Vector InputsVector = tickets[t].Inputs();
								InputsVector.removeAllElements();
								InputsVector.ensureCapacity(aInputs.length+1);
              		
								//put current inputs in inputs vector
								for(int k = 0; k < aInputs.length; k++)
									 InputsVector.add(aInputs[k].GetURL());
              
					}        
		    
		}//for tickets	 
		    
	  return tickets;
   }

   
    
    /*******************************************************************************************
     *  Formula Controller
     ******************************************************************************************/
	public QuickStep_TFormulaController  getFormulaController()
	{
		// Built lazily. If construction throws, null is returned and the next call tries again. A
		// known job id is passed on at creation.
		if (iFormulaController == null)
		{
			try {
				iFormulaController = new QuickStep_TFormulaController(this);
				if (iJID != null) iFormulaController.SetJID(iJID);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return iFormulaController;
	}

	private class PublicParametersModel extends TGFS_TPublicParametersModelAdapter
	  {
	    // constructor
	    public PublicParametersModel(TGFS_TPublicParametersModel public_parameters_model)
	    { super(public_parameters_model, "");
	    }
	    
	    /**
	     * Only these grid options are redirected to the first grid; for example, "VStep" becomes
	     * "Grids[0]/VStep". "LeftBleed", "RightBleed" and "FileSpec" pass through unchanged.
	     */
	    protected String getPrefixedOptionName(String option_name)
	    {	String prefix = "Grids[0]/";
			
	    	//converts the unprefixed option_name to the prefixed keyword
	    	if (option_name.equals("VCount"))    {return prefix+"VCount";}
      	else if (option_name.equals("HCount"))    {return prefix+"HCount";}
	    	else if (option_name.equals("VStep"))     {return prefix+"VStep";}
	    	else if (option_name.equals("HStep"))     {return prefix+"HStep";}
	    	
			else if (option_name.equals("VOffset"))  {return prefix+"VOffset";}
	    	else if (option_name.equals("HOffset"))  {return prefix+"HOffset";}
	    	
	      else if (option_name.equals("Angle"))    {return prefix+"Angle";}
	      else if (option_name.equals("Bleed"))    {return prefix+"Bleed";}
	      else if (option_name.equals("Mask"))     {return prefix+"Mask";}      
	      
	       else return option_name;      
	    }
	  }

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ui.tgc.TGC_IMarksOptionsModel#getMarksTemplates()
	 */
	public T_TName getMarksTemplates() {
		return createTemplateNames("batchbrix.marks");
	}

}
