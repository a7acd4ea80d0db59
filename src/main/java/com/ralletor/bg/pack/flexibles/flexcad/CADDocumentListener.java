/*
 * Callback that CADDocument.checkDocumentChanged invokes, passing the document it found changed.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

public interface CADDocumentListener
{
	public void documentChanged(CADDocument document);
}
