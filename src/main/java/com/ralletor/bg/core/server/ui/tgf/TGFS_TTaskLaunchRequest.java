/*
 * Represents one queued request to launch a task, either over input files with a single ticket or
 * over an array of tickets with no inputs. The kind is handed to SimpleQueueEntry as a Byte and
 * read back by GetType. Launch options are copied from a Hashtable into fields at construction,
 * with defaults for missing keys. A request stays pending until SetTaskID assigns an ID, and that
 * change is reported to listeners registered for "taskid".
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Date;
import java.util.Hashtable;

final class TGFS_TTaskLaunchRequest extends SimpleQueueEntry {
   private static final String sBlanks = "";
   /**
    * Request-kind markers; GetType returns whichever one the constructor passed to super.
    */
   static final Byte sIterateInputs = Byte.valueOf((byte) 1);
   static final Byte sIterateTickets = Byte.valueOf((byte) 2);
   public static final String PROPNAME_TASK_ID = "taskid";
   private PropertyChangeSupport iPropertyChangeSupport;
   BG_TFileInfo[] iInputs;
   AT_TTicket[] iTickets;
   int iPriority;
   boolean iHold;
   Date iHoldUntil;
   boolean iNotify;
   boolean iTicketModified;
   String iAnnotationKey;
   String iAnnotationText;
   Hashtable iForcedJobTable;
   TGFS_ITaskLauncher iTaskLauncher;
   private String iTaskID;

   /**
    * Wraps the single ticket in a one-element array so both kinds of request share iTickets.
    */
   TGFS_TTaskLaunchRequest(TGFS_ITaskLauncher taskLauncher, BG_TFileInfo[] inputs, AT_TTicket ticket, Hashtable options) {
      super(sIterateInputs);
      this.iTaskLauncher = taskLauncher;
      this.iInputs = inputs;
      this.iTickets = new AT_TTicket[1];
      this.iTickets[0] = ticket;
      this.CopyLaunchOptions(options);
   }

   /**
    * A null iInputs goes with the ticket-iteration kind.
    */
   TGFS_TTaskLaunchRequest(TGFS_ITaskLauncher taskLauncher, AT_TTicket[] tickets, Hashtable options) {
      super(sIterateTickets);
      this.iTaskLauncher = taskLauncher;
      this.iInputs = null;
      this.iTickets = tickets;
      this.CopyLaunchOptions(options);
   }

   Byte GetType() {
      // The cast relies on the task description being the Byte given to the superclass
      // constructor.
      return (Byte)this.GetTaskDescription();
   }

   /**
    * Pending means no task ID has been assigned; setting the ID back to null makes the request
    * pending again.
    */
   public synchronized boolean isPending() {
      return this.iTaskID == null;
   }

   public synchronized String GetTaskID() {
      return this.iTaskID;
   }

   public synchronized void SetTaskID(String taskID) {
      String oldTaskID = this.iTaskID;
      this.iTaskID = taskID;
      // PropertyChangeSupport sends no event when the old and new IDs are equal and non-null.
      this.fireIndexedPropertyChange("taskid", oldTaskID, taskID);
   }

   public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
      // Created lazily, so firing an event before any listener is registered does nothing.
      if (this.iPropertyChangeSupport == null) {
         this.iPropertyChangeSupport = new PropertyChangeSupport(this);
      }

      this.iPropertyChangeSupport.addPropertyChangeListener(propertyName, listener);
   }

   private void fireIndexedPropertyChange(String propertyName, Object oldValue, Object newValue) {
      if (this.iPropertyChangeSupport != null) {
         this.iPropertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
      }
   }

   /**
    * Expects a non-null table. Missing keys default to normal priority, false for the flags, empty
    * strings for the annotation key and text, and null for the hold-until date and the forced job
    * table.
    */
   private void CopyLaunchOptions(Hashtable options) {
      Integer priority = (Integer)options.get("priority");
      if (priority == null) {
         priority = TGFS_ITaskLaunchOptionsModel.sNormalPriority;
      }

      this.iPriority = priority;
      Boolean hold = (Boolean)options.get("hold");
      this.iHold = hold != null ? hold : false;
      this.iHoldUntil = (Date)options.get("holdU");
      Boolean notify = (Boolean)options.get("ntf");
      this.iNotify = notify != null ? notify : false;
      String annotationKey = (String)options.get("key");
      this.iAnnotationKey = annotationKey != null ? annotationKey : "";
      String annotationText = (String)options.get("annotation");
      this.iAnnotationText = annotationText != null ? annotationText : "";
      Boolean ticketModified = (Boolean)options.get("tmdf");
      this.iTicketModified = ticketModified != null ? ticketModified : false;
      this.iForcedJobTable = (Hashtable)options.get("forcedjobtable");
   }
}
