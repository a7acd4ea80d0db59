package com.dorviza.server.dev.clt;

import com.ralletor.bg.core.server.bgmware.BGM_TAsyncClient;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TRequest;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.dorviza.server.dev.tab.TAB_TJobWrapper;
import com.dorviza.server.dev.tab.TAB_TOrderWrapper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Future;

/**
 * The class <code>DEV_TProxy</code> is essentially a wrapper around a
 * <code>BGM_TClient</code> and a <code>BGM_TAsyncClient</code> which also
 * performs the actual composition of the requests and the conversion of the
 * request results.
 */
public class DEV_TProxy {

    /**
     * This is the sentinel query id for the case where the server opened no query. With this id,
     * the fetch methods return null without an RPC and the close methods only clear the field. Ids
     * are compared with equals, so a reply holding -1 matches even if it is a different Integer
     * instance.
     */
    private static final Integer sQueryNoResults = -1;
    /**
     * Synchronous client for every blocking call. It is created here and given its address in the
     * constructor.
     */
    private BGM_TClient iServer = new BGM_TClient();
    /**
     * Asynchronous client for the methods that return a Future and for the calls whose Future is
     * dropped.
     */
    private BGM_TAsyncClient iAsyncServer;
    /**
     * Id of the open job-history query. It is null when no query is open and the -1 sentinel when
     * the server opened none.
     */
    private Integer iQueryTabJobsHisId;
    /**
     * Id of the open orders query, following the same rules as iQueryTabJobsHisId.
     */
    private Integer iQueryTabOrdersId;

    /**
     * @param toIdx - @see DEV_IIF.TabJobCol
     * @return the column name at the given index
     */
    public static String TabJobHisColumnName(short toIdx) {
        // trust that values() will always return the elements in the same order
        return DEV_IIF.TabJobCol.values()[toIdx].name();
    }

    /**
     * Creates a new <code>DEV_TProxy</code> instance.
     *
     * @param toServerURL
     */
    public DEV_TProxy(String toServerURL) {
        // Both clients use the same server URL and the "Devices" service name, so the sync and
        // async variants of a call reach the same endpoint.
        iServer.SetConnectionAddress(toServerURL, "Devices");
        iAsyncServer = new BGM_TAsyncClient(toServerURL, "Devices");
    }

    /**
     * Open table queries are closed first, while iServer still carries the close RPCs, and only
     * then are the clients cancelled. Errors from closing are swallowed so that both connections
     * are always cancelled. The close methods clear their ids in finally, so both ids are null
     * afterwards even when a close RPC fails.
     */
    public void CancelConnection() {
        // cancel tab queries if necessary
        if (iQueryTabJobsHisId != null) {
            try {
                QueryTableJobHisClose();
            } catch (Exception e) {
                // ignore
            }
        }
        if (iQueryTabOrdersId != null) {
            try {
                QueryTableOrdersClose();
            } catch (Exception e) {
                // ignore
            }
        }
        // cancel underlying connections
        if (iServer != null) {
            iServer.CancelConnection();
        }
        if (iAsyncServer != null) {
            iAsyncServer.CancelConnection();
        }
    }

    /**
     * @param toDevicePropsQuery
     * @return a <code>Vector</code> containing the properties of the probed
     *         devices
     * @throws Exception on failure
     */
    @SuppressWarnings("unchecked")
    public Vector<Hashtable<String, Object>> probeDevices(String toDevicePropsQuery) throws Exception {
        // The reply is cast unchecked, so element types are only checked when the caller reads
        // them.
        return (Vector) iServer.RPC(20000, "probeDevices", new Object[]{toDevicePropsQuery});
    }

    /**
     * @param toDeviceID - Full-qualified device id
     * @return the device object indicated by the given <code>toDeviceID</code>,
     *         <code>null</code> if it could not be found.
     * @throws Exception on failure
     */
    public DEV_TDevice findDeviceByID(String toDeviceID) throws Exception {
        Object r = iServer.RPC(20000, "getDeviceByID", new Object[]{toDeviceID});
        // A missing device arrives as a BG_TAnyNull marker rather than null. It is mapped to null
        // so that the cast below does not throw ClassCastException.
        if (r instanceof BG_TAnyNull) {
            r = null;
        }
        return (DEV_TDevice) r;
    }

    /**
     * @param toDeviceCategories - device categories, <code>null</code> means
     *            ALL categories
     * @param toFresh
     * @return a <code>Vector</code> containing devices of the requested
     *         categories
     * @throws Exception on failure
     */
    public Vector<DEV_TDevice> listDevices(String toDeviceCategories, boolean toFresh) throws Exception {
        // toFresh is boxed and sent as the second argument. A null category string is sent as is.
        BGM_TRequest request = BGM_TRequest.builder().timeout(20000)
                .method("listDevices", toDeviceCategories, Boolean.valueOf(toFresh)).zipped().build();
        return (Vector<DEV_TDevice>) iServer.RPC(request);
    }

    /**
     * @param toDevice
     * @return the device as returned by the server
     * @throws Exception on failure
     */
    public DEV_TDevice addDevice(DEV_TDevice toDevice) throws Exception {
        return (DEV_TDevice) iServer.RPC(20000, "addDevice", new Object[]{toDevice});
    }

    /**
     * @param toDevice
     * @return the result returned by the server, -1 if there was nothing to update
     * @throws Exception on failure
     */
    public int updateDevice(DEV_TDevice toDevice) throws Exception {
        int result = -1;
        // Only the dirty columns are sent. When there are none (null), no RPC is made and -1 is
        // returned.
        Hashtable colsToUpd = toDevice.GetColsToUpd();
        if (colsToUpd != null) {
            // A null or non-Integer reply throws while unboxing, before any flag is touched.
            result = ((Integer) iServer.RPC(30000, "updDevice",
                    new Object[]{toDevice.getCategory(), toDevice.getId(), colsToUpd})).intValue();
            // Dirty flags are cleared only when the server reports a positive result. On 0 or an
            // exception they stay set, so a later call resends the same columns.
            if (result > 0) {
                // clear dirty flags
                toDevice.ClearDirtyFlags();
            }
        }
        return result;
    }

    /**
     * @param toDevCategory
     * @param toDevID
     * @throws Exception on failure
     */
    public void removeDevice(String toDevCategory, String toDevID) throws Exception {
        iServer.RPC(20000, "delDevice", new Object[]{toDevCategory, toDevID});
    }

    /**
     * @param pCDIUrl - e.g. tcp://10.4.x.y:44000
     * @return <code>true</code> if it was a new entry and it has been added
     *         successfully, otherwise false if the entry already existed or no
     *         entry was found at the given address
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public boolean registerCDI(String pCDIUrl) throws Exception {
        // A null reply throws NullPointerException while unboxing, so false is returned only when
        // the server says false.
        return ((Boolean) iServer.RPC(20000, "CMD_CDIADD", new Object[]{pCDIUrl})).booleanValue();
    }

    /**
     * @param toCDIOrJobID
     * @return a hashtable with properties
     * @throws Exception on connection failure
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, String> getCDIProperties(String toCDIOrJobID) throws Exception {
        return (Hashtable) iServer.RPC(120000, "CMD_CDIPROP", new Object[]{toCDIOrJobID});
    }

    /**
     * @param toCDIOrJobID
     * @return true if the RIP version is older than 141
     * @throws Exception
     */
    public boolean isCDIOlderThan141(String toCDIOrJobID) throws Exception {
        return ((Boolean) iServer.RPC(120000, "IsCDIOlderThan141", new Object[]{toCDIOrJobID})).booleanValue();
    }

