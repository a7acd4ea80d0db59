/*
 * Event announcing a newly created PublicParameterSettings, stored in the base event's Hashtable
 * under the lowercase key publicparametersettings together with its ID.
 */
package com.ralletor.bg.core.server.products.bs.event;

import com.ralletor.bg.core.server.products.bs.entity.PublicParameterSettings;

import java.util.Hashtable;

public class PublicParameterSettingsCreated extends AbstractEvent {
	
    public PublicParameterSettings element;


    public PublicParameterSettingsCreated() {}

    public PublicParameterSettingsCreated(PublicParameterSettings a_newPPSettings) {
        this.element = a_newPPSettings;
    }
    
	@Override
	@SuppressWarnings("rawtypes")
	public Hashtable toDict() {
        Hashtable dict = super.toDict();
        if (this.element != null) {
        	// parseDict reads this same lowercase key, so the two strings must match; parseDict
        	// does not read the ID entry back.
        	dict.put("publicparametersettings", this.element);
        	dict.put("ID", this.element.getId());
        }
        return dict;
    }

	@Override
	@SuppressWarnings("rawtypes")
	protected void parseDict(Hashtable aDict) {
        this.element = (PublicParameterSettings)aDict.get("publicparametersettings");
    }

}
