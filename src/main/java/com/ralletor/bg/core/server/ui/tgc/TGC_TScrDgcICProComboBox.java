/*
 * Fills a DGC combo box for resource type 2 with names from three resource lists fetched from the
 * DGC proxy on the Finder host. Each name is tagged with its extension, the names are sorted, and
 * an empty entry heads the list. The list is built once into the static sSDGCFiles cache under
 * double-checked locking and reused while the cache is non-null; Recall and containsObject both
 * read it. The static sPressSyncLicenseOK flag decides whether the third list is fetched, and it
 * is passed on to editors made by createEditorComponent.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.dgc.server.DGC_TBGMProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.utl.SortArray;

import java.awt.Component;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

/**
 * Combo box listing the screening DGC, IC Pro and PressSync resources.
 */
public class TGC_TScrDgcICProComboBox extends TGC_TDgcComboBox {

	/**
	 * Starts at 1 and is only ever set to 1 in this class, so a false pRcc leaves the current
	 * value unchanged rather than clearing it.
	 */
	private static int sPressSyncLicenseOK = 1;

	/**
	 * Constructor.
	 * 
	 * @param pOptions
	 *        options view model
	 */
	public TGC_TScrDgcICProComboBox(TGF_IOptions pOptions) {
		this(pOptions, false);
	}

	/**
	 * Constructor with a specification of the value in the Options associated
	 * with this component.
	 * 
	 * @param pKey
	 *        Key for the value in the options
	 * @param pOptions
	 *        options view model
	 */
	public TGC_TScrDgcICProComboBox(String pKey, TGF_IOptions pOptions) {
		super(pKey, pOptions, (short) 2);
	}

	public TGC_TScrDgcICProComboBox(TGF_IOptions pOptions, boolean pRcc) {
		this("ScrDGC", pOptions, pRcc);

	}

	public TGC_TScrDgcICProComboBox(String pOptionsKey, TGF_IOptions pOptions,
			boolean pRcc) {
		super(pOptionsKey, pOptions, (short) 2);

		if (pRcc) {
			sPressSyncLicenseOK = 1;
		}

	}

	@Override
	protected TGC_TDgcComboBox createEditorComponent(String pOptionsKey,
			TGF_IOptions pOptions, short pResourceType) {
		// The new editor takes the current static flag as its pRcc argument.
		return new TGC_TScrDgcICProComboBox(pOptionsKey, pOptions, 
				sPressSyncLicenseOK == 1 ? true : false);
	}

	@Override
	protected void Recall() {
		
		// GetContents does not read the resource type argument; it lists types 2, 4 and 5, with 5
		// fetched only while the flag is 1.
		setModel(new DefaultComboBoxModel(GetContents(iResourceType)));

	}

