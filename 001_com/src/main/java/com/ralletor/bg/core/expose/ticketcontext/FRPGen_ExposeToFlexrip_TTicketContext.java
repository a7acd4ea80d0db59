/*
 * Adapts a nested job ticket to a name-based parameter interface. SetTicket must be called first:
 * it finds the root ticket's parameters and the parameter tables of the sub-tickets whose task
 * names are "merge" and "batchbrix.marks", then fills in default keys that are missing. SetParam
 * turns external names and values into entries of those shared tables, covering scales, clamped
 * distortions, inverted booleans, screening names, device configuration sizes, and ink groups
 * resolved against the file server's ink lists. GetParam reverses the mapping, and its general
 * lookup falls back to "ILLEGAL" when a name has no value. Both methods also accept "AsXML", which
 * converts the whole parameter set to or from XML one name at a time. A Conf value waits until
 * DeviceName has been set, because the configuration path is built from the ticket's device name.
 */
package com.ralletor.bg.core.expose.ticketcontext;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.ticket.AT_ITicketContext;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.UTL_TTicketContext;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;

public class FRPGen_ExposeToFlexrip_TTicketContext implements AT_ITicketContext {
   
    /**
     * Returned as a Double by GetParam("Version"); nothing else reads it.
     */
    private static final double sVersion = 2.03;
    
    /**
     * Root sequence ticket given to SetTicket. GetParam returns null for every name while this is
     * null, and the DeviceName, JID, Conf and Inks branches of SetParam call into it.
     */
    private AT_TTicket iTicket = null;
    
    /**
     * Parameters of the root ticket itself. The BlackAndWhite and
     * DeleteInputFileWhenMovedToHistory branches write here, and GetParam's general lookup
     * consults it last.
     */
    private Hashtable iOptions = null;
    /**
     * Parameter table of the last "merge" sub-ticket found by SetTicket. Most SetParam branches
     * write here, and SetParam returns null without storing anything while it is null.
     */
    private Hashtable iMergeOptions = null;
    /**
     * Parameter table of the last "batchbrix.marks" sub-ticket. Only MacroSet, stored as GMF, is
     * written here, and GetParam searches it after the merge table.
     */
    private Hashtable iMarksOptions = null;
            
    /**
     * Map from external parameter names to the internal keys of the option tables, built on the
     * first call to getOptionTranslation.
     */
    private Hashtable iOptionTrans = null;
    
    /**
     * Configuration name held back when Conf arrives before DeviceName. The DeviceName branch
     * replays it, and the Conf branch clears it once it is applied.
     */
    private String iConf = null;
    /**
     * Device name from the last DeviceName call. While it is non-null a Conf value is applied at
     * once, and an applied Conf resets it to null.
     */
    private String iDeviceName = null;
    
    /**
     * Last Highlights value. The screening-type branch copies it into the merge table for the
     * names that write Highlights and Shadows, and uses "1" while it is still empty.
     */
    private String iHighlights = "";
    /**
     * Last Shadows value, used by the screening-type branch the same way as the Highlights field,
     * with "1" as the fallback.
     */
    private String iShadows = "";
    
    /////////////////////////////////////////////////////////////////////////
    
    private void registerOptions() {
	
        /*Option registrations for the merge*/
        registerOption ("HScale",       Double.valueOf (1.0),    iMergeOptions); 
        // Each registration adds a key only if the table lacks it, so values already in the loaded
        // sub-ticket are kept and the defaults only fill gaps.
        registerOption ("VScale",       Double.valueOf (1.0),    iMergeOptions); 
        // Rotate defaults to the string "0", while the two scales default to Double 1.0.
        registerOption ("Rotate",       String.valueOf ("0"),    iMergeOptions); 
        
        // DistFromFile defaults to false. When SetParam later receives it as true inside a
        // Transformation, the four distortion keys are overwritten with "*".
        registerOption ("DistFromFile", Boolean.FALSE,           iMergeOptions); 
        registerOption ("HDistortion",     Double.valueOf(1.0),     iMergeOptions);
        registerOption ("HTopDistortion",  Double.valueOf(1.0),     iMergeOptions);
        registerOption ("HDownDistortion", Double.valueOf(1.0),     iMergeOptions);
        registerOption ("VDistortion",     Double.valueOf(1.0),     iMergeOptions);

        // Left and Reverse hold the inverse of RightReading and Positive, so these FALSE defaults
        // read back as true through GetParam.
        registerOption ("Left",         Boolean.FALSE,           iMergeOptions); 
        registerOption ("Reverse",      Boolean.FALSE,           iMergeOptions); 
        
        
        /*Option registrations for marks*/	
        registerOption ("GMF",          "",                      iMarksOptions); 
	
        
        // The DGC keys go into the merge table. The empty defaults give GetParam's DGC and ScrDGC
        // branch a string to work on instead of null.
        registerOption ("DGC",          "",                      iMergeOptions); 
        registerOption ("ScrDGC",       "",                      iMergeOptions); 
        // GetParam does not return this stored value. It derives ScrDGCType from the extension of
        // the ScrDGC value.
        registerOption ("ScrDGCType",   String.valueOf("scrdgc"),iMergeOptions); 
        
        registerOption ("Dotshape",     "",                      iMergeOptions); 
        
        registerOption ("InkSelection", "",                      iMergeOptions); 
        registerOption ("Conf",         "",                      iMergeOptions); 
        
        
		
	// Device sizes stay at zero until a Conf is applied while a device name is known.
	registerOption ("DeviceVSize", new BG_TUInt32 (0L),      iMergeOptions); 
	registerOption ("DeviceHSize", new BG_TUInt32 (0L),      iMergeOptions);
	
	registerOption ("FileName",       "",                    iMergeOptions);
	// Internal name of the external DeleteInputFileWhenMovedToHistory option.
	registerOption ("IsInputShortTerm",  Boolean.FALSE,        iMergeOptions);
	// Mono is kept as an Integer and Composite as a BG_TUInt32, and GetParam turns either type
	// back into a Boolean.
	registerOption ("Mono",         Integer.valueOf (0),     iMergeOptions); 
	registerOption ("Composite",    new BG_TUInt32 (0L),     iMergeOptions); 
	registerOption ("DynaCell_GRO", Boolean.FALSE,           iMergeOptions); 
        
	
	registerOption ("CTResampling", String.valueOf("not"),   iMergeOptions); 	
	registerOption ("MainJobName",  String.valueOf(""),      iMergeOptions); 	
	
        
	// Clearing these drops any device or held-back Conf from an earlier ticket, because SetTicket
	// calls this method last for each new ticket.
	iConf = null;
	iDeviceName = null;
    }
	
    /**
     * Ignores a null name and otherwise defers to setDefaultOption, which also ignores null
     * defaults and null tables. A missing sub-ticket table therefore simply gets no defaults.
     */
    private void registerOption (String option, Object defaultValue, Hashtable destOptions) {
        if (option == null) return;
        setDefaultOption (option, defaultValue, destOptions);
    }
	
    /**
     * Returns the internal key for an external name, or the name itself when there is no mapping.
     * For example "ScaleV" gives "VScale", while "Creator" comes back unchanged.
     */
    public String getOptionTranslation (String externalName) {
        if (iOptionTrans == null) {
            setOptionTranslations();
	}
		
	if (iOptionTrans.containsKey(externalName)) {
            return (String)iOptionTrans.get(externalName);
        }
        
	return externalName;
    }
	
