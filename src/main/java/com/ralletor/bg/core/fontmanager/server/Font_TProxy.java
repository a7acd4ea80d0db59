package com.ralletor.bg.core.fontmanager.server;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Client proxy for the "FontServer" service. Every method turns its arguments into one RPC on
 * iServer and casts the reply. Each call can block on the server, and it throws whatever the
 * transport or the cast throws.
 */
public class Font_TProxy
{
    /**
     * These constants reach the server only as their bare int values, so renumbering any of them
     * changes what the server receives. Type codes run from 0 to 3.
     */
    public final static int cgTypeBG = 0;
    public final static int cgTypeAt1 = 1;
    public final static int cgTypeCid = 2;
    public final static int cgTypeTT = 3;
    /**
     * Metric codes run from 0 to 5; cgMetricNo is the zero value.
     */
    public final static int cgMetricNo         = 0;
    public final static int cgMetricBg         = 1;
    public final static int cgMetricAfm        = 2;
    public final static int cgMetricPfm        = 3;
    public final static int cgMetricTT         = 4;
    public final static int cgMetricSuit       = 5;
    /**
     * Directory codes run from 0 to 2.
     */
    public final static int cgDirCentral = 0;
    public final static int cgDirLocal = 1;
    public final static int cgDirSibling = 2;
    /**
     * The comment above fontListIter gives Start as 1 and Continue as 0, which matches these two
     * values.
     */
    public final static int cgIterContinue = 0;
    public final static int cgIterStart    = 1;
    /**
     * Zero means success and every failure code is negative. A result can therefore be tested
     * against cgStatOk for success, or against less than zero for failure.
     */
    public final static int cgStatOk          =  0;
    public final static int cgStatNoSuchPFID  = -1;
    public final static int cgStatNoSuchFontDir = -2;
    public final static int cgStatNoSuchBGFont = -3;
    public final static int cgStatDbCorrupt   = -4;
    public final static int cgStatNoSuchFont  = -5;
    public final static int cgStatFontAlreadyExists = -6;
    public final static int cgStatFontNotAccessible = -7;
    public final static int cgStatUnableToSave = -8;
    public final static int cgStatIllegalSpec = -9;
    public final static int cgStatFontDirNotLocSib = -10;
    public final static int cgStatNoDbInfo = -11;
    public final static int cgStatUnableToReadAlias = -12;
    public final static int cgStatUnableToSetVisible = -13;
    public final static int cgStatIllegalAlias = -14;
    
    /**
     * Set once in the constructor. Every call on this proxy goes through this single client.
     */
    private BGM_TClient iServer;

    /**
     * If the BGM_TClient constructor throws, no proxy is created.
     */
    public Font_TProxy(String pHost) throws Exception
    {
        // "FontServer" picks the service on pHost that every call below talks to.
        iServer = new BGM_TClient(pHost, "FontServer");
    }
    
    /**
     * The three build queries send only a method name and expect a String back. A reply of another
     * type throws ClassCastException; a null reply comes back as null.
     */
    public String getBuildDate() throws Exception {
        return (String) iServer.RPC("getBuildDate");
    }

    public String getBuildNumber() throws Exception {
        return (String) iServer.RPC("getBuildNumber");
    }

    public String getReleaseStage() throws Exception {
        return (String) iServer.RPC("getReleaseStage");
    }

    
    /**
     * The call is sent as a Hashtable. Key "M" holds the server method name, and "P1" upward hold
     * the arguments by position. The key number, not the Java parameter order, decides which slot
     * an argument fills.
     */
    public Integer addFont(int   pFontDir, 
                          BG_TURL pLocLibRoot, 
                          BG_TURL pAtmFilePath,
                          BG_TURL pAfmFilePath,   
                           int pMetric, 
                           int pType, 
                          String pSubDir) throws Exception {
        // Hashtable rejects null values, so a null String or BG_TURL argument throws
        // NullPointerException from put before anything is sent.
        Hashtable lHashtable = new Hashtable();
        lHashtable.put("M", "addFont");
        // int arguments travel wrapped in BG_TUInt32. Strings and BG_TURL values are put in as
        // they are.
        lHashtable.put("P1", new BG_TUInt32(pFontDir));
        lHashtable.put("P2", pLocLibRoot);
        lHashtable.put("P3", pAtmFilePath);
        lHashtable.put("P4", pAfmFilePath);
        lHashtable.put("P5", new BG_TUInt32(pMetric));
        lHashtable.put("P6", new BG_TUInt32(pType));
        lHashtable.put("P7", pSubDir);
        // A reply that is not an Integer throws ClassCastException. A null reply is returned as
        // null, not as a cgStat code.
        return (Integer) iServer.RPC(lHashtable);
     }

