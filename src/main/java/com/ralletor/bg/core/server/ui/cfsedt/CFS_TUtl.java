package com.ralletor.bg.core.server.ui.cfsedt;

import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
Miscellaneous functions
*/
public abstract class CFS_TUtl 
{
	/**
	Query (a part of) the tree
	@param root key (not null)
	@param attribute key
	@param value attribute
	return empty array on error or if nothing found
	*/
	public static String []Query1(CFS_TProxy proxy, String root, String attribute, String value)
	{
		// Any failure lists no match rather than throwing. If KeysAt fails, the result is an empty
		// array.
		Vector found = new Vector(50);
		try {
			BG_TList list = proxy.KeysAt(root);
			StringBuffer buf = new StringBuffer(80);
			for (Enumeration li = list.elements(); li.hasMoreElements(); ) {
				String search = (String) li.nextElement();
				try {
					buf.setLength(0);
					// Builds root/search/attribute; for example, root "A", key "b" and attribute
					// "c" give "A/b/c". A non-String value fails only this key.
					String keyv = (String) proxy.Get(buf.append(root).append('/').append(search).append("/"+attribute).toString());
					// A missing attribute makes compareTo throw, so that key is skipped.
					if (value.compareTo(keyv)==0)
						found.addElement(search);
				}
				catch (Exception e) {e.printStackTrace();}
			}
		}
		catch (Exception e) {e.printStackTrace();}
		String arr[] = new String[found.size()];
		for (int i=0; i<arr.length; i++)
			arr[i] = (String) found.elementAt(i);
		return arr;
	}
	
	/**
	@param imgname image graphics name
	@return a panel that contains the centered image
    */
	public static JPanel CreatePanelWithCenteredImage(String imgname)
	{
		GridBagLayout gblm  = new GridBagLayout();
		GridBagConstraints gbcm = new GridBagConstraints();
		JPanel panel = new JPanel(gblm);
		panel.setOpaque(false);

		BG_TImageIcon image = new BG_TImageIcon(imgname);
		JLabel label = new JLabel();
		// A single component with default constraints sits centered in the panel.
		gblm.setConstraints(label, gbcm);
		panel.add(label);
		label.setIcon(image);

		return panel;
	}

	/**
	@param text the text to show, usually the name of the plug-in node
	@return the default info panel of a plug-in: a panel that holds the text as a label
	*/
	public static JPanel CreateDefaultInfoPanel(String text)
	{
		JPanel panel = new JPanel();
		panel.add(new JLabel(text));
		return panel;
	}

	/**
	Are both trees simple equal: same child names and equal child data (first level only)
	@return false if not simple equal or if only one of both is null
	*/
	public static boolean IsSimpleSame(BG_TTree root1, BG_TTree root2)
	{
		// Two null trees count as equal.
		if (root1==null) {
			if (root2!=null)
				return false;
			return true;
		}
		else {
			if (root2==null)
				return false;
		}
		String []children1 = root1.GetChildrenList();
		String []children2 = root2.GetChildrenList();
		// With equal counts, finding every name of root1 in root2 means both have the same child
		// names.
		if (children1.length != children2.length)
			return false;
		for (int i=0; i<children1.length; i++) {
			BG_TTree child1 = root1.GetChild(children1[i]);
			BG_TTree child2 = root2.GetChild(children1[i]);
			if (child2==null)
				return false;
			Object data1 = child1.GetData();
			Object data2 = child2.GetData();
			if (data1==null) {
				if (data2!=null)
					return false;
			}
			else {
				if (!data1.equals(data2))
					return false;
			}
			//TODO: DAT attributes
		}
		return true;
	}

	/**
	 * Return the associated DefaultTreeModel for the current plugin's node
	 * @param plugin
	 * @return DefaultTreeModel
	 */
	public static DefaultTreeModel GetTreeModel(CFS_IPlugIn plugin) {
		DefaultTreeModel dtm = null;
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) plugin;
		// Walks up to the root, whose user object is the tree model. Returns null if no ancestor
		// holds one.
		while (node!=null && dtm==null) {
			Object obj = node.getUserObject();
			if (obj!=null && obj instanceof DefaultTreeModel)
				dtm = (DefaultTreeModel)obj;
			else
				node = (DefaultMutableTreeNode) node.getParent();
		}
		return dtm;
	}
	/**
	 * Remove the given CFS plugin node and signal the model
	 * @param plugin node to remove
	 * @return true if plugin removed successfully
	 */
	public static boolean RemoveNodeAndSignal(CFS_IPlugIn plugin) {
		boolean removed = false;
		try {
			DefaultTreeModel dtm = GetTreeModel(plugin);
			TreeNode parent = plugin.getParent();
			int[] indexes = new int[1];
			// The index must be read before removal, since afterwards the parent no longer holds
			// the node.
			indexes[0] = parent.getIndex(plugin);
			Object[] nodes = new Object[1];
			nodes[0] = plugin;
			// The node is detached even when no model is found, yet the method then returns false.
			plugin.removeFromParent();
			if (dtm!=null) {
				dtm.nodesWereRemoved(parent, indexes, nodes);
				removed = true;
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		return removed;
	}

}
