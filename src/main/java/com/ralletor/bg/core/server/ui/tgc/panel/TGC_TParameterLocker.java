package com.ralletor.bg.core.server.ui.tgc.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

/** Locker checks whether a given option is set to a certain value (e.g. (H:/)) or not.
 * Use this if a parameter in the ParameterEditor shall be disabled if some option has a certain value.
 *
 */
public class TGC_TParameterLocker implements TGC_ILocker
{
   private TGF_IOptions mOptions;
   private String mKey;
   private Object mValue;

   /** Creates a locker for options with a certain key/value pair.
    */
   public TGC_TParameterLocker(TGF_IOptions options,
                               String key,
                               Object value)
   {
      mOptions = options;
      mKey = key;
      mValue = value;

   }

   @Override
   public boolean isLocked()
   {
      Object value = mOptions.getOption(mKey);
      // An option that is not set never locks.
      if(value == null)
      {
         return false;
      }
      // The comparison uses the option value's equals, so a null mValue never matches a set
      // option.
      return value.equals(mValue);
   }
}
