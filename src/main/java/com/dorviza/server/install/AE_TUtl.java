package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Generic utility methods.
 * 
 */

public abstract class AE_TUtl {

    // ------------------------------------------------------------------------------
    // static members

    private static final Logger sLogger = Logger.getLogger(AE_TUtl.class);

    // resp. don't touch file, overwrite always, overwrite when source is newer
    static final String sOverWriteNever = "never";
    /**
     * CopyTree compares these with equals, so callers must pass exactly these strings.
     */
    static final String sOverWriteAlways = "always";
    static final String sOverWriteWhenNewer = "newer";

    /**
     * Simple class to collect counts on callback calls. Can be used as observer
     * to another class.
     * 
     */
    static class TCounter implements Observer {

        /**
         * Counts update calls only and ignores their arguments; the counter is not synchronised.
         */
        private int iCnt;

        TCounter() {
        }

        public void update(Observable anObservable, Object aReportObject) {

            iCnt++;
        }

        int getCount() {
            return iCnt;
        }
    }

    /**
     * Simple class to collect results from callbacks from parameter parsing.
     * Can be used as observer to another class.
     * 
     */
    private static class THashReturn implements Observer {

        private Hashtable<String, String> iRetval = new Hashtable<String, String>(10);

        THashReturn() {
        }

        public void update(Observable anObservable, Object aReportObject) {

            // Expects a String[] with at least two entries. A repeated key overwrites the earlier
            // value.
            String[] arr = (String[]) aReportObject;
            iRetval.put(arr[0], arr[1]);
        }

        Hashtable<String, String> getResult() {
            return (iRetval);
        }
    }

    /**
     * Report callback to simple logger.
     * 
     */
    static class TSimpleReporter implements Observer {

        private Logger iLogger;

        TSimpleReporter(Logger aLogger) {

            iLogger = aLogger;
        }

        public void update(Observable anObservable, Object aReportObject) {

            // Null report objects are ignored.
            if (aReportObject != null) {
                iLogger.info(aReportObject.toString());
            }
        }
    }

    /**
     * Report callback to simple error logger.
     * 
     */
    static class TSimpleErrReporter implements Observer {

        private Logger iLogger;

        TSimpleErrReporter(Logger aLogger) {

            iLogger = aLogger;
        }

        public void update(Observable anObservable, Object aReportObject) {

            if (aReportObject != null) {
                iLogger.warn(aReportObject.toString());
            }
        }
    }

    /**
     * Construct error description string for a file.
     * 
     * @param aFil
     *            File
     * @return String
     */
    static String MakeDescrFor(File aFil) {

        String retval = aFil.getName();
        try {
            // A file with no parent makes getParentFile return null; that exception, like a
            // canonicalisation failure, is swallowed and only the name is returned.
            retval += " in " + aFil.getParentFile().getCanonicalPath();
        }
        catch (Throwable aTh) {
            // swallow
        }
        return (retval);
    }

    /**
     * Construct a Jar list for a MPrj. The jar list is a string of paths of
     * individual jars, separated by the correct path separator.
     * 
     * @param aLibDir
     *            directory where jars are located
     * @param aJarList
     *            List of ArrayList of Strings
     * @return String
     */
    static String ConstructJarList(File aLibDir, ArrayList<String> aJarList) {

        StringBuffer b = new StringBuffer(120);
        // Example on Unix: lib dir /opt/lib with x.jar and y.jar gives
        // "/opt/lib/x.jar:/opt/lib/y.jar"; Windows separates with ";". An empty list gives "".
        String prepend = aLibDir.toString() + File.separator;
        int cnt = 0;
        for (Iterator<String> it = aJarList.iterator(); it.hasNext();) {

            if (cnt > 0) {

                b.append(File.pathSeparator);
            }
            b.append(prepend);
            b.append(it.next());
            cnt++;
        }
        return (b.toString());
    }

    // ------------------------------------------------------------------------------
    // static methods

    /**
     * For a given string which represents a path, ensure the parent directories
     * are created. Will not create the "final" directory which corresponds with
     * the full path. This method is intended to be used to ensure the existence
     * of the parent directories for a leaf directory which will be used
     * subsequantly.
     * 
     * @param aCfgSvrProxy
     *            CFS_TProxy
     * @param aPathToCreate
     *            String
     * @param aPkgRoot
     *            String, root path of package config key. All keys on the path
     *            from the root onwards will be created.
     * @throws Exception
     */
    static void EnsureParentKeys(CFS_TProxy aCfgSvrProxy, String aPathToCreate, String aPkgRoot) throws Exception {

        // Example with root "/a" and path "/a/b/c/": the search starts at index 2, and BranchAt
        // gets "/a", "/a/b" and "/a/b/c" in that order, each parent before its child. A slash at
        // index 0 ends the loop, so with an empty root and a leading slash nothing is created.
        int offset = aPkgRoot.length();
        int cnt = aPathToCreate.indexOf('/', offset);
        while (cnt > 0) {

            aCfgSvrProxy.BranchAt(aPathToCreate.substring(0, cnt));
            cnt = aPathToCreate.indexOf('/', cnt + 1);
        }
    }

