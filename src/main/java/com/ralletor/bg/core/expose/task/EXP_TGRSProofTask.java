/*
 * Prepares the parameters of a proofing job's "merge" sequence step, runs the inherited GRS task,
 * and then puts most of the changed parameters back. Execute first checks each input's selected
 * inks against the color management service. Unregistered inks, unlicensed PantoneLIVE inks and
 * PantoneLIVE inks missing from the database abort the task with result 2. It then rewrites the
 * shared params Hashtable in place from the config server: on-top ink grouping, driver copy count,
 * output path, resolution, a MergeParameters bundle and optional fit-to-paper scaling. The fit
 * scaling comes from calcscalingsandrot, which uses EFI workflow margins and file-server image
 * sizes. extractFileName separately fills an empty FileName with a pattern chosen by page count.
 */
package com.ralletor.bg.core.expose.task;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.frip.utils.flexproofer.EFIConnect.javaproxy.EFIConnect_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Proof task whose Execute wraps the parent task's Execute with parameter preparation before the
 * call and restoration after it.
 */
public class EXP_TGRSProofTask extends EXP_TGRSTask {

	/**
	 * Keys into the merge parameters and names of config-server nodes or values, used when the
	 * copy count is taken from a Windows printer driver configuration.
	 */
	public static String sNrCopies = "NrCopies";
	public static String sFromDriver = "FromDriver";
	public static String sOutputType = "OutputType";
	public static String sWindowsPrinter = "Windows Printer";
	public static String sConfig = "Conf";
	public static String sDriverNrCopies = "Driver Nr Copies";

	/**
	 * Strips catchable properties from args, reads the server name from the bgm.servername system
	 * property, and caps worker threads at the task.maxthreads property or 5 before handing
	 * control to the task wrapper.
	 */
	public static void main(String[] args) {
		args = PropertyCatcher.CatchProperties(args);
		String arg1 = System.getProperty("bgm.servername");

		TW_TTask.SetMaxWorkerThreads(Integer.getInteger("task.maxthreads", 5));
		TW_TTask.Init(args, EXP_TGRSProofTask.class.getName(), arg1, true, 60000);
	}

	/**
	 * Holds the NrCopies value saved before the driver's copy count replaces it; -1 means there is
	 * nothing to restore after the parent runs.
	 */
	private int iOldCopies;

