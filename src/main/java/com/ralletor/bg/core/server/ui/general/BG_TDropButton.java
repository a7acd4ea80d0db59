package com.ralletor.bg.core.server.ui.general;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Panel that shows a flat main button and an optional narrow arrow button as one control. Their
 * borders appear together on hover. Call BGFree when discarding it.
 */
public class BG_TDropButton extends JPanel implements BG_IFreeable {

	private JButton iMainButton, iPopupButton;

	private boolean iEnabled = true;
	private boolean iPopupOpen = false;
	private ML iML;

	/**
	 * Creates a drop button with the given action for the main button. This
	 * function receives an action so the text and icon are specified by the
	 * action.
	 * 
	 * @param action
	 * @param buttonsize
	 * @param showpopup
	 */
	public BG_TDropButton(Action action, Dimension buttonsize, boolean showpopup) {
		this(action, null, null, buttonsize, showpopup);
	}

	/**
	 * Creates a drop button with the given description. The description can be
	 * a String, a Component, an Icon or an array of such items (one row per
	 * item). See {@link AdvancedJButton}.
	 * 
	 * @param description
	 * @param icon
	 * @param buttonsize
	 * @param showpopup
	 */
	public BG_TDropButton(Object description, Icon icon, Dimension buttonsize, boolean showpopup) {
		this(null, description, icon, buttonsize, showpopup);
	}

	private BG_TDropButton(Action action, Object advdescription, Icon icon, Dimension buttonsize, boolean showpopup) {

		super(new GridBagLayout());

		// Widen by 13 px (8 + 5) for the arrow column; e.g. 60 x 40 becomes 73 x 40. Preferred,
		// minimum and maximum are all set so layouts cannot stretch or squeeze the control.
		buttonsize = new Dimension(buttonsize.width + 8 + 5, buttonsize.height);
		setPreferredSize(buttonsize);
		setMaximumSize(buttonsize);
		setMinimumSize(buttonsize);
		GridBagConstraints gbc;

		iML = new ML();

		if (action != null) {
			iMainButton = new AdvancedJButton(action);
		}
		else
			iMainButton = new AdvancedJButton(advdescription, icon);
		iMainButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		iMainButton.setHorizontalTextPosition(SwingConstants.CENTER);
		// Starts flat; ML paints border and content area only while the pointer is over a button.
		iMainButton.setBorderPainted(false);
		iMainButton.setContentAreaFilled(false);
		iMainButton.setFocusPainted(false);
		iMainButton.setFocusable(false);
		iMainButton.addMouseListener(iML);

		// The arrow column is 13 px wide and as tall as the panel; the height was not changed
		// above.
		Dimension popupsize = new Dimension(5 + 8, buttonsize.height);

		if (showpopup) {
			iPopupButton = new JButton(BG_TImageIcon.LoadImageFor("arrow_down_w5"));
			iPopupButton.setHorizontalAlignment(SwingConstants.CENTER);
			iPopupButton.setMargin(new Insets(7, 3, 0, 3));
			iPopupButton.setBorderPainted(false);
			iPopupButton.setFocusPainted(false);
			iPopupButton.setContentAreaFilled(false);
			iPopupButton.setFocusable(false);
			iPopupButton.addMouseListener(iML);

		}

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		add(iMainButton, gbc);

		gbc.gridx = 1;
		gbc.weightx = 0;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.VERTICAL;
		if (iPopupButton != null) {
			add(iPopupButton, gbc);
		}
		else {
			JButton button = new JButton("");
			button.setPreferredSize(popupsize);
			button.setMaximumSize(popupsize);
			button.setMinimumSize(popupsize);
			button.setBorderPainted(false);
			button.setContentAreaFilled(false);
			gbc.weightx = 1;
			add(button, gbc);
		}
	}

	/**
	 * Important: call this function to free the component
	 */
	@Override
	public void BGFree() {
		// Detach the listener before the fields are nulled, because its handlers use iMainButton
		// directly.
		if (iML != null) {
			if (iMainButton != null)
				iMainButton.removeMouseListener(iML);
			if (iPopupButton != null)
				iPopupButton.removeMouseListener(iML);
		}
		if (iMainButton != null)
			iMainButton.setAction(null);
		iMainButton = null;
		// After this, the getters return null and setEnabled/setBackground no longer reach any
		// child button.
		iPopupButton = null;
		iML = null;
	}

	/**
	 * Provide access to the main button such that you can set (default)
	 * listeners, colors, alignment, ...
	 * 
	 * @return Handle of main JButton within this control.
	 */
	public JButton GetMainButton() {
		return iMainButton;
	}

