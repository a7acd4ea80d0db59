package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_IImager;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TRepainter;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSourceListTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.editor2.param.WFE_IParamPanelFactory;
import com.dorviza.wf.editor2.param.WFE_TAbstractParamPanel;
import com.dorviza.wf.editor2.privileges.WFE_IPrivileges;
import com.dorviza.wf.ui.WFE_TApplication;
import com.dorviza.wf.ui.WFE_TApplicationHandler;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Panel used to inspect / edit the ticket of a SWFT TGFS_TTicket
 */
class TGFS_TSWFTTicketInspectorPanel extends JPanel implements BG_IFreeable
{
  /**
   * Brief descriptions for cards used in this panel.  Please remember that these must be unique.
   */
  private final static String CARD_NO_SELECTION = "noSelectionCard";

  private       TGFS_TNewTicketModel                            iModel;
  private       Delegate                                        iDelegate;
  private       BG_TListTable                                   iWFNodeList;
  private       WFNodeListTableModel                            iWFNodeListTableModel;
  private       JPanel                                          iCardPanel;
  private       BG_TJFRef                                       iJob                  = null;
  private       WFE_IParamPanelFactory                          iParamPanelFactory;
  private       WFE_IPrivileges                                 iPrivileges;
  private       Handler                                         iHandler;
  private HashMap<String, WFE_TAbstractParamPanel> iAvailableWFNodeCards   = new HashMap<String, WFE_TAbstractParamPanel>();
  private HashMap<String, ArrayList<Object>>       iAvailableTaskNodeCards = new HashMap<String, ArrayList<Object>>();
  private       List<WFE_TWFNode>                               iWFNodes              = Collections.emptyList();
  private       Insets                                          iSystemInsets;
  private       JButton                                         iSaveAsButton;
  private       JButton                                         iPublicParametersButton;

  TGFS_TSWFTTicketInspectorPanel(TGFS_TNewTicketModel aModel, BG_TJFRef aJob, Insets aSystemInsets, JButton aSaveAsButton, JButton aPublicParametersButton)
  {
    super();

    iDelegate = null;
    iModel = aModel;
    iJob = aJob;
    iSystemInsets = aSystemInsets;
    iSaveAsButton = aSaveAsButton;
    iPublicParametersButton = aPublicParametersButton;

    Build();
  }

  /**
   * Each task wrapper holds the model at index 0 and its options panel at index 1. The panel is
   * freed before the model it was built on.
   */
  public void BGFree()
  {
    iModel = null;

    iWFNodeList.getSelectionModel().removeListSelectionListener(iHandler);

    for(ArrayList lWrapper : iAvailableTaskNodeCards.values())
    {
      TGFS_TNewTicketModel lWrappedModel = (TGFS_TNewTicketModel) lWrapper.get(0);
      TGFS_TTicketOptionsPanel2 lWrappedOptionsPanel = (TGFS_TTicketOptionsPanel2) lWrapper.get(1);

      lWrappedOptionsPanel.BGFree();
      lWrappedModel.BGFree();

      lWrapper.clear();
    }
    iAvailableTaskNodeCards.clear();

    for(WFE_TAbstractParamPanel p : iAvailableWFNodeCards.values())
      p.dispose();
    iAvailableWFNodeCards.clear();
    iWFNodes.clear();
  }