	@Override
	public int Execute(AT_TTicket aTicket) throws Exception {
		CMS_TProxy theCMS = null;
		int theResult;
		BG_TUInt32 compo;
		Object OnTopOfAll = null;
		Object theOldInkSelection;
		Vector theNewInkSelection;

		// params is the live table of the "merge" step, so every put below is seen by
		// super.Execute and persists in the ticket afterwards.
		Hashtable params = FindSeqStep(aTicket.SequenceTickets(), "merge")
		.Parameters();

		try {
			// Find unregistered inks you might have
			theCMS = new CMS_TProxy(BGServerHost());

			// The first exception from any input's check stops the loop for all inputs; the
			// finally block closes the CMS connection on both the success and the failure path.
			for (BG_TURL input : aTicket.Inputs()) {
				checkUnregisteredInks(params, input, theCMS);

				// Now check for PantoneLIVE inks
				checkPantoneLIVEInks(params, input, theCMS);
			}
		} catch (Exception e) {
			// The exception text built by the ink checks becomes the logged message and the
			// user-visible ERROR message.
			String message = e.getMessage();
			Log(message);
			AddMessage("ERROR", message);
			return 2;
		} finally {
			// Close CMS
			if (theCMS != null)
				theCMS.CancelConnection();
		}

		// We want onl ONE ticket
		compo = ((BG_TUInt32) params.get("Composite"));
		// Composite must be present as a BG_TUInt32, because compo.intValue() is called
		// unconditionally here and again after the parent runs.
		OnTopOfAll = params.get("OnTopOfAll");
		// For a separated job with on-top inks, each ink is paired with all on-top inks and
		// Composite is forced to 1. For example, InkSelection [[C, M]] with OnTopOfAll [W] becomes
		// [[C, W], [M, W]].
		if (compo.intValue() == 0 && OnTopOfAll != null)
		{
			if ((Vector) OnTopOfAll != null && ((Vector)OnTopOfAll).size() > 0)
			{
				theOldInkSelection = (Vector) params.get("InkSelection");
				theNewInkSelection = makenewinksdict((Vector)theOldInkSelection, (Vector)OnTopOfAll);
				// The original selection is parked under OldInkSelection so it can be put back
				// after super.Execute.
				params.put("OldInkSelection", theOldInkSelection);
				params.put("InkSelection", theNewInkSelection);
				params.put("Composite", new BG_TUInt32(1));
			}
		}

		//For MDB, they sep on sep film option must be the same as the 'ink on sep film from proofdata'
		//in the JDFMDBMerge this is not the case.
		params.put("SepsOnSeparateFilms",params.get("InksOnSeparateFilms"));

		// Reset on every Execute so a value saved by an earlier ticket is never restored into this
		// one.
		iOldCopies = -1;
		// If not set, default to false
		try {
			CFS_TProxy cproxy = GetCFSProxy();
			// A missing FromDriver is stored as false. When it is true, the configuration's
			// OutputType must equal "Windows Printer" or the task stops with 2. Otherwise NrCopies
			// is saved and replaced by the driver count: a config value "3" with NrCopies 1 gives
			// NrCopies 3 and iOldCopies 1.
			if (params.get(sFromDriver) == null)
				params.put(sFromDriver, new Boolean(false));
			else
				if (((Boolean) params.get(sFromDriver)).booleanValue() == true) {
					String strPath = "Devices/Instances/" + aTicket.DeviceName() + "/Rip/Config/Config/" + params.get(sConfig).toString() + "/";
					if (!cproxy.Get(strPath + sOutputType).toString().equals(sWindowsPrinter)){
						AddMessage("ERROR", "ERROR: This is not a windows printer, there are no driversettings to consult ");
						return 2;
					}
					iOldCopies = ((BG_TUInt32) params.get(sNrCopies)).intValue();
					String strValue = cproxy.Get(strPath + sDriverNrCopies).toString();
					params.put(sNrCopies, new BG_TUInt32(new Integer(strValue).intValue()));
				}
		} catch (Exception e) {
			// Any failure in this block, such as a missing Conf or a non-numeric driver count,
			// only adds a warning and the task goes on.
			Log(e);
			AddMessage("WARNING", "Could not determine the OutputType of the choosen configuration!");
		}

		// for TUSx, look if merging device and config are not colorbeam !
		try {
			CFS_TProxy cproxy = GetCFSProxy();
			// A ProoferDevice of "none" in any case means no separate proofer. Otherwise, a
			// proofer using the MDB merge algorithm rejects configurations whose OutputType
			// contains "colorbeam" in any case.
			String proofdevicename = cproxy.Get("Devices/Instances/" + aTicket.DeviceName() + "/ProoferDevice").toString();
			if (!proofdevicename.toLowerCase().equals("none")){ // there is a proofing device now check the algo of the proofing device
				if (cproxy.Get("Devices/Instances/" + proofdevicename + "/MergeParameters/Algorithm").toString().equals("com.ralletor.bg.core.server.merger.MRG_TMDBMergeAlgorithme")){
					String Config = params.get("Conf").toString();
					if ((cproxy.Get("Devices/Instances/" + aTicket.DeviceName() + "/Rip/Config/Config/" + Config + "/OutputType").toString()).toLowerCase().indexOf("colorbeam") >=0){
						AddMessage("ERROR", "ERROR: This is a Colorbeam Configuration,\nyou can not use this with a merging device,\nplease configure a non-merging device to work with a Colorbeam configuration!");
						return 2;
					}
				}
			}

			// Fill in an empty output path from the config
			String strConf = params.get("Conf").toString();
			// An empty OutputPath is filled from the configuration's Outdir; a non-empty path is
			// kept.
			String outPath = params.get("OutputPath").toString();
			if (outPath != null && outPath.equals("")){
				// Retrieve Outdir from config and set it on outpath
				String strPath = "Devices/Instances/" + aTicket.DeviceName() + "/Rip/Config/Config/" + strConf + "/Outdir";
				String strValue = cproxy.Get(strPath).toString();
				if (strValue != null)
					params.put("OutputPath", strValue);
			}

			// The cast requires the config server to return a Double. If any step in this block
			// throws, the remaining steps are skipped and only a warning is added.
			Double resolution =
				(Double)
				cproxy.Get("Devices/Instances/" + aTicket.DeviceName() + "/Rip/Config/Config/" + strConf + "/Resolution");

			// MDB needs to know the resolution
			params.put("Resolution", resolution);

		} catch (Exception e) {
			Log(e);
			AddMessage("WARNING", "Could not determine the OutputType of the choosen configuration!");
		}

		// Collects the merge settings. Most are moved out of params and replaced there by a
		// neutral value (false, 0 or "n"), while absent keys get those neutral values in
		// Mergeparams. HoldInFRipQueue is copied without being reset in params.
		Hashtable Mergeparams = new Hashtable();
		AddMessage("INFO","placing the the mergeparameters together");

		// check existence of MergeDevice key
		if(params.get("MergeDevice")==null){
			// Guarantees a MergeDevice entry exists, empty when none was given.
			params.put("MergeDevice","");
			AddMessage("INFO","No merging device specified!");
		}

		// ForceOut as a merge parameter
		if (params.get("ForceOutMergeDB")!=null)
		{
			Mergeparams.put("ForceOutMergeDB",params.get("ForceOutMergeDB"));
			params.put("ForceOutMergeDB",new Boolean(false));
		}
		else
		{
			Mergeparams.put("ForceOutMergeDB", new Boolean(false));
		}
		if (params.get("ForceOutTimePeriod")!=null)
		{
			Mergeparams.put("ForceOutTimePeriod",params.get("ForceOutTimePeriod"));
			params.put("ForceOutTimePeriod",new BG_TUInt32(0));
		} else
		{
			Mergeparams.put("ForceOutTimePeriod", new BG_TUInt32(0));
		}
		// HoldInFRipQueue as a merge parameter
		if (params.get("HoldInFRipQueue")!=null){
			Mergeparams.put("HoldInFRipQueue",params.get("HoldInFRipQueue"));
		}
		else{
			Mergeparams.put("HoldInFRipQueue", new Boolean(false));
		}
		// HoldInMergeDB as a merge parameter
		if (params.get("HoldInMergeDB")!=null){
			Mergeparams.put("HoldInMergeDB",params.get("HoldInMergeDB"));
			params.put("HoldInMergeDB",new Boolean(false));
		}
		else{
			Mergeparams.put("HoldInMergeDB", new Boolean(false));
		}

		//MergePriority as a merge parameter
		if (params.get("MergePriority")!=null){
			// The priority is stored in its string form, whatever type it had in params.
			Mergeparams.put("MergePriority", new String(params.get("MergePriority").toString()));
			params.put("MergePriority", new String("n"));
		}
		else{
			Mergeparams.put("MergePriority", new String("n"));
		}

		//Merge as a merge parameter
		String theMergeAlgo = null;
		String theCBConf = new String();
		// With Merge present, the algorithm comes from the proofer device, or from this device
		// when the proofer is "none". Any failure falls back to the R2F algorithm. The MDB
		// algorithm also clears Registration with the null placeholder.
		if (params.get("Merge")!=null)
		{
			Mergeparams.put("Merge",params.get("Merge"));
			params.put("Merge",new Boolean(false));

			// Get device algorithm
			try {
				CFS_TProxy cproxy = GetCFSProxy();
				try {
					String proofdevicename = cproxy.Get("Devices/Instances/" + aTicket.DeviceName() + "/ProoferDevice").toString();
					if (!proofdevicename.toLowerCase().equals("none")){ // there is a proofing device now check the algo of the proofing device
						theMergeAlgo = cproxy.Get("Devices/Instances/" + proofdevicename + "/MergeParameters/Algorithm").toString();
						if (theMergeAlgo.equals("com.ralletor.bg.core.server.merger.MRG_TMDBMergeAlgorithme")){
							params.put("Registration",BG_TAnyNull.sInstance);
						}

						//Also check for this endusertemplate und this proofer, to determine if the configuration is of Colorbeam typ.
						theCBConf = cproxy.Get("Devices/Instances/" + proofdevicename + "/DownLoader/Config/Config/" + params.get("Conf").toString()).toString();
						// Keeps theCBConf non-null for the toLowerCase call in the Fit branch.
						if (theCBConf == null)
							theCBConf = new String("");
					}else{ // only check for own device
						theMergeAlgo  = cproxy.Get("Devices/Instances/" + aTicket.DeviceName() + "/MergeParameters/Algorithm").toString();
					}
				} catch (Exception e) {
					// default to R2F => MRG_TR2FMergeAlgorithm
					theMergeAlgo = new String("com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm");
				}
			} catch (Exception e) {
				// default to R2F => MRG_TR2FMergeAlgorithm
				theMergeAlgo = new String("com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm");
			}

		} // Merge != null
		else // keep theMergeAlgo default
		{
			// Without a Merge entry, merging is recorded as off and the R2F algorithm is assumed.
			Mergeparams.put("Merge",new Boolean(false));
			theMergeAlgo = new String("com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm");
		}

		// Fit as a merge parameter
		if ((params.get("Fit")!=null)&&((Boolean)params.get("Fit")).booleanValue()&&theMergeAlgo.equals("com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm"))
		{
			// Fit is honoured only for the R2F algorithm. The vector holds vertical scale,
			// horizontal scale and rotation, and the rotation is stored as text such as "0" or
			// "90". The margin adjustment inside this call reads whatever Rotate params already
			// holds, because the new value is stored only after the call returns.
			Vector theVector = calcscalingsandrot(params.get("Conf").toString(),aTicket);
			Mergeparams.put("Fit",params.get("Fit"));
			params.put("VScale", theVector.elementAt(0));
			params.put("HScale", theVector.elementAt(1));
			params.put("Rotate",theVector.elementAt(2).toString());
		}
		else
		{
			// In every other case Fit is switched off, with a warning only when the proofer
			// configuration looks like colorbeam and Fit was requested.
			if (theCBConf.toLowerCase().indexOf("colorbeam") >=0 && Boolean.TRUE.equals(params.get("Fit"))){
				AddMessage("WARNING", "This is colorbeamconfiguration, this is not allowed to use this with \" Fit On Paper\" option! \n Switching the option off!");
			}
			params.put("Fit",new Boolean(false));
			Mergeparams.put("Fit",params.get("Fit"));
		}

		params.put("MergeParameters",Mergeparams);

		// The parent runs against the modified params, including the MergeParameters bundle.
		theResult = super.Execute(aTicket);

		// Cleanup mess

		params.put("ForceOutMergeDB", Mergeparams.get("ForceOutMergeDB"));
		// This write, together with the ForceOutMergeDB write just above and the writes that
		// follow, copies the moved values back from Mergeparams. Fit comes back as false if it was
		// switched off above.
		params.put("ForceOutTimePeriod", Mergeparams.get("ForceOutTimePeriod"));
		params.put("HoldInFRipQueue", Mergeparams.get("HoldInFRipQueue"));
		params.put("HoldInMergeDB", Mergeparams.get("HoldInMergeDB"));
		params.put("MergePriority", Mergeparams.get("MergePriority"));
		params.put("Merge", Mergeparams.get("Merge"));
		params.put("Fit", Mergeparams.get("Fit"));

		// Undoes the forced Composite of 1 only when the job was originally non-composite.
		if (compo.intValue() == 0)
			params.put("Composite", new BG_TUInt32(compo.intValue()));
		// Puts the original ink selection back and removes the helper key, but only if the on-top
		// rewrite actually stored it.
		if (OnTopOfAll != null)
		{
			theOldInkSelection = params.get("OldInkSelection");
			if(theOldInkSelection != null)
			{
				params.put("InkSelection", theOldInkSelection);
				params.remove("OldInkSelection");
			}


		}
		// Restores the user's copy count only when the driver count replaced it.
		if(iOldCopies != -1)
			params.put(sNrCopies, new BG_TUInt32(iOldCopies));

		return theResult;
	}

