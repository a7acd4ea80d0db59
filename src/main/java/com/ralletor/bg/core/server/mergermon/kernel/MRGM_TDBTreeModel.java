/*
 * Keeps a Swing tree model of devices and their pools in two parts: a root, one node per device,
 * and one leaf per pool. The model is updated from database change events and tells its registered
 * tree listeners about each insertion, change or removal. DBChanged routes each event by its type
 * to ProcessPoolInfo, ProcessDeviceInfo or Reset. Those methods edit the shared device list and
 * the pool map, then fire events whose child indices match the list positions. Pool updates for a
 * device not yet in the tree first add that device through ProcessDeviceInfo. One shared instance
 * is handed out by GetInstance.
 */
package com.ralletor.bg.core.server.mergermon.kernel;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Every node is a String, and its first character gives its kind: "R" is the root, a device node
 * is "D" plus the device id, and pool nodes are the pool ids exactly as received. The getChild,
 * getChildCount and getIndexOfChild methods switch on that first character.
 */
public class MRGM_TDBTreeModel implements TreeModel, MRGM_IDBEventListener {
    /**
     * Root node flag.
     * <P>
     */
    public static final char sRootIdf = 'R';
    /**
     * Device node flag.
     * <P>
     */
    public static final char sDeviceIdf = 'D';
    /**
     * Pool node flag.
     * <P>
     */
    public static final char sPoolIdf = 'P';
    /** Root node for the database tree. */
    private static final String sRoot = String.valueOf(sRootIdf);
    /** This class should have one instance. */
    private static MRGM_TDBTreeModel sInstance = null;
    /** Tree model listeners. */
    private Vector iListeners = new Vector(5);
    /** Provide device identifiers. */
    private Vector iDeviceIds = new Vector(40);
    /** Contains for every device identifier the pool identifiers. */
    private Hashtable iPoolIdsPerDevice = new Hashtable(40);

    /**
     * Provide a singleton pattern.
     * <P>
     */
    static MRGM_TDBTreeModel GetInstance() {
        // The instance is created on first use only. The second null check inside the class lock
        // stops two threads that both saw null from each building an instance.
        if (sInstance == null) {
            synchronized (MRGM_TDBTreeModel.class) {
                if (sInstance == null) {
                    sInstance = new MRGM_TDBTreeModel();
                }                
            }
        }
        return sInstance;
    }
    /**
     * Provide a singleton pattern.
     * <P>
     */
    static void UnRegisterInstance() {
        // The next GetInstance call builds a new, empty model. Listeners registered on the old
        // instance are not carried over.
        sInstance = null;
    }

    private MRGM_TDBTreeModel() {
        super();
        // During construction no listener has been added yet, so the structure-changed event
        // reaches nobody.
        Reset();
    }

    void Reset() {
        iDeviceIds.removeAllElements();
        iPoolIdsPerDevice.clear();
        // A structure change at the root tells views to reload the whole tree, because every
        // device and pool node has just gone.
        fireTreeStructureChanged(new TreeModelEvent(this, new Object[] {sRoot}));
    }

    public Object getRoot() {
        return sRoot;
    }

    public Object getChild(Object iParent, int index) {
        Object child = null;
        // A pool node, or any string with an unlisted first character, falls through and returns
        // null. A root index outside the device list makes elementAt throw.
        switch (((String) iParent).charAt(0)) {
            case sRootIdf:
                child = iDeviceIds.elementAt(index);
                break;
            case sDeviceIdf:
                Vector iChildren = (Vector) iPoolIdsPerDevice.get((String) iParent);
                // A device id with no entry in the pool map yields null instead of throwing.
                child = (iChildren != null ? iChildren.elementAt(index) : null);
                break;
            case sPoolIdf:
                break;
        }
        return child;
    }

