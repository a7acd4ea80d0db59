package com.ralletor.bg.core.proof.flexproof.panel;

import com.ralletor.bg.core.lotus.EFIConnect.javaproxy32.EFIConnect32_TProxy;
import com.ralletor.bg.core.proof.fripproof.panel.FRPProof_IUIitems;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_IMergeOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFripInfo;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModelAdapter;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.Component;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class for showing the options in a folder view.
 * 
 */
public class FlexProof_TOptionsModel extends TGF_TAbstractOptionsModel implements FRPProof_IUIitems,TGC_IMergeOptionsModel {

	protected Hashtable iOptions;
	protected Vector iSeparations;
	protected Hashtable iSeparation;
	private Hashtable iFireEvent;
	protected BG_TFileInfo[] iInputs;
	private boolean iMerge = false;
	private boolean setDeviceSize = false;
	private final TGFS_TPublicParametersModelAdapter iMergePublicParametersModel;
	private final TGF_IOptions iMergeModel;


	/**
	 * Constructor.
	 */
	public FlexProof_TOptionsModel() {
		iOptions = new Hashtable();
		iSeparations = new Vector();
		iSeparation = new Hashtable();
		iFireEvent = new Hashtable();
		// Only these keys fire property changes through setMergeOption. Any other key fires there
		// only after setFireEvent(key, true).
		setFireEvent("BlackAndWhite", true);
		setFireEvent("Conf", true);
		setFireEvent("ColorManagement", true);
		setFireEvent("DestinationProfile", true);
		// The adapter is bound to "SequenceTickets[0]", the same ticket that update() reads its
		// options from.
		iMergePublicParametersModel = new TGFS_TPublicParametersModelAdapter(getPublicParametersModel(), "SequenceTickets[0]");
		iMergeModel = new MergeModel();
	}

	public TGF_IOptions getMergeModel() {
		return iMergeModel;
	}
	
	public TGFS_TPublicParametersModel getMergePublicParametersModel() {
		return iMergePublicParametersModel;
	}

	/**
	 * Reloads the options from the first sequence ticket and derives the main job name.
	 */
	public void update() {
		try {
			iOptions = ((AT_TTicket) ((Vector) getOptions().get("SequenceTickets")).elementAt(0)).Parameters();
			iSeparations = (Vector) iOptions.get("Separations");
			if (iSeparations == null) {
				iSeparations = new Vector();
				iOptions.put("Separations", iSeparations);
			}
			setOption("DeviceName", getDevice());
		} catch (Exception _e) {
			_e.printStackTrace();
		}
		try {
			String device = getDevice();
			if (device == null || device.equals("")) {
				throw new TGC_EFripInfoException("Device", "No Image-DownLoader Device could be contacted, This ticket will fail");
			}
			iMerge = TGFS_TFripInfo.getInstance(getDevice()).getMerging();
		} catch (TGC_EFripInfoException ex) {
			// Returning here leaves iInputs and iMerge as they were, so MainJobName is not
			// derived.
			Msg.error(null, ex.getReason());
			ex.printStackTrace();
			return;
		}
//	setting MainJobName for separation proofing
		iInputs = getInputs();
		// MainJobName is the longest file-name prefix shared by all inputs, trimmed further. The
		// FileName option must be set and there must be more than one input. With one input
		// nothing is set.
		if (iOptions.get("FileName") != null && iInputs.length > 1) {
			String n = iInputs[0].GetURL().FilePart();
			int maxlen = 0;
			// The loop tries prefixes of length 0, 1, 2 and so on of the first name. At the first
			// length i that some other input does not start with, maxlen becomes i - 1. For
			// example "jobC.tif" and "jobM.tif" first differ at i = 4, so maxlen = 3.
			for (int i = 0; i < n.length(); i++) {
				String s = n.substring(0, i);
				for (int j = 1; j < iInputs.length; j++) {
					if (!iInputs[j].GetURL().FilePart().startsWith(s)) {
						maxlen = i - 1;
						i = n.length() + 1;
						break;
					}
				}
			}
			// If no other input ever differs within the first name's length, maxlen stays 0 and
			// MainJobName is left unchanged. Continuing the example, charAt(2) is 'b', so
			// MainJobName becomes substring(0, 2), which is "jo".
			if (maxlen > 0) {
//			if the last character of the common prefix is not a '_' then one character is cut, otherwise two
				if (n.charAt(maxlen - 1) != '_')
					iOptions.put("MainJobName", n.substring(0, maxlen - 1));
				else
					iOptions.put("MainJobName", n.substring(0, maxlen - 2));
			}
		} else {
			if (iInputs.length > 1) {
//			Set the MainJobName to the name of the first file
				String n = iInputs[0].GetURL().FilePart();
				iOptions.put("MainJobName", n);
			}
		}
	}

