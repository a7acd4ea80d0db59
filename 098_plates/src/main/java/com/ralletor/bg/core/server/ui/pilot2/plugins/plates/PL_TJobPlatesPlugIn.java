package com.ralletor.bg.core.server.ui.pilot2.plugins.plates;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TPlateSepWrapper;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.monitor.application.table.TM_IEventConsumer;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrame;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.eb.PL_IHandler;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.net.URI;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
<h1>PL_TJobPlatesPlugIn.java</h1>
<h3>Description:</h3>
 * <br>This class implements the Job Plates view of Pilot2, both as a top tab
 * (Plates Overview, dxp)
 * and alternatively as a normal tab in a Job panel (fxp)
 */
public class PL_TJobPlatesPlugIn extends PL_IPlugin
{
    private static final String sTablePrefs = "TablePrefs";

    private static final String sAcDFSReport = "DFSReport";
    private static final String sAcGoToFil = "gtf";
    private static final String sAcGoToWF = "gtwf";


    private TEvHandler iEvHandler;          // Event handler
    private PL_TFrameContext iContext;      // The pilot context
    private JPanel iContent;                // The main panel shown in this tab
    private Object[] iToolbarItems;         // Rarely needed

    private TAction iAcColumns;             // Show the column selection dialog
    private TAction iAcViewer;              // View selected plates
    private TAction iAcDFSReport;           // DFS report
    private TAction iAcGoToFil;             // Goto fil for selected file
    private TAction iAcGoToWF;              // Goto WF for selected plate

    private LSL iLSL = null;
    private TableModelHandler iTableModelHandler = null;

    private boolean iJobFromContext;        // True when instantiated in fxp as plug-in, looking inside the context for the current job
    private boolean iAcDFSReportSupported;  // True if dfs report access is supported. Determined by the setting fp.dfsreport

    private PL_TPlateSepsTable iPlateSepsTable;

    static
    {
        Loc.addDatabase ("imgset");
    }


    /** Constructor
    */
    public PL_TJobPlatesPlugIn()
    {
        this(true);
    }


    /** Full constructor
    */
    PL_TJobPlatesPlugIn(boolean pJobFromContext)
    {
        iJobFromContext = pJobFromContext;

        // Create actions _before_ building the panels
        CreateActions();

        // Building panels
        iContent = BuildMainPanel();

        // The DFS report entry is offered only when the setting fp.dfsreport is above 0. A missing
        // setting defaults to 0, which keeps the entry out of the popup.
        iAcDFSReportSupported = BGUtilities.GetInteger("fp.dfsreport", 0) > 0;
    }



