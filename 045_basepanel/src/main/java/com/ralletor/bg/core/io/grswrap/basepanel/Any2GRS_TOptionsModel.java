/*
 * Turns a list of input files into launch tickets built from a prototype ticket. When the "Bundle"
 * option is true and there is more than one input, the prototype itself is returned as the single
 * ticket, with its inputs replaced by every input URL. Otherwise each input gets its own copy of
 * the prototype with that one URL as its input. For copies whose "PageSize" parameter is 1, the
 * file server is queried for the input's margins, which getDouble turns into Double "Margin.*"
 * parameters.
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

import java.util.Hashtable;
import java.util.Vector;

public class Any2GRS_TOptionsModel extends TGF_TDefaultOptionsModel
{
public Any2GRS_TOptionsModel()
{
	super();
}

public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] inInputs, AT_TTicket inPrototype, TGFS_ITaskLaunchOptionsModel inLaunchModel)
{

  AT_TTicket[] result;
  int nbInputs;
  // In the bundle case the prototype is not copied, so its input list is changed in place and the
  // returned array holds the caller's object.
  AT_TTicket beginOfQueue = inPrototype;

  if (inInputs == null)
  {
  	System.out.println("Any2GRS_TOptionsModel::TicketsToLaunch - Inputs = NULL");
    return null;
  }
  nbInputs = inInputs.length;
  // A null or empty input array yields null rather than an empty array.
  if (nbInputs == 0)
  {
  	System.out.println("Any2GRS_TOptionsModel::TicketsToLaunch - Inputs.length = 0");
    return null;
  }

  // Retrieve the "Bundle" option
  Boolean bundleOption = (Boolean) getOption("Bundle");


  // A single input with Bundle set still takes the per-input branch, so it gets a copy rather than
  // the prototype.
  if (bundleOption != null &&
  	  bundleOption.booleanValue() == true &&
  	  inInputs.length > 1  )
  {
    // bundle all inputs into the prototype ticket
    result = new AT_TTicket[1];
    result[0] = beginOfQueue;
    Vector inputs = result[0].Inputs();
    // Clearing first drops any inputs the prototype already had.
    inputs.removeAllElements();
    inputs.ensureCapacity( inInputs.length + 1);
    for (int i=0; i<inInputs.length; i++)
    {
        inputs.addElement(inInputs[i].GetURL());
    }
  }
  else
  {
    // make as many tickets as inputs
    result = new AT_TTicket[nbInputs];
    for(int i=0; i<nbInputs; i++)
    {
		// Each ticket starts from a copy of the prototype, then its inputs are replaced by exactly
		// one URL.
		result[i] = (AT_TTicket)UTL_TObjectCopier.Copy(beginOfQueue);

        // 1 input per ticket
        Vector inputs = new Vector();
        inputs.addElement(inInputs[i].GetURL());
        result[i].SetInputs(inputs);

        // Add Crop parameters if required.
		BG_TUInt32 pageSize = (BG_TUInt32)result[i].Parameters().get("PageSize");
		
        // A missing PageSize counts as 0, so only an explicit 1 triggers the margin lookup; with
        // PageSize 2, for example, the ticket gets no Margin parameters.
        if ( ((pageSize == null) ? 0 : pageSize.intValue()) == 1)
        {
                Hashtable iobQuery = new Hashtable();
                iobQuery.put("VSize", BG_TAnyNull.sInstance);
                iobQuery.put("HSize", BG_TAnyNull.sInstance);
                iobQuery.put("LeftMargin", BG_TAnyNull.sInstance);
                iobQuery.put("RightMargin", BG_TAnyNull.sInstance);
                iobQuery.put("TopMargin", BG_TAnyNull.sInstance);
                iobQuery.put("BottomMargin", BG_TAnyNull.sInstance);
                iobQuery.put("IOB.#MeasurementUnits", BG_TAnyNull.sInstance);


                try
                {
                   // The query also asks for VSize, HSize and measurement units, but only the four
                   // margins are copied into the ticket.
                   Hashtable iobInfos = Finder.getFileServer().Query(inInputs[i].GetURL(), iobQuery);

                   result[i].Parameters().put("Margin.Left", new Double(getDouble(iobInfos,"LeftMargin")));
                   result[i].Parameters().put("Margin.Top", new Double(getDouble(iobInfos,"TopMargin")));
                   result[i].Parameters().put("Margin.Right", new Double(getDouble(iobInfos,"RightMargin")));
                   result[i].Parameters().put("Margin.Bottom", new Double(getDouble(iobInfos,"BottomMargin")));
                }
                catch(Throwable t)
                {
                        // A failure is printed and this ticket is kept with whatever margin
                        // parameters were set before the failure, while the remaining tickets are
                        // still built.
                        t.printStackTrace();
                }
        }
    }
  }
  return result;
}

public static double getDouble(Hashtable inHashInfo, String inKey)
{
    // A missing key and a non-Double value both yield 0, so an absent margin becomes 0.0.
    Object anInfo = inHashInfo.get(inKey);
    if(!(anInfo instanceof Double))
    {
          return 0;
    }
    else
    {
          return ((Double)anInfo).doubleValue();
    }
}


}
