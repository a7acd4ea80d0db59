package com.ralletor.bg.core.server.ui.components.outlookbar;

import com.ralletor.bg.core.server.ui.components.outlookbar.event.OutlookBarModelEvent;
import com.ralletor.bg.core.server.ui.components.outlookbar.event.OutlookBarModelListener;

import javax.swing.event.EventListenerList;

/**
 * An abstract implementation of OutlookBarModel.
 */
public abstract class AbstractOutlookBarModel implements OutlookBarModel
{
    // Essentially a collection of listeners.
    protected EventListenerList iEventListenerList = new EventListenerList();

    
    /**
     * Default no-op constructor.
     */
    public AbstractOutlookBarModel() {}

    
    /**
     * Returns the number of tabs in the OutlookBar.
     * 
     * @return the number of tabs.
     * 
     * @see com.ralletor.bg.core.server.ui.components.outlookbar.OutlookBarModel#getTabCount()
     */
    @Override
    public int getTabCount() 
    { 
        // Defaults describe an empty model. Subclasses override these to report real tabs and
        // items.
        return 0; 
    }

    
    /**
     * Returns the number of items in the named tab.
     * 
     * @param pTab the named tab.
     * 
     * @return the number of items in the named tab.
     * 
     * @see com.ralletor.bg.core.server.ui.components.outlookbar.OutlookBarModel#getItemCount(int)
     */
    @Override
    public int getItemCount(final int pTab) 
    {
    	return 0; 
    }

    
    /**
     * Sets the name of the given tab to pName.
     * 
     * @param pTab the given tab.
     * @param pName the name of the given tab.
     */
    public void setTabName(final int pTab, final String pName) 
    {
    }

    
    /**
     * Returns the name of the given tab.
     * <p>
     * This implementation translates
     * a zero-based index into an Excel style alphabetic label
     * e.g. 0 is "A", 3 is "D", 26 is "AA", 
     * 29 is "AD", 800 is "ADU".
     * <p>
     * You need only override this method if you want
     * different default tab names.
     *  
     * @param pTab the given tab.
     * 
     * @return the name of the given tab.
     *  
     * @see com.ralletor.bg.core.server.ui.components.outlookbar.OutlookBarModel#getTabName(int)
     */
    @Override
    public String getTabName( final int pTab ) 
    {
        // A negative tab skips the loop and returns an empty string.
        String str = "";
        int tab = pTab;

        // this algorithm uses a base-26 system 
        // where A=0, B=1, ..., Z=25.
        
        while( tab >= 0 )
        {
            final int code = ( tab % 26 ) + 65; // 65 is ASCII for A
            str = (char)code + str;
            // The minus one makes the label scheme bijective, so "Z" (25) is followed by "AA" (26)
            // and not "BA". For 800: 800 % 26 = 20 gives 'U', then 29 % 26 = 3 gives 'D', then 0
            // gives 'A', which yields "ADU".
            tab = ( tab / 26 ) - 1;
        }

        return str;
    }

    
    /**
     * Returns the class for the given item. 
     * <p>
     * The JOutlookBar uses this to determine:
     * <ul>
     * <li> what renderer to use 
     * <li> what to send to an OutlookBarHeaderListener
     * </ul>
     * 
     * @param pTab the given tab.
     * 
     * @return the class for the given item. 
     * @see com.ralletor.bg.core.server.ui.components.outlookbar.OutlookBarModel#getTabClass(int)
     */
    @Override
    public Class getTabClass( final int pTab )
    {
    	return Object.class;
    }


    /**
     * Returns the value of the given item. 
     * <p>
     * The JOutlookBar uses this to determine:
     * <ul>
     * <li> how it appears (unless a renderer is used) 
     * <li> what to send to an OutlookBarItemListener
     * </ul>
     * 
     * @param pTab the given tab. 
     * @param pItem the given tab item.
     * 
     * @return the value of the given item.
     * 
     * @see com.ralletor.bg.core.server.ui.components.outlookbar.OutlookBarModel#getValueAt(int, int)
     */
   @Override
   public abstract Object getValueAt(int pTab, int pItem);


    /**
     * Add a listener to the list that's notified each time a change 
     * to the data model occurs.
     * 
     * @param pListener the {@link com.ralletor.bg.core.server.ui.components.outlookbar.event.OutlookBarModelListener OutlookBarModelListener}
     * 
     * @see com.ralletor.bg.core.server.ui.components.outlookbar.OutlookBarModel#addOutlookBarModelListener(com.ralletor.bg.core.server.ui.components.outlookbar.event.OutlookBarModelListener)
     */
    @Override
    public void addOutlookBarModelListener( final OutlookBarModelListener pListener )
    {
        // EventListenerList ignores a null listener, so adding null has no effect.
        iEventListenerList.add( OutlookBarModelListener.class, pListener );
    }


    /** 
     * Removes a listener from the list that's notified each time a change 
     * to the data model occurs.
     * 
     * @param pListener the {@link com.ralletor.bg.core.server.ui.components.outlookbar.event.OutlookBarModelListener OutlookBarModelListener}
     * 
     * @see com.ralletor.bg.core.server.ui.components.outlookbar.OutlookBarModel#removeOutlookBarModelListener(com.ralletor.bg.core.server.ui.components.outlookbar.event.OutlookBarModelListener)
     */
    @Override
    public void removeOutlookBarModelListener( final OutlookBarModelListener pListener)
    {
        iEventListenerList.remove( OutlookBarModelListener.class, pListener );
    }


    /**
     * Notifies all listeners that the model has changed.
     * 
     * @param pEvent the {@link com.ralletor.bg.core.server.ui.components.outlookbar.event.OutlookBarModelEvent OutlookBarModelEvent}
     */
    protected void fireOutlookBarChanged( final OutlookBarModelEvent pEvent )
    {
        // The array holds class and listener pairs: the listener class at even indexes and the
        // listener right after it.
        final Object[] listeners = iEventListenerList.getListenerList();
        
        // Walks the pairs from the last one back, so the most recently added listener is notified
        // first.
        for( int i = listeners.length - 2; i >= 0; i -= 2 )
        {
            // Only entries registered under OutlookBarModelListener are notified. Other listener
            // types sharing the list are skipped.
            if( listeners[i] == OutlookBarModelListener.class)
            {
                ( (OutlookBarModelListener)listeners[ i + 1 ] ).outlookBarChanged( pEvent );
            }
        }
    }


    /**
	 * Notifies all listeners that the data of the model has changed.
	 */
    public void fireOutlookBarDataChanged()
    {
        // A new event with this model as source is built for every notification.
        fireOutlookBarChanged( new OutlookBarModelEvent( this ) );
    }
}
