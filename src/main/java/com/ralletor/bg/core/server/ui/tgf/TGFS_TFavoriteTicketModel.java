/*
 * Keeps one shared, ordered list of the current user's favorite tickets for Swing list views,
 * mirrored to the job server obtained from Finder. The constructor loads the list through
 * refresh() and, when an event broker listener exists, registers a handler so each
 * "FavTicketsChanged" event reloads it. Add, replace, remove, rename and set operations send the
 * change to the job server, update the local list, then fire list-model events so views repaint.
 * Tooltips are cached per ticket name, filled during refresh() and computed on demand in
 * GetToolTip() through a ticket selection model loaded with all actions.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import javax.swing.AbstractListModel;

public class TGFS_TFavoriteTicketModel extends AbstractListModel<TGFS_TFavoriteTicket> implements BG_IFreeable {

    private static TGFS_TFavoriteTicketModel    sInstance;

    static {
        sInstance    =    null;
    }

    /**
     * Favorites in display order; AddFavorites() keeps tickets of one group next to each other.
     * refresh() and SetFavorites() swap in a new list rather than editing this one.
     */
    private List<TGFS_TFavoriteTicket>    iContents;
    /**
     * Tooltip text keyed by ticket name; entries are dropped when a ticket is removed or renamed
     * and are refilled on demand by GetToolTip().
     */
    private Map<String,String>                    iToolTips;
    /**
     * Captured once at construction and passed to every job server call, so the instance stays
     * bound to that user.
     */
    private String                                                iUser;

    /**
     * The second check runs under the class lock, so concurrent first callers create only one
     * instance.
     */
    public static TGFS_TFavoriteTicketModel GetInstance() {
        if(sInstance == null) {
            synchronized(TGFS_TFavoriteTicketModel.class) {
                if(sInstance == null) {
                    sInstance    =    new TGFS_TFavoriteTicketModel();
                }
            }
        }
        return sInstance;
    }

    private TGFS_TFavoriteTicketModel() {
        iUser                 =    UserInfo.Who().toString2();
        iContents        =    new ArrayList<TGFS_TFavoriteTicket>(100);
        iToolTips            =    new HashMap<String,String>(10);
        refresh();

        // Without an event broker listener the list is loaded once and never reloads on
        // server-side changes.
        BG_TEBListener    ebListener    =    Finder.getEBListener();
        if (ebListener != null) {
            // Limits delivered events to those whose "Operation" is "FavTicketsChanged"; if
            // AddFilter fails the error is only printed and the handler is still registered.
            final Hashtable        lFilter        =    new Hashtable(2);
            lFilter.put("Operation","FavTicketsChanged");
            try {
                ebListener.AddFilter(lFilter);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            EventBrokerHandler    lHandler;
            lHandler        =    new EventBrokerHandler();
            ebListener.AddEBListener(lHandler);
        }
    }

    public int getSize() {
        return iContents.size();
    }

    public TGFS_TFavoriteTicket getElementAt(int index) {
        return iContents.get(index);
    }

    public synchronized void AddFavorite(String ticket,String group)
    throws Exception {
        // Delegates to the array form, which wraps each name as a favorite with a null group,
        // placing it in the leading run of ungrouped entries.
        AddFavorites(new String[] {ticket},null);
    }

    synchronized void AddFavorites(String[] tickets,String[] groups)
    throws Exception {
        final List        lTickets                                        =    new ArrayList(tickets.length);
        for(int i = 0;i < tickets.length;i++) {
                        lTickets.add(new TGFS_TFavoriteTicket(tickets[i],null));
                  }
              AddFavorites(lTickets);
    }

    /**
     * Validates, skips tickets already present, inserts the rest next to their group, then sends
     * the whole list with SetTicFav and fires one contents-changed event; nothing is sent or fired
     * when every ticket was already a favorite.
     */
    synchronized void AddFavorites(List<TGFS_TFavoriteTicket> tickets)
        throws Exception {
        final List<TGFS_TFavoriteTicket> lOK = new ArrayList<TGFS_TFavoriteTicket>(tickets.size());
        for(TGFS_TFavoriteTicket lTicket : tickets) {
            // Only fully resolved names are checked; an exception from requireNonDeprecatedTask
            // aborts the call before any ticket is inserted.
            if(T_TName.IsFullyResolved(lTicket.getTicket())) {
                TGFS_TTicket.requireNonDeprecatedTask(lTicket.getTicket());
            }
            // Duplicates are checked against the current list, so re-adding an existing favorite
            // is skipped silently.
            if(indexOf(lTicket.getTicket()) != -1) {
                continue;
            }
            lOK.add(lTicket);
        }
        if(!lOK.isEmpty()) {
            // Insert new favorites.
            int lInsertionIndex = -1;
            String lLastGroupName = null;
            for(TGFS_TFavoriteTicket lTicket : lOK) {
                final String lGroup = lTicket.getGroupName();
                // Recomputes the insertion point for the first ticket and whenever the group
                // changes. Example: with groups [null, A, A, B], new tickets X(A) and Y(A) go to
                // index 3 and then 4, both before B.
                if(lInsertionIndex == -1 || !Objects.equals(lLastGroupName, lGroup)) {
                    lInsertionIndex = insertionIndexForGroupName(iContents, lGroup);
                    lLastGroupName = lGroup;
                }
                iContents.add(lInsertionIndex, lTicket);
                lInsertionIndex++;
            }
            // The full list, in local order, replaces the server copy rather than just the
            // additions.
            Finder.getJobServer().SetTicFav(iUser,toMap(iContents));
            fireContentsChanged(this,0,iContents.size() - 1);
        }
    }

    /**
     * Renames one favorite in place, keeping its position; the new name's tooltip is computed
     * later by GetToolTip().
     */
    synchronized void ReplaceFavorite(String ole,String nieuw) {
        iToolTips.remove(ole);

        int index    =    indexOf(ole);
        if(index >= 0) {
                        TGFS_TFavoriteTicket oldTicket = iContents.get(index);
            try{
                // A server failure is only printed; the local list is still updated below.
                Finder.getJobServer().ReplTicFav(iUser,ole,nieuw);
            }
            catch(Throwable t) {
                t.printStackTrace();
            }
            iContents.set(index,oldTicket.withTicket(nieuw));
            fireContentsChanged(this,0,iContents.size() - 1);
        }
    }

    synchronized void RemoveFavorite(String task) {
                  RemoveFavorites(new String[] {task});
    }

    // Get a snapshot of the favorites list.
    List<TGFS_TFavoriteTicket> GetFavorites() {
        return new ArrayList<TGFS_TFavoriteTicket>(iContents);
    }

    // Set the favorites list.
    void SetFavorites(List<TGFS_TFavoriteTicket> tickets)
        throws Exception {
        // The server is updated first; if SetTicFav throws, the local list and views stay as they
        // were.
        Finder.getJobServer().SetTicFav(iUser,toMap(tickets));

        // Views get a removal of all old rows and then an addition of all new rows; the empty list
        // in between makes getSize() return 0 while the removal is handled.
        int size    =    iContents.size();
        iContents        =    new ArrayList<TGFS_TFavoriteTicket>();
        if(size > 0) {
            fireIntervalRemoved(this,0,size - 1);
        }

        iContents        =    new ArrayList<TGFS_TFavoriteTicket>(tickets);
        size    =    iContents.size();
        if(size > 0) {
            fireIntervalAdded(this,0,size - 1);
        }
    }

    // Remove zero or more tickets from the favorites.
    synchronized void RemoveFavorites(String[] tickets) {
        // Collects only names actually present, so the server is asked to remove just those.
        final Vector lTickets = new Vector(tickets.length);
        for(int i = 0;i < tickets.length;i++) {
            String lTicket = tickets[i];
            final int index = indexOf(lTicket);
            if(index >= 0) {
                iContents.remove(index);
                lTickets.addElement(lTicket);
            }
            // The tooltip is dropped even for names that were not favorites.
            iToolTips.remove(lTicket);
        }
        // When nothing matched, neither server nor views are contacted; a server failure is
        // printed and the local removal stands.
        if(lTickets.size() > 0) {
            try {
                Finder.getJobServer().RemTicFav(iUser,lTickets);
            }
            catch(Throwable t) {
                t.printStackTrace();
            }
            fireContentsChanged(this,0,iContents.size() - 1);
        }
    }

    void RenameFavoritesGroup(String ole,String nieuw) {
        try {
            // Server rename runs first; if it throws, local groups stay unchanged and the error is
            // only printed. ole.equals is used, so entries with a null group never match.
            Finder.getJobServer().RenameFavGroup(iUser,ole,nieuw);
            for(int i = 0;i < iContents.size();i++) {
                final TGFS_TFavoriteTicket lProps = iContents.get(i);
                if(ole.equals(lProps.getGroupName())) {
                    final TGFS_TFavoriteTicket lNewProps = lProps.withGroupName(nieuw);
                    iContents.set(i,lNewProps);
                }
            }
            fireContentsChanged(this,0,iContents.size() - 1);
        }
        catch(Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Both move methods end in Move(), which always throws UnsupportedOperationException.
     */
    void MoveUp(String task) {
        Move(task,-1);
    }
    void MoveDown(String task) {
        Move(task,+1);
    }

    boolean ContainsTicket(String ticketName) {
        return (indexOf(ticketName) >= 0);
    }

    /**
     * Linear scan returning the first position whose ticket name equals the argument, or -1; the
     * argument must be non-null.
     */
    private int indexOf(String ticket) {
        for(int i = 0;i < iContents.size();i++) {
            if (ticket.equals(iContents.get(i).getTicket())) {
                return (i);
            }
        }
        return (-1);
    }

    private synchronized void Move(String ticket,int direction) {
        // Move() is not supported.
        throw new UnsupportedOperationException();
    }

    // Reloads ticket names, group names and tooltips
    synchronized void refresh() {
        // Builds the new list locally and assigns iContents only after every server entry is read,
        // so a failure part-way keeps the previous list and tooltips.
        final List favorites = new ArrayList(40);
        final Map jfTicketMap = new HashMap();
        try {
                        // Each entry is a map with a "Ticket" key and an optional "GroupName" key,
                        // the same shape toMap() writes.
                        final List lFavorites = Finder.getJobServer().GetTicFavorites(iUser, 200);
                        final List gTickets = new ArrayList(lFavorites.size());
                        for(Object lObject : lFavorites) {
                                final Map lProps = (Map)lObject;
                                final String lTicketName = normalizeTicketId((String)lProps.get("Ticket"));
                                final String lGroupName = (String)lProps.get("GroupName");
                                final TGFS_TFavoriteTicket lTicket = new TGFS_TFavoriteTicket(lTicketName,lGroupName);
                                // Tickets without a job folder go to the G list; the rest are
                                // grouped by job folder path so each folder is set on the
                                // selection model once.
                                final String lJobFolderPath = TGFS_TTicket.JobFolderFromTicketName(lTicketName);
                                if(lJobFolderPath == null) {
                                    gTickets.add(lTicket);
                                }
                                else {
                                    List<TGFS_TFavoriteTicket> tickets = (List<TGFS_TFavoriteTicket>)jfTicketMap.get(lJobFolderPath);
                                    if(tickets == null) {
                                        tickets = new ArrayList<TGFS_TFavoriteTicket>(10);
                                        jfTicketMap.put(lJobFolderPath,tickets);
                                    }
                                    tickets.add(lTicket);
                                }
                                favorites.add(lTicket);
                        }
                        this.iContents = favorites;
                        iToolTips.clear();
            updateToolTips(gTickets,jfTicketMap);
        } 
        catch (Throwable t)
        {
        	t.printStackTrace();
        }
        // Fired even when loading failed, then describing the previous list.
        fireContentsChanged(this, 0, iContents.size() - 1);
    }

    /**
     * Two passes, one for tickets without a job folder and one per folder, share a selection model
     * loaded with all actions. Each pass catches its own errors, so a failure in the first does
     * not skip the second, but tickets of a failed pass may be left without a tooltip.
     */
    private void updateToolTips(List<TGFS_TFavoriteTicket> gTickets,Map<String,List<TGFS_TFavoriteTicket>> jfTicketMap) {
        // G tickets first.
        TGFS_TTicketSelectionModel tsm = null;
        if(gTickets != null && !gTickets.isEmpty()) {
            try {
                                tsm = new TGFS_TTicketSelectionModel(false,true);
                                final Vector tasks = new Vector(100);
                                TGFS_TActions.FillWithAllActions(tasks);
                                tsm.AvailableActionsChanged(tasks);
                                updateToolTips(tsm,gTickets);
            }
            catch(Throwable t) {
                t.printStackTrace();
            }
        }

        if(jfTicketMap != null && !jfTicketMap.isEmpty()) {
            try {
                if(tsm == null) {
                    tsm = new TGFS_TTicketSelectionModel(true,false);
                    final Vector tasks = new Vector(100);
                    TGFS_TActions.FillWithAllActions(tasks);
                    tsm.AvailableActionsChanged(tasks);
                }
                else {
                    // Reuses the model the first pass already filled with actions, switching it to
                    // job-folder tickets instead of building and filling another.
                    tsm.SetIncludeGTickets(false);
                    tsm.SetIncludeJFTickets(true);
                }
                // Reused for every folder: slots 0 and 3 hold the path, slot 2 the job-folder
                // type, the other slots stay null.
                final Object[] lRefData = new Object[5];
                lRefData[2] = BG_TJFRef.sTypeJF;
                final Iterator<String> itKeys = jfTicketMap.keySet().iterator();
                while(itKeys.hasNext()) {
                    final String lPath = itKeys.next();
                    final List<TGFS_TFavoriteTicket> tickets = jfTicketMap.get(lPath);
                    lRefData[0] = lPath;
                    lRefData[3] = lPath;
                    tsm.SetJobFolder(new BG_TJFRef(lRefData));
                    updateToolTips(tsm,tickets);
                }
            }
            catch(Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private void updateToolTips(TGFS_TTicketSelectionModel tsm,List<TGFS_TFavoriteTicket> tickets)
            throws Exception {
        for(TGFS_TFavoriteTicket lTicket : tickets) {
            final String lTicketName = lTicket.getTicket();
            // Rows are looked up by task name and full ticket name; unmatched tickets get "???" as
            // their tooltip.
            final int row = tsm.FindRow(TGFS_TTicket.TaskNameFromTicketName(lTicketName),lTicketName);
            final String lDescription;
            if(row >= 0) {
                lDescription = tsm.getLocalizedTaskNameAt(row);
            } else {
                lDescription = "???";
            }
            iToolTips.put(lTicketName,ReplPlus(lDescription));
        }
    }

    /**
     * On a cache miss, runs the same two-pass routine for this one ticket and reads the cache
     * again; the result stays null if that lookup failed with an error.
     */
    public String GetToolTip(String ticketname) {
        String tip    =    iToolTips.get(ticketname);
        if (tip == null) {
            final TGFS_TFavoriteTicket lTicket = new TGFS_TFavoriteTicket(ticketname,null);
            final String jobfolderpad = TGFS_TTicket.JobFolderFromTicketName(ticketname);
            List lGTickets = new ArrayList(1);
            lGTickets.add(lTicket);

            Map lJFTickets = null;
            // A ticket with a job folder goes only into the folder map and the G list is nulled,
            // so just one pass runs.
            if(jobfolderpad != null) {
                lJFTickets = new HashMap(2);
                lJFTickets.put(jobfolderpad,lGTickets);
                lGTickets = null;
            }
            updateToolTips(lGTickets,lJFTickets);

            // Retrieve it once more.
            tip = iToolTips.get(ticketname);
        }
        return (tip);
    }

    // Replace plusses by blanks.
    private static String ReplPlus(String s) {
        // Example: "X+Y" becomes "X + Y"; null is returned unchanged.
        if (s != null) {
            s = s.replaceAll("\\+"," + ");
        }
        return (s);
    }

    /* Implementation of BG_IFreeable */
    public void BGFree() {
        // Only the in-memory list is emptied, with no list event; server favorites and the tooltip
        // cache are untouched.
        iContents.clear();
    }

    // Strips a leading slash from the ticket id.
    private static String normalizeTicketId(String ticketId) {
        if(ticketId == null) {
            return null;
        }
        // Only one leading slash is removed: "/a/b" gives "a/b" and "//a" gives "/a".
        if(ticketId.startsWith("/")) {
            return ticketId.substring(1);
        }
        return ticketId;
    }
    
    /**
     * Returns the index just after the first contiguous run of the given group, or the list size
     * if the group is absent. A null group counts as matched from the start, giving the end of the
     * leading null-group run. Example: groups [null, A, A, B]: null gives 1, A gives 3, C gives 4;
     * an empty list gives 0.
     */
    private static int insertionIndexForGroupName(List<TGFS_TFavoriteTicket> favorites,String groupName) {
        boolean previousGroupMatches = false;
        if(groupName == null) {
            previousGroupMatches = true;
        }
        for(int i = 0;i < favorites.size();i++) {
            final String lGroup = favorites.get(i).getGroupName();
            if(!previousGroupMatches) {
                previousGroupMatches = Objects.equals(lGroup, groupName);
            }
            else if(!Objects.equals(lGroup, groupName)) {
                return i;
            }
        }
        return favorites.size();
    }
    
    private static Map<String,Object> toMap(TGFS_TFavoriteTicket ticket) {
        final Map lProperties = new HashMap();
        lProperties.put("Ticket",ticket.getTicket());
        // The "GroupName" key is omitted for a null group, which refresh() then reads back as
        // null.
        if(ticket.getGroupName() != null) {
            lProperties.put("GroupName",ticket.getGroupName());
        }
        return lProperties;        
    }
    
    private static List<Map<String,Object>> toMap(List<TGFS_TFavoriteTicket> tickets) {
        final List result = new ArrayList();
        for(TGFS_TFavoriteTicket lTicket : tickets) {
            result.add(toMap(lTicket));
        }
        return result;
    }
    
    /**
     * refresh() is synchronized, so a reload from an event cannot interleave with the synchronized
     * mutators.
     */
    private class EventBrokerHandler implements EB_IHandler {

        public void HandleEvent(Hashtable<?, ?> ebdata) {
            Object    operation    =    ebdata.get("Operation");               
            // The operation is checked here too, so other events are ignored even when the filter
            // was not installed.
            if ("FavTicketsChanged".equals(operation))
            {
                refresh();
            }
        }
    }
}
