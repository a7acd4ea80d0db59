/*
 * Builds a Swing tree model that groups plugin proxies under category nodes, plus one "smartview"
 * category of proxies that each pair a plugin with one favorite filter. setContext loads plugin
 * definitions from the config server, buckets them by category in mPluginProxies and collects
 * favorite filters into mSmartViewPluginProxies. setFilter, setContext, the smart-plugin add and
 * remove methods and filter-provider change events all end in update, which reconciles the visible
 * nodes with those lists and the current filter. mNodes maps each shown proxy to its node, so a
 * property change from a proxy refreshes only that node.
 */
package com.ralletor.bg.core.server.ui.pilot2;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_IFilterProvider;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class PL_TPluginTreeModel extends DefaultTreeModel {
	/**
	 * Keyed by category string; setContext empties these lists in place rather than removing the
	 * map entries.
	 */
	private Map<String, List<PL_IPluginProxy>> mPluginProxies = new HashMap<>();

	/**
	 * Re-sorted with SmartViewsComparator after every addition.
	 */
	private List<PL_TSmartPluginProxy> mSmartViewPluginProxies = new ArrayList<>();

	/**
	 * Order sets both the order of category nodes under the root and the category rank used by
	 * SmartViewsComparator; update appends any category it meets on a proxy that is not yet
	 * listed.
	 */
	private List<String> mCategories;
	private Map<String, DefaultMutableTreeNode> mCategoryNodes = new HashMap<>();
	/**
	 * Kept out of mCategoryNodes, so getCategoryNode("smartview") returns null and update handles
	 * this node in its own passes.
	 */
	private DefaultMutableTreeNode mSmartViewCategoryNode;
	/**
	 * Keyed by proxy (the node's user object) and only holds proxies that currently have a node in
	 * the tree.
	 */
	private Map<Object, DefaultMutableTreeNode> mNodes = new HashMap<>();

	private BG_IFilter<PL_IPluginProxy> mFilter;
	private PluginBadgeContentChangedHandler iPluginBadgeContentChangedHandler;

	public PL_TPluginTreeModel() {
		super(null);

		mCategories = new ArrayList<>();
		mCategories.add("view");
		mCategories.add("cp");
		// When "sad" is absent, every later category moves up one index, which shifts the ranks
		// SmartViewsComparator compares.
		if (BG_TPerm.AllowClassic())
			mCategories.add("sad");
		mCategories.add("cdi");
		mCategories.add("tab");
		mCategories.add("cloud");
		mCategories.add("smartview");
		mCategories.add("tool");
		mCategories.add("accounts");

		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Root", true);
		for (String category : mCategories) {
			// Every category node is created and attached up front, even with no plugins; update
			// detaches the empty ones.
			DefaultMutableTreeNode categoryNode = new DefaultMutableTreeNode(Loc.translate("pilot2.category." + category), true);
			if ("smartview".equals(category)) {
				mSmartViewCategoryNode = categoryNode;
			} else {
				mCategoryNodes.put(category, categoryNode);
			}
			rootNode.add(categoryNode);
		}
		setRoot(rootNode);

		iPluginBadgeContentChangedHandler = new PluginBadgeContentChangedHandler();
	}

	public void setFilter(BG_IFilter<PL_IPluginProxy> pFilter) {
		mFilter = pFilter;
		update();
	}

	/**
	 * Only the per-category lists are emptied here; smart proxies already in
	 * mSmartViewPluginProxies stay and new favorites are appended to them.
	 */
	public void setContext(PL_TFrameContext ctxt, PL_IPluginHandler pluginHandler) {
		for (List<PL_IPluginProxy> proxies : mPluginProxies.values()) {
			proxies.clear();
		}

		BG_TTree pluginTree = null;
		try {
			// A value that is not a BG_TTree is reported and leaves pluginTree null, so nothing
			// loads but update still runs; an exception instead returns before update.
			Object pluginObjects = ctxt.GetProxyProvider().GetConfigServerProxy().Get(pluginHandler.getCFSKey());
			if (pluginObjects instanceof BG_TTree) {
				pluginTree = (BG_TTree) pluginObjects;
			} else {
				Msg.error(null, Loc.translate("pilot.message.EXC_PLUGINKEY", pluginHandler.getCFSKey(), pluginObjects == null ? "null" : pluginObjects), new Object[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Msg.error(null, Loc.translate("p.err.CFS", e.getLocalizedMessage()), e);
			return;
		}

		if (pluginTree != null) {
			pluginHandler.retrieveGlobalPluginSettings(PL_TFrameContext.GetUser().GetUserId());

			// Arrays.asList is fixed-size but allows in-place sorting; for keys "Zeta" and "alpha"
			// the order becomes alpha, Zeta, which is then the order inside each category.
			List<String> childrenList = Arrays.asList(pluginTree.GetChildrenList());
			Collections.sort(childrenList, String.CASE_INSENSITIVE_ORDER);

			for (String key : childrenList) {
				Object data = pluginTree.GetChild(key);
				if (data instanceof BG_TTree) {
					try {
						BG_TTree pluginData = (BG_TTree) data;

						// Set default category
						if (pluginData.GetDataOfChild("category") == null) {
							// The default is written into the plugin data before the proxy is
							// built from it, so the proxy and the bucket below both see "view".
							pluginData.Add("category", new BG_TTree("view"));
						}

						PL_TPluginProxy proxy = new PL_TPluginProxy(ctxt, pluginData);

						String category = (String) pluginData.GetDataOfChild("category");
						List<PL_IPluginProxy> proxies = mPluginProxies.get(category);
						if (proxies == null) {
							proxies = new ArrayList<PL_IPluginProxy>();
							mPluginProxies.put(category, proxies);
						}
						proxies.add(proxy);

						if (proxy.getFilterProvider() != null) {
							// Each provider gets its own handler, and its change events rebuild
							// the smart views for that provider.
							proxy.getFilterProvider().addChangeListener(new FilterProviderChangeHandler());
							Hashtable<String, PL_TFilter> filters = proxy.getFilterProvider().getFilters();
							if (filters != null) {
								for (PL_TFilter filter : filters.values()) {
									if (filter.isFavorite()) {
										// Each favorite filter becomes its own smart-view entry,
										// named after the filter.
										mSmartViewPluginProxies.add(new PL_TSmartPluginProxy(proxy, filter.getName(), filter));
									}
								}
							}
						}
					} catch (Exception e) {
						// A plugin whose setup throws is skipped, and the remaining keys are still
						// processed.
						e.printStackTrace();
					}
				} else {
					Msg.error(null, Loc.translate("cfsedt.message.EXC_PLUGIN_UNEXPVAL", key, data == null ? "null" : data), new Object[0]);
				}
			}
		}

		Collections.sort(mSmartViewPluginProxies, new SmartViewsComparator());

		update();
	}

	public void setPreferences(Hashtable<String, Object> pPreferences) {
		for (List<PL_IPluginProxy> proxies : mPluginProxies.values()) {
			for (PL_IPluginProxy proxy : proxies) {
				proxy.setPreferences(pPreferences);
			}
		}
	}

	/**
	 * Only loaded proxies are asked; entries are keyed by the plugin's implementation class name,
	 * so two proxies with the same plugin class share one entry and the last one visited wins.
	 */
	public Hashtable<String, Object> getPreferences() {
		Hashtable<String, Object> preferences = new Hashtable<>();

		for (List<PL_IPluginProxy> proxies : mPluginProxies.values()) {
			for (PL_IPluginProxy proxy : proxies) {
				if (proxy.isLoaded()) {
					PL_IPlugin plugin = proxy.getPlugin();
					Object pluginPreferences = plugin.GetUserPreferences();
					if (pluginPreferences != null) {
						preferences.put(plugin.getClass().getName(), pluginPreferences);
					}
				}
			}
		}

		return preferences;
	}

	public List<String> getCategories() {
		return mCategories;
	}

	public TreeNode getCategoryNode(String category) {
		return mCategoryNodes.get(category);
	}

	public TreeNode getSmartViewsNode() {
		return mSmartViewCategoryNode;
	}

	public void addSmartPlugin(PL_TSmartPluginProxy pPluginProxy) {
		mSmartViewPluginProxies.add(pPluginProxy);

		Collections.sort(mSmartViewPluginProxies, new SmartViewsComparator());

		update();
	}

	/**
	 * Searches the nodes in the tree, not the lists, so a plugin hidden by the filter yields null.
	 * With a search name it matches class and name in the smart views first, then falls back to
	 * the first regular node of that class; HashMap order decides which category is searched
	 * first.
	 */
	public DefaultMutableTreeNode getNodeForPlugin(String pClassName, String pSearchName) {
		if (pSearchName != null) {
			for (int i = 0; i < mSmartViewCategoryNode.getChildCount(); ++i) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) mSmartViewCategoryNode.getChildAt(i);

				PL_IPluginProxy proxy = (PL_IPluginProxy) node.getUserObject();

				if (proxy.getClassName().equals(pClassName) && pSearchName.equals(proxy.getName())) {
					return node;
				}
			}
		}

		for (DefaultMutableTreeNode categoryNode : mCategoryNodes.values()) {
			for (int i = 0; i < categoryNode.getChildCount(); ++i) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) categoryNode.getChildAt(i);

				PL_IPluginProxy proxy = (PL_IPluginProxy) node.getUserObject();

				if (proxy.getClassName().equals(pClassName)) {
					return node;
				}
			}
		}

		return null;
	}

	public void removeSmartPlugin(PL_TSmartPluginProxy pPluginProxy) {
		mSmartViewPluginProxies.remove(pPluginProxy);

		update();
	}

	/**
	 * Searches the lists, so the filter does not matter; unlike getNodeForPlugin, a non-null
	 * search name only looks at smart proxies and returns null without falling back.
	 */
	public PL_IPluginProxy getPluginProxy(String pClassName, String pSearchName) {
		if (pSearchName != null) {
			for (PL_TSmartPluginProxy proxy : mSmartViewPluginProxies) {
				if (proxy.getClassName().equals(pClassName) && pSearchName.equals(proxy.getName())) {
					return proxy;
				}
			}
			return null;
		}

		for (List<PL_IPluginProxy> proxies : mPluginProxies.values()) {
			for (PL_IPluginProxy proxy : proxies) {
				if (proxy.getClassName().equals(pClassName)) {
					return proxy;
				}
			}
		}

		return null;
	}

	public void dispose() {
		for (List<PL_IPluginProxy> proxies : mPluginProxies.values()) {
			for (PL_IPluginProxy proxy : proxies) {
				proxy.dispose();
			}
		}
		for (PL_IPluginProxy proxy : mSmartViewPluginProxies) {
			proxy.dispose();
		}
	}
	
	/**
	 * Runs five passes: drop filtered-out regular nodes, drop filtered-out or no longer listed
	 * smart nodes, insert missing nodes in list order, detach empty categories, then reattach
	 * non-empty ones in mCategories order. The removal loops advance the index only when a node
	 * stays, because removing a child shifts the later ones left.
	 */
	private void update() {
		for (DefaultMutableTreeNode categoryNode : mCategoryNodes.values()) {
			int iCurPos = 0;
			while (iCurPos < categoryNode.getChildCount()) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) categoryNode.getChildAt(iCurPos);
				PL_IPluginProxy proxy = (PL_IPluginProxy) node.getUserObject();

				if (mFilter == null || mFilter.include(proxy)) {
					++iCurPos;
				} else {
					proxy.removePropertyChangeListener(iPluginBadgeContentChangedHandler);
					mNodes.remove(node.getUserObject());
					removeNodeFromParent(node);
				}
			}
		}

		int iCurPos = 0;
		while(iCurPos < mSmartViewCategoryNode.getChildCount()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) mSmartViewCategoryNode.getChildAt(iCurPos);
			PL_IPluginProxy proxy = (PL_IPluginProxy) node.getUserObject();

			if (mFilter == null || mFilter.include(proxy)) {
				if (mSmartViewPluginProxies.contains(proxy)) {
					++iCurPos;
				} else {
					proxy.removePropertyChangeListener(iPluginBadgeContentChangedHandler);
					mNodes.remove(node.getUserObject());
					removeNodeFromParent(node);
				}
			} else {
				proxy.removePropertyChangeListener(iPluginBadgeContentChangedHandler);
				mNodes.remove(node.getUserObject());
				removeNodeFromParent(node);
			}
		}

		// Walks each list alongside its category's children with a cursor. For children [A, C] and
		// list [A, B, C], A matches at 0, B differs from C so it is inserted at 1, and C then
		// matches at 2; an excluded proxy is neither inserted nor advances the cursor.
		for (List<PL_IPluginProxy> proxies : mPluginProxies.values()) {
			int iCurPos2 = 0;
			for (PL_IPluginProxy proxy : proxies) {
				DefaultMutableTreeNode categoryNode = mCategoryNodes.get(proxy.getCategory());
				// A category missing from the map gets a new node and is appended to mCategories,
				// so it is placed after the ones already listed.
				if (categoryNode == null) {
					categoryNode = new DefaultMutableTreeNode(Loc.translate("pilot2.category." + proxy.getCategory()), true);
					mCategoryNodes.put(proxy.getCategory(), categoryNode);
					mCategories.add(proxy.getCategory());
				}

				DefaultMutableTreeNode node = null;
				if (categoryNode.getChildCount() > iCurPos2) {
					node = (DefaultMutableTreeNode) categoryNode.getChildAt(iCurPos2);
				}

				// Compares by identity, so a new proxy object for the same plugin always gets a
				// fresh node.
				if (node == null || node.getUserObject() != proxy) {
					if (mFilter == null || mFilter.include(proxy)) {
						node = new DefaultMutableTreeNode(proxy);
						insertNodeInto(node, categoryNode, iCurPos2++);

						// The listener is added only when a node is inserted and removed when its
						// node is removed, keeping one registration per shown node.
						proxy.addPropertyChangeListener(iPluginBadgeContentChangedHandler);

						mNodes.put(proxy, node);
					}
				} else {
					++iCurPos2;
				}
			}
		}

		int iCurPos2 = 0;
		for (PL_IPluginProxy proxy : mSmartViewPluginProxies) {
			DefaultMutableTreeNode node = null;
			if (mSmartViewCategoryNode.getChildCount() > iCurPos2) {
				node = (DefaultMutableTreeNode) mSmartViewCategoryNode.getChildAt(iCurPos2);
			}

			if (node == null || node.getUserObject() != proxy) {
				if (mFilter == null || mFilter.include(proxy)) {
					node = new DefaultMutableTreeNode(proxy);
					insertNodeInto(node, mSmartViewCategoryNode, iCurPos2++);

					proxy.addPropertyChangeListener(iPluginBadgeContentChangedHandler);

					mNodes.put(proxy, node);
				}
			} else {
				++iCurPos2;
			}
		}

		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) getRoot();

		// Empty category nodes are detached from the root but stay in the map, so they can be
		// reattached later.
		for(DefaultMutableTreeNode categoryNode : mCategoryNodes.values()) {
			if (categoryNode.getChildCount() == 0) {
				if (rootNode.isNodeChild(categoryNode)) {
					removeNodeFromParent(categoryNode);
				}
			}
		}
		if (mSmartViewCategoryNode.getChildCount() == 0) {
			if (rootNode.isNodeChild(mSmartViewCategoryNode)) {
				removeNodeFromParent(mSmartViewCategoryNode);
			}
		}

		// iCategory counts the categories already shown, so a returning category is inserted after
		// the shown ones that precede it in mCategories; with view and tool shown, cp regaining
		// children goes in at index 1.
		int iCategory = 0;
		for (String category : mCategories) {
			DefaultMutableTreeNode node = null;
			if ("smartview".equals(category))
				node = mSmartViewCategoryNode;
			else
				node = mCategoryNodes.get(category);

			if (node.getChildCount() > 0) {
				if (!rootNode.isNodeChild(node)) {
					insertNodeInto(node, rootNode, iCategory);
				}
				++iCategory;
			}
		}
	}
	
	/**
	 * Orders entries of the same plugin class by case-insensitive name. Different classes are
	 * ordered by the index of their delegate's category in mCategories, then by which class comes
	 * first in that category's list; a category not in mCategories has index -1 and sorts first,
	 * and if neither class is in the list the result is 0.
	 */
	private class SmartViewsComparator implements Comparator<PL_TSmartPluginProxy> {
		@Override
		public int compare(PL_TSmartPluginProxy pO1, PL_TSmartPluginProxy pO2) {
			String className1 = pO1.getClassName();
			String className2 = pO2.getClassName();

			if (className1.equals(className2)) {
				return pO1.getName().compareToIgnoreCase(pO2.getName());
			} else {
				// The delegate's category is used because a smart proxy's own category is always
				// "smartview".
				String category1 = pO1.getDelegate().getCategory();
				String category2 = pO2.getDelegate().getCategory();

				int i1 = mCategories.indexOf(category1);
				int i2 = mCategories.indexOf(category2);

				if (i1 != i2) {
					return i1 < i2 ? -1 : 1;
				} else {
					List<PL_IPluginProxy> pluginProxies = mPluginProxies.get(category1);
					if (pluginProxies == null) {
						return 0;
					}

					for (PL_IPluginProxy proxy : pluginProxies) {
						String className3 = proxy.getClassName();
						if (className3.equals(className1))
							return -1;
						if (className3.equals(className2))
							return 1;
					}
				}
				
				return 0;
			}
		}
	}

	/**
	 * One instance serves every node; events from proxies that have no node are ignored, and
	 * nodeChanged repaints only the matching node.
	 */
	private class PluginBadgeContentChangedHandler implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent pEvent2) {
			Object source = pEvent2.getSource();
			DefaultMutableTreeNode node = mNodes.get(source);
			if (node != null) {
				nodeChanged(node);
			}
		}
	}

	private class FilterProviderChangeHandler implements ChangeListener {
		@Override
        public void stateChanged(ChangeEvent pChangeEvent) {
	        filterProviderChanged((PL_IFilterProvider) pChangeEvent.getSource());
        }

		/**
		 * Collects the IDs of the provider's current favorite filters. Smart entries tied to this
		 * provider's key are dropped if their filter is no longer a favorite, otherwise given the
		 * refreshed filter object. Favorites left unmatched get new smart entries wrapping the
		 * regular proxy that uses this provider.
		 */
		private void filterProviderChanged(PL_IFilterProvider pFilterProvider) {
			PL_IPluginProxy proxy = null;
			
			Hashtable<String, PL_TFilter> filters = pFilterProvider.getFilters();
			
			HashSet<String> filterIds = new HashSet<>();
			for (PL_TFilter filter : filters.values()) {
				if (filter.isFavorite()) {
					filterIds.add(filter.getID());
				}
			}
			
			String key = pFilterProvider.getKey();

			Iterator<PL_TSmartPluginProxy> iterator;

			HashSet<String> handledFilters = new HashSet<>();
			iterator = mSmartViewPluginProxies.iterator();
			while (iterator.hasNext()) {
				PL_IPluginProxy smartPluginProxy = iterator.next();
				if ("smartview".equals(smartPluginProxy.getCategory())) {
					if (key.equals(smartPluginProxy.getFilterProvider().getKey())) {
						// Filters are matched by ID, so a favorite that is renamed keeps its
						// existing entry.
						if (!filterIds.contains(smartPluginProxy.getImplicitFilter().getID())) {
							iterator.remove();
						} else {
							((PL_TSmartPluginProxy) smartPluginProxy).setImplicitFilter(filters.get(smartPluginProxy.getImplicitFilter().getID()));
						}
						handledFilters.add(smartPluginProxy.getImplicitFilter().getID());
					}
				}
			}

			for (List<PL_IPluginProxy> proxies : mPluginProxies.values()) {
				for (PL_IPluginProxy proxy2 : proxies) {
					if (proxy2.getFilterProvider() != null) {
						if (key.equals(proxy2.getFilterProvider().getKey())) {
							// break leaves only the inner loop, so when lists for several
							// categories contain a match, the one found in the last list iterated
							// is used.
							proxy = proxy2;
							break;
						}
					}
				}
			}

			for (PL_TFilter filter : pFilterProvider.getFilters().values()) {
				if (filter.isFavorite()) {
					if (!handledFilters.contains(filter.getID())) {
						mSmartViewPluginProxies.add(new PL_TSmartPluginProxy(proxy, filter.getName(), filter));
					}
				}
			}

			Collections.sort(mSmartViewPluginProxies, new SmartViewsComparator());

			update();
        }
	}
}
