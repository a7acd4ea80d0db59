package com.dorviza.wf.route;

/**
 * Entry of the route manager's attribute list that only separates groups of attributes. Its ID is
 * "SEP"; the manager never makes it the active attribute and the attribute box draws it as a line.
 */
public class WFR_TRouteSeparator extends WFR_TRouteAttribute
{
	public WFR_TRouteSeparator()
	{
		super();
	}

	@Override
	public String getID()
	{
		return "SEP";
	}

	@Override
	public String getName()
	{
		return "";
	}

	/**
	 * A separator has no rules.
	 */
	@Override
	public WFR_TRouteRule getNewRule()
	{
		return null;
	}
}
