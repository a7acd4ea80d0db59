/*
 * Shows a CFS_TModel as an editable tree with a hidden root and single selection, where the user
 * adds, deletes and refreshes entries from the keyboard. The constructor hands the tree to its
 * model through setBrowser, so the model can call back into it. Released keys lead to
 * createBranch, deleteBranch or refreshAll, which work on the lead or selected paths and leave the
 * changes themselves to CFS_TNode and CFS_TModel.
 */
package com.ralletor.bg.core.server.ui.CFSEdit;

import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

class CFS_TTree extends JTree implements KeyListener, MouseListener {

    CFS_TTree(CFS_TModel ds) {
        super(ds);

        ((CFS_TModel)getModel()).setBrowser(this);     // unseren Trees Model den Browser zuweisen

        // With the root hidden, top-level entries show as separate roots with handles, yet new
        // branches made with nothing selected still go under this hidden root.
        setRootVisible(false);
        setEditable(true);
        setShowsRootHandles(true);
        ((DefaultTreeSelectionModel)getSelectionModel()).setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION); 

        addKeyListener(this);
        addMouseListener(this);
    }

    void refreshAll() {
        ((CFS_TModel)getModel()).refreshAll();;
    }

    /**
     * Deletes each selected node in turn; an exception ends the loop without notice, and the
     * remaining nodes stay.
     */
    private void deleteSelected() {
        CFS_TNode tn;
        TreePath tps[];

        try {
            tps = getSelectionPaths();
            for (int i = 0; i < tps.length; i += 1) {
                tn = (CFS_TNode)tps[i].getLastPathComponent();
                tn.delete();
            }
        } catch (Exception ex) {}
    }

    void createBranch() {
        CFS_TNode tn, tn2;
        TreePath tp;

        try {
            // With no lead selection the new branch goes under the root; afterwards the new branch
            // becomes the only selection.
            tp = getLeadSelectionPath();
            if (tp == null) tn = (CFS_TNode)getModel().getRoot();
            else tn = (CFS_TNode)tp.getLastPathComponent();
            tn2 = tn.newBranch();
            setSelectionPath(new TreePath(tn2.getPath()));
        } catch (Throwable ex) {}
    }

    void deleteBranch() {
        try {
            // Nothing is deleted unless the user answers yes in the Msg.yesno dialog.
            if (Msg.yesno(this, "Are you sure to delete this entry ?") == JOptionPane.YES_OPTION) {
                deleteSelected();
            }
        } catch (Throwable ex) {}
    }


    /**
     * Returns the lead node's path name, or an empty string when nothing is selected.
     */
    String selectedNode() {
        TreePath tp;
        CFS_TNode dn;

        tp = getLeadSelectionPath();
        if (tp != null) {
            dn = (CFS_TNode)tp.getLastPathComponent();
            if (dn != null) {
                return dn.getPathName();
            }
        }
        return "";
    }

    private CFS_TNode selectNode(String Name) {

        return selectNode(Name, false);
    }


    /**
     * The selection changes only when the model finds a node for the name; otherwise null comes
     * back and the old selection stays.
     */
    private CFS_TNode selectNode(String Name, boolean bShowAllLevels) {

        CFS_TNode dn = ((CFS_TModel)getModel()).locateNode(Name, bShowAllLevels);
        if(dn != null) {
            setSelectionPath(new TreePath(dn.getPath()));
        }
        return dn;
    }

    public void keyTyped(KeyEvent e) {
    }

    public void keyPressed(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
        Component src;

        src = (Component)e.getSource();

        // Delete, Insert, Help and Meta+N act only when this tree is the event source, while F5
        // refreshes whatever the source; Insert, Help and Meta+N all create a branch.
        if (e.getKeyCode() == KeyEvent.VK_DELETE && src == this) {
            deleteBranch();
        } else if (e.getKeyCode() == KeyEvent.VK_F5) {
            refreshAll();
        } else if (e.getKeyCode() == KeyEvent.VK_INSERT && src == this) {
            createBranch();
        } else if (e.getKeyCode() == KeyEvent.VK_HELP && src == this) {
            createBranch();
        } else if (e.getKeyCode() == KeyEvent.VK_N && e.isMetaDown() && src == this) {
            createBranch();
        }
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
        TreePath tp;

        tp = getPathForLocation(e.getX(), e.getY());
        // A click that hits no row clears the selection, so a following Insert adds under the
        // root.
        if (tp == null) {
            clearSelection();
        }
    }
}
