package com.ralletor.bg.core.server.ui.tgc;

/**
 * An object that produces an example-text based on the currently selected options.<br>
 * (example-text helps when creating a file-naming template)
 */
public interface TGC_IExampleTextProvider 
{
	/**
	 * Get the example text.
	 * Path separators are allowed. Ideally a UNIX file path is used (with forward slashes).
	 * @return the example text
	 */
	public String getExampleText();
	
	/**
	 * Determine whether or not the example is supposed to be a multi-line example.
	 * @return TRUE if multi-line
	 */
	public boolean isMultilineExample();
}