    /**
     * For a given string which represents a path, ensure parent directories
     * exist. Will not create the "final" subdirectory which corresponds with
     * the full path, i.e. ends with a '/'. Will create all intermediate keys
     * from aSkipCnt offwards.
     * 
     * @param aCfgSvrProxy
     *            CFS_TProxy
     * @param aPathToCreate
     *            String
     * @param aSkipCnt
     *            skip this amount of keys
     * @throws Exception
     */
    static void EnsureParentKeys(CFS_TProxy aCfgSvrProxy, String aPathToCreate, int aSkipCnt) throws Exception {

        // The search starts at 1 to step over a leading slash. Example: "/a/b/c" with aSkipCnt 1
        // skips "/a" and creates only "/a/b". Text after the last slash never becomes a key.
        int cnt = aPathToCreate.indexOf('/', 1);
        while (cnt > 0) {

            aSkipCnt--;
            if (aSkipCnt < 0) {
                aCfgSvrProxy.BranchAt(aPathToCreate.substring(0, cnt));
            }
            cnt = aPathToCreate.indexOf('/', cnt + 1);
        }
    }

    /**
     * @param aFile
     * @param aExpectedCnt
     *            Number of Blackbox objects expected in the file
     * @throws Exception
     * @return object(s)
     */
    static Object[] ReadBGObjectsFromFile(File aFile, int aExpectedCnt) throws Exception {

        Object[] retval = new Object[aExpectedCnt];
        FileInputStream fis = null;

        try {

            fis = new FileInputStream(aFile);
            BG_THumanReadableInputStream bis = new BG_THumanReadableInputStream(fis);

            // Exactly aExpectedCnt objects are read in file order; anything after them in the file
            // is ignored.
            for (int i = 0; i < retval.length; i++) {

                Object o = bis.ReadObject();
                retval[i] = o;
            }
        }
        finally {

            try {
                // Close failures are swallowed so they never replace an exception thrown while
                // reading.
                if (fis != null) fis.close();
            }
            catch (Throwable aTh) {
                // swallow
            }
        }
        return retval;
    }

    /**
     * Create a ticket object from file. The parameter is a name of a file ("myticket.ticket"). The filename is resolved to an absolute path using the %TICKETSDIR% key.
     * 
     * @param anEnvHndlr
     * @param aName
     * @return AT_TTicket
     * @throws Exception
     */
    static AT_TTicket LoadTicket(AE_TEnvHandler anEnvHndlr, String aName) throws Exception {

        Object[] a = null;
        String ticketsDir = anEnvHndlr.Resolve("%TICKETSDIR%");
        File f = new File(ticketsDir, aName);
        // Lookup order: the exact name in the tickets directory, then the name plus ".ticket"
        // there, then aName as a path of its own. If none exists, the last candidate is still read
        // and the open failure propagates.
        if (!f.exists()) {
            f = new File(ticketsDir, aName + ".ticket");
            if (!f.exists()) {
                // try file as name
                f = new File(aName);
            }
        }
        a = ReadBGObjectsFromFile(f, 1);
        // The first object in the file must be an AT_TTicket, otherwise a ClassCastException is
        // thrown.
        return ((AT_TTicket) a[0]);
    }

    /**
     * Create an XML document slurping in the contents of a file.
     * 
     * @param aDocBuilder
     *            javax.xml.parsers.DocumentBuilder
     * @param aFile
     *            File
     * @return org.w3c.dom.Document
     * @throws Exception
     */
    static Document File2XMLDocument(DocumentBuilder aDocBuilder, File aFile) throws Exception {

        // the document builder may be shared between threads

        Document retval = null;
        FileInputStream is = null;
        try {

            is = new FileInputStream(aFile);
            // Parsing holds the builder's own monitor, so concurrent calls sharing one builder run
            // one at a time. The file is opened before taking the lock.
            synchronized (aDocBuilder) {
                retval = aDocBuilder.parse(is);
            }
        }
        finally {

            if (is != null) {

                try {
                    is.close();
                }
                catch (Throwable aTh) {
                    // swallow
                }
            }
        }
        return (retval);
    }