    /**
     * removeFont, setVisiblePS, getFileSpecInfo and setUserInfo all use the same twelve arguments
     * in the same P1 to P12 order. A change to this slot layout affects all four.
     */
    public Integer removeFont(String pUser, 
                              int pFontDir, 
                              int pMetric, 
                              int pType, 
                              String pFamily, 
                              String pStyle, 
                              String pPsname, 
                              String pCharset, 
                              int pCharSize, 
                              String pAfmPath, 
                              String pAtmPath, 
                              BG_TURL pLocLibRoot) throws Exception 
    {
        // As in addFont, a null argument makes Hashtable.put throw NullPointerException before the
        // RPC.
        Hashtable lHashtable = new Hashtable();
        lHashtable.put("M", "removeFont");
        lHashtable.put("P1", pUser);
        // Unlike addFont, the font directory is P2 here, because P1 carries the user.
        lHashtable.put("P2", new BG_TUInt32(pFontDir));
        lHashtable.put("P3", new BG_TUInt32(pMetric));
        lHashtable.put("P4", new BG_TUInt32(pType));
        lHashtable.put("P5", pFamily);
        lHashtable.put("P6", pStyle);
        lHashtable.put("P7", pPsname);
        lHashtable.put("P8", pCharset);
        lHashtable.put("P9", new BG_TUInt32(pCharSize));
        lHashtable.put("P10", pAfmPath);
        lHashtable.put("P11", pAtmPath);
        lHashtable.put("P12", pLocLibRoot);        
        return (Integer) iServer.RPC(lHashtable);
    }

    
    /**
     * Five slots: family, alias, directory, metric and charset. A null name or charset throws
     * NullPointerException from Hashtable.put.
     */
    public Integer setFamilyAlias(String pFamilyName, String pAliasName, int pFontDir, int pMetric, String pCharset) throws Exception {
        Hashtable lHashtable = new Hashtable();
        lHashtable.put("M", "setFamilyAlias");
        lHashtable.put("P1", pFamilyName);
        lHashtable.put("P2", pAliasName);
        lHashtable.put("P3", new BG_TUInt32(pFontDir));
        lHashtable.put("P4", new BG_TUInt32(pMetric));
        lHashtable.put("P5", pCharset);
        return (Integer) iServer.RPC(lHashtable);
    }

    /**
     * Same twelve-slot layout as removeFont; only the "M" value differs.
     */
    public Integer setVisiblePS(String pUser, 
                               int pFontDir, 
                               int pMetric, 
                               int pType, 
                               String pFamily, 
                               String pStyle, 
                               String pPsname, 
                               String pCharset, 
                               int pCharSize, 
                               String pAfmPath, 
                               String pAtmPath, 
                               BG_TURL pLocLibRoot) throws Exception {
        Hashtable lHashtable = new Hashtable();
        lHashtable.put("M", "setVisiblePS");
        lHashtable.put("P1", pUser);
        lHashtable.put("P2", new BG_TUInt32(pFontDir));
        lHashtable.put("P3", new BG_TUInt32(pMetric));
        lHashtable.put("P4", new BG_TUInt32(pType));
        lHashtable.put("P5", pFamily);
        lHashtable.put("P6", pStyle);
        lHashtable.put("P7", pPsname);
        lHashtable.put("P8", pCharset);
        lHashtable.put("P9", new BG_TUInt32(pCharSize));
        lHashtable.put("P10", pAfmPath);
        lHashtable.put("P11", pAtmPath);
        lHashtable.put("P12", pLocLibRoot);
        return (Integer) iServer.RPC(lHashtable);
    }

    /**
     * No arguments are sent; the comment below gives the element order of the reply.
     */
    public Vector attributes() throws Exception {
        /*TypeFontAttribute return format:
         * Vector = [0]=BuildDate, [1]=BuildNumber, [2]=ReleaseStage
         */
        return (Vector) iServer.RPC("attributes");
    }

    /**
     * Uses the short RPC form, a method name plus arguments, with no Hashtable. Here a null path
     * is passed on as it is, rather than rejected by put.
     */
    public Integer isLocalFontsSubdir(BG_TURL pPath) throws Exception {
        return (Integer) iServer.RPC("isLocalFontsSubdir", pPath);
    }
    public Integer isAt1Font(BG_TURL pPath) throws Exception {
        /* For ATM fonts only to verify the structure of the type 1 font file. */
        return (Integer) iServer.RPC("isAt1Font", pPath);
    }
  
