package com.ralletor.bg.core.server.ui.cfsedt;

import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Defines a default group plug-in.<br>
 * This plug-in is mostly used by other plug-ins as a basic building block
 * from which other plug-ins may inherit.
 *
 */
public abstract class CFS_TDefaultGroupPlugIn extends DefaultMutableTreeNode implements CFS_IPlugIn, BG_IFreeable
{
    /**
     * Only the icon is stored here; GetLicense, GetConfigPanel and BGFree must come from
     * subclasses.
     */
    private Icon iIcon;

    /**
     * Creates a new group plug-in
     */
    public CFS_TDefaultGroupPlugIn()
    {
        this( null );
    }

    /**
     * Creates a new group plug-in with the given user object
     */
    public CFS_TDefaultGroupPlugIn( Object aUserObject )
    {
        // Unlike the dummy plug-in, a group allows children by default.
        this( aUserObject, true );
    }

    /**
     * Creates a new group plug-in with the given user object and icon
     */
    public CFS_TDefaultGroupPlugIn( Object aUserObject, Icon aIcon )
    {
        this( aUserObject, true, aIcon );
    }

    /**
     * Creates a new group plug-in with the given user object and allowsChildren
     */
    public CFS_TDefaultGroupPlugIn( Object aUserObject, boolean aAllowsChildren )
    {
        this( aUserObject, aAllowsChildren, null );

    }

    /**
     * Creates a new group plug-in with the given user object, allowsChildren and icon
     */
    public CFS_TDefaultGroupPlugIn( Object aUserObject, boolean aAllowsChildren, Icon aIcon )
    {
        // allowsChildren false makes this node a leaf, and then DefaultMutableTreeNode.insert/add
        // throw IllegalStateException.
        super( aUserObject, aAllowsChildren );
        iIcon = aIcon;
    }


    @Override
    public Icon GetIcon()
    {
        return iIcon;
    }


    @Override
    public boolean CanCreateChild()
    {
        // This only covers CreateChild. Children can still be added with add or insert when the
        // node allows children.
        return false;
    }


    @Override
    public CFS_IPlugIn CreateChild() throws Exception
    {
        // Returns null, which means not successful under the interface contract, where the dummy
        // plug-in throws instead.
        return null;
    }


    @Override
    public boolean CanRemoveFromParent()
    {
        return false;
    }


    @Override
    public boolean RemoveFromParent() throws Exception
    {
        return false;
    }


    @Override
    public boolean CanRename()
    {
        return false;
    }


    @Override
    public boolean Rename( String aNewName ) throws Exception
    {
        return false;
    }


    @Override
    public Object CopyTo() throws Exception
    {
        // Null means there is nothing to copy, where the dummy plug-in returns itself.
        return null;
    }


    @Override
    public boolean PasteFrom( Object aElem ) throws Exception
    {
        return false;
    }


    @Override
    public void RecallConfigPanel( JPanel aPanel )
    {
        // empty

    }


    @Override
    public String Consolidate() throws Exception
    {
        return null;
    }

}
