/*
 * Answers questions about an IMP file (its sheets, layers, print groups, pages, inks and book
 * count) by passing a key table to the file server's Query and reading the answer back under the
 * same keys. Every query table also asks for Type and Version, and each fresh result goes through
 * quitIfWrongFileTypeOrVersion before any value is used. getGroups keeps its result in a one-entry
 * static cache keyed by the URL string, and getSheets and getLayers read that cache first, so
 * calling getGroups before them on the same file avoids a second query. Page numbers of a book are
 * sorted and folded into [first, last] runs of consecutive pages.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.jboss.JBoss_TProxy;
import com.ralletor.bg.core.server.utl.Compare;
import com.ralletor.bg.core.server.utl.SortVector;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Instances hold no fields of their own, so every instance shares the static tables and the cache
 * below.
 */
public class TGC_TIMPPlugIn implements TGC_ISheetsPlugIn, TGC_IBookPagePlugIn, TGC_IInkPlugIn {
    /**
     * supported file type
     */
    static final String sSupportedType = "IMP";
    /**
     * minimal supported IMP version
     */
    static final float sMinVersion = (float) 6.1;


    /**
     * Each table maps a key to the BG_TAnyNull placeholder, and its key set decides which values
     * Query is asked for.
     */
    private static final Hashtable sSheetsTable = new Hashtable(
                    2);

    private static final Hashtable sLayersTable = new Hashtable(
                    2);

    /**
     * Besides PrintGroups, this table also asks for Layers and Sheets, which is what lets the
     * cached group result answer getSheets and getLayers.
     */
    private static final Hashtable sGroupsTable = new Hashtable(
                    2);

    private static final Hashtable sPagesTable = new Hashtable(
                    2);

    private static final Hashtable sInksTable = new Hashtable(
                    2);

    private static final Hashtable sNBooksTable = new Hashtable(
                    1);

    private static final Hashtable sVersionTable = new Hashtable(
                    2);

    private static final String sPagesKey = "Pages";
    private static final String sSheetsKey = "Sheets";
    private static final String sLayersKey = "Layers";
    private static final String sGroupsKey = "PrintGroups";
    private static final String sInksKey = "Inks";
    private static final String sNBooksKey = "NBooks";

    private static final String sTypeKey = "Type";
    private static final String sVersionKey = "Version";


    static {  // never change these values without change their use in the methods below !!!!
        sVersionTable.put(sTypeKey, BG_TAnyNull.sInstance);
        sVersionTable.put(sVersionKey, BG_TAnyNull.sInstance);
        
        
        sSheetsTable.put(sSheetsKey, BG_TAnyNull.sInstance);
        sSheetsTable.put(sTypeKey, BG_TAnyNull.sInstance);
        sSheetsTable.put(sVersionKey, BG_TAnyNull.sInstance);

        sLayersTable.put(sLayersKey, BG_TAnyNull.sInstance);
        sLayersTable.put(sTypeKey, BG_TAnyNull.sInstance);
        sLayersTable.put(sVersionKey, BG_TAnyNull.sInstance);

        sPagesTable.put(sPagesKey, BG_TAnyNull.sInstance);
        sPagesTable.put(sTypeKey, BG_TAnyNull.sInstance);
        sPagesTable.put(sVersionKey, BG_TAnyNull.sInstance);

        sInksTable.put(sInksKey, BG_TAnyNull.sInstance);
        sInksTable.put(sTypeKey, BG_TAnyNull.sInstance);
        sInksTable.put(sVersionKey, BG_TAnyNull.sInstance);

        sNBooksTable.put(sNBooksKey, BG_TAnyNull.sInstance);
        sNBooksTable.put(sTypeKey, BG_TAnyNull.sInstance);
        sNBooksTable.put(sVersionKey, BG_TAnyNull.sInstance);

        sGroupsTable.put(sGroupsKey, BG_TAnyNull.sInstance);
        sGroupsTable.put(sLayersKey, BG_TAnyNull.sInstance);
        sGroupsTable.put(sSheetsKey, BG_TAnyNull.sInstance);
        sGroupsTable.put(sTypeKey, BG_TAnyNull.sInstance);
        sGroupsTable.put(sVersionKey, BG_TAnyNull.sInstance);

    }
    
