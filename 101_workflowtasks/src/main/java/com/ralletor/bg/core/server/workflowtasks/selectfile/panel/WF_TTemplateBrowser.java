package com.ralletor.bg.core.server.workflowtasks.selectfile.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TOutputSpecPanel;

import java.awt.Component;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.swing.JComponent;

class WF_TTemplateBrowser extends TGFS_TOutputSpecPanel
		implements BG_IBG_TURLChangeListener {
	WF_TTemplateBrowser(WF_TOptionsModel a_m, T_TName a_t, boolean a_allowDirectory) {
		// Convenience form that also allows file browsing.
		this(a_m, a_t, a_allowDirectory, true);
	}

	WF_TTemplateBrowser(WF_TOptionsModel a_m, T_TName a_t,
			boolean a_allowDirectory,
			boolean a_allowFile) {
		super(a_allowDirectory, a_allowFile, true, true,
				true);
		iModel = a_m;

		SetFlag(1, false);

		// The panel registers as its own listener, so user edits reach OutputSpecChanged and are
		// written to the model.
		AddOutputSpecChangeListener(this);

		try {
			if (a_t != null) {
				// If applying the template fails, the trace is printed and construction continues.
				allowTemplate(a_t);
			}
		} catch (Throwable a_th) {
			a_th.printStackTrace();
		}
		// clear the illegal characters of the smart name fields
		SN_TTextField[] t = FindSNText(this);
		// FindSNText returns null rather than an empty array when nothing is found, hence the null
		// check.
		if ((t != null) && (t.length > 0)) {
			char[] a_illegalChars = { };

			for (int i = 0; i < t.length; i++) {
				t[i].DefineIllegalCharacters(a_illegalChars);
			}
		}
	} // WF_TTemplateBrowser()

	private static final String sPatternFolder = "pattern.folder";
	private static final String sPatternFile = "pattern.file";

	/** Returns the option name for the folder.
	 *
	 * @return the option name for the folder */
	protected String getFolderOptionName() {
		return (sPatternFolder);
	}

	/** Returns the option name for the file.
	 *
	 * @return the option name for the file */
	protected String getFileOptionName() {
		return (sPatternFile);
	}

	//
	// BG_IBG_TURLChangeListener
	//

	/**
	 * When changes occur, update the server options
	 */
	public void OutputSpecChanged(BG_TURL a_url, String a_patFileName) {
		// A null value removes the option instead of storing null, so no stale folder or pattern
		// is left in the model.
		if (a_url != null) {
			iModel.setOption(sPatternFolder, a_url);
		} else {
			iModel.removeOption(sPatternFolder);
		}
		if (a_patFileName != null) {
			iModel.setOption(sPatternFile, a_patFileName);
		} else {
			iModel.removeOption(sPatternFile);
		}
	} // OutputSpecChanged()

	void Update() {
		BG_TURL url = null;
		Object o = null;
		String fil = null;

		o = iModel.getOption(sPatternFolder);
		fil = (String) iModel.getOption(sPatternFile);

		if (o != null) {
			if ((o instanceof String)
					&& ((String) o).startsWith("file://")) {
				// enforce % encode of the param
				try {
					String a = BG_TURL
							.ToHex(((String) o).substring(7));
					o = new BG_TURL("file://" + a);

				} catch (Throwable t) {
					t.printStackTrace();
				}

			}

			if (o instanceof String) {
				String fn = "";
				if (((String) o).length() > 0)
					fn = ((String) o + "/");
				if (fil != null) {
					fn += fil;
				}
				fil = fn;

			} else {
				url = (BG_TURL) o;

				String c = (fil != null) ? URLEncoder.encode(fil) : "";

				fil = (fil != null) ? fil : "";

				// stupid hack to remove folder from url string if wildcard is
				// present
				String us = (fil != null) ? fil : "";

				// With no pattern stored and a URL whose file name is "*", the URL is replaced by
				// its parent and the pattern becomes "*". Any failure leaves both unchanged.
				if (us.length() <= 0) {
					try {
						if ("*".equals(url.FileName())) {
							url = url.Parent();
							fil = "*";
						}
					} catch (Throwable t) {
					}
				}
			}

		} else {
			fil = (fil != null) ? fil : "";
		}

		update(url, fil);
	} // Update()

	private WF_TOptionsModel iModel;

	/**
	 * Collects in tree order and converts the list to an array, returning null when the list is
	 * empty.
	 */
	private static SN_TTextField[] FindSNText(JComponent a_c) {
		ArrayList v = new ArrayList(5);
		CollectSNTexts(a_c, v);
		SN_TTextField[] r = null;
		if (v.size() > 0) {
			r = new SN_TTextField[v.size()];
			v.toArray(r);
		}
		return (r);
	} // FindSNText()

	private static void CollectSNTexts(JComponent a_c, ArrayList a_v) {
		Component[] cps = a_c.getComponents();
		for (int i = 0; i < cps.length; i++) {
			// Matching fields are collected without searching inside them; any other JComponent is
			// searched recursively.
			if (cps[i] instanceof SN_TTextField) {
				a_v.add(cps[i]);
			} else if (cps[i] instanceof JComponent) {
				CollectSNTexts((JComponent) cps[i], a_v);
			}
		}
	}
}
