package com.ralletor.bg.core.dgc.editor;

/** This interface identifies nodes that represent a text */
public interface ICPro_ITextNode {
	public String getText(); // returns the current text
	/**
	 * Returns the replaced text, so the caller can restore it.
	 */
	public String setText(String iText); // sets the current text, returns the previous text
}
