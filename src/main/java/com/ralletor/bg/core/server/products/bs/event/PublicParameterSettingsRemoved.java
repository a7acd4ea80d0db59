/*
 * Event announcing that a PublicParameterSettings was removed, carrying only its id string in the
 * event Hashtable.
 */
package com.ralletor.bg.core.server.products.bs.event;

import java.util.Hashtable;

public class PublicParameterSettingsRemoved extends AbstractEvent {
	
    public String id;


    public PublicParameterSettingsRemoved() {}

    public PublicParameterSettingsRemoved(String ID) {
        this.id = ID;
    }
    
	@Override
	@SuppressWarnings("unchecked")
	public Hashtable toDict() {
        Hashtable dict = super.toDict();
        // Hashtable rejects null values, so toDict needs a non-null id.
        dict.put("ID", this.id);
        return dict;
    }

	@Override
	@SuppressWarnings("rawtypes")
	protected void parseDict(Hashtable aDict) {
        this.id = (String)aDict.get("ID");
    }

}
