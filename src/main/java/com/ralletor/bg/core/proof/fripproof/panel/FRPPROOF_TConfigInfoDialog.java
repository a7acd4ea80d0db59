/*
 * Shows a modal dialog that lists the settings of one proof configuration as caption and value
 * rows, with the proof node and device names on the first two rows. The constructor loads the
 * configuration's info table and UI item tree from the options model and builds the layout.
 * update() later reloads everything, including the configuration name taken from the "Conf"
 * option, rebuilds the rows and resizes the dialog. launch() copies the configuration's resolution
 * back into the options model, and a click anywhere on the dialog hides it.
 */
package com.ralletor.bg.core.proof.fripproof.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class FRPPROOF_TConfigInfoDialog extends JDialog {

	private String iConfigName;
	private FRPProof_IUIitems iOptionsModel;
	private Hashtable iConfigInfoTable;
	private JLabel iProofNodeNameLab;
	private JLabel iProofDevNameLab;
	private static final String sNodeName = Loc
			.translate("frpproof.configdialog.prfnode");
	private static final String sDevName = Loc
			.translate("frpproof.configdialog.prfdev");
    private static final String sResolution = "Resolution";
    private BG_TTree iUis;
	

	

	/**
	 * Falls back to an empty table or tree when the model fails or returns no tree, so the layout
	 * code never sees a null. The node and device labels stay blank until update() fills them.
	 */
	public FRPPROOF_TConfigInfoDialog(FRPProof_IUIitems optionsModel,
			String configName) {
		super((JFrame) null, "FlexProof Configuration Info");
		iOptionsModel = optionsModel;
		iConfigName = configName;

		
		iProofNodeNameLab = new JLabel();
		iProofDevNameLab = new JLabel();

		try {
			iConfigInfoTable = iOptionsModel.getInfoForConfig(iConfigName);
		} catch (Exception ex) {
			iConfigInfoTable = new Hashtable();
		}
		try {
			iUis = iOptionsModel.getUIItemsForConfig(configName);
			if (iUis == null) iUis = new BG_TTree();
		} catch (Exception ex2) {
			iUis = new BG_TTree();
		}
		layoutonpanel();
		setModal(true);
		addMouseListener(new ClickListener());
	}
	
	/**
	 * Rebuilds the whole content pane from the current fields, so it can be called again after any
	 * of them change.
	 */
	private void layoutonpanel() {
		GridBagLayout g = new GridBagLayout();
		JPanel cp = (JPanel) getContentPane();
		cp.setLayout(g);
		GridBagConstraints c = new GridBagConstraints();
		JLabel label;
		// Clears the previous rows, because repeated calls would otherwise stack duplicate
		// components.
		cp.removeAll();
		// configuration names with smart name templates have no concrete info to show
		boolean b = SmartName.ContainsTemplates(iConfigName);

		if (b) {
			label = new JLabel(
					"No Information can be given for smart name enabled configurations",
					SwingConstants.LEFT);
			c.gridx = 0;
			c.gridy = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			g.setConstraints(label, c);
			cp.add(label);
		} else {
			c.gridx = 1;
			c.gridy = 0;
			c.gridwidth = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			g.setConstraints(iProofNodeNameLab, c);
			cp.add(iProofNodeNameLab);

			c.gridx = 1;
			c.gridy = 1;
			c.gridwidth = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			g.setConstraints(iProofDevNameLab, c);
			cp.add(iProofDevNameLab);

			label = new JLabel(Loc.translate(sNodeName), SwingConstants.LEFT);
			c.gridx = 0;
			c.gridy = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			g.setConstraints(label, c);
			cp.add(label);

			label = new JLabel(Loc.translate(sDevName), SwingConstants.LEFT);
			c.gridx = 0;
			c.gridy = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			g.setConstraints(label, c);
			cp.add(label);

			// The TreeMap is used only for its keys, so the rows come out sorted by tag name
			// rather than in tree order.
			String[] tags = iUis.GetChildrenList();
			TreeMap options = new TreeMap();
			for (int i = 0; i < tags.length; i++) {
				options.put((Object) tags[i],
						(Object) ((iUis.GetDataOfChild(tags[i], 47)).toString()));
			}
			int j = 0;
			for (Iterator i = options.keySet().iterator(); i.hasNext();) {
				Object key = i.next();
				String tag = key.toString();
				// Skips any tag that has no value or an empty value in the info table, so only
				// settings with content get a row.
				if (iConfigInfoTable.get(tag) == null
						|| iConfigInfoTable.get(tag).toString().equals(""))
					continue;

				label = new JLabel(((iUis.GetDataOfChild(tag,
						47)).toString()), SwingConstants.LEFT);
				c.gridx = 0;
				// Rows start at 2 because rows 0 and 1 hold the node and device names, and j
				// counts only the rows actually shown.
				c.gridy = j + 2;
				c.fill = GridBagConstraints.HORIZONTAL;
				g.setConstraints(label, c);
				cp.add(label);

				if (tag.equals("ConfigName"))
					label = new JLabel(": " + iConfigName, SwingConstants.LEFT);
				else if (tag.equals("PaperHeight")
						|| tag.equals("PaperWidth")) {
					// Paper sizes are divided by 10000 to give millimetres, then converted to the
					// preferred unit. For example, 2540000 gives 254 mm, 25.4 cm, 10 inch, 10000
					// mil or 720 point.
					double val = Double.valueOf(
							iConfigInfoTable.get(tag).toString()).doubleValue();
					String unit = ((TGF_TAbstractOptionsModel) iOptionsModel)
							.GetPreference("DIST_UNIT").toString();
					NumberFormat nf = NumberFormat.getInstance();
					if (unit.toLowerCase().equals("inch"))
						label = new JLabel(": "
								+ nf
										.format(new Double(val / 10000.0 / 25.4))
								+ " " + unit);
					else if (unit.toLowerCase().equals("mil"))
						label = new JLabel(": "
								+ nf.format(new Double(val / 10.0 / 25.4))
								+ " " + unit);
					else if (unit.toLowerCase().equals("mm"))
						label = new JLabel(": "
								+ nf.format(new Double(val / 10000.0)) + " "
								+ unit);
					else if (unit.toLowerCase().equals("cm"))
						label = new JLabel(": "
								+ nf.format(new Double(val / 100000.0)) + " "
								+ unit);
					else if (unit.toLowerCase().equals("point"))
						label = new JLabel(": "
								+ nf.format(new Double(val / 10000.0 / 25.4 * 72.0))
								+ " " + unit);
				} else {
					try {
						label = new JLabel(": "
								+ (iConfigInfoTable.get(tag)).toString(),
								SwingConstants.LEFT);
					} catch (Exception ex5) {
						label = new JLabel(": ", SwingConstants.LEFT);
					}
				}
				c.gridx = 1;
				c.gridy = j + 2;
				c.fill = GridBagConstraints.HORIZONTAL;
				g.setConstraints(label, c);
				cp.add(label);
				j++;
			}
		}
		// The titled border is rebuilt on every layout, so it always shows the current
		// configuration name.
		Object o = new String("Configuration: " + iConfigName);
		cp.setBorder(BorderFactory.createTitledBorder(o.toString()));
	}
	
	/**
	 * Any exception is only printed, which leaves the dialog showing whatever it held before.
	 */
	public void update() {
		try {
			iConfigInfoTable = iOptionsModel.getInfoForConfig();

			String nodeName = iOptionsModel.getProofNodeName();
			String devName = iOptionsModel.getProofDeviceName();

			iProofNodeNameLab.setText(": " + nodeName);
			iProofNodeNameLab
					.setHorizontalTextPosition(SwingConstants.LEFT);
			iProofDevNameLab.setText(": " + devName);
			iProofDevNameLab
					.setHorizontalTextPosition(SwingConstants.LEFT);

			// Replaces any name given through setConfigName with the model's current "Conf"
			// option.
			iConfigName = iOptionsModel.getOption("Conf").toString();
			try {
				iUis = iOptionsModel.getUIItemsForConfig(iConfigName);
			} catch (Exception ex2) {
				iUis = new BG_TTree();
			}
			
			layoutonpanel();
			// Keeps the dialog at least 250 by 250 and adds 40 to each side that is already
			// larger. For example, a preferred size of 300x200 becomes 340x250.
			Dimension d = getPreferredSize();
			if (d.height < 250 && d.width < 250)
				setSize(new Dimension(250, 250));
			else if (d.height < 250)
				setSize(new Dimension(d.width + 40, 250));
			else if (d.width < 250)
				setSize(new Dimension(250, d.height + 40));
			else
				setSize(new Dimension(d.width + 40, d.height + 40));
			// Lays the panel out again after the size has been set.
			layoutonpanel();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Copies the info table's "Resolution" entry into the option of the same name. A missing
	 * entry, or one that is not a Double, is silently ignored.
	 */
	public void launch() {
		try {
		Double d = (Double)iOptionsModel.getInfoForConfig().get(sResolution);
		iOptionsModel.setOption("Resolution",d.doubleValue());
		} 
		catch (Exception e) { }
	}
	
	

	/**
	 * Only stores the name. Nothing is redrawn until the next layout.
	 */
	public void setConfigName(String s) {
		iConfigName=s;
	}

	/**
	 * Any click on the dialog hides it. The other mouse events are ignored.
	 */
	class ClickListener implements MouseListener {

		public void mouseClicked(MouseEvent e) {
			setVisible(false);
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseReleased(MouseEvent e) {
		}

		public void mousePressed(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}
	}
}
