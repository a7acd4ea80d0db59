/*
 * Gathers per-file ink and screening facts for flow-connect proof inputs and decides whether
 * several inputs may be bundled. The init overloads store a file-server proxy and, optionally, a
 * color-management proxy in static fields that the other methods read, so init must run first.
 * extractInks also needs the color-management proxy. extractInks builds one Hashtable per input
 * from the file server's Screens and Inks answers. It falls back to ink names parsed by the
 * color-management proxy from file names, and finally to Unknown. canCombineMultipleInputs and the
 * two check methods query file types and ink data to gate a launch.
 */
package com.ralletor.bg.core.proof.flowconnecttask;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.proof.flowconnecttask.panel.GMGFlowConnect_TOptionNames;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.util.Hashtable;
import java.util.Vector;

public class GMG_FlowConnectCommonUtils {
    /**
     * Shared by all callers and set only through init; the one-argument init leaves it unchanged.
     */
    private static CMS_TProxy iCms;
    /**
     * File-server proxy used by every query here; it is null until an init call.
     */
    private static FS_TProxy iFs;
    
    public GMG_FlowConnectCommonUtils() {
    }
    
    /**
     * Sets only the file-server proxy, which is enough for the type and info checks; extractInks
     * also needs the color-management proxy from the two-argument form.
     */
    public static void init(FS_TProxy fs) {        
        iFs = fs;
    }
    
    public static void init(FS_TProxy fs, CMS_TProxy cms) {
        iCms = cms; 
        iFs = fs;        
    }
    