    /**
     * Static and shared by all instances; it holds at most one entry because getGroups clears it
     * before every put.
     */
    private static Hashtable sCache = new Hashtable(1);

    /**
     *
     * @param type String
     * @return boolean
     */
    public boolean knows(String type) {
        // An exact, case-sensitive match against "IMP"; a null type gives false.
        return sSupportedType.equals(type);
    }

    public String getType(BG_TURL fileURL) throws Exception {

        // The check throws unless Type equals "IMP", so a normal return always yields "IMP".
        Hashtable result = Finder.getFileServer().Query(fileURL, sVersionTable);
        quitIfWrongFileTypeOrVersion(result); 
        return (String) result.get(sTypeKey);
    }

    public String getVersion(BG_TURL fileURL) throws Exception {
        Hashtable result = Finder.getFileServer().Query(fileURL, sVersionTable);
        quitIfWrongFileTypeOrVersion(result); 
        return (String) result.get(sVersionKey);
    }

    /**
     * Type is checked before Version, so a file lacking both reports only the unknown type; the
     * version string is parsed as a float, e.g. "6.0" is rejected and "6.2" accepted, and a
     * non-numeric string throws NumberFormatException instead of the plug-in exception.
     */
    private void quitIfWrongFileTypeOrVersion(Hashtable result) throws TGC_TPlugInDoesNotKnowException{
        String ulos = (String) result.get(sTypeKey);
        if (ulos == null) {
            throw new TGC_TPlugInDoesNotKnowException("tgc.error.UnknownFileType");
        } else {
            if (!ulos.equals(sSupportedType)) {
                throw new TGC_TPlugInDoesNotKnowException("tgc.error.NoIMPFile");
            }
        }
        ulos = (String) result.get(sVersionKey);
        if (ulos == null) {
            throw new TGC_TPlugInDoesNotKnowException("tgc.error.UnknownFileVersion");
        } else {
            Float version = new Float(ulos);
            if (version < sMinVersion) {
                throw new TGC_TPlugInDoesNotKnowException("tgc.error.UnsupportedIMPVersion");
            } else {
                System.out.println("IMP Version:" + version.floatValue());
            }
        }
    }

    /**
     * @see com.ralletor.bg.core.server.ui.tgc.TGC_ISheetsPlugIn#getGroups(BG_TURL)
     */
    public Vector getGroups(BG_TURL fileURL) throws Exception {
        Hashtable result = Finder.getFileServer().Query(fileURL, sGroupsTable);
        quitIfWrongFileTypeOrVersion(result);
        // Clearing first drops any other file's result, so only the latest group query can serve
        // getSheets and getLayers.
        sCache.clear();
        sCache.put(fileURL.toString(), result); // only cache this one because it is queried directly after this method call!
        
        // This check runs after the result is cached, so a result with a non-Vector group value
        // still stays in the cache for the sheet and layer lookups.
        if (!(result.get(sGroupsKey) instanceof Vector)) {
            throw new TGC_TPlugInDoesNotKnowException(sGroupsKey);
        }
        Vector res = (Vector) result.get(sGroupsKey);
        return res;

    }

    public int getNBooks(BG_TURL fileURL) throws Exception {
        Hashtable result = Finder.getFileServer().Query(fileURL, sNBooksTable);
        quitIfWrongFileTypeOrVersion(result); 
        int nBooks = ((BG_TUInt32) result.get(sNBooksKey)).intValue();
        return nBooks;
    }

/**
     * @see com.ralletor.bg.core.server.ui.tgc.TGC_ISheetsPlugIn#getSheets(BG_TURL)
     */
    public Vector getSheets(BG_TURL fileURL) throws Exception {
        
        // A cache hit skips both Query and the type/version check, which already ran in getGroups;
        // the entry is never removed here, so repeated calls for that URL keep reusing it until
        // the next getGroups call.
        Hashtable result = (Hashtable)sCache.get(fileURL.toString());
        if (result == null) {
            result = Finder.getFileServer().Query(fileURL, sSheetsTable);
            quitIfWrongFileTypeOrVersion(result);
        }
        return (Vector) result.get(sSheetsKey);

    }

