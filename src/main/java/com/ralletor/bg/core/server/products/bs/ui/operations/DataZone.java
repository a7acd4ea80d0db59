package com.ralletor.bg.core.server.products.bs.ui.operations;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.bs.ui.BSMainPanel;
import com.ralletor.bg.core.server.products.bs.ui.BSOperationManager;
import com.ralletor.bg.core.server.products.comps.CheckBoxMenuItem;
import com.ralletor.bg.core.server.products.ui.operations.ProductOperation;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;

/**
 * Shows or hides the data zone panel.
 */
public class DataZone extends BaseOperation {
	/**
	 * Constructor.
	 *
	 * @param inBSOperationManager the BSOperationManager.
	 */
	public DataZone(BSOperationManager inBSOperationManager) {
		super(inBSOperationManager);
		setName(Loc.translate("BSProducts.Operation.DataZone"));
		setActionCommand("DataZone");
	}

	/**
	 * Returns a menu item.
	 *
	 * @return The menu item.
	 */
	public JMenuItem getMenuItem() {
		// The label is set again and the icon cleared after construction, so the menu shows only
		// the translated text.
		JMenuItem menuItem = new CheckBoxMenuItem(this);
		menuItem.setText(Loc.translate("BSProducts.Operation.DataZone"));
		menuItem.setIcon(null);
		return menuItem;
	}

	public ProductOperation.EMenuType getMenuType() {
		return ProductOperation.EMenuType.PRODUCT;
	}

	public int getMenuPosition() {
		// Position 14 places this entry among the product-menu operations, which here run from 6
		// up to 16.
		return 14;
	}

	/**
	 * Update the menu/toolbar/..
	 */
	public void update() {
		setEnabled(true);
	}

	/**
	 * The implementation of the action.
	 *
	 * @param e the ActionEvent
	 */
	public void actionPerformedImpl(ActionEvent e) {
		BSMainPanel mainPanel = (BSMainPanel) getManager().getParentPanel();
		// Each call flips the current visibility, so no state is kept here. The cast requires the
		// manager's parent panel to be a BSMainPanel.
		mainPanel.setDataZonePanelVisible(!mainPanel.isDataZonePanelVisible());
	}
}
