package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

/**
 * A panel with an extendable/compactable content panel.
 * It includes a toggle button to expand and contract the content
 * panel.
 */
@SuppressWarnings("serial")
class TGFS_TDisclosablePanel extends JPanel
{
	public static final Color DEFAULT_BACKGROUND = new Color(224, 224, 224);
	public static final Color DEFAULT_OUTLINE = new Color(183, 183, 183);

    /**
     * The icons are loaded once and shared by every panel.
     */
    private static final BG_TImageIcon DISCLOSE_OPENED = BG_TImageIcon.LoadImageFor("disclose_open");
    private static final BG_TImageIcon DISCLOSE_CLOSED = BG_TImageIcon.LoadImageFor("disclose_closed");

	private  TitlePanel mTitle;
	private JComponent mContent;

	private Color mBackgroundColor;
	private DisclosableComponentListener mComponentListener;



	//
	// TDisclosablePanel INTERFACE
	//

	/**
	 * Construct an panel with no content and disclosure state closed (contracted)
	 */
	public TGFS_TDisclosablePanel()
	{
		setOpaque(false);
		mBackgroundColor = DEFAULT_BACKGROUND;
		mTitle = new TitlePanel();

		setLayout(new BorderLayout());
		add(mTitle,BorderLayout.NORTH);

		mComponentListener = new DisclosableComponentListener();
	}

	/**
	 * Set the component to be displayed in the Title bar,
	 * next to the expansion button.
	 * 
	 * @param pTitle component to be displayed in place of the title,
	 *  or <code>null</code> for no title
	 */
	public void setTitle(JComponent pTitle)
	{
		mTitle.setPanel(pTitle);
	}

	/**
	 * Set the background color of panel title
	 * @param pColor
	 */
    public void setTitleBackground(Color pColor)
    {
        // The new colour is used at the next paint of the title; no repaint is requested here.
        mBackgroundColor = pColor;
    }

    /**
     * Sets the content of this component.
     * The contents are hidden if the panel is contracted. 
     * @param pContent the content to be displayed under the title,
     *    or <code>null</code> for no content
     * @see #setDisclosed
     * @see #isDisclosed
     */
	public void setContent(JComponent pContent)
	{
		if (pContent != mContent)
		{
			if (mContent != null)
			{
				// The listener is detached from the old content so that it no longer refreshes
				// this panel's title.
				mContent.removeComponentListener(mComponentListener);
				remove(mContent);
			}
			mContent = pContent;
			if (mContent != null)
			{
				add(mContent,BorderLayout.CENTER);
				// New content takes the current disclosure state, so content added to a closed
				// panel starts hidden.
				mContent.setVisible(isDisclosed());
				mContent.addComponentListener(mComponentListener);

			}
		}
		// Always update, even if the content is unchanged.
	    update();
	}

	/**
	 * @return The panel content, or <code>null</code> in case
	 * of no content (only title)
	 * @see #setContent
	 */
	public JComponent getContent()
	{
	    return mContent;
	}


	/**
	 * Change the disclosure state of this component
	 * 
	 * @param pDisclosed
	 * @event if the disclosure state indeed changed,
	 *  then fire a <code>PROPERTY_CHANGE</code> event whose property
	 *  is <code>"disclosed"</code>
	 */
	public void setDisclosed(boolean pDisclosed)
	{
		// Nothing happens and no event fires when the state is already the requested one.
		if (mTitle.mDisclosureButton.isSelected() == pDisclosed)
			return;
		mTitle.mDisclosureButton.setSelected(pDisclosed);
		// First notifies underlying content.
		if (mContent != null)
			mContent.setVisible(pDisclosed);
		// Then notifies of disclosure change.
		fireDisclosureChangedEvent();
		// Then fires this up.
		update();
	}

	/**
	 * Returns true iff the content of the panel is disclosed,
	 * i.e. visible.
	 * @return
	 */
	public boolean isDisclosed()
	{
	    return this.mTitle.mDisclosureButton.isSelected();
	}

