/*
 * Supplies the option table for the stripping task from a ticket's parameters, seeding a default
 * for NormalizeTicketName when the ticket gives none. SetTicket must run first: until it does,
 * GetParam returns null for every name.
 */
package com.ralletor.bg.print.stripping.ticketcontext;

import com.ralletor.bg.core.server.ticket.AT_ITicketContext;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.UTL_TTicketContext;

import java.util.Hashtable;

public class STRIP_TTicketContext implements AT_ITicketContext
{

    /**
     * Order matters: RegisterOptions reads index 0, and GetKnownParams hands out this same array.
     */
    private static String sOptionNames[] = {
        "NormalizeTicketName"
    };

    private Hashtable iOptions;

  public String[] GetKnownParams()
  {
    return sOptionNames;
  }

  /**
   * This only fills a missing key. An existing value is returned unchanged; otherwise put stores
   * the default and returns null, since the key was absent. A null name, value or table makes it a
   * no-op.
   */
  private Object SetDefaultOption(String optionName, Object value)
  {
    if ((optionName != null) && (value != null) && iOptions!=null)
    {
      if (iOptions.containsKey(optionName))
        return iOptions.get(optionName);
      else
        return iOptions.put(optionName, value);
    }
    return null;
  }

  private void RegisterOption(String optionName, Object value)
  {
    if (optionName != null)
      SetDefaultOption(optionName, value);
  }

  private void RegisterOptions()
  {
    RegisterOption(sOptionNames[0], "/batchbrix.psin/Default");
  }

  public void SetTicket(AT_TTicket ticket)
  {
    // Defaults registered next go into whatever table Parameters returned.
    iOptions = ticket.Parameters();
    RegisterOptions();
  }

  public Object GetParam(String name)
  {
    Object value = null;
    
    if (iOptions!=null)
        value = iOptions.get(name);

    return value;
  }

  public Hashtable SetParam(String name, Object value)
  {
    Hashtable info = null;
    // A one-entry table holding the value now stored under that name is built only when the
    // replace reports success; otherwise null is returned.
    if (UTL_TTicketContext.ReplaceParam(iOptions, name, true, value))
    {
      info = new Hashtable(1);
      info.put(name, iOptions.get(name));
    }
    return info;
  }

  public String TaskName()
  {
    return "stripping";
  }
}
