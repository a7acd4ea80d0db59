/*
 * Shows the options for the current ticket in one of four cards: a simple single-step panel, a
 * chain panel, a panel built automatically in shuttle mode, or an empty placeholder. The
 * constructor registers the panel as a ticket-change listener on the options model. Each
 * TicketChanged call resets the output parameter mapping action, picks a card and installs the
 * matching options model or models in the main object. It then refreshes the two toggle actions.
 * PostInitialization binds the debug shortcuts once a root pane exists, and BGFree removes those
 * actions and drops the references.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

class TGFS_TTicketOptionsPanel2 extends JPanel implements TGFS_ITicketChangeListener, BG_IFreeable
{
  /**
   * Keys shared by the input map and action map in PostInitialization and by BGFree;
   * ConfigureDebugAction also uses them as action commands to tell which shortcut fired.
   */
  private static final String sAcDbg1 = "DBG1";
  private static final String sAcDbg2 = "DBG2";

  /**
   * Card names inside iPanel; sDummy is an empty panel shown for a null ticket when iSimple
   * exists.
   */
  private static final String sSimple = "S";
  private static final String sChain = "C";
  private static final String sDummy = "D";
  private static final String sAuto = "A";

  private TGFS_TMain iMain;

  private JPanel iPanel;
  /**
   * Stays null unless the mode is sModeNor or sModeCanvasNodeEditor; when null, null tickets and
   * chainless tickets go to the chain card instead.
   */
  private TGFS_TTicketOptionsPanelSimple2 iSimple;
  private TGFS_TTicketOptionsPanelChain2 iChain;
  /**
   * Created lazily by buildOptionsPanel, so it is null until the first shuttle-mode ticket;
   * ToggleGroupsAction checks for this.
   */
  private TGFS_TSimplePanelBuilder iSimplePanelBuilder;
  private JPanel iAutomaticPanel;

  private ToggleStepsAction iToggleStepsAction;
  private ToggleGroupsAction iToggleGroupsAction;

  TGFS_TTicketOptionsPanel2(TGFS_TMain aMain)
  {
    this(aMain, TGFS_TTicketOptionsPanelChain2.sModeNor);
  }

  TGFS_TTicketOptionsPanel2(TGFS_TMain aMain, byte aMode)
  {
    super(new BorderLayout());
    iMain = aMain;
    iMain.getOptionsModel().addTicketChangeListener(this);

    if (aMode == TGFS_TTicketOptionsPanelChain2.sModeNor)
    {
      iSimple = new TGFS_TTicketOptionsPanelSimple2(iMain, true);
    }
    else if (aMode == TGFS_TTicketOptionsPanelChain2.sModeCanvasNodeEditor)
    {
      iSimple = new TGFS_TTicketOptionsPanelSimple2(iMain, false);
    }

    // The chain panel is built in every mode, unlike iSimple.
    iChain = new TGFS_TTicketOptionsPanelChain2(iMain, aMode);
    iAutomaticPanel = new JPanel(new BorderLayout(2, 2));
    
    iToggleStepsAction = new ToggleStepsAction();
    iToggleGroupsAction = new ToggleGroupsAction();
    
    iPanel = new JPanel(new CardLayout());
    
    if (iSimple != null)
    {
      iPanel.add(iSimple, sSimple);
    }

    iPanel.add(iChain, sChain);
    iPanel.add(iAutomaticPanel, sAuto);

    JPanel panel = new JPanel();
    iPanel.add(panel, sDummy);

    add(iPanel, BorderLayout.CENTER);
  }
  
  public Action getToggleStepsAction()
  {
    return iToggleStepsAction;
  }
  
  public Action getToggleGroupsAction()
  {
    return iToggleGroupsAction;
  }

  public void TicketChanged(AT_TTicket aTicket, TGF_TApplication aApp, String aEventInfo)
  {
    CardLayout layout = (CardLayout) iPanel.getLayout();

    // Cleared on every call; only the simple branch gives it a model again and enables it when
    // output parameters exist.
    TGFS_TOutputParameterMappingAction act = iMain.GetOutputParameterMappingAction();
    act.setOptionsModel(null);
    act.setEnabled(false);

    if (aTicket == null)
    {
      // With no ticket, the blank card is shown if a simple panel exists; otherwise the chain
      // panel is recalled with null, which shows its own empty card.
      if (iSimple != null)
      {
        layout.show(iPanel, sDummy);
      }
      else
      {
        iMain.getNotificationModel().SetCurrentTicket(aTicket);
        layout.show(iPanel, sChain);
        iChain.Recall(aTicket);
      }

      iMain.GetPublicParametersAction().setEnabled(false);
    }
    else
    {
      String taskName = aTicket.TaskName();
      // These two task names skip the shuttle-mode automatic panel and always take the simple or
      // chain path.
      boolean forceChain = "wfnexus".equals(taskName);
      forceChain |= "wfodystar".equals(taskName);

      if (!forceChain && iMain.isShuttleMode())
      {
        // Shuttle mode uses a builder-generated panel backed by AutomaticOptionsModel, which gets
        // the main object's models, job folder and product ids before it is linked to the ticket.
        AutomaticOptionsModel model = new AutomaticOptionsModel();
        model.setSWFTModel(iMain.getSWFTModel());
        model.setViewOptionsModel(iMain.getViewOptionsModel());
        model.SetJobFolder(iMain.GetCurrJobFolder());
        model.setProductIDs(iMain.getProductIDs());
        model.setProductPartIDs(iMain.getProductPartIDs());

        TGFS_TMainForFlowStep.LinkModel(aTicket, model, iMain.getDataInput());
        iMain.getOptionsModel().setCurrentOptionsModel(model);
        iMain.getNotificationModel().SetCurrentTicket(aTicket);
        iMain.getTicketStepModel().SetCurrentTaskName(aTicket.TaskName());

        // Clearing first leaves only the newest ticket's panel; revalidate is needed because
        // children change while the container may already be showing.
        iAutomaticPanel.removeAll();
        JPanel panel = buildOptionsPanel(aTicket, model);
        if (panel != null)
        {
          iAutomaticPanel.add(panel, BorderLayout.CENTER);
        }
        iAutomaticPanel.revalidate();

        layout.show(iPanel, sAuto);

        iMain.GetPublicParametersAction().setEnabled(false);
      }
      else
      {
        Hashtable chain = aTicket.TicketChain();
        // A null chain counts the same as an empty one.
        boolean hasChain = chain != null ? chain.size() > 0 : false;

        TGFS_TDBG.TypeC(1, this, "TicketChanged " + hasChain);
        TGF_TAbstractOptionsModel[] models = null;
        TGF_TAbstractOptionsModel model = null;
        // The simple path needs both no chain and a simple panel; without iSimple a chainless
        // ticket still goes through the chain panel, and hasChain is set to true so the chain card
        // is shown.
        if (!hasChain && iSimple != null)
        {
          model = iSimple.LoadPanelForTicket(aTicket);
          TGFS_TMainForFlowStep.LinkModel(aTicket, model, iMain.getDataInput());
          iSimple.RecallHeader(aTicket.TaskName());
          iMain.getOptionsModel().setCurrentOptionsModel(model);
          iMain.getNotificationModel().SetCurrentTicket(aTicket);
          iMain.getTicketStepModel().SetCurrentTaskName(aTicket.TaskName());
          iSimple.Recall(aTicket.TaskName());
          act.setOptionsModel(model);
          act.setEnabled(act.hasOutputParameters());
        }
        else
        {
          models = iChain.LoadPanelsForTicket(aTicket);
          TGFS_TMainForFlowStep.LinkModels(aTicket, models, iMain.getDataInput());
          if (models != null)
          {
            for (int i = 0; i < models.length; i++)
            {
              ((TGFS_TMainForFlowStep) models[i].getMain()).Recall();
            }
          }
          iMain.getOptionsModel().setCurrentOptionsModels(models);
          iMain.getNotificationModel().SetCurrentTicket(aTicket);
          iMain.getTicketStepModel().SetCurrentTaskName(aTicket.TaskName());
          iChain.Recall(aTicket);
          // Reports the current task name as the selected step to the ticket step model once the
          // chain panel has recalled the ticket.
          iMain.getTicketStepModel().SelectedTicketStepChanged(iMain.getTicketStepModel().getCurrentTaskName());
          hasChain = true;
        }
        layout.show(iPanel, hasChain ? sChain : sSimple);

        TGFS_TPublicParametersModel publicParamModel = iMain.getOptionsModel().getPublicParametersModel();
        // The public parameters action is enabled only here, and only when a model exists and is
        // installed; the null-ticket and shuttle branches always disable it.
        boolean enabled = publicParamModel != null && publicParamModel.isInstalled();
        iMain.GetPublicParametersAction().setEnabled(enabled);
      }
    }
    // The debug model receives the ticket on every path, including null.
    iMain.getDebugModel().SetCurrentTicket(aTicket);

    // Refreshed last, after the new options model is installed, because both actions read the
    // current ticket and shuttle mode.
    iToggleStepsAction.update();
    iToggleGroupsAction.update();
  }

  public void BGFree()
  {
    try
    {
      // getRootPane returns null when the panel is not in a hierarchy; in that case only the
      // references are cleared.
      JRootPane rootPane = getRootPane();
      if (rootPane != null)
      {
        rootPane.getActionMap().remove(sAcDbg1);
        rootPane.getActionMap().remove(sAcDbg2);
      }
      iMain = null;
      iPanel = null;
      iSimple = null;
      iChain = null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  void PostInitialization()
  {
    // Must run after the panel is placed in a root pane; if it runs earlier, nothing is bound.
    JRootPane root = getRootPane();
    if (root == null)
      return;

    // Shift plus Command on a Mac or Shift plus Ctrl elsewhere; F11 maps to DBG1 and F12 to DBG2,
    // and both fire while focus is anywhere under the root pane.
    int modifier = BG_TUtils.RunningOnMac()
        ? KeyEvent.META_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK
        : KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK;
    root.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F11, modifier), sAcDbg1);
    root.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F12, modifier), sAcDbg2);

    root.getActionMap().put(sAcDbg1, new ConfigureDebugAction(sAcDbg1));
    root.getActionMap().put(sAcDbg2, new ConfigureDebugAction(sAcDbg2));
  }

  /**
   * Reuses one builder across tickets and resets its ticket and chain inputs on each call. If
   * createPanel throws, the error is shown and null is returned, which leaves the automatic card
   * empty; update runs only on a built panel.
   */
  private JPanel buildOptionsPanel(AT_TTicket aTicket, TGF_TAbstractOptionsModel aModel)
  {
    if (iSimplePanelBuilder == null)
    {
      iSimplePanelBuilder = TGFS_TSimplePanelBuilder.createDefaultBuilder(iMain.GetProxyProvider());
    }
    iSimplePanelBuilder.setTicket(aTicket);
    iSimplePanelBuilder.setInputs(aModel.getChainInputs());

    JPanel panel = null;
    try
    {
      panel = iSimplePanelBuilder.createPanel();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      Msg.error(this, "Failed to build panel", ex);
    }

    if (panel != null)
    {
      iSimplePanelBuilder.update();
    }

    return panel;
  }

  /**
   * getOption and setOption return null and update does nothing. The values live in the builder's
   * panel, and launch pushes them with apply.
   */
  private class AutomaticOptionsModel extends TGF_TAbstractOptionsModel
  {
    public Object getOption(String aName)
    {
      return null;
    }

    public Object setOption(String aName, Object aValue)
    {
      return null;
    }

    public void update()
    {
    }

    public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] aInputs, AT_TTicket aTicketModel, TGFS_ITaskLaunchOptionsModel aTaskLaunch)
    {
      // The launchOneTaskPerFile option defaults to false when absent. The superclass path is used
      // when it is true or the ticket cannot take multiple inputs; otherwise the inputs go to
      // GroupedLaunching.
      boolean launchEachSeparately = false;
      Object obj = aTaskLaunch.GetLaunchOption("launchOneTaskPerFile");
      if (obj != null)
      {
        launchEachSeparately = (Boolean) obj;
      }
      AT_TTicket[] tickets = null;
      if (launchEachSeparately || !aTicketModel.CanHandleMultipleInput())
      {
        tickets = super.TicketsToLaunch(aInputs, aTicketModel, aTaskLaunch);
      }
      else
      {
        tickets = GroupedLaunching(aInputs, aTicketModel, aTaskLaunch);
      }

      return tickets;
    }

    public void launch()
    {
      try
      {
        // If apply fails, the error is shown and the launch still proceeds.
        iSimplePanelBuilder.apply();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
        Msg.error(TGFS_TTicketOptionsPanel2.this, "Failed to apply changed", ex);
      }
      super.launch();
    }
  }

  private class ConfigureDebugAction extends AbstractAction
  {
    public ConfigureDebugAction(String aCmdKey)
    {
      putValue(ACTION_COMMAND_KEY, aCmdKey);
    }

    /**
     * DBG1 gives the main debug listener a new SWFT helper factory before passing the event on;
     * DBG2 passes it to the level setter singleton.
     */
    public void actionPerformed(ActionEvent aE)
    {
      String aCommand = aE.getActionCommand();
      if (sAcDbg1.equals(aCommand))
      {
        TGFS_TDebugListener debugListener = iMain.GetDebugListener();
        debugListener.setSWFTFactory(new TGFS_TSWFTHelperFactory(iMain.GetProxyProvider()));
        debugListener.actionPerformed(aE);
      }
      else if (sAcDbg2.equals(aCommand))
      {
        TGFS_TDBGLevelSetter.GetInstance().actionPerformed(aE);
      }
    }
  }
  
  private class ToggleStepsAction extends AbstractAction
  {
    public ToggleStepsAction()
    {
      super(Loc.translate("tgf.mi.hidesteps"));
    }
    
    /**
     * Flips steps-panel visibility and changes the window height by the panel's last laid-out
     * height. For example, a 600-pixel window with a 150-pixel steps panel becomes 450 when
     * hidden. The menu label flips to match.
     */
    public void actionPerformed(ActionEvent aE)
    {
      Window parent = SwingUtilities.getWindowAncestor(TGFS_TTicketOptionsPanel2.this);
      Dimension d = parent.getSize();
      iChain.getStepsPanel().setVisible(!iChain.getStepsPanel().isVisible());
      if (iChain.getStepsPanel().isVisible())
      {
        d.height += iChain.getStepsPanel().getSize().height;
        putValue(NAME, Loc.translate("tgf.mi.hidesteps"));
      }
      else
      {
        d.height -= iChain.getStepsPanel().getSize().height;
        putValue(NAME, Loc.translate("tgf.mi.showsteps"));
      }
      
      parent.setSize(d);
    }
    
    /**
     * Disabled in shuttle mode or without a ticket. Otherwise the steps panel is shown exactly
     * when the ticket has a non-empty chain, with no window resize.
     */
    public void update()
    {
      if (iMain.isShuttleMode())
      {
        setEnabled(false);
      }
      else
      {
        AT_TTicket ticket = iMain.getOptionsModel().getCurrentTicket();
        if (ticket == null)
        {
          setEnabled(false);
        }
        else
        {
          setEnabled(true);
          if (ticket.TicketChain() != null && ticket.TicketChain().size() > 0)
          {
            iChain.getStepsPanel().setVisible(true);
            iToggleStepsAction.putValue(NAME, Loc.translate("tgf.mi.hidesteps"));
          }
          else
          {
            iChain.getStepsPanel().setVisible(false);
            iToggleStepsAction.putValue(NAME, Loc.translate("tgf.mi.showsteps"));
          }
        }
      }
    }
  }
  
  private class ToggleGroupsAction extends AbstractAction
  {
    public ToggleGroupsAction()
    {
      super(Loc.translate("tgf.mi.hidegroups"));
    }
    
    /**
     * Works like the steps toggle but changes the window width by the builder's groups width.
     */
    public void actionPerformed(ActionEvent aE)
    {
      if (iSimplePanelBuilder != null) // prevent NPE
      {
        Window parent = SwingUtilities.getWindowAncestor(TGFS_TTicketOptionsPanel2.this);
        Dimension d = parent.getSize();
        iSimplePanelBuilder.setGroupsVisible(!iSimplePanelBuilder.isGroupsVisible());
        if (iSimplePanelBuilder.isGroupsVisible())
        {
          d.width += iSimplePanelBuilder.getGroupsWidth();
          putValue(NAME, Loc.translate("tgf.mi.hidegroups"));
        }
        else
        {
          d.width -= iSimplePanelBuilder.getGroupsWidth();
          putValue(NAME, Loc.translate("tgf.mi.showgroups"));
        }
        parent.setSize(d);
      }
    }
    
    /**
     * Enabled only in shuttle mode with a ticket and a builder reporting more than one group; the
     * label follows the builder's current group visibility.
     */
    public void update()
    {
      if (!iMain.isShuttleMode())
      {
        setEnabled(false);
      }
      else
      {
        AT_TTicket ticket = iMain.getOptionsModel().getCurrentTicket();
        if (ticket == null)
        {
          setEnabled(false);
        }
        else if (iSimplePanelBuilder == null || iSimplePanelBuilder.getGroupsCount() <= 1)
        {
          setEnabled(false);
        }
        else
        {
          setEnabled(true);
          if (iSimplePanelBuilder.isGroupsVisible())
          {
            iToggleGroupsAction.putValue(NAME, Loc.translate("tgf.mi.hidegroups"));
          }
          else
          {
            iToggleGroupsAction.putValue(NAME, Loc.translate("tgf.mi.showgroups"));
          }
        }
      }
    }
  }
}
