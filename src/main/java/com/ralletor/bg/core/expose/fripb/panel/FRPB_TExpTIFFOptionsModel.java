/*
 * Filters the TIFF exposure inputs by channel encoding and splits the launch into one ticket per
 * kept file. OKToLaunch asks the file server for each input's IOB.$ChannelEncoding and keeps those
 * reported as Bitmap or Colored in files2. It informs the user when some inputs were dropped,
 * warns and refuses when none remain, and asks for confirmation when Rotate is auto.
 * TicketsToLaunch then copies the given ticket once per entry of files2, so it relies on
 * OKToLaunch having filled files2 first.
 */
package com.ralletor.bg.core.expose.fripb.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpTIFFOptionsModel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Options model for TIFF exposure; only the monochrome inputs are launched,
 * each with its own ticket.
 */
//==============================================================================
class FRPB_TExpTIFFOptionsModel extends FRPGen_TExpTIFFOptionsModel  {

	/**
	 * Starts with one null slot; OKToLaunch replaces it with exactly the kept files.
	 */
	BG_TFileInfo[]	files2 = new BG_TFileInfo[1];

	/**
	 * Constructor.
	 */
	//------------------------------------------------------------------------------
	public FRPB_TExpTIFFOptionsModel() {
		super(new FRPB_TExpOptionsModel());
	}

	public boolean OKToLaunch()
	{
		Vector mono = new Vector();
		// ptr counts the kept files, so it always equals mono.size().
		int	   ptr = 0;
		FS_TProxy fileServer = Finder.getFileServer();
		BG_TFileInfo files[] = getInputs();
		for (int jptr = 0; jptr < files.length; jptr++) {
			try {
				Hashtable atts = new Hashtable();
				// Requests only the channel encoding attribute from the file server.
				atts.put("IOB.$ChannelEncoding",BG_TAnyNull.sInstance);
				String encoding =
					fileServer.Query(files[jptr].GetURL(),atts).get(
						"IOB.$ChannelEncoding").toString();

					if (encoding.equals("Bitmap") ||
						encoding.equals("Colored"))
						{
						mono.addElement(files[jptr]);
						ptr++;
						}
				} catch (Exception e) {
				// A failed query or a missing attribute prints the error and skips that file, so
				// the file counts as not kept.
				e.printStackTrace();
			}
		}

		if (mono.size() > 0)
		{ // at least one monochrome file

		  // Example: 5 inputs, 3 of them Bitmap or Colored, give a files2 of length 3 and the info
		  // message, because 3 is less than 5.
		  files2 = new BG_TFileInfo[ptr];	// re copy to have the exact amount of elements

		  for(int i = 0; i < ptr; i++)
		  		files2[i] = (BG_TFileInfo) mono.elementAt(i);

		  if (mono.size() < files.length)
			{
			JOptionPane.showMessageDialog(new JFrame(), new String(Loc.translate("fripb.tiffexp.model.notmono")), "Info",JOptionPane.INFORMATION_MESSAGE);
			}

		  // If rotate option is auto, show message..
   		  Object dummy = getGRSModel().getOption("Rotate");
		  String rotate = dummy.toString();
		  // The comparison ignores case, so "AUTO" and "Auto" also trigger the question.
		  if (rotate.toLowerCase().equals("auto"))
		  {
			// ask whether we can continue..
			if (1==Msg.yesno(null,Loc.translate("fripb.tiffexp.model.autorot"),new Object[0])){
				// A yesno result of 1 cancels the launch; any other answer lets it proceed.
				return false;
			}
		  }
 	 	  return true;		  
		}
		else
		{
		  // No input was kept, so the user is warned and the launch is refused.
		  JOptionPane.showMessageDialog(new JFrame(), new String(Loc.translate("fripb.tiffexp.model.nonemono")), "WARNING",JOptionPane.WARNING_MESSAGE);
		  return false;
		}
	}


    /**
     * The files parameter is not read; the inputs come from files2 as filled by the last
     * OKToLaunch call.
     */
    public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] files, AT_TTicket ticket,TGFS_ITaskLaunchOptionsModel tlom)
        {
          // for every monochrome file: make a copy of the ticket, and replace input list with file
          AT_TTicket[] result = new AT_TTicket[files2.length];
          System.out.println(result.length);
  	  for (int i=0; i<result.length; i++)
           {
            AT_TTicket thisticket = (AT_TTicket) UTL_TObjectCopier.Copy(ticket);
	    Vector inputFiles = thisticket.Inputs();
            // Each ticket starts as a copy of the given one, then its input list is replaced by
            // the URL of a single kept file.
            inputFiles.removeAllElements();
            inputFiles.addElement(files2[i].GetURL());
            result[i] = thisticket;
           }
          return result;
        }

}