	/**
	 * Set the value of the specified option and fire a property change
	 * if the value differs from the old one.
	 * 
	 * @param _key
	 *            the name of the option
	 * @param _value
	 *            the new value of the option
	 */
	@Override
	public Object setOption(String _key, Object _value) {

		// A null old value makes equals throw, and the catch counts that as a change. So the first
		// assignment of any key always fires.
		Object old = getOption(_key);
		Boolean fire = (Boolean) iFireEvent.get(_key);
		if (fire == null) {
			fire = Boolean.valueOf(false);
		}
		Object oldObject = getOption(_key);
		Boolean changed;
		try {
			if (oldObject.equals(_value)) {
				changed = false;
			} else {
				changed = true;
			}
		} catch (Exception ex) {
			changed = true;
		}

		// A null DestinationProfile is stored and reported as an empty string, never as null.
		if (_key.equals("DestinationProfile") && _value == null) {
			_value = new String("");
		}

		iOptions.put(_key, _value);
		if (changed) { //it was different ==> fire event
			firePropertyChange(_key, oldObject, _value);
		}
		return _value;
	}

	/**
	 * Get the value of the specified option.
	 * 
	 * @param _name
	 *            the name of the option (i.e. "JobName");
	 * @return Object the value of that option
	 */
	@Override
	public Object getOption(String _name) {
		Object value = null;
		value = iOptions.get(_name);
		return value;
	}

	/**
	 * Set the specified job option to the specified value.
	 * 
	 * @param _name
	 *            the name of the option (i.e. "JobName");
	 * @param _value
	 *            the value of the option
	 */
	public Object setMergeOption(String _name, Object _value) {

		Boolean fire = (Boolean) iFireEvent.get(_name);
		// Unlike setOption, this fires only for keys registered true in iFireEvent. A null value
		// removes the key, and the old value is returned rather than the new one.
		return setOption(iOptions, _name, _value, fire == null ? false : fire.booleanValue(), true);
	}

	/**
	 * Get the value of the specified option.
	 * 
	 * @param _name
	 *            the name of the option (i.e. "JobName");
	 * @return Object the value of that option
	 */
	public Object getMergeOption(String _name) {
		return iOptions == null ? null : iOptions.get(_name);
	}

	/**
	 * Set an option.
	 * 
	 * @param _name
	 *            the name of the option (i.e. "JobName");
	 * @param _value
	 *            the value of the option
	 * @param _fire
	 *            if true firePropertyChange is called with the old and new value
	 */
	private Object setOption(Hashtable _options, String _name, Object _value, boolean _fire, boolean _removeNull) {
		if (_options == null)
			return null;

		Object old = null;

		if (_value == null && _removeNull) {
			old = _options.remove(_name);
		} else {
			old = _options.put(_name, _value);
		}

		if (_fire) {
			firePropertyChange(_name, old, _value);
		}
		return old;
	}

