package com.ralletor.bg.core.server.ui.general;

/**
 * Interface for visitor classes of BG_TAbstractToken subclasses.
 */
public interface BG_ITokenVisitor {
	/**
	 * Visit the given token that starts at the given position and has the given length.
	 */
	public void visitToken (BG_TAbstractToken aToken, int aStartPos, int aLength);
}
