package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Tree node for a public parameter or a parameter group. Only group nodes own a child list, which
 * is built from the group's own children.
 */
class TGFS_TPublicParameterNode implements MutableTreeNode, Serializable
{
	// The user object of this tree node.
	private Object	mObject;
	
	// Whether this public parameter is a preset public parameter or not.
	private boolean	mPreset	= false;
	
	// The parent of this node.
	private MutableTreeNode	mParent	= null;
	
	// The list of children nodes. If not null, then the list contains a 
	// TGFS_TPublicParameterNode per child.
	private ArrayList <MutableTreeNode> mChildren;
	
	/**
	  * Constructs a node given its user object.
	  *
	  * @param inUserObject		The user object for this node.
	  */
	TGFS_TPublicParameterNode(Object inUserObject)
	{
		mObject	= inUserObject;
		if (mObject instanceof AT_TPublicParameter)
		{
			AT_TPublicParameter		aParameter	= (AT_TPublicParameter)mObject;
			// Zero option names also counts as a preset, not only two or more.
			if (aParameter.getOptionNames().size() != 1)
			{
				// This is a preset public parameter since it does not contain
				// exactly 1 name.
				mPreset	= true;
			}
		}
		
		// Update the children list in case the user object is a 
		// public parameter group.
		update();
	}
	
	//////////////////////////////////////////////////////////////////////////////
	////							MutableTreeNode
	//////////////////////////////////////////////////////////////////////////////

	/**
	  * Inserts <code>newNode</code> at <code>childIndex</code> in
	  * the receiver's children. <code>newNode</code> must not be <code>null</code>, and must
	  * not be an ancestor of this node. This will message <code>setParent()</code>
	  * on <code>newChild</code> with this node as the argument.
	  *
	  * @param	inChild		The node to insert.
	  * @param	inIndex		The insertion index.
	  */
	public void insert(MutableTreeNode inChild, int inIndex)
	{
		// Only group nodes accept children. For any other node mChildren stays null.
		assert getAllowsChildren();
		mChildren.add(inIndex, inChild);
		// setParent first detaches the child from any earlier parent, so it is never listed under
		// two parents.
		inChild.setParent(this);
	}
	
	/**
	  * Removes the child at <code>childIndex</code> from the receiver.
	  * This will message <code>setParent()</code> with a <code>null</code> node
	  * to remove node from its parent.
	  *
	  * @param	inIndex		The index of the node to remove.
	  */
	public void remove(int inIndex)
	{
		assert getAllowsChildren();
		TGFS_TPublicParameterNode	aChild	=
				(TGFS_TPublicParameterNode)mChildren.remove(inIndex);
				// The field is cleared directly, because setParent would call back into
				// removeFromParent.
				aChild.mParent	= null;
	}
	
	/**
	  * Removes <code>node</code> from the receiver. This will message
	  * <code>setParent()</code> with a <code>null</code> node to remove node
	  * from its parent.
	  *
	  * @param	inNode		The node to remove.
	  */
	public void remove(MutableTreeNode inNode)
	{
		assert getAllowsChildren();
		// inNode must be a child of this node. Otherwise indexOf yields -1 and remove(int) throws.
		remove(mChildren.indexOf(inNode));
		// For nodes of this class, remove(int) has already cleared the parent, so this call only
		// records null.
		inNode.setParent(null);
	}
	
	/**
	  * Removes the receiver from its parent, if it has one.
	  */
	public void removeFromParent()
	{
		// A root node has nothing to detach from.
		if (mParent == null)
		{
			return;
		}
		mParent.remove(this);
	}
	
	/**
	  * Sets the parent of the receiver to <code>newParent</code>. This does not
	  * insert the receiver into newParent's children, it merely sets the parent
	  * instance var of the receiver to <code>newParent</code>.
	  *
	  * @param	inParent		The new parent.
	  */
	public void setParent(MutableTreeNode inParent)
	{
		// A parent must be a group node, matching getAllowsChildren.
		assert(inParent == null || inParent.getAllowsChildren());
		if (mParent != null)
		{
			removeFromParent();
		}
		mParent	= inParent;
	}
	
	/**
	  * Returns the user object for the receiver.
	  *
	  * @return		The object.
	  */
	public Object getUserObject()
	{
		return mObject;
	}
	
