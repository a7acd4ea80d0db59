/*
 * Uninstantiable static factory that wraps a profile URL and job type in a DefaultProfileWrapper.
 */
package com.ralletor.bg.print.preflight.client.ui;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

public class ProfileWrapperFactory {	
	
	private ProfileWrapperFactory() {
		super();
	}
	
	static public ProfileWrapper createWrapper(String profilename,BG_TURL aProfile,int jobType) {
			return new DefaultProfileWrapper(aProfile, jobType);
	}
	
	/**
	 * Without a job type, 0 is passed.
	 */
	static public ProfileWrapper createWrapper(String profilename,BG_TURL aProfile) {
		return new DefaultProfileWrapper(aProfile, 0);
}
}
