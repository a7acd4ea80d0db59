/*
 * Converts values passed across the remote call boundary into the shapes local methods expect, and
 * rebuilds events from hashtables. getClassFromName resolves a type name to a Class and handles
 * primitive keywords itself. convertEntityParameter walks a value recursively. Entity bags are
 * unwrapped, single packables are wrapped into bags, and lists and maps are rebuilt element by
 * element. A shared null marker becomes null unless that marker type is itself the target.
 * reconstructEvent passes a converted hashtable to EventFactory.
 */
package com.ralletor.bg.core.server.products.bs.bgmware;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.products.bs.entity.EntityBag;
import com.ralletor.bg.core.server.products.bs.entity.PackFactory;
import com.ralletor.bg.core.server.products.bs.entity.Packable;
import com.ralletor.bg.core.server.products.bs.event.AbstractEvent;
import com.ralletor.bg.core.server.products.bs.event.EventFactory;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Utils {

	/**
	 * Class.forName cannot resolve keywords such as "int", so the nine primitive names map to
	 * their TYPE constants. Any other name goes to Class.forName, which throws
	 * ClassNotFoundException when the name is unknown. For example, "long" gives Long.TYPE, while
	 * "java.lang.Long" gives Long.class.
	 */
	static Class<?> getClassFromName(String aClassName) throws ClassNotFoundException {
		Class<?> theClass = null;
		if ("boolean".equals(aClassName)) {
			theClass = Boolean.TYPE;
		} else if ("char".equals(aClassName)) {
			theClass = Character.TYPE;
		} else if ("byte".equals(aClassName)) {
			theClass = Byte.TYPE;
		} else if ("short".equals(aClassName)) {
			theClass = Short.TYPE;
		} else if ("int".equals(aClassName)) {
			theClass = Integer.TYPE;
		} else if ("long".equals(aClassName)) {
			theClass = Long.TYPE;
		} else if ("float".equals(aClassName)) {
			theClass = Float.TYPE;
		} else if ("double".equals(aClassName)) {
			theClass = Double.TYPE;
		} else if ("void".equals(aClassName)) {
			theClass = Void.TYPE;
		} else {
			theClass = Class.forName(aClassName);
		}
		return theClass;
	}

	public static Object convertEntityParameter(PackFactory aPackFactory, Object aPB, Class aParamType) {
		Object buffer = null;
		if (aPB == null) {
			// null is null
		} else if (aPB instanceof EntityBag) {
			EntityBag bag = (EntityBag)aPB;
			// A target of Packable or EntityBag takes the bag's unique element. Any other target
			// type, such as a List, takes bag.list().
			if (Packable.class.isAssignableFrom(aParamType) || EntityBag.class.equals(aParamType)) {
				buffer = bag.getUnique();
			} else {
				buffer = bag.list();
			}
		} else if (aPB instanceof Packable) {
			// This runs in the opposite direction to the bag branch: a lone packable is wrapped
			// into a new bag built with the given factory.
			buffer = new EntityBag(aPackFactory,(Packable) aPB);
		} else if (aPB instanceof List) {
			List array = (List) aPB;
			Vector<Object> result = new Vector<Object>(array.size());
			for (Object obj : array) {
				// Each element is converted against its own runtime class. A nested EntityBag
				// element therefore matches EntityBag.class and is unwrapped to its unique item,
				// and a null element stays null.
				Object aBuffer = convertEntityParameter(aPackFactory,obj,obj != null ? obj.getClass() : null);
				result.add(aBuffer);
			}
			buffer = result;
		} else if (aPB instanceof Map) {
			Map columns = (Map)aPB;
			// The result is always a Hashtable, whatever Map type arrived, with keys and values
			// converted the same way.
			Hashtable<Object,Object> newColumns = new Hashtable<Object,Object>(columns.size());
			for (Object columnObj : columns.entrySet()) {
				Map.Entry entry = (Map.Entry) columnObj;
				Object key = entry.getKey();
				Object newKey = convertEntityParameter(aPackFactory, key, key.getClass());
				Object value = entry.getValue();
				Object newValue = convertEntityParameter(aPackFactory, value, value.getClass());
				newColumns.put(newKey, newValue);
			}
			buffer = newColumns;
		} else if (aPB == BG_TAnyNull.sInstance && !(BG_TAnyNull.class.equals(aParamType))) {
			// null is null
		} else {
			// Strings, numbers and other plain values pass through unchanged. The BG_TAnyNull
			// marker also lands here, but only when BG_TAnyNull itself is the target type;
			// otherwise the branch above leaves the result null.
			buffer = aPB;
		}
		return buffer;
	}

	public static AbstractEvent reconstructEvent(Hashtable<?, ?> aEvent) {
		// A table whose "Type" entry is not exactly "BSProducts", including one with no Type
		// entry, yields null without conversion.
		if (!"BSProducts".equals(aEvent.get("Type"))) {
			return null;
		}
		// The table goes through the Map branch, so EventFactory receives a fresh Hashtable with
		// converted values. The factory argument is null, so any Packable value is wrapped in a
		// bag built with a null factory.
		return EventFactory.createEvent((Hashtable) convertEntityParameter(null,aEvent,aEvent.getClass()));
	}
}
