/*
 * Shows an option dialog either as a normal window or, when the owner is a JInternalFrame and the
 * modality is document-modal, as a JInternalFrame placed at the modal layer of the owner's desktop
 * pane, or of the owner frame's layered pane. In that internal mode the overridden setters pass
 * title, sizes and close operation on to the internal frame. setVisible(true) blocks the owner
 * with a transparent glass pane, turns off its close, maximize and iconify buttons and vetoes its
 * selection. setVisible(false) restores what was saved. Internal mode is chosen again each time
 * the modality is set, so the owner must be stored first.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

import javax.swing.Icon;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.event.MouseInputAdapter;

public class BG_TInternalOptionDialog extends BG_TOptionDialog implements VetoableChangeListener {
    /**
     * Internal frame shown instead of the window in internal mode; null means the dialog acts as a
     * plain window, which is why every overridden setter checks it.
     */
    private JInternalFrame mInternalDialog = null;
    /**
     * Set only when the owner is a JInternalFrame; null keeps internal mode off whatever the
     * modality.
     */
    private JInternalFrame mJIFOwner;
    /**
     * Transparent panel laid over the owner while the internal dialog is shown; a new one is built
     * by each CreateInternalDialog call.
     */
    private JPanel mOwnerGlassPane = null;
    /**
     * This field and the three flags below are captured by disableOwnerJIF when the dialog is
     * shown and written back by enableOwnerJIF when it is hidden.
     */
    private Component mOriginalOwnerGlasspane = null;
    private boolean mOriginalCloseable = false;
    private boolean mOriginalMaximizable = false;
    private boolean mOriginalMinimizable = false;

    public BG_TInternalOptionDialog(Container owner, Dialog.ModalityType modality) {
        super(JOptionPane.getFrameForComponent(owner));
        // Stored before setModalityType is called, because that override reads mJIFOwner to decide
        // whether to build the internal frame.
        if (owner instanceof JInternalFrame) mJIFOwner = (JInternalFrame) owner;
        else mJIFOwner = null;
        setModalityType(modality);
    }

    @Override
    public void setDefaultCloseOperation(int operation) {
        super.setDefaultCloseOperation(operation);
        if (mInternalDialog != null) mInternalDialog.setDefaultCloseOperation(operation);
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        if (mInternalDialog != null) mInternalDialog.setTitle(title);
    }

    /**
     * Has no effect in window mode, since only the internal frame gets the icon.
     */
    public void setFrameIcon(Icon icon) {
        if (mInternalDialog != null) mInternalDialog.setFrameIcon(icon);
    }

    @Override
    public void setModal(boolean modal) {
        super.setModal(modal);
        // Each call that meets the condition builds a fresh internal frame and replaces the former
        // one; any other case drops back to window mode.
        if (mJIFOwner != null && getModalityType() == Dialog.ModalityType.DOCUMENT_MODAL) mInternalDialog = CreateInternalDialog();
        else mInternalDialog = null;
    }

    @Override
    public void setModalityType(Dialog.ModalityType type) {
        super.setModalityType(type);
        // Same rule as setModal: a document-modal JInternalFrame owner gives a new internal frame,
        // anything else gives window mode.
        if (mJIFOwner != null && getModalityType() == Dialog.ModalityType.DOCUMENT_MODAL) mInternalDialog = CreateInternalDialog();
        else mInternalDialog = null;
    }

    @Override
    public void pack() {
        super.pack();
        if (mInternalDialog != null) mInternalDialog.pack();
    }

    @Override
    public void setSize(Dimension d) {
        super.setSize(d);
        if (mInternalDialog != null) mInternalDialog.setSize(d);
    }

    @Override
    public void setMinimumSize(Dimension d) {
        super.setMinimumSize(d);
        if (mInternalDialog != null) mInternalDialog.setMinimumSize(d);
    }

    @Override
    public void setMaximumSize(Dimension d) {
        super.setMaximumSize(d);
        if (mInternalDialog != null) mInternalDialog.setMaximumSize(d);
    }


    @Override
    public void setVisible(boolean b) {
        // In window mode the dialog window itself is shown or hidden; in internal mode the window
        // stays hidden and only the internal frame is used.
        if (mInternalDialog == null) super.setVisible(b);
        else {
            mInternalDialog.setVisible(b);
            if (b) {
                // add dialog to JIF's desktop pane
                JDesktopPane desktopPane = mJIFOwner.getDesktopPane();
                if (desktopPane != null) {
                    // The ancestor check keeps repeated shows from adding the frame again;
                    // MODAL_LAYER keeps it above frames in the default and palette layers.
                    if (!desktopPane.isAncestorOf(mInternalDialog)) desktopPane.add(mInternalDialog, JLayeredPane.MODAL_LAYER);
                } else {
                    // Owner is not on a desktop pane, so the frame goes into the root pane's
                    // layered pane of the enclosing Frame instead.
                    Frame frame = JOptionPane.getFrameForComponent(mJIFOwner);
                    if (frame instanceof RootPaneContainer) {
                        JLayeredPane layeredPane = ((RootPaneContainer) frame).getLayeredPane();
                        if (!layeredPane.isAncestorOf(mInternalDialog)) layeredPane.add(mInternalDialog, JLayeredPane.MODAL_LAYER);
                    }
                }
                try {
                    // A veto is ignored here; the dialog stays shown even if it could not be
                    // selected.
                    mInternalDialog.setSelected(true);
                } catch (PropertyVetoException propertyVetoException) {
                }
                // The owner is blocked only after the dialog has been added and selected.
                disableOwnerJIF();
            } else {
                // Restoring first also removes the vetoable listener, otherwise vetoableChange
                // would veto the following setSelected(true) on the owner.
                enableOwnerJIF();
                mJIFOwner.setVisible(true);
                try {
                    mJIFOwner.setSelected(true);
                } catch (PropertyVetoException propertyVetoException) {
                    propertyVetoException.printStackTrace();
                }
            }
        }
    }

    @Override
    public void setLocationRelativeTo(Component c) {
        // Window mode uses the inherited placement; below, the same kind of placement is done in
        // screen coordinates for the internal frame.
        if (mInternalDialog == null) super.setLocationRelativeTo(c);
        else {
            // Finds c itself or its nearest Window or Applet ancestor, whose graphics
            // configuration gives the screen bounds used for clamping.
            Container parent = null;
            if (c != null) {
                if (c instanceof Window || c instanceof Applet) {
                    parent = (Container) c;
                } else {
                    parent = c.getParent();
                    while (parent != null) {
                        if (parent instanceof Window || parent instanceof Applet) {
                            break;
                        }
                        parent = parent.getParent();
                    }
                }
            }
            // Fallback when c or its window is not showing: centred across the screen and a
            // quarter down, e.g. screen 1920x1080 and frame 400x200 give (760, 220).
            if ((c == null || !c.isShowing()) || parent == null || !parent.isShowing()) {
                Dimension size = mInternalDialog.getSize();
                Dimension scrSize = getToolkit().getScreenSize();
                setInternalLocationOnScreen((scrSize.width - size.width) / 2, (scrSize.height - size.height) / 4);
            } else {
                Dimension size = c.getSize();
                Point location = c.getLocationOnScreen();
                Rectangle b1 = mInternalDialog.getBounds();
                // Centres over c, e.g. c at (100, 100) sized 800x600 and frame 400x200 give dx =
                // 100 + 200 = 300 and dy = 100 + 200 = 300.
                int dx = location.x + ((size.width - b1.width) >> 1);
                int dy = location.y + ((size.height - b1.height) >> 1);
                Rectangle screenRect = parent.getGraphicsConfiguration().getBounds();

                // adjust y location to be sure that msgbox is on the screen
                if (dy + b1.height > screenRect.y + screenRect.height) {
                    // Past the bottom edge the frame is pushed up to sit on the bottom of the
                    // screen.
                    dy = screenRect.y + screenRect.height - b1.height;
                    // slight left/right shift...
                    if (location.x - screenRect.x + size.width / 2 < screenRect.width / 2) {
                        // If c's centre is in the left half of the screen the frame goes just
                        // right of c, otherwise just left of it.
                        dx = location.x + size.width;
                    } else {
                        dx = location.x - b1.width;
                    }
                }
                // adjust x location...
                if (dx + b1.width > screenRect.x + screenRect.width) {
                    dx = screenRect.x + screenRect.width - b1.width;
                }
                // These clamps run last, so the top-left corner stays on screen even when the
                // frame is larger than the screen.
                if (dx < screenRect.x) dx = screenRect.x;
                if (dy < screenRect.y) dy = screenRect.y;
                setInternalLocationOnScreen(dx, dy);
            }
        }

    }

    /**
     * Turns a screen point into the coordinates of the container that holds, or will hold, the
     * internal frame, then moves the frame there.
     */
    private void setInternalLocationOnScreen(int x, int y) {
        Point p = new Point(x, y);
        Container dest = mInternalDialog.getParent();
        // Before the first show the frame has no parent, so the owner's desktop pane is used; if
        // neither exists or it is not showing, the point is used unconverted.
        if (dest == null) dest = mJIFOwner.getDesktopPane();
        if (dest != null && dest.isShowing()) SwingUtilities.convertPointFromScreen(p, dest);
        mInternalDialog.setLocation(p);
    }

    /**
     * Builds the internal frame and the owner-blocking glass pane; returns null when there is no
     * JInternalFrame owner.
     */
    private JInternalFrame CreateInternalDialog() {
        if (mJIFOwner == null) return null;

        JInternalFrame res = null;

        mOwnerGlassPane = new JPanel();
        // Cleared here and filled by disableOwnerJIF on the next show.
        mOriginalOwnerGlasspane = null;
        mOwnerGlassPane.setOpaque(false);

        // register mouse listeners
        MouseInputAdapter adapter = new MouseInputAdapter() {
        };
        // The empty listeners make the glass pane receive the mouse events, so clicks and drags
        // never reach the owner's components while it is visible.
        mOwnerGlassPane.addMouseListener(adapter);
        mOwnerGlassPane.addMouseMotionListener(adapter);


        // Resizability follows the dialog; closable, maximizable and iconifiable are always on.
        res = new JInternalFrame(getTitle(), isResizable(), true, true, true);
        // The dialog's content pane is moved into the internal frame, so components added through
        // getContentPane() afterwards appear in the internal frame.
        res.setContentPane(getContentPane());
        res.addInternalFrameListener(new InternalFrameListener() {

            @Override
            public void internalFrameOpened(InternalFrameEvent e) {
            }

            @Override
            public void internalFrameClosing(InternalFrameEvent e) {
            }

            @Override
            public void internalFrameClosed(InternalFrameEvent e) {
                // Closing the internal frame goes through setVisible(false), so the owner is
                // unblocked and reselected before the dialog window is disposed.
                setVisible(false);
                dispose();

            }

            @Override
            public void internalFrameIconified(InternalFrameEvent e) {
                try {
                    // Iconifying the dialog also iconifies the owner, and deiconifying restores
                    // it; vetoes are ignored.
                    mJIFOwner.setIcon(true);
                } catch (PropertyVetoException ex1) {
                }
            }

            @Override
            public void internalFrameDeiconified(InternalFrameEvent e) {
                try {
                    mJIFOwner.setIcon(false);
                } catch (PropertyVetoException ex2) {
                }
            }

            @Override
            public void internalFrameActivated(InternalFrameEvent e) {
            }

            @Override
            public void internalFrameDeactivated(InternalFrameEvent e) {
            }
        });
        addWindowListener(new MyWindowHandler());
        return res;
    }

    private class MyWindowHandler extends WindowAdapter {
        @Override
        public void windowOpened(WindowEvent e) {
        }

        @Override
        public void windowClosing(WindowEvent e) {
            // Closing the dialog window also disposes the internal frame.
            if (mInternalDialog != null) mInternalDialog.dispose();
        }
    }

    private void disableOwnerJIF() {
        // The original glass pane and button flags are saved before being changed, so
        // enableOwnerJIF can restore them exactly.
        mOriginalOwnerGlasspane = mJIFOwner.getGlassPane();
        mOriginalCloseable = mJIFOwner.isClosable();
        mOriginalMaximizable = mJIFOwner.isMaximizable();
        mOriginalMinimizable = mJIFOwner.isIconifiable();
        mJIFOwner.setGlassPane(mOwnerGlassPane);
        // Sized to the owner so the whole frame area is covered.
        mOwnerGlassPane.setSize(mJIFOwner.getSize());
        mOwnerGlassPane.setVisible(true);
        mJIFOwner.setClosable(false);
        mJIFOwner.setMaximizable(false);
        mJIFOwner.setIconifiable(false);
        // From now on each attempt to select the owner reaches vetoableChange.
        mJIFOwner.addVetoableChangeListener(this);
    }

    /**
     * Undoes disableOwnerJIF; it relies on the values saved by the previous show.
     */
    private void enableOwnerJIF() {
        mOwnerGlassPane.setVisible(false);
        mJIFOwner.setGlassPane(mOriginalOwnerGlasspane);
        mJIFOwner.setClosable(mOriginalCloseable);
        mJIFOwner.setMaximizable(mOriginalMaximizable);
        mJIFOwner.setIconifiable(mOriginalMinimizable);
        mJIFOwner.removeVetoableChangeListener(this);
    }

    @Override
    public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {

        // Only an attempt to select the owner is vetoed; other property changes and deselection
        // pass.
        if (evt.getPropertyName().equals(JInternalFrame.IS_SELECTED_PROPERTY)) {
            if (evt.getNewValue() == Boolean.TRUE) {
                // Deferred so the dialog is selected after this veto has finished, which moves
                // focus from the owner to the dialog.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mInternalDialog.setSelected(true);
                        } catch (PropertyVetoException propertyVetoException) {
                        }
                    }
                });
                // The veto keeps the owner unselected while the dialog is open.
                throw new PropertyVetoException(evt.getPropertyName(), null);
            }
        }
    }
}
