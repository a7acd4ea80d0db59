/*
 * Event carrying a newly created PartStatusHistoryEntry, turned into and read back from the
 * Hashtable that AbstractEvent builds.
 */
package com.ralletor.bg.core.server.products.bs.event;

import com.ralletor.bg.core.server.products.bs.entity.PartStatusHistoryEntry;

import java.util.Hashtable;

public class PartStatusHistoryEntryCreated extends AbstractEvent {
	
    public PartStatusHistoryEntry element;


    public PartStatusHistoryEntryCreated() {}

    public PartStatusHistoryEntryCreated(PartStatusHistoryEntry aelement) {
        this.element = aelement;
    }
    
	@Override
	public Hashtable toDict() {
        Hashtable dict = super.toDict();
        // With no element, only the base entries are written, and parseDict then restores a null
        // element.
        if (this.element != null) {
        	dict.put("PartStatusHistoryEntry", this.element);
        	dict.put("ID", this.element.getId());
        }
        return dict;
    }

    @Override
    protected void parseDict(Hashtable aDict) {
        // Only the entity is read back; the ID entry is not used here.
        this.element = (PartStatusHistoryEntry)aDict.get("PartStatusHistoryEntry");
    }

}
