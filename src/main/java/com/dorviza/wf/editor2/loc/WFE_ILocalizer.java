package com.dorviza.wf.editor2.loc;

/**
 * Translates the texts of the workflow editor. The application sets one with
 * WFE_TWorkflowHandler.setLocalizer.
 */
public interface WFE_ILocalizer
{
	public String translate(String key);

	public String translate(String key, Object... params);
}
