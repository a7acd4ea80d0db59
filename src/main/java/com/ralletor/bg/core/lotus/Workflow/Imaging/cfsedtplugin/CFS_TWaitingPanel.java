package com.ralletor.bg.core.lotus.Workflow.Imaging.cfsedtplugin;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class is used for the proof server panel.
 * 
 * It is shown to the user during the check if a proof server is available.
 * 
 */
public class CFS_TWaitingPanel extends JDialog {

    private static final long serialVersionUID = 1L;

    private JLabel iMessageLabel;
    private String iMessage;

    public CFS_TWaitingPanel(JFrame parent, String message) {

        super(parent);

        iMessage = message;

        initializeComponents();
        buildOnPanel();

        // This must stay before pack(), which makes the dialog displayable; undecorated can no
        // longer be set after that.
        setUndecorated(true);

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        pack();
        // Make sure the panel contents are not cut off
        Dimension preferredSize = iMessageLabel.getPreferredSize();

        // Leaves a margin around the label, e.g. a 200x16 label gives a minimum of 210x21.
        setMinimumSize(new Dimension(preferredSize.width + 10, preferredSize.height + 5));

        setLocationRelativeTo(parent);
        // Keeps the message above the frame while the status check blocks the UI.
        setAlwaysOnTop(true);
    }

    private void initializeComponents() {

        iMessageLabel = new JLabel(iMessage);
        final BG_TImageIcon busyIcon = new BG_TImageIcon("task_hold");
        iMessageLabel.setIcon(busyIcon);
    }

    private void buildOnPanel() {
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));

        mainPanel.add(iMessageLabel, BorderLayout.CENTER);

        getContentPane().add(mainPanel, BorderLayout.CENTER);
    }
}
