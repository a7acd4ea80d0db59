/*
 * Turns a task's input files into a JDF image-setting job, submits it to a JMF controller, and
 * later reads the processed JDF back into the ticket results. ProduceAndHandleJDF drives the work.
 * PrePrepareTicket first gathers per-file "RIP results", taken from the ticket, from an ancestor
 * RIP task, or from the file's XMP data or a file-server query. ProduceJDF then builds one
 * ImageSetting process per input from a template and fills it with those results and with job
 * data, and HandleProducedJDF, which subclasses override, decides what to do with the document,
 * for instance calling SubmitTowardsJDFController. Flags read from system properties at class load
 * steer the parsing, and the proxies, JDF environment and web interface are set through the Set
 * methods before the methods that use them run. HandleProcessedJDF and HandleImageFINDetected
 * later store plate information into the results of the ticket held by this task.
 */
package com.ralletor.bg.core.expose.Frip2JDF.task;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.dorviza.jdf.core.JDFPProcess;
import com.dorviza.jdf.core.JDF_TMiscFactory;
import com.dorviza.jdf.core.JDF_TUtl;
import com.dorviza.jdf.core.JMF_TWebInterface;
import com.dorviza.jdf.jmf.sender.JMFSender;
import com.dorviza.jdf.mod.JDFPImageSetting;
import com.dorviza.utl.xmp.XMPExtracter;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFElement;
import org.cip4.jdflib.jmf.JDFMessage;
import org.cip4.jdflib.jmf.JDFQuery;
import org.cip4.jdflib.jmf.JDFQueueEntry;
import org.cip4.jdflib.node.JDFNode;
import org.cip4.jdflib.pool.JDFAuditPool;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class for Frip2JDF tasks (provides common methods).
 */
class F2J_TBaseTask extends TW_TTask {
    private static Logger			sLogger		= Logger.getLogger(F2J_TBaseTask.class);
    /** EG name space URI. */
    static final String				sEGURI		= "http://www.esko-graphics.com/EGSchema1_0";
    /** Call-back path for the final JMF return message. */
    private static final String		sCallBackRet= "/Return/";
    /** Call-back path for progress messages related to an ongoing expose cycle. */
    private static final String		sCallBackSig= "/Signal/";
    /** Results key for the return JMF address. */
    private static final String		sReturnAddr	= "returnJMF";
    /** Key in ticket.TaskInfo() that gives RIP results (when following a RIP task). */
    protected static final String	sResultsKey	= "ResultsFromPreviousTask";
    /** Temporary key for FriP results (not to be used elsewhere). */
    private static final String		sTempFripResults	= "FriPReSults";
    
    /** Names of reference tasks from which to obtain info on the input file (RIP task). */
    private static final String[]	sRipTaskNames		= {"F%RIP-%"};
    /** Due spec value meaning: use the explicit "DueAsTime" parameter. */
    private static final String		sDue_Other		= "other";
    /** Due spec marker meaning: use the due date of the job. */
    private static final String		sDue_JobDueDate	= "<jobduedate/>";
    /** IdOnPlate value used when no plate id is known. */
    private static final String		sNoIdOnPlate	= "unknown";
    /** Maps XMP color group names to file info names. */
    private static Hashtable<String, String>		sXMPGr2FileInfo;
    /** Maps XMP ink names to file info names. */
    private static Hashtable<String, String>		sXMPInk2FileInfo;
    
    static {
    	// These two lookup tables translate XMP element local names, after the prefix is stripped,
    	// into the key names the file-server query uses, so XMP-derived and FS-derived file info
    	// end up in one shape for FileInfo2RipResultInfo.
    	sXMPGr2FileInfo	= new Hashtable<String, String>(8);
    	// The size entries are not copied directly; ParseXMPInfo1 uses them only at the end, after
    	// deciding from the scan line direction whether to swap the two sizes.
    	sXMPGr2FileInfo.put("vsize", "VSize");
    	sXMPGr2FileInfo.put("hsize", "HSize");
    	
    	// Margin names feed the generic "parse as double" branch of ParseXMPInfo1;
    	// FileInfo2RipResultInfo later adds them to the sizes only when trim box sizing is off.
    	sXMPGr2FileInfo.put("margtop", "TopMargin");
    	sXMPGr2FileInfo.put("margbot", "BottomMargin");
    	sXMPGr2FileInfo.put("margleft", "LeftMargin");
    	sXMPGr2FileInfo.put("margright", "RightMargin");
    	
    	// The resolution keys match the "IOB.*Resolution" keys that FetchFileInfoFromFS requests
    	// in inch, so both sources fill the same key.
    	sXMPGr2FileInfo.put("vresolution", "IOB.VResolution");
    	sXMPGr2FileInfo.put("hresolution", "IOB.HResolution");
    	
    	// Ink keys: ParseXMPInk looks up "book" and "r", "g", "b" here, storing the book under
    	// "Type" and the colour components under upper-case keys.
    	sXMPInk2FileInfo= new Hashtable<String, String>(8);
    	sXMPInk2FileInfo.put("book", "Type");
    	sXMPInk2FileInfo.put("attribute", "Attribute");
    	sXMPInk2FileInfo.put("r", "R");
    	sXMPInk2FileInfo.put("g", "G");
    	sXMPInk2FileInfo.put("b", "B");
    }
    
    /** License key definition. */
    protected static final String	sLic		= "bscdilinkjdf";
    /** Use TaskInfo results from a previous RIP task if this is true. */
    private static boolean			sUseRFPT	= false;
    /** Use XMPExtractor for Len files if this is true. */
    private static boolean			sUseXMPExtracterLen	= true;
    /** Use XMPExtractor for Tif files if this is true. */
    private static boolean			sSizeTrimBoxPlaceholderUnused;
    /** Use XMPExtractor for Tif files if this is true. */
    private static boolean			sUseXMPExtracterTif	= true;
    /** Use size of file trimbox (margins not added) if this is true. */
    private static boolean			sSizeTrimBox	= true;
    /** Skip CMS calls. */
    private static boolean			sSkipCMSCalls	= false;
    /** XMP tag name holding the plate id. */
    private static String			sPlateIdFromXMP	= "egPlate:plateid";
    
    static {
    	// Each flag is read once, at class load, from a system property; any value above zero
    	// turns it on. Integer.getInteger falls back to the default when the property is absent or
    	// not an integer, so -Dimgset.rfpt=1 enables reuse of earlier RIP results while 0, -1 or
    	// "yes" leave it off.
    	sUseRFPT		= Integer.getInteger("imgset.rfpt", 0/*default*/).intValue()		> 0;
    	sUseXMPExtracterLen	= Integer.getInteger("imgset.usexe.len", 1/*default*/).intValue()	> 0;
    	sUseXMPExtracterTif	= Integer.getInteger("imgset.usexe.tif", 1/*default*/).intValue()	> 0;
    	// With the trim box flag on, which is the default, FileInfo2RipResultInfo keeps the bare
    	// sizes and ignores the margins.
    	sSizeTrimBox	= Integer.getInteger("imgset.trimbox", 1/*default*/).intValue()		> 0;
    	// With this flag on, FetchFileInfoFromXMP and scanSep pass a null CMS proxy, so ink names
    	// are never looked up through CMS.
    	sSkipCMSCalls	= Integer.getInteger("imgset.skipcms", 0/*default*/).intValue()		> 0;
    	
    	// The plate id tag is matched by its qualified name through GetTextOfSubEl, so an override
    	// must include the prefix exactly as it appears in the XMP.
    	sPlateIdFromXMP	= System.getProperty("imgset.xmp.plateid", /*default*/sPlateIdFromXMP);
    }
    
    //
    //  Members
    //
    /** Handle to JDF environment. */
    protected JDF_TMiscFactory			iJDFEnv;
    /** Handle to Color Management Service Proxy. */
    private CMS_TProxy					iCMSProxy;
    /** Handle to Task Manager Service Proxy. */
    private TM_TProxy					iTMProxy;
    /** Handle to JMF Web Interface utility. */
    private JMF_TWebInterface			iJMFWebInterface;
    /** Base path, contains relative files such as templates. */
    protected File						iBasePath;
    /** Ticket being handled. */
    protected AT_TTicket				iTic;
    /** Hook for notification of out-bound plates.  May be null if consulted before preparation*/
    private EB_IHandler					iPlateHandlingListener;
    /** Whether the task keeps awaiting exposure after a successful submission. */
    private boolean						iFPHEnabled;
    
    //
    //  Methods
    //
    /**
     * C'tor.
     */
    protected F2J_TBaseTask(AT_TTicket iTic) {
        // The ticket is kept in iTic as well, because HandleProcessedJDF and
        // HandleImageFINDetected write their results to it and receive no ticket argument.
        super(iTic);
        this.iTic = iTic;
    }
    /**
     * C'tor.
     */
    F2J_TBaseTask(String taskName) {
        // This constructor leaves iTic null, so an instance built this way must not reach
        // HandleProcessedJDF or HandleImageFINDetected.
        super(taskName);
    }
    
    /**
     * Returns base path. This path is not garanteed to exist.
     */
    protected File getBasePath() {
    	// The base path is computed lazily and cached on first success. It stays null while
    	// Frip2JDFTask.sBasePathStr is null, and once cached it ignores later changes to that
    	// string. For example, a base string of "/srv" gives "/srv/expose".
    	if (iBasePath == null && Frip2JDFTask.sBasePathStr!=null) {
    		iBasePath = new File(Frip2JDFTask.sBasePathStr, "expose");
    	}
    	return iBasePath;
    }
    
    /**
     * Returns resolved file specification. This path is not garanteed to exist.
     */
    protected File getRelFile(String aRelDirPath, String aRelFilePath) {
    	// Returns null when no base path is known; otherwise it nests both relative parts under
    	// it, e.g. ("templates", "x.jdf") gives <base>/expose/templates/x.jdf.
    	File path = null;
    	
    	File basePath = getBasePath();
    	if (basePath != null) {
    		File relPath = new File(basePath, aRelDirPath);
    		path = new File(relPath, aRelFilePath);
    	}
    	return path;
    }
    
    /**
     * Sets JDF environment.
     */
    protected void SetJDFEnv(JDF_TMiscFactory iJDFEnv) {
        this.iJDFEnv = iJDFEnv;
    }
    
    /**
     * Sets CMS proxy.
     */
    protected void SetCMSProxy(CMS_TProxy aCMSProxy) {
        this.iCMSProxy = aCMSProxy;
    }
    /**
     * Sets TaskManager proxy.
     */
    protected void SetTMProxy(TM_TProxy aTMProxy) {
        this.iTMProxy = aTMProxy;
    }
    
    /**
     * Sets JMF Web interface proxy.
     */
    protected void SetJMFWebInterface(JMF_TWebInterface aJMFWebInterface) {
        this.iJMFWebInterface = aJMFWebInterface;
    }
    
    /**
     * Sets client interested in knowing about all plates handled.
     */
    protected void SetPlateHandlingListener(EB_IHandler aPlateHandler) {
    	this.iPlateHandlingListener	= aPlateHandler;
    }
    
    /**
     * Sets flag to keep awaiting exposure after submission.
     */
    void SetFPHEnabled(boolean aFPHEnabled) {
    	this.iFPHEnabled	= aFPHEnabled;
    }
    
    /**
     * Returns the CMS proxy.
     */
    protected CMS_TProxy GetCMSProxy() {
        return iCMSProxy;
    }
    
    /**
     * Returns the TM proxy.
     */
    protected TM_TProxy GetTMProxy() {
        return this.iTMProxy;
    }
    
