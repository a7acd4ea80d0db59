/*
 * Creates or updates a job from a workflow ticket's parameters and an optional XML or JDF input,
 * then fills in its customer, job parameters, inks and barcodes and launches follow-up tickets.
 * Execute(t) runs it as a regular workflow task, while Execute(ticket, inFile) runs it on one
 * given file with logging and the flag-guarded messages suppressed; both lead into DoExecute.
 * Values are resolved either as "xpath:" expressions against the input document through one
 * XMPXPathHandler or through the task's T_TName template names. Resolution failures are counted
 * per category and become warnings, while creation failures give status 2 or are rethrown after an
 * optional error ticket is launched. Static helpers turn DOM elements into name/value tables used
 * for parameters, inks and barcodes.
 */
package com.ralletor.bg.core.server.elm.job.task.task;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.elm.job.J_IIF;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TInkWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.elm.tasks.T_TLAResource;
import com.ralletor.bg.core.server.elm.tasks.T_TTask;
import com.ralletor.bg.core.server.gen.jp.JP_TSys;
import com.ralletor.bg.core.server.gen.xml.XML_TDateParser;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.templatenames.T_ILookupHandler;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.dorviza.server.utl.SN_TLocationResolver;
import com.dorviza.utl.xml.NamespaceContextSimpleProvider;
import com.dorviza.utl.xmp.XMPXPathHandler;

