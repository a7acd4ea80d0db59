package com.dorviza.server.cloud.map.clt;

import com.ralletor.bg.core.server.bgmware.BGM_TAsyncClient;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TRequest;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.dorviza.core.predicate.BG_IPredicate;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.net.UrlEscapers;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Consumer;

/**
 * Client-side proxy to the "CloudMapper" service at one address. Each method makes one remote
 * call: iClt blocks until the reply, while iAsyncClt returns a Future. The number passed first to
 * RPC and ARPC is chosen per call. The cached location, domain and URI map are cleared on every
 * reconnect.
 */
public final class CM_TProxy{

    private BGM_TClient iClt;
    private BGM_TAsyncClient iAsyncClt;

    public CM_TProxy(String address){
        iClt = new BGM_TClient();
        iClt.SetConnectionAddress(address,"CloudMapper");
        // Lets every (re)connect clear the cached location, domain and URI map.
        iClt.setConnectionObserver(new TConnectedObserver());
        iAsyncClt=new BGM_TAsyncClient(address,"CloudMapper");
    }


    public void CancelConnection() {
        // Each client is cancelled independently and only if it is not null.
        if (iClt!=null){
            iClt.CancelConnection();
        }
        if (iAsyncClt!=null){
            iAsyncClt.CancelConnection();
        }
    }

    // Clears the cached server information whenever the connection is (re)established.
    private class TConnectedObserver implements Consumer<Boolean> {

        @Override
        public void accept(Boolean connected) {
            // Only a successful (re)connect clears the caches; false or null keeps them. Each
            // cleared field is fetched again lazily by its getter.
            if (Boolean.TRUE.equals(connected)) {
                iLocationName=null;
                iDomain=null;
                iSAUris=null;
            }
        }
    }


    public void setDomain(String aDomain) throws Exception{
        throw new Exception("not implemented.");
    }

    public void setToken(String aDomain, String token) throws Exception {
        throw new Exception("not implemented.");
    }


    public String encryptionRoundTrip(String string) throws Exception {
        return (String) iClt.RPC(20000, "encryptionRoundTrip", new Object[]{string});
    }


    public void setSettings(Map<String, Object> setts) throws Exception{
        iClt.RPC(20000, "setsettings", new Object[]{setts});
    }


    public Map<String, Object> getInfo() throws Exception{
        return (Map)iClt.RPC(30000, "fi");
    }

    /**
     * The first RPC argument is twice the token, e.g. aToken 15000 gives 30000.
     */
    public Map<String, Object> getInfo(int aToken) throws Exception{
        // Does not store anything.
        return (Map)iClt.RPC(aToken*2, "fi", new Object[]{aToken});
    }

    public Map<String, Object> link2Equipment(String aName, String aType, int aToken) throws Exception{
        // With aType null this is a sign-out: fixed 40000, type "SIGNOUT" and a null token.
        // Otherwise the token is sent as a Long and doubled for the first argument, e.g. aToken
        // 20000 gives 40000.
        return (Map)iClt.RPC(
                aType!=null
                        ? aToken*2
                        : 40000,
                "lnkequipm", new Object[]{aName,"EquipmentForAEE",
                        aType!=null
                                ? aType : "SIGNOUT",
                        aType!=null
                                ? Long.valueOf(aToken) : (Long)null
                });
    }


    public void resetEquipment(String aName) throws Exception{
        iClt.RPC(30000,"resetequipm",new Object[]{aName,"EquipmentForAEE"});
    }


    /* Map of command to URI template, fetched once from the server and cached.
       The "@baseuri@" placeholder is replaced with the value of the "baseuri" entry.
     */
    private Map<String, String> iSAUris;
    public URI getSAUri(String aCmd, String aNodeId) throws Exception{
        String uri;
        if (iSAUris==null){
            BG_TTree tree = (BG_TTree)iClt.RPC(10000,"fsauris");
            String[] child = tree.GetChildrenList();
            // The map is filled locally and assigned to iSAUris only once it is complete. An
            // exception while reading the tree leaves the cache null, and the next call fetches it
            // again.
            Map map = new HashMap(8);
            for(int idx=0; idx < child.length; idx++){
                map.put(child[idx], (String)tree.GetDataOfChild(child[idx]));
            }
            iSAUris = (Map<String, String>)map;
        }
        uri = iSAUris.get(aCmd);
        // The guard keeps String.replace from being given a null aNodeId, so templates without
        // "@nodeid@" can be requested with a null node id.
        if (uri.indexOf("@nodeid@")>=0) {
            uri = uri.replace("@nodeid@", aNodeId);
        }
        // The server's map must hold a "baseuri" entry. This line runs for every command, even
        // when the template has no "@baseuri@" placeholder, and String.replace throws when the
        // replacement is null.
        uri = uri.replace("@baseuri@", iSAUris.get("baseuri"));
        return new URI(uri);
    }

    private String iLocationName;
    /**
     *
     * @return Returns the location name reported by the server (cached),
     * or null if it cannot be established.
     * @throws Exception
     */
    public String getLocationName() throws Exception{
        if (iLocationName==null) {
            updateInfo();
        }
        return iLocationName;
    }

    /**
     *
     * @return Returns the domain reported by the server (cached),
     * or null if it cannot be established.
     * @throws Exception
     */
    private String iDomain;
    public String getDomain() throws Exception{
        if (iDomain==null) {
            updateInfo();
        }
        return iDomain;
    }


    private void updateInfo() throws Exception{
        // One "fi" call fills both iLocationName and iDomain.
        Map info = getInfo();

        String location = info!=null
                ?(String)info.get("Location")
                : (String)null;
        // Null or empty values never overwrite a field, so it stays null and the next getter call
        // asks the server again.
        if (location!=null && !location.isEmpty()) {
            iLocationName =location;
        }
        String domain = info!=null
                ?(String)info.get("Domain")
                : (String)null;
        if (domain!=null && !domain.isEmpty()) {
            iDomain=domain;
        }
    }

