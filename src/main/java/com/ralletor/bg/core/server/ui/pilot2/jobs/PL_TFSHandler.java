/*
 * Carries out the file selector's job actions (create, open, delete, share, restore, export and
 * others) for a chosen folder URL by working through the job proxy and the frame context passed in
 * at construction. Most actions first map the folder URL to a job ID with IsFolderOfJob, load the
 * job, and then hand it to a PL_TFrameContext method or a tool. Creating, batch-creating and
 * removing jobs first require the "jobs.manage" user right. Creation may bring back a job from the
 * "job.bin" info stored in its folder, and both creation paths pass through
 * productChecksBeforeJobCreation.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.fileselector.FS_IJobHandler;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IJobSelection;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.menus.PL_TJobMenu;
import com.ralletor.bg.core.server.ui.pilot2.products.PL_TProductsOptionDlg;
import com.ralletor.bg.core.server.ui.pilot2.tools.PL_TToolHandler;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TTName;

import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

/**
 * Handler for jobs in the Pilot2 file selector like &quot;Create job&quot; etc.
 */
public class PL_TFSHandler implements FS_IJobHandler, BG_IFreeable {

  /**
   * User access right checked by CreateJob, CreateJobs and RemoveJobs; the other actions do not
   * check it.
   */
  private static final String sUAR = "jobs.manage";
  /**
   * Set by the constructor and cleared by BGFree; nearly every method dereferences it, so the
   * handler must not be used after BGFree.
   */
  private PL_IFrameContext iContext = null;

  /**
   * Constructor for PL_TFSHandler
   * 
   * @param iContext Frame context.
   */
  public PL_TFSHandler(PL_IFrameContext iContext) {
    super();
    this.iContext = iContext;
  }

