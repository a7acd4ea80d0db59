/*
 * Turns a task name into a new task object built from the given command; dfe and dfevdp both
 * produce the submit task.
 */
package com.ralletor.bg.core.dpc.bstask.task;

class TaskFactory {

   enum TaskName {
      dfe, dfevdp, dfemonitor, dfetest, jdfdfe
   };
   
   DFE_TTaskBase createTask(String pTaskName, String pTaskCommand) {
      DFE_TTaskBase result = null;
      // valueOf throws IllegalArgumentException for unknown names and NullPointerException for
      // null; dfetest is valid but reaches default and throws.
      final TaskName taskName = TaskName.valueOf(pTaskName);

      switch (taskName) {
      case dfe:
      case dfevdp:
         result = new DFE_TSubmitTask(pTaskCommand);
         break;
      case dfemonitor:
         result = new DFE_TMonitorTask(pTaskCommand);
         break;
      case jdfdfe:
         result = new JDFDFETask(pTaskCommand);
         break;
      default:
         throw new IllegalArgumentException("Unsupported task name " + pTaskName);
      }
      return result;
   }
}
