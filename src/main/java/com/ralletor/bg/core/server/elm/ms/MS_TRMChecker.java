package com.ralletor.bg.core.server.elm.ms;

import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.gen.mail.M_TMsg;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Class that manages the Reminders. Its the 'Reminder' thread that looks for due reminders.
 * A reminder mail is sent to the owner of a milestone once the reminder date
 * of that milestone is reached.
 */
final class MS_TRMChecker implements Runnable {

    private static Logger sLogger = Logger.getLogger(MS_TRMChecker.class);

    private String iName;
    /** Threaded queue through which reminders are send */
    private ReminderQueue iSender;
    /** RM thread : handles reminders */
    private Thread         iThread;
    private boolean iContinue;   
    /** syncobject used by the RM thread */
    private Byte iSyncObj;
    /** how long did we sleep last time */
    private long iSleepTime = 10000;
    private long iWakeUpTime = Long.MAX_VALUE;
    /** max time in millis reminderthread is allowed to sleep */
    private long iMaxSleepTime;
    private MS_THandler iMSHandler;
    /** database wrapper */
    private MS_TDB iDB;
    
    /**
     * iMaxSleepTime comes from the system property ms.rm.maxsleeptime, default 6000000 ms (100
     * minutes). It caps every sleep and sets the look-ahead window used by Recall.
     */
    MS_TRMChecker(MS_TDB pDB){
        iDB = pDB;
        iSender = new ReminderQueue();

        iContinue = true;
        //max sleep time
        iMaxSleepTime = Integer.getInteger("ms.rm.maxsleeptime",6000000).intValue();

        /* create synchro object */
        iSyncObj = new Byte((byte) 0x0a);
    }
    
    void SetMSHandler(MS_THandler pMSH){
        iMSHandler = pMSH;
    }

    /**
     * Creates the reminder thread only if none is running. run clears iThread on exit, so a later
     * Start can create a new one. Both threads are daemons and do not keep the JVM alive.
     */
    void Start() {

        iContinue = true;
        if (iThread == null) {

            iThread = new Thread(this, "Reminder");
            iThread.setDaemon(true);
            iThread.start();
        }
        iSender.Start();
    }

    /**
     * The notify wakes the thread from its wait so the loop sees iContinue. It does not cut the
     * initial two-minute sleep short; after that sleep the loop exits without doing work.
     */
    void Stop() {
        iContinue = false;
        synchronized (iSyncObj) {
            iSyncObj.notify();
        }
    }
    
    /** New reminder date added: wake up the thread if it comes before the current wake up time. */
    public void RMAdded(Date pRMDate){
        
        if (pRMDate == null){
            sLogger.debug("Reminder is null for the new milestone");
            return;
        }
        
        long time = pRMDate.getTime();
        sLogger.debug("Reminder date added (in " + time + " millis)");
        
        // iWakeUpTime is in absolute millis and stays Long.MAX_VALUE until the first wait, so any
        // reminder added before then triggers a notify. For example, with the thread due to wake
        // at now+6000000 ms, a reminder at now+60000 ms wakes it and Recall recomputes the sleep.
        if (time < iWakeUpTime){
            //the current sleeptime was set to a later date then this new date
            sLogger.debug("Current reminder is later then new reminder -> wake up thread");
            synchronized (iSyncObj){
                iSyncObj.notify();
            }
        }
    }

    public void run() {
        // initial delay of 2 minutes
        try {
            // The first Recall happens two minutes after Start. An interrupt during this sleep
            // only ends the delay early.
            Thread.sleep(2 * 60 * 1000);
        } catch (Throwable t){}
        
        while (iContinue) {
            try {
            
                // do work
                Recall();

                // wait
                long sleeptime = (iSleepTime < iMaxSleepTime ? iSleepTime : iMaxSleepTime);
                //calculate wake up time
                iWakeUpTime = sleeptime + System.currentTimeMillis();
                // iWakeUpTime is set before entering the wait, so RMAdded can compare against it.
                // Any exception from Recall or the wait is logged and the loop continues.
                synchronized (iSyncObj) {
                    iSyncObj.wait(sleeptime);
                }

            } catch (Throwable t) {
            	sLogger.error("",t);
            }

        }

        iThread = null;
    }