    /**
     * Same as
     * <code>getCDIProperties(String pCDIOrJobID)</code>, but this method will
     * execute asynchronously.
     *
     * @param toCDIOrJobID
     * @return a <code>Future</code> containing a hashtable with properties
     * @throws Exception on connection failure
     */
    @SuppressWarnings("unchecked")
    public Future<Hashtable<String, String>> getCDIPropertiesAsync(String toCDIOrJobID) throws Exception {
        // This is the same remote method and timeout as getCDIProperties, over the asynchronous
        // client.
        return (Future<Hashtable<String, String>>) iAsyncServer.ARPC(120000, "CMD_CDIPROP", toCDIOrJobID);
    }

    /**
     * @param toCDIOrJobID
     * @return a hashtable containing the configuration of this CDI
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, String> listConfCDI(String toCDIOrJobID) throws Exception {
        BGM_TRequest request = BGM_TRequest.builder().timeout(120000).method("CMD_LISTCONF", toCDIOrJobID).zipped().build();
        return (Hashtable) iServer.RPC(request);
    }

    /**
     * Same as <code>listConfCDI(String pCDIOrJobID)</code>, but this method
     * will execute asynchronously.
     *
     * @param toCDIOrJobID
     * @return a <code>Future</code> containing a hashtable containing the
     *         configuration of this CDI
     * @throws Exception
     */
    @SuppressWarnings({"unchecked"})
    public Future<Hashtable<String, String>> listConfCDIAsync(String toCDIOrJobID) throws Exception {
        BGM_TRequest request = BGM_TRequest.builder().timeout(120000).method("CMD_LISTCONF", toCDIOrJobID).zipped().build();
        return (Future) iAsyncServer.ARPC(request);
    }

    /**
     * @param toCDIOrJobID
     * @param toJobID
     * @param toAdvanced - possible keys in the returned hashtable are :
     *            max_adv_glow_delay, max_advanced_beams, max_increase_res_x,
     *            max_adv_zip_delay if 'toAdvanced' is false the keys are =
     *            synch_group, multiadv
     * @return a hashtable containing the merged plate (internals) of a CDI,
     *         <code>null</code> if the result is not a hashtable
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> getMergedPlateInfoCDI(String toCDIOrJobID, String toJobID, boolean toAdvanced) throws Exception {
        // Any reply that is not a Hashtable, including a BG_TAnyNull marker, results in null.
        Object internals = iServer.RPC(150000, "CMD_QLIST_ID=", new Object[]{toCDIOrJobID, toJobID, Boolean.valueOf(toAdvanced)});
        if (internals instanceof Hashtable) {
            return (Hashtable) internals;
        } else {
            return null;
        }
    }

    /**
     * Calls
     * <code>getMergedPlateInfoCDI(String pCDIOrJobID, String pJobID, false);</code>
     *
     * @param toCDIOrJobID
     * @param toJobID
     * @return the merged plate info, <code>null</code> if not available
     * @throws Exception
     */
    public Hashtable<String, Object> getMergedPlateInfoCDI(String toCDIOrJobID, String toJobID) throws Exception {
        // false selects the synch_group and multiadv keys instead of the advanced ones.
        return getMergedPlateInfoCDI(toCDIOrJobID, toJobID, false);
    }

    /**
     * @param toCDIOrJobID
     * @return a vector containing the devices queue items for this CDI
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Vector<Hashtable<String, Object>> listQueueCDI(String toCDIOrJobID) throws Exception {
        BGM_TRequest request = BGM_TRequest.builder().timeout(120000).method("CMD_QLIST", toCDIOrJobID).zipped().build();
        return (Vector) iServer.RPC(request);
    }

    /**
     * Same as <code>listQueueCDI(String toCDIOrJobID)</code>, but this method
     * will execute asynchronously.
     *
     * @param toCDIOrJobID
     * @return a <code>Future</code> containing a vector of the possible devices
     *         queue items for this CDI
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Future<Vector<Hashtable<String, Object>>> listQueueCDIAsync(String toCDIOrJobID) throws Exception {
        BGM_TRequest request = BGM_TRequest.builder().timeout(120000).method("CMD_QLIST", toCDIOrJobID).zipped().build();
        return (Future) iAsyncServer.ARPC(request);
    }

    /**
     * @param toTABOrJobID
     * @return a vector containing the devices (rip) queue items for this TAB
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Vector<Hashtable<String, Object>> listQueueTAB(String toTABOrJobID) throws Exception {
        BGM_TRequest request = BGM_TRequest.builder().timeout(120000).method("TAB_LISTQUEUE", toTABOrJobID).zipped().build();
        return (Vector) iServer.RPC(request);
    }

    /**
     * See
     * <code>listQueueTAB(String pTABOrJobID)</code>.
     *
     * @param toTABOrJobID
     * @return a <code>Future</code> containing a vector of the possible devices
     *         queue items for this TAB
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Future<Vector<Hashtable<String, Object>>> listQueueTABAsync(String toTABOrJobID) throws Exception {
        BGM_TRequest request = BGM_TRequest.builder().timeout(120000).method("TAB_LISTQUEUE", toTABOrJobID).zipped().build();
        return (Future) iAsyncServer.ARPC(request);
    }

    /**
     * See
     * <code>listQueueCDI(String toCDIOrJobID)</code>.
     * @param toTiffOrJobID
     * @param toJobID
     * @param toAdvanced
     * @return a <code>Future</code> containing a vector of the possible devices
     *         queue items for this TIFF
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Future<Vector<Hashtable<String, Object>>> listQueueTIFFAsync(String toTiffOrJobID, String toJobID, boolean toAdvanced) throws Exception {
        // This async form sends a third, Boolean argument for the advanced flag.
        BGM_TRequest request = BGM_TRequest.builder().timeout(120000).method("TIFF_LISTQUEUE", toTiffOrJobID, toJobID, Boolean.valueOf(toAdvanced)).zipped().build();
        return (Future) iAsyncServer.ARPC(request);
    }

    /**
     * @param toTiffOrJobID
     * @param toJobID
     * @return a vector containing the devices queue items for this TIFF
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Vector<Hashtable<String, Object>> listQueueTIFF(String toTiffOrJobID, String toJobID) throws Exception {
        // Only two arguments are sent here. Unlike listQueueTIFFAsync, there is no advanced flag.
        BGM_TRequest request = BGM_TRequest.builder().timeout(120000).method("TIFF_LISTQUEUE", toTiffOrJobID, toJobID).zipped().build();
        return (Vector) iServer.RPC(request);
    }

    /**
     * This is simply a wrapper around
     * <code>getTableResourceNames(DEV_TDevice, String, String)</code>
     *
     * @param toDevice
     * @param toResourceCategories
     * @return a collection containing the names of the resources
     * @throws Exception
     */
    public Collection<String> getTableResourceNames(DEV_TDevice toDevice, String toResourceCategories) throws Exception {
        // A null CDI or job id is sent as the third argument.
        return getTableResourceNames(toDevice, toResourceCategories, null);
    }

    /**
     * Same as <code>getTableResourceNames(DEV_TDevice, String)</code> but this method will execute asynchronous
     * @param toDevice
     * @param toResourceCategories
     * @return a <code>Future</code> containing a collection of the names of the
     *         table resources
     * @throws Exception
     */
    public Future<Collection<String>> getTableResourceNamesAsync(DEV_TDevice toDevice, String toResourceCategories) throws Exception {
        // A null CDI or job id is sent as the third argument.
        return getTableResourceNamesAsync(toDevice, toResourceCategories, null);
    }

    /**
     * @param toDevice
     * @param toResourceCategories - can be 'media-ID', 'plateType' or both (separated by a ';')
     * @param toCDIOrJobID
     * @return a collection containing the names of the resource IDs for the given categories
     * @throws Exception
     */
    public Collection<String> getTableResourceNames(DEV_TDevice toDevice, String toResourceCategories, String toCDIOrJobID) throws Exception {
        BGM_TRequest request = BGM_TRequest.builder().timeout(120000)
                .method("TAB_GetResourceNames", toDevice, toResourceCategories, toCDIOrJobID).zipped().build();
        return (Collection) iServer.RPC(request);
    }

