/*
 * Narrows a TIFF exposure task to the inputs whose channel encoding is "Bitmap" or "Colored", and
 * launches one ticket per such input. OKToLaunch() queries the file server for each input's
 * encoding and stores the accepted files in files2. It also informs the user about skipped files
 * and asks about auto rotation. TicketsToLaunch() then copies the base ticket once per stored
 * file, taking its files from files2. OKToLaunch() must therefore run before TicketsToLaunch().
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

class FRPB_TExpTIFFOptionsModel extends FRPGen_TExpTIFFOptionsModel
{	
	/**
	 * Accepted inputs from the last OKToLaunch() call, kept in input order.
	 */
	BG_TFileInfo files2[] = new BG_TFileInfo[1];
	public FRPB_TExpTIFFOptionsModel()
	{
		// Wraps the device-specific options model; the panel later casts getGRSModel() back to
		// that type.
		super (new FRPB_TExpOptionsModel());
	}
	public boolean OKToLaunch()
	{
		Vector filesVector = new Vector();
		 int goodfiles = 0;
		 
		FS_TProxy fileServer = Finder.getFileServer();		
		BG_TFileInfo[] tiffInputs = getInputs ();
		
		for (int i =0; i<tiffInputs.length; i++)
		{
			try
			{
				Hashtable reply = new Hashtable();
				reply.put("IOB.$ChannelEncoding",  BG_TAnyNull.sInstance);
				// The query asks only for the encoding key. A file whose query fails is logged and
				// treated as not accepted.
				String encoding = fileServer.Query(  tiffInputs[i].GetURL(), reply).get("IOB.$ChannelEncoding").toString();
				
				if ( encoding.equals ("Bitmap" ) ||
						encoding.equals ("Colored" ))
				{
					filesVector.addElement(tiffInputs[i]);
					goodfiles++;
				}
			}
			catch (Exception e) {e.printStackTrace();}
		}
		if (filesVector.size() > 0)
		{
			// Example: three inputs, one Bitmap and one Colored, give files2 of length 2 and an
			// info message, since fewer than all were accepted.
			files2 = new BG_TFileInfo[goodfiles];
			for (int i = 0; i < goodfiles; i++)
				files2[i] = (BG_TFileInfo)filesVector.elementAt(i);
			if (filesVector.size() < tiffInputs.length)
			 JOptionPane.showMessageDialog (new JFrame() , 
						new String (Loc.translate ("fripb.tiffexp.model.notmono")) , "Info",JOptionPane.INFORMATION_MESSAGE);	
			// With Rotate set to "auto" in any letter case, a yesno answer of 1 cancels the
			// launch.
			if ((getGRSModel().getOption("Rotate").toString().toLowerCase().equals("auto"))
				 && (Msg.yesno(null, Loc.translate ("fripb.tiffexp.model.autorot")) == 1))
				return false;
			return true;
		}
		// Reached only when no input was accepted: the user is warned and launch is refused.
		JOptionPane.showMessageDialog (new JFrame() , 
				new String (Loc.translate ("fripb.tiffexp.model.nonemono")) , "WARNING",JOptionPane.WARNING_MESSAGE);
		return false;
	}
	
	public AT_TTicket [] TicketsToLaunch (BG_TFileInfo [] aOrderedInputs, AT_TTicket aBase, TGFS_ITaskLaunchOptionsModel aGRSModel)
	{
		
		AT_TTicket [] outputTickets = new AT_TTicket [files2.length];
		System.out.println(outputTickets.length);
		for (int i = 0; i<outputTickets.length; i++)
		{
			// Each ticket is a copy of aBase whose input list is replaced by the single file's
			// URL.
			outputTickets[i] = (AT_TTicket)UTL_TObjectCopier.Copy(aBase);
			Vector inputsVector = outputTickets[i].Inputs();
			inputsVector.removeAllElements(); 
			inputsVector.addElement(files2[i].GetURL());
		}
		
		return outputTickets;
	}

}
