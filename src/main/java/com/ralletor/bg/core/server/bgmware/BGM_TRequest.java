/*
 * Describes one remote call as a timeout plus a Hashtable: the method name under "M", each
 * non-null argument under "P1", "P2" and so on, and an optional "PZIPPED" flag, all filled in
 * through Builder.
 */
package com.ralletor.bg.core.server.bgmware;

import java.util.Hashtable;

public final class BGM_TRequest
{
	private int mTimeout;
	private Hashtable<String, Object> mRequest;
	
	public static Builder builder()
	{
		return new Builder();
	}
	
	public int getTimeout() 
	{ 
		return mTimeout; 
	}
	
	public Hashtable<String, Object> getRequest() 
	{ 
		return mRequest; 
	}
	
	public BGM_TRequest(int aTimeout, Hashtable<String, Object> aRequest)
	{
		mTimeout = aTimeout;
		mRequest = aRequest;
	}
	
	public static class Builder
	{
		private int mTimeout = 120000;
		private Hashtable<String, Object> mRequest = new Hashtable<String, Object>();
		
		public Builder timeout(int aTimeout)
		{
			mTimeout = aTimeout; 
			return this;
		}
		
		public Builder method(String aMethod)
		{
			// The cast picks the varargs overload with a null array, so only "M" is set.
			return method(aMethod, (Object[]) null);
		}
		
		public Builder method(String aMethod, Object... aParams)
		{
			mRequest.put("M", aMethod);
			if (aParams != null)
			{
				// parameters are stored as P1, P2, ...; null parameters are left out
				for (int i = 0; i < aParams.length; i++)
				{
					// Keys follow argument position, so arguments (a, null, c) give P1 and P3 with
					// no P2.
					String paramName = "P" + (i + 1);
					Object param = aParams[i];
					
					if (param != null)
					{
						mRequest.put(paramName, param);
					}
				}
			}
			return this;
		}

		public Builder zipped()
		{
			mRequest.put("PZIPPED", Boolean.TRUE);
			return this;
		}
		
		public BGM_TRequest build()
		{
			// The builder's own map is handed over, not copied, so later builder calls also change
			// this request.
			return new BGM_TRequest(mTimeout, mRequest);
		}
	}
}