	/**
	 * Runs only when CMSGUI1 is Boolean true. Throws an exception naming every selected ink whose
	 * book is empty or unknown to the CMS ink database, so Execute aborts with 2.
	 */
	private void checkUnregisteredInks(Hashtable<String, Object> params, BG_TURL aInput, CMS_TProxy aCMSProxy) throws Exception {
		Boolean lErrorUnregistered = Boolean.FALSE;
		Object lObj = params.get("CMSGUI1");

		if (lObj instanceof Boolean && (Boolean) lObj) {
			lObj = params.get("ErrorUnregistered");
			if (lObj instanceof Boolean) {
				lErrorUnregistered = (Boolean) lObj;
			}

			String lProfile = searchForSourceProfile(aCMSProxy, params);
			Boolean lInProfileCheck = false;
			// With lInProfileCheck set to false here, inks are examined only when
			// ErrorUnregistered is true, and the profile branches below add nothing.
			if (lErrorUnregistered || lInProfileCheck) {
				lObj = params.get("InkSelection");

				Vector<Hashtable<String, Object>> lInks;
				Vector lUnregistered = new Vector();
				Vector vSeps = null;
				// An ink selection is a Vector of separations, each a Vector of ink tables, and
				// its Selected entry must be an Integer. Without a selection, the file server's
				// ink list is used instead, filtered by inkIsSelected and using Type as the book.
				if (lObj instanceof Vector) {
					Iterator lIterator = ((Vector) lObj).iterator();
					while (lIterator.hasNext()) {
						vSeps = (Vector) lIterator.next();
						for (Hashtable lHash : (Vector<Hashtable>) vSeps) {
							int lSelected = (Integer) lHash.get("Selected");
							String lInkBook = (String) lHash.get("InkBook");
							String lColor = (String) lHash.get("Color");
							if (lSelected == 1) {
								if (lInProfileCheck && !InkIsInProfileExt(lColor, lInkBook, lProfile, aCMSProxy)) {
									lUnregistered.add(lHash);
									continue;
								}

								if (lErrorUnregistered && (lInkBook.isEmpty() || !aCMSProxy.TIDB_InkExists(lInkBook, lColor))) {
									lUnregistered.add(lHash);
								}
							}
						}
					}
				} else {
					lInks = getJobInks(aInput);
					for (Hashtable lHash : lInks) {
						String lType = (String) lHash.get("Type");
						String lColor = (String) lHash.get("Color");
						if (inkIsSelected(lHash, params)) {
							if (lInProfileCheck && !InkIsInProfileExt(lColor, lType, lProfile, aCMSProxy)) {
								lUnregistered.add(lHash);
								continue;
							}

							if (lErrorUnregistered && (lType.isEmpty() || !aCMSProxy.TIDB_InkExists(lType, lColor))) {
								lUnregistered.add(lHash);
							}
						}
					}
				}

				// The message lists each offending colour on its own line; the exception carries
				// it to Execute's catch.
				if (lUnregistered.size() > 0) {
					String lMessage;
					if (lInProfileCheck) {
						lMessage = "Proofing aborted because the following input inks are not found in the source profile:\n";
					} else {
						lMessage = "Proofing aborted because the file " + aInput.FileName() + " contains unregistered inks.\nPlease register the following inks in the Designer book or deselect them:\n";
					}
					for (Hashtable lHash : (Vector<Hashtable>) lUnregistered) {
						String lColor = (String) lHash.get("Color");
						lMessage += lColor + "\n";
					}
					throw new Exception(lMessage);
				}
			}
		}
	}

