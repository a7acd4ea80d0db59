/*
 * Binds a date selector panel to one named option in an options model: update loads the stored
 * date description into the panel, and launch writes the panel's current description back under
 * the same name.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.DateSelector.DateSelectorPanel4;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Date;
import java.util.Hashtable;

public class TGC_TDateSelector4 extends DateSelectorPanel4 {

   public TGC_TDateSelector4(TGF_IOptions iModel, String iOption) {
      this.iModel = iModel;
      this.iOption = iOption;
   }

   public String getOptionName() {
      return iOption;
   }

   public TGF_IOptions getOptionsModel() {
      return iModel;
   }

   public void update() {
      Hashtable d;
      Object o = iModel.getOption(iOption);
      if (o == null) {
         // With nothing stored, the panel gets a default description of "Today" at the current
         // time.
         d = new Hashtable();
         d.put("Val", "Today");
         d.put("Time", new Date());
      }
      else {
         // A stored value that is not a Hashtable makes this cast throw ClassCastException.
         d = (Hashtable) o;
      }
      super.setDateDescription(d);
   }

   public void launch() throws Exception {
      Hashtable d = super.getDateDescription();
      iModel.setOption(iOption, d);
   }

   private String iOption;
   private TGF_IOptions iModel;
}
