package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.ui.general.smartnames.SN_TButton;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

/**
 * The formatted template text field which is used in the quickstep 
 * application. The actual template selection is performed by a button.
 */
public class QuickStep_TFormattedTemplateTextField extends TGC_TFormattedTemplateTextField {

   /**
    * Construct the field with a template button for the given smart name model.
    *
    * @param iszOptions      The options model.
    * @param szOptionName    The option controlled by this field.
    * @param oSmartNameModel The smart name model used by the field and its button.
    * @param iColumns        The number of columns.
    */
   public QuickStep_TFormattedTemplateTextField(TGF_IOptions iszOptions, 
         String szOptionName, SN_TModel oSmartNameModel, int iColumns) {
      
      // call superclass constructor
      super(iszOptions, szOptionName, oSmartNameModel, new SN_TButton(oSmartNameModel, false), iColumns);
   }
   
}
