/*
 * Shows one row per running simulation scenario and drives the virtual pilots behind each row.
 * addScenario builds a Scenario and its ScenarioPanel, then starts a LaunchVirtualPilotsWorker.
 * That worker submits one S_TSimulator per pilot, each with its own deep copy of the script, to a
 * shared cached thread pool. SimulatorObserver merges per-simulator events into scenario events.
 * ScenarioHandler then updates the row and removes it when the scenario is done. Removing the last
 * row closes the frame, and dispose cancels every scenario and shuts the pool down. Pilot numbers
 * keep rising across all scenarios of one frame.
 */
package com.ralletor.bg.core.server.ui.pilot2.simulator;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TWindowMenu;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

public class S_TRunningScenariosFrame extends JFrame {

	/**
	 * Lazily creates the shared frame. dispose resets sInstance, so a call after closing builds a
	 * fresh frame. Frames made directly with the public constructor are not recorded here.
	 */
	public static S_TRunningScenariosFrame getInstance() {
		if (sInstance != null) {
			return sInstance;
		}
		sInstance = new S_TRunningScenariosFrame();
		return sInstance;
	}
	
	private static S_TRunningScenariosFrame sInstance;
	
	private List<Scenario> mScenarios;
	private ExecutorService mExecutor;
	/**
	 * Next unused virtual pilot number; it only grows while this frame lives.
	 */
	private int mLastVirtualPilotIndex;
	
	public S_TRunningScenariosFrame() {
		super("Running Scenarios");
		setResizable(false);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		mScenarios = new ArrayList<>();
		mLastVirtualPilotIndex = 0;

		JMenu fileMenu = new JMenu("File");
		fileMenu.add(new JMenuItem(new CloseWindowAction()));

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(fileMenu);
		
		if (BG_TSystem.MAC_OS_X) {
			menuBar.add(new BG_TWindowMenu());
		}

		setJMenuBar(menuBar);
		
		// A cached pool gives every simulator its own thread, with no fixed limit.
		mExecutor = Executors.newCachedThreadPool();
		setLayout(new BG_TPageBoxLayout(1));
	}
	
	public void addScenario(Vector<Hashtable<String, Object>> inScript, Hashtable<String, Object> inConfig) {
		Scenario scenario = new Scenario(inConfig, inScript);
		addScenarioPanel(new ScenarioPanel(scenario));
		// The panel is built first so the scenario's observer is set before the launcher can
		// report.
		scenario.execute();
	}
	
	@Override
	public void setLocationRelativeTo(Component inComponent) {
		int margin = 0;
		
		Dimension windowDimension = getSize();
		GraphicsConfiguration graphicsConfiguration = null;
		// specified comp takes precedence over window's current gc
		if (inComponent != null) {
			graphicsConfiguration = inComponent.getGraphicsConfiguration();
		}
		// current gc take precedence over owner
		if (graphicsConfiguration == null) {
			graphicsConfiguration = getGraphicsConfiguration();
		}
		// owner
		if (graphicsConfiguration == null) {
			Window owner = getOwner();
			if (owner != null) {
				graphicsConfiguration = owner.getGraphicsConfiguration();
			}
		}
		
		if (graphicsConfiguration != null) {
			Rectangle graphicsConfigurationBounds = graphicsConfiguration.getBounds();
			setLocation(graphicsConfigurationBounds.getSize().width - windowDimension.width - margin + (int)graphicsConfigurationBounds.getX(), margin + (int)graphicsConfigurationBounds.getY());
		}
		else {
			Dimension screenDimension = getToolkit().getScreenSize();
			setLocation(screenDimension.width - windowDimension.width - margin, margin);
		}
	}
	
	@Override
	public void dispose() {
		// Clearing sInstance first means getInstance never hands back a disposed frame. The
		// simulators are already cancelled with interruption before shutdown stops the pool from
		// taking new tasks.
		sInstance = null;
		stopSimulation();
		mExecutor.shutdown();
		super.dispose();
	}
	
