package com.ralletor.bg.core.server.ui.components.outlookbar.event;

import com.ralletor.bg.core.server.ui.components.outlookbar.OutlookBarModel;

import java.util.EventObject;

/**
 * Represents a change in the model.  
 * Identifies the tab/item that was changed; an index that is not set is -1.
 */
public class OutlookBarModelEvent extends EventObject
{
    /**
     * Create a new OutlookBarModelEvent
     * @param source  the source of the event
     */
    public OutlookBarModelEvent(OutlookBarModel source) {
        // Both indices stay -1, so the change is not tied to a tab or item.
        super(source);
    }

    /**
     * Create a new OutlookBarModelEvent
     * Identifies a change in tab [aTabIndex] and/or item [aItemIndex]
     * @param source  the source of the event
     */
    public OutlookBarModelEvent(OutlookBarModel source, int aTabIndex, int aItemIndex) {
     
			super(source);
			
			iTabIndex = aTabIndex;
			iItemIndex = aItemIndex;
    }
		
		public int getTabIndex( ) {return iTabIndex;} 
		public int getItemIndex() {return iItemIndex;} 
		
		/**
		 * These initializers run before the constructor body, so the three-argument constructor
		 * overwrites them.
		 */
		private int iTabIndex  = -1;
		private int iItemIndex = -1;
}
