package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_IIF;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TOpenWithMenu;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TLabel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.wf.editor2.WFE_TDefaultParamPanelFactory;
import com.dorviza.wf.editor2.WFE_TWorkflowHandler;
import com.dorviza.wf.editor2.model.WFE_IContextAction;
import com.dorviza.wf.editor2.model.WFE_TOperation;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.editor2.param.WFE_TAbstractParamPanel;
import com.dorviza.wf.editor2.param.WFE_TParamDialog;
import com.dorviza.wf.ui.plugin.param.WFE_TBSAbstractParamPanel;
import com.dorviza.wf.ui.plugin.param.WFE_TSmartTicketParamPanel;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Workflow handler that adds task context actions (change ticket, hold, release, cancel, priority,
 * outputs) and feeds proxies to BS parameter panels.
 */
public class TGFS_TSWFTHandler extends WFE_TWorkflowHandler implements BG_IFreeable, TGFS_IWorkflowParameterCreator
{
    private final PL_TProxyProvider iProxyProvider;

    /**
     * Parameter panel for picking a ticket for a task. iDummyNode holds the ticket spec and
     * context while a smart ticket name is edited.
     */
    private class ChangeTicketPanel extends WFE_TAbstractParamPanel
    {
        private SN_TLabel iTicketName;
        private BG_TListTable<TGFS_ITicketProxy> iTicketTable;
        private TGFS_TBSTaskNode iDummyNode;

        private class SmartTicetNameAction extends AbstractAction
        {
            public void actionPerformed(final ActionEvent e)
            {
                Window pw = SwingUtilities.getWindowAncestor(ChangeTicketPanel.this);
                WFE_TParamDialog dialog = new WFE_TParamDialog(pw);

                // remember the current context so it can be restored when the dialog is not confirmed
                int oldContext = iDummyNode.getTicketSpecContext();
                // The context is set before the factory call, so the panel is created for a node
                // already in context 2.
                iDummyNode.setTicketSpecContext(2);
                WFE_TSmartTicketParamPanel panel = (WFE_TSmartTicketParamPanel) new ParameterPanelFactory()
                        .createParamPanel(iDummyNode);

                if (dialog != null && panel != null)
                {
                    dialog.setTitle(Loc.translate("bswfedit.ct.smart.tit"));
                    panel.setWFNode(iDummyNode);
                    dialog.setWFNodeParamPanel(panel);
                    dialog.setLocationRelativeTo(null);
                    int result = dialog.showModal();
                    try
                    {
                        // A result of 0 means the dialog was confirmed. Only then does the chosen
                        // ticket replace the table selection.
                        if (result == 0)
                        {
                            // The table selection is cleared so the smart ticket name, not a
                            // listed ticket, is what the OK action applies.
                            iTicketTable.clearSelection();
                            iTicketName.SetModel(TGFS_TSWFTHandler.this.getSmartNameModel());
                            iTicketName.setText(TGFS_TTicket.ShortTicketName(iDummyNode.getTicketSpec()));
                            // The icon depends on the ticket name: when no job folder can be
                            // derived from it, the global icon is used, otherwise the job icon.
                            BG_TImageIcon icon = TGFS_TTicket.JobFolderFromTicketName(iDummyNode.getTicketSpec()) == null
                                    ? BG_TImageIcon.LoadImageFor("show_tickets_global")
                                    : BG_TImageIcon.LoadImageFor("show_tickets_job");
                            iTicketName.setIcon(icon);
                            // OK is enabled here because a valid smart ticket now exists even with
                            // nothing selected in the table.
                            getOKAction().setEnabled(true);
                            iDummyNode.setTicketSpecContext(2);
                        }
                        else
                        {
                            iDummyNode.setTicketSpecContext(oldContext);
                        }
                    }
                    catch (Exception x)
                    {
                        x.printStackTrace();
                    }
                    finally
                    {
                        // The dialog is disposed whether or not the result handling throws.
                        dialog.dispose();
                    }
                }
            }
        }
    }

    private class ChangeTicketAction extends WFE_IContextAction
    {
        public ChangeTicketAction()
        {
            putValue(NAME, Loc.translate("bswfedit.tsk.ctx.changeticket") + "...");
            putValue(ACTION_COMMAND_KEY, "SWFTHandler/ChangeTicket");
        }

