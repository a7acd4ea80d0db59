/*
 * Popup menu that shows at most mMaximumRowCount items at a time and scrolls the rest with a
 * vertical scrollbar kept as its last child. addImpl and remove(int) keep that scrollbar at the
 * end and toggle its visibility from the item count; show() then sizes the popup and sets the
 * scrollbar range from the items' preferred heights. Any scrollbar change, from dragging or the
 * wheel handler, triggers a relayout in which ScrollPopupMenuLayout shifts all items up by the
 * scrollbar value, while paintChildren clips away whatever moves past the insets.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

/**
 * popup menu with scrollbar to limit the menu items that are shown
 */
public class BG_TScrollPopupMenu extends JPopupMenu {

    private JScrollBar mPopupScrollBar;
    /**
     * Setting this does not re-check scrollbar visibility; that only happens on the next add or
     * remove.
     */
    private int mMaximumRowCount = 20;

    public BG_TScrollPopupMenu() {
        this(null);
    }

    public BG_TScrollPopupMenu(String name) {
        super(name);
        setLayout(new ScrollPopupMenuLayout());
        add(getScrollBar());
        addMouseWheelListener(new MouseWheelHandler());
    }

    public int getMaximumRowCount() {
        return mMaximumRowCount;
    }

    public void setMaximumRowCount(int rowCount) {
        mMaximumRowCount = rowCount;
    }

    /**
     * ensures children that are scrolled out of the view are not painted
     */
    @Override
    public void paintChildren(Graphics g) {
        // ensure region outside the popup menu is also not painted when contents are scrolled
        Insets insets = getInsets();
        g.clipRect(insets.left, insets.top, getWidth(), getHeight() - (insets.top + insets.bottom));
        super.paintChildren(g);
    }

    @Override
    public void remove(int index) {
        super.remove(index);
        // E.g. with 20 allowed rows, going from 21 items to 20 hides the bar.
        if (mMaximumRowCount >= getComponentCount() - 1) { // -1 for scrollbar
            getScrollBar().setVisible(false);
        }
    }

    @Override
    public void show(Component invoker, int x, int y) {
        // ensure that latest ui delegate is installed
        updateUI();
        JScrollBar popupScrollBar = getScrollBar();

        // When the bar is hidden, setPopupSize(null) lets the layout's preferred size decide the
        // popup size.
        if (popupScrollBar.isVisible()) {
            // visibleHeight sums the first mMaximumRowCount items and preferredHeight all of them;
            // unitIncrement is the first item's height and maxWidth the widest item.
            int visibleHeight = 0, preferredHeight = 0, totalItems = 0, unitIncrement = -1, maxWidth = 0;
            for (Component comp : getComponents()) {
                if (comp instanceof JScrollBar) {
                    continue;
                }
                Dimension preferredSize = comp.getPreferredSize();
                maxWidth = Math.max(maxWidth, preferredSize.width);
                if (unitIncrement < 0) {
                    unitIncrement = preferredSize.height;
                }
                if (totalItems++ < mMaximumRowCount) {
                    visibleHeight += preferredSize.height;
                }
                preferredHeight += preferredSize.height;
            }

            Insets insets = getInsets();
            int horizontalInsets = insets.left + insets.right;
            int verticalInsets = insets.top + insets.bottom;
            popupScrollBar.setUnitIncrement(unitIncrement);
            popupScrollBar.setBlockIncrement(visibleHeight);
            // Worked example: 30 items of 20 px, 20 rows, insets 2 top and 2 bottom give
            // visibleHeight 400 and preferredHeight 600, so values (0, 404, 0, 604); the largest
            // reachable value is 604 - 404 = 200, exactly the hidden overflow, and the popup
            // becomes 404 px tall.
            popupScrollBar.setValues(0, verticalInsets + visibleHeight, 0, verticalInsets + preferredHeight);

            // The scrollbar width is added because the layout takes it off the items' column.
            int width = maxWidth + (popupScrollBar.getPreferredSize().width + horizontalInsets);
            int height = verticalInsets + visibleHeight;
            setPopupSize(new Dimension(width, height));
        }
        else {
            setPopupSize(null);
        }

        super.show(invoker, x, y);
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        super.addImpl(comp, constraints, index);
        // keep scrollbar as the last component
        if (comp != getScrollBar()) {
            // Re-adding the scrollbar calls addImpl again with the scrollbar itself, which the
            // check above stops from repeating.
            remove(getScrollBar());
            add(getScrollBar());
        }
        // Shows the bar once items exceed the row limit; hiding it happens in remove(int), not
        // here.
        if (mMaximumRowCount < getComponentCount() - 1) {
            getScrollBar().setVisible(true);
        }
    }

    protected JScrollBar getScrollBar() {
        // Created on first use and cached; it starts hidden and every value change relayouts the
        // menu through AdjustmentHandler.
        if (mPopupScrollBar == null) {
            // use JScrollBar with special implementation of MenuElement only on Java 6
            if (BG_TSystem.JRE6) {
                mPopupScrollBar = new MenuScrollBar(JScrollBar.VERTICAL);
            }
            else {
                mPopupScrollBar = new JScrollBar(JScrollBar.VERTICAL);
            }
            mPopupScrollBar.setVisible(false);
            mPopupScrollBar.addAdjustmentListener(new AdjustmentHandler());
        }
        return mPopupScrollBar;
    }

