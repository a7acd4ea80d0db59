package com.ralletor.bg.core.server.ui.tgf;

public interface TGF_IOptions
{
	/**
	 * Sets (without check) the value for the option, with aKey, to aValue.
	 */
	public Object setOption(String aKey, Object aValue);

	/**
	 * Returns the option identified by aKey, or null if none.
	 */
	public Object getOption(String aKey);

	/**
	 * used for the public parameters
	 * 
	 * @return the model for the public parameters
	 * 
	 */
	public TGFS_TPublicParametersModel getPublicParametersModel();
	
	/**
     * Sets the value for the option, with aKey, to aValue, but only if the options currently doesn't holds a value for the aKey.
     * 
     * @return the current value, or the result of setOption() if there wasn't a value for the aKey
     */
    default Object setOptionIfAbsent(String aKey, Object aValue)
    {
        // Null counts as absent, so a key holding null is overwritten. The result is whatever
        // setOption returns, not necessarily aValue.
        Object result = getOption(aKey);
        if (result == null)
            result = setOption(aKey, aValue);
        
        return result;
    }
	
	
	
}