    /**
     * Fetches the ids of the milestones whose reminder is due, queues them for
     * sending and determines how long the thread may sleep.
     */
    void Recall() {

        sLogger.debug("Recall");

        // Starts at Long.MAX_VALUE. If no next reminder date is found it stays there, and run caps
        // it at iMaxSleepTime.
        iSleepTime = Long.MAX_VALUE;
        // determine max sleep time
        long ctime = System.currentTimeMillis();
        // The window begins 4 s ahead and spans iMaxSleepTime. With the default, it runs from
        // now+4000 ms to now+6004000 ms. At most chunksize ids are asked for per call.
        Date fromdate = new Date(ctime + 4000);
        Date todate = new Date(ctime + 4000 + iMaxSleepTime);

        int chunksize = 50;

        Object[] result = iDB.GetReminderIds(fromdate, todate, chunksize);

        String[] ids =(String[])result[0];
        Date nextreminddate = (Date) result[1];

        // check if we found reminders to be sent
        if (ids != null) {

            sLogger.debug("Recall : " + ids.length + " ids need to be reminded ");

            // determine sleeptime:
            if (ids.length > chunksize) {
                // When more than chunksize ids come back, the next poll follows after 5 s instead
                // of the computed wait.
                iSleepTime = 5000;
            }
            // ok do work
            HandleGeneratedWork(ids);
        }

        // now check if we found a next reminder date to determine sleeptime
        if (nextreminddate != null) {
            // determine max sleep time
            long rmaxwait = Math.max(1, nextreminddate.getTime() - System.currentTimeMillis());
            // The wait until the next reminder date is measured after the work was queued. The
            // shorter wait wins.
            if (rmaxwait < iSleepTime) {
                iSleepTime = rmaxwait;
            }
        }
    }// End Recall

    /**
     * Nothing is queued once Stop has cleared iContinue.
     */
    private void HandleGeneratedWork(Object pWorkObj) {

        if ((pWorkObj != null) && iContinue) {
            iSender.Submit(pWorkObj);
        }
    }
    
    /** Simple class which manages the waiting ( by inserting a threaded queue) of the reminders */
    private class ReminderQueue implements Runnable {
        private SimpleQueue iQueue;
        private Thread iThread = null;
        private Object iCurrId;
        private short iOnHold = 0;
        private boolean iStopWhenEmpty = false;
        
        ReminderQueue(){
            iQueue = new SimpleQueue(40, 10);

        }
        
        void Start(){
            // The queue is activated before the sender thread starts, since run leaves at once
            // while the queue is inactive.
            iQueue.StartWorking();
            if (iThread == null) {

                iThread = new Thread(this, "ReminderSender");
                iThread.setDaemon(true);
                iThread.start();
            }
        }
        
        void Stop(){
            // stop the queue
            iQueue.StopWorking();
        }
        
        void StopAndWait() {
            iStopWhenEmpty = true;
            int nEntries = iQueue.NbrOfEntries();
            sLogger.debug(iName + ":ommitting entries:"+ nEntries);
            iQueue.Reset();
            iQueue.StopWorking();
            
            while (iThread != null) {
                try {
                    wait(100*6);
                } catch (Throwable th){}
            }
        }
        
        SimpleQueue GetQueue(){
            return iQueue;
        }
        
        void Submit(Object pObj){
            iQueue.AddQueueEntry(new SimpleQueueEntry(pObj));
        }
        
        /**
         * Each entry is one String[] batch of milestone ids from Recall. The loop ends when the
         * queue is inactive or raises SimpleQueueNotActiveException. Other errors are logged and
         * the next entry is taken.
         */
        public void run() {
            boolean isbusy = true;

            while (isbusy && iQueue.IsActive()) {
                try {
                    
                    // take the next batch of reminder ids from the queue
                    SimpleQueueEntry entry = iQueue.GetHeadEntry();
                    sLogger.debug("Queue -> doreminder : " + entry);
                    DoReminder((String[]) entry.GetTaskDescription());
                    
                } catch (SimpleQueueNotActiveException ntException) {

                    isbusy = false;

                } catch (Throwable th) {
                	sLogger.error("",th);;
                } finally {
                    iCurrId = null;
                }
            }
            iThread = null;
        }

        private void DoReminder(String[] pIDs) throws Exception {
            SendReminder(pIDs);            
        }

        
    }
    
