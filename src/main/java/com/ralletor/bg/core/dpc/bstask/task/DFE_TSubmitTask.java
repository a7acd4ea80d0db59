/*
 * Submits a print job to a DFE press. The ticket's inputs are type-checked and split into
 * graphical files and at most one JDF. The ticket parameters become validated print-job options.
 * The graphical files are then prepared: PPML is rewritten, and some PDF types go through an
 * embedding or LinkEdge sub-task. The result goes to the DFE server. doExecute fixes this order
 * and checks for cancellation between stages. The one-up list in the options holds indexes into
 * the graphical input list, so that list, the prepared-file list and those indexes must keep the
 * same order from validation to submission.
 */
package com.ralletor.bg.core.dpc.bstask.task;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.dpc.bstask.validation.InvalidJDFException;
import com.ralletor.bg.core.dpc.bstask.validation.JDFSupport;
import com.ralletor.bg.core.dpc.bstask.validation.MessageLogger;
import com.ralletor.bg.core.dpc.bstask.validation.NoLicenseException;
import com.ralletor.bg.core.dpc.bstask.validation.PrintJobTicketValidator;
import com.ralletor.bg.core.dpc.bstask.validation.PrintJobValidator;
import com.ralletor.bg.core.dpc.bstask.validation.ProxyProvider;
import com.ralletor.bg.core.dpc.bstask.validation.Resolver;
import com.ralletor.bg.core.dpc.bstask.validation.SubstrateValidator;
import com.ralletor.bg.core.dpc.bstask.validation.VDPOptionsNotOverrulableException;
import com.ralletor.bg.core.dpc.bstask.validation.ValidationException;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler2;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler3;
import com.ralletor.bg.core.frip.vardata.ppmllibj.PPML_TVarDataProducer;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.products.bs.bgmware.P_TProxy;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.session.ProductManager;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskCanceled;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.templatenames.T_ILookupHandler;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Implements Resolver and ProxyProvider so the PrintJobValidator can call back into the task for
 * smart-name resolution and the CMS proxy. The only per-instance state kept here is the follow-up
 * flag. Everything else passes through method arguments, apart from the static CMS proxy that all
 * instances share.
 */
