package com.dorviza.wf.editor2.model;

/**
 * A file or result a token carries, shown in a feedback list.
 */
public interface WFE_IOutput extends WFE_IElement
{
	/**
	 * @return the text the feedback list shows
	 */
	public String getName();
}
