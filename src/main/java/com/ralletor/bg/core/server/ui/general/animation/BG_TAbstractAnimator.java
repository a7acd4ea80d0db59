package com.ralletor.bg.core.server.ui.general.animation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.Timer;

/**
 * Abstract class that uses a java.swing.Timer to trigger notifications of time
 * tick events.
 * <p/>
 * <p>
 * A TAbstractAnimator runs for a specific length of time, which is specified
 * when the TAbstractAnimator is started. By default, a TAbstractAnimator will
 * stop itself after the specified interval of time has elapsed. This can be
 * overridden by calling setRepeats() before starting the Animator.
 * <p/>
 * <p>
 * TAbstractAnimator's tick() method is abstract; subclasses must implement
 * this method to perform the specific operations that need to take place when
 * a tick event occurs.
 * <p/>
 * <p>
 * To run a TAbstractAnimator, call setRepeats(), if desired; call start();
 * and call stop() to terminate it before it finishes running out its interval.
 * <p/>
 * <p>
 * TAbstractAnimator maintains a static Timer instance which it uses for all
 * Animators. The Timer runs when at least one Animator is running, so as soon
 * as all animations stop, the Timer stops as well.
 */
public abstract class BG_TAbstractAnimator {
    // signals the running state of the Animator
    private boolean iRunning;
    /**
     * A limited run stops itself once elapsed time reaches iTime unless this is set; TimerHandler
     * and stop() read it on every call.
     */
    private boolean iRepeats = false;
    /**
     * Only TimerHandler changes this, once per completed cycle. start() leaves it as is, so the
     * count carries over to later runs.
     */
    private int iRepeatCount = 0;

    // fields for property change support
    private PropertyChangeSupport iPropertyChangeSupport;

    // name of property for property change events
    public final static String PROPERTY_NAME_RUNNING = "running";

    /**
     * One handler per animator. start() adds this instance and stop() removes it, so the shared
     * timer can tell animators apart.
     */
    private TimerHandler iTickHandler = new TimerHandler();

    // fields related to timer events
    private static final int FRAME_RATE = 60;

    /**
     * Number of running animators across all instances. start() increments it once per real start
     * and stop() decrements it once per real stop.
     */
    private static int iTimerCount = 0;

    /**
     * Shared by all animators. It is null whenever no animator is running, and a new Timer is
     * built on the next first start.
     */
    private static Timer iTimer = null;

    // fields for keeping track of elapsed time
    private long iTime;

    /**
     * Wall-clock milliseconds since iStartTime. It is refreshed only by timer events, and stop()
     * sets it to iTime for a repeating animator.
     */
    private long iElapsedTime;

    /**
     * Moves forward at the end of each cycle of a repeating animation.
     */
    private long iStartTime;

    /**
     * Creates the TAbstractAnimator.
     */
    public BG_TAbstractAnimator() {
        super();
        iRunning = false;
        iPropertyChangeSupport = new PropertyChangeSupport(this);
    }

    //********************
    // Animation control
    //********************

    /**
     * Runs the Animator without specifying a maximum time to run. The Animator
     * will run until stop() is called. The elapsed time will increase but the
     * progress will be 0 always, since no limit on the time to run is
     * specified. To stop the Timer, call the stop() method.
     *
     * @see #start(long)
     * @see #stop()
     */
    public synchronized void start() {
        // -1 means no limit: getProgress() stays 0.0 and TimerHandler never stops or restarts the
        // cycle by time.
        this.start(-1);
    }