    /**
     * Same as <code>getTableResourceNames(DEV_TDevice, String, String)</code> but this method will execute asynchronous
     * @param toDevice
     * @param toResourceCategories
     * @param toCDIOrJobID
     * @return a <code>Future</code> containing a collection of the names of
     *         table the resources
     * @throws Exception
     */
    public Future<Collection<String>> getTableResourceNamesAsync(DEV_TDevice toDevice, String toResourceCategories, String toCDIOrJobID) throws Exception {
        BGM_TRequest request = BGM_TRequest.builder().timeout(120000)
                .method("TAB_GetResourceNames", toDevice, toResourceCategories, toCDIOrJobID).zipped().build();
        return (Future) iAsyncServer.ARPC(request);
    }

    /**
     * This is a wrapper around <code>getAllTableResourceNames(String,String)</code>
     *
     * @param toResourceCategories
     * @return a collection containing the names of the resources
     * @throws Exception
     */
    public Collection<String> getAllTableResourceNames(String toResourceCategories) throws Exception {
        // A null CDI or job id is sent as the second argument.
        return getAllTableResourceNames(toResourceCategories, null);
    }

    /**
     * Same as <code>getAllTableResourceNames(String toResourceCategories)</code> but this method will execute asynchronous
     * @param toResourceCategories
     * @return a <code>Future</code> containing a collection of the names of
     *         all the table resources
     * @throws Exception
     */
    public Future<Collection<String>> getAllTableResourceNamesAsync(String toResourceCategories) throws Exception {
        // A null CDI or job id is sent as the second argument.
        return getAllTableResourceNamesAsync(toResourceCategories, null);
    }

    /**
     * @param toResourceCategories - can be 'media-ID', 'plateType' or both (separated by a ';')
     * @param toCDIOrJobID
     * @return a collection containing the names of the resource IDs for the given categories
     * @throws Exception
     */
    public Collection<String> getAllTableResourceNames(String toResourceCategories, String toCDIOrJobID) throws Exception {
        BGM_TRequest request = BGM_TRequest.builder().timeout(120000).method("TAB_GetAllResourceNames", toResourceCategories, toCDIOrJobID).zipped().build();
        return (Collection) iServer.RPC(request);
    }

    /**
     * Same as <code>getAllTableResourceNames(String, String)</code> but this method will execute asynchronous
     * @param toResourceCategories
     * @param toCDIOrJobID
     * @return a <code>Future</code> containing a collection of the names of
     *         all the table resources
     * @throws Exception
     */
    public Future<Collection<String>> getAllTableResourceNamesAsync(String toResourceCategories, String toCDIOrJobID) throws Exception {
        BGM_TRequest request = BGM_TRequest.builder().timeout(120000).method("TAB_GetAllResourceNames", toResourceCategories, toCDIOrJobID).zipped().build();
        return (Future) iAsyncServer.ARPC(request);
    }

    /**
     * @param toDevice
     * @param toCategoriesCSV - a COMMA separated string
     * @return a <code>Future</code> containing a collection of maps, each describing the properties of a resource
     * @throws Exception
     */
    public Future<Collection<Map<String, Object>>> getJDFResourceInfosAsync(DEV_TDevice toDevice, String
            toCategoriesCSV) throws Exception {
        BGM_TRequest request = BGM_TRequest.builder().timeout(120000).method("JDF_GetResourceInfos", toDevice, toCategoriesCSV).zipped().build();
        return (Future) iAsyncServer.ARPC(request);
    }

    /**
     * Sends an abort signal for the given JDF job in the device's jdf queue to the agent
     * @param toDeviceIDString full-qualified device ID
     * @param toJMFPath JMF path
     * @param toQEntryID queue entry ID
     * @param toDeviceJobID device job ID
     * @return true on success. Anything else should be interpreted as failure.
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public boolean abortJDFQueueEntry(String toDeviceIDString, String toJMFPath, String toQEntryID, String toDeviceJobID) throws Exception {
        // This request is not marked zipped, unlike most other builder calls in this class.
        Object rval = iServer.RPC(BGM_TRequest.builder().timeout(20000).method("JDF_Cancel", toDeviceIDString, toJMFPath, toQEntryID, toDeviceJobID).build());
        // Any reply other than a Boolean, including null, counts as false.
        return (rval instanceof Boolean) ? ((Boolean) rval).booleanValue() : false;
    }

    /**
     * This method basically functions the same way as getJDFResourceInfosAsync, but it returns ALL infos.
     * @param toKnownDevsQuery - An agent protocol specifying known devices
     * @param toCategoriesCSV
     * @return a <code>Future</code> containing a collection of resource information
     */
    public Future<Collection<Map<String, Object>>> getAllJDFResourceInfosAsync(String toKnownDevsQuery, String toCategoriesCSV) throws Exception {
        BGM_TRequest request = BGM_TRequest.builder().timeout(120000).method("JDF_GetAllResourceInfos", toKnownDevsQuery, toCategoriesCSV).zipped().build();
        return (Future) iAsyncServer.ARPC(request);
    }

    /**
     * JDF_gkd = JDF_getKnownDevices Gets all devices which are known by the agent corresponding to a given query String (agent-protocol)
     *
     * @param toQuery allowed keys :<br>
     *            host name, manufactures (separated by slashes), ip address<br>
     * @param toAppType
     * @return a collection of maps describing the known devices
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Collection<Map<String, String>> getKnownDevices(String toQuery, String toAppType) throws Exception {
        BGM_TRequest request = BGM_TRequest.builder().timeout(20000).method("JDF_gkd", toQuery, toAppType).zipped().build();
        return (Collection) iServer.RPC(request);
    }

    /**
     * Convenience method that calls the agent protocol
     * directly for a single device.
     *
     * @param toDevice the device URL format is : agent://[agentID]/[JDF_Keyword]=[value]/?jdf=[JMF_PATH]&command=[JDF_COMMAND_KEYWORD] [] = variable fields / = slash-separated elements
     * @return a map containing the extracted status info
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> getJDFDeviceStatus(DEV_TDevice toDevice) throws Exception {
        return (Map<String, String>) iServer.RPC(20000, "JDF_gds", new Object[]{toDevice});
    }

    /**
     * Convenience method that calls the agent protocol
     * directly for a single device, asynchronously.
     *
     * @param toAsyncDevice
     * @return a map containing the extracted status info
     */
    @SuppressWarnings("unchecked")
    public Future<Map<String, String>> getJDFDeviceStatusAsync(DEV_TDevice toAsyncDevice) throws Exception {
        return (Future<Map<String, String>>) iAsyncServer.ARPC(20000, "JDF_gds", toAsyncDevice);
    }

