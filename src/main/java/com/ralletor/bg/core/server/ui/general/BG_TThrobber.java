/*
 * Shows a small busy animation and, when it is used as a cell renderer, reports each animation
 * step to registered repaint listeners so the host can repaint the cell. On Mac OS X the animation
 * is an indeterminate circular progress bar; on other platforms it is the "busy" image in a label.
 * mAnimatingComponent keeps whichever of the two was built, and setCellRendererComponent, dispose
 * and the repaint hooks all branch on its type. Both inner types call fireRepaintEvent, which
 * walks mEventListenerList. setRepaintObserver wraps a java.util.Observer as such a listener and
 * switches renderer mode on.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.ImageObserver;
import java.util.Observer;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.EventListenerList;

public class BG_TThrobber extends JPanel implements BG_IInsetable
{

    /**
     * Image icon whose frame updates, in renderer mode, become repaint events rather than going to
     * a component on screen.
     */
    private class AnimatingImageIcon extends ImageIcon
    {

        public AnimatingImageIcon(ImageIcon aIcon)
        {
            super(aIcon.getImage());
        }

        public void setCellRendererComponent(boolean aCellRenderer)
        {
            // Only true installs an observer; false leaves any observer already set in place.
            if (aCellRenderer)
                setImageObserver(new ImageIconObserver());
        }

        private class ImageIconObserver
            implements ImageObserver
        {

            public boolean imageUpdate(Image aImage, int aInfoFlags, int aX, int aY, int aWidth, int aHeight)
            {
                // Once dispose or another setImageObserver call replaces this observer, returning
                // false tells the image producer to stop sending updates to it.
                if (getImageObserver() != this)
                    return false;
                // A new frame or the complete image is available
                if ((aInfoFlags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0 && mEventListenerList.getListenerCount() > 0)
                {
                    BG_TRepaintEvent event = new BG_TRepaintEvent(BG_TThrobber.this);
                    fireRepaintEvent(event);
                }
                // Keep observing until the image is complete or aborted
                return (aInfoFlags & (ImageObserver.ALLBITS | ImageObserver.ABORT)) == 0;
            }

            ImageIconObserver()
            {
            }
        }

    }

    /**
     * Progress bar that, in renderer mode, reports itself as displayable and forwards every
     * repaint request as a repaint event.
     */
    private class AnimatingProgressBar extends JProgressBar
    {
        /**
         * Set by setCellRendererComponent and read by isDisplayable and repaint.
         */
        private boolean mIsCellRendererComponent;
      
        public void setCellRendererComponent(boolean aCellRenderer)
        {
            mIsCellRendererComponent = aCellRenderer;
            // A renderer is not added to a showing hierarchy the usual way. An ancestor-added
            // event is delivered by hand to a UI delegate that listens for it.
            if (aCellRenderer)
                try
                {
                    Object ui = getUI();
                    if (ui instanceof AncestorListener)
                    {
                        AncestorListener listener = (AncestorListener)ui;
                        // Source, ancestor and parent are all the bar itself, because it has no
                        // real ancestor while it is used as a renderer.
                        listener.ancestorAdded(new AncestorEvent(this, AncestorEvent.ANCESTOR_ADDED, this, this)
);
                    }
                }
                catch (Exception e)
                {
                    // A failure here only prints the trace; the flag is already set, so
                    // isDisplayable and repaint still act in renderer mode.
                    e.printStackTrace();
                }
        }

        public boolean isDisplayable()
        {
            // A renderer never joins a displayable hierarchy, so the superclass check alone would
            // report false.
            if (mIsCellRendererComponent)
                return true;
            else
                return super.isDisplayable();
        }

        public void repaint(long aTime, int aX, int aY, int aWidth, int aHeight)
        {
            super.repaint(aTime, aX, aY, aWidth, aHeight);
            // The normal repaint still runs first; listeners are told only in renderer mode and
            // only when at least one is registered.
            if (mIsCellRendererComponent && mEventListenerList.getListenerCount() > 0)
            {
                BG_TRepaintEvent event = new BG_TRepaintEvent(BG_TThrobber.this);
                fireRepaintEvent(event);
            }
        }


		public AnimatingProgressBar ()
        {
        }
    }


    public BG_TThrobber()
    {
        mEventListenerList = new EventListenerList();
        // Transparent, so whatever lies behind shows around the small animation.
        setOpaque(false);
        setLayout(new BorderLayout());
        JComponent component;
        if (BG_TSystem.MAC_OS_X)
        {
            AnimatingProgressBar progressBar = new AnimatingProgressBar();
            progressBar.setIndeterminate(true);
            // The Mac look and feel reads these client properties to draw a small spinning circle
            // rather than a bar.
            progressBar.putClientProperty("JProgressBar.style", "circular");
            progressBar.putClientProperty("JComponent.sizeVariant", "small");
            component = progressBar;
            mAnimatingComponent = progressBar;
        } else
        {
            AnimatingImageIcon icon = new AnimatingImageIcon(new BG_TImageIcon("busy"));
            JLabel label = new JLabel(icon);
            label.setOpaque(false);
            component = label;
            // The icon, not the label, is kept, because renderer mode and dispose work through the
            // icon's image observer.
            mAnimatingComponent = icon;
        }
        add(component, "Center");
    }

    public void setCellRendererComponent(boolean aCellRenderer)
    {
        // Hands the flag to whichever animation was built; each one treats true and false in its
        // own way.
        if (mAnimatingComponent instanceof AnimatingProgressBar)
        {
            AnimatingProgressBar progressBar = (AnimatingProgressBar)mAnimatingComponent;
            progressBar.setCellRendererComponent(aCellRenderer);
        } else
        if (mAnimatingComponent instanceof AnimatingImageIcon)
        {
            AnimatingImageIcon icon = (AnimatingImageIcon)mAnimatingComponent;
            icon.setCellRendererComponent(aCellRenderer);
        }
    }

    public void addRepaintListener(BG_IRepaintListener aListener)
    {
        mEventListenerList.add(com.ralletor.bg.core.server.ui.general.BG_IRepaintListener.class, aListener);
    }

    public void removeRepaintListener(BG_IRepaintListener aListener)
    {
        mEventListenerList.remove(com.ralletor.bg.core.server.ui.general.BG_IRepaintListener.class, aListener);
    }

    /**
     * Lets an observer hear of every animation step, e.g. a list that paints this throbber in its
     * cells and repaints them: its update gets a null observable and the argument "repaint". The
     * throbber is then used as cell renderer (setCellRendererComponent(true)). Null removes the
     * observer set before.
     */
    public void setRepaintObserver(final Observer repaintObserver)
    {
        // The old adapter is removed first, so this method has at most one adapter registered at a
        // time; passing null stops here and leaves renderer mode unchanged.
        if (mRepaintObserverAdapter != null)
        {
            removeRepaintListener(mRepaintObserverAdapter);
            mRepaintObserverAdapter = null;
        }
        if (repaintObserver != null)
        {
            mRepaintObserverAdapter = new BG_IRepaintListener()
            {
                public void componentRepainting(BG_TRepaintEvent aEvent)
                {
                    repaintObserver.update(null, "repaint");
                }
            };
            addRepaintListener(mRepaintObserverAdapter);
            // Renderer mode is what makes the animation raise repaint events; without it the new
            // adapter would hear nothing.
            setCellRendererComponent(true);
        }
    }

    public Dimension getMaximumSize()
    {
        // Maximum equals preferred, so a layout that honours maximum size does not stretch the
        // throbber.
        return getPreferredSize();
    }

    public Insets getInsetableMarginInsets()
    {
        // On Mac the margin is 2 top, 5 left, 2 bottom and 2 right; other platforms give null.
        if (BG_TSystem.MAC_OS_X)
            return new Insets(2, 5, 2, 2);
        else
            return null;
    }

    public void dispose()
    {
        if (mAnimatingComponent instanceof AnimatingProgressBar)
        {
            AnimatingProgressBar progressBar = (AnimatingProgressBar)mAnimatingComponent;
            // Leaving indeterminate mode, clearing the style and reinstalling the UI delegate
            // halts the circular animation.
            progressBar.setIndeterminate(false);
            progressBar.putClientProperty("JProgressBar.style", null);
            progressBar.updateUI();
        } else
        if (mAnimatingComponent instanceof AnimatingImageIcon)
        {
            AnimatingImageIcon icon = (AnimatingImageIcon)mAnimatingComponent;
            // Clearing the observer makes ImageIconObserver.imageUpdate return false on its next
            // call, which ends further frame updates to it.
            icon.setImageObserver(null);
        }
    }

    protected void fireRepaintEvent(BG_TRepaintEvent aEvent)
    {
        // The array holds class and listener in pairs, so the loop steps by two from the last
        // pair, and listeners added later are told first.
        Object listeners[] = mEventListenerList.getListenerList();
        int count = listeners.length;
        for (int j = count - 2; j >= 0; j -= 2)
            if (listeners[j] == com.ralletor.bg.core.server.ui.general.BG_IRepaintListener.class)
            {
                BG_IRepaintListener listener = (BG_IRepaintListener)listeners[j + 1];
                listener.componentRepainting(aEvent);
            }

    }

    private EventListenerList mEventListenerList;
    /**
     * Either an AnimatingProgressBar or an AnimatingImageIcon, fixed by the constructor.
     */
    private Object mAnimatingComponent;
    /**
     * Adapter registered by setRepaintObserver, kept so that the next call can remove it.
     */
    private BG_IRepaintListener mRepaintObserverAdapter;
}
