package com.ralletor.bg.core.color.cms.javaproxy;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;

import java.util.Hashtable;
import java.util.Vector;

/**
 * <BR>
 * Class:         CMS_TProxy <BR>
 * Description:   Java implementation of the functionality contained in 
 *                CMS_TProxy class (thru BGM).<BR>
 *
 */                
public class CMS_TProxy
{
    /**
     * Name of the BGCMS service handed to BGM_TClient. Every proxy method reaches this one server
     * through iCms, so changing it redirects all calls.
     */
    private static final String sBGCMSServer = "BGCMS";
    /**
     * Created once in the constructor and shared by every call; the proxy adds no locking of its
     * own around it.
     */
    private BGM_TClient iCms;

    /**
     * Color transformation types, as ColorStrategiesForType and ColorStrategiesExt4 take them.
     */
    public static final Integer ColTransfType_All = 0;
    public static final Integer ColTransfType_Classic = 1;
    public static final Integer ColTransfType_Equinox = 2;
    public static final Integer ColTransfType_Digital = 3;
    public static final Integer ColTransfType_Proof = 4;
    

    /**
     * <BR>
     * Function:      CMS_TProxy <BR>
     * Description:   constructor if CMS_TProxy <BR>
     *
     * @param 		String : hostname of system where BGCMS resides <BR>
     */                
   public CMS_TProxy(String shostName) throws Exception
    {
       // Any failure while creating the client propagates as the constructor's exception, so a
       // CMS_TProxy object exists only with a client in place.
       this.iCms = new BGM_TClient(shostName, sBGCMSServer);
    }

    /**
     * With aStart false a bare client is built and the address set afterwards, so nothing is
     * connected until the first call (Frip2JDF makes its proxy this way).
     */
   public CMS_TProxy(String aCMSServerLocation, boolean aStart) throws Exception
    {
       if (aStart)
       {
          this.iCms = new BGM_TClient(aCMSServerLocation, sBGCMSServer);
       }
       else
       {
          this.iCms = new BGM_TClient();
          this.iCms.SetConnectionAddress(aCMSServerLocation, sBGCMSServer);
       }
    }

    /**
     * <BR>
     * Function:      ProcessLinksForProduct <BR>
     * Description:   fetch list of processlinks supported by printer
     *
     * @return  Vector : list of processlinks supported 
     * @param String :  product name of printer 
     *
     * @throws      Exception: communication error with server <BR>
     *                         
     */                
     public Vector ProcessLinksForProduct(String product) throws Exception 
    {
       // Each method forwards its arguments to iCms.RPC under the server call's name and casts the
       // Object it returns. If the server answers with another type, the cast throws
       // ClassCastException here, in the proxy, not inside RPC.
       return (Vector)iCms.RPC("ProcessLinksForProduct", product);
    }

    /**
     * <BR>
     * Function:      ColorStrategies <BR>
     * Description:   fetch a list of all colorstrategies known by BGCMS
     
     * @return  Vector : list of colorstrategies 
     *
     * @throws      Exception: communication error with server <BR>
     *                   
     */                
    public Vector ColorStrategies() throws Exception 
    {
	   return (Vector)iCms.RPC("ColorStrategies");
    }
    
    /**
     * <BR>
     * Function:      ColorStrategiesForType <BR>
     * Description:   fetch a list of colorstrategies with a given type
     
     * @return  Vector : list of colorstrategies (of a given type)
     * @param BG_TUInt32 : type of colorstrategy
     *
     * @throws      Exception: communication error with server <BR>
     *                   
     */                
    public Vector ColorStrategiesForType(BG_TUInt32 type) throws Exception
    {
	   return (Vector)iCms.RPC("ColorStrategiesForType", type);
    }


     /**
     * <BR>
     * Function:      ColorStrategiesForDestinationProcess <BR>
     * Description:   fetch a list of colorstrategies that have a given printprofile
     
     * @return  Vector : list of colorstrategies 
     *          (with given destinationProcess).  
     * @param String :  the destination process
     *
     * @throws      Exception: communication error with server <BR>
     *                   
     */                 
    public Vector ColorStrategiesForDestinationProcess(String destinationProcess) throws Exception
    {
	   return (Vector)iCms.RPC("ColorStrategiesForDestinationProcess", destinationProcess);
    }


    /**
     * <BR>
     * Function:      ColorStrategiesForNrOutputInks <BR>
     * Description:   fetch a list of colorstrategies that use a given number
     * of output inks   
     
     * @return  Vector : list of colorstrategies 
     *          (that use a given amount of output inks).  
     * @param BG_TUInt32 :  nr of inks
     *
     * @throws      Exception: communication error with server <BR>
     *                   
     */                                 
    public Vector ColorStrategiesForNrOutputInks(BG_TUInt32 nrOutputInks) throws Exception
    {
	   return (Vector)iCms.RPC("ColorStrategiesForNrOutputInks", nrOutputInks);
    }


    /**
     * <BR>
     * Function:      ColorStrategiesExt <BR>
     * Description:   fetch a list of colorstrategies for a given DestinationProcess
     * for a given nr of inks and for a given type of colorstrategy   
     
     * @return  Vector : list of colorstrategies 
     *          (that use a given amount of output inks and for
     *           a given Destination Process and for a given type 
     *           of colorstrategy).  
     * @param String : DestinationProcess
     * @param BG_TUInt32 :  type of colorstrategy
     * @param BG_TUInt32 :  nr of inks    
     *
     * @throws      Exception: communication error with server <BR>
     *                   
     */                                                      
    public Vector ColorStrategiesExt(String process, BG_TUInt32 type, BG_TUInt32 nrOutputInks)  throws Exception
    {
	   // The server matches arguments by position: process, type, nrOutputInks. Swapping the two
	   // BG_TUInt32 values would still compile.
	   return (Vector)iCms.RPC("ColorStrategiesExt", process, type, nrOutputInks);
    }

