/*
 * Builds a JDF job for an imaging engine from a task ticket and submits it. The shared fields set
 * the order of calls. initializeComponents reads the ticket, rejects devices without a reachable,
 * version-compatible engine and sets iSNTemplate. getFileInfo sets iFileType, which
 * createJDFPImagingEngineObject uses to choose a layout-based or PDF-based JDF creator for
 * iJDFProcess; ticket2JDFBase and submitJDF then work on that creator. Helpers such as
 * createSizes, createCTM and calculateClipBox derive page geometry and keep scale and margin
 * strings in fields, and configuration flags and root folders come from a pooled configuration
 * proxy that each use borrows and returns.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task;

import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingException;
import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingUtils;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.jdf.IE_TJDFCreatorForLayCrimpInput;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.jdf.IE_TJDFCreatorForPDFInput;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.jdf.IE_TJDFHandler;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.jdf.LayCrimpHandler;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskCanceled;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.cip4.jdflib.resource.process.JDFLayout;

public class ImagingTask extends TW_TTask
{
  /**
   * Static, so it is shared by all instances and overwritten by every constructor; template.jdf
   * and empty.pdf are looked up under it.
   */
  protected static String sBasePathStr = null;
  protected static final String sScreening = "Screening";
  protected static final String sPreRipping = "PreRipping";
  
  protected PM_TResourcePool iPMResourcePool;
  protected PM_TManager iPMManager;
  protected IE_TJDFHandler iJDFProcess;
  protected String iDevice;
  protected AT_TTicket iImagingTicket;
  protected Vector<BG_TURL> iTicketInputs;
  protected Hashtable<String, Object> iTicketTaskInfo;
  protected Hashtable<String, Object> iTicketInfo;
  protected Hashtable<String, Object> iTicketParams;  
  protected FS_TProxy iFSProxy;
  protected String iFileType;
  /**
   * Every ink name handed out by createUniqueInkName during this task, so later names stay
   * distinct from earlier ones.
   */
  protected Vector<String> iUniqueInkNames = new Vector<>();
  protected String iOriginalInputFile;
  /**
   * Set to true by getFileInfo when the used-ink query fails.
   */
  protected boolean iEndTaskInWarning = false;
  /**
   * The scale and margin strings start at identity values; createCTM overwrites the scales with
   * dot-separated decimals, and createSizes overwrites the margins with the raw millimetre
   * attributes when they are present.
   */
  protected String iHScale = "1.0";
  protected String iVScale = "1.0";
  protected String iLeftM = "0.0";
  protected String iTopM = "0.0";
  protected String iRightM = "0.0";
  protected String iBottomM = "0.0";
  /**
   * Set by createCTM to a value from 0 to 7: the rotation picks 0 to 3 and mirroring adds 4.
   */
  protected String iScanLineDirection = "0";
  /**
   * Left and top margins in scaled points, written by createSizes only when all size and margin
   * attributes are present.
   */
  protected double iTopMarginHPO = 0.0D;
  protected double iLeftMarginHPO = 0.0D;
  
  /**
   * Smart-name template from GetTName, used to resolve the output file name and the JDF file
   * names.
   */
  protected T_TName iSNTemplate;
  
  public ImagingTask(PM_TResourcePool pResPool, PM_TManager pPMManager)
  {
    this.iPMResourcePool = pResPool;

    
    this.iPMManager = pPMManager;    
    

    // The field is static, so the base path of the most recently constructed task applies to all
    // instances.
    sBasePathStr = this.iPMManager.getBasePath();
    try
    {
      // A failure to install the cancel handler is only printed; construction still succeeds.
      SetCancelHandler(new ImagingTaskCancelHandler(this.iPMManager));
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  protected void initializeComponents()
    throws Exception
  {
    // iImagingTicket must be set before this call; the device check fails early so no proxy or
    // ticket data is gathered for an unusable device.
    this.iDevice = this.iImagingTicket.DeviceName();
    if (!deviceHasPM(this.iDevice)) {
      throw new ImagingException("Imaging.NoIEForSelectedDevice");
    }
    this.iFSProxy = GetFSProxy();
    this.iTicketParams = this.iImagingTicket.Parameters();
    this.iTicketInputs = this.iImagingTicket.Inputs();
    this.iTicketTaskInfo = this.iImagingTicket.TaskInfo();
    this.iTicketInfo = this.iImagingTicket.TicketInfo();
    this.iSNTemplate = GetTName();
    this.iTicketTaskInfo.put("PICO", true);    
  }
  
  protected boolean deviceHasPM(String pDevice)
  {
    // Stays false for a version conflict, for an engine with empty status, or for any exception
    // from the manager; the first two add an INFO message, while exceptions are swallowed
    // silently.
    boolean res = false;
    try
    {
      String host = this.iPMManager.getHost(pDevice);
      int port = this.iPMManager.getPort(pDevice);
      if (!this.iPMManager.isCompatibleVersion(host, port)) {
        AddMessage("INFO", "Imaging.VersionConflict");
      } else if (this.iPMManager.getStatus(host, port).isEmpty()) {
        AddMessage("INFO", "Imaging.NoIEForDevice", pDevice);
      } else {
        res = true;
      }
    }
    catch (Exception ex) {}
    return res;
  }
  
  protected void createJDFPImagingEngineObject(BG_TURL pFile, Hashtable<String, Object> pFileInfo, boolean usesHandler, boolean pIsUnionLayout)
    throws Exception
  {
    // The template must exist; its absence is reported with the same code as a device without an
    // engine, carrying the template's file name.
    File templateJDFFile = new File(new File(sBasePathStr, "template.jdf").getAbsolutePath());
    
    if (!templateJDFFile.exists()) {
      throw new ImagingException("Imaging.NoIEForSelectedDevice", templateJDFFile.getName());
    }    
    
    // iFileType comes from getFileInfo, which must run first; JDF input is rebuilt from its
    // layout, and any other type is referenced as a PDF job URL.
    if (this.iFileType.equalsIgnoreCase("JDF"))
    {
      String emptyPdfPath = new File(sBasePathStr, "empty.pdf").getAbsolutePath();
      File emptyPdfFile = new File(emptyPdfPath);      

      LayCrimpHandler map = new LayCrimpHandler(pFile);
     
      // empty.pdf is given to the handler for layout entries with no content; its existence is not
      // checked here.
      map.checkLayoutOnEmptyEntries(emptyPdfFile);
      
      IE_TJDFCreatorForLayCrimpInput lIE_TJDFCreatorForInput = new IE_TJDFCreatorForLayCrimpInput(templateJDFFile);
      
      copyJDFInfo(map, lIE_TJDFCreatorForInput, pIsUnionLayout);
      
      // The Inks entry must be a Vector of hashtables, since setInks iterates it without a null
      // check.
      setInks((Vector<Hashtable<String, Object>>)pFileInfo.get("Inks"), lIE_TJDFCreatorForInput);      
      
      lIE_TJDFCreatorForInput.setMarkRunPartitions(map.getMarkRunPartitions());      
            
      addCachingAttributes(map, lIE_TJDFCreatorForInput);            
      
      this.iJDFProcess = lIE_TJDFCreatorForInput;
    }
    else
    {
      this.iJDFProcess = new IE_TJDFCreatorForPDFInput(templateJDFFile);
      // The return value of setJobURL is kept as the original input file name.
      this.iOriginalInputFile = this.iJDFProcess.setJobURL(createOptimalFilespec(pFile, usesHandler));
    }           
 
  }  
  
  // Checks that the file can be found by several ways of resolving the URL
  protected BG_TURL createOptimalFilespec(BG_TURL BGFile, boolean usesHandler)
    throws Exception
  {
    // When usesHandler is true, the local name is turned into a file URI and that URL is returned,
    // even if a later fallback is what finds the file; otherwise the input URL comes back
    // unchanged.
    BG_TURL newBgUrl = BGFile;
    File tempFile;


    try
    {
      if (usesHandler)
      {
        String absPath = BGFile.LocalName(false);
        tempFile = new File(absPath);
        newBgUrl = BG_TURL.FromURI(tempFile.toURI());
      }
      else
      {
        tempFile = new File(BGFile.ToURI());
      }
      // A missing file is turned into an exception so control falls to the next attempt: first the
      // plain toString path, then the URI again.
      if (!tempFile.exists())
        throw new Exception("Try again in catch method");
    }
    catch (Exception ex1)
    {
      try
      {
        tempFile = new File(BGFile.toString());
        if (!tempFile.exists())
          throw new Exception("go to final attempt");
      }
      catch (Exception ex2)
      {
        try
        {
          tempFile = new File(BGFile.ToURI());
          if (!tempFile.exists())
            throw new Exception("file not found");
        }
        catch (Exception ex)
        {
          // The lookup is reported as Imaging.FileNotFound only when all three attempts fail.
          throw new ImagingException("Imaging.FileNotFound", BGFile.toString());
        }
      }
    }
    return newBgUrl;
  }
  
  private void copyJDFInfo(LayCrimpHandler pJobDifferenceMapPairer, IE_TJDFCreatorForLayCrimpInput pIE_TJDFLayout, boolean pUnionLayout)
    throws Exception
  {
    pIE_TJDFLayout.setInputRunList(pJobDifferenceMapPairer.getInputRunList());
    
    JDFLayout layout = pJobDifferenceMapPairer.getLayout();
    // With pUnionLayout, a union layout is built from the handler's layout instead of setting that
    // layout as it is.
    if (pUnionLayout) {
      pIE_TJDFLayout.createUnionLayout(layout);
    } else {
      pIE_TJDFLayout.setLayout(layout);
    }
    pIE_TJDFLayout.setPages(pJobDifferenceMapPairer.getPages());    
  }
  
  private void setInks(Vector<Hashtable<String, Object>> pInks, IE_TJDFCreatorForLayCrimpInput pIE_TJDFCreatorForInput)
  {
    Vector<Hashtable<String, Object>> inks = new Vector<>();    
    
    // Maps the file-info keys to the handler's ink keys: OriginalName becomes the ink name, Color
    // the color book entry and Type the color book.
    for (Hashtable<String, Object> ink : pInks)
    {
      Hashtable<String, Object> entry = new Hashtable<>();      
      
      entry.put(IE_TJDFHandler.sInkName, ink.get("OriginalName"));
      entry.put(IE_TJDFHandler.sInkColorBookEntry, ink.get("Color"));
      entry.put(IE_TJDFHandler.sInkColorBook, ink.get("Type"));
      
      inks.add(entry);
    }
    pIE_TJDFCreatorForInput.setInks(inks);
  }
  
  private void addCachingAttributes(LayCrimpHandler pMap, IE_TJDFCreatorForLayCrimpInput pIE_TJDFCreatorForInput)
    throws Exception
  {
    pIE_TJDFCreatorForInput.setCacheableRepeatedObjects(pMap.getCacheableRepeatedObjects(), true);
   
    pIE_TJDFCreatorForInput.setNoncacheableRepeatedObjects(pMap.getNonCacheableRepeatedObjects());    
  }
  
  protected Hashtable<String, Object> getFileInfo(BG_TURL pFile)
    throws ImagingException
  {
    SetStage("Imaging.GettingFileInfo");
    try
    {
      // The first query asks for every field in sAllRequiredFileInfo; if Type is missing, the
      // resulting NullPointerException is reported as a wrong server response.
      Vector<String> lRequiredInformation = new Vector<>(Arrays.asList(PM_IServer.sAllRequiredFileInfo));
            
      Hashtable<String, Object> lFileInfo = this.iPMManager.query(pFile, lRequiredInformation);
      this.iFileType = lFileInfo.get("Type").toString();
      // PDFSC and PDFPLA files skip the used-ink query and get the null marker directly.
      if ((this.iFileType.equalsIgnoreCase("PDFSC")) || (this.iFileType.equalsIgnoreCase("PDFPLA")))
      {
        lFileInfo.put("UsedInks", BG_TAnyNull.sInstance);
      }
      else
      {
        try
        {
          Vector<String> lFilespecAttributes = new Vector<>();
          lFilespecAttributes.add("UsedInks");
          // Used inks are fetched in a separate query, so a failure there downgrades the result
          // instead of failing the whole lookup.
          Hashtable<String, Object> lUsedInksInfo = this.iPMManager.query(pFile, lFilespecAttributes);          

          Object usedInks = lUsedInksInfo.get("UsedInks");
          if ((usedInks instanceof Vector))
          {
            lFileInfo.put("UsedInks", usedInks);
          }
          else
          {
            throw new Exception("getting used inks did fail");
          }
        }
        catch (Exception lException)
        {
          // A non-Vector answer or any error leaves the null marker, sets iEndTaskInWarning and
          // adds a WARNING message.
          lFileInfo.put("UsedInks", BG_TAnyNull.sInstance);          
          this.iEndTaskInWarning = true;
          AddMessage("WARNING", "Imaging.InaccurateFileInfo");
        }
      }
      return lFileInfo;
    }
    catch (SocketTimeoutException ex1)
    {
      // Only the first query and the Type lookup can reach these handlers, because the used-ink
      // step catches its own errors; a timeout and other errors map to different message codes.
      ex1.printStackTrace();
      throw new ImagingException("Imaging.FileServerRespondTimeout");
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      throw new ImagingException("Imaging.FileServerWrongRespons");
    }
  }
  
  protected void ticket2JDFBase(String jobId)
    throws Exception
  {
    // Sets database roots first, then colorant depth and output file, then the job ID; all three
    // write into iJDFProcess, which must already exist.
    setDatabaseParameters();
    this.setOutputParameters();
    this.iJDFProcess.setJobID(jobId);
  }
  
  /**
   * Reads HSize, VSize and the four margins as millimetres and returns six values: 0 height, 1
   * width, 2 height without bleed, 3 width without bleed, 4 left margin, 5 bottom margin.
   * Non-Double attributes count as missing.
   */
  protected Double[] createSizes(Hashtable<String, Object> pAttributes, Double pHScaleFactor, Double pVScaleFactor)
  {
    Double lTopMargin = null;
    Double lBottomMargin = null;
    Double lLeftMargin = null;
    Double lRightMargin = null;


    Double lHeightInPoints = null;
    Double lWidthInPoints = null;
    Double lHeightWithoutBleedInPoints = null;
    Double lWidthWithoutBleedInPoints = null;
    
    Object lObjHSize = pAttributes.get("HSize");
    if ((lObjHSize != null) && ((lObjHSize instanceof Double))) {
      lWidthInPoints = (Double)lObjHSize;
    }
    Object lObjVSize = pAttributes.get("VSize");
    if ((lObjVSize != null) && ((lObjVSize instanceof Double))) {
      lHeightInPoints = (Double)lObjVSize;
    }
    
    Object lObjTopMargin = pAttributes.get("TopMargin");
    if ((lObjTopMargin != null) && ((lObjTopMargin instanceof Double)))
    {
      lTopMargin = (Double)lObjTopMargin;
      // The margin string fields keep the raw attribute value, taken before unit conversion or
      // scaling.
      this.iTopM = String.valueOf(lTopMargin);
    }
    Object lObjBottomMargin = pAttributes.get("BottomMargin");
    if ((lObjBottomMargin != null) && ((lObjBottomMargin instanceof Double)))
    {
      lBottomMargin = (Double)lObjBottomMargin;
      this.iBottomM = String.valueOf(lBottomMargin);
    }
    Object lObjLeftMargin = pAttributes.get("LeftMargin");
    if ((lObjLeftMargin != null) && ((lObjLeftMargin instanceof Double)))
    {
      lLeftMargin = (Double)lObjLeftMargin;
      this.iLeftM = String.valueOf(lLeftMargin);
    }
    Object lObjRightMargin = pAttributes.get("RightMargin");
    if ((lObjRightMargin != null) && ((lObjRightMargin instanceof Double)))
    {
      lRightMargin = (Double)lObjRightMargin;
      this.iRightM = String.valueOf(lRightMargin);
    }
    // 72 points per inch divided by 25.4 millimetres per inch, about 2.8346 points per millimetre.
    Double lMillimeters2Points = Double.valueOf(72.0D / 25.4D);
    
    // Conversion happens only when all six values are present; otherwise the array carries raw
    // millimetre values or null.
    if ((lWidthInPoints != null) && (lHeightInPoints != null) && 
        (lTopMargin != null) && (lBottomMargin != null) && 
        (lLeftMargin != null) && (lRightMargin != null))
    {
      lWidthWithoutBleedInPoints = Double.valueOf(lWidthInPoints.doubleValue() * lMillimeters2Points.doubleValue());
      lHeightWithoutBleedInPoints = Double.valueOf(lHeightInPoints.doubleValue() * lMillimeters2Points.doubleValue());
      // Example: HSize 210 with left and right margins of 3 gives 216 mm, about 612.28 points,
      // while the width without bleed is 210 mm, about 595.28 points.
      lWidthInPoints = Double.valueOf((lWidthInPoints.doubleValue() + lLeftMargin.doubleValue() + lRightMargin.doubleValue()) * lMillimeters2Points.doubleValue());
      lHeightInPoints = Double.valueOf((lHeightInPoints.doubleValue() + lTopMargin.doubleValue() + lBottomMargin.doubleValue()) * lMillimeters2Points.doubleValue());
      lTopMargin = Double.valueOf(lTopMargin.doubleValue() * lMillimeters2Points.doubleValue());
      lBottomMargin = Double.valueOf(lBottomMargin.doubleValue() * lMillimeters2Points.doubleValue());
      lLeftMargin = Double.valueOf(lLeftMargin.doubleValue() * lMillimeters2Points.doubleValue());
      // Horizontal scaling applies to both widths and the left margin, and vertical scaling to
      // both heights and the top and bottom margins; a null factor leaves that axis unscaled.
      if (pHScaleFactor != null)
      {
        lWidthInPoints = Double.valueOf(lWidthInPoints.doubleValue() * pHScaleFactor.doubleValue());
        lWidthWithoutBleedInPoints = Double.valueOf(lWidthWithoutBleedInPoints.doubleValue() * pHScaleFactor.doubleValue());
        lLeftMargin = Double.valueOf(lLeftMargin.doubleValue() * pHScaleFactor.doubleValue());
      }
      if (pVScaleFactor != null)
      {
        lHeightInPoints = Double.valueOf(lHeightInPoints.doubleValue() * pVScaleFactor.doubleValue());
        lHeightWithoutBleedInPoints = Double.valueOf(lHeightWithoutBleedInPoints.doubleValue() * pVScaleFactor.doubleValue());
        lBottomMargin = Double.valueOf(lBottomMargin.doubleValue() * pVScaleFactor.doubleValue());
        lTopMargin = Double.valueOf(lTopMargin.doubleValue() * pVScaleFactor.doubleValue());
      }
      // These fields are written only in this branch, so they keep their previous values when any
      // attribute is missing.
      this.iLeftMarginHPO = lLeftMargin.doubleValue();
      this.iTopMarginHPO = lTopMargin.doubleValue();
    }
    
    Double[] returnVector = new Double[6];
    
    returnVector[0] = lHeightInPoints;
    returnVector[1] = lWidthInPoints;
    returnVector[2] = lHeightWithoutBleedInPoints;
    returnVector[3] = lWidthWithoutBleedInPoints;
    
    returnVector[4] = lLeftMargin;
    returnVector[5] = lBottomMargin;
    
    return returnVector;
  }
  
  protected Vector<BG_TUInt32> sortPages(Vector<BG_TUInt32> pPages)
  {
    Vector<BG_TUInt32> lSortedPages = new Vector<>();
    // An empty vector throws on get(0), so at least one page is required.
    int lCurrentPage = pPages.get(0).intValue();
    lSortedPages.add(pPages.get(0));
    // lCurrentPage tracks the largest value appended so far: larger pages are appended and the
    // others are inserted in order. Example: 3,5,2,5 gives 3, then 3,5, then 2,3,5, then 2,3,5,5,
    // with duplicates kept after equal values.
    for (int i = 1; i < pPages.size(); i++)
    {
      int lNewPage = pPages.get(i).intValue();
      if (lNewPage <= lCurrentPage)
      {
        // Scans from the front and inserts before the first larger element, or after the last
        // element that is not larger.
        for (int j = 0; j < lSortedPages.size(); j++)
        {
          if (lNewPage < lSortedPages.get(j).intValue())
          {
            lSortedPages.insertElementAt(pPages.get(i), j);
            break;
          }
          if ((j + 1 == lSortedPages.size()) || (lNewPage < lSortedPages.get(j + 1).intValue()))
          {
            lSortedPages.insertElementAt(pPages.get(i), j + 1);
            break;
          }
        }
      }
      else
      {
        lSortedPages.add(pPages.get(i));
        lCurrentPage = lNewPage;
      }
    }
    return lSortedPages;
  }

  protected double[] calculateClipBox(Double[] pSizes, int pRotation, boolean pUseWithoutBleed)
  {
    // Index 3 or 1 (a width in createSizes) goes into lHeight, and index 2 or 0 (a height) into
    // lWidth; x1 takes lHeight, so x1 is the width. Example: sizes 842 high and 595 wide give
    // 0,0,595,842 at rotation 0 and 0,0,842,595 at rotation 90. Null entries throw on unboxing.
    Double lHeight = pSizes[(pUseWithoutBleed ? 3 : 1)];
    Double lWidth = pSizes[(pUseWithoutBleed ? 2 : 0)];
    Double x0 = Double.valueOf(0.0D);
    Double y0 = Double.valueOf(0.0D);
    Double x1 = lHeight;
    Double y1 = lWidth;
    // Only 90 and 270 swap the extents; any other rotation keeps them.
    if ((pRotation == 90) || (pRotation == 270))
    {
      x1 = lWidth;
      y1 = lHeight;
    }
    return new double[] { x0.doubleValue(), y0.doubleValue(), x1.doubleValue(), y1.doubleValue() };
  }
  
  private void setDatabaseParameters()
    throws Exception
  {
    // The proxy is returned to the pool in the finally block, also when a root is missing.
    CFS_TProxy lCFSProxy = this.iPMResourcePool.borrowCFSProxy();
    BG_TURL lDBRoot;
    try
    {
      // Each root is required; the first missing one aborts with its own message code, and the
      // later setters are not called.
      lDBRoot = getRootDirectory("bg_data_cms", lCFSProxy);
      if (lDBRoot == null) {
        throw new ImagingException("Imaging.CannotFindCmsFolder");
      }
      this.iJDFProcess.setColorEngineDB(lDBRoot);
      
      lDBRoot = getRootDirectory("bg_data_dgc", lCFSProxy);
      if (lDBRoot == null) {
        throw new ImagingException("Imaging.CannotFindDgcFolder");
      }
      this.iJDFProcess.setCurveDB(lDBRoot);
      
      lDBRoot = getRootDirectory("bg_data_screens", lCFSProxy);
      if (lDBRoot == null) {
        throw new ImagingException("Imaging.CannotFindScreensFolder");
      }
      this.iJDFProcess.setScreenDB(lDBRoot);
    }
    finally
    {
      this.iPMResourcePool.returnCFSProxy(lCFSProxy);
    }
  }
  
  /**
   * The vertical factor comes before the horizontal one in the parameters; both are unboxed, so a
   * null factor throws.
   */
  protected double[] createCTM(int pRotation, Double pCTMWidth, Double pCTMHeight, Double pVScaleFactor, Double pHScaleFactor, boolean pMirror)
  {
    // Scan line direction is 0 for no rotation, 3 for 90, 2 for 180 and 1 for 270; mirroring adds
    // 4, so 90 degrees mirrored gives 7.
    int lScanLineDirection = 0;    
    // Six affine matrix entries a, b, c, d, e, f; rotation 0, or any angle not handled below,
    // keeps this plain scale matrix with no translation.
    double[] lCTM = { pHScaleFactor.doubleValue(), 0.0D, 0.0D, pVScaleFactor.doubleValue(), 0.0D, 0.0D };
    if (pRotation == 90)
    {
      lScanLineDirection = 3;
      // At 90 degrees the axes swap, horizontal scale moving to b and negated vertical scale to c,
      // with an x translation by pCTMWidth.
      lCTM = new double[] { 0.0D, pHScaleFactor.doubleValue(), -pVScaleFactor.doubleValue(), 0.0D, pCTMWidth.doubleValue(), 0.0D };
    }
    else if (pRotation == 180)
    {
      lScanLineDirection = 2;
      lCTM = new double[] { -pHScaleFactor.doubleValue(), 0.0D, 0.0D, -pVScaleFactor.doubleValue(), pCTMHeight.doubleValue(), pCTMWidth.doubleValue() };
    }
    else if (pRotation == 270)
    {
      lScanLineDirection = 1;
      lCTM = new double[] { 0.0D, -pHScaleFactor.doubleValue(), pVScaleFactor.doubleValue(), 0.0D, 0.0D, pCTMHeight.doubleValue() };
    }
    if (pMirror) {
      lScanLineDirection += 4;
    }
    // The separator is forced to a dot so the strings do not follow the default locale; up to
    // eight fraction digits are kept and trailing zeros dropped, so 1.0 becomes 1 and 0.125 stays
    // 0.125.
    DecimalFormatSymbols lSymbols = new DecimalFormatSymbols();
    lSymbols.setDecimalSeparator('.');
    DecimalFormat lDecimalFormat = new DecimalFormat("#.########", lSymbols);
    this.iVScale = String.valueOf(lDecimalFormat.format(pVScaleFactor));
    this.iHScale = String.valueOf(lDecimalFormat.format(pHScaleFactor));    
    this.iScanLineDirection = String.valueOf(lScanLineDirection);
    return lCTM;
    
  
  }
  
  private void setOutputParameters()
  {
    int lColorantDepth = 0;    
    // Screening true gives colorant depth 1 and false gives 8; a missing or non-Boolean value
    // leaves the depth unset.
    Object lObjScreening = this.iTicketParams.get("Screening");    
    
    if ((lObjScreening != null) && ((lObjScreening instanceof Boolean)))
    {
      if (((Boolean)lObjScreening).booleanValue()) {
        lColorantDepth = 1;
      } else {
        lColorantDepth = 8;
      }
      this.iJDFProcess.setColorantDepth(lColorantDepth);
    }
    
    Object lFileNameObj = this.iTicketParams.get("FileName");
    // The output file is always set, as an empty string when the ticket has no String FileName.
    String outputFile = convertOutputFile(lFileNameObj);
    this.iJDFProcess.setOutputFile(outputFile);
  }
  
  protected String convertOutputFile(Object pFileNameObj)
  {
    String lFileName = "";
    if ((pFileNameObj != null) && ((pFileNameObj instanceof String)))
    {
      lFileName = (String)pFileNameObj;
      // Names that are already fully resolved skip resolution.
      if (!T_TName.IsFullyResolved(lFileName)) {
        lFileName = this.iSNTemplate.Resolve(lFileName);
      }
      // If tokens remain, the names filled in at RIP time are defined temporarily, so only names
      // the template does not know trigger a warning.
      if (!this.iSNTemplate.WasFullyResolved(lFileName, (String)pFileNameObj))
      {
        this.iSNTemplate.Define("ink", T_TName.sName, T_TName.sName);
        this.iSNTemplate.Define("nink", T_TName.sName, T_TName.sName);
        this.iSNTemplate.Define("sink", T_TName.sName, T_TName.sName);
        this.iSNTemplate.Define("page", T_TName.sName, T_TName.sName);
        this.iSNTemplate.Define("ripdate", T_TName.sName, T_TName.sName);
        this.iSNTemplate.Define("ripfile", T_TName.sName, T_TName.sName);
        this.iSNTemplate.Define("riptime", T_TName.sName, T_TName.sName);
        String lCheckSmartName = null;        
        int lStartIndex = 0;
        // Finds the next "/>", then the last "<" before it, and checks the text between. Example:
        // job_<foo/>_<page/> checks foo, then page, then stops because no further "/>" exists and
        // lastIndexOf with -1 returns -1.
        do
        {
          int lNewIndex = lFileName.indexOf("/>", lStartIndex);
          int lOldIndex = lFileName.lastIndexOf("<", lNewIndex);
          if ((lOldIndex > -1) && (lNewIndex > lOldIndex))
          {
            lCheckSmartName = lFileName.substring(lOldIndex + 1, lNewIndex);
            if (!this.iSNTemplate.IsDefined(lCheckSmartName)) {
              AddMessage("WARNING", "Imaging.Warning.UnknownSmartName", lCheckSmartName);
            }
            lStartIndex = lNewIndex + 2;
          }
          else
          {
            lCheckSmartName = null;
          }
        } while ((lCheckSmartName != null) && (!lCheckSmartName.isEmpty()));
        // The temporary definitions are removed so they do not affect later resolutions with the
        // shared template.
        this.iSNTemplate.UnDefine("ink");
        this.iSNTemplate.UnDefine("nink");
        this.iSNTemplate.UnDefine("sink");
        this.iSNTemplate.UnDefine("page");
        this.iSNTemplate.UnDefine("ripdate");
        this.iSNTemplate.UnDefine("ripfile");
        this.iSNTemplate.UnDefine("riptime");
      }
    }
    return lFileName;
  }
  
  /**
   * Each flag reads a Boolean from the configuration server and falls back to false.
   */
  protected boolean keepJDFFilesActive()
  {
    return getBooleanCFSValue("/Resources/Tasks/Imaging/KeepJdfFiles");
  }
  
  protected boolean saveJDFFilesForTestingActive()
  {
    return getBooleanCFSValue("/Resources/Tasks/Imaging/SaveJdfFilesForTesting");
  }
  
  protected boolean jdfRenameActive()
  {
    return getBooleanCFSValue("/Resources/Tasks/Imaging/JDF_Rename");
  }
  
  protected boolean forceTiffOutput()
  {
    return getBooleanCFSValue("/Resources/Tasks/Imaging/Tiff_output");
  }
  
  /**
   * Returns false when the proxy call fails or the value is null or not a Boolean; the proxy goes
   * back to the pool in every case.
   */
  private boolean getBooleanCFSValue(String pCFSPath)
  {
    CFS_TProxy lCFSProxy = this.iPMResourcePool.borrowCFSProxy();
    boolean lResult = false;
    try
    {
      return ((Boolean)lCFSProxy.Get(pCFSPath)).booleanValue();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      this.iPMResourcePool.returnCFSProxy(lCFSProxy);
    }
    return lResult;
  }
  
  /**
   * Returns null if resolution throws.
   */
  private String composeFileName(int pCopy, String pExt)
  {
    String lFileName = null;
    try
    {
      // With renaming on, the name joins operator, resolved job name and task name; otherwise it
      // joins operator and id. A positive copy number is appended with an underscore, so copy 2
      // with ext jdf ends in _2.jdf.
      if (jdfRenameActive())
      {
        Object lObjFileName = this.iTicketParams.get("FileName");
        String jobName = "";        
        if ((lObjFileName != null) && ((lObjFileName instanceof String)))
        {
          // The RIP-time names are defined and set to empty strings so the ticket's file name
          // resolves with those tokens left blank.
          this.iSNTemplate.Define("ink", T_TName.sName, T_TName.sName);
          this.iSNTemplate.Define("nink", T_TName.sName, T_TName.sName);
          this.iSNTemplate.Define("sink", T_TName.sName, T_TName.sName);
          this.iSNTemplate.Define("page", T_TName.sName, T_TName.sName);
          this.iSNTemplate.Define("ripdate", T_TName.sName, T_TName.sName);
          this.iSNTemplate.Define("ripfile", T_TName.sName, T_TName.sName);
          this.iSNTemplate.Define("riptime", T_TName.sName, T_TName.sName);
                    
          this.iSNTemplate.SetValue("ink", "");
          this.iSNTemplate.SetValue("nink", "");
          this.iSNTemplate.SetValue("page", "");
          this.iSNTemplate.SetValue("ripdate", "");
          this.iSNTemplate.SetValue("ripfile", "");
          this.iSNTemplate.SetValue("riptime", "");
          this.iSNTemplate.SetValue("sink", "");         
                    
          jobName = this.iSNTemplate.Resolve((String)lObjFileName);
        }
        // jobName stays empty when the ticket has no String FileName, which leaves two adjacent
        // underscores.
        if (pCopy > 0) {
          lFileName = this.iSNTemplate.Resolve("<operator/>_" + jobName + "_<taskname/>_" + String.valueOf(pCopy) + "." + pExt);
        } else {
          lFileName = this.iSNTemplate.Resolve("<operator/>_" + jobName + "_<taskname/>." + pExt);
        }
      }
      else if (pCopy > 0)
      {
        lFileName = this.iSNTemplate.Resolve("<operator/>_<id/>_" + String.valueOf(pCopy) + "." + pExt);
      }
      else
      {
        lFileName = this.iSNTemplate.Resolve("<operator/>_<id/>." + pExt);
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return lFileName;
  }
  
  protected String WriteJDFFile(int pCopy, String pFolder)
  {
    String lPath = "";
    try
    {
      String lFileName = composeFileName(pCopy, "jdf");
      // pFolder is concatenated directly, so it must end with a separator.
      lPath = pFolder + lFileName;
      File lNewFile = new File(lPath);
      // An existing file is never overwritten: Copy1_, Copy2_ and so on are prefixed until a free
      // name is found.
      if (lNewFile.exists())
      {
        int i = 0;
        do
        {
          i++;
          lPath = pFolder + "Copy" + i + "_" + lFileName;
          lNewFile = new File(lPath);
        } while (lNewFile.exists());
      }
      // Write errors are only printed; the computed path is returned regardless.
      this.iJDFProcess.Write2File(lNewFile);    
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return lPath;
  }
  
  protected String writePlaceHolderFile(String pFolder, Hashtable<String, String> pPlaceHolders)
  {
    try
    {
      // Named like the copy 0 JDF, but with a txt extension.
      pFolder = pFolder + composeFileName(0, "txt");
      File lFile = new File(pFolder);
      FileWriter lFileWriter = new FileWriter(lFile);
      BufferedWriter lBufferedWriter = new BufferedWriter(lFileWriter);
      
      // Writes one "key = value" line per placeholder, in the hashtable's enumeration order, which
      // is unspecified.
      Enumeration<String> lKeys = pPlaceHolders.keys();
      while (lKeys.hasMoreElements())
      {
        String lKey = lKeys.nextElement();
        String lValue = pPlaceHolders.get(lKey);
        lBufferedWriter.write(lKey + " = " + lValue);
        lBufferedWriter.newLine();
      }
      
      lBufferedWriter.close();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return pFolder;
  }

  protected void submitJDF(int pCopy, boolean pCreateContent, int pRipPurpose, ImagingPostRIPTask pCallback)
    throws Exception
  {
    // The JDF to submit is written to the Imaging/Jdf temp folder and reported before submission.
    String lFolder = ImagingUtils.getAutomationEngineTempFolder("Imaging/Jdf");
    String lPath = WriteJDFFile(pCopy, lFolder);
    
    
    BG_TURL lNewBgUrl = BG_TURL.FromString2("file:" + lPath);
    
    AddReport(new TW_TTask.TW_TTaskReport("Imaging.JdfReport", lNewBgUrl));
    // Unless KeepJdfFiles is set, the written file is registered as temporary.
    if (!keepJDFFilesActive()) {
      RegisterTempFile(lNewBgUrl, true);
    }
    if (saveJDFFilesForTestingActive())
    {
      // enablePlaceHolder is called after the file to submit was written, so only the testing copy
      // is written after that call; the placeholder map goes to a txt file in the same folder.
      Hashtable<String, String> placeHolders = this.iJDFProcess.enablePlaceHolder();
      String lJDFPath = ImagingUtils.getAutomationEngineTempFolder("Imaging/Testing");
      WriteJDFFile(pCopy, lJDFPath);
      writePlaceHolderFile(lJDFPath, placeHolders);
    }
    String lResult = "";
    try
    {
      // Cancellation is checked just before submission, after the files are written.
      if (Canceled()) {
        throw new TW_ETaskCanceled();
      }
      // The stage is set only for copy 0, so later copies do not repeat it.
      if (pCopy == 0) {
        SetStage("Imaging.JdfSubmitted");
      }
      lResult = this.iPMManager.submit(this.iDevice, lPath, TaskID(), this.iJDFProcess.GetNumberOfSurfaces(), 
        this.iJDFProcess.GetNumberOfSeparations(), 
        pCopy, pCreateContent, pRipPurpose, pCallback);
      // An empty result from the manager counts as a failure; every error in this block is
      // reported as Imaging.UnableToSubmit.
      if (lResult.isEmpty()) {
        throw new Exception();
      }
    }
    catch (Exception ex)
    {
      throw new ImagingException("Imaging.UnableToSubmit");
    }
  }
  
  protected String getCreateUniqueInkName(String pColorBookEntry, String pColorBook, Vector<Hashtable<String, Object>> pInks, boolean pStore, boolean pSpecial)
  {
    String lInkName = null;
    
    String lColorBookEntry;
    String lColorBook;
    for (Hashtable<String, Object> lInkEntry : pInks)
    {
      // Entries must carry String color book and entry values; the entry must match exactly, and
      // the book ignoring case.
      lColorBook = (String)lInkEntry.get(IE_TJDFHandler.sInkColorBook);
      lColorBookEntry = (String)lInkEntry.get(IE_TJDFHandler.sInkColorBookEntry);
      if ((!lColorBookEntry.equals(pColorBookEntry)) || (!lColorBook.equalsIgnoreCase(pColorBook))) {
        continue;
      }
      lInkName = (String)lInkEntry.get(IE_TJDFHandler.sInkName);
      

      break;
    }
    // With no match, a new unique name is derived from the color book entry.
    if (lInkName == null)
    {
      lInkName = createUniqueInkName(pColorBookEntry);
      // Outside special inks and the process book, a new name equal to the handler's cyan,
      // magenta, yellow or black name, ignoring case, is released again and replaced by a Special
      // variant; a name X becomes XSpecial, or XSpecial1 if that is taken.
      if ((!pSpecial) && (!pColorBook.equalsIgnoreCase(IE_TJDFHandler.sProcess)) && ((lInkName.equalsIgnoreCase(IE_TJDFHandler.sCyan)) || (lInkName.equalsIgnoreCase(IE_TJDFHandler.sMagenta)) || (lInkName.equalsIgnoreCase(IE_TJDFHandler.sYellow)) || (lInkName.equalsIgnoreCase(IE_TJDFHandler.sBlack))))
      {
        this.iUniqueInkNames.remove(lInkName);
        lInkName = createUniqueInkName(lInkName + "Special");
      }
      // Storing the new entry lets later calls with the same book and entry reuse this name.
      if (pStore)
      {
        Hashtable<String, Object> newEntry = new Hashtable<>();        
        
        newEntry.put(IE_TJDFHandler.sInkColorBook, pColorBook);
        newEntry.put(IE_TJDFHandler.sInkColorBookEntry, pColorBookEntry);
        newEntry.put(IE_TJDFHandler.sInkName, lInkName);
        pInks.addElement(newEntry);
      }
    }
    return lInkName;
  }
  
  protected String createUniqueInkName(String pPreferredInkName)
  {
    int lCount = 1;
    
    // Each suffix is added to the preferred name itself: Red, then Red1, then Red2, never Red12.
    String lPreferredCopy = pPreferredInkName;    
    while (this.iUniqueInkNames.contains(lPreferredCopy))
    {
      lPreferredCopy = pPreferredInkName + lCount;
      
      lCount++;
    }
    // The result is reserved in iUniqueInkNames for the rest of the task.
    this.iUniqueInkNames.add(lPreferredCopy);
    
    return lPreferredCopy;
  }
  
  private BG_TURL getRootDirectory(String pRootName, CFS_TProxy pCFSProxy)
  {
    File lDBRoot = null;
    BG_TURL lDBRootUrl = null;
    
    try
    {
      // A lookup that throws or points to a missing folder is retried once after one second.
      lDBRootUrl = pCFSProxy.GetRootDirectory(pRootName);
      lDBRoot = new File(lDBRootUrl.ToURI());
    }
    catch (Exception ex) {}
    // Retry once after a short delay
    if ((lDBRoot == null) || (!lDBRoot.exists())) {
      try
      {
        Thread.sleep(1000L);
        lDBRootUrl = pCFSProxy.GetRootDirectory(pRootName);
        lDBRoot = new File(lDBRootUrl.ToURI());
        if (!lDBRoot.exists()) {
          lDBRoot = null;
        }
      }
      catch (Exception ex) {}
    }
    // The existence checks only decide whether to retry, and the URL itself is returned; it is
    // null when neither lookup produced a URL, which setDatabaseParameters reports as a missing
    // folder.
    return lDBRootUrl;
  }
}
