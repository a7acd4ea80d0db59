package com.ralletor.bg.core.server.ui.pilot2.simulator;

import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JTextArea;

/**
 * A text area that moves the caret to the click position when a popup is requested
 */
public class S_TTextArea extends JTextArea {

    /**
     * Constructor
     */
    public S_TTextArea() {
        super();

        setTabSize(1);
        setMargin(new Insets(5, 5, 5, 5));
    }

    /**
     * Move the caret to the clicked position unless it lies within the current selection
     */
    @Override
    public Point getPopupLocation(MouseEvent me) {

        // The popup location from the superclass is returned unchanged; only the caret moves.
        Point location = super.getPopupLocation(me);

        // Get the model position of the click
        int position = viewToModel(me.getPoint());

        // Get the selection
        int startSel = getSelectionStart();
        int endSel = getSelectionEnd();

        // If the click is outside the selection, position the caret, else keep the selection
        if (startSel == -1 || endSel == -1 || position < startSel || position > endSel) {
            // setCaretPosition also drops the selection. For example, with selection 10–20, a
            // right click at 15 keeps it, while one at 25 moves the caret there.
            setCaretPosition(position);
        }

        return location;
    }
}
