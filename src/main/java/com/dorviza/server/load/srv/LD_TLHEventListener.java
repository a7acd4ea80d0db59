/*
 * Listens for configuration changes (type CFS, action SetAt) and forwards each one to the config
 * observer. getFilters() builds one filter per watched key, and HandleEvent() routes an event by
 * its key to the matching observer callback, always passing null. After PrepareShutdown() every
 * event is ignored. setConfigObserver() must be called before events can arrive.
 */
package com.dorviza.server.load.srv;

import com.ralletor.bg.core.server.eventbroker.EB_IHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * This component will respond to other incoming events by setting state
 */
class LD_TLHEventListener implements EB_IHandler {

    private static Logger sLogger = Logger.getLogger(LD_TLHEventListener.class);
    
    private final static String sType = "Type"; 
    private final static String sAction = "Action"; 
    private final static String sKey = "Key"; 

    private final static String sKeyCanRunTasks = "/Tasks/CanRunTasks";
    private final static String sKeySat = "/Resources/Satellites/";
    private final static String sKeyViewer = "/Resources/Viewer/";
    private final static String sKeyNest = "/Resources/NestingServer/";
    private final static String sCFS = "CFS";
    
    
    private String iHost;

    private LD_TConfigObserver iConfigObserver;
    private boolean iShutdownPrepared = false;

    LD_TLHEventListener(String host) {
        iHost = host;
    }

    void setConfigObserver(LD_TConfigObserver cfgObs) {
        iConfigObserver = cfgObs;
    }

    void PrepareShutdown() {
        iShutdownPrepared = true;
    }

    
    /**
     * Returns nine filters, one per key, each with the same type and action.
     */
    ArrayList<Hashtable> getFilters() {
        ArrayList<Hashtable> filters = new ArrayList<Hashtable>(15);
        ArrayList<String> items = new ArrayList<String>(15);
        items.add(sKeyCanRunTasks);
        items.add(sKeySat+"CPULimit");
        items.add(sKeySat+"PagingLimit");
        items.add(sKeySat+"MemoryLimit");
        items.add(sKeySat+"LoadInterval");
        items.add(sKeyViewer+"SessionLimit");
        items.add(sKeyViewer+"Enabled");
        items.add(sKeyNest+"SessionLimit");
        items.add(sKeyNest+"Enabled");
        
        addFilters(filters, sCFS, "SetAt", items);        
        return filters;
    }
   
    
    private static void addFilters(ArrayList<Hashtable> filters, String cfsk, String action, ArrayList<String> itemNames) {
        Hashtable ht;
        String key;
        for (Iterator<String> it = itemNames.iterator(); it.hasNext();) {
            key = it.next();
            // A new table per key, because each filter matches on a single key.
            ht = new Hashtable(3);
            ht.put(sType, cfsk);
            ht.put(sAction, action);
            ht.put(sKey, key);
            filters.add(ht);            
        }
    }

    @Override
    public void HandleEvent(Hashtable event) {
        // After PrepareShutdown() events are dropped without touching the observer.
        if (iShutdownPrepared)
            return; 
        // An event without a Key entry is ignored.
        String s = (String)event.get(sKey);
        if (s == null)
            return;
        // CanRunTasks needs an exact match. The other groups match by prefix, so any key under
        // those paths is routed, not only the filtered ones.
        if (sKeyCanRunTasks.equals(s))
            iConfigObserver.WhenCanRunTasksChanged(null);
        else if (s.startsWith(sKeySat))
            iConfigObserver.WhenResourcesSatellitesChanged(null);
        else if (s.startsWith(sKeyViewer))
            iConfigObserver.WhenViewerChanged(null);
        else if (s.startsWith(sKeyNest))
            iConfigObserver.WhenNestingServerChanged(null);
    }
    

}
