/*
 * Shows, in a table, the workflow parameters that matter for the current selection. refresh takes
 * the main workflow's full parameter set and overlays the values and token parameters reported for
 * the current handler's selected outputs. It then diffs that set into iParametersModel in place,
 * firing row delete, update and insert events instead of reloading the table. Undoable edits and
 * token-selection changes on the current handler trigger refresh. A row filter hides sub-workflow
 * parameters and all but one parameter per name.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.tgf.TGFS_TSWFTHandler.TGFS_TSWFTTokenParameter;
import com.ralletor.bg.core.server.ui.general.BG_IFilter;
import com.ralletor.bg.core.server.ui.general.BG_TResizeGripper;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.dorviza.wf.editor2.loc.WFE_TLoc;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

/**
 * Panel showing the values of workflow parameters.
 */
public class TGFS_TSWFTParameterValuesPanel extends JPanel
{
  // ------------
  // - Members -
  // ------------

  private TGFS_TSWFTHandler iMainSWFTHandler;
  private String iMainWorkflowPath;
  private String iMainWorkflowName;
  private TGFS_TSWFTHandler iSWFTHandler;
  /**
   * Current workflow path; the filter compares every parameter's path against it by string prefix.
   */
  private String iWorkflowPath;
  /**
   * Row list behind the table model; refresh edits it in place and fires the matching row events
   * itself.
   */
  private TGFS_TSWFTParametersModel iParametersModel;
  private TGFS_TSWFTParametersListTable iParametersListTable;
  private TGFS_TSWFTParametersListTableModel iParametersListTableModel;
  private UndoableEditHandler iUndoableEditHandler;
  private TokenSelectionChangeHandler iTokenSelectionChangeHandler;

  // -----------
  // - Methods -
  // -----------

  public TGFS_TSWFTParameterValuesPanel()
  {
    iParametersModel = new TGFS_TSWFTParametersModel();
    iUndoableEditHandler = new UndoableEditHandler();
    iTokenSelectionChangeHandler = new TokenSelectionChangeHandler();
    iParametersListTableModel = new TGFS_TSWFTParametersListTableModel(iParametersModel);
    iParametersListTable = new TGFS_TSWFTParametersListTable(iParametersListTableModel);
    iParametersListTable.setFilter(new ParametersFilter());
    // hide the third column
    iParametersListTable.removeColumn(iParametersListTable.getColumnModel().getColumn(2));
    iParametersListTable.getColumnModel().getColumn(1).setPreferredWidth(240);

    BG_TScrollPane lScrollPane = new BG_TScrollPane(iParametersListTable);
    lScrollPane.setBorder(new EmptyBorder(new Insets(0,0,0,0)));

    if (BG_TSystem.MAC_OS_X)
    {
      lScrollPane.setLowerRightCornerPolicy(1);
      lScrollPane.setCorner("LOWER_RIGHT_CORNER", new BG_TResizeGripper());
    }

    JPanel lPanel = new JPanel();
    lPanel.setOpaque(false);
    lPanel.setLayout(new BorderLayout(0,5));
    lPanel.add(lScrollPane, BorderLayout.CENTER);

    this.setLayout(new BorderLayout());
    this.add(lScrollPane, BorderLayout.CENTER);
  }

  public void setMainSWFTHandler(TGFS_TSWFTHandler aSWFTHandler, String aWorkflowPath, String aWorkflowName)
  {
    iMainSWFTHandler = aSWFTHandler;
    iMainWorkflowPath = aWorkflowPath;
    iMainWorkflowName = aWorkflowName;
  }

