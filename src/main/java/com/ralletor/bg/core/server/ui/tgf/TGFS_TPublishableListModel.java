/*
 * Exposes one list of publishables both as a one-column table model and as a list model. Both
 * views read the list given to the constructor directly, so changes to that list show on the next
 * call.
 */
package com.ralletor.bg.core.server.ui.tgf;

import java.util.List;

import javax.swing.ListModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;

public class TGFS_TPublishableListModel extends AbstractTableModel implements ListModel<TGFS_IPublishable> {
                
    private List<TGFS_IPublishable> iPublishables;
    
    /**
     * List-data listeners are kept here under ListDataListener.class, apart from the table-model
     * listeners that AbstractTableModel keeps itself.
     */
    private EventListenerList iListenerList = new EventListenerList();
    
    TGFS_TPublishableListModel(List<TGFS_IPublishable> aPublishables) {
        iPublishables = aPublishables;
    }

    // @formatter:off
    // ----------------------------------------------------------------------------
    // override AbstractTableModel
    // ----------------------------------------------------------------------------
    // @formatter:on    

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public int getRowCount() {
        return iPublishables.size();
    }

    @Override
    public Object getValueAt(int aRowIndex, int aColumnIndex) {
        // The column index is ignored because only column 0 exists. Each cell value is the
        // publishable object itself, which the renderer turns into a name and an icon.
        return iPublishables.get(aRowIndex);
    }
    
    
    // @formatter:off
    // ----------------------------------------------------------------------------
    // override ListModel
    // ----------------------------------------------------------------------------
    // @formatter:on    
    
    @Override
    public int getSize() {
        return iPublishables.size();
    }

    @Override
    public TGFS_IPublishable getElementAt(int aIndex) {
        return iPublishables.get(aIndex);
    }

    @Override
    public void addListDataListener(ListDataListener aListener) {
        iListenerList.add(ListDataListener.class, aListener);
    }

    @Override
    public void removeListDataListener(ListDataListener aListener) {
        iListenerList.remove(ListDataListener.class, aListener);
    }
    
}
