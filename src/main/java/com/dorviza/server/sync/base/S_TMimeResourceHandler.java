package com.dorviza.server.sync.base;

import java.util.List;
import java.util.Properties;

/**
 * Hands a parsed sync message to the consumer of its resource type.
 */
public class S_TMimeResourceHandler {

	private S_TResourceConsumerRepository iResourceConsumerRepository;

	public S_TMimeResourceHandler() {
	}

	public void setResourceConsumerRepository(S_TResourceConsumerRepository pResourceConsumerRepository) {
		iResourceConsumerRepository = pResourceConsumerRepository;
	}

	/**
	 * @throws Exception when the request names no resource type or no consumer takes it, or
	 *                   the consumer fails
	 */
	public void HandleResource(Properties pRequest, List<S_TDataSource> pParts) throws Exception {
		String type = pRequest.getProperty(S_IResourceProducer.RESOURCE_TYPE);
		if (type == null) {
			throw new Exception("Sync message without resource type (" + S_IResourceProducer.RESOURCE_TYPE + ")");
		}
		if (iResourceConsumerRepository == null) {
			throw new Exception("No ResourceConsumer Repository in place.");
		}
		S_IResourceConsumer consumer = iResourceConsumerRepository.getResourceConsumer(type);
		if (consumer == null) {
			throw new Exception("No consumer for ResourceType in place:" + type);
		}
		consumer.consumeResource(pRequest, pParts);
	}
}
