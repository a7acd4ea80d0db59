/*
 * Turns a launch request into task tickets. When the first input is not a folder, it returns one
 * copy of the given ticket that carries every file from the "DCS.InputFiles" option. Otherwise it
 * groups those files by a shared file-name prefix (the colorant name) and builds one ticket for
 * each group of two or more files. Each such ticket gets its group as inputs and may get a preview
 * file path. Null or empty input yields null, and removeOption deletes a single key from the
 * options map.
 */
package com.ralletor.bg.core.io.dcswrap.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.util.Hashtable;
import java.util.Vector;

class DCSWrap_TOptionsModel extends TGF_TDefaultOptionsModel
{
	public DCSWrap_TOptionsModel()
	{
	}

	public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] input, AT_TTicket aticket, TGFS_ITaskLaunchOptionsModel huserconfirmation)
    {
		System.out.println("DCSWrap_TOptionsModel::TicketsToLaunch");
		
		if(input == null)
		{
			System.out.println("DCSWrap_TOptionsModel::TicketsToLaunch - Inputs = NULL");
			return null;
		}

		if(input.length == 0)
		{
			System.out.println("DCSWrap_TOptionsModel::TicketsToLaunch - Inputs is empty");
			return null;
		}
		
		// A blank output name is replaced in the caller's ticket, before any copy of that ticket
		// is made.
		if (this.getOutputName().trim().length() == 0)
		{
			aticket.TaskInfo().put("OutputName_TE", "< file/>");
		}
		
		System.out.println("New OutputName: " + this.getOutputName());
   		
		// Only the first input's type decides between the single-ticket path and the grouping
		// path.
		if(input[0].GetFileType().equalsIgnoreCase("Folder") == false)
		{
			System.out.println("DCSWrap_TOptionsModel::TicketsToLaunch - Default");

			AT_TTicket[] retval = new AT_TTicket[1];

			retval[0] = (AT_TTicket)UTL_TObjectCopier.Copy(aticket);

			// The input files are copied to a new Vector before being put into the ticket
			Vector<BG_TURL> allinputs = (Vector<BG_TURL>) this.getOption("DCS.InputFiles");
			Vector<BG_TURL> inputfiles = new Vector<BG_TURL>();

			inputfiles.ensureCapacity(allinputs.size());

			for (int i = 0; i < allinputs.size(); i++)
			{
				inputfiles.addElement(allinputs.elementAt(i));
			}
			
			// The option vector can be empty even when input is not, and that also yields null.
			if(inputfiles.size() == 0)
			{
				System.out.println("DCSWrap_TOptionsModel::TicketsToLaunch - Input has zero size");
				return null;
			}

			retval[0].SetInputs(inputfiles);

			// The same vector is used as the ticket inputs and is stored under both parameter
			// keys.
			retval[0].Parameters().put("DCS.InputFiles", inputfiles);
			retval[0].Parameters().put("DCS.SavedFiles", inputfiles);

			System.out.println(retval[0].Parameters().toString());

			return retval;
		}
		
		System.out.println("ticket");
		BG_TUInt32 inkdefinition = (BG_TUInt32)this.getOption("DCS.InkDefinition");
		// When the ink definition option is missing, it counts as 0, which is the exact-name
		// matching mode.
		int onecolor = inkdefinition == null ? 0 : inkdefinition.intValue();
		String separatorname = (String)this.getOption("DCS.Separator");
		Vector<BG_TURL> inputfileurls = (Vector<BG_TURL>)this.getOption("DCS.InputFiles");
		String previewextension = (String)this.getOption("DCS.Preview.Extension");

		System.out.println(inputfileurls);

		BG_TList destfile = new BG_TList();
		Vector<Vector> splitted = new Vector<Vector>();
		Vector<BG_TURL> infiles = new Vector<BG_TURL>();

		// Group the input files by colorant name; every group with more than one file becomes one ticket
		for (int i1 = 0; i1 < inputfileurls.size(); i1++)
		{
			boolean added = false;

			for (int i2 = 0; i2 < splitted.size(); i2++) 
			{
				// Every group built so far is searched, so a file counts as handled if it
				// already belongs to any of them.
				if(splitted.elementAt(i2).contains(inputfileurls.elementAt(i1)))
				{
					System.out.println((inputfileurls.elementAt(i1)).toString());
					added = true;
					break;
				}
			}			

			if(added == false)
			{
				String actualcolorantname = (inputfileurls.elementAt(i1)).FilePart();

				if(onecolor == 1)
				{
					// In mode 1, the colorant name runs up to and including the last separator, so
					// "page_C" with "_" gives "page_". Files with no separator form no group.
					int separatorindex = actualcolorantname.lastIndexOf(separatorname);

					if(separatorindex < 0)
					{
						continue;
					}

					actualcolorantname = actualcolorantname.substring(0, separatorindex + 1);
				}
				infiles = new Vector<BG_TURL>();
				// The scan starts at i1, so the file that started the group always matches itself
				// and joins it.
				for (int i3 = i1; i3 < inputfileurls.size(); i3++) 
				{
					String newcolorantname = (inputfileurls.elementAt(i3)).FilePart();

					// Mode 1 takes longer names that start with the prefix, ignoring case. Mode 0
					// needs equal length, so the prefix test becomes a case-insensitive equality
					// test.
					if((onecolor == 1 &&  newcolorantname.length() > actualcolorantname.length()) || (onecolor == 0 && newcolorantname.length() == actualcolorantname.length()))
					{
						if((newcolorantname.substring(0, actualcolorantname.length())).equalsIgnoreCase(actualcolorantname))
						{
							System.out.println((inputfileurls.elementAt(i3)).toString());
							infiles.addElement(inputfileurls.elementAt(i3));
						}
					}
				}

				// A group with a single file gets no ticket and is not recorded in splitted.
				if (infiles.size() >  1)
				{
					System.out.print("Add file to OutputTickets: ");
					splitted.addElement(infiles);

					try
					{ 	
						String lname = (inputfileurls.elementAt(i1)).LocalName();
						// The path keeps everything up to the last backslash. With no backslash,
						// lastIndexOf gives -1 and the path is empty.
						String path = lname.substring(0, lname.lastIndexOf("\\") + 1); 
						String outputfilename = path + actualcolorantname;

						System.out.println(outputfilename);
						destfile.addElement(BG_TURL.LocalToBG_TURL(outputfilename));
					} 
					catch (Exception e) 
					{
						e.printStackTrace(); 
					}
				}
			}
		}

		System.out.println("End of check input files.");

		// Ticket i1 pairs the group at splitted index i1 with the output URL at destfile index i1.
		AT_TTicket[] tickets = new AT_TTicket[splitted.size()];

		for (int i1 = 0; i1 < tickets.length; i1++)
		{
			tickets[i1] = (AT_TTicket)UTL_TObjectCopier.Copy(aticket);

			BG_TURL su1 = (BG_TURL)destfile.elementAt(i1);
			String colorantnamewithextension = su1.FileName();

			try
			{
				String tmpoutputname = ((BG_TURL)destfile.elementAt(i1)).FileName();

				// A trailing separator is stripped from the output name, so "page_" becomes
				// "page".
				if (separatorname.length() > 0 && tmpoutputname.substring(tmpoutputname.length()-separatorname.length()).equals(separatorname))
				{
					tmpoutputname = tmpoutputname.substring(0, tmpoutputname.length()-separatorname.length());
				}

				String luname = ((BG_TURL)destfile.elementAt(i1)).LocalName();
				String lupath = luname.substring(0, luname.lastIndexOf("\\") + 1); 

				Hashtable hRuntimeInfo = (Hashtable)(tickets[i1].Parameters());

				BG_TUInt32 preview = (BG_TUInt32)this.getOption("DCS.Preview");
				// A preview file is set only when DCS.Preview is 2, giving for example lupath +
				// "page.ext".
				if((preview != null) && (preview.intValue() == 2))
				{
					hRuntimeInfo.put("DCS.Preview.File", BG_TURL.LocalToBG_TURL(lupath + tmpoutputname + "." + previewextension)); 
				}

				System.out.println(tmpoutputname);

				System.out.println("Add input files to ticket.");
				infiles = (Vector<BG_TURL>)splitted.elementAt(i1);
				tickets[i1].SetInputs(infiles);

				hRuntimeInfo.put("DCS.InputFiles", infiles);
				hRuntimeInfo.put("DCS.SavedFiles", infiles);
			} 
			catch (Exception e) 
			{
				e.printStackTrace(); 
			}

			System.out.println(tickets[i1].Parameters().toString());
		}

		return tickets;
    }

	/**
	 * Returns whatever the options map's remove returns for the key.
	 */
	public Object removeOption(String key)
	{
		return this.getOptions().remove(key);
	}
    
}
