/*
 * Builds a Swing options panel for a task that waits on files, binding each control to a keyed
 * option of a WF_TWaitOnFilesModel. The constructor creates the model, lays out the controls in
 * Build and then listens for model property changes. update copies model state into every control
 * and then re-applies enablement, while launch writes the reminder value back under
 * "cont.time.val". The quit-waiting group is enabled from the model's IsQuitWaitingOn, both on
 * update and whenever "cont.time" changes.
 */
package com.ralletor.bg.core.server.workflowtasks.selectfile.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TReminder;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

public class WF_TWaitOnFilesPanel extends TGF_TAbstractOptionsPanel {

	static {
		// Runs once at class load, before any instance calls Loc.translate in Build.
		Loc.addDatabase("workflowtasks");
	}

	private WF_TWaitOnFilesModel iModel;
	private T_TName iTemplate;
	private WF_TTemplateBrowser iTNURLPattern;
	private TGC_TCheckBox iDeepFolder;
	private WF_TFilterFTypePanel2  iFltGrp;
	private TGC_TCheckBox iErrWhenNoSel;
	private TGC_TComboBox iCollFilesPages;
	private TGC_TTemplateText iNbrFilesPages;
	private TGC_TCheckBox iCBQuitWaiting;
	private PL_TReminder iQuitWaitingWhen;

	public WF_TWaitOnFilesPanel() {
		super(new WF_TWaitOnFilesModel());
		// The cast assumes getModel returns the model handed to super.
		iModel = (WF_TWaitOnFilesModel)getModel();
		Build();
		// Registered after Build so the callbacks, which use iCBQuitWaiting and iErrWhenNoSel,
		// find them already created.
		iModel.addPropertyChangeListener(
				new PL1());
	}

