package com.ralletor.bg.core.server.ui.pilot2.plugins.cloudjobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.dorviza.server.cloud.map.clt.CM_TS2Job;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollDataProvider;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollPage;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTableModel;

import java.awt.Component;
import java.awt.Container;
import java.util.Collections;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class PL_TActiveCloudJobSelectionDialogTest
{
    private static PL_TActiveCloudJobsTable findTable(Container c)
    {
        for (Component child : c.getComponents())
        {
            if (child instanceof PL_TActiveCloudJobsTable) return (PL_TActiveCloudJobsTable) child;
            if (child instanceof Container)
            {
                PL_TActiveCloudJobsTable t = findTable((Container) child);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** A row selected and then cancelled gives no job back. */
    @Test
    public void cancelReturnsNoJob() throws Exception
    {
        final PL_TActiveCloudJobSelectionDialog[] dlg = new PL_TActiveCloudJobSelectionDialog[1];
        final PL_TActiveCloudJobsTable[] table = new PL_TActiveCloudJobsTable[1];
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {
            dlg[0] = new PL_TActiveCloudJobSelectionDialog(null, "Select", false);
            table[0] = findTable(dlg[0].getContentPane());
            ((BG_TScrollTableModel<CM_TS2Job>) table[0].getModel()).setScrollDataProvider(new BG_IScrollDataProvider<CM_TS2Job>() {
                public BG_TScrollPage<CM_TS2Job> getPage(int aFrom, int aSize) {
                    return new BG_TScrollPage<CM_TS2Job>(1, 0, Collections.singletonList(new CM_TS2Job()));
                }
            });
            table[0].refresh();
            table[0].getModel().getRowCount();
        }});
        final int[] rows = new int[1];
        for (int i = 0; i < 100 && rows[0] == 0; i++)
        {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(new Runnable() { public void run() { rows[0] = table[0].getModel().getRowCount(); }});
        }
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {
            table[0].setRowSelectionInterval(0, 0);
            assertNotNull(dlg[0].getSelectedJob());
            dlg[0].cancel();
        }});
        assertNull(dlg[0].getSelectedJob());
    }
}
