/*
 * Callbacks that TM_TQueueCombo sends to its listeners when a queue is selected, no queue is
 * selected, or a queue's hold or idle state changes.
 */
package com.ralletor.bg.core.server.monitor.application.view;

import com.ralletor.bg.core.server.monitor.application.TM_TQueue;


public interface TM_IQueueComboListener
{
  public void QueueIdleStateChanged (String pQueue, boolean pIdle);
 
  public void QueueStateChanged (String pQueue);

  public void NoQueueSelected();
  
  public void QueueSelected (TM_TQueue pQueue);
  
}
