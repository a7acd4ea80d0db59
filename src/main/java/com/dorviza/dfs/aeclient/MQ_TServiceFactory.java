package com.dorviza.dfs.aeclient;

/**
 * Factory class for services of the mergequeue stack.
 * 
 */
public abstract class MQ_TServiceFactory
{
	private static final String DEFAULT_FACTORY = "com.dorviza.dfs.aeclient.impl.MQ_TDefaultServiceFactory";

	private static MQ_TServiceFactory sFactory;

	/**
	 * Gets the factory instance (only a single instance can exist).
	 * 
	 * @return The factory instance.
	 * @throws Exception 
	 */
	public static MQ_TServiceFactory getInstance() throws Exception
	{
		// Created on first use and reused for every later call.
		if (sFactory == null)
		{
			// The system property must be set before the first call, because later changes are
			// ignored once the instance is cached. The named class needs a public no-argument
			// constructor and must extend MQ_TServiceFactory, or the cast fails.
			sFactory = (MQ_TServiceFactory)Class.forName(System.getProperty("com.dorviza.dfs.aeclient.MQ_TServiceFactory", DEFAULT_FACTORY)).newInstance();
		}

		return sFactory;
	}

	/**
	 * Gets a merge queue service for the content server.
	 * 
	 * @return The merge queue service, may be a dummy.
	 * @throws Exception 
	 * @throws Exception The result is a dummy service which will do nothing
	 *             useful.
	 */
	public abstract MQ_IService getMergeQueueService(String iContentserver) throws Exception;
	
	/**
	 * Gets a merge queue service for the content server.
	 * 
	 * @param iClientProgram The client program using the AEClient Lib, will be used by the cloud
	 * service, may be null
	 * @return The merge queue service, may be a dummy.
	 * @throws Exception 
	 * @throws Exception The result is a dummy service which will do nothing
	 *             useful.
	 */
	public abstract MQ_IService getMergeQueueService(String iContentserver, String iClientProgram) throws Exception;
}
