/*
 * Lets a user share a batch of jobs with cloud locations, or withdraw them, through a modal
 * dialog. The static shareJobs entry point first checks each job in turn, using blocking alert
 * dialogs, until the job has a customer, the customer has a cloud id, and any getCloudML value on
 * the job equals this proxy's location name. Skipped jobs are dropped, and Cancel ends the whole
 * run. The remaining jobs go to the private constructor, which sets the checkbox and tag field
 * from the jobs' current cloud ids and invitee lists. On Yes, a background worker uploads or
 * unshares the jobs, and workDone then either closes the dialog or re-enables it and shows the
 * error.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.customer.CU_TMatchMultipleDialog;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTagsField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

public class PL_TShareJobDialog extends BG_TOptionDialog
{
  /**
   * Holds the jobs that passed every check in shareJobs; yes() reads this same list again to build
   * the upload or unshare request.
   */
  private List<PL_TJobElement> mJobs;
  private BG_TCheckBox mShareOnEskoCloud;
  /**
   * Holds the chosen location tags; tags that only some of the jobs already have are also set as
   * mixed tags.
   */
  private BG_TTagsField mLocations;
  /**
   * Holds the parameter container around the locations field; it is enabled only while the
   * checkbox is selected.
   */
  private Component mComponent;

  
  /**
   * Looks the cloud proxy up from the resource container on every call instead of caching it; a
   * failed lookup reaches the caller as an Exception.
   */
  private static CM_TProxy getCloudProxy() throws Exception
  {
    return BG_TResourceContainer.getInstance().getResource(CM_TProxy.class);
  }
  
  /**
   * Works on a copy of inJobs, so a job refreshed from the server replaces its entry in the copy
   * and the caller's list is not changed. The sharing dialog opens only if at least one job passes
   * all three checks.
   */
  public static void shareJobs(final Window inOwner, List<PL_TJobElement> inJobs,final PL_TProxyProvider inProvider)
  {
    List<PL_TJobElement> jobs = new ArrayList(inJobs);
    List<PL_TJobElement> sharedJobs = new ArrayList(jobs.size());
    for (int i = 0; i < jobs.size(); i++)
    {
      PL_TJobElement job = jobs.get(i);
      boolean skip = false;
      // Repeats until the job has a customer: Try Again fetches the job again by its unique id, so
      // a customer set through the job setup button ends the loop. If the fetch throws, the old
      // element stays and the alert appears again.
      while (job.GetCustomerWrapper() == null)
      {
        BG_TAlertDialog dialog = new BG_TAlertDialog(inOwner);
        dialog.setTitle(Loc.translate("applications.title.ERROR"));
        dialog.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
        dialog.setMessage(Loc.translate("pilot2.message.nocustomer", job.getName()));
        dialog.setInfo(Loc.translate("pilot2.info.nocustomer"));
        dialog.getYesButton().setText(Loc.translate("applications.caption.TRY_AGAIN"));
        dialog.getYesButton().setVisible(true);
        dialog.getCancelButton().setVisible(true);
        // Skip is offered only when several jobs are processed; with a single job the user can
        // only retry or cancel.
        if (jobs.size() > 1)
        {
          dialog.getNoButton().setText(Loc.translate("applications.caption.SKIP"));
          dialog.getNoButton().setVisible(true);
        }
        // Gives the anonymous action a final reference, since job is reassigned after each retry.
        final PL_TJobElement fJob = job;
        dialog.addActionButton(new BG_TButton(new AbstractAction(Loc.translate("pilot2.button.jobsetup"))
        {
          @Override
          public void actionPerformed(ActionEvent e)
          {
            try
            {
              // Opens job setup on top of the alert; a failure is reported, but the alert stays
              // open.
              new PL_TJobDialog(dialog,fJob,inProvider).setVisible(true);
            }
            catch (Exception ex)
            {
              ex.printStackTrace();
              Msg.error(inOwner,Loc.translate("p.err.JPROP",fJob.getName(),ex.getMessage()),ex);
            }
          }
        }));
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        // Cancel abandons the whole run, including jobs already added to sharedJobs, so no sharing
        // dialog opens.
        if (BG_TOptionPane.Option.CANCEL.equals(dialog.getOption())) return;
        if (BG_TOptionPane.Option.NO.equals(dialog.getOption())) 
        {
          skip = true;
          break;
        }
        try
        {
          J_TProxy proxy = inProvider.getResource(J_TProxy.class);
          // Any failure in this refetch, including a ClassCastException from the String cast, is
          // only printed, and the loop retries with the old element.
          J_TJobWrapper jobWrapper = proxy.GetJob((String)job.GetUniqueID());
          job = new PL_TJobElement(jobWrapper);
          jobs.set(i,job);
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
      
      // The second check runs only for jobs not skipped above: the customer must have a cloud id.
      // It uses the same retry, skip and cancel pattern, with a customer match action in place of
      // job setup.
      if (!skip)
      {
        while (job.GetCustomerWrapper().getCloudId() == null)
        {
          // Captured before the dialog opens, so the match action works on the customer that the
          // message describes.
          final J_TCustomerWrapper customer = job.GetCustomerWrapper();
          BG_TAlertDialog dialog = new BG_TAlertDialog(inOwner);
          dialog.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
          dialog.setTitle(Loc.translate("applications.title.ERROR"));
          dialog.setMessage(Loc.translate("pilot2.message.nocloudcustomer", job.getName()));
          dialog.setInfo(Loc.translate("pilot2.info.nocloudcustomer"));
          dialog.getYesButton().setText(Loc.translate("applications.caption.TRY_AGAIN"));
          dialog.getYesButton().setVisible(true);
          dialog.getCancelButton().setVisible(true);
          if (jobs.size() > 1)
          {
            dialog.getNoButton().setText(Loc.translate("applications.caption.SKIP"));
            dialog.getNoButton().setVisible(true);
          }
          dialog.addActionButton(new BG_TButton(new AbstractAction(Loc.translate("pilot2.button.matchcustomer"))
          {
            @Override
            public void actionPerformed(ActionEvent e)
            {
              // Matches only this customer's id; the change takes effect here only after Try Again
              // fetches the job again.
              CU_TMatchMultipleDialog.matchAll(dialog,Collections.singletonList(customer.getId()));
            }
          }));
          dialog.pack();
          dialog.setLocationRelativeTo(null);
          dialog.setVisible(true);
          if (BG_TOptionPane.Option.CANCEL.equals(dialog.getOption())) return;
          if (BG_TOptionPane.Option.NO.equals(dialog.getOption())) 
          {
            skip = true;
            break;
          }
          try
          {
            J_TProxy proxy = inProvider.getResource(J_TProxy.class);
            J_TJobWrapper jobWrapper = proxy.GetJob((String)job.GetUniqueID());
            job = new PL_TJobElement(jobWrapper);
            jobs.set(i,job);
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
          }
        }
      }
      
      if (!skip)
      {
        try
        {
          // A null getCloudML value passes this check, whatever this location's name is; only a
          // different non-null value stops the job.
          String cloudML = job.GetWrapper().getCloudML();
          String thisML = getCloudProxy().getLocationName();
          if ((cloudML != null) && (!cloudML.equals(thisML)))
          {
            BG_TAlertDialog dialog = new BG_TAlertDialog(inOwner);
            dialog.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
            dialog.setTitle(Loc.translate("applications.title.ERROR"));
            dialog.setMessage(Loc.translate("pilot2.message.mastershouldshare"));
            dialog.setInfo(Loc.translate("pilot2.info.mastershouldshare", job.getName(), cloudML));
            // With one job only Yes is shown, as an acknowledgement; with several jobs, Cancel and
            // Skip are shown. Both Yes and Cancel end the whole run below.
            if (jobs.size() > 1) dialog.getCancelButton().setVisible(true); else
            {
              dialog.getYesButton().setVisible(true);
            }
            if (jobs.size() > 1)
            {
              dialog.getNoButton().setText(Loc.translate("applications.caption.SKIP"));
              dialog.getNoButton().setVisible(true);
            }
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
            if (BG_TOptionPane.Option.CANCEL.equals(dialog.getOption())) return;
            if (BG_TOptionPane.Option.YES.equals(dialog.getOption())) return;
            if (BG_TOptionPane.Option.NO.equals(dialog.getOption())) {
              skip = true;
            }
          }
          if (!skip) {
            sharedJobs.add(job);
          }
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
          Msg.error(inOwner,Loc.translate("pilot2.message.failedtosharejob", job.getName(), ex.getMessage()),ex);
          return;
        }
      }
    }
    // If every job was skipped, nothing further opens.
    if (!sharedJobs.isEmpty()) {
      new PL_TShareJobDialog(inOwner,sharedJobs).setVisible(true);
    }
  }
  
  private PL_TShareJobDialog(Window inParent, List<PL_TJobElement> inJobs)
  {
    super(inParent);
    setModal(true);
    setTitle(Loc.translate("pilot2.title.sharing"));
    
    mJobs = inJobs;
    // Gets 1 when all jobs have a cloud id, 0 when none do, and -1 when they differ.
    int sharedStatus = getSharedStatus(mJobs);
    mShareOnEskoCloud = new BG_TCheckBox(Loc.translate("pilot2.checkbox.shareoneskocloud"));
    mLocations = new BG_TTagsField();
    mLocations.setColumns(30);
    mLocations.setRows(3);
    mLocations.setMultiline(true);
    mLocations.setLineSpacing(1);
    mLocations.setUnavailableTagsAllowed(false);
    
    // An indeterminate checkbox marks mixed jobs, so yes() can tell the user made no choice.
    if (sharedStatus == -1) {
      mShareOnEskoCloud.setIndeterminate();
    } else {
      mShareOnEskoCloud.setSelected(sharedStatus == 1);
    }
    try
    {
      // Location names from the proxy become the tags the field suggests.
      List<String> localesList = getCloudProxy().getLocationNames(false);
      String[] locations = new String[localesList.size()];
      localesList.toArray(locations);
      mLocations.setTagsProvider(new LocationsProvider(locations));
      
      // Computes invitees as the intersection and mixedInvitees as the union of all jobs' invitee
      // lists. Example: job A has [X,Y] and job B has [Y,Z], giving intersection {Y} and union
      // {X,Y,Z}; all three are shown, with X and Z as mixed.
      Set<String> invitees = null;
      Set<String> mixedInvitees = new HashSet();
      for(PL_TJobElement job : mJobs)
      {
        List<String> jobInviteesList = job.GetWrapper().getCloudCLAsList();
        // The first job seeds the intersection, which is then retained against that same list
        // without change.
        if (invitees == null) {
          invitees = new HashSet();
          if (jobInviteesList != null) {
            invitees.addAll(jobInviteesList);
          }
        }
        // A job with a null or empty list clears the intersection, so every tag in the union
        // becomes mixed.
        if ((jobInviteesList == null) || (jobInviteesList.isEmpty())) {
          invitees.clear();
        } else {
          mixedInvitees.addAll(jobInviteesList);
          invitees.retainAll(jobInviteesList);
        }
      }
      String[] jobInvitees = new String[mixedInvitees.size()];
      mixedInvitees.toArray(jobInvitees);
      mLocations.setTags(jobInvitees);
      // invitees is null only when mJobs is empty; mixed tags are set only when the intersection
      // is smaller than the union.
      if ((invitees != null) && (invitees.size() != mixedInvitees.size()))
      {
        Vector<String> mixed = new Vector(mixedInvitees.size() - invitees.size());
        for(String invitee : mixedInvitees) {
          if (!invitees.contains(invitee)) {
            mixed.add(invitee);
          }
        }
        String[] mixedTags = new String[mixed.size()];
        mixed.toArray(mixedTags);
        mLocations.setMixedTags(mixedTags);
      }
    }
    catch (Exception e)
    {
      // A failure here leaves the field without suggestions or tags, but the dialog still opens.
      e.printStackTrace();
    }
    BG_TInfoPane inInfo = new BG_TInfoPane(mLocations.getScrollPane(), Loc.translate("pilot2.info.sharejobfield"), BG_TInfoPane.ComponentPlacementPolicy.FILL_BOTH);
    BG_TParameterGroup group = new BG_TParameterGroup(true);
    BG_TParameterContainer locations = new BG_TParameterContainer(group,inInfo,new JLabel(Loc.translate("pilot2.label.sharewith")),2);
    BG_TPageBox content = new BG_TPageBox();
    content.add(new BG_TParameterContainer(group,mShareOnEskoCloud));
    content.add(locations);
    setContent(content);
    
    getYesButton().setVisible(true);
    getCancelButton().setVisible(true);
    mComponent = locations;
    // The locations are editable at the start only when every job is already shared.
    mComponent.setEnabled(sharedStatus == 1);
    mShareOnEskoCloud.addActionListener(new ShareOnEskoCloudActionHandler());
    pack();
    // The packed size becomes the minimum, so the dialog cannot shrink below its initial layout.
    setMinimumSize(getSize());
    setLocationRelativeTo(null);
    getRootPane().requestFocusInWindow();
  }
  
  @Override
  public void yes()
  {
    // Commits pending field edits before reading them. An indeterminate checkbox means no
    // decision, so the dialog closes without contacting the cloud.
    BG_TSwingUtilities.commitWindow(this);
    if (mShareOnEskoCloud.isIndeterminate())
    {
      super.yes();
      return;
    }
    getRootPane().requestFocusInWindow();
    
    // Buttons stay disabled and the throbber shows until workDone restores them.
    getCancelButton().setEnabled(false);
    getYesButton().setEnabled(false);
    getThrobber().setVisible(true);
    if (mShareOnEskoCloud.isSelected())
    {
      List<String> selectedValues = new ArrayList(Arrays.asList(mLocations.getTags()));
      Set<String> mixedValues = new HashSet(Arrays.asList(mLocations.getMixedTags()));

      List<String> ids = new ArrayList();
      List<List<String>> invitees = new ArrayList();
      for(PL_TJobElement job : this.mJobs)
      {
        String id = job.GetWrapper().getJID();
        List<String> cloudLocations = selectedValues;
        
        // mixed tags are only kept for jobs that were already shared with them
        List<String> jobInvitees = cloudLocations;
        // Each job gets the selected tags, but a mixed tag is kept only if the job's current
        // invitee list already contains it. Example: selected [X,Y,Z] and mixed {X,Z} give [X,Y]
        // for a job with [X,Y], and [Y] for a job with no invitees. With no mixed tags, all jobs
        // share one list instance.
        if ((!mixedValues.isEmpty()) && (!selectedValues.isEmpty()))
        {
          jobInvitees = new ArrayList(cloudLocations);
          List<String> jobInviteesList = job.GetWrapper().getCloudCLAsList();
          if ((jobInviteesList != null) && (!jobInviteesList.isEmpty()))
          {
            for (String invitee : mixedValues) {
              if (!jobInviteesList.contains(invitee)) {
                jobInvitees.remove(invitee);
              }
            }
          }
          else {
            jobInvitees.removeAll(mixedValues);
          }
        }
        ids.add(id);
        invitees.add(jobInvitees);
      }
      // ids and invitees are parallel lists matched by index; the worker pairs them in the same
      // order.
      new ShareJobWorker(ids,UserInfo.Who().toString2(),invitees).execute();
    }
    else
    {
      // Unsharing sends cloud ids rather than JIDs and leaves out jobs with a null or empty cloud
      // id; the worker runs even if the list ends up empty.
      List<String> ids = new ArrayList();
      for (PL_TJobElement job : mJobs)
      {
        String cloudId = job.GetWrapper().getCloudId();
        if ((cloudId != null) && (!cloudId.isEmpty())) {
          ids.add(cloudId);
        }
      }
      new UnshareJobsWorker(ids,UserInfo.Who().toString2()).execute();
    }
  }
  
  /**
   * The result depends only on whether each job has a cloud id, not on its invitees; an empty list
   * counts as not shared.
   */
  private int getSharedStatus(List<PL_TJobElement> inJobs)
  {
    if (inJobs.isEmpty()) {
      return 0;
    }
    boolean shared = inJobs.get(0).GetWrapper().getCloudId() != null;
    for (PL_TJobElement job : inJobs) {
      if ((job.GetWrapper().getCloudId() != null) != shared) {
        return -1;
      }
    }
    return shared ? 1 : 0;
  }
  
  /**
   * Called from done() on the event thread. If the dialog is no longer visible, the result is
   * ignored.
   */
  private void workDone(Exception inError)
  {
    if (!isVisible()) {
      return;
    }
    if (inError == null)
    {
      getThrobber().setVisible(false);
      super.yes();
    }
    else
    {
      getCancelButton().setEnabled(true);
      getYesButton().setEnabled(true);
      getThrobber().setVisible(false);
      // On failure the dialog stays open, so the user can press Yes again or cancel.
      Msg.err(this,Loc.translate("pilot2.message.failedtosharejob"),inError.getLocalizedMessage());
    }
  }
  
  /**
   * Uploads the jobs one at a time in list order; the first failure stops the loop, and jobs
   * uploaded before it stay uploaded.
   */
  private class ShareJobWorker
    extends SwingWorker<Void, Void>
  {
    private List<String> mJobIds;
    private List<List<String>> mInvitees;
    private String mOperator;
    
    public ShareJobWorker(List<String> inJobIds, String inOperator, List<List<String>> inInvitees)
    {
      mJobIds = inJobIds;
      mOperator = inOperator;
      mInvitees = inInvitees;
    }
    
    @Override
    protected Void doInBackground()
      throws Exception
    {
      for (int i = 0; i < mJobIds.size(); i++)
      {
        String id = mJobIds.get(i);
        List<String> invitees = (List)mInvitees.get(i);
        // The proxy is looked up again for each job.
        CM_TProxy p = PL_TShareJobDialog.getCloudProxy();
        p.UploadJob2Cloud(id,mOperator,invitees);
      }
      return null;
    }
    
    @Override
    protected void done()
    {
      try
      {
        get();
        // get() rethrows any failure from doInBackground, so both success and error reach workDone
        // through this path.
        workDone(null);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        workDone(e);
      }
    }
  }
  
  /**
   * Withdraws all collected cloud ids in one proxy call, so one result covers the whole batch.
   */
  private class UnshareJobsWorker
    extends SwingWorker<Void, Void>
  {
    private List<String> mJobCloudIds;
    private String mOperator;
    
    public UnshareJobsWorker(List<String> inJobCloudIds, String inOperator)
    {
      mJobCloudIds = inJobCloudIds;
      mOperator = inOperator;
    }
    
    @Override
    protected Void doInBackground()
      throws Exception
    {
      CM_TProxy p = PL_TShareJobDialog.getCloudProxy();
      p.UnshareJobs(mJobCloudIds,mOperator);
      return null;
    }
    
    @Override
    protected void done()
    {
      try
      {
        get();
        workDone(null);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        workDone(e);
      }
    }
  }
  
  /**
   * Returns the same location array on every call; it is fixed when the dialog is built.
   */
  private class LocationsProvider
    implements BG_TTagsField.TagsProvider
  {
    private String[] mLocations;
    
    public LocationsProvider(String[] inLocations)
    {
      mLocations = inLocations;
    }
    
    public String[] getTags()
    {
      return mLocations;
    }
  }
  
  private class ShareOnEskoCloudActionHandler
    implements ActionListener
  {
    private ShareOnEskoCloudActionHandler() {}
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
      // Ties the locations container's enabled state to the checkbox after each click.
      PL_TShareJobDialog.this.mComponent.setEnabled(PL_TShareJobDialog.this.mShareOnEskoCloud.isSelected());
    }
  }
}
