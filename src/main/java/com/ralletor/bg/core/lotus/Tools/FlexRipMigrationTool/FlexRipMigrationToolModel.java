/*
 * Checks whether a server's setup can be migrated and keeps the results for listeners to display.
 * run() executes on its own thread and waits until setInitialized(true) is called. It then builds
 * a migration report either from a report file or by querying the configuration and ticket servers
 * for dispatchers and tickets. Each dispatcher, ticket and task it adds or changes is announced
 * through PropertyChangeSupport under the static property names. showTaskDetails turns the task
 * list into a completeness percentage and an overall status. The report file or server name must
 * be set before the flag, because run() reads them only once it is released.
 */
package com.ralletor.bg.core.lotus.Tools.FlexRipMigrationTool;

import com.ralletor.bg.core.lotus.Tools.FlexRipMigrationTool.FRMT_Feature.supportStatus;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Vector;

public class FlexRipMigrationToolModel implements Runnable {

	/**
	 * Property names used for change events. sStatus carries the old and new status text. sDetails
	 * carries only the new details text, with null as the old value.
	 */
	static public String sStatus = "Status";

	static public String sDetails = "Details";

	static public String sAddTask = "AddTask";

	static public String sUpdateTask = "UpdateTask";

	static public String sDispatchers = "Dispatchers";

	static public String sTickets = "Tickets";

	/**
	 * Filled in lazily by getBGMD(). It is package-visible, unlike the other proxies.
	 */
	BGM_TProxy		iBGMD 			= null;

	private CFS_TProxy iCFS 			= null;
	private AT_TProxy iTicketServer = null;

	private String iHostName;

	private String iServerName;
	private PropertyChangeSupport iPropertyChange = null;
	private String iStatus;
	private boolean iInitialized;
	/**
	 * Lower-cased host names that already have a dispatcher task, so each host gets exactly one,
	 * whatever the case of the name.
	 */
	private Vector<String> iHosts;
	/**
	 * Stays null until run() has read the report. showTaskDetails treats null as still loading and
	 * shows sStartInfo.
	 */
	private String iGeneralInfo = null;
	private File iReportFile;
	
	private static String sStartInfo = "Reading Migration Report File...";

	private Vector<FRMT_Task> iTasks;
	private Vector<FRMT_Dispatcher> iDispatchers;
	private Vector<FRMT_Ticket> iTickets;
	
	/**
	 * Building blocks for configuration-server paths, for example "Devices/Instances/" + device +
	 * "/Rip/Dispatcher/RipNodeName".
	 */
	private static String sDeviceInstancesPath = "Devices/Instances/";
	private static String sTaskInstancesPath = "Tasks/Instances/";
	private static String sRipKey = "Rip";
	private static String sDispatcherKey = "Dispatcher";
	private static String sRipNodeNameKey = "RipNodeName";
	private static String sTypeKey = "Type";
	private static String sClassKey = "Class";


	/**
	 * Status given to ticket tasks when they are created in run() and getTickets(). It is set from
	 * outside through setGlobalTicketStatus().
	 */
	private supportStatus iTicketStatus = supportStatus.unknown;

	/**
	 * Throws UnknownHostException if the local host name cannot be resolved.
	 */
	public FlexRipMigrationToolModel() throws UnknownHostException {

		iStatus = "Status";
		iCFS = null;

		InetAddress addr = InetAddress.getLocalHost();
		iHostName = addr.getHostName();

		iServerName = null;
		iPropertyChange = new PropertyChangeSupport(this);

		iInitialized = false;
		iHosts = new Vector<String>();

		iTasks = new Vector<FRMT_Task>();
		iDispatchers = new Vector<FRMT_Dispatcher>();
		iTickets = new Vector<FRMT_Ticket>();
	}
	
	public void setReportFile(String aName){
		iReportFile = new File(aName);
	}