    /**
     * Convenience method to fetch the queue of a device via its agent.
     * An example devID could be :
     * <code>"http://device.example:55555/JobDetails"
     * </code>
     *
     * @param toDevice The device URL format is : agent://[agentID]/[JDF_Keyword]=[value]/?jdf=[JMF_PATH]&command=[JDF_COMMAND_KEYWORD] [] = variable fields / = slash-separated elements
     * @return a list of maps (list ! => ordered), each containing a queue item for this device
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getJDFDeviceQueue(DEV_TDevice toDevice) throws Exception {
        return (List<Map<String, Object>>) iServer.RPC(BGM_TRequest.builder().timeout(20000).method("JDF_gdq", toDevice).zipped().build());
    }

    /**
     * Convenience method to fetch the queue of a device via its agent. Executes an
     * <b>ASYNCHRONOUS</b> request An example devID could be :
     * <code>"http://device.example:55555/JobDetails"
     * </code>
     *
     * @param toAsyncDevice The device URL format is : agent://[agentID]/[JDF_Keyword]=[value]/?jdf=[JMF_PATH]&command=[JDF_COMMAND_KEYWORD] [] = variable fields / = slash-separated elements
     * @return a <code>java.util.concurrent.Future</code> containing a list of maps (list ! => ordered), each containing a queue item for this device
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Future<List<Map<String, Object>>> getJDFDeviceQueueAsync(DEV_TDevice toAsyncDevice) throws Exception {
        return (Future<List<Map<String, Object>>>) iAsyncServer.ARPC(BGM_TRequest.builder().timeout(20000).method("JDF_gdq", toAsyncDevice).zipped().build());
    }

    /**
     * Convenience method to fetch the queue of a device via its agent.
     *
     * @param toDevice    the device URL format is : agent://[agentID]/[JDF_Keyword]=[value]/?jdf=[JMF_PATH]&command=[JDF_COMMAND_KEYWORD] [] = variable fields / = slash-separated elements
     * @param toJDFLabels
     * @return a list of maps (list ! => ordered), each containing a queue item for this device,
     * <code>null</code> if the result is not a list
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getJDFDeviceQueue(String toDevice, String toJDFLabels) throws Exception {
        Object rval = iServer.RPC(BGM_TRequest.builder().timeout(20000).method("JDF_gdq", toDevice, toJDFLabels).zipped().build());
        // A reply that is not a List results in null instead of a ClassCastException.
        return (rval instanceof List) ? (List<Map<String, Object>>) rval : null;
    }

    /**
     * Retrieves all the currently available generic DFE types.
     * @return a <code>java.util.List</code> of all currently available generic DFE type identification strings
     */
    @SuppressWarnings("unchecked")
    public List<String> getGenericDFETypes() throws Exception {
        return (List) iServer.RPC(20000, "JDF_GetGenericDFETypes");
    }

    /**
     * Retrieves all available capabilities for a given generic DFE device.
     * @return a <code>java.util.List</code> containing the capabilities of the given device
     */
    @SuppressWarnings("unchecked")
    public List<String> getGenericDFECapabilities(DEV_TDevice toDevice) throws Exception {
        return (List<String>) iServer.RPC(20000, "JDF_GetGenericDFECapabilities", new Object[]{toDevice});
    }

    /**
     * @param toCDIOrJobID
     * @return a vector with hashtables of plate types
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Vector<Hashtable<String, String>> listPlateTypesCDI(String toCDIOrJobID) throws Exception {
        return (Vector) iServer.RPC(120000, "CMD_CDIPLATELIST", new Object[]{toCDIOrJobID});
    }

    /**
     * @param toCDIOrJobID
     * @return a Vector with Hashtables for all available drums of a RIP
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Vector<Hashtable<String, String>> listDrumsCDI(String toCDIOrJobID) throws Exception {
        return (Vector) iServer.RPC(BGM_TRequest.builder().timeout(120000).method("CMD_CDIDRUMLIST", toCDIOrJobID).zipped().build());
    }

    /**
     * Same as <code>listDrumsCDI(String pCDIOrJobID)</code>, but this method will execute asynchronously.
     *
     * @param toCDIOrJobID
     * @return a <code>Future</code> containing a Vector with Hashtables for all
     *         available drums of a RIP
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Future<Vector<Hashtable<String, String>>> listDrumsCDIAsync(String toCDIOrJobID) throws Exception {
        return (Future) iAsyncServer.ARPC(BGM_TRequest.builder().timeout(120000).method("CMD_CDIDRUMLIST", toCDIOrJobID).zipped().build());
    }

    /**
     * @param toCDIOrJobID
     * @param toFileURL specifies the url of the file to get
     * @return a vector of strings, <code>null</code> if the result is not a vector
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Vector<String> getCDIFile(String toCDIOrJobID, String toFileURL) throws Exception {
        Object rval = iServer.RPC(BGM_TRequest.builder().timeout(20000).method("CMD_CDIGETFILE", toCDIOrJobID, toFileURL).zipped().build());
        // A reply that is not a Vector results in null instead of a ClassCastException.
        return (rval instanceof Vector) ? (Vector<String>) rval : null;
    }

    /**
     * @param toCDIOrJobID
     * @param toJobID
     * @return the Queue entry properties
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> getCDIQueueEntryProperties(String toCDIOrJobID, String toJobID) throws Exception {
        return (Hashtable<String, Object>) iServer.RPC(20000, "CMD_CDIJOBSIZE", new Object[]{toCDIOrJobID, toJobID});
    }

    /**
     * Reorders a list of job names (ids).
     *
     * @param toCDIOrJobID
     * @param toJobIDs the jobs to reorder will be passed as fileNames
     * @param toPosition 0 = first jobname in sequence of changed jobnames will be on top 1 = first jobname will be pushed in the direction of 2, second goes to 1,..., last one goes on top (like
     *            send to top) 2 = first jobname will be pushed in the direction of the last one, last one will be just before that one,... (like send to bottom)
     * @return true on success
     * @throws Exception
     */
    public boolean reorderJobsCDI(String toCDIOrJobID, Vector<String> toJobIDs, String toPosition) throws Exception {
        // Boolean.TRUE.equals turns a null or non-Boolean reply into false without throwing. The
        // position is sent as a String here, while reorderJobsTAB sends an Integer.
        return Boolean.TRUE.equals(iServer.RPC(20000, "CMD_JOBREORDER", new Object[]{toCDIOrJobID, toJobIDs, toPosition}));
    }

    /**
     * Reorders a list of job names (ids).
     *
     * @param toTABOrJobID
     * @param toJobIDs the job ids to reorder
     * @param toPosition 0 = first jobname in sequence of changed jobnames will be on top 1 = first jobname will be pushed in the direction of 2, second goes to 1,..., last one goes on top (like
     *            send to top) 2 = first jobname will be pushed in the direction of the last one, last one will be just before that one,... (like send to bottom)
     * @return true on success
     * @throws Exception
     */
    public boolean reorderJobsTAB(String toTABOrJobID, Vector<String> toJobIDs, int toPosition) throws Exception {
        // The int position is boxed to Integer. A null or non-Boolean reply gives false.
        return Boolean.TRUE.equals(iServer.RPC(20000, "TAB_JOBREORDER", new Object[]{toTABOrJobID, toJobIDs, Integer.valueOf(toPosition)}));
    }

    /**
     * This function takes care of requeueing and reordering.
     *
     * @param toTABOrJobID
     * @param toQueryInfos a list of one or more maps with (string) objects per table entry
     * @param toMode       0 = first jobname in sequence of changed jobnames will be on top 1 = first jobname will be pushed in the direction of 2, second goes to 1,..., last one goes on top (like
     *                     send to top) 2 = first jobname will be pushed in the direction of the last one, last one will be just before that one,... (like send to bottom)
     * @return a list of maps with objects per table entry
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> requeueJobsTAB(String toTABOrJobID, List<Map<String, String>> toQueryInfos, int toMode) throws Exception {
        return (List<Map<String, Object>>) iServer.RPC(20000, "TAB_JOBREQUEUE", new Object[]{toTABOrJobID, toQueryInfos, Integer.valueOf(toMode)});
    }

    /**
     * Composes and sends the TAB_SplitJob command.
     *
     * @param toTABOrJobID
     * @param toJobID
     * @param toPositions
     * @return true on success
     */
    public boolean splitJobTAB(String toTABOrJobID, String toJobID, Collection<Integer> toPositions) throws Exception {
        // A null or non-Boolean reply gives false rather than an exception.
        return Boolean.TRUE.equals(iServer.RPC(20000, "TAB_SplitJob", new Object[]{toTABOrJobID, toJobID, toPositions}));
    }

