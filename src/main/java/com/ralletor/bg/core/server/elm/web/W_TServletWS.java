/*
 * Serves HTTP GET and POST requests whose path names a mapping, resolves that path to a ticket
 * spec, and then either forwards it to the /jobs context or launches a task for it. doGet and
 * doPost share one dispatch: special paths are answered directly, and other paths go to
 * HandleMappingBUC or HandleMappingCFS depending on iBUC, which look the mapping up through an RPC
 * client or a CFS tree. Local launches run through HandleGenericTaskLaunch into a
 * TResponseHandler. For sync mappings the servlet then waits on the task, fetches its outputs, and
 * ConstructSyncResponse streams the OK output files back as one body or as a multipart. Expected
 * failures are answered with negative codes through writeResponse, and unexpected throwables
 * become HTTP 500.
 */
package com.ralletor.bg.core.server.elm.web;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.dorviza.server.sync.base.S_IResourceProducer;
import com.dorviza.server.sync.base.S_TDataSource;
import com.dorviza.utl.sea.BMByteSearch;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.mail.internet.MimeMultipart;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/** Webservice using servlet, which processes http post/get requests.<br>
	 * <p> URL-mapping e.g. <i>/mymapping</i>, which defines a ticket-spec,
	 * is managed by the Automation Engine.
	 * </p>
	 */
public class W_TServletWS extends W_TBaseServlet {

	private static Logger sLogger = Logger.getLogger(W_TServletWS.class);

	/**
	 * Error codes sent through writeResponse are derived from this base: no action is -301,
	 * timeout -305, no outputs -310, no OK outputs -311 and missing output file -313.
	 */
	private static final int sErrNoMapping = -300;
	private static final int sErrNoAction = sErrNoMapping - 1;
	private static final int sErrTaskTimeout = sErrNoMapping - 5;
	private static final int sErrNoTaskOutputs = sErrNoMapping - 10;
	private static final int sErrNoOKTaskOutputs = sErrNoTaskOutputs - 1;
	private static final int sErrTaskOutputFileNotFound = sErrNoTaskOutputs - 3;
	private static final String sSlash = "/";
	/**
	 * CFS key of the tree whose children each hold a path and a ticket entry; it is read only when
	 * iBUC is false.
	 */
	private static final String sCFSKeyMappings = "Resources/Internet/Servers/AutomationEngine/Mappings";
	/**
	 * Key of the RPC message that selects the operation on the mapping service.
	 */
	private static final String sBUCMapQueryPara = "M"; //BUC-specifics
	/**
	 * Subdirectory passed to getTempFile for request bodies and debug dumps.
	 */
	private static final String sTmpSubDir = "HTTP-POSTED";

	/**
	 * Selects the mapping store for both lookups and the /list view; nothing shown here changes
	 * it.
	 */
	private boolean iBUC = true; //if FALSE, mappings stored as CFS
	/**
	 * Created lazily by getBUCProxy and then reused across requests.
	 */
	private BGM_TClient iBUCProxy;

	/**
	 * Initial capacity of the buffer in ReadFileContents, not a size limit: larger files still
	 * grow the buffer.
	 */
	private static final int s2MB = 2 * 1024 * 1024;

	public W_TServletWS() {
		super(sLogger);
	}

	public String getServletInfo() {
		return "W_TServletWS";
	}

	/** Process doGet.
	 * @param pRequest GET http-request.
	 * @param pResponse GET http-response.
	 * @exception IOException
	 * @exception javax.servlet.ServletException
	 */
	public void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException, ServletException {
		sLogger.debug("doGet");
		// Dispatch order matters: "/" and "/list" are tested before the generic mapping branch, so
		// a mapping whose path is /list can only be reached through POST.
		String path = pRequest.getPathInfo();
		try {
			if (sSlash.equals(path)) {
				pResponse.sendRedirect("../ws1.html");
			} else if (("/list").equals(path)) {
				HandleListMappings(pResponse);
			} else if (path != null && path.length() > 1) {
				pResponse.setContentType("application/xml; charset=UTF-8");
				if (iBUC) {
					HandleMappingBUC(pRequest, pResponse, path);
				} else {
					HandleMappingCFS(pRequest, pResponse, path);
				}
			} else {
				// Reached for a null path or for any single-character path other than a slash.
				doGetGen(pRequest, pResponse);
			}
		} catch (Throwable iOut) {
			String errMsg = "Problem(1) handling mapping-request for " + path + " : ";
			sLogger.error(errMsg, iOut);
			pResponse.sendError(500, errMsg + iOut.toString());
		}
	}

