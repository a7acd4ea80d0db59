package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * Button whose action always opens its popup menu right below it. Its icon is the chosen image
 * followed by a down arrow.
 */
public class BG_TDropButton2 extends JButton
{
	/**
	 * Loaded once and shared by every instance and every TBDropDownIcon.
	 */
	private static final BG_TImageIcon arrowicon = BG_TImageIcon.LoadImageFor("arrow_down_w5");

	/**
	 * Used both as the icon-text gap and as the gap between image and arrow inside TBDropDownIcon.
	 */
	private int iPopupIconOffset = 6; // determine what the space is between the
										// selected icon & the default arrow icon
										// besides it indicating popup
	private Icon iStandardIcon;

	private JPopupMenu iPopup;

	private boolean iIsTextVisible;

	/**
	 * The action associated with the button. When the button is pressed the
	 * Popup menu will be shown.
	 */
	protected class PopupAction extends AbstractAction
	{
		public PopupAction()
		{
		}

		@Override
		public void actionPerformed(ActionEvent ae)
		{
			// Open the popup menu below the button
			iPopup.show(BG_TDropButton2.this, 0, BG_TDropButton2.this.getHeight());
		}
	}

	/**
	 * Constructs a dropdown button without text.
	 * 
	 * @param aIcon
	 *            - the icon to show on the button
	 * @param aToolTip
	 *            - the tooltip displayed when moving the mouse over the button
	 */
	public BG_TDropButton2(BG_TImageIcon aIcon, String aToolTip)
	{
		this(aIcon, aToolTip, null);
	}

	/**
	 * Constructs a dropdown button that also includes text. This text is updated whenever the selection is changed.
	 * 
	 * @param aIcon
	 *            - Icon show on left of popup.
	 * @param aToolTip
	 *            - Tooltip displayed on mouseOver action
	 * @param aText
	 *            - The label showed in the control next to the icon.
	 */
	public BG_TDropButton2(ImageIcon aIcon, String aToolTip, String aText)
	{
		this(aIcon, aToolTip, aText, false);
	}

	/**
	 * Constructs a dropdown button that also includes text. This text is updated whenever the selection is changed.
	 * 
	 * @param aIcon
	 *            - Icon show on left of popup.
	 * @param aToolTip
	 *            - Tooltip displayed on mouseOver action
	 * @param aText
	 *            - The label showed in the control next to the icon.
	 * @param aTextBeforeIcon
	 *            - Place the text on the leading side of the icon.
	 */
	public BG_TDropButton2(ImageIcon aIcon, String aToolTip, String aText, boolean aTextBeforeIcon)
	{
		setRolloverEnabled(true);
		// Must precede setIcon/setText, because setAction copies the action's name and icon, both
		// unset here, onto the button.
		setAction(new PopupAction());
		if (aTextBeforeIcon)
		{
			setHorizontalTextPosition(SwingConstants.LEADING);
		}
		iStandardIcon = new TBDropDownIcon(aIcon);
		// Fixed at construction. Without text, setSelectedIndex puts the item's label into the
		// tooltip instead.
		iIsTextVisible = (aText != null);
		setIcon(iStandardIcon);
		setText(aText);

		setIconTextGap(iPopupIconOffset);
		setToolTipText(aToolTip);
		setMargin(new Insets(2, 2, 2, 2));
		iPopup = new JPopupMenu();
	}

	/**
	 * Get the number of items in the popup menu.
	 * 
	 * @return Number of popup items (or 0 if there is no popup)
	 */
	public int getPopupItemCount()
	{
		return iPopup == null ? 0 : iPopup.getComponentCount();
	}

	/**
	 * Get the menu item at indiciated position
	 * 
	 * 
	 * @param aIndex
	 *            - item index
	 * @return the menu item or <code>null</code> if there is no popup.
	 */
	public Component getPopupItem(int aIndex)
	{
		return iPopup == null ? null : iPopup.getComponent(aIndex);
	}

	/**
	 * Shows the icon and text of the popup item at the given index on the button.
	 * 
	 * @param aIndex
	 */
	public void setSelectedIndex(int aIndex)
	{
		// aIndex counts every popup component, separators included. Components that are not
		// JMenuItems leave the button unchanged.
		Component comp = iPopup.getComponent(aIndex);
		if (comp instanceof JMenuItem)
		{
			JMenuItem mnuItem = (JMenuItem) comp;
			String label = mnuItem.getText();
			// An item without an icon yields an arrow-only icon, since TBDropDownIcon accepts
			// null.
			iStandardIcon = new TBDropDownIcon((ImageIcon) mnuItem.getIcon());
			setIcon(iStandardIcon);

			// Update text if needed
			if (iIsTextVisible)
			{
				String aTooltip = mnuItem.getToolTipText();
				setText(label);
				setToolTipText(aTooltip);
			}
			else
				setToolTipText(label);
		}
	}

	public void SetActions(Action[] aActions)
	{
		// Replaces all entries; each Action becomes a JMenuItem in array order.
		iPopup.removeAll();

		for (int i = 0; i < aActions.length; i++)
		{
			iPopup.add(aActions[i]);
		}
	}

	public void InsertItem(Action aAction, int aIndex)
	{
		iPopup.insert(aAction, aIndex);
	}

	public void InsertSeparator(int aIndex)
	{
		// A separator takes an index, shifting the positions used by setSelectedIndex and
		// getPopupItem.
		iPopup.insert(new JSeparator(), aIndex);
	}

	public void RemoveItem(int aIndex)
	{
		iPopup.remove(aIndex);
	}

	public void RemoveItem(JMenuItem aMenuItem)
	{
		iPopup.remove(aMenuItem);
	}

	/**
	 * Image holding the wrapped icon at its left edge. The arrow is painted on top in paintIcon,
	 * e.g. a 16 px image gives width 16 + 6 + arrow width.
	 */
	public class TBDropDownIcon extends ImageIcon
	{
		private ImageIcon _imageIcon;

		public TBDropDownIcon(ImageIcon aImg)
		{
			_imageIcon = aImg;
			init();
		}

		protected void init()
		{
			int width = arrowicon.getIconWidth();
			int height = arrowicon.getIconHeight();
			if (_imageIcon != null)
			{
				width += iPopupIconOffset + _imageIcon.getIconWidth();
				height = Math.max(_imageIcon.getIconHeight(), height);
			}
			// BufferedImage rejects a height of zero or less, so fall back to 4.
			height = height > 0 ? height : 4;
			BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			if (_imageIcon != null)
			{
				Graphics2D g = bufferedImage.createGraphics();
				g.drawImage(_imageIcon.getImage(), null, null);
				g.dispose();
			}
			this.setImage(bufferedImage);
		}

		@Override
		public void paintIcon(Component iconComponent, Graphics gph, int x, int y)
		{
			super.paintIcon(iconComponent, gph, x, y);
			int x2 = x;
			int y2 = y;
			if (_imageIcon != null)
			{
				x2 += iPopupIconOffset + _imageIcon.getIconWidth();
				// Centers the arrow vertically against the image, e.g. 16 px image and 6 px arrow
				// give an offset of (16 - 6) / 2 = 5.
				y2 += (_imageIcon.getIconHeight() - arrowicon.getIconHeight()) / 2;
			}
			else
			{
				y2 += arrowicon.getIconHeight() / 2;
			}
			gph.drawImage(arrowicon.getImage(), x2, y2, super.getImageObserver());
		}
	}
}
