package com.ralletor.bg.core.server.ui.tgc.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

/** Revealer checks whether a given option is set to a certain value (e.g. (H:/)) or not.
 * It simply negates the result of a TParameterRevealer's isVisible().
 * Use this if a parameter in the ParameterEditor shall be visible in every case except
 * for the case that some option value is set for a certain key.
 *
 */
public class TGC_TParameterConcealer implements TGC_IRevealer
{
   private TGC_TParameterRevealer mRevealer;

   /** Creates a concealer for options with a certain key/value pair.
    */
   public TGC_TParameterConcealer(TGF_IOptions options,
                                  String key,
                                  Object value)
   {
      mRevealer = new TGC_TParameterRevealer(options, key, value);
   }

   @Override
   public boolean isVisible()
   {
      // An unset option makes the revealer visible, so the component is hidden then. It is shown
      // only when the option is set to a value other than the given one.
      return !mRevealer.isVisible();
   }
}
