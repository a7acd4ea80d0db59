package com.ralletor.bg.core.server.ui.general.pagination;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CancellationException;

import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * This is a TreeModel that loads each parent's children page by page from a
 * BG_IScrollTreeDataProvider. A child slot holds null until it is fetched, or a placeholder node
 * from the provider. The caches are plain HashMaps that are read by the TreeModel calls and
 * written in the worker's done(), so the model is used from the event dispatch thread.
 */
public class BG_TScrollTreeModel<T> implements TreeModel {
    /** whether the model is suspended */
    private boolean mSuspended = false;

    /**
     * The fetch size also sets page alignment in getFetchIndex, so it must be greater than 0 or
     * that division throws ArithmeticException.
     */
    private int mMaximumFetchSize;
    private BG_IScrollTreeDataProvider<T> mScrollDataProvider;

    /** most recent worker */
    private DataProviderWorker mWorker;

    /** parent to children */
    private Map<T, List<T>> mParentToChildren;

    /** child to parent */
    private Map<T, T> mChildToParent;

    /** parents whose children were asked for while another worker was running */
    private List<T> mDeferredParents = new ArrayList<T>();

    /** tree model listeners */
    private EventListenerList mListenerList;

    /** pagination listeners */
    private Vector<BG_IScrollPageListener<T>> mEventListenerList;

    /**
     * Creates a new tree model with a default maximum fetch size of 10
     */
    public BG_TScrollTreeModel() {
        mListenerList = new EventListenerList();
        mEventListenerList = new Vector<BG_IScrollPageListener<T>>();
        mMaximumFetchSize = 10;
        mParentToChildren = new HashMap<T, List<T>>();
        mChildToParent = new HashMap<T, T>();
    }

    /**
     * Sets the maximum fetch size
     * @param size size
     */
    public void setMaximumFetchSize(int size) {
        mMaximumFetchSize = size;
    }

    /**
     * Gets the maximum fetch size
     * @return size
     */
    public int getMaximumFetchSize() {
        return mMaximumFetchSize;
    }

    /**
     * Sets whether the model is suspended. In the suspended state, data provider retrieval does not perform.
     * @param s suspended
     */
    public void setSuspended(boolean s) {
        mSuspended = s;
    }

    /**
     * Gets whether the model is suspended
     * @return suspended
     */
    public boolean isSuspended() {
        return mSuspended;
    }

    /**
     * Sets the scroll data provider
     * @param provider provider
     */
    public void setScrollTreeDataProvider(BG_IScrollTreeDataProvider<T> provider) {
        mScrollDataProvider = provider;
    }

    /**
     * Gets the scroll data provider
     * @return provider
     */
    public BG_IScrollTreeDataProvider<T> getScrollTreeDataProvider() {
        return mScrollDataProvider;
    }

    /**
     * @see TreeModel#getRoot()
     * @return root
     */
    @Override
    public Object getRoot() {
        if (mScrollDataProvider == null) {
            return null;
        }
        return mScrollDataProvider.getRoot();
    }

    /**
     * @see TreeModel#getChild(Object, int)
     * @param parent parent
     * @param index index
     * @return child
     */
    @Override
    public Object getChild(Object parent, int index) {

        // get the child (if the child exists, it will be returned immediately)
        @SuppressWarnings("unchecked")
        T parentT = (T)parent;
        Object ret = getCachedChild(parent, index);
        // A cached placeholder is returned, but the code still goes on to attempt a fetch of its
        // page.
        if (ret != null && !mScrollDataProvider.isPlaceholderNode((T)ret)) {
            return ret;
        }

        // if we didn't find the child, then create a place holder child
        if (ret == null) {
            ret = mScrollDataProvider.createPlaceholderNode(parentT, index);

            // on purpose we do not fire a nodes inserted event because the placeholder will trigger a subsequent
            // structure change event
            mParentToChildren.get(parent).set(index, (T)ret);
            mChildToParent.put((T)ret, parentT);
        }

        // check whether a worker is already running
        if (mWorker != null && !mWorker.isDoneEdt()) {
            // only perform one worker at a time
            return ret;
        }

        // if the child isn't in the cache, then we must fetch the row that the child is located in
        int fetchIndex = getFetchIndex(index);

        List<T> children = mParentToChildren.get(parentT);
        fetchScrollPage(parentT, fetchIndex, mMaximumFetchSize, children.size());

        return ret;
    }

