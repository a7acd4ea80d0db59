package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

/**
 * Routes on the number of files that reach the route node, with numeric rules.
 */
public class WFR_TRouteNbrOfFilesAttribute extends WFR_TRouteAttribute
{
	public WFR_TRouteNbrOfFilesAttribute()
	{
		super();
		initAfterConstruction();
	}

	@Override
	public String getID()
	{
		return "BS_TNbrOfFilesRouter";
	}

	@Override
	public String getName()
	{
		return Loc.translate("route.att.nbroffiles");
	}

	@Override
	public WFR_TRouteRule getNewRule()
	{
		// File counts are compared with a numeric rule.
		return new WFR_TRouteNumericRule(this);
	}
}
