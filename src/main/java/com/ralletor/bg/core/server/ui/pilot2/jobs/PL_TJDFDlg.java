/*
 * A modal Swing dialog where the user picks a JDF or XML input file, a job name, a target location
 * and, optionally, a base job whose attributes are copied. A JDF proxy on the host then creates
 * jobs from that input. The constructor runs Build before Recall, because Recall fills widgets
 * that only Build creates; Recall reads its values from the user config entry "JC". On Ok,
 * GUI2Model packs the fields into a Hashtable with the keys Name, Dir, Templ and Copy and sends it
 * to CreateJobFromJDF with the file. The first returned job ID is kept and returned by ShowDialog.
 * Listeners on the two URL widgets keep iJDFFile and iLocationVal in step with what the user
 * enters.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_ENoSuchKeyException;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter_Ext;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TButton;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.dorviza.jdf.srv.JDF_TProxy;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

public class PL_TJDFDlg extends JDialog {

	BG_TTextField iTJob; // not used
	SN_TTextField iTJobName; // job name
	/**
	 * Holds the base job and the per-attribute copy flags; it is enabled only while iCBCopyFrom is
	 * ticked.
	 */
	PL_TCopyFromPanel iCopyFromPanel;
	JCheckBox iCBCopyFrom;
	/**
	 * Location widget; its change listener passes every edit through SetLocationVal, so
	 * iLocationVal stays the single source for the stored location.
	 */
	private BG_TBG_TURL iLocation;

	/**
	 * Location with forward slashes; null means no location, and GUI2Model then leaves out the
	 * "Dir" key.
	 */
	private String iLocationVal = null;

	/**
	 * Set by the file browser listener; while it is null, Ok shows an error and the dialog stays
	 * open.
	 */
	BG_TURL iJDFFile = null; // location of JDF file
	/**
	 * Stays null after Cancel, after an empty proxy result or after a failed creation, so
	 * ShowDialog returns null in all those cases.
	 */
	String iCreatedJID = null;  // will be set after the creation of a job

	/**
	 * One listener shared by the Ok and Cancel buttons; it dispatches on the action command.
	 */
	AL iAL = null;

	public PL_TJDFDlg(Frame f) {
		super(f, Loc.translate("pilot2.title.newjobfromjdf"));

		// Being modal, the dialog makes setVisible in ShowDialog block until the dialog closes.
		setModal(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		Build();
		// Must follow Build, since Recall writes into iTJobName, iLocation, iCBCopyFrom and
		// iCopyFromPanel, which are null until Build runs.
		Recall();

		BGUtilities.setLocationCentered(f, this);
	}

	public void dispose() {
		// Errors while freeing the component tree are only printed, so super.dispose still runs.
		try {
			BG_TFree.BGFree(getContentPane());
			iTJob = null; // not used
			iTJobName = null;
			iCopyFromPanel = null;
			iJDFFile = null;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		super.dispose();
	}
	// set the info which comes from the config
	private void Recall() {
		// A single try covers every step, so a failure partway stops the rest; for example, a
		// ClassCastException on "Dir" leaves the copy settings at their defaults.
		try {

			// recall the outcome of the last dialog
			Hashtable<String, Object> mod = (Hashtable<String, Object>) Finder.getJDFServer().GetUsrConfig("JC");
// note it can return null - that's caught

			String jname = (String) mod.get("Name");
			iTJobName.setText(jname);

			String file = (String) mod.get("Dir");
			SetLocationVal(file);

			Vector<Boolean> toCopyAttV = (Vector<Boolean>) mod.get("Copy");
			String langT = (String) mod.get("Templ");

			// Flags are restored only when stored; otherwise the panel keeps its own defaults.
			if (toCopyAttV != null) {
				// vector -> boolean[]
				iCopyFromPanel.SetToCopy(vectorToBools(toCopyAttV));
			}

			// The box starts cleared and is ticked only when Templ resolves to an existing job;
			// ticking it fires the item listener, which enables the copy panel.
			iCBCopyFrom.setSelected(false);
			if (langT != null) {
				// Templ holds what GUI2Model stored, which is the base job's JID, and the lookup
				// accepts either an ID or a name.
				J_TJobWrapper baseJobFound = Finder.getJobServer().GetJobByIDOrName(langT);

				if (baseJobFound != null) {
					iCBCopyFrom.setSelected(true);
					iCopyFromPanel.SetJob(new PL_TJobElement(baseJobFound));
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	// stores the job placement with forward slashes and shows it in the location field
	private void SetLocationVal(String dir) {
		// Null passes through and clears the field; a value such as "C:\jobs\in" is stored as
		// "C:/jobs/in".
		if (dir == null) {
			iLocationVal = dir;
		}
		else {
			iLocationVal = dir.replace('\\', '/');
		}
		iLocation.update(null, iLocationVal);
	}

	// return the current job placement
	private String GetLocationVal() {
		String urlContent = iLocationVal;
		if (iLocationVal != null) {
			// Reverses the stored form: slashes become backslashes, then any "\>" is turned back
			// into "/>". For example, "//srv/jobs" gives "\\srv\jobs", and "a/b/>" goes through
			// "a\b\>" to end as "a\b/>".
			urlContent = iLocationVal.replace('/', '\\').replaceAll("\\\\>", "/>");
		}
		return urlContent;
	}

	// GUI fields -> the hash table
	private Hashtable GUI2Model() {

		Hashtable<String, Object> ct = new Hashtable<String, Object>(4);

		// Keys are added only for non-null values, since a Hashtable rejects null values.
		if (iTJobName.getModelString() != null) {
			ct.put("Name", iTJobName.getModelString());
		}

		// the placement of job
		String loc = GetLocationVal();

		if (loc != null) {
			ct.put("Dir", loc);
		}

		// the based job and vector of flags to choose the attributes to copy
		if (iCBCopyFrom.isSelected()) {
			boolean vecC[] = iCopyFromPanel.GetToCopy();
			PL_TJobElement basedB = iCopyFromPanel.GetJob();
			if (basedB != null) {
				ct.put("Templ", basedB.GetWrapper().getJID());
				// based job's identification
				Vector<Boolean> toCopyV = boolsToVector(vecC);
				ct.put("Copy", toCopyV);
			}
		}


		return ct;
	}

	private void Build() {
		iAL = new AL();

		//create the gui
		//
		BG_TBG_TURL BGDirURL = new BG_TBG_TURL(false, false, false, false);
		BGDirURL.AddFilter(new ResourceFilter_Ext("xml"));
		BGDirURL.AddFilter(new ResourceFilter_Ext("jdf"));
		BGDirURL.setAcceptAllFileFilterUsed(false);

		BGDirURL.AddOutputSpecChangeListener(new BG_IBG_TURLChangeListener() {

			public void OutputSpecChanged(BG_TURL url, String spec) {
				// The chosen file is the child spec under the browsed URL; if either part is null,
				// iJDFFile is cleared, which Ok treats as no file selected.
				if (url != null && spec != null) {
					iJDFFile = url.Child(spec);
				}
				else {
					iJDFFile = null;
				}
			}
		});


		// construct the location GUI
		T_TName jobFolderBag = new T_TName();
		// These names are offered by the location field through allowTemplate; if that call fails,
		// the field still works without them.
		FillJobFolderBag(jobFolderBag);
		iLocation = new BG_TBG_TURL(true, false, true, false);
		try {
			iLocation.allowTemplate(jobFolderBag);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		iLocation.SetDirOnly(true);
		iLocation.AddOutputSpecChangeListener(new BG_IBG_TURLChangeListener() {

			public void OutputSpecChanged(BG_TURL url, String newSpec) {
				// A browsed directory becomes "//host/path"; host "srv" with path "jobs/in" gives
				// "//srv/jobs/in". Without a URL, the typed spec is stored as it is.
				if (url != null) {
					SetLocationVal("//" + url.GetHost() + "/" + url.GetPath());
				} // dir based
				else {
					SetLocationVal(newSpec);
				} // set as 'template-based'
			}
		});


// JobName GUI
		T_TName jobNameBag = new T_TName();
		// The name field and the popup button share one SN_TModel built on this bag, and
		// RegisterTextField links the button to the field.
		FillJobNameBag(jobNameBag);
		SN_TModel model = new SN_TModel();
		model.SetTName(jobNameBag);
		iTJobName = new SN_TTextField(model, true);
		SN_TButton butPup = new SN_TButton(model, false);
		// Sized like the file browser's browse button, so both buttons line up in the grid.
		butPup.setPreferredSize(BGDirURL.GetBrowseButton().getPreferredSize());
		butPup.RegisterTextField(iTJobName);



		//
		// button panel
		//
		JButton ok;
		JButton cancel;
		ok = new BG_TButton(Loc.translate("pilot2.yesno.ok"));
		ok.setActionCommand("Ok");
		ok.addActionListener(iAL);

		cancel = new BG_TButton(Loc.translate("pilot2.yesno.cancel"));
		cancel.setActionCommand("Cancel");
		cancel.addActionListener(iAL);

		JPanel buPanel = new JPanel(new GridLayout(1, 2, 6, 6));
		buPanel.add(ok);
		buPanel.add(cancel);

		//
		// copy from
		//
		iCBCopyFrom = new JCheckBox(Loc.translate("p.copysetupfrom"));
		// Keeps the copy panel's enabled state tied to the checkbox, both for user clicks and for
		// setSelected in Recall.
		iCBCopyFrom.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				iCopyFromPanel.setEnabled(iCBCopyFrom.isSelected());
			}
		});
		iCBCopyFrom.setBorder(null);
		iCopyFromPanel = new PL_TCopyFromPanel(false);

		JPanel copyPanel = new JPanel(new GridBagLayout());
		GridBagConstraints cst = new GridBagConstraints();
		cst.insets = new Insets(6, 6, 0, 6);
		cst.anchor = GridBagConstraints.NORTHWEST;
		cst.fill = GridBagConstraints.HORIZONTAL;
		cst.weightx = 1;
		copyPanel.add(iCBCopyFrom, cst);
		cst.gridy = 1;
		copyPanel.add(iCopyFromPanel, cst);
		// Starts disabled to match the unticked box; Recall may tick the box later.
		iCopyFromPanel.setEnabled(false);



		//
		// main panel
		//
		JPanel mainPanel = new JPanel(new GridBagLayout());
		// Column 0 holds the labels and columns 1 and 2 hold the inputs. The cst object and its
		// Insets are reused and changed in place, so each setting carries over to every later add
		// until it is reset.
		cst = new GridBagConstraints();
		cst.anchor = GridBagConstraints.WEST;

		mainPanel.add(new JLabel(Loc.translate("pilot2.lab.JDFFile")), cst); //input URL - JDF file
		cst.gridy = 1;
		cst.anchor = GridBagConstraints.WEST;
		mainPanel.add(new JLabel(Loc.translate("pilot2.lab.JOBNAME")), cst); // name of the job
		cst.gridy = 2;
		cst.anchor = GridBagConstraints.NORTHWEST;
		// Extra top gap that separates the location row from the rows above it.
		cst.insets.top = 12; // start of additional block
		mainPanel.add(new JLabel(Loc.translate("pilot2.lab.LOCATION")), cst); // name of the location


		// The file browser spans columns 1 and 2 in row 0; the name field takes column 1 and its
		// popup button column 2 in row 1.
		cst.gridy = 0;
		cst.gridwidth = 2;
		cst.insets.left = 6;
		cst.insets.top = 0;
		cst.gridx = 1;
		cst.weightx = 1;
		cst.fill = GridBagConstraints.HORIZONTAL;
		mainPanel.add(BGDirURL, cst); //input URL (file browser)

		cst.gridwidth = 1;
		cst.gridy = 1;
		cst.anchor = GridBagConstraints.WEST;
		mainPanel.add(iTJobName.GetScrollPane(), cst);  // name of the job

		cst.anchor = GridBagConstraints.NORTHWEST;
		cst.gridx = 2;
		cst.weightx = 0;
		cst.insets.left = 2;
		mainPanel.add(butPup, cst); //pop-up dialog button

		cst.fill = GridBagConstraints.BOTH;
		cst.anchor = GridBagConstraints.WEST;
		cst.gridwidth = 2;
		cst.gridy = 2;
		cst.gridx = 1;
		cst.insets.left = 6;
		cst.insets.top = 12;
		mainPanel.add(iLocation, cst);  // location of the job

		// Rows below the location span all three columns: separator, copy panel, separator and the
		// buttons.
		cst.anchor = GridBagConstraints.NORTHWEST;
		cst.weightx = 1;
		cst.gridwidth = 3;
		cst.insets.left = 0;
		cst.fill = GridBagConstraints.HORIZONTAL;
		cst.gridx = 0;
		// Goes from row 2 to row 3; later increments place the remaining blocks in rows 4 to 6.
		cst.gridy++;
		cst.insets.top = 6;
		mainPanel.add(new JSeparator(), cst);
		cst.gridy++;
		// Only the copy panel's row takes spare vertical space.
		cst.weighty = 1;
		mainPanel.add(copyPanel, cst);
		cst.weighty = 0;
		cst.gridy++;
		cst.gridwidth = 3;  // width of 3
		cst.gridx = 0;
		mainPanel.add(new JSeparator(), cst);
		cst.gridy++;
		// The button panel keeps its own size and sits at the right edge.
		cst.anchor = GridBagConstraints.EAST;
		cst.fill = GridBagConstraints.NONE;
		mainPanel.add(buPanel, cst);

		mainPanel.setBorder(new EmptyBorder(8, 8, 8, 8));


		Container c = getContentPane();

		// The content pane is cleared before the main panel is added, and pack then sizes the
		// dialog from getPreferredSize.
		c.removeAll();
		c.setLayout(new BorderLayout());
		c.add("Center", mainPanel);
		pack();

	}

	public Dimension getPreferredSize() {
		// Fixed size used by pack in Build, whatever the sizes of the children.
		Dimension ds = new Dimension(550, 500);
		return ds;
	}

	// returns the created JID, or null if cancelled
	public String ShowDialog() {
		// Blocks until the dialog closes, because it is modal; iCreatedJID has been set by then.
		setVisible(true);

		return iCreatedJID;
	}

	/**
	 * Defines the names the location field can use as templates. Each one is an sName in sTable
	 * except SJL, which is an sURL; the categories are JDF, Job or Server. A missing key only
	 * prints its error, and the next name is still defined.
	 */
	public static void FillJobFolderBag(T_TName aName) {

		aName.Define("A_DN", T_TName.sName, T_TName.sTable);
		try {
			aName.SetLocalization("A_DN", "pilot2.templ.descriptionname");
			aName.SetCategory("A_DN", "JDF");
			aName.SetDescription("A_DN", "pilot2.templ.desc.descriptionname");
		} catch (T_ENoSuchKeyException enske) {
			enske.printStackTrace();
		}

		aName.Define("A_JID", T_TName.sName, T_TName.sTable);
		try {
			aName.SetLocalization("A_JID", "pilot2.templ.jid");
			aName.SetCategory("A_JID", "JDF");
			aName.SetDescription("A_JID", "pilot2.templ.desc.jid");
		} catch (T_ENoSuchKeyException enske) {
			enske.printStackTrace();
		}
		aName.Define("A_JPID", T_TName.sName, T_TName.sTable);
		try {
			aName.SetLocalization("A_JPID", "pilot2.templ.jobpartid");
			aName.SetCategory("A_JPID", "JDF");
			aName.SetDescription("A_JPID", "pilot2.templ.desc.jobpartid");
		} catch (T_ENoSuchKeyException enske) {
			enske.printStackTrace();
		}
		aName.Define("A_CID", T_TName.sName, T_TName.sTable);
		try {
			aName.SetLocalization("A_CID", "pilot2.templ.customerid");
			aName.SetCategory("A_CID", "JDF");
			aName.SetDescription("A_CID", "pilot2.templ.desc.customerid");
		} catch (T_ENoSuchKeyException enske) {
			enske.printStackTrace();
		}
		aName.Define("T_CName", T_TName.sName, T_TName.sTable);
		try {
			aName.SetLocalization("T_CName", "pilot2.templ.customernam");
			aName.SetCategory("T_CName", "JDF");
			aName.SetDescription("T_CName", "pilot2.templ.desc.customernam");
		} catch (T_ENoSuchKeyException enske) {
			enske.printStackTrace();
		}
		aName.Define("T_CDesc", T_TName.sName, T_TName.sTable);
		try {
			aName.SetLocalization("T_CDesc", "pilot2.templ.customerdesc");
			aName.SetCategory("T_CDesc", "JDF");
			aName.SetDescription("T_CDesc", "pilot2.templ.desc.customerdesc");
		} catch (T_ENoSuchKeyException enske) {
			enske.printStackTrace();
		}

		// Of the first container
		aName.Define("T_FContainer", T_TName.sName, T_TName.sTable);
		try {
			aName.SetLocalization("T_FContainer", "pilot2.templ.firstcont");
			aName.SetCategory("T_FContainer", "JDF");
			aName.SetDescription("T_FContainer", "pilot2.templ.desc.firstcont");
		} catch (T_ENoSuchKeyException enske) {
			enske.printStackTrace();
		}

		aName.Define("T_JobName", T_TName.sName, T_TName.sTable);
		try {
			aName.SetLocalization("T_JobName", "pilot2.templ.jobname");
			aName.SetCategory("T_JobName", "Job");
			aName.SetDescription("T_JobName", "pilot2.templ.desc.jobname");
		} catch (T_ENoSuchKeyException enske) {
			enske.printStackTrace();
		}

		aName.Define("T_BSServer", T_TName.sName, T_TName.sTable);
		try {
			aName.SetLocalization("T_BSServer", "pilot2.templ.bsserver");
			aName.SetCategory("T_BSServer", "Server");
			aName.SetDescription("T_BSServer", "pilot2.templ.desc.bsserver");
		} catch (T_ENoSuchKeyException enske) {
			enske.printStackTrace();
		}


		aName.Define("A_PRID", T_TName.sName, T_TName.sTable);
		try {
			aName.SetLocalization("A_PRID", "pilot2.templ.projectid");
			aName.SetCategory("A_PRID", "JDF");
			aName.SetDescription("A_PRID", "pilot2.templ.desc.projectid");
		} catch (T_ENoSuchKeyException enske) {
			enske.printStackTrace();
		}
		aName.Define("SJL", T_TName.sURL, T_TName.sTable);
		try {
			aName.SetLocalization("SJL", "pilot2.templ.sjl");
			aName.SetCategory("SJL", "Job");
			aName.SetDescription("SJL", "pilot2.templ.desc.sjl");
		} catch (T_ENoSuchKeyException enske) {
			enske.printStackTrace();
		}
	}

	/**
	 * Defines the names for the job-name field, all sName entries in the JDF category. It shares
	 * A_DN, A_JID, A_JPID, A_PRID, A_CID and T_CName with the folder bag and adds C_JD, C_D and
	 * A_CJRef.
	 */
	public static void FillJobNameBag(T_TName aName) {
		aName.Define("A_DN", T_TName.sName, T_TName.sTable);
		try {
			aName.SetLocalization("A_DN", "pilot2.templ.descriptionname");
			aName.SetCategory("A_DN", "JDF");
			aName.SetDescription("A_DN", "pilot2.templ.desc.descriptionname");
		} catch (T_ENoSuchKeyException enske) {
			enske.printStackTrace();
		}

		aName.Define("A_JID", T_TName.sName, T_TName.sTable);
		try {
			aName.SetLocalization("A_JID", "pilot2.templ.jid");
			aName.SetCategory("A_JID", "JDF");
			aName.SetDescription("A_JID", "pilot2.templ.desc.jid");
		} catch (T_ENoSuchKeyException enske) {
			enske.printStackTrace();
		}
		aName.Define("A_JPID", T_TName.sName, T_TName.sTable);
		try {
			aName.SetLocalization("A_JPID", "pilot2.templ.jobpartid");
			aName.SetCategory("A_JPID", "JDF");
			aName.SetDescription("A_JPID", "pilot2.templ.desc.jobpartid");
		} catch (T_ENoSuchKeyException enske) {
			enske.printStackTrace();
		}
		aName.Define("C_JD", T_TName.sName, T_TName.sTable);
		try {
			aName.SetLocalization("C_JD", "pilot2.templ.jobdescription");
			aName.SetCategory("C_JD", "JDF");
			aName.SetDescription("C_JD", "pilot2.templ.desc.jobdescription");
		} catch (T_ENoSuchKeyException enske) {
			enske.printStackTrace();
		}

		aName.Define("C_D", T_TName.sName, T_TName.sTable);
		try {
			aName.SetLocalization("C_D", "pilot2.templ.description");
			aName.SetCategory("C_D", "JDF");
			aName.SetDescription("C_D", "pilot2.templ.desc.description");
		} catch (T_ENoSuchKeyException enske) {
			enske.printStackTrace();
		}
		aName.Define("A_CJRef", T_TName.sName, T_TName.sTable);
		try {
			aName.SetLocalization("A_CJRef", "pilot2.templ.customerjobname");
			aName.SetCategory("A_CJRef", "JDF");
			aName.SetDescription("A_CJRef", "pilot2.templ.desc.customerjobname");
		} catch (T_ENoSuchKeyException enske) {
			enske.printStackTrace();
		}

		aName.Define("A_PRID", T_TName.sName, T_TName.sTable);
		try {
			aName.SetLocalization("A_PRID", "pilot2.templ.projectid");
			aName.SetCategory("A_PRID", "JDF");
			aName.SetDescription("A_PRID", "pilot2.templ.desc.projectid");
		} catch (T_ENoSuchKeyException enske) {
			enske.printStackTrace();
		}

		aName.Define("A_CID", T_TName.sName, T_TName.sTable);
		try {
			aName.SetLocalization("A_CID", "pilot2.templ.customerid");
			aName.SetCategory("A_CID", "JDF");
			aName.SetDescription("A_CID", "pilot2.templ.desc.customerid");
		} catch (T_ENoSuchKeyException enske) {
			enske.printStackTrace();
		}
		aName.Define("T_CName", T_TName.sName, T_TName.sTable);
		try {
			aName.SetLocalization("T_CName", "pilot2.templ.customernam");
			aName.SetCategory("T_CName", "JDF");
			aName.SetDescription("T_CName", "pilot2.templ.desc.customernam");
		} catch (T_ENoSuchKeyException enske) {
			enske.printStackTrace();
		}

	}

	class AL implements ActionListener {

		/**
		 * Sends WINDOW_CLOSING to the window that holds the button instead of hiding it directly,
		 * so DISPOSE_ON_CLOSE runs and dispose frees the widgets.
		 */
		private void CloseWin(ActionEvent e) {

			Window w = BGUtilities.WindowForComponent((Component) e.getSource());
			if (w != null) {
				w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
			}
		}

		public void actionPerformed(ActionEvent e) {
			String cmd = e.getActionCommand();
			if (cmd.equals("Ok")) {

				if (iJDFFile == null) {
					Msg.error(PL_TJDFDlg.this, Loc.translate("pilot2.err.selectjdf"));
					return;
				}

				// The busy state is turned off after both the normal path and the catch, so it is
				// cleared before the window closes.
				BGUtilities.setGlobalBusyOn(getContentPane());
				try {

					// create the job(s) from the JDF file
					JDF_TProxy jdfProxy = new JDF_TProxy(Finder.getHost());
					Hashtable<String, Object> model = GUI2Model();
					String sjid[] = jdfProxy.CreateJobFromJDF(iJDFFile, model);

					// The proxy returns the IDs of the jobs it created. One ID is stored. With
					// more, such as 3, the first is stored and an info message reports the count.
					// An empty array shows an error and leaves iCreatedJID null.
					if (sjid.length == 1) {
						iCreatedJID = sjid[0];
					}
					else if (sjid.length > 1) { // more jobs created, take the first one
						iCreatedJID = sjid[0];
						Msg.info(getContentPane(), Loc.translate("pilot2.info.more1job", Integer.toString(sjid.length)));
					} else {
						Msg.error(getContentPane(), Loc.translate("pilot2.err.JDFProxy"));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					Msg.error(getContentPane(), Loc.translate("pilot2.err.CREATEJOBFROMJDF", ex.getMessage()));
				}


				BGUtilities.setGlobalBusyOff(getContentPane());
				// The dialog closes after Ok even when the creation failed; the error message has
				// already been shown by then.
				CloseWin(e);
			} else if (cmd.equals("Cancel")) {

				iCreatedJID = null;
				CloseWin(e);
			}
		}
	}

	private static boolean[] vectorToBools(Vector<Boolean> vec) {
		boolean[] result = new boolean[vec.size()];
		// Each element is unboxed; a null element throws, and Recall's catch absorbs that.
		for (int i = 0; i < vec.size(); i++) {
			result[i] = vec.elementAt(i);
		}
		return result;
	}

	private static Vector boolsToVector(boolean[] cp) {
		// One Boolean is stored per flag, in the same order, so vectorToBools restores the same
		// array.
		Vector<Boolean> result = new Vector<Boolean>(cp.length + 1);
		for (int i = 0; i < cp.length; i++) {
			result.addElement(cp[i] ? Boolean.TRUE : Boolean.FALSE);
		}
		return result;
	}
}
