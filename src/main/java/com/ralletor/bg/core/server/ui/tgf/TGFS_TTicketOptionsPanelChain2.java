/*
 * Shows a ticket's steps with a flow panel, a caption and a step-settings label above a card area
 * that holds a simple options panel or empty glue. The constructor registers the panel as a ticket
 * step listener. On each step selection it recalls that step's options into the simple panel,
 * points the debug and notification models at the step's ticket, and writes the step's name and
 * tool tip into the label. It also marks the step in the flow. LoadPanelsForTicket delegates to
 * the inner simple panel.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

class TGFS_TTicketOptionsPanelChain2 extends JPanel implements TGFS_ITicketStepListener
{
  private static final String sNor = "N";
  private static final String sNull = "_";
  /**
   * Only sModeTE changes this panel, by adding ticket buttons; the other modes are read by
   * TGFS_TTicketOptionsPanel2.
   */
  static final byte sModeNor = 1;
  static final byte sModeTE = 2;
  static final byte sModeCanvasNodeEditor = 3;

  private TGFS_TOptionsPanelFlow2 iFlow;
  private TGFS_TTicketOptionsPanelSimple2 iSimple;

  private JPanel iSteps;
  private JPanel iPanel;
  private JLabel iStepSettingsLabel;

  private TGFS_TDebugModel iDebugModel;
  private TGFS_TNotificationModel iNotificationModel;

  TGFS_TTicketOptionsPanelChain2(TGFS_TMain aMain)
  {
    this(aMain, sModeNor);
  }

  TGFS_TTicketOptionsPanelChain2(TGFS_TMain aMain, byte aMode)
  {
    iFlow = new TGFS_TOptionsPanelFlow2(aMain);
    iSimple = new TGFS_TTicketOptionsPanelSimple2(aMain, false);

    iFlow.setBorder(new BevelBorder(BevelBorder.LOWERED));
    aMain.getTicketStepModel().addTicketStepListener(this);
    
    iDebugModel = aMain.getDebugModel();
    iNotificationModel = aMain.getNotificationModel();
    iStepSettingsLabel = new JLabel(Loc.translate("tgf.cap.stepsettings"));

    JPanel panel = null;

    // Adds a column of three small buttons bound to the new-ticket model actions "+", "i" and "x",
    // placed at gridx 1 beside the flow.
    if (aMode == sModeTE)
    {
      TGFS_TNewTicketModel newTicketModel = aMain.getNewTicketModel();
      
      BG_TButton newTicket = new BG_TButton(newTicketModel.GetAction("+"));
      BG_TButton ticketInfo = new BG_TButton(newTicketModel.GetAction("i"));
      BG_TButton removeTicket = new BG_TButton(newTicketModel.GetAction("x"));
      
      newTicket.putClientProperty("JComponent.sizeVariant","small");
      ticketInfo.putClientProperty("JComponent.sizeVariant","small");
      removeTicket.putClientProperty("JComponent.sizeVariant","small");
      
      panel = new JPanel(new GridLayout(3, 1, 0, BG_TSystem.MAC_OS_X ? 0 : 4));
      panel.setBorder(new EmptyBorder(0, 2, 0, 0));
      
      panel.add(newTicket);
      panel.add(ticketInfo);
      panel.add(removeTicket);
    }

    // Row 0 holds the caption, row 1 the flow stretched horizontally at gridx 0 plus any button
    // column, and row 2 the step-settings label.
    GridBagConstraints c = new GridBagConstraints();
    iSteps = new JPanel(new GridBagLayout());
    c.anchor = GridBagConstraints.WEST;
    c.gridy = 0;
    JLabel lbl = new JLabel(Loc.translate("tgf.cap.steps"));
    iSteps.add(lbl, c);

    c.gridy = 1;
    if (panel != null)
    {
      c.gridx = 1;
      iSteps.add(panel, c);
    }

    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1;
    c.gridx = 0;
    iSteps.add(iFlow, c);

    c.weightx = 0;
    c.fill = GridBagConstraints.HORIZONTAL;
    // GridBagLayout copies constraints on add, so changing the shared insets affects only the
    // components added after this point.
    c.insets.top += 4;
    c.gridy = 2;
    iSteps.add(iStepSettingsLabel, c);

    iPanel = new JPanel(new CardLayout());

    iPanel.add(iSimple, sNor);
    iPanel.add(Box.createGlue(), sNull);

    setLayout(new BorderLayout(0, 2));
    add(iSteps, BorderLayout.NORTH);
    add(iPanel, BorderLayout.CENTER);
  }

  TGF_TAbstractOptionsModel[] LoadPanelsForTicket(AT_TTicket aTicket)
  {
    return iSimple.LoadPanelsForTicket(aTicket);
  }

  /**
   * A null ticket shows the glue card, and the flow is recalled in both cases.
   */
  void Recall(AT_TTicket aTicket)
  {
    CardLayout layout = (CardLayout) iPanel.getLayout();
    if (aTicket == null)
    {
      layout.show(iPanel, sNull);
    }
    else
    {
      layout.show(iPanel, sNor);
    }

    iFlow.Recall(aTicket);
  }
  
  public JPanel getStepsPanel()
  {
    return iSteps;
  }

  /**
   * A null name restores the generic caption. A task unknown to TGFS_TActions leaves labelstring
   * null, so the label is cleared. A task named X with tool tip Y yields "X - Y" for the stepset
   * caption.
   */
  public void TicketStepSelectionChanged(String aTaskName)
  {
    String labelstring = null;

    if (aTaskName != null)
    {
      iSimple.RecallHeader(aTaskName);
      TGFS_TMainForFlowStep main = iSimple.Recall(aTaskName);
      // Runs before SetCurrentTicket, while the previous step's ticket is still current.
      iDebugModel.SaveDebugInfo();
      iDebugModel.SetCurrentTicket(main != null ? main.GetTicket() : null);
      iNotificationModel.SetCurrentTicket(main != null ? main.GetTicket() : null);

      TGF_TApplication task = TGFS_TActions.GetApplication(TGFS_TTicketStepModel.RealTaskName(aTaskName));
      if (task != null)
      {
        labelstring = task.getLocalizedTaskName();
        String toolTip = task.getToolTip();
        if (toolTip != null && toolTip.trim().length() > 0)
        {
          labelstring += " - " + toolTip;
        }
        labelstring = Loc.translate("tgf.cap.stepset", labelstring);
      }
    }
    else
    {
      labelstring = Loc.translate("tgf.cap.stepsettings");
    }

    iStepSettingsLabel.setText(labelstring);
    iFlow.SetSelectedStep(aTaskName);
  }
}