	/**
	 * Collects selected inks from a PantoneLIVE book. Without a client license it throws an
	 * exception listing them all; with a license it throws at the first one missing from the CMS
	 * ink database.
	 */
	private void checkPantoneLIVEInks(Hashtable<String, Object> params, BG_TURL aInput, CMS_TProxy aCMSProxy) throws Exception {

		Object lObj = params.get("InkSelection");
		Vector lPantoneLIVEInks = new Vector();
		String  lColor = null , lType = null;

		if (lObj instanceof Vector) {

			Iterator lIterator = ((Vector) lObj).iterator();
			while (lIterator.hasNext()) {
				for (Hashtable lTmpHash : (Vector<Hashtable>) lIterator.next()) {
					// A missing Selected counts as selected. Integers are used as given, and
					// numeric strings are parsed. The string "false" gives 0, while any other
					// unparsable string stays 1, so "0" and "false" deselect but "yes" selects.
					int lSelected = 1;
					String lTmpType = null;
					if (lTmpHash.containsKey("Selected")) {
						Object lSelectedObj = lTmpHash.get("Selected");
						if (lSelectedObj instanceof Integer) {
							lSelected = ((Integer) lSelectedObj).intValue();
						}
						else if (lSelectedObj instanceof String) {
							String lSelectedStr = (String) lSelectedObj;
							try {
								lSelected = Integer.parseInt(lSelectedStr);
							}
							catch(NumberFormatException e) {
								if(lSelectedStr.equalsIgnoreCase("false")) {
									lSelected = 0;
								}
							}
						}
					}
					if (lSelected == 1) {
						lTmpType = (String) lTmpHash.get("InkBook");
						// Selection entries name their book under InkBook; file-server ink entries
						// use Type, which serves as the fallback.
						if (lTmpType == null) {
							lTmpType = (String) lTmpHash.get("Type");
						}
						if(lTmpType != null && aCMSProxy.IsPantoneLIVEBook(lTmpType).intValue() != 0) {
							lPantoneLIVEInks.add(lTmpHash);
						}
					}
				}
			}
		} else {
			Vector<Hashtable<String, Object>> lInks = getJobInks(aInput);
			for (Hashtable lTmpHash : lInks) {
				if (inkIsSelected(lTmpHash, params)) {
					lType = (String) lTmpHash.get("Type");
					if(aCMSProxy.IsPantoneLIVEBook(lType).intValue() != 0) {
						lPantoneLIVEInks.add(lTmpHash);
					}
				}
			}
		}

		// Nothing is thrown when no PantoneLIVE ink is selected.
		if(lPantoneLIVEInks.size() > 0) {
			String lMessage = null;
			if(!aCMSProxy.GetPantoneLIVEClientLicense()) {
				lMessage = "Proofing aborted because the file " + aInput.FileName() + " contains PantoneLIVE inks.\n";
				lMessage += "Please provide a valide PantoneLIVE license or deselect the following inks:\n";
				for (Hashtable lTmpHash : (Vector<Hashtable>) lPantoneLIVEInks) {
					lColor = (String) lTmpHash.get("Color");
					lMessage += lColor + "\n";
				}
				throw new Exception(lMessage);
			}
			else {
				// The database lookup uses each ink's Type and Color entries. The message names
				// only the first missing colour before throwing.
				lMessage = "Proofing aborted because the file " + aInput.FileName() + " contains PantoneLIVE inks which were not found in the local color database.\n";
				lMessage += "Please verify if the necessary books are available and up-to-date for the following ink(s):\n";
				for (Hashtable lTmpHash : (Vector<Hashtable>) lPantoneLIVEInks) {
					lColor = (String) lTmpHash.get("Color");
					lType = (String) lTmpHash.get("Type");
					// Abort on the first ink that is missing in the database
					if(!aCMSProxy.TIDB_InkExists(lType,lColor)) {
						lMessage += lColor + "\n";
						throw new Exception(lMessage);
					}
				}
			}
		}
	}