    /** @return
     *  The location names known to the server.
     * Ensures that current site is always in the list.
     * @throws Exception
     * */
    public List<String> getLocationNames() throws Exception{
        return getLocationNames(true);
    }

    /** @return
     *  The location names known to the server.
     * Ensures that current site is either added or removed to/from the list (depending on aAddCurrent argument)
     * @param aAddCurrent, adds the current site to the list!
     * Otherwise removed the current site from the list.
     * @throws Exception
     * */
    public List<String> getLocationNames(boolean aAddCurrent) throws Exception{
        List<String> all = (List)iClt.RPC(10000, "fls");
        String loc = getLocationName();
        boolean lh = loc!=null && loc.length()>0;
        // A null server list returns null when there is no usable current location. With
        // aAddCurrent false it also stays null, since no list is created to remove from.
        if (all==null){
            if(!lh) {
                return null;
            }
            if (aAddCurrent) {
                all = new ArrayList<String>(2);
            }
        }
        // The list returned by the server is changed in place. The contains check keeps the
        // current location from being added twice.
        if (aAddCurrent) {
            if (lh && !all.contains(loc)){
                all.add(loc);
            }
        }else if (lh && all!=null && all.contains(loc)){
            all.remove(loc);
        }
        return all;
    }



    /**
     * @return The last heart beat received from each remote site.
     */
    public Map<String, Date> getRemoteHeartBeats() throws Exception{
        Map<String, Date> map = (Map)iClt.RPC(10000, "frhbs");
        return map;
    }

    /** Site key and true/false: true when its last heart beat is less than 3 minutes old.
     * */
    public Map<String, Boolean> getLocationStatuses() throws Exception{
        Map<String, Boolean> result = new HashMap<>(5);
        Map<String, Date> map = getRemoteHeartBeats();
        // The cutoff is now minus three minutes, and a site counts as alive only if its heart beat
        // is strictly later. At 10:05:00 the cutoff is 10:02:00, so a beat at 10:02:30 gives true
        // and one at 10:01:59 gives false.
        Calendar minCol = Calendar.getInstance();
        minCol.add(Calendar.MINUTE, -3);
        Date min = minCol.getTime();
        for (Map.Entry<String, Date> entry : map.entrySet()){
            boolean stat =min.before(entry.getValue());
            result.put(entry.getKey(), stat);
        }
        return result;
    }

    public String Search(String aIndex, String aQuery) throws Exception{
        Object raw = iClt.RPC(BGM_TRequest.builder().timeout(90000)
                .method("search", aIndex, aQuery)
                .zipped().build());
        // BG_TAnyNull is mapped to Java null, the same as no reply at all.
        String reason = (raw==null || raw instanceof BG_TAnyNull)
                ? null
                : raw.toString();
        return reason;
    }

    public long countMatchingEntries(String aQuery) throws Exception{
        return ((Number)iClt.RPC(60000,"cme", new Object[]{aQuery})).longValue();
    }


    public Map<String, Object> RemoveRepoNodeViaNodeId(String aId) throws Exception{
        return (Map<String, Object>) iClt.RPC(60000, "rrnvid", new Object[]{aId});
    }

    public Map<String, Object> RemoveRepoNodeViaPath(String aId) throws Exception{
        return (Map<String, Object>)iClt.RPC(60000, "rrnvpath", new Object[]{aId});
    }

    public List<Map<String, Object>> RemoveRepoNodeViaPathL(List<String> aIds) throws Exception{
        return (List<Map<String, Object>>)iClt.RPC(90000, "rrnvpathL", new Object[]{aIds});
    }


    /** Feeds aList with all the entries from the
     *  selected query.

     @param aList  With the CloudProducts. Will be cleared!

     @param aQuery should include a "from" and a "size" entry!
     @return Number of total entries in list.
     */
    public int ListProductsInCloud(List<CM_TCloudProduct> aList, String aQuery) throws Exception{
        // Search runs first; the collector clears aList only after it returns.
        CM_TSearchResponse resp = new CM_TSearchResponse(Search("products", aQuery));
        TCollector<CM_TCloudProduct> tool = new TCollector(
                aList
                , new CM_TProductsParser());
        resp.IterateHits(tool);
        // Must come after IterateHits. It throws if any hit failed, even though aList already
        // holds the hits that did parse.
        tool.checkExceptions();
        return tool.getTotalHits();
    }


    /** Feeds aList with all the entries from the
     *  selected query.
     @param aList  With the customers. Will be cleared!
     @param aQuery should include a "from" and a "size" entry!
     @return Number of total entries in list.
     */
    public int ListCustomersInCloud(List<CM_TIAMPartner> aList, String aQuery) throws Exception{
        CM_TSearchResponse resp = new CM_TSearchResponse(Search("customers", aQuery));
        TCollector<CM_TIAMPartner> tool = new TCollector(aList
                , new CM_TIAMPartnerParser());
        resp.IterateHits(tool);
        tool.checkExceptions();
        return tool.getTotalHits();
    }

    /* Asks the server to remove the selected customer from the cloud.
      @param aCust to be removed.
     */
    public void TSRemoveCustomer(String aCust) throws Exception{
        iClt.RPC(60000, "ts-removecustomer", new Object[]{aCust});
    }


    /** Feeds aList with all the entries from the
     *  selected query.
     @param aList  With the equipment. Will be cleared!
     @param aQuery should include a "from" and a "size" entry!
     @return Number of total entries in list.
     */
    public int ListEquipmentInCloud(List<CM_TEquipment> aList, String aQuery) throws Exception{
        CM_TSearchResponse resp = new CM_TSearchResponse(Search("customers", aQuery));
        TCollector<CM_TEquipment> tool = new TCollector(aList
                , new CM_TEquipmentParser());
        resp.IterateHits(tool);
        tool.checkExceptions();
        return tool.getTotalHits();
    }



