/*
 * Callback pair fired when a document window becomes or stops being the active window.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

public interface DocumentWindowListener {
	public void documentWindowSelected(DocumentWindow aDocumentWindow);
	public void documentWindowDeselected(DocumentWindow aDocumentWindow);
}