    public int getChildCount(Object iParent) {
        int count = 0;
        switch (((String) iParent).charAt(0)) {
            case sRootIdf:
                count = iDeviceIds.size();
                break;
            case sDeviceIdf:
                Vector iChildren = (Vector) iPoolIdsPerDevice.get((String) iParent);
                // A device with no pool list counts as having zero children, which matches the
                // null that getChild returns for it.
                count = (iChildren != null ? iChildren.size() : 0);
                break;
            case sPoolIdf:
                break;
        }
        return count;
    }

    public boolean isLeaf(Object iNode) {
        // Only strings starting with "P" are leaves. The root and device nodes are never leaves,
        // even when a device has no pools.
        return ((String) iNode).charAt(0) == sPoolIdf;
    }

    public int getIndexOfChild(Object iParent, Object iChild) {
        int nIndexOf = -1;
        switch (((String) iParent).charAt(0)) {
            case sRootIdf:
                nIndexOf = iDeviceIds.indexOf(iChild);
                break;
            case sDeviceIdf:
                Vector iChildren = (Vector)iPoolIdsPerDevice.get((String) iParent);
                nIndexOf = (iChildren != null ? iChildren.indexOf(iChild) : -1);
                break;
            case sPoolIdf:
                nIndexOf = -1;
                break;
        }
        return nIndexOf;
    }

    /**
     * Edits made through the view are ignored. Node values change only through database events.
     */
    public void valueForPathChanged(TreePath path, Object newValue) {}

    public void addTreeModelListener(TreeModelListener l) {
        // Null and an already registered listener are skipped, so each listener receives each
        // event once.
        if (l != null && !iListeners.contains(l)) {
            iListeners.addElement(l);
        }
    }

    public void removeTreeModelListener(TreeModelListener l) {
        if (l != null) {
            iListeners.removeElement(l);
        }
    }
    /**
     * Get notification of DB changes.
     * <P>
     * @param event
     */
    public void DBChanged(MRGM_TDBEvent event) {
        // Type 2 carries pool additions and interruptions as two Hashtables, type 3 carries new
        // and deleted devices as two Vectors, and type 4 clears the model. Any other type is
        // ignored.
        if (event.GetType() == 2) {
            ProcessPoolInfo((Hashtable)event.GetParam1(), (Hashtable)event.GetParam2());
        } else if (event.GetType() == 3) {
            ProcessDeviceInfo((Vector)event.GetParam1(), (Vector)event.GetParam2());
        } else if (event.GetType() == 4) {
            Reset();
        }
    }

