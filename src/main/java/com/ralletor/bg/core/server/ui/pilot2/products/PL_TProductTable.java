/*
 * Declares a JPanel subclass that is constructed with a ProductQuery argument.
 */
package com.ralletor.bg.core.server.ui.pilot2.products;

import com.ralletor.bg.core.server.products.bs.session.ProductQuery;

import javax.swing.JPanel;

public class PL_TProductTable  extends JPanel 
{
  public PL_TProductTable(ProductQuery aQuery)    
  {    
  }
}