    // From IPlugIn ---
    public void init(PL_IFrameContext pContext)
    {
        // iContext is assigned only for a PL_TFrameContext. The listener registration below and
        // Reconfigure both dereference it inside try blocks, so any other context type only
        // produces printed stack traces.
        if (pContext instanceof PL_TFrameContext)
        {
            iContext = (PL_TFrameContext)pContext;
        }

        // Host info
        iPlateSepsTable.setHost(pContext.GetProxyProvider().GetHost());

        iPlateSepsTable.setViewerHandler(pContext.GetViewerHandler());

        // Register the event handler
        Hashtable lScope = new Hashtable(2);

        // This "Type" value must match the check in TEvHandler.HandleEBEvent, or bus messages for
        // this plugin are ignored.
        lScope.put("Type", "PlPlugIn");

        iEvHandler = new TEvHandler(lScope);

        try
        {
            iContext.AddListener(iEvHandler);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Passing null counts as zero plates, so every action starts disabled until the user
        // selects something.
        WhenPlatesSelected(null); // All actions disabled 
    }


    public void show()
    {
        iPlateSepsTable.Activate(false);

        // Showing the tab reloads the job from the context with activation and no plate
        // preselected.
        Reconfigure(true, null);
    }


    public void hide()
    {
        iPlateSepsTable.DeActivate();
    }


    private void Reconfigure(boolean pActivate, Hashtable pProps)
    {
        // Only the context-slaved instance follows the context job. An instance built with false
        // gets its job through SetJobAndSelect from its owner.
        if (iJobFromContext)
        {
            try
            {
                // Get the job fxp currently shown
                PL_TJobElement lJob = (PL_TJobElement)iContext.GetJob();
                J_TJobWrapper lJobWrapper = lJob != null ? lJob.GetWrapper() : null;

                String lSelectPlateId = null;
                String lSelectPlateGrpId = null;

                if (pProps != null)
                {
                    // These keys come from the "openjob.extrdata" table of a JobSelected event. A
                    // missing key leaves the preselection null.
                    lSelectPlateId = (String)pProps.get("SelectPlate");
                    lSelectPlateGrpId = (String)pProps.get("SelectPlateGroup");
                }

                // With no current job, a null JID is passed on to the table.
                SetJobAndSelect(lJobWrapper != null ? lJobWrapper.getJID() : null, pActivate, lSelectPlateId, lSelectPlateGrpId);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }


    void SetJobAndSelect(String pJID, boolean pActivate, String pSelectPlateId, String pSelectPlateGrpId)
    {
        try
        {
            iPlateSepsTable.SetJobAndSelect(pJID, pActivate, pSelectPlateId, pSelectPlateGrpId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }



    void SetGroupIdAndSelect(String pGroupId, String pId)
    {
        try
        {
            iPlateSepsTable.SetGroupIdAndSelect(pGroupId, pId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Listeners are removed before the panel is freed so the table no longer calls back into this
     * plugin. Throwable is caught so teardown never propagates. Afterwards the table reference is
     * null, so no other method may be called.
     */
    public void destroy()
    {
        try
        {
            if (iContext != null)
            {
                iContext.RemoveListener(iEvHandler);
            }

            iContext = null;
            iEvHandler = null;

            if ((iPlateSepsTable != null) && (iLSL != null))
            {
                iPlateSepsTable.getSelectionModel().removeListSelectionListener(iLSL);
            }

            iLSL = null;

            if ((iPlateSepsTable != null) && (iPlateSepsTable.getModel() != null) && (iTableModelHandler != null))
            {
                iPlateSepsTable.getModel().removeTableModelListener(iTableModelHandler);
            }

            iTableModelHandler = null;

            if (iContent != null)
            {
                BG_TFree.BGFree(iContent);
            }

            iPlateSepsTable = null;
            iContent = null;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }


    public JPanel getPanel()
    {
        return iContent;
    }


    /**
     * The empty array is created once and the same instance is returned on later calls.
     */
    public Object[] getToolbarItems()
    {
        // Nothing
        if (iToolbarItems == null)
        {
            iToolbarItems = new Object[0];
        }

        return iToolbarItems;
    }


    /**
     * Only the column and viewer actions are exposed to the frame menus. The go-to and DFS actions
     * are reachable only through the popup.
     */
    public Action GetActionForMenuItem(String pCmd)
    {
        return "columns".equals(pCmd) ? iAcColumns
                : "viewer".equals(pCmd) ? iAcViewer
                : null;
    }


    public boolean ShowMonitor()
    {
        return true;
    }


    // User settings ---
    public Object GetUserPreferences()
    {
        Hashtable lResult = new Hashtable(2);
        Object lTablePrefs = iPlateSepsTable.GetUserPreferences();

        if (lTablePrefs != null)
        {
            lResult.put(sTablePrefs, lTablePrefs);
        }

        // Null rather than an empty table is returned when the table has no preferences to save.
        return lResult.isEmpty() ? null : lResult;
    }


    public void SetUserPreferences(Object pPrefs)
    {
        Object lTablePrefs = null;

        // A null or non-Hashtable value still reaches the table, as null preferences.
        if ((pPrefs != null) && (pPrefs instanceof Hashtable))
        {
            lTablePrefs = ((Hashtable)pPrefs).get(sTablePrefs);
        }

        iPlateSepsTable.SetUserPreferences(lTablePrefs);
    }


    /**
    * Create actions (for menu/button) and initialize them ---
    */
    private void CreateActions()
    {
        iAcColumns = new TAction(Loc.translate("p.m.SELCOLS", Loc.translate("p.lab.flexoplates")), "columns");
        iAcViewer = new TAction(Loc.translate("p.m.VIEW"), "viewer");

        iAcDFSReport = new TAction(Loc.translate("p.m.DFSReport"), sAcDFSReport);
        iAcGoToFil = new TAction(Loc.translate("p.m.GoToFil"), sAcGoToFil);
        iAcGoToWF = new TAction(Loc.translate("p.m.GoToWF"), sAcGoToWF);
    }


    /**
    * Build & init the panel(s) shown from within this plugin
    */
    private JPanel BuildMainPanel()
    {
        iPlateSepsTable = new PL_TPlateSepsTable((byte) 2);

        iLSL = new LSL();
        iPlateSepsTable.getSelectionModel().addListSelectionListener(iLSL);

        iTableModelHandler = new TableModelHandler();
        iPlateSepsTable.getModel().addTableModelListener(iTableModelHandler);

        // Inherits the parents popups
        iPlateSepsTable.setInheritsPopupMenu(true);

        BG_TScrollPane lTableSP = new BG_TScrollPane(iPlateSepsTable);

        // Set a popup menu for the scroll pane with the same behaviour and actions
        lTableSP.getViewport().setBackground(iPlateSepsTable.getBackground());
        // The popup is also set on the viewport so a right-click below the last row opens it.
        // preShow clears the selection in that case.
        lTableSP.getViewport().setComponentPopupMenu(new TPopupMenu());

        lTableSP.setBorder(BorderFactory.createEmptyBorder());

        JPanel lResult = new JPanel(new BorderLayout());

        lResult.add(lTableSP, BorderLayout.CENTER);

        // Finalize
        return lResult;
    }



    /**
    * Disable (sensitize) actions based on which plates are selected
    */
    private void WhenPlatesSelected(PL_TPlateSepWrapper[] pPlates)
    {
        // Null and an empty array are treated alike: zero plates.
        int lNumPlates = (pPlates != null ? pPlates.length : 0);
        boolean lEnable = true;

        boolean lAcDFSReportEnable = false;
        boolean lAcGoToFilEnable = false;
        boolean lAcGoToWFEnable = false;

        // If none, disable all for viewing
        if (lNumPlates <= 0)
        {
            lEnable = false;
        }

        // With one plate selected enable the other options, based on which info exists        
        else if (lNumPlates == 1)
        {

            // Selecting exactly one plate also selects its task in the monitor panel, but only
            // when this panel is hosted in a PL_TFrame.
            JFrame lJFrame = (JFrame)BGUtilities.FrameForComponent(iContent);

            if (lJFrame != null && lJFrame instanceof PL_TFrame)
            {
                PL_TFrame lPilotView = (PL_TFrame)lJFrame;

                lPilotView.SelectTaskInMonitorPanelViaId
                (((PL_TPlateSepWrapper)pPlates[0]).getId());
            }

            // The DFS report needs a flexo id. The go-to actions need only a single selection.
            // With several plates selected, only the viewer stays enabled.
            lAcDFSReportEnable = (((PL_TPlateSepWrapper)pPlates[0]).getFlexoId() != null);

            lAcGoToFilEnable = true;
            lAcGoToWFEnable = true;
        }

        iAcViewer.setEnabled(lEnable);
        iAcDFSReport.setEnabled(lAcDFSReportEnable);
        iAcGoToFil.setEnabled(lAcGoToFilEnable);
        iAcGoToWF.setEnabled(lAcGoToWFEnable);
    }



    /**
    * Update status bar
    */
    private void updateStatus()
    {
        // With no selection the status shows the total, singular for exactly one row. Otherwise it
        // shows selected out of total.
        if (iPlateSepsTable.getSelectedRowCount() == 0)
        {
            if (iPlateSepsTable.getModel().getRowCount() == 1)
                setStatus(Loc.translate("pilot2.status.oneplate"));
            else
                setStatus(Loc.translate("pilot2.status.multipleplates", iPlateSepsTable.getModel().getRowCount()));
        }
        else
        {
            setStatus(Loc.translate("pilot2.status.selectedplates",
                                    iPlateSepsTable.getSelectedRowCount(),
                                    iPlateSepsTable.getModel().getRowCount()));
        }
    }

    // Inner classes ---------------------------------------------------------------------
    private class TAction extends AbstractAction
    {
        TAction(String pName, String pCommand)
        {
            this(pName, pCommand, null);
        }


        TAction(String pName, String pCommand, BG_TImageIcon lIcon)
        {
            super(pName);

            putValue(Action.ACTION_COMMAND_KEY, pCommand);

            if (lIcon != null)
            {
                putValue(Action.SMALL_ICON, lIcon);
            }
        }


        public void actionPerformed(ActionEvent pEvent)
        {
            JFrame lFrame = (JFrame)BGUtilities.FrameForComponent((Component)pEvent.getSource());
            // The busy state is switched off in the finally block, so any failure in an action
            // still clears it.
            BGUtilities.setGlobalBusyOn(lFrame.getContentPane());

            String lAC = pEvent.getActionCommand();

            try
            {
                // Handle the action
                // Show the column selection dialog
                if (lAC.equals("columns"))
                {
                    iPlateSepsTable.ShowColumnSelectionDialog();
                }
                else if (lAC.equals("viewer"))
                {
                    iPlateSepsTable.ViewSelectedPlates();
                }
                else if (lAC.equals(sAcGoToWF))
                {
                    iPlateSepsTable.GoToWFForSelectedPlate();
                }
                else if (lAC.equals(sAcDFSReport))
                {
                    // Open the DFS report page of the first selected plate,
                    // located on the host of its JMF controller
                    System.out.println("DFS Report......");

                    PL_TPlateSepWrapper[] lSelection = iPlateSepsTable.getSelectedPlates();

                    if (lSelection != null && lSelection.length > 0)
                    {
                        String lFlexoURL = lSelection[0].getFlexoId();
                        String lBaseURL = lSelection[0].getJMFContr();

                        if (lFlexoURL != null && lBaseURL != null)
                        {
                            // The file name is the part of the flexo id before the first '@'. An
                            // '@' at position 0, or none at all, keeps the whole id.
                            int lATPos = lFlexoURL.indexOf('@');
                            String lFile = lATPos > 0 ? lFlexoURL.substring(0, lATPos) : lFlexoURL;

                            java.net.URI lNet = new java.net.URI(lBaseURL);
                            String lJMFContrStr = lNet.toString();
                            int lBasePathPos = lJMFContrStr.lastIndexOf(lNet.getPath());
                            lBaseURL = lBasePathPos > 0 ? lJMFContrStr.substring(0, lBasePathPos) : lJMFContrStr;

                            BGUtilities.OpenURL(lBaseURL + "/DFS/" + lFile + ".htm");
                        }
                    }
                }
                else if (lAC.equals(sAcGoToFil))
                {
                    PL_TPlateSepWrapper[] lSelection = (PL_TPlateSepWrapper[])iPlateSepsTable.getSelectedPlates();

                    // Jumping to a file requires exactly one selected plate. Otherwise the action
                    // does nothing.
                    if (lSelection != null && lSelection.length == 1)
                    {
                        try
                        {
                            TM_IEventConsumer lTMH = iContext.GetTaskMonitorEventConsumer();
                            BG_TURL lBGURL = (lSelection[0]).getFileUrl();
                            System.out.println("attempt to jump to " + lBGURL.toString2());
                            lTMH.GoToFile(lBGURL);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
            finally
            {
                BGUtilities.setGlobalBusyOff(lFrame.getContentPane());
            }
        }
    }  // Internal class, end of TAction ---------------------------------------------------------------------------------


    private class TPopupMenu extends BG_TPopupMenu
    {
        TPopupMenu()
        {
            super();

            setAutoSelect(true);
        }


        protected void preShow(Component pInvoker, int pX, int pY)
        {
            // A popup opened from the viewport clears the selection. createPopup then finds no
            // rows and the menu stays empty.
            if (pInvoker != iPlateSepsTable)
            {
                iPlateSepsTable.clearSelection();
            }

            // Items are rebuilt on every show, so each menu reflects the current selection and the
            // DFS setting.
            removeAll();

            createPopup(this, iPlateSepsTable.rowAtPoint(new Point(pX, pY)));
        }


        private JPopupMenu createPopup(JPopupMenu pTarget, int pRow)
        {
            // Create a new popupmenu if needed
            if (pTarget == null)
            {
                pTarget = new JPopupMenu();
            }

            int[] lSelectedRows = iPlateSepsTable.getSelectedRows();

            // Return immediate if no rows actually selected
            if (lSelectedRows.length == 0)
            {
                return pTarget;
            }

            // Add the popup items to the menu
            BGUtilities.setGlobalBusyOn(iPlateSepsTable);

            // Items are added only for a single selected row, so a multiple selection yields an
            // empty menu. Icons are removed so the entries show as text only.
            if (lSelectedRows.length == 1)
            {
                JMenuItem lGoToFil = (JMenuItem)pTarget.add(iAcGoToFil);
                lGoToFil.setIcon(null);

                JMenuItem lGoToWF = (JMenuItem)pTarget.add(iAcGoToWF);
                lGoToWF.setIcon(null);

                pTarget.addSeparator();

                JMenuItem lPreview = (JMenuItem)pTarget.add(iAcViewer);
                lPreview.setIcon(null);
                if (iAcDFSReportSupported)
                {
                    pTarget.addSeparator();

                    JMenuItem lDFSReport = (JMenuItem)pTarget.add(iAcDFSReport);
                    lDFSReport.setIcon(null);
                }
            }

            BGUtilities.setGlobalBusyOff(iPlateSepsTable);

            // Finished, return popupmenu
            return pTarget;
        }
    }  // Internal class, end of TPopupMenu ---------------------------------------------------------------------------------


    private class TableModelHandler implements TableModelListener
    {
        TableModelHandler()
        {
        }


        public void tableChanged(TableModelEvent pEvent)
        {
            updateStatus();
        }
    }  // Internal class, end of TableModelHandler ---------------------------------------------------------------------------------



    private class LSL implements ListSelectionListener
    {
        LSL()
        {
        }


        public void valueChanged(ListSelectionEvent pEvent)
        {
            // Action states are recomputed only once the selection stops adjusting. The status bar
            // is updated on every event.
            if (!pEvent.getValueIsAdjusting())
            {
                WhenPlatesSelected(iPlateSepsTable.getSelectedPlates());
            }

            updateStatus();
        }
    }  // Internal class, end of LSL ---------------------------------------------------------------------------------



    /**
    * TEvHandler listens to events on the context
    */
    private class TEvHandler extends PL_IHandler
    {
        public TEvHandler(Hashtable pScope)
        {
            super(pScope);
        }


        public void HandleCEEvent(Hashtable pContext)
        {
            // Ignore events when not "slaved" to the job in the iContext
            if (!iJobFromContext)
                return;

            String lOp = (String)pContext.get("Operation");

            if ("JobSelected".equals(lOp))
            {

                Hashtable lRDP = null;
                Object lSelectPlates = pContext.get("openjob.extrdata");

                if (lSelectPlates != null && lSelectPlates instanceof Hashtable)
                {
                    lRDP = (Hashtable)lSelectPlates;
                }

                // A job change from the context reloads the table without activating it, unlike
                // show().
                Reconfigure(false, lRDP);
            }
        }


        public void HandleEBEvent(Hashtable pMsg)
        {
            Object lSelectPlates = pMsg.get("Type");

            // Only bus messages tagged with this plugin's Type are forwarded to the table.
            if ("PlPlugIn".equals(lSelectPlates))
            {
                iPlateSepsTable.HandlePLEvent(pMsg);
            }
        }
    }  // Internal class, end of TEvHandler ---------------------------------------------------------------------------------
}