    void ProcessPoolInfo(Hashtable iAddPoolIds, Hashtable iInterruptIds) {
        if (iAddPoolIds != null && iAddPoolIds.size() > 0) {
            Enumeration keys = iAddPoolIds.keys();
            while (keys.hasMoreElements()) {
                String sDeviceId = (String) keys.nextElement();
                // Event keys are raw device ids. The "D" prefix turns each key into the node
                // string used by iDeviceIds and iPoolIdsPerDevice.
                String sDeviceParentId = sDeviceIdf + sDeviceId;
                //! Analyze the new and existing pool id's in order to notify the tree.
                Vector iPoolLists = (Vector) iAddPoolIds.get(sDeviceId);
                // Each value is a Vector of two Vectors: element 0 holds pool ids reported as new,
                // element 1 holds pool ids reported as existing. The second one is appended to
                // further down, so the caller's Vector grows.
                Vector iNewPoolIds = (Vector) iPoolLists.elementAt(0);
                Vector iExistingPoolIds = (Vector) iPoolLists.elementAt(1);
                //! Do a notification for the appearance of the new pools.
                Vector iStorePoolIds = (Vector) iPoolIdsPerDevice.get(sDeviceParentId);
                if (iStorePoolIds == null) {
                    //! This asserts the device is added to the tree. The added device is first fired.
                    Vector iTempDevice = new Vector(1);
                    iTempDevice.addElement(sDeviceId);
                    // An unknown device is inserted first, with its own insert event, so listeners
                    // see the parent node before any pool is inserted under it. After that the
                    // freshly created empty pool list is fetched.
                    ProcessDeviceInfo(iTempDevice, null);
                    iStorePoolIds = (Vector)iPoolIdsPerDevice.get(sDeviceParentId);
                }
                if (iNewPoolIds.size() > 0) {
                    Vector iRealNewPoolIds = new Vector(iNewPoolIds.size());
                    for (int i = 0; i < iNewPoolIds.size(); i++) {
                        String sPoolId = (String) iNewPoolIds.elementAt(i);
                        // A "new" pool already shown under the device is treated as existing, so
                        // it gets a change event, not a second insertion. Example: stored [p1,p2]
                        // and new [p2,p3,p4] gives real new [p3,p4], and p2 joins the existing
                        // list.
                        if (iStorePoolIds.contains(sPoolId)) {
                            iExistingPoolIds.addElement(sPoolId);
                        } else {
                            iRealNewPoolIds.addElement(sPoolId);
                        }
                    }
                    int[] nIndices = new int[iRealNewPoolIds.size()];
                    Object[] sNewPoolIds = new Object[iRealNewPoolIds.size()];
                    int nStorePos = iStorePoolIds.size();
                    for (int i = 0; i < iRealNewPoolIds.size(); i++) {
                        String sPoolId = (String) iRealNewPoolIds.elementAt(i);
                        //! Put the pool id at the end of the list.
                        iStorePoolIds.addElement(sPoolId);
                        //! Setup the event.
                        nIndices[i] = nStorePos;
                        // New pools are appended, so their indices run upward from the old child
                        // count. In the example above p3 and p4 get indices 2 and 3, which is what
                        // the inserted event reports.
                        ++nStorePos;
                        sNewPoolIds[i] = sPoolId;
                    }
                    //! Do the last step of the notification.
                    fireTreeNodesInserted(new TreeModelEvent(this,
                                                             new Object[] {sRoot, sDeviceParentId},
                                                             nIndices,
                                                             sNewPoolIds));
                }
                //! Notify all the existing pools.
                if (iExistingPoolIds.size() > 0) {
                    int[] nIndices = new int[iExistingPoolIds.size()];
                    Object[] sChangedPoolIds = new Object[iExistingPoolIds.size()];
                    int nRealExistingCount = 0;
                    for (int i = 0; i < iExistingPoolIds.size(); i++) {
                        String sPoolId = (String) iExistingPoolIds.elementAt(i);
                        // Pools reported as existing that are not under this device are dropped.
                        // Only pools actually present produce changed entries.
                        int nIndexOf = iStorePoolIds.indexOf(sPoolId);
                        if (nIndexOf >= 0) {
                            nIndices[nRealExistingCount] = nIndexOf;
                            sChangedPoolIds[nRealExistingCount] = sPoolId;
                            ++nRealExistingCount;
                        }
                    }
                    // When some pools were dropped, the arrays are copied down to the filled
                    // prefix. This keeps the index and node arrays the same length with no unused
                    // zero slots, since a stray 0 would point at the first child.
                    if (nRealExistingCount != nIndices.length) {
                        //! The arrays are too big. Cut the last part.
                        int[] nRealIndices = new int[nRealExistingCount];
                        Object[] sRealChangedPoolIds = new Object[nRealExistingCount];
                        for (int i = 0; i < nRealExistingCount; i++) {
                            nRealIndices[i] = nIndices[i];
                            sRealChangedPoolIds[i] = sChangedPoolIds[i];
                        }
                        nIndices = nRealIndices;
                        sChangedPoolIds = sRealChangedPoolIds;
                    }
                    //! Do the notification.
                    fireTreeNodesChanged(new TreeModelEvent(this,
                                                            new Object[] {sRoot, sDeviceParentId},
                                                            nIndices,
                                                            sChangedPoolIds));
                }
            }
        }
        // Each key maps a raw device id to a Vector of pool ids to remove from that device.
        if (iInterruptIds != null && iInterruptIds.size() > 0) {
            //! Extract all the pools.
            Enumeration keys = iInterruptIds.keys();
            while (keys.hasMoreElements()) {
                String sDeviceId = (String) keys.nextElement();
                String sDeviceParentId = sDeviceIdf + sDeviceId;
                Vector iInterruptPoolIds = (Vector) iInterruptIds.get(sDeviceId);
                Vector iParentNodeChildren = (Vector) iPoolIdsPerDevice.get(sDeviceParentId);
                //! Find the indices in the pool tree, sort them and notify the tree change.
                if (iParentNodeChildren == null) {
                    // Interruptions for a device not in the tree are skipped, with no event.
                    continue;
                }
                int[] nIndices = new int[iInterruptPoolIds.size()];
                int nModifiedIndexCount = 0;
                for (int i = 0; i < iInterruptPoolIds.size(); i++) {
                    String sPoolId = (String) iInterruptPoolIds.elementAt(i);
                    int nIndexOf = iParentNodeChildren.indexOf(sPoolId);
                    if (nIndexOf >= 0) {
                        nIndices[nModifiedIndexCount++] = nIndexOf;
                    }
                }
                // Example: children [a,b,c,d] and interrupt [d,b,x] give indices [3,1]. Because x
                // is not found, the count is 2, not 3, and the array is cut to [3,1].
                if (nModifiedIndexCount != iInterruptPoolIds.size()) {
                    //! Take over only the part that is indexed.
                    int[] nRealIndices = new int[nModifiedIndexCount];
                    for (int i = 0; i < nModifiedIndexCount; i++) {
                        nRealIndices[i] = nIndices[i];
                    }
                    nIndices = nRealIndices;
                }
                //! Use bubble sort.
                UTL_TSort.BubbleSort(nIndices);
                //! Get these indeed removed pool id's.
                Object[] sRemovedPoolIds = new Object[nIndices.length];
                for (int i = 0; i < nIndices.length; i++) {
                    // The ids are read by index before anything is removed. Removing first would
                    // shift the later positions.
                    sRemovedPoolIds[i] = iParentNodeChildren.elementAt(nIndices[i]);
                }
                //! Remove them from the array list as well.
                for (int i = 0; i < nIndices.length; i++) {
                    // Removal goes by value, after all indices are captured. The event still
                    // reports positions from before the removal: in the example b and d at 1 and
                    // 3, leaving [a,c].
                    iParentNodeChildren.removeElement(sRemovedPoolIds[i]);
                }
                //! Do the event fire.
                fireTreeNodesRemoved(new TreeModelEvent(this,
                                                        new Object[] {sRoot, sDeviceParentId},
                                                        nIndices,
                                                        sRemovedPoolIds));
            }
        }
    }

