package com.ralletor.bg.core.server.eventbroker;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.net.InetAddress;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 *  EB_TSender can be used by a (privileged) BG client to publish events.
 *  <p>
 *  Represents the connection to the server.
 *  <p>
 * The EventBroker now supports alerts coming from different modules,
 * for example csFileHandler. The alerts are delivered as events.
 * This class also provides functionality to publish these alerts via the
 * EventBroker. Alerts are delivered as event of type Alert, and contain 
 * at least a subject and a message.
 * <br>
 * 			-  Type : (String) always "Alert"
 * <br>
 * 			-  Subject : (String) subject of the alert
 * <br>
 * 			-  SubjectArgs : (List) optional arguments for the subject
 * <br>
 * 			-  Msg : (String) message about the alert
 * <br>
 * 			-  MsgArgs : (List) optional arguments for the message
 * <br>
 * 			-  Alerter : (String) optional alerter prefix
 * <br>
 * 			-  Host : Hostname where the BG server is running
 * <br>
 * 			-  Created : Date
 *  <br>
 *  <br>
 * The Msg can contain %% as placeholder for the arguments in the MsgArgs;
 * the subject can contain {n} as placeholders for the arguments in
 * the SubjectArgs.
 * 
 *  The Alert event can be configured via an EventConfig, containing keys:
 *  <br>
 *        - 2GUI : whether the alert event should go to the GUI (admin)
 *  <br>
 *        - Mail : whether the alert event should go by mail (to specified addresses)
 * 
 * 
 * @see EB_TEventBroker
 */
public class EB_TSender {

	private BGM_TClient iClient;

	/**
	 * Default constructor; connects to the server specified by the system property bg.server. If
	 * this property is not set it defaults to localhost; the port number is the BG default
	 */
	public EB_TSender() {
		// With bg.server unset, this connects to "localhost".
		Connect(System.getProperty("bg.server", "localhost"));
	}

	/**
	 * Use this constructor when you want to connect to a specific server :
	 * 
	 * @param aHost
	 *            the name (or address) of the host
	 */
	public EB_TSender(String aHost) {
		Connect(aHost);
	}

	/**
	 * Use this constructor when you want to connect while specifying connection properties :
	 * 
	 * @param aHost
	 *            the name (or address) of the host
	 * @param aMaxConnectionAttempts
	 *            the maximum number of connection attempts
	 * @param aConnectionRetryInterval
	 *            the number of seconds between connection attempts
	 */
	public EB_TSender(String aHost, int aMaxConnectionAttempts,
			int aConnectionRetryInterval) {
		Connect(aHost, aMaxConnectionAttempts, aConnectionRetryInterval);
	}

	/**
	 * Sets up the client.
	 * 
	 * @param aHost
	 */
	private void Connect(String aHost) {
		iClient = new BGM_TClient();

		// we need to always set the connection address
		iClient.SetConnectionAddress(aHost, "EventBroker", 1, 0);
	}

	private void Connect(String aHost, int aMaxConnectAttempts,
			int aConnectRetryPause) {
		iClient = new BGM_TClient();

		// Attempts are set before the address is given to the client.
		iClient.SetConnectAttempts(aMaxConnectAttempts);

		// we need to always set the connection address
		iClient.SetConnectionAddress(aHost, "EventBroker", 1,
				aConnectRetryPause);
	}

	/**
	 * Cancels a connection being retried in the background. Only applicable if the client
	 * connected with aMaxConnectAttempts > 1.
	 */
	public void CancelConnection() {
		if (iClient != null)
			iClient.CancelConnection();
	}

	/**
	 * Broadcast an event (represented by a Map) to the EventBroker.
	 * 
	 * @param aEvent
	 *            the event to Broadcast
	 * @exception java.net.UnknownHostException
	 *                on connect at creation time
	 * @exception java.io.IOException
	 *                on connect at creation time
	 */
	public void Broadcast(Map<?, ?> aEvent) throws Exception {
		// Sends the map as the single argument of the "Broadcast" RPC; Alert uses the same RPC.
		iClient.RPC("Broadcast", new Object[] { aEvent });
	}

	/**
	 * Broadcast an alert event to the EventBroker.
	 * 
	 * @param aAlerter
	 *            (String) name of the module causing the alert
	 * @param aSubject
	 *            (String) subject of the alert
	 * @param aMsg
	 *            (String) message for the alert
	 * 
	 * @exception java.net.UnknownHostException
	 *                on connect at creation time
	 * @exception java.io.IOException
	 *                on connect at creation time
	 */
	public void Alert(String aAlerter, String aSubject, String aMsg)
			throws Exception {
		// Null subject and message arguments mean no SubjectArgs or MsgArgs keys are added.
		Alert(aAlerter, aSubject, null, aMsg, null);
	}

	/**
	 * Broadcast an alert event to the EventBroker.
	 * 
	 * @param aAlerter
	 *            (String) name of the module causing the alert
	 * @param aSubject
	 *            (String) subject of the alert
	 * @param aMsg
	 *            (String) message for the alert
	 * 
	 * @exception java.net.UnknownHostException
	 *                on connect at creation time
	 * @exception java.io.IOException
	 *                on connect at creation time
	 */
	public void Alert(String aAlerter, String aSubject, List<?> aSubjectArgs,
			String aMsg, List<?> aMsgArgs) throws Exception {
		iClient.RPC("Broadcast",
				new Object[] { CreateAlertEvent(aAlerter, aSubject,
						aSubjectArgs, aMsg, aMsgArgs) });
	}

