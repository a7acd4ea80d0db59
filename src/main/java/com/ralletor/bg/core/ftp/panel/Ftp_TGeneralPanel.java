/*
 * Lets the user keep a list of FTP sessions, each a Hashtable of settings stored in the shared
 * options model under the key "host (user)", and shows the selected session's settings below the
 * list. The New, Edit and Remove buttons change both the list model iData and the options table in
 * iModel, so the two must stay in step. Selecting a row fires ListSelectionHandler, which fills
 * the detail labels. update reloads everything from the model, and launch and each edit set the
 * model's launch flag.
 */
package com.ralletor.bg.core.ftp.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TLabel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TListCellRenderer;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class Ftp_TGeneralPanel extends JPanel {

	static {
		Loc.addDatabase("ftp");
	}

	private SN_TLabel iLTUserName = new SN_TLabel();
	private SN_TLabel iLTDirectory = new SN_TLabel();

	private JLabel iLDirectory, iLTHost, iLHost, iLFileExists,
			iLFileTransfer, iLTFileExists,
			iLTFileTransfer, iLTransferMode,
			iLTTransferMode, iLTimeout, iLTTimeout, iLocations,
			iLUserName;

	private JButton iBNew, iBRemove, iBEdit;
	private ActionHandler iAL;

	private JList iDataList;

	/**
	 * Each element is a session key that also names an entry in iModel's options table.
	 */
	private DefaultListModel iData;

	private Ftp_TOptionsModel iModel;

	private ListSelectionHandler iLListener = new ListSelectionHandler();

	Ftp_TGeneralPanel(Ftp_TOptionsModel _model) {
		super();

		iLocations = new JLabel(Loc.translate("ftp.label.locations"));

		iLUserName = new JLabel(Loc.translate("ftp.label.username"));

		iLHost = new JLabel(Loc.translate("ftp.label.host"));
		iLTHost = new JLabel();

		iLDirectory = new JLabel(Loc.translate("ftp.label.directory"));

		iLFileExists = new JLabel(Loc.translate("ftp.label.fileexists"));
		iLTFileExists = new JLabel();

		iLFileTransfer = new JLabel(Loc.translate("ftp.label.filetransfer"));
		iLTFileTransfer = new JLabel();

		iLTransferMode = new JLabel(Loc.translate("ftp.label.transfermode"));
		iLTTransferMode = new JLabel();

		iLTimeout = new JLabel(Loc.translate("ftp.label.timeout"));
		iLTTimeout = new JLabel();

		iModel = _model;

		iData = new DefaultListModel();

		iDataList = new JList(iData);

		// JList sizes every cell from this prototype string instead of measuring each key, which
		// also fixes the list's preferred width.
		iDataList.setPrototypeCellValue("a pretty very loooong user on a pretty very loooong computer");

		iDataList.addListSelectionListener(iLListener);

		JScrollPane iDataListJSP = new JScrollPane(iDataList);

		iAL = new ActionHandler();

		iBNew = new JButton(Loc.translate("ftp.button.new"));
		// ActionHandler dispatches on these command strings ("new", "delete", "modify"), so they
		// must match its tests.
		iBNew.setActionCommand("new");
		iBNew.addActionListener(iAL);

		iBRemove = new JButton(Loc.translate("ftp.button.remove"));
		iBRemove.setActionCommand("delete");
		iBRemove.addActionListener(iAL);

		iBEdit = new JButton(Loc.translate("ftp.button.edit"));
		iBEdit.setActionCommand("modify");
		iBEdit.addActionListener(iAL);

		JPanel iPDataButtons = new JPanel(new GridLayout(3, 1, 5, 5));
		iPDataButtons.add(iBNew);
		iPDataButtons.add(iBEdit);
		iPDataButtons.add(iBRemove);

		// Captions sit in column 0 at natural size and values in column 1, which stretches
		// horizontally, with one row per setting from host (row 0) to timeout (row 6).
		JPanel iPDetails = new JPanel();
		iPDetails.setLayout(new GridBagLayout());
		iPDetails.setBorder(new TitledBorder(Loc
				.translate("ftp.border.locationdetails")));

		GridBagConstraints iGC = new GridBagConstraints();
		iGC.insets = new Insets(2, 5, 2, 5);

		iGC.gridx = 0;
		iGC.gridy = 0;
		iGC.anchor = GridBagConstraints.NORTHWEST;
		iGC.fill = GridBagConstraints.NONE;
		iPDetails.add(iLHost, iGC);

		iGC.gridy = 1;
		iPDetails.add(iLUserName, iGC);

		iGC.gridy = 2;
		iPDetails.add(iLDirectory, iGC);

		iGC.gridy = 3;
		iPDetails.add(iLFileTransfer, iGC);

		iGC.gridy = 4;
		iPDetails.add(iLFileExists, iGC);

		iGC.gridy = 5;
		iPDetails.add(iLTransferMode, iGC);

		iGC.gridy = 6;
		iPDetails.add(iLTimeout, iGC);

		iGC.gridy = 0;
		iGC.gridx = 1;
		iGC.fill = GridBagConstraints.HORIZONTAL;
		iGC.weightx = 1.0;
		iPDetails.add(iLTHost, iGC);

		iGC.gridy = 1;
		iPDetails.add(iLTUserName, iGC);

		iGC.gridy = 2;
		iPDetails.add(iLTDirectory, iGC);

		iGC.gridy = 3;
		iPDetails.add(iLTFileTransfer, iGC);

		iGC.gridy = 4;
		iPDetails.add(iLTFileExists, iGC);

		iGC.gridy = 5;
		iPDetails.add(iLTTransferMode, iGC);

		iGC.gridy = 6;
		iPDetails.add(iLTTimeout, iGC);

		// Row 0 holds the caption, row 1 the list (taking all extra space) with the buttons in
		// column 1, and row 2 the details box spanning both columns.
		this.setLayout(new GridBagLayout());
		iGC = new GridBagConstraints();
		iGC.insets = new Insets(2, 5, 2, 5);

		iGC.gridx = 0;
		iGC.gridy = 0;
		iGC.weightx = 1;
		iGC.weighty = 0;
		iGC.fill = GridBagConstraints.HORIZONTAL;
		iGC.anchor = GridBagConstraints.NORTHWEST;
		this.add(iLocations, iGC);

		iGC.gridy = 1;
		iGC.weighty = 1.0;
		iGC.fill = GridBagConstraints.BOTH;
		this.add(iDataListJSP, iGC);

		iGC.gridx = 1;
		iGC.weightx = 0;
		iGC.weighty = 0;
		iGC.fill = GridBagConstraints.NONE;
		this.add(iPDataButtons, iGC);

		iGC.gridx = 0;
		iGC.gridy = 2;
		iGC.gridwidth = 2;
		iGC.weightx = 1.0;
		iGC.fill = GridBagConstraints.HORIZONTAL;

		this.add(iPDetails, iGC);

	}

	/**
	 * A fresh SN_TModel built from the template names is shared by the user name label, the
	 * directory label and the list renderer. The list is then refilled from the options table's
	 * keys in the Hashtable's own order. Any exception is printed and reported with a generic
	 * error.
	 */
	public void update() {

		SN_TModel model = new SN_TModel(iModel.getTemplateNames());
		iLTUserName.setModel(model);
		iLTDirectory.setModel(model);
		iDataList.setCellRenderer(new SN_TListCellRenderer(model));

		try {
			Hashtable sessions = iModel.getOptions();
			Enumeration enumeration;

			iData.clear(); //maak lijst leeg

			enumeration = sessions.keys();

			while (enumeration.hasMoreElements()) {
				iData.addElement(enumeration.nextElement());
			}

			// Selecting row 0 fires the selection listener, which fills the details; with no
			// sessions the labels are blanked and only New stays enabled.
			clearFields();
		} catch (Exception x) {
			x.printStackTrace();
			Msg.error(this, "Unhandled exception", new Object[] {});
		}
	}

	/**
	 * The model's OKToLaunch throws unless this flag is true, so launching needs at least one
	 * listed session.
	 */
	public void launch() {
		boolean valOK = !iData.isEmpty();
		iModel.setOKToLaunch(valOK);
	}

	/**
	 * When the key already exists the user is asked. If Msg.yesno returns 1, suffixes are tried
	 * until one is free: with "srv (bob)" and "srv (bob) (1)" both present, the loop tries "srv
	 * (bob) (1)" and then settles on "srv (bob) (2)". Any other answer drops the old entry from
	 * both the list and the model, so the new session replaces it.
	 */
	private void addSession(Hashtable _session) {
		String host = (String) _session.get("HOST");
		String username = (String) _session.get("USERNAME"); //user

		StringBuffer key = new StringBuffer(host);
		key.append(" (").append(username).append(")");
		String keyString = key.toString();

		if (iData.contains(keyString)) {
			int yesNo = Msg.yesno(this, Loc.translate(
					"ftp.msg.SESSIONEXISTS", key), new Object[] {});
			int counter = 1;
			if (yesNo == 1) {
				while (iData.contains(key.toString())) {
					key = new StringBuffer(keyString);
					key.append(" (").append(counter++).append(")");
				}
				keyString = key.toString();
			} else {
				iData.removeElement(keyString);
				iModel.removeOption(keyString);
			}
		}
		iData.addElement(keyString);
		iModel.setOption(keyString, _session);

		iModel.setOKToLaunch(true);

		int index = iData.indexOf(keyString);
		iDataList.setSelectedIndex(index);
	}

	/**
	 * The old key is kept when it starts with the new "host (user)" text, so a suffixed key such
	 * as "srv (bob) (1)" survives an edit that leaves host and user unchanged. Otherwise the old
	 * entry is removed and the new key goes through the same duplicate question as in addSession.
	 */
	private void updateSession(String key, Hashtable _session) {
		String host = (String) _session.get("HOST");
		String username = (String) _session.get("USERNAME"); //user

		StringBuffer nkey = new StringBuffer(host);
		nkey.append(" (").append(username).append(")");
		String keyString = nkey.toString();

		if (!key.startsWith(keyString)) {
			iData.removeElement(key);
			iModel.removeOption(key);

			if (iData.contains(keyString)) {
				int counter = 1;
				int yesNo = Msg.yesno(this, Loc.translate(
						"ftp.msg.SESSIONEXISTS", nkey), new Object[] {});
				if (yesNo == 1) {
					while (iData.contains(nkey.toString())) {
						nkey = new StringBuffer(keyString);
						nkey.append(" (").append(counter++).append(")");
					}
					keyString = nkey.toString();
				} else {
					iData.removeElement(keyString);
					iModel.removeOption(keyString);
				}
			}
			iData.addElement(keyString);
		} else {
			keyString = key;
		}
		iModel.setOption(keyString, _session);

		iModel.setOKToLaunch(true);

		int index = iData.indexOf(keyString);
		iDataList.setSelectedIndex(index);
		refreshFields(index);
	}

	private void clearFields() {
		try {
			if (!iData.isEmpty()) {
				iDataList.setSelectedIndex(0);
				iDataList.setSelectionInterval(0, 0);
			} else {
				resetFields();
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * Edit and Remove are disabled because they need a selected session.
	 */
	private void resetFields() {
		iLTHost.setText("");
		iLTUserName.setText("");
		iLTDirectory.setText("");
		iLTFileTransfer.setText("");
		iLTFileExists.setText("");
		iLTTransferMode.setText("");
		iLTTimeout.setText("");
		iBNew.setEnabled(true);
		iBRemove.setEnabled(false);
		iBEdit.setEnabled(false);
	}

	/**
	 * TYPE "A" shows ASCII and any other value shows binary. MODE "ACTIVE" shows active and any
	 * other value shows passive. A SECURE value of Boolean.TRUE then appends " / " and the secure
	 * caption.
	 */
	private void refreshFields(int indx) {
		String name = (String) iData.getElementAt(indx);
		Hashtable session = (Hashtable) iModel.getOption(name);

		if (session != null) {
			iLTHost.setText(session.get("HOST").toString());
			iLTUserName.setText(session.get("USERNAME").toString());
			iLTDirectory.setText(session.get("DIR").toString());

			if (session.get("TYPE").equals("A")) {
				iLTFileTransfer.setText(Loc.translate("ftp.caption.ascii"));
			} else {
				iLTFileTransfer.setText(Loc.translate("ftp.caption.binary"));
			}

			String mode;

			if ("ACTIVE".equals(session.get("MODE"))) {
				mode = Loc.translate("ftp.caption.active");
			} else {
				mode = Loc.translate("ftp.caption.passive");
			}

			if (Boolean.TRUE.equals(session.get("SECURE"))) {
				mode += " / " + Loc.translate("ftp.cap.sec");
			}

			iLTTransferMode.setText(mode);

			// STORE holds a code, and each of "SW", "S", "SU" and "E" picks its own caption.
			String store = (String) session.get("STORE");

			if (store.equals("SW")) {
				iLTFileExists.setText(Loc
						.translate("ftp.caption.overwriteandwarn"));
			} else if (store.equals("S")) {
				iLTFileExists.setText(Loc.translate("ftp.caption.overwrite"));
			} else if (store.equals("SU")) {
				iLTFileExists
						.setText(Loc.translate("ftp.caption.generateunique"));
			} else if (store.equals("E")) {
				iLTFileExists
						.setText(Loc.translate("ftp.caption.generateerror"));
			}

			// The timeout is formatted with the default locale's number format, so its separators
			// follow the locale.
			iLTTimeout.setText(DecimalFormat.getInstance().format(
					session.get("TIMEOUT")));

			iBNew.setEnabled(true);
			iBRemove.setEnabled(true);
			iBEdit.setEnabled(true);
		} else {
			clearFields();
		}
	}

	/**
	 * getSession is read after setVisible returns. A null result means the dialog produced no
	 * session, and nothing changes.
	 */
	private class ActionHandler implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			String cmd = e.getActionCommand();
			if ("new".equals(cmd)) {
				Window w = SwingUtilities.getWindowAncestor(Ftp_TGeneralPanel.this);

				// A null session opens the dialog empty for a new entry; Edit passes the stored
				// Hashtable instead.
				FTP_TSessionDlg sd = new FTP_TSessionDlg(w, iModel
						.getTemplateNames(), null);

				sd.setLocationRelativeTo(null);
				sd.setVisible(true);

				Hashtable session = sd.getSession();
				if (session != null) {
					addSession(session);
				}
			} else if ("modify".equals(cmd)) {
				try {
					int indx = iDataList.getSelectedIndex();

					if (indx >= 0 && indx <= iData.getSize()
							&& iData.getSize() != 0) {
						String key = (String) iData.getElementAt(indx);
						Hashtable session = (Hashtable) iModel.getOption(key);

						Window w = SwingUtilities.getWindowAncestor(Ftp_TGeneralPanel.this);

						FTP_TSessionDlg sd = new FTP_TSessionDlg(w, iModel
								.getTemplateNames(), session);
						sd.setLocationRelativeTo(null);
						sd.setVisible(true);

						Hashtable nsession = sd.getSession();

						if (nsession != null) {
							updateSession(key, nsession);
						}
					}

				} catch (Exception x) {
					x.printStackTrace();
				}

			} else if ("delete".equals(cmd)) {
				// The selected key is removed from the list and directly from the options table;
				// with no selection the user only gets a warning. The launch flag is cleared once
				// the list is empty.
				int indx = iDataList.getSelectedIndex();

				if (indx < 0) {
					Msg.warning(Ftp_TGeneralPanel.this, Loc
							.translate("ftp.message.dellwarning"),
							new Object[] {});
				} else {
					String key = (String) iData.getElementAt(indx);
					iData.removeElementAt(indx);
					iModel.getOptions().remove(key);
				}

				if (iData.isEmpty()) {
					iModel.setOKToLaunch(false);
				}

				clearFields();
			}
		}
	}

	private class ListSelectionHandler implements ListSelectionListener {
		/**
		 * getSelectedIndex returns -1 when nothing is selected, and that case blanks the labels.
		 */
		public void valueChanged(ListSelectionEvent e) {
			int indx = iDataList.getSelectedIndex();

			if (indx >= 0 && indx <= iData.getSize()) {
				refreshFields(indx);
			} else {
				resetFields();
			}
		}
	}
}
