/*
 * Route attribute for milestones. Rules built from it are enumeration rules over the two states
 * "set" and "notset", and the attribute also carries a milestone name that is saved and restored
 * with it. toXML appends a milestone element to whatever the base returns. fromXML reads that
 * element back from the filter child of the given parent, resetting the name to empty when it is
 * absent.
 */
package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import java.util.ArrayList;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class WFR_TRouteMilestoneAttribute extends WFR_TRouteAttribute
{
	ArrayList<String> mMilestoneStates;
	private String mMilestone = new String();

	public WFR_TRouteMilestoneAttribute()
	{
		mMilestoneStates = new ArrayList<>(4);
		mMilestoneStates.add("set"); //$NON-NLS-1$
		mMilestoneStates.add("notset"); //$NON-NLS-1$
		// Called only after the state list is filled, so anything it triggers sees both states.
		initAfterConstruction();
	}

	public String getMilestone()
	{
		return mMilestone;
	}

	public void setMilestone(String aMilestone)
	{
		this.mMilestone = aMilestone;
	}

	@Override
	public String getID()
	{
		return "BS_TMilestoneRouter"; //$NON-NLS-1$
	}

	@Override
	public String getName()
	{
		return Loc.translate("route.att.milestone"); //$NON-NLS-1$
	}

	@Override
	public WFR_TRouteRule getNewRule()
	{
		return new WFR_TRouteEnumRule(mMilestoneStates, this, "route.ms."); //$NON-NLS-1$
	}

	@Override
	public Element toXML(Element aParent)
	{
		Element lElement = super.toXML(aParent);
		Element lMilestone = new Element("milestone"); //$NON-NLS-1$
		lMilestone.setText(mMilestone);
		lElement.addContent(lMilestone);
		return lElement;
	}

	@Override
	public void fromXML(Element aParent) throws DataConversionException
	{
		super.fromXML(aParent);
		mMilestone = new String();
		Element lFilter = aParent.getChild("filter"); //$NON-NLS-1$
		if (lFilter != null)
		{
			Element lMilestone = lFilter.getChild("milestone"); //$NON-NLS-1$
			if (lMilestone != null)
				mMilestone = lMilestone.getText();
		}
	}
}
