/*
 * Keeps one ticket's output options as nested Hashtables, one branch each for PS, AI, EPS, PDF,
 * GUI, GRO and Resolver, a troubleoptions table nested inside PS, and the root itself. Each branch
 * has a parallel list table of the names that belong to it, and getOptionClass searches those
 * lists in a fixed order to route getOption, setOption, removeOption and default seeding to the
 * right branch. update must run first: it fetches the root from getOptions, creates any missing
 * branch, registers the root and ink options and moves relocated GUI options into PS. After that
 * the register methods record names and seed defaults, and launch writes runtime values. setOption
 * fires property changes only for names registered in setFireEvents, and the inner
 * PublicParametersModel maps plain names to slash-prefixed ticket paths.
 */
package com.ralletor.bg.core.apdlout.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.Context.IContext;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModelAdapter;
import com.ralletor.bg.core.server.ui.tgf.TGF_IMain;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Each instance serves one output type, fixed at construction. The branch fields hold the very
 * tables found in, or attached to, the root that getOptions returned, so writing through them
 * changes that tree directly.
 */
public class APDL_TOptionsModel extends TGF_TAbstractOptionsModel 
{
  static
  {
	// Runs once when the class loads, so the "apdlout" localisation database is available before
	// any instance is built.
	Loc.addDatabase("apdlout");
  }
  
  /**
   * Output type names that callers compare against iAPDLOutputType through isAPDLOutputType.
   */
  public static final String sPS           = "PS";
  public static final String sEPS          = "EPS";
  public static final String sPDF          = "PDF";
  public static final String sPDFX         = "PDFX";
  public static final String sPrint        = "Print";  
  
  // Keys used for the APDL Options branches of the ticket.
  private static final String sPSOptionsPrefix            = "PSOptions/";
  /**
   * Every prefix ends in "/". update strips that slash to get the branch key, and
   * PublicParametersModel prepends the full prefix to build a ticket path.
   */
  private static final String sPDFOptionsPrefix           = "PDFOptions/";
  private static final String sEPSOptionsPrefix           = "EPSOptions/";
  private static final String sAIOptionsPrefix            = "AIOptions/";
  private static final String sGROOptionsPrefix           = "GROOptions/";
  private static final String sGUIOptionsPrefix           = "GUIOptions/";
  private static final String sResolverOptionsPrefix      = "ResolverOptions/";
  /**
   * Nested under the PS branch. update takes the text between the PS prefix and the final slash:
   * substring(10, 24) of this 25-character string gives "troubleoptions".
   */
  private static final String sTroubleOptionsPrefix       = "PSOptions/troubleoptions/";
  
  /**
   * All of these stay null until update runs. iWorkaroundOptions lives inside iPSOptions, not in
   * the root.
   */
  protected Hashtable iOptions                = null;
  protected Hashtable iResolverOptions        = null;
  protected Hashtable iGROOptions             = null;
  protected Hashtable iPSOptions              = null;
  protected Hashtable iPDFOptions             = null;
  protected Hashtable iAIOptions              = null;
  protected Hashtable iEPSOptions             = null;
  protected Hashtable iGUIOptions             = null;  
  protected Hashtable iWorkaroundOptions      = null;

  // Lists of the option names supported for known branches ofthe ticket tree.
  protected Hashtable iOptionsList                          = null;
  /**
   * Each list maps a name to itself, as registerOption does, and only containsKey is ever
   * consulted. A name present in two lists resolves to whichever list getOptionClass checks first.
   */
  protected Hashtable iResolverOptionsList                  = null;
  protected Hashtable iGROOptionsList                       = null;
  protected Hashtable iPSOptionsList                        = null;
  protected Hashtable iPDFOptionsList                       = null;
  protected Hashtable iAIOptionsList                        = null;
  protected Hashtable iEPSOptionsList                       = null;
  protected Hashtable iGUIOptionsList                       = null;
  protected Hashtable iWorkaroundOptionsList                = null;

  // Options for which a property change event may be fired
  private Hashtable iFireEvent                              = null;
	
  // Mechanism to decide whether property change events will be fired or not. 
  private boolean iFireEventEnabled = true;
  
  protected String iServer;
  
  // APDL output type (PS, EPS, PDF, PDFX or Print). Not part of the ticket
  private String iAPDLOutputType;
  
  /**
   * Builds empty name lists and the fire-event table. The branch tables stay null here, so
   * defaults can only be stored once update has created them.
   */
  public APDL_TOptionsModel(String anAPDLOutputType) 
  {
    super();  
    
	// Create the lists that will contain the options valid for the corresponding branches
    iOptionsList = new Hashtable();
  	iPSOptionsList = new Hashtable();   
    iResolverOptionsList = new Hashtable();
    iGROOptionsList = new Hashtable();
    iPDFOptionsList = new Hashtable();   
    iAIOptionsList = new Hashtable();
    iEPSOptionsList = new Hashtable();
    iGUIOptionsList = new Hashtable();
    iWorkaroundOptionsList = new Hashtable();

    iFireEvent = new Hashtable(15);
    // Filling iFireEvent now lets setOption decide about events right after construction.
    setFireEvents();  
      
    iServer = Finder.getHost();      
      
    iAPDLOutputType = anAPDLOutputType;
  }
  
