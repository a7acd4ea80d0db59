package com.ralletor.bg.core.server.ui.general;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.event.EventListenerList;

/**
 * TPathBar implements a breadcrumb style path bar control.
 */

public class BG_TPathBar extends JPanel {
    /**
     * Listeners are stored as (class, listener) pairs, which is the order fireLevelEvent walks
     * them in.
     */
    private EventListenerList             mListeners           = new EventListenerList();
    private List<Entry>                   mLevels              = new ArrayList<Entry>();
    private Icon                          mArrow;
    private int                           mIconTextGap         = 4;
    private int                           mArrowGapLeft        = 4;
    private int                           mArrowGapRight       = 4;
    /**
     * Cached preferred size of the whole bar. Every change that affects width or height resets it
     * to null so the next getPreferredSize recomputes it.
     */
    private Dimension                     mPreferredSize;
    /**
     * The rollover, pressed and armed indexes use -1 for "no level". On Mac OS X the handlers that
     * change them are never registered, so they stay -1 and no feedback is painted.
     */
    private int                           mLevelRolloverIndex  = -1;
    private int                           mLevelPressedIndex   = -1;
    private int                           mLevelArmedIndex     = -1;

    /**
     * Creates a new path bar control
     */
    public BG_TPathBar() {
        // register the component in the tooltip manager so it receives tooltips
        ToolTipManager.sharedInstance().registerComponent(this);

        // Click handling is registered on every platform. Rollover and pressed feedback is
        // registered only on other platforms.
        addMouseListener(new LevelClickedHandler());

        if (BG_TSystem.MAC_OS_X) {
            mArrow = BG_TImageIcon.LoadImageFor("arrow_pathbar");
        } else {
            mArrow = BG_TImageIcon.LoadImageFor("arrow_next");
            // With this arrow there is no gap before it. The entry's own right inset already
            // separates text and arrow.
            mArrowGapLeft = 0;

            // windows style feedback
            addMouseListener(new LevelRolloverHandler());
            // These handlers keep no state of their own; everything is in the outer fields.
            // Separate instances for button and motion events therefore share the same state.
            addMouseMotionListener(new LevelRolloverHandler());
            addMouseListener(new LevelPressedArmedHandler());
            addMouseMotionListener(new LevelPressedArmedHandler());
        }
    }

    /**
     * Adds a new level to the path bar
     */
    public void addLevel(Icon icon, String name) {
        Entry entry = new Entry(icon, name);
        mLevels.add(entry);
        // The new level widens the bar, so the cached size must be rebuilt.
        mPreferredSize = null;
        repaint();
    }

    /**
     * Sets the total number of levels of the path bar
     *
     * @param count The new number of levels
     */
    public void setLevelCount(int count) {
        // delete surplus levels
        for (int i = mLevels.size() - 1; i > count - 1; --i) {
            // Removing from the end keeps the indexes of the remaining levels stable. A count of 0
            // or less removes every level.
            mLevels.remove(i);
        }

        // ensure count number of levels exist
        for (int i = mLevels.size(); i < count; ++i) {
            // Filler levels have no icon and empty text. They still take one text line of height,
            // their insets, and an arrow.
            mLevels.add(new Entry(null, ""));
        }

        mPreferredSize = null;
        repaint();
    }

    /**
     * Sets name of the level specified
     *
     * @param index Index of the level to set the name
     * @param name  The new name of the level
     */
    public void setLevelName(int index, String name) {
        // An out-of-range index is ignored without any error.
        if (index < 0 || index >= mLevels.size())
            return;
        mLevels.get(index).setText(name);
        mPreferredSize = null;
        repaint();
    }

    /**
     * Sets icon of the level specified
     *
     * @param index Index of the level to set the icon
     * @param icon  The new icon of the level
     */
    public void setLevelIcon(int index, ImageIcon icon) {
        if (index < 0 || index >= mLevels.size())
            return;
        mLevels.get(index).setIcon(icon);
        mPreferredSize = null;
        repaint();
    }

    /**
     * Sets the enabled state of the level specified
     *
     * @param index   Index of the level to set the enabled state
     * @param enabled true, to enable the level, false to disable the level
     */
    public void setLevelEnabled(int index, boolean enabled) {
        if (index < 0 || index >= mLevels.size())
            return;
        mLevels.get(index).setEnabled(enabled);
        // The enabled state does not change any size, so the cached preferred size is kept.
        repaint();
    }