    /**
     * Appends one Hashtable per input to separationInfo, in input order, and returns that same
     * vector. Each entry holds the file name, ink name, ink type, LPI and angle. Screening data is
     * tried first for LPI and angle, and ink data second.
     */
    public static Vector extractInks(Vector inputs, Vector separationInfo) {
        Vector separationNames = new Vector();
                        
        for (int i = 0; i < inputs.size(); i++) {                                    
            BG_TURL tmp = (BG_TURL)inputs.elementAt(i);
            separationNames.addElement(UTL_TObjectCopier.Copy(tmp.FileName()));
        }                  
        
        String extractedName = new String();
        Vector extractedNames = new Vector();
        try {        
            Vector names = new Vector();
            for (int i = 0; i < separationNames.size(); i++) {
                extractedName = separationNames.elementAt(i).toString();
                // Drops the text from the last dot and turns spaces and remaining dots into
                // underscores, e.g. "job 1.cyan.tif" becomes "job_1_cyan". A name with no dot
                // makes substring throw, which ends this block and leaves extractedNames empty.
                names.addElement(extractedName.substring(0, extractedName.lastIndexOf(".")).replace(' ', '_').replace('.', '_'));           
            }        
            
            // The result is read as pairs, with the name at i*2 and the type at i*2+1 for input i.
            // An exception here, including a null iCms, leaves the vector empty.
            extractedNames = iCms.ExtractInkNameFromFile(names);
        } catch (Exception e) {
            e.printStackTrace();
        }
        

        
        try {            
            for (int i = 0; i < inputs.size(); i++) {
                Hashtable separation = new Hashtable();
                Double lpi = new Double(0);
                Double angle = new Double(0);
                
                // Set when screening data is unusable, so the ink query below may supply LPI and
                // angle instead.
                boolean failedScreen = false;

                try {                    
                    Vector screening = getSeparationInfoFromScreening(iFs, (BG_TURL)inputs.elementAt(i));                    
                    // Only the first screen entry is used. An empty vector or a missing Frequency
                    // or Angle makes a later call throw, so all of these count as a failure.
                    Hashtable entry = (Hashtable)screening.elementAt(0);
                    lpi = (Double)entry.get("Frequency");
                    angle = (Double)entry.get("Angle");
                    System.out.println(angle.toString());
                    System.out.println(lpi.toString());
                } catch (Exception e) {
                    failedScreen = true;
                    System.out.println("Failed to retrieve screen information from XMP");   
                }
                try {
                    boolean failedInk = false;
                    String inkName = "";
                    String inkType = "";
                    try {
                        Vector inks = getSeparationInfoFromInks(iFs, (BG_TURL)inputs.elementAt(i));
                        Hashtable entry = (Hashtable)inks.elementAt(0);                    
                        inkName = entry.get("Color").toString();
                        inkType = entry.get("Type").toString();
                        // LPI and Angle from the ink entry are used only when screening failed. If
                        // they are absent, the nulls make the Hashtable put below throw, and the
                        // entry falls back to all defaults.
                        if (failedScreen) {
                            lpi = (Double)entry.get("LPI");
                            angle = (Double)entry.get("Angle");
                        }                
                    } catch (Exception e) {                    
                        failedInk = true;
                        System.out.println("Failed to retrieve screen information from Ink");  
                        inkName = "";
                        inkType = "";
                    }          
                    // For process inks, a one-letter name is widened by matching the first letter
                    // of each constant, e.g. "C" becomes "cyan" and "B" becomes "black"; other
                    // names stay as read.
                    if (inkType.toLowerCase().equals(GMGFlowConnect_TOptionNames.PROCESS)) {                    
                        if (inkName.toLowerCase().equals(GMGFlowConnect_TOptionNames.sBLACK.substring(0,1))) {
                            inkName = GMGFlowConnect_TOptionNames.sBLACK;
                        } else if (inkName.toLowerCase().equals(GMGFlowConnect_TOptionNames.sCYAN.substring(0,1))) {
                            inkName = GMGFlowConnect_TOptionNames.sCYAN;
                        } else if (inkName.toLowerCase().equals(GMGFlowConnect_TOptionNames.sMAGENTA.substring(0,1))) {
                            inkName = GMGFlowConnect_TOptionNames.sMAGENTA;                    
                        } else if (inkName.toLowerCase().equals(GMGFlowConnect_TOptionNames.sYELLOW.substring(0,1))) {
                            inkName = GMGFlowConnect_TOptionNames.sYELLOW;                    
                        }
                    }
                    // TIDB_InkExists runs even after a failed ink query, with empty strings; only
                    // a known ink from a successful query is kept.
                    if (iCms.TIDB_InkExists(inkType, inkName) && !failedInk) {                    
                        separation.put(GMGFlowConnect_TOptionNames.INK_NAME, inkName);
                        separation.put(GMGFlowConnect_TOptionNames.INK_TYPE, inkType);
                    } else {
                        if (extractedNames != null && extractedNames.size() > 0) {
                            System.out.println("Using info from file");
                            // A vector shorter than 2*(i+1) makes elementAt throw, which the catch
                            // below turns into an all-default entry.
                            if (extractedNames.elementAt(i * 2) != null && extractedNames.elementAt(i * 2 + 1) != null ) {
                                separation.put(GMGFlowConnect_TOptionNames.INK_NAME, extractedNames.elementAt(i * 2));
                                separation.put(GMGFlowConnect_TOptionNames.INK_TYPE, extractedNames.elementAt(i * 2 + 1));                            
                            } else {                            
                                separation.put(GMGFlowConnect_TOptionNames.INK_NAME, GMGFlowConnect_TOptionNames.UNKNOWN);
                                separation.put(GMGFlowConnect_TOptionNames.INK_TYPE, GMGFlowConnect_TOptionNames.UNKNOWN);
                            }
                        } else {                        
                            separation.put(GMGFlowConnect_TOptionNames.INK_NAME, GMGFlowConnect_TOptionNames.UNKNOWN);
                            separation.put(GMGFlowConnect_TOptionNames.INK_TYPE, GMGFlowConnect_TOptionNames.UNKNOWN);
                        }
                    }
                    separation.put(GMGFlowConnect_TOptionNames.SEPARATION_NAME, separationNames.elementAt(i));
                    separation.put(GMGFlowConnect_TOptionNames.LPI, lpi);
                    separation.put(GMGFlowConnect_TOptionNames.ANGLE, angle);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while filling the entry yields an Unknown ink name and type with
                    // zero LPI and angle. checkInfoFromSeparations treats exactly these values as
                    // missing.
                    separation.put(GMGFlowConnect_TOptionNames.SEPARATION_NAME, separationNames.elementAt(i));
                    separation.put(GMGFlowConnect_TOptionNames.INK_NAME, GMGFlowConnect_TOptionNames.UNKNOWN);
                    separation.put(GMGFlowConnect_TOptionNames.INK_TYPE, GMGFlowConnect_TOptionNames.UNKNOWN);
                    separation.put(GMGFlowConnect_TOptionNames.LPI, new Double(0));
                    separation.put(GMGFlowConnect_TOptionNames.ANGLE, new Double(0));
                }
                separationInfo.addElement(separation);
            } 
        } catch (Exception e) {
            e.printStackTrace();
        }
        return separationInfo;
    }
    