	/**
	 * Asks the file server for the input's ink list by sending a null placeholder under "Inks".
	 * Any failure or non-Vector answer yields an empty list, so callers then find no inks to
	 * check.
	 */
	private Vector<Hashtable<String, Object>> getJobInks(BG_TURL aInput) {
		Vector lInks = new Vector();
		try {
			FS_TProxy lFSProxy = GetFSProxy();
			Hashtable lHash = new Hashtable();

			lHash.put("Inks", BG_TAnyNull.sInstance);
			lHash = lFSProxy.Query(aInput, lHash);
			Object lObj = lHash.get("Inks");
			if (lObj instanceof Vector) {
				lInks = (Vector) lObj;
			}
		} catch (Exception e) {
		}
		return lInks;
	}

	/**
	 * A CMSGUI2 value of 0 selects the normal strategy or source profile, and any other integer
	 * selects the simulation ones. A strategy's profile is the first element of its output info. A
	 * missing or non-Integer CMSGUI2, or any exception, leaves the empty string.
	 */
	private String searchForSourceProfile(CMS_TProxy aCMSProxy, Hashtable<String, Object> params) {
		String lProfile = "";
		try {
			Object lObj = params.get("CMSGUI2");
			if (lObj instanceof Integer) {
				int lGUI2 = (Integer) lObj;
				if (lGUI2 == 0) {
					if ((Boolean) params.get("UseColorStrategy")) {
						Vector lOutputInfo = aCMSProxy.GetOutputInfoForStrategy((String) params.get("ColorStrategy"));
						lProfile = (String) (lOutputInfo.get(0));
					} else {
						lProfile = (String) params.get("SourceProfile");
					}
				} else {
					if ((Boolean) params.get("UseColorStrategyForSimulation")) {
						Vector lOutputInfo = aCMSProxy.GetOutputInfoForStrategy((String) params.get("ColorStrategyForSimulation"));
						lProfile = (String) (lOutputInfo.get(0));
					} else {
						lProfile = (String) params.get("SourceProfileForSimulation");
					}
				}
			}
		} catch (Exception e) {
		}
		return lProfile;
	}

	/**
	 * For the process book, single-letter inks in any case are expanded to full names before the
	 * CMS lookup, so ("k", "Process") is checked as "Black". All other inks and books are passed
	 * through unchanged.
	 */
	private Boolean InkIsInProfileExt(String aInk, String aInkBook, String aProfile, CMS_TProxy aCMSProxy) throws Exception {
		Boolean lReturn = Boolean.FALSE;
		if (aInkBook.equalsIgnoreCase("process")) {
			if (aInk.equalsIgnoreCase("C")) {
				aInk = "Cyan";
			} else if (aInk.equalsIgnoreCase("M")) {
				aInk = "Magenta";
			}
			if (aInk.equalsIgnoreCase("Y")) {
				aInk = "Yellow";
			}
			if (aInk.equalsIgnoreCase("K")) {
				aInk = "Black";
			}
		}

		lReturn = aCMSProxy.InkIsInProfile(aInk, aInkBook, aProfile);
		return lReturn;
	}

	/**
	 * HideVarnish defaults to true and HideTechs to false unless params hold Booleans. A Knife ink
	 * is excluded when techs are hidden, and a Background ink when varnish is hidden. Attribute
	 * must be present in the ink table.
	 */
	private Boolean inkIsSelected(Hashtable<String, Object> aInk, Hashtable<String, Object> aParams) {
		boolean lHideVarnish = true;
		boolean lHideTechs = false;
		boolean lReturn = true;
		Object lObj = null;

		String lAttribute = (String) aInk.get("Attribute");
		lObj = aParams.get("HideVarnish");
		if (lObj instanceof Boolean) {
			lHideVarnish = (Boolean) lObj;
		}
		lObj = aParams.get("HideTechs");
		if (lObj instanceof Boolean) {
			lHideTechs = (Boolean) lObj;
		}

		if (lAttribute.equalsIgnoreCase("Knife") && lHideTechs) {
			lReturn = false;
		} else if (lAttribute.equalsIgnoreCase("Background") && lHideVarnish) {
			lReturn = false;
		}
		return lReturn;
	}

