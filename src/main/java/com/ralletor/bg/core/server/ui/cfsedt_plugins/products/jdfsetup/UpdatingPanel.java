/*
 * Tab with three drop-downs choosing a product rule, a part rule and a status rule, each listing
 * every constant of one rule enum from ProductJDFConfig. update selects the stored constants and
 * consolidate writes the selected ones back into the settings. The combo boxes hold the enum
 * constants themselves and show only translated text, so the casts in consolidate match.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.products.jdfsetup;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.bs.session.ProductJDFConfig;
import com.ralletor.bg.core.server.products.bs.session.ProductJDFConfig.PartRule;
import com.ralletor.bg.core.server.products.bs.session.ProductJDFConfig.ProductRule;
import com.ralletor.bg.core.server.products.bs.session.ProductJDFConfig.StatusRule;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

class UpdatingPanel extends JPanel {
  private JLabel             iUpdatingInfo;
  private JComboBox          iProductRules;
  private JLabel             iProductRulesL;
  private JComboBox          iPartRules;
  private JLabel             iPartRulesL;
  private JComboBox          iStatusRules;
  private JLabel             iStatusRulesL;
  
  UpdatingPanel() {
    setOpaque(false);
    
    iUpdatingInfo = new JLabel(Loc.translate("BSProducts.CFSEdit.JDFSetup.Updating.WhenProductAlreadyExists"));
    iProductRulesL = new JLabel(Loc.translate("BSProducts.CFSEdit.JDFSetup.Updating.label.ProductRules"));
    iProductRules = new JComboBox(ProductRule.values());
    iProductRules.setRenderer(new LocaleRenderer("BSProducts.CFSEdit.JDFSetup.Updating.product.rule."));
    iPartRulesL     = new JLabel(Loc.translate("BSProducts.CFSEdit.JDFSetup.Updating.label.PartRules"));
    iPartRules = new JComboBox(PartRule.values());
    iPartRules.setRenderer(new LocaleRenderer("BSProducts.CFSEdit.JDFSetup.Updating.part.rule."));
    iStatusRulesL     = new JLabel(Loc.translate("BSProducts.CFSEdit.JDFSetup.Updating.label.StatusRules"));
    iStatusRules = new JComboBox(StatusRule.values());
    iStatusRules.setRenderer(new LocaleRenderer("BSProducts.CFSEdit.JDFSetup.Updating.status.rule."));
    
    doTheLayout();
  }

  void update(ProductJDFConfig Settings) {
    // A value that is not among the entries leaves the previous selection in place, since these
    // combo boxes are not editable.
    iProductRules.setSelectedItem(Settings.getProductRule());
    iPartRules.setSelectedItem(Settings.getPartRule());
    iStatusRules.setSelectedItem(Settings.getStatusRule());
  }
  
  void consolidate(ProductJDFConfig Settings) {
    // The casts hold because each combo box was filled from its own enum's values().
    Settings.setProductRule((ProductRule) iProductRules.getSelectedItem());
    Settings.setPartRule((PartRule) iPartRules.getSelectedItem());
    Settings.setStatusRule((StatusRule) iStatusRules.getSelectedItem());
  }
  
  private void doTheLayout() {
    setBorder(new EmptyBorder(6, 6, 6, 6));
    setLayout(new GridBagLayout());
    
    final GridBagConstraints gbc = new GridBagConstraints();
    final Insets labelInsets     = new Insets(2, 4, 4, 2);
    final Insets editInsets      = new Insets(2, 10, 2, 2);
    
    // Row 0 holds the hint spanning every column; labels fill column 0 and combo boxes fill column
    // 1 of rows 1 to 3.
    gbc.gridx   = 0;
    gbc.gridy   = 0;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.insets  = labelInsets;
    gbc.anchor  = GridBagConstraints.NORTHWEST;
    add(iUpdatingInfo, gbc);
    
    gbc.gridx   = 0;
    gbc.gridy   = 1;
    gbc.gridwidth = 1;
    gbc.insets  = editInsets;
    gbc.anchor  = GridBagConstraints.NORTHWEST;
    add(iProductRulesL, gbc);
    gbc.gridy++;
    add(iPartRulesL, gbc);
    gbc.gridy++;
    add(iStatusRulesL, gbc);
    
    gbc.gridx   = 1;
    gbc.gridy   = 1;
    add(iProductRules, gbc);
    gbc.gridy++;
    // fill is set only after the product combo box was added, so it keeps its preferred width
    // while the part and status boxes stretch to the column width.
    gbc.fill    = GridBagConstraints.HORIZONTAL;
    add(iPartRules, gbc);
    gbc.gridy++;
    add(iStatusRules, gbc);
    
    // Empty filler that takes up the remaining space
    gbc.gridx++;
    // The filler lands at column 2, row 4 and is the only cell with weights, so it takes all extra
    // space and keeps the controls at the top left.
    gbc.gridy++;
    gbc.weightx = 1.0f;
    gbc.weighty = 1.0f;
    add(new JLabel(""), gbc);
  }
  
  /**
   * Shows an enum value by the translation of the prefix followed by its name.
   */
  private class LocaleRenderer extends DefaultListCellRenderer {
    private String iPrefix;
    
    LocaleRenderer(String prefix) {
      iPrefix = prefix;
    }
    
    @Override
    public Component getListCellRendererComponent(JList list, Object value,
                                                  int index, boolean isSelected, boolean cellHasFocus) {
      // The key is the prefix plus the constant name, so a constant X of the part rule enum shows
      // the translation of BSProducts.CFSEdit.JDFSetup.Updating.part.rule.X.
      final Enum item = (Enum) value;
      
      return super.getListCellRendererComponent(list, Loc.translate(iPrefix + item.name()), index, isSelected, cellHasFocus);
    }
    
  }

}