        public void actionPerformed(final ActionEvent e)
        {
            Window pw = SwingUtilities.getWindowAncestor(getView());
            WFE_TParamDialog dialog = new WFE_TParamDialog(pw);

            if (dialog != null)
            {
                ChangeTicketPanel panel = new ChangeTicketPanel();
                panel.setPrivileges(getPrivileges());

                Collection wndv = getSelectedWFNodes();

                dialog.setTitle(Loc.translate("bswfedit.tsk.ctx.changeticket"));
                dialog.setWFNodeParamPanel(panel);
                dialog.addActionButton(panel.iSmartTicNameBtn);
                dialog.addActionButton(panel.iSmartTicNameLbl);
                // Only the first selected node is edited. This relies on at least one node being
                // selected, and isMultipleSelectionSupported returns false so the action targets a
                // single node.
                panel.setWFNode((WFE_TWFNode) wndv.iterator().next());
                dialog.setLocationRelativeTo(null);
                dialog.setModal(true);
                dialog.setVisible(true);

                // setVisible blocks while the modal dialog is open, so disposal happens only after
                // the user closes it.
                dialog.dispose();
            }
        }

        public void itemStateChanged(final ItemEvent e)
        {
        }

        public boolean isMultipleSelectionSupported()
        {
            return false;
        }
    }

    private class HoldTaskAction extends WFE_IContextAction
    {
        public HoldTaskAction()
        {
            putValue(NAME, Loc.translate("tgf.bswfedit.action.hold"));
            putValue(ACTION_COMMAND_KEY, "SWFTHandler/HoldTask");
        }

        @Override
        public void actionPerformed(final ActionEvent actionEvent)
        {
            // The try wraps the whole loop, so the first exception, including a failed cast of a
            // selected object, stops the remaining tasks.
            try
            {
                Set<TGFS_TSWFTOperation> os = (Set<TGFS_TSWFTOperation>) (Set) getSelectedObjects();
                for (TGFS_TSWFTOperation o : os)
                {
                    String id = o.getID();
                    TGFS_TTaskStatus st = getTaskStatus(id);
                    // Tasks with no known status are skipped.
                    if (st == null) continue;
                    // only tasks in state "2" can be held
                    if (! ( (String) (st.getTaskInfo()).get("State")).equals("2"))
                        continue;
                    // hold the task
                    getTMProxy().HoldTask(id);
                }
            }
            catch (Throwable x)
            {
                x.printStackTrace();
            }
        }

        public boolean isMultipleSelectionSupported()
        {
            return true;
        }

        public void itemStateChanged(final ItemEvent itemEvent)
        {
        }
    }

    private class ReleaseTaskAction extends WFE_IContextAction
    {
        public ReleaseTaskAction()
        {
            putValue(NAME, Loc.translate("tgf.bswfedit.action.release"));
            putValue(ACTION_COMMAND_KEY, "SWFTHandler/ReleaseTask");
        }

        @Override
        public void actionPerformed(final ActionEvent actionEvent)
        {
            // As with hold, any exception ends the loop for all remaining tasks.
            try
            {
                Set<TGFS_TSWFTOperation> os = (Set<TGFS_TSWFTOperation>) (Set) getSelectedObjects();
                for (TGFS_TSWFTOperation o : os)
                {
                    String id = o.getID();
                    TGFS_TTaskStatus st = getTaskStatus(id);
                    if (st == null) continue;
                    String state = (String) (st.getTaskInfo()).get("State");
                    // only tasks in state "0" or "1" can be released
                    if (! (state.equals("0") || state.equals("1")))
                        continue;
                    // release the task
                    getTMProxy().ReleaseTask(id);
                }
            }
            catch (Throwable x)
            {
                x.printStackTrace();
            }
        }

        public boolean isMultipleSelectionSupported()
        {
            return true;
        }

        public void itemStateChanged(final ItemEvent itemEvent)
        {
        }
    }

    private class CancelTaskAction extends WFE_IContextAction
    {
        public CancelTaskAction()
        {
            putValue(NAME, Loc.translate("tgf.bswfedit.action.cancel"));
            putValue(ACTION_COMMAND_KEY, "SWFTHandler/CancelTask");
        }