    /**
     * <BR>
     * Function:      ColorStrategiesExt2 <BR>
     * Description:   fetch a list of colorstrategies for a given SourceProcess
     * and a given DestinationProcess for a given nr of inks and for a given type of 
     * colorstrategy   
     
     * @return  Vector : list of colorstrategies 
     *          (that use a given amount of output inks, for a given SourceProcess
     *           and for a given DestinationProcess and for a given type 
     *           of colorstrategy).  
     * @param String : SourceProcess
     * @param String : DestinationProcess
     * @param BG_TUInt32 :  type of colorstrategy
     * @param BG_TUInt32 :  nr of inks    
     *
     * @throws      Exception: communication error with server <BR>
     *                   
     */                                                      
    public Vector ColorStrategiesExt2(String process, String destinationProcess, 
                    BG_TUInt32 type, BG_TUInt32 nrOutputInks)  throws Exception
    {
	   // Source process goes before destination process. Both are Strings, so the compiler would
	   // not catch a swap.
	   return (Vector)iCms.RPC("ColorStrategiesExt2", process, destinationProcess, type, nrOutputInks);
    }


    /**
     * <BR>
     * Function:      PrintProcesses <BR>
     * Description:   get list of printprocesses
     
     * @return  Vector : list of printprocesses 
     *
     * @throws      Exception: communication error with server <BR>
     *                               
     */                   
    public Vector PrintProcesses() throws Exception
    {
	   return (Vector)iCms.RPC("PrintProcesses");
    }
    
    /**
     * <BR>
     * Function:      MonitorProcesses <BR>
     * Description:   get list of monitorprocesses
    
     * @return  Vector : list of monitorprocesses 
     *
     * @throws      Exception: communication error with server <BR>
     *                    
     */                                  
    public Vector MonitorProcesses() throws Exception
    {
       	return (Vector)iCms.RPC("MonitorProcesses");
   }

    /**
     * <BR>
     * Function:      ScannerProcesses <BR>
     * Description:   get list of scannerprocesses
    
     * @return  Vector : list of scannerprocesses 
     *
     * @throws      Exception: communication error with server <BR>
     *                    
     */                                  
    public Vector ScannerProcesses() throws Exception
    {
       	return (Vector)iCms.RPC("ScannerProcesses");
   }

    /**
     * <BR>
     * Function:      GetConvertionTableProcesses <BR>
     * Description:   get list of processes that have convertion tables
    
     * @return  Vector : list of processes
     * @param BG_TUInt32 :  type of convertion table 
     * @param String :  process
     *
     * @throws      Exception: communication error with server <BR>
     *                    
     */                                  
    public Vector GetConvertionTableProcesses(BG_TUInt32 type, String process) throws Exception
    {
       	return (Vector)iCms.RPC("GetConvertionTableProcesses", type, process);
   }


    /**
     * <BR>
     * Function:      GetConvertionTableNames <BR>
     * Description:   get list of fileNames of the convertion tables
    
     * @return  Vector : list of fileNames of the convertion tables
     * @param BG_TUInt32 :  type of convertion table 
     * @param String :  process
     *
     * @throws      Exception: communication error with server <BR>
     *                    
     */                                  
    public Vector GetConvertionTableNames(BG_TUInt32 type, String process) throws Exception
    {
       	return (Vector)iCms.RPC("GetConvertionTableNames", type, process);
   }


    /**
     * <BR>
     * Function:      GetListOfAllProoferProfiles <BR>
     * Description:   get list of profiles supported by proofer
    
     * @return  Vector : list of profiles supported by proofer
     *
     * @throws      Exception: communication error with server <BR>
     *                    
     */                                  
    public Vector GetListOfAllProoferProfiles() throws Exception
    {
       	return (Vector)iCms.RPC("GetListOfAllProoferProfiles");
   }


   /**
     * <BR>
     * Function:      GetListOfProfiles<BR>
     * Description:   get list of profiles supported by a printer and that
     *                comply with to the search criteria you defined. 
     
     * @return  Vector : list of profiles supported by a printer and that
     *                        comply with to the search criteria you defined.  
     * @param String :  product name of printer 
     * @param BG_TUInt32 :  type of colorstrategy 
     * @param BG_TUInt32 :  nr of inks      
     * @param BG_TUInt32 :  strategy
     * @param Vector : orders of inks
     * @param Vector : limits of inks
     * @param BG_TUInt32 :  description of the search criteria
     * @param String : name of profile
     * @param String : type of profile
     *
     * @throws      Exception: communication error with server <BR>
     *                   
     */                                  
    public Vector GetListOfProfiles(String product, BG_TUInt32 type, BG_TUInt32 ink, 
                BG_TUInt32 strategy, Vector inks, Vector limits, 
                BG_TUInt32 flags, String profileName, String profileType) throws Exception
    {
        // Strings and numbers travel in two separate vectors, each read by position. This order
        // differs from the parameter order: profileName and profileType come last in the signature
        // but follow product here.
        Vector largeNumberList = new Vector(3);
        largeNumberList.addElement(product);
        largeNumberList.addElement(profileName);
        largeNumberList.addElement(profileType);

        // Numeric criteria in the fixed order type, ink, strategy, flags.
        Vector smallNumberList = new Vector(4);
        smallNumberList.addElement(type);
        smallNumberList.addElement(ink);
        smallNumberList.addElement(strategy);
        smallNumberList.addElement(flags);

       	// inks and limits are forwarded as given, after the two packed vectors.
       	return (Vector)iCms.RPC("GetListOfProfiles", largeNumberList, 
                    smallNumberList, inks, limits);
   }


