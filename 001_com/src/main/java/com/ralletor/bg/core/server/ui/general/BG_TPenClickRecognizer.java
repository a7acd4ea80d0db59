package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.SwingUtilities;

/**
 * This mouse adapter class notifies mouse clicks only with a maximum distance tolerance
 * between the pressed and the release point. Since the mouse down position isn't identical to
 * the mouse up position when working with a pen tablet, normal clicks are often not recognized.
 * To use this recognizer, simply install it with the static <code>installRecognizer</code>
 * method on a component:
 * <p>
 * <code>BG_TPenClickRecognizer.installRecognizer(aButton);</code>
 * <p>
 * To get a proper result for both ways of working (pen tablet and mouse), only use the
 * <code>mouseClicked</code> event for processing.
 */
public class BG_TPenClickRecognizer extends MouseAdapter
{
    /**
     * Enables the pen click recognizer on the specified component.
     * <p>
     * To uninstall the recognizer, simply call the static
     * <code>uninstallRecognizer</code> method with the same parameter, on which the recognizer
     * was installed.
     * 
     * @param aComponent
     *            The component on which the pen click recognizer should work.
     */
    public static void installRecognizer(final Component aComponent)
    {
        // Installing does nothing unless the configuration flag enables the recognizer, so callers
        // can install it on every component regardless of setup.
        if (!isActive())
        {
            return;
        }
        // install a new pen click recognizer
        aComponent.addMouseListener(new BG_TPenClickRecognizer());
    }

    /**
     * Removes a previously installed pen click recognizer from the given component again.
     * <p>
     * No exception will be thrown, if there was no pen click recognizer installed on that
     * component.
     * 
     * @param aComponent
     *            The component from which the pen click recognizer should be removed.
     */
    public static void uninstallRecognizer(final Component aComponent)
    {
        // The flag is read once and never changes, so when inactive no recognizer can have been
        // installed through installRecognizer.
        if (!isActive())
        {
            return;
        }

        // get an instance of a pen click recognizer and remove again, if found
        BG_TPenClickRecognizer recognizer = null;
        final MouseListener[] listeners = aComponent.getMouseListeners();
        // Only the first recognizer found is removed. If one was installed twice, another call is
        // needed to remove the second.
        for (final MouseListener curListener : listeners)
        {
            if (curListener instanceof BG_TPenClickRecognizer)
            {
                recognizer = (BG_TPenClickRecognizer)curListener;
                break;
            }
        }
        if (recognizer != null)
        {
            aComponent.removeMouseListener(recognizer);
        }
    }

    /**
     * The mouse down position on screen, compared against the mouse up position.
     */
    private Point mPressedLocation;

    /**
     * Indicates if a real single click was already delivered, so the recognized one must not
     * be fired.
     */
    private boolean mDiscardSingleClickEvent;

    /**
     * Indicates if we have to fire a real double click or not.
     */
    private boolean mDiscardDoubleClickEvent;

    /**
     * Remembers whether the pen click recognizer is enabled by configuration.
     */
    private static Boolean mActive;

    /**
     * Saves the current mouse down position.
     */
    @Override
    public void mousePressed(final MouseEvent aEvent)
    {
        // save the mouse pressed position
        mPressedLocation = aEvent.getLocationOnScreen();
    }

    /**
     * If the mouse release click is within a certain tolerance range, this mouse event will
     * be fired.
     */
    @Override
    public void mouseReleased(final MouseEvent aEvent)
    {
        // A release without a press seen by this listener, or outside the square tolerance, fires
        // nothing. Only click counts 1 and 2 get a synthetic click.
        if (mPressedLocation != null
                && withinRange(mPressedLocation, aEvent.getLocationOnScreen()))
        {
            // it could be a real click (mouse or pen)
            if ((aEvent.getClickCount() == 1) || (aEvent.getClickCount() == 2)) // real single or double click
            {
                // prepare a new event to fire the single or double click manually
                final Component component = aEvent.getComponent();
                // The values are copied now because the synthetic event is built later on the
                // event dispatch thread.
                final long when = aEvent.getWhen();
                final int modifiers = aEvent.getModifiers();
                final int x = aEvent.getPoint().x;
                final int y = aEvent.getPoint().y;
                final int clickCount = aEvent.getClickCount();

                // check, if it could be a single click 
                if (aEvent.getClickCount() == 1)
                {
                    // The flag is reset before posting. If the platform delivers its own click for
                    // this release before the runnable runs, mouseClicked sets the flag again and
                    // the synthetic click is dropped, so one click is never notified twice.
                    mDiscardSingleClickEvent = false;
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            // The synthetic event also reaches this listener's mouseClicked and
                            // sets the discard flag. The next release resets it.
                            final MouseEvent event = new MouseEvent(component, MouseEvent.MOUSE_CLICKED, when, modifiers,
                                    x, y, clickCount, false);
                            if (!mDiscardSingleClickEvent)
                            {
                                component.dispatchEvent(event);
                            }
                        }
                    });
                }
                else if (aEvent.getClickCount() == 2)
                {
                    mDiscardDoubleClickEvent = false;
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            final MouseEvent event = new MouseEvent(component, MouseEvent.MOUSE_CLICKED, when, modifiers,
                                    x, y, clickCount, false);
                            if (!mDiscardDoubleClickEvent)
                            {
                                component.dispatchEvent(event);
                            }
                        }
                    });
                }
            }
        }
        // Always cleared, so a later release without a new press cannot be matched against an old
        // position.
        mPressedLocation = null;
    }

    /**
     * Listens for real mouse clicks. If a real click with the same click count was delivered,
     * the click event prepared in the <code>mouseReleased</code> method is discarded, so the
     * click is not notified twice.
     */
    @Override
    public void mouseClicked(final MouseEvent aEvent)
    {
        // Real clicks with a count of 3 or more do not change either flag.
        if (aEvent.getClickCount() == 1)
        {
            mDiscardSingleClickEvent = true;
        }
        else if (aEvent.getClickCount() == 2)
        {
            mDiscardDoubleClickEvent = true;
        }
    }

    /**
     * Checks, if the second point is within an error tolerance range of the first one. The
     * range will be a square with the click distance tolerance around the first point.
     * 
     * @param aPoint1
     *            The first point.
     * @param aPoint2
     *            The second point.
     * @return True, if the second point is within a bounding area of this point, otherwise
     *         false.
     */
    private boolean withinRange(final Point aPoint1, final Point aPoint2)
    {
        final int errorTolerance = getClickDistanceTolerance();
        // The bounds are inclusive, in screen coordinates. With the press at (100,100), a release
        // at (105,95) counts as a click, but one at (106,100) does not.
        return ((aPoint2.x >= aPoint1.x - errorTolerance) && (aPoint2.x <= aPoint1.x + errorTolerance))
        && ((aPoint2.y >= aPoint1.y - errorTolerance) && (aPoint2.y <= aPoint1.y + errorTolerance));
    }

    /**
     * Gives the distance tolerance between the mouse pressed and the mouse released points.
     * 
     * @return The error tolerance in pixel.
     */
    private int getClickDistanceTolerance()
    {
        return 5;
    }

    /**
     * Synchronized so the setting is read only once. The result is kept for the life of the JVM,
     * so later configuration changes have no effect.
     */
    private static synchronized boolean isActive()
    {
        if(mActive == null) 
        {
            // Enabled only when the setting is exactly 1. When absent it defaults to 0, which
            // means off.
            mActive = BGUtilities.GetInteger("pilot.penclickrecognizer", 0) == 1;
        }
        
        return mActive;
    }
}