    private void setOptionTranslations() {
		       
	iOptionTrans = new Hashtable();

	iOptionTrans.put("ScaleV", "VScale");
	iOptionTrans.put("ScaleH", "HScale");		

	
	iOptionTrans.put("DistortionH", "HDistortion");
        iOptionTrans.put("DistortionHTop", "HTopDistortion");
        iOptionTrans.put("DistortionHDown","HDownDistortion");
	iOptionTrans.put("DistortionV", "VDistortion");						

	iOptionTrans.put("Inks", "InkSelection");						
	
	// RightReading and Positive translate to Left and Reverse, whose stored booleans are the
	// inverse of the external ones, and GetParam flips them back.
	iOptionTrans.put("RightReading", "Left");						
	iOptionTrans.put("Positive", "Reverse");														

	iOptionTrans.put("MacroSet", "GMF");
	
	// This name is stored by SetParam under IsInputShortTerm in both the root and merge tables, so
	// the translated lookup finds it in the merge table first.
	iOptionTrans.put("DeleteInputFileWhenMovedToHistory", "IsInputShortTerm");

	// Mapped to itself, so GetParam looks up BlackAndWhite directly. SetParam stores it in the
	// root table and also sets Mono from it.
	iOptionTrans.put("BlackAndWhite", "BlackAndWhite");	
	iOptionTrans.put("ScaleToFit", "Fit");
	iOptionTrans.put("NrOfCopies", "NrCopies");	
	iOptionTrans.put("AntiAlias", "AntiAliasing");
        
	// Resolution reads back from ActualResolution, the key that the Resolution branch of SetParam
	// writes.
	iOptionTrans.put("Resolution", "ActualResolution");	
    }
	
    /**
     * If the key exists, returns the stored value and leaves it unchanged. Otherwise stores the
     * default and returns put's previous value, which is null because the key was absent. Any null
     * argument makes it a no-op that returns null.
     */
    private Object setDefaultOption (String option, Object defaultValue, Hashtable destOptions) {
        if (option == null) return null;
        if (defaultValue == null) return null;
        if (destOptions == null) return null;
		
		
        if (destOptions.containsKey(option)) {
            return destOptions.get (option);
        }
        else {
            return destOptions.put (option, defaultValue);		
        }
    }    
    
    /////////////////////////////////////////////////////////////////////////

    @Override
    public String TaskName() {
        // Always reports the empty string as the task name.
        return "";
    }
    
    @Override
    public void SetTicket (AT_TTicket inTicket) {
       
	// The ticket is stored before it is checked. A null or non-sequence ticket therefore still
	// replaces the previous one, but the option tables keep what they held.
	iTicket = inTicket;
		
	if (iTicket == null){
            System.out.println ("An error occurred while loading ticket");
	    return;
	}
        
	// Only sequence tickets are accepted, because the merge and marks tables are found among its
	// sub-tickets.
	if (iTicket.IsSequence() == false){
            System.out.println ("An error occurred while loading ticket - no sequence ticket");
	    return ;
	}					
		
	/*Get the expose options*/
        iOptions = iTicket.Parameters();

	/*Get the expose/merge sub ticket*/
	Vector exposeTickets = inTicket.SequenceTickets();
	
        // Searches two levels. A sub-ticket that is itself a sequence is searched one level
        // deeper; any other sub-ticket is tested directly. When several share a task name, the
        // last match wins because each one overwrites the field.
        for (int i=0;i<exposeTickets.size();i++) {
            AT_TTicket exposeTicket = (AT_TTicket)exposeTickets.elementAt(i);
            
            if (exposeTicket.IsSequence() == true) {
                Vector batchPrintTickets = exposeTicket.SequenceTickets(); 
                
                for (int j=0;j<batchPrintTickets.size();j++){
                    AT_TTicket batchPrintTicket = (AT_TTicket)batchPrintTickets.elementAt(j);
                    
                    // compareTo returning 0 means an exact, case-sensitive match of the task name.
                    if (batchPrintTicket.TaskName().compareTo("batchbrix.marks") == 0)
                        iMarksOptions = batchPrintTicket.Parameters();
                    if (batchPrintTicket.TaskName().compareTo("merge") == 0)
                        iMergeOptions = batchPrintTicket.Parameters();
                    
                }   
            }
            else {
                if (exposeTicket.TaskName().compareTo("batchbrix.marks") == 0)
                    iMarksOptions = exposeTicket.Parameters();
                if (exposeTicket.TaskName().compareTo("merge") == 0)
                    iMergeOptions = exposeTicket.Parameters();
            }
        }
        	
	// Defaults are added only after the tables are found, so they go into the sub-tickets' own
	// parameter tables.
	registerOptions();
        
    }
    
    /////////////////////////////////////////////////////////////////////////
    
