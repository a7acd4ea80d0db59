/*
 * Routes each call by the method code under "M": Smart Name reads and writes go to the CFS module,
 * and usage-report polling goes to the usage report manager. Every successful create, delete,
 * update, import or attribute change is then announced to the event sender as an event table. All
 * three setters must be called before Process handles the codes that use them. Usage reports are
 * keyed by the calling thread's name.
 */
package com.ralletor.bg.core.server.templatenames.server;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Handles server calls for the Smart Names server module.
 */
public class T_TServerHandler implements BGM_IHandler {
    /**
     * Starts null, so any Smart Name method code reaching Process before setCFS fails with a
     * NullPointerException.
     */
    private T_TCFS mCFS;
    private T_TUsageReportManager mUsageReportManager;
    /**
     * Each event is sent only after the matching CFS call returns; a CFS exception skips the
     * event.
     */
    private EB_IHandler mEventSender;

    /**
     * Sets the CFS server module instance to use.
     * 
     * @param configure The CFS server module instance.
     */
    public void setCFS(T_TCFS configure) {
        mCFS = configure;
    }

    /**
     * Sets the usage report manager to use.
     * 
     * @param manager The usage report manager.
     */
    public void setUsageReportManager(T_TUsageReportManager manager) {
        mUsageReportManager = manager;
    }