  /** 
   * Installs the AbstractOptionsModel's standard interface to the 
   * Options.
   * @param model the options interface to be installed.
   */
  public void installPublicParametersModel( final TGFS_TPublicParametersModel model )
  {
    // A null model is passed on unwrapped. Any other model is wrapped so that option names going
    // through it get their branch prefix from getPrefixedOptionName.
    if( model == null )
    {
      super.installPublicParametersModel( model );
    }
    else
    {
      super.installPublicParametersModel(new PublicParametersModel( model ));
    }
  }
  
  /**
   * 
   * @return the APDL output type: PS, EPS, PDF, PDFX or Print
   */
  String getAPDLOutputType()
  {
    return iAPDLOutputType;
  }

  /**
   * Reads getOptions() afresh rather than iOptions. An explicit override lives at
   * PSOptions/troubleoptions/xfileoptimise as a Vector, and its Boolean at index 1 is used only
   * when the Vector has more than one element. Otherwise the result is true only when the first
   * input's file type is GRQ, BG_PLA or PDFPLA. For example, no override and a first input of type
   * "PDFPLA" gives true, while no inputs at all gives false.
   */
  protected boolean getOption_xfileoptimise()
  {
    // Get the options
    Hashtable Options = this.getOptions();

    // Try to get the explicit override

    Hashtable Temp = null;
    if (Options != null)
    {
      // Is it in the /PSOptions branch?
      Temp = (Hashtable) Options.get("PSOptions");
      if (Temp != null)
      {
        // Try the PSOptions/troubleoptions key
        Temp = (Hashtable) Temp.get("troubleoptions");
        if (Temp != null)
        {
          String Key = new String("xfileoptimise");
          if (Temp.containsKey(Key))
          {
            Object Value = Temp.get(Key);
            if (Value != null)
              if (((Vector) Value).size() > 1)
                return ((Boolean) ((Vector) Value).elementAt(1)).booleanValue();
          }
        }
      }
    }

    // Nothing found before, decide from the type of the first input file
    BG_TFileInfo List[] = this.getInputs();
    if ((List != null) && (List.length > 0))
    {
      // Despite its name, this variable holds the file type string, not a path.
      String filename = List[0].GetFileType();
      if (filename != null)
    	return filename.equals("GRQ") || filename.equals("BG_PLA") || filename.equals("PDFPLA");
    }
    return false;
  }    

  /**
   * Returns the previous value, or null when nothing is stored. A value already in the ticket wins
   * over the default but is converted to the default's class when the types differ. For example, a
   * stored Boolean true for "includefonts", whose default is an Integer, becomes Integer 1. A name
   * with no branch, or a null name or value, stores nothing.
   */
  private Object setDefaultOption(String name, Object value)
  {
 	if(name == null || value == null)
	  return null;
	
	Hashtable optionClass = getOptionClass(name);
	
	if(optionClass == null)
	  return null;
	
    if (optionClass.containsKey(name)) 
  	{  
	   Object oldValue = optionClass.get(name);

       Class cls = value.getClass();

       // A value of another class is replaced by its converted form. A value of the right class is
       // returned untouched, and InkSelection is excluded from conversion.
       if(    !cls.isInstance(oldValue) && name != "InkSelection" ) // sometime inks also contain vectors with boolean!!!!!! (yuk...)
         return optionClass.put(name, convertOptionType(oldValue, cls));
       else
         return optionClass.get(name);
    }
    else
    {
      // An absent name takes the default, and put returns null here.
      return optionClass.put(name, value);
    }
  }  
  
  /**
   * Normalises the input first: Boolean becomes 1 or 0 and the BG_TAnyNull sentinel becomes 0. It
   * then narrows to the target class. A String target uses the original object's toString, so
   * Boolean true becomes "true", not "1". For example, BG_TAnyNull to BG_TUInt32 yields new
   * BG_TUInt32(0), and Integer 2 to Boolean yields true.
   */
  private Object convertOptionType(Object object,Class toClass)
  {
    // boolean must be converted to int, at least!
    Object converted = object;

    if( object instanceof Boolean )
    {
      boolean value = ((Boolean)object).booleanValue();
      // Autoboxed to Integer, so the numeric branch below can handle it.
      converted = value ? 1:0;
    }
    else if( object.equals(BG_TAnyNull.sInstance))
    {
      converted = 0; // nil defaults to zero
    }
    
    // Can convert a number only up to a String or another number
    if( toClass == String.class )
      return new String( object.toString() );
    else if( converted instanceof Number )
    {
      Number numberValue = (Number)converted;
      
      // These are plain Java narrowing conversions. Double 5.7 to Integer gives 5, and Integer 300
      // to Byte gives 44.
      if( toClass == Integer.class )
        return numberValue.intValue();
      else if( toClass == Short.class )
        return numberValue.shortValue();
      else if( toClass == Byte.class )
        return numberValue.byteValue();
      else if( toClass == Double.class )
        return numberValue.doubleValue();
      else if( toClass == Float.class )
        return numberValue.floatValue();
      else if( toClass == BG_TUInt32.class )
        return new BG_TUInt32( numberValue.longValue() );
      else if( toClass == BG_TUInt16.class )
        return new BG_TUInt16( numberValue.intValue() );
      else if( toClass == BG_TUInt8.class )
        return new BG_TUInt8( numberValue.intValue() );
      else if( toClass == Boolean.class )
        return numberValue.intValue() != 0;
    }

    // unable to convert...
    System.out.println( "convertOptionType(): Unable to convert to " + toClass.toString() );
    // The value comes back unconverted, so setDefaultOption stores the old value with its original
    // class.
    return object;
  }
  
  
  protected void setFireEvent(String key, boolean bool)
  {
 	// A false flag keeps the name in iFireEvent, yet setOption then never fires for it.
 	Boolean b = bool ? Boolean.TRUE : Boolean.FALSE;
    iFireEvent.put(key, b);
  }  
  
