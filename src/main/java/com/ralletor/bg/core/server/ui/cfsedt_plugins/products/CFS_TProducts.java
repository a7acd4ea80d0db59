/*
 * Groups four product configuration editors under one admin-only group entry and has no settings
 * of its own. The constructor inserts the child editors at fixed positions 0 to 3, which sets
 * their order in the group. The group's own panel is an empty page box that is created on first
 * request and dropped again by BGFree.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.products;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultGroupPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt_plugins.products.datazone.ProductDataZoneCFSEdit;
import com.ralletor.bg.core.server.ui.cfsedt_plugins.products.jdfsetup.JDFSetupCFSEdit;
import com.ralletor.bg.core.server.ui.cfsedt_plugins.products.productsetup.ProductSetupCFSEdit;
import com.ralletor.bg.core.server.ui.cfsedt_plugins.products.smartproductlocation.SPL_TCFSEdt;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;

import javax.swing.JPanel;

public class CFS_TProducts extends CFS_TDefaultGroupPlugIn {
  private JPanel iPanel;

  static {
    // Registers the localization database when the class loads, so the caption lookup in the
    // constructor can resolve its key.
    Loc.addDatabase("products_cfsedt");
  }

  public CFS_TProducts() {
    super(Loc.translate("cfsproducts.cap"), new BG_TImageIcon("Config_Products"));

    // we do not have own configuration,
    // but group the configurations of products module

    insert(new ProductSetupCFSEdit(), 0);
    // The second argument is the insertion position, so changing these numbers reorders the child
    // editors under the group.
    insert(new JDFSetupCFSEdit(), 1);
    insert(new SPL_TCFSEdt(), 2);
    insert(new ProductDataZoneCFSEdit(),3);
  }

  @Override
  public String GetLicense() {
    return null;
  }

  @Override
  public CFS_IPlugIn.AccessLevel GetAccessLevel() {
    // Only the admin access level is reported for the whole group.
    return CFS_IPlugIn.AccessLevel.ADMIN;
  }

  public JPanel GetConfigPanel() {
    if (iPanel == null) {
      // Created on first request and reused until BGFree clears it; the next request then builds a
      // fresh one.
      iPanel = new BG_TPageBox();
    }
    return iPanel;
  }

  @Override
  public void BGFree() {
    // Releases the panel reference so a later GetConfigPanel call creates a new page box.
    iPanel = null;
  }
}