    /**
     * Runs the Animator for the specified period of time. To stop the Timer
     * before the specified time, call the stop() method.
     *
     * @param pTime The length of time to run in milliseconds
     * @see #start()
     * @see #stop()
     */
    public synchronized void start(long pTime) {
        // A second start while running is ignored, including its pTime, so the shared timer count
        // is not incremented twice.
        if (iRunning) {
            // nothing to do
            return;
        }

        // The running flag and the "running" event come before the first tick, so listeners see
        // true first. The event always fires because old and new values differ.
        iRunning = true;
        iTime = pTime;
        iElapsedTime = 0;
        iStartTime = System.currentTimeMillis();

        // firing property change event
        iPropertyChangeSupport.firePropertyChange(PROPERTY_NAME_RUNNING, false, true);

        // This must run before addActionListener, because iTimer is null until a running animator
        // creates it.
        initializeTimer();

        iTimer.addActionListener(iTickHandler);
        // This immediate tick draws the zero-progress state without waiting for the first timer
        // interval of 16 ms.
        tick();
    }

    /**
     * Stops the animation timer. Post: isRunning() returns false.
     *
     * @see #start()
     * @see #start(long)
     */
    public synchronized void stop() {
        // A repeated stop is ignored, so the shared timer count is not decremented twice.
        if (!iRunning) {
            // nothing to do
            return;
        }

        iRunning = false;
        // The listener is removed before finalizeTimer(), which may set iTimer to null.
        iTimer.removeActionListener(iTickHandler);
        finalizeTimer();

        // Only a repeating animator gets an extra tick here. A non-repeating one stopped by
        // TimerHandler has already ticked with elapsed time at or past iTime.
        if (iRepeats) {
            // if repeating, make the progress 100% and call tick() so that the
            // painting will be complete
            iElapsedTime = iTime;
            // This tick runs after iRunning has become false, so isRunning() returns false inside
            // it.
            tick();
        }

        // firing property change event
        iPropertyChangeSupport.firePropertyChange(PROPERTY_NAME_RUNNING, true, false);
    }

    /**
     * Returns the length of time in milliseconds that the animation will run.
     *
     * @return The length of time in milliseconds that the animation will run.
     */
    public long getTime() {
        return iTime;
    }

    /**
     * Returns the elapsed time in milliseconds.
     *
     * @return The elapsed time in milliseconds.
     */
    public long getElapsedTime() {
        // don't allow the elapsed time to go beyond the total time
        if ((iTime >= 0) && (iElapsedTime > iTime)) {
            // Timer events arrive late, so elapsed time can overshoot the limit. Clamping keeps
            // progress at 1.0 or below. A negative iTime returns the raw value.
            return iTime;
        }

        return iElapsedTime;
    }

    /**
     * Returns a double representing the progress of the animation as a number
     * between 0.0 and 1.0. A progress of 0.0 indicates that no time has
     * elapsed. A progress of 1.0 indicates that the time to run has elapsed. If
     * the TAbstractAnimator is set to run without limit, the progress is
     * always 0.0, even after it starts running and more time elapses.
     *
     * @return The progress as a double, with values ranging from 0.0 up to 1.0
     */
    public double getProgress() {
        // For example, iTime 400 and elapsed time 100 give 0.25.
        if (iTime >= 0) {
            return ((double) getElapsedTime()) / iTime;
        } else {
            return 0.0;
        }
    }

    /**
     * Determine whether this animator repeats after it finishes running; if
     * the flag pRepeats is set to true, the animator will run its tick() method
     * until stop() is called. If the flag pRepeats is set to false, the
     * animation will stop running after the specified time has elapsed. The
     * default value is false, which means that the animation stops itself
     * after running for the specified length of time.
     *
     * @param pRepeats True to make the animation repeat until stop() is called,
     *                 and false to make it run only once.
     * @see #getTime()
     * @see #isRepeats()
     * @see #stop()
     */
    public void setRepeats(boolean pRepeats) {
        // Because TimerHandler reads this on each event, a change while running takes effect when
        // the current cycle ends.
        iRepeats = pRepeats;
    }

