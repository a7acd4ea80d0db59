/*
 * Presents one AT_TTicket through the TGF_IMain interface, so that code which expects a main
 * object can read the ticket's parameters and ticket info. getOptions and getTicketInfo read
 * through to whatever ticket is held at the time of the call, and SetTicket can swap that ticket.
 * Every other accessor returns null, or an empty string for the output name.
 */
package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGF_IMain;

import java.util.Hashtable;
import java.util.Vector;

//------------------------------------------------------------------------
// Minimal TGF_IMain implementation backed by a single ticket, so that
// ticket dialogs can read the ticket's parameters and ticket info.
// Output dir, inputs and sequence tickets are not available.

public class T2K_TMainForTicketEditor implements TGF_IMain
{
  //-----------------------------------------------------------------------
  // <attributes>
  private AT_TTicket iTicket = null;

  // </attributes>

  //-----------------------------------------------------------------------
  // <constructors>
  T2K_TMainForTicketEditor(AT_TTicket aT) { iTicket = aT; }

  // </constructors>

  //-----------------------------------------------------------------------

  AT_TTicket GetTicket()
  {
    return iTicket;
  }

  void SetTicket(AT_TTicket aT)
  {
    // Replaces the ticket that later getOptions and getTicketInfo calls read from; with a null
    // ticket those two calls throw NullPointerException.
    iTicket = aT;
  }
  //-----------------------------------------------------------------------

  public BG_TURL getOutputDir()
  {
    // Callers must expect null here, and from getInputs and getSequenceTickets.
    return null;
  }

  //-----------------------------------------------------------------------

  public String getOutputName()
  {
    // Returns an empty string rather than null.
    return "";
  }

  //-----------------------------------------------------------------------

  public BG_TFileInfo[] getInputs()
  {
    return null;
  }

  //-----------------------------------------------------------------------

  public Hashtable getOptions()
  {
    // Returns the table provided by the ticket's Parameters method.
    return iTicket.Parameters();
  }

  //-----------------------------------------------------------------------

  public Hashtable getTicketInfo()
  {
    return iTicket.TicketInfo();
  }

  //-----------------------------------------------------------------------

  public Vector getSequenceTickets()
  {
    return null;
  }

  //-----------------------------------------------------------------------

}
