package com.dorviza.server.sync.base;

import java.util.LinkedHashMap;

/**
 * The producer factories by resource type; the sync servlet and the uploader ask it for the
 * producer of a request's path.
 */
public class S_TResourceProducerRepository {

	private final LinkedHashMap<String, S_IResourceProducerFactory> iFactories = new LinkedHashMap<String, S_IResourceProducerFactory>();

	public S_TResourceProducerRepository() {
	}

	/**
	 * A later factory replaces an earlier one for the types both serve.
	 */
	public synchronized void RegisterResourceProducerFactory(S_IResourceProducerFactory pFactory) {
		String[] types = pFactory.getResourceTypes();
		for (int i = 0; types != null && i < types.length; i++) {
			iFactories.put(S_TResourceConsumerRepository.Normalize(types[i]), pFactory);
		}
	}

	/**
	 * A new producer for the path, e.g. "/sn" or "/job/123" (the longest registered type that
	 * the path starts with, at a '/'), or null when no factory serves it.
	 */
	public S_IResourceProducer getResourceProducer(String pPath) throws Exception {
		String type;
		S_IResourceProducerFactory factory;
		synchronized (this) {
			type = S_TResourceConsumerRepository.Match(iFactories.keySet(), pPath);
			factory = type != null ? iFactories.get(type) : null;
		}
		return factory != null ? factory.createResourceProducer(type) : null;
	}
}
