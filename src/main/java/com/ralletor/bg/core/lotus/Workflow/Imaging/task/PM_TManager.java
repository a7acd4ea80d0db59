/*
 * Manages the imaging engine devices of this server and the jobs submitted to them. Devices and
 * proof-server names are held in memory and mirrored in the CFS configuration store under
 * Devices/Instances and Servers/PixelMachineServer/ProofServers, and each device queue is also
 * kept as a task manager queue. Engine hosts are registered with a watchdog server running on
 * their machine. A job goes from submit, which records it in the ImagingJobs list, through engine
 * callbacks such as setProgress, addMessage and finish that map queue entries back to tasks, to
 * finishTask, which registers the return JDF outputs with the task manager. createImagingDBFile
 * has to run before any job method, and initializeCommunication before devices are created so they
 * get the web interface; a read-write lock guards the device and proof-server lists.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task;

import com.ralletor.bg.core.lotus.Servers.PixelMachineWatchDogServer.javaproxy.PMWDS_TProxy;
import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingUtils;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.Utils.FileInfoFactory;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.Utils.IFileInfo;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.jdf.IE_TJDFReaderForReturnJDF;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.dorviza.jdf.core.JMF_TWebInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.cip4.jdflib.core.JDFParser;

/**
 * Most public device operations resolve a device by name through getDevice and then act on that
 * device's PM_TConnection. A device without an engine connection therefore makes most query
 * methods return their empty default instead of failing.
 */
public class PM_TManager {

    private static final Logger sLogger = Logger.getLogger(PM_TManager.class);
    /**
     * Level that setDebugLevel applies to the related imaging loggers. For even levels it sits one
     * step below the level of this class's own logger.
     */
    private Level iDebugLevel = Level.INFO;

    private PM_TResourcePool iPMResourcePool;

    /**
     * Devices known to this manager. getDevice searches it by name, ignoring case, and the methods
     * that add or remove devices do so under the write lock of iLock.
     */
    private Vector<PM_TDevice> iDevices = new Vector<PM_TDevice>();
    /**
     * Proof-server host names loaded from CFS. Names added through addProofServer are stored
     * upper-cased, with localhost replaced by the real host name.
     */
    private Vector<String> iProofServers = new Vector<String>();
    /**
     * Persistent job list created by createImagingDBFile. submit, abortTask, finish, finishTask
     * and the callback methods all dereference it, so it has to exist before any of them runs.
     */
    private ImagingJobs iImagingJobs = null;
    /**
     * Signal handler handed to new devices when no web interface could be started.
     */
    private PM_TSignaller iSignaller = null;
    /**
     * Static, so the web interface started by createWebInterface is shared by every instance and
     * is the one callForShutdown stops.
     */
    private static JMF_TWebInterface iJmfWebInterface = null;
    private String iBasePath = null;
    private String iServerName = null;
    private String iServerVersion = null;
    /**
     * Lookups and forwarding calls take the read lock; adding, removing, re-pointing and
     * reconfiguring devices take the write lock.
     */
    private ReentrantReadWriteLock iLock = null;
    /**
     * Task IDs whose finishTask is currently running. A second call for the same task while the
     * first is still inside finishTask is ignored.
     */
    private Vector<String> iFinishingTasks = new Vector<String>();
    /**
     * Built on the first query call.
     */
    private FileInfoFactory iFileInfoFactory = null;

    /**
     * Resolves this machine's host name, which later identifies the server to the watchdog, and
     * fetches the server version once so that isCompatibleVersion can compare engines against it.
     * The middleware connection is closed straight after. A failed lookup propagates and no
     * manager is built.
     */
    public PM_TManager(PM_TResourcePool pMResourcePool) throws Exception {
        iPMResourcePool = pMResourcePool;

        iServerName = InetAddress.getLocalHost().getHostName();

        BGM_TProxy bgm = new BGM_TProxy(iServerName);
        iServerVersion = bgm.GetServerVersion();
        bgm.CancelConnection();
        bgm = null;

        iLock = new ReentrantReadWriteLock();
    }
    
    /**
     * Builds the path of the persistent job list and replaces iImagingJobs with a new ImagingJobs
     * for that path. With the DATAROOT property set, the path is DATAROOT, a separator and
     * Imaging/ImagingTaskList.dbs. Otherwise the BG_TMP environment value is cut before its first
     * "tmp" and then before its first "Tmp". For example, D:\Data\tmp\ becomes D:\Data\, so the
     * list is stored at D:\Data\Imaging\ImagingTaskList.dbs.
     */
    public ImagingJobs createImagingDBFile()
    {
    	String tmpFolder = System.getProperty("DATAROOT");
    	if(tmpFolder == null)
    	{
    		// WORKAROUND TO FIND THE TMP FOLDER !!!!!
    		String envBgTemp = System.getenv("BG_TMP");
    		String dataRoot = envBgTemp.split("tmp")[0].split("Tmp")[0];
    		tmpFolder = dataRoot;
    	}
        else
        {
            tmpFolder += File.separator;
        }
    	tmpFolder += "Imaging" + File.separator + "ImagingTaskList.dbs";
    	iImagingJobs = new ImagingJobs(tmpFolder);
    	return iImagingJobs;
    }

    /**
     * The signal handler and base path are stored before the web interface starts, because
     * createWebInterface passes iSignaller to the connection. addDevice also falls back to
     * iSignaller when no web interface exists.
     */
    public void initializeCommunication(PM_TSignaller signalHandler, String basePath) throws Exception  {
        iSignaller = signalHandler;
        iBasePath = basePath;
        createWebInterface(iBasePath);
    }

    public void createWebInterface(String basePath) throws Exception {
        // The Port system property must hold a number. Otherwise parseInt throws and no web
        // interface is started.
        int port = Integer.parseInt(System.getProperty("Port"));
        File configFile = getConfigFileForWebServer(basePath);
        // the next statement forces the conversion of //host/share into a correct windows filename
        configFile = new File(configFile.getAbsolutePath());

        if (!configFile.exists())
            throw new Exception("file not found: " + configFile.getName());
        // A null result is only logged. iJmfWebInterface then stays null, and devices created
        // later are wired to the signal handler instead.
        iJmfWebInterface = PM_TConnection.getWebInterface(configFile.toString(), iSignaller, port);
        if (iJmfWebInterface == null) {
            sLogger.error("cannot start HTTP server on port : " + port);
        } else {
            // A non-null interface that reports no web address counts as a failed start and raises
            // an exception.
            if (iJmfWebInterface.GetWebAddress(null, null) == null)
                throw new Exception("cannot start HTTP server on port:" + port);
            sLogger.info("HTTP server started at port:" + iJmfWebInterface.GetWebAddress(null, null).getPort());
        }
    }

    private File getConfigFileForWebServer(String basePath) {
        // The web server configuration is expected directly under the base path given to
        // initializeCommunication.
        File configFile = new File(basePath, "JDFPimagingWebServer.xml");
        return configFile;
    }

    /**
     * Loads devices and proof servers from CFS under the write lock. Each Devices/Instances child
     * of class ImagingAE or ImagingDFE becomes a device without being written back to CFS. Its
     * host is registered with the watchdog, its engine connection is set, and any stored static
     * configuration is pushed to the engine. If that setup throws, the device's CFS entry is
     * deleted. updatePMServer calls this again after clearing both lists.
     */
    public void initializeDevicesAndServers() throws Exception {
        try {
            iLock.writeLock().lock();
            // Read in the persisted devices and proof servers
            BG_TTree servers = null;
            Vector proofServers = null;
            String ProofServersPath = "Servers/PixelMachineServer/ProofServers";
            // The proxy is returned in the finally block before devices are set up, so the
            // corrupt-device branch below borrows a fresh one.
            CFS_TProxy cfsSrv = iPMResourcePool.borrowCFSProxy();
            try {
                try {
                    servers = (BG_TTree) cfsSrv.Get("Devices/Instances/");
                } catch (Exception e) {
                    // A failed device read leaves servers null so no devices are loaded.
                }
                proofServers = (Vector) cfsSrv.Get(ProofServersPath);
            } catch (Exception e) {
                // Reached when the ProofServers read fails. Only the ProofServers entry is
                // created, as an empty list.
                cfsSrv.BranchAt(ProofServersPath);
                cfsSrv.SetAt(ProofServersPath, new Vector());
            } finally {
                iPMResourcePool.returnCFSProxy(cfsSrv);
            }
            /////////////////////
            // Initialize Devices
            /////////////////////
            PM_TDevice device = null;
            if (servers != null) {
                String[] names = servers.GetChildrenList();
                for (int s = 0; s < names.length; s++) {
                    String name = names[s];
                    BG_TTree info = servers.GetChild(name);

                    // Entries of any other class are skipped, so CFS can hold non-imaging devices
                    // alongside these.
                    String deviceClass = (String) info.GetDataOfChild("Class");
                    if (deviceClass.equalsIgnoreCase("ImagingAE") || deviceClass.equalsIgnoreCase("ImagingDFE")) {
                        try {
                            // updateCFS is false because the entry already exists in CFS. If a
                            // device of that name is already in the list, addDevice returns that
                            // device instead of creating another.
                            device = addDevice(name, (String) info.GetDataOfChild("Queue"), deviceClass, false);

                            String host = (String) info.GetDataOfChild("Host");
                            // A stored host of localhost is replaced by the real host name before
                            // it is registered with the watchdog and used for the connection.
                            host = getHostName(host);
                            addToPixelMachineWatchDogServer(host);

                            Integer port = (Integer) info.GetDataOfChild("Port");
                            PM_TConnection pm = device.setPixelMachine(host, port, false);

                            // apply the configuration stored in CFS
                            PM_TConfiguration iCFSconfig;
                            // getConfiguration(device) returns null unless NumberOfWorkers,
                            // AffinityMask and RasterCacheSize are all stored. A device without
                            // saved settings therefore keeps whatever its engine is running.
                            iCFSconfig = getConfiguration(device);
                            if (iCFSconfig != null && iCFSconfig.hasStaticConfiguration()) {
                                // configurePixelMachine may restart the engine, and it throws when
                                // the new settings are not confirmed. That sends this device into
                                // the catch below, which deletes its CFS entry.
                                configurePixelMachine(pm, iCFSconfig);
                            }

                            sLogger.debug("Adding Imaging Engine Device " + name + " with host: " + host + " and port: " + port);
                        } catch (Exception e) {
                            // Any exception in this device's setup leads here, for example a
                            // Queue, Host or Port value of the wrong type or a configuration the
                            // engine did not confirm. The whole Devices/Instances entry for the
                            // device is then deleted from CFS.
                            e.printStackTrace(); // remove corrupt device if possible
                            cfsSrv = iPMResourcePool.borrowCFSProxy();
                            try {
                                cfsSrv.Delete("Devices/Instances/" + name);
                                sLogger.warn("Corrupt device " + name + " was removed from CFS");
                            } finally {
                                iPMResourcePool.returnCFSProxy(cfsSrv);
                            }
                        }
                    }
                }
            }
            ///////////////////////
            // Initialize ProofServers
            ///////////////////////
            if (proofServers != null) {
                // Proof servers are copied as stored, without the upper-casing and duplicate check
                // that addProofServer applies.
                for (Iterator<String> iter = proofServers.iterator(); iter.hasNext();) {
                    iProofServers.add(iter.next());
                }
            }
        } finally {
            iLock.writeLock().unlock();
        }
    }

