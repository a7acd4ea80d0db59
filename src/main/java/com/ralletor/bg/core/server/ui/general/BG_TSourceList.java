/*
 * Shows a tree as a two-level sidebar: under a root sit category nodes, and under those sit the
 * selectable items. A private selection model lets only item paths be selected, one at a time.
 * updateUI picks one of three UIs, and on Mac OS X without the VAQUA theme it installs
 * SourceListUI. SourceListUI paints a flat background and a full-width selection bar, hides the
 * connecting lines and stretches each row to the visible width. The row height comes from the cell
 * renderer's preferred size. main builds a small demo window.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.AbstractLayoutCache;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class BG_TSourceList extends JTree {
    /**
     * Builds a demo tree of two categories with their items and shows it with a toString formatter
     * and icons looked up as "view_" plus the lowercased label.
     */
    public static void main(String args[]) {

        try {
            // A failure here is only printed, and the default look stays in use.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (UnsupportedLookAndFeelException e) {
            e.printStackTrace();
        }


        DefaultMutableTreeNode views = new DefaultMutableTreeNode("Views");

        views.add(new DefaultMutableTreeNode("Files"));
        views.add(new DefaultMutableTreeNode("Pages"));
        views.add(new DefaultMutableTreeNode("Products"));
        views.add(new DefaultMutableTreeNode("Proofs"));
        views.add(new DefaultMutableTreeNode("Plates"));
        views.add(new DefaultMutableTreeNode("Tasks"));
        views.add(new DefaultMutableTreeNode("Queues"));
        views.add(new DefaultMutableTreeNode("Milestones"));
        views.add(new DefaultMutableTreeNode("Hotfolders"));
        views.add(new DefaultMutableTreeNode("Tickets"));

        DefaultMutableTreeNode actions = new DefaultMutableTreeNode("Actions");
        actions.add(new DefaultMutableTreeNode("To-Do's"));
        actions.add(new DefaultMutableTreeNode("Notes"));

        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Root");
        root.add(views);
        root.add(actions);       

        DefaultTreeModel model = new DefaultTreeModel(root);

        BG_IFormatter f = new BG_IFormatter<Object>() {
            public String getString(Object object) {
                return object.toString();
            }
        };

        BG_IIconProvider ip = new BG_IIconProvider<Object>() {
            public ImageIcon getIcon(Object object) {
                return BG_TImageIcon.LoadImageFor("view_" + object.toString().toLowerCase());
            }

            public ImageIcon getPrototypeIcon() {
                return BG_TImageIcon.LoadImageFor("view_files");
            }
        };

        BG_TSourceList ol = new BG_TSourceList();
        ol.setCellRenderer(new BG_TSourceListRenderer(f, ip));
        ol.setModel(model);
        // The height uses getPreferredRowHeight, so the renderer must be set first; the list is
        // 150 wide and 11 rows tall.
        ol.setPreferredSize(new Dimension(150, ol.getPreferredRowHeight() * 11));

        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.add(new JScrollPane(ol, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER));
        frame.pack();
        frame.setVisible(true);
    }


    public BG_TSourceList() {
        // Clears the model JTree installs by default, so the tree starts empty until a caller sets
        // one.
        setModel(null);
        setSelectionModel(new SelectionModel());
        setFocusable(false);
        // An empty border of 7 on the right is added only when MAC_OS_X is set and none of the
        // listed release flags is.
        if (BG_TSystem.MAC_OS_X && !BG_TSystem.TIGER && !BG_TSystem.LEOPARD && !BG_TSystem.SNOW_LEOPARD && !BG_TSystem.LION && !BG_TSystem.MOUNTAIN_LION && !BG_TSystem.MAVERICKS && !BG_TSystem.YOSEMITE && !BG_TSystem.EL_CAPITAN && !BG_TSystem.SIERRA && !BG_TSystem.HIGH_SIERRA && !BG_TSystem.MOJAVE && !BG_TSystem.CATALINA)
        {
            setBorder(new EmptyBorder(0, 0, 0, 7));
        }
    }

    /**
     * Runs again on every look-and-feel change, so the chosen UI or client property is set again
     * after super resets the UI.
     */
    public void updateUI() {
        super.updateUI();
        if (BG_TTheme.VAQUA) {
            putClientProperty("JTree.style", "sideBar");
        } else if (BG_TSystem.MAC_OS_X) {
            setUI(new SourceListUI());
        } else {
            setUI(BG_TTheme.createOutlookBarUI());
        }
    }

    @SuppressWarnings("unchecked")
    public int getPreferredRowHeight() {
        int height = 0;
        TreeCellRenderer r = getCellRenderer();
        if (r != null) {
            Component c = r.getTreeCellRendererComponent(this, null, false, false, false, 1, false);

            if (c != null) {
                height = c.getPreferredSize().height;
            }
        }
        return height;
    }

    @SuppressWarnings("unchecked")
    public void setCellRenderer(TreeCellRenderer renderer) {
        super.setCellRenderer(renderer);
        int multi = getPreferredRowHeight();
        int value = UIManager.getInt("Tree.rowHeight");
        if (value > 0) {
            multi = Math.max(multi, value);
        }
        setRowHeight(multi);
    }

    /**
     * Rows with no path, such as an out-of-range row, also count as category rows, because
     * isItemPath(null) is false.
     */
    public boolean isCategoryRow(int row) {
        return !isItemRow(row);
    }

    public boolean isItemRow(int row) {
        return isItemPath(getPathForRow(row));
    }

    public boolean isItemPath(TreePath path) {
        // A path of root then category has two nodes, so only a third level or deeper counts as an
        // item.
        return path != null && path.getPathCount() > 2;
    }

    private class SelectionModel extends DefaultTreeSelectionModel {

        public SelectionModel() {
            setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        }

        private boolean canSelect(TreePath path) {
            return BG_TSourceList.this.isItemPath(path);
        }

        /**
         * A path that cannot be selected is ignored, so clicking a category leaves the current
         * selection unchanged.
         */
        public void setSelectionPath(TreePath path) {
            if (canSelect(path)) {
                super.setSelectionPath(path);
            }
        }

        public void setSelectionPaths(TreePath[] paths) {
            // Only the first path is checked; null or empty arrays still go to super so the
            // selection can be cleared.
            if (paths == null || paths.length == 0 || canSelect(paths[0])) {
                super.setSelectionPaths(paths);
            }
        }
    }

    private static class SourceListUI extends BasicTreeUI {
        /**
         * Above zero while a size query runs, so node widths stay natural then and are not
         * stretched to the viewport.
         */
        private int mCalculatingSize = 0;

        /**
         * Hides the root, so categories show as top-level rows with handles; the right indent is
         * two more than the left one.
         */
        protected void completeUIInstall() {
            super.completeUIInstall();
            tree.setOpaque(false);
            tree.setRootVisible(false);
            tree.setShowsRootHandles(true);
            tree.setLargeModel(true);
            setRightChildIndent(getLeftChildIndent() + 2);
        }

        protected void installListeners() {
            super.installListeners();
            // The tree is repainted when its window gains or loses focus.
            BG_TRepainter.repaintComponentOnWindowFocusChanges(tree);
        }

        protected AbstractLayoutCache.NodeDimensions createNodeDimensions() {
            return new FullWidthNodeDimensionsHandler();
        }

        /**
         * Row bounds span the whole tree width, so a click anywhere across a row hits its path.
         */
        public Rectangle getPathBounds(JTree tree, TreePath path) {
            Rectangle r = super.getPathBounds(tree, path);
            if (r != null) {
                r.x = 0;
                r.width = tree.getWidth();
            }
            return r;
        }

        /**
         * Painting order matters: background first, then the selection bar, then super draws the
         * rows on top of both.
         */
        public void paint(Graphics g, JComponent c) {
            Graphics2D g2d = (Graphics2D) g.create();
            // The painter is stored in UIManager under this key on first paint and shared from
            // then on.
            Border background = UIManager.getBorder("List.sourceListBackgroundPainter");
            if (background == null) {
                background = new BackgroundPainter();
                UIManager.put("List.sourceListBackgroundPainter", background);
            }
            background.paintBorder(c, g2d, 0, 0, c.getWidth(), c.getHeight());
            g2d.dispose();

            int leadRow = getSelectionModel().getLeadSelectionRow();
            // The bar is drawn only when the lead row exists and its path is visible.
            if (leadRow >= 0 && tree.isVisible(tree.getPathForRow(leadRow))) {
                Rectangle bounds = tree.getRowBounds(leadRow);
                Graphics2D g2dSelection = (Graphics2D) g.create();

                Border selectionBackground;

                // With any listed release flag set, a shared gradient painter from UIManager is
                // used; otherwise a new rounded painter is made on each paint.
                if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS || BG_TSystem.YOSEMITE || BG_TSystem.EL_CAPITAN || BG_TSystem.SIERRA || BG_TSystem.HIGH_SIERRA || BG_TSystem.MOJAVE || BG_TSystem.CATALINA)
                {
                    selectionBackground = UIManager.getBorder("List.sourceListSelectionBackgroundPainter");
                    if (selectionBackground == null) {
                        selectionBackground = new SelectionBackgroundPainter();
                        UIManager.put("List.sourceListSelectionBackgroundPainter", selectionBackground);
                    }
                }
                else
                {
                    selectionBackground = new RoundedSourceListSelectionBackgroundPainter();
                }

                g2dSelection.translate(0, bounds.y);
                // Inside a scroll pane the bar spans the viewport width, less the tree's insets.
                int width = tree.getParent() instanceof JViewport ? tree.getParent().getWidth() : tree.getWidth();
                Insets insets = tree.getInsets();
                if (insets != null) {
                    width -= insets.left + insets.right;
                }
                selectionBackground.paintBorder(c, g2dSelection, 0, 0, width, bounds.height);
                g2dSelection.dispose();
            }
            super.paint(g, c);
        }

        /**
         * These empty overrides stop the basic UI from drawing connecting lines.
         */
        protected void paintHorizontalLine (Graphics g, JComponent c, int y, int left, int right) {
        }
        protected void paintVerticalPartOfLeg (Graphics g, Rectangle clipBounds, Insets insets, TreePath path) {
        }
        public Dimension getMinimumSize (JComponent c) {
            mCalculatingSize++;
            Dimension d = super.getMinimumSize(c);
            mCalculatingSize--;
            return d;
        }
        public Dimension getPreferredSize(JComponent c, boolean checkConsistency) {
            mCalculatingSize++;
            Dimension d = super.getPreferredSize(c, checkConsistency);
            // Adds 20 to the preferred width reported by the basic UI.
            d.width = d.width + 20;
            mCalculatingSize--;
            return d;
        }
        public Dimension getMaximumSize(JComponent c) {
            mCalculatingSize++;
            Dimension d = super.getMaximumSize(c);
            mCalculatingSize--;
            return d;
        }

        private class FullWidthNodeDimensionsHandler extends BasicTreeUI.NodeDimensionsHandler {
            /**
             * Outside size queries, each node reaches from its row x to the right edge of the
             * viewport or tree, less the insets.
             */
            public Rectangle getNodeDimensions(Object value, int row, int depth, boolean expanded, Rectangle size) {
                Rectangle r = super.getNodeDimensions(value, row, depth, expanded, size);
                if (mCalculatingSize == 0) {
                    r.width = (tree.getParent() instanceof JViewport ? tree.getParent().getWidth() : tree.getWidth()) - getRowX(row, depth);
                    Insets insets = tree.getInsets();
                    if (insets != null) {
                        r.width -= insets.left + insets.right;
                    }
                }
                return r;
            }
        }

        private static class BackgroundPainter implements Border {
            private final Color mBackgroundColor = new Color(214, 221, 229);

            public Insets getBorderInsets(Component c) {
                return null;
            }

            public boolean isBorderOpaque() {
                return false;
            }

            /**
             * Fills the whole given rectangle with one color.
             */
            public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
                g.setColor(mBackgroundColor);
                g.fillRect(x, y, width, height);
            }
        }

        private static class RoundedSourceListSelectionBackgroundPainter implements Border {
            private final Color mBackgroundColor = new Color(207, 207, 207);

            public RoundedSourceListSelectionBackgroundPainter() {
            }

            public Insets getBorderInsets(Component c) {
                return new Insets(0, 0, 0, 0);
            }

            public boolean isBorderOpaque() {
                return false;
            }

            public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
                g = g.create();
                g.setColor(mBackgroundColor);
                ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int RADIUS = 9;
                int DISTANCE = 8;
                // The rounded bar starts DISTANCE from the left edge and runs to the right edge of
                // the given width.
                g.fillRoundRect(x + DISTANCE, y, width - DISTANCE, height, RADIUS, RADIUS);
                g.dispose();
            }
        }

        private static class SelectionBackgroundPainter implements Border {
            private final Color mTopLineColor = new Color(145, 160, 192);
            private final Color mTopGradientColor = new Color(162, 177, 207);
            private final Color mBottomGradientColor = new Color(110, 129, 169);
            private GradientPaint mCachedPaint;

            public Insets getBorderInsets(Component c) {
                return new Insets(0, 0, 0, 0);
            }

            public boolean isBorderOpaque() {
                return false;
            }

            /**
             * The gradient runs vertically from y to y + height, with a one-pixel line along the
             * top edge.
             */
            public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
                g = g.create();

                Point a = new Point(0, y);
                Point b = new Point(0, y + height);
                // The cached gradient is rebuilt only when its end points change, for example when
                // the row height changes.
                if (mCachedPaint == null) {
                    mCachedPaint = new GradientPaint(a, mTopGradientColor, b, mBottomGradientColor);
                } else if (!mCachedPaint.getPoint1().equals(a) || !mCachedPaint.getPoint2().equals(b)) {
                    mCachedPaint = new GradientPaint(a, mTopGradientColor, b, mBottomGradientColor);
                }
                ((Graphics2D) g).setPaint(mCachedPaint);
                g.fillRect(x, y, width, height);

                g.setColor(mTopLineColor);
                g.drawLine(x, y, x + width, y);
                g.dispose();
            }
        }
    }
}