    /**
     * The directory code is wrapped in BG_TUInt32 before it is sent, as in the Hashtable calls.
     */
    public Integer updateFontList(int pFontDir, BG_TURL pLocLibRoot) throws Exception {
        return (Integer) iServer.RPC("updateFontList", new BG_TUInt32(pFontDir), pLocLibRoot);
    }
    /**
     * @purpose: Returns fontname and family that matching the selected fontdir and <br>
     * localLibRoot.
     * 
     * The following information is listed:
     * - FontName 
     * - FontFamily
     *  
     * @param pFontDir, pIterType (Start:1, Continue:0), pLocLibRoot.
     * @return Vector: with (fontNames) and fontFamilyArray within a Vector
     */
    public Vector fontListIter(int pFontDir, int pIterType, BG_TURL pLocLibRoot) throws Exception {
        // pIterType is sent as given; cgIterStart and cgIterContinue hold the two values named
        // above.
        return (Vector) iServer.RPC("fontListIter", new BG_TUInt32(pFontDir), new BG_TUInt32(pIterType), pLocLibRoot);
    }
    public Vector fontListIterPSIN(int pFontDir, int pIterType, BG_TURL pLocLibRoot) throws Exception
    {
        // Same arguments and order as fontListIter; only the server method name differs.
        return (Vector) iServer.RPC("fontListIterPSIN", new BG_TUInt32(pFontDir), new BG_TUInt32(pIterType), pLocLibRoot);
    }
    
    /**
     * Returns fontname and family that matching the selected fontdir and <br>
     * localLibRoot.
     *                                                                
     *
     * The following information is listed:
     * - number of fonts (RC value)
     * - isAvailable (property)
     * - familyName (property)
     * - styleName (property)
     * - fontName (property)
     * - charSet (property)
     * - isType1 (property)
     * - fontMetricFile (property)
     * - atmfFontPath (property)
     * - localLibRoot (property)
     *  
     * 
     * @param aFontDir, localLibRoot.
     * @return Vector: with (fontNames, metricipfiles) and fontFamilyArray within one Vector
     */
    public Vector fontList(int aFontDir, BG_TURL aLocLibRoot) throws Exception {
        // The reply is cast to a raw Vector and its elements are not checked here. A wrong element
        // type fails only where a caller reads it.
        return (Vector) iServer.RPC("fontList", new BG_TUInt32(aFontDir), aLocLibRoot);
    }
    /**
     * Returns fontname and family that matching the selected fontdir and <br>
     * localLibRoot.
     *                                                                
     *
     * The following information is listed:
     * - number of fonts (RC value)
     * - isAvailable (property)
     * - familyName (property)
     * - styleName (property)
     * - PostScriptName (property)
     * - charSet (property)
     * - isType1 (property)
     * - fontMetricFile (property)
     * - atmfFontPath (property)
     * - localLibRoot (property)
     *  
     * 
     * @param aFontDir, localLibRoot.
     * @return Vector: with (fontNames, metricipfiles) and fontFamilyArray within one Vector
     */
    public Vector fontListPSIN(int aFontDir, BG_TURL aLocLibRoot) throws Exception
    {
        return (Vector) iServer.RPC("fontListPSIN", new BG_TUInt32(aFontDir), aLocLibRoot);
    }

    /**
     * Same twelve slots as removeFont, but the reply is a Vector rather than an Integer.
     */
    public Vector getFileSpecInfo(String pUser, 
                                  int pFontDir, 
                                  int pMetric, 
                                  int pType, 
                                  String pFamily, 
                                  String pStyle, 
                                  String pPsname, 
                                  String pCharset, 
                                  int pCharSize, 
                                  String pAfmPath, 
                                  String pAtmPath, 
                                  BG_TURL pLocLibRoot) throws Exception 
    {
        Hashtable lHashtable = new Hashtable();
        lHashtable.put("M", "getFileSpecInfo");
        lHashtable.put("P1", pUser);
        lHashtable.put("P2", new BG_TUInt32(pFontDir));
        lHashtable.put("P3", new BG_TUInt32(pMetric));
        lHashtable.put("P4", new BG_TUInt32(pType));
        lHashtable.put("P5", pFamily);
        lHashtable.put("P6", pStyle);
        lHashtable.put("P7", pPsname);
        lHashtable.put("P8", pCharset);
        lHashtable.put("P9", new BG_TUInt32(pCharSize));
        lHashtable.put("P10", pAfmPath);
        lHashtable.put("P11", pAtmPath);
        lHashtable.put("P12", pLocLibRoot);
        return (Vector) iServer.RPC(lHashtable);
    }

