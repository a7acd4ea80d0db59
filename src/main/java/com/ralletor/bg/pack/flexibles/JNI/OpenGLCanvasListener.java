/*
 * Drives an OpenGLCanvas's drawing from JOGL callbacks: init resets both matrices, reshape resizes
 * the viewport, and display draws the frame.
 */
package com.ralletor.bg.pack.flexibles.JNI;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLEventListener;

/**
 * Forwards the GL events of an OpenGLCanvas to its drawing code
 */
class OpenGLCanvasListener implements GLEventListener
{
	private OpenGLCanvas iCanvas;

	
	
	public OpenGLCanvasListener(OpenGLCanvas theCanvas) {
		iCanvas= theCanvas;
	}

	
	public void display(GLAutoDrawable drawable)
	{
	    // Holding the animation lock keeps MeshAnimator changes out of the frame. The context is
	    // made current before the texture context begins, so the native drawing targets this
	    // drawable.
	    synchronized (Appearance.sAnimationLock)
        {
            GLContext theContext= drawable.getContext();
            theContext.makeCurrent();
            iCanvas.iTextureContext.begin();
            iCanvas.drawOpenGL();
            iCanvas.iTextureContext.end();
        }
	}

	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height)
	{
		GL gl = drawable.getGL();
		// The viewport always starts at 0,0 and covers the whole new size; x and y are not used.
		gl.glViewport(0,0,width,height);
	}

	public void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged)
	{
	}

	public void init(GLAutoDrawable drawable)
	{
		GL gl = drawable.getGL();
		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glLoadIdentity();

	}

}
