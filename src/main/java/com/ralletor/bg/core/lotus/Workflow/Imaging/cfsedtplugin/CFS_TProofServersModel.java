package com.ralletor.bg.core.lotus.Workflow.Imaging.cfsedtplugin;

import com.ralletor.bg.core.lotus.EFIConnect.javaproxy32.EFIConnect32_TProxy;
import com.ralletor.bg.core.lotus.EFIConnect.javaproxy64.EFIConnect64_TProxy;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.dorviza.server.dev.clt.DEV_TAgentUtils;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.lang.StringUtils;

public class CFS_TProofServersModel extends AbstractTableModel
{
    enum ProofServerType
    {
        Unknown,            // we don't know which version the proof server is/was
        OldProofServer,     // it's a 32bit old proof server
        NewProofServer;     // it's a 64bit new proof server
    } ;

    /**
    * Class containing information about the proof server.
    * <p> It contains:
    * <ul>
    * <li>The hostname of the proof server</li>
    * <li>The agent the proof server is reached through</li>
    * <li>The status of the proof server</li>
    * </ul>
    */
    public class TProofServer
    {
        /** Name of the Proof Server host. */
        String iHost;
        /** Agent that server is connected to. */
        String iAgent;
        /** Status of the proof server. */
        String iStatus;

        /**
         * Starts as Unknown and is set by the first successful probe in updateStatus.
         */
        ProofServerType iProofServerType;

        /** Build a new proof server with the given host name.
         * @param aHost Host name of the server.
         */
        public TProofServer(String aHost)
        {
            this(aHost, null);
        }

        /** Build a new proof server for the given agent with the given host name.
         * @param aAgent Agent the server is connected to.
         * @param aHost Host name of the server.
         */
        public TProofServer(String aHost, String aAgent)
        {
            // set the hostname to upper case
            this.iHost = aHost.toUpperCase();
            iAgent = aAgent;
            this.iProofServerType = ProofServerType.Unknown;
        }

