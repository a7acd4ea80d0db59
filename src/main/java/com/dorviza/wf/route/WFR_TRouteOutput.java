package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import org.jdom.Element;

/**
 * Class used to represent one possible output of the filter to decide the route a job will follow.
 */
public class WFR_TRouteOutput
{
	/**
	 * Enum defining the usage type of the output.
	 */
	public enum Type
	{
		/**
		 * Output is used as a valid route.
		 */
		OK,
		/**
		 * Warning output.
		 */
		WARNING,
		/**
		 * Output used when an error occurs processing the rule.
		 */
		ERROR
	};
	private String mID;
	private String mName;
	private Type mType;
	private WFR_TRouteAttribute mAttribute;
	/**
	 * Empty constructor, must set all fields before using rule/filter.
	 * Uses the OK output type.
	 * @param attribute Attribute owning this output.
	 */
	public WFR_TRouteOutput(WFR_TRouteAttribute attribute)
	{
		mType = Type.OK;
		mName = "";
		mID = "";
		mAttribute = attribute;
	}
	/**
	 * Constructor, sets all fields.
	 * @param name String User readable name.
	 * @param id String unique name used to match rules to outputs.
	 * @param type Type of the output, to indicate if it is used to match a filter or if there was an error when checking the filter.
	 * @param attribute Attribute owning this output.
	 */
	public WFR_TRouteOutput(String name, String id, Type type, WFR_TRouteAttribute attribute)
	{
		mType = type;
		mName = name;
		mID = id;
		mAttribute = attribute;
	}
	/**
	 * Gets the ID of this output.
	 * @return ID of the output.
	 */
	public String getID()
	{
		return mID;
	}
	/**
	 * Sets the ID of this output.
	 * @param id New output ID.
	 */
	public void setID(String id)
	{
		mID = id;
	}
	/**
	 * Gets the name used to identify this output to the application user.
	 * @return Output name.
	 */
	public String getName()
	{
		return mName;
	}
	/**
	 * Sets and merges names, making sure an output is either existing once for a predefined name or once for each unique name.
	 * @param name New name
	 * @return Output ID, which might be different from the current ID if an output with the given name already exists or a new output was added.
	 */
	public String setName(String name)
	{
		// Counts the rules routed to this output. That count decides whether the output can be
		// renamed or removed, or must stay for the other rules.
		int i,rules = mAttribute.getRulesCount();
		int count = 0;
		for (i = 0; i < rules; i ++)
		{
			if (mAttribute.getRule(i).getOutputID().equals(mID))
				count ++;
		}
		// No output has the new name: with more than one user, a new output is added and only the
		// caller moves to it; otherwise this output is renamed in place.
		WFR_TRouteOutput destOutput = mAttribute.getOutputWithName(name);
		if (destOutput == null)
		{
			if (count > 1)
			{
				return mAttribute.addOutput(name);
			}
			else
				mName = name;
		}
		else
		{
			// The name already exists: the callers merge into that output. This one is dropped
			// when nobody else uses it, but "Error" is never removed.
			if (count <= 1 && !mID.equals("Error"))
				mAttribute.removeOutput(mID);
			// The caller must switch its rule to the returned ID.
			return destOutput.mID;
		}
		return mID;
	}
	/**
	 * Gets the output usage.
	 * @return Type of usage.
	 */
	public Type getType()
	{
		return mType;
	}
	/**
	 * Sets the usage type of the existing output.
	 * @param type New type.
	 */
	public void setType(Type type)
	{
		mType = type;
	}
	/**
	 * Returns the number of rules that route to this output.
	 * @return count of rules that route to this ID.
	 */
	public int getUsageCount()
	{
		// Same count as in setName; 0 means no rule routes here.
		int i, rules = mAttribute.getRulesCount();
		int count = 0;
		for (i = 0; i < rules; i ++)
		{
			if (mAttribute.getRule(i).getOutputID().equals(mID))
				count ++;
		}
		return count;
	}
	/**
	 * Serializes the output's name, ID and type to an XML element.
	 * @return Saved data.
	 */
	public Element toXML()
	{
		Element output = new Element("output");
		Element elem = new Element("name");
		elem.setText(mName);
		output.addContent(elem);

		elem = new Element("id");
		elem.setText(mID);
		output.addContent(elem);

		elem = new Element("type");
		elem.setText(mType.name());
		output.addContent(elem);
		return output;
	}
	/**
	 * Retrieves all data from the passed xml element and sets it to it's ID/Name/Type fields.
	 * @param output Element containing previously saved data.
	 */
	public void fromXML(Element output)
	{
		// Defaults: name "Match", ID equal to the name, type OK.
		mName = "Match";
		Element elem = output.getChild("name");
		if (elem != null)
			mName = elem.getTextNormalize();

		// Without an "id" element, the output is identified by its name.
		mID = mName;
		elem = output.getChild("id");
		if (elem != null)
			mID = elem.getTextNormalize();

		mType = Type.OK;
		elem = output.getChild("type");
		if (elem != null)
		{
			try
			{
				// An unknown type text leaves the type at OK.
				mType = Type.valueOf(elem.getTextNormalize());
			}
			catch (Exception e)
			{
			}
		}
	}
	/**
	 * Static function to create an error output with ID "Error" and a translated name.
	 * @param attribute Attribute owning the output.
	 * @return WFR_TRouteOutput of type ERROR.
	 */
	public static WFR_TRouteOutput getErrorOutput(WFR_TRouteAttribute attribute)
	{
		// "Error" is the fixed ID rules fall back to, and setName never removes it.
		String id = "Error";
		String name = Loc.translate("route.outputs.error");

		return new WFR_TRouteOutput(name, id, Type.ERROR, attribute);
	}
}
