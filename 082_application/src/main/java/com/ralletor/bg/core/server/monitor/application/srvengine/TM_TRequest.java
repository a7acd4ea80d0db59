/*
 * Carries one monitor notification as a queue entry: an event category string, a name handed to
 * the SimpleQueueEntry constructor, and up to five untyped data slots. The receiver builds one per
 * broker event and hands the same instance to every handler. Each handler tests the category with
 * the isXxx methods and reads the slots by position, their meaning being set by the name.
 */
package com.ralletor.bg.core.server.monitor.application.srvengine;

import com.ralletor.bg.core.server.utl.SimpleQueueEntry;

/**
*	A request passed to the {@link TM_IHandler handlers}, carrying an
*	event type, a name and up to five data objects.
*/
public final class
TM_TRequest 
	extends SimpleQueueEntry
{
/**
 * The first eight values are categories held in iEventType; the sQT_ values name queue events and
 * the sTM_ values name task manager events. The name does not fix the category: sTM_RESTARTED is
 * sent under APPL_EVENT, as is the plain name SERVER_DOWN.
 */
public static final String  
	
	NAV_EVENT						= "NAV_EVENT",	
	STATUS_EVENT					= "STATUS_EVENT",
	TASK_EVENT						= "TASK_EVENT",
	QUEUE_EVENT						= "QUEUE_EVENT",
	APPL_EVENT						= "APPL_EVENT",
	FRAME_EVENT						= "FRAME_EVENT",
	TABLE_EVENT						= "TABLE_EVENT",
	TASKMANAGER_EVENT				= "TASKMANAGER_EVENT",
	
	sQT_ONHOLD						= "QUEUETASK_ONHOLD",	
	sQT_ONHOLDUNTIL					= "QUEUETASK_ONHOLDUNTIL",
	sQT_RELEASED					= "QUEUETASK_RELEASED",
	sQT_CHANGEDPRIORITY				= "QUEUETASK_CHANGEDPRIORITY",
	sQT_REMOVED						= "QUEUETASK_REMOVED",
	sQT_ADDED						= "QUEUETASK_ADDED",
	

	sTM_TASK_ADDED					= "TASK_ADDED",
	sTM_TASK_REMOVED				= "TASK_REMOVED",
	sTM_TASK_MESSAGEADDED			= "TASK_MESSAGEADDED",
	sTM_TASK_PROGRESSCHANGED		= "TASK_PROGRESSCHANGED",
	sTM_TASK_STAGECHANGED			= "TASK_STAGECHANGED",
	sTM_TASK_STARTED				= "TASK_STARTED",
	sTM_TASK_EXECUTED				= "TASK_EXECUTED",
	sTM_TASK_FINISHED				= "TASK_FINISHED",
	sTM_TASK_EXECUTEDASYNC			= "TASK_EXECUTEDASYNC",
	sTM_TASK_ANNOTATIONCHANGED		= "TASK_ANNOTATIONCHANGED",
		
						
	sTM_RESTARTED					= "TASKMANAGER_RESTARTED"					  			
	;
//-----------------------------+----------------------------------------
private String    iEventType ;

/**
 * Slot order is fixed per name by the caller, not here, and can differ between names: for
 * QUEUETASK_CHANGEDPRIORITY slots 3 and 4 hold previous and next, while QUEUETASK_ADDED puts next
 * in slot 3 and previous in slot 4. Slots not passed stay null.
 */
private Object		iData1  = null;
private Object		iData2	= null;
private Object		iData3	= null;
private Object		iData4	= null;
private Object		iData5	= null;
//-----------------------------+----------------------------------------
public
TM_TRequest(String pEventType,String pName)
{
super(pName);
// All five slots stay null; the receiver uses this form for events that carry no data, such as
// restart and server down.
iEventType			= pEventType;
}
//-----------------------------------------------------------------------
public
TM_TRequest(String pEventType,String pName
	,Object pData1)
{
super(pName);
iEventType			= pEventType;
iData1				= pData1;
}
//-----------------------------------------------------------------------
public
TM_TRequest(String pEventType,String pName
	,Object pData1,Object pData2)
{
super(pName);
iEventType			= pEventType;
iData1				= pData1;
iData2				= pData2;
}
//-----------------------------------------------------------------------
public 
TM_TRequest(String pEventType,String pName
	,Object pData1,Object pData2,Object pData3)
{
super(pName);
iEventType			= pEventType;
iData1				= pData1;
iData2				= pData2;
iData3				= pData3;
}
//-----------------------------------------------------------------------
public
TM_TRequest(
	String 														pEventType
	,String pName
	,Object pData1,Object pData2,Object pData3,Object pData4)
{
super(pName);
iEventType			= pEventType;
iData1				= pData1;
iData2				= pData2;
iData3				= pData3;
iData4				= pData4;
}
//-----------------------------------------------------------------------
public
TM_TRequest(
	String 														pEventType
	,String pName,Object pData1,Object pData2,Object pData3
	,Object pData4,Object pData5)
{
super(pName);
iEventType			= pEventType;
iData1				= pData1;
iData2				= pData2;
iData3				= pData3;
iData4				= pData4;
iData5				= pData5;
}
//-----------------------------------------------------------------------
public boolean
isNavEvent()
{
// The category is compared by calling equals on the field, so a request built with a null event
// type throws NullPointerException from every isXxx check.
return iEventType.equals(NAV_EVENT);
}
//-----------------------------------------------------------------------
public boolean
isTableRequest()
{
return iEventType.equals(TABLE_EVENT);
}
//-----------------------------------------------------------------------
public boolean
isTaskManagerRequest()
{
// Returns false for task manager restarts, since those arrive as APPL_EVENT; handlers must check
// isApplEvent to see them.
return iEventType.equals(TASKMANAGER_EVENT);
}
//-----------------------------------------------------------------------
public boolean
isApplEvent()
{
return iEventType.equals(APPL_EVENT);
}
//-----------------------------------------------------------------------
public boolean
isFrameEvent()
{
return iEventType.equals(FRAME_EVENT);
}
//-----------------------------------------------------------------------
public boolean
isStatusEvent()
{
return iEventType.equals(STATUS_EVENT);
}
//-----------------------------------------------------------------------
public boolean
isQueueEvent()
{
return iEventType.equals(QUEUE_EVENT);
}
//-----------------------------------------------------------------------
public boolean
isTaskEvent()
{
return iEventType.equals(TASK_EVENT);
}
//-----------------------------------------------------------------------
//										SETTER GETTER
//-----------------------------------------------------------------------
public Object			getData1(){return iData1;}
public Object			getData2(){return iData2;}
public Object			getData3(){return iData3;}
public Object			getData4(){return iData4;}
public Object			getData5(){return iData5;}
//-----------------------------------------------------------------------
public void	setData1(Object pData) {iData1 = pData;}
/**
 * Setters change the shared instance: the receiver passes one request to each handler in turn, so
 * a value set by one handler is seen by every later one.
 */
public void	setData2(Object pData) {iData2 = pData;}
public void	setData3(Object pData) {iData3 = pData;}
public void	setData4(Object pData) {iData4 = pData;}
public void	setData5(Object pData) {iData5 = pData;}
//=======================================================================
}
