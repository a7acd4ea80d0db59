/*
 * Edits a retention time stored under one named model option as a total number of minutes, where
 * -1 means forever. update() splits the stored value into day, hour and minute fields. Any field
 * change recombines them and writes the total back. The forever checkbox writes -1, or restores
 * the last finite total kept in iPreviousValue. The controls show the model value only after
 * update() runs, because the constructor does not call it.
 */
package com.ralletor.bg.core.expose.fripvdptask.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TNumericEdit;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRIPVDPTask_TRetainTimeEdit
    extends JPanel
    implements ItemListener,
    ChangeListener {

  private static final long serialVersionUID = (long) 1;
  /**
   * Passed to getOption as the fallback value, so a missing option reads as forever.
   */
  protected static final Integer sRetainDefault = new Integer( -1);
  protected FRIPVDPTask_TExpOptionsModel iModel;
  protected String iOptionName;
  /**
   * Holds the last finite total in minutes, so unticking forever can restore it. -1 means it has
   * not been captured yet.
   */
  protected int iPreviousValue;
  protected JLabel iDayLbl;
  protected BG_TNumericEdit iDayEdit;
  protected JLabel iHourLbl;
  protected BG_TNumericEdit iHourEdit;
  protected JLabel iMinuteLbl;
  protected BG_TNumericEdit iMinuteEdit;
  protected JCheckBox iForever;

  //-----------------------------------------------------------------------

  public FRIPVDPTask_TRetainTimeEdit(FRIPVDPTask_TExpOptionsModel pModel, String pOptionName) {

    this.iModel = pModel;
    this.iOptionName = pOptionName;
    this.iPreviousValue = -1;

    this.BuildControls();
    this.LayoutControls();
  }

//-----------------------------------------------------------------------

  protected void BuildControls() {

    iDayLbl = new JLabel(Loc.translate("fripvdptask.retain.caption.Day"));
    // The field limits are 0–99 days, 0–23 hours and 0–59 minutes, so the largest total that can
    // be entered is 99*1440+23*60+59 = 143999 minutes.
    iDayEdit = new BG_TNumericEdit(2);
    iDayEdit.setFloat(false);
    iDayEdit.setMin(0);
    iDayEdit.setMax(99);
    iDayEdit.addChangeListener(this);

    iHourLbl = new JLabel(Loc.translate("fripvdptask.retain.caption.Hour"));
    iHourEdit = new BG_TNumericEdit(2);
    iHourEdit.setFloat(false);
    iHourEdit.setMin(0);
    iHourEdit.setMax(23);
    iHourEdit.addChangeListener(this);

    iMinuteLbl = new JLabel(Loc.translate("fripvdptask.retain.caption.Minute"));
    iMinuteEdit = new BG_TNumericEdit(2);
    iMinuteEdit.setFloat(false);
    iMinuteEdit.setMin(0);
    iMinuteEdit.setMax(59);
    iMinuteEdit.addChangeListener(this);

    iForever = new JCheckBox(Loc.translate("fripvdptask.retain.caption.Forever"));
    iForever.addItemListener(this);
  }

//-----------------------------------------------------------------------

  protected void LayoutControls() {

    JPanel _panel = this;

    _panel.setLayout(new GridBagLayout());
    final GridBagConstraints _con = new GridBagConstraints();
    _con.weightx = 0.0;
    _con.weighty = 0.0;
    _con.anchor = GridBagConstraints.WEST;
    _con.fill = GridBagConstraints.HORIZONTAL;

    // Minimum sizes are pinned to the preferred sizes so GridBagLayout does not collapse the
    // fields when space is tight.
    this.iDayEdit.setMinimumSize(this.iDayEdit.getPreferredSize());
    this.iHourEdit.setMinimumSize(this.iHourEdit.getPreferredSize());
    this.iMinuteEdit.setMinimumSize(this.iMinuteEdit.getPreferredSize());

    _con.gridy = 0;
    // Controls start at column 1, leaving column 0 empty. Each edit field sits left of its label.
    _con.gridx = 1;
    _con.insets = new Insets(0, 0, 2, 0);
    _panel.add(iDayEdit, _con);
    _con.gridx++;
    _con.insets = new Insets(0, 4, 2, 0);
    _panel.add(iDayLbl, _con);
    _con.gridx++;
    _panel.add(iHourEdit, _con);
    _con.gridx++;
    _panel.add(iHourLbl, _con);
    _con.gridx++;
    _panel.add(iMinuteEdit, _con);
    _con.gridx++;
    _panel.add(iMinuteLbl, _con);

    _con.gridx = 1;
    _con.gridy++;
    // The checkbox spans all six field and label columns on the second row.
    _con.gridwidth = 6;
    _con.weightx = 1.0;
    _con.insets = new Insets(2, 0, 0, 0);
    _panel.add(iForever, _con);

    this.setMinimumSize(this.getPreferredSize());

  }

//-----------------------------------------------------------------------

  public void update() {

    final int _min = ( (Integer) this.iModel.getOption(this.iOptionName,
        this.sRetainDefault)).intValue();
    // Only the first update seeds iPreviousValue, and a forever value is stored as 0.
    if (this.iPreviousValue == -1) {
      this.iPreviousValue = (_min < 0 ? 0 : _min);
    }
    boolean _forever;
    int _day;
    int _hour;
    int _minute;
    if (_min < 0) {
      _forever = true;
      _day = 0;
      _hour = 0;
      _minute = 0;
    }
    else {
      _forever = false;
      // For example, 1565 gives 1565/60 = 26 hours, so 26/24 = 1 day, 26%24 = 2 hours and 1565%60
      // = 5 minutes. The day value is not capped at 99 here.
      _day = _min / 60 / 24;
      _hour = (_min / 60) % 24;
      _minute = _min % 60;
    }

    this.iForever.setSelected(_forever);
    this.iDayEdit.setValue(_day);
    this.iHourEdit.setValue(_hour);
    this.iMinuteEdit.setValue(_minute);

    // Forever disables the fields. Otherwise they are re-enabled only when this panel itself is
    // enabled.
    if (_forever) {
      this.iDayEdit.setEnabled(false);
      this.iHourEdit.setEnabled(false);
      this.iMinuteEdit.setEnabled(false);
    }
    else if (this.isEnabled()) {
      this.iDayEdit.setEnabled(true);
      this.iHourEdit.setEnabled(true);
      this.iMinuteEdit.setEnabled(true);
    }

  }

  public void itemStateChanged(ItemEvent pEvent) {
    final ItemSelectable _item = pEvent.getItemSelectable();
    final boolean _selected = (pEvent.getStateChange() == ItemEvent.SELECTED);
    if (_item == iForever) {
      // Ticking the box stores -1, and unticking it restores the last finite total. update() then
      // syncs the fields to the stored value.
      this.iModel.setOption(this.iOptionName,
                            new Integer(_selected ? -1 : this.iPreviousValue));
    }
    this.update();
  }

  public void stateChanged(ChangeEvent pEvent) {
    Object _source = pEvent.getSource();
    if (_source == iDayEdit || _source == iHourEdit || _source == iMinuteEdit) {
      int _days = iDayEdit.getValue().intValue();
      int _hours = iHourEdit.getValue().intValue();
      int _minutes = iMinuteEdit.getValue().intValue();
      // This is the inverse of the split in update(): 1 day, 2 hours and 5 minutes gives
      // 5+60*(2+24*1) = 1565. The fields are not re-synced here.
      int _total = _minutes + 60 * (_hours + 24 * _days);
      this.iPreviousValue = _total;
      this.iModel.setOption(this.iOptionName, new Integer(_total));
    }
  }

}
