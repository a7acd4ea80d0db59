package com.ralletor.bg.core.server.notify.server;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * <code>NTF_TMain</code> extends a {@link PropertyChangeSupport} for SMTP properties (event kind
 * <code>smtp</code>), velocity properties (event kind <code>veloprops</code>) and JMF listeners (event kind
 * <code>jmflisteners</code>), and holds other global variables.
 * 
 * @see #SetVelocityProperties(BG_TTree)
 * @see #FireSMTP(BG_TTree)
 */
class NTF_TMain extends PropertyChangeSupport {

	/** A static link to sLogger. */
	private static Logger sLogger = Logger.getLogger(NTF_TMain.class);

	/**
	 * Configuration path of the Velocity properties. The obsolete resource loader path entry below
	 * it is deleted from the configuration when templates are moved.
	 */
	private static final String sVProps = "Resources/Notification/Velocity/Properties";

	/** The last created instance of this class. */
	private static NTF_TMain sInstance;

	/** A {@link BG_TTree tree} of usernames linked to mail addresses. */
	private BG_TTree iUsrAddresses;

	/**
	 * The velocity properties.
	 * 
	 * @see #SetVelocityProperties(BG_TTree)
	 */
	private BG_TTree iVelocityProps;

	/**
	 * SMTP host from the "Host" entry. It keeps its previous value when Reconfigure gets no SMTP
	 * tree.
	 */
	private String iHost;

	/**
	 * SMTP port from the "Port" entry. It is 25, the standard SMTP port, when the configured tree
	 * has no port.
	 */
	private BG_TUInt16 iPort;

	/** The sender of the mail messages. */
	private String iUsrSender;

	/** The SMTP user, can be overridden by the system property <code>mail.user</code>. */
	private String iUsrSmtpSrv;

	/**
	 * Only enabled entries that have a url are kept. Stays null until a JMF listener tree has been
	 * read.
	 */
	private NTF_TMain.TJMFListener[] iJMFListeners;

	/**
	 * Obtain the last created instance of this class.
	 * 
	 * @return NTF_TMain
	 */
	static NTF_TMain GetInstance() {
		// Null until the first instance has been constructed.
		return sInstance;
	}

	/**
	 * Construct a new instance of this class and register it in {@link #sInstance}.
	 */
	NTF_TMain() {
		// Every event fired by this instance carries this Boolean as its source.
		super(new Boolean(true));
		sInstance = this;
	}

	/**
	 * The system administrator is the configured sender address ("SystemAddress"), or null when
	 * none is configured.
	 */
	String GetSysAdmin() {
		return iUsrSender;
	}

	/**
	 * Procedure for guessing the mail address associated with the given user.
	 * <p>
	 * <code>{@link BG_TUserInfo#toString2()}</code> is turned into lower case and searched for an entry in the
	 * user address {@link BG_TTree tree}. If found, the string in that entry wrt. the key <code>EMail</code>
	 * is returned. If not, the lower case name itself is assumed to be the mail address.
	 * 
	 * @see #Reconfigure(BG_TTree, BG_TTree)
	 * @param aUserInfo
	 *           The {@link BG_TUserInfo} object to search for.
	 * @return String
	 */
	String EMailAddrFor(BG_TUserInfo aUserInfo) {
		String kRes = null;

		// The lookup is case-insensitive only if the keys in the address tree are lower case. For
		// example, "JDoe" is looked up as "jdoe".
		final String kUserName = aUserInfo.toString2().toLowerCase();

		// Reconfigure must have installed an address tree before this is called.
		BG_TTree kDir = iUsrAddresses.GetChild(kUserName);
		if (kDir != null) {
			kRes = (String) kDir.GetDataOfChild("EMail", 47);
		}
		if (kRes == null) {
			// When there is no entry or no EMail value, the lower case name itself is used as the
			// address, e.g. "jdoe".
			kRes = kUserName;
		}

		return kRes;
	}

	/**
	 * Sole access method for velocity properties.
	 * 
	 * @return BG_TTree
	 */
	BG_TTree VelocityProperties() {
		return iVelocityProps;
	}

