package com.ralletor.bg.print.impose.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.FileResourceMgr;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.tgc.TGC_TPlugInDoesNotKnowException;

import java.util.Hashtable;
import java.util.Vector;

/**
 * <code>IMP_TTemplateMgr</code> is the implementation of the
 * <code>IMP_ITemplateMgr</code> interface for the template selection
 * interface.
 */
public class IMP_TTemplateMgr extends FileResourceMgr implements IMP_ITemplateMgr {
	// keys for querying the template file information:
	private static final String sTypeKey = "Type";
	private static final String sInfoKey = "Info";
	private static final String sVersionKey = "Version";

	// paths of ScopeTemplates and GRS320Templates
	private static final String sGRSTemplates = "Resources/Impose/Templates";
	private static final String sPDFTemplates = "Resources/Impose/ScopeTemplates";

	// the two modes for ScopeTemplates and GRS320Templates:
	public static final String sSGRS320 = "GRS320";
	public static final String sSPDF = "PDF";

	// the query as Hashtable to read the template information
	private static final Hashtable<String, Object> sTable = new Hashtable<String, Object>();

	// static block: initializes the query
	static {
		sTable.put(sTypeKey, BG_TAnyNull.sInstance);
		sTable.put(sInfoKey, BG_TAnyNull.sInstance);
		sTable.put(sVersionKey, BG_TAnyNull.sInstance);
	}

	private IResource iCentralTemplateLocation;
	private boolean iTrueType = true; // (=default) use the true template type attribute (false => filename extension) 
	private String iMode;

	/**
	 * Constructor method.<br/> Initializes the template manager in PDF
	 * mode.
	 */
	public IMP_TTemplateMgr() throws Exception {
		super();

		// iMode is still null here, so changeMode always differs and refreshes.
		changeMode(sSPDF);
	}

	/**
	 * Gets whether the true type of the files is used (otherwise 'type' is used = extension like .sst etc).
	 */
	public boolean getTrueType() {
		return iTrueType;
	}

	/**
	 * Sets whether the true type of the files shall be used (otherwise 'type' is used = extension like .sst etc).
	 */
	public void setTrueType(boolean aTrueType) {
		iTrueType = aTrueType;
	}
	
	/**
	 * Gets the mode (PDF or GRS320).
	 */
	public String getMode() {
		return iMode;
	}

	/**
	 * Sets the mode (PDF or GRS320).
	 */
	public void setMode(String aMode) {
		changeMode(aMode);
	}

