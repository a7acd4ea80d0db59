package com.ralletor.bg.core.server.ui.cfsedt;

import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.tree.MutableTreeNode;

/**
 * All possible CfgServer plug-ins have to implement at least the interface.
 * They are used as data providers and data holders for the tree used in the CfgServer's Editor.
 * Just one plug-in is given at the time edited by the options panel (which is right hand side
 * next to the tree).
 */
public interface CFS_IPlugIn extends MutableTreeNode
{
    /**
     * Level of access that allows using this plug-in. Levels are ordered in a way
     * so that the levels defined lower automatically include all the levels defined closer to the top.
     */
    enum AccessLevel
    {
        /**
         * Administrator(s) or any user with a higher access level are permitted to configure this plug-in
         */
        ADMIN,

        /**
         * Only system administrator(s) or user(s) with any other higher access level are permitted to configure this plug-in
         */
        SYSTEM_ADMIN;

        /**
         * Determine if the specified access level is included in this one.
         *
         * @param aBaseLevel Level to be tested (cannot be null)
         * @return True if the specified level is included in this one, false otherwise
         */
        boolean includes( final AccessLevel aBaseLevel )
        {
            // Uses enum declaration order: SYSTEM_ADMIN.includes(ADMIN) is true,
            // ADMIN.includes(SYSTEM_ADMIN) is false, and each level includes itself. A new level
            // must be inserted at its rank, because reordering the constants changes what every
            // level includes. A null argument throws NullPointerException.
            return ( this.compareTo( Objects.requireNonNull( aBaseLevel ) ) >= 0 );

        }

    }

    /**
     * Returns the license string that applies to that component.
     * Return null for no license.
     *
     * @return the license string, can be null for no license
     */
    public abstract String GetLicense();

    /**
     * Returns the level of access that allows using this plug-in.
     * The default implementation returns most restrictive AccessLevel.SYSTEM_ADMIN.
     *
     * @return The level of access that allows using this plug-in
     */
    public default AccessLevel GetAccessLevel()
    {
        // A plug-in that does not override this gets the most restrictive level, so it is only
        // usable at SYSTEM_ADMIN level.
        return AccessLevel.SYSTEM_ADMIN;
    }

    /**
     * Returns an icon that is used in the tree representation of that component.<br>
     * Returns null for no icon.
     *
     * @return the icon.
     */
    public default Icon GetIcon()
    {
        // Null means the tree node gets no plug-in specific icon.
        return null;
    }

    /**
     * Returns a JPanel that is used as a configuration panel to edit/view the current settings.<br>
     * Returns null for no configurable panel.<br>
     * <i><b>If the test license fails then it should return null.</b></i>
     *
     * @return the configuration panel or null
     */
    public abstract JPanel GetConfigPanel();

    /**
     * Called before the configuration panel is used again.
     * Gives a hook to be notified when panel is used.
     *
     * @param aPanel the configuration panel returned in {@link #GetConfigPanel()}
     */
    public abstract void RecallConfigPanel( JPanel aPanel );

    /**
     * Tells if a child may be created or not.
     * The default implementation returns true.
     *
     * @return true if a child can be created, false otherwise
     */
    public default boolean CanCreateChild()
    {
        // The Can... defaults are permissive. A plug-in that cannot create, remove or rename
        // should override both the Can... method and the matching action.
        return true;
    }

    /**
     * Creates a sub item.<br>
     * Returns null, if it was not successful.
     *
     * @return the created plug-in
     */
    public abstract CFS_IPlugIn CreateChild() throws Exception;

    /**
     * Tells if the item may be removed from parent or not.
     * The default implementation returns true.
     *
     * @return true if the item can be removed, false otherwise
     */
    public default boolean CanRemoveFromParent()
    {
        // Returning true here does not remove anything; RemoveFromParent still decides and may
        // refuse by returning false.
        return true;
    }

    /**
     * Removes the item from its parent.
     * If confirmation is needed, it's up to this procedure to deal with it.
     *
     * @return false if it was not successful
     */
    public abstract boolean RemoveFromParent() throws Exception;

    /**
     * Tells if the item may be renamed.
     * The default implementation returns true.
     *
     * @return true if the item can be renamed, false otherwise
     */
    public default boolean CanRename()
    {
        // Rename may still return false even when this reports true.
        return true;
    }

    /**
     * Renames the current plug-in.<br>
     * Returns false if it was not successful
     *
     * @param aNewName to new name
     * @return true if renaming was successful, false otherwise
     * @throws Exception in case of any other problem
     */
    public abstract boolean Rename( String aNewName ) throws Exception;

    /**
     * @return Consolidated string of the node
     */
    public abstract String Consolidate() throws Exception;

    /**
     * Other plug-ins might want to put the 'contents' of this plug-in into an Archive, so give them an object to put in there...
     * (compare to clipboard)
     *
     * @return object that contains all data to 'paste' (Array, String, etc. ...)
     */
    public abstract Object CopyTo() throws Exception;

    /**
     * If other plug-ins want to 'paste' data of this plug-in: give them a chance to do so...
     *
     * @param aElem object to paste
     * @return true if paste was successful, false otherwise
     * @throws Exception in case of problems
     */
    public abstract boolean PasteFrom( Object aElem ) throws Exception;

    /**
     * Signal that the given data is no longer held.<br>
     * The default implementation does nothing.
     *
     * @param aObj The object data that won't be needed anymore
     */
    public default void SelectData( Object aObj )
    {
        // NADA
    }

    /**
     * The default implementation returns false.
     *
     * @return true if the CfsEdt should refresh when configuration has been modified for this node else false
     */
    public default boolean IsClassic()
    {
        // With false, this node's configuration changes do not ask the editor to refresh.
        return false;
    }

}
