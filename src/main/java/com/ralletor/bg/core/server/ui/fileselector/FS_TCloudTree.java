/*
 * A Swing tree that shows the folders under one cloud folder, loading each folder's children in
 * pages from the cloud proxy and following cloud change events. CloudFoldersModel asks a
 * TreeDataProvider for pages: each page is a JSON search that keeps the parent's non-hidden folder
 * children, sorted by normalized name, and the rows still unloaded are placeholder nodes that
 * render as "loading". Callers set the root node id and root path, then call refresh(), which
 * installs a fresh provider so the root is rebuilt from those values. The model registers a broker
 * listener when it is built, and dispose() removes it. Broker events are filtered on the calling
 * thread, and the tree is changed later on the Swing event thread.
 */
package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TTree;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTreeCellRenderer;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollPageListener;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollTreeDataProvider;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollPage;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollPageEvent;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTreeModel;
import com.dorviza.server.cloud.map.clt.CM_TFolderEntry;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.awt.Component;
import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

public class FS_TCloudTree extends BG_TTree
{
	/**
	 * When true, the renderer gives the job icon to the node whose id equals mRootNodeId.
	 */
	private boolean mRootJobFolder;
	/**
	 * Cloud node id of the root folder; the provider has no root while this is null.
	 */
	private String mRootNodeId;
	/**
	 * Full path of the root folder, used to build the root node and to filter broker events; while
	 * null, every event is ignored.
	 */
	private String mRootPath;


	public FS_TCloudTree()
	{
		//To make the difference between focused selection and unfocused one more marked.
		putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
		mRootJobFolder = false;

		// Large-model mode suits this tree, whose rows are loaded lazily a page at a time.
		setLargeModel(true);

		setShowsRootHandles(true);

		// The page listener on the model shows a wait cursor on the tree while a page is being
		// fetched.
		CloudFoldersModel model = new CloudFoldersModel();
		model.addScrollPageListener(new ScrollPageHandler());
		setModel(model);
		// Set after the model: JTree() starts with a sample model of plain nodes, which this
		// renderer (FS_TCloudNode only) would be asked to size.
		setCellRenderer(new DefaultRenderer());
	}

	public void setRootJobFolder(boolean jobFolder)
	{
		mRootJobFolder = jobFolder;
	}

	public void setRootNodeId(String rootNodeId)
	{
		mRootNodeId = rootNodeId;
	}

	public String getRootNodeId()
	{
		return mRootNodeId;
	}


	public void setRootPath(String rootPath)
	{
		mRootPath = rootPath;
	}

	/**
	 * Never returns null: with no selection, getSelectionPaths gives null and the list stays
	 * empty.
	 */
	public List<FS_TCloudNode> getSelectedNodes()
	{
		List<FS_TCloudNode> result = new ArrayList<FS_TCloudNode>();
		TreePath[] paths = getSelectionPaths();
		if (paths != null)
			for (TreePath p : paths)
				result.add((FS_TCloudNode) p.getLastPathComponent());
		return result;
	}

	/**
	 * Returns the chain from the root down to the selected node, for example [root, a, b] when b
	 * is selected under a. Returns null if no path or more than one path is selected.
	 */
	public FS_TCloudNode[] getSelectedNodePath()
	{
		TreePath[] paths = getSelectionPaths();
		if (paths == null || paths.length != 1)
			return null;

		TreePath path = paths[0];
		FS_TCloudNode[] result = new FS_TCloudNode[path.getPathCount()];
		for (int i = 0; i < path.getPathCount(); ++i)
			result[i] = (FS_TCloudNode) path.getPathComponent(i); //those are always FS_TCloudNode

		return result;
	}

	/**
	 * The new provider drops the root cached by the old one, so a changed root id or path takes
	 * effect here. The selection is cleared because it refers to nodes from before the reload.
	 */
	public void refresh()
	{
		BG_TScrollTreeModel model = (BG_TScrollTreeModel) getModel();

		model.setScrollTreeDataProvider(new TreeDataProvider());
		model.refresh();

		clearSelection();
	}

