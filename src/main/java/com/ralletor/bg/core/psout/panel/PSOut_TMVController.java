package com.ralletor.bg.core.psout.panel;

import com.ralletor.bg.core.apdlout.panel.APDL_TUseCasesPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkPanel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The class PSOut_TMVController connects the model and the view.
 *
 */
public class PSOut_TMVController implements PropertyChangeListener
{

  // model
  protected PSOut_TOptionsModel iGRSModel;
  // view
  protected PSOut_IOptionsPanel iPanel;

  protected static String sShowUseCase = "showUseCase";

  public PSOut_TMVController(PSOut_TOptionsModel aModel, PSOut_IOptionsPanel aPanel)
  {
    iGRSModel = aModel;
    iPanel = aPanel;
  }

  /**
   * Some of the components of the view may change the model. When a component does so, the
   * component fires an event, which will be caught by the controller. This is an event-driven
   * implementation of the MVC pattern.
   * <p>Actions that are performed :
   * <br>- when the output type changes the inks or separations panel is saved and the
   * inks/separations tab is updated
   * <br>- when the printer changes the path limits are updated
   */
  public void propertyChange(PropertyChangeEvent theEvent)
  {
    String propertyName = theEvent.getPropertyName();

    // Exceptions from either branch are printed and swallowed, so a failed save or path limit
    // update leaves the view as it was.
    try
    {
      // The old value tells which panel was on screen before the change: null, nil or "deviceN"
      // meant the inks panel, anything else the separations panel. That panel must be saved before
      // updateInksPanel swaps the tabs, or its edits are lost.
      if (propertyName.equals("outputtype"))
      {
        // restore saved values for current output type
        if ( (theEvent.getOldValue() != null) && (! BG_TAnyNull.sInstance.equals(theEvent.getOldValue())) && (! "deviceN".equals(theEvent.getOldValue())))
        {
          iPanel.getSeparationsPanel().save();
        }
        else
        {
          iPanel.getInksPanel().save();
        }
        // update inks- or separations-panel
        updateInksPanel();
      }

      if (propertyName.equals("printer"))
      {
        updatePathLimits();
      }

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  } // propertyChange

  private Hashtable getTicketInfo()
  {
    return iGRSModel.getTicketInfo();
  }

  protected String getTicketName()
  {
    String lResult = null;

    if (getTicketInfo() != null)
    {
      lResult = (String) getTicketInfo().get("Name");
    }
    return lResult;
  }

  /**
   * Missing ticket info or a missing key reads as false; a non-Boolean value under the key throws
   * ClassCastException.
   */
  protected boolean getShowUseCase()
  {
    boolean lResult = false;

    Hashtable lTicketInfo = getTicketInfo();
    if (lTicketInfo != null)
    {
      Boolean lValue = (Boolean) lTicketInfo.get(sShowUseCase);
      if (lValue == null)
      {
        lValue = Boolean.FALSE;
      }
      lResult = (lValue).booleanValue();
    }

    return lResult;
  }

  protected void setShowUseCase(boolean theShow)
  {
    Hashtable aInfo = getTicketInfo();
    if (aInfo != null)
    {
      aInfo.put(sShowUseCase, (theShow ? Boolean.TRUE : Boolean.FALSE));
    }
  }

  /**
   * Only the last '/'-separated segment counts: "lib/Default" and "Default" are default tickets,
   * "Default2" is not.
   */
  private boolean isDefaultTicket()
  {
    boolean lResult = false;

    String lTicketName = getTicketName();
    if (lTicketName != null)
    {
      int lIndex = lTicketName.lastIndexOf('/');
      if (lIndex >= 0)
      {
        lTicketName = lTicketName.substring(lIndex + 1);
      }
      lResult = "Default".equals(lTicketName);
    }

    return lResult;
  }

  private void updateUseCasePanel()
  {
    APDL_TUseCasesPanel lUseCasesPanel = iPanel.getUseCasePanel();
    if (lUseCasesPanel == null)
    {
      return;
    }

    boolean lIsDefault = isDefaultTicket();
    boolean lShow = getShowUseCase();
    // Shown only for the default ticket before it has been launched; refreshed only when shown.
    lUseCasesPanel.setVisible(lIsDefault && (!lShow));

    if (lIsDefault && (!lShow))
    {
      lUseCasesPanel.update();
    }
  }

  /**
   * Depending on the output type the separations and inks tab may have to be swapped.
   * The visible panel is refreshed.
   */
  private void updateInksPanel()
  {
    // A nil output type is treated like "deviceN": both use the inks tab. launch() applies the
    // same rule and must stay in step with it.
    boolean lCMYKPlate = iGRSModel.isOptionNil("outputtype");
    if ("deviceN".equals(iGRSModel.getOption("outputtype")))
    {
      lCMYKPlate = true;
    }
    JTabbedPane lTabGroup = iPanel.getTabGroup();
    TGC_InkPanel lInksPanel = iPanel.getInksPanel();
    JPanel lInksTab = iPanel.getInksTab();
    TGC_InkPanel lSeparationsPanel = iPanel.getSeparationsPanel();
    JPanel lSeparationTab = iPanel.getSeparationsTab();

    if (lCMYKPlate)
    {
      // swap for inks tab
      if ( (lTabGroup.getTabCount() >= 4) &&
          (lTabGroup.getTitleAt(3).equals(Loc.translate("apdlout.ps.caption.separations"))))
      {
        // Tab 3 holds either inks or separations. The swap happens only with at least four tabs
        // and when the title at index 3 equals the translated caption, so a reordered tab is left
        // alone. Reinserting at index 3 keeps the position.
        lTabGroup.remove(lSeparationTab);
        lTabGroup.insertTab(Loc.translate("apdlout.ps.caption.inks"), null, lInksTab, "", 3);
      }
      // refresh inks panel
      lInksPanel.update();
    }
    else
    {
      // swap for separations tab
      if ( (lTabGroup.getTabCount() >= 4) &&
          (lTabGroup.getTitleAt(3).equals(Loc.translate("apdlout.ps.caption.inks"))))
      {
        lTabGroup.remove(lInksTab);
        lTabGroup.insertTab(Loc.translate("apdlout.ps.caption.separations"), null, lSeparationTab, "", 3);
      }
      // refresh separations panel
      lSeparationsPanel.update();
    }
  }

  /**
   * Sets the paths' complexity. Maximum PathLength and maximum number of points in a path
   * are passed to the split complex paths panel.
   */
  private void updatePathLimits()
  {
    // getPPDOption returns null when no ppd data can be loaded. The cast then throws, and
    // propertyChange only prints the exception.
    int lMaxPathSize = ((Integer)iGRSModel.getPPDOption("GPathLimit")).intValue();
    int lMaxPath = ((Integer)iGRSModel.getPPDOption("CPathLimit")).intValue();

    // Zero in either limit means the ppd gives no usable limit, so the panel keeps its current
    // values.
    if (lMaxPathSize == 0 || lMaxPath == 0)
    {
      // no valid path limits available
      return;
    }

    iPanel.getAdvancedPanel().getSplitComplexPathsPanel().updatePathLimits(
        lMaxPathSize, lMaxPath);
  }

  /**
   * Synchronise the view with the model : show the correct panels, etc.
   */
  public void update()
  {
    updateInksPanel();
    updateUseCasePanel();
  } // update

  /**
   * Performs actions that need to be done when the options are to be
   * sent. The current inks/separations panel is saved.
   */
  public void launch()
  {
    // Marks the ticket as launched so that a later update hides the use case panel.
    setShowUseCase(true);

    boolean lCMYKPlate = iGRSModel.isOptionNil("outputtype");

    if ("deviceN".equals(iGRSModel.getOption("outputtype")))
    {
      lCMYKPlate = true;
    }
    if (lCMYKPlate)
    {

      iPanel.getInksPanel().save();

    }
    else
    {
      // Trapping and gray options are removed only for separations output.
      iPanel.getSeparationsPanel().save();

      // clear trapping settings
      iGRSModel.removeOption("traps");
      iGRSModel.removeOption("colorasgray");
    }
  } // launch

} // PSOut_TMVController