  /* Action dispatchers */
  @Override
public void PropertiesJob(Window parent, BG_TURL pURL) {
    // Turns the busy state on, resolves the folder to a job ID, then opens the properties dialog
    // for that job. Each of the two steps reports its own localized error, and a failed lookup
    // leaves jid null so no dialog opens. The busy state is switched off at the end in every case,
    // because both try blocks catch their exceptions.
    BGUtilities.setGlobalBusyOn(parent);
    String jid = null;
    try {
      J_TProxy proxy = iContext.GetProxyProvider().GetJobProxy();
      jid = proxy.IsFolderOfJob(pURL);
    }
    catch (Exception exp) {
      exp.printStackTrace();
      Msg.error(parent,
          Loc.translate("pilot2.err.NO_JOB", pURL.toString2(), exp.getMessage()),
          exp);
    }
    if (jid != null) {
      PL_TJobElement job = null;
      Frame myFrame;
      // Dialogs need an owning Frame, so a non-Frame window is replaced by its nearest Frame
      // ancestor.
      if (parent instanceof Frame) {
        myFrame = (Frame)parent;
      }
      else {
        myFrame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, parent);
      }
      try {
        J_TProxy proxy = iContext.GetProxyProvider().GetJobProxy();
        job = new PL_TJobElement(proxy.GetJob(jid));
        (((PL_TFrameContext)iContext)).PropertiesJob(myFrame, job);
      }
      catch (Exception exp) {
        exp.printStackTrace();
        Msg.error(parent,
            Loc.translate("p.err.JPROP", jid, exp.toString()),
            exp);
      }
    }
    BGUtilities.setGlobalBusyOff(parent);
  }

  /**
   * Opens a job after choosing one of four routes: no URL gives a blank new-job dialog; a job
   * folder gives a dialog seeded with that job; a non-job folder without stored info gives a
   * dialog for that URL; a folder with stored job info lets the user restore that job or start
   * from scratch. Only a non-null jobID at the end is opened.
   */
  @Override
  public void CreateJob(Window parent, BG_TURL pURL) {
    if (!BG_TPerm.UAR(sUAR)) {
      BG_EUARException.Msg(parent, new BG_EUARException(sUAR));
      return;
    }
    Frame myFrame;
    if (parent instanceof Frame) {
      myFrame = (Frame)parent;
    }
    else {
      myFrame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, parent);
    }
    J_TProxy proxy;
    PL_TNewJobStartDialog job_dialog;
    proxy = iContext.GetProxyProvider().GetJobProxy();
    String jobID = null;
    try {
      if (pURL == null) {
        job_dialog = new PL_TNewJobStartDialog(myFrame, iContext.GetProxyProvider(), null);
        job_dialog.setVisible(true);
        jobID = job_dialog.GetNewJobID();
      }
      else {
        // jobID is reused here: it first holds the folder's existing job, then the ID returned by
        // the dialog.
        jobID = proxy.IsFolderOfJob(pURL);
        if (jobID != null) {
          PL_TJobElement job = new PL_TJobElement(proxy.GetJob(jobID));
          job_dialog = new PL_TNewJobStartDialog(myFrame, iContext.GetProxyProvider(), job, null);
          job_dialog.setVisible(true);
          jobID = job_dialog.GetNewJobID();
        }
        else {
          J_TJobWrapper jw = null;
          Object oData = null;
          try {
            // A failure while reading the stored info is only printed, so the folder is treated as
            // having no stored job.
            oData = proxy.GetStreamedFolderConfigInfo(pURL, "job.bin");
          }
          catch (Throwable th) {
            th.printStackTrace();
          }
          if (oData == null || !(oData instanceof J_TJobWrapper)) {
            // No stored job info: do a normal new job creation dialog
            job_dialog = new PL_TNewJobStartDialog(myFrame, iContext.GetProxyProvider(), null, pURL);
            job_dialog.setVisible(true);
            jobID = job_dialog.GetNewJobID();
          }
          else {
            String sOldName = ((J_TJobWrapper)oData).getName();
            JCheckBox criticizeCa = new JCheckBox(Loc.translate("p.checkbox.REUSEJOBINFO"));
            // Preselected, so restoring the stored job info is the default choice.
            criticizeCa.setSelected(true);
            // Reuse job info or create from scratch?
            int iAnswer = Msg.yesc(parent,
                Loc.translate("p.info.RESURRECTJOB", sOldName),
                Loc.translate("p.info.RESURRECTJOBINFO", sOldName),
                Loc.translate("p.info.RECREATE"), criticizeCa);
            // An answer of 2 returns at once, so nothing is created and no job is opened.
            if (iAnswer == 2)
              return;
            // Resurrect the job, works only if product checks are OK.
            if (criticizeCa.isSelected() && productChecksBeforeJobCreation(pURL, parent, myFrame)) {
              try {
                jw = proxy.ResurrectJob(pURL, null);
              }
              catch (Throwable th) {
                th.printStackTrace();
                Msg.error(parent, Loc.translate("p.err.RESURRECTJOB", sOldName), th);
              }
            }
            // If reuse was chosen but the product checks refused or ResurrectJob failed, jw stays
            // null and, because the box is still selected, jobID stays null and no job opens.
            if (jw != null) {
              jobID = jw.getJID();
            }
            else if (!criticizeCa.isSelected()) {
              // No reuse of the job info ==> create from scratch
              job_dialog = new PL_TNewJobStartDialog(myFrame, iContext.GetProxyProvider(), null, pURL);
              job_dialog.setVisible(true);
              jobID = job_dialog.GetNewJobID();
            }
          } // End of reuse job dialog
        }
      }
    }
    catch (Throwable th) {
      // Any failure on these routes clears jobID, so no job is opened afterwards; an empty message
      // falls back to the exception's toString.
      th.printStackTrace();
      jobID = null;
      String msg = th.getMessage();
      if (msg == null || msg.equals(""))
        msg = th.toString();
      Msg.error(parent, Loc.translate("p.err.2JF", msg), th);
    }
    // Open new job
    if (jobID != null) {
      if (iContext != null) {
        // A failure to open the new job is only printed; the job has already been created by then.
        try {
          iContext.OpenJob(jobID);
        }
        catch (Exception exp) {
          exp.printStackTrace();
        }
      }
    }
  }

  /**
   * Creates one job per URL. It restores a job from the folder's stored "job.bin" info when the
   * user agrees, and otherwise builds a new job from the folder's file name. An error on one URL
   * is reported and the loop moves on to the next URL.
   */
  @Override
