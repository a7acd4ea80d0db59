/*
 * Mirrors one configuration-server key as a lazily loaded Swing tree node. The node stores the
 * full slash-separated key path, and its display name is the last segment. When a node is dirty,
 * its children are fetched from the server's KeyInfo and compared by path with the current
 * children. Changes are applied through the model so that tree events fire, and children are kept
 * sorted with branches first. Value reads and writes go straight to the proxy. Rename, delete and
 * newBranch change the server first and the tree afterwards.
 */
package com.ralletor.bg.core.server.ui.CFSEdit;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

class CFS_TNode extends DefaultMutableTreeNode
{
     private CFS_TModel iModel;
     private String     iPath;
     /**
      * This is the node's own parent reference, set at construction and used by setValue to choose
      * what to refresh.
      */
     private CFS_TNode  iParent;
     private boolean    iIsBranch;

     /**
      * Starting dirty makes the first getChildCount or locateNode load the children from the
      * server.
      */
     private boolean    iIsDirty = true;
     private boolean    iLocked  = false;

     /**
      * The model may be null at this point; the root gets its model later through setModel.
      */
     CFS_TNode( CFS_TNode pParent, CFS_TModel pModel, String pPath, boolean pIsBranch)
     {
         iParent = pParent;
         iModel  = pModel;
         iPath   = pPath;

         iIsBranch = pIsBranch;
     }

     private CFS_TNode CreateSubnode(CFS_TModel  pModel, String pPath, boolean pIsBranch)
     {
         return new CFS_TNode( this, pModel, pPath, pIsBranch);
     }

     /**
      * A structure event follows because isLeaf depends on this flag.
      */
     void setIsBranch( boolean pIsBranch)
      {
          iIsBranch = pIsBranch;
          iModel.nodeStructureChanged( this);
      }

     /**
      * Propagates the model down through every existing child.
      */
     void setModel(CFS_TModel model)
     {
         this.iModel = model;

         if (children != null)
         {
             Enumeration e = children.elements();

             while (e.hasMoreElements())
                 ((CFS_TNode) e.nextElement()).setModel(model);
         }
     }

    public void delete() throws Exception
    {
        // The server key is removed first; if that throws, the node stays in the tree.
        iModel.iCFS.Delete( iPath);
        iModel.removeNodeFromParent( this);
    }
    public void rename( String pNewName) throws Exception
    {
        // compose newPath
        String npath;
        // Only the last segment changes: renaming "a/b/c" to "x" gives "a/b/x", and renaming "c"
        // with no slash gives "x".
        int i       = iPath.lastIndexOf('/');
        if( i < 0)
            npath = pNewName;
        else
            npath = iPath.substring(0, i+1) + pNewName;

            // Renaming to the same name makes no server calls.
            if( npath.equals( iPath))
                return;

            // The new key is written before the old one is deleted. The config server matches
            // names regardless of case, so a new name differing only in case is the same key: it
            // is deleted first. iPath changes only if all three calls succeed.
            Object obj = iModel.iCFS.Get( iPath);
            if( npath.equalsIgnoreCase( iPath))
                iModel.iCFS.Delete( iPath);
            iModel.iCFS.SetAt( npath, obj);
            if( !npath.equalsIgnoreCase( iPath))
                iModel.iCFS.Delete( iPath);

            rePath( npath);
    }
    /**
     * Each descendant's path is rebuilt from its old last segment, read before that child's path
     * changes: child "c" under a node moved to "a/x" becomes "a/x/c".
     */
    private void rePath( String pPath)
    {
        iPath = pPath;
        if( children != null)
        {
            Enumeration e = children.elements();
            while( e.hasMoreElements())
            {
                CFS_TNode child = (CFS_TNode) e.nextElement();
                child.rePath( pPath + "/" + child.toString());
            }
        }
    }
    CFS_TNode newBranch() throws Exception
    {
        String baseName = "New Branch";
        String name = baseName;

        // find unique name in children
        updateChildren();
        // The first candidate is "New Branch", then "New Branch 2", "New Branch 3" and so on; the
        // pre-increment makes 2 the first number used.
        int count =1;
        while( hasChild(name))
            name = baseName + " " + ++count;

        String path = iPath + "/" + name;
        // The branch is created on the server before the node is inserted at its sorted position.
        iModel.iCFS.BranchAt( path);
        CFS_TNode childNode = CreateSubnode( iModel, path, true);
        iModel.insertNodeInto(childNode, this, findInsertionPoint(childNode));
        return childNode;
    }

