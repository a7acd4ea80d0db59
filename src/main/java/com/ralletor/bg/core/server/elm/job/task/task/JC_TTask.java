/*
 * Creates or updates a job from a task ticket. Job fields come from the ticket's "job."
 * parameters, resolved through template names or as inline XPath against an XML or JDF input file.
 * The task then makes sure the customer exists and has the job folder admin create the job.
 * Afterwards it attaches job parameters, inks and barcodes, taken both from ticket tables and from
 * elements of the input XML, and launches follow-up workflows. Both Execute methods go through
 * DoExecute; in local mode a given file replaces the task inputs, and the Log2/AddMessage2
 * wrappers stay silent. Static helpers at the end turn DOM children into Hashtables.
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

public class JC_TTask
extends T_TTask
{
	/**
	 * Lookup kind answered by TJobTNameLookupHandler; Lookup returns null for every other kind.
	 */
	private static final String sTN_SJL = "SJL";

	/**
	 * Matched case-insensitively at the start of a value; the text after it is evaluated as XPath
	 * on the input file.
	 */
	private static final String sInLineXPath = "xpath:";
	/**
	 * Name under which each barcode is stored as a job parameter, and the key used to fetch the
	 * barcode parameter definition.
	 */
	private static final String sBarCodeJP = "BarCode";
	/**
	 * Ticket key prefix for ink field mappings: key suffix is an ink column, the value the XML
	 * field name, so "ink.map.X" = "pms" sends XML field pms to column X.
	 */
	private static final String sInkMapEntry = "ink.map.";

	/**
	 * Markers that the template and XMP resolvers return for an unresolvable XPath; results equal
	 * to them count as unresolved.
	 */
	private static String sXPathUnresolved;
	private static String sXMPXPathUnresolved;
	/**
	 * Barcode XML envelope; BarcodeHash2XML writes the attributes between these two parts.
	 */
	private static String sBCAsXml1;
	private static String sBCAsXml2;
	/**
	 * Prefix put before every barcode attribute name, "egBarc:" unless the jc.barcode.ns property
	 * says otherwise.
	 */
	private static String sXMLNSBarc;
	/**
	 * "Y" adds the created job's folder URL to the task outputs; any other value leaves it out.
	 */
	private static String sFolderAsOutput = "N";
	/**
	 * Default for namespace-aware XPath; a Boolean "xpath.nsa" in the ticket parameters overrides
	 * it per run.
	 */
	private static boolean sNSA = false;

	/**
	 * Host name used to fill the :localserver, :masterserver and :operator template names.
	 */
	private static String sLocalHost;

	/**
	 * Receives the list of launched workflows through RegisterLaunchedWFs.
	 */
	private JC_TTaskHandler iJCTaskHandler;

	/**
	 * Runs once at class load. A failing host lookup falls back to "localhost", and each property
	 * missing from the system properties falls back to the built-in default.
	 */
	static
	{
		try
		{
			sLocalHost = InetAddress.getLocalHost().getHostName();
		}
		catch (Throwable thr)
		{
			sLocalHost = "localhost";
		}

		//make sure the correct DB for Loc is used
		try
		{
			Loc.addDatabase("jobcreation");
		}
		catch (Throwable thr)
		{
			sLocalHost = "localhost";
		}

		// The literal text "null" is treated the same as an absent property.
		sXPathUnresolved = System.getProperty("xml.xpath.unresolved");
		if (sXPathUnresolved == null || "null".equals(sXPathUnresolved))
			sXPathUnresolved = "xpath_unresolved";

		sXMPXPathUnresolved = System.getProperty("xmp.xpath.unresolved");
		if (sXMPXPathUnresolved == null || "null".equals(sXMPXPathUnresolved))
			sXMPXPathUnresolved = "xpath_unresolved";

		sBCAsXml1 = System.getProperty("jc.barcode1");
		if (sBCAsXml1 == null)
			sBCAsXml1 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><eg:BarcodeProductionParam xmlns:eg=\"http://www.esko-graphics.com/EGschema1_0\" Status=\"Available\"><eg:BarcodeParam xmlns:egBarc=\"http://ns.esko-graphics.com/barcode/1.0\" ";

		sBCAsXml2 = System.getProperty("jc.barcode2");
		if (sBCAsXml2 == null)
			sBCAsXml2 = "/></eg:BarcodeProductionParam>";

		sXMLNSBarc = System.getProperty("jc.barcode.ns", "egBarc:");

		sFolderAsOutput = System.getProperty("jc.out.folder", "N");

		// Integer.getInteger gives the default 0 when the property is missing or not a number, so
		// only a positive value turns namespace awareness on.
		sNSA = Integer.getInteger("jc.xpath.nsa", 0).intValue() > 0; //namespace aware
	}

	/**
	 * The handler is kept so DoExecute can hand it the workflows to register.
	 */
	public JC_TTask(AT_TTicket tic, JC_TTaskHandler iJCTaskHandler)
	{
		super(tic);
		this.iJCTaskHandler = iJCTaskHandler;
	}

	/**
	 * Runs the task locally on the given file with the default XML element settings.
	 * Always returns 2.
	 */
	public Object Execute(AT_TTicket tic, File f) throws Exception
	{
		// Local runs look up elements by name: inks, jobparameters with items named jobparameter,
		// and barcodes with items named barcode. Each is matched anywhere in the document by local
		// name.
		Hashtable params = tic.Parameters();

		//define the default values
		params.put("ink.fromxmlel", Boolean.TRUE);
		params.put("ink.xmlelby", "NAME");
		params.put("ink.xmlelbynam", "inks");
		params.put("jp.fromxmlel", Boolean.TRUE);
		params.put("jp.xmlelby", "NAME");
		params.put("jp.xmlelbynam", "jobparameters");
		params.put("jp.xmlelbynam2", "jobparameter");
		params.put("brc.fromxmlel", Boolean.TRUE);
		params.put("brc.xmlelby", "NAME");
		params.put("brc.xmlelbynam", "barcodes");
		params.put("brc.xmlelbynam2", "barcode");

		DoExecute(tic, f);
		return new Integer(2);
	}

	/**
	 * Server entry point: no local file, so the input comes from the task inputs. The result is
	 * DoExecute's code: 0, 1 on resolution warnings, 2 when creation failed, or 127.
	 */
	public int Execute(AT_TTicket tic) throws Exception
	{
		return DoExecute(tic, null);
	}

	//an implementation that supports execution locally AND in server
	private int DoExecute(AT_TTicket tic, File localfile) throws Exception
	{
		//check the licenses
		if (!CheckLicense("aecreatejob"))
			throw new Exception("No license to run jobcreation task");

		// Failure counters, one per category. Fields, job parameters, inks and table barcodes feed
		// the final result of 1 and the warnings issued at the end.
		int noFieldsRslvd = 0;
		int nojpRslvd = 0;
		int nobrcXmlRslvd = 0;
		int noinkRslvd = 0;
		int nobrcRslvd = 0;

		// Borrowed inside the try below and always returned in its finally block.
		T_TLAResource la = null;

		// Local mode means a file was passed in. Log2 and AddMessage2 calls do nothing locally,
		// and only locally are empty job. values turned into XPath lookups.
		boolean local = localfile != null;
		boolean server = !local;
		Hashtable params = tic.Parameters();
		Boolean lclNsa = (Boolean)params.get("xpath.nsa");
		boolean nsa = lclNsa != null ? lclNsa.booleanValue() : sNSA;

		// Logging failures are swallowed here and throughout, so a broken log never aborts the
		// task.
		try {
			Log2(server, "NSA: "+nsa+"\n");
		} catch (Throwable thr) {}

		BG_TUserInfo bgtuser = null;

		// Collects every task input, plus the job folder when configured. It is registered with
		// AddTaskOutputContext after the input loop.
		TW_TTask.TW_TTaskOutput out = new TW_TTask.TW_TTaskOutput("KO");

		if (server)
		{
			SetReconsiderJobInfoAndBreakWFOnJCC();
		}

		boolean jpFromXML = Boolean.TRUE.equals(params.get("jp.fromxmlel"));
		String xpathToJPs = null;
		String jpItemNAM = null;
		if (jpFromXML)
		{
			if ("XPATH".equals((String)params.get("jp.xmlelby")))
				xpathToJPs = (String)params.get("jp.xmlelbyxpath");
			else
			{
				String jpitem = (String)params.get("jp.xmlelbynam");
				xpathToJPs = "//*[local-name()=\"" + jpitem + "\"]";
			}
			jpItemNAM = (String)params.get("jp.xmlelbynam2");
		}

		// Inks have no item name: every child element of the found element is parsed as one ink.
		boolean inkFromXML = Boolean.TRUE.equals(params.get("ink.fromxmlel"));
		String xpathToInks = null;
		if (inkFromXML)
		{
			if ("XPATH".equals((String)params.get("ink.xmlelby")))
				xpathToInks = (String)params.get("ink.xmlelbyxpath");
			else
			{
				String jpitem = (String)params.get("ink.xmlelbynam");
				xpathToInks = "//*[local-name()=\"" + jpitem + "\"]";
			}
		}

		// Barcodes from XML are only extracted when brc.xmlelbynam2 names the item elements.
		boolean brcFromXML = Boolean.TRUE.equals(params.get("brc.fromxmlel"));
		String xpathToBRCs = null;
		String brcItemNAM = null;
		if (brcFromXML)
		{
			if ("XPATH".equals((String)params.get("brc.xmlelby")))
				xpathToBRCs = (String)params.get("brc.xmlelbyxpath");
			else
			{
				String jpitem = (String)params.get("brc.xmlelbynam");
				xpathToBRCs = "//*[local-name()=\"" + jpitem + "\"]";
			}
			brcItemNAM = (String)params.get("brc.xmlelbynam2");
		}
		// The "next" workflow is launched after a create and the "next2" workflow after an update;
		// their ticket paths are read only when enabled.
		boolean wf2lnch = Boolean.TRUE.equals(params.get("next.enabled"));
		boolean wfOnUplLnch = Boolean.TRUE.equals(params.get("next2.enabled"));
		String nextwf2lnch = (!wf2lnch) ? null : (String)params.get("next.ticket");
		String nextwfOnUpdLnch = (!wfOnUplLnch) ? null : (String)params.get("next2.ticket");
		String templApplsWF2lnch = null;

		boolean applytempl = Boolean.TRUE.equals(params.get("templ.isapply"));
		boolean[] copyopts = null;

		//zoek het jobjn bestand
		File inputFile = null;
		BG_TURL inputTURL = null;
		// One handler serves every inline XPath and XML document lookup on the input file; it is
		// cleared in the finally block.
		XMPXPathHandler xMPXPathHandler = new XMPXPathHandler(3, nsa);

		// Index of the first input whose extension is .xml or .jdf; every input is still added to
		// the outputs.
		int inpSt = -1;
		if (server)
		{
			for (int i = 0; i < NumberTaskInputs(); i++)
			{
				TW_TTask.TW_TTaskInput inp = GetTaskInputContext(i);

				out.AddOutputFile(inp.InputFile());
				if (inpSt < 0)
				{
					String ext = inp.InputFile().Extension();
					// Compared case-insensitively with the dot included, so "order.XML" qualifies.
					if (".xml".equalsIgnoreCase(ext) || ".jdf".equalsIgnoreCase(ext))
					{
						inpSt = i;
						inputTURL = inp.InputFile();
						inputFile = new File(inputTURL.LocalName());
					}
				}
			}
		}
		else
		{
			// The local file becomes the only task input, so GetTaskInputContext(0) finds it
			// below.
			inputFile = localfile;
			inputTURL = BG_TURL.LocalToBG_TURL(localfile.toString());
			BG_TURL url[] = new BG_TURL[1];
			url[0] = inputTURL;
			InitTaskInputs(url);
		}

		// When no XML or JDF input exists the first input is used, but inputFile stays null. No
		// XPath resolution or XML extraction then happens for it.
		if (inpSt < 0)
			inpSt = 0;

		ArrayList wfs2Lnch = new ArrayList(NumberTaskInputs() + 1);
		int retVal = 0;
		T_TName tname = GetTName();
		J_TJobWrapper jw;
		// The body runs once, for the input chosen above.
		for (int i = inpSt; i <= inpSt; i++)
		{
			TW_TTask.TW_TTaskInput inp = GetTaskInputContext(i);
			jw = null;

			// Resolved job fields keyed without the "job." prefix, plus control flags. It is
			// passed to FillJW and CreateJob, and CreateJob's results are read back from it.
			Hashtable jprops = new Hashtable(15);
			String templToApply = null;
			if (applytempl)
			{
				String templUse = (String)params.get("templ.use");
				if (templUse != null && templUse.length() > 0)
				{
					templToApply = tname.Resolve(templUse);
					if (copyopts == null)
					{
						// Each character of templ.copy sets one of nine copy flags, '1' meaning
						// true; e.g. "101" gives true, false, true, then false for the rest.
						// Computed only once.
						char[] something = ((String)params.get("templ.copy")).toCharArray();
						copyopts = new boolean[9];
						for (int ii = 0; ii < something.length && ii < copyopts.length; ii++)
							copyopts[ii] = something[ii] == '1';
					}
				}
			}
			String iDirIsNotFullyResolved = null;
			String cust = null;

			for (Iterator iter = params.entrySet().iterator(); iter.hasNext();)
			{
				Map.Entry entry = (Map.Entry)iter.next();
				String key = (String) entry.getKey();
				if (!key.startsWith("job."))
					continue;

				String val = (String) entry.getValue();
				// An empty value is skipped in server mode. Locally it becomes an XPath on the key
				// itself; e.g. "job.name" is resolved as "//job.name".
				if (val.length() <= 0)
				{
					if (!local)
						continue;

					val = "xpath://" + key;
				}

				Object obj;
				//resolve JobWrapper
				if (inputFile != null && val.toLowerCase().startsWith(sInLineXPath))
				{
					val = xMPXPathHandler.ResolveAsString(inputFile, val.substring(sInLineXPath.length()), false);
					// A missing result counts as unresolved only in server mode; either way the
					// field is left out of jprops.
					if (val == null || val.length() <= 0)
					{
						if (!local)//for local, not getting a value at this moment is not relevant
						{
							try {
								Log2(server, "Could not resolve(1) "+key+" : "+val+"\n");
							} catch (Throwable thr) {}
							noFieldsRslvd++;
						}
						continue;
					}
				}
				// Drops "job.", e.g. "job.customer" gives "customer". "dir" is skipped because
				// job.dir is resolved separately while validating the job directory.
				String fld = key.substring(4);
				if (fld.equals("dir"))
					continue;

				if (fld.equals("due"))
					obj = tname.Resolve(val);
				else
					obj = tname.Resolve(val);

				if (obj != null)
				{
					if (obj instanceof String)
					{
						String valS = (String)obj;
						// An empty result or one starting like the unresolved marker is counted
						// and not stored.
						if (valS.length() <= 0 || valS.startsWith("xpath_unre"))
						{
							try {
								Log2(server, "Could not resolve(2) "+key+" : "+val+"\n");
							} catch (Throwable thr) {}
							noFieldsRslvd++;
							continue;
						}
					}
					jprops.put(fld, obj);
				}
			}
			//parse the due date
			Object dueO = jprops.get("due");
			// A due date resolved to text is parsed to a date. On failure the whole task aborts
			// with an exception, after an error message in server mode.
			if (dueO != null && dueO instanceof String)
			{
				try
				{
					jprops.put("due", XML_TDateParser.parse((String)dueO));
				}
				catch(Throwable t)
				{
					AddMessage2(server, "ERROR", "Problem parsing due date:" + dueO.toString());
					throw new Exception("Problem parsing due date.", t);
				}
			}

			//create/change customer if required
			cust = (String)jprops.get("customer");
			// The customer ID from job.customer is either looked up and updated, or created when
			// the lookup returns null.
			if (cust != null && cust.length() > 0)
			{
				J_TCustomerWrapper cw = (J_TCustomerWrapper)iElmPlugIn.GetCustomerInfo(cust);

				//check if cw should be changed
				String custNam = (String)params.get("cust.name");
				String custDes = (String)params.get("cust.desc");

				// A name that is empty, not fully resolved or equal to an unresolved marker is
				// counted and dropped to null, so the customer keeps its old name.
				if (custNam != null && custNam.length() > 0)
				{
					String custNam0 = custNam;
					if (inputFile != null && custNam.toLowerCase().startsWith(sInLineXPath))
						custNam = xMPXPathHandler.ResolveAsString(inputFile, custNam.substring(sInLineXPath.length()), false);
					else
						custNam = tname.Resolve(custNam);
					if (custNam == null || custNam.length() <= 0 || !WasFullyResolved(custNam, custNam0) || sXPathUnresolved.equals(custNam) || sXMPXPathUnresolved.equals(custNam))
					{
						try {
							Log2(server, "Could not resolve customer name " + custNam0 + "\n");
						} catch (Throwable thr) {}
						noFieldsRslvd++;
						custNam = null;
					}
				}
				if (custDes != null && custDes.length() > 0)
				{
					String custDes0 = custDes;
					if (inputFile != null && custDes.toLowerCase().startsWith(sInLineXPath))
						custDes = xMPXPathHandler.ResolveAsString(inputFile, custDes.substring(sInLineXPath.length()), false);
					else
						custDes = tname.Resolve(custDes);
					if (custDes == null || custDes.length() <= 0 || !WasFullyResolved(custDes, custDes0) || sXPathUnresolved.equals(custDes) || sXMPXPathUnresolved.equals(custDes))
					{
						try {
							Log2(server, "Could not resolve customer description " + custDes0 + "\n");
						} catch (Throwable thr) {}
						noFieldsRslvd++;
						custDes = null;
					}
				}

				if (cw != null)
				{
					// Dirty flags are cleared first so GetColsToUpd only reports the name and
					// description changes made here. UpdateCustomer is called only when it returns
					// a table.
					J_TCustomerWrapper BUF_cw = cw;
					cw.ClearDirtyFlags();

					if (custNam != null && custNam.length() > 0 && !custNam.equals(cw.getName()))
					{
						cw.setName(custNam);
					}
					if (custDes != null && custDes.length() > 0 && !custDes.equals(cw.getDescription()))
					{
						cw.setDescription(custDes);
					}
					Hashtable updFlds = BUF_cw.GetColsToUpd();
					if (updFlds != null)
					{
						iElmPlugIn.UpdateCustomer(cust, updFlds);
					}
				}
				else
				{//doesn't exist and must hence be created
					// A new customer gets the resolved name and description, which are null when
					// their resolution failed.
					cw = new J_TCustomerWrapper();
					cw.setId(cust);
					cw.setName(custNam);
					cw.setDescription(custDes);
					iElmPlugIn.CreateCustomer(cw);
				}
			}
			boolean updJob = false;
			boolean crtJob = false;
			//validate the job directory
			try
			{
				la = BorrowLAResource();
				JobFolderAdmin jfa = la.GetJobFolderAdmin();
				// If job.dir resolves to a URL directly it is used. Otherwise it is resolved again
				// with a lookup handler that can see the job's own fields.
				String jobDir = (String)params.get("job.dir");
				//substitute according the templates
				if (jobDir.length() > 0)
				{
					BG_TURL jdort = tname.ResolveAsURL(jobDir);
					if (jdort == null)
					{
						// Characters given to T_TName.OmitChars for the path part of the resolved
						// directory.
						String illegalCMS = ":*?<>|";
						// Temporary wrapper filled from jprops, so location templates can use the
						// job's fields before the job exists.
						J_TJobWrapper dirJw = new J_TJobWrapper();
						jfa.FillJW(dirJw, jprops);
						TJobTNameLookupHandler ntlh = new TJobTNameLookupHandler(dirJw, inputTURL);
						ntlh.SetErrorObserver(new TErrObs(server));
						// The handler is installed only for this one Resolve call and removed
						// right after, so later resolutions on the shared tname don't use it.
						tname.SetUserLookupHandler(ntlh);
						String newjobDir = tname.Resolve(jobDir);
						tname.SetUserLookupHandler(null);
						if (tname.WasFullyResolved(newjobDir, jobDir))
						{
							// For file URLs the scheme is kept and only the rest goes through
							// OmitChars.
							if (newjobDir.startsWith("file://"))
							{//set back the whole name
								jdort = BG_TURL.FromString2("file://" + T_TName.OmitChars(newjobDir.substring("file://".length()),
									illegalCMS));
							}
							else
							{
								//drive letter of the local path is sacred, so don't touch it
								int minus = newjobDir.length() > 2 ? 2 : -1;
								// The first two characters, such as "C:", are kept so a drive
								// colon survives; e.g. "C:\jobs\a?b" keeps "C:" and filters
								// "\jobs\a?b". Paths of two characters or fewer pass unfiltered.
								if (minus > 0)
								{
									newjobDir = newjobDir.substring(0, minus) + T_TName.OmitChars(newjobDir.substring(minus), illegalCMS);
								}
								jdort = BG_TURL.LocalToBG_TURL(newjobDir);
							}
						}
						else
							iDirIsNotFullyResolved = jobDir;
					}
					if (jdort != null)
						jprops.put("dir", jdort);
				}
				//always update the job wrapper info
				jprops.put("UPD_ORDSUB", Boolean.TRUE);
				jprops.put("UPD_DIRECTORY", Boolean.TRUE);
				jprops.put("UPD_CUSCUSREF", Boolean.FALSE);
				jprops.put("UPD_APPLYTEMPL", Boolean.TRUE);
				// The actor is the ticket user's name, or "Create Job Task" when the ticket has no
				// user.
				bgtuser = tic.UserName();
				jprops.put("actor", (bgtuser != null) ? bgtuser.toString2()
					: "Create Job Task");
				// The workflow of an applied template is picked up below and launched by this
				// task.
				jprops.put("LAUNCH_WF_OF_TEMPL", Boolean.FALSE);

				String retFromCreate = null;
				try
				{
					// Returns the job ID, or null on failure. jprops is read afterwards for
					// JobMgmtAc, TEMPLAPPLIEDERROR and TEMPLAPPLIEDJID.
					retFromCreate = jfa.CreateJob(jprops, templToApply, copyopts);
				}
				catch(Exception e)
				{
					//the original exception is enough...
					try
					{
						// The error message is added, then the exception is rethrown; the finally
						// block still returns the borrowed resource.
						AddMessage2(server, "ERROR", "jctask.err.crea2", e.getMessage());
					}
					catch(Throwable t)
					{//ignore
					}
					throw e;
				}
				BG_TURL turl = inp.InputFile();
				if (retFromCreate != null)
				{
					// "Create" or "Update" decides which follow-up workflow runs and the
					// JobOperationContext it receives.
					String sCreOrUpdAc = (String)jprops.get("JobMgmtAc");
					crtJob = "Create".equals(sCreOrUpdAc);
					updJob = "Update".equals(sCreOrUpdAc);
					jw = iJobHandler.GetJobInfo(retFromCreate);
					if (jw != null)
					{
						SetReconsiderJobInfo(jw);
						if ("Y".equals(sFolderAsOutput) && jw.getUrl() != null)
							out.AddOutputFile(jw.getUrl());
						BG_TURL taskurl = jw != null ? jw.getUrl() : null;
						String urlstr = (taskurl != null) ? taskurl.toString2() : "";
						AddMessage2(server, "INFO", "jctask.info." + ("Create".equals(sCreOrUpdAc) ? "jcreated" : "jupdated"), jw.getName(), urlstr, turl.FileName());
						// Each extraction block below catches its own failures and counts them, so
						// one failing source never stops the others.
						if (xpathToJPs != null && inputFile != null)
						{
							try
							{
								Document jdoc = xMPXPathHandler.GetXMLDoc(inputFile);
								if (jdoc != null)
								{
									Element jpsEl = FindEl(server, jdoc, xpathToJPs);
									Hashtable jps = null;
									if (jpsEl != null)
									{
										// With an item name, each item holds name and value child
										// elements; e.g.
										// <jobparameter><name>ref</name><value>42</value></jobparameter>
										// gives ref=42. Without one, each child's text becomes a
										// parameter keyed by its tag.
										if (jpItemNAM != null)
										{
											jps = ExtractJobParameters(jpsEl, jpItemNAM);
										}
										else
											jps = ExtractSubElements(jpsEl);

										if (jps != null)
											HandleJobParameters(retFromCreate, jps);
									}
									else
									{
										AddMessage2(server, "WARNING", "jctask.warn.jpfromxml.noelement", xpathToJPs, turl.toString2());
										nojpRslvd++;
									}
								}
								else
								{
									AddMessage2(server, "WARNING", "jctask.warn.jpfromxml.noxml", turl.toString2());
									nojpRslvd++;
								}
							}
							catch(Throwable thr)
							{
								try {
									Log2(server, thr);
								} catch (Throwable thr2) {}
								nojpRslvd++;
							}
						}
						// Rows of the ticket's table carry jp.name and jp.value. Both are
						// resolved: the name must be non-empty, while the value may be empty but
						// must be fully resolved.
						Vector jps = (Vector)params.get("jp.table");
						if (jps != null && jps.size() > 0)
						{
							Hashtable jps2hdl = new Hashtable(10);
							try
							{
								for (Iterator iter = jps.iterator(); iter.hasNext(); )
								{
									Hashtable jp = (Hashtable)iter.next();

									String jpname = (String)jp.get("jp.name");
									String jpvalu = (String)jp.get("jp.value");
									String resName;
									if (inputFile != null && jpname.toLowerCase().startsWith(sInLineXPath))
										resName = xMPXPathHandler.ResolveAsString(inputFile, jpname.substring(sInLineXPath.length()), false);
									else
										resName = tname.Resolve(jpname);
									if (resName == null || resName.length() <= 0 || !WasFullyResolved(resName, jpname) || sXPathUnresolved.equals(resName) || sXMPXPathUnresolved.equals(resName))
									{
										try {
											Log2(server, "Could not resolve job parameter "+jpname+"\n");
										} catch (Throwable thr) {}
										nojpRslvd++;
										continue;
									}
									String resVal;
									if (inputFile != null && jpvalu.toLowerCase().startsWith(sInLineXPath))
										resVal = xMPXPathHandler.ResolveAsString(inputFile, jpvalu.substring(sInLineXPath.length()), false);
									else
										resVal = tname.Resolve(jpvalu);
									if (resVal == null || !WasFullyResolved(resVal, jpvalu) || sXPathUnresolved.equals(resVal) || sXMPXPathUnresolved.equals(resVal))
									{
										try
										{
											Log2(server, "Could not resolve value for job parameter "+jpname+" : "+resVal+"\n");
										}
										catch (Throwable thr)
										{
										}
										nojpRslvd++;
										continue;
									}
									if (resName != null && resVal != null)
										jps2hdl.put(resName, resVal);
								}
								if (jps2hdl.size() > 0)
									HandleJobParameters(retFromCreate, jps2hdl);
							}
							catch(Throwable thr)
							{
								try {
									Log2(server, thr);
								} catch (Throwable thr2) {}
								nojpRslvd++;
							}
						}
						if (xpathToInks != null && inputFile != null)
						{
							try {
								Document jdoc = xMPXPathHandler.GetXMLDoc(inputFile);
								if (jdoc != null)
								{
									Element inksEl = FindEl(server, jdoc, xpathToInks);
									if (inksEl != null)
									{
										Hashtable map = new Hashtable(6);

										//map attribute names
										for (Enumeration en = params.keys(); en.hasMoreElements();)
										{
											String key = (String)en.nextElement();
											if (!key.startsWith(sInkMapEntry))
												continue;

											String val = (String)params.get(key);

											map.put(val, key.substring(sInkMapEntry.length()));
										}

										ArrayList inks = ParseInksFromXML(server, inksEl, map);
										if (inks != null)
											HandleJobInks(server, retFromCreate, inks);
									}
									else
									{
										// These warnings use AddMessage directly, so they are
										// issued in local mode too.
										AddMessage("WARNING", "jctask.warn.inkfromxml.noelement", xpathToInks, turl.toString2());
										noinkRslvd++;
									}
								}
								else
								{
									AddMessage("WARNING", "jctask.warn.inkfromxml.noxml", turl.toString2());
									noinkRslvd++;
								}
							} catch (Throwable thr) {
								try
								{
									Log2(server, thr);
								} catch (Throwable thr2) {}
								noinkRslvd++;
							}
						}
						// Empty attribute values are skipped. Resolution of a row stops at the
						// first attribute that fails, counting one error. Rows without a "Type"
						// attribute are not added.
						Vector brcs = (Vector)params.get("brc.table");
						if (brcs != null && brcs.size() > 0)
						{
							ArrayList brcList = null;
							try
							{
								for (Iterator iter = brcs.iterator(); iter.hasNext(); )
								{
									Hashtable brc = (Hashtable)iter.next();

									Hashtable attrs = null;
									for (Enumeration enm =  brc.keys(); enm.hasMoreElements(); )
									{
										String attNam = (String)enm.nextElement();
										String attVal = (String)brc.get(attNam);
										if (attVal.length() <= 0)
											continue;

										String resVal;
										if (inputFile != null && attVal.toLowerCase().startsWith(sInLineXPath))
											resVal = xMPXPathHandler.ResolveAsString(inputFile, attVal.substring(sInLineXPath.length()), false);
										else
											resVal = tname.Resolve(attVal);
										if (resVal != null && resVal.length() > 0 && WasFullyResolved(resVal, attVal) && !sXPathUnresolved.equals(resVal) && !sXMPXPathUnresolved.equals(resVal))
										{
											if (attrs == null)
												attrs = new Hashtable(4);

											attrs.put(attNam, resVal);
										}
										else
										{
											try
											{
												Log2(server, "Could not resolve barcode attribute "+attNam+" : "+resVal+"\n");
											}
											catch (Throwable thr)
											{
											}
											nobrcRslvd++;
											break;
										}
									}
									if (attrs != null && attrs.get("Type") != null)
									{
										if (brcList == null)
											brcList = new ArrayList(4);

										brcList.add(attrs);
									}
								}
								if (brcList != null)
									HandleBarcodes(retFromCreate, brcList);
							}
							catch(Throwable thr)
							{
								try {
									Log2(server, thr);
								} catch (Throwable thr2) {}
								nobrcRslvd++;
							}
						}
						// Runs after the table barcodes. HandleBarcodes deletes the job's existing
						// barcodes first, so barcodes found here replace those added from
						// brc.table.
						if (xpathToBRCs != null && inputFile != null)
						{
							try
							{
								Document jdoc = xMPXPathHandler.GetXMLDoc(inputFile);
								if (jdoc != null)
								{
									Element jpsEl = FindEl(server, jdoc, xpathToBRCs);
									ArrayList BRCs = null;
									if (jpsEl != null)
									{
										if (brcItemNAM != null)
										{
											BRCs = ExtractBarcodes(jpsEl, brcItemNAM);
										}
										if (BRCs != null)
											HandleBarcodes(retFromCreate, BRCs);
									}
									else
									{
										AddMessage2(server, "WARNING", "jctask.warn.brcfromxml.noelement", xpathToBRCs, turl.toString2());
										nobrcXmlRslvd++;
									}
								}
								else
								{
									AddMessage2(server, "WARNING", "jctask.warn.brcfromxml.noxml", turl.toString2());
									nobrcXmlRslvd++;
								}
							}
							catch(Throwable thr)
							{
								try {
									Log2(server, thr);
								} catch (Throwable thr2) {}
								nobrcXmlRslvd++;
							}
						}
					}
					else
					{
						// A job ID came back but its info could not be loaded; treated as a failed
						// creation.
						AddMessage("ERROR", "jctask.err.crea", turl.FileName());
						retVal = 2;
					}
				}
				else
				{
					AddMessage("ERROR", "jctask.err.crea", turl.FileName());
					if (iDirIsNotFullyResolved != null)
						Log2(server, "Unresolved directory:"+iDirIsNotFullyResolved+"\n");
					retVal = 2;
				}
				// A template error only warns. Otherwise the template job's ticket is kept for
				// launching once the job info is known.
				if (jprops.remove("TEMPLAPPLIEDERROR") != null)
				{
					AddMessage("WARNING", "jctask.warn.templ", templToApply);
				}
				else if (templToApply != null)
				{
					String tempJID = (String)jprops.remove("TEMPLAPPLIEDJID");
					if (tempJID != null)
					{
						J_TJobWrapper jww = iJobHandler.GetJobInfo(tempJID);
						if (jww != null)
							templApplsWF2lnch = jww.getUTemplTic1();
					}
				}
			}
			finally
			{
				// Runs whether or not creation threw, so the handler's data for the input file is
				// cleared and the borrowed resource returned on every path.
				if (inputFile != null)
					xMPXPathHandler.Clear(inputFile);
				if (la != null)
					ReturnLAResource(la);
			}
			// Launch order: the template's workflow first, then the create or the update workflow;
			// each gets "create" or "update" as its context.
			if (jw != null)
			{
				String JobOpContext = null;
				if (crtJob)
					JobOpContext = "create";
				else if (updJob)
					JobOpContext = "update";

				if (templApplsWF2lnch != null)
					LaunchWF(templApplsWF2lnch, jw, tic.Inputs(), "jctask.info.lwf3", JobOpContext, server);

				if (nextwf2lnch != null && crtJob)
					LaunchWF(nextwf2lnch, jw, tic.Inputs(), "jctask.info.lwf", JobOpContext, server);

				if (nextwfOnUpdLnch != null && updJob)
					LaunchWF(nextwfOnUpdLnch, jw, tic.Inputs(), "jctask.info.lwf2", JobOpContext, server);
			}
		}

		AddTaskOutputContext(out);

		// The failure sum covers fields, job parameters, inks and table barcodes. Any failure sets
		// the result to 1, replacing an earlier 2.
		int nRslvErr = noFieldsRslvd+nojpRslvd+noinkRslvd+nobrcRslvd;
		if (nRslvErr > 0)
		{
			retVal = 1;
			if (noFieldsRslvd > 0)
				AddMessage("WARNING", "jctask.warn.fieldresolv");
			if (nojpRslvd > 0)
				AddMessage("WARNING", "jctask.warn.paramresolv");
			if (noinkRslvd > 0)
				AddMessage("WARNING", "jctask.warn.inkresolv");
			if (nobrcRslvd > 0)
				AddMessage("WARNING", "jctask.warn.bcresolv");
		}

		if (wfs2Lnch.size() > 0)
		{
			iJCTaskHandler.RegisterLaunchedWFs(TaskID(), wfs2Lnch);
			retVal = 127;
		}
		return retVal;
	}

	/**
	 * Never throws: a failed launch adds an error message, is logged and returns null. The message
	 * shows the last path segment, e.g. "flows/Proof" shows "Proof"; with no slash, or one only at
	 * index 0, the whole string is shown.
	 */
	private String LaunchWF(String wf2lnch, J_TJobWrapper jww, Vector inputs, String msgKey, String WFpropOnLaunch, boolean server)
	{
		String JID = null;
		int didx = wf2lnch.lastIndexOf('/');
		String tName = didx > 0 ? wf2lnch.substring(didx+1) : wf2lnch;
		try
		{
			Hashtable wfprops = null;
			// Workflow properties are passed only when a context is known; otherwise null.
			if (WFpropOnLaunch != null)
			{
				wfprops = new Hashtable(3);
				wfprops.put("JobOperationContext", WFpropOnLaunch);
			}
			JID = iJobHandler.LaunchTaskInJob(wf2lnch, jww, inputs, "jobcreation", wfprops);
			try
			{
				AddMessage("INFO", msgKey, tName);
			}
			catch (Throwable thr)
			{
			}
		}
		catch(Throwable thr)
		{
			try
			{
				AddMessage("ERROR", "jctask.err.lwf", tName);
				Log2(server, thr);
			}
			catch (Throwable thr2)
			{
			}
		}
		return JID;
	}

	/**
	 * Merges name/value pairs into the job's parameters. Names match existing parameters
	 * case-insensitively; an existing one is updated only when its value differs, and unknown
	 * names are added with the current date. New parameters go out first in one batch, then
	 * changed ones in another. Nothing is deleted.
	 */
	private void HandleJobParameters(String JID, Hashtable jps2hdl)
	throws Exception
	{
		//check the existing job params for this job
		Vector extJPs = iJobParamHandler.GetJobParams(JID, J_TProxy.sJPAll);
		J_TJobParamWrapper[] extJPsar = new J_TJobParamWrapper[extJPs.size()];
		extJPs.toArray(extJPsar);

		ArrayList jpsToAdd = new ArrayList(jps2hdl.size());
		ArrayList jpsToUpd = new ArrayList(jps2hdl.size());

		for (Iterator iter = jps2hdl.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry jp = (Map.Entry)iter.next();
			String name = (String)jp.getKey();
			String val = (String)jp.getValue();

			boolean alreadyExists = false;
			for (int i = 0; i < extJPsar.length; i++)
			{
				if (name.equalsIgnoreCase(extJPsar[i].getName()))
				{
					alreadyExists = true;
					if (!val.equals(extJPsar[i].getValue()))
					{
						extJPsar[i].setValue(val);
						jpsToUpd.add(extJPsar[i]);
					}
					break;
				}
			}
			if (!alreadyExists)
			{
				J_TJobParamWrapper jp2add = new J_TJobParamWrapper();
				jp2add.setJID(JID);
				jp2add.setName(name);
				jp2add.setCreated(new Date());
				jp2add.setValue(val);

				jpsToAdd.add(jp2add);
			}
		}

		if (jpsToAdd.size() > 0)
		{
			J_TJobParamWrapper[] ar = new J_TJobParamWrapper[jpsToAdd.size()];
			jpsToAdd.toArray(ar);
			iJobParamHandler.AddJobParams(ar);
		}
		if (jpsToUpd.size() > 0)
		{
			J_TJobParamWrapper[] ar = new J_TJobParamWrapper[jpsToUpd.size()];
			jpsToUpd.toArray(ar);

			iJobParamHandler.UpdJobParams(ar);
		}
	}

	/**
	 * Stores the parsed inks on the job in list order. Each ink is first looked up by color name
	 * and book through the color management proxy, created once on the first ink. When
	 * InkFindStandard returns at least two entries, the first becomes the color book entry and the
	 * second the color book. Otherwise, or on any error, the ink is logged and kept as parsed.
	 */
	private void HandleJobInks(boolean server, String JID, ArrayList jis)
	throws Exception
	{
		J_TInkWrapper jpa[] = null;
		CMS_TProxy cmsPrx = null;

		//!!there are no JPs for inks
		Vector ar = null;

		if (ar == null || ar.size() <= 0)
		{
			jpa = new J_TInkWrapper[jis.size()];

			int nxtind = 0;
			for (Iterator iter = jis.iterator(); iter.hasNext(); )
			{
				J_TInkWrapper ink = (J_TInkWrapper)iter.next();

				try
				{
					if (cmsPrx == null)
						cmsPrx = new CMS_TProxy(BGServerHost());

					Vector cms = cmsPrx.InkFindStandard(ink.getColorName(), ink.getColorBook());
					if (cms != null && cms.size() >= 2)
					{
						ink.setColorBookEntry((String)cms.elementAt(0));
						ink.setColorBook((String)cms.elementAt(1));
					}
					else
					{
						try {
							Log2(server, "CMS: no info found for "+ink.getColorName()+" book:"+ink.getColorBook());
						} catch (Throwable thr) {}
					}
				}
				catch(Throwable thr)
				{
					try {
						Log2(server, thr);
					} catch (Throwable thr2) {}
				}
				jpa[nxtind++] = ink;
			}
		}

		iJobInkHandler.SetJobInks(JID, jpa);
	}

	/**
	 * Parses each direct child element as one ink and skips those that yield null; returns null
	 * when no ink results.
	 */
	private ArrayList ParseInksFromXML(boolean server, Element inksEl, Hashtable map)
	throws Exception
	{
		ArrayList ar = null;
		Node n = inksEl != null ? inksEl.getFirstChild() : null;
		while(n != null)
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				J_TInkWrapper w = ParseInkFromXML(server, (Element)n, map);
				if (w != null)
				{
					if (ar == null)
						ar = new ArrayList(20);

					ar.add(w);
				}
			}
			n = n.getNextSibling();
		}
		return ar;
	}

	/**
	 * Merges child element texts and attributes; an attribute overrides a child element with the
	 * same name. Each name maps through map, or as itself, to an index in J_IIF.sInkCols, and
	 * indexes 2 to 14 pick a setter. Unmatched names are logged and ignored. Angle and frequency
	 * use Double.parseDouble, so a non-numeric value throws to the caller. An ink without a color
	 * name gives a warning and null.
	 */
	private J_TInkWrapper ParseInkFromXML(boolean server, Element e, Hashtable map)
	throws Exception
	{
		J_TInkWrapper w = null;
		Hashtable info = null;

		Hashtable infoT = ExtractSubElements(e);

		Hashtable infoA = ExtractAllAttributes(e);

		if (infoT != null)
		{
			info = infoT;
			if (infoA != null)
				info.putAll(infoA);
		}
		else if (infoA != null)
		{
			info = infoA;
		}
		else
			return w;

		w = new J_TInkWrapper();

		for (Enumeration en = info.keys(); en.hasMoreElements();)
		{
			String fldNam = (String)en.nextElement();

			String mapTo = (String)map.get(fldNam);
			if (mapTo == null)
				mapTo = fldNam;

			short ind = FindMatchingInkAttr(mapTo, J_IIF.sInkCols);
			if (ind < 0)
			{
				try {
					Log2(server, "Could not map info "+fldNam+" onto job ink entry.\n");
				} catch (Throwable thr) {}
				continue;
			}

			String val = (String)info.get(fldNam);
			switch(ind)
			{
				case 2:
					w.setSepName(val);
					break;
				case 3:
					w.setColorName(val);
					break;
				case 4:
					w.setColorType(val);
					break;
				case 5:
					w.setColorBook(val);
					break;
				case 6:
					w.setColorBookEntry(val);
					break;
				case 7:
					w.setColorsRGB(val);
					break;
				case 8:
					w.setColorsCMYK(val);
					break;
				case 9:
					w.setScreeningType(val);
					break;
				case 10:
					w.setScreeningFamily(val);
					break;
				case 11:
					w.setSpotFunction(val);
					break;
				case 12:
					w.setAngle(Double.parseDouble(val));
					break;
				case 13:
					w.setFrequency(Double.parseDouble(val));
					break;
				case 14:
					w.setPrintingMethod(val);
					break;
			}
		}
		if (w.getColorName() == null)
		{
			try {
				AddMessage("WARNING", "jctask.warn.inkfromxml.noname");
			} catch (Throwable thr) {}
			w = null;
		}
		return w;
	}

	/**
	 * Returns the index of the first case-insensitive match, or -1; e.g. "colorname" matches an
	 * entry "ColorName".
	 */
	private static short FindMatchingInkAttr(String attNam, String[] supported)
	{
		short retVal = -1;

		for (short i = 0; retVal < 0 && i < supported.length; i++)
		{
			if (supported[i].equalsIgnoreCase(attNam))
				retVal = i;
		}

		return retVal;
	}

	/**
	 * Needs the BarCode parameter definition; without it the method returns before touching the
	 * job. Otherwise it deletes all of the job's barcode parameters. It then adds one BarCode
	 * parameter per attribute table, sharing one timestamp and taking task name and type from the
	 * definition.
	 */
	private void HandleBarcodes(String JID, ArrayList bars)
	throws Exception
	{
		JP_TSys.Initialize(TW_TTask.GetCFSProxy());

		JP_TSys sysInfo = JP_TSys.GetJobParamDef(sBarCodeJP);
		if (sysInfo == null)
			return;

		//delete first the old barcodes
		Vector vec = iJobParamHandler.GetJobParams(JID, J_TProxy.sJPBCs);
		if (vec != null && vec.size() > 0)
		{
			J_TJobParamWrapper[] xx = new J_TJobParamWrapper[vec.size()];
			vec.toArray(xx);
			iJobParamHandler.DelJobParams(xx);
		}

		Iterator iter = bars.iterator();
		ArrayList jws = new ArrayList(bars.size()+1);
		Date now = new Date();
		while (iter.hasNext())
		{
			Hashtable h = (Hashtable)iter.next();

			String ascXML = BarcodeHash2XML(h);

			J_TJobParamWrapper jw = new J_TJobParamWrapper();
			jw.setJID(JID);
			jw.setCreated(now);
			jw.setName(sBarCodeJP);
			jw.setTaskName(sysInfo.getTCName());
			jw.setType(sysInfo.getType());
			jw.setValue(ascXML);

			jws.add(jw);
		}
		if (jws.size() > 0)
		{
			J_TJobParamWrapper[] ar = new J_TJobParamWrapper[jws.size()];
			jws.toArray(ar);
			iJobParamHandler.AddJobParams(ar);
		}
	}

	/**
	 * Writes the envelope prefix, each attribute as prefix, name and quoted value, then the
	 * suffix; e.g. {Type=EAN13} adds egBarc:Type="EAN13". Attribute order follows Hashtable
	 * enumeration, not insertion order.
	 */
	private String BarcodeHash2XML(Hashtable h)
	{
		StringBuffer retVal = new StringBuffer(1024);

		retVal.append(sBCAsXml1);
		String k = null;
		for (Enumeration en = h.keys(); en.hasMoreElements(); )
		{
			k = (String)en.nextElement();
			retVal.append(sXMLNSBarc).append(k).append("=").append("\"").append(EscapeAttrValue(h.get(k))).append("\" ");
		}
		retVal.append(sBCAsXml2);

		return retVal.toString();
	}

	//escape the characters that would break a double-quoted XML attribute value
	private static String EscapeAttrValue(Object v)
	{
		// String.valueOf turns null into the text "null".
		String s = String.valueOf(v);
		// "&" is replaced first so the entities added afterwards aren't escaped twice; e.g. a"b&c
		// becomes a&quot;b&amp;c.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/**
	 * Evaluates from the root element, using the namespaces declared there, and returns the first
	 * matching node. Any error, including a non-element result failing the cast, is logged and
	 * gives null.
	 */
	private Element FindEl(boolean server, Document doc, String xpath)
	{
		Element retVal = null;

		try
		{
			XPath watsit = MakeXPathInst(MakeNamespaceContext(doc.getDocumentElement()));
			retVal = (Element) watsit.evaluate(xpath, doc.getDocumentElement(), XPathConstants.NODE);
		}
		catch(Throwable thr)
		{
			try
			{
				Log2(server, thr);
			}
			catch (Throwable thr2)
			{
			}
		}
		return retVal;
	}

	/**
	 * Forwards reported errors to the task log, in server mode only.
	 */
	private class TErrObs implements Observer
	{
		private boolean iServer;
		TErrObs(boolean b)
		{
			iServer = b;
		}
		public void update(Observable obs, Object o)
		{
			try
			{
				Log2(iServer, ""+o+"\n");
			}
			catch(Throwable thr)
			{
			}
		}
	}

	/**
	 * Answers "SJL" lookups while the job directory is resolved. It asks SN_TLocationResolver for
	 * the job's location and acts as its provider of proxies and template names.
	 */
	private static class TJobTNameLookupHandler
	extends SN_TLocationResolver.SN_ILocationResolverSrvProvider
	implements T_ILookupHandler
	{
		private J_TJobWrapper iJW;
		private BG_TURL iInputFile;
		private Observer iErrorObs;
		/**
		 * Nesting depth of Lookup calls, so a nested lookup skips the extra Resolve step.
		 */
		private short iCalled;

		TJobTNameLookupHandler(J_TJobWrapper w, BG_TURL inputFile)
		{
			iJW = w;
			iInputFile = inputFile;
		}
		void SetErrorObserver(Observer o)
		{
			iErrorObs = o;
		}

		/**
		 * Resolves the job's location. When that fails but a stored location exists, that text is
		 * returned. On the outermost call only, an incompletely resolved location is resolved once
		 * more through the caller. If that succeeds, it becomes a URL with backslashes turned into
		 * slashes. The finally block keeps the depth count balanced even when resolution throws.
		 */
		public Object Lookup(String kind, T_TName caller)
		throws Exception
		{
			Object retVal = null;
			if (sTN_SJL.equals(kind))
			{
				try {
					++iCalled;
					SN_TLocationResolver res = new SN_TLocationResolver();
					res.SetSrvProvider(this);
					res.SetErrorObserver(iErrorObs);
					String oldfashLoc = res.GetLocation(iJW);
					retVal = res.ResolveLocation(oldfashLoc, iJW, iInputFile);
					if (retVal == null && oldfashLoc != null && oldfashLoc.length() > 0)
					{
						retVal = oldfashLoc;
						if (!T_TName.IsFullyResolved(oldfashLoc) && iCalled <= 1)
						{
							//something missing?
							String filledIn = caller.Resolve(oldfashLoc);
							if (filledIn != null && caller.WasFullyResolved(filledIn, oldfashLoc))
								retVal = T_TName.AsURL2(filledIn.replace('\\', '/'));
						}
					}
				} finally {
					--iCalled;
				}
			}
			return retVal;
		}

		/**
		 * Returns null instead of throwing when the proxy is unavailable.
		 */
		public CFS_TProxy GetCFSProxy()
		{
			CFS_TProxy cfs = null;
			try
			{
				cfs = TW_TTask.GetCFSProxy();
			}
			catch(Throwable thr) {}
			return cfs;
		}

		/**
		 * Returns null instead of throwing when the proxy is unavailable.
		 */
		public CW_TProxy GetContainerProxy()
		{
			CW_TProxy cont = null;
			try
			{
				cont = TW_TTask.GetCWProxy();
			}
			catch(Throwable thr)
			{}
			return cont;
		}

		/**
		 * Returns null instead of throwing when the proxy is unavailable.
		 */
		public J_TProxy GetJobProxy()
		{
			J_TProxy job = null;
			try
			{
				job = TW_TTask.GetJProxy();
			}
			catch(Throwable thr)
			{}
			return job;
		}

		/**
		 * Builds a fresh template-name table: job and customer templates, the global and user
		 * TemplateNames from the configuration server tree, and three host-based names. E.g. host
		 * "press01" gives operator "JobCreation@press01". Errors go to the error observer, and the
		 * partly filled table is still returned.
		 */
		public T_TName GetTName()
		{
			T_TName tname = new T_TName();

			J_TJobWrapper.DefineTemplate(tname);
			J_TCustomerWrapper.DefineTemplate(tname);
			try
			{
				//*global, *user
				String tree = GetCFSProxy().GetServerTreeName().toLowerCase();
				//fill the TName
				T_TCFS.FillTempl(tname, GetCFSProxy(), tree, "TemplateNames", "global", null, "date,misc,job");
				T_TCFS.FillTempl(tname, GetCFSProxy(), tree, "TemplateNames", "user", null, null);
			}
			catch(Throwable thr)
			{
				if (iErrorObs != null)
					iErrorObs.update(null, thr);
			}

			//some environment variables
			try
			{
				//:localserver
				String name = "localserver";
				if (!tname.IsDefined(name))
					tname.Define(name, T_TName.sName, T_TName.sTable);
				tname.SetValue(name, sLocalHost);

				String lsN = sLocalHost;

				//:operator
				name = "operator";
				if (!tname.IsDefined(name))
					tname.Define(name, T_TName.sName, T_TName.sTable);
				tname.SetValue(name, "JobCreation@"+lsN);

				//:masterserver
				name = "masterserver";
				if (!tname.IsDefined(name))
					tname.Define(name, T_TName.sName, T_TName.sTable);
				tname.SetValue(name, lsN);
			}
			catch(Throwable thr)
			{
				if (iErrorObs != null)
					iErrorObs.update(null, thr);
			}
			return tname;
		}
	}

	// --- Custom xpath stuff

	private static NamespaceContext MakeNamespaceContext(Element rootEl)
	{
		// Collects the namespace declarations of the root element, so prefixed names in an XPath
		// can resolve.
		NamespaceContextSimpleProvider NSCtx = new NamespaceContextSimpleProvider();
		NSCtx.ExtractNamespaceInfo(rootEl, null, true);
		return NSCtx;
	}

	private static XPath MakeXPathInst(NamespaceContext NSCtx)
	{
		// A new factory and XPath are made on every call.
		XPathFactory xpf = XPathFactory.newInstance();
		XPath watsit = xpf.newXPath();
		watsit.setNamespaceContext(NSCtx);
		return watsit;
	}

	/**
	 * Reads items whose child elements "name" and "value" form one pair each.
	 */
	private static Hashtable ExtractJobParameters(Element e, String jpElName)
	{
		return ExtractSubPairs(e, jpElName, "name", "value");
	}

	/**
	 * Each item element named jpElName becomes a Hashtable of its child elements' texts.
	 */
	private static ArrayList ExtractBarcodes(Element e, String jpElName)
	{
		return ExtractSubs(e, jpElName);
	}

	/**
	 * Keeps only items having both key and value; a later item with the same key overwrites an
	 * earlier one. Returns null when no pair is found.
	 */
	private static Hashtable ExtractSubPairs(Element rootEl, String subTagName, String keyTag, String valueTag)
	{
		Hashtable retVal = null;

		ArrayList subs = ExtractSubs(rootEl, subTagName);
		if (subs != null)
		{
			for (Iterator iter = subs.iterator(); iter.hasNext(); )
			{
				Hashtable sub = (Hashtable)iter.next();
				String k = (String)sub.get(keyTag);
				String v = (String)sub.get(valueTag);
				if (k != null && v != null)
				{
					if (retVal == null)
						retVal = new Hashtable(10);

					retVal.put(k, v);
				}
			}
		}
		return retVal;
	}

	/**
	 * Matches direct children by exact node name, prefix included. Items with no text-bearing
	 * child are skipped, and null is returned when none remain.
	 */
	private static ArrayList ExtractSubs(Element el, String subTagName)
	{
		ArrayList retVal = null;
		Node n = el != null ? el.getFirstChild() : null;
		while(n != null)
		{
			if (n.getNodeType() == Node.ELEMENT_NODE && subTagName.equals(n.getNodeName()))
			{
				Hashtable ht = ExtractSubElements((Element)n);
				if (ht != null)
				{
					if (retVal == null)
						retVal = new ArrayList(10);

					retVal.add(ht);
				}
			}
			n = n.getNextSibling();
		}
		return retVal;
	}

	/**
	 * Only direct child elements with a direct text node are taken; deeper levels are ignored. A
	 * repeated tag keeps the last value, and null is returned when nothing is found.
	 */
	private static Hashtable ExtractSubElements(Element e)
	{
		Hashtable subs = null;

		Node n = e != null ? e.getFirstChild() : null;
		while(n != null)
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				String key = n.getNodeName();
				String val = GetElText((Element)n);
				if (val != null)
				{
					if (subs == null)
						subs = new Hashtable(10);

					subs.put(key, val);
				}
			}
			n = n.getNextSibling();
		}
		return subs;
	}

	/**
	 * Returns null both when the element has no attribute map and when it has no attributes.
	 */
	private static Hashtable ExtractAllAttributes(Element el)
	{
		Hashtable ht = null;
		NamedNodeMap attrs = el.getAttributes();
		if (attrs == null)
			return ht;

		for (int i = 0; i < attrs.getLength(); i++)
		{
			Attr a = (Attr)attrs.item(i);
			String k = a.getName();
			String v = a.getValue();
			if (v != null)
			{
				if (ht == null)
					ht = new Hashtable(10);

				ht.put(k, v);
			}
		}
		return ht;
	}

	private static String GetElText(Element el)
	{
		Text txt = GetElTextAsEl(el);
		return txt != null ? txt.getNodeValue() : null;
	}

	/**
	 * Returns the first direct child of type TEXT_NODE, so whitespace counts: <a> <b/>x</a> gives
	 * " ". CDATA sections have a different node type and are skipped.
	 */
	private static Text GetElTextAsEl(Element el)
	{
		Text retVal = null;
		if (el != null)
		{
			Node n = el.getFirstChild();
			while (retVal == null && n != null)
			{
				if (n.getNodeType() == Node.TEXT_NODE)
					retVal = (Text)n;
				else
					n = n.getNextSibling();
			}
		}
		return retVal;
	}

	/**
	 * Logs only in server mode; local runs stay silent.
	 */
	private final void Log2(boolean server, String s) throws Exception
	{
		if (server)
			Log(s);
	}

	private final void Log2(boolean server, Throwable thr) throws Exception
	{
		if (server)
			Log(thr);
	}

	/**
	 * Task messages are added only in server mode; the overloads below do the same with one to
	 * three arguments.
	 */
	private final void AddMessage2(boolean server, String bt, String ID) throws Exception
	{
		if (server)
			AddMessage(bt, ID);
	}

	private final void AddMessage2(boolean server, String bt, String ID, Object o1) throws Exception
	{
		if (server)
			AddMessage(bt, ID, o1);
	}

	private final void AddMessage2(boolean server, String bt, String ID, Object o1, Object o2) throws Exception
	{
		if (server)
			AddMessage(bt, ID, o1, o2);
	}

	private final void AddMessage2(boolean server, String bt, String ID, Object o1, Object o2, Object o3) throws Exception
	{
		if (server)
			AddMessage(bt, ID, o1, o2, o3);
	}
}