    /**
     * Submits one JDF to the given engine connection and records the job. The job ID is the task
     * ID, with _simSeq appended when simSeq is positive: rid T7 with simSeq 2 gives T7_2. The
     * engine writes its return JDF into Imaging/ReturnJdf under the automation engine temp folder,
     * named like the submitted file, and finish later reads it from there. Any failure, such as a
     * stopped engine, zero workers or a missing queue ID, is printed, and the method returns the
     * empty string.
     */
    private String submit(PM_TConnection pm, String deviceName, String jdf, String rid, int onPriority, int mattePriority, int simSeq,
            boolean forceJumpAll, int exceedingJumpMax, ImagingPostRIPTask postRIPTask) throws Exception {
        String queueId = "";
        FileInputStream pdfStream = null;
        try {
            BG_TURL relative = BG_TURL.LocalToBG_TURL("AutomationEngineTmpFolder");

            String jobId = rid;
            // With simSeq 0 or less, the job ID equals the task ID.
            if (simSeq > 0) {
                jobId = rid + "_" + simSeq;
            }

            // set up the ReturnJDF location
            File returnJDFFolder = null;
            // BG_TURL.toString gives a file: URL. The part after "file:" is used as a local path
            // so the folder can be created before the engine writes to it.
            String returnJDFFolderPath = relative.toString().split("file:")[1] + "/Imaging/ReturnJdf/";
            returnJDFFolder = new File(returnJDFFolderPath);
            if (!returnJDFFolder.exists()) {
                returnJDFFolder.mkdirs();
            }
            File jdfFile = new File(jdf);
            // The engine gets the URL form of the same folder, so both forms point to one
            // location.
            String returnJDF = relative.toString() + "/Imaging/ReturnJdf/" + jdfFile.getName();

            // get Configuration and check if we have something to submit at all
            PM_TConfiguration config = getConfiguration(pm.getHost(), pm.getPort());
            if (config == null) {
                throw new Exception("Submit failed, Imaging Engine is not running");
            }
            // A reachable engine with zero running workers is refused before anything is sent.
            if (config.runningWorkers == 0) {
                throw new Exception("Submit failed, no worker configured");
            }

            String newQueueId = null;
            // With the SubmitMime CFS flag off, the engine receives the JDF path. With the flag
            // on, the file is parsed here and the JDF document itself is sent.
            if (submitMime() == false) {
                // submit the queue by jdf file
                newQueueId = pm.submit(jdf, returnJDF, exceedingJumpMax);
            } else {
                pdfStream = new FileInputStream(jdf);
                newQueueId = pm.submit(new JDFParser().parseStream(pdfStream), returnJDF, exceedingJumpMax);
            }

            sLogger.info("Submitting Jdf:" + jdf + " to:" + pm.getHost() + " entry:" + newQueueId);

            // A job is recorded only when both the task ID and the returned queue ID are
            // non-empty. It is stored with status Busy and the submit time, and this entry is what
            // later maps engine callbacks for the queue ID back to the task.
            if (rid.isEmpty() == false && newQueueId != null && !newQueueId.isEmpty()) {
                long submitTime = System.currentTimeMillis();
                iImagingJobs.add(rid, jobId, newQueueId, jdf, returnJDF, deviceName, pm.getHost(), pm.getPort(), submitTime, "Busy",
                        onPriority, mattePriority, forceJumpAll, postRIPTask);
                queueId = newQueueId;
                // log looks the task up by job ID in the entry just added, so it has to run after
                // iImagingJobs.add.
                log(jobId, "using IE on " + pm.getHost() + " @ port " + pm.getPort() + " running version " + config.version + " build " + config.build);
            } else
                throw new Exception("Submit failed, no queue Id was returned");
        } catch (Throwable eTot) {
            eTot.printStackTrace();
        } finally {
            if (null != pdfStream) {
                try {
                    pdfStream.close();
                } catch (Throwable t) {
                }
            }
        }
        return queueId;
    }

    /**
     * Public entry point for job submission. It finds the device under the read lock and submits
     * to that device's current engine connection. An unknown device, or a device without a
     * connection, is caught like any other failure, so the caller gets the empty string rather
     * than an exception.
     */
    public String submit(String deviceName, String jdf, String rid, int onPriority, int mattePriority, int simSeq, boolean forceJumpAll,
            int exceedingJumpMax, ImagingPostRIPTask postRIPTask) throws Exception {
        String result = "";
        try {
            iLock.readLock().lock();
            PM_TConnection pm = null;
            PM_TDevice device = getDevice(deviceName);
            if (device != null)
                pm = device.getPixelMachine();
            if (pm != null) {
                result = submit(pm, deviceName, jdf, rid, onPriority, mattePriority, simSeq, forceJumpAll, exceedingJumpMax, postRIPTask);
            } else {
                throw new Exception("Cannot find Imaging Engine.");
            }
        } catch (Throwable eTot) {
            eTot.printStackTrace();
        } finally {
            iLock.readLock().unlock();
        }
        return result;
    }

    /**
     * Aborts every recorded job of the given task, matching the task ID without regard to case. A
     * job is aborted only when its device still points at the host and port recorded at submit
     * time. Jobs whose device has since been moved to another engine are therefore not aborted.
     */
    public void abortTask(String taskId) {
        try {
            iLock.readLock().lock();
            PM_TDevice device;
            for(ImagingJob job : iImagingJobs)
            {   
                if(job.iTaskId.equalsIgnoreCase(taskId))
                {
                    device = getDevice(job.iDevice);
                    if (device != null)
                    {
                        PM_TConnection pm = device.getPixelMachine();
                        if(pm.getHost().equals(job.iHost) && pm.getPort() == job.iPort)
                        {
                            pm.abortQueueEntry(job.iQueueId);
                        }
                    }
                }
            }            
        }
        finally {
            iLock.readLock().unlock();
        }
        
    }

    /**
     * Adds a device under the write lock, or returns the existing device when the name is already
     * known; in that case CFS entries are not written. With updateCFS, the device gets
     * Devices/Instances branches for Queue and Class and an engine connection with an empty host
     * on port 8020. Whether or not the device is new, the task manager queue named by queue is
     * made to exist with a RunLimit. Exceptions are logged, and a device created before the
     * failure is still returned.
     */
    public PM_TDevice addDevice(String name, String queue, String deviceClass, boolean updateCFS) {
        PM_TDevice newDevice = null;
        // The proxy is borrowed before the lock is taken and returned after the lock is released,
        // both in the finally block.
        CFS_TProxy cfsSrv = iPMResourcePool.borrowCFSProxy();
        try {
            iLock.writeLock().lock();
            newDevice = getDevice(name);
            if (newDevice == null) {
                // A device is wired to the web interface when one was started, and otherwise to
                // the signal handler set by initializeCommunication.
                if (iJmfWebInterface != null) {
                    newDevice = new PM_TDevice(name, queue, deviceClass, iJmfWebInterface, iPMResourcePool);
                } else {
                    newDevice = new PM_TDevice(name, queue, deviceClass, iSignaller, iPMResourcePool);
                }
                iDevices.addElement(newDevice);
            } else {
                updateCFS = false;
            }

            if (updateCFS) {
                // Get throws when a path is missing, and that is how each branch is created only
                // when it is absent.
                try {
                    cfsSrv.Get("Devices/Instances/");
                } catch (Exception e) {
                    cfsSrv.BranchAt("Devices/Instances");
                }
                String path = "Devices/Instances/" + newDevice.getName();
                try {
                    cfsSrv.Get(path);
                } catch (Exception e) {
                    cfsSrv.BranchAt(path);
                }
                sLogger.info("Adding device to CFS:" + name + " queue:" + queue);
                cfsSrv.BranchAt(path + "/" + "Queue");
                cfsSrv.SetAt(path + "/" + "Queue", newDevice.getQueue());
                cfsSrv.BranchAt(path + "/" + "Class");
                cfsSrv.SetAt(path + "/" + "Class", deviceClass);
                newDevice.setPixelMachine("", Integer.valueOf(8020), true);
            }
            // With the same name passed as old and new queue, nothing is deleted. The queue entry
            // is written only when it is missing or has no RunLimit.
            checkQueueForDevice(cfsSrv, queue, queue);
        } catch (Exception e1) {
            sLogger.warn("Unable to add new Imaging device due to following exception: " + e1);
        } finally {
            iLock.writeLock().unlock();
            iPMResourcePool.returnCFSProxy(cfsSrv);
        }
        return newDevice;
    }

    /**
     * Renames a device, changes its queue, or both, in memory and in CFS. Before any change it
     * scans every stored device. A new name equal to an existing entry whose class is not
     * ImagingAE is rejected, and a new queue equal to any other stored queue is rejected. An empty
     * new name or new queue leaves that part unchanged. In CFS the whole device subtree is read,
     * deleted and written again under the new name, with its Queue child replaced when the queue
     * changed.
     */
    public void renameDevice(String deviceName, String newDeviceName, String newQueue) throws Exception {
        boolean deviceNameChanged = false;
        boolean deviceQueueChanged = false;
        CFS_TProxy cfsSrv = iPMResourcePool.borrowCFSProxy();
        // Local marker exceptions thrown from the scan below and turned into readable messages by
        // the catch clauses at the end.
        class conflictDeviceException extends Exception {
        }
        class conflictQueueException extends Exception {
        }
        try {
            BG_TTree servers = (BG_TTree) cfsSrv.Get("Devices/Instances/");
            if (servers != null) {
                String[] list = servers.GetChildrenList();
                for (String name : list) {
                    if (name.equalsIgnoreCase(newDeviceName) && !((String) cfsSrv.Get("Devices/Instances/" + name + "/" + "Class")).equalsIgnoreCase("ImagingAE")) {
                        throw new conflictDeviceException();
                    } else {
                        if (newQueue.equalsIgnoreCase((String) cfsSrv.Get("Devices/Instances/" + name + "/" + "Queue"))) {
                            throw new conflictQueueException();
                        }
                    }
                }
            }
            PM_TDevice device = getDevice(deviceName);
            if (device != null) {
                if (!StringUtils.isEmpty(newDeviceName)) {
                    if (!deviceName.equals(newDeviceName)) {
                        device.setName(newDeviceName);
                        deviceNameChanged = true;
                    }
                }
                String oldQueueName = device.getQueue();
                if (!StringUtils.isEmpty(newQueue)) {
                    if (!oldQueueName.equals(newQueue)) {
                        device.setQueue(newQueue);
                        // The old task manager queue is deleted and the new one written with a
                        // RunLimit, after which a task manager reconfigure is started.
                        checkQueueForDevice(cfsSrv, oldQueueName, newQueue);
                        deviceQueueChanged = true;
                    }
                }
                if (deviceNameChanged || deviceQueueChanged) {

                    Object _Tmp = cfsSrv.Get("Devices/Instances/" + deviceName);
                    // Only a subtree entry is rewritten. A device whose CFS entry is not a
                    // BG_TTree gets the in-memory change only.
                    if (_Tmp instanceof BG_TTree) {

                        BG_TTree tDevice = (BG_TTree) _Tmp;
                        // The entry is deleted before it is set again, so after a name change the
                        // old path is gone and the subtree sits at the new one.
                        cfsSrv.Delete("Devices/Instances/" + deviceName);

                        if (deviceQueueChanged) {
                            tDevice.Remove("Queue");
                            tDevice.Add("Queue", new BG_TTree(newQueue));
                        }
                        if (deviceNameChanged) {
                            cfsSrv.SetAt("Devices/Instances/" + newDeviceName, tDevice);
                        } else {
                            cfsSrv.SetAt("Devices/Instances/" + deviceName, tDevice);
                        }
                    }

                }
            }
        } catch (conflictDeviceException e) {
            throw new Exception("Cannot rename device to an existing device");
        } catch (conflictQueueException e) {
            throw new Exception("Cannot rename queue to an existing queue");
        } catch (Exception e1) {
            sLogger.warn("Unable to rename the Imaging device due to following exception: " + e1);
            throw e1;
        } finally {
            iPMResourcePool.returnCFSProxy(cfsSrv);
        }
    }

    /**
     * Opens a new connection through the shared web interface and asks the engine at host and port
     * for its status.
     */
    public String getStatus(String host, Integer port) throws Exception {
        PM_TConnection pm = new PM_TConnection(iJmfWebInterface);
        pm.connect(host, port);
        return pm.getStatus();
    }

    /**
     * Decides whether the engine at host and port may be used with this server. An engine in VDP
     * mode is always accepted. Otherwise its version must equal the server version, ignoring case,
     * or be 16.0.2 with a build number below 1000. For example, version 16.0.2 with build 950
     * passes, while build 1200 fails unless the server version is also 16.0.2. The build string
     * must parse as an integer.
     */
    public Boolean isCompatibleVersion(String host, Integer port) throws Exception {
        Boolean result = false;
        PM_TConnection pm = new PM_TConnection(iJmfWebInterface);
        pm.connect(host, port);
        PM_TConfiguration config = getConfiguration(host, port);
        if (config.mode.equalsIgnoreCase("VDP")) {
            result = true;
        } else {
            sLogger.info("Version for Server " + iServerName + " : " + iServerVersion);
            String version = config.version;
            int buildNumber = Integer.valueOf(config.build);
            String mode = config.mode;
            String model = config.model;
            String arch = config.architecture;
            sLogger.info("Imaging Engine at host " + host + " using port " + String.valueOf(port));
            sLogger.info("Version: " + version + " Buildnumber: " + String.valueOf(buildNumber));
            sLogger.info("Mode: " + mode + " Model: " + model + " Architecture: " + arch);
            sLogger.info("Available licenses: " + String.valueOf(config.numberOfAvailableLicenses));
            if (StringUtils.equalsIgnoreCase(version, iServerVersion)) {
                result = true;
            } else if (StringUtils.equalsIgnoreCase(version, "16.0.2") && buildNumber < 1000) {
                result = true;
            } else {
                sLogger.warn("invalid Imaging Engine version : " + version + " Server version : " + iServerVersion);
            }
        }
        return result;
    }

