/*
 * Starts Swing drag-and-drop from code instead of from a mouse listener. exportAsDrag checks the
 * requested action, then hands the mouse event to one static gesture recognizer, which fires the
 * gesture to DragHandler. DragHandler gets the Transferable and an optional drag image from the
 * component's transfer handler, which must be a BG_TTransferHandler because it is cast to one. It
 * then starts the drag and reports the outcome back through exportDone, which detaches the
 * recognizer again. Autoscrolling is switched off during the drag and restored afterwards.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class BG_TTransferHandler extends TransferHandler
{
    public BG_TTransferHandler()
    {
        super();
    }

    public BG_TTransferHandler(String property)
    {
        super(property);
    }

    public void exportAsDrag(JComponent c, InputEvent e, int action)
    {
        // ensure that the drop action is allowed
        int srcActions = getSourceActions(c);

        // Only a single COPY, MOVE or LINK action counts, triggered by a mouse event and allowed
        // by the source actions; a combined value such as COPY_OR_MOVE fails the equality checks.
        boolean dragEnabled = (e instanceof MouseEvent) && (action == COPY || action == MOVE || action == LINK) && ((action & srcActions) != 0);

        if (!dragEnabled)
        {
            action = NONE;
        }

        if (action == NONE || GraphicsEnvironment.isHeadless())
        {
            // A refused or headless drag still ends through exportDone with no data, so subclasses
            // see the export finish.
            exportDone(c, null, NONE);
            return;
        }

        // The recognizer is static and created lazily, so all handlers share one recognizer and
        // one DragHandler.
        if (mRecognizer == null)
        {
            mRecognizer = new SwingDragGestureRecognizer(new DragHandler());
        }

        // Fires the gesture directly, which calls DragHandler.dragGestureRecognized with this
        // component.
        mRecognizer.gestured(c, (MouseEvent)e, srcActions, action);
    }

    protected void exportDone(JComponent source, Transferable data, int action)
    {
        super.exportDone(source, data, action);

        if (mRecognizer != null)
        {
            // Clears the component so the shared recognizer keeps no reference to it after the
            // drag.
            mRecognizer.setComponent(null);
        }
    }

    /**
     * Null makes DragHandler center the drag image under the cursor; subclasses can return a fixed
     * offset instead.
     */
    public Point getVisualLocation()
    {
        return null;
    }

    private static class SwingDragGestureRecognizer extends DragGestureRecognizer
    {
        private static final long serialVersionUID = 1L;



        SwingDragGestureRecognizer(DragGestureListener dgl)
        {
            super(DragSource.getDefaultDragSource(), null, NONE, dgl);
        }

        void gestured(JComponent c, MouseEvent e, int srcActions, int action)
        {
            setComponent(c);
            setSourceActions(srcActions);
            appendEvent(e);

            fireDragGestureRecognized(action, e.getPoint());
        }

        /**
         * Left empty: the recognizer does not listen to the component itself and is driven only by
         * gestured.
         */
        protected void registerListeners()
        {
        }

        protected void unregisterListeners()
        {
        }
    }

    private static class DragHandler implements DragGestureListener, DragSourceListener
    {
        private boolean mScrolls;

        public void dragGestureRecognized(DragGestureEvent dge)
        {
            JComponent c = (JComponent)dge.getComponent();
            BG_TTransferHandler h = (BG_TTransferHandler)c.getTransferHandler();
            Transferable t = h.createTransferable(c);
            if (t != null)
            {
                // The old autoscroll value is kept in mScrolls so dragDropEnd or the failure path
                // can restore it.
                mScrolls = c.getAutoscrolls();
                c.setAutoscrolls(false);

                try
                {
                    Image dragImage = null;

                    Icon icon = h.getVisualRepresentation(t);
                    if (icon != null)
                    {
                        if (icon instanceof ImageIcon)
                        {
                            dragImage = ((ImageIcon)icon).getImage();
                        }
                        else
                        {
                            // Icons that are not ImageIcons are painted into an image with alpha
                            // of the icon's size.
                            BufferedImage image = new BufferedImage(icon.getIconWidth(),icon.getIconHeight(),BufferedImage.TYPE_4BYTE_ABGR);
                            Graphics g = image.getGraphics();
                            icon.paintIcon(c,g,0,0);
                            dragImage = image;
                        }
                    }

                    if (dragImage == null)
                    {
                        dge.startDrag(null,t,this);  // no image
                    }
                    else
                    {
                        int width = dragImage.getWidth(null);
                        int height = dragImage.getHeight(null);
                        Point offset = h.getVisualLocation();
                        if (offset == null)
                        {
                            // For example, a 40 by 20 image gives offset (-20, -10), putting the
                            // cursor at its center.
                            offset = new Point(-(width/2),-(height/2));
                        }

                        dge.startDrag(null,dragImage,offset,t,this);
                    }
                }
                catch (Throwable e)
                {
                    // A failure to start the drag is printed and autoscrolling restored here,
                    // since no drop end follows.
                    e.printStackTrace();
                    c.setAutoscrolls(mScrolls);
                }
            }
        }

        public void dragEnter(DragSourceDragEvent dsde)
        {
        }

        public void dragOver(DragSourceDragEvent dsde)
        {
        }

        public void dragExit(DragSourceEvent dse)
        {
        }

        public void dragDropEnd(DragSourceDropEvent dsde)
        {
            DragSourceContext dsc = dsde.getDragSourceContext();
            JComponent c = (JComponent)dsc.getComponent();
            // A failed drop reports NONE instead of the drop action.
            if (dsde.getDropSuccess())
            {
                ((BG_TTransferHandler)c.getTransferHandler()).exportDone(c,dsc.getTransferable(),dsde.getDropAction());
            }
            else
            {
                ((BG_TTransferHandler)c.getTransferHandler()).exportDone(c,dsc.getTransferable(),NONE);
            }
            c.setAutoscrolls(mScrolls);
        }

        public void dropActionChanged(DragSourceDragEvent dsde)
        {
        }
    }

    private static SwingDragGestureRecognizer mRecognizer = null;
}
