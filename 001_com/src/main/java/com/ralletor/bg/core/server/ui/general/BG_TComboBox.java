/*
 * Draws a combo box as a plain button with a separate arrows icon, in place of the look-and-feel's
 * own parts, once the client property "JComboBox.buttonType" selects a supported style. A property
 * listener builds or drops the hidden button, list and arrow icons whenever that property or
 * "JComponent.sizeVariant" changes. While the button exists, painting, baseline and preferred
 * width all go through it, after udpdateButtonState copies into it the bounds, enabled state,
 * rollover colors and the selected item's text and icon. On Windows, getSize reports at least the
 * prototype-free preferred width whenever it is asked outside of layout.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class BG_TComboBox extends JComboBox implements BG_IInsetable {

	/**
	 * Null unless a button type is active, and every override checks it to choose between custom
	 * and superclass behavior; the button is never added to this combo box, only painted into its
	 * graphics.
	 */
	private JButton		mButton;
	/**
	 * Passed only as the list argument to the renderer, so it can build a component for the
	 * selected item while no popup list is at hand.
	 */
	private JList		mList;
	private Icon		mArrows;
	private Icon		mDisabledArrows;
	/**
	 * True only while doLayout runs on Windows, so the layout pass sees the plain size from
	 * getSize.
	 */
	private boolean		mLayouting				= false;
	private MouseHandler	mMouseHandler;
	/**
	 * Set by MouseHandler; together with popup visibility it drives the Windows 7 rollover look.
	 */
	private boolean		mRollover				= false;
	/**
	 * Pixel gaps between the item text and the arrows, and between the arrows and the right inset;
	 * both are set in initialize.
	 */
	private int			mArrowTextGap;
	private int			mArrowBorderGap;
	
	public BG_TComboBox() {
		super();
		initialize();
	}
	
	public BG_TComboBox(final Object[] pItems) {
		super(pItems);
		initialize();
	}
	
	public BG_TComboBox(final ComboBoxModel pModel) {
		super(pModel);
		initialize();
	}
	
	public BG_TComboBox(final Vector<?> pItems) {
		super(pItems);
		initialize();
	}
	
	@Override
	public void doLayout() {
		if (BG_TSystem.WINDOWS) {
			// The flag is cleared in finally so that a failing layout cannot leave getSize stuck
			// returning the plain size.
			try {
				mLayouting = true;
				super.doLayout();
			}
			finally {
				mLayouting = false;
			}
		}
		else {
			super.doLayout();
		}
	}
	
	@Override
	public Dimension getSize() {
		if (BG_TSystem.WINDOWS) {
			if (!mLayouting) {
				// Outside layout the prototype is cleared for a moment so that
				// super.getPreferredSize measures the real items, then restored; e.g. a size width
				// of 80 with a measured width of 120 reports 120.
				final Dimension aClearedPreferredSize = super.getSize();
				final Object aSavedPrototypeDisplayValue = getPrototypeDisplayValue();
				setPrototypeDisplayValue(null);
				aClearedPreferredSize.width = Math.max(aClearedPreferredSize.width, super.getPreferredSize().width);
				setPrototypeDisplayValue(aSavedPrototypeDisplayValue);
				return aClearedPreferredSize;
			}
		}
		return super.getSize();
	}
	
	@Override
	public Dimension getPreferredSize() {
		if ((mButton != null) && (BG_TTheme.WINDOWS_7)) {
			// Width is built from the selected item only: left inset + rendered width + text gap +
			// arrow width + border gap + right inset, e.g. 3+60+5+8+2+3 = 81; height still comes
			// from the superclass.
			final Object aItem = getSelectedItem();
			if (aItem != null) {
				final Component aComponent = getRenderer().getListCellRendererComponent(mList, aItem, getSelectedIndex(),
					false, false);
				if (aComponent != null) {
					final Insets aInsets = getInsets();
					final int aWidth = aComponent.getPreferredSize().width;
					final Dimension aPreferredSize = super.getPreferredSize();
					aPreferredSize.width = aInsets.left + aWidth + mArrowTextGap + mArrows.getIconWidth()
						+ mArrowBorderGap + aInsets.right;
					return aPreferredSize;
				}
			}
		}
		return super.getPreferredSize();
	}
	
	@Override
	public Insets getInsetableMarginInsets() {
		// Margins are given only on Mac OS X, with one set for editable boxes and two more chosen
		// by size variant; every other system gets null.
		if (BG_TSystem.MAC_OS_X) {
			if (isEditable()) {
				return new Insets(0, 3, 0, 2);
			}
			final Object aSizeVariant = getClientProperty("JComponent.sizeVariant");
			if ("small".equals(aSizeVariant)) {
				return new Insets(0, 5, 0, 5);
			}
			else {
				return new Insets(0, 4, 0, 5);
			}
		}
		return null;
	}
	
	@Override
	public int getBaseline(final int pWidth, final int pHeight) {
		if (mButton != null) {
			// Button state is refreshed first so that the baseline reflects the current text, icon
			// and bounds.
			udpdateButtonState();
			return mButton.getBaseline(pWidth, pHeight);
		}
		else {
			return super.getBaseline(pWidth, pHeight);
		}
	}
	
	/**
	 * @see javax.swing.JComboBox#paintComponent(java.awt.Graphics)
	 */
	@Override
	protected void paintComponent(final Graphics pGrapics) {
		if (mButton != null) {
			// Paints on a copy of the graphics, disposed at the end, so the caller's graphics
			// state is left untouched.
			final Graphics2D g2d = (Graphics2D) pGrapics.create();
			udpdateButtonState();
			mButton.paint(g2d);
			if ((mArrows != null) && (mDisabledArrows != null)) {
				// Arrows sit right-aligned inside the inset and border gap and are centered
				// vertically; e.g. width 100, arrow width 8, gap 2, right inset 3 gives x = 87.
				final int aX = getWidth() - mArrows.getIconWidth() - mArrowBorderGap - getInsets().right;
				final int aY = (getHeight() - mArrows.getIconHeight()) / 2;
				if (isEnabled()) {
					mArrows.paintIcon(this, g2d, aX, aY);
				}
				else {
					mDisabledArrows.paintIcon(this, g2d, aX, aY);
				}
			}
			g2d.dispose();
		}
		else {
			super.paintComponent(pGrapics);
		}
	}
	
	/**
	 * @see javax.swing.JComboBox#paintBorder(java.awt.Graphics)
	 */
	@Override
	protected void paintBorder(final Graphics pGrapics) {
		// With the button active its own painted border stands in for the combo box border.
		if (mButton == null) {
			super.paintBorder(pGrapics);
		}
	}
	
	@Override
	protected void paintChildren(final Graphics pGrapics) {
		// Child components are not painted, so only the button image and arrows show.
		if (mButton == null) {
			super.paintChildren(pGrapics);
		}
	}
	
	private void initialize() {
		// On Mac OS X the text gap is -1, which pulls the arrows one pixel into the text width,
		// and the border gap is 10; elsewhere the gaps are 5 and 2.
		if (BG_TSystem.MAC_OS_X) {
			mArrowTextGap = -1;
			mArrowBorderGap = 10;
		}
		else {
			mArrowTextGap = 5;
			mArrowBorderGap = 2;
		}
		
		// Without this listener the button is never created, so on other systems and themes the
		// combo box keeps its superclass behavior.
		if ((BG_TSystem.MAC_OS_X && !BG_TSystem.TIGER) || (BG_TTheme.WINDOWS_7)) {
			addPropertyChangeListener(new PropertyChangeHandler());
		}
		
		if (BG_TTheme.WINDOWS_7) {
			// The handler is created here, before any button exists, so initializeButton and
			// resetButton can attach and detach the same instance.
			mMouseHandler = new MouseHandler();
			addItemListener(new ItemStateChangedHandler());
		}
	}
	
	private void udpdateButtonState() {
		mButton.setEnabled(isEnabled());
		// On Windows 7 the button's toolbar parent also gets the combo box bounds, as the button
		// is painted in this component's coordinates.
		mButton.setBounds(getBounds());
		if (BG_TTheme.WINDOWS_7) {
			mButton.getParent().setBounds(getBounds());
			mButton.getModel().setRollover(mRollover || isPopupVisible());
			// While hovered or with the popup open, both button and combo box take the list
			// selection color; otherwise both use a fixed blue.
			if ((mRollover) || (isPopupVisible())) {
				final Color aColor = UIManager.getColor("List.selectionBackground");
				mButton.setForeground(new Color(aColor.getRGB()));
				setForeground(new Color(aColor.getRGB()));
			}
			else {
				mButton.setForeground(new Color(0, 102, 204));
				setForeground(new Color(0, 102, 204));
			}
		}
		mButton.putClientProperty("Frame.active", getClientProperty("Frame.active"));
		final Object aItem = getSelectedItem();
		if (aItem != null) {
			final Component aComponent = getRenderer().getListCellRendererComponent(mList, aItem, getSelectedIndex(),
				false, false);
			// A JLabel renderer supplies both text and icon; any other component falls back to the
			// item's toString with no icon, and no selection gives empty text.
			if (aComponent instanceof JLabel) {
				final JLabel aLabel = (JLabel) aComponent;
				mButton.setText(aLabel.getText());
				mButton.setIcon(aLabel.getIcon());
			}
			else {
				mButton.setText(aItem.toString());
				mButton.setIcon(null);
			}
		}
		else {
			mButton.setText("");
			mButton.setIcon(null);
		}
	}
	
	private Icon createArrowsIcon() {
		final String aButtonType = (String) getClientProperty("JComboBox.buttonType");
		final String aSizeVariant = (String) getClientProperty("JComponent.sizeVariant");
		// The image is picked by size variant, then by system release: the listed Mac OS X
		// releases share one image, and other releases choose a round or textured image by button
		// type.
		if ("small".equals(aSizeVariant)) {
			if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION
				|| BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
				return BG_TImageIcon.LoadImageFor("combobox_arrows_small");
			}
			else {
				if ("roundRect".equals(aButtonType)) {
					return BG_TImageIcon.LoadImageFor("combobox_arrows_round_small");
				}
				else {
					return BG_TImageIcon.LoadImageFor("combobox_arrows_textured_small");
				}
			}
		}
		else {
			if (BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION
				|| BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS) {
				return BG_TImageIcon.LoadImageFor("combobox_arrows");
			}
			else {
				if ("roundRect".equals(aButtonType)) {
					return BG_TImageIcon.LoadImageFor("combobox_arrows_round");
				}
				else {
					return BG_TImageIcon.LoadImageFor("combobox_arrows_textured");
				}
			}
		}
	}
	
	private Icon createDisabledIcon(final Icon pIcon) {
		final BufferedImage aBufferedImage = new BufferedImage(pIcon.getIconWidth(), pIcon.getIconHeight(),
			BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g2d = (Graphics2D) aBufferedImage.getGraphics();
		
		// SrcAtop makes the half-transparent white fill land only on pixels the icon already drew,
		// so transparent areas stay clear and the arrows look faded.
		pIcon.paintIcon(this, g2d, 0, 0);
		g2d.setComposite(AlphaComposite.SrcAtop);
		g2d.setColor(new Color(255, 255, 255, 128));
		g2d.fillRect(0, 0, aBufferedImage.getWidth(), aBufferedImage.getHeight());
		
		return new ImageIcon(aBufferedImage);
	}

	private class ItemStateChangedHandler implements ItemListener {
		
		@Override
		public void itemStateChanged(final ItemEvent pEvent) {
			// On Windows 7 the preferred width depends on the selected item, so a new selection
			// has to trigger relayout.
			if (mButton != null) {
				revalidate();
			}
		}
	}
	
	private class PropertyChangeHandler implements PropertyChangeListener {
		
		@Override
		public void propertyChange(final PropertyChangeEvent pEvent) {
			if ("JComponent.sizeVariant".equals(pEvent.getPropertyName())) {
				initializeButton();
			}
			else if ("JComboBox.buttonType".equals(pEvent.getPropertyName())) {
				initializeButton();
			}
		}
		
		/**
		 * A missing button type, or on Windows 7 any type other than "roundRect", tears the custom
		 * button down; otherwise the button is built once and reused, and later calls only refresh
		 * its client properties and icons.
		 */
		private void initializeButton() {
			final Object aButtonType = getClientProperty("JComboBox.buttonType");
			if (aButtonType == null) {
				resetButton();
				return;
			}
			if ((BG_TTheme.WINDOWS_7) && (!"roundRect".equals(aButtonType))) {
				resetButton();
				return;
			}
			if (mButton == null) {
				mButton = new JButton();
				if ((BG_TSystem.MAC_OS_X && !BG_TSystem.TIGER && !BG_TSystem.LEOPARD && !BG_TSystem.SNOW_LEOPARD
					&& !BG_TSystem.LION && !BG_TSystem.MOUNTAIN_LION && !BG_TSystem.MAVERICKS)
					&& ("segmentedTextured".equals(aButtonType))) {
					mButton.setForeground(new Color(63, 63, 63));
				}
				if (BG_TTheme.WINDOWS_7) {
					// The toolbar only gives the button a parent, which udpdateButtonState resizes
					// along with it.
					new JToolBar().add(mButton);
					mButton.setOpaque(false);
					setOpaque(false);
					addMouseListener(mMouseHandler);
					// Only the children present at this moment receive the hover listener.
					for (final Component aComponent : getComponents()) {
						aComponent.addMouseListener(mMouseHandler);
					}
				}
				mButton.setHorizontalAlignment(SwingConstants.LEFT);
			}
			mButton.putClientProperty("JButton.buttonType", aButtonType);
			if ("segmentedTextured".equals(aButtonType)) {
				mButton.putClientProperty("JButton.segmentPosition", "only");
			}
			else if ("none".equals(aButtonType)) {
				mButton.setBorderPainted(false);
			}
			mButton.putClientProperty("JComponent.sizeVariant",
				getClientProperty("JComponent.sizeVariant"));
			if (BG_TTheme.WINDOWS_7) {
				mArrows = BG_TTheme.createRoundRectComboBoxArrowIcon();
			}
			else {
				mArrows = createArrowsIcon();
			}
			// The disabled icon is rebuilt every time, so it always matches the arrows just
			// chosen.
			mDisabledArrows = createDisabledIcon(mArrows);
			if (mList == null) {
				mList = new JList();
			}

		}
		
		private void resetButton() {
			// Clearing mButton sends every override back to its superclass path; on Windows 7 the
			// foreground falls back to "ComboBox.foreground".
			mButton = null;
			mArrows = null;
			mDisabledArrows = null;
			mList = null;
			if (BG_TTheme.WINDOWS_7) {
				removeMouseListener(mMouseHandler);
				for (final Component aComponent : getComponents()) {
					aComponent.removeMouseListener(mMouseHandler);
				}
				setForeground(new Color(UIManager.getColor("ComboBox.foreground").getRGB()));
			}
		}
	}
	
	/**
	 * Only records hover state; it is read again the next time udpdateButtonState runs.
	 */
	private class MouseHandler extends MouseAdapter {
		
		@Override
		public void mouseEntered(final MouseEvent pEvent) {
			mRollover = true;
		}
		
		@Override
		public void mouseExited(final MouseEvent pEvent) {
			mRollover = false;
		}
	}
}