    /** Sends an email according to the specs described in the milestone.
     *  Also updates the milestone after sending the mail:
     *  - marks it as reminded.
     */
    private void SendReminder(String[] pMSIDs){
        
        // The proxies are created on the first id, reused for the whole batch and closed at the
        // end; an empty batch creates none. If either proxy cannot be created, the rest of the
        // batch is left unsent.
        NTF_TProxy notify = null;
        CFS_TProxy cfs = null;
        
        for (int i = 0, n = pMSIDs.length; i < n; i++) {

            if (notify == null){
                try {
                    // Both proxies connect to the server named by the system property "bg.server".
                    notify = new NTF_TProxy(System.getProperty("bg.server"));
                } catch (Throwable t) {
                	sLogger.error("",t);
                }
            }

            if (notify == null) {                
                sLogger.error("Problem sending Reminders for Milestone: Proxy to notification server could not be made");                
                break;
            }

            if (cfs == null) {
                try {
                    cfs = new CFS_TProxy(System.getProperty("bg.server"));
                } catch (Throwable t) {
                	sLogger.error("",t);
                }
            }

            if (cfs == null) {
                sLogger.error("Problem sending Reminders for Milestone: operator E-Mail addresses cannot be fetched (CFS)");
                break;
            }

            // retrieve the information for this milestone
            String ID = pMSIDs[i];

            // A failure for one milestone is logged and the next id is handled.
            try {

                MS_TWrapper w = iDB.Query1Milestone(ID);
                if (w != null) {
                 
                    String addr = RetrieveMailAddress(cfs, w.getOwner());
                    // The milestone is marked as reminded (state 1) only after SendMail returns.
                    // Without a mail address it is left unmarked.
                    if (addr != null) {
                        M_TMsg msg = MakeDefMailMsg(w);
                        msg.SetMailSender(notify);
                        msg.SetTos(addr);
                        notify.SendMail(msg);
                        
                        // update milestone as reminded
                        w.setReminderState((short) 1);
                        Hashtable chg = w.GetColsToUpd();
                        iMSHandler.UpdateMilestone(ID, chg,false);
                        
                    } else {
                        sLogger.warn("Problem sending reminder for Milestone " + ID
                                + ": no valid email address found for : "
                                + w.getOwner());
                    }

                } else {
                    sLogger.debug("Problem sending Reminder for Milestone " + ID
                            + " : no longer in database.");
                }

            } catch (Throwable e) {
            	sLogger.error("",e);
            }

        }// End for all milestones

        if(notify != null) {
            notify.CancelConnection();
        }
        if (cfs != null) {
            cfs.CancelConnection();
        }
    }
    
    
    /**
     * Dates are formatted in the default locale and time zone. If the job cannot be read, the job
     * details after its name are omitted; null job fields are shown empty.
     */
    private M_TMsg MakeDefMailMsg(MS_TWrapper pW) {        
        
        M_TMsg msg = new M_TMsg();
        
        //subject
        msg.SetSubject("BackStage Milestone reminder for job: " + pW.getJobName());
        
        //Body: 
        StringBuffer body = new StringBuffer("The following milestone has reached it's reminder date on : "+DateFormat.getDateTimeInstance().format(new Date())+"\n");
        
        body.append("\n\nMilestone Information:");
        body.append("\n\tName: "+pW.getName());
        body.append("\n\tDue Date: "+DateFormat.getDateTimeInstance().format(pW.getDueDate()));
        if(pW.getDescription() != null)
        body.append("\n\tDescription: "+pW.getDescription());
        
        body.append("\n\nJob Information:");
        body.append("\n\tJob: "+pW.getJobName());
        J_TJobWrapper jw = null;
        try{
            jw = iMSHandler.GetJob(pW.getJID());
        }catch(Throwable th){
        	sLogger.error("",th);
        }
        if (jw != null){
	        body.append("\n\tFolder: "+(jw.getUrl() != null ? jw.getUrl().toString() : ""));
	        body.append("\n\tOrder id: "+(jw.getOrderId() != null ? jw.getOrderId() : ""));
	        body.append("\n\tSuborder id: "+(jw.getSubOrderId() != null ? jw.getSubOrderId() : ""));
	        body.append("\n\tCustomer: "+(jw.getCustomer() != null ? jw.getCustomer() : ""));
	        body.append("\n\tCustomer Reference: "+(jw.getCustomerRef() != null ? jw.getCustomerRef() : ""));
	        body.append("\n\tCategory: "+(jw.getCategory() != null ? jw.getCategory() : ""));
        }
        
        msg.SetBody(body.toString());
        
        return msg;
    }
    
    /**
     * Returns null if not found
     */
    private static String RetrieveMailAddress(CFS_TProxy pCFS, BG_TUserInfo pUsr){
        
        // Reads "Users/<toString2 of the user>/EMail" from the config server. A null proxy or
        // user, any exception, or a non-String value gives null.
        String mailaddr = null;
        
        if ( (pCFS != null) && (pUsr != null) ){
        
            StringBuffer cfspath = new StringBuffer("Users/");
            
            cfspath.append(pUsr.toString2());
            cfspath.append("/EMail");
            
            try {
                mailaddr = (String) pCFS.Get(cfspath.toString());
            } catch (Throwable th){
                //mute the exception
            }
        }   
        return mailaddr;
    }
    
}
