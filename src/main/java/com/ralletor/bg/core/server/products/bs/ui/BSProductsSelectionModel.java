/*
 * Products selection model with no behaviour of its own; every call goes to
 * ProductsSelectionModel, built on the given products model.
 */
package com.ralletor.bg.core.server.products.bs.ui;

import com.ralletor.bg.core.server.products.comps.ProductsModel;
import com.ralletor.bg.core.server.products.comps.ProductsSelectionModel;

public class BSProductsSelectionModel extends ProductsSelectionModel
{
  public BSProductsSelectionModel(ProductsModel aProductsModel)
  {
    super(aProductsModel);
  }
}
