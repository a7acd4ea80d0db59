/*
 * Fills the network tree lazily from a CW_TProxy on background daemon threads. A node whose first
 * child is a Boolean.TRUE placeholder has not been loaded yet. BuildTree fetches the whole
 * neighborhood under the root, and Expand fetches the computers under one node info. Each
 * ExpandThread makes the remote call off the event thread, then swaps in the new children on the
 * event thread, reloads and toggles the dialog's busy indicator. Threads are named "Expander<n>"
 * from the shared counter sID, which is how the dialog finds fetches that are still running.
 */
package com.ralletor.bg.core.server.containerserver.wizard.networkbrowser;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class CW_TBrowseTreeModel extends DefaultTreeModel 
{
	/**
	 * Incremented before each use, so the first thread is Expander0; the counter is static and
	 * keeps counting across dialogs.
	 */
	static int sID			= -1;

	/**
	 * Receives the callbacks for the busy indicator (setStatus), the select button (RecallActions)
	 * and cancellation (setCanceled).
	 */
	protected CW_TDialogBrowse iMainPanel;
	DefaultMutableTreeNode iRoot; 

	CW_TBrowseTreeModel(CW_TDialogBrowse pMainPanel, DefaultMutableTreeNode pRoot)
	{
		super (pRoot);
		iRoot = pRoot;
		iMainPanel = pMainPanel;
	}

	protected void RefreshAll () throws Exception
	{
		System.out.println ("CW_TBrowseTreeModel - RefreshAll ()");
		// The old nodes are cleared before a new root replaces them. setRoot notifies listeners so
		// the tree redraws from the fresh root, whose TRUE placeholder shows "retrieving" until
		// BuildTree's thread fills it.
		EmptyTree ();
		iRoot = new DefaultMutableTreeNode(Loc.translate("containerserver.networkneighborhood"));
		iRoot.add (new DefaultMutableTreeNode(Boolean.TRUE));
		setRoot (iRoot);
		BuildTree  ();
	}

	protected void EmptyTree ()
	{
		DoEmpty ((DefaultMutableTreeNode)getRoot());
	}

	/**
	 * Depth-first: each child's subtree is emptied first and then removed, always at index 0,
	 * until the node has no children.
	 */
	private void DoEmpty (DefaultMutableTreeNode pNode)
	{
		if (pNode==null)
			return;
		while (pNode.getChildCount()>0)
		{
			DoEmpty ((DefaultMutableTreeNode)pNode.getChildAt(0));
			pNode.remove (0);
		}
	}

    protected void BuildTree () throws Exception
	{
		// iRoot must already hold its placeholder. The thread is a daemon, so an unfinished fetch
		// does not keep the JVM alive.
		ExpandThread l_ExpandThread = GetNewThread(iRoot, true);
	    l_ExpandThread.setDaemon(true);
	    l_ExpandThread.start ();
	}
	
	protected void Expand(DefaultMutableTreeNode pNode) throws Exception
	{
		DefaultMutableTreeNode l_FirstChild = (DefaultMutableTreeNode)pNode.getFirstChild();
		if (l_FirstChild != null)
		{
			Object l_Obj = l_FirstChild.getUserObject (); 
			// Both TRUE and FALSE placeholders pass this test, so a node left with an error
			// placeholder is fetched again on its next expansion. For the root, whose user object
			// is a String, the thread finds no node info and fetches nothing.
			if (l_Obj instanceof Boolean)
			{
				ExpandThread l_ExpandThread = GetNewThread(pNode, false);
			    l_ExpandThread.setDaemon(true);
			    l_ExpandThread.start ();
			}
		}
	}
	
	/**
	 * Each element of pNet is a Hashtable with an "Info" Hashtable and an optional "Children"
	 * Vector of the same shape. Children that are supplied are built now by recursion; otherwise
	 * an expandable entry gets a TRUE placeholder. A null pNet returns true and leaves the node as
	 * it is, while a cast or lookup failure returns false, so the caller skips the reload.
	 */
	boolean getNetwork (DefaultMutableTreeNode pNode, Vector pNet)
	{
		System.out.println("CW_TBrowseTreeModel - getNetwork for " + pNode);
		
		try
		{   
			if (pNet==null)
				return true;
			pNode.removeAllChildren ();
			for (int i=0;i<pNet.size();i++)
			{
				Hashtable lItem = (Hashtable)pNet.elementAt (i);
				CW_TBrowseTreeNodeInfo l_NodeInfo = new CW_TBrowseTreeNodeInfo ((Hashtable)lItem.get("Info"));
				DefaultMutableTreeNode l_KidNode = new DefaultMutableTreeNode (l_NodeInfo);
				Vector lChilds = (Vector)lItem.get("Children");
				if (lChilds!=null)
					getNetwork (l_KidNode, lChilds);
				else
					if (l_NodeInfo.CanHaveChildren ())
						l_KidNode.add (new DefaultMutableTreeNode(Boolean.TRUE));
				pNode.add (l_KidNode);
			}
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}	
	}

	/**
	 * Called on the event thread, from the dialog's build, the refresh key and the expansion
	 * listener. The proxy is created inside the thread constructor, so a lookup failure surfaces
	 * here as an exception.
	 */
	public ExpandThread GetNewThread(DefaultMutableTreeNode pNode, boolean pFirstTime)	throws Exception
	{
		sID++;
		String l_ThreadName = "Expander" + sID;
		return new ExpandThread (l_ThreadName, pNode, pFirstTime);
	}

	protected class ExpandThread extends Thread
	{
		DefaultMutableTreeNode iNode;
		Vector iLevel;
		boolean iFirstTime;
		/**
		 * Written on the event thread inside invokeAndWait and read on this thread only after that
		 * call returns.
		 */
		boolean iGoAhead						= false;
		CW_TProxy iSrv								= null;
		String iName;
		
		private ExpandThread (String pName, DefaultMutableTreeNode pNode, boolean pFirstTime) throws Exception
        {
			super (pName);
			System.out.println("New ExpandThread : " + getName());
			iNode = pNode;
			iFirstTime = pFirstTime;
			// One proxy per thread, created from Finder.getHost() on the calling thread rather
			// than in run.
			iSrv = new CW_TProxy (Finder.getHost ());
		}
		
		/**
		 * The order is: busy indicator on, fetch, reload only if the new children were applied,
		 * busy indicator off. The new children are applied with invokeAndWait, other UI updates are
		 * posted with invokeLater.
		 */
		public void run() 
		{
			try
			{
				SwingUtilities.invokeLater(new Runnable() {public void run() {iMainPanel.setStatus (true);}});
				if (iFirstTime)
				{
					System.out.println ("CW_TProxy : GetNetworkNeighborhood ()");
					iLevel = iSrv.GetNetworkNeighborhood ();
					System.out.println ("CW_TProxy : GetNetworkNeighborhood () finished");
					// invokeAndWait keeps tree changes on the event thread and makes sure iGoAhead
					// is known before deciding whether to reload.
					SwingUtilities.invokeAndWait(new Runnable() {public void run() {iGoAhead = getNetwork (iNode, iLevel);}});
				}
				else
				{
					Object l_Data = iNode.getUserObject();
					if (l_Data instanceof CW_TBrowseTreeNodeInfo)
					{
						Hashtable l_Info = ((CW_TBrowseTreeNodeInfo)l_Data).getInfo();
						System.out.println ("CW_TProxy : GetComputers ()");
						iLevel = iSrv.GetComputers(l_Info);
						System.out.println ("CW_TProxy : GetComputers () finished");
						SwingUtilities.invokeAndWait(new Runnable() {public void run() {iGoAhead = ((CW_TBrowseTreeNodeInfo)l_Data).expand(iNode, iLevel);}});
					}
				}
				if (iGoAhead)
					SwingUtilities.invokeLater(new Runnable() {public void run() {reload (iNode);}});
				SwingUtilities.invokeLater(new Runnable() {public void run() {iMainPanel.setStatus (false);}});
			} catch (ThreadDeath e) 
			{
				System.out.println ("CW_TBrowseTreeModel - ExpandThread : ThreadDeath catched");
				iNode.removeAllChildren ();
				iNode.add (new DefaultMutableTreeNode (Boolean.TRUE));
				iSrv = null;
				iLevel = null;
				SwingUtilities.invokeLater(new Runnable() {public void run() {reload (iNode);iMainPanel.setCanceled (getName());}});
			}
			catch (Exception e)
			{
				// On any other failure the user sees a warning, the node gets a FALSE placeholder
				// drawn as the error caption, and RecallActions(true) re-enables the select
				// button.
				iSrv = null;
				iLevel = null;
				JOptionPane.showMessageDialog (null, Loc.translate("containerserver.caption.errorserver"),"Warning", JOptionPane.WARNING_MESSAGE);
				iNode.removeAllChildren ();
				iNode.add (new DefaultMutableTreeNode(Boolean.FALSE));
				SwingUtilities.invokeLater(new Runnable() {public void run() {reload (iNode);iMainPanel.RecallActions (true);}});
				e.printStackTrace ();
			}
		}
	
	}
	

}
