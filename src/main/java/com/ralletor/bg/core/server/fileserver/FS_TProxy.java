/*
 * Client-side proxy for a remote service reached at a given host under the service name
 * "FileServer". Each public method packs its arguments into a remote call on one shared
 * BGM_TClient and casts the reply to the expected type. Rename, delete, move and copy calls first
 * ask an optional FS_IUARChecker and return false without contacting the server when it refuses.
 * All map-based Query overloads end in one zipped request, and GetFileInfo, FileExists and
 * DirectoryExists are built on the single-property Query. The nested exception classes frame their
 * serialized form with class headers and trailers.
 */
package com.ralletor.bg.core.server.fileserver;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TRequest;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FS_TProxy {
	/**
	 * Timeout in milliseconds: 2 * 60 * 1000 = 120000, i.e. two minutes, used by every call except
	 * the Query overloads whose caller passes aTimeOut.
	 */
	private static final int sTimeOut = 2 * 60 * 1000;

        /** An exception when retreiving file info */
        public static class BG_EFileInfoException extends BG_EException {
            /**
             * Writes a header named after BG_EException, then the parent's data, then the matching
             * trailer; BG_UnPack must extract them in the same order or the stream falls out of
             * step.
             */
            public void BG_Pack( BG_IOutputStream aStream ) throws IOException {
                aStream.InsertClassHeader(BG_EException.class.getSimpleName());
                super.BG_Pack(aStream);
                aStream.InsertClassTrailer(BG_EException.class.getSimpleName());
            }
            public void BG_UnPack( BG_IInputStream aStream ) throws IOException {
                aStream.ExtractClassHeader(BG_EException.class.getSimpleName());
                super.BG_UnPack(aStream);
                aStream.ExtractClassTrailer(BG_EException.class.getSimpleName());
            }
        }
        /** An exception when retreiving file info */
        public static class BG_ECouldNotGetFileInfo extends BG_EFileInfoException {
            /**
             * Same framing as the parent class but with the parent's simple name, so a packed
             * instance nests one header/trailer pair per class level.
             */
            public void BG_Pack( BG_IOutputStream aStream ) throws IOException {
                aStream.InsertClassHeader(BG_EFileInfoException.class.getSimpleName());
                super.BG_Pack(aStream);
                aStream.InsertClassTrailer(BG_EFileInfoException.class.getSimpleName());
            }
            public void BG_UnPack( BG_IInputStream aStream ) throws IOException {
                aStream.ExtractClassHeader(BG_EFileInfoException.class.getSimpleName());
                super.BG_UnPack(aStream);
                aStream.ExtractClassTrailer(BG_EFileInfoException.class.getSimpleName());
            }
        }
        /** An exception when retreiving the children of a file that is not a directory */
        public static class BG_ENotADirectory extends BG_EFileInfoException {
            public void BG_Pack( BG_IOutputStream aStream ) throws IOException {
                aStream.InsertClassHeader(BG_EFileInfoException.class.getSimpleName());
                super.BG_Pack(aStream);
                aStream.InsertClassTrailer(BG_EFileInfoException.class.getSimpleName());
            }
            /**
             * Extraction mirrors BG_Pack exactly: header, parent's data, trailer.
             */
            public void BG_UnPack( BG_IInputStream aStream ) throws IOException {
                aStream.ExtractClassHeader(BG_EFileInfoException.class.getSimpleName());
                super.BG_UnPack(aStream);
                aStream.ExtractClassTrailer(BG_EFileInfoException.class.getSimpleName());
            }
        }


	/**
	 * Shared empty map passed by Query(BG_TURL) together with aQueryAll true, so no property is
	 * named and all are requested; nothing here writes to it.
	 */
	private static Map<String, Object> sDummy = new HashMap<String,Object>(1);

	/**
	 * Single client created in the constructor and used by every call; CancelConnection and
	 * getClient act on this same instance.
	 */
	private BGM_TClient iSrv;
	private String iHost;
        /**
         * Null means no access check: every guarded operation goes straight to the server.
         */
        private FS_IUARChecker iUARChecker = null;
        /**
         * Lazily filled by SupportedFileTypes and never cleared, so a reconfigured server's list
         * is not seen by this proxy.
         */
        private BG_TList<String> iSupportedFileTypes;

        public FS_TProxy(String aHost) {
		iHost = aHost;
		iSrv = new BGM_TClient();
		// The address pairs the host with the service name "FileServer"; every later RPC goes
		// through this setting.
		iSrv.SetConnectionAddress(iHost, "FileServer");
	}

        /**
         * Replacing or nulling the checker affects only calls made afterwards; passing null
         * disables all checks.
         */
        public void SetUARChecker( FS_IUARChecker aChecker )
        {
            iUARChecker = aChecker;
        }

	public void CancelConnection() {
		iSrv.CancelConnection();
	}

	public String getHost() {
		return iHost;
	}

	public BGM_TClient getClient() {
		return iSrv;
	}

        public BG_TList<String> SupportedFileTypes() throws Exception {
            // Only the first call with a non-null reply is cached; if the server answers null, the
            // next call asks again.
            if (iSupportedFileTypes == null) {
                iSupportedFileTypes = (BG_TList<String>)iSrv.RPC(
                     sTimeOut, 
                     "SupportedFileTypes"
                );
            }
            return iSupportedFileTypes;
        }

        /**
         * All four TypeByExtension forms send the same remote method name and differ only in the
         * argument type; the list form casts its reply to a Hashtable instead of a String.
         */
        public String TypeByExtension(BG_TURL aURL) throws Exception {
            return (String)iSrv.RPC( 
                sTimeOut, 
                "TypeByExtension", 
                new Object[] { aURL }
            );
        }
        public String TypeByExtension(BG_TFileInfo aFileInfo) throws Exception {
            return (String)iSrv.RPC( 
                sTimeOut, 
                "TypeByExtension", 
                new Object[] { aFileInfo }
            );
        }
        public String TypeByExtension(String aExtension) throws Exception {
            return (String)iSrv.RPC( 
                sTimeOut, 
                "TypeByExtension", 
                new Object[] { aExtension }
            );
        }
        /**
         * Uses the plain RPC form without zipping, unlike the list form of TrueType.
         */
        public Hashtable TypeByExtension(BG_TList aList) throws Exception {
            return (Hashtable)iSrv.RPC( 
                sTimeOut, 
                "TypeByExtension", 
                new Object[] { aList }
            );
        }

        /**
         * Same pattern as TypeByExtension: one remote name, and the reply type follows the
         * argument type.
         */
        public String TrueType(BG_TURL aURL) throws Exception {
            return (String)iSrv.RPC( 
                sTimeOut, 
                "TrueType", 
                new Object[] { aURL }
            );
        }
        public String TrueType(BG_TFileInfo aFileInfo) throws Exception {
            return (String)iSrv.RPC( 
                sTimeOut, 
                "TrueType", 
                new Object[] { aFileInfo }
            );
        }
        public String TrueType(String aExtension) throws Exception {
            return (String)iSrv.RPC( 
                sTimeOut, 
                "TrueType", 
                new Object[] { aExtension }
            );
        }

        /**
         * The list form uses the request builder so the payload is zipped, since a list can be
         * large; the single-value forms use the plain RPC call.
         */
        public Hashtable TrueType(BG_TList aList) throws Exception {
            BGM_TRequest lRequest =  BGM_TRequest.builder()
                .timeout(sTimeOut)
                .method("TrueType", aList)
                .zipped()
                .build();
            return (Hashtable) iSrv.RPC(lRequest);
        }

        /**
         * Determines the true types of the given files through the remote
         * "TrueType2" call.
         * @return A map of the actual types
         * @throws Exception
         */
        public Hashtable<BG_TURL,String> TrueType( BG_TList<BG_TURL> aFiles, BG_TList<BG_TURL> aSigs ) throws Exception {
            // Sends aFiles then aSigs under the separate remote name "TrueType2"; swapping the
            // lists would change what the server receives.
            BGM_TRequest lRequest =  BGM_TRequest.builder()
                .timeout(sTimeOut)
                .method("TrueType2", aFiles, aSigs)
                .zipped()
                .build();
            return (Hashtable<BG_TURL,String>) iSrv.RPC(lRequest);
        }

        /**
         * The reply is cast to Boolean and unboxed to boolean, so a null reply raises
         * NullPointerException here rather than returning false.
         */
        public boolean IsOfType(BG_TURL aURL, String aType) throws Exception {
            return (Boolean)iSrv.RPC( 
                sTimeOut, 
                "IsOfType", 
                new Object[] { aURL, aType }
            );
        }
        public boolean IsOfType(BG_TFileInfo aFileInfo, String aType) throws Exception {
            return (Boolean)iSrv.RPC( 
                sTimeOut, 
                "IsOfType", 
                new Object[] { aFileInfo, aType }
            );
        }
        public boolean IsOfType(String aExtension, String aType) throws Exception {
            return (Boolean)iSrv.RPC( 
                sTimeOut, 
                "IsOfType", 
                new Object[] { aExtension, aType }
            );
        }
        /**
         * The list form returns the raw Hashtable reply instead of a single boolean.
         */
        public Hashtable IsOfType(BG_TList aList, String aType) throws Exception {
            return (Hashtable)iSrv.RPC( 
                sTimeOut, 
                "IsOfType", 
                new Object[] { aList, aType }
            );
        }

	/**
	 * The Children overloads cascade, each filling one default: wildcard "*", sort column "*",
	 * ascending, depth 0, recurse true and verbose false, ending in the seven-argument form.
	 */
	public BG_TList<BG_TFileInfo> Children(BG_TURL aURL) throws Exception {
		return Children(aURL, "*", "*" /*Sort column*/, false /*Descending*/, 0 /*returnInfoForMaxDepth*/ );
	}

	public BG_TList<BG_TFileInfo> Children(BG_TURL aURL, String aWildcard) throws Exception {
		return Children(aURL, aWildcard, "*", false, 0);
	}

	public BG_TList<BG_TFileInfo> Children(BG_TURL aURL, String aWildcard, String aSortCol) throws Exception {
		return Children(aURL, aWildcard, aSortCol, false, 0);
	}

	public BG_TList<BG_TFileInfo> Children(BG_TURL aURL, String aWildcard, String aSortCol, boolean aDescending) throws Exception {
		return Children(aURL, aWildcard, aSortCol, aDescending, 0);
	}

	public BG_TList<BG_TFileInfo> Children(BG_TURL aURL, String aWildcard, String aSortCol, boolean aDescending, int returnInfoForMaxDepth) throws Exception {
                // Note the default here recurses into subfolders unless the caller passes false.
                return Children(aURL, aWildcard, aSortCol, aDescending, returnInfoForMaxDepth, true);
	}
	public BG_TList<BG_TFileInfo> Children(BG_TURL aURL, String aWildcard, String aSortCol, boolean aDescending, int returnInfoForMaxDepth, boolean aRecurseSubfolders) throws Exception {
                //Calls the full version with verbose disabled.
                return Children(aURL, aWildcard, aSortCol, aDescending, returnInfoForMaxDepth, aRecurseSubfolders, false);
        }
	public BG_TList<BG_TFileInfo> Children(BG_TURL aURL, String aWildcard, String aSortCol, boolean aDescending, int returnInfoForMaxDepth, boolean aRecurseSubfolders, boolean aVerbose) throws Exception {
            // Arguments are sent positionally, so their order must stay as is; the depth is
            // wrapped in BG_TUInt8 rather than sent as a plain int.
            BGM_TRequest lRequest =  BGM_TRequest.builder()
                .timeout(sTimeOut)
                .method("Children",
                    aURL,
                    aWildcard,
                    aSortCol,
                    aDescending,
                    new BG_TUInt8(returnInfoForMaxDepth),
                    aRecurseSubfolders,
                    aVerbose
                )
                .zipped()
                .build();
                return (BG_TList<BG_TFileInfo>)iSrv.RPC(lRequest);
	}

	/**
	 * Sends the empty sDummy map with aQueryAll true, so the reply holds every property the server
	 * returns for the URL.
	 */
	public Hashtable<String,Object> Query(BG_TURL aURL) throws Exception {
		return Query(sTimeOut, aURL, sDummy, true);
	}

	public Object Query(BG_TURL aURL, String aPropName) throws Exception {
            // Returns null when the reply is null or when the property was not filled; for
            // example, Query(url, "Info") builds {"Info" -> placeholder}, and if the placeholder
            // comes back it is stripped and get returns null.
            Map<String, Object> lPropsOut = Query(sTimeOut, aURL, new String [] {aPropName});
            return lPropsOut != null ? lPropsOut.get(aPropName) : null;
	}

	public Hashtable Query(BG_TURL aURL, String[] aPropNames) throws Exception {
		return Query(sTimeOut, aURL, aPropNames);
	}

	public Hashtable Query(int aTimeOut, BG_TURL aURL, String[] aPropNames) throws Exception {
		// Each requested name is mapped to the BG_TAnyNull.sInstance placeholder; duplicate names
		// collapse into one key, and an empty array sends an empty map with aQueryAll false.
		Map<String,Object> lState = new HashMap<String, Object>(aPropNames.length);

		for ( String lName: aPropNames ) {
			lState.put(lName, BG_TAnyNull.sInstance);
		}

		Hashtable lPropsOut = Query(aTimeOut, aURL, lState, false);

		if (lPropsOut != null) {
			// Removal goes through the iterator to avoid ConcurrentModificationException; entries
			// are compared by identity with ==, so only values that are the placeholder object
			// itself are dropped and the caller sees just the filled properties.
			for (Iterator i = lPropsOut.keySet().iterator(); i.hasNext();) {
				if (lPropsOut.get(i.next()) == BG_TAnyNull.sInstance) {
					i.remove();
				}
			}
		}

		return lPropsOut;
	}

	public Hashtable<String,Object> Query(BG_TURL aURL, Map<?,?> aPropsIn) throws Exception {
		return Query(sTimeOut, aURL, aPropsIn, false);
	}

	public Hashtable<String,Object> Query(BG_TURL aURL, Map<?,?> aPropsIn, boolean aQueryAll) throws Exception {
		return Query(sTimeOut, aURL, aPropsIn, aQueryAll);
	}

	public Hashtable<String,Object> Query(int aTimeOut, BG_TURL aURL, Map<?,?> aPropsIn, boolean aQueryAll) throws Exception {
            // All map-based single-URL Query forms end here; aQueryAll is sent as Boolean.TRUE or
            // Boolean.FALSE, and the reply is returned unchanged, possibly null, which the callers
            // above check.
            BGM_TRequest lRequest = BGM_TRequest.builder()
                .timeout(aTimeOut)
                .method("Query", aURL, aPropsIn , aQueryAll ? Boolean.TRUE : Boolean.FALSE)
                .zipped()
                .build();

            Hashtable<String,Object> lRes = (Hashtable<String,Object>) iSrv.RPC(lRequest);

            return lRes;
	}

	/**
	 * Queries multiple files in a single client-server rpc.
	 *
	 * @param aURLs A list of files to query for.
	 * @param aPropsIn Properties to query for.
	 * @param aQueryAll This flag indicates whether properties not mentioned in aProps must be retreived or not.
	 * @return A Hashtable indexed by URL of Hashtables indexed by property name of property values.
	 * @throws Exception
	 */
	public Hashtable<BG_TURL,Hashtable<String,Object>> Query(List<BG_TURL> aURLs, Map<?,?> aPropsIn, boolean aQueryAll) throws Exception {
		return Query(sTimeOut, aURLs, aPropsIn, aQueryAll);
	}

	/**
	 * see above
	 */
	public Hashtable<BG_TURL,Hashtable<String,Object>> Query(int aTimeOut, List<BG_TURL> aURLs, Map<?,?> aPropsIn, boolean aQueryAll) throws Exception {
            // Uses the same remote name "Query" as the single-URL form but sends a list as the
            // first argument, and the reply is keyed by URL.
            BGM_TRequest lRequest = BGM_TRequest.builder()
                .timeout(aTimeOut)
                .method("Query", aURLs, aPropsIn , aQueryAll )
                .zipped()
                .build();
            return (Hashtable<BG_TURL,Hashtable<String,Object>>) iSrv.RPC( lRequest );
        }

        public void Reconfigure() throws Exception {
            // Takes no arguments and discards any reply; failures arrive only as exceptions.
            iSrv.RPC(sTimeOut, "Reconfigure");
        }

	/**
	 * No checker is consulted for folder creation, unlike the rename, delete, move and copy calls.
	 */
	public boolean CreateFolder(BG_TURL aParent, String aName) throws Exception {
		return (Boolean)iSrv.RPC(
			sTimeOut, 
                        "CreateFolder", 
                        new Object[] { aParent, aName }
                );
	}

        /**
         * Sends aFolder as a third argument under the same remote name.
         */
        public boolean CreateFolder(BG_TURL aParent, String aName, BG_TURL aFolder) throws Exception {
		return (Boolean)iSrv.RPC(
                        sTimeOut, 
                        "CreateFolder", 
                        new Object[] { aParent, aName, aFolder }
                );
	}

        /**
         * Unlike CreateFolder, the reply is cast to a BG_TURL rather than a boolean.
         */
        public BG_TURL CreateFolderX(BG_TURL aParent, String aName) throws Exception {
                return (BG_TURL)iSrv.RPC(
                        sTimeOut, 
                        "CreateFolderX", 
                        new Object[] { aParent, aName }
		);
        }

	public boolean RenameFolder(BG_TURL aFolder, String aName, String aNewName) throws Exception {
            // Renaming is guarded by moveAllowed; a refusal returns false just like a failed
            // server call, so callers cannot tell the two apart, and an exception from the checker
            // propagates.
            if ( iUARChecker != null && ! iUARChecker.moveAllowed() ) return false;
            return (Boolean)iSrv.RPC(
                    sTimeOut, 
                    "RenameFolder", 
                    new Object[] { aFolder, aName, aNewName }
		);
	}

	public boolean DeleteFolder(BG_TURL aFolder, boolean aRecursive) throws Exception {
            // Guarded by deleteAllowed; aRecursive is passed to the server as is.
            if ( iUARChecker != null && ! iUARChecker.deleteAllowed() ) return false;
            return (Boolean)iSrv.RPC(
                    sTimeOut, 
                    "DeleteFolder", 
                    new Object[] { aFolder, aRecursive }
		);
	}

        public boolean MoveTheFolder(BG_TURL aFolderFrom, BG_TURL aFolderTo, 
                boolean aAllowOverwrite) throws Exception 
	{
            // Guarded by moveAllowed, like the file moves and RenameFolder.
            if ( iUARChecker != null && ! iUARChecker.moveAllowed() ) return false;
            return (Boolean)iSrv.RPC(
                    sTimeOut, 
                    "MoveTheFolder", 
                    new Object[] { aFolderFrom, aFolderTo, aAllowOverwrite }
		);
        }

        public boolean CopyTheFile(BG_TURL aFileFrom, BG_TURL aFileTo) throws Exception {
            // Guarded by copyAllowed; sends two arguments, while CopyTheFileEx sends the same
            // remote name with a third overwrite flag.
            if ( iUARChecker != null && ! iUARChecker.copyAllowed() ) return false;
            return (Boolean)iSrv.RPC(
                    sTimeOut, 
                    "CopyTheFile", 
                    new Object[]{aFileFrom, aFileTo}
                );
        }
	public boolean CopyTheFileEx(BG_TURL aFileFrom, BG_TURL aFileTo, boolean aAllowOverwrite) throws Exception {
            // Same remote method as CopyTheFile; only the argument count distinguishes the two
            // calls.
            if ( iUARChecker != null && ! iUARChecker.copyAllowed() ) return false;
            return (Boolean)iSrv.RPC(
                    sTimeOut, 
                    "CopyTheFile", 
                    new Object[]{aFileFrom, aFileTo, aAllowOverwrite}
                );
        }

	public boolean MoveTheFile(BG_TURL aFileFrom, BG_TURL aFileTo) throws Exception {
            // Guarded by moveAllowed; MoveTheFileEx adds the overwrite flag under the same remote
            // name.
            if ( iUARChecker != null && ! iUARChecker.moveAllowed() ) return false;
            return (Boolean)iSrv.RPC(
                    sTimeOut, 
                    "MoveTheFile", 
                    new Object[]{aFileFrom, aFileTo}
                );
        }
	public boolean MoveTheFileEx(BG_TURL aFileFrom, BG_TURL aFileTo, boolean aAllowOverwrite) throws Exception {
            if ( iUARChecker != null && ! iUARChecker.moveAllowed() ) return false;
            return (Boolean)iSrv.RPC(
                    sTimeOut, 
                    "MoveTheFile", 
                    new Object[]{aFileFrom, aFileTo, aAllowOverwrite}
                );
        }

        


	public boolean DeleteTheFile(BG_TURL aFile) throws Exception {
            // Guarded by deleteAllowed; the reply is unboxed to a boolean.
            if ( iUARChecker != null && ! iUARChecker.deleteAllowed() ) return false;
            return (Boolean)iSrv.RPC(
                    sTimeOut,
                    "DeleteTheFile",
                    new Object[] { aFile }
                );
	}

	public boolean[] DeleteFiles(BG_TURL[] aFiles) throws Exception {
            // Java initializes every element to false, so a refused check returns all false
            // without contacting the server.
            boolean[] lResult = new boolean[aFiles.length];
            if ( iUARChecker == null || iUARChecker.deleteAllowed() ) {
                List<BG_TURL> lFiles = new ArrayList<BG_TURL>(aFiles.length);
                // The array is copied into a List because that is the form sent to the server.
                Collections.addAll(lFiles, aFiles);
                List<Boolean> lResult2 =  (List<Boolean>)iSrv.RPC(
                    sTimeOut, 
                    "DeleteFiles", 
                    new Object[] { lFiles }
                );
                // Results are copied by position and the loop is bound by the reply's size; for
                // example, three files with reply [true, false, true] give the same array, and a
                // shorter reply leaves the remaining entries false.
                for (int i=0; i<lResult2.size(); ++i) {
                    lResult[i] = lResult2.get(i);
                }
            }
            return lResult;
	}

	public BG_TFileInfo GetFileInfo(BG_TURL aURL) throws Exception {
		// Asks only for the "Info" property and casts it; the result is null when the server did
		// not fill it.
		return (BG_TFileInfo)Query(aURL, "Info");
	}
	/*! Returns false when the file info could not be retrieved */
	public boolean FileExists(BG_TURL aURL) throws Exception {
            // True only when a BG_TFileInfo came back and GetType() returns 1;
            // BG_ECouldNotGetFileInfo gives false, while other exceptions, including
            // BG_ENotADirectory, propagate.
            try {
		BG_TFileInfo lFileInfo = GetFileInfo(aURL);
		return lFileInfo != null && 1 == lFileInfo.GetType();
            } catch ( BG_ECouldNotGetFileInfo e ) {
               return false;
            }
	}

	/*! Returns false when the file info could not be retrieved */
	public boolean DirectoryExists(BG_TURL aURL) throws Exception {
            // Mirrors FileExists but accepts only type code 0; a null info or
            // BG_ECouldNotGetFileInfo gives false.
            try {
		BG_TFileInfo lFileInfo = GetFileInfo(aURL);
		return lFileInfo != null && 0 == lFileInfo.GetType();
            } catch ( BG_ECouldNotGetFileInfo e ) {
               return false;
            }
	}

}