    public boolean isLeaf()
    {
        // Leaf status depends only on the branch flag, not on having children.
        return iIsBranch == false;
    }

     public String toString()
     {
          // Returns the text after the last slash; for the root's empty path this is "".
          return iPath.substring(iPath.lastIndexOf('/') + 1);
     }

    int compareTo( CFS_TNode pNode)
     {
         // Branches sort before leaves; nodes of the same kind sort by case-sensitive name, so
         // branch "z" comes before leaf "a".
         if( isLeaf() == pNode.isLeaf())
             return  toString().compareTo( pNode.toString());
         else
             return (isLeaf()) ? 1 : -1; // leafes on bottom
     }

     String getPathName()
     {
         return iPath;
     }

    public Object getValue()
    {
        // Any server error returns null, just as a stored null value would.
        try{
           return iModel.iCFS.Get(iPath);          
         }catch( Exception e){
             return null;
         }
     }
     public Object setValue(Object obj)
     {
         try{
             // After the write, the parent's children are refreshed so that a change of key type
             // reported by KeyInfo replaces this node. Without a parent, the whole tree is
             // refreshed. On error, the stack trace is printed and null is returned.
             iModel.iCFS.SetAt(iPath, obj);
             if( iParent != null)
                    iModel.refreshNode( iParent);
             else
                 iModel.refreshAll();
             
             return obj;
         }catch( Exception exc){
             exc.printStackTrace();
         }
         return null;
     }

     public int getChildCount()
     {
         // JTree asks for child counts, so this is what triggers lazy loading.
         if( iIsDirty)
             updateChildren();
         
         return super.getChildCount();
     
     }
     
    public TreeNode getParent()
    {
        // The model's root always reports no parent.
        if( iModel != null && this == iModel.getRoot())
            return null;

        return super.getParent();
    }

     // warn for getChildCount that the node should be updated first
     public void invalidate()
     {
         iIsDirty = true;
     }

     private Vector getChildrenFromServer()
     {
         CFS_TProxy server;
         Hashtable  table;

         try{
             server  = iModel.iCFS;
             // KeyInfo maps each child name to a type name, and "BG_TTree" marks a branch.
             table   = server.KeyInfo(iPath);

             Vector nodes = new Vector();
             Enumeration e = table.keys();
             while( e.hasMoreElements())
             {
                 String path = (String ) e.nextElement();
                 boolean isBranch = "BG_TTree".equals( table.get( path));
                 nodes.addElement( CreateSubnode( iModel, iPath + "/" + path, isBranch));
             }
             Collections.sort( nodes, new TNodeComparator());
             return nodes;

         }catch( Exception exc){
             System.out.println( "Error while getting children for " + iPath);
             exc.printStackTrace();
             // On failure, an empty list is returned, so updateChildren then removes every current
             // child.
             return new Vector(1);
         }
     }