   /**
     * <BR>
     * Function:      GetListOfDestinationProfiles<BR>
     * Description:   get list of printProfiles supported by a printer and that
     *                comply with to the search criteria you defined. 
     
     * @return  Vector : list of printprofiles supported by a printer and that
     *                        comply with to the search criteria you defined. 
     * @param String :  product name of printer 
     * @param BG_TUInt32 :  type of colorstrategy 
     * @param BG_TUInt32 :  nr of inks      
     * @param BG_TUInt32 :  strategy
     * @param Vector : orders of inks
     * @param Vector : limits of inks
     * @param BG_TUInt32 :  description of the search criteria
     * @param String : name of profile
     * @param String : type of profile
     * @param String : the destination process
     *
     * @throws      Exception: communication error with server <BR>
     *                   
     */                                  
    public Vector GetListOfDestinationProfiles(String product, BG_TUInt32 type, BG_TUInt32 ink, 
                BG_TUInt32 strategy, Vector inks, Vector limits, 
                BG_TUInt32 flags, String profileName, String profileType, 
                String destinationProcess) throws Exception
    {
        // Packing is the same as in GetListOfProfiles, so both calls build identical vectors;
        // destinationProcess is sent as a separate fifth argument.
        Vector largeNumberList = new Vector(3);
        largeNumberList.addElement(product);
        largeNumberList.addElement(profileName);
        largeNumberList.addElement(profileType);

        Vector smallNumberList = new Vector(4);
        smallNumberList.addElement(type);
        smallNumberList.addElement(ink);
        smallNumberList.addElement(strategy);
        smallNumberList.addElement(flags);

       	return (Vector)iCms.RPC("GetListOfDestinationProfiles", largeNumberList, 
                    smallNumberList, inks, limits, destinationProcess);
   }




    public Vector GetListOfProcessLinks(String product, String name, 
                String printProfile, String inputProfile, 
                String linearizationFile, BG_TUInt32 flags, String type) throws Exception
    {
        // Six strings in positional order, with type last even though it follows flags in the
        // signature. flags alone goes as the second RPC argument.
        Vector largeNumberList = new Vector(6);
        largeNumberList.addElement(product);
        largeNumberList.addElement(name);
        largeNumberList.addElement(printProfile);
        largeNumberList.addElement(inputProfile);
        largeNumberList.addElement(linearizationFile);
        largeNumberList.addElement(type);

       	return (Vector)iCms.RPC("GetListOfProcessLinks", largeNumberList, 
                    flags);
   }


    /**
     * <BR>
     * Function:      GetListOfLayouts<BR>
     * Description:   get a list of layouts supported by a product.
     *                Layouts can be retrieved based on a language
     *                code.  
    
     * @return  Vector : list of layouts supported by a product.
     *                        
     * @param String : the productname
     * @param BG_TUInt32 : language code
     *
     * @throws      Exception: communication error with server <BR>
     *                   
     */
    public Vector GetListOfLayouts(String product, BG_TUInt32 langInSRBType) throws Exception
    {


       	return (Vector)iCms.RPC("GetListOfLayouts", product, 
                    langInSRBType);
   }




    public Vector GetListOfInkLimitsForInks(Vector inks, Vector limits, 
                                            BG_TUInt32 langInSRBType ) throws Exception
    {
       	// Three-argument form; the two-argument overload below calls this with a zero language
       	// code.
       	return (Vector)iCms.RPC("GetListOfInkLimitsForInks", inks, 
                    limits, langInSRBType);
	   
    }

    public Vector GetListOfVerificationPresets() throws Exception
    {
       	return (Vector)iCms.RPC("GetListOfVerificationPresets");

    }

    public Hashtable GetVerificationPresetTolerances(String  verificationPresetName) throws Exception
    {
        // The tolerances arrive as a Hashtable whose keys and values are whatever the server puts
        // in it.
        return (Hashtable)iCms.RPC("GetVerificationPresetTolerances", verificationPresetName);
    }
    
    public BG_TUInt32 GetVerificationPresetDifferenceFunction(String  verificationPresetName) throws Exception
    {
        return (BG_TUInt32)iCms.RPC("GetVerificationPresetDifferenceFunction", verificationPresetName);
    }
    
    public String GetVerificationPresetCheckStrip(String  verificationPresetName) throws Exception
    {
        return (String)iCms.RPC("GetVerificationPresetCheckStrip", verificationPresetName);
    }
    
    public Integer GetVerificationPresetApplyCMS(String  verificationPresetName) throws Exception
    {
        return (Integer)iCms.RPC("GetVerificationPresetApplyCMS", verificationPresetName);
    }

    public String GetVerificationPresetReference(String  verificationPresetName) throws Exception
    {
        return (String)iCms.RPC("GetVerificationPresetReference", verificationPresetName);
    }


    public Vector  GetListOfInkLimitsForInks(Vector inks, Vector limits) throws Exception
    {
   	   // Fixes langInSRBType to 0, built from a long through new BG_TUInt32(0L).
   	   return GetListOfInkLimitsForInks( inks, limits, new BG_TUInt32( 0L ));
    }

