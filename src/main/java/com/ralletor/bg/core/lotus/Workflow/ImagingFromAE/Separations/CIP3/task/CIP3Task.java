/*
 * Builds CIP3 output from separated imaging input. For each ticket input, Execute configures and
 * creates a JDF process, then builds a core ticket and submits it wrapped in a CIP3PostRIPTask.
 * The core ticket is built by walking the JDF output TIFF run list page by page and separation by
 * separation. Files are grouped into sheets by assembly mode and side control, and file and sheet
 * names are resolved through the shared smartname template. setBasicCIP3CoreTicketParams must run
 * before any file name is generated, because it sets iOutputDir and iOverwritePolicy. Sizes and
 * offsets come from the first input's surface or from ticket parameters, are divided by ten and
 * are written with a cm unit.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.CIP3.task;

import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingException;
import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingUtils;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_IServer;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TManager;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TResourcePool;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.jdf.IE_TJDFHandler;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.task.SeparationsTask;
import com.ralletor.bg.core.server.bgtypes.BG_TBGTypes;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.cip4.jdflib.core.KElement;
import org.cip4.jdflib.resource.process.JDFFileSpec;
import org.cip4.jdflib.resource.process.JDFRunList;

/**
 * Task implementation for CIP3 job
 */
public class CIP3Task extends SeparationsTask
{
  //Smartnames specific to CIP3 job
  private static final String sSmartnameSheetIndex           = "tname_plate_sheetindex" ;
  /**
   * Smartname keys that addCIP3FileName and addCIP3SheetName fill and prepareSNTemplate declares;
   * the CIP3FileName and CIP3SheetNameTemplate templates can refer to them.
   */
  private static final String sSmartnameSheetName            = "tname_plate_sheetname" ;
  private static final String sSmartnameSheetNumber          = "tname_plate_sheetnumber" ;
  private static final String sSmartnameSheetSide            = "tname_plate_sheetside" ;
  
  //Internal consts
  private static final String sFilePerSeparation = "FilePerSeparation";
  /**
   * Accepted CIP3Assembly values, compared ignoring case; createCIP3CoreTicket rewrites
   * FilePerSurface to FilePerSheet unless side control is Alternate.
   */
  private static final String sFilePerSurface = "FilePerSurface";
  private static final String sFilePerSheet = "FilePerSheet";
  private static final String sFilePerJob = "FilePerJob";

  /**
   * Accepted CIP3SideControl values; also stored as the Side of each separation and passed to the
   * sheet side smartname.
   */
  private static final String sFront = "Front";
  private static final String sBack = "Back";
  private static final String sAlternate = "Alternate";

  /**
   * Suffix counter shared by addCIP3FileName and generateUniqueFileName and reset to 1 for each
   * core ticket, so suffixes keep rising across all names of one ticket.
   */
  private int iUniqueFileCounter = 1;
  /**
   * Sheet names resolved for the current core ticket; its size is also the next sheet index in
   * addCIP3SheetName.
   */
  private Vector<String> iCIP3SheetNames = null;
  /**
   * Overwrite policy resolved in setBasicCIP3CoreTicketParams; addCIP3FileName reads it, so that
   * method must run first.
   */
  private String iOverwritePolicy = null;
  /**
   * Output folder ending in a slash, set in setBasicCIP3CoreTicketParams; file base names plus
   * .ppf are appended to it to test for existing files.
   */
  private String iOutputDir = null;
  /**
   * File base names, without .ppf, for the current core ticket; a name is added only when not yet
   * present, so entries are distinct.
   */
  private Vector<String> iOutputCIP3FileNames = null;
  
