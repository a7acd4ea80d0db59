package com.ralletor.bg.core.server.eventbroker;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.net.InetAddress;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/*
	Description: This class broadcasts messages to the BGEventBroker

*/
public class EB_TSender
{
	/** May be null */ private BGM_TClient iClient;
	
	public EB_TSender() throws Exception
	{
		// Uses the "bg.server" property, or "localhost" when it is unset.
		Connect(System.getProperty("bg.server","localhost"));
	}

	public EB_TSender(String aHost) throws Exception
	{
		Connect(aHost);
	}

	// Don't forget to call CancelConnection() following use
	public EB_TSender(String hostname, int retryCount, int retryDelayMilis)
	{
		// Unlike the other constructors, this one declares no checked exception and sets the
		// connect attempts and retry delay.
		Connect(hostname, retryCount, retryDelayMilis);
	}
	
	private void Connect(String aHost) throws Exception
	{
		iClient = new BGM_TClient();
		iClient.SetConnectionAddress(aHost,"EventBroker",1,0);
	}

	private void Connect(String aHost, int retryCount, int retryDelayMilis)
	{
		iClient = new BGM_TClient();
		iClient.SetConnectAttempts(retryCount);
		// The retry delay goes in the last argument; the one-argument Connect passes 0.
		iClient.SetConnectionAddress(aHost,"EventBroker",1,retryDelayMilis);
	}

	/**
	 * Use to purge any thread alive under the hood
	 */
	public void CancelConnection()
	{
		if(iClient != null) iClient.CancelConnection();
	}

	/*
		Description: This method broadcasts a hashtable to the BGEventBroker.

		aEvent is the event that is being broadcasted. The caller is responsible for using the correctly filled-in hashtables.
	*/
	public void Broadcast(java.util.Hashtable aEvent) throws Exception
	{
		iClient.RPC("Broadcast",new Object[] { aEvent });
	}


	/*
	 * Alert the specified [message]. aAlerter - optional, reported in event's 'Alerter' field aSubject - message subject (short), aMessage - text
	 * of the alert
	 */
	public void Alert(String aAlerter, String aSubject, String aMessage) throws Exception
	{
		Alert(aAlerter,aSubject,null,aMessage,null); // no args
	}

	/**
	 * Alert the specified [message]. aAlerter - optional, reported in event's 'Alerter' field aSubject - message subject (short), aMessage - text
	 * of the alert
	 */
	public void Alert(String aAlerter, String aSubject, Vector subject_args, String aMessage,
			Vector msg_args) throws Exception
	{
		iClient.RPC("Broadcast",new Object[] { CreateAlertEvent(aAlerter,aSubject,subject_args,aMessage,msg_args) });
	}

	/**
	 * Generic 'alert' message creator.This method only creates an 'Alert'-type event hashtable, that the caller can further tweak as needed, and send via
	 * 'Broadcast' (even if caller later authors events by other means).
	 */
	public static Hashtable CreateAlertEvent(String a_alerter, String a_subject, Vector subject_args, String a_msg,
			Vector msg_args)
	{
		Hashtable event = new Hashtable(6);
		
		event.put("Type",		"Alert");
		// Hashtable.put throws NullPointerException on a null value, so the subject and message
		// must not be null, unlike the optional fields below.
		event.put("Subject",	a_subject);
		event.put("Msg",		a_msg);
		
		if (a_alerter!=null)
			event.put("Alerter",a_alerter);
		
		if (subject_args!=null)
			event.put("SubjectArgs",subject_args);
		
		if (msg_args!=null)
			event.put("MsgArgs",msg_args);
		
		// msg creation time
		event.put("Created",new Date());
		
		String hostName = null;
		try
		{
			// If the local host cannot be resolved, the event is sent without a "Host" key.
			hostName = InetAddress.getLocalHost().getHostName();
		}
		catch(Throwable t)
		{
			// ignore: host name is optional
		}
		
		if(hostName != null)
		{
			event.put("Host", hostName); // help diagnose problems
		}
		
		return event;
	}
	
	/**
	 * [request] direct message handlers to [show] or [mail] events of this type
	 */
	public static void ConfigAlertEvent(Hashtable a_event, Boolean a_display_gui, Boolean a_send_mail)
	{
		ConfigAlertEvent(a_event, a_display_gui, a_send_mail, null);
	}
	
	/**
	 * [request] direct message handlers to [show] or [mail] events of this type
	 */
	public static void ConfigAlertEvent(Hashtable a_event, Boolean a_display_gui, Boolean a_send_mail, Boolean a_admins_only)
	{
		// A null argument leaves that key, and any value already in the event, untouched.
		if (a_display_gui!=null)	a_event.put("2GUI",		a_display_gui);
		if (a_send_mail!=null)		a_event.put("Mail",		a_send_mail);
		if (a_admins_only!=null)	a_event.put("AdminsOnly",	a_admins_only);
	}
	
}
