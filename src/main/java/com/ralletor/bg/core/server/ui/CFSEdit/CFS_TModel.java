/*
 * Holds the configuration-server proxy and the browsing tree for CFS_TNode objects, with a branch
 * root whose path is empty. Nodes reach the server through iCFS, and updateChildren checks
 * iBrowser to decide which children to refresh.
 */
package com.ralletor.bg.core.server.ui.CFSEdit;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

class CFS_TModel extends DefaultTreeModel 
{
    CFS_TProxy  iCFS;
    CFS_TTree   iBrowser;
    
    CFS_TModel( CFS_TProxy iCFS) 
    {
        super( new CFS_TNode(null, null, "", true));
        ((CFS_TNode) super.getRoot()).setModel(this);
        this.iCFS = iCFS;
   }
   void setBrowser( CFS_TTree iBrowser)
    {this.iBrowser = iBrowser;}
   
   CFS_TNode locateNode( String pPath)
    {return locateNode(pPath, false);}
    
   CFS_TNode locateNode( String pPath, boolean pEager)
    {return ((CFS_TNode) super.getRoot()).locateNode(pPath, pEager);}
    
      
   /**
    * In-place edits rename the server key; any failure is swallowed, so the node keeps its name
    * and no change event fires.
    */
   public void valueForPathChanged(TreePath path, Object value)
    {
        try{
            CFS_TNode node = (CFS_TNode) path.getLastPathComponent();
            node.rename( (String) value);
            this.nodeChanged( node);
        }catch( Exception exc){
        }
    }
    
    void refreshNode( CFS_TNode node){node.updateChildren();}
    void refreshAll() {((CFS_TNode) super.getRoot()).updateChildren();}
}
