package com.ralletor.bg.core.server.ui.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Defines a default dummy plug-in.
 * Implementing classes may inherit from this object if they need a CfgServer
 * plug-in that isn't configurable at all but should just be shown as an icon in the CfgServer Editor.
 *
 */
public abstract class CFS_TDefaultDummyPlugIn extends DefaultMutableTreeNode implements CFS_IPlugIn, BG_IFreeable
{
    /**
     * Only the icon is stored here; GetConfigPanel is left to subclasses.
     */
    private Icon iIcon;

    /**
     * Creates a new DummyPlugIn.<br/>
     * The translated "dummy" text is shown as the tree node name
     */
    public CFS_TDefaultDummyPlugIn()
    {
        // The tree shows the translation of the "dummy" key as the node name.
        this( Loc.translate( "dummy" ) );
    }

    /**
     * Creates a new DummyPlugIn.<br/>
     *
     * @param aText The name of this plug-in
     */
    public CFS_TDefaultDummyPlugIn( String aText )
    {
        this( aText, null );
    }

    /**
     * Creates a new DummyPlugIn.<br/>
     *
     * @param aText The name of this plug-in
     * @param aIcon An icon to be shown
     */
    public CFS_TDefaultDummyPlugIn( String aText, Icon aIcon )
    {
        // With allowsChildren false the node is a leaf, and DefaultMutableTreeNode.insert/add
        // throw IllegalStateException.
        super( aText, false );
        iIcon = aIcon;

    }


    @Override
    public String GetLicense()
    {
        return null;

    }


    @Override
    public boolean IsClassic()
    {
        return false;
    }


    @Override
    public Icon GetIcon()
    {
        return iIcon;

    }


    @Override
    public boolean CanCreateChild()
    {
        // This matches the leaf node created in the constructor.
        return false;

    }


    @Override
    public CFS_IPlugIn CreateChild() throws Exception
    {
        // Throws instead of returning null, so callers should check CanCreateChild first.
        throw new Exception( "Creating children not supported." );

    }


    @Override
    public boolean CanRemoveFromParent()
    {
        return false;

    }


    @Override
    public boolean RemoveFromParent() throws Exception
    {
        // Returning false reports failure, and the node stays attached to its parent.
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
        // Returns the node itself, so the pasted object is this live tree node.
        return this;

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
        // Returns null: a dummy has no consolidated string.
        return null;

    }


    @Override
    public void BGFree()
    {
        // empty

    }


}