  /**
  * Register CIP3PostRIPTask in BG transform type mechanism 
  */
  static
  {
    // A registration failure is printed and not rethrown, so class loading still completes.
    try {
    BG_TBGTypes.RegisterBGType("CIP3PostRIPTask", "com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.CIP3.task.");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Named list type for one sheet: each element is a separation table, and createCIP3CoreTicket
   * collects these lists into the Sheets parameter.
   */
  private class HashtableVector extends Vector<Hashtable<String, Object>>{
	  
	private static final long serialVersionUID = 1L;

  }    
  
  /**
   * Constructs CIP3 task with the specified resource pool and task manager
   * @param aResourcePool current resource pool
   * @param aTaskManager current task manager
   */
  public CIP3Task( PM_TResourcePool aResourcePool, PM_TManager aTaskManager )
  {
    super( aResourcePool, aTaskManager );
  }
  
  /**
   * Execute the CIP3 task. Create CIP3PostRIPTask to generate CIP3 file.
   * @param aTicket the input ticket
   * @return 0x7f when the post-RIP task was submitted, 2 on error
   * @throws Exception
   */
  @Override
  public int Execute(AT_TTicket aTicket) throws Exception 
  {
    // Starts as the error value, so an empty input list and every exception path both return 2.
    int lReturnValue = 0x0002;

    // Mark the ticket for the pico
    aTicket.TaskInfo().put("PICO", true); 
    
    // Copy of the incoming ticket; setBasicCIP3CoreTicketParams later takes the user name from it.
    iImagingTicket = new AT_TTicket(aTicket,true);        

      try
      {
        // Runs the inherited setup before the loop reads iTicketInputs.
        initializeComponents();

        // Each input gets its own JDF and core ticket. The first exception ends the loop, so later
        // inputs are skipped, and tasks already submitted are not withdrawn here.
        for (int lIndex = 0; lIndex < iTicketInputs.size(); lIndex++) 
        {
          // Order matters: the JDF process is configured first and then created, and only after
          // that can createCIP3CoreTicket read its output run list.
          ticket2JDFForCIP3(iTicketInputs.elementAt(lIndex));

          if(!createJDF())
          {
            throw new ImagingException("Imaging.JDFCreationFailed", iJDFProcess.getErrorMessage());
          }

          // The core ticket is built from the freshly created JDF and from the resolved ticket
          // parameters.
          AT_TTicket lCoreTicket = createCIP3CoreTicket();
          CIP3PostRIPTask lTask = new CIP3PostRIPTask( lCoreTicket );
          
          // Submit the post-RIP task
          submitJDFWithPriority( iWarningForUnregisteredPantones, lTask); 
          
          // Set after each submission; any later exception resets it to 2 in the catch blocks.
          lReturnValue = 0x7f;
        }        
      }
      catch( ImagingException lException )
      {
        // Parameterised messages carry extra values for the error text; both branches report
        // failure with 2.
        if (lException.containsParameters())
        {
          AddMessage( "ERROR", lException.getMessage(), lException.getParameters() );
          lReturnValue = 0x0002 ;
        }
        else
        {
          AddMessage("ERROR", lException.getMessage()); 
          lReturnValue = 0x0002 ;
        }
      } 
      catch( Exception lException )
      {
        // Any other exception is logged in full and reported under a generic key with its message
        // text.
        Log(lException); 
        AddMessage( "ERROR", "Imaging.Exception", lException.getMessage() );
        lReturnValue = 0x0002 ;
      }
      
      return lReturnValue ;
  }
  
  /**
   * Applies the common separations settings, then the CIP3 limits on resolution and anti-aliasing,
   * then points JDF output to a temporary folder.
   */
  private void ticket2JDFForCIP3(BG_TURL lTicketInputURL) throws Exception
  {
    ticket2JDFFromSeparations(lTicketInputURL,false);

    // Resolution
    Double lResolution = Double.valueOf(resolve("Resolution"));
    // Resolutions above 300 are rejected. A missing or non-numeric value makes Double.valueOf
    // throw, which reaches Execute's generic handler.
    if (lResolution > 300)
      throw new ImagingException("Imaging.InvalidResolutionValue", lResolution.toString());
    
    // AntiAliasing
    String lAA = resolve("AntiAliasing");
    // When AntiAliasing is unresolved, neither anti-aliasing nor image sampling is set here.
    if (lAA != null)
    {
      addLogging(Category_Output, String.format("%-30s: %S\n", "Anti Aliasing", lAA));
      // None selects automatic resampling. Any other value must be an integer from 2 to 8, so 1, 9
      // or abc all raise InvalidAntiAliasingValue.
      if (!lAA.equalsIgnoreCase("None"))
      {
        int lAAValue = 0;
        try{
          lAAValue = Integer.parseInt(lAA);
        } catch(NumberFormatException e){
          throw new ImagingException("Imaging.InvalidAntiAliasingValue", smartNameInfo("AntiAliasing"));
        }
        if(lAAValue > 1 && lAAValue <= 8)
          iJDFProcess.setAntiAliasing(lAAValue);
        else
          throw new ImagingException("Imaging.InvalidAntiAliasingValue", smartNameInfo("AntiAliasing"));
      }
      else
        iJDFProcess.setImageSampling(IE_TJDFHandler.sImageResampleModeResampleAuto);
    }
    
    // Output is stored in a temporary location
    Vector<BG_TURL> lOutPutFolder= new Vector();
    // TIFFs go to a temporary folder; the final CIP3 output folder is set separately on the core
    // ticket.
    String lTempFolder = ImagingUtils.getAutomationEngineTempFolder("Imaging/Cip");
    lOutPutFolder.add(BG_TURL.FromString2("file:"+lTempFolder));
    iJDFProcess.setOutputFolder(lOutPutFolder);
  }


  /**
   * Create an UTF8 compatible string
   * Illegal file name characters are replaced by _ and the result is URL encoded.
   * If encoding fails, the last part of the URL form of the string is used.
   * @throws Exception 
   */
  private static String createUTF8CompatibleString(String aString) throws Exception
  {
    // Each of \ / : " * ? < > | becomes an underscore, e.g. Job:1/A becomes Job_1_A.
    aString = aString.replaceAll("[\\\\/:\"*?<>|]", "_");

    String lReturnString = "";
    try
    {
      // URLEncoder turns spaces into plus signs and encodes a literal plus as %2B, so this
      // replacement only affects spaces: My Job becomes My%20Job, and non-ASCII characters become
      // percent escapes.
      lReturnString = URLEncoder.encode(aString, "UTF-8").replaceAll("\\+", "%20");
    }
    catch (Exception e) {
      // Fallback that keeps the last slash-separated segment of the BG_TURL string form.
      String tagNocrap[] = new BG_TURL(aString).toString().split("/");
      lReturnString = tagNocrap[tagNocrap.length - 1];
    }
    return lReturnString;
  }

  /**
   * Function to add FileName to Vector of FileNames, based on <NumberofSheet> and CIP3FileName Template
   * 
   * @param aSheetSide Name of Sheet Side, can be empty(don't set), Front, Back, Alternate
   * @param aPlateIndex Index of sheet side (0, 1, 2, ...)
   * @param aPageNumber Number of the page where Sheet side is added
   * @param aSink Sink name of the channel
   * @param aInk Ink name of the channel
   * @param aInkName Ink name of the channel
   * @param aNInk Ink number of the channel
   */
  private void addCIP3FileName(String aSheetSide, int aPlateIndex, int aPageNumber, String aSink, String aInk, String aInkName, int aNInk) throws Exception
  {
    // Overwrites every smartname declared in prepareSNTemplate before resolving, so nothing from a
    // previous call leaks into this name. An aNInk of -1 leaves the ink number empty, and an
    // aPlateIndex of -1 leaves the sheet smartnames empty.
    BG_TURL lPresolve = null;
    
    // Set channel specific smartnames
    if (aNInk == -1) //No color
      iSNTemplate.SetValue("nink","");
    else
      iSNTemplate.SetValue("nink",String.valueOf(aNInk));
    iSNTemplate.SetValue("sink",aSink);
    iSNTemplate.SetValue("ink",aInk);
    iSNTemplate.SetValue("inkname",aInkName);
    iSNTemplate.SetValue("page",String.valueOf(aPageNumber));

    // Set sheet side smartnames
    iSNTemplate.SetValue(sSmartnameSheetSide, aSheetSide);
    
    // Set sheet specific smartnames
    if(aPlateIndex != -1){
      // Example: aPlateIndex 2 gives index 2, number 3 and Sheet_3.
      iSNTemplate.SetValue(sSmartnameSheetIndex, String.valueOf(aPlateIndex)); // index ["0", "1", "2", ...]
      iSNTemplate.SetValue(sSmartnameSheetNumber, String.valueOf(aPlateIndex + 1)); // number ["1", "2", "3", ...]
      iSNTemplate.SetValue(sSmartnameSheetName, "Sheet_" + String.valueOf(aPlateIndex+1)); // name ["Sheet_1", "Sheet_2", "Sheet_3", ...]
    }
    else{
      // No sheet context, so all three sheet smartnames resolve to empty text.
      iSNTemplate.SetValue(sSmartnameSheetIndex, ""); // index ["0", "1", "2", ...]
      iSNTemplate.SetValue(sSmartnameSheetNumber, ""); // number ["1", "2", "3", ...]
      iSNTemplate.SetValue(sSmartnameSheetName, ""); // name ["Sheet_1", "Sheet_2", "Sheet_3", ...]
    }

    // Set date smartnames
    setSNTemplateDate();

    // Resolve filename
    String lFileName = (String)iTicketParams.get("CIP3FileName");
    // The raw CIP3FileName template is resolved against the values just set; an empty result
    // aborts the ticket.
    String lResolvedName = iSNTemplate.Resolve(lFileName);
    if (StringUtils.isEmpty(lResolvedName))
      throw new ImagingException("Imaging.OutputFileNameMustBeDefined");
    // The encoded name becomes the base name; .ppf is added only when checking the output folder.
    lFileName = createUTF8CompatibleString(lResolvedName);
    
   // Load the output CIP3 file name for warning
    while(true){
      // Check file names which are already generated
      if(iOutputCIP3FileNames.contains(lFileName))
      {
        // A name already used in this ticket is rebuilt from the resolved name plus _ and the
        // counter, then checked again. E.g. Plate becomes Plate_1, and Plate_2 if that is taken
        // too.
        lFileName = createUTF8CompatibleString(lResolvedName + "_" + iUniqueFileCounter);
        iUniqueFileCounter++;
      }
      else
      {
        // Check existing the file name
        String loutputfile = iOutputDir + lFileName + ".ppf";
        BG_TURL loutputfileURl = new BG_TURL(loutputfile);
        File lFile = new File(loutputfileURl.ToURI());
        if (lFile.exists())
        {
          if(iOverwritePolicy.equalsIgnoreCase(IE_TJDFHandler.sError))
            throw new ImagingException("Imaging.kOverwritingExistingFileNotAllowed",loutputfileURl.LocalName());
          else if (iOverwritePolicy.equalsIgnoreCase(IE_TJDFHandler.sExtend))
            lFileName = generateUniqueFileName(lFileName);
        }
        // Extend may return a name already in the list. In that case the loop runs again through
        // the duplicate branch; otherwise the name is recorded and the loop ends.
        if(!iOutputCIP3FileNames.contains(lFileName))
        {
          iOutputCIP3FileNames.add(lFileName);
          break;
        }
      }
    }
  }
  
  /**
   * Appends the JDF process extension to the name and tries that first, then the same with _ plus
   * the counter, until no such .ppf exists. E.g. for name P and extension E it tries PE, then
   * PE_n. It returns the name without .ppf, and the shared counter can skip numbers used earlier
   * in the ticket.
   */
  private String generateUniqueFileName(String aFileName) throws Exception{
    String lCIPFileName = aFileName;
    String lExtension = iJDFProcess.getExtension();
    String lExtendNumber = "";
    boolean llicenseOK = true;
    int lCount = 0;
    do
    {
      lCIPFileName = aFileName + lExtension + lExtendNumber ; 
      String loutputfile = iOutputDir + aFileName + lExtension + lExtendNumber + ".ppf";
      BG_TURL loutputfileURl = new BG_TURL(loutputfile);
      // llicenseOK is true when the candidate file does not exist, which ends the loop.
      llicenseOK = !new File(loutputfileURl.ToURI()).exists();
      if(llicenseOK == false)
      {
        lExtendNumber = "_" + iUniqueFileCounter ;
        iUniqueFileCounter++;
      }
    }while(llicenseOK == false);

    return lCIPFileName;
  }

  /**
   * Function to add Sheet name to Vector of Sheet name, based on aPlateIndex and CIP3SheetNameTemplate parameter
   * 
   * @param aSheetSide Name of Sheet Side, can be empty(don't set), Front, Back, Alternate
   * @param aPageNumber Number of the page where Sheet side is added
   */
  private void addCIP3SheetName(String aSheetSide, int aPageNumber) throws Exception
  {
    // Set sheet side smartnames
    iSNTemplate.SetValue("page", String.valueOf(aPageNumber));
    // The sheet index comes from the number of names already stored, so the n-th name from zero
    // sees index n, number n+1 and Sheet_ plus n+1, whatever the page number. Channel smartnames
    // are not reset here and keep the last values addCIP3FileName set.
    iSNTemplate.SetValue(sSmartnameSheetSide, aSheetSide);

    // Set sheet specific smartnames 
    iSNTemplate.SetValue(sSmartnameSheetIndex, String.valueOf(iCIP3SheetNames.size())); // index ["0", "1", "2", ...]
    iSNTemplate.SetValue(sSmartnameSheetNumber, String.valueOf(iCIP3SheetNames.size() + 1)); // number ["1", "2", "3", ...]
    iSNTemplate.SetValue(sSmartnameSheetName, "Sheet_" + String.valueOf(iCIP3SheetNames.size()+1)); // name ["Sheet_1", "Sheet_2", "Sheet_3", ...]

    // Set date smartnames
    setSNTemplateDate();

    // Resolve sheet name
    String lSheetName = resolve("CIP3SheetNameTemplate");
    // An empty name or a name equal to an earlier one in this ticket aborts the ticket.
    if (StringUtils.isEmpty(lSheetName))
      throw new ImagingException("Imaging.SheetNameMustBeDefined");

    // Check for duplicate sheet names
    if (iCIP3SheetNames.contains(lSheetName))
      throw new ImagingException("CIP3.MultipleSheetNamesWithSameName");

    // Reached only for a new non-empty name, so the size grows by exactly one per call.
    iCIP3SheetNames.add(lSheetName);
  }

  /**
  * Configuration of CIP3 smartnames template
  */
  private void prepareSNTemplate(){
    // Channel information
    iSNTemplate.Define("ink", T_TName.sName, T_TName.sName);
    // Declares every smartname the CIP3 name templates may use; it runs at the start of each core
    // ticket, before any value is set.
    iSNTemplate.Define("inkname",  T_TName.sName, T_TName.sName);
    iSNTemplate.Define("nink",  T_TName.sName, T_TName.sName);
    iSNTemplate.Define("sink",  T_TName.sName, T_TName.sName);
    // Page information
    iSNTemplate.Define("page",  T_TName.sName, T_TName.sName);
    // Date related topics
    iSNTemplate.Define("ripdate", T_TName.sName, T_TName.sName);
    iSNTemplate.Define("riptime", T_TName.sName, T_TName.sName);
    // Plate sheets related topics
    iSNTemplate.Define(sSmartnameSheetIndex, T_TName.sName, T_TName.sName); // starting from 0 for, 0, 1, 2, ...
    iSNTemplate.Define(sSmartnameSheetName, T_TName.sName, T_TName.sName); // starting from 1 in prefix, Sheet_1, Sheet_2, ...
    iSNTemplate.Define(sSmartnameSheetNumber, T_TName.sName, T_TName.sName); // starting from 1, 1, 2, 3, ...
    iSNTemplate.Define(sSmartnameSheetSide, T_TName.sName, T_TName.sName); // front, back...
  }

  private void setSNTemplateDate() throws Exception
  {
    // Date and time come from one timestamp so both refer to the same instant; each name
    // resolution takes a fresh timestamp.
    Date ts = new Date(System.currentTimeMillis());

    // set rip date
    String sDate = new SimpleDateFormat("yyyyMMdd").format(ts);
    String sTime = new SimpleDateFormat("hhmmss").format(ts);
    iSNTemplate.SetValue("ripdate",sDate);
    iSNTemplate.SetValue("riptime",sTime);
  }
  
  /**
   * Fills the core ticket's base name, user, task name and CIP3 parameter table, and sets
   * iOutputDir and iOverwritePolicy for addCIP3FileName. Encoding, compression and overwrite
   * policy are stored and logged before validation, so an invalid value is logged and then aborts
   * the ticket.
   */
  private void setBasicCIP3CoreTicketParams(AT_TTicket aTicket, Hashtable<String, Object> aTicketParams) throws Exception{
    //Resolve output file name for CIP3 core task
    String lFileName = resolve("CIP3FileName");
    if (StringUtils.isEmpty(lFileName))
      throw new ImagingException("Imaging.OutputFileNameMustBeDefined");
    // The resolved CIP3FileName becomes the ticket's base name; per-file names are resolved
    // separately in addCIP3FileName.
    aTicket.SetOutputBaseName(lFileName);
    aTicket.SetUserName(iImagingTicket.UserName());

    // CIP3 core task parameters
    aTicket.SetTaskName("CIP3CoreTask");

    // CIP3 Encoding
    String lCIP3Encoding = resolve("CIP3Encoding");
    aTicketParams.put("CIP3Encoding", lCIP3Encoding);
    addLogging(Category_Output, String.format("%-30s: %S", "CIP3 Encoding", lCIP3Encoding+"\n"));
    // Only Binary, ASCII and ASCII85 are accepted, in any letter case. An unresolved value makes
    // equalsIgnoreCase throw, which Execute's generic handler reports.
    boolean lValidCIP3Encoding = lCIP3Encoding.equalsIgnoreCase("Binary") 
    || lCIP3Encoding.equalsIgnoreCase("ASCII") 
    || lCIP3Encoding.equalsIgnoreCase("ASCII85");

    if(lValidCIP3Encoding == false)
      throw new ImagingException("Imaging.InvalidCIP3Parameter", lCIP3Encoding);

    // CIP3 Compression
    String lCIP3Compression = resolve("CIP3Compression");
    aTicketParams.put("CIP3Compression", lCIP3Compression);
    addLogging(Category_Output, String.format("%-30s: %S", "CIP3 Compression", lCIP3Compression+"\n"));
    // Uncompressed or PackBits, compared ignoring case.
    boolean lValidCIP3Compression = lCIP3Compression.equalsIgnoreCase("Uncompressed") 
    || lCIP3Compression.equalsIgnoreCase("PackBits");

    if(lValidCIP3Compression == false)
      throw new ImagingException("Imaging.InvalidCIP3Parameter", lCIP3Compression);

    // OutputPath is converted to a folder string, and a slash is added when missing so names can
    // be appended directly, e.g. out becomes out/.
    iOutputDir = convertOutputFolder(iTicketParams.get("OutputPath")).toString();
    if( StringUtils.isEmpty( iOutputDir ) )
      throw new ImagingException("Imaging.InvalidCIP3Parameter", "OutputFolder");
    if(iOutputDir.charAt(iOutputDir.length() - 1) != '/')
      iOutputDir = iOutputDir + '/';
    aTicket.SetOutputDir(iOutputDir);
    addLogging(Category_Output, String.format("%-30s: %S", "Output Folder", iOutputDir+"\n"));
    
    // CIP3 job name
    String lCIP3JobName = resolve("CIP3JobNameTemplate");
    if (StringUtils.isEmpty(lCIP3JobName))
      throw new ImagingException("Imaging.JobNameMustBeDefined");
    addLogging(Category_ProductionData, String.format("%-30s: %S", "Job Name Template", lCIP3JobName+"\n"));
    aTicketParams.put("CIP3JobName", lCIP3JobName);
    
    // Admin section
    Hashtable<String, Object> lParams = new Hashtable<String, Object>();
    // String admin values are stored already wrapped in parentheses, while paper weight and
    // thickness are stored as numbers.
    lParams.put("CIP3AdmSoftware", "(Sample Workflow Server)");
    lParams.put("CIP3AdmCopyright", "(Sample Vendor)");
    // Uses the English-locale timestamp from getCIP3DateString.
    lParams.put("CIP3AdmCreationTime", "(" + getCIP3DateString() + ")");

    // CIP3 job code
    String lCIP3JobCode = resolve("CIP3JobCodeTemplate");
    // The job code is optional; an empty result leaves out CIP3AdmJobCode.
    if (!StringUtils.isEmpty(lCIP3JobCode)){
      addLogging(Category_ProductionData, String.format("%-30s: %S", "Job Code Template", lCIP3JobCode+"\n"));
      lParams.put("CIP3AdmJobCode", "(" + lCIP3JobCode + ")");
    }
    
    //+ Paper weight
    String lPaperWeight = resolve("CIP3PaperWeight");
    // Optional, but a given weight must parse as a number of zero or more: 80 stores 80.0, -5
    // throws NegativePaperWeight and abc throws InvalidPaperWeight.
    if (!StringUtils.isEmpty(lPaperWeight)){
      Double lPaperWeightValue = 0.0;
      try
      {
        lPaperWeightValue = Double.parseDouble(lPaperWeight);
      }
      catch(Exception e)
      {
        throw new ImagingException("Imaging.InvalidPaperWeight", smartNameInfo("CIP3PaperWeight"));
      }
      if(lPaperWeightValue < 0)
      {
        throw new ImagingException("Imaging.NegativePaperWeight");
      }
      addLogging(Category_ProductionData, String.format("%-30s: %S", "Paper Weight", lPaperWeight+"\n"));
      lParams.put("CIP3AdmPaperGrammage", lPaperWeightValue);
    }

    //+ Paper thickness
    String lPaperThickness = resolve("CIP3PaperThickness");
    if(!StringUtils.isEmpty(lPaperThickness)){
      Double lPaperThicknessValue = 0.0;
      try
      {
        lPaperThicknessValue = Double.parseDouble(lPaperThickness);
      }
      catch(Exception e)
      {
        throw new ImagingException("Imaging.InvalidPaperThickness", smartNameInfo("CIP3PaperThickness"));
      }
      if(lPaperThicknessValue < 0)
      {
        throw new ImagingException("Imaging.NegativePaperThickness");
      }
      // Thickness is stored as a map of the value with a fixed mm unit, e.g. 0.1 becomes value
      // 0.1, units mm.
      HashMap<String, Object> lThicknessHashValue = new HashMap<String, Object>();
      lThicknessHashValue.put("value", lPaperThicknessValue);
      lThicknessHashValue.put("units", "mm");
      addLogging(Category_ProductionData, String.format("%-30s: %S", "Paper Thickness", lPaperThickness+"\n"));
      lParams.put("CIP3AdmPaperThickness", lThicknessHashValue);
    }

    //+ Paper type
    String lPaperType = resolve("CIP3PaperType");
    if(!StringUtils.isEmpty(lPaperType)){
      addLogging(Category_ProductionData, String.format("%-30s: %S", "Paper Type", lPaperType+"\n"));
      lParams.put("CIP3AdmPaperGrade", "(" + lPaperType + ")");
    }

    // Sizes and offsets of file, plate, press and paper
    setSizesAndOffsetsOptionalParams(lParams);  
       
    // At this point lParams also holds any size and offset entries added just above.
    aTicketParams.put("CIP3Params", lParams);

    // CIP3 overwrite policy
    iOverwritePolicy = resolve("Overwrite");
    aTicketParams.put("CIP3OverwritePolicy", iOverwritePolicy);
    addLogging(Category_Output, String.format("%-30s: %S", "Overwrite Policy", iOverwritePolicy+"\n"));
    // Extend, Error and Overwrite are accepted. addCIP3FileName acts only on Error and Extend, and
    // Overwrite keeps existing names.
    boolean lValidOverwritePolicy = iOverwritePolicy.equalsIgnoreCase(IE_TJDFHandler.sExtend) 
    || iOverwritePolicy.equalsIgnoreCase(IE_TJDFHandler.sError)
    || iOverwritePolicy.equalsIgnoreCase(IE_TJDFHandler.sOverwrite);
    if(lValidOverwritePolicy == false)
      throw new ImagingException("Imaging.InvalidCIP3Parameter", iOverwritePolicy);
  }

  /**
   * Create core CIP3 ticket
   * @return CIP3 core ticket
   */
  private AT_TTicket createCIP3CoreTicket() throws Exception
  {
    // Per-ticket state is reset here: the counter now, the template definitions next and the name
    // vectors below. Each input in Execute therefore starts numbering and duplicate checks afresh.
    iUniqueFileCounter = 1; // Reset unique file counter
    prepareSNTemplate(); // smartnames configuration of CIP3 template

    AT_TTicket lCoreTicket = new AT_TTicket();
    Hashtable<String, Object> lCoreTicketParams = new Hashtable<String, Object>();

    // Must come before any file name is generated, since it sets iOutputDir and iOverwritePolicy.
    setBasicCIP3CoreTicketParams(lCoreTicket, lCoreTicketParams);

    // CIP3 File assembly
    String lCIP3Assembly = resolve("CIP3Assembly");
    addLogging(Category_Output, String.format("%-30s: %S", "CIP3 File Assembly", lCIP3Assembly+"\n"));
    // The four assembly modes are compared ignoring case; anything else aborts the ticket.
    boolean lValidAssembly = lCIP3Assembly.equalsIgnoreCase("FilePerSeparation") 
    || lCIP3Assembly.equalsIgnoreCase("FilePerSurface") 
    || lCIP3Assembly.equalsIgnoreCase("FilePerSheet") 
    || lCIP3Assembly.equalsIgnoreCase("FilePerJob");

    if(lValidAssembly == false)
      throw new ImagingException("Imaging.InvalidCIP3Parameter", lCIP3Assembly);
    
    // CIP3 Side Control
    String lCIP3SideControl = resolve("CIP3SideControl");
    addLogging(Category_Output, String.format("%-30s: %S", "CIP3 Side Control", lCIP3SideControl+"\n"));
    // Front, Back or Alternate, compared ignoring case.
    boolean lValidSideControl = lCIP3SideControl.equalsIgnoreCase(sFront) 
    || lCIP3SideControl.equalsIgnoreCase(sBack)
    || lCIP3SideControl.equalsIgnoreCase(sAlternate);

    if(lValidSideControl == false)
      throw new ImagingException("Imaging.InvalidCIP3Parameter", lCIP3SideControl);

    // Plate sheets generation

    // Prepare sheets vector
    Vector<HashtableVector> lSheets = new Vector<HashtableVector>();
    
    // Load the CIP3 sheet names for warning
    iCIP3SheetNames = new Vector<String>();

    // Load the output ciP3 file name for warning
    iOutputCIP3FileNames = new Vector<String>();

    // Get the output TIFF runlist
    JDFRunList lOutputTIFFRunList = iJDFProcess.getOutputRunList() ;
    if (lOutputTIFFRunList == null)
      throw new Exception("Error: TIFF output runlist is not defined");

    // The Directory attribute is prefixed to each separation's file spec URL to form the full file
    // URL.
    String lRootDirectory = lOutputTIFFRunList.getAttribute("Directory");

    // Cycle through the pages
    KElement[] lPageRunLists = lOutputTIFFRunList.getChildElementArray() ;
    if (lPageRunLists == null)
      throw new Exception("Error: no pages in TIFF output runlist");
    
   
    // With Front or Back side control, FilePerSurface is handled as FilePerSheet with one plate
    // per surface: every page forms its own sheet and gets a file name carrying its side. Only
    // Alternate keeps FilePerSurface.
    boolean lOnePlatePerSurface = false;
    if (lCIP3Assembly.equalsIgnoreCase(sFilePerSurface) && !lCIP3SideControl.equalsIgnoreCase(sAlternate)){
      // ONE PLATE PER SEPARATED SURFACE
      lCIP3Assembly = sFilePerSheet;
      lOnePlatePerSurface = true;
    }
    
    // The core task receives the possibly rewritten mode.
    lCoreTicketParams.put("FileAssembly", lCIP3Assembly);

    int lSheetCounter = 0;
    
    HashtableVector lFilesInCurrentSheet = new HashtableVector();

    // Each page adds its separations to the current sheet and then decides whether that sheet is
    // complete.
    for (int i = 0; i < lPageRunLists.length; i++)
    {
      JDFRunList lCurrentPageRunList = (JDFRunList) lPageRunLists[i];

      // Cycle through the separations
      KElement[]  lSeparationRunLists = lCurrentPageRunList.getChildElementArray() ;
      if (lSeparationRunLists == null)
        throw new Exception("Error: no separations in TIFF output runlist");
      
      // With Alternate, pages counted from zero alternate Front and Back, e.g. pages 0, 1, 2 give
      // Front, Back, Front; otherwise every page takes the configured side.
      String lSheetSide = sFront; // Default value
      
      if (lCIP3SideControl.equalsIgnoreCase(sAlternate))
        lSheetSide = lSheetCounter%2 != 0 ? sBack : sFront;
      else
        lSheetSide = lCIP3SideControl;

      lSheetCounter++;

      for (int j = 0; j < lSeparationRunLists.length; j++)
      {        
        JDFRunList lSeparationRunList = (JDFRunList) lSeparationRunLists[j];
        
        // Retrieving the RunList elements for the current channel
        String lSeparationNumber = lSeparationRunList.getAttribute("Separation");
        // Each separation entry holds its separation name, side and full file URL; all separations
        // of a page go into the current sheet list.
        JDFFileSpec lLayoutElement = lSeparationRunList.getLayoutElement().getFileSpec();

        Hashtable<String, Object> lSeparation = new Hashtable<String, Object>();
        lSeparation.put("SeparationName", lSeparationNumber);
        lSeparation.put("Side", lSheetSide);
        lSeparation.put("FileURL", new BG_TURL(lRootDirectory + lLayoutElement.getURL()));
        lFilesInCurrentSheet.add(lSeparation); //Add current file to sheet files vector

        //Add file name each time
        if (lCIP3Assembly.equalsIgnoreCase(sFilePerSeparation))
        {
          // FilePerSeparation names one file per separation using ink info entries 1 to 3 and the
          // ink number. The sheet index passed is the count of completed sheets, which is the
          // index the current sheet will receive.
          String[] lInkInfo = iJDFProcess.getInkInfo(lSeparationNumber);
          String lInk = lInkInfo[1];
          String lSink = lInkInfo[2];
          String lInkName = lInkInfo[3];
          int lNInk = iJDFProcess.getInkNumberForInk(lSeparationNumber);
          
          addCIP3FileName( lSheetSide, lSheets.size(), i + 1 , lSink, lInk, lInkName, lNInk);
        }
      }
      
      // With Alternate, a sheet is complete after a Back page or after a final Front page with no
      // partner, e.g. 3 pages give sheets Front+Back and Front. Otherwise every page completes a
      // sheet.
      boolean lIsSheetComplete = true;
      
      if(lCIP3SideControl.equalsIgnoreCase(sAlternate))
        lIsSheetComplete = (lSheetSide == sFront && i != (lPageRunLists.length - 1)) ? false : true;
      
      if(lIsSheetComplete)
      {
        // The finished sheet is stored and a new list started; lSheets.size() - 1 is then that
        // sheet's index.
        lSheets.add(lFilesInCurrentSheet);
        lFilesInCurrentSheet = new HashtableVector();
        
        //Add file name each time
        if (lCIP3Assembly.equalsIgnoreCase(sFilePerSheet))
        {
          // FilePerSheet gives one file and one sheet name per sheet; the side smartname is filled
          // only when the mode came from FilePerSurface.
          if(lOnePlatePerSurface)
            addCIP3FileName( lSheetSide, lSheets.size() - 1, i + 1, "", "", "", -1);
          else
            addCIP3FileName( "", lSheets.size() - 1, i + 1, "", "", "", -1);
          
          addCIP3SheetName( "", i + 1);
        }
        else if (lCIP3Assembly.equalsIgnoreCase(sFilePerJob))
        {
          // FilePerJob adds a sheet name per sheet here and one file name after the loop.
          addCIP3SheetName( "", i + 1);
        }
        else if(lCIP3Assembly.equalsIgnoreCase(sFilePerSurface))
        {
          // FilePerSurface, which remains only with Alternate, gives each sheet two files and two
          // sheet names, Front then Back, even when the sheet holds only a Front page.
          addCIP3FileName( "Front", lSheets.size() - 1, i + 1, "", "", "", -1);
          addCIP3FileName( "Back", lSheets.size() - 1, i + 1, "", "", "", -1);
          addCIP3SheetName( "Front", i + 1);
          addCIP3SheetName( "Back", i + 1);
        }
      }
    }
    
    // FilePerSeparation ends with a single sheet name for the whole job, while its file names were
    // added per separation in the loop.
    if (lCIP3Assembly.equalsIgnoreCase(sFilePerSeparation))
      addCIP3SheetName( "", 1);
    
    // FilePerJob gets one file name, with the last sheet's index and page 1.
    if (lCIP3Assembly.equalsIgnoreCase(sFilePerJob))
      addCIP3FileName( "", lSheets.size() - 1, 1, "", "", "", -1);
    
    // Sheets is a vector of sheet lists, each holding separation tables with SeparationName, Side
    // and FileURL.
    lCoreTicketParams.put("Sheets", lSheets);

    // Output CIP3 File Names
    if (iOutputCIP3FileNames.size() == 0)
      throw new ImagingException("CIP3.OutputFileNamesNoDefined");
    // Reached only when at least one file name exists; the next check also needs a sheet name. An
    // input with no pages fails one of these two checks in every assembly mode.
    lCoreTicketParams.put("OutputCIP3Files", iOutputCIP3FileNames);

    // CIP3 Sheetnames
    if (iCIP3SheetNames.size() == 0)
      throw new ImagingException("CIP3.SheetNamesNotDefined");
    lCoreTicketParams.put("CIP3SheetNames", iCIP3SheetNames);
    
    //Add Sheetnames to logging
    String lCIP3sheenamesLogging = "";
    // Joins the sheet names with a comma and space for the log, e.g. A, B, C.
    for(int j = 0; j<iCIP3SheetNames.size();j++)
    {
      lCIP3sheenamesLogging = lCIP3sheenamesLogging + iCIP3SheetNames.get(j);
      if(j+1<iCIP3SheetNames.size())
        lCIP3sheenamesLogging = lCIP3sheenamesLogging+", ";
    }
    addLogging(Category_ProductionData, String.format("%-30s: %S", "Sheet Names", lCIP3sheenamesLogging+"\n"));

    // Set CIP3 core ticket parameters
    lCoreTicket.SetParameters(lCoreTicketParams);
      
    return lCoreTicket;
  }

  /**
   * Reports cip3 as this task's file type to the inherited license check.
   */
  @Override
  protected String getFileTypeForLicenseChecking()
  {
    return "cip3";
  }

  //CIP3 date string is always in English locale form.
  private static String getCIP3DateString()
  {
    SimpleDateFormat sdf = null;
    // The fixed English locale keeps day and month names independent of the server locale; HH
    // gives a 24-hour clock.
    sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.ENGLISH);
    return sdf.format(new Date());
  }
  
  void setSizesAndOffsetsOptionalParams(Hashtable<String, Object> aParams) throws Exception
  {
	  
	// With more than one input, no size or offset entries are written, since sizes are read from
	// the first input only.
	if(iTicketInputs.size() > 1)
		return;
	  
    String lResult;
    boolean lUsePlateAndPaperFromFile = true; // default value
    
    // Defaults to true when unresolved; any value other than true or false, in any case, is
    // rejected.
    lResult = resolve("UseSizesAndOffsetsFromFile");
    if ( lResult != null)
    {
      addLogging(Category_SizesAndOffsets, String.format("%-30s: %S", "Use plate and paper values from file", lResult+"\n"));
      if(lResult.equalsIgnoreCase("true"))
        lUsePlateAndPaperFromFile = true;
      else if(lResult.equalsIgnoreCase("false"))
        lUsePlateAndPaperFromFile = false;
      else
        throw new ImagingException("Imaging.InvalidUsePlateAndPaperFromFile", lResult);
    }

    Hashtable<String, Object> lSurface = null;
    
    if(lUsePlateAndPaperFromFile)
    {
      // Takes the first surface of the first input. Any failure, including a file with no
      // surfaces, leaves lSurface null, so getSizeAndOffset falls back to ticket values.
      BG_TURL lTicketInputURL = iTicketInputs.elementAt(0);
      try
      {
    	lSurface = (((Vector<Hashtable<String, Object>>)iPMManager.query(
    		      lTicketInputURL, 
    		      new Vector<String>(Arrays.asList(new String[]{"Imp.Surfaces"})))
    		      .get("Imp.Surfaces"))).get(0); 
      }
      catch(Exception ignore){} // Don't worry if the file has no surfaces
    }
    
      /*****************************************************
      Write in the ticket the CIP3 file sizes
      *****************************************************/

    double[] lTransformedJobSize = getTransformedJobSizes();
    // File extent comes from the page size after box, distortion and rotation handling, divided by
    // ten, e.g. 210 and 297 give [21.000000 cm 29.700000 cm].
    if(lTransformedJobSize != null){
      double lHCIP3 = (lTransformedJobSize[0] / 10.0);
      double lVCIP3 = (lTransformedJobSize[1] / 10.0);

      addLogging(Category_SizesAndOffsets, String.format("%-30s: %S", "CIP3 file size", lHCIP3+" X "+lVCIP3+" cm \n"));
      aParams.put("CIP3AdmPSExtent", String.format(Locale.ENGLISH, "[%f cm %f cm]", lHCIP3, lVCIP3));
    }
    
    /*****************************************************
    Write in the ticket the plate (output cip3) size
    *****************************************************/
    
    double lPlateHorSize   = 0.0;
    double lPlateVertSize  = 0.0;
    double lPlateHorOffset = 0.0;
    double lPlateVertOffset = 0.0;
  
    // Plate values come from the surface PlateSize and PlateOrg entries when file values are used,
    // otherwise from the CIP3Plate ticket parameters.
    double[] lPressSizeAndOffset = getSizeAndOffset(aParams, lUsePlateAndPaperFromFile, lSurface, "UseCustomCIP3PlateSizesAndOffsets", 
    		                                        "CIP3PlateWidth", "CIP3PlateHeight", "CIP3PlateHOffset", "CIP3PlateVOffset",
    		                                        "PlateSizeX", "PlateSizeY", "PlateOrgX", "PlateOrgY");
    
    // Initialization of cip3 Size / offset
    if(lPressSizeAndOffset != null){
      lPlateHorSize   = (lPressSizeAndOffset[0] / 10.0);
      lPlateVertSize  = (lPressSizeAndOffset[1] / 10.0);
      lPlateHorOffset = (lPressSizeAndOffset[2] / 10.0); 
      lPlateVertOffset = (lPressSizeAndOffset[3] / 10.0);
  
      addLogging(Category_SizesAndOffsets, String.format("%-30s: %S", "CIP3 plate size", lPlateHorSize+" X "+lPlateVertSize+" cm \n"));
      aParams.put("CIP3AdmPlateExtent",  String.format(Locale.ENGLISH, "[%f cm %f cm]", lPlateHorSize, lPlateVertSize));
      
      double lPlateHorOffsetLog = 0.0;
      double lPlateVertOffsetLog = 0.0;
      String lPlateTrf;
      // With file values the plate transform has zero offset and the logged offset stays 0; with
      // ticket values the offsets fill the last two matrix entries.
      if(lUsePlateAndPaperFromFile)
        lPlateTrf = "[1.000000 0.000000 0.000000 1.000000 0 cm 0 cm]";
      else{
        lPlateTrf = String.format(Locale.ENGLISH, "[1.000000 0.000000 0.000000 1.000000 %f cm %f cm]", lPlateHorOffset, lPlateVertOffset);
        lPlateHorOffsetLog = lPlateHorOffset;
        lPlateVertOffsetLog = lPlateVertOffset;
      }
      
      addLogging(Category_SizesAndOffsets, String.format("%-30s: %S","CIP3 plate offset"," H: " + lPlateHorOffsetLog + " V: " + lPlateVertOffsetLog + " cm \n"));
      aParams.put("CIP3AdmPlateTrf", lPlateTrf);
    }
     
    /*****************************************************
     Write in the ticket the press size
    *****************************************************/
    double[] lPressSize = getSizeAndOffset(aParams, false, lSurface, "UseCustomCIP3PressSizesAndOffsets", 
                                            "CIP3PressWidth", "CIP3PressHeight", "CIP3PressHOffset", "CIP3PressVOffset",
                                            "", "", "", "");
    
    if(lPressSize != null)
    {
      double lPressHorSize   = (lPressSize[0] / 10.0);
      double lPressVertSize  = (lPressSize[1] / 10.0);
      double lPressHorOffset = (lPressSize[2] / 10.0); 
      double lPressVertOffset = (lPressSize[3] / 10.0);
  
      addLogging(Category_SizesAndOffsets, String.format("%-30s: %S", "CIP3 press size", lPressHorSize+" X "+lPressVertSize+" cm \n"));
      aParams.put("CIP3AdmPressExtent",  String.format(Locale.ENGLISH, "[%f cm %f cm]", lPressHorSize, lPressVertSize));
      
      addLogging(Category_SizesAndOffsets, String.format("%-30s: %S","CIP3 press offset", " H: "+lPressHorOffset+" V: "+lPressVertOffset+" cm \n"));
      aParams.put("CIP3AdmPressTrf", String.format(Locale.ENGLISH, "[1.000000 0.000000 0.000000 1.000000 %f cm %f cm]", lPressHorOffset, lPressVertOffset));
    }

    /*****************************************************
        Write in the ticket the paper size
     *****************************************************/
    double lPaperHorSize   = 0.0;
    double lPaperVertSize  = 0.0;
    double lPaperHorOffset = 0.0;
    double lPaperVertOffset = 0.0;
    
    double[] lPaperSize = getSizeAndOffset(aParams, lUsePlateAndPaperFromFile, lSurface, "UseCustomCIP3PaperSizesAndOffsets", 
                                           "CIP3PaperWidth", "CIP3PaperHeight", "CIP3PaperHOffset", "CIP3PaperVOffset",
                                           "SheetSizeX", "SheetSizeY", "SheetOrgX", "SheetOrgY");
      
    if(lPaperSize != null){
        lPaperHorSize   = (lPaperSize[0] /10.0);
        lPaperVertSize  = (lPaperSize[1] /10.0);
        lPaperHorOffset = (lPaperSize[2] /10.0); 
        lPaperVertOffset = (lPaperSize[3] /10.0);

        addLogging(Category_SizesAndOffsets, String.format("%-30s: %S","CIP3 paper size"," H: "+lPaperHorSize+" V: "+lPaperVertSize+" cm \n"));
        aParams.put("CIP3AdmPaperExtent", String.format(Locale.ENGLISH, "[%f cm %f cm]", lPaperHorSize, lPaperVertSize));

        double lPaperHOffset = 0.0;
        double lPaperVOffset = 0.0;
        
        if (lUsePlateAndPaperFromFile)
        {
          // A paper offset relative to the plate needs plate values.
          if (lPressSizeAndOffset == null) // plate size not defined, no offset possible
            throw new ImagingException("Imaging.OutputCIPPlateSizesMustBeDefined");

          // Makes the paper offset relative to the plate. Horizontal is plate offset minus paper
          // offset; vertical is paper height plus paper offset minus plate offset minus plate
          // height. E.g. plate 100 x 80 at 0,0 and paper 90 x 70 at 5,5 give H -5 and V -5.
          lPaperHOffset = -((lPaperHorOffset) - (lPlateHorOffset));
          lPaperVOffset = -(lPlateVertSize - ((lPaperVertSize + (lPaperVertOffset - lPlateVertOffset))));
        }
        else
        {
          // Ticket values are used as given.
          lPaperHOffset = lPaperHorOffset;
          lPaperVOffset = lPaperVertOffset;
        }
            
        addLogging(Category_SizesAndOffsets, String.format("%-30s: %S","CIP3 paper offset"," H: "+lPaperHOffset+" V: "+lPaperVOffset+" cm \n"));
        aParams.put("CIP3AdmPaperTrf", String.format(Locale.ENGLISH, "[1.000000 0.000000 0.000000 1.000000 %f cm %f cm]", lPaperHOffset, lPaperVOffset));
    }
 }
  
  /*****************************************************
  Gets a array with double values of the datapoint, x, y, HOffset i VOffset
  *****************************************************/
 private double[] getSizeAndOffset(Hashtable<String, Object> aParams, boolean aUsePDFValues, Hashtable<String, Object> aPdfParams, String aCip3Option, 
		 String aCip3HorSizeParam, String aCip3VertSizeParam, String aCip3HorOffsetParam, String aCip3VertOffsetParam, 
		 String aPdfSizeHorSheet, String aPdfSizeVSheet, String aPdfOffsetHorSheet, String aPdfOffsetVSheet) throws Exception {
	 
	// Returns horizontal size, vertical size, horizontal offset and vertical offset in source
	// units, or null when the values are unavailable.
	double lHSize = 0;
	double lVSize = 0;
	double lHOffset = 0;
	double lVOffset = 0;
	boolean lIsOk = false;

	  // Without file values, the ticket parameters are used
	  if(aUsePDFValues && aPdfParams != null && aPdfParams.size() != 0){
		// File mode needs all four surface keys; a missing key returns null rather than falling
		// back to ticket values.
		if ((aPdfParams.get(aPdfSizeHorSheet)) == null)
		  return null;
		lHSize = (Double) aPdfParams.get(aPdfSizeHorSheet);
		if ((aPdfParams.get(aPdfSizeVSheet)) == null)
		  return null;
		lVSize = (Double) aPdfParams.get(aPdfSizeVSheet);
		if ((aPdfParams.get(aPdfOffsetHorSheet)) == null)
		  return null;
		lHOffset = (Double) aPdfParams.get(aPdfOffsetHorSheet);
		if ((aPdfParams.get(aPdfOffsetVSheet)) == null)
		  return null;
		lVOffset = (Double) aPdfParams.get(aPdfOffsetVSheet);
		lIsOk = true;
	  } else {
		// Ticket mode: the aCip3Option flag defaults to true when absent, and when it is false
		// null is returned.
		boolean lCip3OptionIsTrue = true;
		Object lUseEditBoxValues = iTicketParams.get(aCip3Option);
		if(lUseEditBoxValues != null)
		  lCip3OptionIsTrue = (Boolean)lUseEditBoxValues;
		
		if(lCip3OptionIsTrue) // parameter is true
		{
		  String lCIP3PrintSizeX = resolve(aCip3HorSizeParam);
		  String lCIP3PrintSizeY = resolve(aCip3VertSizeParam);
		  // Both sizes must be non-empty, else null is returned, and a non-numeric size throws.
		  // Offsets are optional and stay 0, but a non-numeric offset throws.
		  if(!(StringUtils.isEmpty(lCIP3PrintSizeX) || StringUtils.isEmpty(lCIP3PrintSizeY)))
		  {
		  	try{
		  		lHSize = Double.parseDouble(lCIP3PrintSizeX);
		  		}
		  	catch (Exception e){
		  		throw new ImagingException("Imaging.OutputCIPSizeMustBeDefined");
		  		}
		  	try{
		  		lVSize = Double.parseDouble(lCIP3PrintSizeY);
		  		}
		  	catch (Exception e){
		  		throw new ImagingException("Imaging.OutputCIPSizeMustBeDefined");
		  		}
		  	
			String lCIP3Voffset = resolve(aCip3VertOffsetParam);
			String lCIP3Hoffset = resolve(aCip3HorOffsetParam);

			if(!StringUtils.isEmpty(lCIP3Voffset))
			  try{
		  		lVOffset = Double.parseDouble(lCIP3Voffset);
		  		}
		  	catch (Exception e){
		  		throw new ImagingException("Imaging.OutputCIPOffsetMustBeDefined");
		  		}
			if(!StringUtils.isEmpty(lCIP3Hoffset))
				try{
					lHOffset = Double.parseDouble(lCIP3Hoffset);
			  	   }
			   	catch (Exception e){
			  		throw new ImagingException("Imaging.OutputCIPOffsetMustBeDefined");
			  		}
			
			lIsOk = true;
		  }
		}
	  }
    
	  // Set only when both sizes were found.
	  if(lIsOk)
	  {
        double[] lSizeAndOffset = new double[4];
      
          lSizeAndOffset[0] = lHSize;
          lSizeAndOffset[1] = lVSize;
          lSizeAndOffset[2] = lHOffset;
          lSizeAndOffset[3] = lVOffset;
        
          return lSizeAndOffset;
      }
      else
    	  return null;
  }
  

 
  /**
   * Returns the horizontal and vertical size of the first input's page. It returns null when
   * PageBox is neither Media nor Trim, when a size is missing, or when any step throws, including
   * the distortion and rotation checks.
   */
  public double[] getTransformedJobSizes(){
    BG_TURL lTicketInputURL = iTicketInputs.elementAt(0);
    double[] lSize = null;
    try
      {
        Hashtable lInfo = iPMManager.query( lTicketInputURL, new Vector<String>(Arrays.asList(PM_IServer.sAllRequiredFileInfo)));
        String lPageBox = resolve("PageBox");

        // Trim uses HSize and VSize as they are. Media adds left plus right and top plus bottom
        // margins, e.g. 210 + 3 + 3 = 216.
        if(lPageBox == null || 
           (!lPageBox.equalsIgnoreCase("Media") && 
            !lPageBox.equalsIgnoreCase("Trim")))
          return null;

        double lVSize = 0;
        double lHSize = 0;
        double lTopMargin = 0;
        double lRightMargin = 0;
        double lBottomMargin = 0;
        double lLeftMargin = 0;
        lSize = new double[2];
        try
        {
          lVSize = (Double) lInfo.get("VSize");
          lHSize = (Double) lInfo.get("HSize");
        }
        catch( Exception e )
        {
          return null;
        }

        if(lPageBox.equalsIgnoreCase("Media"))
        {
          try
          {
            lLeftMargin = (Double) lInfo.get("LeftMargin");            
            lRightMargin = (Double) lInfo.get("RightMargin");
            // A missing margin ends the additions at that point; e.g. a missing TopMargin keeps
            // the horizontal sum but adds no vertical margins.
            lHSize += lLeftMargin + lRightMargin;
            lTopMargin = (Double) lInfo.get("TopMargin");
            lBottomMargin = (Double) lInfo.get("BottomMargin");
            lVSize += lTopMargin + lBottomMargin;
          }
          catch( Exception e ){ }
        }

        lSize[0] = lHSize ;
        lSize[1] = lVSize ;
        // Scales and possibly swaps the two sizes in place.
        applyDistortion(lSize);

      }
    catch (Exception e)
      {
        return null;
      }
    
    return lSize;
  }
  
  //Apply distortion when resolving sizes
  private void applyDistortion(double[] pImageSizes) throws Exception
  {
    // Distortions are percentages, so VDistortion 98 scales the height by 0.98. An unresolved
    // value keeps factor 1, and a non-numeric one throws.
    double lVerZoomFactor = 1;
    String lVerDistortion = resolve("VDistortion");
    if(lVerDistortion != null)
    {
      try
      { 
        lVerZoomFactor = (Double.valueOf(lVerDistortion) / 100);
      }
      catch(Exception ignore){throw new ImagingException("Imaging.CannotResolveVerDistortion", lVerDistortion);}
    }
    
    double lHorZoomFactor = 1;
    String lHorDistortion = resolve("HDistortion");
    if(lHorDistortion != null)
    {
      try
      { 
        lHorZoomFactor = (Double.valueOf(lHorDistortion) / 100);
      }
      catch(Exception ignore){throw new ImagingException("Imaging.CannotResolveHorDistortion", lHorDistortion);}
    }

    pImageSizes[0] *= lHorZoomFactor;
    pImageSizes[1] *= lVerZoomFactor;
    
    // Rotate image
    String lRotation = resolve("Rotate");
    // Rotate must be numeric, and a missing value is also reported as InvalidRotationValue. 90 or
    // 270 swaps width and height, e.g. 216 x 303 becomes 303 x 216.
    try
    {
      Double.valueOf(lRotation);
    }
    catch(Exception ignore)
    {
      throw new ImagingException("Imaging.InvalidRotationValue", lRotation);
    }
    
    if(lRotation.equalsIgnoreCase("90") || lRotation.equalsIgnoreCase("270")){
      double lSwapSize = pImageSizes[0];
      pImageSizes[0] = pImageSizes[1];
      pImageSizes[1] = lSwapSize;
    }
  }
}
