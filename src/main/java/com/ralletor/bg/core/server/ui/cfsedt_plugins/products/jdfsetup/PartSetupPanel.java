/*
 * Tab that edits the XPath expressions for the attributes of Part below a translated hint text;
 * update loads the part expression list from the settings into the table, and consolidate stores
 * the table's list back into the settings.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.products.jdfsetup;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.session.ProductJDFConfig;
import com.ralletor.bg.core.server.ui.general.EG_TMultiLineLabel;

import java.awt.BorderLayout;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

class PartSetupPanel extends JPanel {
  private EG_TMultiLineLabel iInfo;
  private ExpressionsPanel   iExpressionsPanel;
  
  PartSetupPanel() {
    setOpaque(false);
    
    iInfo = new EG_TMultiLineLabel(Loc.translate("BSProducts.CFSEdit.JDFSetup.PartSetupInfo"));
    iInfo.setOpaque(false);               
    
    // Both setId and setFile are left out of the attribute choices.
    iExpressionsPanel = new ExpressionsPanel(Part.class, Arrays.asList(new String [] {"setId", "setFile"}));
    
    setBorder(new EmptyBorder(10, 10, 10, 10));
    setLayout(new BorderLayout(5, 5));
    add(iInfo, BorderLayout.NORTH);
    add(iExpressionsPanel, BorderLayout.CENTER);
  }

  void update(ProductJDFConfig Settings) {
    iExpressionsPanel.setExpressions(Settings.getPartExpressions());
  }
  
  void consolidate(ProductJDFConfig Settings) {
    Settings.setPartExpressions(iExpressionsPanel.getExpressions());
  }
}
