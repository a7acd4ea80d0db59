/*
 * Uploads the documents of a ticket to one or more remote sites and returns a run status of 0, 1
 * or 2 that rises with each reported warning or error. upload walks the account map: for each
 * account it reads the site version, opens a session, sends every document listed for that
 * account, optionally starts a follow-up for them, and then closes the session. For each document
 * it gathers product and part attributes, ticket attributes, the data file (a ZIP when the
 * document is a set of inputs), the view file and any annotation files, and sends them through
 * calls that share the session ID and one response parser. Failures that end the run are reported
 * and then thrown as FatalError, while lighter failures become warnings and the run goes on.
 */
package com.ralletor.bg.print.publish.task;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.products.bs.bgmware.P_TProxy;
import com.ralletor.bg.core.server.products.bs.session.ProductCpp;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.print.publish.utils.ConfigInstance;
import com.ralletor.bg.print.publish.utils.WCRExceptions.AttributeNotFound;
import com.ralletor.bg.print.publish.utils.WCRExceptions.DocumentNotAccessibleException;
import com.ralletor.bg.print.publish.utils.WCRExceptions.DocumentNotFound;
import com.ralletor.bg.print.publish.utils.WCRExceptions.InsufficientPrivileges;
import com.ralletor.bg.print.publish.utils.WCRExceptions.LoginFailedException;
import com.ralletor.bg.print.publish.utils.WCRExceptions.MaxOpenSessionsException;
import com.ralletor.bg.print.publish.utils.WCRExceptions.NoPermissionToCreateFolder;
import com.ralletor.bg.print.publish.utils.WCRExceptions.NoPermissionToUploadDocument;
import com.ralletor.bg.print.publish.utils.WCRExceptions.ProjectNameEqualsTemplateName;
import com.ralletor.bg.print.publish.utils.WCRExceptions.ProjectNotFound;
import com.ralletor.bg.print.publish.utils.WCRExceptions.WebCenterException;
import com.ralletor.bg.print.publish.utils.WCRResponseParser;
import com.ralletor.bg.print.publish.utils.WCRSession;
import com.ralletor.bg.print.publish.utils.WCRSetAttributeCaller;
import com.ralletor.bg.print.publish.utils.WCRSystemInfoCaller;
import com.ralletor.bg.print.publish.utils.WCRUploadAnnotationsCaller;
import com.ralletor.bg.print.publish.utils.WCRUploadDocumentCaller;
import com.dorviza.utl.http.H_TPoster;
import com.dorviza.wcrwf.ApprovalListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * setDocuments and setWebCenterAccountMap must be called before upload, because upload reads both
 * without checking. iStatus is set to 0 only in the constructor, so a second upload call on the
 * same instance starts from whatever status the first one left.
 */
class Uploader {
	
	/**
	 * Keys of each document Hashtable: "Inputs" holds the input URLs and "URL" holds the single
	 * file of a type-2 document; the two ID keys are written back after a successful upload.
	 */
	private static final String sInputsKey = "Inputs";
	private static final String sURLKey = "URL";
	private static final String sDocVersionID = "DocVersionID";
	private static final String sSourceID = "SourceID";
	
	/** WebCenter Accounts */
	private Map<Task.WebCenterAccount, List<Integer>> iWebCenterAccountMap;
	/** The document table from AT_TICKET*/
	private Vector<Hashtable> iDocuments;
	/**
	 * Raw project name, folder and template; each passes through iTask.resolve for every document,
	 * after the task input context has been set to that document.
	 */
	private String iProject;
	private String iProjectTemplate;
	private String iProjectFolder;
	private boolean iPDFForProofing;
	
	/**
	 * When true, each upload call carries the approval flag and a due date, and upload starts a
	 * follow-up for every account that had documents.
	 */
	private boolean iStartApproval;
	private Date    iApprovalDueDate = null;
	
	
	/**
	 * Run status: 0 when nothing was reported, 1 after a warning and 2 after an error. Only the
	 * error and warning helpers change it, and warning never lowers a 2 back to 1.
	 */
	private int iStatus;
	/**
	 * log writes only messages whose level is at most this value; at 0, level-1 calls such as the
	 * note about a missing .view folder write nothing.
	 */
	private int iLogLevel = 0;
	/**
	 * Version IDs in upload order: accounts in the key order of the account map, and within each
	 * account the order of its index list.
	 */
	private List<String> iDocVersionIDs;

	private final Task iTask;

	/**
	 * Each thread gets its own DocumentBuilder, and every user calls reset first so that no
	 * settings from an earlier use carry over.
	 */
	private final ThreadLocal<DocumentBuilder> iDocumentBuilderThreadLocal;

	private final AT_TTicket iTicket;

	/**
	 * Pool of proxies. Each resource borrowed here goes back exactly once: through returnResource
	 * on success, or through giveUpResource after an exception.
	 */
	private final ProxyProvider iProxyProvider;
	
	/**
	 * When connecting to the Web site, use a object that can configure the connection
	 */
	private H_TPoster.TConnectionConfigurator iConnectionConfigurator = null;
	/**
	 * The configurator is handed to the system-info, session, attribute and annotation callers, so
	 * it must be set before upload to take effect.
	 */
	public void setConnectionConfigurator(H_TPoster.TConnectionConfigurator aConnectionConfigurator)
	{
		this.iConnectionConfigurator = aConnectionConfigurator;
	}

	/** Map of color book bgnames to uinames */
	private static Map<String, String> sColorBookMap = null;
	
	/**
	 * Constructor for objects of the Uploader class
	 */
	Uploader(ThreadLocal<DocumentBuilder> aDocumentBuilder, Task aTask, AT_TTicket aTicket, ProxyProvider aProxyProvider) {
		iTask = aTask;
		iDocumentBuilderThreadLocal = aDocumentBuilder;
		iTicket = aTicket;
		iProxyProvider = aProxyProvider;
		iStatus = 0;
	}