	private static synchronized Vector GetContents(short pResourceType) {
		// The method is static synchronized and also locks TGC_TDgcComboBox.class, so only one
		// thread builds the list; the inner null check stops a waiting thread from building it a
		// second time.
		if (sSDGCFiles == null) {
			synchronized (TGC_TDgcComboBox.class) {
				if (sSDGCFiles == null) {

					try {
						DGC_TBGMProxy dgcProxy =
								DGC_TBGMProxy.GetDGCProxy(Finder.getHost());
						String _screeningScrDgcArray[] = null;
						String _screeningIcProArray[] = null;
						String _screeningPrSyncArray[] = null;

						_screeningScrDgcArray = dgcProxy
								.List((short) 2);
						_screeningIcProArray = dgcProxy.List((short) 4);
						if (sPressSyncLicenseOK == 1) {
							_screeningPrSyncArray = dgcProxy
									.List((short) 5);
						} else {
							_screeningPrSyncArray = new String[0];
						}
						//
						// if scrdgc has cmyk : must convert
						//

						if (iGroupCMYK) {
							// Replace the _c/_m/_y/_k separation suffix by _*
							// so each set appears once

							Hashtable _shortList = new Hashtable();
							// Only names ending in a separation suffix survive, and the Hashtable
							// keys remove duplicates, so "a_c" and "a_m" become one "a_*", while a
							// name without such a suffix is dropped.
							for (int i = 0; i < _screeningScrDgcArray.length; i++) {
								String _sf = _screeningScrDgcArray[i];
								if (_sf.endsWith("_c") || _sf.endsWith("_C")
										|| _sf.endsWith("_m")
										|| _sf.endsWith("_M")
										|| _sf.endsWith("_y")
										|| _sf.endsWith("_Y")
										|| _sf.endsWith("_k")
										|| _sf.endsWith("_K")) {
									String _shortEd =
											_sf.substring(0, _sf.length() - 2)
													+ "_*";
									_shortList.put(_shortEd, _shortEd);
								}
							}
							// Hashtable order is arbitrary, which does no harm because the merged
							// array is sorted afterwards.
							_screeningScrDgcArray = new String[_shortList.size()];
							int i = 0;
							for (Enumeration e = _shortList.elements(); e
									.hasMoreElements();) {
								_screeningScrDgcArray[i++] = (String) e
										.nextElement();
							}
						}

						// extension is added in UI , name without extension is
						// the storage format

						for (int i = 0; i < _screeningScrDgcArray.length; i++) {
							_screeningScrDgcArray[i] = _screeningScrDgcArray[i]
									+ ".scrdgc";
						}
						for (int i = 0; i < _screeningIcProArray.length; i++) {
							_screeningIcProArray[i] = _screeningIcProArray[i]
									+ ".icpro";
						}

						for (int i = 0; i < _screeningPrSyncArray.length; i++) {
							_screeningPrSyncArray[i] =
									_screeningPrSyncArray[i] + ".prsync";
						}

						// The three lists are concatenated in the order scrdgc, icpro, prsync
						// before sorting; with 2, 1 and 0 entries the array has 3 slots.
						String _screeningSdgcArray[] = null;
						_screeningSdgcArray =
								new String[_screeningScrDgcArray.length
										+ _screeningIcProArray.length
										+ _screeningPrSyncArray.length];
						for (int i = 0; i < _screeningScrDgcArray.length; i++) {
							_screeningSdgcArray[i] = _screeningScrDgcArray[i];
						}
						for (int i = 0; i < _screeningIcProArray.length; i++) {
							_screeningSdgcArray[i
									+ _screeningScrDgcArray.length] = _screeningIcProArray[i];
						}
						for (int i = 0; i < _screeningPrSyncArray.length; i++) {
							_screeningSdgcArray[i
									+ _screeningScrDgcArray.length
									+ _screeningIcProArray.length] = _screeningPrSyncArray[i];
						}
						SortArray.SortArrayAscending(_screeningSdgcArray);
						sSDGCFiles =
								new Vector(_screeningScrDgcArray.length
										+ _screeningIcProArray.length
										+ _screeningPrSyncArray.length + 1);
						// The empty entry is added after sorting, so it stays at index 0 as a
						// blank choice.
						sSDGCFiles.addElement("");
						for (int i = 0; i < _screeningScrDgcArray.length
								+ _screeningIcProArray.length
								+ _screeningPrSyncArray.length; i++) {
							sSDGCFiles.addElement(_screeningSdgcArray[i]);
						}
					}
					catch (Throwable ex) {
						// Any Throwable, including errors from the proxy, leaves a cache holding
						// only the empty entry; because that cache is non-null, later calls return
						// it without retrying.
						ex.printStackTrace();
						Msg.error(
								(Component) null,
								"tgc.message.DGC_EXCEPTION",
								new Object[] { ex.toString() });
						sSDGCFiles = new Vector(1);
						sSDGCFiles.addElement("");
					}
				}
			}
		}

		return sSDGCFiles;
	}

	public boolean containsObject(Object title) {
		// Compares against the cached list, which holds the empty entry and the extension-suffixed
		// names.
		if (sSDGCFiles.contains(title))
			return true;
		return false;

	}
}
