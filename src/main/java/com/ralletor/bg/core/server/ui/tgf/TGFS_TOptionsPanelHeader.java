/*
 * Builds the output header of an options panel: a card stack that shows a device chooser, an
 * archive chooser, a per-ticket output spec panel, or an empty card. The flow step's data output
 * model pushes output settings in through OutputSpecSet, which refills the combo boxes while
 * suppressing outgoing notifications. User selections travel the other way: ActionHandler, then
 * fireOutputSpecChange, then the options model's deviceChanged. PrepareRecall readies the ticket's
 * spec panel, and Recall picks the visible card by application type. SetDataOutputLink must attach
 * a link before the ticket-based paths run, and BGFree detaches every registered listener.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.GenChooser.IResourceMgr;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_IFripInfo;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

class TGFS_TOptionsPanelHeader
   extends JPanel
   implements TGFS_IOutputSpecListener, BG_IBG_TURLChangeListener, TGFS_IDeviceStateListener,
   BG_IFreeable
{

  /**
    * Member to store the owning main object
    */
  protected TGFS_TMain iMain = null;

  /**
    * Member to store the flow step whose data output is shown
    */
  protected TGFS_TMainForFlowStep iOutputLink = null;

  /*
   * In case the combo box is switched to a different input during a Recall, the operation must be
   * aborted instead of doing a lot of DataOutputChanged calls
   */
  private boolean iFireOutputSpecChanges;

  /**
   * Card names. "D" and "A" also serve as the combo boxes' action commands, so the shared
   * ActionHandler can tell which combo fired.
   */
  private final static String sDeviceMode = "D";
  private final static String sArchiveMode = "A";
  private final static String sHideMode = "H";

  /**
   * Spec panel of the most recently looked-up ticket; getCreateOutputSpecPanel replaces it. It
   * stays null until the first lookup, which is why Reset and PPPP check it.
   */
  private TGFS_TOutputSpecPanel iOutputSpec;
  private JComboBox<String> iDeviceListCombo;
  private JLabel iDeviceTypLab;
  private ActionHandler iActionHandler;
  private JComboBox<String> iArchiveListCombo;
  private JLabel iArchiveTypLab;
  /**
   * Maps each ticket to its card name. Names are the map size at insertion time, so the first
   * ticket gets "0" and the second "1". These never collide with "D", "A" or "H".
   */
  private HashMap<AT_TTicket, String> iCardNames = new HashMap<AT_TTicket, String>();
  /**
   * Reverse map from card name to panel, used on later lookups and by BGFree to detach listeners.
   */
  private HashMap<String, TGFS_TOutputSpecPanel> iCards = new HashMap<String, TGFS_TOutputSpecPanel>();

  /**
   * Static, so every header measures label text with the metrics of the first label ever measured.
   */
  private static FontMetrics sFM = null;

  TGFS_TOptionsPanelHeader(TGFS_TMain iMainIn)
  {
    super(new BorderLayout(2, 0));
    iMain = iMainIn;
    // Kept false until both combos are built and wired, so no output spec change is reported
    // during construction.
    iFireOutputSpecChanges = false;

    JLabel lab = null;
    GridBagConstraints gbc = null;
    GridBagLayout gbl = null;

    lab = new JLabel(Loc.translate("tgf.caption.Device"));
    iActionHandler = new ActionHandler();

    iDeviceListCombo = new JComboBox<String>();
    iDeviceListCombo.setModel(new DefaultComboBoxModel<String>());
    iDeviceListCombo.setActionCommand(sDeviceMode);
    iDeviceListCombo.addActionListener(iActionHandler);

    iDeviceTypLab = new JLabel();
    gbl = new GridBagLayout();
    gbc = new GridBagConstraints();
    JPanel jpan1 = new JPanel(gbl);

    gbc.weighty = 1F;
    gbc.gridy = 0;
    gbc.gridx = 0;
    // Leaves a 3-pixel gap between the caption and the combo box.
    gbc.insets.right += 3;
    gbl.setConstraints(lab, gbc);
    jpan1.add(lab);

    // Set after the caption is placed, so only the combo and the type label share the extra width.
    // The type label reuses the same constraints object.
    gbc.weightx = 1F;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridx = 1;
    gbl.setConstraints(iDeviceListCombo, gbc);
    jpan1.add(iDeviceListCombo);

    gbc.gridx = 2;
    gbl.setConstraints(iDeviceTypLab, gbc);
    jpan1.add(iDeviceTypLab);

    lab = new JLabel(Loc.translate("tgf.cap.arc"));

    iArchiveListCombo = new JComboBox<String>();
    iArchiveListCombo.setModel(new DefaultComboBoxModel<String>());
    iArchiveListCombo.setActionCommand(sArchiveMode);
    iArchiveListCombo.addActionListener(iActionHandler);

    iArchiveTypLab = new JLabel();
    gbl = new GridBagLayout();
    gbc = new GridBagConstraints();
    JPanel jpan2 = new JPanel(gbl);

    gbc.weighty = 1F;
    gbc.gridy = 0;
    gbc.gridx = 0;
    gbc.insets.right += 3;
    gbl.setConstraints(lab, gbc);
    jpan2.add(lab);

    gbc.weightx = 1F;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridx = 1;
    gbl.setConstraints(iArchiveListCombo, gbc);
    jpan2.add(iArchiveListCombo);

    gbc.gridx = 2;
    gbl.setConstraints(iArchiveTypLab, gbc);
    jpan2.add(iArchiveTypLab);

    // Replaces the BorderLayout passed to super; all further children are cards addressed by name.
    setLayout(new CardLayout());
    add(jpan1, sDeviceMode);
    add(jpan2, sArchiveMode);
    add(new JPanel(), sHideMode);

    iFireOutputSpecChanges = true;
    // Registration is undone in BGFree.
    TGFS_TFripInfo.GetInstance().AddDeviceStateListener(this);
  }

  TGFS_TMain GetMain()
  {
    return iMain;
  }

  /**
   * Before switching, detaches from the old link and saves its output in its ticket. Removing
   * before adding means passing the same link again does not register this listener twice.
   */
  void SetDataOutputLink(TGFS_TMainForFlowStep iDataOutputLinkIn)
  {
    if (iOutputLink != null)
    {
      iOutputLink.GetDataOutputModel().removeOutputSpecListener(this);
      iOutputLink.SaveOutputInTicket();
    }
    iOutputLink = iDataOutputLinkIn;
    if (iOutputLink != null)
    {
      TGFS_TDataOutput ldo = iOutputLink.GetDataOutputModel();
      ldo.removeOutputSpecListener(this);
      ldo.addOutputSpecListener(this);
    }
  }

  private void Reset()
  {
    if (iOutputSpec != null) iOutputSpec.Reset();
  }

  /**
   * Pins minimum, maximum and preferred width to the exact text width while keeping each height,
   * then revalidates the parent so the combo absorbs the freed space.
   */
  private void RecallLab(JLabel jlab)
  {
    if (sFM == null)
    {
      // Font metrics are created once and shared
      sFM = jlab.getFontMetrics(jlab.getFont());
    }
    int iWidth = sFM.stringWidth(jlab.getText());
    Dimension dim = jlab.getMinimumSize();
    dim.width = iWidth;
    jlab.setMinimumSize(dim);
    dim = jlab.getMaximumSize();
    dim.width = iWidth;
    jlab.setMaximumSize(dim);
    dim = jlab.getPreferredSize();
    dim.width = iWidth;
    jlab.setPreferredSize(dim);
    jlab.getParent().validate();
  }

  private void RecallTypLabDev()
  {
    try
    {
      // Any failure, such as no selection or an unknown device, falls to the catch and shows a
      // single space instead of a type.
      TGC_IFripInfo dinf = TGFS_TFripInfo.getInstance((String) iDeviceListCombo.getSelectedItem());
      iDeviceTypLab.setText(dinf.getType());
      RecallLab(iDeviceTypLab);
    }
    catch (Throwable t)
    {
      iDeviceTypLab.setText(" ");
    }
  }

  private void RecallDeviceCombo(boolean iDeviceListDisabledIn)
  {
    try
    {
      iDeviceListCombo.setEnabled(!iDeviceListDisabledIn);
    }
    catch (Throwable t)
    {
    }
  }

  private void RecallTypLabArc()
  {
    try
    {
      String sSel = " ";
      String sActArc = (String) iArchiveListCombo.getSelectedItem();
      // Finds the list entry whose "n" value equals the selected archive and shows its "d" value;
      // with no match the label shows a single space.
      Iterator iterArcsDevs = TGFS_TActions.GetArcDeviceList();
      while (iterArcsDevs.hasNext())
      {
        Hashtable htDev = (Hashtable) iterArcsDevs.next();
        if (htDev.get("n").equals(sActArc))
        {
          sSel = (String) htDev.get("d");
          break;
        }
      }
      iArchiveTypLab.setText(sSel);
      RecallLab(iArchiveTypLab);
    }
    catch (Throwable t)
    {
      iArchiveTypLab.setText(" ");
    }
  }

  private void RecallArchiveCombo(boolean iDeviceListDisabledIn)
  {
  }

  /**
   * Card choice: null output means the hidden card, F2D applications get the device card, archive
   * applications the archive card, and all others the ticket's spec panel. That last branch needs
   * iOutputLink set, since the panel lookup reads its ticket.
   */
  void Recall(TGFS_TDataOutput iIn, TGF_TAbstractOptionsModel iOptionsModelIn)
  {
    if (iIn == null)
    {
      ((CardLayout) getLayout()).show(this, sHideMode);
    }
    else
    {
      TGF_TApplication lApp = iIn.GetApplication();
      boolean iDeviceListDisabled = iOptionsModelIn.IsOutputSectionDisabled();
      if (lApp instanceof TGF_TF2DApplication)
      {
        ((CardLayout) getLayout()).show(this, sDeviceMode);
        RecallTypLabDev();
        RecallDeviceCombo(iDeviceListDisabled);
      }
      else if (lApp instanceof TGF_TArcApplication)
      {
        ((CardLayout) getLayout()).show(this, sArchiveMode);
        RecallTypLabArc();
        RecallArchiveCombo(iDeviceListDisabled);
      }
      else
      {
        String psCard = getCreateOutputSpecPanel();
        IResourceMgr iRMgr = iOptionsModelIn.GetResourceMgrForOutputBrowser();
        boolean iOutputDirectoryOnly = iOptionsModelIn.IsOutputDirOnly();
        // The resource manager is set only when the output section is enabled; a null manager from
        // the model falls back to the main object's default.
        if (!iDeviceListDisabled)
        {
          iOutputSpec.SetResourceMgr(iRMgr == null ? iMain.GetDefaultOutputResourceMgr() : iRMgr);
        }
        ((CardLayout) getLayout()).show(this, iDeviceListDisabled ? sHideMode : psCard);
        // Re-enables the device combo, so a disabled state left by an earlier F2D recall does not
        // persist.
        RecallDeviceCombo(false);
        iOutputSpec.SetDirOnly(iOutputDirectoryOnly);
        if (!iDeviceListDisabled)
        {
          iOutputSpec.setPublicParametersModel(iOptionsModelIn.getPublicParametersModel());
        }
      }
    }
  }

  /**
   * Asks the current spec panel to validate its text; does nothing before any panel exists.
   */
  void PPPP()
  {
    if (iOutputSpec != null)
    {
      iOutputSpec.ValidateText();
    }
  }

  /*
   * There is one TGFS_TOutputSpecPanel for each ticket of the output link.
   */
  private String getCreateOutputSpecPanel()
  {
    // Each ticket gets one panel, created on first request and registered with this header as
    // change listener. Example: tickets T1 then T2 get cards "0" and "1"; asking for T1 again
    // reuses "0". Either way iOutputSpec ends up pointing at the returned card's panel.
    String psCard = iCardNames.get(iOutputLink.GetTicket());
    if (psCard == null)
    {
      iOutputSpec = new TGFS_TOutputSpecPanel(true, true, true, true);
      iOutputSpec.AddOutputSpecChangeListener(this);
      // Size-based naming stays unique because entries are never removed from iCardNames.
      psCard = Integer.toString(iCardNames.size());
      iCardNames.put(iOutputLink.GetTicket(), psCard);
      iCards.put(psCard, iOutputSpec);
      add(iOutputSpec, psCard);
    }
    else
    {
      iOutputSpec = iCards.get(psCard);
    }
    return psCard;
  }

  /**
   * Only acts for non-null outputs of applications that are neither F2D nor archive. With 'D'
   * template support it defines template names from the application and enables templates on the
   * panel; otherwise templates are switched off. Exceptions are printed and swallowed.
   */
  void PrepareRecall(TGFS_TDataOutput iIn, TGF_TAbstractOptionsModel iOptionsModelIn,
     TGF_TApplication lApp)
  {
    if (iIn != null && lApp != null && !(lApp instanceof TGF_TF2DApplication)
       && !(lApp instanceof TGF_TArcApplication))
    {
      if (iOptionsModelIn.IsOutputTemplateSupported('D'))
      {
        iOptionsModelIn.fillTemplateNames();
        T_TName lNames = iOptionsModelIn.getTemplateNames();
        lNames.Define(lApp.GetTemplateInfo());
        // get the panel ready for new data, create if first
        try
        {
          getCreateOutputSpecPanel();
          iOutputSpec.SwitchTemplatesOn(true);
          iOutputSpec.allowTemplate(lNames);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      else
      {
        // get the panel ready without templates, create if first
        try
        {
          getCreateOutputSpecPanel();
          iOutputSpec.SwitchTemplatesOn(false);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  /**
    * Interface implementation which is invoked whenever the flow step reports a change to output
    * specification.
    * 
    * In order to change the current selection without having it be propagated back to the flow step,
    * firing of output spec changes is suspended while the combo boxes are refilled.
    * 
    * @param outputURL
    * @param sOutputName
    * @param lApp
    */
  public void OutputSpecSet(BG_TURL outputURL, String sOutputName, TGF_TApplication lApp)
  {
    TGFS_TDBG.TypeC(2, this, "OutputSpecSet started.");

    // report all information available (even if not so reliable)
    if (lApp == null)
    {
      // No application: clears the current panel and returns without the closing trace.
      Reset();
      return;
    }
    else if (lApp instanceof TGF_TF2DApplication)
    {
      String psDT = ((TGF_TF2DApplication) lApp).getDeviceType();
      Vector pVec = TGFS_TActions.GetDeviceList(psDT);
      // Refilling the model changes the selection, which makes the combo fire action events. With
      // the flag false, ActionHandler ignores them, so the pushed setting is not echoed back.
      iFireOutputSpecChanges = false;
      DefaultComboBoxModel dcbm = (DefaultComboBoxModel) iDeviceListCombo.getModel();
      dcbm.removeAllElements();
      if (pVec != null && pVec.size() > 0)
      {
        for (int i = 0; i < pVec.size(); i++)
        {
          dcbm.addElement(pVec.elementAt(i));
        }
        dcbm.setSelectedItem(sOutputName);
      }
      else
      {
        // No devices of the type: the combo stays empty and an error naming the device type is
        // shown.
        Msg.error(this, "tgf.msg.NO_DEVICE_OF_TYPE", new Object[] { psDT });
      }
      iFireOutputSpecChanges = true;
    }
    else if (lApp instanceof TGF_TArcApplication)
    {
      iFireOutputSpecChanges = false;
      DefaultComboBoxModel dcbm = (DefaultComboBoxModel) iArchiveListCombo.getModel();
      dcbm.removeAllElements();
      // Lists the "n" value of every archive entry.
      for (Iterator iterArcs = TGFS_TActions.GetArcDeviceList(); iterArcs.hasNext();)
      {
        dcbm.addElement((String) ((Hashtable) iterArcs.next()).get("n"));
      }
      dcbm.setSelectedItem(sOutputName);
      iFireOutputSpecChanges = true;
    }
    else
    {
      // With no URL and a name that is empty or contains templates, browsing starts from the
      // link's output directory before the panel is updated.
      if (iOutputLink != null && iOutputSpec != null && outputURL == null)
      {
        if ("".equals(sOutputName) || (sOutputName != null && SmartName.ContainsTemplates(sOutputName)))
        {
          // Set browse start point to job of model
          iOutputSpec.SetBrowseStartPoint(iOutputLink.getOutputDir(), "");
        }
      }
      if (iOutputSpec != null)
      {
        iOutputSpec.update(outputURL, sOutputName);
      }
    }
    TGFS_TDBG.TypeC(2, this, "OutputSpecSet done.");
  }

  /**
    * Called when the state of a device changes (goes from available to not available or - as update
    * message - no longer ready)
    * 
    * @param psDeviceName A Device name that has changed state
    * @param iAvailableOrOut true==>now available false==>not available any longer
    */
  public void DeviceStateChanged(String psDeviceName, boolean iAvailableOrOut)
  {
    TGFS_TDBG.TypeC(2, this, "DeviceStateChanged started.");
    // Only removals are handled, and only from the device combo. If the removed device was
    // selected, the model selects a neighbour, which fires an action event that ActionHandler
    // treats like a user choice.
    if (!iAvailableOrOut)
    {
      // device is no longer available ==> remove it from lists of known devices
      DefaultComboBoxModel<?> dcbm = (DefaultComboBoxModel<?>) iDeviceListCombo.getModel();
      dcbm.removeElement(psDeviceName);
    }
    TGFS_TDBG.TypeC(2, this, "DeviceStateChanged done.");
  }

  /**
    * Notification when device is changed in combo box or a template changes a names
    * 
    * @see com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener#OutputSpecChanged(BG_TURL, java.lang.String)
    */
  @Override
  public void OutputSpecChanged(BG_TURL iOutputURL, String iOutputName)
  {
    // Panel changes are forwarded only while the linked application is F2F.
    if (iOutputLink != null && iOutputLink.GetDataOutputModel().GetApplication() instanceof TGF_TF2FApplication)
    {
      fireOutputSpecChange(iOutputURL, iOutputName);
    }
  }

  /**
    * Helper method to sent output spec message to flow action model so that screen can be updated if
    * needed
    * 
    * @param iOutputURL
    * @param iOutputName
    */
  private void fireOutputSpecChange(BG_TURL iOutputURL, String iOutputName)
  {
    /*
     * Send information to iOutputLink that possibly browse path string have changed
     */
    try
    {
      // Any exception from the model is printed and swallowed.
      if (iOutputLink != null)
      {
        iOutputLink.GetDataOutputModel().OutputSpecChanged(iOutputURL, iOutputName);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Detaches from both combos, every created spec panel, the link and the device-state source,
   * then drops references; the header is unusable afterwards.
   */
  public void BGFree()
  {
    try
    {
      if (iDeviceListCombo != null)
      {
        iDeviceListCombo.removeActionListener(iActionHandler);
      }
      if (iArchiveListCombo != null)
      {
        iArchiveListCombo.removeActionListener(iActionHandler);
      }
      Iterator<TGFS_TOutputSpecPanel> pSpecIterator = iCards.values().iterator();
      while (pSpecIterator.hasNext())
      {
        TGFS_TOutputSpecPanel pPanel = pSpecIterator.next();
        if (pPanel != null)
        {
          pPanel.RemoveOutputSpecChangeListener(this);
        }
      }
      if (iOutputLink != null)
      {
        iOutputLink.GetDataOutputModel().removeOutputSpecListener(this);
      }
      iMain = null;
      iOutputLink = null;
      iOutputSpec = null;
      iDeviceListCombo = null;
      iArchiveListCombo = null;
      iActionHandler = null;
      TGFS_TFripInfo.GetInstance().RemoveDeviceStateListener(this);
    }
    catch (Throwable t)
    {
    }
  }

  /**
   * Shared by both combos; the action command selects which combo's item is read and which type
   * label is refreshed.
   */
  private class ActionHandler
     implements ActionListener
  {
    public void actionPerformed(ActionEvent evt)
    {
      // In case the combo box is switched to a different input during a Recall, the operation must
      // be
      // aborted instead of doing a lot of DataOutputChanged calls
      if (!iFireOutputSpecChanges)
      {
        return;
      }
      // Stays true unless the selected name equals the link's current output name. An unchanged
      // selection is not reported again, and without a link any selection is reported.
      boolean noLinkOrNeq = true;
      String sidev = null;
      if (sArchiveMode.equals(evt.getActionCommand()))
      {
        // get device name from ArcCombo
        sidev = (String) iArchiveListCombo.getSelectedItem();
      }
      else
      {
        // get device name from DevCombo
        sidev = (String) iDeviceListCombo.getSelectedItem();
      }
      if (iOutputLink != null && sidev != null)
      {
        try
        {
          // A failing comparison is ignored, leaving the flag true, so the change is still
          // reported.
          if (sidev.equals(iOutputLink.GetDataOutputModel().getDataOutputName())) noLinkOrNeq = false;
        }
        catch (Throwable t)
        {
        }
      }
      if (sidev != null)
      {
        if (noLinkOrNeq)
        {
          // Reported as a name with no URL; the options model is then told of the device change,
          // with the link, which may be null.
          fireOutputSpecChange(null, sidev);
          iMain.getOptionsModel().deviceChanged(sidev, iOutputLink);
        }
      }
      // Runs for every event that gets past the firing check, even when nothing was reported.
      if (sArchiveMode.equals(evt.getActionCommand()))
      {
        RecallTypLabArc();
      }
      else
      {
        RecallTypLabDev();
      }
    }
  }
}