    /**
     * Wrapper for {@link #getAllSitesEx(boolean)} ;
     * @param aIncludeSHuttle whether the shuttle sites are to be included.
     * @return The sites as Strings, sorted case insensitively, or null.
     *
     * @throws Exception
     */
    public List<String> getAllSites(boolean aIncludeSHuttle) throws Exception{
        List<CM_TSite> all = getAllSitesEx(aIncludeSHuttle);
        if (all==null) {
            return null;
        }
        return SitesListShuttle(all);
    }


    /* Wrapper for getAllSitesEx, but adds the name of the site first then the actual site.
     Useful for display purposes.
     All names sorted in a case insensitive way.
     * */
    public List<String> getAllSites2(boolean aIncludeSHuttle) throws Exception{
        List<CM_TSite> all = getAllSitesEx(aIncludeSHuttle);
        if (all==null) {
            return null;
        }
        return SitesListShuttle2(all);
    }

    /** Produces the list of all the sites.
     * @param aIncludeSHuttle whether the shuttle sites are to be included.
     * @return The CM_TSite objects, or null if the server did not return a list. */
    public List<CM_TSite> getAllSitesEx(boolean aIncludeSHuttle) throws Exception{
        // Any reply that is not a List, including BG_TAnyNull, yields null.
        Object raw = iClt.RPC(30000, "listAllSitesNotShuttle", new Object[]{
                (aIncludeSHuttle?Boolean.TRUE:Boolean.FALSE)});
        if (raw instanceof List){
            return (List<CM_TSite>)raw;
        }
        return null;
    }


    /** Converts the sites list into a list of Strings.
     * @param aList, the sites.
     * @return a list sorted case insensitively, ready to use as a combobox model (for example)
     */
    public static List<String>  SitesListShuttle(List<CM_TSite> aList){
        List<String> result = new ArrayList<String>(aList.size()+1);
        for (CM_TSite site : aList){
            result.add(site.toString());
        }
        result.sort(String.CASE_INSENSITIVE_ORDER);
        return result;
    }

    /** Converts the sites list into a list of Strings.
     * @param aList, the sites.
     * @return a list sorted case insensitively, ready to use as a combobox model (for example)
     * Format is: toString2(), toString() of each site, separated by a comma.
     */
    public static List<String>  SitesListShuttle2(List<CM_TSite> aList){
        List<String> result = new ArrayList<String>(aList.size()+1);
        for (CM_TSite site : aList){
            // Sorting the joined string orders by toString2() first, then by toString().
            result.add(site.toString2()+","+ site.toString());
        }
        result.sort(String.CASE_INSENSITIVE_ORDER);
        return result;
    }

    /** Converts the sites list into a list of pairs, as produced by {@link #SitesListShuttle2(List)}.
     * Easier to process than the String format.
     * @param aList, the sites.
     * @return a list sorted case insensitively.
     * Each item of the list will have 2 elements each a String:
     * . the part before the first comma
     * . the part after the first comma.
     */
    public static List<List<String>>  SitesListShuttle3(List<CM_TSite> aList){
        List<String> temp = SitesListShuttle2(aList);
        List<List<String>> result = new ArrayList<List<String>>(temp.size()+1);
        for (String aLine : temp){
            List<String> item = new ArrayList<String>(2);
            result.add(item);
            // Splits at the first comma only, so commas inside toString() stay in the second
            // element: "Gent,a,b" gives ["Gent", "a,b"]. The order is that of SitesListShuttle2.
            int commaIndex = aLine.indexOf(",");
            item.add(aLine.substring(0, commaIndex));
            item.add(aLine.substring(commaIndex+1));
        }
        return result;
    }

    /**
     *Feeds aList with all the entries from the
     *  selected query.
     @param aList  With the tickets. Will be cleared!
     @param aQuery should include a "from" and a "size" entry!
     @return Number of total entries in list.
     */
    public int ListTicketsInCloud(List<CM_TTicketEntry> aList, String aQuery) throws Exception{
        CM_TSearchResponse resp = new CM_TSearchResponse(Search("tickets", aQuery));
        TCollector<CM_TTicketEntry> tool = new TCollector(aList
                , new CM_TTicketEntryParser());
        resp.IterateHits(tool);
        tool.checkExceptions();
        return tool.getTotalHits();
    }



     /**    @param aList  With the CM_TS2Workflows. Will be cleared!
     @param aQuery should include a "from" and a "size" entry!
      @return Number of total entries in list.
     */
    public int ListS2Workflows(List<CM_TS2Workflow> aList, String aQuery) throws Exception{
        CM_TSearchResponse resp = new CM_TSearchResponse(Search("jobs", aQuery));
        TCollector<CM_TS2Workflow> tool = new TCollector(aList
                , new CM_TS2WorkflowParser());
        resp.IterateHits(tool);
        tool.checkExceptions();
        return tool.getTotalHits();
    }


    /* Feeds aList with the Shuttle jobs matching the query.
     @param aList  With the CM_TS2Job. Will be cleared!
     @param aQuery should include a "from" and a "size" entry!
      @return Number of total entries in list.
     */
    public int ListS2Jobs(List<CM_TS2Job> aList, String aQuery) throws Exception{
        CM_TSearchResponse resp = new CM_TSearchResponse(Search("jobs", aQuery));
        TCollector<CM_TS2Job> tool = new TCollector(aList
                , new CM_TS2JobParser());
        resp.IterateHits(tool);
        tool.checkExceptions();
        return tool.getTotalHits();
    }