    /**
     * <BR>
     * Function:      GetBGCMSMatchNames <BR>
     * Description:   get a list of the supported BartGUCI matches
     
     * @return  Vector : list of BartGUCI matches 
     *
     * @throws      Exception: communication error with server <BR>
     *                   
     */                    
    public Vector GetBGCMSMatchNames() throws Exception
    {
       	return (Vector)iCms.RPC("GetBGCMSMatchNames");
 
    }

	public Vector GetBGCMSMatches() throws Exception
	{
		return (Vector) iCms.RPC("GetBGCMSMatches");
	}
	
   /**
     * <BR>
     * Function:      GetICCMatchNames <BR>
     * Description:   gets the list of canonical names for
     * the ICC matches that are installed.
     
     * @return  Vector : list of canonical names for
     * the ICC matches that are installed.
     *
     * @throws      Exception: communication error with server <BR>
     *                   
     */                      
    public Vector GetICCMatchNames() throws Exception
    {
       	return (Vector)iCms.RPC("GetICCMatchNames");
    }
	
	
    public Vector GetICCMatches() throws Exception
    {
       	return (Vector)iCms.RPC("GetICCMatches");
    }

	public String GetICCProcessPath(String icc_process) throws Exception
	{
		return(String)iCms.RPC("GetICCProcessPath",icc_process);
	}


   /**
     * <BR>
     * Function:      IsICCProcess <BR>
     * Description:   indicates if a process is an ICC process
     
     * @return  Integer : nonzero means iccprocess, zero means no            
     * @param   String : process.
     *
     * @throws      Exception: communication error with server <BR>
     *                   
     */                       
   public Integer IsICCProcess(String process) throws Exception
    {
       	return (Integer)iCms.RPC("IsICCProcess", process);
    }


   /**
     * <BR>
     * Function:      GetBPres <BR>
     * Description:   returns presentation of a bookName
     * 
      
     * @return  Integer : presentation of book            
     * @param   bookName : name of book.
     *
     * @throws      Exception: communication error with server <BR>
     *                   
     */                          
    public Integer GetBPres(String bookName) throws Exception
    {
       	return (Integer)iCms.RPC("GetBPres", bookName);
   }


   /**
     * <BR>
     * Function:      Link2SrcDst <BR>
     * Description: splits a link into a SourceProcess and a 
     * DestinationProcess <BR>
     
     * @return  Vector : splitted link          
     * @param   String : link 
     * @param   String : separator 
     *
     * @throws      Exception: communication error with server <BR>
     *                   
     */                                   
    public Vector Link2SrcDst(String link, String separator) throws Exception
    {
       	// The split is done by the server. separator is only passed through, so it must match the
       	// separator actually used inside link.
       	return (Vector)iCms.RPC("Link2SrcDst", link, separator);
    }

   /**
     * <BR>
     * Function:      SrcDst2Procl <BR>
     * Description: combines a SourceProcess and a 
     * DestinationProcess into a link <BR>
     
     * @return  Vector : result of the server call          
     * @param   String : source process 
     * @param   String : destination process 
     * @param   String : separator 
     *
     * @throws      Exception: communication error with server <BR>
     *                   
     */                                   
     public Vector SrcDst2Procl(String srcProc, String dstProc, String separator) throws Exception
    {
       	// Counterpart of Link2SrcDst. The combined link comes back inside a Vector, not as a
       	// String.
       	return (Vector)iCms.RPC("SrcDst2Procl", srcProc, dstProc, separator);
    }


   /**
     * <BR>
     * Function:      TIDB_BGNameToGUINameOfInk <BR>
     * Description:   returns short ink name of a long ink name
     
     * @return  String : short ink name
     *
     * @param String : book name
     * @param String : long ink name
     *
     * @throws      Exception: communication error with server <BR>
     *                   
     */                                   
    public String TIDB_BGNameToGUINameOfInk(String book, String longInkName) throws Exception
    {
       	return (String)iCms.RPC("TIDB_BGNameToGUINameOfInk", book, longInkName);
    }

    /**
     * Function:      TIDB_BGNameToGUINameOfInks <BR>
     * The GUI names of a set of inks, in the order of the set.
     *
     * @param Vector : the inks, each a Hashtable as kept in an ink selection
     *
     * @throws      Exception: communication error with server <BR>
     */
    public Vector<String> TIDB_BGNameToGUINameOfInks(Vector<Hashtable<String,Object>> aInkSet) throws Exception
    {
       	return (Vector<String>)iCms.RPC("TIDB_BGNameToGUINameOfInks", aInkSet);
    }

    /**
     * Function:      GetListOfBooksEx <BR>
     * The ink books known to the server, with their names ("GUINames", ...).
     *
     * @throws      Exception: communication error with server <BR>
     */
    public Hashtable<String,Object> GetListOfBooksEx() throws Exception
    {
       	return (Hashtable<String,Object>)iCms.RPC("GetListOfBooksEx");
    }


   /**
     * <BR>
     * Function:      TIDB_GUINameToBGNameOfInk <BR>
     * Description:   returns long ink name of a short ink name
     
     * @return  String : long ink name
     * 
	 * @param String : book name
	 * @param String : short ink name
     *
     * @throws      Exception: communication error with server <BR>
     *                   
     */                                   
   public String TIDB_GUINameToBGNameOfInk(String book, String shortInkName) throws Exception
    {
       	return (String)iCms.RPC("TIDB_GUINameToBGNameOfInk", book, shortInkName);
   }


