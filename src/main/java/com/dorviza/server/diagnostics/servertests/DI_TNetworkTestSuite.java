/*
 * Builds the list of network tests for one server and can also run them from the command line.
 * getTests assembles the list once and caches the array. It starts with fixed tests, then adds
 * tests for the hosts the server's middleware reports, then tests for nodes read through the
 * server test helper: remote approval sites, cloud mapper locations, devices, RIPs and workflow
 * servers. Each test is tagged with a category. Each source after the three fixed tests sits in
 * its own try block, so a failure there prints a stack trace and drops only the tests that block
 * had not yet added. main sets the helper before calling getTests, which reads the host and the
 * tree through it.
 */
package com.dorviza.server.diagnostics.servertests;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.dorviza.server.diagnostics.DI_IResult;
import com.dorviza.server.diagnostics.DI_ITest;
import com.dorviza.server.diagnostics.sharedtests.DI_THelpSiteTest;
import com.dorviza.server.diagnostics.sharedtests.DI_TLocalhostReverseDnsTest;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * <p> Diese Klasse beschreibt eine TestSuite mit Netzwerk-Tests.
 * </p>
 */
public class DI_TNetworkTestSuite extends DI_TAbstractServerTestSuite {
    /**
     * Cache filled on the first getTests call; later calls return the same array, so configuration
     * changes made after that are not picked up.
     */
    private DI_ITest[] iTests;

    /**
     * The main program for the DI_TNetworkTestSuite class.
     *
     * @param args The command line arguments.
     */
    public static void main(String[] args) {
    	long startTime = System.currentTimeMillis();
		
		DI_TServerTestHelper helper = new DI_TServerTestHelper();
		// The BG_SERVER environment variable sets the host first; a host given on the command
		// line, found below, replaces it.
		String hostName = System.getenv("BG_SERVER");
		if (hostName != null) {
			helper.setHost(hostName);
		}
		
		// Scanning starts at index 1, so args[0] is never taken as the host. The first later
		// argument that does not start with "-" wins; for example, {"run", "-v", "srv1", "srv2"}
		// selects srv1.
		for (int i = 1; i < args.length; i++) {
			if (!args[i].startsWith("-")) {
				helper.setHost(args[i]);
				break;
			}	
		}
		
        DI_TNetworkTestSuite suite = new DI_TNetworkTestSuite();
		suite.setServerTestHelper(helper); 
        
        // run the tests ...
		DI_ITest[] tests = suite.getTests();
		for (DI_ITest test : tests) {
	        DI_IResult result = test.execute();
	        // Prints one line per test: the status, " : ", the details, each message after "; ",
	        // then the exception text if there is one.
	        System.out.print(result.getStatus());
	        System.out.print(" : ");
	        System.out.print(result.getDetails().toString());
	        for (String msg: result.getMessages()) {
	            System.out.print("; ");
	            System.out.print(msg);
	        }
	        if (result.getException() != null) {
	            System.out.println(result.getException().toString());
	        }
	        System.out.println();
		}
    }

    /**
     * Liefert den Namen dieser TestSuite.
     *
     * @return Der Name dieser TestSuite.
     */
    public String getName() {
        return "Network";
    }