	/**
	 * Changes the mode and refreshes the manager if the mode differs from the
	 * current one. Returns whether the mode was changed.
	 */	
	public boolean changeMode(String aMode)	{
		// Null falls back to PDF; the same mode as now skips the refresh.
		String mode = (aMode != null) ?  aMode : sSPDF; // if aMode is null, set it to sSPDF

		if (!(mode.equals(iMode))) {
			iMode = mode;

			// A failed refresh is only printed; the mode still counts as changed.
			try {
				refresh();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Gets the central template location
	 */
	public IResource getCentralTemplateLocation() {
		return iCentralTemplateLocation;
	}

	/**
	 * Gets the central templates.
	 */
	public IResource[] getCentralTemplates() throws Exception {
		IResource location = getCentralTemplateLocation();
		if (location == null)
			return new IResource[0];

		IResource[] templates = getResources(location, false);

		// A null result is returned as null, not as an empty array.
		if (templates == null || templates.length <= 0)
			return templates;

		// Limit the templates to those that are leaves.
		Vector v = new Vector(templates.length);
		for (int j = 0; j < templates.length; j++) {
			// Folders and other non-leaves are dropped.
			if (templates[j].isLeaf()) {
				v.addElement(templates[j]);
			}
		}

		templates = new IResource[v.size()];
		v.copyInto(templates);

		return templates;
	}

	/**
	 * Checks if the template resource with the specified URL is a central
	 * template.
	 */
	public boolean isCentralTemplate(BG_TURL url) {
		if (url == null)
			return false;

		FileResource fr = (FileResource) getCentralTemplateLocation();
		if (fr == null)
			return false;

		try {
			// Only direct children of the location count; files in subfolders do not.
			BG_TURL parent = url.Parent();
			return fr.getURL().equals(parent);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Gets a FileResource from the given URL of the template file.<br />
	 * 
	 * If "TrueType" is on, the file is queried and a
	 * TGC_TPlugInDoesNotKnowException is thrown if its version or type is unknown
	 * or not accepted. Otherwise the file name extension is compared with the type
	 * and null is returned if it differs. Other errors give null.
	 * 
	 * @param url
	 *            The URL of the source.
	 * @param type
	 *            The type of the resource, e.g. ItX etc.
	 */
	public IResource getTemplateResource(BG_TURL url, String type) throws Exception {
		return getTemplateResource(url, type, 0.0f);
	}


	/**
	 * Gets a FileResource from the given URL of the template file.<br />
	 * 
	 * If "TrueType" is on, the file is queried and a
	 * TGC_TPlugInDoesNotKnowException is thrown if its version or type is unknown
	 * or not accepted. Otherwise the file name extension is compared with the type
	 * and null is returned if it differs. Other errors give null.
	 * 
	 * @param url
	 *            The URL of the source.
	 * @param type
	 *            The type of the resource, e.g. ItX etc.
	 * @param minVersion
	 *            The minimum version.
	 */
	public IResource getTemplateResource(BG_TURL url, String type, float minVersion) throws Exception {
		try {
			if (getTrueType()) {
				Hashtable ret = Finder.getFileServer().Query(url, sTable);

				// Check the version
				String version = (String) ret.get(sVersionKey);
				// Version is checked before type, so a file lacking both reports the version
				// error.
				if (version == null) {
					throw new TGC_TPlugInDoesNotKnowException("imptgc.error.UnknownFileVersion");
				} else if (Float.valueOf(version).floatValue() < minVersion) {
					throw new TGC_TPlugInDoesNotKnowException("imptgc.error.UnsupportedVersion");
				}

				// Check the type
				String description = (String) ret.get(sTypeKey);
				if (description != null) {
					// Case is ignored, so "ITX" matches "ItX".
					if (description.equalsIgnoreCase(type)) {
						return new FileResource((BG_TFileInfo) ret.get(sInfoKey));
					} else {
						throw new TGC_TPlugInDoesNotKnowException("imptgc.error.UnsupportedFileType");
					}
				} else {
					throw new TGC_TPlugInDoesNotKnowException("imptgc.error.UnknownFileType");
				}
			// The filename contains also the type: check if it is the same as the wanted one
			} else {
				String filename = url.FileName();
				// Text after the last dot, e.g. "a.b.itx" gives "itx"; without a dot the whole
				// name is compared.
				String typ = filename.substring(filename.lastIndexOf('.') +1);
				if (!typ.equalsIgnoreCase(type)) {
					return null;
				}
			}

			// type is OK
			return new FileResource(url);
			
		// Let these exceptions be thrown on
		} catch (TGC_TPlugInDoesNotKnowException ex) {
			// These two propagate so callers can report them; every other failure yields null.
			throw ex;
		} catch (BG_EException ex) {
			throw ex;
		
		// All other exceptions: the template could not be read
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	protected void findRoots() throws Exception {
		try {
			// super.findRoots() runs first so the central location can then be put in front of its
			// roots.
			super.findRoots();

			BG_TURL templateDir = readTemplateDir(iMode);
			// The location is set even for a null directory but is only added as a root when one
			// exists.
			setCentralTemplateLocation(createCentralTemplateLocation(templateDir));
			if (templateDir != null) {
				addTemplateDirAsRoot();
			}
		} catch (Exception ex) {
			System.out.println("Error setting roots in manager");
			// Ignore the problem
			ex.printStackTrace();
		}
	}

	private void addTemplateDirAsRoot() {
		// Index 0 puts the central templates first among the roots.
		iRoots.insertElementAt(iCentralTemplateLocation, 0);
	}

	private BG_TURL readTemplateDir(String aMode) {
		String sConfigFileName = null;

		// An unknown mode yields no directory.
		if (aMode.equals(sSGRS320)) {
			sConfigFileName = sGRSTemplates;
		} else if (aMode.equals(sSPDF)) {
			sConfigFileName = sPDFTemplates;
		}
		if (sConfigFileName == null)
			return null;

		// Get the Configuration Server
		CFS_TProxy cfs = Finder.getConfigServer();
		// Without a config server no fallback is tried.
		if (cfs == null)
			return null;
		try {
			// Try it with indirection url
			return (BG_TURL) cfs.Get(sConfigFileName);
		} catch (BG_EException ex) {
			try {
				String host = Finder.getHost();
				System.out.println("Host = " + host);
				BGM_TProxy bgm = new BGM_TProxy(host);
				String msName = bgm.MasterServerName(); // Get the name of the master server
				System.out.println("MasterServerName = " + msName);
				String sFolderSpec = "file://" + msName + "/Impose/";
				// Build the folder on the master server directly (as fallback)
				if (aMode.equals(sSGRS320)) {
					sFolderSpec += "Templates";
				} else if (aMode.equals(sSPDF)) {
					sFolderSpec += "ScopeTemplates";
				}
				System.out.println("FolderSpec = " + sFolderSpec);
				return new BG_TURL(sFolderSpec);
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
		} catch (Exception ex) {
			// Any other failure returns null without the fallback.
			ex.printStackTrace();
		}
		return null;
	}

	private FileResource createCentralTemplateLocation(BG_TURL aTemplateDir) {
		String caption = Loc.translate("imptgc.caption.MyTemplates");
		return new FileResource(caption, aTemplateDir, "ACC");

	}

	private void setCentralTemplateLocation(IResource aCentralTemplateLocation) {
		iCentralTemplateLocation = aCentralTemplateLocation;
	}
}