  /**
   * True when the option resolves to nothing, or to a non-Vector whose text is "ILLEGAL". A Vector
   * value never counts as nil here.
   */
  public boolean isOptionNil(String optionKey) 
  {
    Object option = getOption(optionKey);
    return option == null || (!(option instanceof Vector) && option.toString().equals("ILLEGAL"));
  }

  /**
   * Compares exactly and case-sensitively. A null argument throws NullPointerException.
   */
  public boolean isAPDLOutputType(String outputType)
  {
    return outputType.equals(iAPDLOutputType);
  }
  
    
  // Upgrades tickets from a lower level to the current one
  private void upgradeAPDLOptions()
  {
    // Move possibly deprecated/relocated options to current location
    if( iGUIOptions.containsKey("UseColorManagement"))
      iPSOptions.put("UseColorManagement", iGUIOptions.remove("UseColorManagement"));   
    // Each move removes the key from GUI before storing it in PS, so running this again finds
    // nothing to move. "Scale" is stored under the lowercase "scale", matching the PS
    // registration, while the other keys keep their spelling.
    if( iGUIOptions.containsKey("UseLinkProfile"))
      iPSOptions.put("UseLinkProfile", iGUIOptions.remove("UseLinkProfile"));
    // Tiling options were temporarily stored in the GUI
    if(iGUIOptions.containsKey("ScaleStrategy"))
	  iPSOptions.put("ScaleStrategy", iGUIOptions.remove("ScaleStrategy"));  
    if(iGUIOptions.containsKey("Scale"))
	  iPSOptions.put("scale", iGUIOptions.remove("Scale"));  
    if(iGUIOptions.containsKey("Overlap"))
	 iPSOptions.put("Overlap", iGUIOptions.remove("Overlap"));  
    if(iGUIOptions.containsKey("Tiling"))
	 iPSOptions.put("Tiling", iGUIOptions.remove("Tiling"));   

    // Runs after the GUI-to-PS moves, so an override of the hook sees the relocated values.
    upgradeTicket();
  }
  

  /**
   * Empty hook in this class; subclasses can override it to add ticket upgrades.
   */
  protected void upgradeTicket()
  {
  }  
  
  /**   
    * Updates the option branches to have the right format and default option values.
  */			 	
  public void update()
  {
    // Every step shares one try block. An exception anywhere prints its trace and leaves the steps
    // after it undone.
    try
    {
      // Load (that is, retrieve the config information we want from the ticket)	
	  iOptions = getOptions();
	  
      if ( iOptions == null)
        System.out.println ("APDL : APDL_TOptionsModel : An error occurred while loading ticket");    	

      // Create branches if they are not already there
      iPSOptions = (Hashtable) iOptions.get (sPSOptionsPrefix.substring(0, sPSOptionsPrefix.length() - 1));
      // The branch key is the prefix without its slash, so "PSOptions/" becomes "PSOptions". A
      // missing branch is created and attached to the root so that later writes stay in the ticket
      // tree.
      if (iPSOptions == null)
      {
        iPSOptions = new Hashtable<Object, Object>();
        iOptions.put (sPSOptionsPrefix.substring(0, sPSOptionsPrefix.length() - 1), iPSOptions);
      }
      
      iAIOptions = (Hashtable) iOptions.get (sAIOptionsPrefix.substring(0, sAIOptionsPrefix.length() - 1));
      if (iAIOptions == null)
      {
    	iAIOptions = new Hashtable<Object, Object>();
        iOptions.put (sAIOptionsPrefix.substring(0, sAIOptionsPrefix.length() - 1), iAIOptions);
      }
      
      iEPSOptions = (Hashtable) iOptions.get (sEPSOptionsPrefix.substring(0, sEPSOptionsPrefix.length() - 1));
      if (iEPSOptions == null)
      {
        iEPSOptions = new Hashtable<Object, Object>();
        iOptions.put (sEPSOptionsPrefix.substring(0, sEPSOptionsPrefix.length() - 1), iEPSOptions);
      }        
      iPDFOptions = (Hashtable) iOptions.get (sPDFOptionsPrefix.substring(0, sPDFOptionsPrefix.length() - 1));
      if (iPDFOptions == null)
      {
        iPDFOptions = new Hashtable<Object, Object>();
        iOptions.put (sPDFOptionsPrefix.substring(0, sPDFOptionsPrefix.length() - 1), iPDFOptions);
      }
     
      iGUIOptions = (Hashtable) iOptions.get (sGUIOptionsPrefix.substring(0, sGUIOptionsPrefix.length() - 1));
      if (iGUIOptions == null)
      {
        iGUIOptions = new Hashtable<Object, Object>();
        iOptions.put (sGUIOptionsPrefix.substring(0, sGUIOptionsPrefix.length() - 1), iGUIOptions);
      }        
      iResolverOptions = (Hashtable)iOptions.get(sResolverOptionsPrefix.substring( 0, sResolverOptionsPrefix.length() - 1 ));
      if( iResolverOptions == null )
      {
        iResolverOptions = new Hashtable<Object, Object>();
        iOptions.put( sResolverOptionsPrefix.substring( 0, sResolverOptionsPrefix.length() - 1 ), iResolverOptions );
      }
      iGROOptions = (Hashtable)iOptions.get( sGROOptionsPrefix.substring( 0, sGROOptionsPrefix.length() - 1 ));
      if( iGROOptions == null )
      {
        iGROOptions = new Hashtable<Object, Object>();
        iOptions.put( sGROOptionsPrefix.substring( 0, sGROOptionsPrefix.length() - 1 ), iGROOptions );
      }      
         
      // Looks up "troubleoptions" inside the PS branch, so iPSOptions must already be set from the
      // block above.
      iWorkaroundOptions = (Hashtable)iPSOptions.get(sTroubleOptionsPrefix.substring( sPSOptionsPrefix.length(), sTroubleOptionsPrefix.length() - 1 ));
      if( iWorkaroundOptions == null )
      {
        iWorkaroundOptions = new Hashtable<Object, Object>();
        iPSOptions.put(sTroubleOptionsPrefix.substring( sPSOptionsPrefix.length(), sTroubleOptionsPrefix.length() - 1 ), iWorkaroundOptions );
      }
      
      // Specific BG Add-on options
      registerInkOptions();
      
      // Registered in the root list, so both this default and launch's writes of RunInEditor land
      // in the root table.
      registerOption(iOptionsList, "RunInEditor", "");  
 
      // For backward compatibility              
      registerOption(iOptionsList, "tocmyk", false);
      
      // Runs last because it needs both iGUIOptions and iPSOptions to exist.
      upgradeAPDLOptions(); 
    }
    catch (Exception g)
    {
      g.printStackTrace();
    }
  }			
  
