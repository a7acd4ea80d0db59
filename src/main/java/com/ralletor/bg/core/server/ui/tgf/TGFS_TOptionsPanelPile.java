package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * CardLayout stack holding one options panel per task name, loaded on first use. Duplicate tasks
 * in a ticket chain get extra panels under derived names.
 */
class TGFS_TOptionsPanelPile
   extends JPanel
   implements BG_IFreeable
{
  /**
    * Card name used for the empty panel.
    */
  private static final String sDummyName = "Empty";

  /**
    * Placeholder stored for tasks whose panel is being loaded or could not be loaded.
    */
  private static final DummyOptionsPanel sDummyOptionsPanel = new DummyOptionsPanel();

  /**
    * Start-up size, scaled by the percentages in the system properties "tgf.opw.kor" and
    * "tgf.oph.kor"
    */
  private static Dimension sStartupSize;

  private TGFS_TMain iMain;
  private CardLayout iLayoutMgr;
  private Hashtable<String, TGF_TAbstractOptionsPanel> iPanelPerTask;

  /**
   * Integer.getInteger yields 0 when a property is missing or not a number. For example,
   * tgf.opw.kor=10 gives 680*1.1=748, plus 18 = 766 wide off Mac. With no properties the size is
   * (698,442) off Mac and (706,460) on Mac.
   */
  static
  {
    boolean bMac = BG_TUtils.RunningOnMacX();
    double iScaleX = 1d;
    double iScaleY = 1d;
    try
    {
      int iPaneIncX = Integer.getInteger("tgf.opw.kor", 0).intValue();
      int iPaneIncY = Integer.getInteger("tgf.oph.kor", 0).intValue();
      iScaleX += (double) iPaneIncX / 100d;
      iScaleY += (double) iPaneIncY / 100d;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    int x = (int) (680 * iScaleX);
    int y = (int) (395 * iScaleY);

    if (bMac)
    {
      x += 26;
      y += 65;
    }
    else
    {
      x += 18;
      y += 47;
    }
    System.out.println("OptionsPanel:using (680,395)=>(" + x + "," + y + ")");

    sStartupSize = new Dimension(x, y);
  }

  TGFS_TOptionsPanelPile(TGFS_TMain iMain)
  {
    this.iMain = iMain;
    iLayoutMgr = new CardLayout();
    setLayout(iLayoutMgr);
    /*
     * Empty card shown when no options panel is available.
     */
    add(new JPanel(), sDummyName);
    iPanelPerTask = new Hashtable<String, TGF_TAbstractOptionsPanel>();
  }

  /*
   * Framework method to release all objects.
   */
  public void BGFree()
  {
    try
    {
      iMain = null;
      if (iPanelPerTask != null)
      {
        for (Iterator<TGF_TAbstractOptionsPanel> pPanelIterator = iPanelPerTask.values().iterator(); pPanelIterator.hasNext();)
        {
          TGF_TAbstractOptionsPanel pPanel = pPanelIterator.next();
          TGF_TAbstractOptionsModel pModel = pPanel.getModel();
          if (pModel != null)
          {
            // remove dependency from flow
            pModel.SetModelListener(null);
            pModel.setMain(null);
          }
        }
      }
      iPanelPerTask = null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
    * @see java.awt.Component#getPreferredSize()
    */
  @Override
  public Dimension getPreferredSize()
  {
    // Each axis starts at the smaller of the own preferred size and the startup size, then grows
    // to the largest packable panel. For example, own 900x300 with startup 698x442 gives 698x300;
    // a packable 720x400 panel raises it to 720x400.
    Dimension dOwn = super.getPreferredSize();
    Dimension dMax = new Dimension(Math.min(dOwn.width, sStartupSize.width), Math.min(dOwn.height,
       sStartupSize.height));
    for (Iterator<TGF_TAbstractOptionsPanel> pPanels = iPanelPerTask.values().iterator(); pPanels.hasNext();)
    {
      TGF_TAbstractOptionsPanel pOptPanel = pPanels.next();
      if (pOptPanel.isPackable())
      {
        Dimension dPanel = pOptPanel.getPreferredSize();
        dMax.width = Math.max(dMax.width, dPanel.width);
        dMax.height = Math.max(dMax.height, dPanel.height);
      }
    }
    return dMax;
  }

  /*
   * Framework method shows the panel for the given options file.
   * 
   * @param psTaskName task name
   * 
   * @return requested panel (null when not available)
   */
  TGF_TAbstractOptionsPanel ShowPanel(String psTaskName)
  {
    // A null or unavailable task shows the empty card. If showing fails, the panel and its mapping
    // are dropped so the next request loads it again.
    TGF_TAbstractOptionsPanel pPanel = GetPanelForTask(psTaskName);
    if (pPanel == null)
    {
      iLayoutMgr.show(this, sDummyName);
    }
    else
    {
      try
      {
        iLayoutMgr.show(this, psTaskName);
      }
      catch (Exception e)
      {
        // exception might occur when the component has been removed (un-invalid state)
        e.printStackTrace();
        System.out.println("TGFS_TOptionsPanelPile:removing panel for:" + psTaskName);
        remove(pPanel);
        iPanelPerTask.remove(psTaskName);
        iLayoutMgr.show(this, sDummyName);
      }
    }
    return pPanel;
  }

  TGF_TAbstractOptionsModel LoadPanelForTicket(AT_TTicket pTicket)
  {
    String sTaskName = pTicket.TaskName();
    TGF_TAbstractOptionsPanel pPanel = GetPanelForTask(sTaskName);
    return pPanel != null ? pPanel.getModel() : null;
  }

  /**
   * Returns null if any step of the chain fails, including a step whose panel is unavailable.
   */
  TGF_TAbstractOptionsModel[] LoadPanelsForTicket(AT_TTicket pTicket)
  {
    Vector<TGF_TAbstractOptionsModel> pResult = new Vector<TGF_TAbstractOptionsModel>(10);
    try
    {
      LoadChain(pTicket, pResult);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      pResult = null;
    }
    TGF_TAbstractOptionsModel[] iArray = null;
    if (pResult != null)
    {
      iArray = new TGF_TAbstractOptionsModel[pResult.size()];
      pResult.copyInto(iArray);
    }
    return iArray;
  }

  /**
    * Method recursively follows the Ticket.
    * 
    * @param pTicket ticket
    * @param pResult result panels (already known panels have already been [re-]loaded)
    */
  private void LoadChain(AT_TTicket pTicket, Vector<TGF_TAbstractOptionsModel> pResult)
  {
    // The ticket's own task comes first, then the first entry of its TicketChain, recursively.
    // Hashtable order is unspecified, so with several entries the one followed is not fixed.
    String sTaskName = pTicket.TaskName();
    // First read the Options model of the active task
    TGF_TAbstractOptionsPanel pPanelActive = GetPanelForTask(sTaskName);
    TGF_TAbstractOptionsModel pModelActive = pPanelActive.getModel();

    // there could be several Tasks with same name in a Chain
    // test if model is already part of pResult (==> could be a duplicate task)
    if (pResult.contains(pModelActive))
    {
      // The model is already listed, so this task occurred earlier in the chain. For example, in
      // chain A, B, A, A the second A takes DuplTaskName(A,1) and the third takes
      // DuplTaskName(A,2). A later load reuses those panels.
      int iIdx = 1;
      while (true)
      {
        String sDuplName = TGFS_TTicketStepModel.DuplTaskName(sTaskName, iIdx);
        TGF_TAbstractOptionsPanel pDuplPanel = iPanelPerTask.get(sDuplName);
        if (pDuplPanel == null)
        {
          try
          {
            // invalidate duplicate
            iPanelPerTask.put(sDuplName, sDummyOptionsPanel);
            // add original (new name) to pResult
            pPanelActive = LoadOptionsPanel(sTaskName);
            // The panel is loaded for the original task name but registered as a card under the
            // duplicate name.
            add(pPanelActive, sDuplName);
            iPanelPerTask.put(sDuplName, pPanelActive);
            pResult.addElement(pPanelActive.getModel());
            break;
          }
          catch (Exception e)
          {
            e.printStackTrace();
            Msg.error(this, Loc.translate("tgf.message.COULD_NOT_LOAD_OPTIONSPANEL"), new Object[] { e
               .getLocalizedMessage() });
            throw new RuntimeException(e);
          }
        }
        TGF_TAbstractOptionsModel pDuplModel = pDuplPanel.getModel();
        if (pResult.contains(pDuplModel) == false)
        {
          // found model is not already stored
          // add duplicate (old name) to pResult
          pResult.addElement(pDuplModel);
          break;
        }
        // model already in pResult ==> increment iIdx and search for next
        ++iIdx;
      }
    }
    else
    {
      pResult.addElement(pModelActive);
    }
    // Attention: the chain could contain the same task name twice, so pResult will grow again
    Hashtable<String, AT_TTicket> pChain = pTicket.TicketChain();
    // Recursion ends at a ticket with no chain, so its depth equals the chain length.
    if (pChain != null && !pChain.isEmpty())
    {
      LoadChain(pChain.elements().nextElement(), pResult);
    }
  }

  /**
    * Loads the panel for the given task name if not already loaded.
    * 
    * @param psTaskName Task name.
    */
  TGF_TAbstractOptionsPanel GetPanelForTask(String psTaskName)
  {
    TGF_TAbstractOptionsPanel pPanel = null;
    // A null name yields null without touching the table.
    if (psTaskName == null)
    {
      return pPanel;
    }
    try
    {
      pPanel = iPanelPerTask.get(psTaskName);
      if (pPanel == null)
      {
        // invalidate panel
        iPanelPerTask.put(psTaskName, sDummyOptionsPanel);
        pPanel = LoadOptionsPanel(psTaskName);
        add(pPanel, psTaskName);
        iPanelPerTask.put(psTaskName, pPanel);
      }
      else if (pPanel == sDummyOptionsPanel)
      {
        // panel is not available
        pPanel = null;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Msg.err(this, Loc.translate("tgf.message.COULD_NOT_LOAD_OPTIONSPANEL"), e.getLocalizedMessage());
    }
    return pPanel;
  }

  /**
    * From a given OptionProgram the according OptionPanel is created by loading the class via its
    * name.
    * 
    * @param psTaskName task name of the panel
    * @return OptionsPanel which belongs to the given program
    * @throws Exception -
    */
  private TGF_TAbstractOptionsPanel LoadOptionsPanel(String psTaskName)
     throws Exception
  {
    Class<?> panelClass = null;
    TGF_TAbstractOptionsPanel optionsPanel = null;

    TGF_TApplication pApplication = TGFS_TActions.GetApplication(psTaskName);
    if (pApplication == null)
    {
      throw new Exception(Loc.translate("tgf.msg.NOT_AVAILABLE", TGFS_TTicket.translateTaskName(psTaskName)));
    }
    // Class from program name
    panelClass = TGFS_TClassLoader.LoadClass(pApplication.getOptionPanelClassName());
    // The panel class needs an accessible no-argument constructor.
    optionsPanel = (TGF_TAbstractOptionsPanel) panelClass.newInstance();
    // mark models of file-to-device applications
    TGF_TAbstractOptionsModel model = optionsPanel.getModel();
    if (model != null)
    {
      // Only F2D applications mark their model. Other models keep their default.
      if (pApplication instanceof TGF_TF2DApplication)
      {
        model.SetF2D(true);
      }
    }
    model.SetProxyProvider(iMain.GetProxyProvider());
    model.setSWFTModel(iMain.getSWFTModel());
    model.setViewOptionsModel(iMain.getViewOptionsModel());
    model.SetJobFolder(iMain.GetCurrJobFolder());
    model.setProductIDs(iMain.getProductIDs());
    model.setProductPartIDs(iMain.getProductPartIDs());
    // Called after the model has been wired to the main object's providers.
    optionsPanel.PrepareForAction();

    optionsPanel.addResizeRequestedListener(new ResizeRequestedHandler());
    return optionsPanel;
  }

  /**
    * Dummy panel class used as placeholder in the panel table.
    * 
    * <p/>
    * Class is private and static since this should only be used by TGFS_TOptionsPanelPile.
    * 
    */
  private static class DummyOptionsPanel
     extends TGF_TAbstractOptionsPanel
  {

    @Override
    public void update()
    {
    }
  }

  /**
    * Resize request listener.
    * 
    */
  private static class ResizeRequestedHandler
     implements TGF_TAbstractOptionsPanel.ResizeRequestedListener
  {

    /**
     * Grows the window height to its preferred height and keeps the width. The window never
     * shrinks here.
     */
    @Override
    public void resizeRequested(TGF_TAbstractOptionsPanel.ResizeRequestedEvent iEvent)
    {
      TGF_TAbstractOptionsPanel pPanel = (TGF_TAbstractOptionsPanel) iEvent.getSource();
      Window pTopWindow = SwingUtilities.getWindowAncestor(pPanel);
      if (pTopWindow != null)
      {
        Dimension dPacked = pTopWindow.getPreferredSize();
        Dimension dCurrent = pTopWindow.getSize();
        if (dPacked.height > dCurrent.height)
        {
          pTopWindow.setSize(dCurrent.width, dPacked.height);
        }
      }
    }
  }
}