	/**
	 * Set the boolean that decides whether or not to fire an event if that
	 * option is set to a different value.
	 * 
	 * @param _name
	 *            the name of the option in question
	 * @param _yesno
	 *            true: fire an event false: don't fire an event
	 */
	@Override
	public void setFireEvent(String _name, boolean _yesno) {
		Boolean yesno = _yesno ? Boolean.TRUE : Boolean.FALSE;
		iFireEvent.put(_name, yesno);
	}

	public FlexProof_TOptionsModel getModel() {
		return this;
	}

	/**
	 * Checks whether a configuration that outputs to an EFI printer can be used.
	 */
	public boolean OKtoLaunchEFIConf() {
		// Only configurations whose OutputType is "E Printer" are checked further. Template names
		// and other output types pass at once, while a failed configuration read refuses the
		// launch.
		boolean result = true;
		try {
			CFS_TProxy config = Finder.getConfigServer();
			String device = getDevice();
			String proofconf = getOption("Conf").toString();
			if (SmartName.ContainsTemplates(proofconf)) {
//			 it is a template Conf
				return result;
			}
			String s = (String) config.Get("Devices/Instances/" + device + "/DownLoader/Config/Config/" + proofconf + "/OutputType");
			if (s.equals("E Printer")) { //ok, this proofing conf outputs to an EFI printer wich means flexi must be active : begin the tries ...
			} else {
				return result;
			}
		} catch (Exception e) {
			return false;
		}
		boolean launch = false;
		boolean efirunning = false;
		EFIConnect32_TProxy efiobj = null;
		try {
			Logon_TProxy logon = new Logon_TProxy(getProofNodeName());
			efirunning = logon.FlexInfo("XFServerWin32");
		} catch (Exception e) {
		}
		// The proxy is created only when the logon server reports the XFServerWin32 license as
		// active.
		if (efirunning) {
			try {
				efiobj = new EFIConnect32_TProxy(Finder.getHost());
			} catch (Exception e) {
			}
		}
		if (efiobj != null) {
			int a = 0;
			try {
				a = efiobj.XF_Init(getProofNodeName());
			} catch (Exception e2) {
				Msg.error(null, Loc.translate("frpproof.general.eficonnectionfailed"));
			}
			// XF_Init returning 0, or throwing so that a stays 0, is treated as no connection.
			if (a == 0) {
//					EFI doesn't work
				efiobj = null;
				Msg.error(null, Loc.translate("frpproof.general.eficonnectionfailed"));
			} else { //EFI is running
//					conf must be an Efi one
				String conf = getOption("Conf").toString();
				int replaceint = 0;
				try {
					replaceint = efiobj.getXFWorkflowID(getProofNodeName(), conf);
				} catch (Exception e) {
				}
				// A configuration counts as an EFI one only when its workflow ID is positive.
				// Otherwise launch stays false without any message.
				if (replaceint > 0) { //it is an Efi one
					int foo = 0;
					try {
						foo = efiobj.getXFWorkflowType(getProofNodeName(), conf);
					} catch (Exception e) {
					}
					//only workflow type 0 is allowed
					if (foo == 0) {
						launch = true;
					} else if (foo == 1) {
						Msg.error(null, Loc.translate("frpproof.general.workflowtype1"));
					} else if (foo == 2) {
						Msg.error(null, Loc.translate("frpproof.general.workflowtype2"));
					} else if (foo == 3) {
						Msg.error(null, Loc.translate("frpproof.general.workflowtype3"));
					} else if (foo == 4) {
						Msg.error(null, Loc.translate("frpproof.general.workflowtype4"));
					}
				}
			}
			// Once a proxy was created, XF_End is always attempted, whatever the outcome above.
			try {
				efiobj.XF_End(getProofNodeName());
			} catch (Exception e) {
			}
			efiobj = null;
		}
		return launch;

	}

