package com.ralletor.bg.core.server.ui.components.outlookbar;

import static org.junit.Assert.assertEquals;

import java.awt.BorderLayout;
import java.awt.Container;

import org.junit.Test;

public class JOutlookBarTest
{
    /** A bar built on a given model lays out again when a tab is added to that model. */
    @Test
    public void barBuiltWithModelFollowsAddedTab()
    {
        DefaultOutlookBarModel model = new DefaultOutlookBarModel();
        model.addTab("A");
        model.addTab("B");
        JOutlookBar bar = new JOutlookBar(model);
        bar.forceSelection(0, -1);

        model.addTab("C");

        Container south = (Container) ((BorderLayout) bar.getLayout()).getLayoutComponent(BorderLayout.SOUTH);
        assertEquals(2, south.getComponentCount());
    }
}
