/*
 * Starts the expose merger server process. main refuses to start when a server of the same name
 * already runs on the master host, and then sets the configuration, file-system hosts and the
 * merge template folder. It creates the server, routes stdout and stderr to it, opens the record
 * database and runs the server until it returns. Afterwards it stores the server state in the
 * database, closes it and stops the output routing. Database and template locations come from
 * system properties, falling back to folders under DATAROOT.
 */
package com.ralletor.bg.core.expose.merger;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.merger.MRG_TBGMMergerServer;
import com.ralletor.bg.core.server.merger.MRG_TCFS;
import com.ralletor.bg.core.server.merger.MRG_TDBRecordsFile;
import com.ralletor.bg.core.server.merger.MRG_TFS;
import com.ralletor.bg.core.server.merger.MRG_TMDBMergeAlgorithme;
import com.ralletor.bg.core.server.merger.MRG_TTemplateBasedMergeAlgorithm;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.utl.OutForwarder;
import com.ralletor.bg.core.server.utl.OutRedirector;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.io.File;
import java.net.InetAddress;
import java.util.Date;

/**
 * Entry point of the expose merger server.
 */

class MRG_TExposeMerger {

	private static final String sTaskKey = "Resources/Tasks/";
	private static final String sPropsKey = "/CFG/Properties";
	/**
	 * Start the MRG_TExposeMerger. The server name is taken from the
	 * system property bgm.servername.
	 *
	 * @param args command line arguments; arguments that are not properties
	 * 	are passed on to the merger server.
	 */
	public static void main(String[] args) {
        BGM_TClient.SetClientIdentification("Merger");
        // Property-style arguments are consumed here; only the remaining arguments reach
        // server.run.
        args = PropertyCatcher.CatchProperties(args);
		String serverName = System.getProperty("bgm.servername");
        String serverHost = TW_TTask.BGServerHost();
		String myHostName = "?";
		// A failing host-name lookup is ignored and leaves "?" in the start message.
		try {
			myHostName = InetAddress.getLocalHost().getHostName();
		} catch (Throwable th) { }

		StringBuffer msg = new StringBuffer(80);
		msg.append(serverName); msg.append(" starting here on ");
		msg.append(myHostName); msg.append(" (master:");
		msg.append(serverHost); msg.append(") ...");
		System.out.println(msg.toString());

		msg.setLength(0);
		msg.append(serverName); msg.append(":current working dir:");
		msg.append(System.getProperty("user.dir"));
		System.out.println(msg.toString());

		BGM_TProxy prxy = null;
		// Any failure while asking the master, including a same-named running server, prints the
		// trace and exits with status 1. The finally block drops the proxy connection on the
		// normal path.
		try {
			prxy = new BGM_TProxy(serverHost);
			boolean isrunning = prxy.IsRunning(serverName);
			if (isrunning) {
				throw new Exception(serverName + ":Server " + serverName + " already running.");
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		} finally {
			if (prxy != null) {
				prxy.CancelConnection();
	        	prxy = null;
		}
		}
		BGM_TServer.IniConfigParameters("Servers/"+serverName+"/Properties", serverHost);
        MRG_TCFS.SetHost(serverHost);
        MRG_TFS.SetHost(serverHost);
        MRG_TTemplateBasedMergeAlgorithm.SetMergeTemplDir(CalcMergeTemplateDir(serverName));

        MRG_TBGMMergerServer server = new MRG_TBGMMergerServer(serverName);
        server.println("MRG_TExposeMerger started on " + new Date().toString());
        
        // Redirection starts after the server exists, because the server is the forwarder.
        PrepareORedirection(server);
        MRG_TMDBMergeAlgorithme.SetTempDirectory(server.GetTempDir());
        MRG_TDBRecordsFile dbrf = PrepareDataBase(serverName);
        server.SetDataBase(dbrf);

        // Runs with the boot object stored by the previous run; on return, the new state is saved
        // only when StreamState gives non-null bytes.
        server.run(dbrf.GetServerBootObj(), args);

		try {
			byte[] ba = server.StreamState();
			if (ba != null) {
				dbrf.SaveServerBootObj(ba);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			dbrf.close();
		} catch (Exception e) {
            e.printStackTrace();
        }
		StopORedirection();
        System.out.println(serverName
                + ":MRG_TExposeMerger: main finished."
        ); 
    }
    
	/**
	 * Picks the database file from merger.db.name, or DATAROOT/merger/db/edb.j, creating folders
	 * as needed. It opens the file and optionally reorganizes it. An open failure ends the process
	 * with status 1.
	 */
	private static MRG_TDBRecordsFile PrepareDataBase(String serverName) {
		MRG_TDBRecordsFile dbrf = null;
		String dbName = System.getProperty("merger.db.name");
        File sGrowFile = null;
        if (dbName == null) {
        	File hdFile = new File(System.getProperty("DATAROOT"));
            File merger = new File(hdFile, "merger");
            File dataFolder = new File(merger, "db");
            if (! dataFolder.exists()) {
                dataFolder.mkdirs();
            }
            if (! dataFolder.exists()) {
                System.out.println(
                    serverName
                    + ":Problem setup folder for db:"
                    + dataFolder
                );
            }
            sGrowFile = new File(dataFolder, "edb.j");
            dbName = sGrowFile.toString();
        } else {
            sGrowFile = new File(dbName);
        }
        int idx = 2000;
        try {
			// Integer.getInteger gives null when the property is absent or not a number; intValue
			// then throws and the default 2000 stays. Example: merger.db.idx=5000 uses 5000.
			idx = Integer.getInteger("merger.db.idx").intValue();
        } catch (Exception e) {
            System.out.println(serverName
                    + ":Using defaultvalue for merger.db.idx"
                    );
        }
        int cache = 100;
		try {
		    cache = Integer.getInteger("merger.db.cache").intValue();
		} catch (Exception e) {
		    System.out.println(serverName
		            + ":Using defaultvalue for merger.db.cache"
		            );
		}
		try {
	        // For a file named through merger.db.name whose folder is missing, the folder is
	        // created here; a failed mkdirs is only reported.
	        if (! sGrowFile.exists()) {
	            File dir = sGrowFile.getParentFile();
	        	if (! dir.mkdirs()) {
	        		System.out.println(serverName
					        		+" Problem creating folder for "+ dbName);
	        	} else {
	        		System.out.println(serverName
			        				+" created folder for DB:"+ dir);
	        	}
	        }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        try {
            dbrf = new MRG_TDBRecordsFile(dbName, idx, cache);
            System.out.println(serverName
                    + ":"+ dbName +": number of records:"
                    + dbrf.getNumRecords()
                    );
        }

        catch (Exception ex) {
            ex.printStackTrace();
			StopORedirection();
			ex.printStackTrace();
            System.exit(1);
        }
        try {
			Integer startup = Integer.getInteger("merger.startup");
            // Any value of 2 or below reorganizes at start-up; 2 also closes the database and
            // exits with status 0 without starting the server.
            if ((startup != null) && (startup.intValue() <= 2)) {  //0,1,2
				System.out.println(serverName
                    + ":Reorganizing database "+ dbName +"...");
				long t5 = System.currentTimeMillis();
				dbrf.Reorganize();
                long t6 = System.currentTimeMillis();
				System.out.println(serverName
                    + ":Reorganizing done. ("+(t6-t5)+" millisecs)");
				if (startup.intValue() == 2) { //stop and reorg only
					dbrf.close();
					System.exit(0);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			// A reorganize failure is fatal only in reorganize-only mode; otherwise start-up
			// continues with the database as opened.
			Integer startup = Integer.getInteger("merger.startup");
			if ((startup != null) && (startup.intValue() == 2)) {
				StopORedirection();
				e.printStackTrace();
				System.exit(1);
			}
		}
		return dbrf;
	}

    /**
     * merger.templ.dir is used as given; without it, DATAROOT/merger/templates is created if
     * absent and returned even when creation failed.
     */
    private static File CalcMergeTemplateDir(String serverName) {
        File toRet = null;
		String tmplName = System.getProperty("merger.templ.dir");
        if (tmplName == null) {
        	File hdFile = new File(System.getProperty("DATAROOT"));
            File merger = new File(hdFile, "merger");
            File dataFolder = new File(merger, "templates");
            if (! dataFolder.exists()) { dataFolder.mkdirs(); }
            if (! dataFolder.exists()) {
                System.out.println(serverName
                    + ":Problem setup folder for templates:"
                    + dataFolder
                );
            }
            toRet = dataFolder;
        } else {
            toRet = new File(tmplName);
        }
		return toRet;
	}

	/**
	 * task.oredir defaults to 1; any value above 0 forwards both stdout and stderr to ofwd.
	 * Failures are swallowed, leaving output unredirected.
	 */
	private static void PrepareORedirection(OutForwarder ofwd) {
		try {
			int nRedirOutput =
            		Integer.getInteger("task.oredir", 1).intValue();
            if (nRedirOutput > 0) {
            	OutRedirector redirOut = OutRedirector.GetStdOutRedirector();
            	OutRedirector redirErr = OutRedirector.GetStdErrRedirector();

        	    redirOut.SetForwarder(ofwd);
        	    redirOut.Start();
                
        	    redirErr.SetForwarder(ofwd);
        	    redirErr.Start();
            }
		} catch (Throwable t) {
		}
	}

	/**
	 * Mirrors PrepareORedirection under the same task.oredir test: both redirectors are reset and
	 * detached from their forwarder, and errors are ignored.
	 */
	private static void StopORedirection() {
		try {
			int nRedirOutput =
				Integer.getInteger("task.oredir", 1).intValue();
            if (nRedirOutput > 0) {
                OutRedirector redirOut = OutRedirector.GetStdOutRedirector();
                OutRedirector redirErr = OutRedirector.GetStdErrRedirector();

                redirOut.Reset();
                redirErr.Reset();
                redirOut.SetForwarder(null);
                redirErr.SetForwarder(null);
            }
		} catch (Throwable t) {
		}
	}
}
