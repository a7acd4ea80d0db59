/*
 * Serves a Swing tree model over a cached hierarchy of FS_TNode folders. Children are loaded
 * lazily on a SwingWorker, and JTree listeners are notified on the event dispatch thread.
 * getChildCount returns the cached folder count at once and, for a dirty node, starts a
 * GET_CHILDREN worker whose done() calls setChildren; that fires a structure change, so the tree
 * queries the node again. The refresh overloads save the tree's expansion and selection into the
 * nodes, reload expanded folders or URL paths in the background, then restore that state.
 * folderAdded, folderUpdated and folderRemoved patch both the displayed root and a separately
 * cached container root, and a new fetch starts only while mWorker is null or finished.
 */
package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.containerserver.monitor.CW_TContainerMonitor;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.help.BG_THelpManager;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollPageListener;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollPageEvent;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CancellationException;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class FS_TTreeModel implements TreeModel
{
	/**
	 * Node currently shown as the tree root; replaced only through the setRoot overloads.
	 */
	private FS_TNode mRoot;
	/**
	 * Root node remembered for root mode 1, so setRoot(null) can switch back to the same node
	 * object with whatever children it already loaded; the folder* methods keep it in sync while
	 * another root is displayed.
	 */
	private FS_TNode mContainerRoot;
	/**
	 * Holds 1 when the constructor received 5; read by setRoot(null) and by the worker's
	 * getChildren.
	 */
	private byte mRootMode;	
	/**
	 * When false, isLeaf reports every non-root "jobfolder" node as a leaf, and fetchUrlPart stops
	 * descending at such a node.
	 */
	private boolean mJobBrowsingAllowed = true;
	private String mHost;
	/**
	 * Passed unchanged as the last argument of FS_TNode.sFS.Children when a folder is listed.
	 */
	private int mChildFetchMode = 1;
	/**
	 * EventListenerList stores (class, listener) pairs in one array, so the fire methods step
	 * through it two entries at a time from the end.
	 */
	private EventListenerList mListeners = new EventListenerList();
	/**
	 * Listeners told of fetch progress: an event of type 1 before a worker starts and type 2 when
	 * its results have been applied.
	 */
	private Vector<BG_IScrollPageListener<FS_TNode>> mEventListenerList;
	/**
	 * Most recently started worker; isFetching, getChildCount and both refresh overloads read it
	 * to avoid running two workers at once.
	 */
	private Worker mWorker;

	/**
	 * True for a child that must not be added to the tree: a null URL or file name, a name
	 * starting with a dot, or "config" or "temp" directly under a "jobfolder" node. Example:
	 * ".cache" is always hidden, while "config" is hidden under a jobfolder but shown under a
	 * plain "Folder".
	 */
	private static boolean isHiddenFolder(final BG_TURL childUrl, final FS_TNode parentNode){
		if(childUrl == null){
			return true; // oh well, weird
		}
		final String nm = childUrl.FileName();
		if(nm == null){
			return true; // oh well, weird
		}

		// hidden files and folders
		if(nm.startsWith(".")){
			return true;
		}

		final String parentType = parentNode.getType();
		if("jobfolder".equals(parentType)){ // internal folders of a job folder are not shown
			if(nm.equals("config")){
				return true;
			}
			if(nm.equals("temp")){
				return true;
			}
		}

		return false;
	}
	
	public FS_TTreeModel(String name) {
		this(name, null, (byte) 1);
	}
	
	public FS_TTreeModel(String name, BG_TURL url) {
		this(name, url, (byte) 1);
	}

	/**
	 * FS_TNode.initialize runs before any node is created. The root node is built from the raw
	 * rootMode, so a 5 still reaches FS_TNode, while the model itself keeps working with 1.
	 */
	public FS_TTreeModel(String name, BG_TURL url, byte rootMode)
	{
		super();
		
		mHost      = name;
		mEventListenerList = new Vector<BG_IScrollPageListener<FS_TNode>>();
		FS_TNode.initialize(name);
		if(rootMode==5){
			mRootMode = 1;	// root mode 5 is handled as root mode 1 within the model
		}
		else{
			mRootMode  = rootMode;
		}
		if (url == null) {
			mRoot = new FS_TNode(rootMode);
		} else {
			mRoot = new FS_TNode(url);
		}
	}

	public void setJobBrowsingAllowed(boolean mJobBrowsingAllowed) {
		this.mJobBrowsingAllowed = mJobBrowsingAllowed;
	}
	
	/**
	 * A non-null url roots the tree at a new node for it. For null, the current root is kept if it
	 * already matches mRootMode (no event fires); otherwise mode 1 reuses mContainerRoot when
	 * present, and every other case builds a fresh node for the mode.
	 */
	public void setRoot(BG_TURL url) {
		if (url != null) {
			setRoot(new FS_TNode(url));
		} else {
			FS_TNode tmp = null;
			if(mRoot != null){
				if(!mRoot.matchesRootWise1(mRootMode)){
					if(mRootMode == 1  &&  mContainerRoot != null ){
						tmp = mContainerRoot;
					}
					else{
						tmp = new FS_TNode(mRootMode);
					}
				}
			}
			else{
				if(mRootMode == 1  &&  mContainerRoot != null ){
					tmp = mContainerRoot;
				}
				else{
					tmp = new FS_TNode(mRootMode);
				}
			}
			
			// The first node chosen in mode 1 becomes the cached container root, so later switches
			// back reuse it instead of building a new one.
			if(mContainerRoot == null  &&  mRootMode==1){
				mContainerRoot = tmp;
			}
			if(tmp != null){
				setRoot(tmp);
			}
		}
	}
	
	/**
	 * Fires a structure change for the whole tree. requireEventDispatchThread only prints a
	 * warning, so a call from another thread still runs.
	 */
	public void setRoot(FS_TNode node){
		requireEventDispatchThread();
		
		mRoot = node;
		fireTreeStructureChanged(mRoot);
	}
	
	public Object getRoot() {
		return mRoot;
	}

	/**
	 * mDoneEdt is set at the start of done() on the event dispatch thread, so a worker whose
	 * background work has finished still counts as fetching until done() runs.
	 */
	public boolean isFetching(){
		return mWorker!=null  &&  !mWorker.isDoneEdt();
	}
	
	/**
	 * With job browsing off, a non-root jobfolder is reported as a leaf, so the tree shows no
	 * expand handle even when the node has cached children.
	 */
	public boolean isLeaf(Object node) {
		FS_TNode nd = (FS_TNode)node;
		if(nd.isLeaf()){
			return true;
		}
		else{
			if(!mJobBrowsingAllowed){
				String tp = nd.getType(); if("jobfolder".equals(tp)  &&  !nd.equals(mRoot) ){
					return true;
				}
			}
			
			return false;
		}
	}

	/**
	 * Never blocks the event dispatch thread: it answers from the cached folder list, which may be
	 * empty or stale. For a dirty node it may start a background fetch; when setChildren applies
	 * the result it fires a structure change, and the tree asks again and sees the new list.
	 */
	public int getChildCount(Object node) {
		final FS_TNode fileNode = (FS_TNode)node;
		if (fileNode.isLeaf()){
			return 0;
		}

		int res = 0;
		
		final Vector<FS_TNode> children = fileNode.getFolders();
		if(children != null  &&  !fileNode.isDirty()){
			res = children.size();	// that is the last call in the normal case (did not request updates for the involved tree nodes) - just report number of folders
		}
		else{
			res = children!=null? children.size(): 0;		// init number of folders in the node, but it might differ from the same one as we have not done asynchronous request for refreshing the node's child list
			
			// While another worker is still running, the dirty node is left as it is and gets
			// fetched on a later call, once that worker's done() has run.
			if(mWorker==null  ||  mWorker.isDoneEdt()){	// do not interfere with a worker thread in a refreshing mode
				if(!fileNode.getNeverUpdateChildren()){
					fetchChildren(fileNode);		// dynamic edits of mWorker
				}
			}
		}
		
		return res;
	}

	/**
	 * A negative index, or one at or past the number of cached folders, yields null instead of an
	 * exception.
	 */
	public Object getChild(Object parentNode, int index) {
		if (index < 0) {
			return null;
		}
		
		Vector<FS_TNode> children = ((FS_TNode)parentNode).getFolders();
		if (index >= children.size()) {
			return null;
		}
		return children.get(index);
	}

	/**
	 * A leaf parent gives -1; nodeRemoved and nodeInserted skip their events for a negative index.
	 */
	public int getIndexOfChild(Object parentNode, Object node) {
		FS_TNode tnode = (FS_TNode)parentNode;
		if(tnode.isLeaf()) {
			return -1;
		}
		return tnode.getIndexOfChildFolder((FS_TNode)node);
	}
	
	/**
	 * Edits made in the tree are ignored; node values change only through this model's own
	 * methods.
	 */
	public void valueForPathChanged(TreePath arg0, Object arg1) {
	}
	
	public void addTreeModelListener(TreeModelListener l) {
		mListeners.add(TreeModelListener.class, l);
	}
	
	public void removeTreeModelListener(TreeModelListener l) {
		mListeners.remove(TreeModelListener.class, l);
	}

	public void addScrollPageListener(BG_IScrollPageListener<FS_TNode> l) {
		mEventListenerList.add(l);
	}

	public void removeScrollPageListener(BG_IScrollPageListener<FS_TNode> l) {
		mEventListenerList.remove(l);
	}
	
	/**
	 * Each URL is mapped to its nearest cached node. A file node is replaced by its parent folder,
	 * and nodes with a URL already seen are dropped, keeping first-appearance order. Example:
	 * a/x.txt and a/y.txt both cached under folder a give a one-element array holding a.
	 */
	public FS_TNode[] getFolderNodes(BG_TURL[] urls){
		Set<BG_TURL>  handledUrls = new HashSet<BG_TURL>();		
		List<FS_TNode> found = new Vector<FS_TNode>();	// will be FS_TNode[]
		
		for(BG_TURL url : urls){
			FS_TNode nd = searchInNode(mRoot, url, true);
			if(nd  !=  null  &&  nd.isLeaf()){
				nd = nd.getParent();
			}
			if(nd  !=  null  &&  !handledUrls.contains(nd.getURL())){
				handledUrls.add(nd.getURL()); 			
				found.add(nd);
			}
		}
		
		FS_TNode[] nodes = new FS_TNode[found.size()];
		found.toArray(nodes);
		return nodes;
	}
	
	/**
	 * Returns null unless the node for url itself is cached; an ancestor is never returned.
	 */
	public FS_TNode GetNodeForURL(BG_TURL url)
	{
		return searchInNode(mRoot, url, false);	// exact matching is required
	}

	String getHost() {
		return mHost;
	}

	/**
	 * The child's index is read before removeChild, because the event must report the position the
	 * node had. A root without a parent is ignored, and a node not found among the parent's
	 * folders (index -1) is removed without an event.
	 */
	void nodeRemoved(FS_TNode node) {
		requireEventDispatchThread();
		
		FS_TNode parent = node.getParent();

		if (parent == null) {
			return;
		}
		
		// Look for children's indexes.
		int[] cIndexs = new int[1];
		cIndexs[0] = getIndexOfChild(parent, node);
		Object[] removedArray = new Object[1];
		removedArray[0] = node;
		parent.removeChild(node.getURL());
		
		if(cIndexs[0] >= 0){
			fireTreeNodesRemoved(parent, cIndexs, removedArray);
		}
	}

	/**
	 * The container root is patched silently because it is not on screen; the displayed root goes
	 * through nodeRemoved, which notifies listeners. Returns the node removed from the displayed
	 * tree, or null if it was not cached there.
	 */
	FS_TNode folderRemoved(BG_TURL url)
	{
		if(mContainerRoot!=null  &&  mRoot!=mContainerRoot){	// keep the cached container root in sync as well
			FS_TNode node = searchInNode(mContainerRoot, url, false);
			if(node != null){
				FS_TNode pnode = node.getParent();
				if(pnode!=null){
					pnode.removeChild(node.getURL());
				}
			}
		}

		FS_TNode node = GetNodeForURL(url);
		if(node!=null){
			nodeRemoved(node);
		}
		return node;
	}
	
	// updates the file type of the folder node for url; folderType == null means the plain "Folder" type
	FS_TNode folderUpdated(BG_TURL url, String folderType)
	{
		requireEventDispatchThread();
		
		if(mContainerRoot!=null  &&  mRoot!=mContainerRoot){	// keep the cached container root in sync as well
			FS_TNode node = searchInNode(mContainerRoot, url, false);
			if(node != null){
				// The container root copy only gets its type changed and invalidated; no event is
				// fired for it.
				BG_TFileInfo info = node.getInfo();
				if(info != null){
					info.SetFileType(folderType!=null? folderType : "Folder");
					node.invalidateQuick();
				}
			}
		}
		
		
		FS_TNode node = GetNodeForURL(url);
		if(node != null){
			final BG_TFileInfo nodeInfo = node.getInfo();
			if(nodeInfo != null){
				final String oldType = node.getInfo().GetFileType();
				nodeInfo.SetFileType(folderType!=null? folderType : "Folder");
				node.invalidateQuick();
		        
				// A change into or out of "jobfolder" flips isLeaf when job browsing is off, so
				// the node's children must be re-queried through a structure change. Example:
				// "Folder" to "jobfolder" needs a full change; "Folder" to null only fires a node
				// change, since neither side is "jobfolder".
				boolean fullInvalidationNeeded = !Objects.equals(oldType, folderType)  &&  ("jobfolder".equals(oldType) || "jobfolder".equals(folderType));
				if(fullInvalidationNeeded && !mJobBrowsingAllowed  &&  !node.equals(mRoot) ){
					fireTreeStructureChanged(node);
				} else {
			        nodeChanged(node);
		        }
		    }
		}
		
		return node;
	}
	
	// adds the folder node for url if missing; folderType == null means the plain "Folder" type
	void folderAdded(BG_TURL url, String folderType)
	{
		if(mContainerRoot!=null  &&  mRoot!=mContainerRoot){	// keep the cached container root in sync as well
			try{
				addFolderIfMissing(mContainerRoot, url, folderType);
			} catch(Exception e){ // swallow it
				e.printStackTrace();
			}
		}
		
		try{
			addFolderIfMissing(mRoot, url, folderType);
		} catch(Exception e){ // swallow it
			e.printStackTrace();
		}
	}
	
	/**
	 * Marks the nearest cached node, which may be an ancestor of url, as expanded and returns it.
	 * Returns null when url lies outside the root's branch.
	 */
	synchronized FS_TNode selectByURL2(BG_TURL url)
	{
		FS_TNode node = searchInNode(mRoot, url);
		if (node != null) {
			node.expand();
			return node;
		}
		return null;
	}
	
	synchronized void selectByURL(BG_TURL url)
	{
		FS_TNode node = searchInNode(mRoot, url);
		if (node != null) {
			node.expand();
		}
	}
	
	/**
	 * Quick invalidation with no tree, so no expansion state is saved or restored; only nodes
	 * already flagged as expanded are reloaded.
	 */
	public void refresh() {
		refresh(null, true);
	}

	/**
	 * Loads every path segment of each URL in the background. The call is dropped entirely while a
	 * worker is running.
	 */
	synchronized void refresh(JTree tree, List<BG_TURL> url)
	{
		if(mWorker==null  ||  mWorker.isDoneEdt()){	// do nothing if a worker thread is in a refreshing process
			if (tree != null) {
				saveExpansionState(tree);
			}

			fetchUrlParts(url, tree);
		}
	}


	/**
	 * A mode 4 root is not reloaded itself; each top-level child is invalidated and queued
	 * instead. The worker reloads only nodes flagged as expanded, which is why saveExpansionState
	 * must set those flags from the tree before the fetch.
	 */
	synchronized void refresh(JTree tree, boolean quick)
	{
		if(mWorker==null  ||  mWorker.isDoneEdt()){	// do nothing if a worker thread is in a refreshing process
			
			if (tree != null) {
				saveExpansionState(tree);
			}
	
			final List<FS_TNode> nodes = new ArrayList<FS_TNode>();
			if (mRoot.getRootMode() == 4) {
				for (FS_TNode node : mRoot.getChildren()) {
					if (quick) {
						node.invalidateQuick();
					} else {
						node.invalidate();
					}
					nodes.add(node);
				}
			} else {
				if (quick) {
					mRoot.invalidateQuick();
				} else {
					mRoot.invalidate();
				}
				nodes.add(mRoot);
			}

			fetchExpandedFolders(nodes, tree);
		}
	}

	synchronized void saveExpansionState(JTree tree)
	{
		saveExpansionState(tree, mRoot);
	}
	
	synchronized void restoreExpansionState(JTree tree)
	{
		restoreExpansionState(tree, mRoot);
	}

	/**
	 * Selection is restored from the tmpSelected flag set by saveExpansionState. Recursion enters
	 * expanded nodes only, so the subtree of a collapsed node is left untouched.
	 */
	synchronized void restoreExpansionState(JTree tree, FS_TNode node)
	{
		TreePath path = node.toTreePath();

		if (node.isTmpSelected()) {
			tree.addSelectionPath(path);
		}
		else{
			tree.removeSelectionPath(path);
		}

		if (node.isExpanded()) {
			tree.expandPath(path);
			if (node.getChildren() != null) {
				for (FS_TNode child : node.getChildren()) {
					restoreExpansionState(tree, child);
				}
			}
		} else {
			tree.collapsePath(node.toTreePath());
		}
	}

	/**
	 * Copies the tree's selection and expansion into node flags, recursing only below expanded
	 * paths; nodes under collapsed ones keep their earlier flags.
	 */
	synchronized void saveExpansionState(JTree tree, FS_TNode node)
	{
		TreePath path = node.toTreePath();
		
		if (tree.isPathSelected(path)){
			node.tmpSelect();
		}
		else{
			node.tmpDeselect();
		}

		if (tree.isExpanded(path)) {
			node.expand();
			if (node.getChildren() != null) {
				for (FS_TNode child : node.getChildren()) {
					saveExpansionState(tree, child);
				}
			}
		} else {
			node.collapse();
		}
	}
	
	/**
	 * Listeners are copied under the Vector's lock, so a listener may add or remove listeners
	 * during dispatch. Type 1 calls scrollPageFetching and type 2 scrollPageFetched; any other
	 * type is ignored. The last-added listener is called first.
	 */
	protected void fireScrollPageEvent(BG_TScrollPageEvent<FS_TNode> event)
	{
		BG_IScrollPageListener<FS_TNode>[] listeners;
		
		synchronized (mEventListenerList) {
			listeners = new BG_IScrollPageListener[mEventListenerList.size()];
			mEventListenerList.toArray(listeners);
		}

		for (int i = listeners.length -1; i >= 0; i--) {
			switch (event.getType()) {
			case 1:
				listeners[i].scrollPageFetching(event);
				break;
			case 2:
				listeners[i].scrollPageFetched(event);
				break;
			}
		}
	}

	/**
	 * True for leaves and for nodes whose type is "hidden".
	 */
	protected boolean filterNode(final FS_TNode nd){
		if(nd.isLeaf()){
			return true;
		}
		else{
			return "hidden".equals(nd.getType());
		}
	}
	
	/**
	 * The event is created lazily, so nothing is allocated when there are no listeners; the
	 * listener sits at the odd index of each pair.
	 */
	private void fireTreeStructureChanged(FS_TNode node)
	{
		Object[] listeners = mListeners.getListenerList();
		TreeModelEvent changeEvent = null;
		
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (changeEvent == null) {
				changeEvent = new TreeModelEvent(this, node.toTreePath());
			}
			((TreeModelListener)listeners[i + 1]).treeStructureChanged(changeEvent);
		}
	}

	/**
	 * A null node yields an event with a null path.
	 */
	private void fireTreeNodesChanged(FS_TNode node, int [] cIndexs, Object[] cChildren)
	{
		Object[] listeners = mListeners.getListenerList();
		TreeModelEvent changeEvent = null;

		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (changeEvent == null) {
				TreePath path = null;
				if (node != null) {
					path = node.toTreePath();
				}
				changeEvent = new TreeModelEvent(this, path, cIndexs, cChildren);
			}
			((TreeModelListener)listeners[i + 1]).treeNodesChanged(changeEvent);
		}
	}

	private void fireTreeNodesInserted(FS_TNode node, int [] cIndexs, Object[] cChildren)
	{
		Object[] listeners = mListeners.getListenerList();
		TreeModelEvent changeEvent = null;

		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (changeEvent == null) {
				changeEvent = new TreeModelEvent(this, node.toTreePath(), cIndexs, cChildren);
			}
			((TreeModelListener)listeners[i + 1]).treeNodesInserted(changeEvent);
		}
	}
	
	private void fireTreeNodesRemoved(FS_TNode node, int [] cIndexs, Object[] cChildren)
	{
		Object[] listeners = mListeners.getListenerList();
		TreeModelEvent changeEvent = null;
		
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (changeEvent == null) {
				changeEvent = new TreeModelEvent(this, node.toTreePath(), cIndexs, cChildren);
			}
			((TreeModelListener)listeners[i + 1]).treeNodesRemoved(changeEvent);
		}
	}
	
	/**
	 * For a child node, the event names the parent and the child's index. For the root, it carries
	 * the root's path with null indices, which TreeModelListener treats as the root itself having
	 * changed. Any other node without a parent fires nothing.
	 */
	private void nodeChanged(FS_TNode node)
	{
		requireEventDispatchThread();
		
		FS_TNode parent = node.getParent();
		int [] cIndexs = null;
		Object[] changedArray = null;
		if (parent != null) {
			cIndexs = new int[1];
			cIndexs[0] = getIndexOfChild(parent, node);
			changedArray = new Object[1];
			changedArray[0] = node;
			fireTreeNodesChanged(parent, cIndexs, changedArray);
		}
		else if (node == mRoot) { 
			fireTreeNodesChanged(node, cIndexs, changedArray);	
		}
	}

	/**
	 * addChildSorted returns the index where the node was placed; a negative result fires no
	 * insert event.
	 */
	private void nodeInserted(FS_TNode pnode, FS_TNode node)
	{
		requireEventDispatchThread();

		int insIdx = pnode.addChildSorted(node);
		int[] cIndexs = new int[1];
		cIndexs[0] = insIdx;
		Object[] insertedArray = new Object[1];
		insertedArray[0] = node;
		if(cIndexs[0] >= 0){
			fireTreeNodesInserted(pnode, cIndexs, insertedArray);	
		}
	}

	/**
	 * Works from the nearest cached ancestor, and only if that ancestor's children are loaded; if
	 * the folder itself is already cached, nothing happens. Only the direct child of that ancestor
	 * on the way to the folder is created. Example: with /a cached and /a/b missing, adding /a/b/c
	 * creates /a/b of type "Folder", which stays invalidated so c appears when b is loaded.
	 */
	private void addFolderIfMissing(FS_TNode rootNode, BG_TURL addedFolderURL, String folderType)
	{
		FS_TNode pnode = searchInNode(rootNode, addedFolderURL, true);	// nearest existing ancestor of the added folder

		if(pnode != null  &&  !pnode.isDirty()){	// no need to work with nodes whose children are not loaded
			final BG_TURL pURL = pnode.getURL();
			if(pURL != null && !pURL.equals(addedFolderURL)){
				BG_TFileInfo pInfo = pnode.getInfo();
				if(pInfo == null){
					Vector<FS_TNode> nd = new Vector<FS_TNode>(1);
					nd.addElement(pnode);
					pnode.setSizeUnfilledFlag();
					// If the parent's info is still null after this attempt, nothing is added.
					FS_TNode.checkForUnfilledSizeInfo(nd);	// try to get the BG_TFileInfo for the parent node
		
					pInfo = pnode.getInfo();
				}
				
				if(pInfo != null){
					BG_TURL addedURL = getChildUrl(pURL, addedFolderURL);
					if(addedURL != null){
						if(!isHiddenFolder(addedURL, pnode))
						{
							// Only the folder that was actually added gets folderType; an
							// intermediate folder gets the default type.
							final String type = addedURL.equals(addedFolderURL)? folderType : null;	// folderType applies to the added folder itself only; intermediate folders get the default type
							
					        // construct new (non-invalid) BG_TFileInfo...
					        final Date now = new Date();
					        // Starts from a clone of the parent's info, so any field not
					        // overwritten below is inherited from the parent.
					        BG_TFileInfo file = pInfo.clone();
					        file.SetURL(addedURL);
					        file.SetType((byte) 0);
					        file.SetCreationTime(now);
					        file.SetAccessTime(now);
					        file.SetModificationTime(now);
					        file.SetFileType(type!=null? type : "Folder");
					        file.SetSize(-1.0);	// mark the folder as of invalid size
					        
					        FS_TNode added = new FS_TNode(pnode, file);
					        added.setSizeUnfilledFlag();
					        added.invalidateQuick();
					        
					        // The container root is not displayed, so there it is inserted without
					        // notifying the view.
					        if(rootNode == mRoot){ 
								nodeInserted(pnode, added);	// within the model's own hierarchy the view must be notified of the insert
							}
							else{
								pnode.addChildSorted(added);
							}
						}
					}
				}
			}
		}
	}	

	/**
	 * mWorker is assigned before the fetching event fires, so isFetching already returns true
	 * inside listeners.
	 */
	private void fetchChildren(FS_TNode parent)
	{
		mWorker = new Worker(Worker.GET_CHILDREN, parent);

		if (!mEventListenerList.isEmpty()) {
			fireScrollPageEvent(new BG_TScrollPageEvent<FS_TNode>(this,
					1, parent, 0, -1, (List<FS_TNode>)null));
		}
		
		mWorker.execute();
	}
	
	/**
	 * The fetching event carries no parent, because the work may touch several nodes.
	 */
	private void fetchExpandedFolders(List<FS_TNode> nodes, JTree tree)
	{
		mWorker = new Worker(Worker.UPDATE_EXPANDED_FOLDERS, nodes, tree);

		if (!mEventListenerList.isEmpty()) {
			fireScrollPageEvent(new BG_TScrollPageEvent<FS_TNode>(this,
					1, null, 0, -1, (List<FS_TNode>)null));
		}
				
		
		mWorker.execute();
	}
	
	private void fetchUrlParts(List<BG_TURL> url, JTree tree)
	{
		mWorker = new Worker(Worker.UPDATE_URL_PARTS, mRoot, url, tree);

		if (!mEventListenerList.isEmpty()) {
			fireScrollPageEvent(new BG_TScrollPageEvent<FS_TNode>(this,
					1, null, 0, -1, (List<FS_TNode>)null));
		}
		
		mWorker.execute();
	}

	/**
	 * The finally block makes sure listeners get the fetched event even if updateChildren or a
	 * tree listener throws. The event carries the child count and the list.
	 */
	private void setChildren(FS_TNode parent, Vector<FS_TNode> children){
		requireEventDispatchThread();

		try{ 
			parent.updateChildren(children);
			fireTreeStructureChanged(parent);
			
		} finally{
			if (!mEventListenerList.isEmpty()) {
				fireScrollPageEvent(new BG_TScrollPageEvent<FS_TNode>(this, 2, parent, 0, children.size(), children));
			}
		}
	}

	/**
	 * A node that has never had a list gets an empty one, so its children read as empty rather
	 * than null; a list loaded earlier is kept. The fetched event carries the exception and a
	 * count of -1.
	 */
	private void setChildrenExceptionally(FS_TNode parent, Exception exception)
	{
		requireEventDispatchThread();

		try{
			if (parent.getChildren() == null)
			{
				parent.updateChildren(new Vector<FS_TNode>());
				fireTreeStructureChanged(parent);
			}
		} finally{
			if (!mEventListenerList.isEmpty()) {
				fireScrollPageEvent(new BG_TScrollPageEvent<FS_TNode>(this, 2, parent, 0, -1, exception));
			}
		}
	}

	/**
	 * A structure change makes JTree forget the expansion below each node, so the saved expansion
	 * and selection are reapplied afterwards.
	 */
	private void expandedFoldersFetched(List<FS_TNode> nodes, JTree tree)
	{
		requireEventDispatchThread();

		try {
			for (final FS_TNode node : nodes) {
				fireTreeStructureChanged(node);
			}

			if (tree != null) {
				restoreExpansionState(tree);
			}
		}
		finally {
			if (!mEventListenerList.isEmpty()) {
				fireScrollPageEvent(new BG_TScrollPageEvent<FS_TNode>(this,
						2, null, 0, -1, (List<FS_TNode>)null));
			}
		}
	}
	
	private void urlPartsFetched(FS_TNode node, List<BG_TURL> url, JTree tree)
	{
		requireEventDispatchThread();

		try {
			
			fireTreeStructureChanged(node);
			
			if (tree != null) {
				restoreExpansionState(tree);
			}

		}
		finally {
			if (!mEventListenerList.isEmpty()) {
				fireScrollPageEvent(new BG_TScrollPageEvent<FS_TNode>(this,
						2, null, 0, -1, (List<FS_TNode>)null));
			}
		}
	}

	/**
	 * Only warns and dumps the stack; the caller continues on whatever thread it is on.
	 */
	private static void requireEventDispatchThread()
	{
		if (!SwingUtilities.isEventDispatchThread()) {
			System.err.println("NOT THREAD-SAFE - call shoud be made from the event dispatcher thread");
			Thread.dumpStack();
		}
	}

	// returns the ancestor of url (or url itself) that is a direct child of parent, null if there is none
	private static BG_TURL getChildUrl(BG_TURL parent, BG_TURL url)
	{
		// Walks up from url until the parent of the current URL equals parent. Example: parent /a
		// and url /a/b/c give /a/b. Any exception thrown during the walk yields null.
		try {
			BG_TURL tmp = url;
			while (true) {
				BG_TURL next = tmp.Parent();
				if (next.equals(parent)) {
					return tmp;
				}
				tmp = next;
			}
		} catch (Exception e) {
			return null;
		}
	}

	private static FS_TNode searchInNode(FS_TNode parent, BG_TURL url){
		return searchInNode(parent, url, true);
	}
	
	// nearest == true: if the exact node is not cached, return its nearest cached ancestor instead of null
	private static FS_TNode searchInNode(FS_TNode parent, BG_TURL url, boolean nearest)
	{
		if(parent==null){
			return null;
		}
		if(url == null){
			return null;
		}
	
		BG_TURL purl = parent.getURL();
		if(purl != null  &&  purl.equals(url)){
			return parent;
		}
		else if(purl!=null  &&  !purl.IsAncestorOf(url)){	// whether the branch rooted at a parent node can contain the searched url?
			return null;
		}
		
		FS_TNode tmp = parent;

		purl = tmp.getURL();
		byte pchildMode = tmp.getRootMode();
		if(purl == null  &&  pchildMode == 4){	// root without URL - continue in the matching top level child
			Vector<FS_TNode> nodes = tmp.getChildren();
			if(nodes != null){
				for(FS_TNode pcand : nodes){
					BG_TURL curl = pcand.getURL();
					if(curl != null  &&  curl.equals(url)){
						return pcand;
					}
					else if(curl!=null  &&  curl.IsAncestorOf(url)){	// whether the branch rooted at a candidate parent node can contain the searched url?
						tmp = pcand;
						purl = tmp.getURL();
						break;	// stop further scan for parent candidates...
					}
				}				
			}
			
			// No top-level child equals or contains url.
			if(purl == null){
				return null;
			}
		}
		
		
		List<BG_TURL> path = new ArrayList<BG_TURL>();
		// If Parent() throws before reaching purl, the path collected so far is used.
		try {
			BG_TURL next = url; 
			do{
				path.add(0, next);
				next = next.Parent();
			}
			while( !next.equals(purl) );
		} catch (Exception e) {
		}
		
		FS_TNode target;
		for(BG_TURL u : path){
			target = tmp.findChild(u);	// "findChild" scans the whole cached hierarchy
			if (target == null) {
				return nearest?  tmp  :  null;
			}
			tmp = target;
		}		
		
		
		return tmp;
	}
	
	/**
	 * Runs one of three commands: doInBackground runs off the event dispatch thread and done() on
	 * it. GET_CHILDREN only loads the list and leaves applying it to done(). The other two
	 * commands call updateChildren directly in the background and use done() only to fire events
	 * and restore expansion. The model checks mDoneEdt rather than isDone(), so no new worker
	 * starts until the previous done() has run.
	 */
	private class Worker extends SwingWorker<Vector<FS_TNode>, Void>
	{
		private static final int GET_CHILDREN = 0;
		private static final int UPDATE_EXPANDED_FOLDERS = 1;
		private static final int UPDATE_URL_PARTS = 2;

		private int mCommand;
		private FS_TNode mParent;
		private List<FS_TNode> mNodes;
		private List<BG_TURL> mUrls;
		private JTree mTree;
		private boolean mDoneEdt = false;
		
		public Worker(int comand, FS_TNode parent) {
			mCommand = comand;
			mParent = parent;
		}
	
		public Worker(int comand, List<FS_TNode> nodes, JTree tree) {
			mCommand = comand;			
			mNodes = nodes;
			mTree = tree;
		}

		public Worker(int comand, FS_TNode parent, List<BG_TURL> url, JTree tree) {
			mCommand = comand;			
			mParent = parent;
			mUrls = url;
			mTree = tree;
		}
		
		public boolean isDoneEdt() {
			return mDoneEdt;
		}

		/**
		 * Only nodes flagged as expanded are reloaded. The two update commands return null because
		 * their results are already stored in the nodes.
		 */
		protected Vector<FS_TNode> doInBackground() throws Exception 
		{
			switch (mCommand) {
				case GET_CHILDREN:
					return getChildren(mParent);
				case UPDATE_EXPANDED_FOLDERS:
					for (FS_TNode node : mNodes) {
						if (node.isExpanded()) {
							updateNodeAndExpandedChildren(node);
						}
					}
					return null;
				case UPDATE_URL_PARTS:
					fetchUrlParts(mParent, mUrls);
					return null;
				default:
					throw new IllegalStateException("Unknown command: " + mCommand);
			}
		}
		
		/**
		 * The mDoneEdt check makes the body run at most once. A cancellation, an interruption or
		 * an exception from get() still reaches setChildrenExceptionally, so listeners always
		 * receive the fetched event.
		 */
		protected void done() {
			if (mDoneEdt) {
				return;
			}
			mDoneEdt = true;
			
			switch (mCommand) {
			case GET_CHILDREN:
				Vector<FS_TNode> value;
				try 
				{
					value = get();
					setChildren(mParent, value);
				} 
				catch (CancellationException e) 
				{
					setChildrenExceptionally(mParent, e);
				}
				catch (InterruptedException e) 
				{
					setChildrenExceptionally(mParent, e);
                } 
				catch (Exception e) 
				{
					e.printStackTrace();
					setChildrenExceptionally(mParent, e);
				}
				
				break;
			case UPDATE_EXPANDED_FOLDERS:
				expandedFoldersFetched(mNodes, mTree);
				break;
			case UPDATE_URL_PARTS:
				urlPartsFetched(mParent, mUrls, mTree);
				break;
			default:
				throw new IllegalStateException("Unknown command: " + mCommand);
			}
		}
		
		private void fetchUrlParts(FS_TNode parent, List<BG_TURL> url)
		{
			for (BG_TURL u : url) {
				fetchUrlPart(parent, u);
			}
		}
		
		/**
		 * Follows the same path as searchInNode, but a missing level is loaded synchronously and
		 * stored with updateChildren before the lookup is retried. It returns the deepest node
		 * reached. Because getChildren returns the cached list of a node that is not dirty, such a
		 * node lacking the next segment ends the descent there.
		 */
		private FS_TNode fetchUrlPart(FS_TNode parent, BG_TURL url)
		{
			if(parent == null){
				return null;
			}
			if(url == null){
				return null;
			}
		
			BG_TURL purl = parent.getURL();
			if(purl != null  &&  purl.equals(url)){
				return parent;
			}
			else if(purl!=null  &&  !purl.IsAncestorOf(url)){	// whether the branch rooted at a parent node can contain the searched url?
				return null;
			}

			FS_TNode tmp = parent;
			
			purl = tmp.getURL();
			byte pchildMode = tmp.getRootMode();
			if(purl == null  &&  pchildMode == 4){	// root without URL - continue in the matching top level child
				for(FS_TNode pcand : tmp.getChildren()){
					BG_TURL curl = pcand.getURL();
					if(curl != null  &&  curl.equals(url)){
						return pcand;
					}
					else if(curl!=null  &&  curl.IsAncestorOf(url)){	// whether the branch rooted at a candidate parent node can contain the searched url?
						tmp = pcand;
						purl = tmp.getURL();
						break;
					}
				}
				if(purl == null){
					return null;
				}
			}

			
			List<BG_TURL> path = new ArrayList<BG_TURL>();
			try {
				BG_TURL next = url; 
				do{
					path.add(0, next);
					next = next.Parent();
				}
				while( !next.equals(purl) );
			} catch (Exception e) {
			}
			
			FS_TNode target;
			Vector<FS_TNode> children = null;
			for(BG_TURL u : path){
				// A non-root jobfolder stops the descent when job browsing is off, so its contents
				// are never loaded.
				if(!mJobBrowsingAllowed && "jobfolder".equals(tmp.getType()) && !tmp.equals(mRoot) ){ // stop loading the rest of the path if it goes into a hidden node
					return tmp;
				}
				target = tmp.findChild(u);
				if (target == null) {
					children = getChildren(tmp);
					tmp.updateChildren(children);
					target = tmp.findChild(u);
				}
				if (target == null) {
					return tmp;
				}
				tmp = target;
			}	
			
			return tmp;
		}

		/**
		 * Reloads depth-first, descending into children that report expanded after the update. An
		 * exception is printed and skips the rest of this subtree only; the caller's loop
		 * continues with the remaining nodes.
		 */
		private void updateNodeAndExpandedChildren(FS_TNode node)
		{
			try {
				Vector<FS_TNode> children = getChildren(node);
				node.updateChildren(children);
			
				for (final FS_TNode child : children) {
					if (child.isExpanded()) {
						updateNodeAndExpandedChildren(child);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

        /**
         * A node that is not dirty returns its cached list without any server call. For a dirty
         * node, a node without a URL lists containers (except in modes 3 and 4, which produce an
         * empty list), and a node with a URL lists its entries through the file server. On failure
         * the node is marked inaccessible, a warning is queued, and an empty vector is returned.
         */
        private Vector<FS_TNode> getChildren(final FS_TNode fileNode){
        	Vector<FS_TNode> result = null;

        	if(!fileNode.isDirty()){
        		return fileNode.getChildren();
        	}
        	
        	BG_TURL fnURL = fileNode.getURL();
        	boolean posted = false;
        	try{
            	if (fnURL == null) {
            		if(mRootMode != 3  &&  mRootMode != 4){
            			Boolean useResourceContainer = fileNode.unloadGetQuick();
            			if(mRootMode == 2){
            				throw new RuntimeException("ImportContainers are not supported");
            			}
            			result = containerInfosToNodes(fileNode, getContainers(useResourceContainer));
            		}
            	}
            	else{
            		// Both "*" arguments are passed as given, together with the model's child
            		// fetch mode.
            		BG_TList<BG_TFileInfo> nodes = FS_TNode.sFS.Children(fnURL, "*", "*", false, mChildFetchMode);
            		result = fileInfosToNodes(fileNode, nodes);
            	}
            		
            	// Reached only when the listing did not throw.
            	fileNode.setAccessible(true);	// no access problems - we proved that by successful children's collecting...
        	}
        	catch(Exception ee){
        		// no need to do it again each time -> we'll do the same thing next time when children is requested
        		fileNode.setAccessible(false);
        		final BG_TURL url = fnURL;
        		if(url != null){
        			fileNode.validate();
        		}
        		
        		ee.printStackTrace();
        		
        		// Matching is a case-insensitive substring test, and the first match wins, so
        		// order matters. Example: "Logon failure: account locked out" contains "account"
        		// and "locked out" and gets ACCOUNT_LOCKED_OUT, because that test comes before
        		// "logon failure".
        		if(ee instanceof FS_TProxy.BG_ECouldNotGetFileInfo){
        			String msg = ((FS_TProxy.BG_ECouldNotGetFileInfo)ee).GetMessage();
        			if(msg!=null  &&  url!=null){
        				final String hdr = Loc.translate("applications.fileselector.warn.msg.GET_CHILDREN_FAILED");
        				final String info;
        				if(msg.toLowerCase().contains("access is denied")){
        					info = Loc.translate("applications.fileselector.warn.inf.ACCESS_DENIED", url.GetHost(), url.GetShareName() );
        				}
        				else if(msg.toLowerCase().contains("the network path was not found")){
        					info = Loc.translate("applications.fileselector.warn.inf.COULDNT_FIND", url.toString2(), url.GetHost() );
        				}
        				else if(msg.toLowerCase().contains("account currently disabled")){
        					info = Loc.translate("applications.fileselector.warn.inf.ACCOUNT_DISABLED", url.GetHost() );
        				}
        				else if(msg.toLowerCase().contains("the user's password must be changed before logging on the first time")){
        					info = Loc.translate("applications.fileselector.warn.inf.CHANGE_PWD", url.GetHost() );
        				}
        				else if(msg.toLowerCase().contains("account") 
        						&& msg.toLowerCase().contains("expired")){
        					info = Loc.translate("applications.fileselector.warn.inf.ACCOUNT_EXPIRED", url.GetHost() );
        				}
        				else if(msg.toLowerCase().contains("account") 
        						&& msg.toLowerCase().contains("locked out")){
        					info = Loc.translate("applications.fileselector.warn.inf.ACCOUNT_LOCKED_OUT", url.GetHost() );
        				}
        				else if(msg.toLowerCase().contains("logon failure") ){
        					info = Loc.translate("applications.fileselector.warn.inf.LOGON_FAILURE", url.toString2(), ((FS_TProxy.BG_ECouldNotGetFileInfo)ee).GetMessage() );
        				}
        				else if(msg.toLowerCase().contains("the network name cannot be found")){
        					info = Loc.translate("applications.fileselector.warn.inf.COULDNT_FIND_SHARE", url.GetShareName(), url.GetHost() );
        				}
        				else{
        					info = null;
        				}
        				
        				if(info != null){
        					// getChildren runs on the worker thread, so the dialog is posted to
        					// the event dispatch thread.
        					SwingUtilities.invokeLater(new Runnable() {
        						public void run() {
        							Msg.warn(null, hdr, info, new HelpActionHandler());
        						}
        					});
        					
        					// posted suppresses the generic warning below.
        					posted = true;
        				}
        			}
        		}
        		else if(ee instanceof FS_TProxy.BG_ENotADirectory){
        			String msg = ((FS_TProxy.BG_ENotADirectory)ee).GetMessage();
        			if(msg!=null  &&  url!=null){
        				if(msg.toLowerCase().contains("the system cannot find the path specified")){
        					// a missing path is not reported
        					posted = true;
        				}
        			}
        		}
        		
        		if(!posted){
        			// Prefers BG_EException's own message and falls back to toString(); the URL is
        			// appended when known.
        			String errdescr = ee.getMessage();	// receive the message of the caused exception
		        	if(ee instanceof BG_EException){
		        		errdescr = ((BG_EException)ee).GetMessage();
		        	}
		        	if(errdescr == null){
		        		errdescr = ee.toString();
		        	}
		        	
		        	if(url != null){
		        		errdescr += "(URL:" + url.toString2() + ")";
		        	}
		        	
	        		Msg.warning((Component) null, "applications.fileselector.warning.GetChildrenFailed",	errdescr, true);	// async variant
        		}
        		
	        	
	        } finally{
	        	// A null result becomes an empty vector, which covers modes 3 and 4 and every
	        	// failure.
	        	if(result == null){
	        		result = new Vector<FS_TNode>(1);
	        	}
	        }
	        	
	        return result;
	    }
	
	    /**
	     * Creates one child node per file info and sorts them with the parent's comparator.
	     */
	    private Vector<FS_TNode> fileInfosToNodes(FS_TNode pnode, BG_TList<BG_TFileInfo> fnodes) 
	    {
	        Vector<FS_TNode> children = new Vector<FS_TNode>(fnodes.size() + 1);
	        
	        synchronized(children){
	            for(Enumeration<BG_TFileInfo> e = fnodes.elements(); e.hasMoreElements() ; ){
	            	final BG_TFileInfo file = e.nextElement();
	            	FS_TNode tmp = new FS_TNode(pnode, file);
	            	children.addElement(tmp);
	            }
	            Collections.sort(children, pnode.getComparator());
	        }
	        
	        return children;
	    }

	    /**
	     * The "Name" and "URL" entries are cast directly to String and BG_TURL, so other value
	     * types throw ClassCastException.
	     */
	    private FS_TNode containerInfoToNode(final FS_TNode p_pnode, Hashtable<String, Object> contProps)
	    {
	    	final String name = (String)contProps.get("Name");
	    	final BG_TURL url  = (BG_TURL)contProps.get("URL");
	    	FS_TNode tmp = new FS_TNode(p_pnode, name, url);
	    	tmp.setIsContainer();
	    	tmp.setContainerInfo(contProps);
	    	return tmp;
	    }
	    
	    /**
	     * Creates one node per container entry; the map keys are not used, and the order comes
	     * only from the parent's comparator.
	     */
	    private Vector<FS_TNode> containerInfosToNodes(final FS_TNode p_pnode, Hashtable<String, Hashtable<String, Object>> contInfosList)
	    {
	    	Vector<FS_TNode> children = new Vector<FS_TNode>(contInfosList.size());
			for(Hashtable<String, Object> curJob : contInfosList.values() ){
				children.addElement(containerInfoToNode(p_pnode, curJob));
		  	}
			
			Collections.sort(children, p_pnode.getComparator());
			return children;
	    }
	    
		/**
		 * With false, the list comes from the container server proxy. With true, it comes from the
		 * CW_TContainerMonitor resource when a resource container instance exists, and otherwise
		 * from the proxy called with true.
		 */
		private Hashtable<String, Hashtable<String, Object>> getContainers(final boolean useResourceContainer) 
	    	throws Exception
	    {
			if(!useResourceContainer){
				return FS_TNode.sCSProxy.GetJobContainers(Boolean.valueOf(useResourceContainer));
			}
			else{
				final BG_IResourceContainer g_rc = BG_TResourceContainer.getInstance();
				if(g_rc == null){
					return FS_TNode.sCSProxy.GetJobContainers(Boolean.valueOf(useResourceContainer));
				}
				else{
					CW_TContainerMonitor sv = g_rc.getResource(CW_TContainerMonitor.class);
					return sv.getContainers();
				}			
	        }
	    }
	}
	
	/**
	 * Attached to every localized warning from getChildren; it opens the same "containeroffline"
	 * help topic whatever the error was.
	 */
	private static class HelpActionHandler implements ActionListener{
		public void actionPerformed(ActionEvent e) {
			BG_THelpManager.getInstance().openContextHelp("containeroffline");
		}
	}
}