	/**
	 * Provide Getter for getting the arrow button for adding more actions...
	 * 
	 * @see GetMainButton
	 * 
	 * @return Handle of popup JButton within this control.
	 */
	public JButton GetArrowButton() {
		return iPopupButton;
	}

	/**
	 * While true, leaving the buttons keeps them highlighted. The caller must reset it when the
	 * popup closes or the highlight stays.
	 */
	public void setPopupOpened(boolean popupOpened) {
		this.iPopupOpen = popupOpened;
	}

	@Override
	public void setEnabled(boolean param) {
		// Kept separately because ML reads it on mouse enter, so a disabled control is never
		// highlighted.
		iEnabled = param;
		if (iMainButton != null) {
			iMainButton.setEnabled(param);
		}
		if (iPopupButton != null) {
			iPopupButton.setEnabled(param);
		}
	}

	@Override
	public void setBackground(Color c) {
		super.setBackground(c);
		if (iMainButton != null) {
			iMainButton.setBackground(c);
		}
		if (iPopupButton != null) {
			iPopupButton.setBackground(c);
		}
	}

	class ML extends MouseAdapter {

		/**
		 * Main and arrow buttons are always toggled together so they look like one button.
		 */
		private void SetBord(boolean b) {
			iMainButton.setBorderPainted(b);
			iMainButton.setContentAreaFilled(b);
			if (iPopupButton != null) {
				iPopupButton.setBorderPainted(b);
			}
			if (iPopupButton != null) {
				iPopupButton.setContentAreaFilled(b);
			}
		}

		@Override
		public void mouseEntered(MouseEvent me) {
			if (iEnabled) {
				SetBord(true);
			}
		}

		@Override
		public void mouseExited(MouseEvent me) {
			if (!iPopupOpen) {
				SetBord(false);
			}
		}

		@Override
		public void mouseClicked(MouseEvent me) {
			if (me.getSource() != iMainButton && me.getSource() != iPopupButton) {
				SetBord(false);
			}
		}
	}

	/**
	 * Enhancement on JButton that supports multiline text and images.
	 * 
	 * A String description is shown as normal button text. Otherwise a panel
	 * is added to the button's content area: a Component or Icon is shown
	 * centered, an array is shown with one row per item.
	 * 
	 * Array items may be Component, Icon or any other object. Other objects are
	 * converted to a JLabel using item.toString().
	 */
	private class AdvancedJButton extends JButton {

		private Object iAdvDescription = "";

		public AdvancedJButton(Action action) {
			super(action);
		}

		public AdvancedJButton(Object advdescription, Icon icon) {
			// Only a String becomes the button's own text. Any other description gets empty text
			// plus a content panel; null matches no branch and adds an empty panel.
			super((advdescription instanceof String) ? (String) advdescription : "", icon);
			iAdvDescription = advdescription;

			if (iAdvDescription instanceof String) {
				// plain text is rendered by the button itself
				return;
			}

			JPanel tempContentPane = new JPanel();
			Border border = getBorder();
			// Panel content starts after the border's left inset plus the icon width, so it does
			// not overlap the icon.
			Insets insets = (border != null) ? border.getBorderInsets(this) : null;
			int left = insets != null ? insets.left : 0;
			if (icon != null) {
				left += icon.getIconWidth();
			}
			// Fully transparent and non-opaque so the button's own painting shows through the
			// panel.
			tempContentPane.setBackground(new Color(0, 0, 0, 0));
			tempContentPane.setOpaque(false);
			tempContentPane.setBorder(new EmptyBorder(1, left, 1, insets != null ? insets.right : 1));
			if (iAdvDescription instanceof Component) {
				// Panel with a single GUI Item on it...
				tempContentPane.setLayout(new BorderLayout());
				tempContentPane.add((Component) iAdvDescription, BorderLayout.CENTER);
			}
			if (iAdvDescription instanceof Icon) {
				// Panel with a single GUI Item on it...
				tempContentPane.setLayout(new BorderLayout());
				tempContentPane.add(new JLabel((Icon) iAdvDescription), BorderLayout.CENTER);
			}
			// One grid row per array item. Items that are neither Component nor Icon are shown as
			// left-aligned toString() labels.
			if (iAdvDescription instanceof Object[]) {
				// store array of GUI items, label is created automatically...

				Object[] objarr = (Object[]) iAdvDescription;
				// Panel with one row per item
				tempContentPane.setLayout(new GridLayout(objarr.length, 1));
				for (Object item : objarr) {
					Component nextcomp = (item instanceof Component) ? (Component) item : ((item instanceof Icon) ? new JLabel((Icon) item, SwingConstants.LEFT) : new JLabel(item.toString(),
							SwingConstants.LEFT));
					tempContentPane.add(nextcomp);
				}
			}
			add(tempContentPane);
		}
	}

}
