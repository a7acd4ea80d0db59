/*
 * Receives JMF signals and publishes each one as a Hashtable of string keys. GetHandler wraps
 * every incoming message in a new TSubscriptionDataHandler, whose handle reads the signal type and
 * fills keys such as queueId, jobId, type, message and value. The table goes to a shared
 * EB_TListener broadcaster and, when one has been registered, to a PM_ISignaller. QueueEntryStatus
 * signals publish once per queue entry, Notification signals once per later comment and once at
 * the end, and other types are only logged. The logger, broadcaster and signaller are static, so
 * all handlers share them.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task;

import com.ralletor.bg.core.server.eventbroker.EB_TListener;
import com.dorviza.jdf.core.DeviceManagerFactory;
import com.dorviza.jdf.core.JDF_ENotSupportedException;
import com.dorviza.jdf.core.JDF_TProxyProvider;
import com.dorviza.jdf.core.JMF_IMessageHandler;
import com.dorviza.jdf.core.JMF_IMessageHandlerFactory;
import com.dorviza.jdf.wrapper.JDFPMessage;
import com.dorviza.jdf.wrapper.JDFPResponse;

import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.cip4.jdflib.auto.JDFAutoNotification;
import org.cip4.jdflib.auto.JDFAutoQueueEntry;
import org.cip4.jdflib.core.JDFElement;
import org.cip4.jdflib.core.KElement;
import org.cip4.jdflib.jmf.JDFQueueEntry;
import org.cip4.jdflib.jmf.JDFSignal;
import org.cip4.jdflib.resource.JDFNotification;

public class PM_TSignalHandler implements JMF_IMessageHandlerFactory {

    private static Logger sLogger = null;
    /**
     * Static and assigned only through SetSignaller, so the last registered signaller serves every
     * handler; while it is null, tables are still broadcast but not signalled.
     */
    private static PM_ISignaller sSignaller = null;
    /**
     * One broadcaster, created in the static block, receives the tables from every handler
     * instance.
     */
    private static EB_TListener sBroadcaster = null;

    static {
        // If either step throws, the stack trace is printed to standard error and class loading
        // goes on, leaving any field not yet assigned at null.
        try {
            sLogger = Logger.getLogger(PM_TSignalHandler.class);
            sBroadcaster = new EB_TListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any earlier signaller; passing null turns signalling off while broadcasting
     * continues.
     */
    public static void SetSignaller(PM_ISignaller lSignaller) {
        sSignaller = lSignaller;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dorviza.jdf.core.JMF_IMessageHandlerFactory#GetHandler(com.dorviza.jdf.wrapper.JDFPMessage)
     */
    public JMF_IMessageHandler GetHandler(JDFPMessage inJMFMsg) {
        // A new handler per message, so no handler's message is shared between signals.
        return new TSubscriptionDataHandler(inJMFMsg);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dorviza.jdf.core.JMF_IMessageHandlerFactory#setDeviceManagerFactory(com.dorviza.jdf.core.DeviceManagerFactory)
     */
    public void setDeviceManagerFactory(DeviceManagerFactory inArg0) {
        // not needed

    }

    /*
     * (non-Javadoc)
     *
     * @see com.dorviza.jdf.core.JMF_IMessageHandlerFactory#setProxyProvider(com.dorviza.jdf.core.JDF_TProxyProvider)
     */
    public void setProxyProvider(JDF_TProxyProvider inArg0) {
        // not needed
    }

    /**
     * Holds one JMF message, set at construction, and converts it into published tables when
     * handle is called.
     */
    static class TSubscriptionDataHandler extends JMF_IMessageHandler {

        TSubscriptionDataHandler(JDFPMessage inJMFMsg) {
            setMessage(inJMFMsg);
        }

        public JDFPResponse handle() throws JDF_ENotSupportedException {
            try {

                // The cast expects a signal; any other message type throws ClassCastException,
                // which the catch at the end logs and rethrows as JDF_ENotSupportedException.
                JDFSignal lSignal = (JDFSignal) getMessage().getMessage();
                String lType = lSignal.getType();

                // One table serves the whole signal: alert is set once, and keys put for one queue
                // entry or comment stay in the table for later publications unless overwritten.
                Hashtable lArgs = new Hashtable();
                lArgs.put("alert", "Incoming message");
                JDFQueueEntry lEntry = null;
                if (lType.equalsIgnoreCase("QueueEntryStatus")) {
                    // With zero QueueEntry children, the loop does not run and nothing is
                    // published for this signal.
                    int nEntries = lSignal.numChildElements_JDFElement(
                            "QueueEntry", null);
                    lEntry = null;
                    for (int i = 0; i < nEntries; i++) {
                        lEntry = lSignal.getQueueEntry(i);
                        lArgs.put("queueId", lEntry.getQueueEntryID());
                        lArgs.put("jobId", lEntry.getJobID());
                        // The submission time is formatted as abbreviated month, two-digit day,
                        // four-digit year, " - " and 24-hour time; when an entry has no time,
                        // message keeps the text from an earlier entry, if any.
                        if (lEntry.getSubmissionTime() != null)
                            lArgs.put("message", lEntry.getSubmissionTime()
                                    .getFormattedDateTime(
                                            "MMM' 'dd' 'yyyy' - 'HH:mm:ss"));

                        JDFAutoQueueEntry.EnumQueueEntryStatus status = lEntry
                                .getQueueEntryStatus();
                        // Aborted entries are reported with type "failure", the same type used for
                        // Fatal notifications; any status outside the five named ones, or no
                        // status at all, is logged at debug level and given a fallback type.
                        if (status != null) {
                            if (status
                                    .equals(JDFAutoQueueEntry.EnumQueueEntryStatus.Waiting)) {
                                lArgs.put("type", "Waiting");
                            } else if (status
                                    .equals(JDFAutoQueueEntry.EnumQueueEntryStatus.Running)) {
                                lArgs.put("type", "Running");
                            } else if (status
                                    .equals(JDFAutoQueueEntry.EnumQueueEntryStatus.Completed)) {
                                lArgs.put("type", "Completed");
                            } else if (status
                                    .equals(JDFAutoQueueEntry.EnumQueueEntryStatus.Removed)) {
                                lArgs.put("type", "Removed");
                            } else if (status
                                    .equals(JDFAutoQueueEntry.EnumQueueEntryStatus.Aborted)) {
                                lArgs.put("type", "failure");
                            } else {
                                sLogger.debug("unknown status : " + status);
                                lArgs.put("type", "Unkown");
                            }
                        } else {
                            sLogger.debug("unknown status : "
                                    + lEntry.toString());
                            lArgs.put("type", "Unkown");
                        }
                        // broadcast the message
                        sBroadcaster.Broadcast(lArgs);
                        // signal the message
                        if (sSignaller != null) {
                            // Each entry is broadcast and then signalled before the next entry is
                            // read.
                            sSignaller.signal(lArgs);
                        }
                    }
                } else if (lType.equalsIgnoreCase("Notification")) {
                    JDFNotification lNotification = lSignal.getNotification();
                    sLogger.debug(lNotification.toString());
                    JDFAutoNotification.EnumClass severity = lNotification.getClassJDF();


                    lArgs.put("queueId", lNotification.getQueueEntryID());
                    lArgs.put("jobId", lNotification.getJobID());

                    // If the severity matches none of the five classes, type stays unset here and
                    // may still be filled from the EventID below.
                    if (severity.equals(JDFAutoNotification.EnumClass.Fatal)) {
                        lArgs.put("type", "failure");
                    } else if (severity.equals(JDFAutoNotification.EnumClass.Error)) {
                        lArgs.put("type", "error");
                    } else if (severity.equals(JDFAutoNotification.EnumClass.Warning)) {
                        lArgs.put("type", "warning");
                    } else if (severity.equals(JDFAutoNotification.EnumClass.Information)) {
                        lArgs.put("type", "info");
                    } else if (severity.equals(JDFAutoNotification.EnumClass.Event)) {
                        lArgs.put("type", "event");
                    }

                    // get message
                    int nNtfcMsgs = lNotification.numChildElements("Comment", null);
                    // With non-null comments A, B and C, B and C are each published at once with
                    // message set to their own text, and the final publication after the details
                    // below carries message C.
                    for (int i = 0; i < nNtfcMsgs; i++) {
                        String ntfcMsg = lNotification.getComment(i).getText();
                        if (ntfcMsg != null) {
                            lArgs.put("message", ntfcMsg);
                            // The first comment only sets message; it is published solely through
                            // the final publication, and only if no later non-null comment
                            // replaces it.
                            if(i > 0) {
                                sLogger.info(ntfcMsg);
                                // publish the message
                                sBroadcaster.Broadcast(lArgs);
                                // signal the message
                                if (sSignaller != null) {
                                    sSignaller.signal(lArgs);
                                }
                            }
                        }
                    }
                    // Message id and module id are copied only when present, so tables without
                    // them carry no such keys.
                    KElement l = lNotification.getElement("eg:Message");
                    if (l != null) {
                        String lID = l.getAttribute("MessageID");
                        if (lID != null)
                            lArgs.put("messageID", lID);
                        String lModuleID = l.getAttribute("ModuleID");
                        if (lModuleID != null)
                            lArgs.put("moduleID", lModuleID);
                        KElement[] lchildren = l.getChildElementArray();
                        // Each child gives one numbered key: children with ParameterValue "7" and
                        // with only ParameterID "X" give parameter0 "7" and parameter1 "X".
                        for (int i = 0; i < lchildren.length; i++) {
                            String lParam = lchildren[i]
                                    .getAttribute("ParameterValue");
                            // An empty ParameterValue falls back to the child's ParameterID.
                            if (lParam.isEmpty())
                                lParam = lchildren[i]
                                        .getAttribute("ParameterID");
                            lArgs.put("parameter" + Integer.toString(i),lParam);
                        }
                    }
                    // When NotificationDetails carries an EventID, the event decides the type,
                    // replacing the one chosen from the severity for every case except progress
                    // events with unlisted names.
                    JDFElement detail = (JDFElement) lNotification
                            .getElement("NotificationDetails");
                    if (detail != null) {
                        String eventid = detail.getAttribute("EventID");
                        // An empty EventID leaves the severity type and any earlier value
                        // untouched.
                        if (!eventid.isEmpty()) {
                            // Any EventID containing "Progress" lands here. Only the five names
                            // below replace the type; any other keeps the severity type but still
                            // gets value, and parameter0 when a Param child is present. parameter0
                            // is overwritten with SheetName, replacing the first message parameter.
                            if (eventid.contains("Progress")) {
                                if (eventid.equalsIgnoreCase("InterpretingProgress"))
                                    lArgs.put("type", "InterpretingProgress");
                                if (eventid.equalsIgnoreCase("RenderingProgress"))
                                    lArgs.put("type", "RenderingProgress");
                                if (eventid.equalsIgnoreCase("TrappingProgress"))
                                    lArgs.put("type", "TrappingProgress");
                                if (eventid.equalsIgnoreCase("ReceivingProgress"))
                                    lArgs.put("type", "ReceivingProgress");
                                if (eventid.equalsIgnoreCase("ProcessingProgress"))
                                    lArgs.put("type", "ProcessingProgress");
                                JDFElement Param = (JDFElement)lNotification.getElement("Param");
                                if (Param != null)
                                    lArgs.put("parameter0", Param.getAttribute("SheetName"));
                                lArgs.put("value", detail.getAttribute("EventValue"));
                            }
                            else if (eventid.equalsIgnoreCase("JobStarted")) {
                                // JobStarted and InterpretationCompleted set no value; the other
                                // named events copy EventValue into value.
                                lArgs.put("type", "JobStarted");
                            }
                            else if (eventid.equalsIgnoreCase("JobFinished")) {
                                lArgs.put("type", "JobFinished");
                                lArgs.put("value", detail.getAttribute("EventValue"));
                            }
                            else if (eventid.equalsIgnoreCase("InterpretationCompleted")) {
                                lArgs.put("type", "InterpretationCompleted");
                            }
                            else if (eventid.equalsIgnoreCase("JobMaxMemUsage")) {
                                lArgs.put("type", "JobMaxMemUsage");
                                lArgs.put("value", detail.getAttribute("EventValue"));
                            }
                            else if (eventid.equalsIgnoreCase("JobCPUTimeElapsed")) {
                                lArgs.put("type", "JobCPUTimeElapsed");
                                lArgs.put("value", detail.getAttribute("EventValue"));
                            }
                            else if (eventid.equalsIgnoreCase("JobTimeElapsed")) {
                                lArgs.put("type", "JobTimeElapsed");
                                lArgs.put("value", detail.getAttribute("EventValue"));
                            } else {
                                // An unrecognised EventID becomes type "event" with the id itself
                                // as value, so an id such as "PageDone" gives type event and value
                                // PageDone.
                                lArgs.put("type", "event");
                                lArgs.put("value", eventid);
                            }
                        }
                    }
                    // broadcast the message
                    sBroadcaster.Broadcast(lArgs);
                    // signal the event
                    if (sSignaller != null) {
                        sSignaller.signal(lArgs);
                    }
                } else {
                    // Other signal types publish nothing, but the handler still returns the normal
                    // response below.
                    sLogger.warn("unkown signal type " + lType);
                }
            } catch (Exception e) {
                sLogger.error(e);
                // Every failure during conversion or publishing, after being logged, reaches the
                // caller as JDF_ENotSupportedException.
                throw new JDF_ENotSupportedException(e);
            }
            // The response is returned only when handling finished without an exception.
            return getResponse();
        }
    }
}
