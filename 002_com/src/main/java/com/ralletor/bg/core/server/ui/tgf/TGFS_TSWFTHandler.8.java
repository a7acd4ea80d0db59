package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ticket.AT_TTicketUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.wf.editor2.WFE_IWFNodeFactory;
import com.dorviza.wf.editor2.WFE_TDefaultParamPanelFactory;
import com.dorviza.wf.editor2.WFE_TSceneUtils;
import com.dorviza.wf.editor2.WFE_TWorkflowHandler;
import com.dorviza.wf.editor2.model.WFE_TOutputChannel;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.editor2.param.WFE_TAbstractParamPanel;
import com.dorviza.wf.editor2.widget.WFE_TGridWidget;
import com.dorviza.wf.ui.WFE_TApplication;
import com.dorviza.wf.ui.WFE_TApplicationHandler;
import com.dorviza.wf.ui.plugin.param.WFE_TBSAbstractParamPanel;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import org.jdom.Document;
import org.jdom.input.DOMBuilder;
import org.jdom.output.XMLOutputter;

public class TGFS_TSWFTHandler extends WFE_TWorkflowHandler implements BG_IFreeable, TGFS_IWorkflowParameterCreator
   {
   // ***************************************************************************
   //
   //   Class members
   //
   // ***************************************************************************

   private TGFS_TMain iMain;
   private final PL_TProxyProvider iProxyProvider;
   private TGF_TAbstractOptionsModel iSWFTModel;
   private OpenFileAction iOpenFileAction = new OpenFileAction();
   private JPopupMenu iFeedbackPopupMenu;
   private WFE_TWFNode iImplicitEndError;
   private boolean iChainConverted = false;

   /**
    * Carries the ID of the task that was relaunched.
    */
   public static class TaskRelaunchedEvent extends EventObject
      {
      private String mTaskID;

      public TaskRelaunchedEvent(Object pSource, String pTaskID)
         {
         super(pSource);
         mTaskID = pTaskID;
         }

      public String getTaskID()
         {
         return mTaskID;
         }
      }

   /**
    * Lets a listener mark an edit request as handled through consume().
    */
   public static class EditWFNodeEvent extends EventObject
      {
      private static final long serialVersionUID = 1L;

      private WFE_TWFNode mNode;
      private boolean mConsumed = false;

      public EditWFNodeEvent(Object pSource, WFE_TWFNode pNode)
         {
         super(pSource);
         mNode = pNode;
         }

      public WFE_TWFNode getWFNode()
         {
         return mNode;
         }

      public boolean isConsumed()
         {
         return mConsumed;
         }

      public void consume()
         {
         mConsumed = true;
         }
      }

   // ***************************************************************************
   //
   //   Class workflow edit handlers
   //
   // ***************************************************************************

   private class CachedTicketLoader implements AT_TTicketUtilities.TicketLoader
      {
      private SoftReference<Map<String, AT_TTicket>> mLoadedTickets;
      private SoftReference<Map<String, AT_TTicket>> mLoadedTaskTickets;

      public AT_TTicket loadTicket(String pTaskID)
         {
         //The cache itself is held by a SoftReference and
         //can be cleared by the GC at any time.
         Map<String, AT_TTicket> tickets = (mLoadedTickets == null) ? null : mLoadedTickets.get();
         if (tickets == null)
            {
            tickets = new HashMap<String, AT_TTicket>();
            mLoadedTickets = new SoftReference<Map<String, AT_TTicket>>(tickets);
            }

         // A failed load prints the error and returns null without caching. A null ticket is never
         // returned from the cache, so the next call loads again.
         AT_TTicket ticket = tickets.get(pTaskID);
         if (ticket == null)
            {
            try
               {
               ticket = TGFS_TBSTaskNode.loadTicket(pTaskID, iMain.GetCurrJobFolderJID());
               tickets.put(pTaskID, ticket);
               }
            catch (Throwable t)
               {
               t.printStackTrace();
               }
            }
         return ticket;
         }

      public AT_TTicket loadTaskTicket(String[] pTaskFullPath)
         {
         if (pTaskFullPath.length > 0) // non-empty task path, the first entry is used as the task ID
            {
            try
               {
               //The cache itself is held by a SoftReference and
               //can be cleared by the GC at any time.
               Map<String, AT_TTicket> tickets = (mLoadedTaskTickets == null) ? null : mLoadedTaskTickets.get();
               if (tickets == null)
                  {
                  tickets = new HashMap<String, AT_TTicket>();
                  mLoadedTaskTickets = new SoftReference<Map<String, AT_TTicket>>(tickets);
                  }

               String lTaskID = pTaskFullPath[0];
               AT_TTicket ticket = tickets.get(lTaskID);
               if (ticket == null)
                  {
                  ticket = getTMProxy().GetTaskTicket(lTaskID);
                  tickets.put(lTaskID, ticket);
                  }
               }
            catch (Throwable t)
               {
               t.printStackTrace();
               }
            }
         return null;
         }
      }

   private class WorkflowParametersReader implements AT_TTicketUtilities.Reader
      {
      private TGFS_TSWFTParametersModel mModel;
      private ArrayList<TGFS_TSWFTParameter> mEditedParameters;
      private Hashtable<String, Object> mPublicParameters;

      public WorkflowParametersReader(
         TGFS_TSWFTParametersModel pModel,
         ArrayList<TGFS_TSWFTParameter> pEditedParameters,
         Hashtable<String, Object> pPublicParameters)
         {
         mModel = pModel;
         mEditedParameters = pEditedParameters;
         mPublicParameters = pPublicParameters;
         }

      public void read(AT_TTicketUtilities.WorkflowInfo pInfo)
         {
         // Every workflow carrying "WorkFlowParameters" adds its entries to the model. An absent
         // "WorkFlowParametersFromXML" flag counts as false.
         Hashtable lWorkflowParameters = (Hashtable)pInfo.getTicket().Parameters().get("WorkFlowParameters");
         if (lWorkflowParameters != null)
            {
            Boolean bParamsFromXml = (Boolean)pInfo.getTicket().Parameters().get("WorkFlowParametersFromXML");
            for (Map.Entry<String, String> e : (Set<Map.Entry<String, String>>)lWorkflowParameters.entrySet())
               {
               // The edit value is filled in only inside a referenced workflow or its descendants.
               String editValue = (pInfo.isReference() || pInfo.isDescendantOfReference()) ? e.getValue() : null;
               TGFS_TSWFTParameter param = new TGFS_TSWFTParameter(
                  pInfo.getIDPath(),
                  pInfo.getNamePath(),
                  e.getKey(),
                  e.getValue(),
                  editValue,
                  (bParamsFromXml != null) ? bParamsFromXml.booleanValue() : false);
               mModel.addParameter(param);
               }
            }

         // Edited and public parameters are collected only at the reference itself, not at its
         // descendants.
         if (pInfo.isReference())
            {
            //collect edited parameters
            for (Map pEditedParam : (Collection<Map>)(Collection)pInfo.getEditedParameters())
               {
               String editID = ((String)pEditedParam.get("workflowpath"));
               String editName = (String)pEditedParam.get("workflowname");
               String paramName = (String)pEditedParam.get("name");
               String paramValue = (String)pEditedParam.get("value");

               TGFS_TSWFTParameter param = new TGFS_TSWFTParameter(editID, editName, paramName, paramValue, paramValue);
               mEditedParameters.add(param);
               }
            //find the public parameters that play a role in the launched workflow...
            Set<String> parameterNames = (Set<String>)(Set)pInfo.getPublicParameters().keySet();
            for (String paramName : parameterNames)
               {
               if (paramName.contains("WorkFlowParameters"))
                  {
                  // Maps a public parameter key to an ID path. For example, with ID path "a/b",
                  // the key "SWFTResource[WorkFlowParameters/Foo][AT_TTicket]" becomes "a/b/Foo".
                  String taskID = pInfo.getIDPath() + "/";
                  String newName = paramName.replace("SWFTResource" + "[", "").
                                             replace("][AT_TTicket]", "");
                  newName = newName.replace("WorkFlowParameters" + "/", "");
                  taskID += newName;
                  mPublicParameters.put(taskID, pInfo.getPublicParameters().get(paramName));
                  }
               }
            }
         }
      }

   private class WorkflowParametersEditor implements AT_TTicketUtilities.Editor
      {
      private ArrayList<TGFS_TSWFTParameter> mCopiedWorkflowParameters = new ArrayList<TGFS_TSWFTParameter>();
      private ArrayList<TGFS_TSWFTParameter> mReferencedWorkflowParameters = new ArrayList<TGFS_TSWFTParameter>();

      /**
       * Referenced parameters are kept apart from copied ones. Only copied ones are applied,
       * because referenced workflows are not edited.
       */
      public WorkflowParametersEditor(TGFS_TSWFTParameter[] pParamList)
         {
         for (TGFS_TSWFTParameter param : pParamList)
            {
            if (param.isReferenced())
               {
               mReferencedWorkflowParameters.add(param);
               }
            else
               {
               mCopiedWorkflowParameters.add(param);
               }
            }
         };

      public void editCopiedWorkflow(AT_TTicketUtilities.WorkflowEdit pEdit)
         {
         boolean bTicketDirty = false;
         // Iterates over a snapshot because applied parameters are removed from the field. This
         // also means each parameter is applied to at most one workflow across all edits.
         ArrayList<TGFS_TSWFTParameter> copy = new ArrayList<TGFS_TSWFTParameter>(mCopiedWorkflowParameters);
         for (TGFS_TSWFTParameter param : copy)
            {
            if (pEdit.getIDPath().equals(param.getWorkflowPath()))
               {
               Hashtable lWorkflowParameters = (Hashtable)pEdit.getTicket().Parameters().get("WorkFlowParameters");
               bTicketDirty |= processWorkflowParameter(lWorkflowParameters, param, "edit");

               mCopiedWorkflowParameters.remove(param);
               }
            }
         // The ticket is marked edited only if at least one parameter change reported a
         // modification.
         pEdit.setTicketEdited(bTicketDirty);
         }

      public void editReferencedWorkflow(AT_TTicketUtilities.WorkflowEdit pEdit)
         {
         // referenced workflows are not edited
         }

      public String domDocumentToString(org.w3c.dom.Document pDocument) throws IOException
         {
         // Converts the DOM through JDOM and writes it with the default XMLOutputter format.
         Document jdomDocument = new DOMBuilder().build(pDocument);
         XMLOutputter xmlOut = new XMLOutputter();
         StringWriter outputBuffer = new StringWriter();
         xmlOut.output(jdomDocument, outputBuffer);

         return outputBuffer.toString();
         }
      }

   private class NodeFactory implements WFE_IWFNodeFactory
      {
      public WFE_TWFNode createWFNode(String pType, org.jdom.Element pXML, org.jdom.Element pScratchPadXML, boolean pMultiDocXProxyInput)
         {
         WFE_TWFNode retval = null;

         // Multi-document proxy input yields null for start states, so no extra start node is
         // created.
         if (pMultiDocXProxyInput && "start-state".equals(pType))
            {
            // don't add additional start nodes
            retval = null;
            }
         else
            {
            try
               {
               if ("bstask".equals(pType))
                  {
                  // A "bstask" created this way has no ticket yet, so no context actions or ID
                  // base are set here.
                  retval = createBSTaskNode(null, false);
                  }
               else
                  {
                  WFE_TApplication app = WFE_TApplicationHandler.getApplication(pType);
                  if (app != null)
                     {
                     retval = createWFNode(app);
                     }
                  }
               }
            catch (Throwable t)
               {
               t.printStackTrace();
               }
            }

         return retval;
         }

      public WFE_TWFNode[] createWFNodes(Transferable pTransferable, int pDropAction, Point pLocation)
         {
         // Only a transfer of exactly one proxy is unrolled. Several proxies are left to the
         // ticket-flavor handling.
         DataFlavor swftProxyFlavor = new DataFlavor(TGFS_ITicketProxy.class, null);
         if (pTransferable.isDataFlavorSupported(swftProxyFlavor))
            {
            try
               {
               TGFS_ITicketProxy[] proxies = (TGFS_ITicketProxy[])pTransferable.getTransferData(swftProxyFlavor);
               if (proxies.length == 1)
                  {
                  String taskID = proxies[0].getID();
                  WFE_TApplication app = WFE_TApplicationHandler.getApplication(taskID);
                  Rectangle visibleRect = getView().getVisibleRect();
                  Point viewPoint = convertSceneToView(pLocation);
                  // A drop within 100 pixels of the top of the visible area unrolls a chain into
                  // one node per step. For example, with visibleRect.y = 300, a drop at view y 350
                  // unrolls and one at y 420 does not. Otherwise the drop falls through to the
                  // ticket flavor below.
                  boolean chainTransfer = (viewPoint.y < (visibleRect.y + 100));

                  // A null application means the ID is not an application type, so it is treated
                  // as a task ticket.
                  if ((app == null) && proxies[0].isChain() && chainTransfer)
                     {
                     AT_TTicket ticket = TGFS_TBSTaskNode.loadTicket(taskID, iMain.GetCurrJobFolderJID());
                     Collection<AT_TTicket> tickets = extractTicketsFromChain(ticket);
                     ArrayList<WFE_TWFNode> nodes = new ArrayList<WFE_TWFNode>(tickets.size());
                     ArrayList<Object[]> excludedNodes = new ArrayList<Object[]>(tickets.size());
                     int stepNr = 0;
                     for (AT_TTicket t : tickets)
                        {
                        TGFS_TBSTaskNode node = createBSTaskNode(t, false);
                        if (null != node)
                           {
                           nodes.add(node);

                           if (node.isSWFTExcluded())
                              {
                              // Step numbers shown in the warning are one-based and follow chain
                              // order.
                              excludedNodes.add(new Object[] {stepNr + 1, node});
                              }

                           // Steps are laid out left to right, each shifted by ten grid widths.
                           // With a grid width of 8, step 0 lands at x - 20, step 1 at x + 60 and
                           // step 2 at x + 140, all at y - 20.
                           Point nodePlace = new Point(pLocation.x - 20 + (stepNr * WFE_TGridWidget.GRID_SIZE.width
                              * 10), pLocation.y - 20);
                           if (isSnapToGridEnabled())
                              {
                              nodePlace = WFE_TSceneUtils.snapNodeToGrid(nodePlace);
                              }
                           node.setPreferredLocation(nodePlace);
                           }
                        // Counted for every ticket, so step numbers and offsets keep matching the
                        // ticket's position in the chain.
                        stepNr++;
                        }

                     // Set whenever a chain is unrolled, whether or not any step was excluded.
                     iChainConverted = true;
                     if (excludedNodes.size() > 0)
                        {
                        BG_TAlertDialog unchainDialog;
                        // The alert is owned by the window that holds the view when there is one.
                        // Being modal, it blocks the drop until dismissed.
                        Window win = SwingUtilities.getWindowAncestor(getView());
                        if (win instanceof Frame)
                           {
                           unchainDialog = new BG_TAlertDialog((Frame)win);
                           }
                        else if (win instanceof Dialog)
                           {
                           unchainDialog = new BG_TAlertDialog(win);
                           }
                        else
                           {
                           unchainDialog = new BG_TAlertDialog((Frame)null);
                           }
                        unchainDialog.setIcon(UIManager.getIcon("OptionPane.warningIcon")); //$NON-NLS-1$
                        unchainDialog.setMessage(Loc.translate("tgf.bswfedit.unchain.alertmessage"));
                        unchainDialog.setInfo(Loc.translate("tgf.bswfedit.unchain.alertinfo"));
                        unchainDialog.getYesButton().setVisible(true);
                        unchainDialog.setOptionalContent(new SWFTExcludedWarningPanel(excludedNodes));
                        unchainDialog.pack();
                        unchainDialog.setLocationRelativeTo(null);
                        unchainDialog.setModal(true);
                        unchainDialog.setVisible(true);
                        }

                     // Returning here means a chain drop never also goes through the ticket-flavor
                     // path. Only an exception while unrolling lets it fall through.
                     return nodes.toArray(new TGFS_TBSTaskNode[nodes.size()]);
                     }
                  }
               }
            catch (Throwable t)
               {
               t.printStackTrace();
               }
            }

         List<WFE_TWFNode> nodes = null;

         DataFlavor ticketFlavor = new DataFlavor(AT_TTicket.class, null);
         if (pTransferable.isDataFlavorSupported(ticketFlavor))
            {
            try
               {
               String[] ids = (String[])pTransferable.getTransferData(ticketFlavor);
               nodes = new ArrayList<WFE_TWFNode>(ids.length);
               for (String id : ids)
                  {
                  String type = null;
                  WFE_TWFNode node = null;

                  WFE_TApplication app = WFE_TApplicationHandler.getApplication(id);
                  if (app == null)
                     {
                     type = "bstask";
                     // A link drop (ACTION_LINK) creates the task node with ticket spec context 1,
                     // and any other drop action with 0.
                     node = createBSTaskNode(TGFS_TBSTaskNode.loadTicket(id, iMain.GetCurrJobFolderJID()), pDropAction
                        == DnDConstants.ACTION_LINK);
                     }
                  else
                     {
                     type = id;
                     node = createWFNode(app);
                     }

                  if (node != null)
                     {
                     nodes.add(node);
                     if (("wfconstruct-tokenmarker".equals(type) || ("wfconstruct-markedtokenselector".equals(type))))
                        {
                        // generate and assign  unused tag
                        ArrayList<WFE_TWFNode> tmNodes = getWFNodes("wfconstruct-tokenmarker");
                        ArrayList<WFE_TWFNode> mtNodes = getWFNodes("wfconstruct-markedtokenselector");
                        HashSet<String> mTags = new HashSet<String>(tmNodes.size());
                        HashSet<String> sTags = new HashSet<String>(mtNodes.size());
                        for (WFE_TWFNode tmNode : tmNodes)
                           {
                           mTags.add(tmNode.getTag());
                           }
                        for (WFE_TWFNode mtNode : mtNodes)
                           {
                           sTags.add(mtNode.getTag());
                           }
                        if ("wfconstruct-tokenmarker".equals(type))
                           {
                           // Keeps the tags used by selectors that no marker uses yet. The new
                           // marker takes the alphabetically first of them. For example, markers
                           // {A} and selectors {A, B, C} give the new marker "B".
                           sTags.removeAll(mTags); // so only available tags are left
                           if (sTags.size() > 0)
                              {
                              ArrayList<String> tagList = new ArrayList<String>(sTags);
                              Collections.sort(tagList);
                              node.setTag(tagList.get(0));
                              }
                           else
                              {
                              // No selector is waiting for a marker, so a tag unique among the
                              // existing markers is generated.
                              node.setTag(getUniqueTag(Loc.translate("wfedit.tag"), tmNodes));
                              }
                           }
                        else
                           {
                           // The mirror case: the new selector pairs with the first marker tag
                           // that no selector uses yet.
                           mTags.removeAll(sTags); // so only available tags are left
                           if (mTags.size() > 0)
                              {
                              ArrayList<String> tagList = new ArrayList<String>(mTags);
                              Collections.sort(tagList);
                              node.setTag(tagList.get(0));
                              }
                           else
                              {
                              node.setTag(getUniqueTag(Loc.translate("wfedit.tag"), mtNodes));
                              }
                           }
                        }
                     }
                  }
               }
            catch (Throwable t)
               {
               t.printStackTrace();
               }
            }

         // A missing or unreadable ticket flavor yields an empty array rather than null.
         if (nodes == null)
            {
            nodes = Collections.emptyList();
            }

         for (WFE_TWFNode n : nodes)
            {
            // Every dropped node gets the same spot, 20 pixels up and left of the drop point,
            // snapped to the grid when snapping is on.
            Point nodePlace = new Point(pLocation.x - 20, pLocation.y - 20);
            if (isSnapToGridEnabled())
               {
               nodePlace = WFE_TSceneUtils.snapNodeToGrid(nodePlace);
               }
            n.setPreferredLocation(nodePlace);
            }

         return nodes.toArray(new WFE_TWFNode[nodes.size()]);
         }

      public Point getDefaultPreferredLocation(String pType, Rectangle pVisibleRect, Rectangle pRelLocBox)
         {
         Point loc = new Point();
         // default to centering in the visible rectangle
         loc.x = pVisibleRect.x + pVisibleRect.width / 2 - pRelLocBox.width / 2;
         loc.y = pVisibleRect.y + pVisibleRect.height / 2 - pRelLocBox.height / 2;

         if ("start-state".equals(pType))
            {
            // The start node sits 50 pixels in from the left edge. An end node in the same
            // 800-wide rect with a 100-wide box goes to x = 650.
            loc.x = pVisibleRect.x + 50;
            }
         else if ("end-state".equals(pType))
            {
            loc.x = pVisibleRect.x + pVisibleRect.width - pRelLocBox.width - 50;
            }

         return loc;
         }

      public WFE_TWFNode createImplicitEndError()
         {
         WFE_TWFNode node = null;
         try
            {
            // If "errorcontinue" has no application, createWFNode throws. The error is printed,
            // null is returned and iImplicitEndError keeps its previous value.
            node = createWFNode(WFE_TApplicationHandler.getApplication("errorcontinue"));
            node.setName("");
            iImplicitEndError = node;
            }
         catch (Throwable t)
            {
            t.printStackTrace();
            }

         return node;
         }

      private WFE_TWFNode createWFNode(WFE_TApplication pApp) throws Throwable
         {
         // Prefers a public constructor taking exactly one PL_TProxyProvider and falls back to the
         // no-argument constructor. If neither exists, the exception goes to the caller's catch.
         Class nodeCls = Class.forName(pApp.getWFNodeClassName());
         WFE_TWFNode node = null;

         for (Constructor c : nodeCls.getConstructors())
            {
            Class[] parTypes = c.getParameterTypes();
            if ((parTypes.length == 1) && (parTypes[0].equals(PL_TProxyProvider.class)))
               {
               node = (WFE_TWFNode)c.newInstance(iProxyProvider);
               break;
               }
            }
         if (node == null)
            {
            node = (WFE_TWFNode)nodeCls.newInstance();
            }

         if (node != null)
            {
            node.setType(pApp.getType());
            node.setIDBase(pApp.getType());
            node.setImage(pApp.getIcon().getImage());
            node.setToolTipText(pApp.getLocalizedName());
            node.setName(pApp.getLocalizedName());

            // Every output channel shares the handler's feedback popup menu and open-file action.
            // createBSTaskNode repeats this for task nodes.
            List<WFE_TOutputChannel> ochs = (List<WFE_TOutputChannel>)(List)node.getOutputChannels();
            for (WFE_TOutputChannel och : ochs)
               {
               och.setFeedbackPopupMenu(iFeedbackPopupMenu);
               och.setFeedbackAction(iOpenFileAction);
               }

            setContextActionsFor(node);
            }

         return node;
         }

      private TGFS_TBSTaskNode createBSTaskNode(AT_TTicket pTicket, boolean pTicketSpecContext)
         {
         TGFS_TBSTaskNode node = new TGFS_TBSTaskNode();
         node.setJobContext(iMain.GetCurrJobFolder());
         node.setProxyProvider(iProxyProvider);
         node.setSWFTModel(iSWFTModel);
         if (pTicket != null)
            {
            // Ticket-specific setup, including context actions and the ID base from the task name,
            // only runs when a ticket is given.
            node.setTicketSpecContext(pTicketSpecContext ? 1 : 0);
            node.setTicket(pTicket);
            setContextActionsFor(node);
            node.setIDBase(pTicket.TaskName());
            }

         List<WFE_TOutputChannel> ochs = (List<WFE_TOutputChannel>)(List)node.getOutputChannels();
         for (WFE_TOutputChannel och : ochs)
            {
            och.setFeedbackPopupMenu(iFeedbackPopupMenu);
            och.setFeedbackAction(iOpenFileAction);
            }

         return node;
         }

      /**
       * Walks NextStep until it returns null and collects every step first, before any chain link
       * is cleared. The starting ticket is always included, so it must not be null.
       */
      private Collection<AT_TTicket> extractTicketsFromChain(AT_TTicket pTicket)
         {
         ArrayList<AT_TTicket> result = new ArrayList<AT_TTicket>();
         AT_TTicket sweep = pTicket;
         do
            {
            result.add(sweep);
            sweep = TGFS_TTicket.NextStep(sweep);
            }
         while (sweep != null);

         for (AT_TTicket t : result)
            {
            // If the following step is an "ipltask", that following ticket loses its chain link.
            // Otherwise this ticket's own link is cleared.
            AT_TTicket nt = TGFS_TTicket.NextStep(t);
            if ((nt != null) && "ipltask".equals(nt.TaskName()))
               {
               nt.SetTicketChain(null);
               }
            else
               {
               t.SetTicketChain(null);
               }
            }

         return result;
         }
      }

   private class ParameterPanelFactory extends WFE_TDefaultParamPanelFactory
      {

      @Override
      public WFE_TAbstractParamPanel createParamPanel(WFE_TWFNode pNode)
         {
         // Only business-system panels get the proxy provider, options model and this handler as
         // their parameter creator. Other panels are returned unchanged.
         WFE_TAbstractParamPanel retval = super.createParamPanel(pNode);

         if (retval instanceof WFE_TBSAbstractParamPanel)
            {
            WFE_TBSAbstractParamPanel bsppp = (WFE_TBSAbstractParamPanel)retval;
            bsppp.setProxyProvider(iProxyProvider);
            bsppp.setSWFTModel(iSWFTModel);
            bsppp.setWorkflowParameterCreator(TGFS_TSWFTHandler.this);
            }

         return retval;
         }
      }
   }