        /**
         * Test proofserver status: agent or local
         */
        public void updateStatus()
        {
            // Servers reached through an agent are probed only through the 64-bit proxy and get no
            // share check.
            if(!isEmpty(iAgent))
                updateStatusViaAgent();
            else
            {
                /*
                 * Note: old proof servers are only accepted when this flag is set
                 */
                boolean tOldProofServerAllowed = BG_TPerm.FlexInfo("flriphandler_EOL");
                try
                {
                    // The proxies are created once and reused across rows and updates. They are
                    // recreated only after they have been cleared in the failure handler below.
                    if (iEFIConnectServer64 == null)
                    {
                        // Connect to EFIConnect server
                        iEFIConnectServer64 = EFIConnect64_TProxy.getEFIConnectProxy(Finder.getHost());
                    }
                    // The 32-bit proxy is connected only while the old-server flag is set.
                    // Otherwise it stays null and old servers are never probed.
                    if (tOldProofServerAllowed && iEFIConnectServer32 == null)
                    {
                        // Connect to EFIConnect server
                        iEFIConnectServer32 = EFIConnect32_TProxy.getEFIConnectProxy(Finder.getHost());
                    }
                }
                catch (Exception e)
                {
                    //error, could not connect to the EFIConnect server
                    iStatus = Loc.translate("cfsimaging.info.proofserverNoConnection");
                }

                try
                {
                    // The type found by the first successful probe is kept. Later updates probe
                    // only that server kind, and the default branch runs only while the type is
                    // still Unknown. The default branch tries the 64-bit server first and falls
                    // back to the 32-bit one.
                    switch(iProofServerType)
                    {
                        case OldProofServer:
                            if (!tOldProofServerAllowed)
                                throw new Exception("Old Proof Server is no longer allowed");

                            // When this proxy is null, the init check is skipped without throwing.
                            // The version query below then fails on the null proxy and ends up in
                            // its catch block.
                            if(iEFIConnectServer32 != null && (iEFIConnectServer32.XF_Init(iHost) == 0))
                                throw new Exception("Cannot contact (old) Proof Server");
                            break;
                        case NewProofServer:
                            if(iEFIConnectServer64 != null && (iEFIConnectServer64.XF_Init(iHost) == 0))
                                throw new Exception("Cannot contact (new) Proof Server");
                            break;
                        default:
                            if(iEFIConnectServer64 != null && (iEFIConnectServer64.XF_Init(iHost) != 0))
                                iProofServerType = ProofServerType.NewProofServer;
                            else
                            {
                                if (!tOldProofServerAllowed)
                                    throw new Exception("Old Proof Server is no longer allowed");

                                if(iEFIConnectServer32 != null && (iEFIConnectServer32.XF_Init(iHost) != 0))
                                    iProofServerType = ProofServerType.OldProofServer;
                                else
                                    throw new Exception("Cannot contact (any) Proof Server");
                            }
                            break;
                    }
                }
                catch (Exception e)
                {
                    //error, could not connect to the proof server
                    iStatus = "cfsimaging.message.cannotcontactproofserver";
                    //reset the connections so they are created again on the next update
                    iEFIConnectServer32 = null;
                    iEFIConnectServer64 = null;
                    return;
                }

                //now check the proof server version
                String tProofServerVersion = "Not initialized";
                try
                {
                    // Only Old or New can reach this point, because the default branch either sets
                    // a type or throws. The else branch therefore means OldProofServer.
                    if(iProofServerType == ProofServerType.NewProofServer)
                        tProofServerVersion = iEFIConnectServer64.getEskoVersion(iHost);
                    else
                        tProofServerVersion = iEFIConnectServer32.getEskoVersion(iHost);

                    //check whether the reported version is one of the supported versions
                    boolean tOkOldProofServer = (iProofServerType == ProofServerType.OldProofServer) && StringUtils.containsIgnoreCase(tProofServerVersion, sExpectedProofServer32Version);
                    // The version strings are matched as case-insensitive substrings of the
                    // reported text. For example, a version string containing "24.0.0" anywhere is
                    // accepted.
                    boolean tOkNewProofServer = (iProofServerType == ProofServerType.NewProofServer) && (   StringUtils.containsIgnoreCase(tProofServerVersion, sExpectedProofServer64Version)
                                                                                                         || StringUtils.containsIgnoreCase(tProofServerVersion, sLaterProofServer64Version)
                                                                                                         || StringUtils.containsIgnoreCase(tProofServerVersion, sLatestProofServer64Version)
                                                                                                         || StringUtils.containsIgnoreCase(tProofServerVersion, sVeryLatestProofServer64Version)
                                                                                                         );
                    if( tOkNewProofServer || (tOkOldProofServer && tOldProofServerAllowed))
                    {
                        //the proof server is running and of the expected version
                        iStatus = Loc.translate("cfsimaging.info.proofserverRunning", tProofServerVersion);
                    }
                    else
                    {
                        if (!tOkOldProofServer || tOldProofServerAllowed)
                        {
                            // "Esko" is tested before "EFI", so a version string containing both
                            // is reported as an incompatible Esko version.
                            if(StringUtils.containsIgnoreCase(tProofServerVersion, "Esko"))
                                iStatus = "cfsimaging.info.proofserverVersionNotCompatible";
                            else if(StringUtils.containsIgnoreCase(tProofServerVersion, "EFI"))
                                iStatus = "cfsimaging.info.proofserverNotCompatible";
                            else
                                iStatus = Loc.translate("cfsimaging.info.proofserverGetVersionFailed", tProofServerVersion);
                        }
                        else
                        {
                            iStatus = Loc.translate("cfsimaging.info.proofserverVersionNotSupported", tProofServerVersion);
                            return;
                        }
                    }
                }
                catch (Exception e)
                {
                    // When getEskoVersion throws, the version still holds "Not initialized", and
                    // that text appears in the message.
                    iStatus = Loc.translate("cfsimaging.info.proofserverGetVersionFailed", tProofServerVersion);
                }
                // Each step from here on can overwrite iStatus. The last failing step decides the
                // status shown, and a running status survives only if the end call and the share
                // checks all succeed.
                try
                {
                    //close the connection to the proof server
                    if(iProofServerType == ProofServerType.NewProofServer)
                        iEFIConnectServer64.XF_End(iHost);
                    else
                        iEFIConnectServer32.XF_End(iHost);
                }
                catch (Exception e)
                {
                    // A failure while ending the session replaces any earlier status, including a
                    // running one.
                    iStatus = "cfsimaging.info.proofserverNoConnection";
                }

                try
                {
                    // The share check runs even after a version failure. A missing or read-only
                    // share overrides the earlier status.
                    Hashtable<String, Boolean> tInfo = (Hashtable) iPmServer.getProofServerShareInfo(iHost);

                    // A missing "exists" key unboxes null and throws, and the catch below reports
                    // that as no connection.
                    boolean tShareExists = tInfo.get("exists");

                    if(!tShareExists)
                    {
                        iStatus = "cfsimaging.info.proofserverShareNotAvailable";
                    }
                    else
                    {
                        // Writability is checked only for a share that exists.
                        boolean tIsWritable = tInfo.get("isWritable");
                        if(!tIsWritable)
                        {
                            iStatus = "cfsimaging.info.proofserverShareNotWritable";
                        }
                    }
                }
                catch (Exception lException)
                {
                    iStatus = "cfsimaging.info.proofserverNoConnection";
                }
            }
        }