    private class MouseWheelHandler implements MouseWheelListener {

        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            JScrollBar popupScrollBar = getScrollBar();
            // Unit scrolling moves units times the first item's height, e.g. 3 units x 20 px = 60
            // px; block scrolling moves one visible page up or down by the sign of the rotation.
            // The scrollbar model clamps the new value to its range.
            int change = (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) ?
                e.getUnitsToScroll() * popupScrollBar.getUnitIncrement() : (e.getWheelRotation() < 0 ? -1 : 1)
                    * popupScrollBar.getBlockIncrement();
            popupScrollBar.setValue(popupScrollBar.getValue() + change);
            // Marked consumed so the wheel event counts as handled by this menu.
            e.consume();
        }
    }

    private class AdjustmentHandler implements AdjustmentListener {

        @Override
        public void adjustmentValueChanged(AdjustmentEvent e) {
            // The layout reads the new scrollbar value, so the relayout is what actually moves the
            // items.
            doLayout();
            repaint();
        }
    }

    /**
     * Used only when BG_TSystem.JRE6 is set; its MenuElement methods ignore all menu events, it
     * reports no sub-elements, and isShowing reports false.
     */
    private static class MenuScrollBar extends JScrollBar implements MenuElement {

        public MenuScrollBar(int orientation) {
            super(orientation);
        }

        @Override
        public boolean isShowing() {
            return false;
        }

        @Override
        public void processMouseEvent(MouseEvent event, MenuElement path[], MenuSelectionManager manager) {}

        @Override
        public void processKeyEvent(KeyEvent e, MenuElement path[], MenuSelectionManager manager) {}

        @Override
        public void menuSelectionChanged(boolean isIncluded) {}

        @Override
        public MenuElement[] getSubElements() {
            return new MenuElement[0];
        }

        @Override
        public Component getComponent() {
            return this;
        }

    }

    /**
     * vertical box layout where the scrollbar is placed to the right
     */
    private static class ScrollPopupMenuLayout implements LayoutManager {

        @Override
        public void addLayoutComponent(String name, Component comp) {}

        @Override
        public void removeLayoutComponent(Component comp) {}

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            // Starts unbounded so the height is capped by the scrollbar's extent only when a
            // visible scrollbar is present.
            int visibleAmount = Integer.MAX_VALUE;
            Dimension size = new Dimension();
            for (Component comp : parent.getComponents()) {
                if (comp.isVisible()) {
                    if (comp instanceof JScrollBar) {
                        visibleAmount = ((JScrollBar) comp).getVisibleAmount();
                    }
                    else {
                        Dimension preferredSize = comp.getPreferredSize();
                        size.width = Math.max(size.width, preferredSize.width);
                        size.height += preferredSize.height;
                    }
                }
            }
            Insets insets = parent.getInsets();
            // The extent set in show() already includes the insets, so the cap equals the popup
            // height computed there.
            size.height = Math.min(size.height + insets.top + insets.bottom, visibleAmount);
            return size;
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            int visibleAmount = Integer.MAX_VALUE;
            Dimension size = new Dimension();
            for (Component comp : parent.getComponents()) {
                if (comp.isVisible()) {
                    if (comp instanceof JScrollBar) {
                        visibleAmount = ((JScrollBar) comp).getVisibleAmount();
                    }
                    else {
                        Dimension minSize = comp.getMinimumSize();
                        size.width = Math.max(size.width, minSize.width);
                        size.height += minSize.height;
                    }
                }
            }
            Insets insets = parent.getInsets();
            size.height = Math.min(size.height + insets.top + insets.bottom, visibleAmount);
            return size;
        }

        @Override
        public void layoutContainer(Container parent) {
            Insets insets = parent.getInsets();
            int width = parent.getWidth() - insets.left - insets.right;
            int height = parent.getHeight() - insets.top - insets.bottom;
            int x = insets.left;
            int y = insets.top;
            int scrollingValue = 0;

            // layout scrollbar first and compute y offset from scrolling position
            for (Component comp : parent.getComponents()) {
                if (!(comp instanceof JScrollBar) || !comp.isVisible()) {
                    continue;
                }
                JScrollBar scrollBar = (JScrollBar) comp;
                Dimension preferredSize = scrollBar.getPreferredSize();
                // The visible scrollbar takes a full-height strip at the right edge, and its width
                // is removed from the items' column.
                scrollBar.setBounds(x + width - preferredSize.width, y, preferredSize.width, height);
                width -= preferredSize.width;
                scrollingValue = scrollBar.getValue();
            }

            // Shifting the start by the scroll value moves earlier items above the top inset; e.g.
            // value 200 with 20 px items and a 2 px top inset puts the eleventh item at y = 2.
            y -= scrollingValue;
            for (Component comp : parent.getComponents()) {
                if (comp instanceof JScrollBar || !comp.isVisible()) {
                    continue;
                }
                Dimension preferredSize = comp.getPreferredSize();
                // Each visible item gets the full column width and its own preferred height,
                // stacked in child order.
                comp.setBounds(x, y, width, preferredSize.height);
                y += preferredSize.height;
            }
        }

    }

}
