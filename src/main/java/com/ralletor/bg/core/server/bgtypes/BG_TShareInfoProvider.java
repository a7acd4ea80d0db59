/*
 * Reports the local folders this machine shares over AFP and SMB. Native code adds five entries
 * per share (local path, AFP flag, AFP name, SMB flag, SMB name), and a flag counts as shared only
 * when it is the string "1". Every record carries the local host name cut at its first dot, which
 * the constructor computes once, or "" if the lookup fails. getShared caches the array for
 * cacheTime milliseconds (60000 by default). Matches accepts a host given as that short name or as
 * a longer name starting with it, then a share name that matches the AFP or SMB name of a protocol
 * that is enabled.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Accessing the info about what we share.
 */

class BG_TShareInfoProvider
{
	// The host we represent the shares of
	private String iHost;

	// The shares we have
	private TShareInfo shareInfo[];

	private long cacheTime= 60000;// ms;
	private long cacheUpdTime;

	static class TShareInfo
	{
		private String iShortHostName;
		private String iLocalPath;
		private boolean iAFPShared;
		private String iAFPShareName;
		private boolean iSMBShared;
		private String iSMBShareName;

		private TShareInfo(String aShortHostName)
		{
			this.iShortHostName= aShortHostName;
		}

		private void setLocalPath(String aPath)
		{
			this.iLocalPath= aPath;
		}

		private void setAFPShared(String aVal)
		{
			this.iAFPShared= "1".equals(aVal);
		}

		private void setAFPShareName(String aVal)
		{
			this.iAFPShareName= aVal;
		}

		private void setSMBShared(String aVal)
		{
			this.iSMBShared= "1".equals(aVal);
		}

		private void setSMBShareName(String aVal)
		{
			this.iSMBShareName= aVal;
		}

		String getPath()
		{
			return this.iLocalPath;
		}

		String getHost()
		{
			return this.iShortHostName;
		}

		String getShareName()
		{
			// Gives the AFP name when AFP sharing is on, otherwise the SMB name, even when SMB
			// sharing is off.
			return this.iAFPShared ? this.iAFPShareName : this.iSMBShareName;
		}

		boolean Matches(String aHost, String aShareName)
		{
			// A null host never matches.
			boolean hostIsMatching= aHost != null && this.MatchesHost(aHost);
			if(hostIsMatching) {
				if(this.MatchesShareName(aShareName)) {
					return true;
				}
			}
			return false;
		}

		private boolean MatchesHost(String aHost)
		{
			// Host better be a shortname, or an address
			boolean hostIsMatching= aHost.equalsIgnoreCase(this.iShortHostName);
			if(!hostIsMatching) {
				// Compares the text before the first dot with the short name, so "alpha.local"
				// matches a stored "alpha".
				int iDot= aHost.indexOf('.');
				if(iDot > 0) {
					String beforeDot= aHost.substring(0, iDot);
					hostIsMatching= beforeDot.equalsIgnoreCase(this.iShortHostName);
				}
			}
			return hostIsMatching;
		}

		private boolean MatchesShareName(String aShareName)
		{
			boolean shareNameMatches= false;

			// Each protocol's name is tried only when that protocol is enabled, AFP first.
			if(this.iAFPShared) {
				shareNameMatches= this.iAFPShareName.equalsIgnoreCase(aShareName);
			}
			if(!shareNameMatches && this.iSMBShared) {
				shareNameMatches= this.iSMBShareName.equalsIgnoreCase(aShareName);
			}
			return shareNameMatches;
		}

		/**
		 * Returns the length of the local path when aPath equals it or lies below it (the next
		 * character is the separator), else -1.
		 */
		int IsHoming(String aPath)
		{
			int result= -1;
			int aPLen= aPath.length();
			int pLen= this.iLocalPath.length();
			if(aPLen >= pLen && aPath.startsWith(this.iLocalPath)) {
				if(aPLen == pLen) {
					result= pLen;
				}
				else if(aPath.charAt(pLen) == File.separatorChar) {
					result= pLen;
				}
			}
			return result;
		}

		@Override
		public String toString()
		{
			StringBuilder buffy= new StringBuilder(80);
			buffy.append("ShareInfo:(");
			buffy.append(this.iShortHostName);
			buffy.append(") ");
			buffy.append(this.iLocalPath);
			if(this.iAFPShared) {
				buffy.append(" via AFP as ");
				buffy.append(this.iAFPShareName);
			}
			if(this.iSMBShared) {
				buffy.append(" via SMB as ");
				buffy.append(this.iSMBShareName);
			}
			return buffy.toString();
		}
	}

	private static int sFields= 5;

	BG_TShareInfoProvider()
	{
		// The native library must be loaded before nFillInfoShares is called.
		BG_TUtils.LoadDLL();

		try {
			this.iHost= InetAddress.getLocalHost().getHostName();
			int iDot= this.iHost.indexOf('.');
			if(iDot > 0) {
				this.iHost= this.iHost.substring(0, iDot);
			}
		}
		catch (Exception e) {
			e.printStackTrace(); // dump a message and continue.
		}
		finally {
			if(this.iHost == null) {
				this.iHost= "";
			}
		}
	}

	void setCacheTime(long aMSecs)
	{
		this.cacheTime= aMSecs;
	}

	synchronized TShareInfo[] getShared(boolean aForceUpdate)
	{
		long now= System.currentTimeMillis();
		// Refreshes when forced, when nothing is cached yet, or when the cache has reached
		// cacheTime milliseconds; otherwise every caller gets the same cached array object.
		boolean refresh= aForceUpdate || this.shareInfo == null || now - this.cacheUpdTime >= this.cacheTime;
		if(refresh) {
			this.cacheUpdTime= now;
			this.shareInfo= DoGetShared(this.iHost);
		}
		return this.shareInfo;
	}

	// ==========================================================================

	private native static int nFillInfoShares(ArrayList aShares);

	private static TShareInfo[] DoGetShared(String aHost)
	{
		ArrayList sharesInfo= new ArrayList(sFields * 20);

		int err= nFillInfoShares(sharesInfo); // fill in

		TShareInfo[] result= null;

		// A positive native result is treated as an error and yields an empty array, not null.
		if(err > 0) {
			result= new TShareInfo[0];
		}
		else {
			// Integer division counts only complete five-entry groups; entry sFields*i+k holds
			// field k of share i.
			result= new TShareInfo[sharesInfo.size() / sFields];
			for(int i= 0; i < result.length; i++) {
				result[i]= new TShareInfo(aHost);

				result[i].setLocalPath((String) sharesInfo.get(sFields * i));
				result[i].setAFPShared((String) sharesInfo.get(sFields * i + 1));
				result[i].setAFPShareName((String) sharesInfo.get(sFields * i + 2));
				result[i].setSMBShared((String) sharesInfo.get(sFields * i + 3));
				result[i].setSMBShareName((String) sharesInfo.get(sFields * i + 4));
			}
		}
		return result;
	}
}