    /**
     * Liefert die Liste der ITests, die diese ITestSuite in ihrer
     * <code>execute()</code>-Methode der Reihe nach auszuführen hat.
     *
     * @return Die Liste der ITests, die diese ITestSuite in ihrer
     * 		<code>execute()</code>-Methode der Reihe nach ausführen soll
     */
    public DI_ITest[] getTests() {
    	if (iTests == null) {
    		Vector c = new Vector();
    		DI_THelpSiteTest htst = null;
    		
    		// The help site, localhost reverse DNS and license server tests are added outside any
    		// try. An exception from them propagates out of getTests and leaves iTests null, so
    		// the next call starts over.
    		htst = new DI_THelpSiteTest(this, getServerTestHelper().getHost());
            htst.putClientProperty("category", "General");
    		c.add(htst);
    		
    		DI_TLocalhostReverseDnsTest lhtst = new DI_TLocalhostReverseDnsTest(this);
            lhtst.putClientProperty("category", "General");
    		c.add(lhtst);
    	
    		DI_TLicenseServerTest t = new DI_TLicenseServerTest(this, getServerTestHelper().getHost());
            t.putClientProperty("category", "General");
    		c.add(t);
    		
    		BGM_TClient client;
            BGM_TProxy proxy = null;
    		try {
    			// Asks the middleware on port 8088 of the main host for all hosts ("*") and adds
    			// one satellite test per entry.
    			client = new BGM_TClient(getServerTestHelper().getHost(), 8088);
    			client.SetConnectTimeOut(DI_TNetworkTest.CONNECT_TIMEOUT);
                proxy = new BGM_TProxy(client);
                
    			BG_TList hostlist = proxy.GetHosts("*");
                // The connection is cancelled right after the query; finally cancels it again,
                // which also covers GetHosts throwing.
                proxy.CancelConnection();
                
    			Enumeration e = hostlist.elements();
    			while (e.hasMoreElements()) {
    				Map ch = (Map) e.nextElement();
    
    	        	// Each entry is a map with a String "Name" and a Boolean "Enabled". A missing
    	        	// "Enabled" throws on unboxing and ends the loop, dropping that host and the
    	        	// ones after it.
    	        	String satellite = (String) ch.get("Name");
    	        	boolean enabled = ((Boolean)ch.get("Enabled")).booleanValue();
    	        	DI_TSatelliteServerTest st = new DI_TSatelliteServerTest(this, getServerTestHelper().getHost(), satellite, enabled);
                    st.putClientProperty("category", "General");
    	    		c.add(st);
    			}
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (proxy != null) proxy.CancelConnection();
            }

            try {
                // Only children whose "Class" data equals "WebCenter" get a connection test, and
                // the child key is passed to the test.
                BG_TTree webCenters = getServerTestHelper().getCFSChild("/Remote Approval Sites/Instances");
                String[] childrenList = webCenters.GetChildrenList();
                for(String chiurl : childrenList) {
                    Object wctype = webCenters.GetChild(chiurl).GetChild("Class").GetData();
                    if ("WebCenter".equals(wctype)) {
                        DI_TWebCenterConnectionTest wct = null;
                        wct = new DI_TWebCenterConnectionTest(this, getServerTestHelper().getHost(), chiurl);
                        wct.putClientProperty("category", "WebCenter");
                        c.add(wct);
                    }
                }
            } 
            catch (Exception e) {
                e.printStackTrace();
            }
            
            /////// EskoCloud Mapper connection tests
            try {
    	        // Caught as Throwable because flexInfo declares Throwable. The cloud tests are
    	        // added only when the "aecloudenable" flag is true.
    	        if (getServerTestHelper().flexInfo("aecloudenable")) {
                    // test location from settings
                    String hostNameEC = getServerTestHelper().getHost();
                    client = new BGM_TClient(hostNameEC, "CloudMapper");
                    try {                            
                        // The list from the "fls" call (timeout 10000) may be null and is then
                        // treated as empty. The "Location" from the "fi" call (timeout 30000) is
                        // appended unless it is already listed. For example, list ["a"] with
                        // location "b" gives tests for a and b, while location "a" adds nothing.
                        List l = (List) client.RPC(10000, "fls");
                        if (l == null) {
                            l = new ArrayList();
                        }    							                              
                        // test using the settings location
                        {
                            Hashtable flexInfoTable = (Hashtable)client.RPC(30000, "fi");
                            if (flexInfoTable != null) {
                                String location = ((String) flexInfoTable.get("Location"));
                                if ((location != null) && !l.contains(location)) {
                                    l.add(location);
                                }
                            }
                        }
                        for (String s : (List<String>) l) {
                            DI_TEskoCloudConnectionTest ect = new DI_TEskoCloudConnectionTest(this, hostNameEC, s);
                            ect.putClientProperty("category", "EskoCloud");
                            c.add(ect);
                        }
                    }
                    finally {
                        if(client != null) {
                            // The client is cancelled even when an RPC throws; that exception then
                            // reaches the outer catch.
                            client.CancelConnection();
                        }
                    }
                }
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
            /////// EskoCloud Mapper connection tests (End)

            try {
                // All four device kinds below share this try, so an exception in one kind (a
                // missing Name or Id2 child, or a bad port) also skips the kinds after it. A kind
                // whose node is null is simply skipped.
                BG_TTree dev = getServerTestHelper().getCFSChild("/DevicesExt");
                
                BG_TTree cdi = dev.GetChild("CDI");
                if (cdi != null) {
                    String[] childrenList = cdi.GetChildrenList();
        			DI_TDeviceConnectionTest dt;
                    for (String chi : childrenList) {
                        BG_TTree devchild = cdi.GetChild(chi);
                        String n = (String) devchild.GetChild("Name").GetData();
                        String id2 = (String) devchild.GetChild("Id2").GetData();
        				// CDI devices are tested on the fixed port 5542 at the host given in Id2.
        				dt = new DI_TDeviceConnectionTest(this, getServerTestHelper().getHost(), n, "CDI", "CDI", id2, 5542);
                        dt.putClientProperty("category", "Devices");
        				c.add(dt);
                    }
                }
                    
                BG_TTree egidp = dev.GetChild("EGIDP");
                if (egidp != null) {
                    String[] childrenList = egidp.GetChildrenList();
        			DI_TDeviceConnectionTest dt;
                    for (String chi : childrenList) {
                        BG_TTree devchild = egidp.GetChild(chi);
                        String n = (String) devchild.GetChild("Name").GetData();
                        String id2 = (String) devchild.GetChild("Id2").GetData();
                        String[] ptmp = id2.split("/");
                        if (ptmp.length > 2) {
                            String[] ptmp2 = ptmp[2].split(":");
                            if (ptmp2.length > 1) {
                                id2 = ptmp2[0];
                                int p = Integer.parseInt(ptmp2[1]);
        				        dt = new DI_TDeviceConnectionTest(this, getServerTestHelper().getHost(), n, "Digital Press", "Esko DFE", id2, p);
                                dt.putClientProperty("category", "Devices");
        				        c.add(dt);
                            }
                        }
                    }
                }
        
                BG_TTree hpidp = dev.GetChild("HPIDP");
                if (hpidp != null) {
                    String[] childrenList = hpidp.GetChildrenList();
        			DI_TDeviceConnectionTest dt;
                    for (String chi : childrenList) {
                        BG_TTree devchild = hpidp.GetChild(chi);
                        String n = (String) devchild.GetChild("Name").GetData();
                        String id2 = (String) devchild.GetChild("Id2").GetData();
                        // Same URL parsing as for EGIDP; only the device type label differs.
                        String[] ptmp = id2.split("/");
                        if (ptmp.length > 2) {
                            String[] ptmp2 = ptmp[2].split(":");
                            if (ptmp2.length > 1) {
                                id2 = ptmp2[0];
                                int p = Integer.parseInt(ptmp2[1]);
        				        dt = new DI_TDeviceConnectionTest(this, getServerTestHelper().getHost(), n, "Digital Press", "HP Production Pro", id2, p);
                                dt.putClientProperty("category", "Devices");
        				        c.add(dt);
                            }
                        }
                    }
                }
    
                BG_TTree tab = dev.GetChild("TAB");
                if (tab != null) {
                    String[] childrenList = tab.GetChildrenList();
        			DI_TDeviceConnectionTest dt;
                    for (String chi : childrenList) {
                        BG_TTree devchild = tab.GetChild(chi);
                        String n = (String) devchild.GetChild("Name").GetData();
                        String id2 = (String) devchild.GetChild("Id2").GetData();
                        // Id2 is either host or host:port; for example, "table1:5000" gives port
                        // 5000. Without a port, the port comes from the "dev.tab.kbqs.port" server
                        // property.
                        String[] ptmp = id2.split(":");
                        String id3 = ptmp[0];
                        Integer p;
                        if (ptmp.length > 1) {
                            p = Integer.valueOf(ptmp[1]);
                        }
                        else {
                            String port = (String) getServerTestHelper().getCFSChild("/Servers/Devices/Properties/dev.tab.kbqs.port").GetData();
                            p = Integer.valueOf(port);
                        }
        				dt = new DI_TDeviceConnectionTest(this, getServerTestHelper().getHost(), n, "Kongsberg Table", "Kongsberg Table", id3, p);
                        dt.putClientProperty("category", "Devices");
        				c.add(dt);
                    }
                }
            }                                                                                               
            catch (Exception e) {
                e.printStackTrace();
            }
            
            try {
                // Each device instance is tested in one of three ways, checked in order. First, a
                // Rip node with a Dispatcher supplies RipNodeName and DigiPortNumber. Otherwise, a
                // DFE node supplies its Server, tested on port 8088. Otherwise, an instance of
                // class "ImagingAE" supplies its own Host and Port. A Rip node without a
                // Dispatcher adds nothing and is not checked for DFE, and any other instance adds
                // no test.
                BG_TTree dev = getServerTestHelper().getCFSChild("/Devices/Instances");
                String[] childrenList = dev.GetChildrenList();
    			DI_TDeviceConnectionTest dt;
                for (String chi : childrenList) {
                    BG_TTree devchild = dev.GetChild(chi);
                    String devclass = (String) devchild.GetChild("Class").GetData();
                    BG_TTree rip = devchild.GetChild("Rip");
                    if (rip != null) {
                        BG_TTree dispatcher = rip.GetChild("Dispatcher");
                        if (dispatcher != null) {
                            String hname = (String) dispatcher.GetChild("RipNodeName").GetData();
                            // DigiPortNumber must hold an Integer; any other type throws
                            // ClassCastException and ends this block.
                            Integer p = (Integer) dispatcher.GetChild("DigiPortNumber").GetData();
                            String type = (String) dispatcher.GetChild("Type").GetData();
        		    	    dt = new DI_TDeviceConnectionTest(this,
                                getServerTestHelper().getHost(),
                                chi,
                                type,
                                devclass,
                                hname, p);
                            dt.putClientProperty("category", "Rips");
    		    	        c.add(dt);
                        }
                    }
                    else {
                        BG_TTree dfe = devchild.GetChild("DFE");
                        if (dfe != null) {
                            String hname = (String) dfe.GetChild("Server").GetData();
                            // A DFE is always tested on port 8088; only its Server and Type are
                            // read from the tree.
                            Integer p = 8088;
                            String type = (String) dfe.GetChild("Type").GetData();
        		    	    dt = new DI_TDeviceConnectionTest(
                                this,
                                getServerTestHelper().getHost(),
                                chi,
                                type,
                                devclass,
                                hname,
                                p);
                            dt.putClientProperty("category", "DigitalPresses");
    		    	        c.add(dt);
                        }
                        else {
                            if("ImagingAE".equals(devclass)) {
                               String hname = (String) devchild.GetChild("Host").GetData();
                               Integer p = (Integer) devchild.GetChild("Port").GetData();
               	               dt = new DI_TDeviceConnectionTest(
                                 this, 
                                 getServerTestHelper().getHost(), 
                                 chi, 
                                 "Imaging Engine", devclass, 
                                 hname, 
                                 p);
                                dt.putClientProperty("category", "Rips");
        		    	        c.add(dt);
                            }
                        }
                    }
                }
            }                                                                                               
            catch (Exception e) {
                e.printStackTrace();
            }
    
            try {
                BG_TTree nexus = getServerTestHelper().getCFSChild("/Resources/WFS/Nexus");
                String[] childrenList = nexus.GetChildrenList();
    			DI_TDeviceConnectionTest dt;
                for (String chi : childrenList) {
                    String addr = (String) nexus.GetChild(chi).GetChild("Address").GetData();
                    String[] allvals = addr.split("//");
                    String[] ptmp = allvals[1].split(":");
                    String ahost = ptmp[0];
                    int port = Integer.parseInt(ptmp[1]);
        
    				dt = new DI_TDeviceConnectionTest(this, getServerTestHelper().getHost(), chi, "Nexus", "Nexus", ahost, port);
                    dt.putClientProperty("category", "WorkflowServers");
    				c.add(dt);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
    
            try {
                // Odystar entries use the same address format and the same failure behaviour as
                // Nexus.
                BG_TTree nexus = getServerTestHelper().getCFSChild("/Resources/WFS/Odystar");
                String[] childrenList = nexus.GetChildrenList();
    			DI_TDeviceConnectionTest dt;
                for (String chi : childrenList) {
                    String addr = (String) nexus.GetChild(chi).GetChild("Address").GetData();
                    String[] allvals = addr.split("//");
                    String[] ptmp = allvals[1].split(":");
                    String ahost = ptmp[0];
                    int port = Integer.parseInt(ptmp[1]);
        
    				dt = new DI_TDeviceConnectionTest(this, getServerTestHelper().getHost(), chi, "Odystar", "Odystar", ahost, port);
                    dt.putClientProperty("category", "WorkflowServers");
    				c.add(dt);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
    
            try {
                // AE workflow servers use the same address parsing as above.
                BG_TTree aewks = getServerTestHelper().getCFSChild("/Resources/WFS/AE");
                String[] childrenList = aewks.GetChildrenList();
    			DI_TDeviceConnectionTest dt;
                for (String chi : childrenList) {
                    String addr = (String) aewks.GetChild(chi).GetChild("Address").GetData();
                    String[] allvals = addr.split("//");
                    String[] ptmp = allvals[1].split(":");
                    String ahost = ptmp[0];
                    int port = Integer.parseInt(ptmp[1]);
    				dt = new DI_TDeviceConnectionTest(this, getServerTestHelper().getHost(), chi, "AE", "AE", ahost, port);
                    dt.putClientProperty("category", "WorkflowServers");
                    c.add(dt);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            
    		// The Vector keeps insertion order, so the tests run in the order in which the sources
    		// above were read.
    		iTests = (DI_ITest[]) c.toArray(new DI_ITest[c.size()]);
    	}
    	
        return iTests;
    }
}
