/*
 * Empty implementation of both callbacks, so a listener can override only the one it needs.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

public class DocumentWindowListenerAdapter implements DocumentWindowListener {
	public void documentWindowSelected(DocumentWindow aDocumentWindow) {
	}
	public void documentWindowDeselected(DocumentWindow aDocumentWindow) {
	}
}
