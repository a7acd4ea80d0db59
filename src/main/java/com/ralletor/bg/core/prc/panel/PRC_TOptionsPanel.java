/*
 * Hosts the PRC general options panel in the centre of a BorderLayout and forwards update and free
 * calls.
 */
package com.ralletor.bg.core.prc.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;

public class PRC_TOptionsPanel extends TGF_TAbstractOptionsPanel implements BG_IFreeable
{
   static
   {
      Loc.addDatabase("prc");
   }
   
   /**
    * Field initializers run after super(...) returns, so getModel() already yields the
    * PRC_TOptionsModel passed to super, which iGeneralPanel then binds to.
    */
   private PRC_TOptionsModel iModel = (PRC_TOptionsModel) getModel();
   
   /**
    * Panel for holding all the General options.
    */
   protected PRC_TGeneralPanel iGeneralPanel;
   
   
   public PRC_TOptionsPanel() throws Exception
   {
      // ensure that model is always set
      super(new PRC_TOptionsModel());

      iGeneralPanel = new PRC_TGeneralPanel(iModel);

      this.setLayout(new BorderLayout());

      this.add(iGeneralPanel, BorderLayout.CENTER);

   }
   
   public void update()
   {
      try
      {
         iGeneralPanel.update();
      }
      catch (Throwable e)
      {
         e.printStackTrace();
      }
   }
   
   public void BGFree()
   {
      BG_TFree.BGFree(this);
   }
   
   
}