    @Override
    public Hashtable SetParam (String name, Object param) {
	
        // AsXML accepts either a DOM Element or an XML string, parses it into a name-to-value
        // dictionary, and passes each entry back through SetParam. XML input thus follows the same
        // mapping as single calls. The returned table lists each name with the value as given.
        if (name.equals("AsXML")) {
            AT_TExposeXMLTicketTransl aXMLTrans = new AT_TExposeXMLTicketTransl(false);
            
            if (param instanceof Element) {
                aXMLTrans.NewDocument((Element) param);
            }
            else {
		byte[] paramAsByteArray = null;
                try {
                    // The string is encoded as UTF-8 before parsing. Every Java platform must
                    // support UTF-8, so the catch block is not reached in practice.
                    paramAsByteArray = ((String)param).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
		}
                aXMLTrans.LoadXML(paramAsByteArray);
            }
            
            Hashtable options = aXMLTrans.GetOptionsDict();
            Hashtable objectsUsed = new Hashtable(20);
            // Entries are applied in Hashtable enumeration order, which is unspecified. Names that
            // depend on each other, such as Conf and DeviceName, rely on the holding logic in the
            // Conf branch.
            Enumeration E = options.keys();
            while (E.hasMoreElements()) {
                String key = (String)E.nextElement();
                Object value = options.get(key);
                SetParam(key, value);
                objectsUsed.put(key, value);
            }
             
            return objectsUsed;
        }
        
        /*Marks*/
        if (iMarksOptions != null && name.equals("MacroSet")) {
            
            // The "[None]" placeholder becomes an empty string. Any other string is passed to
            // ReplaceParam under GMF in the marks table. This runs before the merge-table check,
            // so MacroSet works without a merge sub-ticket.
            if (((String)param).compareTo ("[None]") == 0)
                param = "";
            
            UTL_TTicketContext.ReplaceParam (iMarksOptions, "GMF", true, param);
            
            // The result maps the external name to the value actually passed on, which is "" when
            // "[None]" was given.
            Hashtable objectsUsed = new Hashtable(1);
            objectsUsed.put(name, param);
            return objectsUsed;
        }
        
        /*Merge*/
        if (iMergeOptions == null) {
            // Without a merge table none of the branches below can store anything, so null is
            // returned instead of the usual one-entry table.
            System.out.println ("An error occurred - merge parameters dict is not valid");
            return null;
        }
    
        
	// Creator is written with a plain put, while the scale names go through ReplaceParam under
	// their internal keys HScale and VScale.
	if (name.equals("Creator")) {
            iMergeOptions.put ("Creator", param);
        }
			
	else if (name.equals("ScaleH")) {
            UTL_TTicketContext.ReplaceParam (iMergeOptions, "HScale", true, param);
        }
	
        else if (name.equals("ScaleV")) {
            UTL_TTicketContext.ReplaceParam (iMergeOptions, "VScale", true, param);
	}
			
	else if (name.equals("Transformation")) {
            Hashtable transformation = null;
			
            // The Transformation value must be a Hashtable keyed by the external transformation
            // names.
            transformation = (Hashtable)param;
			
	
            // Each distortion starts at 1.0, and a value of "*" also yields 1.0. Any other value
            // must be a Double and is clamped to the range 0.9 to 1.1, so 1.25 becomes 1.1, 0.85
            // becomes 0.9 and 1.03 stays 1.03.
            Double aDistortionH = Double.valueOf(1.0);
            Double aDistortionHTop = Double.valueOf(1.0);
            Double aDistortionHDown = Double.valueOf(1.0);
            Double aDistortionV = Double.valueOf(1.0);
            Boolean aDistFromFile = Boolean.FALSE;
            
            if (transformation.containsKey("DistortionH")) {
                if (transformation.get("DistortionH").toString().equals("*")) {
                    aDistortionH = Double.valueOf(1.0);
                }
                else {
                    aDistortionH = (Double)transformation.get("DistortionH");
                }
            
                if (aDistortionH < 0.9) aDistortionH = Double.valueOf(0.9);
                if (aDistortionH > 1.1) aDistortionH = Double.valueOf(1.1);
            }
            if (transformation.containsKey("DistortionHTop")) {
                if (transformation.get("DistortionHTop").toString().equals("*")) {
                    aDistortionHTop = Double.valueOf(1.0);
                }
                else {
                    aDistortionHTop = (Double)transformation.get("DistortionHTop");
                }
            
                if (aDistortionHTop < 0.9) aDistortionHTop = Double.valueOf(0.9);
                if (aDistortionHTop > 1.1) aDistortionHTop = Double.valueOf(1.1);
            }
            if (transformation.containsKey("DistortionHDown")) {
                if (transformation.get("DistortionHDown").toString().equals("*")) {
                    aDistortionHDown = Double.valueOf(1.0);
                }
                else {
                    aDistortionHDown = (Double)transformation.get("DistortionHDown");
                }
            
                if (aDistortionHDown < 0.9) aDistortionHDown = Double.valueOf(0.9);
                if (aDistortionHDown > 1.1) aDistortionHDown = Double.valueOf(1.1);
            }
            
            if (transformation.containsKey("DistortionV")) {
                if (transformation.get("DistortionV").toString().equals("*")) {
                    aDistortionV = Double.valueOf(1.0);
                }
                else {
                    aDistortionV = (Double)transformation.get("DistortionV");
                }
            
                if (aDistortionV < 0.9) aDistortionV = Double.valueOf(0.9);
                if (aDistortionV > 1.1) aDistortionV = Double.valueOf(1.1);
            }
						
			
            // Scales inside a transformation are handed to the ScaleV and ScaleH branches by
            // recursion, so they are stored exactly as standalone scale calls would store them.
            if (transformation.containsKey("ScaleV"))
                SetParam ("ScaleV", transformation.get("ScaleV"));
            if (transformation.containsKey("ScaleH"))
                SetParam ("ScaleH", transformation.get("ScaleH"));
			
            // The clamped distortions reach the merge table only inside this block. A
            // transformation without DistFromFile therefore leaves all four distortion keys
            // unchanged. When DistFromFile is true, "*" replaces each distortion; when false, the
            // clamped values are stored.
            if (transformation.containsKey("DistFromFile")) {
            		
                aDistFromFile = (Boolean)transformation.get("DistFromFile");
		UTL_TTicketContext.ReplaceParam (iMergeOptions, "DistFromFile", true, aDistFromFile);

                if (aDistFromFile == true) {
                    iMergeOptions.put ("VDistortion", new String("*"));
                    iMergeOptions.put ("HDistortion", new String("*"));
                    iMergeOptions.put ("HTopDistortion", new String("*"));
                    iMergeOptions.put ("HDownDistortion", new String("*"));
                }
                else {
                    iMergeOptions.put ("VDistortion", aDistortionV);
                    iMergeOptions.put ("HDistortion", aDistortionH);		
                    iMergeOptions.put ("HTopDistortion", aDistortionHTop);
                    iMergeOptions.put ("HDownDistortion", aDistortionHDown);	
                }		
            }							
			
	}
        
	else if (name.equals("RightReading")) {		
            // Left holds the inverse of RightReading, so a right-reading value of true stores Left
            // = FALSE. The value must be a Boolean.
            if (((Boolean)param).booleanValue()) {
                iMergeOptions.put ("Left", Boolean.FALSE);
	    }
            else {
                iMergeOptions.put ("Left", Boolean.TRUE);
	    }
	}
	
	else if (name.equals("Positive")) {
            // Reverse holds the inverse of Positive, so Positive = true stores Reverse = FALSE.
            if (((Boolean)param).booleanValue()) {
                iMergeOptions.put ("Reverse", Boolean.FALSE);
	    }
            else {
                iMergeOptions.put ("Reverse", Boolean.TRUE);
	    }
	}
        
        else if (name.equals("Resolution")) {
            // Stored under ActualResolution, which is where GetParam's translation of Resolution
            // looks.
            UTL_TTicketContext.ReplaceParam (iMergeOptions, "ActualResolution", true, param);
        }
        
	else if (name.equals("DeviceName")) {
            // The name is recorded both here and on the ticket, and GetConfig builds its path from
            // the ticket's copy. A Conf held back earlier is then replayed through the Conf
            // branch.
            iDeviceName = (String)param;
	    iTicket.SetDeviceName (iDeviceName);	
	    
	    if (iConf != null) {
	    	SetParam ("Conf", iConf);
	    }
	}
	else if (name.equals("JID")) {
	    // JID is handed to the ticket only and is not written to any option table.
	    iTicket.SetJID ((String)param);
        }	
	else if (name.equals("Conf")) {
            
            /*Get the current expose symmetry*/
            String inConf = (String)param;
            
            /*Set as device instance conf is not valid if device is not set*/
            if (iDeviceName == null) {
                // With no device yet, the configuration name is kept and null is returned. The
                // DeviceName branch applies it later.
                iConf = inConf;
                return null;
            }
            
            // Both fields are cleared before the lookup, so each Conf uses up the current device
            // name. A second Conf is held back again unless DeviceName is set once more.
            iConf     = null;
	    iDeviceName = null;
	    
	    // Reads the configuration tree for this name from the configuration server, under the
	    // ticket's device.
	    BG_TTree confTree = GetConfig (inConf);
		
	    Object vSize = confTree.GetDataOfChild ("VSize", 47);
	    Object hSize = confTree.GetDataOfChild ("HSize", 47);

            // The sizes are applied only when both children exist. Otherwise only the Conf name
            // itself is stored below.
            if (vSize != null && hSize != null) {

	        // The class of VSize alone decides how both values are read, so HSize is cast to the
	        // same type, either Double or Integer.
	        Class rClass = vSize.getClass();

	        double vSizeReal = 0.0;
                double hSizeReal = 0.0;

                if (rClass == Double.class) {
                    vSizeReal = ((Double)vSize);
                    hSizeReal = ((Double)hSize);
                }
                else {
                    vSizeReal = ((Integer)vSize);
                    hSizeReal = ((Integer)hSize);
                }

                // Each size is multiplied by 254, truncated toward zero and wrapped in BG_TUInt32.
                // For example, a VSize of 12.5 gives 3175 and 10.003 gives 2540.
                BG_TUInt32 vSizeInt = new BG_TUInt32 ((long)(vSizeReal*254));
                BG_TUInt32 hSizeInt = new BG_TUInt32 ((long)(hSizeReal*254));
			
                iMergeOptions.put ("DeviceVSize", vSizeInt);
                iMergeOptions.put ("DeviceHSize", hSizeInt);

                // DestinationProfile is refreshed from the configuration only if the merge table
                // already has that key. If the configuration lacks the child, an empty string is
                // stored rather than null.
                if (iMergeOptions.containsKey("DestinationProfile")) {
	            String destProfile = (String)confTree.GetDataOfChild("DestinationProfile", 47);
	    	    if (destProfile == null)
                        destProfile = "";
	    	    iMergeOptions.put ("DestinationProfile", destProfile);
	        }
            }
	    // Whether or not sizes were found, the configuration name itself is stored under Conf once
	    // a device was known.
	    UTL_TTicketContext.ReplaceParam (iMergeOptions, name, true, param);			
	}
			
	else if (name.equals("Inks")) {
            
            /*Ticket inputs*/
            Vector ticketInputs = iTicket.Inputs();

            /*All the inks of every input of the ticket. Every file has been 
              notified with an ink number counting from 0 in this file.*/
            Vector ticketInks = new Vector();

            /*This vector stores the selected inks of all the inks*/
            Vector selectedTicketInks = new Vector();			
		
            /*Query set to call fileserver to get all inks*/			 
            Hashtable inksQuery = new Hashtable(2);
            // The query asks for the Inks key with a null placeholder. The reply is read as a
            // Vector of per-ink Hashtables under the same key.
            inksQuery.put ("Inks", BG_TAnyNull.sInstance);

            /*Create a file server proxy*/
            FS_TProxy fsProxy = null;
	
            try {
                // The server address comes from the bg.server system property and is reused for
                // the color-management proxy below.
                String bgServer = System.getProperty ("bg.server");
		fsProxy = new FS_TProxy(bgServer);
								
		// Every ink of every input is collected in input order, each tagged with InkNr equal to
		// its zero-based position in its own file. Two inputs with three inks each give six
		// entries numbered 0,1,2,0,1,2.
		for (int i=0;i<ticketInputs.size();i++) {
                    BG_TURL aTurl = (BG_TURL)ticketInputs.elementAt(i);
                    Hashtable fileInksQueryResult = new Hashtable();
                    
                    try {
			fileInksQueryResult = fsProxy.Query(aTurl, inksQuery);
                    } catch (Exception e) {
                        throw new RuntimeException("Failed to retrieve ink info for " + aTurl, e);
		    }
			
					
                    Vector fileInks = (Vector)fileInksQueryResult.get("Inks");
        		
                    for (int j=0;j<fileInks.size();j++) {
                    	((Hashtable)fileInks.elementAt(j)).put ("InkNr", new BG_TUInt32 (j));
			ticketInks.addElement(fileInks.elementAt(j));
                    }
		}
		
		// With a single input, all of its inks are available for selection.
		if (ticketInputs.size() == 1) {
		    for (int i=0;i<ticketInks.size();i++) {
		    	selectedTicketInks.addElement(ticketInks.elementAt(i));
		    }
        	}
        	else {			
                    /*Only keep the inks that are present in every input*/
                    for (int i=0;i<ticketInks.size();i++) {	
			
                    	// With several inputs, an ink is kept only if every input holds an ink
                    	// that CompareHashtables finds equal. InkNr is among the compared keys, so
                    	// the ink must sit at the same position in each file. An ink shared by two
                    	// inputs is kept once for each of them.
                    	boolean allInInputs = true;
      
                    	for (int j=0;j<ticketInputs.size();j++) {
                            BG_TURL aTurl = (BG_TURL)ticketInputs.elementAt(j);
                            Hashtable fileInksQueryResult = new Hashtable();
                            
                            try {
				fileInksQueryResult = fsProxy.Query(aTurl, inksQuery);
			    } catch (Exception e) {
				throw new RuntimeException("Failed to retrieve ink info for " + aTurl, e);
            		    }
                            
                            Vector fileInks = (Vector)fileInksQueryResult.get("Inks");

                            /*Set the new ink nr option of the inks of this file*/
                            for (int l=0;l<fileInks.size();l++) {
                                ((Hashtable)fileInks.elementAt(l)).put ("InkNr", new BG_TUInt32 (l));
                            }
			
                            boolean inInput = false;			
			
                            // The search within one input stops at its first matching ink.
                            for (int k=0;inInput == false && k<fileInks.size();k++) {
                                Hashtable ticketInk = (Hashtable)ticketInks.elementAt(i);      
                                Hashtable fileInk   = (Hashtable)fileInks.elementAt(k);
                                
                                if (CompareHashtables(ticketInk, fileInk) == true) {
                                    inInput = true;
                                }
                            }

                            if (inInput == false) {
                                allInInputs = false;
                            }
                        }
      		
                        if (allInInputs == true) {
                            selectedTicketInks.addElement(ticketInks.elementAt(i));
                        }			
                    }
	        }
			
		/*The parameter has to be saved as atomics to be used*/
		/*A real ticket selection will be modeled as linear inks*/
		 	
		Hashtable inksInfo = (Hashtable)param;					
		 
		// AllInks is unboxed directly, so it must be present. The file server has already been
		// queried at this point, so a failed query also ends this path.
		if ((Boolean)inksInfo.get("AllInks")) {
		    Boolean techInks = (Boolean)inksInfo.get("TechInks");
			
		    iMergeOptions.put ("AllInks", Boolean.TRUE);
		    iMergeOptions.put ("AllInksSelected", Boolean.TRUE);
		    // "*" in InkSelection marks the all-inks case, which GetParam's AsXML export checks
		    // for. HideTechs is the inverse of TechInks, and a missing TechInks hides technical
		    // inks.
		    iMergeOptions.put ("InkSelection", "*");
			
		    if (techInks != null && techInks.booleanValue())
		    	iMergeOptions.put ("HideTechs", Boolean.FALSE);
		    else
		    	iMergeOptions.put ("HideTechs", Boolean.TRUE);
		}
		else {
		    try {
			/*This vector is modeled in atomics*/
                        Vector selInks = (Vector)inksInfo.get("InkSelection");

                        /*This is the groups vector*/
                        Vector mergeGroups = new Vector(); 
                        
                        /*The ink remapinfo*/
                        Vector inkRemapInfo = new Vector(); 
                                                
                        // A null InkSelection stores nothing: HideTechs, AllInks and InkSelection
                        // all keep their previous values.
                        if (selInks != null) {
                            
                            /*Groups given as ink descriptions with group settings*/
                            if (!selInks.isEmpty() && selInks.elementAt(0) instanceof Vector == false) {

                                /*These are the groups selected*/
                                for (int i=0;i<selInks.size();i++) {

                                    /*Inks and their 'general' settings are selected*/
                                    Hashtable anInkGroup = (Hashtable)selInks.elementAt(i);

                                    // First form: each element is a group Hashtable with optional
                                    // Angle, Frequency and Dotshape overrides and an Inks Vector
                                    // of ink descriptions. An override of zero or an empty string
                                    // counts as none.
                                    Double groupAngleOverride    = new Double(0.0);
                                    Double groupLPIOverride      = new Double(0.0);
                                    String groupDotshapeOverride = "";

                                    Object angle = anInkGroup.get("Angle");
                                    if (angle != null) {
                                        groupAngleOverride = (Double)angle;
                                    }

                                    Object lpi = anInkGroup.get("Frequency");
                                    if (lpi != null) {
                                        groupLPIOverride = (Double)lpi;
                                    }

                                    Object dotshape = anInkGroup.get("Dotshape");
                                    if (dotshape != null) {
                                        groupDotshapeOverride = (String)dotshape;
                                    }

                                    Vector selInkGroup = (Vector)anInkGroup.get("Inks");
                                    // Group i gets an empty Vector at position i, so group
                                    // positions follow the request until empty groups are removed
                                    // further down.
                                    mergeGroups.insertElementAt (new Vector(), i);

                                    /*These are the inks of the selected drop region*/
                                    for (int j=0;j<selInkGroup.size();j++) {

                                        Hashtable currInk = (Hashtable)selInkGroup.elementAt(j);

                                        /*These are used to compare inks*/
                                        Integer inkNr = (Integer)currInk.get("Nr");

                                        // A missing Nr becomes -1, which the one-based positions
                                        // compared below can never equal. Such an ink is then
                                        // matched only by name and properties.
                                        if (inkNr == null)
                                            inkNr = Integer.valueOf(-1);

                                        String inkShortname = (String)currInk.get("Shortname");
                                        if (inkShortname == null)
                                            inkShortname = "";

                                        String inkName = (String)currInk.get("Name");
                                        if (inkName == null)
                                            inkName = "";

                                        String modelInkName = inkName;
                                        
                                        String inkType = (String)currInk.get("Type");
                                        if (inkType == null)
                                            inkType = "";
                                        
                                        String inkAttribute = "";
                                        
                                        // This ink type name is rewritten to "pms1000c" so that it
                                        // can be compared with the Type values of the input inks.
                                        if (inkType.compareToIgnoreCase("Pantone") == 0) {
                                            inkType = "pms1000c";
                                        }
                                        
                                        /*Here i have to compute the short ink name to be able to compare
                                          the information of the jdf ticket with the information of the input.*/

                                        /*Check if a shortname is present*/
                                        if (inkShortname.compareToIgnoreCase("") != 0) {
                                            // The name used for matching is the Shortname when one
                                            // is given. Otherwise a Designer ink keeps its Name,
                                            // and any other type asks the color-management server
                                            // for a short name. With neither name, the empty Name
                                            // is used.
                                            modelInkName = inkShortname;
                                        }
                                        else {
                                            if (inkName.compareToIgnoreCase("") != 0) {

                                                if (inkType.compareToIgnoreCase("Designer") == 0) {
                                                    modelInkName = inkName;
                                                }
                                                else {
                                                    
                                                    CMS_TProxy cmsProxy = null;
                                                    
                                                    try {
                                                        // A new proxy is opened for each ink that needs
                                                        // converting, and it is cancelled in finally whether
                                                        // or not the conversion succeeds.
                                                        cmsProxy = new CMS_TProxy (bgServer);
                                                        
                                                        modelInkName = cmsProxy.LongInkNameToShortInkName(inkName, inkType);
                                                    } catch (Exception e) {
                                                        throw new RuntimeException("Failed to retrieve short inkname " + inkName, e);
                                                    } finally {
                                                        if (cmsProxy != null)
                                                            cmsProxy.CancelConnection();
									
                                                    }
                                                }

                                            }
                                        }
                                        
                                        // Missing Frequency, Angle, Dotshape and Attribute default
                                        // to 0.0 or an empty string so they can be compared.
                                        // Frequency is compared with the input ink's LPI value.
                                        Double currInkLPI = new Double(0.0);
                                        if (currInk.get("Frequency") != null) {
                                            currInkLPI = (Double)currInk.get("Frequency");                    
                                        }

                                        Double currInkAngle = (Double)currInk.get("Angle");
                                        if (currInkAngle == null)
                                            currInkAngle = new Double(0.0);

                                        String currInkDotshape = (String)currInk.get("Dotshape");
                                        if (currInkDotshape == null)
                                            currInkDotshape = "";                                                    

                                        String currInkAttribute = (String)currInk.get("Attribute");
                                        if (currInkAttribute == null)
                                            currInkAttribute = "";                                                    
                                        // Attribute names from the request are translated to the
                                        // input inks' terms: Normal becomes Transparent, Varnish
                                        // becomes Background and Technical becomes Knife. Other
                                        // values pass through unchanged.
                                        if (currInkAttribute.compareToIgnoreCase("Normal") == 0) {
                                            currInkAttribute = "Transparent";
                                        }
                                        if (currInkAttribute.compareToIgnoreCase("Varnish") == 0) {
                                            currInkAttribute = "Background";
                                        }                                                        
                                        if (currInkAttribute.compareToIgnoreCase("Technical") == 0) {
                                            /*Not sure if knife is correct*/
                                            currInkAttribute = "Knife";
                                        }

                                        if (inkType.compareToIgnoreCase("Pantone") == 0) {
                                            inkType = "pms1000c";
                                        }

                                        /*Search for this ink in the input inks*/
                                        for (int k=0;k<selectedTicketInks.size();k++) {
                                            Hashtable aTicketInk = (Hashtable)selectedTicketInks.elementAt(k);

                                            String aTicketInkName = "";
                                            String aTicketInkShortname = "";

                                            String aTicketInkType  = (String)aTicketInk.get("Type");
                                            String aTicketInkColor = (String)aTicketInk.get("Color");                                          
                                            // The request's Nr is compared with the one-based
                                            // position k+1, while each available ink's InkNr is
                                            // overwritten with its zero-based position in the
                                            // combined list. A request with Nr 2 thus matches the
                                            // second ink, which is stored with InkNr 1.
                                            BG_TUInt32 calculatedInkNr = new BG_TUInt32(k+1);
                                            aTicketInk.put ("InkNr", new BG_TUInt32 (k)); 
										
                                            // Because && binds tighter than ||, a matching Nr
                                            // alone is enough. Otherwise the name must equal
                                            // Color, ignoring case, and type, LPI, angle, dotshape
                                            // and attribute must all match. aTicketInkName stays
                                            // empty, so only a blank model name can match through
                                            // it.
                                            if (inkNr.toString().compareTo(calculatedInkNr.toString()) == 0 ||
                                                ((modelInkName.compareToIgnoreCase(aTicketInkColor) == 0) || 
                                                (modelInkName.compareToIgnoreCase(aTicketInkName) == 0)) && 
                                                inkType.compareToIgnoreCase(aTicketInkType)    == 0 &&
                                                currInkLPI.compareTo((Double)aTicketInk.get("LPI")) == 0 &&
                                                currInkAngle.compareTo ((Double)aTicketInk.get("Angle")) == 0 &&
                                                currInkDotshape.compareToIgnoreCase((String)aTicketInk.get("Dotshape")) == 0 &&
                                                currInkAttribute.compareToIgnoreCase((String)aTicketInk.get("Attribute")) == 0) {										
                                                    	
                                                /*This information is stored in this vector*/
                                                ((Vector)mergeGroups.elementAt(i)).addElement(aTicketInk);

                                                /*Modify the ink remaping in ticket with the 
                                                  ones specified in ticket*/	
                                                    
                                                if (groupAngleOverride.doubleValue() != 0.0 ||
                                                    groupLPIOverride.doubleValue() != 0.0 ||
                                                    groupDotshapeOverride.compareTo("") != 0   ) {

                                                    // When the group has any override, a shallow copy of
                                                    // the matched ink with the overrides applied is
                                                    // queued in inkRemapInfo. The ink placed in the
                                                    // group keeps its original values.
                                                    Hashtable aNewTicketInk = new Hashtable(aTicketInk);

                                                    /*Continue the modification to the ticket*/
                                                    if (groupAngleOverride.doubleValue() != 0.0) {
                                                        aNewTicketInk.put("Angle", groupAngleOverride);
                                                    }

                                                    if (groupLPIOverride.doubleValue() != 0.0) {
                                                        aNewTicketInk.put("LPI", groupLPIOverride);
                                                    }

                                                    if (groupDotshapeOverride.compareTo("") != 0) {
                                                        aNewTicketInk.put("Dotshape", groupDotshapeOverride);
                                                    }

                                                    inkRemapInfo.addElement(aNewTicketInk);
                                                }
                                            }
                                        }
                                    }	
                                }
                            }

                            else {
                                
                                /*These are the groups selected*/
                                for (int i=0;i<selInks.size();i++) {
                                    // Second form: each element is a Vector of Integer ink
                                    // numbers, compared as strings with InkNr, the ink's
                                    // zero-based position in its own input file. With one input of
                                    // four inks, the group [0,2] selects the first and third inks.
                                    Vector selInkGroup = (Vector)selInks.elementAt(i);
                                    mergeGroups.insertElementAt (new Vector(), i);

                                    /*These are the inks of the selected drop region*/
                                    for (int j=0;j<selInkGroup.size();j++) {

                                        Integer currInkNr = (Integer)selInkGroup.elementAt(j);

                                        /*Search for this ink in the input inks*/
                                        for (int k=0;k<selectedTicketInks.size();k++) {   
                                            
                                            Hashtable aTicketInk = (Hashtable)selectedTicketInks.elementAt(k);                                        
                                            BG_TUInt32 calculatedInkNr = (BG_TUInt32)aTicketInk.get("InkNr");
										
                                            if (currInkNr.toString().compareTo(calculatedInkNr.toString()) == 0) {

                                                /*This information is stored in this vector*/
                                                ((Vector)mergeGroups.elementAt(i)).addElement(aTicketInk);
                                            }
                                        }
                                    }	
                                }

                            }

                            /*tech inks*/
                            Boolean techInks = (Boolean)inksInfo.get("TechInks");
                            // TechInks defaults to false and HideTechs stores its inverse, so a
                            // missing TechInks hides technical inks.
                            if (techInks == null)
                                techInks = Boolean.FALSE;

                            techInks = Boolean.valueOf (!techInks.booleanValue());
                            iMergeOptions.put ("HideTechs", techInks);

                            iMergeOptions.put ("AllInks", Boolean.FALSE);
                            iMergeOptions.put ("AllInksSelected", Boolean.FALSE);

                            // Groups that matched no ink are removed. The index steps back after
                            // each removal so that the element moved into slot i is checked too;
                            // groups of sizes [2,0,0,1] end as [2,1].
                            for (int i=0;i<mergeGroups.size();i++) {
                                if (((Vector)mergeGroups.elementAt(i)).size() == 0) {
                                    mergeGroups.removeElementAt(i);
                                    i--;
                                }
                            }
                            iMergeOptions.put ("InkSelection", mergeGroups);

                            // InkRemapInfo is written only when some override applied. Otherwise
                            // any earlier value in the merge table stays in place.
                            if (inkRemapInfo.size() > 0) {
                                iMergeOptions.put ("InkRemapInfo", inkRemapInfo);
                            }

                        }//inkSelection not null
		    }//try
		    catch (Exception e) {
		        // Any failure in the selection, including a failed cast of a description value, is
		        // rethrown unchecked, and the outer handler wraps it once more.
		        throw new RuntimeException (e);                    
		    }
		}
	    } catch (Exception e) {
                throw new RuntimeException(e);
	    } finally {
                // The file-server connection is cancelled on every exit from the Inks branch,
                // normal or exceptional.
                if (null != fsProxy)
                    fsProxy.CancelConnection();
	    }	    
            	
	}
			
	else if (name.equals("ColorManagement")){
	    // The value "none" is stored as an empty string; any other value is stored as given.
	    if (((String)param).equals("none"))
                iMergeOptions.put ("ColorManagement", "");
	    else
	    	iMergeOptions.put ("ColorManagement", param);
	}
			
	else if (name.equals("BlackAndWhite")){
	    // BlackAndWhite is kept in the root ticket table under its own name and also sets Mono, to
	    // 1 for true and 0 for false.
	    iOptions.put (name, param);
			
	    if (((Boolean)param).booleanValue()) {
	        iMergeOptions.put ("Mono", Integer.valueOf(1));
	    }
            else {
		iMergeOptions.put ("Mono", Integer.valueOf(0));
	    }

	}
			
	else if (name.equals("DeleteInputFileWhenMovedToHistory")) {
	    // Stored in the ticket-level and merge options under its internal name.
	    iOptions.put ("IsInputShortTerm", param);
	    // The value goes to both tables under the internal name. GetParam's general lookup then
	    // finds the merge-table copy first.
	    iMergeOptions.put ("IsInputShortTerm", param);
	}

	else if (name.equals("FileName")) {
	    iMergeOptions.put ("FileName", param);
	}
			
	/* Map the screening type on the merge screening options
	   ('DynaCell_GRO' and 'ScreeningType').
	*/
			
	else if (name.equals("ScreeningType")) {
			    	
	    // Each screening name is mapped by separate if-tests rather than else-if, so one name may
	    // set both DynaCell_GRO and ScreeningType. A name that matches none of the tests changes
	    // nothing but is still returned in the result.
	    if (((String)param).equals("EskoClassic") || ((String)param).equals("Seamless") || ((String)param).equals("HighlineXM"))
	    	iMergeOptions.put ("DynaCell_GRO", Boolean.FALSE);
	    if (((String)param).equals("DynaCell") || ((String)param).equals("DynaCellXM"))
	    	iMergeOptions.put ("DynaCell_GRO", Boolean.TRUE);
	    if (((String)param).equals("Seamless"))
	    	iMergeOptions.put ("ScreeningType", new String("Seamless"));
            if (((String)param).equals("EskoClassic") || ((String)param).equals("DynaCell"))
	    	iMergeOptions.put ("ScreeningType", new String("EskoClassic"));
            // For the two names that select this ScreeningType, Highlights and Shadows are written
            // as well. They take the last values given to SetParam, or "1" if none was given.
            if (((String)param).equals("HighlineXM") || ((String)param).equals("DynaCellXM")) {
	    	iMergeOptions.put ("ScreeningType", new String("HighlineXM"));
	    	if (iHighlights.equals("")) iMergeOptions.put ("Highlights", new String("1"));
	    	else iMergeOptions.put ("Highlights", iHighlights);
			    		
	    	if (iShadows.equals("")) iMergeOptions.put ("Shadows", new String("1"));
	    	else iMergeOptions.put ("Shadows", iShadows);
	    }
			    
	    // Two more names select the same settings as the classic type: DynaCell_GRO false and the
	    // classic ScreeningType.
	    if (((String)param).equals("Esko Classic (Precalculated)") || ((String)param).equals("BarcoClassic")) {
	    	iMergeOptions.put ("DynaCell_GRO", Boolean.FALSE);
	    	iMergeOptions.put ("ScreeningType", new String("EskoClassic"));
	    }
	}
			
	else if (name.equals("Highlights")) {
	    // Kept in a field so that a screening type set later copies this value instead of the "1"
	    // fallback.
	    iHighlights = (String)param;
	    iMergeOptions.put ("Highlights", iHighlights);
        }
			
	else if (name.equals("Shadows")) {
	    iShadows = (String)param;
	    iMergeOptions.put ("Shadows", iShadows);
        }

	
	else if (name.equals("Mono")) {
            // A direct Mono call stores Integer 1 or 0, the same encoding that BlackAndWhite
            // produces.
            if (((Boolean)param).booleanValue())
                iMergeOptions.put (name, Integer.valueOf(1));
            else
                iMergeOptions.put (name, Integer.valueOf(0));
	}
	else  if (name.equals("Composite")) {
            // Composite is stored as BG_TUInt32 1 or 0, the type registered as its default.
            if (((Boolean)param).booleanValue())
                iMergeOptions.put (name, new BG_TUInt32(1L));
            else
                iMergeOptions.put (name, new BG_TUInt32(0L));
	}
	
	else if (name.equals("ColorManagement")) {
	    if (((String)param).toLowerCase().equals("strategy"))
	    	iMergeOptions.put ("Use", Integer.valueOf(1));
	    else if (((String)param).toLowerCase().equals("profile"))
            	iMergeOptions.put ("Use", Integer.valueOf(2));
	    else
	    	iMergeOptions.put ("Use", Integer.valueOf(0));
	}
	
	else if (name.equals("DGC")) { 
	    // "[None]" clears the value. A non-empty name without a dot gets ".dgc" appended, so
	    // "press" becomes "press.dgc". An empty name, or one that already has a dot, is stored
	    // unchanged.
	    if (((String)param).compareTo ("[None]") == 0) {
                iMergeOptions.put (name, "");
	    }
	    else if (((String)param).compareTo ("") != 0 && ((String)param).indexOf(".") == -1) {
                String anAppendedParam = ((String)param)+".dgc";
	    	iMergeOptions.put (name, anAppendedParam);
	    }
	    else {
	    	iMergeOptions.put (name, param);
	    }
	}
	
	else if (name.equals("ScrDGC")) {
	    // Same rules as DGC but with ".scrdgc" appended. A name with another extension, such as
	    // ".icpro", is kept and later reported through ScrDGCType.
	    if (((String)param).compareTo ("[None]") == 0) {
	    	iMergeOptions.put (name, "");
            }
	    else if (((String)param).compareTo ("") != 0 && ((String)param).indexOf(".") == -1) {
	        String anAppendedParam = ((String)param)+".scrdgc";
	    	iMergeOptions.put (name, anAppendedParam);
	    }
	    else {
	        iMergeOptions.put (name, param);
	    }
	}
			
	else if (name.equals("ScaleToFit")) {
            // ScaleToFit is stored as the Boolean Fit, which GetParam reads back with a false
            // default.
            if (((Boolean)param).booleanValue())
                iMergeOptions.put ("Fit", Boolean.TRUE);
            else
		iMergeOptions.put ("Fit", Boolean.FALSE);
	}
	
	else if (name.equals("NrOfCopies")) {
	    // The value is stored as given under NrCopies. GetParam casts it back to BG_TUInt32 when
	    // reading it.
	    iMergeOptions.put ("NrCopies", param);
	}
	
	else if (name.equals("AntiAlias") || name.equals("AntiAliasing")) {
	    // Both spellings are stored under AntiAliasing.
	    iMergeOptions.put ("AntiAliasing", param);
	}
        
	else {//Directly map all the other ticket parameters
            // Any other name is stored under exactly that name without translation, so names such
            // as SourceProfile or Perimeter land in the merge table as given.
            iMergeOptions.put(name, param);
        }
			
	// The result maps the external name to the value passed in, even where a different key or a
	// transformed value was stored.
	Hashtable objectsUsed = new Hashtable(1);
        objectsUsed.put(name, param);
        return objectsUsed;
	
    }
							
