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

public class DFE_TSubmitTask extends DFE_TTaskBase
  implements Resolver, ProxyProvider
{

  public T_ILookupHandler setLookupHandler(T_ILookupHandler a_lookuphandler)
  {
    T_TName t_tname = GetTName();
    T_ILookupHandler t_ilookuphandler = t_tname.getUserLookupHandler();
    // The first call chains the current handler ahead of the new one. If a chain is already
    // installed, the bare new handler replaces it, so passing back the returned handler restores
    // the original.
    if (t_ilookuphandler instanceof ChainedLookupHandler)
        t_tname.SetUserLookupHandler(a_lookuphandler);
    else
        t_tname.SetUserLookupHandler(new ChainedLookupHandler(t_ilookuphandler, a_lookuphandler));
    // Returns the handler installed before this call, which may be null or a chain.
    return t_ilookuphandler;
  }

  public CMS_TProxy getCMSProxy()
    throws Exception
  {
    return getCreateCMSProxy();
  }

  public String resolve(String a_string)
    throws Resolver.ResolveException
  {
    return ResolveSmartNames(a_string);
  }

  private static synchronized CMS_TProxy getCreateCMSProxy()
    throws Exception
  {
    // One proxy is shared by all tasks of this class. Synchronization keeps concurrent first calls
    // from creating two.
    if (sCMSProxy == null)
      sCMSProxy = new CMS_TProxy(BGServerHost());
    return sCMSProxy;
  }

  private PrintJobValidator.FileType checkFileType(BG_TURL a_bg_turl)
    throws DFE_TTaskBase.FatalUnitException
  {
    info("dfetask.info.PreparingInputFile", (Object)a_bg_turl.toString2());
    PrintJobValidator.FileType t_filetype = null;
    String s = null;
    try {
      FS_TProxy t_fs_tproxy = GetFSProxy();
      Hashtable t_hashtable = new Hashtable();
      t_hashtable.put("Type", BG_TAnyNull.sInstance);
      t_hashtable.put("PPMLCreator", BG_TAnyNull.sInstance);
      t_hashtable.put("NrPages", BG_TAnyNull.sInstance);
      Map map = t_fs_tproxy.Query(300000, a_bg_turl, t_hashtable, false);
      s = (String)map.get("Type");
      // An unknown type name throws IllegalArgumentException, which is reported below as an
      // unsupported file type. A missing Type makes valueOf throw NullPointerException, which ends
      // in the generic RuntimeException instead.
      t_filetype = PrintJobValidator.FileType.valueOf(s);
      boolean t_isVdt = ".vdt".equals(a_bg_turl.Extension().toLowerCase());
      // Types without a case here are returned as reported.
      switch (t_filetype) {
        case PPML: 
            Object t_creator = map.get("PPMLCreator");
            // Only PPML whose creator is exactly "CVarDataConsumerPPML" is accepted; a missing
            // creator also fails.
            if (!(t_creator instanceof String) || !("CVarDataConsumerPPML".equals(t_creator)))
            {
              error("dfetask.error.UnsupportedPPML", new Object[0]);
              throw new DFE_TTaskBase.FatalUnitException("No Esko PPML:" + t_creator);
            }
            break;

        case PDF: 
            Object t_pdfPages = map.get("NrPages");
            // A missing or non-numeric page count counts as one page, so the file stays PDF.
            int t_pdfPageCount = t_pdfPages instanceof Number ? ((Number)t_pdfPages).intValue() : 1;
            if (t_pdfPageCount > 1)
                t_filetype = PrintJobValidator.FileType.MULTIPDF;
            break;


        case PDFSC: 
              // The extension is compared in lower case, and .vdt takes precedence over the page
              // count.
              if (t_isVdt)
              {
                t_filetype = PrintJobValidator.FileType.VDT;
              }
              else
              {
                Object t_scPages = map.get("NrPages");
                int t_scPageCount = t_scPages instanceof Number ? ((Number)t_scPages).intValue() : 1;
                if (t_scPageCount > 1)
                  t_filetype = PrintJobValidator.FileType.MULTIPDFSC;
              }
              break;
      }

    } catch (DFE_TTaskBase.FatalUnitException t_fatalunitexception) {
      // This is rethrown ahead of the generic catch so it is not wrapped in a RuntimeException.
      throw t_fatalunitexception;
    } catch (IllegalArgumentException illegalargumentexception) {
      error("dfetask.error.UnsupportedFileType", new Object[] { s });
      throw new DFE_TTaskBase.FatalUnitException("Unsupported file type:" + s, illegalargumentexception);
    } catch (FS_TProxy.BG_ECouldNotGetFileInfo t_bg_ecouldnotgetfileinfo) {
      error("dfetask.error.CouldNotGetFileInfo", new Object[] { a_bg_turl.toString2() });
      throw new DFE_TTaskBase.FatalUnitException("CouldNotGetFileInfo", t_bg_ecouldnotgetfileinfo);
    } catch (Exception exception) {
        throw new RuntimeException("Checking file type of " + a_bg_turl.toString2() + " failed", exception);
    }
    return t_filetype;
  }

  private BG_TURL preparePPML(BG_TURL a_bg_turl)
  {
    setStage("dfetask.stage.preparing_ppml");
    info("dfetask.info.preparing_ppml", (Object)a_bg_turl.toString2());
    try {
      BG_TURL t_bg_turl = TempFile(a_bg_turl.Extension());
      PPML_TVarDataProducer t_ppml_tvardataproducer = new PPML_TVarDataProducer();
      Hashtable t_hashtable = new Hashtable();
      t_hashtable.put("JD_InputFile", a_bg_turl.toString());
      t_ppml_tvardataproducer.Options(t_hashtable);
      DFE_TPPMLConsumer t_dfe_tppmlconsumer = new DFE_TPPMLConsumer(a_bg_turl.Parent(), t_bg_turl.Parent(), 1);
      Hashtable t_consumerOptions = new Hashtable();
      t_consumerOptions.put("JD_OutputFile", t_bg_turl.LocalName());
      t_dfe_tppmlconsumer.Options(t_consumerOptions);
      t_ppml_tvardataproducer.Process(t_dfe_tppmlconsumer);
      log(0, "Processed " + t_dfe_tppmlconsumer.getNumberOfChanges() + " file references\n", new Object[0]);
      return t_bg_turl;
    } catch (Exception exception) {
      throw new RuntimeException("Failed to prepare PPML " + a_bg_turl.toString2(), exception);
    }

  }

  private BG_TURL makeFAT(AT_TTicket a_at_tticket, BG_TURL a_bg_turl)
    throws DFE_TTaskBase.FatalUnitException
  {
    setStage("dfetask.stage.preparing_pdf");
    info("dfetask.info.preparing_pdf", (Object)a_bg_turl.toString2());
    try {
      AT_TTicket t_at_tticket = new AT_TTicket();
      t_at_tticket.SetTaskName("batchbrix.ppprepare");
      Hashtable t_hashtable = t_at_tticket.Parameters();
      t_hashtable.put("EmbedExternalImages", new BG_TUInt32(1L));
      t_hashtable.put("EmbedExternalFiles", new BG_TUInt32(1L));

      Vector t_vector = new Vector();
      t_vector.add(a_bg_turl);
      t_at_tticket.SetInputs(t_vector);

      T_TName t_tname = GetTName();
      BG_TURL t_bg_turl = null;
      String s = a_at_tticket.JID();
      // The output folder is the job temp folder when the ticket has a job ID, else a dot-folder
      // under the job URL, else the input's own folder. Only the first two are registered as temp
      // files.
      if (s != null && s.length() > 0)
        t_bg_turl = t_tname.ResolveAsURL("<jobtempurl/>/<shortid/>");
      if (t_bg_turl == null)
        t_bg_turl = t_tname.ResolveAsURL("<joburl/>/.<shortid/>");
      if (t_bg_turl != null)
        RegisterTempFile(t_bg_turl, false);
      else
        t_bg_turl = a_bg_turl.Parent();

      t_at_tticket.SetOutputDir(t_bg_turl);

      AT_TTicket t_subTicket = LaunchSubTask(t_at_tticket);

      // Any status above 1 is a failure, except 5, which is raised as a cancellation.
      if (t_subTicket.ExecutionStatus() > 1) {
          if (t_subTicket.ExecutionStatus() == 5) {
              throw new TW_ETaskCanceled("Embed All Task was canceled");
          }
          error("dfetask.error.linkedge_task_failed", (Object)a_bg_turl.toString2());
          Hashtable t_results = new Hashtable();
          t_results.put("Error", "Embed All task ended with error");
          a_at_tticket.SetResults(t_results);
          throw new FatalUnitException("Embed All Task failed with error");
      }
      // Status 1 is carried over to this task unless its status is already 2, which is kept.
      if (t_subTicket.ExecutionStatus() == 1 && getStatus() != 2)
        setStatus(1);
      // The first output of the subtask is the prepared file. A subtask with no outputs throws
      // here, and the catch below wraps it.
      return (BG_TURL)t_subTicket.Outputs().get(0);
    }
    catch (FatalUnitException t_fatalunitexception) {
        throw t_fatalunitexception;
    }
    catch (TW_ETaskCanceled t_tw_etaskcanceled) {
        throw t_tw_etaskcanceled;
    }
    catch (Exception exception) {
      throw new RuntimeException(exception);
    }
  }

    private BG_TURL makePAF(AT_TTicket a_at_tticket, BG_TURL a_bg_turl)
            throws FatalUnitException
    {
        setStage("dfetask.stage.preparing_pdf");
        info("dfetask.info.preparing_pdf", (Object)a_bg_turl.toString2());
        try {
            AT_TTicket t_at_tticket = new AT_TTicket();
            t_at_tticket.SetTaskName("LINKEDGETASK");
            Hashtable t_hashtable = t_at_tticket.Parameters();
            t_hashtable.put("IncludeFonts", true);
            t_hashtable.put("UnpackInLocalDir", false);
            t_hashtable.put("IncludeFonts", true);
            t_hashtable.put("PafMode",true);
            t_hashtable.put("UsePassWord", false);
            t_hashtable.put("PAF", true);
            t_hashtable.put("XMP", false);
            t_hashtable.put("XML", false);
            t_hashtable.put("JPEG", false);
            Vector t_vector = new Vector();
            t_vector.add(a_bg_turl);
            t_at_tticket.SetInputs(t_vector);

            T_TName t_tname = GetTName();
            BG_TURL t_bg_turl = null;
            String s = a_at_tticket.JID();
            if (s != null && s.length() > 0)
                t_bg_turl = t_tname.ResolveAsURL("<jobtempurl/>/<shortid/>");
            if (t_bg_turl == null) {
                t_bg_turl = t_tname.ResolveAsURL("<joburl/>/.<shortid/>");
            }

            if (t_bg_turl != null) {
                RegisterTempFile(t_bg_turl, false);
            }else{
                t_bg_turl = a_bg_turl.Parent();
            }
            t_at_tticket.SetOutputDir(t_bg_turl);
            t_at_tticket.SetOutputName("");


            AT_TTicket t_subTicket = LaunchSubTask(t_at_tticket);

            // Unlike makeFAT, status 5 is not singled out here, so a canceled LinkEdge subtask is
            // reported as failed.
            if (t_subTicket.ExecutionStatus() > 1) {
                error("dfetask.error.linkedge_task_failed", (Object)a_bg_turl.toString2());
                Hashtable t_results = new Hashtable();
                t_results.put("Error", "LinkEdgeTask task ended with error");
                a_at_tticket.SetResults(t_results);
                throw new FatalUnitException("LinkEdge Task failed with error");
            }
            if (t_subTicket.ExecutionStatus() == 1 && getStatus() != 2)
                setStatus(1);
            return (BG_TURL)t_subTicket.Outputs().get(0);
        }
        catch (FatalUnitException t_fatalunitexception) {
            throw t_fatalunitexception;
        }
        catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

  private void addPrintJobName(Map<String,Object> a_map, AT_TTicket a_at_tticket)
  {
    String s = (String)a_at_tticket.Parameters().get(PrintJobValidator.sPrintJobName);
    // A missing or empty job name falls back to the "< file/>" template string.
    if (s == null || s.isEmpty())
        s = "< file/>";
    a_map.put(PrintJobValidator.sPrintJobName, s);
  }

  private void addLiloParameters(Map<String, Object> a_map, AT_TTicket a_at_tticket)
  {
    Object o = a_at_tticket.Parameters().get("numberOfLeadInSheets");
    // Missing lead-in, lead-out and die-cut ink values are marked with sFromDFETicketSN instead of
    // being left out.
    if (o == null)
        o = PrintJobValidator.sFromDFETicketSN;
    a_map.put("numberOfLeadInSheets", o);
    o = a_at_tticket.Parameters().get("numberOfLeadOutSheets");
    if (o == null)
        o = PrintJobValidator.sFromDFETicketSN;
    a_map.put("numberOfLeadOutSheets", o);
    o = a_at_tticket.Parameters().get("dieCutPrintInk");
    if (o == null)
        o = PrintJobValidator.sFromDFETicketSN;
    a_map.put("dieCutPrintInk", o);
  }

  private void addStepAndRepeatTemplateName(Map<String, Object> a_map, AT_TTicket a_at_tticket)
  {
      Object o = a_at_tticket.Parameters().get("stepAndRepeatTemplateName");
      if (o == null)
          o = "";
      a_map.put("stepAndRepeatTemplateName", o);
  }

  private void addGrids(Map<String, Object> a_map, AT_TTicket a_at_tticket)
  {
      Vector vector = (Vector)a_at_tticket.Parameters().get("grids");
      // Only a missing grid list is replaced: by a single grid with oneUpIndex 0 and all filling
      // parameters marked sFromDFETicketSN. An existing list is kept as is.
      if (vector == null)
      {
          Hashtable ht = new Hashtable();
          ht.put("oneUpIndex", Integer.valueOf(0));
          setFillingParams(ht, PrintJobValidator.sFromDFETicketSN);
          Vector v = new Vector();
          v.add(ht);
          a_map.put("grids", v);
      }
  }

  private void addDuplexOptions(Map<String, Object> a_map, AT_TTicket a_at_tticket)
  {
    Object o = a_at_tticket.Parameters().get("tumble");
    if (o == null)
        o = PrintJobValidator.sFromDFETicketSN;
    a_map.put("tumble", o);
    o = a_at_tticket.Parameters().get(PrintJobValidator.sDuplex);
    // A missing duplex flag means simplex, while tumble is marked instead of given a default.
    if (o == null)
        o = Boolean.FALSE;
    a_map.put(PrintJobValidator.sDuplex, o);
  }

  private void addAuthor(Map<String,Object> a_map, AT_TTicket a_at_tticket)
  {
      // This overwrites any author in the parameters, and the ticket must have a user name.
      a_map.put("author", a_at_tticket.UserName().toString2());
  }

  private void addPriority(Map<String,Object> a_map, AT_TTicket a_at_tticket)
  {
      // Shifts the ticket priority by 50 and scales by 100/177. So -50 maps to 0, 127 maps to 100,
      // and 0 maps to round(28.25) = 28. Values outside -50..127 land outside 0..100.
      int i = (int)(Math.round((a_at_tticket.Priority() - -50) * 100.0D / 177.0D));
      a_map.put("priority", Integer.valueOf(i));
  }

  private void preprocess(Map<String,Object> a_map, boolean a_flag)
  {
    String s = (String)a_map.get(sCommentSource);
    // A missing comment source is treated like the DFE ticket source; any other value leaves
    // comment untouched.
    if (PrintJobValidator.sFromDFETicketSN.equals(s) || s == null)
    {
        a_map.put("comment", PrintJobValidator.sFromDFETicketSN);
    }
    else if (PrintJobValidator.sFromJDFTicketSN.equals(s))
    {
        a_map.put("comment", PrintJobValidator.sFromJDFTicketSN);
    }

    // Only the ticket key that matches the mode becomes the ticket ID; the other key stays in the
    // options.
    Object t_ticket = a_map.remove(a_flag ? sVariableTicket : sStaticTicket);
    if (t_ticket != null)
        a_map.put(PrintJobValidator.sTicketID, t_ticket);
    s = (String)a_map.get(sStepAndRepeatSource);
    if (PrintJobValidator.sFromDFETicketSN.equals(s) || s == null)
    {
        setStepAndRepeatSettings(a_map, PrintJobValidator.sFromDFETicketSN);
    }
    else if (PrintJobValidator.sFromJDFTicketSN.equals(s))
    {
        setStepAndRepeatSettings(a_map, PrintJobValidator.sFromJDFTicketSN);
    }
      
    // Under the new margin behavior, each margin value follows its own selection for both sources.
    // This runs after setStepAndRepeatSettings, which left margins alone for the DFE source in
    // that mode.
    if (Boolean.TRUE.equals(a_map.get(sMarginsNewBehavior)))
    {
        setMarginValueSettings(a_map, PrintJobValidator.sFromDFETicketSN);
        setMarginValueSettings(a_map, PrintJobValidator.sFromJDFTicketSN);
    }
    Vector vector = (Vector)a_map.get(PrintJobValidator.sOneUps);
    if (vector != null) {
      Enumeration t_enumeration = vector.elements();
      while (t_enumeration.hasMoreElements()) {
        Map t_oneUp = (Map)t_enumeration.nextElement();
        Object t_dbType = t_oneUp.get("variableDataDbType");
        // One-ups whose variable data database comes from the JDF get their CSV settings
        // overwritten: encoding and file name are marked, header and separator are emptied, the
        // header is not used, and the record count is zero.
        if (PrintJobValidator.sFromJDFTicketSN.equals(t_dbType))
        {
          t_oneUp.put("variableDataCSVEncoding", PrintJobValidator.sFromJDFTicketSN);
          t_oneUp.put("variableDataCSVFileName", PrintJobValidator.sFromJDFTicketSN);
          t_oneUp.put("variableDataCSVHeaderName", "");
          t_oneUp.put("variableDataCSVSeparator", "");
          t_oneUp.put("variableDataCSVUseHeader", Boolean.FALSE);
          t_oneUp.put("variableDataSimpleNrRecords", Integer.valueOf(0));
        }
      }
    }
  }

  private void setMarginValueSettings(Map<String,Object> a_map, Object a_object)
  {
      // a_object is both the selection value tested and the value stored.
      if (a_object.equals(a_map.get("margin1Selection")))
        a_map.put("margin1Value", a_object);
    if (a_object.equals(a_map.get("margin2Selection")))
        a_map.put("margin2Value", a_object);
    if (a_object.equals(a_map.get("margin3Selection")))
        a_map.put("margin3Value", a_object);
    if (a_object.equals(a_map.get("margin4Selection")))
        a_map.put("margin4Value", a_object);
  }
    
  private void setStepAndRepeatSettings(Map<String,Object> a_map, Object a_object)
  {
    a_map.put("stepAndRepeatActive", a_object);
    a_map.put("repeatAreaWidthSelection", a_object);
    a_map.put("repeatAreaWidth", a_object);
    a_map.put("repeatAreaLengthSelection", a_object);
    a_map.put("repeatAreaLength", a_object);
    a_map.put("repeatCellOrientation", a_object);
    a_map.put("repeatCellTrimBox", a_object);
    a_map.put("repeatHorizontal", a_object);
    a_map.put("repeatHorizontalSelection", a_object);
    a_map.put("repeatVertical", a_object);
    a_map.put("repeatVerticalSelection", a_object);
    // Margins are overwritten when the new behavior is explicitly off, or for the JDF source. When
    // MarginsNewBehavior is absent and the source is DFE, neither this block nor the new-behavior
    // step in preprocess touches them.
    if (Boolean.FALSE.equals(a_map.get(sMarginsNewBehavior))
        || PrintJobValidator.sFromJDFTicketSN.equals(a_object))
    {
        a_map.put("margin1Selection", a_object);
        a_map.put("margin1Value", a_object);
        a_map.put("margin2Selection", a_object);
        a_map.put("margin2Value", a_object);
        a_map.put("margin3Selection", a_object);
        a_map.put("margin3Value", a_object);
        a_map.put("margin4Selection", a_object);
        a_map.put("margin4Value", a_object);
    }
    // finishingMarks is marked only for the JDF source under the new margin behavior.
    if (Boolean.TRUE.equals(a_map.get(sMarginsNewBehavior))
        && PrintJobValidator.sFromJDFTicketSN.equals(a_object))
    {
        a_map.put("finishingMarks", a_object);
    }
    a_map.put("gapHorizontal", a_object);
    a_map.put("gapVertical", a_object);
    a_map.put("clippingMaskActive", a_object);
    a_map.put("widthBleed", a_object);
    a_map.put("stepAndRepeatTemplateName", a_object);
    Vector t_vector = (Vector)a_map.get("grids");
    if (t_vector != null)
    {
      Enumeration t_enumeration = t_vector.elements();
      while (t_enumeration.hasMoreElements())
      {
        Map t_grid = (Map)t_enumeration.nextElement();
          // Only the JDF source replaces each grid's oneUpIndex; the DFE source keeps it.
          if (PrintJobValidator.sFromJDFTicketSN.equals(a_object))
            t_grid.put("oneUpIndex", a_object);
        setFillingParams(t_grid, a_object);
      }
    }
  }

  private void setFillingParams(Map<String,Object> a_map, Object a_object)
  {
    a_map.put("fillingBlockSize", a_object);
    a_map.put("fillingBlockUnit", a_object);
    a_map.put("fillingGapsActivated", a_object);
    a_map.put("fillingGapSize", a_object);
    a_map.put("fillingGapUnit", a_object);
    a_map.put("fillingMode", a_object);
    a_map.put("fillingStartDirection", a_object);
    a_map.put("fillingStartPoint", a_object);
  }

  private void processOneUpList(Map<String,Object> a_map, List<PrintJobValidator.InputFile> a_list)
    throws DFE_TTaskBase.FatalUnitException
  {
    Boolean t_duplex = (Boolean)a_map.get(PrintJobValidator.sDuplex);
    Vector t_vector = (Vector)a_map.get(PrintJobValidator.sOneUps);
    if (t_vector == null)
        t_vector = new Vector();
    SortedSet t_usedIndexes = new TreeSet();
    Iterator t_iterator = t_vector.iterator();
    while (t_iterator.hasNext()) {
      Map t_oneUp = (Map)t_iterator.next();
      Integer t_frontIndex = (Integer)t_oneUp.get(PrintJobValidator.sInputFileIndex);
      // Missing or negative indexes are not counted as used, so the file at that position is still
      // appended by the loop below.
      if (t_frontIndex != null && t_frontIndex.intValue() >= 0)
          t_usedIndexes.add(t_frontIndex);
      if (Boolean.TRUE.equals(t_duplex)) {
        Integer t_backIndex = (Integer)t_oneUp.get(PrintJobValidator.sInputFileIndex2);
        if (t_backIndex != null && t_backIndex.intValue() >= 0)
            t_usedIndexes.add(t_backIndex);
      } else
          t_oneUp.remove(PrintJobValidator.sInputFileIndex2);
    }
    int i = a_list.size();
    t_iterator = t_usedIndexes.iterator();
    while (t_iterator.hasNext()) {
      Integer t_index = (Integer)t_iterator.next();
      // The sorted set iterates in ascending order, so the smallest out-of-range index is
      // reported. The message shows it 1-based: index 3 with two inputs reports 4.
      if (t_index.intValue() >= i) {
        error("dfetask.error.NotEnoughInputs", (Object)new Integer(t_index.intValue() + 1));
        throw new DFE_TTaskBase.FatalUnitException("Not enough inputs");
      }
    }
    // Files that no one-up references are appended in input order. In duplex mode a file first
    // fills the back slot of the last one-up if that one-up has no back key yet; otherwise it
    // starts a new front-only one-up. Example: duplex, three files, no one-ups given: file 0
    // becomes a new front, file 1 becomes its back, and file 2 becomes a new front.
    for (int t_fileIndex = 0; t_fileIndex < a_list.size(); t_fileIndex++) {
      if (!t_usedIndexes.contains(new Integer(t_fileIndex))) {
        boolean flag = false;
        if (Boolean.TRUE.equals(t_duplex) && !t_vector.isEmpty()) {
          Map t_lastOneUp = (Map)t_vector.lastElement();
          // The presence of the key decides, not its value, so a back key holding -1 still counts
          // as filled.
          if (!t_lastOneUp.containsKey(PrintJobValidator.sInputFileIndex2)) {
            t_lastOneUp.put(PrintJobValidator.sInputFileIndex2, new Integer(t_fileIndex));
            log(0, "Adding input file index %d to the One-Up Back list\n", (Object) (t_fileIndex + 1));
            flag = true;
          }
        }
        if (!flag) {
            Hashtable t_hashtable = new Hashtable();
            t_hashtable.put(PrintJobValidator.sInputFileIndex, new Integer(t_fileIndex));
            t_vector.add(t_hashtable);
            log(0, "Adding input file index %d to the One-Up Front list\n", (Object) (t_fileIndex + 1));
        }
      }
    }
    a_map.put(PrintJobValidator.sOneUps, t_vector);
  }

  private void addVariableData(Map<String,Object> a_map, AT_TTicket a_at_tticket, List<PrintJobValidator.InputFile> a_list)
  {
    Vector t_vector = new Vector();
    boolean flag = false;
    // sOneUps is always present here: processOneUpList sets it, and getOneUpsFromJDF either sets
    // it or throws.
    Iterator t_iterator = ((Collection)a_map.get(PrintJobValidator.sOneUps)).iterator();
    while (t_iterator.hasNext()) {
      Map t_oneUp = (Map)t_iterator.next();
      BG_TURL t_frontURL = null;
      BG_TURL t_backURL = null;
      Integer t_index = (Integer)t_oneUp.get(PrintJobValidator.sInputFileIndex);
      if (t_index != null && t_index.intValue() >= 0)
          t_frontURL = (BG_TURL)a_list.get(t_index.intValue()).getURL();
      t_index = (Integer)t_oneUp.get(PrintJobValidator.sInputFileIndex2);
      if (t_index != null && t_index.intValue() >= 0)
        t_backURL = a_list.get(t_index.intValue()).getURL();
      // There is one entry per one-up, which keeps positions aligned: an empty map for one-ups
      // without a .vdt file, and the one-up itself otherwise. Here the extension is compared as
      // returned, without lower-casing.
      if (!".vdt".equals(t_frontURL == null ? null : t_frontURL.Extension())
              && !".vdt".equals(t_backURL == null ? null : t_backURL.Extension())) {
        t_vector.add(new Hashtable());
      } else {
        flag = true;
        t_vector.add(t_oneUp);
      }
    }
    // variableData is kept only when at least one one-up uses a .vdt file; otherwise any value
    // that came from the ticket is removed.
    if (flag)
      a_map.put("variableData", t_vector);
    else
        a_map.remove("variableData");
  }

  private BG_TURL getProductPartURL(String a_string)
    throws DFE_TTaskBase.FatalUnitException, NoLicenseException
  {
    // A null or blank name yields null, which callers treat as no file.
    if (a_string != null && a_string.trim().length() > 0) {
      try {
        P_TProxy t_p_tproxy = TW_TTask.GetProductProxy();
        if (!t_p_tproxy.isEnabledAndHasLicense()) {
          log(0, "No license for Products feature or Products is not enabled", new Object[0]);
          throw new NoLicenseException("No license for Products feature or Products is not enabled");
        }
        ProductManager t_productmanager = t_p_tproxy.createProductManager();
        Part t_part = t_productmanager.getPartFromName(a_string);
        // The name is tried first as a part name, then as a product ID whose first part is used.
        if (t_part == null) {
          log(1, "No Part found for name %s", (Object) a_string);
          Product t_product = t_productmanager.getProductFromProdID(a_string);
          if (t_product == null) {
            error("dfetask.error.NoProductOrPartFound", (Object) a_string);
            throw new DFE_TTaskBase.FatalUnitException("No Product or Part found with ProductID=" + a_string);
          }
          Collection t_parts = t_product.getParts();
          if (t_parts.isEmpty()) {
            error("dfetask.error.ProductHasNotParts", (Object) t_product.getName());
            throw new DFE_TTaskBase.FatalUnitException("Product " + t_product.getName() + " has not parts");
          }
          Iterator t_iterator = t_parts.iterator();
          ProductPart t_productpart = (ProductPart)t_iterator.next();
          // A null first product part yields no file rather than an error.
          if (t_productpart == null)
              return null;
          t_part = t_productpart.getPart();
        }
        if (t_part == null)
            return null;
        BG_TURL t_bg_turl = t_part.getURL();
        if (t_bg_turl == null) {
          error("dfetask.error.PartHasNoURL", (Object) t_part.getName());
          throw new DFE_TTaskBase.FatalUnitException("Part " + t_part.getName() + "  has not URL assigned");
        }
        return t_bg_turl;
      } catch (DFE_TTaskBase.FatalUnitException t_fatalunitexception) {
        throw t_fatalunitexception;
      } catch (NoLicenseException t_nolicenseexception) {
        throw t_nolicenseexception;
      } catch (Exception exception) {
        throw new RuntimeException(exception);
      }
    }
    return null;
  }

  private void getOneUpsFromJDF(Map<String,Object> a_map, JDFSupport a_jdfsupport, List<PrintJobValidator.InputFile> a_list)
    throws DFE_TTaskBase.FatalUnitException
  {
    try {
      Vector t_vector = (Vector)a_jdfsupport.retrieveValue(PrintJobValidator.sOneUps);
      // The caller's list is cleared and rebuilt so the indexes written below point into it.
      // Example: one-ups [front A, back B] and [front C] give the list A, B, C, with indexes 0 and
      // 1 for the first one-up and 2 for the second.
      a_list.clear();
      Iterator t_iterator = t_vector.iterator();
      
      while (t_iterator.hasNext()) {
        Hashtable t_oneUp = (Hashtable)t_iterator.next();
        int i = 0;
        Object t_urlValue = t_oneUp.get("FrontURL");
        // A string is looked up as a product part name or ID; values of other types are ignored.
        BG_TURL t_bg_turl = null;
        if (t_urlValue instanceof String)
            t_bg_turl = getProductPartURL((String)t_urlValue);
        else if (t_urlValue instanceof BG_TURL)
            t_bg_turl = (BG_TURL)t_urlValue;
        if (t_bg_turl != null) {
          PrintJobValidator.FileType t_frontType = checkFileType(t_bg_turl);
          a_list.add(new PrintJobValidator.InputFile(t_bg_turl, t_frontType, GetFSProxy()));
          t_oneUp.put(PrintJobValidator.sInputFileIndex, new Integer(a_list.size() - 1));
          i++;
        }
        t_urlValue = t_oneUp.get("BackURL");
        t_bg_turl = null;
        if (t_urlValue instanceof String)
            t_bg_turl = getProductPartURL((String)t_urlValue);
        else if (t_urlValue instanceof BG_TURL)
            t_bg_turl = (BG_TURL)t_urlValue;
        if (t_bg_turl != null) {
          PrintJobValidator.FileType t_backType = checkFileType(t_bg_turl);
          a_list.add(new PrintJobValidator.InputFile(t_bg_turl, t_backType, GetFSProxy()));
          t_oneUp.put(PrintJobValidator.sInputFileIndex2, new Integer(a_list.size() - 1));
          i++;
        }
        // Every JDF one-up must yield a front or a back file; an empty one stops the task.
        if (i == 0) {
          error("dfetask.error.NoFileInOneUp");
          throw new DFE_TTaskBase.FatalUnitException("No files found for oneup:" + t_oneUp);
        }
      }
      a_map.put(PrintJobValidator.sOneUps, t_vector);
    } catch (FileNotFoundException filenotfoundexception) {
      error("dfetask.error.FailedToReadJDF", (Object) filenotfoundexception.getMessage());
      throw new DFE_TTaskBase.FatalUnitException(filenotfoundexception.getMessage(), filenotfoundexception);
    } catch (InvalidJDFException invalidjdfexception) {
      error("dfetask.error.InvalidJDF", invalidjdfexception.getJDFFile(), invalidjdfexception.getMessage());
      throw new DFE_TTaskBase.FatalUnitException(invalidjdfexception.getMessage(), invalidjdfexception);
    } catch (NoLicenseException nolicenseexception) {
      error("dfetask.error.NoLicense", nolicenseexception.getFeature());
      throw new DFE_TTaskBase.FatalUnitException(nolicenseexception.getMessage(), nolicenseexception);
    } catch (DFE_TTaskBase.FatalUnitException t_fatalunitexception) {
      throw t_fatalunitexception;
    } catch (Throwable throwable) {
      log(throwable);
      throw new RuntimeException(throwable.getMessage(), throwable);
    }

  }

  private void getDuplexSettingsFromJDF(Map<String,Object> a_map, JDFSupport a_jdfsupport)
  {
    try {
      Boolean t_boolean = (Boolean)a_jdfsupport.retrieveValue(PrintJobValidator.sDuplex);
      // Both values are overwritten from the JDF and may become null.
      a_map.put(PrintJobValidator.sDuplex, t_boolean);
      t_boolean = (Boolean)a_jdfsupport.retrieveValue("tumble");
      a_map.put("tumble", t_boolean);
    } catch (FileNotFoundException filenotfoundexception) {
      error("dfetask.error.FailedToReadJDF", (Object) filenotfoundexception.getMessage());
      throw new DFE_TTaskBase.FatalUnitException(filenotfoundexception.getMessage(), filenotfoundexception);
    } catch (InvalidJDFException invalidjdfexception) {
      error("dfetask.error.InvalidJDF", invalidjdfexception.getJDFFile(), invalidjdfexception.getMessage());
      throw new DFE_TTaskBase.FatalUnitException(invalidjdfexception.getMessage(), invalidjdfexception);
    } catch (NoLicenseException nolicenseexception) {
      error("dfetask.error.NoLicense", nolicenseexception.getFeature());
      throw new DFE_TTaskBase.FatalUnitException(nolicenseexception.getMessage(), nolicenseexception);
    } catch (DFE_TTaskBase.FatalUnitException t_fatalunitexception) {
      throw t_fatalunitexception;
    } catch (Throwable throwable) {
      log(throwable);
      throw new RuntimeException(throwable.getMessage(), throwable);
    }

  }

  private Map<String,Object> validatePrintJobOptions(DFE_TManager.CFSDevice a_cfsdevice, AT_TTicket a_at_tticket, boolean a_flag, JDFSupport a_jdfsupport, List<PrintJobValidator.InputFile> a_list)
    throws DFE_TTaskBase.FatalUnitException
  {
    Map map = null;
    // OneUpFronts is renamed to the one-up key in the ticket's own parameters before they are
    // copied, so the ticket keeps the renamed key.
    Object t_oneUpFronts = a_at_tticket.Parameters().remove("OneUpFronts");
    if (t_oneUpFronts != null)
      a_at_tticket.Parameters().put(PrintJobValidator.sOneUps, t_oneUpFronts);
    Map t_options = (Map)UTL_TObjectCopier.Copy(a_at_tticket.Parameters());
    addPrintJobName(t_options, a_at_tticket);
    addAuthor(t_options, a_at_tticket);
    addPriority(t_options, a_at_tticket);
    addLiloParameters(t_options, a_at_tticket);
    addStepAndRepeatTemplateName(t_options, a_at_tticket);
    addGrids(t_options, a_at_tticket);
    addDuplexOptions(t_options, a_at_tticket);
    // preprocess runs after the defaults, so grids and the step-and-repeat template name already
    // exist when it overwrites them with source markers.
    preprocess(t_options, a_flag);
    Object t_source = t_options.get(sDuplexSource);
    if (PrintJobValidator.sFromJDFTicketSN.equals(t_source))
      getDuplexSettingsFromJDF(t_options, a_jdfsupport);
    // Duplex settings must be final before this step, because processOneUpList reads duplex to
    // decide whether back indexes are kept and filled.
    t_source = t_options.get(sOneUpSource);
    if (PrintJobValidator.sFromJDFTicketSN.equals(t_source))
        getOneUpsFromJDF(t_options, a_jdfsupport, a_list);
    else
        processOneUpList(t_options, a_list);
    addVariableData(t_options, a_at_tticket, a_list);
    PrintJobValidator t_validator = new PrintJobValidator(a_flag);
    t_validator.setPressHandler(a_cfsdevice.getDFEPress().getPressHandler());
    t_validator.setDevCapsProvider(a_cfsdevice.getDFEPress().getDevCapsProvider());
    t_validator.setResolver(this);
    t_validator.setMessageLogger(this);
    t_validator.setProxyProvider(this);
    t_validator.setJDFSupport(a_jdfsupport);
    t_validator.setSubstrateIdentificator(SubstrateValidator.SubstrateIdentificator.IDOrName);
    t_validator.setPrintJobTicketIdentificator(PrintJobTicketValidator.PrintJobTicketIdentificator.IDOrName);
    t_validator.setInputFiles(a_list);
    try {
      map = t_validator.validate(t_options);
    } catch (ValidationException.OutOfBoundsException validationexception_outofboundsexception) {
      // isTooSmall picks the message key, and the parameter name is appended to it.
      if (validationexception_outofboundsexception.isTooSmall())
        error("dfetask.error.ParameterTooSmall." + validationexception_outofboundsexception.getParameterName(), validationexception_outofboundsexception.getValue(), validationexception_outofboundsexception.getBoundsValue());
      else
          error("dfetask.error.ParameterTooLarge." + validationexception_outofboundsexception.getParameterName(), validationexception_outofboundsexception.getValue(), validationexception_outofboundsexception.getBoundsValue());
      throw new DFE_TTaskBase.FatalUnitException(validationexception_outofboundsexception.getMessage(), validationexception_outofboundsexception);
    } catch (ValidationException.OutOfRangeException validationexception_outofrangeexception) {
      error("dfetask.error.ParameterOutOfRange." + validationexception_outofrangeexception.getParameterName(), validationexception_outofrangeexception.getValue(), validationexception_outofrangeexception.getMinValue(), validationexception_outofrangeexception.getMaxValue());
      throw new DFE_TTaskBase.FatalUnitException(validationexception_outofrangeexception.getMessage(), validationexception_outofrangeexception);
    } catch (ValidationException.FileSpecNotFound validationexception_filespecnotfound) {
      error("dfetask.error.FileNotFound." + validationexception_filespecnotfound.getParameterName(), (Object) validationexception_filespecnotfound.getParameter());
      throw new DFE_TTaskBase.FatalUnitException(validationexception_filespecnotfound.getMessage(), validationexception_filespecnotfound);
    } catch (ValidationException.InvalidParameterException validationexception_invalidparameterexception) {
      error("dfetask.error.InvalidParameter." + validationexception_invalidparameterexception.getParameterName(), (Object) validationexception_invalidparameterexception.getParameter());
      throw new DFE_TTaskBase.FatalUnitException(validationexception_invalidparameterexception.getMessage(), validationexception_invalidparameterexception);
    } catch (ValidationException.InvalidCharacterException validationexception_invalidcharacterexception) {
      char[] t_illegalCharacters = validationexception_invalidcharacterexception.getIllegalCharacters();
      StringBuffer stringbuffer = new StringBuffer();
      // Joins the illegal characters with single spaces, for example {'/', ':'} gives "/ :".
      for (int i = 0; i < t_illegalCharacters.length - 1; i++) {
        stringbuffer.append(t_illegalCharacters[i]);
        stringbuffer.append(' ');
      }
      stringbuffer.append(t_illegalCharacters[t_illegalCharacters.length - 1]);
      error("dfetask.error.InvalidCharacter." + validationexception_invalidcharacterexception.getParameterName(), validationexception_invalidcharacterexception.getValue(), (Object) validationexception_invalidcharacterexception.getIllegalCharacter(), (Object) stringbuffer.toString());
      throw new DFE_TTaskBase.FatalUnitException(validationexception_invalidcharacterexception.getMessage(), validationexception_invalidcharacterexception);
    } catch (ValidationException.MultipleInputsNotSupportedException validationexception_multipleinputsnotsupportedexception) {
      error("dfetask.error.MultipleInputsNotSupported", (Object) new Integer(a_list.size()));
      throw new DFE_TTaskBase.FatalUnitException("Multiple inputs are not supported:" + a_list.size(), validationexception_multipleinputsnotsupportedexception);
    } catch (ValidationException t_validationexception) {
      throw new RuntimeException(t_validationexception.getMessage(), t_validationexception);
    } catch (Resolver.ResolveException resolveexception) {
     error("dfetask.error.FailedToResolve." + resolveexception.getParameterName(), resolveexception.getValue(), resolveexception.getResolvedValue());
     Throwable t_cause = resolveexception.getCause();
     if (t_cause != null)
        try {
          throw t_cause;
        } catch (FileNotFoundException filenotfoundexception) {
           error("dfetask.error.FailedToReadJDF", (Object) filenotfoundexception.getMessage());
        } catch (InvalidJDFException invalidjdfexception) {
           error("dfetask.error.InvalidJDF", invalidjdfexception.getJDFFile(), invalidjdfexception.getMessage());
        } catch (NoLicenseException nolicenseexception) {
           error("dfetask.error.NoLicense", nolicenseexception.getFeature());
        } catch (Throwable throwable) {
           log(t_cause);
        }

     throw new DFE_TTaskBase.FatalUnitException(resolveexception.getMessage(), resolveexception);
    } catch (VDPOptionsNotOverrulableException vdpoptionsnotoverrulableexception) {
     error("dfetask.error.VDPOptionsNotOverrulable", a_cfsdevice.getDFEServer().getInfo().getDFEType());
     throw new DFE_TTaskBase.FatalUnitException(vdpoptionsnotoverrulableexception.getMessage(), vdpoptionsnotoverrulableexception);
    }

    // Administrative job data is added only for press handlers that implement DFE_IPressHandler2.
    if (a_cfsdevice.getDFEPress().getPressHandler() instanceof DFE_IPressHandler2)
        addAdminInfo(a_at_tticket, a_jdfsupport, map);
    // The one-up list is taken from the pre-validation options, not from the validator result;
    // submitPrintJob reads the file indexes from this entry.
    map.put(PrintJobValidator.sOneUps, t_options.get(PrintJobValidator.sOneUps));
    return map;
  }

    protected void addAdminInfo(AT_TTicket a_at_tticket, JDFSupport a_jdfsupport, Map<String, Object> a_map)
    {
        a_map.put("cwfsJobServer", BGServerHost());
        String s = a_at_tticket.JID();
        // Job fields are added only when the ticket has a job ID. A failed job or customer lookup
        // is logged, and the remaining data is still submitted.
        if (s != null && s.length() > 0) {
            a_map.put("cwfsJobId", s);
            J_TJobWrapper jobWrapper = null;
            try {
                jobWrapper = GetJProxy().GetJob(s);
            }
            catch (Exception e) {
                log(0, "Failed to add administrative info", e);
            }
            // Each field is added only when it is set, so an absent key means no value.
            if (jobWrapper != null) {
                String t_s = jobWrapper.getOrderId();
                if (t_s != null)
                    a_map.put("cwfsJobOrderId", t_s);
                t_s = jobWrapper.getSubOrderId();
                if (t_s != null)
                    a_map.put("cwfsJobSubOrderId", t_s);
                t_s = jobWrapper.getProjectId();
                if (t_s != null)
                    a_map.put("cwfsJobProjectId", t_s);
                t_s = jobWrapper.getName();
                if (t_s != null)
                    a_map.put("cwfsJobName", t_s);
                t_s = jobWrapper.getDescription();
                if (t_s != null)
                    a_map.put("cwfsJobDescription", t_s);
                Date t_date = jobWrapper.getDueDate();
                if (t_date != null)
                    a_map.put("cwfsJobDueDate", t_date);
                t_s = jobWrapper.getCategory();
                if (t_s != null)
                    a_map.put("cwfsJobCategory", t_s);
                t_s = jobWrapper.getCustomerRef();
                if (t_s != null)
                    a_map.put("cwfsJobCustomerJobReference", t_s);
                t_s = jobWrapper.getCSR();
                if (t_s != null)
                    a_map.put("cwfsJobCustomerServiceRepresentative", t_s);
                t_s = jobWrapper.getCSREMail();
                if (t_s != null)
                    a_map.put("cwfsJobCustomerEmail", t_s);
                t_s = jobWrapper.getCustomer();
                if (t_s != null) {
                    a_map.put("cwfsJobCustomerId", t_s);
                    try {
                        String t_customerName = GetJProxy().GetCustomer(t_s).getName();
                        if (t_customerName != null)
                            a_map.put("cwfsJobCustomerName", t_customerName);
                    }
                    catch (Exception e) {
                        log(0, "Failed to add administrative info cwfsJobCustomerName", e);
                    }
                }
            }
        }
    }

  private File[] makeFiles(List<BG_TURL> a_list)
  {
    File[] t_files = null;
    // A null list gives null. Null URLs become null entries so positions match the one-up list.
    if (a_list != null) {
      t_files = new File[a_list.size()];
      for (int i = 0; i < a_list.size(); i++) {
        BG_TURL bg_turl;
        try {
          bg_turl = a_list.get(i);
          t_files[i] = bg_turl == null ? null : new File(bg_turl.LocalName());
        } catch (Exception exception) {
          throw new RuntimeException(exception);
        }
      }
    }
    return t_files;
  }

  private List<BG_TURL>[] getOneUps(List<Map<String,Object>> a_list, List<BG_TURL> a_urls)
  {
    // Index 0 holds the fronts and index 1 the backs. Both have one entry per one-up, with null
    // where no index is set. The indexes point into a_urls, which keeps the order of the input
    // files.
    ArrayList[] t_oneUps = new ArrayList[2];
    ArrayList t_fronts = new ArrayList();
    ArrayList t_backs = new ArrayList();
    Iterator t_iterator = a_list.iterator();
    while (t_iterator.hasNext()) {
      Map t_oneUp = (Map)t_iterator.next();
      Integer t_index = (Integer)t_oneUp.get(PrintJobValidator.sInputFileIndex);
      if (t_index != null && t_index.intValue() >= 0)
        t_fronts.add(a_urls.get((t_index.intValue())));
      else
          t_fronts.add(null);
      t_index = (Integer)t_oneUp.get(PrintJobValidator.sInputFileIndex2);
      if (t_index != null && t_index.intValue() >= 0)
        t_backs.add(a_urls.get((t_index.intValue())));
      else
          t_backs.add(null);
    }
    t_oneUps[0] = t_fronts;
    t_oneUps[1] = t_backs;
    return t_oneUps;
  }

  private void submitPrintJob(DFE_TManager.CFSDevice a_cfsdevice, AT_TTicket a_at_tticket, Map<String,Object> a_map, List<BG_TURL> a_list)
  {
    // The one-up list is taken out of the options and sent as front and back file arrays instead
    // of as an option.
    List<Map<String,Object>> t_oneUpList = (List<Map<String,Object>>) a_map.remove(PrintJobValidator.sOneUps);
    List<BG_TURL>[] t_oneUps = t_oneUpList == null ? null : getOneUps(t_oneUpList, a_list);
    File[] t_frontFiles = t_oneUps == null ? null : (t_oneUps.length > 0 ? makeFiles(t_oneUps[0]) : null);
    File[] t_backFiles = t_oneUps == null ? null : (t_oneUps.length > 1 ? makeFiles(t_oneUps[1]) : null);
    // Follow-up stays on only if it was already on and no vdpOptions are present; Execute reads it
    // afterwards.
    setFollowUp(isFollowUp() && !a_map.containsKey("vdpOptions"));
    setStage("dfetask.stage.submit_to_dfe");
    StringBuffer stringbuffer = new StringBuffer();
    boolean flag = true;
    Iterator t_iterator = a_list.iterator();
    while (t_iterator.hasNext()) {
      BG_TURL bg_turl = (BG_TURL)t_iterator.next();
      if (!flag)
          stringbuffer.append(", ");
      stringbuffer.append(bg_turl.FileName());
      flag = false;
    }
    info("dfetask.submit_to_dfe", (Object) stringbuffer.toString());
    String s = null;
    try {
      if (GetDebugLevel() >= 1L) {
          log(0, "SubmitOptions:\n", new Object[0]);
          Iterator t_entryIterator = a_map.entrySet().iterator();
          while (t_entryIterator.hasNext()) {
              Map.Entry mapentry = (Map.Entry)t_entryIterator.next();
              log(0, String.valueOf(mapentry.getKey()) + " = " + String.valueOf(mapentry.getValue()) + "\n", new Object[0]);
          }
      }
      // Hashtable rejects null values, so every option value must be non-null at this point.
      Hashtable t_options = new Hashtable(a_map.size());
      t_options.putAll(a_map);
      // The ticket ID, the job name and the keys removed next are passed separately or not at all,
      // never as options.
      String t_ticketID = (String)t_options.remove(PrintJobValidator.sTicketID);
      String t_printJobName = (String)t_options.remove(PrintJobValidator.sPrintJobName);
      t_options.remove(PrintJobValidator.sWorkflowType);
      t_options.remove(PrintJobValidator.sDuplex);
      t_options.remove(PrintJobValidator.sDieCutInputInk);
      DFE_TPress t_dfe_tpress = a_cfsdevice.getDFEPress();
      DFE_TDFEServer t_dfe_tdfeserver = a_cfsdevice.getDFEServer();
      s = t_dfe_tdfeserver.submitPrintJob(this, t_dfe_tpress, t_printJobName, t_frontFiles, t_backFiles, t_ticketID, t_options, isFollowUp());
      // A null print job ID only logs an error, and the ticket source stays null as set in
      // doExecute.
      if (s != null) {
        String t_submittedName = t_dfe_tpress.getPrintJobName(s);
        info("dfetask.SubmittedPrintJob", (Object) t_submittedName, (Object) t_dfe_tdfeserver.getInfo().getHost(), (Object) t_dfe_tpress.getInfo().getName());
        log(0, "Internal Print Job ID on DFE: '" + s + "'\n", new Object[0]);
        String t_host = t_dfe_tdfeserver.getInfo().getHost();
        String t_pressID = t_dfe_tpress.getInfo().getID();
        a_at_tticket.SetSource("dfe://" + t_host + "/" + t_pressID + "/" + s);
      } else
          error("dfetask.print_job_creation_failed", new Object[0]);
    } catch (Exception exception) {
       throw new RuntimeException("Failed to create Print Job", exception);
    }

  }

  private List<BG_TURL> prepareInputFiles(AT_TTicket a_at_tticket, List<PrintJobValidator.InputFile> a_list, boolean a_flag)
    throws TW_ETaskCanceled
  {
    ArrayList arraylist = new ArrayList(a_list.size());
    Iterator t_iterator = a_list.iterator();
    while (t_iterator.hasNext()) {
      PrintJobValidator.InputFile t_inputfile = (PrintJobValidator.InputFile)t_iterator.next();
      BG_TURL t_bg_turl = t_inputfile.getURL();
      // The output keeps the input order, which the one-up indexes rely on.
      arraylist.add(prepareInputFile(a_at_tticket, t_inputfile.getFileType(), t_bg_turl, a_flag));
      // Cancellation is checked after each file, so the task can stop between files.
      if (Canceled())
        throw new TW_ETaskCanceled();
    }
    return arraylist;
  }

  private BG_TURL prepareInputFile(AT_TTicket a_at_tticket, PrintJobValidator.FileType a_filetype, BG_TURL a_bg_turl, boolean a_flag)
    throws DFE_TTaskBase.FatalUnitException
  {
    BG_TURL t_bg_turl = null;
    // Types without a case here yield null.
    switch (a_filetype) {
          case PPML:
              t_bg_turl = preparePPML(a_bg_turl);
              break;

          case PDFSC:
          case PDFPLA:
          case MULTIPDFSC:
              // VDP mode uses the LinkEdge subtask; otherwise the embed subtask is used.
              t_bg_turl = a_flag ? makePAF(a_at_tticket, a_bg_turl) : makeFAT(a_at_tticket, a_bg_turl);
              break;

          case JDF:
          case PDF:
          case MULTIPDF:
          case VDT:
              t_bg_turl = a_bg_turl;
    }
    return t_bg_turl;
  }

  private PrintJobValidator.InputFile[] getInputs(AT_TTicket a_at_tticket, DFE_TManager.CFSDevice a_cfsdevice)
    throws DFE_TTaskBase.FatalUnitException
  {
    PrintJobValidator.InputFile[] t_inputfiles = null;
    Vector t_vector = a_at_tticket.Inputs();
    if (t_vector.isEmpty()) {
        error("dfetask.error.NoInputs", new Object[0]);
        throw new DFE_TTaskBase.FatalUnitException("No inputs");
    }
    int i = -1;
    t_inputfiles = new PrintJobValidator.InputFile[t_vector.size()];
    for (int t_index = 0; t_index < t_vector.size(); t_index++) {
      BG_TURL t_bg_turl = (BG_TURL)t_vector.elementAt(t_index);
      PrintJobValidator.FileType t_filetype = checkFileType(t_bg_turl);
      if (PrintJobValidator.FileType.JDF.equals(t_filetype)) {
        // At most one JDF input is allowed.
        if (i >= 0) {
          error("dfetask.error.UnsupportedFileType", t_filetype.name());
          throw new DFE_TTaskBase.FatalUnitException("Unsupported file type:" + t_filetype.name());
        }
        i = t_index;
      }
      PrintJobValidator.FileType t_inputType = t_filetype;
      PrintJobValidator.InputFile t_inputfile;
      try {
        t_inputfile = new PrintJobValidator.InputFile(t_bg_turl, t_inputType, GetFSProxy());
      } catch (Exception exception) {
          throw new RuntimeException(exception);
      }
      t_inputfiles[t_index] = t_inputfile;
    }
    if (i == 0 && t_inputfiles.length > 1) {
      GetTaskInputContext(1);
    }
    boolean flag = false;
    // Press handlers that implement DFE_IPressHandler3 skip the count and type checks below.
    if (a_cfsdevice.getDFEPress().getPressHandler() instanceof DFE_IPressHandler3)
        flag = true;
    if (!flag) {
      // For other handlers, at most two inputs are accepted, a single input may not be a JDF, and
      // two inputs need exactly one JDF.
      if (t_vector.size() > 2) {
        error("dfetask.error.MultipleInputsNotSupported", (Object) new Integer(t_vector.size()));
        throw new DFE_TTaskBase.FatalUnitException("Multiple inputs are not supported:" + t_vector.size());
      }
      if (t_vector.size() == 1) {
        PrintJobValidator.FileType t_onlyType = t_inputfiles[0].getFileType();
        if (PrintJobValidator.FileType.JDF.equals(t_onlyType)) {
          error("dfetask.error.UnsupportedFileType", t_onlyType.name());
          throw new DFE_TTaskBase.FatalUnitException("Unsupported file type:" + t_onlyType.name());
        }
      } else {
        PrintJobValidator.FileType t_firstType = t_inputfiles[0].getFileType();
        PrintJobValidator.FileType t_secondType = t_inputfiles[1].getFileType();
        boolean t_firstIsJDF = PrintJobValidator.FileType.JDF.equals(t_firstType);
        boolean t_secondIsJDF = PrintJobValidator.FileType.JDF.equals(t_secondType);
        // exactly one of the two inputs must be the JDF
        if (!t_firstIsJDF ^ t_secondIsJDF) {
          // The check above fires when both inputs are JDF or neither is, because ! applies to the
          // first flag only.
          error("dfetask.error.InvalidInputTypesCombination", t_firstType.name(), t_secondType.name());
          throw new DFE_TTaskBase.FatalUnitException("Invalid combination of input types:" + t_firstType.name() + " " + t_secondType.name());
        }
      }
    }
    return t_inputfiles;
  }

  protected void doExecute(AT_TTicket a_at_tticket)
    throws TW_ETaskCanceled
  {
    if (!a_at_tticket.TaskInfo().containsKey("TSS"))
        log(0, "TSS flag is not set in the ticket.  No follow up will be possible after a restart of the DFE server!", new Object[0]);
    // The source is cleared first, so a failed run leaves no reference to an earlier print job.
    a_at_tticket.SetSource(null);
    DFE_TManager.CFSDevice t_cfsdevice = getDevice(a_at_tticket.DeviceName());
    if (Canceled())
        throw new TW_ETaskCanceled();
    PrintJobValidator.InputFile[] t_inputs = getInputs(a_at_tticket, t_cfsdevice);
    List<PrintJobValidator.InputFile> t_graphicalInputs = getGraphicalInputs(t_inputs);
    List<PrintJobValidator.InputFile> t_jdfInputs = getJDF(t_inputs);
    PrintJobValidator.InputFile t_jdfInput = t_jdfInputs.isEmpty() ? null : t_jdfInputs.get(0);
    BG_TURL t_jdfURL = t_jdfInput == null ? null : (BG_TURL)t_jdfInput.getURL();
    if (Canceled())
        throw new TW_ETaskCanceled();
    // This is created even without a JDF. Asking it for a value then throws FileNotFoundException,
    // which callers turn into a fatal error.
    JDFSupportProxy t_jdfsupportproxy = new JDFSupportProxy(this, this.getManager().getDeployment(), this, t_jdfURL);
    // DIPI job info is saved only when a JDF input exists.
    if (t_jdfURL != null)
        saveDIPIJob(t_jdfsupportproxy);
    PrintJobValidator.InputFile t_firstGraphical = t_graphicalInputs.isEmpty() ? null : (PrintJobValidator.InputFile)t_graphicalInputs.get(0);
    // VDP mode applies to the dfevdp task, or when the first graphical input is PPML.
    boolean flag = "dfevdp".equals(a_at_tticket.TaskName()) || t_firstGraphical != null && t_firstGraphical.getFileType() == PrintJobValidator.FileType.PPML;
    // Validation comes before file preparation because it may rebuild the graphical input list
    // from the JDF one-ups.
    Map t_options = validatePrintJobOptions(t_cfsdevice, a_at_tticket, flag, t_jdfsupportproxy, t_graphicalInputs);
    if (Canceled())
        throw new TW_ETaskCanceled();
    List<BG_TURL> t_preparedFiles = prepareInputFiles(a_at_tticket, t_graphicalInputs, flag);
    if (Canceled())
        throw new TW_ETaskCanceled();
    submitPrintJob(t_cfsdevice, a_at_tticket, t_options, t_preparedFiles);
  }

  private List<PrintJobValidator.InputFile> getGraphicalInputs(PrintJobValidator.InputFile[] a_inputfile)
  {
    ArrayList arraylist = new ArrayList();
    for (int i = 0; i < a_inputfile.length; i++) {
      PrintJobValidator.InputFile t_inputfile = a_inputfile[i];
      if (!PrintJobValidator.FileType.JDF.equals(t_inputfile.getFileType()))
        arraylist.add(t_inputfile);
    }
    return arraylist;
  }

  private List<PrintJobValidator.InputFile> getJDF(PrintJobValidator.InputFile[] a_inputfile)
  {
    ArrayList arraylist = new ArrayList();
    for (int i = 0; i < a_inputfile.length; i++) {
      PrintJobValidator.InputFile t_inputfile = a_inputfile[i];
      if (PrintJobValidator.FileType.JDF.equals(t_inputfile.getFileType()))
        arraylist.add(t_inputfile);
    }
    return arraylist;
  }

  private void saveDIPIJob(JDFSupport a_jdfsupport)
  {
    try {
      String t_jobID = (String)a_jdfsupport.retrieveValue("JobID");
      String s = (String)a_jdfsupport.retrieveValue("JobPartID");
      // Failures here are only logged; submission goes on without the DIPI message.
      addXMLMessage(null, "DIPIJob", new String[] { "JobID", "JobPartID" }, new Object[] { t_jobID, s });
    } catch (Throwable throwable) {
        log(0, "Failed to save DIPI Job info", throwable);
    }

  }

  DFE_TSubmitTask(String a_string)
  {
    super(a_string);
    // Follow-up starts enabled; only submitPrintJob turns it off.
    this.iFollowUp = true;
  }

  DFE_TSubmitTask(AT_TTicket a_at_tticket)
  {
    super(a_at_tticket);
    this.iFollowUp = true;
  }

  private boolean isFollowUp()
  {
    return this.iFollowUp;
  }

  private void setFollowUp(boolean a_flag)
  {
    this.iFollowUp = a_flag;
  }

  public int Execute(AT_TTicket a_at_tticket)
    throws Exception
  {
    int i = super.Execute(a_at_tticket);
    // While follow-up is still on and the base result is not 2, 127 is returned in place of that
    // result. submitPrintJob turns follow-up off when the validated options carry vdpOptions.
    return i != 2 && isFollowUp() ? 127 : i;
  }

  private boolean iFollowUp;
  private static String sCommentSource = "task:commentSource";
  private static String sStepAndRepeatSource = "task:stepAndRepeatSource";
  private static String sStaticTicket = "staticTicket";
  private static String sVariableTicket = "variableTicket";
  private static String sMarginsNewBehavior = "MarginsNewBehavior";
  private static String sDuplexSource = "task:duplexSource";
  private static String sOneUpSource = "task:oneUpSource";
  private static CMS_TProxy sCMSProxy = null;

  private static class JDFSupportProxy implements JDFSupport {

    private JDFSupportProxy(MessageLogger a_messagelogger, DFE_TManager.Deployment a_deployment, Resolver a_resolver, BG_TURL a_bg_turl)
    {
      this.iJDFSupport = null;
      this.iDeployment = a_deployment;
      this.iJDF = a_bg_turl;
      this.iMessageLogger = a_messagelogger;
    }

    public Object retrieveValue(String a_string, Object... a_object)
      throws NoLicenseException, FileNotFoundException, InvalidJDFException
    {
      return getJDFSupport().retrieveValue(a_string, a_object);
    }

    private JDFSupportImpl getJDFSupport()
      throws InvalidJDFException, NoLicenseException, FileNotFoundException
    {
      // The JDF is parsed once, on first use. A failed parse is not cached, so the next call tries
      // again.
      if (this.iJDFSupport == null) {
        boolean flag = false;
        JDFSupportImpl.JDFSupportType t_jdfsupporttype = null;
        // AE needs the fljdfcreatejob license, while DFE always has JDF support. Any other
        // deployment leaves the flag false and fails as unlicensed.
        switch (iDeployment) {
          case AE:
              flag = TW_TTask.CheckLicense("fljdfcreatejob");
              t_jdfsupporttype = JDFSupportImpl.JDFSupportType.MISPRE;
              break;
          case DFE:
              flag = true;
              t_jdfsupporttype = JDFSupportImpl.JDFSupportType.IDP;
              break;
        }
        // The license is checked before the JDF URL, so a missing license is reported even when
        // there is no JDF.
        if (!flag)
          throw new NoLicenseException("JDF");
        if (this.iJDF == null)
          throw new FileNotFoundException("No JDF specified");
        JDFSupportImpl t_jdfsupportimpl = new JDFSupportImpl(this.iMessageLogger, this.iJDF,t_jdfsupporttype);
        t_jdfsupportimpl.parse();
        this.iJDFSupport = t_jdfsupportimpl;
      }
      return this.iJDFSupport;
    }

    private JDFSupportImpl iJDFSupport;
    private final BG_TURL iJDF;
    private final DFE_TManager.Deployment iDeployment;
    private final MessageLogger iMessageLogger;
  }

  private static class ChainedLookupHandler implements T_ILookupHandler {

    public Object Lookup(String a_string, T_TName a_tname)
      throws Exception
    {
      Object object = null;
      // The first handler wins. The second is asked only when the first is missing or returns
      // null, and null comes back when both give nothing.
      if (this.iLookupHandler1 != null)
          object = this.iLookupHandler1.Lookup(a_string, a_tname);
      if (this.iLookupHandler2 != null && object == null)
          object = this.iLookupHandler2.Lookup(a_string, a_tname);
      return object;
    }

    public ChainedLookupHandler(T_ILookupHandler a_ilookuphandler1, T_ILookupHandler a_ilookuphandler2)
    {
      this.iLookupHandler1 = a_ilookuphandler1;
      this.iLookupHandler2 = a_ilookuphandler2;
    }
    private final T_ILookupHandler iLookupHandler1;
    private final T_ILookupHandler iLookupHandler2;
  }

}