    /**
     @param aList  With the CM_TCloudJob. Will be cleared!
     @param aQuery should include a "from" and a "size" entry!
     @return Number of total entries in list.
     */
    public int ListJobsInCloud(List<CM_TCloudJob> aList, String aQuery) throws Exception{
        CM_TSearchResponse resp = new CM_TSearchResponse(Search("jobs", aQuery));
        TCollector<CM_TCloudJob> tool = new TCollector(aList
                , new CM_TCloudJobParser());
        resp.IterateHits(tool);
        tool.checkExceptions();
        return tool.getTotalHits();
    }



    /**
     * Starts a scroll search over the jobs.
     @param aList  With the CM_TCloudJob. Will be cleared!
     @param aQuery should include a "from" and a "size" entry!
     @return an array of size 2: number of total entries in list, scroll id.
     If the server returns nothing the total is -1 and the scroll id null.
    */
    public Object[] ListJobsInCloudStart(List<CM_TCloudJob> aList, String aQuery, int scroll) throws Exception{
        Object raw = iClt.RPC(
                240000
                , "ljstart"
                , new Object[]{aQuery, scroll});
        String reason = (raw==null || raw instanceof BG_TAnyNull)
                ? null
                : raw.toString();
        Object[] result = new Object[2];
        result[0]=-1;
        // With no reply, the list is not cleared and the result stays {-1, null}.
        if (reason!=null) {
            CM_TSearchResponse resp = new CM_TSearchResponse(reason);
            TCollector<CM_TCloudJob> tool = new TCollector(aList
                    , new CM_TCloudJobParser());
            resp.IterateHits(tool);
            tool.checkExceptions();
            result[0]=tool.getTotalHits();
            // This scroll id is what ListJobsInCloudNext and ListJobsInCloudStop take.
            result[1]=resp.getScrollId();
        }
        return result;
    }


    /** Ends a scroll search.
     * @param aScrollId
     * See {@link #ListJobsInCloudStart(List, String, int)}
     * */
    public void ListJobsInCloudStop(String aScrollId) throws Exception{
        iClt.RPC(
                20000
                , "ljstop"
                , new Object[]{aScrollId});
    }



    /* Fetches the next page of a scroll search.
     @param aList  With the CM_TCloudJob. Will be cleared!
     See {@link #ListJobsInCloudStart(List, String, int)}

     @return an array of size 2: number of total entries in list, scroll id.
    */
    public Object[] ListJobsInCloudNext(List<CM_TCloudJob> aList, String aScrollId) throws Exception{
        Object raw =   iClt.RPC(
                120000
                , "ljget"
                , new Object[]{aScrollId});
        Object[] result = new Object[2];
        result[0]=-1;
        CM_TSearchResponse resp = new CM_TSearchResponse((String)raw);
        TCollector<CM_TCloudJob> tool = new TCollector(aList
                , new CM_TCloudJobParser());
        resp.IterateHits(tool);
        tool.checkExceptions();
        result[0]=tool.getTotalHits();
        result[1]=resp.getScrollId();
        return result;
    }






    /**
     * @param aNodeId of folder.
     * @param aFrom, where to start from.
     * @param aPageSize The page size
     @param aList  With the CM_TFolderEntry. Will be cleared BEFORE the call is executed.
     @return Number of total entries in list.
     */
    public int ListFolderInCloudViaNodeId(List<CM_TFolderEntry> aList, String aNodeId, long aFrom, long aPageSize) throws Exception{
        // aNodeId is inserted unescaped into a JSON string; from and size go in as plain numbers.
        // E.g. aFrom 20 and aPageSize 10 give "from" : 20, "size" : 10.
        String jsl = "{ \"from\" : @from@, \"size\" : @size@, \"query\" : { \"bool\": { \"filter\": [ { \"term\" : {\"parentNodeId\" : {\"value\" : \"@value@\"}}}]}}}"
                .replace("@value@", aNodeId).replace("@from@", Long.toString(aFrom))
                .replace("@size@", Long.toString(aPageSize));
        return ListFolderInCloud(aList,jsl);
    }


    /**
     * @param aPath of folder.
     * @param aFrom, where to start from.
     * @param aPageSize The page size
     @param aList  With the CM_TFolderEntry. Will be cleared BEFORE the call is executed.
     @return Number of total entries in list.
     */
    public int ListFolderInCloudViaPath(List<CM_TFolderEntry> aList, String aPath, long aFrom, long aPageSize) throws Exception{
        // The path is URL-escaped segment by segment before it becomes the prefix value, so "/a b"
        // is searched as "/a%20b". Results come sorted by path, ascending.
        String jsl = "{ \"from\" : @from@, \"size\" : @size@, \"query\" : { \"prefix\" : {\"path\" : {\"value\" : \"@value@\"}}}, \"sort\" : { \"path\": { \"order\" : \"asc\" }}}"
                .replace("@value@", encodePath(aPath)).replace("@from@", Long.toString(aFrom))
                .replace("@size@", Long.toString(aPageSize));
        return ListFolderInCloud(aList,jsl);
    }



    /**Feeds aList with all the entries from the
     *  selected query.
     @param aList  With the CM_TFolderEntry. Will be cleared!
     @param aQuery should include a "from" and a "size" entry!
     @return Number of total entries in list.
     */
    public int ListFolderInCloud(List<CM_TFolderEntry> aList, String aQuery) throws Exception{
        CM_TSearchResponse resp = new CM_TSearchResponse(Search("jobs", aQuery));
        TCollector<CM_TFolderEntry> tool = new TCollector(aList
                , new CM_TFolderEntryParser());
        resp.IterateHits(tool);
        tool.checkExceptions();
        return tool.getTotalHits();
    }


