package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.event.UndoableEditListener;

/**
 * ticket properties palette.
 * The palette must be associated with one TGFS_TTicketMonitor
 * instance (via setProxyProvider), in order to get the tags list suggestions from
 * its internal proxy instance.
 */
public class TGFS_TTicketPropertiesPalette
    extends JDialog
{
    private TGFS_TTicketPropertiesPanel mContent;

    /**
     * constructor (AWT).
     * @param owner parent
     */
    public TGFS_TTicketPropertiesPalette(Frame owner) {
        super(owner);

        init();
    }

    /**
     * sets the proxy provider.
     * @param provider provider
     */
    public void setProxyProvider(BG_IResourceContainer provider) {
        // Tag suggestions come from the monitor registered for this provider.
        mContent.getTagsField().setTagsProvider(new TGFS_TTicketTagsProvider(TGFS_TTicketMonitor.getRegisteredInstance(provider)));
    }

    /**
     * sets the ticket.
     * @param ticket ticket
     */
    public void setTicket(AT_TTicket ticket) {
        mContent.setTicket(ticket);

        String name = ticket.Name();

        // save as job ticket?
        String jobName = TGFS_TTicket.JobFolderFromTicketName(name);

        // A default ticket name inside a job folder does not count as the default ticket.
        boolean isDefaultTicket = TGFS_TTicket.IsDefaultTicketName(name) && (jobName == null);

        // a locked ticket without a locking user
        boolean isSessionTicket = ticket.Locked() && (ticket.LockedBy() == null);

        boolean isNormalTicket = (jobName == null);

        // Editing is refused for the default ticket and for session tickets. A ticket locked by a
        // user can still be edited by an administrator or by the user holding the lock.
        boolean allow = !isDefaultTicket && !isSessionTicket && (!ticket.Locked() || BG_TPerm.IsAdministrator() || UserInfo.Who().equals(ticket.LockedBy()));

        // Tags, public and locked apply only to tickets outside a job folder. The description
        // depends on the permission alone.
        mContent.getTagsField().setEnabled(isNormalTicket && allow);
        mContent.getPublicToggle().setEnabled(isNormalTicket && allow);
        mContent.getLockedToggle().setEnabled(isNormalTicket && allow);
        mContent.getDescriptionArea().setEnabled(allow);
    }

    /**
     * frees resources etc.
     */
    @Override
    public void dispose() {
        // The panel detaches its handlers before the dialog releases its own resources.
        mContent.dispose();

        super.dispose();
    }

    /**
     * adds an undoable edit listener.
     * @param l listener
     */
    public void addUndoableEditListener(UndoableEditListener l) {
        mContent.addUndoableEditListener(l);
    }

    /**
     * removes an undoable edit listener.
     * @param l listener
     */
    public void removeUndoableEditListener(UndoableEditListener l) {
        mContent.removeUndoableEditListener(l);
    }

    /**
     * sets the location relative to a given component (or horizontally centered
     * on the screen if null).
     * @param c component to be relative to
     */
    @Override
    public void setLocationRelativeTo(Component c) {
        if (c == null) {
            Dimension dlgSize = getSize();
            Dimension screenSize = getToolkit().getScreenSize();

            // This centers horizontally and places the dialog a quarter of the way down. For
            // example, a 1920x1080 screen and a 400x300 dialog give (760, 195).
            setLocation((screenSize.width - dlgSize.width) / 2,
                        (screenSize.height - dlgSize.height) / 4);
        }
        else {
            super.setLocationRelativeTo(c);
        }
    }

    private void init() {
        mContent = new TGFS_TTicketPropertiesPanel();
        mContent.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        setTitle(Loc.translate("tgf.ticprop.dlg.tit"));
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

        getRootPane().putClientProperty("Window.style", "small");

        // Escape and the platform menu shortcut plus W both run the same action, so the dialog is
        // hidden rather than disposed.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeWindowAction");
        getRootPane().getActionMap().put("closeWindowAction", new CloseWindowAction());

        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
                                                                         "closeWindowAction");

        setContentPane(mContent);

        pack();

        // This must follow pack(), because the null branch reads getSize().
        setLocationRelativeTo(null);
        getRootPane().requestFocusInWindow();
    }

    private void close() {
        // Sending WINDOW_CLOSING goes through HIDE_ON_CLOSE and any window listeners, just as the
        // title bar close button does.
        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    private class CloseWindowAction
        extends AbstractAction
    {
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            close();
        }
    }
}
