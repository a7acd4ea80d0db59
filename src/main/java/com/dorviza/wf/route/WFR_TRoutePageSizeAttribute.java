package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Used to represent an attribute that makes a routing decision based on the page size.
 */
public class WFR_TRoutePageSizeAttribute extends WFR_TRouteAttribute
{
	public enum PageBoxType
	{
		MEDIABOX,
		TRIMBOX
	};
	/**
	 * TRIMBOX is the default, and is also used when loading finds no value or an invalid one.
	 */
	private PageBoxType mPageBoxType = PageBoxType.TRIMBOX;		//	Pagebox that will be used to compare the size.
	/**
	 * Constructor that calls initAfterConstruction.
	 */
	public WFR_TRoutePageSizeAttribute()
	{
		super();
		initAfterConstruction();
	}
	/**
	 * Gets what pagebox will be used to calculate the size that rules will compare with.
	 * @return PageBoxType of the pagebox.
	 */
	public PageBoxType getPageBoxType()
	{
		return mPageBoxType;
	}
	/**
	 * Sets the new pagebox to use to do checkings.
	 * @param pageBoxType PageBox type.
	 */
	public void setPageBoxType(PageBoxType pageBoxType)
	{
		mPageBoxType = pageBoxType;
	}
	/**
	 * Gets the ID of this attribute.
	 * @return BS_TPageSizeRouter
	 */
	@Override
	public String getID()
	{
		return "BS_TPageSizeRouter";
	}
	/**
	 * Gets a user displayable name for the attribute.
	 * @return the translated attribute name.
	 */
	@Override
	public String getName()
	{
		return Loc.translate("route.att.pagesize");
	}
	/**
	 * Gets a new WFR_TRouteRule object of the propper class for this attribute.
	 * @return WFR_TRouteDimensionRule
	 */
	@Override
	public WFR_TRouteRule getNewRule()
	{
		return new WFR_TRouteDimensionRule(this);
	}
	/**
	 * Serializes the attribute and it's base members to the passed XML element.
	 * @param filter Element to receive the serialization
	 */
	@Override
	public Element toXML(Element filter)
	{
		filter = super.toXML(filter);

		Element elem = new Element("pageboxtype");
		// The enum's constant name is written, which valueOf reads back in fromXML.
		elem.setText(mPageBoxType.toString());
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
		// Reset after super.fromXML so a missing "pageboxtype" element gives TRIMBOX.
		mPageBoxType = PageBoxType.TRIMBOX;
		Element child = filter.getChild("filter");
		if (child != null)
		{
			child = child.getChild("pageboxtype");
			if (child != null)
			{
				try
				{
					// getText is not trimmed, so whitespace or lower case makes the value invalid.
					// TRIMBOX is then kept.
					mPageBoxType = PageBoxType.valueOf(child.getText());
				}
				catch (IllegalArgumentException e)
				{
					System.out.println("PageBoxType invalid.");
				}
			}
		}
	}
}
