package com.ralletor.bg.core.server.templatenames.server;

import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ticket.AT_TTicketTraverser;
import com.dorviza.jdf.srv.JDF_TProxy;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Checks every relevant resource in BBE for usages of Templates/Smart Product/Smart Job/Variables
 * and returns a map of:
 * 
 * smartName-->[resourceType]-->[resourceNames]
 * 
 * This may (depending on the number of tickets in BBE) take some time, so after every resource
 * check it reports to the observer.
 * 
 */
public class T_TUsageCrawler {
    private AT_TProxy mTicketProxy;
    private CFS_TProxy mConfigureProxy;
    private JDF_TProxy mJDFProxy;
    private ELM_TProxy mElemProxy;
    private ArrayList<Crawler> mCrawlers;

    public T_TUsageCrawler() {
    }

    public void setTicketProxy(AT_TProxy proxy) {
        mTicketProxy = proxy;
    }

    public void setConfigureProxy(CFS_TProxy proxy) {
        mConfigureProxy = proxy;
    }
    
    public void setJDFProxy(JDF_TProxy proxy){
        mJDFProxy = proxy;
    }
    
    public void setElemProxy(ELM_TProxy proxy){
        mElemProxy = proxy;
    }

    /**
     * Fetches configure & ticket information and maps the Smart names
     * found in these resources to the resources themselves.
     * @param observer Receives the resource count, each processed resource and the progress.
     * May be null.
     * 
     * @return A map of the form:
     * [Smart Name]-->[Resource type]-->[resource names]
     */
    public Hashtable<String, Object> getSmartNameUsage(CrawlerObserver observer) {
        // The crawlers are rebuilt on every call, so cancel() only reaches the crawlers of the
        // most recent run.
        mCrawlers = new ArrayList<T_TUsageCrawler.Crawler>();
        mCrawlers.add(new TicketCrawler());
        mCrawlers.add(new ConfigureCrawler());
        
        ObserverDelegate delegate = null;
        if(observer != null){
            // construct observer delegate
            // get the total resource count first
            int totalResCount = 0;
            // Counting tickets loads and caches the ticket ID list, so the count matches the
            // tickets crawled afterwards.
            for(Crawler c : mCrawlers){
                totalResCount += c.getResourceCount();
            }
            // The total is at least 1 because the configure crawler always counts as one resource,
            // so the progress division never divides by zero.
            delegate = new ObserverDelegate(observer, totalResCount);
        }
        
        // gather all counters
        Hashtable<String, Object> result = new Hashtable<String, Object>();
        for(Crawler c : mCrawlers){
            Hashtable<String, Object> partialResult = c.getSmartNameUsage(delegate);
            // A canceled ticket crawler returns null and adds nothing to the result.
            if(partialResult != null){
                for(String smartName : partialResult.keySet()){
                    Hashtable<String, Object> existing = (Hashtable<String, Object>)result.get(smartName);
                    if(existing == null){
                        result.put(smartName, partialResult.get(smartName));
                    }else{
                        Hashtable<String, Object> merged = new Hashtable<String, Object>(existing);
                        merged.putAll((Hashtable<String, Object>)partialResult.get(smartName));
                        result.put(smartName, merged);
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Cancels all crawlers. A canceled ticket crawler returns no results.
     */
    public void cancel(){
        for(Crawler c : mCrawlers){
            c.cancel();
        }
    }
    
    // helper interface for delegating observer responsibilites to this object's user
    public static interface CrawlerObserver{
        public void updateResourceCount(int totalResources);
        public void updateResource(int resourceCount, String resourceName);
        public void updateProgress(int overallProgressPercentage);
    }
    
    // delegate called for update/counting purposes
    private class ObserverDelegate implements Observer{
        private CrawlerObserver mDelegate;
        private int mResourceIndex;
        private int mResourceCount;
        
        public ObserverDelegate(CrawlerObserver observer, int totalResourceCount){
            mDelegate = observer;
            mResourceCount = totalResourceCount;
            mResourceIndex = 0;
            mDelegate.updateResourceCount(mResourceCount);
        }
        @Override
        public void update(Observable o, Object arg){
            // Only String arguments count as a processed resource. The lock keeps the index
            // increment and the progress report together when updates arrive concurrently.
            if(arg instanceof String){
                synchronized(this){
                    String param = (String)arg;
                    mDelegate.updateResource(mResourceIndex, param);

                    mResourceIndex++;
                    // For example, 3 resources done out of 12 gives (100*3)/12 = 25 percent.
                    int progress = (100*mResourceIndex)/mResourceCount;
                    mDelegate.updateProgress(progress);
                }
            }
        }
    };
    
    // interface for crawler objects (checks specific resource type)
    private interface Crawler{
        public int getResourceCount();
        public Hashtable<String, Object> getSmartNameUsage(Observer observer);
        public void cancel();
    }
    
    private abstract class AbstractCrawler implements Crawler{
        /**
         * Cancellation is only checked between tickets, so a ticket already being loaded is
         * finished first.
         */
        private boolean mCanceled = false;
        @Override
        public void cancel(){
            mCanceled = true;
        }
        public boolean isCanceled(){
            return mCanceled;
        }
    }
    
    /**
     * Crawler for Tickets
     */
    private class TicketCrawler extends AbstractCrawler{
        private ArrayList<String> mTicketIDs;
        private T_TObjectProcessor mProcessor;
        private T_TTicketVisitor mTicketVisitor;
        
        /**
         * The ignore settings are read from configure here, so mConfigureProxy must be set before
         * getSmartNameUsage builds this crawler.
         */
        public TicketCrawler(){
            mProcessor = new T_TObjectProcessor();
            mTicketVisitor = new T_TTicketVisitor();
            mTicketVisitor.setConfigureProxy(mConfigureProxy);
            mTicketVisitor.setProcessor(mProcessor);
        }
        /**
         * Returns the number of tickets this crawler can crawl
         */
        @Override
        public int getResourceCount(){
            return getTicketIDs().size();
        }
        /**
         * Checks all tickets for usages of Smart Names and maps tickets to their Smart Name parameters
         */
        @Override
        public Hashtable<String, Object> getSmartNameUsage(Observer observer) {
            Hashtable<String, Object> usage = new Hashtable<String, Object>();
            for(String ticketID : getTicketIDs()){
                if(isCanceled()){
                    // return early at user's request
                    return null;
                }
                
                // send response to the observer
                if(observer != null){
                    // The observer is notified before the ticket is loaded, so a ticket that then
                    // fails still counts toward progress.
                    observer.update(null, ticketID);
                }
                
                // a ticket that fails to load or process is skipped
                try{
                    AT_TTicket ticket = mTicketProxy.Load(ticketID);
                    HashSet<String> snScopes = getSmartNameUsage(ticket);
                    for(String snScope : snScopes){
                        // Builds the shape scope --> {"Tickets" --> [ticket IDs]}.
                        Hashtable<String, Object> ticketEntry = (Hashtable<String, Object>)usage.get(snScope);
                        if(ticketEntry == null){
                            ticketEntry = new Hashtable<String, Object>();
                            usage.put(snScope, ticketEntry);
                        }
                        // get all the tickets for this Smart Name scope
                        Vector<String> taskIDs = (Vector<String>)ticketEntry.get("Tickets");
                        if(taskIDs == null){
                            taskIDs = new Vector<String>();
                            ticketEntry.put("Tickets", taskIDs);
                        }
                        taskIDs.add(ticketID);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            return usage;
        }
        
        private ArrayList<String> getTicketIDs(){
            // The list is built once and reused for both the count and the crawl.
            if(mTicketIDs == null){
                mTicketIDs = new ArrayList<String>();
                
                // get all tasks on this system
                BG_TTree rigInstanceTree;
                try{
                    rigInstanceTree = (BG_TTree)mConfigureProxy.Get("Tasks/Instances");
                }catch(Exception e){
                    e.printStackTrace();
                    // some error. return the empty object
                    return mTicketIDs;
                }
                String[] taskNames = rigInstanceTree.GetChildrenList();
                
                // get all tickets for all tasks
                try{
                    for(String taskName : taskNames){
                        BG_TList ticketsOnTask = null;
                        try{
                            ticketsOnTask = mTicketProxy.TicketAttributes(taskName);
                        }catch (Throwable t){
                            System.out.println("No tickets for task: " + taskName);
                            continue;
                        }
                        
                        for(Enumeration e = ticketsOnTask.elements() ; e.hasMoreElements() ;) {
                            Hashtable<String, Object> ticketAttributes = (Hashtable<String, Object>)e.nextElement();
                            String ticketID = (String)ticketAttributes.get("Name");
                            // The "Default" ticket is never crawled. Other IDs are prefixed with
                            // the task name, so ticket "X" on task "T" becomes "T/X".
                            if(!"Default".equals(ticketID)){
                                // construct complete ticket ID
                                ticketID = taskName+"/"+ticketID;
                                mTicketIDs.add(ticketID);
                            }
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            
            return mTicketIDs;
        }
        
        private HashSet<String> getSmartNameUsage(AT_TTicket ticket){
            // The processor is shared across tickets, so its usage must be cleared before each
            // traversal to avoid mixing in the previous ticket's Smart Names.
            mProcessor.clearUsage();
            new AT_TTicketTraverser().accept(ticket, mTicketVisitor);
            return mProcessor.getUsage();
        }
        
    }
    
    /**
     * Crawler for Configure
     */
    private class ConfigureCrawler extends AbstractCrawler{
        
        @Override
        public int getResourceCount(){
            // the configure crawler is 1 resource: All of configure
            return 1;
        }
        @Override
        public Hashtable<String, Object> getSmartNameUsage(Observer observer){
            Hashtable<String, Object> usage = new Hashtable<String, Object>();
            T_TObjectProcessor crawler = new T_TObjectProcessor();
            if(observer != null){
                // All of configure is reported as a single resource, named "Configure".
                observer.update(null, "Configure");
            }
            processCFS(crawler);
            processJDF(crawler);
            // Each source catches its own failures, so one failing source does not stop the
            // others.
            processSmartProductsLocation(crawler);
            processSmartJobsLocation(crawler);
            
            // we now have a set of Smart Names
            HashSet<String> smartNames = crawler.getUsage();
            Hashtable<String, Object> resourceTypeMap = new Hashtable<String, Object>();
            // Every Smart Name found maps to this same shared table instance: {"Configure" -->
            // empty table}.
            resourceTypeMap.put("Configure", new Hashtable<String, Object>());
            for(Iterator<String> i = smartNames.iterator() ; i.hasNext() ;) {
                String smartName = i.next();
                usage.put(smartName, resourceTypeMap);
            }
            
            return usage;
        }
        
        private void processJDF(T_TObjectProcessor crawler){
            try{
                String key = "HandlerSettings/com.dorviza.jdf.mod.BSProductsImporter";
                Object obj = mJDFProxy.GetUsrConfig(key);
                // Any value that is not a String is ignored.
                if(obj instanceof String){
                    String jdfData = (String)obj;
                    
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    // These features turn off external entities and external DTD loading, so
                    // parsing the stored settings never reads outside resources.
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    InputStream is = new ByteArrayInputStream(jdfData.getBytes("UTF-8"));
                    Document doc = builder.parse(is);
                    
                    Element root = doc.getDocumentElement();
                    NodeList rows = root.getElementsByTagName("*");
                    if(rows != null){
                        for(int nodeCount = 0; nodeCount < rows.getLength(); nodeCount++){
                            String text = rows.item(nodeCount).getTextContent();
                            if(text != null){
                                crawler.processObject(text);
                            }
                        }
                    }
                }
            }catch(Throwable t){
                t.printStackTrace();
            }
        }

        private void processSmartProductsLocation(T_TObjectProcessor crawler){
            try{
                // A missing setting (null) is skipped. An exception stops the remaining settings
                // in this group only.
                byte[] data = mElemProxy.RetrieveMiscSetting("SPL", "DefaultProductLocationPath");
                if(data != null)
                    crawler.processObject(mElemProxy.Bytes2Object(data));
                data = mElemProxy.RetrieveMiscSetting("SPL", "DefaultProductLocationFileName");
                if(data != null)
                    crawler.processObject(mElemProxy.Bytes2Object(data));
                data = mElemProxy.RetrieveMiscSetting("SPL", "AutoProductLocation");
                if(data != null)
                    crawler.processObject(mElemProxy.Bytes2Object(data));
            }catch(Throwable t){
                t.printStackTrace();
            }
        }

        private void processSmartJobsLocation(T_TObjectProcessor crawler){
            try{
                byte[] data = mElemProxy.RetrieveMiscSetting("SJL", "DefaultJobLocationPath");
                if(data != null)
                    crawler.processObject(mElemProxy.Bytes2Object(data));

                data = mElemProxy.RetrieveMiscSetting("SJL", "AutoJobLocation");
                if(data != null)
                    crawler.processObject(mElemProxy.Bytes2Object(data));
            }catch(Throwable t){
                t.printStackTrace();
            }
        }
        
        /**
         * Processes the configure paths listed under Configure/Dependencies/SmartNames
         * 
         * @param crawler           Collects the Smart Names found
         */
        private void processCFS(T_TObjectProcessor crawler){
            try{
                BG_TTree smartNamesTree = (BG_TTree)mConfigureProxy.Get("Configure/Dependencies/SmartNames");
                for(String branch : smartNamesTree.GetChildrenList()){
                    Object value = smartNamesTree.GetDataOfChild(branch, 47);
                    if(value instanceof String){
                        String path = (String)value;
                        // Paths containing '*' are expanded against the tree; all other paths are
                        // read directly.
                        if(path.contains("*")){
                            processWildcardedPath(crawler, path);
                        }else{
                            Object data = mConfigureProxy.Get(path);
                            crawler.processObject(data);
                        }
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        
        /**
         * Processes a path containing a '*' wildcard by decomposing it into its simple parts.
         * Indentifies the first wildcard in a path and recursively processes all elements 
         * in the tree at that point. 
         * 
         * @param crawler       Crawler for detecting Smart Names
         * @param path          The path containing the wildcard
         * @throws Exception
         */
        private void processWildcardedPath(T_TObjectProcessor crawler, String path)throws Exception{
            int index = path.indexOf("*");
            String basePath = path.substring(0, index-1);
            BG_TTree baseTree = (BG_TTree)mConfigureProxy.Get(basePath);
            if(baseTree == null){
                // a wildcard point to nothing. we're done here
                return;
            }
            String remainingPath = path.substring(index);
            String[] remainingParts = remainingPath.split("/");
            
            processWildcardedPath(crawler, baseTree, remainingParts);
        }
        
        /**
         * Recursively processes an array of strings to make sure everything is checked for the
         * presence of one of the passed Smart Names
         * 
         * @param crawler               Helper object for checking over the tree
         * @param currentTree           The current tree element. F.e: the path 
         * To/Some/*&#47;Path should have "Some" as its base, the remaining strings are only "*" and "Path"
         * @param remainingParts        The remaining strings
         */
        private void processWildcardedPath(T_TObjectProcessor crawler, BG_TTree currentTree, String[] remainingParts){
            // When no parts remain, the current node itself is the target, so its data is
            // processed.
            if(remainingParts.length == 0){
                crawler.processObject(currentTree.GetData());
            }
            if(remainingParts.length > 0){
                String part = remainingParts[0];
                if(part.equals("*")){
                    // The '*' is consumed, and every existing child continues with the parts that
                    // follow it.
                    String[] subParts = Arrays.copyOfRange(remainingParts, 1, remainingParts.length);
                    //wildcard. Get all children
                    String[] children = currentTree.GetChildrenList();
                    for(String child : children){
                        BG_TTree childTree = currentTree.GetChild(child);
                        if(childTree != null){
                            processWildcardedPath(crawler, childTree, subParts);
                        }
                    }
                }else{
                    // get this specific child
                    BG_TTree childTree = currentTree.GetChild(part);
                    // A named child that does not exist ends this branch without processing
                    // anything.
                    if(childTree!=null){
                        processWildcardedPath(crawler, childTree, Arrays.copyOfRange(remainingParts, 1, remainingParts.length));
                    }else{
                        //TODO: log warning: path not found!
                        return;
                    }
                }
            }
        }
    }

}