   /**
     * <BR>
     * Function:      TIDB_PSNameToEGNameOfInk <BR>
     * Description:   returns long ink name of a PostScript name
     
     * @return  Vector : result containing the long ink name
     * 
	 * @param String : book name
	 * @param String : PostScript ink name
     *
     * @throws      Exception: communication error with server <BR>
     *                   
     */                                   
   public Vector TIDB_PSNameToEGNameOfInk(String book, String shortInkName) throws Exception
    {
       	// Unlike the two TIDB_ name calls above, this one returns a Vector.
       	return (Vector)iCms.RPC("TIDB_PSNameToEGNameOfInk", book, shortInkName);
   }

   /**
     * <BR>
     * Function:      TIDB_InkExists <BR>
     * Description:   checks if ink exists <BR>
     
     * @return  Boolean : TRUE if ink name exists in given book otherwise returns FALSE
     * @param   String : book name 
     * @param   String : ink name 
     *
     * @throws      Exception: communication error with server <BR>
     *                   
     */                                   
   public Boolean TIDB_InkExists(String bookName, String inkName) throws Exception
    {
       	return (Boolean)iCms.RPC("TIDB_InkExists", bookName, inkName);
   }



   /**
     * <BR>
     * Function:      GetListOfInks <BR>
     * Description:   returns a list of the inks of a process <BR>
     
     * @return  Vector : supported inks          
     * @param   String : process 
     *
     * @throws      Exception: communication error with server <BR>
     *                   
     */
    public Vector GetListOfInks(String process) throws Exception
    {
       	return (Vector)iCms.RPC("GetListOfInks", process);
   }

   public Vector GetPreviewForInk(String bookName, String inkName, 
                String separator) throws Exception
    {
       	return (Vector)iCms.RPC("GetPreviewForInk", bookName, inkName, separator);
   }


   public Vector GetListOfBooks() throws Exception
    {
   	// The raw result is kept as Object so the marker type can be tested before any cast.
   	Object o= iCms.RPC("GetListOfBooks");

       	// A BG_TAnyNull answer is mapped to a Java null, so callers must check for null. The test
       	// compares exact classes, so only BG_TAnyNull itself counts as the marker.
       	if (o.getClass() != BG_TAnyNull.class)
			return (Vector)o;
		else
			return null;
   }

   public Vector GetListOfCustBooks() throws Exception
    {
   	// Same BG_TAnyNull-to-null mapping as GetListOfBooks.
   	Object o= iCms.RPC("GetListOfCustBooks");

       	if (o.getClass() != BG_TAnyNull.class)
			return (Vector)o;
		else
			return null;
    }

   public Vector ExtractInkNameFromFile( Vector v ) throws Exception
    {
   	// v is sent unchanged; a BG_TAnyNull answer becomes null, as in GetListOfBooks.
   	Object o= iCms.RPC("ExtractInkNameFromFile", v);

       	if (o.getClass() != BG_TAnyNull.class)
			return (Vector)o;
		else
			return null;
    }

   public String BGNameToGUINameOfBook(String book) throws Exception
    {
       	return (String)iCms.RPC("BGNameToGUINameOfBook", book);
   }

   public String GUINameToBGNameOfBook(String book) throws Exception
    {
       	return (String)iCms.RPC("GUINameToBGNameOfBook", book);
   }

   public String LongInkNameToShortInkName(String inkName,
                String bookName) throws Exception
    {
       	// Ink name comes before book name here, the reverse of the TIDB_ ink calls.
       	return (String)iCms.RPC("LongInkNameToShortInkName", inkName, bookName);
   }

   public String ShortInkNameToLongInkName(String inkName,
                String bookName) throws Exception
    {
       	// Same argument order as LongInkNameToShortInkName: ink first, then book.
       	return (String)iCms.RPC("ShortInkNameToLongInkName", inkName, bookName);
   }

    public void RefreshCMSData() throws Exception
    {
         // The call's result is discarded; only a thrown exception reports a problem.
         iCms.RPC("RefreshCMSData");
    }

    public void CancelConnection()
    {
         // Declares no checked exception, unlike the RPC methods.
         iCms.CancelConnection();
    }

   public BG_TUInt32 GetNrofInksForStrategy( String colorStrategyName ) throws Exception
    {
   	    return (BG_TUInt32) iCms.RPC(  "GetNrofInksForStrategy", colorStrategyName );
   }

   /**
     * <BR>
     * Function:      GetOutputInksForStrategy <BR>
     * Description:   gets a list of the output inks of a colorstrategy <BR>
     
     * @return  Vector : output inks          
     * @param   String : color strategy 
     * 
     * @throws      Exception: communication error with server <BR>
     *                   
     */                                                                    
    public Vector GetOutputInksForStrategy( String colorStrategyName ) throws Exception
    {
   	return (Vector)iCms.RPC("GetOutputInksForStrategy", colorStrategyName);
   }

   /**
     * <BR>
     * Function:      GetOutputInksForStrategyExt <BR>
     * Description:   gets output inks of a colorstrategy for the given inks <BR>
     
     * @return  Vector : output inks          
     * @param    String : color strategy 
     * @param    Vector : inks
     * 
     * @throws      Exception: communication error with server <BR>
     *                   
     */                                   
   public Vector GetOutputInksForStrategyExt( String colorStrategyName, Vector nInks ) throws Exception
   {       
		return (Vector) iCms.RPC(  "GetOutputInksForStrategyExt", 
				colorStrategyName, nInks );
  }


