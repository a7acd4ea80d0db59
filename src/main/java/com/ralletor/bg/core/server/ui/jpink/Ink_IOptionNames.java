package com.ralletor.bg.core.server.ui.jpink;

/**
 * Key under which the ink hash is kept in ticket parameters.
 */
public interface Ink_IOptionNames
{
	// ALLINKS is a hash of inknames with each a value of a hash of params (inknr, type, group, lineature etc)
	public static final String	sAllInks								= "ALLINKS";
}