	/**
	 * Removes the broker listener that the model registered; until this is called, the model keeps
	 * receiving cloud events.
	 */
	public void dispose()
	{
		CloudFoldersModel model = (CloudFoldersModel) getModel();
		model.dispose();
	}

	/**
	 * Lookup failures propagate, and getPage wraps them in a RuntimeException.
	 */
	private CM_TProxy getCloudProxy() throws Exception
	{
		return BG_TResourceContainer.getInstance().getResource(CM_TProxy.class);
	}

	private class ScrollPageHandler implements BG_IScrollPageListener<FS_TCloudNode>
	{
		@Override
		public void scrollPageFetching(BG_TScrollPageEvent<FS_TCloudNode> event)
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}

		@Override
		public void scrollPageFetched(BG_TScrollPageEvent<FS_TCloudNode> event)
		{
			// A null cursor makes the tree use its parent's cursor again.
			setCursor(null);
		}
	}

	private class TreeDataProvider implements BG_IScrollTreeDataProvider<FS_TCloudNode>
	{
		/**
		 * Built on first use and kept for the life of this provider instance.
		 */
		private FS_TCloudNode mRoot;

		@Override
		public FS_TCloudNode getRoot()
		{
			if (mRoot == null)
			{
				// Nothing is cached here, so a later call made after setRootNodeId can still build
				// the root.
				if (mRootNodeId == null)//You should setRootNodeId() before initializing here.
					return null;

				mRoot = FS_TCloudNode.valueOf(mRootNodeId, mRootPath);

			}
			return mRoot;
		}

		@Override
		public BG_TScrollPage<FS_TCloudNode> getPage(FS_TCloudNode parent, int from, int size)
		{
			// A parent with no node id cannot be queried: it gets an empty page with a total of 0,
			// and no request is made.
			if (parent.getFolderEntry().getNodeId() == null)
				return new BG_TScrollPage<FS_TCloudNode>(0, from, new ArrayList<FS_TCloudNode>());

			try
			{
				// A fixed sort keeps the from/size windows consistent between fetches, so
				// consecutive pages neither overlap nor skip entries.
				JsonArray sorts = Json.createArrayBuilder()
									  .add(Json.createObjectBuilder()
											   .add("name.norm", "asc"))
									  .build();




				String parentNodeId = parent.getFolderEntry().getNodeId();
				// All must clauses have to match: the parent id term, at least one of the two
				// should terms marking a folder, and no Hidden aspect.
				JsonObject query = Json.createObjectBuilder()
									   .add("bool",
											Json.createObjectBuilder()
												.add("must",
													 Json.createArrayBuilder()
														 .add(Json.createObjectBuilder()
																  .add("term",
																	   Json.createObjectBuilder()
																		   .add("parentNodeId", parentNodeId)))
														 .add(Json.createObjectBuilder()
																  .add("bool",
																	   Json.createObjectBuilder()
																		   .add("should",
																				Json.createArrayBuilder()
																					.add(Json.createObjectBuilder()
																							 .add("term",
																								  Json.createObjectBuilder()
																									  .add("ec_id@aspects", "Folder")))
																					.add(Json.createObjectBuilder()
																							 .add("term",
																								  Json.createObjectBuilder()
																									  .add("ec_s@type", "FOLDER"))))))
														 .add(Json.createObjectBuilder()
																  .add("bool",
																	   Json.createObjectBuilder()
																		   .add("must_not",
																				Json.createArrayBuilder()
																					.add(Json.createObjectBuilder()
																							 .add("term",
																								  Json.createObjectBuilder()
																									  .add("ec_id@aspects", "Hidden")))))))).build();

				// from and size select a window; for example, from 50 and size 25 request matches
				// 50 to 74.
				String queryString = Json.createObjectBuilder()
										 .add("from", from)
										 .add("size", size)
										 .add("query", query)
										 .add("sort", sorts)
										 .build()
										 .toString();


				List<CM_TFolderEntry> entries = new ArrayList<CM_TFolderEntry>();
				// The proxy fills the entries list, and the int it returns becomes the page total,
				// which gives the model the full child count.
				int total = getCloudProxy().ListFolderInCloud(entries, queryString);
				List<FS_TCloudNode> nodes = new ArrayList<FS_TCloudNode>(entries.size());
				for (int i = 0; i < entries.size(); ++i)
					nodes.add(new FS_TCloudNode(entries.get(i)));

				return new BG_TScrollPage<FS_TCloudNode>(total, from, nodes);
			}
			catch (Exception x)
			{
				// The provider method declares no checked exceptions, so failures are rethrown
				// unchecked.
				throw new RuntimeException(x);
			}
		} // get Page

		@Override
		public boolean isLeaf(FS_TCloudNode node)
		{
			return node.isLeaf();
		}

		/**
		 * Done after a page is fetched, for the other entries
		 */
		@Override
		public FS_TCloudNode createPlaceholderNode(FS_TCloudNode parent, int index)
		{
			// Parent and index are ignored: each placeholder is a blank node, recognized later
			// through isPlaceholder.
			return new FS_TCloudNode();
		}

		@Override
		public boolean isPlaceholderNode(FS_TCloudNode node)
		{
			return node.isPlaceholder();
		}
	}


	private class CloudFoldersModel extends BG_TScrollTreeModel<FS_TCloudNode>
	{
		/**
		 * Kept so that dispose removes the same instance that was registered.
		 */
		private EventBrokerHandler mEventBrokerHandler;
		public CloudFoldersModel()
		{
			setScrollTreeDataProvider(new TreeDataProvider());

			mEventBrokerHandler = new EventBrokerHandler();

			try
			{
				// A failure here is only printed; the tree still works but does not follow cloud
				// events.
				BG_TEBListener.GetInstance().AddEBListener(mEventBrokerHandler);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		public void dispose()
		{
			try
			{
				BG_TEBListener.GetInstance().RemoveEBListener(mEventBrokerHandler);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Returns the deepest node in the loaded tree whose full path contains the given path, or
		 * null if there is no root or the path lies outside it.
		 */
		private FS_TCloudNode getLastCachedNode(String path)
		{
			FS_TCloudNode currentNode = (FS_TCloudNode) getRoot();
			if (currentNode == null)
				return null;
			return getLastCachedNode(currentNode, path);
		}

		/**
		 * Searches children depth first and returns the first match. For example, with root /a and
		 * child /a/b, the path /a/b/c returns /a/b. A node without a folder entry or full path
		 * returns null.
		 */
		private FS_TCloudNode getLastCachedNode(FS_TCloudNode node, String path)
		{
			if (node == null)
				return null;

			CM_TFolderEntry cm_folder = node.getFolderEntry();
			if (cm_folder == null)
				return null;

			String folderPath = null;
			try
			{
				folderPath = cm_folder.getFullPath();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if (folderPath == null)
				return null;

			if (path.startsWith(folderPath) == false)
				return null;
			// Requires a separator boundary: /a/b does not contain /a/bc, because the next
			// character is c rather than a slash.
			if (path.length() > folderPath.length() && folderPath.endsWith("/") == false && path.charAt(folderPath.length()) != '/')
				return null;

			int count = getChildCount(node);
			for (int i = 0; i < count; i++)
			{
				FS_TCloudNode result = getLastCachedNode((FS_TCloudNode) getCachedChild(node, i), path);
				if (result != null)
					return result;
			}
			// No child contains the path, so this node is the deepest match.
			return node;
		}

		private class EventBrokerHandler implements EB_IHandler
		{
			@Override
			public void HandleEvent(final Hashtable<?, ?> parameters)
			{
				if ("CloudEvent".equals(parameters.get("Type")) == false)
					return;

				Object payloadType = parameters.get("payloadType");
				if ("ChildAdded".equals(payloadType))
				{
					final String path = (String) parameters.get("path");
					// Checked on the broker thread, so unrelated events never reach the Swing
					// queue.
					if (path == null || mRootPath == null || path.startsWith(mRootPath) == false)
						return;

					try
					{
						// Tree-model changes belong on the Swing event thread.
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								FS_TCloudNode candidateNode = getLastCachedNode(path);
								if (candidateNode != null)
								{
									String candidatePath = candidateNode.getFolderEntry().getPath();
									// The remainder after the candidate's path shows how deep the
									// event lies. For example, with candidate /r/a and event
									// /r/a/new, the remainder is /new and the index is 0, so the
									// candidate is refreshed; /r/a/x/new gives index 2 and is
									// ignored. An empty remainder gives -1.
									int index = path.substring(candidatePath.length()).lastIndexOf("/");
									if (index == 0 || index == -1)
										// is part of same folder. -1 if it lacks the intial slash? TODO: investigate
										refresh(candidateNode);
								} // else not matching
							}
						});
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else if ("Removed".equals(payloadType))
				{
					final String path = (String) parameters.get("path");
					if (path != null && mRootPath != null && path.startsWith(mRootPath))
						try
						{
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									FS_TCloudNode candidateNode = getLastCachedNode(path);
									if (candidateNode != null)
									{
										String candidatePath = candidateNode.getFolderEntry().getPath();
										// The same depth test as for ChildAdded; on a match, the
										// candidate node itself is removed from its parent.
										int index = path.substring(candidatePath.length()).lastIndexOf("/");
										if (index == 0 || index == -1)
											removeNodeFromParent(candidateNode);
									} // else not matching
								}
							});
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
				}
				else if ("ContentSet".equals(payloadType))
				{
					final String path = (String) parameters.get("path");
					if (path != null && mRootPath != null && path.startsWith(mRootPath))
						try
						{
							SwingUtilities.invokeLater(new Runnable()
							{
								@Override
								public void run()
								{
									// Only direct children of the root pass. For example, with
									// root /r, the path /r/f leaves /f (index 0), and the model is
									// refreshed; /r/f/g is ignored. This is the model's refresh(),
									// so the provider and selection stay as they are.
									String localPath = path.substring(mRootPath.length());
									if (localPath.lastIndexOf("/") == 0)
										refresh();
								}
							});
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
				}
			}
		}
	}

	private class DefaultRenderer extends BG_TDefaultTreeCellRenderer
	{
		@Override
		public Component getTreeCellRendererComponent(JTree tree,
													  Object value,
													  boolean sel,
													  boolean expanded,
													  boolean leaf,
													  int row,
													  boolean hasFocus)
		{
			// The superclass sets the selection colours and state; text and icon are then replaced
			// below.
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

			String text = "";
			BG_TImageIcon icon = null;

			// The later setText and setIcon will be done with these values
			FS_TCloudNode node = (FS_TCloudNode) value;
			if (node != null)
			{
				if (node.isPlaceholder())
				{
					text = Loc.translate("applications.message.LOADING");
					icon = BG_TImageIcon.LoadImageFor("Path_folder_in_cloud");
				}
				else
				{

					CM_TFolderEntry folder_entry = node.getFolderEntry();

					if (folder_entry != null)
					{
						// The job icon goes to the root id node when mRootJobFolder is set, and
						// also to any entry without an id when no root id has been set.
						if ((mRootJobFolder && (mRootNodeId != null && mRootNodeId.equals(folder_entry.getNodeId()))) || (mRootNodeId == null && folder_entry.getNodeId() == null))
							icon = BG_TImageIcon.LoadImageFor("Path_Job_in_cloud");
						else
							icon = BG_TImageIcon.LoadImageFor("Path_folder_in_cloud");
						text = folder_entry.getName();
					}
				}
			}

			setText(text);
			setIcon(icon);

			return this;
		}
	}

}