  public void setSWFTHandler(TGFS_TSWFTHandler aSWFTHandler, String aWorkflowPath, String aWorkflowName)
  {
    // The listeners are detached from the previous handler so its edits and selection changes stop
    // refreshing this panel.
    if (iSWFTHandler != null)
    {
      iSWFTHandler.removeUndoableEditListener(iUndoableEditHandler);
      iSWFTHandler.removePropertyChangeListener(iTokenSelectionChangeHandler);
    }
    iSWFTHandler = aSWFTHandler;
    iWorkflowPath = aWorkflowPath;
    try
    {
      // A failure here is printed and ignored, so the new handler is still attached.
      iParametersListTable.setSmartNameModel(aSWFTHandler.getSmartNameModel());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    iSWFTHandler.addUndoableEditListener(iUndoableEditHandler);
    iSWFTHandler.addPropertyChangeListener(iTokenSelectionChangeHandler);
  }

  public TGFS_TSWFTHandler getSWFTHandler()
  {
    return iSWFTHandler;
  }

  public void refresh()
  {
    // setMainSWFTHandler and setSWFTHandler must have run first; a null handler makes this throw
    // NullPointerException.
    TGFS_TSWFTParametersModel lMainParameters = iMainSWFTHandler.getWorkflowParameters(iMainWorkflowPath, iMainWorkflowName);

    // Take all selected nodes and their parameters. If we find those parameters in lMainParameters, reset their value and
    // tokenparameter
    Set lSelectedNodes = iSWFTHandler.getSelectedOutputs();

    // Each selected value replaces the value of every main-set parameter with the same name; names
    // missing from the main set have no effect.
    Map<String,String> lParameterValues = iSWFTHandler.getWorkflowParameters(lSelectedNodes);
    for (Map.Entry<String, String> lEntry : lParameterValues.entrySet())
    {
      String lName = lEntry.getKey();
      String lValue = lEntry.getValue();
      List<TGFS_TSWFTParameter> lMainParameterList = lMainParameters.getParametersByName(lName);
      for (TGFS_TSWFTParameter lMainParameter: lMainParameterList)
      {
        lMainParameters.replaceParameter(lMainParameter, lMainParameter.withValue(lValue));
      }
    }

    Map<String,TGFS_TSWFTTokenParameter> lTokenParameters = iSWFTHandler.getTokenParameters(lSelectedNodes);
    for (Map.Entry<String,TGFS_TSWFTTokenParameter> lEntry : lTokenParameters.entrySet())
    {
      String lName = lEntry.getKey();
      TGFS_TSWFTTokenParameter lTokenParameter = lEntry.getValue();
      List<TGFS_TSWFTParameter> lMainParameterList = lMainParameters.getParametersByName(lName);
      for (TGFS_TSWFTParameter lMainParameter: lMainParameterList)
      {
        lMainParameters.replaceParameter(lMainParameter, lMainParameter.withTokenParameter(lTokenParameter));
      }
    }

    // now adjust the set of parameters, add new ones, changed ones and remove deleted ones
    List<TGFS_TSWFTParameter> lNewParameters = new ArrayList<TGFS_TSWFTParameter>(lMainParameters.getParameters());
    // The index advances only when a row is kept, because removing a row shifts the next one into
    // the same index. With rows A, B, C and B gone: A stays at 0, B is removed and row 1 reported
    // deleted, then C, now at 1, is kept. Kept rows are dropped from lNewParameters, so only
    // unseen parameters are left there.
    for (int lIndex = 0; lIndex < iParametersModel.getParameters().size();)
    {
      TGFS_TSWFTParameter lParameter = iParametersModel.getParameter(lIndex);
      if (lMainParameters.getParameters().contains(lParameter))
      {
        lNewParameters.remove(lParameter);
        ++lIndex;
        continue;
      }
      iParametersModel.removeParameter(lParameter);
      iParametersListTableModel.fireTableRowsDeleted(lIndex,lIndex);
    }
    // Each remaining row takes its counterpart's workflow name, value and token parameter,
    // replaced at the same index so the row position stays the same.
    for (int lIndex = 0; lIndex < iParametersModel.getParameters().size(); ++lIndex)
    {
      TGFS_TSWFTParameter lParameter = iParametersModel.getParameter(lIndex);
      TGFS_TSWFTParameter lNewParameter = lMainParameters.getCorrespondingParameter(lParameter);
      if (lNewParameter != null)
      {
        TGFS_TSWFTParameter lNewersion = lParameter.withWorkflowName(lNewParameter.getWorkflowName()).withValue(lNewParameter.getValue()).withTokenParameter(lNewParameter.getTokenParameter());
        iParametersModel.replaceParameter(lParameter,lNewersion);
        iParametersListTableModel.fireTableRowsUpdated(lIndex,lIndex);
      }
    }
    if (!lNewParameters.isEmpty())
    {
      // New parameters are appended: with 3 existing rows and 2 new ones the inserted range is
      // rows 3 to 4.
      int lMin = iParametersModel.getParameters().size();
      int lLast = lMin+lNewParameters.size()-1;
      iParametersModel.addParameters(lNewParameters);
      iParametersListTableModel.fireTableRowsInserted(lMin, lLast);
    }
  }

  public void addNotify()
  {
    // The listeners are attached while the panel is displayable and removed in removeNotify, so a
    // closed dialog no longer refreshes.
    if (iSWFTHandler != null)
    {
      iSWFTHandler.addUndoableEditListener(iUndoableEditHandler);
      iSWFTHandler.addPropertyChangeListener(iTokenSelectionChangeHandler);
    }
    super.addNotify();
  }

  public void removeNotify()
  {
    if (iSWFTHandler != null)
    {
      iSWFTHandler.removeUndoableEditListener(iUndoableEditHandler);
      iSWFTHandler.removePropertyChangeListener(iTokenSelectionChangeHandler);
    }
    super.removeNotify();
  }

  // ----------------------------
  // - UndoableEditHandler Class-
  // ----------------------------

  private class UndoableEditHandler implements UndoableEditListener
  {
    public void undoableEditHappened(UndoableEditEvent evt)
    {
      // Edits whose presentation name matches the translated move action are skipped; any other
      // undoable edit triggers a full refresh.
      if (!evt.getEdit().getPresentationName().equals(WFE_TLoc.translate("wfedit.action.move")))
        refresh();
    }
  }

  // ------------------------------------
  // - TokenSelectionChangeHandler Class-
  // ------------------------------------

  private class TokenSelectionChangeHandler implements PropertyChangeListener
  {
    public void propertyChange(PropertyChangeEvent evt)
    {
      if ("WFHandler/TokenSelection".equals(evt.getPropertyName()))
        refresh();
    }
  }

  // --------------------
  // - ParametersFilter -
  // --------------------

  private class ParametersFilter implements BG_IFilter<TGFS_TSWFTParameter>
  {
    public boolean include(TGFS_TSWFTParameter aParameter)
    {
      // parameters of sub-workflows of the current workflow are not shown
      if (!aParameter.getWorkflowPath().equals(iWorkflowPath) && aParameter.getWorkflowPath().startsWith(iWorkflowPath))
      {
        return false;
      }
      // among the parameters with this name, pick the most nested one outside the sub-workflows
      List<TGFS_TSWFTParameter> lSameNameParameters = iParametersModel.getParametersByName(aParameter.getName());
      // The candidate moves to each later non-sub-workflow parameter whose path starts with the
      // candidate's path. For current path "RAB" and same-name parameters at "R", "RA" and "RAB"
      // in that order, it goes from R to RA to RAB, so only the one at "RAB" is shown.
      TGFS_TSWFTParameter lFirstParameter = lSameNameParameters.get(0);
      for (TGFS_TSWFTParameter lOtherParameterWithSameName : lSameNameParameters)
      {
        if (!lOtherParameterWithSameName.getWorkflowPath().equals(iWorkflowPath) && lOtherParameterWithSameName.getWorkflowPath().startsWith(iWorkflowPath))
        { // belongs to a sub-workflow
          continue;
        }
        if (lOtherParameterWithSameName.getWorkflowPath().startsWith(lFirstParameter.getWorkflowPath()))
        { // nested within the current candidate's workflow
          lFirstParameter = lOtherParameterWithSameName;
        }
      }

      if (!aParameter.equals(lFirstParameter))
      {// another parameter with the same name is the one to be shown
        return false;
      }
      return true;
    }
  }
}
