/*
 * Wraps one entry's info Hashtable from the proxy, reading "Name" and "DisplayType" once and
 * deriving whether the entry can hold children. Its toString gives both the label the tree shows
 * and the text the dialog returns. expand fills one tree node with a flat list of child entries,
 * giving each expandable child a TRUE placeholder so it loads lazily.
 */
package com.ralletor.bg.core.server.containerserver.wizard.networkbrowser;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

class CW_TBrowseTreeNodeInfo
{
	/**
	 * Values compared with "DisplayType". Only DOMAIN, GROUP, NETWORK, ROOT and DIRECTORY count as
	 * containers, and SERVER is the only type the tree lets the user select.
	 */
	public static final int NONE			= -1;
	public static final int DOMAIN			=  1;
	public static final int SERVER			=  2;
	public static final int GROUP			=  5;
	public static final int NETWORK			=  6;
	public static final int ROOT			=  7;
	public static final int DIRECTORY 		=  9;	
	public static final int NOTEXPANDED 	= -124; 	
	public static final int ERROR   		=  124;

	protected Hashtable iInfo; 
	protected int iDisplayType;
	protected String iName;
	protected boolean iCanHaveChildren;
	
	/**
	 * pInfo must not be null. A missing "Name" gives "" and a missing "DisplayType" gives NONE,
	 * which cannot have children; a DisplayType that is present must be an Integer, or the cast
	 * throws.
	 */
	CW_TBrowseTreeNodeInfo (Hashtable pInfo)
	{
		iInfo = pInfo;
		if (pInfo.containsKey("Name"))
			iName = (String) pInfo.get("Name");
		else iName = "";
		if (pInfo.containsKey("DisplayType"))
			iDisplayType = ((Integer)(pInfo.get("DisplayType"))).intValue ();
		else iDisplayType = NONE;
		if ((iDisplayType==DOMAIN) || (iDisplayType==GROUP) || (iDisplayType==NETWORK) || (iDisplayType==ROOT) || (iDisplayType==DIRECTORY))
			iCanHaveChildren = true;
		else
			iCanHaveChildren = false;
	}
	
	Hashtable getInfo ()
	{
		return iInfo;
	}
	
	public String toString () 
	{
		// The literal is two backslash characters, so a name of \\PC01 is shown and returned as
		// PC01, while a name without that prefix is unchanged.
		if (iName.startsWith ("\\\\"))
			return iName.substring (2,iName.length());
		else
			return iName;
	}
	
	int getDisplayType ()
	{
		return iDisplayType;
	}
	
	boolean CanHaveChildren ()
	{
		return iCanHaveChildren;
	}
	
	/**
	 * Returns false and changes nothing unless the first child is a Boolean placeholder, so an
	 * already loaded node is never refilled. Unlike getNetwork it reads only "Info" and ignores
	 * "Children". The return value tells the model whether to reload the node.
	 */
	public boolean expand (DefaultMutableTreeNode pNode, Vector pNet)
	{
		System.out.println ("CW_TBrowseTreeNodeInfo - expand " + pNode);
		DefaultMutableTreeNode l_FirstChild = (DefaultMutableTreeNode)pNode.getFirstChild();
		if (l_FirstChild==null)
			return false;
		Object l_Obj = l_FirstChild.getUserObject (); 
		if (!(l_Obj instanceof Boolean))
			return false;
		try
		{   
			// No data still counts as success: the placeholder stays and the node is reloaded.
			if (pNet==null)
				return true;
			pNode.removeAllChildren ();
			for (int i=0;i<pNet.size();i++)
			{
				Hashtable lItem = (Hashtable) ((Hashtable)pNet.elementAt (i)).get("Info");
				CW_TBrowseTreeNodeInfo l_NodeInfo = new CW_TBrowseTreeNodeInfo (lItem);
				DefaultMutableTreeNode l_KidNode = new DefaultMutableTreeNode (l_NodeInfo);
				pNode.add (l_KidNode);
				if (l_NodeInfo.CanHaveChildren ())
					l_KidNode.add (new DefaultMutableTreeNode(Boolean.TRUE));
			}
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}	
	}
	
}
