package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A menu that can hold more items than fit on the screen, e.g. one item per smart name of a
 * category. At most getMaximumRowCount items are shown at a time, between an up and a down arrow
 * item; resting the mouse on an arrow, or turning the mouse wheel, scrolls the items. With fewer
 * items it looks like a plain menu.
 * <p>
 * Items are added with add(JMenuItem), add(Action), add(Component) or addSeparator (and removed
 * with remove or removeAll); the menu keeps them itself and puts the visible ones in its popup.
 */
public class BG_TScrollMenu extends JMenu
{
	private static final long serialVersionUID = 1L;

	private List<Component> mItems = new ArrayList<Component>();
	private int mFirstVisible = 0;
	private int mMaximumRowCount = 20;
	private JMenuItem mUpItem;
	private JMenuItem mDownItem;
	private boolean mRebuilding = false;

	public BG_TScrollMenu()
	{
		this("");
	}

	public BG_TScrollMenu(String aText)
	{
		super(aText);
		mUpItem = new ArrowItem(-1);
		mDownItem = new ArrowItem(1);
		JPopupMenu popup = getPopupMenu();
		popup.addPopupMenuListener(new PopupHandler());
		popup.addMouseWheelListener(new MouseWheelHandler());
	}

	public int getMaximumRowCount()
	{
		return mMaximumRowCount;
	}

	public void setMaximumRowCount(int aRowCount)
	{
		mMaximumRowCount = Math.max(1, aRowCount);
		rebuild();
	}

	@Override
	public JMenuItem add(JMenuItem aItem)
	{
		mItems.add(aItem);
		rebuild();
		return aItem;
	}

	@Override
	public Component add(Component aComponent)
	{
		mItems.add(aComponent);
		rebuild();
		return aComponent;
	}

	@Override
	public void addSeparator()
	{
		add(new JPopupMenu.Separator());
	}

	@Override
	public void remove(JMenuItem aItem)
	{
		mItems.remove(aItem);
		rebuild();
	}

	@Override
	public void removeAll()
	{
		mItems.clear();
		mFirstVisible = 0;
		rebuild();
	}

	@Override
	public int getItemCount()
	{
		return mItems.size();
	}

	@Override
	public JMenuItem getItem(int aIndex)
	{
		Component item = mItems.get(aIndex);
		return (item instanceof JMenuItem) ? (JMenuItem) item : null;
	}

	/**
	 * Puts the visible window of items into the popup.
	 */
	private void rebuild()
	{
		if (mRebuilding)
		{
			return;
		}
		mRebuilding = true;
		try
		{
			JPopupMenu popup = getPopupMenu();
			popup.removeAll();
			int count = mItems.size();
			if (count <= mMaximumRowCount)
			{
				mFirstVisible = 0;
				for (Component item : mItems)
				{
					popup.add(item);
				}
			}
			else
			{
				mFirstVisible = Math.max(0, Math.min(mFirstVisible, count - mMaximumRowCount));
				mUpItem.setEnabled(mFirstVisible > 0);
				mDownItem.setEnabled(mFirstVisible + mMaximumRowCount < count);
				popup.add(mUpItem);
				for (int i = mFirstVisible; i < mFirstVisible + mMaximumRowCount; i++)
				{
					popup.add(mItems.get(i));
				}
				popup.add(mDownItem);
			}
			if (popup.isVisible())
			{
				popup.pack();
				popup.revalidate();
				popup.repaint();
			}
		}
		finally
		{
			mRebuilding = false;
		}
	}

	private void scroll(int aDelta)
	{
		int old = mFirstVisible;
		mFirstVisible = Math.max(0, Math.min(mFirstVisible + aDelta, mItems.size() - mMaximumRowCount));
		if (old != mFirstVisible)
		{
			rebuild();
		}
	}

	/**
	 * Up or down arrow: scrolls one item per timer tick while the mouse rests on it.
	 */
	private class ArrowItem extends JMenuItem implements ChangeListener, ActionListener
	{
		private static final long serialVersionUID = 1L;

		private final int mDirection;
		private final Timer mTimer;

		ArrowItem(int aDirection)
		{
			super(aDirection < 0 ? "\u25B2" : "\u25BC");
			mDirection = aDirection;
			setHorizontalAlignment(CENTER);
			Icon icon = UIManager.getIcon(aDirection < 0 ? "Table.ascendingSortIcon" : "Table.descendingSortIcon");
			if (icon != null)
			{
				setText(null);
				setIcon(icon);
			}
			mTimer = new Timer(100, this);
			getModel().addChangeListener(this);
		}

		@Override
		public void stateChanged(ChangeEvent aEvent)
		{
			if (getModel().isArmed() && isEnabled())
			{
				if (!mTimer.isRunning())
				{
					mTimer.start();
				}
			}
			else
			{
				mTimer.stop();
			}
		}

		@Override
		public void actionPerformed(ActionEvent aEvent)
		{
			scroll(mDirection);
			if (!isEnabled())
			{
				mTimer.stop();
			}
		}

		/**
		 * Clicking an arrow scrolls and leaves the menu open.
		 */
		@Override
		protected void fireActionPerformed(ActionEvent aEvent)
		{
			scroll(mDirection);
		}

		@Override
		public void menuSelectionChanged(boolean aIsIncluded)
		{
			super.menuSelectionChanged(aIsIncluded);
			if (!aIsIncluded)
			{
				mTimer.stop();
			}
		}
	}

	private class PopupHandler implements PopupMenuListener
	{
		@Override
		public void popupMenuWillBecomeVisible(PopupMenuEvent aEvent)
		{
			mFirstVisible = 0;
			rebuild();
		}

		@Override
		public void popupMenuWillBecomeInvisible(PopupMenuEvent aEvent)
		{
		}

		@Override
		public void popupMenuCanceled(PopupMenuEvent aEvent)
		{
		}
	}

	private class MouseWheelHandler implements MouseWheelListener
	{
		@Override
		public void mouseWheelMoved(MouseWheelEvent aEvent)
		{
			if (mItems.size() > mMaximumRowCount)
			{
				scroll(aEvent.getWheelRotation() < 0 ? -1 : 1);
				aEvent.consume();
			}
		}
	}
}