	/**
	 * Sole installation method for velocity properties.
	 * <p>
	 * The given set of Velocity properties is stored in <code>iVelocityProps</code>. The
	 * <code>file.resource.loader.path</code> entry is replaced by the default template paths (see
	 * {@link #CalcDefaultVelPath(boolean)}), after which a <code>veloprops</code> event is fired.
	 * 
	 * @param aProps
	 *           The set of Velocity properties to install
	 * @see #ConvertVelocityProperties(BG_TTree, CFS_TProxy)
	 */
	private void SetVelocityProperties(BG_TTree aProps) {
		iVelocityProps = aProps;

		if (iVelocityProps == null) {
			// A null property set still yields a tree, so listeners never receive null.
			iVelocityProps = new BG_TTree();
		}

		// Any configured path is dropped, so the loader always searches the default template
		// folders.
		if (iVelocityProps.GetChild("file.resource.loader.path", 47) != null) {
			iVelocityProps.Remove("file.resource.loader.path");
		}
		iVelocityProps.Add("file.resource.loader.path", new BG_TTree(CalcDefaultVelPath(true)));

		// The old value FALSE never equals a tree, so this event always fires, even when the
		// properties are unchanged.
		firePropertyChange("veloprops", Boolean.FALSE, iVelocityProps);
	} // SetVelocityProperties()

	/**
	 * Moves the templates from a configured <code>file.resource.loader.path</code> towards the default
	 * template folder and removes that entry from the properties and the configuration.
	 * 
	 * @param aVelProps
	 *           The velocity properties read from the configuration, can be <code>null</code>
	 * @param anCFSPxy
	 *           <code>CFS</code> {@link CFS_TProxy}, used to remove the obsolete path entry from the
	 *           configuration database.
	 * @return BG_TTree
	 */
	private BG_TTree ConvertVelocityProperties(BG_TTree aVelProps, CFS_TProxy anCFSPxy) {
		if (aVelProps != null) {
			BG_TTree kDir = aVelProps.GetChild("file.resource.loader.path", 47);
			if (kDir != null) {
				try {

					BG_TURL kSrcDir = (BG_TURL) kDir.GetData();
					File kSrc = new File(kSrcDir.LocalName());
					// listFiles returns null when the configured path is not a directory or cannot
					// be read. Nothing is copied then, but the entry is still removed below.
					File[] kToCopy = kSrc.listFiles();

					if ((kToCopy != null) && (kToCopy.length > 0)) {
						File kNewDir = new File(CalcDefaultVelPath(false));
						if (!kNewDir.exists()) {
							kNewDir.mkdirs();
						}

						// Overwriting is off, so files already in the default folder are not
						// replaced by configured ones.
						final boolean kOverWrite = false;

						for (int i = 0; i < kToCopy.length; i++) {
							File kDstFile = new File(kNewDir, kToCopy[i].getName());

							String kErr = BG_TUtils.CopyFile(kToCopy[i], kDstFile, kOverWrite);
							if (kErr != null) {
								sLogger.error("Problem copying " + kToCopy[i] + " towards " + kNewDir + " : " + kErr);
							} else {
								// A source file is deleted only after its copy reported no error.
								// A failed copy leaves it in place.
								kToCopy[i].delete();
							}
						}
					}

					// reset resource loader
					aVelProps.Remove("file.resource.loader.path");

					// change also entry in configuration tree
					anCFSPxy.Delete(sVProps + "/file.resource.loader.path");

				} catch (Throwable tt) {
					// On failure the entry may still be present in the returned tree.
					// SetVelocityProperties replaces it anyway.
					sLogger.error("Problem moving mail templates.", tt);
				}
			}
		}

		return aVelProps;
	} // ConvertVelocityProperties()

	/**
	 * Calculate the default velocity path, with <code>\Notification\Templates</code> as appendix to the data
	 * root (<code>DATAROOT</code> property or <code>BG_DATA_FASTSERVER_V100</code> environment variable).
	 * Optionally the <code>dat</code> path of the product tree is appended, comma separated.
	 * 
	 * @param aAddOnPathAlso
	 *           Whether to append the product tree path
	 * @return String
	 */
	private static String CalcDefaultVelPath(boolean aAddOnPathAlso) {

		final String kSep = File.separator;

		String kPacker = kSep + "Notification";
		kPacker += File.separator;
		kPacker += "Templates";

		// The DATAROOT system property takes precedence over the environment variable.
		String kRootPath = System.getProperty("DATAROOT");
		if (kRootPath == null) {
			kRootPath = System.getenv("BG_DATA_FASTSERVER_V100");
		}

		kRootPath += kPacker;

		if (!aAddOnPathAlso) {
			return kRootPath;
		}

		String kProdPath = System.getenv(BG_TUtils.ProductTreeName());
		kProdPath += File.separator + "dat" + kPacker;

		// Comma separated, as Velocity's file resource loader path accepts a list. With root "/d"
		// and product path "/p" this gives
		// "/d/Notification/Templates,/p/dat/Notification/Templates".
		return kRootPath + ',' + kProdPath;

	} // CalcDefaultVelPath()

