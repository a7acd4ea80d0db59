package com.ralletor.bg.core.server.ui.tgf;

import java.util.Vector;

import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * UndoManager that can take over the undoable edits of another manager.
 */
class BG_TUndoManager extends UndoManager {

    /**
     * Discards the redoable edits of this manager and adds the undoable
     * edits of the given manager.
     */
    public void addAll(BG_TUndoManager um)
    {
        // Redoable edits are dropped first so the added edits follow the current undo position.
        trimEdits(getIndexOffNextAdd(), edits.size() - 1);

        Vector v = new Vector(um.edits); // don't alter source vector: copy it!
        int n = um.getIndexOffNextAdd();

        // Only the source's undoable edits are taken; its redoable ones are skipped.
        for (int i = 0; i < n; ++i)
            addEdit((UndoableEdit)v.elementAt(i));
    }

    /**
     * Returns 0 when nothing can be undone.
     */
    public int getIndexOffNextAdd()
    {
        UndoableEdit ue = editToBeUndone();

        if (ue != null) {
            int i = edits.indexOf(ue);
            return i + 1;

        } else
            return 0;
    }
}