        @Override
        public void actionPerformed(final ActionEvent actionEvent)
        {
            // As with hold, any exception ends the loop for all remaining tasks.
            try
            {
                Set<TGFS_TSWFTOperation> os = (Set<TGFS_TSWFTOperation>) (Set) getSelectedObjects();
                for (TGFS_TSWFTOperation o : os)
                {
                    String id = o.getID();
                    TGFS_TTaskStatus st = getTaskStatus(id);
                    if (st == null) continue;
                    // tasks in state "6" are skipped
                    if ( ( (String) (st.getTaskInfo()).get("State")).equals("6"))
                        continue;
                    // cancel the task
                    getTMProxy().CancelTask(id);
                }
            }
            catch (Throwable x)
            {
                x.printStackTrace();
            }
        }

        public boolean isMultipleSelectionSupported()
        {
            return true;
        }

        public void itemStateChanged(ItemEvent e)
        {
        }
    }

    /**
     * Priority submenu whose items reflect, and set, the priority of the selected operations each
     * time it opens.
     */
    private class PriorityMenu extends JMenu
    {
        private JCheckBoxMenuItem mImmediatePriority;
        private JCheckBoxMenuItem mLowPriority;
        private JCheckBoxMenuItem mMediumPriority;
        private JCheckBoxMenuItem mHighPriority;
        private Boolean mHasPriorityAccessRights;

        public PriorityMenu()
        {
            super(Loc.translate("tgf.bswfedit.priority"));

            mImmediatePriority = new JCheckBoxMenuItem(Loc.translate("tgf.bswfedit.priority.immediate"));
            mImmediatePriority.addActionListener(mActionHandler);
            mHighPriority = new JCheckBoxMenuItem(Loc.translate("tgf.bswfedit.priority.high"));
            mHighPriority.addActionListener(mActionHandler);
            mMediumPriority = new JCheckBoxMenuItem(Loc.translate("tgf.bswfedit.priority.medium"));
            mMediumPriority.addActionListener(mActionHandler);
            mLowPriority = new JCheckBoxMenuItem(Loc.translate("tgf.bswfedit.priority.low"));
            mLowPriority.addActionListener(mActionHandler);

            addMenuListener(new MenuHandler());
        }

        /**
         * This field initializer runs before the constructor body, so mActionHandler is already
         * non-null when the check box items register it above.
         */
        ActionHandler mActionHandler = new ActionHandler();

        private void update()
        {
            // The menu is emptied and rebuilt every time it opens, reusing the same four items, so
            // visibility always follows the current selection and rights.
            removeAll();

            boolean immediate_checked = false;
            boolean medium_checked = false;
            boolean low_checked = false;
            boolean high_checked = false;
            boolean enabled = false;

            // current selection
            Set selection = TGFS_TSWFTHandler.this.getSelectedObjects();
            Collection operations = getOperations();

            for (Iterator iter = selection.iterator(); iter.hasNext();)
            {
                Object object = iter.next();
                if (operations.contains(object))
                {
                    TGFS_TSWFTOperation operation = (TGFS_TSWFTOperation) object;
                    TGFS_TTaskStatus status = getTaskStatus(operation.getID());


                    if (status != null)
                    {
                        Byte priority = (Byte)status.getTaskInfo().get("Priority");

                        // Thresholds are tested from highest to lowest, so each task checks
                        // exactly one item. With several tasks selected, several items can be
                        // checked at once.
                        if (priority.compareTo(TM_IIF.sTPImmediate) >= 0)
                            immediate_checked = true;
                        else if (priority.compareTo(TM_IIF.sTPHigh) >= 0)
                            high_checked = true;
                        else if (priority.compareTo(TM_IIF.sTPNormal) >= 0)
                            medium_checked = true;
                        else
                            low_checked = true;
                        // Items become enabled only if at least one selected operation has a known
                        // status. With no such task, all four stay disabled.
                        enabled = true;
                    } // if
                } // if
            } // for
            mImmediatePriority.setSelected(immediate_checked);
            mHighPriority.setSelected(high_checked);
            mMediumPriority.setSelected(medium_checked);
            mLowPriority.setSelected(low_checked);

            mImmediatePriority.setEnabled(enabled);
            mHighPriority.setEnabled(enabled);
            mMediumPriority.setEnabled(enabled);
            mLowPriority.setEnabled(enabled);

            // The high item is added only with priority rights, but its checked and enabled state
            // is still computed for every selected task.
            if (hasPriorityAccessRights())
                add(mHighPriority);
            add(mMediumPriority);
            add(mLowPriority);
            // Immediate is offered only with priority rights and exactly one selected object. The
            // size counts every selected object, not just operations.
            if (hasPriorityAccessRights() && (selection.size() == 1))
            {
                addSeparator();
                add(mImmediatePriority);
            }
        } // update

