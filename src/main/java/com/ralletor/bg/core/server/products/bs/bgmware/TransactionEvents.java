/*
 * Collects events in insertion order for an EventManager. getEvents returns the live list rather
 * than a copy, so later addEvent or clear calls show up in it.
 */
package com.ralletor.bg.core.server.products.bs.bgmware;

import com.ralletor.bg.core.server.products.bs.event.AbstractEvent;
import com.ralletor.bg.core.server.products.bs.event.EventManager;

import java.util.LinkedList;
import java.util.List;

public class TransactionEvents implements EventManager {
	
	private LinkedList<AbstractEvent> iEvents = new LinkedList<AbstractEvent>();

	public void addEvent(AbstractEvent aEvent) {
		iEvents.add(aEvent);
	}

	public List<AbstractEvent> getEvents() {
		return iEvents;
	}
	
	public void clear() {
		iEvents.clear();
	}

}
