package com.ralletor.bg.core.server.ui.general.animation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.Timer;

/**
 * Abstract animator class
 */
public abstract class BG_TAbstractAnimator {

	public static final String PROPERTY_NAME_RUNNING = "running";

	private static final int FRAME_RATE = 60;

	/**
	 * One timer is shared by all animators and counted by iTimerCount. It is created at the first
	 * start and stopped when the count drops to zero.
	 */
	private static Timer iTimer = null;
	private static int iTimerCount = 0;

	private long iTime;
	private long iElapsedTime;
	private long iStartTime;
	private boolean iRunning;
	
	private TimerHandler iTickHandler = new TimerHandler();

	private boolean iRepeats = false;
	private int iRepeatCount = 0;

	private PropertyChangeSupport iPropertyChangeSupport = new PropertyChangeSupport(this);

	public synchronized void start() {
		start(-1);
	}

	/**
	 * Starts the animation.
	 * 
	 * @param pTime
	 *            The time in milliseconds for which to animate. If pTime is
	 *            less than zero (e.g. -1) the animation runs infinitely and
	 *            needs to be stopped explicitly using {@link #stop()}.
	 */
	public synchronized void start(long pTime) {
		// A start while running is ignored; timing is not reset.
		if (iRunning)
			return;

		iRunning = true;
		iTime = pTime;
		iElapsedTime = 0;
		iStartTime = System.currentTimeMillis();
		iPropertyChangeSupport.firePropertyChange(PROPERTY_NAME_RUNNING, false, true);
		initializeTimer();
		iTimer.addActionListener(iTickHandler);
		// This ticks at once so the first frame does not wait a timer period.
		tick();
	}

	/**
	 * Stops the animation.
	 */
	public synchronized void stop() {
		if (!iRunning)
			return;

		iRunning = false;
		// The handler is removed before finalizeTimer, which may set iTimer to null.
		iTimer.removeActionListener(iTickHandler);
		finalizeTimer();
		if (iRepeats) {
			// If repeat is true always finish the repeating cycle before
			// stopping.
			// That way the ending is smooth.
			iElapsedTime = iTime;
			tick();
		}
		iPropertyChangeSupport.firePropertyChange(PROPERTY_NAME_RUNNING, true, false);
	}

	/**
	 * Returns the complete running time in milliseconds. A value less than zero
	 * indicates the animation runs continuously.
	 */
	public long getTime() {
		return iTime;
	}

	/**
	 * Returns the elapsed running time in milliseconds.
	 */
	public long getElapsedTime() {
		// A late tick can overshoot, so the value is clamped. For iTime 500 and elapsed 517, this
		// returns 500 and progress is 1.0.
		if (iTime >= 0 && iElapsedTime > iTime)
			return iTime;
		else
			return iElapsedTime;
	}

	/**
	 * Returns the progress of the animation in percent [0...1].
	 */
	public double getProgress() {
		// For iTime 0 this is 0 / 0.0, which gives NaN.
		if (iTime >= 0)
			return getElapsedTime() / (double) iTime;
		else
			return 0;
	}

	/**
	 * If this Animator is to be run multiple times, this specifies whether the
	 * animation repeats the time cycles or not. The default is false.
	 * 
	 * @param pRepeat
	 *            - true if the Animator should repeated its time cycles when
	 *            finished.false if the Animator should only run once.
	 */
	public void setRepeats(boolean pRepeat) {
		iRepeats = pRepeat;
	}

	public boolean isRepeats() {
		return iRepeats;
	}

	/**
	 * Check if the animation is currently running.
	 * 
	 * @return True if the animation is running, false otherwise.
	 */
	public boolean isRunning() {
		return iRunning;
	}

	public int getRepeatCount() {
		return iRepeatCount;
	}

	public void addPropertyChangeListener(PropertyChangeListener pListener)

	{
		iPropertyChangeSupport.addPropertyChangeListener(pListener);
	}

	public void addPropertyChangeListener(String pProperty, PropertyChangeListener pListener)

	{
		iPropertyChangeSupport.addPropertyChangeListener(pProperty, pListener);
	}

	public PropertyChangeListener[] getPropertyChangeListeners()

	{
		return iPropertyChangeSupport.getPropertyChangeListeners();
	}

	public PropertyChangeListener[] getPropertyChangeListeners(String pProperty)

	{
		return iPropertyChangeSupport.getPropertyChangeListeners(pProperty);
	}

	public boolean hasListeners(String pProperty)

	{
		return iPropertyChangeSupport.hasListeners(pProperty);
	}

	public void removePropertyChangeListener(PropertyChangeListener pListener)

	{
		iPropertyChangeSupport.removePropertyChangeListener(pListener);
	}

	public void removePropertyChangeListener(String pProperty, PropertyChangeListener pListener)

	{
		iPropertyChangeSupport.removePropertyChangeListener(pProperty, pListener);
	}
	
	protected void setTime(long pTime) {
		iTime = pTime;
	}

	protected abstract void tick();

	private void initializeTimer() {

		if (iTimerCount == 0) {
			iTimer = new AnimatorTimer();
			iTimer.start();
		}
		iTimerCount++;
	}

	private void finalizeTimer() {
		iTimerCount--;
		if (iTimerCount <= 0 && iTimer != null) {
			if (iTimer.isRunning()) {
				iTimer.stop();
			}
			iTimer = null;
		}
	}

	private class TimerHandler implements ActionListener {

		public void actionPerformed(ActionEvent pE) {

			long iCurrentTime = System.currentTimeMillis();

			// Elapsed time comes from the wall clock, so late or skipped ticks do not slow the
			// animation.
			iElapsedTime = iCurrentTime - iStartTime;

			tick();
			// A negative iTime never ends on its own. On a repeat, the cycle restarts at the
			// current time, so any overshoot is dropped. iRepeatCount is never reset.
			if (iTime >= 0 && iElapsedTime >= iTime) {
				if (iRepeats) {
					iStartTime = iCurrentTime;
					iRepeatCount++;
				} else {
					stop();
				}
			}
		}

	}

	private static class AnimatorTimer extends Timer {

		private static final long serialVersionUID = 1L;

		public AnimatorTimer() {
			// 1000 / 60 is 16 ms by integer division, about 62 ticks per second.
			super(1000 / FRAME_RATE, null);
		}
	}
}