    /**
     * Return ordered list of task type patterns of reference (RIP tasks)
     * from which results on the input file may be obtained.
     */
    private String[] getRipTaskNames() {
    	// Returns the shared static array itself, so callers must not modify its entries.
    	return sRipTaskNames;
    }
    
    /**
     * Drives the task.  This base class never performs it.
     */
    public int Execute(AT_TTicket aTic) throws Exception {
        // Subclasses supply the real behaviour; this default does no work and returns 2, the same
        // code ProduceAndHandleJDF returns when any step fails.
        return 2;
    }
    
    /**
     * Drives the real work.
     */
    protected int ProduceAndHandleJDF(AT_TTicket aTic) throws Exception {
    	// rv stays 2 unless HandleProducedJDF is reached and returns something else.
    	int	rv	= 2;
    	
        // Throwable is caught, not just Exception, so even errors end up logged and turn into the
        // return code 2 instead of leaving the task.
        try {
        	// Frip Pre-Prepare ticket (RIP related)
            Hashtable<String, Object> vRipRestults	= this.PrePrepareTicket(aTic);
            
            if (vRipRestults != null) {
            	JDFDoc vJDFDoc	= null;
            	try {
            		// Stage reporting is best effort; a failure here must not stop JDF production.
            		this.SetStage("JDF file creation");
            	}
            	catch (Exception ex) {
            		//  Never mind
            	}
            	
                // Produce JDF
            	// put FriP result for use by ProduceJDF
                aTic.TaskInfo().put(F2J_TBaseTask.sTempFripResults, vRipRestults);
                // ProduceJDF takes only the ticket, so the RIP results travel to it through
                // TaskInfo under a temporary key and are removed right after, so the entry does
                // not stay on the ticket.
                vJDFDoc	= this.ProduceJDF(aTic);
                aTic.TaskInfo().remove(F2J_TBaseTask.sTempFripResults);
                // Cancellation is checked after the possibly long JDF build and again before
                // submission, so a cancelled task never hands a document on.
                if (vJDFDoc != null && !this.Canceled()) {
                	JDFNode vRootJDFNode	= vJDFDoc.getJDFRoot();
                	
                	// The root is stamped with the task id as its job part id, and with the
                	// workflow id and job id as related ids, which ties the submitted JDF back to
                	// this task.
                	vRootJDFNode.setJobPartID(this.TaskID());
                	vRootJDFNode.setRelatedJobPartID(this.WFID());
                	vRootJDFNode.setRelatedJobID(this.JID());
                	
                    // Submit JDF
                	if (!this.Canceled()) {
                		// "Device" exists only when the results came from the ticket or from an
                		// ancestor RIP task; results built from the files have no such key, so
                		// null is passed on then.
                		String	vDevice	= (String) vRipRestults.get("Device");
                		
                		rv	= this.HandleProducedJDF(vJDFDoc, aTic, vDevice);
                	}
                }
            }
            else {
            	this.AddMessage("ERROR", "is.err.noripres");
            }
        }
	    catch (Throwable e) {
	    	// Failure to log the original problem is ignored so the method still returns its code.
	    	try {
	    		this.Log(e);
	    	}
	    	catch (Exception ex) {
	    		//  Never mind
	    	}
	    	rv	= 2;
        }
        
        return rv;
    }
    
    /**
     * Delegate handling of the produced JDF document.
     * 
     * @param JDFDoc the produced JDF document.
     * @param AT_TTicket the task ticket.
     * @param String the device name from the RIP results.
     * 
     * @return int a task status code.
     */
    protected int HandleProducedJDF(JDFDoc aJDFDoc, AT_TTicket aTic, String aJDFContext) throws Exception {
    	// The default does nothing with the document and returns 2; subclasses override it,
    	// typically to submit the document.
    	return 2;
    }
    
    /**
     * Collects the RIP results for the task inputs.  When enabled, they are taken from
     * the ticket's TaskInfo or from a previous RIP task; otherwise they are built from
     * the input files themselves (XMP or FS info).
     *  Field "Pages" is filled with a list of pages -> list of seps -> list of inks.
     *   Ex: Vector Pages
     *        [0]
     *         Hashtable Page
     *          Page = page number
     *          IdOnPlate = plate id
     *          Vector Seps
     *           [0]
     *            Hashtable Sep
     *             Vector SepNames
     *              [0] BG_TURL of the input file
     *             Resolution
     *             HSize
     *             VSize
     *             Vector Inks
     *              [0]
     *               Hashtable Ink
     *                Name, Group, Dot, R, G, B, C, M, Y, K
     * 
     * @param AT_TTicket aTic = the ticket being handled
     * @return RIP results for the inputs.
     */
    private Hashtable<String, Object> PrePrepareTicket(AT_TTicket aTic) throws Exception {
    	// Results are searched in order: the ticket's TaskInfo, then an ancestor RIP task, then
    	// the input files themselves. The first two sources are consulted only when imgset.rfpt is
    	// enabled.
    	Object				vValue			= null;
    	Hashtable<String, Object>	vRipRestults	= null;
    	Vector				vInputs			= aTic.Inputs();
    	
    	if (F2J_TBaseTask.sUseRFPT) {
	    	// Check if results are from RIP
	    	vRipRestults	= (Hashtable<String, Object>) aTic.TaskInfo().get(F2J_TBaseTask.sResultsKey);
	    	if (vRipRestults != null) {
	    		//  Quick check for integrity
	    		vValue	= vRipRestults.get("Pages");
	    		// A quick integrity check keeps ticket results only when "Pages" is a Vector;
	    		// anything else is discarded so the next source is tried.
	    		if (vValue instanceof Vector)
	    			this.AddMessage("INFO", "is.inf.ticbminf");
	    		else
	    			vRipRestults	= null;
	    	}
	    	
	    	//  If can't find results in TaskInfo of this task, try to get from parents
	    	if (vRipRestults == null &&					// TaskInfo contains no RIP results
	    		vInputs != null &&						// has inputs
	    		vInputs.size() == 1) {					// has one and only one
	    		// The ancestor search runs only for exactly one input, because the ancestor's
	    		// results are validated against that single file.
	    		String[]		vRipTaskIdentifiers	= this.getRipTaskNames();
	    		
	    		if (vRipTaskIdentifiers != null && vRipTaskIdentifiers.length > 0) {
	    			String			vRipTaskId	= null;
	    			TM_TProxy		vTMProxy		= this.GetTMProxy();
	    			
	    			this.AddMessage("INFO", "is.inf.tmbminf");
	    			// Patterns are tried in order and the loop stops at the first one that yields
	    			// any ancestor; of its matches, only the first id is used.
	    			for (int i = 0; vRipTaskId == null && i < vRipTaskIdentifiers.length; i++) {
	    				// The TM proxy must already be set; a null proxy throws here, which ends
	    				// PrePrepareTicket and makes ProduceAndHandleJDF return 2.
	    				String[]	vRipTaskIds	= vTMProxy.FindAncestorHavingTaskTypeLike(this.TaskID(), vRipTaskIdentifiers[i]);
	    				if (vRipTaskIds != null && vRipTaskIds.length > 0)
	    					vRipTaskId	= vRipTaskIds[0];
	    			}
	    			if (vRipTaskId != null) {
		    			// The ancestor task's ticket results are reused as they stand, with the
		    			// same layout expected of ticket-held results.
		    			AT_TTicket	vRipTicket	= vTMProxy.GetTaskTicket(vRipTaskId);
		    			
		    			vRipRestults	= vRipTicket.Results();
		    			if (vRipRestults != null) {
			    			// Results are kept only if PreFlightPlateInfo finds a separation whose
			    			// first SepNames entry equals the input URL. A null plate or any
			    			// exception discards them, so the code falls back to inspecting the
			    			// file.
			    			try {
			    				// validate
			    				if (this.PreFlightPlateInfo((BG_TURL) vInputs.elementAt(0), vRipRestults) == null) {
			    					vRipRestults	= null;
			    				}
			    			}
			    			catch (Throwable e) {
			    				//  Never mind
			    				vRipRestults	= null;
			    			}
		    			}
	    			}
	    		}
	    	}
    	}
    	
        // RIP results not available in ticket
        if (vRipRestults == null) {
        	// Fallback results hold only "Pages"; each readable input appends its own page entries
        	// to that one vector, so several inputs accumulate in input order.
        	vRipRestults	= new Hashtable<String, Object>(4);
        	
        	Vector	vPages	= new Vector(5);
        	vRipRestults.put("Pages", vPages);
            for (int i = 0; i < vInputs.size(); i++) {
                BG_TURL	vInputURL	= (BG_TURL) vInputs.elementAt(i);
                
                // Null input entries are skipped without a message.
                if (vInputURL != null) {
                	try {
                		if (this.sSkipCMSCalls)
                			this.Log("Not consulting CMS...\n");
                	}
                	catch (Throwable e) {
                		//  None
                	}
                	
                    // A null extension is treated as empty, so that file always goes to the
                    // file-server query.
                    String		vExtension	= vInputURL.Extension();
                    
                    if (vExtension == null)
                    	vExtension	= "";
                	// Matching is a case-insensitive substring test, so "TIF", "tiff" and "len"
                	// all match; for example "tiff" sets vTif and leaves vLen false.
                	boolean		vLen		= vExtension.toLowerCase().indexOf("len") >= 0; 
                	boolean		vTif		= vExtension.toLowerCase().indexOf("tif") >= 0;
                	Hashtable	vFileInfo	= null;
                	String		vFileInfoSrc= "FS";
                	
                	// && binds tighter than ||, so XMP is used when the file is a len file with
                	// the len flag on, or a tif file with the tif flag on. A tif file with
                	// imgset.usexe.tif=0 goes to the file-server query.
                	if (vLen && F2J_TBaseTask.sUseXMPExtracterLen || vTif && F2J_TBaseTask.sUseXMPExtracterTif) {
                		vFileInfoSrc	= "XMP";
						this.AddMessage("INFO", "is.inf.xmpbminf", vInputURL.FileName());
                		vFileInfo	= this.FetchFileInfoFromXMP(vInputURL);
                	}
                	else {
						this.AddMessage("INFO", "is.inf.fsbminf", vInputURL.FileName());
                		vFileInfo	= this.FetchFileInfoFromFS(vInputURL);
                	}
                	// When the fetch failed it has already reported an error; that input then adds
                	// no pages and the loop goes on with the next input.
                	if (vFileInfo != null)
                		F2J_TBaseTask.this.FileInfo2RipResultInfo(vFileInfoSrc, vRipRestults, vInputURL, vFileInfo);
                }
            }
        }
        
        return vRipRestults;
    }
    
