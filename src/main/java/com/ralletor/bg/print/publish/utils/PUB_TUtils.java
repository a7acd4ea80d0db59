/*
 * Registers every PUB_TOutputContextDefinition constant on a ticket and removes them again. Each
 * constant's info table is set first and the full name list last; clearing then works from the
 * list the ticket hands back.
 */
package com.ralletor.bg.print.publish.utils;

import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Hashtable;

public class PUB_TUtils
{

  private PUB_TUtils()
  {
    // disable constructor
  }

  public static void forceOutputContexts(AT_TTicket pTicket)
  {
    PUB_TOutputContextDefinition[] lOutputContexts =
        PUB_TOutputContextDefinition.values();
    String[] lOPCxt = new String[lOutputContexts.length];

    for (int i = 0; i < lOPCxt.length; i++)
    {
      // The enum does not override toString, so the key is the constant name, for example
      // ApprovedWithComments.
      lOPCxt[i] = lOutputContexts[i].toString();
      Hashtable<String, String> lHt =
          lOutputContexts[i].getOutputContextDefinitionInfo();
      pTicket.SetOutputContextDefinitionInfo(lOPCxt[i], lHt);
    }

    pTicket.SetOutputContextDefinitions(lOPCxt);

  }

  public static void clearOutputContexts(AT_TTicket pTicket)
  {
    // The array returned by setting the list to null supplies the names whose info is cleared
    // next; a null return ends the call with nothing cleared.
    String[] lOPCxt = pTicket.SetOutputContextDefinitions(null);

    if (lOPCxt == null)
      return;

    for (String lOC : lOPCxt)
    {
      pTicket.SetOutputContextDefinitionInfo(lOC, null);
    }

  }

}
