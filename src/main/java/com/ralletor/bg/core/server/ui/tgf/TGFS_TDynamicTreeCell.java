package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A cell renderer/editor for a dynamic tree (TGFS_TDynamicTree).
 * 
 * The cell renderer contains a title with a remove button.
 * The component to render/edit is embedded in a TGFS_TDisclosablePanel.
 */
class TGFS_TDynamicTreeCell extends TGFS_TDisclosablePanel
{
    private static final BG_TImageIcon REMOVE_ICON=BG_TImageIcon.LoadImageFor("remove-in-grey-circle");
    
    /**
     * Null until setModel runs. The remove button and fireDisclosureChangedEvent both expect
     * setModel to have set a non-null tree and path first.
     */
    private TGFS_TDynamicTree mTree=null;			  // Used in fireDisclosureChangedEvent
    private TreePath mTreePath=null;				  // Used in fireDisclosureChangedEvent
    private Component mComponent;						  //Given component	
    private TitlePanel mTitle=new TitlePanel();	//Our title panel
    
    class TitlePanel extends JPanel
    {
        TitlePanel()
        {
            //Construct a panel to display the title
            setOpaque(false);
            setLayout(new BorderLayout());
            
            final JButton closeFigure=new JButton();
            closeFigure.setBorderPainted(false);
            closeFigure.setBorder(null);
            // The button cannot take focus, so clicking remove does not pull focus away from an
            // open editor.
            closeFigure.setFocusable(false);
            closeFigure.setMargin(new Insets(0, 0, 0, 0));
            closeFigure.setText(null);
            closeFigure.setIconTextGap(0);
            closeFigure.setIcon(REMOVE_ICON);
            closeFigure.setPressedIcon(REMOVE_ICON);
            closeFigure.setSize(REMOVE_ICON.getIconWidth(),REMOVE_ICON.getIconHeight());
            closeFigure.setOpaque(false);
            closeFigure.addActionListener(new ActionListener() 
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Editing is cancelled before the removal, so the open editor is discarded
                    // rather than left on a node that no longer exists. removeNodeFromParent
                    // throws IllegalArgumentException for a node with no parent, such as the root.
                    if (mTree.isEditing()) mTree.cancelEditing();
                    ((DefaultTreeModel)mTree.getModel()).removeNodeFromParent((MutableTreeNode)mTreePath.getLastPathComponent());
                }
            });
            
            final JToolBar titleBar=new JToolBar();
            titleBar.setOpaque(false);
            titleBar.setFloatable(false);
            titleBar.setBorderPainted(false);
            titleBar.setRollover(false);
            titleBar.setBorder(BorderFactory.createEmptyBorder(0,0,0,3));
            titleBar.setLayout(new BorderLayout());
            titleBar.add(closeFigure,BorderLayout.CENTER);
            add(titleBar,BorderLayout.EAST);
        }
        
        /**
         * Set the component that will be displayed in the title.
         */
        public void setComponent(Component component)
        {
            add(component,BorderLayout.CENTER);
        }
    };
    
    /**
     * Create a new cell of the dynamic tree.
     */
    TGFS_TDynamicTreeCell()
    {
        setTitle(mTitle);
    }
    
    /**
     * Refresh the model with given values.
     * Note: called when rendering or editing a tree node.
     */ 
    void setModel(TGFS_TDynamicTree tree,TreePath path,Component component)
    {
        mTree=tree;
        mTreePath=path;
        mComponent=component;
        
        // The cast needs the given component to be a JComponent.
        setContent((JComponent)mComponent);
        
        // The disclosed state follows the tree's expansion of this path. A null path, e.g. from a
        // row outside the tree, shows the cell collapsed.
        setDisclosed((mTreePath!=null ? mTree.isExpanded(mTreePath) : false));
    }
    
    /**
     * Set title to use for this cell (associated to the component).
     */ 
    void setTitle(Component title)
    {
        mTitle.setComponent(title);
    }
    
    /**
     * Set the border of this cell.
     */
    public void setBorder(Border border) 
    {
        super.setBorder(border);
    }
    
    /**
     * When revalidation needed, maybe the structure of the tree is changed so check !
     */
    public void revalidate() 
    {
        // mTree stays null until the first setModel, so the editor update below is guarded.
        super.revalidate();
        
        //This cell has changed, but we're editing the cell so the editor also needs to
        //be resized and repositioned => call updateEditor method
        if (mTree!=null && mTree.isEditing()) ((TGFS_TDynamicTree.TGFS_TDynamicTreeUI)mTree.getUI()).updateEditor();
    }
    
    /**
     * Expand/collapse the tree if we changes the disclosed state of the cell. 
     */ 
    protected void fireDisclosureChangedEvent() 
    {
        // Expanding or collapsing the tree keeps it in step with the panel. The next setModel
        // reads the expansion back and restores the same disclosed state.
        if (isDisclosed())
        {
            //We opened this node, expand the path
            mTree.expandPath(mTreePath);
            
            //Make sure the next child is visible
            mTree.scrollPathToVisible(mTreePath);
        }
        else
        {
            //Collapse the path so that this node gets closed
            mTree.collapsePath(mTreePath);
        }
        
        //notify the model to relayout, otherwise the JTree size is not updated so that the view does not respect the
        //component preferredSize.
        if (mComponent!=null)
        {
            ((DefaultTreeModel)mTree.getModel()).nodeChanged((TreeNode)mTreePath.getLastPathComponent());
        }
    }
}