    /**
     * ... use FS to retrieve fields.
     * 
     * @param BG_TURL the file URL.
     * 
     * @return Hashtable with file info or null if problem.
     */
    private Hashtable FetchFileInfoFromFS(BG_TURL aFileAcc) {
    	// The fields are fetched from the file server. On any failure an error naming the file is
    	// added, the cause is logged and null is returned.
    	Hashtable	vFileInfo	= null;
    	
    	try {
    		FS_TProxy	vFSProxy	= this.GetFSProxy();
    		// Each key names a field to fetch; BG_TAnyNull stands for "no specific form", while
    		// the two resolution keys ask for the value in inch.
    		Hashtable	vQuery		= new Hashtable<String, Object>(6);
    		
            // Query file to get info on planes
    		vQuery.put("Pages", BG_TAnyNull.sInstance);
    		vQuery.put("Inks", BG_TAnyNull.sInstance);
    		vQuery.put("Screens", BG_TAnyNull.sInstance);
    		vQuery.put("HSize", BG_TAnyNull.sInstance);
    		vQuery.put("VSize", BG_TAnyNull.sInstance);
    		vQuery.put("TopMargin", BG_TAnyNull.sInstance);
    		vQuery.put("BottomMargin", BG_TAnyNull.sInstance);
    		vQuery.put("RigthMargin", BG_TAnyNull.sInstance);
    		vQuery.put("LeftMargin", BG_TAnyNull.sInstance);
    		// In inch
    		vQuery.put("IOB.HResolution", "inch");
    		vQuery.put("IOB.VResolution", "inch");
    		
    		// If the query returns null, the put below throws, the error path runs and null is
    		// returned.
    		vFileInfo	= vFSProxy.Query(aFileAcc, vQuery);
    		
    		// FS gives no plate id.
    		vFileInfo.put("IdOnPlate", F2J_TBaseTask.sNoIdOnPlate);
    	}
    	catch (Throwable e) {
    		// The message names the file by its toString2 form; logging problems are swallowed so
    		// null is still returned.
    		try {
    			this.AddMessage("ERROR", "is.err.fsbminf", aFileAcc.toString2());
    			this.Log(e);
    		}
    		catch (Exception ex) {
    			//  Never mind
    		}
    	}
    	
    	return vFileInfo;
    }
    
    /**
     * ... use the file's XMP data to retrieve fields.
     * 
     * @param BG_TURL the file URL.
     * 
     * @return Hashtable with file info or null if problem.
     */
    private Hashtable FetchFileInfoFromXMP(BG_TURL aFileAcc) {
    	// If parsing fails part way, the catch reports it and the table filled so far is still
    	// returned, since it is assigned before parsing starts.
    	Hashtable	vFileInfo	= null;
    	XMPExtracter	vExtracter	= null;
    	
    	try {
    		// The XMP is read from the local file behind the URL, not through the file server.
    		File		vFile	= new File(aFileAcc.LocalName());
    		
    		// Query file to get info on planes
    		vExtracter	= new XMPExtracter(vFile, false);
    		// Only the first extracted DOM is parsed; further packets are ignored.
    		Document[] vDOMs		= vExtracter.ExtractDOM();
    		
    		// IdOnPlate defaults to "unknown" so the table always holds that key; ParseXMPInfo1
    		// overwrites it when the XMP holds a plate id.
    		vFileInfo	= new Hashtable(5);
    		// Default, replaced if the XMP holds a plate id.
    		vFileInfo.put("IdOnPlate", F2J_TBaseTask.sNoIdOnPlate);
    		
    		// With CMS calls skipped, a null proxy is passed, and ParseXMPInk then falls back to
    		// egname or name for non-process inks. TReporter sends parse messages to the task log.
    		if (vDOMs != null && vDOMs.length > 0)
    			F2J_TBaseTask.ParseXMPInfo1(vFileInfo, vDOMs[0], this.sSkipCMSCalls ? null: this.GetCMSProxy(), new F2J_TBaseTask.TReporter());
    	}
    	catch (Throwable e) {
    		try {
    			this.AddMessage("ERROR", "is.err.xmpbminf", aFileAcc.toString2());
    			this.Log(e);
    		}
    		catch (Exception ex) {
    			//  Never mind
    		}
    	}
    	finally {
    		// The extracter is freed in finally, so its resources are released on success and
    		// failure alike.
    		if (vExtracter != null) {
    			vExtracter.Free();
    		}
    	}
    	
    	return vFileInfo;
    }
    
    /**
     * Parses XMP color group, ink, screen and plate id info into the given table.
     */
    private static void ParseXMPInfo1(Hashtable aRips, Document aDOM, CMS_TProxy aCMSProxy, Observer aNervous) {
    	// The walk goes three levels below the document element: its element children, their
    	// children, and their element children, which are the colour group and screen nodes read
    	// by prefixed name.
    	Element	vElement	= aDOM.getDocumentElement();
    	Node	vChild		= vElement.getFirstChild();
    	// Sizes are held back until the whole tree is read, because whether they are swapped
    	// depends on a scan line direction that may come after them.
    	Double	vH_AF		= null;
    	Double	vV_AF		= null;
    	// -1 marks "no direction seen", which leaves the sizes unswapped.
    	int		vScalLineDir=-1;
    	String	vIdOnPlate	= null;
    	
    	for (; vChild != null; vChild = vChild.getNextSibling()) {
    		if (vChild.getNodeType() == Node.ELEMENT_NODE) {
    			Element vRDF_Element	= (Element) vChild;

    			// The plate id comes from the first top-level element whose subtree contains the
    			// tag; later matches are ignored.
    			if (vIdOnPlate == null)
    				vIdOnPlate	= GetTextOfSubEl(vRDF_Element, F2J_TBaseTask.sPlateIdFromXMP);

    			Node	vRDF_Child	= vChild.getFirstChild();
				
    			for (; vRDF_Child != null; vRDF_Child = vRDF_Child.getNextSibling()) {
    				if (vRDF_Child.getNodeType() == Node.ELEMENT_NODE) {
    					Node vGroup_Node	= vRDF_Child.getFirstChild();
    					
    					// The loop has no update clause; it advances at the bottom of the body,
    					// and non-element nodes such as whitespace text are simply stepped over.
    					for (; vGroup_Node != null; ) {
	    					if (vGroup_Node.getNodeType() == Node.ELEMENT_NODE) {	
			    				Node 	vColorGroup_Child	= vGroup_Node;
			    				String	vColorGroup_Key		= null;
			    				String	vRips_Key	= null;
			    				Object	vValue		= null;
			    				String	vNodeName	= vColorGroup_Child.getNodeName();
			    				
    							if (vNodeName.startsWith("egGr:")) {
		    						// substring(5) strips the five-character "egGr:" prefix, e.g.
		    						// "egGr:margtop" becomes "margtop".
		    						vColorGroup_Key	= vNodeName.substring(5);
				    				if (vColorGroup_Key.equals("margtop") ||
				    					vColorGroup_Key.equals("margbot") ||
				    					vColorGroup_Key.equals("margleft") ||
				    					vColorGroup_Key.equals("margright") ||
				    					vColorGroup_Key.equals("hresolution") ||
				    					vColorGroup_Key.equals("vresolution"))
				    				{//As a double
				    					// Non-numeric text makes parseDouble throw
				    					// NumberFormatException, which leaves this method;
				    					// FetchFileInfoFromXMP then reports the error and keeps
				    					// what was parsed so far.
				    					vValue	= Double.parseDouble(JDF_TUtl.GetElText((Element)vColorGroup_Child));
				    					vRips_Key	= F2J_TBaseTask.sXMPGr2FileInfo.get(vColorGroup_Key);
				    				}
				    				else if (vColorGroup_Key.equals("hsize")) {
				    					vH_AF	= Double.parseDouble(JDF_TUtl.GetElText((Element)vColorGroup_Child));
				    				}
				    				else if (vColorGroup_Key.equals("vsize")) {
				    					vV_AF	= Double.parseDouble(JDF_TUtl.GetElText((Element)vColorGroup_Child));
				    				}
				    				else if (vColorGroup_Key.equals("scanlinedirection")) {
				    					vScalLineDir	= Integer.parseInt(JDF_TUtl.GetElText((Element)vColorGroup_Child));
				    				}
				    				else if (vColorGroup_Key.equals("units")) {
				    					// Units are stored under the raw key "units", with no
				    					// translation through the lookup table.
				    					vRips_Key	= vColorGroup_Key;
				    					vValue	= JDF_TUtl.GetElText((Element)vColorGroup_Child);
				    				}
				    				else if (vColorGroup_Key.equals("inks")) {
				    					// The ink list is stored only when it is non-empty, so a
				    					// missing "Inks" key later means no inks were found.
				    					Vector	aInksVector	= ParseXMPInks((Element)vColorGroup_Child, aCMSProxy, aNervous);
				    					if (aInksVector != null && aInksVector.size() > 0)
				    						aRips.put("Inks", aInksVector);
				    				}
    							}
    							else if (vNodeName.startsWith("egScreenC:screenContainer")) {
    								Vector	aScreenVector	= ParseXMPScreens((Element)vColorGroup_Child);
			    					if (aScreenVector != null && aScreenVector.size() > 0)
			    						aRips.put("Screens", aScreenVector);
			    				}
	    						// Only the margin, resolution and units branches set vValue;
	    						// sizes, scan direction, inks and screens are handled separately.
	    						if (vValue != null)
	    							aRips.put(vRips_Key, vValue);
    						}
    						if (vGroup_Node != null)
    							vGroup_Node	= vGroup_Node.getNextSibling();
    					}
    				}
    			}
    		}
    	}
    	// Sizes are stored only when both are present. An odd scan line direction swaps them:
    	// hsize 100, vsize 200 with direction 1 gives HSize 200 and VSize 100, while direction 2
    	// or none keeps HSize 100 and VSize 200.
    	if (vH_AF != null && vV_AF != null) {
    		boolean vAbnormal	= false;
    		if (vScalLineDir >= 0)
	    		vAbnormal	= ((vScalLineDir % 2) > 0);
    		aRips.put(sXMPGr2FileInfo.get("vsize"), vAbnormal ? vH_AF: vV_AF);
    		aRips.put(sXMPGr2FileInfo.get("hsize"), vAbnormal ? vV_AF: vH_AF);
    	}
		if (vIdOnPlate != null) {
			// The outcome is reported through the observer, which TReporter turns into a task log
			// line.
			aNervous.update(null, "Found IdOnPlate:" + vIdOnPlate);
			aRips.put("IdOnPlate", vIdOnPlate);
		}
		else
			aNervous.update(null, "No IdOnPlate found (XMP-egPlate:ftplateid).");
    }
    
    /**
     * Parses the inks of an XMP inks element.
     */
    private static Vector<Hashtable>	ParseXMPInks(Element			aParent,
											  CMS_TProxy		aCMSProxy,
											  Observer		aNervous)
	{
    	// Each element grandchild of the inks element becomes one ink table, in document order;
    	// FileInfoInks2RipResultInks later uses only the first.
    	Vector	vXMPInks	= new Vector(10);
    	
    	for (Node vChild = aParent.getFirstChild(); vChild != null; vChild = vChild.getNextSibling()) {
    		if (vChild.getNodeType() == Node.ELEMENT_NODE) {
    			for (Node vGrandChild = vChild.getFirstChild(); vGrandChild != null; vGrandChild = vGrandChild.getNextSibling()) {
        			if (vGrandChild.getNodeType() == Node.ELEMENT_NODE) {
    					vXMPInks.addElement(ParseXMPInk((Element)vGrandChild, aCMSProxy, aNervous));
    					
    				}
    			}
    		}
    	}
    	
    	return vXMPInks;
    }
    