  /**
    * <BR>
    * Function:      GetOutputInfoForStrategy <BR>
    * Description:   gets information about the output inks of a colorstrategy <BR>
    *       
    * @return  Vector : output ink information          
    * @param   String : color strategy 
    * 
    * @throws      Exception: communication error with server <BR>
    *                   
    */                              
   public Vector GetOutputInfoForStrategy( String colorStrategyName )
                    throws Exception
   {

   	return (Vector) iCms.RPC( "GetOutputInfoForStrategy", colorStrategyName );
   }

   /**
     * <BR>
     * Function:      GetColoredWhiteForStrategy <BR>
     * Description:   determines whether the white is colored or not for a given strategy <BR>
     
     * @return  Vector : result of the server call 
     * @param   String : color strategy 
     * 
     * @throws      Exception: communication error with server <BR>
     *                   
     */                                                  
   public Vector GetColoredWhiteForStrategy( String colorStrategyName ) throws Exception
   {
   	return (Vector)iCms.RPC("GetColoredWhiteForStrategy", colorStrategyName);
   }

  /**
    * <BR>
    * Function:      GetColorStrategySupportsInkSet <BR>
    * Description:   Checks if the colorstrategy supports a given inkset.<BR>
    *
    * @param String : color strategy
    * @param Vector : output inks
    * @param Vector : output inkset
    *
    * @throws      Exception: communication error with server <BR>
    */

  public BG_TUInt32 GetColorStrategySupportsInkSet( String colorStrategyName, Vector outInk, Vector outInkSet )
	                       throws Exception
   {
      // The answer is a BG_TUInt32, not a Boolean as in TIDB_InkExists.
      return (BG_TUInt32) iCms.RPC("GetColorStrategySupportsInkSet", 
                    colorStrategyName, outInk, outInkSet );
   }




   /**
     * <BR>
     * Function:      ConvertCgatsThroughStrategy <BR>
     * Description: converts a CGATS file through a colorstrategy <BR>
     
     * @return  	BG_TUInt32 : status of the conversion
     *
     *  @param String : inFileName
	 *  @param String : inStrategyName
	 *  @param String : inSpotRadix
	 *  @param String : inOutpath
	 *  @param BG_TUInt32 : inPCSType
	 *  @param BG_TUInt32 : inModeFlags
	   
     * @throws      Exception : communication error with server <BR>
     *                   
     */         
     public BG_TUInt32 ConvertCgatsThroughStrategy( String inFileName, String inStrategyName, String inSpotRadix,
													String inOutPath, BG_TUInt32 inPCSType, BG_TUInt32 inModeFlags ) throws Exception
   {
		Vector stringList = new Vector(4);
		stringList.addElement(inFileName);
		stringList.addElement(inStrategyName);
		stringList.addElement(inSpotRadix);
		stringList.addElement(inOutPath);

		Vector numberList = new Vector(2);
		numberList.addElement(inPCSType);
		numberList.addElement(inModeFlags);

      return (BG_TUInt32) iCms.RPC( "ConvertCgatsThroughStrategy", stringList, numberList );
   }

   /**
     * <BR>
     * Function:      ConvertCgatsProfileToProfile <BR>
     * Description: converts a CGATS file from a source profile to a destination profile <BR>
     
     * @return  	BG_TUInt32 : status of the conversion
     *
     *  @param String : inSrcProcess		 
	 *  @param String : inSrcSuffix		 
	 *  @param String : inSrcColorTable		 
	 *  @param String : inDstProcess		 
	 *  @param String : inDstSuffix		 
	 *  @param String : inDstColorTable		 
     *  @param BG_TUInt32 : inModeFlags
     *  @param BG_TUInt32 : inUseDefaultSrcFile
	 *  @param BG_TUInt32 : inUseDefaultDstFile
	   
     * @throws      Exception : communication error with server <BR>
     *                   
     */         
     public BG_TUInt32 ConvertCgatsProfileToProfile( 
			   String inSrcProcess,
			   String inSrcSuffix,
			   String inSrcColorTable,
			   BG_TUInt32 inModeFlags,
			   String inDstProcess,
			   String inDstSuffix,
			   String inDstColorTable,
			   
			   BG_TUInt32 inUseDefaultSrcFile,
			   BG_TUInt32 inUseDefaultDstFile ) throws Exception
   {
		Vector stringList = new Vector(6);
		stringList.addElement(inSrcProcess);
		stringList.addElement(inSrcSuffix);
		stringList.addElement(inSrcColorTable);
		stringList.addElement(inDstProcess);
		stringList.addElement(inDstSuffix);
		stringList.addElement(inDstColorTable);

		Vector numberList = new Vector(3);
		numberList.addElement(inModeFlags);
		numberList.addElement(inUseDefaultSrcFile);
		numberList.addElement(inUseDefaultDstFile);

      return (BG_TUInt32) iCms.RPC( "ConvertCgatsProfileToProfile", stringList, numberList );
   }




   /**
     * <BR>
     * Function:      CgatsNewSpot <BR>
     * Description: 	creates spot colors in a CGATS file from the given inks <BR>
     *
     *  @param String : inColorName		 
	 *  @param Vector : vector of inks		 
	 *  @param Vector : vector of colors
	 *  @param Vector : tip
	   
     * @throws      Exception : communication error with server <BR>
     *                   
     */         
     public BG_TUInt32 CgatsNewSpot
	 ( String inColorName,
	   Vector inks, 
	   Vector cvsNums,
	   Vector tip ) throws Exception
   {
		// inks and cvsNums are packed into one vector in that order. inColorName goes before it
		// and tip after it, as separate arguments.
		Vector largeNumberList = new Vector(2);
		largeNumberList.addElement(inks);
		largeNumberList.addElement(cvsNums);

      return (BG_TUInt32) iCms.RPC( "CgatsNewSpot", inColorName, largeNumberList, tip );
   }