import belronix.JobFolderAdmin;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class JC_TTask extends T_TTask {

	/**
	 * Template name answered by TJobTNameLookupHandler; any other name looked up through that
	 * handler yields null.
	 */
	static private final String sTN_SJL = "SJL";
	/**
	 * Case-insensitive prefix marking a value as an XPath expression evaluated against the input
	 * document; the text after the prefix is the expression.
	 */
	static private final String sInLineXPath = "xpath:";

	/**
	 * Name of the system job parameter definition and of every barcode job parameter stored by
	 * HandleBarcodes.
	 */
	static private final String sBarCodeJP = "BarCode";

	/**
	 * Parameter keys "ink.map.<ink attribute>" carry the XML name to map onto that attribute, e.g.
	 * "ink.map.ColorName" = "name".
	 */
	static private final String sInkMapEntry = "ink.map.";

	/**
	 * Results equal to these markers count as failed resolution; they are read from system
	 * properties, and an unset property or the literal "null" falls back to "xpath_unresolved".
	 */
	static private String sXPathUnresolved;
	static private String sXMPXPathUnresolved;
	/**
	 * Only the value "Y" adds the created job's folder to the task output.
	 */
	static private String sFolderAsOutput = "N";
	/**
	 * Default for namespace-aware XPath, true when the integer property jc.xpath.nsa is above 0; a
	 * ticket Boolean "xpath.nsa" overrides it per run.
	 */
	static private boolean sNSA = false;

	/**
	 * Host name used by the lookup handler's template overrides; falls back to "localhost" if the
	 * lookup throws.
	 */
	static private String sLocalHost;

	static {
		try {
			sLocalHost = InetAddress.getLocalHost().getHostName();
		} catch (Throwable thr) {
			sLocalHost = "localhost";
		}

		try {
			// Registers the jobcreation localization database; a failure here does not stop class
			// initialization.
			Loc.addDatabase("jobcreation");
		} catch (Throwable thr) {
			sLocalHost = "localhost";
		}
		
		sXPathUnresolved = System.getProperty("xml.xpath.unresolved");
		if (sXPathUnresolved == null || "null".equals(sXPathUnresolved))
			sXPathUnresolved = "xpath_unresolved";
		sXMPXPathUnresolved = System.getProperty("xmp.xpath.unresolved");
		if (sXMPXPathUnresolved == null || "null".equals(sXMPXPathUnresolved))
			sXMPXPathUnresolved = "xpath_unresolved";
		sFolderAsOutput = System.getProperty("jc.out.folder", "N");
		sNSA = (Integer.getInteger("jc.xpath.nsa", 0).intValue() > 0);
	}

	/**
	 * Receives the launched workflow list at the end of DoExecute when that list is not empty.
	 */
	private JC_TTaskHandler iJCTaskHandler;
	/**
	 * Ticket to launch when the run fails; set from nextonerr.* in Execute(t) and nulled after
	 * each launch so it fires at most once per run.
	 */
	private String iLaunchWFOnErrTicket;

	public JC_TTask(AT_TTicket ticket, JC_TTaskHandler taskHandler) {
		super(ticket);
		iJCTaskHandler = taskHandler;
	}

	/**
	 * Runs on a single given file instead of the task inputs: it puts settings into the table
	 * Parameters() returns that force XML-by-name extraction of inks from "inks", job parameters
	 * from "jobparameters"/"jobparameter" and barcodes from "barcodes"/"barcode", then calls
	 * DoExecute with inFile set, which turns off logging and the flag-guarded messages. Always
	 * returns 2, whatever status DoExecute computed.
	 */
	public Object Execute(AT_TTicket ticket, File inFile) throws Exception {
		Hashtable iInputs = ticket.Parameters();
		iInputs.put("ink.fromxmlel", Boolean.TRUE);
		iInputs.put("ink.xmlelby", "NAME");
		iInputs.put("ink.xmlelbynam", "inks");
		iInputs.put("jp.fromxmlel", Boolean.TRUE);
		iInputs.put("jp.xmlelby", "NAME");
		iInputs.put("jp.xmlelbynam", "jobparameters");
		iInputs.put("jp.xmlelbynam2", "jobparameter");
		iInputs.put("brc.fromxmlel", Boolean.TRUE);
		iInputs.put("brc.xmlelby", "NAME");
		iInputs.put("brc.xmlelbynam", "barcodes");
		iInputs.put("brc.xmlelbynam2", "barcode");
		DoExecute(ticket, inFile);
		return new Integer(2);
	}
	
	/**
	 * Regular task entry: the on-error ticket is read only when nextonerr.enabled is Boolean.TRUE,
	 * and any exception from DoExecute launches it before being rethrown. DoExecute nulls the
	 * field whenever it has already launched it, so this catch never launches it a second time.
	 */
	@Override
	public int Execute(AT_TTicket t) throws Exception {
		int status = 0;
		Hashtable iInputs = t.Parameters();
		iLaunchWFOnErrTicket = (Boolean.TRUE.equals(iInputs.get("nextonerr.enabled")) 
			? (String) iInputs.get("nextonerr.ticket")
			: null);
		try {
			status = DoExecute(t, null);
		} catch (Exception e) {
			if (iLaunchWFOnErrTicket != null) {
				LaunchWF(iLaunchWFOnErrTicket, null, t.Inputs(), "jctask.info.lwfonerr", null, true, t.SourceType(), t.UserName());
				iLaunchWFOnErrTicket = null;
			}
			throw e;
		}
		return status;
	}

	/**
	 * Steps in order: license check, extraction settings, choice of source document, cloud
	 * customer mapping, job fields, customer create or update, job folder, job creation, then
	 * cloud data, parameters, inks and barcodes, and finally follow-up tickets. Status is 2 when
	 * the job could not be created or read back; it becomes 1 if any field, parameter, ink or
	 * barcode-table counter is positive, and 127 if launched workflows were registered.
	 */
	private int DoExecute(AT_TTicket t, File inFile) throws Exception {
		int status = 0;

		String xJPArAt, xJPByNm2;
		String xInkAt;
		String xBRCAt, xBRCByNm2;
		int i, j, fieldErrs, paramErrs, jcErrs, inkErrs, brcErrs, slErrs;

		// check-up licensing
		if (!this.CheckLicense("aecreatejob")) {
			throw new Exception("No license to run jobcreation task");
		}

		fieldErrs = paramErrs = inkErrs = brcErrs = slErrs = 0;
		// nrmlTsk is true for the workflow entry; infile marks the single-file entry, where empty
		// job.* values turn into XPath lookups and messages are suppressed.
		boolean nrmlTsk = (inFile == null), infile = !nrmlTsk;
		String jobName, jobRef, jobDir, templ, custID, custName, custDesc, ref, srcNm;
		T_TLAResource laRsrc = null;
		Hashtable jobInfo;
		Vector inkArI, bcAr, inJPI;
		ArrayList li, re;
		J_TCustomerWrapper iCustomerData = null;
		boolean e;
		// Forwards errors reported while resolving the job folder into the task log when logging
		// is on.
		TErrObs eObs = new TErrObs(nrmlTsk);
		Hashtable hS = t.Parameters();
		Boolean nsaPar = (Boolean) hS.get("xpath.nsa");
		boolean useNSA = (nsaPar != null ? nsaPar.booleanValue() : sNSA);
		try {
			Log2(nrmlTsk, "NSA: " + useNSA + "\n");
		} catch (Throwable ignore) {
		}
		boolean bNxt, bNxt2, bAutTmpl, iFrTbl, iFrT;
		String nxtTic = null, nxt2Tic = null, templAppliedTick = null;
		// Collects every task input, and optionally the job folder, and is registered with
		// AddTaskOutputContext near the end of the method.
		TW_TTask.TW_TTaskOutput jcOut = new TW_TTask.TW_TTaskOutput("KO");
		boolean createJob = false, updateJob = false;
		boolean[] cpyJobFeat = null;
		String classPart;
		Object objPart;
		File xmLfl = null;
		BG_TURL rawInUrl = null;
		// One handler reads the input document for all "xpath:" values and DOM lookups; Clear is
		// called on it for the file in the finally block.
		XMPXPathHandler xmlIO = new XMPXPathHandler(3, useNSA);

		if (nrmlTsk) {
			SetReconsiderJobInfoAndBreakWFOnJCC();
		}
		// JP from xml
		iFrTbl = Boolean.TRUE.equals(hS.get("jp.fromxmlel"));
		xJPArAt = xJPByNm2 = null;
		// In NAME mode the element is found anywhere in the document by local name, so
		// "jobparameters" matches with or without a namespace prefix; XPATH mode uses
		// jp.xmlelbyxpath as given. xJPByNm2, when set, names the repeated child elements holding
		// one parameter each.
		if (iFrTbl) {
			String byEl = (String) hS.get("jp.xmlelby");
			if ("XPATH".equals(byEl))
				xJPArAt = (String) hS.get("jp.xmlelbyxpath");
			else {
				String name = (String) hS.get("jp.xmlelbynam");
				xJPArAt = "//*[local-name()=\"" + name + "\"]";
			}
			xJPByNm2 = (String) hS.get("jp.xmlelbynam2");
		}
		// INK from xml
		iFrTbl = Boolean.TRUE.equals(hS.get("ink.fromxmlel"));
		// Table inks are used only when the XML ink path below is not taken.
		iFrT = Boolean.TRUE.equals(hS.get("ink.fromtable"));
		xInkAt = null;
		if (iFrTbl) {
			String byEl = (String) hS.get("ink.xmlelby");
			if ("XPATH".equals(byEl))
				xInkAt = (String) hS.get("ink.xmlelbyxpath");
			else {
				String name = (String) hS.get("ink.xmlelbynam");
				xInkAt = "//*[local-name()=\"" + name + "\"]";
			}
		}
		// BARCODE from xml
		iFrTbl = Boolean.TRUE.equals(hS.get("brc.fromxmlel"));
		xBRCAt = xBRCByNm2 = null;
		if (iFrTbl) {
			String byEl = (String) hS.get("brc.xmlelby");
			if ("XPATH".equals(byEl))
				xBRCAt = (String) hS.get("brc.xmlelbyxpath");
			else {
				String name = (String) hS.get("brc.xmlelbynam");
				xBRCAt = "//*[local-name()=\"" + name + "\"]";
			}
			xBRCByNm2 = (String) hS.get("brc.xmlelbynam2");
		}
		// Follow-up tickets: next runs only after a create, next2 only after an update.
		bNxt = Boolean.TRUE.equals(hS.get("next.enabled"));
		bNxt2 = Boolean.TRUE.equals(hS.get("next2.enabled"));
		nxtTic = bNxt ? (String) hS.get("next.ticket") : null;
		nxt2Tic = bNxt2 ? (String) hS.get("next2.ticket") : null;
		// templ.isapply enables applying the template named in templ.use.
		bAutTmpl = Boolean.TRUE.equals(hS.get("templ.isapply"));

		// Index of the input used as source document; stays -1 until an .xml or .jdf input is
		// found and then falls back to input 0, in which case xmLfl stays null and no "xpath:"
		// value is resolved.
		int inpIdx = -1;
		if (nrmlTsk) {
			for (i = 0; i < NumberTaskInputs(); i++) {
				TW_TTask.TW_TTaskInput iContext = GetTaskInputContext(i);
				e = true;
				// the first xml/jdf input is the source document
				if (inpIdx < 0) {
					String ext = iContext.InputFile().Extension();
					if (".xml".equalsIgnoreCase(ext) || ".jdf".equalsIgnoreCase(ext)) {
						inpIdx = i;
						rawInUrl = iContext.InputFile();
						xmLfl = new File(rawInUrl.LocalName());
						e = false;
					}
				}
				// All other inputs are passed to the output too, tagged "Folder" when they are
				// local directories; a failing directory check treats the input as a plain file.
				if (e) {
					try {
						e = new File(iContext.InputFile().LocalName()).isDirectory();
					} catch (Throwable e2) {
						e = false;
					}
				}
				if (!e) {
					jcOut.AddOutputFile(iContext.InputFile());
				} else {
					jcOut.AddOutputFile(iContext.InputFile(), "Folder");
				}
			} // for all inputs
		} else {
			// Single-file mode registers the file as the only task input so GetTaskInputContext
			// works on it below.
			xmLfl = inFile;
			rawInUrl = BG_TURL.LocalToBG_TURL(inFile.toString());
			InitTaskInputs(new BG_TURL[] { rawInUrl });
		}
		if (inpIdx < 0)
			inpIdx = 0;

		// map the cloud customer onto a local one
		String cloudCustId = (String) hS.get("job.customer.cloudid");
		// A custID from the cloud mapping is seeded into jobInfo below and can still be replaced
		// by a job.customer parameter.
		custID = null;
		if (cloudCustId != null) {
			J_TCustomerWrapper cloudCust = (J_TCustomerWrapper) iElmPlugIn.GetCustomerInfoViaCloudId(cloudCustId);
			// An unmapped cloud customer returns 2 before any job is created and before the output
			// context is added, launching the error ticket first.
			if (cloudCust == null) {
				AddMessage2(nrmlTsk, "ERROR", "jctask.err.cloudcustnotmapped", (String) hS.get("job.customer.cloudname"), (String) hS.get("job.CloudML"));
				AddMessage2(nrmlTsk, "ERROR", "jctask.err.cloudcustnotmapped2");
				if (iLaunchWFOnErrTicket != null) {
					LaunchWF(iLaunchWFOnErrTicket, null, t.Inputs(), "jctask.info.lwfonerr", null, nrmlTsk, t.SourceType(), t.UserName());
					iLaunchWFOnErrTicket = null;
				}
				return 2;
			}
			custID = cloudCust.getId();
		}

		// li is read only at the end, where a non-empty list is registered with the handler and
		// sets status 127.
		li = new ArrayList(NumberTaskInputs() + 1);
		T_TName tName = GetTName();
		// Runs exactly once, for the source input only.
		for (i = inpIdx; i <= inpIdx; ++i) {
			TW_TTask.TW_TTaskInput iContext = GetTaskInputContext(i);
			J_TJobWrapper iWrapping = null;
			jobInfo = new Hashtable(15);
			templ = null;
			if (custID != null)
				jobInfo.put("customer", custID);
			if (bAutTmpl) { // template active?
				String tmplUse = (String) hS.get("templ.use"); // template name given?
				if (tmplUse != null && tmplUse.length() > 0) {
					templ = tName.Resolve(tmplUse);
					// Built once per run: templ.copy is read as a string of flags where each '1'
					// sets the matching one of nine booleans, e.g. "1011" gives true, false, true,
					// true and false for the other five; extra characters are ignored.
					if (cpyJobFeat == null) { // init feature copy bool vector
						char[] bools = ((String) hS.get("templ.copy")).toCharArray();
						cpyJobFeat = new boolean[9];
						for (int b = 0; b < bools.length && b < cpyJobFeat.length; ++b)
							cpyJobFeat[b] = (bools[b] == '1');
					}
				} // templ?!
			} // aec.toTempl?!
			jobRef = null;
			//
			// from here, the interpreter will be applied on all values.
			//
			for (Iterator itr = hS.entrySet().iterator(); itr.hasNext();) {
				Map.Entry entry = (Map.Entry) itr.next();
				ref = (String) entry.getKey();
				if (!ref.startsWith("job."))
					continue;
				objPart = entry.getValue();
				if (!(objPart instanceof String))
					continue;
				jobName = (String) objPart;
				if (jobName.length() <= 0) {
					if (infile) {
						jobName = sInLineXPath + "//" + ref;
					} else
						continue;
				}
				// An "xpath:" value is replaced by the document text for the expression and then
				// still passes through template resolution below; a failed XPath skips the field
				// and is counted only in regular mode.
				if (xmLfl != null && jobName.toLowerCase().startsWith(sInLineXPath)) {
					jobName = xmlIO.ResolveAsString(xmLfl, jobName.substring(sInLineXPath.length()), false);
					if (jobName == null || jobName.length() <= 0) {
						if (!infile) {
							try {
								Log2(nrmlTsk, "Could not resolve(1) " + ref + " : " + jobName + "\n");
							} catch (Throwable ignore) {
							}
							++fieldErrs;
						}
						continue;
					}
				}
				String fld = ref.substring(4); // cut 'job.'
				// job.dir is resolved later, because its lookup needs a job wrapper filled from
				// the fields gathered here.
				if (fld.equals("dir"))
					continue;
				String res;
				if (!fld.equals("due")) {
					res = tName.Resolve(jobName);
				} else {
					res = tName.Resolve(jobName);
				}
				// A null template result leaves the field out without an error; an empty result or
				// one starting with "xpath_unre" counts as a field error.
				if (res != null) {
					if (res.length() <= 0 || res.startsWith("xpath_unre")) {
						try {
							Log2(nrmlTsk, "Could not resolve(2) " + ref + " : " + jobName + "\n");
						} catch (Throwable ignore) {
						}
						++fieldErrs;
						continue;
					}
					jobInfo.put(fld, res);
				}
			} // adding job field infos.
			// The due date is converted from its XML date string; a value that cannot be parsed
			// aborts the whole task with an exception.
			objPart = jobInfo.get("due");
			if (objPart != null && objPart instanceof String) {
				try {
					jobInfo.put("due", XML_TDateParser.parse((String) objPart));
				} catch (Throwable thr) {
					AddMessage2(nrmlTsk, "ERROR", "Problem parsing due date:" + objPart.toString());
					throw new Exception("Problem parsing due date.", thr);
				}
			}
			// customer data here?
			custID = (String) jobInfo.get("customer");
			// Customer name and description come from cust.name and cust.desc and are resolved
			// like job fields; a failed resolution counts a field error, and the resolved value is
			// still assigned.
			if (custID != null && custID.length() > 0) {
				// to be filled or updated, first get the available info.
				iCustomerData = (J_TCustomerWrapper) iElmPlugIn.GetCustomerInfo(custID);
				custName = (String) hS.get("cust.name");
				custDesc = (String) hS.get("cust.desc");
				if (custName != null && custName.length() > 0) {
					String resName;
					if (xmLfl != null && custName.toLowerCase().startsWith(sInLineXPath)) {
						resName = xmlIO.ResolveAsString(xmLfl, custName.substring(sInLineXPath.length()), false);
					} else {
						resName = tName.Resolve(custName);
					}
					if (resName == null || resName.length() <= 0 || !WasFullyResolved(resName, custName) || sXPathUnresolved.equals(resName) || sXMPXPathUnresolved.equals(resName)) {
						try {
							Log2(nrmlTsk, "Could not resolve customer name " + custName + "\n");
						} catch (Throwable ignore) {
						}
						++fieldErrs;
					}
					custName = resName;
				}
				if (custDesc != null && custDesc.length() > 0) {
					String resDesc;
					if (xmLfl != null && custDesc.toLowerCase().startsWith(sInLineXPath)) {
						resDesc = xmlIO.ResolveAsString(xmLfl, custDesc.substring(sInLineXPath.length()), false);
					} else {
						resDesc = tName.Resolve(custDesc);
					}
					if (resDesc == null || resDesc.length() <= 0 || !WasFullyResolved(resDesc, custDesc) || sXPathUnresolved.equals(resDesc) || sXMPXPathUnresolved.equals(resDesc)) {
						try {
							Log2(nrmlTsk, "Could not resolve customer description " + custDesc + "\n");
						} catch (Throwable ignore) {
						}
						++fieldErrs;
					}
					custDesc = resDesc;
				}
				// now, compare based on ...
				// iCustomerData can still be null!
				if (iCustomerData != null) {
					// The setters run only for non-empty values that differ from the stored ones,
					// after the dirty flags are cleared; UpdateCustomer is called only when
					// GetColsToUpd returns a table.
					iCustomerData.ClearDirtyFlags();
					if (custName != null && custName.length() > 0 && !custName.equals(iCustomerData.getName()))
						iCustomerData.setName(custName);
					if (custDesc != null && custDesc.length() > 0 && !custDesc.equals(iCustomerData.getDescription()))
						iCustomerData.setDescription(custDesc);
					Hashtable colsToUpd = iCustomerData.GetColsToUpd();
					if (colsToUpd != null)
						iElmPlugIn.UpdateCustomer(custID, colsToUpd);
				} else {
					// With no stored customer, one is created with the given ID and the resolved
					// name and description.
					iCustomerData = new J_TCustomerWrapper();
					iCustomerData.setId(custID);
					iCustomerData.setName(custName);
					iCustomerData.setDescription(custDesc);
					iElmPlugIn.CreateCustomer(iCustomerData);
				}
			}
			// now jobdir
			createJob = updateJob = false;
			try {
				// The borrowed resource supplies the JobFolderAdmin and is returned in the finally
				// block even when job creation throws.
				laRsrc = BorrowLAResource();
				JobFolderAdmin jobAdmin = laRsrc.GetJobFolderAdmin();
				jobDir = (String) hS.get("job.dir");
				if (jobDir.length() > 0) {
					// The value is first tried as a URL template; only when that yields null is
					// the job lookup handler installed, so the SJL name can resolve a location
					// from the fields gathered so far. The handler is removed right after, leaving
					// tName as before for later steps.
					BG_TURL iDirURL = (BG_TURL) tName.ResolveAsURL(jobDir);
					if (iDirURL == null) {
						J_TJobWrapper iJW = new J_TJobWrapper();
						jobAdmin.FillJW(iJW, jobInfo);
						TJobTNameLookupHandler userLookupHandler = new TJobTNameLookupHandler(iJW, rawInUrl);
						userLookupHandler.SetErrorObserver(eObs);
						tName.SetUserLookupHandler(userLookupHandler);
						String res = tName.Resolve(jobDir);
						tName.SetUserLookupHandler(null);
						if (tName.WasFullyResolved(res, jobDir)) {
							String fprc = "file://", illCharsForPath = ":*?<>|";
							if (res.startsWith(fprc)) {
								iDirURL = BG_TURL.FromString2(fprc + T_TName.OmitChars(res.substring(fprc.length()), illCharsForPath));
							} else {
								// keep the two-character prefix (drive) untouched
								int pl = (res.length() > 2 ? 2 : -1);
								if (pl > 0) {
									String pref = res.substring(0, pl);
									String rem = res.substring(pl);
									rem = T_TName.OmitChars(rem, illCharsForPath);
									res = pref + rem;
								}
								iDirURL = BG_TURL.LocalToBG_TURL(res);
							}
						} else {
							// An unresolved folder leaves "dir" unset; the raw value is logged
							// later if job creation fails.
							jobRef = jobDir;
						}
					}
					if (iDirURL != null)
						jobInfo.put("dir", iDirURL);
				}
				// create job now
				jobInfo.put("UPD_ORDSUB", Boolean.TRUE);
				// Flags read by CreateJob; LAUNCH_WF_OF_TEMPL is false, and the applied template's
				// first ticket is instead read back and launched at the end of this method.
				jobInfo.put("UPD_DIRECTORY", Boolean.TRUE);
				jobInfo.put("UPD_CUSCUSREF", Boolean.FALSE);

				jobInfo.put("UPD_APPLYTEMPL", Boolean.TRUE);
				{
					BG_TUserInfo actr = t.UserName();
					// The actor is the ticket user, or a fixed label when there is none.
					jobInfo.put("actor", actr != null ? actr.toString2() : "Create Job Task");
				}
				jobInfo.put("LAUNCH_WF_OF_TEMPL", Boolean.FALSE);
				jobName = null;
				try {
					// CreateJob returns the job name or null; the JobMgmtAc, TEMPLAPPLIEDERROR and
					// TEMPLAPPLIEDJID entries are read from jobInfo after this call.
					jobName = jobAdmin.CreateJob(jobInfo, templ, cpyJobFeat);
				} catch (Exception e2) {
					try {
						AddMessage2(nrmlTsk, "ERROR", "jctask.err.crea2", e2.getMessage());
					} catch (Throwable ignored) {
					}
					if (iLaunchWFOnErrTicket != null) {
						try {
							LaunchWF(iLaunchWFOnErrTicket, null, t.Inputs(), "jctask.info.lwfonerr", null, nrmlTsk, t.SourceType(), t.UserName());
						} catch (Throwable ignored) {
						}
						iLaunchWFOnErrTicket = null;
					}
					throw e2;

				}
				srcNm = null;
				// srcNm names the input in messages; "in-here-doc" is used when there is no input
				// context.
				BG_TURL infTU = (iContext != null ? iContext.InputFile() : null);
				if (infTU != null) {
					srcNm = infTU.toString2();
				} else {
					srcNm = "in-here-doc";
				}
				String ffName = (infTU != null ? infTU.FileName() : srcNm);
				if (jobName != null) {
					String jobAc = (String) jobInfo.get("JobMgmtAc"); // job action
					// Only the exact actions "Create" and "Update" select a follow-up ticket; any
					// other value sets neither flag.
					createJob = "Create".equals(jobAc);
					updateJob = "Update".equals(jobAc);
		
					// get job straight off the bat for template driven stuff,
					// workflows for instance
					iWrapping = iJobHandler.GetJobInfo(jobName);
					// Job info is fetched right away so cloud data, parameters, inks and barcodes
					// attach to the stored job and the wrapper can be handed to launched tickets.
					if (iWrapping != null) {
						String CloudId = (String) hS.get("job.CloudId");
						String CloudML = null;
						// Cloud fields are written in one update keyed by entries of
						// J_IIF.sJobCols and stamped with the current time; the CloudCL entry is
						// added only when given. CloudML stays null without a CloudId and is
						// passed on to the ink handling.
						if (CloudId != null) {
							CloudML = (String) hS.get("job.CloudML");
							Hashtable cldP2U = new Hashtable(5);
							cldP2U.put(J_IIF.sJobCols[27], CloudId);
							cldP2U.put(J_IIF.sJobCols[28], hS.get("job.CloudBy"));
							cldP2U.put(J_IIF.sJobCols[30], CloudML);
							cldP2U.put(J_IIF.sJobCols[31], hS.get("job.CloudPath"));
							cldP2U.put(J_IIF.sJobCols[33], hS.get("job.CloudSync"));
							cldP2U.put(J_IIF.sJobCols[29], new Date());
							String CloudCL = (String) hS.get("job.CloudCL");
							if (CloudCL != null)
								cldP2U.put(J_IIF.sJobCols[32], CloudCL);
							iJobHandler.UpdateJob(jobName, cldP2U);
						}
						SetReconsiderJobInfo(iWrapping);
						// With jc.out.folder set to "Y" the job folder becomes an extra task
						// output.
						if ("Y".equals(sFolderAsOutput) && iWrapping.getUrl() != null) {
							jcOut.AddOutputFile(iWrapping.getUrl());
						}
						String uD = "";
						BG_TURL birl = iWrapping.getUrl();
						if (birl != null)
							uD = birl.toString2();
						AddMessage2(nrmlTsk, "INFO", "jctask.info." + ("Create".equals(jobAc) ? "jcreated" : "jupdated"), iWrapping.getName(), uD, ffName);
						// XML job parameters: with a child element name, each such child's "name"
						// and "value" subelements form one pair; otherwise each direct child's
						// element name and text form a pair. A missing element or document counts
						// a parameter error without stopping the run.
						if (xJPArAt != null && xmLfl != null) {
							try {
								Document doc = xmlIO.GetXMLDoc(xmLfl);
								if (doc != null) {
									Element jpElem = FindEl(nrmlTsk, doc, xJPArAt);
									if (jpElem != null) {
										Hashtable xmlJPs;
										if (xJPByNm2 != null) {
											xmlJPs = ExtractJobParameters(jpElem, xJPByNm2);
										} else
											xmlJPs = ExtractSubElements(jpElem);
										if (xmlJPs != null) {
											HandleJobParameters(jobName, xmlJPs);
										}
									} else {
										AddMessage2(nrmlTsk, "WARNING", "jctask.warn.jpfromxml.noelement", xJPArAt, srcNm);
										++paramErrs;
									}
								} else {
									AddMessage2(nrmlTsk, "WARNING", "jctask.warn.jpfromxml.noxml", srcNm);
									++paramErrs;
								}
							} catch (Throwable thr) {
								try {
									Log2(nrmlTsk, thr);
								} catch (Throwable ignore) {
								}
								++paramErrs;
							}
						}
						// any jobparameters from table too?
						inJPI = (Vector) hS.get("jp.table");
						// Table parameters: each row's jp.name must resolve to a non-empty string,
						// while jp.value may resolve to an empty one but not an unresolved one.
						// Failing rows are skipped and counted; an exception abandons the
						// remaining rows and the update.
						if (inJPI != null && inJPI.size() > 0) {
							Hashtable nvJP = new Hashtable(10);
							try {
								for (int k = 0; k < inJPI.size(); ++k) {
									Hashtable hElem = (Hashtable) inJPI.elementAt(k);
									String jpNm = (String) hElem.get("jp.name");
									String jpVal = (String) hElem.get("jp.value");
									String resNm, resVal;
									if (xmLfl != null && jpNm.toLowerCase().startsWith(sInLineXPath)) {
										resNm = xmlIO.ResolveAsString(xmLfl, jpNm.substring(sInLineXPath.length()), false);
									} else {
										resNm = tName.Resolve(jpNm);
									}
									if (resNm == null || resNm.length() <= 0 || !WasFullyResolved(resNm, jpNm) || sXPathUnresolved.equals(resNm) || sXMPXPathUnresolved.equals(resNm)) {
										try {
											Log2(nrmlTsk, "Could not resolve job parameter " + jpNm + "\n");
										} catch (Throwable ignore) {
										}
										++paramErrs;
										continue;
									}
									if (xmLfl != null && jpVal.toLowerCase().startsWith(sInLineXPath)) {
										resVal = xmlIO.ResolveAsString(xmLfl, jpVal.substring(sInLineXPath.length()), false);
									} else {
										resVal = tName.Resolve(jpVal);
									}
									if (resVal == null || !WasFullyResolved(resVal, jpVal) || sXPathUnresolved.equals(resVal) || sXMPXPathUnresolved.equals(resVal)) {
										try {
											Log2(nrmlTsk, "Could not resolve value for job parameter " + jpNm + " : " + resVal + "\n");
										} catch (Throwable ignore) {
										}
										++paramErrs;
										continue;
									}
									if (resNm != null && resVal != null)
										nvJP.put(resNm, resVal);
								} // for all job params
								if (nvJP.size() > 0)
									HandleJobParameters(jobName, nvJP);
							} catch (Throwable thr) {
								try {
									Log2(nrmlTsk, thr);
								} catch (Throwable ignore) {
								}
								++paramErrs;
							}
						}
						// handle ink from xml?
						if (xInkAt != null && xmLfl != null) {
							// XML inks take precedence; the table is used only when there is no
							// ink XPath or no source document and ink.fromtable is set.
							try {
								Document doc = xmlIO.GetXMLDoc(xmLfl);
								if (doc != null) {
									Element inkElem = FindEl(nrmlTsk, doc, xInkAt);
									if (inkElem != null) {
										// map: xml name -> ink attribute
										Hashtable inkMap = new Hashtable(6);
										// Inverts the ink.map.* entries to xml name -> ink
										// attribute, e.g. ink.map.ColorName = "name" gives "name"
										// -> "ColorName".
										for (Enumeration enm = hS.keys(); enm.hasMoreElements();) {
											ref = (String) enm.nextElement();
											if (!ref.startsWith(sInkMapEntry))
												continue;
											inkMap.put((String) hS.get(ref), ref.substring(sInkMapEntry.length()));
										}
										ArrayList inks = ParseInksFromXML(nrmlTsk, inkElem, inkMap);
										if (inks != null) {
											// here, make the link to a job
											HandleJobInks(nrmlTsk, jobName, CloudML, inks);
										}
									} else {
										AddMessage("WARNING", "jctask.warn.inkfromxml.noelement", xInkAt, srcNm);
										++inkErrs;
									}
								} else {
									AddMessage("WARNING", "jctask.warn.inkfromxml.noxml", srcNm);
									++inkErrs;
								}
							} catch (Throwable thr) {
								try {
									Log2(nrmlTsk, thr);
								} catch (Throwable ignore) {
								}
								++inkErrs;
							}
						} else if (iFrT) {
							// ink.table rows go straight to HandleJobInks, which casts each
							// element to J_TInkWrapper.
							inkArI = (Vector) hS.get("ink.table");
							if (inkArI != null)
								HandleJobInks(nrmlTsk, jobName, CloudML, inkArI);
						}
						// Handle JC-BCs from the table
						bcAr = (Vector) hS.get("brc.table");
						// Each row's non-empty values are resolved; the first failure stops that
						// row and counts an error, keeping what was resolved before it. A row is
						// stored only if its resolved values include "Type".
						if (bcAr != null && bcAr.size() > 0) {
							re = null;
							try {
								for (j = 0; j < bcAr.size(); ++j) {
									Hashtable oldBCEl = (Hashtable) bcAr.elementAt(j), newBCEl = null;
									for (Enumeration enm = oldBCEl.keys(); enm.hasMoreElements();) {
										String ky = (String) enm.nextElement();
										String str = (String) oldBCEl.get(ky);
										if (str.length() <= 0)
											continue;
										String bcVal;
										if (xmLfl != null && str.toLowerCase().startsWith(sInLineXPath)) {
											bcVal = xmlIO.ResolveAsString(xmLfl, str.substring(sInLineXPath.length()), false);
										} else {
											bcVal = tName.Resolve(str);
										}
										if (bcVal == null || bcVal.length() <= 0 || !WasFullyResolved(bcVal, str) || sXPathUnresolved.equals(bcVal) || sXMPXPathUnresolved.equals(bcVal)) {
											try {
												Log2(nrmlTsk, "Could not resolve barcode attribute " + ky + " : " + bcVal + "\n");
											} catch (Throwable ignore) {
											}
											++slErrs;
											break;
										}
										if (newBCEl == null)
											newBCEl = new Hashtable(4);
										newBCEl.put(ky, bcVal);
									}
									if (newBCEl != null && newBCEl.get("Type") != null) {
										if (re == null)
											re = new ArrayList(4);
										re.add(newBCEl);
									}
								} // loop over barcodes in table
								if (re != null)
									HandleBarcodes(jobName, re);
							} catch (Throwable thr) {
								try {
									Log2(nrmlTsk, thr);
								} catch (Throwable ignore) {
								}
								++slErrs;
							}
						} // barcodehandling
						// XML barcodes are read only when a child element name is configured.
						// HandleBarcodes first deletes the parameters GetJobParams returns for
						// J_TProxy.sJPBCs, so barcodes stored here take the place of those stored
						// from the table above.
						if (xBRCAt != null && xmLfl != null) {
							try {
								Document doc = xmlIO.GetXMLDoc(xmLfl);
								if (doc != null) {
									Element brcElem = FindEl(nrmlTsk, doc, xBRCAt);
									if (brcElem != null) {
										re = null;
										if (xBRCByNm2 != null)
											re = ExtractBarcodes(brcElem, xBRCByNm2);
										if (re != null)
											HandleBarcodes(jobName, re);
									} else {
										AddMessage2(nrmlTsk, "WARNING", "jctask.warn.brcfromxml.noelement", xBRCAt, srcNm);
										++brcErrs;
									}
								} else {
									AddMessage2(nrmlTsk, "WARNING", "jctask.warn.brcfromxml.noxml", srcNm);
									++brcErrs;
								}
							} catch (Throwable thr) {
								try {
									Log2(nrmlTsk, thr);
								} catch (Throwable ignore) {
								}
								++brcErrs;
							}
						}
					} else {
						// The job name came back but its job info could not be read.
						AddMessage("ERROR", "jctask.err.crea", ffName);
						status = 2;
					}
				} else {
					// CreateJob returned null.
					AddMessage("ERROR", "jctask.err.crea", ffName);
					if (jobRef != null)
						Log2(nrmlTsk, "Unresolved directory:" + jobRef + "\n");
					status = 2;
				}
				// An error entry from template application only warns; otherwise the job ID left
				// by CreateJob is used to look up the template's first ticket, launched below.
				if (jobInfo.remove("TEMPLAPPLIEDERROR") != null) {
					AddMessage("WARNING", "jctask.warn.templ", templ);
				} else {
					if (templ != null) {
						String iDent = (String) jobInfo.remove("TEMPLAPPLIEDJID");
						if (iDent != null) {
							J_TJobWrapper crtdJob;
							crtdJob = iJobHandler.GetJobInfo(iDent);
							if (crtdJob != null)
								templAppliedTick = crtdJob.getUTemplTic1();
						}
					}
				}
			} finally {
				// Runs on every exit from job creation, including the rethrow above.
				if (xmLfl != null)
					xmlIO.Clear(xmLfl);
				if (laRsrc != null) {
					ReturnLAResource(laRsrc);
					laRsrc = null;
				}
			}
			// jobName is reused as the fixed source type "jobcreation" for the follow-up launches.
			jobName = "jobcreation";
			if (iWrapping != null) {
				classPart = null;
				if (createJob)
					classPart = "create";
				else if (updateJob)
					classPart = "update";
				// Launch order is template ticket first, then next after a create or next2 after
				// an update; without a job wrapper only the error ticket is launched.
				if (templAppliedTick != null) {
					LaunchWF(templAppliedTick, iWrapping, t.Inputs(), "jctask.info.lwf3", classPart, nrmlTsk, jobName, null);
				}
				if (nxtTic != null && createJob) {
					LaunchWF(nxtTic, iWrapping, t.Inputs(), "jctask.info.lwf", classPart, nrmlTsk, jobName, null);
				}
				if (nxt2Tic != null && updateJob) {
					LaunchWF(nxt2Tic, iWrapping, t.Inputs(), "jctask.info.lwf2", classPart, nrmlTsk, jobName, null);
				}
			} else if (iLaunchWFOnErrTicket != null) {
				LaunchWF(iLaunchWFOnErrTicket, iWrapping, t.Inputs(), "jctask.info.lwfonerr", null, nrmlTsk, t.SourceType(), t.UserName());
				iLaunchWFOnErrTicket = null;
			}
		}
		AddTaskOutputContext(jcOut);
		// Any counted field, parameter, ink or barcode-table error sets status 1, with one warning
		// per category that occurred.
		jcErrs = fieldErrs + paramErrs + inkErrs + slErrs;
		if (jcErrs > 0) {
			status = 1;
			if (fieldErrs > 0)
				AddMessage("WARNING", "jctask.warn.fieldresolv");
			if (paramErrs > 0)
				AddMessage("WARNING", "jctask.warn.paramresolv");
			if (inkErrs > 0)
				AddMessage("WARNING", "jctask.warn.inkresolv");
			if (slErrs > 0)
				AddMessage("WARNING", "jctask.warn.bcresolv");
		}
		if (li.size() > 0) {
			iJCTaskHandler.RegisterLaunchedWFs(TaskID(), li);
			status = 127;
		}
		return status;
	}

	
	/**
	 * Launches the given ticket in the context of the job.
	 * @param aWFName [input] - the ticket to be launched
	 * @param iWrapper [input] - the job information
	 * @param nextInputs [input] - the ticket's inputs
	 * @param logMessage [input] - the message key added into the message table on success
	 * @param classPart [input] - the job operation context, may be null
	 * @param notRegularTask [input] - errors are logged when true
	 * @param eLogType [input] - the source type of the launched ticket
	 * @param user [input] - the user to set on the ticket to be launched
	 * @return the ID of the newly created jobticket
	 */
	private String LaunchWF(String aWFName, J_TJobWrapper iWrapper, Vector nextInputs, String logMessage, String classPart, boolean notRegularTask, String eLogType, BG_TUserInfo user) {
		// Returns null when launching fails; failures become ERROR messages and are never thrown,
		// so callers carry on.
		String ret = null;
		// keep only the ticket file name for friendly messages
		int sep;
		String ticFile = aWFName;
		// Only the part after the last '/' is shown, e.g. "wf/cat/Next.tic" gives "Next.tic"; a
		// slash at index 0 is kept.
		sep = ticFile.lastIndexOf('/');
		if (sep > 0)
			ticFile = ticFile.substring(sep+1);
		
		try {
			// Extra ticket properties: the job operation ("create" or "update") when known, and
			// the ID of this task.
			Hashtable p = new Hashtable(3);
			if (classPart != null)
				p.put("JobOperationContext", classPart);

			String originatingTaskId = TaskID();
			if (originatingTaskId != null) {
				p.put("OriginatingTaskId", originatingTaskId);
			}

			//create and launch the ticket based on its identifer given as param
			ret = iJobHandler.LaunchTaskInJob(aWFName, iWrapper, nextInputs, eLogType, p, user);
			
			try {
				AddMessage("INFO", logMessage, ticFile);
			} catch (Throwable thr) {
			}
		} catch (Throwable e) {
			try {
				AddMessage("ERROR", "jctask.err.lwf", ticFile);
				Log2(notRegularTask, e);
			} catch (Throwable ee) {
			}
		}
	
		return ret;
	}

  /**
   * Merges name/value pairs into the job's parameters: names match stored ones case-insensitively,
   * changed values are updated and unknown names are added with the current time as creation date.
   * E.g. stored "Paper"="A4" and input {"paper"="A3", "Ink"="4c"} updates Paper to A3 and adds
   * Ink. Equal values cause no write, and at most one add call and one update call are made.
   */
  private void HandleJobParameters(String jobName, Hashtable nvJP) throws Exception {
    String jpNm, jpVal;
    J_TJobParamWrapper[] allJP = null;
    Vector v = iJobParamHandler.GetJobParams(jobName, J_TProxy.sJPAll);
	  allJP = new J_TJobParamWrapper[v.size()];
	  v.toArray(allJP);
    ArrayList newJPs = new ArrayList(nvJP.size());
    ArrayList updtJPs = new ArrayList(nvJP.size());
    boolean found;
    J_TJobParamWrapper jpc;
    for(Iterator iter = nvJP.entrySet().iterator(); iter.hasNext();) {
      Map.Entry elem = (Map.Entry)iter.next();
      jpNm = (String)elem.getKey();
      jpVal = (String)elem.getValue();
      // allJP != null here
      found = false;
      // Stops at the first match, so only one stored parameter per name is updated.
      for(int i = 0;found != true && i < allJP.length;++i) {
        if (jpNm.equalsIgnoreCase(allJP[i].getName()) == false)
          continue;
        found = true;
        if (jpVal.equals(allJP[i].getValue()) == false) {
          allJP[i].setValue(jpVal);
          updtJPs.add(allJP[i]);
        }
      } // for existing set
      if (found == false) {
        jpc = new J_TJobParamWrapper();
        jpc.setJID(jobName);
        jpc.setName(jpNm);
        jpc.setCreated(new Date());
        jpc.setValue(jpVal);
        newJPs.add(jpc);
      }
    } // for all new
    if (newJPs.size() > 0) {
      J_TJobParamWrapper[] njP = new J_TJobParamWrapper[newJPs.size()];
      newJPs.toArray(njP);
      iJobParamHandler.AddJobParams(njP);
    }
    if (updtJPs.size() > 0) {
      J_TJobParamWrapper[] updJP = new J_TJobParamWrapper[updtJPs.size()];
      updtJPs.toArray(updJP);
      iJobParamHandler.UpdJobParams(updJP);
    }
  }

  /**
   * For each ink, asks the color management service for the standard entry by color name and book;
   * a reply of at least two items sets the book entry from the first and the book from the second.
   * Lookup failures are logged and the ink is kept unchanged, so every ink in lInfos reaches
   * SetJobInks together with the cloud value.
   */
  private void HandleJobInks(boolean log, String jID, String CLocML, List lInfos) throws Exception {
    J_TInkWrapper[] jInks = null;
    CMS_TProxy iCMSp = null;
    Vector newInks = null;
    J_TInkWrapper iIF;
    int dCMSW = 0;
    if (newInks != null && newInks.size() > 0) {
      // data already there to be substituted per ink
    } else {
      jInks = new J_TInkWrapper[lInfos.size()];
      for (Iterator itr = lInfos.iterator(); itr.hasNext(); ) {
        iIF = (J_TInkWrapper)itr.next();
        // look up the standard book entry via CMS
        try {
          // The proxy is created on first use and reused for the later inks.
          if (iCMSp == null)
            iCMSp = new CMS_TProxy(BGServerHost());
          newInks = iCMSp.InkFindStandard(iIF.getColorName(), iIF.getColorBook());
          if (newInks != null && newInks.size() >= 2) {
            iIF.setColorBookEntry((String)newInks.elementAt(0));
            iIF.setColorBook((String)newInks.elementAt(1));
          } else {
            try {
              Log2(log, "CMS: no info found for " + iIF.getColorName() + " book:" + iIF.getColorBook());
            } catch (Throwable ignore) {}
          }
        } catch (Throwable thr) {
          try {
            Log2(log, thr);
          } catch (Throwable ignore) {}
        }
        jInks[dCMSW++] = iIF;
      }
    }
    iJobInkHandler.SetJobInks(jID, CLocML, jInks);
  }


  /**
   * Each child element of parentEl is one ink; returns null when no ink could be built.
   */
  private ArrayList ParseInksFromXML(boolean bLog, Element parentEl, Hashtable map) throws Exception {
    Node n;
    Element fI;
    ArrayList setToReturn = null;
    n = (parentEl != null ? parentEl.getFirstChild() : null);
    J_TInkWrapper iIF;
    for(; n != null; n = n.getNextSibling()) {
      if (n.getNodeType() != Node.ELEMENT_NODE)
        continue;
      fI = (Element)n;
      iIF = ParseInkFromXML(bLog, fI, map);
      if (iIF != null) {
        if (setToReturn == null)
          setToReturn = new ArrayList(20);
        setToReturn.add(iIF);
      }
    } // for child elements
    return setToReturn;
  }


  // map contains xml name -> ink attribute name
  private J_TInkWrapper ParseInkFromXML(boolean bLog, Element parentEl, Hashtable map) throws Exception {
    // Builds one ink from subelement texts and attributes, attributes winning on equal names. Each
    // name goes through the ink map, or is used as is, and is matched case-insensitively against
    // J_IIF.sInkCols; the index picks the setter. Unmatched names are logged and indices without a
    // case are ignored. An ink without a color name is dropped with a warning.
    J_TInkWrapper fI = null;
    Hashtable pairs = ExtractSubElements(parentEl);
    Hashtable atts = ExtractAllAttributes(parentEl);
    String ref, val;
    int matchedField;
    if (pairs != null) {
      if (atts != null)
        pairs.putAll(atts);
    } else if (atts != null) {
      pairs = atts;
    } else
      return fI;
		fI = new J_TInkWrapper();
    for (Enumeration enm = pairs.keys(); enm.hasMoreElements(); ) {
      ref = (String)enm.nextElement();
      val = (String)map.get(ref);
      if (val == null)
        val = ref;
      matchedField = (int)FindMatchingInkAttr(val, J_IIF.sInkCols);
      if (matchedField < 0) {
        try {
          Log2(bLog, "Could not map info " + ref + " onto job ink entry.\n");
        } catch (Throwable ignore) {}
      } else {
        val = (String)pairs.get(ref);
        switch(matchedField) {
        case 2:
          fI.setSepName(val);
          break;
        case 3:
          fI.setColorName(val);
          break;
        case 4:
          fI.setColorType(val);
          break;
        case 5:
          fI.setColorBook(val);
          break;
        case 6:
          fI.setColorBookEntry(val);
          break;
        case 7:
          fI.setColorsRGB(val);
          break;
        case 8:
          fI.setColorsCMYK(val);
          break;
        case 9:
          fI.setScreeningType(val);
          break;
        case 10:
          fI.setScreeningFamily(val);
          break;
        case 11:
          fI.setSpotFunction(val);
          break;
        case 12:
          fI.setAngle(Double.parseDouble(val));
          break;
        case 13:
          fI.setFrequency(Double.parseDouble(val));
          break;
        case 14:
          fI.setPrintingMethod(val);
          break;
        }
      } // mapped...
    } // for all attr,
    if (fI.getColorName() == null) {
      try {
        AddMessage("WARNING", "jctask.warn.inkfromxml.noname");
      } catch (Throwable thr) {}
      fI = null;
    }
    return fI;
  }

  /**
   * Returns the index of the first case-insensitive match in vector, or -1 when none.
   */
  private static short FindMatchingInkAttr(String ref, String[] vector) {
    short match = -1;
    for(short i = 0;match < 0 && i < vector.length;++i) {
      if (vector[i].equalsIgnoreCase(ref))
        match = i;
    }
    return match;
  }


  /**
   * Does nothing if the system definition "BarCode" is missing; otherwise deletes the parameters
   * GetJobParams returns for sJPBCs and adds one parameter per table, named "BarCode" and holding
   * the table as XML, with task name and type from the definition and one shared creation time.
   */
  private void HandleBarcodes(String jobId, ArrayList ar) throws Exception {
    JP_TSys.Initialize(TW_TTask.GetCFSProxy());
    JP_TSys sysJp = JP_TSys.GetJobParamDef(sBarCodeJP);
    if (sysJp == null)
      return;
    Vector v = iJobParamHandler.GetJobParams(jobId, J_TProxy.sJPBCs);
    J_TJobParamWrapper[] anrJP = null;
    if (v != null && v.size() > 0) {
      anrJP = new J_TJobParamWrapper[v.size()];
      v.toArray(anrJP);
      iJobParamHandler.DelJobParams(anrJP);
			}
    String xml;
    Hashtable hCur;
    ArrayList newJPs = new ArrayList(ar.size() + 1);
    Date created = new Date();
    for (Iterator iter = ar.iterator(); iter.hasNext(); ) {
      hCur = (Hashtable)iter.next();
      xml = J_TJobParamWrapper.BarcodeHash2XML(hCur);
      J_TJobParamWrapper jpCur = new J_TJobParamWrapper();
      jpCur.setJID(jobId);
      jpCur.setCreated(created);
      jpCur.setName(sBarCodeJP);
      jpCur.setTaskName(sysJp.getTCName());
      jpCur.setType(sysJp.getType());
      jpCur.setValue(xml);
      newJPs.add(jpCur);
    }
    if (newJPs.size() > 0) {
      anrJP = new J_TJobParamWrapper[newJPs.size()];
      newJPs.toArray(anrJP);
      iJobParamHandler.AddJobParams(anrJP);
    }
  }

  /**
   * Evaluates eF relative to the root element using the root's namespace information; returns null
   * if the result is not an element or evaluation fails, logging the error when bLog is set.
   */
  private Element FindEl(boolean bLog, Document doc, String eF) {
    Element fI = null;
    try {
      fI = (Element) MakeXPathInst(MakeNamespaceContext(doc.getDocumentElement())).evaluate(eF, doc.getDocumentElement(), XPathConstants.NODE);
    } catch (Throwable thr) {
      try {
        Log2(bLog, thr);
      } catch (Throwable ignore) {}
    }
    return fI;
  }

  /**
   * Forwards whatever it is notified with to the task log, if logging was enabled at construction.
   */
  private class TErrObs implements Observer {
    private boolean log;
    TErrObs(boolean log) {
      this.log = log;
    }

    @Override
    public void update(Observable o, Object arg) {
      try {
        Log2(log, ""+arg+"\n");
      } catch (Throwable ignore){}
    }
  }

  /**
   * Lookup used while resolving job.dir: it answers only the SJL name by computing a location for
   * the partly built job through SN_TLocationResolver, and serves that resolver as provider of
   * proxies and template names.
   */
  private static class TJobTNameLookupHandler
      extends SN_TLocationResolver.SN_ILocationResolverSrvProvider
      implements T_ILookupHandler {
    
    /**
     * Nesting depth of Lookup; resolving a returned location can call back into Lookup, and the
     * depth check limits that to one extra level.
     */
    private short iCalled;
    private Observer iErrorObs;
    private J_TJobWrapper iJW;
    private BG_TURL iInputFile;

    TJobTNameLookupHandler(J_TJobWrapper iJW, BG_TURL iInputFile) {
      this.iJW = iJW;
      this.iInputFile = iInputFile;
    }

    void SetErrorObserver(Observer obs) {
      this.iErrorObs = obs;
    }

    /**
     * Tries ResolveLocation first; if it gives nothing, falls back to the location string, and at
     * the outer level only resolves it once more through the caller and turns a fully resolved
     * result into a URL with forward slashes, e.g. "\\srv\jobs" becomes "//srv/jobs" before
     * AsURL2.
     */
    @Override
    public Object Lookup(String tName, T_TName tCaller) throws Exception {
      Object retVal = null;
      if (sTN_SJL.equals(tName)) {
        try {
          ++iCalled;
          SN_TLocationResolver iTJobLRslvr = new SN_TLocationResolver();
          iTJobLRslvr.SetSrvProvider(this);
          iTJobLRslvr.SetErrorObserver(iErrorObs);
          tName = iTJobLRslvr.GetLocation(iJW);
          retVal = iTJobLRslvr.ResolveLocation(tName, iJW, iInputFile);
          if (retVal == null && tName != null && tName.length() > 0) {
            retVal = tName;
            // resolve once more, but not recursively
            if (!T_TName.IsFullyResolved(tName) && iCalled <= 1) {
              String res = tCaller.Resolve(tName);
              if (res != null && tCaller.WasFullyResolved(res, tName)) {
                retVal = T_TName.AsURL2(res.replace('\\', '/'));
              }
            }
          }
        } finally {
          // The decrement in finally keeps the depth right even when resolution throws.
          --iCalled;
        }
      }
      return retVal;
    }

    /**
     * Each proxy getter returns null instead of throwing when the proxy cannot be obtained.
     */
    public CFS_TProxy GetCFSProxy() {
      try {
        return TW_TTask.GetCFSProxy();
      } catch (Throwable thr) {
        return null;
      }
    }

    public CW_TProxy GetContainerProxy() {
      try {
        return TW_TTask.GetCWProxy();
      } catch (Throwable thr) {
        return null;
      }
    }

    public J_TProxy GetJobProxy() {
      try {
        return TW_TTask.GetJProxy();
      } catch (Throwable thr) {
        return null;
      }
    }

    /**
     * Builds a fresh template set on each call: job and customer definitions, then global
     * ("date,misc,job") and user template names from the configuration server for this server
     * tree. Load failures go to the error observer and leave a partial set.
     */
    public T_TName GetTName() {
      T_TName tTL = new T_TName();
      J_TJobWrapper.DefineTemplate(tTL);
      J_TCustomerWrapper.DefineTemplate(tTL);
      try {
        String srvTree = GetCFSProxy().GetServerTreeName().toLowerCase();
        T_TCFS.FillTempl(tTL, GetCFSProxy(), srvTree, "TemplateNames", "global", null, "date,misc,job");
        T_TCFS.FillTempl(tTL, GetCFSProxy(), srvTree, "TemplateNames", "user", null, null);
      } catch (Throwable throwable) {
        if (iErrorObs != null)
          iErrorObs.update(null, throwable);
      }
      // finally, override some items
      try {
        // These values are set last so they win over loaded ones: localserver and masterserver get
        // the local host name and operator gets "JobCreation@" plus that name, each defined first
        // if missing.
        String key = "localserver";
        if (!tTL.IsDefined(key))
          tTL.Define(key, T_TName.sName, T_TName.sTable);
        tTL.SetValue(key, sLocalHost);
        String localtHost = sLocalHost;
        key = "operator";
        if (!tTL.IsDefined(key))
          tTL.Define(key, T_TName.sName, T_TName.sTable);
        tTL.SetValue(key, "JobCreation@" + localtHost);
        key = "masterserver";
        if (!tTL.IsDefined(key))
          tTL.Define(key, T_TName.sName, T_TName.sTable);
        tTL.SetValue(key, localtHost);
      } catch (Throwable throwable) {
        if (iErrorObs != null)
          iErrorObs.update(null, throwable);
      }
      return tTL;
    }
  }
  
  /**
   * Builds the context from the namespace information NamespaceContextSimpleProvider extracts from
   * el, so prefixed XPath expressions can use the document's own prefixes.
   */
  static private NamespaceContext MakeNamespaceContext(Element el) {
    NamespaceContextSimpleProvider nsc = new NamespaceContextSimpleProvider();
    nsc.ExtractNamespaceInfo(el, null, true);
    return nsc;
  }
  
  /**
   * A new XPath object is made per call and bound to the given context.
   */
  static private XPath MakeXPathInst(NamespaceContext usenc) {
    XPath xpt = XPathFactory.newInstance().newXPath();
    xpt.setNamespaceContext(usenc);
    return xpt;
  }

  /**
   * Pairs come from repeated children named name, each holding "name" and "value" subelements.
   */
  static private Hashtable ExtractJobParameters(Element pE, String name) {
    return ExtractSubPairs(pE, name, "name", "value");
  }

  /**
   * Each repeated child named name becomes one table of its subelement texts.
   */
  static private ArrayList ExtractBarcodes(Element pE, String name) {
    return ExtractSubs(pE, name);
  }

  /**
   * Keeps only subsets holding both members and maps the mem1 value to the mem2 value; later
   * duplicates overwrite earlier ones, and null is returned when nothing qualifies. E.g.
   * <jobparameter><name>A</name><value>1</value></jobparameter> gives {"A"="1"}.
   */
  static private Hashtable ExtractSubPairs(Element parent, String subName, String mem1, String mem2) {
    Hashtable setToReturn = null, elem;
    ArrayList subsets = null;
    subsets = ExtractSubs(parent, subName);
    if (subsets != null) {
      String val1, val2;
      for (Iterator itr = subsets.iterator(); itr.hasNext(); ) {
        elem = (Hashtable)itr.next();
        val1 = (String)elem.get(mem1);
        val2 = (String)elem.get(mem2);
        if (val1 == null || val2 == null)
          continue;
        if (setToReturn == null)
          setToReturn = new Hashtable(10);
        setToReturn.put(val1, val2);
      }
    }
    return setToReturn;
  }

  /**
   * Direct children only, matched by exact getNodeName, which includes any prefix, so "x:barcode"
   * does not match "barcode". Children without text subelements are skipped; returns null when
   * none remain.
   */
  static private ArrayList ExtractSubs(Element parent, String subName) {
    Node n;
    Element fI;
    Hashtable hst;
    ArrayList subsets = null;
    n = (parent != null ? parent.getFirstChild() : null);
    for (; n != null; n = n.getNextSibling()) {
      if (n.getNodeType() != Node.ELEMENT_NODE)
        continue;
      if (subName.equals(n.getNodeName())) {
        fI = (Element)n;
        hst = ExtractSubElements(fI);
        if (hst != null) {
          if (subsets == null)
            subsets = new ArrayList(10);
          subsets.add(hst);
        }
      } // each element
    } // for elements in xml
    return subsets;
  }

  /**
   * Maps each direct child element's name to its first text node; children without one are left
   * out and repeated names keep the last value. Returns null for no entries or a null parent.
   */
  static private Hashtable ExtractSubElements(Element parent) {
    Node n;
    Element fI;
    String ref, val;
    Hashtable hst = null;
    n = (parent != null ? parent.getFirstChild() : null);
    for (; n != null; n = n.getNextSibling()) {
      if (n.getNodeType() != Node.ELEMENT_NODE)
        continue;
      ref = n.getNodeName();
      fI = (Element)n;
      val = GetElText(fI);
      if (val != null) {
        if (hst == null)
          hst = new Hashtable(10);
        hst.put(ref, val);
      } // not empty?!
    } // for xmlelements
    return hst;
  }

	// returns null in case no attributes on the element
  static private Hashtable ExtractAllAttributes(Element parent) {
		// Attributes with null values are skipped.
		Hashtable retVal = null;
    NamedNodeMap atts = parent.getAttributes();
		if (atts == null)
			return retVal;
    String key, val;
    Attr att;
    for (int i = 0; i < atts.getLength(); ++i) {
      att = (Attr)atts.item(i);
      key = att.getName();
      val = att.getValue();
      if (val == null)
        continue;
      if (retVal == null)
        retVal = new Hashtable(10);
      retVal.put(key, val);
    }
    return retVal;
  }

  // null in case no val!
  static private String GetElText(Element parent) {
    // Returns the untrimmed value of the first direct text child, or null when there is none.
    String setToReturn = null;
    Text t = GetElTextAsEl(parent);
    if (t != null)
      setToReturn = (String)t.getNodeValue();
    return setToReturn;
  }

  /**
   * Only Node.TEXT_NODE children count, so CDATA sections are not seen, and whitespace standing
   * before a child element is returned as the text.
   */
  static private Text GetElTextAsEl(Element parent) {
    Text setToReturn = null;
    if (parent != null) {
      for (Node n = parent.getFirstChild(); setToReturn == null && n != null; n = n.getNextSibling()) {
        if (n.getNodeType() == Node.TEXT_NODE) {
          setToReturn = (Text)n;
        }
      }
    }
    return setToReturn;
  }

    /**
     * These wrappers drop the call when bLog is false; DoExecute passes false in single-file mode,
     * so that mode runs without these log entries and messages.
     */
    private final void Log2(boolean bLog, String string) throws Exception { if (bLog) Log(string); }
    private final void Log2(boolean bLog, Throwable th) throws Exception { if (bLog) Log(th); }
    private final void AddMessage2(boolean bLog, String categ, String messKey) throws Exception { if (bLog) AddMessage(categ, messKey); }
    private final void AddMessage2(boolean bLog, String categ, String messKey, Object repl0) throws Exception { if (bLog) AddMessage(categ, messKey, repl0); }
    private final void AddMessage2(boolean bLog, String categ, String messKey, Object repl0, Object repl1) throws Exception { if (bLog) AddMessage(categ, messKey, repl0, repl1); }
    private final void AddMessage2(boolean bLog, String categ, String messKey, Object repl0, Object repl1, Object repl2) throws Exception { if (bLog) AddMessage(categ, messKey, repl0, repl1, repl2); }
}