public void CreateJobs(Window parent, Vector<BG_TURL> pURLs) {
    if (!BG_TPerm.UAR(sUAR)) {
      BG_EUARException.Msg(parent, new BG_EUARException(sUAR));
      return;
    }
    J_TProxy proxy = iContext.GetProxyProvider().GetJobProxy();
    J_TJobWrapper jw = null;
    J_TJobWrapper jwCrt;
    Date crDate;
    Object oData;
    Frame myFrame;
    if (parent instanceof Frame) {
      myFrame = (Frame)parent;
    }
    else {
      myFrame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, parent);
    }
    // One checkbox is shared by every prompt in the loop, so the choice made for one folder is
    // preselected for the next.
    JCheckBox saveJobInfo = new JCheckBox(Loc.translate("p.checkbox.REUSEJOBINFO"));
    saveJobInfo.setSelected(true);
    Iterator<BG_TURL> itr = pURLs.iterator();
    while (itr.hasNext()) {
      BG_TURL Url;
      boolean bCrJob;
      Url = itr.next();
      bCrJob = false;
      try {
        oData = proxy.GetStreamedFolderConfigInfo(Url, "job.bin");
        if (oData instanceof J_TJobWrapper) {
          String sOldName;
          bCrJob = false;
          jwCrt = (J_TJobWrapper)oData;
          sOldName = jwCrt.getName();
          // Reuse job info or create from scratch?
          int iAnswer = Msg.yesc(parent,
              Loc.translate("p.info.RESURRECTJOB", sOldName),
              Loc.translate("p.info.RESURRECTMULJOBINFO", Url.toString2()),
              Loc.translate("p.info.RECREATE"), saveJobInfo);
          // An answer of 2 returns from the whole method, so the remaining URLs are skipped.
          if (iAnswer == 2)
            return;
          if (saveJobInfo.isSelected()) {
            if( productChecksBeforeJobCreation(Url, parent, myFrame))
              // Works only if product check are valid
              try {
                // Set before ResurrectJob, so a failed restore still skips the from-scratch path
                // below for this URL.
                bCrJob = true;
                proxy.ResurrectJob(Url, null);
              }
              catch (Throwable th) {
                th.printStackTrace();
                Msg.error(parent, Loc.translate("p.err.RESURRECTJOB", sOldName), th);
              }
          }
          else {
            // No job try to create from path and name of the drag and drop file
            bCrJob = false;
          }
        } // End oData instanceof J_TJobWrapper
        // Reached when the folder has no stored job info, when reuse was unticked, or when the
        // product checks refused the restore; the checks run again before the new job is built.
        if( !bCrJob) {
          if( productChecksBeforeJobCreation(Url, parent, myFrame)) { 
        // We create a job from scratch
        // Name and order ID are both taken from the file name
          jw = new J_TJobWrapper();
          // For example, a folder whose file name is "Brochure" gives a job named "Brochure" with
          // order ID "Brochure".
          jw.setName(Url.FileName());
          jw.setOrderId(Url.FileName());
          jw.setUrl(Url);
          jw.setScopeMode("PDF");
          crDate = new Date();
          jw.setCreationDate(crDate);          
          // throws exception when job name already exists
          proxy.CreateJob(jw, false);
          }
        }
      }
      catch (Throwable th) {
        th.printStackTrace();
        System.out.println("Class =" + th.getClass());
        boolean bAlreadySaid = false;
        if (th instanceof BG_EException) {
          // A BG_EException whose subclass name is "DB_EDuplKeyException" gets the duplicate-name
          // message; every other error gets the generic message with the URL.
          if (((BG_EException)th).GetSubClassName().equals("DB_EDuplKeyException")) {
            Msg.error(parent, Loc.translate("p.err.CREATEJOBURL_DUPLICATE", Url.FileName()), th);
            bAlreadySaid = true;
          }
        }
        if (!bAlreadySaid) {
          String msg = th.getMessage();
          // Falls back to toString when the message is null or empty, so the dialog is never left
          // without a reason.
          if (msg == null || msg.equals("")) {
            msg = th.toString();
          }
          Msg.error(parent, Loc.translate("p.err.CREATEJOBURL", Url.toString2(), msg), th);
        }
      }
    }
  }

  @Override
