package com.ralletor.bg.core.server.utl;

import java.io.Serializable;

/**
 * One entry of a SimpleQueue. It carries the object that describes the work to do; consumers take
 * it back with GetTaskDescription. Subclasses add their own fields and pass the description up.
 * The queue can be saved to a file, so the description should be Serializable for that to work.
 */
public class SimpleQueueEntry implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Object iTaskDescription;

  public SimpleQueueEntry(Object aTaskDescriptionA)
  {
    iTaskDescription=aTaskDescriptionA;
  }

  public Object GetTaskDescription()
  {
    return iTaskDescription;
  }

  public String toString()
  {
    return "SimpleQueueEntry["+iTaskDescription+"]";
  }
}
