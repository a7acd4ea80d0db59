/*
 * Holds the launch options of a job-creation task panel and keeps them in step with panel events.
 * Setting a proxy provider fills two template-name holders from the configuration server. Picking
 * a job in the copy-from panel or changing the output location writes options, and writes to a
 * fixed set of keys also fire property-change events. When bundling is on and several directories
 * are given, the caller's ticket becomes one ticket whose inputs are all the directory URLs.
 */
package com.ralletor.bg.core.server.elm.job.task.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TCopyFromPanel;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.util.Vector;

class JC_TOptionsModel extends TGF_TDefaultOptionsModel
    implements
    PL_TCopyFromPanel.IJobSelectionListener,
    BG_IBG_TURLChangeListener {

  /**
   * Option keys passed to getOption and setOption.
   */
  static final String sOptionBundle = "Bundle";
  static final String sOptionIsApplyTempl = "templ.isapply";
  static final String sOptionTemplToUse = "templ.use";
  static final String sOptionTemplCopy = "templ.copy";
  static final String sOptionJobLocation = "job.dir";
  static final String sOptionJobCSR = "job.csr";
  static final String sOptionJobCSRMail = "job.csremail";
  static final String sOptionJPFromXML = "jp.fromxmlel";
  static final String sOptionJPXMLEl = "jp.xmlelby";
  static final String sOptionJPXMLElNam = "jp.xmlelbynam";
  static final String sOptionJPXMLElXPath = "jp.xmlelbyxpath";
  static final String sOptionNextEnabled = "next.enabled";
  static final String sOptionNextTask = "next.task";
  static final String sOptionNextTicket = "next.ticket";
  /**
   * Seven category keys, one per category level.
   */
  static final String[] sOptionCat = {
      "job.category",
      "job.category2",
      "job.category3",
      "job.category4",
      "job.category5",
      "job.category6",
      "job.category7"
  };

  /**
   * Both holders get global product/job and user templates; only the second also gets task
   * templates.
   */
  private T_TName iTemplate1;
  private T_TName iTemplate2;

  /**
   * The template holders stay empty until a proxy provider is set.
   */
  JC_TOptionsModel() {
    setAllowPublicParameters(true);
    iTemplate1 = new T_TName();
    iTemplate2 = new T_TName();
  }

  @Override
  public void SetProxyProvider(PL_TProxyProvider theProxyProvider) {
    // The superclass call must come first, since BuildTemplates reads the provider back through
    // GetProxyProvider.
    super.SetProxyProvider(theProxyProvider);
    BuildTemplates();
  }

  T_TName GetTName1() {
    return iTemplate1;
  }

  T_TName GetTName2() {
    return iTemplate2;
  }

  public boolean IsOutputSectionDisabled() {
    return true;
  }

  /**
   * A missing option, or any value other than "XPATH", counts as by name.
   */
  boolean IsJPFromXMLElByNam() {
    // by name unless XPATH is selected
    return !"XPATH".equals(getOption(sOptionJPXMLEl));
  }

  boolean IsJPFromXML() {
    return IsOptOn(sOptionJPFromXML);
  }

  boolean IsLaunchTaskEnabled() {
    return IsOptOn(sOptionNextEnabled);
  }

  private boolean IsOptOn(String theOption) {
    // Assumes the option holds a Boolean; an unset option reads as off.
    Boolean v = (Boolean) getOption(theOption);
    return (v != null) ? v : false;
  }

  @Override
  public Object setOption(String theOption, Object theNewValue) {
    // Only these keys notify listeners; the XML element name and XPath keys, the ticket key and
    // the bundle key are stored without an event.
    if (sOptionIsApplyTempl.equals(theOption)
        || sOptionTemplToUse.equals(theOption)
        || sOptionJobLocation.equals(theOption)
        || sOptionJPXMLEl.equals(theOption)
        || sOptionJPFromXML.equals(theOption)
        || sOptionNextEnabled.equals(theOption)
        || sOptionNextTask.equals(theOption)
        ) {
      Object aOldValue = super.setOption(theOption, theNewValue);
      // The event carries the old value that the superclass returned.
      firePropertyChange(theOption, aOldValue, theNewValue);
      return aOldValue;
    }
    else {
      return super.setOption(theOption, theNewValue);
    }
  }

  public void JobSelected(PL_TJobElement theJob) {
    // A null selection leaves the template option unchanged.
    if (theJob != null) {
      setOption(sOptionTemplToUse, theJob.GetWrapper().getName());
    }
  }

  public void OutputSpecChanged(BG_TURL theOutDir, String theDir) {
    if (theOutDir != null) {
      // For example, host "srv" and path "jobs/a" give "//srv/jobs/a".
      setOption(sOptionJobLocation, "//"+theOutDir.GetHost()+"/"+theOutDir.GetPath());
    }
    else {
      setOption(sOptionJobLocation, theDir);
    }
  }

  public AT_TTicket[] TicketsToLaunch(
      BG_TFileInfo[] theDirs,
      AT_TTicket theTicket,
      TGFS_ITaskLaunchOptionsModel theSrcOpts
      ) {
    // Stays null unless bundling is on and more than one directory is given. With three
    // directories, the result is a one-element array holding theTicket, whose inputs are cleared
    // and refilled with the three URLs.
    AT_TTicket[] aReturn = null;
    Boolean aBundle = (Boolean) getOption(sOptionBundle);
    if ((aBundle != null) && aBundle
        && (theDirs != null) && (theDirs.length > 1)
        ) {
      aReturn = new AT_TTicket[1];
      aReturn[0] = theTicket;
      Vector aInputs = aReturn[0].Inputs();
      aInputs.removeAllElements();
      aInputs.ensureCapacity(theDirs.length + 1);
      for (int i = 0; i < theDirs.length; i++) {
        aInputs.addElement(theDirs[i].GetURL());
      }
    }
    return aReturn;
  }

  public boolean OKToLaunch() throws Exception {
    return true;
  }

  private void BuildTemplates() {
    try {
      CFS_TProxy aProxy = GetProxyProvider().GetConfigServerProxy();
      String aName = aProxy.GetServerTreeName();
      // The server tree name is lowercased before it is used in the lookups.
      aName = aName.toLowerCase();
      String fn = "jobcreation";
      String ft = "product,job";
      String cls = "TemplateNames";
      // Global templates filtered by the product and job types are loaded first, then user
      // templates.
      T_TCFS.FillTempl2(iTemplate1, aProxy, aName, cls, "global", null, ft);
      T_TCFS.FillTempl(iTemplate1, aProxy, aName, cls, "user", null);
      T_TCFS.FillTempl2(iTemplate2, aProxy, aName, cls, "global", null, ft);
      T_TCFS.FillTempl(iTemplate2, aProxy, aName, cls, "user", null);
      cls = "TaskTemplateNames";
      // Only the second holder adds task templates from the job-creation section.
      T_TCFS.FillTempl(iTemplate2, aProxy, aName, cls, fn, null);
    }
    catch (Throwable e) {
      // Any failure is only printed, so a holder may stay partly filled.
      e.printStackTrace();
    }
  }

}
