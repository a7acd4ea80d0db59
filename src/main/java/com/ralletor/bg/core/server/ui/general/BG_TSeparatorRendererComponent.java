/*
 * Renders a separator row for combo boxes and lists by painting a JPopupMenu.Separator, centred
 * vertically, inside a combo-box renderer label. The "-" text gives the label a text-based size
 * and baseline.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class BG_TSeparatorRendererComponent extends BasicComboBoxRenderer {
	private Component mDelegate;

	public BG_TSeparatorRendererComponent() {
		setText("-");
		if (BG_TSystem.MAC_OS_X) {
			setBorder(null);
		} else if (!BG_TSystem.JRE6 && !BG_TSystem.JRE7 && !BG_TSystem.JRE8) {
			setBorder(new EmptyBorder(0, 2, 0, 1));
		}

		mDelegate = new JPopupMenu.Separator();
		// The separator is given a parent container: a JMenu on Mac and a JList elsewhere.
		if (BG_TSystem.MAC_OS_X) {
			new JMenu().add(mDelegate);
		} else {
			new JList<>().add(mDelegate);
		}
	}

	public void paint(Graphics g) {
		// Centres the separator vertically; e.g. a height of 20 and a thickness of 2 give y = 9.
		// The translate is undone afterwards.
		int y = (getBounds().height - mDelegate.getPreferredSize().height) / 2;
		mDelegate.setBounds(0, 0, getBounds().width, getBounds().height);
		g.translate(0, y);
		mDelegate.paint(g);
		g.translate(0, -y);
	}

	public Dimension getPreferredSize() {
		if (BG_TSystem.MAC_OS_X) {
			return super.getPreferredSize();
		} else {
			return mDelegate.getPreferredSize();
		}
	}

    /**
     * The baseline is computed from the text height, not from the row's actual height.
     */
    public int getBaseline(int width, int height) {
        return super.getBaseline(width, super.getPreferredSize().height);
    }
}
