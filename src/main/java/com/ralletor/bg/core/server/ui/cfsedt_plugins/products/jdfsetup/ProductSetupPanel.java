/*
 * Tab that edits the XPath expressions for the attributes of Product below a translated hint text;
 * update and consolidate move the product expression list between the settings and the table.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.products.jdfsetup;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.session.ProductJDFConfig;
import com.ralletor.bg.core.server.ui.general.EG_TMultiLineLabel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

class ProductSetupPanel extends JPanel {
  private EG_TMultiLineLabel iInfo;
  private ExpressionsPanel   iExpressionsPanel;
  
  ProductSetupPanel() {
    setOpaque(false);
    
    iInfo = new EG_TMultiLineLabel(Loc.translate("BSProducts.CFSEdit.JDFSetup.ProductSetupInfo"));
    iInfo.setOpaque(false);
    
    // The one-argument constructor hides only setId from the attribute choices.
    iExpressionsPanel = new ExpressionsPanel(Product.class);
    
    setBorder(new EmptyBorder(10, 10, 10, 10));
    setLayout(new BorderLayout(5, 5));
    add(iInfo, BorderLayout.NORTH);
    add(iExpressionsPanel, BorderLayout.CENTER);
  }

  void update(ProductJDFConfig Settings) {
    iExpressionsPanel.setExpressions(Settings.getProductExpressions());
  }
  
  void consolidate(ProductJDFConfig Settings) {
    Settings.setProductExpressions(iExpressionsPanel.getExpressions());
  }
}