        /**
         * Test proofserver status on agent
         */
        private void updateStatusViaAgent()
        {
            try
            {
                if (iEFIConnectServer64 == null)
                {
                    // Connect to EFIConnect server
                    iEFIConnectServer64 = EFIConnect64_TProxy.getEFIConnectProxy(Finder.getHost());
                }
            }
            catch (Exception e)
            {
                // error, could not connect to the EFIConnect server
                iStatus = Loc.translate("cfsimaging.info.proofserverNoConnection");
            }

            try
            {
                switch (iProofServerType)
                {
                    case NewProofServer:
                        if (iEFIConnectServer64 != null && (iEFIConnectServer64.XF_Init(getHostIdentifier()) == 0))
                            throw new Exception("Cannot contact (new) Proof Server");
                        break;
                    // An Unknown or OldProofServer type both land here. There is no 32-bit
                    // fallback for agent servers.
                    default:
                        if (iEFIConnectServer64 != null && (iEFIConnectServer64.XF_Init(getHostIdentifier()) != 0))
                            iProofServerType = ProofServerType.NewProofServer;
                        else
                        {
                            throw new Exception("Cannot contact (any) Proof Server");
                        }
                        break;
                }
            }
            catch (Exception e)
            {
                // error, could not connect to the proof server
                iStatus = "cfsimaging.message.cannotcontactproofserver";
                // reset the connection so it is created again on the next update
                iEFIConnectServer64 = null;
                return;
            }

            // now check the proof server version
            String tProofServerVersion = "Not initialized";
            try
            {
                // getHostIdentifier is passed instead of the bare host, so EFIConnect receives the
                // agent URI.
                if (iProofServerType == ProofServerType.NewProofServer)
                    tProofServerVersion = iEFIConnectServer64.getEskoVersion(getHostIdentifier());

                // check whether the reported version is one of the supported versions
                boolean tOkNewProofServer = (iProofServerType == ProofServerType.NewProofServer) && (StringUtils.containsIgnoreCase(tProofServerVersion, sExpectedProofServer64Version)
                        || StringUtils.containsIgnoreCase(tProofServerVersion, sLaterProofServer64Version)
                        || StringUtils.containsIgnoreCase(tProofServerVersion, sLatestProofServer64Version)
                        || StringUtils.containsIgnoreCase(tProofServerVersion, sVeryLatestProofServer64Version));
                if (tOkNewProofServer)
                {
                    // the proof server is running and of the expected version
                    iStatus = Loc.translate("cfsimaging.info.proofserverRunning", tProofServerVersion);
                }
                else
                {
                    if (StringUtils.containsIgnoreCase(tProofServerVersion, "Esko"))
                        iStatus = "cfsimaging.info.proofserverVersionNotCompatible";
                    else if (StringUtils.containsIgnoreCase(tProofServerVersion, "EFI"))
                        iStatus = "cfsimaging.info.proofserverNotCompatible";
                    else
                        iStatus = Loc.translate("cfsimaging.info.proofserverGetVersionFailed", tProofServerVersion);
                }
            }
            catch (Exception e)
            {
                iStatus = Loc.translate("cfsimaging.info.proofserverGetVersionFailed", tProofServerVersion);
            }
            try
            {
                // close the connection to the proof server
                if (iProofServerType == ProofServerType.NewProofServer)
                    iEFIConnectServer64.XF_End(getHostIdentifier());
            }
            catch (Exception e)
            {
                iStatus = "cfsimaging.info.proofserverNoConnection";
            }
        }