  private boolean isFireEventsEnabled()
  {
    return iFireEventEnabled;
  }


  /**
   * See #isFireEventsEnabled().
   */
  public void setFireEventsEnabled(boolean aFireEventEnabled)
  {
    // While false, setOption stores values without firing, whatever iFireEvent holds.
    iFireEventEnabled = aFireEventEnabled;
  }


  /**
   * Registers the options that fire a PropertyChange event when changed.
   * Events will not be fired for options that were not registered.
   */
  public void setFireEvents() 
  {
    // Keys match exactly and case-sensitively. "UseCase" and "SecurityCompatibility" are the GUI
    // spellings, so a change to the PDF option "securitycompatibility" fires no event.
    setFireEvent("resolveoverprint", true);
    setFireEvent("forceblendstoct", true);
    setFireEvent("bitmapmode", true);
    setFireEvent("splitcpathlimit", true);
    setFireEvent("splitgpathlimit", true);
    setFireEvent("pathlimits", true);
    setFireEvent("cpathlimit", true);
    setFireEvent("gpathlimit", true);
    setFireEvent("opi", true);
    setFireEvent("scale", true);
    setFireEvent("includefonts", true);
    setFireEvent("subsamplebitmaps", true);
    setFireEvent("subsamplecontones", true);
    setFireEvent("cmsconverttype", true);
    setFireEvent("prooferprofile", true);
    setFireEvent("sourceprofile", true);
    setFireEvent("UseColorManagement", true);
    setFireEvent("bgproclink", true);
    setFireEvent("UseLinkProfile", true);
    setFireEvent("colorcomp", true);
    setFireEvent("ctresolution", true);
    setFireEvent("imagelpi", true);
    setFireEvent("resolveblackoverprint", true);
    setFireEvent("pagelist", true);
    setFireEvent("smartxfileoptimise", true);
    setFireEvent("UseCase", true);
    setFireEvent("SecurityCompatibility", true);
    setFireEvent("RequireOpenPassword", true);
    setFireEvent("OpenPassword", true);
    setFireEvent("UsePasswordPermissions", true);
    setFireEvent("PermissionsPassword", true);
    setFireEvent("dgc", true);
    setFireEvent("screendgc", true);
    setFireEvent("optimizelosslesscomp", true);
  }

  /**
	 * Performs the initialisation after the options have been loaded.
	 */
  public void launch() {
    // Drops any cmsproduct value from the branch it is registered in before the runtime values are
    // applied.
    removeOption("cmsproduct");

    try {

      // Set resolverversion so APDL will asks Resolver for supported options
      Object version = Finder.getConfigServer().Get(
          new String("/Resources/Modules/Resolver/Version"));
      // The resolver version is overwritten only when the config server returns a value. Otherwise
      // the registered default, BG_TUInt32(1), stays.
      if (version != null) {
        setOption("resolverversion", version);
      }

      // Resets RunInEditor to "" first, so a value left in a stored ticket does not survive unless
      // bg.properties supplies one.
      setOption("RunInEditor", "");
	
      final IContext context = Context.getContext();
      if( context != null )
      {
	    final Properties props = context.getBGProperties();

	    // If context was able to retrieve bg.properties file
	    if( props != null )
	    {
	    	final String propString = props.getProperty("apdl.runineditor");

	    	if (propString != null) {
	    		
	    		try {
	    			// Has its own try block, so a failure here loses only this option and not the
	    			// rest of launch.
	    			setOption("RunInEditor",propString);
	    		}
		    	catch (Throwable e) {
		    		e.printStackTrace();
		    	}
	    	}
	    }
      }
         
    } catch (Exception t) {
      t.printStackTrace();
    }
  }  
    
