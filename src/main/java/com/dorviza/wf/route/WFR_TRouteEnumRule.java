package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;

import java.util.ArrayList;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class WFR_TRouteEnumRule extends WFR_TRouteRule 
{
	public enum Operators {
		RE_IS,
		RE_IS_NOT
	};	
	private String 	mLocString;
	private ArrayList<String> mEnums;


	private Operators 	mOperator;
	private String 			mValue;

	/**
	 * Construct an enum-rule invoked by a concrete attribute itself (like WFR_TRouteFileTypeAttribute)
	 * @param inEnums Possible values; the first one becomes the initial value
	 * @param inComplex Owning attribute
	 * @param inLocString Localization prefix for the values, or null
	 */
	public WFR_TRouteEnumRule(ArrayList<String> inEnums, WFR_TRouteAttribute inComplex, String inLocString)
	{
		super(inComplex);

		mLocString = inLocString; 
		mEnums = inEnums;
		mOperator = Operators.RE_IS;
		// An empty list gives "" as the initial value.
		mValue = mEnums.size()>0 ? mEnums.get(0) : ""; 

		initAfterConstruction();
	}
	
	/**
	 * Construct an enum-rule without its own enum list, forcing the usage of an inValue parameter
	 * @param inComplex Owning attribute, which supplies the possible values
	 * @param inLocString Localization prefix for the values, or null
	 * @param inValue Initial value
	 */
	public WFR_TRouteEnumRule(WFR_TRouteAttribute inComplex, String inLocString, String inValue) 
	{
		super(inComplex);

		mLocString = inLocString;
		mOperator = Operators.RE_IS;
		mValue = inValue;
		
		initAfterConstruction();
	}
	
	public String getLocString() { return mLocString; }
	public ArrayList<String> getEnums() { 
		// Without its own list, the possible values come from the owning attribute, which may
		// return null.
		return  mEnums != null ? mEnums : mAttribute.getEnums();
	}
	
	public void setOperator(Operators inOperator) { mOperator = inOperator; }
	public Operators getOperator() { return mOperator; }
	
	public void setValue(String inValue) { mValue = inValue;}
	public String getValue() {return mValue; }
	
	public String getDefaultOutputName()
	{
		String name;
		
		String translated_value;
		
		if (mLocString == null) {
			translated_value = mValue;
		} else {
			// The key is the prefix plus the value: "filetype." and "PDF" give "filetype.PDF".
			translated_value = Loc.translate( mLocString.concat(mValue) );
		}
		
		switch (mOperator)
		{
		case RE_IS:
			name = translated_value; break;
		case RE_IS_NOT:
			// The translated text is a format pattern that takes the value as its only argument.
			name = String.format(Loc.translate("route.outputs.not"), translated_value ); break;
		default:
			name = super.getDefaultOutputName();
		}
		
		return name;
	}
	
	public Element toXML(Element inParent)
	{
		Element e = new Element("enumrule");
		
		Element child = new Element("op");
		child.setText(mOperator.name());
		e.addContent(child);
		
		child = new Element("value");
		child.setText(mValue);
		e.addContent(child);
		
		return super.toXML(e);
	}
	
	public void fromXML(Element e) throws DataConversionException
	{
		super.fromXML(e);
		
		mOperator = Operators.RE_IS;
		Element child = e.getChild("op");
		if (child!=null) 
			mOperator = Operators.valueOf(child.getTextNormalize());
		
		// A missing value element reads as an empty string, not null.
		mValue = "";
		child = e.getChild("value");
		if (child!=null) 
			mValue = child.getText();
	}
	
	public boolean valueComplies(Object inValue)
	{
		String valueStr;
		try
		{
			// A null inValue passes the cast; RE_IS then matches only a null mValue, and RE_IS_NOT
			// only a non-null one.
			valueStr = (String)inValue;
		}
		catch(ClassCastException e)
		{
			return false; //wrong (non reconcilable) type of inValue
		}
		
		switch (mOperator)
		{		
			case RE_IS:
				return valueStr != null ? valueStr.equals(mValue) : mValue == null;

			case RE_IS_NOT:
				return valueStr != null ? !valueStr.equals(mValue) : mValue != null;
		
			default:break;
		}

		return false;
	}
}
