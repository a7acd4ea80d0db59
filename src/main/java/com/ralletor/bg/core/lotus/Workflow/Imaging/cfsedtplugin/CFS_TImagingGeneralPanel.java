/*
 * A Swing panel for connecting to an imaging engine host, starting or stopping it, and showing its
 * state, version, worker count and memory settings. Pressing Enter or Tab in the host field, or
 * the single control button, leads to connect, start or stop. Each of these shows a waiting dialog
 * and queues its work on the event dispatch thread. That work asks the model for a connection
 * state and passes it to setConnection, which switches two card panels and fills or hides the
 * other fields. A focus listener keeps the typed maximum memory limit and the selected worker
 * count consistent with the host's physical memory, using the last accepted limit to tell which of
 * the two the user changed.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.cfsedtplugin;

import com.ralletor.bg.core.lotus.Workflow.Imaging.cfsedtplugin.CFS_TImagingModel.ConnectionState;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TConfiguration;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormat;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.ParseException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;

/**
 * Every value shown here is read from the CFS_TImagingModel passed to the constructor, and every
 * action is delegated to it. The current ConnectionState is kept in iStatus, which is written only
 * through setConnection and connect.
 */
public class CFS_TImagingGeneralPanel extends JPanel {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Label texts are translated once, when the class is loaded, and shared by every instance.
	 */
	private static String sHostLabel                  = Loc.translate("cfsimaging.label.host");
	private static String sImagingEngineLabel         = Loc.translate("cfsimaging.label.imagingEngine");
	private static String sNrOfWorkersLabel           = Loc.translate("cfsimaging.label.nrOfWorkers");
	private static String sNrOfAssistantsLabel        = Loc.translate("cfsimaging.label.nrOfAssistants");
	private static String sNrOfLicensesLabel          = Loc.translate("cfsimaging.label.nrOfLicenses");
	private static String sVersionLabel               = Loc.translate("cfsimaging.label.version");
	private static String sPhysicalMemorySizeLabel    = Loc.translate("cfsimaging.label.physicalMemorySize");
	private static String sMaxMemLimitLabel           = Loc.translate("cfsimaging.label.maxMemLimit");
	/**
	 * Widest preferred size among the start, stop and check-connection buttons, computed by the
	 * first instance and reused by later ones. The control button keeps one width while its text
	 * changes between those labels.
	 */
	private static Dimension sButtonDimension         = null;

	private CFS_TImagingModel       iModel;
	private ConnectionState         iStatus;

	private CardLayout iConnectionLayout;
	private JPanel     iStatusPanel;
	private CardLayout iUserActionLayout;
	private JPanel     iUserActionPanel;
	/**
	 * The three status labels and the three action labels below are created in the constructor
	 * rather than in the card builders. setConnection rewrites their text with the server version
	 * and host name each time their state is shown.
	 */
	JLabel iLocationConflict;
	JLabel iAccessDenied;
	JLabel iMissingPath;
	JLabel iActionLocationConflict;
	JLabel iActionAccessDenied;
	JLabel iActionMissingPath;
	
	private BG_TTextField               iHostTF;
	private BG_TButton                  iControlButton;
	private BG_TComboBox<Integer>       iNrOfWorkersCombo;
	private BG_TTextField               iAssistants;
	private BG_TTextField               iLicense;
	private BG_TFormattedTextField      iPhysicalMemorySize;
	private BG_TFormattedTextField      iMaxMemLimit;
	private BG_TTextField               iVersion;
	private TGC_TParameterContainer     iHostContainer;
	private TGC_TParameterContainer     iStatusContainer;
	private TGC_TParameterContainer     iUserActionContainer;
	private TGC_TParameterContainer     iImagingEngineContainer;
	private TGC_TParameterContainer     iNrOfWorkersContainer;
	private TGC_TParameterContainer     iNrOfAssistantsContainer;
	private TGC_TParameterContainer     iNrOfLicensesContainer;
	private TGC_TParameterContainer     iPhysicalMemorySizeContainer;
	private TGC_TParameterContainer     iMaxMemLimitContainer;
	private TGC_TParameterContainer     iVersionContainer;
	/**
	 * One format instance is shared by the physical memory and maximum memory fields. Its minimum
	 * is one gigabyte, and setPhysicalMemorySize raises its maximum to the host's physical memory,
	 * so the same bounds apply to both fields.
	 */
	private BG_TMeasureFormat           iMemoryFormat;
	private ConfigurationListener       iConfigurationListener;
	/**
	 * Maximum memory limit last accepted or read from the model; 0 when not started. The focus
	 * listener compares new input against it to tell whether the user raised the limit or changed
	 * the worker count.
	 */
	private int                         iLastMaxMemLimit;
	/**
	 * Set while the focus handler runs, so that a focus event arriving during its warning dialog
	 * does not start a second run.
	 */
	private boolean                     iUpdating = false;
	
	/**
	 * The default maximum memory limit.
	 */
	final static int sDefaultMaxMemLimit = 8192;
	
	/**
	 * The six labels must exist before initializeComponents, because createStatusPanel and
	 * createUserActionPanel set their icons and add them as cards.
	 */
	public CFS_TImagingGeneralPanel(CFS_TImagingModel imageModel) {
		// initial state and state labels
		iStatus = ConnectionState.NoConnection;
		iLocationConflict = new JLabel();
		iAccessDenied = new JLabel();
		iMissingPath = new JLabel();
		iActionLocationConflict = new JLabel();
		iActionAccessDenied = new JLabel();
		iActionMissingPath = new JLabel();
		
		iModel = imageModel;
		
		initializeComponents();
		buildOnPanel();		
	}
	