    /**
     * Adds a thirteenth slot, P13, for pCompFiles after the twelve shared with removeFont.
     */
    public Integer setUserInfo(String pUser, 
                               int pFontDir, 
                               int pMetric, 
                               int pType, 
                               String pFamily, 
                               String pStyle, 
                               String pPsname, 
                               String pCharset, 
                               int pCharSize, 
                               String pAfmPath, 
                               String pAtmPath, 
                               BG_TURL pLocLibRoot, 
                               String pCompFiles) throws Exception 
    {
        Hashtable lHashtable = new Hashtable();
        lHashtable.put("M", "setUserInfo");
        lHashtable.put("P1", pUser);
        lHashtable.put("P2", new BG_TUInt32(pFontDir));
        lHashtable.put("P3", new BG_TUInt32(pMetric));
        lHashtable.put("P4", new BG_TUInt32(pType));
        lHashtable.put("P5", pFamily);
        lHashtable.put("P6", pStyle);
        lHashtable.put("P7", pPsname);
        lHashtable.put("P8", pCharset);
        lHashtable.put("P9", new BG_TUInt32(pCharSize));
        lHashtable.put("P10", pAfmPath);
        lHashtable.put("P11", pAtmPath);
        lHashtable.put("P12", pLocLibRoot);
        lHashtable.put("P13", pCompFiles);
        return (Integer) iServer.RPC(lHashtable);
    }
    /**
     * Takes all ATM and PFM files from the path and returns a vector with the valid ones <br>
     * 
     * @param pLocLibRoot
     * @return Vector: with (fontNames, metricipfiles) and fontFamilyArray within one Vector
     * @throws Exception
     */
    public Vector checkForFonts(BG_TURL pLocLibRoot) throws Exception {
        return (Vector) iServer.RPC("checkForFonts", pLocLibRoot);
    }
    /**
     * Looks for a font family with given style, return the font family <br>
     * @param pFamily && pStyle
     * @return int: with (PFID)
     * @throws Exception
     */
    public int findFontComposed(String pFamily, String pStyle) throws Exception {
        // The arguments are passed as an explicit Object[]. The reply is cast to BG_TUInt32 and
        // unwrapped, so a null reply throws NullPointerException here instead of returning a
        // value.
        return ((BG_TUInt32) iServer.RPC("findFontComposed", new Object[] {pFamily, pStyle})).intValue();
    }

    /**
     * Return the GUI info matching the PFID and Font location <br>
     * @param pPFID, pLocalLibRoot;
     * @return Vector with (fontFamily, fontStyle, charSet, fontMetricFile, isAvailable, localLibRoot, isType1, fontFile);
     * @throws Exception
     */
    
    public Vector getGUIInfo(BG_TUInt32 pPFID, BG_TURL pLocalLibRoot) throws Exception {
        Hashtable lHashtable = new Hashtable();
        lHashtable.put("M", "findFontComposed");
        lHashtable.put("P1", pPFID);
        lHashtable.put("P2", pLocalLibRoot);
        return (Vector) iServer.RPC(lHashtable);
    }
    /**
     * Looks for a font family with given style, return fontfamily information.. <br>
     * 
     * The following information is listed:
     * - isLocalUser
     * - PFID
     * - fontFamily
     * - fontStyle
     * - fontName
     * - charSet
     * - localLibRoot
     * - fontMetricFile
     *  
     * 
     * @param pFamilyName, pLocalLibRoot.
     * @return Vector: with (isLocalUser, PFID, FontStyle, CharSet, LocalLibRoot, FontMetricFile) within one Vector
     * @exception Exception
     */
    public Vector findFontStd(String pFamilyName, BG_TURL pLocalLibRoot) throws Exception {
        // Two slots: the family name as P1 and the root as P2. Either one being null throws
        // NullPointerException from Hashtable.put.
        Hashtable lHashtable = new Hashtable();
        lHashtable.put("M", "findFontStd");
        lHashtable.put("P1", pFamilyName);
        lHashtable.put("P2", pLocalLibRoot);
        return (Vector) iServer.RPC(lHashtable);
    }
       
      /**
       * Cancels a started transaction.
       * @exception Nothing.
       */
      public void CancelConnection()
      {
          if (iServer != null)
          {
              iServer.CancelConnection();
          }
          
      }
}
