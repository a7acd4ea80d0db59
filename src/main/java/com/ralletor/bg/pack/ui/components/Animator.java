package com.ralletor.bg.pack.ui.components;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Timer;

/**
 * Cycles through frames on the event dispatch thread: each frame is a Runnable that shows it and
 * stays for its time in seconds, then the next one comes, and after the last the first again.
 * start() begins the cycle; animate(false) pauses it and animate(true) goes on.
 */
public class Animator {
	private final List<Runnable> frames = new ArrayList<Runnable>();
	private final List<Double> durations = new ArrayList<Double>();
	private final Timer timer;
	private int current = -1;
	private boolean started;
	private boolean animating = true;

	public Animator() {
		timer = new Timer(0, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				nextFrame();
			}
		});
		timer.setRepeats(false);
	}

	/**
	 * @param frame shows the frame
	 * @param seconds how long the frame stays
	 */
	public synchronized void addFrame(Runnable frame, double seconds) {
		frames.add(frame);
		durations.add(seconds);
	}

	/** Begins the cycle with the first frame. */
	public synchronized void start() {
		started = true;
		current = -1;
		if (animating && !frames.isEmpty()) {
			timer.setInitialDelay(0);
			timer.restart();
		}
	}

	/**
	 * @param animate false pauses the cycle, true goes on with it (once started)
	 */
	public synchronized void animate(boolean animate) {
		animating = animate;
		if (!animate) {
			timer.stop();
		} else if (started && !timer.isRunning() && !frames.isEmpty()) {
			timer.setInitialDelay(0);
			timer.restart();
		}
	}

	private void nextFrame() {
		Runnable frame;
		int delay;
		synchronized (this) {
			if (!animating || frames.isEmpty())
				return;
			current = (current + 1) % frames.size();
			frame = frames.get(current);
			delay = (int) Math.round(durations.get(current) * 1000);
		}
		frame.run();
		synchronized (this) {
			if (animating) {
				timer.setInitialDelay(Math.max(1, delay));
				timer.restart();
			}
		}
	}
}