	/**
	 * Fires the SMTP settings as a <code>smtp</code> event.
	 * <p>
	 * If <code>aSMTP</code> is <code>null</code> a tree is built from the current sender, user, host and port
	 * values.
	 * 
	 * @param aSMTP
	 *           The set of SMTP properties to fire, can be <code>null</code>
	 */
	private void FireSMTP(BG_TTree aSMTP) {
		BG_TTree kTree = aSMTP;

		if (kTree == null) {
			kTree = new BG_TTree(8);
			if (iUsrSender != null) {
				kTree.Add("SystemAddress", new BG_TTree(iUsrSender));
			}
			if (iUsrSmtpSrv != null) {
				kTree.Add("SystemUser", new BG_TTree(iUsrSmtpSrv));
			}
			if (iHost != null) {
				kTree.Add("Host", new BG_TTree(iHost));
			}
			// Port is always added, even when no port was ever configured.
			kTree.Add("Port", new BG_TTree(iPort));
		}
		
		// Always fires, since FALSE never equals the tree. When aSMTP is given, that tree itself
		// is fired rather than the fields read from it.
		firePropertyChange("smtp", Boolean.FALSE, kTree);
	} // FireSMTP()

	/**
	 * Initializer for SMTP values and additional mail destinations.
	 * 
	 * @param aSMTP
	 *           SMTP values
	 * @param aTree
	 *           Tree of mail destinations
	 */
	void Reconfigure(BG_TTree aSMTP, BG_TTree aTree) {
		if (aTree != null) {
			// A null tree keeps the previous address tree.
			iUsrAddresses = aTree;
		}
		if (aSMTP != null) {
			iUsrSender = (String) aSMTP.GetDataOfChild("SystemAddress", 47);
			iUsrSmtpSrv = (String) aSMTP.GetDataOfChild("SystemUser", 47);
			iHost = (String) aSMTP.GetDataOfChild("Host", 47);

			BG_TUInt16 kTmpPort = (BG_TUInt16) aSMTP.GetDataOfChild("Port", 47);
			// Copied into a new BG_TUInt16, so later changes to the configuration tree do not
			// reach this field.
			iPort = kTmpPort != null ? new BG_TUInt16(kTmpPort.intValue()) : new BG_TUInt16(25);
			if (kTmpPort == null) aSMTP.Add("Port", new BG_TTree(iPort));
		}

		// The mail.user system property wins over the configured SystemUser on every
		// reconfiguration.
		String kTmpMailuser = System.getProperty("mail.user");
		if (kTmpMailuser != null) {
			iUsrSmtpSrv = kTmpMailuser;
			if (aSMTP != null) aSMTP.Add("SystemUser", new BG_TTree(kTmpMailuser));
		}
		FireSMTP(aSMTP);
	}