	public void update() {
		// Get new state of the model.
		iNbrFilesPages.update();
		iErrWhenNoSel.update();
		iFltGrp.update();
		iDeepFolder.update();
		// A failure here is printed and skipped, so the remaining controls still refresh.
		try {
			iTNURLPattern.allowTemplate(iTemplate);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		iTNURLPattern.Update();
		iCollFilesPages.update();
		iCBQuitWaiting.update();

		try {
			// The reminder is not bound to the model, so its value is copied in from
			// "cont.time.val" here and copied back in launch.
			iQuitWaitingWhen.Set(
					iModel.getOption("cont.time.val"));
		} catch (Throwable t) {
			t.printStackTrace();
		}

		// Now, apply the state.
		RecallQuitTimePanel();
		RecallFilesPagesPanel();
	}

	public void launch() {
		try {
			iModel.setOption(
				"cont.time.val",
				iQuitWaitingWhen.Get());
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private void Build() {
		///// Files/pages panel /////
		iNbrFilesPages = new TGC_TTemplateText(
			true, iModel, "cont.col.filespages.nbr", 20);
		// This template is shared with iTNURLPattern and re-allowed on it in each update.
		iTemplate = iNbrFilesPages.setTemplate("SelectFile", true, true);
		String[] s=new String[2];
		s[0] = Loc.translate("waitfil.cap.collf");
		s[1] = Loc.translate("waitfil.cap.collp");
		// The stored values "F" and "P" pair by index with the captions s[0] and s[1].
		Vector<String> v = new Vector<String>(3);
		v.addElement("F");
		v.addElement("P");
		iCollFilesPages = new TGC_TComboBox(
			iModel, "cont.col.filespages", v, s);

		iTNURLPattern = new WF_TTemplateBrowser(
				iModel, iTemplate, true, false);
		iTNURLPattern.setTextOutputInLabel(
				Loc.translate("selfil.cap.lookin"));
		iTNURLPattern.setTextFileNameLabel(
				Loc.translate("selfil.cap.filepat"));
		iTNURLPattern.setFolderDisplayName(
				Loc.translate("selfil.cap.lookin"));
		iTNURLPattern.setFileDisplayName(
				Loc.translate("selfil.cap.filepat"));
		iTNURLPattern.setPublicParametersModel(
				iModel.getPublicParametersModel());

		// Labels.
		JLabel elFltPatI1 = new JLabel(
			Loc.translate("waitfil.cap.look1"));
		JLabel elFltPatI2 = new JLabel(
			Loc.translate("waitfil.cap.look2"));
		Container elFltPattern = iTNURLPattern.getOutputFileNameContainer();
		Container iDir = iTNURLPattern.getOutputDirectoryContainer();
		iDeepFolder = new TGC_TCheckBox(iModel,
				Loc.translate("selfil.cap.inclsubf"),
				"pattern.inclsubfolders", false);

		JLabel elL4 = new JLabel(Loc.translate("waitfil.cap.ft"));

		iFltGrp = new WF_TFilterFTypePanel2(iModel);
		iErrWhenNoSel = new TGC_TCheckBox(
			iModel,
			Loc.translate("waitfil.cap.errnosel"),
			"errwhennoout");

		JLabel elL2 = new JLabel(
			Loc.translate("waitfil.cap.coll1"));
		JLabel elL3 = new JLabel(
			Loc.translate("waitfil.cap.coll2"));
		JPanel iWhen = new JPanel(
			new GridBagLayout());
		GridBagConstraints gcw = new GridBagConstraints();
		gcw.anchor = GridBagConstraints.WEST;
		gcw.insets.right += 6;
		// Column order is set by gridx, not by add order: count field at 0, combo at 1, label at
		// 2, and a filler at 3 that takes the spare width.
		gcw.gridx = 1;
		iWhen.add(iCollFilesPages, gcw);
		gcw.gridx = 2;
		iWhen.add(elL3, gcw);
		gcw.gridx = 0;
		iWhen.add(iNbrFilesPages, gcw);
		gcw.gridx = 3;
		gcw.weightx = 1;
		gcw.fill = GridBagConstraints.HORIZONTAL;
		iWhen.add(new JPanel(), gcw);

		///// Maximum continuation time interval /////
		iCBQuitWaiting = new TGC_TCheckBox(
			iModel, Loc.translate("waitfil.cap.quit"),
			"cont.time", false);
		// Lives outside the model bindings; only update and launch move its value.
		iQuitWaitingWhen = new PL_TReminder(
			null, 1);
		// The checkbox and reminder share this panel, which RecallQuitTimePanel finds as the
		// checkbox's nearest JPanel ancestor and toggles as a group.
		JPanel iTime = new JPanel(
			new GridBagLayout());
		GridBagConstraints gct = new GridBagConstraints();
		gct.anchor = GridBagConstraints.NORTHWEST;
		gct.weighty = 1;
		gct.gridy = 0;
		gct.gridx = 0;
		iTime.add(iCBQuitWaiting, gct);
		gct.weightx = 1;
		gct.gridheight = 2;
		gct.gridx = 1;
		iTime.add(iQuitWaitingWhen, gct);

		///// Main panel /////
		setLayout(new GridBagLayout());
		GridBagConstraints gcl = new GridBagConstraints();

		gcl.insets.right += 4;
		gcl.insets.top += 2;
		gcl.insets.bottom += 2;
		gcl.anchor = GridBagConstraints.EAST;

		// Column 0 holds right-aligned labels at rows 1, 2, 4 and 7; column 1 holds the controls,
		// and separators spanning both columns sit at rows 0, 3 and 6.
		gcl.gridx = 0;
		gcl.gridy = 1;
		add(elL4, gcl);
		gcl.gridy = 2;
		add(elFltPatI1, gcl);
		gcl.gridy = 4;
		add(elFltPatI2, gcl);
		gcl.gridy = 7;
		add(elL2, gcl);

		gcl.gridwidth = 2;
		gcl.fill = GridBagConstraints.HORIZONTAL;
		gcl.weightx = 1;
		gcl.insets.top += 4;
		gcl.insets.bottom += 4;
		gcl.gridy = 0;
		add(new JSeparator(), gcl);
		gcl.gridy = 3;
		add(new JSeparator(), gcl);
		gcl.gridy = 6;
		add(new JSeparator(), gcl);

		gcl.insets.top -= 4;
		gcl.insets.bottom -= 4;
		gcl.gridwidth = 1;
		gcl.anchor = GridBagConstraints.WEST;

		gcl.gridx = 1;
		gcl.gridy = 1;
		add(iFltGrp, gcl);
		gcl.gridy = 2;
		add(elFltPattern, gcl);
		gcl.gridy = 4;
		add(iDir, gcl);
		gcl.gridy = 5;
		add(iDeepFolder, gcl);
		gcl.gridy = 7;
		add(iWhen, gcl);
		gcl.gridy = 8;
		add(iTime, gcl);

		// Indented 20 pixels under the time row because it is enabled together with the
		// quit-waiting option.
		gcl.insets.left += 20;
		gcl.gridy = 9;
		add(iErrWhenNoSel, gcl);

		gcl.gridwidth = 2;
		gcl.gridx = 0;
		gcl.weighty = 1;
		gcl.fill = GridBagConstraints.BOTH;
		gcl.gridy = 10;
		// This filler takes all extra vertical space (weighty 1), keeping the rows packed at the
		// top.
		add(new JPanel(), gcl);
	}

	private void RecallQuitTimePanel() {
		JPanel p = (JPanel)SwingUtilities.getAncestorOfClass(
			JPanel.class, iCBQuitWaiting);
		boolean f = iModel.IsQuitWaitingOn();
		if (p != null)
			SetEnabled(p, iCBQuitWaiting, f);
		iErrWhenNoSel.setEnabled(f);
	}

	private void RecallFilesPagesPanel() {
	}

	private class PL1
		implements PropertyChangeListener {

		public void propertyChange(
			PropertyChangeEvent pce) {
			String s = pce.getPropertyName();
			// The names compared are the option keys the controls were bound to in Build.
			if (s.equals("cont.time"))
				RecallQuitTimePanel();
			else
				if (s.equals("cont.col.filespages"))
					RecallFilesPagesPanel();
		}
	}

	private static void SetEnabled(
		JComponent c, JComponent exception, boolean flag) {

		// Depth-first: each child's descendants are set before the child itself, and the exception
		// is skipped only at its own node, so its descendants still follow the flag.
		Component[] children = (Component [])c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (children [i] instanceof JComponent) {
				SetEnabled((JComponent)(children [i]), exception, flag);
			}
			if (!children [i].equals(exception))
				children [i].setEnabled(flag);
		}
	}
}
