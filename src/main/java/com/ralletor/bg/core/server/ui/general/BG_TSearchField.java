/*
 * A text field that works as a search box. When VAQUA or MAC_OS_X is set, it hands search styling
 * and the cancel action to the look and feel through client properties. Otherwise it widens its
 * right margin and paints a search or cancel icon there, plus an optional drop-down arrow, and
 * handles clicks on them itself. paintComponent, the mouse hit tests and setFindMenu all locate
 * the icons at width minus the right margin, so the margin must stay in step with the find menu.
 * Every way of clearing the text notifies the listeners added through addCancelActionListener.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.DefaultEditorKit;

public class BG_TSearchField extends BG_TTextField
{
	/**
	 * Loaded only when neither VAQUA nor MAC_OS_X is set, and null otherwise, as are the other two
	 * icons.
	 */
	private ImageIcon mSearchIcon;
	private ImageIcon mCancelIcon;
	private ImageIcon mMenuIcon;
	/**
	 * Pixels between the search/cancel column and the menu arrow; setFindMenu adds it to the
	 * margin together with the arrow width, and paintComponent skips it before drawing the arrow.
	 */
	private int mIconGap = 4;
	/**
	 * Created on the first addCancelActionListener; while it is null, fireCancelActionPerformed
	 * returns at once.
	 */
	private EventListenerList mCancelListeners;
	private JPopupMenu mFindMenu;
	/**
	 * Hover flags written by MouseHandler and read by paintComponent to draw a rollover border
	 * behind the cancel icon or the arrow.
	 */
	private boolean mSearchIconRollover = false;
	private boolean mFindMenuRollover = false;
	/**
	 * Captured in the constructor so updateRollover can restore it once the pointer leaves the
	 * icon area.
	 */
	private Cursor mOriginalCursor;
	private PopupMenuHandler mPopupMenuHandler;
	/**
	 * Non-null only while the "JSearchField.buttonType" client property is set; while it is,
	 * paintComponent paints the unfocused field through this button.
	 */
	private JButton mButton;

	public BG_TSearchField()
	{
		if(BG_TTheme.VAQUA)
		{
			putClientProperty("JTextField.style", "search"); //$NON-NLS-1$ //$NON-NLS-2$
			// With false, this action only notifies cancel listeners and does not clear the text
			// itself.
			putClientProperty("JTextField.Search.CancelAction", new CancelAction(false)); //$NON-NLS-1$
		}
		else if(BG_TSystem.MAC_OS_X)
		{
			putClientProperty("JTextField.variant", "search"); //$NON-NLS-1$ //$NON-NLS-2$
			putClientProperty("JTextField.Search.CancelAction", new CancelAction(false)); //$NON-NLS-1$
		}
		else
		{
			mSearchIcon = BG_TImageIcon.LoadImageFor("searchfield_search"); //$NON-NLS-1$
			mCancelIcon = BG_TImageIcon.LoadImageFor("searchfield_cancel"); //$NON-NLS-1$
			mMenuIcon = BG_TImageIcon.LoadImageFor("arrow_down_w5"); //$NON-NLS-1$

			mPopupMenuHandler = new PopupMenuHandler();

			Insets insets = getMargin();
			// Reserves room on the right so the text stops before the icon column; for example, a
			// right margin of 2 and a 16-pixel icon give 18. The cancel icon is drawn in this same
			// slot.
			setMargin(new Insets(insets.top, insets.left, insets.bottom, insets.right + mSearchIcon.getIconWidth()));
		}
		if(BG_TSystem.WINDOWS)
		{
			// Because the size is now set explicitly, the getPreferredSize and getMaximumSize
			// overrides return these 200-pixel values instead of the 332-pixel default.
			setPreferredSize(new Dimension(200, getPreferredSize().height));
			setMaximumSize(new Dimension(200, getPreferredSize().height));
		}
		// The Escape key is bound to this name only while the field has text; DocumentHandler adds
		// and removes that binding.
		getActionMap().put("cancelAction", new CancelAction(true)); //$NON-NLS-1$
		setComponentPopupMenu(createDefaultPopupMenu());
		getDocument().addDocumentListener(new DocumentHandler());
		addFocusListener(new FocusHandler());

		// The button-painting listener is installed only on macOS without VAQUA, and only when
		// none of the listed version flags are set.
		if(!BG_TTheme.VAQUA && BG_TSystem.MAC_OS_X && !BG_TSystem.TIGER && !BG_TSystem.LEOPARD
				&& !BG_TSystem.SNOW_LEOPARD && !BG_TSystem.LION
				&& !BG_TSystem.MOUNTAIN_LION && !BG_TSystem.MAVERICKS)
			addPropertyChangeListener(new PropertyChangeHandler());

		mOriginalCursor = getCursor();
		if(!BG_TSystem.MAC_OS_X)
		{
			MouseHandler mouseHandler = new MouseHandler();
			addMouseListener(mouseHandler);
			addMouseMotionListener(mouseHandler);
		}
	}

	/**
	 * On macOS the menu is handed to the look and feel. Elsewhere the old menu's margin space and
	 * listener are removed before the new menu's are added, so passing the same menu again leaves
	 * the margin unchanged. mFindMenu is assigned last because the removal step reads the previous
	 * value.
	 */
	public void setFindMenu(JPopupMenu pFindMenu)
	{
		if (BG_TSystem.MAC_OS_X)
			putClientProperty("JTextField.Search.FindPopup", pFindMenu);

		else
		{
			if(mFindMenu != null)
			{
				Insets insets = getMargin();
				setMargin(new Insets(insets.top, insets.left, insets.bottom, insets.right - mIconGap - mMenuIcon.getIconWidth()));
				mFindMenu.removePopupMenuListener(mPopupMenuHandler);
			}
			if(pFindMenu != null)
			{
				Insets insets = getMargin();
				setMargin(new Insets(insets.top, insets.left, insets.bottom, insets.right + mIconGap + mMenuIcon.getIconWidth()));
				pFindMenu.addPopupMenuListener(mPopupMenuHandler);
			}
		}
		mFindMenu = pFindMenu;
	}

	public void addCancelActionListener(ActionListener pActionListener)
	{
		if(mCancelListeners == null)
			mCancelListeners = new EventListenerList();
		mCancelListeners.add(ActionListener.class, pActionListener);
	}

	public void removeCancelActionListener(ActionListener pActionListener)
	{
		if(mCancelListeners == null)
			return;
		mCancelListeners.remove(ActionListener.class, pActionListener);
	}

	@Override
	public Dimension getPreferredSize()
	{
		final Dimension lPreferredSize = super.getPreferredSize();
		// An explicit size wins. Otherwise the width is forced to toPixels(332) and the height
		// comes from the superclass.
		if( isPreferredSizeSet() )
		{
			return lPreferredSize;
		}
		lPreferredSize.width = BG_TSwingUtilities.toPixels(332);
		return lPreferredSize;
	}

	@Override
	public Dimension getMaximumSize()
	{
		final Dimension lMaximumSize = super.getMaximumSize();
		if( isMaximumSizeSet() )
		{
			return lMaximumSize;
		}

		lMaximumSize.width = BG_TSwingUtilities.toPixels(332);
		// Pinning the maximum height to the preferred height stops layouts that honour maximum
		// sizes from stretching the field vertically.
		lMaximumSize.height = getPreferredSize().height;

		return lMaximumSize;
	}

	/**
	 * Fires a CANCEL action.
	 */
	protected void fireCancelActionPerformed()
	{
		// The modifiers are copied from the event being dispatched (an InputEvent or ActionEvent),
		// or left at 0. EventListenerList stores class/listener pairs, so the loop steps by two
		// from the end and notifies the most recently added listener first.
		if(mCancelListeners == null)
			return;

		Object[] lListeners = mCancelListeners.getListenerList();
		ActionEvent cancelEvent = null;

		int modifs = 0;
		AWTEvent currentEvent = EventQueue.getCurrentEvent();
		if(currentEvent instanceof InputEvent)
			modifs = ((InputEvent)currentEvent).getModifiers();
		else if(currentEvent instanceof ActionEvent)
			modifs = ((ActionEvent)currentEvent).getModifiers();

		cancelEvent = new ActionEvent(this, ActionEvent.ACTION_FIRST, "cancelAction", EventQueue.getMostRecentEventTime(), modifs); //$NON-NLS-1$

		for(int i = (lListeners.length - 2); i >= 0; i -= 2)
		{
			if(lListeners[i] == ActionListener.class)
				((ActionListener)lListeners[i + 1]).actionPerformed(cancelEvent);
		}
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		if(BG_TSystem.MAC_OS_X)
		{
			// When the field is focused and its frame is not marked inactive, normal painting is
			// used. Otherwise the button is painted with the field's state and the text is drawn
			// over it by paintText.
			if (mButton != null)
			{
				Object value = getClientProperty("Frame.active"); //$NON-NLS-1$
				if( isFocusOwner() && !Boolean.FALSE.equals(value))
				{
					super.paintComponent(g);
				}
				else
				{
					Graphics2D g2d = (Graphics2D)g.create();

					updateButtonState();
					mButton.paint(g2d);
					g2d.dispose();
					paintText(g);
				}
			} else
				super.paintComponent(g);
		}
		else
		{
			super.paintComponent(g);

			// The icon column starts at the right margin's inner edge; for example, width 300 and
			// a right margin of 38 give x = 262.
			int icoX = getWidth() - getMargin().right;
			int icoY;
			// Empty text shows the search icon, which is not clickable; non-empty text shows the
			// cancel icon in the same place.
			if(getText().length() == 0)
			{
				icoY = (getHeight() - mSearchIcon.getIconHeight())/2;
				g.drawImage(mSearchIcon.getImage(), icoX, icoY, this);
				icoX += mSearchIcon.getIconWidth();
			}
			else
			{
				if (mSearchIconRollover) {
					Border b =  BG_TTheme.createPathBarButtonRolloverPainter();
					// With a find menu, the hover border covers only the cancel icon so the arrow
					// keeps its own highlight; without one, it runs to the right edge.
					if (mFindMenu != null) {
						b.paintBorder(null, g, icoX, 1, mCancelIcon.getIconWidth(), getHeight() - 2);
					} else  {
						b.paintBorder(null, g, icoX, 1, getWidth()-icoX, getHeight() - 2);
					}
				}


				// The cancel icon is centred using the search icon's height, which assumes both
				// icons are the same size.
				icoY = (getHeight() - mSearchIcon.getIconHeight())/2;
				g.drawImage(mCancelIcon.getImage(), icoX, icoY, this);
				icoX += mCancelIcon.getIconWidth();
			}

			if(mFindMenu != null)
			{
				// The highlight also stays on while the menu is open. PopupMenuHandler repaints
				// when the menu closes so the highlight goes away.
				if( (mFindMenuRollover) || mFindMenu.isVisible() ) {
					BG_TTheme.createPathBarButtonRolloverPainter().paintBorder(null, g, icoX, 1, getWidth()-icoX, getHeight() - 2);
				}
				icoX += mIconGap;
				icoY = (getHeight() - mMenuIcon.getIconHeight())/2;
				g.drawImage(mMenuIcon.getImage(), icoX, icoY, this);
			}
		}
	}

	/**
	 * Draws the text by hand in dark grey, over the button painted by paintComponent. It applies
	 * the desktop font hints when the toolkit provides them, starts at the border insets and clips
	 * to the area inside the border.
	 */
	@SuppressWarnings("unchecked")
	private void paintText(Graphics g)
	{
		String text = getText();
		if (text == null || text.isEmpty())
			return;

		Graphics2D g2d = (Graphics2D)g.create();

		Map<RenderingHints.Key, Object> map = (Map<RenderingHints.Key, Object>)Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints"); //$NON-NLS-1$
		if (map != null) {
			g2d.addRenderingHints(map);
		}

		g2d.setFont(getFont());
		Color fg = new Color(0x3f, 0x3f, 0x3f);
		g2d.setColor(fg);

		int textX = 0;
		int textY = 0;
		Border border = getBorder();
		if (border != null)
		{
			Insets insets = border.getBorderInsets(this);
			if (insets != null)
			{
				textX += insets.left;
				textY += insets.top;

				int width = getWidth() - insets.left - insets.right;
				int height = getHeight() - insets.top - insets.bottom;
				g2d.clipRect(insets.left, insets.top, width, height);
			}
		}
		Dimension size = getSize();
		Dimension prefSize = getPreferredSize();
		// Extra height beyond the preferred height is split evenly; for example, a height of 30
		// with a preferred height of 22 moves the text down by 4.
		if(size.height > prefSize.height)
			textY += (size.height-prefSize.height) / 2;

		g2d.drawString(text, textX, textY +
				g2d.getFontMetrics(getFont()).getAscent());

		g2d.dispose();
	}

	/**
	 * Copies the enabled state, bounds and frame-active flag so the button paints like the field
	 * it stands in for.
	 */
	private void updateButtonState()
	{
		mButton.setEnabled( isEnabled() );
		mButton.setBounds( getBounds() );
		mButton.putClientProperty("Frame.active", getClientProperty("Frame.active")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private JPopupMenu createDefaultPopupMenu()
	{
		Action cutAction = new DefaultEditorKit.CutAction();
		cutAction.putValue(Action.NAME, Loc.translate("applications.menuitem.CUT") ); //$NON-NLS-1$

		Action copyAction = new DefaultEditorKit.CopyAction();
		copyAction.putValue(Action.NAME, Loc.translate("applications.menuitem.COPY") ); //$NON-NLS-1$

		Action pasteAction = new DefaultEditorKit.PasteAction();
		pasteAction.putValue(Action.NAME, Loc.translate("applications.menuitem.PASTE") ); //$NON-NLS-1$

		JPopupMenu                      popupMenu = new JPopupMenu()
		{
			@Override
			public void show(Component invoker,
							 int       x,
							 int       y)
			{
				// focus the search field before the menu shows
				if (BG_TSearchField.this.isEnabled())
				{
					BG_TSearchField.this.requestFocusInWindow();
					BG_TSearchField.this.repaint();
				}
				super.show(invoker, x, y);
			}
		};

		popupMenu.add(cutAction);
		popupMenu.add(copyAction);
		popupMenu.add(pasteAction);

		return( popupMenu );
	}

	private class PopupMenuHandler implements PopupMenuListener
	{
		@Override
		public void popupMenuWillBecomeVisible(PopupMenuEvent e)
		{
		}

		@Override
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
		{
			repaint();
		}

		@Override
		public void popupMenuCanceled(PopupMenuEvent e)
		{
			repaint();
		}
	}

	private class CancelAction extends AbstractAction
	{
		private boolean mClearText;

		public CancelAction(boolean clearText)
		{
			mClearText = clearText;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Only the instance registered for Escape clears the text; the client-property
			// instance only notifies listeners.
			if(mClearText)
				setText(new String());
			fireCancelActionPerformed();
		}
	}

	private class DocumentHandler implements DocumentListener
	{
		@Override
		public void changedUpdate(DocumentEvent e)
		{
			textChanged();
		}

		@Override
		public void insertUpdate(DocumentEvent e)
		{
			textChanged();
		}

		@Override
		public void removeUpdate(DocumentEvent e)
		{
			textChanged();
		}

		private void textChanged()
		{
			// With empty text the Escape binding is removed, so the key can reach other bindings
			// instead of firing a cancel that has nothing to clear.
			if(getText().length() == 0)
				getInputMap(WHEN_FOCUSED).remove(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
			else
				getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancelAction"); //$NON-NLS-1$
		}
	}

	private class MouseHandler extends MouseAdapter
	{
		@Override
		public void mousePressed(MouseEvent e){
			// Zones from left to right: the text, then the search/cancel slot from icoX, then, if
			// a find menu is set, everything past the slot's width, which opens the menu below the
			// field.
			int icoX = getWidth() - getMargin().right;

			if (mFindMenu != null && e.getX() >= icoX + mSearchIcon.getIconWidth()) {
				mFindMenu.show(BG_TSearchField.this, 0, getHeight());
			} else if (e.getX() >= icoX) {
				// A click on the search icon of an empty field does nothing; only non-empty text
				// is cleared and reported.
				if (getText().length() > 0) {
					setText(new String());
					fireCancelActionPerformed();
				}
			}
		}

		@Override
		public void mouseEntered(MouseEvent e){
			updateRollover(e);
		}

		@Override
		public void mouseMoved(MouseEvent e){
			updateRollover(e);
		}

		@Override
		public void mouseExited(MouseEvent e){
			mSearchIconRollover = false;
			mFindMenuRollover = false;
			repaint();
		}

		private void updateRollover(MouseEvent e){
			boolean prevSearchIconRollover = mSearchIconRollover;
			boolean prevFindMenuRollover = mFindMenuRollover;

			int icoX = getWidth() - getMargin().right;

			if (mFindMenu != null && e.getX() >= icoX + mSearchIcon.getIconWidth()) {
				mFindMenuRollover = true;
				mSearchIconRollover = false;
			} else if (e.getX() >= icoX) {
				mSearchIconRollover = true;
				mFindMenuRollover = false;
			} else {
				mSearchIconRollover = false;
				mFindMenuRollover = false;
			}

			// The cursor is swapped and the field repainted only when a hover flag changes, not on
			// every mouse move.
			if (prevSearchIconRollover != mSearchIconRollover ||
				prevFindMenuRollover != mFindMenuRollover)
			{
				if (mSearchIconRollover || mFindMenuRollover){
					setCursor(Cursor.getDefaultCursor());
				} else {
					setCursor(mOriginalCursor);
				}
				repaint();
			}
		}
	}

	private class FocusHandler implements FocusListener
	{
		@Override
		public void focusGained(FocusEvent e)
		{
		}

		@Override
		public void focusLost(FocusEvent e)
		{
			// After a permanent focus loss, the caret returns to 0 so long text shows its start;
			// temporary losses, such as opening a popup, keep the caret. Any exception from
			// setCaretPosition is printed rather than passed on.
			if (!e.isTemporary())
				try
				{
					setCaretPosition(0);
				}
				catch (Exception exception)
				{
					exception.printStackTrace();
				}
		}
	}

	private class PropertyChangeHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			if("JComponent.sizeVariant".equals(evt.getPropertyName())) { //$NON-NLS-1$
				initializeButton();
			} else if ("JSearchField.buttonType".equals(evt.getPropertyName())) { //$NON-NLS-1$
				initializeButton();
			}
		}

		private void initializeButton() {
			Object value = getClientProperty("JSearchField.buttonType"); //$NON-NLS-1$
			// Removing the button type drops the button, so paintComponent falls back to normal
			// painting.
			if(value == null) {
				resetButton();
				return;
			}
			// An existing button is reused, so properties set for an earlier button type stay in
			// place.
			if(mButton == null) {
				mButton = new JButton();
				mButton.setHorizontalAlignment(SwingConstants.LEFT);
			}
			mButton.putClientProperty("JButton.buttonType", value); //$NON-NLS-1$
			if("segmentedTextured".equals(value)) //$NON-NLS-1$
				mButton.putClientProperty("JButton.segmentPosition", "only"); //$NON-NLS-1$ //$NON-NLS-2$
			else if("none".equals(value)) //$NON-NLS-1$
				mButton.setBorderPainted(false);
			mButton.putClientProperty("JComponent.sizeVariant", //$NON-NLS-1$
					getClientProperty("JComponent.sizeVariant")); //$NON-NLS-1$
		}

		private void resetButton() {
			mButton = null;
		}
	}
}
