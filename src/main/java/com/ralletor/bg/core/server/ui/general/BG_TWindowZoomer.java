package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Objects;

import javax.swing.JFrame;

/**
 * 
 * Maximize the window when its title-bar is double clicked.<BR><BR>
 * Maximiert das Fenster, wenn die Titelzeile doppelt geklickt wird.
 * 
 */
public class BG_TWindowZoomer
{
	private JFrame mWindow;
	
	/**
	 * Constructor. Needs a jFrame to zoom.
	 * 
	 * @param window The window object.
	 * @param title The title component.
	 */
	public BG_TWindowZoomer(JFrame window, Component title)
	{
		// Fails at construction on a null frame rather than at the first click.
		mWindow = Objects.requireNonNull(window);
		title.addMouseListener(createMouseListener());
	}
	
	private boolean isZoomAllowed()
	{
		// Zoom is blocked only when "fullScreen" is exactly Boolean.TRUE; a missing or other value
		// allows it.
		final Object fs = mWindow.getRootPane().getClientProperty("fullScreen");
		if(Boolean.TRUE.equals(fs))
		{
			return false;
		}
		return true;
	}
	
	private void zoom()
	{
		// Toggles: anything short of MAXIMIZED_BOTH maximizes, otherwise the frame returns to
		// NORMAL.
		if(mWindow.getExtendedState() != Frame.MAXIMIZED_BOTH)
		{
			mWindow.setExtendedState(Frame.MAXIMIZED_BOTH); 
		}
		else
		{
			mWindow.setExtendedState(Frame.NORMAL);
		}
	}
	
	private MouseListener createMouseListener()
	{
		MouseListener l = new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Only a left-button click with a count of exactly 2 zooms; single and triple
				// clicks do nothing.
				if( (e.getButton() == MouseEvent.BUTTON1) &&
					(e.getClickCount() == 2) && 
					(isZoomAllowed())   )
				{
					zoom();
				}
			}
		};
		
		return l;
	}
	
}
