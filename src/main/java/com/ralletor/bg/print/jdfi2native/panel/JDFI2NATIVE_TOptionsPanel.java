/*
 * Options panel that adds a Sheets tab and a Page boxes tab to the standard tabs built by
 * PSIn_TOptionsPanel. The constructor hands a new JDFI2NATIVE_TOptionsModel to the superclass,
 * reads it back, and gives that one model to both selectors, so every tab reads and writes the
 * same options. The update and launch methods run the superclass step first and then the sheet
 * selector before the page box selector. Loading the class also registers the jdfi2native
 * localization database.
 */
package com.ralletor.bg.print.jdfi2native.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.psin.PSIn_TOptionsPanel;

import javax.swing.JTabbedPane;

public class JDFI2NATIVE_TOptionsPanel extends PSIn_TOptionsPanel
{

  static
  {
    // set localization database
    Loc.addDatabase("jdfi2native");
  }

  private JDFI2NATIVE_TOptionsModel iModel;
  private JDFI2NATIVE_TSheetSelector iSheetSelector;
  private JDFI2NATIVE_TPageBoxSelector iPageBoxSelector;

  public JDFI2NATIVE_TOptionsPanel() throws Exception
  {
    super(new JDFI2NATIVE_TOptionsModel());
    // The cast holds only because getModel returns the model passed to super just above.
    iModel = (JDFI2NATIVE_TOptionsModel)getModel();

    iSheetSelector = new JDFI2NATIVE_TSheetSelector(iModel);
    iPageBoxSelector = new JDFI2NATIVE_TPageBoxSelector(iModel);

    //the default/obligatory tabs are already added by calling super()
    JTabbedPane lTabs = getTabbedPane();
    lTabs.addTab(Loc.translate("jdfi2native.tab.sheets"), iSheetSelector);
    lTabs.addTab(Loc.translate("jdfi2native.tab.pageboxes"), iPageBoxSelector);
  }

  public void update()
  {
    // Any Throwable is printed and not rethrown, so an error in one selector skips the selectors
    // after it in this call but does not reach the caller.
    try
    {
      //the default/obligatory tabs are updated by the superclass
      super.update();

      iSheetSelector.update();
      iPageBoxSelector.update();
    }
    catch(java.lang.Throwable e)
    {
      e.printStackTrace();
    }
  }

  public void launch()
  {
    // Launching follows the same order and catch-all handling as update.
    try
    {
      //the default/obligatory tabs are launched by the superclass
      super.launch();

      iSheetSelector.launch();
      iPageBoxSelector.launch();
    }
    catch(java.lang.Throwable e)
    {
      e.printStackTrace();
    }
  }
}
