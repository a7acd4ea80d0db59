/*
 * Options panel for a preflight task, which edits options such as Preflight.engine,
 * Preflight.profile, Preflight.action and Preflight.report held in a shared options model. The
 * engine combo lists each engine that is enabled under Resources/Tasks/Preflight/EngineTypes on
 * the config server. The combo is filled in addNotify, and its listener then points the profile
 * chooser and action list at that engine's folders. update() copies the model back into the
 * controls, restores the stored engine selection, and disables everything with a warning when no
 * engine exists. Before launch, the nested model checks that the chosen engine has the profile or
 * action it needs and is still enabled.
 */
package com.ralletor.bg.print.preflight.client.ui;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.FileResourceMgr;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.GenChooser.IResourceMgr;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ELaunchException;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class PreflightTask_TOptionsPanel extends TGF_TAbstractOptionsPanel {

	/**
	 * Kept in a field so that removeNotify can detach the same instance that addNotify attached.
	 */
	private ActionListener engineComboListener;
	private JComboBox comEngine;
	private JLabel lblWarning;
	private TGC_TLabel lblEngine;
	private TGC_TLabel lblProfile;
	private TGC_TLabel lblAction;
	private TGC_TRadioGroup rgpFailError;
	private TGC_TRadioGroup rgpWarningError;
	private TGC_TLabel lblReport;
	private TGC_TTemplateText edtReport;
	private PreflightTask_TProfileChooser profileChooser;
	private PreflightTask_TActionsList lstActions;
	/**
	 * Report file-name template built once from the config server, and used by the report text
	 * field.
	 */
	private T_TName iTName;

	/**
	 * Options model that adds a configuration check before the standard launch check.
	 */
	private static class PreflightOptionsModel extends TGF_TDefaultOptionsModel {
		public boolean IsOutputSectionDisabled() {
			return false;
		}

		public boolean getAllowPublicParameters() {
			return true;
		}

		/**
		 * The base class check runs only once the paths check has passed.
		 */
		@Override
		public boolean OKToLaunch() throws Exception {
			boolean res = checkForValidPaths();
			if (res)
				res = super.OKToLaunch();
			return res;
		}

		/**
		 * Enfocus4, Enfocus09 and Enfocus10 engines accept a profile, an action or both; every
		 * other engine must have a profile. A missing one throws a localized launch exception
		 * rather than returning false.
		 */
		private boolean checkForValidPaths() throws Exception {
			String engine = (String) getOption("Preflight.engine");
			Object action = getOption("Preflight.action");
			BG_TURL profile = (BG_TURL) getOption("Preflight.profile");
			if (engine.contains("Enfocus4") ||
					engine.contains("Enfocus09") ||
					engine.contains("Enfocus10")) {
				if ((profile == null) && (action == null))
					throw new TGFS_ELaunchException(Loc.translate("preflight.error.launchBadProfileOrAction"));
			} else {
				if (profile == null)
					throw new TGFS_ELaunchException(Loc.translate("preflight.error.launchBadProfile"));
			}
			
			// The engine is looked up again at launch time, so an engine disabled after it was
			// chosen is rejected here.
			BG_TTree root = (BG_TTree) Finder.getConfigServer().Get(
					"Resources/Tasks/Preflight/EngineTypes");
			BG_TTree child = root.GetChild(engine);
			// An engine name with no config node makes the check return false without an
			// exception. OKToLaunch then returns false without calling the base check.
			if (child != null) {
				Hashtable table = (Hashtable) child.GetData();
				// check if enabled
				Boolean enabled = (Boolean) table.get("Enabled");
				BG_TURL profilePath = (BG_TURL) table.get("DefaultProfileFolder");
				// The table's DefaultProfileFolder value is read but not checked; only the Enabled
				// flag decides.
				if ((enabled != null) && enabled.booleanValue()) {
					// assume url is fine
					// truly it should be tested... 
					return true;
				}
				else {
					throw new TGFS_ELaunchException(Loc.translate("preflight.error.launchBadConfig"));
				}
			}
			else {
				// could throw an exception here...
				return false;
			}
		}
	}

	/**
	 * The preflight localization database is added before the template is built and the components
	 * are created, because both translate their labels.
	 */
	public PreflightTask_TOptionsPanel() {
		super(new PreflightOptionsModel());
		Loc.addDatabase("preflight");
		iTName = buildTName();
		initComponents();
	}

	/**
	 * Creates all the controls and lays them out on a grid. Column 0 holds labels and column 1
	 * holds controls, in rows 0 to 5 for engine, action, profile, report and the two radio groups.
	 * Row 6 holds the warning label across both columns.
	 */
	private void initComponents() {
		boolean isMacx = BG_TUtils.RunningOnMacX();
		// fail based on error / warning
		Boolean[] values_tof = new Boolean[] { Boolean.FALSE, Boolean.TRUE };
		String[] labels_fw = new String[] {
				Loc.translate("preflight.PreflightPanel.rbFailWarning.text"),
				Loc.translate("preflight.PreflightPanel.rbFailError.text") };
		rgpFailError = new TGC_TRadioGroup(getModel(), "Preflight.failError", values_tof, labels_fw,
				Loc.translate("preflight.PreflightPanel.pnlFailError.title"), true);
		
		// handle warnings
		Integer[] values = new Integer[] { Integer.valueOf(0),
				Integer.valueOf(1),
				Integer.valueOf(2) };
		String[] labels = new String[] { Loc.translate("preflight.PreflightPanel.rbWarnOK.text"),
				Loc.translate("preflight.PreflightPanel.rbWarnWarning.text"),
				Loc.translate("preflight.PreflightPanel.rbWarnError.text") };
		rgpWarningError = new TGC_TRadioGroup(getModel(),
				"Preflight.warnError",
				values,
				labels,
				Loc.translate("preflight.PreflightPanel.pnlWarning.title"), true);
		
		lblReport = new TGC_TLabel(Loc.translate("preflight.PreflightPanel.lblReport.text"));
		lblReport.setDisplayName(Loc.translate("preflight.PreflightPanel.lblReport.longtext"));
		edtReport = new TGC_TTemplateText(getModel(), "Preflight.report");
		edtReport.setTemplate(iTName);
		lstActions = new PreflightTask_TActionsList(getModel(), "Preflight.action", null);

		this.setLayout(new GridBagLayout());
		comEngine = new JComboBox();
		lblEngine = new TGC_TLabel(Loc.translate("preflight.PreflightPanel.lblEngine.text"));
		lblEngine.setDisplayName(Loc.translate("preflight.PreflightPanel.lblEngine.longtext"));
		lblEngine.setLabelFor(comEngine);

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(5, 6, 0, 0);
		this.add(lblEngine, c);

		profileChooser = new PreflightTask_TProfileChooser(getModel(),
				"Preflight.profile", Loc.translate("preflight.PreflightPanel.btnBrowseProfile.text"), null);
		
		lblAction = new TGC_TLabel(Loc.translate("preflight.PreflightPanel.lblAction.text"));
		lblAction.setDisplayName(Loc.translate("preflight.PreflightPanel.lblAction.longtext"));
		lblAction.setLabelFor(lstActions);
		GridBagConstraints d = new GridBagConstraints();
		d.gridx = 0;
		d.gridy = 1;
		d.anchor = GridBagConstraints.NORTHWEST;
		// On macOS the action row gets no top inset, and the controls in column 1 use tighter
		// insets.
		if (isMacx) {
			d.insets = new Insets(0, 6, 0, 0);
		} else {
			d.insets = new Insets(6, 6, 0, 0);
		}
		this.add(lblAction, d);

		lblProfile = new TGC_TLabel(Loc.translate("preflight.PreflightPanel.lblProfile.text"));
		lblProfile.setDisplayName(Loc.translate("preflight.PreflightPanel.lblProfile.longtext"));
		lblProfile.setLabelFor(profileChooser);
		GridBagConstraints e = new GridBagConstraints();
		e.gridx = 0;
		e.gridy = 2;
		e.anchor = GridBagConstraints.NORTHWEST;
		e.insets = new Insets(5, 6, 0, 0);
		this.add(lblProfile, e);

		GridBagConstraints f = new GridBagConstraints();
		f.gridx = 1;
		f.gridy = 0;
		f.fill = GridBagConstraints.HORIZONTAL;
		f.anchor = GridBagConstraints.NORTHWEST;
		if (isMacx) {
			f.insets = new Insets(3, 1, 3, 6);
		} else {
			f.insets = new Insets(6, 6, 0, 6);
		}
		f.weightx = 0.5;
		this.add(comEngine, f);
		
		GridBagConstraints g = new GridBagConstraints();
		g.gridx = 1;
		g.gridy = 1;
		g.fill = GridBagConstraints.HORIZONTAL;
		g.anchor = GridBagConstraints.NORTHWEST;
		g.weightx = 0.5;
		if (isMacx) {
			g.insets = new Insets(3, 6, 3, 6);
		} else {
			g.insets = new Insets(6, 6, 0, 6);
		}
		this.add(lstActions, g);
		
		GridBagConstraints j = new GridBagConstraints();
		j.gridx = 1;
		j.gridy = 2;
		j.fill = GridBagConstraints.HORIZONTAL;
		j.anchor = GridBagConstraints.NORTHWEST;
		if (isMacx) {
			j.insets = new Insets(3, 3, 3, 6);
		} else {
			j.insets = new Insets(6, 6, 0, 6);
		}
		j.weightx = 0.5;
		this.add(profileChooser, j);

		// Row 6 has weighty 0.1, so this label takes the spare vertical space and its text stays
		// top-aligned.
		lblWarning = new JLabel();
		lblWarning.setVerticalAlignment(SwingConstants.TOP);
		lblWarning.setVerticalTextPosition(SwingConstants.TOP);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 6;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weighty = 0.1;
		this.add(lblWarning, gbc);
		
		lblReport.setLabelFor(edtReport);
		lblReport.setText(Loc.translate("preflight.PreflightPanel.lblReport.text"));
		
		GridBagConstraints nb = new GridBagConstraints();
		nb.gridx = 0;
		nb.gridy = 3;
		nb.anchor = GridBagConstraints.NORTHWEST;
		nb.insets = new Insets(6, 6, 0, 0);		
		this.add(lblReport, nb);

		GridBagConstraints nm = new GridBagConstraints();
		nm.gridx = 1;
		nm.gridy = 3;
		nm.fill = GridBagConstraints.HORIZONTAL;
		nm.anchor = GridBagConstraints.NORTHWEST;
		nm.insets = new Insets(6, 6, 0, 6);
		nm.weightx = 0.5;
		this.add(edtReport, nm);
		
		// fail / warning radio groups
		GridBagConstraints nc = new GridBagConstraints();
		nc.gridx = 1;
		nc.gridy = 4;
		nc.fill = GridBagConstraints.HORIZONTAL;
		nc.anchor = GridBagConstraints.NORTHWEST;
		nc.insets = new Insets(6, 4, 6, 6);
		this.add(rgpFailError, nc);
		
		GridBagConstraints no = new GridBagConstraints();
		no.gridx = 1;
		no.gridy = 5;
		no.fill = GridBagConstraints.HORIZONTAL;
		no.anchor = GridBagConstraints.NORTHWEST;
		no.insets = new Insets(6, 4, 6, 6);
		this.add(rgpWarningError, no);		
	}

	/**
	 * The combo is filled only once the panel is shown. The listener is attached after that, so
	 * the first setModel happens with no engine listener attached. A fresh listener is made on
	 * each call, and removeNotify detaches it, so repeated show and hide cycles never stack
	 * listeners.
	 */
	@Override
	public void addNotify() {
		super.addNotify();
		populateEngineCombo();
		engineComboListener = new EngineComboListener();
		comEngine.addActionListener(engineComboListener);
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		comEngine.removeActionListener(engineComboListener);
	}

	/**
	 * Writes the chosen engine's name into the options model, then repoints both choosers at that
	 * engine's configured folders.
	 */
	private class EngineComboListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			System.out.println("changed engine combo"); //$NON-NLS-1$
			if (comEngine.getSelectedItem() != null) {
				EngineWrapper wrapper = (EngineWrapper) comEngine
						.getSelectedItem();
				System.out.println("engine=" + wrapper.getName()); //$NON-NLS-1$
				getModel().setOption("Preflight.engine", wrapper.getName());
				// Only the Enfocus engines support actions. For any other engine, the action list
				// is emptied as well as disabled, so no stale action remains selected.
				if (wrapper.getName().contains("Enfocus4") || 
						wrapper.getName().contains("Enfocus09") ||
						wrapper.getName().contains("Enfocus10")) {
					lstActions.setEnabled(true);
				} else {
					lstActions.clear();
					lstActions.setEnabled(false);
				}
				profileChooser.setFolder(wrapper.getProfileDir());
				lstActions.setFolder(wrapper.getActionDir());
			}
		}
	}

	/**
	 * One enabled engine from the config tree, wrapping its data table. Its toString supplies the
	 * localized text shown in the combo.
	 */
	private static class EngineWrapper {
		private Hashtable m_table;
		private String m_name;
		/**
		 * Models and managers are built lazily and then cached for the life of the wrapper.
		 */
		private ComboBoxModel m_profilemodel = null;
		private ComboBoxModel m_actionmodel = null;
		private FileResourceMgr m_profilemgr = null;
		private FileResourceMgr m_actionmgr = null;

		public EngineWrapper(String name, Hashtable table) {
			m_table = table;
			m_name = name;
		}

		public String getEngineType() {
			return m_name;
		}

		public BG_TURL getProfileDir() {
			return (BG_TURL) m_table
					.get("DefaultProfileFolder");
		}

		public BG_TURL getActionDir() {
			return (BG_TURL) m_table
					.get("DefaultActionFolder");
		}

		public IResourceMgr getProfileMgr() throws Exception {
			if (m_profilemgr == null) {
				BG_TURL url = getProfileDir();
				m_profilemgr = new ProfileMgr(url,
						Loc.translate("preflight.ProfileMgr.profileRoot"));
			}
			return m_profilemgr;
		}

		/**
		 * Actions are browsed with the same ProfileMgr class as profiles, only with a different
		 * root folder and root label.
		 */
		public IResourceMgr getActionMgr() throws Exception {
			if (m_actionmgr == null) {
				BG_TURL url = getActionDir();
				m_actionmgr = new ProfileMgr(url,
						Loc.translate("preflight.ProfileMgr.actionRoot"));
			}
			return m_actionmgr;
		}

		/**
		 * Falls back to the config key name when the table has no LocalizedName.
		 */
		public String getLocalizedName() {
			String name = (String) m_table
					.get("LocalizedName");
			if (name == null) {
				name = m_name;
			}
			return name;
		}

		/**
		 * Adds every file under profileroot to the model, walking subfolders depth first. The
		 * depth passed to the factory grows by one per folder level below the root, so a profile
		 * two folders down gets depth 2.
		 */
		private void getFolderContent(DefaultComboBoxModel model,
				IResourceMgr mgr, BG_TURL profileroot, int depth) throws Exception {
			IResource r = new FileResource(profileroot, false, true);
			IResource[] res = mgr.getResources(r, true);
			if (res != null && res.length > 0) {
				for (int i = 0; i < res.length; i++) {
					BG_TURL url = new BG_TURL(res[i].getPath());
					if (!res[i].isDirectory()) {
						model.addElement(ProfileWrapperFactory
								.createWrapper(getEngineType(), url, depth));
					}
					else {
						getFolderContent(model, mgr, url, depth+1);
					}
				}
			}
		}

		/**
		 * Any exception during the walk is swallowed. Whatever was added before the failure is
		 * cached and never reloaded.
		 */
		public ComboBoxModel getProfileModel() {
			if (m_profilemodel == null) {
				DefaultComboBoxModel model = new DefaultComboBoxModel();
				try {
					getFolderContent(model, getProfileMgr(), getProfileDir(), 0);
				} catch (Exception e) {
				}
				m_profilemodel = model;
			}
			return m_profilemodel;
		}

		/**
		 * Unlike the profile model, only files directly in the action folder are listed.
		 * Subfolders are skipped and the wrappers get no depth.
		 */
		public ComboBoxModel getActionModel() {
			if (m_actionmodel == null) {
				DefaultComboBoxModel model = new DefaultComboBoxModel();
				try {
					IResource r = new FileResource(getActionDir(), false, true);
					IResource[] res = getActionMgr().getResources(r, true);
					if (res != null && res.length > 0) {
						for (int i = 0; i < res.length; i++) {
							if (!res[i].isDirectory()) {
								BG_TURL url = new BG_TURL(res[i].getPath());
								model.addElement(ProfileWrapperFactory
										.createWrapper(getEngineType(), url));
							}
						}
					}
				} catch (Exception e) {
				}
				m_actionmodel = model;
			}
			return m_actionmodel;
		}

		public String getName() {
			return m_name;
		}

		@Override
		public String toString() {
			return getLocalizedName();
		}
	}

	/**
	 * Lists only the engines whose Enabled flag is TRUE. A missing flag counts as disabled, and a
	 * null child list gives an empty combo.
	 */
	private void populateEngineCombo() {
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		try {
			BG_TTree root = (BG_TTree) Finder.getConfigServer().Get(
					"Resources/Tasks/Preflight/EngineTypes");
			String[] engines = root.GetChildrenList();
			if (engines != null) {
				for (int i = 0; i < engines.length; i++) {
					BG_TTree child = root.GetChild(engines[i]);
					Hashtable table = (Hashtable) child.GetData();
					Boolean enabled = (Boolean) table.get("Enabled");
					if (enabled != null && enabled.booleanValue()) {
						EngineWrapper wrapper = new EngineWrapper(engines[i],
								table);
						model.addElement(wrapper);
					}
				}
			}
			// An empty combo is disabled. update() treats that disabled state as "no engine" and
			// shows the warning.
			if (model.getSize() == 0) {
				// no engine content - disable engine bar.
				comEngine.setEnabled(false);
			}
			// With a single engine, the combo gets the label's background colour.
			if (model.getSize() == 1) {
				comEngine.setBackground(lblEngine.getBackground());
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("error..");
		}
		comEngine.setModel(model);
	}

	/**
	 * Refreshes each bound control from the options model, then reconciles the engine combo with
	 * the stored engine name. If that name matches no wrapper, the combo's current selection is
	 * written back as the engine option, and the folders follow it.
	 */
	public void update() {
		System.out.println("Preflight panel update"); //$NON-NLS-1$
		// Both values are read before any fallback below, so the printout and the action-list
		// enabling use the stored name.
		String engine = (String) getModel().getOption("Preflight.engine");
		BG_TURL profile = (BG_TURL) getModel().getOption("Preflight.profile");
		edtReport.update();
		rgpFailError.update();
		rgpWarningError.update();
		lstActions.update();
		profileChooser.update();
		System.out.println("Engine  : " + engine); //$NON-NLS-1$
		System.out.println("Profile : " + profile); //$NON-NLS-1$
		System.out.println("Actions : " + lstActions);
		
		boolean engineOK = false;
		ComboBoxModel model = comEngine.getModel();
		StringBuffer warning = new StringBuffer(200);
		if (comEngine.isEnabled()) {
			for (int i = 0; i < model.getSize(); i++) {
				EngineWrapper w = (EngineWrapper) model.getElementAt(i);
				// Names are compared exactly. A null stored engine never matches, so it always
				// falls to the default branch.
				if ((w.getName() == null)||(!w.getName().equals(engine)))
					continue;
				model.setSelectedItem(w);
				profileChooser.setFolder(w.getProfileDir());
				lstActions.setFolder(w.getActionDir());
				engineOK = true;
				break;
			}
			if (!engineOK) {
				System.out.println("engine ["+ engine + "] not found...");
				EngineWrapper defaultWrapper = (EngineWrapper) model.getSelectedItem();
				if (defaultWrapper != null) {
					System.out.println("Default engine [" + defaultWrapper.getName() + "] used");
					getModel().setOption("Preflight.engine", defaultWrapper.getName());
					profileChooser.setFolder(defaultWrapper.getProfileDir());
					lstActions.setFolder(defaultWrapper.getActionDir());
				} else {
					System.out.println("engine wrapper is null");
				}
			}
			// Enabling follows the stored name, even when a default engine was substituted above.
			// A null name leaves the list as it was.
			if (engine != null) {
				lstActions.setEnabled(engine.contains("Enfocus4") ||
						engine.contains("Enfocus09") ||
						engine.contains("Enfocus10"));		
			}
			// When a SWFT model is present, the two radio groups are hidden whether or not an
			// engine exists.
			if (getModel().getSWFTModel() != null) {
				// hide it
				rgpFailError.setVisible(false);
				rgpWarningError.setVisible(false);
			}
		} else {
			// With no enabled engine, every input is disabled and the action list is emptied.
			warning.append(Loc.translate("preflight.error.noEngine"));
			profileChooser.setEnabled(false);
			lstActions.clear();
			lstActions.setEnabled(false);
			edtReport.setEnabled(false);
			rgpFailError.setEnabled(false);
			rgpWarningError.setEnabled(false);
			if (getModel().getSWFTModel() != null) {
				// hide it
				rgpFailError.setVisible(false);
				rgpWarningError.setVisible(false);
			}
		}
		// The HTML wrapper lets the JLabel wrap a long warning over several lines. With no
		// warning, the label text is left untouched.
		if (warning.length() > 0) {
			// wrap in HTML
			warning.insert(0, "<HTML>");
			warning.append("</HTML>");
			lblWarning.setText(warning.toString());
		}
	}

	/**
	 * Fills a template name from the config server, using its tree name in lower case. Any
	 * failure, even an Error, is printed, and a T_TName that may be only partly filled is
	 * returned, so the constructor always completes.
	 */
	private static T_TName buildTName() {
		T_TName tname = new T_TName();
		try {
			CFS_TProxy server = Finder.getConfigServer();
			T_TCFS.FillTempl(tname,
					server,
					server.GetServerTreeName().toLowerCase(),
					null,
					null,
					null);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return tname;
	}
}
