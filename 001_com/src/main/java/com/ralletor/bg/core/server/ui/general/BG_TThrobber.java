/*
 * Shows a busy indicator inside a transparent panel. When BG_TSystem.MAC_OS_X is set it is an
 * indeterminate progress bar with look-and-feel client properties for a small circular style;
 * otherwise it is a label holding an animated "busy" image from BG_TImageIcon. Both inner types
 * implement RepaintObservable, so one Observer set through the panel receives update(null,
 * "repaint") on each animation step. That lets a table or list that uses the throbber as a cell
 * renderer repaint the cell. dispose stops the animation source that was created.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.util.Observer;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.plaf.ProgressBarUI;

public class BG_TThrobber extends JPanel {

    /**
     * Set once in the constructor to whichever inner component was built, so it is never null
     * afterwards; every public method works through it.
     */
    private RepaintObservable mRepaintObservable;

    public BG_TThrobber() {
        setOpaque(false);
        setLayout(new BorderLayout());
        JComponent component;
        if (BG_TSystem.MAC_OS_X) {
            AnimatingProgressBar progressBar = new AnimatingProgressBar();
            progressBar.setIndeterminate(true);
            progressBar.putClientProperty("JProgressBar.style", "circular");
            progressBar.putClientProperty("JComponent.sizeVariant", "small");
            mRepaintObservable = progressBar;
            component = progressBar;

        } else {
            AnimatingImageIcon imageIcon = new AnimatingImageIcon(
                    new BG_TImageIcon("busy"));
            JLabel label = new JLabel(imageIcon);
            label.setOpaque(false);
            mRepaintObservable = imageIcon;
            component = label;
        }
        add(component, BorderLayout.CENTER);
    }

    /**
     * Passing null clears the observer; for the image icon it also detaches the image observer, so
     * frame updates stop producing notifications.
     */
    public void setRepaintObserver(Observer repaintObserver) {
        mRepaintObservable.setRepaintObserver(repaintObserver);
    }

    /**
     * Maximum equals preferred size, so layouts that honour maximum size do not stretch the
     * indicator.
     */
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    /**
     * Has an effect only on the progress-bar variant; the image-icon variant needs no help to
     * animate.
     */
    public void setCellRendererComponent(boolean cellRendererComponent) {
        if (mRepaintObservable instanceof AnimatingProgressBar) {
            ((AnimatingProgressBar) mRepaintObservable)
                    .setCellRendererComponent(cellRendererComponent);
        }
    }

    /**
     * For the progress bar, indeterminate mode and the style property are removed and updateUI
     * reinstalls the UI delegate without them; for the icon, the image observer is cleared so
     * frame callbacks no longer reach this component.
     */
    public void dispose() {
        if (mRepaintObservable instanceof AnimatingProgressBar) {
            AnimatingProgressBar progressBar = (AnimatingProgressBar) mRepaintObservable;
            progressBar.setIndeterminate(false);
            progressBar.putClientProperty("JProgressBar.style", null);
            progressBar.updateUI();
        } else if (mRepaintObservable instanceof AnimatingImageIcon) {
            ((AnimatingImageIcon) mRepaintObservable).setImageObserver(null);
        }
    }

    private interface RepaintObservable {
        public void setRepaintObserver(Observer repaintObserver);
    }

    // Keeps an IsDisplayable() RepaintManager from filtering out repaint()
    // requests
    private class AnimatingProgressBar extends JProgressBar implements
            RepaintObservable {
        /**
         * Receives a notification on every repaint request; null means none is sent.
         */
        private Observer mRepaintObserver;
        /**
         * While true, isDisplayable reports true even without a real displayable ancestor.
         */
        private boolean mIsCellRendererComponent;

        public AnimatingProgressBar() {
        }

        /**
         * A renderer component is never added to a shown hierarchy, so its UI would not start
         * animating on its own. Firing ancestorAdded starts it, and any exception is printed and
         * ignored so rendering continues.
         */
        public void setCellRendererComponent(boolean cellRendererComponent) {
            mIsCellRendererComponent = cellRendererComponent;
            if (cellRendererComponent) {
                try {
                    // A UI that listens for ancestor events is notified so
                    // that the progress bar animates without a real ancestor
                    ProgressBarUI ui = getUI();
                    if (ui instanceof AncestorListener) {
                        ((AncestorListener) ui).ancestorAdded(new AncestorEvent(
                                this, AncestorEvent.ANCESTOR_ADDED, this, this));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public boolean isDisplayable() {
            if (mIsCellRendererComponent) {
                return true;
            }
            return super.isDisplayable();
        }

        @Override
        public void setRepaintObserver(Observer repaintObserver) {
            mRepaintObserver = repaintObserver;
        }

        @Override
        public void repaint(long tm, int x, int y, int width, int height) {
            super.repaint(tm, x, y, width, height);

            // Triggers refresh of tables and lists
            if (mRepaintObserver != null) {
                mRepaintObserver.update(null, "repaint");
            }
        }

    }

    private class AnimatingImageIcon extends ImageIcon implements
            RepaintObservable {
        private Observer mRepaintObserver;

        /**
         * Only the Image is taken from the given icon.
         */
        public AnimatingImageIcon(ImageIcon imageIcon) {
            super(imageIcon.getImage());
        }

        @Override
        public void setRepaintObserver(Observer repaintObserver) {
            // The old image observer is detached first, so at most one ImageIconObserver is ever
            // attached; a new one is added only when the observer is non-null.
            setImageObserver(null);
            mRepaintObserver = null;
            if (repaintObserver != null) {
                mRepaintObserver = repaintObserver;
                setImageObserver(new ImageIconObserver());
            }
        }

        private class ImageIconObserver implements ImageObserver {
            /**
             * Any frame or completion bit triggers a notification, and completion or abort returns
             * false to stop further callbacks. Examples: infoflags = FRAMEBITS notifies and
             * returns true; ALLBITS notifies and returns false; ABORT alone does not notify and
             * returns false.
             */
            public boolean imageUpdate(Image img, int infoflags, int x, int y,
                    int width, int height) {
                int repaintFlags = ImageObserver.FRAMEBITS
                        | ImageObserver.ALLBITS;
                int stopFlags = ImageObserver.ALLBITS
                        | ImageObserver.ABORT;

                if ((infoflags & repaintFlags) != 0) {
                    mRepaintObserver.update(null, "repaint");
                }
                if ((infoflags & stopFlags) != 0) {
                    return false;
                }
                return true;
            }
        }
    }
}
