package com.ralletor.bg.core.server.bgmware;

/* Purpose : Transformer interface to transform objects into/from a data 'familiy' 
			 specific to the bgmware */

public interface BGM_ITransformer
{
	/**
	 * May throw any exception, and callers must handle failed conversions.
	 */
	public Object transform(Object toTransform) throws Exception;
}