    /**
     * Copy one file to another place.
     * 
     * @param aSourceFile
     *            File
     * @param aTargetFile
     *            File
     * @throws Exception
     */
    static void CopyFile(File aSourceFile, File aTargetFile) throws Exception {

        FileInputStream fisSource = null;
        FileOutputStream fosTarget = null;
        BufferedInputStream bisSource = null;
        BufferedOutputStream bosTarget = null;

        try {

            byte[] buf = new byte[4096];
            int bytesRead;
            fisSource = new FileInputStream(aSourceFile);
            bisSource = new BufferedInputStream(fisSource);
            // An existing target is truncated, and a missing one is created; its parent directory
            // must already exist.
            fosTarget = new FileOutputStream(aTargetFile);
            bosTarget = new BufferedOutputStream(fosTarget);

            while ((bytesRead = bisSource.read(buf)) != -1) {

                bosTarget.write(buf, 0, bytesRead);
            }
            // Flushing here lets write failures propagate, while close failures in the finally
            // block are swallowed.
            bosTarget.flush();
        }
        finally {
            // Each close has its own try, so a failure on one stream still lets the others close.
            if (bisSource != null) {
                try {
                    bisSource.close();
                }
                catch (Exception aEx) {
                    // swallow
                }
            }
            if (fisSource != null) {
                try {
                    fisSource.close();
                }
                catch (Exception aEx) {
                    // swallow
                }
            }
            if (bosTarget != null) {
                try {
                    bosTarget.close();
                }
                catch (Exception aEx) {
                    // swallow
                }
            }
            if (fosTarget != null) {
                try {
                    fosTarget.close();
                }
                catch (Exception aEx) {
                    // swallow
                }
            }
        }
    }

