/*
 * Holds a queue's name together with hold and idle flags that callers can set later; whether the
 * queue is a CPU queue is worked out once, from the name, in the constructor.
 */
package com.ralletor.bg.core.server.monitor.application;

public class TM_TQueue {

    private boolean iOnHold;
    private String iQueueName;
    private boolean iCPUQueue = false;
    private boolean iIdle = false;

    public TM_TQueue(String aQueueName){
        this(aQueueName,false,false);
    }

    public TM_TQueue(String aQueueName, boolean aOnHold) {
        this(aQueueName,aOnHold,false);
    }

    public TM_TQueue(String aQueueName, boolean aOnHold, boolean aIdle) {
        iQueueName = aQueueName;
        iOnHold = aOnHold;
        iIdle = aIdle;
        // This is a case-sensitive substring test: "CPU_1" and "MainCPU" count as CPU queues,
        // "cpu1" does not; the name must be non-null.
        if (iQueueName.indexOf("CPU")==-1)
            iCPUQueue = false;
        else
            iCPUQueue = true;
    }

    public String QueueName() {
        return iQueueName;
    }

    public boolean OnHold() {
        return iOnHold;
    }

    public boolean Idle() {
        return iIdle;
    }

    /**
     * Simply the negation of the CPU flag.
     */
    public boolean NeedRight() {
        return !iCPUQueue;
    }

    public boolean IsCPU() {
        return iCPUQueue;
    }

    /**
     * The CPU flag is not worked out again here, so it keeps following the name given to the
     * constructor.
     */
    public void SetQueueName(String aQueueName) {
        iQueueName = aQueueName;
    }

    public void SetOnHold(boolean aOnHold) {
        iOnHold = aOnHold;
    }

    public void SetIdle(boolean aIdle) {
        iIdle = aIdle;
    }

    /**
     * Names are matched ignoring case, so "Print" equals "PRINT"; this overload is picked only
     * where the argument's static type is TM_TQueue.
     */
    public boolean equals(TM_TQueue arg) {
        if (arg == null)
            return false;
        if (arg.QueueName() == null)
            return false;
        if (arg.QueueName().equalsIgnoreCase(iQueueName) )
            return true;
        return false;
    }
}
