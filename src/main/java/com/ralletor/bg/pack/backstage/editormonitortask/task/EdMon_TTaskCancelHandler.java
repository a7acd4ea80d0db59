/*
 * Cancel handler that logs an INFO message naming the receiving thread and marks the named task
 * canceled. It swallows any exception and returns false in every case.
 */
package com.ralletor.bg.pack.backstage.editormonitortask.task;

import com.ralletor.bg.core.server.taskwrapper.TW_ITaskCancelHandler;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;

class EdMon_TTaskCancelHandler implements TW_ITaskCancelHandler
{
  public boolean Cancel(String aTaskName)
  {
    try
    {
        TW_TTask lThisTask = new TW_TTask(aTaskName);
        lThisTask.AddMessage("INFO","Cancel request was received on "+Thread.currentThread().getName());
        TW_TTask.ConsiderCanceled(aTaskName);
     }
     catch(Exception e){}
     return false;
  }
};
