package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Used to represent an attribute that makes a routing decision based on the number of pages of a job.
 */
public class WFR_TRouteNbrOfPagesAttribute extends WFR_TRouteAttribute
{
	/**
	 * false means each file is checked on its own. It is written as "TRUE" or "FALSE".
	 */
	private boolean mEntireCollection = false;
	/**
	 * Constructor, calls initAfterConstruction.
	 */
	public WFR_TRouteNbrOfPagesAttribute()
	{
		super();
		initAfterConstruction();
	}
	/**
	 * Gets the ID of this attribute.
	 * @return "BS_TNbrOfPagesRouter"
	 */
	@Override
	public String getID()
	{
		return "BS_TNbrOfPagesRouter";
	}
	/**
	 * Gets if the number of pages should be checked for the entire collection or for each file separately.
	 * @return true of the entire collection is checked, false if each file is checked individually.
	 */
	public boolean getEntireCollection()
	{
		return mEntireCollection;
	}
	/**
	 * Sets if this attribute should check the entire collection's pages or a single file's pages.
	 * @param entire true to check the entire collection.
	 */
	public void setEntireCollection(boolean entire)
	{
		mEntireCollection = entire;
	}
	/**
	 * Gets a user displayable name for this attribute.
	 * @return the translated attribute name.
	 */
	@Override
	public String getName()
	{
		return Loc.translate("route.att.nbrofpages");
	}
	/**
	 * Gets a new WFR_TRouteRule object of the propper class for this attribute.
	 * @return WFR_TRouteNumericRule.
	 */
	@Override
	public WFR_TRouteRule getNewRule()
	{
		// Page counts are compared with a numeric rule, which only matches Double values.
		return new WFR_TRouteNumericRule(this);
	}
	/**
	 * Serializes the attribute and it's base members to the passed XML element.
	 * @param filter Element to receive the serialization
	 */
	@Override
	public Element toXML(Element filter)
	{
		filter = super.toXML(filter);

		Element elem = new Element("entirecollection");
		elem.setText(mEntireCollection? "TRUE" : "FALSE");
		filter.addContent(elem);

		return filter;
	}
	/**
	 * Deserializes the attribute and it's base members from the passed XML element.
	 * @param filter Element given by the client to get filter data from.
	 */
	@Override
	public void fromXML(Element filter) throws DataConversionException
	{
		super.fromXML(filter);
		// Reset after super.fromXML so a missing or unrecognised element means per-file checking.
		mEntireCollection = false;
		Element child = filter.getChild("filter");
		if (child != null)
		{
			Element elem = child.getChild("entirecollection");
			// getTextNormalize trims whitespace, so " TRUE " counts, but the text must be upper
			// case.
			if (elem != null && elem.getTextNormalize().equals("TRUE"))
			{
				mEntireCollection = true;
			}
		}
	}
}
