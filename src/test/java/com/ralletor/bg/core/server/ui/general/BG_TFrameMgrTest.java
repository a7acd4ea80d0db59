/*
 * Listens to the active-window count of a named frame manager and raises that count to one. It
 * then sends the closing and closed window events, each with a null event, to see which of them
 * changes the count.
 */
package com.ralletor.bg.core.server.ui.general;

import static org.junit.Assert.assertEquals;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BG_TFrameMgrTest
{
    /** A close the window cancels leaves the count alone; only the real close lowers it. */
    @Test
    public void cancelledCloseKeepsTheWindowCounted()
    {
        BG_TFrameMgr mgr = BG_TFrameMgr.GetInstance("BG_TFrameMgrTest.cancelledClose");
        final List<Object> counts = new ArrayList<Object>();
        mgr.addPropertyChangeListener(BG_TFrameMgr.sActWinCount, new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) { counts.add(event.getNewValue()); }
        });
        // The count goes to one first, so the real close brings it back to the zero the listener
        // is expected to record.
        mgr.IncrementActiveWindowCount();

        mgr.windowClosing(null);
        assertEquals(0, counts.size());

        mgr.windowClosed(null);
        assertEquals(1, counts.size());
        assertEquals(Integer.valueOf(0), counts.get(0));
    }
}