    /**
     * @param aList to which the users are added
     * @param aFrom
     * @param aTo
     * @param aSortCol Optional sorting column, "name" if null.
     * @param aSortBy Optional sorting order, "asc" if null.
     * @return Number of total entries reported by the server.
     */
    public int ListUsersInCloud(List<CM_TUserEntry> aList,
                                int aFrom, int aTo
            , String aSortCol, String aSortBy) throws Exception{
        // Unlike the TCollector-based listers, aList is not cleared here; entries are appended.
        // Null sort arguments default to "name" and "asc".
        Object raw=iClt.RPC(30000, "listUsers", new Object[]{aFrom, aTo,
                aSortCol!=null?aSortCol:"name"
                ,aSortBy!=null?aSortBy:"asc"
        });
        ObjectMapper mapper
                = new ObjectMapper();
        // The reply must be a JSON string with a numeric "total" and a "data" array.
        JsonNode rootNode = mapper
                .readTree((String)raw);
        Number total = rootNode.get("total").numberValue();
        ArrayNode rows = (ArrayNode) rootNode.get("data");

        CM_TUserEntryParser tool = new CM_TUserEntryParser();
        for (JsonNode node : rows) {
           aList.add(tool.parse(node));
        }
        return total.intValue();

    }



    /** Gets the emails of all the users, page by page.
     * @throws Exception
     * @return The users' emails,
     null if no users.
     */
    public List<String> ListUsersInCloudShuttle() throws Exception{
        int offset=0;
        int page=10;
        int most=-1;
        int tot=0;
        List<String> shuttle = null;
        // The same list is reused for every page and cleared before each call, since
        // ListUsersInCloud appends.
        List<CM_TUserEntry> all = new ArrayList<CM_TUserEntry>(page+1);
        // Pages of 10: the calls ask for (0,10), (10,20) and so on. The first total fixes the
        // target. E.g. a total of 23 gives three calls returning 10, 10 and 3, after which tot
        // reaches 23.
        do {
            all.clear();
            int total = ListUsersInCloud(all, offset, offset+page, null, null);
            offset+=page; // Next iteration
            if (most<0){
                most = total;
            }
            // An empty page ends the loop early. If the very first page is empty, null is
            // returned, not an empty list.
            if (all.isEmpty()){
                return shuttle;
            }
            if (shuttle==null){
                shuttle = new ArrayList<String>(most+1);
            }
            for(CM_TUserEntry user : all){
                shuttle.add(user.getEmail());
                tot++;
            }
        }while(tot < most);
        // All the entries retrieved.
        return shuttle;
    }


    /**
     * Listener passed to CM_TSearchResponse.IterateHits. A "hit" adds one parsed item, "total"
     * sets the hit count, "max_score" goes to the parser and "exc" records an error. The list
     * passed in is cleared on construction and filled by this collector until checkExceptions
     * runs.
     */
    private static class TCollector<T> implements PropertyChangeListener {

        private int iTotalHits;
        private List<T> iList;
        private CM_TObjParser<T> iParser;
        private Exception iE;

        TCollector(List<T> aList, CM_TObjParser<T> aParser){
            iList=aList;
            // Clearing happens here, after Search has already returned, so a failing search leaves
            // the caller's list untouched.
            aList.clear();
            iParser = aParser;
        }

        /* Only valid after IterateHits has been invoked! */
        int getTotalHits(){
            return iTotalHits;
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ("hit".equals(evt.getPropertyName())){
                try {
                    // A parse failure is recorded and iteration goes on. The list can end up with
                    // fewer items than hits, and checkExceptions reports only the last failure.
                    iList.add(iParser.parse((JsonNode) evt.getNewValue()));
                }catch(Exception e){
                    iE=e;
                }
            }else if ("total".equals(evt.getPropertyName())){
                // Stays 0 when no "total" event arrives.
                iTotalHits = ((Number)evt.getNewValue()).intValue();
            }else if ("max_score".equals(evt.getPropertyName())){
                iParser.setMaxScore((Number)evt.getNewValue());
            }else if ("exc".equals(evt.getPropertyName())){
                iE = (Exception)evt.getNewValue();
            }
        }

        /**
         * @throws Exception the last exception reported while parsing or iterating the hits.
         */
        void checkExceptions() throws Exception {
            if (iE!=null) {
                throw iE;
            }
        }

    }



    /** Fetches the previews for the given parts.
     @param aHitIds the part ids
     @return the previews keyed by part id.
     @throws Exception the cause of a failed remote call.
     */
    public Map<String, BG_TDataBlock>FetchPreviewForParts(List<String> aHitIds) throws Exception {
        try {
            // get() blocks until the reply arrives, so this call waits even though it uses the
            // async client.
            return (Map<String, BG_TDataBlock>)iAsyncClt.ARPC(180000
                    , "fpfps", aHitIds).get();
        }catch (ExecutionException e){
            // Unwraps the future's failure so callers get the remote call's own exception. A cause
            // that is not an Exception leaves the ExecutionException as is.
            if (e.getCause() instanceof  Exception){
                throw (Exception) e.getCause();
            }
            throw e;
        }
    }



    public Map<?, ?> FetchJobIcon(String aJobId) throws Exception {
        Object raw = iClt.RPC(60000, "fjicon", new Object[]{aJobId});
        return raw instanceof Map ? (Map<?, ?>) raw : null;
    }

    /** Uploads a customer to the cloud.
     @param aCompanyId the local company id
     @param aName the name to use
     @param aHide whether the customer is to be hidden
     @return the server's reply.
     */
    public Map<String, Object> UploadCustomer2Cloud(String aCompanyId, String aName,
            boolean aHide) throws Exception {
        return (Map<String, Object>)iClt.RPC(60000, "uc2c", new Object[]{aCompanyId,aName,(aHide?Boolean.TRUE: Boolean.FALSE)});
    }