  /** 
 	 * This method should be called to register an option
 	 * 
     * @param table
 	 * @param name
 	 * @param value
 	 */
 	public void registerOption(Hashtable table, String name, Object value)
 	{
      // A null name is ignored. A null value registers the name but stores no default, because
      // setDefaultOption returns early.
      if (name == null)
      {
       	return ;
      }

      // The list entry must come first: setDefaultOption finds the branch through getOptionClass,
      // which would not know the name yet.
      table.put( name, name );
      setDefaultOption(name, value);
 	}  
 	
 
 	/**
 	 * Removes the name from the given list only. Any stored value stays in its branch but is no
 	 * longer reached by name routing. Returns the removed entry, which is the name itself, or
 	 * null.
 	 */
 	public Object unregisterOption(Hashtable table, String name)
 	{
      if (name == null)
      {
       	return null;
      }
      
      return table.remove( name );
 	}    

    /**
     * Empty hooks in this class, like registerEPSOptions and registerOptions below; subclasses can
     * fill them.
     */
    public void registerAIOptions()
    {
    }

    public void registerEPSOptions()
    {
    }

    /**
 	 * Put all workaround options in this group.
 	 */
    protected void registerWorkaroundOptions() {
      // So far, none of the Workaround options have to be registered
    }

    /**
     * Both ink options are registered in the root list, so their values live at the root of the
     * ticket.
     */
    private void registerInkOptions()
    {
      // For backward compatibility    
      // Set "InkSelection" default ( "*" means all).
      registerOption(iOptionsList, "InkSelection", "*");
      // Set inkOnSeparateFilms default 
      registerOption(iOptionsList, "InksOnSeparateFilms", false);
    }   
    
    public void registerOptions()
    {
    }

  	
  	public void registerPDFOptions()
  	{
  		// backward compatibility?
  		registerOption (iPDFOptionsList, "subsamplebitmaps", true);
  		// The PS list does not hold these two names, so getOptionClass routes them to the PDF
  		// branch.
  		registerOption (iPDFOptionsList, "subsamplecontones", true);
  		
  		// UI features for PDF/X and PDF encryption  	
        registerOption(iGUIOptionsList, "SecurityCompatibility", new BG_TUInt32(3));
        // The GUI keys are camel-case and the PDF keys lowercase, so both sets coexist as separate
        // entries. Nothing here copies values between them.
        registerOption(iGUIOptionsList, "RequireOpenPassword", false);
        registerOption(iGUIOptionsList, "OpenPassword", new String(""));
        registerOption(iGUIOptionsList, "UsePasswordPermissions", false);
        registerOption(iGUIOptionsList, "PermissionsPassword", new String(""));
        registerOption(iGUIOptionsList, "PermissionsPrinting", new BG_TUInt32(0));
        registerOption(iGUIOptionsList, "PermissionsChanges", new BG_TUInt32(0));
        registerOption(iGUIOptionsList, "PermissionsEnableCopying", false);
        registerOption(iGUIOptionsList, "PermissionsEnableText", true);
        registerOption(iGUIOptionsList, "PermissionsPlainText", false);
  	
        // PDF/X and PDF encryption
        registerOption(iPDFOptionsList, "securitycompatibility", new BG_TUInt32(3));
        registerOption(iPDFOptionsList, "requireopenpassword", false);
        registerOption(iPDFOptionsList, "openpassword", new String(""));
        registerOption(iPDFOptionsList, "usepasswordpermissions", false);
        registerOption(iPDFOptionsList, "permissionspassword", new String(""));
        registerOption(iPDFOptionsList, "permissionsprinting", new BG_TUInt32(0));
        registerOption(iPDFOptionsList, "permissionschanges", new BG_TUInt32(0));
        registerOption(iPDFOptionsList, "permissionsenablecopying", false);
        registerOption(iPDFOptionsList, "permissionsenabletext", true);
        registerOption(iPDFOptionsList, "permissionsplaintext", false);
  	}  
  	
