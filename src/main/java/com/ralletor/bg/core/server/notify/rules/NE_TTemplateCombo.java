/*
 * Combo box of template names read from TE_TDialog.GetTemplatesList, with a leading empty entry
 * that the renderer shows as a bracketed, translated "none" label. The value given to SetValue is
 * kept in iVal and reselected each time the model is rebuilt, falling back to the empty entry when
 * the name is not in the list. Pressing F5 while focused calls GetTemplatesList(true) and then
 * rebuilds the list.
 */
package com.ralletor.bg.core.server.notify.rules;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.notify.rules.templateeditor.TE_TDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

class NE_TTemplateCombo
  extends JComboBox
{
  /**
   * The requested selection, kept separately so it survives a Recall that replaces the model.
   */
  private String iVal = null;
  
  NE_TTemplateCombo()
  {
    setRenderer(new NoneListCellRenderer("applications.none"));
    
    // F5 reloads the template list
    registerKeyboardAction(new ActionHandler(), KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), JComponent.WHEN_FOCUSED);
    
    Recall();
  }
  
  void SetValue(String val)
  {
    iVal = val;
    Model2GUI();
  }
  
  void Recall()
  {
    // Replacing the model discards the previous selection, so Model2GUI reapplies iVal.
    setModel(new DefaultComboBoxModel(GetContents()));
    Model2GUI();
  }
  
  /**
   * Selects iVal when the model contains it, otherwise the empty entry; for example, iVal "X"
   * missing from the list, or null, selects "".
   */
  private void Model2GUI()
  {
    String selVal = iVal;
    if (iVal != null)
    {
      int index = ((DefaultComboBoxModel)getModel()).getIndexOf(iVal);
      if (index < 0) {
        selVal = "";
      }
    }
    else {
      selVal = "";
    }
    getModel().setSelectedItem(selVal);
  }
  
  private void ClearContents()
  {
    TE_TDialog.GetTemplatesList(true);
  }
  
  private Vector<String> GetContents()
  {
    String[] data = TE_TDialog.GetTemplatesList(false);
    Vector list = new Vector(data.length + 1);
    
    // Index 0 is always the empty "none" entry, ahead of the template names.
    list.addElement("");
    for (int i = 0; i < data.length; i++)
    {
      list.addElement(data[i]);
    }
    return list;
  }
  
  private class ActionHandler
    implements ActionListener
  {
    private ActionHandler() {}
    
    public void actionPerformed(ActionEvent ev)
    {
      NE_TTemplateCombo.this.ClearContents();
      NE_TTemplateCombo.this.Recall();
    }
  }
  
  private class NoneListCellRenderer
    extends JLabel
    implements ListCellRenderer
  {
    private String iNoneKey;
    
    NoneListCellRenderer(String NoneKey)
    {
      this.iNoneKey = ("<" + Loc.translate(NoneKey) + ">");
      setOpaque(true);
      setBorder(new EmptyBorder(1, 1, 1, 1));
    }
    
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
      if (isSelected)
      {
        setBackground(list.getSelectionBackground());
        setForeground(list.getSelectionForeground());
      }
      else
      {
        setBackground(list.getBackground());
        setForeground(list.getForeground());
      }
      setFont(list.getFont());
      // Both the empty string and any value that is not a String render as the "none" label.
      if ((value instanceof String))
      {
        if (value.equals("")) {
          setText(iNoneKey);
        } else {
          setText((String)value);
        }
      }
      else {
        setText(iNoneKey);
      }
      return this;
    }
  }
}
