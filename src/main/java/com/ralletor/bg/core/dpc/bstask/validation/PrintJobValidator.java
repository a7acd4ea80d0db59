/*
 * Checks a print job's settings map against the press handler's ticket and the device
 * capabilities, and builds a new map of accepted values. validate stores the caller's map in
 * iSettings and checks the ticket ID first. It then loads the ticket's own parameters into
 * iDFESettings and asks the press handler which parameter names the caller may overrule. Each
 * validateX step goes through validateParameter, which takes an overrulable value from iSettings
 * or otherwise reads the ticket value, while resolveAndValidate resolves unresolved names and runs
 * the validator. Step-and-repeat checks derive allowed repeat counts from lengths, margins, gaps
 * and cell sizes, and InputFile lazily queries a file server proxy for page sizes and inks. The
 * press handler, device capabilities provider and input files must be set before validate, and
 * each validate call overwrites iSettings, iDFESettings and iOverrulableParameterNames.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

import com.ralletor.bg.core.dpc.bstask.validation.PrintJobTicketValidator.PrintJobTicketIdentificator;
import com.ralletor.bg.core.dpc.bstask.validation.Resolver.ResolveException;
import com.ralletor.bg.core.dpc.bstask.validation.SubstrateValidator.SubstrateIdentificator;
import com.ralletor.bg.core.dpc.bstask.validation.ValidationException.InvalidParameterException;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IColorStrategy;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IColorStrategy2;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider2;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IFinishingMark;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler2;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler3;
import com.ralletor.bg.core.dpc.dfe_api.DFE_ISnRGrid;
import com.ralletor.bg.core.dpc.dfe_api.DFE_ISnRTemplate;
import com.ralletor.bg.core.dpc.dfe_api.DFE_ISubstrate;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt64;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.dorviza.core.measure.Unit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;

public class PrintJobValidator
{
  static public final String sFromDFETicket = "dfe:FromDFETicket";
  static public final String sFromJDFTicket = "dfe:FromJDFTicket";
  /**
   * The self-closing element form, "<dfe:FromDFETicket/>". validateLILO and validateDieCutInputInk
   * compare a raw setting with this marker to decide whether the value comes from the ticket
   * instead of from the caller.
   */
  static public final String sFromDFETicketSN = "<" + sFromDFETicket + "/>";
  static public final String sFromJDFTicketSN = "<" + sFromJDFTicket + "/>";
  /**
   * Key names used in the settings map given to validate and in the result map. Each entry of the
   * sOneUps collection is a map that may hold sInputFileIndex, sInputFileIndex2 and sDocCopies.
   */
  static public final String sTicketID = "TicketID";
  static public final String sJDFTicket = "JDFTicket";
  static public final String sPrintJobName = "PrintJobName";
  static public final String sWorkflowType = "WorkflowType";
  static public final String sDuplex = "Duplex";
  static public final String sOneUps = "OneUps";
  static public final String sInputFileIndex = "InputFileIndex";
  static public final String sInputFileIndex2 = "InputFileIndex2";
  static public final String sDieCutInputInk = "DieCutInputInk";
  static public final String sDocCopies = "DocCopies";
  static public final String sFrontURL = "FrontURL";
  static public final String sBackURL = "BackURL";
  static public final String sURL = "URL";
  static public final String sFrameName = "FrameName";
  static public final String sFrontPages = "FrontPages";
  static public final String sBackPages = "BackPages";
  static public final String sFrameUsage = "FrameUsage";
  static public final String sLeadIn = "LeadIn";
  static public final String sLeadOut = "LeadOut";
  static public final String sGraphic = "Graphic";
  static public final String sVDP = "VDP";
  static public final String sFrameCopiesEditable = "FrameCopiesEditable";
  static public final String sJobPreviewPath = "JobPreviewPath";

  /**
   * Names reported by isKnownModifiableParameter and getKnownModifiableParameters. The list is
   * returned as it is, not copied, and contains does a linear scan.
   */
  private static Collection<String> sKnownModifiableParameters = Arrays.asList(new String[]{
      "priority", "substrate", "copies", "finishingMarks", "comment",
      "stepAndRepeatActive", "repeatAreaWidthSelection", "repeatAreaWidth",
      "repeatAreaLengthSelection", "repeatAreaLength", "margin1Selection",
      "margin1Value", "margin2Selection", "margin2Value", "margin3Selection",
      "margin3Value", "margin4Selection", "margin4Value", "repeatCellTrimBox",
      "repeatCellOrientation", "repeatHorizontalSelection","repeatHorizontal",
      "repeatVerticalSelection", "repeatVertical", "gapVertical", "gapHorizontal",
      "clippingMaskActive", "widthBleed", "ripVerticalScaling",
      "ripHorizontalScaling", "rotation", "mirror", "inkSet", "useCMS",
      "colorStrategy", "doLeadIn", "numberOfLeadInSheets", "doLeadOut",
      "numberOfLeadOutSheets", "dieCutInputInkBook", "dieCutInputInkName", "dieCutPrintInk",
      "stepAndRepeatTemplateName", "grids", "variableData", "tumble"});

  /**
   * Maps single-letter process ink names to display names. retrieveGuiInkName uses it only when
   * the ink book is "process", for example "M" gives "Magenta". The map is wrapped as unmodifiable
   * once, in the static block.
   */
  private static final Map<String, String> sInkNames;
  static
  {
    HashMap<String, String> inkNames = new HashMap<String, String>();
    inkNames.put( "C", "Cyan" );
    inkNames.put( "M", "Magenta" );
    inkNames.put( "Y", "Yellow" );
    inkNames.put( "K", "Black" );
    sInkNames = Collections.unmodifiableMap(inkNames);
  }


  /**
   * STRICT uses validators that check against device capabilities. RELAXED uses plain type
   * validators. NONE stores resolved values without calling validate, and the repeat-count methods
   * then return open ranges.
   */
  enum ValidationMode { STRICT, RELAXED, NONE };

  /**
   * In this class only JDF is tested: validateDieCutInputInk skips JDF inputs when it searches for
   * inks.
   */
  public enum FileType
  {
    PPML, PDFSC, PDFPLA, PDF, JDF, MULTIPDF, MULTIPDFSC, VDT;
  }


  private boolean iVDP = false;
  private DFE_IPressHandler iPressHandler;
  private ValidationMode iValidationMode;
  private Resolver iResolver = null;
  private MessageLogger iMessageLogger = null;
  private JDFSupport iJDFSupport = null;
  /**
   * Default identificators, passed to SubstrateValidator and PrintJobTicketValidator. A setter can
   * replace them before validate.
   */
  private SubstrateIdentificator iSubstrateIdentificator = SubstrateIdentificator.ID;
  private PrintJobTicketIdentificator iPrintJobTicketIdentificator = PrintJobTicketIdentificator.ID;
  private ProxyProvider iProxyProvider;

  /**
   * The caller's settings for the current validate call. validateParameter,
   * forwardExpansionParameters and the step-and-repeat checks read from it.
   */
  private Map<String, Object> iSettings;
  /**
   * The ticket parameters returned by getDFESettings. This stays null when the press handler is
   * not a DFE_IPressHandler2. validateParameter falls back to it for overrulable names that the
   * caller did not supply.
   */
  private Map<String, Object> iDFESettings = null;
  private DFE_IDevCapsProvider iDevCapsProvider = null;
  /**
   * Names that may be read from iSettings. While this is null, validateParameter returns null for
   * every parameter and records nothing.
   */
  private Collection<String> iOverrulableParameterNames = null;
  /**
   * Input files indexed by the InputFileIndex and InputFileIndex2 values of the one-up maps.
   * getRepeatCellDimensions measures entry 0.
   */
  private List<InputFile> iInputFiles;


  public PrintJobValidator()
  {
    this(false, (DFE_IPressHandler)null);
  }


  public PrintJobValidator(boolean aVDP)
  {
    this(aVDP, (DFE_IPressHandler)null);
  }


  public PrintJobValidator(DFE_IPressHandler aPressHandler)
  {
    this(false, aPressHandler);
  }


  /**
   * All public constructors end here. The mode comes from the system property
   * "DFE.PrintJobValidationMode" and defaults to STRICT. A property value that is not an enum name
   * makes valueOf throw IllegalArgumentException.
   */
  private PrintJobValidator(boolean aVDP, DFE_IPressHandler aPressHandler)
  {
    iVDP = aVDP;
    iPressHandler = aPressHandler;
    iValidationMode = ValidationMode.valueOf(System.getProperty("DFE.PrintJobValidationMode", ValidationMode.STRICT.name()));
  }


  public MessageLogger getMessageLogger()
  {
    return iMessageLogger;
  }


  public void setMessageLogger(MessageLogger aMessageLogger)
  {
    iMessageLogger = aMessageLogger;
  }


  public ValidationMode getValidationMode()
  {
    return iValidationMode;
  }


  public void setValidationMode(ValidationMode aValidationMode)
  {
    iValidationMode = aValidationMode;
  }


  public Resolver getResolver()
  {
    return iResolver;
  }


  public void setResolver(Resolver aResolver)
  {
    iResolver = aResolver;
  }


  public ProxyProvider getProxyProvider()
  {
    return iProxyProvider;
  }


  public void setProxyProvider(ProxyProvider aProxyProvider)
  {
    iProxyProvider = aProxyProvider;
  }


  public JDFSupport getJDFSupport()
  {
    return iJDFSupport;
  }


  public void setJDFSupport(JDFSupport aJDFSupport)
  {
    iJDFSupport = aJDFSupport;
  }


  public DFE_IPressHandler getPressHandler()
  {
    return iPressHandler;
  }


  public void setPressHandler(DFE_IPressHandler aPressHandler)
  {
    iPressHandler = aPressHandler;
  }


  public DFE_IDevCapsProvider getDevCapsProvider()
  {
    return iDevCapsProvider;
  }


  public void setDevCapsProvider(DFE_IDevCapsProvider aDevCapsProvider)
  {
    iDevCapsProvider = aDevCapsProvider;
  }


  public void setInputFiles(List<InputFile> aInputFiles)
  {
    iInputFiles = aInputFiles;
  }


  public List<InputFile> getInputFiles()
  {
    return iInputFiles;
  }


  public boolean isVDP()
  {
    return iVDP;
  }


  public void setVDP(boolean aVDP)
  {
    iVDP = aVDP;
  }


  public SubstrateIdentificator getSubstrateIdentificator()
  {
    return iSubstrateIdentificator;
  }


  public void setSubstrateIdentificator(SubstrateIdentificator aSubstrateIdentificator)
  {
    iSubstrateIdentificator = aSubstrateIdentificator;
  }


  public PrintJobTicketIdentificator getPrintJobTicketIdentificator()
  {
    return iPrintJobTicketIdentificator;
  }


  public void setPrintJobTicketIdentificator(PrintJobTicketIdentificator aPrintJobTicketIdentificator)
  {
    iPrintJobTicketIdentificator = aPrintJobTicketIdentificator;
  }

  public static boolean isKnownModifiableParameter(String aParameter)
  {
    return sKnownModifiableParameters.contains(aParameter);
  }

  public static Collection<String> getKnownModifiableParameters()
  {
      return sKnownModifiableParameters;
  }

  /**
   * A String that T_TName does not report as fully resolved must first go through a
   * ParameterResolver built from the resolver, the ticket settings and JDF support. Without a
   * resolver such a value is skipped: the method returns null and puts nothing in the result. Any
   * other value is validated unless the mode is NONE, and is stored under the validator's current
   * parameter name, so a validator renamed with setParameterName stores under its new name.
   */
  private Object resolveAndValidate(ParameterValidator validator, Object value, Map<String, Object> validateParameters) throws ResolveException, ValidationException
  {
    Object validatedValue = null;
    boolean hasToBeResolved = (value instanceof String && !T_TName.IsFullyResolved((String)value));
    if (iResolver != null || !hasToBeResolved)
    {
      String parameterName = validator.getParameterName();
      Object resolvedValue = value;
      if (hasToBeResolved)
      {
        resolvedValue = (new ParameterResolver(iResolver, iDFESettings, iJDFSupport)).resolve(parameterName, (String)value);
      }
      if (iValidationMode != ValidationMode.NONE)
      {
        validatedValue = validator.validate(resolvedValue);
      }
      else
      {
        validatedValue = resolvedValue;
      }
      validateParameters.put(parameterName, validatedValue);
    }
    return validatedValue;
  }

  /**
   * With a DFE_IDevCapsProvider2, only the strategies for the given workflow are searched, and a
   * null workflow counts as "classicWorkflow". Otherwise all strategies are searched. The first
   * strategy whose name equals colorStrategyName is returned. The result is null when none
   * matches, including when the name is null.
   */
  private DFE_IColorStrategy getColorStrategy(String colorStrategyName, String printRunType)
  {
    Collection<? extends DFE_IColorStrategy> colorStrategies;
    if (iDevCapsProvider instanceof DFE_IDevCapsProvider2)
    {
      DFE_IDevCapsProvider2 devCapsProvider = (DFE_IDevCapsProvider2) iDevCapsProvider;
      String workflowType = printRunType == null ? "classicWorkflow" : printRunType;
      colorStrategies = devCapsProvider.getAllColorStrategies(workflowType);
    }
    else
    {
      colorStrategies = iDevCapsProvider.getAllColorStrategies();
    }
    for (DFE_IColorStrategy colorStrategy : colorStrategies)
    {
      if (colorStrategy.getName().equals(colorStrategyName)) return colorStrategy;
    }
    return null;
  }

  /**
   * This runs only when the settings hold DieCutInputInk and "dieCutInputInkName" is overrulable.
   * Note that the name checked differs from the settings key. The ticket marker value is returned
   * unchanged and nothing is written. Any other value is stored as a plain string and then matched
   * against the display names of the inks of each non-JDF input file. The first match writes the
   * real ink name and ink book into the result and returns them as a two-element array.
   */
  private Object validateDieCutInputInk(Map<String, Object> validateParameters) throws ResolveException, ValidationException
  {
    Object validatedValue = null;
    String parameterName = sDieCutInputInk;
    if (iOverrulableParameterNames != null && iSettings.containsKey(parameterName)
        && iOverrulableParameterNames.contains("dieCutInputInkName"))
    {
      Object value = iSettings.get(parameterName);
      validatedValue = value;
      if (!sFromDFETicketSN.equals(value))
      {
        validatedValue = resolveAndValidate(new SimpleValidator<String>(sDieCutInputInk), value, validateParameters);

        for (InputFile inputFile : iInputFiles)
        {
          if (FileType.JDF.equals(inputFile.getFileType())) continue; // skip JDF files
          List<InputFile.Color> colors = inputFile.getColors();
          if (colors != null && !colors.isEmpty())
          {
            for (InputFile.Color color : colors)
            {
              // The display name is worked out once per Color and cached on it by
              // retrieveGuiInkName.
              if (color.getGuiInkName() == null) retrieveGuiInkName(color);
              if (color.getGuiInkName().equals(validatedValue))
              {
                validateParameters.put("dieCutInputInkName", color.getInkName());
                validateParameters.put("dieCutInputInkBook", color.getInkBook());
                validatedValue = new String[]{color.getInkName(), color.getInkBook()};
                return validatedValue;
              }
            }
          }
        }
        // Reached only when no input ink matched the requested die-cut ink. Lead-in and lead-out
        // are then switched off in the result, with a warning for each one that had been set to
        // true, for example by validateLILO just before.
        Boolean doLeadIn = (Boolean)validateParameters.get("doLeadIn");
        Boolean doLeadOut = (Boolean)validateParameters.get("doLeadOut");
        if (Boolean.TRUE.equals(doLeadIn) && iMessageLogger != null)
        {
          iMessageLogger.warn("dfetask.ParameterModified.doLeadIn", Boolean.FALSE);
        }
        if (Boolean.TRUE.equals(doLeadOut) && iMessageLogger != null)
        {
          iMessageLogger.warn("dfetask.ParameterModified.doLeadOut", Boolean.FALSE);
        }
        validateParameters.put("doLeadIn", Boolean.FALSE);
        validateParameters.put("doLeadOut", Boolean.FALSE);
      }
    }
    return validatedValue;
  }

  /**
   * For the "process" ink book (case ignored) the single-letter name is looked up in sInkNames, so
   * ("process", "K") gives "Black". Other books are asked of the CMS proxy, and any exception
   * there is printed and ignored. If no name is found, the raw ink name is used, so ("process",
   * "O") gives "O". The result is cached on the Color.
   */
  private String retrieveGuiInkName(InputFile.Color color)
  {
    String guiInkName = null;
    if ("process".equalsIgnoreCase(color.getInkBook()))
    {
      guiInkName = sInkNames.get(color.getInkName());
    }
    else
    {
      try
      {
        guiInkName = iProxyProvider.getCMSProxy().TIDB_BGNameToGUINameOfInk(color.getInkBook(), color.getInkName());
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    if (guiInkName == null) guiInkName = color.getInkName();
    color.setGuiInkName(guiInkName);

    return guiInkName;
  }

  /**
   * There are three cases. If the name is overrulable and present in iSettings, the caller's value
   * is resolved, validated and recorded. If it is overrulable but absent, the ticket value is
   * returned without validation and is not put into the result. If it is not overrulable, the
   * result is null.
   */
  private Object validateParameter(Map<String, Object> validateParameters, ParameterValidator validator) throws ValidationException, ResolveException
  {
    Object validatedValue = null;
    String parameterName = validator.getParameterName();
    if (iOverrulableParameterNames != null && iSettings.containsKey(parameterName)
        && iOverrulableParameterNames.contains(parameterName))
    {
      Object value = iSettings.get(validator.getParameterName());
      validatedValue = resolveAndValidate(validator, value, validateParameters);
    }
    else if (iOverrulableParameterNames != null && iOverrulableParameterNames.contains(parameterName))
    {
      validatedValue = iDFESettings.get(parameterName);
    }
    return validatedValue;
  }

  /**
   * Only a DFE_IPressHandler2 can supply ticket parameters, and otherwise the result is null. Any
   * exception from it is rethrown wrapped in a RuntimeException. The job ID must be a String.
   */
  private Map<String, Object> getDFESettings(Object jobID)
  {
    Map<String, Object> dfeSettings = null;
    if (iPressHandler instanceof DFE_IPressHandler2)
    {
      try
      {
        dfeSettings = ((DFE_IPressHandler2)iPressHandler).getTicketParameters((String)jobID);
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }
    return dfeSettings;
  }

  /**
   * Only VDP jobs forward the VDP_GRIDS setting, and an absent or BG_TAnyNull value is skipped.
   * Grids present while "vdpOptions" is not overrulable raise VDPOptionsNotOverrulableException.
   * Unsigned BG integer values in each grid map are replaced in place by Integer through
   * Number.intValue, so the caller's own maps change. The grids are then stored under
   * "vdpOptions".
   */
  private void forwardExpansionParameters(Map<String, Object> validateParameters) throws VDPOptionsNotOverrulableException
  {
    if (iVDP)
    {
      Object vdpGrids = iSettings.get("VDP_GRIDS");
      if (vdpGrids != null && !BG_TAnyNull.sInstance.equals(vdpGrids))
      {
        @SuppressWarnings("unchecked")
        Collection<Map<String, Object>> grids = (Collection<Map<String, Object>>)vdpGrids;
        if (!iOverrulableParameterNames.contains("vdpOptions")) throw new VDPOptionsNotOverrulableException();
        for (Map<String, Object> grid : grids)
        {
          Set<Entry<String, Object>> entrySet = grid.entrySet();
          for (Entry<String, Object> entry : entrySet)
          {
            Object v = entry.getValue();
            if (v instanceof BG_TUInt8 || v instanceof BG_TUInt16  || v instanceof BG_TUInt32  || v instanceof BG_TUInt64)
            {
              entry.setValue(((Number)v).intValue());
            }
          }
        }
        validateParameters.put("vdpOptions", grids);
      }
    }
  }

  /**
   * Warns when the repeat cell differs from the input file's trim box by more than 0.5 in width or
   * height. For example, a 100 x 150 cell against a 100.4 x 150 trim box passes, but against 100.6
   * x 150 it warns. A trim box with an unknown dimension is not compared. A null or negative index
   * gives an empty-grid warning for the front or back side. The logger must be set.
   */
  private void verifyMatchingTrimboxAndRepeatCell(Integer inputFileIndex, DFE_ISnRGrid grid, int gridNr, boolean front)
  {
    double repeatCellHeight = grid.getRepeatCellHeight();
    double repeatCellWidth = grid.getRepeatCellWidth();
    if (inputFileIndex != null && inputFileIndex >= 0)
    {
      XYPair<Double> trimBox = iInputFiles.get((int)inputFileIndex).getTrimBox();
      if (trimBox.getX() != null && trimBox.getY() != null)
      {
        double trimBoxWidth = trimBox.getX();
        double trimBoxHeight = trimBox.getY();
        if (Math.abs(repeatCellHeight - trimBoxHeight) > 0.5 || Math.abs(repeatCellWidth - trimBoxWidth) > 0.5)
        {
          iMessageLogger.warn("dfetask.warn.SizeMisMatch", gridNr, trimBoxWidth, trimBoxHeight, repeatCellWidth, repeatCellHeight);
        }
      }
    }
    else
    {
      if (front)
        iMessageLogger.warn("dfetask.warn.EmptyGridFront", gridNr);
      else
        iMessageLogger.warn("dfetask.warn.EmptyGridBack", gridNr);
    }
  }
  
  /**
   * The front input is always checked. The back input, InputFileIndex2, is checked only when
   * duplex is exactly TRUE.
   */
  private void verifyMatchingTrimboxAndRepeatCell(Map<String, Object> pOneUp, DFE_ISnRGrid grid, int gridNr, Boolean duplex)
  {
    verifyMatchingTrimboxAndRepeatCell((Integer)pOneUp.get(sInputFileIndex), grid, gridNr, true);
    if (Boolean.TRUE.equals(duplex))
    {
      verifyMatchingTrimboxAndRepeatCell((Integer)pOneUp.get(sInputFileIndex2), grid, gridNr, false);
    }
  }

  /**
   * Template mode needs a DFE_IDevCapsProvider2, and otherwise the result map is returned
   * untouched. The grids are validated against the template's properties, the ticket's grids and
   * the caller's one-ups. When a logger is set, each template grid, numbered from 1, is paired by
   * position with the validated grid list. Its oneUpIndex selects the one-up whose input sizes are
   * compared with that grid's repeat cell.
   */
  private Map<String, Object> validateTemplateBasedStepAndRepeat(Map<String, Object> validateParameters, String templateName, Boolean duplex)
      throws ValidationException, ResolveException
  {
    if (iDevCapsProvider instanceof DFE_IDevCapsProvider2)
    {
      DFE_IDevCapsProvider2 devCapsProvider = (DFE_IDevCapsProvider2)iDevCapsProvider;
      DFE_ISnRTemplate snRTemplate = devCapsProvider.getSnRTemplateProperties(templateName);
      Vector oneUps = (Vector)iSettings.get(sOneUps);
      ParameterValidator gridsValidator = new GridsValidator(snRTemplate, iResolver, iJDFSupport, iInputFiles, (Vector)iDFESettings.get("grids"), oneUps);
      validateParameter(validateParameters, gridsValidator);
      
      if (iMessageLogger != null)
      {
        Collection<? extends DFE_ISnRGrid> grids = snRTemplate.getGrids();
        int  gridNr = 0;
        List gridsSettings = (List)validateParameters.get("grids");
        for (DFE_ISnRGrid grid : grids)
        {
          ++gridNr;
          Integer oneUpIndex = (Integer)((Map<?, ?>)gridsSettings.get(gridNr - 1)).get("oneUpIndex");
          if (oneUpIndex != null && oneUpIndex >= 0)
          {
            verifyMatchingTrimboxAndRepeatCell((Map<String, Object>)oneUps.get(oneUpIndex), grid, gridNr, duplex);
          }
          else
          {
            if (iMessageLogger != null)
            {
              iMessageLogger.warn("dfetask.warn.EmptyGrid", gridNr);
            }
          }
        }
      }
    }
    return validateParameters;
  }

  /**
   * Top and bottom margins (1 and 2) offer gap-height choices, and left and right margins (3 and
   * 4) offer gap-width choices. "preset" is added for margin 3 when the finishing mark defines a
   * left margin. For margin 4 it is added when a right margin is defined, or when the left one
   * already widened validValues. Index 2 is "custom" in every list, and only a custom choice
   * validates its value, from 0 up to the maximum repeat length or width.
   */
  private Map<String, Object> validateMargins(Map<String, Object> validateParameters, String substrate, DFE_IFinishingMark preDefinedFinishingMark) throws ValidationException, ResolveException
  {
    String[] validValues1;
    String[] validValues2;
    RangedMeasureValidator vMargin1Value = null;
    RangedMeasureValidator hMargin3Value = null;

    validValues1 = new String[]{"gap height", "gap height/2", "custom"};
    Object margin1Selection = validateParameter(validateParameters, new AllowedValuesValidator<String>("margin1Selection", Arrays.asList(validValues1)));
    if (validValues1[2].equals(margin1Selection))
    {
      double[] margin1Borders = getMinMaxRepeatLength();
      vMargin1Value = new RangedMeasureValidator("margin1Value", Unit.getMillimeterUnit(), 0, margin1Borders[1]);
      vMargin1Value.setParameterName("margin1Value");
      validateParameter(validateParameters, vMargin1Value);
    }

    Object margin2Selection = validateParameter(validateParameters, new AllowedValuesValidator<String>("margin2Selection", Arrays.asList(validValues1)));
    if (validValues1[2].equals(margin2Selection))
    {
      // One validator serves both vertical margins: if margin 1 was custom, the same bounds are
      // reused, renamed to margin2Value so its result is stored under that key.
      if (vMargin1Value == null)
      {
        double[] margin2Borders = getMinMaxRepeatLength();
        vMargin1Value = new RangedMeasureValidator("margin2Value", Unit.getMillimeterUnit(), 0, margin2Borders[1]);
      }
      vMargin1Value.setParameterName("margin2Value");
      validateParameter(validateParameters, vMargin1Value);
    }

    validValues1 = new String[]{"gap width", "gap width/2", "custom"};
    validValues2 = new String[]{"gap width", "gap width/2", "custom", "preset"};
    String[] validValues = validValues1;
    if (preDefinedFinishingMark != null && preDefinedFinishingMark.isLeftMarginDefined()) validValues = validValues2;
    Object margin3Selection = validateParameter(validateParameters, new AllowedValuesValidator<String>("margin3Selection", Arrays.asList(validValues)));
    if (validValues[2].equals(margin3Selection))
    {
      // The horizontal maximum depends on the substrate only in STRICT mode. Otherwise a null
      // substrate is passed to RepeatWidthValidator.
      double[] margin3Borders = getMinMaxRepeatWidth(iValidationMode == ValidationMode.STRICT ? substrate : null);
      hMargin3Value = new RangedMeasureValidator("margin3Value", Unit.getMillimeterUnit(), 0, margin3Borders[1]);
      hMargin3Value.setParameterName("margin3Value");
      validateParameter(validateParameters, hMargin3Value);
    }
    
    if (preDefinedFinishingMark != null && preDefinedFinishingMark.isRightMarginDefined()) validValues = validValues2;
    Object margin4Selection = validateParameter(validateParameters, new AllowedValuesValidator<String>("margin4Selection", Arrays.asList(validValues)));
    if (validValues[2].equals(margin4Selection))
    {
      if (hMargin3Value == null)
      {
        double[] margin4Borders = getMinMaxRepeatWidth(iValidationMode == ValidationMode.STRICT ? substrate : null);
        hMargin3Value = new RangedMeasureValidator("margin4Value", Unit.getMillimeterUnit(), 0, margin4Borders[1]);
      }
      hMargin3Value.setParameterName("margin4Value");
      validateParameter(validateParameters, hMargin3Value);
    }
    
    return validateParameters;
  }

  /**
   * Values containing any of these characters are handed to RestrictedStringValidator as invalid.
   */
  private String validatePrintJobName(Map<String, Object> validateParameters) throws ValidationException, ResolveException
  {
    char[] anInvalidCharSet = {'\\', '/', ':', '*', '?', '"', '<', '>', '|', };
    return (String)validateParameter(validateParameters, new RestrictedStringValidator(sPrintJobName, anInvalidCharSet));
  }

  /**
   * Accepted range 1 to 100, inclusive bounds as passed to RangedIntegerValidator.
   */
  private Integer validatePriority(Map<String, Object> validateParameters) throws ValidationException, ResolveException
  {
    return (Integer)validateParameter(validateParameters, new RangedIntegerValidator("priority", 1, 100));
  }

  private String validateAuthor(Map<String, Object> validateParameters) throws ValidationException, ResolveException
  {
    return (String)validateParameter(validateParameters, new SimpleValidator<String>("author"));
  }

  private Integer validateCopies(Map<String, Object> validateParameters) throws ValidationException, ResolveException
  {
    // At least one copy, with no upper limit other than Integer.MAX_VALUE.
    return (Integer)validateParameter(validateParameters, new RangedIntegerValidator("copies", 1, Integer.MAX_VALUE));
  }

  /**
   * STRICT mode checks the substrate against the device capabilities through the identificator.
   * The other modes accept any string.
   */
  private String validateSubstrate(Map<String, Object> validateParameters) throws ValidationException, ResolveException
  {
    return (String)validateParameter(validateParameters,
        iValidationMode == ValidationMode.STRICT ?
        new SubstrateValidator(iSubstrateIdentificator, iDevCapsProvider) :
        new SimpleValidator<String>("substrate"));
  }

  private String validateComments(Map<String, Object> validateParameters) throws ValidationException, ResolveException
  {
    return (String)validateParameter(validateParameters, new SimpleValidator<String>("comment"));
  }

  /**
   * A unitless scale factor between 0.01 and 8. validateStepAndRepeat divides the repeat lengths
   * by it.
   */
  private Double validateScaleV(Map<String, Object> validateParameters) throws ValidationException, ResolveException
  {
    return (Double)validateParameter(validateParameters, new RangedMeasureValidator("ripVerticalScaling", new Unit(), 0.01, 8.));
  }

  private Double validateScaleH(Map<String, Object> validateParameters) throws ValidationException, ResolveException
  {
    return (Double)validateParameter(validateParameters, new RangedMeasureValidator("ripHorizontalScaling", new Unit(), 0.01, 8.));
  }

  /**
   * The range 0 to 3, validated only when step-and-repeat is explicitly off.
   */
  private Integer validateRotation(Map<String, Object> validateParameters) throws ValidationException, ResolveException
  {
    return (Integer)validateParameter(validateParameters, new RangedIntegerValidator("rotation", 0, 3));
  }

  private Boolean validateMirror(Map<String, Object> validateParameters) throws ValidationException, ResolveException
  {
    return (Boolean)validateParameter(validateParameters, new BooleanValidator("mirror"));
  }

  private String validateInkSet(Map<String, Object> validateParameters) throws ValidationException, ResolveException
  {
    return (String)validateParameter(validateParameters,
        iValidationMode == ValidationMode.STRICT ?
        new InkSetValidator(iDevCapsProvider) :
        new SimpleValidator<String>("inkSet"));
  }

  /**
   * A template name is validated only for a DFE_IDevCapsProvider2 in "dynamicWorkflow". Otherwise
   * "" is returned, which validateStepAndRepeat treats as classic parameter-driven
   * step-and-repeat.
   */
  private String validateStepAndRepeatTemplateName(Map<String, Object> validateParameters, String workflow) throws ValidationException, ResolveException
  {
    String templateName = "";
    if (iDevCapsProvider instanceof DFE_IDevCapsProvider2 && "dynamicWorkflow".equals(workflow))
    {
      templateName = (String)validateParameter(validateParameters,
          iValidationMode == ValidationMode.STRICT ?
          new StepAndRepeatTemplateNameValidator((DFE_IDevCapsProvider2)iDevCapsProvider) :
          new SimpleValidator<String>("stepAndRepeatTemplateName"));
    }
    return templateName;
  }

  /**
   * Compares the front and back inputs of the first one-up only, and only for duplex jobs with
   * more than one input file and a logger set. Trim boxes are compared when checkTrimBox is TRUE,
   * and media boxes otherwise. A difference above 0.5 in either dimension warns: 210 x 297 against
   * 210 x 297.8 warns, against 210.3 x 297 it does not.
   */
  private void checkFrontAndBackSizes(final Boolean duplex, final Boolean checkTrimBox)
  {
    if (Boolean.TRUE.equals(duplex) && iInputFiles.size() > 1 && iMessageLogger != null)
    {
      @SuppressWarnings("unchecked")
      Collection<Map<String, Object>> oneUps = (Collection<Map<String, Object>>)iSettings.get(sOneUps);
      if (oneUps != null && !oneUps.isEmpty())
      {
        Map<String, Object> pOneUp = oneUps.iterator().next();
        Integer inputFileIndex = (Integer)pOneUp.get(sInputFileIndex);
        int frontInputFileIndex = inputFileIndex == null ? -1 : inputFileIndex;
       Integer inputFileIndex2 = (Integer)pOneUp.get(sInputFileIndex2);
        int backInputFileIndex = inputFileIndex2 == null ? -1 : inputFileIndex2;
        if (frontInputFileIndex >= 0 && backInputFileIndex >= 0)
        {
          XYPair<Double> frontBox = Boolean.TRUE.equals(checkTrimBox) ? iInputFiles.get(frontInputFileIndex).getTrimBox() : iInputFiles.get(frontInputFileIndex).getMediaBox();
          XYPair<Double> backBox = Boolean.TRUE.equals(checkTrimBox) ? iInputFiles.get(backInputFileIndex).getTrimBox() : iInputFiles.get(backInputFileIndex).getMediaBox();
          if (frontBox.getX() != null && frontBox.getY() != null && backBox.getX() != null && backBox.getY() != null
              && (Math.abs(frontBox.getY() - backBox.getY()) > 0.5 || Math.abs(frontBox.getX() - backBox.getX()) > 0.5))
          {
            iMessageLogger.warn("dfetask.warn.FrontBackMismatch", frontBox.getX(), frontBox.getY(), backBox.getX(), backBox.getY());
          }
        }
      }
    }
  }

  /**
   * Margins are checked first, because the repeat counts below depend on their validated values.
   * An empty template name uses the classic parameters, and any other name goes to template
   * validation. Afterwards, jobs that are not run-list jobs must either assign every one-up to a
   * grid, or get a warning, or, without grids, supply at most one input (two for duplex).
   */
  private void validateStepAndRepeat(Map<String, Object> validateParameters, String workflow,
      String substrate, double scaleV, double scaleH, String templateName,
      DFE_IFinishingMark preDefinedFinishingMark, final Boolean duplex) throws ValidationException, ResolveException
  {
    String[] validValues1;

    validateMargins(validateParameters, substrate, preDefinedFinishingMark);

    if ("".equals(templateName))
    {
      validValues1 = new String[]{"maximum", "custom"};
      Object repeatAreaWidthSelection  = validateParameter(validateParameters, new AllowedValuesValidator<String>("repeatAreaWidthSelection", Arrays.asList(validValues1)));
      Object repeatAreaWidth = null;
      if (validValues1[1].equals(repeatAreaWidthSelection))
      {
        ParameterValidator validator;
        if (iValidationMode == ValidationMode.STRICT)
        {
          RepeatWidthValidator repeatWidthValidator = new RepeatWidthValidator("repeatAreaWidth", substrate);
          repeatWidthValidator.setDevCapsProvider(iDevCapsProvider);
          repeatWidthValidator.setPressHandler(iPressHandler);
          validator = repeatWidthValidator;
        }
        else
        {
          validator = new MeasureValidator("repeatAreaWidth", Unit.getMillimeterUnit());
        }
        repeatAreaWidth = validateParameter(validateParameters, validator);
      }

      Object repeatAreaLengthSelection  = validateParameter(validateParameters, new AllowedValuesValidator<String>("repeatAreaLengthSelection", Arrays.asList(validValues1)));
      Object repeatAreaLength  = null;
      if (validValues1[1].equals(repeatAreaLengthSelection))
      {
        repeatAreaLength  = validateParameter(validateParameters, iValidationMode == ValidationMode.STRICT ?
            new RepeatLengthValidator("repeatAreaLength", iPressHandler) :
            new MeasureValidator("repeatAreaLength", Unit.getMillimeterUnit()));
      }

      // A single unnamed millimeter validator is renamed before each use, so each result lands
      // under the name it had at that call.
      MeasureValidator measureValidator = new MeasureValidator(null, Unit.getMillimeterUnit());

      // Also reused for clippingMaskActive further down, by renaming.
      BooleanValidator boolValidator = new BooleanValidator("repeatCellTrimBox");
      Object repeatCellTrimBox = validateParameter(validateParameters, boolValidator);

      validValues1 = new String[]{"0", "90", "180", "270"};
      Object repeatCellOrientation = validateParameter(validateParameters, new AllowedValuesValidator<String>("repeatCellOrientation", Arrays.asList(validValues1)));

      validValues1 = new String[]{"maximum", "custom"};
      Object repeatHorizontalSelection  = validateParameter(validateParameters, new AllowedValuesValidator<String>("repeatHorizontalSelection", Arrays.asList(validValues1)));
      Object repeatHorizontal = null;
      if (validValues1[1].equals(repeatHorizontalSelection))
      {
        repeatHorizontal = validateParameter(validateParameters, new RangedIntegerValidator("repeatHorizontal", 1, Integer.MAX_VALUE));
      }

      Object repeatVerticalSelection  = validateParameter(validateParameters, new AllowedValuesValidator<String>("repeatVerticalSelection", Arrays.asList(validValues1)));
      Object repeatVertical = null;
      if (validValues1[1].equals(repeatVerticalSelection))
      {
        repeatVertical = validateParameter(validateParameters, new RangedIntegerValidator("repeatVertical", 1, Integer.MAX_VALUE));
      }

      measureValidator.setParameterName("gapHorizontal");
      Object gapHorizontal = validateParameter(validateParameters, measureValidator);
      measureValidator.setParameterName("gapVertical");
      Object gapVertical = validateParameter(validateParameters, measureValidator);

      boolValidator.setParameterName("clippingMaskActive");
      validateParameter(validateParameters, boolValidator);
      measureValidator.setParameterName("widthBleed");
      validateParameter(validateParameters, measureValidator);
      
      // Classic mode passes no template. "OneUps" is the same key as sOneUps.
      ParameterValidator gridsValidator = new GridsValidator(null, iResolver, iJDFSupport, iInputFiles, (Vector)iDFESettings.get("grids"), (Vector)iSettings.get("OneUps"));
      validateParameter(validateParameters, gridsValidator);

      if (iValidationMode == ValidationMode.STRICT)
      {
        // Repeat counts are bounded only in STRICT mode, and only once the cell orientation and
        // the trim-box choice are known. The cell size comes from input file 0, with width and
        // height swapped for 90 or 270 degrees.
        if (repeatCellOrientation != null && repeatCellTrimBox != null)
        {
          XYPair<Double> repeatCellDimensions = getRepeatCellDimensions(
              (Boolean)repeatCellTrimBox, (String)repeatCellOrientation);

          if (repeatVertical != null)
          {
            Object margin1Value = validateParameters.get("margin1Value");
            Object margin2Value = validateParameters.get("margin2Value");
            // The press handler's repeat length range gives the minimum. A custom repeat area
            // length replaces the maximum.
            double[] minMaxRepeatLength  = getMinMaxRepeatLength();
            double repeatVerticalMinLength = minMaxRepeatLength[0];
            double repeatVerticalMaxLength  = minMaxRepeatLength[1];
            if (repeatAreaLength != null)
            {
              repeatVerticalMaxLength  = (Double)repeatAreaLength;
            }
            double gapVal = (Double)gapVertical;
            // Gap-based choices turn into margin values: with a vertical gap of 4, "gap height"
            // gives 4 and "gap height/2" gives 2. "custom" keeps the margin1Value validated
            // earlier.
            if ("gap height" .equals(validateParameters.get("margin1Selection"))) margin1Value = gapVal;
            else if ("gap height/2" .equals(validateParameters.get("margin1Selection"))) margin1Value = 0.5 * gapVal;
            if ("gap height" .equals(validateParameters.get("margin2Selection"))) margin2Value = gapVal;
            else if ("gap height/2" .equals(validateParameters.get("margin2Selection"))) margin2Value = 0.5 * gapVal;
            int[] minMaxRepeatVertical  =
                getMinMaxVerticalRepeats(repeatVerticalMinLength, repeatVerticalMaxLength, gapVal, (Double)margin1Value,
                (Double)margin2Value, repeatCellDimensions.getY(), substrate, scaleV);
            // The caller's repeatVertical is validated again against the computed range, and the
            // entry recorded first is overwritten. For example, a range of [5, 9] rejects 10.
            validateParameter(validateParameters, new RangedIntegerValidator("repeatVertical", minMaxRepeatVertical[0], minMaxRepeatVertical[1]));
          }

          if (repeatHorizontal != null)
          {
            Object margin3Value = validateParameters.get("margin3Value");
            Object margin4Value = validateParameters.get("margin4Value");
            double[] minMaxRepeatWidth = getMinMaxRepeatWidth(substrate);
            double repeatHorizontalMinWidth = minMaxRepeatWidth[0];
            double repeatHorizontalMaxWidth = minMaxRepeatWidth[1];
            if (repeatAreaWidth != null)
            {
              repeatHorizontalMaxWidth  = (Double)repeatAreaWidth;
            }
            double gapVal = (Double)gapHorizontal;
            // "preset" takes the finishing mark's left margin when one is defined, and otherwise
            // 0.
            if ("gap width" .equals(validateParameters.get("margin3Selection"))) margin3Value = gapVal;
            else if ("gap width/2" .equals(validateParameters.get("margin3Selection"))) margin3Value = 0.5 * gapVal;
            else if ("preset" .equals(validateParameters.get("margin3Selection"))) margin3Value = preDefinedFinishingMark != null && preDefinedFinishingMark.isLeftMarginDefined() ? preDefinedFinishingMark.getLeftMargin() : 0.0;
            // The right margin follows the same rules, with "preset" taking the finishing mark's
            // right margin.
            if ("gap width" .equals(validateParameters.get("margin4Selection"))) margin4Value = gapVal;
            else if ("gap width/2" .equals(validateParameters.get("margin4Selection"))) margin4Value = 0.5 * gapVal;
            else if ("preset" .equals(validateParameters.get("margin4Selection"))) margin4Value = preDefinedFinishingMark != null && preDefinedFinishingMark.isRightMarginDefined() ? preDefinedFinishingMark.getRightMargin() : 0.0;
            int[] minMaxRepeatHorizontal = getMinMaxHorizontalRepeats(repeatHorizontalMinWidth,
                repeatHorizontalMaxWidth, gapVal, (Double)margin3Value, (Double)margin4Value,
                repeatCellDimensions.getX(), substrate, scaleH);
            // The same second pass as for the vertical count, using the horizontal range computed
            // from width, gap and margins.
            validateParameter(validateParameters, new RangedIntegerValidator("repeatHorizontal", minMaxRepeatHorizontal[0], minMaxRepeatHorizontal[1]));
          }
        }
      }
      // Front and back of duplex jobs are compared by trim box or media box, following the
      // repeatCellTrimBox choice.
      checkFrontAndBackSizes(duplex, (Boolean)repeatCellTrimBox);
    }
    else
    {
      validateTemplateBasedStepAndRepeat(validateParameters, templateName, duplex);
    }

    // A job whose one-ups carry DocCopies skips the grid assignment check below.
    if (isRunListJob((Collection<Map<String, Object>>)iSettings.get(sOneUps))) return;

    List grids = (List)validateParameters.get("grids");
    if (grids != null)
    {
      List oneUps = (List)iSettings.get(sOneUps);
      // Collects the one-up indices referenced by the grids. The input files of every other one-up
      // are reported by file name. For example, with three one-ups and grids using 0 and 2, the
      // front and back files of one-up 1 are listed. A HashSet does not keep the listing order
      // stable.
      HashSet<Integer> usedOneUps = new HashSet<Integer>();
      Iterator gridsIterator = grids.iterator();
      while (gridsIterator.hasNext())
      {
        Map<String, Object> settingsMap = (Map<String, Object>)gridsIterator.next();
        Integer oneUpIndex = (Integer)settingsMap.get("oneUpIndex");
        if (oneUpIndex != null && oneUpIndex >= 0) usedOneUps.add(oneUpIndex);
      }
      Set<Integer> unassignedInputFiles = new HashSet<Integer>();
      for (int n = 0; n < oneUps.size(); ++n)
      {
        Map aUpMap = (Map)oneUps.get(n);
        if (!usedOneUps.contains(n))
        {
          Integer inputFileIndex = (Integer)aUpMap.get(sInputFileIndex);
          if (inputFileIndex != null && inputFileIndex >= 0)
          {
            unassignedInputFiles.add(inputFileIndex);
          }
          inputFileIndex = (Integer)aUpMap.get(sInputFileIndex2);
          if (inputFileIndex != null && inputFileIndex >= 0)
          {
            unassignedInputFiles.add(inputFileIndex);
          }
        }
      }
      if (!unassignedInputFiles.isEmpty() && iMessageLogger != null)
      {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (int inputFileIndex : unassignedInputFiles)
        {
          BG_TURL url = iInputFiles.get(inputFileIndex).getURL();
          if (!first) builder.append(", ");
          builder.append(url.FileName());
          first = false;
        }
        String unassinged = builder.toString();
        iMessageLogger.warn("dfetask.warn.UnAssignedInputs", unassinged);
      }
    }
    else
    {
      // without grids only one input (two when duplex) is supported
      int nrOfInputsExpected = Boolean.TRUE.equals(duplex) ? 2 : 1;
      if (iInputFiles.size() > nrOfInputsExpected)
        throw new ValidationException.MultipleInputsNotSupportedException();
    }
  }

  /**
   * True as soon as any non-null one-up map holds a DocCopies key. An empty collection gives
   * false.
   */
  private boolean isRunListJob(Collection<Map<String, Object>> oneUps)
  {
    for (Map<String, Object> oneUp : oneUps)
    {
      if (oneUp != null && oneUp.containsKey(sDocCopies)) return true;
    }
    return false;
  }

  /**
   * A validated sheet count whose raw setting is not the ticket marker decides the flag and is
   * written back, so 2 lead-in sheets give doLeadIn true and 0 give false. With the marker, the
   * ticket's doLeadIn is used, defaulting to false, and is not written. In every other case the
   * flag is false. If either flag is on, the die-cut input ink is checked, which may switch both
   * flags off in the result. The die-cut print ink is then checked against the ink set when the
   * provider is a DFE_IDevCapsProvider2.
   */
  private void validateLILO(Map<String, Object> validateParameters, String inkSet) throws ResolveException, ValidationException
  {
    Object numberOfLeadInSheets = iSettings.get("numberOfLeadInSheets");
    Integer nrLIsheets = (Integer)validateParameter(validateParameters, new RangedIntegerValidator("numberOfLeadInSheets", 0, Integer.MAX_VALUE, true));
    if (nrLIsheets != null && !sFromDFETicketSN.equals(numberOfLeadInSheets))
    {
      validateParameters.put("doLeadIn", nrLIsheets > 0);
    }
    Boolean doLeadIn = Boolean.FALSE;
    if (nrLIsheets != null && !sFromDFETicketSN.equals(numberOfLeadInSheets))
    {
      doLeadIn = nrLIsheets > 0;
    }
    else if (sFromDFETicketSN.equals(numberOfLeadInSheets))
    {
      doLeadIn = (Boolean)iDFESettings.get("doLeadIn");
      if (doLeadIn == null) doLeadIn = Boolean.FALSE;
    }

    Object numberOfLeadOutSheets = iSettings.get("numberOfLeadOutSheets");
    Integer nrLOsheets = (Integer)validateParameter(validateParameters, new RangedIntegerValidator("numberOfLeadOutSheets", 0, Integer.MAX_VALUE, true));
    if (nrLOsheets != null && !sFromDFETicketSN.equals(numberOfLeadOutSheets))
    {
      validateParameters.put("doLeadOut", nrLOsheets > 0);
    }
    Boolean doLeadOut = Boolean.FALSE;
    if (nrLOsheets != null && !sFromDFETicketSN.equals(numberOfLeadOutSheets))
    {
      doLeadOut = nrLOsheets > 0;
    }
    else if (sFromDFETicketSN.equals(numberOfLeadOutSheets))
    {
      doLeadOut = (Boolean)iDFESettings.get("doLeadOut");
      if (doLeadOut == null) doLeadOut = Boolean.FALSE;
    }

    if (doLeadIn || doLeadOut)
    {
      validateDieCutInputInk(validateParameters);
      if (iDevCapsProvider instanceof DFE_IDevCapsProvider2)
      {
        validateParameter(validateParameters, iValidationMode == ValidationMode.STRICT ?
            new DieCutPrintInkValidator((DFE_IDevCapsProvider2)iDevCapsProvider, inkSet) :
            new SimpleValidator<String>("dieCutPrintInk"));
      }
    }
  }

  /**
   * A FinishingMarksValidator is always built, even when another validator checks the value,
   * because its getFinishingMark turns the accepted string into the device mark object. The preset
   * margins in validateMargins and validateStepAndRepeat read that object. A null
   * stepAndRepeatActive counts as false.
   */
  private DFE_IFinishingMark validateFinishingMark(Map<String, Object> validateParameters, Boolean stepAndRepeatActive, String printRunType) throws ValidationException, ResolveException
  {
    DFE_IFinishingMark finishingMark = null;
    FinishingMarksValidator finishingMarksValidator = new FinishingMarksValidator(stepAndRepeatActive == null ? Boolean.FALSE : stepAndRepeatActive, iDevCapsProvider, printRunType);
    String stringValue = (String)validateParameter(validateParameters, iValidationMode == ValidationMode.STRICT ? finishingMarksValidator : new SimpleValidator<String>("finishingMarks"));
    finishingMark = finishingMarksValidator.getFinishingMark(stringValue);
    return finishingMark;
  }

  private Boolean validateTumble(Map<String, Object> validateParameters) throws ValidationException, ResolveException
  {
    return (Boolean)validateParameter(validateParameters, new BooleanValidator("tumble"));
  }

  /**
   * At first only TicketID is overrulable, so the ticket can be checked before the press handler's
   * own list is known. The ticket gives the workflow type, and VDP jobs in "dynamicWorkflow" are
   * rejected. The press handler then supplies the overrulable names, per workflow for a
   * DFE_IPressHandler3. author, TicketID and PrintJobName are added to that list if missing, so
   * the list the handler returned is modified. The remaining parameters follow in an order where
   * later steps use earlier results: substrate, scales, finishing mark, then ink set.
   */
  public Map<String, Object> validate(final Map<String, Object> settings) throws ValidationException, ResolveException, VDPOptionsNotOverrulableException
  {
    iSettings = settings;
    Map<String, Object> validateParameters = new HashMap<String, Object>();
    iOverrulableParameterNames = new ArrayList<String>();
    iOverrulableParameterNames.add(sTicketID);

    ParameterValidator printJobTicketValidator = new PrintJobTicketValidator(sTicketID, iPrintJobTicketIdentificator, iVDP, iPressHandler);
    String ticketID = (String)validateParameter(validateParameters, printJobTicketValidator);
    String workflowType = ((PrintJobTicketValidator)printJobTicketValidator).getWorkflowType(ticketID);
    validateParameters.put(sWorkflowType, workflowType);
    if (iVDP && "dynamicWorkflow".equals(workflowType))
    {
      throw new ValidationException.InvalidParameterException(ticketID, sTicketID);
    }

    iDFESettings = getDFESettings(ticketID);

    if (iPressHandler instanceof DFE_IPressHandler3)
    {
      iOverrulableParameterNames = ((DFE_IPressHandler3)iPressHandler).getPrintRunOptionsToSupportByCWFS(workflowType);
    }
    else
    {
      iOverrulableParameterNames = iPressHandler.getPrintRunOptionsToSupportByCWFS();
    }
    
    if (iOverrulableParameterNames == null)
    {
      iOverrulableParameterNames = new ArrayList<String>();
    }
    if (!iOverrulableParameterNames.contains("author"))
    {
      iOverrulableParameterNames.add("author");
    }
    if (!iOverrulableParameterNames.contains(sTicketID))
    {
      iOverrulableParameterNames.add(sTicketID);
    }
    if (!iOverrulableParameterNames.contains(sPrintJobName))
    {
      iOverrulableParameterNames.add(sPrintJobName);
    }

    forwardExpansionParameters(validateParameters);

    Object jobPreviewPath = iSettings.get(sJobPreviewPath);
    // The preview path is copied into the result without validation when present.
    if (jobPreviewPath != null) validateParameters.put(sJobPreviewPath, jobPreviewPath);

    Boolean duplex = (Boolean)iSettings.get(sDuplex);
    if (Boolean.TRUE.equals(duplex))
    {
      // Tumble only applies to duplex jobs and is validated only then.
      validateTumble(validateParameters);
    }

    validatePrintJobName(validateParameters);
    validatePriority(validateParameters);
    validateAuthor(validateParameters);
    validateCopies(validateParameters);
    String substrate = validateSubstrate(validateParameters);
    validateComments(validateParameters);

    // VDP jobs never use step-and-repeat and skip its validation. Otherwise the value can be null
    // when it is neither overruled nor sent. Null skips rotation and falls through to the single
    // one-up branch below.
    Boolean stepAndRepeatActive = isVDP() ? Boolean.FALSE : (Boolean)validateParameter(validateParameters, new BooleanValidator("stepAndRepeatActive"));

    Double scaleV = validateScaleV(validateParameters);
    Double scaleH = validateScaleH(validateParameters);

    if (Boolean.FALSE.equals(stepAndRepeatActive))
    {
      validateRotation(validateParameters);
    }
    validateMirror(validateParameters);
    String templateName = null;
    if (Boolean.TRUE.equals(stepAndRepeatActive))
    {
      templateName = validateStepAndRepeatTemplateName(validateParameters, workflowType);
    }
    DFE_IFinishingMark finishingMark = null;
    // A finishing mark is validated only without a step-and-repeat template: when the name is
    // null, or empty as in classic mode or when step-and-repeat is off.
    if (templateName == null || templateName.length() == 0)
    {
      finishingMark = validateFinishingMark(validateParameters, stepAndRepeatActive, workflowType);
    }
    if (Boolean.TRUE.equals(stepAndRepeatActive))
    {
      validateStepAndRepeat(validateParameters, workflowType, substrate, scaleV, scaleH, templateName, finishingMark, duplex);
    }
    else  // single 1-up: skip step and repeat
    {
      // without step and repeat only one input (two when duplex) is supported
      int nrOfInputsExpected = Boolean.TRUE.equals(duplex) ? 2 : 1;
      if (iInputFiles.size() > nrOfInputsExpected)
        throw new ValidationException.MultipleInputsNotSupportedException();

      // Margins still apply to a single one-up. Front and back are compared by media box here.
      validateMargins(validateParameters, substrate, finishingMark);
      checkFrontAndBackSizes(duplex, false);
    }

    String inkSet = validateInkSet(validateParameters);
    String[] validValues = new String[]{"noCMS", "profile", "colorStrategy"};
    String useCMS = (String)validateParameter(validateParameters, new AllowedValuesValidator<String>("useCMS", Arrays.asList(validValues)));
    // Only the "colorStrategy" choice of useCMS checks a color strategy. The strategy name is
    // first stored as a plain string and then checked again below, and the second result
    // overwrites the first.
    if (validValues[2].equals(useCMS))
    {
      boolean hasOutputChannels = false;
      boolean supportsSwitchingOffExtraOutputInks = false;
      String colorStrategyName = (String)validateParameter(validateParameters, new SimpleValidator<String>("colorStrategy"));
      DFE_IColorStrategy colorStrategy = getColorStrategy(colorStrategyName, workflowType);
      
      // use strategy attributes or know colorStrategies
      if (colorStrategy instanceof DFE_IColorStrategy2)
      {
          DFE_IColorStrategy2 colorStrategy2 = (DFE_IColorStrategy2)colorStrategy;
          supportsSwitchingOffExtraOutputInks = colorStrategy2.supportsSwitchingOffExtraOutputInks();
      }
      else
      {
          // Strategies without DFE_IColorStrategy2, including a name that matched no strategy,
          // count as able to switch off extra inks unless their name is in this list.
          supportsSwitchingOffExtraOutputInks = !Arrays.asList("linear", "HPI-7COLORS", "HPI-CMYKW", "HPI-CMYKOVW", "HPI-CMYKOVG", "HPI-7COLORS_v2", "HPI-CMYKW_v2", "HPI-CMYKOVW_v2", "HPI-CMYKOVG_v2").contains(colorStrategyName);
      }
      // Output channels are handled only when the press handler lets "outputChannels" be overruled
      // and the strategy can switch extra inks off.
      if (iOverrulableParameterNames.contains("outputChannels") && supportsSwitchingOffExtraOutputInks)
      {
        hasOutputChannels = true;
      }
      
      if (iValidationMode == ValidationMode.STRICT)
      {
        ColorStrategyValidator colorStrategyValidator = new ColorStrategyValidator(iDevCapsProvider, workflowType);
        // With output channels, the strategy is checked without the ink set, since
        // validateOutputChannelsAndInkset then checks the inks against the strategy's default
        // inks.
        colorStrategyValidator.setInkSet(hasOutputChannels ? null : inkSet);
        validateParameter(validateParameters, colorStrategyValidator);
      }
      else
      {
        validateParameter(validateParameters, new SimpleValidator<String>("colorStrategy"));
      }
      
      if (hasOutputChannels) validateOutputChannelsAndInkset(validateParameters, colorStrategy, inkSet);
    }

    validateLILO(validateParameters, inkSet);

    // Variable data is checked last, against the ticket's "variableData" entry.
    validateParameter(validateParameters,
        new VariableDataValidator(iResolver, iJDFSupport, (Vector)iDFESettings.get("variableData")));

    return validateParameters;
  }
  /**
   * Each default ink is read as [ink name, ink book, descriptive name], and the descriptive name
   * is reduced to one letter: "black" gives K, names containing Orange, Green or Violet give O, G
   * or V, and any other name gives its first character. A channel is active when the ink set holds
   * that letter in upper case. Every ink-set letter must be among the strategy's letters, or
   * InvalidParameterException reports "inkSet > allowed". For example, defaults of Cyan, Magenta,
   * Yellow, black and Orange allow "CMYKO": the ink set "CMYK" passes with O inactive, while
   * "CMYKV" fails.
   */
  private void validateOutputChannelsAndInkset(Map<String, Object> validateParameters, DFE_IColorStrategy colorStrategy, String inkSet)
  throws InvalidParameterException
  {
    Collection<? extends Collection<String>> defaultInks = colorStrategy.getDefaultInks();
    List<Map<String, Object>> outputChannels = new ArrayList<Map<String, Object>>(defaultInks.size());
    StringBuilder builder = new StringBuilder(7);
    for (Collection<String> defaultInkAries : defaultInks)
    {
      String[] defaultInkAry = defaultInkAries.toArray(new String[0]);
      Map<String, Object> map = new HashMap<String, Object>();
      String n = defaultInkAry[2];
      if ("black".equalsIgnoreCase(n)) n = "K";
      else if (n.contains("Orange")) n = "O";
      else if (n.contains("Green")) n = "G";
      else if (n.contains("Violet")) n = "V";
      builder.append(n.charAt(0));
      map.put("channelActive", inkSet.contains(n.substring(0, 1).toUpperCase()));
      map.put("outputInkName", defaultInkAry[0]);
      map.put("outputInkBook", defaultInkAry[1]);
      outputChannels.add(map);
    }
    // The letters are reordered to a predefined set when one matches. The result replaces the ink
    // set in the result map.
    String allowedInks = getPredefinedInkSet(builder.toString());
    for (int n = 0; n < inkSet.length(); ++n)
    {
      if (!allowedInks.contains(inkSet.substring(n, n + 1)))
        throw new ValidationException.InvalidParameterException(colorStrategy.getName(), "colorStrategy", new Exception(inkSet + " > " + allowedInks));
    }
    validateParameters.put("outputChannels", outputChannels);
    validateParameters.put("inkSet", allowedInks);
  }

  /**
   * Returns the predefined spelling of a set with the same letters in any order, so "KCMYO" gives
   * "CMYKO". A string with no match is returned unchanged and not upper-cased.
   */
  private static String getPredefinedInkSet(String string)
  {
    String[] predefinedInkSets = { "CMYK", "CMYKO", "CMYKV", "CMYKG", "CMYKOV", "CMYKOG", "CMYKVG", "CMYKOVG" };
    String upperString = string.toUpperCase();
    for (String ink : predefinedInkSets)
    {
      if (equalsIgnoreOrder(upperString, ink)) return ink;
    }
    return string;
  }

  /**
   * Compares the sorted characters, so "YMCK" equals "CMYK". Repeated letters count, and strings
   * of different lengths are never equal.
   */
  private static boolean equalsIgnoreOrder(String string1, String string2)
  {
    int l1 = string1.length();
    int l2 = string2.length();
    if (l1 != l2) return false;
    char[] a1 = string1.toCharArray();
    Arrays.sort(a1);
    char[] a2 = string2.toCharArray();
    Arrays.sort(a2);
    return Arrays.equals(a1, a2);
  }

  /**
   * The minimum is fixed at 10. The maximum comes from RepeatWidthValidator for the given
   * substrate and is read from the press handler and device capabilities.
   */
  public double[] getMinMaxRepeatWidth(String substrate)
  {
    double[] minMaxRepeatWidth = new double[2];
    minMaxRepeatWidth[0] = 10.;
    RepeatWidthValidator repeatWidthValidator = new RepeatWidthValidator("repeatAreaWidth", substrate);
    repeatWidthValidator.setDevCapsProvider(iDevCapsProvider);
    repeatWidthValidator.setPressHandler(iPressHandler);
    minMaxRepeatWidth[1] = repeatWidthValidator.getMaxRepeatWidth();
    return minMaxRepeatWidth;
  }

  /**
   * A two-element {minimum, maximum} range from the press handler. validateMargins uses only the
   * maximum.
   */
  public double[] getMinMaxRepeatLength()
  {
    RepeatLengthValidator repeatLengthValidator = new RepeatLengthValidator("repeatAreaLength", iPressHandler);
    return repeatLengthValidator.getAvailableRepeatLengthRange();
  }

  /**
   * Linear search by ID. A null or unknown substrate gives null, which the repeat calculations
   * treat as no height extension or width reduction.
   */
  private DFE_ISubstrate getSubstrate(String substrate)
  {
    for (DFE_ISubstrate dfeSubstrate : iDevCapsProvider.getSubstrates())
    {
      if (dfeSubstrate.getID().equals(substrate)) return dfeSubstrate;
    }
    return null;
  }

  /**
   * Passes a null substrate and a scale of 1, so no substrate extension and no scaling are
   * applied.
   */
  @Deprecated
  public int[] getMinMaxVerticalRepeats(double minimumRepeatLength, double maximumRepeatLength,
      double verticalGap, double topMargin, double bottomMargin,
      double repeatCellSize)
  {
    return getMinMaxVerticalRepeats(minimumRepeatLength, maximumRepeatLength, verticalGap, topMargin, bottomMargin, repeatCellSize, null, 1.0);
  }


  /**
   * For example, 2.99999999 rounds to 3.0 and floors to 3 instead of 2.
   */
  private double roundedFloor(double aDouble)
  {
    // round to 4 decimals first so floating point noise doesn't change the floor
    double factor = 10000.0;
    double d = Math.round(aDouble * factor);
    d /= factor;
    return Math.floor(d);
  }

  /**
   * For example, 1.00000001 rounds to 1.0 and ceils to 1 instead of 2.
   */
  private double roundedCeil(double aDouble)
  {
    // same as floor
    double factor = 10000.0;
    double d = Math.round(aDouble * factor);
    d /= factor;
    return Math.ceil(d);
  }

  /**
   * n cells fit when n times the height plus (n - 1) gaps is at most the length minus both
   * margins, so n - 1 is at most (L - top - bottom - h) / (h + gap). For example, L = 1000,
   * margins 10, h = 100 and gap 5 give 880 / 105 = 8.38, a floor of 8 and at most 9 repeats. A
   * minimum length of 500 gives 380 / 105 = 3.62, a ceiling of 4 and at least 5 repeats. The
   * minimum is clamped to at most the maximum and at least 1.
   */
  public int[] getMinMaxVerticalRepeats(double minimumRepeatLength, double maximumRepeatLength,
                                        double verticalGap, double topMargin, double bottomMargin,
                                        double repeatCellSize, String substrate, double scaleV)
  {
    int[] minMaxRepeats = new int[2];
    double substrHeightExt;
    if (iValidationMode == ValidationMode.STRICT) // validate values based on devcaps
    {
      DFE_ISubstrate dfeSubstrate = getSubstrate(substrate);
      substrHeightExt = dfeSubstrate == null ? 0. : dfeSubstrate.getHeightExtension();
    }
    else
    {
      substrHeightExt = 0.0;
      scaleV = 1.0;
    }
    if (iValidationMode != ValidationMode.NONE) // do a validation based on the devCaps
    {
      // - maximum repeats
      double gap = verticalGap;
      // In STRICT mode the usable length shrinks by the substrate height extension and the scale:
      // 1000 with an extension of 0.02 and a scale of 1 becomes about 980.4.
      maximumRepeatLength /= (1.0 + substrHeightExt) * scaleV;
      double height = repeatCellSize;
      double realSpaceCount = (maximumRepeatLength - topMargin - bottomMargin - (height + gap) + gap) / (height + gap);
      int spaceCount = (int)roundedFloor(realSpaceCount);
      int maxRepeats = 1 + spaceCount;

      if (maxRepeats < 1) maxRepeats = 1;

      minMaxRepeats[1] = maxRepeats;

      // - minimum repeats
      minimumRepeatLength /= (1.0 + substrHeightExt) * scaleV;
      realSpaceCount = (minimumRepeatLength - topMargin  - bottomMargin - (height + gap) + gap) / (height + gap);
      spaceCount = (int)roundedCeil(realSpaceCount);
      int minRepeats = 1 + spaceCount;

      if (minRepeats > minMaxRepeats[1])
      {
        minRepeats = minMaxRepeats[1];
      }
      if (minRepeats < 1) minRepeats = 1;

      minMaxRepeats[0] = minRepeats;
    }
    else
    {
      // NONE gives the open range [0, Integer.MAX_VALUE], while the horizontal variant starts at
      // 1.
      minMaxRepeats[0] = 0;
      minMaxRepeats[1] = Integer.MAX_VALUE;
    }

    return minMaxRepeats;
  }

  @Deprecated
  public int[] getMinMaxHorizontalRepeats(double minimumRepeatWidth, double maximumRepeatWidth,
      double horizontalGap, double leftMargin, double rightMargin,
      double repeatCellWidth)
  {
    return getMinMaxHorizontalRepeats(minimumRepeatWidth, maximumRepeatWidth, horizontalGap, leftMargin, rightMargin, repeatCellWidth, null, 1.0);
  }

  /**
   * Uses the same cell-fitting formula as the vertical method, with width, horizontal gap and left
   * and right margins. In STRICT mode the widths are first reduced by the substrate's width
   * reduction factor and then divided by the scale. For example, 1600 with a reduction of 0.05 and
   * a scale of 2 gives 1520 / 2 = 760.
   */
  public int[] getMinMaxHorizontalRepeats(double minimumRepeatWidth, double maximumRepeatWidth,
      double horizontalGap, double leftMargin, double rightMargin,
      double repeatCellWidth, String substrate, double scaleH)
  {
    int[] minMaxRepeats = new int[2];
    double draperWidthReduction;
    if (iValidationMode == ValidationMode.STRICT) // validate values based on devcaps
    {
      DFE_ISubstrate dfeSubstrate = getSubstrate(substrate);
      draperWidthReduction = dfeSubstrate == null ? 0. : dfeSubstrate.getWidthReduction();
    }
    else
    {
      draperWidthReduction = 0.0;
      scaleH = 1.0;
    }

    if (iValidationMode != ValidationMode.NONE) // do a validation based on the devCaps
    {
      // - maximum repeats
      double gap = horizontalGap;
      maximumRepeatWidth *= 1.0 - draperWidthReduction;
      maximumRepeatWidth /= scaleH;
      double width = repeatCellWidth;
      double realSpaceCount = (maximumRepeatWidth - leftMargin - rightMargin - (width + gap) + gap) / (width + gap);
      int spaceCount = (int)roundedFloor(realSpaceCount);
      int maxRepeats = 1 + spaceCount;

      if (maxRepeats < 1) maxRepeats = 1;

      minMaxRepeats[1] = maxRepeats;

      // - minimum repeats
      minimumRepeatWidth *= 1.0 - draperWidthReduction;
      minimumRepeatWidth /= scaleH;
      realSpaceCount = (minimumRepeatWidth - leftMargin  - rightMargin - (width + gap) + gap) / (width + gap);
      spaceCount = (int)roundedCeil(realSpaceCount);
      int minRepeats = 1 + spaceCount;

      if (minRepeats > minMaxRepeats[1])
      {
        minRepeats = minMaxRepeats[1];
      }
      if (minRepeats < 1) minRepeats = 1;

      minMaxRepeats[0] = minRepeats;
    }
    else
    {
      // NONE gives [1, Integer.MAX_VALUE].
      minMaxRepeats[0] = 1;
      minMaxRepeats[1] = Integer.MAX_VALUE;
    }

    return minMaxRepeats;
  }

  /**
   * The cell size is taken from input file 0 only, as its trim box or media box. Any orientation
   * other than "0" or "180" swaps the axes, so a 210 x 297 box at "90" gives X = 297 and Y = 210.
   */
  private XYPair<Double> getRepeatCellDimensions(Boolean isTrimbox, String repeatCellOrientation)
  {
    XYPair<Double> pair = new XYPair<Double>();
    double repeatCellWidth = isTrimbox ?
    iInputFiles.get(0).getTrimBox().getX() : iInputFiles.get(0).getMediaBox().getX();
    double repeatCellHeight = isTrimbox ?
    iInputFiles.get(0).getTrimBox().getY() : iInputFiles.get(0).getMediaBox().getY();
    if (!"0" .equals(repeatCellOrientation) && !"180" .equals(repeatCellOrientation))
    {
      pair.setX(repeatCellHeight);
      pair.setY(repeatCellWidth);
    }
    else
    {
      pair.setX(repeatCellWidth);
      pair.setY(repeatCellHeight);
    }
    return pair;
  }


  /**
   * A job input file with lazily fetched, cached page sizes and ink list. The URL, file type and
   * file server proxy are fixed at construction.
   */
  public static class InputFile
  {
    /**
     * An ink used by an input file. The display name starts as null and is filled in by
     * retrieveGuiInkName.
     */
    public static class Color
    {
      private String iInkBook;
      private String iInkName;
      private String iGuiInkName;

      public Color(final String inkBook, final String inkName)
      {
        iInkBook = inkBook;
        iInkName = inkName;
      }

      public String getInkBook()
      {
        return iInkBook;
      }

      public void setInkBook(final String inkBook)
      {
        iInkBook = inkBook;
      }

      public String getInkName()
      {
        return iInkName;
      }

      public void setInkName(final String inkName)
      {
        iInkName = inkName;
      }

      public String getGuiInkName()
      {
        return iGuiInkName;
      }

      public void setGuiInkName(final String guiInkName)
      {
        iGuiInkName = guiInkName;
      }
    }

    private final BG_TURL iURL;
    private final FileType iFileType;
    private final FS_TProxy iFSProxy;

    private XYPair<Double> iTrimBox;
    private XYPair<Double> iMediaBox;
    private List<Color> iColors;

    public InputFile(BG_TURL url, FileType fileType, FS_TProxy fsProxy)
    {
      iURL = url;
      iFileType = fileType;
      iFSProxy = fsProxy;
    }

    public BG_TURL getURL()
    {
      return iURL;
    }

    public FileType getFileType()
    {
      return iFileType;
    }

    public XYPair<Double> getTrimBox()
    {
      // retrieveSizes always assigns both boxes, even with null dimensions, so the file server is
      // queried at most once per file for sizes.
      if (iTrimBox == null) retrieveSizes();
      return iTrimBox;
    }

    public XYPair<Double> getMediaBox()
    {
      if (iMediaBox == null) retrieveSizes();
      return iMediaBox;
    }

    public List<Color> getColors()
    {
      // When the reply holds no "Inks" vector, iColors stays null, so each call queries again and
      // returns null.
      if (iColors == null) retrieveInks();
      return iColors;
    }

    /**
     * Requests sizes and margins in one file server query, with 300000 as its first argument, and
     * wraps any failure in a RuntimeException. The trim box is HSize x VSize, and each dimension
     * is null unless it is a Double. A media dimension is margin + trim + margin, computed only
     * when all three are Doubles: HSize 210 with margins 3 and 3 gives 216.
     */
    @SuppressWarnings("unchecked")
    private void retrieveSizes()
    {
      Map<String, Object> query = new HashMap<String, Object>(6);

      query.put("VSize", BG_TAnyNull.sInstance);
      query.put("HSize", BG_TAnyNull.sInstance);
      query.put("TopMargin", BG_TAnyNull.sInstance);
      query.put("BottomMargin", BG_TAnyNull.sInstance);
      query.put("LeftMargin", BG_TAnyNull.sInstance);
      query.put("RightMargin", BG_TAnyNull.sInstance);

      Map<String, Object> result;
      try
      {
        result = iFSProxy.Query(300000, iURL, query, false);
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
      
      Object hSize = result.get("HSize");
      Object vSize = result.get("VSize");
      iTrimBox = new XYPair<Double>(
          hSize instanceof Double ? (Double)hSize : null, 
          vSize instanceof Double ? (Double)vSize : null );

      Object leftMargin = result.get("LeftMargin");
      Object rightMargin = result.get("RightMargin");
      Object topMargin = result.get("TopMargin");
      Object bottomMargin = result.get("BottomMargin");

      Double mediaWidth = null;
      if (hSize instanceof Double && leftMargin instanceof Double && rightMargin instanceof Double)
      {
        mediaWidth  = (Double)leftMargin + iTrimBox.getX() + (Double)rightMargin;
      }
      Double mediaHeight = null;
      if (vSize instanceof Double && topMargin instanceof Double && bottomMargin instanceof Double)
      {
        mediaHeight = (Double)topMargin + iTrimBox.getY() + (Double)bottomMargin;
      }
      iMediaBox = new XYPair<Double>( mediaWidth, mediaHeight);
    }

    /**
     * Each entry's "Type" becomes the ink book and its "Color" the ink name, in reply order, so
     * process inks appear with a book such as "process".
     */
    @SuppressWarnings("unchecked")
    private void retrieveInks()
    {
      Map<String, Object> query = new HashMap<String, Object>(1);

      query.put("Inks", BG_TAnyNull.sInstance);

      Map<String, Object> result;
      try
      {
        result = iFSProxy.Query(300000, iURL, query, false);
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }

      Object objColors = result.get("Inks");
      if (objColors instanceof Vector)
      {
        Vector<Map<String, Object>> colors = (Vector<Map<String, Object>>)objColors;
        List<InputFile.Color> inputFileColors = new ArrayList<InputFile.Color>();
        for (Map<String, Object> colorObj : colors)
        {
          String type = (String)colorObj.get("Type");
          String color = (String)colorObj.get("Color");
          inputFileColors.add(new InputFile.Color(type, color));
        }
        iColors = inputFileColors;
      }
    }

  }


  /**
   * A mutable pair in which X holds a width and Y a height. Either may be null when a size is
   * unknown.
   */
  public static class XYPair<T> 
  {
    private T iX;
    private T iY;

    public XYPair()
    {
      this(null, null);
    }

    public XYPair(T x, T y)
    {
      iX = x;
      iY = y;
    }

    public T getX()
    {
      return iX;
    }

    public void setX(T x)
    {
      iX = x;
    }

    public T getY()
    {
      return iY;
    }

    public void setY(T y)
    {
      iY = y;
    }

  }

}
