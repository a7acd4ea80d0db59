/*
 * Button that opens a modal tolerances dialog and lets the user cancel edits to the tolerance
 * options. Just before the dialog opens, the model's current values for a fixed set of tolerance
 * keys are copied into a snapshot table. When the dialog closes without the panel reporting its OK
 * button pressed, every snapshotted value is written back into the model. One panel instance is
 * reused across all openings, and update lets the enclosing window refresh it from the model.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.panel;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Edit Tolerances button for the Proofing Workflow dialog.
 */
public class PD_EditTolerancesButton extends JButton {
    private PD_OptionsModel iModel = null;
    private PD_TolerancesPanel iTolerancesPanel;
    /**
     * Snapshot keyed by option name. Its key set is fixed once by initializeTolerancesSettings and
     * decides which options are saved and restored; its values are overwritten on every opening.
     */
    private Hashtable<String, Object> iTolerancesSettings;

    public PD_EditTolerancesButton(PD_OptionsModel aModel) {
        super();
        // Appends the horizontal ellipsis character U+2026 to the localized label.
        setText(Loc.translate("ie.verification.button.edit") + "\u2026");
        setOpaque(false);

        iModel = aModel;
        iTolerancesPanel = new PD_TolerancesPanel(iModel);
        // The keys must be in place before the first click, because saving and restoring only walk
        // keys already present in the table.
        initializeTolerancesSettings();
        addActionListener(new EditButtonActionListener());
    }

    public void update() {
        iTolerancesPanel.update();
    }

    private void openTolerancesFrame() {
        // The snapshot is taken from the model at this moment, not at construction, so a cancel
        // returns to the values in force when the dialog was opened.
        iTolerancesPanel.update();
        saveTolerancesSettings();
        Window w = SwingUtilities.getWindowAncestor(this);
        // A new dialog is built on each click, while the same panel instance is added to it each
        // time.
        JDialog dialog = new JDialog(w, Loc.translate("ie.verification.label.tolerances"), Dialog.ModalityType.APPLICATION_MODAL);
        iTolerancesPanel.setParentDialog(dialog);
        dialog.getContentPane().add(iTolerancesPanel);
        // Disposing on close is what makes windowClosed fire, and the rollback in the window
        // listener depends on that event.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.pack();
        dialog.setLocationRelativeTo(getParent());
        // the dialog is modal, so the listener must be registered before it is shown
        dialog.addWindowListener(new TolerancesWindowListener());
        // With APPLICATION_MODAL this call blocks until the dialog is closed, and the listener's
        // rollback runs during that time.
        dialog.setVisible(true);
        dialog.setAlwaysOnTop(true);
    }

    private class EditButtonActionListener implements ActionListener {
        public EditButtonActionListener() {
            super();
        }

        @Override
        public void actionPerformed(ActionEvent aEvent) {
            openTolerancesFrame();
        }
    }

    /**
     * Only windowClosed does any work; the other callbacks are required by the WindowListener
     * interface and are left empty.
     */
    private class TolerancesWindowListener implements WindowListener {
        @Override
        public void windowOpened(WindowEvent e) {
            //Empty implementation
        }

        @Override
        public void windowIconified(WindowEvent e) {
            //Empty implementation
        }

        @Override
        public void windowDeiconified(WindowEvent e) {
            //Empty implementation
        }

        @Override
        public void windowDeactivated(WindowEvent e) {
            //Empty implementation
        }

        @Override
        public void windowClosing(WindowEvent e) {
            //Empty implementation
        }

        @Override
        public void windowClosed(WindowEvent e) {
            // Any close for which the panel does not report OK rolls the model back to the
            // snapshot taken in openTolerancesFrame.
            if (!iTolerancesPanel.okButtonIsPressed())
                restoreOldTolerancesSettings();
        }

        @Override
        public void windowActivated(WindowEvent e) {
            //Empty implementation
        }
    }

    /**
     * When the Cancel button is pressed in the Tolerances dialog, the old settings should be restored.
     * So first set up the keys of all the Tolerances settings that are saved and restored.
     */
    private void initializeTolerancesSettings() {
        // The table holds a flag key and a matching Value key for each tolerance. The false and
        // 0.0 placeholders are always replaced by model values in saveTolerancesSettings before a
        // restore can run, because a restore only happens after a dialog was opened.
        iTolerancesSettings = new Hashtable<>();

        iTolerancesSettings.put("Tolerances_AverageAll", false);
        iTolerancesSettings.put("Tolerances_AverageAllValue", 0.0);
        iTolerancesSettings.put("Tolerances_MaxAll", false);
        iTolerancesSettings.put("Tolerances_MaxAllValue", 0.0);
        iTolerancesSettings.put("Tolerances_OuterGamut", false);
        iTolerancesSettings.put("Tolerances_OuterGamutValue", 0.0);
        iTolerancesSettings.put("Tolerances_Max95", false);
        iTolerancesSettings.put("Tolerances_Max95Value", 0.0);
        iTolerancesSettings.put("Tolerances_MaxWhite", false);
        iTolerancesSettings.put("Tolerances_MaxWhiteValue", 0.0);
        iTolerancesSettings.put("Tolerances_AverageCMYK", false);
        iTolerancesSettings.put("Tolerances_AverageCMYKValue", 0.0);
        iTolerancesSettings.put("Tolerances_MaxCyan", false);
        iTolerancesSettings.put("Tolerances_MaxCyanValue", 0.0);
        iTolerancesSettings.put("Tolerances_MaxMagenta", false);
        iTolerancesSettings.put("Tolerances_MaxMagentaValue", 0.0);
        iTolerancesSettings.put("Tolerances_MaxYellow", false);
        iTolerancesSettings.put("Tolerances_MaxYellowValue", 0.0);
        iTolerancesSettings.put("Tolerances_MaxBlack", false);
        iTolerancesSettings.put("Tolerances_MaxBlackValue", 0.0);
        iTolerancesSettings.put("Tolerances_MaxCMYK", false);
        iTolerancesSettings.put("Tolerances_MaxCMYKValue", 0.0);
        iTolerancesSettings.put("Tolerances_MaxCMYKRGB", false);
        iTolerancesSettings.put("Tolerances_MaxCMYKRGBValue", 0.0);
        iTolerancesSettings.put("Tolerances_MaxGray", false);
        iTolerancesSettings.put("Tolerances_MaxGrayValue", 0.0);
        iTolerancesSettings.put("Tolerances_MaxToneCMYK", false);
        iTolerancesSettings.put("Tolerances_MaxToneCMYKValue", 0.0);
        iTolerancesSettings.put("Tolerances_AverageChroma", false);
        iTolerancesSettings.put("Tolerances_AverageChromaValue", 0.0);
    }

    private void saveTolerancesSettings() {
        // Putting a value under a key that is already present leaves the key set unchanged, so the
        // enumeration covers the same keys it started with.
        for (Enumeration<String> e = iTolerancesSettings.keys(); e.hasMoreElements(); ) {
            String lKey = e.nextElement();
            iTolerancesSettings.put(lKey, iModel.getOption(lKey));
        }
    }

    private void restoreOldTolerancesSettings() {
        for (Enumeration<String> e = iTolerancesSettings.keys(); e.hasMoreElements(); ) {
            String lKey = e.nextElement();
            // Every snapshotted key is written back, whether or not the user changed it in the
            // dialog.
            iModel.setOption(lKey, iTolerancesSettings.get(lKey));
        }
    }
}
