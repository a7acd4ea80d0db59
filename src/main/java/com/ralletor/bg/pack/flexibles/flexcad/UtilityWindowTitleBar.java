/*
 * Provides a blue draggable strip placed at the top of a utility container. Dragging the strip
 * moves both the utility window and its container by the distance the mouse moved.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JPanel;

class UtilityWindowTitleBar extends JPanel {
    private UtilityWindowContainer iParent;
    private int iOriginalX;
    private int iOriginalY;

    public UtilityWindowTitleBar (String inTitle, UtilityWindowContainer inParent) {
        iParent = inParent;

        // set background
        setBackground(Color.blue);

        // always need some space on top.
        setMinimumSize(new Dimension(14, 14));

        // change title bar location when dragging it
        addMouseListener(new MouseAdapter() {
            @Override
			public void mousePressed(MouseEvent e) {
                // The press point is in title bar coordinates. Because the bar moves with the
                // window, this point stays under the cursor for the whole drag.
                iOriginalX = e.getX();
                iOriginalY = e.getY();
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
			public void mouseDragged(MouseEvent e) {
                // Offset from the press point, for example a press at (50,5) and a drag event at
                // (53,9) move the window by (3,4).
                int mouseMovedBy_DX = e.getX()-iOriginalX;
                int mouseMovedBy_DY = e.getY()-iOriginalY;
                // set main window position
                Point p = iParent.getUtilityWindow().getLocationOnScreen();
                p.x += mouseMovedBy_DX;
                p.y += mouseMovedBy_DY;
                // The utility window is moved first, and the container is placed at the same point
                // so the two stay aligned.
                iParent.getUtilityWindow().setLocationOnScreen(p.x, p.y);
                // and utility Container follows
                iParent.setLocation(p.x, p.y);
            }
        });
    }
}