    /////////////////////////////////////////////////////////////////////////
    
    @Override
    public Object GetParam (String name) {
	
        // While no ticket has been set, null is returned for every name, including AsXML and
        // Version.
        if (iTicket == null)
            return null;

        Object result = null; 
			    
        // AsXML rebuilds the external parameter set by calling GetParam for each known name. Ink
        // data is grouped under Inks and transformation values under Transformation, and the
        // result is serialised as an EXPOSEPARAM document.
        if (name.equals("AsXML")) {
            Hashtable options = new Hashtable(10);
            
            Hashtable inksAsXML = new Hashtable(3);
            Hashtable transformationAsXML = new Hashtable(6);
            
            String[] params = GetKnownParams();
            for (int i=0; i<params.length; i++) {
                String aKey = params[i];
                
                if (aKey.equals("Inks")) {
                    // InkSelection is either "*" for all inks or the group Vector stored by
                    // SetParam. Groups are reduced to the InkNr integers of their inks, which
                    // matches the number-list form that SetParam accepts.
                    Object inkSel = GetParam("InkSelection");
                    if (inkSel.toString().equals("*")) {
                        inksAsXML.put("AllInks", Boolean.TRUE);
                        // TechInks is reported as false when it has no stored value.
                        if (GetParam("TechInks").toString().equals("ILLEGAL"))
                            inksAsXML.put("TechInks", Boolean.FALSE);
                        else
                            inksAsXML.put("TechInks", GetParam("TechInks"));
                    }
                    else {
                        inksAsXML.put("AllInks", Boolean.FALSE);
                        
                        Vector inksUsed = (Vector)inkSel;
                        
                        Vector inksNumbers = new Vector();
                        
                        for (int ii = 0; ii<inksUsed.size(); ii++) {
                            Vector inkGroup = (Vector)inksUsed.elementAt(ii);
                            Vector inkGroupNrs = new Vector();
                            for (int jj = 0; jj<inkGroup.size(); jj++) {
                                Hashtable inkInfo = (Hashtable)inkGroup.elementAt(jj);
                                int inkNr = ((BG_TUInt32)inkInfo.get("InkNr")).intValue();
                                inkGroupNrs.addElement(new Integer(inkNr));
                            }
                            inksNumbers.addElement(inkGroupNrs);
                        }
                        
                        inksAsXML.put("InkSelection", inksNumbers);
                        
                    }
                
                }
                else if (aKey.equals("ScaleV") || aKey.equals("ScaleH") ||
                         aKey.equals("Rotate") || aKey.equals("DistFromFile") ||
                         aKey.equals("DistortionV") || aKey.equals("DistortionH") ||
                         aKey.equals("DistortionHTop") || aKey.equals("DistortionHDown"))
                    {
                        // Transformation values are kept unless null; unlike the general case, a
                        // value of "ILLEGAL" is not filtered out here.
                        Object val = GetParam(aKey);
                        if (val != null)
                            transformationAsXML.put(aKey, val);
                    }
                else {
                    // Other names are exported only when they have a real value, since "ILLEGAL"
                    // marks a missing one.
                    Object val = GetParam(aKey);
                    if ((val != null) && !(val.toString().equals("ILLEGAL")))
                    options.put(aKey, val);
                }
            }
            
            options.put("Inks", inksAsXML);
            options.put("Transformation", transformationAsXML);
            
            AT_TExposeXMLTicketTransl aXMLTrans = new AT_TExposeXMLTicketTransl(false);
            
            aXMLTrans.NewDocument("EXPOSEPARAM");            
            aXMLTrans.LoadOptionsDict(options);
            
            byte[] xml = aXMLTrans.GetXML2();
            
            // The XML bytes are decoded with the platform's default charset, whereas SetParam
            // encodes incoming strings as UTF-8.
            return new String(xml);
        }
        
        // Every later lookup uses the translated name, so GetParam("ScaleH") reads HScale and
        // GetParam("Resolution") reads ActualResolution.
        String realName = getOptionTranslation(name);		
        
        // Positive and RightReading recurse on Reverse and Left and return the inverse of the
        // Boolean stored there.
        if (name.equals("Positive") || name.equals("RightReading")) {
            result = GetParam(realName);
            if (((Boolean)result).booleanValue())
                result = Boolean.FALSE;
            else
                result = Boolean.TRUE;
            return result;
        }

        
	else if (realName.equals("ColorManagement")) {
	    // ColorManagement is decoded from Use: 0 gives "", 1 gives "Strategy" and 2 gives
	    // "Profile". A missing or other Use value falls through to the general lookup of the
	    // ColorManagement key at the end.
	    result = GetParam("Use");
            if (result != null && !result.toString().equals("ILLEGAL")) {
		int aColorManagement = ((Integer)result).intValue();
				
		if (aColorManagement == 0)
		    return "";
		if (aColorManagement == 1)
		    return new String("Strategy");
		if (aColorManagement == 2)
		    return new String("Profile");
	    }
	}
	
	// Version is the class constant, reported whatever the tables contain.
	if (name.equals("Version"))
	    return Double.valueOf (sVersion);
	
	else if (name.equals("DeviceName")) 
	    return iTicket.DeviceName();

	else if (realName.equals("Transformation")) {
	    // The eight values are gathered under their external names through recursive GetParam
	    // calls, which translate them to the internal keys. DistFromFile and Rotate keep their own
	    // names.
	    Hashtable aTransformation = new Hashtable(6);
			
	    aTransformation.put ("ScaleV",     GetParam("ScaleV"));
	    aTransformation.put ("ScaleH",     GetParam("ScaleH"));
	    aTransformation.put ("DistortionH",    GetParam("DistortionH"));
            aTransformation.put ("DistortionHTop", GetParam("DistortionHTop"));
            aTransformation.put ("DistortionHDown",GetParam("DistortionHDown"));
	    aTransformation.put ("DistortionV", GetParam("DistortionV"));
	    aTransformation.put ("DistFromFile",    GetParam("DistFromFile"));
	    aTransformation.put ("Rotate",     GetParam("Rotate"));
			
	    return aTransformation;
	}

	else if (realName.equals("ScreeningType")) {
            // The screening type is read back from ScreeningClass, as stored tickets hold it, or
            // else from the ScreeningType key SetParam writes.
            result = iMergeOptions.get("ScreeningClass");
            return result != null ? result : iMergeOptions.get("ScreeningType");
	}
	
	else if (realName.equals("Mono") || realName.equals("Composite")) {
            // Both stored types are accepted, Integer for Mono and BG_TUInt32 for Composite. A
            // stored 1 reads as true, any other number as false, and a missing or other-typed
            // value as "ILLEGAL".
            result = iMergeOptions.get (realName);
            if (result != null) {
		if (result instanceof Integer) {
		    if (((Integer)result).intValue() == 1)
		    	return Boolean.TRUE;
		    else
		    	return Boolean.FALSE;
		}
				
		else if (result instanceof BG_TUInt32) {
		    if (((BG_TUInt32)result).intValue() == 1)
		    	return Boolean.TRUE;
		    else
		    	return Boolean.FALSE;
		}

	    }
	    return "ILLEGAL";
	}
	
	else if (realName.equals("DGC") || realName.equals("ScrDGC")) {
	    // The part from the first dot onward is dropped, so "press.dgc" gives "press" and
	    // "a.b.dgc" gives "a".
	    String aParam = (String)iMergeOptions.get(realName);
	    int aDotIndex = aParam.indexOf(".");
	    if (aDotIndex > -1) {
	        aParam = aParam.substring (0, aDotIndex);
	    }
	    return aParam;
	}
	else if (realName.equals("ScrDGCType")) {
                // The type is the text after the first dot of ScrDGC. "icpro" in any case gives
                // "icpro"; anything else, including no extension or "a.b.icpro" (type "b.icpro"),
                // gives "scrdgc".
                String scrdgc = (String)iMergeOptions.get("ScrDGC");
		String type = "";

		int dotIndex = scrdgc.indexOf(".");
                if (dotIndex > -1)
		    type = scrdgc.substring(dotIndex+1, scrdgc.length());

		if (type.equalsIgnoreCase("scrdgc"))
		    return new String("scrdgc");
		else if (type.equalsIgnoreCase("icpro"))
		    return new String("icpro");
		// Default to scrdgc
		else
		    return new String("scrdgc");
	}
	else if (realName.equals("Fit")) {
	    // Fit reads as false when it is missing or marked "ILLEGAL".
	    result = iMergeOptions.get ("Fit");			 
	    if (result == null || result.toString().equals("ILLEGAL"))
                result = Boolean.FALSE;
	    return result;
	}
	else if (realName.equals("NrCopies")) {
	    // NrCopies falls back to 1 when it is missing or marked "ILLEGAL".
	    result = iMergeOptions.get ("NrCopies");
            if (result == null || result.toString().equals("ILLEGAL"))
                result = new BG_TUInt32 (1L);
            else
		result = (BG_TUInt32)iMergeOptions.get ("NrCopies");
	    return result;
	}
	else if (realName.equals("Antialias") || realName.equals("AntiAliasing")) {
	    // AntiAliasing falls back to 0 when it is missing or marked "ILLEGAL".
	    result = iMergeOptions.get ("AntiAliasing");
	    if (result == null || result.toString().equals("ILLEGAL"))
                result = new BG_TUInt32 (0L);
            else
                result = (BG_TUInt32)iMergeOptions.get ("AntiAliasing");
	    return result;
	}
			
	/*Get the ticket parameter*/
	else {
            result = null;
	    // The general lookup searches the merge table, then the marks table, then the root table.
	    // The first table that contains the key wins, even if its value there is "ILLEGAL".
	    if (iMergeOptions != null && iMergeOptions.containsKey (realName))
	        result = iMergeOptions.get (realName);	
	    else if (iMarksOptions != null && iMarksOptions.containsKey (realName))
	        result = iMarksOptions.get (realName);
	    else if (iOptions != null && iOptions.containsKey(realName))
	        result = iOptions.get (realName);
	 
	    /*If no value is present get the default empties if possible*/
	    if (result == null || result.toString().equals("ILLEGAL")) {
		// For these string-valued names, a missing or "ILLEGAL" value becomes "", so callers get
		// an empty name instead of the marker.
		if (realName.equals("GMF") ||
		    realName.equals("DGC") ||
                    realName.equals("ScrDGC") ||
                    realName.equals("SourceProfile") ||
                    realName.equals("DestinationProfile") ||
		    realName.equals("ColorStrategy"))
                    result = "";
	    }
		
	    // Only null is turned into "ILLEGAL"; a stored "ILLEGAL" for any other name is returned as
	    // found.
	    if (result == null)
                result = "ILLEGAL";
	    return result;	
	}
       
    }
    
