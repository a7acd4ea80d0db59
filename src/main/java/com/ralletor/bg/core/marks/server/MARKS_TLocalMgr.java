/*
 * Stores marks as files under a root directory, with one subdirectory per type: GRS under dat, DMK
 * under DynamicMarks, and DFEDMK and PDFDMK under DFE and PDF inside it. The constructor creates
 * the directories up front and builds three tables keyed by type code: directory, file extension
 * and name filter. Name2File maps a name and a type to a file for Get, Save, Delete and GetURL,
 * and rejects names that resolve outside their type's directory. List returns the matching file
 * names with the extension removed.
 */
package com.ralletor.bg.core.marks.server;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.utl.UTL_TFileNameTailFilter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

class MARKS_TLocalMgr implements MARKS_IResourceMgr {
  private final String sExtTypeGRS = ".grs";
  private final String sExtTypeDMK = ".dmk";
  /**
   * DFE marks share the .dmk extension and are kept apart from plain DMK marks only by their own
   * subdirectory.
   */
  private final String sExtTypeDFEDMK = ".dmk";
  /** PDF dynamic marks: ".dmk" files too, in their own subdirectory PDF of DynamicMarks. */
  private final String sExtTypePDFDMK = ".dmk";
  private BG_TURL iRootURL;
  private Hashtable<String, File> iRootDirectories;
  private Hashtable<String, UTL_TFileNameTailFilter> iFilters;
  private Hashtable<String, String> iExtensions;

  public MARKS_TLocalMgr(BG_TURL iRootURL) throws Exception {
    this.iRootURL=iRootURL;
    iRootDirectories=new Hashtable<String, File>(5);
    File lParent=new File(this.iRootURL.LocalName());
    File lDynamicMarks=new File(lParent,"DynamicMarks");
    iRootDirectories.put(MARKS_IIF.sTypeGRS,new File(lParent,"dat"));
    iRootDirectories.put(MARKS_IIF.sTypeDMK,lDynamicMarks);
    iRootDirectories.put(MARKS_IIF.sTypeDFEDMK,new File(lDynamicMarks,"DFE"));
    iRootDirectories.put(MARKS_IIF.sTypePDFDMK,new File(lDynamicMarks,"PDF"));
    // The root is created first, so a failure names the root itself; mkdirs returning false throws
    // FileNotFoundException with that path.
    if (!lParent.exists()) {
      if (!lParent.mkdirs()) {
        throw new FileNotFoundException(lParent.toString());
      }
    }
    // The table gives no order, so DynamicMarks may already have been made by mkdirs for DFE or
    // PDF before its own turn, in which case its exists check simply passes.
    Enumeration e=iRootDirectories.elements();
    while (e.hasMoreElements()) {
      File lCheck=(File)e.nextElement();
      if (!lCheck.exists()) {
        if (!lCheck.mkdirs()) {
          throw new FileNotFoundException(lCheck.toString());
        }
      }
    }
    iExtensions=new Hashtable<String, String>(5);
    iExtensions.put(MARKS_IIF.sTypeGRS,sExtTypeGRS);
    iExtensions.put(MARKS_IIF.sTypeDMK,sExtTypeDMK); 
    iExtensions.put(MARKS_IIF.sTypeDFEDMK,sExtTypeDFEDMK);      
    iExtensions.put(MARKS_IIF.sTypePDFDMK,sExtTypePDFDMK);
    iFilters=new Hashtable<String, UTL_TFileNameTailFilter>(5);
    iFilters.put(MARKS_IIF.sTypeGRS,new UTL_TFileNameTailFilter(sExtTypeGRS));
    iFilters.put(MARKS_IIF.sTypeDMK,new UTL_TFileNameTailFilter(sExtTypeDMK));    
    iFilters.put(MARKS_IIF.sTypeDFEDMK,new UTL_TFileNameTailFilter(sExtTypeDFEDMK));    
    iFilters.put(MARKS_IIF.sTypePDFDMK,new UTL_TFileNameTailFilter(sExtTypePDFDMK));
  }

  /**
   * A null type returns the configured root URL; otherwise the type's directory is converted to a
   * URL, and an unknown type throws.
   */
  BG_TURL RootURL(String pType) throws Exception {
    BG_TURL lRtn=iRootURL;
    if (pType!=null) {
      File lRoot=iRootDirectories.get(pType);
      if (lRoot==null) {
        throw new Exception("Unsupported type :"+pType);
      }
      lRtn=BG_TURL.LocalToBG_TURL(lRoot.toString());
    }
    return lRtn;
  }