    /**
     * Returns true or false, depending on whether the animation is set to
     * repeat itself continously until stop() is called, or whether the
     * animation stops itself after running for the specified length of time. By
     * default, an animation will stop after it has run for the specified length
     * of time.
     *
     * @return True if the animation set up to repeat itself continuously until
     * stop() is called, and false if the animation stops after running
     * for the specified length of time.
     * @see #setRepeats(boolean)
     */
    public boolean isRepeats() {
        return iRepeats;
    }

    /**
     * Determines whether this animation is running or not. Before start() is
     * called, the animation is not running. While it runs, isRunning() returns
     * true, and when the animation stops by itself or it is terminated by a
     * call to stop(), isRunning() returns false.
     *
     * @return True if the animator is running and false if it is not.
     */
    public boolean isRunning() {
        return iRunning;
    }

    /**
     * Returns the number of times this animation has repeated itself. You can
     * use this number to recognize which time of a repeating animation is being
     * run by the animator. Repeat counts run from 0 up to N-1, where N is the
     * number of times the animation repeats itself.
     *
     * @return The number of times this animation has repeated itself.
     */
    public int getRepeatCount() {
        return iRepeatCount;
    }

    /**
     * Method that is called every time the timer ticks. Subclasses should
     * override this method to implement specific tick behavior.
     */
    protected abstract void tick();

    //****************************
    // PropertyChangeListener API
    //****************************

    /**
     * Registers the listener to get notified every time any property changes in
     * the TAbstractAnimator. The property names that can be listened to through
     * this registration is {@link #PROPERTY_NAME_RUNNING} which represent the
     * events sent out when the Animator is started or stopped.
     * <p/>
     * <p>
     * Note that propertyChange() events are fired in an unpredictable order,
     * even if there is only one listener that listens to all properties. For
     * more information on property change events and how they are fired, see
     * {@link java.beans.PropertyChangeSupport#firePropertyChange}.
     * </p>
     * <p/>
     * <p>
     * If listener is null, does nothing.
     * </p>
     *
     * @param listener The listener to be added.
     * @see #removePropertyChangeListener(PropertyChangeListener)
     * @see java.beans.PropertyChangeSupport#firePropertyChange
     * @see #PROPERTY_NAME_RUNNING
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        iPropertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Registers the listener to get notified every time any property changes in
     * the TAbstractAnimator. The property names that can be listened to through
     * this registration is {@link #PROPERTY_NAME_RUNNING} which represent the
     * events sent out when the Animator is started or stopped.
     * <p/>
     * <p>
     * Note that propertyChange() events are fired in an unpredictable order,
     * even if there is only one listener that listens to all properties. For
     * more information on property change events and how they are fired, see
     * {@link java.beans.PropertyChangeSupport#firePropertyChange}.
     * </p>
     * <p/>
     * <p>
     * If listener is null, does nothing.
     * </p>
     *
     * @param propertyName The name of the property to listen on.
     * @param listener     The listener to be added.
     * @see #removePropertyChangeListener(PropertyChangeListener)
     * @see java.beans.PropertyChangeSupport#firePropertyChange
     * @see #PROPERTY_NAME_RUNNING
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        iPropertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Returns the list of PropertyChangeListeners listening to property change
     * events sent out by this TAbstractAnimator.
     *
     * @return An array of PropertyChangeListeners listening to property change
     * events sent out by this TAbstractAnimator. If no listeners are
     * registered, an empty array is returned.
     */
    public PropertyChangeListener[] getPropertyChangeListeners() {
        return iPropertyChangeSupport.getPropertyChangeListeners();
    }

    /**
     * Returns the list of PropertyChangeListeners listening to property change
     * events with a specific name sent out by this TAbstractAnimator.
     *
     * @param propertyName The name of the property to check for listeners.
     * @return An array of PropertyChangeListeners listening to specified
     * property change events sent out by this TAbstractAnimator. If no
     * listeners are registered, an empty array is returned.
     */
    public PropertyChangeListener[] getPropertyChangeListeners(String propertyName) {
        return iPropertyChangeSupport.getPropertyChangeListeners(propertyName);
    }

