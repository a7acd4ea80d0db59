/*
 * Chooses a display icon for a public parameter from the type information it carries. Several type
 * infos give the preset icon, and a single simple type gives a toggle, numeric or text icon by its
 * kind. Any other single type info falls back to the text icon. The prototype image is that text
 * icon, created once and shared.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.BG_IImager;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import javax.swing.ImageIcon;

class TGFS_TPublicParameterImager implements BG_IImager
{
	private static final ImageIcon sPrototypeIcon = new BG_TImageIcon("public_text_value");


	public ImageIcon getImage(Object inObject)
	{
		String aIconName = null;
		AT_TPublicParameter		aPublicParameter = (AT_TPublicParameter)inObject;

		// An empty type-info list yields no icon at all, not the text fallback.
		if (aPublicParameter.getTypeInfos().isEmpty())
		{
			return null;
		}
		
		if (aPublicParameter.getTypeInfos().size() > 1)
		{
			aIconName = "public_preset";
		}
		else
		{
			AT_ITypeInfo			aTypeInfo			= aPublicParameter.getTypeInfos().elementAt(0);
			if (aTypeInfo instanceof AT_TSimpleType)
			{
				AT_TSimpleType	aSimpleType	= (AT_TSimpleType)aTypeInfo;
				switch (aSimpleType.getType())
				{
					case Boolean:
						aIconName = "public_toggle";
						break;
					case Int8:
					case UInt8:
					case Int16:
					case UInt16:
					case Int32:
					case UInt32:
					case Float:
					case Int64:
					case UInt64:
					case Double:
						aIconName = "public_numeric_value";
						break;
					// Simple types not listed above share the text icon with non-simple type infos
					// below.
					default:
						aIconName = "public_text_value";
						break;
				}
			}
			else
			{
				aIconName = "public_text_value";
			}
		}
		ImageIcon	aImageIcon	= BG_TImageIcon.LoadImageFor(aIconName);
		return aImageIcon;
	}

	public ImageIcon getPrototypeImage()
	{
		return sPrototypeIcon;
	}

}
