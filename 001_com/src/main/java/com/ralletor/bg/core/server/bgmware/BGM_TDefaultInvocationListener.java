package com.ralletor.bg.core.server.bgmware;

import java.util.Hashtable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Default implementation of <code>BGM_IInvocationListener</code>.
 * <br><br>
 * Note: Nothing is logged until a logger is set with <code>setLogger</code>,
 * unless the listener is constructed with <code>true</code>, in which case
 * the root logger is used and its level is set to INFO.
 * <br><br>
 * Info logging string will look like:
 * <pre>
 * "OGRPC time:84 - 0KB - BGM_TAsyncClient-SampleServer:ReadInt"
 * </pre>
 * 
 * @see         BGM_IInvocationListener
 * @see         BGM_TInvocationEvent
 *
 */
public class BGM_TDefaultInvocationListener implements BGM_IInvocationListener 
{
    // Logger
    private Logger       iLogger;
    /**
     * One buffer is shared by all calls, hence the lock below.
     */
    private StringBuffer iBuf = new StringBuffer(120);
    
    // Extra flags
    private boolean      iEnabled = true;
    private boolean      iMethArgs = true;
    
    
    public BGM_TDefaultInvocationListener() {}
    
    /**
     * Sets the root logger's level, which affects every logger inheriting it, not just this
     * listener.
     */
    public BGM_TDefaultInvocationListener(boolean allLog) {
    	if(allLog) {
    		iLogger = Logger.getRootLogger();
    		iLogger.setLevel(Level.INFO);
    	}
    }
    
    public void setLogger(final Logger logger) {
        iLogger = logger;
    }
    
    public void setEnabled(final boolean enabled) {
        iEnabled = enabled;
    }
    
    public void setPrintMethArgs(final boolean methArgs) {
        iMethArgs = methArgs;
    }
    
    /**
     * Returns early when disabled, with no logger set, or when INFO is off, so no string is built
     * in those cases.
     */
    public void methodInvoked(BGM_TInvocationEvent event) {
        if (!iEnabled)      return;
        if (iLogger==null)  return;
        if (!iLogger.isInfoEnabled()) return;
        
        // Get information from event
        Hashtable request      = event.getRequest();
        long totalTime         = event.getTotalTime();
        int responseSize       = event.getResponseSize();
        int attempts           = event.getAttemptCount();
        Object caller          = event.getSource();
        
        Object meth            = null;
        String callerName      = null;
        
        String servername = null;
        int port = 0;
        if(caller instanceof BGM_TClient) {
        	BGM_TClient client = (BGM_TClient) caller;
        	servername = client.GetServerName();
        	port = client.getPort();
           	// If the server name is null, the port is used instead.
           	callerName = "BGM_TClient-"+ (servername!=null ? servername : "" + port) + ":";
        }
        else {
        	// Any source that is not a BGM_TClient is cast to BGM_TAsyncClient, so other source
        	// types throw ClassCastException.
        	BGM_TAsyncClient client = (BGM_TAsyncClient) caller;
        	servername = client.GetServerName();
           	callerName = "BGM_TAsyncClient-"+servername+":";
        }
        
        boolean methArgs = iMethArgs;
        
        // Special Services
        if("LogServer".equals(servername) || "EventBroker".equals(servername)) {
        	// Arguments are never printed for these two servers, whatever setPrintMethArgs says.
        	methArgs = false;
        }
        
        synchronized(iBuf) {
	        iBuf.setLength(0);
	        iBuf.append("OGRPC time:");
	        iBuf.append(totalTime);
	        iBuf.append(" - ");
	        // Integer division truncates, so 84 bytes shows as 0KB and 2500 shows as 2KB.
	        iBuf.append(responseSize/1000);
	        iBuf.append("KB - ");
	        
	        iBuf.append(callerName);
	        
	        meth = request.get("M");
	        iBuf.append(meth);
	        if(methArgs) {
		        iBuf.append(" - ");
		        iBuf.append(request); 
	        }
	        
	        // The attempt count is shown only after a retry.
	        if(attempts>1) {
		        iBuf.append(" " + attempts + " attempts"); 
	        }
	        
	        iLogger.info(iBuf.toString());
        }
    }
}
