/*
 * Renders combo box or list cells through a delegate renderer, replacing null, non-String and
 * empty String values with a localized placeholder in angle brackets. All constructors chain to
 * the two-argument one. A null key falls back to "applications.none", and a null delegate falls
 * back to a new JComboBox's default renderer.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class TGC_TNoneCBRenderer implements ListCellRenderer {

    private ListCellRenderer    iDelegate;
    private String              iNoneKey;

    /**
     * @deprecated This method should not be used.
     */
    public TGC_TNoneCBRenderer() {
        this((String)null);
    }

    /**
     * @deprecated This method should not be used.
     */
    public TGC_TNoneCBRenderer(String aNoneKey) {
    	this(null, aNoneKey);
    }

    public TGC_TNoneCBRenderer(ListCellRenderer aDelegate) {
    	this(aDelegate, null);
    }
    
    public TGC_TNoneCBRenderer(ListCellRenderer aDelegate, String aNoneKey) {
    	// The placeholder text is translated once here, not on each render.
    	if (aNoneKey == null) {
    		iNoneKey = "<" + Loc.translate("applications.none")+">";
    	}
    	else {
        	iNoneKey = "<" + Loc.translate(aNoneKey)+">";
    	}
        iDelegate = aDelegate;
        
        if (iDelegate == null) {
        	iDelegate = new JComboBox<Object>().getRenderer();
        }
    }
    

    @Override
	public Component getListCellRendererComponent(JList aList, Object aValue, int aIndex, boolean aIsSelected, boolean aCellHasFocus) {
        Object value = aValue;

        // A non-empty String passes through unchanged; "" and any other object, null included, are
        // shown as the placeholder.
        if (value instanceof String) {
        	if (((String) aValue).length() <= 0) {
        		value = iNoneKey;
        	}
        }
        else {
        	value = iNoneKey;
        }
        
        return iDelegate.getListCellRendererComponent(aList, value, aIndex, aIsSelected, aCellHasFocus);
    }
}