	/** Process doPost.
	 * @param pRequest Post http-request.
	 * @param pResponse Post http-response.
	 * @exception IOException
	 */
	public void doPost(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException, ServletException {
		sLogger.debug("doPost");
		String path = pRequest.getPathInfo();
		try {
			// Debug paths are matched before mappings, so mappings named /DEBUGDUMP or
			// /DEBUGTESTCONNECTION cannot be reached by POST.
			if ("/DEBUGDUMP".equals(path)) {
				DumpPost(pRequest.getInputStream(), pResponse.getWriter(), getTempFile(sTmpSubDir, ""));
			} else if ("/DEBUGTESTCONNECTION".equals(path)) { //returns Connection OK
				writeResponse(pResponse.getWriter(), 0, "Connection OK.");
			} else if (path != null && path.length() > 1) {
				pResponse.setContentType("application/xml; charset=UTF-8");
				if (iBUC) {
					HandleMappingBUC(pRequest, pResponse, path);
				} else {
					HandleMappingCFS(pRequest, pResponse, path);
				}
			} else {
				// Unlike doGet, a POST to the root or with no path is rejected with 501.
				pResponse.sendError(501, "Unsupported Path(mapping):<" + path + ">");
			}
		} catch (Throwable iOut) {
			String errMsg = "Problem(2) handling mapping-request for " + path + " : ";
			sLogger.error(errMsg, iOut);
			pResponse.sendError(500, errMsg + iOut.toString());
		}
	}

	//--- CFS mapping - code ---
	private BG_TTree FetchMappingsCFS() throws Exception {
		return (BG_TTree) getELMFW().GetCFSProxy().Get(sCFSKeyMappings);
	}

	/**
	 * Scans the mapping children in the order GetChildrenList returns and stops at the first whose
	 * path equals the request path. A stored path without a leading slash is given one, so
	 * "orders" matches "/orders". The comparison is exact and case-sensitive, and null is returned
	 * when nothing matches.
	 */
	private BG_TTree LookupMappingCFS(String pPathInfo) throws Exception {
		BG_TTree rMapping_value_ifFound = null;
		BG_TTree mappings = FetchMappingsCFS();
		String[] keys = mappings.GetChildrenList();
		for (int ii = 0; rMapping_value_ifFound == null && ii < keys.length; ii++) {
			BG_TTree mapping = mappings.GetChild(keys[ii]);
			String mapPath = (String) mapping.GetDataOfChild("path", 47);
			if (mapPath != null) {
				if (!mapPath.startsWith(sSlash)) {
					mapPath = sSlash + mapPath;
				}
				if (pPathInfo.equals(mapPath)) {
					rMapping_value_ifFound = mapping;
				}
			}
		}
		return rMapping_value_ifFound;
	}

	//--- BUC mapping - code ---
	private synchronized BGM_TClient getBUCProxy() throws Exception {
		if (iBUCProxy == null) {
			iBUCProxy = new BGM_TClient(getELMFW().GetCFSProxy().GetHost(), "UploadCenter");
		}
		return iBUCProxy;
	}

	/**
	 * Asks the mapping service for the whole mapping list; only the /list view uses it.
	 */
	private Vector<Hashtable> FetchMappingsBUC() throws Exception {
		Hashtable msg = new Hashtable(3);
		msg.put(sBUCMapQueryPara, "lwapp");
		return (Vector<Hashtable>) getBUCProxy().RPC(30000, msg);
	}

	/**
	 * Asks the service for the mapping of one path, and treats any reply that is not a Hashtable,
	 * including null, as no mapping. Because it is synchronized, lookups from parallel requests
	 * run one at a time.
	 */
	private synchronized Hashtable<String, Object> LookupMappingBUC(String pPathInfo) throws Exception {
		Hashtable msg = new Hashtable(3);
		msg.put(sBUCMapQueryPara, "fwapp");
		msg.put("P1", pPathInfo);
		Object rSearch = getBUCProxy().RPC(30000, msg);
		return (rSearch != null && rSearch instanceof Hashtable) ? (Hashtable<String, Object>) rSearch : null;
	}

	/**
	 * Takes the part before the first slash found at index 1 or later and strips its slashes. For
	 * "aworkflow/monitor/super:latest" that slash is at index 9, giving "aworkflow"; for
	 * "/jobcreation/x" it is at 11, giving "jobcreation". Returns null when there is no such slash
	 * or when it sits at index 1.
	 */
	private static String TaskFromTicSpec(String pTaskAndTicSpec) {
		int ix = pTaskAndTicSpec.indexOf('/', 1);
		return ix > 1 ? pTaskAndTicSpec.substring(0, ix).replace(sSlash, "") : null;
	}

	/**
	 * Uses the same split as TaskFromTicSpec. With the folder flag the result keeps the leading
	 * slash, so "aworkflow/monitor/super:latest" yields "/monitor/super:latest"; without it the
	 * result is "monitor/super:latest".
	 */
	private static String TicNamFromTicSpec(String pTaskAndTicSpec, boolean pWithFolder) {
		int ix = pTaskAndTicSpec.indexOf('/', 1);
		return ix > 1 ? pTaskAndTicSpec.substring(pWithFolder ? ix : ix + 1) : null;
	}

	//--- shared code ---
	private void HandleListMappings(HttpServletResponse pResponse) throws IOException {
		try {
			pResponse.setContentType("text/plain; charset=UTF-8");
			BG_THumanReadableOutputStream output = new BG_THumanReadableOutputStream(pResponse.getWriter());
			output.WriteObject(iBUC ? FetchMappingsBUC() : FetchMappingsCFS());
		} catch (Throwable iRoadTrap) {
			iLogger.debug("", iRoadTrap); //details written to log
			pResponse.sendError(500, "Problem handling list-mappings: " + iRoadTrap.toString());
		}
	}

	/**
	 * CFS variant: a missing mapping or a missing ticket entry is answered as an error response,
	 * not as an HTTP error. No activity, priority or sync handling applies here, so tasks launch
	 * with priority 0 and the servlet does not wait for them.
	 */
	private void HandleMappingCFS(HttpServletRequest pRequest, HttpServletResponse pResponse, String pPathInfo) throws Exception {
		BG_TTree mapping_value = LookupMappingCFS(pPathInfo);
		if (mapping_value == null) {
			String errMsg = "Problem processing(1) " + pRequest.getMethod() + " request: no mapping specified for " + pPathInfo;
			sLogger.debug(errMsg);
			writeResponse(pResponse.getWriter(), sErrNoMapping, errMsg);
			return;
		}
		String tic_spec = (String) mapping_value.GetDataOfChild("ticket", 47);
		if (tic_spec == null) {
			String errMsg = "Problem processing(1) " + pRequest.getMethod() + " request: no ticket specified in mapping for " + pPathInfo;
			sLogger.debug(errMsg);
			writeResponse(pResponse.getWriter(), sErrNoAction, errMsg);
			return;
		}
		String task = TaskFromTicSpec(tic_spec);
		String ticNam = TicNamFromTicSpec(tic_spec, true);
		// A task of "jobcreation" is handed to the /jobs context with the ticket name including
		// its folder part; any other task is launched here.
		if ("jobcreation".equals(task)) {
			//Defer to application-servlet: reconstruct path + tic-spec
			HandleInContext(pRequest, pResponse, "/jobs", ticNam);
		} else { //handle locally
			TResponseHandler response = new TResponseHandler(pResponse);
			HandleGenericTaskLaunch(pRequest, response, tic_spec, 0, null, null, null, getTempFile(sTmpSubDir, ""), false);
			response.HandleTaskResponse();
		}
	}

	private void HandleMappingBUC(HttpServletRequest pRequest, HttpServletResponse pResponse, String pPathInfo) throws Exception {
		// Created first so that every early error below is written through the same handler.
		TResponseHandler response = new TResponseHandler(pResponse); //return error if any
		Hashtable mapping_value = LookupMappingBUC(pPathInfo);
		if (mapping_value == null) {
			String errMsg = "Problem processing(2) " + pRequest.getMethod() + " request: no mapping specified for " + pPathInfo;
			sLogger.debug(errMsg);
			writeResponse(response, sErrNoMapping, errMsg);
			return;
		}
		String sourcetype = (String) mapping_value.get("sourcetype");
		String source = (String) mapping_value.get("source");
		// Only an explicit Boolean TRUE counts as active; a missing or non-Boolean value rejects
		// the request.
		if (!Boolean.TRUE.equals(mapping_value.get("active"))) {
			String errMsg = "Problem processing(2) " + pRequest.getMethod() + " request: Access Point " + source + " not active ";
			sLogger.debug(errMsg);
			writeResponse(response, sErrNoMapping, errMsg);
			return;
		}
		String tic_spec = (String) mapping_value.get("ticket"); //e.g. aworkflow/monitor/super:latest
		if (tic_spec == null) {
			String errMsg = "Problem processing(2) " + pRequest.getMethod() + " request: no ticket specified for Access Point " + source;
			sLogger.debug(errMsg);
			writeResponse(response, sErrNoAction, errMsg);
			return;
		}
		String task = TaskFromTicSpec(tic_spec);
		String ticNam = TicNamFromTicSpec(tic_spec, true); //keep folder
		// Priority defaults to 0, and a sync mapping gets 5 added, so a stored prio of 3 becomes
		// 8.
		int prio = mapping_value.get("prio") != null ? ((Number) mapping_value.get("prio")).intValue() : 0;
		boolean wtf = Boolean.TRUE.equals(mapping_value.get("sync"));
		if (wtf) {
			prio += 5; //sync high prio
		}
		if ("jobcreation".equals(task)) {
			//Defer to application-servlet: reconstruct path + tic-spec
			HandleInContext(pRequest, pResponse, "/jobs", ticNam);
		} else { //handle locally
			// The mapping's user, source type and source are passed with the launch, and wtf tells
			// the launch whether the caller will wait.
			BG_TUserInfo userinfo = (BG_TUserInfo) mapping_value.get("user");
			HandleGenericTaskLaunch(pRequest, response, tic_spec, prio, userinfo, sourcetype, source, getTempFile(sTmpSubDir, ""), wtf);
			// Asynchronous mappings answer at once with the launch result; sync mappings answer at
			// once only when no task id was produced.
			if (!wtf) {
				response.HandleTaskResponse();
			} else {
				//wait for completion
				if (response.iTaskId == null) {
					//error, post error-reply
					response.HandleTaskResponse(); //return task-error (if any)
				} else {
					// synctimeout is in seconds; when it is absent, -1 is used, so -1000 is passed
					// to WaitForTask.
					Number timeout = (Number) mapping_value.get("synctimeout");
					int timeoutS = timeout != null ? timeout.intValue() : -1;
					int fPollT = 0;
					TM_TProxy p = null;
					Vector outputs = null;
					boolean done = false;
					try {
						// The task manager host comes from the bg.server system property and
						// defaults to localhost.
						p = new TM_TProxy(System.getProperty("bg.server", "localhost"));
						//waiting for max timeout
						done = p.WaitForTask(response.iTaskId, timeoutS * 1000);
						if (done) {
							//get outputs
							outputs = p.GetTaskOutputs(response.iTaskId, "", true);
						} else {
							// A task that did not finish in time is canceled before the timeout
							// error is sent.
							p.CancelTask(response.iTaskId);
							iLogger.warn("Workflow for Access Point " + source + " canceled (timed out after " + timeoutS + " seconds).");
						}
					} finally {
						// The proxy connection is closed whether waiting, fetching or canceling
						// succeeded or threw.
						if (p != null) {
							p.CancelConnection();
						}
					}
					if (done) { //extract output-URLs, rebuild multipart and return
						ConstructSyncResponse(response, response.iTaskId, outputs);
					} else {
						String remark = "Task did not finish within the timeout (" + timeoutS + " seconds)";
						iLogger.debug(remark);
						writeResponse(response, sErrTaskTimeout, remark);
					}
				}
			}

		}
	}

	/**
	 * Builds the reply for a finished sync task from its outputs vector: the first element is
	 * skipped, the second is the ticket, and the rest are output vectors. It picks the OK output
	 * context, collects that context's local files and streams them back; each failure path writes
	 * an error code and returns.
	 */
	void ConstructSyncResponse(TResponseHandler pResponse, String pTaskId, Vector pOutputs) throws Exception {
		if (pOutputs == null) {
			String remark = "Problem fetching output-urls for task.";
			iLogger.debug(remark);
			writeResponse(pResponse, sErrNoTaskOutputs, remark);
			return;
		}
		//collect the OK-output-url(s)
		//after the first two elements: output-vectors, each containing an id
		// order of each vector: elem0=id.
		//                      (elem1= url-vector)
		String at_task_out_context_spec = null;
		Iterator outputLister = pOutputs.iterator();
		outputLister.next();
		// Requires at least two leading elements; the ticket's context definitions decide which
		// output vector is wanted.
		AT_TTicket tickInfo = (AT_TTicket) outputLister.next();
		//get OK output-context-spec
		String[] outCtxts = tickInfo.GetOutputContextDefinitions();
		// A single context is taken as OK without checking its type; with several, the first whose
		// info Hashtable has Type "OK" is used.
		if (outCtxts.length == 1) { //default
			at_task_out_context_spec = outCtxts[0];
		} else { //need to find out which is OK
			for (int ii = 0; ii < outCtxts.length; ii++) {
				Object ctxtInfo = tickInfo.GetOutputContextDefinitionInfo(outCtxts[ii]);
				if (ctxtInfo != null && ctxtInfo instanceof Hashtable) {
					//find OK
					String ctxtType = (String) ((Hashtable) ctxtInfo).get("Type");
					if ("OK".equals(ctxtType)) {
						at_task_out_context_spec = outCtxts[ii];
						break;
					}
				}
			}
		}
		if (at_task_out_context_spec == null) {
			String remark = "Problem fetching OK-output-urls for task.";
			iLogger.debug(remark);
			writeResponse(pResponse, sErrNoOKTaskOutputs, remark);
			return;
		}

		//find out which vector (1st elem) contains the required URL(s) (2nd elem)
		ArrayList<File> outv = null;
		// Only the first output vector whose id matches, ignoring case, is used; the loop breaks
		// after it even if that vector held no URLs.
		while (outputLister.hasNext()) {
			Vector output = (Vector) outputLister.next();
			if (at_task_out_context_spec.equalsIgnoreCase((String) output.elementAt(0))) { //got correct output
				Vector ok = output.size() >= 2 ? (Vector) output.elementAt(1) : null;
				if (ok != null && ok.size() > 0) {
					outv = new ArrayList<File>(ok.size() + 1);
					for (Iterator ll = ok.iterator(); ll.hasNext();) {
						BG_TURL theURL = (BG_TURL) ll.next();
						//from local-file read content
						File fil = new File(theURL.LocalName());
						// Any missing file aborts the whole reply, even when other files were
						// already collected.
						if (!fil.exists()) {
							//log+respond error
							String remark = "Problem handling unexisting file " + fil;
							iLogger.debug(remark);
							writeResponse(pResponse, sErrTaskOutputFileNotFound, remark);
							return;
						}
						outv.add(fil);
					}
				}
				break;
			}
		}
		if (outv != null && outv.size() > 0) {
			// A single file is sent as the whole body with a guessed content type and its exact
			// length; several files become octet-stream parts of a multipart/mixed reply.
			if (outv.size() == 1) {
				// The entire file is read into memory before anything is written.
				byte[] json = ReadFileContents(outv.get(0));
				String ctyp = GuessContentType(json);
				pResponse.iResponse.setContentType(ctyp);
				pResponse.iResponse.setContentLength(json.length);
				OutputStream out = pResponse.iResponse.getOutputStream();
				out.write(json);
				out.flush();
				out.close();
			} else {
				//respond multi-part
				ArrayList data = new ArrayList(outv.size() + 1);
				for (Iterator ii = outv.iterator(); ii.hasNext();) {
					File theFil = (File) ii.next();
					S_TDataSource.TDataFile osdata = new S_TDataSource.TDataFile("application/octet-stream", theFil.getName(), theFil);
					data.add(osdata);
				}
				MimeMultipart mpart = new MimeMultipart("mixed");
				// Set before the body is streamed; the type carries the multipart boundary used in
				// the body.
				pResponse.iResponse.setContentType(mpart.getContentType());
				S_IResourceProducer.BuildUpMultipart(mpart, data);
				S_IResourceProducer.StreamMultipart(mpart, pResponse.iResponse.getOutputStream(), true);
			}
		} else {
			// When no files were found, the reply falls back to the normal task response with an
			// added remark.
			String remark = "WorkFlow produced no OK-outputs.";
			pResponse.addRemark(remark);
			pResponse.HandleTaskResponse();
		}
	}

	//--- utils ---
	private static byte[] ReadFileContents(File pFil) throws Exception {
		byte[] rContents = null;
		FileInputStream fileIstr = null;
		BufferedInputStream bufIstr = null;
		try {
			fileIstr = new FileInputStream(pFil);
			bufIstr = new BufferedInputStream(fileIstr, 8192);
			ByteArrayOutputStream buff = new ByteArrayOutputStream(s2MB);
			byte[] byteArray = new byte[4096];
			int nrBytes = 1;
			while (nrBytes > 0) {
				nrBytes = bufIstr.read(byteArray);
				if (nrBytes > 0) {
					buff.write(byteArray, 0, nrBytes);
				}
			}
			rContents = buff.toByteArray();
		} finally {
			if (fileIstr != null) {
				try {
					fileIstr.close();
				} catch (Throwable iSwallow) {
				}
			}
		}
		return rContents;
	}

	/** guesses content-type based on file leading byte-sequence */
	private static String GuessContentType(byte[] pContent) {
		String type = null;
		if (type == null && new BMByteSearch("%PDF").search(pContent, 0, 5) >= 0) {
			type = "application/pdf";
		}
		if (type == null && new BMByteSearch("<?xml ").search(pContent, 0, 7) >= 0) {
			type = "application/xml";
		}
		if (type == null && new BMByteSearch("<html ").search(pContent, 0, 7) >= 0) {
			type = "text/html";
		}
		//compuserve
		if (type == null && new BMByteSearch("GIF8").search(pContent, 0, 4) >= 0) {
			type = "image/gif";
		}
		//jpg
		if (type == null && new BMByteSearch(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}).search(pContent, 0, 3) >= 0) {
			type = "image/jpeg";
		}
		if (type == null) {
			try {
				// Errors from stream guessing are logged and swallowed; a null result falls
				// through to the default.
				type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(pContent));
			} catch (Throwable iSwallow) {
				sLogger.error(iSwallow);
			}
		}
		if (type == null) {
			type = "application/octet-stream";
		}
		return type;
	}

}