    /**
     * Get a flipped-flop version of the incoming string where forward slash is
     * replaced by backward slash OR vice versa. This is mainly required for
     * indirections towards a key name which can be in both forms. "/" is
     * replaced by "\" if the filesystem separator is "\", else "\" is replaced
     * by "/".
     * 
     * @param aHalfHatedPath
     * @return String
     */
    static String FlipFlop(String aHalfHatedPath) {

        String retval = aHalfHatedPath;
        // On a "/" platform backslashes become slashes; otherwise slashes become backslashes.
        // Example on Windows: "a/b\c" becomes "a\b\c".
        char from = (File.separator.equals("/") ? '\\' : '/');
        char to = (File.separator.equals("/") ? '/' : '\\');
        char[] chars = new char[retval.length()];
        retval.getChars(0, chars.length, chars, 0);
        int flips = 0;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == from) {

                flips++;
                chars[i] = to;
            }
        }
        // When no character changed, the input instance itself is returned.
        if (flips > 0) {
            retval = new String(chars, 0, chars.length);
        }
        return (retval);
    }

    /**
     * Return the text node value of an element. The elements is identified by a
     * parent element and the name of the element.
     * 
     * @param aParentEl
     *            Element
     * @param aChildElName
     *            Name of child element
     */
    static String GetTextOfChild(Element aParentEl, String aChildElName) {

        return (GetElText(GetChildEl(aParentEl, aChildElName)));
    }

    /**
     * Get child element with given name.
     * 
     * @param aParentEl
     *            Element
     * @param aName
     *            implies also NodeType = Node.ELEMENT_NODE
     * @param aDeep
     *            Search in all children
     * @return Element or null
     */
    static Element GetChildEl(Element aParentEl, String aName, boolean aDeep) {

        Element retval = null;
        if (!aDeep) {

            retval = GetChildEl(aParentEl, aName, null, null);
        }
        else {

            // getElementsByTagName searches all descendants in document order. A matching
            // grandchild can therefore be returned before a later direct child.
            NodeList nl = aParentEl.getElementsByTagName(aName);
            if (nl != null && nl.getLength() > 0) {

                retval = (Element) nl.item(0);
            }
        }
        return (retval);
    }

    /**
     * Get child element with given name, searching in all descendants.
     * 
     * @param aParentEl
     *            Element
     * @param aName
     *            implies also NodeType = Node.ELEMENT_NODE
     * @return Element or null
     */
    static Element GetChildEl(Element aParentEl, String aName) {

        // This two-argument form searches deep, not only direct children.
        return (GetChildEl(aParentEl, aName, true));
    }

    /**
     * Get child element with given name.
     * 
     * @param aParentEl
     *            Element
     * @param aName
     *            implies also NodeType = Node.ELEMENT_NODE
     * @param aCmpAttr
     *            optional
     * @param aCmpVal
     *            optional
     * @return Element or null
     */
    static Element GetChildEl(Node aParentEl, String aName, String aCmpAttr, String aCmpVal) {

        Element retval = null;

        Node n = aParentEl.getFirstChild();
        while (n != null) {

            if (n.getNodeType() == Node.ELEMENT_NODE) {

                if (aName.equals(n.getNodeName())) {

                    // When aCmpAttr is given, aCmpVal must be non-null. A missing attribute reads
                    // as an empty string, so an aCmpVal of "" matches elements lacking the
                    // attribute.
                    if (aCmpAttr == null || aCmpVal.equals(((Element) n).getAttribute(aCmpAttr))) {

                        retval = (Element) n;
                        break;
                    }
                }
            }
            n = n.getNextSibling();
        }
        return (retval);
    }

    /**
     * Get a child node with node type Node.TEXT_NODE, @see
     * org.w3c.dom.Node#TEXT_NODE . If such node exists, its node value is then
     * returned.
     * 
     * @param aEl
     * @return String; null if no such child node
     */
    static String GetElText(Element aEl) {

        String retval = null;
        Text t = GetElTextAsEl(aEl);
        if (t != null) {

            retval = t.getNodeValue();
        }
        return (retval);
    }

    /**
     * Get the <code>Text</code> child node of an element. A convenience method
     * for grabbing the node in order to manipulate it. It returns the first
     * child node that is of type <code>Node.TEXT_NODE</code>.
     * 
     * @param aEl
     * @return Text node or null
     */
    private static Text GetElTextAsEl(Element aEl) {

        Text retval = null;
        if (aEl != null) {

            Node n = aEl.getFirstChild();
            while (retval == null && n != null) {

                // Only the first text child is returned; text interrupted by a comment yields just
                // the part before it. CDATA sections are not Node.TEXT_NODE and are skipped.
                if (n.getNodeType() == Node.TEXT_NODE) {

                    retval = (Text) n;
                }
                else {

                    n = n.getNextSibling();
                }
            }
        }
        return (retval);
    }

    /**
     * Get element attribute by name.
     * 
     * @param aEl
     *            Element
     * @param aAttr
     *            Attribute name
     * @return String
     */
    static String GetElAttr(Element aEl, String aAttr) {

        return (aEl.getAttribute(aAttr));
    }

    /**
     * Get first Element begin at (not including) this element as root.
     * "Element" means Node.ELEMENT_NODE.
     * 
     * @param aEl
     * @return An Element if one was found, else null
     */
    static Element GetFirstElement(Element aEl) {

        Element retval = null;
        // A null element gives null.
        if (aEl == null) return (retval);
        Node n = aEl.getFirstChild();
        while (retval == null && n != null) {

            if (n.getNodeType() == Node.ELEMENT_NODE) {
                retval = (Element) n;
            }
            n = n.getNextSibling();
        }
        return (retval);
    }

    /**
     * Get next Element with same parent. "Element" means Node.ELEMENT_NODE.
     * 
     * @param aEl
     * @return An Element if one was found, else null
     */
    static Element GetNextSiblingElement(Element aEl) {

        Element retval = null;
        if (aEl == null) return (retval);
        Node n = aEl.getNextSibling();
        while (retval == null && n != null) {

            if (n.getNodeType() == Node.ELEMENT_NODE) {
                retval = (Element) n;
            }
            n = n.getNextSibling();
        }
        return (retval);
    }

    /**
     * Get text value of element, i.e. contents of text node child. If an
     * environment handler is supplied, then the value is resolved by it.
     * 
     * @param aEl
     * @param aEnvHndlr
     *            AE_TEnvHandler, optional
     * @return The value, null if none
     */
    static String ExtractTextValue(Element aEl, AE_TEnvHandler aEnvHndlr) throws Exception {

        String retval = GetElText(aEl);

        if (aEnvHndlr != null) {

            retval = aEnvHndlr.Resolve(retval);
            // throw an exception if the string can not be fully resolved
            if (! aEnvHndlr.isFullyResolved(retval)) {
                // In ParseArgs this stops the whole list; args before this one have already been
                // passed to the observer.
                throw new Exception("Value could not be resolved:" + retval);
            }
        }
        return (retval);
    }

    /**
     * Search an absolute path, resolve it for given "token" and replace it
     * accordingly.
     * 
     * @param aPath
     *            Path to massage, must start with "/"
     * @param aToken
     *            name, without % signs
     * @param aEnvHndlr
     * @return String
     */
    static String InsertIndirections(String aPath, String aToken, AE_TEnvHandler aEnvHndlr) throws Exception {

        String retval = aPath;

        // if token could be resolved, then it's used as indirection and applied
        // to the path
        String key = aEnvHndlr.Resolve("%" + aToken + "%");
        // A token that does not resolve leaves the path unchanged.
        if (aEnvHndlr.isFullyResolved(key)) {

            // FlipFlop("/") yields the platform separator: backslash on Windows, slash elsewhere.
            String sep = AE_TUtl.FlipFlop("/");
            // Only occurrences of the resolved value followed by a separator are replaced, so a
            // path equal to the value itself stays unchanged. Example on Windows: token ROOT
            // resolving to C:\app turns C:\app\bin into @ROOT\bin.
            retval = aPath.replace(key + sep, "@" + aToken + sep);
        }
        return (retval);
    }

    /**
     * Parse argument list for arg's. Each arg is parsed for attributes "nam",
     * "resolve" and "flipflop". Its text value is assigned as value to the key
     * "nam" of the arg, after optionally resolving the value. If an arg can not
     * be resolved then the complete list parsing will stop and return an
     * Exception. Each arg read in will trigger a callback to the observer.
     * 
     * @param aArgListEl
     *            Element
     * @param aEnvHndlr
     *            AE_TEnvHandler
     * @return Hash of varname/value
     */
    static Hashtable<String, String> ParseArgs(Element aArgListEl, AE_TEnvHandler aEnvHndlr) throws Exception {

        THashReturn retval = new THashReturn();
        ParseArgs(aArgListEl, retval, aEnvHndlr);
        return (retval.getResult());
    }

    static void ParseArgs(Element aArgListEl, Observer anObserver, AE_TEnvHandler aEnvHndlr) throws Exception {

        // The same two-element array is handed to every callback and overwritten for the next arg.
        // An observer must copy the strings out during update rather than keep the array.
        String[] notifyStruct = new String[2];

        Element argEl;
        for (Node n = aArgListEl.getFirstChild(); n != null; n = n.getNextSibling()) {

            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            argEl = (Element) n;
            if (! "arg".equals(argEl.getNodeName())) {
                continue;
            }
            String key = argEl.getAttribute("nam");
            String val = null;
            boolean resolve = false;
            String resolveVal = argEl.getAttribute("resolve");
            // getAttribute returns an empty string for a missing attribute. Resolving is therefore
            // on by default and is switched off only by resolve="0" exactly.
            if (! "0".equals(resolveVal)) {
                resolve = true;
            }
            boolean doFlipFlop = false;
            String flipVal = argEl.getAttribute("flipflop");
            // Flipping is off by default and needs flipflop="1" exactly. It runs after resolving,
            // so separators coming from resolved values are flipped too.
            if ("1".equals(flipVal)) {
                doFlipFlop = true;
            }
            val = AE_TUtl.ExtractTextValue(argEl, (resolve ? aEnvHndlr : null));
            notifyStruct[0] = key;
            // An arg with no text child reports the value "TRUE", so a bare <arg nam="x"/> works
            // as a flag.
            if (val == null) {
                notifyStruct[1] = "TRUE";
            }
            else {
                if (doFlipFlop) {
                    val = AE_TUtl.FlipFlop(val);
                }
                notifyStruct[1] = val;
            }
            // callback
            anObserver.update(null, notifyStruct);
        } // for more <arg>s
    }

    static private final Pattern sParamPat = Pattern.compile("P([0-9]+)");

    /**
     * Parse a hashtable for keys which look like "P&lt;integervalue&gt;" and
     * isolate those as parameters by their numbers. Return a string[] where
     * each DSL param is an element in the array. Array may have null entries,
     * to indicate for which index no value could be found.
     * 
     * @param aHashtable
     *            hash with key/object pairs
     * @return String[]
     */
    static String[] ExtractParameters(Hashtable<String, String> aHashtable) {

        String[] retval = new String[20];
        int max = 0;
        Matcher matcher = null;
        for (Iterator<String> it = aHashtable.keySet().iterator(); it.hasNext();) {

            // in case of no params, the loop won't be visited at all
            String key = it.next();
            // One Matcher is created on the first key and reset for each later key, instead of
            // allocating one per entry.
            if (matcher == null) {
                matcher = sParamPat.matcher(key);
            }
            else {
                matcher.reset(key);
            }
            if (matcher.matches()) {

                // Parameter numbers must lie in 0..19 to fit the fixed array. P20 or higher throws
                // ArrayIndexOutOfBoundsException, and a number too large for int throws
                // NumberFormatException. Leading zeros are accepted, so P03 fills index 3.
                int i = Integer.parseInt(matcher.group(1));
                retval[i] = aHashtable.get(key);
                if (i > max) {
                    max = i;
                }
            }
        }

        // cut array off
        String[] tmp = new String[max + 1];
        // The result is cut at the highest number seen. Keys P1 and P3 give a length-4 array with
        // nulls at 0 and 2. With no matching keys, max stays 0 and a length-1 array holding null
        // is returned.
        System.arraycopy(retval, 0, tmp, 0, tmp.length);
        retval = tmp;

        return (retval);
    }

    /**
     * Preflight variant of
     * {@link #CopyTree(File,File,String,Observer,Observer,FileFilter)} where
     * nothing is copied; only conflicts will be recorded.
     * 
     * @param aSourceRoot
     *            Source root, containing as content the stuff to be copied
     * @param aTargetRoot
     *            Target root, includes as content will not be touched
     * @param aFilFlt
     *            Filter for those files
     * @param aConflictCollector
     *            AE_TConflictCollector
     */
    static void PreflightCopyTree(File aSourceRoot, File aTargetRoot, FileFilter aFilFlt,
            AE_TConflictCollector aConflictCollector) {

        File[] sources = null;
        if (aFilFlt != null) {
            sources = aSourceRoot.listFiles(aFilFlt);
        }
        else {
            sources = aSourceRoot.listFiles();
        }
        // listFiles returns null when the root is not a directory or cannot be read; that case is
        // treated as empty.
        if (sources == null) {
            return;
        }

        // for all in source
        for (int i = 0; i < sources.length; i++) {

            File dest = new File(aTargetRoot, sources[i].getName());
            // Missing targets are no conflict. Directory meeting directory is descended. Any other
            // existing pair, file over file or file against directory, is recorded as one conflict
            // and not descended.
            if (dest.exists()) {

                // if parallel structure goes on
                if (dest.isDirectory() && sources[i].isDirectory()) {

                    PreflightCopyTree(sources[i], dest, aFilFlt, aConflictCollector);
                }
                else {

                    aConflictCollector.addConflict(AE_TConflictCollector.createConflict(AE_TConflictCollector.sCmdCopyFile, dest.toString()));
                }
            }
        }
    }

    /**
     * Copy an entire directory tree of files from one place to another. Each
     * subdir is created before copying the files inside. Filesystem attributes
     * are not handled. Source tree is not modified.
     * 
     * @param aSourceRoot
     *            Source root, containing as content the stuff to be copied
     * @param aTargetRoot
     *            Target root, will include as content everything from source
     *            root when done
     * @param aOverWriteMode
     *            Resp. never/always/newer
     * @param aProblemReporter
     *            Callback on problems, string "local description of problem"
     * @param aProgressReporter
     *            Observer to report progress, objects are strings.
     * @param aFilter
     *            File filter to filter files to copy; null if all
     */
    static void CopyTree(File aSourceRoot, File aTargetRoot, String aOverWriteMode, Observer aProblemReporter, Observer aProgressReporter, FileFilter aFilter) {

        CopyTree(aSourceRoot, aTargetRoot, aOverWriteMode, false, aProblemReporter, aProgressReporter, aFilter);
    }

    /**
     * Copy an entire directory tree of files from one place to another. Each
     * subdir is created before copying the files inside. Source tree is not
     * modified. Filesystem attributes are not handled except for ReadOnly flag.
     * 
     * @param aSourceRoot
     *            Source root, containing as content the stuff to be copied
     * @param aTargetRoot
     *            Target root, will include as content everything from source
     *            root when done
     * @param aOverWriteMode
     *            Resp. never/always/newer
     * @param aFilter
     *            File filter to filter files to copy; null if all
     * @param aHandleReadOnlyFlag
     * @param aProblemReporter
     *            Callback on problems, string "local description of problem"
     * @param aProgressReporter
     *            Observer to report progress, objects are strings.
     */
    static void CopyTree(File aSourceRoot, File aTargetRoot, String aOverWriteMode, boolean aHandleReadOnlyFlag, Observer aProblemReporter, Observer aProgressReporter,
            FileFilter aFilter) {

        File[] sources = null;
        if (aFilter != null) {
            sources = aSourceRoot.listFiles(aFilter);
        }
        else {
            sources = aSourceRoot.listFiles();
        }
        // listFiles returns null when the root is not a directory or cannot be read, and nothing
        // is copied or reported.
        if (sources == null) {
            return;
        }

        // for all in source
        for (int i = 0; i < sources.length; i++) {

            File dest = new File(aTargetRoot, sources[i].getName());
            if (sources[i].isDirectory()) {

                // Existence is checked again after creation. On failure the whole subtree is
                // skipped and reported once.
                BG_TUtils.CreateDirectoryEx(dest, sources[i]);

                if (dest.exists() && dest.isDirectory()) {

                    // go one deeper
                    CopyTree(sources[i], dest, aOverWriteMode, aHandleReadOnlyFlag, aProblemReporter, aProgressReporter, aFilter);
                }
                else {

                    if (aProblemReporter != null) {
                        aProblemReporter.update(null, "Problem creating folder " + AE_TUtl.MakeDescrFor(dest));
                    }
                }
            }
            else {

                String problem = null;
                // The mode must equal one of the three constants exactly, case included; any other
                // string copies nothing.
                if (sOverWriteNever.equals(aOverWriteMode)) {

                    // copy file, but only if not existing in target
                    problem = BG_TUtils.CopyFile(sources[i], dest, true);

                    if (problem == null && aHandleReadOnlyFlag) {

                        BG_TUtils.SetFileAttribute(dest, BG_TUtils.FILE_ATTRIBUTE_READONLY, true);
                    }
                }
                else
                if (sOverWriteAlways.equals(aOverWriteMode)) {

                    // if switch is set, then set beforehand to writable
                    if (aHandleReadOnlyFlag && dest.exists()) {
                        // Order matters: the attribute is cleared before overwriting an existing
                        // target and set only after a successful copy.
                        BG_TUtils.SetFileAttribute(dest, BG_TUtils.FILE_ATTRIBUTE_READONLY, false);
                    }
                    // copy file, overwrite in any case
                    problem = BG_TUtils.CopyFile(sources[i], dest, false);

                    if (problem == null && aHandleReadOnlyFlag) {

                        BG_TUtils.SetFileAttribute(dest, BG_TUtils.FILE_ATTRIBUTE_READONLY, true);
                    }
                }
                else if (sOverWriteWhenNewer.equals(aOverWriteMode)) {

                    if (dest.exists()) {

                        // Modification times are compared; an equal or older source leaves the
                        // target untouched and reports no problem.
                        if (sources[i].lastModified() > dest.lastModified()) {

                            // if switch is set, then set beforehand to writable
                            if (aHandleReadOnlyFlag) {
                                BG_TUtils.SetFileAttribute(dest, BG_TUtils.FILE_ATTRIBUTE_READONLY, false);
                            }
                            // overwrite if source last modded is newer
                            // than in target
                            problem = BG_TUtils.CopyFile(sources[i], dest, false);

                            if (problem == null && aHandleReadOnlyFlag) {

                                BG_TUtils.SetFileAttribute(dest, BG_TUtils.FILE_ATTRIBUTE_READONLY, true);
                            }
                        }
                    }
                    else {
                        // A target missing in "newer" mode is copied as in "never" mode.
                        problem = BG_TUtils.CopyFile(sources[i], dest, true); // copy
                                                                              // if
                                                                              // not
                                                                              // exists
                    }

                    if (problem == null && aHandleReadOnlyFlag) {

                        BG_TUtils.SetFileAttribute(dest, BG_TUtils.FILE_ATTRIBUTE_READONLY, true);
                    }
                }
                if (problem != null) {

                    if (aProblemReporter != null) {
                        aProblemReporter.update(null, "Problem copying file " + AE_TUtl.MakeDescrFor(dest));
                    }
                }
                else {

                    if (aProgressReporter != null) {
                        aProgressReporter.update(null, "copied " + AE_TUtl.MakeDescrFor(dest));
                    }
                }
            }
        }
    }

    /**
     * Execute a shell script.
     * 
     * @param aShellScript
     * @return Object[]; [0] = Integer, process return status, [1] = String,
     *         process combined (!) output
     * @throws Exception
     */
    static Object[] ExecuteShellScript_OSX(String aShellScript) throws Exception {

        List<String> pars = new ArrayList<String>(2);
        // The script is fed to /bin/sh on stdin, not as an argument; stdin is then closed so the
        // shell sees end of input.
        pars.add("/bin/sh");
        return (ExecuteProcess(pars, aShellScript));
    }

    /**
     * Execute a DOS command.
     * 
     * @param aDosCmd
     * @return Object[]; [0] = Integer, process return status, [1] = String,
     *         process combined (!) output
     * @throws Exception
     */
    static Object[] ExecuteDosCommand(String aDosCmd) throws Exception {

        List<String> pars = new ArrayList<String>(4);
        pars.add("cmd.exe");
        pars.add("/C");
        // The whole command is one argument after /C, and nothing is written to stdin.
        pars.add(aDosCmd);
        return (ExecuteProcess(pars, null));
    }

    /**
     * Execute UnPaf unpacker.
     * 
     * @param aPaf
     * @param aTargetLocation
     * @throws Exception
     */
    static void UnPaf(File aPaf, File aTargetLocation) throws Exception {

        String prog = "unpackermain.exe";
        // A copy in the working directory wins. Otherwise the bin directories are searched, and if
        // none has it, the bare name is left to the operating system's program lookup.
        if (! new File(prog).exists()) {

            File f = findBinFile(prog);
            if (f != null) {
                prog = f.toString();
            }
        }
        List<String> pars = new ArrayList<String>(6);
        pars.add(prog);
        // The arguments carry literal quote characters around the paths.
        pars.add("\"" + aPaf.toString() + "\"");
        pars.add("\"/out=" + aTargetLocation.toString() + "\"");
        ExecuteProcess(pars, null);
    }

    /**
     * For packaging tools location of standard bin files e.g. unpackermain.exe
     * can differ from the "own" bin_x64 dir. Flexibly look around for it.
     * 
     * @param aFilNam
     * @return File, absolute or null
     */
    private static File findBinFile(String aFilNam) {

        File retval = null;
        try {
            // The bin directories are looked up under the parent of the working directory, in the
            // order ix86, ix86dbg, x64, x64dbg; the first existing file wins. Any exception, such
            // as a null parent, ends the search with null.
            File instDirBin = (new File(System.getProperty("user.dir"))).getParentFile();

            File f = new File( new File(instDirBin, "bin_ix86"), aFilNam);
            if (f.exists()) {
                retval = f;
            }
            else {

                f = new File( new File(instDirBin, "bin_ix86dbg"), aFilNam);
                if (f.exists()) {
                    retval = f;
                }
                else {
                    f = new File( new File(instDirBin, "bin_x64"), aFilNam );
                    if (f.exists()) {
                        retval = f;
                    }
                    else {
                        f = new File( new File(instDirBin, "bin_x64dbg"), aFilNam );
                        if (f.exists()) {
                            retval = f;
                        }
                    }
                }
            }
        }
        catch (Throwable th0) {
            // ignore
        }
        return retval;
    }

    /**
     * Return string buffer prefilled with shell script header and common shell
     * script functions.
     * 
     * @param anEnv
     *            AE_TEnvHandler
     * @return StringBuffer
     */
    static StringBuffer getTemplateShellScript(AE_TEnvHandler anEnv) {

        // The common script path is resolved and converted to platform separators.
        String commonShSrc = FlipFlop(anEnv.Resolve("%PROGROOT%/dat/setup/aeinstall_common.sh"));

        StringBuffer retval = new StringBuffer(250);
        retval.append("#!/bin/sh\n\n");
        retval.append("source ");
        retval.append(commonShSrc);
        // If sourcing fails, the generated script exits with status 2 before anything appended
        // later runs.
        retval.append(" || exit 2\n\n");
        return (retval);
    }

    /**
     * Execute aProgram using <code>ProcessBuilder</code> passing in
     * aStdinContents to stdin. Catch output and exit status and return those.
     * 
     * @param aPgmCmdline
     *            List of String passed as command line to
     *            <code>ProcessBuilder</code>
     * @param aStdinContents
     *            An amount of UTF-8 characters, terminated by an EOL
     * @return Object[]; [0] = Integer, process return status, [1] = String,
     *         process combined output
     * @throws Exception
     */
    public static Object[] ExecuteProcess(List<String> aPgmCmdline, String aStdinContents) throws Exception {

        return (AE_TUtl2.ExecuteProcess(aPgmCmdline, aStdinContents));
    }

    /**
     * Verify if alias is known to keystore with a key entry. If not, attempt to
     * auto import a file from dat/cert which is called the same as the
     * alias,and try again. Returns the <code>KeyStore</code> so it can be used
     * for subsequently loading keys.
     * 
     * @param aCertAlias
     * @param aCertFile
     * @param aCertPwd
     * @return KeyStore, Windows-MY
     * @throws Exception
     *             , if alias is missing or the keystore can not be loaded
     */
    public static KeyStore preCheckCertificate(String aCertAlias, String aCertFile, char[] aCertPwd) throws Exception {

        return (AE_TUtl2.preCheckCertificate(aCertAlias, aCertFile, aCertPwd));
    }

    /**
     * Executes certutil or the command given in certimp.txt.
     * 
     * @param aFil
     * @param aPwd
     * @return int; 0 means ok
     */
    public static int autoImportCertificate(File aFil, char[] aPwd) {

        return (AE_TUtl2.autoImportCertificate(aFil, aPwd));
    }
}
