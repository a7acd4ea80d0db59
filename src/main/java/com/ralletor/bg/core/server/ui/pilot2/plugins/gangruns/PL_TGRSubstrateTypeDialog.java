package com.ralletor.bg.core.server.ui.pilot2.plugins.gangruns;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TIconViewListCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

/**
 * The dialog in which the user can select a substrate type, when creating a new
 * gang run.
 */
public class PL_TGRSubstrateTypeDialog extends BG_TOptionDialog {

	/** The substrate type currently selected. */
	private String mSubstrateType;

	/** The list with selectable substrate types. */
	private JList<SubstrateType> mSubstrateTypeList;

	/**
	 * Shows the dialog and allows the user to select a substrate type.
	 * @param pParentWindow The parent window for the dialog.
	 * @return The selected substrate type, or null if the user canceled the
	 *         selection.
	 */
	public static String selectType(Window pParentWindow) {
		// The constructor is private, so this method is the only way to open the dialog. The
		// dialog is modal, so setVisible blocks until it is closed, and only then is the option
		// read.
		PL_TGRSubstrateTypeDialog lDialog = new PL_TGRSubstrateTypeDialog(pParentWindow);
		lDialog.setVisible(true);
		// Only YES returns a type. Every other option, including closing the window, returns null.
		if (lDialog.getOption().equals(BG_TOptionPane.Option.YES))
			return lDialog.getSubstrateType();
		return null; // "cancel" selected
	}

	/**
	 * Stores the selected type before invoking the default implementation of an
	 * "ok" button click.
	 */
	@Override
	public void yes() {		
		// getSelectedValue gives null when the user has cleared the selection. The stored type
		// then keeps its previous value, which is null on first use, so YES can still return null.
		SubstrateType lSubstrateType = mSubstrateTypeList.getSelectedValue();
		if (lSubstrateType != null) {
			mSubstrateType = lSubstrateType.getSubstrateType();
		}
		// The type is stored before the base handling runs, so it is already in place when
		// selectType reads it after the dialog returns.
		super.yes();
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension lSize = super.getPreferredSize();
		// Only the width has a floor of 300 pixels. A wider content size and the height are kept
		// as computed.
		lSize.width = Math.max(lSize.width, 300);
		return lSize;
	}

	/**
	 * Returns the substrate type currently selected
	 */
	private String getSubstrateType() {
		return mSubstrateType;
	}

	/**
	 * Creates a new GR substrate type dialog with the specified parent dialog.
	 * @param pParentWindow The parent window (dialog) for the controls.
	 */
	private PL_TGRSubstrateTypeDialog(Window pParentWindow) {
		super(pParentWindow);
		setModal(true);
		setTitle(Loc.translate("gangruns.substratetype.new"));

		Vector<SubstrateType> lSubstrateTypes = new Vector<SubstrateType>();
		// The codes "P" and "R" are what selectType returns. List order sets the display order,
		// and the first entry is the default.
		lSubstrateTypes.add(new SubstrateType("P", Loc.translate("gangruns.substratetype.plano"), new BG_TImageIcon("Thumbnail-sheet")));
		lSubstrateTypes.add(new SubstrateType("R", Loc.translate("gangruns.substratetype.roto"), new BG_TImageIcon("Thumbnail-roll")));

		TypeIconProvider lSubstrateTypeIconProvider = new TypeIconProvider();
		TypeFormatter lSubstrateTypeFormatter = new TypeFormatter();
		mSubstrateTypeList = new JList<SubstrateType>(lSubstrateTypes);
		mSubstrateTypeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// With the first entry preselected, pressing ok without clicking a type returns "P".
		mSubstrateTypeList.setSelectedIndex(0);
		// HORIZONTAL_WRAP combined with one visible row lays the types out side by side.
		mSubstrateTypeList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		mSubstrateTypeList.setVisibleRowCount(1);
		mSubstrateTypeList.setCellRenderer(new BG_TIconViewListCellRenderer(lSubstrateTypeIconProvider, lSubstrateTypeFormatter));
		BG_TScrollPane lSubstrateTypeListScroller = new BG_TScrollPane(mSubstrateTypeList);

		JPanel lPanel = new JPanel();
		lPanel.setLayout(new BorderLayout(0, 5));
		lPanel.add(new JLabel(Loc.translate("gangruns.substratetype.select.type")), BorderLayout.NORTH);
		lPanel.add(lSubstrateTypeListScroller, BorderLayout.CENTER);
		setContent(lPanel);

		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);

		// Pack first, then pin both the minimum and maximum size to the packed size, so the dialog
		// cannot be resized.
		pack();
		setMinimumSize(getSize());
		setMaximumSize(getSize());
		setLocationRelativeTo(null);

		mSubstrateTypeList.addMouseListener(new DoubleClickHandler());
	}

	private static class SubstrateType {
		private String mType;
		private String mName;
		private Icon mIcon;

		public SubstrateType(String pType, String pName, Icon pIcon) {
			mType = pType;
			mName = pName;
			mIcon = pIcon;
		}

		public String getSubstrateType() {
			return mType;
		}

		public String getName() {
			return mName;
		}

		public Icon getIcon() {
			return mIcon;
		}
	}

	private static class TypeFormatter implements BG_IFormatter<SubstrateType> {
		@Override
		public String getString(SubstrateType pSubstrateType) {
			return pSubstrateType.getName();
		}
	}

	private static class TypeIconProvider implements BG_IIconProvider<SubstrateType> {
		@Override
		public Icon getIcon(SubstrateType pSubstrateType) {
			return pSubstrateType.getIcon();
		}

		@Override
		public Icon getPrototypeIcon() {
			// No prototype icon, so the renderer sizes cells from each type's own icon.
			return null;
		}
	}

	/**
	 * Transforms a double click in the substrate type list to a click on the 'ok' button.
	 */
	private class DoubleClickHandler extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent pMouseEvent) {
			if (pMouseEvent.getButton() == MouseEvent.BUTTON1) {
				if (pMouseEvent.getClickCount() == 2) {
					// A double click only acts while the ok button is enabled, matching a real
					// button click.
					if (getYesButton().isEnabled()) {
						yes();
					}
				}
			}
		}
	}
}