        /**
         * This is the key the PM server stores and EFIConnect is called with for agent servers. It
         * is the bare upper-case host when there is no agent, and the agent URI otherwise.
         */
        public String getHostIdentifier()
        {
            if(isEmpty(iAgent))
                return iHost;

            return DEV_TAgentUtils.buildAgentUriString(iAgent, iHost);
        }

    } ;

    /** List of proof servers managed by this model. Each item in the list is of type TProofServer. */
    private Vector<TProofServer>      iProofServers = null;

    /** Reference to the PM server. */
    private PM_TProxy                 iPmServer     = null;

    /** Reference to the old EFI Connect server for getting the version and checking the state. */
    private EFIConnect32_TProxy       iEFIConnectServer32 = null;

    /** Reference to the new efi connect sever. */
    private EFIConnect64_TProxy       iEFIConnectServer64 = null;

    /**
     * These values are matched as substrings of the reported version text, not compared as version
     * numbers.
     */
    private static String sExpectedProofServer32Version = "18.0.0";
    private static String sExpectedProofServer64Version = "20.0.0";
    private static String sLaterProofServer64Version = "23.0.0";
    private static String sLatestProofServer64Version = "24.0.0";
    private static String sVeryLatestProofServer64Version = "25.0.0";

    /**
    * Constructor; loads the proof servers known by the PM server on the current host.
    */
    CFS_TProofServersModel()
    {
        // The list is created before the PM lookup. If the PM lookup fails, the table is left
        // empty or partly filled instead of holding a null list. Exceptions are printed and
        // otherwise swallowed.
        try
        {
            // get current host name
            String tHost = Finder.getHost();

            // init proof servers list
            this.iProofServers = new Vector<CFS_TProofServersModel.TProofServer>();

            // get pm proxy
            this.iPmServer = PM_TProxy.getPMProxy(tHost);

            // Get list of proof servers
            for (String tId: (Vector<String>) (Vector) this.iPmServer.getProofServers())
            {
                String tDeviceHost;
                String tAgent;
                if(DEV_TAgentUtils.isForAgent(tId))
                {
                    tDeviceHost = DEV_TAgentUtils.getDeviceHostFromUri(tId);
                    tAgent = DEV_TAgentUtils.getAgentNameFromUri(tId);
                }
                else
                {
                    tDeviceHost = tId.toUpperCase();
                    tAgent = null;
                }
                TProofServer proofServer = new TProofServer(tDeviceHost, tAgent);
                // add to list
                this.iProofServers.add(proofServer);
            }
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Test for server.
     * 
     * @param aServer Proof server info.
     * @return True if server is present, False otherwise.
     */
    boolean hasProofServer(String aServer)
    {
        for(TProofServer ps : this.iProofServers)
        {
            // The comparison is case-insensitive and uses the full identifier, so an agent URI is
            // compared as a whole.
            if(ps.getHostIdentifier().equalsIgnoreCase(aServer))
            {
                return true;
            }
        }

        return(false);
    }

    /**
     * Add server with given server name.
     * 
     * @param aHost Host name of Proof Server.
     * @param aAgent Agent that proof server connects to.
     * @return True if server was added, false otherwise.
     */
    boolean addProofServer(String aHost, String aAgent)
    {
        boolean tSuccess = false;
        
        // The PM server keys entries by the upper-case host, or by the agent URI built from it.
        String tProofServer = aHost.toUpperCase();
        // A blank or whitespace-only agent is stored as null, so such a server is treated as
        // local.
        if(isEmpty(aAgent))
            aAgent = null;
        else
            tProofServer = DEV_TAgentUtils.buildAgentUriString(aAgent, tProofServer);
        try
        {
            tSuccess = this.iPmServer.addProofServer(tProofServer);
            if(tSuccess)
            {
                TProofServer proofServer = new TProofServer(aHost, aAgent);
                // Agent notification failures are ignored, so the server is added locally even
                // when the agent was not told.
                notifyAgentOnProofServerAdded(proofServer);
                // add to local list
                this.iProofServers.add(proofServer);

                // notify listeners
                this.fireTableRowsInserted(this.getRowCount() - 1, this.getRowCount() - 1);
            }
        } catch(Exception e)
        {
            e.printStackTrace();
        }
        return(tSuccess);
    }

    /** Return a vector with the host names of the proof servers.
     * @return Vector containing strings, each string is the host name of a proof server.
     */
    Vector<String> getProofServers()
    {
        Vector<String> lIds = new Vector<String>();
        for(TProofServer proofServer : iProofServers)
            lIds.add(proofServer.iHost);
        return(lIds);
    }

    /**+++++++++++++++++++++++++++++++++++*/
    /** Model handling */
    /**+++++++++++++++++++++++++++++++++++*/

    /**
     * Get number of columns (always 1).
     * 
     * @return Number of columns is 1.
     */
    public int getColumnCount()
    {
        return 1;
    }

    /**
     * Get number of rows (equal to number of servers).
     * 
     * @return Number of rows.
     */
    public int getRowCount()
    {
        return iProofServers.size();
    }

    /** Delete proof servers. Deleted proof servers are physically deleted by the server.
     * @param aIndex Indices of the proof servers to delete.
     */
    public void deleteValueAt(int[] aIndex)
    {
        // Sorting the caller's array in place lets the loop below delete from the highest index
        // down. Each removal shifts later rows up, so going in descending order keeps the indices
        // still to be processed valid. For example, [1, 3] removes row 3 first and then row 1.
        Arrays.sort(aIndex);

        for(int i = aIndex.length - 1; i >= 0; --i)
            try
            {
                // When the PM removal throws, this row stays in both the list and the PM server,
                // and the loop moves on to the next index.
                TProofServer ps = iProofServers.get(aIndex[i]);
                iPmServer.removeProofServer(ps.getHostIdentifier());
                notifyAgentOnProofServerRemoved(ps);
                iProofServers.remove(aIndex[i]);
                fireTableRowsDeleted(aIndex[i], aIndex[i]);
            } catch(Exception e1)
            {
                e1.printStackTrace();
            }
    }

    /** Get server host name.
     * @param aIndex Server index to get host name from.
     * @return Host name.
     */
    public String getHost(int aIndex)
    {
        return this.iProofServers.get(aIndex).iHost;
    }

    /** Set server host name.
     * @param aIndex Proof server index to set host name for.
     * @param aHost New host name of Proof Server.
     * @param aAgent Agent to use proof server via.
     * @return True if host name was changed, false otherwise.
     */
    public boolean setHost(int aIndex, String aHost, String aAgent)
    {
        boolean tSuccess = false;
        TProofServer proofServer =  this.iProofServers.get(aIndex);
        try
        {
            //pm keeps host name uppercase
            iPmServer.removeProofServer(proofServer.getHostIdentifier());
            notifyAgentOnProofServerRemoved(proofServer);
            String tProofServer = aHost.toUpperCase();
            if(isEmpty(aAgent))
                aAgent = null;
            else
                tProofServer = DEV_TAgentUtils.buildAgentUriString(aAgent, tProofServer);
            tSuccess = this.iPmServer.addProofServer(tProofServer);
            if(tSuccess)
            {
                // The row's fields change only after the PM add succeeds. This keeps
                // getHostIdentifier returning the old key for the restore below.
                proofServer.iHost = aHost.toUpperCase();
                proofServer.iAgent = aAgent;
                notifyAgentOnProofServerAdded(proofServer);
                // Refreshing the status also fires the row update for the table.
                updateStatus(aIndex);
            }
            else
            {
                // recreate old state
                iPmServer.addProofServer(proofServer.getHostIdentifier());
                notifyAgentOnProofServerAdded(proofServer);
            }
        } catch(Exception e1)
        {
            e1.printStackTrace();
        }
        return(tSuccess);
    }

    /**
     * Update server status.
     * 
     * @param aIndex Index of proof server to update status for.
     */
    public void updateStatus(int aIndex)
    {
        this.iProofServers.get(aIndex).updateStatus();
        this.fireTableRowsUpdated(aIndex, aIndex);
    }

    /**
     * Get server status.
     * 
     * @param aIndex Index of proof server to test for the status.
     */
    public String getStatus(int aIndex)
    {
        // iStatus holds either a message key or text that was already translated. Both are passed
        // through translate when read.
        return Loc.translate(this.iProofServers.get(aIndex).iStatus);
    }

    /** Return the name of the agent to use to communicate with the proof server.
     * @param aIndex Index of proof server.
     * @return Agent name, null if no agent should be used for communication.
     */
    public String getAgent(int aIndex)
    {
        return iProofServers.get(aIndex).iAgent;
    }

    /**
     * Get value.
     * 
     * @param aRowIndex Row index to get the value for
     * @param aColumnIndex Column index (ignored)
     * @return Proof server shown in the given row
     */
    public Object getValueAt(int aRowIndex, int aColumnIndex)
    {
        // The whole TProofServer is returned, so the renderer decides what is shown. The column
        // index is ignored.
        return this.iProofServers.get(aRowIndex);
    }

    private static boolean isEmpty(String aValue)
    {
        // Whitespace-only strings count as empty, so "  " returns true.
        return aValue == null || aValue.isEmpty() || aValue.trim().isEmpty();
    }
    
    private DEV_TProxy getDevicesProxy() throws Exception
    {
        return BG_TResourceContainer.getInstance().getResource(DEV_TProxy.class);
    }
    
    private void notifyAgentOnProofServerAdded(TProofServer aProofserver)
    {
        // Only servers with an agent are notified. Any failure, including a failure to look up the
        // devices proxy, is ignored.
        if(!isEmpty(aProofserver.iAgent))
            try
            {
                getDevicesProxy().notifyAgentOnProofServerAdded(aProofserver.iAgent, aProofserver.iHost);
            }
            catch(Exception e)
            {
                // ignore
            }
    }

    private void notifyAgentOnProofServerRemoved(TProofServer aProofserver)
    {
        if(!isEmpty(aProofserver.iAgent))
            try
            {
                getDevicesProxy().notifyAgentOnProofServerRemoved(aProofserver.iAgent, aProofserver.iHost);
            }
            catch(Exception e)
            {
                // ignore
            }
    }
}
