/*
 * Picks the list icon for a publishable from its type. Simple numeric types get the numeric icon,
 * Boolean gets the toggle icon, and every other type, simple or not, gets the text icon. The
 * prototype image is always the text icon, loaded once.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.BG_IImager;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import javax.swing.ImageIcon;

class TGFS_TPublishableIconImager implements BG_IImager
{
	private static final ImageIcon sPrototypeIcon = new BG_TImageIcon("public_text_value");

    public ImageIcon getImage(Object obj)
    {
    	String imageName = null;

    	// The object must be a TGFS_IPublishable; anything else throws ClassCastException.
    	TGFS_IPublishable p = (TGFS_IPublishable) obj;
    	AT_ITypeInfo typeInfo = p.getTypeInfo();

    	if (typeInfo instanceof AT_TSimpleType)
    	{
    		AT_TSimpleType simpleType = (AT_TSimpleType) typeInfo;
    		switch (simpleType.getType())
            {
    		case UInt8:
    		case UInt16:
    		case UInt32:
    		case UInt64:
    		case Int8:
    		case Int16:
    		case Int32:
    		case Int64:
    		case Float:
    		case Double:
    			imageName = "public_numeric_value";
    			break;
    		case Boolean:
    			imageName = "public_toggle";
    			break;
    		default :
    			// any other type is shown as text.
    			imageName = "public_text_value";
    			break;
            }
    	}
    	else
    	{
    		imageName = "public_text_value";
    	}

    	// Each call loads the icon by name instead of caching it.
    	return BG_TImageIcon.LoadImageFor(imageName);
    }

	public ImageIcon getPrototypeImage()
	{
		return sPrototypeIcon;
	}
}