    public int ImportCustomerFromCloud(String aPartnerId, String aUserid) throws Exception {
        return ((Number)iClt.RPC(60000, "impc2ae",new Object[]{aPartnerId,aUserid})).intValue();
    }



    /** Starts publishing the local customers to the cloud on the server.
     * @param aUserId the local user.
     * @return the server's reply.
     */
    public String QuickStartLocal2CloudCustomers(String aUserId) throws Exception {
        return (String)iClt.RPC(30000, "qslc2cc", new Object[]{aUserId});
    }

    /** Starts importing the cloud customers locally on the server.
     * @param aUserId the local user.
     * @return the server's reply.
     */
    public String QuickStartCloud2LocalCustomers(String aUserId) throws Exception {
        return (String)iClt.RPC(30000, "qscc2lc", new Object[]{aUserId});
    }


    public String ReprefixNearlinedJobs(String aAlias, Map<String, Object> aNearlinedMap) throws Exception {
        return (String)iClt.RPC(30000, "rpnljs", new Object[]{aAlias,aNearlinedMap});
    }


    /** Synchronizes the customers on the server.
     * @param aAlias the alias
     * @param aMergedCustomers the customers map
     * @return the server's reply.
     */
    public String SyncCustomers1(String aAlias, Map<String, Object> aMergedCustomers) throws Exception {
        return(String)iClt.RPC(30000, "sc", new Object[]{aAlias,aMergedCustomers});
    }

    /**
     * Uploads tickets to the cloud.
     * @param aLocalIdentifier the local ticket identifiers
     * @param aBlackList A reject filter or null otherwise.
     * @return the number reported by the server, 0 if none.
    */
    public int UploadTicket2Cloud(List<String> aLocalIdentifier, List<String> aBlackList, String aESKOProd) throws Exception {


        Number res = (Number)iClt.RPC(600000
                , "ut2c", new Object[]{aLocalIdentifier
                , aBlackList, aESKOProd});
        // A null reply counts as 0.
        return res!=null ? res.intValue() : 0;
    }


    /**
     * Imports a ticket from the cloud.
     * @throws Exception whenever something goes wrong, server-side.
     */
    public Object ImportTicketFromCloud(String aAlias, String aLocalIdentifier, String aCloudId) throws Exception {
        return iClt.RPC(90000, "impt2ae", new Object[]{aAlias,aLocalIdentifier, aCloudId});
    }


    /**
     *
     * @param aCloudId the tickets' cloud ids.
     * @throws Exception whenever something goes wrong, server-side.
     * @return the number reported by the server, 0 if none.
     */
    public int RemoveTicketFromCloud(List<String> aCloudId, String aESKOProd) throws Exception {
        Number res =  ((Number)iClt.RPC(90000, "remcltic", new Object[]{aCloudId, aESKOProd}));
        // A null reply counts as 0.
        return res!=null ? res.intValue() : 0;
    }


    /** Starts publishing the selected local products to the cloud.
     * @return the server's reply.
     */
    public String QuickStartLocal2CloudProducts(
            BG_IPredicate aProductId,
            String aGroup,
            Map<String, Object> aBlackListProdFilter
    ) throws Exception {
        return (String)iClt.RPC(30000, "qslp2cp", new Object[]{aProductId, aGroup
                ,  aBlackListProdFilter
        });
    }


    /** Downloads the selected products from the cloud.
     @return the server's reply.
     */
    public String DownloadProductFromCloud(
            BG_IPredicate aProductId, boolean aReplace,
            String aPartnerId)
            throws Exception {

        return (String) iClt.RPC(90000, "dp2ae", new Object[]{aPartnerId
                , aProductId, Boolean.valueOf(aReplace)});
    }


    /** Removes the selected products from the cloud.
     * @return the first entry of the server's reply, or null if empty. */
    public String removeProductFromCloud(BG_IPredicate cloudProductId, String aESKOProd) throws Exception {
        List<String> rems = (List<String>)iClt.RPC(90000, "recprod"
                , new Object[]{aESKOProd, cloudProductId});
        // Only the first entry of the reply is returned; a null or empty reply gives null.
        return rems==null || rems.isEmpty()
                ? null
                : rems.get(0);
    }



    /** Nearlines the selected jobs to the cloud.
     @return the first entry of the server's reply, or null if empty.
     */
    public String NearlineJobToCloud(BG_IPredicate aJobId,
                                     String aESKOProd) throws Exception {
        List<String> safe = (List<String>) iClt.RPC(90000, "nlj2c"
                , new Object[]{aESKOProd, aJobId});
        return safe==null || safe.isEmpty()
                ? null
                : safe.get(0);
    }


    public List<String> CopyJobFromCloud(List<String> aJobIds, List<String> aTargets,
                                         String aESKOProd, Map<String, Object> aOptions) throws Exception {
        // The list overload sends four arguments to "cj2ae", the predicate overload three.
        return (List<String>) iClt.RPC(90000, "cj2ae"
                , new Object[]{aESKOProd, aOptions, aJobIds, aTargets});
    }


    /** @return the first entry of the server's reply, or null if empty. */
    public String CopyJobFromCloud(BG_IPredicate aJobId, String aESKOProd,
                                   Map<String, Object> aOptions) throws Exception {
        List<String> safe = (List<String>) iClt.RPC(90000, "cj2ae"
                , new Object[]{aESKOProd, aOptions, aJobId});
        return safe==null || safe.isEmpty()
                ? null
                : safe.get(0);
    }


    public List<String> UnnearlineJobFromCloud(List<String> aJobIds, List<String> aTargets,
                                               String aESKOProd) throws Exception {
        // The list overload sends three arguments to "unnlj2ae", the predicate overload two.
        return (List<String>) iClt.RPC(90000, "unnlj2ae"
                , new Object[]{aESKOProd, aJobIds, aTargets});
    }


