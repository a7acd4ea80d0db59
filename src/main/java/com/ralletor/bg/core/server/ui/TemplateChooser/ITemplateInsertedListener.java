package com.ralletor.bg.core.server.ui.TemplateChooser;

/**
 * The listener interface for being notified when a template has been inserted.
 */
public interface ITemplateInsertedListener{
	
	/**
	 * Notifies the listener that a template was inserted.
	 * @param template the template that was inserted
	 */
	void TemplateInserted(Template template) throws Exception;
	
}