    /**
     * @param toCDIOrJobID
     * @return a vector of hashes with modulator and power values
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Vector<Hashtable<String, Object>> getPowerCDI(String toCDIOrJobID) throws Exception {
        return (Vector<Hashtable<String, Object>>) iServer.RPC(20000, "CMD_CDIGETPOWER", new Object[]{toCDIOrJobID});
    }

    /**
     * @param toCDIOrJobID
     * @return a vector of hashes with parameters for all modulators of a cdi
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Vector<Hashtable<String, Object>> listModListCDI(String toCDIOrJobID) throws Exception {
        return (Vector<Hashtable<String, Object>>) iServer.RPC(20000, "CMD_CDIMODLIST", new Object[]{toCDIOrJobID});
    }

    /**
     * @param toCDIOrJobID
     * @return a hashtable with global recordHead parameters
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> getGlobalParCDI(String toCDIOrJobID) throws Exception {
        return (Hashtable<String, Object>) iServer.RPC(20000, "CMD_CDIGLOBALPAR", new Object[]{toCDIOrJobID});
    }

    /**
     * @param toCDIOrJobID
     * @param toSettingValue
     * @return - a hashtable with key-value(s) that are found in the CDI's settings
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> getRcValueCDI(String toCDIOrJobID, String toSettingValue) throws Exception {
        return (Hashtable<String, Object>) iServer.RPC(20000, "CMD_CDIRCVALUE", new Object[]{toCDIOrJobID, toSettingValue});
    }

    /**
     * @param toCDIOrJobID
     * @return a hashtable with machine info
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> getMachInfCDI(String toCDIOrJobID) throws Exception {
        return (Hashtable<String, Object>) iServer.RPC(20000, "CMD_CDIGETMACHINF", new Object[]{toCDIOrJobID});
    }

    /**
     * @param toCDIOrJobID
     * @return a <code>Future</code> containing a hashtable with machine info
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Future<Hashtable<String, Object>> getMachInfCDIAsync(String toCDIOrJobID) throws Exception {
        return (Future<Hashtable<String, Object>>) iAsyncServer.ARPC(BGM_TRequest.builder().timeout(20000).method("CMD_CDIGETMACHINF", toCDIOrJobID).zipped().build());
    }

    /**
     * @param toCDIOrJobID
     * @return a hashtable with version related key-values
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> getCdiVersionCDI(String toCDIOrJobID) throws Exception {
        return (Hashtable<String, Object>) iServer.RPC(20000, "CMD_CDIVERSION", new Object[]{toCDIOrJobID});
    }

    /**
     * @param toCDIOrJobID
     * @return a hashtable with queue timing related key-values
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> getCDIQueueTime(String toCDIOrJobID) throws Exception {
        return (Hashtable<String, Object>) iServer.RPC(20000, "CMD_CDIQUEUETIME", new Object[]{toCDIOrJobID});
    }

    /**
     * @param toCDIOrJobID
     * @return a map with key value pairs with information for the device
     *         dashboard.
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> getCDIDashboardInfo(String toCDIOrJobID) throws Exception {
        return (Hashtable) iServer.RPC(30000, "dbi", new Object[]{toCDIOrJobID});
    }

    /**
     * Will be returning a hashtable containing all information for the device dashboard.
     * @param toTIFFID
     * @return a map with key-value pairs with information for the device
     *         dashboard.
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> getTIFFDashboardInfo(String toTIFFID) throws Exception {
        return (Hashtable) iServer.RPC(30000, "dbt", new Object[]{toTIFFID});
    }

    /**
     * @param toCDIOrJobID
     * @param toResolution
     * @return the max advanced beams.
     * @throws Exception
     */
    public int getCDIMaxAdvBeams(String toCDIOrJobID, double toResolution) throws Exception {
        // toResolution is boxed to Double. A null reply throws while unboxing.
        return ((Integer) iServer.RPC(20000, "GetCDIMaxAdvBeams", new Object[]{toCDIOrJobID, Double.valueOf(toResolution)})).intValue();
    }

    /**
     * Submits a job to the CDI.
     * @param toCDIOrJobID
     * @param toFileURL
     * @return an hashtable with properties as returned by CDI
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> submitJobCDI(String toCDIOrJobID, URI toFileURL) throws Exception {
        // toASCIIString sends non-ASCII characters percent-encoded. A null URI throws before any
        // RPC is made.
        return (Hashtable<String, Object>) iServer.RPC(120000, "CMD_CDIADDJOB", new Object[]{toCDIOrJobID, toFileURL.toASCIIString()});
    }

    /**
     * Adds a job to a device through CDI.
     *
     * @param toCDIOrJobID
     * @param toURL
     * @return a hashtable with the result properties
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> submitJobDeviceCDI(String toCDIOrJobID, URI toURL) throws Exception {
        // This is the same URI-to-ASCII conversion as submitJobCDI, but it calls the
        // CMD_CDIADDJOB2 method.
        return (Hashtable<String, Object>) iServer.RPC(120000, "CMD_CDIADDJOB2", new Object[]{toCDIOrJobID, toURL.toASCIIString()});

    }

    /**
     * @param toCDIOrJobID
     * @param toJobID
     * @throws Exception on failure
     * @return true if successful
     */
    public boolean removeJobCDI(String toCDIOrJobID, String toJobID) throws Exception {
        // A null reply throws while unboxing instead of returning false.
        return ((Boolean) iServer.RPC(120000, "CMD_CDIRMJOB", new Object[]{toCDIOrJobID, toJobID})).booleanValue();
    }

    /**
     * @param toReference
     * @param toURL
     * @return true if successfull
     * @throws Exception
     */
    public Boolean removeTIFFFile(String toReference, BG_TURL toURL) throws Exception {
        // The reply is unboxed and boxed again, so a null reply throws rather than being returned
        // as null.
        return ((Boolean) iServer.RPC(120000, "CMD_TIFFRMFILE", new Object[]{toReference, toURL})).booleanValue();
    }

    /**
     * @param toTIFFID
     * @param toJobID
     * @throws Exception
     */
    public boolean removeFlexoJobTIFF(String toTIFFID, String toJobID) throws Exception {
        // A null reply throws while unboxing.
        return ((Boolean) iServer.RPC(120000, "CMD_TIFFRMFLJOB", new Object[]{toTIFFID, toJobID})).booleanValue();
    }

    /**
     * @param pFile     - the TABid or a TABJobID
     * @param toJobName - a job UniqueID or AMIcutID
     * @throws Exception
     */
    public void removeJobTAB(String pFile, String toJobName) throws Exception {
        iServer.RPC(120000, "TAB_RMJOB", new Object[]{pFile, toJobName});
    }

    /**
     * Removes several TAB jobs at once.
     *
     * @param toTABOrJobID
     * @param toJobIDs     - the jobs to remove, plural of
     *                     <code>removeJobTAB(String pFile, String toJobName)</code>
     * @throws Exception
     */
    public void removeJobsTAB(String toTABOrJobID, Vector<String> toJobIDs) throws Exception {
        iServer.RPC(120000, "TAB_RMJOBS", new Object[]{toTABOrJobID, toJobIDs});
    }

    /**
     * @param pFile     - the TABid or a TABJobID
     * @param toJobName - a job UniqueID or AMIcutID
     * @return a <code>png</code> datablock
     * @throws Exception
     */
    public BG_TDataBlock getJobPreviewTAB(String pFile, String toJobName) throws Exception {
        return (BG_TDataBlock) iServer.RPC(120000, "TAB_GETJOBPNG", new Object[]{pFile, toJobName});
    }

    /**
     * @param pFile - the TABid or a TABJobID
     * @return a <code>png</code> data block
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Future<BG_TDataBlock> getJobPreviewTABAsync(String pFile, String toJobName) throws Exception {
        return (Future<BG_TDataBlock>) iAsyncServer.ARPC(120000, "TAB_GETJOBPNG", pFile, toJobName);
    }

    /**
     * Only job ids are sent; no TAB or CDI id is part of the request.
     */
    @SuppressWarnings("unchecked")
    public Vector<BG_TURL> getJDFTAB(Vector<String> toJobIDs) throws Exception {
        return (Vector<BG_TURL>) iServer.RPC(120000, "TAB_GETJDF", new Object[]{toJobIDs});
    }

