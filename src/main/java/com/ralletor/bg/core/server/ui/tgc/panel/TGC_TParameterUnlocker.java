package com.ralletor.bg.core.server.ui.tgc.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

/** Unlocker checks whether a given option is set to a certain value (e.g. (H:/)) or not.
 * It simply negates the result of a TParameterLocker's isLocked().
 * Use this if a parameter in the ParameterEditor shall be enabled in every case except
 * for the case that some option value is set for a certain key.
 *
 */
public class TGC_TParameterUnlocker implements TGC_ILocker
{
   private TGC_TParameterLocker mLocker;

   /** Creates a unlocker for options with a certain key/value pair.
    */
   public TGC_TParameterUnlocker(TGF_IOptions options,
                                 String key,
                                 Object value)
   {
      mLocker = new TGC_TParameterLocker(options, key, value);
   }

   @Override
   public boolean isLocked()
   {
      // An unset option leaves the locker unlocked, so the component is locked then. It is
      // unlocked only when the option equals the given value.
      return !mLocker.isLocked();
   }
}
