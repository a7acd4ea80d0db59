/*
 * Options panel with no widgets: the constructor hands a fresh default options model to the base
 * class, and update() and launch() have empty bodies, so the panel shows nothing and changes
 * nothing.
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

/**
 * This options panel has no parameters.
 */
public class PLA2JDFStrip_TOptionsPanel extends TGF_TAbstractOptionsPanel
// == start
{

   // class PLA2JDFStrip_TOptionsPanel extends TGF_TAbstractOptionsPanel
   // ---------------------------------------------------------------------------------------------
   // <Constructors>
   // ---------------------------------------------------------------------------------------------
   public PLA2JDFStrip_TOptionsPanel()
   // ==
   {
      // A model is passed even though there are no parameters, in the same way as the other panels
      // in this package; its options keep whatever values the model starts with.
      super(new TGF_TDefaultOptionsModel());

   } // end_constructor
   // ---------------------------------------------------------------------------------------------
   // </Constructors>
   // ---------------------------------------------------------------------------------------------

   // class PLA2JDFStrip_TOptionsPanel extends TGF_TAbstractOptionsPanel
   // ---------------------------------------------------------------------------------------------
   // <Methods>
   // ---------------------------------------------------------------------------------------------
   public void update()
   // ==
   {
   } // end_method

   // ---------------------------------------------------------------------------------------------
   public void launch()
   // ==
   {
   } // end_method
   // ---------------------------------------------------------------------------------------------
   // </Methods>
   // ---------------------------------------------------------------------------------------------

} // end_class PLA2JDFStrip_TOptionsPanel
// == end
