/*
 * Shows an admin-level configuration page that lists locations, adds a location through a modal
 * dialog and removes one selected location through the J_TProxy resource. GetConfigPanel builds
 * the ConfigPanel lazily, and that panel wraps a CFS_TLocationsTable in an add/remove pane.
 * RecallConfigPanel, Consolidate and BGFree forward to the panel's update, commit and dispose, so
 * GetConfigPanel must run before RecallConfigPanel or Consolidate. The remove button is enabled
 * only while exactly one row is selected, and it is rechecked on every selection change and every
 * table model change.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.locations;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TLocationWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;
import com.ralletor.bg.core.server.ui.general.BG_TAddRemovePane;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollTableUtilities;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class CFS_TLocations extends CFS_TDefaultDummyPlugIn
{
  /**
   * Registers the "cfslocations" translation database when the class loads, before the constructor
   * translates its caption; a failure is only printed, so class loading still succeeds.
   */
  static
  {
    try
    {
      Loc.addDatabase("cfslocations");
    }
    catch (Exception _ex)
    {
      _ex.printStackTrace();
    }
  }

  /**
   * Null until GetConfigPanel first runs; after that the same panel is reused on every call.
   */
  private ConfigPanel iPanel;

  public CFS_TLocations()
  {
    super(Loc.translate("cfslocations.caption.locations"), new BG_TImageIcon("Config_Locations"));
  }

  public CFS_IPlugIn.AccessLevel GetAccessLevel()
  {
    return CFS_IPlugIn.AccessLevel.ADMIN;
  }

  public String GetLicense()
  {
    return "AutomationEngine_version,aesaas";
  }

  public JPanel GetConfigPanel()
  {
    if (iPanel == null)
    {
      iPanel = new ConfigPanel();
    }
    return iPanel;
  }

  public void RecallConfigPanel(JPanel aPanel)
  {
    try
    {
      // Any exception is printed and swallowed, so a failed refresh does not stop the page from
      // being shown again.
      iPanel.update();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public String Consolidate() throws Exception
  {
    // Dereferences iPanel without a null check, so this throws if GetConfigPanel was never called.
    iPanel.commit();
    return null;
  }
  
  public void BGFree()
  {
    // The panel may never have been built, hence the null check before disposing it.
    if (iPanel != null)
    {
      iPanel.dispose();
    }
    super.BGFree();
  }
  
  private class ConfigPanel extends BG_TPageBox
  {
    private CFS_TLocationsTable mTable;
    /**
     * Kept in a field, unlike the add action, because updateActions toggles its enabled state.
     */
    private ConfigPanel.DeleteLocationAction mDeleteAction = new ConfigPanel.DeleteLocationAction();

    public ConfigPanel()
    {
      // A freshly built table has no selection, so removal starts disabled.
      mDeleteAction.setEnabled(false);
      mTable = new CFS_TLocationsTable();
      BG_TScrollPane scrollPane = new BG_TScrollPane(mTable);
      BG_TAddRemovePane addRemovePane = new BG_TAddRemovePane(scrollPane);
      addRemovePane.getAddButton().setVisible(true);
      addRemovePane.getRemoveButton().setVisible(true);
      add(addRemovePane, "Both");
      addRemovePane.getAddButton().setAction(new ConfigPanel.AddLocationAction());
      addRemovePane.getRemoveButton().setAction(mDeleteAction);
      // Recomputing on model changes as well as on selection changes keeps the remove button in
      // step when rows are reloaded.
      mTable.getModel().addTableModelListener(new ConfigPanel.TableModelHandler());
      mTable.getSelectionModel().addListSelectionListener(new ConfigPanel.ListSelectionHandler());
    }

    public void update()
    {
      
    }
    
    public void commit()
    {
      
    }
    
    public void dispose()
    {

    }

    private void updateActions()
    {
      int[] currentSelection = mTable.getSelectedRows();
      // For example, zero or two selected rows disable the button, while exactly one enables it.
      mDeleteAction.setEnabled(currentSelection.length == 1);
    }

    private class DeleteLocationAction extends AbstractAction
    {
      public void actionPerformed(ActionEvent ev)
      {
        List elements = BG_TScrollTableUtilities.getSelectedElements(mTable);
        // Rechecks the selection when the button fires; anything other than exactly one element
        // does nothing.
        if (elements.size() != 1)
        {
          return;
        }
        String location = ((J_TLocationWrapper)elements.get(0)).getLocation();
        try
        {
          J_TProxy proxy = BG_TResourceContainer.getInstance().getResource(J_TProxy.class);
          boolean removed = proxy.removeLocation(location);
          // The table is reloaded only when the proxy reports a removal; a false result leaves the
          // table as it is, with no message.
          if (removed)
          {
            mTable.refresh();
          }
        }
        catch (Exception _ex)
        {
          _ex.printStackTrace();
          // The location name is substituted into the translated failure message, and the
          // exception is passed on to the error dialog.
          Msg.exerr(ConfigPanel.this, Loc.translate("cfslocations.message.failedtodeletelocation", new Object[] { location }), _ex.getLocalizedMessage(), _ex);
        }
      }
    }

    private class AddLocationAction extends AbstractAction
    {
      public void actionPerformed(ActionEvent ev)
      {
        // The dialog is modal, so this blocks until it closes; it returns null when cancelled or
        // when creation failed.
        J_TLocationWrapper locationWrapper = CFS_TLocationsAddDialog.addLocation(SwingUtilities.getWindowAncestor(ConfigPanel.this));
        if (locationWrapper != null)
        {
          mTable.refresh();
          // After the reload, the new entry is selected and the table takes focus, so the user can
          // act on it straight away.
          BG_TScrollTableUtilities.requestSelectElement(mTable, locationWrapper);
          mTable.requestFocusInWindow();
        }
      }
    }

    private class ListSelectionHandler
      implements ListSelectionListener
    {
      public void valueChanged(ListSelectionEvent aEvent)
      {
        // Skips the intermediate events fired while a selection is still being dragged and reacts
        // only to the final one.
        if (!aEvent.getValueIsAdjusting())
        {
          updateActions();
        }
      }
    }

    private class TableModelHandler
      implements TableModelListener
    {
      public void tableChanged(TableModelEvent aEvent)
      {
        updateActions();
      }
    }
  }
}
