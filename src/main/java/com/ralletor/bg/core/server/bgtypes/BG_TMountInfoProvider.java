/*
 * Asks native code for the mounted volumes and keeps only AFP, SMB and cifs-prefixed ones,
 * building a mount record for each. After the raw fields are copied, WhenAllSet derives the host
 * and share name, and mounts left without a share name are dropped. The resulting array is cached
 * per instance and rebuilt by getMounted once it is older than cacheTime milliseconds (5000 by
 * default), or on request. The constructor loads the native library and reads the current user id
 * once into a static field shared by every instance; OwnerMatches uses it. Matches and IsHoming
 * let callers pick the mount that serves a host and share or that contains a path.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;

class BG_TMountInfoProvider
{
	private static final String sAFPFS= "afpfs";
	private static final String sSMBFS= "smbfs";
	private static final String sDAVE= "cifs";

	private TMountInfo mountInfo[];

	private long cacheTime= 5000; // 5 seconds
	private long cacheUpdTime;

	/**
	 * The native call adds four entries per mount: device name, mount path, file system type, and
	 * a long[] whose first slot holds the owner id.
	 */
	private static int sFields= 4;
	/**
	 * Stays -1 until nGetUid succeeds; a failed read is tried again by the next constructor.
	 */
	private static long sUid_t= -1;

	abstract static class TMountInfo
	{
		protected String iFSType;
		protected String iDeviceName;
		protected String iPath;
		protected long iOwnerId;

		protected String iHost;
		protected String iShareName;

		private TMountInfo(String aFSType)
		{
			iFSType= aFSType;
		}

		String getPath()
		{
			return iPath;
		}

		String getHost()
		{
			return iHost;
		}

		String getShareName()
		{
			return iShareName;
		}

		abstract void WhenAllSet();


		boolean OwnerMatches()
		{
			// Owner id 0 or the current user's id counts as a match.
			return iOwnerId == 0 || iOwnerId == sUid_t;
		}

		abstract boolean Matches(String aHost, String aShareName);

		/**
		 * Returns the length of the mount path when aPath is that path or lies below it, else -1;
		 * with mount path "/Volumes/Share" and '/' as separator, "/Volumes/Share/x" gives 14 but
		 * "/Volumes/Shared" gives -1, because the character at index 14 is 'd'.
		 */
		int IsHoming(String aPath)
		{
			int result= -1;
			int aPLen= aPath.length();
			int pLen= this.iPath.length();
			if(aPLen >= pLen && aPath.startsWith(this.iPath)) {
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
			return this.iFSType + "-mount:" + this.iShareName + " from " + this.iHost + " on " + this.iPath + " ("
				+ this.iDeviceName + "-owner:" + this.iOwnerId + ")";
		}

	}

	static class TSMBMountInfo extends TMountInfo
	{
		private String iShareNameUnHexed;

		private TSMBMountInfo(String aFSType)
		{
			super(aFSType);
		}

		@Override
		void WhenAllSet()
		{
			String deviceName= this.iDeviceName;

			// A trailing slash is dropped so the last path segment is the share name.
			if(deviceName.endsWith("/")) {
				deviceName= deviceName.substring(0, deviceName.length() - 1);
			}

			int slash= deviceName.lastIndexOf('/');
			// If the device name has no slash after its first character, share and host stay null
			// and DoGetMounted drops this mount.
			if(slash > 0) {
				this.iShareName= deviceName.substring(slash + 1);

				try {
					// The decoded share name is kept only when it differs from the raw one; a
					// decoding failure is printed and the raw name is still used.
					String decoded= BG_TURL.FromHex(this.iShareName, true);
					if(!this.iShareName.equals(decoded)) {
						this.iShareNameUnHexed= decoded;
					}
				}
				catch (Exception e) {
					System.out.println("Problem with % in " + this.iShareName);
					e.printStackTrace();
				}
				String serverSpec= deviceName.substring(0, slash);
				int lAt= serverSpec.indexOf('@');
				// The host follows an '@' when present, otherwise the first two characters are
				// skipped: "//user@server/Share/" and "//server/Share" both give host "server" and
				// share "Share".
				if(lAt > 0) {
					this.iHost= serverSpec.substring(lAt + 1);
				}
				else {
					this.iHost= serverSpec.substring(2);
				}
			}
		}

		@Override
		boolean Matches(String aHost, String aShareName)
		{
			// The share may match either the raw or the decoded name, ignoring case.
			boolean shareNameMatches= aShareName.equalsIgnoreCase(this.iShareName);
			if(!shareNameMatches && this.iShareNameUnHexed != null) {
				shareNameMatches= aShareName.equalsIgnoreCase(this.iShareNameUnHexed);
			}

			boolean hostIsMatching= false;
			if(shareNameMatches) {
				// Host better be a shortname, or an address
				hostIsMatching= aHost.equalsIgnoreCase(this.iHost);
			}

			return hostIsMatching;
		}
	}

	static class TAFPMountInfo extends TMountInfo
	{
		private TAFPMountInfo(String aFSType)
		{
			super(aFSType);
		}

		@Override
		void WhenAllSet()
		{
			try {
				// The device name is ignored here; the native code maps the mount path to a URL,
				// and its host and path become this mount's host and share.
				String deviceName= nMntP2Url(this.iPath);

				String fullHost= null;
				URI guess= null;
				BG_TURL info= null;
				try {
					guess= new URI(deviceName);
					fullHost= guess.getHost();

				}
				catch (Exception e) {
					System.out.println("Problem with fishy host name: " + deviceName);
				}

				// java.net.URI is tried first; when it fails or finds no host, BG_TURL.FromString2
				// parses the string instead.
				if(fullHost != null) {
					this.iHost= fullHost;
				}
				else { // use our own code
					info= BG_TURL.FromString2(deviceName);
					this.iHost= info.GetHost();
				}

				String urlPath= (guess != null) ? guess.getPath() : info.GetPath();
				// The leading slash is stripped so "/Share" becomes the share name "Share".
				if(urlPath.startsWith("/")) {
					urlPath= urlPath.substring(1);
				}
				this.iShareName= urlPath;
			}
			catch (Exception e) {
				// Any failure leaves the share name null, so the mount is dropped.
				System.out.println("Problem with AFP mount point:" + this.iDeviceName);
			}
		}

		@Override
		boolean Matches(String aHost, String aShareName)
		{
			// Host better be a shortname, or an address
			boolean hostIsMatching= aHost.equalsIgnoreCase(this.iHost);
			if(!hostIsMatching) {
				try {
					// When the name differs, aHost is resolved with InetAddress.getByName, which
					// may do a name lookup, and its textual address is compared with the stored
					// host.
					InetAddress aInetAddress= InetAddress.getByName(aHost);
					String address= aInetAddress.getHostAddress();
					hostIsMatching= address.equalsIgnoreCase(this.iHost);
				}
				catch (Exception e) {
					System.out.println("Problem with AFP mount point:" + this.iPath);
					e.printStackTrace();
				}
			}

			boolean shareNameMatches= false;
			// The share is compared only after the host matched.
			if(hostIsMatching) {
				shareNameMatches= aShareName.equalsIgnoreCase(this.iShareName);
			}

			return shareNameMatches;
		}
	}

	BG_TMountInfoProvider()
	{
		// The native library must be loaded before nGetUid or any other native method is called.
		BG_TUtils.LoadDLL();

		if(sUid_t == -1) {
			try {
				sUid_t= nGetUid();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	void setCacheTime(long aMSecs)
	{
		this.cacheTime= aMSecs;
	}

	synchronized TMountInfo[] getMounted(boolean aForceUpdate)
	{
		long now= System.currentTimeMillis();
		// Refreshes when forced, when nothing is cached yet, or when the cache is at least
		// cacheTime milliseconds old; otherwise every caller gets the same cached array object.
		boolean refresh= aForceUpdate || this.mountInfo == null || now - this.cacheUpdTime >= this.cacheTime;
		if(refresh) {
			this.cacheUpdTime= now;
			this.mountInfo= DoGetMounted();
		}
		return this.mountInfo;
	}

	// ==========================================================================


	private static native void nFillInfoMounted(ArrayList aMntsAndTypes);


	private static TMountInfo[] DoGetMounted()
	{
		ArrayList mntsAndTypes= new ArrayList(20 * sFields);

		nFillInfoMounted(mntsAndTypes);

		// Now we prune info that we won't care about:
		// only recognizable fstypes are kept, assumed to be smb or afp disks
		ArrayList sharesInfo= new ArrayList(1 + mntsAndTypes.size() / sFields);
		// Integer division counts only complete four-entry groups, so trailing entries that do not
		// fill a group are ignored.
		for(int is= 0; is < mntsAndTypes.size() / sFields; is++) {
			TMountInfo mntInfo= null;
			String fsType= (String) mntsAndTypes.get(is * sFields + 2);

			// An entry without a file system type is skipped.
			if(fsType != null) {
				if(sAFPFS.equalsIgnoreCase(fsType)) {
					mntInfo= new TAFPMountInfo(fsType);
				}
				else if(sSMBFS.equalsIgnoreCase(fsType)) {
					mntInfo= new TSMBMountInfo(fsType);
				}
				else if(fsType.toLowerCase().startsWith(sDAVE)) {
					mntInfo= new TSMBMountInfo(fsType);
				}
				else {
					continue;
				}

				mntInfo.iDeviceName= (String) mntsAndTypes.get(is * sFields);
				mntInfo.iPath= (String) mntsAndTypes.get(is * sFields + 1);
				// The owner id arrives boxed in a long array, read from its first slot.
				mntInfo.iOwnerId= ((long[]) mntsAndTypes.get(is * sFields + 3))[0];

				// Now fill in the special fields
				mntInfo.WhenAllSet();

				if(mntInfo.getShareName() != null) {
					sharesInfo.add(mntInfo);
				}
			}
		}

		// Now just dump into the array
		BG_TMountInfoProvider.TMountInfo[] result= new BG_TMountInfoProvider.TMountInfo[sharesInfo.size()];
		sharesInfo.toArray(result);
		return result;
	}

	private static native String nMntP2Url(String path);

	private static native long nGetUid();
}
