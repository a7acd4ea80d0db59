package com.ralletor.bg.core.server.ui.components.outlookbar;

import java.net.URL;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * This is a default OutlookBarModel.
 * <p>
 * It stores a String for each label and optionally stores an
 * Icon for each value in the label.
 * <p>
 * An Icon is automatically added when an an
 * addItem(int, String, Icon) method is called with a Icon
 * parameter which is not null.
 */
public class DefaultOutlookBarModel extends AbstractOutlookBarModel
{
    /**
     * iItems and iIcons are parallel: the same tab index and item position address an item and its
     * icon. iTabs is independent, so items may exist for a tab index that has no tab name.
     */
    private ArrayList iTabs;
    private ArrayList iItems;
    private ArrayList iIcons;


    /**
     * Default constructor.
     */
    public DefaultOutlookBarModel()
    {
        iTabs = new ArrayList();
        iItems = new ArrayList();
        iIcons = new ArrayList();
    }


    /**
     * @see com.ralletor.bg.core.server.ui.components.outlookbar.OutlookBarModel#getTabCount()
     */
    @Override
    public int getTabCount()
    {
        return iTabs.size();
    }


    /**
     * @see com.ralletor.bg.core.server.ui.components.outlookbar.OutlookBarModel#getItemCount(int)
     */
    @Override
    public int getItemCount( final int pTab )
    {
        // A tab beyond the stored rows counts as empty. A negative index throws
        // IndexOutOfBoundsException.
        if( pTab >= iItems.size() )
        {   
            return 0;
        }

        final ArrayList row = (ArrayList)iItems.get( pTab );
        
        if( row == null )
        {
            return 0;
        }
        
        return row.size();
    }


    /**
     * @see com.ralletor.bg.core.server.ui.components.outlookbar.OutlookBarModel#getTabName(int)
     */
    @Override
    public String getTabName( final int pTab )
    {
        // Throws IndexOutOfBoundsException for an unknown tab and NullPointerException if a null
        // tab name was added.
        return ( iTabs.get( pTab ) ).toString();
    }


    /**
     * Sets name of tab.
     * 
     * @see com.ralletor.bg.core.server.ui.components.outlookbar.AbstractOutlookBarModel#setTabName(int, java.lang.String)
     */
    @Override
    public void setTabName( final int pTab, final String pName )
    {
        // The tab must already exist. set does not grow the list.
        iTabs.set( pTab, pName );
        fireOutlookBarDataChanged();
    }


    /**
     * Add a tab to the model.
     * 
     * @param pTabName the name of the tab.
     */
    public void addTab( final Object pTabName )
    {
        iTabs.add( pTabName );
        fireOutlookBarDataChanged();
    }


    /**
     * Returns the index of a tab in the model.
     * 
     * @param pTabName the name of the tab.
     * 
     * @return the index of the tab, or -1 if the model has no such tab.
     */
    public int containsTab( final Object pTabName )
    {
        // Matches by equals.
        return iTabs.indexOf( pTabName );
    }


    /**
     * Add a String item to a tab in the model.
     * 
     * @param pTab the tab.
     * @param pItem the item.
     */
    public void addItem( final int pTab, final String pItem )
    {
        addItem( pTab, pItem, (Icon)null );
    }


    /**
     * Add a String item to a tab in the model.
     * 
     * @param pTab the tab.
     * @param pItem the item.
     * @param pIconName the name of the icon.
     */
    public void addItem( final int pTab, final String pItem, final String pIconName )
    {
        URL url = null;
        
        if( pIconName != null )
        {
            // A name without a leading "/" is resolved relative to this class's package. A missing
            // resource adds the item without an icon.
            url = getClass().getResource( pIconName );
        }
        
        if( url == null )
        {
            addItem( pTab, pItem, (Icon)null );
        }
        
        else
        {
            addItem( pTab, pItem, new ImageIcon( url ) );
        }
    }


    /**
     * Add a String item and an Icon to a tab in the model.
     * 
     * @param pTab the tab.
     * @param pItem the item.
     * @param pIcon the icon.
     */
    public void addItem( final int pTab, final String pItem, final Icon pIcon )
    {
        int pos = pTab;
        
        // Grows both lists together so the tab index exists. Adding to tab 3 of an empty model
        // creates empty rows 0 to 3.
        while( pos >= iItems.size() )
        {
            iItems.add( iItems.size(), new ArrayList() );
            iIcons.add( iIcons.size(), new ArrayList() );
        }
        
        final ArrayList row = (ArrayList)iItems.get( pTab );
        final ArrayList iconRow = (ArrayList)iIcons.get( pTab );
        row.add( pItem );
        
        // keep icons aligned with their items, a missing icon is stored as null
        iconRow.add( pIcon );
        
        // Every added item fires its own change event, so bulk loading notifies once per item.
        fireOutlookBarDataChanged();
    }


    /**
     * Get the value at a particular tab and item. 
     * The item is actually stored as a String.
     * 
     * @see com.ralletor.bg.core.server.ui.components.outlookbar.OutlookBarModel#getValueAt(int,int)
     */
    @Override
    public Object getValueAt( final int pTab, final int pItem )
    {
        // Unlike getItemCount, a tab beyond the stored rows throws IndexOutOfBoundsException here.
        final ArrayList row = (ArrayList)iItems.get( pTab );
        
        if( row == null )
        {
            return null;
        }
        
        return row.get( pItem );
    }


    /**
     * Get the Icon at a particular tab and item.
     * <p>
     * Optional.  Implementations can return null instead.
     * 
     * @param pTab the tab.
     * @param pItem the item.
     * 
     * @return the Icon at a particular tab and item.
     */
    public Icon getIconAt( final int pTab, final int pItem )
    {
        final ArrayList row = (ArrayList)iIcons.get( pTab );
        
        if( row == null )
        {
            return null;
        }
        
        // An item position past the end gives null rather than an exception.
        if( pItem >= row.size() )
        {
            return null;
        }
        
        return ( Icon )row.get( pItem );
    }
}