    /**
 	 * Registers the PostScript output options and their default values.
 	 */
    public void registerPSOptions() {
        // UseCase goes to the GUI branch, while the null defaults below register a name without
        // storing anything.
        registerOption(iGUIOptionsList, "UseCase", new Integer(19));
        registerOption(iPSOptionsList, "UseCaseType", null);
        registerOption(iPSOptionsList, "ppdname", null);
        registerOption(iPSOptionsList, "ppdtype", "bgprog");
        registerOption(iPSOptionsList, "printer", "bctrans1.ppd");
        registerOption(iPSOptionsList, "outputtype", null);
        registerOption(iPSOptionsList, "rotation", 0);
        registerOption(iPSOptionsList, "paper", "job");
        registerOption(iPSOptionsList, "alignment",new BG_TUInt32(1));
        // BG_TAnyNull.sInstance is the sentinel that setOption also stores for null. If a typed
        // value replaces it later, convertOptionType turns it into 0.
        registerOption(iPSOptionsList, "pagelist", BG_TAnyNull.sInstance);
        registerOption(iPSOptionsList, "regmarks", BG_TAnyNull.sInstance);
        registerOption(iPSOptionsList, "scale", 1.0);
        registerOption(iPSOptionsList, "scaletofit", 0);
        registerOption(iPSOptionsList, "copies", new BG_TUInt32(1));
        registerOption(iPSOptionsList, "ScaleStrategy", 0);
        registerOption(iPSOptionsList, "tiling", BG_TAnyNull.sInstance);
        // "Tiling" and "tiling" are different keys, and both route to the PS branch.
        registerOption(iPSOptionsList, "Tiling", false);
        registerOption(iPSOptionsList, "Overlap", 5.0);
        registerOption(iPSOptionsList, "includefonts", 1);
        registerOption(iPSOptionsList, "plates", "*");
        registerOption(iPSOptionsList, "colorasgray", false);
        registerOption(iPSOptionsList, "emulsionup", BG_TAnyNull.sInstance);
        registerOption(iPSOptionsList, "image", BG_TAnyNull.sInstance);
        registerOption(iPSOptionsList, "screenproc", BG_TAnyNull.sInstance);
        registerOption(iPSOptionsList, "vscale", 1.0);
        registerOption(iPSOptionsList, "hscale", 1.0);
        registerOption(iPSOptionsList, "pathlimits", false);
        registerOption(iPSOptionsList, "splitcpathlimit", false);
        registerOption(iPSOptionsList, "splitgpathlimit", false);
        registerOption(iPSOptionsList, "cpathlimit", new BG_TUInt32(10000));
        registerOption(iPSOptionsList, "gpathlimit", new BG_TUInt32(5000));
        registerOption(iPSOptionsList, "imagetopaperedge", false);
        registerOption(iPSOptionsList, "accountformargins", true);
        registerOption(iPSOptionsList, "includeat1", true);
        registerOption(iPSOptionsList, "includebg", true);
        registerOption(iPSOptionsList, "data", 0);
        registerOption(iPSOptionsList, "blackmapping", true);
        // LPI Support  
        registerOption(iPSOptionsList, "bitmaplpi", 1219.2);
        registerOption(iPSOptionsList, "bitmaplpiunit", "ppi");
        registerOption(iPSOptionsList, "imagelpi", 609.6);
        registerOption(iPSOptionsList, "imagelpiunit", "ppi");
        registerOption(iPSOptionsList, "maxbpp",new BG_TUInt32(8));
        registerOption(iPSOptionsList, "resolution", BG_TAnyNull.sInstance);
        // Set main ticket options
        registerOption(iPSOptionsList, "opi", BG_TAnyNull.sInstance);
        registerOption(iPSOptionsList, "opiextension", ".ct");
        registerOption(iPSOptionsList, "rollwidth", BG_TAnyNull.sInstance);
        registerOption(iPSOptionsList, "dcs2", new BG_TUInt32(0));
        registerOption(iPSOptionsList, "format", BG_TAnyNull.sInstance);
        // Color Management options
        registerOption(iPSOptionsList, "UseColorManagement", false);
        registerOption(iPSOptionsList, "cmsconverttype", new BG_TUInt32(0));
        registerOption(iPSOptionsList, "UseLinkProfile", false);
        registerOption(iPSOptionsList, "sourceprofile", BG_TAnyNull.sInstance);
        registerOption(iPSOptionsList, "prooferprofile", BG_TAnyNull.sInstance);
        // A negative default, stored as an autoboxed Integer.
        registerOption(iPSOptionsList, "renderingintent", -1);
        registerOption(iPSOptionsList, "bgproclink",BG_TAnyNull.sInstance);
        // Registered with a default here, yet launch removes its value again, leaving only the
        // name in the PS list.
        registerOption(iPSOptionsList, "cmsproduct", "fripu");
        registerOption(iPSOptionsList, "usedocumentassourceprofile", true);
        registerOption(iPSOptionsList, "iccbasedcolorspace", false);
        registerOption(iPSOptionsList, "outputintent", false);
        // Compression options
        registerOption(iPSOptionsList, "compression", 5);
        registerOption(iPSOptionsList, "ctcompression",1);
        registerOption(iPSOptionsList, "lpcompression",3);
        registerOption(iPSOptionsList, "file", false);
        registerOption(iPSOptionsList, "downloaded", "");
        registerOption(iPSOptionsList, "remappedplates", "");
        registerOption(iPSOptionsList, "halftone", BG_TAnyNull.sInstance);
        registerOption(iPSOptionsList, "rollgap", new BG_TUInt32(0));
        // Continuous tone options
        registerOption(iPSOptionsList, "dgc", BG_TAnyNull.sInstance);
        registerOption(iPSOptionsList, "screendgc", BG_TAnyNull.sInstance);
        // CDI options
        registerOption(iPSOptionsList, "bgdevice", BG_TAnyNull.sInstance);
        registerOption(iPSOptionsList, "cdifilename", "");
        registerOption(iPSOptionsList, "cdiperimeter", new BG_TUInt32(0));
        registerOption(iPSOptionsList, "appliedmark", false);
        // APDL-specific options
        registerOption(iPSOptionsList, "batch", true);
        registerOption(iPSOptionsList, "qrecorder", new BG_TUInt32(1));
		// launch replaces this default when the config server reports a version.
		registerOption(iPSOptionsList, "resolverversion", new BG_TUInt32(1));
    }
  	
