/*
 * Describes a press for the TGC parameter UI by its type alone. The two-argument constructor reads
 * the type from the configuration server under Devices/Instances/<name>/Press. It then asks the
 * DFE, through a short-lived proxy, whether the device owning that press is connected, and any
 * failure becomes a TGC_EFripInfoException. getType returns the stored type, and the other
 * capability queries return fixed empty values.
 */
package com.ralletor.bg.core.dpc.bstask.panel;

import com.ralletor.bg.core.dpc.bstask.task.DFE_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TAbstractFripInfo;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Frip info for a press handled by the DFE; only the press type is provided.
 */
public class DFE_TFripInfo extends TGC_TAbstractFripInfo {

	/**
	 * Set only by the two-argument constructor; with the one-argument constructor it stays null,
	 * and so does getType.
	 */
	protected String iType;

	/**
	 * Creates the frip info for a given press.
	 *
	 * @param theCFSName The CFS name of the press.
	 * @exception TGC_EFripInfoException if the base class rejects the press.
	 */
	public DFE_TFripInfo(String theCFSName) throws TGC_EFripInfoException {
		super(theCFSName);
	}

	// Reads the press type from the configuration server and throws
	// TGC_EFripInfoException when the press is not connected to the DFE
	// or its state cannot be determined.
	public DFE_TFripInfo(String theCFSName, CFS_TProxy cfsProxy) throws TGC_EFripInfoException {
		super(theCFSName);
		try {
			BG_TTree iTree = null;
			iTree = (BG_TTree)cfsProxy.Get("Devices/Instances/"+theCFSName+"/Press");
			iType = (String)iTree.GetDataOfChild("Type", 47);
			if (!isConnected(theCFSName)) {
				throw new TGC_EFripInfoException(theCFSName, "Not connected");
			}
		} catch (TGC_EFripInfoException ex) {
			throw ex;
		} catch (Exception ex) {
			TGC_EFripInfoException lException = new TGC_EFripInfoException(theCFSName, ex.getMessage());
			throw lException;
		} finally {
			// Runs on every exit path: if the tree read failed or gave no type, the base class
			// type is used.
			if (iType == null) {
				iType = super.getType();
			}
		}
	}

	/**
	 * Returns the Connected flag of the first device whose Presses list holds an Info entry with
	 * this CFS name. A missing flag counts as false, and no match throws "Device not found".
	 */
	private boolean isConnected(String theCFSName) throws TGC_EFripInfoException {
		DFE_TProxy iDFEProxy = null;
		List<? extends Map> lDevices = null;
		try {
			iDFEProxy = new DFE_TProxy(Finder.getHost());
			lDevices = iDFEProxy.getDeviceInfos();
			if (lDevices == null) {
				throw new TGC_EFripInfoException(theCFSName, "No Devices");
			}
		} catch (TGC_EFripInfoException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new TGC_EFripInfoException(theCFSName, ex.getMessage());
		} finally {
			// The proxy connection is cancelled on every path, before the device list is searched.
			if (iDFEProxy != null) {
				iDFEProxy.CancelConnection();
				iDFEProxy = null;
			}
		}
		for (Map<String, Object> lDevice : lDevices) {
			List<Map<String, Object>> lPresses = (List<Map<String, Object>>)lDevice.get("Presses");
			if (lPresses == null) continue;
			for (Map<String, Object> lPress : lPresses) {
				Map<String, String> lInfo = (Map<String, String>)lPress.get("Info");
				if (lInfo == null) continue;
				if (!theCFSName.equals(lInfo.get("CFSName"))) continue;
				// The flag comes from the device entry, not the press, so all presses of one
				// device share it.
				Boolean lConnected = (Boolean)lDevice.get("Connected");
				if (lConnected == null) {
					lConnected = Boolean.FALSE;
				}
				return lConnected.booleanValue();
			}
		}
		throw new TGC_EFripInfoException(theCFSName, "Device not found");
	}

	public String getType() throws TGC_EFripInfoException {
		return iType;
	}

	/**
	 * This method and the other queries below return null, or 0 for getGroVersion, whatever the
	 * arguments.
	 */
	public Vector<?> getConfigurations() throws TGC_EFripInfoException {
		return null;
	}

	public Hashtable<?, ?>getDistortions(String theMode, int theWidth, int theHeight) throws TGC_EFripInfoException {
		return null;
	}

	public Hashtable<?, ?> getDotshapes() throws TGC_EFripInfoException {
		return null;
	}

	public int getGroVersion() throws TGC_EFripInfoException {
		return 0;
	}

	public double[] getMediaSizes(String theSpeed, double theWidth, double theHeight, String[] theSplit) throws TGC_EFripInfoException {
		return null;
	}

	public Hashtable<?, ?> getResolutions() throws TGC_EFripInfoException {
		return null;
	}

	public Vector<?> getSpeeds(String theDotShape, int theGroLines) throws TGC_EFripInfoException {
		return null;
	}

	public Hashtable<?, ?> getDotshapesExt() throws TGC_EFripInfoException {
		return null;
	}

	public String getKernelVersion() throws TGC_EFripInfoException {
		return null;
	}

	public Hashtable<?, ?>getLicenses() throws TGC_EFripInfoException {
		return null;
	}

	public String getNoGlobalDGC() throws TGC_EFripInfoException {
		return null;
	}

	public String getPlatemakingdgc(String theFilter) throws TGC_EFripInfoException {
		return null;
	}
}
