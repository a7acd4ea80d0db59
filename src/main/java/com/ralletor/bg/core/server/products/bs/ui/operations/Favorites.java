/*
 * Shows or hides the favorites pane, the right-hand side of a split pane, when a favorites object
 * was given. A toggle control passes its selected state on as the new visibility, while a plain
 * button always hides the pane and announces the change through the viewfavorites property.
 */
package com.ralletor.bg.core.server.products.bs.ui.operations;

import com.ralletor.bg.core.server.products.bs.ui.BSOperationManager;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFavorites;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;

public class Favorites extends BaseOperation {
	private TGFS_TFavorites iFavorites;
	private BG_TSplitPane iSplitPane;

    public Favorites(BSOperationManager parent, TGFS_TFavorites favorites) {
		super(parent);
		iFavorites = favorites;
		setActionCommand("viewfavorites");
		putValue(SMALL_ICON, BG_TImageIcon.LoadImageFor("close"));
		putValue("viewfavorites", Boolean.TRUE);
	}

	public void update() {
		setEnabled(iFavorites != null);
	}

	public void actionPerformedImpl(ActionEvent e) {
		if (iFavorites == null)
			return;

		AbstractButton source = (AbstractButton) e.getSource();
		boolean newValue = source.isSelected();
		// A JButton has no selected state worth reading, so it counts as a close request.
		if (source instanceof JButton) {
			newValue = false;
			firePropertyChange("viewfavorites", Boolean.TRUE, Boolean.FALSE);
		}

		putValue("viewfavorites", newValue);

		JPanel favPanel = iFavorites.GetFavPanel();
		JPanel favContainer = (JPanel) favPanel.getParent();

		// The split pane is looked up once, two parents above the favorites panel, and cached for
		// later calls.
		if (iSplitPane == null)
			iSplitPane = (BG_TSplitPane) favContainer.getParent();

		iSplitPane.setRightComponentVisible(newValue);
	}
}
