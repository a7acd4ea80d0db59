/*
 * Preconfigures an alert dialog as a save-changes prompt with a localized title, message and info,
 * the yes button captioned Save, the no button captioned Don't Save, and cancel shown.
 * setDocumentName swaps the message for a variant that names the document. On macOS, the menu
 * shortcut key plus D is bound across the whole window to an action that clicks the Don't Save
 * button.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class BG_TSaveChangesAlertDialog extends BG_TAlertDialog {

    public BG_TSaveChangesAlertDialog(Window window) {
        super(window);

        initialize();
    }

    // ------------------------------------------------------
    // Get / Set
    // ------------------------------------------------------

    public void setDocumentName(String name) {
        // Null restores the generic message set by initialize; otherwise the name is passed as the
        // translation argument.
        if (name == null) {
            setMessage(Loc.translate("applications.savechanges.MESSAGE"));
        } else {
            setMessage(Loc.translate("applications.savechangestodocument.MESSAGE", name));
        }
    }

    // ------------------------------------------------------
    // Helper Methods
    // ------------------------------------------------------

    private void initialize() {
        setTitle(Loc.translate("applications.title.CONFIRM"));
        setMessage(Loc.translate("applications.savechanges.MESSAGE"));
        setInfo(Loc.translate("applications.savechanges.INFO"));

        getYesButton().setVisible(true);
        getYesButton().setText(Loc.translate("applications.caption.SAVE"));
        getCancelButton().setVisible(true);
        getNoButton().setVisible(true);
        getNoButton().setText(Loc.translate("applications.caption.DONT_SAVE"));

        // The binding is on the root pane with WHEN_IN_FOCUSED_WINDOW, so it fires whichever child
        // has focus.
        if (BG_TSystem.MAC_OS_X) {

            // Create this keystroke action
            KeyStroke keystroke = KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());

            // Add the keystroke to the root panels input map.
            getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keystroke, "dontSaveAction");

            // get the actions action map and add the new action
            getRootPane().getActionMap().put("dontSaveAction", new DontSaveAction());

        }
    }

    // ------------------------------------------------------------
    // CLASS AbstractAction
    // ------------------------------------------------------------

    private class DontSaveAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            // Clicks only an enabled button; doClick(100) shows it pressed for 100 ms and then
            // fires its listeners as a real click would.
            if (getNoButton().isEnabled()) {
                getNoButton().doClick(100);
            }
        }
    }

}