    /** @return the first entry of the server's reply, or null if empty. */
    public String UnnearlineJobFromCloud(BG_IPredicate aJobId, String aESKOProd) throws Exception {
        List<String> safe = (List<String>) iClt.RPC(90000, "unnlj2ae"
                , new Object[]{aESKOProd, aJobId});
        return safe==null || safe.isEmpty()
                ? null
                : safe.get(0);
    }


    /** @return the first entry of the server's reply, or null if empty. */
    public String RemoveJobFromCloud(BG_IPredicate aJobId, String aESKOProd) throws Exception {
        List<String> safe = (List<String>) iClt.RPC(90000, "recj"
                , new Object[]{aESKOProd, aJobId});
        return safe==null || safe.isEmpty()
                ? null
                : safe.get(0);
    }


    public String DownloadFilesFromCloud(String aPartnerId, String aSource,
                                         List<String> aFiles, String aDestination) throws Exception {
        return (String) iClt.RPC(30000, "df2ae"
                , new Object[]{aPartnerId, aSource, aFiles, aDestination});
    }


    public String DownloadLaunchWF(String aPartnerId, String aSource, List<String> aFiles,
                                   String aDestination, String aWorkflow) throws Exception {
        return (String) iClt.RPC(30000, "df2aelwf"
                , new Object[]{aPartnerId, aSource, aFiles, aDestination, aWorkflow});
    }


    public String StartApprovalCycle(String aPartnerId, String aSource, List<String> aFiles,
                                     Map<String, Object> aSettings, String aDestination) throws Exception {
        return (String) iClt.RPC(30000, "sac"
                , new Object[]{aPartnerId, aSource, aFiles, aSettings, aDestination});
    }


    public Future<List<String>> ScanECPoint(String aEcPoint) throws Exception {
        // Not waited on here; the caller decides when to block on the Future.
        return (Future) iAsyncClt.ARPC(600000, "scanecap", aEcPoint);
    }


    /** Uploads a job to the cloud.
     * @return the server's reply if it is a Hashtable, null otherwise.
     */
    public Map<String, Object> UploadJob2Cloud(String aCloudJob, String aESKOProd,  List<String> aBlackList) throws Exception {
        Object raw = iClt.RPC(90000, "uj2c", new Object[]{aCloudJob,
                aESKOProd, aBlackList});
        // Only a Hashtable reply is passed through; any other Map type gives null.
        return raw instanceof Hashtable
                ? (Hashtable<String, Object>)raw
                : null;
    }

    /** Unshares the selected jobs.
     @return the server's reply if it is a List, null otherwise.
     */
    public List<Hashtable<String, Object>> UnshareJobs(List<String> aFilters, String aId) throws Exception{
        Object raw = iClt.RPC(90000, "unsharejobs", new Object[]{aFilters, aId});
        // Any reply that is not a List gives null.
        return raw instanceof List
                ? (List<Hashtable<String, Object>>)raw
                : null;
    }


    /**
     * Synchronizes all the jobs.
     * @param aId
     * @return the server's reply.
     */
    public List<String> SynchronizeAllJobs(String aId) throws Exception {
        return (List<String>) iClt.RPC(60000, "syncjobs", new Object[]{aId});
    }

    /**
     * Synchronizes a single job.
     * @param aId
     * @param aJobId
     * @return the first entry of the server's reply, or null if empty.
     */
    public String SynchronizeJob(String aId,
                                 String aJobId ) throws Exception {
        // Same "syncjobs" method as SynchronizeAllJobs; it differs only by the extra aJobId
        // argument.
        List<String> safe = (List<String>)

                iClt.RPC(60000, "syncjobs"
                        , new Object[]{aId, aJobId });
        return safe==null || safe.isEmpty()
                ? null
                : safe.get(0);
    }



    /** Shares the selected tickets.
     @return the server's reply.
     */
    public List<String> ShareTickets(BG_IPredicate aContent, String partnerId, String aId, String aESKOProd) throws Exception{
        List<String> safe = (List<String>) iClt.RPC(60000, "pushtic"
                , new Object[]{aContent, partnerId, aId, aESKOProd});
        return safe;
    }


    /** Fetches the annotations of a node.
     * @param aNodeId of the node.
     * @return the annotations.
    */
    public List<String> getNodeAnnotations(String aNodeId) throws Exception {
        return (List<String>)iClt.RPC(60000, "fannot", new Object[]{aNodeId});
    }



    /**
     * Counts the nearlined jobs whose name matches the given wildcard.
     @param aJobNamePrefix
     @return How many nearlined jobs match the name?
     */
    public long countNearlinedJobs(String aJobNamePrefix) throws Exception {
        String query = " { \"from\": 0, \"size\": 10, \"query\": { \"bool\": { \"must\": [ { \"exists\": { \"field\": \"ec_s@AEJob-JID\" } }, { \"wildcard\": { \"ec_id@AEJob-JobType\": \"N\" } }, { \"wildcard\": { \"name\": \"@NAME@\" } } ] } }, \"sort\": [ { \"ec_s@descriptiveName.norm\": \"asc\" } ] } ";
        // aJobNamePrefix goes in unescaped as the wildcard pattern for "name". Only the count of
        // matches is returned.
        query=query.replace("@NAME@", aJobNamePrefix);

        return countMatchingEntries(query);    }



    public static String childURL(String aLongToShort,  boolean aNeedsEncode, String aPath,  boolean aPathNeedsEncode) {
        StringBuilder buff = new StringBuilder(aLongToShort.length()+aPath.length()+4);
        if (aNeedsEncode) {
            buff.append(encodePath(aLongToShort));
        }else{
            buff.append(aLongToShort) ;
        }
        if(!aLongToShort.endsWith("/")) {
            buff.append("/");
        }
        if (aPath.startsWith("/")) {
            aPath = aPath.substring(1);
        }
        if (aPathNeedsEncode) {
            buff.append(encodePath(aPath));
        }else{
            buff.append(aPath);
        }

        return buff.toString();
    }


