/*
 * Entry point and server object for the HotFolders process. main reads properties, asks the
 * bg.server host whether a server with this name is already running, and opens the database files
 * in a folder from hf.dbfolder or under DATAROOT. It then starts HF_TMain and HF_TServerImpl,
 * binds under the server name and process id, and blocks in EventLoop. When the loop ends it
 * closes the database and frees the config wrapper. Startup failures exit with code 1 during the
 * running check and with code 3 anywhere else.
 */
package com.ralletor.bg.core.server.hotfolders.server;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TLog4jBridge;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.io.File;
import java.net.InetAddress;

import org.apache.log4j.Logger;

/**
 * HotFolders server.
 */
class HF_TServer extends BGM_TServer
{
	private static Logger sLogger;

	private HF_TServer(String sName)
	{
		super();
		SetName(sName);
	}

	public BGM_TServer Shutdown()
	{
		sLogger.info("Shutdown");
		((HF_TServerImpl) GetHandler()).ShutDown();
		return super.Shutdown();
	}

	/*
	* @see BGM_TServer#GetServerVersion()
	*/
	public String GetServerVersion()
	{
		return "12.0";
	}

	/**
	 * Main.
	 */
	public static void main(String[] args)
	{
		// Runs first so the System properties read below already include those taken from args.
		PropertyCatcher.CatchProperties(args);
		BGM_TClient.SetClientIdentification("HotFolders");
		BGM_TClient.SetTimeOutFactor(2.0);

		sLogger = Logger.getLogger(HF_TServer.class);
		try
		{
			String sname = System.getProperty("bgm.servername", "HotFolders");
			String host = "?";
			try
			{
				host = InetAddress.getLocalHost().getHostName();
			}
			catch (Throwable t)
			{
			}
			// Stays "?" if the master lookup fails, and "?" is then passed on to
			// IniConfigParameters and HF_TFW.
			String mname = "?";

			// check if server is already running
			{
				BGM_TProxy cfstmp = null;

				try
				{
					String server = System.getProperty("bg.server", "localhost");
					cfstmp = new BGM_TProxy(server);

					if (cfstmp.IsRunning(sname))
					{
						// Thrown inside the try, so it is caught just below and ends the process
						// with exit code 1.
						throw new Exception(sname + ":Server " + sname + " already running.");
					}

					try
					{
						mname = cfstmp.MasterServerName();
					}
					catch (Throwable y)
					{
					}
				}
				catch (Throwable e)
				{
					sLogger.error("exiting...", e); // unrecoverable
					System.exit(1);
				}
				finally
				{
					if (cfstmp != null)
					{
						cfstmp.CancelConnection();
					}
					cfstmp = null;
				}
			}

			StringBuffer sb = new StringBuffer(80);

			sb.append(" starting on ");
			sb.append(host);
			sb.append(" (master:");
			sb.append(mname);
			sb.append(") ...");
			sLogger.info(sb.toString());

			sb.setLength(0);
			sb.append("current working dir:");
			sb.append(System.getProperty("user.dir"));
			sLogger.info(sb.toString());

			String sRoot = "Servers/" + sname + "/Properties";

			// get some init-values from cfs
			HF_TFW cfs = null;
			// Called with the same root and master before the HF_TFW wrapper is created from that
			// master.
			IniConfigParameters(sRoot, mname);
			cfs = new HF_TFW(mname);

			String db_folder = null;

			// overrule normal DB location with this property
			db_folder = System.getProperty("hf.dbfolder");

			if (db_folder != null)
			{ // check if folder exists
				// An overriding folder must already exist; unlike the default folder, it is never
				// created.
				if (!(new File(db_folder).exists()))
				{
					throw new Exception("Folder(overruled) for DB does not exist:" + db_folder);
				}
				sLogger.info("Using for DB folder(overruled):" + db_folder);
			}
			else
			{
				// If DATAROOT is unset, new File(null) throws NullPointerException, which the
				// outer catch turns into exit code 3.
				File f = new File(System.getProperty("DATAROOT"));
				f = new File(f, "HotFolders");

				File dbf = new File(f, "db");
				if (!dbf.exists())
				{
					dbf.mkdirs();
				}
				if (dbf.exists())
				{
					db_folder = dbf.toString();
					sLogger.info("Using for DB folder(default):" + db_folder);
				}
				else
				{
					throw new Exception("Folder for DB could not be created:" + dbf);
				}
			}

			String db_name = db_folder + File.separator + "hfdb.j"; // databank
			String cache_name = db_folder + File.separator + "hfdbcfg.j"; // cachefile

			HF_TMain main = new HF_TMain(db_name, cache_name, 500);
			main.SetProxyProvider(cfs);
			// The proxy provider is set before init, the order this code keeps.
			main.init();
			HF_TServerImpl impl = new HF_TServerImpl(main, cfs);
			impl.Start();

			HF_TServer server = new HF_TServer(sname);
			// The handler is set before Bind, so incoming requests reach impl.
			server.SetHandler(impl);
			server.SetLogger(new BGM_TLog4jBridge(sname));

			sLogger.info("version:" + server.GetServerVersion());
			sLogger.info("build  :" + server.GetBuildNumber());

			server.Bind(sname, new BG_TUInt32(BG_TUtils.ProcessID()));

			server.SetTimeOut(-1);

			// Blocks until the event loop ends; only then are the database and config wrapper
			// released.
			server.EventLoop();

			sLogger.info("Eventloop done.");

			// shut down the DB
			main.CloseDown();
			main = null;

			cfs.FreeAll();

			cfs = null;
		}
		catch (Throwable tt)
		{
			sLogger.error("exiting with an exception", tt);
			System.exit(3);
		}
	}
}
