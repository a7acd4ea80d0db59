/*
 * Drives imaging devices through a lazily obtained PM_TProxy: it picks free device names, builds a
 * BG_TTree describing a device (queue, host, port, worker and ruling settings), checks host
 * availability, connects to a CTP engine, starts, stops, renames and reconfigures devices. Three
 * fields are shared state: iDevice is the current device (set by FetchTree or SetDeviceName),
 * iPort is the engine port (changed by setPixelMachineForDevice and setPort), and iPMConfiguration
 * caches the last fetched configuration that the getters read. start, stop, setRosette and similar
 * calls act on iDevice, so it must be set first. Many methods print or swallow exceptions and
 * return a default.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.cfsedtplugin;

import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TBladeConfiguration;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TConfiguration;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDBG;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class CFS_TImagingModel implements BG_IFreeable {
    private PM_TProxy iPmServer = null;
	private static String sDefaultName = "Imaging";
	private String iDevice = null;
	private PM_TConfiguration iPMConfiguration = null;
	/**
	 * Set true only after a non-null proxy comes back, so a failed lookup is retried on the next
	 * call.
	 */
	private boolean iPmServerInitialized = false;
	/**
	 * Used by start, isCompatibleVersion and connectToImagingEngine until setPixelMachineForDevice
	 * or setPort replaces it.
	 */
	private int iPort = 8020;

	/**getPMProxy returns a reference to the PMServer
	  */
	private PM_TProxy getPMProxy() {
		if (!iPmServerInitialized) {
			try {
				iPmServer = PM_TProxy.getPMProxy(Finder.getHost());
				if(iPmServer!=null){
					iPmServerInitialized= true;
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Can be null; callers that dereference it then throw NullPointerException inside their
		// own try blocks.
		return iPmServer;
	}

    public void BGFree() {
    }

    /**
     * Returns a device name not already in use, compared case-sensitively. A given iName comes
     * back unchanged if free, otherwise null. With null it tries sDefaultName plus 1, 2, ... so
     * devices {Imaging1, Imaging2} give Imaging3.
     */
    public String CalcNameForNew( String iName) {
		String String = null ;
		int x, i ;
		boolean found = true ;
		Vector vector = new Vector();
		int n = 1 ;
		
		try {
	        // If the device list cannot be fetched, vector stays empty and the first candidate is
	        // returned.
	        Vector devices = getPMProxy().getDevices();
	        for (i = 0; i < devices.size(); i++) {
	            vector.addElement((String)devices.get(i));
	        }			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	    while (found == true) {
	    	if (iName != null) {
	    		String = iName;
	    	} else {
	    		StringBuffer s = new StringBuffer(20);
	    		s.append( sDefaultName);
	    		s.setLength(s.length());
	    		s.append(n++);
	    		String = s.toString();
	    	}
	        found = false ;
	        for (x = 0; x < vector.size(); x++) {
	            if (found) break ;
	            if (String.equals( vector.elementAt(x)))
	                found = true ;
            }
            // A taken explicit name ends the loop with null instead of retrying forever.
            if (found && (iName != null)) {
                found = false ;
                String = null ;
            }
	    }
	    return String;
    }

    /**
     * Returns {tree, queue name}; tree stays null when no device matches (case-insensitive) or the
     * first proxy calls fail.
     */
    public Object[] FetchTree( String iDevice, String iOutputType) {
        CFS_TDBG.Type( 2, "CFS_TImagingModel.FetchTree");
		Object[] objects = new Object[2];
        BG_TTree tree = null ;
        String queuename = null ;
        BG_TTree child = null ;
		
		int i;

        try {
			Vector devices = getPMProxy().getDevices();
			for (i = 0; i < devices.size(); i++) {
				if (((String)devices.get(i)).equalsIgnoreCase(iDevice)) {
	 				tree = new BG_TTree( 5);
					tree.Add("Class", new BG_TTree(iOutputType));
					
					queuename = getPMProxy().getQueueName(iDevice);

					tree.Add("Queue", new BG_TTree(queuename));
					
					String host = getPMProxy().getHost(iDevice);
					int port = getPMProxy().getPort(iDevice);

					// Falls back to the config server entries Devices/Instances/<device>/Host and
					// Port. Errors are ignored, so if Port fails the config-server host is kept
					// with the proxy's port.
					if ((host == null) || host.trim().isEmpty()){
						try{
							CFS_TProxy proxy = (CFS_TProxy)BG_TResourceContainer.getInstance().GetResource("com.ralletor.bg.core.server.configserver.CFS_TProxy");
							host = (String)proxy.Get("Devices/Instances/" + iDevice + "/Host");
							port = (Integer)proxy.Get("Devices/Instances/" + iDevice + "/Port");
						}
						catch(Exception ex){
						}
					}
					tree.Add("Host", new BG_TTree(host));
					tree.Add("Port", new BG_TTree(Integer.valueOf(port)));
					
					// get the configuration info
					BG_TTree config = new BG_TTree(5);
					// Defaults used when the host is not Available or no configuration is
					// returned.
					int runningWorkers = 1;
					int maxMemLimit = 0;
					Vector bladeVector = new Vector();
					
					if (getAvailability(host).equals(ConnectionState.Available)) {
						// Replaces the cached configuration that the getters below read.
						iPMConfiguration = getPMProxy().getConfiguration(host, port);
						if (iPMConfiguration != null) {
							runningWorkers = iPMConfiguration.runningWorkers;
							maxMemLimit = iPMConfiguration.maxMemLimit;
							Vector blades = iPMConfiguration.blades;
							if (iPMConfiguration.blades != null) {
								int x = 0;
								while (x < iPMConfiguration.blades.size()) {
									// Only each blade's host name goes into the tree.
									bladeVector.addElement(iPMConfiguration.blades.elementAt(x++).host);
								}
							}
						}
					}
					
					config.Add("NumberOfWorkers", new BG_TTree(Integer.valueOf(runningWorkers)));
					config.Add("MaxMemLimit", new BG_TTree(Integer.valueOf(maxMemLimit)));
					config.Add("Blades", new BG_TTree(bladeVector));
                    boolean dotcenteredRosette = getPMProxy().UseDotCenteredRosette(iDevice);
                    config.Add("DotCenteredRosette", new BG_TTree(Boolean.valueOf(dotcenteredRosette)));
					
					// get the ruling mismatch parameters
					final Hashtable rulingMismatchProperties = getPMProxy().getRulingMismatchBehavior(iDevice);
					final Object rulingMismatchBehavior = rulingMismatchProperties.get("RulingMismatchBehavior");
					if (rulingMismatchBehavior instanceof String) {
						config.Add("RulingMismatchBehavior", new BG_TTree(rulingMismatchBehavior));
					}
					else {
						// "Jump" also covers a missing key, since instanceof is false for null.
						config.Add("RulingMismatchBehavior", new BG_TTree("Jump"));
					}
					
					final Object rulingMismatchMinRuling = rulingMismatchProperties.get("RulingMismatchMinRuling");
					if (rulingMismatchMinRuling instanceof Double) {
						config.Add("RulingMismatchMinRuling", new BG_TTree(rulingMismatchMinRuling));
					}
					final Object rulingMismatchMaxRuling = rulingMismatchProperties.get("RulingMismatchMaxRuling");
					if (rulingMismatchMaxRuling instanceof Double) {
						config.Add("RulingMismatchMaxRuling", new BG_TTree(rulingMismatchMaxRuling));
					}
					tree.Add("Config", config);

					final Object rulingMismatchTolerance = rulingMismatchProperties.get("RulingMismatchTolerance");
					if (rulingMismatchTolerance instanceof Double) {
						config.Add("RulingMismatchTolerance", new BG_TTree(rulingMismatchTolerance));
					}
					
					// Makes the matched device the target of start, stop, setRosette and the other
					// iDevice-based calls.
					CFS_TImagingModel.this.iDevice = iDevice;
					break;
				}
			}
        } catch (Exception exc) {
            exc.printStackTrace() ;
        }
		
		try {
			if (tree != null) {
				// If the stored queue data is null, the name falls back to device plus "Queue",
				// the same form addDevice and SetDeviceName use.
				child = tree.GetChild("Queue", 47);
				if (child != null) {
					queuename = (String)child.GetData();
					if (queuename == null)
						queuename = iDevice + "Queue";
				}
			}
        } catch (Exception exc) {
            exc.printStackTrace() ;
        }

		objects[0] = tree;
		objects[1] = queuename;
		
        return objects;
    }

	/**
	 * Succeeds only for an Available host whose configuration at iPort reports CTP mode; only then
	 * is the cache replaced.
	 */
	public boolean connectToImagingEngine(String iHost) {
		boolean connected = false;
        if (getAvailability(iHost).equals(ConnectionState.Available)) {
	        PM_TConfiguration config= null;

			try {
				config = getPMProxy().getConfiguration(iHost, iPort);
			} catch (Exception e) {
			}
			
			// we only want to connect to CTP
			if (config != null && config.mode.equalsIgnoreCase("CTP")) {
	        	iPMConfiguration = config;
	        	connected = true;
        	}
        }
        return connected;
	}

    enum ConnectionState {
        NoConnection,
        Available,
        Started,
        Stopped,
        NotInstalled,
        LocationConflict,
        MissingPath,
        AccessDenied,
        NoResource,
        NoLicense,
        NoPort,
        // custom state
        NotConnected,
        NoWorkers,
        VersionConflict,
        NoVersionLicense;
    }

    /**
     * Maps proxy status codes onto ConnectionState; any unlisted code, and any exception, yields
     * Available. For example 0 gives Stopped and 1 gives Available.
     */
    public ConnectionState getAvailability(String iHost) {
        ConnectionState result = ConnectionState.Available;
        try {
            int status = getPMProxy().getAvailability(iHost);
            if (status == -2) {
                result = ConnectionState.NotInstalled;
            } else if (status == -273) {
                result = ConnectionState.LocationConflict;
            } else if (status == -274) {
                result = ConnectionState.AccessDenied;
            } else if (status == -275) {
                result = ConnectionState.MissingPath;
            } else if (status == 4) {
                result = ConnectionState.NoLicense;
            } else if (status == 5) {
                result = ConnectionState.NoPort;
            } else if (status == 3) {
                result = ConnectionState.NoResource;
            } else if (status == 0) {
                result = ConnectionState.Stopped;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

	public boolean isCompatibleVersion(String iClass) {
		boolean result = false;
		try {
			// Uses the current iPort, so the result depends on earlier setPort or
			// setPixelMachineForDevice calls.
			result = getPMProxy().isCompatibleVersion(iClass, iPort);
        } catch (Exception e) {
            e.printStackTrace();
        }		
		return result;
	}

    public void start(String iHost) {
        try {
			// If registering the machine throws, start is not attempted.
			getPMProxy().setPixelMachine(iDevice, iHost, iPort, true);
            getPMProxy().start(iDevice);
        } catch (Exception exc) {
            exc.printStackTrace() ;
        }
	}

    public void stop() {
        try {
            getPMProxy().stop(iDevice);
		} catch (Exception exc) {
			exc.printStackTrace();
        }
	}	

	/**
	 * The parameter shadows the field; the current device is left unchanged even when it is the
	 * one removed.
	 */
	public void removeDevice(String iDevice) {
		try {
			getPMProxy().removeDevice(iDevice);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void renameDevice(String mode, String oldDevice,
			String newDevice) throws Exception {
		// If the proxy rename throws, no reconfiguration is triggered; the iDevice field is not
		// updated either way.
		getPMProxy().renameDevice(mode, oldDevice, newDevice);
		reconfigureTM();
	}

    public void SetDeviceName( String iDevice, BG_TTree iTree) {
        CFS_TDBG.Type( 3, "CFS_TImagingModel.SetDeviceName");		

		// set new device name
        this.iDevice = iDevice;
		// Queue name follows the device name plus "Queue" form.
		iTree.GetChild("Queue", 47).SetData(iDevice + "Queue") ;
    }

	public void addDevice(String iDevice) throws Exception {
		// Creates the device with its queue named device plus "Queue".
		getPMProxy().addDevice(iDevice, iDevice + "Queue", "ImagingAE");
	}
	
	/**
	 * search for a connection to an imaging engine
	 * will wait for 2 seconds to be sure to get a connection
	 */
	public boolean getPixelMachineForDevice(String iHost) {
		// Registers iHost for the current device, waits, then asks for the CTP machine port on
		// that host; port 0 means none and returns false.
		boolean connected = false;
		try {
			setPixelMachineForDevice(iDevice, iHost, iPort, true);
			Thread.sleep(2000);
			int port = getPMProxy().getPixelMachine(iHost, "CTP"); 
			if (port != 0){ 
				Vector devices = getPMProxy().getDevices();
				for(Iterator it = devices.iterator();it.hasNext();){
					String device = (String)it.next();
					String host = getPMProxy().getHost(device);
					if(host != null && host.equalsIgnoreCase(iHost)){
						// Points every device on the same host at the discovered port without
						// connecting; this also sets iPort, so the following connect uses that
						// port.
						setPixelMachineForDevice(device, iHost, port, false);
					}
				}
				connected = connectToImagingEngine(iHost);
			}
		}
		catch (Exception ex) {
		}
		return connected;
	}
	
	/**
	 * Set the PM for a device
	 * @throws Exception
	 */
	public void setPixelMachineForDevice(String iDevice, String iHost, int iPort, Boolean iConnect) throws Exception {
		// iPort changes before the proxy call, so it stays changed even if that call throws; a
		// null iConnect throws on unboxing.
		this.iPort = iPort;
		getPMProxy().setPixelMachine(iDevice, iHost, this.iPort, iConnect.booleanValue());
	}
	
	/**
	 * Does nothing until a configuration has been cached. The cache is edited in place before
	 * Configure runs, so a failing Configure leaves it changed and skips SetMaxActiveWorkers.
	 */
	public void updateConfiguration(String device, int numberOfWorkers, int maxMemLimit, Vector<String> blades) throws Exception {
		// update configuration settings
		if (iPMConfiguration != null){
			iPMConfiguration.runningWorkers = numberOfWorkers;
			iPMConfiguration.maxMemLimit = maxMemLimit;
			// The same worker count sets both the running and the maximum active workers.
			iPMConfiguration.maxActiveWorkers = numberOfWorkers;
			
			Vector bladeVector = new Vector();
			int x = 0;
			while (x < blades.size()) {
				String name = blades.elementAt(x++);
				bladeVector.addElement(new PM_TBladeConfiguration(name, 3));
			}
						
			// apply the updated configuration
			getPMProxy().Configure(device, iPMConfiguration.runningWorkers, iPMConfiguration.maxMemLimit, iPMConfiguration.affinityMask, iPMConfiguration.rasterCacheSize, bladeVector);
			getPMProxy().SetMaxActiveWorkers(device, iPMConfiguration.maxActiveWorkers);
		}
	}

	public int getPort() {
		return iPort;
	}

	public void setPort(int iPort) {
		this.iPort = iPort;
	}

	/**
	 * The getters from here down return fixed defaults (1, 1, false, "", "", 0, 0) when no
	 * configuration is cached.
	 */
	public int getRunningWorkers(){
		int nrOfWorkers = 1;
		
		if (iPMConfiguration != null){
			nrOfWorkers = iPMConfiguration.runningWorkers;
		}
		
		return nrOfWorkers;
	}

	public int getMaxNrOfWorkers(){
		int maxNrOfWorkers = 1;
		
		if (iPMConfiguration != null){
			// The maximum comes from the available license count, not from a worker setting.
			maxNrOfWorkers = iPMConfiguration.numberOfAvailableLicenses;
		}
		
		return maxNrOfWorkers;
	}
	
	public boolean hasVersionLicense(){
		boolean result = false;
		
		if (iPMConfiguration != null){
			result = iPMConfiguration.hasversionlicense != 0;
		}
		
		return result;
	}

	public String getVersion(){
		String result = "";
		
		if (iPMConfiguration != null){
			result = iPMConfiguration.version;
		}		
		
		return result;
	}

	public String getGUIVersion(){
		String result = "";
		
		if (iPMConfiguration != null){
			result = iPMConfiguration.guiversion;
		}		
		
		return result;
	}

	public int getPhysicalMemorySize(){
		int result = 0;
		
		if (iPMConfiguration != null){
			result = iPMConfiguration.physicalMemorySize;
		}		
		
		return result;
	}
	
	public int getMaxMemLimit(){
		int result = 0;
		
		if (iPMConfiguration != null){
			result = iPMConfiguration.maxMemLimit;
		}		
		
		return result;
	}

	public String getServerVersion(){
		String serverVersion = "";
		
		try{
			// Opens a fresh connection on each call; if GetVersionLabel throws, CancelConnection
			// is skipped and "" is returned.
			BGM_TProxy bgmProxy = new BGM_TProxy(Finder.getHost());
			serverVersion = bgmProxy.GetVersionLabel();
			bgmProxy.CancelConnection();
			bgmProxy = null;
		}
		catch(Exception ex){
			ex.printStackTrace();					
		}
		return serverVersion;
	}
	
	/**
	 * Counts the queue entries of the current device, if its host is available.
	 * @return number of jobs
	 */
	public int getNrOfRunningJobs(){
		// 0 is returned when the device has no host, the host is not Available, or any call fails.
		int nrOfJobs = 0;
		
		try{
			// first get the connected host
			String host = getPMProxy().getHost(iDevice);
			if(host != null && !host.isEmpty()){
				ConnectionState state = getAvailability(host);
	        	if (state.equals(ConnectionState.Available)){
					nrOfJobs = getPMProxy().getQueueEntries(iDevice).size(); 
	        	}
			}
		}
		catch(Exception ex){	
		}
		return nrOfJobs;
	}

	public void setRosette(boolean useRosette) throws Exception {
        getPMProxy().SetRosette(iDevice, useRosette);
    }

	/**
	 * set the ruling mismatch behavior of the imaging engine
	 */
	public void setRulingMismatchbehavior(final String iRulingMismatchBehavior, final double iTolerance,
			final double iMinRuling, final double iMaxRuling)
			throws Exception {
		// Keys match those FetchTree reads back; Hashtable rejects a null behavior string with
		// NullPointerException before the proxy is called.
		final Hashtable rulingMismatchProperties = new Hashtable();
		rulingMismatchProperties.put("RulingMismatchBehavior", iRulingMismatchBehavior);
		rulingMismatchProperties.put("RulingMismatchTolerance", Double.valueOf(iTolerance));
		rulingMismatchProperties.put("RulingMismatchMinRuling", Double.valueOf(iMinRuling));
		rulingMismatchProperties.put("RulingMismatchMaxRuling", Double.valueOf(iMaxRuling));
        getPMProxy().setRulingMismatchBehavior(iDevice, rulingMismatchProperties);
	}
	
	public PM_TConfiguration getStoredConfiguration(){
		PM_TConfiguration result = null;		
		try{
            // Reads through the proxy and does not update the cached configuration; null on
            // failure.
            result = getPMProxy().getStoredConfiguration(iDevice);
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
		return result;
	}
	
	public Vector<PM_TBladeConfiguration> getBladeConfiguration(){
		if(iPMConfiguration==null){
			return null;
		}
		else{
			// Returns the cached vector itself, not a copy, and null before any configuration is
			// cached.
			return iPMConfiguration.blades;
		}
	}
	
	/**
	 * check if this is a saaS version and configuration should be restricted
	 * @return true if configuration must be restricted, false otherwise
	 */
	public boolean isSaasRestricted(){
		// check feature
		if(BG_TPerm.FlexInfo("aesaas") || BG_TPerm.FlexInfo("aeps2")){
			// check property
			if("1".equals(System.getProperty("bgm.usetunnel"))){
				return true;
			}
		}
		return false;
	}
	
	private void reconfigureTM() {
		// Runs the task-manager reconfiguration on its own thread so the rename call returns
		// without waiting.
		Thread t = new Thread(new TMReconfigurer());
		t.start();

	}

	private static class TMReconfigurer implements Runnable {
		public void run() {
			// Locking on the class makes overlapping reconfigurations run one at a time.
			synchronized (TMReconfigurer.class) {
			try {
					Finder.getTaskMgrServer().Reconfigure();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
}
