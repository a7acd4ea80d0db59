/*
 * Rebuilds a window menu each time it opens. The menu lists minimize and zoom actions for the
 * active frame, then one check item for each visible frame, sorted by title. When no frame is
 * visible and a default frame is set, it offers an entry that shows that frame instead. The menu
 * listener does the rebuilding and decides whether the two actions are enabled, while the actions
 * and items look up their frame when they are triggered. Full screen is detected through the root
 * pane client property "fullScreen".
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * 
 * A Window menu which can be added to the main menu to control all open windows.<BR><BR>
 * Ein Window-Menu welches dem Hauptmenu der Anwendungen hinzugefuegt werden kann, um alle offenen Fenster zu kontrollieren.
 * 
 */
@SuppressWarnings("serial")
public class BG_TWindowMenu extends JMenu
{
	/**
	 * Stateless, so a single static instance is shared by all menus.
	 */
	private static final FrameComparator FRAME_COMPARATOR = new FrameComparator();
	
	private MinimizeWindowAction mMinimizeWindowAction; 
	private MaximizeWindowAction mMaximizeWindowAction;
	/**
	 * Stays null until setDefaultFrame is called; while it is null, no fallback entry is offered.
	 */
	private Frame mDefaultFrame;

	public BG_TWindowMenu()
	{
		setText(Loc.translate("applications.menu.WINDOW"));
				
		mMinimizeWindowAction = new MinimizeWindowAction(); 
		mMaximizeWindowAction = new MaximizeWindowAction();
			
		addMenuListener(new MenuHandler());
	}
	
	/**
	 * Sets the default frame for this menu. When no frame is visible, the menu offers an entry to show the default frame.
	 */
	public void setDefaultFrame(Frame frame)
	{
		mDefaultFrame = frame;
	}
	
	/**
	 * Locates the currently active frame.
	 * 
	 * @return the active frame
	 */
	private Frame getActiveFrame() 
	{
		// Returns the first frame that is both visible and active, or null when no frame has
		// focus; both actions check for null.
		for(Frame f : JFrame.getFrames())
		{
			if(f.isVisible() && f.isActive())
			{
				return f;
			}
		}
		return null;
	}
	
	private static class FrameComparator implements Comparator<Frame>
	{
		@Override
		public int compare(Frame first, Frame second)
		{
			final String t = first.getTitle();
			final String o = second.getTitle();
			return String.CASE_INSENSITIVE_ORDER.compare(t, o);
		}
	}
	
	private class MenuHandler implements MenuListener
	{
		@Override
		public void menuSelected(MenuEvent e)
		{
			// Entries are rebuilt on every open, so removeAll keeps items from earlier openings
			// from piling up.
			removeAll();
			add(mMinimizeWindowAction);
			add(mMaximizeWindowAction);
			
			boolean added = false;
			boolean selected = false;
			
			Frame[] frames = JFrame.getFrames();
			Arrays.sort(frames, FRAME_COMPARATOR);
			for(Frame f : frames)
			{
				if(f.isVisible())
				{
					// Adds only one separator, before the first visible frame, to split the
					// actions from the frame list.
					if(!added)
					{
						addSeparator();
					}
					
					add(new RevealWindowMenuItem(f));	
					added = true;
					
					if(f.isActive())
					{
						selected = true;	
					}
				}
			}
			
			// The default frame is offered only when no visible frame was found.
			if(!added && mDefaultFrame!=null) 
			{
				addSeparator();
				final RevealDefaultWindowAction action = new RevealDefaultWindowAction(mDefaultFrame);
				add(action);
			}
			
			// A missing property, or an active frame that is not a JFrame, counts as not full
			// screen.
			Boolean isFullScreen = false;
			final Frame activeFrame = getActiveFrame();
			if(activeFrame instanceof JFrame)
			{
				isFullScreen = (Boolean)(((JFrame)activeFrame).getRootPane().getClientProperty("fullScreen"));
				if(isFullScreen == null)
				{
					isFullScreen = Boolean.FALSE;
				}
			}
			
			// Both actions are enabled only when some listed frame is active and it is not full
			// screen; with two visible frames and neither active, selected stays false and both
			// are disabled.
			mMinimizeWindowAction.setEnabled(added && selected && !isFullScreen);
			mMaximizeWindowAction.setEnabled(added && selected && !isFullScreen);
		}

		@Override
		public void menuDeselected(MenuEvent e)
		{
			// Noop
		}

		@Override
		public void menuCanceled(MenuEvent e)
		{
			// Noop
		}
	}
	
	private class MinimizeWindowAction extends AbstractAction
	{
		public MinimizeWindowAction()
		{
			putValue(Action.NAME, Loc.translate("applications.action.MINIMIZE"));
			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			final Frame activeFrame = getActiveFrame();
			if(activeFrame != null)
			{
				activeFrame.setExtendedState(JFrame.ICONIFIED);
			}
		}
	}

	private class MaximizeWindowAction extends AbstractAction
	{
		public MaximizeWindowAction()
		{
			putValue(Action.NAME, Loc.translate("applications.action.ZOOM"));
			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			final Frame f = getActiveFrame();
			if(f != null)
			{
				// Toggles: NORMAL becomes MAXIMIZED_BOTH, and MAXIMIZED_BOTH becomes NORMAL; a
				// frame maximized only horizontally is not equal to MAXIMIZED_BOTH, so it is fully
				// maximized.
				if(f.getExtendedState() != Frame.MAXIMIZED_BOTH)
				{
					f.setExtendedState(Frame.MAXIMIZED_BOTH);
				}
				else
				{
					f.setExtendedState(Frame.NORMAL);
				}
			}
		}
	}

	private class RevealWindowMenuItem extends JCheckBoxMenuItem
	{
		private Frame mFrame;
		
		public RevealWindowMenuItem(Frame f)
		{
			mFrame = f;
			setText(f.getTitle());
			
			// Wenn Fenster aktiv ist
			if(f.isActive())
			{
				setSelected(true);
			}
			
			addActionListener(new ActionHandler());
		}
		
		private class ActionHandler implements ActionListener
		{
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				// An iconified frame is de-iconified, keeping its other state bits, before it is brought to front.
				final int state = mFrame.getExtendedState();
				if((state & JFrame.ICONIFIED) != 0)
				{
					// For example, ICONIFIED|MAXIMIZED_BOTH (7) becomes MAXIMIZED_BOTH (6), so the
					// frame comes back maximized.
					mFrame.setExtendedState(state & ~JFrame.ICONIFIED);
				}
				
				mFrame.toFront();
			}
		}
	}
	
	private class RevealDefaultWindowAction extends AbstractAction
	{
		private Frame mFrame;
		
		public RevealDefaultWindowAction(Frame f)
		{
			super(f.getTitle());
			mFrame = f;	
		}
		
		@Override
		public void actionPerformed(ActionEvent ae)
		{
			// Only makes the frame visible; it does not change its extended state.
			mFrame.setVisible(true);
		}
	}

}