	public boolean OKToLaunch() {
		// The EFI check runs first, so a failing EFI configuration hides every other error
		// message.
		if (!OKtoLaunchEFIConf())
			return false;

		FS_TProxy filesrv = Finder.getFileServer();
		String device = getDevice();
		if (device == null || device.equals("")) {
			String message = Loc.translate("frpproof.model.caption.NoIDDevice.error");
			Msg.error(null, message);
			return false;
		}
		//check if all sepfiles have identical dimensions 
		if (iInputs.length == 0) {
			return true;
		}

//		get the dimensions of the first file
		Hashtable iQuery = new Hashtable();
		iQuery.put("HSize", BG_TAnyNull.sInstance);
		iQuery.put("VSize", BG_TAnyNull.sInstance);
		Hashtable queryreplies = null;
		double mainH = 0;
		double mainV = 0;
		try {
			queryreplies = filesrv.Query(iInputs[0].GetURL(), iQuery);
		} catch (Exception ex) {
			ex.printStackTrace();
			Msg.error(null, ex.getMessage());
			return false;
		}
		mainH = ((Double) queryreplies.get("HSize")).doubleValue();
		mainV = ((Double) queryreplies.get("VSize")).doubleValue();

//		now get the dimensions of all other files
		for (int i = 1; i < iInputs.length; i++) {
			try {
				queryreplies = filesrv.Query(iInputs[i].GetURL(), iQuery);
			} catch (Exception ex) {
				ex.printStackTrace();
				Msg.error(null, ex.getMessage());
				return false;
			}
			// Sizes are compared exactly as doubles, so every separation must report identical
			// HSize and VSize.
			if (((Double) queryreplies.get("HSize")).doubleValue() != mainH) {
				String message = Loc.translate("frpproof.model.caption.SepsNotSameSize");
				Msg.error(null, message);
				return false;
			}
			if (((Double) queryreplies.get("VSize")).doubleValue() != mainV) {
				String message = Loc.translate("frpproof.model.caption.SepsNotSameSize");
				Msg.error(null, message);
				return false;
			}
		}

		// The paper-size check runs only when the device does not merge.
		if (!iMerge) {
			//		check if the job fits in the conf size,
			//  only if fit is not set to true
			try {
				CFS_TProxy config = Finder.getConfigServer();
				String confDevice = getDevice();

				String proofconf = getOption("Conf").toString();
				// Returning true here for a template configuration also skips the ink-name,
				// colorbeam and roll checks below.
				if (SmartName.ContainsTemplates(proofconf)) {
//					 it is a template Conf
					 return true;
				}

				BG_TUInt32 height = (BG_TUInt32) config.Get("Devices/Instances/" + confDevice + "/DownLoader/Config/Config/" + proofconf + "/PaperHeight");
				BG_TUInt32 width = (BG_TUInt32) config.Get("Devices/Instances/" + confDevice + "/DownLoader/Config/Config/" + proofconf + "/PaperWidth");
				// The integer division truncates before the conversion to double. For example, a
				// PaperWidth of 2105000 gives a wsize of 210.0.
				double hsize = height.intValue() / 10000;
				double wsize = width.intValue() / 10000;

				if (height.intValue() != 0 && width.intValue() != 0) {
					double jobheightsize = 0;
					double jobwidthsize = 0;

					try {
						Hashtable iQuery2 = new Hashtable();
						iQuery2.put("HSize", BG_TAnyNull.sInstance);
						iQuery2.put("VSize", BG_TAnyNull.sInstance);
						Hashtable queryreplies2 = filesrv.Query(iInputs[0].GetURL(), iQuery2);
						jobheightsize = ((Double) queryreplies2.get("HSize")).doubleValue();
						jobwidthsize = ((Double) queryreplies2.get("VSize")).doubleValue();
					} catch (Exception ex) {
						ex.printStackTrace();
						Msg.error(null, ex.getMessage());
						return false;
					}

					Boolean fit = (Boolean) getOption("Fit");
					if (fit == null) {
						fit = false;
					}

					if (fit == false) { //check the size because fit is false
						// The paper width is compared with the job's HSize and the paper height
						// with its VSize.
						if (wsize < jobheightsize || hsize < jobwidthsize) {
							String message = Loc.translate("frpproof.model.jobigger");
							int answer = Msg.yesno(null, message);
							// Answer 1 cancels the launch. Any other answer carries on despite the
							// oversized job.
							if (answer == 1)
								return false;
						}
					}
				} else if (height.intValue() == 0 || width.intValue() == 0) {
					if (iMerge) {
						String message = Loc.translate("frpproof.general.fit.notmergingconf") + Loc.translate("frpproof.general.fit.height") + height.toString() + Loc.translate("frpproof.general.fit.width") + width.toString();
						Msg.error(null, message);
						return false;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				String message = Loc.translate("frpproof.general.fit.serious");
				Msg.error(null, message);
				return false;
			}
		} // end if !iMerge
		
		//check if all separations have an inkname set
		for (int i = 0; i < iInputs.length; i++) {
			// InkName is compared case-insensitively with "<unknown>". The Separations vector must
			// hold at least one entry per input.
			if (((Hashtable) ((Vector) iOptions.get("Separations")).elementAt(i)).get("InkName").toString().toLowerCase().equals("<unknown>")) {
				try {
					// Files whose local name ends in "eps" pass without an ink name. A name
					// shorter than three characters throws, and that is reported as SomeSepNoInk.
					if (iInputs[i].GetURL().LocalName().substring(iInputs[i].GetURL().LocalName().length() - 3, iInputs[i].GetURL().LocalName().length()).equals("eps")) {
//						if it's some composite proof with some eps, which have no inkname, just let it trough
						System.out.println(" we are letting an .eps file pass!");
					} else {
						Msg.error(null, Loc.translate("frpproof.model.thesep") + " " + iInputs[i].GetURL().LocalName() + " " + Loc.translate("frpproof.model.hasnoinkdef"));
						return false;

					}
				} catch (Exception e) {
					Msg.error(null, Loc.translate("frpproof.model.SomeSepNoInk"));
					return false;
				}
			}
		}

		// colorbeam configurations require the R2F merge algorithm
		try {
			CFS_TProxy config = Finder.getConfigServer();
			String confDevice = getDevice();
			String proofconf = getOption("Conf").toString();
			if (SmartName.ContainsTemplates(proofconf)) {
//				 it is a template Conf
				 return true;
			}
			String outputType = config.Get("Devices/Instances/" + confDevice + "/DownLoader/Config/Config/" + proofconf + "/OutputType").toString();
			String merge = config.Get("Devices/Instances/" + confDevice + "/MergeParameters/Algorithm").toString();
			// Any OutputType containing "colorbeam", in any case, requires exactly the R2F merge
			// algorithm class name.
			if (outputType.toLowerCase().indexOf("colorbeam") >= 0) {
				if (!merge.equals("com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm")) {
					Msg.error(null, Loc.translate("Tfrpproof.model.colorbeamconf"));
					return false;
				}
			}

		} catch (Exception _e) {
			Msg.error(null, Loc.translate("frpproof.model.conftype"));
			return false;
		}
		
		// Cannot merge to a roll proofer without specifying page size which results to errors when merging to proofers
		try {
			CFS_TProxy config = Finder.getConfigServer();
			String confDevice = getDevice();
			String proofconf = getOption("Conf").toString();
			if (SmartName.ContainsTemplates(proofconf)) {
//				 it is a template Conf
				 return true;
			}
			BG_TUInt32 height = (BG_TUInt32) config.Get("Devices/Instances/" + confDevice + "/DownLoader/Config/Config/" + proofconf + "/PaperHeight");
			BG_TUInt32 width = (BG_TUInt32) config.Get("Devices/Instances/" + confDevice + "/DownLoader/Config/Config/" + proofconf + "/PaperWidth");
			String papersource = config.Get("Devices/Instances/" + confDevice + "/DownLoader/Config/Config/" + proofconf + "/Paper Feed").toString();
			String spawnOnRollProof=null;
			try{
				// The NoRollMerge key only needs to exist. Its presence alone makes roll and sheet
				// paper alike require both dimensions.
				spawnOnRollProof = config.Get("Devices/Instances/" + confDevice + "/DownLoader/NoRollMerge").toString();
			}catch (Exception _e) {
				spawnOnRollProof = null;
			}

			if (spawnOnRollProof == null){
				// Roll paper needs only a non-zero width, and sheet paper needs both width and
				// height. These errors are raised only when merging.
				if ( papersource.toLowerCase().lastIndexOf("roll") >= 0 && width.intValue() == 0){
					if (iMerge) {
						String message = Loc.translate("frpproof.general.roll.error") + Loc.translate("frpproof.general.fit.height") + height.toString() + Loc.translate("frpproof.general.fit.width") + width.toString();
						Msg.error(null, message);
						return false;
					}
				} else if (papersource.toLowerCase().lastIndexOf("roll") < 0  && (height.intValue() == 0 || width.intValue() == 0)) {
					if (iMerge) {
						String message = Loc.translate("frpproof.general.fit.notmergingconf") + Loc.translate("frpproof.general.fit.height") + height.toString() + Loc.translate("frpproof.general.fit.width") + width.toString();
						Msg.error(null, message);
						return false;
					}
				}
			} else {
				if (height.intValue() == 0 || width.intValue() == 0) {
					if (iMerge) {
						String message = Loc.translate("frpproof.general.fit.notmergingconf") + Loc.translate("frpproof.general.fit.height") + height.toString() + Loc.translate("frpproof.general.fit.width") + width.toString();
						Msg.error(null, message);
						return false;
					}
				}
			}
			 
		} catch (Exception _e) {
			_e.printStackTrace();
			Msg.error(null, Loc.translate("frpproof.general.fit.serious"));
			return false;
		}
		
		return true;
	}

	public void launch() {

	}

	public void SetJobOption(String aName, Object aValue) {

	}

	public Object GetJobOption(String aName) {
		return null;
	}

	public Object getSeparationOption(String aName, int aNum) {

		// Here aNum is an index. The call also moves the shared iSeparation cursor.
		iSeparation = (Hashtable) iSeparations.elementAt(aNum);
		return iSeparation.get(aName);
	}
	public String getProofNodeName() throws Exception {
		String device = getDevice();
		String result = Finder.getConfigServer().Get("Devices/Instances/" + device + "/DownLoader/ProofNode/ProofNodeName").toString();
		return result;
	}
	
	public String getProofDeviceName() throws Exception {
		return getDevice();
	}

	public void setSeparationOption(String aName, Object aValue, int aNum, int aScnt) {

		// Here aNum is the expected count. If it differs from the current size, all existing
		// separations are discarded and replaced by aNum empty tables before index aScnt is set.
		if (aNum != iSeparations.size()) {
			iSeparations.removeAllElements();
			for (int j = 0; j < aNum; j++) {

				iSeparations.addElement(new Hashtable());
				iSeparation = (Hashtable) iSeparations.elementAt(j);
			}
		}

		iSeparation = (Hashtable) iSeparations.elementAt(aScnt);

		// Choosing the Designer color group resets Coordtype to "NO" and the C, M, Y and K values
		// to 0. The chosen group is then stored.
		if (aName.equals("ColorGroup") && ((String) aValue).equals("Designer")) {
			iSeparation.put("Coordtype", "NO");
			iSeparation.put("C", new BG_TUInt32(0L));
			iSeparation.put("M", new BG_TUInt32(0L));
			iSeparation.put("Y", new BG_TUInt32(0L));
			iSeparation.put("K", new BG_TUInt32(0L));
		}
		iSeparation.put(aName, aValue);
	}

	public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] aFi, AT_TTicket aTicket, TGFS_ITaskLaunchOptionsModel aInterface) {

		// Fewer than two files produce no tickets.
		if (aFi == null || aFi.length < 2) {
			return null;
		}
		AT_TTicket rtn[] = new AT_TTicket[1];
		for (int j = 0; j < rtn.length; j++) {
			// The given ticket itself is returned. Its Inputs vector is cleared and refilled in
			// place with the URLs of aFi.
			rtn[0] = aTicket;

			Vector inputs = aTicket.Inputs();
			inputs.removeAllElements();
			for (int i = 0; i < aFi.length; i++) {
				inputs.addElement(aFi[i].GetURL());
			}

		}
		return rtn;
	}
	@Override
	public String getDevice() {
		return getOutputName();
	}
	private class MergeModel implements TGF_IOptions {
		public Object getOption(String _name) {
			return getMergeOption(_name);
		}

