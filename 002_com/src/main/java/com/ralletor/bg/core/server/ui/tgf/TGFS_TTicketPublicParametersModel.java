/*
 * Presents a ticket's public parameters as a tree whose root holds parameter groups, which in turn
 * hold parameters. It also keeps a lookup from every option name to the parameter that owns it.
 * The root is built lazily from the ticket. The option lookup is a cache that is rebuilt on demand
 * and dropped by setTicket, setRoot, insertNodeInto, updateNode, removeNodeFromParent and
 * parameter replacement. setPublicParameter routes each change through the tree helpers, which
 * edit the group vectors and notify property change listeners once per option name of the affected
 * parameter. Tickets reached through the ticket chain supply per-step icons.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterGroup;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;

class TGFS_TTicketPublicParametersModel
        extends TGFS_TPublicParametersModel {

    /** Controls when the publishable group is shown.
     */
    public enum ShowPublishableGroupPolicy {
        Always,
        Never,
        WhenNeeded
    }

    // The publishables registered to this model (not in hierarchy)
    private Vector<TGFS_IPublishable>   iPublishables           = new Vector<TGFS_IPublishable>();

    // The ticket public parameters
    private AT_TTicket                  iTicket;
    private AT_TPublicParameterGroup    iRoot;
    /**
     * Stays null until the first listener is added; removal and firing treat null as having no
     * listeners.
     */
    private List<PropertyChangeListener>  iPropertyChangeListeners;
    /**
     * Cache from option name to owning parameter. Null means stale, and getPublicOptions rebuilds
     * it from the ticket's groups on the next lookup.
     */
    private Hashtable<String,AT_TPublicParameter>  iPublicParameterMap;
    private ShowPublishableGroupPolicy  iShowPublishableGroupPolicy = ShowPublishableGroupPolicy.WhenNeeded;

    // TGFS_TTicketPublicParametersModel --------------------------------------
    public TGFS_TTicketPublicParametersModel() {
        this(null); }

    public TGFS_TTicketPublicParametersModel(AT_TTicket ticket) {
        setTicket(ticket); }

    public ShowPublishableGroupPolicy getShowPublishableGroupPolicy() {
        return iShowPublishableGroupPolicy; }

    public void setShowPublishableGroupPolicy(ShowPublishableGroupPolicy showPublishableGroupPolicy) {
        iShowPublishableGroupPolicy = showPublishableGroupPolicy; }

    /**
     * Drops the built root, the option cache and the registered publishables so each starts fresh
     * for the new ticket; listeners stay registered. A null ticket gives null parameter lookups,
     * zero options and an empty root.
     */
    public void setTicket(AT_TTicket ticket) {
        iTicket = ticket;
        iRoot = null;
        iPublicParameterMap = null;
        iPublishables.clear();
    }

    public AT_TTicket getTicket() {
        return iTicket; }

    public TGFS_TTicketPublicParametersModel getTicketPublicParametersModel() {
        return this; }

    /**
     * stepNo indexes the parsed chain list, so an out-of-range step throws from ArrayList.get. If
     * taskName occurs twice in the chain and OccurTaskName gives 1 for this entry, the result is
     * the translated name followed by " (2)". A task that occurs once gets no suffix.
     */
    public String getChainGroupName(int stepNo) {
        ArrayList chainTasks = TGFS_TTicket.ParseChainTicket(iTicket);
        String chainTask = (String)chainTasks.get(stepNo);
        String  taskName = TGFS_TTicketStepModel.RealTaskName(chainTask);
        int     occurrence = TGFS_TTicketStepModel.OccurTaskName(chainTask);

        if(TGFS_TTicket.CountOccur(chainTasks, taskName)>1) {
            return TGFS_TTicket.translateTaskName(taskName)+" ("+(occurrence+1)+")"; }
        return TGFS_TTicket.translateTaskName(taskName);
    }

    public String getDefaultGroupID() {
        return iTicket == null
                ? null
                : iTicket.TaskID();  }

    public String getDefaultGroupName() {
        return iTicket == null
                ? null
                : TGFS_TTicket.translateTaskName(iTicket.TaskName());  }

    /**
     * getStep resolves the step, so 0 uses the ticket itself. A missing step, no matching
     * application or an exception while fetching the icon all give null; the exception is printed,
     * not thrown.
     */
    public Icon getDefaultGroupIcon(int step) {
        AT_TTicket          ticket = getStep(iTicket, step);
        TGF_TApplication    application = TGFS_TActions.GetApplication(ticket == null
                ? null
                : ticket.TaskName());
        Icon                icon = null;

        try {
            icon = application == null
                    ? null
                    : application.GetSmallIcon();  }
        catch(Exception ex) {
            ex.printStackTrace(); }
        return icon;
    }

    public Icon getDefaultGroupIcon() {
        TGF_TApplication    application = TGFS_TActions.GetApplication(iTicket == null
                ? null
                : iTicket.TaskName());
        Icon                icon = null;

        try {
            icon = application == null
                    ? null
                    : application.GetSmallIcon();  }
        catch(Exception ex) {
            ex.printStackTrace(); }
        return icon;
    }

    /**
     * Replaces, adds or (with a null value) removes the parameter owning parameterID, and returns
     * the previous owner or null. A null ticket throws IllegalStateException before anything
     * changes.
     */
    public AT_TPublicParameter setPublicParameter(String parameterID, AT_TPublicParameter newValue) {
        AT_TPublicParameter oldValue;

        if(iTicket == null) {
            throw new IllegalStateException("No ticket specified");  }

        Hashtable<String,AT_TPublicParameter>  map = getPublicOptions();

        // Remove the parameter
        if(newValue == null) {
            // Finds the first parameter whose option names include parameterID, removes it from
            // its group and fires a null change for each of its options.
            updatePublicParameter(parameterID, newValue);
            // map is the table fetched above. The tree change clears the cache field, so this edit
            // only affects that older table and the next lookup rebuilds from the tree.
            if((oldValue = map.remove(parameterID)) == null) {
                return oldValue; }

            // Remove all options from old value
            for(String option: (Vector<String>)(Vector)oldValue.getOptionNames()) {
                map.remove(option);  }
            return oldValue;  }

        // Already in map, update the values
        if(map.containsKey(parameterID)) {
            // Replaces the owning parameter in place within its group and fires one change per
            // option name of the new value.
            updatePublicParameter(parameterID, newValue);  }

        // Otherwise, add to the last group
        else {
            // A new parameter is appended to the last group, creating the group list and a default
            // group if the ticket has none.
            addPublicParameter(parameterID, newValue);  }

        // Put in map
        if((oldValue = map.put(parameterID, newValue)) == null) {
            return oldValue; }

        // Map all options of old value to the new value
        for(String option: (Vector<String>)(Vector)oldValue.getOptionNames()) {
            map.put(option, newValue);  }

        return oldValue;
    }

    public AT_TPublicParameter getPublicParameter(String parameterID) {
        if(iTicket == null) {
            return null; }

        return getPublicOptions().get(parameterID);
    }

    /**
     * Returns the registry vector itself, so changes a caller makes through it change the
     * registrations.
     */
    public List<TGFS_IPublishable> getRegisteredPublishables() {
        return iPublishables;  }

    public void registerPublishable(TGFS_IPublishable publishable) {
        if(!(iPublishables.contains(publishable))) {
            iPublishables.add(publishable);  }
    }

    public void unregisterPublishable(TGFS_IPublishable publishable) {
        iPublishables.remove(publishable);  }

    public int getNumberOfPublicOptions() {
        return getPublicOptions().size(); }

    public String getUniqueParameterName(String name) {
        return name;
    }
    // TreeModel --------------------------------------------------------------
    public Object getChild(Object parent, int index) {
        Object                      child = null;
        AT_TPublicParameterGroup    group;

        if(parent instanceof AT_TPublicParameterGroup) {
            group = (AT_TPublicParameterGroup)parent;
            child = group.getChildren() == null
                    ? null
                    : group.getChildren().get(index);  }
        return child;
    }

    public int getChildCount(Object parent) {
        int                         childCount = 0;
        AT_TPublicParameterGroup    group;

        if(parent instanceof AT_TPublicParameterGroup) {
            group = (AT_TPublicParameterGroup)parent;
            childCount = group.getChildren() == null
                    ? 0
                    : group.getChildren().size();  }
        return childCount;
    }

    /**
     * Returns -1 when parent is not a group, has no children, or does not contain child.
     */
    public int getIndexOfChild(Object parent, Object child) {
        int index = -1;
        AT_TPublicParameterGroup    group;

        if((parent != null)&&(parent instanceof AT_TPublicParameterGroup)) {
            group = (AT_TPublicParameterGroup)parent;
            index = group.getChildren() == null
                    ? -1
                    : group.getChildren().indexOf(child);  }
        return index;
    }

    /**
     * Built once per ticket. The children are the ticket's own group vector, or an empty vector
     * when there is no ticket.
     */
    public synchronized AT_TPublicParameterGroup getRoot() {
        if(iRoot == null) {
            iRoot = new AT_TPublicParameterGroup(Loc.translate("tgf.cap.PublicParameters"));
            iRoot.setChildren(iTicket == null
                    ? new Vector<AT_TPublicParameterGroup>()
                    : iTicket.PublicParameters());  }
        return iRoot;
    }

    /**
     * Writes the new root's children back to the ticket as its public parameters; a null root sets
     * them to null. Clearing the cache makes the next lookup reflect the new groups.
     */
    public synchronized void setRoot(AT_TPublicParameterGroup root) {
        AT_TPublicParameterGroup    oldRoot = iRoot;

        iRoot = root;
        iPublicParameterMap = null;

        if((root == null)&&(oldRoot != null)) {
            iTicket.SetPublicParameters(null);  }
        else {
            iTicket.SetPublicParameters(iRoot != null
                    ? iRoot.getChildren()
                    : null);  }
    }

    /**
     * The cache is cleared first so lookups after the insert see the new parameter's option names.
     */
    public synchronized void insertNodeInto(Object newChild, Object parent, int index) {
        iPublicParameterMap = null;
        insert(parent, newChild, index);
    }

    /**
     * Only invalidates the option cache; no listener is notified.
     */
    public void updateNode(Object node) {
        iPublicParameterMap = null;
    }

    /**
     * A parameter's listeners hear a null change for each option name before it leaves its group.
     * Removing a group fires nothing.
     */
    public synchronized void removeNodeFromParent(Object node) {
        Object  parent = getParent(node);

        if(parent == null) {
            throw new IllegalArgumentException("node does not have a parent.");  }

        iPublicParameterMap = null;
        if(node instanceof AT_TPublicParameter) {
            AT_TPublicParameter oldValue = (AT_TPublicParameter)node;

            // Notify the removal of all options of the old value
            for(String option: (Vector<String>)(Vector)oldValue.getOptionNames()) {
                firePropertyChange(option, oldValue, null);  }
        }
        remove(parent, getIndexOfChild(parent, node));
    }

    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        if(iPropertyChangeListeners == null) {
            iPropertyChangeListeners = new ArrayList<PropertyChangeListener>();  }
        iPropertyChangeListeners.add(listener);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        if(iPropertyChangeListeners == null) {
            return;  }
        iPropertyChangeListeners.remove(listener);
    }

    protected List<PropertyChangeListener> getPropertyChangeListeners() {
        return iPropertyChangeListeners; }

    /**
     * Groups are taken to sit directly below the root. A parameter's parent is the first group
     * whose children contain it, tested with List.contains and therefore equals. Gives null for
     * the root or for a node not found.
     */
    Object getParent(Object child) {
        AT_TPublicParameterGroup    parent = null;
        AT_TPublicParameterGroup    root = getRoot();

        if(child == root) {
            return null; }

        if(child instanceof AT_TPublicParameterGroup) {
            parent = root;  }

        else if(child instanceof AT_TPublicParameter) {
            AT_TPublicParameter                             parameter = (AT_TPublicParameter)child;
            List<AT_TPublicParameter>                       children;
            Vector<AT_TPublicParameterGroup>                groups;

            for(AT_TPublicParameterGroup group: groups = (Vector<AT_TPublicParameterGroup>)(Vector)root.getChildren()) {
                children = (List<AT_TPublicParameter>)(List)group.getChildren();
                if((children == null)||(!(children.contains(parameter)))) {
                    continue;  }

                // Found it
                return group;
            }
        }
        return parent;
    }

    Vector<AT_TPublicParameterGroup> getPublicParameters() {
        return iTicket == null  ? null
                                : iTicket.PublicParameters();  }

    private String createGroupName() {
        return TGFS_TTicketSelectionModel.GetLocalizedTaskName(iTicket.TaskName()); }

    /**
     * Ensures the ticket has a group vector holding at least one group, so addPublicParameter
     * always has a last group. A missing vector is created, stored on the ticket and, if the root
     * exists, installed as its children so the tree and ticket share it. An empty vector gets one
     * group named after the localized task name.
     */
    private Vector<AT_TPublicParameterGroup> getCreatePublicParameterGroups() {
        if(iTicket == null) {
            return null; }

        Vector<AT_TPublicParameterGroup>    groups;

        if((groups = iTicket.PublicParameters()) == null) {
            groups = new Vector<AT_TPublicParameterGroup>();
            iTicket.SetPublicParameters(groups);
            if(iRoot != null) {
                iRoot.setChildren(groups);  }  }

        if(groups.isEmpty()) {
            String name = createGroupName();

            // Create a group for this task
            groups.add(new AT_TPublicParameterGroup(name));  }

        return groups;
    }

    private Vector<AT_TPublicParameterGroup> getPublicParameterGroups() {
        if(iTicket == null) {
            return null; }

        return iTicket.PublicParameters();
    }

    /**
     * Maps every option name of every parameter to that parameter. Groups and parameters are
     * visited in order, so if two parameters list the same name, the later one wins.
     */
    private Hashtable<String,AT_TPublicParameter> buildPublicParameterMap() {
        Hashtable<String,AT_TPublicParameter>   map = new Hashtable<String,AT_TPublicParameter>();
        Vector<AT_TPublicParameterGroup>        groups = getPublicParameterGroups();

        if(groups == null) {
            return map; }

        for(AT_TPublicParameterGroup group: groups) {
            if(group.getChildren() == null) {
                continue; }

            for(AT_TPublicParameter parameter: (Vector<AT_TPublicParameter>)(Vector)group.getChildren()) {
                for(String id: (Vector<String>)(Vector)parameter.getOptionNames()) {
                    map.put(id, parameter);  }
            }
        }
        return map;
    }


    /**
     * Synchronized so the lazy build and the cache field are read and written together.
     */
    private synchronized Hashtable<String,AT_TPublicParameter> getPublicOptions() {
        if(iPublicParameterMap == null) {
            iPublicParameterMap = buildPublicParameterMap();  }
        return iPublicParameterMap;
    }

    /**
     * Acts on the first parameter, in group order, whose option names contain parameterID. With a
     * value it replaces that parameter at the same index and fires changes keyed by the new
     * value's option names. With null it removes the parameter through removeNodeFromParent.
     * Returns the replaced or removed parameter, or null if none matches.
     */
    private AT_TPublicParameter updatePublicParameter(String parameterID, AT_TPublicParameter newValue) {
        Vector<AT_TPublicParameterGroup>    groups = getPublicParameterGroups();

        if(groups == null) {
            return null; }

        for(AT_TPublicParameterGroup group: groups) {
            Vector<AT_TPublicParameter> parameters = (Vector<AT_TPublicParameter>)(Vector)group.getChildren();
            if(parameters == null) {
                continue; }

            for(int index = 0; index < parameters.size(); index++) {
                AT_TPublicParameter old = parameters.elementAt(index);

                    if(old.getOptionNames().contains(parameterID)) {
                        if(newValue != null) {
                            parameters.set(index, newValue);
                            iPublicParameterMap = null;
                            for(String option: (Vector<String>)(Vector)newValue.getOptionNames()) {
                                firePropertyChange(option, old, newValue);  }
                            return old;  }
                        else {
                            old = parameters.elementAt(index);
                            removeNodeFromParent(old);
                            return old;  }
                    }
            }
        }
        return null;
    }

    private void addPublicParameter(String parameterID, AT_TPublicParameter newValue) {
        // getChildCount equals the group's size, so insert appends at the end.
        AT_TPublicParameterGroup group = getCreatePublicParameterGroups().lastElement();
        insertNodeInto(newValue, group, getChildCount(group));
    }

    /**
     * A single event is created for the first listener and shared with the rest, in registration
     * order. With no listeners, no event is built.
     */
    private void firePropertyChange(String parameterID, AT_TPublicParameter oldValue, AT_TPublicParameter newValue) {
        if(iPropertyChangeListeners == null) {
            return; }

        PropertyChangeEvent event = null;
        for(PropertyChangeListener listener: iPropertyChangeListeners) {
            if(event == null) {
                event = new PropertyChangeEvent(this, parameterID, oldValue, newValue);  }
            listener.propertyChange(event);
        }
    }

    /**
     * An index past the end appends, and an index equal to the size also appends. A non-group
     * parent is ignored without any event. Each option name of an inserted parameter fires a
     * change from null to the new value.
     */
    private void insert(Object parent, Object newChild, int index) {
        if(parent instanceof AT_TPublicParameterGroup) {
            AT_TPublicParameterGroup    group = (AT_TPublicParameterGroup)parent;
            Vector                      children = group.getChildren();

            if(children == null) {
                group.setChildren(children = new Vector());  }

            if(index > children.size()) {
                children.add(newChild);  }
            else {
                children.add(index, newChild);  }

            if(newChild instanceof AT_TPublicParameter) {
                AT_TPublicParameter newValue = (AT_TPublicParameter)newChild;

                // Add all options
                for(String option: (Vector<String>)(Vector)newValue.getOptionNames()) {
                    firePropertyChange(option, null, newValue);  }
            }
        }
    }

    /**
     * Returns the removed child, or null when parent is not a group or has no children.
     */
    private Object remove(Object parent, int index) {
        Vector<AT_TPublicParameter> children;

        if(parent instanceof AT_TPublicParameterGroup) {
            if((children = (Vector<AT_TPublicParameter>)(Vector)((AT_TPublicParameterGroup)parent).getChildren()) != null) {
                return children.remove(index);  }
        }
        return null;
    }


    // Returns the first ticket of the ticket chain, or null if there is none.
    private static AT_TTicket getNextStep(AT_TTicket ticket) {
        AT_TTicket                      step = null;
        // The chain is cast to a Hashtable, and the first value its enumeration yields is taken. A
        // null or empty chain gives null.
        Hashtable<String,AT_TTicket>    hashtable = (Hashtable<String,AT_TTicket>)ticket.TicketChain();
        Enumeration<AT_TTicket>         elements;

        if(hashtable == null) {
            return step; }

        elements = hashtable.elements();
        if(elements.hasMoreElements()) {
            step = elements.nextElement();  }

        return step;
    }

    /**
     * Follows index chain links recursively, so index 2 calls getNextStep twice. An index of 0 or
     * less returns the ticket itself, and a broken link anywhere gives null.
     */
    private static AT_TTicket getStep(AT_TTicket ticket, int index) {
        if(ticket == null) {
            return null; }

        if(index <= 0) {
            return ticket; }

        return getStep(getNextStep(ticket), index-1);
    }
}
