package com.ralletor.bg.core.server.ticket;

/**
 * The type of a public ticket parameter: a simple type, a list of item types,
 * a URL, an RPC-filled popup, a unit, an ink or layer selection, custom settings...
 * The implementations also pack themselves (BG_IPackable) and write themselves in
 * the human readable form (BG_IHumanReadable), so that a type travels with its
 * AT_TPublicParameter.
 */
public interface AT_ITypeInfo
{
	/**
	 * Returns the name of the type, a string that describes it.
	 * 
	 * @return The name of the type.
	 */
	public String getName();
}
