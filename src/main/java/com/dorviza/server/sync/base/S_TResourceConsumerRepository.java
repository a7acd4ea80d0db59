package com.dorviza.server.sync.base;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * The consumer factories by resource type; the MIME handler asks it for the consumer of a
 * message's resource type.
 */
public class S_TResourceConsumerRepository {

	private final LinkedHashMap<String, S_IResourceConsumerFactory> iFactories = new LinkedHashMap<String, S_IResourceConsumerFactory>();

	public S_TResourceConsumerRepository() {
	}

	/**
	 * A later factory replaces an earlier one for the types both take.
	 */
	public synchronized void RegisterResourceConsumerFactory(S_IResourceConsumerFactory pFactory) {
		String[] types = pFactory.getResourceTypes();
		for (int i = 0; types != null && i < types.length; i++) {
			iFactories.put(Normalize(types[i]), pFactory);
		}
	}

	/**
	 * A new consumer for the path (matched like producers), or null when no factory takes it.
	 */
	public S_IResourceConsumer getResourceConsumer(String pPath) throws Exception {
		String type;
		S_IResourceConsumerFactory factory;
		synchronized (this) {
			type = Match(iFactories.keySet(), pPath);
			factory = type != null ? iFactories.get(type) : null;
		}
		return factory != null ? factory.createResourceConsumer(type) : null;
	}

	/** "sn", "/sn" and "/sn/" all give "/sn". */
	static String Normalize(String pType) {
		String type = pType == null ? "/" : pType.trim();
		if (!type.startsWith("/")) {
			type = "/" + type;
		}
		while (type.length() > 1 && type.endsWith("/")) {
			type = type.substring(0, type.length() - 1);
		}
		return type;
	}

	/** The longest type that equals the path or starts it followed by '/'. */
	static String Match(Collection<String> pTypes, String pPath) {
		if (pPath == null) {
			return null;
		}
		String path = Normalize(pPath);
		String best = null;
		for (String type : pTypes) {
			if (path.equals(type) || path.startsWith(type.endsWith("/") ? type : type + "/")) {
				if (best == null || type.length() > best.length()) {
					best = type;
				}
			}
		}
		return best;
	}
}