    // Escapes each segment of the path, keeping the slashes.
    public static String encodePath(String aPath) {
        StringBuilder buff = new StringBuilder(aPath.length()+15);
        String rest = aPath;
        // Splits on every '/', escapes each segment and keeps the slashes, so "/my dir/a b/" gives
        // "/my%20dir/a%20b/". A leading empty segment stays empty, and a trailing slash ends the
        // loop without adding a segment.
        while (rest!=null) {
            int slash = rest.indexOf('/');
            if (slash>=0) {
                buff.append(encodeString(rest.substring(0, slash)));
                buff.append("/");
                rest = slash+1>=rest.length() ? null : rest.substring(slash+1);
            }else{
                buff.append(encodeString(rest));
                rest = null;
            }
        }
        return buff.toString();
    }

    public static String encodeString(String aString) {
        return UrlEscapers.urlPathSegmentEscaper().escape(aString);
    }

    public static String[] toDecodedPathComponents(String aPath) {
        // split drops trailing empty strings but keeps a leading one, so "/a%20b/c/" gives ["", "a
        // b", "c"].
        String[] parts = aPath.split("/");
        for (int idx=0; idx<parts.length; idx++) {
            parts[idx] = decodePath(parts[idx]);
        }
        return parts;
    }

    public static String decodePath(String aPath) {
        return decodePath(aPath, true);
    }

    /* @param aKeepPlus when true a '+' is kept as is instead of being decoded to a space.
       @return the decoded path, or aPath itself if it cannot be decoded. */
    public static String decodePath(String aPath, boolean aKeepPlus) {
        try {
            // With aKeepPlus, '+' is first escaped as %2B so URLDecoder turns it back into '+'
            // instead of a space: "a+b%20c" gives "a+b c". A malformed escape such as "%zz" makes
            // decode throw, and aPath is returned unchanged.
            return URLDecoder.decode(aKeepPlus ? aPath.replace("+", "%2B") : aPath, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return aPath;
        }
    }

    public static String relativizePath(String aBase, String aPath) {
        // Matching is a plain string prefix; when aBase is not a prefix, aPath comes back as is.
        // E.g. base "/a/b" and path "/a/b/c" give "c".
        if (!aPath.startsWith(aBase)) {
            return aPath;
        }
        String rel = aPath.substring(aBase.length());
        if (rel.startsWith("/")) {
            rel = rel.substring(1);
        }
        return rel;
    }

    // Strips trailing spaces from every name element of the path.
    public static Path toWindowsPath(Path aPath) {
        String first = null;
        boolean changed = false;
        // Trailing spaces are stripped from every name element, e.g. "dir /file " becomes
        // "dir/file". A single-element path is handled separately and rebuilt from its whole
        // string.
        int count = aPath.getNameCount();
        if (count==1) {
            String name = aPath.toString();
            while (name.endsWith(" ")) {
                name = name.substring(0, name.length()-1);
                changed = true;
            }
            return changed ? Path.of(name) : aPath;
        }
        String[] more = new String[count-1];
        for (int idx=0; idx<aPath.getNameCount(); idx++) {
            String name = aPath.getName(idx).toString();
            while (name.endsWith(" ")) {
                name = name.substring(0, name.length()-1);
                changed = true;
            }
            if (idx>0) {
                more[idx-1] = name;
            }else{
                first = name;
            }
        }
        // The same instance is returned when nothing was stripped.
        if (!changed) {
            return aPath;
        }
        Path rebuilt = Path.of(first, more);
        return aPath.getRoot()!=null ? aPath.getRoot().resolve(rebuilt) : rebuilt;
    }

    // Resolves aRelative against aBase, stripping trailing spaces from each of its segments.
    public static Path toWindowsPath(Path aBase, String aRelative) {
        // Without any space there is nothing to strip, so aRelative is resolved in one step.
        if (aRelative.indexOf(' ')<0) {
            return aBase.resolve(aRelative);
        }
        Path result = aBase;
        // Each '/'-separated segment loses its trailing spaces and is resolved in turn: "a /b "
        // under base gives base/a/b.
        String[] parts = aRelative.split("/");
        for (int idx=0; idx<parts.length; idx++) {
            String part = parts[idx];
            while (part.endsWith(" ")) {
                part = part.substring(0, part.length()-1);
            }
            result = result.resolve(part);
        }
        return result;
    }

    // Replaces aKey with aValue, escaping the double quotes of aValue.
    public static String replaceInJsonString(String aJson, String aKey, String aValue) {
        // Only double quotes in aValue are escaped, and every occurrence of aKey is replaced: the
        // value He said "hi" goes in as He said \"hi\".
        return aJson.replace(aKey, aValue.replace("\"", "\\\""));
    }

    public static CM_TFolderEntry FolderEntryFor(String aNodeId, String aPath, String aName) {
        CM_TFolderEntry entry = new CM_TFolderEntry();
        entry.setNodeId(aNodeId);
        // Entries built here are always of type "FOLDER".
        entry.setType("FOLDER");
        entry.setPath(aPath);
        entry.setName(aName);
        return entry;
    }

    public Object UploadSN2Cloud(String aName) throws Exception {
        return iClt.RPC(900000, "sn2c", new Object[]{aName});
    }

    public Object ImportSNFromCloud(String aVaultName) throws Exception {
        return iClt.RPC(90000, "impsn2ae");
    }

    public Object CleanSNCloud() throws Exception {
        return iClt.RPC(90000, "clnsn");
    }
}
