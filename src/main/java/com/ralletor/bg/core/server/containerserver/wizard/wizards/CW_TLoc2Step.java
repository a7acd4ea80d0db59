/*
 * Wizard step where the user names a new container on the drive chosen in the preceding step.
 * SetInfo reads "SelectedDrive", "ContainersOnSelectedDrive" and "ContainersOnSelectedDriveTxt"
 * from the shared info map to fill the labels and the read-only list of existing names. valid
 * rejects an empty or already used name, replaces disallowed characters once the user confirms,
 * and stores the accepted name as "ContainerName". The first showing adds one CW_TExecute panel to
 * the wizard, and Remove takes it out again.
 */
package com.ralletor.bg.core.server.containerserver.wizard.wizards;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Step where container directory location will be chosen.
 */
public class CW_TLoc2Step extends CW_TContainerWizardComponent {

    /** Text field for container. */
    protected JTextField iTContainer;

    /**
     * Read-only list of the container names already on the selected drive, filled from the text
     * passed by the previous step.
     */
    protected JTextArea iTContainersOnDrive;

    /**
     * Container names already present on the selected drive. See
     * CW_TLoc1Step.iContainersOnSelectedDrive.
     */
    private List<String> iAlreadyDefinedContainerNames;

    private JLabel iLab1;

    /**
     * Multi-line drive text styled as a label: matching background, no border, read-only and
     * word-wrapped.
     */
    private JTextArea iLab2;

    /**
     * Execute step created on first show and added to the wizard; null before that and again after
     * Remove.
     */
    private CW_TExecute iExecutePanel;

    /** Constructor. */
    public CW_TLoc2Step() {
        iLab1 = new JLabel();
        iLab2 = new JTextArea();
        iLab2.setBackground(this.getBackground());
        iLab2.setBorder(null);
        iLab2.setEditable(false);
        iLab2.setLineWrap(true);
        iLab2.setWrapStyleWord(true);

        GridBagConstraints gbc;
        JLabel lab = new JLabel(Loc.translate("cw.loc2.lab3"));

        iTContainer = new JTextField();

        iTContainersOnDrive = new JTextArea();
        iTContainersOnDrive.setBorder(new EmptyBorder(2, 4, 2, 4));
        iTContainersOnDrive.setBackground(super.getBackground());
        iTContainersOnDrive.setEditable(false);
        JScrollPane scroller1 = new JScrollPane(iTContainersOnDrive);
        scroller1.getViewport().setBackground(iTContainersOnDrive.getBackground());
        scroller1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scroller1.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // The existing-names box is fixed at 300 by 95 pixels.
        int height = 95;
        scroller1.setMinimumSize(new Dimension(300, height));
        scroller1.setMaximumSize(new Dimension(300, height));

        this.setLayout(new GridBagLayout());

        gbc = new GridBagConstraints();
        gbc.insets = new Insets(10, 20, 0, 20);
        gbc.gridwidth = 2;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        this.add(iLab1, gbc);

        // Rows 0 to 2 span two columns; row 3 puts the prompt label next to the name field, which
        // takes the extra width.
        gbc.insets.bottom = 5;
        gbc.gridy = 1;
        gbc.insets.top = 0;
        this.add(scroller1, gbc);

        gbc.weighty = 0.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridy = 2;
        this.add(iLab2, gbc);

        gbc.gridwidth = 1;
        gbc.weightx = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridy = 3;
        this.add(lab, gbc);

        gbc.gridx = 1;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        this.add(iTContainer, gbc);
    }