	/**
	 * Flattens all separations into one separation per ink, each followed by every on-top ink in
	 * order. Inks that match an on-top ink are dropped, so on-top inks never appear twice in a
	 * group.
	 */
	private Vector makenewinksdict(Vector thepresentinks, Vector underprintinks)
	{
		Vector allsepsoutput = new Vector();

		for (int i = 0; i < thepresentinks.size(); i++)
		{
			Vector thepresentoutputinks = (Vector) thepresentinks.elementAt(i);

			for (int j = 0; j < thepresentoutputinks.size(); j++)
			{
				Hashtable theinkdict = (Hashtable) thepresentoutputinks.elementAt(j);
				boolean notingroupalready = memberofall(theinkdict,underprintinks);
				if (notingroupalready == false)
				{
					Vector outputwithextraunderprint = new Vector();
					outputwithextraunderprint.addElement(theinkdict);

					for (int k = 0; k < underprintinks.size(); k++)
					{
						outputwithextraunderprint.addElement(underprintinks.elementAt(k));
					}

					allsepsoutput.addElement(outputwithextraunderprint);
				}
			}

		}

		return allsepsoutput;
	}


	/**
	 * Returns true when any on-top ink equals thedict on all eleven compared keys, comparing their
	 * string forms. Every one of these keys must be present in both tables, because toString is
	 * called on each value.
	 */
	private boolean memberofall(Hashtable thedict, Vector theunderprinting)
	{
		boolean result = false;

		for (int i = 0; i < theunderprinting.size(); i++)
		{
			Hashtable thedicttomatch = (Hashtable) theunderprinting.elementAt(i);

			if (thedicttomatch.get("Color").toString().equals(thedict.get("Color").toString()))
				if (thedicttomatch.get("ColorCode").toString().equals(thedict.get("ColorCode").toString()))
					if (thedicttomatch.get("Dotshape").toString().equals(thedict.get("Dotshape").toString()))
						if (thedicttomatch.get("G").toString().equals(thedict.get("G").toString()))
							if (thedicttomatch.get("Angle").toString().equals(thedict.get("Angle").toString()))
								if (thedicttomatch.get("LPI").toString().equals(thedict.get("LPI").toString()))
									if (thedicttomatch.get("Attribute").toString().equals(thedict.get("Attribute").toString()))
										if (thedicttomatch.get("InkNr").toString().equals(thedict.get("InkNr").toString()))
											if (thedicttomatch.get("B").toString().equals(thedict.get("B").toString()))
												if (thedicttomatch.get("Type").toString().equals(thedict.get("Type").toString()))
													if (thedicttomatch.get("R").toString().equals(thedict.get("R").toString()))
													{
														result = true;
														break;
													}
		}

		return result;
	}