    /**
     * Request the png preview of the joblist on the TAB.
     *
     * @param pFile - the TABid or a TABJobID
     * @return a png DataBlock of the queue
     * @throws Exception
     */
    public BG_TDataBlock getJobHisPreviewTAB(String pFile) throws Exception {
        return (BG_TDataBlock) iServer.RPC(120000, "TAB_GETJOBHISPNG", new Object[]{pFile});
    }

    /**
     * @param pFile - the TABid or a TABJobID
     * @return a <code>Future</code> containing a <code>png</code>
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Future<BG_TDataBlock> getJobHisPreviewTABAsync(String pFile) throws Exception {
        return (Future<BG_TDataBlock>) iAsyncServer.ARPC(120000, "TAB_GETJOBHISPNG", pFile);
    }

    /**
     * Sends the CMD_CDIRMJOB2 command for the given job.
     *
     * @param toCDIOrJobID
     * @param pFile
     * @return a hashtable with the result properties
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> removeJobDeviceCDI(String toCDIOrJobID, String pFile) throws Exception {
        return (Hashtable<String, Object>) iServer.RPC(120000, "CMD_CDIRMJOB2", new Object[]{toCDIOrJobID, pFile});
    }

    /**
     * @param pFile - the table id
     * @return a <code>Hashtable</code> of properties
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> getTableProperties(String pFile) throws Exception {
        return (Hashtable<String, Object>) iServer.RPC(20000, "TAB_PROPS", new Object[]{pFile});
    }

    /**
     * Request
     * <code>BG_TDataBlock</code> containing the preview of the
     * <code>TTableFile</code> with ID
     * <code>pFile</code> . It will execute asynchronous, hence the return value.
     *
     * @param pFile - the tableID to generate a preview from
     * @return a <code>Future</code> containing a <code>BG_TDataBlock</code>
     *         containing the preview of the
     *         <code>TTableFile</code>
     * @throws Exception if an error occurs while processing the request
     */
    public Future<BG_TDataBlock> getTablePreviewAsync(String pFile) throws Exception {
        return (Future<BG_TDataBlock>) iAsyncServer.ARPC(120000, "TAB_PREVIEW", pFile);
    }

    /**
     * Request
     * <code>BG_TDataBlock</code> containing the preview of the
     * <code>TTableFile</code> with ID
     * <code>pFile</code>.
     *
     * @param pFile - the tableID to generate a preview from
     * @return a <code>BG_TDataBlock</code> containing the preview of the
     *         <code>TTableFile</code>
     * @throws Exception if an error occurs while processing the request
     */
    public BG_TDataBlock getTablePreview(String pFile) throws Exception {
        return (BG_TDataBlock) iServer.RPC(120000, "TAB_PREVIEW", new Object[]{pFile});
    }

    /**
     * @param pFile - the table id
     * @return a <code>Future</code> containing a <code>Hashtable</code> of
     *         properties
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Future<Hashtable<String, Object>> getTablePropertiesAsync(String pFile) throws Exception {
        return (Future<Hashtable<String, Object>>) iAsyncServer.ARPC(20000, "TAB_PROPS", pFile);
    }

    /**
     * @param pFile - the TIFFID
     * @return a hashTable with special prop data
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Future<Hashtable<String, Object>> getTIFFPropertiesAsync(String pFile) throws Exception {
        return (Future<Hashtable<String, Object>>) iAsyncServer.ARPC(20000, "TIFF_PROPS", pFile);
    }

    /**
     * @param toFilterSet
     * @param toReturnFields shorts pointing to @see TabJobCol enum entries
     * @return the total number of items that were put on buffer. Use this info to step through the result sequence properly.
     * @throws Exception
     */
    public int QueryTableJobsHisOpen(DB_TFilterSet toFilterSet, short[] toReturnFields) throws Exception {
        // Each proxy holds at most one job-history query. A second open before a close throws, so
        // the id of the first query is never overwritten.
        if (iQueryTabJobsHisId != null) {
            throw new IllegalStateException("Close previous (TabJobHis) query first.");
        }
        // open query
        List result = (List) iServer.RPC(60000, "TAB_jho", new Object[]{toFilterSet, Arr2ShortVec(toReturnFields)});
        // extract info
        iQueryTabJobsHisId = (Integer) result.get(0);
        // Element 0 of the reply is the query id, which may be the -1 sentinel, and element 1 is
        // the total row count. The id is stored before the count is unboxed, so a bad count still
        // leaves the query registered and it must be closed. If the open RPC itself throws, the
        // field stays null and open can be retried.
        return ((Integer) result.get(1)).intValue();
    }

    /**
     * Can be used on length of the result set returned by opening the query.
     *
     * @param toOffset     - offset into the buffer whith items
     * @param toMaxResults - the maximum amount of results to obtain
     * @return the results
     * @throws Exception on failure
     */
    public TAB_TJobWrapper[] QueryTableJobsHis(int toOffset, int toMaxResults) throws Exception {
        // Pages are addressed by offset and maxResults within the count returned by open. For
        // example, a count of 250 read in pages of 100 uses offsets 0, 100 and 200.
        if (iQueryTabJobsHisId == null) {
            throw new IllegalStateException("No (TabJobHis) query active.");
        }
        TAB_TJobWrapper[] result = null;
        // For the sentinel id this returns null, not an empty array, so callers must check for
        // null.
        if (!iQueryTabJobsHisId.equals(sQueryNoResults)) {
            // Page fetches use 240000, while open and close use 60000.
            Vector jobs = (Vector) iServer.RPC(BGM_TRequest.builder().timeout(240000).method("TAB_jhg", iQueryTabJobsHisId, Integer.valueOf(toOffset), Integer.valueOf(toMaxResults)).zipped().build());
            // copyInto requires every element of the reply to be a TAB_TJobWrapper and throws
            // ArrayStoreException otherwise.
            result = new TAB_TJobWrapper[jobs.size()];
            jobs.copyInto(result);
        }
        return result;
    }

    /**
     * @throws Exception on failure
     */
    public void QueryTableJobHisClose() throws Exception {
        if (iQueryTabJobsHisId == null) {
            throw new IllegalStateException("No (TabJobHis) query active.");
        }
        // The finally block clears the id even when the close RPC throws, so a new query can be
        // opened; the exception still reaches the caller. The sentinel id has no server-side
        // query, so no RPC is sent for it.
        if (!iQueryTabJobsHisId.equals(sQueryNoResults)) {
            try {
                iServer.RPC(60000, "TAB_jhc", new Object[]{iQueryTabJobsHisId});
            } finally {
                iQueryTabJobsHisId = null;
            }
        } else {
            iQueryTabJobsHisId = null;
        }
    }

    /**
     * @param toFilterSet
     * @param toReturnFields shorts pointing to the columns to return
     * @return the total number of items that were put on buffer. Use this info to step through the result sequence properly.
     * @throws Exception
     */
    public int QueryTableOrdersOpen(DB_TFilterSet toFilterSet, short[] toReturnFields) throws Exception {
        // Each proxy holds at most one orders query, independent of the job-history query.
        if (iQueryTabOrdersId != null) {
            throw new IllegalStateException("Close previous (TabOrders) query first.");
        }
        List result = (List) iServer.RPC(60000, "TAB_oro", new Object[]{toFilterSet, Arr2ShortVec(toReturnFields)});
        iQueryTabOrdersId = (Integer) result.get(0);
        // As with job history, element 0 is the id and element 1 the total count, and the id is
        // stored before the count is unboxed.
        return ((Integer) result.get(1)).intValue();
    }

