package com.ralletor.bg.core.server.bgmware;

import java.util.Map;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Default implementation of {@link BGM_IInvocationListener}. 
    It outputs a one line log for each OGRPC communication. 
    No logger is set by default; call {@link #setLogger(Logger)} or use {@link #BGM_TDefaultInvocationListener(boolean)}. 
    <ul>
    <li> OGRPC time:25 - 28KB - 12345 - BGM_TClient-ServerMgr:GetServerList  
         <br>The client id is only printed when {@link #setPrintClientId(boolean)} is set to true. 
    <li> OGRPC time:30 - 31KB - BGM_TAsyncClient-ServerMgr:GetServerList
    <li> OGRPC time:10 - 22KB - BGM_TClient-LogServer:GetActiveLogSessions  
         <br>No method arguments are printed for the LogServer and the EventBroker, 
         <br>even if you set {@link #setPrintMethArgs(boolean)} to true. 
    <li> OGRPC time:50 - 32KB - BGM_TClient-EventBroker:PublishEvents 2 attempts  
         <br>If only one attempt, it is omitted 
    </ul> 
 */
public class BGM_TDefaultInvocationListener implements BGM_IInvocationListener {
	
	// ----------------
	// NON-STATIC SECTION 
	// ----------------
	
	/** Instantiates without a logger. */
	public BGM_TDefaultInvocationListener() {
	}
	
	/** Instantiates with or without the 'ROOT' logger. 
	    @param useRootLogger If true, the logger named "ROOT" is used;
	                         If false, no logger is set. */
	public BGM_TDefaultInvocationListener(boolean useRootLogger) {
		if (useRootLogger) {
			iLogger = LoggerFactory.getLogger("ROOT"); //$NON-NLS-1$
		}
	}
	
	/** Sets the logger. 
	                If null, nothing is logged. */
	public void setLogger(Logger aLog) {
		iLogger = aLog;
	}
	
	/** Does nothing. 
	    Call {@link #setLogger(Logger)} instead. */
	public void setLogger(Object aLogger) {
		/* No operation */
	}
	
	/** Disables the listener. 
	    @param aEnabled "True" (default) enables the listener, "false" disables. */ 
	public void setEnabled(boolean aEnabled) {
		iEnabled = aEnabled;
	}
	
	/** Flags the inclusion of the method parameters. The default is to include them in the log message. 
	    @param aFlag "True" (default) enables parameter logging; "false" disables. */ 
	public void setPrintMethArgs(boolean aFlag) {
		iMethArgs = aFlag;
	}
	
	/** Flags the inclusion of client id. The default is not to include them in the log message.
	    @param aFlag "true" enables client id logging; "false" (default) disables. */ 
	public void setPrintClientId(boolean aFlag) {
		iCltId = aFlag;
	}
	
	/** Set a server name filter. 
	    When a filter is set, method invocations are only logged for the matching servers.
	    @param aFilter Only OGRPC's to servers matching the pattern are logged. */
	@Override
	public void setFilterOnServer(Matcher aFilter) {
		iFilterOnServer = aFilter;
	}
	
	/** Logs an one line message */
	@Override 
	public void methodInvoked(BGM_TInvocationEvent aEvent) {
		// The cheap checks come first, so a disabled listener, a missing logger or an INFO level
		// that is switched off returns before any event data is read or a message is built.
		if (!iEnabled) {
			return;
		}
		
		if (iLogger == null) {
			return;
		}
		
		if (!iLogger.isInfoEnabled()) {
			return;
		}
		
		Map<String,Object> invocation = aEvent.getRequest();
		long total = aEvent.getTotalTime();
		int size = aEvent.getResponseSize();
		int attempts = aEvent.getAttemptCount();
		Object src = aEvent.getSource();
		String cltId = null;
		String srvName;
		
		String logTypeEntry;
		// Any source that is not a BGM_TClient is treated as a BGM_TAsyncClient. Only BGM_TClient
		// supplies a client id and a port fallback.
		if (src instanceof BGM_TClient) {
			BGM_TClient client = (BGM_TClient)src;
			srvName = client.GetServerName();
			int port = client.getPort();
			if (iCltId) {
				cltId = client.getClientId();
			}
			
			/* Take off the hostname */
			if (cltId != null) {
				// Keeps only the text after the last colon, so "host:12345" becomes "12345". An id
				// with no colon is kept whole.
				int idx = cltId.lastIndexOf(':');
				if (idx >= 0) {
					cltId = cltId.substring(idx+1);
				}
			}
			
			logTypeEntry = "BGM_TClient"; //$NON-NLS-1$
			logTypeEntry += '-';
			// A null server name is replaced by the port so the entry still names a target, e.g.
			// "BGM_TClient-8080:".
			logTypeEntry += srvName != null ? srvName : (""+port); //$NON-NLS-1$
			logTypeEntry += ':';
		} else {
			BGM_TAsyncClient client = (BGM_TAsyncClient)src;
			srvName = client.GetServerName();
			logTypeEntry = "BGM_TAsyncClient"; //$NON-NLS-1$
			logTypeEntry += '-';
			logTypeEntry += srvName;
			logTypeEntry += ':';
		}
		
		// While a filter is set, an invocation with a null server name is never logged. matches()
		// requires the whole name to match the pattern, not just part of it.
		if (iFilterOnServer != null) {
			if (srvName == null) {
				return;
			}
			if (!iFilterOnServer.pattern().matcher(srvName).matches()) {
				/* Did not match filter */
				return;
			}
		}
		
		// For LogServer and EventBroker this is turned off below, even if setPrintMethArgs(true)
		// was called.
		boolean logMethArg = iMethArgs;
		
		/* Method arguments are never logged for these servers */
		if ("LogServer".equals(srvName)) //$NON-NLS-1$
		{
			logMethArg = false;
		} else if ("EventBroker".equals(srvName)) //$NON-NLS-1$
		{
			logMethArg = false;
		}
		
		// iBuf is shared by all calls. The lock stops concurrent invocations from mixing their
		// text in it, and setLength(0) drops the previous message.
		synchronized(iBuf) {
			iBuf.setLength(0);
			iBuf.append("OGRPC time:");     //$NON-NLS-1$
			iBuf.append(total);
			iBuf.append(" - ");             //$NON-NLS-1$
			// Integer division truncates, so 28999 bytes prints as 28KB and anything under 1000
			// bytes prints as 0KB.
			iBuf.append((size/1000));
			iBuf.append("KB - ");           //$NON-NLS-1$
			if (cltId != null) {
				iBuf.append(cltId);
				iBuf.append(" - ");         //$NON-NLS-1$
			}
			iBuf.append(logTypeEntry);
			// The method name is the "M" entry of the request map. It follows the colon that ends
			// logTypeEntry.
			iBuf.append(invocation.get("M")); //$NON-NLS-1$
			
			if (logMethArg) {
				iBuf.append(" - ");         //$NON-NLS-1$
				iBuf.append(invocation);
			}
			// A single attempt is the normal case and is not printed.
			if (attempts > 1) {
				iBuf.append(" "+attempts+" attempts"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			iLogger.info(iBuf.toString());
		}
	}
	
	
	// -----------------------
	// NON-STATIC MEMBER DATA 
	// -----------------------
	
	/**  Logger */
	private Logger iLogger;
	
	/** String builder */
	private StringBuilder iBuf = new StringBuilder(120);
	
	/** Enables or disables the listener */
	private boolean iEnabled = true;
	
	/** Flags the inclusion of parameters */
	private boolean iMethArgs = true;
	
	/** Flags the inclusion of client id */
	private boolean iCltId = false;
	
	/** Optional server filter. If set, only OGRPC's to the servers matching the filter are logged. */
	private Matcher iFilterOnServer;
	
}
