/*
 * Renders list items as section headers. Each value's text comes from the formatter. The first row
 * has a divider line below it and every other row has one above, with padding inside. Colours and
 * padding depend on the platform flags. setDividerInsets rebuilds both borders, and every cell
 * reuses this one label.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class BG_TSectionHeaderListCellRenderer<E> extends JLabel implements ListCellRenderer<E>
{
	/**
	 * Turns each list value into the label's text; it accepts any supertype of the element type.
	 */
	private BG_IFormatter<? super E> mFormatter;
	private Border mSectionBorder;
	private Border mTopSectionBorder;

	public BG_TSectionHeaderListCellRenderer(BG_IFormatter<? super E> pFormatter)
	{
		mFormatter = pFormatter;

		if (BG_TSystem.MAC_OS_X)
		{
			putClientProperty("JComponent.sizeVariant", "small"); //$NON-NLS-1$ //$NON-NLS-2$
			setForeground(new Color(97, 109, 129));
		}
		else
			setForeground(new Color(30, 50, 135));
		mSectionBorder = createDefaultSectionBorder(0, 0);
		mTopSectionBorder = createDefaultTopSectionBorder(0, 0);
	}

	public void setDividerInsets(int pLeft, int pRight)
	{
		mSectionBorder = createDefaultSectionBorder(pLeft, pRight);
		mTopSectionBorder = createDefaultTopSectionBorder(pLeft, pRight);
	}

	@Override
	public Component getListCellRendererComponent(JList<? extends E> pList, E pValue, int pIndex,
		boolean pIsSelected, boolean pCellHasFocus)
	{
		setText(mFormatter.getString(pValue));
		// Only index 0 gets the bottom-line border, so the first header is not drawn with a line
		// above it.
		if(pIndex == 0)
			setBorder(mTopSectionBorder);
		else
			setBorder(mSectionBorder);
		return( this );
	}

	protected Border createDefaultTopSectionBorder(int left, int right)
	{
		Border b;
		if(BG_TSystem.MAC_OS_X) {
			if(!BG_TSystem.TIGER && !BG_TSystem.LEOPARD
					&& !BG_TSystem.SNOW_LEOPARD && !BG_TSystem.LION
					&& !BG_TSystem.MOUNTAIN_LION && !BG_TSystem.MAVERICKS)
				b = new CompoundBorder(
					new MatteBorder(0, 0, 1, 0, new Color(214, 214, 214)),
					new EmptyBorder(6, 6 ,6, 6)
				);
			else
				b = new CompoundBorder(
					new MatteBorder(0, 0, 1, 0, new Color(193, 193, 193)),
					new EmptyBorder(6, 6 ,6, 6)
				);
		}
		else
			b = new CompoundBorder(
				new MatteBorder(0, 0, 1, 0, new Color(218, 222, 227)),
				new EmptyBorder(6, 4 ,6, 4)
			);

		// The extra empty border wraps the line from outside, so a left inset of 10 shortens the
		// divider by 10 pixels on the left; with both insets at 0, no wrapper is added.
		if(left != 0 || right != 0)
			b = new CompoundBorder(new EmptyBorder(0, left, 0, right), b);
		return b;
	}

	protected Border createDefaultSectionBorder(int left, int right)
	{
		Border b;
		if(BG_TSystem.MAC_OS_X) {
			if(!BG_TSystem.TIGER && !BG_TSystem.LEOPARD
					&& !BG_TSystem.SNOW_LEOPARD && !BG_TSystem.LION
					&& !BG_TSystem.MOUNTAIN_LION && !BG_TSystem.MAVERICKS)
				b = new CompoundBorder(
					new MatteBorder(1, 0, 0, 0, new Color(214, 214, 214)),
					new EmptyBorder(6, 6 ,6, 6)
				);
			else
				b = new CompoundBorder(
					new MatteBorder(1, 0, 0, 0, new Color(193, 193, 193)),
					new EmptyBorder(6, 6 ,6, 6)
				);
		}
		else
			b = new CompoundBorder(
				new MatteBorder(1, 0, 0, 0, new Color(218, 222, 227)),
				new EmptyBorder(6, 4 ,6, 4)
			);

		// Same outer inset as the top border, so a divider above a row lines up with the one below
		// the first row.
		if(left != 0 || right != 0)
			b = new CompoundBorder(new EmptyBorder(0, left, 0, right), b);
		return b;
	}
}