    /**
     * Can be used on length of the result set returned by opening the query.
     *
     * @param toOffset     - offset into the buffer whith items
     * @param toMaxResults - the amount of results to request
     * @return the results
     * @throws Exception on failure
     */
    @SuppressWarnings("unchecked")
    public Vector<TAB_TOrderWrapper> QueryTableOrders(int toOffset, int toMaxResults) throws Exception {
        if (iQueryTabOrdersId == null) {
            throw new IllegalStateException("No (TabOrders) query active.");
        }
        Vector result = null;
        // For the sentinel id this returns null rather than an empty Vector. Otherwise the reply
        // is returned as received.
        if (!iQueryTabOrdersId.equals(sQueryNoResults)) {
            result = (Vector) iServer.RPC(BGM_TRequest.builder().timeout(240000).method("TAB_org", iQueryTabOrdersId, Integer.valueOf(toOffset), Integer.valueOf(toMaxResults)).zipped().build());
        }
        return result;
    }

    /**
     * @throws Exception on failure
     */
    public void QueryTableOrdersClose() throws Exception {
        if (iQueryTabOrdersId == null) {
            throw new IllegalStateException("No (TabOrders) query active.");
        }

        // The id is cleared even if the close RPC throws; the sentinel id sends no RPC.
        if (!iQueryTabOrdersId.equals(sQueryNoResults)) {
            try {
                iServer.RPC(60000, "TAB_orc", new Object[]{iQueryTabOrdersId});
            } finally {
                iQueryTabOrdersId = null;
            }
        } else {
            iQueryTabOrdersId = null;
        }
    }