    /** Register initial Resolver options that we want to make visible */
    public void registerResolverOptions() {
        // BG-created options
        registerOption(iResolverOptionsList, "resolveoverprint", true);
        // Items 1-4
        registerOption(iResolverOptionsList, "traps", true);
        registerOption(iResolverOptionsList, "antialias", false);
        registerOption(iResolverOptionsList, "forcevigstoct", false);
        registerOption(iResolverOptionsList, "forceblendstoct", true);
        // Item 7 - Avoid mottled >8 bit output
        registerOption(iResolverOptionsList, "blendsteps",
                       new BG_TUInt32(0));
        // A Double default, so a stored Integer or Boolean for vignettenoise is converted to
        // Double when defaults are seeded.
        registerOption(iResolverOptionsList, "vignettenoise", 2e-2);
        registerOption(iResolverOptionsList, "ctresolution", 24.0);
        // Item 8 - Simulate overprint in bitmap mode
        registerOption(iResolverOptionsList, "bitmapmode", false);
        // Item 9 - Vector spot colour image merging
        registerOption(iResolverOptionsList, "mergetype", "spline");
        // Item 10 - Clustering of CTs
        registerOption(iResolverOptionsList, "ctclustering", true);
        registerOption(iResolverOptionsList, "absclusterarea",
                       new BG_TUInt32(50));
        registerOption(iResolverOptionsList, "relclusterarea",
                       new BG_TUInt32(50));
        
        // Optimisation options #1
        registerOption(iResolverOptionsList, "fastmode", false);
        // Force CTs to Bitmaps
        registerOption(iResolverOptionsList, "forcebitmapstoct", false);

        // Clipbox option for cropping to the visible region of ToCT objects
        registerOption(iResolverOptionsList, "clipbox", null);

        // Selectiononly option for ApplyToCT
        registerOption(iResolverOptionsList, "selectiononly", false);

        // Cutcomplex option
        registerOption(iResolverOptionsList, "cutcomplex", true);
    }
    
    /** Register initial GRO options that we want to make visible */
    public void registerGROOptions() {
        // All GRO defaults are BG_TUInt32, so an Integer stored for one of these names is rebuilt
        // as a BG_TUInt32.
        registerOption(iGROOptionsList, "PsoutMode", new BG_TUInt32(1));
        registerOption(iGROOptionsList, "GroVersion", new BG_TUInt32(6));
        registerOption(iGROOptionsList, "SaveAllPaints", new BG_TUInt32(0));
        registerOption(iGROOptionsList, "SaveSelection", new BG_TUInt32(0));
        registerOption(iGROOptionsList, "ShowProgress", new BG_TUInt32(0));
    }
 
    /**
     * Reads the PS branch directly without name routing. It returns null before update, and for a
     * name kept in another branch.
     */
    public Object getPsOutOption(String subject)
    {
      if ( iPSOptions == null )
        return null;

      return iPSOptions.get(subject);
    }

    /**
     * These getters return the live branch tables, so changes made by callers go straight into the
     * ticket tree and fire no events.
     */
    public Hashtable getPsOutOptions()
    {
      return iPSOptions;
    }

    public Hashtable getPDFOutOptions()
    {
      return iPDFOptions;
    }

    public Hashtable getAIOutOptions()
    {
      return iAIOptions;
    }

    public Hashtable getEPSOutOptions()
    {
      return iEPSOptions;
    }
   
    public Hashtable getResolverOptions()
    {
      return iResolverOptions;
    }
 
    public Hashtable getGROOptions()
    {
      return iGROOptions;
    }  
 
    
    /**
     * Always returns null. The name stays registered, so getOption then returns null and setOption
     * can store a new value.
     */
    public Object removeOption(String name)
    {
      if (name == null)
        return null;
      
      Hashtable optionClass = getOptionClass(name);
      if(optionClass != null)
        optionClass.remove(name);
      
      return null;
    }    
    
    
    /**
     * Only names found in iFireEvent with a true flag can fire, and only while firing is enabled.
     * An unregistered name, or a call made before update, returns null and stores nothing.
     */
    public Object setOption(String name, Object value)
    {
      Boolean key = (Boolean) iFireEvent.get(name);
      boolean fireEvent = false;
        
      if (key == null) {
        fireEvent = false;
      } else {
        fireEvent = (isFireEventsEnabled() && key.booleanValue());
      }
      
      if (name != null) 
      {
        Hashtable optionClass = getOptionClass(name);
        if(optionClass != null)
          return setOption(optionClass, name, value,  fireEvent);
        
        return null;
      
      }
      else 
      {
        return setOption(iOptions, name, value, fireEvent);
       }
    }
    
    /**
     * Checks PS, AI, EPS, PDF, GUI, GRO, Resolver, root and then workaround, in that order. For
     * example, "scale" gives the PS table and "RunInEditor" the root. Before update the matching
     * branch field is still null.
     */
    public Hashtable getOptionClass(String name)
    {
        if (iPSOptionsList.containsKey(name)) 
        {
          return iPSOptions;
        } 
        
        else if (iAIOptionsList.containsKey(name))
        {
      	  return iAIOptions;
        }
        
        else if (iEPSOptionsList.containsKey(name)) 
        {
      	  return iEPSOptions;
        }        
        
        else if (iPDFOptionsList.containsKey(name))
        {
      	  return iPDFOptions;
        }
        
        else if (iGUIOptionsList.containsKey(name)) 
        {
          return iGUIOptions;
        }
        else if( iGROOptionsList.containsKey( name ))
        {
          return iGROOptions;
        }
        
        else if( iResolverOptionsList.containsKey( name ))
        {
          return iResolverOptions;
        }       
        
        else if (iOptionsList.containsKey(name)) 
        {
          return iOptions;
        }
        
        else if ( iWorkaroundOptionsList.containsKey( name ))
        {
          return iWorkaroundOptions;
        }
        
        return null;
    }
    
