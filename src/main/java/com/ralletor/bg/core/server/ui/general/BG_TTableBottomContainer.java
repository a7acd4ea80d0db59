package com.ralletor.bg.core.server.ui.general;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

/**
 * Container that puts a component below a table in a greater container. This
 * component is only useful when you want to put something besides a table in a
 * scroll pane. By default swing scroll panes behave a little smart in the fact
 * that when you add a table, it will ensure that when the viewport height is
 * bigger than the table height, an empty background will be shown behind the
 * table. When adding additional components to the scroll pane behaviour in this
 * case is not what you'd expect. By putting the table and the additional
 * components in this container, this will be the only component added to the
 * scroll pane, making the default scroll pane behaviour of swing work for that
 * component.
 */
public class BG_TTableBottomContainer extends JPanel implements Scrollable {

	/**
	 * The wrapped table. Every Scrollable answer except height tracking comes from it, so the
	 * scroll pane scrolls this panel as if it held the table alone.
	 */
	private JTable mTable;

	/**
	 * Creates a container that puts the selected component on the bottom of the
	 * table.
	 * 
	 * @param table
	 *            The table that needs to be wrapped in a container.
	 * @param component
	 *            A component that needs to be shown below the table, across the
	 *            whole container width.
	 */
	public BG_TTableBottomContainer(JTable table, Component component) {
		mTable = table;
		setLayout(new BorderLayout());
		add(table, BorderLayout.CENTER);
		// PAGE_END keeps the component under the table and stretches it across the full container
		// width.
		add(component, BorderLayout.PAGE_END);
	}

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		return mTable.getPreferredScrollableViewportSize();
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return mTable.getScrollableUnitIncrement(visibleRect, orientation, direction);
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		return mTable.getScrollableBlockIncrement(visibleRect, orientation, direction);
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		return mTable.getScrollableTracksViewportWidth();
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		// The unwrapped parent skips any JLayer between this panel and the viewport.
		Container parent = SwingUtilities.getUnwrappedParent(this);
		// Follows the table's fillsViewportHeight rule, but compares against this panel's
		// preferred height, which includes the bottom component. The panel only stretches when the
		// viewport is taller. The extra height then goes to the table in the center, and the
		// component stays at the bottom.
		if (mTable.getFillsViewportHeight() &&
				parent instanceof JViewport &&
				parent.getHeight() > getPreferredSize().height) {
			return true;
		}
		return false;
	}
}
