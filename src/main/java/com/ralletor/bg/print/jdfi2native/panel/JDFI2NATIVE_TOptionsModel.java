/*
 * Options model for the jdfi2native panel; it only calls the psin_toptionsmodel constructor.
 */
package com.ralletor.bg.print.jdfi2native.panel;

import com.ralletor.bg.core.server.ui.psin.psin_toptionsmodel;

/**
 * The JobDefinition Options Model
 */
class JDFI2NATIVE_TOptionsModel extends psin_toptionsmodel
{
  public JDFI2NATIVE_TOptionsModel()
  {
    super();
  }
}
