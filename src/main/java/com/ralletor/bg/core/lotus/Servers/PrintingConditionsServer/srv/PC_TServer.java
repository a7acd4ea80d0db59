/*
 * Starts the printing-conditions server process. main takes the base directory from the last
 * argument and the service name from the bgm.servername property. It then opens and cancels a
 * BGM_TProxy connection to the local host, exiting on failure, and loads the configuration and
 * locale settings. Next it builds the database store, its handler and the server, binds the server
 * under that name with the process id and runs the event loop. CheckLicense reports the
 * icprintingcondition feature.
 */
package com.ralletor.bg.core.lotus.Servers.PrintingConditionsServer.srv;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.net.InetAddress;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PC_TServer extends BGM_TServer {

    // Private Static Data Members
    private static Logger sLogger;
    private static final String sServerName = "PrintingConditionsServer";

    private static String sBasePathStr = null;

    public PC_TServer(PC_TServerHandler aHandler, String aName) {
        super();
        super.SetHandler(aHandler);
        super.SetName(aName);
    }

    /**
     * The licence of the printing conditions database (the feature the imaging tasks check as
     * "ic" + "printingcondition" before they read a printing condition); asked each time.
     */
    public boolean CheckLicense() {
        return BG_TUtils.FlexInfo("icprintingcondition");
    }

    public static void main(String[] aArgs) {
        aArgs = PropertyCatcher.CatchProperties(aArgs);
        sLogger = Logger.getLogger(PC_TServer.class);
        sLogger.info("Initializing Printing Condition Server...");

        if(aArgs.length > 0) {
            // Only the last argument left after PropertyCatcher is used; with no arguments the
            // base path stays null.
            sBasePathStr = aArgs[aArgs.length-1];
        }

        // Defaults to PrintingConditionsServer; the same name serves as the client identity, the
        // properties path and the bind name.
        String mySrvName = System.getProperty("bgm.servername", sServerName);
        BGM_TClient.SetClientIdentification(mySrvName);
        sLogger.info("Client Identification set to " + mySrvName);

        // This value is kept when the host name lookup throws.
        String currHost = "localHost";
        try {
            currHost = InetAddress.getLocalHost().getHostName();
        }
        catch (Throwable T) {
        }
        try {
            BGM_TProxy client = new BGM_TProxy(currHost);
            if(client.IsRunning(mySrvName)) {
            }
            client.CancelConnection();
            client = null;
        }
        catch(Exception ee) {
            ee.printStackTrace();
            // Any failure to open the proxy ends the process with exit code 1 before anything is
            // bound.
            System.exit(1);
        }

        IniConfigParameters("Servers/" + mySrvName + "/Properties", currHost, sLogger);

        Properties lProps = new Properties();

        String root = System.getProperty("dev.dat.locale");
        if (root != null)
            lProps.setProperty("dev.dat.locale",root);
        else
            lProps.setProperty("bg.client.root",BG_TUtils.CalcRoot(null));
        Loc.SetContextProperties(lProps);

        try {
            // A database failure thrown here goes to the catch below, which logs it and returns
            // from main without binding.
            PC_TDataDB aDataDB = new PC_TDataDB(sBasePathStr);
            PC_TServerHandler handler = new PC_TServerHandler(aDataDB);

            PC_TServer srv = new PC_TServer(handler, mySrvName);
            // The handler gets its server only after the server is built from it, so the two refer
            // to each other.
            handler.setServer(srv);

            sLogger.info("Version:"+srv.GetServerVersion());
            sLogger.info("Build  :"+srv.GetBuildNumber());

            BG_TUInt32 id = new BG_TUInt32(BG_TUtils.ProcessID());

            sLogger.info("pid:"+id.intValue());
            srv.Bind(mySrvName, id);
            sLogger.info("Bind done");
            sLogger.info("Eventloop started...");
            srv.SetTimeOut(-1);
            // main continues past this only when EventLoop returns.
            srv.EventLoop();
            sLogger.info("Eventloop done.");
        }
        catch(Exception e) {
            sLogger.info("Printing Condition Server could not be started");
            System.out.println(e);
        }
    }
}
