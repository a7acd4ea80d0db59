package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Used to represent an attribute that makes a routing decision based on the number of separations of the current job.
 */
public class WFR_TRouteNbrOfSeparationsAttribute extends WFR_TRouteAttribute
{
	/**
	 * false means each file is checked on its own. It is stored as "TRUE" or "FALSE" under
	 * "entirecollection".
	 */
	private boolean mEntireCollection = false;
	/**
	 * Constructor, calls initAfterConstruction.
	 */
	public WFR_TRouteNbrOfSeparationsAttribute()
	{
		super();
		initAfterConstruction();
	}
	/**
	 * Gets if the number of separations is checked for the entire collection or just for each single file.
	 * @return true if the entire collection is checked, false when only single files are checked individually.
	 */
	public boolean getEntireCollection()
	{
		return mEntireCollection;
	}
	/**
	 * Sets if the entire collection must be checked for the number of separations or if each file is checked individually.
	 * @param entireCollection set to true to check the entire collection for the number of separations.
	 */
	public void setEntireCollection(boolean entireCollection)
	{
		mEntireCollection = entireCollection;
	}
	/**
	 * Gets the ID of this attribute.
	 * @return BS_TNbrOfSeparationsRouter
	 */
	@Override
	public String getID()
	{
		return "BS_TNbrOfSeparationsRouter";
	}
	/**
	 * Gets a user displayable name for the attribute.
	 * @return the translated attribute name.
	 */
	@Override
	public String getName()
	{
		return Loc.translate("route.att.nbrofseps");
	}
	/**
	 * Gets a new WFR_TRouteRule object of the propper class for this attribute.
	 * @return WFR_TRouteNumericRule
	 */
	@Override
	public WFR_TRouteRule getNewRule()
	{
		// Separation counts use a numeric rule, which only matches values passed as Double.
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
		// Reset after super.fromXML so a missing "entirecollection" element means per-file
		// checking.
		mEntireCollection = false;
		Element child = filter.getChild("filter");
		if (child != null)
		{
			Element elem = child.getChild("entirecollection");
			// getTextNormalize trims surrounding whitespace; the comparison is still case
			// sensitive, so "true" is false.
			if (elem != null && elem.getTextNormalize().equals("TRUE"))
			{
				mEntireCollection = true;
			}
		}
	}
}