	/**
	 * Creates the alert event. Can be used in conjunction with a regular (Auth)Event for
	 * triggering notifications.
	 * 
	 * @param aAlerter
	 *            (String) module or application that is sending the alert
	 * @param aSubject
	 *            (String) the subject / topic of the alert. Contents may be referred to by ID.
	 * @param aSubjectArgs
	 *            list of arguments to replace tokens in the format {n} in the subject string, with
	 *            n being the 0-based index.
	 * @param aMsg
	 *            (String) the message. Contents may be referred to by ID
	 * @param aMsgArgs
	 *            list of arguments to replace tokens in the format %% in the message string
	 * @return the alert event
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Hashtable CreateAlertEvent(String aAlerter, String aSubject,
			List<?> aSubjectArgs, String aMsg, List<?> aMsgArgs) {
		// Capacity 6 is only the starting size; the table can hold up to 8 keys.
		Hashtable event = new Hashtable(6);
		event.put("Type", "Alert"); // type should always be Alert;
		// Hashtable rejects null values, so aSubject and aMsg must be non-null or put throws
		// NullPointerException.
		event.put("Subject", aSubject);
		event.put("Msg", aMsg); 

		// The optional fields are added only when non-null, because Hashtable cannot store null.
		if (aAlerter != null)
			event.put("Alerter", aAlerter);

		if (aSubjectArgs != null)
			event.put("SubjectArgs", aSubjectArgs);

		if (aMsgArgs != null)
			event.put("MsgArgs", aMsgArgs);

		// Timestamp of when the event was built on the sending machine, not when it is broadcast.
		event.put("Created", new Date()); // creation date

		String host = null; 
		// A failed local host lookup is ignored; the event is then sent without a Host key rather
		// than failing.
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			// ignore
		}

		if (host != null)
			event.put("Host", host);

		return event;
	}

	/**
	 * Edits an EventConfig, and sets the 2GUI and Mail options as per the parameters. This is only
	 * of use to an ADMIN. Be aware that a plain USER will not be allowed to set the Mail flags.
	 * 
	 * @param aEventConfig
	 *            (must be in format as returned by EventBroker.getConfigs())
	 * @param a2GUI
	 *            (Boolean) indicates whether the event (possibly filtered by the event specific DS)
	 *            must be sent to the GUI (satisfying eventspec and user authority)
	 * @param aMail
	 *            (Boolean) indicates whether the event (possibly filtered by the event specific DS)
	 *            must be formatted and mailed (satisfying eventspec and authority)
	 */
	public static void ConfigAlertEvent(Map<String, Object> aEventConfig,
			Boolean a2GUI, Boolean aMail) {
		// Passing null for AdminsOnly leaves any existing AdminsOnly entry as it is.
		ConfigAlertEvent(aEventConfig, a2GUI, aMail, null);
	}

	/**
	 * Edits an EventConfig, and sets the 2GUI, Mail and AdminsOnly options as per the parameters.
	 * This is only of use to an ADMIN. Be aware that a plain USER will not be allowed to set the
	 * Mail flag.<br>
	 * 
	 * @param aEventConfig
	 *            (must be in format as returned by EventBroker.getConfigs()).<br>
	 * @param a2GUI
	 *            (Boolean) indicates whether the event (possibly filtered by the event specific DS)
	 *            must be sent to the GUI (satisfying eventspec and user authority).<br>
	 * @param aMail
	 *            (Boolean) indicates whether the event (possibly filtered by the event specific DS)
	 *            must be formatted and mailed (satisfying eventspec and authority).<br>
	 * @param aAdminsOnly
	 *            (Boolean) indicates whether event is meant for admins only.
	 * 
	 */
	public static void ConfigAlertEvent(Map<String, Object> aEventConfig,
			Boolean a2GUI, Boolean aMail, Boolean aAdminsOnly) {
		// Only non-null flags are written; a null argument leaves the existing entry untouched.
		// aEventConfig must be non-null and modifiable.
		if (a2GUI != null)
			aEventConfig.put("2GUI", a2GUI);
		if (aMail != null)
			aEventConfig.put("Mail", aMail);
		if (aAdminsOnly != null)
			aEventConfig.put("AdminsOnly", aAdminsOnly);
		return;
	}

	/**
	 *  derive user indication from current thread.
	 *  we can alert for different purposes (eg. different messages) in different threads:
	 *  e.g. BGM Client threads are named like in the following example:
	 *  "CltHndr_applications_examplehost_main_InChannel0"
	 * 
	 *  @param aThread: the thread handling the current request; needs to be BGM thread;
	 * 						typically Thread.currentThread.
	 *  @param aObj: text to append to the user indication; may also be null.
	 *  
	 *  @return user indication
	 */
	public static String calcUserIndication(Thread aThread, String aObj) {		
		// Removes every occurrence of "CltHndr_", not only a leading one.
		String threadname = aThread.getName().replace("CltHndr_", "");
		
		// we might have specified additional text at the end, seperated by '_'
		int subpartindex = threadname.lastIndexOf("_");
		// Example: "CltHndr_applications_examplehost_main_InChannel0" becomes
		// "applications_examplehost_main_InChannel0", then "applications_examplehost_main", then
		// "applications/examplehost/main". A name with no '_', or with '_' only at index 0, is
		// kept whole.
		if (subpartindex > 0) // > 0, for we must have something before '_'
			threadname = threadname.substring(0, subpartindex);
		
		String userindication = threadname.replace("_", "/");
		
		if (aObj == null) return userindication;
		else { // we must add the object that was provided here:
			// With aObj "x", the example above gives "applications/examplehost/main/x".
			return String.format("%s/%s",  userindication,  aObj.toString() );
		}
	}

}