    /**
     * Takes raw device ids for both arguments and adds the "D" prefix itself. Additions are
     * processed before deletions, and each group fires at most one event on the root.
     */
    void ProcessDeviceInfo(Vector iNewDeviceIds, Vector iDeletedDeviceIds) {
        //! For every new device id we modify the root tree node. Analogous we do
        //! a correct fire event for the deleted device nodes.
        if (iNewDeviceIds != null && iNewDeviceIds.size() > 0) {
            int[] nIndices = new int[iNewDeviceIds.size()];
            Object[] sNewAddedDeviceIds = new Object[iNewDeviceIds.size()];
            // New devices are appended, so their root indices start at the current device count.
            // Example: with 3 devices, two new ones get indices 3 and 4.
            int nIndex = iDeviceIds.size();
            for (int i = 0; i < iNewDeviceIds.size(); i++) {
                String sDeviceId = (String)iNewDeviceIds.elementAt(i);
                String sDeviceParentId = sDeviceIdf + sDeviceId;
                iDeviceIds.addElement(sDeviceParentId);
                // Each added device starts with an empty pool list. That is why ProcessPoolInfo
                // can re-read the map right after adding a device and append to the list it finds.
                iPoolIdsPerDevice.put(sDeviceParentId, new Vector(10));
                nIndices[i] = nIndex;
                ++nIndex;
                sNewAddedDeviceIds[i] = sDeviceParentId;
            }
            //! Do the last step of the notification.
            fireTreeNodesInserted(new TreeModelEvent(this,
                                                     new Object[] {sRoot},
                                                     nIndices,
                                                     sNewAddedDeviceIds));
        }
        if (iDeletedDeviceIds != null && iDeletedDeviceIds.size() > 0) {
            //! Get the node id's.
            int[] nDeletedIndices = new int[iDeletedDeviceIds.size()];
            Object[] sDeletedNodeIds = new Object[iDeletedDeviceIds.size()];
            int nDeletedCount = 0;
            for (int i = 0; i < iDeletedDeviceIds.size(); i++) {
                String sDeviceId = (String)iDeletedDeviceIds.elementAt(i);
                String sDeviceParentId = sDeviceIdf + sDeviceId;
                // The pool list is dropped even for a device that is not in the device list. Only
                // devices found in the list take part in the removal event.
                iPoolIdsPerDevice.remove(sDeviceParentId);
                int nIndexOf = iDeviceIds.indexOf(sDeviceParentId);
                if (nIndexOf >= 0) {
                    nDeletedIndices[nDeletedCount++] = nIndexOf;
                }
            }
            if (nDeletedCount != nDeletedIndices.length) {
                //! Take over only the part that is indexed.
                int[] nRealIndices = new int[nDeletedCount];
                for (int i = 0; i < nDeletedCount; i++) {
                    nRealIndices[i] = nDeletedIndices[i];
                }
                nDeletedIndices = nRealIndices;
                // The node array is rebuilt at the trimmed length, so it stays the same size as
                // the index array. It is filled in just below.
                sDeletedNodeIds = new Object[nDeletedCount];
            }
            // Indices are put in ascending order before the device strings are read by position.
            // The list is left untouched until all of them are read, so the reported indices are
            // the positions before removal.
            UTL_TSort.BubbleSort(nDeletedIndices);
            //! Get these indeed removed device id's.
            for (int i = 0; i < nDeletedIndices.length; i++) {
                sDeletedNodeIds[i] = iDeviceIds.elementAt(nDeletedIndices[i]);
            }
            //! Remove them from the array list as well.
            for (int i = 0; i < nDeletedIndices.length; i++) {
                iDeviceIds.removeElement(sDeletedNodeIds[i]);
            }
            //! Do the event fire.
            fireTreeNodesRemoved(new TreeModelEvent(this,
                                                    new Object[] {sRoot},
                                                    nDeletedIndices,
                                                    sDeletedNodeIds));
        }
    }

    /**
     * Each fire method calls every registered listener in turn on the caller's thread, in
     * registration order. Listeners run before the method returns.
     */
    void fireTreeNodesChanged(TreeModelEvent e) {
        Enumeration listeners = iListeners.elements();
        while (listeners.hasMoreElements()) {
            ((TreeModelListener)listeners.nextElement()).treeNodesChanged(e);
        }
    }

    void fireTreeNodesInserted(TreeModelEvent e) {
        Enumeration listeners = iListeners.elements();
        while (listeners.hasMoreElements()) {
            ((TreeModelListener)listeners.nextElement()).treeNodesInserted(e);
        }
    }

    void fireTreeNodesRemoved(TreeModelEvent e) {
        Enumeration listeners = iListeners.elements();
        while (listeners.hasMoreElements()) {
            ((TreeModelListener)listeners.nextElement()).treeNodesRemoved(e);
        }
    }

    void fireTreeStructureChanged(TreeModelEvent e) {
        Enumeration listeners = iListeners.elements();
        while (listeners.hasMoreElements()) {
            ((TreeModelListener)listeners.nextElement()).treeStructureChanged(e);
        }
    }
}