	/**
     * Fires a property change for the <code>"disclosed"</code> property.
     *
     * @see #setDisclosed
     * @event fire property named <code>"disclosed"</code>
     *   whose underlying type is <code>boolean</code>
     */
	protected void fireDisclosureChangedEvent()
	{
		boolean disclosed = isDisclosed();
		// The old value is passed as the negation of the current one. This holds only because the
		// method is called right after a toggle, and equal values would fire nothing.
		firePropertyChange("disclosed", !disclosed, disclosed);
	}

	//
	// INTERNALS
	//

	private void update()
	{
		mTitle.mDisclosureButton.invalidate();
		mTitle.validate();
	}


	//
	// CLASSES
	//

	/**
	 * The disclosure button.
	 */
	private static class DisclosureButton extends JToggleButton
	{
		public DisclosureButton()
		{
			//
			// Setup visualization
			//
			setOpaque(false);
			setBorderPainted(false);
			setContentAreaFilled(false);
			setFocusable(false);
			// A new toggle button is unselected, so the panel starts with the closed icon.
			setIcon(isSelected() ? DISCLOSE_OPENED : DISCLOSE_CLOSED);
			setBorder(new EmptyBorder(5,4,5,4));

			//
			// Update the icon on selection changes
			//
			getModel().addItemListener(new ItemHandler());
		}


		private class ItemHandler implements ItemListener
		{

			public void itemStateChanged(ItemEvent e)
			{
				setIcon(isSelected() ? DISCLOSE_OPENED : DISCLOSE_CLOSED);
				setBorder(new EmptyBorder(5,4,5,4));
			}
		}
	}

	/**
	 * Title bar holding the disclosure button and the title component.
	 */
	private class TitlePanel extends BG_TParameterBox
	{
		private DisclosureButton mDisclosureButton;
		private JComponent mTitle;

		public TitlePanel()
		{
			setOpaque(true);
		    setCacheSizeRequirements(true);
			mDisclosureButton = new DisclosureButton();
			mDisclosureButton.addActionListener(new DisclosureHandler());

			updateLayout();
		}

		public void setPanel(JComponent pTitle)
		{
			if (mTitle == pTitle)
				return;
			mTitle = pTitle;
			updateLayout();
		}

		private void updateLayout()
		{
			// The bar is rebuilt from scratch each time; glue takes the title's place when there
			// is none.
			removeAll();

			// Build items
			add(Box.createHorizontalStrut(2));
			add(mDisclosureButton);
			add(Box.createHorizontalStrut(2));
			add(mTitle != null ? mTitle : Box.createHorizontalGlue());
		}

		/**
		 * The background is filled by hand, then opacity is briefly cleared so the super call
		 * paints on top of it instead of overwriting it.
		 */
		protected void paintComponent(Graphics pGraphics)
		{
			if (!isOpaque())
			{
				super.paintComponent(pGraphics);
				return;
			}

			// Fill out BG
			//
			Graphics2D g2 = (Graphics2D)pGraphics;
			g2.setColor(mBackgroundColor);
			g2.fillRect(0, 0, getWidth(), getHeight());

			// On top of it paints the real thing
			//
			setOpaque(false);
			super.paintComponent(pGraphics);
			setOpaque(true);
		}
	}

	/**
	 * Disclosure handler
	 */
	private class DisclosureHandler implements ActionListener
	{
		/**
		 * The click has already toggled the button, so the content follows the new selection. The
		 * title refresh comes from the content listener when the visibility changes.
		 */
		public void actionPerformed(ActionEvent pEvent)
		{
			if (mContent!= null)
				mContent.setVisible(mTitle.mDisclosureButton.isSelected());
			fireDisclosureChangedEvent();
		}
	}

	/**
	 * The content component listener that updates the title on content changes
	 */
	private class DisclosableComponentListener extends ComponentAdapter
	{
		/**
		 * Any visibility or geometry change of the content refreshes the title bar.
		 */
		public void componentHidden(ComponentEvent pE)
		{
			update();
		}

		public void componentResized(ComponentEvent pE)
		{
			update();
		}

		public void componentShown(ComponentEvent pE)
		{
			update();
		}

		public void componentMoved(ComponentEvent pE)
		{
			update();
		}

	}

}