    /**
     * @see com.ralletor.bg.core.server.ui.tgc.TGC_ISheetsPlugIn#getLayers(BG_TURL)

     */
    public Vector getLayers(BG_TURL fileURL) throws Exception {
        Hashtable result = (Hashtable)sCache.get(fileURL.toString());
        if (result == null) {
            result = Finder.getFileServer().Query(fileURL, sLayersTable);
            quitIfWrongFileTypeOrVersion(result);
        }
        return (Vector) result.get(sLayersKey);

    }

    public Vector getPageRange(BG_TURL collageURL) throws Exception {
        // Only the first book is used.
        return getPageRangeForBook(collageURL, 1);
    }

    /**
     * Fetches all pagenumbers of the given book in the file, sorts them and finds the
     * page boundaries
     * @param book the 1-based number of the book of which the page range must be determined.
     */
    public Vector getPageRangeForBook(BG_TURL fileURL, int book) throws Exception {
        Hashtable result = Finder.getFileServer().Query(fileURL, sPagesTable);
        quitIfWrongFileTypeOrVersion(result);

        // Pages holds one Vector per book; book is 1-based, so book 1 reads index 0, and a book
        // beyond the count throws ArrayIndexOutOfBoundsException.
        Vector pagenumbers = (Vector) result.get(sPagesKey);
        // the requested book is a vector of pagenumbers for a certain book
        return getPageRangeFromFileInfo((Vector) pagenumbers.elementAt(book-1));
    }

    /**
     * Groups the sorted page numbers into consecutive ranges of [first, last].
     */
    private Vector getPageRangeFromFileInfo(Vector pagenumbers) {
        Vector res = new Vector();
        SortVector sv = new SortVector(new BG_TUInt32Compare());
        Enumeration e = pagenumbers.elements();
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            // Null page entries are dropped before sorting, so the comparator only ever sees
            // non-null values here.
            if (o != null) {
                sv.addElement(o);
            }
        }
        sv.Sort();

        e = sv.elements();
        // Starting at -2 makes any page 0 or above open the first run, because the gap is then at
        // least 2.
        int previous = -2;
        Vector current = null;
        while (e.hasMoreElements()) {
            int page = ((BG_TUInt32) e.nextElement()).intValue();
            // A gap above 1 closes the current run and opens a new one, while a repeated page (gap
            // 0) is absorbed; e.g. 5,1,2,3,3,7 sorts to 1,2,3,3,5,7 and gives [1,3], [5,5], [7,7].
            if (page - previous > 1) {
                if (current != null) {
                    current.addElement(new BG_TUInt32(previous));
                    res.addElement(current);
                }
                current = new Vector(2);
                current.addElement(new BG_TUInt32(page));
            }
            previous = page;
        }
        // Closes the last open run; with no pages, current stays null and an empty Vector is
        // returned.
        if (current != null) {
            current.addElement(new BG_TUInt32(previous));
            res.addElement(current);
        }
        return res;
    }

    public Vector getInks(BG_TURL fileURL) throws Exception {
        try {
            // Before reading inks, the file is updated through a proxy to the host; any Throwable
            // is printed and swallowed, so the ink query still runs when the update fails.
            int ret = new JBoss_TProxy(Finder.getHost()).updateImpFile(fileURL);
            System.out.println("ret=" + ret);
        } catch (Throwable t) {
            t.printStackTrace();
        }


        Hashtable result = Finder.getFileServer().Query(fileURL, sInksTable);
        quitIfWrongFileTypeOrVersion(result);

        return (Vector) result.get(sInksKey);
    }

    /**
     * Orders BG_TUInt32 values by intValue for SortVector; in lessThan a null sorts first, while
     * lessThanOrEqual returns false whenever either side is null.
     */
    private class BG_TUInt32Compare implements Compare {
        public boolean lessThan(Object o1, Object o2) {
            if (o1 == null) {
                return true;
            } else if (o2 == null) {
                return false;
            } else {
                return ((BG_TUInt32) o1).intValue() < ((BG_TUInt32) o2).intValue();
            }
        }

        public boolean lessThanOrEqual(Object o1, Object o2) {
            if (o1 == null) {
                return false;
            } else if (o2 == null) {
                return false;
            } else {
                return ((BG_TUInt32) o1).intValue() <= ((BG_TUInt32) o2).intValue();
            }
        }
    }
}
