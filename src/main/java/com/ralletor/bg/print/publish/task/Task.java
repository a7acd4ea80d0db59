package com.ralletor.bg.print.publish.task;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskwrapper.TW_ENoLic;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskCanceled;
import com.ralletor.bg.core.server.taskwrapper.TW_ETicketNotDefined;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.templatenames.T_ENoSuchKeyException;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.UTL_TDateSelector;
import com.ralletor.bg.print.publish.utils.ConfigInstance;
import com.ralletor.bg.print.publish.utils.PUB_TConstants;
import com.ralletor.bg.print.publish.utils.PUB_TOutputContextDefinition;
import com.ralletor.bg.print.publish.utils.PUB_TUtils;
import com.ralletor.bg.print.publish.utils.WCRExceptions;
import com.ralletor.bg.print.publish.utils.WCRManageDocApprovalCaller;
import com.ralletor.bg.print.publish.utils.WCRResponseParser;
import com.ralletor.bg.print.publish.utils.WCRSession;
import com.dorviza.utl.crypto.secdc;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

public class Task extends TW_TTask {
	// Some private configuration settings
	private final static String sTempFolder = "temp";
	private final static String sTaskInputMetaData = "METADATA";
	// Keys to the hashtable produced by pyrout
	private static final String sInputsKey = "Inputs";
	private static final String sURLKey = "URL";
	private static final String sPagesInURLKey = "PagesInURL";
	private static final String sInfoKey = "Info";
	
	// Keys of the document data stored in the ticket results
	private static final String sStatus = "Status";
	private static final String sApprovals = "Approvals";
	private static final String sDocVersionID = "DocVersionID";
	private static final String sDocName = "Name";
	private static final String sHasAnnotations = "HasAnnotations";
	private static final String sOutputContextDefinitionName = "OutputContextDefinitionName";
	

	/*
	 * The manager provides the objects needed in the task
	 */
	private Manager iManager;

	/*
	 * The current accumulated status
	 */
	private int iStatus = 0;
	/*
	 * The current log level
	 * Statements with a level higher than this value are not logged
	 */
	private int iLogLevel = 0;
	
	/*
	 * Create an empty Task object
	 */
	public Task() {

	}

	public Task(AT_TTicket ticket) {
		super(ticket);
	}

	public Task(String arg1, String arg2){
		super(arg1, arg2);
	}

	public Task(String arg1){
		super(arg1);
	}

	Manager getManager() {
		return iManager;
	}

	void setManager(Manager manager) {
		this.iManager = manager;
	}

	// Helper class to display task progress correctly
	private static class ProgressInfo {
		
		// scale factor
		private double iScale = 1.0;
		// Progress of calling task at end of interval
		private double iMaxProgress = 0;
		
		// starting progress interval
		private ProgressInfo(double aScale,double aMaxProgress) {
			iScale = aScale;
			iMaxProgress = aMaxProgress;
		}
		
		private double getScale() {
			return iScale;
		}
		// progress is set to this value when interval is finished
		private double getMaxProgress() {
			return iMaxProgress;
		}
	}
	
	/*
	 * The progress of the publishing task is not determined by the progress of the
	 * subtask. Therefore Task calculates its own progress.
	 * Each stage is run in a progress interval; the progress reported inside
	 * an interval is scaled and added to the task progress.
	 */
	private ProgressInfo iProgressInfo = new ProgressInfo(100.0,100.0);
	// initialize task progress
	private double iProgress = 0;
 
	private Deque<ProgressInfo> iProgressStack = new LinkedList<ProgressInfo>();
	
	// Start a nested progress interval
	void startProgressInterval(double aScale,double aMaxIncrement) {
		// current level backup
		iProgressStack.push(iProgressInfo);
		// Each interval gets a share of its parent's range. From the start state (scale 100, max
		// 100, progress 0), startProgressInterval(1.0/4, 1) gives backup = min(0 + 0.25*100, 100)
		// = 25 and scale = 100*0.25/1 = 25, so addProgress(1.0) inside it moves progress from 0 to
		// 25 and no further.
		double backup = Math.min(iProgress + aScale*iProgressInfo.getScale(), iProgressInfo.getMaxProgress());
		double scale;
		// With aMaxIncrement 0 the whole share is added at once, and the child keeps the parent's
		// scale, capped at the new maximum. A nonzero aMaxIncrement spreads the share over that
		// many units of child progress instead.
		if (aMaxIncrement == 0) {
			// for display, restrict progress to main task top
			iProgress += (aScale*iProgressInfo.getScale());
			if (iProgress > iProgressInfo.getMaxProgress()) {
				iProgress = iProgressInfo.getMaxProgress();
			}
			progress((int)iProgress);
			scale = iProgressInfo.getScale();
		} else {
			scale = iProgressInfo.getScale()*aScale/aMaxIncrement;
		}
		iProgressInfo = new ProgressInfo(scale,backup);
	}
		
	// restore backup level
	void stopProgressInterval() {
		if (!iProgressStack.isEmpty()) {
			// Leaving an interval always jumps to its maximum, so a stage that reported too little
			// still ends at its full share. The push/pop pairing keeps nesting balanced; an
			// unmatched stop at top level is ignored.
			iProgress = iProgressInfo.getMaxProgress();
			progress((int)iProgress);
			iProgressInfo = iProgressStack.pop();
		}
	}
		
	void addProgress(double aProgress) {
        // for display, restrict progress to main task top
		iProgress += (aProgress*iProgressInfo.getScale());
		if (iProgress > iProgressInfo.getMaxProgress()) {
			iProgress = iProgressInfo.getMaxProgress();
		}
		progress((int)iProgress);
	}
	
	private void progress(int aProgress) {
		// After a cancel, progress, messages and logs go to standard output instead of the task
		// API.
		if (Canceled()) {
			System.out.println("Progress:"+aProgress);
		} else {
			SetProgress(aProgress);
		}		
	}
	
	// short hand for reporting errors
	void error(String aTag,Object...aArguments) {
		// Status ranks 0 (info), 1 (warning) and 2 (error); a warning never lowers an error.
		iStatus = 2;
		msg("ERROR", aTag, aArguments);
	}
	// short hand for reporting warnings
	void warn(String aTag,Object...aArguments) {
		if (iStatus != 2) {
			iStatus = 1;			
		}
		msg("WARNING", aTag, aArguments);
	}

	// short hand for reporting information
	void info(String aTag,Object...aArguments) {
		msg("INFO", aTag, aArguments);
	}
	
	// Print a message for end user
	// Format: severity, localized tag, optional format arguments
	private void msg(String aSeverity,String aTag,Object...aArguments) {
		if (Canceled()) {
			System.out.println(aSeverity+"-"+aTag);
		} else {
			AddMessage(aSeverity, aTag, aArguments);
		}
	}
	
	// base log level on TW properties
	private void setLogLevelFromTicket() {
		// Only log if enabled
		try {
			if (GetDebugFlag((byte)0)) {
				iLogLevel = (int)GetDebugLevel();
			} else {
				iLogLevel = 0;
			}
		} catch(TW_ETicketNotDefined ex) {
			throw new RuntimeException("Failed to retrieve DebugLevel from ticket",ex);
		}
		
		// A higher DebugLevel as System property takes precedence
		int globalLevel = Integer.getInteger("task.dbglevel", 0);
		if (globalLevel > iLogLevel) {
			iLogLevel = globalLevel;
		}
	}

	void log(int aLevel,String aMessage,Throwable t) {
		// Messages with a level above the current log level are dropped.
		if (aLevel <=iLogLevel) {
			if (Canceled()) {
				System.out.printf(aMessage);
			} else {
				String msg = String.format("%s:(%s)\nCaused by:",aMessage,t);
				Log(String.format("%1$tF %1$tT %2$s-%3$d-%4$s",new Date(),getClass().getSimpleName(),aLevel,msg));
				Log(t);
			}
		}
	}
	
	
	// For logging purposes
	void log(int aLevel,String aMessage,Object...aArguments) {
		if (aLevel <=iLogLevel) {
			if (Canceled()) {
				System.out.printf(aMessage,aArguments);
			} else {
				String msg = String.format(aMessage,aArguments);
				Log(String.format("%1$tF %1$tT %2$s-%3$d-%4$s",new Date(),getClass().getSimpleName(),aLevel,msg));
			}
		}
	}

	void log(Throwable t) {
		if (Canceled()) {
			System.out.println(t);
		} else {
			Log(t);
		}
	}
	