    /////////////////////////////////////////////////////////////////////////
    
    @Override
    public String[] GetKnownParams() {
        // Lists the external names that GetParam's AsXML export walks. The array size must equal
        // the 39 assignments below: one more would overflow the array, and one fewer would leave a
        // null entry that AsXML dereferences.
        String[] options = new String[39];
        int i=0;
        
        options [i++] = "ScaleH";
        options [i++] = "ScaleV";
        options [i++] = "Rotate";
        
        options [i++] = "DistortionH";
        options [i++] = "DistortionV";
        options [i++] = "DistFromFile";
            
        options [i++] = "RightReading";
        options [i++] = "Positive";
            
        options [i++] = "MacroSet";
        
        options [i++] = "DGC";
        options [i++] = "ScrDGC";
        options [i++] = "ScrDGCType";

        options [i++] = "Dotshape";
        
        options [i++] = "Inks";
        
        options [i++] = "Conf";
        
        options [i++] = "BlackAndWhite";        
        
        options [i++] = "ColorManagement";
        options [i++] = "SourceProfile";
        options [i++] = "DestinationProfile";
	options [i++] = "RenderingIntent";
	options [i++] = "KMapping";
	options [i++] = "ColorStrategy";
	
	options [i++] = "MainJobName";

	options [i++] = "IsInputShortTerm";

	options [i++] = "Perimeter";
	options [i++] = "OutputPath";
	options [i++] = "FileName";
	options [i++] = "Mono";
	options [i++] = "Composite";
	options [i++] = "ScreeningType";
	options [i++] = "Version";
	options [i++] = "JID";
	options [i++] = "PixelClock";
	options [i++] = "DeviceName";
	options [i++] = "ScaleToFit";
	options [i++] = "NrOfCopies";
	options [i++] = "AntiAliasing";
        
	// These two distortion names are also routed into the Transformation group by the AsXML
	// export.
	options [i++] = "DistortionHTop";
	options [i++] = "DistortionHDown";
	
        return options;
    }

