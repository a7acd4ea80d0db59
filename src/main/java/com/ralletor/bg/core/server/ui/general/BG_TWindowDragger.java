package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JFrame;

/**
 * 
 * Moves the window when its title-bar is dragged.<BR><BR>
 * Erleichtert das Verschieben eines Windows, wenn dessen Titelzeile verschoben wird.
 * 
 */
public class BG_TWindowDragger
{
	private Window mWindow;
	/**
	 * mDX and mDY are the press point's offset from the window's top-left corner on screen.
	 * Keeping it fixed makes the window follow the pointer without jumping. Example: press at
	 * (300,120) with the window at (250,100) gives (50,20), and dragging to (400,200) moves the
	 * window to (350,180).
	 */
	private int mDX, mDY;
	private boolean mDragAllowed = true;
	
	/**
	 * Constructor. Needs a window to move.
	 * 
	 * @param window The window object.
	 * @param title The title component.
	 * @see JFrame
	 */
	public BG_TWindowDragger(Window window, Component title)
	{
		mWindow = window;
		title.addMouseListener(createMouseListener());
		title.addMouseMotionListener(createMouseMotionListener());
	}
	
	/**
	 * Is dragging allowed? Dragging is only allowed, if it is not a full screen window.
	 */
	private boolean isDragAllowed()
	{
		// Only a JFrame can block dragging; any other Window can always be dragged.
		if(mWindow instanceof JFrame)
		{
			final Object fs = ((JFrame)mWindow).getRootPane().getClientProperty("fullScreen");
			if(Boolean.TRUE.equals(fs))
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Detects when the title has been clicked (and holds).
	 */
	private MouseListener createMouseListener()
	{
		return new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent me)
				{
					// Full-screen state is read once per press, so a change during a drag applies
					// only from the next press.
					mDragAllowed = isDragAllowed();				
					final Point p = me.getLocationOnScreen();			
					mDX = p.x - mWindow.getX();
					mDY = p.y - mWindow.getY();
				}			
			};
	}
	
	/**
	 * Detects when the title is being moved by mouse.
	 */
	private MouseMotionAdapter createMouseMotionListener()
	{
		return new MouseMotionAdapter()
		{
			@Override
			public void mouseDragged(MouseEvent me)
			{
				if(!mDragAllowed)
				{
					return;
				}
				
				if((me.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK)==0)
				{
					return;
				}
								
				final Point p = me.getLocationOnScreen();
				mWindow.setLocation(p.x-mDX, p.y-mDY);				
			}
		};
	}
	
}
