/*
 * Builds the folder-watcher options panel in the constructor by asking its model once for
 * configuration and profiles. Configured with profiles, it shows a profile combobox bound to the
 * "Profile" option. Configured with an empty folder, it shows an info icon with a "no profiles"
 * message. Otherwise it shows an info icon with a "not configured" message. update() keeps the
 * combobox and the model's profile in step, and replaces a profile that is not in the list with
 * the default after a warning.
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

public class WF_FolderWatcherTaskOptionsPanel extends TGF_TAbstractOptionsPanel {

    /**
     * Loaded once per class, shared by both message layouts.
     */
    private static final BG_TImageIcon sInfoIcon = BG_TImageIcon.LoadImageFor("f_info");

    static {
        Loc.addDatabase("workflowtasks");
    }

    /**
     * Typed reference to the same model passed to super, so its folder-watcher methods need no
     * casts.
     */
    private WF_FolderWatcherTaskOptionsModel iModel;
    /**
     * Stays null outside the first layout. update() uses it only under the same condition, and the
     * model's cached lookup keeps both checks consistent.
     */
    private TGC_TComboBox iCBProfile = null;

    /**
     * Creates WF_FolderWatcherTaskOptionsPanel with its own options model.
     *
     */
    public WF_FolderWatcherTaskOptionsPanel() {
        super(new WF_FolderWatcherTaskOptionsModel());
        iModel = (WF_FolderWatcherTaskOptionsModel) this.getModel();
        // Create profile selection
        setLayout(new GridBagLayout());
        GridBagConstraints Gbc = new GridBagConstraints();
        // One constraints object is reused. GridBagLayout keeps a copy for each add, so later
        // changes affect only later components.
        Gbc.insets = new Insets(0, 0, 0, 0);

        if (iModel.isConfigured() && iModel.isProfilePresent()) {
            String[] tAllProfiles = iModel.getProfiles();
            // Initial capacity 20 is only a starting size: the loop copies every profile.
            Vector<String> tAllProfilesVector = new Vector<String>(20);

            for (int i = 0; i < tAllProfiles.length; i++) {
                tAllProfilesVector.addElement(tAllProfiles[i]);
            }

            JLabel tLabel = new JLabel(Loc.translate("fw.label.profile"));
            Gbc.anchor = GridBagConstraints.WEST;
            Gbc.weighty = 0.0;
            add(tLabel, Gbc);
            // A 6-pixel left inset separates the combobox from its label, and weightx 1 lets it
            // take the extra width.
            Gbc.insets.left = 6;
            Gbc.weightx = 1.0;
            Gbc.gridx = 1;
            Gbc.gridy = 0;
            iCBProfile = new TGC_TComboBox(iModel, "Profile", tAllProfilesVector, tAllProfiles);

            add(iCBProfile, Gbc);

            Gbc.gridx = 0;
            Gbc.gridy = 1;
            Gbc.weightx = 0.0;
            Gbc.weighty = 1.0;
            // The empty panel in row 1 with weighty 1 takes up the extra height, so the content
            // stays at the top.
            add(new JPanel(), Gbc);
        } else if (iModel.isConfigured() && !iModel.isProfilePresent()) {
            JLabel tLabel = new JLabel(sInfoIcon);

            Gbc.anchor = GridBagConstraints.NORTHWEST;
            add(tLabel, Gbc);

            JTextArea tTextArea = new JTextArea();
            // The text area takes the label's font and colours and has no border, so the wrapped
            // message looks like label text.
            tTextArea.setFont(tLabel.getFont());
            tTextArea.setBackground(tLabel.getBackground());
            tTextArea.setForeground(tLabel.getForeground());
            tTextArea.setBorder(null);
            tTextArea.setWrapStyleWord(true);
            tTextArea.setLineWrap(true);
            tTextArea.setText(Loc.translate("fw.label.noprofiles"));

            Gbc.weightx = 1.0;
            Gbc.gridx = 1;
            Gbc.gridy = 0;
            Gbc.fill = GridBagConstraints.HORIZONTAL;
            Gbc.insets.left = 8;
            add(tTextArea, Gbc);

            Gbc.gridx = 0;
            Gbc.gridy = 1;
            Gbc.weightx = 0.0;
            Gbc.weighty = 1.0;
            add(new JPanel(), Gbc);
        } else {
            JLabel tLabel = new JLabel(sInfoIcon);

            Gbc.anchor = GridBagConstraints.NORTHWEST;
            add(tLabel, Gbc);

            JTextArea tTextArea = new JTextArea();
            tTextArea.setFont(tLabel.getFont());
            tTextArea.setBackground(tLabel.getBackground());
            tTextArea.setForeground(tLabel.getForeground());
            tTextArea.setBorder(null);
            tTextArea.setWrapStyleWord(true);
            tTextArea.setLineWrap(true);
            tTextArea.setText(Loc.translate("fw.label.notconfigured"));

            Gbc.weightx = 1.0;
            Gbc.gridx = 1;
            Gbc.gridy = 0;
            Gbc.fill = GridBagConstraints.HORIZONTAL;
            Gbc.insets.left = 8;
            add(tTextArea, Gbc);

            Gbc.gridx = 0;
            Gbc.gridy = 1;
            Gbc.weightx = 0.0;
            Gbc.weighty = 1.0;
            add(new JPanel(), Gbc);
        }
    }

    public void update() {
        if (iModel.isConfigured() && iModel.isProfilePresent()) {
            // Initialize the Profile combobox
            iCBProfile.setSelectedItem(iModel.getProfile());
            // Set a default value to the Profile if its current value is invalid or not in the list.
            iCBProfile.getSelectedItem();
            // Example: stored "Old" with items {"A","B"} gives a warning, and both the option and
            // the field become "A".
            if (!iCBProfile.getSelectedItem().equals(iModel.getProfile())) {
                Msg.warning(this, Loc.translate("fw.warning.nosuchprofile", iModel.getProfile()), new Object[0]);
                // The option, the iProfile field and the combobox are all set to the default so
                // the three agree.
                iModel.setOption("Profile", iModel.getDefaultProfile());
                iModel.setProfile(iModel.getDefaultProfile());
                iCBProfile.setSelectedItem(iModel.getDefaultProfile());
            }
        }
    }


}
