package com.ralletor.bg.core.server.ui.tgc.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

/** Revealer checks whether a given option is set to a certain value (e.g. (H:/)) or not.
 * Use this if a parameter in the ParameterEditor shall only be visible if some option has a certain value
 * (or is not set at all).
 *
 */
public class TGC_TParameterRevealer implements TGC_IRevealer
{
   private TGF_IOptions mOptions;
   private String mKey;
   private Object mValue;

   /** Creates a revealer for options with a certain key/value pair.
    */
   public TGC_TParameterRevealer(TGF_IOptions options,
                                 String key,
                                 Object value)
   {
      mOptions = options;
      mKey = key;
      mValue = value;
   }

   /**
    * @see com.ralletor.bg.core.server.ui.tgc.panel.TGC_IRevealer#isVisible()
    */
   @Override
   public boolean isVisible()
   {
      Object value = mOptions.getOption(mKey);
      // An option that is not set keeps the component visible.
      if (value == null)
      {
         return true;
      }
      // Otherwise the component is visible only for an equal value, compared with the option
      // value's equals.
      return value.equals(mValue);
   }
}
