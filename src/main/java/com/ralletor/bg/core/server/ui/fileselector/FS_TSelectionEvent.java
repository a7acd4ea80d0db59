/*
 * Carries a selection change to listeners: the vector of selected nodes, stored as given and not
 * copied, and whether the selection is still adjusting.
 */
package com.ralletor.bg.core.server.ui.fileselector;

import java.util.EventObject;
import java.util.Vector;

public class FS_TSelectionEvent extends EventObject {
    private java.util.Vector<FS_TNode> iSelected;
    private boolean iAdjusting;

    public FS_TSelectionEvent(Object source, Vector<FS_TNode> aSelected, boolean aAdjusting) {
        super(source);
        iSelected = aSelected;
        iAdjusting = aAdjusting;
    }

    public java.util.Vector<FS_TNode> getSelection() {
        return iSelected;
    }

    public boolean getValueIsAdjusting() {
        return iAdjusting;
    }
}
