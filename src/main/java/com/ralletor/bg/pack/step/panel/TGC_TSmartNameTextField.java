/*
 * A template text field whose suggestion model is picked from a formula controller by a numeric
 * bag type. It keeps that controller and bag type so it can build editors of its own kind. The
 * constructors funnel into two super calls. createEditorComponent rebuilds a field from the stored
 * bag type and carries over the URL policy and illegal characters.
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

public class TGC_TSmartNameTextField extends TGC_TTemplateTextField
{
    /**
     * Kept so createEditorComponent can build a matching editor; both fields are set once, in the
     * constructors.
     */
    private QuickStep_TFormulaController iController;
    private int iBagType;
	
	// bag type 0: smart names, 1: formulas, anything else: files
	private static SN_TModel getTemplateModelForBagType(QuickStep_TFormulaController iController, int iBagType) {
		SN_TModel smartnameModel = null;
		if (iBagType==0) {
			smartnameModel = iController.getSNModel();
		} else if (iBagType==1) {
			smartnameModel = iController.getFormulaModel();
		}else{
			smartnameModel = iController.getFileModel();
		}
		return smartnameModel;
	}
    public TGC_TSmartNameTextField(QuickStep_TFormulaController iController, TGF_IOptions iModel, String iOption)
    {
        // Defaults to bag type 1, so the field gets the formula model.
        this(iController, 1, iModel, iOption);
    }

    public TGC_TSmartNameTextField(QuickStep_TFormulaController iController, int bagType, TGF_IOptions iModel, String iOption)
    {
        this(iController,iModel,iOption,getTemplateModelForBagType(iController, bagType),bagType);
    }

    /**
     * The given model goes straight to the superclass and only bagType is stored. Editors made
     * later therefore get their model from the controller by bag type, not this one.
     */
    public TGC_TSmartNameTextField(QuickStep_TFormulaController iController, TGF_IOptions iModel, String iOption, SN_TModel iTemplteModel,int bagType) {
    	super(iModel,iOption,iTemplteModel);
        this.iController=iController; 
        this.iBagType=bagType;
      
	}
    /**
     * A formula field (bag type 1) of the given width in columns, on one line or on several.
     */
    public TGC_TSmartNameTextField(QuickStep_TFormulaController iController, TGF_IOptions iModel, String iOption, int columns, boolean multiline) {
    	super(iModel, iOption, getTemplateModelForBagType(iController, 1), multiline);
        this.iController=iController;
        this.iBagType=1;
        // Columns are applied after construction; editors built by createEditorComponent do not
        // receive them.
        setColumns(columns);
	}
	@Override
	protected TGC_TSmartNameTextField createEditorComponent(TGF_IOptions iModel, String iOption)
    {
		// subclasses must override this method to create an editor of their own type
		if (this.getClass().equals(TGC_TSmartNameTextField.class)) {
        	TGC_TSmartNameTextField editor= new TGC_TSmartNameTextField(this.iController, this.iBagType, iModel, iOption);
			// Only these two settings are copied from this field to the new editor.
			editor.setAllowURLPolicy(this.getAllowURLPolicy());
			editor.DefineIllegalCharacters(this.getIllegalCharacters());
			return editor;
		} else {
			throw new RuntimeException("Wrong editor component for "+this.getClass().getSimpleName()+
										". Please override createEditorComponent() for "+this.getClass().getSimpleName());
		}
    }

}
