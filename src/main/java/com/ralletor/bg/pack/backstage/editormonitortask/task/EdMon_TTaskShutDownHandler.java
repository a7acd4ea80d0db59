/*
 * Shutdown handler whose ShutDown does nothing and always returns false.
 */
package com.ralletor.bg.pack.backstage.editormonitortask.task;

import com.ralletor.bg.core.server.taskwrapper.TW_ITaskShutDownHandler;

class EdMon_TTaskShutDownHandler implements TW_ITaskShutDownHandler
{
  public boolean ShutDown()
  {
     return false;
  }
};
