/*
 * Exports and imports tickets, either as one human-readable serialized map or as a zip handled by
 * server services. For a plain ticket file, convertTicketToMap flattens a ticket into a Hashtable
 * (parameters, output contexts, chains and, for "swft" tickets, the referenced tickets nested
 * recursively). convertMapToTicket rebuilds a ticket from such a map by overlaying the parameters
 * on the task's Default ticket, and installTicket saves it. Zip export runs the Exporter worker,
 * which asks the notification server to zip the tickets. Zip import runs a preflight Importer that
 * uploads the file and calls the StoreAgent with "try", and then, if there are conflicts, a second
 * Importer with "continue" or a "clean" call. The lazily loaded static task-name list and the
 * "ticketexchange.filelocation" system property are shared by all callers.
 */
package com.ralletor.bg.core.server.ui.tgf.ticketexchange;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.notify.server.NTF_IUploadLink;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_ISWFTPPHelper;
import com.ralletor.bg.core.server.ticket.AT_ISWFTPPHelperFactory;
import com.ralletor.bg.core.server.ticket.AT_ITicketExporter;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterGroup;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSwingWorkerProgressDialog;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TActions;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFavoriteTicketModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TSWFTHelperFactory;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketSaveAsDialog2;
import com.ralletor.bg.core.server.ui.tgf.TGF_TApplication;

import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

