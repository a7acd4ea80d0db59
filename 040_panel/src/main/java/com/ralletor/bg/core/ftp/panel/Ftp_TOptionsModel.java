/*
 * Holds the FTP task's options, whose keys are session names and whose values are per-session
 * Hashtables, plus the iOKToLaunch flag that Ftp_TGeneralPanel sets. OKToLaunch allows launching
 * only while that flag is set, and TicketsToLaunch turns the selected inputs into one ticket.
 */
package com.ralletor.bg.core.ftp.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class Ftp_TOptionsModel extends TGF_TDefaultOptionsModel
{
    /**
     * Written by the panel when sessions are added or the list empties; read only by OKToLaunch.
     */
    public boolean iOKToLaunch = false;
    
    public boolean IsOutputSectionDisabled()
    { return true; }
    
    /**
     * Dumps each session and its settings to standard output, writing xxx in place of any PASSWORD
     * value.
     */
    public void print()
    {
      Hashtable session = getOptions();
      
      Enumeration iterator = session.keys();
      while(iterator.hasMoreElements())
      {
        String key = (String)iterator.nextElement();
        System.out.println("Session = " + key);
        Hashtable value = (Hashtable)session.get(key);
        Enumeration iterator1 = value.keys();
        
        while (iterator1.hasMoreElements())
        {
          key = (String)iterator1.nextElement();
          if (key.equals("PASSWORD"))
            System.out.println("   PASSWORD = xxx");
          else
          System.out.println("   " + key + " = " + value.get(key));
        }
      }
      
    }
  
  /**
   * Returns null for fewer than two inputs. Otherwise it returns one ticket copied from the
   * template by UTL_TObjectCopier, with its input list replaced by each input's URL; three inputs
   * give one ticket with three URLs.
   */
  public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] inputs, AT_TTicket ticket, TGFS_ITaskLaunchOptionsModel driver)
	{
		AT_TTicket[] tickets = null;
		int start = 0;
		int end = 0;
		int i, j;

		// validate param
		if ((inputs == null) || (inputs.length < 2))
			return tickets;

		// setup ticket list
		tickets = new AT_TTicket[1];

		// setup input range
		start = 0;
        end = inputs.length;
	
		// now generate each ticket
        for (i=0; i < tickets.length; i++)
        {
			tickets[i] = (AT_TTicket)UTL_TObjectCopier.Copy(ticket);
     
			// and the inputs to the ticket
            Vector ticketInputs = tickets[i].Inputs();
			ticketInputs.removeAllElements();
     
			ticketInputs.ensureCapacity(inputs.length + 1);
			for (j=start; j < end; j++) 
				ticketInputs.addElement(inputs[j].GetURL());
		}

		return tickets;
	}
    
    public boolean OKToLaunch() throws Exception
    {
        // The superclass check runs first and may throw its own exception. After that, a false
        // flag throws the localized no-session message instead of returning false.
        super.OKToLaunch();
        
        if (iOKToLaunch)
          return true;
        else
          throw new Exception(Loc.translate("ftp.message.nosession"));
    }

  protected void removeOption(String name){
    System.out.println("Ftp_TOptionsModel - removeOption: key");
    getOptions().remove(name);
  }
  
}