    public Object getOption(String name) 
    {
      if (iOptions == null)
      {
        return null;
      }

      Hashtable optionClass = getOptionClass(name);
      
      // options stored in the troubleoptions branch of the ticket are special
      // since they are stored in vectors [value, short-message].
      // We need to extract the value to emulate any other configuration options
      if ( optionClass == iWorkaroundOptions )
      {
        // A Double stored in this branch is returned as it is rather than read as a Vector.
        if( optionClass.get(name) instanceof java.lang.Double )
        {
          // bug in ACS - should move to vector! - work around
          return optionClass.get(name);
        }
        
        
        Vector workaroundOption = (Vector)optionClass.get(name);
        if( workaroundOption == null )
          return null;
        
        // Workaround values are read from index 1 of their Vector, so the stored Vector is
        // expected to hold at least two elements.
        return workaroundOption.elementAt( 1 );
      }

      if(optionClass != null)
        return optionClass.get(name);
      
      return null;
    }
    
    /**
     * Returns the value that was replaced. A workaround option must already exist: its Vector is
     * cloned and index 1 replaced, so the old Vector returned to the caller stays unchanged. When
     * no Vector is stored, nothing is written and null is returned.
     */
    public Object setOption(Hashtable table, String name, Object value, boolean fireEvent)
    {
      if( table == null || name == null)
        return null;
            
      // Possibly reconstruct new value (this is a vector in our branch)

      if ( table == iWorkaroundOptions)
      { 	  
        if( table.get(name) instanceof java.lang.Double )
        {
          value = table.get(name);
        }
        else
        {
          Vector oldValue = (Vector)table.get(name);
          if( oldValue == null )
            return null;
          
          Vector newValue = (Vector) oldValue.clone();
          newValue.setElementAt(value,1);
          value = newValue;
        }
      }
      
      // Do the acual change in our model
      Object old = null;

      if( value == null )
      {
        // Hashtable rejects null values, so null is stored as the BG_TAnyNull sentinel.
        old = table.put( name, BG_TAnyNull.sInstance  );
      }
      else
      {
        old = table.put( name, value );
      }
      
      // Fire events in model if required
      if ( fireEvent ) 
      {
    	// The event carries the value as passed: a null request reports null rather than the
    	// sentinel, and a workaround change reports the new Vector.
    	firePropertyChange(name, old, value);
      }
      
      return old;
    }
    
    
    /**
     * Exposes the inherited setMain to other classes in this package.
     */
    void setMain_(TGF_IMain aMain)
    {
      setMain( aMain );
    }

  /**
   * Merges the given options into this model.
   * 
   * @param anOptions
   *          the options to merge.
   */
  public void mergeOptions(Hashtable anOptions) {

  }  

  /**
   * Always returns null in this class.
   */
  public Object getPPDOption( String aKey )
  {
    return null;
  }

  /**
   * Wraps the installed model with an empty prefix, and names reach the superclass already
   * carrying their branch prefix.
   */
  private class PublicParametersModel extends TGFS_TPublicParametersModelAdapter
  {
    public PublicParametersModel(TGFS_TPublicParametersModel model)
    {
      super(model, "");
    }


    /**
     * Uses the same order as getOptionClass but skips the root list, so root options and
     * unregistered names go through without a prefix. For example, "scale" becomes
     * "PSOptions/scale", and a name in the workaround list would become
     * "PSOptions/troubleoptions/<name>[1]".
     */
    protected String getPrefixedOptionName(String name)
    {
    	String prefix = null;
    	String suffix = null;
    	if (iPSOptionsList.containsKey(name)) 
    	{
    		prefix = sPSOptionsPrefix;
    	} 
    	    	else
    	    		if (iAIOptionsList.containsKey(name))
    	    		{
    	    			prefix = sAIOptionsPrefix;
    	    		}
    	    	else
    	    		if (iEPSOptionsList.containsKey(name)) 
    	    		{
    	    			prefix = sEPSOptionsPrefix;
    	    		}        
    	    		else
    	    			if (iPDFOptionsList.containsKey(name))
    	    			{
    	    				prefix = sPDFOptionsPrefix;
    	    			}
    	    			else
    	    				if (iGUIOptionsList.containsKey(name)) 
    	    				{
    	    					prefix = sGUIOptionsPrefix;
    	    				}
    	    				else
    	    					if( iGROOptionsList.containsKey( name ))
    	    					{
    	    						prefix = sGROOptionsPrefix;
    	    					}
    	    					else
    	    						if( iResolverOptionsList.containsKey( name ))
    	    						{
    	    							prefix = sResolverOptionsPrefix;
   	    	    				}
   	    	    				else
   	    	    					if (iWorkaroundOptionsList.containsKey(name)) {
   	    	    						prefix = sTroubleOptionsPrefix;
   	    	    						// workaround options store their value at index 1 of a vector
   	    	    						suffix = "[1]";

   	    	    				}    	
		
	  	
	  	// Map the option name to the branch of the ticket it belongs to

	  	String newName;
		
        // -----------------------------------
        // Final step: construct and return the new ticket option name

  	  	if (suffix == null)
  	  	{
  		  	// A null prefix means the name is passed to the superclass unchanged.
  		  	newName = super.getPrefixedOptionName(((prefix == null) ? name : prefix + name));
  	  	}
  	  	else
  	  	{
    		// Only workaround names carry the "[1]" suffix, which points at the value slot that
    		// getOption reads.
    		newName = super.getPrefixedOptionName(prefix + name + suffix);
    	}
  	  	
  	  	return newName;
  	
    }

  }

}
