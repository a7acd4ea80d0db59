package com.ralletor.bg.core.server.fileserver;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
* Client-side proxy to the file server service.
* This class will execute the actual RPC calls on the FS service.
**/
public class FS_TProxy
  {
    /**
     * Each BG_Pack/BG_UnPack level wraps its superclass data in a header and trailer named after
     * the parent class, not after itself. For BG_ECouldNotGetFileInfo the stream holds a
     * BG_EFileInfoException header, then a BG_EException header, then the BG_EException data, then
     * the two trailers in reverse order. Pack and UnPack must use the same names in the same
     * order. Both subclasses below produce identical framing.
     */
    public static class BG_EFileInfoException extends BG_EException
      {
        public void BG_Pack(BG_IOutputStream pOut) throws java.io.IOException
            {
            pOut.InsertClassHeader (BG_EException.class.getSimpleName());
            super.BG_Pack(pOut);
            pOut.InsertClassTrailer (BG_EException.class.getSimpleName());
            }
        public void BG_UnPack(BG_IInputStream pIn) throws java.io.IOException
            {
            pIn.ExtractClassHeader (BG_EException.class.getSimpleName());
            super.BG_UnPack(pIn);
            pIn.ExtractClassTrailer (BG_EException.class.getSimpleName());
            }
      };
    /**
     * FileExists and DirectoryExists catch this exception and answer false.
     */
    public static class BG_ECouldNotGetFileInfo extends BG_EFileInfoException
        {
        public void BG_Pack(BG_IOutputStream pOut) throws java.io.IOException
            {
            pOut.InsertClassHeader (BG_EFileInfoException.class.getSimpleName());
            super.BG_Pack(pOut);
            pOut.InsertClassTrailer (BG_EFileInfoException.class.getSimpleName());
            }
        public void BG_UnPack(BG_IInputStream pIn) throws java.io.IOException
            {
            pIn.ExtractClassHeader (BG_EFileInfoException.class.getSimpleName());
            super.BG_UnPack(pIn);
            pIn.ExtractClassTrailer (BG_EFileInfoException.class.getSimpleName());
            }
        };
    /**
     * No method in this class catches this exception; it reaches the caller.
     */
    public static class BG_ENotADirectory extends BG_EFileInfoException
        {
        public void BG_Pack(BG_IOutputStream pOut) throws java.io.IOException
            {
            pOut.InsertClassHeader (BG_EFileInfoException.class.getSimpleName());
            super.BG_Pack(pOut);
            pOut.InsertClassTrailer (BG_EFileInfoException.class.getSimpleName());
            }
        public void BG_UnPack(BG_IInputStream pIn) throws java.io.IOException
            {
            pIn.ExtractClassHeader (BG_EFileInfoException.class.getSimpleName());
            super.BG_UnPack(pIn);
            pIn.ExtractClassTrailer (BG_EFileInfoException.class.getSimpleName());
            }
        };

    private String iHost;
    /**
     * While this is null, no permission check is made and every operation goes to the server.
     */
    private FS_IUARChecker iUARChecker = null;
    private BGM_TClient iSrv;
    /**
     * Null until the first non-null reply to SupportedFileTypes.
     */
    private BG_TList<String> iSupportedFileTypes;

    // RPC timeout in milliseconds
    private static final int sTimeOut = 120000;

    /**
     * Shared by all instances. Query(BG_TURL) sends it as the request table.
     */
    private static Hashtable<String,Object> sDummy = new Hashtable<String,Object>(1);


    /**
     * Constructor with host info
     * @param pHost Hostname to contact
     */
    public FS_TProxy(String pHost)
        {
        iHost = pHost;
        // Every proxy has its own client, bound to the "FileServer" service on iHost.
        iSrv = new BGM_TClient();
        iSrv.SetConnectionAddress(iHost, "FileServer");
        }


    /**
     * Will set the User-Access-Rights-Checker if any
     * @param pChecker Checker to use
     */
    public void SetUARChecker(FS_IUARChecker pChecker)
        {
        iUARChecker = pChecker;
        }


    /**
     * Cancel the active connection.
     */
    public void CancelConnection()
        {
        iSrv.CancelConnection();
        }


    /**
     * @return Host name
     */
    public String getHost()
        {
        return iHost;
        }


    /**
     * List of file types supported by native file type detection on this host.
     * The list is fetched once and cached.
     */
    public BG_TList<String> SupportedFileTypes() throws Exception
        {
        // A null reply is not cached, so the next call asks the server again. Like the other
        // calls, this waits up to sTimeOut, 120000 ms, which is two minutes.
        if (iSupportedFileTypes == null)
        {
            iSupportedFileTypes = (BG_TList)iSrv.RPC(sTimeOut, "SupportedFileTypes");           
        }
        return iSupportedFileTypes;
     }

    /**
     * All TypeByExtension overloads call the same remote method. The overload chosen at compile
     * time only decides which argument type is sent. The BG_TList variant returns a Hashtable
     * instead of a String.
     */
    public String TypeByExtension(BG_TURL urlPat) throws Exception
        {
        return (String) iSrv.RPC(sTimeOut, "TypeByExtension", new Object[]
                {
                urlPat
                });
        }


    public String TypeByExtension(BG_TFileInfo fileInfoPat) throws Exception
        {
        return (String) iSrv.RPC(sTimeOut, "TypeByExtension", new Object[]
                {
                fileInfoPat
                });
        }


    public String TypeByExtension(String pMimeType) throws Exception
        {
        return (String) iSrv.RPC(sTimeOut, "TypeByExtension", new Object[]
                {
                pMimeType
                });
        }


    public Hashtable TypeByExtension(BG_TList urls) throws Exception
        {
        return (Hashtable) iSrv.RPC(sTimeOut, "TypeByExtension", new Object[]
                {
                urls
                });
        }


    /**
     * Same pattern as TypeByExtension, under the remote name TrueType.
     */
    public String TrueType(BG_TURL urlPat) throws Exception
        {
        return (String) iSrv.RPC(sTimeOut, "TrueType", new Object[]
                {
                urlPat
                });
        }


    public String TrueType(BG_TFileInfo fileInfoPat) throws Exception
        {
        return (String) iSrv.RPC(sTimeOut, "TrueType", new Object[]
                {
                fileInfoPat
                });
        }


    public String TrueType(String pMimeType) throws Exception
        {
        return (String) iSrv.RPC(sTimeOut, "TrueType", new Object[]
                {
                pMimeType
                });
        }


    public Hashtable TrueType(BG_TList urls) throws Exception
        {
        return (Hashtable) iSrv.RPC(sTimeOut, "TrueType", new Object[]
                {
                urls
                });
        }


    /**
     * Determine the true mime-type for a list of URLs. 
     */
    public Hashtable<BG_TURL, String> TrueType(BG_TList<BG_TURL> routes, BG_TList<BG_TURL> fileNameUrls) throws Exception
        {
        // Uses the separate remote name TrueType2 because it sends two lists.
        return (Hashtable<BG_TURL, String>) iSrv.RPC(sTimeOut, "TrueType2", new Object[]
                {
                routes, fileNameUrls
                });
        }


    /**
     * @param urlPat File URL
     * @param mimeType Required file type
     * @return True or false
     */
    public boolean IsOfType(BG_TURL urlPat, String mimeType) throws Exception
        {
        // The reply is unboxed here, so a null reply throws NullPointerException. The same holds
        // for every other boolean-returning call.
        return ((java.lang.Boolean) iSrv.RPC(sTimeOut, "IsOfType", new Object[]
                {
                urlPat, mimeType
                })).booleanValue();
        }


    public boolean IsOfType(BG_TFileInfo fileInfoPat, String mimeType) throws Exception
        {
        return ((java.lang.Boolean) iSrv.RPC(sTimeOut, "IsOfType", new Object[]
                {
                fileInfoPat, mimeType
                })).booleanValue();
        }


    public boolean IsOfType(String urlPat, String mimeType) throws Exception
        {
        return ((java.lang.Boolean) iSrv.RPC(sTimeOut, "IsOfType", new Object[]
                {
                urlPat, mimeType
                })).booleanValue();
        }


    /**
     * Unlike the single-file variants, the list variant returns the raw Hashtable without
     * unboxing.
     */
    public Hashtable IsOfType(BG_TList urls, String mimeType) throws Exception
        {
        return (Hashtable) iSrv.RPC(sTimeOut, "IsOfType", new Object[]
                {
                urls, mimeType
                });
        }


    /**
     * List info of files within a folder
     * @param ingress The folder to contact
     * @param excludePat Exclude files matching this pattern
     * @param includePat Include files matching this pattern
     * @param recursive If recursion should be performed
     * @param depth Recursion depth
     */
    public BG_TList<BG_TFileInfo> Children(BG_TURL ingress, String excludePat, String includePat,
                                 boolean recursive, int depth) throws Exception
        {
        // recursive is sent as a Boolean object and depth is wrapped in BG_TUInt8.
        return (BG_TList<BG_TFileInfo>) iSrv.RPC
                (
                sTimeOut, "Children",
                new Object[]
                {
                ingress, excludePat, includePat, recursive ? Boolean.TRUE : Boolean.FALSE, new BG_TUInt8(depth)
                }
                );
        }


    /**
     * The shorter overloads default to "*" for both patterns, non-recursive, and depth 0.
     */
    public BG_TList<BG_TFileInfo> Children(BG_TURL ingress) throws Exception
        {
        return this.Children(ingress, "*", "*", false, 0);
        }


    public BG_TList<BG_TFileInfo> Children(BG_TURL ingress, String excludePat) throws Exception
        {
        return this.Children(ingress, excludePat, "*", false, 0);
        }


    public BG_TList<BG_TFileInfo> Children(BG_TURL ingress, String excludePat, String includePat) throws Exception
        {
        return this.Children(ingress, excludePat, includePat, false, 0);
        }


    public BG_TList<BG_TFileInfo> Children(BG_TURL ingress, String excludePat, String includePat, 
                                  boolean recursive) throws Exception
        {
        return this.Children(ingress, excludePat, includePat, recursive, 0);
        }


    /**
     * Query parts of a file object.
     * @param pFile The file to query
     * @return Results in hashtable of outspecs
     */
    public Hashtable Query(BG_TURL pFile) throws Exception
        {
        // This is the only overload that defaults pExternalID to true; the others send false.
        return Query(sTimeOut, pFile, sDummy, true);
        }


    /**
     * Query one part of a file object.
     * @param pFile The file to query
     * @param outspec A requested part
     * @return The value of the requested part
     */
    public Object Query(BG_TURL pFile,String outspec) throws Exception
        // Query single var
        {
        // Returns null when the reply is null or has no entry for outspec. That includes parts
        // that came back holding only the placeholder, because those are removed.
        Hashtable result = Query(sTimeOut, pFile,new String[]{outspec});
        return (result != null)?result.get(outspec):null;
        }


    /**
     * Query parts of a file object.
     * @param pFile The file to query
     * @param outspecs The requested parts (length, dimension, etc)
     * @return Results in hashtable of outspecs
     */
    public Hashtable Query(BG_TURL pFile, String[] outspecs) throws Exception
        {
        return Query(sTimeOut, pFile, outspecs);
        }


    public Hashtable Query(int pTimeOut,BG_TURL pFile, String[] outspecs) throws Exception
        // Query an array
        {
        // Each part is sent with the shared BG_TAnyNull.sInstance as placeholder. Duplicate names
        // collapse into one key, and an empty array sends an empty table. Example: asking for
        // {"length", "dimension"} when only length comes back filled returns a table holding just
        // length.
        Hashtable result,query = new Hashtable(outspecs.length);
        for (String outspec: outspecs) { query.put(outspec, BG_TAnyNull.sInstance);}

        result = Query(pTimeOut,pFile,query,false);
        if (result != null)
        {
            // Drop the parts for which no value was returned
            for (Iterator iter = result.keySet().iterator();iter.hasNext();)
            {
                // Compared by identity with the placeholder instance, not with equals.
                if (result.get(iter.next()) == BG_TAnyNull.sInstance)
                {
                    // Removal must go through the iterator; calling result.remove inside this loop
                    // would throw ConcurrentModificationException.
                    iter.remove();
                }
            }
        }
        return result;
        }


    public Hashtable<String, Object> Query(BG_TURL pFile, Hashtable<String, Object> query) throws Exception
        {
        return this.Query(sTimeOut, pFile, query, false);
        }


    public Hashtable<String, Object> Query(BG_TURL pFile, Hashtable<String, Object> query, boolean pExternalID) throws Exception
        {
        return this.Query(sTimeOut, pFile, query, pExternalID);
        }


    public Hashtable<String, Object> Query(int pTimeOut, BG_TURL pFile, Hashtable<String, Object> query, boolean pExternalID) throws Exception
        {
        // pExternalID is sent as a Boolean object. The Vector overload below sends the same value
        // through autoboxing, under the same remote name.
        return (Hashtable) iSrv.RPC(pTimeOut, "Query", new Object[]
                {
                pFile, query, pExternalID ? Boolean.TRUE : Boolean.FALSE
                });
        }


    /**
     * Query parts of a multiple file objects.
     * @param pFile List of the files to query
     * @param query The requested parts (default, dimension, etc)
     * @return Results in Hashtable with filename as key, the value is the same hashtable as the other Query returns.
     */
    public Hashtable<BG_TURL, Hashtable<String, Object>> Query(Vector<BG_TURL> pFile, Hashtable<String, Object> query, boolean pExternalID) throws Exception
        {
        return Query(sTimeOut, pFile, query, pExternalID);
        }


    public Hashtable<BG_TURL, Hashtable<String, Object>> Query(int pTimeOut, Vector<BG_TURL> pFile, Hashtable<String, Object> query, boolean pExternalID) throws Exception
        {
        return (Hashtable) iSrv.RPC(pTimeOut, "Query", new Object[]
                {
                pFile, query, pExternalID
                });
        }


    /**
     * Ask file server to reconfigure itself.
     **/
    public void Reconfigure() throws Exception
        {
        iSrv.RPC(sTimeOut, "Reconfigure");
        }


    /**
     * Create a new folder
     * @param parentFolder Url of the new folder's parent
     * @param newFolder Name of the new folder
     * @return True if success, false otherwise
     */
    public boolean CreateFolder(BG_TURL parentFolder, String newFolder) throws Exception
        {
        return ((java.lang.Boolean) iSrv.RPC(sTimeOut, "CreateFolder", new Object[]
                {
                parentFolder, newFolder
                })).booleanValue();
        }


    /**
     * Create a new folder and return its Url.
     * @param pParentFolder Url of the new folder's parent
     * @param pNewFolder Name of the new folder
     * @return The Url
     */
    public BG_TURL CreateFolderX(BG_TURL pParentFolder, String pNewFolder) throws Exception
        {
        return ((BG_TURL) iSrv.RPC(sTimeOut, "CreateFolderX", new Object[]
                {
                pParentFolder, pNewFolder
                }));
        }


    /**
     * Rename the folder
     * @param folder Url of the folder to rename
     * @param oldFolder Current folder's name
     * @param newFolder New folder's name
     * @return True if success, false otherwise
     */
    public boolean RenameFolder(BG_TURL folder, String oldFolder, String newFolder) throws Exception
        {
        if (iUARChecker == null) // No checker object
        {
            // A rename is gated by moveAllowed, not by a permission of its own. When denied, false
            // is returned without contacting the server.
            return ((java.lang.Boolean) iSrv.RPC(sTimeOut, "RenameFolder", new Object[]
                    {
                    folder, oldFolder, newFolder
                    })).booleanValue();
        }
        if (iUARChecker.moveAllowed()) // move ok
        {
            return ((java.lang.Boolean) iSrv.RPC(sTimeOut, "RenameFolder", new Object[]
                    {
                    folder, oldFolder, newFolder
                    })).booleanValue();
        }
        return false; // Move not allowed
        }


    /**
     * Delete the folder
     * @param folder Url of the folder to delete
     * @param deleteNonEmptyFolder If set to true, folders containing other folders/images will be emptied and deleted.
     * @return True if success, false otherwise
     */
    public boolean DeleteFolder(BG_TURL folder, boolean deleteNonEmptyFolder) throws Exception
        {
        if (iUARChecker == null) // No checker object
        {
            // Gated by deleteAllowed. When denied, false is returned without an RPC.
            return ((java.lang.Boolean) iSrv.RPC(sTimeOut, "DeleteFolder", new Object[]
                    {
                    folder, new Boolean(deleteNonEmptyFolder)
                    })).booleanValue();
        }
        if (iUARChecker.deleteAllowed()) // Delete ok
        {
            return ((java.lang.Boolean) iSrv.RPC(sTimeOut, "DeleteFolder", new Object[]
                    {
                    folder, new Boolean(deleteNonEmptyFolder)
                    })).booleanValue();
        }
        return false; // Delete not allowed
        }


    /**
     * Copy a single file
     * @param source Url of the file to copy
     * @param destination Url of destination
     * @return True if success, false otherwise
     */
    public boolean CopyTheFile(BG_TURL source, BG_TURL destination) throws Exception
        {
        // Same gating as the Ex variant, written as a single condition.
        if (iUARChecker != null && !iUARChecker.copyAllowed()) // Copy not allowed
        {
            return false;
        }
        return ((java.lang.Boolean) iSrv.RPC(sTimeOut, "CopyTheFile", new Object[]
                {
                source, destination
                })).booleanValue();
        }


    /**
     * Copy a single file.
     * @param sourceFile Url of the file to copy
     * @param targetFile Url of destination
     * @param overWrite Tells whether to overwrite existing files
     * @return True if success, false otherwise
     */
    public boolean CopyTheFileEx(BG_TURL sourceFile, BG_TURL targetFile, boolean overWrite) throws Exception
        {
        if (iUARChecker == null) // No checker object
        {
            // Sends the remote name CopyTheFile with a third argument for overwrite.
            return ((java.lang.Boolean) iSrv.RPC(sTimeOut, "CopyTheFile", new Object[]
                    {
                    sourceFile, targetFile, new Boolean(overWrite)
                    })).booleanValue();
        }
        if (iUARChecker.copyAllowed()) // Copy ok
        {
            return ((java.lang.Boolean) iSrv.RPC(sTimeOut, "CopyTheFile", new Object[]
                    {
                    sourceFile, targetFile, new Boolean(overWrite)
                    })).booleanValue();
        }
        return false; // Copy not allowed
        }


    /**
     * Move a single file
     * @param source Url of the file to move
     * @param destination Url of destination
     * @return True if success, false otherwise
     */
    public boolean MoveTheFile(BG_TURL source, BG_TURL destination) throws Exception
        {
        if (iUARChecker != null && !iUARChecker.moveAllowed()) // Move not allowed
        {
            return false;
        }
        return ((java.lang.Boolean) iSrv.RPC(sTimeOut, "MoveTheFile", new Object[]
                {
                source, destination
                })).booleanValue();
        }


    /**
     * Move a single file.
     * @param sourceFile Url of the file to move
     * @param targetFile Url of destination
     * @param overWrite Tells whether to overwrite existing files
     * @return True if success, false otherwise
     */
    public boolean MoveTheFileEx(BG_TURL sourceFile, BG_TURL targetFile, boolean overWrite) throws Exception
        {
        if (iUARChecker == null) // No checker object
        {
            // Sends the remote name MoveTheFile with a third argument for overwrite, gated by
            // moveAllowed.
            return ((java.lang.Boolean) iSrv.RPC(sTimeOut, "MoveTheFile", new Object[]
                    {
                    sourceFile, targetFile, new Boolean(overWrite)
                    })).booleanValue();
        }
        if (iUARChecker.moveAllowed()) // move ok
        {
            return ((java.lang.Boolean) iSrv.RPC(sTimeOut, "MoveTheFile", new Object[]
                    {
                    sourceFile, targetFile, new Boolean(overWrite)
                    })).booleanValue();
        }
        return false; // Move not allowed
        }


    /**
     * Delete a single file
     * @param file Url of the file to delete
     * @return True if success, false otherwise
     */
    public boolean DeleteTheFile(BG_TURL file) throws Exception
        {
        if (iUARChecker == null) // No checker object
        {
            return ((java.lang.Boolean) iSrv.RPC(sTimeOut, "DeleteTheFile", new Object[]
                    {
                    file
                    })).booleanValue();
        }
        if (iUARChecker.deleteAllowed()) // delete ok
        {
            return ((java.lang.Boolean) iSrv.RPC(sTimeOut, "DeleteTheFile", new Object[]
                    {
                    file
                    })).booleanValue();
        }
        return false; // Delete not allowed
        }


    public boolean[] DeleteFiles(BG_TURL[] files) throws Exception
        {
        // Starts all false. When deletion is not allowed, this array is returned as is and no RPC
        // is made.
        boolean[] ret = new boolean[files.length];
        if (iUARChecker == null || iUARChecker.deleteAllowed()) // everything ok
        {            
            Vector<BG_TURL> v = new Vector<BG_TURL>(files.length);
            for (int i = 0; i < files.length; i++)
            {
                v.addElement(files[i]);
            }
            // The reply is copied by index. A shorter reply leaves the remaining entries false; a
            // longer one throws ArrayIndexOutOfBoundsException.
            Vector<Boolean> vret = (Vector<Boolean>) iSrv.RPC(sTimeOut, "DeleteFiles", new Object[] {v});
            // Convert to boolean[]
            for (int i = 0; i < vret.size(); i++)
            {
                ret[i] = vret.get(i).booleanValue();
            }
        }
        return ret;
        }

    public BG_TFileInfo GetFileInfo(BG_TURL pFile) throws Exception
        {
        // Returns null when the reply has no Info part.
        return (BG_TFileInfo) Query(pFile, "Info");
        }


    public boolean FileExists(BG_TURL pFile) throws Exception
    // Return true if path points to an existing file. Return false if the
    // path points to a folder, or the file doesn't exist
        {
        // Only BG_ECouldNotGetFileInfo turns into false. Other exceptions, BG_ENotADirectory
        // included, reach the caller.
        try
        {
            BG_TFileInfo info = GetFileInfo(pFile);
            // Type code 1 means a file. DirectoryExists is identical except that it checks for 0.
            return ((info != null) && (1 == info.GetType())); // File type
        }
        catch (BG_ECouldNotGetFileInfo e)
            {}
        return false;
        }


    public boolean DirectoryExists(BG_TURL pFile) throws Exception
    // Return true if path points to an existing folder. Return false if the
    // path points to a file, or the folder doesn't exist
        {
        try
        {
            BG_TFileInfo info = GetFileInfo(pFile);
            return ((info != null) && (0 == info.GetType())); // Directory type
        }
        catch (BG_ECouldNotGetFileInfo e)
            {}
        return false;
        }
  }