	// Check if approval is requested
	private boolean isApprovalRequired(AT_TTicket aTicket) {
		// Approval is requested unless the ticket sets RequestApproval to false.
		Boolean requestApproval = (Boolean)aTicket.Parameters().get("RequestApproval");
		if (requestApproval == null) {
			requestApproval = Boolean.TRUE;
		}
		return requestApproval;
	}
	
	private boolean isInWorkflowContext(AT_TTicket aTicket) {
		// A workflow context is present when the ticket has either an SWFT ID or a canvas ID.
		return ((aTicket.GetSWFTID()!=null) || (aTicket.GetCanvasId()!=null));
	}
	
	/*
	 * Check if pyrout is required.
	 */
	boolean isPyroutRequired(AT_TTicket aTicket,ConfigInstance aConfig) {
		AT_TTicket pyrout = (AT_TTicket)aTicket.Parameters().get("Pyrout");
		// No pyrout ticket means no output so no pyrout is required
		if (pyrout == null) {
			return false;
		}
		
		Hashtable params = pyrout.Parameters();
		// This check also writes to the Pyrout parameters. With a connector URL, pyramids are
		// switched off and download is switched on before the values are read below.
		if (aConfig.getConnectorURL() != null) {
			// When using the connector, no pyramid is created and download is enabled
			params.put("CreatePyramid",Boolean.FALSE);
			params.put("DownloadEnabled",Boolean.TRUE);
		}
		Boolean createPyramid = (Boolean)params.get("CreatePyramid");
		if (createPyramid == null) {
			createPyramid = Boolean.TRUE;
		}
		Boolean download = (Boolean)params.get("DownloadEnabled");
		Integer outputMode = (Integer)params.get("OutputMode");
		if (outputMode == null) {
			outputMode = PUB_TConstants.sOutputPDF;
		}
		
		// run pyrout if a pyramid is created or if the output will be pdf
		return createPyramid.booleanValue() || 
			(Boolean.TRUE.equals(download) && outputMode.equals(PUB_TConstants.sOutputPDF));
	}
	
	
	private WebCenterService getResolvedWebCenterService(AT_TTicket aTicket) throws FatalUnitException{
		Hashtable deliveryContact = (Hashtable)aTicket.Parameters().get("DeliveryContact");
		if (deliveryContact == null) {
			throw new RuntimeException("Ticket does not contain DeliveryContact");
		}
		String siteName = (String)deliveryContact.get("Engine");
		// A missing or empty Engine name is a plain RuntimeException. An Engine name that does not
		// match a configured service is reported to the user and ends the unit.
		if (siteName != null && siteName.length() > 0) {
			if (!T_TName.IsFullyResolved(siteName)) {
				siteName = resolve(siteName);
			}
			WebCenterService service = iManager.getWebCenterServiceByName(siteName);
			if (service == null) {
				log(0,"Unexisting WebCenter instance:"+siteName);
	    		error("publish.error.WebCenterInstanceNotConfigured",siteName);
				throw new FatalUnitException("Unexisting WebCenter Instance:"+siteName);
			}
			return service;
		} else {
			throw new RuntimeException("Invalid approval site " + siteName);
		}
	}
	
	/*
	 * Add this file to the results, or push this folder on the buffer for later expansion
	 */
	private void expandFile(File aFile,BG_TURL aURL,Stack<File> aBuffer,Vector<BG_TURL> aResult,boolean aJunkTemp) {
		if (!aFile.exists()) {
			log(0,aFile+" does not exist");
			return;
		}
		if (!aFile.canRead()) {
			log(0,aFile+" cannot be read");
			return;
		}
		// Hidden files and folders, and folders whose name starts with a dot, are skipped at any
		// level and only reported as info.
		if (aFile.isHidden()) {
			if (aFile.isDirectory()) {
				info("publish.msg.SkippingHiddenFolder", aFile.toString());
			} else {
				info("publish.msg.SkippingHiddenFile", aFile.toString());
			}			
		} else {
			// Scrap any folder starting with a '.'
			if (aFile.isDirectory()) {
				String name = aFile.getName();
				if (name.startsWith(".")) {
					info("publish.msg.SkippingFolder", aFile.toString());
				} else if ( aJunkTemp && name.equalsIgnoreCase(sTempFolder)) {
					info("publish.msg.SkippingFolder", aFile.toString());
				} else {
					// recursively add the content of this folder to the file list
					aBuffer.push(aFile);
				}
			} else if (aURL != null) {
				// Add the URL directly
				aResult.add(aURL);
			} else {
				BG_TURL url;
				try { 
					url = BG_TURL.LocalToBG_TURL(aFile.getPath());
				} catch(Exception ex){
					// should not occur
					throw new RuntimeException(ex);
				}
				aResult.add(url);
			}
		}	
	}
	
