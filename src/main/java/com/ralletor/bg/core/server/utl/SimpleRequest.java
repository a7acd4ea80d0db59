package com.ralletor.bg.core.server.utl;

import java.io.Serializable;

/**
 * A request put on a SimpleQueue (wrapped in a SimpleQueueEntry): the worker reads the command
 * object back from iCommand, e.g. a database event to pass on to monitors.
 */
public class SimpleRequest implements Serializable
{
  private static final long serialVersionUID = 1L;

  public Object iCommand;

  public SimpleRequest(Object aCommandA)
  {
    iCommand=aCommandA;
  }

  public String toString()
  {
    return "SimpleRequest["+iCommand+"]";
  }
}