public class DFE_TSubmitTask extends DFE_TTaskBase
  implements Resolver, ProxyProvider
{

  /**
   * Installs a user lookup handler on the task's name resolver and returns the handler that was
   * there before. When the current handler is not a chain, it is wrapped together with the new one
   * and is still asked first. The new handler then only answers names the previous one resolves to
   * null.
   */
  public T_ILookupHandler setLookupHandler(T_ILookupHandler aLookupHandler)
  {
    T_TName tName = GetTName();
    T_ILookupHandler previous = tName.getUserLookupHandler();
    if (previous instanceof ChainedLookupHandler)
        tName.SetUserLookupHandler(aLookupHandler);
    else
        tName.SetUserLookupHandler(new ChainedLookupHandler(previous, aLookupHandler));
    return previous;
  }

  /**
   * ProxyProvider entry point for the validator; it hands out the single class-wide CMS proxy,
   * creating it on first use.
   */
  public CMS_TProxy getCMSProxy()
    throws Exception
  {
    return getCreateCMSProxy();
  }

  /**
   * Resolver entry point used by the validator; the text is expanded by the base task's smart-name
   * resolution.
   */
  public String resolve(String aText)
    throws Resolver.ResolveException
  {
    return ResolveSmartNames(aText);
  }

  /**
   * Static and synchronized so that concurrent tasks create at most one proxy. Once created, the
   * proxy is kept in the static field and reused by every later call, whatever the instance.
   */
  private static synchronized CMS_TProxy getCreateCMSProxy()
    throws Exception
  {
    if (sCMSProxy == null)
      sCMSProxy = new CMS_TProxy(BGServerHost());
    return sCMSProxy;
  }

  /**
   * Asks the file server for the file's Type, PPMLCreator and NrPages, maps the Type text onto a
   * FileType constant, then refines it. A Type that names no constant makes valueOf throw
   * IllegalArgumentException, which is reported as an unsupported file type. A failed query is
   * reported as missing file info. Both become FatalUnitException. Any other failure, including a
   * null Type, for which valueOf throws NullPointerException, is wrapped in RuntimeException.
   */
  private PrintJobValidator.FileType checkFileType(BG_TURL aFile)
    throws DFE_TTaskBase.FatalUnitException
  {
    info("dfetask.info.PreparingInputFile", (Object)aFile.toString2());
    PrintJobValidator.FileType fileType = null;
    String typeName = null;
    try {
      FS_TProxy fsProxy = GetFSProxy();
      Hashtable query = new Hashtable();
      query.put("Type", BG_TAnyNull.sInstance);
      query.put("PPMLCreator", BG_TAnyNull.sInstance);
      query.put("NrPages", BG_TAnyNull.sInstance);
      Map fileInfo = fsProxy.Query(300000, aFile, query, false);
      typeName = (String)fileInfo.get("Type");
      fileType = PrintJobValidator.FileType.valueOf(typeName);
      // Compared case-insensitively, so both .vdt and .VDT count; only the PDFSC branch uses this
      // flag.
      boolean isVdt = ".vdt".equals(aFile.Extension().toLowerCase());
      switch (fileType) {
        case PPML: 
            Object creator = fileInfo.get("PPMLCreator");
            // Only PPML whose creator is exactly CVarDataConsumerPPML is accepted; a missing or
            // non-string creator is rejected the same way.
            if (!(creator instanceof String) || !("CVarDataConsumerPPML".equals(creator)))
            {
              error("dfetask.error.UnsupportedPPML", new Object[0]);
              throw new DFE_TTaskBase.FatalUnitException("No Esko PPML:" + creator);
            }
            break;

        case PDF: 
            Object pdfPages = fileInfo.get("NrPages");
            // A missing or non-numeric page count is taken as one page, so the type stays PDF; for
            // example, NrPages 4 turns it into MULTIPDF.
            int pdfPageCount = pdfPages instanceof Number ? ((Number)pdfPages).intValue() : 1;
            if (pdfPageCount > 1)
                fileType = PrintJobValidator.FileType.MULTIPDF;
            break;


        // A PDFSC file with the .vdt extension becomes VDT whatever its page count. Otherwise it
        // follows the same one-versus-many page rule as PDF and may become MULTIPDFSC.
        case PDFSC: 
              if (isVdt)
              {
                fileType = PrintJobValidator.FileType.VDT;
              }
              else
              {
                Object scPages = fileInfo.get("NrPages");
                int scPageCount = scPages instanceof Number ? ((Number)scPages).intValue() : 1;
                if (scPageCount > 1)
                  fileType = PrintJobValidator.FileType.MULTIPDFSC;
              }
              break;
      }

    } catch (DFE_TTaskBase.FatalUnitException e) {
      // Rethrown as is so that the PPML rejection above is not swallowed by the generic Exception
      // handler below.
      throw e;
    } catch (IllegalArgumentException e) {
      error("dfetask.error.UnsupportedFileType", new Object[] { typeName });
      throw new DFE_TTaskBase.FatalUnitException("Unsupported file type:" + typeName, e);
    } catch (FS_TProxy.BG_ECouldNotGetFileInfo e) {
      error("dfetask.error.CouldNotGetFileInfo", new Object[] { aFile.toString2() });
      throw new DFE_TTaskBase.FatalUnitException("CouldNotGetFileInfo", e);
    } catch (Exception e) {
        throw new RuntimeException("Checking file type of " + aFile.toString2() + " failed", e);
    }
    return fileType;
  }

  /**
   * Rewrites the file references of a PPML file. The producer reads aInput and streams it into the
   * consumer, which writes a new temp file with the same extension. The consumer is given the
   * input and output directories and counts the references it changed; that count is logged. Any
   * failure becomes a RuntimeException, so this step never raises FatalUnitException.
   */
  private BG_TURL preparePPML(BG_TURL aInput)
  {
    setStage("dfetask.stage.preparing_ppml");
    info("dfetask.info.preparing_ppml", (Object)aInput.toString2());
    try {
      BG_TURL output = TempFile(aInput.Extension());
      PPML_TVarDataProducer producer = new PPML_TVarDataProducer();
      Hashtable producerOptions = new Hashtable();
      producerOptions.put("JD_InputFile", aInput.toString());
      producer.Options(producerOptions);
      DFE_TPPMLConsumer consumer = new DFE_TPPMLConsumer(aInput.Parent(), output.Parent(), 1);
      Hashtable consumerOptions = new Hashtable();
      consumerOptions.put("JD_OutputFile", output.LocalName());
      consumer.Options(consumerOptions);
      producer.Process(consumer);
      log(0, "Processed " + consumer.getNumberOfChanges() + " file references\n", new Object[0]);
      return output;
    } catch (Exception e) {
      throw new RuntimeException("Failed to prepare PPML " + aInput.toString2(), e);
    }

  }

  /**
   * Runs the batchbrix.ppprepare sub-task with external images and files embedded, and returns the
   * sub-task's first output. The output directory is the job temp folder when the ticket has a job
   * ID. Otherwise it is a dot-prefixed folder under the job URL. Either one is registered as a
   * temp file. If neither name resolves, the input's own folder is used and nothing is registered.
   */
  private BG_TURL makeFAT(AT_TTicket aTicket, BG_TURL aInput)
    throws DFE_TTaskBase.FatalUnitException
  {
    setStage("dfetask.stage.preparing_pdf");
    info("dfetask.info.preparing_pdf", (Object)aInput.toString2());
    try {
      AT_TTicket embedTicket = new AT_TTicket();
      embedTicket.SetTaskName("batchbrix.ppprepare");
      Hashtable params = embedTicket.Parameters();
      params.put("EmbedExternalImages", new BG_TUInt32(1L));
      params.put("EmbedExternalFiles", new BG_TUInt32(1L));

      Vector inputs = new Vector();
      inputs.add(aInput);
      embedTicket.SetInputs(inputs);

      T_TName tName = GetTName();
      BG_TURL outputDir = null;
      String jobID = aTicket.JID();
      if (jobID != null && jobID.length() > 0)
        outputDir = tName.ResolveAsURL("<jobtempurl/>/<shortid/>");
      if (outputDir == null)
        outputDir = tName.ResolveAsURL("<joburl/>/.<shortid/>");
      if (outputDir != null)
        RegisterTempFile(outputDir, false);
      else
        outputDir = aInput.Parent();

      embedTicket.SetOutputDir(outputDir);

      AT_TTicket subTicket = LaunchSubTask(embedTicket);

      // A sub-task status above 1 ends this unit. Status 5 is turned into cancellation; any other
      // value stores an Error result on the parent ticket and fails the unit.
      if (subTicket.ExecutionStatus() > 1) {
          if (subTicket.ExecutionStatus() == 5) {
              throw new TW_ETaskCanceled("Embed All Task was canceled");
          }
          error("dfetask.error.linkedge_task_failed", (Object)aInput.toString2());
          Hashtable results = new Hashtable();
          results.put("Error", "Embed All task ended with error");
          aTicket.SetResults(results);
          throw new FatalUnitException("Embed All Task failed with error");
      }
      // A sub-task status of 1 is copied to this task, but never over a task status that is
      // already 2.
      if (subTicket.ExecutionStatus() == 1 && getStatus() != 2)
        setStatus(1);
      // Relies on the sub-task having produced at least one output; only the first one is used.
      return subTicket.Outputs().get(0);
    }
    catch (FatalUnitException e) {
        // Unit failures and cancellation pass through unchanged; any other exception is wrapped in
        // a RuntimeException.
        throw e;
    }
    catch (TW_ETaskCanceled e) {
        throw e;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

    /**
     * Same flow and output-folder choice as makeFAT, but through the LINKEDGETASK sub-task in PAF
     * mode; doExecute uses it for VDP jobs. Fonts are included, while password, XMP, XML and JPEG
     * are off, and the output name is set empty. Unlike makeFAT, status 5 gets no separate
     * handling here, so any status above 1 stores the Error result and fails the unit.
     */
    private BG_TURL makePAF(AT_TTicket aTicket, BG_TURL aInput)
            throws FatalUnitException
    {
        setStage("dfetask.stage.preparing_pdf");
        info("dfetask.info.preparing_pdf", (Object)aInput.toString2());
        try {
            AT_TTicket linkEdgeTicket = new AT_TTicket();
            linkEdgeTicket.SetTaskName("LINKEDGETASK");
            Hashtable params = linkEdgeTicket.Parameters();
            params.put("IncludeFonts", true);
            params.put("UnpackInLocalDir", false);
            params.put("IncludeFonts", true);
            params.put("PafMode",true);
            params.put("UsePassWord", false);
            params.put("PAF", true);
            params.put("XMP", false);
            params.put("XML", false);
            params.put("JPEG", false);
            Vector inputs = new Vector();
            inputs.add(aInput);
            linkEdgeTicket.SetInputs(inputs);

            T_TName tName = GetTName();
            BG_TURL outputDir = null;
            String jobID = aTicket.JID();
            if (jobID != null && jobID.length() > 0)
                outputDir = tName.ResolveAsURL("<jobtempurl/>/<shortid/>");
            if (outputDir == null) {
                outputDir = tName.ResolveAsURL("<joburl/>/.<shortid/>");
            }

            if (outputDir != null) {
                RegisterTempFile(outputDir, false);
            }else{
                outputDir = aInput.Parent();
            }
            linkEdgeTicket.SetOutputDir(outputDir);
            linkEdgeTicket.SetOutputName("");


            AT_TTicket subTicket = LaunchSubTask(linkEdgeTicket);

            if (subTicket.ExecutionStatus() > 1) {
                error("dfetask.error.linkedge_task_failed", (Object)aInput.toString2());
                Hashtable results = new Hashtable();
                results.put("Error", "LinkEdgeTask task ended with error");
                aTicket.SetResults(results);
                throw new FatalUnitException("LinkEdge Task failed with error");
            }
            if (subTicket.ExecutionStatus() == 1 && getStatus() != 2)
                setStatus(1);
            return subTicket.Outputs().get(0);
        }
        catch (FatalUnitException e) {
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

  /**
   * Copies the print job name from the ticket. When it is missing or empty, the template text <
   * file/> is used, so the option is always present for the validator.
   */
  private void addPrintJobName(Map<String,Object> aOptions, AT_TTicket aTicket)
  {
    String name = (String)aTicket.Parameters().get(PrintJobValidator.sPrintJobName);
    if (name == null || name.isEmpty())
        name = "< file/>";
    aOptions.put(PrintJobValidator.sPrintJobName, name);
  }

  /**
   * Lead-in sheets, lead-out sheets and die-cut print ink each fall back to the sFromDFETicketSN
   * marker when the ticket has no value for them.
   */
  private void addLiloParameters(Map<String, Object> aOptions, AT_TTicket aTicket)
  {
    Object value = aTicket.Parameters().get("numberOfLeadInSheets");
    if (value == null)
        value = PrintJobValidator.sFromDFETicketSN;
    aOptions.put("numberOfLeadInSheets", value);
    value = aTicket.Parameters().get("numberOfLeadOutSheets");
    if (value == null)
        value = PrintJobValidator.sFromDFETicketSN;
    aOptions.put("numberOfLeadOutSheets", value);
    value = aTicket.Parameters().get("dieCutPrintInk");
    if (value == null)
        value = PrintJobValidator.sFromDFETicketSN;
    aOptions.put("dieCutPrintInk", value);
  }

  /**
   * Defaults the template name to an empty string. preprocess later overwrites it with a source
   * marker when the step-and-repeat source is missing, the DFE ticket or the JDF.
   */
  private void addStepAndRepeatTemplateName(Map<String, Object> aOptions, AT_TTicket aTicket)
  {
      Object value = aTicket.Parameters().get("stepAndRepeatTemplateName");
      if (value == null)
          value = "";
      aOptions.put("stepAndRepeatTemplateName", value);
  }

  /**
   * Acts only when the ticket has no grids, since ticket grids are already in the copied options.
   * The default is one grid for one-up 0, with every filling parameter set to the DFE-ticket
   * marker.
   */
  private void addGrids(Map<String, Object> aOptions, AT_TTicket aTicket)
  {
      Vector grids = (Vector)aTicket.Parameters().get("grids");
      if (grids == null)
      {
          Hashtable ht = new Hashtable();
          ht.put("oneUpIndex", Integer.valueOf(0));
          setFillingParams(ht, PrintJobValidator.sFromDFETicketSN);
          Vector v = new Vector();
          v.add(ht);
          aOptions.put("grids", v);
      }
  }

  /**
   * tumble falls back to the DFE-ticket marker, but duplex falls back to Boolean.FALSE.
   * processOneUpList therefore sees a real boolean unless the JDF later replaces it.
   */
  private void addDuplexOptions(Map<String, Object> aOptions, AT_TTicket aTicket)
  {
    Object value = aTicket.Parameters().get("tumble");
    if (value == null)
        value = PrintJobValidator.sFromDFETicketSN;
    aOptions.put("tumble", value);
    value = aTicket.Parameters().get(PrintJobValidator.sDuplex);
    if (value == null)
        value = Boolean.FALSE;
    aOptions.put(PrintJobValidator.sDuplex, value);
  }

  /**
   * Relies on the ticket having a user name; the author option is its string form.
   */
  private void addAuthor(Map<String,Object> aOptions, AT_TTicket aTicket)
  {
      aOptions.put("author", aTicket.UserName().toString2());
  }

  private void addPriority(Map<String,Object> aOptions, AT_TTicket aTicket)
  {
      // Maps the ticket priority linearly, so -50 becomes 0 and 127 becomes 100. For example,
      // priority 0 gives round(50 * 100 / 177) = round(28.25) = 28. Nothing clamps the result, so
      // priorities outside -50..127 land below 0 or above 100.
      int priority = (int)(Math.round((aTicket.Priority() - -50) * 100.0D / 177.0D));
      aOptions.put("priority", Integer.valueOf(priority));
  }

  /**
   * Turns the task's source selectors into marker values for the validator. When the comment or
   * step-and-repeat source is missing or set to the DFE ticket, the related options get the
   * DFE-ticket marker; a JDF source gives them the JDF marker; any other value leaves them alone.
   * The ticket ID comes from variableTicket for VDP and from staticTicket otherwise.
   */
  private void preprocess(Map<String,Object> aOptions, boolean aVDP)
  {
    String source = (String)aOptions.get(sCommentSource);
    if (PrintJobValidator.sFromDFETicketSN.equals(source) || source == null)
    {
        aOptions.put("comment", PrintJobValidator.sFromDFETicketSN);
    }
    else if (PrintJobValidator.sFromJDFTicketSN.equals(source))
    {
        aOptions.put("comment", PrintJobValidator.sFromJDFTicketSN);
    }

    // remove both reads and drops the key, so only the generic ticket ID option carries it on; the
    // key for the other mode stays in the options.
    Object ticket = aOptions.remove(aVDP ? sVariableTicket : sStaticTicket);
    if (ticket != null)
        aOptions.put(PrintJobValidator.sTicketID, ticket);
    source = (String)aOptions.get(sStepAndRepeatSource);
    if (PrintJobValidator.sFromDFETicketSN.equals(source) || source == null)
    {
        setStepAndRepeatSettings(aOptions, PrintJobValidator.sFromDFETicketSN);
    }
    else if (PrintJobValidator.sFromJDFTicketSN.equals(source))
    {
        setStepAndRepeatSettings(aOptions, PrintJobValidator.sFromJDFTicketSN);
    }
      
    // Runs only under the new margin behaviour, and after setStepAndRepeatSettings, so any margin
    // selections that call just set are taken into account here.
    if (Boolean.TRUE.equals(aOptions.get(sMarginsNewBehavior)))
    {
        setMarginValueSettings(aOptions, PrintJobValidator.sFromDFETicketSN);
        setMarginValueSettings(aOptions, PrintJobValidator.sFromJDFTicketSN);
    }
    // Each one-up whose variable-data database comes from the JDF has its CSV settings reset. File
    // name and encoding point to the JDF, header name and separator are emptied, header use is
    // off, and the simple record count is 0.
    Vector oneUps = (Vector)aOptions.get(PrintJobValidator.sOneUps);
    if (oneUps != null) {
      Enumeration oneUpElements = oneUps.elements();
      while (oneUpElements.hasMoreElements()) {
        Map oneUp = (Map)oneUpElements.nextElement();
        Object dbType = oneUp.get("variableDataDbType");
        if (PrintJobValidator.sFromJDFTicketSN.equals(dbType))
        {
          oneUp.put("variableDataCSVEncoding", PrintJobValidator.sFromJDFTicketSN);
          oneUp.put("variableDataCSVFileName", PrintJobValidator.sFromJDFTicketSN);
          oneUp.put("variableDataCSVHeaderName", "");
          oneUp.put("variableDataCSVSeparator", "");
          oneUp.put("variableDataCSVUseHeader", Boolean.FALSE);
          oneUp.put("variableDataSimpleNrRecords", Integer.valueOf(0));
        }
      }
    }
  }

  /**
   * Each of the four margins takes the marker as its value only when its selection already equals
   * that marker. For example, margin2Selection holding the JDF marker makes margin2Value the JDF
   * marker, while a margin whose selection holds an actual choice keeps its value.
   */
  private void setMarginValueSettings(Map<String,Object> aOptions, Object aSource)
  {
      // aSource is both the selection value tested and the value stored.
      if (aSource.equals(aOptions.get("margin1Selection")))
        aOptions.put("margin1Value", aSource);
    if (aSource.equals(aOptions.get("margin2Selection")))
        aOptions.put("margin2Value", aSource);
    if (aSource.equals(aOptions.get("margin3Selection")))
        aOptions.put("margin3Value", aSource);
    if (aSource.equals(aOptions.get("margin4Selection")))
        aOptions.put("margin4Value", aSource);
  }
    
  /**
   * Sets every step-and-repeat option to the marker aSource, including the template name and the
   * gap, clipping and bleed options. Margin selections and values follow only when
   * MarginsNewBehavior is exactly FALSE or the source is the JDF, so a missing flag with a DFE
   * source leaves the margins untouched. finishingMarks follows only with the new behaviour and a
   * JDF source.
   */
  private void setStepAndRepeatSettings(Map<String,Object> aOptions, Object aSource)
  {
    aOptions.put("stepAndRepeatActive", aSource);
    aOptions.put("repeatAreaWidthSelection", aSource);
    aOptions.put("repeatAreaWidth", aSource);
    aOptions.put("repeatAreaLengthSelection", aSource);
    aOptions.put("repeatAreaLength", aSource);
    aOptions.put("repeatCellOrientation", aSource);
    aOptions.put("repeatCellTrimBox", aSource);
    aOptions.put("repeatHorizontal", aSource);
    aOptions.put("repeatHorizontalSelection", aSource);
    aOptions.put("repeatVertical", aSource);
    aOptions.put("repeatVerticalSelection", aSource);
    if (Boolean.FALSE.equals(aOptions.get(sMarginsNewBehavior))
        || PrintJobValidator.sFromJDFTicketSN.equals(aSource))
    {
        aOptions.put("margin1Selection", aSource);
        aOptions.put("margin1Value", aSource);
        aOptions.put("margin2Selection", aSource);
        aOptions.put("margin2Value", aSource);
        aOptions.put("margin3Selection", aSource);
        aOptions.put("margin3Value", aSource);
        aOptions.put("margin4Selection", aSource);
        aOptions.put("margin4Value", aSource);
    }
    if (Boolean.TRUE.equals(aOptions.get(sMarginsNewBehavior))
        && PrintJobValidator.sFromJDFTicketSN.equals(aSource))
    {
        aOptions.put("finishingMarks", aSource);
    }
    aOptions.put("gapHorizontal", aSource);
    aOptions.put("gapVertical", aSource);
    aOptions.put("clippingMaskActive", aSource);
    aOptions.put("widthBleed", aSource);
    aOptions.put("stepAndRepeatTemplateName", aSource);
    // Every grid gets the marker in its filling parameters. oneUpIndex is replaced only for a JDF
    // source, so with a DFE source each grid keeps its one-up.
    Vector grids = (Vector)aOptions.get("grids");
    if (grids != null)
    {
      Enumeration gridElements = grids.elements();
      while (gridElements.hasMoreElements())
      {
        Map grid = (Map)gridElements.nextElement();
          if (PrintJobValidator.sFromJDFTicketSN.equals(aSource))
            grid.put("oneUpIndex", aSource);
        setFillingParams(grid, aSource);
      }
    }
  }

  private void setFillingParams(Map<String,Object> aGrid, Object aSource)
  {
    aGrid.put("fillingBlockSize", aSource);
    aGrid.put("fillingBlockUnit", aSource);
    aGrid.put("fillingGapsActivated", aSource);
    aGrid.put("fillingGapSize", aSource);
    aGrid.put("fillingGapUnit", aSource);
    aGrid.put("fillingMode", aSource);
    aGrid.put("fillingStartDirection", aSource);
    aGrid.put("fillingStartPoint", aSource);
  }

  /**
   * Completes the one-up list so that every graphical input is used. It collects the indexes
   * already in use: fronts, plus backs when duplex is TRUE; without duplex the back indexes are
   * dropped. It fails if any index is past the input count, then appends each unused input in
   * order. With duplex, an unused input becomes the back of the last one-up when that one has no
   * back key; otherwise it starts a new front one-up. Example: duplex, three inputs and no one-ups
   * give [{front 0, back 1}, {front 2}].
   */
  private void processOneUpList(Map<String,Object> aOptions, List<PrintJobValidator.InputFile> aInputFiles)
    throws DFE_TTaskBase.FatalUnitException
  {
    Boolean duplex = (Boolean)aOptions.get(PrintJobValidator.sDuplex);
    Vector oneUps = (Vector)aOptions.get(PrintJobValidator.sOneUps);
    if (oneUps == null)
        oneUps = new Vector();
    SortedSet usedIndexes = new TreeSet();
    Iterator it = oneUps.iterator();
    while (it.hasNext()) {
      Map oneUp = (Map)it.next();
      Integer frontIndex = (Integer)oneUp.get(PrintJobValidator.sInputFileIndex);
      // Negative indexes mark an empty side and are not counted as used.
      if (frontIndex != null && frontIndex.intValue() >= 0)
          usedIndexes.add(frontIndex);
      if (Boolean.TRUE.equals(duplex)) {
        Integer backIndex = (Integer)oneUp.get(PrintJobValidator.sInputFileIndex2);
        if (backIndex != null && backIndex.intValue() >= 0)
            usedIndexes.add(backIndex);
      } else
          oneUp.remove(PrintJobValidator.sInputFileIndex2);
    }
    int inputCount = aInputFiles.size();
    it = usedIndexes.iterator();
    while (it.hasNext()) {
      Integer index = (Integer)it.next();
      // The set is sorted, so the smallest bad index is reported, 1-based; for example, index 2
      // with only two inputs reports 3.
      if (index.intValue() >= inputCount) {
        error("dfetask.error.NotEnoughInputs", (Object)new Integer(index.intValue() + 1));
        throw new DFE_TTaskBase.FatalUnitException("Not enough inputs");
      }
    }
    for (int fileIndex = 0; fileIndex < aInputFiles.size(); fileIndex++) {
      if (!usedIndexes.contains(new Integer(fileIndex))) {
        boolean addedAsBack = false;
        if (Boolean.TRUE.equals(duplex) && !oneUps.isEmpty()) {
          Map lastOneUp = (Map)oneUps.lastElement();
          if (!lastOneUp.containsKey(PrintJobValidator.sInputFileIndex2)) {
            lastOneUp.put(PrintJobValidator.sInputFileIndex2, new Integer(fileIndex));
            log(0, "Adding input file index %d to the One-Up Back list\n", (Object) (fileIndex + 1));
            addedAsBack = true;
          }
        }
        if (!addedAsBack) {
            Hashtable frontOneUp = new Hashtable();
            frontOneUp.put(PrintJobValidator.sInputFileIndex, new Integer(fileIndex));
            oneUps.add(frontOneUp);
            log(0, "Adding input file index %d to the One-Up Front list\n", (Object) (fileIndex + 1));
        }
      }
    }
    aOptions.put(PrintJobValidator.sOneUps, oneUps);
  }

  /**
   * Builds a list that runs parallel to the one-ups. A one-up whose front or back URL has the .vdt
   * extension is added as itself; any other one-up gets an empty table so positions still match.
   * The extension test here is case-sensitive. Needs the one-up indexes to be valid already, which
   * processOneUpList or getOneUpsFromJDF guarantees. variableData is set only when a VDT is
   * present and is removed otherwise.
   */
  private void addVariableData(Map<String,Object> aOptions, AT_TTicket aTicket, List<PrintJobValidator.InputFile> aInputFiles)
  {
    Vector variableData = new Vector();
    boolean hasVDT = false;
    Iterator it = ((Collection)aOptions.get(PrintJobValidator.sOneUps)).iterator();
    while (it.hasNext()) {
      Map oneUp = (Map)it.next();
      BG_TURL frontURL = null;
      BG_TURL backURL = null;
      Integer index = (Integer)oneUp.get(PrintJobValidator.sInputFileIndex);
      if (index != null && index.intValue() >= 0)
          frontURL = aInputFiles.get(index.intValue()).getURL();
      index = (Integer)oneUp.get(PrintJobValidator.sInputFileIndex2);
      if (index != null && index.intValue() >= 0)
        backURL = aInputFiles.get(index.intValue()).getURL();
      if (!".vdt".equals(frontURL == null ? null : frontURL.Extension())
              && !".vdt".equals(backURL == null ? null : backURL.Extension())) {
        variableData.add(new Hashtable());
      } else {
        hasVDT = true;
        variableData.add(oneUp);
      }
    }
    if (hasVDT)
      aOptions.put("variableData", variableData);
    else
        aOptions.remove("variableData");
  }

  /**
   * Finds the file behind a product part name; a null or blank name gives null. With Products
   * enabled and licensed, the name is tried first as a Part name, then as a Product ID, in which
   * case the product's first part is used. A missing product, a product without parts or a part
   * without a URL fails the unit. A missing license raises NoLicenseException, which
   * getOneUpsFromJDF turns into a fatal error.
   */
  private BG_TURL getProductPartURL(String aName)
    throws DFE_TTaskBase.FatalUnitException, NoLicenseException
  {
    if (aName != null && aName.trim().length() > 0) {
      try {
        P_TProxy productProxy = TW_TTask.GetProductProxy();
        if (!productProxy.isEnabledAndHasLicense()) {
          log(0, "No license for Products feature or Products is not enabled", new Object[0]);
          throw new NoLicenseException("No license for Products feature or Products is not enabled");
        }
        ProductManager productManager = productProxy.createProductManager();
        Part part = productManager.getPartFromName(aName);
        if (part == null) {
          log(1, "No Part found for name %s", (Object) aName);
          Product product = productManager.getProductFromProdID(aName);
          if (product == null) {
            error("dfetask.error.NoProductOrPartFound", (Object) aName);
            throw new DFE_TTaskBase.FatalUnitException("No Product or Part found with ProductID=" + aName);
          }
          Collection parts = product.getParts();
          if (parts.isEmpty()) {
            error("dfetask.error.ProductHasNotParts", (Object) product.getName());
            throw new DFE_TTaskBase.FatalUnitException("Product " + product.getName() + " has not parts");
          }
          Iterator it = parts.iterator();
          ProductPart productPart = (ProductPart)it.next();
          if (productPart == null)
              return null;
          part = productPart.getPart();
        }
        if (part == null)
            return null;
        BG_TURL url = part.getURL();
        if (url == null) {
          error("dfetask.error.PartHasNoURL", (Object) part.getName());
          throw new DFE_TTaskBase.FatalUnitException("Part " + part.getName() + "  has not URL assigned");
        }
        return url;
      } catch (DFE_TTaskBase.FatalUnitException e) {
        throw e;
      } catch (NoLicenseException e) {
        throw e;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return null;
  }

  /**
   * Replaces both the one-up list and the graphical input list with what the JDF describes.
   * aInputFiles is cleared and rebuilt from each one-up's FrontURL and BackURL: a string is
   * resolved as a product part, a URL is used as is. Each file is type-checked and appended, and
   * its position becomes the one-up's front or back index; two one-ups with both sides give 0,1
   * and 2,3. A one-up with no file fails. The caller's list is changed in place, so these files
   * are the ones later prepared and submitted.
   */
  private void getOneUpsFromJDF(Map<String,Object> aOptions, JDFSupport aJDFSupport, List<PrintJobValidator.InputFile> aInputFiles)
    throws DFE_TTaskBase.FatalUnitException
  {
    try {
      Vector oneUps = (Vector)aJDFSupport.retrieveValue(PrintJobValidator.sOneUps);
      aInputFiles.clear();
      Iterator it = oneUps.iterator();
      
      while (it.hasNext()) {
        Hashtable oneUp = (Hashtable)it.next();
        int fileCount = 0;
        Object urlValue = oneUp.get("FrontURL");
        BG_TURL url = null;
        if (urlValue instanceof String)
            url = getProductPartURL((String)urlValue);
        else if (urlValue instanceof BG_TURL)
            url = (BG_TURL)urlValue;
        if (url != null) {
          PrintJobValidator.FileType frontType = checkFileType(url);
          aInputFiles.add(new PrintJobValidator.InputFile(url, frontType, GetFSProxy()));
          oneUp.put(PrintJobValidator.sInputFileIndex, new Integer(aInputFiles.size() - 1));
          fileCount++;
        }
        urlValue = oneUp.get("BackURL");
        url = null;
        if (urlValue instanceof String)
            url = getProductPartURL((String)urlValue);
        else if (urlValue instanceof BG_TURL)
            url = (BG_TURL)urlValue;
        if (url != null) {
          PrintJobValidator.FileType backType = checkFileType(url);
          aInputFiles.add(new PrintJobValidator.InputFile(url, backType, GetFSProxy()));
          oneUp.put(PrintJobValidator.sInputFileIndex2, new Integer(aInputFiles.size() - 1));
          fileCount++;
        }
        if (fileCount == 0) {
          error("dfetask.error.NoFileInOneUp");
          throw new DFE_TTaskBase.FatalUnitException("No files found for oneup:" + oneUp);
        }
      }
      aOptions.put(PrintJobValidator.sOneUps, oneUps);
    } catch (FileNotFoundException e) {
      // JDF read, parse and license problems become logged fatal errors; any other Throwable,
      // including Errors, is logged and wrapped in a RuntimeException.
      error("dfetask.error.FailedToReadJDF", (Object) e.getMessage());
      throw new DFE_TTaskBase.FatalUnitException(e.getMessage(), e);
    } catch (InvalidJDFException e) {
      error("dfetask.error.InvalidJDF", e.getJDFFile(), e.getMessage());
      throw new DFE_TTaskBase.FatalUnitException(e.getMessage(), e);
    } catch (NoLicenseException e) {
      error("dfetask.error.NoLicense", e.getFeature());
      throw new DFE_TTaskBase.FatalUnitException(e.getMessage(), e);
    } catch (DFE_TTaskBase.FatalUnitException e) {
      throw e;
    } catch (Throwable t) {
      log(t);
      throw new RuntimeException(t.getMessage(), t);
    }

  }

  /**
   * Overwrites duplex and tumble with the JDF's values. A non-Boolean value fails the cast and
   * ends up wrapped by the Throwable handler. JDF problems are mapped the same way as in
   * getOneUpsFromJDF.
   */
  private void getDuplexSettingsFromJDF(Map<String,Object> aOptions, JDFSupport aJDFSupport)
  {
    try {
      Boolean value = (Boolean)aJDFSupport.retrieveValue(PrintJobValidator.sDuplex);
      aOptions.put(PrintJobValidator.sDuplex, value);
      value = (Boolean)aJDFSupport.retrieveValue("tumble");
      aOptions.put("tumble", value);
    } catch (FileNotFoundException e) {
      error("dfetask.error.FailedToReadJDF", (Object) e.getMessage());
      throw new DFE_TTaskBase.FatalUnitException(e.getMessage(), e);
    } catch (InvalidJDFException e) {
      error("dfetask.error.InvalidJDF", e.getJDFFile(), e.getMessage());
      throw new DFE_TTaskBase.FatalUnitException(e.getMessage(), e);
    } catch (NoLicenseException e) {
      error("dfetask.error.NoLicense", e.getFeature());
      throw new DFE_TTaskBase.FatalUnitException(e.getMessage(), e);
    } catch (DFE_TTaskBase.FatalUnitException e) {
      throw e;
    } catch (Throwable t) {
      log(t);
      throw new RuntimeException(t.getMessage(), t);
    }

  }

  /**
   * Turns the ticket parameters into validated options. OneUpFronts is renamed to the one-up key
   * in the ticket itself before the copy is made, so the ticket changes too. The copy then gets
   * defaults, markers, JDF duplex settings, the completed one-up list and variable data, in that
   * order. Each step needs the one before: one-up completion reads duplex, and variable data reads
   * the one-up indexes.
   */
  private Map<String,Object> validatePrintJobOptions(DFE_TManager.CFSDevice aDevice, AT_TTicket aTicket, boolean aVDP, JDFSupport aJDFSupport, List<PrintJobValidator.InputFile> aInputFiles)
    throws DFE_TTaskBase.FatalUnitException
  {
    Map result = null;
    Object oneUpFronts = aTicket.Parameters().remove("OneUpFronts");
    if (oneUpFronts != null)
      aTicket.Parameters().put(PrintJobValidator.sOneUps, oneUpFronts);
    Map options = (Map)UTL_TObjectCopier.Copy(aTicket.Parameters());
    addPrintJobName(options, aTicket);
    addAuthor(options, aTicket);
    addPriority(options, aTicket);
    addLiloParameters(options, aTicket);
    addStepAndRepeatTemplateName(options, aTicket);
    addGrids(options, aTicket);
    addDuplexOptions(options, aTicket);
    preprocess(options, aVDP);
    // Duplex comes from the JDF before the one-ups are handled, because processOneUpList decides
    // how to treat back indexes from the duplex value.
    Object source = options.get(sDuplexSource);
    if (PrintJobValidator.sFromJDFTicketSN.equals(source))
      getDuplexSettingsFromJDF(options, aJDFSupport);
    source = options.get(sOneUpSource);
    if (PrintJobValidator.sFromJDFTicketSN.equals(source))
        getOneUpsFromJDF(options, aJDFSupport, aInputFiles);
    else
        processOneUpList(options, aInputFiles);
    addVariableData(options, aTicket, aInputFiles);
    // The validator gets the target press's handler and device capabilities, and calls back into
    // this task for resolution, logging and proxies.
    PrintJobValidator validator = new PrintJobValidator(aVDP);
    validator.setPressHandler(aDevice.getDFEPress().getPressHandler());
    validator.setDevCapsProvider(aDevice.getDFEPress().getDevCapsProvider());
    validator.setResolver(this);
    validator.setMessageLogger(this);
    validator.setProxyProvider(this);
    validator.setJDFSupport(aJDFSupport);
    validator.setSubstrateIdentificator(SubstrateValidator.SubstrateIdentificator.IDOrName);
    validator.setPrintJobTicketIdentificator(PrintJobTicketValidator.PrintJobTicketIdentificator.IDOrName);
    validator.setInputFiles(aInputFiles);
    try {
      // Each specific validation failure is logged under a message key suffixed with the parameter
      // name and ends the unit with FatalUnitException. The subclasses are caught before the
      // generic ValidationException, which becomes a RuntimeException.
      result = validator.validate(options);
    } catch (ValidationException.OutOfBoundsException e) {
      if (e.isTooSmall())
        error("dfetask.error.ParameterTooSmall." + e.getParameterName(), e.getValue(), e.getBoundsValue());
      else
          error("dfetask.error.ParameterTooLarge." + e.getParameterName(), e.getValue(), e.getBoundsValue());
      throw new DFE_TTaskBase.FatalUnitException(e.getMessage(), e);
    } catch (ValidationException.OutOfRangeException e) {
      error("dfetask.error.ParameterOutOfRange." + e.getParameterName(), e.getValue(), e.getMinValue(), e.getMaxValue());
      throw new DFE_TTaskBase.FatalUnitException(e.getMessage(), e);
    } catch (ValidationException.FileSpecNotFound e) {
      error("dfetask.error.FileNotFound." + e.getParameterName(), e.getParameter());
      throw new DFE_TTaskBase.FatalUnitException(e.getMessage(), e);
    } catch (ValidationException.InvalidParameterException e) {
      error("dfetask.error.InvalidParameter." + e.getParameterName(), e.getParameter());
      throw new DFE_TTaskBase.FatalUnitException(e.getMessage(), e);
    } catch (ValidationException.InvalidCharacterException e) {
      // Lists the illegal characters separated by single spaces; for example, { '<', '>' } becomes
      // "< >".
      char[] illegalCharacters = e.getIllegalCharacters();
      StringBuffer chars = new StringBuffer();
      for (int i = 0; i < illegalCharacters.length - 1; i++) {
        chars.append(illegalCharacters[i]);
        chars.append(' ');
      }
      chars.append(illegalCharacters[illegalCharacters.length - 1]);
      error("dfetask.error.InvalidCharacter." + e.getParameterName(), e.getValue(), (Object) e.getIllegalCharacter(), (Object) chars.toString());
      throw new DFE_TTaskBase.FatalUnitException(e.getMessage(), e);
    } catch (ValidationException.MultipleInputsNotSupportedException e) {
      error("dfetask.error.MultipleInputsNotSupported", (Object) new Integer(aInputFiles.size()));
      throw new DFE_TTaskBase.FatalUnitException("Multiple inputs are not supported:" + aInputFiles.size(), e);
    } catch (ValidationException e) {
      throw new RuntimeException(e.getMessage(), e);
    } catch (Resolver.ResolveException e) {
     error("dfetask.error.FailedToResolve." + e.getParameterName(), e.getValue(), e.getResolvedValue());
     // Rethrowing the cause lets the nested catch clauses pick a specific message for JDF read,
     // parse or license problems. Any other cause is only logged. The unit fails either way.
     Throwable cause = e.getCause();
     if (cause != null)
        try {
          throw cause;
        } catch (FileNotFoundException notFound) {
           error("dfetask.error.FailedToReadJDF", (Object) notFound.getMessage());
        } catch (InvalidJDFException invalid) {
           error("dfetask.error.InvalidJDF", invalid.getJDFFile(), invalid.getMessage());
        } catch (NoLicenseException noLicense) {
           error("dfetask.error.NoLicense", noLicense.getFeature());
        } catch (Throwable other) {
           log(cause);
        }

     throw new DFE_TTaskBase.FatalUnitException(e.getMessage(), e);
    } catch (VDPOptionsNotOverrulableException e) {
     error("dfetask.error.VDPOptionsNotOverrulable", aDevice.getDFEServer().getInfo().getDFEType());
     throw new DFE_TTaskBase.FatalUnitException(e.getMessage(), e);
    }

    // Administrative job data is added only for presses whose handler is a DFE_IPressHandler2.
    if (aDevice.getDFEPress().getPressHandler() instanceof DFE_IPressHandler2)
        addAdminInfo(aTicket, aJDFSupport, result);
    // The completed one-up list from the working options replaces any one-up value in the result.
    // submitPrintJob takes it out again to build the front and back file arrays.
    result.put(PrintJobValidator.sOneUps, options.get(PrintJobValidator.sOneUps));
    return result;
  }

    /**
     * Always adds the job server host. Job fields are added only when the ticket has a job ID, and
     * each one only when it is non-null. A failed job lookup is logged and leaves just the host
     * and job ID. A failed customer lookup only drops the customer name.
     */
    protected void addAdminInfo(AT_TTicket aTicket, JDFSupport aJDFSupport, Map<String, Object> aOptions)
    {
        aOptions.put("cwfsJobServer", BGServerHost());
        String jobID = aTicket.JID();
        if (jobID != null && jobID.length() > 0) {
            aOptions.put("cwfsJobId", jobID);
            J_TJobWrapper jobWrapper = null;
            try {
                jobWrapper = GetJProxy().GetJob(jobID);
            }
            catch (Exception e) {
                log(0, "Failed to add administrative info", e);
            }
            if (jobWrapper != null) {
                String value = jobWrapper.getOrderId();
                if (value != null)
                    aOptions.put("cwfsJobOrderId", value);
                value = jobWrapper.getSubOrderId();
                if (value != null)
                    aOptions.put("cwfsJobSubOrderId", value);
                value = jobWrapper.getProjectId();
                if (value != null)
                    aOptions.put("cwfsJobProjectId", value);
                value = jobWrapper.getName();
                if (value != null)
                    aOptions.put("cwfsJobName", value);
                value = jobWrapper.getDescription();
                if (value != null)
                    aOptions.put("cwfsJobDescription", value);
                Date dueDate = jobWrapper.getDueDate();
                if (dueDate != null)
                    aOptions.put("cwfsJobDueDate", dueDate);
                value = jobWrapper.getCategory();
                if (value != null)
                    aOptions.put("cwfsJobCategory", value);
                value = jobWrapper.getCustomerRef();
                if (value != null)
                    aOptions.put("cwfsJobCustomerJobReference", value);
                value = jobWrapper.getCSR();
                if (value != null)
                    aOptions.put("cwfsJobCustomerServiceRepresentative", value);
                value = jobWrapper.getCSREMail();
                if (value != null)
                    aOptions.put("cwfsJobCustomerEmail", value);
                value = jobWrapper.getCustomer();
                if (value != null) {
                    aOptions.put("cwfsJobCustomerId", value);
                    try {
                        String customerName = GetJProxy().GetCustomer(value).getName();
                        if (customerName != null)
                            aOptions.put("cwfsJobCustomerName", customerName);
                    }
                    catch (Exception e) {
                        log(0, "Failed to add administrative info cwfsJobCustomerName", e);
                    }
                }
            }
        }
    }

  /**
   * Converts URLs to local files position by position. A null list gives null and a null URL gives
   * a null entry, so the arrays stay aligned with the one-ups.
   */
  private File[] makeFiles(List<BG_TURL> aURLs)
  {
    File[] files = null;
    if (aURLs != null) {
      files = new File[aURLs.size()];
      for (int i = 0; i < aURLs.size(); i++) {
        BG_TURL url;
        try {
          url = aURLs.get(i);
          files[i] = url == null ? null : new File(url.LocalName());
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    }
    return files;
  }

  /**
   * Indexes were assigned against the graphical input list. They stay valid for aURLs because
   * prepareInputFiles returns exactly one URL per input, in the same order.
   */
  private List<BG_TURL>[] getOneUps(List<Map<String,Object>> aOneUpList, List<BG_TURL> aURLs)
  {
    // Index 0 holds the fronts and index 1 the backs. Both have one entry per one-up, with null
    // where no index is set. The indexes point into aURLs, which keeps the order of the input
    // files.
    ArrayList[] oneUps = new ArrayList[2];
    ArrayList fronts = new ArrayList();
    ArrayList backs = new ArrayList();
    Iterator it = aOneUpList.iterator();
    while (it.hasNext()) {
      Map oneUp = (Map)it.next();
      Integer index = (Integer)oneUp.get(PrintJobValidator.sInputFileIndex);
      if (index != null && index.intValue() >= 0)
        fronts.add(aURLs.get((index.intValue())));
      else
          fronts.add(null);
      index = (Integer)oneUp.get(PrintJobValidator.sInputFileIndex2);
      if (index != null && index.intValue() >= 0)
        backs.add(aURLs.get((index.intValue())));
      else
          backs.add(null);
    }
    oneUps[0] = fronts;
    oneUps[1] = backs;
    return oneUps;
  }

  /**
   * Sends the prepared files and options to the DFE server. The one-up list is removed from the
   * options and turned into parallel front and back File arrays. A Hashtable copy drops the ticket
   * ID and job name, which are passed as separate arguments, and also the workflow type, duplex
   * and die-cut input ink. A returned print job ID is recorded as the ticket source. A null ID is
   * logged as an error without throwing.
   */
  private void submitPrintJob(DFE_TManager.CFSDevice aDevice, AT_TTicket aTicket, Map<String,Object> aOptions, List<BG_TURL> aFiles)
  {
    List<Map<String,Object>> oneUpList = (List<Map<String,Object>>) aOptions.remove(PrintJobValidator.sOneUps);
    List<BG_TURL>[] oneUps = oneUpList == null ? null : getOneUps(oneUpList, aFiles);
    File[] frontFiles = oneUps == null ? null : (oneUps.length > 0 ? makeFiles(oneUps[0]) : null);
    File[] backFiles = oneUps == null ? null : (oneUps.length > 1 ? makeFiles(oneUps[1]) : null);
    // Follow-up stays on only if it was already on and the options carry no vdpOptions; Execute
    // reads this flag after the run.
    setFollowUp(isFollowUp() && !aOptions.containsKey("vdpOptions"));
    setStage("dfetask.stage.submit_to_dfe");
    StringBuffer names = new StringBuffer();
    boolean first = true;
    Iterator it = aFiles.iterator();
    while (it.hasNext()) {
      BG_TURL url = (BG_TURL)it.next();
      if (!first)
          names.append(", ");
      names.append(url.FileName());
      first = false;
    }
    info("dfetask.submit_to_dfe", (Object) names.toString());
    String printJobID = null;
    try {
      if (GetDebugLevel() >= 1L) {
          log(0, "SubmitOptions:\n", new Object[0]);
          Iterator entryIterator = aOptions.entrySet().iterator();
          while (entryIterator.hasNext()) {
              Map.Entry entry = (Map.Entry)entryIterator.next();
              log(0, String.valueOf(entry.getKey()) + " = " + String.valueOf(entry.getValue()) + "\n", new Object[0]);
          }
      }
      Hashtable options = new Hashtable(aOptions.size());
      // Hashtable rejects null keys and values, so a null option fails here and surfaces as the
      // print job creation failure below.
      options.putAll(aOptions);
      String ticketID = (String)options.remove(PrintJobValidator.sTicketID);
      String printJobName = (String)options.remove(PrintJobValidator.sPrintJobName);
      options.remove(PrintJobValidator.sWorkflowType);
      options.remove(PrintJobValidator.sDuplex);
      options.remove(PrintJobValidator.sDieCutInputInk);
      DFE_TPress press = aDevice.getDFEPress();
      DFE_TDFEServer server = aDevice.getDFEServer();
      printJobID = server.submitPrintJob(this, press, printJobName, frontFiles, backFiles, ticketID, options, isFollowUp());
      if (printJobID != null) {
        String submittedName = press.getPrintJobName(printJobID);
        info("dfetask.SubmittedPrintJob", (Object) submittedName, (Object) server.getInfo().getHost(), (Object) press.getInfo().getName());
        log(0, "Internal Print Job ID on DFE: '" + printJobID + "'\n", new Object[0]);
        String host = server.getInfo().getHost();
        String pressID = press.getInfo().getID();
        aTicket.SetSource("dfe://" + host + "/" + pressID + "/" + printJobID);
      } else
          error("dfetask.print_job_creation_failed", new Object[0]);
    } catch (Exception e) {
       throw new RuntimeException("Failed to create Print Job", e);
    }

  }

  /**
   * Produces one prepared URL per input, in input order, so one-up indexes into the input list
   * still point at the matching prepared file. Cancellation is checked after each file, because
   * preparation can run sub-tasks.
   */
  private List<BG_TURL> prepareInputFiles(AT_TTicket aTicket, List<PrintJobValidator.InputFile> aInputFiles, boolean aVDP)
    throws TW_ETaskCanceled
  {
    ArrayList prepared = new ArrayList(aInputFiles.size());
    Iterator it = aInputFiles.iterator();
    while (it.hasNext()) {
      PrintJobValidator.InputFile inputFile = (PrintJobValidator.InputFile)it.next();
      BG_TURL url = inputFile.getURL();
      prepared.add(prepareInputFile(aTicket, inputFile.getFileType(), url, aVDP));
      if (Canceled())
        throw new TW_ETaskCanceled();
    }
    return prepared;
  }

  /**
   * PPML is rewritten. PDFSC, PDFPLA and MULTIPDFSC go through a sub-task: LinkEdge PAF for VDP,
   * embedding otherwise. JDF, PDF, MULTIPDF and VDT pass through unchanged. A type outside these
   * cases leaves the result null.
   */
  private BG_TURL prepareInputFile(AT_TTicket aTicket, PrintJobValidator.FileType aFileType, BG_TURL aInput, boolean aVDP)
    throws DFE_TTaskBase.FatalUnitException
  {
    BG_TURL prepared = null;
    switch (aFileType) {
          case PPML:
              prepared = preparePPML(aInput);
              break;

          case PDFSC:
          case PDFPLA:
          case MULTIPDFSC:
              prepared = aVDP ? makePAF(aTicket, aInput) : makeFAT(aTicket, aInput);
              break;

          case JDF:
          case PDF:
          case MULTIPDF:
          case VDT:
              prepared = aInput;
    }
    return prepared;
  }

  /**
   * Type-checks every ticket input in ticket order and allows at most one JDF. Unless the press
   * handler is a DFE_IPressHandler3, at most two inputs are allowed: a single input must not be a
   * JDF, and two inputs must be one JDF plus one other file. Example: [PDF, JDF] passes, while
   * [PDF, PDF] and a lone [JDF] fail.
   */
  private PrintJobValidator.InputFile[] getInputs(AT_TTicket aTicket, DFE_TManager.CFSDevice aDevice)
    throws DFE_TTaskBase.FatalUnitException
  {
    PrintJobValidator.InputFile[] inputFiles = null;
    Vector inputs = aTicket.Inputs();
    if (inputs.isEmpty()) {
        error("dfetask.error.NoInputs", new Object[0]);
        throw new DFE_TTaskBase.FatalUnitException("No inputs");
    }
    int jdfIndex = -1;
    inputFiles = new PrintJobValidator.InputFile[inputs.size()];
    for (int index = 0; index < inputs.size(); index++) {
      BG_TURL url = (BG_TURL)inputs.elementAt(index);
      PrintJobValidator.FileType fileType = checkFileType(url);
      if (PrintJobValidator.FileType.JDF.equals(fileType)) {
        if (jdfIndex >= 0) {
          error("dfetask.error.UnsupportedFileType", fileType.name());
          throw new DFE_TTaskBase.FatalUnitException("Unsupported file type:" + fileType.name());
        }
        jdfIndex = index;
      }
      PrintJobValidator.FileType inputType = fileType;
      PrintJobValidator.InputFile inputFile;
      try {
        inputFile = new PrintJobValidator.InputFile(url, inputType, GetFSProxy());
      } catch (Exception e) {
          throw new RuntimeException(e);
      }
      inputFiles[index] = inputFile;
    }
    if (jdfIndex == 0 && inputFiles.length > 1) {
      GetTaskInputContext(1);
    }
    boolean skipChecks = false;
    if (aDevice.getDFEPress().getPressHandler() instanceof DFE_IPressHandler3)
        skipChecks = true;
    if (!skipChecks) {
      if (inputs.size() > 2) {
        error("dfetask.error.MultipleInputsNotSupported", (Object) new Integer(inputs.size()));
        throw new DFE_TTaskBase.FatalUnitException("Multiple inputs are not supported:" + inputs.size());
      }
      if (inputs.size() == 1) {
        PrintJobValidator.FileType onlyType = inputFiles[0].getFileType();
        if (PrintJobValidator.FileType.JDF.equals(onlyType)) {
          error("dfetask.error.UnsupportedFileType", onlyType.name());
          throw new DFE_TTaskBase.FatalUnitException("Unsupported file type:" + onlyType.name());
        }
      } else {
        PrintJobValidator.FileType firstType = inputFiles[0].getFileType();
        PrintJobValidator.FileType secondType = inputFiles[1].getFileType();
        boolean firstIsJDF = PrintJobValidator.FileType.JDF.equals(firstType);
        boolean secondIsJDF = PrintJobValidator.FileType.JDF.equals(secondType);
        // exactly one of the two inputs must be the JDF
        if (!firstIsJDF ^ secondIsJDF) {
          error("dfetask.error.InvalidInputTypesCombination", firstType.name(), secondType.name());
          throw new DFE_TTaskBase.FatalUnitException("Invalid combination of input types:" + firstType.name() + " " + secondType.name());
        }
      }
    }
    return inputFiles;
  }

  /**
   * Drives the whole submission: resolve the device, split the inputs, validate the options,
   * prepare the files, then submit. The ticket source is cleared first, so it is only set again by
   * a successful submit. Cancellation is checked between every stage.
   */
  protected void doExecute(AT_TTicket aTicket)
    throws TW_ETaskCanceled
  {
    if (!aTicket.TaskInfo().containsKey("TSS"))
        log(0, "TSS flag is not set in the ticket.  No follow up will be possible after a restart of the DFE server!", new Object[0]);
    aTicket.SetSource(null);
    DFE_TManager.CFSDevice device = getDevice(aTicket.DeviceName());
    if (Canceled())
        throw new TW_ETaskCanceled();
    PrintJobValidator.InputFile[] inputs = getInputs(aTicket, device);
    List<PrintJobValidator.InputFile> graphicalInputs = getGraphicalInputs(inputs);
    List<PrintJobValidator.InputFile> jdfInputs = getJDF(inputs);
    PrintJobValidator.InputFile jdfInput = jdfInputs.isEmpty() ? null : jdfInputs.get(0);
    BG_TURL jdfURL = jdfInput == null ? null : jdfInput.getURL();
    if (Canceled())
        throw new TW_ETaskCanceled();
    // JDF access is lazy. The proxy is built even when there is no JDF, and a missing JDF only
    // fails once a value is actually read from it.
    JDFSupportProxy jdfSupport = new JDFSupportProxy(this, this.getManager().getDeployment(), this, jdfURL);
    if (jdfURL != null)
        saveDIPIJob(jdfSupport);
    PrintJobValidator.InputFile firstGraphical = graphicalInputs.isEmpty() ? null : graphicalInputs.get(0);
    // The job is VDP when the task name is dfevdp or the first graphical input is PPML; this
    // chooses the ticket key in preprocess and PAF over embedding during preparation.
    boolean vdp = "dfevdp".equals(aTicket.TaskName()) || firstGraphical != null && firstGraphical.getFileType() == PrintJobValidator.FileType.PPML;
    Map options = validatePrintJobOptions(device, aTicket, vdp, jdfSupport, graphicalInputs);
    if (Canceled())
        throw new TW_ETaskCanceled();
    List<BG_TURL> preparedFiles = prepareInputFiles(aTicket, graphicalInputs, vdp);
    if (Canceled())
        throw new TW_ETaskCanceled();
    submitPrintJob(device, aTicket, options, preparedFiles);
  }

  private List<PrintJobValidator.InputFile> getGraphicalInputs(PrintJobValidator.InputFile[] aInputs)
  {
    ArrayList result = new ArrayList();
    for (int i = 0; i < aInputs.length; i++) {
      PrintJobValidator.InputFile input = aInputs[i];
      if (!PrintJobValidator.FileType.JDF.equals(input.getFileType()))
        result.add(input);
    }
    return result;
  }

  private List<PrintJobValidator.InputFile> getJDF(PrintJobValidator.InputFile[] aInputs)
  {
    ArrayList result = new ArrayList();
    for (int i = 0; i < aInputs.length; i++) {
      PrintJobValidator.InputFile input = aInputs[i];
      if (PrintJobValidator.FileType.JDF.equals(input.getFileType()))
        result.add(input);
    }
    return result;
  }

  /**
   * Records the JDF's JobID and JobPartID as a DIPIJob XML message. Any failure, such as a missing
   * JDF license, is only logged and does not stop the task.
   */
  private void saveDIPIJob(JDFSupport aJDFSupport)
  {
    try {
      String jobID = (String)aJDFSupport.retrieveValue("JobID");
      String jobPartID = (String)aJDFSupport.retrieveValue("JobPartID");
      addXMLMessage(null, "DIPIJob", new String[] { "JobID", "JobPartID" }, new Object[] { jobID, jobPartID });
    } catch (Throwable t) {
        log(0, "Failed to save DIPI Job info", t);
    }

  }

  /**
   * Follow-up starts enabled; submitPrintJob switches it off when the options carry vdpOptions.
   */
  DFE_TSubmitTask(String aTicketName)
  {
    super(aTicketName);
    this.iFollowUp = true;
  }

  DFE_TSubmitTask(AT_TTicket aTicket)
  {
    super(aTicket);
    this.iFollowUp = true;
  }

  private boolean isFollowUp()
  {
    return this.iFollowUp;
  }

  private void setFollowUp(boolean aFollowUp)
  {
    this.iFollowUp = aFollowUp;
  }

  /**
   * Returns 127 in place of the base result whenever that result is not 2 and follow-up is still
   * enabled. A result of 2 is always passed through.
   */
  public int Execute(AT_TTicket aTicket)
    throws Exception
  {
    int result = super.Execute(aTicket);
    return result != 2 && isFollowUp() ? 127 : result;
  }

  /**
   * Set true by both constructors, narrowed in submitPrintJob, and read by Execute after the base
   * run.
   */
  private boolean iFollowUp;
  /**
   * Option keys read by preprocess and validatePrintJobOptions; the task: keys choose where a
   * group of settings comes from.
   */
  private static String sCommentSource = "task:commentSource";
  private static String sStepAndRepeatSource = "task:stepAndRepeatSource";
  private static String sStaticTicket = "staticTicket";
  private static String sVariableTicket = "variableTicket";
  private static String sMarginsNewBehavior = "MarginsNewBehavior";
  private static String sDuplexSource = "task:duplexSource";
  private static String sOneUpSource = "task:oneUpSource";
  /**
   * Shared by all instances and only touched inside the synchronized getCreateCMSProxy.
   */
  private static CMS_TProxy sCMSProxy = null;

  /**
   * Defers the JDF license check, lookup and parsing until the first value is requested, then
   * caches the parsed JDF for later calls. A failure is not cached, so each later call tries
   * again. The AE deployment needs the fljdfcreatejob license; the DFE deployment checks none.
   */
  private static class JDFSupportProxy implements JDFSupport {

    private JDFSupportProxy(MessageLogger aMessageLogger, DFE_TManager.Deployment aDeployment, Resolver aResolver, BG_TURL aJDF)
    {
      this.iJDFSupport = null;
      this.iDeployment = aDeployment;
      this.iJDF = aJDF;
      this.iMessageLogger = aMessageLogger;
    }

    public Object retrieveValue(String aName, Object... aArgs)
      throws NoLicenseException, FileNotFoundException, InvalidJDFException
    {
      return getJDFSupport().retrieveValue(aName, aArgs);
    }

    private JDFSupportImpl getJDFSupport()
      throws InvalidJDFException, NoLicenseException, FileNotFoundException
    {
      if (this.iJDFSupport == null) {
        boolean licensed = false;
        JDFSupportImpl.JDFSupportType supportType = null;
        switch (iDeployment) {
          case AE:
              licensed = TW_TTask.CheckLicense("fljdfcreatejob");
              supportType = JDFSupportImpl.JDFSupportType.MISPRE;
              break;
          case DFE:
              licensed = true;
              supportType = JDFSupportImpl.JDFSupportType.IDP;
              break;
        }
        if (!licensed)
          throw new NoLicenseException("JDF");
        if (this.iJDF == null)
          throw new FileNotFoundException("No JDF specified");
        JDFSupportImpl support = new JDFSupportImpl(this.iMessageLogger, this.iJDF,supportType);
        support.parse();
        this.iJDFSupport = support;
      }
      return this.iJDFSupport;
    }

    private JDFSupportImpl iJDFSupport;
    private final BG_TURL iJDF;
    private final DFE_TManager.Deployment iDeployment;
    private final MessageLogger iMessageLogger;
  }

  /**
   * Asks the first handler and falls back to the second only when the first is absent or returns
   * null. If both give null, null is returned. Exceptions from either handler propagate to the
   * caller.
   */
  private static class ChainedLookupHandler implements T_ILookupHandler {

    public Object Lookup(String aName, T_TName aTName)
      throws Exception
    {
      Object result = null;
      if (this.iLookupHandler1 != null)
          result = this.iLookupHandler1.Lookup(aName, aTName);
      if (this.iLookupHandler2 != null && result == null)
          result = this.iLookupHandler2.Lookup(aName, aTName);
      return result;
    }

    public ChainedLookupHandler(T_ILookupHandler aLookupHandler1, T_ILookupHandler aLookupHandler2)
    {
      this.iLookupHandler1 = aLookupHandler1;
      this.iLookupHandler2 = aLookupHandler2;
    }
    private final T_ILookupHandler iLookupHandler1;
    private final T_ILookupHandler iLookupHandler2;
  }

}