	/*
	 * Expand all folders in the initial input into a vector of files that will
	 * be ready for consumption by pyrout
	 * @param aFiles The initially specified input
	 * @return The files expanded
	 */
	private Vector<BG_TURL> expandFolders(Vector<BG_TURL> aFiles) {
		Stack<File> buffer = new Stack<File>();
		Vector<BG_TURL> retval = new Vector<BG_TURL>(aFiles.size());
		// First process the urls
		for (int i=0;i<aFiles.size();i++) {
			BG_TURL url = aFiles.elementAt(i);
			String path;
			try {
				path = url.LocalName();
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
			File file = new File(path);
			// Top-level inputs keep their given URL and are never dropped as "temp" folders;
			// folder contents found below are converted from local paths, and there "temp" folders
			// are skipped.
			expandFile(file, url, buffer, retval,false);
		}
		// Folders are expanded depth first from a stack, in the order File.list returns; a folder
		// whose listing returns null adds nothing.
		while (!buffer.empty()) {
			File file = buffer.pop();
			String[] contents = file.list();
			if (contents != null) {
				for (int i=0;i<contents.length;i++) {
					expandFile(new File(file,contents[i]), null, buffer, retval, true);	
				}
			}
		}
		return retval;
	}
	
	/*
	 * Run pyrout and wait for its completion
	 * @return The resulting pyrout ticket
	 */
	private AT_TTicket pyrout(AT_TTicket aTicket,Vector<BG_TURL> aFiles) throws Exception{
		AT_TTicket pyrout = (AT_TTicket)aTicket.Parameters().get("Pyrout");
		// clear cached output dir and name from previous run
		pyrout.TaskInfo().remove("OutputDir_TE");
		pyrout.TaskInfo().remove("OutputName_TE");
		pyrout.SetInputs(aFiles);
	
		T_TName name = GetTName();
		String jid = aTicket.JID();
		BG_TURL outputDir = null;
		// Without a job ID the job temp folder is not tried; the hidden folder in the job folder
		// is next, and the parent of the first input is used only when neither resolves.
		if ((jid != null) && (jid.length()>0)) {
			outputDir = name.ResolveAsURL("<jobtempurl/>/<shortid/>");
		}
		if (outputDir == null) {
			// If we do not have a job temp folder, create a hidden one in the job folder
			outputDir = name.ResolveAsURL("<joburl/>/.<shortid/>");
		}
		if (outputDir != null) {
			// The output folder is registered as a temporary file; the fallback input folder is
			// not.
			RegisterTempFile(outputDir, true);
		} else {
			// This is the last resort guess
			outputDir = aFiles.elementAt(0).Parent();
		}
		pyrout.SetOutputDir(outputDir);
		pyrout.SetOutputName("");
	
		// only enable debug mode for pyrout if debug flag is set
		pyrout.SetDebugLevel(GetDebugFlag((byte)1)?GetDebugLevel():0);
		// make sure debug level in parameters is same as in ticket
		pyrout.Parameters().put("DebugLevel", new BG_TUInt32(pyrout.DebugLevel()));
		// do not fail for non-graphic files
		pyrout.Parameters().put("FailForNonGraphicFile", Boolean.FALSE);
		if (! pyrout.Parameters().containsKey("WA_MAX_PATH")) {
                    pyrout.Parameters().put("WA_MAX_PATH", Boolean.TRUE);
                }
		pyrout.Parameters().put("PUBLISH", Boolean.TRUE);
		SetStage("publish.stage.pyrout");
		log(0,"Creating subtask for " + pyrout.TaskName());
		log(10,"pyrout ticket:",pyrout);
		AT_TTicket retval = LaunchSubTask(pyrout, true);
		int status = retval.ExecutionStatus();
		// Execution status 5 is treated as a cancel of the subtask and stops the task.
		if (status == 5) {
			throw new TW_ETaskCanceled("pyrout subtask was canceled");
		}
		log(0,"Completed LaunchSubTask for " + pyrout.TaskName() + " with exitstatus " +
				status);
		log(2,"When pyrout ran, pyrout ticket is now as follows:",retval);
		// Save it
		aTicket.Parameters().put("Pyrout", retval);
		return retval;
	
	}
	
	private Vector<Hashtable> createMetaDataFromFiles(Vector<BG_TURL> aFiles) {
		Vector<Hashtable> result = new Vector<Hashtable>(aFiles.size());
		for (int i=0;i<aFiles.size();i++) {
			// Add meta data
			Hashtable h = new Hashtable(1);
			Vector<BG_TURL> v = new Vector<BG_TURL>(1);
			BG_TURL url = aFiles.elementAt(i);
			v.add(url);
			h.put(sInputsKey, v);
			h.put(sDocName, url.FileName());
			result.add(h);
		}
		return result;
	}
	
	/*
	 * Expand the initial input and get a list of files to deliver to WebCenter
	 * @param aTicket The ticket
	 * @param aConfig The WebCenter configuration
	 * @return The files to include in the job that is send to WebCenter
	 */
	private Vector<Hashtable> prepareFiles(AT_TTicket aTicket,ConfigInstance aConfig) throws FatalUnitException {
		// Fix list of files
		Vector<BG_TURL> files = expandFolders(aTicket.Inputs());
		if (files == null || files.isEmpty()) {
			error("publish.msg.NoFilesSpecified");
			throw new FatalUnitException("No input files");
		}
		Vector<BG_TURL> outputs;
		Vector<Hashtable> metaData;
		if (isPyroutRequired(aTicket,aConfig)) {
			AT_TTicket status;
			try {
				status = pyrout(aTicket, files);
			} catch(TW_ETaskCanceled e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			int exitCode = status.ExecutionStatus();
			// The pyrout exit code can only raise the accumulated status. A code of 3 or more ends
			// the unit after the original inputs are published as output context.
			if (exitCode > iStatus) {
				iStatus = exitCode;
			}
			if (exitCode >= 3) {
				// To show the input context in case of fail
				TW_TTask.TW_TTaskOutput tto = new TW_TTask.TW_TTaskOutput();
				Iterator iterator = files.iterator();
				while(iterator.hasNext()) {
					tto.AddOutputFile((BG_TURL) iterator.next());
				}
				AddTaskOutputContext(tto);
				throw new FatalUnitException("pyrout failed");
			}
			// Replace list of files with list of processed files
			outputs = status.Outputs();
			// Pyrout's metadata list is expected to line up with its outputs by index.
			metaData = (Vector<Hashtable>) status.Results().get(sTaskInputMetaData);
		} else {
			outputs = files;
			metaData = createMetaDataFromFiles(outputs);
		}
		return files2documents(outputs, metaData);
	}

	private Vector getPages(BG_TURL aFile) {
		try {
			Hashtable req = new Hashtable(1);
			final String pages = "Pages";
			req.put(pages, BG_TAnyNull.sInstance);
			Hashtable res = GetFSProxy().Query(aFile, req);
			Object pagesO = res.get(pages);
			// A BG_TAnyNull answer means the page count is unknown, and null is returned. Any
			// other failure of the query is turned into a RuntimeException.
			if (pagesO.equals(BG_TAnyNull.sInstance)) {
				// Nr of pages could not be computed by fs proxy
				return null;
			}
			return (Vector)pagesO; 
		} catch (Exception e) {
			throw new RuntimeException("Could not determine number of pages for " + aFile,e);
		}
	}
	
	private Hashtable generateMetaDataFromDigitalFilm(BG_TURL aURL) {
		Hashtable result = new Hashtable(3);
		result.put(sURLKey, aURL);	
		
		Vector info = new Vector(1);
		// First Info is page info
		Vector pageAttributes = new Vector(1); // does not include url
		Hashtable attr = new Hashtable(); // this holds all attributes for an Info
		pageAttributes.addElement(attr);
		info.addElement(pageAttributes);
		result.put(sInfoKey, info);

		return result;
	}

	private Hashtable generateMetaDataFromURL(BG_TURL aURL) {
		Vector pages = getPages(aURL);
		Hashtable result = new Hashtable(3);
		result.put(sURLKey, aURL);
		Vector info;
		// For a multi-page file, Info holds one entry for each page after the first. A file with 4
		// pages stores all 4 under PagesInURL and 3 entries under Info. A single page, or an
		// unknown page count, gives exactly one Info entry.
		if ((pages != null) && (pages.size() > 1)) {
			result.put(sPagesInURLKey, pages);
			// create one data set per additional page
			info = new Vector(pages.size());
			// metadata is empty for additional pages
			for (int i=1; i<pages.size();i++) {
				Vector pageInfo = new Vector(1);
				Hashtable pageAttr = new Hashtable();
				pageInfo.addElement(pageAttr);
				info.addElement(pageInfo);	
			}
		} else {
			info = new Vector(1);
			Vector pageAttributes = new Vector(1); // does not include url
			Hashtable attr = new Hashtable(); // this holds all attributes for an Info
			pageAttributes.addElement(attr);
			info.addElement(pageAttributes);
		}
		result.put(sInfoKey, info);
		return result;
	}
	
	/*
	 * Make a mapping from files to WebCenter documents
	 * @param aFiles The list of files to transform
	 * @param aMetaData The pyrout meta data
	 * @return Vector of outputs with metadata
	 */
	private Vector<Hashtable> files2documents(Vector<BG_TURL> aFiles,Vector<Hashtable> aMetaData) {
		Vector<Hashtable> result = new Vector<Hashtable>();
		for (int i=0;i<aFiles.size();i++) {
			// The metadata list is read by the same index as the files, so it must hold at least
			// one entry per output file, in the same order.
			Hashtable metaData = aMetaData.elementAt(i);
			BG_TURL temp = aFiles.elementAt(i);
			Vector separations = (Vector) metaData.get("Separations");
			Hashtable resultEntry = null;
			if (separations != null) {
				// "Separations" holds file indices. Only the file whose index is first in that
				// list produces a document; the other separations are skipped here and added to
				// its inputs further down.
				if (separations.indexOf(i) != 0) {
					// this is a separation and it's not the first
					continue;
				}
				resultEntry = generateMetaDataFromDigitalFilm(temp);
				resultEntry.put("Type", new Integer(0));
				// add separations info to resultEntry
				resultEntry.put("Separations", separations);
			} else {
				File tempFile;
				try {
					tempFile = new File(temp.LocalName());
				} catch(Exception e) {
					throw new RuntimeException(e);
				}
				File tempPyramid = null;
				BG_TURL tempPyrURL = (BG_TURL)metaData.get("Pyramid");
				if (tempPyrURL != null) {
					try {
						tempPyramid = new File(tempPyrURL.LocalName());
					} catch(Exception e) {
						throw new RuntimeException(e);
					}
				}
				// A directory that is also the pyramid location is handled as a digital film (Type
				// 1); any other file gets page-based metadata (Type 2). Separation groups are Type
				// 0.
				if ((tempFile.isDirectory()) && tempFile.equals(tempPyramid)) {
					// yes, this is a digital film
					// generate the basic info
					resultEntry = generateMetaDataFromDigitalFilm(temp);
					resultEntry.put("Type", 1);
				} else {
					// no, this is not a digital film
					// generate the basic info
					resultEntry = generateMetaDataFromURL(temp);
					resultEntry.put("Type", 2);
				}
			}
			Object o = metaData.get(sInputsKey);
			if (o != null) {
				resultEntry.put(sInputsKey, o);
				
				// add the other separations to the inputs of the first one
				Vector _separations = (Vector)resultEntry.get("Separations");
				if (_separations != null) {
					Vector singleInput = (Vector)o;
					// Starting at j=1 skips the first separation, which is already the document's
					// own input. Its Inputs vector is extended in place, and "Separations" is
					// removed so it never reaches the uploader.
					for (int j=1; j<_separations.size(); j++) {
						Integer _index = (Integer)_separations.elementAt(j);
						singleInput.add(aFiles.elementAt(_index.intValue()));
					}
				    resultEntry.remove("Separations");
				}			
			}	
			o = metaData.get(sDocName);
			if (o != null) {
				resultEntry.put(sDocName , o);
			}
			o = metaData.get("Pyramid");
			if (o != null){
				resultEntry.put("Pyramid",o);
			}
			
			o = metaData.get("InputPageIndex");
			if (o != null) {
				resultEntry.put("InputPageIndex", o);
			}
			
			result.addElement(resultEntry);
		}
		
		
		return result;
	}
	
	/*
	 * Resolve a String using WA name resolution
	 * Takes into account the current input
	 */
	String resolve(String aString) {
		String v = ResolveSmartNames(aString);
		return v;
	}
	
	static class ResolveException extends Exception {
		private final String iParameterName;
		private final String iValue;
		private final String iResolvedValue;
		public ResolveException(String aParameterName,String aValue,String aResolvedValue) {
			super("Parameter " + aParameterName + " could not be resolved completely:'"+aValue+"' -> '"+aResolvedValue+"'");
			this.iParameterName = aParameterName;
			this.iValue = aValue;
			this.iResolvedValue = aResolvedValue;
		}
		public ResolveException(String aParameterName,String aValue,String aResolvedValue,Throwable aCause) {
			super("Parameter " + aParameterName + " could not be resolved completely:'"+aValue+"' -> '"+aResolvedValue+"'",aCause);
			this.iParameterName = aParameterName;
			this.iValue = aValue;
			this.iResolvedValue = aResolvedValue;
		}
		
		public String getParameterName() {
			return iParameterName;
		}
		
		public String getResolvedValue() {
			return iResolvedValue;
		}
		
		public String getValue() {
			return iValue;
		}
	}

	String resolve(String aParameterName,String aString) throws ResolveException {
		if (aString == null) {
			return null;
		}
		// The value is trimmed before resolving, but the exception carries the untrimmed original.
		// A null value resolves to null without error.
		String v = ResolveSmartNames(aString.trim());
		if (!WasFullyResolved(v, aString.trim())) {
			throw new ResolveException(aParameterName,aString,v);
		}
		return v;
	}
	
	private void resolveDocumentDescriptions(Vector<Hashtable> aDocuments,String aDescription) {
		if (aDocuments.isEmpty()) {
			return;
		}
		// If no description is defined, don't set it
		if (aDescription == null) {
			return;
		}
		aDescription=aDescription.trim();
		if (aDescription.length() <= 0) {
			return;
		}
		// Set the task inputs for the resolver
		// A name like <taskinputcontext/> only makes sense when an input context has 
		// been defined
		BG_TURL[] file2doc = new BG_TURL[aDocuments.size()];
		for (int i=0;i<file2doc.length;i++) {		
			Map document = (Map)aDocuments.get(i);
			Vector inputs = (Vector)document.get(sInputsKey);
			BG_TURL input = (BG_TURL)inputs.elementAt(0);
			file2doc[i] = input;
		}
		// The first input of each document becomes a task input, so per-document names can be
		// resolved. Every document must have a non-empty Inputs list.
		InitTaskInputs(file2doc);				
		for (int i=0;i<aDocuments.size();i++) {
			Map document = (Map)aDocuments.get(i);
			// This call selects document i as the current input context before resolving; its
			// return value is not needed.
			GetTaskInputContext(i);
			String v = resolve(aDescription);
			if (v == null) {
				// Someone passed an invalid name
				throw new RuntimeException("Failed to resolve document description " + aDescription + " for document " + GetTaskInputContext(i).InputFile().toString2());
			} else {
				document.put("Description", v);
			}
		}
	}
	
	private void resolveDocumentNames(Vector<Hashtable> aDocuments,String aName) {
		if (aDocuments.isEmpty()) {
			return;
		}
		// If no name is defined, don't set it
		if (aName == null) {
			return;
		}
		aName=aName.trim();
		if (aName.length() <= 0) {
			return;
		}
		// Set the task inputs for the resolver
		// A name like <taskinputcontext/> only makes sense when an input context has 
		// been defined
		BG_TURL file2doc[] = new BG_TURL[aDocuments.size()];
		for (int i=0;i<file2doc.length;i++) {		
			Map document = (Map)aDocuments.get(i);
			Vector inputs = (Vector)document.get(sInputsKey);
			BG_TURL input = (BG_TURL)inputs.elementAt(0);
			file2doc[i] = input;
		}
		InitTaskInputs(file2doc);				
		for (int i=0;i<aDocuments.size();i++) {
			Map document = (Map)aDocuments.get(i);
			GetTaskInputContext(i);
			String v = resolve(aName);
			if (v == null) {
				// Someone passed an invalid name
				throw new RuntimeException("Failed to resolve document name " + aName + " for document " + GetTaskInputContext(i).InputFile().toString2());
			} else {
				document.put(sDocName, v);
			}
		}

	}
	
	
	String getResolvedUserName(AT_TTicket aTicket) {
		String username = (String)aTicket.Parameters().get("UserName");
		if (username != null && !T_TName.IsFullyResolved(username)) {
			// Calculate user name
			username = resolve(username);		
		}
		return username;
	}
	
	String getProject(AT_TTicket aTicket) {
		Hashtable h = (Hashtable)aTicket.Parameters().get("DeliveryContact");
		if (h == null) {
			return null;
		}
		return (String)h.get("Project");
	}

	private String getProjectFolder(AT_TTicket aTicket) {
		Hashtable h = (Hashtable)aTicket.Parameters().get("DeliveryContact");
		if (h == null) {
			return null;
		}
		return (String)h.get("Folder");
	}
	
	private String getProjectTemplate(AT_TTicket aTicket) {
		Hashtable h = (Hashtable)aTicket.Parameters().get("DeliveryContact");
		if (h == null) {
			return null;
		}
		return (String)h.get("ProjectTemplate");
	}
	
	String getResolvedPassword(AT_TTicket aTicket) {
		Object password = null;
		Hashtable parameters = aTicket.Parameters();
		Boolean useSmartPassword = (Boolean)parameters.get("UseSmartPassword");
		if (useSmartPassword == null) {
			useSmartPassword = Boolean.FALSE;
		}
		// The smart password is resolved as a name, and a missing one counts as empty. A plain
		// password stored as a BG_TDataBlock is passed through secdc.decrypt first; a missing
		// password becomes the empty string.
		if (useSmartPassword.booleanValue()) {
			password = parameters.get("SmartPassword");
			if (password == null) {
				password = "";
			}
			if (!T_TName.IsFullyResolved((String)password)) {
				// Determine password
				password = resolve((String)password);
			}
		} else {
			password = parameters.get("Password");
			if (password instanceof BG_TDataBlock) {
				// decrypt password
				password = secdc.decrypt(((BG_TDataBlock) password).GetData());
			}
			if (password == null) {
				password = "";
			}
		}
		return (String)password;
	}
	
	boolean isPDFForProofing(AT_TTicket aTicket,ConfigInstance aConfig) {
		if (!isPyroutRequired(aTicket,aConfig)) {
			return false;
		}
		AT_TTicket pyrout = (AT_TTicket)aTicket.Parameters().get("Pyrout");
		if (pyrout == null) {
			return false;
		}
		Integer outputMode = (Integer)pyrout.Parameters().get("OutputMode");
		if (outputMode == null) {
			outputMode = PUB_TConstants.sOutputPDF;
		}
		return outputMode.equals(PUB_TConstants.sOutputPDF);
	}

	/*
	 * Return the job due date if available
	 * @return The due date or null if not available
	 */
	private Date getJobDueDate() {
		T_TName name = GetTName();
		try {
			// A job without a "jobduetime" key has no due date, and null is returned.
			name.ResolveKey("jobduetime");
		} catch (T_ENoSuchKeyException ignore) {
			return null;
		}
		Object dueDate;
		try {
			dueDate = name.GetValue("jobduetime");
		} catch(T_ENoSuchKeyException ignore) {
			// the key was resolved above, but don't take the risk
			return null;
		}
		if (dueDate != null) {
			return (Date) dueDate;
		}
		return null;
	}
	
	/*
	 * Resolve the WebCenter accounts for each document
	 * @param aTicket The ticket
	 * @param aCount The number of documents
	 * @return A mapping from accounts to document indices
	 */
	private Map<WebCenterAccount,List<Integer>> resolveWebCenterAccounts(AT_TTicket aTicket,int aCount) throws InterruptedException {
		Map<WebCenterAccount,List<Integer>> result = new HashMap<WebCenterAccount,List<Integer>>(1);
		// Each document is made the current input context before resolving, so service and user
		// names may differ per document. Documents that resolve to the same service and user end
		// up in one list.
		for (int i=0;i<aCount;i++) {
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			GetTaskInputContext(i);
			WebCenterService service = getResolvedWebCenterService(aTicket);
			String user = resolve(getResolvedUserName(aTicket));
			WebCenterAccount account = new WebCenterAccount(service,user);
			List<Integer> list = result.get(account);
			if (list == null) {
				list = new ArrayList<Integer>();
				result.put(account, list);
			}
			list.add(Integer.valueOf(i));
		}
		return result;
	}

	Date resolveApprovalDueDate(AT_TTicket aTicket) {
		Hashtable parameters = aTicket.Parameters();
		Date requestedDueDate = null;
		Boolean requestApproval = (Boolean) parameters.get("RequestDueDate");
		// A due date is requested unless RequestDueDate is false; otherwise null is returned.
		if (requestApproval == null) {
			requestApproval = Boolean.TRUE;
		}
		if (requestApproval.booleanValue()) {
			Object o = parameters.get("ApprovalDueDate");
			requestedDueDate = UTL_TDateSelector.DateSelectorPanel5Value2Date(getJobDueDate(), GetTName(), o);
		}
		return requestedDueDate;
	}
	
	
	
	
	/*
	 * Start the upload service
	 * @param aFiles The documents to upload
	 * @param aStartApproval If true start an approval cycle
	 * @return The document version IDs of the uploaded documents
	 */
	private List<String> upload(AT_TTicket aTicket,Vector<Hashtable> aFiles,boolean aStartApproval) throws FatalUnitException, InterruptedException {
		Map<WebCenterAccount,List<Integer>> map = resolveWebCenterAccounts(aTicket,aFiles.size());
		Hashtable<String,Object> parameters = aTicket.Parameters();
		// Generate document names
		resolveDocumentNames(aFiles,(String)parameters.get("DocumentName"));
		// and descriptions
		resolveDocumentDescriptions(aFiles,(String)parameters.get("DocumentDescription"));
		
		Uploader u = new Uploader(iManager.getDocumentBuilder(),this,aTicket,iManager.getProxyProvider());
		u.setWebCenterAccountMap(map);
		u.setDocuments(aFiles);
		u.setProject(getProject(aTicket));
		u.setProjectFolder(getProjectFolder(aTicket));
		u.setProjectTemplate(getProjectTemplate(aTicket));
		u.setStartApproval(aStartApproval);
		u.setConnectionConfigurator(iManager.getWCRConnectionConfigurator());
		int status = 0;
		try {
			status = u.upload();
			if (status > iStatus) {
				iStatus = status;
			}
			// An upload status of 2 or more ends the unit; lower values only raise the accumulated
			// status.
			if (status >= 2) {
				throw new FatalUnitException("Upload failed");
			}
		} catch(InterruptedException e) {
			throw new TW_ETaskCanceled(e);
		}
		return u.getDocVersionIDs();
	}

	private static class FatalUnitException extends RuntimeException {
		
		public FatalUnitException(String aMessage,Throwable aCause) {
			super(aMessage,aCause);		
		}
		
		public FatalUnitException(String aMessage) {
			super(aMessage);		
		}
	}

	/**
	 * Used as a HashMap key that groups documents per service and user; equality and hash cover
	 * both fields and allow null for either.
	 */
	static class WebCenterAccount {
		private final WebCenterService iWebCenterService;
		private final String iUserName;
		
		public WebCenterAccount(WebCenterService aWebCenterService,String aUserName) {
			this.iWebCenterService = aWebCenterService;
			this.iUserName = aUserName;
		}

		public WebCenterService getWebCenterService() {
			return iWebCenterService;
		}

		public String getUserName() {
			return iUserName;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((iUserName == null) ? 0 : iUserName.hashCode());
			result = prime * result + ((iWebCenterService == null) ? 0 : iWebCenterService.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			WebCenterAccount other = (WebCenterAccount) obj;
			if (iUserName == null) {
				if (other.iUserName != null)
					return false;
			} else if (!iUserName.equals(other.iUserName))
				return false;
			if (iWebCenterService == null) {
				if (other.iWebCenterService != null)
					return false;
			} else if (!iWebCenterService.equals(other.iWebCenterService))
				return false;
			return true;
		} 
	}

	private int getNumberOfPendingApprovals(Collection<ApprovalDocument> aApprovalDocuments) {
		int nrOfPendingDocuments = 0;
		for (ApprovalDocument document: aApprovalDocuments) {
			final ApprovalStatus approvalStatus = document.getApprovalStatus();
			if (ApprovalStatus.PENDING.equals(approvalStatus)) {
				++nrOfPendingDocuments;
			}
		}		
		return nrOfPendingDocuments;
	}
	
	private ApprovalDocument getApprovalDocument(Collection<ApprovalDocument> aApprovalDocuments, String aDocVersionID) {
		for (ApprovalDocument approvalDocument: aApprovalDocuments) {
			final String docVersionID = approvalDocument.getDocVersionID();
			if (aDocVersionID.equals(docVersionID)) {
				return approvalDocument;
			}
		}
		return null;
	}
	private ApprovalDocument getApprovalDocumentByName(Collection<ApprovalDocument> aApprovalDocuments, String aDocName) {
		for (ApprovalDocument approvalDocument: aApprovalDocuments) {
			final String docName = approvalDocument.getDocName();
			if (aDocName.equals(docName)) {
				return approvalDocument;
			}
		}
		return null;
	}

	private WCRSession openSession(WCRResponseParser aParser,String aWebSite,String aUserName,String aPassword) {
		WCRSession session = null;
		try {
			session = new WCRSession(aWebSite,aUserName,aPassword,aParser);
			session.setConnectionConfigurator(iManager.getWCRConnectionConfigurator());
			session.open();
			info("publish.info.OpenSessionSucceeded", new Date(), session.getUserName());
			return session;
		} catch(IOException | WCRExceptions.WebCenterException e) {
            error("publish.error.OpenSessionFailed", new Date(), e.getMessage());
            log(0,"OpenSession failed",e);
            throw new FatalUnitException("OpenSession failed",e);
		} catch(WCRExceptions.LoginFailedException e) {
            error("publish.error.LoginFailed", new Date(), e.getMessage());
            log(0,"OpenSession failed",e);
            throw new FatalUnitException("OpenSession failed",e);
		} catch(WCRExceptions.MaxOpenSessionsException e) {
            error("publish.error.MaxOpenSessionsReached", new Date(), e.getMessage());
            log(0,"OpenSession failed",e);
            throw new FatalUnitException("OpenSession failed",e);
		}
	}

	private void closeSession(WCRSession aSession) {
		try {
			aSession.close();
			info("publish.info.CloseSessionSucceeded", new Date(), aSession.getUserName());
		} catch(IOException | WCRExceptions.WebCenterException e) {
            error("publish.error.CloseSessionFailed", new Date(), aSession.getURL(),e.getMessage());
            log(0,"CloseSession failed",e);
            throw new FatalUnitException("CloseSession failed",e);
		}		
	}
	
	/*
	 * Prepare the TName resolver
	 * We want to resolve document meta data
	 * If the document is part of a job,
	 * also job information will be resolved
	 */
	private void prepareResolver(AT_TTicket aTicket) {
		// Get the list of inputs for this task
		Vector approvals = (Vector)aTicket.Results().get(sApprovals);
		// The resolver is rebuilt from the stored approval entries, using the first input of each,
		// because finishing runs on a new Task. Entries without inputs add nothing.
		Vector<BG_TURL> inputs = new Vector<BG_TURL>();
		for (int i=0;i<approvals.size();i++) {
			Hashtable h = (Hashtable)approvals.elementAt(i);
			List l = (List)h.get(sInputsKey);
			if ((l != null) && (l.size()>0)) {
				inputs.add((BG_TURL)(l.get(0)));
			}
		}
		
		BG_TURL[] file2Doc = new BG_TURL[inputs.size()];
		inputs.copyInto(file2Doc);
		// set signature for the resolver
		InitTaskInputs(file2Doc);
		// resolve the plain name to force resolver to update signature if required
		GetTName(false);
	}
	
	/*
	 * Return the index of the document with given source and version id
	 */
	private int getDocumentIndex(AT_TTicket aTicket,ApprovalDocument aDocument) {
		List<Hashtable> approvals = (List<Hashtable>)aTicket.Results().get(sApprovals);
		for (int i=0;i<approvals.size();i++) {
			Map approval = approvals.get(i);
			Object sourceId = approval.get("SourceID");
			Object docVersionID = approval.get(sDocVersionID);
			// Both the source ID and the version ID must match. When no entry matches, index 0 is
			// returned, so the first document's context is used.
			if (aDocument.getSourceID().equals(sourceId) && aDocument.getDocVersionID().equals(docVersionID)) {
				return i;
			}
		}
		return 0;
	}

	/*
	 * Stop the approval cycle for the given documents
	 */
	void stopApprovalCycles(Collection<ApprovalDocument> aDocuments,ConfigInstance aConfig,AT_TTicket aTicket) {
		prepareResolver(aTicket);
		// The collection must not be empty; the resolver context, and so the user name and
		// password, come from its first document.
		int index = getDocumentIndex(aTicket,aDocuments.iterator().next());
		GetTaskInputContext(index);
		String userName = getResolvedUserName(aTicket);
		String password = getResolvedPassword(aTicket);
        WCRResponseParser parser = new WCRResponseParser(iManager.getDocumentBuilder());
        WCRSession session = openSession(parser,aConfig.getWebSite(),userName,password);
        try {
			for (ApprovalDocument document: aDocuments) {
				if (document.getApprovalStatus().equals(ApprovalStatus.PENDING)) {
					try {
						info("publish.info.StoppingApprovalCycle", new Date(), document.getDocName());
						WCRManageDocApprovalCaller caller = new WCRManageDocApprovalCaller(aConfig.getWebSite(),document.getDocVersionID(), session.getSessionID(),parser);
						caller.setConnectionConfigurator(iManager.getWCRConnectionConfigurator());
						caller.call();
						info("publish.info.StoppedApprovalCycle", new Date(), document.getDocName());
					} catch(Exception e) {
						error("publish.error.StopApprovalCycleFailed", new Date(), document.getDocName(),e.getMessage());
						log(0,"stop approval cycle failed",e);
					}
				}
			}
		} finally {
			// closeSession throws FatalUnitException on failure; thrown from the finally block,
			// that replaces any exception raised in the try.
			closeSession(session);
		}
	}
	
	/*
	 * Stop the approval cycle for the given document
	 * Only done when its status is PENDING
	 */
	void stopApprovalCycle(ApprovalDocument aDocument,String aSite,AT_TTicket aTicket) {
		prepareResolver(aTicket);
		int index = getDocumentIndex(aTicket,aDocument);
		GetTaskInputContext(index);
		String userName = getResolvedUserName(aTicket);
		String password = getResolvedPassword(aTicket);
        WCRResponseParser parser = new WCRResponseParser(iManager.getDocumentBuilder());
        WCRSession session = openSession(parser,aSite,userName,password);
        try {
			if (aDocument.getApprovalStatus().equals(ApprovalStatus.PENDING)) {
				try {
					info("publish.info.StoppingApprovalCycle", new Date(), aDocument.getDocName());
					WCRManageDocApprovalCaller caller = new WCRManageDocApprovalCaller(aSite,aDocument.getDocVersionID(), session.getSessionID(),parser);
					caller.setConnectionConfigurator(iManager.getWCRConnectionConfigurator());
					caller.call();
					info("publish.info.StoppedApprovalCycle", new Date(), aDocument.getDocName());
				} catch(Exception e) {
					error("publish.error.StopApprovalCycleFailed", new Date(), aDocument.getDocName(),e.getMessage());
					log(0,"stop approval cycle failed",e);
				}
			}
		} finally {
			closeSession(session);
		}
	}
	
	/*
	 * Handle the notification that all documents are finished
	 */
	void handleApprovalEvent(ApprovalDocument aDocument) throws Exception {
		ApprovalDatabase database = iManager.getApprovalDatabase();
		Collection<ApprovalDocument> collection = database.retrieveApprovalDocuments(TaskID());
		if (collection.isEmpty()) {
			return;
		}
		// Report the total approval status of each document
        for (ApprovalDocument document: collection) {
	        final ApprovalStatus totalApprStatus = document.getApprovalStatus();
	        // Reported values: APPROVED 0, APPROVEDWITHCONDITION 1, REJECTED 2, CANCELLED 3; any
	        // other status is also reported as 3.
	        int value = 3;
	        if (totalApprStatus.equals(ApprovalStatus.CANCELLED)) {
	        	value = 3;
	        } else if (totalApprStatus.equals(ApprovalStatus.REJECTED)) {
	        	value = 2;
	        } else if (totalApprStatus.equals(ApprovalStatus.APPROVEDWITHCONDITION)) {
	        	value = 1;
	        } else if (totalApprStatus.equals(ApprovalStatus.APPROVED)) {
	        	value = 0;
	        }
	        info("publish.info.TotalApprovalStatus", new Date(), document.getDocName(),value);	
		}

		finish(collection);
	}	
	
	private void finish(Collection<ApprovalDocument> aDocuments) throws Exception {
		ApprovalDatabase database = iManager.getApprovalDatabase();
		AT_TTicket ticket = GetTaskticket(TaskID());
		if (ticket == null) {
			throw new Exception("Ticket not found for TaskID:"+TaskID());
		}
		// Finishing works on a new Task built from the stored ticket for this TaskID, with its
		// status restored from the "Status" result saved while waiting for approval.
		Task task = new Task(ticket);
		task.setManager(iManager);
		task.iLogLevel = iLogLevel;
		task.iStatus = (Integer)ticket.Results().get(sStatus);
		// This must come before the annotation and output steps, because it fills in the output
		// context name, the DocVersionID and HasAnnotations that they read from each approval
		// entry.
		task.updateApprovalResults(aDocuments,ticket);	
		// To be able to resolve annotation URLs, we must first create the report file
		Vector<BG_TURL> annoRepots = task.generateAnnotations(ticket);		
		if (task.isInWorkflowContext(ticket)) {
			task.storeOutputContexts(ticket,annoRepots);
		} else {
			// No workflow => just return the output files
			ticket.SetOutputs(task.collectOutputs(ticket));
		}
		ticket.SetExecutionStatus(task.iStatus);
		// The approval rows are removed before FinishTask, so a FinishTask failure leaves no rows
		// for this task; handleApprovalEvent(String, ApprovalEvent) then writes the current
		// document back.
		database.removeApprovalDocumentsByTaskID(task.TaskID());
		// Finish the current task
		try {
			task.FinishTask();
		} catch(Exception ex) {
			task.log(0, "Failed to finish the task", ex);
			throw ex;
		}
	}	
	
	/*
	 * Handle the notification that a single document is finished
	 */
	void handleApprovalEvent(String aDocVersionID,ApprovalEvent aEvent) throws Exception {
		ApprovalDatabase database = iManager.getApprovalDatabase();
		Collection<ApprovalDocument> collection = database.retrieveApprovalDocuments(TaskID());
		int nrOfPendingDocuments = getNumberOfPendingApprovals(collection);
		
		ApprovalDocument approvalDocument = getApprovalDocument(collection, aDocVersionID);
		final ApprovalStatus approvalStatus;
		if (aEvent.isCancelled()) {
			approvalStatus = ApprovalStatus.CANCELLED;
		} else if (aEvent.isApprovedWithCondition()) {
			approvalStatus = ApprovalStatus.APPROVEDWITHCONDITION;
		} else if (aEvent.isApproved()) {
			approvalStatus = ApprovalStatus.APPROVED;
		} else {
			approvalStatus = ApprovalStatus.REJECTED;
		}
		approvalDocument.setApprovalStatus(approvalStatus);
		approvalDocument.setHasAnnotations(aEvent.hasAnnotations());
        // Same value scale as in handleApprovalEvent(ApprovalDocument): 0 approved to 3 cancelled.
        int value = 3;
        if (approvalStatus.equals(ApprovalStatus.CANCELLED)) {
        	value = 3;
        } else if (approvalStatus.equals(ApprovalStatus.REJECTED)) {
        	value = 2;
        } else if (approvalStatus.equals(ApprovalStatus.APPROVEDWITHCONDITION)) {
        	value = 1;
        } else if (approvalStatus.equals(ApprovalStatus.APPROVED)) {
        	value = 0;
        }
        info("publish.info.TotalApprovalStatus", new Date(), approvalDocument.getDocName(),value);		

		// Individual approver results are not reported for a cancelled document.
		if (!approvalStatus.equals(ApprovalStatus.CANCELLED)) {		
			for (ApprovalEvent.Approval approval:aEvent.getApprovals()) {
                 info("publish.info.ApprovalResult", approval.getFirstName(), approval.getFamilyName(), approval.getApprovalStatus().ordinal(), approval.getApprovalDate());
                 final String note = approval.getComment();
                 if ((note != null) && !note.isEmpty()) {
                	 // if there IS a comment we want to see it
               	 	 info(note);
                 }
			}
		}
		
		// The pending count was taken before this document's status was changed, so a value above
		// 1 means other documents are still pending. With 3 pending documents, the first event
		// sees 3 and only updates the database; the event that sees 1 finishes the task.
		if (nrOfPendingDocuments > 1) {
			// We have other documents to handle
			database.updateApprovalDocument(approvalDocument);
		} else {
		// Last document: collect the result 
		try {
			// If finishing fails, the document is written back with its new status so a later
			// event can retry, and the original exception is still rethrown.
			finish(collection);
		} catch(Exception ex) {
			// finishing failed => keep the approval document in db
			try {
				database.updateApprovalDocument(approvalDocument);
			} catch(Exception ex2) {
				log(0,"Failed to update approval document in database",ex2);
			}	
			throw ex;
		}
		}
	}
	
	/*
	 * Collect the input files of the approved documents
	 */
	private Vector<BG_TURL> getApprovedInputFiles(AT_TTicket aTicket) {
		Vector approved = new Vector();
		Vector outputs = (Vector)aTicket.Results().get("Approvals");
		if (outputs == null) {
			// nothing was uploaded, no approvals
			return approved;
		}
		for (int i=0;i<outputs.size();i++) {
			Hashtable h = (Hashtable)outputs.elementAt(i);
			String status = (String)h.get(sOutputContextDefinitionName);
			// Only documents in the Approved or ApprovedWithComments context count; all of their
			// inputs are returned.
			if ((!PUB_TOutputContextDefinition.Approved.name().equals(status)) &&
				(!PUB_TOutputContextDefinition.ApprovedWithComments.name().equals(status))) {
				continue;
			}
			List inputs = (List)h.get(sInputsKey);
			for (int j=0;j<inputs.size();j++) {
				approved.add(inputs.get(j));
			}			
		}
		return approved;
	}

	private Vector collectOutputs(AT_TTicket aTicket) {
		String output_type = (String)(aTicket.Parameters().get("OutputType"));
		if (output_type == null) {
			output_type = "AllApproved";
		}
		// The files approved
		final Vector approved = getApprovedInputFiles(aTicket);
		Vector outputs;
		if (output_type.equals("ApprovedOnly")) {
			outputs = approved;
		} else {
			// AllApproved returns either all files or no file at all
			Vector inputs = aTicket.Inputs();
			// Approved counts every input file of every approved document, so it can equal the
			// input count. With 3 inputs and only 2 approved, AllApproved yields no output at all.
			if (inputs.size() <= approved.size()) {
				// everything is approved!
				outputs = inputs;
			} else {
				// at least one file was not approved
				outputs = new Vector();
			}			
		}
		return outputs;
	}

	// map the approval documents to the different output contexts
	private void updateApprovalResults(Collection<ApprovalDocument> aApprovalDocuments,AT_TTicket aTicket) {
		Vector approvals = (Vector)aTicket.Results().get(sApprovals);
		if (approvals == null) {
			return;
		}

		List<ApprovalDocument> list = new ArrayList<ApprovalDocument>();
		list.addAll(aApprovalDocuments);

		for (int i=0;i<approvals.size();i++) {
			Hashtable h = (Hashtable)approvals.elementAt(i);
			String docVersionID = null;
			ApprovalDocument document = null;
			// Entries without a DocVersionID are matched by document name, and the found ID is
			// stored back so later steps and subsequent tasks have it. Every entry must have a
			// matching document, by ID or by name.
			if ((docVersionID=(String)(h.get(sDocVersionID))) != null) {
				document = getApprovalDocument(aApprovalDocuments,docVersionID);
			} else {
				// Pass this information to subsequent tasks
				String name = (String)h.get(sDocName);
				document = getApprovalDocumentByName(aApprovalDocuments,name);
				h.put(sDocVersionID,document.getDocVersionID());
			}
			ApprovalStatus status = document.getApprovalStatus();
			
			String outputContextName;

			// CANCELLED maps to Stopped. Any status other than approved, approved with condition
			// or cancelled, including still pending, maps to Rejected.
			if (ApprovalStatus.CANCELLED.equals(status)) {
				outputContextName = PUB_TOutputContextDefinition.Stopped.name();
			} else if (ApprovalStatus.APPROVED.equals(status)) {
				outputContextName = PUB_TOutputContextDefinition.Approved.name();
			} else if (ApprovalStatus.APPROVEDWITHCONDITION.equals(status)) {
				outputContextName = PUB_TOutputContextDefinition.ApprovedWithComments.name();
			} else {
				outputContextName = PUB_TOutputContextDefinition.Rejected.name();
			}
			h.put(sOutputContextDefinitionName, outputContextName);
			
			h.put(sHasAnnotations, document.hasAnnotations());
		}
	}
	
	
	private void storeOutputContexts(AT_TTicket aTicket,Vector<BG_TURL> aReports) {
		Vector approvals = (Vector)aTicket.Results().get(sApprovals);
		if (approvals == null) {
			return;
		}
		final Hashtable aContexts = new Hashtable();
		for (int i=0;i<approvals.size();i++) {
			Hashtable h = (Hashtable)approvals.elementAt(i);
			List inputs = (List)h.get(sInputsKey);
			String outputContextName = (String)h.get(sOutputContextDefinitionName);
			// The Enum name is used for the multi output context name
			for (int j=0;j<inputs.size();j++) {
				BG_TURL url = (BG_TURL)inputs.get(j);
				// Inputs are grouped by output context name. Every input of a document, including
				// its extra separations, goes to that document's context.
				List uris = (Vector) aContexts.get(outputContextName);
				if (uris == null) {
					uris = new Vector();
					aContexts.put(outputContextName, uris);
				}
				uris.add(url);
			}
		}
		
		if ((aReports != null) && !aReports.isEmpty()) {
			aContexts.put(PUB_TOutputContextDefinition.Annotations.name(), aReports);
		}
		aTicket.SetMultiOutputContext(aContexts);
		Hashtable allData = new Hashtable();
		for (int i=0;i<approvals.size();i++) {
			Hashtable h = (Hashtable)approvals.elementAt(i);
			String outputContextName = (String)h.get(sOutputContextDefinitionName);
			// Output data is kept only for a context that holds exactly one document; a second
			// document clears it and, when data is expected, raises a warning.
			Hashtable data = (Hashtable) allData.get(outputContextName);
			if (data == null) {
				Hashtable input = new Hashtable();
				input.put("DocumentVersionID",h.get(sDocVersionID));
				Hashtable output = new Hashtable();
				int exitstatus = calculateOutputContextData(aTicket, input, output);
				// An error status (2) is never lowered by the output-data result; any other status
				// is replaced by it.
				if (iStatus != 2) {
					// override status only if it's not an error
					iStatus = exitstatus;
				}
				allData.put(outputContextName, output);
			} else {
				// more than one document in this output context
				data.clear();
				if (mustCalculateOutputContextData(aTicket)) {
					warn("publish.FailedToUpdateWorkflowParametersDueToMultipleFiles");
				}
			}
		}
		
		// Annotation output data is given only for a single report, and it takes the DocVersionID
		// of the first approval entry.
		if ((aReports != null) && (aReports.size() == 1)) {
			// If a single report is generated, then we have OutputData for that output
			Hashtable input = new Hashtable();
			input.put("DocumentVersionID", ((Hashtable)approvals.get(0)).get(sDocVersionID));
			allData.put(PUB_TOutputContextDefinition.Annotations.name(), input);
		}
		aTicket.SetMultiOutputContextData(allData);		
	}
	
	/*
	 * Generate the annotations report links for the documents that have annotations
	 */
	private Vector<BG_TURL> generateAnnotations(AT_TTicket aTicket)  {	
		prepareResolver(aTicket);
		WebCenterService service = getResolvedWebCenterService(aTicket);
		Vector approvals = (Vector)aTicket.Results().get(sApprovals);
		Vector<BG_TURL> result = new Vector<BG_TURL>();
		
		for (int i=0;i<approvals.size();i++) {
			// Don't log status, it's reported in handleApprovalEvent
			Hashtable h = (Hashtable)approvals.elementAt(i);
			Vector inputs = (Vector)h.get(sInputsKey);
			String docVersionID = (String)h.get(sDocVersionID);
			boolean hasAnnotations = ((Boolean)h.get(sHasAnnotations)).booleanValue();

			if ((inputs != null) && (inputs.size() > 0)) {
				SetTaskInpCtxt((BG_TURL)(inputs.elementAt(0)));
			}
			if (hasAnnotations) {
				// generate annotations report
				String spec = resolveAnnotationsReportSpec(aTicket);
				if (spec != null) {
					try {
						BG_TURL reportURL = BG_TURL.FromString2(spec);
						File reportFolder = new File(reportURL.LocalName());
						String message;
						if (reportFolder.exists()) {
							message = "publish.info.OverwritingAnnotationsReport";
						} else {
							message = "publish.info.WritingAnnotationsReport";
						}
						Info(message, reportURL.toString(), spec);
						makeAnnotationsReportLink(service.getConfigInstance().getWebSite(),docVersionID,reportFolder);
						result.add(reportURL);						
					} catch(Exception ex) {
						log(0,"Failed to create annotations report",ex);		
						error("publish.error.FailedToCreateAnnotationsReport",ex.getMessage());
					}
				}
			}

		}				
		return result;
	}
	
	// Resolve the location of the annotations report
	private String resolveAnnotationsReportSpec(AT_TTicket aTicket) {
		String spec = (String) aTicket.Parameters().get("AnnotationsReportSpec");
		if (spec == null) {
			// By default the report is placed next to the input file, named after it with an .html
			// extension.
			spec = "<fileurl/>/< file/>.html";
		}
		spec = resolve(spec);
		return spec;
	}
	
	private BG_TURL makeAnnotationsReportLink(String aWebSite,String aDocVerID,File aFile) throws IOException {
		// Create report folder and write a Web page redirecting to the document annotations
		aFile.getParentFile().mkdirs();
		try (FileOutputStream fos = new FileOutputStream(aFile))
		{
		    try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos,"UTF8")))
		    {
		             	
		    	bw.write("<HTML>");
		    	bw.newLine();
		    	bw.write("<HEAD>");
		    	bw.newLine();
		    	String redirect = "<META http-equiv=\"refresh\" content=\"0;URL=" + aWebSite + "/docdetailsannotations.jsp?docVerID=" + aDocVerID + "\">";
		    	bw.write(redirect);
		    	bw.newLine();
		    	bw.write("</HEAD>");
		    	bw.newLine();
		    	bw.write("</HTML>");
		    }
		}

		BG_TURL url = null;
		return url;
	}
	