	/**
	 * Get the UI Name of the color book for the color book refered with aColorBookName.
	 * The result is cached.
	 */
	private String getColorBookUI(String aColorBookName) throws Exception
	{
		// Null, empty, "process" and "designer" names are returned unchanged with no lookup; for
		// example, an ink whose book is "process" gets ColorBookUI "process".
		if (aColorBookName != null && !aColorBookName.isEmpty() && !"process".equals(aColorBookName) && !"designer".equals(aColorBookName)) {
			String result;

			// The map is static and shared by all instances, so its lazy creation is locked on the
			// class to make sure only one map is made.
			synchronized(Uploader.class)
			{
				if (sColorBookMap == null)
					sColorBookMap = new HashMap<String, String>();
			}

			result = sColorBookMap.get(aColorBookName);
			// A miss asks a borrowed proxy for the name. A null answer is stored, but it reads
			// back as a miss, so that name is asked for again on the next call.
			if (result == null)
			{
				ProxyProvider.TResource resource = null;

				try {
					resource = iProxyProvider.borrowResource();
					result = resource.getCMSProxy().BGNameToGUINameOfBook(aColorBookName);
				}
				catch (Exception ex)
				{
					// The resource is given up and the variable is cleared, so the finally block
					// does not also return it to the pool.
					if (resource !=  null)
					{
						iProxyProvider.giveUpResource(resource);
						resource = null;
					}
					throw ex;
				}
				finally
				{
					// Reached with a non-null resource only on success, because the catch clears
					// the variable after giving the resource up.
					if (resource != null)
					{
						iProxyProvider.returnResource(resource);
						resource = null;
					}
				}
				sColorBookMap.put(aColorBookName, result);
			}
			return result;
		}
		else
			return aColorBookName;

	}

	
	public Map<Task.WebCenterAccount, List<Integer>> getWebCenterAccountMap() {
		return iWebCenterAccountMap;
	}

	public void setWebCenterAccountMap(Map<Task.WebCenterAccount, List<Integer>> aWebCenterAccountMap) {
		iWebCenterAccountMap = aWebCenterAccountMap;
	}
	
	/* Follow up parameters */
	
	public Date getApprovalDueDate() {
		return iApprovalDueDate;
	}

	public void setApprovalDueDate(Date aApprovalDueDate) {
		iApprovalDueDate = aApprovalDueDate;
	}

	public boolean isStartApproval() {
		return iStartApproval;
	}

	public void setStartApproval(boolean aStartApproval) {
		iStartApproval = aStartApproval;
	}

	public boolean isPDFForProofing() {
		return iPDFForProofing;
	}

	public void setPDFForProofing(boolean aPDFForProofing) {
		iPDFForProofing = aPDFForProofing;
	}

	/* WebCenter Parameters */
	
	public void setProject(String aProject) {
		iProject = aProject;
	}

	public void setProjectTemplate(String aProjectTemplate) {
		iProjectTemplate = aProjectTemplate;
	}

	public void setProjectFolder(String aProjectFolder) {
		iProjectFolder = aProjectFolder;
	}
	
	public void setDocuments(Vector<Hashtable> aDocuments) {
		iDocuments = aDocuments;
	}

	/* Document Version IDs */
	
	public List<String> getDocVersionIDs() {
		return iDocVersionIDs;
	}

	
	/* Logging Helper Functions */

	private void error(String aMessage, Object... aParams) {
		// Marks the run as failed before passing the message key and its arguments to the task.
		iStatus = 2;
		iTask.Error(aMessage, aParams);
	}

	private void warning(String aMessage, Object... aParams) {
		if (iStatus != 2)
			iStatus = 1;
		iTask.Warning(aMessage, aParams);
	}

	private void info(String aMessage, Object... aParams) {
		iTask.Info(aMessage, aParams);
	}
	
	/**
	 * Formats the message, then prefixes the current date and time and "<level>-", so a level-0
	 * message "x" ends in "0-x".
	 */
	private void log(int aLogLevel, String aFormat, Object... aParams) {
		if (aLogLevel <= iLogLevel) {
			String message = String.format(aFormat, aParams);
			String toLog = String.format("%1$tF %1$tT %2$d-%3$s", new Date(), aLogLevel, message);
			iTask.Log(toLog);
		}
	}

	private void log(int aLogLevel, String aMessage, Throwable aException) {
		// The level check comes first, so no stack trace is built when it would be dropped;
		// otherwise the message and the full trace are written as two entries at the same level.
		if (aLogLevel <= iLogLevel) {
			log(aLogLevel, "%s", aMessage + "\n");
			StringWriter trace = new StringWriter();  
			aException.printStackTrace(new PrintWriter(trace));
			log(aLogLevel, "%s", trace.toString());
		}
	}

	/**
	 * Reports an unexpected exception under the generic fatal key, which raises the status to 2,
	 * and logs its trace at level 0.
	 */
	private void fatal(Throwable aException) {
		error("publish.fatal.error", new Date(), aException.getMessage());
		log(0, "Fatal Error", aException);
	}

	/* *** */

	/**
	 * Exception for a error from which we cannot recover
	 */
	private static class FatalError extends RuntimeException {

		/**
		 * FatalError is unchecked, so it passes through private methods that have no throws
		 * clause. Every place in this class that throws it has already reported the error, and
		 * upload is the only place that catches it, which ends the whole run.
		 */
		public FatalError(String message, Throwable cause) {
			super(message, cause);
		}

		public FatalError(String message) {
			super(message);
		}

		public FatalError(Throwable cause) {
			super(cause);
		}
	}

	/* *** */
	
