/*
 * Tracks the currently selected task step of a ticket chain and tells registered listeners when it
 * changes. Static helpers add and strip an occurrence suffix so repeated task names stay distinct,
 * and CalcPrev finds the step before a given task.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import java.util.ArrayList;
import java.util.Vector;

class TGFS_TTicketStepModel implements BG_IFreeable {
   private static final String sPstFix = "_@#_";
   private String iCurrentTaskName;
   protected Vector iTicketStepListeners = new Vector(5);

   String getCurrentTaskName() {
      return this.iCurrentTaskName;
   }

   void SetCurrentTaskName(String name) {
      this.iCurrentTaskName = name;
   }

   void SelectedTicketStepChanged(String taskName) {
      this.SetCurrentTaskName(taskName);
      this.fireTicketStepSelectionChange();
   }

   public void addTicketStepListener(TGFS_ITicketStepListener l) {
      this.iTicketStepListeners.addElement(l);
   }

   public void removeTicketStepListener(TGFS_ITicketStepListener l) {
      this.iTicketStepListeners.removeElement(l);
   }

   /**
    * If one listener throws, the loop stops and the listeners after it are not notified.
    */
   private void fireTicketStepSelectionChange() {
      try {
         for(int i = 0; i < this.iTicketStepListeners.size(); ++i) {
            ((TGFS_ITicketStepListener)this.iTicketStepListeners.elementAt(i)).TicketStepSelectionChanged(this.iCurrentTaskName);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Once the listener list is null, adding, removing or firing fails, so no other method may be
    * called after this.
    */
   public void BGFree() {
    try {
      iTicketStepListeners = null;
    } catch (Throwable t) {}
   }

   /**
    * Example: DuplTaskName("Print", 2) gives "Print_@#_2". RealTaskName of that gives "Print" and
    * OccurTaskName gives 2. Occurrence 0 or below returns the name unchanged.
    */
   static String DuplTaskName(String taskName, int occurrence) {
       //Appends the occurrence index to mark a duplicate task name
       String s = (occurrence <= 0) ? taskName : (taskName + sPstFix + String.valueOf(occurrence));
       return s;
   }

   static String RealTaskName(String duplName) {
      //Strips the duplicate marker and occurrence index from a task name
      if (duplName == null) return duplName;
      int i = duplName.indexOf(sPstFix);
      String s = (i < 0) ? duplName : duplName.substring(0, i);
      return s;
   }

   static int OccurTaskName(String duplName) {
      //Returns occurrence index of a duplicate task name, 0 if none
      int occurence = 0;
      try {
         if (duplName != null) {
            int i = duplName.indexOf(sPstFix);
            // A marker at index 0, or a suffix that is not a number, gives 0.
            if (i > 0) {
               occurence = Integer.parseInt(duplName.substring(i + sPstFix.length()));
            }
         }
      } catch (Throwable t) {}
      return occurence;
   }

   /**
    * A null task name gives the last step. Otherwise the result is the step just before the first
    * match. With steps [A, B, C], task "C" gives B, while "A" or a name not in the list gives
    * null.
    */
   String CalcPrev(AT_TTicket ticket, String taskName) {
      if (ticket == null) return null;
      java.util.ArrayList <String> steps = TGFS_TTicket.ParseChainTicket(ticket);
      String prev = null;
      String cur = null;
      
      if (taskName == null && steps.size() > 0) {
    	  prev = steps.get(steps.size() - 1);
      } else {
	      for (int i = 0; prev == null && i < steps.size(); i++) {
	         String step = steps.get(i);
	         if (taskName.equals(step)) {
	            prev = cur;
	         }
	         cur = step;
	      }
      }
      return prev;
   }
}