    /**
     * Parses one XMP ink and determines its color name.
     */
    private static Hashtable	ParseXMPInk(Element			aParent,
												 CMS_TProxy		aCMSProxy,
												 Observer		aNervous)
	{
    	// The ink is read from its "egInk:" children; name, book and egname are kept aside to
    	// choose the colour name, while the book and the r, g, b values go straight into the
    	// table.
    	Hashtable	vRipInf	= new Hashtable(6);
    	Node	vChild		= aParent.getFirstChild();
    	String	vName		= null; 
    	String	vBook		= null; 
    	String	vEgName		= null; 
    	
		for (; vChild != null; vChild = vChild.getNextSibling()) {
    		if (vChild.getNodeType() == Node.ELEMENT_NODE) {
    			String	vNodeName	= vChild.getNodeName();
	    		
    			if (vNodeName.startsWith("egInk:")) {
    				// substring(6) strips the six-character "egInk:" prefix.
    				String	vInkKey		= vNodeName.substring(6);
		    		
    				if (vInkKey.equals("name")) {
    					vName	= JDF_TUtl.GetElText((Element)vChild);
    				}
	    			else if (vInkKey.equals("book")) {
						vBook		= JDF_TUtl.GetElText((Element)vChild);
						// The book is stored under "Type", which FileInfoInks2RipResultInks copies
						// to the plane's "Group".
						vRipInf.put(F2J_TBaseTask.sXMPInk2FileInfo.get(vInkKey), vBook);
					}
	    			else if (vInkKey.equals("egname")) {
						vEgName	= JDF_TUtl.GetElText((Element)vChild);
					}
	    			else if (vInkKey.equals("r") || vInkKey.equals("g") || vInkKey.equals("b"))
	    				vRipInf.put(F2J_TBaseTask.sXMPInk2FileInfo.get(vInkKey),
	    						Double.parseDouble(JDF_TUtl.GetElText((Element)vChild)));
    			}
    		}
    	}
		String		vInkColor	= null;
		
		// For a "process" book the colour is a one-hot CMYK vector: "Cyan" gives Color "C" with
		// C=1 and M=Y=K=0. An unrecognised process name gives all zeros and leaves the colour to
		// the fallbacks below.
		if ("process".equalsIgnoreCase(vBook)) {
			Double		vZero		= new Double(0.0);
			Double		vOne		= new Double(1.0);
			Double		vCyan		= vZero;
			Double		vMagenta	= vZero;
			Double		vYellow		= vZero;
			Double		vBlack		= vZero;
			
			if ("magenta".equalsIgnoreCase(vName)) {
				vInkColor	= "M";
				vMagenta	= vOne;
			}
			else if ("cyan".equalsIgnoreCase(vName)) {
				vInkColor	= "C";
				vCyan		= vOne;
			}
			else if ("yellow".equalsIgnoreCase(vName)) {
				vInkColor	= "Y";
				vYellow		= vOne;
			}
			else if ("black".equalsIgnoreCase(vName)) {
				vInkColor	= "K";
				vBlack		= vOne;
			}
			vRipInf.put("C", vCyan);
			vRipInf.put("M", vMagenta);
			vRipInf.put("Y", vYellow);
			vRipInf.put("K", vBlack);
		}
		else if (vBook == null)
			vInkColor	= vName;
		else {
			// Other books are mapped to a short name through CMS when a proxy is given; an empty
			// answer counts as none, and exceptions are only reported, so the fallbacks still
			// apply.
			try {
				if (aCMSProxy != null) {
					aNervous.update(null, "Consulting CMS short name for:" + vName + " " + vBook);
					vInkColor	= aCMSProxy.LongInkNameToShortInkName(vName, vBook);
					if (vInkColor == null || vInkColor.length() <= 0) {
						aNervous.update(null, "  CMS.LongInkNameToShortInkName for:" +
											"<" + vName + "> <" + vBook + ">" +
											" returned:<" + vInkColor + ">");
						vInkColor	= null;
					}
				}
			}
			catch (Throwable e) {
				aNervous.update(null, "Problem consulting CMS (Long2Short) for:" +
									vName + " " + vBook);
				aNervous.update(null, e);
			}
		}
		// The fallback order is the process or CMS short name, then egname, then name, then the
		// literal "color?", so "Color" is never null or empty.
		if (vInkColor == null || vInkColor.length() <= 0)
			vInkColor	= vEgName;
		if (vInkColor == null || vInkColor.length() <= 0)
			vInkColor	= vName;
		if (vInkColor == null || vInkColor.length() <= 0)
			vInkColor	= "color?";//unknown color
    	vRipInf.put("Color", vInkColor);
    	
    	return vRipInf;
    }
    
    /**
     * Parses the screens of an XMP screen container.
     */
    private static Vector<Hashtable>	ParseXMPScreens(Element			aParent) {
    	// Screens are collected the same way as inks, one table per element grandchild in document
    	// order.
    	Vector vXMPScreens	= new Vector(10);
    	
    	for (Node vChild = aParent.getFirstChild(); vChild != null; vChild = vChild.getNextSibling()) {
    		if (vChild.getNodeType() == Node.ELEMENT_NODE) {
    			for (Node vGrandChild = vChild.getFirstChild(); vGrandChild != null; vGrandChild = vGrandChild.getNextSibling()) {
        			if (vGrandChild.getNodeType() == Node.ELEMENT_NODE) {
    					vXMPScreens.addElement(ParseXMPScreen((Element)vGrandChild));
    				}
    			}
    		}
    	}
    	
    	return vXMPScreens;
    }
    
    /**
     * Parses frequency, angle and dot shape of one XMP screen.
     */
    private static Hashtable	ParseXMPScreen(Element			aParent) {
    	// Each field is looked up among all descendants; a missing one is omitted, and a
    	// non-numeric frequency or angle throws NumberFormatException to the caller.
    	Hashtable	vRipInf	= new Hashtable(6);
    	String		vValue	= null;
    	
    	vValue	= GetTextOfSubEl(aParent, "egScreen:frequency");
    	if (vValue != null)
    		vRipInf.put("Frequency", Double.parseDouble(vValue));
    	vValue	= GetTextOfSubEl(aParent, "egScreen:angle");
    	if (vValue != null)
    		vRipInf.put("Angle", Double.parseDouble(vValue));
    	vValue	= GetTextOfSubEl(aParent, "egScreen:dotshape");
    	if (vValue != null)
    		vRipInf.put("DotShape", vValue);
    	
    	return vRipInf;
    }
	
    /**
     * Returns the text of the first descendant element with the given name, or null.
     */
    private static String	GetTextOfSubEl(Element aParent, String aSubElName) {
    	String	aRV	= null;
    	// getElementsByTagName matches the qualified tag name over all descendants in document
    	// order, so the prefix must match the document, and only the first hit is read.
    	NodeList	vList	= aParent.getElementsByTagName(aSubElName);
    	
    	if (vList != null && vList.getLength() > 0) {
	    	Node	vChild	= vList.item(0);
	    	
	    	if (vChild instanceof Element)
	    		aRV	= JDF_TUtl.GetElText((Element)vChild);
    	}
    	
    	return aRV;
    }
	
    /**
     * Convert flat file specific info onto a RIP result structure (subset thereof).
     */
	private void FileInfo2RipResultInfo(String				aInfoSrc,
									    Hashtable			aRips,
    									BG_TURL				aFileURL,
    									Hashtable			aFileInfo)
    {
    	// Flat file info is turned into page entries appended to aRips' "Pages". Each missing
    	// field is only logged and passed on as null, so later steps see gaps rather than
    	// failures.
    	Object	aField		= null;
    	Vector	vPages		= null;
    	Vector	vFileInks	= null;
    	Vector	vFileScreens= null;
    	Double	vH_Res		= null;
    	Double	vV_Res		= null;
    	Double	vH_Img		= null;
    	Double	vV_Img		= null;
    	String	vIdOnPlate	= null;
    	
    	//
    	//	Extract deeply nested info
    	//
    	aField	= aFileInfo.get("Pages");
    	// Without a "Pages" vector the file counts as one page, numbered 1.
    	if (aField != null && aField instanceof Vector)
    		vPages	= (Vector) aField;
    	else {  // Just one page
    		vPages	= new Vector(1);
    		vPages.addElement(new BG_TUInt32(1L));
    	}
    	
    	aField	= aFileInfo.get("Inks");
    	if (aField != null && aField instanceof Vector)
    		vFileInks	= (Vector) aField;
    	else {
    		try {
    			this.Log("No Inks info (" + aInfoSrc + ") for:" + aFileURL + "\n");
    		}
    		catch (Exception ex) {
    			//  Never mind
    		}
    	}
    	
    	aField	= aFileInfo.get("Screens");
    	if (aField != null && aField instanceof Vector)
    		vFileScreens	= (Vector) aField;
    	else {
    		try {
    			this.Log("No Screens info (" + aInfoSrc + ") for:" + aFileURL + "\n");
    		}
    		catch (Exception ex) {
    			//  Never mind
    		}
    	}
    	
    	// With trim box sizing off, left and right margins are added: HSize 100, LeftMargin 5 and
    	// RightMargin 5 give 110; with it on, which is the default, 100 is kept.
    	aField	= aFileInfo.get("HSize");
    	if (aField != null && aField instanceof Double) {
    		vH_Img	= (Double) aField;
    		double	vTotal	= 0.0;
    		
    		aField	= aFileInfo.get("RightMargin");
    		if (aField != null && aField instanceof Double)
    			vTotal	+= ((Double) aField).doubleValue();
    		aField	= aFileInfo.get("LeftMargin");
    		if (aField != null && aField instanceof Double)
    			vTotal	+= ((Double) aField).doubleValue();
    		if (vTotal > 0.0 && !sSizeTrimBox)
    			vH_Img	= new Double(vH_Img.doubleValue() + vTotal);
    	}
    	else {
    		try {
    			this.Log("No HSize info (" + aInfoSrc + ") for:" + aFileURL + "\n");
    		}
    		catch (Exception ex) {
    			//  Never mind
    		}
    	}
    	
    	// Vertical size follows the same rule with top and bottom margins: VSize 200 with margins
    	// 10 and 10 gives 220 only when trim box sizing is off.
    	aField	= aFileInfo.get("VSize");
    	if (aField != null && aField instanceof Double) {
    		vV_Img	= (Double) aField;
    		double	vTotal	= 0.0;
    		
    		aField	= aFileInfo.get("TopMargin");
    		if (aField != null && aField instanceof Double)
    			vTotal	+= ((Double) aField).doubleValue();
    		aField	= aFileInfo.get("BottomMargin");
    		if (aField != null && aField instanceof Double)
    			vTotal	+= ((Double) aField).doubleValue();
    		if (vTotal > 0.0 && !sSizeTrimBox)
    			vV_Img	= new Double(vV_Img.doubleValue() + vTotal);
    	}
    	else {
    		try {
    			this.Log("No VSize info (" + aInfoSrc + ") for:" + aFileURL + "\n");
    		}
    		catch (Exception ex) {
    			//  Never mind
    		}
    	}
    	
    	aField	= aFileInfo.get("IOB.HResolution");
    	if (aField != null && aField instanceof Double)
    		vH_Res	= (Double) aField;
    	else {
    		try {
    			this.Log("No IOB.HResolution info (" + aInfoSrc + ") for:" + aFileURL + "\n");
    		}
    		catch (Exception ex) {
    			//  Never mind
    		}
    	}
    	
    	aField	= aFileInfo.get("IOB.VResolution");
    	if (aField != null && aField instanceof Double)
    		vV_Res	= (Double) aField;
    	else {
    		try {
    			this.Log("No IOB.VResolution info (" + aInfoSrc + ") for:" + aFileURL + "\n");
    		}
    		catch (Exception ex) {
    			//  Never mind
    		}
    	}
    	
    	// Any String value is kept, including the "unknown" default that both fetchers put in.
    	aField	= aFileInfo.get("IdOnPlate");
    	if (aField != null && aField instanceof String)
    		vIdOnPlate	= (String) aField;
    	else if (aField == null || F2J_TBaseTask.sNoIdOnPlate.equals(aField)) {
    		try {
    			this.Log("No IdOnPlate info for:" + aFileURL + "\n");
    		}
    		catch (Exception ex) {
    			//  Never mind
    		}
    	}
    	
    	// The shared "Pages" vector is appended to, so pages from several inputs collect in one
    	// list.
    	Vector	vMaps	= (Vector) aRips.get("Pages");
    	
    	for (int i = 0; i < vPages.size(); i++) {
    		// Page entries must be BG_TUInt32; any other type throws ClassCastException, which
    		// leaves PrePrepareTicket.
    		BG_TUInt32	vPage_Num		= (BG_TUInt32) vPages.elementAt(i);
    		
    		// Each non-null page gets its own page table holding its number, the plate id and a
    		// separation list built from this file's info.
    		if (vPage_Num != null) {
        		Hashtable	vPageInfo		= new Hashtable(5);
        			vMaps.addElement(vPageInfo);
        		Vector	vSepInfo	= this.FileInfoInks2RipResultInks(vPage_Num,
        															  aFileURL,
        															  vFileInks,
        															  vFileScreens,
        															  vH_Res,
        															  vV_Res,
        															  vH_Img,
        															  vV_Img);
        		vPageInfo.put("Page", vPage_Num);
        		vPageInfo.put("Seps", vSepInfo);
        		vPageInfo.put("IdOnPlate", vIdOnPlate);
    		}
    	}
    }
    
