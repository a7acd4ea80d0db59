package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeSupport;
import java.util.Hashtable;
import java.util.Map;

/**
 * One manager per frame class name. It counts windows launched through it and fires sActWinCount
 * when the count drops.
 */
public class BG_TFrameMgr extends PropertyChangeSupport implements WindowListener {
    // Property Name for Active Window Count.
    public static final String sActWinCount = "AWC";

    private String iFrameClass;

    private int iActiveWindowCount;

    private static Map<String, BG_TFrameMgr> sInstances;

    public static BG_TFrameMgr GetInstance(String frameClass) {
        // The map is created lazily under the class lock, so concurrent callers with the same
        // class name always get the same instance.
        synchronized (BG_TFrameMgr.class) {
            BG_TFrameMgr instance = null;

            if (sInstances == null) {
                sInstances = new Hashtable<String, BG_TFrameMgr>(5);
            } else {
                instance = sInstances.get(frameClass);
            }

            if (instance == null) {
                instance = new BG_TFrameMgr(frameClass);
                sInstances.put(frameClass, instance);
            }

            return instance;
        }
    }

    private BG_TFrameMgr(String frameClass) {
        super(BG_TFrameMgr.class);
        iFrameClass = frameClass;
        iActiveWindowCount = 0;
    }

    //
    // Launch the Frame window, offset from the source window if one is given.
    //
    public Frame LaunchWindow(Window sourceWindow) throws Exception {
        // The named class must be a Frame with a public no-argument constructor; otherwise the
        // exception propagates before the count is incremented.
        Frame win = (Frame) Class.forName(iFrameClass).newInstance();
        IncrementActiveWindowCount();
        win.addWindowListener(this);
        if (sourceWindow != null) {
            Point loc = sourceWindow.getLocation();
            // Shift the position of the new window by 20 pix so it doesn't land on top of the source window.
            loc.x = loc.x + 20;
            loc.y = loc.y + 20;
            win.setLocation(loc);
        }
        win.setVisible(true);

        return win;
    }

    //
    //---- WindowListener Interface ----
    //
    public void windowClosing(WindowEvent event) {
    }

    public void windowClosed(WindowEvent event) {
        // Counted on windowClosed, not windowClosing, so a close that the window then cancels
        // does not lower the count.
        DecrementActiveWindowCount();
    }

    public void windowOpened(WindowEvent event) {
    }

    public void windowDeactivated(WindowEvent event) {
    }

    public void windowIconified(WindowEvent event) {
    }

    public void windowDeiconified(WindowEvent event) {
    }

    public void windowActivated(WindowEvent event) {
        Msg.ActiveToFront();
    }

    //
    // Increment Active Window Count
    //
    public void IncrementActiveWindowCount() {
        // Incrementing fires no property change; only decrements notify listeners.
        iActiveWindowCount++;
    }

    //
    // Decrement Active Window Count
    //
    private void DecrementActiveWindowCount() {
        int oldCount = iActiveWindowCount;
        iActiveWindowCount--;
        // The count never goes below 0. With old and new both 0, PropertyChangeSupport fires
        // nothing.
        if (iActiveWindowCount < 0) {
            iActiveWindowCount = 0;
        }
        firePropertyChange(sActWinCount, Integer.valueOf(oldCount), Integer.valueOf(iActiveWindowCount));
    }
}