	void startFollowUp(WebCenterService aWebCenterService,List<? extends Map> someDocuments,String aComment) {
		try {
			ArrayList<String> docVersionIds = new ArrayList<String>();
			ArrayList<String> docNames = new ArrayList<String>();
			for (Map m:someDocuments) {
				docVersionIds.add((String)m.get(sDocVersionID));		
				docNames.add((String)m.get(sDocName));
			}
			// Follow-up IDs and names are passed as parallel lists in document order; any failure
			// ends the unit.
			aWebCenterService.startFollowUp(docVersionIds, docNames, aComment);		
		} catch(Exception ex) {
			log(ex);
			error("pub.error.StartFollowUpFailed",new Date(),ex.getMessage());
			throw new FatalUnitException("StartFollowUpFailed",ex);
		}
	}

	private void logVersion() {
		StringBuffer buffer = new StringBuffer(80);
		buffer.append("Version: ").append(BG_TBuildInfo.GetMajorVersion().trim())
			  .append(" ").append(BG_TBuildInfo.GetReleaseStage().trim())
			  .append(" Build ").append(BG_TBuildInfo.GetBuildNumber().trim())
			  .append(" ").append(BG_TBuildInfo.GetDate())
			  .append(" ").append(BG_TBuildInfo.GetTime()).append('\n');
		log(0,buffer.toString());
	}

