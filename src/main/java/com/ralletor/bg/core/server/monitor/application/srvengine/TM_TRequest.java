/*
 * A value object that TM_TReceiver hands to every task monitor handler. It holds a category string
 * (one of the *_EVENT constants) tested by the is... predicates, a description string (an sTM_ or
 * sQT_ constant, or SERVER_DOWN) passed to the SimpleQueueEntry superclass, and up to five untyped
 * data slots. What each slot holds depends on the description; for TASK_EXECUTED, data1 is the
 * task id, data2 the status, data3 the stage and data4 the cached task info.
 */
package com.ralletor.bg.core.server.monitor.application.srvengine;

import com.ralletor.bg.core.server.utl.SimpleQueueEntry;

/**
 *
 * Request passed to the registered task monitor handlers
 *
 */

public final  class TM_TRequest extends SimpleQueueEntry
{
    /**
     * Descriptions paired with TASKMANAGER_EVENT requests.
     */
    static public final String sTM_TASK_ADDED = "TASK_ADDED";
    static public final String sTM_TASK_REMOVED = "TASK_REMOVED";
    static public final String sTM_TASK_MESSAGEADDED = "TASK_MESSAGEADDED";
    static public final String sTM_TASK_PROGRESSCHANGED = "TASK_PROGRESSCHANGED";
    static public final String sTM_TASK_STAGECHANGED = "TASK_STAGECHANGED";
    static public final String sTM_TASK_STARTED = "TASK_STARTED";
    static public final String sTM_TASK_EXECUTED = "TASK_EXECUTED";
    static public final String sTM_TASK_FINISHED = "TASK_FINISHED";
    static public final String sTM_TASK_EXECUTEDASYNC = "TASK_EXECUTEDASYNC";
    static public final String sTM_TASK_ANNOTATIONCHANGED = "TASK_ANNOTATIONCHANGED";


    /**
     * Request categories; the receiver builds only APPL_EVENT, QUEUE_EVENT and TASKMANAGER_EVENT,
     * while the others are only tested by the predicates here.
     */
    static public final String NAV_EVENT =  "NAV_EVENT";
    static public final String STATUS_EVENT =  "STATUS_EVENT";
    static public final String TASK_EVENT = "TASK_EVENT";
    static public final String QUEUE_EVENT = "QUEUE_EVENT";
    static public final String APPL_EVENT = "APPL_EVENT";
    static public final String FRAME_EVENT = "FRAME_EVENT";
    static public final String TABLE_EVENT = "TABLE_EVENT";
    static public final String TASKMANAGER_EVENT = "TASKMANAGER_EVENT";

// Queue Event descriptions
    static public final String sQT_ONHOLD = "QUEUETASK_ONHOLD";
    /**
     * Descriptions paired with QUEUE_EVENT requests.
     */
    static public final String sQT_ONHOLDUNTIL = "QUEUETASK_ONHOLDUNTIL";
    static public final String sQT_RELEASED = "QUEUETASK_RELEASED";
    static public final String sQT_CHANGEDPRIORITY = "QUEUETASK_CHANGEDPRIORITY";
    static public final String sQT_REMOVED = "QUEUETASK_REMOVED";
    static public final String sQT_ADDED = "QUEUETASK_ADDED";

    /**
     * Every is... predicate compares this value with equals, so it must be non-null whenever a
     * predicate is called.
     */
    private String iEventType;

    /**
     * Slots left unset by the shorter constructors stay null; handlers must know from the
     * description which slots are filled.
     */
    private Object iData1;
    private Object iData2;
    private Object iData3;
    private Object iData4;
    private Object iData5;

    /**
     * The constructors differ only in how many data slots they fill, always in order starting from
     * data1.
     */
    public TM_TRequest(String aRequestType, String aDescription)
    {
        super(aDescription);
        iEventType = aRequestType;
    }

    public TM_TRequest(String aRequestType, String aDescription, Object aData1)
    {
        super(aDescription);
        iEventType = aRequestType;
        iData1 = aData1;
    }

    public TM_TRequest(String aRequestType, String aDescription, Object aData1, Object aData2)
    {
        super(aDescription);
        iEventType = aRequestType;
        iData1 = aData1;
        iData2 = aData2;
    }

    public TM_TRequest(String aRequestType, String aDescription, Object aData1, Object aData2, Object aData3)
    {
        super(aDescription);
        iEventType = aRequestType;
        iData1 = aData1;
        iData2 = aData2;
        iData3 = aData3;
    }

    public TM_TRequest(String aRequestType, String aDescription, Object aData1, Object aData2, Object aData3, Object aData4)
    {
        super(aDescription);
        iEventType = aRequestType;
        iData1 = aData1;
        iData2 = aData2;
        iData3 = aData3;
        iData4 = aData4;
    }

    public TM_TRequest(String aRequestType, String aDescription, Object aData1, Object aData2, Object aData3, Object aData4, Object aData5)
    {
        super(aDescription);
        iEventType = aRequestType;
        iData1 = aData1;
        iData2 = aData2;
        iData3 = aData3;
        iData4 = aData4;
        iData5 = aData5;
    }

    public boolean isNavEvent(){
        return iEventType.equals(NAV_EVENT);
    }

    public boolean isTableRequest()
    {
        return iEventType.equals(TABLE_EVENT);
    }

    public boolean isTaskManagerRequest()
    {
        return iEventType.equals(TASKMANAGER_EVENT);
    }

    public boolean isApplEvent(){
        return iEventType.equals(APPL_EVENT);
    }

    public boolean isFrameEvent(){
        return iEventType.equals(FRAME_EVENT);
    }

    /**
     * Is this a status event
     *
     * @return true if this is a status event
     */
    public boolean isStatusEvent()
    {
        return iEventType.equals(STATUS_EVENT);
    }

    /**
     * Is this a queue event
     *
     * @return true if this is a queue event
     */
    public boolean isQueueEvent()
    {
        return iEventType.equals(QUEUE_EVENT);
    }

    /**
     * Is this a task event
     *
     * @return true if this is a task event
     */
    public boolean isTaskEvent()
    {
        return iEventType.equals(TASK_EVENT);
    }

    public Object getData1()
    {
        return iData1;
    }

    public Object getData2()
    {
        return iData2;
    }

    public Object getData3()
    {
        return iData3;
    }

    public Object getData4()
    {
        return iData4;
    }

    public Object getData5()
    {
        return iData5;
    }

    /**
     * Setters let a handler replace a slot; because the receiver passes one instance to all
     * handlers in turn, a change is visible to the handlers after it.
     */
    public void setData1(Object Data)
    {
        iData1 = Data;
    }

    public void setData2(Object Data)
    {
        iData2 = Data;
    }

    public void setData3(Object Data)
    {
        iData3 = Data;
    }

    public void setData4(Object Data)
    {
        iData4 = Data;
    }

    public void setData5(Object Data)
    {
        iData5 = Data;
    }

}
