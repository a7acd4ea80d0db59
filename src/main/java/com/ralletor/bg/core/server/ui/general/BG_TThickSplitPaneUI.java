/*
 * A split pane UI whose divider on macOS is sized to fit a bullet image and paints only that
 * image, centred. Elsewhere the divider takes the look-and-feel size, or 9 if that size is 0, and
 * paints nothing.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JSplitPane;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class BG_TThickSplitPaneUI extends BG_TDefaultSplitPaneUI {

	private ImageIcon mBullet;

	public BG_TThickSplitPaneUI() {
		super();
		if (BG_TSystem.MAC_OS_X) {
			mBullet = BG_TImageIcon.LoadImageFor("divider_white_bullet");
		}
	}

	@Override
	public BasicSplitPaneDivider createDefaultDivider() {
		return new ThickSplitPaneDivider(this);
	}

	private class ThickSplitPaneDivider extends BasicSplitPaneDivider {

		public ThickSplitPaneDivider(BasicSplitPaneUI ui) {
			super(ui);
			// UIManager.getInt returns 0 when the key is not set, which triggers the fallback of
			// 9.
			int size = UIManager.getInt("SplitPane.dividerSize");
			if (size == 0) {
				size = 9;
			}
			if (mBullet != null) {
				if (ui.getSplitPane().getOrientation() == JSplitPane.VERTICAL_SPLIT) {
					// This leaves a 4-pixel margin split around the bullet. For example, a bullet
					// 5 pixels high gives a size of 9.
					size = 4 + mBullet.getIconHeight();
				} else {
					size = 4 + mBullet.getIconWidth();
				}
			}
			ui.getSplitPane().setDividerSize(size);
		}

		@Override
		public void paint(Graphics g) {
			if (mBullet != null) {
				// Only the centred bullet is drawn, with no background or border.
				g.drawImage(mBullet.getImage(), (getWidth() - mBullet.getIconWidth()) / 2,
						(getHeight() - mBullet.getIconHeight()) / 2, null);
			}
		}
	}

}
