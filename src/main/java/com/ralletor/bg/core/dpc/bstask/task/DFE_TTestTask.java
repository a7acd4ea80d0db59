/*
 * Runs a diagnostic task against one configured device in up to three stages chosen by ticket
 * parameters: a series of queries through a proxy, then a DFE restart, then a print controller
 * restart. Each restart stage runs an external program against the server host. It then blocks
 * until a dispatcher event listener reports a "Stopping" event and then a "Starting" event for the
 * device. The event handler thread and the waiting task thread share flags guarded by two lock
 * objects. Cancel interrupts the task thread, so these waits end with TW_ETaskCanceled.
 */
package com.ralletor.bg.core.dpc.bstask.task;

import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskCanceled;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class DFE_TTestTask extends DFE_TTaskBase {

	protected DFE_TTestTask(AT_TTicket iTicket) {
		super(iTicket);
	}

	protected void doExecute(AT_TTicket pTicket) throws TW_ETaskCanceled {

		// The device is looked up once and shared by all three stages, and each stage builds its
		// own helper object around it.
		final DFE_TManager.CFSDevice lDevice = getDevice(pTicket.DeviceName());
		// A stage is skipped only when its flag is present and false, so an empty parameter map
		// runs all three stages in order. A value that is not a Boolean fails the cast with
		// ClassCastException.
		Boolean lTestQueries = (Boolean) pTicket.Parameters().get("TestQueries");
		if (lTestQueries == null || lTestQueries.booleanValue()) {
			new TestQueries(lDevice).doExecute(pTicket);
		}
		Boolean lTestRestartDFE = (Boolean) pTicket.Parameters().get("TestRestartDFE");
		if (lTestRestartDFE == null || lTestRestartDFE.booleanValue()) {
			String lScript = (String)pTicket.Parameters().get("RestartDFEScript");
			new TestRestartDFE(lDevice, lScript).doExecute(pTicket);
		}
		Boolean lTestRestartPrintController = (Boolean) pTicket.Parameters().get("TestRestartPrintController");
		if (lTestRestartPrintController == null || lTestRestartPrintController.booleanValue()) {
			String lScript = (String)pTicket.Parameters().get("RestartPrintControllerScript");
			new TestRestartPrintController(lDevice, lScript).doExecute(pTicket);
		}
	}

	public void Cancel() {
		super.Cancel();
		// Interrupting the executing thread wakes any wait in the restart stages, where the
		// InterruptedException is turned into TW_ETaskCanceled.
		GetExecutingThread().interrupt();
	}

	/*
	 * Inner class to test queries
	 */
	private class TestQueries {
		private final DFE_TManager.CFSDevice iDevice;

		private TestQueries(DFE_TManager.CFSDevice pDevice) {
			this.iDevice = pDevice;
		}

		/**
		 * Runs six queries in a fixed order and checks for cancellation before each one. A failed
		 * query only logs an error and the next one still runs, so only cancellation ends the
		 * sequence early.
		 */
		private void doExecute(AT_TTicket pTicket) throws TW_ETaskCanceled {
			setStage("Test Queries");
			info("Test Queries");

			DFE_TProxy lProxy = createProxy();
			// createProxy has already reported the failure, so the whole query stage is skipped
			// without throwing and the task goes on to the restart stages.
			if (lProxy == null)
				return;

			try {
				if (Canceled())
					throw new TW_ETaskCanceled();
				testDeviceInfos(lProxy);
				if (Canceled())
					throw new TW_ETaskCanceled();
				testColorStrategies(lProxy);
				if (Canceled())
					throw new TW_ETaskCanceled();
				testSubstrates(lProxy);
				if (Canceled())
					throw new TW_ETaskCanceled();
				testPrintJobTickets(lProxy);
				if (Canceled())
					throw new TW_ETaskCanceled();
				testFinishingMarks(lProxy);
				if (Canceled())
					throw new TW_ETaskCanceled();
				testColorStrategyInfos(lProxy);
			} finally {
				// The connection is closed whether the queries finish or a cancellation exception
				// leaves the block.
				lProxy.CancelConnection();
				lProxy = null;
			}
		}

		/**
		 * Returns null instead of throwing when the proxy cannot be built, after logging the
		 * message and the stack.
		 */
		private DFE_TProxy createProxy() {
			DFE_TProxy lProxy = null;
			try {
				lProxy = new DFE_TProxy(BGServerHost());
			} catch (Exception e) {
				error("Failed to create proxy:" + e.getMessage());
				log(e);
			}
			return lProxy;
		}

		private void testDeviceInfos(DFE_TProxy pProxy) {
			try {
				List lResult = pProxy.getDeviceInfos();
				// A null or empty result counts as a failure just like an exception, and neither
				// is rethrown.
				if (lResult == null || lResult.size() < 1)
					error("DeviceInfos query failed");
			} catch (Exception e) {
				error("DeviceInfos query failed:" + e.getMessage());
				log(e);
			}
		}

		private void testColorStrategies(DFE_TProxy pProxy) {
			try {
				List lResult = pProxy.getColorStrategyInfos(iDevice.getDFEServer().getInfo().getHost(),
						iDevice.getDFEPress().getInfo().getID());
				if (lResult == null || lResult.isEmpty())
					error("ColorStrategies query failed");
			} catch (Exception e) {
				error("ColorStrategies query failed:" + e.getMessage());
				log(e);
			}
		}

		private void testSubstrates(DFE_TProxy pProxy) {
			try {
				List lResult = pProxy.getSubstrates(iDevice.getDFEServer().getInfo().getHost(),
						iDevice.getDFEPress().getInfo().getID());
				if (lResult == null || lResult.isEmpty())
					error("Substrates query failed");
			} catch (Exception e) {
				error("Substrates query failed:" + e.getMessage());
				log(e);
			}
		}

		private void testPrintJobTickets(DFE_TProxy pProxy) {
			try {
				List<?> lResult = pProxy.getPrintJobTickets(iDevice.getDFEServer().getInfo().getHost(),
						iDevice.getDFEPress().getInfo().getID());
				if (lResult == null || lResult.isEmpty())
					error("PrintJobTickets query failed");
			} catch (Exception e) {
				error("PrintJobTickets query failed:" + e.getMessage());
				log(e);
			}
		}

		private void testFinishingMarks(DFE_TProxy pProxy) {
			try {
				List<?> lResult = pProxy.getFinishingMarks(iDevice.getDFEServer().getInfo().getHost(),
						iDevice.getDFEPress().getInfo().getID());
				if (lResult == null || lResult.isEmpty())
					error("FinishingMarks query failed");
			} catch (Exception e) {
				error("FinishingMarks query failed:" + e.getMessage());
				log(e);
			}
		}

		private void testColorStrategyInfos(DFE_TProxy pProxy) {
			try {
				List lResult = pProxy.getColorStrategyInfos(iDevice.getDFEServer().getInfo().getHost(),
						iDevice.getDFEPress().getInfo().getID());
				if (lResult == null || lResult.size() < 1)
					error("ColorStrategyInfos query failed");
			} catch (Exception e) {
				error("ColorStrategyInfos query failed:" + e.getMessage());
				log(e);
			}
		}
	}

	/*
	 * Inner base classes to restart printcontroller/DFE
	 */
	protected abstract class TestRestart {

		/**
		 * iName serves both as the stage text and as the first log line of the stage.
		 */
		private final String iName;
		private final DFE_TManager.CFSDevice iDevice;
		private final String iScript;

		/**
		 * Set by EventHandler under the matching lock object and read by the wait methods under
		 * the same lock, so a notifyAll from the handler wakes the waiting task thread.
		 */
		private boolean iShutdownReceived = false;
		private boolean iStartupReceived = false;
		private Object iShutdownLock = new Object();
		private Object iStartUpLock = new Object();

		private EB_TListener iEventListener;
		private EventHandler iEventHandler;

		/**
		 * 1 * 60 * 2 * 1000 = 120000 ms gives two minutes to see the stop event, and the startup
		 * timeout is 5 * 60 * 1000 = 300000 ms, five minutes.
		 */
		private long iShutdownTimeout = 1 * 60 * 2 * 1000;
		private long iStartupTimeout = 5 * 60 * 1000;

		private TestRestart(String pName, DFE_TManager.CFSDevice pDevice, String pScript) {
			this.iName = pName;
			this.iDevice = pDevice;
			this.iScript = pScript;
		}

		/**
		 * The listener starts before the script runs, so a stop or start event sent while the
		 * script is still running is recorded rather than missed. A FatalUnitException from a
		 * non-executable program or a timeout is logged as an error and ends only this stage,
		 * while TW_ETaskCanceled and other runtime exceptions propagate; in every case the
		 * listener is stopped.
		 */
		void doExecute(AT_TTicket pTicket) throws TW_ETaskCanceled {

			setStage(iName);
			info(iName);
			try {
				String lHost = iDevice.getDFEServer().getInfo().getHost();

				if (Canceled())
					throw new TW_ETaskCanceled();
				startListener(pTicket.DeviceName());

				if (Canceled())
					throw new TW_ETaskCanceled();
				setStage("Starting script " + iScript + " on host " + lHost);
				info(String.format("%1$tF %1$tT: Running script %2$s on host %3$s", new Date(), iScript,
						lHost));
				// The program path comes from the ticket's "Program" parameter, while the script
				// comes from the constructor.
				restart(lHost, (String) pTicket.Parameters().get("Program"), iScript);

				setStage("Waiting for stop event");
				info(String.format("%1$tF %1$tT: %2$s", new Date(), "Waiting for stop event"));
				// The startup wait begins only after the stop event arrives, so its timeout is
				// counted from that point and not from when the script ran.
				waitUntilShutdownReceived();

				setStage("Waiting for startup event");
				info(String.format("%1$tF %1$tT: %2$s", new Date(), "Waiting for startup event"));
				waitUntilStartupReceived();

				info(String.format("%1$tF %1$tT: %2$s", new Date(), "Test completed successfully"));
			} catch (FatalUnitException e) {
				error(e.getMessage());
			} finally {
				stopListener();
			}
		}

		private void startListener(String pDeviceName) {
			iEventListener = createListener();
			iEventHandler = new EventHandler(pDeviceName);
			// The handler filters by device name, so dispatcher events for other devices are
			// ignored.
			iEventListener.SetHandler(iEventHandler);
		}

		/**
		 * Does nothing when no listener was assigned, for example when createListener threw;
		 * otherwise it stops the listener and clears both flags together with the listener and
		 * handler.
		 */
		private void stopListener() {
			if (iEventListener != null) {
				iEventListener.Stop();
				iEventListener = null;
				iEventHandler = null;
				iShutdownReceived = false;
				iStartupReceived = false;
			}
		}

		private EB_TListener createListener() {
			EB_TListener lListener = null;
			try {
				lListener = new EB_TListener(TW_TTask.BGServerHost());
				// The filter limits delivered events to those whose "Type" is "Dispatcher", and
				// HandleEvent checks the type again.
				Hashtable lFilter = new Hashtable();
				// interested in dispatcher starting/stopping events
				lFilter.put("Type", "Dispatcher");
				lListener.AddFilter(lFilter);
			} catch (Exception e) {
				// Connection failures become unchecked exceptions, so they pass by the
				// FatalUnitException handler in doExecute and propagate out of it.
				throw new RuntimeException(e);
			}
			return lListener;
		}

		private void restart(String pHost, String pProgram, String pScript) throws FatalUnitException {

			File lExe = new File(pProgram);
			// Checked before running, so a bad path becomes a FatalUnitException that fails only
			// this stage.
			if (!lExe.canExecute())
				throw new FatalUnitException("Program '" + pProgram + "' cannot be executed");

			// The host gets two leading backslashes, so for host srv01 the second argument is
			// \\srv01; all other arguments are fixed apart from the program and the script.
			String[] lCommand = { pProgram, "\\\\" + pHost, "-i", "0", "-d", pScript };

			try {
				Map lResult = executeCommand(lCommand);
				String lErrors = (String) lResult.get("stderr");
				// Any stderr output is only logged, so a failing script shows up as a timeout in
				// the waits that follow.
				if (lErrors != null && lErrors.length() > 0) {
					log(0, lErrors);
				}
			} catch (Exception e) {
				// Process start and I/O errors become unchecked exceptions and propagate past the
				// FatalUnitException handler in doExecute.
				throw new RuntimeException(e);
			}
		}

		/**
		 * Loops because wait can return without the flag being set, measuring elapsed time from
		 * entry and breaking once it reaches iShutdownTimeout. If the flag is set 30 s in,
		 * notifyAll wakes the thread and the loop exits at once; with no event for 120 s, the
		 * method throws FatalUnitException. An interrupt from Cancel becomes TW_ETaskCanceled.
		 */
		private void waitUntilShutdownReceived() throws FatalUnitException, TW_ETaskCanceled {

			long lStartTime = System.currentTimeMillis();
			synchronized (iShutdownLock) {
				while (!iShutdownReceived) {
					if ((System.currentTimeMillis() - lStartTime) < iShutdownTimeout) {
						try {
							iShutdownLock.wait(iShutdownTimeout);
						} catch (InterruptedException e) {
							throw new TW_ETaskCanceled(e.getMessage());
						}
					} else {
						break;
					}
				}
				if (!iShutdownReceived) {
					throw new FatalUnitException("Waiting for DFE shutdown event timed out");
				}
			}
		}

		/**
		 * Follows the same pattern as waitUntilShutdownReceived with the five-minute
		 * iStartupTimeout. If a "Starting" event arrived earlier, the loop is skipped and the
		 * method returns at once.
		 */
		private void waitUntilStartupReceived() throws FatalUnitException, TW_ETaskCanceled {

			long lStartTime = System.currentTimeMillis();
			synchronized (iStartUpLock) {
				while (!iStartupReceived) {
					if ((System.currentTimeMillis() - lStartTime) < iStartupTimeout) {
						try {
							iStartUpLock.wait(iStartupTimeout);
						} catch (InterruptedException e) {
							throw new TW_ETaskCanceled(e.getMessage());
						}
					} else {
						break;
					}
				}
				if (!iStartupReceived) {
					throw new FatalUnitException("Waiting for DFE startup event timed out");
				}
			}
		}

		/*
		 * Inner class to handle dispatcher events
		 */
		private class EventHandler implements EB_IHandler {

			private String iDeviceName;

			public EventHandler(String pDeviceName) {
				this.iDeviceName = pDeviceName;
			}

			/**
			 * Returns silently for an event that is not of type "Dispatcher", has no action, or
			 * has a device-name list that is null, empty or lacks this device, and it also ignores
			 * actions other than "Stopping" and "Starting". The flag is set and notifyAll is
			 * called inside the lock, so a waiter cannot check the flag and start waiting between
			 * the two steps.
			 */
			public void HandleEvent(Hashtable pHashTable) {

				// check if dispatcher event
				if (!"Dispatcher".equals((String) pHashTable.get("Type"))) {
					return;
				}
				// check action
				String lAction = (String) pHashTable.get("Action");
				if (lAction == null) {
					return;
				}
				// check devicenames
				List<String> lDeviceNames = (List<String>) pHashTable.get("DeviceNames");
				if (lDeviceNames == null || lDeviceNames.isEmpty()) {
					return;
				}
				if (!lDeviceNames.contains(iDeviceName)) {
					return;
				}
				if ("Stopping".equals(lAction)) {
					synchronized (iShutdownLock) {
						iShutdownReceived = true;
						iShutdownLock.notifyAll();
					}
				} else if ("Starting".equals(lAction)) {
					synchronized (iStartUpLock) {
						iStartupReceived = true;
						iStartUpLock.notifyAll();
					}
				}
			}
		}
	}

	/*
	 * Inner class for testing restarting printcontroller
	 */
	private class TestRestartPrintController extends TestRestart {

		private TestRestartPrintController(DFE_TManager.CFSDevice pDevice, String pScript) {
			// Differs from TestRestartDFE only in the stage name; both receive their script from
			// ticket parameters in the outer doExecute.
			super("Test Restart PrintController", pDevice, pScript);
		}
	}

	/*
	 * Inner class for testing restarting DFE
	 */
	private class TestRestartDFE extends TestRestart {

		private TestRestartDFE(DFE_TManager.CFSDevice pDevice, String pScript) {
			super("Test Restart DFE", pDevice, pScript);
		}

	}

	/**
	 * Starts the command and waits for it to exit, then reads all of stderr and afterwards all of
	 * stdout, appending "\n" to each line. For a process that writes "x" to stderr and nothing to
	 * stdout, the result maps "stdout" to "" and "stderr" to "x\n". An InterruptedException from
	 * the wait goes to the caller.
	 */
	private static Map<String, String> executeCommand(String[] command) throws IOException, InterruptedException {
		Process p;
		p = Runtime.getRuntime().exec(command);
		StringBuffer err = new StringBuffer();
		StringBuffer out = new StringBuffer();
		p.waitFor();
		BufferedReader reader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				err.append(line + "\n");
			}
		} finally {
			reader.close();
		}
		reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
		line = null;
		try {
			while ((line = reader.readLine()) != null) {
				out.append(line + "\n");
			}
		} finally {
			reader.close();
		}

		Hashtable<String, String> result = new Hashtable<String, String>();
		result.put("stdout", out.toString());
		result.put("stderr", err.toString());
		return result;
	}

}