    /**
     * Returns the number of levels in the path bar
     */
    public int getLevelCount() {
        return mLevels.size();
    }

    /**
     * Adds the given Listener to the component.
     */
    public void addLevelListener(LevelListener listener) {
        mListeners.add(LevelListener.class, listener);
    }

    /**
     * Removes the given Listener from the component.
     */
    public void removeLevelListener(LevelListener listener) {
        mListeners.remove(LevelListener.class, listener);
    }

    /**
     * @see javax.swing.JComponent#getMinimumSize()
     */
    @Override
    public Dimension getMinimumSize() {
        // The minimum width is 0, so a layout may shrink the bar below its preferred width.
        // paintComponent then truncates the leading texts.
        int maxHeight = 0;

        for (Entry entry : mLevels) {
            maxHeight = Math.max(maxHeight, entry.getPreferredSize().height);
        }

        // add the vertical insets to the height
        Insets insets = getInsets();
        maxHeight += insets.top + insets.bottom;

        return new Dimension(0, maxHeight);
    }

    /**
     * @see javax.swing.JComponent#getPreferredSize()
     */
    @Override
    public Dimension getPreferredSize() {
        // The result is recomputed only after mPreferredSize has been reset to null.
        if (mPreferredSize == null) {
            int totalWidth = 0;
            int maxHeight = 0;

            if (mLevels.isEmpty()) {
                // if the list is empty, the preferred height is one text line
                FontMetrics metrics = getFontMetrics(getFont());
                maxHeight = Math.max(maxHeight, metrics.getHeight());
            } else {
                // otherwise the preferred size is the minimum its needs
                for (Entry entry : mLevels) {
                    maxHeight = Math.max(maxHeight, entry.getPreferredSize().height);
                    totalWidth += entry.getPreferredSize().width;
                }

                // add the arrows between the levels
                totalWidth += (mLevels.size() - 1) * (mArrowGapLeft + mArrow.getIconWidth() + mArrowGapRight);
            }

            // add the insets to width and height
            Insets insets = getInsets();
            maxHeight += insets.top + insets.bottom;
            totalWidth += insets.left + insets.right;

            mPreferredSize = new Dimension(totalWidth, maxHeight);
        }

        return mPreferredSize;
    }

    /**
     * @see javax.swing.JComponent#getToolTipText(java.awt.event.MouseEvent)
     */
    @Override
    public String getToolTipText(MouseEvent event) {
        int index = getIndex(event.getPoint());
        if (index >= 0) {
            Entry entry = mLevels.get(index);
            // Entry sizes come from the last paint. A width below the preferred width means the
            // text was cut or faded, so the full text is shown as the tooltip.
            if (entry.getSize().width < entry.getPreferredSize().width) {
                return entry.getText();
            }
        }
        return super.getToolTipText(event);
    }

