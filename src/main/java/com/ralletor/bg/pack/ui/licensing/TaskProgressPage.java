/*
 * A wizard page that runs a Task on a background thread while an indeterminate progress bar is
 * shown and navigation and cancellation are disabled. DoTask runs the task and keeps the page up
 * for at least two seconds. It then hands the result to PostTask on the Swing event thread, which
 * hides the bar, re-enables the controls and may move the wizard forward. onHide waits for the
 * background thread to finish before clearing it.
 */
package com.ralletor.bg.pack.ui.licensing;

import com.ralletor.bg.pack.ui.components.HTML;
import com.ralletor.bg.pack.ui.wizard.WizardPage;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class TaskProgressPage extends ActivationPage {
	private class PostTask implements Runnable {
		private boolean success;

		public PostTask(boolean success) {
			this.success = success;
		}

		public void run() {
			progress.setVisible(false);
			progress.setIndeterminate(false);

			enableBackwardButton(true);
			// Forward is enabled on success, and always when advanceWhenDone is set; in that case
			// the page also moves forward right away.
			enableForwardButton(success || advanceWhenDone);
			enableCancellation(true);

			if (advanceWhenDone) {
				transitionForward();
			}
		}
	}

	private class DoTask implements Runnable {
		private WizardPage page;

		public DoTask(WizardPage value) {
			page = value;
		}

		public void run() {
			// The progress page stays visible for at least two seconds
			long minimumEnd = new Date().getTime() + 2000;

			// Runs on the background thread, not the event thread. The task receives this page and
			// reports success as a boolean.
			boolean success = task.run(page);

			try {
				long now = new Date().getTime();

				if (now < minimumEnd) {
					// E.g. a task that finishes after 500 ms sleeps for the remaining 1500 ms.
					Thread.sleep(minimumEnd - now);
				}
			} catch (Exception e) {
				// ignore
			}

			try {
				// invokeAndWait blocks until PostTask has run, so the thread ends only after the
				// controls are restored. The join in onHide relies on this order.
				SwingUtilities.invokeAndWait(new PostTask(success));
			} catch (Exception e) {
				// ignore
			}
		}
	}

	public static final int NORMAL = 0;

	public static final int MONOSPACED = 1;

	private ArrayList<JLabel> labels = new ArrayList<JLabel>();

	private ArrayList<String> labelKeys = new ArrayList<String>();

	private ArrayList<Integer> labelFormat = new ArrayList<Integer>();

	private JProgressBar progress;

	private Thread taskThread;

	private Task task;

	private boolean advanceWhenDone;

	/**
	 * The work the page runs: getLabel supplies an optional heading, and run does the work and
	 * returns whether it succeeded.
	 */
	public static interface Task
	{
		public abstract String getLabel();

		public abstract boolean run(WizardPage page);
	}

	public TaskProgressPage(Task task, boolean advanceWhenDone, boolean activation)
	{
		if (activation)
		{
			translateForActivation();
		}
		else
		{
			translateForDeactivation();
		}

		this.advanceWhenDone = advanceWhenDone;
		this.task = task;

		assert (task != null);

		setPanel(new JPanel());
	}

	@Override
	protected void onHide()
	{
		try
		{
			taskThread.join();
		}
		catch (Exception e)
		{
			//ignore
		}
		
		taskThread = null;
	}

	@Override
	protected void onShow()
	{
		JPanel p = getPanel();
		// The panel is rebuilt on every show, so returning to the page runs the task again with a
		// new progress bar.
		p.removeAll();

		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();

		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.LINE_START;
		constraints.weightx = 1;
		constraints.gridy = GridBagConstraints.RELATIVE;
		constraints.gridx = 0;

		p.setLayout(layout);

		String label = task.getLabel();

		// A null or empty label skips the heading and the spacing below it.
		if (label != null && !label.equals(""))
		{
			JLabel mainLabel = new JLabel(HTML.wrap(label));

			p.add(mainLabel, constraints);

			p.add(Box.createVerticalStrut(10), constraints);
		}

		p.add(Box.createVerticalStrut(10), constraints);

		progress = new JProgressBar();
		progress.setIndeterminate(false);
		p.add(progress, constraints);

		constraints.weighty = 1;

		p.add(Box.createVerticalGlue(), constraints);

		progress.setIndeterminate(true);
		progress.setVisible(true);
		enableBackwardButton(false);
		enableForwardButton(false);
		enableCancellation(false);

		taskThread = new Thread(new DoTask(this));

		taskThread.start();
	}
}