        /**
         * Checks the user privilege for setting high and immediate priorities.
         * 
         * @return TRUE if the logon user is allowed to set high and immediate priorities.
         */
        private boolean hasPriorityAccessRights()
        {
            // The permission is looked up once per menu instance and cached. Later changes to the
            // user's rights are not seen by this menu.
            if (mHasPriorityAccessRights == null)
            {
                if (BG_TPerm.UAR("tgf.priority.high"))
                    mHasPriorityAccessRights = Boolean.TRUE;
                else
                    mHasPriorityAccessRights = Boolean.FALSE;
            } // if
            return mHasPriorityAccessRights;
        } // hasPriorityAccessRights

        private class MenuHandler implements MenuListener
        {
            public void menuCanceled(MenuEvent e)
            {
            }

            public void menuDeselected(MenuEvent e)
            {
            }

            public void menuSelected(MenuEvent e)
            {
                update();
            } // menuSelected
        } // MenuHandler

        private class ActionHandler implements ActionListener
        {
            public void actionPerformed(ActionEvent e)
            {
                Byte new_priority;

                // Any source other than the first three items falls through to low priority.
                if (e.getSource().equals(mImmediatePriority))
                    new_priority = TM_IIF.sTPImmediate;
                else if (e.getSource().equals(mHighPriority))
                    new_priority = TM_IIF.sTPHigh;
                else if (e.getSource().equals(mMediumPriority))
                    new_priority = TM_IIF.sTPNormal;
                else
                    new_priority = TM_IIF.sTPLow;

                // current selection
                Set selection = TGFS_TSWFTHandler.this.getSelectedObjects();
                Collection operations = getOperations();

                for (Iterator iter = selection.iterator(); iter.hasNext();)
                {
                    Object object = iter.next();
                    // Selected objects that are not operations of this workflow are ignored.
                    if (operations.contains(object))
                    {
                        TGFS_TSWFTOperation operation = (TGFS_TSWFTOperation) object;
                        TGFS_TTaskStatus status = getTaskStatus(operation.getID());

                        if (status != null)
                        {
                            // SetPriority is sent only when the priority actually changes. A
                            // failure is printed and the loop continues with the next task.
                            if (!((Byte)status.getTaskInfo().get("Priority")).equals(new_priority))
                            {
                                try
                                {
                                    getTMProxy().SetPriority(operation.getID(), new_priority);
                                } // try
                                catch (Exception x)
                                {
                                    x.printStackTrace();
                                } // catch
                                catch (Throwable x)
                                {
                                    x.printStackTrace();
                                } // catch
                            } // if
                        } // if
                    } // if
                } // for
            } // actionPerformed
        } // ActionHandler
    }

    private class ReleaseTodoHandler implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            String userName = UserInfo.Who().toString2();

            Hashtable choice = (Hashtable)((JMenuItem)e.getSource()).getClientProperty("choice");

            // current selection
            Set selection = getSelectedObjects();