	private WCRSystemInfoCaller getWebCenterSystemInfo(String iWebSite) throws FatalError {
		// Reads the site version; later steps compare it with 12.1 for BOM counts and with 16.0
		// for annotations. Any failure is reported and rethrown, so an unreachable site stops the
		// run before a session is opened. An unknown host gets its own message.
		WCRSystemInfoCaller systemInfoCaller = new WCRSystemInfoCaller(iWebSite);
		systemInfoCaller.setConnectionConfigurator(iConnectionConfigurator);
		try {
			info("publish.info.ConnectingToWebCenter", new Date(), iWebSite);
			systemInfoCaller.call();
			info("publish.info.WebCenterVersion", new Date(), systemInfoCaller.getVersionInfo().getVersion());
			return systemInfoCaller;					
		}
		catch (UnknownHostException e) {
			error("publish.error.UnknownHost", new Date(), e.getMessage());
			log(0, "Failed to connect to " + iWebSite, e);
			throw new FatalError(e);
		}
		catch (IOException e) {
			error("publish.error.FailedToConnectToWebCenter", new Date(), iWebSite, e.getMessage());
			log(0, "Failed to connect to " + iWebSite, e);
			throw new FatalError(e);
		}
		catch (ParserConfigurationException e) {
			fatal(e);
			throw new FatalError(e);
		}
		catch (SAXException e) {
			fatal(e);
			throw new FatalError(e);
		}
	}
	
	
	/**
	 * Add barcode xml
	 * @throws Exception 
	 */
	private void addPartBarcodes(String aPPID, Map<String, Object> aAttributesMap) throws Exception
	{
		// These are the job parameters of the product part. When there are none, nothing is added;
		// when there are some but none is a barcode, an empty Barcodes root is still written.
		J_TJobParamWrapper[] pams = TW_TTask.GetJProxy().GetJobParameters(aPPID);
		if (pams != null && pams.length > 0)
		{
			final String ns = "http://ns.esko-graphics.com/barcode/1.0";
			DocumentBuilder builder = iDocumentBuilderThreadLocal.get();
			builder.reset();
			
			Document doc = builder.newDocument();
			Element barcodes = doc.createElementNS(ns, "egBarc:Barcodes");
			doc.appendChild(barcodes);

			for (J_TJobParamWrapper pam : pams)
			{
				if (pam.isBarCode())
				{
					String value = pam.getValue();
					// Each barcode value must be a complete XML document. Its root is deep-copied
					// with importNode because DOM does not allow appending a node owned by another
					// Document. A value that fails to parse throws SAXException, which
					// fillProductAttributes turns into a warning, leaving that document with no
					// product attributes at all.
					Document barcode = builder.parse(new InputSource(new StringReader(value)));
					barcodes.appendChild(doc.importNode(barcode.getDocumentElement(), true));
				}
			}

			StringWriter writer = null;
			String barcodesXML = null;
			try {
				// A default Transformer serialises the whole DOM to a string, and transform errors
				// are rethrown as unchecked exceptions.
				Transformer trnsf = TransformerFactory.newInstance().newTransformer();
				writer = new StringWriter();
				StreamResult result = new StreamResult(writer);
				trnsf.transform(new DOMSource(doc), result);
				barcodesXML = result.getWriter().toString();
			} catch (TransformerException e) {
				throw new RuntimeException(e);
			}
			
			if (barcodesXML != null)
				aAttributesMap.put("ae.pp.barcodes", barcodesXML);
		}
	}
	
	
	/**
	 * Stores the part's inks as one XML string under "ae.pp.inks": an Inks root with one Ink
	 * element per ink map. A null or empty list adds nothing.
	 */
	private void addPartInks(ProductCpp aCPP, String aPPID, Map<String, Object> aAttributesMap) throws Exception
	{
		List<Map<String, Object>> inksList = aCPP.LoadPartInks(aPPID);
		
		if (inksList != null && inksList.size() > 0)
		{
			DocumentBuilder builder = iDocumentBuilderThreadLocal.get();
			builder.reset();
			Document doc = builder.newDocument();
			Element inks = doc.createElement("Inks");
			doc.appendChild(inks);

			for ( Map ink : inksList )
			{
				Element inkEl = doc.createElement("Ink");
				inks.appendChild(inkEl);

				String colorBookName = null;

				for (Map.Entry<String, Object> attr : ((Set<Map.Entry<String, Object>>)(ink.entrySet())))
				{
					Object value = attr.getValue(); 
					// BG_TAnyNull marks a missing value. Such entries, and Java nulls, produce no
					// attribute rather than the text "null"; for example, {Name=Cyan,
					// Angle=BG_TAnyNull} gives an Ink with only Name="Cyan".
					if (value != null && !BG_TAnyNull.sInstance.equals(value))
					{
						if ("ColorBook".equals(attr.getKey()))
							colorBookName = (String) attr.getValue();

						inkEl.setAttribute(attr.getKey(), attr.getValue().toString());
					}
				}

				// Only inks that have a ColorBook get ColorBookUI, which is looked up and cached
				// through getColorBookUI.
				if (colorBookName != null)
				{
					String colorBookDisplayName = getColorBookUI(colorBookName);
					inkEl.setAttribute("ColorBookUI", colorBookDisplayName);
				}
			}			

			String inksXML = null;
			try {
				Transformer trnsf = TransformerFactory.newInstance().newTransformer();
				StringWriter writer = new StringWriter();
				StreamResult result = new StreamResult(writer);
				trnsf.transform(new DOMSource(doc), result);
				inksXML = result.getWriter().toString();
			} catch (TransformerException e) {
				throw new RuntimeException(e);
			}
			
			if (inksXML != null)
				aAttributesMap.put("ae.pp.inks", inksXML);
		}
	}
	
	
	/**
	 * Retrieve the Attributes of the product 
	 */
	private Map<String,Object> getProductAttributes(BG_TURL aURL) throws Exception {
		
		// Builds the attribute map in stages and checks for interruption between the remote loads.
		// It returns null when the product proxy is disabled or unlicensed, or when the URL
		// belongs to no product part, and fillProductAttributes then adds nothing.
		Map<String,Object> attrMap = new HashMap<String, Object>();
		Map<String,Object> productPartMap = null;
		
		P_TProxy productProxy = TW_TTask.GetProductProxy();
		if ( !productProxy.isEnabledAndHasLicense() ) {
			log(1, "Products is not licensed or not enabled");
			return null;
		}
		
		ProductCpp cpp = productProxy.createProductCpp();
		productPartMap = cpp.GetProductPartFromURL(aURL, true);
		if (productPartMap == null)
			return null;
		
		// Product-part fields are copied with an "ae." prefix, so "pp.status" becomes
		// "ae.pp.status". BG_TAnyNull becomes a real null, so the key is kept with a null value.
		Set<Map.Entry<String,Object>> ppEntrySet = productPartMap.entrySet(); 
	   	for (Map.Entry<String,Object> entry: ppEntrySet) {
	   		Object value = entry.getValue(); 
	   		if ( BG_TAnyNull.sInstance.equals(value) )
	   			value = null;
	   		attrMap.put("ae." + entry.getKey(), value);
	   	}
	   	
	   	// Add the UI name of the ink book
	   	if (attrMap.containsKey("ae.pp.preferredinkbook"))
		{
	   		String uiname = getColorBookUI((String) attrMap.get("ae.pp.preferredinkbook"));
	   		attrMap.put("ae.pp.preferredinkbookui", uiname);
		}
	   	
	   	// Thread.interrupted() clears the flag. The InterruptedException thrown here reaches
	   	// fillProductAttributes, which sets the flag again so that the upload stops.
	   	if ( Thread.interrupted() ) 
	   		throw new InterruptedException();
		
	   	// Product parameters are stored twice: under "ae.p.par.<name>" and under the bare name,
	   	// which part parameters may overwrite next.
	   	Map productPar = cpp.LoadProductParameters((String)(productPartMap.get("p.id")));
	   	if ( productPar != null) {
	   		ppEntrySet = productPar.entrySet(); 
		   	for (Map.Entry<String,Object> entry: ppEntrySet) {
		   		Object value = entry.getValue(); 
		   		attrMap.put("ae.p.par." + entry.getKey(), value);
		   		attrMap.put(entry.getKey(), value);
		   	}
	   	}
	   	
	   	if ( Thread.interrupted() ) 
	   		throw new InterruptedException();
	   	
	   	Map partPar = cpp.LoadPartParameters((String)(productPartMap.get("pp.id")));
	   	if ( partPar != null) {
	   		ppEntrySet = partPar.entrySet(); 
		   	for (Map.Entry<String,Object> entry: ppEntrySet) {
		   		Object value = entry.getValue();
		   		attrMap.put("ae.pp.par." + entry.getKey(), value);
		   		// Part parameters win on the bare name. For example, product "Finish"="matt"
		   		// followed by part "Finish"="gloss" leaves "Finish"="gloss" and logs a warning,
		   		// while the prefixed copies keep both values.
		   		Object oldParam = attrMap.put(entry.getKey(), value);
		   		if (oldParam != null && !oldParam.equals(value))
		   			iTask.warn("publish.warn.ConflictingParameters", entry.getKey(), String.valueOf(oldParam), value);
		   	}
	   	}
	    if ( Thread.interrupted() ) 
	    	throw new InterruptedException();
		
	    // Inks and barcodes are keyed on the same part ID that was passed to LoadPartParameters
	    // above.
	    String ppid = (String)(productPartMap.get("pp.id"));
	    addPartInks(cpp, ppid, attrMap);
	    
	    if ( Thread.interrupted() )
			throw new InterruptedException();
	    
	    addPartBarcodes(ppid, attrMap);
	    
		return attrMap;
	}