    @Override
    public void SetInfo(Map<String, Object> info) {
        super.SetInfo(info);

        // Keeps the list object stored by the previous step; valid checks new names against it.
        iAlreadyDefinedContainerNames = (List<String>) iInfo.get("ContainersOnSelectedDrive");

        // "SelectedDrive" must be present in the map, since its DriveLetter is read without a null
        // check.
        Map<String, Object> driveMap = (Map<String, Object>) iInfo.get("SelectedDrive");
        String drive = (String) driveMap.get("DriveLetter");
        iLab1.setText(Loc.translate("cw.loc2.lab1", drive));
        iLab2.setText(Loc.translate("cw.loc2.lab2", drive));

        // Set already defined containers which are located on that drive
        String containers = (String) iInfo.get("ContainersOnSelectedDriveTxt");
        iTContainersOnDrive.setText(containers);

        // Scroll to top
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                try {
                    // Deferred to the event thread so the new text is in place; scrolls only when
                    // the first character is not already visible.
                    Rectangle viewRect = iTContainersOnDrive.getVisibleRect();
                    Rectangle rectToScrollTo = iTContainersOnDrive.modelToView(0);

                    if (viewRect.contains(rectToScrollTo.x, rectToScrollTo.y)) {
                        return;
                    }
                    iTContainersOnDrive.scrollRectToVisible(rectToScrollTo);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        });
    }

    @Override
    public void showWizardComponent() {
        // Guard keeps a single execute panel when the step is shown more than once.
        if (iExecutePanel == null) {
            iExecutePanel = new CW_TExecute();
            this.getWizard().addComponent(iExecutePanel);
        }
    }

    @Override
    public boolean valid() {
        String containername = iTContainer.getText();

        if ((containername == null) || (containername.equals(""))) {
            Msg.error(getWizard(), Loc.translate("cw.err.giveaname"), new Object[0]);
            return false;
        }

        // Check for unique container name
        if (iAlreadyDefinedContainerNames.contains(containername)) {
            // The check is exact and case-sensitive: with "Data" already present, "data" passes
            // here.
            Msg.err(getWizard(), Loc.translate("containerserver.container.alreadyexists.message", containername),
                    Loc.translate("containerserver.container.alreadyexists.info"));
            return false;
        }

        String adjustedContName = adjustName(containername);
        // Null means the user cancelled the warning dialog, so the step stays.
        if (adjustedContName == null) {
            return false;
        }

        // When characters were replaced, the field gets the adjusted name and the step stays, so
        // the user sees it; on the next attempt it passes unchanged and is stored. For example "my
        // box.1" becomes "mybox_1".
        if (!adjustedContName.equals(containername)) {
            iTContainer.setText(adjustedContName);
            return false;
        }
        iInfo.put("ContainerName", containername);
        return true;
    }

    @Override
    public String getDescription() {
        return Loc.translate("cw.loc2.desc");
    }

    @Override
    public Component getInitialFocus() {
        return iTContainer;
    }

    @Override
    public String getIconName() {
        return "conf_wizard_banner_logo";
    }

    @Override
    public String getTitle() {
        return Loc.translate("cw.loc2.title");
    }

    @Override
    protected void Remove() {
        if (iExecutePanel != null) {
            iExecutePanel.Remove();
            this.getWizard().removeComponent(iExecutePanel);
            iExecutePanel = null;
        }

    }

    /**
     * Adjust container name when illegal characters are found.
     * 
     * @param contname Containername
     * @return Adjusted or the same container name, or null when the user cancels.
     */

    private String adjustName(String contname) {
        String name = null;
        StringBuffer buffer = new StringBuffer(contname);
        StringBuffer cont = new StringBuffer(200);
        int character;
        boolean isAdjusted = false;

        try {
            // Each of = [ ] \ / " : ; , . becomes an underscore and each space is dropped, so "a
            // b/c" gives "ab_c"; an unchanged name returns without a dialog.
            for (int i = 0; i < buffer.length(); i++) {
                character = (int) buffer.charAt(i);
                switch (character) {
                case ('='):
                case ('['):
                case (']'):
                case ('\\'):
                case ('/'):
                case ('"'):
                case (':'):
                case (';'):
                case (','):
                case ('.'):
                    // Add warning
                    isAdjusted = true;
                    cont.append('_');
                    break;
                case (' '): // spaces are dropped
                    isAdjusted = true;
                    break;
                default:
                    cont.append(buffer.charAt(i));
                    break;
                }
            }
            name = cont.toString();

            if (!isAdjusted) {
                return name;
            }

            // Option pane
            Object[] options = { Loc.translate("cw.lab.ok"), Loc.translate("cw.lab.cancel") };

            // OK returns the adjusted name and Cancel returns null; closing the dialog gives
            // CLOSED_OPTION, which is not NO_OPTION, so it counts as OK.
            int ret = JOptionPane.showOptionDialog(this, Loc.translate("cw.lab.removeillchar", contname, name),
                    Loc.translate("containerserver.caption.ACTIONWARNING"), JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE, null, options, options[0]);
            if (ret == JOptionPane.NO_OPTION) {
                return null;
            }

        } catch (Exception e) {
            // After an exception, the name built so far is returned, which is null if the failure
            // came before it was assigned.
            e.printStackTrace();
        }
        return name;
    }

}
