/*
 * Extends JComboBox so that, on Mac OS X after Tiger or under the Windows 7 theme, it can draw
 * itself as a private JButton plus arrow icons. The JButton and the arrows are created or
 * discarded whenever the "JComboBox.buttonType" or "JComponent.sizeVariant" client property
 * changes. While that button exists, each paint or baseline query first copies the combo box's
 * state into the button: enabled flag, bounds and the selected item's text and icon. Border and
 * child painting are then suppressed, and under Windows 7 the preferred width is computed from the
 * button's parts. Separately, on Windows getSize reports at least the preferred width measured
 * without the prototype value, except during layout.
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

public class BG_TComboBox<E> extends JComboBox<E> implements BG_IInsetable
{

	public BG_TComboBox() {
		super();
		initialize();
	}

	public BG_TComboBox(E[] theItems) {
		super(theItems);
		initialize();
	}

	public BG_TComboBox(ComboBoxModel<E> theModel) {
		super(theModel);
		initialize();
	}

	public BG_TComboBox(Vector<E> theItems) {
		super(theItems);
		initialize();
	}
	
	
	//##########
	//layouting/resize	
	
	//windows: set while the combo box is laid out
	private boolean mLayouting = false;
	
	/**
	 * The flag is cleared in finally, so an exception during layout cannot leave getSize stuck
	 * returning the raw size.
	 */
	@Override
	public void doLayout() {
		if (BG_TSystem.WINDOWS) {
		    try {
		        mLayouting = true;
                super.doLayout();
            } finally {
		        mLayouting = false;
		    }
		} else {
			super.doLayout();	
		}
	}	
	
	@Override
	public Dimension getSize()
	{
		//windows: report a width at least as large as the preferred width without prototype
		if(BG_TSystem.WINDOWS){
			// Outside layout, the prototype is cleared briefly so the preferred width reflects the
			// real items, then restored. For example, an actual width of 80 and an unprototyped
			// preferred width of 120 report 120. During layout the real size is returned
			// unchanged.
			if (!mLayouting) {
				Dimension d = super.getSize();
				Object old = getPrototypeDisplayValue();
				setPrototypeDisplayValue(null);
				d.width = Math.max(d.width, super.getPreferredSize().width); 
				setPrototypeDisplayValue((E)old);
				return d;
			}
		}
		return super.getSize();
	}
	
	
	@Override
	public Dimension getPreferredSize()
	{
		//FIXME mac os x: windows 7 combobox
		if (mButton != null && BG_TTheme.WINDOWS_7)
		{
			Object selectedItem = getSelectedItem();

			if (selectedItem != null)
			{
				// Width is left inset + rendered selection width + arrow-text gap + arrow width +
				// border gap + right inset, and the height stays as super gives it. With the
				// non-Mac gaps 5 and 2, insets of 2, a 60-pixel label and a 9-pixel arrow, that is
				// 80. mArrows is non-null here because initializeButton sets it together with
				// mButton.
				Component listCellRendererComponent = getRenderer().getListCellRendererComponent(mList, (E)selectedItem,
						getSelectedIndex(), false, false);

				if (listCellRendererComponent != null)
				{
					Insets insets = getInsets();
					int theButtonLabelWidth = listCellRendererComponent.getPreferredSize().width;

					Dimension dimension = super.getPreferredSize();

					dimension.width = insets.left + theButtonLabelWidth + mArrowTextGap + mArrows.getIconWidth() + mArrowBorderGap
							+ insets.right;
					return dimension;

				}
			}
		}
		return super.getPreferredSize();
	}


	//#########
	//margins

	@Override
	public Insets getInsetableMarginInsets() {
		// Mac editable boxes use 0/3/0/2, small uneditable ones 0/5/0/5, and other uneditable ones
		// 0/4/0/5. Every other platform returns null, which callers must handle.
		if (BG_TSystem.MAC_OS_X){
			//editable
			if (isEditable()) {
				return new Insets(0, 3, 0, 2);
			}

			//uneditable
			//the small component uses less left margin
			Object theSize = getClientProperty("JComponent.sizeVariant");
			if ("small".equals(theSize)){
				return new Insets(0, 5, 0, 5);
			}
			return new Insets(0, 4, 0, 5);
		}
		return null;
	}
	
	
	//#################
	//text baseline	
	
	@Override
	public int getBaseline(int theWidth, int theHeight) {
		// The button state is refreshed first, so the baseline is measured from the button's
		// current size and text.
		if (mButton != null){
			udpdateButtonState();
			return mButton.getBaseline(theWidth, theHeight);
		}
		return super.getBaseline(theWidth, theHeight);
	}
	

	//##########
	//paint
	
	private BG_TComboBox<E>.MouseHandler mMouseHandler;
	
	@Override
	protected void paintComponent(Graphics theGraphics) {
		if (mButton != null) {
			// Drawing goes through a copy of the Graphics, disposed at the end, so changes made
			// while painting the button and arrows stay off the caller's context.
			Graphics2D theG = (Graphics2D) theGraphics.create();
			udpdateButtonState();
			mButton.paint(theG);
			
			if(mArrows != null && mDisabledArrows != null){
				//paint arrows
				int theArrowX = getWidth() - mArrows.getIconWidth() - mArrowBorderGap - getInsets().right ;
				int theArrowY = (getHeight() - mArrows.getIconHeight()) / 2;

				if(isEnabled()){
					mArrows.paintIcon(this, theG, theArrowX, theArrowY);
				}else{
					mDisabledArrows.paintIcon(this, theG, theArrowX, theArrowY);
				}
			}
			
			theG.dispose();
		} else {
			super.paintComponent(theGraphics);
		}
	}

	@Override
	protected void paintBorder(Graphics theGraphics) {
		// Border and children (arrow button, editor) are skipped while the button stands in,
		// because the button and arrows draw the whole control.
		if (mButton == null) super.paintBorder(theGraphics);
	}

	@Override
	protected void paintChildren(Graphics theGraphics) {
		if (mButton == null) super.paintChildren(theGraphics);
	}

	
	//###############
	//initialization
	
	private int mArrowTextGap; 
	private int mArrowBorderGap;
	
	private void initialize() {
		if (BG_TSystem.MAC_OS_X) {
			// Mac pulls the arrow 1 pixel into the text and keeps 10 pixels from the edge, while
			// other platforms use 5 and 2. Both gaps feed the arrow position and the Windows 7
			// preferred width.
			mArrowTextGap = -1;
			mArrowBorderGap = 10;
		} else {
			mArrowTextGap = 5;
			mArrowBorderGap = 2;
		}

		// Without this listener mButton stays null, so every override below falls through to plain
		// JComboBox behaviour.
		if ((BG_TSystem.MAC_OS_X && !BG_TSystem.TIGER) || BG_TTheme.WINDOWS_7) {
			addPropertyChangeListener(new PropertyChangeHandler());
		}

		//FIXME mac os x: windows 7
		if (BG_TTheme.WINDOWS_7) {
			// The mouse handler exists only under Windows 7, and initializeButton registers it
			// only in that case.
			mMouseHandler = new MouseHandler();
			addItemListener(new ItemStateChangedHandler());
		}
	}

	private  class ItemStateChangedHandler implements ItemListener{
		public void itemStateChanged(ItemEvent e) {
			// A new selection changes the label width, so revalidation lets the Windows 7
			// preferred width be recomputed.
			if (mButton != null) {
				//relayout each time the selection is changed
				revalidate();
			}
		}
	}
	//#############
	//button stuff
	
	private JButton mButton;
	
	/**
	 * This empty list serves only as the list argument for the renderer and is never shown.
	 */
	private JList<? extends E> mList;
	
	private Icon mArrows;
	
	private Icon mDisabledArrows;
		
	private boolean mRollover = false;
	
	private class MouseHandler extends MouseAdapter {

		@Override
		public void mouseEntered(MouseEvent theE) {
			mRollover = true;
		}

        @Override
        public void mouseExited(MouseEvent theE) {
            mRollover = false;
        }
	}

	/**
	 * Each call copies the enabled state and size onto the button. The button paints into this
	 * component's Graphics, so the copied bounds set its drawing size.
	 */
	private void udpdateButtonState() {
		mButton.setEnabled(isEnabled());

		mButton.setBounds(getBounds());

		if (BG_TTheme.WINDOWS_7) {
			// Under Windows 7 the button's parent is the JToolBar created in initializeButton, so
			// it is never null here and receives the same bounds.
			mButton.getParent().setBounds(getBounds());

			// A hover or an open popup shows rollover and the list selection color. Otherwise the
			// fixed blue is used. Both the button and the combo box get the same foreground.
			mButton.getModel().setRollover(this.mRollover || isPopupVisible());

			if (this.mRollover || isPopupVisible()) {
				// Change background color to highlight color.
				Color highlight = UIManager.getColor("List.selectionBackground");
				mButton.setForeground(new Color(highlight.getRGB()));
				this.setForeground(new Color(highlight.getRGB()));
			} else {
				//no hover => revert to normal color
				Color originalColor = new Color(0, 102, 204);
				mButton.setForeground(originalColor);
				this.setForeground(originalColor);
			}
		}
		// Copying "Frame.active" lets the button paint as inactive when the window is inactive.
		mButton.putClientProperty("Frame.active", getClientProperty("Frame.active"));

		// A JLabel from the renderer supplies both text and icon. Any other component falls back
		// to toString with no icon, and no selection clears both.
		Object selectedItem = getSelectedItem();
		if (selectedItem != null) {
			Component theComp = getRenderer().getListCellRendererComponent(mList, (E) selectedItem,
			getSelectedIndex(), false, false);
			if (!(theComp instanceof JLabel)) {
				mButton.setText(selectedItem.toString());
				mButton.setIcon(null);
			} else {
				JLabel theLabel = (JLabel) theComp;
				mButton.setText(theLabel.getText());
				mButton.setIcon(theLabel.getIcon());
			}
		} else {
			mButton.setText("");
			mButton.setIcon(null);
		}
	}
	
	/**
	 * Creates arrow icon
	 */
	private Icon createArrowsIcon(){
		//needed icon variant (white/color)
		String theButtonType = (String) getClientProperty("JComboBox.buttonType");

		// Small variant on the listed older versions gets combobox_arrows_small, otherwise
		// roundRect gets the round small arrows and anything else the textured small arrows.
		// Regular size follows the same pattern without "_small".
		if("small".equals(getClientProperty("JComponent.sizeVariant"))){

			//older os x versions use small mac arrows
			if(BG_TSystem.TIGER ||
					BG_TSystem.LEOPARD ||
					BG_TSystem.SNOW_LEOPARD ||
					BG_TSystem.LION ||
					BG_TSystem.MOUNTAIN_LION ||
					BG_TSystem.MAVERICKS){
				return BG_TImageIcon.LoadImageFor("combobox_arrows_small");
			}
		

			if("roundRect".equals(theButtonType)){
				//small round
				return BG_TImageIcon.LoadImageFor("combobox_arrows_round_small");
			}
			
			//small textured
			return BG_TImageIcon.LoadImageFor("combobox_arrows_textured_small");
		
		}
		
		//older os x versions use mac arrows
		if(BG_TSystem.TIGER ||
				BG_TSystem.LEOPARD ||
				BG_TSystem.SNOW_LEOPARD ||
				BG_TSystem.LION ||
				BG_TSystem.MOUNTAIN_LION ||
				BG_TSystem.MAVERICKS){
			return BG_TImageIcon.LoadImageFor("combobox_arrows");
		}		

		if("roundRect".equals(theButtonType)){
			//round
			return BG_TImageIcon.LoadImageFor("combobox_arrows_round");
		} 
		
		//textured
		return BG_TImageIcon.LoadImageFor("combobox_arrows_textured");
	}
	
	/**
	 * Creates disabled icon.
	 */
	private Icon createDisabledIcon(Icon origin){
		BufferedImage img = new BufferedImage(
				origin.getIconWidth(),
				origin.getIconHeight(),
				BufferedImage.TYPE_INT_ARGB);

		Graphics2D g2d = (Graphics2D)img.getGraphics();
		origin.paintIcon(this, g2d, 0,0);
		// SrcAtop blends the half-transparent white only over pixels the arrow already covers, so
		// the arrows lighten while the transparent background stays transparent.
		g2d.setComposite(AlphaComposite.SrcAtop);
		g2d.setColor(new Color(255, 255, 255, 128));
		g2d.fillRect(0, 0, img.getWidth(), img.getHeight());

		return new ImageIcon(img);
	}
	
	private class PropertyChangeHandler implements PropertyChangeListener {
		
		public void propertyChange(PropertyChangeEvent theEvent) {
			// Either property can change which button and arrows apply, so both rebuild through
			// the same method.
			if ("JComponent.sizeVariant".equals(theEvent.getPropertyName()))
			{
				initializeButton();
			} else if ("JComboBox.buttonType".equals(theEvent.getPropertyName()))
			{
				initializeButton();
			}

		}
		
		private void initializeButton() {
			// A null type, or any type other than roundRect under Windows 7, discards the button.
			// Otherwise the button is created once and its type, size and arrows are refreshed on
			// every change.
			Object theNewButtonType = BG_TComboBox.this.getClientProperty("JComboBox.buttonType");
			if (theNewButtonType == null) {
				resetButton();
			} else {
				//windows 7: only round-rect buttons are used, therefore reset the button otherwise.
				if (BG_TTheme.WINDOWS_7 && !"roundRect".equals(theNewButtonType)) {
					resetButton();
				} else {
					//setting button properties
					if (mButton == null) {
						mButton = new JButton();
						//we're setting a different fg-element
						//for the segmented textured combobox button.
						if (BG_TSystem.MAC_OS_X && !(
								BG_TSystem.TIGER ||
								BG_TSystem.LEOPARD ||
								BG_TSystem.SNOW_LEOPARD ||
								BG_TSystem.LION ||
								BG_TSystem.MOUNTAIN_LION ||
								BG_TSystem.MAVERICKS)){
							if("segmentedTextured".equals(theNewButtonType)){
								// The dark gray foreground is applied only when the button is
								// first created.
								mButton.setForeground(new Color(63,63,63));
							}
						}
						
						if (BG_TTheme.WINDOWS_7) {
							//FIXME mac os x: windows 7
							JToolBar theToolBar = new JToolBar();
							theToolBar.add(mButton);
							mButton.setOpaque(false);
							BG_TComboBox.this.setOpaque(false);
							BG_TComboBox.this.addMouseListener(BG_TComboBox.this.mMouseHandler);
							// Listeners also go on child components so that hovering over the
							// arrow button or editor still counts as rollover.
							for (Component component : BG_TComboBox.this.getComponents()) {
								component.addMouseListener(mMouseHandler);
							}
						}
						mButton.setHorizontalAlignment(SwingConstants.LEFT);
					}
					mButton.putClientProperty("JButton.buttonType", theNewButtonType);
					if ("segmentedTextured".equals(theNewButtonType)) {
						mButton.putClientProperty("JButton.segmentPosition", "only");
					} else if("none".equals(theNewButtonType)){
						mButton.setBorderPainted(false);
					}
					mButton.putClientProperty("JComponent.sizeVariant", getClientProperty("JComponent.sizeVariant"));
					if (BG_TTheme.WINDOWS_7) {
						mArrows = BG_TTheme.createRoundRectComboBoxArrowIcon();
					} else {
						mArrows = createArrowsIcon();
					}
					// Disabled arrows are regenerated from the current arrows every time, so the
					// enabled and disabled arrows always match.
					mDisabledArrows = createDisabledIcon(mArrows);
					if (mList == null) {
						mList = new JList<E>();
					}
				}
			}
		}

		
		/**
		 * Clearing every field sends all overrides back to plain JComboBox behaviour. Under
		 * Windows 7 the mouse listeners are removed and the theme's combo box foreground is
		 * restored.
		 */
		private void resetButton() {
			mButton = null;
			mArrows = null;
			mDisabledArrows = null;
			mList = null;
			if (BG_TTheme.WINDOWS_7) {
				BG_TComboBox.this.removeMouseListener(BG_TComboBox.this.mMouseHandler);
				for (Component component : BG_TComboBox.this.getComponents()) {
					component.removeMouseListener(mMouseHandler);
				}
				//restore original color
				setForeground(new Color(UIManager.getColor("ComboBox.foreground").getRGB()));
			}
		}
	}




}
