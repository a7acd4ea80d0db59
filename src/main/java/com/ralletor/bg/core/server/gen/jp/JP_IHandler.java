package com.ralletor.bg.core.server.gen.jp;

/**
 Handler for a jobparameter.
 Subclasses provide Stream(Object), which returns a set of strings for the
 given object.
 */
public abstract class JP_IHandler
{
  /**
   * This object is only stored and handed back; this class never uses it.
   */
  private Object iJDFIHandler;
  
  public abstract String[] Stream (Object aBatch) ;

  public void setJDFIHandler(Object aHndr)
  {
    iJDFIHandler = aHndr;
  }

  public Object getJDFIHandler()
  {
    return iJDFIHandler;
  }
}
