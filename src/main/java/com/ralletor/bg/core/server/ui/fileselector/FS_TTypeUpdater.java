package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * Updater wellicher die Dateityp-Spalte und allfällige Viewerinformationen auf den <code>FS_TNode</code>es neu auffüllt. Abhängig von <code>onlyUpdateViewportNodes</code> wird
 * dabei nur de Viewport-Bereich abgearbeitet oder die gesamte Liste.
 *
 * @see com.ralletor.bg.core.server.ui.fileselector.FS_TNode
 */
public class FS_TTypeUpdater implements Runnable, BG_IFreeable {

    private FS_TFileSelector mFileSelector;
    /**
     * Started by restart(); stays null until then.
     */
    private Thread mThread = null;
    private FS_IViewerHandler mViewerHandler = null;
    /**
     * Stays null if the constructor could not connect; run() then returns at once, so the updater
     * does nothing.
     */
    private FS_TProxy mFSProxy = null;

    private EventListenerList mListenerList = new EventListenerList();
    private boolean mOnlyUpdateViewportNodes = true;
    /** true while the run works on the selected nodes only (resolveSelectedNodes) */
    private volatile boolean mSelectedOnly = false;

    public FS_TTypeUpdater(FS_TFileSelector fileSelector, String serverName) {
        mFileSelector = fileSelector;
        try {
            mFSProxy = new FS_TProxy(serverName);
        } catch (Exception e) {
            // A failed connection is only printed, so construction always succeeds and the updater
            // is inert.
            e.printStackTrace();
        }
    }

    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.ui.general.BG_IFreeable#BGFree()
     */
    public synchronized void BGFree() {
        if (mFSProxy != null) {
            // Closes the connection and drops the proxy; a later run() that starts after this
            // finds null and does nothing.
            mFSProxy.CancelConnection();
            mFSProxy = null;
        }
    }

    /**
     * Restartet den Updatethread. Ein laufender Thread wird unterbrochen und ein neuer gestartet.
     */
    public void restart() {
        // Interrupt Thread.
        if ((mThread != null) && (mThread.isAlive())) {
            // The old thread only stops while it sleeps or at the interrupted() check; a new
            // thread is started either way.
            mThread.interrupt();
        }

        // Start a new Thread as part of the restart-mechanism.
        mThread = new Thread(this);
        mThread.setName("FS_TTypeUpdater");
        // Daemon, so a pending update never keeps the JVM alive.
        mThread.setDaemon(true);
        mThread.start();
    }

    /**
     * Works out, in the background, the true types and view states of the nodes (those in the
     * viewport, or all when onlyUpdateViewportNodes is false); the listeners get typesUpdated.
     */
    public void resolveAllNodesAsync() {
        mSelectedOnly = false;
        restart();
    }

    /**
     * As resolveAllNodesAsync, for the selected nodes only (e.g. before the selection is viewed or
     * opened).
     */
    public void resolveSelectedNodes() {
        mSelectedOnly = true;
        restart();
    }

