/*
 * Builds the launch tickets for a conversion task from a set of input files. When bundling is on,
 * it returns one ticket: the caller's own ticket, holding every input URL. Otherwise it returns
 * one copied ticket per input. For each per-file ticket whose PageSize parameter is 1, it asks the
 * file server for that file's margins and stores them as Margin parameters, using getDouble to
 * read each value. If the query or the copying of margins fails, the error is printed and only
 * that ticket's margins are affected.
 */
package com.ralletor.bg.core.io.grswrap.basepanel;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

public class Any2GRS_TOptionsModel extends TGF_TDefaultOptionsModel
{    
  public AT_TTicket [] TicketsToLaunch(BG_TFileInfo[] Inputs, AT_TTicket InputTicket, TGFS_ITaskLaunchOptionsModel OptionsModel) 
  {
    // Null or empty input gives null rather than an empty array, so callers must check for null.
    if (Inputs == null)
      {
        System.out.println("Any2GRS_TOptionsModel::TicketsToLaunch - Inputs = NULL");
        return null;
      }
    
    if(Inputs.length == 0)
      {
        System.out.println("Any2GRS_TOptionsModel::TicketsToLaunch - Inputs.length = 0");
        return null;
      }
    
    java.lang.Boolean bBundle = (java.lang.Boolean) getOption("Bundle");
    // Bundling needs the Bundle option set to true and more than one input. A single input falls
    // through to the per-file path even when bundling is on.
    if(bBundle != null && bBundle.booleanValue() == true && Inputs.length > 1) // Bundle ticket has been set at launch level 
        {
          AT_TTicket ResultingTickets[] = new AT_TTicket[1];
          // The caller's ticket is reused, not copied, so its input list is cleared and refilled
          // in place. With three inputs, that ticket ends up holding exactly those three URLs.
          ResultingTickets[0] = InputTicket; // Keep the launch ticket
          java.util.Vector listNew = ResultingTickets[0].Inputs();
          listNew.removeAllElements();
          listNew.ensureCapacity(Inputs.length + 1);
          for(int i=0; i<Inputs.length; i++)
            {
              listNew.addElement(Inputs[i].GetURL());
            }
          return ResultingTickets;
        }
      
    // One ticket per input file
    AT_TTicket ResultingTickets[] = new AT_TTicket[Inputs.length];
    for(int i=0; i<Inputs.length; i++)
      {
        // Each ticket is a copy, so setting its inputs and margins leaves InputTicket and the
        // other results unchanged.
        ResultingTickets[i] = (AT_TTicket) UTL_TObjectCopier.Copy(InputTicket);

        java.util.Vector listNew = new java.util.Vector();
        listNew.addElement(Inputs[i].GetURL());
        ResultingTickets[i].SetInputs(listNew);

        BG_TUInt32 PageSize = (BG_TUInt32)ResultingTickets[i].Parameters().get("PageSize");
        // A missing PageSize counts as 0, so only an explicit value of 1 triggers the margin
        // lookup.
        int nPageSize = PageSize == null ? 0 : PageSize.intValue();
        if(nPageSize == 1) // Take the margins from the file itself
          {
            java.util.Hashtable props = new java.util.Hashtable ();
            // The keys name the properties requested from the file server; every value is the same
            // placeholder.
            props.put("VSize", BG_TAnyNull.sInstance);
            props.put("HSize", BG_TAnyNull.sInstance);
            props.put("LeftMargin", BG_TAnyNull.sInstance);
            props.put("RightMargin", BG_TAnyNull.sInstance);
            props.put("TopMargin", BG_TAnyNull.sInstance);
            props.put("BottomMargin", BG_TAnyNull.sInstance);
            props.put("IOB.#MeasurementUnits", BG_TAnyNull.sInstance);
            try
              {
                java.util.Hashtable ret = Finder.getFileServer().Query(Inputs[i].GetURL() , props);
                ResultingTickets[i].Parameters().put("Margin.Left", Any2GRS_TOptionsModel.getDouble(ret, "LeftMargin"));
                ResultingTickets[i].Parameters().put("Margin.Top", Any2GRS_TOptionsModel.getDouble(ret, "TopMargin"));
                ResultingTickets[i].Parameters().put("Margin.Right", Any2GRS_TOptionsModel.getDouble(ret, "RightMargin"));
                ResultingTickets[i].Parameters().put("Margin.Bottom", Any2GRS_TOptionsModel.getDouble(ret, "BottomMargin"));
              }
            catch(java.lang.Throwable e)
              {
                e.printStackTrace();
              }
          }
      }
    return ResultingTickets;
  }
  
  /**
   * Returns the stored value only when it is a Double. An absent key or any other type, such as
   * BG_TAnyNull, gives 0.0.
   */
  static public double getDouble(java.util.Hashtable properties, String key)
    {
      Object o = properties.get(key);
      if(!(o instanceof Double))
        {
          return 0.0;
        }
      return ((java.lang.Double)o).doubleValue();
    }
}