    /**
     * Create a SepInfo = Vector of Map/plane - from file info.
     */
    private static Vector		FileInfoInks2RipResultInks(BG_TUInt32	aPageNum,
															 BG_TURL		aFileURL,
															 Vector		aFileInks,
															 Vector		aFileScreens,
															 Double		aResolution,
															 Double		aV_Res,
															 Double		aH_Img,
															 Double		aV_Img)
	{
    	// One separation is built, with SepNames holding just the file URL, which scanSep later
    	// compares with the input, and Inks holding a single plane table.
    	Vector	vSepInfo	= new Vector(4);
    	Hashtable	aMapMap		= new Hashtable(4);
    	Vector	vSepNames	= new Vector(4);
    		vSepNames.addElement(aFileURL);
    	Hashtable	vPlaneMap	= new Hashtable(8);
    	Vector	vPlaneVector= new Vector(4);
    		vPlaneVector.addElement(vPlaneMap);
    	
		aMapMap.put("SepNames", vSepNames);
    	aMapMap.put("Inks", vPlaneVector);
    	
		if (aResolution != null)
			aMapMap.put("Resolution", aResolution);
		// sizes scaled by 10000
		if (aH_Img != null && aV_Img != null) {
			// Sizes are stored times 10000, e.g. 12.5 becomes 125000.0; FillWithPlateInfo divides
			// the dimension it gets back by 10000.
			aMapMap.put("HSize", new Double(aH_Img.doubleValue() * 10000.0));
			aMapMap.put("VSize", new Double(aV_Img.doubleValue() * 10000.0));
		}
		
		Hashtable	aFirstInk		= null;
		Hashtable	aFirstScreen	= null;
		
		if (aFileInks != null && aFileInks.size() > 0)
			aFirstInk	= (Hashtable) aFileInks.elementAt(0);
		if (aFileScreens != null && aFileScreens.size() > 0)
			aFirstScreen	= (Hashtable) aFileScreens.elementAt(0);
		
    	// Only the first ink and the first screen of the file are used; any further entries are
    	// ignored.
    	if (aFirstInk != null) {
			Object		vValue	= aFirstInk.get("Type");
			
			// The ink's book, stored as "Type", becomes the plane's "Group", and its chosen colour
			// becomes "Name".
			if (vValue != null)
				vPlaneMap.put("Group", vValue);
			vValue	= aFirstInk.get("Color");
			if (vValue != null)
				vPlaneMap.put("Name", vValue);
			// Only the colour components present in the ink are copied; XMP process inks carry C,
			// M, Y, K and other inks may carry R, G, B.
			String[]	vPlanes		= {"R", "G", "B", "C", "M", "Y", "K"};
			
			for (int i = 0; i < vPlanes.length; i++) {
				vValue	= aFirstInk.get(vPlanes[i]);
				
				if (vValue != null)
					vPlaneMap.put(vPlanes[i], vValue);
			}
		}
    	// Screen fields are renamed for the plane: DotShape to "Dot", Angle to "UsedAng",
    	// Frequency to "UsedLPI".
    	if (aFirstScreen != null) {
			Object		vValue	= aFirstScreen.get("DotShape");
			
			if (vValue != null)
				vPlaneMap.put("Dot", vValue);
			
			vValue	= aFirstScreen.get("Angle");
			if (vValue != null)
				vPlaneMap.put("UsedAng", vValue);
			vValue	= aFirstScreen.get("Frequency");
			if (vValue != null)
				vPlaneMap.put("UsedLPI", vValue);
		}
		
		vSepInfo.addElement(aMapMap);
		
		return vSepInfo;
    }

    /**
     * Simply submit the job JDF to the controller.
     * 
     * @param JDFDoc JDF to be submited.
     * @param AT_TTicket the ticket.  Its results record the submission.
     * @param Object[] the controller URL and the device name.
     */
    protected int SubmitTowardsJDFController(JDFDoc aJDFDoc, AT_TTicket aTic, Object[] aResources) throws Exception {
        // rv stays 2 unless a queue entry id comes back; every earlier failure adds an error
        // message, except a null submit response, which was already logged.
        int     rv      = 2;
        URL		vController	= null;
        String	vDevice		= null;
        
        // The array is read as [controller URL, device name]; a null array leaves both null and
        // leads to the error branch.
        if (aResources != null) {
        	vController	= (URL) aResources[0];
        	vDevice		= (String) aResources[1];
        }
        if (vController != null && !vController.toString().equals("http://") && !this.Canceled()) {
	        File    vJDFFile    = null;
	        
	        // The JDF is written to a short-term file first, because the controller is sent a
	        // reference to that file rather than the document.
	        vJDFFile    = this.LogJDFDoc(aJDFDoc);
	        if (vJDFFile != null && !this.Canceled()) {
	            try {
	            	this.SetStage("JDF file submission");
	            } catch (Exception ex) {
	            	//	Never mind
	            }
	            
	            // Address on which the controller returns the final JMF
	            URL    vReturnJMF = null;
	            
	            // The final return JMF comes back to the "/Return/" call-back address built for
	            // this task.
	            vReturnJMF = this.GetJMFReturnQueueEntryAddr(F2J_TBaseTask.sCallBackRet, "AuditJDF");
	            if (vReturnJMF != null && !this.Canceled()) {
	                Hashtable   vTicRes = aTic.Results();
	                JDFDoc      vResponse = null;
	                
	                // Controller, return address and device are recorded in the results before
	                // submitting, so they are present even if the submission fails.
	                vTicRes.put("JMFController", vController.toString());
	                vTicRes.put(F2J_TBaseTask.sReturnAddr, vReturnJMF.toString());
	                vTicRes.put("dev", vDevice);
	                
	                // A null response, from any failure inside SubmitQueueEntry, leaves rv at 2.
	                vResponse = this.SubmitQueueEntry(vController, vDevice, vJDFFile, vReturnJMF);
	                if (vResponse != null && !this.Canceled()) {
	                	String    qe_id  = null;
	                	
	                	try {
	                		this.SetStage("JDF file submitted");
	                	} catch (Exception ex) {
	                		//	Never mind
	                	}
	                	qe_id	= this.ParseSubmitResponse(vResponse);
	                	if (qe_id != null) {
	                		vTicRes.put("QueueEntry", qe_id);
	                		// 127 is returned when the task keeps awaiting exposure, otherwise 0.
	                		rv	= this.iFPHEnabled ? 127: 0;
		            		this.AddMessage("INFO",
		            						"is.inf.rqeid",
		            						Frip2JDFTask.TimeStr(),
		            						qe_id);
	                		if (this.iFPHEnabled) {
	                			try {
	                				this.SetStage("awaiting exposure");
	                			} catch (Exception ex) {
	                				//	Never mind
	                			}
	                		}
	                    }
	                    else {
		            		this.AddMessage("ERROR", "is.err.rqeid", vController.toString());
	                    }
	                }
	            }
	            else {
            		this.AddMessage("ERROR", "is.err.retjmf");
	            }
	        }
	        else {
        		this.AddMessage("ERROR", "is.err.writejdf");
	        }
        }
        else {
        	// Both messages are added, so the log shows the device and the controller value,
        	// printed as "null" when absent.
        	this.AddMessage("ERROR", "is.err.qnosubm", vDevice);
    		this.AddMessage("ERROR", "is.err.jmfctrl", String.valueOf(vController));
        }
        
        return rv;
    }
    
    /**
     * Create a plate handling event, fill with generic information and return for
     * event specific completion.
     */
    protected Hashtable	CreatePlateHandlingEvent(String aEventType, AT_TTicket aTic) {
    	// Returns a new, partly filled table; callers add event-specific entries and then pass it
    	// to BroadcastPlateHandlingEvent.
    	Hashtable	vHandlingContext	= new Hashtable(10);
		
		vHandlingContext.put("PlateHandling", Boolean.TRUE);
		vHandlingContext.put("Source", "Frip2JDF");
		vHandlingContext.put("Operation", aEventType);
		if (aTic != null) {
			vHandlingContext.put("TaskID", aTic.TaskID());
			String	vRefValue	= aTic.GetWFID();
			if (vRefValue != null)
				vHandlingContext.put("WFID", vRefValue);
			vRefValue	= aTic.JID();
			if (vRefValue != null)
				vHandlingContext.put("JID", vRefValue);
		}
		
		return vHandlingContext;
    }    
    
    /**
     * Passes a plate handling event to the plate handling listener, if any.
     */
    protected void	BroadcastPlateHandlingEvent(Hashtable aPlateHandlingEvent)
	{
    	// Without a listener the event is silently dropped.
    	if (this.iPlateHandlingListener != null)
    		this.iPlateHandlingListener.HandleEvent(aPlateHandlingEvent);
    }    
    
    /**
     * Write the JDF doc to the task's log directory.
     */
    private File LogJDFDoc(JDFDoc aJDFDoc) {
        File    vJDFFile    = null;
        
        try {
            // The JDF goes to a short-term file ending in "_imagesetting.jdf". On any failure the
            // cause is logged and null is returned, which SubmitTowardsJDFController reports as a
            // write error.
            BG_TURL vJDFURL    = this.ShortTermFile("_imagesetting.jdf");
            File    vLocalJDFFile   = new File(vJDFURL.LocalName());
            
            this.AddMessage("INFO", "is.inf.logjdf", vJDFURL.toString2());
            aJDFDoc.write2File(vLocalJDFFile.getCanonicalPath(), 2);
            vJDFFile    = vLocalJDFFile;
        }
        catch (Exception e) {
            try {
                this.Log(e);
            }
            catch (Exception ex) {
                //  Never mind
            }
        }
        
        return vJDFFile;
    }

