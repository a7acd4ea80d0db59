/*
 * Text field that edits one formula option of an options model. It inserts smart names picked from
 * a popup at the caret and saves the result back to the model. It hands the controller and a bag
 * choice of 0 or 1 to its parent field, blocks a fixed set of characters, and can copy itself as
 * an editor for another option.
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

public class QuickStep_TFormulaField extends TGC_TSmartNameTextField
{

    private TGF_IOptions iModel;
    private QuickStep_TFormulaController iCntrl;
    private boolean iLimitedSNBag;

    /**
     * Question mark, double quote, pipe, newline and tab are rejected; the array is shared by all
     * instances.
     */
    private static char[] sIllegalCharacters = { '?', '\"','|','\n','\t'};

    public QuickStep_TFormulaField( QuickStep_TFormulaController aCntrl, TGF_IOptions aOptions, String aOptionName, int aColumns )
    {
        // default choose to look in upper bag
        this( aCntrl, false, aOptions, aOptionName, aColumns );
    }

    public QuickStep_TFormulaField( QuickStep_TFormulaController aCntrl, boolean aLimitedSNBag, TGF_IOptions aModel, String aOptionName, int aColumns )
    {
        // A limited field passes 0 to the parent and an unlimited one passes 1.
        super( aCntrl, (aLimitedSNBag ? 0 : 1), aModel, aOptionName );
        iCntrl = aCntrl;
        iModel = aModel;
        DefineIllegalCharacters( sIllegalCharacters );
        iLimitedSNBag = aLimitedSNBag;
        setColumns( aColumns );
    }

    public void addPopupTemplate( SmartName aName )
    {
        // Dot and mark can lie either way round, so min and max give the selection bounds; equal
        // bounds mean nothing is selected.
        int caretStart = Math.min( getCaret().getDot(), getCaret().getMark() );
        int caretEnd = Math.max( getCaret().getDot(), getCaret().getMark() );
        System.out.println( "positions " + caretStart + " " + caretEnd );
        if ( caretStart != caretEnd )
        {
            // A selected range is cut out first so the smart name replaces it rather than being
            // inserted beside it.
            cut();
        }

        addSmartName( aName );
        // After the insert the text is rebuilt from the model string, then saved to the options
        // model.
        setText(  getModelString() );

        super.Save();
    }

    /**
     * Update the user interface with the option belonging 
     * to this component.
     */
    @Override
    public void update()
    {
        // A missing option shows as an empty field.
        String option = (String) iModel.getOption( getOptionName() );
        if ( option == null )
            setText( "" );
        else
            setText( option );
    }
    
    /**
     * @deprecated Use createEditorComponent(TGF_IOptions aModel, String aOptionName) instead
     */
    @Override
    @Deprecated
    protected QuickStep_TFormulaField createEditorComponent()
    {
        // Because the check compares the exact class, every subclass, anonymous ones included,
        // throws here instead of getting a copy of the wrong type.
        if (!this.getClass().equals(QuickStep_TFormulaField.class))
            throw new RuntimeException("Wrong editor component for " + this.getClass().getSimpleName() + ". Please override createEditorComponent() for " + this.getClass().getSimpleName());
        QuickStep_TFormulaField lEditor = new QuickStep_TFormulaField(iCntrl, iLimitedSNBag, iModel, getOptionName(), getColumns());
        lEditor.setAllowURLPolicy(getAllowURLPolicy());
        lEditor.DefineIllegalCharacters(getIllegalCharacters());
        return lEditor;
    }

    @Override
    protected QuickStep_TFormulaField createEditorComponent(TGF_IOptions aModel, String aOptionName)
    {
        if (!this.getClass().equals(QuickStep_TFormulaField.class))
            throw new RuntimeException("Wrong editor component for " + this.getClass().getSimpleName() + ". Please override createEditorComponent() for " + this.getClass().getSimpleName());
        // The copy keeps this field's controller, limited flag, column count, URL policy and
        // illegal characters, but edits aOptionName of aModel.
        QuickStep_TFormulaField lEditor = new QuickStep_TFormulaField(iCntrl, iLimitedSNBag, aModel, aOptionName, getColumns());
        lEditor.setAllowURLPolicy(getAllowURLPolicy());
        lEditor.DefineIllegalCharacters(getIllegalCharacters());
        return lEditor;
    }
}
