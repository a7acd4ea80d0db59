/*
 * Helpers for the RPC layer that resolve class names (primitive types included), convert entities
 * to and from EntityBags recursively through lists and maps, and rebuild product events from
 * received hashtables.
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
import java.util.Set;
import java.util.Vector;

public class Utils
{
	/**
	 * Class.forName does not accept primitive type names, so those nine names are mapped by hand
	 * before falling back to it.
	 */
	static Class<?> getClassFromName(String name) throws ClassNotFoundException {
		if ("boolean".equals(name)) {
			return boolean.class;
		} else if ("char".equals(name)) {
			return char.class;
		} else if ("byte".equals(name)) {
			return byte.class;
		} else if ("short".equals(name)) {
			return short.class;
		} else if ("int".equals(name)) {
			return int.class;
		} else if ("long".equals(name)) {
			return long.class;
		} else if ("float".equals(name)) {
			return float.class;
		} else if ("double".equals(name)) {
			return double.class;
		} else if ("void".equals(name)) {
			return void.class;
		}
		return Class.forName(name);
	}

	/**
	 * Converts entities to entity bags and entity bags back to entities,
	 * recursing into lists and maps.
	 */
	public static Object convertEntityParameter(PackFactory factory, Object obj, Class clazz) {

		Object ret = null;

		if (obj == null) {
			return ret;
		}

		if (obj instanceof EntityBag) {
			EntityBag bag = (EntityBag)obj;
			// Example: a bag whose target is a List becomes bag.list(), while a target that is
			// Packable or EntityBag yields the single entity from getUnique.
			if (!Packable.class.isAssignableFrom(clazz) && !EntityBag.class.equals(clazz)) {
				ret = bag.list();
			} else {
				ret = bag.getUnique();
			}
		} else if (obj instanceof Packable) {
			// Each entity gets its own bag containing it and its dependencies.
			ret = new EntityBag(factory, (Packable)obj);

		} else if (obj instanceof List) {
			List list = (List)obj;
			Vector copy = new Vector(list.size());
			for (Object item : list) {
				// Element types are unknown, so each element's runtime class is the target; a bag
				// inside a list therefore becomes its single entity.
				copy.add(convertEntityParameter(factory, item, item == null ? null : item.getClass()));
			}
			ret = copy;

		} else if (obj instanceof Map) {
			Map map = (Map)obj;
			Hashtable copy = new Hashtable(map.size());
			// Keys and values are converted alike into a new Hashtable, using each one's runtime
			// class as target type.
			for (Map.Entry entry : (Set<Map.Entry>)map.entrySet()) {
				Object key = entry.getKey();
				key = convertEntityParameter(factory, key, key.getClass());
				Object value = entry.getValue();
				value = convertEntityParameter(factory, value, value.getClass());
				copy.put(key, value);
			}
			ret = copy;

		} else if (!(obj == BG_TAnyNull.sInstance && !BG_TAnyNull.class.equals(clazz))) {
			ret = obj;
		}
		return ret;
	}

	public static AbstractEvent reconstructEvent(Hashtable<?, ?> event) {
		// Events of any other type yield null.
		if (!"BSProducts".equals(event.get("Type"))) {
			return null;
		}
		// The whole hashtable is converted so that bags inside it become entities; the null
		// factory would only be used if an entity itself had to be packed.
		return EventFactory.createEvent((Hashtable)Utils.convertEntityParameter(null, event, event.getClass()));
	}
}
