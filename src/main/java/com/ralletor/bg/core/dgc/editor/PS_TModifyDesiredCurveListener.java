package com.ralletor.bg.core.dgc.editor;

import java.util.EventListener;

/**
 * The listener used to listen to a model that is a model to a EditCurveModel
 */
public interface PS_TModifyDesiredCurveListener extends EventListener
{
	/*******************************************************************************
	 * optionChange()
	 *******************************************************************************/
	/**
	 * The thing that happened that woke the listener up
	 */
	public abstract void optionChange(String pOption, Object pValue);

}