	/**
	 * Uses the BG_SERVER environment variable and falls back to the local host name when it is
	 * unset.
	 */
	public String getDefaultServerName() {

		String serverName = System.getenv("BG_SERVER");
		if (serverName == null) {
			serverName = getHostName();
		}

		return serverName;
	}

	public String getHostName() {
		return iHostName;
	}

	public String getServerName() {

		return iServerName;
	}

	public void setServerName(String aName) {
		iServerName = aName;
	}

	/**
	 * Compares names case-insensitively. Returns false when no proxy can be made or the call
	 * throws.
	 */
	public boolean isMasterAEServer() {
		boolean result = false;
		BGM_TProxy BGMD = getBGMD();

		if (BGMD != null) {
			try {
				result = BGMD.MasterServerName().equalsIgnoreCase(
						getServerName());
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * True only when the server reports exactly the version the migration report expects, ignoring
	 * case. Any failure yields false.
	 */
	public boolean hasCorrectVersionNumber(){
		boolean result = false;
		BGM_TProxy BGMD = getBGMD();

		if (BGMD != null) {
			try {
				result = BGMD.GetServerVersion().equalsIgnoreCase(
						FRMT_MigrationReport.sVersionValue);
			} catch (Exception e) {
			}
		}
		return result;
	}

	public void setInitialized(boolean aFlag) {
		iInitialized = aFlag;
	}

	/**
	 * Creates the proxy on first use. If there is no server name or construction throws, it stays
	 * null and the next call tries again. Once created, the same proxy is kept even if the server
	 * name changes later.
	 */
	private BGM_TProxy getBGMD() {
		if (iBGMD == null && iServerName != null) {
			try {
				iBGMD = new BGM_TProxy(iServerName);
			} catch (Exception e) {
				iBGMD = null;
			}
		}
		return iBGMD;
	}

	/**
	 * Same lazy, cached creation as getBGMD(), for the configuration server.
	 */
	private CFS_TProxy getCFS() {
		if (iCFS == null) {
			try {
				if (iServerName != null) {
					iCFS = new CFS_TProxy(iServerName);
				} else {
					iCFS = null;
				}
			} catch (Exception e) {
				iCFS = null;
			}
		}
		return iCFS;
	}

	private AT_TProxy getTicketServer() {
		if (iTicketServer == null) {
			try {
				if (iServerName != null) {
					iTicketServer = new AT_TProxy(iServerName);
				} else {
					iTicketServer = null;
				}
			} catch (Exception e) {
				iTicketServer = null;
			}
		}
		return iTicketServer;
	}

	/**
	 * Fires before storing, so listeners see the previous value. PropertyChangeSupport sends no
	 * event when old and new are equal and non-null.
	 */
	public void setStatus(String aStatus) {
		iPropertyChange.firePropertyChange(sStatus, iStatus, aStatus);
		iStatus = aStatus;
	}
	
	public void setGlobalTicketStatus(supportStatus aStatus){
		iTicketStatus = aStatus;
	}

	/**
	 * The report may return a different task object, and that returned object is the one stored
	 * and announced. The old value passed is the list itself, so the event is never suppressed as
	 * equal.
	 */
	private void addTask(FRMT_MigrationReport aReport, FRMT_Task aNewTask) {
		FRMT_Task task = aReport.getUpdatedTask(aNewTask);
		iTasks.add(task);
		iPropertyChange.firePropertyChange(sAddTask, iTasks, task);
	}
	private void addTask(FRMT_Task aNewTask) {
		iTasks.add(aNewTask);
		iPropertyChange.firePropertyChange(sAddTask, iTasks, aNewTask);
	}

	/**
	 * Stores the task in the report, then swaps it in at the same index for every entry whose host
	 * and type match, ignoring case. Each swap fires sUpdateTask with the index as the old value.
	 * The details text is refreshed even when nothing matched.
	 */
	private void updateTask(FRMT_MigrationReport aReport, FRMT_Task aTask){
		
		aReport.setUpdatedTask(aTask);
		int count = iTasks.size();
		for (int i = 0; i < count; i++){
			FRMT_Task task = iTasks.get(i);
			String currentHost = task.getHostName();
			String currentType = task.getTaskType();
			if (currentHost.equalsIgnoreCase(aTask.getHostName()) && currentType.equalsIgnoreCase(aTask.getTaskType())){
				iTasks.remove(i);
				iTasks.insertElementAt(aTask, i);
				iPropertyChange.firePropertyChange(sUpdateTask, i, aTask);
			}
		}
		showTaskDetails();
		
	}

	/**
	 * Counts tasks whose status is not "unknown" and tracks the status with the highest enum
	 * ordinal. valueOf throws if a task's status string is not a supportStatus name. Example: 3 of
	 * 4 tasks known gives 75%, which asks to run the tool on other hosts. At 100%, the best status
	 * decides the verdict.
	 */
	public void showTaskDetails() {

		String details = null;
		if (iGeneralInfo != null) {
			if (iTasks.size() > 0) {
				int amountComplete = 0;
				supportStatus bestStatus = supportStatus.unknown;
				Iterator<FRMT_Task> theIter = iTasks.iterator();
				while (theIter.hasNext()) {
					FRMT_Task task = theIter.next();
					String status = task.getStatus();
					supportStatus eStatus = supportStatus.valueOf(status);
					if (eStatus.ordinal() > bestStatus.ordinal()) {
						bestStatus = eStatus;
					}
					if (!status
							.equals(supportStatus.unknown
									.toString())) {
						amountComplete++;
					}
				}
				// intValue truncates, so 2 of 3 tasks (66.67) shows as "66%".
				Double percentages = ((double) amountComplete / (double) iTasks
						.size()) * 100;

				details = iGeneralInfo + "Completeness: "
						+ percentages.intValue() + "%\n";
				if (percentages < 100) {
					details = details + "Status: " + "Please run tool on other hosts";
				} else {
					String finalStatus = "Not possible to migrate";
					switch (bestStatus) {
					case supported:
						finalStatus = "Ready to migrate.";
						break;
					case needsAction:
						finalStatus = "Migration possible but need some manual actions";
						break;
					default:
						break;
					}
					details = details + "Status: " + finalStatus;
				}
			} else {
				details = iGeneralInfo;
			}
		} else {
			details = sStartInfo;
		}
		iPropertyChange.firePropertyChange(sDetails, null, details);
	}

	/**
	 * Any index outside the list, including -1 for no selection, shows a prompt instead.
	 */
	public void showDispatcherDetails(int aIdx) {
		String details = null;
		if (aIdx > -1 && aIdx < iDispatchers.size()) {
			details = iDispatchers.get(aIdx).getDetails();
		} else {
			details = "Select a task to see the details";
		}
		iPropertyChange.firePropertyChange(sDetails, null, details);
	}

	public void showTicketDetails(int aIdx) {
		String details = null;
		if (aIdx > -1 && aIdx < iTickets.size()) {
			details = iTickets.get(aIdx).getDetails();
		} else {
			details = "Select a ticket to see the details";
		}
		iPropertyChange.firePropertyChange(sDetails, null, details);
	}

	/**
	 * The report may substitute its own dispatcher. The first dispatcher seen on a host also adds
	 * a dispatcher task for that host.
	 */
	private void addDispatcher(FRMT_MigrationReport aReport,
			FRMT_Dispatcher aNewDispatcher) {
		
		FRMT_Dispatcher dispatcher = aReport.getUpdatedDispatcher(aNewDispatcher);
		iDispatchers.add(dispatcher);
		iPropertyChange.firePropertyChange(sDispatchers, iDispatchers, dispatcher);
		String hostName = dispatcher.getHostName().toLowerCase();
		if (!iHosts.contains(hostName)) {
			iHosts.add(hostName);
			addTask(aReport, new FRMT_Task(dispatcher
					.getHostName(), FRMT_Task.sDispatcherTask));
		}
	}

	/**
	 * Variant without a report, used when run() copies the report's dispatchers into the model. It
	 * applies the same one-task-per-host rule.
	 */
	private void addDispatcher(FRMT_Dispatcher aNewDispatcher) {
		iDispatchers.add(aNewDispatcher);
		iPropertyChange.firePropertyChange(sDispatchers, iDispatchers, aNewDispatcher);
		String hostName = aNewDispatcher.getHostName().toLowerCase();
		if (!iHosts.contains(hostName)) {
			iHosts.add(hostName);
			addTask(new FRMT_Task(aNewDispatcher
					.getHostName(), FRMT_Task.sDispatcherTask));
		}
	}

	private void addTicket(FRMT_MigrationReport aReport, FRMT_Ticket aNewTicket){
		FRMT_Ticket ticket = aReport.getUpdatedTicket(aNewTicket);
		iTickets.add(ticket);
		iPropertyChange.firePropertyChange(sTickets, iTickets, ticket);	
	}
	private void addTicket(FRMT_Ticket aNewTicket) {
		iTickets.add(aNewTicket);
		iPropertyChange.firePropertyChange(sTickets, iTickets, aNewTicket);
	}

	public void addPropertyChangeListener(PropertyChangeListener aListener) {
		iPropertyChange.addPropertyChangeListener(aListener);
	}

	public void removePropertyChangeListener(PropertyChangeListener aListener) {
		iPropertyChange.removePropertyChangeListener(aListener);
	}

	/**
	 * Polls the flag every 100 ms. Interrupts are ignored, so the wait ends only when the flag is
	 * set.
	 */
	@Override
	public void run() {

		// Wait until the model has been marked as initialized
		while(!iInitialized){
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				
			}
		}
		try {
			setStatus("Migration Report parsing");
			FRMT_MigrationReport report = null;
			// With a report file, the server is not queried. Otherwise live data goes into a new
			// report, which is then written back as XML.
			if (iReportFile != null){
				report = new FRMT_MigrationReport(iReportFile);
			}else{
				report = new FRMT_MigrationReport(getServerName());
				CFS_TProxy CFS = getCFS();
				AT_TProxy ticketServer = getTicketServer();
				try {
					setStatus("Retrieving list of configured devices");
					getDevices(CFS,report);
					setStatus("Retrieving list of tickets");
					getTickets(CFS, ticketServer, report);
				} catch (Exception e) {
					// Any failure while collecting is replaced by a generic message. The finally
					// block cancels the configuration-server connection either way.
					throw new Exception("Error while updating all info");
				}finally{
					CFS.CancelConnection();
					CFS = null;
				}
				report.updateTasksInXML();
				report.updateDispatchersInXML();
				report.updateTicketsInXML();
				report.writeXMLFile();
			}
			// On both paths, the report's unconfigured devices and unknown tickets are copied into
			// the model's lists.
			Vector<FRMT_Dispatcher> dispatchers = report.getUnconfiguredDevices();
			Iterator<FRMT_Dispatcher> dispatcherIter = dispatchers.iterator();
			while (dispatcherIter.hasNext()){
				FRMT_Dispatcher dispatcher = dispatcherIter.next();
				addDispatcher(dispatcher);
			}
			Vector<FRMT_Ticket> tickets = report.getUnknownTickets();

			if (tickets != null && tickets.size() > 0){
				Iterator<FRMT_Ticket> ticketIter = tickets.iterator();
				while (ticketIter.hasNext()){
					FRMT_Ticket ticket = ticketIter.next();
					addTicket(ticket);
				}
				// The "AE server" ticket task is added only when at least one ticket was found.
				FRMT_Task task = new FRMT_Task("AE server", FRMT_Task.sTicketTask);
				task.setStatus(iTicketStatus.toString());
				addTask(task);
			}
			// Setting this switches showTaskDetails from the loading text to the report summary.
			iGeneralInfo = report.getGeneralInfo();
			showTaskDetails();
			setStatus("Done");
			
		} catch (Exception e) {
			setStatus("Error: " + e.getMessage());
		}
	}

	
	/**
	 * Only devices that have a Rip subtree become dispatchers, built from the RipNodeName, Type
	 * and Class entries. A failure on one device is swallowed, and the loop moves on to the next.
	 */
	private void getDevices(CFS_TProxy aCFS, FRMT_MigrationReport aReport) throws Exception{
		BG_TTree devices = (BG_TTree) aCFS.Get(sDeviceInstancesPath);

		if (devices != null){
			String[] deviceNameList = devices.GetChildrenList();
			for (int i = 0; i < deviceNameList.length; i++) {

				String deviceItemPath = sDeviceInstancesPath
						+ deviceNameList[i];
				String ripItemPath = deviceItemPath + "/" + sRipKey;

				try {
					BG_TTree ripItem = (BG_TTree) aCFS.Get(ripItemPath);
					if (ripItem != null) {
						String dispatcherPath = sDeviceInstancesPath
								+ deviceNameList[i] + "/" + sRipKey + "/"
								+ sDispatcherKey;

						String ripNodeName = (String) aCFS.Get(dispatcherPath
								+ "/" + sRipNodeNameKey);
                        
						String type = (String) aCFS.Get(dispatcherPath
								+ "/" + sTypeKey);

						String model = (String) aCFS.Get(deviceItemPath
								+ "/" + sClassKey);
						FRMT_Dispatcher dispatcher = new FRMT_Dispatcher(deviceNameList[i],
								ripNodeName, type, model);
						addDispatcher(aReport, dispatcher);
					}
				} catch (Exception e) {
				}
			}
		}
	}

	
	
	/**
	 * Adds the server's ticket task first, then walks every task instance and loads each ticket
	 * the ticket server lists for it. Only tickets that contain an expose ticket and are not
	 * default are kept. Afterwards the ticket task gets the global ticket status and replaces its
	 * earlier entry through updateTask().
	 */
	private void getTickets(CFS_TProxy aCFS, AT_TProxy aTicketServer, FRMT_MigrationReport aReport)
			throws Exception {

		FRMT_Task ticketTask = new FRMT_Task(getServerName(), FRMT_Task.sTicketTask);
		addTask(aReport, ticketTask);

		
		BG_TTree tasks = (BG_TTree) aCFS.Get(sTaskInstancesPath);

		if (tasks != null) {

			String[] taksNameList = tasks.GetChildrenList();

			for (int i = 0; i < taksNameList.length; i++) {

				String taskName = taksNameList[i];
				String taskPath = sTaskInstancesPath + taskName;

				try {
					BG_TTree task = (BG_TTree) aCFS.Get(taskPath);
					if (task != null) {
						BG_TList ticketList = aTicketServer.TicketsAt(taskName);
						for (int k = 0; k < ticketList.size(); k++) {
							String currentTicketName = (String) ticketList.elementAt(k);
							// Tickets are addressed as "/" + task + "/" + ticket + "/".
							AT_TTicket ticket = aTicketServer.Load("/"+ taskName
									+ "/" + currentTicketName + "/");

							FRMT_Ticket frmtTicket = new FRMT_Ticket(ticket, aCFS);
							if (frmtTicket.containsExposeTicket()) {
								if (!frmtTicket.isDefaultTicket()) {
									addTicket(aReport,frmtTicket);
								}
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}
		// iTicketStatus is read again here, after the loop, so a value set during collection is
		// the one applied.
		ticketTask.setStatus(iTicketStatus.toString());
		updateTask(aReport, ticketTask);
	}

}