	private void close() {
		// Going through WINDOW_CLOSING lets DISPOSE_ON_CLOSE call dispose, so the scenarios are
		// stopped too.
		dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}
	
	/**
	 * Reserves a block of pilot numbers and returns its first. E.g. a first scenario of 3 pilots
	 * gets 0 (pilots 0 to 2) and the next scenario starts at 3.
	 */
	private int getVirtualPilotStartIndex(int inCountOfNewPilots) {
		int start = mLastVirtualPilotIndex;
		mLastVirtualPilotIndex += inCountOfNewPilots;
		return start;
	}
	
	private void addScenarioPanel(ScenarioPanel inPanel) {
		mScenarios.add(inPanel.getScenario());
		getContentPane().add(inPanel);
		pack();
	}
	
	/**
	 * Removing the last scenario closes, and therefore disposes, the whole frame.
	 */
	private void removeScenarioPanel(ScenarioPanel inPanel) {
		mScenarios.remove(inPanel.getScenario());
		getContentPane().remove(inPanel);
		
		if (mScenarios.isEmpty()) {
			close();
		}
		else {
			pack();
		}
	}
	
	/**
	 * Called from dispose; cancels every scenario and then empties both the list and the window.
	 */
	private void stopSimulation() {
		for (Scenario scenario : mScenarios) {
			scenario.cancel();
		}
		mScenarios.clear();
		getContentPane().removeAll();
	}
	
	private static byte[] asBytes(Vector<Hashtable<String, Object>> inScript) throws Exception {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		BG_TOutputStream stream = new BG_TOutputStream(outputStream);
		stream.WriteObject(inScript);
		return outputStream.toByteArray();
	}
	
	private static Vector<Hashtable<String, Object>> asScript(byte[] inBytes) throws Exception {
		ByteArrayInputStream inputStream = new ByteArrayInputStream(inBytes);
		BG_TInputStream stream = new BG_TInputStream(inputStream);
		return (Vector<Hashtable<String, Object>>) stream.ReadObject();
	}
	
