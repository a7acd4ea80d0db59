/*
 * Shows a panel that turns the device filter on or off and lets the user check devices from the
 * model's list of device names. Build must run once before any other method, since every other
 * method uses the widgets it creates. Refresh copies the model's selected names onto the check
 * boxes, and Save writes the check boxes back through the device model's add and remove calls, or
 * clears the model when the toggle is off. A shared Handler keeps the device list enabled only
 * while the filter toggle is checked.
 */
package com.ralletor.bg.core.server.ui.filter.filters;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_ECouldNotSave;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_IFilterPanel;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollablePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/*
 * UI of the filter dialog for local (local to this viewer) devices selection.
 */
public class FV_TDevicePanel extends FE_IFilterPanel {

  private JCheckBox iFilterToggle;
  private JLabel iFilterLabel;
  private JButton iSelectAllButton;
  private JButton iDeselectAllButton;
  /**
   * Rebuilt on each Rebuild, one box per name in the model's selection data, in that order.
   */
  private CheckBox[] iDeviceNameToggles;
  /**
   * Created once and then reused, so the scroll pane made in Build keeps showing it after a
   * Rebuild.
   */
  private BG_TScrollablePanel iDeviceNameTogglesPanel;

  public FV_TDevicePanel(FE_TFilterModel aModel) {
    this(aModel, "filter");
  }

  public FV_TDevicePanel(FE_TFilterModel aModel, String theName) {
    super(aModel, theName);
  }


  public void Build() {
    setOpaque(false);

    iFilterToggle = new JCheckBox(Loc.translate("filter.checkbox.ondevice"));
    iFilterToggle.setOpaque(false);
    iFilterToggle.setSelected(false);

    iFilterLabel = new JLabel(Loc.translate("filter.label.onlytasksfor"));
    iSelectAllButton = new JButton(Loc.translate("filter.button.selectall"));
    iDeselectAllButton = new JButton(Loc.translate("filter.button.deselectall"));

    JPanel atsDummyButtonsPanel = new JPanel();
    atsDummyButtonsPanel.setOpaque(false);
    atsDummyButtonsPanel.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets.bottom = 5;
    atsDummyButtonsPanel.add(iSelectAllButton, c);
    atsDummyButtonsPanel.add(iDeselectAllButton, c);
    // add vertical glue for proper layout
    c.weighty = 1.0;
    // The glue takes all spare height (weighty 1.0), which keeps the two buttons at the top of the
    // column.
    atsDummyButtonsPanel.add(Box.createVerticalGlue(), c);

    buildDeviceNameTogglesPanel();
    BG_TScrollPane scrollPane = new BG_TScrollPane(iDeviceNameTogglesPanel);

    JPanel borderPanel = new JPanel(new BorderLayout(2, 2));
    borderPanel.setOpaque(false);

    borderPanel.add(iFilterLabel, BorderLayout.NORTH);
    borderPanel.add(scrollPane, BorderLayout.CENTER);
    borderPanel.add(atsDummyButtonsPanel, BorderLayout.EAST);

    JPanel topPanel = new JPanel(new BorderLayout());
    topPanel.setOpaque(false);
    topPanel.add(iFilterToggle, BorderLayout.NORTH);
    topPanel.add(new JSeparator(), BorderLayout.CENTER);

    add(topPanel, BorderLayout.NORTH);
    add(borderPanel, BorderLayout.CENTER);

    // Starts with everything disabled, matching the unchecked toggle; listeners are attached only
    // afterwards, so setup fires no events.
    setFiltering(false);

    Handler aHandler = new Handler();
    iFilterToggle.addItemListener(aHandler);
    iSelectAllButton.addActionListener(aHandler);
    iDeselectAllButton.addActionListener(aHandler);
  }

  /**
   * New check boxes start unchecked, so a Refresh is needed to show the model's selection on them
   * again.
   */
  public void Rebuild() {
    buildDeviceNameTogglesPanel();

    iDeviceNameTogglesPanel.revalidate();
    iDeviceNameTogglesPanel.repaint();
  }

  public void Refresh() {
    try {
      // The model returns null for an empty selection, so an empty selection is shown as filtering
      // off.
      Vector aList = (Vector)iModel.GetFilter();
      if (aList != null) {
        // The toggle is set before the devices because its listener unchecks every device when it
        // is deselected.
        iFilterToggle.setSelected(true);
        setFiltering(true);
        // check the device name toggles for the previously selected device names (filter persisted in model)
        for (int i = 0; i < iDeviceNameToggles.length; i++) {
          iDeviceNameToggles[i].setSelected(aList.contains(iDeviceNameToggles[i].getDeviceName()));
        }
      }
      else {
        iFilterToggle.setSelected(false);
        setFiltering(false);
      }
    }
    catch(Exception ex) {
      // Any failure, such as a filter that is not a Vector, is reported to the user and leaves
      // filtering off.
      ex.printStackTrace();
      Msg.error(this, Loc.translate("filter.error.wrongtype", GetName()));
      iFilterToggle.setSelected(false);
      setFiltering(false);
    }
  }