  BG_TURL GetURL(String pName,String pType) throws Exception {
    // The URL points at the file whether or not it exists, but the type and path checks of
    // Name2File still apply.
    BG_TURL lRtn=BG_TURL.LocalToBG_TURL(Name2File(pName,pType).toString());
    return lRtn;
  }

  public byte[] Get(String pName,String pType) throws Exception {
    FileInputStream iFile=null;
    ByteArrayOutputStream lBaos=null;
    try {
      File lName=Name2File(pName,pType);
      iFile=new FileInputStream(lName);
      BufferedInputStream iBuffered=new BufferedInputStream(iFile);
      lBaos=new ByteArrayOutputStream(4096);
      int lRead=0;
      // Reads byte by byte through the buffer into a memory stream that starts at 4096 bytes and
      // grows as needed.
      while ((lRead=iBuffered.read())>=0) {
        lBaos.write(lRead);
      }
    }
    finally {
      if (iFile!=null) { try { iFile.close(); } catch (Exception ex) {ex.printStackTrace(); }}
    }
    // If Name2File or the open throws, that exception leaves first, so this line only runs after a
    // complete read.
    return lBaos.toByteArray();
  }

  public void Save(String pName,String pType,byte[] pValue) throws Exception {
    FileOutputStream iFile=null;
    try {
      File lName=Name2File(pName,pType);
      // FileOutputStream creates or truncates the file, so Save overwrites an existing mark of the
      // same name and type.
      iFile=new FileOutputStream(lName);
      BufferedOutputStream iBuffered=new BufferedOutputStream(iFile);
      iBuffered.write(pValue);
      iBuffered.flush();
      iBuffered.close();
      iFile.flush();
    }
    finally {
      // Closing again after the buffered close is harmless; this also covers a write that threw
      // before that close.
      if (iFile!=null) { try { iFile.close(); } catch (Exception ex) {ex.printStackTrace(); }}
    }
  }



  public void Delete(String pName,String pType) throws Exception {
    // The boolean result of delete is ignored, so deleting a missing mark returns normally.
    Name2File(pName,pType).delete();
  }

  public String[] List(String pType) throws Exception {
    String lNames[]=null;
    // An unknown type gives a null directory here and a NullPointerException on the next line, not
    // the explicit message from Name2File.
    File lRootDir=iRootDirectories.get(pType);
    if (lRootDir.exists()) {
      int lExtlen=iExtensions.get(pType).length();
      String lTmp[]=lRootDir.list(iFilters.get(pType));
      ArrayList lTmpResult=new ArrayList(lTmp.length+1);
      for (int i=0;i<lTmp.length;i++) {
        if (!lTmp[i].startsWith(".")) {
          // The extension length is cut from each name: "logo.grs" with ".grs", length 4, gives
          // "logo". Names starting with a dot are skipped.
          lTmpResult.add(lTmp[i].substring(0,lTmp[i].length()-lExtlen));
        }
      }
      lNames=new String[lTmpResult.size()];
      lTmpResult.toArray(lNames);
      Arrays.sort(lNames);
    }
    else {
      // A missing directory yields an empty array rather than null.
      lNames=new String[0];
    }
    return lNames;
  }

  private File Name2File(String pName,String pType) throws Exception {
    File lRootDir=iRootDirectories.get(pType);
    if (lRootDir==null) {
      throw new Exception("Unsupported type :"+pType);
    }
    String lExtension=iExtensions.get(pType);
    File lRtn=new File(lRootDir,pName+lExtension);
    // Canonical paths resolve ".." and links, so for root /m/dat the name "../x" becomes /m/x.grs,
    // which lacks the prefix /m/dat/ and throws.
    String lRootPath=lRootDir.getCanonicalPath();
    // The trailing separator stops a sibling such as /m/data from passing the prefix test for
    // /m/dat.
    if (!lRootPath.endsWith(File.separator)) {
      lRootPath=lRootPath+File.separator;
    }
    if (!lRtn.getCanonicalPath().startsWith(lRootPath)) {
      throw new Exception("Invalid name :"+pName);
    }
    return lRtn;
  }

}
