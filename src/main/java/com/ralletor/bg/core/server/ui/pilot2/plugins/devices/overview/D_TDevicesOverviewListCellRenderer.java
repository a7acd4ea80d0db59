/*
 * Renders each device in a list as a square dashboard tile: a title, a large count with its unit,
 * and a status row with an icon and an ETA, on a background colour picked by device category. One
 * renderer panel and one DashboardPane are reused for every cell, so getListCellRendererComponent
 * sets the title, count, unit, ETA and status icon again on each call. The formatters and plugin
 * provider passed to the constructor supply that text and those icons. Selection is shown by
 * SelectionBorder, which insets the tile by 14 pixels, paints a cached drop shadow on Mac OS X and
 * outlines the tile in the selection colour, while contains limits hit testing to the tile inside
 * that border.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.overview;

import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_IPluginProvider;
import com.dorviza.server.dev.clt.DEV_TDevice;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class D_TDevicesOverviewListCellRenderer extends JPanel implements ListCellRenderer<DEV_TDevice> {
	private D_IPluginProvider mPluginProvider;
	private BG_IFormatter<? super DEV_TDevice> mTitleFormatter;
	private BG_IFormatter<? super DEV_TDevice> mCountProvider;
	private BG_IFormatter<? super DEV_TDevice> mCountUnitFormatter;
	private BG_IFormatter<? super DEV_TDevice> mEtaProvider;
	private BG_IIconProvider<? super DEV_TDevice> mStatusIconProvider;

	/**
	 * Single shared tile whose labels are overwritten for each rendered cell.
	 */
	private DashboardPane mDashboardPane;

	public D_TDevicesOverviewListCellRenderer(D_IPluginProvider pluginProvider, BG_IFormatter<? super DEV_TDevice> titleFormatter, BG_IFormatter<? super DEV_TDevice> countProvider,
			BG_IFormatter<? super DEV_TDevice> countUnitFormatter, BG_IFormatter<? super DEV_TDevice> etaProvider, BG_IIconProvider<? super DEV_TDevice> statusIconProvider) {
		mPluginProvider = pluginProvider;
		mTitleFormatter = titleFormatter;
		mCountProvider = countProvider;
		mCountUnitFormatter = countUnitFormatter;
		mEtaProvider = etaProvider;
		mStatusIconProvider = statusIconProvider;

		mDashboardPane = new DashboardPane();

		setLayout(new BorderLayout());
		add(mDashboardPane, BorderLayout.CENTER);
		// Left transparent so the list background shows through wherever SelectionBorder paints
		// nothing in the 14-pixel margin.
		setOpaque(false);
	}

	@Override
	public Component getListCellRendererComponent(JList<? extends DEV_TDevice> list, DEV_TDevice value, int index, boolean isSelected, boolean cellHasFocus) {
		DEV_TDevice devDevice = value;

		mDashboardPane.setTitle(mTitleFormatter.getString(devDevice));
		// For CDI, the plugin lookup and its ETA check run before the shared lookup below, and the
		// shade depends on whether that device supports an ETA.
		if ("CDI".equals(value.getCategory())) {
			if (!mPluginProvider.getPlugin(value.getCategory()).isEtaSupported(value)) {
				// without ETA -> slightly brighter color
				mDashboardPane.setBackground(new Color(23, 155, 232));
			} else {
				// with ETA -> darker color
				mDashboardPane.setBackground(new Color(19, 128, 189));
			}
		} else if ("TAB".equals(value.getCategory())) {
			mDashboardPane.setBackground(new Color(58, 68, 67));
		} else if ("HPIDP".equals(value.getCategory())) {
			mDashboardPane.setBackground(new Color(192, 109, 208));
		} else if ("EGIDP".equals(value.getCategory())) {
			mDashboardPane.setBackground(new Color(187, 190, 25));
		} else if ("GENIDP".equals(value.getCategory())) {
			mDashboardPane.setBackground(new Color(247, 186, 0));
		} else if ("TIFF".equals(value.getCategory())) {
			mDashboardPane.setBackground(new Color(51, 115, 112));
		}

		D_IPlugin plugin = mPluginProvider.getPlugin(value.getCategory());
		// A missing plugin counts as queue state 0, which takes the full display branch below.
		int iqueuestate = (plugin == null) ? 0 : plugin.getQueueState(value);
		// In queue states 1 and 2 the count, unit and ETA are blanked and only the status icon
		// stays; a null ETA also drops the clock icon in StatusPane.
		if ((iqueuestate == 2) || (iqueuestate == 1)) {
			mDashboardPane.setCount(null);
			mDashboardPane.setUnit(null);
			mDashboardPane.setEta(null);
			mDashboardPane.setStatusIcon(mStatusIconProvider.getIcon(devDevice));
		} else {
			mDashboardPane.setCount(mCountProvider.getString(devDevice));
			mDashboardPane.setUnit(mCountUnitFormatter.getString(devDevice));
			mDashboardPane.setEta(mEtaProvider.getString(devDevice));
			mDashboardPane.setStatusIcon(mStatusIconProvider.getIcon(devDevice));
		}

		// Stays null for unselected cells, which makes SelectionBorder skip the outline but still
		// paint the Mac shadow.
		Color selectionBackgroundColor = null;
		if (isSelected) {
			// The inactive selection colour is used only when the list opts in with this client
			// property set to true and the list is not focus-active; otherwise the list's normal
			// selection colour is used.
			Boolean paintSelectionBackground = (Boolean) list.getClientProperty("paintInactiveSelectionBackground"); //$NON-NLS-1$
			if (paintSelectionBackground != null && paintSelectionBackground && !BG_TFocusColor.isActive(list)) {
				selectionBackgroundColor = BG_TFocusColor.getInactiveSelectionBackground();
			} else {
				selectionBackgroundColor = list.getSelectionBackground();
			}
		}
		// A fresh border is made per call so each cell carries its own selection colour.
		setBorder(new SelectionBorder(selectionBackgroundColor, list.getBackground()));
		return this;
	}

	public JLabel getTitleLabel() {
		return mDashboardPane.mTitle;
	}

	@Override
	public boolean contains(int x, int y) {
		boolean result = super.contains(x, y);
		if (result) {
			int paneX = x - mDashboardPane.getX();
			int paneY = y - mDashboardPane.getY();
			result = mDashboardPane.contains(paneX, paneY);
		}
		return result;
	}

	private static class DashboardPane extends JPanel {
		private JLabel mTitle;
		private CounterPane mCounterpPane;
		private StatusPane mStatusPane;

		public DashboardPane() {
			// A single space gives the label a line height before any real title is set.
			mTitle = new JLabel(" ");
			mTitle.setBorder(new EmptyBorder(8, 8, 8, 8));
			mTitle.setForeground(Color.WHITE);
			mCounterpPane = new CounterPane();
			mStatusPane = new StatusPane();
			mStatusPane.setBorder(new MatteBorder(1, 0, 0, 0, new Color(255, 255, 255)));

			setLayout(new BorderLayout());
			add(mTitle, BorderLayout.NORTH);
			add(mCounterpPane, BorderLayout.CENTER);
			add(mStatusPane, BorderLayout.SOUTH);
		}

		public void setTitle(String title) {
			mTitle.setText(title);
		}

		public void setCount(String count) {
			mCounterpPane.setCount(count);
		}

		public void setUnit(String unit) {
			mCounterpPane.setUnit(unit);
		}

		public void setEta(String eta) {
			mStatusPane.setEta(eta);
		}

		public void setStatusIcon(Icon icon) {
			mStatusPane.setStatusIcon(icon);
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(170, 170);
		}
	}

	private static class CounterPane extends BG_TParameterBox {
		private JLabel mCount;
		private JLabel mUnit;

		public CounterPane() {
			setOpaque(false);
			mCount = new JLabel();
			// Large 60-point digits dominate the tile's centre.
			mCount.setFont(mCount.getFont().deriveFont(60f));
			mCount.setForeground(Color.WHITE);
			mUnit = new JLabel();
			mUnit.setForeground(Color.WHITE);
			add(Box.createGlue());
			add(mCount);
			add(mUnit);
			add(Box.createGlue());
		}

		public void setCount(String count) {
			mCount.setText(count);
		}

		public void setUnit(String unit) {
			mUnit.setText(unit);
		}
	}

	private static class StatusPane extends JPanel {
		private JLabel mStatus;
		private JLabel mEta;
		private Icon mClockIcon;

		public StatusPane() {
			setOpaque(false);
			mStatus = new JLabel();
			mClockIcon = new BG_TImageIcon("clock_white");
			mEta = new JLabel();
			mEta.setForeground(Color.WHITE);
			mEta.setHorizontalAlignment(SwingConstants.CENTER);

			setLayout(new BorderLayout());
			add(mStatus, BorderLayout.WEST);
			add(mEta, BorderLayout.CENTER);
		}

		public void setEta(String eta) {
			// The clock icon appears only when there is ETA text, so blanked states show an empty
			// status row.
			mEta.setIcon(eta == null ? null : mClockIcon);
			mEta.setText(eta);
		}

		public void setStatusIcon(Icon icon) {
			mStatus.setIcon(icon);
		}
	}

	private static class SelectionBorder implements Border {
		/**
		 * Static, so one cached shadow image is shared by every SelectionBorder instance.
		 */
		private static Image sCachedShadow;

		private Color mColor;
		private Color mBackground;

		public SelectionBorder(Color color, Color background) {
			mColor = color;
			mBackground = background;
		}

		@Override
		public Insets getBorderInsets(Component c) {
			// Fixed margin wide enough for the shadow offset and the 3-pixel outline with its
			// 1-pixel gap.
			return new Insets(14, 14, 14, 14);
		}

		@Override
		public boolean isBorderOpaque() {
			return true;
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			// Works on a copy of the graphics so the antialiasing hint and the Quartz translation
			// never reach the caller's Graphics.
			final Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Insets insets = getBorderInsets(c);

			// Paint drop shadow
			if (BG_TSystem.MAC_OS_X) {
				paintShadow(g2, x, y, width, height);

				// Remove the interior
				g2.setColor(mBackground);
				// The shadow image covers the whole bounds, so the interior, grown by 1 pixel on
				// each side, is repainted in the list background and the shadow shows only in the
				// margin. For width 198 this fills from x+13 with width 172.
				g2.fillRect(x + insets.left - 1, y + insets.top - 1, width - insets.left - insets.right + 2, height - insets.top - insets.bottom + 2);
			}

			if (mColor != null) {
				g2.setColor(mColor);
				int arc = 6;
				int borderSize = 3;
				int intershadow = 1;
				// Moves the outline 4 pixels outside the tile edge. With insets 14, a 3-pixel
				// border and a 1-pixel gap, it starts 10 pixels in, and a 198-wide cell gives a
				// 178-wide rounded rectangle.
				x += insets.left - borderSize - intershadow;
				y += insets.top - borderSize - intershadow;
				width -= (insets.left + insets.right - 2 * (borderSize + intershadow));
				height -= (insets.top + insets.bottom - 2 * (borderSize + intershadow));
				// Shift painting by half a pixel when using the Quartz pipeline.
				if (BG_TSystem.QUARTZ_RENDERING) {
					g2.translate(-0.5, -0.5);
				}
				g2.fillRoundRect(x, y, width, height, arc, arc);
				// Shrinking by 3 on each side and refilling with the background leaves a 3-pixel
				// ring, with a 1-pixel background gap before the tile at offset 14.
				x += borderSize;
				y += borderSize;
				width -= (2 * borderSize);
				height -= (2 * borderSize);
				arc = 2;
				g2.setColor(mBackground);
				g2.fillRoundRect(x, y, width, height, arc, arc);
			}

			g2.dispose();
		}

		// Renders the shadow into a cached image that is reused while the size stays the same
		private void paintShadow(Graphics2D g2d, int x, int y, int width, int height) {
			// The image is rebuilt only when none exists yet or the requested width or height
			// differs from the cached one.
			if ((sCachedShadow == null) || (sCachedShadow.getWidth(null) != width) || (sCachedShadow.getHeight(null) != height)) {
				int shadowSize = 10;
				// The shadow is offset 6 right and 10 down and is 12 pixels smaller than the
				// bounds; for a 198x198 cell drawn at x=0, that is a 186x186 rectangle at (6,10).
				int shadowX = x + 6;
				int shadowY = y + 10;

				int contentWidth = width - 12;
				int contentHeight = height - 12;

				BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2 = img.createGraphics();

				try {
					g2.setPaint(mBackground);
					g2.fillRect(0, 0, width, height);

					// Shift painting by half a pixel when using the Quartz pipeline.
					if (BG_TSystem.QUARTZ_RENDERING) {
						g2.translate(-0.5, -0.5);
					}

					int r = 20;
					// Ten nested rounded rectangles, each 1 pixel further in, have alpha 0.00575
					// times i, rising from 0 to about 0.052. Their overlap builds up, so the
					// shadow darkens toward its centre and fades at the edges.
					for (int i = 0; i < shadowSize; i++) {
						final float fraction = 1.15f * i;
						g2.setPaint(new Color(0.0f, 0.0f, 0.0f, 0.005f * fraction));
						g2.fillRoundRect(shadowX + i, shadowY + i, contentWidth - i * 2, contentHeight - i * 2, r, r);
					}

					// Undo the Quartz shift.
					if (BG_TSystem.QUARTZ_RENDERING) {
						g2.translate(0.5, 0.5);
					}

					sCachedShadow = img;
				} finally {
					g2.dispose();
				}
			}

			// The cached image is drawn at the border's origin on every paint, whether or not it
			// was just rebuilt.
			g2d.drawImage(sCachedShadow, x, y, null);
		}
	}
}
