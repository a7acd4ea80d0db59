/*
 * Configuration editor for smart product location, adding customer, automatic-rule and
 * default-location tabs to the inherited tabbed editor. RecallConfigPanel reads four settings from
 * the job server under the "SPL" group, fills the default and auto tabs, and records a snapshot
 * through setCachedData. Consolidate gathers the same four values in the same order, compares them
 * with that snapshot, and after a yes answer writes them back and refreshes the snapshot. The
 * iNoValidDefaultLoc flag links the two: a partly filled default location stops the save and makes
 * the next recall leave the tabs as they are.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.products.smartproductlocation;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt_plugins.smartlocation.SL_TCFSEdt;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.EG_TMultiLineLabel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class SPL_TCFSEdt extends SL_TCFSEdt {

	private SPL_TCustomerTab iCustomerTab;

	private SPL_TAutoTab iAutoTab;

	private SPL_TDefaultTab iDefaultTab;

	/**
	 * Set by Consolidate when only some of container, path and file are given; read and cleared by
	 * the next RecallConfigPanel call.
	 */
	private boolean iNoValidDefaultLoc = false;

	public SPL_TCFSEdt() {
		super(Loc.translate("spl.tit"));
	}

	@Override
	public String Consolidate() throws Exception {
		final ELM_TProxy proxy = Finder.getJobServer();
		// 0 means "yes"; nothing is saved unless the data changed and the user agreed
		int ans = 1;

		// retrieve data
		BG_TURL c_url = iDefaultTab.GetContainerURL();
		String c_path = iDefaultTab.GetPath();
		String c_file = iDefaultTab.getFileName();

		Vector c_rules = iAutoTab.GetRules();

		// check if data is changed
		Vector c_data = new Vector();
		c_data.addElement(c_url);
		c_data.addElement(c_path);
		c_data.addElement(c_file);
		// Copying the rules keeps the snapshot separate from the vector the auto tab returned; the
		// element order url, path, file, rules must match the one built in RecallConfigPanel so
		// isDataChanged compares like with like.
		c_data.addElement(new Vector(c_rules));
		if (isDataChanged(c_data)) {
			ans = Msg.yesno(iPanel, Loc.translate("spl.yesno.save"));
		}

		// Proceed with save ?
		if (ans == 0) {
			// location
			if ((c_url == null) && (c_path == null) && (c_file == null)) {
				// The location is stored only when all three parts are null, which clears the
				// default, or when all three are set; any mix goes to the error branch.
				proxy.StoreMiscSetting("SPL", "DefaultProductLocationContainer", proxy.Object2Bytes(c_url));
				proxy.StoreMiscSetting("SPL", "DefaultProductLocationPath", proxy.Object2Bytes(c_path));
				proxy.StoreMiscSetting("SPL", "DefaultProductLocationFileName", proxy.Object2Bytes(c_file));
			} else if ((c_url != null) && (c_path != null) && (c_file != null)) {
				proxy.StoreMiscSetting("SPL", "DefaultProductLocationContainer", proxy.Object2Bytes(c_url));
				proxy.StoreMiscSetting("SPL", "DefaultProductLocationPath", proxy.Object2Bytes(c_path));
				proxy.StoreMiscSetting("SPL", "DefaultProductLocationFileName", proxy.Object2Bytes(c_file));
			} else {
				// With a partial location nothing is stored, not even the rules, and the snapshot
				// is not refreshed.
				iNoValidDefaultLoc = true;
				iTabbedPane.setSelectedComponent(iDefaultTab);
				StringBuffer strBuf = new StringBuffer();
				// Example: with container and file missing the buffer reads "container, file" with
				// no trailing separator; with container and path missing it ends in ", ", which is
				// trimmed below.
				if (c_url == null) {
					strBuf.append(Loc.translate("sl.ls.err.container") + ", ");
				}
				if (c_path == null) {
					strBuf.append(Loc.translate("sl.ls.err.path") + ", ");
				}
				if (c_file == null) {
					strBuf.append(Loc.translate("spl.ls.err.file"));
				}
				String errorMsg = strBuf.toString();
				if (errorMsg.endsWith(", ")) {
					errorMsg = errorMsg.substring(0, errorMsg.length() - 2);
				}
				// The joined field names fill the "spl.err.missingfields" message, and the method
				// returns before the rules are stored.
				return " " + Loc.translate("spl.err.missingfields", errorMsg);
			}

			// rules
			proxy.StoreMiscSetting("SPL", "AutoProductLocation", proxy.Object2Bytes(c_rules));
			// The snapshot is refreshed only after all four settings were written, so a store call
			// that throws leaves the old snapshot in place.
			setCachedData(c_data);
		}

		return null;
	}

	@Override
	public void RecallConfigPanel(JPanel aParent) {
		// Skipped once after a rejected save, so the partly entered location and the rules on the
		// tabs are not overwritten by the stored values.
		if (!iNoValidDefaultLoc) {
			try {
				final ELM_TProxy proxy = Finder.getJobServer();
				byte[] data;
				Vector c_data = new Vector();

				// location
				BG_TURL c_url = null;
				data = proxy.RetrieveMiscSetting("SPL", "DefaultProductLocationContainer");
				// A missing setting leaves the part null, and the default tab receives it as is;
				// missing rules fall back to an empty vector.
				if (data != null) {
					c_url = (BG_TURL) proxy.Bytes2Object(data);
				}

				String c_path = null;
				data = proxy.RetrieveMiscSetting("SPL", "DefaultProductLocationPath");
				if (data != null) {
					c_path = (String) proxy.Bytes2Object(data);
				}

				String c_file = null;
				data = proxy.RetrieveMiscSetting("SPL", "DefaultProductLocationFileName");
				if (data != null) {
					c_file  = (String) proxy.Bytes2Object(data);
				}

				iDefaultTab.setLocation(c_url, c_path, c_file);
				c_data.addElement(c_url);
				c_data.addElement(c_path);
				c_data.addElement(c_file);

				// load rules
				Vector rules = new Vector();

				data = proxy.RetrieveMiscSetting("SPL", "AutoProductLocation");
				if (data != null) {
					rules = (Vector) proxy.Bytes2Object(data);
				}
				iAutoTab.SetRules(rules);
				// Same order and copy as in Consolidate, so the vector built there lines up
				// element for element with this snapshot.
				c_data.addElement(new Vector(rules));

				setCachedData(c_data);
			} catch (Throwable e) {
				e.printStackTrace();
				Msg.error(aParent, Loc.translate("spl.err.recall"), e);
			}
		}

		// reset
		iNoValidDefaultLoc = false;
	}

	@Override
	protected JPanel createConfigPanel() {
		// super is called first; the inherited iTabbedPane and iInfoPanel are used only after it
		// returns. Tabs appear in the order customer, auto rules, default location.
		JPanel panel = super.createConfigPanel();
		iCustomerTab = new SPL_TCustomerTab(Finder.getHost());
		iAutoTab = new SPL_TAutoTab();
		iDefaultTab = new SPL_TDefaultTab();
		iTabbedPane.addTab(Loc.translate("spl.tab.customerlocation"), iCustomerTab);
		iTabbedPane.addTab(Loc.translate("spl.tab.autoproductlocation"), iAutoTab);
		iTabbedPane.addTab(Loc.translate("spl.tab.defaultproductlocation"), iDefaultTab);

		// Add info panel
		JLabel infoLabel = new JLabel(BG_TImageIcon.LoadImageFor("info_14x14"));
		EG_TMultiLineLabel info1 = new EG_TMultiLineLabel(Loc.translate("spl.info1"));
		info1.setOpaque(false);
		EG_TMultiLineLabel info2 = new EG_TMultiLineLabel(Loc.translate("spl.info1.1"));
		info2.setOpaque(false);
		EG_TMultiLineLabel info3 = new EG_TMultiLineLabel(Loc.translate("spl.info1.2"));
		info3.setOpaque(false);
		EG_TMultiLineLabel info4 = new EG_TMultiLineLabel(Loc.translate("spl.info1.3"));
		info4.setOpaque(false);
		EG_TMultiLineLabel info5 = new EG_TMultiLineLabel(Loc.translate("spl.info2"));
		info5.setOpaque(false);

		iInfoPanel.setLayout(new GridBagLayout());
		GridBagConstraints conset = new GridBagConstraints();
		// One constraints object is reused; GridBagLayout keeps a copy on each add, so later
		// changes to gridy and insets affect only the components added after them.
		conset.insets = new Insets(0, 0, 0, 0);
		conset.anchor = GridBagConstraints.NORTHWEST;
		iInfoPanel.add(infoLabel, conset);
		conset.gridx = 1;
		conset.insets.left = 6;
		conset.fill = GridBagConstraints.HORIZONTAL;
		conset.weightx = 1.0;
		iInfoPanel.add(info1, conset);

		// Layout: the icon sits at column 0 row 0 with info1 beside it, indented 6; rows 1 to 3
		// hold info2 to info4, indented 20 with 6 above as sub-points; row 4 puts info5 back at
		// indent 6, still with 6 above.
		conset.insets.left = 20;
		conset.gridy = 1;
		conset.insets.top = 6;
		iInfoPanel.add(info2, conset);
		conset.gridy = 2;
		iInfoPanel.add(info3, conset);
		conset.gridy = 3;
		iInfoPanel.add(info4, conset);

		conset.gridy = 4;
		conset.insets.left = 6;
		iInfoPanel.add(info5, conset);
		return panel;
	}
}