    /**
     * <BR>
     * Function:      CgatsNewFromLayout <BR>
     * Description:   creates a CGATS file from a layout <BR>
     *    
     * @throws      Exception: communication error with server <BR>
     *                    
     */                                  
    public BG_TUInt32 CgatsNewFromLayout( 
	 String inLayoutName, 
	 String inSrcProcess 
	 ) throws Exception
    {
       	return (BG_TUInt32)iCms.RPC("CgatsNewFromLayout", inLayoutName, inSrcProcess );
    }


    /**
     * <BR>
     * Function:      CgatsAddLayoutInfo <BR>
     * Description:   adds layout information to a CGATS file <BR>
     *    
     * @throws      Exception: communication error with server <BR>
     *                    
     */                                  
    public BG_TUInt32 CgatsAddLayoutInfo( String inFileName, 
		String inLayoutName,	
	    BG_TUInt32 inIdentClass, BG_TUInt32 inFileClass,
		BG_TUInt32 inPrintEngine, BG_TUInt32 inImagoClass,
		BG_TUInt32 inStandardsId ) throws Exception
    {
		// Two strings, then five numbers. Each vector follows the parameter order, and the server
		// reads both by position.
		Vector stringList = new Vector(2);
		stringList.addElement(inFileName);
		stringList.addElement(inLayoutName);

		Vector numberList = new Vector(5);
		numberList.addElement(inIdentClass);
		numberList.addElement(inFileClass);
		numberList.addElement(inPrintEngine);
		numberList.addElement(inImagoClass);
		numberList.addElement(inStandardsId);

       	return (BG_TUInt32)iCms.RPC("CgatsAddLayoutInfo", stringList, numberList );
    }

	public BG_TUInt32 CgatsMerge( 
								  String inFileA, String inFileB, String outFile
								  ) throws Exception
	{
		// Order is first input file, second input file, output file.
		Vector stringList = new Vector(3);
		stringList.addElement(inFileA);
		stringList.addElement(inFileB);
		stringList.addElement(outFile);

       	return (BG_TUInt32)iCms.RPC("CgatsMerge", stringList );
	}
/**
 * 
 * Function		: TCMS_MatchId2MatchName
 * Purpose		: returns the friendly-name for a given match ID  
 * Argmnts		: inMatchId (=integer)
 * Return		: friendly-name (string)
 *
 */
	public String TCMS_MatchId2MatchName( Integer inMatchId) throws Exception
	{
		// toString() turns whatever object the server returns into text, so no cast to String is
		// involved.
		return iCms.RPC("TCMS_MatchId2MatchName", inMatchId).toString();
	}
/**
 * 
 * Function		: TCMS_MatchName2MatchId
 * Purpose		: returns the match ID for a given friendly-name  
 * Argmnts		: inMatchName = friendly-name (string)
 * Return		: ID (=integer)
 *
 */
	public Integer TCMS_MatchName2MatchId( String inMatchName) throws Exception
	{
		return (Integer)iCms.RPC("TCMS_MatchName2MatchId", inMatchName);
	}




    public String StripFileName(String fileName, String path, String suffix) throws Exception
	{
		// Same toString conversion as TCMS_MatchId2MatchName.
		return iCms.RPC("StripFileName", fileName, path, suffix).toString();
	}


    public Vector ConvertRGB2CMYK(Double R, Double G, Double B) throws Exception
	{
		// Components go out as boxed Doubles in R, G, B order.
		Vector v= (Vector)iCms.RPC("ConvertRGB2CMYK", R, G, B);
		return v;
	}

    public Vector ConvertCMYK2RGB(Double C, Double M, Double Y, Double K) throws Exception
	{
		// Components go out as boxed Doubles in C, M, Y, K order.
		Vector v= (Vector)iCms.RPC("ConvertCMYK2RGB", C, M, Y, K);
		return v;
	}

	public Vector InkFindStandard( String inInkName ) throws Exception 
	{
		// The one-argument form sends an empty book name, the same value the two-argument form
		// substitutes for null.
		return this.InkFindStandard( inInkName, "" );
	}



	public Vector InkFindStandard( String inInkName, String inBookName ) throws Exception 
	{
		// A null book name is replaced so the server always receives a String for it.
		if( inBookName == null )
		{
			inBookName = "";
		}

		return (Vector) iCms.RPC( "InkFindStandard", inInkName, inBookName );
	}


    public BG_TUInt32 InkCanBeVerified( String inInkName, String inRefBook, String inTryBook ) throws Exception
	{
		// Both book names get the same null replacement; inInkName is passed as given.
		if( inRefBook == null )
		{
			inRefBook = "";
		}
		if (inTryBook == null)
		{
			inTryBook = "";
		}

		return (BG_TUInt32) iCms.RPC( "InkCanBeVerified", inInkName, inRefBook, inTryBook );
	}

    public Vector InkGetCMYKEquivalent (String inInkName, String inBookName  ) throws Exception
	{
		// Same null replacement for the book name as in InkFindStandard.
		if( inBookName == null )
		{
			inBookName = "";
		}
		return (Vector) iCms.RPC( "InkGetCMYKEquivalent", inInkName, inBookName );
	}


	public Vector GetOutputInksForProfile( String nameProfile ) throws Exception {
		return ( Vector) iCms.RPC( "GetOutputInksForProfile", nameProfile);
	}

	public BG_TUInt32 GetNrOfInksForProfile( String nameProfile) throws Exception {
		return ( BG_TUInt32) iCms.RPC( "GetNrOfInksForProfile", nameProfile);
	}

