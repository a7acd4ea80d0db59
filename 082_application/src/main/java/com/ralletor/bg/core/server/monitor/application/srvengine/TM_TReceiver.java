package com.ralletor.bg.core.server.monitor.application.srvengine;

import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;
import com.ralletor.bg.core.server.gen.Finder.Finder;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
*	<pre>
*	This class implements the {@link EB_IHandler} interface in order to
*	be handed event notifications.  This singleton object listens
*	on events published via the event broker
*	and notifies all its clients via {@link TM_IHandler} of any
*	event.<BR>
*	Via its constructor it assures that the {@link EB_TListener} gets
*	set the correct filters such that the {@link #HandleEvent(Hashtable) callback}
*	receives only TTQ, queue system and task manager events.
*	</pre>
*/
public class
TM_TReceiver 
	implements EB_IHandler
{
/**
 * Created on the first GetInstance call; the constructor registers with the event broker listener.
 */
private static TM_TReceiver			sInstance		= null;
private Vector 						iHandlers 		= new Vector(10);
private TM_IHandler[] 				iAHandlers;

//-----------------------------------------------------------------------
/**
*	Creates the instance, at the first time called, or returns
*	the created instance.
*	The member <TT>sInstance</TT> will be used if it's not <TT>null</TT>.
*	<P>
*	@return		The single instance as above.
*/
public static TM_TReceiver
GetInstance()
{
if (sInstance == null)
	sInstance = new TM_TReceiver();
return sInstance;
}
//-----------------------------------------------------------------------
/**
*	Private constructor, registering the filters for TTQ, queue system
*	and task manager events and installing this object as handler
*	of the event broker listener.
*	<P> 
*	@see			EB_TListener#AddFilter(Hashtable)
*/
private
TM_TReceiver()
{
super();
try { 	
	// A failure here, in AddFilter or in SetHandler is only printed; the instance is still built
	// and returned, possibly without being set as handler.
	EB_TListener	lBListener		= Finder.getEBListener();
	Hashtable		lHFilter		= null;
	
	// One filter per event kind, each a one-entry table; HandleEvent expects exactly these three
	// kinds: TTQ, QueueSystem and TaskManager.
	lHFilter						= new Hashtable(1);
	lHFilter.put("TTQ", Boolean.TRUE);
	lBListener.AddFilter(lHFilter);
	
	lHFilter						= new Hashtable(1);		
	lHFilter.put("Type", "QueueSystem");
	lBListener.AddFilter(lHFilter);
	
	lHFilter						= new Hashtable(1);		
	lHFilter.put("Type", "TaskManager");
	lBListener.AddFilter(lHFilter);
	
	// Installed only after all three filters have been added.
	lBListener.SetHandler(this);
	} catch (Throwable pTh) {
		pTh.printStackTrace();
	}
}
//-----------------------------------------------------------------------
/**
*	Allows to add a new handler being notified for all requests. 
*	@param	pIH	The handler to be added.
*/
public synchronized void
AddHandler(TM_IHandler pIH)
{
// The array is rebuilt on every change so DoRequest can loop without locking; it is replaced,
// never edited in place. Adding the same handler twice makes it get each request twice.
synchronized (this.iHandlers) {
	this.iHandlers.addElement(pIH);
	this.iAHandlers = new TM_IHandler[this.iHandlers.size()];
	this.iHandlers.toArray(this.iAHandlers);
	}
}
//-----------------------------------------------------------------------
/**
*	Removes the passed handler from the internal list of handlers.
*	The handler won't receive any further notifications.
*	<P>
*	@param	pIH	An instance of a handler which was added previously. 
*/
public void
RemoveHandler(TM_IHandler pIH)
{
synchronized (this.iHandlers) {
	// Vector.remove drops only the first match, so a handler added twice stays registered once.
	// The array is rebuilt only if something was removed.
	if (this.iHandlers.remove(pIH)) {
		this.iAHandlers = new TM_IHandler[this.iHandlers.size()];
		this.iHandlers.toArray(this.iAHandlers);
		}
	}
}
//-----------------------------------------------------------------------
/**
*	Called in order to notify interested clients (=handlers), that
*	some request has been issued.
*	While handling this request, <U>all</U> {@link TM_IHandler handlers}
*	will be called.
*	@param	pReq		Specifies the request being resolved.	 
*/
private void
DoRequest(TM_TRequest pReq)
{
// Read the field once so the loop runs over a single array even if handlers are added or removed
// meanwhile. It is null until the first AddHandler.
final TM_IHandler lAHandlers[] = this.iAHandlers;
if (lAHandlers != null)			// any handler?
	try {						// yes
		// The try wraps the whole loop, so an exception from one handler is printed and the
		// handlers after it never see this request. All handlers get the same request object.
		for (int lI = 0; lI < lAHandlers.length; ++lI) {
			lAHandlers[lI].handleRequest(pReq);
			}
		} catch (Exception pExc) {
			pExc.printStackTrace();
		}
}
//-----------------------------------------------------------------------
/**
*	Callback of the event broker listener. The filtered event is
*	mapped to a {@link TM_TRequest} which is passed to all handlers.
*	<P>
*	@param	pEvent 		A filtered event in Hashtable form. 	
*/
public void
HandleEvent(Hashtable pEvent)
{
// Hashtable methods lock on the table itself, so holding this lock keeps other threads from
// changing the event while it is read and while every handler runs.
synchronized (pEvent) {		// block any modification
	String lEvent;

	// Any event carrying TTQ ends here. True maps to SERVER_DOWN; false or null is dropped, and
	// Type is never examined.
	if (pEvent.containsKey("TTQ")) {
		Boolean lTTQ = (Boolean)pEvent.get("TTQ");
		if (lTTQ != null && lTTQ.booleanValue()) {
			DoRequest(new TM_TRequest(TM_TRequest.APPL_EVENT,"SERVER_DOWN"));
			
			}
		return;
		}
	// Events without Type, and Operation values that match no branch below, produce no request.
	lEvent						= (String)pEvent.get("Type");
	if (lEvent == null)
		return;
	String lOp = (String)pEvent.get("Operation"); 
	if (lEvent.equals("QueueSystem")) {
		// Queue and Entry are data1 and data2 for every queue operation.
		Object lQueue 		= pEvent.get("Queue");
		Object lEntry 		= pEvent.get("Entry");
		if (lOp.equals("Hold")) 	// QueueTask gets on hold
			DoRequest(new TM_TRequest(TM_TRequest.QUEUE_EVENT,TM_TRequest.sQT_ONHOLD
				,lQueue,lEntry));
		else if (lOp.equals("HoldUntil")) {
			DoRequest(new TM_TRequest(TM_TRequest.QUEUE_EVENT,TM_TRequest.sQT_ONHOLDUNTIL
				,lQueue,lEntry
				,pEvent.get("HoldUntil")));	
			}
		else if (lOp.equals("Release")) {
			DoRequest(new TM_TRequest(TM_TRequest.QUEUE_EVENT,TM_TRequest.sQT_RELEASED
				,lQueue,lEntry));
			}
		else if (lOp.equals("ChangePriority")) {
			DoRequest(new TM_TRequest(TM_TRequest.QUEUE_EVENT,TM_TRequest.sQT_CHANGEDPRIORITY
				,lQueue,lEntry
				,pEvent.get("Previous")
				,pEvent.get("Next")
				,pEvent.get("Priority")
				));
			}
		else if (lOp.equals("Remove")) 
			DoRequest(new TM_TRequest(TM_TRequest.QUEUE_EVENT,TM_TRequest.sQT_REMOVED
				,lQueue,lEntry));
		else if (lOp.equals("Add"))
			DoRequest(new TM_TRequest(TM_TRequest.QUEUE_EVENT,TM_TRequest.sQT_ADDED
				,lQueue,lEntry
				,pEvent.get("Next")
				,pEvent.get("Previous")				
				));
		}
	else if (lEvent.equals("TaskManager")) {
		if (lOp.equals("Create")) { // New Task created
			// A missing HoldUntil passes null; a value of another type throws ClassCastException
			// out of this method.
			Date lHoldUntil = (Date)pEvent.get("HoldUntil");
			
			DoRequest(new TM_TRequest(TM_TRequest.TASKMANAGER_EVENT,TM_TRequest.sTM_TASK_ADDED
				,pEvent.get("TaskMonitorInfo")
				,pEvent.get("Parents")
				,lHoldUntil
				));
			}
		else if (lOp.equals("Remove")) {
			DoRequest(new TM_TRequest(TM_TRequest.TASKMANAGER_EVENT,TM_TRequest.sTM_TASK_REMOVED
				,pEvent.get("TaskID")
				));
			}
		else if (lOp.equals("AddMessage")) {
			DoRequest(new TM_TRequest(TM_TRequest.TASKMANAGER_EVENT,TM_TRequest.sTM_TASK_MESSAGEADDED
				,pEvent.get("TaskID")
				,pEvent.get("Message")
				));
			}
		else if (lOp.equals("SetProgress")) {
			DoRequest(new TM_TRequest(TM_TRequest.TASKMANAGER_EVENT,TM_TRequest.sTM_TASK_PROGRESSCHANGED
				,pEvent.get("TaskID")
				,pEvent.get("Progress")
				));
			}
		else if (lOp.equals("SetStage")) {
			DoRequest(new TM_TRequest(TM_TRequest.TASKMANAGER_EVENT,TM_TRequest.sTM_TASK_STAGECHANGED
				,pEvent.get("TaskID")
				,pEvent.get("Stage")
				,pEvent.get("Source")
				));
			}
		else if (lOp.equals("Started")) {
			DoRequest(new TM_TRequest(TM_TRequest.TASKMANAGER_EVENT,TM_TRequest.sTM_TASK_STARTED
				,pEvent.get("TaskID")
				,pEvent.get("Host")
				,pEvent.get("Started")
				));
			}
		else if (lOp.equals("Executed")) {
			final String lTaskID 	= (String)pEvent.get("TaskID");
			final Object lStatus 	= pEvent.get("Status");
			final Object lStage 	= pEvent.get("Stage");
			DoRequest(new TM_TRequest(TM_TRequest.TASKMANAGER_EVENT,TM_TRequest.sTM_TASK_EXECUTED
				,lTaskID
				,lStatus
				,lStage
				));
			}
		else if (lOp.equals("Finished")) {
			final String lTaskID 	= (String)pEvent.get("TaskID");
			// These casts throw ClassCastException out of HandleEvent, which the catch in
			// DoRequest does not cover.
			final Short lStatus 	= (Short)pEvent.get("Status");
			final Date lEndedAt 	= (Date)pEvent.get("Ended");
			final Date lFinishedAt 	= (Date)pEvent.get("Finished");
			DoRequest(new TM_TRequest(TM_TRequest.TASKMANAGER_EVENT,TM_TRequest.sTM_TASK_FINISHED
				,lTaskID
				,lStatus
				,lEndedAt
				,lFinishedAt
				));
			}
		else if (lOp.equals("RegisterTempFile")) {
			
			}
		else if (lOp.equals("SetAnnotation")) {
			// If Length is absent, null or 0 the flag is FALSE; any other value, negative
			// included, gives TRUE. For example, Length 12 gives TRUE. A non-Integer Length throws
			// ClassCastException.
			boolean lIsAnnotation = false;
			if (pEvent.containsKey("Length")) {
				Integer lInt = (Integer)pEvent.get("Length");
				if (lInt != null) {
					int lLength = lInt;
					if (lLength != 0)
						lIsAnnotation = true;
					}
				}	
			DoRequest(new TM_TRequest(TM_TRequest.TASKMANAGER_EVENT,TM_TRequest.sTM_TASK_ANNOTATIONCHANGED
				,pEvent.get("TaskID")
				,lIsAnnotation ? Boolean.TRUE : Boolean.FALSE
				));
			}
		else if (lOp.equals("ExecutedASync")) {
			DoRequest(new TM_TRequest(TM_TRequest.TASKMANAGER_EVENT,TM_TRequest.sTM_TASK_EXECUTEDASYNC
				,pEvent.get("TaskID")
				,pEvent.get("Source")
				));
			}
		else if (lOp.equals("SystemStartup")) {
			// Reported as an application event, like the TTQ case, not as a task manager event.
			DoRequest(new TM_TRequest(TM_TRequest.APPL_EVENT,TM_TRequest.sTM_RESTARTED));																											
			}
		}
	}
}
}
