package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TInkSelectionType;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParameterPopupMenuChangeHandler;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Implementation of a publishable parameter for a <code>IE_OptionsModel</code> object.
 */
public class IE_InkSelectionPublishable extends TGFS_TAbstractPublishable
{
    /**
     * The model this interface refers to.
     */
    private IE_OptionsModel iModel;

    /**
     * Mnemonic definitions: Display name. One is for simple mode, one is for advanced mode.
     */
    private static String sSimpleDisplayName =
    Loc.translate( "ie.documentInks.label.InkSelection" );
    
    /**
     * Like the simple name, this is translated once when the class is loaded, not per instance.
     */
    private static String sAdvancedDisplayName =
    Loc.translate( "ie.documentInks.label.AdvancedInkSelection" );

    /**
     * Constructor for <i>Publishable</i> with the provided model.
     *
     * @param aComponent component of visual presentation of this option. This component must return
     *        a valid <code>JPopupMenu</code> with the <code>getComponentPopupMenu()</code> method.
     * @param aModel      <code>IE<i>T</i>Model</code> object related to this option. This will be
     *                    used within processing requests done by this option.
     */
    public IE_InkSelectionPublishable( JComponent aComponent,
    IE_OptionsModel aModel )
    {
        // The two flags passed to the base constructor are the same as in the layer selection
        // publishable.
        super( aComponent, false, true );
        iModel = aModel;
        // Reuse the component's existing popup menu so its entries are kept. A new empty menu is
        // created only when none is set.
        JPopupMenu menu = aComponent.getComponentPopupMenu();
        if ( menu == null )
        {
            menu = new JPopupMenu();
        }
        // The handler gets the same menu instance that is then set on the component, so both work
        // on one menu.
        aComponent.addPropertyChangeListener(
        new TGFS_TPublicParameterPopupMenuChangeHandler( this, menu ) );
        aComponent.setComponentPopupMenu( menu );
    }

    /**
     * Create a new typeInfo object for publishing. This will be used to store the value of this
     * option into the predecessor tickets.
     *
     * @return Type info for the structure containing the parameters for this option.
     */
    @Override
    protected AT_ITypeInfo createTypeInfo()
    {
        // Constraint support follows the model's advanced public parameter support. The same flag
        // feeds both of the first two type arguments, so they always agree.
        boolean lCanBeConstraint = iModel.supportsAdvancedPublicParameter();
        return new AT_TInkSelectionType( lCanBeConstraint, lCanBeConstraint, false, false, true );
    }

    /**
     * Get the option name.
     *
     * @return <i>option name</i>
     */
    @Override
    public String getOptionName()
    {
        // A fixed identifier, kept apart from the translated text returned by getDisplayName.
        return "InkSelection";
    }

    /**
     * Get a display name fot the option.
     *
     * @return Human readable name of the option.
     */
    @Override
    public String getDisplayName()
    {
        // Uses the same check as createTypeInfo, so the advanced label is shown exactly when the
        // type allows constraints.
        return iModel.supportsAdvancedPublicParameter() ? sAdvancedDisplayName : sSimpleDisplayName;
    }

    /**
     * Gets the public parameters model. Needed to set the tooltip.
     * Can be null, in which case no dynamic tooltips will be added!
     *
     * @return public parameters model
     */
    @Override
    public TGFS_TPublicParametersModel getPublicParametersModel()
    {
        // A null model gives no public parameters model, which means no dynamic tooltips.
        return iModel != null ? iModel.getPublicParametersModel() : null;
    }

    /**
     * Return a publishable editor. Needs to be a class derived from TGFS_TAbstractPublishableEditor
     * which is handling the real popup dialog to get the values the user wants to select from.
     *
     * @return return an object to be used as the publishable parameter.
     */
    @Override
    protected TGFS_TAbstractPublishableEditor getPublishableEditor()
    {
        // No editor is provided for this option.
        return null;
    }

}