    /**
     * @see TreeModel#getChildCount(Object)
     * @param parent parent
     * @return child count
     */
    @Override
    public int getChildCount(Object parent) {

        // check if the children are immediately available
        @SuppressWarnings("unchecked")
        List<T> children = mParentToChildren.get(parent);
        if (children != null) {
            return children.size();
        }

        // placeholder nodes have no children
        if (mScrollDataProvider.isPlaceholderNode((T)parent)) {
            return 0;
        }

        // check whether a worker is already running for another command
        if (mWorker != null && !mWorker.isDoneEdt()) {
            // only perform one worker at a time; the node is reported again once the worker is done
            if (!mDeferredParents.contains(parent)) {
                mDeferredParents.add((T)parent);
            }
            return 0;
        }

        // initiate the worker to grab the first page of children
        fetchScrollPage((T)parent, 0, mMaximumFetchSize, -1);

        // The method reports 0 while loading. The structure-changed event fired from setScrollPage
        // makes the tree ask again.
        return 0;
    }

    /**
     * @see TreeModel#getIndexOfChild(Object, Object)
     * @param parent parent
     * @param child child
     * @return index
     */
    @Override
    public int getIndexOfChild(Object parent, Object child) {
        List<?> l = mParentToChildren.get(parent);
        return l.indexOf(child);
    }

    /**
     * @see TreeModel#isLeaf(Object)
     * @param node node
     * @return whether leaf
     */
    @Override
    public boolean isLeaf(Object node) {
        return mScrollDataProvider.isLeaf((T)node);
    }

    /**
     * @see TreeModel#valueForPathChanged(javax.swing.tree.TreePath, Object)
     * @param path path
     * @param newValue new value
     */
    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the cached child at the parent and child index
     * @param parent parent
     * @param index index
     * @return child, or null if not in cache
     */
    public Object getCachedChild(Object parent, int index) {
        @SuppressWarnings("unchecked")
        List<T> children = mParentToChildren.get(parent);
        if (children == null) {
            return null;
        }
        if (index < 0 || index >= children.size()) {
            return null;
        }
        return children.get(index);
    }

    /**
     * Reloads the model. Clients can use this method to force the model to reload its data. If a worker is already
     * running, and the worker has not finished, it will be immediately cancelled. The cache is cleared and a
     * structure changed event is fired.
     */
    public void refresh() {
        if (mWorker != null) {
            // cancel() runs done() at once, and done() records an empty children list for the
            // cancelled parent. Cancelling before clearing lets the clear below remove that entry
            // too.
            mWorker.cancel();
        }
        mParentToChildren.clear();
        mChildToParent.clear();
        fireTreeStructureChanged(this, null);
    }

    /**
     * Reloads the node. Clients can use this method to force the model to reload the node's data. The node's cached
     * children are cleared and a structure changed event is fired for the node.
     * @param node node to reload (and its descendants)
     */
    public void refresh(T node) {
        // The path is taken before the maps are pruned, so it still reaches the root.
        Object[] path = getPathToRoot(node);
        List<T> descendants = getDescendants(node);
        if (mWorker != null && (node.equals(mWorker.mParent) || descendants.contains(mWorker.mParent))) {
            mWorker.cancel();
        }
        // The node's own children list is removed so the next getChildCount fetches it again. The
        // node keeps its parent link, so its path still resolves.
        mParentToChildren.keySet().removeAll(descendants);
        mParentToChildren.remove(node);
        mChildToParent.keySet().removeAll(descendants);
        fireTreeStructureChanged(this, path);
    }

    /**
     * Removes the node from its parent. The node's descendants are removed from the model as well.
     * @param node node
     */
    public void removeNodeFromParent(T node) {
        Object parent = mChildToParent.get(node);
        if (parent == null) {
            return;
        }
        // The index and the parent path are read before the maps change, because both lookups
        // depend on them.
        int[] childIndices = new int[] { getIndexOfChild(parent, node) };
        Object[] children = new Object[] { node };
        Object[] parentPath = getPathToRoot((T)parent);
        List<T> descendants = getDescendants(node);
        // Removing by object shifts the indices of the later siblings down by one.
        mParentToChildren.get(parent).remove(node);
        mParentToChildren.keySet().removeAll(descendants);
        mParentToChildren.remove(node);
        mChildToParent.keySet().removeAll(descendants);
        mChildToParent.remove(node);
        fireTreeNodesRemoved(this, parentPath, childIndices, children);
    }

