package com.ralletor.bg.core.server.filter.hql;

import java.util.Calendar;

/**
 * HQL query juiced up. It contains informations like the current time that rule converters could use.
 * 
 *
 */
public class HQL_TQueryContext
{
  private Calendar mNow;

  /**
   * Default constructor.
   */
  public HQL_TQueryContext()
  {
    mNow = Calendar.getInstance();
  }

  /**
   * Changes the current time.
   * @param now current time.
   */
  public void setNow(Calendar now)
  {
    mNow = (Calendar)now.clone();
  }
  
  /**
   * Retrieves the current time.
   * @return current time.
   */
  public Calendar getNow()
  {
    return (Calendar)mNow.clone();
  }
}