	public String GetRoot() throws Exception {
		// Same toString conversion as TCMS_MatchId2MatchName.
		return iCms.RPC( "GetRoot").toString();
	}


	public Vector GetPantoneInfo( String inInkName ) throws Exception {
		return ( Vector) iCms.RPC( "GetPantoneInfo", inInkName);
	}

	/**
	 * The color strategies for a proof source and paper; the six values travel packed in one
	 * Vector, read by position on the server.
	 */
	public Vector ColorStrategiesExt4(String aProofSource, String aPaper, BG_TUInt32 aTransformationType, Boolean aProoferIsTwoSided, BG_TUInt32 aNrPrintingInks, BG_TUInt32 aExtraOutputInk) throws Exception {
		Vector aDataIn = new Vector();
		aDataIn.add(aProofSource);
		aDataIn.add(aPaper);
		aDataIn.add(aTransformationType);
		aDataIn.add(aProoferIsTwoSided);
		aDataIn.add(aNrPrintingInks);
		aDataIn.add(aExtraOutputInk);
		return (Vector) iCms.RPC("ColorStrategiesExt4", aDataIn);
	}

	public Vector GetOutputInksForStrategyExt(String aCustomerChoice, Vector aPreviousInk, Vector aLimits) throws Exception {
		return (Vector) iCms.RPC("GetOutputInksForStrategyExt", aCustomerChoice, aPreviousInk, aLimits);
	}

	public Boolean StrategyUsesBackgroundSimulation(String aStrategy) throws Exception {
		return (Boolean) iCms.RPC("StrategyUsesBackgroundSimulation", aStrategy);
	}

	/**
	 * Converts a CGATS file through a color strategy, from a source to a destination profile;
	 * strings go in the first vector and the crop, apply-strategy and CLUT approximation flags
	 * in the second.
	 */
	public BG_TUInt32 ConvertCgatsThroughStrategyWithEmulation(String in, String aSourceProfile, String aStrategy, String out, String aDestinationProfile, BG_TUInt32 aCrop, BG_TUInt32 aApplyStrategy, BG_TUInt32 aClutApproximation) throws Exception {
		Vector aDataIn = new Vector(5);
		aDataIn.addElement(in);
		aDataIn.addElement(aSourceProfile);
		aDataIn.addElement(aStrategy);
		aDataIn.addElement(out);
		aDataIn.addElement(aDestinationProfile);
		Vector aDataOut = new Vector(3);
		aDataOut.addElement(aCrop);
		aDataOut.addElement(aApplyStrategy);
		aDataOut.addElement(aClutApproximation);
		return (BG_TUInt32) iCms.RPC("ConvertCgatsThroughStrategy", aDataIn, aDataOut);
	}

	/**
	 * ConvertCgatsProfileToProfile with the CLUT approximation flag as a fourth number.
	 */
	public BG_TUInt32 ConvertCgatsProfileToProfile(String inSrcProcess, String inSrcSuffix, String inSrcColorTable, BG_TUInt32 inModeFlags, String inDstProcess, String inDstSuffix, String inDstColorTable,
			BG_TUInt32 inUseDefaultSrcFile, BG_TUInt32 inUseDefaultDstFile, BG_TUInt32 inClutApproximation) throws Exception {
		Vector stringList = new Vector(6);
		stringList.addElement(inSrcProcess);
		stringList.addElement(inSrcSuffix);
		stringList.addElement(inSrcColorTable);
		stringList.addElement(inDstProcess);
		stringList.addElement(inDstSuffix);
		stringList.addElement(inDstColorTable);
		Vector numberList = new Vector(4);
		numberList.addElement(inModeFlags);
		numberList.addElement(inUseDefaultSrcFile);
		numberList.addElement(inUseDefaultDstFile);
		numberList.addElement(inClutApproximation);
		return (BG_TUInt32) iCms.RPC("ConvertCgatsProfileToProfile", stringList, numberList);
	}

	public BG_TUInt32 CgatsNewFromLayoutForEquinox(String aCgatsFileName, String aLayoutPath, String aGCRPath) throws Exception {
		return (BG_TUInt32) iCms.RPC("CgatsNewFromLayoutForEquinox", aCgatsFileName, aLayoutPath, aGCRPath);
	}

	public Boolean IsEquinoxProfile(String aProfileName) throws Exception {
		return (Boolean) iCms.RPC("IsEquinoxProfile", aProfileName);
	}

	public Boolean InkIsInProfile(String aInk, String aStandard, String aProfileName) throws Exception {
		return (Boolean) iCms.RPC("InkIsInProfile", aInk, aStandard, aProfileName);
	}

	/**
	 * Path of the cached ICC profile of a process.
	 */
	public String GetCachedICCProcessPath(String name) throws Exception {
		return (String) iCms.RPC("GetCachedICCProcessPath", name);
	}

	public Integer IsPantoneBook(String aBookName) throws Exception {
		return (Integer) iCms.RPC("IsPantoneBook", aBookName);
	}

	public Integer IsPantoneLIVEBook(String aBookName) throws Exception {
		return (Integer) iCms.RPC("IsPantoneLIVEBook", aBookName);
	}

	public Integer GetCMSVersionForBook(String aBookName) throws Exception {
		return (Integer) iCms.RPC("GetCMSVersionForBook", aBookName);
	}

	public Boolean GetPantoneLIVEClientLicense() throws Exception {
		return (Boolean) iCms.RPC("GetPantoneLIVEClientLicense");
	}

};