  /**
   * For example, an editable panel with its toggle unchecked still keeps the device list disabled.
   */
  public void SetEditable(boolean aState) {
    iFilterToggle.setEnabled(aState);
    // The device list follows the toggle while the panel is editable.
    setFiltering(aState && iFilterToggle.isSelected());
  }

  /**
   * Names are changed one at a time in the model's selection, so names with no check box on screen
   * stay as they are.
   */
  public void Save() throws FE_ECouldNotSave {
    if (iFilterToggle.isSelected()) {
      // Update the model with the checked and unchecked device names (previously selected device names
      // were persisted in the model).
      for (int i = 0; i < iDeviceNameToggles.length; i++) {
        if (iDeviceNameToggles[i].isSelected()) {
          ((FV_TDeviceModel)iModel).addSelectedDeviceName(iDeviceNameToggles[i].getDeviceName());
        }
        else {
          ((FV_TDeviceModel)iModel).removeSelectedDeviceName(iDeviceNameToggles[i].getDeviceName());
        }
      }
    }
    else { // iFilterToggle.isSelected() == false
      // Clearing the model fires its filter change; any failure is wrapped as an FE_ECouldNotSave
      // that carries this panel's name.
      try {
        // clear the list of selected device names in model
        ((FV_TDeviceModel)iModel).SetFilter(null);
      }
      catch(Exception ex) {
        throw new FE_ECouldNotSave(ex.toString(),GetName());
      }

    }
  }

  private void buildDeviceNameTogglesPanel() {
    // Removing all children also drops the old trailing glue before new boxes and new glue are
    // added.
    if (iDeviceNameTogglesPanel != null) {
      iDeviceNameTogglesPanel.removeAll();
    }
    else {
      iDeviceNameTogglesPanel = new BG_TScrollablePanel();
      iDeviceNameTogglesPanel.setBackground(Color.WHITE);
      iDeviceNameTogglesPanel.setLayout(new BoxLayout(iDeviceNameTogglesPanel, BoxLayout.Y_AXIS));
      // The row height comes from a sample box, so scrolling moves one row per unit step.
      int rowHeight = (new CheckBox("Some dummy text")).getPreferredSize().height;
      iDeviceNameTogglesPanel.setVerticalUnitIncrement(rowHeight);
      // The viewport shows 18 rows; with a 20 pixel row that is 360 pixels.
      iDeviceNameTogglesPanel.setPreferredScrollableViewportHeight(rowHeight * 18);
    }

    // The model caches its names after the first successful fetch and returns an empty array when
    // none are found, so len may be zero.
    String[] deviceNames = (String[])iModel.GetSelectionData();
    final int len = deviceNames.length;

    iDeviceNameToggles = new CheckBox[len];
    for (int i = 0; i < len; i++) {
      iDeviceNameToggles[i] = new CheckBox(deviceNames[i]);
      iDeviceNameTogglesPanel.add(iDeviceNameToggles[i]);
    }

    // add vertical glue for proper layout
    iDeviceNameTogglesPanel.add(Box.createVerticalGlue());
  }

  /*
   * Check or uncheck all the device name toggles.
   *
   * @param toggleState true : check - false : uncheck
   */
  private void setDeviceNameTogglesSelected(boolean toggleState) {
    for (int i = 0; i < iDeviceNameToggles.length; i++) {
      // Only boxes whose state differs are changed, so no item events fire for boxes that already
      // match.
      if (iDeviceNameToggles[i].isSelected() != toggleState) {
        iDeviceNameToggles[i].setSelected(toggleState);
      }
    }

  }

  private void setFiltering(boolean aState){
    for (int i = 0; i < iDeviceNameToggles.length; i++) {
      iDeviceNameToggles[i].setEnabled(aState);
    }
    iSelectAllButton.setEnabled(aState);
    iDeselectAllButton.setEnabled(aState);
    iFilterLabel.setEnabled(aState);
  }

  private class CheckBox extends JCheckBox {
    public CheckBox(String deviceName) {
      super(deviceName);
      setOpaque(true);
      setBackground(Color.WHITE);
      // The empty border adds 5 pixels of padding on the left and right around the box's own
      // border.
      setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createEmptyBorder(0, 5, 0, 5), getBorder()));
    }

    /**
     * The label text doubles as the device name that is stored in the filter.
     */
    public String getDeviceName() {
      return this.getText();
    }
  }

  /**
   * A single instance listens to both buttons and to the filter toggle.
   */
  private class Handler implements ActionListener, ItemListener {

    /**
     * Handle action event.
     */
    public void actionPerformed(ActionEvent anEvent) {
      Object source = anEvent.getSource();
      // Any other action source, including the toggle, is ignored here.
      if (source == iSelectAllButton) {
        setDeviceNameTogglesSelected(true);
      }
      else {
        if (source == iDeselectAllButton) {
          setDeviceNameTogglesSelected(false);
        }
      }
    }

    /**
     * Handle item state changed event.
     */
    public void itemStateChanged(ItemEvent e) {
      boolean state = (e.getStateChange() == ItemEvent.SELECTED);

      // Turning the filter off clears every device check, so turning it on again starts with no
      // devices selected.
      if (!state) {
        // uncheck device name toggles
        setDeviceNameTogglesSelected(false);
      }
      // Disable all if filtering is not set (state = false)
      setFiltering(state);
    }

  }

}