	/**
	 * Adds "ae.pp.status_nickname" from the milestone definition of "ae.pp.status". A blank
	 * nickname falls back to the status itself, a null or empty status is copied as it is, and a
	 * failed lookup gives up the borrowed resource and rethrows.
	 */
	private void addStatusNickName(Map<String, Object> aAttrMap) throws Exception {
		
		String status = (String) aAttrMap.get("ae.pp.status");
		if (status != null && !status.isEmpty()) {
			ProxyProvider.TResource resource = null;
			try
			{
				resource = iProxyProvider.borrowResource();
				String nickname = resource.GetMSProxy().getMilestoneDefinition(status).getNickname();
				if (nickname == null || nickname.length() == 0)
					nickname = status;
				aAttrMap.put("ae.pp.status_nickname", nickname);
			}
			catch (Exception ex)
			{
				if (resource != null)
				{
					iProxyProvider.giveUpResource(resource);
					resource = null;
				}
				throw ex;
			}
			finally
			{
				if (resource != null)
				{
					iProxyProvider.returnResource(resource);
					resource = null;
				}
			}
		}
		else
			aAttrMap.put("ae.pp.status_nickname", status);
	}
	
	
	/**
	 * Fill the product and part attributes in aMap
	 * Steps :
	 *   getProductAttributes
	 *   Return the amount of the current job from the product usage, can be null
	 */
	@SuppressWarnings("unchecked")
	private Integer fillProductAttributes(BG_TURL aURL, Map<String, Object> aMap) {
		
		// amount stays null unless the current job appears in the product usage with an Integer
		// amount.
		Integer amount = null;
		
		try {
			Map<String, Object> attrMap = getProductAttributes(aURL);
			if (attrMap != null) {
				
				// The usage list is removed so that it is not sent as an attribute. If several
				// entries match the job ID, the last Integer amount wins.
				Collection<Map> bomInfo = (Collection<Map>) attrMap.remove("ae.p.productusage");
				String curJID = iTask.JID();
				if (curJID != null && curJID.length() > 0 && bomInfo != null) {
					for (Map jobInfo: bomInfo) {
						if ( curJID.equals(jobInfo.get("jid")) ) {
							Object amountObj = jobInfo.get("amount");
							if (amountObj instanceof Integer)
								amount = (Integer) amountObj;
						}
					}
				}
				
				// Add the nickname
				addStatusNickName(attrMap);
				
				// The merge happens only after every step has succeeded, so a failure partway
				// through leaves aMap unchanged.
				aMap.putAll( attrMap );
			}
		}
		catch (InterruptedException e) {
			// No warning is written for an interruption, and amount is still null because the
			// interruption came from getProductAttributes.
			Thread.currentThread().interrupt();
		}
		catch (Exception e) {
			warning("publish.warning.UpdatingAttributesFailed", new Date(), e.getMessage());
			log(0, "UpdatingAttributesFailed", e);
		}
		return amount;
	}
	
	
	/**
	 * Fill the document attributes from the ticket parameters.
	 */
	@SuppressWarnings("unchecked")
	private void fillDocumentAttributes(Map<String,Object> aMap) {
		// The ticket parameter is a collection of maps holding a name and a value, and both are
		// resolved before use. A missing parameter adds nothing.
		Collection<Map> documentAttributesVector = (Collection<Map>) iTicket.Parameters().get("DocumentAttributes");
		if ( documentAttributesVector == null ) return;
		for (Map documentAttribute: documentAttributesVector) {
			try {
				String attrName = iTask.resolve("Name of the document attribute", (String) documentAttribute.get("DocumentAttributeName"));
				String attrValue = iTask.resolve("Value of the document attribute", (String) documentAttribute.get("DocumentAttributeValue"));
				// This runs after fillProductAttributes, so a ticket attribute with the same name
				// replaces the product value, with a warning when the two values differ.
				Object oldAttr = aMap.put(attrName, attrValue);
				if (oldAttr != null && !oldAttr.equals(attrValue))
					iTask.warn("publish.warn.ConflictingParameters", attrName, String.valueOf(oldAttr), attrValue);
			}
			catch (Task.ResolveException e) {
				iTask.log(0, "Failed to resolve document attribute", e);
				iTask.warn("publish.warn.FailedToResolve", e.getValue(), e.getResolvedValue());
			}
		}
	}