    /**
     * Asks the file server for one file's Screens property, with the BG_TAnyNull singleton as the
     * key's value, and returns the Vector found under that key. A non-Vector answer makes the cast
     * throw, and an absent one makes size() throw; both exceptions reach the caller.
     */
    private static Vector getSeparationInfoFromScreening(FS_TProxy fs, BG_TURL input) throws Exception {        
        BG_TAnyNull instance = BG_TAnyNull.sInstance;
        Hashtable query = new Hashtable();
        query.put("Screens", instance);
        Hashtable proof = fs.Query(input, query);
        Vector screenInfo = (Vector)proof.get("Screens");
        System.out.println("Screens size " + screenInfo.size() + " for file " + input.toString());
        return screenInfo;
    }
    
    /**
     * Same query as getSeparationInfoFromScreening, but for the Inks property.
     */
    private static Vector getSeparationInfoFromInks(FS_TProxy fs, BG_TURL input) throws Exception {        
        BG_TAnyNull instance = BG_TAnyNull.sInstance;
        Hashtable query = new Hashtable();
        query.put("Inks", instance);
        Hashtable proof = fs.Query(input, query);
        Vector screenInfo = (Vector)proof.get("Inks");
        System.out.println("Inks size " + screenInfo.size() + " for file " + input.toString());
        return screenInfo;
    }
    
    /**
     * A single file qualifies only when its type is TIFF, CDI_bitmap or LEN. Otherwise each file's
     * type is compared with the one before it through canCombineFileTypes.
     */
    public static boolean canCombineMultipleInputs(Vector files) {
        boolean canCombine = false;    
        boolean isLenFile = false;
        Hashtable query = new Hashtable();
        String fileType = null;
        String prevFileType = null;
        query.put("Type", BG_TAnyNull.sInstance);
        try {
            // Any failure here, including an empty vector, leaves isLenFile false.
            isLenFile = IsTiffLenFile(files);
        } catch (Exception e) {
            canCombine = false;
        }
            
        if (files.size() != 1 || isLenFile) {
            int i = 0;
            for (i = 0; i < files.size(); i++) {
                try {
                    BG_TURL url = (BG_TURL)files.elementAt(i);                    
                    // A failed query sets canCombine to false but does not stop the loop, so the
                    // check after the loop decides the result.
                    Hashtable proof = iFs.Query(url, query);
                    fileType = (String)proof.get("Type");                                                                       
                    if (prevFileType == null) {
                        canCombine = true;
                    } else {
                        if (canCombineFileTypes(fileType, prevFileType)) {
                            canCombine = true;
                        } else {
                            canCombine = false;
                            break;
                        }
                    }                
                    prevFileType = fileType;                                    
                } catch (Exception e) {
                    e.printStackTrace();                    
                    canCombine = false;
                }
            }
            // Only a break from a type mismatch leaves i below files.size(), so finishing the loop
            // always yields true; an empty vector therefore returns true.
            if (i == files.size()) {
                canCombine = true;
            }
            
        } else {
            canCombine = false;
        }
            
        return canCombine;
    }
    
