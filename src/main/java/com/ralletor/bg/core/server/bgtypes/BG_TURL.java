/*
 * Models a file-style URL as protocol, user, password, host, port, a path stored without leading
 * or trailing slash, and a parameter string. It is built from escaped strings (the public
 * constructor), unescaped strings (FromString2), java URIs, UNC names and local paths, and
 * rendered back escaped by toString (cached in iStrRep) or unescaped by toString2; both renderers
 * share the static sBuf under its lock. Path helpers (SetPath, Parent, Child, the relative
 * constructor) normalize slashes and an escaped drive prefix such as "C%3A/". LocalName and
 * LocalToBG_TURL translate between URLs and file system names: plain unix paths, the Mac mount and
 * share providers set up in the static initializer, or the native share table cached by
 * CalcExports.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Instances are mutable; Parent and Child derive new urls from clone, which copies the field
 * values, and then replace the path through SetPath.
 */
public final class BG_TURL implements Cloneable, Serializable,
               BG_IPackable, BG_IHumanReadable
{
    /**
     * These separators are used both to build and to parse; the password and port separators are
     * the same character, so ParseBG_TURL splits user info off at '@' before it looks for a port
     * ':' in the host part.
     */
    public static final String sProtocolSeparator = "://";
    public static final String sPasswordSeparator = ":";
    public static final String sUserSeparator = "@";
    public static final String sPortSeparator = ":";
    public static final String sPathSeparator = "/";
    public static final String sParamSeparator = "?";
    public static final String sFileSeparator = "/";

    /**
     * Lookup table for UnSFM, indexed by c - 0xF020 for 0xF020..0xF02A, so it must keep exactly 11
     * entries in this order.
     */
    private static final char[] sUnSFMChars =  new char[] { 0x22, 0x2A, 0x2F, 0x3C,
                             0x3E, 0x3F, 0x5C, 0x7C, 0x20, 0x2E,
                             0xF0};

    /**
     * Registry key read by CalcExportsViaRegistry; CalcExports only takes that route when its
     * bUseReg constant is true, while DBGHelper1 calls it directly.
     */
    private static final String sRegistryShares = 
            "SYSTEM\\CurrentControlSet\\Services\\LanmanServer\\Shares";
    private static final String sFileProtocol = "file";
    private static final String sCloudProtocol = "ec";

    /**
     * Process-wide flag read by equals and IsAncestorOf; while false, the part of the path from
     * its first '/' on must match with exact case.
     */
    private static boolean sCaseInsensitiveComparing = false;
    
    /**
     * Filled once by the static initializer; stays null when the local host lookup fails, in which
     * case HostName retries the lookup on every call.
     */
    private static String sLocalHostName;
    /**
     * Only set when the full host name has a dot after its first character, e.g. "build01.example"
     * gives "build01"; otherwise it stays null.
     */
    private static String sShortLocalHostName;
    /**
     * Share name to shared folder path, filled lazily by CalcExports; null until then, and
     * WhenShareAdded and WhenShareRemoved use it without a null check, so CalcExports must have
     * run before them when no share provider exists.
     */
    private static Hashtable sExportedFileSystems = null;
    /**
     * Upper-cased share name to the share name as stored in sExportedFileSystems, so CalcShare and
     * WhenShareRemoved can find a share regardless of case.
     */
    private static Hashtable sExportedFileSystems2 = null;

    /**
     * One buffer for all instances; toString_ and toString2 lock on it while they fill it, so
     * renderings never interleave.
     */
    private static StringBuffer sBuf = new StringBuffer(200);
    /**
     * The two providers are created only on a Mac; whether they are null selects the OSX branches
     * of LocalName, LocalToBG_TURL, FolderForShareName and ResetShares.
     */
    private static BG_TShareInfoProvider sShareInfoProvider;
    private static BG_TMountInfoProvider sMountInfoProvider;
    /**
     * Prefix for a local share that no provider knows; read from a system property, with
     * "/Volumes/" as the default.
     */
    private static String sDefaultOSXMountPoint;
 
    static {
        // Each step has its own try, so a failing host lookup still lets the property reads and
        // the provider setup run.
        try {
            sLocalHostName = java.net.InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            if (sLocalHostName != null) {
                // dotpos > 0 keeps a name that starts with a dot from giving an empty short name.
                int dotpos = sLocalHostName.indexOf('.');
                if (dotpos > 0) {
                    sShortLocalHostName = sLocalHostName.substring(0, dotpos);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            sDefaultOSXMountPoint = System.getProperty("bg_turl.osx.mountpoint", "/Volumes/");
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
         
        // Run OSX specific settings
        if (BG_TUtils.RunningOnMac()) {
            // Cache lifetimes in milliseconds; Long.getLong returns the default when the property
            // is unset or not a number.
            long mountCacheTime = 5000L;
            long shareCacheTime = 60000L;
            try {
                mountCacheTime = Long.getLong("bg_turl.osx.cachemounts", 5000L);
                shareCacheTime = Long.getLong("bg_turl.osx.cacheshares", 60000L);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            
            // we assume that we are on Mac OSX
            sMountInfoProvider = new BG_TMountInfoProvider();
            sShareInfoProvider = new BG_TShareInfoProvider();
            sMountInfoProvider.setCacheTime(mountCacheTime);
            sShareInfoProvider.setCacheTime(shareCacheTime);
        }
    }

    /**
     * The protocol is kept as given; toString and toString2 lower-case it only when rendering.
     */
    private String iProtocol;
    private String iUser;
    private String iPassword;
    private String iHost;
    /**
     * Zero means "no port": the renderers then leave out the ":port" part, and ParseURI maps a
     * missing URI port (-1) to zero.
     */
    private int iPort; // port on the remote host
    private String iPath;
    /**
     * Kept as it was found after the '?' and appended unchanged by both renderers; the parsers
     * never decode it.
     */
    private String iParams;
    /**
     * Cached result of toString_; null means it must be rebuilt on the next toString call.
     */
    private String iStrRep = null;

    /**
     * Starts every field empty rather than null so the renderers and equals can call length and
     * compare on them before a parser fills them.
     */
    BG_TURL()
    {
        iProtocol = "";
        iUser = "";
        iPassword = "";
        iHost = "";
        iPort = 0;
        iPath = "";
        iParams = "";
        iStrRep = null;
    }

    /**
     * Copies every field of aURL and clears the cached string, since the copy may differ from any
     * string this object rendered before.
     */
    private void Duplicate(BG_TURL aURL)
    {
        iProtocol = aURL.iProtocol;
        iUser = aURL.iUser;
        iPassword = aURL.iPassword;
        iHost = aURL.iHost;
        iPort = aURL.iPort;
        iPath = aURL.iPath;
        iParams = aURL.iParams;
        iStrRep = null;
    }

    /**
     * Parses an escaped url string like file://host/data/a%20b.java
     * @param urlString - the string representation of an url
     * @throws Exception when the parsing failed
     */
    public BG_TURL(String urlString)  throws Exception {
        ParseBG_TURL(urlString, true);
        iStrRep = null;
    }

   
    /**
     * {@inheritDoc}
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() 
    {
        // equals compares host and path without case, so the hash is computed from them in
        // lower case.
        return (iHost + "/" + iPath).toLowerCase(Locale.ROOT).hashCode();
    }
    
    /**
     * Changes the default comparing behaviour of BG_TURL.
     * Default value = false.
     */
    public static void SetCaseInsensitiveComparing(boolean caseInsensitiveComparing)
    {
        // Prints the new setting to standard output on every call before storing it in the shared
        // flag.
        System.out.println("Setting BG_TURL.CaseInSensitiveComparing to " + caseInsensitiveComparing);
        sCaseInsensitiveComparing = caseInsensitiveComparing;
    }

    /**
     * {@inheritDoc}
     * @see Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Object.equals here is the identity test, a fast path for comparing an object with
        // itself.
        if (super.equals(obj)) return true;
        if (!(obj instanceof BG_TURL)) return false;
        
        BG_TURL urlObj = (BG_TURL) obj;
        
        // Check path case insensitive
        if (!iPath.equalsIgnoreCase(urlObj.iPath)) 
            return false;
         
        // the string representation of the BG_TURL can vary, eg drive letter
        if (!sCaseInsensitiveComparing)
        {
            // With case-sensitive comparing, the paths already match without case and so have the
            // same length; only the first segment (share or drive) may then differ in case, e.g.
            // "C%3A/Data" equals "c%3A/Data" but not "C%3A/data".
            int slashPathPos = iPath.indexOf("/".charAt(0));
            if (slashPathPos >= 0)
            {
                // Make sure the path behind the drive letter is identical  
                if (!iPath.substring(slashPathPos).equals(urlObj.iPath.substring(slashPathPos)))
                    return false;
            }
        }    
        
        // Host and protocol are compared without case; params, user and password must match
        // exactly.
        if (!iHost.equalsIgnoreCase(urlObj.iHost)) 
            return false;
        
        if (iParams.compareTo(urlObj.iParams)!=0) 
            return false;
        
        if (iUser.compareTo(urlObj.iUser)!=0) 
            return false;
        
        if (iPassword.compareTo(urlObj.iPassword)!=0) 
            return false;
        
        if (!iProtocol.equalsIgnoreCase(urlObj.iProtocol)) 
            return false;
        
        if (iPort!=urlObj.iPort) 
            return false;
        
        return true;
    }
    
    /**
     * Builds a file url of aExtHost from a raw local or UNC path: backslashes become '/', trailing
     * spaces go, double slashes collapse, an escaped drive is split off and a trailing slash
     * removed; e.g. "data\\\\x\\" gives "data/x".
     */
    private BG_TURL(String aExtHost, String aPath) {
        this();
        SetProtocol(sFileProtocol);
        SetHost(aExtHost);
        String newpath = Back2ForwSlash(aPath);

        // collapse repeated use of file separators //
        while (true) {
            // Each pass removes one slash from the first "//", so runs of any length collapse to
            // one.
            int nb = newpath.indexOf("//");
            if (nb < 0)
                break;
            newpath = newpath.substring(0, nb) + newpath.substring(nb + 1);
         }

        // capture drive info such as C:
        String[] res = ExtrDrive(newpath);
        // ExtrDrive only recognizes an escaped "X%3A" drive; the drive part keeps its own trailing
        // '/' so it can be prepended as is.
        String dr = res[1];
        newpath = res[0];

        // then, we strip tailing file separator
        if (newpath.endsWith("/"))
            newpath = newpath.substring(0, newpath.length() -1);

        SetPath(dr + newpath);
    }

    /**
     * Resolves aRelPath against aBase's path one segment at a time: "." is skipped, an empty
     * segment (leading or doubled '/') restarts from the top, ".." drops the last segment and any
     * other segment is appended; the base drive is put back at the end. E.g. base path "C%3A/a/b"
     * with "../c" gives "C%3A/a/c".
     */
    public BG_TURL(BG_TURL aBase, String aRelPath) throws Exception 
    {
        if (aBase == null)
            throw new Exception("invalid argument");
        if (aRelPath == null)
            throw new Exception("invalid argument");
        
        // Rejects '<' and '>' before any field is copied, so a bad relative path leaves nothing
        // half-built.
        CheckIllegalChars(aRelPath);
        
        iProtocol = aBase.iProtocol;
        iUser = aBase.iUser;
        iPassword = aBase.iPassword;
        iHost = aBase.iHost;
        iPort = aBase.iPort;
        // The parameters of the base are kept; the relative path cannot carry its own.
        iParams = aBase.iParams;
        iStrRep = null;

        String relpath = Back2ForwSlash(aRelPath);

        // capture drive info such as C:
        String[] res = ExtrDrive(aBase.GetPath());
        String dr = res[1];
        StringBuffer sb = new StringBuffer(255);
        sb.append(res[0]);

        int idxStart = 0;
        // Only segments followed by a '/' are handled in the first branch; the text after the last
        // '/' is appended by the else branch, which ends the loop.
        while (idxStart < relpath.length()) {
            int idxEnd = relpath.indexOf(sFileSeparator.charAt(0), idxStart);
            if (idxEnd >= 0) {
                String frag = relpath.substring(idxStart, idxEnd);
                idxStart = idxEnd + 1;
                if (frag.compareTo(".") == 0)
                    continue;
                else if (frag.compareTo("") == 0) {
                    // An empty segment means the relative path was absolute from this point, so
                    // everything collected so far is dropped.
                    sb.setLength(0);
                    continue; // absolute path
                }
                else if (frag.compareTo("..") == 0) {
                    // ".." on an empty path cannot go higher and fails rather than silently
                    // staying at the top.
                    if (sb.length() <= 0)
                        throw new Exception("BG_TURL:Top reached");
                    int k = sb.toString().lastIndexOf(sFileSeparator.charAt(0));
                    // A single remaining segment is removed entirely, leaving the top of the path.
                    if (k < 0) {
                        sb.setLength(0);
                        continue; // points to topmost
                    }
                    else { // strip leaf
                        String newbase = sb.toString().substring(0, k);
                        sb.setLength(0);
                        sb = sb.append(newbase);
                    }
                }
                else { // append
                    if (sb.length() <= 0) {
                        sb.setLength(0);
                        sb.append(frag);
                    }
                    else
                        sb.append(sFileSeparator).append(frag);
                }
            }
            else {
                // The last segment is appended as is, so a trailing "." or ".." there is not
                // resolved.
                if (sb.length() <= 0) {
                    sb.setLength(0);
                    sb.append(relpath.substring(idxStart));
                }
                else
                    sb.append(sFileSeparator).append(relpath.substring(idxStart));
                break;
            }
        }

        sb.insert(0, dr);
        SetPath(sb.toString());
    }

    public int GetPort() 
    { 
        return iPort;
    }

    public String GetProtocol() 
    {
        return iProtocol;
    }

    /**
     * @return true for a file: url (the protocol compared without case).
     */
    public boolean isFileProtocol()
    {
        return sFileProtocol.equalsIgnoreCase(iProtocol);
    }

    /**
     * @return true for an ec: url, a file of the cloud repository (the protocol compared without
     * case).
     */
    public boolean isCloudProtocol()
    {
        return sCloudProtocol.equalsIgnoreCase(iProtocol);
    }

    public String GetUser() 
    {
        return iUser;
    }

    public String GetPassword() 
    {
        return iPassword;
    }

    public String GetHost() 
    {
        return iHost;
    }

    /**
     * Returns the host up to its first dot, e.g. "srv.example" gives "srv"; a host starting with a
     * dot or without one is returned whole.
     */
    String GetShortHost() 
    {
        if (iHost == null) {
            return null;
        }
        
        String shortHost;
        
        int idx = iHost.indexOf('.');
        if (idx > 0) {
            shortHost = iHost.substring(0, idx);
        } else {
            shortHost = iHost;
        }
        
        return shortHost;
    }

    /**
     * First path segment, or the whole path when it has no '/' or starts with one; unlike
     * ShareName it neither requires a host nor rejects a drive segment, and it returns "" for an
     * empty path.
     */
    public String GetShareName() 
    {
       
        String name = iPath;
        int k = name.indexOf(sFileSeparator);
        if (k > 0) 
            name = name.substring(0, k);
        
        return name;
    }

    public String GetPath()
    {
        return iPath;
    }

    public String GetParams() 
    {
        return iParams;
    }

    /**
     * SetProtocol, SetHost and SetPath each clear iStrRep so toString renders the changed value.
     */
    final void SetProtocol(String aProtocol) 
    {
        iProtocol = aProtocol;
        iStrRep = null;
    }

    final void SetHost(String aExtHost) 
    {
        iHost = aExtHost;
        iStrRep = null;
    }

    /**
     * Collapses every "//" to "/" and then removes one trailing slash; e.g. "a//b/" becomes "a/b/"
     * after the loop and "a/b" after StripEndingSlash. A leading slash is kept.
     */
    final void SetPath(String aPath) 
    {
        String path = aPath;

        // collapse repeated use of file separators //
        int nb = path.indexOf("//");
        while( nb>=0 ){
            String p = path.substring(0,nb+1);
            if ( nb+1<path.length() ){
                path = p + path.substring(nb+2);
            } else {
                path = p;
                break;
            }
            nb = path.indexOf("//");
        }

        iPath = StripEndingSlash(path);
        iStrRep = null;
    }

    public void SetParams(String aString) 
    {
        iParams = aString;
    }

    /**
     * Same as toString2(true): the parameters are included.
     */
    public String toString2() 
    {
        return toString2(true);
    }
    /**
     * String representation of a BG_TURL, without escaping
     * @param incl_params when set, the parameters also become part of the string
     * @return the string representation of the url
     */
    public String toString2(boolean incl_params) 
    {
        // The shared buffer is reset and filled only while holding its lock.
        synchronized (sBuf) {
            String URIstring = null;
            try {
                sBuf.setLength(0);
                sBuf.append(iProtocol.toLowerCase());
                sBuf.append(sProtocolSeparator);

                if (iUser.length() > 0) {
                    sBuf.append(iUser);

                    if (iPassword.length() > 0) {
                        sBuf.append(sPasswordSeparator);
                        sBuf.append(iPassword);
                    }
                    sBuf.append(sUserSeparator);
                }

                sBuf.append(iHost.toLowerCase());
                
                if (iPort != 0) {
                    sBuf.append(sPortSeparator);
                    sBuf.append(iPort);
                }
                
                sBuf.append(sPathSeparator);
                sBuf.append(iPath);
                
                // With incl_params false, IsAncestorOf can compare locations without the
                // parameters.
                if ((incl_params == true) && (iParams != null) && (iParams.length() > 0)) {
                    sBuf.append(sParamSeparator);
                    sBuf.append(iParams);
                }
            
                // On an exception the stack trace is printed and null is returned instead of a
                // string.
                URIstring = sBuf.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return URIstring;
        }
    }

    /**
     * Parse a url from a String representation that is not escaped
     */
    public static BG_TURL FromString2(String aURIString) throws BG_EHRSyntaxError
    {
        // Parses without escaping, so user, password, host and path are taken literally; a '?'
        // after the last '/' still starts the parameters.
        BG_TURL aURL = new BG_TURL();
        aURL.ParseBG_TURL(aURIString, false);
        return aURL;
    }

    /**
     * The url as it is named from other machines when it is reached through aHost: a url whose
     * host is this machine (its full or short name, "localhost" or a loopback address) gets
     * aHost as host; any other url is returned as a copy. Protocol, user, port, path and
     * parameters are kept.
     * @param aURL the url, not null
     * @param aHost the name the other machines reach this host by; null or empty keeps the host
     * @return a new url
     */
    public static BG_TURL ToPublicURL(BG_TURL aURL, String aHost)
    {
        BG_TURL res = new BG_TURL();
        res.Duplicate(aURL);
        if ((aHost != null) && (aHost.length() > 0)) {
            String host = aURL.iHost;
            // The same tests as IsThisHost: an empty host, "localhost", a 127.x address, "::1" or
            // this machine's full or short name.
            boolean local = (host == null) || (host.length() == 0)
                    || host.equalsIgnoreCase("localhost")
                    || host.startsWith("127.") || host.equals("::1")
                    || aURL.isOnLocalHost();
            if (local) {
                res.SetHost(aHost);
            }
        }
        return res;
    }
    /**
     * create (roughly) an native java URI from this BG_TURL
     * @return the uri
     */
    public URI ToURI() throws Exception
    {
        // Uses the "file" scheme whatever iProtocol holds, and passes only host and path; user,
        // password, port and parameters are not carried over.
        URI res = new java.net.URI(
                      sFileProtocol, "//" + iHost, "/" + iPath, null
                  );
        return res;
    }
    /**
     * Accepts only absolute URIs with the file scheme; ParseURI throws for anything else.
     */
    public static BG_TURL FromURI(URI aUri) throws Exception
    {
        BG_TURL b = new BG_TURL();
        b.ParseURI(aUri);
        return b;
    }

    /**
     * Parses a file uri
     */
    private void ParseURI(URI aUri) throws Exception
    {
        // A URI without scheme is relative and is rejected before any other field is read.
        iProtocol = aUri.getScheme();
        if (iProtocol == null)
            throw new Exception("Relative URL is not supported");

        if (!sFileProtocol.equalsIgnoreCase(iProtocol))
            throw new Exception("Protocol " + iProtocol + " is not supported");

        // For a URI without a server-based authority getHost is null; the user, password, host and
        // port then keep the empty values the default constructor gave them.
        String host = aUri.getHost();
        String path = aUri.getPath();
        
        if (host == null)
        {
            // An authority that did not parse as a host is rejected rather than silently dropped.
            String auth = aUri.getAuthority();
            if (auth != null)
                throw new Exception("Authority is not supported in BG_TURL:" + aUri);

            if (path != null && iProtocol.startsWith(sFileProtocol) && path.startsWith("//"))
            {
                // the host ended up in the path, take it out
                int spos = path.indexOf('/', 2);
                if (spos > 0)
                {
                   host = path.substring(2, spos);
                   path = path.substring(spos);
                }
            }
        }

        if (host != null)
        {
            // The raw user info is still %-escaped; FromHex in non-path mode decodes it and throws
            // for characters outside its allowed set.
            String auth = aUri.getRawUserInfo();
            if (auth != null)
            {
                // we have username/password
                int upos = auth.indexOf(sPasswordSeparator.charAt(0));
                if (upos >= 0)
                {
                    iUser = FromHex(auth.substring(0, upos), false);
                    iPassword = FromHex(auth.substring(upos + sPasswordSeparator.length()), false);
                }
                else
                {
                    iUser = FromHex(auth, false);
                    iPassword = "";
                }
            }
            else
            {
                iUser = "";
                iPassword = "";
            }

            iHost = host;
            // java.net.URI reports a missing port as -1, which becomes this class's 0.
            iPort = aUri.getPort();
            if (iPort == -1) iPort = 0;
        }

        if (path == null)
            iPath = "";
        else
        {
            // The leading slash is removed so the path has the same form as one from ParseBG_TURL.
            iPath = path;
            if (iPath.startsWith(sFileSeparator))
                iPath = iPath.substring(1);
        }

        // The decoded query and fragment are joined as "query#fragment" into the parameters, since
        // this class has no separate fragment field.
        StringBuffer buf = new StringBuffer();
        String query = aUri.getQuery();
        if (query != null)
            buf.append(query);

        String fragment = aUri.getFragment();
        if (fragment != null)
            buf.append('#').append(fragment);

        iParams = buf.toString();
    }

    /**
     * String representation of a BG_TURL, with escaped user, password, host and path
     * @return the string representation of the url
     */
    @Override
    public String toString() 
    {
        // Renders once and caches; any later change made through SetProtocol, SetHost, SetPath or
        // Duplicate clears the cache.
        if (iStrRep == null) iStrRep = toString_();
        return iStrRep;
    }

    /**
     * String representation of a BG_TURL, with escaped user, password, host and path
     * @return the string representation of the url
     */
    private final String toString_() 
    {
        // Like toString2, but user, password, host and path go through ToHex, e.g. path "data/a
        // b.java" renders as "data/a%20b.java"; parameters are appended unchanged.
        synchronized (sBuf) {
            String URIstring = null;
            try {
                sBuf.setLength(0);
                sBuf.append(iProtocol.toLowerCase());
                sBuf.append(sProtocolSeparator);

                if (iUser.length() > 0) {
                    sBuf.append(ToHex(iUser));

                    if (iPassword.length() > 0) {
                        sBuf.append(sPasswordSeparator);
                        sBuf.append(ToHex(iPassword));
                    }
                    sBuf.append(sUserSeparator);
                }

                // The host is lower-cased before escaping, so differently cased hosts render the
                // same.
                sBuf.append(ToHex(iHost.toLowerCase()));
                if (iPort != 0) {
                    sBuf.append(sPortSeparator);
                    sBuf.append(iPort);
                }
                
                sBuf.append(sPathSeparator);
                sBuf.append(ToHex(iPath));
                
                if ((iParams != null) && (iParams.length() > 0)) {
                    sBuf.append(sParamSeparator);
                    sBuf.append(iParams);
                }
                URIstring = sBuf.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return URIstring;
        }
    }

    /**
     * Ad-hoc clone()
     */
    @Override
    public Object clone() {
        // Object.clone copies all fields, including the cached string; Parent and Child then call
        // SetPath, which clears it.
        Object v = null;
        try {
            v = super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        
        return v;
    } 

    /**
     * Moves this url when its host equals aRemoteHost (ignoring case). With no real host change it
     * renames the leading share from aShare to aNewShare; with aShare null it only changes the
     * host; otherwise, when the share matches, it changes the host and, if aNewShare is given, the
     * share. E.g. host "srv", path "Jobs/a", RelocateShare("SRV", null, "jobs", "Archive") gives
     * path "Archive/a" and returns true.
     */
    public final boolean RelocateShare(String aRemoteHost, String aNewRemoteHost, 
                                String aShare, String aNewShare) {
        if (aRemoteHost == null)
            return false;
        if (!aRemoteHost.equalsIgnoreCase(iHost)) 
            return false;

        boolean res = false;
        // A new host equal to the old one counts as no host change, so the call is treated as a
        // share rename.
        if (aNewRemoteHost != null && aNewRemoteHost.equalsIgnoreCase(aRemoteHost))
            aNewRemoteHost = null;

        if (aNewRemoteHost == null && aShare != null && aNewShare != null) {
            // Renaming a share to the same name (ignoring case) is a no-op that returns false.
            if (!aShare.equalsIgnoreCase(aNewShare)) {
                String sn = ShareName();
                if (aShare.equalsIgnoreCase(sn)) {
                    res = true;
                    // The rest of the path after the share name, starting with its '/', is kept
                    // under the new share name.
                    String lastpart = (iPath.length() > sn.length()) ? 
                                      iPath.substring(sn.length()) : 
                                      "";
                    iPath = aNewShare + lastpart;
                    iStrRep = null;
                }
            }
        }
        else if (aShare == null) {
            res = true;
            iHost = aNewRemoteHost;
            iStrRep = null;
        }
        else {
            String sn = ShareName();
            if (aShare.equalsIgnoreCase(sn)) {
                res = true;
                iHost = aNewRemoteHost;
                iStrRep = null;

                if (aNewShare != null) {
                    String extra = (iPath.length() > sn.length()) ? 
                                   iPath.substring(sn.length()) : 
                                   "";
                    iPath = aNewShare + extra;
                }
            }
        }
        return res;
    }

    /**
     * Pack
     * @param aBuf - the BG_IOutputStream
     */
    @Override
    public final void BG_Pack(BG_IOutputStream aBuf) throws IOException 
    {
        // The field order here is the wire format; BG_UnPack must read the fields in exactly this
        // order.
        aBuf.WriteObject(iProtocol);
        aBuf.WriteObject(iUser);
        aBuf.WriteObject(iPassword);
        aBuf.WriteObject(iHost);
        // The port goes out as a 32-bit unsigned value and is cast back to int on unpacking.
        aBuf.PushBG_TUInt32(iPort);
        aBuf.WriteObject(iPath);
        aBuf.WriteObject(iParams);
    }

    /**
     * UnPack
     * @param aBuf - the BG_IInputStream
     */
    @Override
    public final void BG_UnPack(BG_IInputStream aBuf) throws IOException 
    {
        iProtocol = (String) aBuf.ReadObject();
        iUser = (String) aBuf.ReadObject();
        iPassword = (String) aBuf.ReadObject();
        iHost = (String) aBuf.ReadObject();
        iPort = (int) aBuf.PullBG_TUInt32();
        // The path is routed through SetPath so a packed path gets the same slash normalization as
        // a parsed one, and the cached string is cleared.
        SetPath((String) aBuf.ReadObject());
        iParams = (String) aBuf.ReadObject();
    }

    /**
     * Write those objects into the supplied PrintWriter, so, they can be read back with the interface BG_IHumanReadable.
     * @param aWriter the supplied PrintWriter.
     * @exception java.io.IOException IO failed.
     */
    @Override
    public void BG_WriteTo(PrintWriter aWriter) throws IOException {
        BG_THumanReadableOutputStream o = new BG_THumanReadableOutputStream(aWriter);
        
        // Writes the escaped form, which the quoted-string branch of BG_ReadFrom parses back with
        // escaping on.
        String s = toString_();
        o.WriteObject(s, false);
    }

    /**
     * Read the object from the supplied StreamTokenizer, it is acomplished by token-after-token, and BG_EHRSyntaxError will be thrown if failure happens.
     * @param aTokenizer the supplied StreamTokenizer.
     * @exception java.io.IOException IO failed.
     * @exception BG_EHRSyntaxError Expected no token exists.
     */
    @Override
    public void BG_ReadFrom(StreamTokenizer aTokenizer) throws IOException, BG_EHRSyntaxError {
    	
    	// Both alternatives are accepted: "tstring" 
    	//                              & "LOCAL" tstring
    	BG_THumanReadableInputStream aBuf = new BG_THumanReadableInputStream(aTokenizer);
    	// A word token must be LOCAL followed by a local path; a quoted token is a full escaped
    	// url; anything else is a syntax error.
    	switch (aTokenizer.nextToken()) {
    		case StreamTokenizer.TT_WORD: // LOCAL
    		{
               if (aTokenizer.sval.compareTo("LOCAL") != 0)
            	  throw new BG_EHRSyntaxError("ParseBG_TURL:UnExpected word <" +
            	  		                       aTokenizer.sval + "> at line " + String.valueOf(aTokenizer.lineno()));
            	// The local path is first mapped with LocalToBG_TURL; any failure there is
            	// swallowed and the fallback below is used.
            	BG_TURL cachedURL = null;
            	String str = (String)aBuf.ReadObject();
            	// Try to resolve the local path first
				try { cachedURL = LocalToBG_TURL(str); } catch (Throwable t) {}
				if (cachedURL != null) {
					Duplicate(cachedURL);
				} else {
    				ParseLocalBG_TURL(str);
				}
    		} 
    		break;
    		
    		case '"':
    		{
    			String str = aBuf.ReadString();
    			ParseBG_TURL(str, true);
    		}	
    		break;
    		
    		default:
                throw new BG_EHRSyntaxError("ParseBG_TURL:UnExpected character <" +
                		                       String.valueOf(aTokenizer.ttype) + "> at line " + 
                		                       String.valueOf(aTokenizer.lineno()));
    	}
    }

    private void ParseLocalBG_TURL(String aPath) throws BG_EHRSyntaxError
    {
        ParseBG_TURL(sFileProtocol + sProtocolSeparator + HostName() + sPathSeparator + aPath, true);
    }

    private void ParseBG_TURL(String aURIString, boolean aParamsAreEscaped) throws BG_EHRSyntaxError
    {
        final String missing = "ParseBG_TURL:missing ";
        String header = null;
        String trailing = null;
        
        try {
            // A string with no '/' at all cannot hold "://", so it is rejected here; any exception
            // in this block, such as on a null string, is rethrown as BG_EHRSyntaxError.
            int slashPos = aURIString.lastIndexOf(sFileSeparator.charAt(0));
            if (slashPos < 0)
                throw new BG_EHRSyntaxError(missing + "url");
            int paramPos = aURIString.indexOf(sParamSeparator.charAt(0), slashPos);
            if ( paramPos >= 0) {
                header = aURIString.substring(0, paramPos);
                trailing = aURIString.substring(paramPos+1);
                SetParams(trailing);
            }
            else {
                header = aURIString;
                SetParams("");
            }
        }
        catch (Throwable t) {
            throw new BG_EHRSyntaxError(missing + t.getMessage());
        }
    
        int k = header.indexOf(sProtocolSeparator);
        if (k < 0)
            throw new BG_EHRSyntaxError(missing + "protocolseparator");

        iProtocol = header.substring(0, k);
        trailing = header.substring(k + sProtocolSeparator.length());
        
        k = trailing.indexOf(sPathSeparator.charAt(0));
        if (k < 0)
            throw new BG_EHRSyntaxError(missing + "Host");

        String authority = trailing.substring(0, k);
        trailing = trailing.substring(k + sPathSeparator.length());

        iUser = "";
        iPassword = "";
        // User info ends at the first '@', so an '@' in a user or password only survives in
        // escaped form.
        k = authority.indexOf(sUserSeparator.charAt(0));
        if (k >= 0)
        {
            iHost = authority.substring(k+sUserSeparator.length());
            String userpassword = authority.substring(0, k);
            
            k = userpassword.indexOf(sPasswordSeparator.charAt(0));
            if (k >= 0)
            {
                String s = userpassword.substring(0, k);
                iUser = aParamsAreEscaped ? FromHex(s, false) : s;
                s = userpassword.substring(k + sPasswordSeparator.length());
                iPassword = aParamsAreEscaped ? FromHex(s, false) : s;
            }
            else
            {
                iUser = aParamsAreEscaped ? FromHex(userpassword, false) : userpassword;
            }
        }
        else {
           iHost = authority;
        }

        // When the host part has no ':' the port is not assigned, and keeps whatever value it had
        // before this parse.
        k = iHost.indexOf(sPortSeparator.charAt(0));
        if (k >= 0)
        {
            String portStr = iHost.substring(k + sPortSeparator.length());
            iPort = Integer.parseInt(portStr);

            String hostStr = iHost.substring(0, k);
            iHost = aParamsAreEscaped ? FromHex(hostStr, false) : hostStr;
        }
        else iHost = aParamsAreEscaped ? FromHex(iHost, false) : iHost;

        // A ':' is checked on the still-escaped path, so "C:/x" passes and "a/b:c" fails, while an
        // escaped "%3A" is never seen by this test.
        int spathPos = trailing.indexOf(':');
        if (spathPos >= 0)
        {
            // A ':' is only allowed in the first path segment
            int slashPos = trailing.indexOf(sFileSeparator);
            if (slashPos >= 0 && slashPos < spathPos)
                throw new BG_EHRSyntaxError(" ':' not allowed at occuring position.");
        }
        // Path-mode decoding also lets ":&=$!'()" through unescaped, which the user and host parts
        // do not accept.
        SetPath(aParamsAreEscaped ? FromHex(trailing, true) : trailing);

        // A file name that is a single backslash, e.g. from a path ending in "/%5C", is refused.
        if ("\\".equals( FileName() ) )
            throw new BG_EHRSyntaxError( "Unexpected name for url: \\" );
    }

    /**
     * Returns the first path segment as share name, or null when there is no host, the path is
     * empty or starts with '/', or the first segment has a ':' (a drive), e.g. "Jobs/a" gives
     * "Jobs" and "C:/x" gives null.
     */
    public String ShareName() 
    {
        String name = null;
        if (iHost != null && iHost.length() > 0 && iPath.length() > 0){
           int k = iPath.indexOf(sFileSeparator.charAt(0));
           if (k > 0) {
              name = iPath.substring(0, k);
            }
            else if (k < 0)
                name = iPath;
            else
                name = null;

            if (name != null) {
                int dr = name.indexOf(':');
                if (dr >= 0)
                    name = null;
            }
        }
        else
          name = null;
        return name;
    }

    /**
     * Everything before the last '/', e.g. "a/b/c" gives "a/b"; a path without '/' gives "".
     */
    public final String PathName() 
    {
        String name = null;
        if (iPath.length() > 0) {
            int idx = iPath.lastIndexOf(sFileSeparator.charAt(0));
            if (idx < 0)
                return "";
            else
                name = iPath.substring(0, idx);
        } else
            name = "";

        return name;
    }

    /**
     * The text after the last '/', the whole path when it has none, and "" for an empty path or
     * one ending in '/'.
     */
    public final String FileName() 
    {
        String name = null;
        int leng = iPath.length();
        if (leng > 0) {
            int idx = iPath.lastIndexOf(sFileSeparator.charAt(0));
            if (idx < 0)
                name = iPath;
            else if (idx == leng - 1)
                return "";
            else
                name = iPath.substring(idx + 1);
        } else
            name = "";

        return name;
    }

    /**
     * Puts a backslash before each of {}()[]$^+ in the file name, e.g. "a(1).txt" becomes
     * "a\(1\).txt"; '.' and '*' are left as they are. The array is sized for the worst case of
     * every character escaped.
     */
    public final String FileNameAsPattern() 
    {
        String s = FileName();
        final String spattern = "{}()[]$^+";
        int pos = 0;
        char[] c = new char[2*s.length() + 1];
        for (int i = 0; i < s.length(); i++) {
        	char ch = s.charAt(i);
        	if (spattern.indexOf(ch) >= 0)
        		c[pos++] = '\\';
        	c[pos++] = ch;
        }
        
        // When nothing was escaped pos equals the length, so the original string is returned
        // without a copy.
        if (pos == s.length())
        	return s;
        else
            return new String(c, 0, pos);
    }

    /**
     * File name before its last dot, e.g. "archive.tar.gz" gives "archive.tar", ".profile" gives
     * "" and a name without dot is returned whole.
     */
    public final String FilePart()
    {
        String name = null;
        String fname = FileName();
        if (fname.length() > 0) {
            int idx = fname.lastIndexOf('.');
            if (idx < 0) {
                return fname;
            } else {
                name = fname.substring(0, idx);
            }
        } else {
            name = "";
        }

        return name;
    }

    /**
     * Extension including its dot, from the last dot on, e.g. "archive.tar.gz" gives ".gz"; ""
     * when the file name has no dot.
     */
    public final String Extension()
    {
        String ext = null;
        String fname = FileName();

        if (fname.length() > 0) {
            int idx = fname.lastIndexOf('.');
            if (idx < 0)
                return "";
            else
                ext = fname.substring(idx);
        }
        else
            ext = "";

        return ext;
    }

    /**
     * Returns a copy one level up, keeping the drive; e.g. "C%3A/a/b" gives "C%3A/a", "C%3A/a"
     * gives "C%3A" (SetPath strips the slash), and a further call throws, as does "a" without
     * drive.
     */
    public final BG_TURL Parent() throws Exception {
        String[] res = ExtrDrive(iPath);
        String dr = res[1];
        String newpath = res[0];
        if (newpath.length() <= 0) 
            throw new Exception("BG_TURL:Top reached");
 
        int k = newpath.lastIndexOf(sFileSeparator.charAt(0));
        if (k < 0) {
            if (dr.length() > 0 && 
                newpath.length() > 0)
                newpath = "";
            else 
                throw new Exception("BG_TURL:Top reached");
        }
        else 
            newpath = newpath.substring(0, k);

        BG_TURL res2 = (BG_TURL) clone();
        res2.SetPath(dr + newpath);
        return res2;
    }

    /**
     * Appends aName as a new segment on a copy; backslashes in aName become '/', trailing spaces
     * go, and SetPath collapses doubled slashes, so Child("/x") on "a" gives "a/x".
     */
    public final BG_TURL Child(String aName) {
        String name = Back2ForwSlash(aName);
        StringBuffer sb = new StringBuffer(255);
        if (iPath.length() <= 0) 
            sb.append(name);
        else 
            sb.append(iPath).append(sFileSeparator).append(name);

        BG_TURL res = (BG_TURL) clone();
        res.SetPath(sb.toString());
        return res;
    }

    /**
     * Converts every backslash to '/' and drops trailing spaces, e.g. "data\\x  " becomes
     * "data/x".
     */
    private static String Back2ForwSlash(String aPath) {
        String str = aPath.replace('\\', '/');
        return OmitTrailingCh(str, ' ');
    }

    /**
     * Walks back from the end while the character is aCh; lastpos ends at the first of those
     * trailing characters, where the string is cut.
     */
    private static String OmitTrailingCh(String aURL, char aCh) {
        int lastpos = -1;
        for (int i = aURL.length() - 1; i >= 0 && aURL.charAt(i) == aCh; i--)
            lastpos = i;
        return lastpos >= 0 ? aURL.substring(0, lastpos) : aURL;
    }

    /**
     * Removes a single trailing '/', so callers rely on doubled slashes having been collapsed
     * first.
     */
    private static String StripEndingSlash(String aPath) {
        if (aPath.endsWith("/"))
            return aPath.substring(0, aPath.length() -1);
        return aPath;
    }

    /**
     * Splits an escaped drive "X%3A" off the start of a path: "C%3A/data/x" gives {"data/x",
     * "C%3A/"}; any other path gives {path, ""}. A raw "C:" is not recognized.
     */
    private static String[] ExtrDrive(String aPath) {
        String[] res = new String[2];
        res[0] = aPath;
        res[1] = "";

        String path = aPath;
        if (path.length() > 3 && path.substring(1, 4).equalsIgnoreCase("%3A")) {
            res[1] = path.substring(0, 4) + sFileSeparator;

            // capture drive info such as C:
            res[0] = path.substring(4);
            if (res[0].startsWith(sFileSeparator))
                res[0] = res[0].substring(1);
        }

        return res;
    }

    /**
     * Finds the folder shared under aConfig: on a Mac through a freshly read share list, matching
     * each share against its own host; elsewhere through a new native enumeration on every call,
     * which does not touch the cached tables. Any failure yields null.
     */
    public static String FolderForShareName(String aConfig) {
        String res = null;

        try {
        	if (sShareInfoProvider != null)
        	{
             BG_TShareInfoProvider.TShareInfo[] shares = sShareInfoProvider.getShared(true);
  	         for (int i = 0; res == null && i < shares.length; i++)
	         {
	           if (shares[i].Matches(shares[i].getHost(),aConfig)) {
	           	  res = shares[i].getPath();
	           }
	         }
        	}
        	else
        	{
                Hashtable all = new Hashtable(20);
                CalcExportsEnumShares(all);
                Object o = all.get(aConfig);
                res = (String) o;
        	}
        }catch(Throwable t){
          t.printStackTrace();
        }
        return res;
    }

    /**
     * The Mac providers take over when present; otherwise the host is compared with this machine.
     */
    public String LocalName() throws Exception {
    	if (sMountInfoProvider != null)
    		return LocalNameOSX();
    	else
    		return LocalName(false);
    }
    
    /**
     * Calculates the file system local name of the url. When the host is this
     * host, the share is looked up in the exported shares.
     * @param isHostLocal when set, the host is not compared with this host and
     *                    no share lookup is done
     * @return the local name
     * @throws Exception when this is not a file url
     */
    public String LocalName(boolean isHostLocal) throws Exception {
        String fsName = null;
        if (iProtocol.compareTo(sFileProtocol) != 0)
            throw new Exception("BG_TURL:Not a file URL");

        // On a unix file system other than the Mac's (no drive letters, shares or UNC names), a
        // url of this host names the absolute path "/" + path: "file://host/data/x" is "/data/x".
        if (!isHostLocal && IsUnixFileSystem() && IsThisHost()) {
            // Leading slashes are removed before one is put back, so the result starts with
            // exactly one '/'.
            String p = iPath;
            while (p.startsWith(sFileSeparator))
                p = p.substring(1);
            return sFileSeparator + p;
        }

        // A path starting with a drive such as "C:" or "C:/data/x" is taken as a local absolute
        // path whatever the host, giving "C:\data\x".
        if (iPath.length() > 1 && iPath.charAt(1) == ':' && 
           (iPath.length() == 2 || iPath.charAt(2) == '/')) { // Absolute Path
            // Accommodate real filenames
            fsName = iPath.replace('/', '\\');    
        }
        else {
            boolean local = false;
            
            if (isHostLocal == false)
            {
                // Only short names are compared, so "srv" and "srv.example" both count as this
                // host when the local short name is "srv".
                String inetName = sShortLocalHostName;
                if (inetName == null)
                    inetName = HostName();
                if (inetName != null)
                   local = inetName.equalsIgnoreCase(GetShortHost());
            }
            
            String remoteShr = null;
            if (local) {
                int k = iPath.indexOf('/');
                String p = (k < 0) ? iPath : iPath.substring(0, k);
                // The share table is read on first use only; ResetShares or CalcExports(true)
                // forces a new read.
                if (sExportedFileSystems == null) CalcExports();
                remoteShr = CalcShare(p);
            }

            // With a known share the folder replaces the share segment, e.g. share "Jobs" at
            // "D:\Exports\Jobs" and path "Jobs/a/b" give "D:\Exports\Jobs\a\b"; the separator is
            // skipped when the folder already ends in a backslash.
            if (remoteShr != null) {
                StringBuffer sb = (new StringBuffer(80)).append(remoteShr);
                int k = iPath.indexOf('/');
                if (k >= 0) {
                   if (remoteShr.endsWith("\\"))
                       sb.append(iPath.substring(k+1));
                   else
                       sb.append(iPath.substring(k));
                }
                fsName = sb.toString();
                fsName = fsName.replace('/', '\\');
            }
            else {
                // Otherwise the url becomes a UNC name, e.g. host "srv" and path "Jobs/a" give
                // "\\srv\Jobs\a".
                StringBuffer sb = (new StringBuffer(80)).append("\\\\").append(iHost).append("\\").append(iPath.replace('/', '\\'));
                fsName = sb.toString();
            }
        }
        return fsName;
    }

    /**
     * Tries, in order: a unix absolute path, a UNC name, the Mac providers, a native UNC lookup,
     * an exported share of this host, and finally the raw path on this host.
     */
    public static BG_TURL LocalToBG_TURL(String aPath) throws Exception {
        BG_TURL urlres = null;
        // On a unix file system other than the Mac's, an absolute path of this host is named
        // file://<this host>/<path without the leading '/'> (the reverse of LocalName).
        if (IsUnixFileSystem() && aPath.startsWith(sFileSeparator) && !aPath.startsWith("//")) {
            // The leading '/' is removed because the url path has none; "//..." is left to the UNC
            // branch.
            return new BG_TURL(HostName(), aPath.substring(1));
        }
        if (aPath.startsWith("\\\\"))
            urlres = UNC2URL(aPath);
    	else if (sMountInfoProvider != null) {
    		urlres = LocalToBG_TURLOSX(aPath);
        }
        else {
            // When the native lookup gives a UNC name for the path, that name is used; a lookup
            // failure counts as null.
            String uncpath = CalcUNCImport(aPath);
            if (uncpath != null)
                urlres = UNC2URL(uncpath);
            else {
                urlres = CalcURLExport(aPath);
                if (urlres == null) {
                    urlres = new BG_TURL(HostName(), aPath);
                }
            }
        }
        return urlres;
    }
    
    /**
     * "\\srv\Jobs\a" gives host "srv" and path "Jobs/a"; a name with no '\' after the host, or an
     * empty host, is rejected.
     */
    static BG_TURL UNC2URL(String aUNCPath) throws Exception {
        if (!aUNCPath.startsWith("\\\\"))
            throw new Exception("BG_TURL:Bad UNC Format:" + aUNCPath);

        int k = aUNCPath.indexOf('\\', 2);
        if (k <= 2)
            throw new Exception("BG_TURL:Bad UNC Format:" + aUNCPath);

        String host = aUNCPath.substring(2, k);
        String relpath = aUNCPath.substring(k+1);
        return new BG_TURL(host, relpath);
    }

    /**
     * Removes "." and ".." segments through RemoveDots; any error is printed and the path stays
     * unchanged.
     */
    public void CanonicalizePath2()
    {
        try
        {
           String newpath = RemoveDots(iPath);
           SetPath(newpath);
        }
        catch (Throwable t) { t.printStackTrace(); }
    }

    /**
     * When the local file exists, segments of the path that match the canonical path ignoring case
     * take its case, walking back from the end and stopping at the first mismatch; e.g.
     * "Jobs/test/A.txt" with canonical "D:/Exports/Jobs/Test/a.TXT" becomes "Jobs/Test/a.TXT".
     */
    public void CanonicalizePath() {
        try {
            java.io.File f = new java.io.File(LocalName());
            if (f.exists()) {
                String p = Back2ForwSlash(f.getCanonicalPath());
                String[] lst = iPath.split("/");
                String[] clst = p.split("/");
                int x = clst.length-1;
                for (int y = lst.length-1; x >= 0 && y >= 0 && clst[x].equalsIgnoreCase(lst[y]); --x, --y)
                     lst[y] = clst[x];
                StringBuffer sb = new StringBuffer(250);
                for (int j = 0; j < lst.length; j++) {
                     if (j > 0)
                         sb.append("/");
                     sb.append(lst[j]);
                }

                String hostName = HostName();
                int k2 = hostName.indexOf('.');
                if (k2 > 0)
                    hostName = hostName.substring(0, k2);

                if (hostName.equalsIgnoreCase(HostName())) {
                    String shr = ShareName();
                    Hashtable h = CalcExports();
                    if (h.get(shr) == null) {
                        // try with some uppercase/lowercase variants
                        String shr2 = null;
                        Enumeration en = h.keys();
                        while (shr2 == null && en.hasMoreElements()) {
                            String adsRel = (String) en.nextElement();
                            if (adsRel.equalsIgnoreCase(shr)) {
                                // found match
                                shr2 = adsRel; /// w.r.t to case
                            }
                        }

                        if (shr2 != null && !shr.equals(shr2)) {
                            for (int i = 0; i < lst.length; i++)
                                 if (lst[i].equals(shr))
                                     lst[i] = shr2;
                        }
                    }
                }

                iPath = sb.toString();
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * True when aURL lies anywhere below this url.
     */
    public boolean IsAncestorOf(BG_TURL aURL) {
        return IsAncestorOf(aURL, false);
    }

    /** @param aURL the supplied BG_TURL.
    		   @return <code>true</code> if *this* is parent of supplied BG_TURL, <code>false</code> if *this* is not, or not instantialized.
    */
    public boolean IsParentOf(BG_TURL aURL) {
        return IsAncestorOf(aURL, true);
    }

    /**
     * Compares the unescaped strings without parameters, lower-cased: this url plus '/' must be a
     * prefix of aURL, so equal urls and names like "jobs2" under "jobs" do not count. Protocol,
     * user, password and port are part of both strings and must match too.
     */
    private boolean IsAncestorOf(BG_TURL aURL, boolean aDirectMode) {
        boolean res = false;
        if (aURL == null)
            return res;

        String mystr = toString2(false);
        String argstr = aURL.toString2(false);
        if (mystr.length() < argstr.length()) {
            mystr = mystr.toLowerCase() + sFileSeparator;
            argstr = argstr.toLowerCase();
            res = argstr.startsWith(mystr);
            if (!res) return res;

            if (aDirectMode) {
                int k = argstr.indexOf(sFileSeparator.charAt(0), mystr.length()
                     + 1); // have slash after the path ?
                if (k > 0)
                    return false;
            }

            if (res && !sCaseInsensitiveComparing)
            {
                // The same case rule as equals: from the first '/' of this path on, aURL's path
                // must start with it in exact case.
                int slashPathPos = iPath.indexOf(sFileSeparator.charAt(0));
                if (slashPathPos >= 0)
                {
                    // Make sure the rest of the path is identically cased as well
                    res = aURL.iPath.substring(slashPathPos).startsWith(iPath.substring(slashPathPos));
                }
            }
        }
        return res;
    }

    /**
     * Loads the native library before the call; any failure of the native lookup is printed and
     * gives null.
     */
    private static String CalcUNCImport(String aPath) {
        BG_TUtils.LoadDLL();
        String res = null;
        try {
            res = GetUNC(aPath);
        }
        catch (Throwable t) {
           t.printStackTrace();
        }
        return res;
    }

    /**
     * Looks for a share whose folder is a prefix of aPath ending at a segment boundary, ignoring
     * case, and rewrites the path as "\\<this host>\<share>\<rest>"; e.g. share "Jobs" at
     * "D:\Exports\Jobs\" and "D:\Exports\Jobs\a" give "\\<host>\Jobs\a". Returns null when no
     * share fits.
     */
    private static BG_TURL CalcURLExport(String aPath) throws Exception {
        Hashtable exports = CalcExports();
        String aPathLC = aPath.toLowerCase();
        int match_leng = 0;
        ArrayList possiblematches = new ArrayList(4);
        Enumeration en = exports.keys();
        while (en.hasMoreElements()) {
            String adsRel = (String) en.nextElement();
            String mountedpoint = ((String) exports.get(adsRel)).toLowerCase();
            if (aPathLC.startsWith(mountedpoint)) {
                // One trailing separator of the folder is ignored, so "D:\Exports\Jobs\" and
                // "D:\Exports\Jobs" give the same match length.
                int curleng = mountedpoint.length();
                // trailing slashes should be ignored
                if (curleng > 0 &&
                   (mountedpoint.charAt(curleng-1) == '/' || mountedpoint.charAt(curleng-1) == '\\')
                   )
                    --curleng;
                // The next character must end the path or be a separator, so "D:\Job" does not
                // match "D:\Jobs2"; the list keeps every candidate whose length was at least the
                // longest seen when it was visited.
                if ((aPath.length() == curleng || aPath.charAt(curleng) == '/' || aPath.charAt(curleng) == '\\')&&
                  curleng>=match_leng)
                  {
                      possiblematches.add(adsRel);
                      match_leng = curleng;
                  }
            }
        }

        String alt = null;
        if (possiblematches.size() == 1)
            alt = (String) possiblematches.get(0);
        else if (possiblematches.size() >= 2) { // prefer shares not ending with
                                                // $
            ArrayList al = possiblematches;
            for (int j = 0; j < al.size(); j++)
            {
              String s = (String)al.get(j);
              if (!s.endsWith("$")) {
                if (alt == null || s.length() > alt.length())
                   alt = s;
              }
            }
            if (alt == null)        // they all end with $
                alt = (String) possiblematches.get(0);
        }

        if (alt != null) {
            String guestmach = HostName();
            String remaining;
            // The remainder starts after the separator that follows the matched folder, or is
            // empty when the path is the folder itself.
            if (aPath.length() <= match_leng)
                remaining = "";
            else
                remaining = aPath.substring(match_leng+1);

            StringBuffer sb = new StringBuffer(80);
            sb.append("\\\\").append(guestmach).append("\\").append(alt).append("\\").append(remaining);
            return UNC2URL(sb.toString());
        } else {
            return null;
        }
    }

    /**
     * Native methods from the library that BG_TUtils.LoadDLL loads, which is why every caller
     * loads it first; GetShares fills a table of share name to folder path.
     */
    private static native int[][] GetRegistryEntries(String aKeyPath);
    private static native String  GetUNC(String aPath);
    private static native void    GetShares(Hashtable aVec);

    /**
     * Call this method to have a 'fresh' list of shares from which to correlate
     */
    public static void ResetShares() throws Exception
    {
        // Forces a new read from whichever source is in use; on a Mac the result is only kept in
        // the provider's cache.
        if (sShareInfoProvider != null) {
            sShareInfoProvider.getShared(true);
        } else {
            CalcExports(true);
        }
    }
    
    /**
     * Clears the internal cashes with the current path<->shared correlations
     * and returns the previous path associated with the removed share. Or null
     * @param aShare
     * @return the previous path
     */
    public static String WhenShareRemoved(String aShare)
    {
        // Looks the share up case-insensitively through the upper-case index first, falling back
        // to the exact name; on a Mac nothing is cached here and null is returned.
        String path = null;
        if (sShareInfoProvider == null) 
        {
            String key = aShare.toUpperCase();
            String share = (String)sExportedFileSystems2.remove(key);
            if (share != null) {
                path = (String)sExportedFileSystems.remove(share);
            }
            else {
                path = (String)sExportedFileSystems.remove(aShare);
            }
        }
        
        return path;
    }
    
    /**
     * Call this method when a new share is published. The cache of shares will then be updated
     * @param aShare - name of the share
     * @param aFile - the path of the share
     */
    public static void WhenShareAdded(String aShare, File aFile)
    {
        // Keeps both tables consistent: the upper-case index points at the name under which the
        // folder is stored; on a Mac the provider is left alone.
        if (sShareInfoProvider == null) 
        {
            sExportedFileSystems2.put(aShare.toUpperCase(), aShare);
            sExportedFileSystems.put(aShare, aFile.toString());
        }
    }
    
    /**
     * @return Hashtable with exported shares, key = sharename, value = path.
     */
    static Hashtable CalcExports() { return CalcExports(false); }

    /**
     * Reads the share table when forced or when none was read yet, then builds the upper-case
     * index from it; both static tables are replaced by the new ones together.
     */
    static Hashtable CalcExports(boolean aForceNewRead) {
    	boolean doread = aForceNewRead;
        // Fixed to false, so the native share enumeration is the source used here.
        final boolean bUseReg = false;
        if (sExportedFileSystems == null) doread = true;
        if (doread) {
            Hashtable res = new Hashtable(20);
            if (bUseReg)
                CalcExportsViaRegistry(res);
            else
                CalcExportsEnumShares(res);
            {
                Hashtable res2 = new Hashtable(20);
                Enumeration en = res.keys();
                while (en.hasMoreElements()) {
                    String adsRel = (String) en.nextElement();
                    res2.put(adsRel.toUpperCase(), adsRel);
                }
                sExportedFileSystems = res;
                sExportedFileSystems2 = res2;
            }
        }

        return sExportedFileSystems;
    }

    /**
     * Tries the exact share name, then the upper-cased name through the index; expects CalcExports
     * to have filled both tables.
     */
    private static String CalcShare(String aName) {
        Object o = (String) sExportedFileSystems.get(aName);
        if (o == null) {
            String n2 = aName.toUpperCase();
            Object o2 = (String) sExportedFileSystems2.get(n2);
            if (o2 != null)
                o = sExportedFileSystems.get((String)o2);
        }
        return (String) o;
    }

    /**
     * The table is cleared first and filled by the native call under its lock; if the call fails
     * the table stays empty or partly filled.
     */
    private static void CalcExportsEnumShares(Hashtable aDest) {
        BG_TUtils.LoadDLL();

        synchronized(aDest)
        {
          aDest.clear();
          try {
              GetShares(aDest);
          } catch (Throwable t) {
             t.printStackTrace();
          }
        }
    }

    /**
     * The native call returns name and value data in alternating arrays: even indexes hold a share
     * name, odd ones the value data from which the folder after "Path=" is taken.
     */
    private static void CalcExportsViaRegistry(Hashtable aDest) {
        BG_TUtils.LoadDLL();

        synchronized(aDest)
        {
            aDest.clear();
            try {
                int[][] ints = GetRegistryEntries(sRegistryShares);
                // An empty answer is turned into an exception so it is reported like any other
                // failure, leaving the table empty.
                if (ints == null || ints.length <= 0)
                    throw new Exception("BG_TURL:CalcExports:no info from registry.");

                for (int i = 0; i < ints.length; i += 2) {
                    aDest.put(IntArr2String(ints[i]), CalcMountPointFromRegVal(ints[i+1], 0));
                }
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Prints the registry-based share table to standard output for diagnosis.
     */
    public static void DBGHelper1() {
        System.out.println("BG_TURL:CalcExports Results:");
        try {
            BG_THumanReadableOutputStream nout = new BG_THumanReadableOutputStream(System.out);
            Hashtable all = new Hashtable(20);
            CalcExportsViaRegistry(all);
            nout.WriteObject(all);
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("BG_TURL:CalcExports Done");
    }

    /**
     * Prints the enumerated share table to standard output for diagnosis.
     */
    public static void DBGHelper2() {
        System.out.println("BG_TURL:GetShares Results:");
        try {
            BG_THumanReadableOutputStream nout = new BG_THumanReadableOutputStream(System.out);
            Hashtable all = new Hashtable(20);
            CalcExportsEnumShares(all);
            nout.WriteObject(all);
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("BG_TURL:GetShares Done");
    }

    /**
     * Uses the name found at class load; if that failed it asks again on each call and returns ""
     * when the lookup still fails.
     */
    private static String HostName() {
        if (sLocalHostName != null) return sLocalHostName;

        String res = "";
        try { res = InetAddress.getLocalHost().getHostName(); }
        catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Writes each int as one char through a writer in the platform default charset and decodes the
     * bytes back with that same charset.
     */
    private static String IntArr2String(int[] aInts) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream(aInts.length + 5);
        try {
            OutputStreamWriter ow = new OutputStreamWriter(bo);
            for (int x = 0; x < aInts.length; x++)
                ow.write(aInts[x]);
            ow.flush();
            ow.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bo.toString();
    }

    /**
     * Walks the zero-terminated strings that follow the one at aStart and returns the text after
     * "Path=" in the first string that has it; e.g. from 0 in "A=1\0Path=C:\x\0" it skips "A=1"
     * and returns "C:\x". Returns null when the data runs out before a terminator.
     */
    private static String CalcMountPointFromRegVal(int[] aInts, int aStart) {
        // The registry value is a sequence of zero terminated strings,
        // one of them is "Path=<mount point>"
        int p = aStart;
        while (p < aInts.length && aInts[p] != 0x00) // skip the current string
            ++p;

        if (p >= aInts.length) // at the end, out of data
            return null;

        ++p; // start of the next string

        int end1 = p;
        // start2 is where the examined string begins, so the recursive call skips exactly that
        // string and examines the next one.
        int start2 = end1;
        while (p < aInts.length && aInts[p] != 0) // find its terminating zero
           ++p;

        int end2 = p;

        // at end of buf ?
        if (p >= aInts.length)
            return null;

        int[] work = new int[end2 - end1];
        for (int i = 0; i < work.length; i++)
            work[i] = aInts[end1 + i];

        String res = IntArr2String(work);
        if (res.startsWith("Path="))
            return res.substring("Path=".length());
        else
            return CalcMountPointFromRegVal(aInts, start2);
    }

    /**
     * Maps characters in 0xF001..0xF02A back: 0xF020..0xF02A through the table, the rest by
     * subtracting 0xF000, e.g. 0xF001 becomes 0x0001; other characters stay. The char array is
     * only made at the first mapped character, so an input without any returns the same string.
     */
    public static String UnSFM(String aString) {
        String res = aString;
        if (aString != null) {
            char[] ca = null;
            for (int i = 0; i < aString.length(); i++) {
                char c = aString.charAt(i);

                if (c >= 0xF001 && c <= 0xF02A) {
                    if (ca == null) ca = aString.toCharArray();
                    // 0xF020..0xF02A map to the table, the rest is shifted back by 0xF000
                    if (c >= 0xf020 && c <= 0xf02a)
                        ca[i] = sUnSFMChars[c - 0xF020];
                    else
                        ca[i] = (char) (c - 0xF000);
                }
                else if (ca != null) ca[i] = c;
            }
            if (ca != null) res = new String(ca);
        }

        return res;
    }

    /**
     * Keeps ASCII letters, digits and "/-_.*@"; a space becomes "%20" and any other character
     * becomes its UTF-8 bytes as lower-case "%xx", e.g. "a(é)" gives "a%28%c3%a9%29".
     */
    public static String ToHex(String aPath) {
        if (aPath == null) return null;

        StringBuffer result = new StringBuffer(aPath.length()+20);
        char[] sc = new char[1];
        for (int i = 0; i < aPath.length(); i++) {
            char curchar = aPath.charAt(i);
            if ((curchar >= '0' && curchar <= '9') ||
                (curchar >= 'a' && curchar <= 'z') ||
                (curchar >= 'A' && curchar <= 'Z') ||
                curchar == '/' || curchar == '-' || curchar == '_' ||
                curchar == '.' ||
                curchar == '*' ||
                curchar == '@') {
                result.append(curchar);
            } else if (curchar == ' ') //Optimization for space ; they occur so often ....
                result.append("%20");
            else {
                try {
                    sc[0] = curchar;
                    byte[] buf = (new String(sc)).getBytes("UTF8");
                    for (int j = 0; j < buf.length; j++) {
                        // The & 0xFF turns the signed byte into 0..255, and a single hex digit
                        // gets a leading zero, so each byte is always two digits.
                        String s = Integer.toHexString(buf[j] & 0xFF);
                        result.append('%');
                        if (s.length() < 2)
                            result.append("0");
                        result.append(s);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            } //end other optimization
        } //end for
        return result.toString();
    }

    /* Un-escapes %xx sequences (UTF8) and '+' as space.
       In a path the characters :&=$!'() are also accepted unescaped.
    */
    public static String FromHex(String aString, boolean aIsPath) throws
          BG_EHRSyntaxError {
        // for each character in the string we initialize one byte
        byte[] buf = new byte[aString.length()];
        int bufpos = 0;

        for (int i = 0; i < aString.length(); i++) {
            char curchar = aString.charAt(i);
            if ((curchar >= '0' && curchar <= '9') ||
                (curchar >= 'a' && curchar <= 'z') ||
                (curchar >= 'A' && curchar <= 'Z') ||
                curchar == '/' || curchar == '-' || curchar == '_' ||
                curchar == '.' || curchar == '*' || curchar == '@' ||
                curchar == '~'
                ) {
                buf[bufpos++] = (byte) (curchar & 0xFF);
            }
            else if (curchar=='+')
              {
                buf[bufpos++] = (byte)' ';
              }
            else if (curchar == '%') {
                // lookahead 2 hexdigits
                if (i+2 <= aString.length()) {
                    try {
                        int j = Integer.valueOf(aString.substring(i+1,i+1+2), 16).intValue();
                        buf[bufpos++] = (byte)(j & 0xFF);
                        // advance the real pointer
                        i ++;
                        i ++;
                    }
                    catch (Throwable t) {
                        throw new BG_EHRSyntaxError("FromHex:invalid hex digits");
                    }
                }
                else
                    throw new BG_EHRSyntaxError("FromHex:missing hex digits");
            }
            else if (aIsPath &&
                     (curchar==':' ||
                      curchar=='&' ||
                      curchar=='=' ||
                      curchar=='$' ||
                      curchar=='!' ||
                      curchar=='\''||
                      curchar=='(' ||
                      curchar==')'
                      ))
            {
                buf[bufpos++] = (byte)(curchar & 0xFF);
            }
            else {
                // Any other character, including an unescaped non-ASCII one, is rejected rather
                // than passed through.
                throw new BG_EHRSyntaxError("FromHex:illegal char <" + curchar + ">");
            }
        }

        try { return new String(buf, 0, bufpos, "UTF8"); }
        catch (Exception e) {
            throw new BG_EHRSyntaxError("FromHex:UnsupportedEncoding UTF8");
        }
    }

    /**
     * Only ASCII '<' and '>' are refused; characters from 0x80 up are not checked.
     */
    private static void CheckIllegalChars(String aPath) throws BG_EHRSyntaxError
    {
        for (int i = 0; i < aPath.length(); i++)
        {
            char c = aPath.charAt(i);
            if (c >= 0x80) continue; // assume encoding complies with UTF8
            if (c == '<' || c == '>')
              throw new BG_EHRSyntaxError("not allowed:" + c);
        }
    }

    /**
     * Only runs when "/." occurs after the first character; segments are walked from the end, "."
     * is dropped and each ".." drops itself and one earlier segment, e.g. "a/b/../c" gives "a/c"
     * and "a/./b" gives "a/b".
     */
    private static String RemoveDots(String anURL)
    {
        if (anURL == null) return anURL;

        String res = anURL;
        try
        {
            String s = res;
            if (s.indexOf("/.") > 0)    // removing dots
            {
                String[] sub = s.split("/");
                String[] sub2 = new String[sub.length];

                // sub2 is filled from its end backwards, so the kept segments lie from def+1 to
                // the last index.
                int def = sub2.length - 1;
                int i = sub.length - 1;
                while (i >= 0) {
                    if(sub[i].equals("..") && i >= 1) {
                        int yy = 1; --i;
                        while (sub[i].equals("..") && i - yy >= 1) {
                            --i; ++yy;
                        }
                        i -= yy;
                    }
                    else if (sub[i].equals(".")) {
                        --i; // skip
                    }
                    else
                        sub2[def--] = sub[i--];
                }
                StringBuffer sb = (new StringBuffer(anURL.length() +1));
                for (int j = def+1; j < sub2.length; ++j)
                {
                  if (j != def+1) sb.append("/");
                  sb.append(sub2[j]);
                }
                s = sb.toString();
            }
            res = s;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return res;
    }

    /**
     * @return true on a unix file system that is not the Mac's (there the mount and share
     *         providers map urls): paths are absolute from '/', without drives or UNC names.
     */
    private static boolean IsUnixFileSystem() {
        return java.io.File.separatorChar == '/' && !BG_TUtils.RunningOnMac();
    }

    /**
     * @return true if the host of this url is this machine: its name (full or short),
     *         "localhost" or a loopback address.
     */
    private boolean IsThisHost() {
        if (iHost == null || iHost.length() == 0)
            return true;
        if (iHost.equalsIgnoreCase("localhost") || iHost.startsWith("127.") || iHost.equals("::1"))
            return true;
        return isOnLocalHost();
    }

    /**
     * Check if the host is the local host
     */
    private boolean isOnLocalHost() {
        // The host counts as local when it equals this machine's full name, or when its short form
        // equals the local short name; both compared without case.
        boolean bOnServer = false;
        if (iHost != null) {
            bOnServer = iHost.equalsIgnoreCase(HostName());
            if (!bOnServer && sShortLocalHostName != null) {
                bOnServer = sShortLocalHostName.equalsIgnoreCase(GetShortHost());
            }
        }
        
        return bOnServer;
    }
    
    /**
     * Maps this url to a local unix path. When the host is the local host the
     * shares of this host are used, else the mounted filesystems owned by the user.
     * @return a unix path that contains the URL, or null if it 
     * cannot be mapped.
     */
    private String LocalNameOSX() throws Exception {
    	// Splits the path into the first segment (share) and the rest with its leading '/', then
    	// looks for a matching share of this host or a mounted file system owned by the user; e.g.
    	// share "Jobs" at "/Users/x/Jobs" and path "Jobs/a" give "/Users/x/Jobs/a". Returns null
    	// for a remote host with no matching mount.
    	String finalPath = null;
 		
		// Share and remaining path
    	String share = iPath;
    	String remainPath = iPath;
		// With no '/' after the first character the whole path is the share and the remainder is
		// empty.
		int share_p = share.indexOf("/");
		if (share_p > 0) {
			share = iPath.substring(0, share_p);
			remainPath = iPath.substring(share_p);
		} else {
			remainPath = ""; // in case of root
		}
		
		boolean onServer = isOnLocalHost();
        
        // The second pass forces a fresh read
        for (int force = 0; (finalPath == null) && (force < 2); ++force) {
        
        	// The first pass uses the cached lists, the second forces a fresh read; the loop stops
        	// as soon as a path is found.
        	if (onServer) {
            	// Load the current list of shares of the local host
        		BG_TShareInfoProvider.TShareInfo shares[] = sShareInfoProvider.getShared(force==1);
        		for (int i = 0; (finalPath == null) && (i < shares.length); ++i) {
        			BG_TShareInfoProvider.TShareInfo share_i = shares[i];
        			if ( share_i.Matches(iHost, share)) {
        				finalPath = share_i.getPath() + remainPath;
        			}
        		}
        		// A local share no provider knows is finally placed under the default mount point,
        		// e.g. "/Volumes/Jobs/a", and an empty path maps to itself.
        		if (force==1 && finalPath == null)
            	{
            		if ("".equals(share))
            			finalPath = iPath; // just root of the LFS
            		else
            			finalPath = sDefaultOSXMountPoint + iPath; 
            	}
        	}
        	else {
        		
        		// Load the current set of automounted filesystems
        		BG_TMountInfoProvider.TMountInfo mounts[] = sMountInfoProvider.getMounted(force==1);		
        		for (int i = 0; (finalPath == null  && (i < mounts.length)); ++i) {
        			BG_TMountInfoProvider.TMountInfo mnt_i = mounts[i];
        			if (mnt_i.Matches(iHost, share) && mnt_i.OwnerMatches()) {
        				finalPath = mnt_i.getPath() + remainPath;
        			}
        		}
        	}
        }
              
	    return finalPath;
    }
  
    /**
     * Tries to compute a URL from a local path.  If the path is under a share
     * that's being hosted by the local host, return the share url, else return
     * the automount URL for it.   If the path isn't auto-mounted by the local machine/user
     * return null.
     */
    private static BG_TURL LocalToBG_TURLOSX(String aPath) throws Exception {
    	
    	// Picks the share of this host whose IsHoming offset is largest and rebuilds the path as
    	// share name + "/" + the rest from that offset; if no share fits, the mount with the
    	// largest offset greater than zero is used. Two passes, the second with fresh lists; null
    	// when neither fits.
    	BG_TURL resURL = null;
    	
    	// The second pass forces a fresh read
        for (int force = 0; (resURL == null) && (force < 2); ++force) {
        	
        	int bestShare = -1;
        	int shareOffset = -1;
        
        	BG_TShareInfoProvider.TShareInfo shares[] = sShareInfoProvider.getShared(force==1);
        	for (int i = 0; i < shares.length; ++i) {
        			BG_TShareInfoProvider.TShareInfo share_i = shares[i];
        			int offset = share_i.IsHoming(aPath);
        			if (offset >= 0 && offset > shareOffset) {
        				shareOffset = offset;
        				bestShare = i;
        		}
        	}
			if (bestShare >= 0) {
    				String sharePath = shares[bestShare].getShareName() + "/" + aPath.substring(shareOffset);
    				resURL = new BG_TURL(shares[bestShare].getHost(), sharePath);
    		}
       		else {
       			BG_TMountInfoProvider.TMountInfo mounts[] = sMountInfoProvider.getMounted(force==1);
       			int bestMount = -1;
       			shareOffset = -1;
       			for (int i = 0; i < mounts.length; ++i) {
       					BG_TMountInfoProvider.TMountInfo mount_i = mounts[i];
       					int offset = mount_i.IsHoming(aPath);
       					if (offset > 0 && offset > shareOffset) {
       						shareOffset = offset;
       						bestMount = i;
       				}
       			}
       			if (bestMount >= 0) {
       				String sharePath = mounts[bestMount].getShareName() + "/" + aPath.substring(shareOffset);
       				resURL = new BG_TURL(mounts[bestMount].getHost(), sharePath);
       			}
       		}
        }
		
    	return resURL;
    }
    
    /**
     * Small command line tool: -cmd tolocal or tourl with -src, listmounts, listshares or
     * mountpoint; a missing value after -cmd or -src, -help, or no command prints the usage and
     * ends the process.
     */
    public static void main(String[] args) {
    	String cmd = null;
    	String src = null;
        int i = 0;
        while (i < args.length) {
        	String s = args[i++];
        	if (s.compareTo("-cmd") == 0) {
        		if (i >=args.length) {
        			PrintUsage();
        		}
        		cmd = args[i++];
        	} else if (s.compareTo("-src") == 0) {
        		if (i >=args.length) {
        			PrintUsage();
        		}
        		src = args[i++];
        	} else if (s.compareTo("-help") == 0) {
        		PrintUsage();
        	} 
        }
        
        if (cmd == null) {
        	PrintUsage();
        }
        
        // Run different commands
        if (cmd.equals("tolocal")) {
        	if (src == null)
            	PrintUsage();
        	System.out.println("Looking up localname for " + src);
        	try {
        		BG_TURL st = new BG_TURL(src);
        		String fsn = st.LocalName();
        		System.out.println("Result:" + fsn);
        	} catch (Throwable t) {
        		t.printStackTrace();
        	}
        } else if (cmd.equals("tourl")) {
        	if (src == null)
            	PrintUsage();
        	System.out.println("Constructing url for " + src);
        	try {
        		BG_TURL url = LocalToBG_TURL(src);
        		if (url != null) {
        			System.out.println("Result:" + url.toString2());
        		} else {
        			System.out.println("No Result: could not construct a url for " + src);
        		}
        	} catch (Throwable t) {
        		t.printStackTrace();
        	}
        } else if (cmd.equals("listmounts")) {
        	System.out.println("Mounts:");
        	try {
        	if (sMountInfoProvider != null) {
        		BG_TMountInfoProvider.TMountInfo mounts[] = sMountInfoProvider.getMounted(true);
        			for (int j = 0; j < mounts.length; j++) {
        				BG_TMountInfoProvider.TMountInfo mnt_j = mounts[j];
        				System.out.println(mnt_j);
        			}		
        		}
        	} catch (Throwable t) {
        		t.printStackTrace();
        	}
        } else if (cmd.equals("listshares")) {
        	System.out.println("Shares:");
        	try {
        	if (sShareInfoProvider != null) {
        		BG_TShareInfoProvider.TShareInfo[] shares = sShareInfoProvider.getShared(true);
        		for (int j = 0; j < shares.length; j++) {
        			BG_TShareInfoProvider.TShareInfo share_j = shares[j];
        			System.out.println(share_j);
        		}
        	} else {
                BG_THumanReadableOutputStream nout = new BG_THumanReadableOutputStream(System.out);
                Hashtable all = new Hashtable(20);
                CalcExportsEnumShares(all);
                nout.WriteObject(all);
        	}
        	} catch (Throwable t) {
        		t.printStackTrace();
        	}
        } else if (cmd.equals("mountpoint")) {
        	// src may be null here, since this command does not check for it before looking up the
        	// share.
        	System.out.println("mountpoint for " + src + " : " + FolderForShareName(src));
        }
    }
    
    /**
     * Ends with System.exit(0), so every call stops the process and code after a PrintUsage call
     * never runs.
     */
    private static void PrintUsage() {
    	System.out.println("Usage: ");
    	System.out.println("-cmd tolocal -src <url> ");
    	System.out.println("-cmd tourl   -src <localname> ");
    	if (sMountInfoProvider != null)
    		System.out.println("-cmd listmounts");
    	System.out.println("-cmd listshares");
    	System.out.println("-cmd mountpoint -src <sharename>");
    	System.out.println("");
    	System.out.println("Examples:");
    	System.out.println("-cmd tolocal -src file://fileserver.example/ExampleJobContainer/TestJob");
    	System.out.println("-cmd tourl   -src /Users/data/ExampleJobContainer/TestJob");
    	System.out.println("-cmd tourl   -src C:\\data\\ExampleJobContainer\\TestJob");
    	System.exit(0);
    }
}