	/**
	 * Reads users, SMTP, localization, JMF listener and velocity settings from the configuration server and
	 * installs them.
	 */
	void Reconfigure() {
		CFS_TProxy kCFSPxy = null;

		try {
			kCFSPxy = new CFS_TProxy(System.getProperty("bg.server", "localhost"));

			BG_TTree kUsers = (BG_TTree) kCFSPxy.Get("Users");
			BG_TTree kSMTP = (BG_TTree) kCFSPxy.Get("Resources/Notification/SMTP");
			BG_TTree kTrLocations = (BG_TTree) kCFSPxy.Get("Resources/Localization");

			try {
				// A missing or unreadable JMF listener entry does not stop the rest of the
				// configuration.
				SetJMFListeners((BG_TTree) kCFSPxy.Get("Resources/JMFListeners"));
			} catch (Throwable exc) { // ignored
			}

			BG_TTree kVelProps = null;
			try {
				kVelProps = (BG_TTree) kCFSPxy.Get(sVProps);
			} catch (Throwable exc) { // ignored
			}
			// The conversion must run first, because SetVelocityProperties replaces the resource
			// loader path that the conversion reads.
			SetVelocityProperties(ConvertVelocityProperties(kVelProps, kCFSPxy));

			// Fires the smtp event. This is what makes the server create its mail sender factory.
			Reconfigure(kSMTP, kUsers);
			AddLocFiles(kTrLocations.GetChild("tm"));
			AddLocFiles(kTrLocations.GetChild("tgf"));

		} catch (Throwable exc) {
			// Any failure aborts the rest of the reconfiguration. Settings installed before the
			// failure stay in effect.
			sLogger.error("", exc);
			return;

		} finally {
			if (kCFSPxy != null) {
				// The proxy connection is released on every path, including failures.
				kCFSPxy.CancelConnection();
				kCFSPxy = null;
			}
		}
	}

	/**
	 * Install the translation view files referenced in sub trees.
	 * 
	 * @param aTrans
	 *           <code>TRM</code> translation views to add
	 * @see Loc#addDatabase(String)
	 */
	private void AddLocFiles(BG_TTree aTrans) {

		final String[] kTmp = aTrans.GetChildrenList();
		final int kListLength = kTmp != null ? kTmp.length : 0;

		for (int i = 0; i < kListLength; i++) {
			Loc.addDatabase(kTmp[i]);
		}

		// These two databases are added on every call, after the configured ones.
		Loc.addDatabase("applications");
		Loc.addDatabase("alert");

	} // AddLocFiles()
	
	void FireJMFListeners() {
		// Only fires when listeners were configured. The old value null makes the event always
		// fire then.
		if (iJMFListeners != null)
			firePropertyChange("jmflisteners", null, iJMFListeners);
	}
	
	private TJMFListener[] GetJMFListeners() {
		return iJMFListeners;
	}

	private void SetJMFListeners(BG_TTree aJMF) {
		TJMFListener[] kOldGetJMFListeners = iJMFListeners;
		TJMFListener[] kGetJMFListeners = null;
		if (aJMF != null) {
			String[] kAllListeners = aJMF.GetChildrenList();
			// GetChildrenList must not return null here, unlike in AddLocFiles.
			ArrayList<TJMFListener> kLsts = new ArrayList<TJMFListener>(kAllListeners.length + 1);
			for (int i = 0; i < kAllListeners.length; i++) {
				BG_TTree kAListenerPrpsIn = aJMF.GetChild(kAllListeners[i]);
				String kUrl = (String) kAListenerPrpsIn.GetDataOfChild("url", 47);
				Boolean kAddThisWired = (Boolean) kAListenerPrpsIn.GetDataOfChild("enabled", 47);
				Boolean kAddEchoResponseWired = (Boolean) kAListenerPrpsIn.GetDataOfChild("echoResponse", 47);
				// A listener without an "enabled" entry counts as enabled.
				boolean ok = kAddThisWired == null || kAddThisWired.booleanValue();
				if (ok) {
					if (kUrl != null) {
						kLsts.add(new TJMFListener(kAllListeners[i], kUrl, kAddEchoResponseWired));
					} else {
						sLogger.warn("ignored JMFListener:" + kAllListeners[i]);
					}
				}
			}
			iJMFListeners = new TJMFListener[kLsts.size()];
			kLsts.toArray(iJMFListeners);
			kGetJMFListeners = iJMFListeners;
		}
		 // A new array never equals the old one, so this fires whenever a tree was given.
		 firePropertyChange("jmflisteners", kOldGetJMFListeners, kGetJMFListeners);
	}
	
	static class TJMFListener {
		private String iName;
		private String iUrl;
		private boolean iEchoResponse;
		
		private TJMFListener(String jName, String aUrl, Boolean aEchoResponse) {
			iName = jName;
			iUrl = aUrl;
			// A missing echoResponse entry means false.
			iEchoResponse = aEchoResponse != null ? aEchoResponse.booleanValue() : false;
		}

		String getName() {
			return iName;
		}
		String getUrl() {
			return iUrl;
		}
		boolean isEchoResponse() {
			return iEchoResponse;
		}
	}

} // NTF_TMain
