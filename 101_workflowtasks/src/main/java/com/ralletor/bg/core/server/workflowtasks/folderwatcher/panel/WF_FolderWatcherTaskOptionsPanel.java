/*
 * Builds the folder-watcher task's options panel, whose content depends on two model flags. If the
 * model is configured and has profiles, the panel shows a profile combo box. If it is configured
 * but has no profiles, or is not configured, it shows an info icon with a wrapped message instead.
 * update() later syncs the combo box with the stored profile. If that profile is not offered,
 * update() warns and falls back to the default profile.
 */
package com.ralletor.bg.core.server.workflowtasks.folderwatcher.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class WF_FolderWatcherTaskOptionsPanel extends TGF_TAbstractOptionsPanel
{
	private WF_FolderWatcherTaskOptionsModel iModel;
	/**
	 * The icon is initialised before the static block below, following the order of the source
	 * text. Both run once, at class load.
	 */
	private static final BG_TImageIcon sInfoIcon = BG_TImageIcon.LoadImageFor("f_info");
    static
    {
        // Registering the "workflowtasks" database at class load means it is in place before any
        // constructor calls Loc.translate with the fw.* keys.
        Loc.addDatabase("workflowtasks");

    }
	private TGC_TComboBox iCBProfile = null;

	public WF_FolderWatcherTaskOptionsPanel()
	{
        super(new WF_FolderWatcherTaskOptionsModel());
        iModel = (WF_FolderWatcherTaskOptionsModel) getModel();

        setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(0, 0, 0, 0);
        // Exactly one of three layouts is built: profile chooser, "no profiles" notice, or "not
        // configured" notice.
        if (iModel.isConfigured()==true && iModel.isProfilePresent()==true)
        {
            // The combo box is given both this Vector copy of the profiles and the original array,
            // along with the model and the "Profile" key.
            Vector items = new Vector(20);
            String[] profiles = iModel.getProfiles();
            for(int ii= 0; ii < profiles.length; ii++ ) {
                items.addElement(profiles[ii]);
            }
            JLabel question = new JLabel(Loc.translate("fw.label.profile"));
            constraints.anchor = GridBagConstraints.WEST;
            constraints.weighty = 0.0;
            add(question, constraints);

            // The label was added with the default relative position, which puts the first
            // component at column 0, row 0. The combo box goes beside it and takes the spare
            // width.
            constraints.insets.left = 6;
            constraints.weightx = 1.0;
            constraints.gridx = 1;
            constraints.gridy = 0;
            iCBProfile = new TGC_TComboBox(iModel, "Profile", items, profiles);

            add(iCBProfile, constraints);
            constraints.gridx = 0;
            constraints.gridy = 1;
            constraints.weightx=0.0;
            constraints.weighty=1.0;
            // An empty panel in row 1 with weighty 1.0 soaks up the leftover height, so the real
            // content stays at the top.
            add(new JPanel(),constraints);
        }
        else if (iModel.isConfigured()==true && iModel.isProfilePresent()==false)
        {
            JLabel l = new JLabel(sInfoIcon);
            constraints.anchor = GridBagConstraints.NORTHWEST;
            add(l, constraints);
            JTextArea textArea = new JTextArea();
            // The text area copies the icon label's font and colours and has no border. It reads
            // as plain wrapping label text rather than an input field.
            textArea.setFont(l.getFont());
            textArea.setBackground(l.getBackground());
            textArea.setForeground(l.getForeground());

            textArea.setBorder(null);
            textArea.setWrapStyleWord(true);
            textArea.setLineWrap(true);
            textArea.setText(Loc.translate("fw.label.noprofiles"));
            constraints.weightx = 1.0;
            constraints.gridx = 1;
            constraints.gridy = 0;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.insets.left = 8;
            add(textArea, constraints);
            constraints.gridx = 0;
            constraints.gridy = 1;
            constraints.weightx=0.0;
            constraints.weighty=1.0;
            add(new JPanel(),constraints);
        }
        else
        {
            JLabel l = new JLabel(sInfoIcon);
            constraints.anchor = GridBagConstraints.NORTHWEST;
            add(l, constraints);
            JTextArea textArea = new JTextArea();
            textArea.setFont(l.getFont());
            textArea.setBackground(l.getBackground());
            textArea.setForeground(l.getForeground());

            textArea.setBorder(null);
            textArea.setWrapStyleWord(true);
            textArea.setLineWrap(true);
            textArea.setText(Loc.translate("fw.label.notconfigured"));
            constraints.weightx = 1.0;
            constraints.gridx = 1;
            constraints.gridy = 0;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.insets.left = 8;
            add(textArea, constraints);
            constraints.gridx = 0;
            constraints.gridy = 1;
            constraints.weightx=0.0;
            constraints.weighty=1.0;
            add(new JPanel(),constraints);
        }
	}

    

	
	@Override
	public void update()
	{
       // The guard matches the constructor's first branch, the only case in which iCBProfile is
       // created.
       if (iModel.isConfigured() && iModel.isProfilePresent()){
            iCBProfile.setSelectedItem(iModel.getProfile());
            iCBProfile.getSelectedItem();
            // If the box is not showing the stored profile after selection, the user is warned.
            // Example: stored "X" with only "A" and "B" offered. Both the "Profile" option and the
            // model's profile field are then reset to the default, so they stay in agreement, and
            // the box shows the default.
            if (!iCBProfile.getSelectedItem().equals(iModel.getProfile())){
               Msg.warning(this, Loc.translate("fw.warning.nosuchprofile", new Object[]{iModel.getProfile()}));
               iModel.setOption("Profile", iModel.getDefaultProfile());
               iModel.setProfile(iModel.getDefaultProfile());
               iCBProfile.setSelectedItem(iModel.getDefaultProfile());

            }
        }
	}
}
