/*
 * A static helper that encodes a user-defined smart name with T_TName.Encode after checking it
 * with isAllowed, throwing IllegalArgumentException when the check fails. The private constructor
 * blocks instances.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.templatenames.T_TName;

public class PL_TSNStringUtils
{

	public static String encode(String value)
	{
		if (!isAllowed(value))
		{
			throw new IllegalArgumentException("The user defined smartname contains characters that are not allowed");
		}
		return T_TName.Encode(value);
	}
	
	public static boolean isAllowed(String value)
	{
		// At this moment, we allow any character.
		return true;
	}
	
	private PL_TSNStringUtils() {}
}