	// Reduces the paper sizes by the EFI workflow margins of the configuration
	private Vector adaptPaperSizesToEFIConfigurationMargins(Vector aPaperSizes, AT_TTicket theTicket)
	{

		// The result starts as an unchanged copy of the two sizes. They change only when the
		// configuration's OutputType is "E Printer", an EFI connection initialises, and a workflow
		// exists for the configuration.
		Vector theNewPaperSizes = new Vector(2);
		theNewPaperSizes.addElement(aPaperSizes.elementAt(0));
		theNewPaperSizes.addElement(aPaperSizes.elementAt(1));
		String outputtype = "";
		CFS_TProxy cproxy = null;
		Hashtable params = new Hashtable();
		String strConf = "";

		try
		{
			params = FindSeqStep(theTicket.SequenceTickets(), "merge").Parameters();
			strConf = (String)params.get("Conf");
			cproxy = GetCFSProxy();
			outputtype = (String)(cproxy.Get("Devices/Instances/" + theTicket.DeviceName() + "/Rip/Config/Config/" + strConf + "/OutputType"));
		} catch (Exception e)
		{
		}
		// A failed config lookup leaves outputtype empty, so this test fails and cproxy, which may
		// be null, is never used.
		if (outputtype.equals("E Printer"))
		{

			EFIConnect_TProxy theEFIConnect = null;
			String ripnodename = "NONE";
			try
			{
				ripnodename = (String)cproxy.Get("Devices/Instances/" + theTicket.DeviceName() + "/Rip/Dispatcher/RipNodeName");
				theEFIConnect = new EFIConnect_TProxy(BGServerHost());
				//call xfinit just once here, and don't forget XF_end when finished
				int retVal = theEFIConnect.XF_Init(ripnodename).intValue();
				// XF_Init returning 0 is treated as no connection, which skips all margin handling
				// and also the XF_End call in finally.
				if (retVal == 0) theEFIConnect = null;
			} catch (Exception e)
			{
				// if we couldn't connect to the efi proxy,
				// default (return unchanged paper sizes)
				theEFIConnect = null;
			}

			try
			{
				// if we couldn't connect to the efi proxy, don't handle anything
				if (theEFIConnect != null)
				{
					int theWorkflowID = -1;
					// get workflow id corresponding to the selected configuration
					try
					{
						theWorkflowID = theEFIConnect.getXFWorkflowID(ripnodename, strConf);
					} catch (Exception e)
					{
						Log(e);
					}
					// Only a positive workflow ID means the configuration is known to the EFI
					// side; otherwise the sizes stay unchanged.
					if (theWorkflowID > 0)
					{
						// if we recognized the configuration, we can continue
						Vector theMargins = null;
						try
						{
							// margins in this order: top, left, bottom, right, gripper, trailer
							theMargins = theEFIConnect.getXFWorkflowMargins(ripnodename, strConf);
						} catch (Exception e)
						{
						}
						;
						double topMargin = 0.0;
						double leftMargin = 0.0;
						double bottomMargin = 0.0;
						double rightMargin = 0.0;
						double gripperMargin = 0.0;
						double trailerMargin = 0.0;
						// A missing or short margin list leaves every margin at 0, so the
						// subtraction below changes nothing.
						if (theMargins != null && theMargins.size() >= 6)
						{
							topMargin = new Double(theMargins.elementAt(0).toString()).doubleValue();
							leftMargin = new Double(theMargins.elementAt(1).toString()).doubleValue();
							bottomMargin = new Double(theMargins.elementAt(2).toString()).doubleValue();
							rightMargin = new Double(theMargins.elementAt(3).toString()).doubleValue();
							gripperMargin = new Double(theMargins.elementAt(4).toString()).doubleValue();
							trailerMargin = new Double(theMargins.elementAt(5).toString()).doubleValue();
						}

					String TMPrefStr = "0";
					try
					{
						// If Rotate is absent, TMPrefStr becomes null, the comparison below
						// throws, and the outer catch keeps the unchanged sizes.
						TMPrefStr = (String)params.get("Rotate");
					} catch (Exception e)
					{
					}

						// we can now adjust paper dimensions according to the margins
						// important: switch the point order if page has been rotated 90/270 degrees

						if ((TMPrefStr.equals("0")) || (TMPrefStr.equals("180")))
						{
							// don't switch points
							theNewPaperSizes.clear();
							// Margins are scaled by 10000 before subtraction. For example, element
							// 0 = 2000000 with left 1, right 1 and trailer 0 becomes 1980000. For
							// other rotations the two elements swap before the same subtraction.
							theNewPaperSizes.addElement(((Double)aPaperSizes.elementAt(0)).doubleValue() - (leftMargin + rightMargin + trailerMargin) * 10000);
							theNewPaperSizes.addElement(((Double)aPaperSizes.elementAt(1)).doubleValue() - (topMargin + bottomMargin + gripperMargin) * 10000);

						} else
						{
							// switch the points
							theNewPaperSizes.clear();
							theNewPaperSizes.addElement(((Double)aPaperSizes.elementAt(1)).doubleValue() - (leftMargin + rightMargin + trailerMargin) * 10000);
							theNewPaperSizes.addElement(((Double)aPaperSizes.elementAt(0)).doubleValue() - (topMargin + bottomMargin + gripperMargin) * 10000);
						}
					}
				}
			} catch (Exception e)
			{
				// don't handle anything and return always unchanged paper sizes
			} finally
			{
				// Every successful XF_Init is paired with exactly one XF_End here, whichever path
				// the margin code took.
				if (theEFIConnect != null)
				{
					try
					{
						//call end here, just once for finishing
						theEFIConnect.XF_End(ripnodename);
						theEFIConnect = null;
					} catch (Exception e)
					{
						Log(e);
						theEFIConnect = null;
					}
				}
			}

		}
		return theNewPaperSizes;
	}