    /**
     * @param toOrderID
     * @return a map containing the details for the provided order ID
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Map<String, List<? extends Object>> getOrderDetails(String toOrderID) throws Exception {
        // This call uses a 6000 timeout, shorter than the 20000 used by most single lookups here.
        return (Map<String, List<? extends Object>>) iServer.RPC(BGM_TRequest.builder().timeout(6000).method("TAB_GetOrderDetails", toOrderID).zipped().build());
    }

    /**
     * @param jID -> JID of the job
     * @return collection of jobID(s) that reference the provided JID
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Collection<String> findJobWrapperIDsbyJID(String jID) throws Exception {
        return (Collection<String>) iServer.RPC(BGM_TRequest.builder().timeout(6000).method("TAB_GetJobWrapperIDsByJID", jID).zipped().build());
    }

    private static List<Short> Arr2ShortVec(short[] pArray) {
        if (pArray == null) {
            // A null array becomes an empty list, so the server always receives a list.
            return new ArrayList<Short>(1);
        }
        // Order is kept: element i of the array becomes element i of the list, with each short
        // boxed to Short.
        List<Short> result = new ArrayList<Short>(pArray.length + 1);
        for (int i = 0; i < pArray.length; i++) {
            result.add(pArray[i]);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public Hashtable<String, Hashtable<String, Object>> getAgentFileContainers(String toAgent) throws Exception {
        // The agent name goes through DEV_TAgentUtils.buildAgentUriString with a null second part.
        // The download and upload calls below instead send toAgent as is, as their last argument.
        return (Hashtable<String, Hashtable<String, Object>>) iServer.RPC(
                BGM_TRequest.builder().timeout(20000)
                        .method("AGTFILE_GetContainers", DEV_TAgentUtils.buildAgentUriString(toAgent, null))
                        .zipped()
                        .build());
    }

    public BG_TList<BG_TFileInfo> getAgentFileChildren(String toAgent, BG_TURL toParent) throws Exception {
        // Defaults to a deep listing.
        return getAgentFileChildren(toAgent, toParent, true);
    }

    public BG_TList<BG_TFileInfo> getAgentFileChildren(String toAgent, BG_TURL toParent, boolean toDeep) throws Exception {
        return (BG_TList<BG_TFileInfo>) iServer.RPC(
                BGM_TRequest.builder().timeout(6000)
                        .method("AGTFILE_Children", DEV_TAgentUtils.buildAgentUriString(toAgent, null), toParent, Boolean.valueOf(toDeep))
                        .zipped()
                        .build());
    }

    public BG_TFileInfo getAgentFileInfo(String toAgent, BG_TURL toFile) throws Exception {
        return (BG_TFileInfo) iServer.RPC(
                BGM_TRequest.builder().timeout(6000)
                        .method("AGTFILE_Info", DEV_TAgentUtils.buildAgentUriString(toAgent, null), toFile)
                        .zipped()
                        .build());
    }

    public String getAgentFileExists(String toAgent, BG_TURL toFile) throws Exception {
        return (String) iServer.RPC(
                BGM_TRequest.builder().timeout(6000)
                        .method("AGTFILE_FileExists", DEV_TAgentUtils.buildAgentUriString(toAgent, null), toFile)
                        .zipped()
                        .build());
    }

    public String getAgentCreateFolder(String toAgent, BG_TURL toFolder) throws Exception {
        return (String) iServer.RPC(BGM_TRequest.builder()
                .timeout(6000)
                .method("AGTFILE_CreateFolder", DEV_TAgentUtils.buildAgentUriString(toAgent, null), toFolder)
                .zipped()
                .build());
    }

    public String triggerAgentDownload(String toAgent, BG_TURL toRemoteFile, BG_TURL toTargetDir) throws Exception {
        // This returns the server's String reply without waiting for the transfer to finish.
        return (String) iServer.RPC(
                BGM_TRequest.builder().timeout(6000)
                        .method("AGTFILE_Download", toRemoteFile, toTargetDir, toAgent)
                        .zipped()
                        .build());
    }

    public void triggerAgentDownloadAndWait(String toAgent, BG_TURL toRemoteFile, BG_TURL toTargetDir, int toTimeout) throws Exception {
        // toTimeout is the RPC timeout itself, so it must cover the whole download. The reply is
        // discarded.
        iServer.RPC(
                BGM_TRequest.builder().timeout(toTimeout)
                        .method("AGTFILE_DownloadAndWait", toRemoteFile, toTargetDir, toAgent)
                        .zipped()
                        .build());
    }

    public String triggerAgentUpload(String toAgent, BG_TURL toLocalFile, BG_TURL toTargetFile) throws Exception {
        // The agent name is sent unconverted and last, as in triggerAgentDownload.
        return (String) iServer.RPC(
                BGM_TRequest.builder().timeout(6000)
                        .method("AGTFILE_Upload", toLocalFile, toTargetFile, toAgent)
                        .zipped()
                        .build());
    }

    public void ConsumeAgentHotfolderFiles(String toAgent, List<String> toFiles) throws Exception {
        // The Future is discarded, so once the request is sent the caller cannot observe its
        // result or an error.
        iAsyncServer.ARPC(BGM_TRequest.builder().timeout(600000).method("AGTFOLDER_ConsumeFiles", toAgent, toFiles).zipped().build());
    }

    @SuppressWarnings("unchecked")
    public Future<List<String>> ScanAgentFolder(String toAgent, String toFolder) throws Exception {
        // This uses the 600000 timeout, the same as ConsumeAgentHotfolderFiles and the longest in
        // this class.
        return (Future<List<String>>) iAsyncServer.ARPC(600000, "AGTFOLDER_Scan", toAgent, toFolder);
    }

    public boolean TestAgentSQLConnection(BG_TTree toTree) throws Exception {
        // The Boolean reply is unboxed, so a null reply throws NullPointerException.
        return (Boolean) iServer.RPC(120000, "AGTSQL_TestConnection", new Object[]{toTree});
    }

    @SuppressWarnings("unchecked")
    public void ExecuteAgentSQLQueryAsync(String toAgent, String toQuery, List<Map<String, Object>> toPropertyTrees, String toContent, String toContentType,
                                          BG_TURL toLocalDir, Integer toTimeout) throws Exception {
        // No timeout is passed here, so the client's own default applies. toTimeout is only an
        // argument for the server and does not bound this call.
        iServer.RPC("AGTSQL_ExecuteQueryAsync", new Object[]{toAgent, toQuery, toPropertyTrees, toContent, toContentType, toLocalDir, toTimeout});
    }

    @SuppressWarnings("unchecked")
    public void InteractWithAgentWebServiceAsync(String toAgent, Map<String, Object> toParameterTree) throws Exception {
        // No timeout is passed, so the client's default applies.
        iServer.RPC("AGTHTTP_InteractAsync", new Object[]{toAgent, toParameterTree});
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getScriptInfo(String toAgent, String toScriptPath, int toTimeout) throws Exception {
        // toTimeout is sent to the server as an argument; the RPC itself runs with the client's
        // default timeout.
        return (Map<String, Object>) iServer.RPC("AGENT_GetScriptInfo", new Object[]{toAgent, toScriptPath, Integer.valueOf(toTimeout)});
    }

    public byte[] getScriptBytes(String toAgent, String toScriptPath, int toTimeout, String toHash, String toOwner) throws Exception {
        // toTimeout only travels as an argument. A null reply throws NullPointerException on
        // GetData.
        return ((BG_TDataBlock) iServer.RPC("AGENT_GetScriptBytes", new Object[]{toAgent, toScriptPath,
                Integer.valueOf(toTimeout), toHash, toOwner})).GetData();
    }

    @SuppressWarnings("unchecked")
    public List<String> getScriptLines(String toAgent, String toScriptPath, int toTimeout, String toHash, String toOwner) throws Exception {
        // toTimeout is an argument for the server, not the timeout of this RPC.
        return (List<String>) iServer.RPC("AGENT_GetScriptLines", new Object[]{toAgent, toScriptPath, Integer.valueOf(toTimeout), toHash, toOwner});
    }

    public void runScript(String toAgent, String toScriptPath, int toTimeout, String toQueueEntryID, String toJobID,
                          List<BG_TURL> toFollowupResources, BG_TURL toWorkingDir,
                          List<String> toArguments,
                          String toFollowupCallback,
                          String toOwner) throws Exception {
        // toTimeout is an argument for the server; the call itself uses the client's default
        // timeout.
        iServer.RPC("AGENT_RunScript",
                new Object[]{toAgent, toScriptPath, Integer.valueOf(toTimeout), toQueueEntryID, toJobID, toFollowupResources, toWorkingDir, toArguments, toFollowupCallback, toOwner});
    }

    public void runScriptContentsRaw(String toAgent, String toScriptPath, int toTimeout, String toQueueEntryID, String toJobID,
                                     List<BG_TURL> toFollowupResources, BG_TURL toWorkingDir,
                                     List<String> toArguments,
                                     String toFollowupCallback, byte[] toContents,
                                     String toOwner) throws Exception {
        // The raw bytes are wrapped in a BG_TDataBlock for transport. As in runScript, toTimeout
        // is only a server argument.
        iServer.RPC("AGENT_RunScriptContentsRaw",
                new Object[]{toAgent, toScriptPath, Integer.valueOf(toTimeout), toQueueEntryID, toJobID, toFollowupResources, toWorkingDir, toArguments, toFollowupCallback, new BG_TDataBlock(toContents), toOwner});
    }

    public void cancelScript(String toAgent, String toScriptPath, int toTimeout, String toQueueEntryID) throws Exception {
        // toTimeout is an argument for the server, not the RPC timeout.
        iServer.RPC("AGENT_CancelScript",
                new Object[]{toAgent, toScriptPath, Integer.valueOf(toTimeout), toQueueEntryID});
    }

    @SuppressWarnings("unchecked")
    public Vector<String> listAgents() throws Exception {
        return (Vector) iServer.RPC(BGM_TRequest.builder().timeout(6000).method("ListAgents").zipped().build());
    }

    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> submitJobTIFF(String toTiffID, BG_TURL toFile) throws Exception {
        // The file is sent as a BG_TURL, whereas submitJobCDI sends a URI converted to an ASCII
        // string.
        return (Hashtable<String, Object>) iServer.RPC(120000, "TIFF_SUBMITJOB", new Object[]{toTiffID, toFile});
    }

    public void notifyAgentOnProcessedJDF(String toAgent, String pJDFFile) throws Exception {
        // The Future is discarded, so the caller never sees the outcome.
        iAsyncServer.ARPC(6000, "AGTJDF_JDFFileProcessed", toAgent, pJDFFile);
    }

    public void sendJMFAcknowledgeViaAgent(URI toTarget, String toAgent) throws Exception {
        // This uses toString rather than toASCIIString, so non-ASCII characters are sent without
        // encoding.
        iServer.RPC(120000, "AGTJDF_SendJMF", new Object[]{toTarget.toString(), toAgent});
    }

    public Future<Void> sendJMFSignalViaAgent(URI toTarget, String toAgent) throws Exception {
        // This is the same remote method as sendJMFAcknowledgeViaAgent, run over the asynchronous
        // client.
        return (Future<Void>) iAsyncServer.ARPC(120000, "AGTJDF_SendJMF", toTarget.toString(), toAgent);
    }

    @SuppressWarnings("unchecked")
    public Future<String> postJMFViaAgent(URI toTarget, String toAgent) throws Exception {
        return (Future<String>) iAsyncServer.ARPC(120000, "AGTJDF_PostJMF", toTarget.toString(), toAgent);
    }

    @SuppressWarnings("unchecked")
    public Future<String> submitMIMEViaAgent(URI toTarget, BG_TURL toMime) throws Exception {
        return (Future<String>) iAsyncServer.ARPC(120000, "AGTJDF_SubmitMIME", toTarget.toString(), toMime);
    }

    public void notifyAgentOnProofServerAdded(String toAgent, String toProofServerID) throws Exception {
        // The agent and proof server ids are combined into one argument by buildAgentUriString.
        // The Future is discarded.
        iAsyncServer.ARPC(BGM_TRequest.builder().timeout(6000).method("AGTPRF_ProofServerAdded", DEV_TAgentUtils.buildAgentUriString(toAgent, toProofServerID)).zipped().build());
    }

    public void notifyAgentOnProofServerRemoved(String toAgent, String toProofServerID) throws Exception {
        // The ids are combined as in notifyAgentOnProofServerAdded, and the Future is discarded.
        iAsyncServer.ARPC(BGM_TRequest.builder().timeout(6000).method("AGTPRF_ProofServerRemoved", DEV_TAgentUtils.buildAgentUriString(toAgent, toProofServerID)).zipped().build());
    }

    /**
     * The leading int parameter of the other overload keeps the two apart. A call whose first
     * argument is a String always resolves here and always uses the 300000 timeout.
     */
    public Object sendToProofServerViaAgent(String toAgent, String
            toProofServerID, Object... toParams) throws Exception {
        // This passes toAgent into the toProofServerID slot and toProofServerID into the toMethod
        // slot of the four-argument overload. The remote method name is therefore toAgent, and
        // toProofServerID becomes the first argument. toParams is already an Object[], so it is
        // passed through as the varargs array and is not wrapped as a single element.
        return sendToProofServerViaAgent(300000, toAgent, toProofServerID, toParams);
    }

    /**
     * The remote method name is toProofServerID, and toMethod is sent as the first argument,
     * followed by toParams in order. For example, a call with timeout 5000, "ps", "m" and params
     * (1, 2) sends method "ps" with the arguments ["m", 1, 2]. toParams must not be null, because
     * its length is read before anything is sent.
     */
    public Object sendToProofServerViaAgent(int toTimeout, String toProofServerID, String toMethod, Object... toParams) throws Exception {
        List<Object> args = new ArrayList<Object>(toParams.length + 1);
        args.add(toMethod);
        args.addAll(Arrays.asList(toParams));
        // The list is copied into an Object[] so the builder receives it as its varargs array, not
        // as one List argument.
        return iServer.RPC(BGM_TRequest.builder().timeout(toTimeout).method(toProofServerID, args.toArray(new Object[args.size()])).zipped().build());
    }
}