  private void Build()
  {
    // create the list of workflow nodes:
    iWFNodeListTableModel = new WFNodeListTableModel();
    iWFNodeList = new BG_TListTable(iWFNodeListTableModel);
    iWFNodeList.setTableHeader(null);
    iWFNodeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    iWFNodeList.setBorder(BorderFactory.createEmptyBorder());
    iWFNodeList.getColumnModel().getColumn(0).setCellRenderer(new BG_TSourceListTableCellRenderer(new WFNodeFormatter(), new WFNodeImager()));
    iWFNodeList.setRowHeight(iWFNodeList.getPreferredRowHeight());
    BG_TRepainter.repaintComponentOnWindowFocusChanges(iWFNodeList);

    BG_TScrollPane iWFNodeListScrollPane = new BG_TScrollPane(iWFNodeList);
    iWFNodeListScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    iWFNodeListScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

    JPanel leftPanel = new JPanel(new BorderLayout());
    leftPanel.add(iWFNodeListScrollPane, BorderLayout.CENTER);

    iHandler = new Handler();

    // create the card panel that displays sub panels for each type of workflow node (including task nodes)
    // first create a sizer card
    TGFS_TTicketOptionsPanel2 lSizerCard = new TGFS_TTicketOptionsPanel2(iModel.iMain, (byte) 3);
    // The bottom inset reuses the top value; e.g. insets of 8,12,4,12 give a border of 8,12,8,12.
    lSizerCard.setBorder(BorderFactory.createEmptyBorder(iSystemInsets.top, iSystemInsets.left, iSystemInsets.top, iSystemInsets.right));
    // now the card panel itself
    iCardPanel = new JPanel(new CardLayout());
    JPanel lEmptyCard = new JPanel();
    lEmptyCard.setOpaque(false);
    // Node IDs are used as card names below, so this name and "<sizer>" must not equal any node
    // ID.
    iCardPanel.add(lEmptyCard, CARD_NO_SELECTION);
    // CardLayout sizes the card panel to its largest card. This options panel is never shown, but
    // it keeps the card panel as large as a ticket options card even before any node is selected.
    iCardPanel.add(lSizerCard, "<sizer>");
    iCardPanel.setBorder(BG_TBorderFactory.createTitledBorder((String) null));
    iCardPanel.setOpaque(false);

    JPanel lWrapper = new JPanel(new BorderLayout())
    {
      // report a small fixed width so the split pane can shrink the right side freely
      public Dimension getMinimumSize()
      {
        return new Dimension(10, super.getMinimumSize().height);
      }

      public Dimension getPreferredSize()
      {
        return new Dimension(10, super.getPreferredSize().height);
      }

      public Dimension getMaximumSize()
      {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
      }
    };
    lWrapper.setOpaque(false);
    lWrapper.add(iCardPanel, BorderLayout.CENTER);

    // now add the two columns together
    JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, lWrapper);
    splitPane.setBorder(BorderFactory.createEmptyBorder());
    splitPane.setContinuousLayout(true);
    if(BG_TSystem.MAC_OS_X)
    {
      splitPane.setUI(new BG_TZeroWidthSplitPaneUI());
      splitPane.setDividerSize(0);
      Insets lInsets = iCardPanel.getInsets();
      // There is no visible divider, so the list gets a 10 pixel right gap instead. Its top and
      // bottom padding follow the card panel's insets less 3, clamped at 0; e.g. a top inset of 20
      // gives 17, and 2 gives 0.
      leftPanel.setBorder(BorderFactory.createEmptyBorder(Math.max(lInsets.top - 3, 0), 0, Math.max(lInsets.bottom - 3, 0), 10));
    }
    splitPane.setDividerLocation(200);

