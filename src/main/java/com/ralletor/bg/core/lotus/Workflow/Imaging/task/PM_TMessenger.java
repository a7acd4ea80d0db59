/*
 * Wraps a JMF controller's queue in plain method calls: each operation builds a JMF document,
 * posts it through a JMFSender, parses the reply with the nested TRespParser and returns a status
 * string, queue entry ID or list. Connect must succeed first. It stores the controller URL, the
 * sender, the device ID used as the queue ID and the parsed device configuration, and every other
 * operation reads that state. Most methods return an empty string or null on any failure instead
 * of throwing; the per-entry getters are the exception. Commands that change a queue or entry send
 * a second QueueStatus query to report the state that follows.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.dorviza.jdf.jmf.sender.JMFSender;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.cip4.jdflib.auto.JDFAutoDeviceFilter;
import org.cip4.jdflib.auto.JDFAutoQueue;
import org.cip4.jdflib.auto.JDFAutoQueueEntry;
import org.cip4.jdflib.auto.JDFAutoShutDownCmdParams;
import org.cip4.jdflib.core.ElementName;
import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFElement;
import org.cip4.jdflib.core.JDFParser;
import org.cip4.jdflib.core.KElement;
import org.cip4.jdflib.datatypes.JDFAttributeMap;
import org.cip4.jdflib.jmf.JDFCommand;
import org.cip4.jdflib.jmf.JDFDeviceFilter;
import org.cip4.jdflib.jmf.JDFDeviceInfo;
import org.cip4.jdflib.resource.JDFDeviceList;
import org.cip4.jdflib.jmf.JDFJMF;
import org.cip4.jdflib.jmf.JDFMessage;
import org.cip4.jdflib.jmf.JDFMessageService;
import org.cip4.jdflib.jmf.JDFQuery;
import org.cip4.jdflib.jmf.JDFQueue;
import org.cip4.jdflib.jmf.JDFQueueEntry;
import org.cip4.jdflib.jmf.JDFQueueEntryDef;
import org.cip4.jdflib.jmf.JDFQueueEntryPosParams;
import org.cip4.jdflib.jmf.JDFQueueEntryPriParams;
import org.cip4.jdflib.jmf.JDFQueueFilter;
import org.cip4.jdflib.jmf.JDFQueueSubmissionParams;
import org.cip4.jdflib.jmf.JDFResponse;
import org.cip4.jdflib.jmf.JDFShutDownCmdParams;
import org.cip4.jdflib.resource.JDFDevice;

/**
 * Client for one JMF controller; an instance is not tied to a URL until Connect has been called.
 */
class PM_TMessenger
{
	/**
	 * Namespace URI and prefix declared on every outgoing JMF root so that AppendQuery and
	 * AppendCommand can write xsi:type attributes.
	 */
	private static final Logger	sLogger					= Logger.getLogger(PM_TMessenger.class);
	private static String		sNameSpace2L			= "http://www.w3.org/2001/XMLSchema-instance";
	private static String		sNameSpace2S			= "xsi";

	/**
	 * True once a KnownMessages query got a good reply; every queue method except
	 * SetMaxActiveWorkers checks it before posting.
	 */
	private boolean				iConnected				= false;
	protected String			iSenderID;
	/**
	 * Only ConnectAndGetKnownMsgs sets this, and only when the sender's reply passes IsOK, so a
	 * failed reconnect keeps the previous sender.
	 */
	protected JMFSender			iPoster;
	protected TRespParser		iRespParser;
	protected PM_TConfiguration	iConfiguration;
	/**
	 * Device ID taken from the configuration's id; each command sets it as the JMF DeviceID.
	 */
	protected String			iCurrQ;
	/**
	 * Controller URL stored by a successful Connect and reused by SetMaxActiveWorkers to
	 * reconnect.
	 */
	protected String			iJmfCtrl;

	/**
	 * 
	 * @param aSenderID
	 *            JMF Sender Id
	 */
	PM_TMessenger(final String aSenderID)
	{
		super();

		this.iConnected = false;
		this.iSenderID = aSenderID;
		this.iRespParser = new TRespParser();
		this.iCurrQ = null;
		this.iConfiguration = null;
	}

	boolean IsConnected()
	{
		return this.iConnected;
	}

	/**
	 * Returns the device configuration on success, or null when the controller does not list all
	 * four required message types or when any step throws.
	 */
	public PM_TConfiguration Connect(String aJmfControllerUrl)
	{
		try
		{
			String knownMessages = this.ConnectAndGetKnownMsgs(aJmfControllerUrl);
			// ParseKnownMessages joins entries with ";" and no line breaks, so ".*" can span the
			// whole string. For "Query   - KnownMessages;Command - SubmitQueueEntry;..." each
			// pattern matches anywhere, ignoring case.
			if (! knownMessages.isEmpty() && knownMessages.matches("(?i).*QueueStatus.*") && knownMessages.matches("(?i).*KnownDevices.*") && knownMessages.matches("(?i).*SubmitQueueEntry.*") && knownMessages.matches("(?i).*KnownMessages.*"))
			{
				// If the KnownDevices reply has a non-zero return code, GetKnownDevice returns the
				// existing configuration, which is null on a first connect. Reading its id then
				// throws, and the catch below leaves the messenger disconnected.
				this.iConfiguration = this.GetKnownDevice();
				this.iCurrQ = this.iConfiguration.id;
				this.iJmfCtrl = aJmfControllerUrl;
				this.iConnected = true;
			}
			else
			{
				// ConnectAndGetKnownMsgs may already have set iConnected to true; this resets it
				// when the required messages are missing.
				this.iConnected = false;
				this.iConfiguration = null;
			}
		}
		catch (Throwable t)
		{
			sLogger.error("cannot connect to PixelMachine : " + aJmfControllerUrl);
			this.iConnected = false;
			this.iConfiguration = null;
		}
		return this.iConfiguration;
	}

