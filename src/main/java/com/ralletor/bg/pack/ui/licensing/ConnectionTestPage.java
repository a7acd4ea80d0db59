package com.ralletor.bg.pack.ui.licensing;

import com.ralletor.bg.pack.ui.components.Animator;
import com.ralletor.bg.pack.ui.components.FontUtils;
import com.ralletor.bg.pack.ui.components.HTML;
import com.ralletor.bg.pack.ui.components.MacSpinnerPanel;
import com.ralletor.bg.pack.ui.components.PlatformUtils;
import com.ralletor.bg.pack.ui.wizard.WizardPage;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
* A page that runs a connection test when the user moves forward, if the subclass says a test is needed.
*/
@SuppressWarnings("serial")
abstract class ConnectionTestPage extends ActivationPage
{
	/**
	 * The three states of testResult; only TEST_SUCCEEDED is recorded as "success".
	 */
	private int TEST_PENDING = 0;
	private int TEST_FAILED = 1;
	private int TEST_SUCCEEDED = 2;
	private MacSpinnerPanel spinner;
	private JPanel connectionTestPanel;
	private boolean testPanelVisible;
	private Thread connectionTestThread;
	/**
	 * Volatile because ConnectionTestThread writes it and the event dispatch thread reads it.
	 */
	private volatile int testResult = TEST_PENDING;

	/// The connection test to perform
	private ConnectionTest connectionTest;
	private JLabel ellipsisLabel;
	private Animator ellipsisAnimator = new Animator();

	private HTTPProxySettings settings;

	private class SetNumberOfDots implements Runnable
	{
		private String text;

		public SetNumberOfDots(int dots)
		{
			// Builds the key with the given number of dots before translating, e.g. dots = 3 gives
			// "connectiontestpage.checkingconnection...".
			String s = "connectiontestpage.checkingconnection";
			while (dots-- != 0)
				s += ".";
			// Translated once here, so each animation frame only swaps the label text.
			text = HTML.wrap(translate(s));
		}

		public void run()
		{
			ellipsisLabel.setText(text);
		}
	}

	/**
	* Initializes the page with the supplied connection test.
	*/
	public ConnectionTestPage(ConnectionTest test)
	{
		connectionTest = test;
		// By default, we use no proxy (i.e. we connect directly).
		settings = null;
		createConnectionTestPanel();
	}

	/**
	* Test method is called when the user clicks "Next" but before running the connection test. If this
	* function returns true, display the "testing..." panel and run the connection test. If not, proceed
	* directly to the next screen without running the test.
	*/
	protected abstract boolean testNeeded();
	protected abstract void addTestPanel(JPanel panel);
	protected abstract void removeTestPanel(JPanel panel);
	protected abstract void onTestBegin();
	protected abstract void onTestEnd();

	protected void setHTTPProxySettings(HTTPProxySettings settings)
	{
		this.settings = settings;
	}

	/// Show or hide the visible panel.
	private void setTestPanelVisible(boolean visible)
	{
		// Adds or removes the panel only when visibility changes, so the two subclass hooks are
		// never called twice in a row for the same state.
		if (visible == testPanelVisible)
			return;
		if (visible)
			addTestPanel(connectionTestPanel);
		else
			removeTestPanel(connectionTestPanel);
		testPanelVisible = visible;
	}

	/// Create the panel that informs the user of the progress of the test.
	private void createConnectionTestPanel()
	{
		connectionTestPanel = new JPanel();
		connectionTestPanel.setLayout(new BoxLayout(connectionTestPanel, BoxLayout.X_AXIS));
		if (PlatformUtils.isMac)
		{
			spinner = new MacSpinnerPanel();
			connectionTestPanel.add(spinner);
			connectionTestPanel.add(Box.createHorizontalStrut(5));
		}

		ellipsisLabel = new JLabel(HTML.wrap(translate("connectiontestpage.checkingconnection...")));
		FontUtils.reduceFontMac(ellipsisLabel);
		// Three frames with 1, 2 and 3 dots, each shown for 0.2 of the Animator's time unit.
		for (int i = 1; i != 4; ++i)
			ellipsisAnimator.addFrame(new SetNumberOfDots(i), 0.2);
		ellipsisAnimator.start();
		connectionTestPanel.add(ellipsisLabel);
		connectionTestPanel.add(Box.createHorizontalGlue());

		testPanelVisible = false;
	}

	/**
	* On the event dispatch thread, hide the progress panel and proceed to the next page. This is called by
	* ConnectionTestThread after the connection test is complete.
	*/
	private class HideConnectionTest implements Runnable
	{
		private Thread thread;

		public HideConnectionTest(Thread thread)
		{
			this.thread = thread;
		}

		public void run()
		{
			// Restore panels and perform a transition.
			setTestPanelVisible(false);

			// The test thread has already stored its result before scheduling this, so the join
			// only waits for it to exit.
			try
			{
				connectionTestThread.join();
			} catch (InterruptedException e)
			{
			}

			recordUserInput("connectiontest", (testResult == TEST_SUCCEEDED ? "success" : "failure"));

			onTestEnd();

			transitionForward();
		}
	}

	/**
	* Run the test and report the results on the event dispatch thread. This is run as the action thread
	* by ConnectionTestTransition.
	*/
	private class ConnectionTestThread extends Thread
	{
		public void run()
		{
			boolean connected = false;

			try
			{
				connected = connectionTest.connectionAvailable(settings);
			} catch (Throwable e)
			{
				// Any failure counts as no connection.
			}

			// Stored before the hand-off, so HideConnectionTest sees the final result.
			testResult = connected ? TEST_SUCCEEDED : TEST_FAILED;
			SwingUtilities.invokeLater(new HideConnectionTest(this));
		}
	}

	private class ConnectionTestTransition implements Transition
	{
		public WizardPage nextPage(WizardPage currentPage)
		{
			setTestPanelVisible(true);
			connectionTestThread = new ConnectionTestThread();
			connectionTestThread.start();
			// Returning the current page keeps the wizard here while the test runs.
			// HideConnectionTest moves forward afterwards.
			return currentPage;
		}
	}

	public WizardPage.Transition getForwardTransition()
	{
		WizardPage.Transition forwardTransition = super.getForwardTransition();
		// Once a result is stored it is no longer pending, so the transitionForward call after the
		// test gets the ordinary transition instead of starting another test. A null transition
		// means there is no way forward, so no test is started.
		if (testNeeded() && testResult == TEST_PENDING && forwardTransition != null)
			forwardTransition = new ConnectionTestTransition();
		return forwardTransition;
	}

	public void onShow()
	{
		// A visible test panel means a test has just been started, so the subclass is told it
		// began. Otherwise any earlier result is cleared so the next forward move tests again.
		if (!testPanelVisible)
			testResult = TEST_PENDING;
		else
			onTestBegin();
	}
}
