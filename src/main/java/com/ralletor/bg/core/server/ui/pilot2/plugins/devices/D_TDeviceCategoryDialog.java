package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TIconViewListCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TList;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;

import java.awt.BorderLayout;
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
 * Dialog panel showing selector allowing user to select the family of the device to add.
 *
 */
public class D_TDeviceCategoryDialog extends BG_TOptionDialog {
	/** The selected category */
	private String mCategory;
	/** The device categories */
	private BG_TList<DeviceCategory> mCategoryList;

	/**
	 * Returns the skeleton name of the selected category or null if none are selectable
	 * 
	 * @return Category skeleton name
	 */
	public static String selectCategory(Window parent) {
		// Insertion order is display order, and the first entry is preselected; CDI, TIFF, TAB and
		// GENIDP appear only when their license flag is set.
		Vector<DeviceCategory> deviceCategories = new Vector<DeviceCategory>();
		if (BG_TPerm.FlexInfo("aedevice_cdi")) { deviceCategories.add(new DeviceCategory("CDI", Loc.translate("devices.category.CDI"), new BG_TImageIcon("device_category_imager"))); }
		if (BG_TPerm.FlexInfo("aedevice_tiff")) { deviceCategories.add(new DeviceCategory("TIFF", Loc.translate("devices.category.TIFF"), new BG_TImageIcon("device_category_tiff"))); }
		if (BG_TPerm.FlexInfo("aedevice_kb")) { deviceCategories.add(new DeviceCategory("TAB", Loc.translate("devices.category.TAB"), new BG_TImageIcon("device_category_table"))); }
		deviceCategories.add(new DeviceCategory("HPIDP", Loc.translate("devices.category.HPIDP"), new BG_TImageIcon("device_category_jdf")));
		deviceCategories.add(new DeviceCategory("EGIDP", Loc.translate("devices.category.EGIDP"), new BG_TImageIcon("device_category_egidp")));
		if (BG_TPerm.FlexInfo("ae_addgenericdfe")) { deviceCategories.add(new DeviceCategory("GENIDP", Loc.translate("devices.category.GENIDP"), new BG_TImageIcon("device_category_genidp"))); }

		// Check if user has at least one permission to create new device
		if (deviceCategories.isEmpty()) { return null; }
		// Only if there is more than one it makes sense to open the dialog.
		if (deviceCategories.size() == 1) { return deviceCategories.get(0).getCategory(); }
		// Reached only with two or more categories; a single category is returned without showing
		// the dialog.
		D_TDeviceCategoryDialog dialog = new D_TDeviceCategoryDialog(parent, deviceCategories);
		dialog.setVisible(true);
		// The dialog is modal, so setVisible blocks until it closes; Cancel or closing the window
		// returns null.
		if (dialog.getOption().equals(BG_TOptionPane.Option.YES)) {
			return dialog.getCategory();
		}
		else {
			return null;
		}
	}

	/**
	 * Returns the category identifier.
	 * 
	 * @return Category identifier
	 */
	public String getCategory() {
		return mCategory;
	}

	/**
	 * Private constructor.
	 * 
	 * @param parent Parent window
	 * @param deviceCategories Device categories which are selectable
	 */
	private D_TDeviceCategoryDialog(Window parent, Vector<DeviceCategory> deviceCategories) {
		super(parent);
		// Needed so that selectCategory waits for the user's choice before reading the option.
		setModal(true);
		setTitle(Loc.translate("devices.title.NEW_DEVICE"));

		// Create the category list.
		BG_IIconProvider<DeviceCategory> iconProvider = new CategoryIconProvider();
		BG_IFormatter<DeviceCategory> formatter = new CategoryFormatter();
		mCategoryList = new BG_TList<DeviceCategory>(deviceCategories);
		mCategoryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Preselecting the first entry lets Yes work without a click in the list.
		mCategoryList.setSelectedIndex(0);
		// Horizontal wrap with one visible row shows the categories as a single row of icons that
		// scrolls sideways.
		mCategoryList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		mCategoryList.setVisibleRowCount(1);
		mCategoryList.setCellRenderer(new BG_TIconViewListCellRenderer(iconProvider, formatter));
		BG_TScrollPane scrollPane = new BG_TScrollPane(mCategoryList);

		// Compose the dialog content.
		JPanel dialogContent = new JPanel();
		dialogContent.setLayout(new BorderLayout(0, 5));
		dialogContent.add(new JLabel(Loc.translate("devices.label.SELECT_CATEGORY")), BorderLayout.NORTH);
		dialogContent.add(scrollPane, BorderLayout.CENTER);

		// Create the dialog.
		setContent(dialogContent);
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);
		pack();
		// Minimum and maximum are both the packed size, so the dialog cannot be resized.
		setMinimumSize(getSize());
		setMaximumSize(getSize());
		// A null reference centers the dialog on the screen rather than on the parent.
		setLocationRelativeTo(null);

		// Attach a double click handler.
		mCategoryList.addMouseListener(new DoubleClickHandler());
	}

	// ////////////////////////////////////////
	// OVERRIDES BG_TOptionDialog
	// ////////////////////////////////////////

	@Override
	public void yes() {
		// With no selection mCategory stays null, yet the dialog still closes with YES, so callers
		// can get null after confirming.
		DeviceCategory category = mCategoryList.getSelectedValue();
		if (category != null) {
			mCategory = category.getCategory();
		}

		super.yes();
	}

	/**
	 * Double click handler.
	 */
	private class DoubleClickHandler extends MouseAdapter {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void mouseClicked(MouseEvent event) {
			// Check if the mouse event is a left mouse button double click.
			if ((event.getButton() == MouseEvent.BUTTON1) && (event.getClickCount() == 2)) {
				// Check if yes button is enabled.
				if (getYesButton().isEnabled()) {
					// Double click takes the same path as the Yes button, and only while that
					// button is enabled.
					yes();
				}
			}
		}
	}

	/**
	 * Pairs the identifier handed back to callers with the translated label and icon shown in the
	 * list.
	 */
	private static class DeviceCategory {
		private String mCategory;
		private String mName;
		private Icon mIcon;

		public DeviceCategory(String category, String name, Icon icon) {
			mCategory = category;
			mName = name;
			mIcon = icon;
		}

		public String getCategory() {
			return mCategory;
		}

		public String getName() {
			return mName;
		}

		public Icon getIcon() {
			return mIcon;
		}
	}

	private static class CategoryFormatter implements BG_IFormatter<DeviceCategory> {
		@Override
		public String getString(DeviceCategory object) {
			return object.getName();
		}
	}

	private static class CategoryIconProvider implements BG_IIconProvider<DeviceCategory> {
		@Override
		public Icon getIcon(DeviceCategory object) {
			return object.getIcon();
		}

		@Override
		public Icon getPrototypeIcon() {
			return null;
		}
	}
}