    /////////////////////////////////////////////////////////////////////////
    
    private BG_TTree GetConfig (String configName) {
	// Fetches the configuration tree stored under the device named on the ticket. With device "D1"
	// and configuration "C1", the path is "Devices/Instances/D1/Rip/Config/Config/C1". Failures
	// are rethrown unchecked, and the proxy is cancelled on every exit.
	CFS_TProxy confRepositoryProxy = null;
				
        try {
            String aBGServer = System.getProperty ("bg.server");							
            confRepositoryProxy = new CFS_TProxy (aBGServer);
            
            String deviceName = iTicket.DeviceName();
            
            return (BG_TTree)confRepositoryProxy.Get ("Devices/Instances/"+
                                                      deviceName+"/Rip/Config/Config/"+
                                                      configName);		
        } catch (Exception e) {
            throw new RuntimeException(e);
	} finally {
            if (confRepositoryProxy != null)
                confRepositoryProxy.CancelConnection();
        }
    }
    
    /*
     *Compare 2 hashtables, the keys and values have to be equal.
     *Values are compared by their string form.
     */
    private boolean CompareHashtables(Hashtable h1, Hashtable h2) {

        /*If sizes are not the same, the hashes can't be the same.*/
        if (h1.size() != h2.size())
            return false;

        // Keys are looked up by their toString(), and values are compared as strings, so Integer 0
        // and BG_TUInt32 0 match if they print alike. {InkNr=0, Name=Cyan} matches {Name=Cyan,
        // InkNr=0} but not {Name=Cyan, InkNr=1}.
        for (Enumeration H = h1.keys(); H.hasMoreElements();) {
            Object o = H.nextElement();
					
            /*Check if the same object (key)*/
            if (h2.containsKey (o.toString()) == false) {
                return false;
            }
						    
            /*Check the 2 values*/
            if ((h1.get (o.toString())).toString().compareTo((h2.get (o.toString())).toString()) != 0) {
                return false;
            }
        }
		
        return true;
    }
}
