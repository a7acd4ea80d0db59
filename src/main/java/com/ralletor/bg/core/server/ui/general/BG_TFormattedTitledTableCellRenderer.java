package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * A specialized {@link TableCellRenderer} for <code>JTables</code> showing
 * complex state information about a component, using formatters to create its
 * titles and details and an {@link BG_IIconProvider} to provide the icon it
 * shows to the left of its title.
 */
public class BG_TFormattedTitledTableCellRenderer<E> extends JPanel implements
		TableCellRenderer {
	private JLabel mIcon;

	private JLabel mTitle;

	private JLabel mInfo;

	private BG_IFormatter<? super E> mTitleFormatter;

	private BG_IFormatter<? super E> mDetailsFormatter;

	private BG_IIconProvider<? super E> mIconProvider;

	private String mPrototypeInfoText = "";

	private String mPrototypeTitleText = "";

	/**
	 * Create a new formatted titled table cell renderer.
	 * 
	 * @param titleFormatter
	 *            The formatter to use to create this component's title. If
	 *            <code>null</code>, no title text is shown.
	 * @param iconProvider
	 *            The icon provider to use for this component's icon. If
	 *            <code>null</code>, the icon will not be shown.
	 * @param detailsFormatter
	 *            The formatter to use to create this component's details text.
	 *            If <code>null</code>, no details text is shown.
	 */
	public BG_TFormattedTitledTableCellRenderer(
			BG_IFormatter<? super E> titleFormatter,
			BG_IIconProvider<? super E> iconProvider,
			BG_IFormatter<? super E> detailsFormatter) {
		super();

		mTitleFormatter = titleFormatter;
		mIconProvider = iconProvider;
		mDetailsFormatter = detailsFormatter;

		mIcon = new JLabel();

		Font titleFont = UIManager.getFont("Table.font");

		mTitle = new SquishableLabel();
		mTitle.setFont(titleFont);

		// Details use the table font two points smaller; for example, a 12pt table font gives 10pt
		// details.
		Font detailsFont = titleFont.deriveFont(titleFont.getSize2D() - 2);

		mInfo = new SquishableLabel();
		mInfo.setFont(detailsFont);

		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		// The icon spans both rows, so it sits to the left of both the title and the details, with
		// a 5 pixel gap.
		c.gridheight = 2;
		c.insets.right = 5;
		add(mIcon, c);

		c.insets.right = 0;
		c.gridheight = 1;
		c.gridx = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(mTitle, c);

		c.gridy = 1;
		add(mInfo, c);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	public Component getTableCellRendererComponent(JTable table, Object gameE,
			boolean isSelected, boolean hasFocus, int row, int column) {
		// Unchecked cast, so no type check happens here.
		E e = (E) gameE;

		if (BG_TSystem.MAC_OS_X) {

		} else {

		}

		if (e != null) {
			if (mIconProvider != null) {
				mIcon.setIcon(mIconProvider.getIcon(e));
			} else {
				mIcon.setIcon(null);
			}

			if (mTitleFormatter != null) {
				mTitle.setText(mTitleFormatter.getString(e));
			} else {
				mTitle.setText(null);
			}

			if (mDetailsFormatter != null) {
				mInfo.setText(mDetailsFormatter.getString(e));
			} else {
				mInfo.setText(null);
			}
		} else {
			// A null value shows the prototype icon and prototype texts, which start as empty
			// strings.
			if (mIconProvider != null) {
				mIcon.setIcon(mIconProvider.getPrototypeIcon());
			}

			if (mTitleFormatter != null) {
				mTitle.setText(mPrototypeTitleText);
			}

			if (mDetailsFormatter != null) {
				mInfo.setText(mPrototypeInfoText);
			}
		}

		if (isSelected) {
			Boolean b = (Boolean) table
					.getClientProperty("paintInactiveSelectionBackground");
			// Inactive selection colours are used only when the table's client property is Boolean
			// true and the table is not active. A non-Boolean value in that property fails the
			// cast.
			if ((b != null) && b.booleanValue() && !BG_TFocusColor.isActive(table)) {
				setBackground(BG_TFocusColor.getInactiveSelectionBackground());
				mTitle
						.setForeground(BG_TFocusColor
								.getInactiveSelectionForeground());

				mInfo.setForeground(BG_TFocusColor
						.getInactiveSelectionForeground());
			} else {
				mTitle.setForeground(table.getSelectionForeground());
				mInfo.setForeground(table.getSelectionForeground());
				setBackground(table.getSelectionBackground());
			}
		} else {
			Color forg = table.getForeground();

			// Unselected details use the table foreground at alpha 128 of 255, about half opacity,
			// so they read as secondary to the title.
			Color muted = new Color(forg.getRed(), forg.getGreen(), forg
					.getBlue(), 128);

			mTitle.setForeground(forg);
			mInfo.setForeground(muted);
			setBackground(table.getBackground());
		}

		// The same panel is returned for every cell, so every call must set icon, texts, colours,
		// border and enabled state again.
		setBorder(BG_TDefaultTableCellRenderer.DEFAULT_BORDER);
		setEnabled(table.isEnabled());
		return this;
	}

	/**
	 * Reports a preferred width of 0, and a minimum equal to that, so the GridBagLayout sizes the
	 * text column from weightx rather than from the text. Long text is then clipped to the cell
	 * instead of widening the layout.
	 */
	private static class SquishableLabel extends JLabel {
		public Dimension getMinimumSize() {
			return getPreferredSize();
		}

		public Dimension getPreferredSize() {
			Dimension d = super.getPreferredSize();
			d.width = 0;
			return d;
		}
	}
}
