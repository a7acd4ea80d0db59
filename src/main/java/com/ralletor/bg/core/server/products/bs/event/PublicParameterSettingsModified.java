/*
 * Event for modified PublicParameterSettings: toDict extends the base dictionary with the entity,
 * and parseDict reads it back into element.
 */
package com.ralletor.bg.core.server.products.bs.event;

import com.ralletor.bg.core.server.products.bs.entity.PublicParameterSettings;

import java.util.Hashtable;

/**
 * Same dictionary layout as PublicParameterSettingsCreated: the entity under
 * "publicparametersettings", and "ID" only for a non-null element.
 */
public class PublicParameterSettingsModified extends AbstractEvent {
	
    public PublicParameterSettings element;


    /**
     * Leaves element null, so toDict adds only the base entries until parseDict fills it.
     */
    public PublicParameterSettingsModified() {}

    public PublicParameterSettingsModified(PublicParameterSettings a_newPPSettings) {
        this.element = a_newPPSettings;
    }
    
	@Override
	@SuppressWarnings("rawtypes")
	public Hashtable toDict() {
        Hashtable dict = super.toDict();
        if (this.element != null) {
        	dict.put("publicparametersettings", this.element);
        	dict.put("ID", this.element.getId());
        }
        return dict;
    }

	@Override
	@SuppressWarnings("rawtypes")
	protected void parseDict(Hashtable aDict) {
        // A missing key sets element to null; a value of another type throws ClassCastException.
        this.element = (PublicParameterSettings)aDict.get("publicparametersettings");
    }

}