    /**
     * Each call opens a new connection and returns whatever configuration connect reports. Callers
     * treat a null result as an engine that cannot be reached.
     */
    public PM_TConfiguration getConfiguration(String host, Integer port) throws Exception {
        PM_TConnection pm = new PM_TConnection(iJmfWebInterface);
        PM_TConfiguration config = pm.connect(host, port);
        return config;
    }

    /**
     * Public form that always writes the new device to CFS.
     */
    public void addDevice(String deviceName, String queue, String deviceClass) throws Exception {
        addDevice(deviceName, queue, deviceClass, true);
    }

    /**
     * Removes a device under the write lock. It deletes the device's task manager queue and starts
     * a reconfigure, deletes its CFS entry if present, drops it from iDevices and finally
     * unregisters its host from the watchdog. Failures in the CFS part are only logged, so the
     * in-memory removal still happens.
     */
    public void removeDevice(String deviceName) throws Exception {
        CFS_TProxy cfsSrv = iPMResourcePool.borrowCFSProxy();
        try {
            iLock.writeLock().lock();
            PM_TDevice device = getDevice(deviceName);
            String host = "";
            try {
                checkQueueForDevice(cfsSrv, device.getQueue(), null);
                String path = "Devices/Instances/" + deviceName;
                try {
                    cfsSrv.Get(path);
                    cfsSrv.Delete(path);
                } catch (Exception e) {
                    sLogger.warn("Device was not found in CFS so it is already removed manually");
                }

            } catch (Exception e) {
                sLogger.warn("Removing the device failed due to following error: " + e);
            }
            // The host is read before the device leaves iDevices, because the device object is the
            // only place it is held here.
            host = device.getPixelMachine().getHost();
            PM_TDevice pixelmachine;
            // Removal from the list must come before removeFromPixelMachineWatchDogServer, which
            // keeps a host registered while any listed device still uses it. If this device were
            // still in the list, it would block the removal of its own host.
            for (int i = 0; i < iDevices.size(); i++) {
                pixelmachine = iDevices.get(i);
                if (pixelmachine.getName().equalsIgnoreCase(deviceName)) {
                    iDevices.removeElement(pixelmachine);
                }
            }
            removeFromPixelMachineWatchDogServer(host);
        } finally {
            iLock.writeLock().unlock();
            iPMResourcePool.returnCFSProxy(cfsSrv);
        }
    }

    /**
     * Returns a new vector of device names, which callers can iterate without holding the lock.
     */
    public Vector<String> getDevices() throws Exception {
        Vector<String> result = new Vector<String>(iDevices.size());
        try {
            iLock.readLock().lock();
            for (int i = 0; i < iDevices.size(); i++) {
                result.addElement(iDevices.get(i).getName());
            }
        } finally {
            iLock.readLock().unlock();
        }
        return result;
    }

    /**
     * Returns the device's queue name, or the empty string for an unknown device.
     */
    public String getQueueName(String deviceName) throws Exception {
        String result = "";
        try {
            iLock.readLock().lock();
            PM_TDevice device = getDevice(deviceName);
            if (device != null) {
                result = device.getQueue();
            }
        } finally {
            iLock.readLock().unlock();
        }
        return result;
    }

    /**
     * Points a device at another engine under the write lock. The previous host is unregistered
     * from the watchdog only when it was set and differs from the new host, ignoring case, and
     * even then it stays registered while other devices use it. getHost takes the read lock, which
     * a thread holding the write lock of a ReentrantReadWriteLock may acquire.
     */
    public void setPixelMachine(String deviceName, String host, Integer port, boolean addToPMWS) throws Exception {
        try {
            iLock.writeLock().lock();
            PM_TDevice device = getDevice(deviceName);
            if (device == null) {
                throw new Exception("Cannot find Imaging Engine.");
            }
            String oldhost = getHost(device.getName());
            device.setPixelMachine(host, port);
            if (!StringUtils.isEmpty(oldhost) && oldhost.equalsIgnoreCase(host) == false) {
                removeFromPixelMachineWatchDogServer(oldhost);
            }
            if (addToPMWS) {
                addToPixelMachineWatchDogServer(host);
            }
        } finally {
            iLock.writeLock().unlock();
        }
    }

    /**
     * Searches host for an engine running in the given mode and returns its port. It returns 0
     * when the host has no watchdog proxy or no port matches. Ports default to 8020 through 8039.
     * A CFS PortRange value of the form start/end overrides them: 8100/8103 probes 8100, 8101,
     * 8102 and 8103 in that order and stops at the first engine whose mode matches. A non-empty
     * value without a slash makes substring throw, and the exception leaves the method.
     */
    public int getPixelMachine(String host, String mode) throws Exception {
        int activePort = 0;
        try {
            PMWDS_TProxy proxy = PMWDS_TProxy.getPMWDSProxy(host);
            if (proxy != null) {
                int startPort = 8020;
                int endPort = 8039;

                String portRange = portRange();
                // an empty port range keeps the default ports, otherwise it has the form start/end
                if (!portRange.isEmpty()) {
                    int separator = portRange.indexOf('/');
                    startPort = Integer.parseInt(portRange.substring(0, separator));
                    endPort = Integer.parseInt(portRange.substring(separator + 1));
                }

                // The end check comes after the probe, so the start port is probed even when it is
                // greater than the end port. Each probe goes through isValidImagingEngine, which
                // turns any failure into false.
                for (int port = startPort;; port++) {
                    if (isValidImagingEngine(host, port, mode)) {
                        activePort = port;
                        break;
                    }
                    if (port >= endPort) { // quit loop
                        break;
                    }
                }
            }

        } catch (InterruptedException eNM) {
        }
        return activePort;
    }