    /**
     * Adds to the JDF document a query for the events of this task, with a
     * subscription to the progress call-back address.
     */
    private void AddTaskInterestSubscription(JDFDoc aJDFDoc) {
        // The JDF's NodeInfo gets an Events query identified by the task id, filtered on job part
        // id equal to the task id, and subscribed to the "/Signal/" progress address. Any failure,
        // including a null address, is only logged.
        try {
            JDFQuery   vQuery = (JDFQuery) aJDFDoc.getJDFRoot().getCreateNodeInfo().appendJMF()
            		.appendMessageElement(JDFMessage.EnumFamily.Query, JDFMessage.EnumType.Events);
            vQuery.setID(this.TaskID());
            vQuery.appendNotificationFilter().setJobPartID(this.TaskID());
            
            URL vProgressAddr	= this.GetJMFReturnQueueEntryAddr(F2J_TBaseTask.sCallBackSig, "ProgresNotification");
            
            vQuery.appendSubscription().setURL(vProgressAddr.toString());
        }
        catch (Exception e) {
            try {
                this.Log(e);
            }
            catch (Exception ex) {
                //  Never mind
            }
        }
    }
    
    /**
     * Returns the controler return queue entry address.
     */
    private URL	GetJMFReturnQueueEntryAddr(String	aCallBack, String aCallBackName) {
    	URL	rv	= null;
    	
        try {
            // The address is the JMF web address plus call-back path, a fixed segment, the
            // call-back name and the task id, e.g. <web
            // address>/Return/Frip2JDF/AuditJDF?taskid=<task id>. A null web interface or a
            // malformed result is logged and yields null.
            URL vWebPartJMFAddr	= this.iJMFWebInterface.GetWebAddress("JDFP", "JMF");
            String	vQuery			= aCallBack +
            							  "Frip2JDF/" + aCallBackName +
            							  "?" +
            							  "taskid=" + this.TaskID();
            rv	= new URL(vWebPartJMFAddr.toString() + vQuery);
        }
        catch (Exception e) {
            try {
                this.Log(e);
            }
            catch (Exception ex) {
                //  Never mind
            }
        }
        
        return rv;
    }
    
    /**
     * Perform a submit query to JMF controller.  Submit the file, by reference,
     * and wait for confirmation.
     */
    private JDFDoc SubmitQueueEntry(URL aJMFController,
    								String aResourceID,
    								File aJDFFile,
    								URL		aReturnJMFAddr) {
    	JDFDoc		rv	= null;
    	
        try {
            this.AddMessage("INFO", "is.inf.sqe", aJMFController.toString());
            this.Log("device   :" + aResourceID + "\n");
            this.Log("JDFFile  :" + aJDFFile + "\n");
            this.Log("ReturnJMF:" + aReturnJMFAddr + "\n");
            // The sender submits the queue entry to the controller by file reference and returns
            // the response; any exception is logged and null returned.
            JMFSender vJMFSender    = new JMFSender(aJMFController);
            
            rv	= vJMFSender.SubmitQueueEntry(aResourceID, aJDFFile, aReturnJMFAddr);
        }
        catch (Exception e) {
            try {
                this.Log(e);
            }
            catch (Exception ex) {
                //  Never mind
            }
        }
        
        return rv;
    }
    
    /**
     * Extracts the queue entry id from a submit response.
     */
    private String ParseSubmitResponse(JDFDoc aJMFSubmitResponse) {
    	String	rv	= null;
    	
        try {
            // Only the first queue entry of the response is read; a missing response or entry
            // throws or gives null and ends in the dump below.
            JDFQueueEntry  vQE = aJMFSubmitResponse.getJMFRoot().getResponse().getQueueEntry(0);
            
            if (vQE != null) {
            	rv	= vQE.getQueueEntryID();
            }
        }
        catch (Exception e) {
            try {
                this.Log(e);
            }
            catch (Exception ex) {
                //  Never mind
            }
        }
    	
        // When no id was found, the whole response is written to the log to help diagnose the
        // failed submit.
        if (rv == null) {
        	try {
				this.Log("\nProblem occured on JMF Submit.");
				this.Log("\n");
				this.Log(aJMFSubmitResponse.write2String(2));
				this.Log("\n\n");
        	}
        	catch (Exception ex) {
        		//  Never mind
        	}
        }
    	
        return rv;
    }
    
    /**
     * Update the ticket with final info.
     */
    public int HandleProcessedJDF(File aJDFFile, JDFPProcess aAlreadyLoadedImpl) throws Exception
    {
    	// Status codes: Completed gives 0, Aborted gives 5, and any other status or an unloadable
    	// file leaves 3.
    	int		rv	= 3;
    	JDFPImageSetting vImpl	= (JDFPImageSetting)  aAlreadyLoadedImpl;
    	
    	// A process already loaded by the caller is reused; otherwise the file is loaded through
    	// the JDF environment, which must then be set.
    	if (vImpl == null)
    		vImpl	= (JDFPImageSetting)  this.iJDFEnv.MakeProcess(aJDFFile);
    	if (vImpl != null) {
    		// InitProcess runs before GetStatus, which reads the final node status of the loaded
    		// process.
    		vImpl.InitProcess();
    		JDFElement.EnumNodeStatus	vFinalStatus	= vImpl.GetStatus();
    		if (JDFElement.EnumNodeStatus.Completed.equals(vFinalStatus)) {
    			rv	= 0;
    			
        		Hashtable	vPlateInfo	= null;
        		
        		try {
        			// Failure to collect audit comments is only logged; the plate id below can
        			// still be stored on its own.
        			vPlateInfo	= vImpl.CollectAuditComments();
        		}
        		catch (Throwable e) {
        			try {
        				this.Log(e);
        			}
        			catch (Exception ex) {
        				//  Never mind
        			}
        		}
        		String	vIdOnPlate	= vImpl.GetIdOnPlate();
        		if (vIdOnPlate != null) {
        			if (vPlateInfo == null)
        				vPlateInfo	= new Hashtable(2);
        			// The plate id is added under "Plate.IdOnPlate", creating the table when no
        			// audit comments were found.
        			vPlateInfo.put("Plate.IdOnPlate", vIdOnPlate);
        		}
        		
        		// Only a non-empty table is stored, and it replaces any earlier "PlateInfo" in
        		// this task's ticket results.
        		if (vPlateInfo != null && vPlateInfo.size() > 0) {
	        		Hashtable	vTicRes	= this.iTic.Results();
	        		
	        		vTicRes.put("PlateInfo", vPlateInfo);
        		}
    		}
    		else if (JDFElement.EnumNodeStatus.Aborted.equals(vFinalStatus)) {
    			rv	= 5;
    			
        		try {
        			// For an aborted job the audit pool is written to the log so the cause can be
        			// read there.
        			JDFAuditPool	vAuditPool	= vImpl.getNode().getAuditPool();
        			
        			this.Log("\nPlease check the AuditPool:\n");
        			this.Log(JDF_TUtl.Node2String(vAuditPool));
        			this.Log("\n");
        		}
        		catch (Throwable e) {
        			try {
        				this.Log(e);
        			}
        			catch (Exception ex) {
        				//  Never mind
        			}
        		}
    		}
    	}
    	else {
    		this.AddMessage("ERROR","is.err.readf",""+aJDFFile);
    	}

    	return rv;
    }
    
    /**
     * Update the ticket with final info.
     */
    int	HandleImageFINDetected(Hashtable	aFINInfo)
    {
    	// Always returns 0; non-empty info replaces whatever "PlateInfo" the ticket results held,
    	// including an entry from HandleProcessedJDF.
    	int		rv	= 0;
    	
    	if (aFINInfo != null && aFINInfo.size() > 0) {
    		Hashtable	vTicRes	= this.iTic.Results();
    		
    		vTicRes.put("PlateInfo", aFINInfo);
    	}
    	return rv;
    }
    
    /**
     * Produce JDF.  Various sources of info, extended.
     * 
     * @param      AT_TTicket    the ticket
     * 
     * @return     JDFDoc     the JDF
     */
    public JDFDoc ProduceJDF(AT_TTicket aTic) throws Exception {
        JDFDoc			vJDFDoc	= null;
        
        try {
            // Without a JDF environment nothing is built and null is returned after a log line.
            if (this.iJDFEnv != null) {
            	String		vAuthor		= this.GetDocAuthor(aTic);
            	// The temporary results put by ProduceAndHandleJDF are required; without them
            	// plate lookup fails, the exception is logged and null is returned for a single
            	// input.
            	Hashtable	vRips		= (Hashtable) aTic.TaskInfo().get(F2J_TBaseTask.sTempFripResults);
            	Vector		vInputs		= aTic.Inputs();
            	
            	// No inputs throws, which the catch below logs, so null is returned.
            	if (vInputs.size() <= 0) {
            		throw new Exception("No input file.");
            	}
            	else if (vInputs.size() == 1) {
                	// A single input is filled straight from the template file, with an empty
                	// separation postfix.
                	BG_TURL		vInputURL	= (BG_TURL) vInputs.elementAt(0);
                	JDFPImageSetting	vJDFProcess	= this.MakeImageSettingProcess(this.iJDFEnv);
                	
                    if (vJDFProcess != null) {
                    	vJDFProcess.iAuthor	= vAuthor;
                    	this.TaskInfo2ImageSetting(vJDFProcess, aTic, vInputURL, "", vRips);
                    	vJDFDoc	= vJDFProcess.getJDFDoc();
                    }
                    else
                    	this.Log("Problem with JDF Process creation.\n");
            	}
            	else {
            		// For several inputs the template is read once as text and one process per
            		// input is built from it, each nested under a ProcessGroup root.
            		String		vTemplateImageSetting	= this.MakeImageSettingTemplString();
            		
            		if (vTemplateImageSetting != null) {
            			try {
            				this.AddMessage("INFO", "is.inf.mkprgrp");
            			}
            			catch (Throwable e) {
            				//  Never mind
            			}
            			vJDFDoc	= this.MakeJDFDoc(JDFNode.EnumType.ProcessGroup);
	                	JDFNode		vRoot		= vJDFDoc.getJDFRoot();
	                	ArrayList	vUniqJobs	= new ArrayList(4);
	                	
                		for (int i = 0; i < vInputs.size(); i++) {
                			// Postfixes count from 1: the third input gets "_sep3", which replaces
                			// "_sep01" in its copy of the template and is appended to its ids.
                			String	vSepPostFix	= "_sep" + (i + 1);
                			
                        	JDFPImageSetting	vJDFProcess	= this.MakeImageSettingProcess(this.iJDFEnv, vTemplateImageSetting, vSepPostFix);
                        	
                        	vJDFProcess.SetUniqIDPostFix(vSepPostFix);
                        	vJDFProcess.iAuthor	= vAuthor;
                        	this.TaskInfo2ImageSetting(vJDFProcess, aTic, (BG_TURL) vInputs.elementAt(i), vSepPostFix, vRips);
                        	// Each process is merged into a new ImageSetting child of the group
                        	// root.
                        	vRoot.addJDFNode(JDFNode.EnumType.ImageSetting).mergeNode(vJDFProcess.getNode(), false);
                        	String		vJobId		= vJDFProcess.getNode().getJobID(false);
                        	// Distinct non-empty job ids are collected so the root gets a job id
                        	// only when every process agrees on exactly one: two children with
                        	// "J42" set it, "J42" and "J43" leave it unset.
                        	if (vJobId != null && vJobId.length() > 0 && !vUniqJobs.contains(vJobId))
                        		vUniqJobs.add(vJobId);
                    	}
                		if (vUniqJobs.size() == 1)
                			vRoot.setJobID((String)vUniqJobs.get(0));
            		}
            	}
            }
            else
            	this.Log("Problem with JDF environment\n");
        } catch (Exception e) {
            try {
                this.Log(e);
            }
            catch (Exception ex) {
                //  Never mind
            }
        }
        
        return vJDFDoc;
    }
    