	/**
	 * Reconnects to the stored URL first. If Connect never succeeded, iJmfCtrl is null and no
	 * Configure command is sent. A successful reconnect also sets iConnected to true as a side
	 * effect.
	 */
	public String SetMaxActiveWorkers(final int aMaxActiveWorkers)
	{
		String queueStatus = "";

		try
		{
			String knownMessages = this.ConnectAndGetKnownMsgs(this.iJmfCtrl);
			// Only sends the command when the controller lists a message type containing
			// "Configure", ignoring case.
			if (! knownMessages.isEmpty() && knownMessages.matches("(?i).*Configure.*"))
			{

				final JDFDoc jmfdoc = this.CreateJMFDoc();
				final JDFJMF jmf = jmfdoc.getJMFRoot();
				jmf.setDeviceID(this.iCurrQ);

				final JDFCommand cmd = jmf.appendCommand();
				// Uses the plain appendCommand with a prefixed type string rather than
				// AppendCommand, so no xsi:type attribute is added.
				cmd.setType("eg:Configure");

				final KElement mcpar = cmd.appendElement("ConfigureParams");
				mcpar.setAttribute("ActiveWorkers", Integer.toString(aMaxActiveWorkers));

				// The second element of the array PostRequest returns, cast to String, is parsed
				// as the reply XML; the same pattern is used for every post below.
				Object[] response = this.iPoster.PostRequest(jmfdoc, true);

				final JDFResponse resp = this.iRespParser.Parse2Response((String) response[1]);

				int retCode = resp.getReturnCode();
				if (retCode == 0) {
					// On success the reply's first Queue status becomes the result; a non-zero
					// code yields a text message carrying that code instead.
					queueStatus = this.iRespParser.ParseQueueStatus(resp);
					sLogger.info("Status after setting configuration on " + this.iJmfCtrl + " : " + queueStatus);
				}
				else {
					queueStatus = "no valid return code : " + retCode;
					sLogger.error("Invalid answer on post for setting configuration on " + this.iJmfCtrl + " : " + retCode);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return queueStatus;
	}

	/**
	 * Submits a job by URL and returns the queue entry ID from the reply, or "" when not
	 * connected, on a non-zero return code, or when posting or parsing throws.
	 */
	public String SubmitQueueEntry(final String aJobURL, final String aWatchURL, final String aReturnURL, final int aPriority)
	{
		String queueEntryId = "";
		sLogger.info("Submitting JDF " + aJobURL + " on " + this.iJmfCtrl + " watchUrl:" + aWatchURL + " returnUrl:" + aReturnURL);

		if (this.iConnected)
		{
			try
			{

				final JDFDoc jmfdoc = this.CreateJMFDoc();
				final JDFJMF jmf = jmfdoc.getJMFRoot();
				jmf.setDeviceID(this.iCurrQ);

				final JDFCommand cmd = this.AppendCommand(jmf, JDFMessage.EnumType.SubmitQueueEntry);
				final JDFQueueSubmissionParams qsub = cmd.appendQueueSubmissionParams();
				qsub.setURL(aJobURL);
				qsub.setHold(false);
				qsub.setPriority(aPriority);
				// Watch and return URLs are optional; null leaves the attribute off the submission
				// parameters.
				if (aWatchURL != null)
					qsub.setWatchURL(aWatchURL);
				if (aReturnURL != null)
					qsub.setReturnURL(aReturnURL);

				Object[] response = this.iPoster.PostRequest(jmfdoc, true);

				final JDFResponse resp = this.iRespParser.Parse2Response((String) response[1]);

				int retCode = resp.getReturnCode();
				if (retCode == 0) {
					queueEntryId = this.iRespParser.ParseForQe(resp);
					sLogger.info("Queue Entry ID: " + queueEntryId);
				}
				else {
					sLogger.error("Invalid answer on post for SubmitQueueEntry on " + this.iJmfCtrl + " : " + retCode);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return queueEntryId;
	}

	/**
	 * Sends the JDF document inline as a MIME package together with the JMF and returns the new
	 * queue entry ID, or "" on any failure.
	 */
	public String SubmitQueueEntry(final JDFDoc aJdfDoc, final String aWatchURL, final String aReturnURL, final int aPriority)
	{
		String queueEntryId = "";
		sLogger.info("Submitting JDF on " + this.iJmfCtrl + " watchUrl:" + aWatchURL + " returnUrl:" + aReturnURL);

		if (this.iConnected)
		{
			try
			{
				final JDFDoc jmfdoc = this.CreateJMFDoc();
				final JDFJMF jmf = jmfdoc.getJMFRoot();
				jmf.init();
				jmf.setDeviceID(this.iCurrQ);

				final JDFCommand cmd = this.AppendCommand(jmf, JDFMessage.EnumType.SubmitQueueEntry);
				final JDFQueueSubmissionParams qsub = cmd.appendQueueSubmissionParams();
				// The submission URL is built from the BG_TMP environment directory, falling back
				// to TEMP when BG_TMP is unset.
				String tmpDir = System.getenv("BG_TMP");
				if (tmpDir == null) {
					tmpDir = System.getenv("TEMP");
				}
				qsub.setURL(BG_TURL.LocalToBG_TURL(tmpDir).toString());
				qsub.setHold(false);
				qsub.setPriority(aPriority);
				if (aWatchURL != null) {
					qsub.setWatchURL(aWatchURL);
				}
				if (aReturnURL != null) {
					qsub.setReturnURL(aReturnURL);
				}
				// Sets a JVM-wide system property before the MIME post, so it also applies to
				// every later reader of that property in the process.
				System.setProperty("jdf.mime.trfencod", "base64");

				final JDFDoc doResponse = this.iPoster.postMime(jmfdoc, aJdfDoc, false);
				// This overload returns null for a null reply document; getReturnCode then throws,
				// the catch below handles it, and "" is returned.
				final JDFResponse resp = this.iRespParser.Parse2Response(doResponse);

				int retCode = resp.getReturnCode();
				if (retCode == 0) {
					queueEntryId = this.iRespParser.ParseForQe(resp);
					sLogger.info("Queue Entry ID: " + queueEntryId);
				}
				else {
					sLogger.error("Invalid answer on post for SubmitQueueEntry on " + this.iJmfCtrl + " : " + retCode);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return queueEntryId;
	}

	/**
	 * Returns the queue status name from a QueueStatus query, or "" when not connected or on any
	 * error; exceptions are dropped without logging.
	 */
	public String GetQueueStatus()
	{
		String queueStatus = "";
		if (this.iConnected)
		{
			try {
				JDFDoc jmfdoc = this.CreateJMFDoc();
				JDFJMF jmf = jmfdoc.getJMFRoot();

				this.AppendQuery(jmf, JDFMessage.EnumType.QueueStatus);

				Object[] response = this.iPoster.PostRequest(jmfdoc, true);
				final JDFResponse resp = this.iRespParser.Parse2Response((String) response[1]);

				sLogger.debug("response for GetQueueStatus on " + this.iJmfCtrl + " :" + resp.toString());

				int retCode = resp.getReturnCode();
				if (retCode == 0) {
					queueStatus = this.iRespParser.ParseQueueStatus(resp);
					sLogger.info("Status for device on " + this.iJmfCtrl + " : " + queueStatus);
				}
				else {
					sLogger.error("Invalid answer on post for GetQueueStatus : " + retCode);
				}
			}
			catch (Exception Ex) {
			}
		}
		return queueStatus;
	}

	/**
	 * Returns the IDs of all entries in the device's queue, in reply order. Returns null when not
	 * connected, on a non-zero return code, on any exception, or when the reply has no Queue
	 * element.
	 */
	public Vector<String> GetQueueEntries()
	{
		Object[][] qentries = null;
		Vector<String> affectedItems = null;

		if (this.iConnected) {
			try
			{
				final JDFDoc jmfdoc = this.CreateJMFDoc();
				final JDFJMF jmf = jmfdoc.getJMFRoot();

				// Sets the JMF DeviceID and filters the QueueStatus query to the current queue's
				// device.
				this.AddQFilter(jmf, JDFMessage.EnumType.QueueStatus, this.iCurrQ);

				Object[] response = this.iPoster.PostRequest(jmfdoc, true);
				final JDFResponse resp = this.iRespParser.Parse2Response((String) response[1]);

				int retCode = resp.getReturnCode();
				if (retCode == 0) {
					qentries = this.iRespParser.ParseQueueEntries(resp);
					String queueStatus = this.iRespParser.ParseQueueStatus(resp);
					sLogger.info("Status for device on " + this.iJmfCtrl + " : " + queueStatus);
					if (qentries != null) {
						affectedItems = new Vector<String>(qentries.length);
						for (int i = 0; i < qentries.length; i++) {
							// Column 0 of each parsed row holds the queue entry ID.
							affectedItems.add(qentries[i][0].toString());
						}
					}
				}
				else {
					sLogger.error("Invalid answer on post for GetQueueEntries on " + this.iJmfCtrl + " : " + retCode);
				}
			}
			catch (Exception Ex) {
			}
		}
		return affectedItems;
	}

	/**
	 * This and the three getters below each post a fresh QueueStatus query through GetQueueEntry.
	 * They read one column of the matching row: 1 is status, 2 is formatted submission time, 3 is
	 * job ID and 4 is priority. They return "" or 0 when not connected or when the ID is not
	 * found.
	 */
	public String GetQueueEntryStatus(String aQId) throws Exception
	{
		String qeStatus = "";
		Object[] row = this.GetQueueEntry(aQId);
		if (row != null){
			qeStatus = row[1].toString();
		}
		return qeStatus;
	}

	public String GetQueueEntrySubmitTime(String aQId) throws Exception
	{
		String qeSubmitTime = "";
		Object[] row = this.GetQueueEntry(aQId);
		if (row != null){
			qeSubmitTime = row[2].toString();
		}
		return qeSubmitTime;
	}

	public String GetQueueEntryJobId(String aQId) throws Exception
	{
		String qeJobId = "";
		Object[] row = this.GetQueueEntry(aQId);
		if (row != null){
			qeJobId = row[3].toString();
		}
		return qeJobId;
	}

	public int GetQueueEntryPriority(String aQId) throws Exception
	{
		int qePriority = 0;
		Object[] row = this.GetQueueEntry(aQId);
		if (row != null){
			// Column 4 holds the boxed int from getPriority, so the toString/valueOf round trip
			// gives back that number.
			qePriority = Integer.valueOf(row[4].toString());
		}
		return qePriority;
	}

	public String AbortQueueEntry(final String aQId)
	{
		return this.QueueEntryCommand(aQId, JDFMessage.EnumType.AbortQueueEntry);
	}

	public String SuspendQueueEntry(String aQId)
	{
		return this.QueueEntryCommand(aQId, JDFMessage.EnumType.SuspendQueueEntry);
	}

	public String SetQueueEntryPriority(String aQId, final int priority)
	{
		return this.QueueEntryCommand(aQId, priority, JDFMessage.EnumType.SetQueueEntryPriority);
	}

	public String SetQueueEntryPosition(String aQId, final int position)
	{
		return this.QueueEntryCommand(aQId, position, JDFMessage.EnumType.SetQueueEntryPosition);
	}

	public String HoldQueueEntry(String aQId)
	{
		return this.QueueEntryCommand(aQId, JDFMessage.EnumType.HoldQueueEntry);
	}

	public String RemoveQueueEntry(String aQId)
	{
		return this.QueueEntryCommand(aQId, JDFMessage.EnumType.RemoveQueueEntry);
	}

	/**
	 * Releasing an entry sends a ResumeQueueEntry command; ReleaseQueue likewise sends
	 * ResumeQueue.
	 */
	public String ReleaseQueueEntry(String aQId)
	{
		return this.QueueEntryCommand(aQId, JDFMessage.EnumType.ResumeQueueEntry);
	}

	public String HoldQueue()
	{
		return this.QueueCommand(JDFMessage.EnumType.HoldQueue);
	}

	public String ReleaseQueue()
	{
		return this.QueueCommand(JDFMessage.EnumType.ResumeQueue);
	}

	public String FlushQueue()
	{
		return this.QueueCommand(JDFMessage.EnumType.FlushQueue);
	}

	/**
	 * Requests a full shutdown and returns the queue status from the reply. When not connected it
	 * returns "" without posting; the JMF document is still built first.
	 */
	public String Shutdown()
	{
		String queueStatus = "";

		final JDFDoc jmfdoc = this.CreateJMFDoc();
		final JDFJMF jmf = jmfdoc.getJMFRoot();

		sLogger.debug("Shutdown on " + this.iJmfCtrl);

		if (this.iConnected)
		{
			jmf.setDeviceID(this.iCurrQ);

			final JDFCommand cmd = AppendCommand(jmf, JDFMessage.EnumType.ShutDown);
			final JDFShutDownCmdParams therequest = cmd.appendShutDownCmdParams();
			therequest.setShutDownType(JDFAutoShutDownCmdParams.EnumShutDownType.Full);

			JDFResponse resp = null;
			try
			{
				Object[] response = this.iPoster.PostRequest(jmfdoc, true);
				resp = this.iRespParser.Parse2Response((String) response[1]);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// -1 stands for "no parsed reply", so a failed post or parse is logged and reported
			// the same way as a non-zero return code.
			int retCode = -1;
			if (resp != null) {
				retCode = resp.getReturnCode();
			}
			if (retCode == 0) {
				queueStatus = this.iRespParser.ParseQueueStatus(resp);
				sLogger.info("Status after shutdown on " + this.iJmfCtrl + " : " + queueStatus);
			}
			else {
				queueStatus = "no valid return code : " + retCode;
				sLogger.error("Invalid answer on post for Shutdown on " + this.iJmfCtrl + " : " + retCode);
			}
		}
		return queueStatus;
	}

	/**
	 * Posts a KnownMessages query to the given URL with a new sender and returns the parsed list,
	 * or "" on any failure. Every Throwable is swallowed, including a malformed or null URL.
	 */
	private String ConnectAndGetKnownMsgs(final String aJmfControllerUrl)
	{
		sLogger.debug("Connecting to " + aJmfControllerUrl);
		JMFSender poster = null;
		String knownMessages = "";
		boolean bIsGoodPoster = false;
		try
		{
			poster = new JMFSender(new URL(aJmfControllerUrl));
			JDFDoc jmfdoc = this.CreateJMFDoc();

			this.AppendQuery(jmfdoc.getJMFRoot(), JDFMessage.EnumType.KnownMessages);

			Object[] response = poster.PostRequest(jmfdoc, true);
			bIsGoodPoster = poster.IsOK(response);
			if (bIsGoodPoster) {
				// Connectivity is marked as soon as the transport answers well, before the return
				// code is checked and before Connect checks which messages are supported.
				this.iConnected = true;
				JDFResponse resp = this.iRespParser.Parse2Response((String) response[1]);
				int retCode = resp.getReturnCode();
				if (retCode == 0) {
					knownMessages = this.iRespParser.ParseKnownMessages(resp);
				}
				else {
					sLogger.error("Invalid answer on post for ConnectAndGetKnownMsgs on " + this.iJmfCtrl + " : " + retCode);
				}
			}
		}
		catch (Throwable ignored) {
		}
		// Replacing the stored sender only after a good reply keeps a working sender from being
		// lost to a failed attempt.
		if (bIsGoodPoster) {
			this.iPoster = poster;
		}
		return knownMessages;
	}

	/**
	 * Queries KnownDevices with full details and stores the parsed configuration. On a non-zero
	 * return code it leaves iConfiguration unchanged and returns it.
	 */
	private PM_TConfiguration GetKnownDevice() throws Exception
	{
		final JDFDoc jmfdoc = this.CreateJMFDoc();
		final JDFJMF jmf = jmfdoc.getJMFRoot();

		final JDFQuery qry = this.AppendQuery(jmf, JDFMessage.EnumType.KnownDevices);
		final JDFDeviceFilter devfilter = qry.appendDeviceFilter();
		devfilter.setDeviceDetails(JDFAutoDeviceFilter.EnumDeviceDetails.Details);

		Object[] response = this.iPoster.PostRequest(jmfdoc, true);
		JDFResponse resp = this.iRespParser.Parse2Response((String) response[1]);

		int retCode = resp.getReturnCode();
		if (retCode == 0) {
			this.iConfiguration = this.iRespParser.ParseKnownDevices(resp);
		} else {
			sLogger.error("Invalid answer on post for GetKnownDevice on " + this.iJmfCtrl + " : " + retCode);
		}
		return this.iConfiguration;
	}

	/**
	 * Every outgoing message starts here: a JMF root at version 1.2, the sender ID when one was
	 * given, and the xsi namespace declaration the typed messages need.
	 */
	private JDFDoc CreateJMFDoc()
	{
		JDFDoc jmfDoc = new JDFDoc(ElementName.JMF);
		JDFJMF jmf = jmfDoc.getJMFRoot();
		jmf.init();
		if (this.iSenderID != null) {
			jmf.setSenderID(this.iSenderID);
		}
		jmf.setVersion(JDFElement.EnumVersion.Version_1_2);
		jmf.addNameSpace(sNameSpace2S, sNameSpace2L);
		return jmfDoc;
	}

	private JDFQuery AppendQuery(JDFJMF jmf, JDFMessage.EnumType queryType)
	{
		JDFQuery qry = (JDFQuery) jmf.appendMessageElement(JDFMessage.EnumFamily.Query, queryType);
		// Writes xsi:type as the family name followed by the message type, so a KnownMessages
		// query gets "QueryKnownMessages".
		qry.setAttribute(sNameSpace2S + ":type", JDFMessage.EnumFamily.Query.getName() + queryType.getName(), sNameSpace2L);
		return qry;
	}

	/**
	 * Sets the device ID twice, on the JMF root and on the Device inside the query's QueueFilter.
	 */
	private void AddQFilter(JDFJMF aJMF, JDFMessage.EnumType queryType, String xi_strDevId)
	{
		aJMF.setDeviceID(xi_strDevId);
		JDFQuery qry = this.AppendQuery(aJMF, queryType);
		JDFQueueFilter qfltr = qry.appendQueueFilter();
		JDFDevice dev = qfltr.appendDevice();
		dev.setDeviceID(xi_strDevId);
	}

	private JDFCommand AppendCommand(JDFJMF jmf, JDFMessage.EnumType commandType)
	{
		JDFCommand cmd = jmf.appendCommand(commandType);
		cmd.setAttribute(sNameSpace2S + ":type", JDFMessage.EnumFamily.Command.getName() + commandType.getName(), sNameSpace2L);
		return cmd;
	}

	/**
	 * Adds position or priority parameters for SetQueueEntryPosition and SetQueueEntryPriority.
	 * Any other command type gets only the typed command, with aNum and intValue unused.
	 */
	private JDFCommand AppendCommand(JDFJMF jmf, String aNum, int intValue, JDFMessage.EnumType commandType)
	{
		JDFCommand cmd = jmf.appendCommand(commandType);
		cmd.setAttribute(sNameSpace2S + ":type", JDFMessage.EnumFamily.Command.getName() + commandType.getName(), sNameSpace2L);

		if (commandType.equals(JDFMessage.EnumType.SetQueueEntryPosition))
		{
			// getCreate... with index 0 reuses the first parameter element if one exists,
			// otherwise appends it, so one command carries exactly one such element.
			JDFQueueEntryPosParams qePos = cmd.getCreateQueueEntryPosParams(0);
			qePos.setPosition(intValue);
			qePos.setQueueEntryID(aNum);
		}
		else if (commandType.equals(JDFMessage.EnumType.SetQueueEntryPriority))
		{
			JDFQueueEntryPriParams qePri = cmd.getCreateQueueEntryPriParams(0);
			qePri.setPriority(intValue);
			qePri.setQueueEntryID(aNum);
		}
		return cmd;
	}

	/**
	 * Used for priority and position changes. After a zero return code it runs
	 * GetQueueEntryStatus, a second round trip, to return the entry's new status; any failure in
	 * either step yields "".
	 */
	private String QueueEntryCommand(String aQId, int aQIdValue, JDFMessage.EnumType aCommandType)
	{
		String queueEntryStatus = "";

		if (this.iConnected)
		{
			try
			{
				final JDFDoc jmfdoc = this.CreateJMFDoc();
				final JDFJMF jmf = jmfdoc.getJMFRoot();

				sLogger.debug("Aborting queue entry " + aQId);
				jmf.init();
				jmf.setDeviceID(this.iCurrQ);

				this.AppendCommand(jmf, aQId, aQIdValue, aCommandType);

				Object[] response = this.iPoster.PostRequest(jmfdoc, true);
				final JDFResponse resp = this.iRespParser.Parse2Response((String) response[1]);

				int retCode = resp.getReturnCode();
				if (retCode == 0) {
					queueEntryStatus = this.GetQueueEntryStatus(aQId);
				}
				else {
					sLogger.error("Invalid answer on post for QueueEntryCommand on " + this.iJmfCtrl + " : " + retCode);
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return queueEntryStatus;
	}

	/**
	 * Sends a command that names one queue entry through a QueueEntryDef and returns the entry's
	 * status from a follow-up QueueStatus query, or "" on any failure.
	 */
	private String QueueEntryCommand(final String aQId, final JDFMessage.EnumType aCommandType)
	{
		String queueEntryStatus = "";

		if (this.iConnected)
		{
			try
			{
				final JDFDoc jmfdoc = this.CreateJMFDoc();
				final JDFJMF jmf = jmfdoc.getJMFRoot();

				sLogger.debug("Aborting queue entry " + aQId);
				jmf.init();
				jmf.setDeviceID(this.iCurrQ);

				JDFCommand cmd = this.AppendCommand(jmf, aCommandType);

				JDFQueueEntryDef qed = cmd.appendQueueEntryDef();
				qed.setQueueEntryID(aQId);

				Object[] response = this.iPoster.PostRequest(jmfdoc, true);
				final JDFResponse resp = this.iRespParser.Parse2Response((String) response[1]);

				int retCode = resp.getReturnCode();
				if (retCode == 0) {
					queueEntryStatus = this.GetQueueEntryStatus(aQId);
				}
				else {
					sLogger.error("Invalid answer on post for QueueEntryCommand on " + this.iJmfCtrl + " : " + retCode);
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return queueEntryStatus;
	}

	/**
	 * Sends a queue-wide command and, on a zero return code, returns the queue status from a
	 * separate GetQueueStatus call.
	 */
	private String QueueCommand(final JDFMessage.EnumType aCommandType)
	{
		String queueStatus = "";

		if (this.iConnected)
		{
			try
			{
				final JDFDoc jmfdoc = this.CreateJMFDoc();
				final JDFJMF jmf = jmfdoc.getJMFRoot();

				sLogger.debug("Queue command" + aCommandType.toString());
				jmf.init();
				jmf.setDeviceID(this.iCurrQ);

				this.AppendCommand(jmf, aCommandType);

				Object[] response = this.iPoster.PostRequest(jmfdoc, true);
				final JDFResponse resp = this.iRespParser.Parse2Response((String) response[1]);

				int retCode = resp.getReturnCode();
				if (retCode == 0) {
					queueStatus = this.GetQueueStatus();
				}
				else {
					sLogger.error("Invalid answer on post for QueueEntryCommand on " + this.iJmfCtrl + " : " + retCode);
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return queueStatus;
	}

	/**
	 * Queries the whole queue and returns the row whose ID equals aQId, stopping at the first
	 * match. It returns null when not connected, when the ID is absent, or when the return code is
	 * non-zero.
	 */
	private Object[] GetQueueEntry(String aQId) throws Exception
	{
		final JDFDoc jmfDoc = this.CreateJMFDoc();
		final JDFJMF jmf = jmfDoc.getJMFRoot();
		Object[] qeRow = null;

		if (this.iConnected)
		{
			// No QueueFilter is added, so the lookup scans every entry in the reply.
			this.AppendQuery(jmf, JDFMessage.EnumType.QueueStatus);

			try
			{
				Object[] response = this.iPoster.PostRequest(jmfDoc, true);
				final JDFResponse resp = this.iRespParser.Parse2Response((String) response[1]);

				int retCode = resp.getReturnCode();
				if (retCode == 0) {
					Object[][] rows = this.iRespParser.ParseQueueEntries(resp);
					for (int i = 0; i < rows.length; i++) {
						if (rows[i][0].equals(aQId)) {
							qeRow = rows[i];
							break;
						}
					}
				}
				else {
					sLogger.error("Invalid answer on post for GetQueueEntryPriority on " + this.iJmfCtrl + " : " + retCode);
				}
			} catch(IOException ex) {
				throw new Exception("Failed to post the request for QueueStatus");
			} catch(Exception ex) {
				throw new Exception(ex.getMessage());
			}
		}
		return qeRow;
	}

	/**
	 * Turns JMF reply documents into the strings, rows and configuration objects that
	 * PM_TMessenger returns.
	 */
	static class TRespParser
	{
		/**
		 * Submission times are shown as hours:minutes followed by the abbreviated month and day in
		 * parentheses. SimpleDateFormat keeps state, so one parser instance must not format from
		 * several threads at once.
		 */
		private java.text.SimpleDateFormat	iDateFormatter	= new SimpleDateFormat("HH:mm (MMM d)");

		/**
		 * Walks the message services by index until none is left. Each one becomes a fixed-width
		 * label and its type ending in ";", for example "Command - SubmitQueueEntry;Query   -
		 * QueueStatus;". No services gives "".
		 */
		String ParseKnownMessages(final JDFResponse aResponse)
		{
			StringBuffer km = new StringBuffer (400);
			int cmdIdx = 0;
			do
			{
				JDFMessageService cmdservice = aResponse.getMessageService(cmdIdx++);
				if (cmdservice == null) {
					break;
				}
				if (cmdservice.isCommand()) {
					km.append("Command - ");
				}
				else if (cmdservice.isQuery()) {
					km.append("Query   - ");
				}
				else {
					km.append("CQRS?   - ");
				}
				km.append(cmdservice.getType());
				km.append(";");

			} while (true);

			return km.toString();
		}

		/**
		 * Fills one configuration from the DeviceInfo elements of the first DeviceList. It stops
		 * early at a device whose ID is "PixelMachine", ignoring case; otherwise the last device's
		 * ID wins. Fields keep values from earlier devices unless a later PMConfig overwrites
		 * them. Any Throwable is printed, and the partly filled object is still returned.
		 */
		PM_TConfiguration ParseKnownDevices(final JDFResponse aResponse)
		{
			final PM_TConfiguration outResult = new PM_TConfiguration();

			try
			{
				final JDFDeviceList pmDevInfo = aResponse.getDeviceList(0);

				Vector devInfos = pmDevInfo.getChildElementVector(ElementName.DEVICEINFO, "", new JDFAttributeMap(), true, 0, true);
				int iDvInfCnt = devInfos.size();
				for (int devInfoIdx = 0; devInfoIdx < iDvInfCnt; devInfoIdx++)
				{
					JDFDeviceInfo devInfo = (JDFDeviceInfo) devInfos.elementAt(devInfoIdx);
					outResult.id = devInfo.getDeviceID();

					KElement pmConfig = devInfo.getElement("eg:PMConfig");
					if (pmConfig != null) {
						String ppAttr = pmConfig.getAttribute("BuildNumber");
						if (ppAttr != null) {
							outResult.build = ppAttr;
						}
						ppAttr = pmConfig.getAttribute("Mode");
						if (ppAttr != null) {
							outResult.mode = ppAttr;
						}
						ppAttr = pmConfig.getAttribute("Model");
						if (ppAttr != null) {
							outResult.model = ppAttr;
						}
						ppAttr = pmConfig.getAttribute("Version");
						if (ppAttr != null) {
							outResult.version = ppAttr;
						}
						ppAttr = pmConfig.getAttribute("Architecture");
						if (ppAttr != null) {
							outResult.architecture = ppAttr;
						}
						ppAttr = pmConfig.getAttribute("RasterCacheSize");
						if ((ppAttr != null) && (ppAttr.length() > 0)) {
							// The attribute is divided by 1024 twice, so 2147483648 gives 2048.
							outResult.rasterCacheSize = Long.valueOf(Long.parseLong(ppAttr) / 1024L / 1024L).intValue();
						}
						ppAttr = pmConfig.getAttribute("AffinityMask");
						if ((ppAttr != null) && (ppAttr.length() > 0)) {
							outResult.affinityMask = new BigInteger(ppAttr);
						}
						ppAttr = pmConfig.getAttribute("AvailableProcessorCores");
						if ((ppAttr != null) && (ppAttr.length() > 0)) {
							outResult.maxCores = Integer.parseInt(ppAttr);
						}
						ppAttr = pmConfig.getAttribute("WorkersNumber");
						if ((ppAttr != null) && (ppAttr.length() > 0)) {
							outResult.runningWorkers = Integer.parseInt(ppAttr);
						}
						ppAttr = pmConfig.getAttribute("AvailableLicensesNumber");
						if ((ppAttr != null) && (ppAttr.length() > 0)) {
							outResult.numberOfAvailableLicenses = Integer.parseInt(ppAttr);
						}
						ppAttr = pmConfig.getAttribute("ActiveWorkersNumber");
						if ((ppAttr != null) && (ppAttr.length() > 0)) {
							outResult.activeWorkers = Integer.parseInt(ppAttr);
						}
						ppAttr = pmConfig.getAttribute("MaxActiveWorkers");
						if ((ppAttr != null) && (ppAttr.length() > 0)) {
							outResult.maxActiveWorkers = Integer.parseInt(ppAttr);
						}
						// When the controller reports no core count, the local machine's processor
						// count is used in its place.
						if (outResult.maxCores == 0) {
							outResult.maxCores = Runtime.getRuntime().availableProcessors();
						}
						// Available licenses are counted as the reported free licenses plus
						// running workers, capped at the core count. For example, 2 free licenses,
						// 4 running workers and 8 cores give 6.
						outResult.numberOfAvailableLicenses += outResult.runningWorkers;
						if (outResult.numberOfAvailableLicenses > outResult.maxCores) {
							outResult.numberOfAvailableLicenses = outResult.maxCores;
						}

						// The worker limits are then clamped in order. maxActiveWorkers is capped
						// at runningWorkers, and activeWorkers at the result; for example, max 10,
						// running 4 and active 5 become 4 and 4.
						if (outResult.maxActiveWorkers > outResult.runningWorkers) {
							outResult.maxActiveWorkers = outResult.runningWorkers;
						}
						if (outResult.activeWorkers > outResult.maxActiveWorkers) {
							outResult.activeWorkers = outResult.maxActiveWorkers;
						}
					}
					if (outResult.id.compareToIgnoreCase("PixelMachine") == 0){
						break;
					}
				}
			} catch(Throwable ex) {
				ex.printStackTrace();
			}
			return outResult;
		}

		/**
		 * Returns the status name of the reply's first Queue, or "" when the reply has none.
		 */
		String ParseQueueStatus(final JDFResponse aResponse)
		{
			String queueStatus = "";
			final JDFQueue q = aResponse.getQueue(0);
			if (q != null) {
				JDFAutoQueue.EnumQueueStatus qStatus = q.getQueueStatus();
				queueStatus = qStatus.getName();
			}
			return queueStatus;
		}

		/**
		 * Builds one row per entry of the first Queue: ID, status name, formatted submission time,
		 * job ID and priority. Index 5 of each six-slot row stays null. It returns null when the
		 * reply has no Queue.
		 */
		Object[][] ParseQueueEntries(final JDFResponse aResponse)
		{
			Object[][] qentries = (Object[][]) null;

			final JDFQueue q = aResponse.getQueue(0);
			if (q != null)
			{
				qentries = new Object[q.getEntryCount()][];
				for (int i = 0; i < q.getEntryCount(); i++)
				{
					JDFQueueEntry qe = q.getEntry(i);

					Object[] row = new Object[6];
					row[0] = qe.getQueueEntryID();
					String qstatus = "";

					JDFAutoQueueEntry.EnumQueueEntryStatus theQS = qe.getQueueEntryStatus();
					// The instanceof test fails on null, so an entry without a queue entry status
					// falls back to its node Status, and then to "unknown".
					if ((theQS instanceof JDFAutoQueueEntry.EnumQueueEntryStatus))
					{
						qstatus = theQS.getName();
					}
					else
					{
						JDFElement.EnumNodeStatus theNS = qe.getStatus();
						if ((theNS instanceof JDFElement.EnumNodeStatus)) {
							qstatus = theNS.getName();
						}
						else {
							qstatus = "unknown";
						}
					}
					row[1] = qstatus;
					row[2] = this.iDateFormatter.format(qe.getSubmissionTime().getTime());
					row[3] = qe.getJobID();
					row[4] = qe.getPriority();

					qentries[i] = row;
				}
			}
			return qentries;
		}

		/**
		 * Returns the ID of the reply's first QueueEntry, which a SubmitQueueEntry reply carries,
		 * or "" when there is none.
		 */
		String ParseForQe(final JDFResponse aResponse)
		{
			String queueEntryId = "";
			final JDFQueueEntry qe = aResponse.getQueueEntry(0);
			if (qe != null){
				queueEntryId = qe.getQueueEntryID();
			}
			return queueEntryId;
		}

		/**
		 * Scans all queue entries in the reply; when several share the ID, the last one's node
		 * status is kept.
		 */
		String ParseForQeStatus(final JDFResponse aResponse, final String aQId)
		{
			String queueEntryStatus = "";
			for (int iNth = 0;; iNth++)
			{
				final JDFQueueEntry qe = aResponse.getQueueEntry(iNth);
				if (qe == null) {
					break;
				}
				if (aQId.equals(qe.getQueueEntryID())) {
					JDFElement.EnumNodeStatus qeStatus = qe.getStatus();
					queueEntryStatus = qeStatus.toString();
				}
			}
			return queueEntryStatus;
		}

		/**
		 * 
		 * @param aXmlResponse
		 *            the response
		 * @return the response element of the parsed JMF
		 * @throws Exception
		 *             when the response cannot be parsed
		 */
		JDFResponse Parse2Response(final String aXmlResponse) throws Exception
		{
			// Parses the reply text into a document; a null result is logged and turned into an
			// exception so callers never see a null document.
			final JDFParser parser = new JDFParser();

			JDFDoc respDoc = null;
			respDoc = parser.parseString(aXmlResponse);
			if (respDoc == null) {
				sLogger.debug("Failed to parse the response: " + aXmlResponse);
				throw new Exception("Failed to parse the response, response empty?");
			}

			final JDFJMF respJMF = respDoc.getJMFRoot();
			// Callers call getReturnCode on this result directly, so a reply without a Response
			// element surfaces as an exception in their try blocks.
			return respJMF.getResponse();
		}

		/**
		 * 
		 * @param aJdfDoc
		 *            the JDF document to convert to the response
		 * @return the response contained or null on bad parsing
		 */
		JDFResponse Parse2Response(final JDFDoc aJdfDoc)
		{
			// Unlike the String overload, this one never throws: a null document or any parsing
			// error gives null.
			JDFResponse respJMF = null;
			try
			{
				if (aJdfDoc != null) {
					final JDFJMF respMsg = aJdfDoc.getJMFRoot();
					respJMF = respMsg.getResponse();
				}
			}
			catch (Throwable ex) {
				ex.printStackTrace();
			}
			return respJMF;
		}
	}
}
