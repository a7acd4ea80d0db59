/*
 * Route attribute offering enumeration rules over three page orientations: portrait, landscape and
 * square.
 */
package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import java.util.ArrayList;

public class WFR_TRoutePageOrientationAttribute extends WFR_TRouteAttribute
{
	ArrayList<String> mOrientations = new ArrayList<>(5);

	public WFR_TRoutePageOrientationAttribute()
	{
		mOrientations.add("portrait"); //$NON-NLS-1$
		mOrientations.add("landscape"); //$NON-NLS-1$
		mOrientations.add("square"); //$NON-NLS-1$
		initAfterConstruction();
	}

	@Override
	public String getID()
	{
		return "BS_TPageOrientationRouter"; //$NON-NLS-1$
	}

	@Override
	public String getName()
	{
		return Loc.translate("route.att.pageorientation"); //$NON-NLS-1$
	}

	@Override
	public WFR_TRouteRule getNewRule()
	{
		// Each call returns a new rule built on the shared orientation list, this attribute and
		// the "route.ori." prefix.
		return new WFR_TRouteEnumRule(mOrientations, this, "route.ori."); //$NON-NLS-1$
	}
}
