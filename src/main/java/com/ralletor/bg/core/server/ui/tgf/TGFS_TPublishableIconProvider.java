/*
 * Picks a list icon from the publishable's type. Booleans get a toggle icon, and the
 * floating-point and signed or unsigned integer simple types get a numeric icon. Every other
 * simple type, and any type info that is not simple, gets a text icon.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import javax.swing.Icon;
import javax.swing.ImageIcon;

class TGFS_TPublishableIconProvider implements BG_IIconProvider<TGFS_IPublishable>{
    /**
     * Loaded once at class initialisation. It is the same image the fallback branches use, and it
     * is returned as the sample icon.
     */
    private static final ImageIcon PROTOTYPE_ICON = BG_TImageIcon.LoadImageFor("public_text_value");

    @Override
    public Icon getIcon(TGFS_IPublishable aPublishable) {
        Icon icon = null;
        
        String iconKey;
        
        // The publishable must not be null. Its type info may be null, in which case instanceof
        // fails and the text icon is used.
        AT_ITypeInfo typeInfo = aPublishable.getTypeInfo();
        
        if(typeInfo instanceof AT_TSimpleType) {
            AT_TSimpleType simpleTypeInfo = (AT_TSimpleType)typeInfo;
            switch(simpleTypeInfo.getType()) {
                case Boolean:
                    iconKey = "public_toggle";
                    break;
                case Double:
                case Float:
                case Int8: 
                case Int16: 
                case Int32: 
                case Int64: 
                case UInt8: 
                case UInt16: 
                case UInt32: 
                case UInt64: 
                    iconKey = "public_numeric_value";
                    break;
                default:
                    iconKey = "public_text_value";
                    break;
            }
        }
        else {
            iconKey = "public_text_value";
        }
        
        icon = BG_TImageIcon.LoadImageFor(iconKey);
        
        return icon;
    }

    @Override
    public Icon getPrototypeIcon() {
        Icon icon = PROTOTYPE_ICON;
        return icon;
    }

}
