package com.ralletor.bg.pack.flexibles.flexcad;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JWindow;

/**
 * Utility Window - for objects which can be both floating windows of
 * independent size and position, or incorproated into a common jpanel
 */
public abstract class UtilityWindow extends JPanel{
	
	/**
	 * A new window is visible and placed at (50, 50) until setLocationOnScreen moves it.
	 */
	UtilityWindow(String aTitle) {
		iTitle = aTitle;
		iVisible = true;
		iLocation = new Point(50, 50);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// A click takes keyboard focus, which needs the setFocusable(true) call below.
				grabFocus();
			}
		});
		setFocusable(true);
	}
	
	public String getTitle() {
		return iTitle;
	}
	
	public boolean getVisible() {
		return iVisible;
	}
	
	@Override
	public void setVisible(boolean aVisible) {
		// When neither iCurrentWindow nor iCurrentContainer is set, only the flag is recorded.
		if(iVisible == aVisible)
			return;
		iVisible = aVisible;
		if(iCurrentWindow != null)
			iCurrentWindow.setVisible(aVisible);
		if(iCurrentContainer != null)
			iCurrentContainer.setVisible(aVisible);
		
	}

	public Container makeContainer(JFrame aParent) {
		return new UtilityWindowContainer(aParent, this);
	}
	
	@Override
	public Point getLocationOnScreen() {
		return iLocation;
	}
	
	public void setLocationOnScreen(int x, int y) {
		iLocation.x = x;
		iLocation.y = y;
	}
	
	public void detachFromContainer() {
		if(iCurrentContainer != null)
		{
			iCurrentContainer.getContentPane().remove(this);
			iCurrentContainer.pack();
		}
		iCurrentContainer = null;
	}

	/**
	 * Attaching to the current container is ignored. Otherwise the panel leaves any old container
	 * first, so that one is repacked without it.
	 */
	public void attachToContainer(UtilityWindowContainer atarget) {
		if(iCurrentContainer == atarget)
			return;
		detachFromContainer();
		atarget.getContentPane().add(BorderLayout.CENTER, this);
		atarget.pack();
		iCurrentContainer = atarget;
	}
	
	/* call whenever contents change that would affect preferred size of window */
	public void pack() {
		if(iCurrentContainer != null)
			iCurrentContainer.pack();
	}

	Point iLocation;
	boolean iVisible;
	String iTitle;
	UtilityWindowContainer iCurrentContainer;
	JWindow iCurrentWindow;
}