    /**
     * Sets the EventBroker handler to use for sending events.
     * 
     * @param eventSender The event broker handler.
     */
    public void setEventSender(EB_IHandler eventSender) {
        mEventSender = eventSender;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object Process(BGM_TServer server, Hashtable parameters) throws Exception {
        // A missing "M" gives null, which matches no literal here, so it ends in the
        // IllegalArgumentException below.
        String method = (String) parameters.get("M");
        if ("snu".equals(method)) {
            // Keying by thread name means repeated "snu" calls on the same thread keep polling one
            // reporter, while the first call creates and starts it.
            String reportID = getReportID();
            T_TUsageReporter reporter = mUsageReportManager.getReporter(reportID);
            if (reporter == null) {
                reporter = mUsageReportManager.createReporter(reportID);
            }
            Hashtable<String, Object> result = reporter.waitForUpdate();
            // Removing a finished reporter makes the next "snu" from this thread start a fresh
            // crawl instead of reusing the old one.
            if (reporter.isDone()) {
                mUsageReportManager.abandonReporter(reportID);
            }
            return result;
        } else if ("csnu".equals(method)) {
            String reportID = getReportID();
            // Cancels and forgets this thread's reporter; an unknown ID is only logged by the
            // manager, and the call returns null.
            mUsageReportManager.abandonReporter(reportID);
        } else if ("getsn".equals(method)) {
            Vector<String> paths = (Vector<String>) parameters.get("P1");
            return mCFS.getSmartNames(paths);
        } else if ("cresn".equals(method)) {
            String snName = (String) parameters.get("P1");
            String snFileName = (String) parameters.get("P2");
            BG_TTree fileContent = (BG_TTree) parameters.get("P3");
            mCFS.addSmartName(snName, snFileName, fileContent);
            Hashtable<String, Object> eventBrokerEvent = createEventBrokerEvent("sncre", snName, snFileName, fileContent);
            mEventSender.HandleEvent(eventBrokerEvent);
        } else if ("delsn".equals(method)) {
            String snName = (String) parameters.get("P1");
            String snFileName = (String) parameters.get("P2");
            mCFS.deleteSmartName(snName, snFileName);
            Hashtable<String, Object> eventBrokerEvent = createEventBrokerEvent("sndel", snName, snFileName);
            mEventSender.HandleEvent(eventBrokerEvent);
        } else if ("updsn".equals(method)) {
            String snName = (String) parameters.get("P1");
            String snFileName = (String) parameters.get("P2");
            BG_TTree fileContent = (BG_TTree) parameters.get("P3");
            mCFS.updateSmartName(snName, snFileName, fileContent);
            Hashtable<String, Object> eventBrokerEvent = createEventBrokerEvent("snupd", snName, snFileName, fileContent);
            mEventSender.HandleEvent(eventBrokerEvent);
        } else if ("impsn".equals(method)) {
            String fileName = (String) parameters.get("P1");
            BG_TTree fileContent = (BG_TTree) parameters.get("P2");

            // Stripping the slash keeps an empty first element out of the split; for example,
            // "/a/b/c" becomes ["a","b","c"], giving file name "b" and Smart Name "c". A path with
            // fewer than three parts throws ArrayIndexOutOfBoundsException.
            if (fileName.startsWith("/")) {
                fileName = fileName.substring(1);
            }

            // the second path part is the file name, the third the Smart Name
            String[] arr = fileName.split("/");
            String snName = arr[2];
            String snFileName = arr[1];
            
            BG_TTree prevTree = mCFS.importSmartName(snName, snFileName, fileContent);
            // A null previous tree means the import created the Smart Name, so "sncre" is sent;
            // otherwise it replaced one and "snupd" is sent.
            if (prevTree == null) {
                Hashtable<String, Object> eventBrokerEvent = createEventBrokerEvent("sncre", snName, snFileName, fileContent);
                mEventSender.HandleEvent(eventBrokerEvent);
            } else {
                Hashtable<String, Object> eventBrokerEvent = createEventBrokerEvent("snupd", snName, snFileName, fileContent);
                mEventSender.HandleEvent(eventBrokerEvent);
            }
        } else if ("updsnattr".equals(method)) {
            Vector<String> snNames = (Vector<String>) parameters.get("P1");
            Vector<String> fileNames = (Vector<String>) parameters.get("P2");
            Object snAttributes = parameters.get("P3");

            // P3 is either one attribute table per Smart Name or a single table for all of them
            for (int i = 0; i < snNames.size(); i++) {
                String snName = snNames.get(i);
                // Names and file names are paired by index, so a shorter file name vector throws
                // once i passes its end.
                String fileName = fileNames.get(i);
                Hashtable<String, Object> attributes = null;

                // With a vector, entry i gives attributes for Smart Name i; with a single table,
                // that same table is applied to every name.
                if (snAttributes instanceof Vector) {
                    Vector<Hashtable<String, Object>> hashtableVector = (Vector<Hashtable<String, Object>>) snAttributes;
                    attributes = hashtableVector.get(i);
                } else {
                    attributes = (Hashtable<String, Object>) snAttributes;
                }

                mCFS.updateSmartNameAttributes(snName, fileName, attributes);
                // The Hashtable static type of attributes selects the "snattr" overload rather
                // than the tree one.
                Hashtable<String, Object> eventBrokerEvent = createEventBrokerEvent("snattrupd", snName, fileName, attributes);
                mEventSender.HandleEvent(eventBrokerEvent);
            }
        } else {
            throw new IllegalArgumentException("No such server method: " + method);
        }
        // The mutating codes and "csnu" reply with null.
        return null;
    }

    private String getReportID() {
        // Use the thread name as ID for the reporter.
        return Thread.currentThread().getName();
    }

    private static Hashtable<String, Object> createEventBrokerEvent(String op, String snName, String snFileName) {
        // A capacity of 5 fits the four base keys plus the one optional payload key the overloads
        // may add.
        Hashtable<String, Object> result = new Hashtable<String, Object>(5);
        result.put("Type", "SN");
        result.put("Operation", op);
        result.put("snid", snName);
        result.put("snscope", snFileName);

        return result;
    }

    private static Hashtable<String, Object> createEventBrokerEvent(String op, String snName, String snFileName, BG_TTree smartName) {
        Hashtable<String, Object> result = createEventBrokerEvent(op, snName, snFileName);

        // A null tree adds no "sndef" key, so receivers get only the base four entries.
        if (smartName != null) {
            result.put("sndef", smartName);
        }

        return result;
    }

    private static Hashtable<String, Object> createEventBrokerEvent(String op, String snName, String snFileName, Hashtable<String, Object> smartNameAttributes) {
        Hashtable<String, Object> result = createEventBrokerEvent(op, snName, snFileName);

        if (smartNameAttributes != null) {
            result.put("snattr", smartNameAttributes);
        }

        return result;
    }

}
