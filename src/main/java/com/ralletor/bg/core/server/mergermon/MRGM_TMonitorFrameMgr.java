package com.ralletor.bg.core.server.mergermon;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * This class handles the graphical Monitor frame creation and destruction.
 */
class MRGM_TMonitorFrameMgr extends WindowAdapter {

    /**
     * This is an eager singleton, and all monitor windows register with it.
     */
    private static MRGM_TMonitorFrameMgr sInstance = new MRGM_TMonitorFrameMgr();

    private Vector iActiveWindowsListeners;

    private Class iFrameClass = null;

    // Keeps track of the number of active monitor windows.
    private int iActiveWindowCount;

    /**
     * Returns the instance of this class.
     */
    static MRGM_TMonitorFrameMgr GetMgr() {
        return sInstance;
    }// GetMgr

    /**
     * This method must be called before creating a GUI monitor. The class
     * passed must be a JFrame subclass.
     */
    void SetJFrameClass(Class aJFrameClass) {
        // This must be set before LaunchWindow. With no class set, the launch fails inside its try
        // and is only printed.
        iFrameClass = aJFrameClass;
    }// SetJFrameClass

    /**
     * Constructor of this class.
     */
    private MRGM_TMonitorFrameMgr() {
        iActiveWindowsListeners = new Vector(4);
        iFrameClass = null;
        iActiveWindowCount = 0;
    }// MRGM_TMonitorFrameMgr

    /**
     * This method will launch a new monitor window. All monitor windows are
     * handled by this class.
     */
    void LaunchWindow() {

        try {
            JFrame aFrame = (JFrame) iFrameClass.newInstance();

            // Add current window to list.
            IncrementActiveWindowCount();

            aFrame.addWindowListener(this);
            aFrame.setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }// catch

    }// LaunchWindow

    /** Called when a user closes a frame. */
    public void windowClosing(WindowEvent e) {
        // This counts closing requests, not disposals. Every frame launched here adds this manager
        // as a listener.
        DecrementActiveWindowCount();
    }// windowClosing

    /**
     * Increments the current number of active windows.
     */
    void IncrementActiveWindowCount() {
        iActiveWindowCount++;
    }// IncrementActiveWindowCount

    /**
     * Decrements the number of active windows.
     */
    void DecrementActiveWindowCount() {
        iActiveWindowCount--;
        // Listeners hear only when the count reaches zero or drops below it. They never hear of
        // increments.
        if (iActiveWindowCount <= 0) {
            fireActiveWindowsEvent();
        }// if
    }// DecrementActiveWindowCount

    /**
     * Registers the specified listener on this class.
     */
    void addActiveWindowsListener(MRGM_IActiveWindowsListener aListener) {
        // Register the listener on this class.
        iActiveWindowsListeners.addElement(aListener);
    }// addActiveWindowsListener

    /**
     * Unregisters the specified listener on this class.
     */
    void removeActiveWindowsListener(MRGM_IActiveWindowsListener aListener) {
        // Unregister the listener on this class.
        iActiveWindowsListeners.removeElement(aListener);
    }// removeActiveWindowsListener

    /**
     * Notifies all listeners of the current number of active windows.
     */
    private final void fireActiveWindowsEvent() {
        for (int i = 0; i < iActiveWindowsListeners.size(); i++) {
            MRGM_IActiveWindowsListener listener = (MRGM_IActiveWindowsListener) iActiveWindowsListeners
                    .elementAt(i);
            // Each listener receives the current count, normally 0.
            listener.ActiveWindowsChanged(iActiveWindowCount);
        }// for
    }// fireActiveWindowsEvent
}// MRGM_TMonitorFrameMgr
