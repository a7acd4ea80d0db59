/*
 * Selection model for product parts with no behaviour of its own; every call goes to
 * ProductPartsSelectionModel, built on the given parts model.
 */
package com.ralletor.bg.core.server.products.bs.ui;

import com.ralletor.bg.core.server.products.comps.ProductPartsModel;
import com.ralletor.bg.core.server.products.comps.ProductPartsSelectionModel;

public class BSProductPartsSelectionModel extends ProductPartsSelectionModel
{
  public BSProductPartsSelectionModel(ProductPartsModel aProductPartsModel)
  {
    super(aProductPartsModel);
  }
}