	/**
	  * Resets the user object of the receiver to <code>object</code>.
	  *
	  * @param	inObject		The object to set.
	  */
	public void setUserObject(Object inObject)
	{
		// Passing the same reference skips the rebuild, so existing child nodes are kept.
		if (mObject != inObject)
		{
			mObject	= inObject;
			update();
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////
	////							TreeNode
	//////////////////////////////////////////////////////////////////////////////

	/**
	  * Returns all of the receiver's child nodes which are in an
	  * Enumeration.
	  *
	  * @return		All of the receiver's child nodes in an Enumeration.
	  */
	public Enumeration children()
	{
		assert getAllowsChildren();
		return Collections.enumeration(mChildren);
	}

	/**
	  * Returns true if the receiver is itself represented by an
	  * AT_TPublicParameterGroup instance.
	  *
	  * @return		<code>true<code> if the receiver is itself an AT_TPublicParameterGroup,
	  * otherwise <code>false</code>.
	  */
	public boolean getAllowsChildren()
	{
		// The assertions in the child-access methods rely on this test.
		return mObject instanceof AT_TPublicParameterGroup;
	}
	
	/**
	  * Returns the child <code>TreeNode</code> at index <code>childIndex</code>.
	  *
	  * @param	inIndex		The index of the child node to retrieve.
	  *
	  * @return		The child node at index <code>childIndex</code>.
	  */
	public TreeNode getChildAt(int inIndex)
	{
		assert getAllowsChildren();
		return mChildren.get(inIndex);
	}

	/**
	  * Returns the number of children <code>TreeNode</code>s the receiver
	  * contains.
	  *
	  * @return		The number of children the receiver contains.
	  */
	public int getChildCount()
	{
		// Non-group nodes may have no list, so zero is reported instead of dereferencing null.
		return
			(mChildren != null)
				?	mChildren.size()
				:	0;
	}

	/**
	  * Returns the index of <code>node</code> in the receivers children.
	  * If the receiver does not contain <code>node</code>, -1 will be
	  * returned.
	  *
	  * @param	inNode		The node to look for.
	  *
	  * @return		The index of <code>node</code> in the receivers children if present,
	  * <code>-1</code> else.
	  */
	public int getIndex(TreeNode inNode)
	{
		assert getAllowsChildren();
		return mChildren.indexOf(inNode);
	}

	/**
	  * Returns the parent <code>TreeNode</code> of the receiver.
	  *
	  * @return		The parent of this node.
	  */
	public TreeNode getParent()
	{
		return mParent;
	}

	/**
	  * Returns true if the receiver is a leaf.
	  *
	  * @return		<code>true</code> if the receiver is a leaf, otherwise <code>false</code>.
	  */
	public boolean isLeaf()
	{
		// Always false, so a tree draws parameter nodes as non-leaves too.
		return false;
	}

	/**
	  * Sets whether or not this public parameter is a preset public parameter.
	  *
	  * @param	inPreset		<code>true</code> if this public parameter is a preset
	  * public parameter, otherwise <code>false</code>.
	  */
	public void setPreset(boolean inPreset)
	{
		// This overrides the value derived in the constructor. update() does not recompute it.
		mPreset	= inPreset;
	}

	/**
	  * Returns whether or not this public parameter is a preset public parameter.
	  *
	  * @return		<code>true</code> if this public parameter is a preset public
	  * parameter, otherwise <code>false</code>.
	  */
	public boolean isPreset()
	{
		return mPreset;
	}

	/**
	  * Indicates whether the user object is a public parameter group instance.
	  */
	public boolean isPublicParameterGroup()
	{
		return mObject instanceof AT_TPublicParameterGroup;
	}
	
	/**
	  * Indicates whether the user object is a public parameter instance.
	  */
	public boolean isPublicParameter()
	{
		return mObject instanceof AT_TPublicParameter;
	}
	
	/**
	  * Updates the node, which must be called whenever the user object has changed.
	  */
	private void update()
	{
		// Clearing first means a node whose new object is no longer a group keeps an empty list
		// rather than stale children.
		if (mChildren != null)
		{
			mChildren.clear();
		}
		
		if (mObject instanceof AT_TPublicParameterGroup)
		{
			if (mChildren == null)
			{
				mChildren	= new ArrayList <MutableTreeNode> ();
			}
			// Each child node builds its own subtree in its constructor, so the whole group
			// hierarchy is mirrored.
			Iterator									aIterator			= ((AT_TPublicParameterGroup)mObject).getChildren().iterator();
			TGFS_TPublicParameterNode	aChild;
			while (aIterator.hasNext())
			{
				aChild	= new TGFS_TPublicParameterNode(aIterator.next());
				// Set directly, since the new node has no earlier parent to detach from.
				aChild.mParent	= this;
				mChildren.add(aChild);
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	////							Other methods
	//////////////////////////////////////////////////////////////////////////////
	
	/**
	  * Returns a string that displays and identifies this
	  * object's properties.
	  *
	  * @return		A string representation of this object.
	  */
	public String toString()
	{
		// A null user object gives a null string.
		return
			mObject != null
				?	mObject.toString()
				:	null;
	}
	
	/**
	  * Returns the path from the root, to get to this node.  The last
	  * element in the path is this node.
	  *
	  * @return		An array of TreeNode objects giving the path, where
	  * the first element in the path is the root and the last
	  * element is this node.
	  */
	public TreeNode[] getPath()
	{
		return getPathToRoot(this, 0);
	}
	
	/**
	  * Builds the parents of node up to and including the root node,
	  * where the original node is the last element in the returned array.
	  * The length of the returned array gives the node's depth in the
	  * tree.
	  *
	  * @param	inNode			The node to get the path for.
	  * @param	inDepth			An int giving the number of steps already taken towards
	  * the root (on recursive calls), used to size the returned array.
	  *
	  * @return		An array of TreeNodes giving the path from the root to the specified node.
	  */
	protected TreeNode[] getPathToRoot(TreeNode inNode, int inDepth)
	{
		TreeNode[]	aPath;
		
		if (inNode == null)
		{
			// A null node at depth 0 gives a null path.
			if (inDepth == 0)
			{
				aPath	= null;
			}
			else
			{
				// Past the root: one slot for each node visited.
				aPath	= new TreeNode[inDepth];
			}
		}
		else
		{
			aPath	= getPathToRoot(inNode.getParent(), inDepth + 1);
			// For root R, child A and grandchild B, getPathToRoot(B, 0) allocates length 3. R
			// lands at 3-2-1=0, A at 1 and B at 2.
			aPath[aPath.length - inDepth - 1]	= inNode;
		}
		return aPath;
	}
}