    /**
     * Make JDFDoc.
     */
    protected JDFDoc MakeJDFDoc(JDFNode.EnumType aType) {
    	// The new root is of the given type, marked Ready, and declares the "eg" namespace prefix
    	// for extension elements.
    	JDFDoc	vJDFDoc	= new JDFDoc("JDF");
		JDFNode	vJDFRoot	= vJDFDoc.getJDFRoot();
		
		vJDFRoot.setType(aType);
		vJDFRoot.setStatus(JDFElement.EnumNodeStatus.Ready);
		vJDFRoot.addNameSpace("eg", F2J_TBaseTask.sEGURI);
		
		return vJDFDoc;
    }
    
    /**
     * Reads the template file as a string.
     */
    private String MakeImageSettingTemplString() {
    	// The template is read as UTF-8 text. A missing file is logged and gives null, so
    	// ProduceJDF builds nothing for several inputs.
    	String	vTemplate	= null;
    	
        try {
            File    vTemplateFile   = this.getTemplateFile();
	        
            if (vTemplateFile.exists()) {
	        	vTemplate	= JDF_TUtl.File2String(vTemplateFile, "UTF-8");
            }
            else
            	throw new Exception("Template file not found. " + vTemplateFile);
        }
        catch (Exception e) {
            try {
                this.Log(e);
            }
            catch (Exception ex) {
                //  Never mind
            }
        }
        
        return vTemplate;
    }
    
    /**
     * Make process.
     */
    private JDFPImageSetting MakeImageSettingProcess(JDF_TMiscFactory factory) {
        // The template is loaded from the file through the factory and cast to an image-setting
        // process; a missing file or failure is logged and gives null.
        JDFPImageSetting  vImpl  = null;
        
        try {
            File    vTemplateFile   = this.getTemplateFile();
	        
	        this.Log("Using template: " + vTemplateFile + "\n");
            if (vTemplateFile.exists())
		        vImpl    = (JDFPImageSetting) factory.MakeProcess(vTemplateFile);
            else
            	throw new Exception("Template file not found. " + vTemplateFile);
        }
        catch (Exception e) {
            try {
                this.Log(e);
            }
            catch (Exception ex) {
                //  Never mind
            }
        }
        
        return vImpl;
    }
    
    /**
     * Make process from the template string, with the separation post-fix applied.
     */
    private JDFPImageSetting MakeImageSettingProcess(JDF_TMiscFactory factory,
    										   String	   aTemplateImageSettingStr,
    										   String	   aSepPostFix)
    {
        JDFPImageSetting  vImpl    = null;
        
        try {
	        // String.replace replaces every occurrence of "_sep01" in the template text, so every
	        // id it appears in gets this input's postfix.
	        vImpl    = (JDFPImageSetting)  factory.MakeProcess(aTemplateImageSettingStr.replace("_sep01", aSepPostFix));
        }
        catch (Exception e) {
            try {
                this.Log(e);
            }
            catch (Exception ex) {
                //  Never mind
            }
        }
        
        return vImpl;
    }
    
    /**
     * File of the template.
     */
    private File getTemplateFile() {
        // Null when no base path is known; callers then fail on exists(), which their catch logs.
        File    vTemplateFile    = this.getRelFile("templates", "imagesettingCDI_template.jdf");
        
        return vTemplateFile;
    }
    
    /**
     * Returns the author to be used for the DOC.
     */
    private String GetDocAuthor(AT_TTicket aTic) {
    	// The device comes from results stored by a previous task under the same key as
    	// sResultsKey. With a device, the author becomes a fixed prefix plus the RIP kernel
    	// version read from configuration, or the device name if none is found; without one it is
    	// this class name.
    	Hashtable	vRips	= (Hashtable) aTic.TaskInfo().get("ResultsFromPreviousTask");
    	String	aDevice	= vRips != null ?
							 (String) vRips.get("Device"):
    						null;
    	String	vDev	= aDevice;
    	
    	if (aDevice != null) {
    		try {
    			String	vKernelVersion	= (String) this.GetCFSProxy().Get("Devices/Instances/" + aDevice + "/Rip/Config/FastRip/KernelVersion");
    			if (vKernelVersion != null)
    				vDev	= "FlexRip " + vKernelVersion;
    		}
    		catch (Exception e) {
    			try {
    				this.Log(e);
    			}
    			catch (Exception ex) {
        			//  Never mind
    			}
    		}
    	}
    	else
    		vDev	= this.getClass().getName();
    	
    	return vDev;
    }

    /**
     * Fill with informations from singleton input file.
     */
    private void TaskInfo2ImageSetting(JDFPImageSetting aImpl,
    								   														AT_TTicket aTic,
    								   														BG_TURL aFileURL,
    								   														String aSepPostFix,
    								   														Hashtable aMap)
    														throws Exception
    {
    	// Ticket-level data is filled first, then the plate data from the RIP results, and only
    	// then does UpdateProcess apply the changes; a missing plate throws before UpdateProcess.
    	this.AddMessage("INFO", "is.inf.iniimgproc",aFileURL.FileName());
        this.TaskInfo2ImageSetting1(aImpl, aTic, aSepPostFix);
    	this.TaskInfo2ImageSetting2(aImpl, aFileURL, aMap, (Hashtable) aTic.TaskInfo().get("ResultsFromPreviousTask"));
    	aImpl.UpdateProcess();
    }
    
    /**
     * Fill with id, job info, priority, due date and plate parameters of the ticket.
     */
    private void TaskInfo2ImageSetting1(JDFPImageSetting aImpl, AT_TTicket aTic, String aSepPostFix) throws Exception {
    	try {
    		// The id is the task id plus the postfix, e.g. "T7" and "_sep2" give "T7_sep2"; if
    		// that fails the id is left empty.
    		String aNewID	= aTic.TaskID() + aSepPostFix;
    		
    		aImpl.iID	= aNewID;
    	} catch (Throwable e) {
    		aImpl.iID	= new String();
    	}
    	
    	// Job info runs before the due date logic because it sets the process due date from the
    	// job, which "<jobduedate/>" then reads back.
    	FillWithJobInfo(aImpl, aTic.JID(), aSepPostFix);
        
        Hashtable	vAuditLog	= aTic.Parameters();
        
    	try {
	        // A missing priority becomes "normal", and so does any failure, such as a non-String
	        // value.
	        String  vAFPriority = (String) vAuditLog.get("PriorityLevel");
	        if (vAFPriority == null)
	        	vAFPriority	= "normal";
	        aImpl.SetPriority(vAFPriority);
    	} catch (Throwable e) {
    		aImpl.SetPriority("normal");
    	}
        
        
        try {
	        Date	vDueTime	= null;
	        // "other" takes the Date under "DueAsTime"; a spec containing "<jobduedate/>" takes
	        // the job's due date. A missing spec or value falls back to the same time tomorrow, so
	        // "other" without DueAsTime also gives now plus one day.
	        String  vDueSpec	= (String) vAuditLog.get("DueSpec");
	        if (vDueSpec != null) {
	        	if (F2J_TBaseTask.sDue_Other.equals(vDueSpec)) {
	        		vDueTime	= (Date) vAuditLog.get("DueAsTime");
	        	}
	        	else if (vDueSpec.indexOf(F2J_TBaseTask.sDue_JobDueDate) >= 0) {
	        		vDueTime	= aImpl.GetDueDate();
	        	}
	        }
	        if (vDueTime == null) {// default: one day from now
	        	Calendar	vDawn	= Calendar.getInstance();
	        	vDawn.add(Calendar.DATE, 1);
	        	vDueTime	= vDawn.getTime();
	        }
	        aImpl.SetDueDate(vDueTime);
        }
        catch (Exception e)
        {
            try {
                this.Log(e);
            }
            catch (Throwable ex) {
                //  Never mind
            }
        }
        
    	// Plate parameters are Strings from the ticket parameters; each is applied only when
    	// present, after smart-name resolution.
    	String	vPlateBrand1Manuf	= (String) vAuditLog.get("Plate.Manufacturer");
    	String	vPlateBrand1Brand	= (String) vAuditLog.get("Plate.Brand");
    	String	vPlateBrand1Tech	= (String) vAuditLog.get("Plate.Technology");
    	String	vReliefThickness	= (String) vAuditLog.get("Plate.ReliefThickness");
    	String	vPlateMediaType		= (String) vAuditLog.get("Plate.MediaType");
    	String	vPlateThickness		= (String) vAuditLog.get("Plate.Thickness");
    	String	vPlateBrand1SizeH	= (String) vAuditLog.get("Plate.Height");
    	String	vPlateBrand1SizeW	= (String) vAuditLog.get("Plate.Circum");
    	
    	if (vPlateBrand1Tech != null)
    		aImpl.SetPlateTechnology(this.ResolveParam(vPlateBrand1Tech));
    	if (vReliefThickness != null)
    		aImpl.SetReliefThickness(this.ResolveParam(vReliefThickness));
    	if (vPlateMediaType != null)
    		aImpl.SetMediaType(this.ResolveParam(vPlateMediaType));
    	if (vPlateThickness != null)
    		aImpl.SetThickness(this.ResolveParam(vPlateThickness));
    	if (vPlateBrand1Manuf != null)
    		aImpl.SetManufacturer(this.ResolveParam(vPlateBrand1Manuf));
    	// The brand must resolve fully; otherwise an error is added and the exception ends the
    	// fill, so ProduceJDF returns no document.
    	if (vPlateBrand1Brand != null) {
    		String	vResolvedBrand	= this.ResolveParam(vPlateBrand1Brand);
    		if (!this.GetTName().WasFullyResolved(vResolvedBrand, vPlateBrand1Brand)) {
    			this.AddMessage("ERROR","is.err.pltype",vResolvedBrand);
					throw new Exception ("Problem resolving type of plate to use:" + vResolvedBrand);
    		}
    		aImpl.SetBrand(vResolvedBrand);
    	}
    	// The plate dimension is set only when both height and circumference are given, and these
    	// two values are passed without resolution.
    	if (vPlateBrand1SizeH != null && vPlateBrand1SizeW != null)
    		aImpl.SetDimensionMM(vPlateBrand1SizeH, vPlateBrand1SizeW);
    }
    
    /**
     * Try to resolve a name.
     * Returns the given param, as-is, if it is already fully resolved.
     */
    private String	ResolveParam(String	aPossiblySmartName) {
    	// Only names that are not already fully resolved go through smart-name resolution; others
    	// come back unchanged.
    	String	rv	= aPossiblySmartName;
    	
    	if (!T_TName.IsFullyResolved(aPossiblySmartName))
    		rv	= this.ResolveSmartNames(aPossiblySmartName);
    	
    	return rv;
    }
    
    /**
     * Fill with plate info of the input file, found in the RIP results.
     */
    private void TaskInfo2ImageSetting2(JDFPImageSetting aImpl,
    									BG_TURL aFileURL,
    									Hashtable aRips,
    									Hashtable aProc)
    							throws Exception
    {
		// The configuration comes from the previous task's results under "Conf", or null when
		// there are none.
		aImpl.SetEGConf((aProc != null) ? (String) aProc.get("Conf"):null);
		// A plate matching the input file must exist in the RIP results; otherwise the exception
		// aborts filling this process.
		PlateInfo	vPlateToUse	= this.PreFlightPlateInfo(aFileURL, aRips);
    	if (vPlateToUse != null)
    		this.FillWithPlateInfo(aImpl, vPlateToUse);
    	else
    		throw new Exception("No plate found matching input file.");
    }
    
