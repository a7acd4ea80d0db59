/*
 * Carries an untranslated message key with optional parameters so the text can be translated later
 * through Loc. getMessage returns the raw key, and getLocalizedErrorMessage returns the translated
 * text with the parameters filled in.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.Utils;

import com.ralletor.bg.core.server.Localization.Loc;

public class ImagingException extends Exception
{

	private static final long serialVersionUID = 1L;
	private String iMessage = null;
	private Object[] iParameters = null;

	public ImagingException(String message)
	{
		super(message);
		iMessage = message;
	}

	public ImagingException(String message, String parameter)
	{
		// The single parameter is wrapped in a one-element array, so containsParameters reports
		// true even when that parameter is null.
		this(message, new Object[]{parameter});
	}
	public ImagingException(String message, Object[] parameters)
	{
		this(message);
		iParameters = parameters;
	}

	public boolean containsParameters(){
		return (iParameters != null);
	}
	@Override
	public String getMessage(){
		return iMessage;
	}

	public Object[] getParameters(){
		return iParameters;
	}

	/**
	 * Translate this Exception's message
	 * @return the translated message, filled in with the parameters if there are any
	 */
	public String getLocalizedErrorMessage()
	{
		if(containsParameters()){
			return Loc.translate(iMessage, iParameters);
		}
		else{
			return Loc.translate(iMessage);
		}
	}
}