	/**
	 * Returns [scale, scale, rotation in degrees]. When the config server, configuration or file
	 * server cannot be reached, it returns the neutral [1, 1, 0] instead of throwing.
	 */
	private Vector calcscalingsandrot(String aConfig, AT_TTicket theTicket) throws Exception
	{
		CFS_TProxy cproxy = null;
		BG_TTree theConf = null;
		Vector theVector = new Vector();

		try
		{
			cproxy = GetCFSProxy();
		} catch (Exception x)
		{
			theVector.addElement(new Double(1));
			theVector.addElement(new Double(1));
			theVector.addElement(new Integer(0));
			return theVector;
		}

		try
		{
			AddMessage("INFO", theTicket.DeviceName());
			AddMessage("INFO", "Devices/Instances/" + theTicket.DeviceName() + "/Rip/Config/Config/" + aConfig);
			theConf = (BG_TTree)(cproxy.Get("Devices/Instances/" + theTicket.DeviceName() + "/Rip/Config/Config/" + aConfig));
		} catch (Exception e)
		{
			Log(e);
			AddMessage("INFO", "error getting config information");
			theVector.addElement(new Double(1));
			theVector.addElement(new Double(1));
			theVector.addElement(new Integer(0));
			return theVector;
		}

		// Paper dimensions must be stored as BG_TUInt32 children of the configuration; element 0
		// of the vector is height and element 1 is width.
		double thePaperHeight = ((BG_TUInt32)theConf.GetChild("PaperHeight").GetData()).doubleValue();
		double thePaperWidth = ((BG_TUInt32)theConf.GetChild("PaperWidth").GetData()).doubleValue();
		Vector theVector2 = new Vector(2);
		theVector2.addElement(thePaperHeight);
		theVector2.addElement(thePaperWidth);

		// adapt paper sizes according to margins defined in installer.
		Vector theVector1 = adaptPaperSizesToEFIConfigurationMargins(theVector2, theTicket);

		// for this computation, paperheight and paperwidth are the printable width and height
		thePaperHeight = ((Double)theVector1.elementAt(0)).doubleValue();
		thePaperWidth = ((Double)theVector1.elementAt(1)).doubleValue();

		// we have the paper dimensions,
		// we should now calculate the scalings and rotation, using inputs tickets parameters
		Vector inputs = theTicket.Inputs();
		double lImageHeight,lImageWidth;
		FS_TProxy theProxy;

		try
		{
			theProxy = GetFSProxy();
		} catch (Exception x)
		{
			Log(x);
			AddMessage("INFO", "error conecting to the fileserver:" + x.getMessage());
			theVector.addElement(1.0);
			theVector.addElement(1.0);
			theVector.addElement(0);
			return theVector;
		}
		Hashtable theParameters;
		try
		{
			theParameters = new Hashtable(6);
			theParameters.put("VSize", BG_TAnyNull.sInstance);
			theParameters.put("TopMargin", BG_TAnyNull.sInstance);
			theParameters.put("BottomMargin", BG_TAnyNull.sInstance);
			theParameters.put("HSize", BG_TAnyNull.sInstance);
			theParameters.put("LeftMargin", BG_TAnyNull.sInstance);
			theParameters.put("RightMargin", BG_TAnyNull.sInstance);
			// Only the first input is measured. Sizes and margins must come back as Doubles, since
			// they are cast directly below.
			theParameters = theProxy.Query((BG_TURL)inputs.elementAt(0), theParameters);
		} catch (Exception x)
		{
			Log(x);
			AddMessage("INFO", "error retrieving info from the fileserver:" + x.getMessage());
			theVector.addElement(1.0);
			theVector.addElement(1.0);
			theVector.addElement(0);
			return theVector;
		}
		// Image extents include their margins and are scaled by 10000, matching the scaling
		// applied to the EFI margins.
		lImageHeight = (Double)theParameters.get("VSize")* 10000 + (Double)theParameters.get("TopMargin")* 10000 + (Double)theParameters.get("BottomMargin")* 10000;
		lImageWidth = (Double)theParameters.get("HSize")*10000 + (Double)theParameters.get("LeftMargin")*10000 + (Double)theParameters.get("RightMargin")*10000;

		double WidthDivWidth = thePaperWidth / lImageWidth;
		double HeightDivWidth = thePaperHeight / lImageWidth;
		double HeightDivHeight = thePaperHeight / lImageHeight;
		double WidthDivHeight = thePaperWidth / lImageHeight;

		double firstscaling = 0;
		double secondscaling = 0;

		// firstscaling is the largest unrotated scale that fits both sides, and secondscaling is
		// the same for a 90 degree turn. For example, paper 200 wide by 300 high with an image 300
		// wide by 200 high gives min(0.667, 1.5) = 0.667 unrotated and min(1.0, 1.0) = 1.0
		// rotated.
		if ((WidthDivWidth != 0) && (HeightDivHeight != 0))
		{
			firstscaling = (WidthDivWidth <= HeightDivHeight)?WidthDivWidth : HeightDivHeight;
			secondscaling = (HeightDivWidth <= WidthDivHeight)?HeightDivWidth : WidthDivHeight;
		} else
		{
			//some of the parameters is 0, so we continue with other ones
			firstscaling = (HeightDivHeight==0)?WidthDivWidth:HeightDivHeight;
			secondscaling = (WidthDivHeight==0)?HeightDivWidth:WidthDivHeight;
		}
		// The larger scale wins, and a tie also picks rotation. In the example above the scale is
		// 1.0 with rotation 90.
		theVector.addElement(new Double((firstscaling <= secondscaling)?secondscaling:firstscaling));
		theVector.addElement(new Double((firstscaling <= secondscaling)?secondscaling:firstscaling));
		theVector.addElement((firstscaling <= secondscaling)?(new Integer(90)):(new Integer(0)));

		return theVector;
	}

	/**
	 * Only tickets of version 1 or lower are handled; later versions return 0 untouched. Only an
	 * empty FileName is replaced, while a null or non-empty one is kept.
	 */
	@Override
	protected int extractFileName(AT_TTicket aTicket) throws Exception
	{
		// We need to extract a proper file name we can use
		if (aTicket.Version() > 1)
			return 0;

		Hashtable params = FindSeqStep(aTicket.SequenceTickets(), "merge")
		.Parameters();

		String fileName = ((String) params.get("FileName"));
		// The first input decides the page count for the whole ticket.
		BG_TURL qurl = aTicket.Inputs().elementAt(0);
		BG_TUInt32 nrpages;

		if (fileName != null && fileName.equals("")) {
			FS_TProxy proxy = GetFSProxy();
			Hashtable query = new Hashtable();

			Hashtable result = null;
			query.put("NrPages", BG_TAnyNull.sInstance);
			try {
				result = proxy.Query(qurl,query);
			} catch (Exception e) {
				//We want to catch the exception of try try to paganate a FC package
				//Thus set the result to null to return an error.
				Log(e);
			}
			
			// Returns 2 when the file server query fails or gives no page count. More than one
			// page gives a per-page name pattern; a single page uses the file name alone.
			if (result == null) {
				return 2;
			}
			
			nrpages = ((BG_TUInt32)result.get("NrPages"));
			if (nrpages == null) {
				return 2;
			} else if (nrpages.intValue() > 1) {
				params.put("FileName", "< file/>_<page/>");
			} else {
				params.put("FileName", "< file/>");
			}
		}

		return 0;
	}

}
