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

/**
 * Busy indicator. On Mac OS X it shows a small circular indeterminate progress bar; elsewhere it
 * shows an animated "busy" icon in a label. When used as a cell renderer, each animation step is
 * reported to the repaint listeners so the host can repaint the cell.
 */
public class BG_TThrobber extends JPanel implements BG_IInsetable
{

    private class AnimatingImageIcon extends ImageIcon
    {

        public AnimatingImageIcon(ImageIcon imageicon)
        {
            super(imageicon.getImage());
        }

        /**
         * Passing false does nothing, so an observer installed earlier stays in place.
         */
        public void setCellRendererComponent(boolean b)
        {
            if (b)
                setImageObserver(new ImageIconObserver());
        }

        private class ImageIconObserver
            implements ImageObserver
        {

            public boolean imageUpdate(Image image, int i, int j, int k, int l, int i1)
            {
                // After dispose clears the observer, or another observer replaces it, this one is
                // stale; returning false tells the image to stop sending it updates.
                if (getImageObserver() != this)
                    return false;
                // A new frame or the complete image is available
                if ((i & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0 && mEventListenerList.getListenerCount() > 0)
                {
                    BG_TRepaintEvent repaintevent = new BG_TRepaintEvent(BG_TThrobber.this);
                    fireRepaintEvent(repaintevent);
                }
                // Keep observing until the image is complete or aborted
                return (i & (ImageObserver.ALLBITS | ImageObserver.ABORT)) == 0;
            }

            ImageIconObserver()
            {
            }
        }

    }

    private class AnimatingProgressBar extends JProgressBar
    {
        private boolean mIsCellRendererComponent;
      
        public void setCellRendererComponent(boolean b)
        {
            mIsCellRendererComponent = b;
            // A renderer is not added to a showing hierarchy the usual way. An ancestor-added
            // event is delivered by hand to a UI delegate that listens for it.
            if (b)
                try
                {
                    Object obj = getUI();
                    if (obj instanceof AncestorListener)
                    {
                        AncestorListener ancestorlistener = (AncestorListener)obj;
                        ancestorlistener.ancestorAdded(new AncestorEvent(this, AncestorEvent.ANCESTOR_ADDED, this, this)
);
                    }
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
        }

        /**
         * In renderer mode the bar reports itself displayable, so code that checks displayability
         * treats it as live even though it is only stamped.
         */
        public boolean isDisplayable()
        {
            if (mIsCellRendererComponent)
                return true;
            else
                return super.isDisplayable();
        }

        /**
         * A stamped bar repainting itself does not repaint the host cell, so in renderer mode each
         * repaint is also forwarded to the repaint listeners.
         */
        public void repaint(long l, int i, int j, int k, int i1)
        {
            super.repaint(l, i, j, k, i1);
            if (mIsCellRendererComponent && mEventListenerList.getListenerCount() > 0)
            {
                BG_TRepaintEvent repaintevent = new BG_TRepaintEvent(BG_TThrobber.this);
                fireRepaintEvent(repaintevent);
            }
        }


		public AnimatingProgressBar ()
        {
        }
    }


    /**
     * mAnimatingComponent holds either the progress bar or the icon, never the label;
     * setCellRendererComponent and dispose branch on its type.
     */
    public BG_TThrobber()
    {
        mEventListenerList = new EventListenerList();
        setOpaque(false);
        setLayout(new BorderLayout());
        JComponent component;
        if (BG_TSystem.MAC_OS_X)
        {
            AnimatingProgressBar animatingprogressbar = new AnimatingProgressBar();
            animatingprogressbar.setIndeterminate(true);
            animatingprogressbar.putClientProperty("JProgressBar.style", "circular");
            animatingprogressbar.putClientProperty("JComponent.sizeVariant", "small");
            component = animatingprogressbar;
            mAnimatingComponent = animatingprogressbar;
        } else
        {
            AnimatingImageIcon animatingimageicon = new AnimatingImageIcon(new BG_TImageIcon("busy"));
            JLabel jlabel = new JLabel(animatingimageicon);
            jlabel.setOpaque(false);
            component = jlabel;
            mAnimatingComponent = animatingimageicon;
        }
        add(component, "Center");
    }