    /**
     * Fires the level event. This method simply forwards the level event to
     * all registered listeners using a synchronous dispatch.
     *
     * @param event The event which has to be dispatched
     */
    protected void fireLevelEvent(final LevelEvent event) {
        Object[] listeners = mListeners.getListenerList();

        // Walking the pairs backwards notifies the most recently added listener first. Each
        // listener receives the same event object.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == LevelListener.class) {
                ((LevelListener) listeners[i + 1]).levelClicked(event);
            }
        }
    }

    /**
     * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        // check if we need clipping
        int clippingNeeded = getPreferredSize().width - getWidth();
        if (clippingNeeded < 0) {
            clippingNeeded = 0;
        }

        // get the desktop rendering hints
        @SuppressWarnings("unchecked")
        Map<RenderingHints.Key, Object> desktopHints = (Map<RenderingHints.Key, Object>) Toolkit.getDefaultToolkit()
                .getDesktopProperty(
                        "awt.font.desktophints");

        // create our graphics context with desktop rendering hints
        Graphics2D graphics = (Graphics2D) g.create();
        if (desktopHints != null) {
            graphics.addRenderingHints(desktopHints);
        }

        // calculate possible start (baseline) for the text
        Insets insets = getInsets();

        int totalX = insets.left;
        int totalY = insets.top;

        // Math.abs keeps the height non-negative when the insets exceed the component height.
        int maxHeight = Math.abs(getHeight() - insets.top - insets.bottom);

        // At scale factor 2 the truncated text is rendered into an image of double resolution, so
        // it stays sharp.
        boolean scaled = (BG_TSwingUtilities.getScaleFactor(g) == 2);

        for (int i = 0; i < mLevels.size(); i++) {
            Entry entry = mLevels.get(i);

            int startX = totalX;
            int entryHeight = entry.getPreferredSize().height;

            FontMetrics fm = graphics.getFontMetrics();
            Rectangle bounds = fm.getStringBounds(entry.getText(), graphics).getBounds();

            // The entry's outer origin, before its insets. The rollover and armed feedback is
            // painted from here.
            int iconX = totalX;
            int iconY = totalY;

            // increase x position by the entry insets
            Insets entryInsets = entry.getInsets();
            totalX += entryInsets.left;

            // switch coordinates for painting
            int iconDrawX = Integer.MIN_VALUE;
            int iconDrawY = Integer.MIN_VALUE;
            int txtDrawX = Integer.MIN_VALUE;
            int txtDrawY = Integer.MIN_VALUE;

            // draw the icon
            if (entry.getIcon() != null) {
                // Centres the icon in the content height. For example, a height of 22 and an 16 px
                // icon give an offset of 3.
                int offsetY = Math.max(0, maxHeight - entry.getIcon().getIconHeight()) / 2;

                iconDrawX = totalX;
                iconDrawY = totalY + offsetY;

                totalX += entry.getIcon().getIconWidth() + mIconTextGap;
            }

            // the image of a text which requires resize
            BufferedImage text = null;
            int iw = -1;
            int ih = -1;
            boolean textResized = false;

            // draw the text
            if (entry.getText() != null) {
                int offsetY = Math.max(0, maxHeight - fm.getHeight()) / 2;

                // check if the current entry is not the last and
                // the text entry is too long and has to be resized
                if (clippingNeeded > 0 && i != mLevels.size() - 1) {
                    textResized = true;

                    // check if we still need clipping
                    int subBounds;

                    if (entry.getIcon() != null) {
                        // With an icon, the icon-text gap can also be taken away. For example,
                        // with a 30 px text and 50 px overflow, subBounds = min(50, 34) = 34,
                        // textWidth = -4, and 16 px remain to be taken from later levels.
                        subBounds = Math.min(clippingNeeded, (int) bounds.getWidth() + mIconTextGap);
                    } else {
                        subBounds = Math.min(clippingNeeded, (int) bounds.getWidth());
                    }

                    clippingNeeded -= subBounds;

                    int textWidth = bounds.width - subBounds;

                    // check if we still have text left so paint
                    if (textWidth > 0) {
                        // calculate text size
                        iw = textWidth;
                        // The image spans the full component height. The baseline is therefore
                        // placed inside the image, and the image is drawn at y = 0.
                        ih = getHeight();

                        // create image for text drawing
                        int drawingWidth = iw;
                        int drawingHeight = ih;
                        if (scaled) {
                            drawingWidth *= 2;
                            drawingHeight *= 2;
                        }
                        // ARGB keeps the unpainted background transparent, so only the glyphs and
                        // their fade are drawn over the bar.
                        text = new BufferedImage(drawingWidth, drawingHeight, BufferedImage.TYPE_INT_ARGB);

                        // draw the text
                        Graphics2D imgGfx = (Graphics2D) text.getGraphics();
                        if (scaled) {
                            imgGfx.scale(2, 2);
                        }

                        imgGfx.setFont(getFont());
                        imgGfx.setColor(getForeground());

                        if (desktopHints != null) {
                            imgGfx.addRenderingHints(desktopHints);
                        }

                        imgGfx.drawString(entry.getText(), 0, totalY + fm.getMaxAscent() + offsetY);

                        // fade out the end of the text
                        imgGfx.setComposite(AlphaComposite.SrcAtop);
                        imgGfx.setPaint(new GradientPaint(iw - 10, 0, new Color(255, 255, 255, 0), iw, 0, new Color(255, 255, 255, 255)));
                        imgGfx.fillRect(0, 0, iw, ih);
                        imgGfx.dispose();

                        // x position for image draw is relative
                        txtDrawX = totalX;

                        // y position for image draw is 0 because the image
                        // spans the full component height
                        txtDrawY = 0;
                    }

                    // A negative textWidth moves x back over the icon-text gap that was already
                    // added.
                    totalX += textWidth;
                } else {
                    // calculate final position for painting
                    txtDrawX = totalX;
                    txtDrawY = totalY + fm.getMaxAscent() + offsetY;

                    // increase total x position
                    totalX += bounds.getWidth();
                }
            }

            // increase x position by the entry insets
            totalX += entryInsets.right;

            // The width actually painted is stored. getIndex and getToolTipText hit-test against
            // it, so they follow the last painted layout.
            entry.setSize(new Dimension(totalX - startX, entryHeight));

            int adaptedWidth = totalX - startX;

            // The feedback area covers the entry plus its trailing arrow, matching the hit area in
            // getIndex.
            if (i < mLevels.size() - 1) {
                // total width is complete width hover and trailing arrow,
                // this is needed for the feedback painting
                adaptedWidth += mArrowGapLeft + mArrow.getIconWidth() + mArrowGapRight;
            }

            Border feedbackPainter = null;

            // Disabled entries get no feedback. Armed takes precedence, and rollover is suppressed
            // while any level is pressed.
            if (adaptedWidth > 0 && entry.isEnabled()) {
                if (mLevelArmedIndex >= 0 && mLevelArmedIndex == i) {
                    feedbackPainter = BG_TTheme.createPathBarButtonArmedPainter();
                } else if (mLevelPressedIndex < 0 && mLevelRolloverIndex >= 0 && mLevelRolloverIndex == i) {
                    feedbackPainter = BG_TTheme.createPathBarButtonRolloverPainter();
                }
            }

            if (feedbackPainter != null) {
                feedbackPainter.paintBorder(null, graphics, iconX, iconY, adaptedWidth, maxHeight);
            }

            // paint the entry depending on if it is disabled or not,
            // windows feedback painting will add a 1px offset if the
            // entry is armed
            int offsetX = 0;
            int offsetY = 0;
            // On other platforms an armed entry's icon and text shift 1 px right and down to look
            // pressed.
            if (!BG_TSystem.MAC_OS_X && entry.isEnabled() && mLevelArmedIndex >= 0 && mLevelArmedIndex == i) {
                offsetX++;
                offsetY++;
                iconDrawX += offsetX;
                iconDrawY += offsetY;
                txtDrawX += offsetX;
                txtDrawY += offsetY;
            }

            // draw the icon
            if (entry.getIcon() != null) {
                entry.getIcon().paintIcon(this, graphics, iconDrawX, iconDrawY);
            }

            // draw the text
            if (entry.getText() != null) {
                if (textResized) {
                    if (text != null) {
                        // Drawing at iw x ih scales a double-resolution image back to its logical
                        // size.
                        graphics.drawImage(text, txtDrawX, txtDrawY, iw, ih, null);
                    }
                } else {
                    graphics.drawString(entry.getText(), txtDrawX, txtDrawY);
                }
            }

            // draw the trailing arrow if this is not the last component
            if (i < mLevels.size() - 1) {
                totalX += mArrowGapLeft;

                // offsetY is reused here to centre the arrow vertically.
                offsetY = Math.max(0, maxHeight - mArrow.getIconHeight()) / 2;
                mArrow.paintIcon(this, graphics, totalX, totalY + offsetY);

                totalX += mArrow.getIconWidth() + mArrowGapRight;
            }
        }

        graphics.dispose();
    }

    /**
     * Calculates the index of the bread crumbs number based on the specified position.
     *
     * @return The number of the bread crumb (or -1 for no one).
     */
    private int getIndex(Point point) {
        // Mouse not in the Y location to be a button
        if (point.y < getInsets().top)
            return -1;
        if (point.y > getHeight() - getInsets().bottom)
            return -1;
        if (point.x < getInsets().left)
            return -1;

        // Hit testing repeats the paint layout: each level plus its trailing arrow, so a click on
        // an arrow selects the level to its left. Points right of the last level give -1.
        int totalX = getInsets().left;

        for (int i = 0; i < mLevels.size(); i++) {
            Entry entry = mLevels.get(i);

            // Before the first paint, this falls back to the preferred width.
            int width = entry.getSize().width;
            if (i < mLevels.size() - 1) {
                width += mArrowGapLeft + mArrow.getIconWidth() + mArrowGapRight;
            }

            if (point.x < totalX + width)
                return i;

            totalX += width;
        }

        return -1;
    }

    /**
     * Handles mouse clicks on path bar levels.
     */
    private class LevelClickedHandler extends MouseAdapter {
        /**
         * Index of the enabled level under the last press, or -1.
         */
        private int mIndex = -1;

        /**
         * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
         */
        @Override
        public void mousePressed(MouseEvent event) {
            // A press on a disabled level is dropped, so its release fires nothing.
            mIndex = getIndex(event.getPoint());
            if (mIndex >= 0 && mIndex < mLevels.size() && !mLevels.get(mIndex).isEnabled()) {
                mIndex = -1;
            }
        }

        /**
         * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
         */
        @Override
        public void mouseReleased(MouseEvent event) {
            if (mIndex < 0) {
                return;
            }

            // The event fires only if the release is over the same level as the press. Dragging
            // off the level cancels the click.
            if (getIndex(event.getPoint()) != mIndex) {
                return;
            }

            fireLevelEvent(new LevelEvent(BG_TPathBar.this, mIndex));
        }
    }

    /**
     * Handles rollover on the path bar elements.
     */
    private class LevelRolloverHandler extends MouseAdapter {
        //
        // Implements MouseListener
        //

        /**
         * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
         */
        @Override
        public void mouseEntered(MouseEvent event) {
            // Set unconditionally on entry, because the previous index was cleared on exit.
            mLevelRolloverIndex = getIndex(event.getPoint());
            repaint();
        }

        //
        // Implements MouseMotionListener
        //

        /**
         * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
         */
        @Override
        public void mouseMoved(MouseEvent event) {
            updateLevelRolloverIndex(event);
        }

        //
        // Implements MouseListener
        //

        /**
         * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
         */
        @Override
        public void mouseReleased(MouseEvent event) {
            updateLevelRolloverIndex(event);
        }

        //
        // Implements MouseListener
        //

        /**
         * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
         */
        @Override
        public void mouseExited(MouseEvent event) {
            mLevelRolloverIndex = -1;
            repaint();
        }

        /**
         * Updates the level rollover index.
         */
        private void updateLevelRolloverIndex(MouseEvent event) {
            int index = getIndex(event.getPoint());
            if (index != mLevelRolloverIndex) {
                mLevelRolloverIndex = index;
                repaint();
            }
        }
    }

    /**
     * Handles pressed/armed state on path bar elements.
     */
    private class LevelPressedArmedHandler extends MouseAdapter {
        //
        // Implements MouseListener
        //

        /**
         * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
         */
        @Override
        public void mousePressed(MouseEvent event) {
            // A press outside any level gives -1 for both indexes, so nothing is armed.
            mLevelPressedIndex = getIndex(event.getPoint());
            mLevelArmedIndex = mLevelPressedIndex;
            repaint();
        }

        //
        // Implements MouseListener
        //

        /**
         * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
         */
        @Override
        public void mouseReleased(MouseEvent event) {
            mLevelPressedIndex = -1;
            mLevelArmedIndex = -1;
            repaint();
        }

        //
        // Implements MouseListener
        //

        /**
         * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
         */
        @Override
        public void mouseEntered(MouseEvent event) {
            updateLevelArmedIndex(event);
        }

        //
        // Implements MouseMotionListener
        //

        /**
         * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
         */
        @Override
        public void mouseDragged(MouseEvent event) {
            updateLevelArmedIndex(event);
        }

        //
        // Implements MouseListener
        //

        /**
         * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
         */
        @Override
        public void mouseExited(MouseEvent event) {
            mLevelArmedIndex = -1;
            repaint();
        }

        /**
         * Updates the level armed index.
         */
        private void updateLevelArmedIndex(MouseEvent event) {
            int index = getIndex(event.getPoint());
            // While dragging, the pressed level is armed only when the pointer is over it, and
            // disarmed when it leaves.
            if (index == mLevelPressedIndex) {
                if (mLevelArmedIndex != mLevelPressedIndex) {
                    mLevelArmedIndex = mLevelPressedIndex;
                    repaint();
                }
            } else {
                if (mLevelArmedIndex >= 0) {
                    mLevelArmedIndex = -1;
                    repaint();
                }
            }
        }
    }

    /**
     * LevelEvent is dispatched by a TPathBar if one of the levels is clicked.
     */
    public static class LevelEvent extends EventObject {
        private static final long serialVersionUID = 1L;

        /**
         * Contains the level index which triggered the level event (e.g. clicked).
         */
        private int               mLevelIndex;

        /**
         * Creates a path bar level event.
         */
        public LevelEvent(Object source, int levelIndex) {
            super(source);

            mLevelIndex = levelIndex;
        }

        /**
         * Gets the level index which triggered the level event (e.g. clicked).
         */
        public int getLevelIndex() {
            return mLevelIndex;
        }
    }

    /**
     * Level listeners listen to clicks on the levels of the path bar.
     */
    public static interface LevelListener extends EventListener {
        /**
         * Called whenever a level is clicked.
         */
        void levelClicked(LevelEvent event);
    }

    /**
     * Entry represents one single path bar entry.
     */
    private class Entry {
        private Icon      mIcon;
        private String    mText;
        /**
         * Size from the last paint. It can be narrower than the preferred size when the text was
         * truncated.
         */
        private Dimension mEntrySize;
        /**
         * Cached preferred size. It is reset by setIcon and setText; the painted size is not.
         */
        private Dimension mPreferredEntrySize;
        private boolean   mEnabled = true;

        /**
         * Creates a new path bar entry.
         *
         * @param icon The icon of the entry.
         * @param text The text of the entry.
         */
        public Entry(Icon icon, String text) {
            mIcon = icon;
            mText = text;
        }

        /**
         * Sets the enabled state of the path bar entry.
         *
         * @param enabled true, to enable the entry, false to disable the entry.
         */
        public void setEnabled(boolean enabled) {
            mEnabled = enabled;
        }

        /**
         * Sets the icon for the entry.
         *
         * @param icon The new icon of the entry.
         */
        public void setIcon(ImageIcon icon) {
            mIcon = icon;
            mPreferredEntrySize = null;
        }

        /**
         * Sets the text for the entry.
         *
         * @param text The new text of the entry.
         */
        public void setText(String text) {
            mText = text;
            mPreferredEntrySize = null;
        }

        /**
         * Sets the size for the entry.
         *
         * @param size The new size of the entry.
         */
        public void setSize(Dimension size) {
            mEntrySize = size;
        }

        /**
         * Gets whether the entry is enabled or disabled.
         *
         * @return true, if the path bar entry is enabled, false otherwise.
         */
        public boolean isEnabled() {
            return mEnabled;
        }

        /**
         * Gets the icon of the entry.
         *
         * @return The icon of the entry.
         */
        public Icon getIcon() {
            return mIcon;
        }

        /**
         * Gets the text of the entry.
         *
         * @return The text of the entry.
         */
        public String getText() {
            return mText;
        }

        /**
         * Gets the size of the entry.
         *
         * @return The size of the path bar entry, which defaults to preferred size if not set.
         */
        public Dimension getSize() {
            if (mEntrySize == null) {
                // Until the first paint, the entry uses its preferred size and keeps it.
                mEntrySize = getPreferredSize();
            }
            return mEntrySize;
        }

        /**
         * Gets the preferred size of the entry.
         *
         * @return The preferred size of the path bar entry depending on icon, text and insets.
         */
        public Dimension getPreferredSize() {
            if (mPreferredEntrySize == null) {
                int height = 0;
                int width = 0;

                if (mIcon != null) {
                    height = Math.max(height, mIcon.getIconHeight());
                    // The icon-text gap is counted even when the text is empty.
                    width += mIcon.getIconWidth() + mIconTextGap;
                }

                // These are the outer bar's font metrics, so every entry uses the bar's font.
                FontMetrics fm = getFontMetrics(getFont());
                height = Math.max(height, fm.getHeight());

                if (mText != null) {
                    // only the width of the string bounds is used
                    width += fm.getStringBounds(mText, getGraphics()).getWidth();
                }

                // add the entry insets
                Insets insets = getInsets();
                height += insets.top + insets.bottom;
                width += insets.left + insets.right;

                // width was accumulated with double string widths and truncated by each compound
                // addition.
                mPreferredEntrySize = new Dimension(width, height);
            }

            return mPreferredEntrySize;
        }

        /**
         * Gets the insets value for the entry.
         *
         * @return The inset value of the path bar entry.
         */
        public Insets getInsets() {
            if (BG_TSystem.MAC_OS_X) {
                // Mac OS X entries have no insets. Elsewhere, 3 px top and bottom and 4 px left
                // and right leave room for the feedback frame.
                return new Insets(0, 0, 0, 0);
            }

            return new Insets(3, 4, 3, 4);
        }
    }
}
