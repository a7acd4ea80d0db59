package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * Can be used to format (apply a functional transformation to) table cell values since table cell values are not always of type String. Optionally also a an icon
 * provider functional interface can be provided, which provides the icon selected by the cell value. Template icons are drawn with the template opacity.
 * 
 * @param <E>
 */
public class BG_TFormattedTableCellRenderer<E> extends BG_TDefaultTableCellRenderer
{
	private BG_IFormatter<? super E> mFormatter;
	private BG_IIconProvider<? super E> mIconProvider;
	private BG_IFormatter<? super E> mToolTipFormatter;

	/**
	 * Location for the cell rendered last; null lets Swing place the tooltip where it normally
	 * would.
	 */
	private Point mToolTipLocation;

	/** Prototype text */
	private String mPrototypeText;

	/** Opacity for template icons */
	private float mTemplateOpacity;

	public BG_TFormattedTableCellRenderer(BG_IFormatter<? super E> aFormatter)
	{
		this(aFormatter, (BG_IIconProvider<? super E>) null);
	}

	public BG_TFormattedTableCellRenderer(BG_IIconProvider<? super E> aIconProvider)
	{
		this(null, aIconProvider);
	}

	public BG_TFormattedTableCellRenderer(BG_IFormatter<? super E> aFormatter, BG_IIconProvider<? super E> aIconProvider)
	{
		this(aFormatter, aIconProvider, null);
	}

	public BG_TFormattedTableCellRenderer(BG_IFormatter<? super E> aFormatter, BG_IIconProvider<? super E> aIconProvider, BG_IFormatter<? super E> aToolTipFormatter)
	{
		mFormatter = aFormatter;
		mIconProvider = aIconProvider;
		mToolTipFormatter = aToolTipFormatter;

		// Template icons are drawn at half opacity unless setTemplateOpacity changes it.
		mTemplateOpacity = 0.5f;
	}

	public void setPrototypeText(String aPrototype)
	{
		mPrototypeText = aPrototype;
	}

	public void setTemplateOpacity(float aTemplateOpacity)
	{
		mTemplateOpacity = aTemplateOpacity;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object aValue, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// Auto tooltips are off while the superclass renders because the tooltip is chosen below;
		// finally restores the setting even if rendering throws.
		boolean tempAutoToolTip = isAutoCreateDefaultToolTipText();
		setAutoCreateDefaultToolTipText(false);
		try
		{
			super.getTableCellRendererComponent(table, aValue, isSelected, hasFocus, row, column);
		}
		finally
		{
			setAutoCreateDefaultToolTipText(tempAutoToolTip);
		}

		// The cell can contain no value
		if (aValue != null)
		{
			// Set the icon
			if (mIconProvider != null)
			{
				Icon icon = mIconProvider.getIcon((E) aValue);
				
				// Adjust the icon for template
				if (icon instanceof BG_ITemplateIcon && ((BG_ITemplateIcon) icon).isTemplate()
						&& icon.getIconHeight() != -1 && icon.getIconWidth() != -1)
				{
					setIcon(getIcon(table, isSelected, icon, mTemplateOpacity));
				}
				else
				{
					setIcon(icon);
				}
			}
			else
			{
				setIcon(null);
			}

			// Set the text
			if (mFormatter != null)
			{
				setText(mFormatter.getString((E) aValue));
			}
			else
			{
				setText(null);
			}
			
			// Center the icon when there is no text
			if (mIconProvider != null && mFormatter == null)
			{
				// Both fields are fixed at construction, so this alignment applies to every cell
				// this renderer draws.
				setHorizontalAlignment(SwingConstants.CENTER);
			}

			// Set tooltip
			String tooltipText = null;
			if (mToolTipFormatter != null)
			{
				tooltipText = mToolTipFormatter.getString((E) aValue);
			}
			if (tooltipText == null && isAutoCreateDefaultToolTipText())
			{
				// The default tooltip repeats the cell text only when it is non-empty and wider
				// than the column, so it can be read in full.
				int columnWidth = table.getColumnModel().getColumn(column).getWidth();
				if (getPreferredSize().width > columnWidth && getText() != null && getText().length() > 0)
				{
					tooltipText = getText();
				}
			}
			if (tooltipText != null)
			{
				setToolTipText(tooltipText);

				// Set the tooltip location to draw it in the left top corner
				if (getIcon() != null)
				{
					// TODO How to handle rows with different row heights?
					Rectangle cellRect = table.getCellRect(row, column, false);

					// Starts the tooltip where the text starts. With a 16 px icon, a gap of 4 and
					// a 21 px row: (21 - 17) / 2 = 2, so Point(20, 2); rows under 17 px give y =
					// 0.
					setToolTipLocation(new Point(getIcon().getIconWidth() + getIconTextGap(), Math.max(cellRect.height - 17, 0) / 2));

				}
				else
				{
					// Without an icon the tooltip starts at the cell's top-left corner.
					setToolTipLocation(new Point(0, 0));
				}
			}
			else
			{
				setToolTipText(null);
				setToolTipLocation(null);
			}
		}
		else
		{
			// A null value shows the prototype icon and text; with no icon provider, the icon
			// stays as the superclass set it.
			if (mIconProvider != null)
			{
				setIcon(mIconProvider.getPrototypeIcon());
			}
			setText(mPrototypeText);

			setToolTipText(null);
			setToolTipLocation(null);
		}

		return this;
	}

	/**
	 * Returns the location worked out for the cell rendered last.
	 */
	@Override
	public Point getToolTipLocation(MouseEvent e)
	{
		return mToolTipLocation;
	}

	private void setToolTipLocation(Point aToolTipLocation)
	{
		mToolTipLocation = aToolTipLocation;
	}
}