    /**
     * Indicates whether any objects are listening to property change events,
     * other than the PropertyChangeSupport object itself, which is required by
     * the property change event framework. Returns true if other objects are
     * listening for property change events on any property or on the specific
     * property, false otherwise.
     *
     * @param propertyName The name of the property to check for listeners.
     * @return True if other objects are listening for property change events
     * on any property or on the specific property and false otherwise.
     */
    public boolean hasListeners(String propertyName) {
        return iPropertyChangeSupport.hasListeners(propertyName);
    }

    /**
     * Removes the listener from the list of listeners that listen to property
     * change events sent out by this Animator. If the listener is null or if
     * the listener is not in the list, this method does nothing.
     *
     * @param listener The listener to remove
     * @see #addPropertyChangeListener(PropertyChangeListener)
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        iPropertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Removes the listener from the list of listeners that listen to property
     * change events sent out by this Animator. If the listener is null or if
     * the listener is not in the list, this method does nothing. If the
     * property name is null this method does nothing.
     *
     * @param propertyName The name of the property to listen on.
     * @param listener     The listener to remove
     * @see #addPropertyChangeListener(String, PropertyChangeListener)
     */
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        iPropertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

    //********************************
    // Initializing and handling timers
    //********************************

    // Initializes the static Timer. Once this method has been called once, it
    // keeps a count of how many Animators have called it. When all running
    // Animators have stopped, the Timer is stopped as well.
    private static void initializeTimer() {
        // The first running animator creates and starts a new Timer with no listeners. Each
        // start() attaches its own handler afterwards.
        if (iTimerCount == 0) {
            iTimer = new AnimatorTimer();
            iTimer.start();
        }

        iTimerCount++;
    }

    // Decrements the number of running Animators. When this number reaches 0,
    // the static timer is stopped.
    private static void finalizeTimer() {
        iTimerCount--;

        // The timer is dropped when the last running animator stops, so an idle application keeps
        // no Timer firing.
        if ((iTimerCount <= 0) && (iTimer != null)) {
            if (iTimer.isRunning()) {
                iTimer.stop();
            }
            // Cleared so that the next initializeTimer() builds a new Timer instead of reusing
            // this one.
            iTimer = null;
        }
    }

    /**
     * Allows setting the initial time value
     */
    protected void setTime(long pTime) {
        // This sets the limit without resetting the start time or elapsed time. start(long)
        // overwrites the value, so a call made before start has no effect on the run.
        iTime = pTime;
    }

    // Action listener invoked by the static timer at the interval specified
    // when the timer was created. It calls tick() on the Animator, and if the
    // Animator has reached the specified animation time, then the Animator is
    // either restarted (when repeating) or stopped.
    private class TimerHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            long currentTime = System.currentTimeMillis();
            // Progress comes from the clock, not from counting events, so late or merged timer
            // events do not slow the animation.
            iElapsedTime = currentTime - iStartTime;

            // tick() runs before the limit check, so the last tick of a cycle sees progress
            // clamped to 1.0.
            tick();

            // For example, with iTime 300 an event at elapsed time 304 ticks at progress 1.0 and
            // then repeats or stops.
            if (iTime >= 0 && iElapsedTime >= iTime) {
                if (iRepeats) {
                    // restart the cycle from the current time and count the repeat
                    iStartTime = currentTime;
                    iRepeatCount++;
                } else {
                    // This removes the handler while the shared timer is dispatching to it, and
                    // stops that timer if this was the last running animator.
                    stop();
                }
            }
        }
    }

    private static class AnimatorTimer extends Timer {
        /**
         * Serial version uid
         */
        private static final long serialVersionUID = 1L;

        public AnimatorTimer() {
            // Integer division gives a 16 ms delay, about 62 events per second.
            super(1000 / FRAME_RATE, null);
        }
    }
}
