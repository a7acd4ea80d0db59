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
 * Implements platform specific window dragging.
 */
public class BG_TWindowDragger {

	private Window mWindow;
	private int mDX;
	private int mDY;
	private boolean mDragAllowed = true;

	/**
	 * Creates a new dragger for the given window.
	 *
	 * @param pWindow The window to be dragged.
	 * @param pCatcher The component that listens for mouse events, and invokes window dragging.
	 */
	public BG_TWindowDragger(Window pWindow, Component pCatcher) {
		mWindow = pWindow;
		pCatcher.addMouseListener(createMouseListener());
		pCatcher.addMouseMotionListener(createMouseMotionListener());
	}
	
	private boolean isDragAllowed() {
		if (mWindow instanceof JFrame) {
			// Only a JFrame whose root pane has "fullScreen" set to TRUE blocks dragging.
			Boolean fullScreen = (Boolean) ((JFrame) mWindow).getRootPane().getClientProperty("fullScreen");
			if (Boolean.TRUE.equals(fullScreen)) {
				return false;
			}
		}
		return true;
	}
	
	private MouseListener createMouseListener() {
		return new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent pE) {
				// The full-screen state is read once per press and not checked again during the
				// drag.
				mDragAllowed = isDragAllowed();
				Point pt = pE.getLocationOnScreen();
				// This is the press point's offset from the window's top-left, in screen
				// coordinates, so it holds while the window moves. For a press at (300,120) on a
				// window at (250,100), the offset is (50,20); dragging to (400,200) moves the
				// window to (350,180).
				mDX = pt.x - mWindow.getX();
				mDY = pt.y - mWindow.getY();
			}
		};
	}

	private MouseMotionAdapter createMouseMotionListener() {
		return new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent pE) {
				if (!mDragAllowed) return;

				Point pt = pE.getLocationOnScreen();
				mWindow.setLocation(pt.x - mDX, pt.y - mDY);
			}
		};
	}

}
