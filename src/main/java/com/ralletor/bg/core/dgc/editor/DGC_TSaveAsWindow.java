/*
 * Save dialog for curve files built on the abstract save-as window, with an added checkbox for
 * saving as a reference. The checkbox picks which list of existing names is supplied from the
 * application window, the reference list or the regular one. getSaveAsRef reports the same choice
 * to the caller.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class DGC_TSaveAsWindow extends ICPro_TAbstractSaveAsWindow {

	private JCheckBox iRefCheckbox = new JCheckBox(Loc.translate("dgceditor.label.dgc.ASREF"));

	public DGC_TSaveAsWindow(ICPro_TApplWindow pMainWindow, boolean pRaise) {
		super(pMainWindow, Loc.translate("dgceditor.title.SAVEDGCFILE"), pRaise);
		iRefCheckbox.setSelected(false);
		iRefCheckbox.setBorder(null);	
		// Layout runs after the checkbox is configured, and the size is then fixed at 450 by 140.
		layoutOnPanel();
		setSize(450, 140);
	}

	protected void layoutOnPanel() {
		GridBagConstraints fc = new GridBagConstraints();
		// REMAINDER puts the name panel, checkbox and buttons each on their own row, and weightx
		// stretches them across the width.
		fc.gridwidth = GridBagConstraints.REMAINDER;
		fc.fill = GridBagConstraints.BOTH;
		fc.anchor = GridBagConstraints.NORTHWEST;
		// The bottom inset of 5 separates the file-name row from the checkbox.
		fc.insets = new Insets(0,0,5,0);
		fc.weightx = 1;

		GridBagConstraints rc = new GridBagConstraints();
		rc.gridwidth = GridBagConstraints.REMAINDER;
		rc.fill = GridBagConstraints.BOTH;
		rc.anchor = GridBagConstraints.WEST;
		rc.weightx = 1;

		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new EmptyBorder(8,8,8,8));
		panel.add(makeFileNamePanel(), fc);
		panel.add(iRefCheckbox, rc);
		panel.add(makeButtonsPanel(), rc);

		getContentPane().setLayout(new GridBagLayout());
		getContentPane().add(panel, rc);
	}

	protected String getExtension() {
		return ICPro_TApplWindow.sDgcExtension;
	}

	protected Vector<String> getListOfExistingFileNames() {
		// The list is chosen on each call, so it follows the checkbox's current state.
		return iRefCheckbox.isSelected() ? iApplParent.GetListOfRefDgc() 
				: iApplParent.GetListOfDgc();
	}

	public boolean getSaveAsRef() {
		return iRefCheckbox.isSelected();
	}
}