    // update recursively (makes non dirty)
    void updateChildren()
    {
        // The flag is cleared even when the call returns early for a leaf or a locked node.
        iIsDirty = false;

        if( isLeaf() || iLocked)
            return;

        iLocked = true; // avoid recursive update for instance for jtree

        Vector newNodes = getChildrenFromServer();
        // remove or update existing nodes
        Vector curNodes = (children == null) ? (new Vector()) : ( Vector) children.clone();
        Vector changedNodes = new Vector();

        Enumeration n = newNodes.elements();

        while( n.hasMoreElements())
        {
            CFS_TNode node1 = (CFS_TNode) n.nextElement();

            boolean found = false;
            Enumeration o = curNodes.elements();
            while( o.hasMoreElements())
                {
                CFS_TNode node2 = (CFS_TNode) o.nextElement();
                if( node1.getPathName().equals(node2.getPathName()))
                    {
                    // if of other type: add changed
                    if( node1.isLeaf() != node2.isLeaf())
                        changedNodes.addElement( node1);
                    else
                        curNodes.removeElement( node2);
                    found = true;
                    break;
                    }
                }
             if( found == false)
                changedNodes.addElement( node1);
        }
        
        // purge left over curNodes
        Enumeration m = curNodes.elements();
        // Removals come before insertions, so findInsertionPoint only compares against surviving
        // nodes.
        while( m.hasMoreElements())
            iModel.removeNodeFromParent( (CFS_TNode) m.nextElement());

        // add the changed
        Enumeration o = changedNodes.elements();
        while( o.hasMoreElements())
            {
             CFS_TNode node = (CFS_TNode) o.nextElement();
             iModel.insertNodeInto(node, this, findInsertionPoint(node));
            }
        // look further
        if( children != null)
        {
             Enumeration p = children.elements();
             while (p.hasMoreElements())
             {
                 CFS_TNode child = (CFS_TNode) p.nextElement();
               
                 TreePath path = new TreePath(child.getPath());
                
                 // Only children that are expanded in the browser are refreshed recursively; with
                 // no browser set, nothing below this level is refreshed.
                 if ((iModel != null) && (iModel.iBrowser != null) && (iModel.iBrowser.isCollapsed(path) == false))
                    child.updateChildren(); // recurse
             }
        }
        iLocked = false;
    }

    /**
     * A linear scan stops at the first child that the node is not greater than. For example, with
     * children [branch "b", leaf "a"], inserting branch "c" passes "b" and stops at leaf "a",
     * giving index 1.
     */
    protected int findInsertionPoint(CFS_TNode node)
    {
        if (children == null)
        {
            return 0;
        }
        int i = 0;

        while( (i < children.size())
            && (node.compareTo( (CFS_TNode) children.elementAt(i)) > 0 ) )
        {
            i++;
        }
        return i;
    }
    
    /**
     * Checks only the loaded children, with case-sensitive exact names, and does not refresh them.
     */
    protected boolean hasChild(String item)
    {
        if (children == null)
        {
            return false;
        }
        Enumeration e = children.elements();

        while (e.hasMoreElements())
        {
            if (((CFS_TNode)e.nextElement()).toString().equals(item))
            {
                return true;
            }
        }
        return false;
    }

    protected CFS_TNode getChild(String item)
     {
         if (children == null)
         {
             return null;
         }
         Enumeration e = children.elements();

         while (e.hasMoreElements())
         {
             CFS_TNode node = (CFS_TNode)e.nextElement();             
             if( node.toString().equals(item))
                 return node;
         }
         return null;
     }

    CFS_TNode locateNode( String pPath)
        {return locateNode( pPath, false);}

    /**
     * Leading slashes are skipped, the first segment is matched against a child, and the search
     * continues with the rest of the path. "/a//b" finds child "a", which then resolves "b". An
     * empty or all-slash path returns this node, and a segment with no match returns null.
     */
    CFS_TNode locateNode( String pPath, boolean pEager)
    {
        // is it me?
        int first = 0;
        while( first < pPath.length() && pPath.charAt(first) == '/')
                 first++;

        if( first >= pPath.length())
            return this;

        int length = first;
        while( length < pPath.length() && pPath.charAt(length) != '/')
            length++;

        String path = pPath.substring( first, length);
        String nPath = pPath.substring( length);

        // Children are reloaded when the caller asks for an eager lookup or when this node is
        // dirty.
        if( pEager || iIsDirty)
            updateChildren();

        if( children ==  null)
            return null;

        Enumeration e =  children.elements();

        while( e.hasMoreElements())
        {
            CFS_TNode node = (CFS_TNode) e.nextElement();
            if( node.toString().equals( path))
                return node.locateNode( nPath, pEager);
        }
        return null;
    }

    private static class TNodeComparator implements Comparator<CFS_TNode> {
        TNodeComparator(){}
        /**
         * Any two TNodeComparator instances are equal.
         */
        public boolean equals(Object obj)
        {
            if( obj == null)
                return false;
            else
                return obj instanceof TNodeComparator;
        }
        public int compare( CFS_TNode  node1, CFS_TNode  node2)
            {return node1.compareTo( node2);}   
    }
}
