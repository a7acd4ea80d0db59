/*
 * Java side of a native view drawn into an OpenGLCanvas. Mouse, key-modifier, zoom and scroll
 * events go straight to native methods, drawing runs under Appearance.sAnimationLock, and the
 * active tool is exchanged as a raw pointer. After a tool change the Swing cursor is refreshed
 * from the native cursor id. redrawIfNeeded repaints only when the canvas's delegate is marked
 * dirty.
 */
package com.ralletor.bg.pack.flexibles.JNI;

public class View extends jniObject
{
    private OpenGLCanvas iCanvas;
	
    
	public View(OpenGLCanvas canvas)
	{
		iCanvas= canvas;
	}
	
	public void drawOpenGL(int width, int height)
	{
		synchronized (Appearance.sAnimationLock)
        {
		    nativeDrawOpenGL(width, height);
        }
	}
	
	/**
	 * Null clears the tool by passing 0; the cursor is updated afterwards so it matches the new
	 * tool.
	 */
	public void setActiveTool(Tool tool)
	{
    	if (tool != null)
    	{
    		setActiveToolPointer(tool.getPointer());
    	}
    	else
    	{
    		setActiveToolPointer(0);
    	}
		updateCursor();
	}
	
	
	/**
	 * Each call wraps the pointer in a new non-owning Tool, so compare tools by getPointer, not by
	 * object identity.
	 */
	public Tool getActiveTool()
	{
		long pointer = getActiveToolPointer();
		if (pointer != 0)
		{
			return new Tool(pointer, false);
		}
		
		return null;
	}
	
	native void nativeDrawOpenGL(int width, int height);
	
	public native boolean canZoomIn();
	public native boolean canZoomOut();
	public native void zoomIn();
	public native void zoomOut();
	public native void fullView();

	
	public native void modifierChanged(boolean anShiftDown, boolean anCmdDown, boolean anOptDown, boolean anCtrlDown);
	public native void mouseMoved(int aiPosX, int aiPosY, boolean anShiftDown, boolean anCmdDown, boolean anOptDown, boolean anCtrlDown);
	public native void mouseClicked(int aiPosX, int aiPosY, boolean anShiftDown, boolean anCmdDown, boolean anOptDown, boolean anCtrlDown);
	public native void mouseClickedEnd(int aiPosX, int aiPosY);
	public native void mouseDoubleClicked(int aiPosX, int aiPosY, boolean anShiftDown, boolean anCmdDown, boolean anOptDown, boolean anCtrlDown);
	public native void startMouseDrag(int aiDragStartPosX, int aiDragStartPosY, boolean anShiftDown, boolean anCmdDown, boolean anOptDown, boolean anCtrlDown);
	public native void mouseDrag(int aiPosX, int aiPosY, boolean anShiftDown, boolean anCmdDown, boolean anOptDown, boolean anCtrlDown);
	public native void endMouseDrag(int aiPosX, int aiPosY);
	public native void scroll(int aiAmount, int aiDirection);
	public native int getCursorID();
	public native int getAndResetErrorCode();
	private native void setActiveToolPointer(long pointer);
	private native long getActiveToolPointer();
    public native void setConstraintsVisibility(boolean isVisible);

    public void redrawIfNeeded()
    {
    	// display leads to the listener's display callback, which draws the canvas's frame.
    	if(isDirty(iCanvas.id))
    	{
        	iCanvas.display();
    	}
    }
    
    public void updateCursor()
    {
    	iCanvas.getCanvas().setCursor(Cursors.getCursor(getCursorID()));
    }
}
