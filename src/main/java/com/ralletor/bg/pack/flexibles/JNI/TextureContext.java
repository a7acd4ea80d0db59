/*
 * Owns a native texture context from getNewTextureContext, which is freed on finalization; begin
 * and end bracket each frame in the canvas listener.
 */
package com.ralletor.bg.pack.flexibles.JNI;

public class TextureContext extends jniObject
{
	public TextureContext(boolean force)
	{
		setPointer(getNewTextureContext(force), true);
	}
	
	public native void begin();
	
	public native void end();
	
	static native long getNewTextureContext(boolean force);
}