    /**
     * Call with true when this throbber is used as a cell renderer. Without it, animation steps
     * never reach the repaint listeners.
     */
    public void setCellRendererComponent(boolean b)
    {
        if (mAnimatingComponent instanceof AnimatingProgressBar)
        {
            AnimatingProgressBar animatingprogressbar = (AnimatingProgressBar)mAnimatingComponent;
            animatingprogressbar.setCellRendererComponent(b);
        } else
        if (mAnimatingComponent instanceof AnimatingImageIcon)
        {
            AnimatingImageIcon animatingimageicon = (AnimatingImageIcon)mAnimatingComponent;
            animatingimageicon.setCellRendererComponent(b);
        }
    }

    public void addRepaintListener(BG_IRepaintListener bg_irepaintlistener)
    {
        mEventListenerList.add(com.ralletor.bg.core.server.ui.general.BG_IRepaintListener.class, bg_irepaintlistener);
    }

    public void removeRepaintListener(BG_IRepaintListener bg_irepaintlistener)
    {
        mEventListenerList.remove(com.ralletor.bg.core.server.ui.general.BG_IRepaintListener.class, bg_irepaintlistener);
    }

    /**
     * Lets an observer hear of every animation step, e.g. a list that paints this throbber in its
     * cells and repaints them: its update gets a null observable and the argument "repaint". The
     * throbber is then used as cell renderer (setCellRendererComponent(true)). Null removes the
     * observer set before.
     */
    public void setRepaintObserver(final Observer repaintObserver)
    {
        if (mRepaintObserverAdapter != null)
        {
            removeRepaintListener(mRepaintObserverAdapter);
            mRepaintObserverAdapter = null;
        }
        if (repaintObserver != null)
        {
            mRepaintObserverAdapter = new BG_IRepaintListener()
            {
                public void componentRepainting(BG_TRepaintEvent repaintevent)
                {
                    repaintObserver.update(null, "repaint");
                }
            };
            addRepaintListener(mRepaintObserverAdapter);
            setCellRendererComponent(true);
        }
    }

    /**
     * Capping the maximum at the preferred size keeps layouts from stretching the indicator.
     */
    public Dimension getMaximumSize()
    {
        return getPreferredSize();
    }

    public Insets getInsetableMarginInsets()
    {
        // The extra margin applies only around the circular Mac OS X bar.
        if (BG_TSystem.MAC_OS_X)
            return new Insets(2, 5, 2, 2);
        else
            return null;
    }

    /**
     * Stops the animation. The bar leaves indeterminate mode and gets a fresh UI without the
     * circular style. For the icon, clearing the observer makes the identity check in imageUpdate
     * fail, so updates stop.
     */
    public void dispose()
    {
        if (mAnimatingComponent instanceof AnimatingProgressBar)
        {
            AnimatingProgressBar animatingprogressbar = (AnimatingProgressBar)mAnimatingComponent;
            animatingprogressbar.setIndeterminate(false);
            animatingprogressbar.putClientProperty("JProgressBar.style", null);
            animatingprogressbar.updateUI();
        } else
        if (mAnimatingComponent instanceof AnimatingImageIcon)
        {
            AnimatingImageIcon animatingimageicon = (AnimatingImageIcon)mAnimatingComponent;
            animatingimageicon.setImageObserver(null);
        }
    }

    /**
     * The listener array holds (class, listener) pairs, so the loop steps by 2 from the end. The
     * most recently added listener is notified first.
     */
    protected void fireRepaintEvent(BG_TRepaintEvent repaintevent)
    {
        Object aobj[] = mEventListenerList.getListenerList();
        int i = aobj.length;
        for (int j = i - 2; j >= 0; j -= 2)
            if (aobj[j] == com.ralletor.bg.core.server.ui.general.BG_IRepaintListener.class)
            {
                BG_IRepaintListener bg_irepaintlistener = (BG_IRepaintListener)aobj[j + 1];
                bg_irepaintlistener.componentRepainting(repaintevent);
            }

    }

    private EventListenerList mEventListenerList;
    private Object mAnimatingComponent;
    private BG_IRepaintListener mRepaintObserverAdapter;
}
