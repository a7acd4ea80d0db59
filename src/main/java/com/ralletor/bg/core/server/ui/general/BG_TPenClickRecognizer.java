package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.SwingUtilities;

/**
 * Recognizes single-clicks and double-clicks initiated by a pen device. If the mouse
 * arrow moves slightly between press and release, no regular click event may be delivered;
 * in that case a click event is synthesized, provided press and release lie within the
 * click distance tolerance.
 * 
 * In order to recognize single-click/double-clicks call {@link #installRecognizer(Component)} for
 * the {@link Component} you want to track click-events from. 
 * 
 * If desired you might want to {@link #uninstallRecognizer(Component)} the 
 * {@link BG_TPenClickRecognizer} when switching between a pen device and a regular mouse input
 * device.
 */
public class BG_TPenClickRecognizer extends MouseAdapter {

    /**
     * Read once, lazily, under the class lock. Later changes to the setting have no effect in this
     * JVM.
     */
    private static Boolean mActive;

    /**
     * Where the mouse arrow was located at the time the mouse button was pressed
     */
    private Point mPressedLocation;

    /**
     * true to discard a click event pending
     */
    private boolean mDiscardDoubleClickEvent;
    /**
     * Separate flags per click count, so a regular double click cannot suppress a pending
     * synthesized single click.
     */
    private boolean mDiscardSingleClickEvent;

    /**
     * For installing the BG_TPenClickRecognizer on the specified {@link Component}
     * 
     * @param component
     *            subject to whom a {@link BG_TPenClickRecognizer} is attached
     */
    public static void installRecognizer(Component component) {
        // Installing is a no-op unless the feature is active.
        if (isActive()) {
            component.addMouseListener(new BG_TPenClickRecognizer());
        }
    }

    /**
     * For removing the BG_TPenClickRecognizer from the specified {@link Component}
     * 
     * @param component
     *            subject from whom a {@link BG_TPenClickRecognizer} is detached
     */
    public static void uninstallRecognizer(Component component) {
        if (isActive()) {
            BG_TPenClickRecognizer recognizer = null;

            // Only the first recognizer found is removed. A component with two installed keeps
            // one.
            for (MouseListener mouseListener : component.getMouseListeners()) {
                if (mouseListener instanceof BG_TPenClickRecognizer) {
                    recognizer = (BG_TPenClickRecognizer) mouseListener;
                    break;
                }
            }

            if (recognizer != null) {
                component.removeMouseListener(recognizer);
            }
        }
    }

    @Override
    public void mousePressed(MouseEvent event) {
        // Screen coordinates are used, so the tolerance is measured on screen.
        mPressedLocation = event.getLocationOnScreen();
    }

    @Override
    public void mouseReleased(MouseEvent event) {
        if (mPressedLocation != null && withinRange(mPressedLocation, event.getLocationOnScreen())) {

            // Triple and higher click counts are never synthesized.
            if (event.getClickCount() == 1 || event.getClickCount() == 2) {
                // dispatch a synthesized mouse clicked event unless a regular one arrives
                final Component component = event.getComponent();
                final long when = event.getWhen();
                // Old-style and extended modifier bits are merged into one value.
                final int modifiers = event.getModifiers() | event.getModifiersEx();
                final int x = event.getPoint().x;
                final int y = event.getPoint().y;
                final int clickCount = event.getClickCount();

                if (event.getClickCount() == 1) {
                    // A regular click dispatched before the queued runnable runs sets the flag
                    // through mouseClicked and drops the copy. The synthesized click also reaches
                    // mouseClicked and leaves the flag set, so it is reset on every qualifying
                    // release.
                    mDiscardSingleClickEvent = false; // just in case
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            MouseEvent mouseClickedEvent = new MouseEvent(component, MouseEvent.MOUSE_CLICKED,
                                    when, modifiers, x, y, clickCount, false);
                            if (!mDiscardSingleClickEvent) {
                                component.dispatchEvent(mouseClickedEvent);
                            }
                        }
                    });
                } else
                    if (event.getClickCount() == 2) {
                        mDiscardDoubleClickEvent = false; // just in case
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                MouseEvent mouseClickedEvent = new MouseEvent(component, MouseEvent.MOUSE_CLICKED,
                                        when, modifiers, x, y, clickCount, false);
                                if (!mDiscardDoubleClickEvent) {
                                    component.dispatchEvent(mouseClickedEvent);
                                }
                            }
                        });
                    }
            }
        }
        // Cleared so a release without a press seen here never synthesizes a click.
        mPressedLocation = null;
    }

    @Override
    public void mouseClicked(MouseEvent event) {
        if (event.getClickCount() == 1) {
            mDiscardSingleClickEvent = true;
        } else
            if (event.getClickCount() == 2) {
                mDiscardDoubleClickEvent = true;
            }
    }

    /**
     * Determines if the second location lies within the reach of the initial first location.
     * 
     * @param l0
     *            initial point
     * @param l1
     *            second point of interest
     * @return <code>true</code> if the second point of interest lies within the reach of the
     *         initial point, otherwise <code>false</code>.
     */
    private boolean withinRange(Point l0, Point l1) {
        int range = getClickDistanceTolerance();
        // Tolerance is an inclusive square, not a circle. For example, with a press at (100,100),
        // a release at (105,96) counts and one at (106,100) does not.
        if (!((l1.x >= l0.x - range) && (l1.x <= l0.x + range))) {
            return false;
        }
        if (!((l1.y >= l0.y - range) && (l1.y <= l0.y + range))) {
            return false;
        }

        return true;
    }

    /**
     * Returns the maximum distance in pixels, per axis, between press and release
     * for which a click is still recognized.
     * 
     * @return the click distance tolerance
     */
    private int getClickDistanceTolerance() {
        // Fixed tolerance of 5 px per axis.
        final Integer DEFAULT_CLICK_DISTANCE_TOLERANCE = new Integer(5);
        return DEFAULT_CLICK_DISTANCE_TOLERANCE.intValue();
    }

    /**
     * Indicates whether this feature shall be active or not
     * 
     * @return <code>true</code> if this feature shall be active, otherwise <code>false</code>.
     */
    private synchronized static boolean isActive() {
        if (mActive == null) {
            // Only a value of 1 enables the recognizer. 0 is passed as the default.
            mActive = Integer.valueOf(BGUtilities.GetInteger("pilot.penclickrecognizer", 0)).intValue() == 1 ? true
                    : false;
        }
        return mActive;
    }
}
