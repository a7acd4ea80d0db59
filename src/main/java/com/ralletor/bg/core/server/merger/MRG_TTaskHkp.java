/*
 * Keeps the merge bookkeeping for one task: which entries were handed to the merger and how many
 * boxes each still has pending. Entries come in through SetEntries or SubstituteEntry, and each
 * one is mapped in iToDo to a box count. MarkProcessedEntries removes finished entries, updates
 * the task stage and, when nothing is left, sets the ticket's execution status and finishes the
 * subtask. Cancel empties the pending list and finishes the subtask the same way with a canceled
 * status. The static merge database must be set before any entry is added, because AddEntry looks
 * up the entry's pool there. The record can be saved in binary or human-readable form, both using
 * the same field order.
 */
package com.ralletor.bg.core.server.merger;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MRG_TTaskHkp
   implements
      Serializable, MRG_ITaskHkp, BG_IPackable, BG_IHumanReadable {
   /**
    * Shared by every instance and set through SetDataBase; AddEntry dereferences it, so adding
    * entries before it is set throws a NullPointerException.
    */
   private static MRG_IMergeDB sMergeDB;
   private static MRG_ILogger sLogger;
   private static final String sCurrentVersion = "1.0";
   final static String sPrefix = "H";
   /**
    * Joins a main task id and a subtask id; GetMainTaskId splits on its first occurrence.
    */
   private static final String sSep = "[@]";
   private static final String sTaskInfoParentsKey = "Parents";
   /**
    * These status codes are mapped to ticket execution statuses in
    * WhenMainTaskCompletedQuaMerging.
    */
   private static final short sOK = 1;
   private static final short sError = 3;
   private static final short sCanceled = 2;
   private static final String sWaitMerge = "Wait Merge ";
   /**
    * Box count used when the pool does not put inks on separate films.
    */
   private static final Integer sDef1Box = new Integer(1);
   private String iVersion; // saved
   private String iID; // saved
   private String iTCSTId; // saved
   private AT_TTicket iTCSTTicket; // saved
   /**
    * Not written by BG_Pack or BG_WriteTo, so a restored record keeps the default false.
    */
   private boolean iTemporary = false;
   /**
    * Entry id mapped to an empty string; MarkProcessedEntries only removes from iToDo, so this map
    * keeps every entry that was ever added.
    */
   private Hashtable iEntries = null; // saved
   /**
    * Entry id mapped to an Integer box count that is still pending; an empty map means the task is
    * done.
    */
   private Hashtable iToDo; // saved
   private Object iWhatEver; // save

   /**
    * Leaves every saved field null so that BG_UnPack or BG_ReadFrom can fill it.
    */
   public MRG_TTaskHkp() {

   }

   static void SetDataBase(MRG_IMergeDB aMergeDB) {
      sMergeDB = aMergeDB;
   }

   MRG_TTaskHkp(String aID, String aTaskID, AT_TTicket aTCSTTicket) {
      iID = aID;
      iVersion = sCurrentVersion;
      iTCSTId = aTaskID;
      iTCSTTicket = aTCSTTicket;
      iEntries = new Hashtable(6);
      iToDo = new Hashtable(6);
      iTemporary = false;
      iWhatEver = null;
   }

   static void SetLogger(MRG_ILogger aVal) {
      sLogger = aVal;
   }

   public String GetId() {
      return iID;
   }

   String GetMainTaskId() {
      // For example, "A[@]B" gives "A"; an id without the separator is returned whole.
      int t = iID.indexOf(sSep);
      return (t < 0) ? iID : iID.substring(0, t);
   }

   /**
    * For example, GenerateID("A", "B") gives "A[@]B".
    */
   static String GenerateID(String aMainTaskId, String aSubTaskId) {
      return aMainTaskId + sSep + aSubTaskId;
   }

   public AT_TTicket GetTicket() {
      return iTCSTTicket;
   }

   /**
    * Also true before any entry has been added.
    */
   boolean IsDone() {
      return iToDo.size() == 0;
   }

   void SetTemporary(boolean aVal) {
      iTemporary = aVal;
   }

   /**
    * Adds each entry first, then sends a single message and stage update with the total box count.
    */
   void SetEntries(MRG_TEntry aEntries[]) {
      for (int i = 0; i < aEntries.length; i++) {
         AddEntry(aEntries[i]);
      }
      WhenEntriesSet();
   }

   /**
    * The old entry is removed without an issuer and without a completion check, so no completion
    * is reported here even if nothing is left pending; the new entries are added without a stage
    * update. A null array only removes the old entry.
    */
   public void SubstituteEntry(String aOldEntryId, MRG_TEntry aNewEntries[]) {
      Vector lv = new Vector(1);
      lv.addElement(aOldEntryId);
      MarkProcessedEntries(lv, null, null, null, false);
      if (aNewEntries != null) {
         for (int i = 0; i < aNewEntries.length; i++) {
            AddEntry(aNewEntries[i]);
         }
      }
   }

   void MarkProcessedEntries(
      Vector aEntriesIds,
      AT_TTicket aIssuer,
      MRG_ITicketGenerator aTicGenerator,
      String aException,
      boolean aCheckCompletion) {
      // A null or empty list changes nothing and skips the completion check as well.
      if (aEntriesIds == null || aEntriesIds.size() <= 0) {
         return;
      }
      for (Enumeration e = aEntriesIds.elements(); e.hasMoreElements();) {
         String lId = (String) e.nextElement();
         // Hashtable.remove ignores ids that are not pending.
         iToDo.remove(lId);
      }
      if (aIssuer != null) {
         WhenEntriesPlaced(aIssuer, aTicGenerator);
      }
      // With no exception text the task finishes as sOK; otherwise it finishes as sError and the
      // text is added as an ERROR message.
      if (aCheckCompletion && IsDone()) {
         WhenMainTaskCompletedQuaMerging(
            (aException == null) ? sOK : sError,
            aException);
      }
   }

   /**
    * Returns the pending entry ids in the Hashtable's enumeration order. Because "Canceled by
    * user." is passed as exception text, an ERROR message is also added to the task.
    */
   String[] Cancel() {
      MRG_TDBG.TypeC(2, this, "Started Cancel for ", iID);
      String lBoxes[] = new String[iToDo.size()];
      int cnt = 0;
      for (Enumeration e = iToDo.keys(); e.hasMoreElements();) {
         lBoxes[cnt++] = (String) e.nextElement();
      }
      iToDo.clear();
      if (sLogger != null) {
         sLogger.Log(1, "Canceled Task ", iID);
      }
      WhenMainTaskCompletedQuaMerging(sCanceled, "Canceled by user.");
      MRG_TDBG.TypeC(2, this, "Cancel done.");
      return lBoxes;
   }

   private void AddEntry(MRG_TEntry aEntry) {
      // A duplicate id overwrites its earlier value in both maps.
      iEntries.put(aEntry.GetId(), "");
      // If the pool puts inks on separate films, each ink counts as a box: an entry with 4 inks
      // adds 4, otherwise it adds 1.
      Integer lDiv = (sMergeDB.GetPool(aEntry.GetPoolId()).GetInksOnSeparateFilms())
         ? new Integer(aEntry.GetInk().size())
         : sDef1Box;
      iToDo.put(aEntry.GetId(), lDiv);
   }

   private void WhenEntriesSet() {
      // temporary tasks get no messages or stage updates
      if (iTemporary) {
         return;
      }
      try {
         TW_TTask lTask = GetTaskObj();
         lTask.AddMessage("INFO", "{0} boxes added to merger", new Integer(ToDo()));
         lTask.SetStage(sWaitMerge + ToDo());
      } catch (Exception e) {
         e.printStackTrace();
         if (sLogger != null) {
            sLogger.Log(e);
         }
      }
   }
   /**
    * Temporary tasks skip the stage update but still get the generator's INFO messages. Failures
    * are logged and never rethrown.
    */
   private void WhenEntriesPlaced(AT_TTicket aIssuer, MRG_ITicketGenerator aTicGenerator) {
      try {
         TW_TTask lTask = GetTaskObj();
         if (!iTemporary) {
            lTask.SetStage(sWaitMerge + ToDo());
         }
         if (aTicGenerator != null) {
            String lArr[] = aTicGenerator.Info(aIssuer, GetMainTaskId()); 
            // Each info line gets the suffix "(Task <issuer task id>)".
            StringBuffer lAdd = new StringBuffer(60).append("(Task ").append(aIssuer.TaskID()).append(")");
            if (lArr != null) {
               for (int i = 0; i < lArr.length; i++) {
                  lTask.AddMessage("INFO", lArr[i] + lAdd.toString());
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         if (sLogger != null) {
            sLogger.Log(e);
         }
      }
   }

   /**
    * Sums the pending box counts; entries holding 4 and 1 give 5.
    */
   private int ToDo() {
      int r = 0;
      for (Enumeration e = iToDo.elements(); e.hasMoreElements();) {
         Integer lInt = (Integer) e.nextElement();
         r += lInt.intValue();
      }
      return r;
   }

   private void WhenMainTaskCompletedQuaMerging(short aStatus, String aException) {
      // release the subTask
      int lExecStatus = 0;
      // sError maps to Task2TicketStatus(2), sCanceled to the literal 5, and anything else,
      // including sOK, to Task2TicketStatus(0).
      switch (aStatus) {
         case sError :
            lExecStatus = TW_TTask.Task2TicketStatus(2);
            break;
         case sCanceled :
            lExecStatus = 5;
            break;
         default :
            lExecStatus = TW_TTask.Task2TicketStatus(0);
            break;
      }
      // The message is added before the ticket is finished, and a failure here does not stop the
      // finishing step.
      if (aException != null) {
         try {
            GetTaskObj().AddMessage("ERROR", aException);
         } catch (Exception e2) {
            e2.printStackTrace();
            if (sLogger != null) {
               sLogger.Log(e2);
            }
         }
      }
      try {
         // The status is set before FinishTask so that the finished ticket carries it.
         iTCSTTicket.SetExecutionStatus(lExecStatus);
         TW_TTask.FinishTask(iTCSTId, iTCSTTicket);
      } catch (Exception e1) {
         e1.printStackTrace();
         if (sLogger != null) {
            sLogger.Log(e1);
         }
      }
      // Logged even when finishing the ticket threw an exception.
      if (sLogger != null) {
         sLogger.Log(5, "Released TCSubTask ", iTCSTId);
      }
   }

   /**
    * Builds a new task handle for the main task id on every call, tagged with the ticket's log id.
    */
   TW_TTask GetTaskObj() {
      TW_TTask lRet = new TW_TTask(GetMainTaskId());
      lRet.SetLogID(iTCSTTicket.LogID());
      return lRet;
   }

   /* (non-Javadoc)
    * @@see com.ralletor.bg.core.server.bgtypes.BG_IPackable#BG_Pack(com.ralletor.bg.core.server.bgtypes.BG_IOutputStream)
    */
   public final void BG_Pack(BG_IOutputStream aStream) throws IOException {
      // The field order must match BG_UnPack and BG_ReadFrom.
      aStream.WriteObject(iVersion);
      aStream.WriteObject(iID);
      aStream.WriteObject(iTCSTId);
      aStream.WriteObject(iTCSTTicket);
      aStream.WriteObject(iEntries);
      aStream.WriteObject(iToDo);
      aStream.WriteObject(iWhatEver);
   }

   /* (non-Javadoc)
    * @@see com.ralletor.bg.core.server.bgtypes.BG_IPackable#BG_UnPack(com.ralletor.bg.core.server.bgtypes.BG_IInputStream)
    */
   public final void BG_UnPack(BG_IInputStream aStream)
      throws IOException {
      iVersion = (String) aStream.ReadObject();
      // Only version "1.0" is accepted; any other version throws an IOException before the
      // remaining fields are read.
      if (iVersion.compareTo(sCurrentVersion) != 0) {
         throw new IOException(iVersion + " no conversion supplied");
      }
      iID = (String) aStream.ReadObject();
      iTCSTId = (String) aStream.ReadObject();
      iTCSTTicket = (AT_TTicket) aStream.ReadObject();
      iEntries = (Hashtable) aStream.ReadObject();
      iToDo = (Hashtable) aStream.ReadObject();
      iWhatEver = aStream.ReadObject();
   }

   public void BG_WriteTo(PrintWriter aOut) throws IOException {
      BG_THumanReadableOutputStream lOut = new BG_THumanReadableOutputStream(aOut);
      // The returned indent is printed before each nested object so that it lines up in the
      // output.
      String lInd = lOut.IncrementIndent();
      lOut.WriteObject(iVersion, false);
      lOut.WriteObject(iID, false);
      lOut.WriteObject(iTCSTId, true);
      aOut.print(lInd);
      lOut.WriteObject(iTCSTTicket);
      aOut.print(lInd);
      lOut.WriteObject(iEntries);
      aOut.print(lInd);
      lOut.WriteObject(iToDo);
      aOut.print(lInd);
      lOut.WriteObject(iWhatEver);
      lOut.DecrementIndent();
   }

   /**
    * Reads the fields in the order BG_WriteTo writes them and applies the same version check.
    */
   public void BG_ReadFrom(StreamTokenizer aIn) throws IOException, BG_EHRSyntaxError {
      BG_THumanReadableInputStream lIn = new BG_THumanReadableInputStream(aIn);
      iVersion = (String) lIn.ReadObject();
      if (iVersion.compareTo(sCurrentVersion) != 0) {
         throw new IOException(iVersion + " no conversion supplied");
      }
      iID = (String) lIn.ReadObject();
      iTCSTId = (String) lIn.ReadObject();
      iTCSTTicket = (AT_TTicket) lIn.ReadObject();
      iEntries = (Hashtable) lIn.ReadObject();
      iToDo = (Hashtable) lIn.ReadObject();
      iWhatEver = lIn.ReadObject();
   }

   /**
    * Takes the first element of the "Parents" list from the subtask's task info. On any failure,
    * including a missing key, it logs the problem and returns the given id unchanged.
    */
   static String SubTask2MainTaskId(String aSubTaskId) {
      String ret = aSubTaskId;
      try {
         ret = (String) ((BG_TList) TW_TTask.GetTaskInfo(aSubTaskId).get(sTaskInfoParentsKey)).firstElement();
      } catch (Throwable t) {
         t.printStackTrace();
         // Any failure while logging is swallowed, including the cast when t is not an Exception.
         try {
            if (sLogger != null) {
               sLogger.Log((Exception) t);
            }
         } catch (Throwable kill) {
         };
      }
      return ret;
   }

};