    /**
     * Throws a plain Exception when some file has neither a Screens vector nor an ink entry with
     * Color and Type. Only the first file's type is checked. Anything other than TIFF, CDI_bitmap
     * or LEN returns at once, and an empty vector makes elementAt(0) throw.
     */
    public static void checkTiffLenFilesInfoAvailable(Vector files) throws Exception {
        Hashtable query = new Hashtable();        
        String fileType = null;
        query.put("Type", BG_TAnyNull.sInstance);
        BG_TURL url = (BG_TURL)files.elementAt(0);
        Hashtable proof = iFs.Query(url, query);
        fileType = (String)proof.get("Type");
        if (!(fileType.equals("TIFF") || fileType.equals("CDI_bitmap") || (fileType.equals("LEN")))) {
            return;
        }
        
        for (int i = 0; i < files.size(); i++) {             
            
            try {
                 // Passes as soon as a Screens vector exists, even an empty one.
                 getSeparationInfoFromScreening(iFs, (BG_TURL)files.elementAt(i));       
            } catch (Exception e) {
                System.out.println("Failed to retrieve screening information from XMP Screens");   
                try {
                    Vector colors = getSeparationInfoFromInks(iFs, (BG_TURL)files.elementAt(i)); 
                    Hashtable entry = (Hashtable)colors.elementAt(0);
                    // throws when the ink entry has no color or type
                    entry.get("Color").toString();
                    entry.get("Type").toString();
                    // A missing LPI or Angle does not throw, because these values are never
                    // dereferenced.
                    entry.get("LPI");
                    entry.get("Angle");                
                } catch (Exception e2) {
                    System.out.println("Failed to retrieve ink or screening information from XMP Inks");               
                    throw new Exception();
                }
            }
        }
    }
    
    /**
     * Returns false as soon as any entry has an Unknown ink name or type, or an LPI or angle equal
     * to zero; an empty vector returns true. A missing key or a null vector throws a
     * NullPointerException to the caller.
     */
    public static boolean checkInfoFromSeparations(Vector v) {
        for (int i = 0; i < v.size(); i++) {
            Hashtable tmp = (Hashtable)v.elementAt(i);
            if (tmp.get(GMGFlowConnect_TOptionNames.INK_NAME).toString().equals(GMGFlowConnect_TOptionNames.UNKNOWN) || 
                    tmp.get(GMGFlowConnect_TOptionNames.INK_TYPE).toString().equals(GMGFlowConnect_TOptionNames.UNKNOWN) ||
                    tmp.get(GMGFlowConnect_TOptionNames.LPI).equals(new Double(0)) ||
                    tmp.get(GMGFlowConnect_TOptionNames.ANGLE).equals(new Double(0))) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Two types starting with PDF never combine; any other pair combines only when equal, e.g.
     * TIFF with TIFF yes, TIFF with LEN no.
     */
    private static boolean canCombineFileTypes(String currentFT, String prevFT) {
        if (currentFT.startsWith("PDF") && prevFT.startsWith("PDF")) {
            return false;
        } else if (currentFT.equals(prevFT)) {
            return true;
        }
        return false;
    }
    
    /**
     * An empty vector or a file with no Type makes this throw rather than return false.
     */
    private static boolean IsTiffLenFile(Vector files) throws Exception {
        Hashtable query = new Hashtable();        
        String fileType = null;
        query.put("Type", BG_TAnyNull.sInstance);
        BG_TURL url = (BG_TURL)files.elementAt(0);
        Hashtable proof = iFs.Query(url, query);
        fileType = (String)proof.get("Type");
        if (!(fileType.equals("TIFF") || fileType.equals("CDI_bitmap") || (fileType.equals("LEN")))) {
            return false;
        } else {
            return true;
        }
    }
}