    /**
     * Finds the plate info of the given file in the RIP results.
     */
    private PlateInfo	PreFlightPlateInfo(BG_TURL		aFileURL,
    											  Hashtable 	aRips)
    						throws Exception
    {
		PlateInfo	vPlateToUse	= null;
		// Pages are scanned in order and the first matching plate wins; null aRips throws here.
		Vector	vPages	= (Vector) aRips.get("Pages");
		
		if (vPages != null) {
			for (int i = 0; vPlateToUse == null && i < vPages.size(); i++) {
				Hashtable	vPage_Map	= (Hashtable) vPages.elementAt(i);
				
				vPlateToUse	= this.scanPage(vPage_Map, aFileURL);
			}
		}
		
		return vPlateToUse;
    }
    
    /**
     * Fill with job and customer info.
     */
    private void FillWithJobInfo(JDFPImageSetting aImpl,
    							 String 		  			aJobID,
    							 String		  			aSepPostFix)
    {
    	// Job and customer data come from the J proxy; lookup failures are logged and leave the
    	// defaults below.
    	J_TJobWrapper	vDAL_JobWrapper= null;
    	J_TCustomerWrapper	vDAL_CustomerWrapper	= null;
    	
    	if (aJobID != null) {
	    	J_TProxy	vDAL	= null;
	    	
	    	try {
	    		vDAL	= this.GetJProxy();
	    		vDAL_JobWrapper	= vDAL.GetJob(aJobID);
	    	} catch (Exception e) {
	    		try {
		    		this.Log(e);
	    		}
	    		catch (Exception ex) {
	    			//  Never mind
	    		}
	    	}
	    	if (vDAL_JobWrapper != null && vDAL_JobWrapper.getCustomer() != null) {
	    		try {
	    			vDAL_CustomerWrapper	= vDAL.GetCustomer(vDAL_JobWrapper.getCustomer());
	    		} catch (Exception e) {
		    		try {
			    		this.Log(e);
		    		}
		    		catch (Exception ex) {
		    			//  Never mind
		    		}
	    		}
	    	}
    	}
    	
    	// Defaults are set first, so with no job id or no job found the process gets empty strings
    	// and no due date.
    	aImpl.iJobID	= ""; // default
    	aImpl.iJobPartID= "";
    	aImpl.iJobDescription	= "";
    	aImpl.SetCustID("");
    	aImpl.SetCustName("");
    	aImpl.SetDueDate(null);
    	
    	if (vDAL_JobWrapper != null) {
        	// The order id becomes the JDF job id and the job name becomes the description name.
        	aImpl.iJobID    = vDAL_JobWrapper.getOrderId();
        	aImpl.iDescName    = vDAL_JobWrapper.getName();
        	
        	String	vTemp	= vDAL_JobWrapper.getSubOrderId();
        	
        	// The sub-order id gets the separation postfix, e.g. "S1" and "_sep2" give "S1_sep2",
        	// keeping job part ids distinct per input.
        	if (vTemp != null)
        		aImpl.iJobPartID	= vTemp + aSepPostFix;
        	
        	vTemp	= vDAL_JobWrapper.getDescription();
        	if (vTemp != null)
        		aImpl.iJobDescription	= vTemp;
        	
        	Date		vDueDate	= vDAL_JobWrapper.getDueDate();
        	
        	if (vDueDate != null)
        		aImpl.SetDueDate(vDueDate);
        	
        	vTemp	= vDAL_JobWrapper.getCustomer();
        	if (vTemp != null)
        		aImpl.SetCustID(vTemp);
        	if (vDAL_CustomerWrapper != null) {
        		vTemp	= vDAL_CustomerWrapper.getName();
	        	if (vTemp != null)
	        		aImpl.SetCustName(vTemp);
        	}
    	}
    }

    /**
     * Fill with plate info found from preflight info.
     */
    private void FillWithPlateInfo(JDFPImageSetting aImpl, PlateInfo aPlateToUse)
    		throws Exception {
    	
		// The plate image is referenced as a file URI of the local bitmap file.
		aImpl.SetPlateURL(BGTURL2FileRef(aPlateToUse.getBitMap()));
		
		Hashtable	vPlatingInfo	= new Hashtable(3);
		
		// The separation label joins group and ink name with a space, e.g. "process Cyan"; a
		// missing part appears as "null" in it.
		vPlatingInfo.put("Separation", aPlateToUse.getInkGroupName() + " " + aPlateToUse.getInkName());
    	if (aPlateToUse.getInkGroupName() != null)
    		vPlatingInfo.put("ColorBook", aPlateToUse.getInkGroupName());
    	if (aPlateToUse.getInkName() != null)
    		vPlatingInfo.put("ColorBookEntry", aPlateToUse.getInkName());
    	
		aImpl.SetPlatePartition(vPlatingInfo);
		
		// RGB is copied into a fixed three-element array, so missing values stay 0 and the source
		// must hold at most three values.
		double[]	vRGB	= new double[3];
		double[]	vRGBFile= aPlateToUse.getRGBValues();
		if (vRGBFile != null)
			for (int i = 0; i < vRGBFile.length; i++)
				vRGB[i]	= vRGBFile[i];
		aImpl.SetPlateRGB(vRGB);
		
		// CMYK is filled the same way into four slots, defaulting to 0.
		double[]	vCMYK	= new double[4];
		double[]	vCMYKFile= aPlateToUse.getCMYKValues();
		if (vCMYKFile != null)
			for (int i = 0; i < vCMYKFile.length; i++)
				vCMYK[i]	= vCMYKFile[i];
		aImpl.SetPlateCMYK(vCMYK);
    	
		Vector	vScreen		= new Vector(5);
		ArrayList	vFileScreen	= aPlateToUse.getScreenInfo();
    	if (vFileScreen != null)
    		for (Iterator vItr = vFileScreen.iterator(); vItr.hasNext(); ) {
    			ScreenInfo	vPS	= (ScreenInfo) vItr.next();
    			
    			vScreen.addElement(vPS.toHashtable());
    		}
    	aImpl.SetPlateScreen(vScreen);
    	
		// One resolution is used for both axes.
		double	vRes	= aPlateToUse.getResolution();
		aImpl.SetRess(vRes, vRes);// assuming square
    	
		// Offsets are set to zero and the center is cleared.
		aImpl.SetOffs(0.0, 0.0); // 0 offset
		
		aImpl.SetCenter(null);
		
		double[]	vFileSize	= aPlateToUse.getDimension();
    	if (vFileSize != null) {
    		// Dividing by 10000 undoes the scaling of FileInfoInks2RipResultInks: {1250000.0,
    		// 800000.0} gives "125.0 80.0".
    		double	vH	= vFileSize[0] / 10000.0;
    		double	vV	= vFileSize[1] / 10000.0;
    		String	vDim	= "" + vH + " " + vV;
    		
    		vDim	= vDim.replace(',', '.');// dot as decimal separator
        	aImpl.SetPlateFileSize(vDim);
    	}
    	
    	String	vIdOnPlate	= aPlateToUse.getIdOnPlate();
    	if (vIdOnPlate != null)
    		aImpl.SetIdOnPlate(vIdOnPlate);
    }
    
    /**
     * Fill depending on page structure.
     */
    private PlateInfo	scanPage(Hashtable aPage_Map, BG_TURL aMediaURL)
    											throws Exception
	{
    	// Returns null for a page without separations; an exception from one separation is logged
    	// and the next is tried.
    	Vector	vSeps	= (Vector) aPage_Map.get("Seps");
    	
		if (vSeps == null)
			return null;
		
		PlateInfo	vPlateToUse	= null;
		
		for (int i = 0; vPlateToUse == null && i < vSeps.size(); i++) {
			Hashtable	vSep_Map	= (Hashtable) vSeps.elementAt(i);
			
			try {
				vPlateToUse	= this.scanSep(vSep_Map, aMediaURL);
			}
			catch (Exception e) {
				try {
					this.Log(e);
				}
				catch (Exception ex) {
					//  Never mind
				}
			}
		}
		if (vPlateToUse != null) {
			// The plate id is kept per page, so the matched plate takes it from its page.
			vPlateToUse.setIdOnPlate((String)aPage_Map.get("IdOnPlate"));
			
		}
		
		return vPlateToUse;
	}
    
    /**
     * Fill depending on sep structure.
     */
    private PlateInfo	scanSep(Hashtable aSep_Map, BG_TURL aMediaURL)
    						throws Exception
	{
    	// A separation matches only if its first SepNames entry equals the media URL; a null media
    	// URL accepts any separation that has a bitmap.
    	Vector	vSepNames	= (Vector) aSep_Map.get("SepNames");
    	Object	aField		= vSepNames != null && vSepNames.size() > 0 ?
    								vSepNames.elementAt(0):
									null;
    	BG_TURL	vBitMap		= null;
    	
    	if (aField != null)
    		vBitMap		= (BG_TURL) aField;
    	if (vBitMap == null)
    		return null;
    	if (aMediaURL != null && !aMediaURL.equals(vBitMap))
    		return null;
		// Resolution and sizes must be Doubles when present, as FileInfoInks2RipResultInks stores
		// them.
		Double	vRes	= (Double) aSep_Map.get("Resolution");
		Double	vSizeH	= (Double) aSep_Map.get("HSize");
		Double	vSizeV	= (Double) aSep_Map.get("VSize");
		PlateInfo	vPlateToUse	= new PlateInfo();
		
		vPlateToUse.setBitMap(vBitMap);
		if (vRes != null)
			vPlateToUse.setResolution(vRes);
		if (vSizeH != null && vSizeV != null)
			vPlateToUse.setDimension(vSizeH, vSizeV);
        
		aField	= aSep_Map.get("Inks");
		// Ink tables are parsed into the plate and then enriched, through CMS unless CMS calls are
		// skipped, in which case a null proxy is passed.
		if (aField != null & aField instanceof Vector) {
			TReporter	vReporter	= new F2J_TBaseTask.TReporter();
			Vector		vInksInfo	= (Vector) aField;
			CMS_TProxy	vCMSProxy	= null;
			
			vPlateToUse.ParseInksInfo(vInksInfo, vReporter);
			if (!this.sSkipCMSCalls)
				vCMSProxy	= this.GetCMSProxy();
			vPlateToUse.EnrichInksInfo(vInksInfo, vReporter, vCMSProxy);
		}
		
		return vPlateToUse;
	}
    
    /**
     * Returns the file URI of the local file of the given URL, or null.
     */
    protected static String BGTURL2FileRef(BG_TURL aFileURL) throws Exception {
    	// The local name is turned into an ASCII file URI; a null URL gives null.
    	String	rv	= null;
    	
    	if (aFileURL != null)
    		rv	= new File(aFileURL.LocalName(true)).toURI().toASCIIString();
    	
    	return rv;
    }
    
    //
    //	Inner classes
    //
    /**
     * Reports on XMP extraction and CMS consultation to the task log.
     */
    private class TReporter implements Observer {
        /**
         * Adapter that receives parse and CMS messages through the Observer interface and writes
         * them to the task log.
         */
        TReporter() {
        }
        
        /**
         * Catch message.
         * 
         * @param aOriginator the originator.
         * @param aMessage the message.
         */
        public void	update(Observable	aOriginator, Object	aMessage) {
            try {
                // Throwables are logged as such, and any other message as its text plus a newline;
                // logging failures, including a null message, are ignored.
                if (aMessage instanceof Throwable) {
                    F2J_TBaseTask.this.Log((Throwable) aMessage);
                }
                else
                    F2J_TBaseTask.this.Log(aMessage.toString() + "\n");
            }
            catch (Exception e) {
            }
        }
    }
}