            for (Iterator iter = selection.iterator(); iter.hasNext();)
            {
                Object object = iter.next();

                // Unlike the priority handler, this casts every selected object without checking
                // it against getOperations.
                TGFS_TSWFTOperation operation = (TGFS_TSWFTOperation) object;
                TD_TTodoWrapper todo = (TD_TTodoWrapper)getTodos().get(operation.getID());

                if (todo != null)
                {

                    todo.setState((short) (todo.getOutputs().indexOf(choice) + 4));

                    try
                    {
                        getTDProxy().UpdateTodo(todo, userName);
                    } // try
                    catch (Throwable x)
                    {
                        x.printStackTrace();
                    } // catch
                } // if
            } // for
        } // actionPerformed
    }

    private class ChangeOutputsAction extends WFE_IContextAction
    {
        public ChangeOutputsAction()
        {
            putValue(NAME, Loc.translate("tgf.bswfedit.tsk.ctx.co"));
            putValue(ACTION_COMMAND_KEY, "SWFTHandler/ChangeOutputs");
        }

        public void actionPerformed(ActionEvent e)
        {
            Window pw = SwingUtilities.getWindowAncestor(getView());

            Collection wndv = getSelectedWFNodes();
            ChangeOutputsPanel panel = new ChangeOutputsPanel();

            // All selected nodes are passed, since this action supports multiple selection.
            WFE_TWFNode[] nodes = (WFE_TWFNode[]) wndv.toArray(new WFE_TWFNode[wndv.size()]);
            panel.setWFNodes(nodes);
            WFE_TParamDialog dialog = new WFE_TParamDialog(pw);
            dialog.setModal(true);
            dialog.setWFNodeParamPanel(panel);
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
        }

        public void itemStateChanged(ItemEvent e)
        {
        }

        public boolean isMultipleSelectionSupported()
        {
            return true;
        }
    }

    private class OpenFileAction extends AbstractAction
    {
        public OpenFileAction()
        {
            putValue(NAME, Loc.translate("tgf.bswfedit.feedback.ctx.openfile"));
        }

        public void actionPerformed(final ActionEvent actionEvent)
        {
            Set<TGFS_TSWFTOutput> oos = (Set<TGFS_TSWFTOutput>) (Set) getSelectedOutputs();
            for (TGFS_TSWFTOutput oo : oos)
            {
                String url = oo.getURL();
                try
                {
                    // Each output is opened on its own. A bad URL or failed open is printed and
                    // the loop moves on to the next output.
                    BGUtilities.OpenURL(BG_TURL.FromString2(url), iProxyProvider.GetFileServerProxy());
                }
                catch (Throwable x)
                {
                    x.printStackTrace();
                }
            }
        }
    }

    /**
     * An operation carries the task ID that getTaskStatus and the task manager proxy calls use to
     * address the task.
     */
    public class TGFS_TSWFTOperation extends WFE_TOperation
    {
        private String mID;

        public TGFS_TSWFTOperation(String id)
        {
            mID = id;
        }

        public String getID()
        {
            return mID;
        }
    }

    /**
     * Supplies the selected outputs as URLs to the open-with menu.
     */
    private class FileSelector implements BG_TOpenWithMenu.BG_IFileSelector
    {
        public BG_TURL[] GetFiles()
        {
            ArrayList files = new ArrayList();

            Set<TGFS_TSWFTOutput> oos = (Set<TGFS_TSWFTOutput>) (Set) getSelectedOutputs();
            for (TGFS_TSWFTOutput oo : oos)
            {
                String url = oo.getURL();
                try
                {
                    // A URL that fails to convert is left out, so the returned array can be
                    // shorter than the selection.
                    files.add(BG_TURL.FromString2(url));
                }
                catch (Throwable x)
                {
                    x.printStackTrace();
                }
            }

            // Returns an empty array when nothing is selected or every conversion fails.
            return (BG_TURL[]) files.toArray(new BG_TURL[files.size()]);
        }
    }

    private class ParameterPanelFactory extends WFE_TDefaultParamPanelFactory
    {
        public WFE_TAbstractParamPanel createParamPanel(WFE_TWFNode aNode)
        {
            WFE_TAbstractParamPanel panel = super.createParamPanel(aNode);

            // Only BS parameter panels receive the proxy provider, the SWFT model and this handler
            // as parameter creator. Other panels are returned as the base factory built them.
            if (panel instanceof WFE_TBSAbstractParamPanel)
            {
                WFE_TBSAbstractParamPanel bsapp = (WFE_TBSAbstractParamPanel) panel;

                bsapp.setProxyProvider(iProxyProvider);
                bsapp.setSWFTModel(iSWFTModel);
                bsapp.setWorkflowParameterCreator(TGFS_TSWFTHandler.this);
            }

            return panel;
        }
    }
}
