/*
 * Exactly one of the two GL fields is set in the constructor, and getCanvas, addGLEventListener
 * and display each dispatch on whether iGLCanvas is null. The constructor also attaches an
 * OpenGLCanvasListener, which calls drawOpenGL between begin and end of this canvas's
 * TextureContext.
 */
package com.ralletor.bg.pack.flexibles.JNI;

import java.awt.Component;

import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLJPanel;

/**
 * Common interface over a GLCanvas (on Mac OS X) or a GLJPanel (elsewhere)
 */
public class OpenGLCanvas {
	
	
	GLCanvas iGLCanvas;
	GLJPanel iGLJPanel;
	TextureContext iTextureContext;
	
	public OpenGLCanvas() {
		String osName= System.getProperty("os.name");
		if(osName.toLowerCase().startsWith("mac os x")){
			iGLCanvas= new GLCanvas();
		} else {
			
			iGLJPanel= new GLJPanel();		
		}
		
		addGLEventListener(new OpenGLCanvasListener(this));
		
		id= new Delegate();
		iTextureContext= new TextureContext(true);
		
	}
	
	public void drawOpenGL() {
		// to be overloaded
	}
	
	public Component getCanvas() {
		Component theComp;
		if(iGLCanvas!=null) {
			theComp= iGLCanvas;
		} else {
			theComp= iGLJPanel;
		}
		return theComp;
	}
	
	private void addGLEventListener(GLEventListener glele) {
		if(iGLCanvas!=null) {
			iGLCanvas.addGLEventListener(glele);
		} else {
			iGLJPanel.addGLEventListener(glele);
		}
	}
	
	
	public void display() {
		if(iGLCanvas!=null) {
			iGLCanvas.display();
		} else {
			iGLJPanel.display();
		}
	}
	
	/**
	 * Delegate whose native dirty state View.redrawIfNeeded checks to decide whether to call
	 * display.
	 */
	public Delegate id;		
	
}