    /**
     * Fetches, in the background, the file infos of all the nodes again (sizes, dates, types);
     * the listeners get fileInfoUpdated.
     */
    public void updateFileInfoForAllNodesAsync() {
        final Vector<FS_TNode> nodes = getAllNodes();
        if (nodes.isEmpty()) {
            return;
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                final Hashtable<BG_TURL, BG_TFileInfo> infos = new Hashtable<BG_TURL, BG_TFileInfo>();
                try {
                    FS_TProxy proxy;
                    synchronized (FS_TTypeUpdater.this) {
                        proxy = mFSProxy;
                    }
                    if (proxy == null) {
                        return;
                    }
                    List<BG_TURL> urls = new Vector<BG_TURL>(nodes.size());
                    for (FS_TNode node : nodes) {
                        if (node.getURL() != null) {
                            urls.add(node.getURL());
                        }
                    }
                    Hashtable<String, Object> query = new Hashtable<String, Object>(1);
                    query.put("Info", BG_TAnyNull.sInstance);
                    Hashtable<BG_TURL, Hashtable<String, Object>> answer = proxy.Query(urls, query, false);
                    if (answer != null) {
                        for (Map.Entry<BG_TURL, Hashtable<String, Object>> entry : answer.entrySet()) {
                            Object info = entry.getValue() == null ? null : entry.getValue().get("Info");
                            if (info instanceof BG_TFileInfo) {
                                infos.put(entry.getKey(), (BG_TFileInfo) info);
                            }
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    return;
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        FS_TNode.applyFileInfoMapToNodes(infos, nodes);
                        fireFileInfoUpdated(nodes);
                    }
                });
            }
        }, "FS_TTypeUpdater-FileInfo");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Setzt einen neuen ViewerHandler.
     *
     * @param viewerHandler
     */
    public void setViewerHandler(FS_IViewerHandler viewerHandler) {
        mViewerHandler = viewerHandler;
    }

    /**
     * Adds a listener to the list that's notified each time the updater has retrieved
     * new types.
     *
     * @param l the UpdaterListener
     */
    public void addUpdaterListener(UpdaterListener l) {
        mListenerList.add(UpdaterListener.class, l);
    }

    /**
     * Removes the specified editor listener so that it no longer receives
     * editor events from this updater.
     *
     * @param l the UpdaterListener
     */
    public void removeUpdaterListener(UpdaterListener l) {
        mListenerList.remove(UpdaterListener.class, l);
    }

    /**
     * If <code>true</code> (default), only the visible part of the tree, ie the viewport nodes, are updated, otherwise the whole tree is worked on.
     *
     * @return Returns the onlyUpdateViewportNodes.
     */
    public boolean isOnlyUpdateViewportNodes() {
        return mOnlyUpdateViewportNodes;
    }

    /**
     * Sets whether the updater only modifies the the visible part of the tree, ie the viewport nodes, or the whole tree.
     *
     * @param onlyUpdateViewportNodes The onlyUpdateViewportNodes to set.
     */
    public void setOnlyUpdateViewportNodes(boolean onlyUpdateViewportNodes) {
        mOnlyUpdateViewportNodes = onlyUpdateViewportNodes;
    }

    /**
     * Tells the listeners that new types have been updated and provides the nodes in an event.
     *
     * @param nodes Nodes, die vom Updater bearbeitet worden sind.
     */
    /**
     * Tells the listeners that the file infos of the nodes were fetched again.
     */
    protected void fireFileInfoUpdated(Vector<FS_TNode> nodes) {
        Object[] listeners = mListenerList.getListenerList();
        UpdaterEvent e = null;
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == UpdaterListener.class) {
                if (e == null) {
                    e = new UpdaterEvent(this, nodes);
                }
                ((UpdaterListener) listeners[i + 1]).fileInfoUpdated(e);
            }
        }
    }

    protected void fireTypesUpdated(Vector<FS_TNode> /* FS_TNode */ nodes) {
        // Guaranteed to return a non-null array
        Object[] listeners = mListenerList.getListenerList();
        // Built lazily, so no event is allocated without listeners, and one instance is shared by
        // all of them.
        UpdaterEvent e = null;

        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            // The listener list is flat pairs of class and listener, so index i is the class and i
            // + 1 the listener.
            if (listeners[i] == UpdaterListener.class) {
                if (e == null) {
                    e = new UpdaterEvent(this, nodes);
                }
                ((UpdaterListener) listeners[i + 1]).typesUpdated(e);
            }
        }
    }

    /**
     * Both bounds are inclusive: rows 3 to 7 give 5 nodes.
     */
    private Vector<FS_TNode> getNodesFor(int startRow, int endRow) {
        Vector<FS_TNode> nodes = new Vector<FS_TNode>(endRow - startRow + 1);
        Vector allNodes = ((FS_TDataModel) mFileSelector.getModel()).getNodes();
        for (int i = startRow; i <= endRow; i++) {
            nodes.add((FS_TNode) allNodes.get(i));
        }
        return nodes;
    }

    private static int getFirstRowInViewport(JViewport viewport, JTable table) {
        Rectangle r = viewport.getViewRect();
        return table.rowAtPoint(new Point(0, r.y));
    }

    private static int getLastRowInViewport(JViewport viewport, JTable table) {
        Rectangle r = viewport.getViewRect();
        // Uses the last pixel inside the view. Below the last row rowAtPoint gives -1, e.g. with a
        // 200 px view, 20 px rows and 5 rows, y = 199 is past row 4.
        return table.rowAtPoint(new Point(0, r.y + r.height - 1));
    }

    /**
     * Retrieve the types and viewer infos and set them to the nodes on the event thread. (Thread run method)
     */
    public void run() {
        if (mFSProxy == null) {
            return;
        }

        try {
            // Kurz warten, bevor die Typen geholt werden.
            Thread.sleep(1000);
            final Vector /* FS_TNode */ nodes = getRelevantNodes();
            if ((nodes == null) || (nodes.size() <= 0)) {
                // Fertig.
                return;
            }

            final Map typeMap;
            if (mFileSelector.isTrueTyping()) {
                typeMap = FS_TNode.getTypeMap(nodes, mFSProxy);
            } else {
                typeMap = FS_TNode.getTypeMapForNoExt(nodes, mFSProxy);
            }

            // Drops results fetched while a restart was pending; interrupted() also clears the
            // flag.
            if (Thread.interrupted()) {
                System.out.println("FS_TTypeUpdater interrupted after true type call");
                return;
            }

            // Kept parallel to nodes: one entry per node, null where no viewer state applies.
            final Vector /* Byte or null If not relevant */ viewInfos = new Vector<Byte>(nodes.size());
            if (mViewerHandler != null) {
                Vector /* FS_TNode */ viewableNodes = new Vector<FS_TNode>(nodes.size());
                // Viewerinfo installieren (nur für Typen, die viewable sein können)...
                for (int i = 0; i < nodes.size(); i++) {
                    FS_TNode node = (FS_TNode) nodes.elementAt(i);
                    Byte viewerInfo = FS_TNode.sViewableNot; // Eine Annahme
                    if (node.getURL() == null) {
                        viewerInfo = null;  // Ist nicht relevant
                    } else {
                        if (node.getInfo() == null) {
                              /* Ohne Info keine Prüfung. */ } else {
                            BG_TFileInfo info = node.getInfo();
                            // The true type is set only for the IsViewable check and restored
                            // below; holding the info's lock keeps code that locks the same info
                            // from seeing the temporary type.
                            synchronized (info) {
                                // TypeMap anwenden.
                                String fileType = info.GetFileType();
                                if (typeMap != null) {
                                    String trueType = (String) typeMap.get(node.getURL());
                                    if (trueType != null) {
                                        info.SetFileType(trueType);
                                    }
                                }
                                // Prüfen, ob viewable.
                                if (mViewerHandler.IsViewable(info)) {
                                    viewableNodes.add(node);
                                    viewerInfo = FS_TNode.sViewableVFUnknown;
                                }
                                // Typ rücksetzen.
                                info.SetFileType(fileType);
                            }
                        }
                    }
                    viewInfos.add(viewerInfo);
                }

                // ...und verifizieren.
                if (viewableNodes.size() > 0) {
                    // Nur die anschauen, die Viewable sind.
                    Vector /* Of String */ fileNames = new Vector(viewableNodes.size());
                    Iterator iter = viewableNodes.iterator();
                    while (iter.hasNext()) {
                        // Order of fileNames must match viewableNodes, since the answer is mapped
                        // back by position.
                        fileNames.add(((FS_TNode) iter.next()).getURL().FileName());
                    }
                    byte[] views = null;
                    try {
                        // One request for the folder of the first viewable node, so all nodes in a
                        // batch are expected to share one parent; the result must hold one entry
                        // per file name.
                        views = mViewerHandler.VerifyViewFiles(((FS_TNode) viewableNodes.get(0))
                            .getURL().Parent(), fileNames);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    int viewable = 0;
                    // If the request failed, views is null and entries stay sViewableVFUnknown.
                    for (int i = 0; (views != null) && (i < viewInfos.size()); i++) {
                        if (FS_TNode.sViewableVFUnknown.equals(viewInfos.get(i))) {
                            // The n-th sViewableVFUnknown entry belongs to the n-th viewable node,
                            // because both were filled in the same loop order.
                            viewInfos.set(i, convert(views[viewable], (FS_TNode) viewableNodes.get(viewable)));
                            viewable++;
                        }
                    }
                }
            }

            // Schlussendliche Einstellungen.
            SwingUtilities.invokeLater(new Runnable() {

                // Node state and listeners are touched only on the event thread.
                public void run() {
                    FS_TNode.applyTypeMapToNodes(typeMap, nodes);
                    // Sizes differ when no viewer handler was set, since viewInfos then stays
                    // empty; only types are applied.
                    if (nodes.size() == viewInfos.size()) {
                        for (int i = 0; i < nodes.size(); i++) {
                            Byte viewerInfo = (Byte) viewInfos.get(i);
                            if (viewerInfo != null) {
                                ((FS_TNode) nodes.get(i)).setViewInfo(viewerInfo);
                            }
                        }
                    }
                    fireTypesUpdated(nodes);
                }


            });
        } catch (java.lang.InterruptedException ie) {
            // Unterbrochen, z.B. durch restart().
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private Vector<FS_TNode> getAllNodes() {
        Object root = mFileSelector.getRoot();
        if (root instanceof FS_TNode && ((FS_TNode) root).getChildren() != null) {
            return new Vector<FS_TNode>(((FS_TNode) root).getChildren());
        }
        return new Vector<FS_TNode>();
    }

    private Vector<FS_TNode> getRelevantNodes() {
        if (mSelectedOnly) {
            Vector<FS_TNode> selected = mFileSelector.getSelectedNodes();
            return selected == null ? new Vector<FS_TNode>() : new Vector<FS_TNode>(selected);
        }
        if (mOnlyUpdateViewportNodes) {
            Container parent = mFileSelector.getParent();
            if (parent instanceof JViewport) {
                JViewport viewport = (JViewport) parent;
                // Sichtbare Zeilen bestimmen.
                int from = getFirstRowInViewport(viewport, mFileSelector);
                int to = getLastRowInViewport(viewport, mFileSelector);
                // -1 means the view shows no row at all; run() treats null like an empty list.
                if (from < 0) {
                    // Keine Zeile sichtbar.
                    return null;
                }
                if (to < 0) {
                    // The view reaches past the last row, so take the table's last row.
                    to = mFileSelector.getRowCount() - 1;
                }
                return getNodesFor(from, to);
            }
        } else {
            Object root = mFileSelector.getRoot();
            if (root instanceof FS_TNode) {
                return ((FS_TNode) root).getChildren();
            }
        }
        // Not inside a viewport, or the root is no FS_TNode: nothing to update.
        return new Vector<FS_TNode>();
    }

    private Byte convert(byte viewerState, FS_TNode node) {
        byte bViewState = viewerState;
        // For digital film nodes, codes 1 to 3 are first mapped to the sDFVF codes, so they end up
        // on the sViewableDFVF values below.
        if (node.IsDigitalFilm()) {
            if (bViewState == 1) {
                // Ist OK.
                bViewState = FS_IViewerHandler.sDFVFOK;
            } else if (bViewState == 2) {
                // Gibt es nicht
                bViewState = FS_IViewerHandler.sDFVFNone;
            } else if (bViewState == 3) {
                // Ist veraltert
                bViewState = FS_IViewerHandler.sDFVFOutdated;
            }
        }

        // Eine Annahme
        Byte viewerInfo = FS_TNode.sViewableVFNone;
        // Any code not matched keeps the sViewableVFNone assumption.
        if (bViewState == 1) {
            // Ist OK.
            viewerInfo = FS_TNode.sViewableVFOK;
        } else if (bViewState == 2) {
            // Gibt es nicht
            viewerInfo = FS_TNode.sViewableVFNone;
        } else if (bViewState == 3) {
            // Ist veraltert
            viewerInfo = FS_TNode.sViewableVFOutdated;
        } else if (bViewState == FS_IViewerHandler.sDFVFOK) {
            viewerInfo = FS_TNode.sViewableDFVFOK;
        } else if (bViewState == FS_IViewerHandler.sDFVFNone) {
            viewerInfo = FS_TNode.sViewableDFVFNone;
        } else if (bViewState == FS_IViewerHandler.sDFVFOutdated) {
            viewerInfo = FS_TNode.sViewableDFVFOutdated;
        }
        return viewerInfo;
    }

    private byte[] verifyViewFiles(Vector /* of FS_TNode */ nodes) throws Exception {
        byte[] views;
        // Verifizieren per Node
        views = new byte[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            views[i] = mViewerHandler.VerifyViewFiles(((FS_TNode) nodes.get(i)).getURL());
        }
        return views;
    }


    /**
     * Event-Objekt für Notificationzwecke.
     * @see FS_TTypeUpdater.UpdaterListener
     */
    public static class UpdaterEvent extends EventObject {

        Vector<FS_TNode> mNodes;

        /**
         * Creates an event object.
         *
         * @param source The <code>FS_TTypeUpdater</code> object that created the event
         */
        public UpdaterEvent(Object source, Vector<FS_TNode> nodes) {
            super(source);
            mNodes = nodes;
        }

        /**
         * Returns the nodes that have been updated.
         * @return Collection with the nodes modified by the updater (<code>FS_TNode</code>).
         */
        public Collection<FS_TNode> getNodes() {
            // A read-only view of the updater's vector, so listeners cannot change it.
            return Collections.unmodifiableCollection(mNodes);
        }
    }


    /**
     * Receives events from the updater each time after new types have been retrieved.
     * @see FS_TTypeUpdater.UpdaterEvent
     */
    public interface UpdaterListener extends EventListener {
        /**
         * Is invoked each time after <code>FS_TTypeUpdater</code> has modified types on <code>FS_TNode</code>.
         *
         * @param e The event.
         */
        public void typesUpdated(UpdaterEvent e);

        /**
         * Is invoked each time after <code>FS_TTypeUpdater</code> has fetched the file infos of the
         * nodes again.
         *
         * @param e The event.
         */
        public default void fileInfoUpdated(UpdaterEvent e) {
        }
    }
}