public class TE_TWorker
implements AT_ITicketExporter
{

	/**
	 * Keys of the exchanged map; export writes them and import reads them back, so both sides must
	 * use the same constants.
	 */
	private static final String sParams ="Params";
	private static final String sPublicParams = "PublicParams";
	private static final String sTaskName = "TaskName";
	private static final String sTicketName = "TicketName";
	private static final String sBSMajorVersion = "BSMajorVersion";
	private static final String sBSBuildNumber = "BSBuildNumber";
	private static final String sDate = "SaveDate";
	private static final String sBSServer = "BSServer";
	private static final String sChain = "Chain";
	private static final String sNotification = "Notification";
	private static final String sOutputContextDefs = "OutputContextsDefs";
	private static final String sOutputContextDefInfos = "OutputContextsDefInfos";

	// lazily filled list of known task names
	private static List<String> sTaskNames;

	/**
	 * RefTics holds the nested maps of tickets referenced by an "swft" ticket; DeviceName is
	 * written only when the ticket has one.
	 */
	private static final String sRefTics = "RefTics";
	private static final String sDeviceName = "DeviceName";

	/**
	 * Stays null when the constructor gets no provider, which makes the stream export a no-op.
	 */
	private AT_ISWFTPPHelperFactory iSWFTHelperFac;

	/**
	 * Runs once at class load, so the "ticketexchange" texts are registered before any
	 * Loc.translate call in this class.
	 */
	static
	{
		Loc.addDatabase("ticketexchange");
	}


	public TE_TWorker(PL_TProxyProvider aProvider)
	{
		if (aProvider != null)
		{
			iSWFTHelperFac = new TGFS_TSWFTHelperFactory(aProvider);
		}
	}

	/**
	 * Uses a null parent, so an exception while gathering referenced tickets is only printed and
	 * the map built so far is still written.
	 */
	@Override
	public void ExportTicket(AT_TTicket aTic, OutputStream aOs)
	throws Exception
	{
		// Nothing is written to aOs without a helper factory, and no exception is raised.
		if (iSWFTHelperFac == null)	return;

		// Shared by the whole recursive conversion: it records each fully resolved referenced name
		// once, so a ticket reached twice, or through a cycle, is serialized only once. 100 is
		// just the initial capacity.
		List<String> trckLst = new ArrayList<String>(100);
		Map<String, Object> sTic = convertTicketToMap(null, aTic, iSWFTHelperFac, trckLst);
		// The map is null when aTic is null or when a referenced ticket could not be converted;
		// then nothing is written.
		if (sTic != null)
		{
			try
			{
				// The caller owns aOs: it is flushed but not closed here.
				BG_THumanReadableOutputStream hros = new BG_THumanReadableOutputStream(aOs);
				hros.WriteObject(sTic);
				aOs.flush();
			}
			catch(Exception e)
			{
				// The exception is rethrown after printing so that the caller still sees the
				// failure.
				e.printStackTrace();
				throw e;
			}
		}
	}


	public static void ExportTicket(Window aParent, AT_TTicket aTicket, PL_TProxyProvider aProvider)
	{
		// The Default ticket is exported under a temporary, time-stamped name.
		String orgName = null;
		String shtName = aTicket.ShortName();
		// For example, a full name ending in "Default" becomes one ending in "Default-" followed
		// by a 14-digit yyyyMMddHHmmss stamp. String.replace changes every occurrence of the short
		// name in the full name.
		if ("Default".equals(shtName))
		{
			orgName = aTicket.Name();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			aTicket.SetName(orgName.replace(shtName, shtName + "-" + formatter.format(new Date())));
		}
		try
		{
			// The suggested file name comes from the renamed short name, so the Default ticket is
			// offered as "Default-<stamp>.zip".
			File file = askFileToExport(aParent, aTicket.ShortName(), ".zip");
			if (file != null)
			{
				doExportTicket(aParent, aTicket, file, aProvider);
			}
		}
		finally
		{
			// The finally block restores the original name even when the dialog or the export
			// throws, so the caller's ticket object is not left renamed.
			if (orgName != null)
			{
				aTicket.SetName(orgName);
			}
		}
	}

	/**
	 * aTickets holds full ticket names and must not be empty, because elementAt(0) supplies the
	 * suggested file name; more than one name switches to the "export multiple" dialog title.
	 */
	public static void ExportTicket(Window aParent, Vector<String> aTickets, PL_TProxyProvider aProvider)
	{
		String shtTktNam = TGFS_TTicket.ShortTicketName(aTickets.elementAt(0));
		File file = askFileToExport(aParent, shtTktNam, ".zip", aTickets.size() != 1);
		if (file == null) return;
		// The Vector itself is passed on; Exporter hands it to ZipTickets as is.
		doExportTicket(aParent, aTickets, file, aProvider);
	}


	/**
	 * Returns the installed full ticket names, or null on cancel or failure; a zip whose conflicts
	 * the user declines gives an empty array. Any file not ending in ".zip" (case-insensitive) is
	 * read locally as a single serialized ticket map.
	 */
	public static String[] ImportTicket(Window aParent, BG_TJFRef aJFRef, AT_ISWFTPPHelperFactory aFac, PL_TProxyProvider aProvider, BG_TUserInfo aUsr)
	{
		String[] rv = null;

		File file = askFileToImport(aParent);
		if (file == null) return null;

		if (file.getName().toLowerCase().endsWith(".zip"))
		{
			rv = importTicketZip(file, aParent, aProvider, aUsr);
			if (rv == null)
			{
				// Shown whenever the zip import yields null, which covers both errors and a run
				// that installed no tickets.
				Msg.warning(aParent, Loc.translate("te.warn.notic"));
			}

			// Called after a zip import whatever its outcome.
			TGFS_TActions.RfrSn();
		}
		else
		{
			Hashtable<String, Object> sTic = readDataFromFile(aParent, file);
			if (sTic == null) return null;
			
			// Any referenced tickets inside the map are already installed by this call, before the
			// user names the main ticket.
			AT_TTicket ticket = convertMapToTicket(sTic, aParent, file);
			if (ticket == null) return null;
			
			String tasknm = (String)sTic.get(sTaskName);
			String tknm = (String)sTic.get(sTicketName);
			// Without a stored name the dialog starts from the localized "untitled" text.
			if (tknm == null) tknm = Loc.translate("te.ticname.untitled");
			TGFS_TTicketSaveAsDialog2 gd = new TGFS_TTicketSaveAsDialog2(aParent, aJFRef, tknm);
			gd.setTitle(Loc.translate("te.tit.givename"));
			gd.SetTaskName(tasknm);

			// v[0] is the new name, or null when the user cancels; v[1] is the chosen BG_TJFRef or
			// null; v[2] is the Boolean "add to favourites" flag.
			Object[] v = gd.Show();
			gd.dispose();
			gd = null;
			String nwnm = (String) v[0];
			if (nwnm != null)
			{
				BG_TJFRef jref = (BG_TJFRef)v[1];
				String jid = (jref == null) ? null : jref.GetJID();
				try
				{
					nwnm = installTicket(ticket, nwnm, jid);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					String t = e.getMessage();
					if (t == null) t = e.toString();
					Msg.error(aParent, Loc.translate("te.err.createticke", t));
					return null;
				}

				if (aProvider != null)
				{
					try
					{
						// An optional companion file has ".sn" appended to the full file name,
						// e.g. "a.tic.sn". Its tree is merged into the config-server resource, and
						// failures are only printed, so the ticket import still counts as done.
						File snfile = new File(file.getParentFile(), file.getName() + ".sn");
						if (snfile.exists())
						{
							BG_TTree tr = (BG_TTree)readObjectFromFile(snfile);

							CFS_TProxy prxy = aProvider.GetConfigServerProxy();
							String pth = "/Resources/tname_user_v010";
							BG_TTree toTree = (BG_TTree)prxy.Get(pth);

							// Children of tr replace same-named children of toTree, and then the
							// whole tree is written back in a single SetAt.
							mergeTrees(tr, toTree);
							prxy.SetAt(pth, toTree);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}

			// Unboxing requires the dialog to put a non-null Boolean in slot 2.
			if ((Boolean) v[2])
			{
				// Add to favs.
				try
				{
					TGFS_TFavoriteTicketModel.GetInstance().AddFavorite(nwnm, null);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					String t = e.getMessage();
					if (t == null) t = e.toString();
					Msg.error(aParent, "tgf.msg.COULD_NOT_ADDFAV", t);
				}
			}

			// rv stays null when the user cancelled naming, so the caller sees nothing imported.
			if (nwnm != null)
			{
				rv = new String[1];
				rv[0] = nwnm;
			}

			TGFS_TActions.RfrSn();
		}

		return rv;
	}

	/**
	 * aTicOrLs is either an AT_TTicket or a Vector of full names. The count in the busy text is
	 * the vector size, e.g. three names give "3", or 1 for a single ticket.
	 */
	private static void doExportTicket(Window aParent, Object aTicOrLs, File aZipFile, PL_TProxyProvider aProvider)
	{
		Exporter zipTask = new Exporter(aTicOrLs, aZipFile, aProvider.GetHost());

		int count = ((aTicOrLs instanceof Vector<?>) ? (((Vector<String>)aTicOrLs).size()) : 1);
		String s = Loc.translate("te.lab.exportbusy", Integer.toString(count));

		BG_TSwingWorkerProgressDialog dlg = new BG_TSwingWorkerProgressDialog(aParent);
		dlg.setSwingWorker(zipTask);
		// Cancelling is disabled, so get() returns only after doInBackground has finished and
		// delivered its table.
		dlg.setCancelSwingWorkerAllowed(false);
		dlg.setTitle(Loc.translate("te.tit.exportbusy"));
		dlg.setMessage(s);
		dlg.getProgressBar().setIndeterminate(true);
		dlg.pack();
		dlg.setLocationRelativeTo(null);

		zipTask.execute();
		dlg.requestVisible();

		Hashtable<String, Object> rvTbl = null;
		try
		{
			// get() blocks this thread until the worker's result is available; if it throws, rvTbl
			// stays null.
			rvTbl = zipTask.get();
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
		
		processExportTicketResults(rvTbl, aParent, aProvider);
	}

	/**
	 * aRvTbl is either the error table built by Exporter (ERROR-MSG plus ERROR-INF or ERROR-EXC)
	 * or the server's reply holding "Report" and "Result".
	 */
	private static void processExportTicketResults(Hashtable<String, Object> aRvTbl, Window aParent, PL_TProxyProvider aProvider)
	{
		String s = (String) aRvTbl.get("ERROR-MSG");
		if (s != null)
		{
			// ERROR-INF present means a message with info text; otherwise the attached exception
			// is shown with the message.
			String s2 = (String)aRvTbl.get("ERROR-INF");
			if (s2 != null)
			{
				// this error does not have an exception attached
				Msg.err(aParent, s, s2);
			}
			else
			{
				// this is an ERROR with an exception attached.
				Throwable t = (Throwable)aRvTbl.get("ERROR-EXC");
				Msg.error(aParent, s, t);
			}
		}
		else
		{
			try 
			{
				// The full server reply is echoed to standard output for diagnosis.
				BG_THumanReadableOutputStream hros = new BG_THumanReadableOutputStream(System.out);
				hros.WriteObject(aRvTbl);
				System.out.flush();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			// Check whether there was an exception at the other side.
			Hashtable<String, Object> report = (Hashtable<String, Object>)aRvTbl.get("Report");
			// An exception inside the report means the server failed even though the call itself
			// returned.
			BG_EException ex = (report == null ? null : (BG_EException)report.get("Exception"));

			if (ex != null)
			{
				String s2 = ex.getMessage();
				if (s2 == null) s2 = "";
				// Strips the class name from the text, e.g. "BG_EException: disk full" becomes ":
				// disk full".
				s2 = s2.replace("BG_EException", "");
				Msg.error(aParent, Loc.translate("te.err.export1", s2), ex);
			}
			else
			{
				// Result is passed as the argument of the info texts; when it is absent no message
				// is shown at all.
				s = (String)aRvTbl.get("Result");
				if (s != null)
				{
					// The zip-file was created.
					// Check remarks
					Hashtable<String, Vector<Vector<String>>> rem = (Hashtable<String, Vector<Vector<String>>>)report.get("Remarks");
					if ((rem != null) && (rem.size() > 0))
					{
						// list task names
						if (sTaskNames == null)
							initializeTaskList(aProvider.GetConfigServerProxy());
						
						List<String> remarkList = new ArrayList<String>(20);
						Enumeration<String> remkeys = rem.keys();
						while (remkeys.hasMoreElements())
						{
							String mk = remkeys.nextElement();
							Vector<Vector<String>> mt = rem.get(mk);
							for (Iterator<Vector<String>> it = mt.iterator() ; it.hasNext() ;)
							{
								String smt = translate(it.next());
								// Each displayed line is the key, three spaces, then the
								// translated remark.
								remarkList.add(mk + "   " + smt);
							}
						}
						Hashtable<String, Object> deps = (Hashtable<String, Object>) report.get("Dependencies");
						Hashtable<String, Object> tckts = (Hashtable<String, Object>) (deps == null ? null : deps.get("Tickets"));
						// Exactly one ticket under Dependencies/Tickets selects the single-ticket
						// wording with its short name; none or several select the multiple
						// wording.
						if ((tckts != null) && (tckts.size() == 1))
						{
							String sti = TGFS_TTicket.ShortTicketName(tckts.keys().nextElement().toString());
							ExportRemarksDialog ard = new ExportRemarksDialog(aParent,
									Loc.translate("te.export.exportone.withwarnings.message", sti),
									Loc.translate("te.export.exportone.withwarnings.info", s),
									remarkList);
							ard.setVisible(true);
						}
						else
						{
							ExportRemarksDialog ard = new ExportRemarksDialog(aParent,
									Loc.translate("te.export.exportmultiple.withwarnings.message"),
									Loc.translate("te.export.exportmultiple.withwarnings.info", s),
									remarkList);
							ard.setVisible(true);
						}
					}
					else
					{
						Hashtable<String, Object> deps = (Hashtable<String, Object>) report.get("Dependencies");
						Hashtable<String, Object> tkts = (Hashtable<String, Object>) (deps == null ? null : deps.get("Tickets"));
						if ((tkts != null) && (tkts.size() == 1))
						{
							String sti = TGFS_TTicket.ShortTicketName(tkts.keys().nextElement().toString());

							Msg.inf(aParent, Loc.translate("te.export.exportone.success.message", sti), Loc.translate("te.export.exportone.success.info", s));
						}
						else
						{
							Msg.inf(aParent, Loc.translate("te.export.exportmultiple.success.message"), Loc.translate("te.export.exportmultiple.success.info", s));
						}
					}
				}
			}
		}
	}


	/**
	 * aTrckLst is shared across the recursion over referenced tickets; aParent decides whether a
	 * failure in that step is shown to the user or only printed.
	 */
	private static Map<String, Object> convertTicketToMap(Window aParent, AT_TTicket aTicket, AT_ISWFTPPHelperFactory aFac, List<String> aTrckLst)
	{
		Map<String, Object> rv = null;
		
		// A null ticket yields null, which callers treat as "nothing to export".
		if (aTicket == null) return rv; // NB: WE tolerate null.
		
		Hashtable<String, Object> ht = aTicket.Parameters();
		Vector<AT_TPublicParameterGroup> publicParams = aTicket.PublicParameters();

		Vector<String> octxdefs = null;
		Hashtable<String, Object> octxdefinfs = null;
		String[] octxd = aTicket.GetOutputContextDefinitions();
		// All definition names are kept; infos are stored only for names with a non-null info, in
		// a table sized to the number of names and created on first use. If no name has info, the
		// key is left out.
		if (octxd != null && octxd.length>0)
		{
			octxdefs = new Vector<String>(Arrays.asList(octxd));
			for (String octxn : octxd)
			{
				Object octxdi = aTicket.GetOutputContextDefinitionInfo(octxn);
				if (octxdi != null)
				{
					// Make the right size.
					if (octxdefinfs == null)
					{
						octxdefinfs = new Hashtable<String, Object>(octxd.length);
					}
					octxdefinfs.put(octxn, octxdi);
				}
			}
		}

		Object notif = aTicket.TicketInfo().get("Notification");

		String tasknm = aTicket.TaskName();
		String tn = aTicket.ShortName();
		
		String devN = aTicket.DeviceName();

		// The initial capacity 5 is only a hint. Hashtable.put throws on null values, so the
		// parameters, public parameters, task name and short name must be non-null here.
		Hashtable<String, Object> rvH = new Hashtable<String, Object>(5);
		rvH.put(sParams, ht);
		rvH.put(sPublicParams, publicParams);
		if (octxdefs != null)
		{
			rvH.put(sOutputContextDefs, octxdefs);
		}
		if (octxdefinfs != null)
		{
			rvH.put(sOutputContextDefInfos, octxdefinfs);
		}
		rvH.put(sTaskName, tasknm);
		rvH.put(sTicketName, tn);
		rvH.put(sDate, new Date());
		// The origin server (system property "bg.server", default "localhost") and build
		// information are recorded with the ticket.
		rvH.put(sBSServer, System.getProperty("bg.server", "localhost"));
		rvH.put(sBSMajorVersion, BG_TBuildInfo.GetMajorVersion());
		rvH.put(sBSBuildNumber, BG_TBuildInfo.GetBuildNumber());
		if (notif != null)
		{
			rvH.put(sNotification, notif);
		}
		if (devN != null)
		{
			rvH.put(sDeviceName, devN);
		}
		
		Hashtable<String, AT_TTicket> oT = null;
		// Chained tickets are stored recursively as nested maps under their chain keys; for them
		// only parameters, task, name and origin are kept.
		if ((oT = aTicket.TicketChain()) != null)
		{
			Hashtable<String,Object> chTik = new Hashtable<String,Object>();
			Set<String> tKeys = oT.keySet();
			for (String tk : tKeys)
			{
				addChainedTicket(chTik,tk,oT.get(tk));
			}
			rvH.put(sChain,chTik);
		}

		// Only "swft" tickets have references, and the helper from aFac resolves them.
		if ("swft".equals(aTicket.TaskName()))
		{
			String sxref = "";
			try
			{
				Vector<Map<String, Object>> xref = null;

				AT_ISWFTPPHelper helper = aFac.MakeSWFTPPHelper();
				helper.setSWFTTicket(aTicket);
				// Only fully resolved names are followed; other entries are skipped silently.
				Vector<String> xtics = helper.ListRefResources();
				if (xtics != null && xtics.size() > 0)
				{
					xref = new Vector<Map<String, Object>>(xtics.size() + 1);
					for (Iterator<String> it = xtics.iterator() ; it.hasNext() ;)
					{
						sxref = it.next();
						if (T_TName.IsFullyResolved(sxref))
						{
							// For example, if A references B and C and B also references C, then C
							// is converted while A's list is walked first, and the later visit is
							// skipped.
							if (aTrckLst.contains(sxref))
							{
								System.out.println("Ticket-Export skipping " + sxref + " : already included (by ref).");
								continue;
							}
							aTrckLst.add(sxref);

							// The referenced ticket is converted with the same factory and
							// tracking list, so its own references nest inside its map.
							AT_TTicket reftkt = TGFS_TTicket.LoadTicket(sxref);
							Map<String, Object> xrMp = convertTicketToMap(aParent, reftkt, aFac, aTrckLst);
							if (xrMp != null)
							{
								xref.addElement(xrMp);
							}
							else
							{
								rvH = null; // failure !
								break;
							}
						}
					}
				}

				if (xref != null && xref.size() > 0)
				{
					rvH.put(sRefTics, xref);
				}

				helper.unsetSWFTTicket();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// With a parent the error is shown and null returned; without one it is only
				// printed and the partial map is returned.
				if (aParent != null)
				{
					Msg.error(aParent, Loc.translate("te.err.expresref", sxref), e);
					rvH = null; // failure !
				}
				else
				{
					e.printStackTrace();
				}
			}
		}

		rv = rvH;
		
		return rv;
	}

	/**
	 * Adds to aTicketChain a reduced map of aTicket (parameters, task, name, origin) and recurses
	 * into its own chain.
	 */
	private static void addChainedTicket(Hashtable<String,Object> aTicketChain, String aTicketKey, AT_TTicket aTicket)
	{
		Hashtable<String, Object> ht = aTicket.Parameters();
		String tasknm = aTicket.TaskName();
		String tn = aTicket.ShortName();

		Hashtable<String, Object> rvH = new Hashtable<String, Object>(7);
		rvH.put(sParams, ht);
		rvH.put(sTaskName, tasknm);
		rvH.put(sTicketName, tn);
		rvH.put(sDate, new Date());
		rvH.put(sBSServer, System.getProperty("bg.server", "localhost"));
		rvH.put(sBSMajorVersion, BG_TBuildInfo.GetMajorVersion());
		rvH.put(sBSBuildNumber, BG_TBuildInfo.GetBuildNumber());
		
		Hashtable<String,AT_TTicket> oT;
		if ((oT = aTicket.TicketChain()) != null)
		{
			Hashtable<String,Object> chTik = new Hashtable<String,Object>();
			Set<String> tKeys = oT.keySet();
			for (String tk : tKeys)
			{
				addChainedTicket(chTik,tk,oT.get(tk));
			}
			rvH.put(sChain,chTik);
		}
		
		aTicketChain.put(aTicketKey, rvH);
	}

	/**
	 * TaskName and Params are required: tryGet throws when they are missing, and the user gets the
	 * file-contents error. PublicParams, output contexts, Notification, DeviceName, Chain and
	 * RefTics are optional.
	 */
	private static AT_TTicket convertMapToTicket(Hashtable<String, Object> aVal, Window aParent, File aFile)
	{
		AT_TTicket rv;
		
		String taskN = null;
		Hashtable<String, Object> params = null;

		Object tnm1 = null;

		Vector<AT_TPublicParameterGroup> publicParams = null;
		Vector<String> octxdefs = null;
		Hashtable<String, Object> octxdefinfs = null;

		try
		{
			// A present key with a non-String value also fails here, through a ClassCastException
			// caught by the same handler.
			taskN = (String) tryGet(sTaskName, aVal);
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			Msg.error(aParent, Loc.translate("te.err.filecontents", aFile.getName()));
			return null;
		}

		try
		{
			params = (Hashtable<String, Object>) tryGet(sParams, aVal);
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			Msg.error(aParent, Loc.translate("te.err.filecontents", aFile.getName()));
			return null;
		}

		try
		{
			if (aVal.containsKey(sPublicParams))
			{
				tnm1 = aVal.get(sPublicParams);
				// The generic cast is unchecked; only a value that is not a Vector at all fails
				// here.
				publicParams = (Vector<AT_TPublicParameterGroup>) tnm1;
			}
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			Msg.error(aParent, Loc.translate("te.err.filecontents", aFile.getName()));
			return null;
		}

		try
		{
			if (aVal.containsKey(sOutputContextDefs))
			{
				tnm1 = aVal.get(sOutputContextDefs);
				octxdefs = (Vector<String>) tnm1;
			}
			if (aVal.containsKey(sOutputContextDefInfos))
			{
				tnm1 = aVal.get(sOutputContextDefInfos);
				octxdefinfs = (Hashtable<String, Object>) tnm1;
			}
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			Msg.error(aParent, Loc.translate("te.err.filecontents", aFile.getName()));
			return null;
		}

		try
		{
			// Starts from the task's Default ticket with its parameters replaced; see
			// createTicket.
			rv = createTicket(taskN, params);
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			String t = e1.getMessage();
			if (t == null) t = e1.toString();
			Msg.error(aParent, Loc.translate("te.err.createticke", t));
			return null;
		}

		if (publicParams != null)
		{
			rv.SetPublicParameters(publicParams);
		}
		if (octxdefs != null)
		{
			rv.SetOutputContextDefinitions(octxdefs.toArray(new String[octxdefs.size()]));
		}
		if (octxdefinfs != null)
		{
			Set<Map.Entry<String, Object>> entries = octxdefinfs.entrySet();
			for (Map.Entry<String, Object> entry : entries)
			{
				rv.SetOutputContextDefinitionInfo(entry.getKey(), entry.getValue());
			}
		}

		tnm1 = aVal.get(sNotification);
		if (tnm1 != null)
		{
			rv.TicketInfo().put("Notification", tnm1);
		}

		tnm1 = aVal.get(sDeviceName);
		// The instanceof test also skips a missing value.
		if (tnm1 instanceof String)
		{
			rv.SetDeviceName((String) tnm1);
		}

		Hashtable<String,Object> chain = (Hashtable<String,Object>) aVal.get(sChain);
		if (chain != null)
		{
			addTicketChain(rv,chain);
		}
		
		// Install the referenced tickets.
		tnm1 = aVal.get(sRefTics);
		if (tnm1 instanceof Vector)
		{
			String refName = "";
			try
			{
				@SuppressWarnings("unchecked")
				Vector<Hashtable> tcks = (Vector<Hashtable>)tnm1;
				for (Hashtable<String, Object> tk : tcks)
				{
					AT_TTicket art = convertMapToTicket(tk, aParent, aFile);
					if (art != null)
					{
						refName = (String) tk.get(sTicketName);
						installTicket(art, refName, null);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Msg.error(aParent, Loc.translate("te.err.impresref", refName), e);
				return null;
			}
		}

		return rv;
	}

	/**
	 * Rebuilds a chain from nested maps, recursing into inner chains. An entry whose map fails is
	 * printed and left out, so the main ticket can end up with a shorter chain.
	 */
	private static void addTicketChain(AT_TTicket aMain, Hashtable<String, Object> aTicketChain)
	{
		Object val;
		
		Hashtable<String,AT_TTicket> chain = new Hashtable<String,AT_TTicket>();
		
		Set<String> ks = aTicketChain.keySet();
		for (String k : ks)
		{
			val = aTicketChain.get(k);
			
			AT_TTicket tick = null;
			try
			{
				tick = createTicket((String) tryGet(sTaskName, (Hashtable<String, Object>) val), (Hashtable<String, Object>) tryGet(sParams, (Hashtable<String, Object>) val));
				if (((Hashtable<String, Object>) val).containsKey(sChain))
				{
					addTicketChain(tick,(Hashtable<String, Object>)((Hashtable<String, Object>)val).get(sChain));
				}
				
				chain.put(k, tick);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		aMain.SetTicketChain(chain);
	}
	
	/**
	 * Returns the full name even when nothing is saved.
	 */
	private static String installTicket(AT_TTicket aTicket, String aName, String aJID)
	throws Exception
	{
		String fn = makeFullTicketName(aTicket.TaskName(), aName, aJID);
		// The local Default ticket is not overwritten.
		if (aJID != null || !"Default".equalsIgnoreCase(aName))
		{
			TGFS_TTicket.SaveTicket(aTicket, fn);
		}
		return fn;
	}

	/**
	 * Loads the task's Default ticket and replaces its parameters. If that fails, a replacement
	 * from whenDefaultTicketIsMissing is used, and the original exception is rethrown only when no
	 * replacement exists.
	 */
	private static AT_TTicket createTicket(String aTN, Hashtable<String, Object> aPr)
	throws Exception
	{
		AT_TTicket rv = null;

		try
		{
			String tn = makeFullTicketName(aTN, "Default", null);
			rv = TGFS_TTicket.LoadTicket(tn);
			rv.SetParameters(aPr);
		}
		catch (Exception e)
		{
			rv = whenDefaultTicketIsMissing(aTN);
			if (rv == null) throw e;
			else e.printStackTrace(); // If there is an alternative, the exception is not propagated.
		}
		
		return rv;
	}

	/**
	 * For a deprecated application, reads the replacement task name from the "Repl" child of its
	 * deprecation node and loads that task's Default ticket. Returns null when there is no
	 * application, it is not deprecated, or any step throws.
	 */
	private static AT_TTicket whenDefaultTicketIsMissing(String aTN)
	{
		AT_TTicket rv = null;
		
		try
		{
			TGF_TApplication app = TGFS_TActions.GetApplication(aTN);
			if (app != null)
			{
				if (app.IsDeprecated())
				{
					String tn = (String) app.GetDeprecated().GetDataOfChild("Repl", 47);
					rv = TGFS_TTicket.LoadTicket(makeFullTicketName(tn, "Default", null));
					
					// For this task the replacement ticket is attached as chain "*" of the
					// SelectFile Default ticket, which is returned in its place.
					if (aTN.equals("DeleteFileTask")) // Special case
					{
						AT_TTicket nnull = TGFS_TTicket.LoadTicket(makeFullTicketName("SelectFile", "Default", null));
						nnull.AddChain("*", rv);
						rv = nnull;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return rv;
	}
	
	private static String makeFullTicketName(String aTN, String aTicket, String aJID)
	{
		String rv = aTicket;

		if (aTN != null)
		{
			rv = aTN + "/" + aTicket;
		}
		if (aJID != null)
		{
			rv = "jft://" + aJID + "/" + rv;
		}

		return rv;
	}

	/**
	 * aParent is cast to Frame when it is not a Dialog, so it must be one of the two. The chosen
	 * directory is stored in the same property that the export dialog reads.
	 */
	private static File askFileToImport(Window aParent)
	{
		FileDialog fd = null;
		if (aParent instanceof Dialog)
		{
			fd = new FileDialog((Dialog) aParent, Loc.translate("te.tit.import"), FileDialog.LOAD);
		}
		else
		{
			fd = new FileDialog((Frame) aParent, Loc.translate("te.tit.import"), FileDialog.LOAD);
		}
		try
		{
			// Uses the last directory from either dialog, or the dialog's own default when the
			// property is unset.
			String dir = System.getProperty("ticketexchange.filelocation", fd.getDirectory());
			fd.setDirectory(dir);
		}
		catch (Exception e11)
		{
			e11.printStackTrace();
		}

		fd.setFilenameFilter(new TicketFilenameFilter());
		fd.setModal(true);
		fd.setVisible(true);

		// A null file means the user cancelled.
		String nwnm = fd.getFile();

		if (nwnm == null)
		{
			return null;
		}

		try
		{
			String dir = fd.getDirectory();
			// Remembered process-wide, so the next import or export dialog opens there.
			System.setProperty("ticketexchange.filelocation", dir);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		String fullfile = fd.getDirectory();
		File f = new File(fullfile, nwnm);
		return f;
	}

	private static File askFileToExport(Window aParent, String aInitVal, String aFileExt)
	{
		return askFileToExport(aParent, aInitVal, aFileExt, false);
	}

	/**
	 * Suggests aInitVal plus the extension and appends the extension when the chosen name lacks
	 * it. The check is case-sensitive: "report" becomes "report.zip", and "report.ZIP" becomes
	 * "report.ZIP.zip".
	 */
	private static File askFileToExport(Window aParent, String aInitVal, String aFileExt, boolean aMulti)
	{
		FileDialog fd = null;
		if (aParent instanceof Dialog)
		{
			fd = new FileDialog(
					(Dialog) aParent,
					aMulti ? Loc.translate("te.tit.exportmultiple") : Loc.translate("te.tit.exportone"),
					FileDialog.SAVE);
		}
		else
		{
			fd = new FileDialog(
					(Frame) aParent,
					aMulti ? Loc.translate("te.tit.exportmultiple") : Loc.translate("te.tit.exportone"),
					FileDialog.SAVE);
		}
		try
		{
			String dr = System.getProperty("ticketexchange.filelocation", fd.getDirectory());
			fd.setDirectory(dr);
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}

		fd.setFile(aInitVal + aFileExt);
		fd.setModal(true);
		fd.setVisible(true);

		String nuNm = fd.getFile();
		if (nuNm == null) return null;

		try
		{
			String dr = fd.getDirectory();
			System.setProperty("ticketexchange.filelocation", dr);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (!nuNm.endsWith(aFileExt))
		{
			nuNm += aFileExt;
		}
		String fullfile = fd.getDirectory();
		File f = new File(fullfile, nuNm);
		return f;
	}

	/**
	 * Accepts names ending in ".tic" or ".zip" in any letter case; null names are rejected.
	 */
	private static class TicketFilenameFilter
	implements FilenameFilter
	{
		@Override
		public boolean accept(File aFile, String aNm)
		{
			boolean rv = false;

			if (aNm == null)
			{
				rv = false;
			}
			else if (aNm.toLowerCase().endsWith(".tic"))
			{
				rv = true;
			}
			else if (aNm.toLowerCase().endsWith(".zip"))
			{
				rv = true;
			}

			return rv;
		}
	}

	/**
	 * Read errors propagate to the caller, while errors while closing are only printed, so they
	 * never hide the result or the first exception.
	 */
	private static Object readObjectFromFile(File aFile)
	throws Exception
	{
		Object rv = null;

		FileInputStream is = null;
		try
		{
			is = new FileInputStream(aFile);
			BG_THumanReadableInputStream hris = new BG_THumanReadableInputStream(is);
			rv = hris.ReadObject();
		}
		finally
		{
			try
			{
				if (is != null)
				{
					is.close();
					is = null;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return rv;
	}

	/**
	 * On a read failure it shows the message and returns null; the caller then stops the import.
	 */
	@SuppressWarnings("unchecked")
	private static Hashtable<String,Object> readDataFromFile(Window aParent, File aFile)
	{
		Object rv = null;

		try
		{
			rv = readObjectFromFile(aFile);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			String t = e.getMessage();
			if (t == null) t = e.toString();
			Msg.error(aParent, Loc.translate("te.err.readfile", t));
			return null;
		}

		return (Hashtable<String,Object>)rv;
	}

	/**
	 * Checks containsKey rather than testing get for null. A missing key throws with the text
	 * "te.err.filecontents", and callers map that to the file-contents error.
	 */
	private static <K,V>V tryGet(K aKey,  Map<K,V> aMap)
	throws Exception
	{
		if (aMap.containsKey(aKey))
		{
			return aMap.get(aKey);
		}
		throw new Exception("te.err.filecontents");
	}


	/**
	 * Merges the children of aFrom into aTo; existing children are replaced.
	 * 
	 * @return int rv[2] rv[0] = # nodes added, rv[1] = # nodes replaced.
	 */
	private static int[] mergeTrees(BG_TTree aFrom, BG_TTree aTo)
	{
		int[] rv = new int[2];

		String[] frnds = aFrom.GetChildrenList();
		for (int i = 0; i < frnds.length; i++)
		{
			BG_TTree frChld = aFrom.GetChild(frnds[i]);
			// Remove returns the old child, which tells replaced from added. For example, from
			// {a,b} into {b,c} gives {1,1}: a is added, b replaced, and c left as is.
			BG_TTree exSub = aTo.Remove(frnds[i]);
			aTo.Add(frnds[i], frChld);
			if (exSub != null)
			{
				rv[1]++;
			}
			else
			{
				rv[0]++;
			}
		}

		return rv;
	}

	/**
	 * Runs the preflight import, optionally shows the conflicts dialog, and then runs a
	 * continuation or cleanup. It returns the imported names, an empty array when the user
	 * declines, or null on error or when nothing was imported.
	 */
	private static String[] importTicketZip(File aZip, Window aParent, PL_TProxyProvider aProvider, BG_TUserInfo aUsr)
	{
		String[] rv = null;
		//array holding all the tickets found inside a zip file
		Vector<String> ticks = null;
		// The preflight importer uploads the zip and makes the "try" call.
		Importer zipTask = new Importer(aZip, aProvider.GetHost());
		zipTask.setUser(aUsr);

		BG_TSwingWorkerProgressDialog dlg = new BG_TSwingWorkerProgressDialog(aParent);
		dlg.setSwingWorker(zipTask);
		dlg.setCancelSwingWorkerAllowed(false);
		dlg.setTitle(Loc.translate("te.tit.importbusy"));
		dlg.setMessage(Loc.translate("te.lab.importbusy"));
		dlg.getProgressBar().setIndeterminate(true);
		dlg.setStage(Loc.translate("te.stage.processing", aZip.getName()));
		dlg.pack();
		dlg.setLocationRelativeTo(null);

		zipTask.execute();
		dlg.requestVisible();

		Hashtable<String, Object> rvTbl = null;
		try
		{
			//line waits until do in background (tasks code) returns some value
			rvTbl = zipTask.get();
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}

		// Same error-table layout as export: ERROR-INF selects the message with info text,
		// otherwise the attached exception is shown.
		String s = (String) rvTbl.get("ERROR-MSG");
		if (s != null)
		{
			String s2 = (String)rvTbl.get("ERROR-INF");
			if (s2 != null)
			{
				// this error does not have an exception attached
				Msg.err(aParent, s, s2);
			}
			else
			{
				// this is an ERROR with an exception attached.
				Throwable t = (Throwable)rvTbl.get("ERROR-EXC");
				Msg.error(aParent, s, t);
			}
		}
		else
		{
			try
			{
				try
				{
					BG_THumanReadableOutputStream hros = new BG_THumanReadableOutputStream(System.out);
					hros.WriteObject(rvTbl);
					System.out.flush();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				// Conflicts present means the user decides. Accepting starts a "continue" importer
				// that reuses the first one's upload URL and connection and passes TempFolder back
				// as P3; declining sends "clean" for that folder and returns an empty array.
				Vector<Hashtable<String, Object>> confl = (Vector<Hashtable<String, Object>>)rvTbl.get("Conflicts");
				if (confl != null)
				{

					Object tempFolD = rvTbl.get("TempFolder");

					// Loaded before the conflicts dialog is shown if it is still unset.
					if (sTaskNames == null)	initializeTaskList(aProvider.GetConfigServerProxy());
					TE_TImportConflictsDialog confDia = new TE_TImportConflictsDialog(aParent, aZip, confl);
					confDia.setVisible(true);
					if (confDia.canImport())
					{
						Importer secondZipTask = new Importer(zipTask, tempFolD);
						secondZipTask.setUser(aUsr);

						dlg = new BG_TSwingWorkerProgressDialog(aParent);
						dlg.setSwingWorker(secondZipTask);
						dlg.setCancelSwingWorkerAllowed(false);
						dlg.setTitle(Loc.translate("te.tit.importbusy"));
						dlg.setMessage(Loc.translate("te.lab.importbusy"));
						dlg.setStage(Loc.translate("te.stage.processing", aZip.getName()));
						dlg.getProgressBar().setIndeterminate(true);
						dlg.pack();
						dlg.setLocationRelativeTo(null);

						secondZipTask.execute();
						dlg.requestVisible();

						Hashtable<String, Object> secRvTbl = null;
						try
						{
							secRvTbl = secondZipTask.get();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						
						s = (String) secRvTbl.get("ERROR-MSG");
						if (s != null)
						{
							String s2 = (String)secRvTbl.get("ERROR-INF");
							if (s2 != null)
							{
								// this error does not have an exception attached
								Msg.err(aParent, s, s2);
							}
							else
							{
								// this is an ERROR with an exception attached.
								Throwable t = (Throwable)secRvTbl.get("ERROR-EXC");
								Msg.error(aParent, s, t);
							}
						}
						else //no error
						{
							ticks = (Vector<String>) secRvTbl.get("ImportedTickets");
						}
					}
					else
					{
						// A failure here reaches the outer catch, which shows the import error and
						// sets ticks to null.
						zipTask.cleanUnzippedData(tempFolD);
						rv = new String[0];
					}

				}
				else
				{
					// No conflicts: the tickets were imported in one pass.
					ticks = (Vector<String>) rvTbl.get("ImportedTickets");
				}

			}
			catch (Exception e1)
			{
				e1.printStackTrace();
				Msg.error(aParent, Loc.translate("te.err.import1"), e1);
				ticks = null;
			}
		}

		// The second importer copied this connection reference, so disposing the first closes the
		// connection both of them used.
		zipTask.dispose();
		zipTask = null;
		
		// A missing or empty list leaves rv as it was: null, or the empty array from the declined
		// branch.
		if (ticks != null && ticks.size() > 0)
		{
			rv = new String[ticks.size()];
			ticks.toArray(rv);
		}
		
		return rv;
	}

	/**
	 * Fills the static list from the keys at "Tasks/Instances". If KeysAt throws, the list stays
	 * unset and the next call tries again.
	 */
	private static void initializeTaskList(CFS_TProxy aProxy)
	{
		if (sTaskNames == null)
		{
			try
			{
				BG_TList ls = aProxy.KeysAt("Tasks/Instances");
				sTaskNames = new ArrayList<String>(ls.size());
				for (Enumeration<String> lsenum = ls.elements() ; lsenum.hasMoreElements() ;)
				{
					String taNm = lsenum.nextElement();
					sTaskNames.add(taNm);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * The first element is the translation key and the rest are arguments; arguments that are
	 * known task names are translated too. For example ["k", "TaskA", "x"] becomes
	 * Loc.translate("k", [translate("TaskA"), "x"]). The list must be loaded and the vector must
	 * not be empty.
	 */
	private static String translate(Vector<String> aMsg)
	{
		Object[] sbs = new Object[aMsg.size() - 1];
		Enumeration<String> en = aMsg.elements();
		en.nextElement(); // first one is TL key.
		int k = 0;
		String was = null;
		while (en.hasMoreElements())
		{
			was = en.nextElement();
			sbs[k++] = (sTaskNames.contains(was) ? Loc.translate(was) : was);
		}

		return Loc.translate(aMsg.elementAt(0), sbs);
	}

	/**
	 * Runs the server-side zip export off the event thread and returns the reply table, or an
	 * error table in the layout read by processExportTicketResults.
	 */
	private static class Exporter
	extends SwingWorker<Hashtable<String, Object>, Object>
	{
		private String iHost;
		private Object iTicketOrTickets;
		private File iFile;

		public Exporter(Object aTicOrTics, File aFile, String aHost)
		{
			iTicketOrTickets = aTicOrTics;
			iFile = aFile;
			iHost = aHost;
		}

		@Override
		public Hashtable<String, Object> doInBackground()
		{
			Hashtable<String, Object> rv = null;

			NTF_TProxy prox = null;
			try
			{
				prox = new NTF_TProxy(iHost);
				// Passes the ticket object or the name vector, together with the target file, to
				// the notification server.
				rv = prox.ZipTickets(iTicketOrTickets, iFile);
			}
			catch(Exception e)
			{
				e.printStackTrace();

				String serr = e.getMessage();
				if (serr == null) serr = "";
				// Strips the class name from the message before it goes into the localized text.
				serr = serr.replace("BG_EException","");
				
				rv = new Hashtable<String, Object>(4);
				rv.put("ERROR-MSG",	Loc.translate("te.err.export1", serr));
				rv.put("ERROR-EXC", e);
			}
			finally
			{
				// The proxy's connection is cancelled on success and on failure alike.
				if (prox != null) prox.CancelConnection();
			}
			
			return rv;
		}

	}

	/**
	 * Remembers the last Throwable sent as an update argument, whether on its own or inside an
	 * Object[]. Later ones overwrite earlier ones, and other arguments are ignored.
	 */
	private static class SimpleDownloadMonitor
	implements Observer
	{
		private Throwable iLastExc;

		public SimpleDownloadMonitor()
		{
		}


		@Override
		public void update(Observable obs, Object arg)
		{
			if (arg instanceof Throwable)
			{
				iLastExc = (Throwable)arg;
			}
			else if (arg instanceof Object[])
			{
				Object[] oarg = (Object[])arg;
				for (int i = 0 ; i < oarg.length ; i++)
				{
					if (oarg[i] instanceof Throwable)
					{
						iLastExc = (Throwable)oarg[i];
					}
				}
			}
		}

		Throwable getLastException()
		{
			return iLastExc;
		}

	}

	/**
	 * Preflight mode uploads the zip and sends "try"; continuation mode sends "continue" with P3.
	 * Both return the StoreAgent reply, or an error table with ERROR-MSG, an optional ERROR-INF
	 * and ERROR-EXC.
	 */
	private static class Importer
	extends SwingWorker<Hashtable<String, Object>, Object>
	{
		private boolean iPreflight; // Preflight only.
		private File iZipFile;
		private String iHost;
		private BGM_TClient iProxy;
		private BG_TURL iUrl;
		private Object iP3;
		private BG_TUserInfo iUsr;

		public Importer(File aZip, String aHost)
		{
			iPreflight = true;
			iZipFile = aZip;
			iHost = aHost;
		}
		/**
		 * Copies the file, host, upload URL and connection from the preflight importer; the user
		 * is not copied, so the caller must call setUser again.
		 */
		public Importer(Importer aOther, Object aP3)
		{
			iPreflight = false;
			iZipFile = aOther.iZipFile;
			iHost = aOther.iHost;
			iProxy = aOther.iProxy;
			iUrl = aOther.iUrl;
			iP3 = aP3;
		}
		
		public void setUser(BG_TUserInfo aUsr)
		{
			iUsr = aUsr;
		}
		
		public void dispose()
		{
			if (iProxy != null)
			{
				iProxy.CancelConnection();
				iProxy = null;
			}
		}
		
		@Override
		public Hashtable<String, Object> doInBackground()
		{
			Hashtable<String, Object> rv = null;

			if (iPreflight)
			{
				try
				{
					// The upload folder URL is kept because getRpcCall builds P2 from it.
					iUrl = uploadZipFile();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					rv = new Hashtable<String, Object>(4);
					rv.put("ERROR-MSG",	Loc.translate("te.err.import1"));
					rv.put("ERROR-EXC", e);
					return rv;
				}

				try
				{
					if (iProxy == null)
					{
						iProxy = new BGM_TClient(iHost, "StoreAgent");
					}
					Hashtable<String, Object> msg = getRpcCall("try");
					// 4 * 60 * 1000 = 240000, passed as the first argument of the RPC.
					final int randomWait = 4 * 60 * 1000;
					rv = (Hashtable<String, Object>)iProxy.RPC(randomWait, msg);
				}
				catch (BG_EException e)
				{
					e.printStackTrace();
					rv = null;
					String inf = null;
					// A version mismatch adds an info text, which makes the caller use the
					// message-with-info form instead of the exception form.
					if ("STAG_EVersionMismatch".equals(e.GetSubClassName()))
					{
						inf = Loc.translate("te.info.versionmismatch");
					}
					rv = new Hashtable<String, Object>(4);
					rv.put("ERROR-MSG",	Loc.translate("te.err.import1"));
					if (inf != null)
					{
						rv.put("ERROR-INF",	inf);
					}
					rv.put("ERROR-EXC", e);
					return rv;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					rv = null;
					rv = new Hashtable<String, Object>();
					rv.put("ERROR-MSG",	Loc.translate("te.err.import1"));
					rv.put("ERROR-EXC", e);
					return rv;
				}
			}
			else // == continue
			{
				try
				{
					if (iProxy == null)
					{
						iProxy = new BGM_TClient(iHost, "StoreAgent");
					}
					Hashtable<String, Object> msg = getRpcCall("continue");
					msg.put("P3", iP3);
					final int randomWait = 4 * 60 * 1000;
					rv = (Hashtable<String, Object>)iProxy.RPC(randomWait, msg);
				}
				catch (BG_EException e)
				{
					e.printStackTrace();
					rv = null;
					String inf = null;
					if ("STAG_EVersionMismatch".equals(e.GetSubClassName()))
					{
						inf = Loc.translate("te.info.versionmismatch");
					}
					rv = new Hashtable<String, Object>(4);
					rv.put("ERROR-MSG",	Loc.translate("te.err.import1"));
					if (inf != null)
					{
						rv.put("ERROR-INF",	inf);
					}
					rv.put("ERROR-EXC", e);
					return rv;
				}
				catch (Exception e)
				{
					e.printStackTrace();

					rv = new Hashtable<String, Object>(4);
					rv.put("ERROR-MSG",	Loc.translate("te.err.import1"));
					rv.put("ERROR-EXC", e);
					return rv;
				}
			}

			return rv;
		}

		/**
		 * M is always "import"; P1 is the phase ("try", "continue" or "clean"). P2 points at the
		 * zip's name inside the upload folder when one is known, and U is the user when set.
		 * Callers add P3.
		 */
		private Hashtable<String, Object> getRpcCall(String aP1)
		throws Exception
		{
			Hashtable<String, Object> rv = new Hashtable<String, Object>(5);

			rv.put("M", "import");
			rv.put("P1", aP1);
			if (iUrl != null)
			{
				rv.put("P2", new BG_TURL(iUrl, iZipFile.getName()));
			}
			if (iUsr != null)
			{
				rv.put("U", iUsr);
			}

			return rv;
		}

		/**
		 * Runs synchronously on the calling thread, and 2 * 60 * 1000 = 120000 is passed as the
		 * RPC's first argument.
		 */
		private void cleanUnzippedData(Object aTempFolder)
		throws Exception
		{
			Hashtable<String, Object> msg2 = getRpcCall("clean");
			if (iProxy == null)
			{
				iProxy = new BGM_TClient(iHost, "StoreAgent");
			}

			msg2.put("P3", aTempFolder);
			final int randomWait3 = 2 * 60 * 1000;
			iProxy.RPC(randomWait3, msg2);
			
		}

		/**
		 * Asks the notification server for an upload folder, opens an upload link watched by the
		 * monitor, pushes the zip and closes the link. The monitor is checked after the link is
		 * created and again after closing, and a recorded Throwable becomes the cause of the
		 * thrown exception.
		 */
		private BG_TURL uploadZipFile()
		throws Exception
		{
			BG_TURL rv = null;
			
			NTF_TProxy prox = null;
			try
			{
				prox = new NTF_TProxy(iHost);
				rv = prox.ImportUploadFolder();
				SimpleDownloadMonitor dlmon = new SimpleDownloadMonitor();
				NTF_IUploadLink uplink = prox.GetUploadLink(dlmon);
				if (dlmon.getLastException() != null)
				{
					throw new Exception("Problem establishing an upload link.", dlmon.getLastException());
				}
				
				uplink.PushFile(iZipFile, rv);

				uplink.Close();
				if (dlmon.getLastException() != null)
				{
					throw new Exception("Problem uploading " + iZipFile + " towards " + iHost + " at " + rv, dlmon.getLastException());
				}
			}
			finally
			{
				if (prox != null)
				{
					prox.CancelConnection();
					prox = null;
				}
			}

			return rv;
		}
	}
	/**
	 * A resizable warning alert that lists the remarks in a scrolling list and shows the Yes
	 * button; the caller makes it visible.
	 */
	private static class ExportRemarksDialog extends BG_TAlertDialog
	{
		public ExportRemarksDialog(Window aOwner, String aMessage, String aInfo, List<String> aRemarks)
		{
			super(aOwner);

			setResizable(true);
			setTitle(Loc.translate("te.tit.exportwarn"));
			setIcon(UIManager.getIcon("OptionPane.warningIcon"));
			setMessage(aMessage);
			setInfo(aInfo);

			DefaultListModel<String> model = new DefaultListModel<String>();
			for (String s : aRemarks)
			{
				model.addElement(s);
			}

			JList<String> rmrks = new JList<String>(model);
			BG_TScrollPane scrollPane = new BG_TScrollPane(rmrks);
			setOptionalContent(scrollPane);
			getYesButton().setVisible(true);

			pack();
			setLocationRelativeTo(null);
		}
	}
}
