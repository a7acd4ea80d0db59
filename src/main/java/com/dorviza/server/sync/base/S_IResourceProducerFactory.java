package com.dorviza.server.sync.base;

/**
 * Makes the producers of some resource types. The web plug-in instantiates the classes named
 * under its "ResourceProducerFactories" key (no-argument constructor) and registers them with
 * its S_TResourceProducerRepository.
 */
public interface S_IResourceProducerFactory {

	/** The host of the config server the producers read from. */
	void setHost(String pHost);

	/** The resource types served, e.g. "/sn", "/job". */
	String[] getResourceTypes();

	S_IResourceProducer createResourceProducer(String pResourceType) throws Exception;
}