	/*
	 * Execute this task after having checked the license
	 */
	private int doExecute(AT_TTicket aTicket) throws FatalUnitException, InterruptedException{
		setLogLevelFromTicket();
		logVersion();
		
		// Force output contexts when waiting for approval in a workflow, clear them otherwise
		boolean approvalRequired = isApprovalRequired(aTicket);
		// Output contexts are forced only when approval is awaited inside a workflow; in all other
		// cases they are cleared.
		if (approvalRequired && isInWorkflowContext(aTicket)) {
			PUB_TUtils.forceOutputContexts(aTicket);
		} else {
			PUB_TUtils.clearOutputContexts(aTicket);
		}
		if (isInWorkflowContext(aTicket)){
			aTicket.TaskInfo().put("PICO", Boolean.TRUE);
		}
		
		WebCenterService service = getResolvedWebCenterService(aTicket);
		Vector files;
		// prepare files
		startProgressInterval(1.0/4,1);
		files = prepareFiles(aTicket,service.getConfigInstance());
		stopProgressInterval();
		if (Canceled()) {
			throw new TW_ETaskCanceled();
		}
	
		SetStage("publish.stage.delivery");
			
		startProgressInterval(1.0/4,1);
		// Start the upload service
		List list = upload(aTicket, files,approvalRequired);
		// restore delivery progress
		stopProgressInterval();
	
		if (Canceled()) {
			throw new TW_ETaskCanceled();
		}	
	
		if (approvalRequired) {
			// Wait for notification
			SetStage("publish.stage.approval");
			info("publish.info.WaitingForApproval", new Date());
			// The source combines the configuration ID with the first returned document version
			// ID, so the upload must return at least one ID when approval is requested.
			aTicket.SetSource("pub://"+service.getConfigInstance().getID()+"/"+((String)list.get(0)));
			aTicket.Results().put(sStatus,iStatus);
			// The document tables given to the uploader are kept as "Approvals"; prepareResolver,
			// getDocumentIndex and the finishing steps read them back later.
			aTicket.Results().put(sApprovals,files);
			// While waiting for approval the task returns this status instead of the accumulated
			// one. The real status was saved under "Status" just above and is restored in finish.
			iStatus = 127;
		} else {
			// Produce output context
			TW_TTask.TW_TTaskOutput tto = new TW_TTask.TW_TTaskOutput();
			Iterator iterator = aTicket.Inputs().iterator();
			while(iterator.hasNext()) {
				tto.AddOutputFile((BG_TURL)iterator.next());
			}
			AddTaskOutputContext(tto);
			if (mustCalculateOutputContextData(aTicket)) {
				// Output context data can be calculated for exactly one uploaded document; with
				// more, only a warning is given.
				if (list.size() == 1) {
					Hashtable input = new Hashtable(1);
					input.put("DocumentVersionID", list.get(0));
					Hashtable output = new Hashtable(1);
					int exitstatus = calculateOutputContextData(aTicket, input, output);
					tto.setData(output);
					if (iStatus != 2) {
						// override status only if it's not an error
						iStatus = exitstatus;
					}
				} else {
					warn("publish.FailedToUpdateWorkflowParametersDueToMultipleFiles");
				}
			}
		}
		return iStatus;
	}
		
	@Override
	public void Cancel() {
		Info("publish.info.cancel",new Date());
		super.Cancel();
		
		if (Canceled()) {
		}
		
		// interrupt the executing thread, e.g. when waiting for approval
		Thread t = GetExecutingThread();
		if (t != null) {
			t.interrupt();
		}
	}
	
	@Override
	public int Execute(AT_TTicket aTicket) throws TW_ETaskCanceled,TW_ENoLic {
		// The license is checked before any work; without it no status is returned and TW_ENoLic
		// is thrown.
		if (!CheckLicense("fljdfpublish")) {
			throw new TW_ENoLic("No license to run the publish task");
		}
		try {
			doExecute(aTicket);
		} catch(TW_ETaskCanceled e) {
			info("publish.info.canceled",new Date());
			throw e;
		} catch(InterruptedException e) {
			info("publish.info.canceled",new Date());
			throw new TW_ETaskCanceled(e);
		} catch(FatalUnitException e) {
			// Already reported
		} catch(Exception e) {
			log(e);
			error("publish.fatal.error",new Date(),e.getMessage());
		}
		// Return the accumulated status
		return iStatus;
	}
}