	private void initializeComponents() {
		TGC_TParameterGroup group = new TGC_TParameterGroup(true);
		
		// host container
		iHostTF = new BG_TTextField();
		// With traversal keys disabled, Tab reaches keyPressed instead of moving focus away, so it
		// can trigger a connection just like Enter.
		iHostTF.setFocusTraversalKeysEnabled(false);
		iHostTF.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {}
			
			@Override
			public void keyReleased(KeyEvent e) {}

			@Override
			public void keyPressed(KeyEvent e) {
				// Normalises the host text first, so connect reads the cleaned value from the
				// field.
				if(e.getKeyChar() == '\n' || e.getKeyChar() == '\t') {
					// remove the spaces in the host's address
					checkInput();
					connect();
				}
			}
		});
		iHostContainer = new TGC_TParameterContainer(group, iHostTF, sHostLabel, true);

		// status container
		iStatusPanel = createStatusPanel();
		iStatusContainer = new TGC_TParameterContainer(group, iStatusPanel, null, true);
		
		// user action container
		iUserActionPanel = createUserActionPanel();
		iUserActionContainer = new TGC_TParameterContainer(group, iUserActionPanel, null, true);

		// For example, if the stop label is the widest of the three, its preferred size becomes
		// the width for all control buttons created afterwards.
		if (sButtonDimension == null) {
			BG_TButton start = new BG_TButton(Loc.translate("cfsimaging.label.start"));
			BG_TButton stop  = new BG_TButton(Loc.translate("cfsimaging.label.stop"));
			
			BG_TButton connect = new BG_TButton(Loc.translate("cfsimaging.label.checkCon"));
			Dimension maxButton = connect.getPreferredSize();
			
			Dimension stopButton = stop.getPreferredSize();
			if (stopButton.width > maxButton.width) {
				maxButton = stopButton;
			}
			
			Dimension startButton = start.getPreferredSize();
			if (startButton.width > maxButton.width) {
				maxButton = startButton;
			}        
			
			sButtonDimension = maxButton;
		}
		
		// control button
		iControlButton = new BG_TButton();
		// The text is set later by setConnection; the fixed size keeps the layout from shifting
		// when it changes.
		iControlButton.setPreferredSize(sButtonDimension);
		iControlButton.addActionListener(new ControlListener());
		iImagingEngineContainer = new TGC_TParameterContainer(group, iControlButton, sImagingEngineLabel, false);
		
		// version		
		iVersion = new BG_TTextField();
		iVersion.setEnabled(false);
		iVersionContainer = new TGC_TParameterContainer(group, iVersion, sVersionLabel, true);
		
		// configuration panel
		iConfigurationListener = new ConfigurationListener();
		
		// physical memory size
		iMemoryFormat         = BG_TMeasureFormat.getInstance(Unit.getMegabyteUnit());
		// Anything below 1 GB is outside the format's range. The maximum is set later from the
		// host's physical memory.
		iMemoryFormat.setMinimum(new Measure(1, Unit.getGigabyteUnit()));
		iPhysicalMemorySize   = new BG_TFormattedTextField(10, iMemoryFormat);
		iPhysicalMemorySize.setEnabled(false);
		iPhysicalMemorySizeContainer = new TGC_TParameterContainer(group, iPhysicalMemorySize, sPhysicalMemorySizeLabel, false);
		// The memory, assistant and license rows stay hidden until setConnection reaches a started
		// state and decides which rows apply.
		iPhysicalMemorySizeContainer.setVisible(false);
		
		// max memory limit
		iMaxMemLimit = new BG_TFormattedTextField(10, iMemoryFormat);
		iMaxMemLimitContainer = new TGC_TParameterContainer(group, iMaxMemLimit, sMaxMemLimitLabel, false);
		iMaxMemLimitContainer.setVisible(false);
		
		// Both the memory limit field and the worker combo use one listener, because changing
		// either one can invalidate the other.
		iMaxMemLimit.addFocusListener(iConfigurationListener);
		
		// nr of workers
		iNrOfWorkersCombo = new BG_TComboBox<Integer>();
		// Borrowing the ten-column memory field's size lines up the combo and the text fields
		// below it.
		iNrOfWorkersCombo.setPreferredSize(iPhysicalMemorySize.getPreferredSize());
		iNrOfWorkersCombo.addFocusListener(iConfigurationListener);
		iNrOfWorkersContainer = new TGC_TParameterContainer(group, iNrOfWorkersCombo, sNrOfWorkersLabel, false);
		
		// nr of assistants
		iAssistants = new BG_TTextField();
		iAssistants.setEnabled(false);
		iAssistants.setPreferredSize(iPhysicalMemorySize.getPreferredSize());
		iAssistants.setFocusTraversalKeysEnabled(false);
		iNrOfAssistantsContainer = new TGC_TParameterContainer(group, iAssistants, sNrOfAssistantsLabel, false);
		iNrOfAssistantsContainer.setVisible(false);
		
		
		// nr of licenses
		iLicense = new BG_TTextField();
		iLicense.setEnabled(false);
		iLicense.setPreferredSize(iPhysicalMemorySize.getPreferredSize());
		iLicense.setFocusTraversalKeysEnabled(false);
		iNrOfLicensesContainer = new TGC_TParameterContainer(group, iLicense, sNrOfLicensesLabel, false);
		iNrOfLicensesContainer.setVisible(false);
	}
	
	/**
	 * Creates the panel showing the connection status, one card per state.
	 */
	private JPanel createStatusPanel(){
		// Each ConnectionState name is a card key. setConnection shows the same key here and in
		// the user-action panel, so every state shown must have a card in both.
		iConnectionLayout = new CardLayout();
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(iConnectionLayout);
		
		// red
		BG_TImageIcon icon_red = new BG_TImageIcon("circle_red");
		JLabel noconnection = new JLabel(Loc.translate("cfsimaging.info.NoConnection"));
		JLabel notInstalled = new JLabel(Loc.translate("cfsimaging.info.NotInstalled"));
		JLabel noLicense    = new JLabel(Loc.translate("cfsimaging.info.NoLicense"));
		JLabel noWorkers    = new JLabel(Loc.translate("cfsimaging.info.NoWorkers"));
		JLabel noPort       = new JLabel(Loc.translate("cfsimaging.info.NoPort"));
		JLabel noResource   = new JLabel(Loc.translate("cfsimaging.info.NoResource"));
		JLabel notConnected = new JLabel(Loc.translate("cfsimaging.info.NotConnected"));
		JLabel versionConflict = new JLabel(Loc.translate("cfsimaging.info.VersionConflict"));
		JLabel noVersionLicense = new JLabel(Loc.translate("cfsimaging.info.NoVersionLicense"));
		noconnection.setIcon(icon_red);
		notInstalled.setIcon(icon_red);
		noLicense.setIcon(icon_red);
		noWorkers.setIcon(icon_red);
		noPort.setIcon(icon_red);
		versionConflict.setIcon(icon_red);
		noResource.setIcon(icon_red);
		iLocationConflict.setIcon(icon_red);
		iAccessDenied.setIcon(icon_red);
		iMissingPath.setIcon(icon_red);
		noVersionLicense.setIcon(icon_red);
		
		// gray
		BG_TImageIcon icon_gray = new BG_TImageIcon("circle_gray");
		JLabel noRunning = new JLabel(Loc.translate("cfsimaging.info.NoRunning"));
		noRunning.setIcon(icon_gray);
		// use gray icon when imaging is not started
		notConnected.setIcon(icon_gray);
		
		// stopped (red) and started (green)
		JLabel stopped = new JLabel(Loc.translate("cfsimaging.info.ConnectionStopped"));
		stopped.setIcon(icon_red);
		BG_TImageIcon icon_green = new BG_TImageIcon("circle_green");
		JLabel started = new JLabel(Loc.translate("cfsimaging.info.ConnectionStarted"));
		started.setIcon(icon_green);
		
		// add images' cards into panel
		// red
		panel.add(noconnection, ConnectionState.NoConnection.toString());
		// Cards are keyed by ConnectionState.toString(), matching the keys passed to
		// CardLayout.show in setConnection.
		panel.add(notInstalled, ConnectionState.NotInstalled.toString());
		panel.add(noLicense, ConnectionState.NoLicense.toString());
		panel.add(noWorkers, ConnectionState.NoWorkers.toString());
		panel.add(noPort, ConnectionState.NoPort.toString());
		panel.add(noResource, ConnectionState.NoResource.toString());
		panel.add(notConnected, ConnectionState.NotConnected.toString());
		panel.add(versionConflict, ConnectionState.VersionConflict.toString());
		// gray
		panel.add(noRunning, ConnectionState.Available.toString());
		// stopped and started
		panel.add(stopped, ConnectionState.Stopped.toString());
		panel.add(started, ConnectionState.Started.toString());

		// location, access and path problems
		panel.add(iLocationConflict, ConnectionState.LocationConflict.toString());
		// These three labels are fields so that setConnection can fill in the server version after
		// the cards are built.
		panel.add(iAccessDenied, ConnectionState.AccessDenied.toString());
		panel.add(iMissingPath, ConnectionState.MissingPath.toString());
		
		// version license missing
		panel.add(noVersionLicense, ConnectionState.NoVersionLicense.toString());
		return panel;
	}
	
	/**
	 * Creates the panel showing the required user action, one card per state.
	 */
	private JPanel createUserActionPanel(){
		iUserActionLayout = new CardLayout();
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(iUserActionLayout);
		
		// The action hints are shown disabled, giving them a muted look next to the coloured
		// status line.
		panel.setEnabled(false);
		JLabel noconnection = new JLabel(Loc.translate("cfsimaging.action.NoConnection"));
		noconnection.setEnabled(false);
		JLabel notInstalled = new JLabel(Loc.translate("cfsimaging.action.NotInstalled"));
		notInstalled.setEnabled(false);
		JLabel noLicense    = new JLabel(Loc.translate("cfsimaging.action.NoLicense"));
		noLicense.setEnabled(false);
		JLabel noWorkers    = new JLabel(Loc.translate("cfsimaging.action.NoWorkers"));
		noWorkers.setEnabled(false);
		JLabel noPort       = new JLabel(Loc.translate("cfsimaging.action.NoPort"));
		noPort.setEnabled(false);
		JLabel noResource       = new JLabel(Loc.translate("cfsimaging.action.NoResource"));
		noResource.setEnabled(false);
		JLabel notConnected = new JLabel(Loc.translate("cfsimaging.action.NotConnected"));
		notConnected.setEnabled(false);
		JLabel versionConflict = new JLabel(Loc.translate("cfsimaging.action.VersionConflict"));
		versionConflict.setEnabled(false);

		// gray
		JLabel noRunning = new JLabel(Loc.translate("cfsimaging.action.NoRunning"));
		noRunning.setEnabled(false);
		
		// stopped and started
		JLabel stopped = new JLabel(Loc.translate("cfsimaging.action.ConnectionStopped"));
		stopped.setEnabled(false);
		// The started state needs no user action, so its card is an empty label that still
		// occupies the slot.
		JLabel started = new JLabel();
		
		// location, access and path problems
		iActionLocationConflict.setEnabled(false);
		iActionAccessDenied.setEnabled(false);
		iActionMissingPath.setEnabled(false);
		
		// version licenses
		JLabel noVersionLicense = new JLabel(Loc.translate("cfsimaging.action.NoVersionLicense"));
		noVersionLicense.setEnabled(false);
		
		// add images' cards into panel
		// red
		panel.add(noconnection, ConnectionState.NoConnection.toString());
		panel.add(notInstalled, ConnectionState.NotInstalled.toString());
		panel.add(noLicense, ConnectionState.NoLicense.toString());
		panel.add(noWorkers, ConnectionState.NoWorkers.toString());
		panel.add(noPort, ConnectionState.NoPort.toString());
		panel.add(noResource, ConnectionState.NoResource.toString());
		panel.add(notConnected, ConnectionState.NotConnected.toString());
		panel.add(versionConflict, ConnectionState.VersionConflict.toString());
		// gray
		panel.add(noRunning, ConnectionState.Available.toString());
		// stopped
		panel.add(stopped, ConnectionState.Stopped.toString());
		// location, access and path problems
		panel.add(iActionLocationConflict, ConnectionState.LocationConflict.toString());
		panel.add(iActionAccessDenied, ConnectionState.AccessDenied.toString());
		panel.add(iActionMissingPath, ConnectionState.MissingPath.toString());
		// version licenses
		panel.add(noVersionLicense, ConnectionState.NoVersionLicense.toString());
		
		panel.add(started, ConnectionState.Started.toString());
		
		return panel;
	}
	
	
	private void buildOnPanel() {
		// build the components
		CFS_TImagingGeneralPanel.this.setOpaque(false);
		// The containers are stacked top to bottom in the order added, with two separators that
		// set apart the worker rows and the memory rows.
		CFS_TImagingGeneralPanel.this.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
		CFS_TImagingGeneralPanel.this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		
		// adjust design
		CFS_TImagingGeneralPanel.this.add(iHostContainer);
		CFS_TImagingGeneralPanel.this.add(iVersionContainer);
		CFS_TImagingGeneralPanel.this.add(iImagingEngineContainer);
		CFS_TImagingGeneralPanel.this.add(iStatusContainer);
		CFS_TImagingGeneralPanel.this.add(iUserActionContainer);
		CFS_TImagingGeneralPanel.this.add(TGC_TParameterSeparator.createGradientSeparator());
		CFS_TImagingGeneralPanel.this.add(iNrOfWorkersContainer);
		CFS_TImagingGeneralPanel.this.add(iNrOfAssistantsContainer);
		CFS_TImagingGeneralPanel.this.add(iNrOfLicensesContainer);
		CFS_TImagingGeneralPanel.this.add(TGC_TParameterSeparator.createGradientSeparator());
		CFS_TImagingGeneralPanel.this.add(iPhysicalMemorySizeContainer);
		CFS_TImagingGeneralPanel.this.add(iMaxMemLimitContainer);
	}
	
	/**
	 * Chooses the action from the current status: stop when started, start when stopped, and
	 * otherwise a fresh connection check.
	 */
	private class ControlListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			checkInput();
			
			// A stop while jobs are running first asks for confirmation; with no running jobs it
			// stops at once.
			if (iStatus.equals(ConnectionState.Started)) {
				if (iModel.getNrOfRunningJobs() > 0) {
					int result = JOptionPane.showConfirmDialog(null, Loc.translate("cfsimaging.message.stop"), Loc.translate("cfsimaging.label.stop"), JOptionPane.YES_NO_OPTION);
					// Any answer other than yes, including closing the dialog, leaves the engine
					// running.
					if (result == JOptionPane.YES_OPTION) {
						stop();
					}				
				} else {
					stop();
				}
			} else if (iStatus.equals(ConnectionState.Stopped)) {
				start();
			} else {
				connect();
			}
		}
	}
	
	/**
	 * Trims the host text and removes any inner spaces, warning the user when there were any. For
	 * example " img host " becomes "imghost". A blank result is not written back, so the field
	 * keeps its text.
	 */
	private void checkInput() {
		// remove the spaces in the host's address
		String host = getHost().trim();
		if (host.contains(" ")) {
			JOptionPane.showMessageDialog(null, Loc.translate("cfsimaging.message.ieSpaceNotAllowed"));
			host = host.replace(" ", "");
		}
		
		// setHost also ignores blank values; the check here avoids that call altogether.
		if (!host.isEmpty()) {
			setHost(host);
		}
	}
	
	/**
	 * Checks the host and updates the displayed connection state.
	 */
	public ConnectionState updateStatus(){
		// check the host
		ConnectionState validateHost = ConnectionState.NotConnected;
		// An empty host skips every model call and reports NotConnected.
		String host = getHost();
		if (!host.equals("")) {
			try {				
				// get the availability status of the host
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				// Only Available leads to the connection and version checks below. Any other
				// availability state is returned unchanged.
				validateHost = iModel.getAvailability(host);
				
				
				if(validateHost.equals(ConnectionState.Available)){
					boolean isConnected = false;
					// If the direct engine connection fails, a second connection route through the
					// model is tried before giving up with NoConnection.
					if (iModel.connectToImagingEngine(host)) {
						isConnected = true;
					} else {
						isConnected = iModel.getPixelMachineForDevice(host);
					}
					if (isConnected) {
						// check the version
						if (iModel.isCompatibleVersion(host)) {
							validateHost = ConnectionState.Started;
						} else {
							validateHost = ConnectionState.VersionConflict;
						}
						
						// check for the version license
						if (!iModel.hasVersionLicense()) {
							// A missing version license takes precedence over both Started and
							// VersionConflict, because it is checked last.
							validateHost = ConnectionState.NoVersionLicense;
						}
					} else {
						validateHost = ConnectionState.NoConnection;
					}
				}
			} catch (Exception e) {
				// On an exception the state keeps whatever value it had reached, and it is still
				// applied by setConnection below, after the cursor is restored.
				e.printStackTrace();
			} finally {
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
		
		setConnection(validateHost);
		return validateHost;
	}
	
	/**
	 * Searches up the parents for the enclosing JFrame to own the waiting dialog. If there is
	 * none, the dialog is created with a null owner.
	 */
	public void start() {
		// make a waiting dialog
		// find the main window, which is a object of jframe
		Component mainWindow = getParent();
		JFrame mainFrame = null;
		// Stops at the first JFrame ancestor found.
		while (mainWindow != null) {
			if (!(mainWindow instanceof JFrame)) {
				mainWindow = mainWindow.getParent();
			} else {
				mainFrame = (JFrame) mainWindow;
				break;
			}
		}
		// create a waiting dialog based on the main window
		final CFS_TWaitingPanel waitingDialog = new CFS_TWaitingPanel(mainFrame, Loc.translate("cfsimaging.info.start"));
		waitingDialog.setVisible(true);
		waitingDialog.toFront();

		// run a thread which invoke later so that the waiting dialog can show
		// successfully
		Runnable deletingIE = new Runnable() {
			public void run() {
				try {
					// Once the model has started, the state is checked again from scratch, which
					// refreshes the version, memory and worker fields.
					iModel.start(getHost());
					// update status when workers are ready
					updateStatus();
				} catch (Exception exceptionDelete) {
					exceptionDelete.printStackTrace();
				} finally {
					waitingDialog.setVisible(false);
				}
			}
		};

		SwingUtilities.invokeLater(deletingIE);		
	}
	
	/**
	 * Same dialog handling as start; a stopped state is applied directly, without querying the
	 * model again.
	 */
	public void stop() {
		// make a waiting dialog
		// find the main window, which is a object of jframe
		Component mainWindow = getParent();
		JFrame mainFrame = null;
		while (mainWindow != null) {
			if (!(mainWindow instanceof JFrame)) {
				mainWindow = mainWindow.getParent();
			} else {
				mainFrame = (JFrame) mainWindow;
				break;
			}
		}
		// create a waiting dialog based on the main window
		final CFS_TWaitingPanel waitingDialog = new CFS_TWaitingPanel(mainFrame, Loc.translate("cfsimaging.info.stop"));
		waitingDialog.setVisible(true);
		waitingDialog.toFront();

		// run a thread which invoke later so that the waiting dialog can show
		// successfully
		Runnable deletingIE = new Runnable() {
			public void run() {
				// If model.stop throws, the state is not changed to Stopped; the dialog is hidden
				// in every case.
				try {
					iModel.stop();
					// update status
					setConnection(ConnectionState.Stopped);
				} catch (Exception exceptionDelete) {
					exceptionDelete.printStackTrace();
				} finally {
					waitingDialog.setVisible(false);
				}
			}
		};

		SwingUtilities.invokeLater(deletingIE);
	}
	
	/**
	 * Same dialog handling as start. The queued work runs the full availability check.
	 */
	public void connect() {
		// make a waiting dialog
		// find the main window, which is a object of jframe
		Component mainWindow = getParent();
		JFrame mainFrame = null;
		while (mainWindow != null) {
			if (!(mainWindow instanceof JFrame)) {
				mainWindow = mainWindow.getParent();
			} else {
				mainFrame = (JFrame) mainWindow;
				break;
			}
		}
		// create a waiting dialog based on the main window
		final CFS_TWaitingPanel waitingDialog = new CFS_TWaitingPanel(mainFrame, Loc.translate("cfsimaging.info.connect"));
		waitingDialog.setVisible(true);
		waitingDialog.toFront();

		// run a thread which invoke later so that the waiting dialog can show
		// successfully
		Runnable deletingIE = new Runnable() {
			public void run() {
				try {
					// updateStatus has already applied this state through setConnection; the same
					// value is stored again here.
					iStatus = updateStatus();
				} catch (Exception exceptionDelete) {
					exceptionDelete.printStackTrace();
				} finally {
					waitingDialog.setVisible(false);
				}
			}
		};

		SwingUtilities.invokeLater(deletingIE);
	}
	
	/**
	 * Set the connection with current status
	 * @param status the new connection state
	 */
	private void setConnection(ConnectionState status) {
		// store validateHost
		iStatus = status;
		// Version, physical memory and the last limit start empty or zero, so any state except
		// Started and VersionConflict ends up with an empty version and memory shown as unknown.
		String version = "";
		int physicalMemorySize = 0;
		iLastMaxMemLimit = 0;
		
		// Started is refined here: no running workers with a maximum of zero shows NoLicense, no
		// running workers with a nonzero maximum shows NoWorkers, and otherwise Started.
		if(iStatus.equals(ConnectionState.Started)){
			// get the version and memory information
			version = iModel.getGUIVersion();
			physicalMemorySize = iModel.getPhysicalMemorySize();
			iLastMaxMemLimit = iModel.getMaxMemLimit();			
			
			// get the running workers
			int numberOfWorkers = iModel.getRunningWorkers();			
			int maximumWorkers = iModel.getMaxNrOfWorkers();
			// iStatus stays Started in both sub-cases; only the displayed cards differ.
			if (numberOfWorkers == 0) {
				// there are two possible cause: no license for IE or no worker
				if (maximumWorkers == 0) {
					// no license
					iConnectionLayout.show(iStatusPanel, ConnectionState.NoLicense.toString());
					iUserActionLayout.show(iUserActionPanel, ConnectionState.NoLicense.toString());
					
					showLastKnownNumberOfWorkers();
				} else {
					// no worker
					iConnectionLayout.show(iStatusPanel, ConnectionState.NoWorkers.toString());
					iUserActionLayout.show(iUserActionPanel, ConnectionState.NoWorkers.toString());

					iNrOfWorkersCombo.setEnabled(true);
				}
			} else {
				// everything is ok
				iConnectionLayout.show(iStatusPanel, ConnectionState.Started.toString());
				iUserActionLayout.show(iUserActionPanel, ConnectionState.Started.toString());

				// check the blades
				Vector assistants = iModel.getBladeConfiguration();
				
				// With no blade configuration, the worker count can be edited and the memory rows
				// are shown. With blades, worker selection is hidden and the assistant and license
				// counts are shown instead.
				if (assistants == null || assistants.size() == 0) {
					// display the number of running workers only				
					iNrOfWorkersCombo.setEnabled(true);
					
					// enable the function of memory information
					iPhysicalMemorySizeContainer.setVisible(true);
					iMaxMemLimitContainer.setVisible(true);
				} else {
					// display the number of running assistants
					iAssistants.setText(String.valueOf(assistants.size()));					
					// display the number of running licenses					
					iNrOfLicensesContainer.setVisible(true);
					// License text is running over maximum workers, for example 3 running of 8
					// allowed gives "3/8".
					iLicense.setText(String.valueOf(numberOfWorkers) + "/" + String.valueOf(maximumWorkers));
					
					// disable the function of changing number of workers
					iNrOfWorkersContainer.setVisible(false);
					
					// A SaaS-restricted engine hides the assistant and memory rows even when
					// blades are present.
					if (iModel.isSaasRestricted()) {
						// disable as it is saas
						iNrOfAssistantsContainer.setVisible(false);
						iPhysicalMemorySizeContainer.setVisible(false);
						iMaxMemLimitContainer.setVisible(false);
					} else {
						iNrOfAssistantsContainer.setVisible(true);
						iPhysicalMemorySizeContainer.setVisible(true);
						iMaxMemLimitContainer.setVisible(true);
					}				
				}
			}
			
			// The combo is refilled from 1 up to the larger of the maximum and running counts.
			// Running 6 with a maximum of 4 gives items 1 to 6, so the running count can always be
			// selected.
			iNrOfWorkersCombo.removeAllItems();
			if (numberOfWorkers > maximumWorkers) {
				maximumWorkers = numberOfWorkers;
			}
			
			for (int w = 1; w <= maximumWorkers; w++) {
				iNrOfWorkersCombo.addItem(w);
			}
			
			try {
				// Items start at 1, so index running minus one selects the running count; for
				// example 3 workers selects index 2, which holds 3. An index the combo rejects is
				// only printed.
				iNrOfWorkersCombo.setSelectedIndex(numberOfWorkers  - 1);
			} catch (Exception e) {
				e.printStackTrace();
			}		
			
			iControlButton.setText(Loc.translate("cfsimaging.label.stop"));
			// The tooltip shows the default limit and the highest allowed limit, which is physical
			// memory divided by the selected workers. For example 16384 MB over 4 workers allows
			// 4096 MB.
			iMaxMemLimit.setToolTipText(Loc.translate("cfsimaging.tooltip.maxMemLimit", getValueInMegaBytes(sDefaultMaxMemLimit), getValueInMegaBytes(getHighestMaxMemLimit())));
		} else if(iStatus.equals(ConnectionState.Stopped)){
			iConnectionLayout.show(iStatusPanel, ConnectionState.Stopped.toString());
			iUserActionLayout.show(iUserActionPanel, ConnectionState.Stopped.toString());
			// allow the user to start
			iControlButton.setText(Loc.translate("cfsimaging.label.start"));
			
			showLastKnownNumberOfWorkers();
		} else if(iStatus.equals(ConnectionState.VersionConflict)){
			// get the version
			version = iModel.getGUIVersion();
			iConnectionLayout.show(iStatusPanel, ConnectionState.VersionConflict.toString());
			iUserActionLayout.show(iUserActionPanel, ConnectionState.VersionConflict.toString());
			iControlButton.setText(Loc.translate("cfsimaging.label.refreshCon"));
			
			showLastKnownNumberOfWorkers();
		} else if(iStatus.equals(ConnectionState.LocationConflict)) {
			// The three conflict states fill their labels with the server version for the status
			// line and the local host name for the action hint, then show the cards.
			String serverVersion = iModel.getServerVersion();
			String hostName = Finder.getHost();
			iLocationConflict.setText(Loc.translate("cfsimaging.info.LocationConflict", serverVersion));
			iActionLocationConflict.setText(Loc.translate ("cfsimaging.action.LocationConflict", hostName));
			iConnectionLayout.show(iStatusPanel, ConnectionState.LocationConflict.toString());
			iUserActionLayout.show(iUserActionPanel, ConnectionState.LocationConflict.toString());
			iControlButton.setText(Loc.translate("cfsimaging.label.refreshCon"));
			
			showLastKnownNumberOfWorkers();
		} else if (iStatus.equals(ConnectionState.AccessDenied)) {
			String serverVersion = iModel.getServerVersion();
			String hostName = Finder.getHost();
			iAccessDenied.setText(Loc.translate("cfsimaging.info.AccessDenied", serverVersion));
			iActionAccessDenied.setText(Loc.translate("cfsimaging.action.AccessDenied", hostName));
			iConnectionLayout.show(iStatusPanel, ConnectionState.AccessDenied.toString());
			iUserActionLayout.show(iUserActionPanel, ConnectionState.AccessDenied.toString());
			iControlButton.setText(Loc.translate("cfsimaging.label.refreshCon"));
			
			showLastKnownNumberOfWorkers();
		} else if (iStatus.equals(ConnectionState.MissingPath)) {
			String serverVersion = iModel.getServerVersion();
			String hostName = Finder.getHost();
			iMissingPath.setText(Loc.translate("cfsimaging.info.MissingPath", serverVersion));
			iActionMissingPath.setText(Loc.translate("cfsimaging.action.MissingPath", hostName));
			iConnectionLayout.show(iStatusPanel, ConnectionState.MissingPath.toString());
			iUserActionLayout.show(iUserActionPanel, ConnectionState.MissingPath.toString());
			iControlButton.setText(Loc.translate("cfsimaging.label.refreshCon"));
			
			showLastKnownNumberOfWorkers();
		} else {
			// All remaining states share the check-connection button text. Any state without its
			// own case here falls back to the NoConnection cards.
			if(iStatus.equals(ConnectionState.Available)){
				// switch into this state
				iConnectionLayout.show(iStatusPanel, ConnectionState.Available.toString());
				iUserActionLayout.show(iUserActionPanel, ConnectionState.Available.toString());
			} else if(iStatus.equals(ConnectionState.NotInstalled)){
				iConnectionLayout.show(iStatusPanel, ConnectionState.NotInstalled.toString());
				iUserActionLayout.show(iUserActionPanel, ConnectionState.NotInstalled.toString());
			} else if(iStatus.equals(ConnectionState.NoLicense)){
				iConnectionLayout.show(iStatusPanel, ConnectionState.NoLicense.toString());
				iUserActionLayout.show(iUserActionPanel, ConnectionState.NoLicense.toString());
			} else if(iStatus.equals(ConnectionState.NoPort)){
				iConnectionLayout.show(iStatusPanel, ConnectionState.NoPort.toString());
				iUserActionLayout.show(iUserActionPanel, ConnectionState.NoPort.toString());
			} else if(iStatus.equals(ConnectionState.NoResource)) {
				iConnectionLayout.show(iStatusPanel, ConnectionState.NoResource.toString());
				iUserActionLayout.show(iUserActionPanel, ConnectionState.NoResource.toString());
			} else if(iStatus.equals(ConnectionState.NotConnected)){
				iConnectionLayout.show(iStatusPanel, ConnectionState.NotConnected.toString());
				iUserActionLayout.show(iUserActionPanel, ConnectionState.NotConnected.toString());
			} else if(iStatus.equals(ConnectionState.NoVersionLicense)){
				iConnectionLayout.show(iStatusPanel, ConnectionState.NoVersionLicense.toString());
				iUserActionLayout.show(iUserActionPanel, ConnectionState.NoVersionLicense.toString());
			} else {
				iConnectionLayout.show(iStatusPanel, ConnectionState.NoConnection.toString());
				iUserActionLayout.show(iUserActionPanel, ConnectionState.NoConnection.toString());
			}
			
			// Outside the started state the combo only shows the stored worker count, and it stays
			// disabled.
			iControlButton.setText(Loc.translate("cfsimaging.label.checkCon"));
			showLastKnownNumberOfWorkers();
		}
		
		// These run for every state, so fields are cleared or marked unknown whenever the state is
		// not Started.
		setVersion(version);
		setMaxMemLimit(iLastMaxMemLimit);
		setPhysicalMemorySize(physicalMemorySize);
	}
	
	/**
	 * Selects the worker count saved in the model's stored configuration and always leaves the
	 * combo disabled. A missing configuration or a count of zero leaves the current selection
	 * unchanged.
	 */
	private void showLastKnownNumberOfWorkers() {
		// show the last known number of workers
		PM_TConfiguration configuration = iModel.getStoredConfiguration();
		
		if (configuration != null && configuration.runningWorkers > 0) {
			int workers = configuration.runningWorkers;
			
			// check first if the stored number is higher than the maxnrofworkers
			if (workers > iModel.getMaxNrOfWorkers()) {
				// A stored count above the current maximum is added as an extra item so that it
				// can still be selected.
				iNrOfWorkersCombo.addItem(workers);
			}
			
			iNrOfWorkersCombo.setSelectedItem(workers);
		}
		
		iNrOfWorkersCombo.setEnabled(false);		
	}
	
	/**
	 * Set the host
	 * @param host the host name
	 */
	public void setHost(String host) {
		// The field is rewritten only for a non-blank host that differs from its current text. A
		// blank host leaves the field unchanged and only prints a stack trace; nothing is thrown
		// to the caller.
		String currHost = getHost();
		if (!host.trim().isEmpty() && !currHost.equals(host)) {
			iHostTF.setText(host);
		}
		
		try {
			if (host.trim().isEmpty()) {
				throw new Exception("Empty host");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getHost(){
		return iHostTF.getText();
	}

	
	/**
	 * Version is a read only field. You cannot change it from the GUI.
	 * @param version the version text
	 */
	public void setVersion(String version){
		// A null version from the model shows as an empty field.
		if(StringUtils.isEmpty(version)){
			iVersion.setText("");
		} else {
			iVersion.setText(version);
		}
	}
	
	/**
	 * Max memory limit is a field where the user is able to change it.
	 */
	public Integer getMaxMemLimit(){		
		// Parses the field text with the shared memory format and truncates the measure's value to
		// int. Text the format cannot parse, such as the unknown label, gives 0.
		try {
			String text = iMaxMemLimit.getText();
			
			return (int) ((Measure)iMemoryFormat.parseObject(text)).getValue();			
		} catch (ParseException e) {
			return 0;
		}
	}
	
	public void setMaxMemLimit(Integer maxMemLimit){
		// Zero or negative means no known limit and shows the translated unknown label instead of
		// a value.
		if (maxMemLimit > 0) {
			iMaxMemLimit.setText(maxMemLimit + " " + Unit.getMegabyteUnit().toString());
		} else {
			iMaxMemLimit.setText(Loc.translate("cfsimaging.label.unknown"));
		}
	}
	
	/**
	 * Physical memory size is a field where the user cannot change it.
	 * @param physicalMemorySize the physical memory size in megabytes
	 */
	public void setPhysicalMemorySize(Integer physicalMemorySize) {
		// Only a positive size updates the text and the format's maximum; otherwise the field
		// shows unknown and the limit field is disabled.
		if (physicalMemorySize > 0) {
			iPhysicalMemorySize.setText(physicalMemorySize + " " + Unit.getMegabyteUnit().toString());
			// Because the format is shared, this also becomes the upper bound for values typed
			// into the maximum memory limit field.
			iMemoryFormat.setMaximum(new Measure(physicalMemorySize.intValue(), Unit.getMegabyteUnit()));
			
			Vector assistants = iModel.getBladeConfiguration();
			// The limit can be edited only when the engine has no blade configuration.
			iMaxMemLimit.setEnabled(assistants == null || assistants.isEmpty());
		} else {
			iPhysicalMemorySize.setText(Loc.translate("cfsimaging.label.unknown"));
			iMaxMemLimit.setEnabled(false);
		}
	}
	
	/**
	 * Casts the selected combo item to int.
	 */
	public int getNrOfWorkers(){
		return (Integer) iNrOfWorkersCombo.getSelectedItem();
	}
	
	/**
	 * Refills the combo with 1 up to the model's maximum worker count, then selects the given
	 * count at index count minus one. An index the combo rejects is only printed.
	 */
	public void setNrOfWorkers(Integer nrOfWorkers) {
		int maxWorkers = iModel.getMaxNrOfWorkers();
		iNrOfWorkersCombo.removeAllItems();
		for (int w = 1; w <= maxWorkers; w++) {
			iNrOfWorkersCombo.addItem(w);
		}
		
		try {
			iNrOfWorkersCombo.setSelectedIndex(nrOfWorkers  - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/********************************************
	 *                  FOCUS LISTENER
	 ********************************************/
	private class ConfigurationListener implements FocusListener {
		/**
		 * Checks the limit against physical memory divided by the selected workers. Raising the
		 * limit above that is clamped; raising the workers instead lowers the worker count to what
		 * the limit allows.
		 */
		public void focusLost(FocusEvent e) {
			// The flag doubles as the success marker: the warning path clears it early, so the
			// final block that stores the new limit is skipped.
			if (!iUpdating) {
				iUpdating = true;
				// check the value of max memory int limit
				int maxMemLimit = getMaxMemLimit();
				int highestMaxMemLimit = getHighestMaxMemLimit();
				
				// Within the allowed range, the typed value is simply accepted as the new last
				// limit below.
				if (maxMemLimit > highestMaxMemLimit) {
					// A limit above the last accepted one means the user typed a larger limit.
					// Example: 16384 MB with 4 workers allows 4096; typing 6000 after 4096 resets
					// the field to 4096.
					if (maxMemLimit > iLastMaxMemLimit) {
						iLastMaxMemLimit = highestMaxMemLimit;
						setMaxMemLimit(highestMaxMemLimit);
					} else {
						// adjust the number of workers to fit the limit
						int workers = iModel.getPhysicalMemorySize() / maxMemLimit;
						
						// Otherwise the worker count grew. Example: going from 4 to 8 workers on
						// 16384 MB allows 2048; with the limit still at 4096, workers becomes
						// 16384 / 4096 = 4, so index 3 selects 4 again.
						try {
							iNrOfWorkersCombo.setSelectedIndex(workers - 1);
						} catch (Exception exception) {
							exception.printStackTrace();
						}
					}				

					// The warning is shown in both cases, after the correction has been made.
					JOptionPane.showMessageDialog(null, Loc.translate("cfsimaging.warning.maxMemLimit"));

					iUpdating = false;
				}
				
				// Reached with the flag still set only when no correction was needed; the typed
				// value becomes the new reference for the next check.
				if (iUpdating) {
					iLastMaxMemLimit = maxMemLimit;
					iUpdating = false;
				}
			}
		}

		public void focusGained(FocusEvent e) {
		}
	}
	
	/**
	 * Integer division of physical memory by the selected worker count, in the model's memory
	 * unit; for example 10000 over 3 gives 3333.
	 */
	private int getHighestMaxMemLimit() {
		int workers = getNrOfWorkers();
		
		return iModel.getPhysicalMemorySize() / workers;
	}
	
	/**
	 * Joins the number, a space and the megabyte unit's text, as used for the tooltip arguments.
	 */
	private String getValueInMegaBytes(int value) {
		return String.valueOf(value) + " " + Unit.getMegabyteUnit().toString();
	}
}
