// Stand-in for the WebCenter client library (com.dorviza.wcrwf), which is not in the tree: its
// ApprovalListener subscribes to the approval events (JMS messages) of a WebCenter site and hands
// them to a MessageListener. Here there is no WebCenter server to talk to: starting records a
// connection failure, the listener is never connected and no message ever arrives.
package com.dorviza.wcrwf;

import java.net.ConnectException;

import javax.jms.JMSException;
import javax.jms.MessageListener;

public class ApprovalListener
{
	private final WebCenterConfigBuilder iConfig;
	private final MessageListener iMessageListener;
	private volatile boolean iStarted = false;
	private volatile Throwable iConnectionFailure = null;

	public ApprovalListener(WebCenterConfigBuilder aConfig, MessageListener aMessageListener)
	{
		iConfig = aConfig;
		iMessageListener = aMessageListener;
	}

	/** Starts listening; the connection fails, as no WebCenter server is there. */
	public synchronized void start()
	{
		iStarted = true;
		iConnectionFailure = noServer();
	}

	public synchronized void stop()
	{
		iStarted = false;
	}

	public boolean isStarted()
	{
		return iStarted;
	}

	public boolean isConnected()
	{
		return false;
	}

	/** The reason the listener is not connected; null before it was started. */
	public Throwable getConnectionFailure()
	{
		return iConnectionFailure;
	}

	/** Checks that the site's message service can be reached: it can't. */
	public void checkConnection() throws ConnectException
	{
		throw noServer();
	}

	/** Ends the durable subscription at the server, which needs the server. */
	public void unsubscribe() throws JMSException
	{
		JMSException e = new JMSException("not connected to WebCenter " + iConfig.getName());
		e.setLinkedException(noServer());
		throw e;
	}

	private ConnectException noServer()
	{
		return new ConnectException("no WebCenter server to connect to at " + iConfig.getWebSite());
	}

	@Override
	public String toString()
	{
		return "ApprovalListener [" + iConfig + ", listener=" + iMessageListener + ", started=" + iStarted + "]";
	}
}