    // now add the split pane, in the middle of the center card
    setLayout(new BorderLayout());
    this.add(splitPane, BorderLayout.CENTER);
  }

  public void setWFNodes(WFE_TWFNode[] aWFNodes, boolean aSort)
  {
    // The listener is detached while the data changes, so the reset selection neither applies the
    // previous node's parameters nor swaps the card. The array is copied, so later changes to
    // aWFNodes do not show here.
    iWFNodeList.getSelectionModel().removeListSelectionListener(iHandler);
    iWFNodes = new ArrayList<WFE_TWFNode>(Arrays.asList(aWFNodes));
    if(aSort)
      Collections.sort(iWFNodes, new WFNodeComparator());
    iWFNodeListTableModel.fireTableDataChanged();
    iWFNodeList.getSelectionModel().addListSelectionListener(iHandler);
  }

  /**
   * The view wraps the current list, so after the next setWFNodes a view returned earlier still
   * shows the old list.
   */
  public List<WFE_TWFNode> getWFNodes()
  {
    return Collections.unmodifiableList(iWFNodes);
  }

  public void setSelectedWFNode(WFE_TWFNode aWFNode)
  {
    // Selecting a node this way does not apply the parameters of the previously selected node. The
    // node becomes the one whose edits are applied on the next user selection change.
    iWFNodeList.getSelectionModel().removeListSelectionListener(iHandler);
    int lRow = iWFNodeListTableModel.getRowIndexOf(aWFNode);
    iWFNodeList.getSelectionModel().setSelectionInterval(lRow, lRow);
    updateSelectedWFNode(aWFNode);
    iHandler.iWFNodeToPersist = aWFNode;
    iWFNodeList.getSelectionModel().addListSelectionListener(iHandler);
  }

  public WFE_TWFNode getSelectedWFNode()
  {
    int lRow = iWFNodeList.getSelectedRow();
    // A selected row beyond the current list yields null instead of an exception.
    if((lRow >= 0) && (lRow < iWFNodeListTableModel.getRowCount()))
      return (WFE_TWFNode) iWFNodeListTableModel.getValueAt(lRow, 0);
    return null;
  }

  public WFE_IParamPanelFactory getParamPanelFactory()
  {
    return iParamPanelFactory;
  }

  public void setParamPanelFactory(WFE_IParamPanelFactory aParamPanelFactory)
  {
    iParamPanelFactory = aParamPanelFactory;
  }

  public WFE_IPrivileges getPrivileges()
  {
    return iPrivileges;
  }

  public void setPrivileges(WFE_IPrivileges aPrivileges)
  {
    iPrivileges = aPrivileges;
  }

  public Delegate getDelegate()
  {
    return iDelegate;
  }

  public void setDelegate(Delegate aDelegate)
  {
    iDelegate = aDelegate;
  }

  /**
   * Returns false only when a non-task node's param panel rejects the edits, and true when nothing
   * is selected.
   */
  public boolean applySelectedWFNodeParams()
  {
    return result2WFNode(getSelectedWFNode());
  }

  /**
   * Shows the card for aWFNode, and rebinds or disables the Save As and public parameters buttons.
   * A null node shows the empty card and disables both buttons.
   */
  private void updateSelectedWFNode(WFE_TWFNode aWFNode)
  {
    if(aWFNode == null)
    {
      ((CardLayout) iCardPanel.getLayout()).show(iCardPanel, CARD_NO_SELECTION);
      iSaveAsButton.setEnabled(false);
      iPublicParametersButton.setEnabled(false);
      return;
    }

    if(aWFNode instanceof TGFS_TBSTaskNode)
    {
      // notify the delegate:
      if(iDelegate != null)
        iDelegate.selectedTaskNodeWillBeUpdated((TGFS_TBSTaskNode) aWFNode);

      // this workflow node represents a task
      ArrayList lWrapper = iAvailableTaskNodeCards.get(aWFNode.getID());
      // Task node cards are built once per node ID, and later selections reuse the cached model
      // and panel.
      if(lWrapper == null)
      {
        // create a new model
        TGFS_TNewTicketModel lNewTicketModel = new TGFS_TNewTicketModel(iModel.GetMode(), iModel.IsJobEnabled(), iModel.iMain.GetProxyProvider());
        lNewTicketModel.setSWFTModel(iModel.iMain.getSWFTModel());

        // and use the view options model of the main model
        TGFS_TViewOptionsModel lViewOptionsModel = iModel.iMain.getViewOptionsModel();

        // the delegate tells whether the ticket of this task node is persisted
        if(iDelegate != null)
        {
          // The persisted and referenced flags are set on the main model's view options only when
          // this card is first created.
          boolean isPersistedTicket = iDelegate.isPersistedTicket((TGFS_TBSTaskNode)aWFNode);
          lViewOptionsModel.setPersistedTicket(isPersistedTicket);
        }

        // tell the view options whether the task node has a referenced ticket
        lViewOptionsModel.setReferencedTicket(((TGFS_TBSTaskNode) aWFNode).hasReferencedTicketSpec());
        lNewTicketModel.setViewOptionsModel(lViewOptionsModel);

        // and we must use the right file-type icons
        lNewTicketModel.SetFileTypes(iModel.getFileTypes());

        // we synchronise any JP support flag
        lNewTicketModel.iMain.getTicketJPModel().SetJPSupported(iModel.iMain.getTicketJPModel().IsJPSupported());

        // create the appropriate panel and associate it
        TGFS_TTicketOptionsPanel2 lTicketOptionsPanel = new TGFS_TTicketOptionsPanel2(lNewTicketModel.iMain, (byte) 3);
        lTicketOptionsPanel.setBorder(BorderFactory.createEmptyBorder(iSystemInsets.top, iSystemInsets.left, iSystemInsets.top, iSystemInsets.right));

        lWrapper = new ArrayList<Object>(2);
        lWrapper.add(lNewTicketModel);
        lWrapper.add(lTicketOptionsPanel);

        iCardPanel.add(lTicketOptionsPanel, aWFNode.getID());
        iAvailableTaskNodeCards.put(aWFNode.getID(), lWrapper);
        lTicketOptionsPanel.PostInitialization();
      }

      // modify the ticket according to what the user has done previously
      AT_TTicket lCurrentTicket = ((TGFS_TBSTaskNode) aWFNode).getTicket();
      // pass the inputs of the selected task node along with the ticket
      TGFS_TNewTicketModel lNewTicketModel = (TGFS_TNewTicketModel) lWrapper.get(0);
      BG_TFileInfo[] lInputs = null;
      if(iDelegate != null)
        lInputs = iDelegate.getSelectedTaskNodeInputs();
      // The node's ticket and the delegate's inputs are loaded on every selection, not only when
      // the card is created.
      lNewTicketModel.set(iJob, lCurrentTicket, aWFNode.getName(), lInputs);

      // The buttons take the actions of this node's own model, replacing those of the previously
      // shown task node.
      iSaveAsButton.setAction(lNewTicketModel.GetAction("SA"));
      iSaveAsButton.setEnabled(true);
      iPublicParametersButton.setAction(lNewTicketModel.iMain.GetPublicParametersAction());
      iPublicParametersButton.setEnabled(lNewTicketModel.iMain.GetPublicParametersAction().isEnabled());

      // and now show the appropriate card...
      ((CardLayout) iCardPanel.getLayout()).show(iCardPanel, aWFNode.getID());
    }
    else
    {
      // see if a card 'already exists' for this aWFNode
      WFE_TAbstractParamPanel lWFNodeCard = iAvailableWFNodeCards.get(aWFNode.getID());
      // A panel is only created when the node names a panel class, and the param panel factory
      // must be set by then.
      if((lWFNodeCard == null) && (aWFNode.getParamPanelClassName() != null))
      {
        // we have to create the panel because it is not yet known
        lWFNodeCard = iParamPanelFactory.createParamPanel(aWFNode);

        if(lWFNodeCard != null)
        {
          lWFNodeCard.setOpaque(false);
          iCardPanel.add(lWFNodeCard, aWFNode.getID());
          iAvailableWFNodeCards.put(aWFNode.getID(), lWFNodeCard);
        }
      }

      if(lWFNodeCard != null)
      {
        // notify the delegate:
        if(iDelegate != null)
          iDelegate.selectedWFNodeWillBeUpdated(aWFNode, lWFNodeCard);

        iSaveAsButton.setEnabled(false);
        iPublicParametersButton.setEnabled(false);

        // update the contents of the lWFNodeCard with that of the current selection
        lWFNodeCard.setWFNode(aWFNode);
        lWFNodeCard.setPrivileges(iPrivileges);
        // Panels that do not use system insets get no padding; otherwise the bottom again mirrors
        // the top inset.
        Insets lInsets = lWFNodeCard.useSystemInsets() ? iSystemInsets : new Insets(0, 0, 0, 0);
        lWFNodeCard.setBorder(BorderFactory.createEmptyBorder(lInsets.top, lInsets.left, lInsets.top, lInsets.right));

        // and now show the appropriate card...
        ((CardLayout) iCardPanel.getLayout()).show(iCardPanel, aWFNode.getID());
      }
    }
  }

  /**
   * Take the parameter results of this workflow node editor (or currently selected task node) and apply them
   * to the model...
   *
   * @param aWFNode The selected 'previous' workflow node (or task node).
   * @return True or false, depending on whether or not the result take place
   */
  private boolean result2WFNode(WFE_TWFNode aWFNode)
  {
    if(aWFNode == null)
      return true; // surrogate success

    boolean lRetVal = true;

    if(aWFNode instanceof TGFS_TBSTaskNode)
    {
      // ask the associated TGFS_TNewTicketModel to return the ticket for us to set back on the model.
      ArrayList lWrapper = iAvailableTaskNodeCards.get(aWFNode.getID());
      if(lWrapper != null)
      {
        TGFS_TNewTicketModel lNewTicketModel = (TGFS_TNewTicketModel) lWrapper.get(0);
        try
        {
          // The current edits are saved into the task model before its result is read. Any
          // exception is printed and swallowed, so a failed save still returns true and the
          // selection moves on.
          lNewTicketModel.iMain.SaveCurrentTicket(null, true, null);
          AT_TTicket lTicket = lNewTicketModel.GetResult();
          // A null result leaves the node's ticket untouched and the delegate is not notified.
          if(lTicket != null)
          {
            ((TGFS_TBSTaskNode) aWFNode).setTicket(lTicket, false, true);
            ((TGFS_TBSTaskNode) aWFNode).putClientProperty("ticketEdited", Boolean.TRUE);

            // notify the delegate:
            if(iDelegate != null)
              iDelegate.taskNodeParametersApplied((TGFS_TBSTaskNode) aWFNode);
          }
        }
        catch(Exception ex)
        {
          ex.printStackTrace();
        }
      }
    }
    else
    {
      // ask the associated param panels to apply the edits
      WFE_TAbstractParamPanel lParamPanel = iAvailableWFNodeCards.get(aWFNode.getID());
      if(lParamPanel != null)
      {
        // Only this branch can return false, which makes the handler put the selection back on
        // this node. The delegate receives the inverted result as its validation warning flag.
        lRetVal = lParamPanel.notifyOK();

        // notify the delegate:
        if(iDelegate != null)
          iDelegate.wfNodeParametersApplied(aWFNode, !lRetVal);
      }
    }

    return lRetVal;
  }

  /**
   * Applies the edits of the previously selected node before switching to the new one. If applying
   * fails, the list selection is moved back to that node.
   */
  private class Handler implements ListSelectionListener
  {
    private WFE_TWFNode iWFNodeToPersist = null;
    private boolean     iPreventRecursion = false;

    public void valueChanged(ListSelectionEvent aEvent)
    {
      // Only the final event of a selection gesture is handled.
      if(aEvent.getValueIsAdjusting()) return;
      if(iPreventRecursion) return;

      boolean lOldSelectionHandled = true;
      if(iWFNodeToPersist != null)
      {
        // if the previous workflow node is not handled for whatever reason then reset the selection for this node
        lOldSelectionHandled = result2WFNode(iWFNodeToPersist);
      }

      if(lOldSelectionHandled)
      {
        WFE_TWFNode lNewWFNode = null;

        int lLeadSelectionIndex = iWFNodeList.getSelectedRow();
        if(lLeadSelectionIndex >= 0)
        {
          lNewWFNode = (WFE_TWFNode) iWFNodeListTableModel.getValueAt(lLeadSelectionIndex, 0);
        }
        if(iDelegate != null) iDelegate.wfNodeListSelectionChanged(lNewWFNode);
        updateSelectedWFNode(lNewWFNode);

        // Remembered so that its edits are applied when the selection next changes.
        iWFNodeToPersist = lNewWFNode;
      }
      else
      {
        // applying the previous node failed: restore the original selection
        int lRow = iWFNodeListTableModel.getRowIndexOf(iWFNodeToPersist);
        // Stops the reselection below from re-entering this handler and applying the same node
        // again while the selection is moved back.
        iPreventRecursion = true;
        iWFNodeList.getSelectionModel().setSelectionInterval(lRow, lRow);
        iPreventRecursion = false;
      }
    }
  }

  /**
   * A comparator that sorts workflow nodes according to the node name.
   */
  private class WFNodeComparator implements Comparator<WFE_TWFNode>
  {
    /**
     * This Collator, for the default locale, is unrelated to the outer class's delegate.
     */
    private Collator iDelegate = Collator.getInstance();

    /**
     * Names must not be null, since Collator.compare does not accept null.
     */
    public int compare(WFE_TWFNode o1, WFE_TWFNode o2)
    {
      String lName1 = o1.getName();
      String lName2 = o2.getName();
      return iDelegate.compare(lName1, lName2);
    }
  }

  private class WFNodeListTableModel extends AbstractTableModel
  {
    public int getRowCount()
    {
      return iWFNodes.size();
    }

    public int getColumnCount()
    {
      return 1;
    }

    /**
     * The single column holds the node object itself, and the cell renderer formats it.
     */
    public Object getValueAt(int aRowIndex, int aColumnIndex)
    {
      return iWFNodes.get(aRowIndex);
    }

    /**
     * Matching uses equals, and the result is -1 when the node is not in the list.
     */
    public int getRowIndexOf(Object aWFNode)
    {
      return iWFNodes.indexOf(aWFNode);
    }
  }

  private static class WFNodeFormatter implements BG_IFormatter
  {
    public String getString(Object aObject)
    {
      return (aObject == null) ? "" : ((WFE_TWFNode) aObject).getName();
    }
  }

  private static class WFNodeImager implements BG_IImager
  {
    /**
     * A new ARGB buffer starts fully transparent, so this is a blank 20 by 20 image.
     */
    private static final ImageIcon mPrototypeImage = new ImageIcon(new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB));

    /**
     * Task nodes supply their own icon. Other nodes use the small icon of the application
     * registered for their type, or null when there is none.
     */
    public ImageIcon getImage(Object aObject)
    {
      ImageIcon lRetVal = null;
      if(aObject instanceof TGFS_TBSTaskNode)
        lRetVal = ((TGFS_TBSTaskNode) aObject).getSmallImage();
      else if(aObject instanceof WFE_TWFNode)
      {
        WFE_TApplication lApp = WFE_TApplicationHandler.getApplication(((WFE_TWFNode) aObject).getType());
        if(lApp != null)
          lRetVal = lApp.getSmallIcon();
      }
      return lRetVal;
    }

    public ImageIcon getPrototypeImage()
    {
      return mPrototypeImage;
    }
  }

  /**
   * A delegate which can be notified if the selected workflow node changes.
   */
  interface Delegate
  {
    /**
     * Called before the task node's card is created or refreshed.
     */
    void selectedTaskNodeWillBeUpdated(TGFS_TBSTaskNode aWFNode);

    void taskNodeParametersApplied(TGFS_TBSTaskNode aWFNode);

    /**
     * Called before the param panel is loaded with this node.
     */
    void selectedWFNodeWillBeUpdated(WFE_TWFNode aWFNode, WFE_TAbstractParamPanel aParamPanel);

    /**
     * isValidationWarning is true when the panel's notifyOK returned false.
     */
    void wfNodeParametersApplied(WFE_TWFNode aWFNode, boolean isValidationWarning);

    /**
     * Called before the card changes, with null when nothing is selected.
     */
    void wfNodeListSelectionChanged(WFE_TWFNode aNewWFNode);

    /**
     * Asked on every task node selection, and a null result is passed on to the ticket model.
     */
    BG_TFileInfo[] getSelectedTaskNodeInputs();

    /**
     * Tells whether the ticket of the given task node is persisted.
     * @param aTaskNode the task node to check.
     * @return true if the ticket of the task node is persisted.
     */
    boolean isPersistedTicket(TGFS_TBSTaskNode aTaskNode);
  }
}
