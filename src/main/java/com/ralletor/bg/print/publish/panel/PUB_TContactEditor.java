/*
 * Modal dialog that wraps a PUB_TContactPanel above a right-aligned OK and Cancel button pair.
 * Subclasses swap in another panel by overriding createContactPanel, which the constructor calls.
 * OK makes the panel launch, hides the dialog and forwards the event to registered listeners;
 * Cancel only hides the dialog and forwards the event. Contact data goes to and from the panel
 * through setContact, getContact and update, and a component listener keeps the dialog from
 * shrinking below its minimum size.
 */
package com.ralletor.bg.print.publish.panel;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.event.EventListenerList;

public class PUB_TContactEditor extends JDialog implements ActionListener {
    /**
     * Shared by every instance and applied to the content pane before pack, giving a 400 by 300
     * starting size.
     */
    private static Dimension sPreferredSize = new Dimension(400, 300);

    public static final String sOKCommand = "OK";
    public static final String sCancelCommand = "CANCEL";

    protected PUB_TContactPanel iContactPanel;

    protected JButton iOkButton;
    protected JButton iCancelButton;

    protected EventListenerList iListenerList = new EventListenerList();

    PUB_TContactEditor() {
        this((java.awt.Frame) null);
    }

    PUB_TContactEditor(java.awt.Frame owner) {
        this(owner, Loc.translate("contact.caption.title"));
    }

    PUB_TContactEditor(String title) {
        this((java.awt.Frame) null, title);
    }

    PUB_TContactEditor(java.awt.Frame owner, String title) {
        super(owner, title, true);

        // An override called from here runs before the subclass's field initializers, so it must
        // not rely on them.
        iContactPanel = createContactPanel();

        JPanel p = (JPanel) getContentPane();
        p.setBorder(BorderFactory.createCompoundBorder(p.getBorder(), BorderFactory.createEmptyBorder(6, 6, 6, 6)));
        p.setLayout(new BorderLayout(6, 6));
        p.add("North", iContactPanel);

        //
        // ok
        //
        iOkButton = new JButton(Loc.translate("applications.caption.OK"));
        // These command strings equal sOKCommand and sCancelCommand, which actionPerformed
        // compares against.
        iOkButton.setActionCommand("OK");
        iOkButton.addActionListener(this);
        //
        // cancel
        //
        iCancelButton = new JButton(Loc.translate("applications.caption.CANCEL"));
        iCancelButton.setActionCommand("CANCEL");
        iCancelButton.addActionListener(this);

        // One row of two equal-width cells; placing it East inside bp pushes the buttons to the
        // right edge.
        JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 2, 2));
        buttonPanel.add(iOkButton);
        buttonPanel.add(iCancelButton);

        JPanel bp = new JPanel(new BorderLayout());
        bp.add("East", buttonPanel);

        p.add("South", bp);

        p.setPreferredSize(sPreferredSize);

        pack();

        // Hiding keeps the dialog reusable; closing it from the window frame fires no event to the
        // listeners.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

        addComponentListener(new Resizer());
    }

    public void addActionListener(ActionListener listener) {
        iListenerList.add(ActionListener.class, listener);
    }

    public void removeActionListener(ActionListener listener) {
        iListenerList.remove(ActionListener.class, listener);
    }

    /**
     * EventListenerList stores pairs of class and listener, so stepping back by 2 from the end
     * calls the most recently added listener first. The event's source is rewritten to this
     * dialog, so listeners see the dialog rather than the button.
     */
    protected void fireActionEvent(ActionEvent event) {
        Object[] list = iListenerList.getListenerList();

        event.setSource(this);

        for (int i = list.length - 2; i >= 0; i -= 2) {
            if (list[i] == ActionListener.class)
                ((ActionListener) list[i + 1]).actionPerformed(event);
        }
    }

    /**
     * Because the dialog is modal, listeners run only after it has been hidden.
     */
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        if (command.equals(sOKCommand)) {
            // The panel launches before listeners are notified, so whatever it does is finished by
            // the time they run.
            iContactPanel.launch();
            setVisible(false);

            fireActionEvent(e);
        } else if (command.equals(sCancelCommand)) {
            setVisible(false);

            fireActionEvent(e);
        }
    }

    protected Hashtable getContact() {
        return iContactPanel.getContact();
    }

    protected void update() {
        iContactPanel.update();
    }

    protected void setContact(Hashtable person) {
        iContactPanel.setContact(person);
    }

    protected PUB_TContactPanel createContactPanel() {
        return new PUB_TContactPanel();
    }

    /**
     * Clamps each dimension on its own, so resizing to 200 by 100 with a 300 by 150 minimum snaps
     * back to 300 by 150. The resulting resize event finds nothing to change.
     */
    private class Resizer extends ComponentAdapter {
        public void componentResized(ComponentEvent e) {
            Component source = e.getComponent();

            Dimension size = source.getSize();
            Dimension minimumSize = source.getMinimumSize();

            if (size.width < minimumSize.width)
                size.width = minimumSize.width;
            if (size.height < minimumSize.height)
                size.height = minimumSize.height;

            source.setSize(size);
        }
    }
}
