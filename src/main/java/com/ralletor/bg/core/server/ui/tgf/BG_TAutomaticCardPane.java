/*
 * Shows one of two views in the same panel, chosen by available height: the expanded view once the
 * pane is taller than that view's minimum height, and the collapsed view otherwise. Both views are
 * always added, in two GridBag rows, and each resize rechecks the height and swaps their
 * visibility.
 */
package com.ralletor.bg.core.server.ui.tgf;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JPanel;

class BG_TAutomaticCardPane extends JPanel {
	private static final long serialVersionUID = 1L;

	private Component mCollapsedView;
	private Component mExpandedView;

	public BG_TAutomaticCardPane(Component collapsedView, Component expandedView) {
		mCollapsedView = collapsedView;
		mExpandedView = expandedView;
		setOpaque(false);
		setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1d;
		c.weighty = 1d;
		c.anchor = GridBagConstraints.NORTH;
		add(mCollapsedView, c);

		// expanded view is added; updateVisibleCard decides which view is shown
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1d;
		c.gridy = 1;
		add(mExpandedView, c);

		// The pane has no height yet, so this first call hides the expanded view if it starts
		// visible.
		updateVisibleCard();
		this.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				updateVisibleCard();
				super.componentResized(e);
			}
		});
	}

    /**
     * The minimum height is the smaller of the two views', so the pane can shrink far enough for
     * the collapsed view to be chosen.
     */
    public Dimension getMinimumSize() {
        Dimension dim1 = mCollapsedView.getMinimumSize();
        Dimension dim2 = mExpandedView.getMinimumSize();
        return new Dimension(Math.max(dim1.width,dim2.width), Math.min(dim1.height,dim2.height));
    }

	public void updateVisibleCard() {
		// With an expanded view of minimum height 200, a pane 200 high shows the collapsed view
		// and one 201 high shows the expanded view. Visibility changes only on an actual switch.
		if (getHeight() <= mExpandedView.getMinimumSize().height) {
			if (mExpandedView.isVisible()) {
				mExpandedView.setVisible(false);
				mCollapsedView.setVisible(true);
			}
		} else {
			if (!(mExpandedView.isVisible())) {
				mExpandedView.setVisible(true);
				mCollapsedView.setVisible(false);
			}
		}
	}
}
