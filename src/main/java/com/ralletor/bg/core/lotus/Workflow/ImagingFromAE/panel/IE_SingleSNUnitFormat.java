/*
 * Unit format that formats only non-empty Strings and reads at most one smart name when parsing.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel;

import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;

import java.text.FieldPosition;
import java.text.ParsePosition;

public class IE_SingleSNUnitFormat extends SN_TUnitFormat {

	private static final long serialVersionUID = 1L;

	public IE_SingleSNUnitFormat(String aPatternIDFormat, String aUnit) {
		super(aPatternIDFormat, aUnit, null);
	}

	/**
	 * A non-String or an empty String gives back the buffer unchanged; only other Strings reach
	 * the parent format.
	 */
	@Override
	public StringBuffer format(Object aObject, StringBuffer aBuffer, FieldPosition aPosition) {
		StringBuffer retval = aBuffer;
		if (aObject instanceof String) {
			String objectStringRepresentation = ((String)aObject);
			if (!objectStringRepresentation.equalsIgnoreCase("")) {
				retval = super.format(aObject, aBuffer, aPosition);
			}
		}
		return retval;
	}

	/**
	 * When no smart names are found, the whole text is parsed as given.
	 */
	@Override
	public Object parseObject(String aString, ParsePosition aPosition) {
		String s = aString;
		String[] sn = SmartName.GetSmartNames(aString);
		if (sn != null && sn.length > 0) {
			s = sn[0]; //If smartname is used, just take first one in case there are more then one.
		}
		return super.parseObject(s, aPosition);
	}

}