    /**
     * @see TreeModel#addTreeModelListener(javax.swing.event.TreeModelListener)
     * @param listener listener
     */
    @Override
    public void addTreeModelListener(TreeModelListener listener) {
        mListenerList.add(TreeModelListener.class, listener);
    }

    /**
     * @see TreeModel#removeTreeModelListener(javax.swing.event.TreeModelListener)
     * @param listener listener
     */
    @Override
    public void removeTreeModelListener(TreeModelListener listener) {
        mListenerList.remove(TreeModelListener.class, listener);
    }

    /**
     * Adds a pagination listener to the model
     * @param listener listener
     */
    public void addScrollPageListener(BG_IScrollPageListener<T> listener) {
        mEventListenerList.add(listener);
    }

    /**
     * Removes a pagination listener from the model
     * @param listener listener
     */
    public void removeScrollPageListener(BG_IScrollPageListener<T> listener) {
        mEventListenerList.remove(listener);
    }

    /**
     * Fires a pagination event
     * @param event event
     */
    protected void fireScrollPageEvent(BG_TScrollPageEvent<T> event) {
        BG_IScrollPageListener<T>[] listeners;
        synchronized(mEventListenerList) {
            // The listeners are copied under the Vector's lock, so a listener may remove itself
            // during dispatch, as the table selection handler does.
            listeners = new BG_IScrollPageListener[mEventListenerList.size()];
            mEventListenerList.toArray(listeners);
        }
        // Listeners are notified from the most recently added to the first.
        for (int i = listeners.length-1; i >= 0; --i) {
            switch (event.getType()) {
                // Type 1 is fetching and type 2 is fetched. Any other type is ignored.
                case 1: // page fetching
                    listeners[i].scrollPageFetching(event);
                    break;
                case 2: // page fetched
                    listeners[i].scrollPageFetched(event);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fires a tree nodes changed event
     * @param source source
     * @param path path from the root to the parent node
     * @param childIndices child indices
     * @param children children elements
     */
    protected void fireTreeNodesChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
        TreeModelEvent treeModelEvent = null;
        Object[] listeners = mListenerList.getListenerList();
        // EventListenerList stores pairs of (class, listener), hence the step of 2. The event is
        // built only once a TreeModelListener is found.
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i] == TreeModelListener.class) {
                if (treeModelEvent == null) {
                    treeModelEvent = new TreeModelEvent(source, path, childIndices, children);
                }
                ((TreeModelListener)listeners[i+1]).treeNodesChanged(treeModelEvent);
            }
        }
    }

    /**
     * Fires a tree nodes inserted event
     * @param source source
     * @param path path from the root to the parent node
     * @param childIndices child indices
     * @param children children elements
     */
    protected void fireTreeNodesInserted(Object source, Object[] path, int[] childIndices, Object[] children) {
        TreeModelEvent treeModelEvent = null;
        Object[] listeners = mListenerList.getListenerList();
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i] == TreeModelListener.class) {
                if (treeModelEvent == null) {
                    treeModelEvent = new TreeModelEvent(source, path, childIndices, children);
                }
                ((TreeModelListener)listeners[i+1]).treeNodesInserted(treeModelEvent);
            }
        }
    }

    /**
     * Fires a tree nodes removed event
     * @param source source
     * @param path path from the root to the parent node
     * @param childIndices child indices
     * @param children children elements
     */
    protected void fireTreeNodesRemoved(Object source, Object[] path, int[] childIndices, Object[] children) {
        TreeModelEvent treeModelEvent = null;
        Object[] listeners = mListenerList.getListenerList();
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i] == TreeModelListener.class) {
                if (treeModelEvent == null) {
                    treeModelEvent = new TreeModelEvent(source, path, childIndices, children);
                }
                ((TreeModelListener)listeners[i+1]).treeNodesRemoved(treeModelEvent);
            }
        }
    }

    /**
     * Fires a tree structured changed event
     * @param source source
     * @param path path from the root to the changed node
     */
    protected void fireTreeStructureChanged(Object source, Object[] path) {
        TreeModelEvent treeModelEvent = null;
        Object[] listeners = mListenerList.getListenerList();
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i] == TreeModelListener.class) {
                if (treeModelEvent == null) {
                    treeModelEvent = new TreeModelEvent(source, path);
                }
                ((TreeModelListener)listeners[i+1]).treeStructureChanged(treeModelEvent);
            }
        }
    }

    /**
     * Gets a list of the descendants for the node
     * @param node node
     * @return descendants
     */
    private List<T> getDescendants(T node) {
        List<T> ret = new ArrayList<T>();
        addDescendants(ret, node);
        return ret;
    }

    /**
     * Adds the cached descendants of the node to the list
     * @param ret return list
     * @param node node
     */
    private void addDescendants(List<T> ret, T node) {
        List<T> children = mParentToChildren.get(node);
        if (children != null) {
            for (T child : children) {
                // Null slots are children that have not been fetched, and they have no descendants
                // to collect.
                if (child == null) {
                    continue;
                }
                ret.add(child);
                addDescendants(ret, child);
            }
        }
    }

    /**
     * Gets the path to the root node
     * @param child child
     * @return path
     */
    private Object[] getPathToRoot(T child) {
        List<Object> path = new ArrayList<Object>();
        T current = child;
        while (current != null) {
            // Inserting at the front orders the path from the root to the child. The walk stops at
            // the first node with no recorded parent, normally the root.
            path.add(0, current);
            current = mChildToParent.get(current);
        }
        Object[] ret = new Object[path.size()];
        path.toArray(ret);
        return ret;
    }

    /**
     * Gets an array of consecutive child indices
     * @param from index to start
     * @param size size of set
     * @return child indices
     */
    private int[] getConsecutiveChildIndices(int from, int size) {
        int[] ret = new int[size];
        for (int i = 0; i < size; ++i) {
            ret[i] = from + i;
        }
        return ret;
    }

    /**
     * Gets the index to fetch from
     * @param index from index
     * @return fetch index
     */
    private int getFetchIndex(int index) {
        return (index / mMaximumFetchSize) * mMaximumFetchSize;
    }

    /**
     * Fires a structure changed event for each deferred parent that still has no cached children
     */
    private void fireDeferredStructureChanged() {
        List<T> deferred = new ArrayList<T>(mDeferredParents);
        mDeferredParents.clear();
        for (T p : deferred) {
            if (!mParentToChildren.containsKey(p)) {
                fireTreeStructureChanged(this, getPathToRoot(p));
            }
        }
    }

    /**
     * Fetches the page
     * @param parent parent
     * @param from from
     * @param size size
     * @param currentSize current size of the node's children
     */
    @SuppressWarnings("unchecked")
    private void fetchScrollPage(T parent, int from, int size, int currentSize) {
        if (mSuspended) {
            return;
        }

        // mWorker is set before the fetching event fires, so tree calls made from a listener see a
        // busy worker and do not start another fetch.
        mWorker = new DataProviderWorker(parent, from, size);
        if (!mEventListenerList.isEmpty()) {
            // type 1: page fetching
            fireScrollPageEvent(
                    new BG_TScrollPageEvent(this, 1,
                            parent, from, currentSize, (List<T>)null));
        }
        mWorker.execute();
    }

    /**
     * Sets a scroll page
     * @param parent parent node
     * @param page page
     */
    private void setScrollPage(T parent, BG_TScrollPage<T> page) {

        try {
            // if we previously didn't have children, or if the data provider's total has changed,
            // then we will have to invoke a structure changed event (this can result in an event that
            // removes a large number of nodes)
            List<T> children = mParentToChildren.get(parent);
            // When the provider's total changes, the index layout changes and the list is rebuilt.
            // For example, cached 25 against a new total of 30 means a rebuild and a
            // structure-changed event, not a nodes-changed event.
            if (children == null || children.size() != page.getTotal()) {
                int childrenSize = children == null ? -1 : children.size();

                // create the list of children and then fill it with nulls
                if (children == null) {
                    children = new ArrayList<T>(page.getTotal());
                    mParentToChildren.put(parent, children);
                }
                else {
                    // The old descendants are dropped because their indices no longer line up with
                    // the new total.
                    List<T> descendants = getDescendants(parent);
                    mParentToChildren.keySet().removeAll(descendants);
                    mChildToParent.keySet().removeAll(descendants);
                    children.clear();
                }

                for (int i = 0; i < page.getTotal(); ++i) {
                    children.add(null);
                }

                // replace the elements
                List<T> elements = page.getHits();
                int index = page.getFrom();
                for (T element : elements) {
                    // The page's from plus its hit count must not exceed its total, or set()
                    // throws IndexOutOfBoundsException.
                    children.set(index, element);
                    mChildToParent.put(element, parent);
                    index++;
                }

                // no event is needed if there were no children before and there are none now
                if (childrenSize <= 0 && children.isEmpty()) {
                    return;
                }

                fireTreeStructureChanged(this, getPathToRoot(parent));
                return;
            }

            // we previously had children, so fire a single nodes changed event
            List<T> elements = page.getHits();
            if (!elements.isEmpty()) {
                int index = page.getFrom();
                for (T element : elements) {
                    children.set(index, element);
                    mChildToParent.put(element, parent);
                    index++;
                }

                Object[] path = getPathToRoot(parent);
                // For example, from 20 with 10 hits reports the changed children 20 to 29.
                int[] childIndices = getConsecutiveChildIndices(page.getFrom(), elements.size());
                Object[] c = new Object[elements.size()];
                elements.toArray(c);
                fireTreeNodesChanged(this, path, childIndices, c);
            }
        }
        finally {

            // fire an event, regardless of whether we were able to successfully fetch the page
            if (!mEventListenerList.isEmpty()) {
                // type 2: page fetched
                fireScrollPageEvent(
                    new BG_TScrollPageEvent<T>(this, 2,
                            parent, page.getFrom(), page.getTotal(), page.getHits()));
            }
        }
    }

    /**
     * Sets an exceptional scroll page
     * @param parent parent node
     * @param from from index
     * @param e exception
     */
    @SuppressWarnings("unchecked")
    private void setScrollPageExceptionally(T parent, int from, Exception e) {
        List<T> children = mParentToChildren.get(parent);

        // if the children are null, create a record of the children currently having a size of 0
        if (children == null) {
            // An empty list is recorded so that getChildCount returns 0 from the cache and does
            // not refetch after a failure until refresh.
            children = new ArrayList<T>();
            mParentToChildren.put(parent, children);
        }

        // fire the page fetched event (type 2) even though the page could not be fetched
        if (!mEventListenerList.isEmpty()) {
            fireScrollPageEvent(
                new BG_TScrollPageEvent(this, 2,
                        parent, from, children.size(), e));
        }
    }

    /**
     * Worker that fetches the data from the data provider
     */
    private class DataProviderWorker extends SwingWorker<BG_TScrollPage<T>, Void> {
        /** parent */
        private T mParent;

        /** from */
        private int mFrom;

        /** size */
        private int mSize;

        /** whether done() has been executed */
        private boolean mDoneEdt;

        /**
         * Creates a data provider worker
         * @param parent parent
         * @param from from
         * @param size size
         */
        public DataProviderWorker(T parent, int from, int size) {
            mParent = parent;
            mFrom = from;
            mSize = size;
            mDoneEdt = false;
        }

        /**
         * Gets whether the done() method has been executed in the EDT
         * @return whether done
         */
        public boolean isDoneEdt() {
            return mDoneEdt;
        }

        /**
         * Cancels the worker and executes the done method
         * @return cancel result, if done() was performed, then false
         */
        public boolean cancel() {
            // Once done() has run, the worker can no longer be cancelled, so this returns false.
            if (mDoneEdt) {
                return false;
            }

            // cancel(true) interrupts the background thread. Calling done() directly updates the
            // cache synchronously, and mDoneEdt then makes the done() that SwingWorker posts after
            // cancellation return early.
            cancel(true);
            done();
            return true;
        }

        /**
         * @see SwingWorker#doInBackground()
         * @return page
         */
        @Override
        protected BG_TScrollPage<T> doInBackground() throws Exception {
            return mScrollDataProvider.getPage(mParent, mFrom, mSize);
        }

        /**
         * @see SwingWorker#done()
         */
        @Override
        protected void done() {
            if (mDoneEdt) {
                return;
            }
            mDoneEdt = true;
            try {
                // After a cancel, get() throws CancellationException, which is handled below with
                // an exceptional fetched event.
                BG_TScrollPage<T> page = get();
                setScrollPage(mParent, page);
            }
            catch (CancellationException e) {
                // expected when cancelled; not logged, but the event is still sent
                setScrollPageExceptionally(mParent, mFrom, e);
            }
            catch (InterruptedException e) {
                // not logged, but the event is still sent
                setScrollPageExceptionally(mParent, mFrom, e);
            }
            catch (Exception e) {
                // unexpected exception - we should see these logs
                e.printStackTrace();
                setScrollPageExceptionally(mParent, mFrom, e);
            }
            fireDeferredStructureChanged();
        }
    }
}
