/*
 * Keeps a utility window's content inside a non-focusable owned window that follows whether its
 * parent frame is active. A listener on the frame calls parentActivated when the frame activates.
 * That method attaches the utility window to this container, moves the container to the utility
 * window's screen location and shows it if the utility window is marked visible. parentDeactivated
 * detaches the utility window and hides the container. The title bar added at the top drags both
 * windows together.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JWindow;

class UtilityWindowContainer extends JWindow {
    JFrame iParent;
    UtilityWindow iUtilityWindow;

    UtilityWindowContainer(JFrame inParent, UtilityWindow inWindow) {
        super(inParent);
        // Non-focusable, so clicking the container does not take keyboard focus away from the
        // parent frame.
        setFocusableWindowState(false);
        iParent = inParent;
        iUtilityWindow = inWindow;

        // set contents
        getContentPane().setLayout(new BorderLayout());

        // use title
        getContentPane().add("North", new UtilityWindowTitleBar(
                inWindow.getTitle(), this));

        // listen to the parent frame
        inParent.addWindowListener(new WindowAdapter() {
            @Override
			public void windowActivated(WindowEvent e) {
                parentActivated();
            }
            @Override
			public void windowDeactivated(WindowEvent e) {
                // only hide if focus wasn't given to another part of our main frame
                // (for instance: a popup window)
                Container oppositeWindow = e.getOppositeWindow();
                // Walks up the parent chain of the window that gains focus. Reaching the frame
                // means focus stayed inside it, such as in a popup, so the container stays shown.
                // Reaching null means focus left the frame, so the container hides.
                while (true) {
                    if (oppositeWindow == null) {
                        parentDeactivated();
                        break;
                    }
                    if (oppositeWindow == iParent) {
                        break;
                    }
                    oppositeWindow = oppositeWindow.getParent();
                }
            }
        });

        // show right away if the parent is already active
        if (inParent.isActive()) {
            // A frame that is already active sends no activation event, so the container is
            // attached and shown here directly.
            parentActivated();
        }
    }

    public void parentActivated() {
        iUtilityWindow.attachToContainer(this);
        Point p = iUtilityWindow.getLocationOnScreen();
        setLocation(p.x, p.y);
        setVisible(iUtilityWindow.getVisible());
    }

    public void parentDeactivated() {
        iUtilityWindow.detachFromContainer();
        setVisible(false);
    }

    public UtilityWindow getUtilityWindow() {
        return iUtilityWindow;
    }
}
