package com.ralletor.bg.core.server.utl;

/**
 * Thrown by SimpleQueue.GetHeadEntry when the queue is stopped, or is stopped while a consumer
 * waits on it. Worker threads end their loop when they catch it.
 */
public class SimpleQueueNotActiveException extends Exception
{
  private static final long serialVersionUID = 1L;

  public SimpleQueueNotActiveException(String aMessageA)
  {
    super(aMessageA);
  }
}
