/*
 * Tracks the output target, a directory URL plus a name, for the application tied to a ticket, and
 * keeps that ticket and the registered listeners in step with it. Recall clears the state, looks
 * up the application from the ticket's task name, reads the output from the ticket, writes the
 * settled values back, and then notifies the listeners. For F2D and Arc applications the name is a
 * device name that is checked against the known devices. For F2F applications it is a file
 * directory and name. OutputSpecChanged only stores values, and SaveOutputInTicket writes them to
 * a ticket.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.Component;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

class TGFS_TDataOutput implements TGFS_IOutputSpecChangeListener {

	static final /*package*/
	String sOutNameTE = "OutputName_TE";
	static final /*package*/
	String sOutDirTE = "OutputDir_TE";

	private String iDataOutputName;
	private BG_TURL iDataOutputDir;

	private TGF_TApplication iAppl;

	/**
	 * Listeners are called in the order they were added, and addElement does not reject
	 * duplicates.
	 */
	protected Vector iOutputSpecListeners = new Vector(5); // objects of type TGFS_IOutputSpecListener

	public TGFS_TDataOutput() {
		Reset();
	}

	/**
	 * The name starts as an empty string rather than null, so getDataOutputName returns "" before
	 * any ticket is loaded.
	 */
	private void Reset() {
		iDataOutputDir = null;
		iDataOutputName = "";
		iAppl = null;
	}

	String getDataOutputName() {
		return iDataOutputName;
	}

	BG_TURL getDataOutputDir() {
		return iDataOutputDir;
	}

	TGF_TApplication GetApplication() {
		return iAppl;
	}

	/**
	 * @param aNewOutputDir is null to signature that no possible user-selectable output is available
	 * @param aNewOutputName is non-null. It is either a pure file name or a path relative to
	 *	aNewOutputDir. Invoke this method with an empty string to signal to the output-user that
	 * 	this is valid configuration.
	 */
	public void OutputSpecChanged(BG_TURL aNewOutputDir, String aNewOutputName)
		throws Exception {
		TGFS_TDBG.TypeC(
			2,
			this,
			"outputSpecChanged - newOutputDir = "
				+ aNewOutputDir
				+ " newOutputName="
				+ aNewOutputName);
		// No listener is notified and no ticket is updated here; the values reach a ticket only
		// through SaveOutputInTicket.
		iDataOutputName = aNewOutputName;
		iDataOutputDir = aNewOutputDir;
	}

	public void Recall(AT_TTicket aTicket) {
		Reset();
		if (aTicket != null) {
			// This must run before LoadOutputFromTicket, which branches on the application's type.
			// With a null ticket, listeners receive a null directory, an empty name and a null
			// application.
			iAppl = TGFS_TActions.GetApplication(aTicket.TaskName());
			LoadOutputFromTicket(aTicket);
		}
		fireOutputSpecSet();
	}

	public void addOutputSpecListener(TGFS_IOutputSpecListener aListener) {
		TGFS_TDBG.TypeC(
			1,
			this,
			"addOutputSpecListener " + aListener.getClass().getName());
		iOutputSpecListeners.addElement(aListener);
	}

	public void removeOutputSpecListener(TGFS_IOutputSpecListener aListener) {
		iOutputSpecListeners.removeElement(aListener);
	}

	/*package*/
	protected void fireOutputSpecSet() {
		TGFS_TDBG.TypeC(1, this, "fireOutputSpec started");
		try {
			TGFS_IOutputSpecListener tmpListener;
			for (int i = 0; i < iOutputSpecListeners.size(); i++) {
				tmpListener =
					(TGFS_IOutputSpecListener) iOutputSpecListeners.elementAt(i);
				TGFS_TDBG.TypeC(
					1,
					this,
					"triggering OutputSpecSet on " + tmpListener.getClass().getName());
				tmpListener.OutputSpecSet(
					iDataOutputDir,
					iDataOutputName,
					iAppl);
			}
		} catch (Exception te) {
			te.printStackTrace();
		}

		TGFS_TDBG.TypeC(1, this, "fireOutputSpec done");
	}

	/**
	 * An empty or unknown device name is replaced by the first listed device, with a warning. If
	 * the device list is null or empty, the ticket's name is kept.
	 */
	private void LoadOutputFromTicket(AT_TTicket aTicket) {
		if (iAppl instanceof TGF_TF2DApplication) {
			iDataOutputName = aTicket.DeviceName();

			Vector devices =
				TGFS_TActions.GetDeviceList(
					((TGF_TF2DApplication) iAppl).getDeviceType());
			if (devices != null && devices.size() > 0) {
				if (iDataOutputName == null || iDataOutputName.length() <= 0) {
					iDataOutputName = (String) devices.elementAt(0);
					aTicket.SetDeviceName(iDataOutputName);
					Msg
						.warning(
							(Component) null,
							"tgf.msg.RANDOM_DEVICE_TAKEN",
							new Object[] { iDataOutputName });
				} else if (!devices.contains(iDataOutputName)) {
					String oldDeviceName = iDataOutputName;
					iDataOutputName = (String) devices.elementAt(0);
					aTicket.SetDeviceName(iDataOutputName);
					Msg
						.warning(
							(Component) null,
							"tgf.msg.OTHER_DEVICE_TAKEN",
							new Object[] { oldDeviceName, iDataOutputName });
				}
			}
		} else if (iAppl instanceof TGF_TArcApplication) {
			iDataOutputName = aTicket.DeviceName();
			// Each element is a Hashtable whose "n" entry is a device name. An empty name takes
			// the first device without a warning; SaveOutputInTicket then writes it to the ticket.
			Iterator devices = TGFS_TActions.GetArcDeviceList();
			if (iDataOutputName == null || iDataOutputName.length() <= 0) {
				if (devices.hasNext()) {
					iDataOutputName =
						(String) ((Hashtable) devices.next()).get("n");
				}
			} else if (!TGFS_TActions.IsArcDevice(iDataOutputName)) {
				String oldDeviceName = iDataOutputName;
				if (devices.hasNext()) {
					iDataOutputName =
						(String) ((Hashtable) devices.next()).get("n");
				}
				aTicket.SetDeviceName(iDataOutputName);
				Msg
					.warning(
						(Component) null,
						"tgf.msg.OTHER_DEVICE_TAKEN",
						new Object[] { oldDeviceName, iDataOutputName });
			}
		} else if (iAppl instanceof TGF_TF2FApplication) {
			// The keys ending in _TE are read first, and the plain keys are the fallback.
			Hashtable info = aTicket.TaskInfo();
			Object outDir = info.get(TGFS_TDataOutput.sOutDirTE);
			if (outDir == null)
				outDir = info.get("OutputDir");
			String outName = (String) info.get(TGFS_TDataOutput.sOutNameTE);
			if (outName == null)
				outName = (String) info.get("OutputName");
			if (outDir != null) {
				// A string directory is folded into the name and the directory field stays null.
				// For example, dir "out" and name "a.txt" give "out/a.txt".
				if (outDir instanceof String) {
					if (((String) outDir).length() > 0)
						iDataOutputName = ((String) outDir) + "/";
					else
						iDataOutputName = "";
					if (outName != null)
						iDataOutputName += outName;
				} else {
					iDataOutputDir = (BG_TURL) outDir;
					iDataOutputName = outName != null ? outName : "";
				}
			} else
				iDataOutputName = outName != null ? outName : "";
		}
		SaveOutputInTicket(aTicket);
	}

	/*package*/
	void SaveOutputInTicket(AT_TTicket aTicket) {
		// Without an application nothing is written, which is the case after a Recall with a null
		// ticket.
		if (iAppl == null)
			return;
		if (iAppl instanceof TGF_TF2FApplication) {
			Hashtable info = aTicket.TaskInfo();
			if (iDataOutputDir != null) {
				aTicket.SetOutputDir(iDataOutputDir);
				info.put(
					TGFS_TDataOutput.sOutDirTE,
					iDataOutputDir.toString2());
			} else {
				aTicket.SetOutputDir("");
				info.put(TGFS_TDataOutput.sOutDirTE, "");
			}
			if (iDataOutputName != null) {
				// The name is split at its last separator. For example, "out/a.txt" sets dir "out"
				// and name "a.txt", replacing the directory just stored above.
				int lastslash = LastSep(iDataOutputName);
				if (lastslash < 0) {
					aTicket.SetOutputName(iDataOutputName);
					info.put(TGFS_TDataOutput.sOutNameTE, iDataOutputName);
				} else {
					String outdir = iDataOutputName.substring(0, lastslash);
					aTicket.SetOutputDir(outdir);
					info.put(
						TGFS_TDataOutput.sOutDirTE,
						outdir.length() > 0 ? outdir : "");
					String outname = iDataOutputName.substring(lastslash + 1);
					aTicket.SetOutputName(outname);
					info.put(TGFS_TDataOutput.sOutNameTE, outname);
				}
			} else {
				aTicket.SetOutputName("");
				info.put(TGFS_TDataOutput.sOutNameTE, "");
			}
		} else {
			// For device applications the name is the device, and the output name is cleared.
			aTicket.SetDeviceName(iDataOutputName);
			aTicket.SetOutputName("");
		}
	}

	/**
	 * Returns the index of the last '/' that does not start "/>", or -1. For "a/b/>", the '/' at 3
	 * starts "/>", so the string is cut to "a/b" and the search returns 1.
	 */
	private static int LastSep(String aStr) {
		int res = -1;
		// a '/' that starts a "/>" sequence is not a separator; skip it
		String oldStr = aStr;

		while (res < 0) {
			res = oldStr.lastIndexOf('/');
			if (res < 0)
				break;
			if (res == oldStr.lastIndexOf("/>")) {
				oldStr = oldStr.substring(0, res);
				res = -1;
			}
		}

		return res;
	}
}
