package com.dorviza.server.sync.base;

/**
 * Makes the consumers of some resource types. The web plug-in instantiates the classes named
 * under its "ResourceConsumerFactories" key (no-argument constructor) and registers them with
 * its S_TResourceConsumerRepository.
 */
public interface S_IResourceConsumerFactory {

	/** The host of the config server the consumers write to. */
	void setHost(String pHost);

	/** The resource types taken in, e.g. "/sn", "/job". */
	String[] getResourceTypes();

	S_IResourceConsumer createResourceConsumer(String pResourceType) throws Exception;
}
