package com.dorviza.server.sync.base;

import java.util.List;
import java.util.Properties;

/**
 * Takes in the content of one resource type that a sync message brought (uploaded to this server,
 * or downloaded from another one).
 */
public interface S_IResourceConsumer {

	/**
	 * @param pRequest the properties of the message's request part (the resource type under
	 *                 "PathInfo", the request parameters as "Parameter_&lt;name&gt;")
	 * @param pParts   the other parts; files among them are removed after this call returns
	 */
	void consumeResource(Properties pRequest, List<S_TDataSource> pParts) throws Exception;
}