    /**
     * Asks the watchdog on host for its end status and returns it; -2 means no proxy was obtained
     * or the call threw. For status 3, 4 or 5 it starts the watchdog thread and polls until the
     * status is non-zero. If that status is -100, it checks again once a second, at most 10 times,
     * and stops with a warning at the first other value. A status still at -100 after the retries
     * is returned as it is.
     */
    public int getAvailability(String host) throws Exception {
        int endStatus = -2;

        try {
            PMWDS_TProxy pm;
            pm = PMWDS_TProxy.getPMWDSProxy(host);
            if (pm != null) {
                endStatus = pm.getEndStatus();
                sLogger.debug("pixelMachineWatchDogServer status for " + host + " : " + endStatus);
                if (endStatus == 3 || endStatus == 4 || endStatus == 5) {
                    pm.StartThread();
                    while (true) {
                        endStatus = pm.getEndStatus();
                        if (endStatus != 0) {
                            break;
                        }
                    }
                    if (endStatus == -100) {
                        for (int retryCount = 0; retryCount < 10; retryCount++) {
                            Thread.sleep(1000);
                            endStatus = pm.getEndStatus();
                            if (endStatus != -100) {
                                sLogger.warn("pixelMachineWatchDogServer could not start the PixelMachine on " + host);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            sLogger.error("Cannot get proxy to pixelMachineWatchDogServer");
            e.printStackTrace();
        }
        return endStatus;
    }

    /**
     * Returns the host of the device's engine connection, or the empty string when the device or
     * the connection is missing.
     */
    public String getHost(String deviceName) throws Exception {
        String result = "";
        try {
            iLock.readLock().lock();
            PM_TDevice device = getDevice(deviceName);
            if (device != null) {
                PM_TConnection pixelmachine = device.getPixelMachine();
                if (pixelmachine != null) {
                    result = pixelmachine.getHost();
                }
            }
        } finally {
            iLock.readLock().unlock();
        }
        return result;
    }

    /**
     * Same lookup as getHost but for the port, with 0 as the default.
     */
    public Integer getPort(String deviceName) throws Exception {
        int result = 0;
        try {
            iLock.readLock().lock();
            PM_TDevice device = getDevice(deviceName);
            if (device != null) {
                PM_TConnection pixelmachine = device.getPixelMachine();
                if (pixelmachine != null) {
                    result = pixelmachine.getPort();
                }
            }
        } finally {
            iLock.readLock().unlock();
        }
        return result;
    }

    /**
     * Applies a new worker count, affinity mask and raster cache size to a device's engine under
     * the write lock. The engine's live configuration is fetched and these three fields are
     * replaced. configurePixelMachine then writes the result and restarts the engine if it
     * differs. Only when that succeeds is the configuration stored in CFS and sent to the engine.
     * An unknown device, or one without a connection, is ignored.
     */
    public void Configure(String deviceName, Integer runningWorkers, BigInteger affinityMask, Integer rasterCacheSize) throws Exception {
        try {
            iLock.writeLock().lock();
            PM_TDevice device = getDevice(deviceName);
            if (device != null) {
                PM_TConnection pixelmachine = device.getPixelMachine();
                if (pixelmachine != null) {
                    // A null result from connect makes the next line throw, so an engine that is
                    // not running fails the call before anything is written.
                    PM_TConfiguration iCFSconfig = pixelmachine.connect(pixelmachine.getHost(), pixelmachine.getPort());
                    iCFSconfig.runningWorkers = runningWorkers;
                    iCFSconfig.affinityMask = affinityMask;
                    iCFSconfig.rasterCacheSize = rasterCacheSize;
                    configurePixelMachine(pixelmachine, iCFSconfig);
                    setConfiguration(device, iCFSconfig);
                    pixelmachine.sendConfiguration(iCFSconfig);
                }
            }
        } finally {
            iLock.writeLock().unlock();
        }
    }

    /**
     * Forwards the limit without saving it to CFS. Only the read lock is taken because the device
     * list is not changed.
     */
    public void SetMaxActiveWorkers(String deviceName, Integer maxActiveWorkers) throws Exception {
        sLogger.info("Set maxActiveWorkers to " + maxActiveWorkers + " for device " + deviceName + " ");
        try {
            iLock.readLock().lock();
            PM_TDevice device = getDevice(deviceName);
            if (device != null) {
                PM_TConnection pixelmachine = device.getPixelMachine();
                if (pixelmachine != null) {
                    pixelmachine.SetMaxActiveWorkers(maxActiveWorkers);
                }
            }
        } finally {
            iLock.readLock().unlock();
        }
    }

    /**
     * Reads WorkerMemory from the device's Config branch in CFS. A missing entry or a failed read
     * gives 0.
     */
    public int getMemory(String deviceName) throws Exception {
        Integer iMemory = 0;

        String path = "Devices/Instances/" + deviceName + "/" + "Config";
        CFS_TProxy cfsSrv = iPMResourcePool.borrowCFSProxy();
        try {
            iMemory = (Integer) cfsSrv.Get(path + "/" + "WorkerMemory");
        } catch (Throwable eTot) {
        } finally {
            iPMResourcePool.returnCFSProxy(cfsSrv);
        }
        return iMemory.intValue();
    }

    /**
     * Stores WorkerMemory, creating the value's branch when needed. Any failure is swallowed.
     */
    public void setMemory(String deviceName, Integer maxMemory) throws Exception {
        String path = "Devices/Instances/" + deviceName + "/" + "Config";
        CFS_TProxy cfsSrv = iPMResourcePool.borrowCFSProxy();
        try {
            setCfsValue(cfsSrv, path + "/" + "WorkerMemory", maxMemory);
        } catch (Throwable e) {
        } finally {
            iPMResourcePool.returnCFSProxy(cfsSrv);
        }
    }

    /**
     * Reads the DotCenteredRosette flag, returning false when it is missing or cannot be read.
     */
    public boolean useDotCenteredRosette(String deviceName) throws Exception {
        boolean result = false;
        String path = "Devices/Instances/" + deviceName + "/" + "Config";
        CFS_TProxy cfsSrv = iPMResourcePool.borrowCFSProxy();
        try {
            result = ((Boolean) cfsSrv.Get(path + "/" + "DotCenteredRosette")).booleanValue();
        } catch (Throwable e) {
        } finally {
            iPMResourcePool.returnCFSProxy(cfsSrv);
        }
        return result;
    }

    /**
     * Makes sure the Config branch exists before the flag is written. Failures are swallowed.
     */
    public void setRosette(String deviceName, boolean dotCentered) throws Exception {
        String path = "Devices/Instances/" + deviceName + "/" + "Config";
        CFS_TProxy cfsSrv = iPMResourcePool.borrowCFSProxy();
        try {
            try {
                cfsSrv.Get(path);
            } catch (Exception e) {
                cfsSrv.BranchAt(path);
            }
            setCfsValue(cfsSrv, path + "/" + "DotCenteredRosette", dotCentered);
        } catch (Throwable e) {
        } finally {
            iPMResourcePool.returnCFSProxy(cfsSrv);
        }
    }

    /**
     * Returns the device's ruling mismatch settings from CFS. RulingMismatchBehavior is always
     * present: it holds the stored string, or Jump when that string cannot be read. In the Jump
     * case the numeric values are not read at all. A null behavior also ends in Jump, because
     * Hashtable.put rejects null and the outer catch takes over. The minimum ruling, maximum
     * ruling and tolerance are added only when stored and positive, so a stored 0 counts as
     * absent, and each unreadable value is skipped on its own.
     */
    public Hashtable<String, Object> getRulingMismatchBehavior(String deviceName) throws Exception {
        String path = "Devices/Instances/" + deviceName + "/" + "Config";
        Hashtable<String, Object> result = new Hashtable<String, Object>();
        CFS_TProxy cfsSrv = iPMResourcePool.borrowCFSProxy();
        try {
            result.put("RulingMismatchBehavior", ((String) cfsSrv.Get(path + "/" + "RulingMismatchBehavior")));
            try {
                Double minRuling = (Double) cfsSrv.Get(path + "/" + "RulingMismatchMinRuling");
                if (minRuling > 0)
                    result.put("RulingMismatchMinRuling", minRuling);
            } catch (Exception e) {
            }
            try {
                Double maxRuling = (Double) cfsSrv.Get(path + "/" + "RulingMismatchMaxRuling");
                if (maxRuling > 0)
                    result.put("RulingMismatchMaxRuling", maxRuling);
            } catch (Exception e) {
            }
            try {
                Double tolerance = (Double) cfsSrv.Get(path + "/" + "RulingMismatchTolerance");
                if (tolerance > 0)
                    result.put("RulingMismatchTolerance", tolerance);
            } catch (Exception e) {
            }
        } catch (Throwable e) {
            result.put("RulingMismatchBehavior", "Jump");
        } finally {
            iPMResourcePool.returnCFSProxy(cfsSrv);
        }
        return result;
    }

    /**
     * Writes settings in the form that getRulingMismatchBehavior returns. The behavior is written
     * as given. Each numeric value is written only if it is a positive Double; otherwise its CFS
     * entry is deleted, so 0 or a missing key clears that setting. Failed deletes of entries that
     * do not exist are ignored.
     */
    public void setRulingMismatchBehavior(String deviceName, Hashtable<String, Object> cfsValues) throws Exception {
        String path = "Devices/Instances/" + deviceName + "/" + "Config";
        CFS_TProxy cfsSrv = iPMResourcePool.borrowCFSProxy();
        try {
            try {
                cfsSrv.Get(path);
            } catch (Exception e) {
                cfsSrv.BranchAt(path);
            }
            setCfsValue(cfsSrv, path + "/" + "RulingMismatchBehavior", cfsValues.get("RulingMismatchBehavior"));

            Object helpObj = cfsValues.get("RulingMismatchMinRuling");
            if (helpObj instanceof Double && ((Double) helpObj).doubleValue() > 0) {
                setCfsValue(cfsSrv, path + "/" + "RulingMismatchMinRuling", helpObj);
            } else {
                try {
                    cfsSrv.Delete(path + "/" + "RulingMismatchMinRuling");
                } catch (Exception e) {
                }
            }
            helpObj = cfsValues.get("RulingMismatchMaxRuling");
            if (helpObj instanceof Double && ((Double) helpObj).doubleValue() > 0) {
                setCfsValue(cfsSrv, path + "/" + "RulingMismatchMaxRuling", helpObj);
            } else {
                try {
                    cfsSrv.Delete(path + "/" + "RulingMismatchMaxRuling");
                } catch (Exception e) {
                }
            }
            helpObj = cfsValues.get("RulingMismatchTolerance");
            if (helpObj instanceof Double && ((Double) helpObj).doubleValue() > 0) {
                setCfsValue(cfsSrv, path + "/" + "RulingMismatchTolerance", helpObj);
            } else {
                try {
                    cfsSrv.Delete(path + "/" + "RulingMismatchTolerance");
                } catch (Exception e) {
                }
            }
        } finally {
            iPMResourcePool.returnCFSProxy(cfsSrv);
        }
    }

    /**
     * Forwarded to the engine connection under the read lock. An unknown device, or one without a
     * connection, is ignored.
     */
    public void start(String deviceName) throws Exception {
        try {
            iLock.readLock().lock();
            PM_TDevice device = getDevice(deviceName);
            if (device != null) {
                PM_TConnection pixelmachine = device.getPixelMachine();
                if (pixelmachine != null) {
                    pixelmachine.start();
                }
            }
        } finally {
            iLock.readLock().unlock();
        }
    }

    /**
     * Counterpart of start, with the same lookup and the same silent handling of unknown devices.
     */
    public void stop(String deviceName) throws Exception {
        try {
            iLock.readLock().lock();
            PM_TDevice device = getDevice(deviceName);
            if (device != null) {
                PM_TConnection pixelmachine = device.getPixelMachine();
                if (pixelmachine != null) {
                    pixelmachine.stop();
                }
            }
        } finally {
            iLock.readLock().unlock();
        }
    }

    /**
     * Sends the JDF straight through the device's connection and returns the engine's answer, or
     * the empty string for an unknown device. Unlike the nine-argument submit, it records nothing
     * in the job list and lets exceptions from the connection propagate.
     */
    public String submit(String deviceName, String jdf, String bstringresult) throws Exception {
        String result = "";
        try {
            iLock.readLock().lock();
            PM_TDevice device = getDevice(deviceName);
            if (device != null) {
                PM_TConnection pixelmachine = device.getPixelMachine();
                if (pixelmachine != null) {
                    result = pixelmachine.submit(jdf);
                }
            }
        } finally {
            iLock.readLock().unlock();
        }
        return result;
    }

    /**
     * Returns the engine's queue entry IDs, or null rather than an empty vector when the device or
     * its connection is missing.
     */
    public Vector<String> getQueueEntries(String deviceName) throws Exception {
        Vector<String> result = null;
        try {
            iLock.readLock().lock();
            PM_TDevice device = getDevice(deviceName);
            if (device != null) {
                PM_TConnection pixelmachine = device.getPixelMachine();
                if (pixelmachine != null) {
                    result = pixelmachine.getQueueEntries();
                    sLogger.debug("getQueueEntries for " + deviceName);
                }
            }
        } finally {
            iLock.readLock().unlock();
        }
        return result;
    }

    /**
     * This method and the queue methods after it share one pattern. Each looks up the device under
     * the read lock, forwards one command to the device's engine connection and returns the
     * answer, usually logging it at debug level. An unknown device or a missing connection gives
     * the empty string, or 0 for getQueueEntryPriority.
     */
    public String getQueueEntryStatus(String deviceName, String queueEntryId) throws Exception {
        String result = "";
        try {
            iLock.readLock().lock();
            PM_TDevice device = getDevice(deviceName);
            if (device != null) {
                PM_TConnection pixelmachine = device.getPixelMachine();
                if (pixelmachine != null) {
                    result = pixelmachine.getQueueEntryStatus(queueEntryId);
                    sLogger.debug("getQueueEntryStatus for " + queueEntryId + " : " + result);
                }
            }
        } finally {
            iLock.readLock().unlock();
        }
        return result;
    }

    public int getQueueEntryPriority(String deviceName, String queueEntryId) throws Exception {
        int result = 0;
        try {
            iLock.readLock().lock();
            PM_TDevice device = getDevice(deviceName);
            if (device != null) {
                PM_TConnection pixelmachine = device.getPixelMachine();
                if (pixelmachine != null) {
                    result = pixelmachine.getQueueEntryPriority(queueEntryId);
                    sLogger.debug("getQueueEntryPriority for " + queueEntryId + " : " + result);
                }
            }
        } finally {
            iLock.readLock().unlock();
        }
        return result;
    }

    public String getQueueEntrySubmitTime(String deviceName, String queueEntryId) throws Exception {
        String result = "";
        try {
            iLock.readLock().lock();
            PM_TDevice device = getDevice(deviceName);
            if (device != null) {
                PM_TConnection pixelmachine = device.getPixelMachine();
                if (pixelmachine != null) {
                    result = pixelmachine.getQueueEntrySubmitTime(queueEntryId);
                    sLogger.debug("getQueueEntrySubmitTime for " + queueEntryId + " : " + result);
                }
            }
        } finally {
            iLock.readLock().unlock();
        }
        return result;
    }

    /**
     * When the engine reports no job ID for the entry, the task ID stored for that queue entry at
     * submit time is returned instead, so entries created by submit can still be tied to their
     * task.
     */
    public String getQueueEntryJobId(String deviceName, String queueEntryId) throws Exception {
        String result = "";
        try {
            iLock.readLock().lock();
            PM_TDevice device = getDevice(deviceName);
            if (device != null) {
                PM_TConnection pixelmachine = device.getPixelMachine();
                if (pixelmachine != null) {
                    result = pixelmachine.getQueueEntryJobId(queueEntryId);
                    if (result == null || result.isEmpty()) // fall back to the locally stored task id
                    {
                        String helpItem = null;
                        if ((helpItem = iImagingJobs.getTaskIdForQueueEntry(queueEntryId)) != null) {
                            result = helpItem;
                        }
                        sLogger.debug("getQueueEntryJobId for " + queueEntryId + " : " + result);
                    }
                }
            }
        } finally {
            iLock.readLock().unlock();
        }
        return result;
    }

    public String holdQueueEntry(String deviceName, String queueEntryId) throws Exception {
        String result = "";
        try {
            iLock.readLock().lock();
            PM_TDevice device = getDevice(deviceName);
            if (device != null) {
                PM_TConnection pixelmachine = device.getPixelMachine();
                if (pixelmachine != null) {
                    result = pixelmachine.holdQueueEntry(queueEntryId);
                    sLogger.debug("holdQueueEntry for " + queueEntryId + " : " + result);
                }
            }
        } finally {
            iLock.readLock().unlock();
        }
        return result;
    }

    public String removeQueueEntry(String deviceName, String queueEntryId) throws Exception {
        String result = "";
        try {
            iLock.readLock().lock();
            PM_TDevice device = getDevice(deviceName);
            if (device != null) {
                PM_TConnection pixelmachine = device.getPixelMachine();
                if (pixelmachine != null) {
                    result = pixelmachine.removeQueueEntry(queueEntryId);
                    sLogger.debug("removeQueueEntry for " + queueEntryId + " : " + result);
                }
            }
        } finally {
            iLock.readLock().unlock();
        }
        return result;
    }
    
    public String abortQueueEntry(String deviceName, String queueEntryId) throws Exception {
        String result = "";
        try {
            iLock.readLock().lock();
            PM_TDevice device = getDevice(deviceName);
            if (device != null) {
                PM_TConnection pixelmachine = device.getPixelMachine();
                if (pixelmachine != null) {
                    result = pixelmachine.abortQueueEntry(queueEntryId);
                    sLogger.debug("abortQueueEntry for " + queueEntryId + " : " + result);
                }
            }
        } finally {
            iLock.readLock().unlock();
        }
        return result;
    }

    public String suspendQueueEntry(String deviceName, String queueEntryId) throws Exception {
        String result = "";
        try {
            iLock.readLock().lock();
            PM_TDevice device = getDevice(deviceName);
            if (device != null) {
                PM_TConnection pixelmachine = device.getPixelMachine();
                if (pixelmachine != null) {
                    result = pixelmachine.suspendQueueEntry(queueEntryId);
                    sLogger.debug("suspendQueueEntry for " + queueEntryId + " : " + result);
                }
            }
        } finally {
            iLock.readLock().unlock();
        }
        return result;
    }

    public String releaseQueueEntry(String deviceName, String queueEntryId) throws Exception {
        String result = "";
        try {
            iLock.readLock().lock();
            PM_TDevice device = getDevice(deviceName);
            if (device != null) {
                PM_TConnection pixelmachine = device.getPixelMachine();
                if (pixelmachine != null) {
                    result = pixelmachine.releaseQueueEntry(queueEntryId);
                    sLogger.debug("releaseQueueEntry for " + queueEntryId + " : " + result);
                }
            }
        } finally {
            iLock.readLock().unlock();
        }
        return result;
    }

    public String setQueueEntryPosition(String deviceName, String queueEntryId, int position) throws Exception {
        String result = "";
        try {
            iLock.readLock().lock();
            PM_TDevice device = getDevice(deviceName);
            if (device != null) {
                PM_TConnection pixelmachine = device.getPixelMachine();
                if (pixelmachine != null) {
                    result = pixelmachine.setQueueEntryPosition(queueEntryId, position);
                    sLogger.debug("setQueueEntryPosition for " + queueEntryId + " : " + result);
                }
            }
        } finally {
            iLock.readLock().unlock();
        }
        return result;
    }

    public String setQueueEntryPriority(String deviceName, String queueEntryId, int priority) throws Exception {
        String result = "";
        try {
            iLock.readLock().lock();
            PM_TDevice device = getDevice(deviceName);
            if (device != null) {
                PM_TConnection pixelmachine = device.getPixelMachine();
                if (pixelmachine != null) {
                    result = pixelmachine.setQueueEntryPriority(queueEntryId, priority);
                    sLogger.debug("setQueueEntryPosition for " + queueEntryId + " : " + result);
                }
            }
        } finally {
            iLock.readLock().unlock();
        }
        return result;
    }

    /**
     * These queue-level commands take no entry ID and forward a single command that covers the
     * device's whole engine queue.
     */
    public String holdQueue(String deviceName) throws Exception {
        String result = "";
        try {
            iLock.readLock().lock();
            PM_TDevice device = getDevice(deviceName);
            if (device != null) {
                PM_TConnection pixelmachine = device.getPixelMachine();
                if (pixelmachine != null) {
                    result = pixelmachine.holdQueue();
                    sLogger.debug("holdQueue for " + deviceName + " : " + result);
                }
            }
        } finally {
            iLock.readLock().unlock();
        }
        return result;
    }

    public String flushQueue(String deviceName) throws Exception {
        String result = "";
        try {
            iLock.readLock().lock();
            PM_TDevice device = getDevice(deviceName);
            if (device != null) {
                PM_TConnection pixelmachine = device.getPixelMachine();
                if (pixelmachine != null) {
                    result = pixelmachine.flushQueue();
                    sLogger.debug("flushQueue for " + deviceName + " : " + result);
                }
            }
        } finally {
            iLock.readLock().unlock();
        }
        return result;
    }

    public String releaseQueue(String deviceName) throws Exception {
        String result = "";
        try {
            iLock.readLock().lock();
            PM_TDevice device = getDevice(deviceName);
            if (device != null) {
                PM_TConnection pixelmachine = device.getPixelMachine();
                if (pixelmachine != null) {
                    result = pixelmachine.releaseQueue();
                    sLogger.debug("releaseQueue for " + deviceName + " : " + result);
                }
            }
        } finally {
            iLock.readLock().unlock();
        }
        return result;
    }

    ////////////////
    // Proof Servers
    ////////////////
    public Vector<String> getProofServers() {
        // Returns proof servers with localhost resolved to the real host name and names
        // upper-cased. An entry that resolves to the same IP address as one already returned is
        // dropped.
        Vector<String> result = new Vector<String>();
        for (Iterator<String> iter = iProofServers.iterator(); iter.hasNext();) {
            String server = iter.next();
            server = getHostName(server);
            server = server.toUpperCase();
            if (exists(server, result) == false) {
                result.add(server);
            }
        }
        return result;
    }

    /**
     * Adds a proof server under its upper-cased host name, with localhost replaced by the real
     * name, unless it resolves to the same address as a known server. The name goes into the
     * in-memory list before CFS is written, and a missing ProofServers entry is started as a new
     * list. true is returned only when the CFS write succeeded. A name that cannot be resolved
     * never counts as known, so it is added.
     */
    public boolean addProofServer(String server) {
        boolean result = false;
        String hostName = getHostName(server);
        hostName = hostName.toUpperCase();
        if (exists(hostName, iProofServers) == false) {
            CFS_TProxy cfsSrv = iPMResourcePool.borrowCFSProxy();
            try {
                iLock.writeLock().lock();
                iProofServers.add(hostName);

                String ProofServersPath = "Servers/PixelMachineServer/ProofServers";
                Vector proofServers = null;
                try {
                    proofServers = (Vector) cfsSrv.Get(ProofServersPath);
                } catch (Exception e) {
                    proofServers = new Vector();
                }
                //Add Proof Server in CFS.
                sLogger.info("Adding Proof Server to CFS:" + server);
                proofServers.add(hostName);
                cfsSrv.SetAt(ProofServersPath, proofServers);
                result = true;
            } catch (Exception e1) {
                sLogger.warn("Unable to add new Imaging device due to following exception: " + e1);
            } finally {
                iLock.writeLock().unlock();
                iPMResourcePool.returnCFSProxy(cfsSrv);
            }
        }
        return result;
    }

    /**
     * Removes the first in-memory entry equal to proofServer, ignoring case, and then removes that
     * stored spelling from the CFS list. Vector.remove compares with equals, so using the stored
     * spelling lets an argument in different case still clear the CFS entry. A name that is not in
     * memory is still removed from CFS when it is stored there in exactly the given spelling.
     */
    public void removeProofServer(String proofServer) throws Exception {
        CFS_TProxy cfsSrv = iPMResourcePool.borrowCFSProxy();
        try {
            iLock.writeLock().lock();
            for (Iterator<String> iter = iProofServers.iterator(); iter.hasNext();) {
                String server = iter.next();
                if (server.equalsIgnoreCase(proofServer)) {
                    iProofServers.remove(server);
                    proofServer = server;
                    break;
                }
            }
            try {
                // Remove Proof Server from CFS.
                String ProofServersPath = "Servers/PixelMachineServer/ProofServers";
                Vector proofServers = (Vector) cfsSrv.Get(ProofServersPath);
                proofServers.remove(proofServer);
                sLogger.info("Removing Proof Server from CFS:" + proofServer);
                cfsSrv.SetAt(ProofServersPath, proofServers);
            } catch (Exception e) {
                sLogger.warn("Removing the device failed due to following error: " + e);
            }
        } finally {
            iLock.writeLock().unlock();
            iPMResourcePool.returnCFSProxy(cfsSrv);
        }
    }

    public Hashtable<String, Object> getProofServerShareInfo(String proofServer) throws Exception {
        Hashtable<String, Object> result = new Hashtable<String, Object>();
        String server = getHostName(proofServer);
        server = server.toUpperCase();
        String Ppath = "file://" + server + "/" + "ProofFolder";
        BG_TURL ProofFolder = new BG_TURL(Ppath);
        String ProofPath = ProofFolder.toString().split("file:")[1];
        result.put("folderName", ProofPath);
        File dir = new File(ProofPath);
        result.put("exists", Boolean.valueOf(dir.exists()));
        result.put("isWritable", Files.isWritable(dir.toPath()));
        return result;
    }

   
    ///////////////
    // MISC
    ///////////////
    
    public void updatePMServer() throws Exception {
        // The device list is cleared before reloading, so readers briefly see no devices. Proof
        // servers are cleared too and loaded again by the reload.
        iDevices.removeAllElements();
        iProofServers.removeAllElements();
        initializeDevicesAndServers();
    }

    /**
     * Maps a level from 0 to 9 onto this class's logger and onto iDebugLevel, which is then set on
     * the related imaging loggers. The two rise in alternating steps: 4 gives INFO here and WARN
     * on the others, and 5 gives INFO on both. 0, or any value outside 1 to 9, gives ERROR here
     * and FATAL on the others. A null level fails on unboxing and is swallowed, leaving every
     * level unchanged.
     */
    public void setDebugLevel(Integer level) {
        try {
            switch (level) {
                case 1:
                    sLogger.setLevel(Level.ERROR);
                    iDebugLevel = Level.ERROR;
                    break;
                case 2:
                    sLogger.setLevel(Level.WARN);
                    iDebugLevel = Level.ERROR;
                    break;
                case 3:
                    sLogger.setLevel(Level.WARN);
                    iDebugLevel = Level.WARN;
                    break;
                case 4:
                    sLogger.setLevel(Level.INFO);
                    iDebugLevel = Level.WARN;
                    break;
                case 5:
                    sLogger.setLevel(Level.INFO);
                    iDebugLevel = Level.INFO;
                    break;
                case 6:
                    sLogger.setLevel(Level.DEBUG);
                    iDebugLevel = Level.INFO;
                    break;
                case 7:
                    sLogger.setLevel(Level.DEBUG);
                    iDebugLevel = Level.DEBUG;
                    break;
                case 8:
                    sLogger.setLevel(Level.ALL);
                    iDebugLevel = Level.DEBUG;
                    break;
                case 9:
                    sLogger.setLevel(Level.ALL);
                    iDebugLevel = Level.ALL;
                    break;
                case 0:
                default:
                    sLogger.setLevel(Level.ERROR);
                    iDebugLevel = Level.FATAL;
                    break;
            }
            // The related loggers are looked up by fixed name strings. log4j creates a logger for
            // any name, so a name that matches no class still gets a level.
            Logger.getLogger("com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TServer").setLevel(iDebugLevel);
            Logger.getLogger("com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TMessenger").setLevel(iDebugLevel);
            Logger.getLogger("com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TConnection").setLevel(iDebugLevel);
            Logger.getLogger("com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TSignalHandler").setLevel(iDebugLevel);
            Logger.getLogger("com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TTaskFactory").setLevel(iDebugLevel);
            Logger.getLogger("com.ralletor.bg.core.lotus.Workflow.Imaging.task.ImagingJobsObserver").setLevel(iDebugLevel);
            Logger.getLogger("com.ralletor.bg.core.lotus.Workflow.Imaging.task.jdf.IE_TJDFReaderForReturnJDF").setLevel(iDebugLevel);
        } catch (Throwable eTot) {
        }
    }

    public Level getDebugLevel() {
        return iDebugLevel;
    }

    /**
     * Reads the requested properties of a file and returns them by field name. Each recognised
     * name calls one IFileInfo getter: NrPages calls getNumberOfPages, DependenciesEx calls
     * getDependencies and Imp.Surfaces calls getSurfacesInfo. An unknown name, a getter that
     * throws, or a null result stores BG_TAnyNull.sInstance, because Hashtable cannot hold null
     * values. Every requested name therefore appears in the result. The file info factory is built
     * on first use from the task wrapper's file system proxy.
     */
    public Hashtable<String, Object> query(BG_TURL file, Vector<String> iFields) throws Exception 
    {
        Hashtable<String, Object> result = new Hashtable<String, Object>();
        
        if (iFileInfoFactory == null) {
            iFileInfoFactory = new FileInfoFactory(TW_TTask.GetFSProxy());
        }
        // getFileInfo runs once per call, before any field is read. A failure there leaves the
        // method, unlike failures of single getters.
        IFileInfo currentFileInfo = iFileInfoFactory.getFileInfo(file);
        for (String fieldName : iFields) {
            Object value = null;
            try {
                if (fieldName.equals("HSize")) {
                    value = currentFileInfo.getHSize();
                } else if (fieldName.equals("VSize")) {
                    value = currentFileInfo.getVSize();
                } else if (fieldName.equals("HScale")) {
                    value = currentFileInfo.getHScale();
                } else if (fieldName.equals("VScale")) {
                    value = currentFileInfo.getVScale();
                } else if (fieldName.equals("LeftMargin")) {
                    value = currentFileInfo.getLeftMargin();
                } else if (fieldName.equals("RightMargin")) {
                    value = currentFileInfo.getRightMargin();
                } else if (fieldName.equals("TopMargin")) {
                    value = currentFileInfo.getTopMargin();
                } else if (fieldName.equals("BottomMargin")) {
                    value = currentFileInfo.getBottomMargin();
                } else if (fieldName.equals("Inks")) {
                    value = currentFileInfo.getInks();
                } else if (fieldName.equals("UsedInks")) {
                    value = currentFileInfo.getUsedInks();
                } else if (fieldName.equals("NrPages")) {
                    value = currentFileInfo.getNumberOfPages();
                } else if (fieldName.equals("Pages")) {
                    value = currentFileInfo.getPages();
                } else if (fieldName.equals("DependenciesEx")) {
                    value = currentFileInfo.getDependencies();
                } else if (fieldName.equals("Type")) {
                    value = currentFileInfo.getFileType();
                } else if (fieldName.equals("ScreenReg")) {
                    value = currentFileInfo.getScreenReg();
                } else if (fieldName.equals("IsProxy")) {
                    value = currentFileInfo.isProxy();
                } else if (fieldName.equals("ColorSpace")) {
                    value = currentFileInfo.getColorSpace();
                } else if (fieldName.equals("Imp.Surfaces")) {
                    value = currentFileInfo.getSurfacesInfo();
                }
            } catch (Exception e) {
                value = null;
            }
            if (value == null) {
                value = BG_TAnyNull.sInstance;
            }
            result.put(fieldName, value);
        }
        return result;
    }

    ///////////////////
    // private Methods
    ///////////////////
    private PM_TConfiguration getConfiguration(PM_TDevice device) throws Exception {
        // Builds a device's stored static configuration from NumberOfWorkers, AffinityMask and
        // RasterCacheSize under its CFS Config branch. It returns null when any of them is missing
        // or has an unexpected type. AffinityMask is accepted either as a Long or as the decimal
        // string that setConfiguration writes.
        PM_TConfiguration result = null;
        String path = "Devices/Instances/" + device.getName() + "/" + "Config";
        CFS_TProxy cfsSrv = iPMResourcePool.borrowCFSProxy();
        try {
            result = new PM_TConfiguration();
            result.runningWorkers = (Integer) cfsSrv.Get(path + "/" + "NumberOfWorkers");
            Object newobj = cfsSrv.Get(path + "/" + "AffinityMask");
            if (newobj instanceof Long)
                result.affinityMask = BigInteger.valueOf(((Long) newobj).longValue());
            else
                result.affinityMask = new BigInteger((String) newobj);
            result.rasterCacheSize = ((Integer) cfsSrv.Get(path + "/" + "RasterCacheSize"));
            sLogger.debug("configuration from CFS for " + device.getName());
        } catch (Throwable eTot) {
            sLogger.warn("no configuration (yet) in CFS for " + device.getName());
            result = null;
        } finally {
            iPMResourcePool.returnCFSProxy(cfsSrv);
        }

        return result;
    }

    /**
     * Saves a configuration into the Config branch of every ImagingAE or ImagingDFE entry whose
     * stored host and port match the device's engine, with localhost resolved on both sides.
     * Several devices sharing one engine therefore all receive it. The affinity mask is stored as
     * a decimal string, so BigInteger values beyond the range of long are kept intact.
     */
    private void setConfiguration(PM_TDevice device, PM_TConfiguration config) throws Exception {
        PM_TConnection pixelmachine = device.getPixelMachine();
        String host = getHostName(pixelmachine.getHost());
        int port = pixelmachine.getPort();

        CFS_TProxy cfsSrv = iPMResourcePool.borrowCFSProxy();
        try {
            BG_TTree servers = (BG_TTree) cfsSrv.Get("Devices/Instances/");
            if (servers != null) {
                String[] list = servers.GetChildrenList();
                for (int s = 0; s < list.length; s++) {
                    String deviceClass = (String) cfsSrv.Get("Devices/Instances/" + list[s] + "/" + "Class");
                    if (deviceClass.equalsIgnoreCase("ImagingAE") || deviceClass.equalsIgnoreCase("ImagingDFE")) {
                        String iHost = (String) cfsSrv.Get("Devices/Instances/" + list[s] + "/" + "Host");
                        iHost = getHostName(iHost);
                        Integer intObj = (Integer) cfsSrv.Get("Devices/Instances/" + list[s] + "/" + "Port");
                        if (host.equalsIgnoreCase(getHostName(iHost)) && port == intObj) {
                            String path = "Devices/Instances/" + list[s] + "/" + "Config";
                            try {
                                cfsSrv.Get(path);
                            } catch (Exception e) {
                                cfsSrv.BranchAt(path);
                            }
                            setCfsValue(cfsSrv, path + "/" + "NumberOfWorkers", config.runningWorkers);
                            setCfsValue(cfsSrv, path + "/" + "AffinityMask", config.affinityMask.toString());
                            setCfsValue(cfsSrv, path + "/" + "RasterCacheSize", config.rasterCacheSize);
                        }
                    }
                }

            }
        } finally {
            iPMResourcePool.returnCFSProxy(cfsSrv);
        }
    }

    /**
     * Accepts an engine only when it answers and its mode matches, ignoring case. Connection
     * errors count as not valid.
     */
    private boolean isValidImagingEngine(String host, int port, String mode) {
        boolean result = false;
        PM_TConfiguration config = null;
        try {
            config = getConfiguration(host, port);
        } catch (Exception e) {
        }
        if (config != null && config.mode.equalsIgnoreCase(mode)) {
            result = true;
        }
        return result;
    }

    /**
     * Returns the device list itself, not a copy, so callers see later additions and removals.
     */
    public Vector<PM_TDevice> getRealDevices() {
        return iDevices;
    }

    public String getBasePath() {
        return iBasePath;
    }

    /**
     * Called when the engine finishes a queue entry. It marks the entry Success or Failed and
     * looks up its task. When ImagingJobs reports Success for the task, every return JDF recorded
     * for the task is read and the outputs are merged before finishTask registers them. A Failed
     * status finishes the task as failed. For any other status, and after a Success, the entry's
     * progress is set to 100.
     */
    public void finish(String queueEntryId, boolean normalExit) {

        if (normalExit) {
            iImagingJobs.updateStatus(queueEntryId, "Success");
        } else {
            iImagingJobs.updateStatus(queueEntryId, "Failed");
        }
        String rid = iImagingJobs.getTaskIdForJobId(queueEntryId);
        if (rid != null) {
            String result = iImagingJobs.getStatus(rid);
            sLogger.info("Finishing " + queueEntryId + " with status " + result);
            Hashtable<String, Vector<BG_TURL>> outputs = null;
           
            if (result.equals("Success")) {
                Vector<String> returnJDFFiles = iImagingJobs.getReturnJdf(rid);
                Vector<BG_TURL> temps = new Vector<BG_TURL>();
                File returnJDF = null;
                for (String url : returnJDFFiles) {
                    try {
                        BG_TURL returnJDFURL = BG_TURL.FromString2(url);
                        temps.add(returnJDFURL);
                        returnJDF = new File(returnJDFURL.ToURI());
                        int tries = 0;
                        // Waits once a second, at most 3 times, for the return JDF to appear. Any
                        // exception while reading the file skips only that return JDF.
                        while (!returnJDF.exists() && tries < 3) {
                            Thread.sleep(1000);
                            tries++;
                        }
                        IE_TJDFReaderForReturnJDF reader;
                        reader = new IE_TJDFReaderForReturnJDF(returnJDF);
                        Hashtable<String, Vector<BG_TURL>> outputs2 = reader.getOutputs();
                        // The first reader's table becomes the accumulator, and the tables of
                        // later return JDFs are merged into it.
                        if (outputs == null) {
                            outputs = outputs2;
                        } else {
                            merge(outputs2, outputs);
                        }
                    } catch (Exception e) {
                    }
                }
                finishTask(rid, true, outputs, temps);
            }
            if (result.equals("Failed")) {
                finishTask(rid, false, null, null);
            } else {
                setProgress(queueEntryId, 100);
            }
        }
    }

    /**
     * Appends every vector of outputs2 to outputs in place. With outputs {.tif:[a]} and outputs2
     * {.tif:[b], .view:[c]}, outputs becomes {.tif:[a,b], .view:[c]}. A new key takes over the
     * vector object from outputs2.
     */
    private void merge(Hashtable<String, Vector<BG_TURL>> outputs2, Hashtable<String, Vector<BG_TURL>> outputs) {
        Vector<BG_TURL> tmp = null;
        for (String key : outputs2.keySet()) {
            
            if (outputs.containsKey(key))
            {
                tmp = outputs.get(key);
                tmp.addAll(outputs2.get(key));
                outputs.put(key, tmp);
            }
            else
            {
                outputs.put(key, outputs2.get(key));
            }
        }
    }

    /**
     * Completes a task in the task manager. iFinishingTasks skips a call for a task that is
     * already being finished, and a task whose info already contains Finished is left alone. On a
     * normal exit with outputs, all of the task's jobs must agree on one post-RIP task, and any
     * job with a warning makes the finish a warning. Outputs are registered according to the task
     * type, and return JDFs are registered as temp files. FinishTask gets 1 with a warning, 0
     * without, and 3 on every failure path.
     */
    private void finishTask(String rid, boolean normalExit, Hashtable<String, Vector<BG_TURL>> outputs, Vector<BG_TURL> temps) {
        if (!iFinishingTasks.contains(rid))
        {
            try {
                iFinishingTasks.add(rid);
                Hashtable properties = TW_TTask.GetTaskInfo(rid);
                // task not yet finished
                if (!properties.containsKey("Finished")) {
                    if (normalExit) {
                        if (outputs != null) {
                            boolean warning = false;
                            ImagingPostRIPTask postRIP = null;
                            for(ImagingJob job : iImagingJobs)
                            {
                                if (job.iTaskId.equalsIgnoreCase(rid))
                                {
                                    if(job.iEndInWarning)
                                    {
                                        warning = true;
                                    }
                                    if (job.iPostRIPTask != null)
                                    {
                                        // The first post-RIP task found is kept, and each later
                                        // one is compared with it using equals. An unequal one
                                        // throws, and the outer catch turns that into FinishTask
                                        // code 3.
                                        if(postRIP == null || postRIP.equals(job.iPostRIPTask))
                                        {
                                            postRIP = job.iPostRIPTask;
                                        }
                                        else
                                        {
                                            throw new Exception("different post Rip tasks for the jobs are not yet supported");
                                        }                                        
                                    }
                                }
                            }
                            TM_TProxy tmsrv = iPMResourcePool.borrowTMProxy();
                            try {
                                Vector<BG_TURL> outputList = new Vector<BG_TURL>();

                                for (String key : outputs.keySet()) {
                                    for (Iterator outIter = ((Vector) outputs.get(key)).iterator(); outIter.hasNext();) {
                                        BG_TURL outfile = (BG_TURL) outIter.next();
                                        sLogger.debug("Output" + key + ": " + outfile.toString());
                                        outputList.add(outfile);
                                    }
                                }
                                // An empty output list sets the warning and skips post-RIP
                                // processing and output registration. The task still finishes,
                                // with code 1.
                                if (outputList.isEmpty()) {
                                    sLogger.debug("No Output");
                                    warning = true;
                                } else {
                                    if (warning == true) {
                                        TW_TTask task = new TW_TTask(rid);
                                        task.AddMessage("WARNING", "Imaging.CheckOutput");
                                    }
                                    
                                    // When the post-RIP task executes successfully, the RIP
                                    // outputs are registered as temp files and replaced by the
                                    // post-RIP task's modified list, which may be null.
                                    if(postRIP != null)
                                    {
                                        postRIP.setParentTaskID(rid);
                                        postRIP.setParentTaskOutputs(outputList);
                                        if(postRIP.Execute(tmsrv))
                                        {
                                            for (BG_TURL toDelete : outputList) 
                                            {
                                                tmsrv.RegisterTempFile(rid, toDelete, true);     
                                            }
                                            outputList = postRIP.getModifiedOutputsList();
                                            if(outputList != null)
                                            {
                                                sLogger.debug("Output of the post RIP Task: " + outputList.toString());
                                            }
                                        }
                                    }
                                    // Registration depends on TaskName. HalftoneSeparations puts
                                    // .view files under view and everything else under OK.
                                    // ContoneSeparations puts .svs files under svs and the rest
                                    // under output when the ticket's OutputContextsDefs vector
                                    // contains output, and under OK otherwise. Both proof tasks
                                    // register the task's inputs as its outputs, and any other
                                    // task registers the flat list. The grouped forms use the
                                    // engine outputs, not a post-RIP replacement.
                                    String taskName = (String) properties.get("TaskName");
                                    if (taskName.equals("HalftoneSeparations")) {
                                        tmsrv.RegisterOutputFiles(rid, groupViewFiles(outputs));
                                    } else if (taskName.equals("ContoneSeparations")) {
                                        String context = "OK";
                                        Object ctxDefs = tmsrv.GetTaskTicket(rid).TicketInfo().get("OutputContextsDefs");
                                        if (ctxDefs instanceof Vector && ((Vector) ctxDefs).contains("output")) {
                                            context = "output";
                                        }
                                        tmsrv.RegisterOutputFiles(rid, groupSkipFiles(outputs, context));
                                    } else if (taskName.equals("ProofToDevice") || taskName.equals("ProofToSimpleDevice")) {
                                        tmsrv.RegisterOutputFiles(rid, tmsrv.GetTaskTicket(rid).Inputs());
                                    } else {
                                        if (outputList != null) {
                                            tmsrv.RegisterOutputFiles(rid, outputList);
                                        }
                                    }
                                }
                                // The return JDF URLs collected by finish are registered as temp
                                // files of the task, including when no outputs were found.
                                if (temps != null) {
                                    for (BG_TURL tmp : temps) {
                                        tmsrv.RegisterTempFile(rid, tmp, true);
                                    }
                                }
                                tmsrv.FinishTask(rid, warning ? 1 : 0);
                            } catch (Exception e) {
                                // A failure while registering or finishing through the task
                                // manager proxy ends the task with code 3.
                                TW_TTask.FinishTask(rid, 3);
                            } finally {
                                iPMResourcePool.returnTMProxy(tmsrv);
                            }
                        } else {
                            TW_TTask task = new TW_TTask(rid);
                            task.AddMessage("ERROR", "Imaging.MissingOutput");
                            TW_TTask.FinishTask(rid, 3);
                        }
                    } else {
                        TW_TTask.FinishTask(rid, 3);
                    }
                }
            } catch (Exception e) {
                try {
                    TW_TTask.FinishTask(rid, 3);
                } catch (Exception e2) {
                }
            } finally {
                // Runs on every path, including the already-Finished and failure cases, so the
                // jobs of a task that reaches this point are removed from the job list even when
                // the task failed.
                Vector<String> todel = new Vector<String>();
                for(ImagingJob job : iImagingJobs)
                {
                    if(job.iTaskId.equalsIgnoreCase(rid))
                    {
                        todel.add(job.iJobId);
                    }
                }
                for (int i = 0; i < todel.size(); i++) {
                    iImagingJobs.remove(todel.get(i));
                }
                iFinishingTasks.remove(rid);
            }
        }
    }

    /**
     * setStage, addMessage, setProgress and log each map the given queue entry or job ID to its
     * task through the job list and then act on a TW_TTask for it. Every failure, including an
     * unknown ID, is swallowed.
     */
    public void setStage(String queueEntryId, String name) {
        try {
            String rid = iImagingJobs.getTaskIdForJobId(queueEntryId);
            TW_TTask task = new TW_TTask(rid);
            task.SetStage(name);
        } catch (Exception e) {
        }
    }

    public void setWarning(String jobId) {
        try {
            iImagingJobs.setWarning(jobId);
        } catch (Exception e) {
        }

    }

    /**
     * Splits the message on newlines into separate INFO messages. StringUtils.split treats
     * consecutive separators as one, so "a\n\nb" gives two messages and blank lines are dropped.
     */
    public void addMessage(String queueEntryId, String msg) {
        try {
            String rid = iImagingJobs.getTaskIdForJobId(queueEntryId);
            TW_TTask task = new TW_TTask(rid);
            String[] lines = StringUtils.split(msg, "\n");
            for (String line : lines)
                task.AddMessage("INFO", line);
        } catch (Exception e) {
        }

    }

    public void addMessage(String queueEntryId, String code, Object[] args) {
        try {
            String rid = iImagingJobs.getTaskIdForJobId(queueEntryId);
            TW_TTask task = new TW_TTask(rid);
            task.AddMessage("INFO", code, args);
        } catch (Exception e) {
        }
    }

    /**
     * Stores this entry's percentage, then sets on the task the progress that ImagingJobs reports
     * for the whole task, rather than this entry's own percentage.
     */
    public void setProgress(String queueEntryId, int percent) {
        try {
            String rid = iImagingJobs.getTaskIdForJobId(queueEntryId);
            iImagingJobs.setProgress(queueEntryId, percent);
            int progress = iImagingJobs.getProgress(rid);
            TW_TTask task = new TW_TTask(rid);
            task.SetProgress(progress);
        } catch (Exception e) {
        }
    }

    /**
     * Empty or null messages are dropped before any lookup. Each logged message gets a trailing
     * newline.
     */
    public void log(String jobId, String msg) {
        if (StringUtils.isEmpty(msg) == false) {
            try {
                String rid = iImagingJobs.getTaskIdForJobId(jobId);
                TW_TTask task = new TW_TTask(rid);
                task.Log(msg + "\n");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Tells the task log to check the engine logs and then attaches them. It takes the most
     * recently modified subdirectory of the engine's log folder and copies every file beneath it,
     * recursively, into the task's temp folder. Each copy is registered as a temp file, and the
     * whole list as report files. A log folder without subdirectories attaches nothing. A missing
     * folder adds a second log message instead.
     */
    public void reportError(String queueEntryId) {
        log(queueEntryId, "Please check the Imaging Engine logfiles.");

        try {
            // get log folder on desired server
            String deviceName = iImagingJobs.getDeviceName(queueEntryId);
            File logDir = getLogFolder(deviceName);
            String dir_names[] = logDir.list();

            // append all logfiles from the last directory
            File fMostRecent = null;
            for (String fName : dir_names) {
                File f = new File(logDir, fName);
                if (f.isDirectory()) {
                    if (fMostRecent == null || f.lastModified() > fMostRecent.lastModified())
                        fMostRecent = f;
                }
            }
            TM_TProxy tmsrv = null;
            if (fMostRecent != null) {
                tmsrv = iPMResourcePool.borrowTMProxy();
                try {
                    BG_TURL url;
                    String rid = iImagingJobs.getTaskIdForJobId(queueEntryId);
                    Vector<BG_TURL> urlList = new Vector<BG_TURL>();
                    // A null extension filter makes listFiles return files of every type, and true
                    // makes it descend into subdirectories.
                    Collection<File> files = FileUtils.listFiles(fMostRecent, null, true);
                    String destinationFolder = ImagingUtils.getAutomationEngineTempFolder(rid);

                    for (File file : files) {
                        url = BG_TURL.FromURI(file.toURI());
                        url = ImagingUtils.copyFile(url, destinationFolder);
                        tmsrv.RegisterTempFile(rid, url, true);
                        urlList.add(url);
                    }
                    tmsrv.RegisterReportFiles(rid, urlList);
                } finally {
                    iPMResourcePool.returnTMProxy(tmsrv);
                }

            }

        } catch (FileNotFoundException e1) {
            log(queueEntryId, "Cannot find Imaging Engine LogFiles.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ////////
    // Helpers
    ///////

    private File getLogFolder(String deviceName) throws FileNotFoundException {
        File logFolder = null;
        String absoluteFolder = "";
        try {
            PM_TDevice device = getDevice(deviceName);
            PM_TConnection connection = device.getPixelMachine();
            PM_TConfiguration config = getConfiguration(connection.getHost(), connection.getPort());
            String version = config.version;
            int i = version.lastIndexOf(".", version.length());
            String versionLogfiles = version.substring(0, i) + version.substring(i + 2, version.length());
            versionLogfiles = StringUtils.replace(versionLogfiles, ".", "");

            String fixedHostName = connection.getHost();
            absoluteFolder = "file://" + fixedHostName + "/" + "IE_LOGGING_V" + versionLogfiles;
            BG_TURL relative = BG_TURL.FromString2(absoluteFolder);
            logFolder = new File(relative.ToURI());
        } catch (BG_EHRSyntaxError uriEx) {
            throw new FileNotFoundException("file://" + absoluteFolder);
        } catch (Exception e) {
            throw new FileNotFoundException(absoluteFolder);
        }

        if (!logFolder.exists()) {
            throw new FileNotFoundException(absoluteFolder);
        }
        return logFolder;
    }

    /**
     * Linear search by name, ignoring case, that returns the first match or null. It takes no lock
     * itself.
     */
    private PM_TDevice getDevice(String deviceName) {
        for (int i = 0; i < iDevices.size(); i++) {
            PM_TDevice device = iDevices.get(i);
            if (device.getName().equalsIgnoreCase(deviceName)) {
                return iDevices.get(i);
            }
        }
        return null;
    }

    /**
     * Keeps the task manager's queue configuration in step with device queues, and returns the
     * reconfigure thread it started, or null when nothing was written. With a null new name, the
     * old queue is deleted and a reconfigure starts. Otherwise an old queue with a different name
     * is deleted, and the new queue is written with RunLimit 2 when the name changed, the queue is
     * missing, or it has no RunLimit. For example, old Q1 and new Q2 delete Q1 and write Q2 with
     * RunLimit 2.
     */
    private Thread checkQueueForDevice(CFS_TProxy cfsSrv, String oldQueueName, String newQueueName) throws Exception {
        Thread reconfThread = null;
        if (newQueueName == null && oldQueueName != null) // a device gets removed
        {
            String paths = "Servers/TaskManager/Queues/" + oldQueueName;
            try {
                cfsSrv.Delete(paths);
            } catch (Exception e) {
            }
            reconfThread = TMReconfigure();
        } else {
            boolean writeToCFS = false;
            if (oldQueueName != null && !oldQueueName.equals(newQueueName)) {
                String paths = "Servers/TaskManager/Queues/" + oldQueueName;
                writeToCFS = true;
                try {
                    cfsSrv.Delete(paths);
                } catch (Exception e) {
                }
            }

            BG_TTree runlimit = null;
            String paths = "Servers/TaskManager/Queues/" + newQueueName;
            try {
                runlimit = (BG_TTree) cfsSrv.Get(paths);
            } catch (Exception e) {
            }

            // An existing queue that already has a RunLimit and was not renamed is left as it is,
            // and no reconfigure is started.
            if (runlimit != null) {
                if (runlimit.GetDataOfChild("RunLimit") == null)
                    writeToCFS = true;
            } else {
                writeToCFS = true;
            }

            if (writeToCFS) // a device gets added
            {
                // queue does not exist yet so add it.
                if (runlimit == null) {
                    runlimit = new BG_TTree(1);
                }
                // Each SetAt is preceded by BranchAt so the path exists before the value is set,
                // the same pattern that setCfsValue uses.
                cfsSrv.BranchAt(paths);
                cfsSrv.SetAt(paths, runlimit);
                paths += "/RunLimit";
                cfsSrv.BranchAt(paths);
                cfsSrv.SetAt(paths, new BG_TUInt32(2L));
                reconfThread = TMReconfigure();
            }
        }
        return reconfThread;
    }
    
    /**
     * Each flag getter below reads one value under /Resources/Tasks/Imaging through the task
     * wrapper's CFS proxy. When the value is missing or has another type, it falls back to a fixed
     * default: false for KeepReturnJdfFiles, SubmitMime, SupportRushJobs and ScreenRegistration,
     * and true for RasterCache and OptimizePreprocessing.
     */
    protected boolean keepReturnJDFFiles(){
        boolean returnValue = false;
        
        try {
            CFS_TProxy proxy = TW_TTask.GetCFSProxy();
            returnValue = ((Boolean)proxy.Get("/Resources/Tasks/Imaging/KeepReturnJdfFiles")).booleanValue();            
        } catch (Exception e) {}
                
        return returnValue;
    }
    
    protected boolean submitMime(){
        boolean returnValue = false;
        
        try {
            CFS_TProxy proxy = TW_TTask.GetCFSProxy();
            returnValue = ((Boolean)proxy.Get("/Resources/Tasks/Imaging/SubmitMime")).booleanValue();            
        } catch (Exception e) {}
                
        return returnValue;
    }
    
    /**
     * An ImagingDFE model turns support on only as the default. A stored SupportRushJobs value,
     * true or false, overrides the model.
     */
    protected boolean supportRushJobs(String model){
        boolean returnValue = false;
        
        if (model.equalsIgnoreCase("ImagingDFE"))
            returnValue = true;

        try {            
            CFS_TProxy proxy = TW_TTask.GetCFSProxy();
            returnValue = ((Boolean)proxy.Get("/Resources/Tasks/Imaging/SupportRushJobs")).booleanValue();
        } catch (Exception e) {}
                
        return returnValue;
    }
    
    protected boolean rasterCache(){
        boolean returnValue = true;
        
        try {            
            CFS_TProxy proxy = TW_TTask.GetCFSProxy();
            returnValue = ((Boolean)proxy.Get("/Resources/Tasks/Imaging/RasterCache")).booleanValue();            
        } catch (Exception e) {}
                
        return returnValue;
    }
    
    public boolean optimizePreprocessing(){
        boolean returnValue = true;
        
        try {
            CFS_TProxy proxy = TW_TTask.GetCFSProxy();
            returnValue = ((Boolean)proxy.Get("/Resources/Tasks/Imaging/OptimizePreprocessing")).booleanValue();
        } catch (Exception e) {}
                
        return returnValue;
    }
    
    public boolean supportScreenRegister(){
        boolean returnValue = false;
        
        try {
            CFS_TProxy proxy = TW_TTask.GetCFSProxy();
            returnValue = ((Boolean)proxy.Get("/Resources/Tasks/Imaging/ScreenRegistration")).booleanValue();
        } catch (Exception e) {}
                
        return returnValue;
    }
    
    //call to get the port range from the cfs, default is empty
    protected String portRange(){
        // The value has the form start/end that getPixelMachine parses. It is also passed to the
        // watchdog as portRange when configuration files are written.
        String returnValue = "";
        
        try {            
            CFS_TProxy proxy = TW_TTask.GetCFSProxy();
            returnValue = (String)proxy.Get("/Resources/Tasks/Imaging/PortRange");            
        } catch (Exception e) {}
                
        return returnValue;
    }
    
    // call to get the pixemachines model from the cfs, default model is DRIP
    protected String pixelMachineModel(){
        // Returns DRIP when no PixelMachineModel value is stored.
        String returnValue = "DRIP";
        
        try {            
            CFS_TProxy proxy = TW_TTask.GetCFSProxy();
            returnValue = (String)proxy.Get("/Resources/Tasks/Imaging/PixelMachineModel");            
        } catch (Exception e) {}
                
        return returnValue;
    }
    
    //call to get the pixelmachines output override from the cfs, default is empty
    protected String pixelMachineOutput(){
        // Passed to the watchdog as outputOverride by createConfigurationFiles. Empty when no
        // value is stored.
        String returnValue = "";
        
        try {            
            CFS_TProxy proxy = TW_TTask.GetCFSProxy();
            returnValue = (String)proxy.Get("/Resources/Tasks/Imaging/Output");            
        } catch (Exception e) {}
                
        return returnValue;
    }

    /**
     * Starts a thread that asks the task manager to reconfigure, and returns the thread without
     * waiting for it. Synchronizing on the local class object makes overlapping reconfigure
     * threads run one after another, each with its own borrowed proxy. Failures are only printed.
     */
    private Thread TMReconfigure() throws Exception {
        class TMReconfigurer implements Runnable 
        {

            public void run() {
                Thread.yield();
                
                synchronized (TMReconfigurer.class) {
                    TM_TProxy tmsrv = iPMResourcePool.borrowTMProxy();
                    try {
                        tmsrv.Reconfigure();

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        iPMResourcePool.returnTMProxy(tmsrv);
                    }
                }
            }
        }
        ;

        Thread thread = new Thread(new TMReconfigurer());
        thread.start();
        return thread;
    }

    /**
     * Pushes a configuration to the engine only when it differs from the live one. The watchdog
     * writes new configuration files, the engine is shut down, and the live configuration is then
     * polled until it matches. The wait between polls is 1000 ms plus 500 ms per worker, so 4
     * workers wait 3000 ms, for at most 100 polls. If no match is seen, an exception reports that
     * the old configuration is in use. The old configuration files are written back only when the
     * engine no longer answers. An engine that does not answer at the start is left untouched.
     */
    private void configurePixelMachine(PM_TConnection pixelmachine, PM_TConfiguration config) throws Exception {
        boolean confirmed = false;
        PM_TConfiguration iConfig = getConfiguration(pixelmachine.getHost(), pixelmachine.getPort());
        if (iConfig != null && iConfig.isIdentical(config, true, false) == false) {
            PM_TConfiguration restartedConfig = null;
            // save config to file
            createConfigurationFiles(pixelmachine, config);
            // restart PixelMachine so it picks up the new config
            {
                sLogger.info("Restarting Imaging Engine with host: " + pixelmachine.getHost() + " and port: " + pixelmachine.getPort());
                // Only a shutdown is sent here. The loop below waits for an engine at the same
                // host and port to answer with the new settings.
                pixelmachine.shutdown();
            }
            // get new config
            int sleep = 1000 + config.runningWorkers * 500;
            int cnt = 100;
            while (true) {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                };
                restartedConfig = getConfiguration(pixelmachine.getHost(), pixelmachine.getPort());
                if (restartedConfig != null && restartedConfig.isIdentical(config, true, false)) {
                    confirmed = true;
                    break;
                }
                if (--cnt <= 0)
                    break;
            }
            if (!confirmed) {
                if (restartedConfig == null) { // if Imaging Engine is not available then write back the old config file
                    createConfigurationFiles(pixelmachine, iConfig);
                    sLogger.warn("Cannot configure Imaging Engine with host: " + pixelmachine.getHost() + " and port: " + pixelmachine.getPort());
                }
                throw new Exception("using old configuration");
            }
        }
    }

    /**
     * Sends the configuration to the watchdog on the engine's host as string key-value pairs. A
     * worker count of 0 or less is written as 1. rasterCache is included only in VDP mode and
     * comes from the RasterCache CFS flag. The port range and output override also come from CFS.
     * A refusal from the watchdog is logged, not thrown.
     */
    private void createConfigurationFiles(PM_TConnection pixelmachine, PM_TConfiguration config) throws Exception {
        String host = getHostName(pixelmachine.getHost());
        PMWDS_TProxy pm = PMWDS_TProxy.getPMWDSProxy(host);
        Hashtable<String, String> configTable = new Hashtable<String, String>();
        configTable.put("runningWorkers", Integer.toString((config.runningWorkers > 0 ? config.runningWorkers : 1)));
        configTable.put("affinityMask", config.affinityMask.toString());
        // auto resources are only controllable on VDP mode!
        if ("VDP".equals(config.mode)) {
            configTable.put("rasterCache", rasterCache() ? "on" : "off");
        }
        configTable.put("rasterCacheSize", Integer.toString(config.rasterCacheSize));
        configTable.put("port", Integer.toString(pixelmachine.getPort()));

        configTable.put("portRange", portRange());
        configTable.put("outputOverride", pixelMachineOutput());
        if (pm.configure(configTable) == false) {
            sLogger.error("The Imaging Engine on " + host + " cannot be configured");
        }

    }

    private void addToPixelMachineWatchDogServer(String host) {
        host = getHostName(host); // prevent from setting host to 'localhost'
        try {
            PMWDS_TProxy pm = PMWDS_TProxy.getPMWDSProxy(host);
            sLogger.debug("adding PixelMachine on " + host + " to pixelMachineWatchDogServer");
            // This server is registered under its upper-cased host name, which
            // removeFromPixelMachineWatchDogServer uses to unregister it. Exceptions are
            // swallowed.
            if (pm.addConfiguration(iServerName.toUpperCase()) == false) {
                sLogger.error("The Imaging Engine on " + host + " cannot access the server " + iServerName);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Unregisters this server from the watchdog on host unless some device in iDevices still
     * points at the same host, with localhost resolved and case ignored. It returns whether the
     * host was free of other devices. Watchdog exceptions are swallowed, so true does not confirm
     * that the removal succeeded.
     */
    private boolean removeFromPixelMachineWatchDogServer(String host) {
        boolean removeable = true;
        host = getHostName(host); // prevent from setting host to 'localhost'

        // check if host is still in use
        PM_TDevice pixelmachine;
        for (int i = 0; i < iDevices.size(); i++) {
            pixelmachine = iDevices.get(i);
            if (host.equalsIgnoreCase(getHostName(pixelmachine.getPixelMachine().getHost()))) {
                sLogger.debug("could not remove PixelMachine on " + host + " from pixelMachineWatchDogServer because of Imaging Engine Device " + pixelmachine.getName());
                removeable = false;
                break;
            }
        }
        // if not then remove it
        if (removeable) {
            try {
                PMWDS_TProxy pm = PMWDS_TProxy.getPMWDSProxy(host);
                sLogger.debug("removing PixelMachine on " + host + " from pixelMachineWatchDogServer");
                pm.removeConfiguration(iServerName.toUpperCase());
            } catch (Exception e) {
            }
        }

        return removeable;
    }

    /**
     * Replaces localhost, in any case, with this machine's host name, so that stored and compared
     * names match. Any other value, and any failure, returns the input unchanged.
     */
    private String getHostName(String host) {
        String result = host;
        try {
            if (host.equalsIgnoreCase("localhost")) {
                result = InetAddress.getLocalHost().getHostName();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Compares by resolved IP address rather than by name, so two names that resolve to the same
     * address count as one server. An argument that cannot be resolved is never found, and a list
     * entry that cannot be resolved never matches.
     */
    private boolean exists(String server, Vector<String> servers) {
        boolean result = false;
        try {
            server = InetAddress.getByName(server).getHostAddress();
            for (Iterator<String> iter = servers.iterator(); iter.hasNext();) {
                String host = iter.next();
                host = getHostName(host).toUpperCase();
                String shost = "";
                try {
                    shost = InetAddress.getByName(host).getHostAddress();
                } catch (UnknownHostException e) {
                }

                if (server.equals(shost)) {
                    result = true;
                    break;
                }
            }
        } catch (UnknownHostException e) {
        }
        return result;
    }

    /**
     * Stops the shared web interface on a daemon thread and returns at once, so the caller does
     * not wait for the stop, and the JVM does not wait for that thread when it exits.
     */
    public static void callForShutdown() {
        class shutdownThread extends Thread {

            public shutdownThread() {
                setDaemon(true);
            }

            public void run() {
                iJmfWebInterface.Stop();
            }
        }
        ;
        shutdownThread stopper = new shutdownThread();
        stopper.start();
    }

    /**
     * Regroups outputs for registration. The .view key moves to view, and all other vectors are
     * concatenated under OK in Hashtable key order. For {.tif:[a], .view:[v], .cpc:[b]} the result
     * holds view:[v] and OK with a and b. OK is always present, possibly empty.
     */
    private Hashtable<String, Vector<BG_TURL>> groupViewFiles(Hashtable<String, Vector<BG_TURL>> oldOutput) {
        Hashtable<String, Vector<BG_TURL>> newOutput = new Hashtable<String, Vector<BG_TURL>>();
        Vector<BG_TURL> newVector = new Vector<BG_TURL>();
        Vector<BG_TURL> oldVector;
        for (String key : oldOutput.keySet()) {
            oldVector = oldOutput.get(key);
            if (key.equals(".view")) {
                newOutput.put("view", oldVector);
            } else {
                newVector.addAll(oldVector);
            }
        }
        newOutput.put("OK", newVector);
        return newOutput;
    }

    /**
     * Same regrouping as groupViewFiles, with .svs moved to svs and every other file placed under
     * the given context, which finishTask sets to OK or output.
     */
    private Hashtable<String, Vector<BG_TURL>> groupSkipFiles(Hashtable<String, Vector<BG_TURL>> oldOutput, String context) {
        Hashtable<String, Vector<BG_TURL>> newOutput = new Hashtable<String, Vector<BG_TURL>>();
        Vector<BG_TURL> newVector = new Vector<BG_TURL>();
        Vector<BG_TURL> oldVector;
        for (String key : oldOutput.keySet()) {
            oldVector = oldOutput.get(key);
            if (key.equals(".svs")) {
                newOutput.put("svs", oldVector);
            } else {
                newVector.addAll(oldVector);
            }
        }
        newOutput.put(context, newVector);
        return newOutput;
    }

    /**
     * Creates the path when Get throws, then sets the value. An existing value is overwritten.
     */
    private void setCfsValue(CFS_TProxy cfsSrv, String cfsPath, Object value) throws Exception {
        try {
            cfsSrv.Get(cfsPath);
        } catch (Exception e) {
            cfsSrv.BranchAt(cfsPath);
        }
        cfsSrv.SetAt(cfsPath, value);
    }
}