		public TGFS_TPublicParametersModel getPublicParametersModel() {
			return iMergePublicParametersModel;
		}

		public Object setOption(String _name, Object _value) {
			return setMergeOption(_name, _value);
		}
	}
	public Hashtable getSeparation(String filename){
		Vector iSeps = (Vector)iOptions.get("Separations");
		Hashtable found = null;
		Hashtable tryagain;
		try{
			int i=0;
			while (i< iSeps.size()){
				tryagain=(Hashtable)iSeps.elementAt(i);
				try{
					// Entries without a FileName throw inside the inner try and are skipped.
					if ((tryagain.get("FileName")).toString().equals(filename)){
						found = tryagain;
						break;
					}
				}catch (Exception e){};
				i++;
			};
			// The method returns null if no entry matches or if Separations is missing.
			if (i==iSeps.size())
				found = null;
			return found;
		}catch (Exception e) {
			return null;
		}
	}
public void setSeparation(Hashtable theNewSep, int theNb){
	Vector iSeps = (Vector)iOptions.get("Separations");
	// An empty or missing Separations list is first filled with one placeholder per input. This
	// lets setElementAt find index theNb.
	if (iSeps == null || iSeps.size()==0) {
		adddummyseps();
		iSeps = (Vector)iOptions.get("Separations");
	};
	iSeps.setElementAt(theNewSep,theNb);
}
public String getOutputDirectory() throws TGC_EFripInfoException {
	String conf= (String) getOption("Conf");
	// An empty configuration name falls back to the OutputPath option.
	if (conf.equals("")) 
		return (String)getOption("OutputPath");
	else{
		String outdir = TGFS_TFripInfo.getInstance(getDevice()).getOutdir(conf);
		return outdir;
	}
}
@Override
public Hashtable getInfoForConfig(String _conf) throws TGC_EFripInfoException {
	return TGFS_TFripInfo.getInstance(getDevice()).getInfoForConfig(_conf);
}
@Override
public Hashtable getInfoForConfig() throws TGC_EFripInfoException {
	String conf= (String) getOption("Conf");
	return TGFS_TFripInfo.getInstance(getDevice()).getInfoForConfig(conf);
}
public BG_TTree getUIItemsForConfig(String _conf) throws TGC_EFripInfoException {
	// The FRIP info for this device must be a FlexProof_TFripInfo, or the cast throws.
	return ((FlexProof_TFripInfo) TGFS_TFripInfo.getInstance(getDevice())).getUIItemsForConfig(_conf);
}

//	to make sure that iOptions has separations ....
private void adddummyseps() {
	Vector iSeps = (Vector)iOptions.get("Separations");
	if (iSeps == null) {
		iSeps = new Vector();
		iOptions.put("Separations", iSeps);
	}
	for (int i=0 ; i< iInputs.length ; i++){
		Hashtable ht = new Hashtable();
		ht.put("InkName","");
		ht.put("InkBook","");
		ht.put("FilName","");
		iSeps.addElement(ht);
	}
}


	
	/**
	 * Check if merging is enabled
	 */
	@Override
	public boolean mergingEnabled() {
		return iMerge;
	}	@Override
	public Hashtable getJobParameters() {
		return new Hashtable();
	}

	@Override
	public Hashtable getDispatcherQueueSettings()
			throws TGC_EFripInfoException {
			return new Hashtable();
	}
}
