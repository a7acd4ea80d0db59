package com.ralletor.bg.core.pdfout.panel;

import com.ralletor.bg.core.apdlout.panel.APDL_TUseCasesPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * This class makes an MVC design pattern implementation for PDFXOut plug-in.
 * <p>
 * This allows the decoupling of the estate of the options panel dialog and the GUI. The controller
 * contains code to update the GUI depending on some PDFXOut options. It passes the changes to the GUI.
 */
public class PDFXOut_TMVController implements PropertyChangeListener {
    /**
     * Key in the ticket info that records whether launch has run, which hides the use-case panel
     * from then on.
     */
    protected static String sShowUseCase = "showUseCase";

    protected PDFXOut_TOptionsModel iModel;
    protected PDFXOut_IOptionsPanel iPanel;
    /**
     * Stays 0 until the output-directory warning has been shown, then becomes 1, so the warning
     * appears at most once for this controller.
     */
    private int msg_show;

    public PDFXOut_TMVController(PDFXOut_TOptionsModel i_Model, PDFXOut_IOptionsPanel i_Panel)
    {
        iModel = i_Model;
        iPanel = i_Panel;
        msg_show = 0;
    }

    /**
     * Method that is called when an event is fired from the model.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        String propName = evt.getPropertyName();

        // Output Format has changed
        if ("outputtype".equals(propName))
        {
            // Save the inks panel of the previous setting (selected one)
            if ("separate".equals(evt.getOldValue()))
                iPanel.getSeparationsPanel().save();
            else
                iPanel.getCompositePanel().save();

            // The outgoing ink panel has already been saved at this point, because the swap below
            // removes its tab and refreshes the other panel.
            updateInksPanel();
        }
    }

    /**
     * Method to update the Separations \ Inks panel.
     * The Inks panel has to show one of this options in the dialog at one time:
     * - Inks panel when output format is 'composite' output
     * - Separations panel when output format is 'separations' output
     */
    private void updateInksPanel()
    {
        JTabbedPane tabGroup = iPanel.getTabGroup();
        JPanel compositeTab = iPanel.getCompositeTab();
        JPanel separationsTab = iPanel.getSeparationsTab();

        if ("separate".equals(iModel.getOption("outputtype")))
        {
            // The inks tab sits at index 3, after Output, Device and colour management, and tabs
            // are matched by translated caption. The swap runs only when index 3 shows the other
            // caption, so repeated calls leave the tabs as they are.
            if ((tabGroup.getTabCount() >= 4) && (tabGroup.getTitleAt(3).equals(Loc.translate("apdlout.ps.caption.inks"))))
            {
                tabGroup.remove(compositeTab);
                tabGroup.insertTab(Loc.translate("apdlout.ps.caption.separations"), null, separationsTab, "", 3);
            }

            updateHideTechs();
            iPanel.getSeparationsPanel().update();
        }
        else
        {
            // Same check the other way round: swap back only if the separations tab currently
            // occupies index 3.
            if ((tabGroup.getTabCount() >= 4) && (tabGroup.getTitleAt(3).equals(Loc.translate("apdlout.ps.caption.separations"))))
            {
                tabGroup.remove(separationsTab);
                tabGroup.insertTab(Loc.translate("apdlout.ps.caption.inks"), null, compositeTab, "", 3);
            }

            updateHideTechs();
            iPanel.getCompositePanel().update();
          }
    }

    private void updateHideTechs()
    {
      // Moves the Boolean from "allowtechnical" to "HideTechs" unchanged and removes the old key,
      // so later calls find null and do nothing.
      Boolean allowTechnical = (Boolean)iModel.getOption("allowtechnical");
      if (allowTechnical != null)
      {
        iModel.removeOption("allowtechnical");
        iModel.setOption("HideTechs", allowTechnical);
      }
    }

  public void update()
  {
    updateInksPanel();
    updateUseCasePanel();
    if (checkOutputDir())
      showMsgOutputDir();
  }

  private Hashtable getTicketInfo() {
    return iModel.getTicketInfo();
  }

  protected String getTicketName() {
    return getTicketInfo() != null ? (String)getTicketInfo().get("Name") : null;
  }

  /**
   * Only the part after the last '/' is compared, so "Jobs/Default" and "Default" both count. A
   * missing ticket name counts as not default.
   */
  private boolean isDefaultTicket() {
    boolean isDefaultTicket = false;
    String ticketName = getTicketName();

    if (ticketName != null) {
      int ind = ticketName.lastIndexOf('/');
      if (ind >= 0)
        ticketName = ticketName.substring(ind + 1);

      isDefaultTicket = "Default".equals(ticketName);
    }

    return isDefaultTicket;
  }

  /**
   * Missing ticket info or a missing flag both read as false.
   */
  protected boolean getShowUseCase() {
    boolean showUseCase = false;
    Hashtable ticketInfo = getTicketInfo();
    if (ticketInfo != null) {
      Boolean b = (Boolean) ticketInfo.get(sShowUseCase);
      showUseCase = (b != null) ? (b.booleanValue()) : false;
    }

    return showUseCase;
  }

  /**
   * Does nothing when the model has no ticket info, so the flag is then never stored.
   */
  protected void setShowUseCase(boolean aShowUseCase) {
    Hashtable ticketInfo = getTicketInfo();
    if (ticketInfo != null) {
      ticketInfo.put(sShowUseCase, aShowUseCase ? Boolean.TRUE : Boolean.FALSE);
    }
  }

  private void updateUseCasePanel() {
    APDL_TUseCasesPanel ucPanel = iPanel.getUseCasePanel();
    if (ucPanel == null)
      return;

    boolean isDefaultTicket = isDefaultTicket();
    boolean showUseCase = getShowUseCase();

    // Shown only for the default ticket and only until launch has set the flag.
    ucPanel.setVisible(isDefaultTicket && !showUseCase);

    if (isDefaultTicket && !showUseCase) {
      ucPanel.update();
    }
  }

  /**
   * Marks the use case as done, then saves whichever ink panel matches the current output type.
   * Any value other than "separate" counts as composite.
   */
  public void launch()
  {
    //Set we are going to process the file
    setShowUseCase(true);

    boolean composite = !"separate".equals(iModel.getOption("outputtype"));
    if(composite)
      iPanel.getCompositePanel().save();
    else
      iPanel.getSeparationsPanel().save();
  }

  /**
   * True means warn. This happens when the output name or the scope mode is missing, or when the
   * output name is empty. Scope mode "GRS320" never warns, and neither does a missing model.
   */
  private boolean checkOutputDir() {
    if (iModel == null) return false;
    String InputName = iModel.getOutputName();
    String ScopeMode = iModel.GetJobScopeMode();
    if (InputName == null || ScopeMode == null) 
      return true;
    if (ScopeMode.compareTo("GRS320") == 0)
      return false;
    if (InputName.length() == 0) 
        return true;
    else 
        return false;
  }

  private void showMsgOutputDir() {
    //show the msg Executing a task may overwrite input file just ones instead of each time change tabs
    if (msg_show == 0)
      Msg.warning((JPanel)iPanel, "apdlout.caption.ExecutingTaskMayOverwriteInputFile");
    msg_show = 1;
  }

}
