/*
 * Answers questions about a print file's page ranges, inks, overall job size, scale distortions
 * and whether screens come from the file, for the file types in sTypes. Each public query looks in
 * a per-instance cache keyed by the URL string. On a miss it calls fillcache, which sends one
 * file-server Query for every attribute at once and splits the reply into a per-file table with
 * nested JobSize and Distortions tables. Later calls for the same URL read only that table. Page
 * numbers are returned as sorted [first, last] ranges.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.utl.Compare;
import com.ralletor.bg.core.server.utl.SortVector;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Answers page, ink, job size, distortion and screen questions for the file types in sTypes. It
 * queries the file server per URL string until a reply is cached, then reuses the cached reply.
 */
public
class TGC_TGrxPlugIn implements TGC_IPagePlugIn,
				TGC_IInkPlugIn,
				TGC_IJobSizePlugIn,
				TGC_IDistortionPlugIn{

    /**
     * Copied into iTypes by the constructor; knows() matches with case-sensitive equals, so "pla"
     * is not accepted where "PLA" is.
     */
    private static String[] sTypes = {	"GRA",	// Gerber Format X1/X2/X3
					"GRC",
					"GRI",
					"GRM",
					"GRQ",
					"GRR",
					"GRT",
					"GRS",	// Java Gerber as job

					"LC",	// Fiducials

					"LP",	// Java GROB parts as job

					"CT",	// cutting file

					"GRO",	// Old Gerber Format GERBER/EXTENDED
					"STA",	// Old Gerber Format STATISTIC

					"PLA",	// Polaris Format
					"BG_PLA",
					"PDFSC",
					"PDFPLA",
					"PDFSTA",
					"ArtP"
				};

    private static Hashtable sPagesTable = new Hashtable();
    private static final String sPagesKey = "Pages";
    static {
	sPagesTable.put(sPagesKey, BG_TAnyNull.sInstance);
    }

    private static Hashtable sInksTable = new Hashtable();
    private static final String sInksKey = "Inks";
    static {
	sInksTable.put(sInksKey, BG_TAnyNull.sInstance);
    }

    private static final String sHSize = "HSize";
    private static final String sVSize = "VSize";
    private static final String sRMargin = "RightMargin";
    private static final String sLMargin = "LeftMargin";
    private static final String sTMargin = "TopMargin";
    private static final String sBMargin = "BottomMargin";
    private static final String sVDist = "VScale";
    private static final String sHDist = "HScale";
    private static final String sPageRange = "PageRange";
    private static final String sInks = "Inks";
    private static final String sJobSize = "JobSize";
    private static final String sDistortion = "Distortions";
    private static final String sType = "Type";
    private static final String sScreenSets = "ScreenSets";

    /**
     * Keyed by BG_TURL.toString(). Nothing in this class removes an entry, so a file is queried
     * until one query succeeds, then no more per plug-in instance.
     */
    private Hashtable iFiles;
    protected Vector  iTypes;

    public TGC_TGrxPlugIn() {
	iTypes = new Vector(sTypes.length);
	for(int i=0; i < sTypes.length; i++) {
	    iTypes.addElement(sTypes[i]);
	}

	iFiles = new Hashtable();
    }

    public boolean knows(String aType){
	return iTypes.contains(aType);
    }

    public Vector getPageRange(BG_TURL aURL) throws Exception {
	// On a miss one file-server query is made; if fillcache throws, the exception reaches the
	// caller and nothing is cached, so the next call queries again.
	Hashtable fileInfo = (Hashtable) iFiles.get(aURL.toString());
	if(fileInfo == null) {
	    fillcache(aURL);
	    fileInfo = (Hashtable) iFiles.get(aURL.toString());
	}

	// The cached value is the reply's Pages entry, expected to be a Vector of BG_TUInt32 page
	// numbers.
	return getPageRangeFromFileInfo((Vector) fileInfo.get(sPageRange));
    }

    /**
     * Collapses page numbers into inclusive ranges, each a two-element Vector [first, last].
     * Example: {5, 1, 2, 3, 8, 7} sorts to 1,2,3,5,7,8 and yields [[1,3],[5,5],[7,8]]. Null
     * elements are dropped, a duplicate stays in the open range because its gap is 0, and an empty
     * input gives an empty Vector.
     */
    private Vector getPageRangeFromFileInfo(Vector anInfo) {
	Vector result = new Vector();
	// Starting at -2 makes the first number, 0 or more, always open a new range, since its gap to
	// previous is at least 2.
	int previous = -2, current;
	Vector currentVector = null;

	SortVector sv = new SortVector((Compare)new BG_TUInt32Compare());

	Enumeration e = anInfo.elements();
	while(e.hasMoreElements()){
	    Object o = e.nextElement();
	    if(o != null)
		sv.addElement(o);
	}

	sv.Sort();

	e = sv.elements();
	while(e.hasMoreElements()){
	    current = ((BG_TUInt32)e.nextElement()).intValue();
	    // A gap of more than one closes the open range with the last number seen and starts a new
	    // range at current.
	    if(current - previous > 1) { // Did we skip one?
		if(currentVector != null) {
		    currentVector.addElement(new BG_TUInt32(previous));
		    result.addElement(currentVector); // if so, store current range...
		}
		currentVector = new Vector(2); // ...create a new one.
		currentVector.addElement(new BG_TUInt32(current));
	    }
	    previous = current;
	}
	// The loop leaves the last range open, so it is closed and stored here.
	if(currentVector != null) {
	    currentVector.addElement(new BG_TUInt32(previous));
	    result.addElement(currentVector);
	}
	return result;
    }

    public Vector getInks(BG_TURL aURL) throws Exception {
	Hashtable fileInfo = (Hashtable) iFiles.get(aURL.toString());
	if(fileInfo == null) {
	    fillcache(aURL);
	    fileInfo = (Hashtable) iFiles.get(aURL.toString());
	}

	// Hashtable.get returns the cached Vector itself, so a caller that changes it changes what
	// later calls see.
	return(Vector) fileInfo.get(sInks);
    }

    /**
     * Returns TRUE for types PDFSC, PDFPLA and ArtP, compared case-insensitively. For other types,
     * if no ink has an Angle, Dotshape or LPI entry the answer is TRUE. If some ink has one, the
     * answer is TRUE only when the cached ScreenSets value is a Hashtable, otherwise FALSE.
     */
    public Boolean useScreensFromFile(BG_TURL aURL) throws Exception {
	Boolean result = Boolean.FALSE;

	Hashtable fileInfo = (Hashtable) iFiles.get(aURL.toString());
	if(fileInfo == null) {
	    fillcache(aURL);
	    fileInfo = (Hashtable) iFiles.get(aURL.toString());
	}

	String type = (String) fileInfo.get(sType);

	if(type.equalsIgnoreCase("PDFSC") ||
	   type.equalsIgnoreCase("PDFPLA") ||
	   type.equalsIgnoreCase("ArtP")) {
	    result = Boolean.TRUE;
	} else {
	    Vector inks = null;
	    boolean flag = false;
	    inks = (Vector) fileInfo.get(sInks);
	    Enumeration e = inks.elements();
	    while(e.hasMoreElements()) {
		Hashtable hashtableElement = (Hashtable) e.nextElement();
		if(hashtableElement.get("Angle") != null ||
		   hashtableElement.get("Dotshape") != null ||
		   hashtableElement.get("LPI") != null) {
		    flag = true;
		    break;
		}
	    }
	    if(flag){
		//check if ScreenSets is present.
		Object o = fileInfo.get(sScreenSets);
		if(o instanceof Hashtable ) { // ScreenSets are aggregates
		    result = Boolean.TRUE;
		}
	    } else {
		result = Boolean.TRUE;
	    }
	}

	return result;
    }

    /**
     * Returns {vertical, horizontal} extents, each a size plus its two margins; for example, VSize
     * 100, TopMargin 5 and BottomMargin 5 give result[0] = 110. Any exception inside is printed
     * and swallowed, so the caller gets zeros, or result[0] filled and result[1] still 0 if only
     * the horizontal part fails.
     */
    public double[] getJobSize(BG_TURL aURL) throws Exception {
	double[] result = {0,0};

	try {
	    Hashtable fileInfo = (Hashtable) iFiles.get(aURL.toString());

	    if(fileInfo == null) {
		fillcache(aURL);
		fileInfo = (Hashtable) iFiles.get(aURL.toString());
	    }

	    Hashtable jobSize = (Hashtable) fileInfo.get(sJobSize);

	    Double VSize = (Double) jobSize.get(sVSize);
	    Double TopM = (Double) jobSize.get(sTMargin);
	    Double BottomM = (Double) jobSize.get(sBMargin);
	    result[0] = VSize.doubleValue() + TopM.doubleValue() + BottomM.doubleValue();

	    Double HSize = (Double) jobSize.get(sHSize);
	    Double LeftM = (Double) jobSize.get(sLMargin);
	    Double RightM = (Double) jobSize.get(sRMargin);
	    result[1] = HSize.doubleValue() + LeftM.doubleValue() + RightM.doubleValue();
	} catch(Exception e) {
	    e.printStackTrace();
	}

	return result;
    }

    /**
     * Returns {VScale, HScale} as cached; unlike getJobSize, failures reach the caller.
     */
    public Double[] getDistortions(BG_TURL aURL) throws Exception {
	Double[] result = {new Double(0), new Double(0)};

	Hashtable fileInfo = (Hashtable) iFiles.get(aURL.toString());

	if(fileInfo == null) {
	    fillcache(aURL);
	    fileInfo = (Hashtable) iFiles.get(aURL.toString());
	}

	Hashtable distorsions = (Hashtable) fileInfo.get(sDistortion);
	result[0] = (Double) distorsions.get(sVDist);
	result[1] = (Double) distorsions.get(sHDist);

	return result;
    }

    /**
     * Marks every wanted key with the BG_TAnyNull placeholder and sends them all in one Query. The
     * reply is regrouped: Pages is stored as PageRange, the six size and margin values go into a
     * JobSize table, the two scales into a Distortions table, and Inks, Type and ScreenSets stay
     * at the top level.
     */
    private void fillcache(BG_TURL aURL) throws Exception {
	Hashtable fileInfo = new Hashtable();

	Hashtable args = new Hashtable();
	Hashtable jobSize = new Hashtable();
	Hashtable distortions = new Hashtable();

	args.put(sVDist, BG_TAnyNull.sInstance);
	args.put(sHDist, BG_TAnyNull.sInstance);

	FS_TProxy FS = Finder.getFileServer();

	args.put(sVSize, BG_TAnyNull.sInstance);
	args.put(sHSize, BG_TAnyNull.sInstance);
	args.put(sLMargin, BG_TAnyNull.sInstance);
	args.put(sRMargin, BG_TAnyNull.sInstance);
	args.put(sTMargin, BG_TAnyNull.sInstance);
	args.put(sBMargin, BG_TAnyNull.sInstance);

	args.put(sInks, BG_TAnyNull.sInstance);

	args.put(sPagesKey, BG_TAnyNull.sInstance);

	args.put(sType, BG_TAnyNull.sInstance);

	args.put(sScreenSets,BG_TAnyNull.sInstance);

	Hashtable s = FS.Query(aURL, args);

	fileInfo.put(sInks, (Vector) s.get(sInks));
	fileInfo.put(sPageRange, s.get(sPagesKey));

	jobSize.put(sVSize, s.get(sVSize));
	jobSize.put(sHSize, s.get(sHSize));
	jobSize.put(sLMargin, s.get(sLMargin));
	jobSize.put(sRMargin, s.get(sRMargin));
	jobSize.put(sTMargin, s.get(sTMargin));
	jobSize.put(sBMargin, s.get(sBMargin));

	fileInfo.put(sJobSize, jobSize);

	distortions.put(sVDist, s.get(sVDist));
	distortions.put(sHDist, s.get(sHDist));

	fileInfo.put(sDistortion, distortions);
	fileInfo.put(sType, s.get(sType));
	fileInfo.put(sScreenSets,  s.get(sScreenSets));
	// The URL is cached only after every put has succeeded; Hashtable rejects null values, so a
	// key absent from the reply throws before this line and the URL stays uncached.
	iFiles.put(aURL.toString(), fileInfo);
    }

    /**
     * Orders BG_TUInt32 values by intValue for SortVector. In lessThan a null sorts first, while
     * lessThanOrEqual is false when either side is null.
     */
    private class BG_TUInt32Compare implements Compare{

	public boolean lessThan(Object arg0, Object arg1) {
	   if(arg0 == null){
	       return true;
	   }
	   if(arg1 == null){
	       return false;
	   }
	   return (((BG_TUInt32)arg0).intValue() < ((BG_TUInt32)arg1).intValue());
	}

	public boolean lessThanOrEqual(Object arg0, Object arg1) {
	   if(arg0 == null){
	       return false;
	   }
	   if(arg1 == null){
	       return false;
	   }
	   return (((BG_TUInt32)arg0).intValue() <= ((BG_TUInt32)arg1).intValue());
	}
    }
}