public boolean RemoveJobs(Window parent, BG_TURL[] jobs) {
    // Deletes the jobs behind the given folders through the frame context's DeleteJobs and returns
    // its result; it returns false when the right is missing or an exception is caught.
    Frame myFrame;
    if (parent instanceof Frame) {
      myFrame = (Frame)parent;
    }
    else {
      myFrame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, parent);
    }
    try {
      if (!BG_TPerm.UAR(sUAR)) {
        BG_EUARException.Msg(parent, new BG_EUARException(sUAR));
        return false;
      }
      // The selection loads job elements lazily from the job proxy, so both proxies are set before
      // it is handed over.
      JobSelection selJobs = new JobSelection(jobs);
      selJobs.setFileServerProxy(iContext.GetProxyProvider().GetFileServerProxy());
      selJobs.setJobProxy(iContext.GetProxyProvider().GetJobProxy());
      return (((PL_TFrameContext)iContext).DeleteJobs(myFrame, (PL_IJobSelection)selJobs));
    }
    catch (Exception e) {
      e.printStackTrace();
      Msg.error(myFrame, Loc.translate("p.err.JDELETE", e.getMessage()), e);
    }
    finally {
      // Runs on every exit, including the early return when the right is missing.
      BGUtilities.setGlobalBusyOff(parent);
    }
    return false;
  }

  /**
   * Opens the job's web space in a browser, built from a template read from the config tree. It
   * returns false without error when the URL is not a job folder.
   */
  @Override
public boolean JobWebSpace(BG_TURL jobURL) throws Exception {
    boolean ok = false;
    J_TProxy eljproxy = iContext.GetProxyProvider().GetJobProxy();
    String jid = eljproxy.IsFolderOfJob(jobURL);
    if (jid != null) {
      BG_TTree tree = (BG_TTree)iContext.GetProxyProvider().GetConfigServerProxy().Get("Resources/PilotPlus");

      String sWebSpace = (String)tree.GetDataOfChild("JobWebSpace", 47);
      // A missing or empty template is thrown as an exception instead of opening an empty URL.
      if (sWebSpace == null || sWebSpace.equals(""))
        throw new Exception(Loc.translate("p2.err.NOWEBSPACE"));
      // Fills the template's placeholders with values of the job and resolves them into the final
      // URL string.
      String URLString = PL_TTName.GetFilledJobWebSpaceTName(eljproxy.GetJob(jid)).Resolve(sWebSpace);
      ok = BGUtilities.OpenURL(URLString);
    }
    return ok;
  }

  /**
   * A null URL lets the user pick a job; a URL that is not a job folder throws instead of opening
   * anything.
   */
  @Override
public void OpenJob(Window parent, BG_TURL jobURL) throws Exception {
    if (jobURL != null) {
      J_TProxy proxy = iContext.GetProxyProvider().GetJobProxy();
      String jid = proxy.IsFolderOfJob(jobURL);
      if (jid != null) {
        iContext.OpenJob(jid);
      }
      else {
        throw new java.lang.Exception("Job does not exist!");
      }
    }
    else {
      iContext.SelectJob(parent);
    }
  }

  /**
   * Closes whatever job the frame context has open.
   */
  @Override
public void CloseCurrentJob() throws Exception {
    iContext.CloseJob();
  }

  /**
   * Returns the task menus of the job in the folder, or null when the URL is null, the lookup
   * fails, or the folder holds no job.
   */
  @Override
