package com.ralletor.bg.core.server.ui.tgf.smarttasks;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_IProxyProvider;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.templatenames.T_TNameUtilities;
import com.ralletor.bg.core.server.templatenames.monitor.T_TSmartNameMonitor;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TActions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TApplication;

import java.util.Hashtable;

import javax.swing.Icon;

/**
 * Static helpers shared by the smart task UI: the localized task table, smart names for a job, and
 * status icons.
 */
public class ST_TicketTableModel
{
  
  /**
   * Maps localized task name to actual task name; filled once and never refreshed.
   */
  private static Hashtable<String, String> sLocalizedActions;
  /**
   *  the ticket has warnings
   */
  private static Icon sSmartTaskWarning;
  
  /**
   *  the ticket has no warnings
   */
  private static Icon sSmartTaskOk;
  
  /**
   *  the smarttasks on the ticket are unknown
   */  
  private static Icon sSmartTaskUnknown;  
  
  //-----------------------------------------------------------------------------
  /**
   * @return the localized actions, mapping the localized task name to the task name. 
   */
  public static Hashtable<String, String> getLocalizedActions()
  {
    // Built on the first call from the configured tasks. If two tasks share a localized name, the
    // one read later replaces the earlier entry.
    if (sLocalizedActions == null)
    {
      sLocalizedActions = new Hashtable<String, String>();
      for (TGF_TApplication a : TGFS_TActions.ReadTasksFromCFG())
      {
        sLocalizedActions.put(a.getLocalizedTaskName(), a.getTaskName());
      }      
    }
    return sLocalizedActions;
  }
  //-----------------------------------------------------------------------------
  /**
   * Get the smart names from customer (if the job is set), the job and the config folder
   * 
   * @param aJobId the job on which to set the smartname model
   * @return the TName to use as a model for the smarttask
   */
  public static T_TName getSmartNames(String aJobId)
  {
    // Failures are printed and swallowed, so the caller always gets a T_TName, possibly with only
    // part of the smart names.
    T_TName tn = new T_TName();
    
    try
    {
      tn.SetProxyProvider(
        BG_TResourceContainer.getInstance()
                                                .getResource( T_IProxyProvider.class));
    }
    catch ( Exception e)
    {
      e.printStackTrace();
    }
    
    // If the monitor or any server call throws, every step after it in this block is skipped.
    try
    {
      CFS_TProxy configServer = Finder.getConfigServer();
      // The lower-cased server tree name is what addAll receives for the config server.
      String configServerName = configServer.GetServerTreeName().toLowerCase();
      
      // get the global and user smart names from the config server
      T_TNameUtilities.addAll( tn, getSmartNameMonitor(), 
        configServer, configServerName, 
        "TemplateNames", 
        "global", 
        null, 
        "job,misc"); 
        
      T_TNameUtilities.addAll( tn, getSmartNameMonitor(), 
        configServer, configServerName, 
        "TemplateNames", 
        "user", 
        null); 

      // Without a job id only the global and user smart names from the config server are added.
      if (aJobId != null)
      {
        // get the smart names from the job
        J_TProxy jobServer = Finder.getJobServer();
        J_TJobParamWrapper[] jobparams = jobServer.GetJobParameters(aJobId);
        J_TJobWrapper job = jobServer.GetJob(aJobId);
        J_TCustomerWrapper customer = jobServer.GetCustomer(job.getCustomer());
        
        // transform job parameters into smrt names
        J_TProxy.JP2TName( jobparams, tn);

        // transform job info into smart names
        job.FillTemplate( tn,  true);
        
        // A job may have no customer; then only the job parameters and job info are added.
        if (customer != null)
        {
          //fill customer parameters
          customer.FillTemplate(tn);
        }
      }
      
     }
     catch (Exception e)
     {
       e.printStackTrace();
     }
    
    return tn;
    
  }

  //-----------------------------------------------------------------------------
  /**
   *  @return the static icon smartTaskOk
   */
  public static Icon getSmartTaskOk()
  {
    if (sSmartTaskOk == null)
    {
      sSmartTaskOk = new BG_TImageIcon("check_ok");
    }
    return sSmartTaskOk;
  }
  //-----------------------------------------------------------------------------
  /**
   *  @return the static icon smartTaskWarning
   */  
  public static Icon getSmartTaskWarning()
  {
    if (sSmartTaskWarning == null)
    {
      sSmartTaskWarning = new BG_TImageIcon("task_smartname_nok");
    }
    return sSmartTaskWarning;
  }
  //-----------------------------------------------------------------------------
  /**
   *  @return the static icon smaartTaskUnknown
   */   
  public static Icon getSmartTaskUnknown()
  {
    if (sSmartTaskUnknown == null)
    {
      sSmartTaskUnknown = new BG_TImageIcon("task_smartname_nok");
    }
    return sSmartTaskUnknown;
  }

  //---------------------------------------------------------------
  /*
   * Gets the smart name monitor from the resource container
   */
  private static T_TSmartNameMonitor getSmartNameMonitor() throws Exception
  {
    // Throws when the container has no monitor; getSmartNames catches this and skips all server
    // smart names.
    return BG_TResourceContainer.getInstance().getResource(T_TSmartNameMonitor.class);
  }  
  
}