	// Deep copy by serializing and deserializing the script
	@SuppressWarnings("unchecked")
	private static Vector<Hashtable<String, Object>> copy(Vector<Hashtable<String, Object>> inScript) {
		// Serializing and reading back yields a script that shares no objects with the input. On
		// failure null is returned and passed on to the simulator.
		try {
			return asScript(asBytes(inScript));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	// Inner Classes ===========================================================
	
	private class ScenarioPanel extends JPanel {

		private Scenario mScenario;
		private JLabel mIcon;
		private JLabel mMessage;
		private JLabel mPilot;
		private JLabel mIteration;
		private JButton mCancelButton;
		
		public ScenarioPanel(Scenario inScenario) {
			mScenario = inScenario;
			
			mIcon = new JLabel(new BG_TImageIcon("playback_busy"));
			
			mMessage = new JLabel(inScenario.getName());
			
			mPilot = new JLabel("0/" + inScenario.getConfiguration().get("virtualPilotsCount"));
			mPilot.putClientProperty("JComponent.sizeVariant", "small");
			
			mIteration = new JLabel(" ");
			mIteration.putClientProperty("JComponent.sizeVariant", "small");
			
			mCancelButton = new JButton();
			if (BG_TSystem.MAC_OS_X) {
				mCancelButton.setIcon(new BG_TImageIcon("remove-in-grey-circle"));
				mCancelButton.setBorderPainted(false);
				mCancelButton.setBorder(BorderFactory.createEmptyBorder());
				mCancelButton.setContentAreaFilled(false);
				mCancelButton.setFocusable(false);
			}
			else {
				mCancelButton.setText(Loc.translate("applications.caption.CANCEL"));
			}
			mCancelButton.addActionListener(new CancelAction());
			
			JLabel virtualPilotsLabel = new JLabel("Virtual Pilots: ");
			virtualPilotsLabel.putClientProperty("JComponent.sizeVariant", "small");
			
			JLabel iterationLabel = new JLabel("Iteration: ");
			iterationLabel.putClientProperty("JComponent.sizeVariant", "small");
			
			BG_TParameterBox parameterMessages = new BG_TParameterBox();
			parameterMessages.add(mMessage);
			parameterMessages.add(Box.createHorizontalGlue());
			
			BG_TParameterBox parameterIterations = new BG_TParameterBox();
			parameterIterations.add(virtualPilotsLabel);
			parameterIterations.add(mPilot);
			parameterIterations.add(Box.createHorizontalStrut(5));
			parameterIterations.add(iterationLabel);
			parameterIterations.add(mIteration);
			parameterIterations.add(Box.createGlue());
			
			BG_TPageBox messages = new BG_TPageBox();
			messages.add(parameterMessages);
			messages.add(parameterIterations);
			
			setLayout(new BorderLayout(9, 0));
			add(mIcon, BorderLayout.WEST);
			add(messages, BorderLayout.CENTER);
			add(mCancelButton, BorderLayout.EAST);
			setBackground(Color.WHITE);
			setBorder(new EmptyBorder(9, 9, 9, 9));
			
			// From here on this panel receives the scenario's state, iteration and launch events.
			mScenario.setObserver(new ScenarioHandler());
		}

		public Scenario getScenario() {
			return mScenario;
		}
		
		@Override
		public Dimension getPreferredSize() {
			Dimension dimension = super.getPreferredSize();
			// Fixes the row width at 400 while the height follows the content.
			dimension.width = 400;
			return dimension;
		}
		
		// Inner Classes ===================================================================
		
		private class ScenarioHandler implements ScenarioObserver {

			@Override
			public void stateChanged(Scenario inScenario, String inState) {
				// Done events can come from worker threads, so the row removal is moved onto the
				// event thread.
				if ("done".equals(inState)) {
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							S_TRunningScenariosFrame.this.removeScenarioPanel(ScenarioPanel.this);
						}
					});
				}
			}

			@Override
			public void simulationIndexChanged(Scenario inScenario, int inIndex) {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						// Shows the zero-based index as one-based, e.g. index 2 with
						// iterationsCount 5 gives "3/5"; without iterationsCount it shows just
						// "3".
						String iteration = String.valueOf(inIndex + 1);
						Integer totalIterations = (Integer) inScenario.getConfiguration().get("iterationsCount");
						if (totalIterations != null) {
							iteration += "/" + totalIterations;
						}
						mIteration.setText(iteration);
					}
				});
			}

			@Override
			public void pilotLaunched(int inIndex) {
				// A missing count counts as one pilot. With 3 pilots, launches 0 and 1 show "1/3"
				// and "2/3", and the last launch shows only "3".
				Integer total = (Integer) ScenarioPanel.this.getScenario().getConfiguration().get("virtualPilotsCount");
				if (total == null) {
					total = 1;
				}
				String virtualPilots = total.toString();
				if (inIndex < total - 1) {
					virtualPilots = (inIndex + 1) + "/" + virtualPilots;
				}
				mPilot.setText(virtualPilots);
			}
		}
		
		private class CancelAction extends AbstractAction {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Disabling the button stops repeated clicks while the cancellation runs.
				mCancelButton.setEnabled(false);
				ScenarioPanel.this.mScenario.cancel();
			}
		}
	}
	
	private class Scenario {

		private String mName;
		private Hashtable<String, Object> mConfiguration;
		private Vector<Hashtable<String, Object>> mScript;
		private LaunchVirtualPilotsWorker mLauncher;
		/**
		 * Futures of the launched simulators, filled in by the launcher's done once launching ends
		 * normally.
		 */
		private Hashtable<S_TSimulator, Future<?>> mSimulators;
		private SimulatorObserver mSimulatorObserver;
		private ScenarioObserver mObserver;
		
		public Scenario(Hashtable<String, Object> inConfig, Vector<Hashtable<String, Object>> inScript) {
			mName = "Untitled";
			String name = (String) inConfig.get("scenarioName");
			if (name != null && !name.isEmpty()) {
				mName = name;
			}
			mConfiguration = inConfig;
			mScript = inScript;
		}
		
		public void setObserver(ScenarioObserver inObserver) {
			mObserver = inObserver;
		}
		
		public void execute() {
			mLauncher = new LaunchVirtualPilotsWorker(mConfiguration, mScript);
			mLauncher.execute();
		}
		
		/**
		 * If the launcher is still running, cancel(true) interrupts it and the launcher cancels
		 * the futures it made. If launching had already finished, cancel returns false and the
		 * stored futures are cancelled here. Resources are freed in both cases.
		 */
		public void cancel() {
			boolean cancelled = false;
			if (mLauncher != null) {
				cancelled = mLauncher.cancel(true);
				mLauncher = null;
			}
			
			if (!cancelled && mSimulators != null) {
				for (Future<?> t : mSimulators.values()) {
					t.cancel(true);
				}
				mSimulators.clear();
			}
			
			BGM_TClient.FreeResources();
		}
		
		public String getName() {
			return mName;
		}
		
		public Hashtable<String, Object> getConfiguration() {
			return mConfiguration;
		}
		
		// Inner Classes ===========================================================
		
		private class SimulatorObserver implements S_ISimulatorObserver {

			/**
			 * Number of simulators that must report before scenario-level events are passed on.
			 */
			private int mSimulatorCount;
			private Vector<S_TSimulator> mDoneSimulators;
			private Hashtable<S_TSimulator, Integer> mSimulationIndices;
			
			public SimulatorObserver(int inSimulatorCount) {
				mDoneSimulators = new Vector<>();
				mSimulationIndices = new Hashtable<>();
				mSimulatorCount = inSimulatorCount;
			}
			
			@Override
			public void simulationIndexChanged(S_TSimulator inSimulator, int inIndex) {
				// Reports the slowest simulator's iteration, and only after every simulator has
				// reported once. E.g. indices 2, 4 and 3 report 2.
				mSimulationIndices.put(inSimulator, inIndex);
				if (mObserver != null) {
					if (mSimulationIndices.size() == mSimulatorCount) {
						int simulationIndex = Collections.min(mSimulationIndices.values());
						mObserver.simulationIndexChanged(Scenario.this, simulationIndex);
					}
				}
			}

			@Override
			public void stateChanged(S_TSimulator inSimulator, String inState) {
				// The scenario is reported done once the count of done notifications reaches the
				// simulator count.
				if ("done".equals(inState)) {
					mDoneSimulators.add(inSimulator);
					if (mObserver != null) {
						if (mDoneSimulators.size() == mSimulatorCount) {
							mObserver.stateChanged(Scenario.this, "done");
						}
					}
				}
			}
		}
		
		private class LaunchVirtualPilotsWorker extends SwingWorker<Hashtable<S_TSimulator, Future<?>>, Void> {

			private Hashtable<String, Object> mConfiguration;
			private Vector<Hashtable<String, Object>> mScript;
			
			public LaunchVirtualPilotsWorker(Hashtable<String, Object> inConfig,
					Vector<Hashtable<String, Object>> inScript) {
				mConfiguration = inConfig;
				mScript = inScript;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected Hashtable<S_TSimulator, Future<?>> doInBackground() throws Exception {
				Hashtable<S_TSimulator, Future<?>> simulations = new Hashtable<>();
				
				// Defaults used when the configuration omits a value: one pilot, a 50 ms gap
				// between launches and the operating-system user name.
				int pilots = 1;
				int delay = 50;
				String user = System.getProperty("user.name");
				
				if (mConfiguration != null) {
					Integer count = (Integer) mConfiguration.get("virtualPilotsCount");
					if (count != null) {
						pilots = count;
					}
					
					Integer startUpDelay = (Integer) mConfiguration.get("startUpDelay");
					if (startUpDelay != null) {
						delay = startUpDelay;
					}
					
					String name = (String) mConfiguration.get("userName");
					if (name != null) {
						user = name;
					}
				}
				
				// Hashtable.clone is shallow. Replacing recordingsFolder in the copy therefore
				// leaves the scenario's own configuration untouched, while the other values are
				// shared.
				Hashtable<String, Object> configClone = (Hashtable<String, Object>) mConfiguration.clone();
				// recordingsFolder => recordingsFolder/scenarioName/count_yyyyMMddHHmmss
				String recordingsFolder = (String) configClone.get("recordingsFolder");
				if (recordingsFolder != null) {
					String scenarioName = (String) configClone.get("scenarioName");
					if (scenarioName == null || scenarioName.trim().isEmpty()) {
						scenarioName = "Untitled";
					}
					recordingsFolder += "/" + scenarioName;
					recordingsFolder += "/" + pilots + "_";
					// E.g. "/rec" with scenario "Demo" and 3 pilots becomes "/rec/Demo/3_"
					// followed by the timestamp.
					recordingsFolder += new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
					configClone.put("recordingsFolder", recordingsFolder);
				}
				
				// The whole block of pilot numbers is reserved before launching, so a concurrently
				// launching scenario cannot reuse these numbers.
				int index = S_TRunningScenariosFrame.this.getVirtualPilotStartIndex(pilots);
				mSimulatorObserver = new SimulatorObserver(pilots);
				
				for (int j = 0; j < pilots; j++) {
					String name = "VirtualPilot_" + (index + j) + "-" + user;
					firePropertyChange("stage", null, "Launching " + name);
					// E.g. with 4 pilots the progress steps through 0, 25, 50 and 75.
					setProgress(100 * j / pilots);
					
					// Each simulator gets its own script copy, but all of them share the single
					// configClone.
					S_TSimulator simulator = new S_TSimulator(name, copy(mScript), configClone);
					simulator.setSimulatorObserver(mSimulatorObserver);
					simulations.put(simulator, mExecutor.submit(simulator));
					if (mObserver != null) {
						mObserver.pilotLaunched(j);
					}
					try {
						// Cancelling the worker with interruption wakes this sleep, and the loop
						// stops launching.
						Thread.sleep(delay);
					}
					catch (InterruptedException e) {
						break;
					}
				}
				
				// After cancellation the simulators already submitted are stopped too. Done is
				// reported directly because the SimulatorObserver count can no longer be reached.
				if (isCancelled()) {
					for (Future<?> t : simulations.values()) {
						t.cancel(true);
					}
					simulations.clear();
					if (mObserver != null) {
						mObserver.stateChanged(Scenario.this, "done");
					}
				}
				
				return simulations;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void done() {
				// A cancelled worker's get would throw CancellationException, so mSimulators is
				// left unset.
				if (isCancelled()) {
					return;
				}
				try {
					mSimulators = get();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
				super.done();
			}
		}
	}
	
	/**
	 * Callbacks from a Scenario to its panel; pilotLaunched is called from the launcher's
	 * background thread.
	 */
	public interface ScenarioObserver {
		
		void stateChanged(Scenario inScenario, String inState);
		
		void simulationIndexChanged(Scenario inScenario, int inIndex);
		
		void pilotLaunched(int inIndex);
	}
	
	private class CloseWindowAction extends AbstractAction {

		public CloseWindowAction() {
			putValue(Action.NAME, "Close Window");
			// Ctrl+W, or Cmd+W on a Mac, via the platform's menu shortcut key.
			putValue(Action.ACCELERATOR_KEY,
					KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}

		@Override
		public void actionPerformed(ActionEvent inEvent) {
			S_TRunningScenariosFrame.this
					.dispatchEvent(new WindowEvent(S_TRunningScenariosFrame.this, WindowEvent.WINDOW_CLOSING));
		}
	}
}