	/**
	 * Determine the data file.
	 * If the document is defined by a set of files, 
	 * all files are zipped together in a ZIP file.   
	 * @return the local name of the data file, null for other document types
	 */
	private String getDataFile(Hashtable aDocument) throws FatalError, InterruptedException {
		// The "Type" entry must be present. 0 means a set of inputs zipped into one file, 2 means
		// one file at "URL", and any other type yields null, so only the view file is sent.
		String dataFile = null;
	
		Integer docTypeObject = (Integer)(aDocument.get("Type"));
		
		if ( docTypeObject.intValue() == 0 ) {
			Vector inputs = (Vector) aDocument.get(sInputsKey);
			/* Create the zip and get URL */
			BG_TURL zipFile;
			try {
				zipFile = zipFiles(inputs);
			}
			catch (IOException e) {
				error("publish.error.CreateZIPFailed", new Date(), e.getMessage());
				throw new FatalError("Create Zip failed", e);
			}
			try {
				dataFile = zipFile.LocalName(true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		else if ( docTypeObject.intValue() == 2 ) {
			// Only one file, the URL is referenced in the document
			BG_TURL folder = (BG_TURL) aDocument.get(sURLKey);
			try {
				dataFile = folder.LocalName(true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		return dataFile;
	}
	

	/**
	 * Returns the local path of the "Pyramid" entry, or null when the document has none.
	 */
	private String getViewFiles(Hashtable aDocument) {
		String pyramidFile = null;
		BG_TURL pyramid = (BG_TURL) aDocument.get("Pyramid");
		if (pyramid !=  null)
		{
			try {
				pyramidFile = pyramid.LocalName(true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return pyramidFile;
	}
	
	/**
	 * Get a set with annotation files for the inputs of the document
	 * @param aDocument
	 * @return Files with extension .xfdf, or empty set.
	 */
	private Set<String> getAnnotationFiles(Hashtable aDocument) {
		// The annotations of all inputs go into one set, so a path found twice is sent only once.
		HashSet<String> result = new HashSet<String>();
		@SuppressWarnings("unchecked")
		Collection<BG_TURL> inputs = (Collection<BG_TURL>) aDocument.get("Inputs");
		for (BG_TURL input : inputs) {
			getAnnotationFiles(result, input);
		}
		return result;
	}

	private void getAnnotationFiles(HashSet<String> aResult, BG_TURL aInput) {
		String localName;
		try {
			localName = aInput.LocalName(true);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		File inputFile = new File(localName);
		// Annotation files are looked for in a ".view" folder beside the input. The stem ends at
		// the first dot, so "box.v2.pdf" gives the pattern "box-*.xfdf".
		Path viewPath = Paths.get(inputFile.getParent(), ".view", inputFile.getName());
		String name = inputFile.getName();
		int includingLastDot = name.indexOf('.');
		String nameWithoutLastExtension = includingLastDot > 0 ? name.substring(0, includingLastDot) : name;
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(viewPath, nameWithoutLastExtension + "-*.xfdf")) {
			FileTime dataFileTime = Files.getLastModifiedTime(inputFile.toPath());
			for (Path path : stream) {
				FileTime annotFileTime = Files.getLastModifiedTime(path);
				// An annotation file counts only if it was modified at or after the input. An
				// older one, for example one saved before the input was rewritten, is reported as
				// a warning and skipped.
				if (annotFileTime.compareTo(dataFileTime) >= 0) {
					aResult.add(path.toString());
				}
				else {
					warning("publish.warning.SkippingOutdatedAnnotation", new Date(), path.toString());
					log(0, "Annotations:" + annotFileTime.toString() + "\n");
					log(0, "DataFile:" + dataFileTime.toString() + "\n");
				}
			}
		}
		catch (NoSuchFileException e) {
			// A missing .view folder or input file is logged at level 1 and adds no annotations;
			// it is not treated as a failure.
			log(1, "No .view folder found for " + inputFile, e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}		
	}
	

	/**
	 * Upload the files in aDocument to the WebCenter site defined in aConfigInstance, using the session aSessionID.
	 * Product and document attributes are set on the uploaded document.
	 * The new documents are put in the resolved project; the project folder and template are optional:
	 * they can be used when the project does not exist yet.
	 * @return the document version ID of the uploaded document
	 */	
	@SuppressWarnings("unchecked")
	private String uploadDocument(Hashtable aDocument, WCRSystemInfoCaller aSystemInfo, ConfigInstance aConfigInstance, String aSessionID, WCRResponseParser aResponseParser)  throws FatalError, InterruptedException {

		
		// Collects product and ticket attributes for this document. Whether the map ends up empty
		// decides both setAddToBOM and whether the attribute call is made.
		final Map<String, Object> newDocumentAttrMap = new HashMap<String, Object>();
		
		Integer amount = null;
		// Get the BOM count only if the version is >= 12.1
		final WCRSystemInfoCaller.VersionInfo BOM_COUNT_MIN_VERSION = new WCRSystemInfoCaller.VersionInfo(12, 1);
		// Product attributes and the BOM count are gathered only for sites at version 12.1 or
		// later, and only when the document has exactly one input; a document with several inputs
		// gets ticket attributes only.
		if ( aSystemInfo.getVersionInfo().compareTo(BOM_COUNT_MIN_VERSION) >= 0)
		{
			Collection<BG_TURL> inputs = (Collection<BG_TURL>) aDocument.get(sInputsKey);
			if ( inputs.size() == 1)
			{
				BG_TURL fileToPublish = inputs.iterator().next();
				amount =  fillProductAttributes(fileToPublish, newDocumentAttrMap);
			}
		}
		
		fillDocumentAttributes( newDocumentAttrMap );

		String dataFile = getDataFile(aDocument);
		String viewFile = getViewFiles(aDocument);
		
		/* The document properties */
		String documentName, projectName;
		WCRUploadDocumentCaller uploadDocumentCaller;
		try
		{
			documentName = (String)(aDocument.get("Name"));
			String documentDescription = (String)(aDocument.get("Description"));
			projectName = iTask.resolve("Project Name", iProject);

			// A null connector URL selects the CMS form of the upload call.
			boolean isCMS = aConfigInstance.getConnectorURL() == null;
			uploadDocumentCaller = new WCRUploadDocumentCaller(aConfigInstance.getWebSite(), dataFile, viewFile, isCMS, aResponseParser);
			uploadDocumentCaller.setSessionID(aSessionID);
			uploadDocumentCaller.setProjectName(projectName);
			uploadDocumentCaller.setProjectFolder(iTask.resolve("Project Folder", iProjectFolder));
			uploadDocumentCaller.setProjectTemplate(iTask.resolve("Project Template", iProjectTemplate));
			uploadDocumentCaller.setDocumentName(documentName);
			uploadDocumentCaller.setDocumentDescription(documentDescription);
			uploadDocumentCaller.setSourceID(aConfigInstance.getID());
			uploadDocumentCaller.setPDFForProofing(iTask.isPDFForProofing(iTicket, aConfigInstance));
			uploadDocumentCaller.setBOMCount(amount);
			uploadDocumentCaller.setAddToBOM(!newDocumentAttrMap.isEmpty());

			uploadDocumentCaller.setStartApproval(iStartApproval);
			if (iStartApproval)
				uploadDocumentCaller.setApprovalDueDate(iTask.resolveApprovalDueDate(iTicket));
			
		} catch (Task.ResolveException e) {
			iTask.log(0, "Failed to resolve", e);
			iTask.error("publish.error.FailedToResolve", e.getValue(), e.getResolvedValue());
			throw new FatalError( e );
		}
		
		// This check also catches an interruption that fillProductAttributes flagged again, so
		// nothing is uploaded after a cancel during attribute loading.
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		
		/* Upload the document. */
		String uploadedDocument = uploadDocument(dataFile, viewFile, documentName, projectName, uploadDocumentCaller);
		
		/* Set the document attributes. */
		if ( newDocumentAttrMap.size() > 0 ) {
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			// Attribute failures are only warnings, so the uploaded document stays in place.
			synchronizeProductAttributes(aConfigInstance, aSessionID, aResponseParser, newDocumentAttrMap, documentName, projectName, uploadedDocument);
		}

		if (Thread.interrupted())
			throw new InterruptedException();

		// Annotations are sent last because they need the new document version ID.
		uploadDocumentAnnotations(aDocument, aSystemInfo, aConfigInstance, aSessionID, aResponseParser, uploadedDocument);
		
		return uploadedDocument;		
	}

	private void uploadDocumentAnnotations(Hashtable aDocument, WCRSystemInfoCaller aSystemInfo, ConfigInstance aConfigInstance, String aSessionID, WCRResponseParser aResponseParser, String aDocumentVersionID)
			throws InterruptedException {
		// A missing ticket parameter counts as false.
		Boolean uploadDocumentAnnotations = (Boolean) iTicket.Parameters().get("UploadDocumentAnnotations");
		if (uploadDocumentAnnotations == null)
			uploadDocumentAnnotations = Boolean.FALSE;
		
		if (uploadDocumentAnnotations) {
			final WCRSystemInfoCaller.VersionInfo ANNOTATION_MIN_VERSION = new WCRSystemInfoCaller.VersionInfo(16, 0);
			// Sites before version 16.0 get an empty set, so no annotation calls are made and no
			// messages are written.
			Set<String> annotFiles = aSystemInfo.getVersionInfo().compareTo(ANNOTATION_MIN_VERSION) >= 0 ? getAnnotationFiles(aDocument) : new HashSet<String>(0);
			int uploaded = 0;
			final int annotationCount = annotFiles.size();
			if (annotationCount > 0)
				info("publish.info.StartUploadingAnnotations", new Date(), annotationCount);
			for (String annotFile : annotFiles) {
				if (Thread.interrupted())
					throw new InterruptedException();
				// A failed file is a warning and does not stop the rest; only successes are
				// counted, so 3 files with 1 failure reports 2.
				boolean success = uploadAnnotations(aConfigInstance, aSessionID, aResponseParser, aDocumentVersionID, annotFile);
				if (success)
					uploaded++;
			}
			if (uploaded > 0)
				info("publish.info.UploadedAnnotations", new Date(), uploaded);
			
		}
	}

	private String uploadDocument(String aDataFile, String aViewFile, String aDocumentName, String aProjectName, WCRUploadDocumentCaller aUploadDocumentCaller) throws InterruptedException {
		
		String documentVersionID = null;

		try {
			// The message names the data file, or the view file when the document type produced no
			// data file.
			String uploadedFileName = aDataFile == null ? aViewFile : aDataFile;
			info("publish.info.UploadDocumentStarted", new Date(), uploadedFileName, aProjectName );
			aUploadDocumentCaller.call();
			// Every failure caught below is an error that ends the run, so a document either gets
			// a version ID or the run stops.
			documentVersionID = aUploadDocumentCaller.getDocumentVersionID();
			info("publish.info.UploadDocumentSucceeded", new Date(), uploadedFileName, aDocumentName);

		} catch (IOException e) {
			error("publish.error.UploadDocumentFailed", new Date(), e.getMessage());
			log(0, "UploadDocument failed", e);
			throw new FatalError(e);
		} catch (DocumentNotAccessibleException e) {
			error("publish.error.UploadDocumentFailed", new Date(), e.getMessage());
			log(0, "UploadDocument failed", e);
			throw new FatalError(e);
		} catch (NoPermissionToUploadDocument e) {
			error("publish.error.UploadDocumentFailed", new Date(), e.getMessage());
			log(0, "UploadDocument failed", e);
			throw new FatalError(e);
		} catch (NoPermissionToCreateFolder e) {
			error("publish.error.UploadDocumentFailed", new Date(), e.getMessage());
			log(0, "UploadDocument failed", e);
			throw new FatalError(e);
		} catch (WebCenterException e) {
			error("publish.error.UploadDocumentFailed", new Date(), e.getMessage());
			log(0, "UploadDocument failed", e);
			throw new FatalError(e);
		} catch (ProjectNameEqualsTemplateName e) {
			error("publish.error.UploadDocumentFailed", new Date(), e.getMessage());
			log(0, "UploadDocument failed", e);
			throw new FatalError(e);
		} catch (LoginFailedException e) {
			error("publish.error.UploadDocumentFailed", new Date(), e.getMessage());
			log(0, "UploadDocument failed", e);
			throw new FatalError(e);
		} catch (MaxOpenSessionsException e) {
			error("publish.error.UploadDocumentFailed", new Date(), e.getMessage());
			log(0, "UploadDocument failed", e);
			throw new FatalError(e);
		} catch (org.xml.sax.SAXException | com.ralletor.bg.print.publish.utils.WCRExceptions.CannoteCreateProject e) {
			error("publish.error.UploadDocumentFailed", new Date(), e.getMessage());
			log(0, "UploadDocument failed", e);
			throw new FatalError(e);
		}
		return documentVersionID;
	}
	
	
	/**
	 * Sets the collected attributes on the new document version. Each failure is a warning with
	 * its trace logged, and the run goes on.
	 */
	private void synchronizeProductAttributes(ConfigInstance aConfigInstance, String aSessionID, WCRResponseParser aResponseParser, Map<String, Object> aNewDocumentAtttrMap, String aDocumentName, String aProjectName, String aDocumentVersionID) {
		WCRSetAttributeCaller setAttributesCaller;
		
		try {
			info("publish.info.StartUpdatingAttributes", new Date(), aDocumentName, aProjectName);			
			setAttributesCaller = new WCRSetAttributeCaller(aConfigInstance.getWebSite(), aNewDocumentAtttrMap, aResponseParser);
			setAttributesCaller.setSessionID(aSessionID);
			setAttributesCaller.setDocumentVersionID(aDocumentVersionID);
			setAttributesCaller.setProjectName(aProjectName);
			setAttributesCaller.setConnectionConfigurator(iConnectionConfigurator);
			
			setAttributesCaller.call();
			Set<String> updatedAttributeIDs = setAttributesCaller.getUpdatedAttributeIDs();
			// Reports how many attribute IDs the site says it updated, or null when it returned no
			// set.
			info("publish.info.AttributesUpdated", new Date(), updatedAttributeIDs == null ? null : updatedAttributeIDs.size());
		}
		catch (WebCenterException e) {
			warning("publish.warning.UpdatingAttributesFailed", new Date(), e.getMessage());
			log(0, "UpdatingAttributesFailed", e);
		}
		catch (IOException e) {
			warning("publish.warning.UpdatingAttributesFailed", new Date(), e.getMessage());
			log(0, "UpdatingAttributesFailed", e);
		}
		catch (LoginFailedException e) {
			warning("publish.warning.UpdatingAttributesFailed", new Date(), e.getMessage());
			log(0, "UpdatingAttributesFailed", e);
		}
		catch (MaxOpenSessionsException e) {
			warning("publish.warning.UpdatingAttributesFailed", new Date(), e.getMessage());
			log(0, "UpdatingAttributesFailed", e);
		}
		catch (InsufficientPrivileges e) {
			warning("publish.warning.UpdatingAttributesFailed", new Date(), e.getMessage());
			log(0, "UpdatingAttributesFailed", e);
		}
		catch (ProjectNotFound e) {
			warning("publish.warning.UpdatingAttributesFailed", new Date(), e.getMessage());
			log(0, "UpdatingAttributesFailed", e);
		}
		catch (DocumentNotFound e) {
			warning("publish.warning.UpdatingAttributesFailed", new Date(), e.getMessage());
			log(0, "UpdatingAttributesFailed", e);
		}
		catch (AttributeNotFound e) {
			warning("publish.warning.UpdatingAttributesFailed", new Date(), e.getMessage());
			log(0, "UpdatingAttributesFailed", e);
		}
	}

	
	private boolean uploadAnnotations(ConfigInstance aConfigInstance, String aSessionID, WCRResponseParser aResponseParser, String aDocumentVersionID, String annotFile) throws InterruptedException {
		// Returns false for each caught failure so the caller can count successes; exceptions not
		// caught here pass through.
		boolean success = true;
		try {
			WCRUploadAnnotationsCaller uploadAnnotationsCaller = new WCRUploadAnnotationsCaller(aConfigInstance.getWebSite(), aDocumentVersionID, annotFile, aSessionID, aResponseParser);
			uploadAnnotationsCaller.setConnectionConfigurator(iConnectionConfigurator);
			uploadAnnotationsCaller.call();
		}
		catch (WebCenterException e) {
			warning("publish.warning.UploadingAnnotationsFailed", new Date(), annotFile, e.getMessage());
			log(0, "UploadingAnnotationsFailed", e);
			success = false;
		}
		catch (IOException e) {
			warning("publish.warning.UploadingAnnotationsFailed", new Date(), annotFile, e.getMessage());
			log(0, "UploadingAnnotationsFailed", e);
			success = false;
		}
		catch (LoginFailedException e) {
			warning("publish.warning.UploadingAnnotationsFailed", new Date(), annotFile, e.getMessage());
			log(0, "UploadingAnnotationsFailed", e);
			success = false;
		}
		catch (MaxOpenSessionsException e) {
			warning("publish.warning.UploadingAnnotationsFailed", new Date(), annotFile, e.getMessage());
			log(0, "UploadingAnnotationsFailed", e);
			success = false;
		}
		catch (DocumentNotFound e) {
			warning("publish.warning.UploadingAnnotationsFailed", new Date(), annotFile, e.getMessage());
			log(0, "UploadingAnnotationsFailed", e);
			success = false;
		}
		catch (DocumentNotAccessibleException e) {
			warning("publish.warning.UploadingAnnotationsFailed", new Date(), annotFile, e.getMessage());
			log(0, "UploadingAnnotationsFailed", e);
			success = false;
		}
		return success;
	}
	

	
	/**
	 * Create a ZIP file with the data part of the document
	 * 
	 * @param aBG_TURLs containing the data URLs
	 * @return the URL of the ZIP file, or null when there are no data URLs.
	 * @throws IOException when the ZIP file could not be created
	 * @throws InterruptedException 
	 */
	private BG_TURL zipFiles(Collection<BG_TURL> aBG_TURLs) throws IOException, InterruptedException {
		
		// The ZIP is created on the first input, in the same folder and named after it plus ".zip"
		// (so "a.pdf" gives "a.pdf.zip"), replacing any older file of that name. An empty
		// collection creates nothing and returns null.
		BG_TURL zipFile = null;
		File dataFileLocal;
		
		ZipOutputStream zipOut = null;
		File zipFileLocal = null;
		for (BG_TURL dataFile : aBG_TURLs) {
			
			if (Thread.interrupted())
				throw new InterruptedException();
			
			try {
				dataFileLocal = new File(dataFile.LocalName());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			
			if ( zipOut == null ) {
				// Determine the zip file name
				zipFileLocal = new File(dataFileLocal.getParent(), dataFileLocal.getName() + ".zip");
				if ( zipFileLocal.exists() ) {
					if( !zipFileLocal.delete() )
						throw new RuntimeException("Could not delete " + zipFileLocal);
				}
				
				if( !zipFileLocal.createNewFile() )
					throw new RuntimeException("Could not create " + zipFileLocal);
				
				FileOutputStream output = new FileOutputStream(zipFileLocal);
				zipOut = new ZipOutputStream(new BufferedOutputStream(output));
			}
			// Entries use only the file name, so two inputs with the same name from different
			// folders collide, and ZipOutputStream rejects the second.
			add2Zip(dataFileLocal, zipOut);
		}
		
		// Closing also closes the wrapped buffered and file streams.
		if ( zipOut != null )  // Call close to write the ending meta data; otherwise the zip file will be corrupted.
			zipOut.close();
		
		if ( zipFileLocal != null )
		{
			try {
				// The canonical path is turned back into a URL, which getDataFile then resolves to
				// a local name.
				zipFile = BG_TURL.LocalToBG_TURL(zipFileLocal.getCanonicalPath());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		return zipFile;
	}
	
	/**
	 * putNextEntry closes any previous entry. The copy runs in 4096-byte chunks and checks for
	 * interruption before each read, so a large file can be cancelled partway through.
	 */
	private void add2Zip(File aInputFile, ZipOutputStream aZOut) throws IOException, InterruptedException {
		
		aZOut.putNextEntry(new ZipEntry(aInputFile.getName()));
		
		byte[] buffer = new byte[4096];
		InputStream in = null; 
		try {
			in = new BufferedInputStream(new FileInputStream(aInputFile));
			int len;
			do {

				if (Thread.interrupted() )
					throw new InterruptedException();

				len = in.read(buffer, 0, buffer.length);
				if (len != -1)
					aZOut.write(buffer, 0, len);
			} while ( len != -1 );
		} finally {
			if ( in != null )
				in.close();
		}
	}
	
	/**
	 * Opens a session with the account's user name and password. Every failure is reported as an
	 * error and ends the run, with separate messages for a refused login and for too many open
	 * sessions.
	 */
	private WCRSession openSession(WCRResponseParser aXMLParser, String aWebsite, String aUserName, String aPassword) {

		WCRSession session = null;
		
		try {
			session = new WCRSession(aWebsite, aUserName, aPassword, aXMLParser);
			session.setConnectionConfigurator(iConnectionConfigurator);
			session.open();
			info("publish.info.OpenSessionSucceeded", new Date(), session.getUserName());
			return session;
					
		} catch (IOException e) {
			error("publish.error.OpenSessionFailed", new Date(), e.getMessage());
			log(0, "OpenSession failed", e);
			throw new FatalError( e );
		} catch (WebCenterException e) {
			error("publish.error.OpenSessionFailed", new Date(), e.getMessage());
			log(0, "OpenSession failed", e);
			throw new FatalError( e );
		} catch (LoginFailedException e) {
			error("publish.error.LoginFailed", new Date(), e.getMessage());
			log(0, "OpenSession failed", e);
			throw new FatalError( e );
		} catch (MaxOpenSessionsException e) {
			error("publish.error.MaxOpenSessionsReached", new Date(), e.getMessage());
			log(0, "OpenSession failed", e);
			throw new FatalError( e );
		}
	}
	
	private void closeSession(WCRSession aSession, String aWebSite) {

		// Close failures are errors too. Because upload calls this from a finally block, a
		// FatalError thrown here replaces any exception already in flight.
		try {
			aSession.close();
			info("publish.info.CloseSessionSucceeded", new Date(), aSession.getUserName());
			
		} catch (IOException e) {
			error("publish.error.CloseSessionFailed", new Date(), aWebSite, e.getMessage() );
			log(0, "CloseSession failed", e);
			throw new FatalError(e);
		} catch (WebCenterException e) {
			error("publish.error.CloseSessionFailed", new Date(), aWebSite, e.getMessage() );
			log(0, "CloseSession failed", e);
			throw new FatalError(e);
		}
	}
	

	/**
	 * Upload the documents to their WebCenter accounts
	 * @return Status of the job.
	 * @throws InterruptedException 
	 */
	
	public int upload() throws InterruptedException {
		try {
			// The list is sized for every document in the table, across all accounts.
			iDocVersionIDs = new ArrayList<String>(iDocuments.size());
			iTask.startProgressInterval(1.0/iDocuments.size(), 1.0);
			
			for (Task.WebCenterAccount webCenterAccount: iWebCenterAccountMap.keySet())
			{
				if ( Thread.interrupted() )
					throw new InterruptedException(); 
				// The index list holds positions in iDocuments. The context is set to the
				// account's first document before the site and the password are read.
				List<Integer> indexList = iWebCenterAccountMap.get( webCenterAccount );
				if (indexList.size() > 0) {
					iTask.GetTaskInputContext(indexList.get(0));
				}
				ConfigInstance configInstance = webCenterAccount.getWebCenterService().getConfigInstance();

				final WCRSystemInfoCaller systemInfoCaller = getWebCenterSystemInfo(configInstance.getWebSite());
				final WCRResponseParser responseParser = new WCRResponseParser(iDocumentBuilderThreadLocal);
				// One parser and one session serve every document of this account.
				final WCRSession session = openSession(responseParser, configInstance.getWebSite(), webCenterAccount.getUserName(), iTask.getResolvedPassword(iTicket));
				try {
					if ( Thread.interrupted() )
						throw new InterruptedException();
					
					final ArrayList<Hashtable> uploadedDocuments = new ArrayList<Hashtable>();
					for (Integer docIndex: indexList) {
						if ( Thread.interrupted() )
							throw new InterruptedException(); 
						iTask.GetTaskInputContext(docIndex);
						
						final Hashtable document = iDocuments.get(docIndex);
						final String docVersionID = uploadDocument(document, systemInfoCaller, configInstance, session.getSessionID(), responseParser);
						
						iDocVersionIDs.add(docVersionID);
						// The version ID and site ID are written back into the document map, which
						// is then passed to the follow-up.
						document.put(sDocVersionID, docVersionID);
						document.put(sSourceID, configInstance.getID());
												
						uploadedDocuments.add(document);
					}
					
					// Create a new job in Approvals
					if (iStartApproval && indexList.size() > 0) {
						WebCenterService webCenterService = webCenterAccount.getWebCenterService();
						ApprovalListener approvalListener = webCenterService.getApprovalListener();
						if (!approvalListener.isConnected())
						{
							// warning
							Throwable ex = approvalListener.getConnectionFailure();
							if (ex != null)
								iTask.log(ex);
							iTask.warn("publish.warn.NotConnected", new Date(), webCenterService.getConfigInstance().getName(), ex == null ? "" : ex.getMessage());
						}
						iTask.startFollowUp(webCenterService, uploadedDocuments, iTask.TaskID());
					}						
					
				} finally {
					// The session is closed whether or not the uploads succeeded.
					closeSession(session, configInstance.getWebSite());
				}
			}
		} catch (FatalError e) {
			// The error has already been reported
		} finally {
			iTask.stopProgressInterval();
		}
		// The status as set by the error and warning helpers; an interruption leaves through
		// InterruptedException instead.
		return iStatus;
	}
	
}
