package com.dorviza.dfs.aeclient;

import java.util.Hashtable;
import java.util.Map;

/**
 * Several utilities to assist in mergequeue programming.
 * 
 */
public class MQ_TUtilities
{	
	/**
	 * Converts an image set to an image group by removing calculated fields
	 * (prefixed with "C-") and fields that do not belong in image groups
	 * such as MQ.
	 * 
	 * @param iImageSet The image set.
	 * 
	 * @return The image group for the given image set.
	 */
	public static Hashtable<String, Object> convertImageSetToGroup(Hashtable<String, Object> iImageSet)
	{
		// Sized to the input, which the result never exceeds.
		Hashtable<String, Object> result = new Hashtable<String, Object>(iImageSet.size());
		
		for (Map.Entry<String, Object> entry : iImageSet.entrySet())
		{
			// For example, {MQ=Q1, C-Count=3, Device=A} becomes {Device=A}.
			if (!entry.getKey().startsWith("C-"))
			{
				if (!"MQ".equals(entry.getKey()))
				{
					result.put(entry.getKey(), entry.getValue());
				}
			}
		}
		
		return result;
	}
}
