package com.ralletor.bg.core.server.bgmware;

import java.util.EventObject;
import java.util.Map;

/**
 * Describes one completed request: its source client, request map, response, timings, response
 * size and attempt count.
 */
public class BGM_TInvocationEvent extends EventObject 
{
	// ----------------
	// NON-STATIC SECTION 
	// ----------------


	/** Constructor
	 */   
	public BGM_TInvocationEvent(Object aSrc, int aTimeout, Map<String, Object> aRequest, Object aResponse,
			boolean aIsZipped, long aTotalTime, long aServerProcessTime, long aServerTotalTime,
			int aResponseSize, int aAttemptCount) 
	{
		// EventObject throws IllegalArgumentException for a null source.
		super(aSrc);
		mTimeout = aTimeout;
		mRequest = aRequest;
		mResponse = aResponse;
		mIsZipped = aIsZipped;
		// aServerProcessTime comes before aServerTotalTime in the parameter list. A caller that
		// swaps them gets the two timings mixed up without any error.
		mTotalTime = aTotalTime;
		mServerProcessTime = aServerProcessTime;
		mServerTotalTime = aServerTotalTime;
		mResponseSize = aResponseSize;
		mAttemptCount = aAttemptCount;
	}		

	/** Returns the socket timeout
	 */
	public int getTimeout()
	{
		return mTimeout;
	}

	/** Returns the http request
	 */
	public Map<String, Object> getRequest()
	{
		// The map is stored and returned as given, without a copy. Changes made through it show in
		// the caller's map.
		return mRequest;
	}

	/** Returns the http response
	 */
	public Object getResponse()
	{
		return mResponse;
	}

	/** Returns true if the response was zipped.
	 */
	public boolean isZipped()
	{
		return mIsZipped;
	}

	/** Returns the total time of invocation
     * @see #mTotalTime
	 */
	public long getTotalTime()
	{
		return mTotalTime;
	}

	/** Returns the server time
     * @see #mServerProcessTime
	 */
	public long getServerProcessTime()
	{
		return mServerProcessTime;
	}

	/** Returns the server response time
	 * @see #mServerTotalTime
	 */
	public long getServerTotalTime() 
	{
		return mServerTotalTime;
	}
	
	/** Returns the size of the TCP data sent from the server.
	 * @see #mResponseSize
	 */
	public int getResponseSize() 
	{
		// The default listener divides this by 1000 and prints it as whole KB.
		return mResponseSize;
	}
	
	/** Returns the number of request attempts.
	 * @see #mAttemptCount
	 */
	public int getAttemptCount() 
	{
		// The default listener prints this only when it is above 1.
		return mAttemptCount;
	}
	
	
	// -----------------------
	// NON-STATIC MEMBER DATA 
	// -----------------------

	/**  socket timeout
	 */
	private int mTimeout;

	/**  request
     * @see #getRequest()
	 */
	private Map<String, Object> mRequest;

	/**  response
     * @see #getResponse()
	 */
	private Object mResponse;

	/** flag indicates zipped response
     * @see #isZipped()
	 */
	private boolean mIsZipped;

	/** total processing time.
     * @see #getTotalTime()
	 */
	private long mTotalTime;
	
	/** total server response time.
     * @see #getServerTotalTime()
	 */
	private long mServerTotalTime;

	/** server measured process time
     * @see #getServerProcessTime()
	 */
	private long mServerProcessTime;

	/** The size of the TCP data sent from the server.
	 */
	private int mResponseSize;

	/** number of request attempts.
	 */
	private int mAttemptCount;
}