public JMenu[] GetJobTaskMenus(BG_TURL jobURL) {
    String jid = null;
    if (jobURL != null) {
      try {
        J_TProxy proxy = iContext.GetProxyProvider().GetJobProxy();
        jid = proxy.IsFolderOfJob(jobURL);
      }
      catch (Throwable exp) {
        exp.printStackTrace();
      }
    }

    if (jid == null)
      return null;
    return iContext.GetJobTaskMenus(jid);
  }

  /**
   * Update the job menu with the current selection.
   * @see FS_IJobHandler#UpdateJobMenu(ArrayList)
   */
  public void UpdateJobMenu(ArrayList<BG_TURL> alUrls) {
    // A null list leaves selJobs null, so InitJobActions gets an empty selection; failures there
    // are only printed.
    JobSelection selJobs = null;
    
    if (alUrls != null) {
        BG_TURL[] jobs = new BG_TURL[alUrls.size()];
        alUrls.toArray(jobs);
        selJobs = new JobSelection(jobs);
        selJobs.setFileServerProxy(iContext.GetProxyProvider().GetFileServerProxy());
        selJobs.setJobProxy(iContext.GetProxyProvider().GetJobProxy());
    }
    try {
        iContext.InitJobActions(selJobs);
    }
    catch (Throwable th) {
        th.printStackTrace();
    }
  }

  /**
   * Restore is offered only when the archive licence checked by PL_TJobMenu is present.
   */
  public boolean RestoreEnabled() {
    return PL_TJobMenu.HasArchLic();
  }
  
  /**
   * Restore a job selected in the file selector. 
   */
  public void RestoreJob(Window parent, BG_TURL url) {
    // Delegates job restore directly to the frame context.
    PL_TFrameContext plFrameCtx = (PL_TFrameContext)iContext;
    plFrameCtx.RestoreJob(parent, url);  
  }

  /**
   * Restore data selected in the file selector. In case of data selection,
   * just start golden retriever with the selected URL passed on via the
   * clipboard.
   */
  public void RestoreData(Window parent, BG_TURL url) {
      // The URL and a false restore-job flag are placed in the context clipboard for the tool
      // launch and cleared right afterwards, so they do not stay behind for later tools.
      iContext.addClipboardElement("Archive_Restore", url);
      iContext.addClipboardElement("Restore_Job", Boolean.FALSE);
      PL_TToolHandler.GetInstance().toolselected(parent, Loc.translate("p.m.RESTORE_DATA"),
                                                         "com.ralletor.bg.print.gr.server.goldenretriever.PL_TGoldenRetrieverPlugin",
                                                         "golden_retriever_16x16",
                                                         null, (PL_TFrameContext)iContext);
      iContext.clearClipboardElement("Archive_Restore");
      iContext.clearClipboardElement("Restore_Job");
  }

    
  /**
   * Always false, so import and export are reported as disabled.
   */
  public boolean ImportAndExportEnabled() {
      return false;
  }

  /**
   * Passes a single URL under "Archive_Restore" and launches the import tool, clearing the entry
   * after the launch.
   */
  public void ImportJob( Window parent, BG_TURL url) {
      iContext.addClipboardElement("Archive_Restore", url);
      PL_TToolHandler.GetInstance().toolselected(parent, Loc.translate("p.m.JIMPORT"),
                                                         "com.ralletor.bg.print.gr.server.export.PL_TImport",
                                                         "golden_retriever_16x16",
                                                         null, (PL_TFrameContext)iContext);
      iContext.clearClipboardElement("Archive_Restore");
  }

  /**
   * Wraps the single URL in a one-element list so the export tool gets the same kind of
   * "Archive_Restore" entry as ExportJobs passes.
   */
  public void ExportJob( Window parent, BG_TURL url) {
      ArrayList<BG_TURL> urlArray = new ArrayList<BG_TURL>(1);
      urlArray.add(url);
      iContext.addClipboardElement("Archive_Restore", urlArray);
      PL_TToolHandler.GetInstance().toolselected(parent, Loc.translate("p.m.JEXPORT"),
                                                         "com.ralletor.bg.print.gr.server.export.PL_TExport",
                                                         "golden_retriever_16x16",
                                                         null, (PL_TFrameContext)iContext);
      iContext.clearClipboardElement("Archive_Restore");
  }
  
  /**
   * Passes the whole URL list to the export tool for the duration of the launch.
   */
  public void ExportJobs( Window parent, ArrayList<BG_TURL> urls) { 
      iContext.addClipboardElement("Archive_Restore", urls);
      PL_TToolHandler.GetInstance().toolselected(parent, Loc.translate("p.m.JEXPORT"),
                                                         "com.ralletor.bg.print.gr.server.export.PL_TExport",
                                                         "golden_retriever_16x16",
                                                         null, (PL_TFrameContext)iContext);
      iContext.clearClipboardElement("Archive_Restore");
  }

  /**
   * Share a job selected in the file selector.
   */
  public void ShareJob( Window parent, BG_TURL url) {
    // Follows the same lookup, load and delegate steps as PropertiesJob, but passes the window
    // straight to ShareJob and reports failures with the JSHARE message.
    BGUtilities.setGlobalBusyOn(parent);

    String jid = null;
    try {
      J_TProxy proxy = iContext.GetProxyProvider().GetJobProxy();
      jid = proxy.IsFolderOfJob(url);
    }
    catch (Exception exp) {
      exp.printStackTrace();
      Msg.error(parent,
                Loc.translate("pilot2.err.NO_JOB", url.toString2(), exp.getMessage()),
              exp);
    }
    if (jid != null) {
      PL_TJobElement job = null;
      try {
        J_TProxy proxy = iContext.GetProxyProvider().GetJobProxy();
        job = new PL_TJobElement(proxy.GetJob(jid));
        (((PL_TFrameContext)iContext)).ShareJob(parent, job);
      }
      catch (Exception exp) {
        exp.printStackTrace();
        Msg.error(parent,
                  Loc.translate("p.err.JSHARE", jid, exp.toString()),
                  exp);
      }
    }
    BGUtilities.setGlobalBusyOff(parent);
  }
  
  /**
   * Synchronize a job selected in the file selector.
   */
  public void SynchronizeJob (Window parent, BG_TURL url) {
    // Same steps as ShareJob, ending in the frame context's SynchronizeJob and the JSYNCHRONIZE
    // message.
    BGUtilities.setGlobalBusyOn(parent);

    String jid = null;
    try {
      J_TProxy proxy = iContext.GetProxyProvider().GetJobProxy();
      jid = proxy.IsFolderOfJob(url);
    }
    catch (Exception exp) {
      exp.printStackTrace();
      Msg.error(parent,
                Loc.translate("pilot2.err.NO_JOB", url.toString2(), exp.getMessage()),
              exp);
    }
    if (jid != null) {
      PL_TJobElement job = null;
      try {
        J_TProxy proxy = iContext.GetProxyProvider().GetJobProxy();
        job = new PL_TJobElement(proxy.GetJob(jid));
        (((PL_TFrameContext)iContext)).SynchronizeJob(parent, job);
      }
      catch (Exception exp) {
        exp.printStackTrace();
        Msg.error(parent,
                  Loc.translate("p.err.JSYNCHRONIZE", jid, exp.toString()),
                  exp);
      }
    }
    BGUtilities.setGlobalBusyOff(parent);
  }
  
  /**
   * Unshare a job selected in the file selector.
   */
  public void UnshareJob(Window parent, BG_TURL url) {
    // GetJobForFolder has already reported lookup errors, so only errors from the unshare step are
    // shown here.
    PL_TJobElement job = GetJobForFolder(parent, url);
    if (job != null) {
      try {
        (((PL_TFrameContext)iContext)).UnshareJobs(parent, Collections.singletonList(job));
      }
      catch (Exception exp) {
        exp.printStackTrace();
        Msg.error(parent, exp.getMessage(), exp);
      }
    }
  }

  /**
   * Move a job selected in the file selector to another job storage.
   */
  public void MoveJob(Window parent, BG_TURL url) {
    // Moves the single job as a one-element list through the frame context's MoveJobs.
    PL_TJobElement job = GetJobForFolder(parent, url);
    if (job != null) {
      try {
        (((PL_TFrameContext)iContext)).MoveJobs(parent, Collections.singletonList(job));
      }
      catch (Exception exp) {
        exp.printStackTrace();
        Msg.error(parent, exp.getMessage(), exp);
      }
    }
  }

  /**
   * The job whose folder is url, or null (with an error shown) when it has none.
   */
  private PL_TJobElement GetJobForFolder(Window parent, BG_TURL url) {
    // A folder that holds no job gives null without a message; only exceptions during lookup or
    // loading show the NO_JOB error. The busy state is on only while the lookup runs.
    PL_TJobElement job = null;
    BGUtilities.setGlobalBusyOn(parent);
    try {
      J_TProxy proxy = iContext.GetProxyProvider().GetJobProxy();
      String jid = proxy.IsFolderOfJob(url);
      if (jid != null)
        job = new PL_TJobElement(proxy.GetJob(jid));
    }
    catch (Exception exp) {
      exp.printStackTrace();
      Msg.error(parent,
                Loc.translate("pilot2.err.NO_JOB", url.toString2(), exp.getMessage()),
              exp);
    }
    BGUtilities.setGlobalBusyOff(parent);
    return job;
  }

  /**
   * Drops the frame context reference.
   */
  public void BGFree() {
    iContext = null;
  }

  /**
   * Helper class which provides access to the job urls and the job elements.
   */
  private static class JobSelection
                implements PL_IJobSelection {
                       
    /**
     * Supplied by the caller and returned as is by getSelectedURLs.
     */
    private BG_TURL[] iJobURLs;
    /**
     * Null until first needed; filled once by getJobElements and then reused.
     */
    private PL_TJobElement[] iCachedJobElements;
    private FS_TProxy iFileServerProxy;
    private J_TProxy iJobProxy;
    
    /**
     * Both proxies must be set with the setters before any method that needs them is called.
     */
    public JobSelection(BG_TURL[] jobURLs) {
        super();
        iJobURLs = jobURLs;
    }
    
    public void setFileServerProxy(FS_TProxy fileServerProxy) {
        iFileServerProxy = fileServerProxy;
    }

    public void setJobProxy(J_TProxy jobProxy) {
        iJobProxy = jobProxy;
    }
    
    public void setCanceled(boolean canceled) {
        // Nothing to do here since this Preselection can not be cancelled.
    }
                           
    /**
     * @see PL_IJobSelection#getSelectedJob()
     */
    public PL_TJobElement getSelectedJob() {
        // Returns a job only when exactly one URL was selected and it resolved to a job; otherwise
        // null.
        PL_TJobElement selectedJob = null;
        if (iJobURLs.length == 1 && getJobElements().length == 1)
            selectedJob = getJobElements()[0];
        return selectedJob;
    }

    /**
     * @see PL_IJobSelection#getSelectedCount()
     */
    public int getSelectedCount() {
        // Counts selected URLs, which can exceed the number of resolved jobs because non-job
        // folders are skipped.
        return iJobURLs.length;
    }

    /**
     * @see PL_IJobSelection#iterator()
     */
    public Iterator<PL_TJobElement> iterator() {
        // Copies the cached array into a new list, so removing through the iterator does not
        // change the cache.
        PL_TJobElement[] selectedJobs = getJobElements();
        return new ArrayList<PL_TJobElement>(Arrays.asList(selectedJobs)).iterator();
    }

    /**
     * @see PL_IJobSelection#getSelectedURLs()
     */
    public BG_TURL[] getSelectedURLs() {
        return iJobURLs;
    }

    /**
     * @see PL_IJobSelection#getSelectedFInfos()
     */
    public BG_TFileInfo[] getSelectedFInfos() {
        // Entries whose lookup yields null are dropped, so the result can be shorter than the URL
        // array; one table is reused across all URLs.
        ArrayList<BG_TFileInfo> fInfos = new ArrayList<BG_TFileInfo>(iJobURLs.length + 1);
        BG_TFileInfo fInfo;
        
        Hashtable<String, Object> cache = new Hashtable<String, Object>(2);
        
        for (BG_TURL url : iJobURLs) {
            fInfo = retrieveFileInfo(url, cache);
            if (fInfo != null) {
                fInfos.add(fInfo);
            }
        }
        
        BG_TFileInfo[] fileInfos = new BG_TFileInfo[fInfos.size()];
        
        fInfos.toArray(fileInfos);
        return fileInfos;
    }
    
    /**
     * Returns null when no file server proxy is set or the query fails. The table is cleared and
     * given a single "Info" key, sent to Query, and the "Info" entry of the returned table is cast
     * to BG_TFileInfo.
     */
    private BG_TFileInfo retrieveFileInfo(BG_TURL url, Hashtable<String, Object> cache) {
        BG_TFileInfo fInfo = null;
        
        if (iFileServerProxy == null)
            return null;
        
        if (cache == null) {
            cache = new Hashtable<String, Object>(2);
        }
        else {
            cache.clear();
        }
        
        cache.put("Info", "");
        try {
            cache = iFileServerProxy.Query(url, cache);    
            fInfo = (BG_TFileInfo)cache.get("Info");
        }
        catch (Throwable t) {
            // No file info available for this URL
        }
        
        return fInfo;
    }
    
    /**
     * Resolves each URL to a job on first call. Non-job folders and failing lookups are skipped,
     * the latter only printed, so the array may be shorter than iJobURLs or empty.
     */
    private PL_TJobElement[] getJobElements() {
        if (iCachedJobElements == null) {
            ArrayList<PL_TJobElement> selJobList = new ArrayList<PL_TJobElement>();
            String sJID;
            for (BG_TURL url : iJobURLs) {
                try {
                    sJID = iJobProxy.IsFolderOfJob(url);
                    if (sJID != null) {
                        selJobList.add(new PL_TJobElement(iJobProxy.GetJob(sJID)));
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            iCachedJobElements = new PL_TJobElement[selJobList.size()];
            selJobList.toArray(iCachedJobElements);
        }
        return iCachedJobElements;
    }
  }

    /**
    * CheckProductsbeforeJob Creation The Flex Parameter BSProducts enables the product check
    * @param jobURL URL of the potential new job
    * @return boolean <code>true</code> The creation of a new job can go on <code>false</code> !!Cancel!! new job will not be created
    */
  private boolean productChecksBeforeJobCreation(BG_TURL jobURL, Window parent, Frame pFrame) {
    // Returns true unless the product checks stop creation. With the BSProducts flex flag off, or
    // a null URL, the checks are skipped. Result 3 shows a query error and refuses; 2 shows the
    // linked-products dialog and always refuses; 1 shows the unlinked dialog and goes on only if
    // its answer is 0. Any other result goes on, and an exception shows the query error and
    // refuses.
    boolean result= true; // true unless the product checks stop the job creation
    if ( BG_TPerm.FlexInfo("BSProducts")) {
        if ( jobURL != null) {         
            try {
                // Check the job folder for products
                int ret = PL_TProductsOptionDlg.checkProductsInFolder( jobURL);    
                if ( ret==3) {
                    Msg.error( parent, Loc.translate("pl.prd.err.prdquery"));
                    result= false;
                }   
                else if ( ret==2 ) {
                     PL_TProductsOptionDlg dlg= new PL_TProductsOptionDlg( 
                                                      pFrame, Loc.translate("pl.prd.tit.linked"),
                                                      true, 0, 
                                                      jobURL);
                     dlg.setVisible(true);
                     dlg.dispose();
                    result= false;

                }
                else if ( ret==1) {
                    PL_TProductsOptionDlg dlg= new PL_TProductsOptionDlg( 
                                                     pFrame, Loc.translate("pl.prd.tit.unlinked"),
                                                     true, 1, 
                                                     jobURL);
                    dlg.setVisible(true);
                    int answer= dlg.getAnswer();                                                
                    dlg.dispose();
                    if ( answer != 0) {
                        result= false;
                    }
                }
            }
            catch (Throwable th) {
                th.printStackTrace();
                Msg.error( parent, Loc.translate("pl.prd.err.prdquery"), th);
                result= false;
            }
        }
    }
    return result;
  }
}
