package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Provide the ink names common to a set of input files.
 */
@SuppressWarnings("nls")
public class TGC_TInkDataProvider extends TGC_TSmartCombo.TAbstractDataProvider {
	
	/** the CMS proxy to query for inks */
	private CMS_TProxy mCmsProxy;
	/** the maximum number of files to query inks from */
	private int mFileCountLimit = 50;
	/** determines whether to include process inks **/
	private boolean mProcessColorsAllowed = true;
	/** files to process */
	private BG_TFileInfo[] mInputs;

	/** Construct a default data provider. */
	public TGC_TInkDataProvider() {
		// A null proxy makes the other constructor fall back to the CMS server from Finder.
		this(null);
	}

	/**
	 * Construct a data provider with a custom cms proxy.
	 * 
	 * @param aCmsProxy the proxy to access color data
	 */
	public TGC_TInkDataProvider(CMS_TProxy aCmsProxy) {
		mCmsProxy = aCmsProxy;
		if (mCmsProxy == null) {
			mCmsProxy = Finder.getCMSServer();
		}
	}
	
	/**
	 * Set the inputs to retrieve inks from.
	 * @param pInputs the list of inputs
	 */
	public void setInputs(BG_TFileInfo[] pInputs) {
		mInputs = pInputs;
	}

	public void setProcessInksAllowed(boolean processInksAllowed) {
		this.mProcessColorsAllowed = processInksAllowed;
	}
	@SuppressWarnings("unchecked")
	/* @see com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo.TAbstractDataProvider#getChoices(boolean) */
	public Vector<?> getChoices(boolean pImmediate) {
		return getInks(mInputs);
	}

	/** Return a vector of ink names for the given inputs */
	@SuppressWarnings("unchecked")
	private Vector<String> getInks(BG_TFileInfo[] inputs) {
		Vector inks = new Vector();
		if (inputs != null) {
			// With more inputs than the limit (50 by default), the file server is not queried and
			// the list is empty.
			if (inputs.length > mFileCountLimit) {
				return inks;
			}
			
			// Any failure is only printed, and inks then stays the empty vector.
			try {
				Vector files = new Vector(inputs.length);
				for (BG_TFileInfo file : inputs) {
					files.add(file.GetURL());
				}
				
				Hashtable tags = new Hashtable();
				// Only the "Inks" tag is requested; its value is a null placeholder.
				tags.put("Inks", BG_TAnyNull.sInstance);
				
				Hashtable files2tags = Finder.getFileServer().Query(files, tags, false);
				inks = getCommonInkNames(files2tags);

			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return inks;
	}

	
	/** Return a vector of ink names that are common to all inputs == an intersection */
	private Vector<String> getCommonInkNames(Hashtable<BG_TURL, Hashtable<String, Object>> files2tags) {
		Vector commonInks = new Vector();
		
		// The first file seeds the list and later files can only remove entries, giving the
		// intersection. With no files the result is empty.
		boolean startWithPartialList = true;
		for (Hashtable<String, Object> tags : files2tags.values()) {
			
			Vector inks = (Vector) tags.get("Inks");
			Vector currentInks = new Vector();
			for (Hashtable<String, String> ink : (Vector<Hashtable<String, String>>) inks) {
				
				String type = ink.get("Type");
				String color = ink.get("Color");
				
				// When process inks are not allowed, they are dropped before the intersection.
				if (!mProcessColorsAllowed && "process".equalsIgnoreCase(type)) {
					continue;
				}
				
				// Entries are compared by table equality on book and ink. An ink without a Type
				// has no "book" key, so it never matches a typed ink of the same color.
				Hashtable inkTable = new Hashtable();
				if (type != null) {
					inkTable.put("book", type);
				}
				inkTable.put("ink", color);
				if (!currentInks.contains(inkTable)) {
					currentInks.add(inkTable);
				}
			}
			if (startWithPartialList) {
				commonInks.addAll(currentInks);
			} else {
				commonInks.retainAll(currentInks);
			}
			startWithPartialList = false;
		}
		
		if (commonInks.isEmpty()) {
			return new Vector<String>();
		}
		
		try {
			// The names returned are matched back to commonInks by position.
			Vector inkNames = mCmsProxy.TIDB_BGNameToGUINameOfInks(commonInks);
			Vector inkDescrs = new Vector(inkNames);
			for (int i = 0; i < commonInks.size(); i++) {
				String inkName = (String) inkDescrs.get(i);
				Hashtable inkTable  = (Hashtable) commonInks.get(i);
				String book = (String) inkTable.get("book");
				String ink = (String) inkTable.get("ink");
	
				// Process inks C, M, Y and K get their full color names; all other inks keep the
				// CMS name.
				if ("process".equalsIgnoreCase(book)) {
					// process inks are shown with their standard color names
					if ("C".equalsIgnoreCase(ink)) {
						inkName = "Cyan";
					} else if ("K".equalsIgnoreCase(ink)) {
						inkName = "Black";
					} else if ("Y".equalsIgnoreCase(ink)) {
						inkName = "Yellow";
					} else if ("M".equalsIgnoreCase(ink)) {
						inkName = "Magenta";
					}
					inkDescrs.set(i, inkName);
				}
			}
			return inkDescrs;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new Vector<String>();
	}

}
