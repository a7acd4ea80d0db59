package com.ralletor.bg.core.server.bgmware.diag;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A JList that automatically scrolls to show the newest entries.
 * <p/>
 * Optionally a very long prototype cell value is set, wide enough to be used
 * for all list entries, which speeds up the layout of the list.
 */
@SuppressWarnings("serial")
class BGM_TTailList extends JList<String>
{
    /**
     * With aPrototypeCellValue set, a string of 600 'M' characters is the prototype, so cell width
     * and height come from it once rather than from each entry.
     */
    public BGM_TTailList(ListModel<String> aListModel, boolean aPrototypeCellValue)
    {
        super(aListModel);

        aListModel.addListDataListener(new ListDataHandler());
        if(aPrototypeCellValue)
        {
            // define special very long string
            final int svl = 600;
            final StringBuilder sb = new StringBuilder(svl);
            for(int i = 0; i < svl; i++)
            {
                sb.append("M");
            }
            // set this a prototype for all list elements
            setPrototypeCellValue(sb.toString());
        }
    }

    /**
     * Acts as its own Runnable, so every model event queues one scroll to the last row.
     */
    private class ListDataHandler implements ListDataListener, Runnable
    {
        public void contentsChanged(ListDataEvent aEvent)
        {
            scrollToEnd();
        }

        public void intervalAdded(ListDataEvent aEvent)
        {
            scrollToEnd();
        }

        public void intervalRemoved(ListDataEvent aEvent)
        {
            scrollToEnd();
        }

        private void scrollToEnd()
        {
            // Deferring runs the scroll after the current event handling finishes, when the list
            // has taken in the change.
            SwingUtilities.invokeLater(this);
        }

        public void run()
        {
            final ListModel<String> listModel = getModel();
            // This is the size, and the last index is one less. An empty list is not scrolled.
            final int lastIndex = listModel.getSize();
            if(lastIndex > 0)
            {
                ensureIndexIsVisible(lastIndex - 1);
            }
        }
    }
}
